/*
 * Stand-in for the album generator that loads Util: the engine over one album folder, one output
 * folder and one skin folder. It builds the album tree, holds the settings Util reads with plain
 * defaults and the skin variables that its caller fills, and knows the folder being generated.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.script.ScriptException;

import se.dradedex.tags.ElementException;

public class AlbumBean {
    final File outputDirectory;
    final File skinDirectory;
    final AlbumObject rootFolder;
    private final Map<String, Object> skinVariables = new HashMap<>();
    private final SkinProperties skinProperties;
    private AlbumObject currentFolder;

    final String style = "Light.css";
    public int rows = 3;
    public int cols = 4;
    public boolean excludeBacklinks = false;
    public boolean widgetInjection = false;

    public AlbumBean(File albumDirectory, File outputDirectory, File skinDirectory) {
        this.outputDirectory = outputDirectory;
        this.skinDirectory = skinDirectory;
        this.skinProperties = new SkinProperties(skinDirectory);
        rootFolder = new AlbumObject(albumDirectory, null);
        rootFolder.computeVars(this, 0);
        currentFolder = rootFolder;
    }

    /** Sets the folder whose pages are being made; CompiledBase.get reads its context. */
    public void setCurrentFolder(AlbumObject folder) {
        currentFolder = folder;
    }

    AlbumObject getCurrentFolder() {
        return currentFolder;
    }

    public Map getSkinVariables() {
        return skinVariables;
    }

    public SkinProperties getSkinProperties() {
        return skinProperties;
    }

    public String getPageExtension() {
        return ".html";
    }

    public String getIndexPageName() {
        return "index";
    }

    public String getThumbnailDirectory() {
        return "thumbs";
    }

    public String getSlideDirectory() {
        return "slides";
    }

    public boolean isUrlEncode() {
        return true;
    }

    public String getImageLinking() {
        return "LinkScaled";
    }

    public boolean isCopyOriginals() {
        return false;
    }

    public boolean isSlides() {
        return true;
    }

    public boolean isWidgetInjection() {
        return widgetInjection;
    }

    public boolean isExcludeBacklinks() {
        return excludeBacklinks;
    }

    public String getDateFormat() {
        return "yyyy-MM-dd";
    }

    /**
     * Expands ${name} from the current folder's variables, then the skin variables. An unknown
     * name is a script error, and an unterminated ${ an element error.
     */
    public String processTemplate(String text) throws ElementException, ScriptException {
        StringBuilder sb = new StringBuilder();
        int from = 0, i;
        while ((i = text.indexOf("${", from)) >= 0) {
            int end = text.indexOf('}', i);
            if (end < 0) {
                throw new ElementException("Unterminated ${ in: " + text);
            }
            String name = text.substring(i + 2, end);
            Object value = currentFolder.getVars().get(name);
            if (value == null) {
                value = skinVariables.get(name);
            }
            if (value == null) {
                throw new ScriptException("Unknown variable: " + name);
            }
            sb.append(text, from, i).append(value);
            from = end + 1;
        }
        return sb.append(text.substring(from)).toString();
    }
}
