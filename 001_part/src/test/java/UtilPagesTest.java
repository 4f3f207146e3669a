/*
 * Tests Util's creation settings, metadata lookup, captions and templates, locations, regions, the
 * shop, date ranges, texts, script merging and widgets. Most tests build a TestAlbum, set skin
 * variables or engine fields before the first util() call, and place metadata as a "meta" map in
 * an object's variables. The widget test changes a shared sign-in state and a JVM property, and
 * restores both when it ends.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.SignInManager;
import se.dradedex.milenix.Widget;
import se.dradedex.util.Scope;

/** Util's jobs for creation, captions, dates, translations and widgets. */
class UtilPagesTest {
    @TempDir
    File tmp;

    @Test
    void creationByTheHostReadsSkinVariablesAndSettings() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "Sub/Deep/a.jpg");
        album.engine.getSkinVariables().put("uploadPath", "site/albums");
        Util util = album.util();
        // The upload path is joined with the URL-encoded album name.
        assertEquals("site/albums/My%20Trips/", util.basePath);
        // The folder path is the base path, then the way back up from the current page, Sub/Deep.
        assertEquals("site/albums/My%20Trips/../../", album.at("Sub/Deep").getFolderPath(album.get("Sub/Deep")));
        assertEquals("http:", util.pageProtocol);
        assertEquals(12, util.imagesPerPage);
        assertEquals("Light", util.styleName);
        assertEquals("en_US", util.locale);
        assertEquals("", util.license);
        assertFalse(util.excludeCredits);

        // With 0 rows, imagesPerPage becomes Integer.MAX_VALUE. excludeBacklinks sets
        // excludeCredits.
        album.engine.rows = 0;
        album.engine.excludeBacklinks = true;
        album.engine.getSkinVariables().put("uploadPath", "https://x.org/");
        album.util().rootFolder.getProperties().put("albumURL", "http://y.org/my album/");
        Util other = new Util(album.engine);
        // An absolute upload path is used as is, and the page protocol is taken from it.
        assertEquals("https://x.org/", other.basePath);
        assertEquals("https:", other.pageProtocol);
        assertEquals(Integer.MAX_VALUE, other.imagesPerPage);
        assertTrue(other.excludeCredits);
        assertEquals("", other.license);
        album.engine.getSkinVariables().remove("uploadPath");
        // Without "uploadPath", the base path falls back to the root folder's "albumURL", with
        // spaces encoded.
        assertEquals("http://y.org/my%20album/", new Util(album.engine).basePath);
    }

    /**
     * Pairs are read as key, then value, into a map stored as "meta". A non-String key throws
     * ClassCastException.
     */
    private static Map<String, Object> meta(Scope vars, Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put((String) pairs[i], pairs[i + 1]);
        }
        vars.put("meta", m);
        return m;
    }

    @Test
    void metadataFallsBackBetweenKeys() throws Exception {
        Util util = new TestAlbum(tmp).util();
        Scope vars = new Scope();
        meta(vars, "White Balance", "Unknown", "White Balance Mode", "Auto", "FNumber", "F2.8", "Xmp.Artist", "Ann",
                "Iptc.Keywords", "sea", "Windows XP Title", "Shore", "Make", "SONY DSC",
                "Xmp.Lens-Information", "24/1 70/1 28/10 40/10");
        // A value of "Unknown" is passed over for "White Balance Mode", and a key with no match
        // gives null.
        assertEquals("Auto", util.getMeta(vars, "White Balance"));
        assertNull(util.getMeta(vars, "White Balance X"));
        // The f-number is rewritten as "f/2.8". Artist, Keywords and Title are found under their
        // Xmp, Iptc and Windows XP keys.
        assertEquals("f/2.8", util.getMeta(vars, "FNumber"));
        assertEquals("Ann", util.getMeta(vars, "Artist"));
        assertEquals("sea", util.getMeta(vars, "Keywords"));
        assertEquals("Shore", util.getMeta(vars, "Title"));
        assertEquals("", util.getMeta(vars, "Make"));
        assertNull(util.getMeta(vars, "Model"));
        // The lens rationals 24/1, 70/1, 28/10 and 40/10 become focal lengths 24-70mm and
        // apertures 2.8-4.0.
        assertEquals("24-70mm f/2.8-4.0", util.getMeta(vars, "Xmp.Lens-Information"));
    }

    @Test
    void captionsComeFromVariablesTemplatesAndMetadata() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "my_photo.jpg", "b.jpg", "notes.txt", "Sub/");
        album.engine.getSkinVariables().put("thumbCaptionTemplate", "<p>$comment</p>$fileLabel #$imageNum");
        Util util = album.util();
        AlbumObject ao = album.get("b.jpg"), folder = album.get("Sub");
        meta(ao.getVars(), "Make", "Nikon", "FNumber", "F4");
        // In the file label, underscores become spaces.
        assertEquals("my photo", util.getVar(album.get("my_photo.jpg"), "fileLabel"));
        assertEquals("14.00 B", util.getVar(album.get("notes.txt"), "fileSize"));
        assertEquals("f/4", util.getVar(ao, "FNumber"));
        // An unknown variable gives "" rather than null. A folder's description is "" until it is
        // set.
        assertEquals("", util.getVar(ao, "nothing"));
        assertEquals("", util.getVar(folder, "description"));
        folder.getVars().put("description", "Alps");
        assertEquals("Alps", util.getVar(folder, "description"));
        assertEquals("Sub", util.getVar(folder, "title"));

        // Names without a value (Model, #x, ISO) are dropped. The rest are joined with the
        // middle-dot separator.
        assertEquals("<b>Make</b> Nikon &nbsp; &middot; &nbsp; <b>FNumber</b> f/4", util.getPhotoData(ao, "Model|#x|Make, FNumber;ISO"));
        // Given a tag name, each value is wrapped in that tag with a bold label and an italic
        // value.
        assertEquals("<li><b>Make</b><i>Nikon</i></li><li><b>FNumber</b><i>f/4</i></li>", util.getPhotoData(ao, "Make\nFNumber", "li"));

        // Both $name and ${name} are replaced, unknown names become "", and the empty paragraph is
        // removed.
        assertEquals("b b-x:1", util.processTemplate(ao, "$label ${label}-x:$imageNum$nothing<p></p>"));
        assertEquals("Sub 0", util.processTemplate(folder, "${title} $imageNum"));
        // The thumb caption follows "thumbCaptionTemplate". The paragraph appears only once a
        // comment is set.
        assertEquals("b #1", util.getThumbCaption(ao));
        ao.getVars().put("comment", "Hi");
        assertEquals("<p>Hi</p>b #1", util.getThumbCaption(ao));
        assertEquals("Hi", util.getCaption(ao));
    }

    @Test
    void locationsRegionsAndShop() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg", "b.jpg");
        album.engine.getSkinVariables().put("shopId", "s1");
        album.engine.getSkinVariables().put("shopCurrency", "EUR");
        Util util = album.util();
        AlbumObject a = album.get("a.jpg"), b = album.get("b.jpg");
        assertEquals("", util.getLocation(a));
        assertFalse(util.checkLocation(a));
        meta(a.getVars(), "GPS.GPS Latitude", "47\u00b030'0\"", "GPS.GPS Latitude Ref", "S",
                "GPS.GPS Longitude", "19\u00b03'0\"", "GPS.GPS Longitude Ref", "W");
        // Degrees and minutes become decimals, negative for S and W: 47°30' gives 47.50 and 19°3'
        // gives 19.05.
        assertEquals("-47.50,-19.05", util.getLocation(a));
        assertTrue(util.checkLocation(a));
        a.getVars().put("gpsLocation", "1,2");
        assertEquals("1,2", util.getLocation(a));
        a.getVars().put("location", "47.5, 19");
        // "location" wins over "gpsLocation", which wins over the GPS metadata.
        assertEquals("47.5, 19", util.getLocation(a));

        Map<String, Object> xmp = new HashMap<>();
        String p = "mwg-rs:Regions/mwg-rs:RegionList";
        xmp.put(p, "");
        xmp.put(p + "[1]/mwg-rs:Name", "Ann");
        for (String[] v : new String[][] {{"x", "0.5"}, {"y", "0.5"}, {"w", "0.25"}, {"h", "0.5"}}) {
            xmp.put(p + "[1]/mwg-rs:Area/stArea:" + v[0], v[1]);
        }
        xmp.put(p + "[2]/mwg-rs:Name", "Dee");
        a.getVars().put("xmp", xmp);
        // MWG areas give the centre, so the left edge is 0.5-0.25/2 = 0.375 and the top is
        // 0.5-0.5/2 = 0.25. Dee has no area and is left out.
        assertEquals("Ann;0.375;0.25;0.25;0.5", util.getRegions(a), "a region without its area is left out");
        Map<String, Object> ms = new HashMap<>();
        String q = "MP:RegionInfo/MPRI:Regions";
        ms.put(q, "");
        ms.put(q + "[1]/MPReg:PersonDisplayName", "Bo");
        ms.put(q + "[1]/MPReg:Rectangle", "0.1, 0.2, 0.3, 0.4");
        ms.put(q + "[2]/MPReg:PersonDisplayName", "Cy");
        ms.put(q + "[2]/MPReg:Rectangle", "0, 0, 1, 1");
        b.getVars().put("xmp", ms);
        // MP:RegionInfo rectangles already give left, top, width and height, so they pass through.
        // Regions are joined by "::" and their fields by ";".
        assertEquals("Bo;0.1;0.2;0.3;0.4::Cy;0;0;1;1", util.getRegions(b));
        assertEquals("Bo,Cy", util.getRegionNames(util.getRegions(b)));

        a.getVars().put("shopOptions", "Print=5\nCard=2");
        // Shop option lines are joined by "::". The value "-" gives none, and an album without
        // "shopId" gives "" for any image.
        assertEquals("Print=5::Card=2", util.getShop(a));
        b.getVars().put("shopOptions", "-");
        assertEquals("", util.getShop(b));
        assertEquals("", new Util(new TestAlbum(new File(tmp, "noshop"), "a.jpg").engine).getShop(a));
    }

    private static long day(int y, int m, int d) {
        return LocalDate.of(y, m, d).toEpochDay();
    }

    @Test
    void dateRanges() throws Exception {
        Util util = new TestAlbum(tmp).util();
        // An empty format gives dd/MM/yy.
        assertEquals("14/07/12", util.getDateRange(day(2012, 7, 14), day(2012, 7, 14), ""));
        // Within one month only the days form the range. Within one year, the year is written once
        // at the end. Across years, both dates are written in full.
        assertEquals("14-20/07/12", util.getDateRange(day(2012, 7, 14), day(2012, 7, 20), "dd/MM/yy"));
        assertEquals("14/07 - 02/08 /12", util.getDateRange(day(2012, 7, 14), day(2012, 8, 2), "dd/MM/yy"));
        assertEquals("07/14 - 08/02 /2012", util.getDateRange(day(2012, 7, 14), day(2012, 8, 2), "MM/dd/yyyy"));
        assertEquals("14/07/12 - 02/08/13", util.getDateRange(day(2012, 7, 14), day(2013, 8, 2), "dd/MM/yy"));
    }

    @Test
    void cameraDatesOfAFolder() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg", "b.jpg", "Sub/c.jpg", "Sub/d.jpg");
        Util util = album.util();
        // The range is empty until some image has a "Date/Time Original".
        assertEquals("", util.getCameraDateRange(album.get("")));
        meta(album.get("a.jpg").getVars(), "Date/Time Original", "2012:07:20 12:00:00");
        meta(album.get("b.jpg").getVars(), "Date/Time Original", "2012:07:14 10:00:00");
        meta(album.get("Sub/c.jpg").getVars(), "Date/Time Original", "2013:01:02 10:00:00");
        // The folder's range covers only its own images, so Sub/c.jpg is not in the root's range.
        assertEquals("14-20/07/12", util.getCameraDateRange(album.get(""), "dd/MM/yy"));
        assertEquals("2012-07-20", util.getLastCameraDate(album.get(""), ""));
        assertEquals("02/01/13", util.getCameraDateRange(album.get("Sub"), "dd/MM/yy"));

        // The date taken of a folder includes its subfolders, so the root gets 2013-01-02 from
        // Sub/c.jpg.
        assertEquals(day(2013, 1, 2), util.folderDateTakenDays(album.get("")));
        assertEquals(day(2013, 1, 2), util.folderDateTakenDays(album.get("Sub")));
        album.get("Sub/d.jpg").getFile().setLastModified(day(2020, 5, 5) * 86400000L + 1000);
        // With true, an image without metadata contributes its file time. One second past midnight
        // UTC on 2020-05-05 is the latest day in Sub.
        assertEquals(day(2020, 5, 5), util.folderDateTakenDays(album.get("Sub"), true));
        assertEquals(day(2020, 5, 5), util.fileDateTakenDays(album.get("Sub/d.jpg")));
    }

    @Test
    void translationsAndTexts() throws Exception {
        TestAlbum album = new TestAlbum(tmp);
        Util util = album.util();
        assertEquals("Home", util.getText("home"));
        // An unknown key comes back unchanged.
        assertEquals("nope", util.getText("nope"));
        // Dots in keys become "_". With a prefix, a quoted list of "prefix.key" names is returned
        // instead.
        assertEquals("home:'Home',x_y:'x.y'", util.getTexts(new String[] {"home", "x.y"}));
        assertEquals("'p.a','p.b'", util.getTexts(new String[] {"a", "b"}, "p"));
        assertEquals("White Balance", util.getExifLabel("White Balance"));
        assertEquals("Home", util.getExifLabel("Home"));

        // No keys give "" and no file. res must already exist for texts.js to be written.
        assertEquals("", util.writeTranslations(new String[0]));
        util.resDirectory.mkdirs();
        assertEquals("texts.js", util.writeTranslations(new String[] {"home", "image"}));
        assertEquals("Texts={home:'Home',image:'image'};", Files.readString(new File(util.resDirectory, "texts.js").toPath()));
    }

    @Test
    void mergeJsTakesTheDevOrReleaseVariantOfEachScript() throws Exception {
        TestAlbum album = new TestAlbum(tmp);
        File js = new File(album.skin, "js");
        js.mkdirs();
        Files.writeString(new File(album.skin, "skin.properties").toPath(), "version=1.2\ntitle=Tiles\n");
        Files.writeString(new File(js, "a.js").toPath(), "a_dev();");
        Files.writeString(new File(js, "a.min.js").toPath(), "a_min();");
        Files.writeString(new File(js, "b.min.js").toPath(), "b_min();");
        Util util = new Util(new AlbumBean(album.album, album.out, album.skin));
        util.resDirectory.mkdirs();
        assertTrue(util.mergeJs("js", "a,b,c", "all", true, new String[] {"home"}));
        // The debug build prefers a.js and falls back to b.min.js. The missing c is skipped. The
        // header takes the title and version from skin.properties, and the texts are placed before
        // the scripts.
        assertEquals("/* all.js - Tiles skin scripts */\nvar VER='1.2',DEBUG=true;\nTexts={home:'Home'};\na_dev();\nb_min();\n",
                Files.readString(new File(util.resDirectory, "all.js").toPath()));
        assertTrue(util.mergeJs("js", "a,b", "all", false, null));
        // The release build reads only the .min.js files and adds ".min" to the output name.
        assertEquals("/* all.min.js - Tiles skin scripts */\nvar VER='1.2',DEBUG=false;\na_min();\nb_min();\n",
                Files.readString(new File(util.resDirectory, "all.min.js").toPath()));
        // An output folder that does not exist makes mergeJs return false.
        assertFalse(util.mergeJs("js", "a", "missing/all", true, null));
    }

    @Test
    void getProcessedFallsBackOnTemplateErrors() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "Sub/");
        Util util = album.at("Sub");
        // An unknown variable empties the whole result. An unclosed ${ leaves the text as written,
        // and blank input gives "".
        assertEquals("", util.getProcessed("Folder ${nothing}"));
        assertEquals("Folder ${title", util.getProcessed("Folder ${title"));
        assertEquals("", util.getProcessed(" "));
    }

    @Test
    void widgetsNeedSignInAndAnActiveWidget() throws Exception {
        TestAlbum album = new TestAlbum(tmp);
        album.engine.widgetInjection = true;
        Util util = album.util();
        // The headless property is cleared so the first checks run as not headless. The saved
        // value is restored at the end.
        String headless = System.clearProperty("java.awt.headless");
        assertFalse(util.hasWidgets());
        SignInManager.getInstance().setSignedIn(true);
        try {
            // Injection is on and the user is signed in. With no widget list, hasWidgets is true.
            // A list must hold at least one widget made with true, and a headless JVM always gives
            // false.
            assertTrue(util.hasWidgets());
            util.rootFolder.getProperties().put("widgets", List.of(new Widget(false), new Widget(null)));
            assertFalse(util.hasWidgets());
            util.rootFolder.getProperties().put("widgets", List.of(new Widget(false), new Widget(true)));
            assertTrue(util.hasWidgets());
            System.setProperty("java.awt.headless", "true");
            assertFalse(util.hasWidgets());
        } finally {
            // The sign-in state is shared, so it is reset even when an assertion fails.
            SignInManager.getInstance().setSignedIn(false);
            if (headless == null) {
                System.clearProperty("java.awt.headless");
            } else {
                System.setProperty("java.awt.headless", headless);
            }
        }
    }
}
