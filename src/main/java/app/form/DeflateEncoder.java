/*
 * Buffers up to 16384 symbols of one Deflate block while counting their frequencies in three
 * HuffmanTrees; a match keeps length minus 3 in literals and its distance in distances, with
 * distance 0 marking a literal. Callers add symbols until an add returns true or input ends, then
 * call flushBlock, which picks stored, fixed or dynamic coding by estimated size, writes the block
 * and resets.
 */
package app.form;

final class DeflateEncoder {
    private static final int BLOCK_SIZE = 16384;
    /**
     * Deflate's order for sending code-length code lengths; flushBlock omits the trailing zero
     * entries.
     */
    private static final int[] codeLengthOrder = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};
    BitWriter bitOut;
    private HuffmanTree literalTree;
    private HuffmanTree distanceTree;
    private HuffmanTree codeLengthTree;
    private short[] distances;
    private byte[] literals;
    private int symbolCount;
    private int extraBits;
    private static short[] fixedLitCode = new short[286];
    private static byte[] fixedLitLen = new byte[286];
    private static short[] fixedDistCode;
    private static byte[] fixedDistLen;

    static {
        // Fixed literal codes: 0-143 are 8 bits from 48, 144-255 are 9 bits from 400, 256-279 are
        // 7 bits from 0, and 280-285 are 8 bits from 192 (280 - 88), each left-aligned in 16 bits
        // before reversal.
        for (int sym = 0; sym < 144; sym++) {
            fixedLitCode[sym] = reverseBits((sym + 48) << 8);
            fixedLitLen[sym] = 8;
        }
        for (int sym = 144; sym < 256; sym++) {
            fixedLitCode[sym] = reverseBits((sym + 256) << 7);
            fixedLitLen[sym] = 9;
        }
        for (int sym = 256; sym < 280; sym++) {
            fixedLitCode[sym] = reverseBits((sym - 256) << 9);
            fixedLitLen[sym] = 7;
        }
        for (int sym = 280; sym < 286; sym++) {
            fixedLitCode[sym] = reverseBits((sym - 88) << 8);
            fixedLitLen[sym] = 8;
        }
        fixedDistCode = new short[30];
        fixedDistLen = new byte[30];
        for (int i = 0; i < 30; i++) {
            fixedDistCode[i] = reverseBits(i << 11);
            fixedDistLen[i] = 5;
        }
    }

    /**
     * Looks up each 4-bit group in the table and emits the groups in swapped order, bits 0-3 going
     * to 12-15; input must be 0 to 65535, as the top group is unmasked.
     */
    static short reverseBits(int bits) {
        return (short) (("\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(bits & 15) << 12) | ("\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt((bits >> 4) & 15) << 8) | ("\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt((bits >> 8) & 15) << 4) | "\000\010\004\014\002\012\006\016\001\011\005\015\003\013\007\017".charAt(bits >> 12));
    }

    public DeflateEncoder(BitWriter outBuff) {
        this.bitOut = outBuff;
        this.literalTree = new HuffmanTree(this, 286, 257, 15);
        this.distanceTree = new HuffmanTree(this, 30, 1, 15);
        this.codeLengthTree = new HuffmanTree(this, 19, 4, 7);
        this.distances = new short[BLOCK_SIZE];
        this.literals = new byte[BLOCK_SIZE];
    }

    public final void reset() {
        this.symbolCount = 0;
        this.extraBits = 0;
        this.literalTree.reset();
        this.distanceTree.reset();
        this.codeLengthTree.reset();
    }

    /**
     * Takes length minus 3; each halving to below 8 adds 4, so 10 (length 13) gives 266, and 255,
     * which the loop would put at 284, maps to 285.
     */
    private static int lengthCode(int len) {
        if (len == 255) {
            return 285;
        }
        int code = 257;
        while (len >= 8) {
            code += 4;
            len >>= 1;
        }
        return code + len;
    }

    /**
     * Takes distance minus 1; each halving to below 4 adds 2, so 10 (distance 11) gives 6.
     */
    private static int distanceCode(int dist) {
        int code = 0;
        while (dist >= 4) {
            code += 2;
            dist >>= 1;
        }
        return code + dist;
    }

    private void writeSymbols() {
        int i = 0;
        while (i < this.symbolCount) {
            int lit = this.literals[i] & 255;
            int dist = this.distances[i] - 1;
            if ((this.distances[i] & 65535) == 0) {
                this.literalTree.writeSymbol(lit);
            } else {
                int lc = lengthCode(lit);
                this.literalTree.writeSymbol(lc);
                // Codes 265-284 carry 1 to 5 extra length bits; lower codes compute 0 or -1 and
                // 285 computes 6, all skipped. Value 10 under code 266 sends its low bit, 0.
                int bits = (lc - 261) / 4;
                if (bits > 0 && bits <= 5) {
                    this.bitOut.writeBits(lit & ((1 << bits) - 1), bits);
                }
                int dc = distanceCode(dist);
                this.distanceTree.writeSymbol(dc);
                // Code 6 carries 2 extra bits, so distance-minus-1 10 sends 10 & 3 = 2; codes 0-3
                // carry none.
                int bits2 = (dc / 2) - 1;
                if (bits2 > 0) {
                    this.bitOut.writeBits(dist & ((1 << bits2) - 1), bits2);
                }
            }
            i++;
        }
        this.literalTree.writeSymbol(256);
    }

    /**
     * Header with type 0, byte alignment, LEN and its complement as little-endian shorts, then the
     * raw bytes; reset drops the buffered symbols.
     */
    public final void writeStored(byte[] buf, int off, int len, boolean fin) {
        int hdr = fin ? 1 : 0;
        this.bitOut.writeBits(hdr, 3);
        this.bitOut.flushBits();
        this.bitOut.writeShortLE(len);
        this.bitOut.writeShortLE(~len);
        this.bitOut.writeBytes(buf, off, len);
        reset();
    }

    public final void flushBlock(byte[] stored, int storedOff, int storedLen, boolean lastBlock) {
        // Counts one end-of-block symbol so 256 receives a code.
        this.literalTree.freq[256] = this.literalTree.freq[256] + 1;
        this.literalTree.build();
        this.distanceTree.build();
        this.literalTree.countLengths(this.codeLengthTree);
        this.distanceTree.countLengths(this.codeLengthTree);
        this.codeLengthTree.build();
        // Keeps at least 4 entries, else ends just after the last nonzero length in
        // codeLengthOrder; the loop stops once i reaches that count.
        int codeLengthCount = 4;
        for (int i = 18; i > codeLengthCount; i--) {
            if (this.codeLengthTree.lengths[codeLengthOrder[i]] > 0) {
                codeLengthCount = i + 1;
            }
        }
        // Neither estimate counts the 3-bit block header; 14 is the 5 + 5 + 4 bits of the count
        // fields written below.
        int dynamicBits = (codeLengthCount * 3) + 14 + this.codeLengthTree.encodedBits() + this.literalTree.encodedBits() + this.distanceTree.encodedBits() + this.extraBits;
        int staticBits = this.extraBits;
        for (int i = 0; i < 286; i++) {
            staticBits += this.literalTree.freq[i] * fixedLitLen[i];
        }
        for (int i = 0; i < 30; i++) {
            staticBits += this.distanceTree.freq[i] * fixedDistLen[i];
        }
        int bestBits = dynamicBits < staticBits ? dynamicBits : staticBits;
        // Stored needs raw bytes (storedOff >= 0) whose size plus 4 length bytes beats the coded
        // size: 800 bits is 100 bytes, so 90 raw bytes (94) win. Ties between the other two go to
        // fixed.
        if (storedOff >= 0 && storedLen + 4 < bestBits >> 3) {
            writeStored(stored, storedOff, storedLen, lastBlock);
        } else if (bestBits == staticBits) {
            // Bit 0 of the header is the final flag, with type 1 (fixed) or 2 (dynamic) above it.
            this.bitOut.writeBits(2 + (lastBlock ? 1 : 0), 3);
            this.literalTree.assignCodes(fixedLitCode, fixedLitLen);
            this.distanceTree.assignCodes(fixedDistCode, fixedDistLen);
            writeSymbols();
            reset();
        } else {
            this.bitOut.writeBits((lastBlock ? 1 : 0) + 4, 3);
            this.codeLengthTree.computeCodeCount();
            this.literalTree.computeCodeCount();
            this.distanceTree.computeCodeCount();
            this.bitOut.writeBits(this.literalTree.codeCount - 257, 5);
            this.bitOut.writeBits(this.distanceTree.codeCount - 1, 5);
            this.bitOut.writeBits(codeLengthCount - 4, 4);
            for (int i = 0; i < codeLengthCount; i++) {
                this.bitOut.writeBits(this.codeLengthTree.lengths[codeLengthOrder[i]], 3);
            }
            this.literalTree.writeLengths(this.codeLengthTree);
            this.distanceTree.writeLengths(this.codeLengthTree);
            writeSymbols();
            reset();
        }
    }

    public final boolean isBlockFull() {
        return this.symbolCount == BLOCK_SIZE;
    }

    /**
     * Returns true once 16384 symbols are held; flushBlock must run before the next add.
     */
    public final boolean addLiteral(int lit) {
        this.distances[this.symbolCount] = 0;
        this.literals[this.symbolCount++] = (byte) lit;
        this.literalTree.freq[lit]++;
        return this.symbolCount == BLOCK_SIZE;
    }

    /**
     * Length runs 3 to 258; extra bits are tallied here so flushBlock's estimates include them.
     */
    public final boolean addMatch(int dist, int len) {
        this.distances[this.symbolCount] = (short) dist;
        this.literals[this.symbolCount++] = (byte) (len - 3);
        int lc = lengthCode(len - 3);
        this.literalTree.freq[lc] = this.literalTree.freq[lc] + 1;
        if (lc >= 265 && lc < 285) {
            this.extraBits += (lc - 261) / 4;
        }
        int dc = distanceCode(dist - 1);
        this.distanceTree.freq[dc] = this.distanceTree.freq[dc] + 1;
        if (dc >= 4) {
            this.extraBits += (dc / 2) - 1;
        }
        return this.symbolCount == BLOCK_SIZE;
    }
}
