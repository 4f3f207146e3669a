/*
 * Stand-in for the album generator that loads Util: its crop filter. The crop is centred across,
 * and the y weight sets the share of the spare height above it.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;

import se.dradedex.imaging.ImageFilter;

public class CropFilter implements ImageFilter {
    private Dimension bounds;
    private float yWeight = 0.5f;

    public void setBounds(Dimension bounds) {
        this.bounds = bounds;
    }

    public void setYWeight(float yWeight) {
        this.yWeight = yWeight;
    }

    @Override
    public BufferedImage filter(BufferedImage image) {
        int w = Math.min(bounds.width, image.getWidth());
        int h = Math.min(bounds.height, image.getHeight());
        int x = (image.getWidth() - w) / 2;
        int y = Math.round((image.getHeight() - h) * yWeight);
        return image.getSubimage(x, y, w, h);
    }
}
