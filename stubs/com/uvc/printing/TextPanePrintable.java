// Stand-in for the host framework (com.uvc.printing): prints a text pane's content (below another pane's, if given) at the page width, over as many pages as it needs, breaking between lines.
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

    private final List<JEditorPane> panes;
    private final boolean printWhenEmpty;
    private double laidOutWidth = -1;
    private double laidOutHeight = -1;
    private List<double[]> pages;

    /** With printWhenEmpty false, a pane without text prints no page at all. */
    public TextPanePrintable(JEditorPane pane, boolean printWhenEmpty) {
        this(null, pane, printWhenEmpty);
    }

    /** above (when not null) prints first, and the pane's content follows it on the same page. */
    public TextPanePrintable(JEditorPane above, JEditorPane pane, boolean printWhenEmpty) {
        this.panes = above != null ? List.of(above, pane) : List.of(pane);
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
            for (JEditorPane pane : panes) {
                pane.print(g);
                g.translate(0, pane.getHeight());
            }
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }

    /** The vertical slices [top, bottom) of the panes that go on each page. */
    private List<double[]> layout(double width, double height) {
        if (pages != null && width == laidOutWidth && height == laidOutHeight) {
            return pages;
        }
        List<double[]> slices = new ArrayList<>();
        if (printWhenEmpty || !toString().isBlank()) {
            double total = 0;
            List<Double> lineBottoms = new ArrayList<>();
            for (JEditorPane pane : panes) {
                pane.setSize((int) width, Short.MAX_VALUE);
                int paneHeight = pane.getPreferredSize().height;
                pane.setSize((int) width, paneHeight);
                for (double b : lineBottoms(pane)) {
                    lineBottoms.add(total + b);
                }
                total += paneHeight;
            }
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

    /** The panes' text, as it prints. */
    public String toString() {
        StringBuilder text = new StringBuilder();
        try {
            for (JEditorPane pane : panes) {
                text.append(pane.getDocument().getText(0, pane.getDocument().getLength()));
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
        return text.toString();
    }

    private static List<Double> lineBottoms(JEditorPane pane) {
        List<Double> bottoms = new ArrayList<>();
        int length = pane.getDocument().getLength();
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
