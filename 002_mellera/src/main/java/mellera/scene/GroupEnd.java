/*
 * Empty Parent marking where a preceding GroupStart stops passing on its disabled state.
 */
package mellera.scene;

import javafx.scene.Parent;

public class GroupEnd extends Parent {}
