/* Stand-in for the album generator that loads Util: its configuration, only the album language. */
package se.dradedex.milenix;

public class Config {
    private static final Config config = new Config();

    private final String language = "en";

    public static Config getConfig() {
        return config;
    }

    public String getInterpretedLanguage() {
        return language;
    }
}
