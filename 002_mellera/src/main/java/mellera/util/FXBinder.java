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

    @SuppressWarnings("unchecked")
    private static void walk(Parent parent, Map<String, Object> map, boolean toUI) {
        for (Node node : parent.getChildrenUnmodifiable()) {
            String id = node.getId();
            if (id != null && (!toUI || map.containsKey(id))) {
                Object value = map.get(id);
                if (node instanceof TextInputControl) {
                    TextInputControl text = (TextInputControl) node;
                    if (toUI) text.setText((String) value); else map.put(id, text.getText());
                } else if (node instanceof ComboBox) {
                    ComboBox<Object> combo = (ComboBox<Object>) node;
                    if (toUI) combo.setValue(value); else map.put(id, combo.getValue());
                } else if (node instanceof Spinner) {
                    Spinner<Object> spinner = (Spinner<Object>) node;
                    if (toUI) spinner.getValueFactory().setValue(value); else map.put(id, spinner.getValue());
                } else if (node instanceof CheckBox) {
                    CheckBox check = (CheckBox) node;
                    if (toUI) check.setSelected((Boolean) value); else map.put(id, check.isSelected());
                }
            }
            if (node instanceof Parent && !(node instanceof Control)) {
                walk((Parent) node, map, toUI);
            }
        }
    }
}
