/*
 * Builds a color tree from an ARGB pixel array through a Quantizer, running its build, reduce and
 * finish steps in that order in the constructor. It then maps any ARGB color to a palette index by
 * walking down that tree, or by a nearest-color search when the quantizer has nearest set.
 */
package app.form;

public final class ColorMapper {
    private Quantizer tree;
    static int[] squares;
    static int[] powersOfTwo;

    static {
        // squares[i + 255] holds i * i for channel differences -255..255, e.g. squares[0] is
        // 65025; powersOfTwo runs from 32768 at index 0 down to 128 at index 8.
        squares = new int[511];
        for (int i = -255; i <= 255; i++) {
            squares[i + 255] = i * i;
        }
        powersOfTwo = new int[9];
        for (int i = 0; i < 9; i++) {
            powersOfTwo[i] = 1 << (15 - i);
        }
    }

    public ColorMapper(int[] pixels, int width, int height, int colorCount, boolean transparent, boolean useNearest) {
        tree = new Quantizer(pixels, width, height, colorCount, 711512, transparent, useNearest);
        tree.build();
        tree.reduce();
        tree.finish();
    }

    public final int[] getPalette() {
        return tree.palette;
    }

    public final int mapColor(int argb) {
        int red = argb >> 16 & 0xff;
        int green = argb >> 8 & 0xff;
        int blue = argb & 0xff;
        int alpha = argb >>> 24;
        ColorNode nd = tree.root;
        if (tree.hasAlpha) {
            // Each channel above the node's center sets one bit of the child index (red 1, green
            // 2, blue 4, alpha 8), so red 200 over a center of 128 with the rest below gives child
            // 1; the walk stops at the first missing child.
            int pos = (red > nd.redCenter ? 1 : 0)
                    | (green > nd.greenCenter ? 2 : 0)
                    | (blue > nd.blueCenter ? 4 : 0)
                    | (alpha > nd.alphaCenter ? 8 : 0);
            while (nd.children[pos] != null) {
                nd = nd.children[pos];
                pos = (red > nd.redCenter ? 1 : 0)
                        | (green > nd.greenCenter ? 2 : 0)
                        | (blue > nd.blueCenter ? 4 : 0)
                        | (alpha > nd.alphaCenter ? 8 : 0);
            }
        } else {
            int pos = (red > nd.redCenter ? 1 : 0)
                    | (green > nd.greenCenter ? 2 : 0)
                    | (blue > nd.blueCenter ? 4 : 0);
            while (nd.children[pos] != null) {
                nd = nd.children[pos];
                pos = (red > nd.redCenter ? 1 : 0)
                        | (green > nd.greenCenter ? 2 : 0)
                        | (blue > nd.blueCenter ? 4 : 0);
            }
        }
        // With nearest set, searches the parent's colors for the closest instead of using the node's
        // palette index.
        if (tree.nearest) {
            NearestResult res = new NearestResult();
            // Starting at the maximum lets the first candidate found replace it.
            res.bestDistance = Integer.MAX_VALUE;
            nd.parent.findNearest(red, green, blue, alpha, res);
            return res.bestIndex;
        }
        return nd.paletteIndex;
    }
}
