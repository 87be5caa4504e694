// Stand-in for the host framework (com.uvc.printing): prints a text pane's content at the page width, over as many pages as it needs, breaking between lines.
package com.uvc.printing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JEditorPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.Utilities;

public class TextPanePrintable implements Printable {

    private final JEditorPane pane;
    private final boolean printWhenEmpty;
    private double laidOutWidth = -1;
    private double laidOutHeight = -1;
    private List<double[]> pages;

    /** With printWhenEmpty false, a pane without text prints no page at all. */
    public TextPanePrintable(JEditorPane pane, boolean printWhenEmpty) {
        this.pane = pane;
        this.printWhenEmpty = printWhenEmpty;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        List<double[]> slices = layout(format.getImageableWidth(), format.getImageableHeight());
        if (pageIndex < 0 || pageIndex >= slices.size()) {
            return NO_SUCH_PAGE;
        }
        double[] slice = slices.get(pageIndex);
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.translate(format.getImageableX(), format.getImageableY() - slice[0]);
            g.clip(new Rectangle2D.Double(0, slice[0], format.getImageableWidth(), slice[1] - slice[0]));
            pane.print(g);
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }

    /** The vertical slices [top, bottom) of the pane that go on each page. */
    private List<double[]> layout(double width, double height) {
        if (pages != null && width == laidOutWidth && height == laidOutHeight) {
            return pages;
        }
        List<double[]> slices = new ArrayList<>();
        int length = pane.getDocument().getLength();
        String text;
        try {
            text = pane.getDocument().getText(0, length);
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        if (printWhenEmpty || !text.isBlank()) {
            pane.setSize((int) width, Short.MAX_VALUE);
            int total = pane.getPreferredSize().height;
            pane.setSize((int) width, total);
            List<Double> lineBottoms = lineBottoms(length);
            double top = 0;
            do {
                double bottom = top + height;
                if (bottom < total) {
                    double best = top;
                    for (double b : lineBottoms) {
                        if (b > top && b <= bottom) {
                            best = b;
                        }
                    }
                    bottom = best > top ? best : bottom;
                } else {
                    bottom = total;
                }
                slices.add(new double[] {top, bottom});
                top = bottom;
            } while (top < total);
        }
        pages = slices;
        laidOutWidth = width;
        laidOutHeight = height;
        return pages;
    }

    /** The pane's text, as it prints. */
    public String toString() {
        try {
            return pane.getDocument().getText(0, pane.getDocument().getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    private List<Double> lineBottoms(int length) {
        List<Double> bottoms = new ArrayList<>();
        try {
            int offset = 0;
            while (offset <= length) {
                Rectangle2D r = pane.modelToView2D(offset);
                if (r != null) {
                    bottoms.add(r.getMaxY());
                }
                int rowEnd = Utilities.getRowEnd(pane, offset);
                if (rowEnd < offset) {
                    break;
                }
                offset = rowEnd + 1;
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        return bottoms;
    }
}
