/*
 * Static helpers for colours packed as 0xAARRGGBB ints: channel extraction and packing, clamps,
 * linear interpolation, alpha blending and a tint. The file also has 2D gradient noise. noise
 * builds its permutation and gradient tables lazily on the first call and then reads only those
 * shared tables. All random values come from one shared Random through nextRandom.
 */
package app;

import java.util.Random;

public final class Noise {

    /**
     * 256 shuffled indices followed by a copy of the start of the table. The extra length keeps
     * the nested lookup permutation[permutation[x] + y] in range, since the largest index it can
     * reach is 255 + 255 = 510.
     */
    private static int[] permutation = new int[514];
    private static float[][] gradients = new float[514][2];
    private static boolean needsInit = true;

    public static final int alphaOf(int color) {
        // The unsigned shift keeps alpha in 0..255 even when the top bit is set. The other
        // channels use a signed shift and then mask to 8 bits.
        return color >>> 24;
    }

    public static final int redOf(int color) {
        return (color >> 16) & 255;
    }

    public static final int greenOf(int color) {
        return (color >> 8) & 255;
    }

    public static final int blueOf(int color) {
        return color & 255;
    }

    public static final int argb(int alpha, int r, int g, int b) {
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    public static int tint(int color, int tintColor, int intensity) {
        int alpha = color >>> 24;
        int red = (color >> 16) & 255;
        int green = (color >> 8) & 255;
        int blue = color & 255;
        // A fully opaque colour at full intensity is returned unchanged. Otherwise inv works out
        // to 255 - eff, so alpha becomes 255 and each channel is scaled by eff / 255. For example,
        // opaque red 200 with intensity 128 gives eff 128 and red 100.
        if (intensity != 255 || alpha != 255) {
            int eff = (alpha * intensity) / 255;
            int inv = ((255 - eff) * 255) / 255;
            red = clamp255((red * eff + inv * 0) / 255);
            green = clamp255((green * eff + inv * 0) / 255);
            blue = clamp255((blue * eff + inv * 0) / 255);
            alpha = clamp255(eff + inv);
        }
        return (alpha << 24) | (red << 16) | (green << 8) | blue;
    }

    public static float triangleWave(float t) {
        // Casting truncates toward zero, so a negative t needs 1 added to land in 0..1. For t =
        // -0.25, frac is first -0.25, becomes 0.75, and the result is 2 * 0.25 = 0.5. The wave is
        // 0 at whole numbers and rises to 1 as frac nears 0.5.
        float frac = t - (int) t;
        if (frac < 0.0f) {
            frac += 1.0f;
        }
        return 2.0f * (frac < 0.5 ? frac : 1.0f - frac);
    }

    public static int clampRange(int val, int min, int max) {
        if (val < min) {
            return min;
        }
        if (val > max) {
            return max;
        }
        return val;
    }

    public static int clamp255(int val) {
        return val < 0 ? 0 : (val > 255 ? 255 : val);
    }

    /**
     * Unlike clampRange, the bounds come first and the value last.
     */
    public static float clampFloat(float min, float max, float val) {
        return val < min ? min : (val > max ? max : val);
    }

    public static int lerpColor(float t, int c1, int c2) {
        int a = lerpChannel(t, alphaOf(c1), alphaOf(c2));
        int r = lerpChannel(t, redOf(c1), redOf(c2));
        int g = lerpChannel(t, greenOf(c1), greenOf(c2));
        int b = lerpChannel(t, blueOf(c1), blueOf(c2));
        return argb(a, r, g, b);
    }

    private static int lerpChannel(float t, int a, int b) {
        // The cast truncates toward zero. For example t 0.5 from 0 to 255 gives 127. A t outside
        // 0..1 extrapolates past the ends.
        return (int) (a + t * (b - a));
    }

    /**
     * The result is 3t² - 2t³ for t in [0, 1) and is clamped to 0 or 1 outside it. For example t
     * 0.5 gives 0.5.
     */
    public static float smoothstep(float edge0, float edge1, float t) {
        if (t < 0.0f) {
            return 0.0f;
        }
        if (t >= 1.0f) {
            return 1.0f;
        }
        t = t * t * (3.0f - t * 2.0f);
        return t;
    }

    /**
     * The result keeps the larger of the two alphas. The colour of the more opaque side moves
     * toward the other side by the smaller alpha over 255. For example, opaque black under red 200
     * at alpha 128 gives alpha 255 and red 0 - (-200 * 128 / 255) = 100.
     */
    public static int blendOver(int dst, int src) {
        int srcA = src >>> 24;
        int dstA = dst >>> 24;
        // An opaque source replaces the destination outright, and a fully transparent source
        // leaves it as it is.
        if (srcA == 255) {
            return src;
        }
        if (srcA == 0) {
            return dst;
        }
        int sr = (src >> 16) & 255;
        int sg = (src >> 8) & 255;
        int sb = src & 255;
        int dr = (dst >> 16) & 255;
        int dg = (dst >> 8) & 255;
        int db = dst & 255;
        if (dstA > srcA) {
            return (dstA << 24)
                    | (dr - (dr - sr) * srcA / 255) << 16
                    | (dg - (dg - sg) * srcA / 255) << 8
                    | (db - (db - sb) * srcA / 255);
        } else {
            return (srcA << 24)
                    | (sr - (sr - dr) * dstA / 255) << 16
                    | (sg - (sg - dg) * dstA / 255) << 8
                    | (sb - (sb - db) * dstA / 255);
        }
    }

    public static int grayAverage(int color) {
        int r = (color >> 16) & 255;
        int g = (color >> 8) & 255;
        int b = color & 255;
        // Integer division truncates, so 1, 1, 2 averages to 1.
        return (r + g + b) / 3;
    }

    public static float noise(float x, float y) {
        // The tables are built once. Each gradient starts with components in -1..just under 1 from
        // (0..511 - 256) / 256 and is then scaled to unit length.
        if (needsInit) {
            needsInit = false;
            for (int i = 0; i < 256; i++) {
                permutation[i] = i;
                for (int j = 0; j < 2; j++) {
                    gradients[i][j] = ((nextRandom() % 512) - 256) / 256.0f;
                }
                float gx = gradients[i][0];
                float gy = gradients[i][1];
                float len = (float) Math.sqrt(gx * gx + gy * gy);
                gradients[i][0] /= len;
                gradients[i][1] /= len;
            }
            // Walks from the top down and swaps each slot with a random slot anywhere in 0..255.
            for (int i = 255; i >= 0; i--) {
                int k = permutation[i];
                int swap = nextRandom() % 256;
                permutation[i] = permutation[swap];
                permutation[swap] = k;
            }
            // Copies the first 258 entries into slots 256..513 of both tables, so lookups past 255
            // give the same values as the wrapped index.
            for (int i = 0; i < 258; i++) {
                permutation[256 + i] = permutation[i];
                for (int j = 0; j < 2; j++) {
                    gradients[256 + i][j] = gradients[i][j];
                }
            }
        }
        // Adding 4096 keeps inputs down to -4096 positive, so the int cast acts as a floor. The &
        // 255 wraps the lattice to 256 cells. For example x = -1.25 becomes 4094.75, giving x0 =
        // 254 and dx0 = 0.75.
        x += 4096.0f;
        int x0 = ((int) x) & 255;
        int x1 = (x0 + 1) & 255;
        float dx0 = x - (int) x;
        float dx1 = dx0 - 1.0f;
        y += 4096.0f;
        int y0 = ((int) y) & 255;
        int y1 = (y0 + 1) & 255;
        float dy0 = y - (int) y;
        float dy1 = dy0 - 1.0f;
        // Each corner's gradient index comes from hashing the column through the permutation and
        // then adding the row.
        int g00 = permutation[permutation[x0] + y0];
        int g10 = permutation[permutation[x1] + y0];
        int g01 = permutation[permutation[x0] + y1];
        int g11 = permutation[permutation[x1] + y1];
        float fx = fade(dx0);
        float fy = fade(dy0);
        float dot00 = dx0 * gradients[g00][0] + dy0 * gradients[g00][1];
        float dot10 = dx1 * gradients[g10][0] + dy0 * gradients[g10][1];
        // Blends the corner dot products with faded weights, first along x for the lower and upper
        // rows, then along y between them.
        float n00 = dot00 + fx * (dot10 - dot00);
        float dot01 = dx0 * gradients[g01][0] + dy1 * gradients[g01][1];
        float dot11 = dx1 * gradients[g11][0] + dy1 * gradients[g11][1];
        float n01 = dot01 + fx * (dot11 - dot01);
        float result = n00 + fy * (n01 - n00);
        return result * 1.5f;
    }

    private static float fade(float t) {
        // 3t² - 2t³ has zero slope at 0 and 1, so neighbouring cells join without creases.
        return t * t * (3.0f - 2.0f * t);
    }
    public static final Random random = new Random();
    public static float scaleX = 1.0f;
    public static float skewY = 0.0f;
    public static float skewX = 0.0f;
    public static float scaleY = 1.0f;

    private static int nextRandom() {
        // Masking the sign bit keeps the value non-negative, so the % in noise yields 0..511 or
        // 0..255.
        return random.nextInt() & Integer.MAX_VALUE;
    }
}
