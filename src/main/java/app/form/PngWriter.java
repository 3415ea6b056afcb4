/*
 * Encodes an ARGB pixel array as a PNG on the given stream. After IHDR, the indexed types take a
 * palette from ColorMapper and map each pixel to an index with mapColor. Each row is built as a
 * filter byte plus samples and fed byte by byte to DeflateEncoder, and the same bytes are kept in
 * block for flushBlock and Adler32. Whenever addLiteral returns true, the block is flushed and the
 * BitWriter is drained into IDAT chunks. The final block, the Adler-32 trailer and IEND end the
 * file.
 */
package app.form;

import java.io.IOException;
import java.io.OutputStream;

/** Writes ARGB pixels as an 8-bit PNG: greyscale, truecolor or indexed, each with or without alpha. */
public final class PngWriter {
    /**
     * DeflateEncoder's block size: the stored fallback of flushBlock needs the block's bytes.
     */
    private static final int BLOCK_SIZE = 16384;
    /**
     * CRC-32 table over the reflected polynomial 0xedb88320, the CRC that PNG chunks use.
     */
    private static final int[] crcTable = new int[256];

    static {
        for (int n = 0; n < 256; n++) {
            int c = n;
            for (int k = 0; k < 8; k++) {
                c = (c & 1) != 0 ? 0xedb88320 ^ (c >>> 1) : c >>> 1;
            }
            crcTable[n] = c;
        }
    }

    /**
     * colorType is 0 grey, 2 truecolor or 3 indexed, plus 4 for alpha; 7 is written as type 3
     * with a tRNS chunk. filter is the filter type byte before each row: 0, None, as ImageExporter
     * passes.
     */
    public static final void write(int[] pixels, int width, int height, OutputStream out, int colorType, int filter) throws IOException {
        out.write(new byte[]{(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        byte[] header = new byte[13];
        // IHDR holds width, height, bit depth 8 and colour type; the compression, filter and
        // interlace bytes stay 0.
        putInt(header, 0, width);
        putInt(header, 4, height);
        header[8] = 8;
        header[9] = (byte) (colorType == 7 ? 3 : colorType);
        writeChunk(out, "IHDR", header, 13);
        ColorMapper mapper = null;
        if (colorType == 3 || colorType == 7) {
            // At most 256 colours, so that every index fits the one byte written per pixel; alpha
            // is kept only for type 7.
            mapper = new ColorMapper(pixels, width, height, 256, colorType == 7, true);
            int[] palette = mapper.getPalette();
            byte[] rgb = new byte[palette.length * 3];
            byte[] alpha = new byte[palette.length];
            // PLTE takes three bytes per entry and tRNS one alpha byte per entry, in the same
            // order.
            for (int i = 0; i < palette.length; i++) {
                rgb[i * 3] = (byte) (palette[i] >> 16);
                rgb[i * 3 + 1] = (byte) (palette[i] >> 8);
                rgb[i * 3 + 2] = (byte) palette[i];
                alpha[i] = (byte) (palette[i] >>> 24);
            }
            writeChunk(out, "PLTE", rgb, rgb.length);
            if (colorType == 7) {
                writeChunk(out, "tRNS", alpha, alpha.length);
            }
        }
        // 3 bytes for truecolor, 2 for grey with alpha, 4 for truecolor with alpha, 1 otherwise;
        // width 100 in type 6 gives 400 sample bytes, 401 with the filter byte.
        int bpp = colorType == 2 ? 3 : colorType == 4 ? 2 : colorType == 6 ? 4 : 1;
        int rowLength = width * bpp;
        byte[] row = new byte[rowLength];
        byte[] block = new byte[BLOCK_SIZE];
        byte[] chunk = new byte[8192];
        BitWriter bits = new BitWriter();
        DeflateEncoder encoder = new DeflateEncoder(bits);
        Adler32 adler = new Adler32();
        // zlib header: deflate with a 32K window, no preset dictionary.
        bits.writeShort(0x7801);
        int n = 0;
        for (int y = 0; y < height; y++) {
            for (int x = 0, p = y * width; x < width; x++, p++) {
                int argb = pixels[p];
                int i = x * bpp;
                switch (colorType) {
                    case 0:
                    case 4:
                        // Fixed-point luminance: the weights are 0.299, 0.587 and 0.114 times
                        // 65536 and sum to 65536, so white stays 255 after the shift.
                        row[i] = (byte) ((19595 * (argb >> 16 & 0xff) + 38470 * (argb >> 8 & 0xff) + 7471 * (argb & 0xff)) >> 16);
                        break;
                    case 2:
                    case 6:
                        row[i] = (byte) (argb >> 16);
                        row[i + 1] = (byte) (argb >> 8);
                        row[i + 2] = (byte) argb;
                        break;
                    default:
                        row[i] = (byte) mapper.mapColor(argb);
                        break;
                }
                if (colorType == 4 || colorType == 6) {
                    // Alpha is the last byte of each pixel: i + 1 for type 4 and i + 3 for type 6.
                    row[i + bpp - 1] = (byte) (argb >>> 24);
                }
            }
            // Each row goes behind its filter type byte; the rows are written unfiltered (type 0).
            for (int i = -1; i < rowLength; i++) {
                int value = i < 0 ? filter : row[i] & 0xff;
                block[n++] = (byte) value;
                // block holds exactly the bytes given to the encoder since the last flush, because
                // it is flushed, hashed and emptied together with that flush.
                if (encoder.addLiteral(value)) {
                    encoder.flushBlock(block, 0, n, false);
                    adler.update(block, 0, n);
                    n = 0;
                    writeData(out, bits, chunk);
                }
            }
        }
        // The last, possibly empty, block is marked final; the checksum covers every uncompressed
        // byte, filter bytes included.
        encoder.flushBlock(block, 0, n, true);
        adler.update(block, 0, n);
        bits.flushBits();
        int sum = (int) adler.getValue();
        // The Adler-32 trailer goes out high half first, after flushBits.
        bits.writeShort(sum >>> 16);
        bits.writeShort(sum);
        writeData(out, bits, chunk);
        writeChunk(out, "IEND", chunk, 0);
    }

    /**
     * Moves everything the encoder has written into IDAT chunks.
     */
    private static void writeData(OutputStream out, BitWriter bits, byte[] chunk) throws IOException {
        int length;
        // Drains in pieces of at most chunk.length (8192) bytes, so one flush can yield several
        // IDAT chunks.
        while ((length = bits.readBytes(chunk, 0, chunk.length)) > 0) {
            writeChunk(out, "IDAT", chunk, length);
        }
    }

    private static void writeChunk(OutputStream out, String type, byte[] data, int length) throws IOException {
        byte[] head = new byte[8];
        putInt(head, 0, length);
        System.arraycopy(type.getBytes(), 0, head, 4, 4);
        // The CRC covers type and data but not the length; it starts from all ones and is inverted
        // at the end.
        int crc = crc(-1, head, 4, 4);
        crc = ~crc(crc, data, 0, length);
        out.write(head);
        out.write(data, 0, length);
        putInt(head, 0, crc);
        out.write(head, 0, 4);
    }

    private static int crc(int crc, byte[] data, int offset, int length) {
        for (int i = offset; i < offset + length; i++) {
            // Table-driven, one byte per step, indexed by the low byte of the running value.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ (crc >>> 8);
        }
        return crc;
    }

    /**
     * Big-endian, as PNG stores every integer.
     */
    private static void putInt(byte[] buf, int offset, int value) {
        buf[offset] = (byte) (value >>> 24);
        buf[offset + 1] = (byte) (value >> 16);
        buf[offset + 2] = (byte) (value >> 8);
        buf[offset + 3] = (byte) value;
    }
}
