/*
 * Tests the Util calls that write files into the output folder of a TestAlbum. Each test builds
 * its own album under a fresh temporary folder, calls Util, and checks the written files by
 * reading their text, their image size or their zip entry names. The small helpers write text
 * files with their parents, read them back, and report image sizes as "WxH".
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import se.dradedex.milenix.AlbumObject;

/** Util's jobs that write files: folder images, copies, the search file, zips and extra sizes. */
class UtilFilesTest {
    @TempDir
    File tmp;

    private static String size(File f) throws IOException {
        BufferedImage img = ImageIO.read(f);
        return img.getWidth() + "x" + img.getHeight();
    }

    private static File write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    private static String read(File f) throws IOException {
        return Files.readString(f.toPath());
    }

    @Test
    void folderImagesAreCroppedToSizeAndRemadeOnlyWhenSomethingChanged() throws Exception {
        // The 400x300 source is 4:3, so an exact 200x100 (2:1) folder image means it was cropped
        // rather than fitted.
        TestAlbum album = new TestAlbum(tmp, "a.jpg:400x300", "Empty/");
        Util util = album.at("");
        AlbumObject root = album.get("");
        File image = new File(album.out, "fi.jpg"), thumb = new File(album.out, "ft.jpg");
        assertTrue(util.copyFolderImages(root, "fi.jpg", "200x100", true, "ft.jpg", "50x50", true, true));
        assertEquals("200x100", size(image));
        assertEquals("50x50", size(thumb));
        // The size the image was made at is kept in the folder's properties, which lets a later
        // call tell whether anything changed.
        assertEquals("200x100", root.getProperties().get("lastFolderImageSize"));

        // The image is overwritten with text. An identical second call leaves "kept" in place, so
        // nothing was remade.
        write(image, "kept");
        assertTrue(util.copyFolderImages(root, "fi.jpg", "200x100", true, "ft.jpg", "50x50", true, true));
        assertEquals("kept", read(image));
        // The new thumb size forces both files to be remade. With this short form the thumb is
        // fitted, not cropped: 4:3 inside 40x40 gives 40x30.
        assertTrue(util.copyFolderImages(root, "fi.jpg", "200x100", "ft.jpg", "40x40"));
        assertEquals("200x100", size(image));
        assertEquals("40x30", size(thumb));

        // A zero width, an empty size and a folder without images each make the call return false.
        assertFalse(util.copyFolderImages(root, "fi.jpg", "0x100", "ft.jpg", "40x40"));
        assertFalse(util.copyFolderImages(root, "fi.jpg", "200x100", "ft.jpg", ""));
        assertFalse(util.copyFolderImages(album.get("Empty"), "fi.jpg", "200x100", "ft.jpg", "40x40"));
    }

    @Test
    void folderThumbsAreCopiedUnderFlattenedNames() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg", "Sub/b.jpg", "Sub/Deep/e.jpg", "Zoo/In/f.jpg", "Vid/clip.mov", "My Sub/x y.jpg");
        File out = album.out;
        write(new File(out, "Sub/thumbs/b.jpg"), "b");
        write(new File(out, "My Sub/thumbs/x y.jpg"), "x");
        write(new File(out, "Sub/Deep/thumbs/e.jpg"), "e");
        write(new File(out, "Zoo/In/thumbs/f.jpg"), "f");
        write(new File(out, "Vid/thumbs/clip.jpg"), "clip");
        // Each subfolder's thumbs are copied into every ancestor's thumbs folder. The path
        // relative to that ancestor is flattened with "_", so Zoo/In/f.jpg becomes "Zoo_In_f.jpg"
        // at the root and "In_f.jpg" in Zoo. Spaces are kept.
        album.util().copyAllFolderThumbs();
        assertEquals("b", read(new File(out, "thumbs/Sub_b.jpg")));
        assertEquals("x", read(new File(out, "thumbs/My Sub_x y.jpg")));
        assertEquals("e", read(new File(out, "Sub/thumbs/Deep_e.jpg")));
        assertEquals("f", read(new File(out, "thumbs/Zoo_In_f.jpg")));
        assertEquals("f", read(new File(out, "Zoo/thumbs/In_f.jpg")));
        assertEquals("clip", read(new File(out, "thumbs/Vid_clip.jpg")));
        // The same flattening applies to a path: "Trip/thumbs/a.jpg" becomes "thumbs/Trip_a.jpg",
        // and an empty path stays empty.
        assertEquals("thumbs/Trip_a.jpg", album.util().getCopiedFolderThumbPath("Trip/thumbs/a.jpg"));
        assertEquals("", album.util().getCopiedFolderThumbPath(""));
    }

    @Test
    void copiesIntoTheOutput() throws Exception {
        TestAlbum album = new TestAlbum(tmp);
        File src = new File(tmp, "src"), res = new File(album.out, "res");
        File mine = write(new File(src, "my file.txt"), "new"), exists = write(new File(src, "exists.txt"), "new");
        write(new File(res, "exists.txt"), "old");
        write(new File(album.skin, "css/a.css"), "css");
        write(new File(album.skin, "robots.txt"), "robots");
        album.engine.getSkinVariables().put("playlist", write(new File(src, "a b.mp3"), "mp3") + "\t" + new File(src, "gone.mp3"));
        Util util = album.util();

        // The result joins the names with "::". Missing and empty paths are dropped, and spaces
        // become "_". An existing target is not overwritten ("old" stays), but its name is still
        // listed.
        assertEquals("my_file.txt::exists.txt", util.copyResources(new String[] {mine.getPath(), exists.getPath(), src + "/gone", ""}));
        assertEquals("new", read(new File(res, "my_file.txt")));
        assertEquals("old", read(new File(res, "exists.txt")));
        // The second argument names the target folder under the output folder instead of res.
        assertEquals("my_file.txt", util.copyResources(new String[] {mine.getPath()}, "fonts"));
        assertTrue(new File(album.out, "fonts/my_file.txt").exists());

        // The file is copied from a skin subfolder into res under the new name; a null name keeps
        // the original name, as the robots.txt call shows.
        util.copyResource("css", "a.css", "b.css");
        assertEquals("css", read(new File(res, "b.css")));
        util.copyResource("", "robots.txt", null);
        assertEquals("robots", read(new File(res, "robots.txt")));

        // After the first copy, a later change in the skin does not replace the copy in the
        // output.
        util.copySkinFile("", "robots.txt");
        write(new File(album.skin, "robots.txt"), "changed");
        util.copySkinFile("", "robots.txt");
        assertEquals("robots", read(new File(album.out, "robots.txt")));
        util.copySkinFile("css", "a.css", "styles");
        assertFalse(new File(album.out, "styles").exists());

        // The return value is the URL-encoded name, while the copied file keeps its space. A
        // missing file gives "".
        assertEquals("my%20file.txt", util.copyImage(mine.getPath()));
        assertEquals("new", read(new File(res, "my file.txt")));
        assertEquals("", util.copyImage(src + "/gone.jpg"));
        // Only the first tab-separated entry of "playlist" is copied, so the missing second file
        // does not matter.
        assertEquals("a%20b.mp3", util.copyBackgroundAudio());
        assertEquals("mp3", read(new File(res, "a b.mp3")));

        write(new File(src, "deep/x.txt"), "x");
        File dst = new File(tmp, "dst");
        dst.mkdirs();
        // The copy is recursive, so "deep/x.txt" arrives below dst as well.
        util.copyDirectory(src, dst);
        assertEquals("x", read(new File(dst, "deep/x.txt")));
        assertEquals("new", read(new File(dst, "exists.txt")));
    }

    @Test
    void searchFileListsPagesAndItems() throws Exception {
        Util util = new TestAlbum(tmp).util();
        File f = new File(tmp, "search.js");
        assertNotNull(util.startSearch(f));
        util.startPageSearch("Tom's/");
        util.addSearchItem("a'b.jpg", new String[] {"Title \"x\"", "<b>c</b>\nd"});
        util.addSearchItem("e.jpg", new String[] {"E"});
        util.stopPageSearch();
        util.startPageSearch(".");
        util.stopPageSearch();
        util.stopSearch();
        // In the expected text, a trailing "/" of a page path is dropped and "." becomes ''.
        // Quotes are backslash-escaped, and markup and line breaks become spaces, leaving "c  d".
        // A name and its fields are joined by "-!-".
        assertEquals("Search={\r\n\tmakeSlides:true,\r\n\tfolderThumb:'folderthumb.jpg',\r\n\tindexName:'index.html',"
                + "\r\n\tthumbs:'thumbs',\r\n\tslides:'slides',\r\n\text:'html',\r\n\turlEncode:true,\r\n\tsep:'-!-'\r\n};"
                + "\r\nSearch.data=[\r\n\t[ 'Tom\\'s', [ 'a\\'b.jpg-!-Title \\\"x\\\"-!-c  d','e.jpg-!-E' ] ],"
                + "\r\n\t[ '', [  ] ]\r\n];", read(f));
        util.startSearch(f, true);
        util.stopSearch();
        // With true, a "created" field holds the current day, counted as milliseconds since 1970
        // divided by 86400000.
        assertTrue(read(f).contains("\r\n\tcreated:" + System.currentTimeMillis() / 86400000 + ","));
        // Writing into a folder that does not exist makes startSearch return null instead of
        // throwing.
        assertNull(util.startSearch(new File(tmp, "missing/search.js")));
    }

    private static List<String> entries(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        names.sort(null);
        return names;
    }

    @Test
    void albumZipHoldsTheOutputTreeWithoutItself() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg");
        write(new File(album.out, "index.html"), "i");
        write(new File(album.out, "Sub/index.html"), "s");
        Util util = album.at("");
        assertTrue(util.copyFolderImages(album.get(""), "fi.jpg", "20x10", "ft.jpg", "10x10"));
        util.createZip("album");
        File zip = new File(album.out, "My Trips.zip");
        // The zip is named after the album and lies in the output folder. It holds the output tree
        // but not itself.
        assertEquals(List.of("Sub/index.html", "fi.jpg", "ft.jpg", "index.html"), entries(zip));
        write(new File(album.out, "new.html"), "n");
        // Ageing the zip makes the newer new.html count as a change, so the second call rebuilds
        // it with the new entry.
        zip.setLastModified(0);
        util.createZip("album");
        assertEquals(List.of("Sub/index.html", "fi.jpg", "ft.jpg", "index.html", "new.html"), entries(zip));
    }

    @Test
    void folderZipsHoldEachFoldersFiles() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg", "b.jpg", "Sub/d.jpg", "Pages/p.html");
        new File(album.out, "Sub").mkdirs();
        new File(album.out, "Pages").mkdirs();
        album.util().createZip("originals");
        // In "originals" mode, each folder zips its own images into "<folder>.zip" inside its
        // output folder. Pages, whose only file is an HTML page, gets no zip.
        assertEquals(List.of("a.jpg", "b.jpg"), entries(new File(album.out, "My Trips.zip")));
        assertEquals(List.of("d.jpg"), entries(new File(album.out, "Sub/Sub.zip")));
        assertFalse(new File(album.out, "Pages/Pages.zip").exists());

        Files.copy(new File(album.album, "a.jpg").toPath(), new File(album.out, "a.jpg").toPath());
        album.get("b.jpg").getVars().remove("originalPath");
        try (ZipOutputStream out = new ZipOutputStream(OutputStream.nullOutputStream())) {
            // a.jpg is counted, while b.jpg, without "originalPath", is left out, giving 1.
            assertEquals(1, album.util().zipFolder(album.get(""), out, "included", "x.zip"), "b.jpg has no file to add");
        }
    }

    @Test
    void extraSizesAreWrittenForEachValidSize() throws Exception {
        TestAlbum album = new TestAlbum(tmp, "a.jpg:1000x750", "Sub/b.jpg:900x1200", "notes.txt");
        new File(album.out, "Sub").mkdirs();
        // "0x100" is skipped, so only dl/800x600 exists, and notes.txt is not resized. 1000x750
        // fits to 800x600, and 900x1200 is bounded by height: 900*600/1200 gives 450x600.
        album.util().createExtraSizes("800x600,0x100");
        assertEquals(List.of("800x600"), List.of(new File(album.out, "dl").list()));
        assertEquals(List.of("a.jpg"), List.of(new File(album.out, "dl/800x600").list()));
        assertEquals("800x600", size(new File(album.out, "dl/800x600/a.jpg")));
        assertEquals("450x600", size(new File(album.out, "Sub/dl/800x600/b.jpg")));
    }
}
