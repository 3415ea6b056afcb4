/*
 * Writes the canvas in ImageExporter.image to ImageExporter.out as an uncompressed BMP. The
 * headers go out first through the little-endian helpers writeInt and writeShort, then the pixel
 * rows. Both statics must be set before write is called.
 */
package app.form;

import java.io.IOException;
import java.io.OutputStream;

import app.ImageExporter;
import app.MapEditorCanvas;

/** Writes ImageExporter.image to ImageExporter.out as a 32-bit BMP (BITMAPV4HEADER) that keeps alpha. */
public final class DefaultImageWriter {
    public static final void write() throws IOException {
        final MapEditorCanvas image = ImageExporter.image;
        final OutputStream out = ImageExporter.out;
        final int width = image.mapWidth;
        final int height = image.mapHeight;
        final int size = width * height * 4;

        // File header, then the 108 byte BITMAPV4HEADER: BI_BITFIELDS with an alpha mask, sRGB.
        out.write('B');
        out.write('M');
        // 122 is the 14-byte file header plus the 108-byte info header, so a 10x10 map gives 122 +
        // 400 = 522 bytes; the third int repeats 122 as the offset of the pixel data.
        writeInt(out, 122 + size);
        writeInt(out, 0);
        writeInt(out, 122);
        writeInt(out, 108);
        writeInt(out, width);
        // A positive height marks the rows as stored bottom-up, which the pixel loop follows.
        writeInt(out, height);
        writeShort(out, 1);
        writeShort(out, 32);
        // 3 selects bit-field compression, so the four masks below give each channel's place in a
        // pixel.
        writeInt(out, 3);
        writeInt(out, size);
        for (int i = 0; i < 4; i++) {
            writeInt(out, 0);
        }
        writeInt(out, 0x00ff0000);
        writeInt(out, 0x0000ff00);
        writeInt(out, 0x000000ff);
        writeInt(out, 0xff000000);
        writeInt(out, 0x73524742);
        // Twelve zero ints fill the colour-space endpoints and gamma values that end the 108-byte
        // header.
        for (int i = 0; i < 12; i++) {
            writeInt(out, 0);
        }

        // Rows go bottom-up; each pixel is B, G, R, A, so 32-bit rows need no padding.
        final byte[] row = new byte[width * 4];
        for (int y = height - 1; y >= 0; y--) {
            for (int x = 0, p = y * width, i = 0; x < width; x++, p++) {
                // The ARGB int is split low byte first, so 0x80FF4020 is stored as 20 40 FF 80.
                final int c = image.pixels[p];
                row[i++] = (byte) c;
                row[i++] = (byte) (c >> 8);
                row[i++] = (byte) (c >> 16);
                row[i++] = (byte) (c >>> 24);
            }
            out.write(row);
        }
    }

    /**
     * Little-endian: 122 goes out as 7A 00 00 00.
     */
    private static void writeInt(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
        out.write((value >> 16) & 0xff);
        out.write(value >>> 24);
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }
}
