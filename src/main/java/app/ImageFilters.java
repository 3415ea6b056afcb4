/*
 * Applies image filters to the editor's map. Each filter reads the editor's pixel array and writes
 * into ScreenRegion.pixels, storing a result only where the editor reports the pixel as selected.
 * Most filters read the source through ScreenRegion.indexOf(x, y), write the output at x + y *
 * ScreenRegion.width, and clip or replicate neighborhoods at the region border. renderVoronoi and
 * findNearestSites share the static sites, cellType, jitter and metricExponent, and orderedDither
 * fills the instance dither fields before its pixel loop. floydSteinbergDither starts from what
 * the output array already holds, while diffuseQuantize and paintStrokes address the map row by
 * row with editor.mapWidth.
 */
package app;

public final class ImageFilters {
    /**
     * Fetched once when the class initializes; every filter reads its pixels, map size and
     * selection through this one reference.
     */
    private final static MapEditorCanvas editor = MapEditorCanvas.getInstance();

    /**
     * Holds the three nearest feature points during renderVoronoi; each call allocates a fresh
     * array of three, and findNearestSites reorders those same Site objects instead of allocating
     * new ones.
     */
    static private Site[] sites = null; //2D cellular
    /**
     * Set by renderVoronoi from its type argument; findNearestSites reads it to choose how many
     * feature points a cell has and where they sit: one for types 1 and 2, two for types 3 and 4,
     * none for any other value.
     */
    static private int cellType;
    /**
     * renderVoronoi copies its jit argument here; findNearestSites adds no random or noise offset
     * when it is exactly 0.
     */
    private static float jitter; //0 is a regular grid, larger values (up to 10) scatter sites more
    /**
     * Selects the distance measure in findNearestSites: 1 sums the axis offsets, 2 takes the
     * Euclidean length, and anything else goes through FillTool.pow. The class assigns no value
     * other than 2.
     */
    private static float metricExponent = 2f;

    //ordered dither state
    private int tileWidth;
    /**
     * tileWidth and tileHeight are both set to the side of the square bayerMatrix, 4 for its 16
     * entries, at the start of each orderedDither call.
     */
    private int tileHeight;
    /**
     * Output value for each of the n levels, spread evenly over 0..255; orderedDither refills it
     * on every call, so its length follows n.
     */
    private int[] levels;
    /**
     * For each 8-bit value, the index of the level just below it in levels; a dithered pixel
     * either keeps this index or steps up by one.
     */
    private int[] levelIndex;
    /**
     * For each 8-bit value, a rank from 0 to 16 that is compared with the 0..15 matrix threshold;
     * value 0 never steps up and value 255 always does.
     */
    private int[] cumulative;
    /**
     * Copy of orderedDither's colorMode: true dithers red, green and blue separately, false
     * dithers their mean and writes it to all three channels.
     */
    private boolean perChannel;

    /*
     * 4 x 4 threshold matrix with levels 0 to 15.
     */
    private static final int[] bayerMatrix = {
            0,   14, 3,   13,
            11, 5,   8,   6,
            12,   2,   15,   1,
            7,   9,   4,   10
    };

    /**
     * For every pixel, the square window of side 2 * nRad + 1, clipped to the region, is sorted
     * into maxPixelVal + 1 luminance bins, each bin also summing the ARGB channels of its pixels.
     * A selected pixel takes the mean color of the fullest bin. The bins are rebuilt from scratch
     * for each pixel, so cost grows with both the window area and the number of levels.
     */
    public static void modeFilter(int nRad, int maxPixelVal) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;
        // One bin per level 0..maxPixelVal; the byte casts of maxLevel and grayLevel keep their
        // value only while maxPixelVal stays within 0..127.
        final int mLevels = maxPixelVal + 1;

        final int[] bins = new int[mLevels];
        final int[] alphaBins = new int[mLevels];
        final int[] redBins = new int[mLevels];
        final int[] greenBins = new int[mLevels];
        final int[] blueBins = new int[mLevels];
        final byte maxLevel = (byte) (maxPixelVal) ;

        for (int y = 0; y < outHeight; y++) {

            // Row range of the window, clipped: for y = 0 and nRad = 2, yStart is -2, so rows 0..2
            // are used, with maxY exclusive at 3.
            final int yStart = y - nRad;
            final int yEnd = y + nRad + 1;
            final int minY = yStart >= 0 ? yStart : 0;
            final int maxY = yEnd <= outHeight ? yEnd : outHeight;

            for (int x = 0; x < outWidth; x++) {

                // Same clipping for columns; near an edge the window is narrower, so border pixels
                // draw on fewer samples.
                int xStart = x - nRad;
                int xEnd = x + nRad + 1;
                int minX = xStart >= 0 ? xStart : 0;
                int maxX = xEnd <= outWidth ? xEnd : outWidth;


                // All five bin arrays are cleared before each pixel, otherwise counts and sums
                // from the previous window would carry over.
                for (int k = 0; k < mLevels; k++) {
                    bins[k] = alphaBins[k] = redBins[k] = greenBins[k] = blueBins[k] = 0;
                }


                for (int j = minY; j < maxY; j++) {
                    // loc starts at the window's first column and advances with loc++, which
                    // relies on indexOf placing consecutive x values of a row at consecutive
                    // indices.
                    int loc = ScreenRegion.indexOf(minX,j);
                    for (int i = minX; i < maxX; i++) {
                        int rgb = sourcePix[loc];
                        int lum = luminance(rgb); // get luminance

                        /*
                         * Scale the luminance (0 to 255) to a gray level between 0
                         * and maxLevel.
                         *
                         * The count and the color sums of each gray level
                         * are stored in the appropriate bin.
                         */
                        final byte grayLevel =  (byte) ((lum * maxLevel)/255) ;

                        // Example: with maxPixelVal 7, a luminance of 200 gives (200 * 7) / 255 =
                        // 5, so the pixel is counted and its channels summed in bin 5.
                        bins[grayLevel]++;
                        redBins[grayLevel] += Noise.redOf(rgb);
                        greenBins[grayLevel] += Noise.greenOf(rgb);
                        blueBins[grayLevel] += Noise.blueOf(rgb);
                        alphaBins[grayLevel] += Noise.alphaOf(rgb);
                        loc++;
                    }
                }
              /*
               * Determine the most common gray level and set the destination pixel
               * to its average color.
               *
               * Find which bin has the highest count. If two bins have the same count,
               * the lowest value bin is returned.
               */
                int dstAlpha, dstRed, dstGreen, dstBlue;
                int modeCount;
                byte modeLevel;


                // Bins are filled for every pixel, but only selected pixels get an output value;
                // others keep whatever ScreenRegion.pixels already held.
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                {
                    modeLevel = 0;
                    modeCount = 0;
                    for (int k = 0; k <= maxLevel; k++) {
                        // A bin with a GREATER count becomes the new most frequent level.
                        if (bins[k] > modeCount) {
                            modeLevel = (byte) k;
                            modeCount = bins[k];
                        }
                    }

                    // modeCount is at least 1, since the window always contains the center pixel,
                    // so the division never has a zero divisor.
                    dstRed = ( redBins[modeLevel] / modeCount) & 0xFF;
                    dstGreen = ( greenBins[modeLevel] / modeCount) & 0xFF;
                    dstBlue = ( blueBins[modeLevel] / modeCount) & 0xFF;
                    dstAlpha = ( alphaBins[modeLevel] / modeCount) & 0xFF;

                    outputPix[x + y * outWidth] = Noise.argb(dstAlpha, dstRed, dstGreen, dstBlue);
                }
            }
        }
    }

    /**
     * Grayscale emboss: a 3 x 3 kernel whose weights are cosines of the light angle plus multiples
     * of 45 degrees is applied to luminance, then shifted by 128. At angle 0 the left column
     * weighs 0.707, 1, 0.707, the right column the same negated and the middle column 0, so a flat
     * area sums to 0 and becomes gray 128, while a step from dark on the left to bright on the
     * right gives a value below 128.
     */
    public static void emboss(int angle) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        double[][] weights = new double[3][3];

        // Convert angle in degrees to radians, the 2pi radians is 360 degrees
        double rad = angle * 2.0 * Math.PI / 360;

        // Compute the weights matrix according to our emboss angle
        weights[0][0] = Math.cos(rad + Math.PI/4);
        weights[0][1] = Math.cos(rad + Math.PI/2);
        weights[0][2] = Math.cos(rad + 3*Math.PI/4);
        weights[1][0] = Math.cos(rad);
        // The center weight is 0, so the pixel's own luminance does not enter the sum.
        weights[1][1] = 0.0 ;
        weights[1][2] = Math.cos(rad + Math.PI);
        weights[2][0] = Math.cos(rad - Math.PI/4);
        weights[2][1] = Math.cos(rad - Math.PI/2);
        weights[2][2] = Math.cos(rad - 3*Math.PI/4);

        // Apply the weights matrix to each pixel, skipping neighbors outside the image
        for (int y = 0; y < outHeight; y++)
        {
            // At the top row yStart 1 skips the kernel row that would read y - 1, and at the
            // bottom row yEnd 2 skips y + 1. The dropped taps change the weight total, so flat
            // areas on the border need not come out as 128.
            int yStart = 0;
            int yEnd = 3;
            if (y == 0) yStart = 1;
            if (y == outHeight - 1) yEnd = 2;

            for (int x = 0; x < outWidth; x++)
            {
                int xStart = 0;
                int xEnd = 3;
                // Same trimming for the first and last column.
                if (x == 0) xStart = 1;
                if (x == outWidth - 1) xEnd = 2;

                double sum = 0.0;
                for (int j = yStart; j < yEnd; j++)
                {
                    for (int i = xStart; i < xEnd; i++)
                    {
                        // Kernel indices 0..2 map to neighbor offsets -1..1 around (x, y).
                        double lumCoord = luminance(sourcePix[ScreenRegion.indexOf(x+i-1,y+j-1)]);
                        sum += weights[j][i] * lumCoord;
                    }
                }

                // Offset the sum by 128 so that flat areas become mid-gray,
                // then clamp the result to 0..255.

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                {

                    // The cast truncates toward zero before the offset, so a sum of -0.6 becomes 0
                    // and then 128.
                    int intensity = (int) (sum);
                    intensity += 128;
                    if (intensity > 255) intensity = 255;
                    if (intensity < 0) intensity = 0;
                    // The output is opaque gray; the source alpha is not carried over.
                    outputPix[x+y*outWidth] = Noise.argb(255, intensity, intensity, intensity);
                }
            }
        }
    }

    /**
     * For each pixel the clipped window of side 2 * nRad + 1 is scanned; each window pixel's
     * luminance is recorded in levelList and its channels are summed per luminance level. A
     * selected pixel then takes the mean color of all window pixels sharing the luminance of one
     * randomly chosen window pixel, so levels that occur often are picked more often.
     */
    public static void frostedGlass(int nRad) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;
        // 256 bins, one for each value luminance can return.
        final int mLevels = 256;
        final int[] counts = new int[mLevels];
        final int[] redCounts = new int[mLevels];
        final int[] greenCounts = new int[mLevels];
        final int[] blueCounts = new int[mLevels];
        final int[] alphaCounts = new int[mLevels];

        // Sized for the full window; a clipped window near the border fills only the first
        // levelListCount entries.
        int [] levelList = new int[(nRad * 2 + 1) * (nRad * 2 + 1)];

        for (int y = 0; y < outHeight; y++) {
            final int yStart = y - nRad;
            final int yEnd = y + nRad + 1;
            final int minY = yStart >= 0 ? yStart : 0;
            final int maxY = yEnd <= outHeight ? yEnd : outHeight;

            for (int x = 0; x < outWidth; x++) {
                int levelListCount = 0;
                //reset the counters for the next pixel
                for (int k = 0; k < mLevels; k++) {
                    counts[k] = 0;
                    redCounts[k] = 0;
                    blueCounts[k] = 0;
                    greenCounts[k] = 0;
                    alphaCounts[k] = 0;
                }

                int currRed, currGreen, currBlue, currAlpha;

                int xStart = x - nRad;
                int xEnd = x + nRad + 1;
                int minX = xStart >= 0 ? xStart : 0;
                int maxX = xEnd <= outWidth ? xEnd : outWidth;

                for (int j = minY; j < maxY; j++) {
                    if ((j>=0)&&(j<outHeight)) { // check for boundary cases

                        int loc = ScreenRegion.indexOf(minX,j);

                        for (int i = minX; i < maxX; i++) {
                            int rgb = sourcePix[loc];
                            int level = luminance(rgb); // get luminance
                            levelList[levelListCount++] = level;
                            counts[level]++;
                            redCounts[level] += Noise.redOf(rgb);
                            blueCounts[level] += Noise.blueOf(rgb);
                            greenCounts[level] += Noise.greenOf(rgb);
                            alphaCounts[level] += Noise.alphaOf(rgb);
                            loc++;
                        }

                    }
                }

              /*
               * Pick a random gray level of the neighborhood (weighted by how often
               * it occurs) and set the destination pixel to its average color.
               */
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    // Drawing a uniform index into levelList weights each level by how often it
                    // occurs, and since the chosen level came from the window, counts[index] is at
                    // least 1. The draw depends on the current state of Noise.random, which
                    // paintStrokes and findNearestSites both reseed.
                    int index = levelList[Noise.random.nextInt(levelListCount)];
                    currRed = ( redCounts[index] / counts[index]) & 0xFF;
                    currBlue = ( blueCounts[index] / counts[index]) & 0xFF;
                    currGreen = ( greenCounts[index] / counts[index]) & 0xFF;
                    currAlpha = ( alphaCounts[index] / counts[index]) & 0xFF;

                    outputPix[x + y * outWidth] = Noise.argb(currAlpha, currRed, currGreen, currBlue);
                }

                for(int k=0; k < levelListCount; k++)
                    levelList[k] = 0;
            }

        }

    }

    /**
     * Color emboss: the same cosine kernel as emboss, applied to red, green and blue separately,
     * with a center weight of 1 and no 128 offset. The outer weights cancel in opposite pairs
     * (cos(r) against cos(r + pi) and so on), so an interior flat area keeps its own color and
     * only brightness changes along the light direction add to or subtract from it. Alpha is set
     * to 255.
     */
    public static void colorEmboss(int angle)
    {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;

        final int[] outputPix = ScreenRegion.pixels;

        double[][] weights = new double[3][3];

        // Convert angle in degrees to radians, the 2pi radians is 360 degrees
        double rad = angle * 2.0 * Math.PI / 360;

        // Compute the weights matrix according to our emboss angle
        weights[0][0] = Math.cos(rad + Math.PI/4);
        weights[0][1] = Math.cos(rad + Math.PI/2);
        weights[0][2] = Math.cos(rad + 3*Math.PI/4);
        weights[1][0] = Math.cos(rad);
        weights[1][1] = 1.0
                ;
        weights[1][2] = Math.cos(rad + Math.PI);
        weights[2][0] = Math.cos(rad - Math.PI/4);
        weights[2][1] = Math.cos(rad - Math.PI/2);
        weights[2][2] = Math.cos(rad - 3*Math.PI/4);

        // Apply the weights matrix to each pixel, skipping neighbors outside the image
        for (int y = 0; y < outHeight; y++)
        {
            int yStart = 0;
            int yEnd = 3;
            if (y == 0) yStart = 1;
            if (y == outHeight - 1) yEnd = 2;

            for (int x = 0; x < outWidth; x++)
            {
                int xStart = 0;
                int xEnd = 3;
                if (x == 0) xStart = 1;
                if (x == outWidth - 1) xEnd = 2;

                double multR = 0.0;
                double multG = 0.0;
                double multB = 0.0;

                for (int j = yStart; j < yEnd; j++)
                {
                    for (int i = xStart; i < xEnd; i++)
                    {
                        int rgb = sourcePix[ScreenRegion.indexOf(x+i-1,y+j-1)];
                        multR += weights[j][i] * (Noise.redOf(rgb));
                        multG += weights[j][i] * (Noise.greenOf(rgb));
                        multB += weights[j][i] * (Noise.blueOf(rgb));
                    }
                }

                    /*
                     * Same as emboss, but applied to each color channel
                     * and with a center weight of 1.
                     */


                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                {
                    int red = Noise.clamp255((int)(multR));
                    int green = Noise.clamp255((int)(multG));
                    int blue = Noise.clamp255((int)(multB));

                    outputPix[x + y* outWidth] = Noise.argb(255, red, green, blue);

                }
            }
        }
    }

    /**
     * Blur with a triangular weight in both directions. For each row, a buffer of ww column totals
     * holds the y-weighted sums of one window column each; moving one pixel right shifts the
     * buffer left, computes only the entering column and re-weights all columns with the x
     * weights. Color sums are weighted by opacity and divided by the opacity total, so transparent
     * pixels do not pull colors toward black.
     */
    public static void slidingWindowBlur(int radius) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        // radius of the neighborhood
        int rad = radius;
        // make diameter odd
        int diameter = rad + rad + 1;
        // Weights for radius 2 are 16, 32, 48, 32, 16; the loop writes the center entry twice with
        // the same value.
        int[] xWeights = new int[diameter];

        // triangular weighting distribution
        for (int k = 0; k <= rad; k++) {
            xWeights[k] = (k + 1) * 16;
            xWeights[xWeights.length - k - 1] = xWeights[k];
        }

        int ww = xWeights.length;
        // The same triangle is used vertically, so a sample's kernel weight is xWeights[column] *
        // yWeights[row].
        final int[] yWeights = xWeights;

        // Returns after building the weights but before any pixel is read when the map has no
        // area.
        if (editor.mapHeight <= 0 || editor.mapWidth <= 0) {
            return;
        }


        for (int y = 0; y < outHeight; y++) {

            //establish buffers for sums of values
            long[] totalRed = new long[ww];
            // Fresh buffers for every row, so no column total is carried from one row to the next.
            long[] totalGreen = new long[ww];
            long[] totalBlue = new long[ww];
            long[] totalAlpha = new long[ww];
            long[] totalLum = new long[ww];
            long[] totalWeight = new long[ww];


            long bTotalW = 0;
            long bTotalL = 0;
            long bTotalR = 0;
            long bTotalB = 0;
            long bTotalG = 0;
            long bTotalA = 0;

            // fill the column buffers for the first pixel of the row
            for (int x = 0; x < ww; x++) {
                // Slot x of the buffer covers source column x - rad, so for the first output pixel
                // the buffer spans -rad..rad and slots left of column 0 stay zero.
                int xx = x - rad; // actual X corresponding with x

                totalWeight[x] = 0; // sum of weights in rgb buffer
                totalLum[x] = 0; // summed lum in rgb buffer
                totalRed[x] = 0; // sum of red
                totalGreen[x] = 0; // sum of green
                totalBlue[x] = 0; // summed blue in rgb buffer
                totalAlpha[x] = 0; // summed alpha in rgb buffer

                if (xx >= 0 && xx < editor.mapWidth) // bounds
                {
                    // add x's RGB values to x's RGB buffers with some relative Y position
                    for (int relY = 0; relY < ww; relY++) {
                        int rgbY = y + relY - rad; //keep main position
                        if (rgbY >= 0 && rgbY < editor.mapHeight) {
                            int rgb = sourcePix[ScreenRegion.indexOf(xx,rgbY)];
                            int w = yWeights[relY];
                            totalWeight[x] += w; // total weights in buffer

                            // alpha + (alpha >> 7) maps 255 to 256 and 127 to 127, so an opaque
                            // pixel adds exactly 256 * w to totalLum and lum >> 8 equals w. The
                            // color sums are thus weighted by w times the pixel's opacity.
                            int lum = w * (Noise.alphaOf(rgb) + (Noise.alphaOf(rgb)>>7)); // lum
                            totalLum[x] += lum; // sum of lum in buffer
                            lum = lum >> 8;

                            totalAlpha[x] += lum * Noise.alphaOf(rgb); // sum of alpha in buffer
                            totalBlue[x] += lum * Noise.blueOf(rgb); // sum of blue in buffer
                            totalGreen[x] += lum * Noise.greenOf(rgb); // sum of green in buffer
                            totalRed[x] += lum * Noise.redOf(rgb); // sum of red in buffer
                        }
                    }

                    // add first RGB x-position values to RGB buffers with weights for x position
                    int w = xWeights[x];
                    // Each column enters the pixel totals with its x weight; for opaque input
                    // bTotalW and, after the shift by 8, bTotalL both equal the sum of the weight
                    // products.
                    bTotalW += w * totalWeight[x]; // total of all weights in buffer
                    bTotalL += w * totalLum[x]; // total lum in buffer
                    bTotalA += w * totalAlpha[x]; // total alpha in buffer
                    bTotalR += w * totalRed[x]; // total red in buffer
                    bTotalG += w * totalGreen[x]; // total green in buffer
                    bTotalB += w * totalBlue[x]; // total blue in buffer
                }
            }

            // normalize the lum total
            bTotalL >>= 8;

            // bTotalL has just been shifted right by 8 to undo the factor 256 from the alpha
            // mapping, so dividing a color total by it gives a 0..255 value; for opaque input this
            // is the weighted mean of that channel.
            int aa = ScreenRegion.indexOf(0,y);

            if (editor.isSelectedIndex(aa)) {
                int rgbBB, rgbGB, rgbRB, rgbAB;
                // When no sample is in bounds, or bTotalL ends at 0 as it does for fully
                // transparent samples, the pixel is written as 0.
                if ((bTotalW != 0) && (bTotalL != 0)) {
                    rgbAB = (int) (bTotalA / bTotalW);
                    rgbBB = (int) (bTotalB / bTotalL);
                    rgbGB = (int) (bTotalG / bTotalL);
                    rgbRB = (int) (bTotalR / bTotalL);

                    outputPix[y * outWidth] = Noise.argb(rgbAB, rgbRB, rgbGB, rgbBB);
                }
                else outputPix[y * outWidth] = 0;
            }
            // handle subsequent buffer values
            for (int x = 1; x < outWidth; x++) {
                // Every column total moves one slot left, dropping the column that left the
                // window; slot ww - 1 is then rebuilt for the entering column.
                for (int rgbW = 0; rgbW < ww - 1; rgbW++) {
                    totalWeight[rgbW] = totalWeight[rgbW + 1];
                    totalLum[rgbW] = totalLum[rgbW + 1];

                    totalAlpha[rgbW] = totalAlpha[rgbW + 1];
                    totalBlue[rgbW] = totalBlue[rgbW + 1];
                    totalGreen[rgbW] = totalGreen[rgbW + 1];
                    totalRed[rgbW] = totalRed[rgbW + 1];
                }

                bTotalA = 0;
                bTotalW = 0;
                bTotalL = 0;
                bTotalB = 0;
                bTotalG = 0;
                bTotalR = 0;

                // The totals are recomputed over the kept columns because each now sits under a
                // different x weight; this is ww - 1 multiply-adds per channel rather than a full
                // window scan.
                for (int i = 0; i < ww - 1; i++) {
                    int w = xWeights[i];
                    bTotalW += w * totalWeight[i]; // total of all weights in buffer
                    bTotalL += w * totalLum[i]; // total lum in buffer
                    bTotalA += w * totalAlpha[i]; // total alpha in buffer
                    bTotalB += w * totalBlue[i]; // total blue in buffer
                    bTotalG += w * totalGreen[i]; // total green in buffer
                    bTotalR += w * totalRed[i]; // total red in buffer
                }

                int rgbw = ww - 1;
                totalWeight[rgbw] = 0; // sum of weights in rgb buffer
                totalLum[rgbw] = 0; // summed lum in rgb buffer
                totalAlpha[rgbw] = 0; // summed alpha in rgb buffer
                totalBlue[rgbw] = 0; // summed blue in rgb buffer
                totalGreen[rgbw] = 0; // summed green in rgb buffer
                totalRed[rgbw] = 0; // summed red in rgb buffer
                // The entering column is x + rad; past the right edge its slot stays zero, so the
                // window shrinks at the border.
                int xx = x + ww - 1 - rad;

                if (xx >= 0 && xx < editor.mapWidth) // bounds
                {
                    // add x's RGB values to x's RGB buffers with some relative Y position
                    for (int relY = 0; relY < ww; relY++) {
                        int rgbY = y + relY - rad; //keep main position
                        if (rgbY >= 0 && rgbY < editor.mapHeight) {
                            int rgb = sourcePix[ScreenRegion.indexOf(xx,rgbY)];
                            int w = yWeights[relY];
                            totalWeight[rgbw] += w; // total weights in buffer
                            int lum = w * (Noise.alphaOf(rgb) + (Noise.alphaOf(rgb)>>7)); // lum
                            totalLum[rgbw] += lum; // sum of lum in buffer
                            lum = lum >> 8;

                            totalAlpha[rgbw] += (long) lum * Noise.alphaOf(rgb); // sum of alpha in buffer
                            totalBlue[rgbw] += (long) lum * Noise.blueOf(rgb); // sum of blue in buffer
                            totalGreen[rgbw] += (long) lum * Noise.greenOf(rgb); // sum of green in buffer
                            totalRed[rgbw] += (long) lum * Noise.redOf(rgb); // sum of red in buffer
                        }
                    }


                    // add the new RGB x-position values to RGB buffers with weights for x position
                    int w = xWeights[rgbw];
                    bTotalW += w * totalWeight[rgbw]; // total of all weights in buffer
                    bTotalL += w * totalLum[rgbw]; // total lum in buffer
                    bTotalA += w * totalAlpha[rgbw]; // total alpha in buffer
                    bTotalB += w * totalBlue[rgbw]; // total blue in buffer
                    bTotalG += w * totalGreen[rgbw]; // total green in buffer
                    bTotalR += w * totalRed[rgbw]; // total red in buffer



                }

                // normalize the lum total
                bTotalL >>= 8;

                // Same division and zero handling as for the first pixel of the row.
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    if ((bTotalW != 0) && (bTotalL != 0)) {
                        int rgbAB = (int) (bTotalA / bTotalW);
                        int rgbBB = (int) (bTotalB / bTotalL);
                        int rgbGB = (int) (bTotalG / bTotalL);
                        int rgbRB = (int) (bTotalR / bTotalL);

                        outputPix[x + y*outWidth] = Noise.argb(rgbAB, rgbRB, rgbGB, rgbBB);
                    }
                    else outputPix[x + y * outWidth] = 0;
                }

            }
        }


    }

    /**
     * Ordered dithering with the 4 x 4 Bayer matrix to n output levels: each selected pixel
     * compares the rank of its value with the matrix threshold at (x mod 4, y mod 4) and rounds up
     * one level when the rank is larger. n must be at least 2, since the level values divide by n
     * - 1.
     */
    public final void orderedDither(boolean colorMode, int n) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        tileWidth = tileHeight = (int) Math.sqrt(bayerMatrix.length);

        levels = new int[n];
        // Example: n = 3 gives levels 0, 127 and 255.
        for ( int i = 0; i < n; i++ ) levels[i] = (i * 255) / (n - 1);

        levelIndex = new int[256];
        cumulative = new int[256];

        // tn is 17, so cumulative runs 0..16 against thresholds 0..15, giving 17 possible mixes of
        // the two candidate levels.
        final int tn = tileHeight * tileWidth + 1;

        for ( int i = 0; i < 256; i++ ) {
            // Example with n = 3 and value 200: levelIndex is (2 * 200) / 256 = 1 and cumulative
            // is (17 * 200) / 256 = 13, so the 13 matrix cells with thresholds below 13 output 255
            // and the other 3 output 127. levelIndex never exceeds n - 2, so index + 1 stays
            // inside levels.
            levelIndex[i] = ((n - 1) * i) / 256;
            cumulative[i] = (tn * i) / 256;
        }

        perChannel = colorMode;

        for (int y = 0; y < outHeight; y++) {
            for (int x = 0; x < outWidth; x++) {

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    int rgb = sourcePix[ScreenRegion.indexOf(x,y)];

                    final int p = x + y * outWidth;

                    final int alpha = Noise.alphaOf(rgb);
                    final int red = Noise.redOf(rgb);
                    final int green = Noise.greenOf(rgb);
                    final int blue = Noise.blueOf(rgb);


                    // The matrix repeats every 4 pixels in both directions, keyed by output
                    // coordinates.
                    final int tx = x % tileWidth;
                    final int ty = y % tileHeight;

                    int threshold = bayerMatrix[ty * tileWidth + tx];

                    int index, newRed, newGreen, newBlue, gray;

                    // step up one level when the value passes the matrix threshold
                    if(perChannel) {
                        index = cumulative[red] > threshold ? levelIndex[red] + 1 : levelIndex[red];
                        newRed = levels[index];

                        index = cumulative[green] > threshold ? levelIndex[green] + 1 : levelIndex[green];
                        newGreen = levels[index];

                        index = cumulative[blue] > threshold ? levelIndex[blue] + 1 : levelIndex[blue];
                        newBlue = levels[index];
                    }
                    else {
                        // Integer mean of the three channels; the same dithered level goes to all
                        // of them, and the source alpha is kept.
                        gray = ( red + green + blue ) / 3;
                        index = cumulative[gray] > threshold ? levelIndex[gray] + 1 : levelIndex[gray];
                        newRed = newBlue = newGreen = levels[index];
                    }

                    outputPix[p] = Noise.argb(alpha, newRed, newGreen, newBlue);
                }

            }
        }
    }

    /**
     * Cellular rendering: each selected pixel is mapped into a cell grid scaled down by radius,
     * the three nearest feature points in its own and neighboring cells are found, and the color
     * is sampled from the source at the nearest point. The gap between the nearest and
     * second-nearest distances sets the mix with black or, with blend, with the colors of the two
     * nearest cells, which marks borders between cells. type selects the point layout and jit the
     * scatter used by findNearestSites.
     */
    public final void renderVoronoi(int type, int radius, boolean blend, int jit) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        int div = radius;
        // These statics are read by findNearestSites, so each call replaces the settings left by
        // the previous one.
        jitter = jit;
        cellType = type;


        // The Site constructor receives this instance; three slots suffice because only the three
        // nearest points are tracked.
        sites = new Site[3];
        for (int j = 0; j < sites.length; j++) {
            sites[j] = new Site(this);
        }

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {
                //convert pixel coordinates to continuous cell space
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    // The 1000 offset shifts cell space so that the int casts below act as floor
                    // while u and v stay positive; it is subtracted again when a point is mapped
                    // back to pixels.
                    float u = 1000 + (Noise.scaleX * x + 0 * y) / div;
                    float v = 1000 + (0 * x + Noise.scaleY * y) / div;

                    float[] weights = {1, 0, 0, 0};

                    // Resetting to infinity for each pixel makes the first points found fill the
                    // three slots in order.
                    for (int z = 0; z < sites.length; z++)
                        sites[z].distance = Float.POSITIVE_INFINITY;

                    int xu = (int) u;
                    int yv = (int) v;

                    // up and vp are the pixel's fraction within its cell, each in 0..1 for
                    // positive u and v.
                    float up = u - xu;
                    float vp = v - yv;

                    // findNearestSites returns the third-nearest distance so far; a neighbor cell
                    // is searched only when that distance exceeds the pixel's distance to the
                    // shared cell edge, since any point there is at least that far. Example: vp
                    // 0.2 and a third distance of 0.5 make the top cell worth checking, because
                    // one of its points could be as close as 0.2.
                    float dist;

                    //center cell
                    dist = findNearestSites(up, vp, xu, yv, sites);

                    //top
                    if (dist > vp) {
                        // 1 + vp expresses the pixel's position in the frame of the cell above,
                        // where it lies below that cell's bottom edge.
                        dist = findNearestSites(up, 1 + vp, xu, yv - 1, sites);
                    }

                    //bottom
                    if (dist > 1 - vp) {
                        dist = findNearestSites(up, vp - 1, xu, yv + 1, sites);
                    }

                    //left column
                    if (dist > up) {
                        // Corner cells of a column are visited only when the column itself is
                        // close enough, each with the same edge test against vp.
                        findNearestSites(1 + up, vp, xu - 1, yv, sites);
                        if (dist > vp) {
                            dist = findNearestSites(1 + up, 1 + vp, xu - 1, yv - 1, sites);
                        }
                        if (dist > 1 - vp) {
                            dist = findNearestSites(1 + up, vp - 1, xu - 1, yv + 1, sites);
                        }
                    }

                    //right column
                    if (dist > 1 - up) {
                        dist = findNearestSites(up - 1, vp, xu + 1, yv, sites);
                        if (dist > vp) {
                            dist = findNearestSites(up - 1, 1 + vp, xu + 1, yv - 1, sites);
                        }
                        if (dist > 1 - vp) {
                            dist = findNearestSites(up - 1, vp - 1, xu + 1, yv + 1, sites);
                        }
                    }
                    //compute coefficients
                    float total = 0f;
                    for (int w = 0; w < 3; w++) {
                        total += weights[w] * sites[w].distance;
                    }

                    //distances to the two nearest sites
                    float closest = sites[0].distance;
                    float nextClosest = sites[1].distance;

                    // Maps the nearest point back by removing the 1000 offset and multiplying by
                    // div, then clamps into the region so the source lookup stays in range.
                    int xPos = Noise.clampRange((int) ((sites[0].x - 1000) * div), 0, outWidth - 1);
                    int yPos = Noise.clampRange((int) ((sites[0].y - 1000) * div), 0, outHeight - 1);

                    int thisPixel = sourcePix[ScreenRegion.indexOf(xPos,yPos)];
                    //blend factor from the gap between the two nearest distances
                    float alpha = smoothstep(0f, 0.4f, (nextClosest - closest) / 0.4f);

                    // alpha from the smoothstep above: a gap of 0.08 gives x = 0.2, t = 0.5 and
                    // alpha 0.5, while gaps of 0.16 or more give 1, so only pixels close to a
                    // border between two cells get an alpha below 1.
                    if (blend) {
                        xPos = Noise.clampRange((int) ((sites[1].x - 1000) * div), 0, outWidth - 1);
                        yPos = Noise.clampRange((int) ((sites[1].y - 1000) * div), 0, outHeight - 1);

                        int otherPixel = sourcePix[ScreenRegion.indexOf(xPos,yPos)];

                        // otherPixel becomes an equal mix of the two cells' colors, and alpha then
                        // sets how far the output lies between that mix and the nearest cell's
                        // color.
                        otherPixel = Noise.lerpColor(.5f, otherPixel, thisPixel);
                        thisPixel = Noise.lerpColor(alpha, otherPixel, thisPixel);
                    } else {
                        // Without blend, alpha sets how far the output lies between opaque black
                        // and the nearest cell's color.
                        thisPixel = Noise.lerpColor(alpha, 0xFF000000, thisPixel);
                    }

                    outputPix[x + (y * outWidth)] = thisPixel;

                }
            }
        }
    }

    /**
     * Sobel edge detection per color channel: horizontal and vertical 3 x 3 gradients are summed,
     * and the gradient length is divided by 1.8 and passed to Noise.clamp255. Neighbors outside
     * the region are replaced by the center row or column, so border pixels never read out of
     * range. The center pixel's alpha is kept.
     */
    public static void sobelEdges() {

        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        final float[] vxMask = {-1, 0, 1, -2, 0, 2, -1, 0, 1};
        final float[] vyMask = {-1, -2, -1, 0, 0, 0, 1, 2, 1};

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {
                int vy_r = 0;
                int vy_g = 0;
                int vy_b = 0;
                int vx_r = 0;
                int vx_g = 0;
                int vx_b = 0;

                int rgb = sourcePix[ScreenRegion.indexOf(x,y)];
                int alpha = Noise.alphaOf(rgb);

                for(int j = -1; j <= 1; ++j) {
                    int row = y + j;

                    if(row < 0 || row >= outHeight)
                        row = y;

                    // rowOffset points at the middle entry of the mask row for offset j, so adding
                    // i in -1..1 selects the column; j = -1 with i = -1 gives index 0.
                    int rowOffset = 3 * (j + 1) + 1;

                    for(int i = -1; i <= 1; ++i) {
                        int col = x + i;

                        if(col < 0 || col >= outWidth)
                            col = x;

                        float vy = vyMask[rowOffset + i];
                        float vx = vxMask[rowOffset + i];

                        rgb = sourcePix[ScreenRegion.indexOf(col,row)];

                        int r = Noise.redOf(rgb);
                        int g = Noise.greenOf(rgb);
                        int b = Noise.blueOf(rgb);

                        // Each product is truncated to int before it is added; with these
                        // whole-number masks nothing is lost.
                        vy_r += (int) (vy * r);
                        vy_g += (int) (vy * g);
                        vy_b += (int) (vy * b);
                        vx_r += (int) (vx * r);
                        vx_g += (int) (vx * g);
                        vx_b += (int) (vx * b);
                    }
                }

                // Example: a sharp vertical step from 0 to 255 gives vx = 255 * (1 + 2 + 1) = 1020
                // and vy = 0, so the length is 1020 and 1020 / 1.8 = 566, well above 255.
                final int vy_r1 = (int) (Math.sqrt(vy_r * vy_r + vx_r * vx_r) / 1.8);
                final int vy_g1 = (int) (Math.sqrt(vy_g * vy_g + vx_g * vx_g) / 1.8);
                final int vy_b1 = (int) (Math.sqrt(vy_b * vy_b + vx_b * vx_b) / 1.8);

                final int r = Noise.clamp255(vy_r1);
                final int g = Noise.clamp255(vy_g1);
                final int b = Noise.clamp255(vy_b1);


                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                    outputPix[x + y * outWidth] = Noise.argb(alpha, r, g, b);
            }
        }
    }

    /**
     * Darkens selected pixels where the posterized gray levels of a 2 x 2 block (top-left, top,
     * left, pixel) differ, by an amount scaled by edgeScale and capped at 255. Other selected
     * pixels copy the source. Pixels on the image border never get an edge.
     */
    public static void posterizeEdges(float levels, float edgeScale) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        // p follows x + y * outWidth and advances for every pixel, selected or not.
        int p = 0;
        // Rolling window of three rows of gray values: buf[0] is the row above, buf[1] the current
        // row and buf[2] the row below; the rotation after each row recycles the arrays instead of
        // allocating new ones.
        short[][] buf = new short[3][outWidth];
        final short[] lut = new short[256];

        // 0.0f / levels is 0 for every levels value (0 / 0 is NaN, which the int cast also turns
        // into 0), so bias drops out of the table formula.
        final int bias = (int) ( 0.0f / levels );

        // posterized gray level for each gray value
        for ( int i = 0; i < 256; i++ ) {
            // Example with levels 4 and gray 100: floor(4 * 100 / 256) = 1, and 255 * 1 / 3 gives
            // 85; grays 0..63 map to 0 and 192..255 to 255.
            lut[i] = (short) Noise.clamp255((int)(255.0 * Math.floor( levels * ( i + bias ) / 256.0f ) / ( levels - 1.0f ) - bias));
        }

        // Primes the current row with row 0 before the loop, since each iteration loads only the
        // row below.
        for ( int x = 0; x < outWidth; x++ ) {
            final int rgb = sourcePix[ScreenRegion.indexOf(x,0)];
            buf[1][x] = (short) Noise.grayAverage( rgb );
        }

        for ( int y = 0; y < outHeight; y++ ) {
            // top is false on both the first and the last row, and left likewise on the first and
            // last column, which keeps every border pixel free of an edge.
            final boolean top = y > 0 && y < outHeight - 1;
            // On the last row buf[2] is not refilled; the edge test reads only buf[0] and buf[1].
            if ( y < outHeight-1 ) {
                for ( int x = 0; x < outWidth; x++ ) {
                    final int rgb = sourcePix[ScreenRegion.indexOf(x, y+1)];
                    buf[2][x] = (short) Noise.grayAverage( rgb );
                }
            }

            for ( int x = 0; x < outWidth; x++ ) {
                int e = 0;
                final boolean left = x > 0 && x < outWidth - 1;
                final int xm1 = x - 1;
                if ( top && left ) {

                    int tl = buf[0][xm1];
                    int t = buf[0][x];
                    int l = buf[1][xm1];
                    int c = buf[1][x];
                    int qtl = lut[tl];
                    int qt = lut[t];
                    int ql = lut[l];
                    int qc = lut[c];

                    // an edge is drawn where the posterized levels of the 2x2 block differ
                    if ( qtl != qt || qtl != ql ||
                            qt != qc || ql != qc ) {
                        // Example: tl 100, t 110, l 100, c 110 give 10 + 0 + 0 + 10 = 20, which
                        // becomes 40 with edgeScale 2.
                        e = (int) ((Math.abs(tl - t) + Math.abs(tl - l) + Math.abs(t - c) + Math.abs(l - c)) * edgeScale);

                        if ( e > 255 ) e = 255;
                    }

                }

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                    if (e != 0) {
                        outputPix[p] = Noise.tint(sourcePix[ScreenRegion.indexOf(x,y)], 0xFF000000, e);
                    }
                    else {
                        outputPix[p] = sourcePix[ScreenRegion.indexOf(x,y)];
                    }

                p++;
            }

            // The current row becomes the row above and the newly read row becomes current.
            final short[] temp = buf[0];
            buf[0] = buf[1];
            buf[1] = buf[2];
            buf[2] = temp;
        }
    }

    /**
     * Painterly strokes: with a fixed seed, stroke centers are drawn at random across the map,
     * each taking its color from the source at the center and laying it down along a cross, a
     * Bresenham line at angle theta in radians, a disc or a square. Each covered, selected pixel
     * is set through Noise.lerpColor at 0.5 from an output color and the stroke color. Map
     * coordinates become output indices by subtracting ScreenRegion.originX and originY; a
     * strokeType outside 0..3 draws nothing.
     */
    public static void paintStrokes(int strokeType, int radius, float theta) {
        int mapWidth = editor.mapWidth;
        int mapHeight = editor.mapHeight;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        float scalar = 1f;

        float sampDensity = scalar;
        float cosTheta = (float)Math.cos(theta);
        float sinTheta = (float)Math.sin(theta);
        int i, j, k, x, y, radius2;
        int dx, dy, dx2, dy2, incrE, incrNE, d, xinc, yinc;
        int centerX, centerY, length, strandColor, halfLength, iterations;

        // strand is the editor pixel array itself, indexed row-major with mapWidth.
        int[] strand = sourcePix;

        // The fixed seed makes the same strokes appear on every call; it also resets the shared
        // generator that frostedGlass draws from.
        Noise.random.setSeed(567l);

        // With sampDensity 1 the area is the map's pixel count; it sets how many strokes each type
        // draws.
        float area = sampDensity * mapWidth * mapHeight;

        switch(strokeType) {
            case 0: //horizontal and vertical
                halfLength = radius;
                // Example: a 100 x 100 map with radius 4 gives 10000 / 5 = 2000 crosses.
                iterations = (int) (area / (halfLength + 1));

                for (k = 0; k < iterations; k++) {
                    // Masking with Integer.MAX_VALUE clears the sign bit, so the remainder is
                    // never negative and the center falls inside the map.
                    centerX = (Noise.random.nextInt() & Integer.MAX_VALUE) % mapWidth;
                    centerY = (Noise.random.nextInt() & Integer.MAX_VALUE) % mapHeight;
                    // Arm length lies in 1..radius; radius must be at least 1, since a remainder
                    // by 0 throws ArithmeticException.
                    length = ((Noise.random.nextInt() & Integer.MAX_VALUE) % (halfLength)) + 1;
                    strandColor = strand[centerY * mapWidth + centerX];

                    //draw horizontal strand
                    for (x = centerX - length; x < centerX + length + 1; x++) {
                        if (x >= 0 && x < mapWidth) {
                            if(editor.isSelected(x,centerY)) {
                                // destColor is read at the stroke center, not at x, so every pixel
                                // of the arm is mixed with the center's current output color.
                                int destColor = outputPix[(centerX - ScreenRegion.originX) + ((centerY - ScreenRegion.originY) * ScreenRegion.width)];
                                outputPix[(x - ScreenRegion.originX) + ((centerY - ScreenRegion.originY) * ScreenRegion.width)] = Noise.lerpColor(.5f, destColor, strandColor);
                            }
                        }
                    }

                    //draw vertical strand
                    for (y = centerY - length; y < centerY + length + 1; y++) {
                        if (y >= 0 && y < mapHeight) {
                            if(editor.isSelected(centerX,y)) {
                                int destColor = outputPix[(centerX - ScreenRegion.originX) + ((centerY - ScreenRegion.originY) * ScreenRegion.width)];
                                outputPix[(centerX - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)] = Noise.lerpColor(0.5f, destColor, strandColor);
                            }
                        }
                    }
                }
                break;

            case 1: //oriented strokes

                int startX, startY, endX, endY, halfLongestSpan;
                halfLongestSpan = radius;


                // Oriented strokes draw half the pixel count in lines.
                iterations = (int) (area / 2);

                for (k = 0; k < iterations; k++) {
                    centerX = (Noise.random.nextInt() & Integer.MAX_VALUE) % mapWidth;
                    centerY = (Noise.random.nextInt() & Integer.MAX_VALUE) % mapHeight;
                    strandColor = strand[centerY * mapWidth + centerX];
                    // length lies in 0..radius - 1, so radius again must be at least 1; a length
                    // of 0 plots only the center.
                    length = (Noise.random.nextInt() & Integer.MAX_VALUE) % (halfLongestSpan);
                    // dx and dy are truncated toward zero; for example length 1 at pi / 4 gives dx
                    // = dy = 0 and a one-pixel stroke.
                    dx = (int)(length * cosTheta);
                    dy = (int)(length * sinTheta);

                    //reset values
                    startX = (centerX - dx);
                    startY = (centerY - dy);
                    endX = (centerX + dx);
                    endY = (centerY + dy);
                    xinc = 1;
                    yinc = 1;

                    //setup directions
                    if (endX < startX) {
                        // xinc and yinc point from start to end, so the walk below reaches endX or
                        // endY exactly and the loops end.
                        xinc = -1;
                    }
                    if (endY < startY) {
                        yinc = -1;
                    }
                    dx = endX - startX;
                    dy = endY - startY;
                    dx2 = Math.abs(dx);
                    dy2 = Math.abs(dy);

                    //use Bresenham algorithm
                    x = startX;
                    y = startY;

                    if (x < mapWidth && x >= 0 && y < mapHeight && y >= 0) {
                        if(editor.isSelected(x,y)) {
                            int destColor = outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)];
                            outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)] = Noise.lerpColor(.5f, destColor, strandColor);
                        }
                    }

                    // Stepping along the longer axis moves one pixel there per step, so the line
                    // has no gaps; a tie takes the y-major branch.
                    if (Math.abs(dx2) > Math.abs(dy2)) {

                        // Bresenham decision: d starts at 2 * minor - major, and each step adds 2
                        // * minor when d <= 0, otherwise 2 * (minor - major) together with a
                        // minor-axis step. Example with major 4 and minor 2: d alternates 4, 0, 4,
                        // 0 and y advances on every second step.
                        incrE = dy2 * 2;
                        d = incrE - dx2;
                        incrNE = 2 * (dy2 - dx2);
                        while (x != endX) {
                            if (d <= 0) {
                                d += incrE;
                            } else {
                                d += incrNE;
                                y += yinc;
                            }

                            x += xinc;
                            if (x < mapWidth && x >= 0 && y < mapHeight && y >= 0) {
                                if(editor.isSelected(x,y)) {
                                    int destColor = outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)];
                                    outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)] = Noise.lerpColor(.5f, destColor, strandColor);
                                }
                            }
                        }
                    } else {
                        incrE = dx2 * 2;
                        d = incrE - dy2;
                        incrNE = 2 * (dx2 - dy2);
                        while (y != endY) {
                            if (d <= 0) {
                                d += incrE;
                            } else {
                                d += incrNE;
                                x += xinc;
                            }
                            y += yinc;
                            if (x < mapWidth && x >= 0 && y < mapHeight && y >= 0) {
                                if(editor.isSelected(x,y)) {
                                    int destColor = outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)];
                                    outputPix[(x - ScreenRegion.originX) + ((y - ScreenRegion.originY) * ScreenRegion.width)] = Noise.lerpColor(.5f, destColor, strandColor);
                                }
                            }
                        }
                    }
                }
                break;
            case 2: //circle
            case 3: //square
                // Disc and square share the loop; the bounding box reaches radius + 1 on each side
                // of the center.
                halfLength = radius + 1;
                radius2 = halfLength * halfLength;
                // Example: radius 2 gives halfLength 3, radius2 9 and area / 3 shapes.
                iterations = (int)(area/halfLength);

                for (k=0;k<iterations;++k) {
                    centerX = (Noise.random.nextInt()&Integer.MAX_VALUE)%mapWidth;
                    centerY = (Noise.random.nextInt()&Integer.MAX_VALUE)%mapHeight;
                    strandColor = strand[centerY*mapWidth+centerX];

                    // squared distance to the center, only used for circles
                    for (i=centerX-halfLength;i<centerX+halfLength+1;++i) {
                        for(j=centerY-halfLength;j<centerY+halfLength+1;++j) {
                            if(strokeType == 2) {
                                // Example with radius 2 (radius2 9): offset (3, 0) gives d = 9 and
                                // is drawn, offset (3, 1) gives 10 and is skipped.
                                d = (i - centerX) * (i - centerX) + (j - centerY) * (j - centerY);
                            }
                            else d = 0;

                            if(i<mapWidth && i>=0 && j<mapHeight && j>=0) {
                                if (d <= radius2) {
                                    if(editor.isSelected(i,j)) {
                                        int destColor = outputPix[i - ScreenRegion.originX + (j - ScreenRegion.originY) * ScreenRegion.width];
                                        outputPix[i - ScreenRegion.originX + (j - ScreenRegion.originY) * ScreenRegion.width] = Noise.lerpColor(.5f, destColor, strandColor);
                                    }
                                }
                            }
                        }
                    }
                }
                break;
        }
    }


    /**
     * Vector median over the 3 x 3 neighborhood: each selected pixel is replaced by the neighbor
     * whose red, green and blue values have the smallest total absolute difference to all the
     * others, so the output is one of the window's colors, or the padding, with that entry's own
     * alpha.
     */
    public final void medianFilter() {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        int xSize = 3;
        int ySize = 3;

        int [] argbVals = new int[xSize * ySize];
        int [] rVals = new int[xSize * ySize];
        int [] gVals = new int[xSize * ySize];
        int [] bVals = new int[xSize * ySize];
        int count;

        for (int y = 0; y < outHeight ; ++y) {
            for (int x = 0; x < outWidth; ++x) {
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    count = 0;

                    for(int j = -1; j <= 1; j++) {
                        int row = y+j;
                        if(row < 0 || row >= outHeight) {
                            continue;
                        }
                        for(int i = -1; i <= 1; i++) {
                            int col = x+i;
                            if(col < 0 || col >= outWidth) {
                                continue;
                            }
                            int rgb = sourcePix[ScreenRegion.indexOf(col,row)];
                            argbVals[count] = rgb;
                            rVals[count] = Noise.redOf(rgb);
                            gVals[count] = Noise.greenOf(rgb);
                            bVals[count] = Noise.blueOf(rgb);
                            count++;
                        }
                    }
                    // pad missing neighbors at the border with opaque black
                    for(int i = count; i < xSize * ySize; i++)
                    {

                        // -16777216 is 0xFF000000. Padded entries take part in the distance sums
                        // like real pixels, so at the border the choice leans toward dark
                        // candidates and can be the padding itself.
                        argbVals[i] = -16777216;
                        bVals[i] = gVals[i] = rVals[i] = 0;
                    }

                    // Pick the pixel with the smallest summed color distance to the others


                    int p = x + y * outWidth;
                    int distanceSum;
                    int best = 0;
                    int min = Integer.MAX_VALUE;
                    for (int j = 0; j < argbVals.length; j+=1)
                    {
                        distanceSum = 0;
                        for (int i = 0; i < argbVals.length; i +=1)
                        {
                            int delta = Math.abs(rVals[j] - rVals[i]);
                            int delta2 = Math.abs(gVals[j] - gVals[i]);
                            int delta3 = Math.abs(bVals[j] - bVals[i]);
                            distanceSum += delta + delta2 + delta3;
                        }
                        // Strict < keeps the first minimum, so ties go to the earliest entry in
                        // scan order, top-left first.
                        if (distanceSum < min) {
                            min = distanceSum;
                            best = j;
                        }
                    }
                    outputPix[p] = argbVals[best];
                }
            }
        }
    }


    /**
     * Tone curve from a lookup table: each 8-bit value a maps to 255 * (1 - FillTool.exp(-(a / 255
     * + 0.5 * sin(2 * pi * a / 255)))), passed through Noise.clamp255. Selected pixels get the
     * table applied to red, green and blue, with alpha kept.
     */
    public final void sinusoidalTone() {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        final double factor = 2 * Math.PI;
        final float bias = .5f;
        final int[] lut = new int[256];

        // Building the 256 entries once keeps the per-pixel cost to three array reads.
        for (int a = 0; a < 256; a++) {
            float inIntensity = a / 255.0f;
            final float x = 1.0f - (float) FillTool.exp(-((inIntensity) + bias * (float) Math.sin(inIntensity * factor)));
            lut[a] = Noise.clamp255((int) (255.0f * x));
        }

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    int rgb = sourcePix[ScreenRegion.indexOf(x,y)];

                    int alpha = Noise.alphaOf(rgb);

                    int red = Noise.redOf(rgb);
                    int green = Noise.greenOf(rgb);
                    int blue = Noise.blueOf(rgb);


                    outputPix[(x + y * outWidth)] = Noise.argb(alpha, lut[red], lut[green], lut[blue]);
                }
            }
        }
    }

    /**
     * Gray mask from brightness: selected pixels get an RGB between 0 and 0xFFFFFF set by
     * smoothstep(min, max, lum) and keep the source alpha. Values below min give 0 and values at
     * or above max give 1, so min equal to max yields a hard threshold without dividing.
     */
    public static void applyLuminanceMask(int min, int max) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {


                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    int rgb = sourcePix[ScreenRegion.indexOf(x,y)];
                    int r = Noise.redOf(rgb);
                    int g = Noise.greenOf(rgb);
                    int b = Noise.blueOf(rgb);
                    // The sum is divided as ints before the float conversion, so (1 + 1 + 2) / 3
                    // gives 1, not 1.33.
                    float lum = (r + g + b) / 3;

                    // Example: min 50, max 150 and lum 100 give t = 0.5 and a factor of 0.5.
                    float alphaLum = smoothstep(min, max, lum);

                    // 16777215 is 0xFFFFFF; the mask keeps only the interpolated RGB bits, and the
                    // source alpha goes into the top byte.
                    outputPix[(x + y * outWidth)] = ((Noise.alphaOf(rgb)) << 24) | (Noise.lerpColor(alphaLum, 0, 16777215) & 16777215);

                }
            }
        }
    }

    /**
     * Folds tones around the middle: the table maps each channel value a to |2a - 255| up to float
     * rounding, so 0 and 255 become 255 and values near the middle become near 0. Alpha is kept.
     */
    public final void triangleTone() {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;


        final int[] lut = new int[256];

        for (int a = 0; a < 256; a++) {
            final float level = a / 255.0f;
            final float x = level > .5f
                    ?
                    2f * (level - 0.5f)
                    :
                    2f * (0.5f - level);
            lut[a] = Noise.clamp255((int) (255.0f * x));
        }

        for (int y = 0; y < outHeight; ++y) {
            for (int x = 0; x < outWidth; ++x) {

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    int rgb = sourcePix[ScreenRegion.indexOf(x, y)];
                    int alpha = Noise.alphaOf(rgb);
                    int red = Noise.redOf(rgb);
                    int green = Noise.greenOf(rgb);
                    int blue = Noise.blueOf(rgb);

                    outputPix[(x + y * outWidth)] = Noise.argb(alpha, lut[red], lut[green], lut[blue]);
                }
            }
        }
    }

    /**
     * Selected pixels whose red exceeds both green and blue by more than tolerance, and whose
     * saturation * 255 exceeds 100, get red replaced by their luma times redPercent / 100; other
     * selected pixels are copied. redPercent within 0..100 keeps the new red inside 8 bits, clear
     * of the alpha byte.
     */
    public final void removeRedEye(int tolerance, int redPercent) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        // redPercent becomes a fraction once, outside the loops.
        final double redScale = redPercent / 100.0;

        for ( int y = 0; y < outHeight; ++y ) {
            for ( int x = 0; x < outWidth; ++x ) {

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {
                    int rgb = sourcePix[ScreenRegion.indexOf(x,y)];
                    final double red = Noise.redOf(rgb) / 255.0;
                    final double green = Noise.greenOf(rgb) / 255.0;
                    final double blue = Noise.blueOf(rgb) / 255.0;

                    final double min = Math.min(Math.min(red, green), blue);
                    final double max = Math.max(Math.max(red, green), blue);
                    final double delta = max - min;

                    // Saturation is (max - min) / max, with black and gray pixels set to 0 so the
                    // division never sees a zero divisor.
                    final double saturation = max == 0 || delta == 0 ? 0 : delta / max;

                    // as the range is [0,255] we can use simple operators
                    final int dRed = Noise.redOf(rgb) -
                            Math.max(Noise.blueOf(rgb), Noise.greenOf(rgb));

                    // replace the red channel of strongly red, saturated pixels with the scaled gray level
                    if ( dRed > tolerance && (int)( saturation * 255.0 ) > 100 ) {

                        // Luma with weights 0.299, 0.587 and 0.114; the 255.0 * (... / 255.0)
                        // wrapping leaves the value unchanged apart from rounding.
                        final double gray = 255.0 * ( ( 0.114 * Noise.blueOf(rgb) + 0.587 *
                                Noise.greenOf(rgb) + 0.299 * Noise.redOf(rgb) ) / 255.0 );

                        // Example with redPercent 50 and (200, 50, 50): dRed is 150, saturation
                        // 0.75, luma 94.85, and the new red 47.
                        final int newRed = (int) ( gray * redScale );

                        // & binds tighter than |, and << tighter than both, so this clears the red
                        // byte and ors in the new red, while alpha, green and blue stay.
                        outputPix[x+y*outWidth] = rgb & (~0x00FF0000 ) | newRed << 16;


                    }
                    else
                        outputPix[x+y*outWidth] = rgb;
                }
            }
        }
    }

    /**
     * Erosion: each selected pixel takes, per channel, the smallest red, green and blue in its 3 x
     * 3 neighborhood clipped to the region, which spreads dark areas by one pixel.
     */
    public static void erode() {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        for (int r = 0; r < outHeight; ++r) {
            for (int c = 0; c < outWidth; ++c) {

                if (editor.isSelectedIndex(ScreenRegion.indexOf(c,r))) {
                    // Get some pixels in the neighborhood of (r, c)

                    int eroded = -1; // this is my ARGB bucket
                    // eroded starts at -1 with every byte 255, so the first neighbor's values pass
                    // the min unchanged.
                    for (int tr = -1; tr <= 1; ++tr) {
                        int testRow = r + tr;

                        if (testRow < 0 || testRow >= outHeight) {
                            continue; // Skip if we're outside of the image
                        }

                        for (int tc = -1; tc <= 1; ++tc) {
                            int testCol = c + tc;

                            if (testCol < 0 || testCol >= outWidth) {
                                continue; // Skip if we're outside of the image
                            }

                            int test = sourcePix[ScreenRegion.indexOf(testCol,testRow)];

                            // The alpha argument comes from the running value and never from test,
                            // so the source alpha does not enter the result.
                            eroded = Noise.argb(eroded >>> 24,
                                    Math.min((eroded >> 16) & 0x00FF, (test >> 16) & 0x00FF),
                                    Math.min( (eroded >> 8) & 0x00FF, (test >> 8) & 0x00FF ),
                                    Math.min( eroded & 0x00FF, test & 0x00FF));

                        }
                    }

                    outputPix[c + r*outWidth] = eroded;


                }
            }
        }
    }

    /**
     * Zoom blur toward the middle of the region: each pixel averages itself and 64 samples taken
     * at positions pulled step by step toward the center in 16.16 fixed point. Colors are weighted
     * by alpha and divided by the alpha sum, and alpha is the plain mean of the 65 samples. z sets
     * how fast the samples approach the center.
     */
    public static void zoomBlur(int z) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        int rgb;
        // width << 15 is width / 2 in 16.16 fixed point, the center of the region.
        long fixedCenterX = outWidth << 15;
        long fixedCenterY = outHeight << 15;

        for ( int y = 0; y < outHeight; y++ ) {
            for ( int x = 0; x < outWidth; x++ ) {
                int loc = ScreenRegion.indexOf(x,y);
                // Positions relative to the center, so shrinking rX and rY moves the sample toward
                // it.
                long rX = ( x << 16 ) - fixedCenterX;
                long rY = ( y << 16 ) - fixedCenterY;

                int r = 0, g = 0, b = 0, a = 0, n = 0;

                rgb = sourcePix[loc];
                r += Noise.redOf(rgb) * Noise.alphaOf(rgb);
                g += Noise.greenOf(rgb) * Noise.alphaOf(rgb);
                b += Noise.blueOf(rgb) * Noise.alphaOf(rgb);
                a += Noise.alphaOf(rgb);
                n++;

                // step towards the center in 16.16 fixed point
                for ( int i = 0; i < 64; i++ ) {
                    // ((rX >> 4) * z) >> 10 is rX * z / 16384, so each step scales the offset by 1
                    // - z / 16384. Example: z 256 gives 63/64 per step, about 0.37 after 64 steps,
                    // so the last sample lies about 63 percent of the way to the center.
                    rX -= ( rX >> 4 ) * z >> 10;
                    rY -= ( rY >> 4 ) * z >> 10;
                    // Adding 32768, half a pixel in 16.16, before >> 16 rounds to the nearest
                    // pixel instead of truncating.
                    rgb = sourcePix[ScreenRegion.indexOf((int)(rX + fixedCenterX + 32768 >> 16),
                            (int)(rY + fixedCenterY + 32768 >> 16))];
                    r += Noise.redOf(rgb) * Noise.alphaOf(rgb);
                    g += Noise.greenOf(rgb) * Noise.alphaOf(rgb);
                    b += Noise.blueOf(rgb) * Noise.alphaOf(rgb);
                    a += Noise.alphaOf(rgb);
                    n++;
                }

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y))) {

                    // When every sample is fully transparent the pixel is written as 0 instead of
                    // dividing by zero.
                    if (a != 0) {
                        // n is 65 here: one center sample plus 64 steps.
                        outputPix[x + y * outWidth] = Noise.argb((a / n) & 0xFF, (r / a) & 0xFF, (g / a) & 0xFF, (b / a) & 0xFF);
                    } else {
                        outputPix[x + y * outWidth] = 0;
                    }
                }
            }
        }
    }

    /**
     * Applies Floyd-Steinberg dithering to the output pixels, quantizing them to the given palette.
     * @param referencePalette Palette used as reference color map.
     */
    public static void floydSteinbergDither(int[] referencePalette) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] outputPix = ScreenRegion.pixels;

        // workbench to prevent changes to the pixel array
        int temp[] = new int[outWidth * outHeight];
        // Errors are pushed into temp, so the output array keeps its values until each pixel's
        // palette color is written; the dither starts from what the output already holds, not from
        // editor.pixels.
        System.arraycopy(outputPix, 0, temp, 0, outWidth * outHeight);
        int offset;
        int best, bestDistance;

        for ( int y = 0; y < outHeight; y++ ) {
            for ( int x = 0; x < outWidth; x++ ) {
                // Fetch base colors
                int original = temp[x + (y * outWidth)];

                // Finds the color nearest to the original pixel
                bestDistance = 0xFF * 0xFF * 3;
                // bestDistance starts at 3 * 255 * 255 = 195075 and only a strictly smaller
                // distance replaces it, so best stays 0 when nothing is nearer. An empty palette
                // leaves best at 0, and the lookup of referencePalette[0] below then throws
                // ArrayIndexOutOfBoundsException.
                best = 0;

                //Finds the closest color within the palette
                for ( int i = 0; i < referencePalette.length; i++ ) {


                    int dr = Noise.redOf(original) - Noise.redOf(referencePalette[i]);
                    int dg = Noise.greenOf(original) - Noise.greenOf(referencePalette[i]);
                    int db = Noise.blueOf(original) - Noise.blueOf(referencePalette[i]);

                    final int distance = dr * dr + dg * dg + db * db;
                    if ( distance < bestDistance ) {
                        best = i;
                        bestDistance = distance;
                    }
                }

                // errRed/errGreen/errBlue = error between the original and the chosen palette color
                int errRed = Noise.redOf(original) - Noise.redOf(referencePalette[best]);
                // Errors are measured against the pixel after earlier errors were added to it,
                // which carries the correction forward across the image.
                int errGreen = Noise.greenOf(original) - Noise.greenOf(referencePalette[best]);
                int errBlue = Noise.blueOf(original) - Noise.blueOf(referencePalette[best]);

                // scalar component, 0-15
                int ds = 7;

                // Calculates the Floyd-Steinberg
                if ( x + 1 < outWidth ) {
                    // The right neighbor on the same row, skipped at the last column, receives
                    // 7/16 of the error. The weights 7, 3, 5 and 1 sum to 16, and >> 4 divides by
                    // 16 rounding toward negative infinity: an error of 32 sends 14, an error of
                    // -5 sends -3.
                    offset = x + 1 + y * outWidth;
                    temp[offset] = Noise.argb(Noise.clamp255(Noise.alphaOf(temp[offset]) + (errRed * ds >> 4)),
                                        Noise.clamp255(Noise.redOf(temp[offset]) + (errRed * ds >> 4)),
                                        Noise.clamp255(Noise.greenOf(temp[offset]) + (errGreen * ds >> 4)),
                                        Noise.clamp255(Noise.blueOf(temp[offset]) + (errBlue * ds >> 4)));

                }

                // scalar component, 0-15
                ds = 3;
                // The three neighbors on the next row exist only when y + 1 is inside the region;
                // the left and right ones also need their column in range.
                if ( y + 1 < outHeight ) {
                    if ( x - 1 >= 0 ) {
                        offset = x - 1 + ( y + 1 ) * outWidth;
                        temp[offset] = Noise.argb(Noise.clamp255(Noise.alphaOf(temp[offset]) + (errRed * ds >> 4)),
                                Noise.clamp255(Noise.redOf(temp[offset]) + (errRed * ds >> 4)),
                                Noise.clamp255(Noise.greenOf(temp[offset]) + (errGreen * ds >> 4)),
                                Noise.clamp255(Noise.blueOf(temp[offset]) + (errBlue * ds >> 4)));
                    }

                    ds = 5;
                    offset = x + ( y + 1 ) * outWidth;
                    temp[offset] = Noise.argb(Noise.clamp255(Noise.alphaOf(temp[offset]) + (errRed * ds >> 4)),
                            Noise.clamp255(Noise.redOf(temp[offset]) + (errRed * ds >> 4)),
                            Noise.clamp255(Noise.greenOf(temp[offset]) + (errGreen * ds >> 4)),
                            Noise.clamp255(Noise.blueOf(temp[offset]) + (errBlue * ds >> 4)));

                    ds = 1;
                    if ( x + 1 < outWidth ) {
                        offset = x + 1 + ( y + 1 ) * outWidth;
                        temp[offset] = Noise.argb(Noise.clamp255(Noise.alphaOf(temp[offset]) + (errRed * ds >> 4)),
                                Noise.clamp255(Noise.redOf(temp[offset]) + (errRed * ds >> 4)),
                                Noise.clamp255(Noise.greenOf(temp[offset]) + (errGreen * ds >> 4)),
                                Noise.clamp255(Noise.blueOf(temp[offset]) + (errBlue * ds >> 4)));
                    }
                }

                // Quantization to resemble the palette
                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                    outputPix[x + y*outWidth] = referencePalette[best];
            }
        }
    }

    /**
     * Error-diffusion quantization of the visible map window to n evenly spaced levels per
     * channel, in color or in gray. The window is copied from editor.pixels into temp; each pixel
     * is quantized, written if selected, and its error is spread to unprocessed neighbors with
     * weights 7, 3, 5 and 1 out of 16 taken from the err table. n must be at least 2 because
     * colorTable divides by n - 1.
     */
    public static void diffuseQuantize(boolean colorMode, int n) {
        int outWidth = ScreenRegion.width;
        int outHeight = ScreenRegion.height;
        final int[] sourcePix = editor.pixels;
        final int[] outputPix = ScreenRegion.pixels;

        int temp[] = new int[outWidth*outHeight];

        // copy the visible region of the map into the workbench
        for(int y=0;y<outHeight;y++) {
            // Start of the row in the map: the region's origin plus y rows of mapWidth each, so
            // editor.pixels is read row-major by map width.
            int x = (ScreenRegion.originX + ScreenRegion.originY*editor.mapWidth);
            x += y*editor.mapWidth;
            System.arraycopy(sourcePix, x, temp, y*outWidth, outWidth);
        }

        int ds = 0;
        int offset = 0;

        // err is indexed by (yp + 1) * 3 + xp + 1; the entries for the previous row, the left
        // neighbor and the pixel itself are 0, so error flows only to the right and to the row
        // below.
        final int[] err = { 0, 0, 0, 0, 0, 7, 3, 5, 1 };
        final int[] colorTable = new int[n];
        for ( int i = 0; i < n; i++ ) colorTable[i] = (i * 255) / (n - 1);

        final int[] quantTable = new int[256];
        for ( int i = 0; i < 256; i++ ) {
            // Example with n 4: quantTable splits 0..255 into four bands of 64, and colorTable
            // gives 0, 85, 170 and 255, so 100 falls in band 1 and becomes 85.
            quantTable[i] = (n * i) / 256;
        }

        int errRed = 0, errGreen = 0, errBlue = 0;

        for (int y=0;y<outHeight;++y) {
            int outputIndex=y*outWidth;

            for (int x=0;x<outWidth; ++x) {

                int rgb = temp[outputIndex];
                int currA = Noise.alphaOf(rgb);
                int currR = Noise.redOf(rgb);
                int currG = Noise.greenOf(rgb);
                int currB = Noise.blueOf(rgb);

                // In gray mode all three channels take their integer mean, so one level and equal
                // errors go to each.
                if ( !colorMode )
                    currR = currB = currG = ( currR + currG + currB ) / 3;

                int qR = colorTable[quantTable[currR]];
                int qG = colorTable[quantTable[currG]];
                int qB = colorTable[quantTable[currB]];

                if (editor.isSelectedIndex(ScreenRegion.indexOf(x,y)))
                    outputPix[x+y*outWidth] = Noise.argb(currA, qR, qG, qB);

                // Errors are computed for every pixel, selected or not, so unselected pixels still
                // pass error on.
                errRed = currR - qR;
                errGreen = currG - qG;
                errBlue = currB - qB;

                for (int yp = -1; yp <= 1; ++yp) {
                    if (yp + y < 0 || yp + y >= outHeight)
                        continue;

                    for (int xp = -1; xp <= 1; ++xp) {
                        if (xp + x < 0 || xp + x >= outWidth)
                            continue;

                        // scalar component, 0-15, taps into the err matrix
                        ds = err[(yp + 1) * 3 + xp + 1];
                        if ( ds == 0 )
                            continue;

                        offset = x+xp + (y+yp)*outWidth;
                        rgb = temp[offset];

                        int sR = ( rgb >> 16 ) & 0xFF;
                        int sG =(rgb >> 8) & 0xFF;
                        int sB = rgb & 0xFF;

                        // Integer / truncates toward zero, unlike the >> 4 in
                        // floydSteinbergDither; an error of -5 with weight 7 sends -2 here.
                        int qg2 = sG + ( errGreen * ds / 16 );
                        int qr2 = sR + ( errRed * ds / 16 );
                        int qb2 = sB + ( errBlue * ds / 16 );

                        // The neighbor's alpha byte is kept, and each channel is clamped before
                        // packing.
                        int argb2 = (rgb  & 0xFF000000) | (Noise.clamp255(qr2) << 16) |
                                (Noise.clamp255(qg2) << 8)  | Noise.clamp255(qb2);

                        temp[offset] = argb2;

                    } // for each neighbor column

                } // for each neighbor row

                // outputIndex tracks x + y * outWidth in temp.
                outputIndex++;

            } // for width

        } // for height

    }

    /*
     * Updates the three nearest feature points with the points of the cell (x, y)
     * and returns the third-nearest distance.
     */
    static private float findNearestSites(float up, float vp, int x, int y, Site[] sites) {
        int siteCount = 0;

        // Seeding from the cell coordinates makes each cell's random points the same every time
        // any pixel visits it; cell (1002, 1003), for example, always seeds with 1002 * 571 + 1003
        // * 23 = 595211.
        Noise.random.setSeed(x * 571 + y * 23);
        // Types 1 and 2 place one point per cell and types 3 and 4 two; any other type places none
        // and leaves the sites unchanged.
        switch (cellType) {
            case 1:
                siteCount = 1;
                break;
            case 2:
                siteCount = 1;
                break;
            case 3:
                siteCount = 2;
                break;
            case 4:
                siteCount = 2;
                break;
        }

        for (int i = 0; i < siteCount; i++) {
            float x0 = 0, y0 = 0, m0 = 1f;
            switch (cellType) {
                case 1:
                    y0 = 0.5f;
                    x0 = 0.5f;
                    if (jitter != 0) {
                        // Uniform offset within plus or minus jitter / 2 around the cell center;
                        // jitter 1 spreads the point over the whole cell.
                        x0 = (float) (0.5 + jitter * (Noise.random.nextFloat() - 0.5));
                        y0 = (float) (0.5 + jitter * (Noise.random.nextFloat() - 0.5));
                    }
                    break;
                case 2:
                    // Points in even and odd columns are staggered by half a cell vertically.
                    if ((x & 1) == 0) {
                        x0 = 0.75F;
                        y0 = 0;
                    } else {
                        x0 = 0.75F;
                        y0 = 0.5F;
                    }
                    if (jitter != 0) {
                        // With jitter, x0 is replaced rather than offset by 0.75 plus a noise
                        // term, and y0 is shifted by a second noise sample taken at a different
                        // input.
                        x0 = 0.75f + jitter * Noise.noise((x + 0.75f) * 271, (y + y0) * 271);
                        y0 += jitter * Noise.noise((x + x0) * 271 + 89, (y + y0) * 271 + 137);
                    }
                    break;
                case 3:
                    switch (i) {
                        case 0:
                            x0 = 0.207f;
                            y0 = 0.207f;
                            break;
                        case 1:
                            x0 = 0.707f;
                            y0 = 0.707f;
                            // m0 1.6 scales this point's distances up, so it wins fewer pixels
                            // than the first point.
                            m0 = 1.6F;
                            break;
                    }
                    if (jitter != 0) {
                        x0 += jitter * Noise.noise((x + x0) * 271, (y + y0) * 271);
                        y0 += jitter * Noise.noise((x + x0) * 271 + 89, (y + y0) * 271 + 137);
                    }

                    break;
                case 4:
                    // Even and odd rows mirror the two points left to right.
                    if ((y & 1) == 0) {
                        switch (i) {
                            case 0:
                                x0 = .25f;
                                y0 = .35f;
                                break;
                            default:
                                x0 = .75f;
                                y0 = .65f;
                                break;
                        }
                    }
                    else {
                        switch (i) {
                            case 0:
                                x0 = .75f;
                                y0 = .35f;
                                break;
                            default:
                                x0 = .25f;
                                y0 = .65f;
                                break;
                        }
                    }
                    if (jitter != 0) {
                        x0 += jitter * Noise.noise((x + x0) * 271, (y + y0) * 271);
                        y0 += jitter * Noise.noise((x + x0) * 271 + 89, (y + y0) * 271 + 137);
                    }
                    break;

            }

            // up and vp already hold the pixel position in this cell's frame, so x1 and y1 are the
            // axis offsets to the point, and m0 scales both.
            float x1 = Math.abs(up - x0);
            float y1 = Math.abs(vp - y0);
            float x2 = x1 * m0;
            float y2 = y1 * m0;

            float dist;

            if (metricExponent == 1f) {
                dist = x2 + y2;
            } else if (metricExponent == 2f) {
                dist = (float) Math.sqrt(x2 * x2 + y2 * y2);
            } else {
                dist = (float) FillTool.pow((float) FillTool.pow(x2, (int) metricExponent) + (float) FillTool.pow(y2, (int) metricExponent), (int) (1f / metricExponent));
            }

            // keep the three nearest sites sorted by distance
            if (dist < sites[0].distance) {
                // Sorted insertion reuses the displaced sites[2] object, so no Site is allocated
                // per site. x and y hold the site position in cell space (cell plus offset);
                // dx and dy hold the scaled offsets.
                Site s = sites[2];
                sites[2] = sites[1];
                sites[1] = sites[0];
                sites[0] = s;
                s.distance = dist;
                s.dx = x2;
                s.dy = y2;
                s.x = x + x0;
                s.y = y + y0;
            } else if (dist < sites[1].distance) {
                Site s = sites[2];
                sites[2] = sites[1];
                sites[1] = s;
                s.distance = dist;
                s.dx = x2;
                s.dy = y2;
                s.x = x + x0;
                s.y = y + y0;
            } else if (dist < sites[2].distance) {
                Site s = sites[2];
                s.distance = dist;
                s.dx = x2;
                s.dy = y2;
                s.x = x + x0;
                s.y = y + y0;
            }
        }
        // The caller compares this third-nearest distance with its distances to cell edges to
        // decide which neighbors to search.
        return sites[2].distance;
    }

    /**
     * Fixed-point luma: the weights add up to 65536, so >> 16 divides by 65536 and white gives
     * exactly 255; the masks ignore alpha, and the result is always in 0..255.
     */
    private static int luminance(int argb) // get luminance in target RGB
    {
        return ((38470 * (argb >> 8 & 0xFF)) + // 0.59 * green
                (19595 * (argb >> 16 & 0xFF)) + //  0.30 * red
                (7471 * (argb & 0xFF))) >> 16; //  0.11 * blue
    }

    /**
     * Hermite step: 0 below edge0, 1 at or above edge1, otherwise 3t² - 2t³ with t the position
     * between the edges; t = 0.25 gives 0.15625. Equal edges return 0 or 1 before the division is
     * reached.
     */
    private static float smoothstep(float edge0, float edge1, float x)
    {
        if (x < edge0)
            return 0.f;

        if (x >= edge1)
            return 1.f;

        float t = (x - edge0) / (edge1 - edge0);

        return t * t * (3.f - 2.f * t);
    }
}
