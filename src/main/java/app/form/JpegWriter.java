/*
 * Encodes the canvas in ImageExporter.image to ImageExporter.out as a baseline JPEG. It uses the
 * standard Huffman tables and quantization tables scaled by ImageExporter.jpegQuality. The
 * constructor derives the Huffman codes and DCT cosines once. write emits the markers and then
 * every 8x8 block as Y, Cb and Cr through encodeBlock, which transforms, quantizes and
 * Huffman-codes one block. encodeBlock and writeBits share the output stream, the bit buffer and
 * the previous DC values, and write resets all of these first.
 */
package app.form;

import app.ImageExporter;
import app.MapEditorCanvas;

import java.io.IOException;
import java.io.OutputStream;

/** Writes ImageExporter.image to ImageExporter.out as a baseline JPEG (ITU T.81, 4:4:4). */
public final class JpegWriter {
    /**
     * ZIGZAG[k] is the natural index (row * 8 + column) of the k-th coefficient in zigzag order;
     * ZIGZAG[2] is 8, row 1 column 0.
     */
    private static final int[] ZIGZAG = {
        0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
        12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
    };

    // Tables K.1 and K.2, in natural order.
    private static final int[][] BASE_QUANT = {
        {
            16, 11, 10, 16, 24, 40, 51, 61,
            12, 12, 14, 19, 26, 58, 60, 55,
            14, 13, 16, 24, 40, 57, 69, 56,
            14, 17, 22, 29, 51, 87, 80, 62,
            18, 22, 37, 56, 68, 109, 103, 77,
            24, 35, 55, 64, 81, 104, 113, 92,
            49, 64, 78, 87, 103, 121, 120, 101,
            72, 92, 95, 98, 112, 100, 103, 99
        }, {
            17, 18, 24, 47, 99, 99, 99, 99,
            18, 21, 26, 66, 99, 99, 99, 99,
            24, 26, 56, 99, 99, 99, 99, 99,
            47, 66, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99,
            99, 99, 99, 99, 99, 99, 99, 99
        }
    };

    // Tables K.3 to K.6: luminance DC, luminance AC, chrominance DC, chrominance AC.
    private static final int[] HUFF_IDS = { 0x00, 0x10, 0x01, 0x11 };
    /**
     * HUFF_BITS[t][n] is the number of codes of length n + 1, and HUFF_VALS[t] lists the symbols
     * in code order. HUFF_IDS holds the class in its high nibble (0 DC, 1 AC) and the table id in
     * its low nibble, so t = 2 * table + class.
     */
    private static final int[][] HUFF_BITS = {
        { 0, 1, 5, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0 },
        { 0, 2, 1, 3, 3, 2, 4, 3, 5, 5, 4, 4, 0, 0, 1, 0x7d },
        { 0, 3, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0 },
        { 0, 2, 1, 2, 4, 4, 3, 4, 7, 5, 4, 4, 0, 1, 2, 0x77 }
    };
    private static final int[][] HUFF_VALS = {
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
        {
            0x01, 0x02, 0x03, 0x00, 0x04, 0x11, 0x05, 0x12, 0x21, 0x31, 0x41, 0x06, 0x13, 0x51, 0x61, 0x07,
            0x22, 0x71, 0x14, 0x32, 0x81, 0x91, 0xa1, 0x08, 0x23, 0x42, 0xb1, 0xc1, 0x15, 0x52, 0xd1, 0xf0,
            0x24, 0x33, 0x62, 0x72, 0x82, 0x09, 0x0a, 0x16, 0x17, 0x18, 0x19, 0x1a, 0x25, 0x26, 0x27, 0x28,
            0x29, 0x2a, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48, 0x49,
            0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69,
            0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x83, 0x84, 0x85, 0x86, 0x87, 0x88, 0x89,
            0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5, 0xa6, 0xa7,
            0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3, 0xc4, 0xc5,
            0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda, 0xe1, 0xe2,
            0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf1, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa
        },
        { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11 },
        {
            0x00, 0x01, 0x02, 0x03, 0x11, 0x04, 0x05, 0x21, 0x31, 0x06, 0x12, 0x41, 0x51, 0x07, 0x61, 0x71,
            0x13, 0x22, 0x32, 0x81, 0x08, 0x14, 0x42, 0x91, 0xa1, 0xb1, 0xc1, 0x09, 0x23, 0x33, 0x52, 0xf0,
            0x15, 0x62, 0x72, 0xd1, 0x0a, 0x16, 0x24, 0x34, 0xe1, 0x25, 0xf1, 0x17, 0x18, 0x19, 0x1a, 0x26,
            0x27, 0x28, 0x29, 0x2a, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x43, 0x44, 0x45, 0x46, 0x47, 0x48,
            0x49, 0x4a, 0x53, 0x54, 0x55, 0x56, 0x57, 0x58, 0x59, 0x5a, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68,
            0x69, 0x6a, 0x73, 0x74, 0x75, 0x76, 0x77, 0x78, 0x79, 0x7a, 0x82, 0x83, 0x84, 0x85, 0x86, 0x87,
            0x88, 0x89, 0x8a, 0x92, 0x93, 0x94, 0x95, 0x96, 0x97, 0x98, 0x99, 0x9a, 0xa2, 0xa3, 0xa4, 0xa5,
            0xa6, 0xa7, 0xa8, 0xa9, 0xaa, 0xb2, 0xb3, 0xb4, 0xb5, 0xb6, 0xb7, 0xb8, 0xb9, 0xba, 0xc2, 0xc3,
            0xc4, 0xc5, 0xc6, 0xc7, 0xc8, 0xc9, 0xca, 0xd2, 0xd3, 0xd4, 0xd5, 0xd6, 0xd7, 0xd8, 0xd9, 0xda,
            0xe2, 0xe3, 0xe4, 0xe5, 0xe6, 0xe7, 0xe8, 0xe9, 0xea, 0xf2, 0xf3, 0xf4, 0xf5, 0xf6, 0xf7, 0xf8,
            0xf9, 0xfa
        }
    };

    /**
     * Indexed by table t as above, then by symbol value.
     */
    private final int[][] codes = new int[4][256];
    private final int[][] codeSizes = new int[4][256];
    // cosines[u * 8 + x] = C(u) / 2 * cos((2x + 1) u pi / 16)
    private final double[] cosines = new double[64];
    /**
     * Kept in natural order: table 0 for luminance, table 1 for chrominance.
     */
    private final int[][] quant = new int[2][64];
    private final double[][] samples = new double[3][64];
    private final double[] rowPass = new double[64];
    private final int[] coefficients = new int[64];
    /**
     * Each DC value is coded as a difference from the previous block of the same component.
     */
    private final int[] lastDc = new int[3];
    private OutputStream out;
    /**
     * Pending bits sit at the low end of bitBuffer; bitCount is never above 7 between calls.
     */
    private int bitBuffer;
    private int bitCount;

    public JpegWriter() {
        // Code assignment of Annex C: codes of each length count up, then shift left for the next.
        for (int t = 0; t < 4; t++) {
            int code = 0;
            int k = 0;
            for (int len = 1; len <= 16; len++) {
                for (int i = 0; i < HUFF_BITS[t][len - 1]; i++) {
                    int symbol = HUFF_VALS[t][k++];
                    // Luminance DC has no 1-bit codes, so symbol 0 gets 00; after the shift,
                    // symbols 1 to 5 get 010 to 110.
                    codes[t][symbol] = code++;
                    codeSizes[t][symbol] = len;
                }
                code <<= 1;
            }
        }
        for (int u = 0; u < 8; u++) {
            for (int x = 0; x < 8; x++) {
                // C(0) / 2 is sqrt(1/8); the two passes of encodeBlock multiply to the 1/4 C(u)
                // C(v) factor of the JPEG forward DCT.
                cosines[u * 8 + x] = (u == 0 ? Math.sqrt(0.125) : 0.5) * Math.cos((2 * x + 1) * u * Math.PI / 16);
            }
        }
    }

    public void write() throws IOException {
        MapEditorCanvas image = ImageExporter.image;
        int width = image.mapWidth;
        int height = image.mapHeight;
        int[] pixels = image.pixels;
        out = ImageExporter.out;
        bitBuffer = 0;
        bitCount = 0;

        // Start-of-image marker.
        out.write(0xff);
        out.write(0xd8);

        // 16 covers the length field, JFIF and its zero byte, version 1.1, units 0 (no units), a
        // 1:1 pixel density and no thumbnail.
        marker(0xe0, 16);
        out.write('J');
        out.write('F');
        out.write('I');
        out.write('F');
        out.write(0);
        out.write(1);
        out.write(1);
        out.write(0);
        ImageExporter.writeShort((short) 1);
        ImageExporter.writeShort((short) 1);
        out.write(0);
        out.write(0);

        // The IJG rule: quality below 50 scales the tables by 5000 / q percent, above by 200 - 2q.
        int quality = Math.max(1, ImageExporter.jpegQuality * 10);
        // jpegQuality 5 gives quality 50 and scale 100, which keeps the base tables. 9 gives scale
        // 20, so the luminance entry 16 becomes (320 + 50) / 100 = 3. 0 is raised to quality 1
        // (scale 5000), and most entries clamp to 255.
        int scale = quality < 50 ? 5000 / quality : 200 - quality * 2;
        // Each table is one id byte plus 64 one-byte entries written in zigzag order; the clamp to
        // 1..255 fits one byte and keeps encodeBlock from dividing by zero.
        marker(0xdb, 2 + 2 * 65);
        for (int t = 0; t < 2; t++) {
            out.write(t);
            for (int k = 0; k < 64; k++) {
                int q = (BASE_QUANT[t][ZIGZAG[k]] * scale + 50) / 100;
                q = Math.min(255, Math.max(1, q));
                // Stored at the natural index so that encodeBlock can divide by position.
                quant[t][ZIGZAG[k]] = q;
                out.write(q);
            }
        }

        // Each component gets sampling 0x11, so an MCU is one block of each and chroma is not
        // subsampled; Y uses quantization table 0, Cb and Cr table 1.
        marker(0xc0, 8 + 3 * 3);
        out.write(8);
        // Height comes before width, as the frame header requires.
        ImageExporter.writeShort((short) height);
        ImageExporter.writeShort((short) width);
        out.write(3);
        for (int c = 0; c < 3; c++) {
            out.write(c + 1);
            out.write(0x11);
            out.write(c == 0 ? 0 : 1);
        }

        // Each table adds its id byte, 16 counts and its symbols.
        int length = 2;
        for (int t = 0; t < 4; t++) {
            length += 17 + HUFF_VALS[t].length;
        }
        marker(0xc4, length);
        for (int t = 0; t < 4; t++) {
            out.write(HUFF_IDS[t]);
            for (int i = 0; i < 16; i++) {
                out.write(HUFF_BITS[t][i]);
            }
            for (int i = 0; i < HUFF_VALS[t].length; i++) {
                out.write(HUFF_VALS[t][i]);
            }
        }

        // Y uses DC and AC tables 0, and Cb and Cr use tables 1, matching dcTable and acTable in
        // encodeBlock; the spectral range 0 to 63 with no approximation is what baseline requires.
        marker(0xda, 6 + 2 * 3);
        out.write(3);
        for (int c = 0; c < 3; c++) {
            out.write(c + 1);
            out.write(c == 0 ? 0x00 : 0x11);
        }
        out.write(0);
        out.write(63);
        out.write(0);

        // DC prediction restarts at zero for each image.
        lastDc[0] = 0;
        lastDc[1] = 0;
        lastDc[2] = 0;
        for (int by = 0; by < height; by += 8) {
            for (int bx = 0; bx < width; bx += 8) {
                // Blocks past the right or bottom edge repeat the last column or row.
                for (int y = 0; y < 8; y++) {
                    // Width 10 gives block columns at 0 and 8; the second reads columns 8 and 9,
                    // then repeats column 9 for x 10 to 15.
                    int row = Math.min(by + y, height - 1) * width;
                    for (int x = 0; x < 8; x++) {
                        int p = pixels[row + Math.min(bx + x, width - 1)];
                        int r = (p >> 16) & 0xff;
                        int g = (p >> 8) & 0xff;
                        int b = p & 0xff;
                        int i = y * 8 + x;
                        // JFIF YCbCr with the level shift: Y loses 128, and Cb and Cr drop their
                        // +128 offset, so all three are centred on zero.
                        samples[0][i] = 0.299 * r + 0.587 * g + 0.114 * b - 128;
                        samples[1][i] = -0.168736 * r - 0.331264 * g + 0.5 * b;
                        samples[2][i] = 0.5 * r - 0.418688 * g - 0.081312 * b;
                    }
                }
                // The components are interleaved one MCU at a time, in the order of the scan
                // header.
                for (int c = 0; c < 3; c++) {
                    encodeBlock(c, c == 0 ? 0 : 1);
                }
            }
        }
        // Pad the last byte with one bits.
        writeBits(0x7f, 7);

        // End-of-image marker.
        out.write(0xff);
        out.write(0xd9);
    }

    private void marker(int code, int length) throws IOException {
        out.write(0xff);
        out.write(code);
        ImageExporter.writeShort((short) length);
    }

    private void encodeBlock(int component, int table) throws IOException {
        double[] data = samples[component];
        // First pass: each row is transformed from x to u into rowPass.
        for (int y = 0; y < 8; y++) {
            for (int u = 0; u < 8; u++) {
                double sum = 0;
                for (int x = 0; x < 8; x++) {
                    sum += cosines[u * 8 + x] * data[y * 8 + x];
                }
                rowPass[y * 8 + u] = sum;
            }
        }
        // Second pass: each column is transformed from y to v, visiting coefficients in zigzag
        // order so that coefficients[] ends up in coding order.
        for (int k = 0; k < 64; k++) {
            int i = ZIGZAG[k];
            int v = i >> 3;
            int u = i & 7;
            double sum = 0;
            for (int y = 0; y < 8; y++) {
                sum += cosines[v * 8 + y] * rowPass[y * 8 + u];
            }
            // floor(x + 0.5) rounds halves upward: 2.5 gives 3, -2.5 gives -2.
            coefficients[k] = (int) Math.floor(sum / quant[table][i] + 0.5);
        }

        int dcTable = table * 2;
        int acTable = dcTable + 1;
        int diff = coefficients[0] - lastDc[component];
        lastDc[component] = coefficients[0];
        // The size category picks the Huffman symbol; a difference of 0 has size 0 and no extra
        // bits.
        int size = bitSize(diff);
        writeBits(codes[dcTable][size], codeSizes[dcTable][size]);
        // Negative values are sent as value - 1 in size bits: -3 (size 2) is written as 00, +3 as
        // 11.
        writeBits(diff < 0 ? diff - 1 : diff, size);

        int run = 0;
        for (int k = 1; k < 64; k++) {
            int ac = coefficients[k];
            if (ac == 0) {
                run++;
                continue;
            }
            // A zero run longer than 15 goes out as 0xf0 symbols of sixteen zeros each before the
            // nonzero coefficient.
            while (run > 15) {
                writeBits(codes[acTable][0xf0], codeSizes[acTable][0xf0]);
                run -= 16;
            }
            size = bitSize(ac);
            // If coefficients 1 and 2 are zero and coefficient 3 is -2, the run is 2 and the size
            // 2, giving symbol 0x22 and extra bits 01.
            int symbol = (run << 4) | size;
            writeBits(codes[acTable][symbol], codeSizes[acTable][symbol]);
            writeBits(ac < 0 ? ac - 1 : ac, size);
            run = 0;
        }
        // Zeros that reach the end become one EOB symbol 0x00; a nonzero last coefficient needs
        // none.
        if (run > 0) {
            writeBits(codes[acTable][0], codeSizes[acTable][0]);
        }
    }

    /**
     * Bit length of the magnitude: 0 gives 0, and both 5 and -5 give 3.
     */
    private static int bitSize(int value) {
        if (value < 0) {
            value = -value;
        }
        int size = 0;
        while (value != 0) {
            size++;
            value >>= 1;
        }
        return size;
    }

    private void writeBits(int value, int length) throws IOException {
        // New bits go in below the pending ones and whole bytes leave from the top, so bits are
        // sent most significant first; only the low bitCount bits are ever read, so bits shifted
        // out above do not matter.
        bitBuffer = (bitBuffer << length) | (value & ((1 << length) - 1));
        bitCount += length;
        while (bitCount >= 8) {
            bitCount -= 8;
            int b = (bitBuffer >> bitCount) & 0xff;
            out.write(b);
            // A 0xff byte in entropy-coded data is followed by a stuffed zero.
            if (b == 0xff) {
                out.write(0);
            }
        }
    }
}
