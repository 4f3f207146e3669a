/*
 * Plays the host (the album generator) for Util on the stand-in in stubs/: it makes the engine
 * over an album folder, creates Util from it as the host loads a skin, and for each folder makes
 * the thumbnails and a plain index.html from a few of the skin's calls, then the search file.
 *
 * Usage: AlbumExample <album folder> <output folder> [<skin folder>]
 */
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import se.dradedex.milenix.AlbumBean;
import se.dradedex.milenix.AlbumImage;
import se.dradedex.milenix.AlbumObject;
import se.dradedex.milenix.Category;

public class AlbumExample {

    /**
     * Argument 0 is the album folder, 1 is the output folder and 2 is the skin folder. When
     * argument 2 is left out, the output folder also serves as the skin folder. With fewer than
     * two arguments, args[1] throws ArrayIndexOutOfBoundsException.
     */
    public static void main(String[] args) throws IOException {
        File output = new File(args[1]);
        AlbumBean engine = new AlbumBean(new File(args[0]), output, new File(args.length > 2 ? args[2] : args[1]));
        // The caption template goes into the skin variables before Util is created, following the
        // rule TestAlbum.util() states. getCaption later renders each image's label in bold,
        // followed by its size.
        engine.getSkinVariables().put("imgCaptionTemplate", "<b>$fileLabel</b> $fileSize");
        Util util = new Util(engine);
        // Every page of the tree is written first. The search file is then built in a second walk
        // of the same tree, bracketed by startSearch and stopSearch.
        makeFolder(engine, util, util.rootFolder);

        util.startSearch(new File(output, "search.js"));
        search(util, util.rootFolder);
        util.stopSearch();
    }

    private static void makeFolder(AlbumBean engine, Util util, AlbumObject folder) throws IOException {
        // The current folder must be set first, because Util's page-relative paths follow it.
        // "outputDirectory" is read after this call and used as this folder's page directory.
        engine.setCurrentFolder(folder);
        File out = (File) util.get("outputDirectory");
        new File(out, util.thumbsDir).mkdirs();
        // Passing false keeps the first and last image from linking around to each other.
        util.addImageLinks(folder, false);
        // The call returns false when no folder image could be made, for example for a folder
        // without images. In that case the page leaves out the img tag below.
        boolean folderImage = util.copyFolderImages(folder, "folderimage.jpg", "600x200", "folderthumb.jpg", "200x200");

        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>")
                .append(folder.getTitle()).append("</title></head><body>\n")
                .append("<nav>").append(util.getBreadcrumbPath(folder)).append("</nav>\n")
                .append(util.getNavigation(folder)).append('\n')
                .append("<h1>").append(folder.getTitle()).append("</h1>\n");
        if (folderImage) {
            html.append("<img src=\"folderimage.jpg\" alt=\"\">\n");
        }
        html.append(util.getCounts(folder)).append("\n<ul>\n");
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.getCategory() == Category.folder) {
                makeFolder(engine, util, ao);
                // The recursive call left the subfolder as the current folder. Restoring it keeps
                // Util's page-relative results for the remaining children computed for this page.
                engine.setCurrentFolder(folder);
                html.append("<li><a href=\"").append(ao.getVars().get("closeupPath")).append("\"><img src=\"")
                        .append(util.urlEncode(ao.getWebName())).append("/folderthumb.jpg\" alt=\"\"></a> ")
                        .append(ao.getTitle()).append("</li>\n");
            } else if (ao.getCategory() == Category.image) {
                // Each thumbnail is fitted inside 200x200 and saved under thumbsDir with its
                // extension fixed. The original is then copied next to the page, replacing any
                // earlier copy.
                new AlbumImage(ao).scaleToFit(util.getDim("200x200"))
                        .saveImage(new File(out, util.thumbsDir + "/" + util.fixExtension(ao.getWebName())));
                Files.copy(ao.getFile().toPath(), new File(out, ao.getWebName()).toPath(),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
                html.append("<li id=\"").append(ao.getWebName()).append("\"><a href=\"").append(ao.getVars().get("originalPath"))
                        .append("\"><img src=\"").append(ao.getVars().get("thumbPath")).append("\" alt=\"\"></a> ")
                        .append(util.getCaption(ao)).append("</li>\n");
            }
        }
        html.append("</ul>\n</body></html>\n");
        Files.write(new File(out, util.indexName).toPath(), html.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void search(Util util, AlbumObject folder) {
        // Each folder becomes one page entry holding only its images. The entry is closed before
        // recursing, so page entries are never nested.
        util.startPageSearch(folder.getPathFromRoot());
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.getCategory() == Category.image) {
                util.addSearchItem(ao.getWebName(), new String[] {ao.getTitle(), ao.getComment()});
            }
        }
        util.stopPageSearch();
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isFolder()) {
                search(util, ao);
            }
        }
    }
}
