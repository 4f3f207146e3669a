/* Stand-in for the album generator that loads Util: an image filter that AlbumImage applies. */
package se.dradedex.imaging;

import java.awt.image.BufferedImage;

public interface ImageFilter {
    BufferedImage filter(BufferedImage image);
}
