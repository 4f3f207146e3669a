/*
 * Builds an album on disk for the Util tests. The constructor lays out a "My Trips" album, an
 * output folder and a skin folder under the given folder, writes the listed files, then makes the
 * engine. util() creates Util lazily, so tests can change engine fields and skin variables before
 * the first call to util(), get() or at(). get walks the object tree by file name, and at
 * additionally makes a folder the current page.
 */
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;

/**
 * An album of drawn images and plain files in a temporary folder, with Util created on the
 * host's stand-in as AlbumExample creates it. A file is "name", "name.jpg" (64x48) or
 * "name.jpg:WxH"; a name ending in "/" is an empty folder, and a "name.url" is a web location.
 */
final class TestAlbum {
    final File album, out, skin;
    final AlbumBean engine;
    private Util util;

    TestAlbum(File tmp, String... files) throws IOException {
        album = new File(tmp, "My Trips");
        out = new File(tmp, "out");
        skin = new File(tmp, "skin");
        album.mkdirs();
        out.mkdirs();
        skin.mkdirs();
        for (String spec : files) {
            String[] parts = spec.split(":");
            File f = new File(album, parts[0]);
            // Parents are made first so nested specs such as "Sub/Deep/e.jpg" work. For "Empty/",
            // File drops the slash, so the parent is the album itself.
            f.getParentFile().mkdirs();
            if (spec.endsWith("/")) {
                f.mkdirs();
            } else if (parts[0].endsWith(".jpg")) {
                String[] size = (parts.length > 1 ? parts[1] : "64x48").split("x");
                image(f, Integer.parseInt(size[0]), Integer.parseInt(size[1]));
            } else {
                // Plain files hold "file " plus their name, so "notes.txt" gets 14 bytes, which
                // the caption test reads back as "14.00 B".
                Files.writeString(f.toPath(), parts[0].endsWith(".url") ? "URL=https://example.org/" : "file " + parts[0]);
            }
        }
        // The engine is made only after every file exists.
        engine = new AlbumBean(album, out, skin);
    }

    static void image(File f, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Red grows with x and green with y, over a fixed blue. For example, at x=32 of
                // 64, red is 255*32/64 = 127.
                img.setRGB(x, y, new Color(255 * x / w, 255 * y / h, 128).getRGB());
            }
        }
        ImageIO.write(img, "jpg", f);
    }

    /** Util, created once, on the first call: set the engine and skin variables before it. */
    Util util() {
        if (util == null) {
            util = new Util(engine);
        }
        return util;
    }

    /** The object at a path below the album, such as "Sub/a.jpg"; "" is the root. */
    AlbumObject get(String path) {
        // This goes through util(), so the first get already creates Util; variables must be set
        // before it.
        AlbumObject ao = util().rootFolder;
        for (String name : path.isEmpty() ? new String[0] : path.split("/")) {
            // Names are matched with their extension. A missing name throws
            // NoSuchElementException.
            ao = ao.getChildren().stream().filter(c -> c.getName().equals(name)).findFirst().orElseThrow();
        }
        return ao;
    }

    /** Makes the folder at path the page being generated, as the host's page loop does. */
    Util at(String path) {
        engine.setCurrentFolder(get(path));
        return util();
    }
}
