/*
 * Stand-in for the album generator that loads Util: an image read with ImageIO, scaled, filtered
 * and saved. No user filters are set, so applyFilters leaves the image as it is.
 */
package se.dradedex.milenix;

import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import se.dradedex.imaging.ImageFilter;

public class AlbumImage {
    private final BufferedImage image;

    public AlbumImage(AlbumObject ao) throws IOException {
        this(read(ao.getFile()));
    }

    public AlbumImage(File file, AlbumBean engine) throws IOException {
        this(read(file));
    }

    private AlbumImage(BufferedImage image) {
        this.image = image;
    }

    private static BufferedImage read(File file) throws IOException {
        BufferedImage image = ImageIO.read(file);
        if (image == null) {
            throw new IOException("Not a decodable image: " + file);
        }
        return image;
    }

    public BufferedImage getImage() {
        return image;
    }

    public AlbumImage applyFilters(int stage) {
        return this;
    }

    /** Keeps the aspect ratio inside the box; Integer.MAX_VALUE leaves that side free. */
    public AlbumImage scaleToFit(Dimension box) {
        double scale = Math.min((double) box.width / image.getWidth(), (double) box.height / image.getHeight());
        int w = Math.max(1, (int) Math.round(image.getWidth() * scale));
        int h = Math.max(1, (int) Math.round(image.getHeight() * scale));
        BufferedImage scaled = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, w, h, null);
        g.dispose();
        return new AlbumImage(scaled);
    }

    public AlbumImage applyFilter(ImageFilter filter) {
        return new AlbumImage(filter.filter(image));
    }

    /** Writes in the format of the file's extension; JPEG gets no alpha. */
    public void saveImage(File file) throws IOException {
        String name = file.getName();
        String format = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        BufferedImage out = image;
        if (format.equals("jpg") || format.equals("jpeg")) {
            out = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics2D g = out.createGraphics();
            g.drawImage(image, 0, 0, java.awt.Color.WHITE, null);
            g.dispose();
        }
        if (!ImageIO.write(out, format, file)) {
            throw new IOException("No writer for " + format);
        }
    }
}
