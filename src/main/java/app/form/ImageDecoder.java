/*
 * Decodes an uncompressed 24- or 32-bit BMP into ARGB ints, stored row by row from the top. The
 * size is kept in static fields, so width() and height() describe the most recent decode. The
 * stream is closed afterwards.
 */
package app.form;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reads uncompressed 24-bit and 32-bit BMP files into ARGB pixels. */
public final class ImageDecoder {
    private static int width;
    private static int height;

    public static final int[] decode(InputStream is) throws IOException {
        final DataInputStream in = new DataInputStream(is);
        final byte[] header = new byte[30];
        in.readFully(header);
        // The bit count is read as the byte at offset 28: 24 gives 3 bytes per pixel, 32 gives 4,
        // and anything else is rejected.
        final int bytes = (header[28] & 0xff) / 8;
        if (header[0] != 'B' || header[1] != 'M' || (bytes != 3 && bytes != 4)) {
            throw new IOException();
        }
        width = readInt(header, 18);
        final int h = readInt(header, 22);
        height = (h < 0) ? -h : h;
        // Offset 10 holds the file position of the pixel data, so the 30 header bytes already read
        // are subtracted.
        in.skipBytes(readInt(header, 10) - 30);

        // Rows are bottom-up unless the height is negative, each padded to a multiple of 4 bytes.
        final int[] pixels = new int[width * height];
        // Width 5 at 3 bytes is 15 bytes, rounded up to 16.
        final byte[] row = new byte[(width * bytes + 3) & ~3];
        for (int y = 0; y < height; y++) {
            in.readFully(row);
            int p = ((h < 0) ? y : height - 1 - y) * width;
            for (int x = 0, i = 0; x < width; x++, i += bytes) {
                // Bytes arrive as B, G, R and, for 32 bits, A; 24-bit pixels get alpha 0xff.
                pixels[p++] = ((bytes == 4) ? row[i + 3] << 24 : 0xff000000) | (row[i + 2] & 0xff) << 16
                        | (row[i + 1] & 0xff) << 8 | (row[i] & 0xff);
            }
        }
        in.close();
        return pixels;
    }

    public static final int width() {
        return width;
    }

    public static final int height() {
        return height;
    }

    private static int readInt(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8 | (b[i + 2] & 0xff) << 16 | b[i + 3] << 24;
    }
}
