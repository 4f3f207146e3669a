/* Stand-in for the album generator that loads Util: its helpers over the album tree. */
package se.dradedex.milenix;

import java.io.File;

public class MileNixUtilities {

    public static CategoryCounters countCategories(AlbumObject folder, boolean recursive) {
        CategoryCounters counters = new CategoryCounters();
        count(folder, recursive, counters);
        return counters;
    }

    private static void count(AlbumObject folder, boolean recursive, CategoryCounters counters) {
        for (AlbumObject ao : folder.getChildren()) {
            if (ao.isIncluded()) {
                counters.counts.merge(ao.getCategory(), 1, Integer::sum);
                if (recursive && ao.isFolder()) {
                    count(ao, true, counters);
                }
            }
        }
    }

    public static long deepLastModified(AlbumObject ao) {
        long newest = ao.getLastModified();
        for (AlbumObject child : ao.getChildren()) {
            newest = Math.max(newest, deepLastModified(child));
        }
        return newest;
    }

    public static boolean isDirty(File output, AlbumObject ao) {
        return !output.exists() || output.lastModified() < ao.getLastModified();
    }
}
