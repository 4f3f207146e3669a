/* Stand-in for the album generator that loads Util: the part of its window that Util uses. */
package se.dradedex.milenix;

public class StatusWindow {
    public final StatusBar statusBar = new StatusBar();

    public static class StatusBar {
        private String text = "";

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
