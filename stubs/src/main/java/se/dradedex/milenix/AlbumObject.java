/*
 * Stand-in for the album generator that loads Util: one file or folder of the album, with the
 * variables the host computes for it from the file.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import se.dradedex.util.IO;
import se.dradedex.util.Scope;

public class AlbumObject {
    private final File file;
    private final AlbumObject parent;
    private final Category category;
    private final String webName;
    private final List<AlbumObject> children = new ArrayList<>();
    private final Scope vars = new Scope();
    private final AlbumObjectProperties properties;

    /** The properties are kept beside the source, hidden: the folder's, and each file's. */
    AlbumObject(File file, AlbumObject parent) {
        this.file = file;
        this.parent = parent;
        this.category = categoryOf(file);
        this.webName = file.getName();
        properties = new AlbumObjectProperties(isFolder() ? new File(file, ".album.properties")
                : new File(file.getParentFile(), "." + webName + ".properties"));
        if (isFolder()) {
            File[] files = file.listFiles((dir, name) -> !name.startsWith("."));
            Arrays.sort(files);
            for (File f : files) {
                children.add(new AlbumObject(f, this));
            }
        }
    }

    private static Category categoryOf(File f) {
        String ext = f.getName().substring(f.getName().lastIndexOf('.') + 1).toLowerCase();
        if (f.isDirectory()) return Category.folder;
        if (ext.matches("jpe?g|png|gif|tiff?|bmp")) return Category.image;
        if (ext.matches("mp4|mov|avi|wmv|m4v|mkv|webm")) return Category.video;
        if (ext.matches("mp3|m4a|wav|ogg|flac|aac")) return Category.audio;
        if (ext.equals("html")) return Category.webPage;
        if (ext.equals("url") && address(f) != null) return Category.webLocation;
        return Category.other;
    }

    /** The address a .url file holds: its URL= line, or else its first line. */
    private static String address(File f) {
        try {
            String first = null;
            for (String line : Files.readAllLines(f.toPath())) {
                line = line.trim();
                if (line.startsWith("URL=")) return line.substring(4);
                if (first == null && !line.isEmpty()) first = line;
            }
            return first != null && first.contains("://") ? first : null;
        } catch (IOException e) {
            return null;
        }
    }

    /** Computes the variables of this object and its children, as the host does before a build. */
    void computeVars(AlbumBean engine, int level) {
        String name = file.getName();
        String label = name.contains(".") && !isFolder() ? name.substring(0, name.lastIndexOf('.')) : name;
        vars.put("fileName", webName);
        vars.put("label", label);
        vars.put("title", label);
        vars.put("fileSize", file.length());
        String page = engine.getPageExtension();
        String base = webName.contains(".") ? webName.substring(0, webName.lastIndexOf('.')) : webName;
        if (isFolder()) {
            vars.put("folder", Boolean.TRUE);
            vars.put("level", level);
            vars.put("outputDirectory", new File(engine.outputDirectory, getPathFromRoot()));
            vars.put("rootPath", level == 0 ? "." : "..".concat("/..".repeat(level - 1)));
            vars.put("closeupPath", path(engine, webName + "/" + engine.getIndexPageName() + page));
            int imageNum = 0;
            for (AlbumObject child : children) {
                if (child.category == Category.image) {
                    child.vars.put("imageNum", ++imageNum);
                }
                child.computeVars(engine, level + 1);
            }
            AlbumObject rep = getRepresentingAlbumObject(true);
            if (rep != null) {
                String repFolder = rep.getParent().getPathFromRoot().substring(getPathFromRoot().length());
                if (parent == null && !repFolder.isEmpty()) {
                    repFolder = "/" + repFolder;
                }
                vars.put("thumbPath", path(engine, webName + repFolder + "/" + engine.getThumbnailDirectory() + "/" + rep.thumbName()));
            }
        } else if (category == Category.webPage) {
            vars.put("closeupPath", path(engine, webName));
        } else {
            vars.put("thumbPath", path(engine, engine.getThumbnailDirectory() + "/" + thumbName()));
            if (category == Category.webLocation) {
                vars.put("closeupPath", address(file));
            } else {
                vars.put("closeupPath", path(engine, engine.getSlideDirectory() + "/" + base + page));
                vars.put("imagePath", path(engine, engine.getSlideDirectory() + "/" + webName));
                vars.put("originalPath", path(engine, webName));
            }
        }
    }

    /** A link path, URL-encoded when the engine encodes. */
    private static String path(AlbumBean engine, String p) {
        return engine.isUrlEncode() ? IO.urlEncode(p) : p;
    }

    /** The thumbnail's name: a web location's base name + .jpg, else the name with the extension of its image. */
    private String thumbName() {
        if (category == Category.webLocation) {
            return webName.substring(0, webName.lastIndexOf('.')) + ".jpg";
        }
        return webName.replaceAll("\\.gif$", ".png").replaceAll("\\.(tif|bmp|mov|avi|mp4|thm|wmv)$", ".jpg");
    }

    public AlbumObjectProperties getProperties() {
        return properties;
    }

    public String getName() {
        return file.getName();
    }

    public String getWebName() {
        return webName;
    }

    public Category getCategory() {
        return category;
    }

    public Scope getVars() {
        return vars;
    }

    public List<AlbumObject> getChildren() {
        return children;
    }

    public boolean isIncluded() {
        return true;
    }

    public boolean isHidden() {
        return false;
    }

    public boolean isFolder() {
        return category == Category.folder;
    }

    public AlbumObjectMetadata getMetadata() {
        return isFolder() ? null : new AlbumObjectMetadata(this);
    }

    public long getLastModified() {
        return file.lastModified();
    }

    public File getFile() {
        return file;
    }

    public AlbumObject getParent() {
        return parent;
    }

    /** The first image, video, audio or other file; with deep, also one found in a subfolder. */
    public AlbumObject getRepresentingAlbumObject(boolean deep) {
        for (AlbumObject ao : children) {
            if (ao.category == Category.image || ao.category == Category.video
                    || ao.category == Category.audio || ao.category == Category.other) {
                return ao;
            }
        }
        for (AlbumObject ao : children) {
            AlbumObject rep = deep && ao.isFolder() ? ao.getRepresentingAlbumObject(true) : null;
            if (rep != null) {
                return rep;
            }
        }
        return null;
    }

    public AlbumObject getRepresentingAlbumObject() {
        return getRepresentingAlbumObject(true);
    }

    public String getPathFromRoot() {
        return parent == null ? "" : (parent.parent == null ? "" : parent.getPathFromRoot() + "/") + webName;
    }

    public String getTitle() {
        return String.valueOf(vars.get("title"));
    }

    public String getComment() {
        Object comment = vars.get("comment");
        return comment == null ? "" : comment.toString();
    }

    public boolean isWithin(AlbumObject folder) {
        for (AlbumObject ao = this; ao != null; ao = ao.parent) {
            if (ao == folder) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return getPathFromRoot();
    }
}
