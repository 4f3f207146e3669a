/* Stand-in for the album generator that loads Util: a template element error. */
package se.dradedex.tags;

public class ElementException extends Exception {
    public ElementException(String message) {
        super(message);
    }
}
