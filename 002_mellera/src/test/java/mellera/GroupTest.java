/*
 * Checks that disabling a GroupStart disables the siblings between it and the next GroupEnd in the
 * same parent, and that enabling it again undoes this.
 */
package mellera;

import static mellera.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.*;

import mellera.scene.GroupEnd;
import mellera.scene.GroupStart;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import org.junit.jupiter.api.Test;

class GroupTest {

    @Test
    void disablingAGroupStartDisablesSiblingsUpToTheGroupEnd() throws Exception {
        onFx(() -> {
            Label before = new Label(), inside = new Label(), bound = new Label(), after = new Label();
            SimpleBooleanProperty keep = new SimpleBooleanProperty(false);
            // A disable property bound elsewhere keeps its bound value; the group leaves it alone.
            bound.disableProperty().bind(keep);
            GroupStart start = new GroupStart();
            // The HBox only gives the nodes a shared parent, whose child order defines the group.
            new HBox(before, start, inside, bound, new GroupEnd(), after);
            start.setDisable(true);
            assertTrue(inside.isDisable());
            assertFalse(bound.isDisable());
            assertFalse(before.isDisable());
            assertFalse(after.isDisable());
            start.setDisable(false);
            assertFalse(inside.isDisable());
            return null;
        });
    }
}
