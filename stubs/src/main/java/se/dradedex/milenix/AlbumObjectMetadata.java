/* Stand-in for the album generator that loads Util: an object's camera data, from its "meta". */
package se.dradedex.milenix;

import java.util.Date;
import java.util.Map;

import se.dradedex.imaging.exif.ImageInfoFormatter;

public class AlbumObjectMetadata {
    private final AlbumObject ao;

    AlbumObjectMetadata(AlbumObject ao) {
        this.ao = ao;
    }

    public Long getCameraDate() {
        Object meta = ao.getVars().get("meta");
        Object s = meta instanceof Map ? ((Map<?, ?>) meta).get("Date/Time Original") : null;
        Date d = s == null ? null : ImageInfoFormatter.parseExifDate(s.toString());
        return d == null ? null : d.getTime();
    }
}
