package mellera.scene.layout;

import com.sun.javafx.css.converters.EnumConverter;
import com.sun.javafx.geom.BaseBounds;
import com.sun.javafx.geom.transform.BaseTransform;
import com.sun.javafx.jmx.MXNodeAlgorithm;
import com.sun.javafx.jmx.MXNodeAlgorithmContext;
import com.sun.javafx.sg.prism.NGNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.css.CssMetaData;
import javafx.css.Styleable;
import javafx.css.StyleableObjectProperty;
import javafx.css.StyleableProperty;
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

    private static final String VALIGNMENT_CONSTRAINT = "riverpane-valignment";
    private static final String HALIGNMENT_CONSTRAINT = "riverpane-halignment";
    private static final String HFILL_CONSTRAINT = "riverpane-hfill";
    private static final String VFILL_CONSTRAINT = "riverpane-vfill";

    public static enum Fill {
        H, V, BOTH, NONE
    }

    /**
     * Marker node placed in the node list to control the flow; never rendered.
     */
    private static class FlowControl extends Node {

        protected NGNode impl_createPeer() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public BaseBounds impl_computeGeomBounds(BaseBounds bounds, BaseTransform tx) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        protected boolean impl_computeContains(double localX, double localY) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public Object impl_processMXNode(MXNodeAlgorithm alg, MXNodeAlgorithmContext ctx) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Moves to the next column.
     */
    private static class Tab extends FlowControl {

        private Tab() {
            super();
        }
    }

    /**
     * Moves to the next row.
     */
    private static class Break extends FlowControl {

        private Break() {
            super();
        }
    }

    /**
     * A null value removes the constraint. The parent is asked to relayout so the change takes
     * effect.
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

    static Object getConstraint(Node node, Object key) {
        // hasProperties() avoids creating the node's property map just to read from it.
        if (node.hasProperties()) {
            Object value = node.getProperties().get(key);
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    static boolean hasConstraint(Node node, Object key) {
        if (node.hasProperties()) {
            return node.getProperties().containsKey(key);
        }
        return false;
    }

    private List<Node> nodes = new ArrayList<>();
    private Set<String> nodeIds = new HashSet<>();
    private boolean debugMode = false;

    public boolean isDebugMode() {
        return debugMode;
    }

    public void setDebugMode(boolean debugMode) {
        this.debugMode = debugMode;
    }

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

    protected GridPane grid = new GridPane();
    private int currentRow = 0;
    private int currentColumn = 0;

    public ColumnConstraints getColumnConstraints(int col) {
        List<ColumnConstraints> list = grid.getColumnConstraints();
        return col < list.size() ? list.get(col) : null;
    }

    public RowConstraints getRowConstraints(int row) {
        List<RowConstraints> list = grid.getRowConstraints();
        return row < list.size() ? list.get(row) : null;
    }

    /**
     * Pads with empty ColumnConstraints so cc lands at index col. For example, with size 2 and col
     * 4, two fillers are added, then cc. For col < size, cc is inserted and later entries shift
     * right.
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
            list.add(col, cc);
        }
    }

    /**
     * Same padding and insertion rule as setColumnConstrains, for rows.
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
            list.add(row, rc);
        }
    }

    /**
     * Returns the existing constraints for the column, or creates and registers an empty one.
     * Callers can then configure it in place.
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
     * Builds first so pending entries are in the grid before it is returned.
     */
    public GridPane getGridPane() {
        build();
        return grid;
    }

    /**
     * Applies to the most recently added entry and does nothing when none is pending. Uniqueness
     * is checked only against ids given since the last build, because build clears nodeIds.
     */
    public RiverPane id(String id) {
        if (!nodes.isEmpty()) {
            if(nodeIds.contains(id)) {
                throw new IllegalArgumentException("Node id '" + id + "' already in use");
            }
            nodes.get(nodes.size() - 1).setId(id);
            nodeIds.add(id);
        }
        return this;
    }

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
     * Splits a combined Pos into its vertical and horizontal parts.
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
     * Alignment and fill are stored as node properties and read back during build. Nodes are only
     * queued here; the grid is filled later.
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

    public RiverPane p() {
        nodes.add(new Break());
        nodes.add(new Break());
        currentRow += 2;
        currentColumn = 0;
        return this;
    }

    /**
     * Counts one column plus one per Tab in each row and returns the largest. For example, "a tab
     * b tab c br d" gives 3.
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

    private int _colIndex = 0;
    private int _rowIndex = 0;

    private int columnCount;

    /**
     * Moves the queued entries into the grid and then empties the queue, so repeated layout passes
     * add nothing twice. _rowIndex is never reset, so entries added after a build go into rows
     * below the ones already placed.
     */
    private void build() {
        if (!nodes.isEmpty()) {

            // The column count is taken from the queued entries only. A cell that spans to the end
            // of its row uses this count.
            columnCount = getColumnCount();
            GroupIterator<Node> rowIterator = new GroupIterator<>(nodes, Break.class);
            // Every Break closes a row, even an empty one. That is how p() leaves a blank row: the
            // empty row still advances _rowIndex.
            rowIterator.forEach((row) -> {
                _colIndex = 0;
                GroupIterator<Node> colIterator = new GroupIterator<>(row, Tab.class);
                colIterator.forEach((col) -> {
                    // An empty cell (two tabs in a row) places nothing but still advances
                    // _colIndex below.
                    if (col.size() > 0) {
                        boolean hfill = false;
                        boolean vfill = false;
                        HPos hAlign = null;
                        // Starts from the row's own RowConstraints valignment, else the pane-wide
                        // default. A node's own VALIGNMENT_CONSTRAINT overrides it, and if several
                        // nodes in a cell set one, the last one wins.
                        VPos vAlign = getRowValignment(_rowIndex);
                        Node o = col.get(0);
                        HBox box = null;
                        // Several nodes between two tabs share one grid cell, so they are wrapped
                        // in an HBox spaced by hgap.
                        if (col.size() > 1) {
                            box = new HBox(getHgap());
                            box.setAlignment(posOf(vAlign, HPos.LEFT));
                            o = box;
                        }
                        for (Node n : col) {
                            if (box != null) {
                                box.getChildren().add(n);
                            }
                            if (hasConstraint(n, HFILL_CONSTRAINT)) {
                                HBox.setHgrow(n, Priority.ALWAYS);
                                hfill = true;
                            }
                            if (hasConstraint(n, VFILL_CONSTRAINT)) {
                                vfill = true;
                            }
                            if (hasConstraint(n, HALIGNMENT_CONSTRAINT)) {
                                hAlign = (HPos) getConstraint(n, HALIGNMENT_CONSTRAINT);
                            }
                            if (hasConstraint(n, VALIGNMENT_CONSTRAINT)) {
                                vAlign = (VPos) getConstraint(n, VALIGNMENT_CONSTRAINT);
                            }
                        }
                        if (hfill) {
                            GridPane.setHgrow(o, Priority.ALWAYS);
                            GridPane.setFillWidth(o, true);
                        } else {
                            GridPane.setHgrow(o, Priority.NEVER);
                            GridPane.setFillWidth(o, false);
                        }

                        if (vfill) {
                            GridPane.setVgrow(o, Priority.ALWAYS);
                            GridPane.setFillHeight(o, true);
                        } else if (box != null) {
                            // Double.NEGATIVE_INFINITY is Region.USE_PREF_SIZE. It stops the box
                            // from stretching to the row height so the valignment still applies.
                            box.setMaxHeight(Double.NEGATIVE_INFINITY);
                        }

                        if (hAlign != null) {
                            if (box != null) {
                                box.setAlignment(posOf(vAlign, hAlign));
                            }
                            GridPane.setHalignment(o, hAlign);
                        }
                        GridPane.setValignment(o, vAlign);
                        // Only the group after a row's last tab is reported as last. It spans the
                        // remaining columns: with 3 columns, a lone cell at column 0 gets colspan
                        // 3. If a row ends with a tab, no cell in it spans.
                        int colspan = colIterator.isLast() ? columnCount - _colIndex : 1;
                        if (debugMode) {
                            o.setStyle("-fx-background-color: #BBD;");
                        }
                        grid.add(o, _colIndex, _rowIndex, colspan, 1);
                    }
                    _colIndex++;
                });
                _rowIndex++;
            });
            super.setCenter(grid);
        }
        nodes.clear();
        nodeIds.clear();
    }

    @Override
    protected double computePrefHeight(double width) {
        // Pending entries must be placed before measuring, or the size would ignore them.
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

    public final DoubleProperty hgapProperty() {
        return grid.hgapProperty();
    }

    /**
     * Sets the horizontal gap between the grid's columns.
     */
    public final void setHgap(double value) {
        grid.setHgap(value);
    }

    /**
     * The horizontal gap between the grid's columns.
     */
    public final double getHgap() {
        return grid.getHgap();
    }

    public final DoubleProperty vgapProperty() {
        return grid.vgapProperty();
    }

    /**
     * Sets the vertical gap between the grid's rows.
     */
    public final void setVgap(double value) {
        grid.setVgap(value);
    }

    /**
     * The vertical gap between the grid's rows.
     */
    public final double getVgap() {
        return grid.getVgap();
    }

    private ObjectProperty<VPos> rowValignment;

    public final ObjectProperty<VPos> rowValignmentProperty() {
        if (rowValignment == null) {
            // Created lazily; until then getRowValignment() reports BASELINE without allocating
            // the property.
            rowValignment = new StyleableObjectProperty<VPos>(VPos.BASELINE) {
                @Override
                public void invalidated() {
                    // A change must re-run layout because cell valignments are read from this
                    // value.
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

    public final VPos getRowValignment() {
        return rowValignment == null ? VPos.BASELINE : rowValignment.get();
    }

    private final VPos getRowValignment(int row) {
        RowConstraints rc = getRowConstraints(row);
        if (rc != null && rc.getValignment() != null) {
            return rc.getValignment();
        }
        return getRowValignment();
    }

    private static class StyleableProperties {

        private static final CssMetaData<RiverPane, VPos> ROW_VALIGNMENT
                = new CssMetaData<RiverPane, VPos>("-fx-row-valignment",
                        new EnumConverter<VPos>(VPos.class), VPos.BASELINE) {

                    @Override
                    public boolean isSettable(RiverPane node) {
                        // CSS may not override a value that is bound.
                        return node.rowValignment == null || !node.rowValignment.isBound();
                    }

                    @Override
                    public StyleableProperty<VPos> getStyleableProperty(RiverPane node) {
                        return (StyleableProperty<VPos>) node.rowValignmentProperty();
                    }
                };

        private static final List<CssMetaData<? extends Styleable, ?>> STYLEABLES;

        static {
            // Region's CSS metadata plus -fx-row-valignment.
            List<CssMetaData<? extends Styleable, ?>> styleables
                    = new ArrayList<>(Region.getClassCssMetaData());
            styleables.add(ROW_VALIGNMENT);
            STYLEABLES = Collections.unmodifiableList(styleables);
        }
    }

    /**
     * Splits a list into the groups between separator elements. A separator always emits the group
     * before it, even when that group is empty. A trailing group is emitted only if it is
     * non-empty.
     */
    private static class GroupIterator<T> {

        private final List<T> list;
        private final Class<? extends T> separator;
        private boolean isLast = false;

        public GroupIterator(List<T> list, Class<? extends T> separator) {
            this.list = list;
            this.separator = separator;
        }

        public void forEach(Consumer<List<T>> consumer) {
            List<T> group = new ArrayList<>();
            for (T e : list) {
                if (separator.isAssignableFrom(e.getClass())) {
                    consumer.accept(group);
                    group = new ArrayList<>();
                } else {
                    group.add(e);
                }
            }
            if (!group.isEmpty()) {
                // Set before the trailing group is consumed, so isLast() is false for every
                // earlier group.
                isLast = true;
                consumer.accept(group);
            }
        }

        public boolean isLast() {
            return isLast;
        }
    }

    private static Pos posOf(VPos v, HPos h) {
        // Pos names the centre as CENTER, not CENTER_CENTER, so that pair cannot be built from the
        // names.
        if (v == VPos.CENTER && h == HPos.CENTER) {
            return Pos.CENTER;
        }
        // Builds constant names such as TOP_LEFT or BASELINE_RIGHT.
        return Pos.valueOf(v.name() + "_" + h.name());
    }
}
