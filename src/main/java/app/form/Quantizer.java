package app.form;

/** Octree colour quantizer: classifies the pixels, prunes the tree to at most colorCount colours and builds the palette. */
final class Quantizer {
    ColorNode root;
    boolean hasAlpha;
    boolean nearest;
    int maxDepth;
    int nodeCount;
    int paletteSize;
    int[] palette;
    private int[] pixels;
    private int width;
    private int height;
    private int colorCount;
    private int maxNodes;

    Quantizer(int[] pixels, int width, int height, int colorCount, int maxNodes, boolean hasAlpha, boolean nearest) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.colorCount = colorCount;
        this.maxNodes = maxNodes;
        this.hasAlpha = hasAlpha;
        this.nearest = nearest;
        // One level per bit of each 8-bit channel; each prune lowers it by one.
        maxDepth = 8;
        root = new ColorNode(this);
    }

    /**
     * Adds every pixel to the node at maxDepth on its path. A node's stamp is the number of pixels
     * through it times its cube size, so it always exceeds its children's.
     */
    final void build() {
        int count = width * height;
        for (int i = 0; i < count; i++) {
            int color = pixels[i];
            int red = color >> 16 & 0xff;
            int green = color >> 8 & 0xff;
            int blue = color & 0xff;
            int alpha = hasAlpha ? color >>> 24 : 255;
            ColorNode node = root;
            for (int level = 1; level <= maxDepth; level++) {
                // Children 0..7 split by colour, 8..15 add the alpha bit.
                int index = (red > node.redCenter ? 1 : 0)
                        | (green > node.greenCenter ? 2 : 0)
                        | (blue > node.blueCenter ? 4 : 0);
                if (hasAlpha && alpha > node.alphaCenter) {
                    index |= 8;
                }
                ColorNode child = node.children[index];
                if (child == null) {
                    child = new ColorNode(node, index, level);
                }
                // Level 1 adds 128, level 8 adds 1, so a parent gains twice what its child does
                // per pixel.
                child.maxStamp += 1 << 8 - level;
                node = child;
            }
            node.pixelCount++;
            node.sumRed += red;
            node.sumGreen += green;
            node.sumBlue += blue;
            node.sumAlpha += alpha;
            // Pixels after a prune stop one level higher.
            if (nodeCount > maxNodes) {
                root.prune();
                maxDepth--;
            }
        }
    }

    /**
     * Merges the nodes with the smallest stamp into their parents until at most colorCount
     * colours are left; the first pass only counts them.
     */
    final void reduce() {
        // Each pass returns the next stamp threshold; passes repeat until at most colorCount
        // colours remain.
        long stamp = 0;
        do {
            paletteSize = 0;
            stamp = root.pruneByStamp(stamp, Long.MAX_VALUE);
        } while (paletteSize > colorCount);
    }

    final void finish() {
        // Call after reduce; paletteSize is reused as the fill index.
        palette = new int[paletteSize];
        paletteSize = 0;
        root.storePaletteColor();
    }
}
