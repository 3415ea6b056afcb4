/*
 * Stages output in a fixed-size byte array: whole bytes go straight in at writePos, bit fields are
 * packed low bit first into an int accumulator and spilled two bytes at a time, and readBytes
 * copies out from readPos. Nothing grows the array, so writing past its length throws
 * ArrayIndexOutOfBoundsException.
 */
package app.form;

class BitBuffer {
    private byte[] buffer;
    int readPos;
    int writePos;
    private int bitBuffer;
    int bitCount;

    public BitBuffer() {
        this(4096);
    }

    public BitBuffer(int initialSize) {
        buffer = new byte[initialSize];
    }

    public final void writeShortLE(int value) {
        buffer[writePos++] = (byte) value;
        buffer[writePos++] = (byte) (value >> 8);
    }

    public final void writeBytes(byte[] source, int sourceOffset, int length) {
        System.arraycopy(source, sourceOffset, buffer, writePos, length);
        writePos += length;
    }

    public final void flushBits() {
        if (bitCount > 0) {
            buffer[writePos++] = (byte) bitBuffer;
            // Nine to fifteen pending bits need a second byte; unused high bits of the last byte
            // are zero.
            if (bitCount > 8) {
                buffer[writePos++] = (byte) (bitBuffer >>> 8);
            }
        }
        bitBuffer = 0;
        bitCount = 0;
    }

    public final void writeBits(int value, int bitLength) {
        // value is ORed in unmasked, so it must have no bits at or above bitLength; with at most
        // 15 bits pending, the int holds them when bitLength is at most 16.
        bitBuffer |= value << bitCount; // Put the bits in bitBuffer.
        bitCount += bitLength;
        if (bitCount >= 16) {
            buffer[writePos++] = (byte) bitBuffer;
            buffer[writePos++] = (byte) (bitBuffer >>> 8);
            bitBuffer >>>= 16;
            bitCount -= 16;
        }
    }

    public final void writeShort(int value) { // High byte goes first
        buffer[writePos++] = (byte) (value >> 8);
        buffer[writePos++] = (byte) value;
    }

    public final boolean isEmpty() {
        return writePos == 0;
    }

    public final int readBytes(byte[] buf, int off, int toProduce) {
        if (bitCount >= 8) {
            buffer[writePos++] = (byte) bitBuffer;
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
        // A request larger than what is buffered takes it all and rewinds both positions, e.g.
        // readPos 4, writePos 10, toProduce 8 copies 6 bytes and returns 6.
        if (toProduce > writePos - readPos) {
            toProduce = writePos - readPos;
            System.arraycopy(buffer, readPos, buf, off, toProduce);
            readPos = 0;
            writePos = 0;
        } else {
            System.arraycopy(buffer, readPos, buf, off, toProduce);
            readPos += toProduce;
        }
        return toProduce;
    }
}
