/*
 * Lays out nodes in a grid described as a stream of calls. add() queues a node and stores its
 * alignment and fill settings in the node's properties, tab() queues a cell separator, br() queues
 * a row separator and p() queues two. Nothing reaches the GridPane until build() runs, which
 * happens on the next preferred-size query, layout pass or getGridPane() call. build() splits the
 * queue into rows and cells, wraps any cell holding several nodes in an HBox, and places each cell
 * in the grid. The last cell of a row spans the remaining columns, and the queue is then emptied.
 */
package mellera.scene.layout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.value.WritableValue;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
import javafx.css.converter.EnumConverter;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;

public class RiverPane extends BorderPane {

    /**
     * add() stores a node's alignment and fill under these keys in the node's own properties map,
     * and build() reads them back when it places the node.
     */
    private static final String VALIGNMENT_CONSTRAINT = "riverpane-valignment";
    private static final String HALIGNMENT_CONSTRAINT = "riverpane-halignment";
    private static final String HFILL_CONSTRAINT = "riverpane-hfill";
    private static final String VFILL_CONSTRAINT = "riverpane-vfill";
    
    /**
     * Sets how a node takes up spare cell space: H grows and fills the width, V the height, BOTH
     * does both. NONE records nothing, the same as passing no fill.
     */
    public static enum Fill {
        H, V, BOTH, NONE;
    }
    
    // Marker node used only to separate cells and rows; never rendered
    private static class FlowControl extends Node {

        /**
         * JavaFX refuses to render a direct Node subclass, so Tab and Break must never enter the
         * scene graph; build() consumes them as separators.
         */
        
    }
    
    /**
     * Queued by tab(). build() starts a new cell at each one.
     */
    private static class Tab extends FlowControl {}
    
    /**
     * Queued once by br() and twice by p(). build() starts a new row at each one, so two Breaks in
     * a row leave an empty grid row.
     */
    private static class Break extends FlowControl {}
        
    /**
     * A null value removes the key instead of storing null, so hasConstraint turns false. If the
     * node already has a parent, that parent's layout is requested so the change is picked up.
     */
    static void setConstraint(Node node, Object key, Object value) {
        if (value == null) {
            node.getProperties().remove(key);
        } else {
            node.getProperties().put(key, value);
        }
        if (node.getParent() != null) {
            node.getParent().requestLayout();
        }
    }
    
    /**
     * Checks hasProperties first so that reading does not create an empty properties map on the
     * node. A missing key and a null value both return null.
     */
    static Object getConstraint(Node node, Object key) {
        if (node.hasProperties()) {
            Object value = node.getProperties().get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Uses the same hasProperties guard as getConstraint. build() tests for a key with this before
     * casting its value.
     */
    static boolean hasConstraint(Node node, Object key) {
        if (node.hasProperties()) {
            return node.getProperties().containsKey(key);
        }
        return false;
    }
    
    /**
     * Holds the pending nodes and Tab/Break markers in the order they were queued. build()
     * consumes the list and clears it.
     */
    private List<Node> nodes = new ArrayList<>();
    /**
     * Holds the ids given by id() since the last build. A duplicate is rejected only within one
     * batch, because build() clears the set.
     */
    private Set<String> nodeIds = new HashSet<>();
    /**
     * Read only inside build(), so a change affects cells placed afterwards, not cells already in
     * the grid.
     */
    private boolean debugMode = false;
    
    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

    /**
     * The grid that does the actual layout. It becomes the center of this BorderPane on the first
     * build that has nodes.
     */
    protected GridPane grid = new GridPane();
    private int currentRow = 0;
    private int currentColumn = 0;

    /**
     * Uses a default gap of 8 both horizontally and vertically.
     */
    public RiverPane() {
        this(8);
    }
    
    public RiverPane(double gap) {
        this(gap, gap);
    }
    
    public RiverPane(double hgap, double vgap) {
        grid.setHgap(hgap);
        grid.setVgap(vgap);
    }

    public void setPadding(double padding) {
        super.setPadding(new Insets(padding));
    }

    /**
     * Returns null instead of throwing when the index is past the end of the constraints list.
     */
    public ColumnConstraints getColumnConstraints(int col) {
        List<ColumnConstraints> list = grid.getColumnConstraints();
        return col < list.size() ? list.get(col) : null;
    }
    
    public RowConstraints getRowConstraints(int row) {
        List<RowConstraints> list = grid.getRowConstraints();
        return row < list.size() ? list.get(row) : null;
    }
    
    /**
     * Pads the list with default ColumnConstraints so that cc ends up at index col. Example: with
     * 1 entry and col 3, defaults are added at 1 and 2, then cc goes in at 3.
     */
    public void setColumnConstrains(int col, ColumnConstraints cc) {
        List<ColumnConstraints> list = grid.getColumnConstraints();
        int size = list.size();
        if (col >= size) {
            
            for (int i = 0; i < col - size; i++) {
                list.add(new ColumnConstraints());
            }
            list.add(cc);
        } else {
            list.set(col, cc);
        }
    }
    
    /**
     * Uses the same padding rule as setColumnConstrains, applied to rows.
     */
    public void setRowConstrains(int row, RowConstraints rc) {
        List<RowConstraints> list = grid.getRowConstraints();
        int size = list.size();
        if (row >= size) {
            
            for (int i = 0; i < row - size; i++) {
                list.add(new RowConstraints());
            }
            list.add(rc);
        } else {
            list.set(row, rc);
        }
    }

    /**
     * Returns the column's existing constraints so callers can change them in place, as the demo
     * does with col(0).setHalignment. If there are none, it creates and stores a default one,
     * padding any earlier columns.
     */
    public ColumnConstraints col(int col) {
        ColumnConstraints cc = getColumnConstraints(col);
        if (cc == null) {
            cc = new ColumnConstraints();
            setColumnConstrains(col, cc);
        }
        return cc;
    }

    public RowConstraints row(int row) {
        RowConstraints rc = getRowConstraints(row);
        if (rc == null) {
            rc = new RowConstraints();
            setRowConstrains(row, rc);
        }
        return rc;
    }

    /**
     * This method is called if it is needed to access the GridPane without going through 
     * layout functionality. 
     * @return The underlying GridPane
     */
    public GridPane getGridPane() {
        // Flushes queued nodes first so the returned grid includes every add() made so far.
        build();
        return grid;
    }

    /**
     * Sets the id of the last queued entry, which is a Tab or Break marker if id() directly
     * follows tab(), br() or p(). With nothing queued the call does nothing. It throws
     * IllegalArgumentException if the id is already in use in the current batch.
     */
    public RiverPane id(String id) {
        if (!nodes.isEmpty()) {
            if (nodeIds.contains(id)) {
                throw new IllegalArgumentException("Node id '" + id + "' already in use");
            }
            nodes.get(nodes.size() - 1).setId(id);
            nodeIds.add(id);
        }
        return this;
    }
    
    /**
     * The String forms wrap the text in a new Label.
     */
    public RiverPane add(String text) {
        return add(new Label(text), null, null, null);
    }

    public RiverPane add(String text, VPos vAlign) {
        return add(new Label(text), vAlign);
    }

    public RiverPane add(String text, HPos hAlign) {
        return add(new Label(text), hAlign);
    }

    public RiverPane add(String text, Pos align) {
        return add(new Label(text), align);
    }
    
    public RiverPane add(Node n) {
        return add(n, null, null, null);
    }

    public RiverPane add(Node n, HPos hAlign) {
        return add(n, null, hAlign, null);
    }

    public RiverPane add(Node n, VPos vAlign) {
        return add(n, vAlign, null, null);
    }

    /**
     * The Pos is split into its two parts, for example Pos.TOP_RIGHT gives VPos.TOP and
     * HPos.RIGHT.
     */
    public RiverPane add(Node n, Pos align) {
        return add(n, align.getVpos(), align.getHpos(), null);
    }

    public RiverPane add(Node n, Fill fill) {
        return add(n, null, null, fill);
    }
    
    public RiverPane add(Node n, HPos hAlign, Fill fill) {
        return add(n, null, hAlign, fill);
    }

    public RiverPane add(Node n, VPos vAlign, Fill fill) {
        return add(n, vAlign, null, fill);
    }

    public RiverPane add(Node n, Pos align, Fill fill) {
        return add(n, align.getVpos(), align.getHpos(), fill);
    }

    /**
     * Only non-null arguments are recorded, so calling add() again on the same node never clears
     * earlier constraints. Fill.NONE matches no case and records nothing.
     */
    protected RiverPane add(Node n, VPos vAlign, HPos hAlign, Fill fill) {
        if (vAlign != null) {
            setConstraint(n, VALIGNMENT_CONSTRAINT, vAlign);
        }
        if (hAlign != null) {
            setConstraint(n, HALIGNMENT_CONSTRAINT, hAlign);
        }
        if (fill != null) {
            switch (fill) {
                case H:
                    setConstraint(n, HFILL_CONSTRAINT, Boolean.TRUE);
                    break;
                case V:
                    setConstraint(n, VFILL_CONSTRAINT, Boolean.TRUE);
                    break;
                case BOTH:
                    setConstraint(n, HFILL_CONSTRAINT, Boolean.TRUE);
                    setConstraint(n, VFILL_CONSTRAINT, Boolean.TRUE);
                    break;
            }
        }
        nodes.add(n);
        return this;
    }
    
    /**
     * Ends the current row. build() works out positions from the Break and Tab markers, not from
     * currentRow and currentColumn.
     */
    public RiverPane br() {
        nodes.add(new Break());
        currentRow++;
        currentColumn = 0;
        return this;
    }
    
    public RiverPane tab() {
        nodes.add(new Tab());
        currentColumn++;
        return this;
    }
    
    /**
     * Two Breaks close the current row and leave one empty row below it as a paragraph gap.
     */
    public RiverPane p() {
        nodes.add(new Break());
        nodes.add(new Break());
        currentRow += 2;
        currentColumn = 0;
        return this;
    }
    
    /**
     * Finds the widest row, counted in cells. Each Tab opens a new cell, each Break closes a row,
     * and the row after the last Break counts as well. Example: "Age" tab spinner "years" br
     * contains one Tab, so that row has 2 cells; a row without a Tab has 1.
     */
    private int getColumnCount() {
        int maxCols = 1;
        int cols = 1;
        for (Node n : nodes) {
            if (n instanceof Tab) {
                cols++;
            } else if (n instanceof Break) {
                if (cols > maxCols) {
                    maxCols = cols;
                }
                cols = 1;
            }
        }
        if (cols > maxCols) {
            maxCols = cols;
        }
        return maxCols;
    }
    
    /**
     * These hold the grid position of the cell being placed, and they are fields because the
     * lambdas in build() cannot assign local variables. _rowIndex is never reset, so a later build
     * places its rows below those already in the grid.
     */
    private int _colIndex = 0;
    private int _rowIndex = 0;
    /**
     * Set by build() from the pending queue, so column spans are measured against the widest row
     * of that batch only.
     */
    private int columnCount;
    /**
     * Created on demand by rowValignmentProperty(). While it is null, the alignment is BASELINE.
     */
    private ObjectProperty<VPos> rowValignment;
    
    private void build() {
        if (!nodes.isEmpty()) {
            columnCount = getColumnCount(); // Need to re-evaluate if added programatically
            // Splits the queue into rows at Break markers, then splits each row into cells at Tab
            // markers.
            GroupIterator<Node> rowIterator = new GroupIterator<>(nodes, Break.class);
            rowIterator.forEach(row -> { // Rows
                _colIndex = 0;
                GroupIterator<Node> colIterator = new GroupIterator<>(row, Tab.class);
                colIterator.forEach(col -> { // Columns
                    // An empty cell, made by a leading Tab, two Tabs together or the blank row
                    // from p(), places nothing but still uses up its column or row index.
                    if (col.size() > 0) {
                        boolean hfill = false;
                        boolean vfill = false;
                        HPos hAlign = null;
                        // Starts with the row's default: the valignment of the row's
                        // RowConstraints if set, otherwise the pane's rowValignment. A node's own
                        // VPos overrides it below.
                        VPos vAlign = getRowValignment(_rowIndex);
                        
                        Node o = col.get(0);
                        
                        HBox box = null;
                        // A cell holding several nodes, such as a spinner followed by a "years"
                        // label, is wrapped in an HBox spaced by the horizontal gap, and that box
                        // becomes the grid child.
                        if (col.size() > 1) {
                            box = new HBox(getHgap());
                            box.setAlignment(posOf(vAlign, HPos.LEFT));
                            o = box;
                        }
                        // If multiple nodes in cell, add them to HBox and decide cell parameters from them ..
                        for (Node n : col)  {
                            if (box != null) {
                                box.getChildren().add(n);
                            }
                            // If any one node asks for horizontal fill, the whole cell fills.
                            // Inside an HBox that node also gets Hgrow, so it takes the extra
                            // width rather than its siblings.
                            if (hasConstraint(n, HFILL_CONSTRAINT)) {
                                HBox.setHgrow(n, Priority.ALWAYS);
                                hfill = true;
                            } 
                            if (hasConstraint(n, VFILL_CONSTRAINT)) {
                                vfill = true;
                            }
                            // If several nodes in a cell carry an alignment, the last one wins.
                            if (hasConstraint(n, HALIGNMENT_CONSTRAINT)) {
                                hAlign = (HPos) getConstraint(n, HALIGNMENT_CONSTRAINT);
                            }
                            if (hasConstraint(n, VALIGNMENT_CONSTRAINT)) {
                                vAlign = (VPos) getConstraint(n, VALIGNMENT_CONSTRAINT);
                            }
                        }
                        // .. otherweise just decide features for single node
                        if (hfill) {
                            GridPane.setHgrow(o, Priority.ALWAYS);
                            GridPane.setFillWidth(o, true);
                        } else {
                            // A cell that does not fill gets NEVER and fillWidth false, so the
                            // node keeps its preferred width instead of stretching to the column.
                            GridPane.setHgrow(o, Priority.NEVER);
                            GridPane.setFillWidth(o, false);
                        }
                        if (vfill) {
                            GridPane.setVgrow(o, Priority.ALWAYS);
                            GridPane.setFillHeight(o, true);
                        } else if (box != null) {
                            // Double.NEGATIVE_INFINITY is the value of Region.USE_PREF_SIZE, so
                            // this keeps the box at its preferred height instead of stretching to
                            // the row.
                            box.setMaxHeight(Double.NEGATIVE_INFINITY);
                        }
                        // The box's content alignment combines the row's vertical alignment with
                        // the cell's horizontal one. Without a horizontal alignment, the box
                        // contents stay left-aligned.
                        if (hAlign != null) {
                            if (box != null) {
                                box.setAlignment(posOf(vAlign, hAlign));
                            }
                            GridPane.setHalignment(o, hAlign);
                        } else if (box != null) {
                            box.setAlignment(posOf(vAlign, HPos.LEFT));
                        }
                        GridPane.setValignment(o, vAlign); 
                        
                        // isLast() is true only while the non-empty group after the last Tab is
                        // handled, and that cell spans the remaining columns. Example: with
                        // columnCount 2, the demo's hyperlink row has one cell at index 0 and gets
                        // colspan 2, while in "Name" tab field the field gets colspan 2 - 1 = 1.
                        int colspan = colIterator.isLast() ? columnCount - _colIndex : 1;
                        
                        // In debug mode, make it visible
                        if (debugMode) {
                            // The style goes on the grid child, so in a cell with several nodes
                            // the whole HBox is coloured.
                            o.setStyle("-fx-background-color: #BBD;");
                        }
                        
                        // Add to GridPane
                        grid.add(o, _colIndex, _rowIndex, colspan, 1);
                        
                    }
                    
                    _colIndex++;
                    
                });
                _rowIndex++;
            });
            // Later builds set the same grid again as the center.
            super.setCenter(grid);
        }
        // After clearing, the next build does nothing until more nodes are queued, and ids can be
        // reused after each build.
        nodes.clear();
        nodeIds.clear();
    }

    /**
     * Each size query and each layout pass first flushes pending nodes, so the measurements
     * include them.
     */
    @Override
    protected double computePrefHeight(double width) {
        build();
        return super.computePrefHeight(width);
    }

    @Override
    protected double computePrefWidth(double height) {
        build();
        return super.computePrefWidth(height);
    }

    @Override
    protected void layoutChildren() {
        build();
        super.layoutChildren();
    }

    /**
     * The gaps are delegated to the inner grid, and build() also uses the horizontal gap as the
     * spacing inside cells with several nodes.
     */
    public final DoubleProperty hgapProperty() {
        return grid.hgapProperty();
    }

    public final void setHgap(double value) {
        grid.setHgap(value);
    }
    
    public final double getHgap() {
        return grid.getHgap();
    }

    public final DoubleProperty vgapProperty() {
        return grid.vgapProperty();
    }

    public final void setVgap(double value) {
        grid.setVgap(value);
    }
    
    public final double getVgap() {
        return grid.getVgap();
    }
    
    /**
     * Created on first access with default BASELINE, and an invalidation requests layout. build()
     * reads the value only for nodes still queued, so cells already in the grid keep the alignment
     * they were given.
     */
    public final ObjectProperty<VPos> rowValignmentProperty() {
        if (rowValignment == null) {
            rowValignment = new StyleableObjectProperty<VPos>(VPos.BASELINE) {

                @Override
                public void invalidated() {
                    requestLayout();
                }

                @Override
                public CssMetaData<RiverPane, VPos> getCssMetaData() {
                    return StyleableProperties.ROW_VALIGNMENT;
                }

                @Override
                public Object getBean() {
                    return RiverPane.this;
                }

                @Override
                public String getName() {
                    return "rowValignment";
                }
            };
        }
        return rowValignment;
    }
    
    public final void setRowValignment(VPos value) {
        rowValignmentProperty().set(value);
    }
    
    /**
     * Returns the default without creating the property.
     */
    public final VPos getRowValignment() {
        return rowValignment == null ? VPos.BASELINE : rowValignment.get();
    }
    
    /**
     * Per-row lookup used by build(): a valignment set through row(n) overrides the pane-wide
     * value.
     */
    private final VPos getRowValignment(int row) {
        RowConstraints rc = getRowConstraints(row);
        if (rc != null && rc.getValignment() != null) {
            return rc.getValignment();
        }
        return getRowValignment();
    }

    public static List<CssMetaData<? extends Styleable, ?>> getClassCssMetaData() {
        return StyleableProperties.STYLEABLES;
    }

    @Override
    public List<CssMetaData<? extends Styleable, ?>> getCssMetaData() {
        return getClassCssMetaData();
    }

    // STYLABLE PROPERTIES

    private static class StyleableProperties {
        /**
         * Maps the CSS property -fx-row-valignment onto rowValignment. isSettable stops CSS from
         * overriding the property while it is bound.
         */
        private static final CssMetaData<RiverPane, VPos> ROW_VALIGNMENT = new CssMetaData<RiverPane, VPos>("-fx-row-valignment",
                new EnumConverter<VPos>(VPos.class), VPos.BASELINE) {
            @Override
            public boolean isSettable(RiverPane node) {
                return node.rowValignment == null || !node.rowValignment.isBound();
            }
            @Override
            public StyleableProperty<VPos> getStyleableProperty(RiverPane node) {
                // The cast goes through WritableValue because the declared type is ObjectProperty,
                // although the object created is a StyleableObjectProperty.
                return (StyleableProperty<VPos>)(WritableValue<VPos>)node.rowValignmentProperty();
            }
        };
        private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;
        static {
            // Starts from Region's CSS metadata, adds the row alignment entry, and makes the list
            // read-only.
            List<CssMetaData<? extends Styleable, ?>> styleables = new ArrayList<>(Region.getClassCssMetaData());
            styleables.add(ROW_VALIGNMENT);
            STYLEABLES = Collections.unmodifiableList(styleables);
        }
    }
    
    // Helper class for splitting RiverPane nodes into rows and columns
    private static class GroupIterator<T> {

        private final List<T> list;
        private final Class<? extends T> separator;
        private boolean isLast = false;
        
        public GroupIterator(List<T> list, Class<? extends T> separator) {
            this.list = list;
            this.separator = separator;
        }
        
        /**
         * Passes each run of elements between separators to the consumer. Every separator emits
         * the group before it, even an empty one, so two adjacent separators produce an empty
         * group. Elements after the last separator are emitted only if there are any, and only
         * that call sees isLast() as true. Example: [A, Tab, B] gives [A], then [B] with isLast
         * true; [A, Tab] gives [A] and nothing more.
         */
        public void forEach(Consumer<List<T>> consumer) {
            List<T> group = new ArrayList<>();
            for (T e : list) {
                // isAssignableFrom also treats subclasses of the separator class as separators.
                if (separator.isAssignableFrom(e.getClass())) {
                    consumer.accept(group);
                    group = new ArrayList<>();
                } else {
                    group.add(e);
                }
            }
            if (!group.isEmpty()) {
                isLast = true;
                consumer.accept(group);
            }
        }

        public boolean isLast() {
            return isLast;
        }

    }

    /**
     * Builds a Pos from its two parts by name, for example BASELINE and LEFT give BASELINE_LEFT.
     * CENTER with CENTER is handled separately because that constant is named CENTER, not
     * CENTER_CENTER.
     */
    private static Pos posOf(VPos v, HPos h) {
        return v == VPos.CENTER && h == HPos.CENTER ? Pos.CENTER : Pos.valueOf(v.name() + "_" + h.name());
    }
    
}
