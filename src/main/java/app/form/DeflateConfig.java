package app.form;

/**
 * Constants for Deflate compression
 */
interface DeflateConfig {
    /**
     * Evaluates to 65531.
     */
    static final int MAX_LENGTH = Math.min(65535, 65531);

    /**
     * Reduce the lazy search above this match length
     */
    static final int[] LEVEL_GOOD_LENGTH = new int[]{0, 4, 4, 4, 4, 8, 8, 8, 32, 32};

    /**
     * Do not perform a lazy search above this match length
     */
    static final int[] LEVEL_MAX_LAZY = new int[]{0, 4, 5, 6, 4, 16, 16, 32, 128, 258};

    /**
     * Stop searching when current match exceeds this
     */
    static final int[] LEVEL_NICE_LENGTH = new int[]{0, 8, 16, 32, 16, 32, 128, 128, 258, 258};

    /**
     * To speed up deflation, hash chains are never searched beyond this length. A higher limit improves compression
     * ratio but degrades the speed.
     */
    static final int[] LEVEL_MAX_CHAIN = new int[]{0, 4, 8, 32, 16, 32, 128, 256, 1024, 4096};

    /**
     * Per-level strategy selector indexed by compression level 0..9, like the tables above.
     */
    static final int[] LEVEL_FUNC = new int[]{0, 1, 1, 1, 1, 2, 2, 2, 2, 2};
}
