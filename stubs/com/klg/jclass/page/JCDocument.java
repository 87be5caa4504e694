// Stand-in for the print library (com.klg.jclass.page): a document of pages; keeps what is laid out and draws it page by page (Pageable/Printable).
package com.klg.jclass.page;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;

public class JCDocument implements Pageable, Printable {

    private static final double HEADER_GAP = 6.0;

    private final PageFormat pageFormat;
    private final JCFrame body;
    private String header = "";
    private String footer = "";
    private Font headerFont = new Font("SansSerif", Font.PLAIN, 9);
    private Font footerFont = new Font("SansSerif", Font.PLAIN, 8);
    private boolean pageNumbers;
    private int firstPageNumber = 1;
    private int version;
    private int laidOutVersion = -1;
    private List<List<Layout.Drawable>> pages;

    public JCDocument(PageFormat pageFormat) {
        this.pageFormat = (PageFormat) pageFormat.clone();
        this.body = new JCFrame(this);
    }

    /** Text at the top of every page. */
    public void setHeader(String header, Font font) {
        this.header = header != null ? header : "";
        if (font != null) {
            this.headerFont = font;
        }
        changed();
    }

    /** Text at the bottom left of every page. */
    public void setFooter(String footer, Font font) {
        this.footer = footer != null ? footer : "";
        if (font != null) {
            this.footerFont = font;
        }
        changed();
    }

    /** Prints "Page n of m" at the bottom of every page, n counting from firstPageNumber. */
    public void setPageNumbers(boolean pageNumbers, int firstPageNumber) {
        this.pageNumbers = pageNumbers;
        this.firstPageNumber = firstPageNumber;
        changed();
    }

    public PageFormat getPageFormat() {
        return (PageFormat) pageFormat.clone();
    }

    // ---- Pageable / Printable ----

    public int getNumberOfPages() {
        return layout().size();
    }

    public PageFormat getPageFormat(int pageIndex) {
        checkPage(pageIndex);
        return getPageFormat();
    }

    public Printable getPrintable(int pageIndex) {
        checkPage(pageIndex);
        return this;
    }

    public int print(Graphics graphics, PageFormat format, int pageIndex) {
        List<List<Layout.Drawable>> laidOut = layout();
        if (pageIndex < 0 || pageIndex >= laidOut.size()) {
            return NO_SUCH_PAGE;
        }
        Graphics2D g = (Graphics2D) graphics.create();
        try {
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
            g.translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            double width = pageFormat.getImageableWidth();
            double height = pageFormat.getImageableHeight();
            if (!header.isEmpty()) {
                g.setFont(headerFont);
                g.setColor(Color.BLACK);
                g.drawString(header, 0f, headerFont.getLineMetrics(header, Layout.FRC).getAscent());
            }
            double footerTop = height - footerHeight();
            g.setFont(footerFont);
            g.setColor(Color.BLACK);
            LineMetrics fm = footerFont.getLineMetrics("Xg", Layout.FRC);
            if (!footer.isEmpty()) {
                g.drawString(footer, 0f, (float) (footerTop + HEADER_GAP + fm.getAscent()));
            }
            if (pageNumbers) {
                String number = "Page " + (firstPageNumber + pageIndex) + " of " + (firstPageNumber + laidOut.size() - 1);
                double w = Layout.advance(number, footerFont);
                g.drawString(number, (float) ((width - w) / 2), (float) (footerTop + HEADER_GAP + fm.getAscent()));
            }
            g.translate(0, headerHeight());
            g.clip(new Rectangle2D.Double(0, 0, bodyWidth(), bodyHeight()));
            for (Layout.Drawable d : laidOut.get(pageIndex)) {
                d.draw(g);
            }
        } finally {
            g.dispose();
        }
        return PAGE_EXISTS;
    }

    private void checkPage(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= getNumberOfPages()) {
            throw new IndexOutOfBoundsException("page " + pageIndex + " of " + getNumberOfPages());
        }
    }

    // ---- layout ----

    JCFrame body() {
        return body;
    }

    void changed() {
        version++;
    }

    double bodyWidth() {
        return pageFormat.getImageableWidth();
    }

    double bodyHeight() {
        return Math.max(1.0, pageFormat.getImageableHeight() - headerHeight() - footerHeight());
    }

    private double headerHeight() {
        if (header.isEmpty()) {
            return 0;
        }
        LineMetrics lm = headerFont.getLineMetrics(header, Layout.FRC);
        return lm.getAscent() + lm.getDescent() + HEADER_GAP;
    }

    private double footerHeight() {
        if (footer.isEmpty() && !pageNumbers) {
            return 0;
        }
        LineMetrics lm = footerFont.getLineMetrics("Xg", Layout.FRC);
        return lm.getAscent() + lm.getDescent() + HEADER_GAP;
    }

    /** The drawing operations of each page (at least one page), recomputed after every change. */
    private List<List<Layout.Drawable>> layout() {
        if (pages != null && laidOutVersion == version) {
            return pages;
        }
        Paginator p = new Paginator(bodyHeight());
        for (Layout.Block block : Layout.layoutFrame(body, bodyWidth())) {
            if (block instanceof Layout.PageBreakBlock) {
                p.breakPage();
            } else if (block instanceof Layout.LineBlock) {
                Layout.LineBlock line = (Layout.LineBlock) block;
                p.place(line.height, line.drawables);
            } else if (block instanceof Layout.GapBlock) {
                p.gap(((Layout.GapBlock) block).height);
            } else if (block instanceof Layout.TableBlock) {
                JCPageTable table = ((Layout.TableBlock) block).table;
                Layout.Unit header = Layout.layoutHeader(table);
                List<Layout.Unit> rows = Layout.layoutRows(table, false);
                double headerHeight = header != null ? header.height : 0;
                boolean headerPlaced = false;
                for (Layout.Unit row : rows) {
                    if (!p.fits(row.height + (headerPlaced ? 0 : headerHeight))) {
                        p.newPage();
                        headerPlaced = false;
                    }
                    int page = p.pageCount();
                    if (!headerPlaced && header != null) {
                        p.place(header.height, header.drawables);
                    }
                    p.place(row.height, row.drawables);
                    headerPlaced = p.pageCount() == page;
                }
                if (rows.isEmpty() && header != null) {
                    p.place(header.height, header.drawables);
                }
            }
        }
        pages = p.pages;
        laidOutVersion = version;
        return pages;
    }

    /** Puts units one below the other and starts a new page when one does not fit. */
    private static final class Paginator {
        private final double height;
        private final List<List<Layout.Drawable>> pages = new ArrayList<>();
        private List<Layout.Drawable> page = new ArrayList<>();
        private double y;
        private boolean pendingBreak;

        Paginator(double height) {
            this.height = height;
            pages.add(page);
        }

        int pageCount() {
            return pages.size();
        }

        boolean fits(double h) {
            return pendingBreak ? false : page.isEmpty() || y + h <= height;
        }

        void breakPage() {
            if (!page.isEmpty()) {
                pendingBreak = true;
            }
        }

        void newPage() {
            if (!page.isEmpty()) {
                page = new ArrayList<>();
                pages.add(page);
                y = 0;
            }
            pendingBreak = false;
        }

        void place(double h, List<Layout.Drawable> drawables) {
            if (!fits(h)) {
                newPage();
            }
            page.add(new Layout.Group(0, y, drawables));
            y += h;
        }

        void gap(double h) {
            if (!page.isEmpty() && !pendingBreak) {
                y += h;
            }
        }
    }

    /** The body as plain text: lines end with a new line, table rows are lines with cells separated by " | ". */
    public String toString() {
        return body.toString();
    }
}
