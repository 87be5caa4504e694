// Stand-in for the host framework (com.uvc): the host's table (optional header-click sorting, font style, export of its rows).
package com.uvc.ui;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.filechooser.FileNameExtensionFilter;

public class BaseTable extends JTable {

    public BaseTable() {
        super();
    }

    /** Whether clicking a column header sorts the rows. */
    public void setSortingEnabled(boolean enabled) {
        setAutoCreateRowSorter(enabled);
        if (!enabled) {
            setRowSorter(null);
        }
    }

    /**
     * @param style Font.PLAIN, BOLD, ITALIC
     * @param size  point size; the row height follows it
     */
    public void setFontStyle(int style, int size) {
        Font f = getFont();
        setFont(f == null ? new Font(Font.DIALOG, style, size) : f.deriveFont(style, (float) size));
        setRowHeight(getFontMetrics(getFont()).getHeight() + 4);
    }

    /**
     * Asks for a file and writes the table's rows, as shown, to it as a spreadsheet (comma separated values, UTF-8,
     * which Excel opens). A failure to write is shown to the user.
     * @param parent     owner of the file dialog
     * @param busyParent shows the wait cursor while the file is written
     */
    public void exportToExcel(Component parent, Component busyParent) {
        JFileChooser chooser = new JFileChooser();
        chooser.setFileFilter(new FileNameExtensionFilter("CSV", "csv"));
        if (chooser.showSaveDialog(parent) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File file = chooser.getSelectedFile();
        if (!file.getName().contains(".")) {
            file = new File(file.getParentFile(), file.getName() + ".csv");
        }
        Cursor old = busyParent == null ? null : busyParent.getCursor();
        if (busyParent != null) {
            busyParent.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        }
        try (Writer out = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            out.write('\ufeff');
            writeRow(out, true, -1);
            for (int row = 0; row < getRowCount(); row++) {
                writeRow(out, false, row);
            }
        } catch (IOException e) {
            JOptionPane.showMessageDialog(parent, file + ": " + e.getMessage(), null, JOptionPane.ERROR_MESSAGE);
        } finally {
            if (busyParent != null) {
                busyParent.setCursor(old);
            }
        }
    }

    private void writeRow(Writer out, boolean header, int row) throws IOException {
        for (int col = 0; col < getColumnCount(); col++) {
            if (col > 0) {
                out.write(',');
            }
            Object v = header ? getColumnName(col) : getValueAt(row, col);
            String s = v == null ? "" : v.toString();
            out.write('"' + s.replace("\"", "\"\"") + '"');
        }
        out.write("\r\n");
    }
}
