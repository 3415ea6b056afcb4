/*
 * Colour filters that rewrite selected pixels of the screen-region buffer, one filter per method.
 * Each walks the region's width by height grid, turns a region cell into a canvas index through
 * ScreenRegion.indexOf, tests the selection at that index and reads the source colour there. The
 * result goes to x + y * width in the region buffer, so the region buffer is laid out row-major
 * over the region alone. Alpha is kept as read, except in sharpen, which convolves it, and
 * setAlpha, which changes only it.
 */
package app;

/**
 * Pixel filters that read canvas.pixels and write ScreenRegion.pixels only at selected cells. The
 * canvas is set only by the constructor, so one instance must be built before any static call.
 */
public final class Filters {
    private static MapEditorCanvas canvas;

    public Filters() {
        canvas = MapEditorCanvas.getInstance();
    }

    /**
     * Each true flag replaces its channel c with 255 - c, so red 200 becomes 55; false channels
     * pass through.
     */
    public static void invert(boolean r, boolean g, boolean b) {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int a, r1, g1, b1;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    c = src[ScreenRegion.indexOf(x, y)];
                    a = Noise.alphaOf(c);
                    r1 = Noise.redOf(c);
                    g1 = Noise.greenOf(c);
                    b1 = Noise.blueOf(c);
                    dst[x + y * w] = Noise.argb(
                            a,
                            (r ? 255 - r1 : r1),
                            (g ? 255 - g1 : g1),
                            (b ? 255 - b1 : b1));
                }
            }
        }
    }

    public static void sepia() {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int a, r1, g1, b1, sum;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    c = src[ScreenRegion.indexOf(x, y)];
                    a = Noise.alphaOf(c);
                    r1 = Noise.redOf(c);
                    g1 = Noise.greenOf(c);
                    b1 = Noise.blueOf(c);
                    // Red and green are lifted above the grey average and clamped, e.g. (100, 150,
                    // 200) has average 150 and becomes (230, 190, 150).
                    sum = ((r1 + g1 + b1) / 3);
                    dst[x + y * w] = Noise.argb(a,
                            Noise.clamp255(sum + 80), Noise.clamp255(sum + 40), sum);
                }
            }
        }
    }

    /**
     * lvl is added to every colour channel and clamped to 0..255; a negative lvl darkens.
     */
    public static void brighten(int lvl) {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int a, r1, g1, b1;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    c = src[ScreenRegion.indexOf(x, y)];
                    a = Noise.alphaOf(c);
                    r1 = Noise.redOf(c);
                    g1 = Noise.greenOf(c);
                    b1 = Noise.blueOf(c);
                    dst[x + y * w] = Noise.argb(a,
                            Noise.clamp255(r1 + lvl),
                            Noise.clamp255(g1 + lvl),
                            Noise.clamp255(b1 + lvl));
                }
            }
        }
    }

    public static void adjustContrast(float value) {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        // The offset 128 - 128 * value scales each channel around 128, so 128 stays fixed; with
        // value 0.5 the offset is 64 and 200 becomes 164.
        final double operatorMB = 128f - 128f * value;
        double operatorM = operatorMB;
        int r, g, b, a;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    c = src[ScreenRegion.indexOf(x, y)];
                    a = Noise.alphaOf(c);
                    r = Noise.redOf(c);
                    g = Noise.greenOf(c);
                    b = Noise.blueOf(c);
                    // The cast truncates toward zero before clamping.
                    dst[x + y * w] = Noise.argb(a,
                            Noise.clamp255((int) (r * value + operatorM)),
                            Noise.clamp255((int) (g * value + operatorM)),
                            Noise.clamp255((int) (b * value + operatorMB)));
                }
            }
        }
    }

    /**
     * x, y and z are offsets added to red, green and blue; cx and cy are the cell coordinates.
     */
    public static void shiftChannels(int x, int y, int z) {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int a, r1, g1, b1, nr, ng, nb;

        for (int cy = 0; cy < h; cy++) {
            for (int cx = 0; cx < w; cx++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(cx, cy))) {
                    c = src[ScreenRegion.indexOf(cx, cy)];
                    a = Noise.alphaOf(c);
                    r1 = Noise.redOf(c);
                    g1 = Noise.greenOf(c);
                    b1 = Noise.blueOf(c);
                    nr = Noise.clamp255(r1 + x);
                    ng = Noise.clamp255(g1 + y);
                    nb = Noise.clamp255(b1 + z);
                    dst[cx + cy * ScreenRegion.width] = Noise.argb(a, nr, ng, nb);
                }
            }
        }
    }

    /**
     * The kernel weights sum to 1, so flat areas keep their colour. With sharpness 1, a centre of
     * 100 among neighbours of 80 gives 2 * 100 - 80 = 120.
     */
    public static void sharpen(float sharpness) {
        int outPixel;
        int alpha, red, green, blue, sample;
        int x, y;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, out = ScreenRegion.pixels;

        final float kernel[] = {
            -sharpness / 8, -sharpness / 8, -sharpness / 8,
            -sharpness / 8, sharpness + 1, -sharpness / 8,
            -sharpness / 8, -sharpness / 8, -sharpness / 8
        };

        outPixel = 0;

        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                // sample kernel
                int k;

                float rs, gs, bs, as;
                int sx, sy;
                float kv;
                rs = 0;
                gs = 0;
                bs = 0;
                as = 0;

                // A neighbour row off the region edge is replaced by the pixel's own row, because
                // (yy + h) % h equals yy; columns are handled the same way.
                for (y = -1; y <= 1; y++) {
                    sy = yy + y;
                    if (sy < 0 || sy >= h) {
                        sy = (yy + h) % h;
                    }
                    // k is the index of the middle weight in kernel row y, and k + x picks the
                    // column.
                    k = 3 * (y + 1) + 1;

                    for (x = -1; x <= 1; x++) {
                        kv = kernel[k + x];
                        // With sharpness 0 the neighbour weights are zero and only the centre is
                        // read, which copies the pixel.
                        if (kv == 0) {
                            continue;
                        }
                        sx = xx + x;
                        if (sx < 0 || sx >= w) {
                            sx = (xx + w) % w;
                        }
                        // Neighbours come from the unfiltered canvas pixels, so cells already
                        // written in this pass do not feed later ones.
                        sample = src[ScreenRegion.indexOf(sx, sy)];

                        as += kv * Noise.alphaOf(sample);
                        rs += kv * Noise.redOf(sample);
                        gs += kv * Noise.greenOf(sample);
                        bs += kv * Noise.blueOf(sample);
                    }
                }

                // Adding 0.5 before the cast rounds positive sums to the nearest integer; negative
                // sums clamp to 0.
                alpha = Noise.clamp255((int) (as + 0.5));
                red = Noise.clamp255((int) (rs + 0.5));
                green = Noise.clamp255((int) (gs + 0.5));
                blue = Noise.clamp255((int) (bs + 0.5));

                if (canvas.isSelectedIndex(ScreenRegion.indexOf(xx, yy))) {
                    out[outPixel] = Noise.argb(alpha, red, green, blue);
                }

                // outPixel advances for every cell, selected or not, so it stays equal to xx + yy
                // * w.
                outPixel++;
            }
        }
    }

    public static void posterize(int lvl) {
        int c;
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int a, r1, g1, b1, nr, ng, nb;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    c = src[ScreenRegion.indexOf(x, y)];
                    a = Noise.alphaOf(c);
                    r1 = Noise.redOf(c);
                    g1 = Noise.greenOf(c);
                    b1 = Noise.blueOf(c);
                    // Each channel is rounded down to a multiple of lvl, e.g. lvl 64 turns 200
                    // into 192. An lvl of 0 makes the integer remainder throw ArithmeticException.
                    nr = r1 - (r1 % lvl);
                    ng = g1 - (g1 % lvl);
                    nb = b1 - (b1 % lvl);
                    dst[x + y * w] = Noise.argb(a, nr, ng, nb);
                }
            }
        }
    }

    public static void setAlpha(int lvl) {
        final int w = ScreenRegion.width, h = ScreenRegion.height;
        final int[] src = canvas.pixels, dst = ScreenRegion.pixels;
        int na, a;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ScreenRegion.indexOf(x, y))) {
                    a = Noise.alphaOf(src[ScreenRegion.indexOf(x, y)]);
                    na = Noise.clamp255(a + lvl);
                    // Only the alpha byte is replaced, with the source alpha plus lvl clamped; the
                    // colour bits are kept from what the region buffer already holds.
                    dst[x + y * w] = (dst[x + y * w] & 0x00FFFFFF) | (na << 24);
                }
            }
        }
    }
}
