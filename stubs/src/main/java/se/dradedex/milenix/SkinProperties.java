/* Stand-in for the album generator that loads Util: the skin's skin.properties, when it has one. */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SkinProperties extends Properties {

    SkinProperties(File skinDirectory) {
        File f = new File(skinDirectory, "skin.properties");
        if (f.isFile()) {
            try (InputStream in = new FileInputStream(f)) {
                load(in);
            } catch (IOException e) {
                MileNix.logger.warning("Can't read " + f);
            }
        }
    }
}
