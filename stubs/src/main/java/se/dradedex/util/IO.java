/* Stand-in for the album generator that loads Util: its file and name helpers. */
package se.dradedex.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class IO {

    /**
     * Encodes a whole path or URL, which may be encoded already: letters, digits, -._~ / : and %
     * stay as they are, and every other character is percent-encoded as UTF-8.
     */
    public static String urlEncode(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xff);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-._~/:%".indexOf(c) >= 0) {
                sb.append(c);
            } else {
                sb.append(String.format("%%%02X", b & 0xff));
            }
        }
        return sb.toString();
    }

    public static String relativePath(File from, File to) {
        try {
            String p = from.getCanonicalFile().toPath().relativize(to.getCanonicalFile().toPath()).toString();
            return p.isEmpty() ? "./" : p.replace(File.separatorChar, '/');
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    public static void copyFile(File src, File dst) throws IOException {
        copyFile(src, dst, false);
    }

    /** keepDate gives the copy the source's modification time. */
    public static void copyFile(File src, File dst, boolean keepDate) throws IOException {
        File target = dst.isDirectory() ? new File(dst, src.getName()) : dst;
        if (keepDate) {
            Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
        } else {
            Files.copy(src.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String webSafe(String name) {
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /** Copies the files of src into dst, and with recursive its subfolders too. */
    public static void copyDirectoryContent(File src, File dst, boolean recursive) throws IOException {
        File[] files = src.listFiles();
        if (files == null) {
            throw new IOException("Not a folder: " + src);
        }
        for (File f : files) {
            File target = new File(dst, f.getName());
            if (!f.isDirectory()) {
                copyFile(f, target, true);
            } else if (recursive) {
                target.mkdirs();
                copyDirectoryContent(f, target, true);
            }
        }
    }
}
