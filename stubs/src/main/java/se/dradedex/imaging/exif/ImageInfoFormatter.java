/* Stand-in for the album generator that loads Util: EXIF date parsing. */
package se.dradedex.imaging.exif;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ImageInfoFormatter {

    public static Date parseExifDate(String s) {
        try {
            return new SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse(s.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
