/* Stand-in for the album generator that loads Util: a widget of the album. */
package se.dradedex.milenix;

public class Widget {
    private final Boolean active;

    public Widget(Boolean active) {
        this.active = active;
    }

    public Boolean getActive() {
        return active;
    }
}
