/* Stand-in for the album generator that loads Util: its logger. */
package se.dradedex.milenix;

import java.util.logging.Logger;

public class MileNix {
    public static Logger logger = Logger.getLogger("album");
}
