/*
 * Computes an Adler-32 checksum incrementally: update folds bytes into two sums kept modulo 65521,
 * starting from state 1, and getValue returns them unsigned.
 */
package app.form;

public final class Adler32 {
    private int adler;

    public Adler32() {
        reset();
    }

    public final void reset() {
        this.adler = 1;
    }

    public final void update(byte[] buf, int idx, int len) {
        int s1 = this.adler & 65535;
        int s2 = this.adler >>> 16;
        while (len > 0) {
            // Process in chunks small enough that the sums cannot overflow before the modulo.
            int tlen = 3800;
            if (3800 > len) {
                tlen = len;
            }
            len -= tlen;
            while (--tlen >= 0) {
                s1 += buf[idx++] & 255;
                s2 += s1;
            }
            s1 %= 65521;
            s2 %= 65521;
        }
        // s2 goes in the high 16 bits and s1 in the low 16, the form the next update call unpacks.
        this.adler = (s2 << 16) | s1;
    }

    public final long getValue() {
        return this.adler & 4294967295L;
    }
}
