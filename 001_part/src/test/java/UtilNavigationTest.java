/*
 * Tests the Util calls that produce links between pages. Every test shares one album with images,
 * a page, a text file and two levels of folders, and rows 1 with cols 2 gives two items per index
 * page. Each test makes a folder the current page through TestAlbum.at, then compares Util's HTML
 * or link variables with the exact expected strings, so the relative paths show how results follow
 * the current page.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObject;

/** Util's jobs that link the pages: image links, pagination, breadcrumbs, menus, site map. */
class UtilNavigationTest {
    @TempDir
    File tmp;
    TestAlbum album;
    AlbumObject root, sub, deep, zoo;

    @BeforeEach
    void create() throws Exception {
        album = new TestAlbum(tmp, "a.jpg", "b.jpg", "c.jpg", "about.html", "notes.txt", "Sub/d.jpg", "Sub/Deep/e.jpg",
                "Zoo/f.jpg", "Zoo/Zebra/g.jpg");
        // With two items per index page, items spread over index.html, index2.html, index3.html
        // and so on, which the link expectations below rely on.
        album.engine.rows = 1;
        album.engine.cols = 2;
        root = album.get("");
        sub = album.get("Sub");
        deep = album.get("Sub/Deep");
        zoo = album.get("Zoo");
        // This comment is checked later: the site map and catalogue strip its tags, leaving "About
        // us".
        album.get("about.html").getVars().put("comment", "About <b>us</b>");
    }

    private static Object var(AlbumObject ao, String name) {
        return ao.getVars().get(name);
    }

    @Test
    void imageLinksCrossIndexPagesAndLoop() {
        Util util = album.at("");
        AlbumObject a = album.get("a.jpg"), b = album.get("b.jpg"), c = album.get("c.jpg"), notes = album.get("notes.txt");
        util.addImageLinks(root, false);
        // A link to an item on another index page names that page, while one on the same page is
        // only the anchor, as from b.jpg to c.jpg.
        assertEquals("index3.html#b.jpg", var(a, "nextImageLink"));
        assertEquals("index2.html#a.jpg", var(b, "previousImageLink"));
        assertEquals("#c.jpg", var(b, "nextImageLink"));
        assertEquals("#b.jpg", var(c, "previousImageLink"));
        assertEquals("index4.html#notes.txt", var(c, "nextImageLink"));
        // Without looping, the first item has no previous link and the last has no next link.
        assertNull(var(a, "previousImageLink"));
        assertNull(var(notes, "nextImageLink"));
        assertEquals("index2.html#a.jpg", var(root, "firstImageLink"));
        assertEquals("index4.html#notes.txt", var(root, "lastImageLink"));
        // With looping on, the last item links back to the first and the first to the last.
        util.addImageLinks(root, true);
        assertEquals("index2.html#a.jpg", var(notes, "nextImageLink"));
        assertEquals("index4.html#notes.txt", var(a, "previousImageLink"));
    }

    @Test
    void paginationAndNeighbourFolders() {
        Util util = album.at("");
        // The current page is marked active with "#". Page 1 is index.html and later pages are
        // indexN.html. Previous is disabled on the first page and next on the last.
        assertEquals("<ul class=\"pagination\"><li class=\"disabled\"><a href=\"#\">&laquo;</a></li>"
                + "<li class=\"active\"><a href=\"#\">1</a></li><li><a href=\"index2.html\">2</a></li>"
                + "<li><a href=\"index2.html\">&raquo;</a></li></ul>", util.getIndexPagination(1, 2));
        assertEquals("<ul class=\"pagination\"><li><a href=\"index2.html\">&laquo;</a></li>"
                + "<li><a href=\"index.html\">1</a></li><li><a href=\"index2.html\">2</a></li>"
                + "<li class=\"active\"><a href=\"#\">3</a></li>"
                + "<li class=\"disabled\"><a href=\"#\">&raquo;</a></li></ul>", util.getIndexPagination(3, 3));
        // Neighbours are sibling folders only. There are none past either end, and the root has
        // none at all.
        assertSame(zoo, util.getNextFolder(sub));
        assertNull(util.getNextFolder(zoo));
        assertSame(sub, util.getPreviousFolder(zoo));
        assertNull(util.getPreviousFolder(sub));
        assertNull(util.getPreviousFolder(root));
    }

    @Test
    void pathsAndBreadcrumbsFollowTheCurrentPage() {
        Util util = album.at("");
        assertEquals("", util.getRootPath());
        assertEquals("", util.getRelPath(root));
        assertEquals("", util.getBreadcrumbPath(root));
        assertEquals("<a href=\"index.html\">My Trips</a>", util.getPageBreadcrumb(root));
        album.at("Sub/Deep");
        // From Sub/Deep, the root is two levels up.
        assertEquals("../../", util.getRootPath());
        assertEquals("../../", util.getRelPath(deep));
        assertEquals("<a href=\"../../index.html\">My Trips</a><a href=\"../index.html\">Sub</a>", util.getBreadcrumbPath(deep));
        // Slide breadcrumbs carry one more "../" than page breadcrumbs.
        assertEquals("<a href=\"../../../index.html\">My Trips</a><a href=\"../../index.html\">Sub</a><a href=\"../index.html\">Deep</a>",
                util.getSlideBreadcrumb(deep));
        // The prefix is put before every link, and the separator goes between links.
        assertEquals("<a href=\"x/../index.html\">My Trips</a> / <a href=\"x/index.html\">Sub</a>",
                util.getBreadcrumbPath(sub, "x/", " / "));
    }

    @Test
    void rootNavigationMarksTheActualBranch() throws Exception {
        Util util = album.at("");
        assertEquals("<a href=\"Sub/index.html\">Sub</a> | <a href=\"Zoo/index.html\">Zoo</a> | <a href=\"about.html\">about</a>",
                util.getRootNavigation(root));
        album.at("Sub/Deep");
        album.get("about.html").getVars().put("title", "NewPhotos");
        // On a deeper page, a Home link is added and the branch holding the page is marked
        // "actual". The title "NewPhotos" is shown as "New photos".
        assertEquals("<a href=\"../../index.html\" class=\"home\">Home</a> | <a href=\"../../Sub/index.html\" class=\"actual\">Sub</a>"
                + " | <a href=\"../../Zoo/index.html\">Zoo</a> | <a href=\"../../about.html\">New photos</a>",
                util.getRootNavigation(deep));
        TestAlbum other = new TestAlbum(new File(tmp, "other"), "Sub/a.jpg", "zoo site.url");
        // A .url page links to the location the file holds.
        assertTrue(other.at("Sub").getRootNavigation(other.get("Sub")).endsWith(" | <a href=\"https://example.org/\">zoo site</a>"));
    }

    @Test
    void dropdownMenuAndNavigationNestToTheirDepth() {
        Util util = album.at("");
        assertEquals("<ul class=\"dropdown menu\" data-dropdown-menu>"
                + "<li><a class=\"icon-home\" href=\"index.html\" data-tooltip title=\"Home\">&nbsp;</a></li>"
                + "<li><a href=\"Sub/index.html\">Sub</a><ul class=\"menu\"><li><a href=\"Sub/Deep/index.html\">Deep</a></li></ul></li>"
                + "<li><a href=\"Zoo/index.html\">Zoo</a><ul class=\"menu\"><li><a href=\"Zoo/Zebra/index.html\">Zebra</a></li></ul></li>"
                + "<li><a href=\"about.html\">about</a></li></ul>", util.getDropdownMenu(root, true, true, true));
        // This call leaves out the home link, the submenus and the page, keeping only the two top
        // folders.
        assertEquals("<ul class=\"dropdown menu\" data-dropdown-menu><li><a href=\"Sub/index.html\">Sub</a></li>"
                + "<li><a href=\"Zoo/index.html\">Zoo</a></li></ul>", util.getDropdownMenu(root, false, true, false, 0));
        assertEquals("<ul><li class=\"controls home\"><a href=\"index.html\" title=\"Home\">&nbsp;</a></li>"
                + "<li><a href=\"Sub/index.html\">Sub</a><ul><li><a href=\"Sub/Deep/index.html\">Deep</a></li></ul></li>"
                + "<li><a href=\"Zoo/index.html\">Zoo</a><ul><li><a href=\"Zoo/Zebra/index.html\">Zebra</a></li></ul></li>"
                + "<li><a href=\"about.html\">about</a></li></ul>", util.getNavigation(root));
        // With these flags only the page about.html remains.
        assertEquals("<ul><li><a href=\"about.html\">about</a></li></ul>", util.getNavigation(root, false, true));
        assertFalse(util.getNavigation(root, 0).contains("Deep"));
        album.at("Sub/Deep");
        // Every folder on the path to the current page gets class "actual".
        assertTrue(util.getNavigation(deep).contains("<li class=\"actual\"><a href=\"../../Sub/index.html\">Sub</a>"
                + "<ul><li class=\"actual\"><a href=\"../../Sub/Deep/index.html\">Deep</a></li></ul></li>"));
    }

    @Test
    void countsPerCategory() {
        Util util = album.at("");
        // Counts cover direct children: three images, plus notes.txt as "other". about.html does
        // not appear.
        assertEquals("<ul class=\"counts\"><li>3 images</li><li>1 other</li></ul>", util.getCounts(root));
        // Counting the whole tree adds d, e, f and g for 7 images. A single image is written as "1
        // image".
        assertEquals("<ul class=\"counts\"><li>7 images</li><li>1 other</li></ul>", util.getCounts(root, true));
        assertEquals("<div class=\"c\"><span>1 image</span></div>", util.getCounts(deep, false, "div", "c"));
    }

    @Test
    void sitemapNestsFoldersAndPages() throws Exception {
        Util util = album.at("");
        assertEquals("<ul><li class=\"clearfix\"><a href=\"Sub/index.html\">Sub</a>"
                + "<ul><li class=\"clearfix\"><a href=\"Sub/Deep/index.html\">Deep</a></li></ul></li>"
                + "<li class=\"clearfix\"><a href=\"Zoo/index.html\">Zoo</a>"
                + "<ul><li class=\"clearfix\"><a href=\"Zoo/Zebra/index.html\">Zebra</a></li></ul></li>"
                + "<li class=\"clearfix\"><a href=\"about.html\">about</a><small>About  us</small></li></ul>", util.getSitemap());
        album.at("Sub");
        String below = util.getSitemap(false, true);
        // With thumbnails on, a page shows the res/htt.png icon. From Sub, every link climbs one
        // level with "../".
        assertTrue(below.contains("<li class=\"clearfix\"><a href=\"../about.html\" class=\"thumb icon\">"
                + "<img src=\"../res/htt.png\"></a><div><a href=\"../about.html\">about</a></div></li>"), below);
        // A folder's thumb is the thumb of an image inside it.
        assertTrue(below.contains("<a href=\"../Sub/index.html\" class=\"thumb\"><img src=\"../Sub/thumbs/d.jpg\"></a>"
                + "<div><a href=\"../Sub/index.html\">Sub</a><ul><li class=\"clearfix\"><a href=\"../Sub/Deep/index.html\" class=\"thumb\">"
                + "<img src=\"../Sub/Deep/thumbs/e.jpg\"></a>"), below);

        TestAlbum other = new TestAlbum(new File(tmp, "other"), "Films/clip one.mp4", "Zoo/zoo site.url");
        String sitemap = other.at("").getSitemap(false, true);
        // A video's thumb has a .jpg name, and its space is URL-encoded.
        assertTrue(sitemap.contains("<img src=\"Films/thumbs/clip%20one.jpg\">"), sitemap);
        assertTrue(sitemap.contains("<a href=\"https://example.org/\" class=\"thumb\"><img src=\"Zoo/thumbs/zoo%20site.jpg\">"), sitemap);
    }

    @Test
    void catalogueGroupsTitlesByLetterInCollatorOrder() {
        Util util = album.at("Sub");
        String catalogue = util.getCatalogue(true, true);
        // Titles are grouped under their first letter: A for about, D for Deep, S for Sub and Z
        // for Zebra and Zoo, giving 4 groups. Zebra is listed before Zoo, and Zoo's empty comment
        // leaves an empty small tag.
        assertTrue(catalogue.startsWith("<div class=\"one-letter\"><h2>A</h2><ul><li class=\"clearfix\">"
                + "<a href=\"../about.html\" class=\"thumb icon\"><img src=\"../res/htt.png\"></a>"
                + "<div><a href=\"../about.html\">about</a><small>About  us</small></div></li></ul></div>"
                + "<div class=\"one-letter\"><h2>D</h2><ul><li class=\"clearfix\">"
                + "<a href=\"../Sub/Deep/index.html\" class=\"thumb\"><img src=\"../Sub/Deep/thumbs/e.jpg\"></a>"), catalogue);
        assertTrue(catalogue.contains("<h2>S</h2>"));
        assertTrue(catalogue.contains("<h2>Z</h2><ul><li class=\"clearfix\"><a href=\"../Zoo/Zebra/index.html\""), catalogue);
        assertTrue(catalogue.endsWith("<a href=\"../Zoo/index.html\">Zoo</a><small></small></div></li></ul></div>"), catalogue);
        assertEquals(4, catalogue.split("one-letter").length - 1);
    }
}
