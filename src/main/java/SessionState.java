// Incremental MD5 digest.
public final class SessionState {
    /**
     * Running chaining words, bit count and partial block; reset restores the start values and
     * update feeds bytes into it.
     */
    private SessionState.Digest state = new SessionState.Digest();
    // MD5 padding: 0x80 followed by zeros
    static byte[] PADDING = createPadding();

    /**
     * Packs bytes into words low byte first, so bytes 01 02 03 04 become 0x04030201; nbytes must
     * be a multiple of 4 and at most 64, since the output has 16 slots.
     */
    private static int[] bytesToWords(byte[] ninput, int offset, int nbytes) {
        int[] obuf = new int[16];
        int j = 0;

        for(int i = 0; i < nbytes; i += 4) {
            obuf[j] = ninput[i + offset] & 255 | (ninput[i + 1 + offset] & 255) << 8 | (ninput[i + 2 + offset] & 255) << 16 | (ninput[i + 3 + offset] & 255) << 24;
            ++j;
        }

        return obuf;
    }

    /**
     * Writes each word low byte first, so the four state words give the 16-byte digest.
     */
    private static byte[] wordsToBytes(int[] input, int nbytes) {
        byte[] obuf = new byte[nbytes];
        int j = 0;

        for(int i = 0; i < nbytes; i += 4) {
            obuf[i] = (byte)(input[j] & 0xff);
            obuf[i + 1] = (byte)(input[j] >>> 8 & 0xff);
            obuf[i + 2] = (byte)(input[j] >>> 16 & 0xff);
            obuf[i + 3] = (byte)(input[j] >>> 24 & 0xff);
            ++j;
        }

        return obuf;
    }

    /**
     * The zeros cover the longest pad digest() asks for, which is 64 bytes.
     */
    private static byte[] createPadding() {
        byte[] padding = new byte[64];
        padding[0] = -128;
        return padding;
    }

    public final void reset() {
        state.reset();
    }

    /**
     * Tops up the partial block, hashes each further full 64-byte block straight from input, then
     * saves the rest in buffer. It is static and synchronized, so all instances share one
     * class-wide lock. With 10 bytes pending and 60 new ones, 54 fill the block and it is hashed,
     * and the last 6 land at buffer[0..5].
     */
    private static synchronized void updateState(SessionState.Digest digest, byte[] input, int offset, int length) {
        if (length - offset > input.length) {
            length = input.length - offset;
        }

        // byteCount counts bits, so dividing by 8 gives the bytes seen, and taking that mod 64
        // gives how full buffer is.
        int index = (int)(digest.byteCount / 8L) % 64;
        digest.byteCount += (long)(8 * length);
        int partLen = 64 - index;
        int copyLen;
        if (length >= partLen) {
            System.arraycopy(input, offset, digest.buffer, index, partLen);
            digest.processBlock(digest.buffer, 0);

            // Hashes whole blocks in place while at least 64 input bytes remain after copyLen.
            for(copyLen = partLen; copyLen + 63 < length; copyLen += 64) {
                digest.processBlock(input, offset + copyLen);
            }

            index = 0;
        } else {
            copyLen = 0;
        }

        if (copyLen < length) {
            // partLen now marks where the leftover starts, so the leftover lands at buffer[index],
            // which is 0 after a hashed block or the earlier fill level otherwise.
            partLen = copyLen;

            while(copyLen < length) {
                digest.buffer[index + copyLen - partLen] = input[copyLen + offset];
                ++copyLen;
            }
        }

    }

    public final void update(byte[] input, int offset, int length) {
        updateState(state, input, offset, length);
    }

    /**
     * Pads to 56 bytes mod 64 with 0x80 and zeros, appends the 64-bit bit count low byte first,
     * and returns the four state words as 16 bytes.
     */
    public final byte[] digest() {
        SessionState.Digest finalizer = new SessionState.Digest();
        // finalize a copy so the running state stays usable
        System.arraycopy(state.state, 0, finalizer.state, 0, 4);
        System.arraycopy(state.buffer, 0, finalizer.buffer, 0, 64);
        finalizer.byteCount = state.byteCount;
        // The bit count is taken before padding changes byteCount.
        byte[] bits = new byte[]{(byte)((int)finalizer.byteCount), (byte)((int)(finalizer.byteCount >> 8)), (byte)((int)(finalizer.byteCount >> 16)), (byte)((int)(finalizer.byteCount >> 24)), (byte)((int)(finalizer.byteCount >> 32)), (byte)((int)(finalizer.byteCount >> 40)), (byte)((int)(finalizer.byteCount >> 48)), (byte)((int)(finalizer.byteCount >> 56))};
        int index = (int)(finalizer.byteCount / 8L) % 64;
        // Padding makes the length bytes end a block: 10 bytes pending gives 46, 60 pending gives
        // 60 (ending at 56 of the next block), and 56 pending gives 64.
        int padLen = index < 56 ? 56 - index : 120 - index;
        updateState(finalizer, PADDING, 0, padLen);
        updateState(finalizer, bits, 0, 8);
        wordsToBytes(finalizer.state, 16);
        return wordsToBytes(finalizer.state, 16);
    }

    // used by Digest.processBlock
    static int[] toWords(byte[] data, int offset, int length) {
        return bytesToWords(data, offset, length);
    }

    /**
     * Four chaining words, the message length in bits and a 64-byte partial block.
     */
    private static final class Digest {
        public int[] state = new int[4];
        public long byteCount;
        public byte[] buffer = new byte[64];

        public Digest() {
            this.reset();
        }

        /**
         * Loads the MD5 initial chaining values and zeroes the count; buffer is left as it is,
         * since with a zero count it is overwritten from index 0 before any block is hashed.
         */
        public final void reset() {
            this.state[0] = 1732584193;
            this.state[1] = -271733879;
            this.state[2] = -1732584194;
            this.state[3] = 271733878;
            this.byteCount = 0L;
        }

        /**
         * Callers pass n from 4 to 23, so both shifts stay within 1..31.
         */
        private static int rotateLeft(int x, int n) {
            return x << n | x >>> 32 - n;
        }

        /**
         * Masking to unsigned longs and then truncating gives the same result as wrapping 32-bit
         * int addition.
         */
        private static int addWords(int v1, int v2) {
            long longSum = (long)v1 & 4294967295L;
            long l2 = (long)v2 & 4294967295L;
            long v3 = longSum + l2;
            int result = (int)(v3 & 4294967295L);
            return result;
        }

        /**
         * Same wrap-around sum for four operands; the long cannot overflow, since four values
         * below 2^32 sum below 2^34.
         */
        private static int addFour(int v1, int v2, int v3, int v4) {
            long sum = (long)v1 & 4294967295L;
            long l2 = (long)v2 & 4294967295L;
            sum += l2;
            long l3 = (long)v3 & 4294967295L;
            sum += l3;
            long l4 = (long)v4 & 4294967295L;
            sum += l4;
            int result = (int)(sum & 4294967295L);
            return result;
        }

        /**
         * Each step adds the round's function of b, c and d, one message word and a constant to a,
         * rotates by n, and adds b. Here the function takes c where b has a 1 bit and d elsewhere.
         */
        private static int roundF(int a, int b, int c, int d, int x, int n, int ac) {
            a = addFour(a, b & c | ~b & d, x, ac);
            a = rotateLeft(a, n);
            return addWords(a, b);
        }

        /**
         * Takes b where d has a 1 bit and c elsewhere.
         */
        private static int roundG(int a, int b, int c, int d, int x, int n, int ac) {
            a = addFour(a, b & d | c & ~d, x, ac);
            a = rotateLeft(a, n);
            return addWords(a, b);
        }

        /**
         * Bitwise parity of b, c and d.
         */
        private static int roundH(int a, int b, int c, int d, int x, int n, int ac) {
            a = addFour(a, b ^ c ^ d, x, ac);
            a = rotateLeft(a, n);
            return addWords(a, b);
        }

        /**
         * Computes c XOR (b OR NOT d).
         */
        private static int roundI(int a, int b, int c, int d, int x, int n, int ac) {
            a = addFour(a, c ^ (b | ~d), x, ac);
            a = rotateLeft(a, n);
            return addWords(a, b);
        }

        /**
         * Compresses the 64 bytes at offset into state: it turns them into 16 words and runs four
         * rounds of 16 steps, each with its own shifts, constants and word order. It then adds the
         * results into state. The caller must supply 64 bytes from offset.
         */
        public final void processBlock(byte[] buffer, int offset) {
            int x0 = this.state[0];
            int x1 = this.state[1];
            int x2 = this.state[2];
            int x3 = this.state[3];
            int[] x = SessionState.toWords(buffer, offset, 64);
            // The steps update the working values in the order x0, x3, x2, x1, rotating the
            // arguments to match.
            x0 = roundF(x0, x1, x2, x3, x[0], 7, -680876936);
            x3 = roundF(x3, x0, x1, x2, x[1], 12, -389564586);
            x2 = roundF(x2, x3, x0, x1, x[2], 17, 606105819);
            x1 = roundF(x1, x2, x3, x0, x[3], 22, -1044525330);
            x0 = roundF(x0, x1, x2, x3, x[4], 7, -176418897);
            x3 = roundF(x3, x0, x1, x2, x[5], 12, 1200080426);
            x2 = roundF(x2, x3, x0, x1, x[6], 17, -1473231341);
            x1 = roundF(x1, x2, x3, x0, x[7], 22, -45705983);
            x0 = roundF(x0, x1, x2, x3, x[8], 7, 1770035416);
            x3 = roundF(x3, x0, x1, x2, x[9], 12, -1958414417);
            x2 = roundF(x2, x3, x0, x1, x[10], 17, -42063);
            x1 = roundF(x1, x2, x3, x0, x[11], 22, -1990404162);
            x0 = roundF(x0, x1, x2, x3, x[12], 7, 1804603682);
            x3 = roundF(x3, x0, x1, x2, x[13], 12, -40341101);
            x2 = roundF(x2, x3, x0, x1, x[14], 17, -1502002290);
            x1 = roundF(x1, x2, x3, x0, x[15], 22, 1236535329);
            // The second round reads word (1 + 5i) mod 16 at step i: 1, 6, 11, 0, 5 and so on.
            x0 = roundG(x0, x1, x2, x3, x[1], 5, -165796510);
            x3 = roundG(x3, x0, x1, x2, x[6], 9, -1069501632);
            x2 = roundG(x2, x3, x0, x1, x[11], 14, 643717713);
            x1 = roundG(x1, x2, x3, x0, x[0], 20, -373897302);
            x0 = roundG(x0, x1, x2, x3, x[5], 5, -701558691);
            x3 = roundG(x3, x0, x1, x2, x[10], 9, 38016083);
            x2 = roundG(x2, x3, x0, x1, x[15], 14, -660478335);
            x1 = roundG(x1, x2, x3, x0, x[4], 20, -405537848);
            x0 = roundG(x0, x1, x2, x3, x[9], 5, 568446438);
            x3 = roundG(x3, x0, x1, x2, x[14], 9, -1019803690);
            x2 = roundG(x2, x3, x0, x1, x[3], 14, -187363961);
            x1 = roundG(x1, x2, x3, x0, x[8], 20, 1163531501);
            x0 = roundG(x0, x1, x2, x3, x[13], 5, -1444681467);
            x3 = roundG(x3, x0, x1, x2, x[2], 9, -51403784);
            x2 = roundG(x2, x3, x0, x1, x[7], 14, 1735328473);
            x1 = roundG(x1, x2, x3, x0, x[12], 20, -1926607734);
            // The third round reads word (5 + 3i) mod 16: 5, 8, 11, 14, 1 and so on.
            x0 = roundH(x0, x1, x2, x3, x[5], 4, -378558);
            x3 = roundH(x3, x0, x1, x2, x[8], 11, -2022574463);
            x2 = roundH(x2, x3, x0, x1, x[11], 16, 1839030562);
            x1 = roundH(x1, x2, x3, x0, x[14], 23, -35309556);
            x0 = roundH(x0, x1, x2, x3, x[1], 4, -1530992060);
            x3 = roundH(x3, x0, x1, x2, x[4], 11, 1272893353);
            x2 = roundH(x2, x3, x0, x1, x[7], 16, -155497632);
            x1 = roundH(x1, x2, x3, x0, x[10], 23, -1094730640);
            x0 = roundH(x0, x1, x2, x3, x[13], 4, 681279174);
            x3 = roundH(x3, x0, x1, x2, x[0], 11, -358537222);
            x2 = roundH(x2, x3, x0, x1, x[3], 16, -722521979);
            x1 = roundH(x1, x2, x3, x0, x[6], 23, 76029189);
            x0 = roundH(x0, x1, x2, x3, x[9], 4, -640364487);
            x3 = roundH(x3, x0, x1, x2, x[12], 11, -421815835);
            x2 = roundH(x2, x3, x0, x1, x[15], 16, 530742520);
            x1 = roundH(x1, x2, x3, x0, x[2], 23, -995338651);
            // The fourth round reads word 7i mod 16: 0, 7, 14, 5, 12 and so on.
            x0 = roundI(x0, x1, x2, x3, x[0], 6, -198630844);
            x3 = roundI(x3, x0, x1, x2, x[7], 10, 1126891415);
            x2 = roundI(x2, x3, x0, x1, x[14], 15, -1416354905);
            x1 = roundI(x1, x2, x3, x0, x[5], 21, -57434055);
            x0 = roundI(x0, x1, x2, x3, x[12], 6, 1700485571);
            x3 = roundI(x3, x0, x1, x2, x[3], 10, -1894986606);
            x2 = roundI(x2, x3, x0, x1, x[10], 15, -1051523);
            x1 = roundI(x1, x2, x3, x0, x[1], 21, -2054922799);
            x0 = roundI(x0, x1, x2, x3, x[8], 6, 1873313359);
            x3 = roundI(x3, x0, x1, x2, x[15], 10, -30611744);
            x2 = roundI(x2, x3, x0, x1, x[6], 15, -1560198380);
            x1 = roundI(x1, x2, x3, x0, x[13], 21, 1309151649);
            x0 = roundI(x0, x1, x2, x3, x[4], 6, -145523070);
            x3 = roundI(x3, x0, x1, x2, x[11], 10, -1120210379);
            x2 = roundI(x2, x3, x0, x1, x[2], 15, 718787259);
            x1 = roundI(x1, x2, x3, x0, x[9], 21, -343485551);
            // Adds this block's result to the earlier chaining words, with int overflow wrapping
            // as MD5 requires.
            this.state[0] += x0;
            this.state[1] += x1;
            this.state[2] += x2;
            this.state[3] += x3;
        }
    }
}
