/*
 * Checks how RiverPane places nodes in a GridPane: tab moves to the next column, br to the next
 * row, and p leaves an empty row. The last cell of a row spans the remaining columns. The tests
 * also cover how several nodes in one cell are wrapped, how fill and alignment reach the grid, how
 * constraints are replaced, that ids are unique, and that a stylesheet sets row alignment.
 */
package mellera;

import static mellera.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.*;

import mellera.scene.layout.RiverPane;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import org.junit.jupiter.api.Test;

class RiverPaneTest {

    /**
     * Returns column, row and column span as set on the grid; the indexes unbox, so the node must
     * already be placed.
     */
    private static int[] cell(Node n) {
        return new int[] {GridPane.getColumnIndex(n), GridPane.getRowIndex(n), GridPane.getColumnSpan(n)};
    }

    @Test
    void placesNodesInColumnsAndRowsAndLastCellSpansTheRest() throws Exception {
        onFx(() -> {
            Label a = new Label("a"), b = new Label("b"), c = new Label("c"), d = new Label("d"), e = new Label("e");
            RiverPane pane = new RiverPane();
            pane.add(a).tab().add(b).tab().add(c).br().add(d).p().add(e);
            pane.getGridPane();
            assertArrayEquals(new int[] {0, 0, 1}, cell(a));
            assertArrayEquals(new int[] {1, 0, 1}, cell(b));
            assertArrayEquals(new int[] {2, 0, 1}, cell(c));
            // d is alone in its row, so it spans all three columns the first row uses; e lands in
            // row 3 because p leaves row 2 empty.
            assertArrayEquals(new int[] {0, 1, 3}, cell(d));
            assertArrayEquals(new int[] {0, 3, 3}, cell(e), "p() leaves an empty row");
            return null;
        });
    }

    @Test
    void wrapsSeveralNodesOfOneCellInAnHBoxAndPassesFillAndAlignment() throws Exception {
        onFx(() -> {
            Label first = new Label("first"), second = new Label("second"), filled = new Label("filled");
            RiverPane pane = new RiverPane();
            pane.add(first, HPos.RIGHT).add(second).br().add(filled, Pos.TOP_CENTER, RiverPane.Fill.BOTH);
            GridPane grid = pane.getGridPane();
            // first and second share one cell, with no tab between them, so the grid's first child
            // is an HBox holding both.
            HBox box = (HBox) grid.getChildren().get(0);
            assertEquals(java.util.List.of(first, second), box.getChildren());
            // The alignment given with the first node moves to the box: HPos RIGHT becomes
            // BASELINE_RIGHT, and the box does not grow.
            assertEquals(HPos.RIGHT, GridPane.getHalignment(box));
            assertEquals(Pos.BASELINE_RIGHT, box.getAlignment());
            assertEquals(Priority.NEVER, GridPane.getHgrow(box));
            // Fill.BOTH makes the node grow both ways and fill its width, and Pos.TOP_CENTER
            // splits into HPos CENTER and VPos TOP.
            assertEquals(Priority.ALWAYS, GridPane.getHgrow(filled));
            assertEquals(Priority.ALWAYS, GridPane.getVgrow(filled));
            assertTrue(GridPane.isFillWidth(filled));
            assertEquals(HPos.CENTER, GridPane.getHalignment(filled));
            assertEquals(VPos.TOP, GridPane.getValignment(filled));
            return null;
        });
    }

    @Test
    void settingConstraintsReplacesThoseOfThatColumnOrRow() throws Exception {
        onFx(() -> {
            RiverPane pane = new RiverPane();
            ColumnConstraints second = pane.col(1), first = new ColumnConstraints();
            RowConstraints row = pane.row(1);
            pane.setColumnConstrains(0, first);
            pane.setRowConstrains(0, new RowConstraints());
            assertSame(first, pane.getColumnConstraints(0));
            assertSame(second, pane.getColumnConstraints(1));
            assertSame(row, pane.getRowConstraints(1));
            // Setting column 0 replaces its entry instead of adding one, so col(1) and the
            // replacement leave exactly two column constraints.
            assertEquals(2, pane.getGridPane().getColumnConstraints().size());
            return null;
        });
    }

    @Test
    void refusesTheSameIdTwice() throws Exception {
        onFx(() -> {
            RiverPane pane = new RiverPane().add("x").id("name");
            assertThrows(IllegalArgumentException.class, () -> pane.add("y").id("name"));
            return null;
        });
    }

    @Test
    void stylesheetSetsRowValignment() throws Exception {
        onFx(() -> {
            RiverPane pane = new RiverPane();
            pane.setStyle("-fx-row-valignment: top;");
            new Scene(pane);
            // applyCss takes effect only once the pane is in a Scene, hence the Scene that is
            // never shown.
            pane.applyCss();
            assertEquals(VPos.TOP, pane.getRowValignment());
            return null;
        });
    }
}
