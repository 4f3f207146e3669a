package mellera.scene;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Node;
import javafx.scene.Parent;

/**
 * Marker node; a change in its disabled state is copied to each following sibling up to the next
 * GroupEnd.
 */
public class GroupStart extends Parent {

    public GroupStart() {
        
        super();

        // Propagate disabled state to the following siblings up to the next GroupEnd
        disabledProperty().addListener(new ChangeListener<Boolean>() {

            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                
                if (getParent() == null) return;
                // Loop through parent children and set disabled for those in or en-closed by this group
                boolean groupStartFound = false;
                // Siblings before this node are passed over; without a GroupEnd, all later
                // children are affected.
                for (Node child : getParent().getChildrenUnmodifiable()) {
                    if (!groupStartFound) {
                        if (child == GroupStart.this) {
                            groupStartFound = true;
                        }
                    } else {
                        if (child instanceof GroupEnd) {
                            break;
                        }
                        // Siblings with a bound disable keep their binding; the others have their
                        // own value overwritten.
                        if (!child.disableProperty().isBound()) {
                            child.setDisable(newValue);
                        } 
                    }
                }
            }
        });
    }
    
}
