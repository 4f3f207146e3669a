/*
 * Helpers that skin templates call while an album is being generated. At construction the field
 * initializers copy skin variables and engine settings, such as page extension, folder names, base
 * path, language and licence state. The methods then do string, URL, colour, date, template and
 * metadata work, and also write files into the output tree: merged scripts, a search index, folder
 * images, extra image sizes and zip archives. The tree walkers go through an AlbumObject's
 * children, skip objects that are not included, and usually recurse only into folders that are not
 * hidden. Long jobs pair updateStatus with revertStatus, and the search index needs startSearch,
 * then per page startPageSearch, addSearchItem and stopPageSearch, then stopSearch.
 */
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Collator;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.logging.Level;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.script.ScriptException;

import se.dradedex.imaging.exif.ImageInfoFormatter;
import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.AlbumObjectMetadata;
import se.dradedex.milenix.AlbumObjectProperties;
import se.dradedex.milenix.Category;
import se.dradedex.milenix.CategoryCounters;
import se.dradedex.milenix.CompiledBase;
import se.dradedex.milenix.Config;
import se.dradedex.milenix.MileNix;
import se.dradedex.milenix.MileNixUtilities;
import se.dradedex.milenix.SignInManager;
import se.dradedex.milenix.SkinProperties;
import se.dradedex.milenix.Widget;
import se.dradedex.tags.ElementException;
import se.dradedex.util.FileFilters;
import se.dradedex.util.FormattedDate;
import se.dradedex.util.IO;
import se.dradedex.util.Scope;

/**
 * Uses inherited members that are not declared here: engine, rootFolder, window, texts,
 * resDirectory, skinDirectory, rootOutputDirectory, style, rows, cols, licenseManager and get().
 */
public class Util extends CompiledBase {
    /**
     * Only passes the engine up. All fields below are then set in declaration order, right after
     * the base constructor returns, so their initializers can already use engine.
     */
    public Util(AlbumBean engine) {
        super(engine);
    }
    
    /**
     * Raw skin variable map. Templates, shop settings, the upload path and debug names are read
     * from it, and getObject falls back to it when an object's own scope has no value for a name.
     */
    private final Map skinVars = engine.getSkinVariables();
    /**
     * Labels stay on unless the variable is exactly Boolean.FALSE, so a missing value or a string
     * value keeps them shown.
     */
    private final boolean showMetaLabel = (!Boolean.FALSE.equals(skinVars.get("showPhotoDataLabel")));
    private final String photoDataTemplate = (String)skinVars.get("photoDataTemplate");
    /**
     * Goes between items when getPhotoData is not wrapping each item in an element, and is cut off
     * again after the last item.
     */
    private final String photoDataSep = " &nbsp; &middot; &nbsp; ";
    private final String thumbCaptionTemplate = (String)skinVars.get("thumbCaptionTemplate");
    private final String imgCaptionTemplate = (String)skinVars.get("imgCaptionTemplate");
    private final SkinProperties sp = engine.getSkinProperties();
    /**
     * Both the shop id and the currency must be non-blank; otherwise getShop returns an empty
     * string for every object.
     */
    private final boolean shopValid = (!isEmpty(skinVars.get("shopId")) && !isEmpty(skinVars.get("shopCurrency")));
    private final boolean isFixedShapeThumbs = Boolean.TRUE.equals(skinVars.get("fixedShapeThumbs"));
    public String pageExt = engine.getPageExtension();
    public String indexPageName = engine.getIndexPageName();
    /**
     * The base name joined to the extension, for example index plus .html gives index.html.
     * Breadcrumbs, menus and pagination all link to this name.
     */
    public String indexName = indexPageName+pageExt;
    public String thumbsDir = engine.getThumbnailDirectory();
    public String slidesDir = engine.getSlideDirectory();
    public boolean isUrlEncode = engine.isUrlEncode();
    /**
     * Must stay below skinVars, because getBasePath reads the upload path from that map during
     * initialization.
     */
    public String basePath = getBasePath();
    /**
     * Only a base path starting with https: selects https:. A relative path or an empty one
     * selects http:.
     */
    public String pageProtocol = (basePath.startsWith("https:"))?"https:":"http:";
    public boolean linkOriginals = engine.getImageLinking().equals("LinkOriginals");
    public boolean copyOriginals = engine.isCopyOriginals();
    public boolean makeSlides = engine.isSlides();
    public String skinVersion = sp.getProperty("version", "0.0");
    public String skinName = sp.getProperty("title", "");
    public String skinLink = sp.getProperty("homePage", "https://milenix.net/skins/skin/"+skinName);
    /**
     * style holds the selected style file name; only the text before the first dot is kept, so
     * Dark.css gives Dark.
     */
    public String styleName = style.substring(0,style.indexOf("."));
    /**
     * A whole number from 0 to 999, drawn once for each Util instance.
     */
    public String uniqueID = String.valueOf((int)Math.floor(Math.random()*1000));
    public String fotomotoAid = "&aid=YOUR_FOTOMOTO_AID";
    /**
     * True only when the Category enum has a constant named webLocation.
     */
    public boolean webLocationSupport = checkCategorySupport("webLocation");
    /**
     * lang, locale and collator must stay in this order: getLoc maps lang to a locale string, and
     * getCollator needs both.
     */
    public String lang = getLang();
    public String locale = getLoc(lang);
    public Collator collator = getCollator(lang,locale);
    
    /**
     * Falls back to en when no Config instance is available; otherwise uses the interpreted
     * language from the config.
     */
    private String getLang() {
        Config config = Config.getConfig();
        if (config != null) return config.getInterpretedLanguage();
        else return "en";
    }
    /**
     * Looks up the enum constant by name rather than referring to it directly, so the check
     * compiles and runs whether or not the constant exists.
     */
    private boolean checkCategorySupport(String cn) {
        for (Category c : Category.values()) {
            if (c.name().equals(cn)) {
                return true;
            }
        }
        return false;
    }
    /**
     * The full locale string, such as sv_SE, is passed unchanged as the country argument. If
     * either argument is null, the Locale constructor throws NullPointerException and the default
     * collator is used instead.
     */
    private Collator getCollator(String lang, String locale) {
        Locale loc;
        try {
            loc = new Locale(lang,locale);
        }
        catch (NullPointerException e) {
            return Collator.getInstance();
        }
        return Collator.getInstance(loc);
    }
    
    /**
     * A rows value of 0 means one page with no paging. Otherwise the page holds cols times rows
     * items, so 4 columns by 3 rows gives 12; getIndexName divides positions by this number.
     */
    public int imagesPerPage = (rows == 0)?Integer.MAX_VALUE:(cols*rows);
    
    /**
     * Files.notExists returns false when existence can't be determined, so such a path counts as
     * existing here. File.exists is used when toPath is not available at run time.
     */
    public boolean exists(File f) {
        try {
            Path p = f.toPath();
            return !Files.notExists(p);
        }
        catch (NoSuchMethodError e) {
            return f.exists();
        }
    }

    /**
     * Stack of earlier status-bar texts. updateStatus pushes onto it and revertStatus pops from
     * it, so nested jobs give their caller's text back.
     */
    private final ArrayList<String> statusStack = new ArrayList<String>();
    
    /**
     * Saves the current status text before showing s. Every call needs one matching revertStatus,
     * or the stack gets out of step. Nothing happens when there is no window.
     */
    private void updateStatus(String s) {
        if (window != null) {
            statusStack.add(window.statusBar.getText());
            window.statusBar.setText(s);
        }
    }
    
    /**
     * Shows the most recently saved text again and removes it from the stack; when the stack is
     * empty, the bar is cleared.
     */
    private void revertStatus() {
        if (window != null) {
            if (statusStack.isEmpty()) {
                window.statusBar.setText("");
            } else {
                window.statusBar.setText(statusStack.get(statusStack.size()-1));
                statusStack.remove(statusStack.size()-1);
            }
        }
    }
    
    /**
     * For a missing property, String.valueOf gives the text null, and that parses to false. Only a
     * property set to true, in any letter case, makes this return true.
     */
    public boolean isHeadless() {
        Object o = System.getProperties().get("java.awt.headless");
        String s = String.valueOf(o);
        return ((s != null) && Boolean.parseBoolean(s));
    }
    
    
    /**
     * Headless runs report no widgets. Otherwise widgets count only when the user is signed in,
     * widget injection is on, and the stored list has at least one active widget or has never been
     * stored.
     */
    public boolean hasWidgets() {
        if (isHeadless()) {
            return false;
        }
        AlbumObjectProperties props = rootFolder.getProperties();
        
        if (SignInManager.getInstance().isSignedIn() && engine.isWidgetInjection()) {
            
            List<Widget> widgets = (List<Widget>)props.get("widgets");
            // A null list means the widget settings were never saved for the root folder, and in
            // that case widgets are assumed to exist.
            if (widgets == null) {
                MileNix.logger.log(Level.FINE, "Widgets panel not yet visited. Assume widgets exists.");
                return true;
            }
            // An ExceptionInInitializerError while reading the widgets is logged, and the method
            // then falls through to return false.
            try {
                for (Widget widget : widgets) {
                    if (Boolean.TRUE.equals(widget.getActive())) {
                        return true;
                    }
                }
            } catch (ExceptionInInitializerError e) {
                MileNix.logger.log(Level.FINE, "Couldn't get the widgets.", e);
            }
        } else {
            MileNix.logger.log(Level.FINE, "Not signed in, or no widget injection is used. Assume no widgets.");
            return false;
        }
        return false;
    }
    
    /**
     * Result examples: a blank upload path gives the album URL, encoded; /albums/ is kept as it
     * is; /albums with a root folder named Trip gives /albums/Trip/.
     */
    private String getBasePath() {
        String s = (String)skinVars.get("uploadPath");
        if (isEmpty(s)) {
            s = IO.urlEncode((String)rootFolder.getProperties().get("albumURL", ""));
        } else if (!s.endsWith("/")) {
            s = s + "/" + IO.urlEncode(rootFolder.getName()) + "/";
        }
        return s;
    }
    
    /**
     * Writes to standard output instead of the logger; either argument may be null and is then
     * skipped.
     */
    public void log(String s, Throwable e) {
        if (s != null) System.out.println(s);
        if (e != null) e.printStackTrace(System.out);
    }
    
    /**
     * Prints the variables named by the skin variable debugVars, if it is set.
     */
    public void debug(AlbumObject ao) {
        String v = getString(skinVars.get("debugVars"));
        if (v != null) debug(ao, v);
    }
    
    /**
     * Names are split on commas and not trimmed, so a space after a comma becomes part of the next
     * name, which then usually prints null.
     */
    public void debug(AlbumObject ao, String names) {
        if (isEmpty(names)) return;
        String[] ns = names.split(",");
        if (ns.length > 0) {
            System.out.println("\n------------------------------------------------------------------------------------ debug: "+getString(ao, "fileName"));
            for (String n : ns) {
                String s;
                System.out.println(n+" = "+((s = getString(ao, n)) != null ? s : "null"));
            }
        }
    }
    
    /**
     * A blank pattern falls back to the engine's date format. SimpleDateFormat throws
     * IllegalArgumentException on an invalid pattern.
     */
    private DateFormat getDateFormat(String def) {
        if (isEmpty(def)) {
        	def = engine.getDateFormat();
        }
        return new SimpleDateFormat(def);
    }
    
    /**
     * Null, or a value whose toString is empty or only whitespace, counts as empty. For any other
     * value, what decides is its toString text.
     */
    public boolean isEmpty(Object o) {
        return (o == null || o.toString().trim().equals(""));
    }
    /**
     * Only Boolean.TRUE passes; a string such as "true" does not.
     */
    public boolean isTrue(Object o) {
        return (o != null && Boolean.TRUE.equals(o));
    }
    
    
    /**
     * Works the opposite way to urlEncode: it encodes only when the engine is not already
     * URL-encoding names, so a name ends up encoded exactly once. %23 goes back to # so that a
     * fragment marker survives.
     */
    public String urlEncodeFix(String s) {
        return isUrlEncode?s:IO.urlEncode(s).replaceAll("%23", "#");
    }
    /**
     * Encodes only when the engine URL-encodes names; otherwise the text is returned unchanged.
     * Null gives null.
     */
    public String urlEncode(String s) {
        return (s == null)?null:(isUrlEncode?IO.urlEncode(s).replaceAll("%23", "#"):s);
    }
    /**
     * Decodes only when the engine encodes names. The JDK always supports UTF-8, so in practice
     * the catch block never runs.
     */
    public String urlDecode(String s) {
        if (s != null && isUrlEncode) {
            try {
                s = URLDecoder.decode(s,"UTF-8");
            }
            catch (UnsupportedEncodingException e) {
                MileNix.logger.log(Level.WARNING, "Unsupported encoding exception \"{0}\"", s);
            }
            return s;
        } else return s;
    }
    /**
     * When names are not encoded, each single quote gets a backslash so the name can sit inside a
     * single-quoted script string.
     */
    public String urlEncodeSafe(String s) {
        return (s == null)?null:(isUrlEncode?IO.urlEncode(s).replaceAll("%23", "#"):s.replaceAll("\\'","\\\\'"));
    }
    
    /**
     * Maps source extensions to the formats written to the web, for example photo.gif becomes
     * photo.png and clip.mov becomes clip.jpg. The match is case-sensitive, so .GIF is left alone.
     */
    public String fixExtension(String s) {
        return s.replaceAll("\\.gif$",".png").replaceAll("\\.(tif|bmp|mov|avi|mp4|thm|wmv)$",".jpg");
    }
    
    /**
     * Video objects are published as .mp4, so their web name gets that extension; every other
     * category keeps its web name.
     */
    public String getFinalName(AlbumObject ao) {
        if (ao.getCategory() == Category.video) {
            return replaceExt(ao.getWebName(), ".mp4");
        } else {
            return ao.getWebName();
        }
    }
    
    /**
     * A dot at index 0 counts as no extension, so with .html as the page extension, .hidden
     * becomes .hidden.html while a.b.jpg becomes a.b.html.
     */
    public String replaceExt(String s) {
        int i = s.lastIndexOf(".");
        return (i > 0)?s.substring(0, i)+pageExt:s+pageExt;
    }
    public String replaceExt(String s, String nx) {
        int i = s.lastIndexOf(".");
        return (i > 0)?s.substring(0, i)+nx:s+nx;
    }
    /**
     * Returns the text after the last dot without the dot, for example a.tar.gz gives gz. It
     * returns an empty string when there is no dot, or when the only dot is the first character.
     */
    public String getExt(String s) {
        int i = s.lastIndexOf(".");
        return (i > 0)?s.substring(i+1):"";
    }
    
    /**
     * The object's own scope is searched first and the skin variables second; a blank name
     * short-circuits to null.
     */
    public Object getObject(AlbumObject ao, String name) {
        if (isEmpty(name)) return null;
        Object o;
        Scope vars = ao.getVars();
        if ((o = vars.get(name)) == null) {
            if ((o = skinVars.get(name)) == null) {
                return null;
            }
        }
        return o;
    }
    /**
     * The cast needs a String value; any other type in the map throws ClassCastException.
     */
    @SuppressWarnings("unchecked")
    public String getUserVar(String name) {
        return (String)skinVars.get(name);
    }
    /**
     * Same lookup as getObject; the stored value must be a String or null.
     */
    public String getString(AlbumObject ao, String name) {
        return (String)getObject(ao, name);
    }
    private String getString(Object o) {
        return o == null?null:o.toString();
    }
    /**
     * An Integer is returned as it is. Any other value is parsed from its text, and blank or
     * unparsable text gives null, which callers such as processTemplate treat as 0.
     */
    public Integer getInteger(AlbumObject ao, String name) {
        Object o = getObject(ao, name);
        if (o == null) return null;
        if (o instanceof Integer) return (Integer)o;
        String v = String.valueOf(o);
        if (v != null && !isEmpty(v)) {
            try {
                return Integer.valueOf(v);
            }
            catch (NumberFormatException e) {
                MileNix.logger.log(Level.FINE, "Number error \"{0}\"", v);
                return null;
            }
        } else return null;
    }
    /**
     * Null or unparsable text gives 0 and is logged at FINE level.
     */
    public int getInt(String s) {
        if (s != null) {
            try {
                return Integer.parseInt(s);
            }
            catch (NumberFormatException e) {
                MileNix.logger.log(Level.FINE, "Number error \"{0}\"", s);
                return 0;
            }
        }
        return 0;
    }
    /**
     * Null becomes -1, which marks a missing value, unlike getInt(String), which gives 0.
     */
    public int getInt(Integer i) {
        return i==null?-1:i;
    }
    /**
     * Rounds half up, so 2.5 gives 3; null becomes -1.
     */
    public int getInt(Float f) {
        return f==null?-1:Math.round(f);
    }
    /**
     * Same rules as getInteger, but for Long values.
     */
    public Long getLong(AlbumObject ao, String name) {
        Object o = getObject(ao, name);
        if (o == null) return null;
        if (o instanceof Long) return (Long)o;
        String s = String.valueOf(o);
        if (s != null && !isEmpty(s)) {
            try {
                return Long.valueOf(s);
            }
            catch (NumberFormatException e) {
                MileNix.logger.log(Level.FINE, "Number error \"{0}\"", s);
                return null;
            }
        } else return null;
    }
    /**
     * Only a missing name gives null. A blank value or a value that fails to parse gives 0f,
     * unlike getInteger and getLong.
     */
    public Float getFloat(AlbumObject ao, String name) {
        Object o = getObject(ao, name);
        if (o == null) return null;
        if (o instanceof Float) return (Float)o;
        String s = String.valueOf(o);
        if (s != null && !isEmpty(s)) {
            try {
                return Float.valueOf(s);
            }
            catch (NumberFormatException e) {
                MileNix.logger.log(Level.FINE, "Number error \"{0}\"", s);
            }
        }
        return 0f;
    }
    /**
     * Any failure to parse gives 0f instead of null; getRegions relies on the non-null result to
     * take up a region.
     */
    public Float getFloat(Object o) {
        if (o == null) return null;
        if (o instanceof Float) return (Float)o;
        try {
            return Float.valueOf(String.valueOf(o));
        }
        catch (Exception e) {
            MileNix.logger.log(Level.FINE, "Number error \"{0}\"", o.toString());
            return 0f;
        }
    }
    /**
     * Null or unparsable text gives 0f.
     */
    public float getFloatNum(String s) {
        if (s != null) {
            try {
                return Float.parseFloat(s);
            }
            catch (Exception e) {
                MileNix.logger.log(Level.FINE, "Number error \"{0}\"", s);
            }
        }
        return 0f;
    }
    public float getFloatNum(Float d) {
        return d==null?0f:d;
    }
    /**
     * Finds attr inside markup and reads the first run of digits after it. Gives 0 by default when
     * the name is missing.
     */
    public int getAttrAsInt(String code, String attr) {
        return getAttrAsInt(code, attr, 0);
    }
    /**
     * Example: code width="640" height="480" with attr height skips the name and the next
     * character, then skips the quote, then reads 480. A minus sign is skipped, so -5 gives 5; a
     * name that is present but followed by no digits gives 0, not def.
     */
    public int getAttrAsInt(String code, String attr, int def) {
        int i = code.indexOf(attr);
        int l = code.length();
        int n = 0;
        if (i >= 0) {
            i += attr.length()+1;
            while (i < l && !Character.isDigit(code.charAt(i))) i++;
            while (i < l && Character.isDigit(code.charAt(i))) n = n*10+Character.getNumericValue(code.charAt(i++));
            return n;
        }
        else return def;
    }
    
    /**
     * The map must hold a Long under fileSize; a missing entry throws NullPointerException.
     */
    public String getSizeAsString(Map vars) {
        return getSizeAsString(((Long)vars.get("fileSize")).longValue());
    }
    
    /**
     * Built with the default locale's symbols, so the decimal mark follows the machine's locale.
     */
    private static final NumberFormat TWO_DEC = new DecimalFormat("0.00");
    /**
     * Steps through the powers of 1024 and keeps two decimals. For example, 1536 gives 1.50 kB,
     * 1023 gives 1023.00 B, and 3221225472 gives 3.00 GB.
     */
    public String getSizeAsString(long s) {
        double n;
        String p;
        if (s >= 1024*1024*1024) {
            n = s/(1024d*1024*1024); // GB
            p = "GB";
        } else if (s >= 1024*1024) {
            n = s/(1024d*1024); // MB
            p = "MB";
        } else if (s >= 1024) {
            n = s/1024d;// kB
            p = "kB";
        } else {
            n = s;
            p = "B";
        }
        return TWO_DEC.format(n)+" "+p;
    }
    
    /**
     * Compares names, not the constant, so it works whether or not the enum declares webLocation.
     */
    public boolean isWebLocation(Category cat) {
        return cat.name().equals("webLocation");
    }
    
    public boolean isWebLocation(AlbumObject ao) {
        Category cat = ao.getCategory();
        return cat.name().equals("webLocation");
    }
    
    /**
     * These four categories get slide pages and take part in the previous and next links.
     */
    public boolean isSlideImage(Category cat) {
        return (cat == Category.image || cat == Category.video || cat == Category.audio || cat == Category.other);
    }
    
    public boolean isSlideImage(AlbumObject ao) {
        Category cat = ao.getCategory();
        return (cat == Category.image || cat == Category.video || cat == Category.audio || cat == Category.other);
    }
    
    public String getFontSizes() {
        return getFontSizes(1, 3, "40em");
    }
    
    public String getFontSizes(double zoom) {
        return getFontSizes(zoom, 3, "40em");
    }
    
    public String getFontSizes(double zoom, double headlnZoom) {
        return getFontSizes(zoom, headlnZoom, "40em");
    }
    
    /**
     * Builds CSS for body and h1 to h4 text. Body size is zoom times 16 px; headline growth z is
     * headlnZoom minus 1, but at least 0.5. With the defaults (zoom 1, headlnZoom 3), z is 2: body
     * is 16px, narrow h1 is 2.00em and wide h1 is 3.00em.
     */
    public String getFontSizes(double zoom, double headlnZoom, String breakpoint) {
        StringBuilder sb = new StringBuilder(512);
        double z = Math.max(headlnZoom-1, 0.5);
        long fs = Math.round(zoom*16);
        sb.append("body { font-size: ").append(fs).append("px; line-height: 1.25; }\n");
        sb.append("h1 { font-size: ").append(TWO_DEC.format(z*0.5+1)).append("em; line-height: 1.25; }\n");
        sb.append("h2 { font-size: ").append(TWO_DEC.format(z*0.3125+1)).append("em; line-height: 1.1538; }\n");
        sb.append("h3 { font-size: ").append(TWO_DEC.format(z*0.1875+1)).append("em; line-height: 1.1364; }\n");
        sb.append("h4 { font-size: ").append(TWO_DEC.format(z*0.125+1)).append("em; line-height: 1.1111; }\n");
        
        // Above the breakpoint the same body size gets more line height, and headlines scale up
        // more steeply.
        sb.append("\n@media screen and (min-width: ").append(breakpoint).append(") {\n");
        sb.append("\tbody { font-size: ").append(fs).append("px; line-height: 1.375; }\n");
        sb.append("\th1 { font-size: ").append(TWO_DEC.format(z+1)).append("em; line-height: 1.05; }\n");
        sb.append("\th2 { font-size: ").append(TWO_DEC.format(z*0.625+1)).append("em; line-height: 1.25; }\n");
        sb.append("\th3 { font-size: ").append(TWO_DEC.format(z*0.375+1)).append("em; line-height: 1.25; }\n");
        sb.append("\th4 { font-size: ").append(TWO_DEC.format(z*0.125+1)).append("em; line-height: 1.25; }\n");
        sb.append("}\n");
        
        // Print sizes are fixed in points and ignore both zoom arguments.
        sb.append("\n@media print {\n");
        sb.append("\tbody { font-size: 12pt; line-height: 1.25em; }\n");
        sb.append("\th1 { font-size: 36pt; line-height: 1.25em; }\n");
        sb.append("\th2 { font-size: 24pt; line-height: 1.25em; }\n");
        sb.append("\th3 { font-size: 18pt; line-height: 1.25em; }\n");
        sb.append("\th4 { font-size: 14pt; line-height: 1.25em; }\n");
        sb.append("}\n");
        
        return sb.toString();
    }
    
    public String filterJunk(int s) {
        return Integer.toString(s);
    }
    
    /**
     * Trims the text and blanks the placeholder strings that cameras and editing software write
     * into descriptions. It swaps a message about the flash not firing for the translated noFlash
     * text; null stays null.
     */
    public String filterJunk(String s) {
        if (s == null) {
            return s;
        }
        s = s.trim();
        // These are prefix matches, so any text that starts with one of these strings is dropped,
        // however it goes on.
        if (s.length() == 0 || s.equals("x") || s.startsWith("ACD Systems Digital Imaging") ||
            s.startsWith("LEAD Technologies") || s.startsWith("AppleMark") ||
            s.startsWith("Intel(R) JPEG Library") || s.startsWith("Created with The GIMP") ||
            s.startsWith("ASCII") || s.startsWith("OLYMPUS DIGITAL CAMERA") ||
            s.startsWith("SONY DSC") || s.startsWith("File written by Adobe Photoshop")) return "";
        if (s.startsWith("Flash did not fire")) {
            return texts.getString("noFlash");
        }
        return s;
    }
    
    /**
     * Uses 160 characters and strips markup only when the text is too long.
     */
    public String shorten(String s) {
        return shorten(s, 160);
    }
    public String shorten(String s, int max) {
        return shorten(s, max, false);
    }
    public String shorten(String s, boolean forceStrip) {
        return shorten(s, 160, forceStrip);
    }
    
    /**
     * HTML is stripped only when the text is too long, or when forceStrip is set. The cut goes at
     * the last space at or before max, unless that space lies in the first half, in which case the
     * text is cut hard at max. Example: max 160 with the last space at 70 gives a cut at 160. The
     * result can be up to max characters plus "&hellip;". Null gives "".
     */
    public String shorten(String s, int max, boolean forceStrip) {
        if (s == null) return "";
        if (forceStrip) {
            s = stripHTML(s);
        }
        if (s.length() > max) {
            // Markup is stripped only when there is some; if the plain text then fits, it comes
            // back without an ellipsis.
            if (s.contains("<")) {
                s = stripHTML(s);
                if (s.length() <= max) return s;
            }
            int i;
            // lastIndexOf returns -1 when there is no space, which is less than max/2, so text
            // with no spaces also gets a hard cut at max.
            if ((i = s.lastIndexOf(' ',max)) < max/2) {
                i = max;
            }
            return s.substring(0, i)+"&hellip;";
        }
        else return s;
    }

    /**
     * A zero denominator gives positive infinity instead of throwing; either part can throw
     * NumberFormatException.
     */
    private double getFraction(String a, String b) {
        double x = (float)Integer.parseInt(a);
        double y = (float)Integer.parseInt(b);
        return y == 0? Double.POSITIVE_INFINITY:(x/y);
    }
    // Formats lens info given as four fractions: min/max focal length, min/max aperture
    private String getLensInfo(String s) {
        // Example: 240/10 1050/10 35/10 56/10 splits into eight numbers, giving focal lengths 24
        // and 105 and apertures 3.5 and 5.6, so the result is 24-105mm f/3.5-5.6. The upper
        // aperture is left out when both apertures are equal.
        DecimalFormat af = new DecimalFormat("#.0");
        // Splits on whitespace and slashes together; input with fewer than eight parts is returned
        // unchanged.
        String li[] = s.split("[\\s/]");
        if (li.length > 7) {
            double f1 = Math.round(this.getFraction(li[0], li[1]));
            double f2 = Math.round(this.getFraction(li[2], li[3]));
            double a1 = this.getFraction(li[4], li[5]);
            double a2 = this.getFraction(li[6], li[7]);
            return (int)f1+"-"+((int)f2)+"mm f/"+af.format(a1)+(a2 != a1?"-"+af.format(a2):"");
        } else {
            return s;
        }
    }    
    
    /**
     * Reads a metadata value from the object's meta map. White balance, aperture and lens keys get
     * special handling; any other key falls back through prefixed variants and then goes through
     * filterJunk.
     */
    @SuppressWarnings("unchecked")
    public String getMeta(Scope vars, String key) {
        if (key != null && vars != null) {
            Map m = (Map)vars.get("meta");
            if (m == null) return null;
            // For White Balance, a blank or Unknown value falls back to White Balance Mode; for
            // any other White Balance key, it falls back to plain White Balance. The result is
            // null if the fallback is also blank or Unknown.
            if (key.startsWith("White Balance")) {
                String s = (String)m.get(key);
                if (isEmpty(s) || "Unknown".equals(s)) {
                    s = (String)m.get(("White Balance".equals(key))?"White Balance Mode":"White Balance");
                }
                return (isEmpty(s) || "Unknown".equals(s))?null:s;
            }
            else if ("F-Number".equals(key) || "FNumber".equals(key) || key.toLowerCase().startsWith("aperture")) {
                // A value such as F2.8 is rewritten as f/2.8; a value that already starts with f/
                // passes unchanged.
                String s = (String)m.get(key);
                if (s == null) return null;
                if (!s.startsWith("f/") && s.charAt(0) == 'F') {
                    s = s.substring(1);
                    return "f/"+s;
                } else return s;
            }
            else if ("Xmp.Lens-Information".equals(key)) {
                // Lens information is reformatted by getLensInfo.
                String s = (String)m.get(key);
                return s == null?null:this.getLensInfo(s);
            } else {
                String s = (String)m.get(key);
                // A blank value tries the Xmp. and Iptc. prefixed keys and one more prefixed key,
                // in that order; each fallback is taken only when the previous lookup gave null.
                if (isEmpty(s)) {
                    if ((s = (String)m.get("Xmp."+key)) == null) {
                        if ((s = (String)m.get("Iptc."+key)) == null) {
                            if ((s = (String)m.get("Windows XP "+key)) == null) return null;
                        }
                    }
                }
                return filterJunk(s);
            }
        }
        else return null;
    }
    
    /**
     * A blank name gives null here, whereas the Scope overload gives an empty string.
     */
    public String getVar(AlbumObject ao, String name) {
        if (isEmpty(name)) return null;
        return getVar(ao.getVars(), name);
    }
    
    /**
     * A scope holding the key folder is treated as a folder; any other scope is treated as an
     * image. A missing variable gives an empty string and is logged at FINEST.
     */
    @SuppressWarnings("unchecked")
    public String getVar(Scope vars, String name) {
        if (isEmpty(name)) return "";
        
        String s;
        if (vars.containsKey("folder")) { // folder
            // A folder description is read from the scope's own map rather than through Scope.get;
            // a null description becomes an empty string.
            if (name.equals("description")) {
                Object o = vars.getMap().get("description");
                s = (o == null)?"":String.valueOf(o);
            } else {
                Object o;
                if ((o = vars.get(name)) != null) {
                    s = String.valueOf(o);
                } else {
                    MileNix.logger.log(Level.FINEST, "{0} folder variable missing: \"{1}\"", new Object[]{vars.get("fileName"), name});
                    s = "";
                }
            }
        } else { // image
            // fileLabel is the trimmed title, or when that is blank, the label variable with
            // underscores turned into spaces.
            if (name.equals("fileLabel")) { // start of the caption
                s = (String)vars.get("fileTitle");
                if (s != null) s = s.trim();
                if (isEmpty(s)) {
                    s = (String)vars.get("label"); // filename
                    if (s != null) s = s.replaceAll("_", " ");
                }
            } else if (name.equals("fileSize")) { // file size formatted
                // Needs a Long under fileSize and formats it, for example 1536 gives 1.50 kB.
                s = getSizeAsString(((Long)vars.get("fileSize")).longValue());
            } else {
                Object o;
                // A variable stored on the scope wins and is passed through filterJunk; when there
                // is none, the name is tried as a metadata key through getMeta.
                if ((o = vars.get(name)) != null) { // photo data item
                    s = filterJunk(String.valueOf(o));
                } else if ((s = this.getMeta(vars, name)) == null) { // another meta tag
                    MileNix.logger.log(Level.FINEST, "{0}: variable missing: \"{1}\"", new Object[]{vars.get("fileName"), name});
                    s = "";
                }
            }
        }
        return s;
    }
    
    /**
     * Null in gives null out.
     */
    public Dimension getDim(BufferedImage bi) {
        return (bi == null)?null:new Dimension(bi.getWidth(), bi.getHeight());
    }
    
    /**
     * Only the width is set; the height is 0.
     */
    public Dimension getDim(int i) {
        return new Dimension(i, 0);
    }
    
    /**
     * Whitespace is removed and the x may be either case. Examples: 800x600 gives (800,600), x600
     * gives (0,600), 800 gives (800,0) and 800x gives (800,0). Non-numeric parts throw
     * NumberFormatException.
     */
    public Dimension getDim(String s) {
        if (s == null) return new Dimension(0,0);
        s = s.replaceAll("\\s","");
        if (s.length() == 0) return new Dimension(0,0);
    	int i = s.toLowerCase().indexOf("x");
    	int x,y;
    	if (i > 0) {
            x = Integer.parseInt(s.substring(0, i));
            y = (i+1<s.length())?Integer.parseInt(s.substring(i+1)):0;
    	} else if (i==0) {
            // A leading x means only a height was given.
            x = 0;
            y = (s.length()>1)?Integer.parseInt(s.substring(1)):0;
    	} else {
            x = Integer.parseInt(s);
            y = 0;
    	}
        return new Dimension(x,y);
    }
    
    public String cleanup(int s) {
        return String.valueOf(s);
    }
    /**
     * Null gives an empty string. Ampersands are replaced first so that the entities added for the
     * quotes are not escaped a second time.
     */
    public String cleanup(String s) {
        if (s == null) return "";
        // Each run of line breaks, along with one whitespace character before each break, becomes
        // a single <br>, so a\r\n\r\nb gives a<br>b.
        return s.replace("&", "&#38;").replace("'", "&#39;").replace("\"", "&#34;").replaceAll("(\\s?\r?\n)+", "<br>");
    }
    
    public String stripHTML(int s) {
        return String.valueOf(s);
    }
    /**
     * Each tag is replaced by a space before trimming, so adjacent words in different tags stay
     * apart; null gives an empty string.
     */
    public String stripHTML(String s) {
        if (s == null) return "";
        return s.replaceAll("\\<[^>]*>"," ").replaceAll("\r?\n"," ").trim();
    }
    
    public String stripEmptyHTML(String s) {
        if (s == null) return "";
        // Removes element pairs that have nothing between them, such as <p class="x"></p>. Audio
        // and video elements are kept even when empty. An empty element nested in another empty
        // element clears only the inner one in a single pass.
        return s.replaceAll("\\<(?!audio)(?!video)(?!AUDIO)(?!VIDEO)([A-Za-z0-9]+)[^>]*></\\1>","").trim();
    }
    
    public String stripQuot(int s) {
        return String.valueOf(s);
    }
    /**
     * Quotes become numeric entities and line breaks become <br>; ampersands are not escaped,
     * unlike in cleanup.
     */
    public String stripQuot(String s) {
        if (s == null) return "";
        return s.replace("'", "&#39;").replace("\"", "&#34;").replaceAll("\r?\n", "<br>");
    }
    
    public String escQuot(int s) {
        return String.valueOf(s);
    }
    /**
     * Puts a backslash before single quotes for use in single-quoted script strings, and turns
     * line breaks into spaces; null gives null.
     */
    public String escQuot(String s) {
        return (s == null)?null:s.replaceAll("\\'","\\\\'").replaceAll("\r?\n"," ");
    }
    
    public String escDblQuot(int s) {
        return String.valueOf(s);
    }
    /**
     * The double-quote version of escQuot.
     */
    public String escDblQuot(String s) {
        return (s == null)?null:s.replaceAll("\"","\\\\\"").replaceAll("\r?\n"," ");
    }
    
    public String stripQuotes(int s) {
        return String.valueOf(s);
    }
    /**
     * Uses &apos; and touches only single quotes; double quotes stay as they are.
     */
    public String stripQuotes(String s) {
        if (s == null) return "";
        return s.replace("'", "&apos;").replaceAll("\r?\n", " ");
    }
    
    public String stripCrlf(int s) {
        return String.valueOf(s);
    }
    /**
     * Joins lines with :: by default.
     */
    public String stripCrlf(String s) {
        return stripCrlf(s, "::");
    }
    /**
     * Drops leading and trailing newlines and collapses each inner run into one delimiter, so
     * "\n\na\n\nb\n" gives a::b. Only \n is matched, so a \r before each newline stays in the
     * text.
     */
    public String stripCrlf(String s, String delimiter) {
        if (s == null) return "";
        return s.replaceAll("^\\n+","").replaceAll("\\n+$","").replaceAll("\\n+", delimiter);
    }
    /**
     * Same as stripCrlf, with <br> as the delimiter.
     */
    public String stripLinebreak(String s) {
        if (s == null) return "";
        return s.replaceAll("^\\n+","").replaceAll("\\n+$","").replaceAll("\\n+", "<br>");
    }
    
    /**
     * A lone dot means the current folder and becomes empty. Encoded slashes are decoded, and one
     * trailing slash is removed.
     */
    public String cleanPath(String p) {
        if (p.equals(".")) {
            return "";
        }
        p = p.replaceAll("%2F", "/");
        if (p.endsWith("/")) {
            p = p.substring(0,p.length()-1);
        }
        return p;
    }
    
    /**
     * Strips tags and line breaks, then puts a backslash before both kinds of quote, so the text
     * can be written inside the quoted strings of the search file.
     */
    public String cleanItem(String s) {
        if (s == null) return "";
        return s.replaceAll("\\<[^>]*>"," ").replaceAll("\r?\n"," ").replaceAll("'","\\\\'").replaceAll("\"","\\\\\"").trim();
    }
    
    /**
     * Turns a font name with a weight into a family parameter for a web font request. For example,
     * Open Sans Bold Italic gives Open+Sans:700i. The language then adds a character subset.
     */
    public String getGoogleFont(String s) {
        if (isEmpty(s)) return "";
        s = s.replace(" Extra-Light", ":200").replace(" Light", ":300").replace(" Regular", "").replace(" Medium", ":500")
                .replace(" Semi-Bold", ":600").replace(" Bold", ":700").replace(" Extra-Bold", ":800").replace(" Italic", "i").replaceAll(" ","+");
        if (!isEmpty(lang)) {
            // The language code is tested with contains against a dot-joined list of codes that
            // need latin-ext or cyrillic, and Greek has its own branch.
            if ("cs.ee.hr.hu.ro.sh.sk.sl.tr".contains(lang)) {
                return s+"&amp;subset=latin,latin-ext";
            }
            if ("bg.ru.sr.uk".contains(lang)) {
                return s+"&amp;subset=cyrillic";
            }
            if (lang.equals("el")) {
                return s+"&amp;subset=greek";
            }
        }
        return s;
    }
    
    /**
     * Each line becomes a single-quoted, escaped element, so a\nb's gives ['a','b\'s']; null gives
     * [] and an empty string gives [''].
     */
    public String toArray(String s) {
        if (s == null) return "[]";
        StringBuilder sb = new StringBuilder(512);
        String[] arr = s.split("\\r?\\n");
        sb.append("[");
        for (String a : arr) {
            sb.append("'").append(escQuot(a)).append("',");
        }
        // Removes the trailing comma; the split always returns at least one element, so there is
        // always one to remove.
        if (sb.length() > 1) sb.setLength(sb.length()-1);
        sb.append("]");
        return sb.toString();
    }
    
    /**
     * Light markup for plain text: *x* becomes bold, +x+ becomes emphasis, _x_ becomes underline,
     * and line breaks become <br>. Bracketed links, with or without a label before a pipe, become
     * anchors, and bang-wrapped image URLs become img tags.
     */
    private String preformat(String s) {
        return s.replaceAll("\\*([\\w\\s]+)\\*", "<strong>$1</strong>")
                .replaceAll("\\+([\\w\\s]+)\\+", "<em>$1</em>")
                .replaceAll("\\_([\\w\\s]+)\\_", "<u>$1</u>")
                .replaceAll("(\n|\r)","<br>")
                .replaceAll("\\!(http\\:[\\w\\./\\-]+[png|gif|jpg])\\!", "<img src=\"$1\">")
                .replaceAll("\\[((?:http|https|ftp){1}\\:[\\w\\./\\-]+)\\]","<a href=\"$1\">$1</a>")
                .replaceAll("\\[([^\\|]+)\\|((?:http|https|ftp){1}\\:[\\w\\./\\-]+)\\]","<a href=\"$2\">$1</a>");
    }
    
    /**
     * Only text outside tags goes through preformat. Tag text is copied as it is, so existing
     * markup is not altered.
     */
    public String formatPlainText(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        int li,i;
        li = 0;
        // Text before each < is formatted, then everything up to the matching > is copied. The >
        // itself starts the next text run.
        while ((i = s.indexOf("<",li)) >= 0) {
            if (i > li) sb.append(preformat(s.substring(li, i)));
            li = i;
            // An unclosed < stops the scan; the rest, from that <, is formatted as text.
            if ((i = s.indexOf(">",li)) < 0) break;
            sb.append(s.substring(li, i));
            li = i;
        }
        if (li < s.length()) {
            sb.append(preformat(s.substring(li)));
        }
        return sb.toString();
    }    
    
    /**
     * Runs the text through the engine's template processor. Blank input gives an empty string, an
     * element error returns the input unchanged, and a script error gives an empty string.
     */
    public String getProcessed(String s) {
        String s1 = "";
        if (!isEmpty(s)) {
            try {
                s1 = engine.processTemplate(s);
            } catch (ElementException ex) {
                // Returning the raw text keeps the content visible when its template elements
                // fail.
                MileNix.logger.log(Level.WARNING, "Element Exception in: "+s, ex);
                return s;
            } catch (ScriptException ex) {
                MileNix.logger.log(Level.WARNING, "Script error in: "+s, ex);
            }
        }
        return s1;
    }
    
    /**
     * Gives the index page holding position to, or an empty string when from and to are on the
     * same page, so the link is then only a fragment. With 12 per page, from 10 and to 13 gives
     * index2 plus the extension, while to 5 from 13 gives indexName.
     */
    private String getIndexName(int from, int to) {
        return ((from/imagesPerPage) == (to/imagesPerPage))?"":(indexPageName+(to >= imagesPerPage?(to/imagesPerPage)+1:"")+pageExt);
    }
    
    /**
     * Chains slide objects in a folder with previousImageLink and nextImageLink. Optionally it
     * closes the chain into a loop, and it stores first and last links on the folder. Links point
     * into the index page where each object appears, using its position among the children.
     */
    public void addImageLinks(AlbumObject folder, boolean loop) {
        AlbumObject ao;
        Map fvars = null, pvars = null, vars;
        Category cat;
        // fi and pi hold the index positions of the first and previous slide objects, and ci
        // counts positions as the loop moves along.
        int fi = Integer.MAX_VALUE, pi = 0, ci = 0;
        
        for (Iterator it = folder.getChildren().iterator();it.hasNext();) {
            ao = (AlbumObject)it.next();
            
            if (ao.isIncluded()) {
                cat = ao.getCategory();
                
                if (this.isSlideImage(cat)) {
                    
                    vars = ao.getVars().getMap();
                    
                    // The first slide object seen is the one the loop and firstImageLink refer to.
                    if (fvars == null) {
                        fvars = vars;
                        fi = ci;
                    }
                    
                    // Each new slide object links back to the previous one, and the previous one
                    // links forward to it.
                    if (pvars != null) {
                        vars.put("previousImageLink", this.getIndexName(ci, pi)+"#"+urlEncode(pvars.get("fileName").toString()));
                        pvars.put("nextImageLink", this.getIndexName(pi, ci)+"#"+urlEncode(vars.get("fileName").toString()));
                    }
                    pvars = vars;
                    pi = ci;
                }
                // Hidden folders take no position on the index page, so they don't advance the
                // counter; every other included child does, even when it is not a slide.
                if (cat == Category.folder && ao.isHidden()) continue;
                ci++;
            }
        }
        // Runs only when at least one slide object was found.
        if (fvars != null && pvars != null && (ci > fi)) {
            // With loop set, the last object links forward to the first and the first links back
            // to the last.
            if (loop) {
                pvars.put("nextImageLink", this.getIndexName(pi, fi)+"#"+urlEncode(fvars.get("fileName").toString()));
                fvars.put("previousImageLink", this.getIndexName(fi, pi)+"#"+urlEncode(pvars.get("fileName").toString()));
            }
            // Integer division rounds toward zero, so -1 counts as page 0. A first or last object
            // on page 0 gets a bare fragment, while one on a later page gets that page's name.
            Map fvars1 = folder.getVars().getMap();
            fvars1.put("firstImageLink", this.getIndexName(-1, fi)+"#"+urlEncode(fvars.get("fileName").toString()));
            fvars1.put("lastImageLink", this.getIndexName(-1, pi)+"#"+urlEncode(pvars.get("fileName").toString()));
        }
    }
    
    /**
     * Wraps s in element t and closes it with only the first word of t, so t div class="a" closes
     * with </div>. Gives an empty string if either argument is blank.
     */
    public String wrap(String t, String s) {
        if (isEmpty(s) || isEmpty(t)) return "";
        return "<"+t+">"+s+"</"+t.split(" ")[0]+">";
    }
    
    /**
     * Gives an empty string for a blank name or value, so optional attributes can be joined in
     * without checks. The value is not escaped.
     */
    public String attr(String a, Object o) {
        if (isEmpty(o) || isEmpty(a)) return "";
        return " "+a+"=\""+o+"\"";
    }
    
    /**
     * Adds the attribute with the value true only when b is true.
     */
    public String attrIf(String a, Boolean b) {
        return b?attr(a, String.valueOf(b)):"";
    }
    
    /**
     * Prefixes the name with data- and skips blank values, like attr.
     */
    public String data(String n, Object o) {
        if (isEmpty(n) || isEmpty(o)) return "";
        return attr("data-"+n, ""+o);
    }
    
    public String dataIf(String n, Boolean b) {
        return attrIf("data-"+n, b);
    }
    
    /**
     * Converts #AARRGGBB: opaque gives #RRGGBB and fully transparent gives the word transparent.
     * Anything else gives rgba with an unrounded alpha, so #80FF0000 gives
     * rgba(255,0,0,0.5019607843137255). Strings shorter than 8 characters are returned unchanged.
     */
    public String getCssColor(String c) {
        if (c.length() < 8) return c;
        if (c.startsWith("#FF") || c.startsWith("#ff")) {
            return "#"+c.substring(3);
        } else if (c.startsWith("#00")) {
            // Only the upper-case FF prefix is checked as opaque, but a #00 prefix means
            // transparent whatever follows.
            return "transparent";
        } else {
            return "rgba("+Integer.parseInt(c.substring(3, 5),16)+","+
                Integer.parseInt(c.substring(5, 7),16)+","+
                Integer.parseInt(c.substring(7, 9),16)+","+
                Integer.parseInt(c.substring(1, 3),16)/255d+")";
        }
    }
    
    /**
     * Pads a short hex colour to six digits. Up to three digits are each doubled, so abc gives
     * aabbcc and 1 gives 110000; longer input is padded with zeros, so abcd gives abcd00.
     */
    public String fixShortColor(String c) {
        StringBuilder clr = new StringBuilder(8);
        int i;
        if (c.length() <= 3) {
            for (i = 0; i < c.length(); i++) {
                clr.append(c.charAt(i)).append(c.charAt(i));
            }
        } else {
            for (i = 0; i < c.length(); i++) {
                clr.append(c.charAt(i));
            }
        }
        // Pads with zeros up to six characters; this does nothing when the string is already six
        // or longer.
        for (i = 6 - clr.length(); i > 0; i--) clr.append('0');
        return clr.toString();
    }
    
    /**
     * Returns an rgba() string for hex input with or without #, alpha first when there are 8
     * digits. Alpha is printed with up to three decimals in US format, so #80112233 gives
     * rgba(17,34,51,0.502), and an opaque colour gives alpha 1.
     */
    public String getRgba(String c) {
        int a = 255;
        DecimalFormat df = new DecimalFormat("#.###");
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        c = c.toUpperCase();
        if (c.charAt(0) == '#') {
            c = c.substring(1);
        }
        // Eight digits carry an alpha pair, which is read unless it is FF and then removed; fewer
        // than six digits are padded out.
        if (c.length() > 6) {
            if (!c.startsWith("FF")) {
                a = Integer.parseInt(c.substring(0, 2),16);
            }
            c = c.substring(2);
        } else if (c.length() < 6) {
            c = fixShortColor(c);
        }
        String clr = Integer.parseInt(c.substring(0, 2),16) + "," +
                     Integer.parseInt(c.substring(2, 4),16) + "," +
                     Integer.parseInt(c.substring(4, 6),16);
        return "rgba("+clr+","+((a == 255)?"1":df.format(a/255d))+")";
    }
    
    /**
     * Blends the foreground over the background by the foreground's alpha and returns an opaque
     * hex colour. Example: white behind #80000000 gives #7f7f7f. The word transparent returns the
     * background.
     */
    public String getFlatColor(String bg, String fg) {
        if (fg.equals("transparent")) return bg;
        int[] cb = this.getColor(bg);
        int[] cf = this.getColor(fg);
        
        // An opaque foreground is returned as its own hex value.
        if (cf[3] < 255) {
            // canvas_a = a * pixel_a + (1 - a) * canvas_a
            // canvas_r = a * pixel_r + (1 - a) * canvas_r
            // canvas_g = a * pixel_g + (1 - a) * canvas_g
            // canvas_b = a * pixel_b + (1 - a) * canvas_b
            for (int i = 0; i < 3; i++) {
                // The sum is divided by 255 as an int before it becomes a double, so the fraction
                // is already cut off when Math.round runs.
                double c = (cb[i]*(255-cf[3])+cf[i]*cf[3])/255;
                cf[i] = Math.min((int)Math.round(c), 255);
            }
        }
        return this.toHexColor(cf);
    }
    
    /**
     * Weighted brightness from 0 for black to 1 for white, using 0.299, 0.587 and 0.114 for red,
     * green and blue.
     */
    public Double getLuminosity(int rgb[]) {
        return (0.299d*rgb[0] + 0.587d*rgb[1] + 0.114d*rgb[2])/255d;
    }
    
    /**
     * Takes hex input with or without #. An alpha pair is dropped, and short forms are padded out
     * through fixShortColor.
     */
    public Double getLuminosity(String c) {
        if (c.charAt(0) == '#') {
            c = c.substring(1);
        }
        if (c.length() > 6) {
            c = c.substring(2);
        }
        if (c.length() < 6) {
            c = this.fixShortColor(c);
        }
        return (0.299d*Integer.parseInt(c.substring(0, 2),16) +
                0.587d*Integer.parseInt(c.substring(2, 4),16) +
                0.114d*Integer.parseInt(c.substring(4, 6),16))/255d;
    }
    
    /**
     * Uses white as the backdrop and 0.6 as the threshold.
     */
    public boolean isLightColor(String c) {
        return isLightColor(c, "#FFFFFF", 0.6d);
    }
    
    public boolean isLightColor(String c, Double treshold) {
        return isLightColor(c, "#FFFFFF", treshold);
    }
    
    public boolean isLightColor(String c, String bc) {
        return isLightColor(c, bc, 0.6d);
    }
    
    /**
     * Above the threshold the colour counts as light. For 8-digit hex, the colour's luminosity is
     * mixed with the backdrop's by alpha, so #80000000 over white gives about 0.498 and counts as
     * dark.
     */
    public boolean isLightColor(String c, String bc, Double treshold) {
        if (c.charAt(0) == '#') {
            c = c.substring(1);
        }
        Double l = getLuminosity(c);
        // c no longer starts with #, so a length above 6 means an alpha pair is present.
        if (c.length() > 6) {
            Double o = Integer.parseInt(c.substring(0, 2),16)/255d;
            l = o*l+(1-o)*getLuminosity(bc);
        }
        return l > treshold;
    }
    
    /**
     * Moves each channel towards 255 by the given share of its distance, so with factor 0.5, a
     * channel of 100 becomes 178. The alpha is dropped from the output.
     */
    public String lighten(String c, double factor) {
        int rgb[] = this.getColor(c);
        for (int i = 0 ; i < 3; i++) {
            // A negative factor is cut off at 0, so it can never darken the colour.
            rgb[i] += Math.max(0, (int)Math.round((255-rgb[i])*factor));
            rgb[i] = Math.min(rgb[i], 255);
        }
        return this.toHexColor(rgb);
    }
    
    /**
     * Scales each channel by 1 minus the factor, never below zero, so factor 0.5 turns #c8c8c8
     * into #646464, and a factor of 1 or more gives black.
     */
    public String darken(String c, double factor) {
        int rgb[] = this.getColor(c);
        double f = Math.max(1-factor,0);
        for (int i = 0 ; i < 3; i++) {
            rgb[i] = (int)(rgb[i]*f);
        }
        return this.toHexColor(rgb);
    }
    
    public String enhanceContrast(String c, String bc) {
        return enhanceContrast(c, bc, 0.3);
    }

    /**
     * Darkens the colour on a light backdrop and lightens it on a dark one.
     */
    public String enhanceContrast(String c, String bc, double factor) {
        return (this.isLightColor(bc))? darken(c, factor):lighten(c, factor);
    }

    /**
     * Writes lower-case hex for the first three entries, padding single digits with a leading
     * zero. Entries are expected to be 0 to 255.
     */
    private String toHexColor(int[] rgb) {
        String s = "#";
        
        for (int i = 0; i < 3; i++) {
            // An array shorter than three entries is padded with 00 for each missing channel.
            if (i >= rgb.length) {
                
                s += "00";
            } else {
                if (rgb[i] < 16) s += "0";
                s += Integer.toHexString(rgb[i]);
            }
        }
        return s;
    }
    public String getLegibleColor(String c) {
        return getLegibleColor(c, 0.6d);
    }
    
    /**
     * Pushes every channel by f times 255 away from the colour's own brightness. For example,
     * #202020 with 0.6 moves up by 153 to #b9b9b9. This uses a cut-off of 0.65, not the 0.6 used
     * by isLightColor.
     */
    public String getLegibleColor(String c, Double f) {
        int[] rgb = this.getColor(c);
        int amt = (int)Math.round(f*255);
        if (this.getLuminosity(rgb) < 0.65) {
            for (int i = 0; i < 3; i++) {
                rgb[i] = Math.min(rgb[i] + amt, 255);
            }
        } else {
            for (int i = 0; i < 3; i++) {
                rgb[i] = Math.max(rgb[i] - amt, 0);
            }
        }
        return this.toHexColor(rgb);
    }
    
    /**
     * Keeps the text colour when its lightness differs from the background's. Otherwise it derives
     * one from the background with an offset of 0.66, which moves each channel by 168.
     */
    public String getLegibleColor(String bg, String tx) {
        if (isLightColor(bg) != isLightColor(tx))
            return tx;
        else return getLegibleColor(bg, 0.66);
    }
    
    /**
     * The second background is first blended onto the first, and the check is made against the
     * result.
     */
    public String getLegibleColor(String bg, String bg2, String tx) {
        String bgc = getFlatColor(bg, bg2);
        if (isLightColor(bgc) != isLightColor(tx))
            return tx;
        else return getLegibleColor(bgc, 0.66);
    }
    
    /**
     * Tries tx, then tx2, and only when neither contrasts does it derive a colour from the blended
     * background.
     */
    public String getLegibleColor(String bg, String bg2, String tx, String tx2) {
        String bgc = getFlatColor(bg, bg2);
        boolean light = isLightColor(bgc);
        if (light != isLightColor(tx))
            return tx;
        else if (tx2 != null && light != isLightColor(tx2))
            return tx2;
        else return getLegibleColor(bgc, 0.66);
    }
    
    /**
     * Removes the alpha pair from #AARRGGBB, and turns rgba(r,g,b,a) into rgb(r,g,b); other forms
     * pass unchanged.
     */
    public String stripAlpha(String c) {
        if (c.charAt(0) == '#') {
            if (c.length() > 7) {
                return "#" + c.substring(3);
            }
        }
        else if (c.startsWith("rgba(")) {
            String[] rgb = c.substring(5).split(",");
            return "rgb("+rgb[0]+","+rgb[1]+","+rgb[2]+")";
        }
        return c;
    }
    
    public String addAlpha(String c, Double a) {
        // An alpha at or near 1 leaves the colour as it is.
        if (a > 0.99999) return c;
        DecimalFormat df = new DecimalFormat("#.###");
        df.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
        if (c.charAt(0) == '#') {
            int[] c1 = getColor(c);
            return "rgba("+c1[0]+","+c1[1]+","+c1[2]+","+df.format(a)+")";
        }
        else if (c.startsWith("rgb(")) {
            // The alpha is inserted before the closing parenthesis, and the rgb( prefix is kept.
            return c.substring(0,c.indexOf(")"))+","+df.format(a)+")";
        }
        else if (c.startsWith("rgba(")) {
            String[] rgb = c.substring(5).split(",");
            return "rgba("+rgb[0]+","+rgb[1]+","+rgb[2]+","+df.format(a)+")";
        }
        return c;
    }
    
    /**
     * Reads the alpha from #AARRGGBB, or from the fourth value of rgba(). Any other input gives 1.
     */
    public Double getAlpha(String c) {
        if (c.charAt(0) == '#') {
            if (c.length() > 8) {
                return Integer.parseInt(c.substring(1, 3),16)/255d;
            }
        }
        else if (c.startsWith("rgba(")) {
            // Starts after rgb, so the first split part keeps the opening parenthesis; only the
            // fourth part is read.
            c = c.substring(4,c.indexOf(")"));
            String[] a = c.split(",");
            if (a.length > 3) return Double.parseDouble(a[3]);
        }
        return 1d;
    }
    
    /**
     * Builds a background-color declaration. A semi-transparent #AARRGGBB gets a solid hex
     * declaration first, followed by an rgba one, so a browser that rejects rgba keeps the solid
     * colour.
     */
    public String getBgColor(String c) {
        String bc = "background-color:";
        if (c.charAt(0) == '#' && c.length() > 8) {
            if (c.startsWith("#FF") || c.startsWith("#ff")) {
                return bc+"#"+c.substring(3)+";";
            } else if (c.startsWith("#00")) {
                return bc+"transparent;";
            } else {
                return bc+"#"+c.substring(3)+"; "+
                    bc+"rgba("+
                    Integer.parseInt(c.substring(3, 5),16)+","+
                    Integer.parseInt(c.substring(5, 7),16)+","+
                    Integer.parseInt(c.substring(7, 9),16)+","+
                    Integer.parseInt(c.substring(1, 3),16)/255d+");";
            }
        }
        return bc+c+";";
    }
    
    /**
     * Parses #RGB, #RRGGBB, #AARRGGBB, rgb() and rgba() into {r, g, b, a} with alpha from 0 to
     * 255. Any other form gives black with alpha 255.
     */
    public int[] getColor(String c) {
        int a = 255, r = 0, g = 0, b = 0;
        if (c.charAt(0) == '#') {
            c = c.toUpperCase();
            c = c.substring(1);
            // An alpha pair other than FF is read, and then removed from the string.
            if (c.length() > 6) {
                if (!c.startsWith("FF")) {
                    a = Integer.parseInt(c.substring(0, 2),16);
                }
                c = c.substring(2);
            }
            if (c.length() < 6) {
            	c = fixShortColor(c);
            }
            r = Integer.parseInt(c.substring(0, 2),16);
            g = Integer.parseInt(c.substring(2, 4),16);
            b = Integer.parseInt(c.substring(4, 6),16);
        }
        else if (c.startsWith("rgb")) {
            // Missing green or blue values become 0. The rgba alpha is scaled to 255 and rounded,
            // so 0.5 gives 128.
            String[] rgb = c.substring(c.indexOf("(")+1, c.indexOf(")")).split(",");
            if (rgb.length > 3) a = Math.min((int)Math.round(Double.parseDouble(rgb[3])*255), 255);
            r = Integer.parseInt(rgb[0], 10);
            g = (rgb.length > 1)?Integer.parseInt(rgb[1], 10):0;
            b = (rgb.length > 2)?Integer.parseInt(rgb[2], 10):0;
        }
        return new int[] {r,g,b,a};
    }
    
    /**
     * Near-black text on light backgrounds and near-white text on dark ones, as a CSS declaration.
     */
    public String getTextColor(String bg) {
        return "color:"+(this.isLightColor(bg)?"#222222":"#dddddd");
    }
    
    /**
     * Finds the newest image or video date in a folder tree, recursing into included subfolders.
     * Other categories are skipped, and an empty tree gives 0.
     */
    private long deepLastTaken(AlbumObject folder, boolean fallbackToLastModified) throws IOException {
        AlbumObject ao;
        Category cat;
        long lt = 0;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if ((cat = ao.getCategory()) != null && ao.isIncluded()) {
                long lt1;
                switch (cat) {
                case folder:
                    lt1 = deepLastTaken(ao, fallbackToLastModified);
                    break;
                case image:
                case video:
                    lt1 = this.getEpochDate(ao, fallbackToLastModified);
                    break;
                // continue skips the comparison, so other categories never count.
                default:
                    continue;
                }
                if (lt1 > lt) lt = lt1;
            }
        }
        return lt;
    }
    
    public long folderDateTakenDays(AlbumObject folder) {
        return folderDateTakenDays(folder, false);
    }
    /**
     * Converts the newest date in the tree from milliseconds to whole days since the epoch.
     * Without fallback, objects that have no camera date count as 0.
     */
    public long folderDateTakenDays(AlbumObject folder, boolean fallbackToLastModified) {
        long lt;
        try {
            lt = deepLastTaken(folder, fallbackToLastModified);
        } catch (IOException e) {
            log("IO Error:", e);
            return 0;
        }
        // 86,400,000 milliseconds per day; IO errors give 0 days.
        return lt/(24*60*60*1000);
    }
    
    public long getEpochDate(AlbumObject ao) {
        return getEpochDate(ao, true);
    }
    /**
     * Uses the camera date from metadata and treats 0 the same as missing. With fallback, it then
     * takes the file's last-modified time; with neither, the result is 0.
     */
    public long getEpochDate(AlbumObject ao, boolean fallbackToLastModified) {
        Long m = null;
        AlbumObjectMetadata meta;
        if ((meta = ao.getMetadata()) != null) {
            m = meta.getCameraDate();
        }
        // The fallback is logged in days since the epoch, the same unit that the Days methods
        // return.
        if ((m == null || m == 0) && fallbackToLastModified) {
            m = ao.getLastModified();
            MileNix.logger.log(Level.FINER, "No camera date found for \"{0}\", using modified date {1}", new Object[]{ao.getName(),m.longValue()/(24*60*60*1000)});
        }
        return (m == null)?0:m;
    }
    
    /**
     * Camera date in days since the epoch, falling back to the last-modified date.
     */
    public long fileDateTakenDays(AlbumObject ao) {
        return getEpochDate(ao, true)/(24*60*60*1000);
    }

    /**
     * Newest last-modified time of any included object in the tree. It recurses into folders, web
     * pages are skipped, and an empty tree gives 0.
     */
    public long deepLastModifiedObject(AlbumObject folder) throws IOException {
        AlbumObject ao;
        Category cat;
        long lastModified = 0;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.isIncluded() && ((cat = ao.getCategory()) != Category.webPage)) {
                long lm;
                if (cat == Category.folder) {
                    lm = deepLastModifiedObject(ao);
                } else {
                    lm = ao.getLastModified();
                }
                if (lm > lastModified) lastModified = lm;
            }
        }
        return lastModified;
    }
    
    /**
     * Like deepLastModifiedObject, but only images count, and their time comes from the source
     * file on disk.
     */
    public long deepLastModifiedImage(AlbumObject folder) throws IOException {        
        AlbumObject ao;
        Category cat;
        long lastModified = 0;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if ((cat = ao.getCategory()) != null && ao.isIncluded()) {
                long lm;
                switch (cat) {
                case folder:
                    lm = deepLastModifiedImage(ao);
                    break;
                case image:
                    lm = ao.getFile().lastModified();
                    break;
                default:
                    continue;
                }
                if (lm > lastModified) lastModified = lm;
            }
        }
        return lastModified;
    }
    
    /**
     * Only the folder's own images are checked, with no recursion; zipImages compares this against
     * the zip's age.
     */
    public long lastModifiedImage(AlbumObject folder) throws IOException {        
        AlbumObject ao;
        long lastModified = 0;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.isIncluded() && ao.getCategory() == Category.image) {
                long lm = ao.getFile().lastModified();
                if (lm > lastModified) lastModified = lm;
            }
        }
        return lastModified;
    }
    
    /**
     * An IO error is logged and gives 0.
     */
    public long folderModified(AlbumObject folder) {
        try {
            return deepLastModifiedObject(folder);
        } catch (IOException e) {
            MileNix.logger.log(Level.FINE, "Couldn't read folder modified date: {0}", folder.getName());
        }
        return 0;
    }
    
    public String folderModifiedString(AlbumObject folder) {
        return folderModifiedString(folder, new SimpleDateFormat(engine.getDateFormat()));
    }

    public String folderModifiedString(AlbumObject folder, String dateFormatStr) {
        return folderModifiedString(folder, getDateFormat(dateFormatStr));
    }
    
    /**
     * Formats the newest modification time in the tree; an empty folder gives 0, which is the
     * epoch.
     */
    public String folderModifiedString(AlbumObject folder, DateFormat dateFormat) {
        long lm = folderModified(folder);
        FormattedDate d = new FormattedDate(lm, dateFormat);
        return d.toString();
    }
    
    public String folderDateString(AlbumObject folder) {
        return folderDateString(folder, new SimpleDateFormat(engine.getDateFormat()));
    }
    
    public String folderDateString(AlbumObject folder, String dateFormatStr) {
        return folderDateString(folder, getDateFormat(dateFormatStr));
    }
    
    /**
     * Uses the folder's own last-modified time, not the newest time in its tree.
     */
    public String folderDateString(AlbumObject folder, DateFormat dateFormat) {
        FormattedDate d = new FormattedDate(folder.getLastModified(), dateFormat);
        return d.toString();
    }
    
    /**
     * Whole days since the epoch for the newest object in the tree.
     */
    public long folderModifiedDays(AlbumObject folder) {
        return (int)(folderModified(folder)/(24*60*60*1000));
    }
    
    public long fileModifiedDays(AlbumObject ao) {
        return (int)(ao.getLastModified()/(24*60*60*1000));
    }
    
    /**
     * Formats a range of dates given as days since the epoch, without repeating shared parts. The
     * pattern defaults to dd/MM/yy. Equal days give one date, a different year formats both dates
     * in full, and otherwise only the differing fields of the second date are inserted.
     */
    public String getDateRange(long first, long last, String dateFormat) {
        if (isEmpty(dateFormat)) {
            dateFormat = "dd/MM/yy";
        }
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        
        // Day numbers are turned back into milliseconds at midnight UTC before formatting.
        if (first == last) { // one date
            FormattedDate d = new FormattedDate(new Date(first*(24*60*60*1000)), sdf);
            return d.toString();
        }
        
        Date fdate = new Date(first*(24*60*60*1000));
        Date ldate = new Date(last*(24*60*60*1000));
        // Uses the deprecated getters, which read the year and month in the default time zone.
        int fy = fdate.getYear();
        int ly = ldate.getYear();
        int fm = fdate.getMonth();
        int lm = ldate.getMonth();
        if (fy == ly) { // same year
            if (fm == lm) { // same month
                // DD-DD
                String range = new FormattedDate(fdate, new SimpleDateFormat(dateFormat.replace("dd", "dd-!!"))).toString(); // 14-!!
                // Example: dd/MM/yy becomes dd-!!/MM/yy, so 14 July 2012 gives 14-!!/07/12. The !!
                // is then replaced by the last day, giving 14-20/07/12 for the 20th. The ! is not
                // a pattern letter, so SimpleDateFormat copies it through.
                return range.replace("!!", new FormattedDate(ldate, new SimpleDateFormat("dd")).toString());
            } else { // different months
                // i is the index just after the month field, whether that field is MM or MMMM.
                String range;
                int mi = dateFormat.indexOf("MM");
                int di = dateFormat.indexOf("d");
                boolean longMonth = dateFormat.contains("MMMM");
                
                int i = mi+(longMonth?4:2);
                // A month-first pattern such as MM/dd/yy puts the placeholder after the day, and
                // the second date is formatted as month, separator and day.
                if (mi < di) { // MMDD e.g. 07-15
                    range = new FormattedDate(fdate, new SimpleDateFormat(dateFormat.substring(0,di+2)+" - !! "+dateFormat.substring(di+2))).toString();
                    sdf = new SimpleDateFormat((longMonth?"MMMM":"MM")+dateFormat.substring(i, di)+"dd");
                }
                else { // DDMM e.g. 7 August
                    // A day-first pattern such as dd/MM/yy gives 07/07 - !! /12 for the first
                    // date. The second date is formatted as dd/MM, so 15 August gives 07/07 -
                    // 15/08 /12.
                    range = new FormattedDate(fdate, new SimpleDateFormat(dateFormat.substring(0, i)+" - !! "+dateFormat.substring(i))).toString();
                    sdf = new SimpleDateFormat(dateFormat.substring(di, i));
                }
                return range.replace("!!", new FormattedDate(ldate, sdf).toString());
            }
        } else { // different years 01/07/12 - 15/08/13
            // Both dates are written in full, joined by a spaced dash.
            return new FormattedDate(fdate, new SimpleDateFormat(dateFormat)).toString()+" - "+new FormattedDate(ldate, new SimpleDateFormat(dateFormat)).toString();
        }
    }
    
    public String getCameraDateRange(AlbumObject folder) throws IOException {
        return getCameraDateRange(folder, engine.getDateFormat());
    }
    
    /**
     * Scans only the folder's direct children for the original capture time in their metadata, in
     * whole days. It gives an empty string when none is found, one date when all are the same, and
     * otherwise a range from getDateRange.
     */
    public String getCameraDateRange(AlbumObject folder, String dateFormat) throws IOException {
        AlbumObject ao;
        Scope vars;
        Map met; // meta
        String ds;
        Date d;
        // Integer.MAX_VALUE and 0 serve as markers meaning no date seen yet.
        long oldest = Integer.MAX_VALUE, newest = 0;
        
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.isIncluded() && ao.getCategory() != Category.webPage) {
                if ((vars = ao.getVars()) != null) {
                    if (       (met = (Map)vars.get("meta")) != null
                            && (ds = (String)met.get("Date/Time Original")) != null
                            && (d = ImageInfoFormatter.parseExifDate(ds)) != null) {
                        long date = d.getTime()/(24*60*60*1000);
                        if (date > newest) {
                            newest = date;
                        }
                        if (date < oldest) {
                            oldest = date;
                        }
                    }
                }
            }
        }
        // Neither marker changed, so no child had a usable date.
        if (oldest == Integer.MAX_VALUE && newest == 0) return "";
        if (oldest == Integer.MAX_VALUE) {
            FormattedDate d1 = new FormattedDate(new Date(newest*(24*60*60*1000)), getDateFormat(dateFormat));
            return d1.toString();
        } else {
            // A single distinct day prints as one date.
            if (newest == 0 || (newest == oldest)) {
                FormattedDate d1 = new FormattedDate(new Date(oldest*(24*60*60*1000)), getDateFormat(dateFormat));
                return d1.toString();
            } else {
                return getDateRange(oldest, newest, dateFormat);
            }
        }
    }
    
    /**
     * Like getCameraDateRange, but it keeps only the newest capture time, in milliseconds, and
     * formats that one.
     */
    public String getLastCameraDate(AlbumObject folder, String dateFormat) throws IOException {
        AlbumObject ao;
        Scope vars;
        Map met; // meta
        String ds;
        Date d;
        long newest = 0;
        
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.isIncluded() && ao.getCategory() != Category.webPage) {
                if ((vars = ao.getVars()) != null) {
                    if (       (met = (Map)vars.get("meta")) != null
                            && (ds = (String)met.get("Date/Time Original")) != null
                            && (d = ImageInfoFormatter.parseExifDate(ds)) != null) {
                        // Whole milliseconds are kept here, unlike the day numbers in
                        // getCameraDateRange.
                        long date = d.getTime();
                        if (date > newest) {
                            newest = date;
                        }
                    }
                }
            }
        }
        if (newest == 0) return "";
        FormattedDate dt = new FormattedDate(newest, getDateFormat(dateFormat));
        return dt.toString();
    }
    
    /**
     * A key with no translation is returned as itself, so the page shows the key rather than
     * failing.
     */
    public String getText(String name) {
        String s;
        try {
            s = texts.getString(name);
        }
        catch (MissingResourceException e) {
            MileNix.logger.log(Level.FINE, "Translate: Missing translation: {0}=",name);
            s = name;
        }
        return s;
    }
    
    /**
     * Turns punctuation into spaces, capitalises the first letter of each word, and lowers the
     * very first letter. For example, Exposure Time gives exposureTime and White-Balance gives
     * whiteBalance.
     */
    public String toCamelCase(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        s = s.replaceAll("\\p{Punct}+", " ");
        for (String w : s.split(" ")) {
            if (!w.isEmpty()) {
                sb.append(w.substring(0, 1).toUpperCase());
                sb.append(w.substring(1));
            }
        }
        // The text must produce at least one word, or the empty builder throws here.
        sb.setCharAt(0, Character.toLowerCase(sb.charAt(0)));
        return sb.toString();
    }
    
    /**
     * Tries the metadata name as a translation key, then its camelCase form, and finally returns
     * the raw name.
     */
    public String getExifLabel(String name) {
        String n = name,s;
        try {
            s = texts.getString(name);
        } catch (MissingResourceException e) {
            n = toCamelCase(n);
            try {
                s = texts.getString(n);
            } catch (MissingResourceException e1) {
                s = name;
                MileNix.logger.log(Level.FINE, "Translate: Missing translation: {0}={1}", new Object[] {n,name});
            }
        }
        return s;
    }
    
    /**
     * Returns the first included child that is neither a folder nor a web page, or null.
     */
    public AlbumObject getFirstImage(AlbumObject folder) {
        if (folder == null) return null;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            AlbumObject ao = (AlbumObject)it.next();
            if (!ao.isFolder() && ao.isIncluded() && ao.getCategory() != Category.webPage) {
                return ao;
            }
        }
        return null;
    }
    
    /**
     * Scans backwards, giving the last included child that is neither a folder nor a web page.
     */
    public AlbumObject getLastImage(AlbumObject folder) {
        if (folder == null) return null;
        List<AlbumObject> f = folder.getChildren();
        for (int i = f.size()-1; i >= 0; i--) {
            AlbumObject ao = f.get(i);
            if (!ao.isFolder() && ao.isIncluded() && ao.getCategory() != Category.webPage) {
                return ao;
            }
        }
        return null;
    }
    
    /**
     * Among the parent's included, visible folders, returns the one just before this folder,
     * matched by name. It returns null for the first folder or the root.
     */
    public AlbumObject getPreviousFolder(AlbumObject folder) {
        if (folder == null) return null;
        AlbumObject ao;
        AlbumObject prev = null;
        AlbumObject parent = folder.getParent();
        String fn = folder.getName();
        if (parent != null) {
            for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
                if ((ao = (AlbumObject)it.next()).isFolder() && ao.isIncluded() && !ao.isHidden()) {
                    String n = ao.getName();
                    if (fn.equals(n)) {
                        return prev;
                    }
                    prev = ao;
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the next included, visible sibling folder after the one whose name matches, or null.
     */
    public AlbumObject getNextFolder(AlbumObject folder) {
        if (folder == null) return null;
        AlbumObject ao;
        AlbumObject parent = folder.getParent();
        String fn = folder.getName();
        boolean found = false;
        if (parent != null) {
            for (Iterator it = parent.getChildren().iterator(); it.hasNext();) {
                if ((ao = (AlbumObject)it.next()).isFolder() && ao.isIncluded() && !ao.isHidden()) {
                    if (found) return ao;
                    if (fn.equals(ao.getName())) {
                        found = true;
                    }
                }
            }
        }
        return null;
    }
    
    /**
     * Builds key:'text' pairs for a script object. Dots in keys become underscores, texts are
     * escaped with cleanup, and blank texts are skipped. The trailing comma is removed.
     */
    public String getTexts(String[] names) {
        StringBuilder sb = new StringBuilder(1024);
        
        if (names.length == 0) return "";
        for (String n : names) {
            // A missing translation comes back as the key itself, so it is never blank and is
            // always written out.
            String s = cleanup(getText(n));
            if (!isEmpty(s))
                sb.append(n.replace('.', '_')).append(":'").append(s).append("',");
        }
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    /**
     * Builds a list of quoted texts looked up under prefix.name, with single quotes turned into
     * &apos; entities.
     */
    public String getTexts(String[] names, String prefix) {
        StringBuilder sb = new StringBuilder(1024);
        
        if (names.length == 0) return "";
        for (String n : names) {
            String s = getText(prefix+"."+n);
            if (!isEmpty(s))
                sb.append("'").append(stripQuotes(s)).append("',");
        }
        sb.setLength(sb.length()-1);
        return sb.toString();
    }

    /**
     * Name of the translations file inside resDirectory, returned by writeTranslations.
     */
    public String translationsFile = "texts.js";
    

    /**
     * Writes Texts={...}; as UTF-8 and returns the file name, or an empty string when nothing was
     * written or writing failed.
     */
    public String writeTranslations(String[] keys) {
        File dst = new File(resDirectory, translationsFile);
        String s = getTexts(keys);
        if (s.length() > 0) {
            try {
                BufferedWriter strm = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(dst), "UTF8"));
                strm.write("Texts={"+s+"};");
                strm.close();
                return translationsFile;
            } catch (IOException e) {
                log("Error writing file:", e);
            }
        }
        return "";
    }
    
    /**
     * Joins skin scripts into one file in resDirectory, named dstName or dstName.min in
     * production. The file gets a header with the version and debug flag, optional translated
     * texts, and then each listed source file in order. It returns false only when the output
     * can't be created.
     */
    public boolean mergeJs(String srcFolderName, String srcFiles, String dstName, boolean dev, String[] keys) {
        // The .min suffix applies to both the output name and the preferred source names when dev
        // is false.
        String min = (dev?"":".min");
        File dst = new File(resDirectory, dstName+min+".js");

        BufferedWriter strm;
        try {
            strm = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dst), "UTF8"));
        } catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error creating: {0}", (dstName+min+".js"));
            return false;
        }
        try {
            strm.write("/* "+dstName+min+".js - "+skinName+" skin scripts */");
            strm.newLine();
            // Declares VER and DEBUG as globals for the joined scripts that follow.
            strm.write("var VER='"+skinVersion+"',DEBUG="+(dev?"true":"false")+";");
            strm.newLine();
        } catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing: {0}", (dstName+min+".js"));
        }
        
        // With keys, the same Texts object that writeTranslations writes is included at the top of
        // the file.
        if (keys != null) {
            String s = getTexts(keys);
            try {
                strm.write("Texts={"+s+"};");
                strm.newLine();
            } catch (IOException e) {
                MileNix.logger.log(Level.WARNING, "Error writing: {0}", (dstName+min+".js"));
            }
        }
        
        File src,srcFolder = new File(skinDirectory, srcFolderName);
        // Source names are comma separated and not trimmed, relative to srcFolderName in the skin
        // directory.
        for (String fn : srcFiles.split(",")) {
            try {
                src = new File(srcFolder, fn+min+".js");
                // Tries the other variant if the preferred one is absent: the minified file in
                // development, or the plain file in production.
                if (!src.exists()) src = new File(srcFolder, fn+(dev?".min":"")+".js");
                if (src.exists()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(src)));
                    String line;
                    while ((line = in.readLine()) != null) {
                        strm.write(line);
                        strm.newLine();
                    }
                    in.close();
                } else {
                    MileNix.logger.log(Level.WARNING, "Missing Javascript resource: {0}.js", (fn+min));
                }
            } catch (IOException e) {
                MileNix.logger.log(Level.WARNING, "Error writing: {0}", (dstName+min+".js"));
            }
        }
        
        try {
            strm.close();
        } catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error closing: {0}", (dstName+min+".js"));
        }
        return true;
    }
    
    /**
     * Non-recursive counts in a ul with class counts.
     */
    public String getCounts(AlbumObject ao) {
        return getCounts(ao, false, "ul", "counts");
    }
    
    public String getCounts(AlbumObject ao, boolean recursive) {
        return getCounts(ao, recursive, "ul", "counts");
    }
    
    /**
     * Lists the image, audio, video and other counts as translated items, for example 3 images and
     * 1 video. With ul each item is an li, otherwise a span. A blank nodeName leaves out the outer
     * element.
     */
    public String getCounts(AlbumObject ao, boolean recursive, String nodeName, String nodeClass) {
        StringBuilder sb = new StringBuilder(256);
        String subNode1,subNode2;
        if (nodeName.equals("ul")) {
            subNode1 = "<li>";
            subNode2 = "</li>";
        } else {
            subNode1 = "<span>";
            subNode2 = "</span>";
        }
        CategoryCounters count;
        try {
            // Any exception from counting is treated as a circular folder reference and gives an
            // empty string.
            count = MileNixUtilities.countCategories(ao, recursive);
        } catch (Exception e) {
            MileNix.logger.log(Level.WARNING, "Circular folder reference error: {0}", ao.getName());
            return "";
        }
        if (!isEmpty(nodeName)) {
            sb.append("<").append(nodeName).append(isEmpty(nodeClass)?"":" class=\""+nodeClass+"\"").append(">");
        }
        int i;
        // Marks where the items begin, so a folder with no counted items can be detected.
        int items = sb.length();
        if ((i = count.getCount(Category.image)) > 0) {
            sb.append(subNode1).append(i).append(" ").append(getText((i>1)?"images":"image")).append(subNode2);
        }
        if ((i = count.getCount(Category.audio)) > 0) {
            sb.append(subNode1).append(i).append(" ").append(getText((i>1)?"audios":"audio")).append(subNode2);
        }
        if ((i = count.getCount(Category.video)) > 0) {
            sb.append(subNode1).append(i).append(" ").append(getText((i>1)?"videos":"video")).append(subNode2);
        }
        if ((i = count.getCount(Category.other)) > 0) {
            sb.append(subNode1).append(i).append(" ").append(getText((i>1)?"others":"other")).append(subNode2);
        }
        // No category had a count, so nothing is returned, not even an empty element.
        if (sb.length() == items) return "";
        if (!isEmpty(nodeName)) {
            sb.append("</").append(nodeName).append(">");
        }
        // A result of 9 characters or fewer is thrown away as too short to hold an item.
        return (sb.length() > 9)?sb.toString():"";
    }
    
    /**
     * Page 1 and below use the plain index name; page 3 gives index3 plus the extension.
     */
    private String getIndexPageName(int i) {
        if (i < 2) return indexName;
        else return indexPageName+i+pageExt;
    }
    
    /**
     * A pagination list with disabled arrows on the first and last pages and the current page
     * marked active. Pages count from 1 up to max.
     */
    public String getIndexPagination(int curr, int max) {
        StringBuilder sb = new StringBuilder(512);
        sb.append("<ul class=\"pagination\">");
        if (curr==1) sb.append("<li class=\"disabled\"><a href=\"#\">&laquo;</a></li>");
        else sb.append("<li><a href=\"").append(getIndexPageName(curr-1)).append("\">&laquo;</a></li>");
        for (int i=1; i<=max;i++) {
            if (i == curr) sb.append("<li class=\"active\"><a href=\"#\">").append(i).append("</a></li>");
            else sb.append("<li><a href=\"").append(getIndexPageName(i)).append("\">").append(i).append("</a></li>");
        }
        if (curr==max) sb.append("<li class=\"disabled\"><a href=\"#\">&raquo;</a></li>");
        else sb.append("<li><a href=\"").append(getIndexPageName(curr+1)).append("\">&raquo;</a></li>");
        sb.append("</ul>");

        return sb.toString();
    }
    
    /**
     * Converts a degrees-minutes-seconds string into decimal degrees with up to five decimals and
     * a dot as separator. For example, 59°19'45.6" gives 59.32933. Unparsable parts give null.
     */
    private String formatGps(String coord) {
        if (coord == null) return null;
        // Splits on the degree sign, quotes and spaces, with at most four parts. A space after a
        // symbol leaves an empty part, which fails to parse.
        String s[] = coord.split("[\u00b0'\" ]", 4);
        double degrees;
        float minutes = 0, seconds = 0;
        if (s != null && s.length >= 1) {
            try {
                degrees = Double.parseDouble(s[0]);
                if (s.length > 1) minutes = Float.parseFloat(s[1]);
                if (s.length > 2) seconds = Float.parseFloat(s[2]);
            }
            catch (NumberFormatException e) {
                log("Number format error \""+coord+"\"", e);
                return null;
            }
            DecimalFormat df = new DecimalFormat("0.00",DecimalFormatSymbols.getInstance(Locale.US));
            df.setDecimalSeparatorAlwaysShown(false);
            df.setMaximumFractionDigits(5);
            // Minutes and seconds are both turned into seconds before dividing by 3600.
            return df.format(degrees + (minutes*60+seconds)/3600).replace(',','.');
        } else {
            return null;
        }
    }
    
    /**
     * Returns a latitude,longitude string. It prefers a location variable in numeric lat,lon form,
     * then gpsLocation, then the GPS metadata; with none of these it gives an empty string.
     */
    public String getLocation(AlbumObject ao) {
        Scope vars = ao.getVars();
        if (vars == null) return "";

        String loc = (String)vars.get("location");
        // Only plain numbers, as in 59.33,18.06, are accepted from the location variable.
        if (!isEmpty(loc) && loc.matches("([-\\d.]+),\\s*([-\\d.]+)")) {
            return loc;
        } else if ((loc = (String)vars.get("gpsLocation")) != null && !isEmpty(loc)) {
            return loc;
        } else { 
            Map met;
            String lat,lon;
            if (       (met = (Map)vars.get("meta")) != null
                    && (lat = formatGps((String)met.get("GPS.GPS Latitude"))) != null
                    && (lon = formatGps((String)met.get("GPS.GPS Longitude"))) != null) {
                
                // South and west references make the value negative. A value that already has a
                // minus sign gets a double minus, and both are then dropped.
                String latr = (String)met.get("GPS.GPS Latitude Ref");
                String lonr = (String)met.get("GPS.GPS Longitude Ref");
                if (latr != null && latr.equals("S")) {
                    lat = ("-"+lat).replaceAll("--", "");
                }
                if (lonr != null && lonr.equals("W")) {
                    lon = ("-"+lon).replaceAll("--", "");
                }
                return lat+","+lon;
            }
        }
        return "";
    }
    
    /**
     * Tells whether getLocation-style data exists. It tests gpsLatitude rather than gpsLocation,
     * and accepts any GPS latitude metadata without parsing it.
     */
    public Boolean checkLocation(AlbumObject ao) {
        Scope vars = ao.getVars();
        if (vars == null) return false;
        String loc = (String)vars.get("location");
        if (!isEmpty(loc) && loc.matches("([-\\d.]+),\\s*([-\\d.]+)")) {
            return true;
        }
        else if (vars.get("gpsLatitude") != null) {
            // The mere presence of gpsLatitude counts, whatever its value.
            return true;
        } else {
            Map met;
            return ((met = (Map)vars.get("meta")) != null
               && met.get("GPS.GPS Latitude") != null);
        }
    }

    /**
     * Uses the photoDataTemplate skin variable; a blank template gives an empty string.
     */
    public String getPhotoData(AlbumObject ao) {
        return isEmpty(photoDataTemplate)?"":getPhotoData(ao, photoDataTemplate);
    }
    
    public String getPhotoData(AlbumObject ao, String templ) {
        return getPhotoData(ao, templ, null);
    }
    
    /**
     * Builds the photo data line from a template. Items are separated by commas, semicolons or
     * line breaks, and alternatives within an item by pipes. For each item, the first alternative
     * with a value is output once, with a translated label when labels are on.
     */
    public String getPhotoData(AlbumObject ao, String templ, String wrapEl) {
        StringBuilder sb = new StringBuilder(1024);
        String key,keys[],val,lbl;
        Scope vars = ao.getVars();
        Object o;
        // For example, Camera|Model;Exposure Time shows Camera or else Model, and then Exposure
        // Time.
        for (String keyspec : templ.split("[,;\\r\\n]")) { // template items  e.g. description|title
            for (String k : keys = keyspec.split("\\|")) { // different key fallbacks to try
                // Blank alternatives are skipped.
                if ((key = k.trim()).length() == 0) continue;
                // An alternative starting with # is a remark and is never output.
                if (key.charAt(0) == '#') continue; // element remark
                // The scope variable is tried first, then the metadata. A resolution of " x "
                // (both sides empty) is not shown.
                if (    ((o = vars.get(key)) != null && !isEmpty(val = getString(o)))
                     || ((val = this.getMeta(vars, key)) != null && val.length() > 0))
                if (!key.equals("resolution") || !val.equals(" x ")) {
                    // A flash value that starts with Flash did not fire is shown as No.
                    if (val.startsWith("Flash did not fire")) val = "No";
                    if (wrapEl != null) sb.append("<").append(wrapEl).append(">");
                    if (showMetaLabel) {
                        // One vendor makernote tag with an unknown id is labelled Lens.
                        if (key.equals("Canon Makernote.Unknown tag (0x0095)")) key = "Lens";
                        lbl = this.getExifLabel(key);
                        sb.append("<b>").append(isEmpty(lbl)?key:lbl).append("</b>");
                        if (wrapEl != null) { // wrapped in <p> or <li>
                            sb.append("<i>").append(val).append("</i>");
                        } else {
                            sb.append(" ").append(val);
                        }
                    } else {
                        sb.append(val);
                    }
                    if (wrapEl != null) {
                        sb.append("</").append(wrapEl).append(">");
                    } else {
                        sb.append(photoDataSep);
                    }
                    // Only the first alternative that has a value is used for each item.
                    break;
                }
            }
        }
        // Removes the trailing separator left by the last item.
        if (wrapEl == null && sb.length() > 0) sb.setLength(sb.length()-photoDataSep.length());
        return sb.toString();
    }
    
    /**
     * Folders use 0 as the number; images use their imageNum variable, or 0 when it is missing.
     */
    public String processTemplate(AlbumObject ao, String templ, boolean shorten) {
        if (ao.isFolder()) {
            return processTemplate(ao, templ, 0, shorten);
        } else {
            Integer n = getInteger(ao, "imageNum");
            return processTemplate(ao, templ, n==null?0:n, shorten);
        }
    }
    
    public String processTemplate(AlbumObject ao, String templ, int num) {
        return processTemplate(ao, templ, num, false);
    }
    
    public String processTemplate(AlbumObject ao, String templ) {
        if (ao.isFolder()) {
            return processTemplate(ao, templ, 0, false);
        } else {
            Integer n = getInteger(ao, "imageNum");
            return processTemplate(ao, templ, n==null?0:n, false);
        }   
    }
    
    /**
     * Expands $name and ${name} with getVar values and $imageNum with num. For example, ${title}
     * ($imageNum) with title Lake and num 5 gives Lake (5). With shorten, comments and
     * descriptions longer than 160 characters are stripped of markup and cut. Empty elements are
     * removed afterwards.
     */
    public String processTemplate(AlbumObject ao, String templ, int num, boolean shorten) {
        if (isEmpty(templ)) return "";
        StringBuilder sb = new StringBuilder(1024);
        int to = 0;
        int from,i,len;
        len = templ.length();
        String k,v;
        char c;
        do {
            // Each pass copies the literal text up to the next $, then resolves one name.
            i = templ.indexOf('$', to);
            if (i < 0) {
                sb.append(templ.substring(to));
            } else {
                sb.append(templ.substring(to, i));
                // A $ at the very end sets to past the text, which ends the loop, and the $ is
                // dropped.
                if ((from = i+1) < len) {
                    // A bare name stops at the first character that is not a letter, digit, dot,
                    // dash or underscore. A $ followed by such a character gives an empty name,
                    // which resolves to an empty string.
                    if (templ.charAt(from) != '{') {
                        to = from;
                        while (to < len && (Character.isLetterOrDigit(c = templ.charAt(to)) || c == '.' || c == '-' || c == '_')) {
                            to++;
                        }
                        k = templ.substring(from, to);
                    } else {
                        // An unclosed ${ takes the rest of the template as the name.
                        if ((to = templ.indexOf('}', from)) == -1) {
                            to = len;
                        }
                        k = templ.substring(from+1, to++); // skip }
                    }
                    // imageNum comes from the argument, not from the object's variables.
                    if (k.equals("imageNum")) {
                        v = String.valueOf(num);
                    } else {
                        if ((v = getVar(ao, k)) == null) {
                            MileNix.logger.log(Level.FINE, "processTemplate: {0} Variable \"{1}\" is missing!", new Object[]{ao.getName(), k});
                            v = "";
                        } else if (shorten && (k.equals("comment") || k.equals("description")) && v.length() > 160) {
                            // Only comment and description are shortened, and only when over 160
                            // characters.
                            v = shorten(stripHTML(v));
                        }
                    }
                    
                    sb.append(v);
                } else to = from; // and i will be >= 0
            }
        } while (i >= 0 && to < len);
        
        // Empty elements left by missing variables are removed, then the result is trimmed.
        return stripEmptyHTML(sb.toString()).trim();
    }
    
    /**
     * Without a template the raw comment is returned, which may be null.
     */
    public String getThumbCaption(AlbumObject ao) {
        if (isEmpty(thumbCaptionTemplate)) {
            Scope vars = ao.getVars();
            return (String)vars.get("comment");
        } else {
            return processTemplate(ao, thumbCaptionTemplate);
        }
    }
    
    /**
     * Same as getThumbCaption, but using the image caption template.
     */
    public String getCaption(AlbumObject ao) {
        if (isEmpty(imgCaptionTemplate)) {
            Scope vars = ao.getVars();
            return (String)vars.get("comment");
        } else {
            return processTemplate(ao, imgCaptionTemplate);
        }
    }
    
    /**
     * Returns shop options as one ::-joined, quote-escaped string, or an empty string when the
     * shop is not set up or the object has no options.
     */
    public String getShop(AlbumObject ao) {
        if (!shopValid) return "";
        Scope vars = ao.getVars();
        String so = (String)vars.get("shopOptions");
        // A single dash marks an object as not for sale.
        if (isEmpty(so) || so.equals("-")) {
            return "";
        } else {
            return cleanup(so.replaceAll("\\n", "::"));
        }
    }

    /**
     * An empty string when the property is not set.
     */
    public String getMostphotosId(AlbumObject ao) {
        Object id = ao.getProperties().get("mostphotosImageId");
        return (id == null)?"":id.toString();
    }
    
    /**
     * Relative path from the current output directory back to the output root, with a trailing
     * slash. The root level gives an empty string. The folder argument is not used; level and
     * outputDirectory come from the current page context.
     */
    public String getRelPath(AlbumObject folder) {
        String relPath = "";
        
        if (((Integer)get("level")).intValue() > 0) {
            File outDir = (File)get("outputDirectory");
            
            relPath = IO.relativePath(outDir, rootOutputDirectory);
            // A null result, or the path to the current directory itself, becomes empty so that
            // links don't start with ./.
            if (relPath == null || relPath.equals("./")) {
                relPath = "";
            } else {
                relPath += "/";
            }
        }
        return relPath;
    }

    /**
     * The rootPath page variable with a trailing slash added, or an empty string at the root,
     * where it is a single dot.
     */
    public String getRootPath() {
        String rp = (String)get("rootPath");
        if(rp.equals(".")) rp = "";
        else rp += "/";
        return rp;
    }
    
    /**
     * Base path plus the relative path, encoded only when the engine encodes names.
     */
    public String getFolderPath(AlbumObject folder) {
        return urlEncode(basePath+getRelPath(folder));
    }
    
    /**
     * Default names and size, used in the search file header and by callers of copyFolderImages.
     */
    public String folderThumbFileName = "folderthumb.jpg";
    public String folderThumbSize = "300x300";
    
    /**
     * Crops the folder image and scales the thumb to fit within its size, without blur.
     */
    public boolean copyFolderImages(AlbumObject folder, String folderImageFileName, String folderImageSize,
                                     String folderThumbFileName, String folderThumbSize) {
        return copyFolderImages(folder, folderImageFileName, folderImageSize, true,
                                folderThumbFileName, folderThumbSize, false, false);
    }
    
    public boolean copyFolderImages(AlbumObject folder, String folderImageFileName, String folderImageSize,
                                    String folderThumbFileName, String folderThumbSize, boolean blur) {
        return copyFolderImages(folder, folderImageFileName, folderImageSize, true,
                                folderThumbFileName, folderThumbSize, false, blur);
    }
    
    /**
     * Writes a folder image and a folder thumb, made from the folder's representing object, into
     * the current output directory. It first checks stored properties and file times so that
     * unchanged images are not regenerated. It returns false when there is no representing object,
     * a size is invalid, or no source image can be loaded.
     */
    public boolean copyFolderImages(AlbumObject folder, String folderImageFileName, String folderImageSize, boolean folderImageCrop,
                                     String folderThumbFileName, String folderThumbSize, boolean folderThumbCrop, boolean blur) {

        // The argument true is passed on to getRepresentingAlbumObject; a null result means there
        // is nothing to draw from.
        AlbumObject rep = folder.getRepresentingAlbumObject(true);
        if (rep == null) {
            MileNix.logger.log(Level.INFO, "No representing image in folder [{0}]", folder.getName());
            return false;
        }
        Dimension d1,di,dt;
        // Both sizes need a width and a height, so 300x300 is accepted but 300 alone is rejected.
        if (isEmpty(folderImageSize) || isEmpty(folderThumbSize) || isEmpty(folderImageFileName) || isEmpty(folderThumbFileName) ||
           (di = this.getDim(folderImageSize)) == null || (dt = this.getDim(folderThumbSize)) == null ||
           di.width == 0 || di.height == 0 || dt.width == 0 || dt.height == 0)
        {
            MileNix.logger.log(Level.WARNING, "The representing image dimensions are wrong! [{0}]", folder.getName());
            return false;
        }

        File outDir = (File)get("outputDirectory");
        File src = null;
        File dsti = new File(outDir, folderImageFileName);
        File dstt = new File(outDir, folderThumbFileName);
        AlbumObjectProperties props = folder.getProperties();
        AlbumImage ai = null;
    
        Boolean b;
        String s;
        String folderImagePath = rep.getPathFromRoot();
            
        // Generation is skipped only when both files exist, the source is not newer than the
        // folder image, and the path, both sizes and the blur flag match what was stored last
        // time.
        if (    exists(dsti) && exists(dstt)
             && rep.getLastModified() <= dsti.lastModified()
             && (s = (String)props.get("lastFolderImagePath")) != null && s.equals(folderImagePath)
             && (s = (String)props.get("lastFolderImageSize")) != null && s.equals(folderImageSize)
             && (s = (String)props.get("lastFolderThumbSize")) != null && s.equals(folderThumbSize)
             && (b = (Boolean)props.get("lastFolderImageBlur")) != null && blur == b.booleanValue()) {
            
            MileNix.logger.log(Level.FINE, "No need to regenerate the folder thumb [{0}] : already exists and healthy.", folder.getName());
        } else {
        
            // A representing object that can't be read as an image falls back to the skin's audio
            // or video poster, or to a file-type icon.
            try {
                ai = new AlbumImage(rep);
            }
            catch (IOException e) {
                Category cat = rep.getCategory();
                
                if (cat == Category.audio) {
                    src = new File(skinDirectory, "res/audio.poster.jpg");
                } else if (cat == Category.video) {
                    src = new File(skinDirectory, "res/video.poster.jpg");
                }
                if (src == null) {
                    src = FileFilters.getIconFor(rep.getFile());
                }
                if (src == null || !src.exists()) {
                    MileNix.logger.log(Level.WARNING, "Folder image file missing: {0}", (src==null?"null":src.getName()));
                    return false;
                }
                try {
                    ai = new AlbumImage(src, engine);
                } catch (IOException ex) {
                    MileNix.logger.log(Level.WARNING, "Failed to create folder image: {0}", src.getName());
                }
            }
            if (ai == null) {
                MileNix.logger.log(Level.WARNING, "Can't create AlbumImage: {0}", (src==null?"null":src.getName()));
                return false;
            }
            // The source size decides which side to scale along when cropping.
            d1 = getDim((BufferedImage)ai.getImage());
            
            // Filters of stage 1 run before scaling, and stage 2 after; the thumb below starts
            // again from the unscaled image.
            AlbumImage a = ai.applyFilters(1);
            // Scales along whichever side makes the image cover the target, then crops to size.
            // For example, a 4000x3000 source for a 1200x600 target has the smaller aspect ratio
            // (1.33 against 2.0), so it is scaled to 1200 wide, giving 1200x900, and then cropped
            // to 1200x600 with a vertical weight of 0.382.
            if (folderImageCrop) {
                if ((float)d1.width/d1.height > (float)di.width/di.height) {
                    a = a.scaleToFit(new Dimension(Integer.MAX_VALUE, di.height));
                } else {
                    a = a.scaleToFit(new Dimension(di.width, Integer.MAX_VALUE));
                }
                CropFilter cf = new CropFilter();
                cf.setBounds(di);
                cf.setYWeight(0.382f);
                a = a.applyFilter(cf);
            } else {
                a = a.scaleToFit(di);
            }
            // Only the folder image gets the blur; the thumb never does.
            if (blur) {
                BlurFilter bf = new BlurFilter();
                bf.setRadius(80);
                a = a.applyFilter(bf);
            }
            a = a.applyFilters(2);
    
            try {
                a.saveImage(dsti);
            } catch (IOException e) {
                MileNix.logger.log(Level.WARNING, "Couldn't save folder image: {0}", dsti.getName());
            }
    
            a = ai.applyFilters(1);
            if (folderThumbCrop) {
                if ((float)d1.width/d1.height > (float)dt.width/dt.height) {
                    a = a.scaleToFit(new Dimension(Integer.MAX_VALUE, dt.height));
                } else {
                    a = a.scaleToFit(new Dimension(dt.width, Integer.MAX_VALUE));
                }
                CropFilter cf = new CropFilter();
                cf.setBounds(dt);
                cf.setYWeight(0.382f);
                a = a.applyFilter(cf);
            } else {
                a = a.scaleToFit(dt);
            }
            a = a.applyFilters(2);
            try {
                a.saveImage(dstt);
            } catch (IOException e) {
                MileNix.logger.log(Level.WARNING, "Couldn't save folder thumb: {0}", dstt.getName());
            }
            
            // The values are stored even when a save failed, so the next run compares against
            // them.
            props.put("lastFolderImagePath", folderImagePath);
            props.put("lastFolderImageSize", folderImageSize);
            props.put("lastFolderThumbSize", folderThumbSize);
            props.put("lastFolderImageBlur", blur);
            props.save(true);
        
        }
        return true;
    }
    
    /**
     * An empty separator puts breadcrumb links directly next to each other.
     */
    private final String defPathSep="";
    
    /**
     * Builds links from the root down to folder. Each step up adds one ../ to the prefix, so the
     * root's link comes first and has the longest prefix.
     */
    public String getBreadcrumbPath(AlbumObject folder, String prefix, String pathSep) {
        StringBuilder sb = new StringBuilder();

        if (folder == null) return "";

        // Recursing before appending puts ancestors first. For a page in Rome inside Trips inside
        // Album, calling with Trips gives ../../ for Album and then ../ for Trips.
        sb.append(getBreadcrumbPath(folder.getParent(), prefix+"../", pathSep));
        String title = folder.getTitle();
        // An empty title falls back to the folder name.
        if ("".equals(title)) {
            title = folder.getName();
        }
        // The separator goes only between links, never before the first one.
        if (pathSep.length() > 0 && sb.length() > 0) sb.append(pathSep);
        sb.append("<a href=\"").append(prefix).append(indexName).append("\">").append(title).append("</a>");

        return sb.toString();
    }
    
    /**
     * Above the root level, this covers the ancestors of the current index page; at the root it
     * gives an empty string.
     */
    public String getBreadcrumbPath(AlbumObject folder) {
        return (((Integer)get("level")).intValue() > 0)?getBreadcrumbPath(folder.getParent(), "../", defPathSep):"";
    }
    
    public String getIndexBreadcrumb(AlbumObject folder) {
        return (((Integer)get("level")).intValue() > 0)?getBreadcrumbPath(folder.getParent(), "../", defPathSep):"";
    }
    
    /**
     * Slide pages are one level below their folder, so the folder itself is included, starting
     * with ../.
     */
    public String getSlideBreadcrumb(AlbumObject folder) {
        return folder == null?"":getBreadcrumbPath(folder, "../", defPathSep);
    }

    /**
     * Custom pages sit inside their folder, so the folder links to its index without a prefix.
     */
    public String getPageBreadcrumb(AlbumObject folder) {
        return folder == null?"":getBreadcrumbPath(folder, "", defPathSep);
    }    
    
    
    /**
     * Copies the tracks listed in the skin variable playlist; an empty playlist gives an empty
     * string.
     */
    public String copyBackgroundAudio() {
        String pl = (String)skinVars.get("playlist");
        if (isEmpty(pl)) return ""; else return copyBackgroundAudio(pl);
    }
    
    /**
     * Copies each existing file into resDirectory and returns the names, encoded as urlEncode
     * does, joined by ::.
     */
    public String copyBackgroundAudio(String pl) {
        StringBuilder sb = new StringBuilder();
        
        if (!isEmpty(pl)) {
            // Paths in the playlist are separated by tabs; missing files are skipped without a
            // message.
            for (String f : pl.split("\t")) {
                File src = new File(f);
                if (src.exists() && resDirectory.exists()) {
                    try {
                        IO.copyFile(src, resDirectory);
                        sb.append((sb.length()>0)?"::":"").append(urlEncode(src.getName()));
                    } catch (IOException e) {
                        MileNix.logger.log(Level.WARNING, "Error copying background audio file(s): {0}", src.getName());
                    }
                }
            }
        }
        return sb.toString();
    }
    
    /**
     * Copies a file into resDirectory and returns its name, encoded as urlEncode does. Missing
     * files and copy failures give an empty string.
     */
    public String copyImage(String name) {
        if (!isEmpty(name)) {
            File src = new File(name);
            if (src.exists() && resDirectory.exists()) {
                try {
                    IO.copyFile(src, resDirectory);
                    return urlEncode(src.getName());
                } catch (IOException e) {
                    MileNix.logger.log(Level.WARNING, "Error copying file: {0}", src.getName());
                }
            }
        } return "";
    }
    
    /**
     * Copies a file from the skin directory, or a subfolder of it, into resDirectory under
     * dstName, or under srcName when dstName is blank. Missing sources are skipped quietly.
     */
    public void copyResource(String path, String srcName, String dstName) {
        if (!isEmpty(srcName)) {
            File src = isEmpty(path)?skinDirectory:new File(skinDirectory, path);
            if (src.exists()) {
                src = new File(src, srcName);
                File dst = new File(resDirectory, (isEmpty(dstName)?srcName:dstName));
                if (src.exists()) {
                    try {
                        IO.copyFile(src, dst);
                    } catch (IOException e) {
                        MileNix.logger.log(Level.WARNING, "Error copying file: {0}", src.getName());
                    }
                }
            }
        }
    }
    
    /**
     * Copies into a res folder under the output root.
     */
    public String copyResources(String[] path) {
        return copyResources(path,"res");
    }
    
    /**
     * Copies each path into the named folder under the output root, making web-safe names. It
     * returns the encoded names joined by ::, including files that already existed and so were not
     * copied again.
     */
    public String copyResources(String[] path, String dstFolderName) {
        StringBuilder sb = new StringBuilder();
        if (path.length > 0) {
            File dstFolder = new File(rootOutputDirectory, dstFolderName);
            if (!dstFolder.exists()) {
                dstFolder.mkdirs();
            }
            for (String p : path) {
                if (!isEmpty(p)) {
                    File src = new File(p);
                    // The web-safe name is used for both the copy and the returned list, so links
                    // match what is on disk.
                    String name = IO.webSafe(src.getName());
                    File dst = new File(dstFolder, name);
                    // An existing destination is not overwritten but is still listed.
                    if (!exists(dst)) {
                        if (Files.isReadable(src.toPath())) {
                            try {
                                IO.copyFile(src, dst);
                                sb.append(IO.urlEncode(name)).append("::");
                            } catch (IOException e) {
                                MileNix.logger.log(Level.SEVERE, "Error copying file: {0}", src.getName());
                            }
                        } else {
                            MileNix.logger.log(Level.WARNING, "No such file: {0}", src.getName());
                        }
                    } else {
                        sb.append(IO.urlEncode(name)).append("::");
                    }
                }
            }
            if (sb.length() > 2) sb.setLength(sb.length()-2); // strip last ::
        }
        return sb.toString();
    }
    
    /**
     * Copies into the output root.
     */
    public void copySkinFile(String path, String srcName) {
        copySkinFile(path, srcName, "");
    }
    
    /**
     * Copies a skin file into the output root or a subfolder of it, only when the target folder
     * exists and the file is not already there.
     */
    public void copySkinFile(String path, String srcName, String dstPath) {
        if (!isEmpty(srcName)) {
            File src = isEmpty(path)?skinDirectory:new File(skinDirectory, path);
            if (src.exists()) {
                src = new File(src, srcName);
                File dst = isEmpty(dstPath)?rootOutputDirectory:new File(rootOutputDirectory, dstPath);
                if (src.exists() && dst.exists()) {
                    dst = new File(dst, srcName);
                    if (!exists(dst)) {
                        try {
                            IO.copyFile(src, dst);
                        } catch (IOException e) {
                            MileNix.logger.log(Level.WARNING, "Error copying file: {0}", src.getName());
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies only when both directories exist; errors are logged and not rethrown.
     */
    public void copyDirectory(File src, File dst) {
        if (src.exists() && dst.exists()) {
            try {
                IO.copyDirectoryContent(src, dst, true);
            } catch (IOException e) {
                MileNix.logger.log(Level.WARNING, "Error copying directory: {0}", src.toString());
            }
        }
    }
    
    // -------------------------------------------------------------------- Simple Encryption --------------------------------------------------
    
    private final int[] xSalt = {0,0,0,0,0,0,0,0};
    
    /**
     * Encodes a string as text using the characters 0 to 9 and A to V. A four-byte header comes
     * first: the length (text plus 4) and the sum of the character codes, each as low and high
     * bytes. Every byte is XORed with the xSalt entry at its index modulo 8. For example, ab gives
     * 6 bytes and (6*8+4)/5 = 10 output characters.
     */
    public String xEncrypt(String s) {
        
        int i,j,k,v,sl = s.length()+4;
        // Integer rounding up of the bit count divided by 5, so every bit lands in some output
        // character.
        int cl = (sl*8+4)/5;
        int[] src = new int[sl];
        String c = "";

        for (v = i = 0; i < sl-4; i++) {
            src[i+4] = (int)s.charAt(i);
            v += src[i+4];
        }
        
        // The length and checksum are stored low byte first.
        src[0] = sl & 0xff;
        src[1] = (sl >> 8) & 0xff;
        src[2] = v & 0xff;
        src[3] = (v >> 8) & 0xff;
        
        // Applied to the header as well as the text.
        for (i = 0; i < sl; i++) {
            src[i] ^= xSalt[i%8];
        }
        
        // pack into 5-bit groups, written as 0-9A-V characters
        for (i = 0, j = 0; i < cl; i++, j+=5) {
            // Each output character takes 5 bits starting at bit j. Two neighbouring bytes are
            // joined into 16 bits so that a group crossing a byte boundary can be read.
            k = j / 8;
            v = (src[k] << 8);
            if (k < sl-1) v += src[k+1];
            // Shifting by 11 minus the bit offset brings the wanted 5 bits to the bottom.
            v = (v >> (11-j%8)) & 0x1f;
            // 0 to 9 map to their digits and 10 to 31 map to A to V.
            c += (char)(v + ((v > 9)?55:48));
        }
        
        return c;
    }
    
    /**
     * Reads a 32-character serial from one of two skin variables and unpacks its 5-bit characters
     * into 20 bytes. After unmasking, it checks that the first 18 bytes add up to the two-byte
     * checksum at the end. A match returns the first 14 characters, and anything else gives an
     * empty string.
     */
    private String chSer() {
        int codeLength = 32;
        int n,sLength = 20;
        int v;
        int[] x = {0,0,0,0,0,0,0,0};
        int[] src = new int[sLength];
        String r = "";

        // The second variable is read only when the first one is blank.
        String s = getUserVar("chameleonSerial");
        if (isEmpty(s)) s = getUserVar("turtleSerial");
        // A serial shorter than 32 characters gives an empty string at once; extra characters are
        // ignored.
        if (isEmpty(s) || s.length() < codeLength) {
            return "";
        }
        int i,j = 0;
        // Each character puts 5 bits at bit offset j, split over two bytes, the reverse of the
        // packing in xEncrypt.
        for(i = 0; i < codeLength; i++) {
            if ((v = (s.charAt(i) - 48)) > 9) v -= 8;
            v <<= (11-j%8);
            if ((n = j / 8) < sLength) {
                src[n] |= v >> 8;
                if (++n < sLength) src[n] |= v & 0xFF;
            }
            j+=5;
        }
        // unmask
        for (i = 0; i < sLength; i++) {
            src[i] ^= x[i%8];
        }
        int ch = 0;
        // The first 18 bytes become the text and are also summed for the checksum.
        for(i = 0; i < sLength-2; i++) {
            r += (char)src[i];
            ch += src[i];
        }
        if (ch == (src[sLength-2]%256+src[sLength-1]*256)) { //is the checksum correct?
            return r.substring(0,14);
        } else {
            return "";
        }
    }
    
    /**
     * Worked out once during construction; it must stay above license and excludeCredits, which
     * both read it.
     */
    private final String wmk = chSer().trim();
    /**
     * A code from the licence manager wins; otherwise the serial text from wmk is used, which may
     * be empty.
     */
    private String getLicense() {
        String s;
        if (licenseManager == null || ((s = licenseManager.getLicenseCode()) == null)) {
            s = wmk;
        }
        return s;
    }
    public String license = getLicense();
    /**
     * Credits are left out when the engine is set to leave out backlinks, or when a serial was
     * accepted.
     */
    public boolean excludeCredits = this.engine.isExcludeBacklinks() || wmk.length() > 0;
    
    /**
     * The page count decides whether a comma goes before the next page entry. The item count is
     * reset for each page and decides the comma before each item.
     */
    private int searchPageCount = 0;
    private int searchTotalCount = 0;
    /**
     * Shared by all the search methods; each of them does nothing while it is null.
     */
    private Writer searchStream;
    /**
     * Separates a file name from its search keys inside one quoted item.
     */
    private final String searchSep = "-!-";
    
    public Writer startSearch(File f) {
        return startSearch(f, false);
    }
    /**
     * Opens the search file as UTF-8 and writes a Search settings object, then opens the
     * Search.data array. It returns the stream, or null when f is null or writing fails. With
     * saveCreated, the creation day is stored as days since the epoch.
     */
    public Writer startSearch(File f, boolean saveCreated) {
        Long time = new Date().getTime();
        if (f == null) return null;
        try {
            searchStream = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(f), "UTF8"));
            searchStream.write("Search={");
            searchStream.write("\r\n\tmakeSlides:"+makeSlides+",");
            searchStream.write("\r\n\tfolderThumb:'"+folderThumbFileName+"',");
            searchStream.write("\r\n\tindexName:'"+indexName+"',");
            searchStream.write("\r\n\tthumbs:'"+thumbsDir+"',");
            searchStream.write("\r\n\tslides:'"+slidesDir+"',");
            // The leading dot is removed from the page extension.
            searchStream.write("\r\n\text:'"+pageExt.substring(1) +"',");
            searchStream.write("\r\n\turlEncode:"+(isUrlEncode?"true":"false")+",");
            if (saveCreated) {
                searchStream.write("\r\n\tcreated:"+((int)(time/(24*60*60*1000)))+",");
            }
            searchStream.write("\r\n\tsep:'"+searchSep+"'");
            searchStream.write("\r\n};");
            // Left open here: page entries follow, and stopSearch closes the array.
            searchStream.write("\r\nSearch.data=[");
        }
        catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing search file.");
            return null;
        }
        return searchStream;
    }
    /**
     * Closes the data array and the stream. It needs a successful startSearch first, and every
     * started page must have been stopped.
     */
    public void stopSearch() {
        if (searchStream == null) return;
        try {
            searchStream.write("\r\n];");
            searchStream.close();
        }
        catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing search file.");
        }
    }
    /**
     * Opens a page entry made of the cleaned folder path and an item array. Quotes are escaped
     * because the path goes into a single-quoted string.
     */
    public void startPageSearch(String path) {
        if (searchStream == null) return;
        try {
            // A comma is written before every page except the first.
            searchStream.write((searchPageCount > 0?",":"")+"\r\n\t[ '"+cleanPath(path).replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\"")+"', [ ");
            searchTotalCount = 0;
        }
        catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing search file.");
        }
    }
    /**
     * Closes both the item array and the page entry; only here does the page count go up.
     */
    public void stopPageSearch() {
        if (searchStream == null) return;
        try {
            searchStream.write(" ] ]");
            searchPageCount++;
        }
        catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing search file.");
        }
    }
    /**
     * Writes one quoted item: the file name followed by each key after the separator. Keys go
     * through cleanItem, so tags and line breaks are removed and quotes are escaped.
     */
    public void addSearchItem(String fn, String[] keys) {
        if (searchStream == null) return;
        try {
            // A comma is written before every item on a page except the first.
            searchStream.write((searchTotalCount > 0?",":"")+
                    "'"+fn.replaceAll("'", "\\\\'").replaceAll("\"", "\\\\\""));
            for (String k : keys) {
              searchStream.write(searchSep + cleanItem(k));
            }
            searchStream.write("'");
            searchTotalCount++;
        }
        catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "Error writing search file.");
        }
    }
    
    /**
     * Includes a home link, with links separated by a spaced pipe.
     */
    public String getRootNavigation(AlbumObject co) {
        return getRootNavigation(co, true, " | ");
    }
    public String getRootNavigation(AlbumObject co, String sep) {
        return getRootNavigation(co, true, sep);
    }
    public String getRootNavigation(AlbumObject co, boolean home) {
        return getRootNavigation(co, home, " | ");
    }
    /**
     * One level of links for the root's included, visible children that are not slides: folders,
     * pages and web locations. The object containing the current page is marked as the actual one.
     * The home link appears only away from the root, or on a custom page.
     */
    public String getRootNavigation(AlbumObject co, boolean home, String sep) {
        StringBuilder sb = new StringBuilder(1024);
        String t, root = getRootPath();
        AlbumObject ao;
        Category cat;
        Scope vars;
        // At the root, on an index page, a home link would point to the page itself, so it is left
        // out.
        if (home && (root.length() > 0 || co.getCategory() == Category.webPage)) {
            sb.append("<a href=\"").append(root).append(indexName).
                append("\" class=\"home\">").
                append(getText("home")).append("</a>");
        }
        for (Iterator it = rootFolder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            // Slide categories are skipped, so only folders, pages and web locations appear.
            if (ao.isIncluded() && !isSlideImage((cat = ao.getCategory())) && !ao.isHidden()) {
                vars = ao.getVars();
                t = (String)vars.get("title");
                // A page titled NewPhotos gets its translated title.
                if (cat == Category.webPage && t.equals("NewPhotos")) t = this.getText("newPhotos");
                // Web locations hold absolute links, so the root prefix is not added to them.
                sb.append((sb.length() > 0)?sep:"").append("<a href=\"").
                    append(isWebLocation(cat)?"":root).append(vars.get("closeupPath")).append("\"").
                    append(co.isWithin(ao)?" class=\"actual\"":"").
                    append(">").append(t).append("</a>");
            }
        }
        return sb.toString();
    }
    
    /**
     * Links only to the root's custom pages, marking the one that contains co.
     */
    public String getRootPages(AlbumObject co, String sep) {
        StringBuilder sb = new StringBuilder(1024);
        String t, root = getRootPath();
        AlbumObject ao;
        Scope vars;
        for (Iterator it = rootFolder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.isIncluded() && ao.getCategory() == Category.webPage) {
                vars = ao.getVars();
                t = (String)vars.get("title");
                sb.append((sb.length() > 0)?sep:"").append("<a href=\"").
                    append(root).append(vars.get("closeupPath")).append("\"").
                    append(co.isWithin(ao)?" class=\"actual\"":"").
                    append(">").append(t).append("</a>");
            }
        }
        return sb.toString();
    }

    /**
     * Builds a dropdown menu from the root, four levels deep.
     */
    public String getDropdownMenu(AlbumObject co, boolean home, boolean includeFolders, boolean includePages) {
        return this.getDropdownMenu(rootFolder, co, home, includeFolders, includePages, 4, "");
    }

    public String getDropdownMenu(AlbumObject co, boolean home, boolean includeFolders, boolean includePages, int depth) {
        return this.getDropdownMenu(rootFolder, co, home, includeFolders, includePages, depth, "");
    }

    /**
     * Nested ul lists of links for folders, web locations and optionally pages. It recurses up to
     * depth levels below the root, and each child's relative path is its closeupPath with the
     * trailing /index part removed. Only the top list gets the dropdown classes and the home icon.
     */
    private String getDropdownMenu(AlbumObject folder, AlbumObject co, boolean home, boolean includeFolders, boolean includePages, int depth, String relPath) {
        StringBuilder sb = new StringBuilder(2048);
        String t, cls, root = getRootPath(), path, relp = (relPath.length() == 0)?"":relPath+"/";
        AlbumObject ao;
        Category cat;
        Scope vars;
        boolean isFolder, isWeblocation;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (!ao.isIncluded()) continue;
            cat = ao.getCategory();
            isFolder = cat == Category.folder;
            isWeblocation = isWebLocation(cat);
            // Folders and web locations must be visible; pages need only includePages.
            if ((includePages && cat == Category.webPage) || (includeFolders && (isFolder || isWeblocation) && !ao.isHidden())) {
                vars = ao.getVars();
                path = (String)vars.get("closeupPath");
                // Objects without a page, or whose page is the index itself, are skipped.
                if (path == null || indexName.equals(path)) continue;
                t = (String)vars.get("title");

                if (cat == Category.webPage && t.equals("NewPhotos")) t = this.getText("newPhotos");
                cls = co.isWithin(ao)?"actual":"";
                sb.append("<li").append((cls.length() > 0)? " class=\""+cls+"\"":"").append(">");
                sb.append("<a href=\"");
                // Web location links are absolute, so no prefix goes in front of them.
                if (!isWeblocation) sb.append(root).append(relp);
                sb.append(path).
                    append("\">").append(t).append("</a>");
                // For example, trips/index.html becomes trips, so links in the next level start
                // with trips/.
                if (isFolder && depth > 0) {
                    sb.append(this.getDropdownMenu(ao, co, home, includeFolders, includePages, depth-1,
                        relp+path.substring(0,path.length()-indexName.length()-1)));
                }
                sb.append("</li>");
            }
        }
        // A level with no entries leaves out its ul, so empty folders add nothing.
        if (sb.length() > 0) {
            if (folder == rootFolder) {
                if (home) {
                    sb.insert(0,"<li><a class=\"icon-home\" href=\""+root+indexName+"\" data-tooltip title=\""+getText("home")+"\">&nbsp;</a></li>");
                }
                sb.insert(0,"<ul class=\"dropdown menu\" data-dropdown-menu>");
            } else {
                sb.insert(0, "<ul class=\"menu\">");
            }
            sb.append("</ul>");
        }
        return sb.toString();
    }

    /**
     * Three levels deep, with a home link and folders included.
     */
    public String getNavigation(AlbumObject co) {
        return getNavigation(rootFolder, co, "", 3, true, false);
    }
    public String getNavigation(AlbumObject co, boolean home) {
        return getNavigation(rootFolder, co, "", 3, home, false);
    }
    public String getNavigation(AlbumObject co, boolean home, boolean excludeFolders) {
        return getNavigation(rootFolder, co, "", 3, home, excludeFolders);
    }

    public String getNavigation(AlbumObject co, int depth) {
        return getNavigation(rootFolder, co, "", depth, true, false);
    }

    /**
     * Like the dropdown menu, but pages are always included, folders can be excluded, and every
     * level uses a plain ul. The home item is added only at the top, because nested calls pass
     * false.
     */
    public String getNavigation(AlbumObject folder, AlbumObject co, String relPath, int depth, boolean home, boolean excludeFolders) {
        StringBuilder sb = new StringBuilder(2048);
        String t, root = getRootPath(), path, relp = (relPath.length() == 0)?"":relPath+"/";
        AlbumObject ao;
        Category cat;
        Scope vars;
        boolean isFolder, isWeblocation;
        // With home set, the ul is always written, even when the folder adds no entries.
        if (home) {
            sb.append("<li class=\"controls home\"><a href=\"")
                .append(root).append(indexName).append("\" title=\"")
                .append(getText("home"))
                .append("\">&nbsp;</a></li>");
        }
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (!ao.isIncluded()) continue;
            cat = ao.getCategory();
            isFolder = cat == Category.folder;
            isWeblocation = isWebLocation(cat);
            // Pages always appear, while folders and web locations need excludeFolders to be false
            // and the object to be visible.
            if (cat == Category.webPage || (!excludeFolders && (isFolder || isWeblocation) && !ao.isHidden())) {
                vars = ao.getVars();
                path = (String)vars.get("closeupPath");
                if (path == null || indexName.equals(path)) continue;
                t = (String)vars.get("title");

                if (cat == Category.webPage && t.equals("NewPhotos")) t = this.getText("newPhotos");
                sb.append("<li").append(co.isWithin(ao)?" class=\"actual\"":"").append(">");
                sb.append("<a href=\"");
                if (!isWeblocation) sb.append(root).append(relp);
                sb.append(path).
                    append("\">").append(t).append("</a>");
                // The same path cut as in the dropdown menu: closeupPath without its trailing
                // /index part.
                if (isFolder && depth > 0) {
                    sb.append(this.getNavigation(ao, co, relp+path.substring(0,path.length()-indexName.length()-1), depth-1, false, false));
                }
                sb.append("</li>");
            }
        }
        // Without a home item, a folder with no entries gives an empty string.
        if (sb.length() > 0) {
            sb.insert(0,"<ul>");
            sb.append("</ul>");
        }
        return sb.toString();
    }
    
    /**
     * A full sitemap from the root, with descriptions and without thumbnails.
     */
    public String getSitemap() {
        return getSitemap(rootFolder, "", true, false);
    }

    public String getSitemap(boolean desc) {
        return getSitemap(rootFolder, "", desc, false);
    }

    public String getSitemap(boolean desc, boolean thumbs) {
        return getSitemap(rootFolder, "", desc, thumbs);
    }

    /**
     * Nested lists over the whole tree of pages, visible folders and web locations, skipping the
     * page labelled Sitemap. Descriptions are stripped of markup and shortened to 160 characters.
     * Thumbnails are optional.
     */
    public String getSitemap(AlbumObject folder, String relPath, boolean desc, boolean thumbs) {
        StringBuilder sb = new StringBuilder(2048);
        String root = getRootPath(), path, relp = (relPath.length() == 0)?"":relPath+"/", lbl;
        AlbumObject ao;
        Category cat;
        Scope vars;
        boolean isFolder, isWeblocation;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            
            if (!ao.isIncluded()) continue;
            cat = ao.getCategory();
            isFolder = cat == Category.folder;
            isWeblocation = isWebLocation(cat);
            if (cat == Category.webPage || ((isFolder || isWeblocation) && !ao.isHidden())) {
                vars = ao.getVars();
                // Web location paths stay absolute; everything else gets the root and the relative
                // folder path in front.
                path = (isWeblocation?"":root+relp)+vars.get("closeupPath");
                lbl = (String)vars.get("label");
                // The sitemap page does not list itself.
                if (!"Sitemap".equals(lbl)) {
                    sb.append("<li class=\"clearfix\">");
                    if (thumbs) {
                        String tpath;
                        if (!isFolder && !isWeblocation) {
                            tpath = root+"res/htt.png";
                        } else {
                            // A folder with a custom icon shows the generic folder icon; one
                            // without shows its own thumbnail. Icons ending in .png get the icon
                            // class.
                            tpath = (String)vars.get("iconPath");
                            if (isEmpty(tpath)) {
                                tpath = root+relp+vars.get("thumbPath");
                            } else {
                                tpath = root+"res/folder.png";
                            }
                        }
                        sb.append("<a href=\"").append(path).append("\" class=\"thumb");
                        if (tpath.endsWith(".png")) {
                            sb.append(" icon");
                        }
                        sb.append("\"><img src=\"").append(tpath).append("\"></a><div>");
                    }
                    sb.append("<a href=\"").
                        append(path).
                        append("\">").append(vars.get("title")).append("</a>");
                    if (desc) {
                        String caption = stripHTML((cat == Category.webPage)?(String)vars.get("comment"):ao.getComment());
                        if (caption.length() > 160) caption = this.shorten(stripHTML(caption));
                        if (!isEmpty(caption)) {
                            sb.append("<small>").append(caption).append("</small>");
                        }
                    }
                    if (isFolder) {
                        // The relative path for the next level is the full path minus the root
                        // prefix and, when present, the trailing /index part.
                        sb.append(this.getSitemap(ao, path.endsWith(indexName)?path.substring(root.length(),path.length()-indexName.length()-1):path.substring(root.length()), desc, thumbs));
                    }
                    if (thumbs) sb.append("</div>");
                    sb.append("</li>");
                }
            }
        }
        if (sb.length() > 0) {
            sb.insert(0,"<ul>");
            sb.append("</ul>");
        }
        return sb.toString();
    }

    /**
     * Catalogue with descriptions, without thumbnails, pages included.
     */
    public String getCatalogue() {
        return getCatalogue(rootFolder, "", true, false, true);
    }

    public String getCatalogue(boolean desc) {
        return getCatalogue(rootFolder, "", desc, false, true);
    }

    public String getCatalogue(boolean desc, boolean thumbs) {
        return getCatalogue(rootFolder, "", desc, thumbs, true);
    }

    public String getCatalogue(boolean desc, boolean thumbs, boolean pages) {
        return getCatalogue(rootFolder, "", desc, thumbs, pages);
    }

    /**
     * Shared scratch list filled by addFolderToCatalogue; each call clears it first, so calls must
     * not overlap.
     */
    ArrayList<String> catalogue = new ArrayList<String>();

    /**
     * Lists the tree as one flat alphabetical index grouped by first letter. Entries are collected
     * as title::path::thumb::caption strings, sorted with the language collator, and a new
     * one-letter section starts whenever the upper-cased first character changes.
     */
    public String getCatalogue(AlbumObject folder, String relPath, boolean desc, boolean thumbs, boolean pages) {
        StringBuilder sb = new StringBuilder(2048);
        // Old entries from an earlier call are cleared before collecting.
        if (catalogue.size() > 0) catalogue.clear();
        addFolderToCatalogue(folder, relPath, pages);
        if (catalogue.size() > 0) {
            Collections.sort(catalogue, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return collator.compare(s1, s2);
                }
            });
            // A starting character that no title is expected to begin with, so the first entry
            // always opens a section.
            Character lch = '!';
            Character cch;
            for (String s : catalogue) {
                // The limit of -1 keeps a trailing empty caption as a fourth field.
                String[] a = s.split("::",-1);
                // An empty title would throw here, because there is no first character.
                cch = a[0].toUpperCase().charAt(0);
                if (cch.compareTo(lch) != 0) {
                    if (sb.length() > 0) {
                        sb.append("</ul></div>");
                    }
                    sb.append("<div class=\"one-letter\"><h2>").append(cch).append("</h2><ul>");
                    lch = cch;
                }
                sb.append("<li class=\"clearfix\">");
                if (thumbs) {
                    sb.append("<a href=\"").append(a[1]).append("\" class=\"thumb");
                    if (a[2].endsWith(".png")) {
                        sb.append(" icon");
                    }
                    sb.append("\"><img src=\"").append(a[2]).append("\"></a>");
                }
                sb.append("<div><a href=\"").append(a[1]).append("\">").append(a[0]).append("</a>");
                if (desc) {
                    sb.append("<small>").append(a[3]).append("</small>");
                }
                sb.append("</div></li>");
            }
            if (sb.length() > 0) {
                sb.append("</ul></div>");
            }
        }
        return sb.toString();
    }

    /**
     * Collects one entry for each included page, visible folder and web location, and recurses
     * into folders. The entry labelled Contents is left out. Captions are stripped of markup and
     * shortened to 160 characters.
     */
    private void addFolderToCatalogue(AlbumObject folder, String relPath, boolean pages) {
        String root = getRootPath(), path, relp = (relPath.length() == 0)?"":relPath+"/", lbl;
        AlbumObject ao;
        Category cat;
        Scope vars;
        boolean isFolder, isWeblocation;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();

            if (!ao.isIncluded()) continue;
            cat = ao.getCategory();
            isFolder = cat == Category.folder;
            isWeblocation = isWebLocation(cat);
            if ((pages && cat == Category.webPage) || ((isFolder || isWeblocation) && !ao.isHidden())) {
                vars = ao.getVars();
                path = (isWeblocation?"":root+relp)+vars.get("closeupPath");
                lbl = (String)vars.get("label");
                // The contents page does not list itself.
                if (!"Contents".equals(lbl)) {
                    String tpath;
                    if (!isFolder && !isWeblocation) {
                        tpath = root+"res/htt.png";
                    } else {
                        tpath = root+relp+vars.get("thumbPath");
                    }
                    lbl = (String)vars.get("title");
                    String caption = stripHTML((cat == Category.webPage)?(String)vars.get("comment"):ao.getComment());
                    // Fields are joined with ::; getCatalogue splits them apart again in the same
                    // order.
                    catalogue.add(lbl+"::"+path+"::"+tpath+"::"+this.shorten(caption));

                    if (isFolder) {
                        addFolderToCatalogue(ao, path.endsWith(indexName)?path.substring(root.length(),path.length()-indexName.length()-1):path.substring(root.length()), pages);
                    }
                }
            }
        }
    }
    
    /**
     * Flattens a thumbnail path into a single file name inside the thumbs folder. With thumbs as
     * the folder, b/c/img.jpg becomes thumbs/b_c_img.jpg. A blank path gives an empty string.
     */
    public String getCopiedFolderThumbPath(String orig) {
        return isEmpty(orig)?"":thumbsDir+"/"+orig.replace("/"+thumbsDir+"/", "/").replaceAll("/", "_");
    }
    
    /**
     * For each visible subfolder that has no custom icon, copies its representing object's
     * thumbnail into this folder's thumbs directory under a flattened name. It then recurses, so
     * each level gets copies of its subfolders' thumbs.
     */
    private void copyFolderThumbs(AlbumObject folder) {
        String rp = folder.getPathFromRoot();
        File src,dst;
        File outDir = new File(rootOutputDirectory, rp);
        AlbumObject ao,rao;
        Category cat;
        Scope vars;
        rp = rp.length()>0?rp+"/":rp;

        String s;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();

            // Folders with a custom icon skip the copy but are still recursed into.
            if ((cat = ao.getCategory()) == Category.folder && ao.isIncluded() && !ao.isHidden()) {
                vars = ao.getVars();
                rao = ao.getRepresentingAlbumObject();
                // Nothing is copied without a representing object.
                if ((s = (String)vars.get("iconPath")) == null && rao != null) {
                    cat = rao.getCategory();
                    // For media and other files, the thumb is looked for in the subfolder's own
                    // thumbs directory, under the extension-mapped name.
                    if (cat == Category.video || cat == Category.audio || cat == Category.other) {
                        src = new File(rootOutputDirectory, ao.getPathFromRoot());
                        src = new File(src, thumbsDir+"/"+this.fixExtension(rao.getName()));
                        s = ao.getName()+"/"+this.fixExtension(rao.getName());
                    } else {
                        // For images, the thumb sits in the thumbs directory beside the image, and
                        // the recorded name is its path relative to this folder, so it can be
                        // deep.
                        src = new File(rootOutputDirectory, rao.getPathFromRoot());
                        src = new File(src.getParentFile(), thumbsDir+"/"+this.fixExtension(rao.getName()));
                        s = this.fixExtension(rao.getPathFromRoot().substring(rp.length()));
                    }
                    if (src.exists()) {
                        dst = new File(outDir, thumbsDir);
                        if (!dst.exists()) {
                            try {
                                dst.mkdirs();
                            } catch (SecurityException e) {
                                MileNix.logger.log(Level.WARNING, "copyThumbs: Can't create \"thumbs\" folder: {0}", dst.toString());
                                continue;
                            }
                        }
                        // An existing copy is kept, so thumbs are copied only once.
                        dst = new File(outDir, getCopiedFolderThumbPath(s));
                        if (!exists(dst)) {
                            try {
                                IO.copyFile(src, dst, true);
                            } catch (IOException e) {
                                log("Error copying folder thumbnail:", e);
                            }
                        }
                    } else {
                        MileNix.logger.log(Level.WARNING, "copyThumbs: Missing thumbnail: {0}", src.toString());
                    }
                }
                copyFolderThumbs(ao);
            }
        }
    }
    
    /**
     * Runs the whole recursive copy from the root, with a status message.
     */
    public void copyAllFolderThumbs() {
        updateStatus("Copying folder thumbnails...");
        copyFolderThumbs(rootFolder);
        revertStatus();
    }
    
    /**
     * Key prefix for the mwg-rs region list in the xmp map; entries count from 1.
     */
    private final String regionsPrefixPicasa = "mwg-rs:Regions/mwg-rs:RegionList";
    /**
     * Key prefix for the MP region info format; used only when the first format gives no regions.
     */
    private final String regionsPrefixMS = "MP:RegionInfo/MPRI:Regions";
    /**
     * Returns named image regions as name;left;top;width;height, with regions joined by ::. It
     * reads the mwg-rs format first and the MP format otherwise, and gives an empty string when
     * there is no xmp data.
     */
    public String getRegions(AlbumObject ao) {
        StringBuilder sb = new StringBuilder(512);
        Scope vars;
        Map xmp;
        if ((vars = ao.getVars()) != null && (xmp = (Map)vars.get("xmp")) != null) {
            String name;
            int i;
            if (xmp.containsKey(regionsPrefixPicasa)) {
                // Entries are read from index 1 until one has no name, so a gap ends the list.
                for (i = 1; (name = (String)xmp.get(regionsPrefixPicasa+"["+i+"]/mwg-rs:Name")) != null; i++) {
                    String p = regionsPrefixPicasa+"["+i+"]/mwg-rs:Area/stArea:";
                    Float x,y,w,h;
                    if (    ((x = getFloat(xmp.get(p+"x"))) != null)
                            &&
                            ((y = getFloat(xmp.get(p+"y"))) != null)
                            &&
                            ((w = getFloat(xmp.get(p+"w"))) != null)
                            &&
                            ((h = getFloat(xmp.get(p+"h"))) != null)) {
                        // The mwg-rs area gives centre coordinates, so half the size is subtracted
                        // to get the top-left corner; x 0.5 with width 0.2 gives 0.4.
                        sb.append(name).append(";").append(String.valueOf(x-w/2.0)).
                                append(";").append(String.valueOf(y-h/2.0));
                        sb.append(";").append(String.valueOf(w)).append(";").append(String.valueOf(h)).append("::");
                    }
                }
            }
            // The rectangle is already given as left, top, width and height, so only its commas
            // and spaces are changed.
            if (sb.length() == 0 && xmp.containsKey(regionsPrefixMS)) { // Microsoft Photos
                for (i = 1; (name = (String)xmp.get(regionsPrefixMS+"["+i+"]/MPReg:PersonDisplayName")) != null; i++) {
                    String p = (String)xmp.get(regionsPrefixMS+"["+i+"]/MPReg:Rectangle");
                    if (p != null) {
                        sb.append(name).append(";").append(p.replaceAll(",", ";").replaceAll(" ", "")).append("::");
                    }
                }
            }
            // Removes the trailing ::.
            if (sb.length() > 1) sb.setLength(sb.length()-2);
            return sb.toString();
        }
        else return "";
    }

    /**
     * Keeps only the name from each region, so Ann;0.4;0.1;0.2;0.2::Bob;... gives Ann,Bob.
     */
    public String getRegionNames(String s) {
        StringBuilder sb = new StringBuilder(256);
        for (String r : s.split("::")) {
            sb.append(r.split(";")[0]).append(",");
        }
        if (sb.length() > 0) sb.setLength(sb.length()-1);
        return sb.toString();
    }

// ------------------------------------------------------------------------------------- ZIP FOLDER

    public int zipFolder(AlbumObject folder, ZipOutputStream out, String type, String zipName) throws IOException {
        // Adds the folder's included non-folder, non-page objects to an open zip stream and
        // returns how many were added. Entries use the bare file name, so there are no folders
        // inside the archive.
        byte[] buff = new byte[2048];
        AlbumObject ao;
        Category cat;
        Scope vars;
        // originals takes the source files. included and hires take each object's originalPath
        // output. Any other type takes imagePath for images and closeupPath for other categories.
        boolean orig = type.equals("originals");
        // incl also keeps missing files quiet, because not every object has an original in the
        // output.
        boolean incl = type.equals("included") || type.equals("hires");
        File outDir = new File(rootOutputDirectory, folder.getPathFromRoot());
        File file = null;
        String f;
        int len;
        int added = 0;
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            file = null;

            if (ao.isIncluded() && (cat = ao.getCategory()) != Category.webPage && cat != Category.folder) {

                if (orig) {
                    file = ao.getFile();
                } else {
                    if ((vars = ao.getVars()) != null) {
                        // Path variables can be URL-encoded, so they are decoded before being used
                        // as file paths.
                        f = (String)((Map)vars).get(incl?"originalPath":(cat == Category.image?"imagePath":"closeupPath"));
                        f = this.urlDecode(f);
                        MileNix.logger.log(Level.FINER, "zipFolder: Adding {0} ({1})", new Object[]{ao.getName(),f});
                        if (!isEmpty(f)) {
                            file = new File(outDir, f);
                        }
                    }
                }
                if (file != null && file.exists()) {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(file);
                    } catch (FileNotFoundException e) {
                        MileNix.logger.log(Level.WARNING, "zipFolder: File could not be opened: {0}", file.toString());
                    }
                    if (in != null) {
                        try {
                            // The entry is opened before the loop, and closed after it even when
                            // copying fails.
                            out.putNextEntry(new ZipEntry(file.getName()));
                            while ((len = in.read(buff)) > 0) {
                                out.write(buff, 0, len);
                            }
                        } catch (IOException e)  {
                            log("IO Exception", e);
                        }
                        out.closeEntry();
                        in.close();
                        added++;

                    }
                } else {
                    // Files missing in the plain and originals modes are logged; in incl mode they
                    // are skipped quietly.
                    if (!incl) {
                        MileNix.logger.log(Level.WARNING, "zipFolder: File does not exists: {0}", (file==null?ao.getName():file.toString()));
                    }
                }
            }
        }

        return added;
    }

    /**
     * Writes a zip named after each folder's web name into that folder's output directory, then
     * recurses into visible subfolders. A zip is rebuilt only when it is missing or older than the
     * folder's newest image, and one with no entries is deleted.
     */
    private void zipImages(AlbumObject folder, String type) {
        AlbumObject ao;
        String zipName = folder.getWebName()+".zip";
        updateStatus("Zipping files in folder: "+folder.toString());
        try {
        	File zip = new File(rootOutputDirectory, folder.getPathFromRoot());
        	if (zip.exists()) {
                    zip = new File(zip, zipName);
                    // lastModifiedImage checks direct images only, so changes to other media don't
                    // trigger a rebuild.
                    if (!zip.exists() || zip.lastModified() < lastModifiedImage(folder)) {
                        if (zip.exists() && zip.canWrite()) zip.delete();

                        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
                        int added = zipFolder(folder, zout, type, zipName);

                        zout.flush();
                        zout.close();
                        // An empty archive is not left behind.
                        if (added == 0) zip.delete();
                    }
        	}
        } catch (IOException e) {
            MileNix.logger.log(Level.WARNING, "IO Error:", e);
        }
        revertStatus();
        // The recursion runs even when this folder's output directory is missing.
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            ao = (AlbumObject)it.next();
            if (ao.getCategory() == Category.folder && ao.isIncluded() && !ao.isHidden()) {
                zipImages(ao, type);
            }
        }
    }

//-------------------------------------------------------------------------------------------------------------------

    private int zipAll(File folder, ZipOutputStream out, String base, String zipName) throws IOException {
        // Adds every file under folder to the zip stream, recursing into directories, and returns
        // how many files were added. Entry names are paths relative to base.
        byte[] buff = new byte[2048];
        FileInputStream in;
        // The extra 1 covers the path separator after base, so entry names don't start with one.
        int baselen = base.length()+1;

        String name;
        int added = 0;
        updateStatus("Zipping folder: "+folder.toString());
        for (File file : folder.listFiles()) {
        	in = null;
        	if (file.isDirectory()) {
        		added += zipAll(file, out, base, zipName);
        	} else {
        		name = file.getName();
                        // The archive being written is skipped by name, at any depth.
                        if (!name.equals(zipName)) {
                            name = file.getAbsolutePath();
                            if (baselen > 0) {
                                name = name.substring(baselen);
                            }
                            try {
                                in = new FileInputStream(file);
                            } catch (IOException e) {
                                log("File error: "+file.getName(),e);
                            }
                            if (in != null) {
                                try {
                                    out.putNextEntry(new ZipEntry(name));
                                    int len;
                                    while ((len = in.read(buff)) > 0) {
                                        out.write(buff, 0, len);
                                    }
                                } catch (IOException e)  {
                                    log("IO Exception", e);
                                }
                                out.closeEntry();
                                in.close();
                                added++;
                            }
                        }
        	}
        }
        revertStatus();

        return added;
    }

    /**
     * Zips the whole output tree into one archive at the output root. It is rebuilt only when
     * older than the newest source object, and deleted when it has no entries.
     */
    private void zipOutputDirectory() {
        String zipName = rootFolder.getWebName()+".zip";
        try {
        	File zip = new File(rootOutputDirectory, zipName);
        	// A missing zip has lastModified 0, so it is always built.
        	if (zip.lastModified() >= MileNixUtilities.deepLastModified(rootFolder)) return;
        	if (zip.exists() && zip.canWrite()) zip.delete();
            ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(zip));
            int added = zipAll(rootOutputDirectory, zout, rootOutputDirectory.getAbsolutePath(), zipName);
            zout.flush();
            zout.close();
            if (added == 0) zip.delete();
        } catch (IOException e) {
            log("IO Error:", e);
        }
    }
//-------------------------------------------------------------------------------------------------------------------
    public void createZip(String type) {
        // album makes one archive of the whole site; any other value is passed to zipFolder as the
        // type for per-folder archives.
        if (type.equals("album")) {
            zipOutputDirectory();
        } else {
            zipImages(rootFolder, type);
        }
    }

    /**
     * Subfolder of each folder's output that holds the extra sizes, one folder per size named like
     * 800x600.
     */
    public String downloadDir = "dl";
    
    /**
     * Sizes are comma separated, like 800x600,1600x1200. An entry without both a width and a
     * height is dropped, and a non-numeric one throws NumberFormatException.
     */
    public void createExtraSizes(String sizes) {
        List<Dimension> sz = new ArrayList<Dimension>();
        String[] ss = sizes.split(",");
        for (String s : ss) {
            Dimension d = this.getDim(s);
            if (s != null && d.width > 0 && d.height > 0) {
                sz.add(d);
            }
        }
        createMoreSizes(rootFolder, sz.toArray(new Dimension[0]));
    }
    
    /**
     * Target folders in size order, matching the sizes array index by index. Returns null when the
     * folder has no output directory.
     */
    private File[] createMoreFolders(AlbumObject folder, Dimension[] sizes) {
        List<File> fs = new ArrayList<File>();
        File outDir = new File(rootOutputDirectory, folder.getPathFromRoot());
        if (!outDir.exists()) return null;
        String s;
        for (Dimension d : sizes) {
            s = d.width+"x"+d.height;
            fs.add(new File(outDir, downloadDir+"/"+s));
        }
        return fs.toArray(new File[0]);
    }
    
    /**
     * Writes downscaled copies of each included image into one folder per size, recursing into
     * visible subfolders. Only JPEG, PNG and TIFF sources are scaled. An image is redone only when
     * a copy is missing or its slide is out of date.
     */
    private void createMoreSizes(AlbumObject folder, Dimension[] sizes) {
        Category cat;
        File[] f;
        File[] folders = this.createMoreFolders(folder, sizes);
        File sd = new File(rootOutputDirectory, folder.getPathFromRoot()+"/"+slidesDir);
        f = new File[sizes.length];
        // The target folders must exist in the output tree; otherwise the whole subtree is
        // skipped.
        if (folders == null) return;
        updateStatus("Creating extra downscaled images in folder: "+folder.toString());
        for (Iterator it = folder.getChildren().iterator(); it.hasNext();) {
            AlbumObject ao = (AlbumObject)it.next();
            if (ao.isIncluded()) {
                cat = ao.getCategory();
                if (cat == Category.folder && !ao.isHidden()) {
                    createMoreSizes(ao, sizes);
                } else {
                    if (cat == Category.image) {
                        AlbumImage a, a0 = null;
                        boolean dirty, anyMissing;
                        String fn = ao.getWebName();
                        String ext = getExt(fn).toLowerCase();
                        // contains on the joined list accepts any extension that appears in it as
                        // a substring.
                        if (!".jpg.jpeg.png.tif.tiff".contains(ext)) continue; // no way to downscale svg, gif, etc
                        // Outdated slides force every size to be rebuilt for this image.
                        dirty = MileNixUtilities.isDirty(new File(sd, fn), ao);
                        anyMissing = false;
                        for (int i = 0; i < sizes.length; i++) {
                            f[i] = new File(folders[i], fn);
                            // f[i] stays set only for sizes that need writing; null marks a size
                            // that can be skipped.
                            if (f[i].exists() && !dirty) { // no need to create
                                f[i] = null;
                            } else {
                                anyMissing = true;
                            }
                        }
                        if (anyMissing) {
                            try {
                                a0 = new AlbumImage(ao);
                            } catch (IOException ex) {
                                MileNix.logger.log(Level.WARNING, "Couldn't create album image: {0}", ao.getName());
                                continue;
                            }
                            // Stage 1 filters run once on the full image; each size is then scaled
                            // from that result and gets stages 2 and 3.
                            a0 = a0.applyFilters(1);
                        
                            for (int i = 0; i < sizes.length; i++) {
                                if (f[i] != null) {
                                    // scaleToFit keeps the aspect ratio within the target box.
                                    a = a0.scaleToFit(sizes[i]);
                                    a = a.applyFilters(2);
                                    a = a.applyFilters(3);
                                    try {
                                        folders[i].mkdirs();
                                        a.saveImage(f[i]);
                                    } catch (IOException e) {
                                        MileNix.logger.log(Level.WARNING, "Couldn't save scaled image: {0}", f[i].toString());
                                    } catch (IllegalStateException e) {
                                        MileNix.logger.log(Level.WARNING, "No compression type set: {0}", f[i].toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        revertStatus();
    }
    
    /**
     * Maps a two-letter language to a language_COUNTRY string; null gives en_US.
     */
    private String getLoc(String lan) {
        if (lan == null) return "en_US";
        HashMap _loc = new HashMap();
        _loc.put("af","af_ZA");
        _loc.put("ar","ar_AR");
        _loc.put("az","az_AZ");
        _loc.put("be","be_BY");
        _loc.put("bg","bg_BG");
        _loc.put("bn","bn_IN");
        _loc.put("bs","bs_BA");
        _loc.put("ca","ca_ES");
        _loc.put("cs","cs_CZ");
        _loc.put("cy","cy_GB");
        _loc.put("da","da_DK");
        _loc.put("de","de_DE");
        _loc.put("el","el_GR");
        _loc.put("en","en_GB");
        // A later put replaces an earlier one, so en ends up as en_US, es as es_LA, fr as fr_FR,
        // pt as pt_PT and zh as zh_TW.
        _loc.put("en","en_PI");
        _loc.put("en","en_UD");
        _loc.put("en","en_US");
        _loc.put("eo","eo_EO");
        _loc.put("es","es_ES");
        _loc.put("es","es_LA");
        _loc.put("et","et_EE");
        _loc.put("eu","eu_ES");
        _loc.put("fa","fa_IR");
        _loc.put("fb","fb_LT");
        _loc.put("fi","fi_FI");
        _loc.put("fo","fo_FO");
        _loc.put("fr","fr_CA");
        _loc.put("fr","fr_FR");
        _loc.put("fy","fy_NL");
        _loc.put("ga","ga_IE");
        _loc.put("gl","gl_ES");
        _loc.put("he","he_IL");
        _loc.put("hi","hi_IN");
        _loc.put("hr","hr_HR");
        _loc.put("hu","hu_HU");
        _loc.put("hy","hy_AM");
        _loc.put("id","id_ID");
        _loc.put("is","is_IS");
        _loc.put("it","it_IT");
        _loc.put("ja","ja_JP");
        _loc.put("ka","ka_GE");
        _loc.put("km","km_KH");
        _loc.put("ko","ko_KR");
        _loc.put("ku","ku_TR");
        _loc.put("la","la_VA");
        _loc.put("lt","lt_LT");
        _loc.put("lv","lv_LV");
        _loc.put("mk","mk_MK");
        _loc.put("ml","ml_IN");
        _loc.put("ms","ms_MY");
        _loc.put("nb","nb_NO");
        _loc.put("ne","ne_NP");
        _loc.put("nl","nl_NL");
        _loc.put("nn","nn_NO");
        _loc.put("pa","pa_IN");
        _loc.put("pl","pl_PL");
        _loc.put("ps","ps_AF");
        _loc.put("pt","pt_BR");
        _loc.put("pt","pt_PT");
        _loc.put("ro","ro_RO");
        _loc.put("ru","ru_RU");
        _loc.put("sk","sk_SK");
        _loc.put("sl","sl_SI");
        _loc.put("sq","sq_AL");
        _loc.put("sr","sr_RS");
        _loc.put("sv","sv_SE");
        // se is also mapped to Swedish.
        _loc.put("se","sv_SE");
        _loc.put("sw","sw_KE");
        _loc.put("ta","ta_IN");
        _loc.put("te","te_IN");
        _loc.put("th","th_TH");
        _loc.put("tl","tl_PH");
        _loc.put("tr","tr_TR");
        _loc.put("uk","uk_UA");
        _loc.put("vi","vi_VN");
        _loc.put("zh","zh_CN");
        _loc.put("zh","zh_HK");
        _loc.put("zh","zh_TW");
        String loc = (String)_loc.get(lan);
        if (loc == null) {
            MileNix.logger.log(Level.WARNING, "Unknown locale: \"{0}\"", lan);
            // An unknown code doubles itself, so xx gives xx_XX, and a warning is logged.
            loc = lan+"_"+lan.toUpperCase();
        }
        return loc;
    }

}
