/*
 * Stand-in for the album generator that loads Util: its configuration, only the interpreted
 * language, which is the user's (the default locale's language).
 */
package se.dradedex.milenix;

import java.util.Locale;

public class Config {
    private static final Config config = new Config();

    private final String language = Locale.getDefault().getLanguage();

    public static Config getConfig() {
        return config;
    }

    public String getInterpretedLanguage() {
        return language;
    }
}
