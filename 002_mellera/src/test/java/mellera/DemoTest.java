/*
 * Runs the RiverPanePlay demo on the JavaFX thread and presses its Save state, Load state and
 * Reset buttons, checking the form through FXBinder maps. A second test checks that Controls'
 * combo boxes start on their first item and that its text areas wrap.
 */
package mellera;

import static mellera.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import mellera.demo.RiverPanePlay;
import mellera.scene.control.Controls;
import mellera.scene.layout.RiverPane;
import mellera.util.FXBinder;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import org.junit.jupiter.api.Test;

/** The demo's form and buttons, run as the demo runs them, and the controls it uses. */
class DemoTest {

    @Test
    void saveLoadAndResetRestoreTheForm() throws Exception {
        onFx(() -> {
            Stage stage = new Stage();
            new RiverPanePlay().start(stage);
            // The demo's stage has a BorderPane root with the RiverPane in the centre.
            RiverPane pane = (RiverPane) ((BorderPane) stage.getScene().getRoot()).getCenter();
            // This snapshot of the initial values is the reference for both the early Load and the
            // Reset.
            Map<String, Object> start = FXBinder.getMap(pane);
            assertEquals("John Doe", start.get("name"));
            assertEquals("Volvo", start.get("make"));
            assertEquals(RiverPanePlay.Gender.MALE, start.get("gender"));
            assertEquals(20, start.get("age"));
            assertEquals(false, start.get("single"));
            assertEquals("Write someting long here...", start.get("comment"));

            TextField name = (TextField) pane.lookup("#name");
            Spinner<Integer> age = (Spinner<Integer>) pane.lookup("#age");
            CheckBox single = (CheckBox) pane.lookup("#single");
            // Nothing has been saved yet, so loading must leave every value as it was.
            button(pane, "Load state").fire();
            assertEquals(start, FXBinder.getMap(pane), "Load before any Save changes nothing");

            name.setText("Jane Roe");
            // Only the name differs from the start at save time, so the saved state is Jane Roe
            // plus the initial values.
            button(pane, "Save state").fire();
            name.setText("Other");
            age.getValueFactory().setValue(50);
            single.setSelected(true);
            ((ComboBox<Object>) pane.lookup("#make")).setValue("Saab");
            // Every change made after the save, the combo box included, must be undone by the
            // load.
            button(pane, "Load state").fire();
            assertEquals("Jane Roe", name.getText());
            assertEquals(20, age.getValue());
            assertFalse(single.isSelected());
            assertEquals("Volvo", FXBinder.getMap(pane).get("make"));

            // Reset goes back to the initial values, not to the saved Jane Roe.
            button(pane, "Reset").fire();
            assertEquals(start, FXBinder.getMap(pane));
            stage.close();
            return null;
        });
    }

    private static Button button(RiverPane pane, String text) {
        // Buttons are found by their button style class and matched by label; a missing one fails
        // the test and names the label.
        for (Node n : pane.lookupAll(".button")) {
            if (n instanceof Button && text.equals(((Button) n).getText())) {
                return (Button) n;
            }
        }
        throw new AssertionError("no button " + text);
    }

    @Test
    void controlsPreselectTheFirstElementAndWrapText() throws Exception {
        onFx(() -> {
            assertEquals("a", Controls.comboBox("a", "b").getValue());
            assertEquals(RiverPanePlay.Gender.MALE, Controls.comboBox(RiverPanePlay.Gender.values()).getValue());
            TextArea area = Controls.textArea("long");
            assertTrue(area.isWrapText());
            return null;
        });
    }
}
