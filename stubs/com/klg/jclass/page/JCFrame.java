// Stand-in for the print library (com.klg.jclass.page): an area that text, images and tables are printed into (a page body or a table cell).
package com.klg.jclass.page;

import java.awt.Image;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ImageIcon;

public class JCFrame {

    private final JCDocument document;
    private final JCPageTable table;
    private final int row;
    private final int column;
    final List<Item> items = new ArrayList<>();

    /** The body of a document: it flows over as many pages as it needs. */
    JCFrame(JCDocument document) {
        this(document, null, -1, -1);
    }

    /** The frame of a table cell: it has the cell's width and must fit on one page. */
    JCFrame(JCDocument document, JCPageTable table, int row, int column) {
        this.document = document;
        this.table = table;
        this.row = row;
        this.column = column;
    }

    public void print(JCTextStyle style, String text) throws EndOfFrameException {
        if (text != null && !text.isEmpty()) {
            add(new TextRun(style(style), text));
        }
    }

    public void embedImage(JCTextStyle style, Image image) throws EndOfFrameException {
        ImageIcon loaded = new ImageIcon(image);
        if (loaded.getIconWidth() > 0 && loaded.getIconHeight() > 0) {
            add(new ImageRun(style(style), loaded.getImage(), loaded.getIconWidth(), loaded.getIconHeight()));
        }
    }

    public void embedIcon(JCTextStyle style, ImageIcon icon) throws EndOfFrameException {
        if (icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
            add(new ImageRun(style(style), icon.getImage(), icon.getIconWidth(), icon.getIconHeight()));
        }
    }

    /** Ends the current line; on an empty line it leaves a blank line of the style's height. */
    public void newLine(JCTextStyle style) throws EndOfFrameException {
        add(new LineBreak(style(style)));
    }

    /** The width that text in this frame is laid out in. */
    public JCUnit.Measure getColumnWidth() {
        return new JCUnit.Measure(JCUnit.POINTS, innerWidth());
    }

    void addParagraphBreak(JCTextStyle style) {
        items.add(new ParagraphBreak(style(style)));
        document.changed();
    }

    void addTable(JCPageTable table) {
        items.add(new TableRef(table));
        document.changed();
    }

    void addPageBreak() {
        items.add(new PageBreak());
        document.changed();
    }

    void addText(JCTextStyle style, String text) {
        if (text != null && !text.isEmpty()) {
            items.add(new TextRun(style(style), text));
            document.changed();
        }
    }

    void addLineBreak(JCTextStyle style) {
        items.add(new LineBreak(style(style)));
        document.changed();
    }

    boolean isEmpty() {
        return items.isEmpty();
    }

    double innerWidth() {
        return table == null ? document.bodyWidth() : table.cellInnerWidth(row, column);
    }

    private void add(Item item) throws EndOfFrameException {
        items.add(item);
        document.changed();
        if (table != null) {
            double limit = document.bodyHeight() - table.cellVerticalPadding();
            double height = Layout.frameHeight(this, innerWidth());
            if (height > limit) {
                items.remove(items.size() - 1);
                document.changed();
                throw new EndOfFrameException("cell (" + row + "," + column + ") is full: " + Math.round(height)
                        + "pt of content in " + Math.round(limit) + "pt");
            }
        }
    }

    private static JCTextStyle style(JCTextStyle style) {
        return style != null ? style : JCTextStyle.NORMAL;
    }

    /** The frame's content as plain text: lines end with a new line, table cells are separated by " | ". */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        describe(sb);
        return sb.toString();
    }

    void describe(StringBuilder sb) {
        for (Item item : items) {
            if (item instanceof TextRun) {
                sb.append(((TextRun) item).text);
            } else if (item instanceof ImageRun) {
                sb.append("[image]");
            } else if (item instanceof LineBreak || item instanceof ParagraphBreak) {
                sb.append('\n');
            } else if (item instanceof TableRef) {
                if (sb.length() > 0 && sb.charAt(sb.length() - 1) != '\n') {
                    sb.append('\n');
                }
                ((TableRef) item).table.describe(sb);
            } else if (item instanceof PageBreak) {
                sb.append("\n[new page]\n");
            }
        }
    }

    abstract static class Item {
    }

    static final class TextRun extends Item {
        final JCTextStyle style;
        final String text;

        TextRun(JCTextStyle style, String text) {
            this.style = style;
            this.text = text;
        }
    }

    static final class ImageRun extends Item {
        final JCTextStyle style;
        final Image image;
        final int width;
        final int height;

        ImageRun(JCTextStyle style, Image image, int width, int height) {
            this.style = style;
            this.image = image;
            this.width = width;
            this.height = height;
        }
    }

    static final class LineBreak extends Item {
        final JCTextStyle style;

        LineBreak(JCTextStyle style) {
            this.style = style;
        }
    }

    static final class ParagraphBreak extends Item {
        final JCTextStyle style;

        ParagraphBreak(JCTextStyle style) {
            this.style = style;
        }
    }

    static final class TableRef extends Item {
        final JCPageTable table;

        TableRef(JCPageTable table) {
            this.table = table;
        }
    }

    static final class PageBreak extends Item {
    }
}
