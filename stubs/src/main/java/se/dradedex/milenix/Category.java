/* Stand-in for the album generator that loads Util: the kinds of album objects. */
package se.dradedex.milenix;

public enum Category {
    image, video, audio, other, folder, webPage, webLocation
}
