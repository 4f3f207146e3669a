/*
 * Checks Util's text, markup, font, URL, colour and value helpers against fixed inputs and
 * expected strings, one test per group. Each test gets a fresh TestAlbum in a temporary folder
 * holding a photo and a video clip, and takes its Util from that album. Fields a test changes,
 * such as lang or isUrlEncode, therefore never carry into the next test. One skin variable is
 * added, and the variable lookups fall back to it.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Dimension;
import java.io.File;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObject;

/** Util's jobs that work on text, names, colours and values. */
class UtilTextTest {
    @TempDir
    File tmp;
    TestAlbum album;
    Util util;

    @BeforeEach
    void create() throws Exception {
        album = new TestAlbum(tmp, "my_photo.jpg", "clip.mov");
        // valuesFromVariables expects an object without its own "shade" to receive this skin
        // value.
        album.engine.getSkinVariables().put("shade", "skin");
        util = album.util();
    }

    @Test
    void textAndHtmlHelpers() {
        // The characters &, ' and " become numeric entities, and a blank line becomes one <br>;
        // the space before the break is dropped.
        assertEquals("a &#38; &#39;b&#39; &#34;c&#34;<br>d", util.cleanup("a & 'b' \"c\" \n\nd"));
        assertEquals("a b c", util.stripHTML("a<br>b\nc"));
        assertEquals("<div></div><video></video>", util.stripEmptyHTML("<div><p class=\"x\"></p></div><video></video>"));
        assertEquals("it&#39;s &#34;x&#34;<br>y", util.stripQuot("it's \"x\"\ny"));
        assertEquals("it\\'s x", util.escQuot("it's\nx"));
        assertEquals("say \\\"hi\\\"", util.escDblQuot("say \"hi\""));
        // Unlike stripQuot above, stripQuotes uses &apos; and leaves double quotes as they are.
        assertEquals("it&apos;s \"x\"", util.stripQuotes("it's \"x\""));
        // Leading and trailing breaks vanish, and the two breaks between a and b become the two
        // colons.
        assertEquals("a::b", util.stripCrlf("\na\n\nb\n"));
        assertEquals("a<br>b", util.stripLinebreak("a\n\nb\n"));
        // Lines become a single-quoted array literal with the apostrophe escaped; null gives an
        // empty array.
        assertEquals("['a','b\\'s']", util.toArray("a\nb's"));
        assertEquals("[]", util.toArray(null));
        // The closing tag uses only the tag name, without its attributes, and blank content yields
        // nothing at all.
        assertEquals("<p class=\"x\">Hi</p>", util.wrap("p class=\"x\"", "Hi"));
        assertEquals("", util.wrap("p", " "));
        assertEquals(" alt=\"x\"", util.attr("alt", "x"));
        assertEquals("", util.attr("alt", ""));
        // data keeps a 0, while attr drops an empty value.
        assertEquals(" data-n=\"0\"", util.data("n", 0));
        assertEquals("whiteBalance", util.toCamelCase("White Balance"));
        // Dots and spaces vanish and only the very first letter is lowered, so "GPS.GPS Latitude"
        // gives gPSGPSLatitude.
        assertEquals("gPSGPSLatitude", util.toCamelCase("GPS.GPS Latitude"));
        assertEquals("", util.filterJunk("  SONY DSC 123"));
        assertEquals("No flash", util.filterJunk("Flash did not fire, auto"));
        assertEquals("Nice", util.filterJunk(" Nice "));
    }

    @Test
    void shortenCutsAtASpaceOrHardAndStripsHtmlOnlyWhenTooLong() {
        // With a limit of 10, the cut falls at the last space, after the nine characters "aaaa
        // bbbb", and &hellip; is added.
        assertEquals("aaaa bbbb&hellip;", util.shorten("aaaa bbbb cccc", 10));
        // The only space comes right after the first letter, so the text is cut hard at ten
        // characters instead.
        assertEquals("a bcdefghi&hellip;", util.shorten("a bcdefghijklmno", 10));
        // At 12 characters the text is over the limit, so the tags are stripped, which leaves a
        // doubled space. The six characters left fit, so no ellipsis follows.
        assertEquals("ab  cd", util.shorten("<b>ab</b> cd", 10));
        // At 9 characters the text fits and keeps its markup; passing true strips the markup
        // regardless of length.
        assertEquals("<b>ab</b>", util.shorten("<b>ab</b>", 10));
        assertEquals("ab", util.shorten("<b>ab</b>", true));
        assertEquals("", util.shorten(null));
    }

    @Test
    void formatPlainTextMarksUpTextOutsideTags() {
        // *x* gives strong, +x+ gives em and [text|url] gives a link. The asterisks inside the a
        // tag's attribute stay, because only text outside tags is marked up.
        assertEquals("<strong>bold</strong> and <em>it</em> <a href=\"http://a.b/c\">x</a> <a href=\"*x*\">",
                util.formatPlainText("*bold* and +it+ [x|http://a.b/c] <a href=\"*x*\">"));
        assertEquals("<u>under</u><br><a href=\"https://a.b\">https://a.b</a>", util.formatPlainText("_under_\n[https://a.b]"));
    }

    @Test
    void fontSizesAndGoogleFonts() {
        String css = util.getFontSizes();
        // The base is 16px; a tab-indented block later in the CSS sets h1 to 3.00em instead of
        // 2.00em.
        assertTrue(css.startsWith("body { font-size: 16px; line-height: 1.25; }\nh1 { font-size: 2.00em;"), css);
        assertTrue(css.contains("\th1 { font-size: 3.00em;"), css);
        assertTrue(util.getFontSizes(1.5, 1).contains("body { font-size: 24px;"));
        // Bold maps to 700 and Light to 300, Italic adds i, Regular is dropped and spaces become
        // +.
        assertEquals("Open+Sans:700", util.getGoogleFont("Open Sans Bold"));
        assertEquals("Roboto+Slab:300i", util.getGoogleFont("Roboto Slab Light Italic"));
        assertEquals("Lato", util.getGoogleFont("Lato Regular"));
        // lang picks the subset: cs adds latin and latin-ext, ru adds cyrillic.
        util.lang = "cs";
        assertEquals("Lato&amp;subset=latin,latin-ext", util.getGoogleFont("Lato"));
        util.lang = "ru";
        assertEquals("Lato&amp;subset=cyrillic", util.getGoogleFont("Lato"));
    }

    @Test
    void namesAndUrls() {
        // urlEncode encodes the space but keeps #, and urlEncodeFix leaves an already encoded %20
        // alone.
        assertEquals("a%20b#c.jpg", util.urlEncode("a b#c.jpg"));
        assertEquals("a b", util.urlDecode("a%20b"));
        assertEquals("a%20b", util.urlEncodeFix("a%20b"));
        // With isUrlEncode off, urlEncode and urlDecode return their input, yet urlEncodeFix still
        // encodes spaces.
        util.isUrlEncode = false;
        assertEquals("a b#c.jpg", util.urlEncode("a b#c.jpg"));
        assertEquals("a%20b", util.urlDecode("a%20b"));
        assertEquals("it\\'s", util.urlEncodeSafe("it's"));
        assertEquals("a%20b#", util.urlEncodeFix("a b#"));
        // gif maps to png and mov to jpg, but an upper-case JPG is untouched; the clip's final
        // name takes mp4.
        assertEquals("a.png", util.fixExtension("a.gif"));
        assertEquals("v.jpg", util.fixExtension("v.mov"));
        assertEquals("x.JPG", util.fixExtension("x.JPG"));
        AlbumObject clip = album.get("clip.mov");
        assertEquals("clip.mp4", util.getFinalName(clip));
        assertEquals("my_photo.jpg", util.getFinalName(album.get("my_photo.jpg")));
        // The default extension is .html, and only the last extension is swapped. A name starting
        // with a dot counts as having none, just as getExt returns empty for it.
        assertEquals("README.html", util.replaceExt("README"));
        assertEquals("notes.html", util.replaceExt("notes.txt"));
        assertEquals("a.b.png", util.replaceExt("a.b.jpg", ".png"));
        assertEquals(".hidden.x", util.replaceExt(".hidden", ".x"));
        assertEquals("JPG", util.getExt("photo.JPG"));
        assertEquals("", util.getExt(".hidden"));
        assertEquals("", util.cleanPath("."));
        assertEquals("a/b", util.cleanPath("a%2Fb/"));
    }

    @Test
    void coloursInCss() {
        // In #AARRGGBB, alpha FF gives #RRGGBB and 00 gives transparent. Any other alpha gives
        // rgba with the full fraction 128/255, and a three-digit colour passes through.
        assertEquals("#112233", util.getCssColor("#FF112233"));
        assertEquals("transparent", util.getCssColor("#00112233"));
        assertEquals("rgba(255,0,0," + 128 / 255d + ")", util.getCssColor("#80FF0000"));
        assertEquals("#abc", util.getCssColor("#abc"));
        // getRgba rounds 128/255 = 0.50196 to 0.502, accepts input without # and expands abc to
        // 170,187,204.
        assertEquals("rgba(255,0,0,0.502)", util.getRgba("#80FF0000"));
        assertEquals("rgba(0,255,0,1)", util.getRgba("#FF00FF00"));
        assertEquals("rgba(170,187,204,1)", util.getRgba("abc"));
        // A part-transparent background is written as solid #FF0000 first and then as rgba. In CSS
        // the later rgba wins wherever it is supported.
        assertEquals("background-color:#FF0000; background-color:rgba(255,0,0," + 128 / 255d + ");", util.getBgColor("#80FF0000"));
        assertEquals("background-color:transparent;", util.getBgColor("#00FF0000"));
        assertEquals("background-color:#123456;", util.getBgColor("#123456"));
        assertEquals("color:#222222", util.getTextColor("#FFFFFF"));
        assertEquals("color:#dddddd", util.getTextColor("#000000"));
    }

    @Test
    void colourArithmetic() {
        // Alpha runs from 0 to 255: rgba 0.5 becomes 127.5, stored as 128, and the unparsed name
        // red gives opaque black.
        assertArrayEquals(new int[] {255, 0, 0, 128}, util.getColor("#80FF0000"));
        assertArrayEquals(new int[] {10, 20, 30, 128}, util.getColor("rgba(10,20,30,0.5)"));
        assertArrayEquals(new int[] {170, 187, 204, 255}, util.getColor("#abc"));
        assertArrayEquals(new int[] {0, 0, 0, 255}, util.getColor("red"));
        // Half-opaque black (alpha 128) over white keeps 255 × (1 − 128/255) = 127 per channel,
        // which is #7f7f7f.
        assertEquals("#7f7f7f", util.getFlatColor("#FFFFFF", "#80000000"));
        assertEquals("#FFFFFF", util.getFlatColor("#FFFFFF", "transparent"));
        assertTrue(util.isLightColor("#FFFFFF"));
        assertFalse(util.isLightColor("#000000"));
        assertFalse(util.isLightColor("#80000000"));
        // lighten moves channels toward 255: 100 + 155 × 0.5 = 177.5, which is b2. darken scales
        // toward 0: 200 × 0.7 = 140, which is 8c. A factor over 1 clamps at black.
        assertEquals("#b2b2b2", util.lighten("#646464", 0.5));
        assertEquals("#8c8c8c", util.darken("#C8C8C8", 0.3));
        assertEquals("#000000", util.darken("#C8C8C8", 1.5));
        assertEquals("#999999", util.getLegibleColor("#000000"));
        assertEquals("#666666", util.getLegibleColor("#FFFFFF"));
        // A legible foreground such as black on white is kept, while #EEEEEE on white is replaced.
        assertEquals("#000000", util.getLegibleColor("#FFFFFF", "#000000"));
        assertEquals("#575757", util.getLegibleColor("#FFFFFF", "#EEEEEE"));
        assertEquals("#000000", util.getLegibleColor("#000000", "#E0FFFFFF", "#EEEEEE", "#000000"));
        // An existing alpha is replaced, and 1.0 returns the colour unchanged.
        assertEquals("rgba(255,0,0,0.5)", util.addAlpha("#FF0000", 0.5));
        assertEquals("rgba(1,2,3,0.25)", util.addAlpha("rgba(1,2,3,0.9)", 0.25));
        assertEquals("#FF0000", util.addAlpha("#FF0000", 1.0));
        assertEquals("#112233", util.stripAlpha("#80112233"));
        assertEquals("rgb(1,2,3)", util.stripAlpha("rgba(1,2,3,0.5)"));
        assertEquals(128 / 255d, util.getAlpha("#80112233"));
        assertEquals(0.5, util.getAlpha("rgba(1,2,3,0.5)"));
        assertEquals(1d, util.getAlpha("#123"));
    }

    @Test
    void valuesFromVariables() {
        AlbumObject ao = album.get("my_photo.jpg");
        // Only the photo gets its own variables, so the clip's shade comes from the skin value.
        ao.getVars().put("shade", "object");
        ao.getVars().put("n", "12");
        ao.getVars().put("bad", "x1");
        ao.getVars().put("f", "1.5");
        assertEquals("object", util.getObject(ao, "shade"));
        assertEquals("skin", util.getObject(album.get("clip.mov"), "shade"));
        assertNull(util.getObject(ao, " "));
        assertEquals(12, util.getInteger(ao, "n"));
        // imageNum is not among the variables put here, yet it reads as 1.
        assertEquals(1, util.getInteger(ao, "imageNum"));
        // For a non-numeric value, getInteger gives null but getFloat gives 0; a missing key gives
        // null for both.
        assertNull(util.getInteger(ao, "bad"));
        assertNull(util.getInteger(ao, "missing"));
        assertEquals(1.5f, util.getFloat(ao, "f"));
        assertEquals(0f, util.getFloat(ao, "bad"));
        assertNull(util.getFloat(ao, "missing"));
        assertEquals(12, util.getInt("12"));
        assertEquals(0, util.getInt("x"));
        // Unparseable text gives 0, and a null Integer gives -1.
        assertEquals(-1, util.getInt((Integer) null));
        assertEquals(640, util.getAttrAsInt("<img width=\"640\">", "width"));
        assertEquals(7, util.getAttrAsInt("<img width=\"640\">", "height", 7));
        // Sizes use powers of 1024 with two decimals: 1536 / 1024 = 1.50 kB, and 5242880 / 1024² =
        // 5.00 MB. The map form reads fileSize.
        assertEquals("1.50 kB", util.getSizeAsString(1536));
        assertEquals("5.00 MB", util.getSizeAsString(5242880));
        assertEquals("100.00 B", util.getSizeAsString(Map.of("fileSize", 100L)));
        // An upper-case X with spaces is accepted, a missing side reads as 0, and null gives 0 by
        // 0.
        assertEquals(new Dimension(800, 600), util.getDim("800 X 600"));
        assertEquals(new Dimension(0, 600), util.getDim("x600"));
        assertEquals(new Dimension(800, 0), util.getDim("800x"));
        assertEquals(new Dimension(0, 0), util.getDim((String) null));
    }
}
