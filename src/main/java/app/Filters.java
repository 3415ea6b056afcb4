package app;

/**
 * Pixel filters that read canvas.pixels and write ImageBuffer.data only at selected cells. The
 * canvas is set only by the constructor, so one instance must be built before any static call.
 */
public final class Filters {
    private static MapEditorCanvas canvas;

    public Filters() {
        canvas = MapEditorCanvas.getInstance();
    }

    public static void invert(boolean r, boolean g, boolean b) {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int a, r1, g1, b1;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    c = src[ImageBuffer.index(x, y)];
                    a = ColorUtil.alpha(c);
                    r1 = ColorUtil.red(c);
                    g1 = ColorUtil.green(c);
                    b1 = ColorUtil.blue(c);
                    dst[x + y * w] = ColorUtil.argb(
                            a,
                            (r ? 255 - r1 : r1),
                            (g ? 255 - g1 : g1),
                            (b ? 255 - b1 : b1));
                }
            }
        }
    }

    public static void grayscale() {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int a, r1, g1, b1, sum;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    c = src[ImageBuffer.index(x, y)];
                    a = ColorUtil.alpha(c);
                    r1 = ColorUtil.red(c);
                    g1 = ColorUtil.green(c);
                    b1 = ColorUtil.blue(c);
                    // Averages the channels, then adds 80 to red and 40 to green, clamped, giving
                    // a warm tint rather than neutral grey.
                    sum = ((r1 + g1 + b1) / 3);
                    dst[x + y * w] = ColorUtil.argb(a,
                            ColorUtil.clamp255(sum + 80), ColorUtil.clamp255(sum + 40), sum);
                }
            }
        }
    }

    public static void brighten(int lvl) {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int a, r1, g1, b1;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    c = src[ImageBuffer.index(x, y)];
                    a = ColorUtil.alpha(c);
                    r1 = ColorUtil.red(c);
                    g1 = ColorUtil.green(c);
                    b1 = ColorUtil.blue(c);
                    dst[x + y * w] = ColorUtil.argb(a,
                            ColorUtil.clamp255(r1 + lvl),
                            ColorUtil.clamp255(g1 + lvl),
                            ColorUtil.clamp255(b1 + lvl));
                }
            }
        }
    }

    public static void adjustContrast(float value) {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        // Contrast pivots around 128: value 2 maps 64 to 0 and 192 to 255.
        final double operatorMB = 128f - 128f * value;
        double operatorM = operatorMB;
        int r, g, b, a;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    c = src[ImageBuffer.index(x, y)];
                    a = ColorUtil.alpha(c);
                    r = ColorUtil.red(c);
                    g = ColorUtil.green(c);
                    b = ColorUtil.blue(c);
                    dst[x + y * w] = ColorUtil.argb(a,
                            ColorUtil.clamp255((int) (r * value + operatorM)),
                            ColorUtil.clamp255((int) (g * value + operatorM)),
                            ColorUtil.clamp255((int) (b * value + operatorMB)));
                }
            }
        }
    }

    public static void shiftChannels(int x, int y, int z) {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int a, r1, g1, b1, nr, ng, nb;

        for (int cy = 0; cy < h; cy++) {
            for (int cx = 0; cx < w; cx++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(cx, cy))) {
                    c = src[ImageBuffer.index(cx, cy)];
                    a = ColorUtil.alpha(c);
                    r1 = ColorUtil.red(c);
                    g1 = ColorUtil.green(c);
                    b1 = ColorUtil.blue(c);
                    nr = ColorUtil.clamp255(r1 + x);
                    ng = ColorUtil.clamp255(g1 + y);
                    nb = ColorUtil.clamp255(b1 + z);
                    dst[cx + cy * ImageBuffer.width] = ColorUtil.argb(a, nr, ng, nb);
                }
            }
        }
    }

    /**
     * 3x3 sharpen kernel whose weights sum to 1, so flat regions keep their colour; neighbours
     * outside the image are replaced by the centre cell.
     */
    public static void sharpen(float sharpness) {
        int outPixel;
        int rsum, gsum, bsum, dst;
        int x, y;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, body = ImageBuffer.data;

        final float kernel[] = {
            -sharpness / 8, -sharpness / 8, -sharpness / 8,
            -sharpness / 8, sharpness + 1, -sharpness / 8,
            -sharpness / 8, -sharpness / 8, -sharpness / 8
        };

        outPixel = 0;

        for (int yy = 0; yy < h; yy++) {
            for (int xx = 0; xx < w; xx++) {
                // sample kernel
                int k;

                float rs, gs, bs, as;
                int sx, sy;
                float kv;
                rs = 0;
                gs = 0;
                bs = 0;
                as = 0;

                for (y = -1; y <= 1; y++) {
                    sy = yy + y;
                    if (sy < 0 || sy >= h) {
                        sy = (yy + h) % h;
                    }
                    k = 3 * (y + 1) + 1;

                    for (x = -1; x <= 1; x++) {
                        kv = kernel[k + x];
                        if (kv == 0) {
                            continue;
                        }
                        sx = xx + x;
                        if (sx < 0 || sx >= w) {
                            sx = (xx + w) % w;
                        }
                        dst = src[ImageBuffer.index(sx, sy)];

                        as += kv * ColorUtil.alpha(dst);
                        rs += kv * ColorUtil.red(dst);
                        gs += kv * ColorUtil.green(dst);
                        bs += kv * ColorUtil.blue(dst);
                    }
                }

                rsum = ColorUtil.clamp255((int) (as + 0.5));
                gsum = ColorUtil.clamp255((int) (rs + 0.5));
                bsum = ColorUtil.clamp255((int) (gs + 0.5));
                dst = ColorUtil.clamp255((int) (bs + 0.5));

                if (canvas.isSelectedIndex(ImageBuffer.index(xx, yy))) {
                    // outPixel walks the output row-major in step with (xx, yy), so it equals xx +
                    // yy * w.
                    body[outPixel] = ColorUtil.argb(rsum, gsum, bsum, dst);
                }

                outPixel++;
            }
        }
    }

    public static void posterize(int lvl) {
        int c;
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int a, r1, g1, b1, nr, ng, nb;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    c = src[ImageBuffer.index(x, y)];
                    a = ColorUtil.alpha(c);
                    r1 = ColorUtil.red(c);
                    g1 = ColorUtil.green(c);
                    b1 = ColorUtil.blue(c);
                    // Rounds each channel down to a multiple of lvl: with lvl 32, 200 becomes 192.
                    // lvl must not be zero.
                    nr = r1 - (r1 % lvl);
                    ng = g1 - (g1 % lvl);
                    nb = b1 - (b1 % lvl);
                    dst[x + y * w] = ColorUtil.argb(a, nr, ng, nb);
                }
            }
        }
    }

    public static void setAlpha(int lvl) {
        final int w = ImageBuffer.width, h = ImageBuffer.height;
        final int[] src = canvas.pixels, dst = ImageBuffer.data;
        int na, a;

        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if (canvas.isSelectedIndex(ImageBuffer.index(x, y))) {
                    a = ColorUtil.alpha(src[ImageBuffer.index(x, y)]);
                    na = ColorUtil.clamp255(a + lvl);
                    // Keeps the colour bits already in the destination and replaces only alpha,
                    // computed from the source alpha plus lvl and clamped.
                    dst[x + y * w] = (dst[x + y * w] & 0x00FFFFFF) | (na << 24);
                }
            }
        }
    }
}
