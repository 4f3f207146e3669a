/*
 * Moves form values between the named controls of a RiverPane's grid and a map keyed by control
 * id. getMap walks the grid into a new map, and syncUI walks it again to write values back into
 * matching controls. A map taken earlier can therefore restore the form later. Only text inputs,
 * combo boxes, spinners and check boxes take part.
 */
package mellera.util;

import mellera.scene.layout.RiverPane;

import java.util.HashMap;
import java.util.Map;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;

/**
 * Copies the values of a RiverPane's named controls into a map keyed by their ids, and back.
 */
public class FXBinder {

    private FXBinder() {
    }

    /**
     * Values of every control with an id: text, combo box value, spinner value or selected state.
     */
    public static Map<String, Object> getMap(RiverPane pane) {
        Map<String, Object> map = new HashMap<>();
        walk(pane.getGridPane(), map, false);
        return map;
    }

    /**
     * Sets each control whose id is a key of the map; the others are left as they are.
     */
    public static void syncUI(Map<String, Object> state, RiverPane pane) {
        walk(pane.getGridPane(), state, true);
    }

    /**
     * Visits every control with an id in the parent and in the containers nested in it; a
     * control's own skin is not entered.
     */
    private static void walk(Parent parent, Map<String, Object> map, boolean toUI) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            String id = node.getId();
            // When writing, a control is set only if its id is a key of the map; when reading,
            // every control with an id goes to putValue.
            if (id != null && toUI && map.containsKey(id)) {
                setValue(node, map.get(id));
            } else if (id != null && !toUI) {
                putValue(node, id, map);
            }
            // Containers such as HBox are descended but Controls are not, so the nodes of a
            // control's skin are never visited.
            if (node instanceof Parent && !(node instanceof Control)) {
                walk((Parent) node, map, toUI);
            }
        }
    }

    /**
     * Nodes of any other type are skipped, even when they have an id.
     */
    private static void putValue(Node node, String id, Map<String, Object> map) {
        if (node instanceof TextInputControl) {
            map.put(id, ((TextInputControl) node).getText());
        } else if (node instanceof ComboBox) {
            map.put(id, ((ComboBox<?>) node).getValue());
        } else if (node instanceof Spinner) {
            map.put(id, ((Spinner<?>) node).getValue());
        } else if (node instanceof CheckBox) {
            map.put(id, ((CheckBox) node).isSelected());
        }
    }

    @SuppressWarnings("unchecked")
    private static void setValue(Node node, Object value) {
        // The value must suit the control, a String for text inputs and a Boolean for check boxes,
        // or the cast throws. Spinners are set through their value factory.
        if (node instanceof TextInputControl) {
            ((TextInputControl) node).setText((String) value);
        } else if (node instanceof ComboBox) {
            ((ComboBox<Object>) node).setValue(value);
        } else if (node instanceof Spinner) {
            ((Spinner<Object>) node).getValueFactory().setValue(value);
        } else if (node instanceof CheckBox) {
            ((CheckBox) node).setSelected((Boolean) value);
        }
    }
}
