// Stand-in for the host framework (com.uvc.printing): a Pageable made of the parts a PageSource hands out, with a header and a footer on each page.
package com.uvc.printing;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.SwingConstants;

public class PagedDocument implements Pageable, Printable {

    private static final double GAP = 6.0;
    private static final int MAX_PAGES_PER_PART = 10000;
    private static final Font FONT = new Font("SansSerif", Font.PLAIN, 9);
    private static final FontRenderContext FRC = new FontRenderContext(null, true, true);

    private final PageSource source;
    private final MessageFormat header;
    private final int headerAlignment;
    private final MessageFormat footer;
    private final int footerAlignment;
    private final PageFormat pageFormat;
    private final int partCount;
    private final Date printDate = new Date();
    private List<Integer> pagePart;
    private List<Integer> pageInPart;

    /**
     * header and footer are formatted with {0} = page number and {1} = the date of printing; the
     * alignments are SwingConstants LEFT, CENTER or RIGHT. partCount -1 takes parts until the
     * source has no more.
     */
    public PagedDocument(PageSource source, MessageFormat header, int headerAlignment, MessageFormat footer,
                         int footerAlignment, PageFormat pageFormat, int partCount) {
        this.source = source;
        this.header = header;
        this.headerAlignment = headerAlignment;
        this.footer = footer;
        this.footerAlignment = footerAlignment;
        this.pageFormat = (PageFormat) pageFormat.clone();
        this.partCount = partCount;
    }

    public int getNumberOfPages() {
        paginate();
        return pagePart.size();
    }

    public PageFormat getPageFormat(int pageIndex) {
        checkPage(pageIndex);
        return (PageFormat) pageFormat.clone();
    }

    public Printable getPrintable(int pageIndex) {
        checkPage(pageIndex);
        return this;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {
        paginate();
        if (pageIndex < 0 || pageIndex >= pagePart.size()) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            Object[] args = {pageIndex + 1, printDate};
            LineMetrics lm = FONT.getLineMetrics("Xg", FRC);
            g.setFont(FONT);
            g.setColor(Color.BLACK);
            if (header != null) {
                drawLine(g, header.format(args), headerAlignment, pageFormat.getImageableY() + lm.getAscent());
            }
            if (footer != null) {
                drawLine(g, footer.format(args), footerAlignment,
                        pageFormat.getImageableY() + pageFormat.getImageableHeight() - lm.getDescent());
            }
        } finally {
            g.dispose();
        }
        // The part is asked for again: a source may reuse one pane for all its parts.
        Printable part = source.getPagePrintable(pagePart.get(pageIndex));
        if (part == null) {
            throw new PrinterException("part " + pagePart.get(pageIndex) + " is gone");
        }
        Graphics2D body = (Graphics2D) graphics.create();
        try {
            return part.print(body, partFormat(), pageInPart.get(pageIndex));
        } finally {
            body.dispose();
        }
    }

    private void drawLine(Graphics2D g, String text, int alignment, double baseline) {
        double width = FONT.getStringBounds(text, FRC).getWidth();
        double x = pageFormat.getImageableX();
        if (alignment == SwingConstants.RIGHT || alignment == SwingConstants.TRAILING) {
            x += pageFormat.getImageableWidth() - width;
        } else if (alignment == SwingConstants.CENTER) {
            x += (pageFormat.getImageableWidth() - width) / 2;
        }
        g.drawString(text, (float) x, (float) baseline);
    }

    /** The page less the header and footer lines: the area the parts print in. */
    private PageFormat partFormat() {
        LineMetrics lm = FONT.getLineMetrics("Xg", FRC);
        double line = lm.getAscent() + lm.getDescent() + GAP;
        double top = header != null ? line : 0;
        double bottom = footer != null ? line : 0;
        Paper paper = new Paper();
        paper.setSize(pageFormat.getWidth(), pageFormat.getHeight());
        paper.setImageableArea(pageFormat.getImageableX(), pageFormat.getImageableY() + top,
                pageFormat.getImageableWidth(), Math.max(1.0, pageFormat.getImageableHeight() - top - bottom));
        PageFormat format = new PageFormat();
        format.setOrientation(PageFormat.PORTRAIT);
        format.setPaper(paper);
        return format;
    }

    /** Asks the source for its parts and counts the pages of each. */
    private void paginate() {
        if (pagePart != null) {
            return;
        }
        List<Integer> parts = new ArrayList<>();
        List<Integer> indexes = new ArrayList<>();
        PageFormat format = partFormat();
        BufferedImage scratch = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);
        for (int part = 0; partCount < 0 || part < partCount; part++) {
            Printable printable = source.getPagePrintable(part);
            if (printable == null) {
                if (partCount < 0) {
                    break;
                }
                continue;
            }
            for (int page = 0; page < MAX_PAGES_PER_PART; page++) {
                Graphics2D g = scratch.createGraphics();
                int result;
                try {
                    result = printable.print(g, format, page);
                } catch (PrinterException e) {
                    throw new IllegalStateException("part " + part + " cannot be laid out", e);
                } finally {
                    g.dispose();
                }
                if (result != PAGE_EXISTS) {
                    break;
                }
                parts.add(part);
                indexes.add(page);
            }
        }
        pagePart = parts;
        pageInPart = indexes;
    }

    private void checkPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + getNumberOfPages());
        }
    }
}
