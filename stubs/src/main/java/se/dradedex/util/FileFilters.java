/*
 * Stand-in for the album generator that loads Util: file-type icons. The stand-in ships no icon
 * set, so a file type has an icon only when the folder named by the system property
 * "album.icons" holds "<extension>.png".
 */
package se.dradedex.util;

import java.io.File;

public class FileFilters {

    public static File getIconFor(File f) {
        String dir = System.getProperty("album.icons");
        String name = f.getName();
        File icon = new File(dir == null ? "" : dir, name.substring(name.lastIndexOf('.') + 1).toLowerCase() + ".png");
        return dir != null && icon.isFile() ? icon : null;
    }
}
