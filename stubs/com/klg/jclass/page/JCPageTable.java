// Stand-in for the print library (com.klg.jclass.page): a table laid out in a flow, with header rows repeated on each page.
package com.klg.jclass.page;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JCPageTable {

    static final double CELL_PADDING = 2.0;

    private final JCDocument document;
    private final JCPageTable parent;
    private final double[] columnWidths;
    private final JCTableStyle tableStyle;
    private double scale = 1.0;
    private double topMargin = CELL_PADDING;
    private JCDrawStyle allBorders;
    private JCDrawStyle headerBorder;
    private JCTextStyle defaultTextStyle = JCTextStyle.NORMAL;
    private JCPageTable headers;
    private final List<JCFrame[]> rows = new ArrayList<>();
    private final Map<Long, int[]> spans = new HashMap<>();

    public JCPageTable(JCDocument document, List columnWidths) {
        this(document, columnWidths, null);
    }

    public JCPageTable(JCDocument document, List columnWidths, JCTableStyle tableStyle) {
        if (columnWidths.isEmpty()) {
            throw new IllegalArgumentException("a table needs at least one column");
        }
        this.document = document;
        this.parent = null;
        this.columnWidths = new double[columnWidths.size()];
        for (int i = 0; i < this.columnWidths.length; i++) {
            this.columnWidths[i] = ((JCUnit.Measure) columnWidths.get(i)).points();
        }
        this.tableStyle = tableStyle;
        if (tableStyle != null) {
            allBorders = tableStyle.getBorders();
            headerBorder = tableStyle.getHeaderBorder();
        }
    }

    /** The header table of a table: it shares the table's columns. */
    private JCPageTable(JCPageTable parent) {
        this.document = parent.document;
        this.parent = parent;
        this.columnWidths = parent.columnWidths;
        this.tableStyle = parent.tableStyle;
    }

    /** The space between a cell's top border and its first line. */
    public void setDefaultTopMargin(JCUnit.Measure margin) {
        topMargin = margin.points();
        document.changed();
    }

    /** Draws a line round every cell, header cells included. */
    public void setAllBorders(JCDrawStyle style) {
        allBorders = style;
        document.changed();
    }

    /** Draws the line under the header rows with this style. */
    public void setHeaderBorder(JCDrawStyle style) {
        headerBorder = style;
        document.changed();
    }

    /** The table of header rows, printed above the first row on every page that the table runs onto. */
    public JCPageTable createHeaders() {
        if (parent != null) {
            throw new IllegalStateException("a header table has no headers");
        }
        if (headers == null) {
            headers = new JCPageTable(this);
            document.changed();
        }
        return headers;
    }

    /** The frame of a cell; rows are added as needed. A cell covered by a span gives the spanning cell's frame. */
    public JCFrame getCellFrame(int row, int column) {
        checkCell(row, column, 1, 1);
        ensureRows(row + 1);
        int[] origin = spanOrigin(row, column);
        JCFrame[] cells = rows.get(origin[0]);
        if (cells[origin[1]] == null) {
            cells[origin[1]] = new JCFrame(document, this, origin[0], origin[1]);
        }
        return cells[origin[1]];
    }

    /** Joins rows x columns cells, starting at (row, column), into one cell. */
    public void spanCells(int row, int column, int rowCount, int columnCount) {
        checkCell(row, column, rowCount, columnCount);
        for (int r = row; r < row + rowCount; r++) {
            for (int c = column; c < column + columnCount; c++) {
                int[] origin = spanOrigin(r, c);
                if ((origin[0] != r || origin[1] != c) || (spans.containsKey(key(r, c)) && (r != row || c != column))) {
                    throw new IllegalArgumentException("cell (" + r + "," + c + ") is already part of a span");
                }
            }
        }
        ensureRows(row + rowCount);
        spans.put(key(row, column), new int[] {rowCount, columnCount});
        document.changed();
    }

    /** The style for the height of empty rows. */
    public void setDefaultTextStyle(JCTextStyle style) {
        defaultTextStyle = style != null ? style : JCTextStyle.NORMAL;
        document.changed();
    }

    /** The table's width at its current scale. */
    public JCUnit.Measure getWidth() {
        return new JCUnit.Measure(JCUnit.POINTS, totalWidth());
    }

    /** Narrows all columns in proportion so that the table is no wider than the given width. */
    public void fitToWidth(JCUnit.Measure width) {
        double natural = 0;
        for (double w : columnWidths) {
            natural += w;
        }
        scale = Math.min(1.0, width.points() / natural);
        document.changed();
    }

    // ---- used by the layout ----

    int getColumnCount() {
        return columnWidths.length;
    }

    int getRowCount() {
        return rows.size();
    }

    double columnWidth(int column) {
        return columnWidths[column] * scaleOf();
    }

    double totalWidth() {
        double total = 0;
        for (int c = 0; c < columnWidths.length; c++) {
            total += columnWidth(c);
        }
        return total;
    }

    private double scaleOf() {
        return parent != null ? parent.scale : scale;
    }

    double cellInnerWidth(int row, int column) {
        int[] span = spans.get(key(row, column));
        int columnCount = span != null ? span[1] : 1;
        double width = 0;
        for (int c = column; c < column + columnCount; c++) {
            width += columnWidth(c);
        }
        return Math.max(1.0, width - 2 * CELL_PADDING);
    }

    double cellVerticalPadding() {
        return topMarginOf() + CELL_PADDING;
    }

    double topMarginOf() {
        return parent != null ? parent.topMargin : topMargin;
    }

    JCDrawStyle bordersOf() {
        return parent != null ? parent.allBorders : allBorders;
    }

    JCDrawStyle getHeaderBorder() {
        return headerBorder;
    }

    JCTextStyle defaultTextStyleOf() {
        return parent != null ? parent.defaultTextStyle : defaultTextStyle;
    }

    JCTableStyle getTableStyle() {
        return tableStyle;
    }

    JCPageTable getHeaders() {
        return headers;
    }

    boolean isHeaderTable() {
        return parent != null;
    }

    /** The frame at (row, column), or null when the cell is empty. */
    JCFrame frameAt(int row, int column) {
        return rows.get(row)[column];
    }

    /** {rows, columns} when (row, column) starts a span, else null. */
    int[] spanAt(int row, int column) {
        return spans.get(key(row, column));
    }

    /** True when (row, column) lies inside a span that starts at another cell. */
    boolean isCovered(int row, int column) {
        int[] origin = spanOrigin(row, column);
        return origin[0] != row || origin[1] != column;
    }

    private int[] spanOrigin(int row, int column) {
        for (Map.Entry<Long, int[]> e : spans.entrySet()) {
            int r = (int) (e.getKey() >> 32);
            int c = (int) (e.getKey() & 0xffffffffL);
            int[] span = e.getValue();
            if (row >= r && row < r + span[0] && column >= c && column < c + span[1]) {
                return new int[] {r, c};
            }
        }
        return new int[] {row, column};
    }

    private void checkCell(int row, int column, int rowCount, int columnCount) {
        if (row < 0 || column < 0 || rowCount < 1 || columnCount < 1 || column + columnCount > columnWidths.length) {
            throw new IndexOutOfBoundsException("cell (" + row + "," + column + ") span " + rowCount + "x" + columnCount
                    + " in a table of " + columnWidths.length + " columns");
        }
    }

    private void ensureRows(int count) {
        while (rows.size() < count) {
            rows.add(new JCFrame[columnWidths.length]);
        }
    }

    private static long key(int row, int column) {
        return ((long) row << 32) | (column & 0xffffffffL);
    }

    /** The table as plain text: header rows, then the rows, one line each, cells separated by " | ". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        describe(sb);
        return sb.toString();
    }

    void describe(StringBuilder sb) {
        if (headers != null) {
            headers.describe(sb);
        }
        for (int r = 0; r < rows.size(); r++) {
            for (int c = 0; c < columnWidths.length; c++) {
                if (isCovered(r, c)) {
                    continue;
                }
                if (c > 0) {
                    sb.append(" | ");
                }
                JCFrame frame = rows.get(r)[c];
                if (frame != null) {
                    sb.append(frame.toString().trim().replace('\n', ' '));
                }
            }
            sb.append('\n');
        }
    }
}
