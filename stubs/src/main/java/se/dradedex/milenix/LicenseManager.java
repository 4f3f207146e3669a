/*
 * Stand-in for the album generator that loads Util: its licence server, which is not rebuilt. It
 * always refuses, so there is never a licence code.
 */
package se.dradedex.milenix;

public class LicenseManager {
    public String getLicenseCode() {
        return null;
    }
}
