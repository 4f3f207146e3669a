/*
 * Stand-in for the album generator that loads Util: an album object's stored properties. save
 * writes the serializable ones to a hidden file beside the object's source, where the next build
 * reads them back.
 */
package se.dradedex.milenix;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class AlbumObjectProperties {
    private final File file;
    private final Map<String, Object> values = new HashMap<>();

    @SuppressWarnings("unchecked")
    AlbumObjectProperties(File file) {
        this.file = file;
        if (file.isFile()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                values.putAll((Map<String, Object>) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                MileNix.logger.warning("Can't read " + file);
            }
        }
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Object get(String key, Object def) {
        return values.getOrDefault(key, def);
    }

    public Object put(String key, Object value) {
        return values.put(key, value);
    }

    /** Writes the properties; a failure is logged, as the host does. */
    public void save(boolean force) {
        HashMap<String, Object> saved = new HashMap<>();
        values.forEach((k, v) -> {
            if (v instanceof Serializable) {
                saved.put(k, v);
            }
        });
        file.getParentFile().mkdirs();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(saved);
        } catch (IOException e) {
            MileNix.logger.warning("Can't save " + file);
        }
    }
}
