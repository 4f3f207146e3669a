/*
 * Static factories that create common JavaFX controls with their starting text, selection, size or
 * link action already set. Each one returns the control in a single expression, so it can sit
 * directly inside a chained RiverPane call. The class holds no state, and only its static methods
 * are meant to be used.
 */
package mellera.scene.control;

import com.sun.javafx.collections.ObservableListWrapper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class Controls {
	
    /**
     * The private constructor prevents instances.
     */
    private Controls() {
		// Deny
    }
    
    /**
     * Both comboBox forms select the first element. An empty array makes the call throw
     * ArrayIndexOutOfBoundsException.
     */
    public static <C extends Enum> ComboBox<C> comboBox(C[] array) {
        ComboBox<C> cb = new ComboBox<C>(new ObservableListWrapper<>(Arrays.asList(array)));
        cb.setValue(array[0]);
        return cb;
    }

    public static <C> ComboBox<C> comboBox(C... elements) {
        ComboBox<C> cb = new ComboBox<C>(new ObservableListWrapper<>(Arrays.asList(elements)));
        cb.setValue(elements[0]);
        return cb;
    }

    public static CheckBox checkBox(String text, boolean selected) {
        CheckBox cb = new CheckBox(text);
        cb.setSelected(selected);
        return cb;
    }

    public static CheckBox checkBox(boolean selected) {
        CheckBox cb = new CheckBox();
        cb.setSelected(selected);
        return cb;
    }

    public static CheckBox checkBox() {
        return new CheckBox();
    }

    public static CheckBox checkBox(String text) {
        return new CheckBox(text);
    }

    public static TextField textField() {
        return new TextField();
    }

    public static TextField textField(String text) {
        return new TextField(text);
    }

    /**
     * The column count sets the preferred width in characters. It does not limit how much text can
     * be typed.
     */
    public static TextField textField(String text, int columns) {
        TextField tf = new TextField(text);
        tf.setPrefColumnCount(columns);
        return tf;
    }

    public static TextField textField(int columns) {
        TextField tf = new TextField();
        tf.setPrefColumnCount(columns);
        return tf;
    }

    /**
     * The shorter forms pass 0 rows and 0 columns to the three-argument form.
     */
    public static TextArea textArea() {
        return textArea(null, 0, 0);
    }

    public static TextArea textArea(String text) {
        return textArea(text, 0, 0);
    }

    /**
     * Every text area made here wraps its text.
     */
    public static TextArea textArea(String text, int rows, int columns) {
        TextArea ta = new TextArea(text);
        ta.setWrapText(true);
        ta.setPrefRowCount(rows);
        ta.setPrefColumnCount(columns);
        return ta;
    }

    /**
     * The URI is parsed on each click, not when the link is created, so a malformed url only shows
     * up when the link is used. IOException and URISyntaxException are logged at WARNING level,
     * and the click then does nothing else.
     */
    public static Hyperlink hyperlink(final String url, String text) {
        Hyperlink link = new Hyperlink(text);
        link.setOnAction(event -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            } catch (IOException ex) {
                Logger.getLogger(Controls.class.getName()).log(Level.WARNING, null, ex);
            } catch (URISyntaxException ex) {
                Logger.getLogger(Controls.class.getName()).log(Level.WARNING, null, ex);
            }
        });
        return link;
    }

}
