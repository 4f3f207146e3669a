/*
 * Stand-in for the album generator that loads Util: the base class of a skin's compiled code,
 * with the engine's state that the skin reads.
 */
package se.dradedex.milenix;

import java.io.File;
import java.util.Locale;
import java.util.ResourceBundle;

public class CompiledBase {
    public AlbumBean engine;
    public AlbumObject rootFolder;
    public ResourceBundle texts;
    public String style;
    public int rows;
    public int cols;
    public StatusWindow window;
    public File resDirectory;
    public File skinDirectory;
    public File rootOutputDirectory;
    public LicenseManager licenseManager = new LicenseManager();

    public CompiledBase(AlbumBean engine) {
        this.engine = engine;
        rootFolder = engine.rootFolder;
        style = engine.style;
        rows = engine.rows;
        cols = engine.cols;
        rootOutputDirectory = engine.outputDirectory;
        skinDirectory = engine.skinDirectory;
        resDirectory = new File(rootOutputDirectory, "res");
        texts = ResourceBundle.getBundle("se.dradedex.milenix.texts",
                new Locale(Config.getConfig().getInterpretedLanguage()));
    }

    /** The context of the page being made: "level", "outputDirectory" or "rootPath". */
    public Object get(String name) {
        return engine.getCurrentFolder().getVars().get(name);
    }
}
