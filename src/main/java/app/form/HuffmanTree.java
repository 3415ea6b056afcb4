/*
 * Builds the Huffman codes of one deflate alphabet for DeflateEncoder. Callers count symbols into
 * freq; build turns the counts into canonical codes with lengths capped at maxLength; writeSymbol
 * sends a code through the encoder's bitOut. assignCodes loads fixed tables instead. countLengths
 * and writeLengths run the same code-length encoding over the code length tree blTree: first they
 * add to its freq, then, after blTree is built, they write its codes, so both calls must see the
 * same lengths and codeCount.
 */
package app.form;

/** Huffman code of one deflate alphabet (RFC 1951): symbol counts, length-limited code lengths and LSB-first codes. */
final class HuffmanTree {
    private DeflateEncoder encoder;
    private int minCodes;
    private int maxLength;
    int[] freq;
    byte[] lengths;
    private short[] codes;
    int codeCount;

    HuffmanTree(DeflateEncoder encoder, int elements, int minCodes, int maxLength) {
        this.encoder = encoder;
        this.minCodes = minCodes;
        this.maxLength = maxLength;
        freq = new int[elements];
        lengths = new byte[elements];
        codes = new short[elements];
    }

    /**
     * Only the counts are cleared; lengths and codes keep their last values until build or
     * assignCodes replaces them.
     */
    final void reset() {
        for (int i = 0; i < freq.length; i++) {
            freq[i] = 0;
        }
    }

    final void writeSymbol(int sym) {
        encoder.bitOut.writeBits(codes[sym] & 0xffff, lengths[sym]);
    }

    /**
     * Both arrays are copied over this alphabet's full length, so the static tables must be at
     * least that long.
     */
    final void assignCodes(short[] staticCodes, byte[] staticLengths) {
        System.arraycopy(staticCodes, 0, codes, 0, codes.length);
        System.arraycopy(staticLengths, 0, lengths, 0, lengths.length);
    }

    /**
     * Bits taken by the counted symbols' codes alone; extra bits are not included.
     */
    final int encodedBits() {
        int bits = 0;
        for (int i = 0; i < freq.length; i++) {
            bits += freq[i] * lengths[i];
        }
        return bits;
    }

    final void computeCodeCount() {
        codeCount = freq.length;
        // Trailing unused symbols are dropped, but codeCount never falls below minCodes; with
        // minCodes 257 and the last used symbol at 260, codeCount is 261.
        while (codeCount > minCodes && lengths[codeCount - 1] == 0) {
            codeCount--;
        }
    }

    /**
     * Sets the lengths, codes and code count from freq. Fewer than two used symbols are padded
     * with unused ones so that every code is complete.
     */
    final void build() {
        int count = 0;
        // Used symbols in ascending order of frequency.
        int[] order = new int[freq.length];
        for (int sym = 0; sym < freq.length; sym++) {
            lengths[sym] = 0;
            if (freq[sym] > 0) {
                int j = count++;
                // Insertion sort that shifts only on a strictly greater count, so equal counts
                // keep symbol order.
                while (j > 0 && freq[order[j - 1]] > freq[sym]) {
                    order[j] = order[j - 1];
                    j--;
                }
                order[j] = sym;
            }
        }
        // With no used symbol, 0 and 1 become two zero-weight leaves. With one used symbol, the
        // first unused symbol goes in front of it. Either way both leaves get length 1.
        for (int sym = 0; count < 2; sym++) {
            if (freq[sym] == 0) {
                System.arraycopy(order, 0, order, 1, count++);
                order[0] = sym;
            }
        }
        // Leaves are nodes 0..count-1, inner nodes follow in the order they are made, so both
        // queues stay sorted by weight.
        int nodes = 2 * count - 1;
        int[] weight = new int[nodes];
        int[] parent = new int[nodes];
        for (int i = 0; i < count; i++) {
            weight[i] = freq[order[i]];
        }
        int leaf = 0;
        int inner = count;
        for (int next = count; next < nodes; next++) {
            for (int k = 0; k < 2; k++) {
                // Takes the lighter of the next leaf and the next inner node, preferring the leaf
                // on a tie; inner == next means no unmerged inner node is waiting yet.
                int pick = leaf < count && (inner == next || weight[leaf] <= weight[inner]) ? leaf++ : inner++;
                parent[pick] = next;
                weight[next] += weight[pick];
            }
        }
        int[] depth = new int[nodes];
        int[] bitCount = new int[freq.length];
        // Parents always have higher indices than their children. Walking down from the root
        // (nodes - 1, depth 0) therefore sets each parent's depth before its children's;
        // bitCount[d] counts the leaves at depth d.
        for (int i = nodes - 2; i >= 0; i--) {
            depth[i] = depth[parent[i]] + 1;
            if (i < count) {
                bitCount[depth[i]]++;
            }
        }
        // Limits the lengths as ITU T.81 Figure K.3 does: two leaves below maxLength make room by
        // turning a shorter leaf into an inner node.
        for (int i = count - 1; i > maxLength; i--) {
            while (bitCount[i] > 0) {
                int j = i - 2;
                while (bitCount[j] == 0) {
                    j--;
                }
                // The two leaves at depth i go, and their parent becomes a leaf at i - 1; the leaf
                // at depth j becomes an inner node with two leaves at j + 1. The leaf count stays
                // the same and the code stays complete.
                bitCount[i] -= 2;
                bitCount[i - 1]++;
                bitCount[j + 1] += 2;
                bitCount[j]--;
            }
        }
        // Lengths are handed out longest first along order, so the rarest symbols get the longest
        // codes.
        int n = 0;
        for (int len = maxLength; len > 0; len--) {
            for (int k = bitCount[len]; k > 0; k--) {
                lengths[order[n++]] = (byte) len;
            }
        }
        int[] nextCode = new int[maxLength + 1];
        int code = 0;
        for (int len = 1; len <= maxLength; len++) {
            // First code of each length; bitCount[0] is zero because the root is never counted.
            // Lengths 1, 2, 2 give first code 0 for length 1 and 2 (binary 10) for length 2.
            code = (code + bitCount[len - 1]) << 1;
            nextCode[len] = code;
        }
        for (int sym = 0; sym < freq.length; sym++) {
            int len = lengths[sym];
            if (len > 0) {
                // The code is left-aligned in 16 bits before DeflateEncoder.reverseBits, for the
                // LSB-first order writeSymbol uses; within one length, codes count up in symbol
                // order.
                codes[sym] = DeflateEncoder.reverseBits(nextCode[len]++ << (16 - len));
            }
        }
        computeCodeCount();
    }

    final void countLengths(HuffmanTree blTree) {
        sendLengths(blTree, false);
    }

    final void writeLengths(HuffmanTree blTree) {
        sendLengths(blTree, true);
    }

    /**
     * Runs the first codeCount lengths through the code length alphabet: 16 repeats the previous
     * length 3-6 times, 17 and 18 give 3-10 and 11-138 zeros.
     */
    private void sendLengths(HuffmanTree blTree, boolean write) {
        int i = 0;
        while (i < codeCount) {
            int len = lengths[i];
            int run = 1;
            while (i + run < codeCount && lengths[i + run] == len) {
                run++;
            }
            i += run;
            if (len == 0) {
                // 150 zeros give symbol 18 with extra 127 (138 zeros), then 18 with extra 1 (12
                // zeros). 140 zeros give one 18 and then two literal zeros, because symbol 17
                // needs at least 3.
                while (run >= 11) {
                    int n = run < 138 ? run : 138;
                    send(blTree, 18, n - 11, 7, write);
                    run -= n;
                }
                if (run >= 3) {
                    send(blTree, 17, run - 3, 3, write);
                    run = 0;
                }
            } else {
                // The first length is always sent as itself, since 16 repeats a previous length.
                // Eight 5s become 5, then 16 with extra 3 (six repeats), then a final 5.
                send(blTree, len, 0, 0, write);
                run--;
                while (run >= 3) {
                    int n = run < 6 ? run : 6;
                    send(blTree, 16, n - 3, 2, write);
                    run -= n;
                }
            }
            while (run-- > 0) {
                send(blTree, len, 0, 0, write);
            }
        }
    }

    /**
     * In write mode the extra bits follow the symbol's code; in counting mode only the symbol is
     * tallied.
     */
    private void send(HuffmanTree blTree, int sym, int extra, int extraLength, boolean write) {
        if (write) {
            blTree.writeSymbol(sym);
            if (extraLength > 0) {
                encoder.bitOut.writeBits(extra, extraLength);
            }
        } else {
            blTree.freq[sym]++;
        }
    }
}
