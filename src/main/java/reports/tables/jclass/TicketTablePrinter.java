/*
 * Copies an on-screen JTable into a JClass page table. createTable keeps only the columns whose
 * width is above zero, gives each kept column a page-table column of the same width in points, and
 * sets 8-point Arial styles for cells and headers. It then fills the optional header row and every
 * view row through printCell. printCell reads what the cell's renderer component shows, turns it
 * into one plain line with plainText, and embeds any icon as an image. printShortened then prints
 * the text, halving it until it fits the frame.
 */
package reports.tables.jclass;

import com.klg.jclass.page.EndOfFrameException;
import com.klg.jclass.page.JCDocument;
import com.klg.jclass.page.JCDrawStyle;
import com.klg.jclass.page.JCFrame;
import com.klg.jclass.page.JCPageTable;
import com.klg.jclass.page.JCTextStyle;
import com.klg.jclass.page.JCUnit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

/**
 * Prints an on-screen table as it is shown: its visible columns at their widths (a pixel is a
 * point), in their order, and its rows in their order, each cell as its renderer shows it.
 */
public final class TicketTablePrinter {

    private static final String ELLIPSIS = "\u2026";

    private TicketTablePrinter() {
    }

    /** A page table of the table's visible columns and rows; with headers, the column names head every page. */
    public static JCPageTable createTable(JCDocument document, JTable table, boolean headers) {
        // Holds the view index of each kept column, so page-table column i is JTable column
        // columns.get(i). With widths 80, 0 and 50, columns is [0, 2], and the table's third
        // column becomes page-table column 1.
        List<Integer> columns = new ArrayList<>();
        List<JCUnit.Measure> widths = new ArrayList<>();
        for (int c = 0; c < table.getColumnCount(); c++) {
            int width = table.getColumnModel().getColumn(c).getWidth();
            if (width > 0) {
                columns.add(c);
                widths.add(new JCUnit.Measure(JCUnit.POINTS, width));
            }
        }
        // A table whose columns all have zero width is rejected before any page table is built.
        if (columns.isEmpty()) {
            throw new IllegalArgumentException("the table shows no column");
        }
        JCTextStyle cellStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
        cellStyle.setFontFamily("Arial"); // NO I18N
        cellStyle.setPointSize(8.0d);
        cellStyle.makeImmutable();
        JCTextStyle headerStyle = (JCTextStyle) JCTextStyle.BOLD.clone();
        headerStyle.setFontFamily("Arial"); // NO I18N
        headerStyle.setPointSize(8.0d);
        headerStyle.makeImmutable();

        JCPageTable pageTable = new JCPageTable(document, widths);
        JCDrawStyle borders = (JCDrawStyle) JCDrawStyle.LINE.clone();
        borders.setForegroundColor(Color.GRAY);
        pageTable.setAllBorders(borders);
        pageTable.setDefaultTextStyle(cellStyle);

        if (headers) {
            JCPageTable header = pageTable.createHeaders();
            for (int i = 0; i < columns.size(); i++) {
                TableColumn column = table.getColumnModel().getColumn(columns.get(i));
                Object value = column.getHeaderValue();
                TableCellRenderer renderer = column.getHeaderRenderer();
                // Uses the column's own header renderer first, then the table header's default
                // one. With neither, shown stays null and printCell prints the header value's
                // text; row -1 is how Swing addresses the header row.
                if (renderer == null && table.getTableHeader() != null) {
                    renderer = table.getTableHeader().getDefaultRenderer();
                }
                Component shown = renderer != null
                        ? renderer.getTableCellRendererComponent(table, value, false, false, -1, columns.get(i)) : null;
                printCell(header.getCellFrame(0, i), headerStyle, shown, value);
            }
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            for (int i = 0; i < columns.size(); i++) {
                int c = columns.get(i);
                // prepareRenderer returns the renderer component set up for this cell, so the
                // printed text matches the screen. Page-table row r is view row r.
                Component shown = table.prepareRenderer(table.getCellRenderer(r, c), r, c);
                printCell(pageTable.getCellFrame(r, i), cellStyle, shown, table.getValueAt(r, c));
            }
        }
        return pageTable;
    }

    /** The renderer's text and icon (a check box as [x] or [ ]), or the value's text when the renderer is no label. */
    private static void printCell(JCFrame frame, JCTextStyle style, Component shown, Object value) {
        String text;
        Icon icon = null;
        // The JLabel test comes first because the common text renderers are labels. A button-based
        // renderer, such as a check box, prints only its selected state; any other component falls
        // back to the model value.
        if (shown instanceof JLabel) {
            text = ((JLabel) shown).getText();
            icon = ((JLabel) shown).getIcon();
        } else if (shown instanceof AbstractButton) {
            text = ((AbstractButton) shown).isSelected() ? "[x]" : "[ ]";
        } else {
            text = value != null ? value.toString() : "";
        }
        text = plainText(text);
        try {
            // Icons with a zero width or height are skipped, which also keeps toImageIcon from
            // building an empty image. The space is printed only when text follows the icon.
            if (icon != null && icon.getIconWidth() > 0 && icon.getIconHeight() > 0) {
                frame.embedIcon(style, toImageIcon(icon));
                if (!text.isEmpty()) {
                    frame.print(style, " ");
                }
            }
        } catch (EndOfFrameException e) {
            // The checked frame exception becomes an unchecked one that names the icon's height.
            throw new IllegalStateException("an icon of " + icon.getIconHeight() + " pixels does not fit on a page", e);
        }
        printShortened(frame, style, text);
    }

    /** Prints the text; text too long for one page is cut and ends with an ellipsis. */
    private static void printShortened(JCFrame frame, JCTextStyle style, String text) {
        String shown = text;
        // Each retry cuts the original text, not the last attempt, to half the length of the last
        // attempt, then adds the ellipsis. For "abcdefghi" the attempts are 9, "abcd…", "ab…" and
        // "a…". The next cut, "…", has length 1 and is turned to "", so nothing is printed and the
        // loop ends.
        while (!shown.isEmpty()) {
            try {
                frame.print(style, shown);
                return;
            } catch (EndOfFrameException e) {
                shown = text.substring(0, (shown.length() - 1) / 2) + ELLIPSIS;
                if (shown.length() <= 1) {
                    shown = "";
                }
            }
        }
    }

    /** Label text without HTML tags and on one line, as a table cell shows it. */
    private static String plainText(String text) {
        if (text == null) {
            return "";
        }
        String plain = text;
        // Tags are stripped only when the text starts with "<html>", in any case. Line breaks
        // become spaces first, and "&amp;" is decoded last, so "&amp;lt;" ends as "&lt;".
        if (plain.regionMatches(true, 0, "<html>", 0, 6)) {
            plain = plain.replaceAll("(?i)<br\\s*/?>", " ").replaceAll("<[^>]*>", "")
                    .replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        }
        return plain.replace('\n', ' ').replace('\r', ' ').trim();
    }

    /**
     * An icon that is not an ImageIcon is painted onto a transparent image of its own size. A
     * throwaway JLabel serves as the component that paintIcon requires.
     */
    private static ImageIcon toImageIcon(Icon icon) {
        if (icon instanceof ImageIcon) {
            return (ImageIcon) icon;
        }
        BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        try {
            icon.paintIcon(new JLabel(), g, 0, 0);
        } finally {
            g.dispose();
        }
        return new ImageIcon(image);
    }
}
