/* Stand-in for the album generator that loads Util: an album object's variables. */
package se.dradedex.util;

import java.util.HashMap;
import java.util.Map;

public class Scope extends HashMap<String, Object> {

    public Map<String, Object> getMap() {
        return this;
    }
}
