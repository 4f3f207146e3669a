/* Stand-in for the album generator that loads Util: its blur filter, a box blur of the radius. */
import java.awt.image.BufferedImage;

import se.dradedex.imaging.ImageFilter;

public class BlurFilter implements ImageFilter {
    private int radius;

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public BufferedImage filter(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
        pixels = blur(blur(pixels, w, h, 1, w), h, w, w, 1);
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        out.setRGB(0, 0, w, h, pixels, 0, w);
        return out;
    }

    /** Averages each of `lines` lines of `length` pixels over the radius; step and stride walk them. */
    private int[] blur(int[] src, int length, int lines, int step, int stride) {
        int[] dst = new int[src.length];
        for (int line = 0; line < lines; line++) {
            int base = line * stride;
            for (int i = 0; i < length; i++) {
                int from = Math.max(0, i - radius), to = Math.min(length - 1, i + radius);
                long[] sum = new long[4];
                for (int j = from; j <= to; j++) {
                    int p = src[base + j * step];
                    for (int c = 0; c < 4; c++) {
                        sum[c] += (p >>> (c * 8)) & 0xff;
                    }
                }
                int n = to - from + 1, p = 0;
                for (int c = 0; c < 4; c++) {
                    p |= (int) (sum[c] / n) << (c * 8);
                }
                dst[base + i * step] = p;
            }
        }
        return dst;
    }
}
