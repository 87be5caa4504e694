// Stand-in for the print library (com.klg.jclass.page): breaks frames into lines and tables into rows, and the drawing operations of a page.
package com.klg.jclass.page;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.font.FontRenderContext;
import java.awt.font.LineMetrics;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class Layout {

    static final FontRenderContext FRC = new FontRenderContext(null, true, true);
    private static final double DEFAULT_TAB = 36.0;

    private Layout() {
    }

    // ---- drawing operations ----

    interface Drawable {
        void draw(Graphics2D g);
    }

    static final class Text implements Drawable {
        final double x;
        final double baseline;
        final Font font;
        final Color color;
        final String text;

        Text(double x, double baseline, Font font, Color color, String text) {
            this.x = x;
            this.baseline = baseline;
            this.font = font;
            this.color = color;
            this.text = text;
        }

        public void draw(Graphics2D g) {
            g.setFont(font);
            g.setColor(color);
            g.drawString(text, (float) x, (float) baseline);
        }
    }

    static final class Picture implements Drawable {
        final double x;
        final double y;
        final int width;
        final int height;
        final Image image;

        Picture(double x, double y, int width, int height, Image image) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.image = image;
        }

        public void draw(Graphics2D g) {
            AffineTransform at = AffineTransform.getTranslateInstance(x, y);
            int iw = image.getWidth(null);
            int ih = image.getHeight(null);
            if (iw > 0 && ih > 0) {
                at.scale((double) width / iw, (double) height / ih);
            }
            g.drawImage(image, at, null);
        }
    }

    static final class Rule implements Drawable {
        final double x1;
        final double y1;
        final double x2;
        final double y2;
        final JCDrawStyle style;

        Rule(double x1, double y1, double x2, double y2, JCDrawStyle style) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
            this.style = style;
        }

        public void draw(Graphics2D g) {
            g.setStroke(style.getStroke());
            g.setColor(style.getForegroundColor());
            g.draw(new Line2D.Double(x1, y1, x2, y2));
        }
    }

    static final class Fill implements Drawable {
        final Rectangle2D rect;
        final Color color;

        Fill(double x, double y, double w, double h, Color color) {
            this.rect = new Rectangle2D.Double(x, y, w, h);
            this.color = color;
        }

        public void draw(Graphics2D g) {
            g.setColor(color);
            g.fill(rect);
        }
    }

    /** Drawables moved by (dx, dy). */
    static final class Group implements Drawable {
        final double dx;
        final double dy;
        final List<Drawable> items;

        Group(double dx, double dy, List<Drawable> items) {
            this.dx = dx;
            this.dy = dy;
            this.items = items;
        }

        public void draw(Graphics2D g) {
            AffineTransform saved = g.getTransform();
            g.translate(dx, dy);
            for (Drawable d : items) {
                d.draw(g);
            }
            g.setTransform(saved);
        }
    }

    // ---- frames: lines, gaps, tables, page breaks ----

    abstract static class Block {
    }

    static final class LineBlock extends Block {
        final double height;
        final List<Drawable> drawables;

        LineBlock(double height, List<Drawable> drawables) {
            this.height = height;
            this.drawables = drawables;
        }
    }

    static final class GapBlock extends Block {
        final double height;

        GapBlock(double height) {
            this.height = height;
        }
    }

    static final class TableBlock extends Block {
        final JCPageTable table;

        TableBlock(JCPageTable table) {
            this.table = table;
        }
    }

    static final class PageBreakBlock extends Block {
    }

    static List<Block> layoutFrame(JCFrame frame, double width) {
        List<Block> out = new ArrayList<>();
        LineBuilder line = new LineBuilder(width, out);
        for (JCFrame.Item item : frame.items) {
            if (item instanceof JCFrame.TextRun) {
                JCFrame.TextRun run = (JCFrame.TextRun) item;
                line.addText(run.style, run.text);
            } else if (item instanceof JCFrame.ImageRun) {
                JCFrame.ImageRun run = (JCFrame.ImageRun) item;
                line.addImage(run.style, run.image, run.width, run.height);
            } else if (item instanceof JCFrame.LineBreak) {
                line.lineBreak(((JCFrame.LineBreak) item).style);
            } else if (item instanceof JCFrame.ParagraphBreak) {
                line.finishLine();
                out.add(new GapBlock(lineHeight(((JCFrame.ParagraphBreak) item).style) / 2));
            } else if (item instanceof JCFrame.TableRef) {
                line.finishLine();
                out.add(new TableBlock(((JCFrame.TableRef) item).table));
            } else if (item instanceof JCFrame.PageBreak) {
                line.finishLine();
                out.add(new PageBreakBlock());
            }
        }
        line.finishLine();
        return out;
    }

    /** The height of a frame's lines and gaps. */
    static double frameHeight(JCFrame frame, double width) {
        double height = 0;
        for (Block block : layoutFrame(frame, width)) {
            if (block instanceof LineBlock) {
                height += ((LineBlock) block).height;
            } else if (block instanceof GapBlock) {
                height += ((GapBlock) block).height;
            }
        }
        return height;
    }

    static double lineHeight(JCTextStyle style) {
        LineMetrics lm = style.getFont().getLineMetrics("Xg", FRC);
        return lm.getAscent() + lm.getDescent() + lm.getLeading();
    }

    static double advance(String text, Font font) {
        return text.isEmpty() ? 0 : font.getStringBounds(text, FRC).getWidth();
    }

    private static final class Piece {
        final JCTextStyle style;
        final String text;
        final Image image;
        final int imageWidth;
        final int imageHeight;
        final double width;
        final double trimmedWidth;
        final double ascent;
        final double descent;
        final double leading;
        double x;

        Piece(JCTextStyle style, String text) {
            Font font = style.getFont();
            LineMetrics lm = font.getLineMetrics(text, FRC);
            this.style = style;
            this.text = text;
            this.image = null;
            this.imageWidth = 0;
            this.imageHeight = 0;
            this.width = advance(text, font);
            this.trimmedWidth = advance(text.stripTrailing(), font);
            this.ascent = lm.getAscent();
            this.descent = lm.getDescent();
            this.leading = lm.getLeading();
        }

        Piece(JCTextStyle style, Image image, int imageWidth, int imageHeight) {
            this.style = style;
            this.text = null;
            this.image = image;
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            this.width = imageWidth;
            this.trimmedWidth = imageWidth;
            this.ascent = imageHeight;
            this.descent = 0;
            this.leading = 0;
        }
    }

    /** Places words, tabs and images on lines of a given width; wraps at spaces. */
    private static final class LineBuilder {
        private final double width;
        private final List<Block> out;
        private final List<Piece> pieces = new ArrayList<>();
        private double x;
        private JCTextStyle lineStyle;
        private int segmentStart = -1;
        private double segmentStartX;
        private double segmentEnd;

        LineBuilder(double width, List<Block> out) {
            this.width = width;
            this.out = out;
        }

        private double available(JCTextStyle style) {
            JCTextStyle s = lineStyle != null ? lineStyle : style;
            return Math.max(1.0, width - s.getRightIndentPoints());
        }

        void addText(JCTextStyle style, String text) {
            String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
            for (int l = 0; l < lines.length; l++) {
                if (l > 0) {
                    lineBreak(style);
                }
                addLine(style, lines[l]);
            }
        }

        private void addLine(JCTextStyle style, String s) {
            int i = 0;
            int n = s.length();
            while (i < n) {
                char c = s.charAt(i);
                if (c == '\t') {
                    tab(style);
                    i++;
                    continue;
                }
                int j = i;
                if (c == ' ') {
                    while (j < n && s.charAt(j) == ' ') {
                        j++;
                    }
                } else {
                    while (j < n && s.charAt(j) != ' ' && s.charAt(j) != '\t') {
                        j++;
                    }
                    while (j < n && s.charAt(j) == ' ') {
                        j++;
                    }
                }
                word(style, s.substring(i, j));
                i = j;
            }
        }

        private void word(JCTextStyle style, String token) {
            Font font = style.getFont();
            double trimmed = advance(token.stripTrailing(), font);
            if (x + trimmed > available(style) && !pieces.isEmpty()) {
                finishLine();
                if (token.isBlank()) {
                    return;
                }
            }
            String rest = token;
            while (advance(rest.stripTrailing(), font) > available(style) - x) {
                int fit = fitChars(rest, font, available(style) - x);
                if (fit == 0) {
                    if (pieces.isEmpty() && x == 0) {
                        fit = 1;
                    } else {
                        finishLine();
                        continue;
                    }
                }
                addPiece(new Piece(style, rest.substring(0, fit)));
                rest = rest.substring(fit);
                finishLine();
                if (rest.isBlank()) {
                    return;
                }
            }
            addPiece(new Piece(style, rest));
        }

        private static int fitChars(String s, Font font, double room) {
            int k = 0;
            while (k < s.length() && advance(s.substring(0, k + 1), font) <= room) {
                k++;
            }
            return k;
        }

        void addImage(JCTextStyle style, Image image, int w, int h) {
            if (x + w > available(style) && !pieces.isEmpty()) {
                finishLine();
            }
            addPiece(new Piece(style, image, w, h));
        }

        private void tab(JCTextStyle style) {
            closeSegment();
            JCTextStyle.Tab stop = null;
            for (JCTextStyle.Tab t : style.getTabs()) {
                if (t.position > x + 0.001) {
                    stop = t;
                    break;
                }
            }
            if (stop != null && stop.type == JCTextStyle.TAB_RIGHT) {
                segmentStart = pieces.size();
                segmentStartX = x;
                segmentEnd = stop.position;
            } else {
                x = stop != null ? stop.position : (Math.floor(x / DEFAULT_TAB) + 1) * DEFAULT_TAB;
            }
        }

        /** Moves the text after a right tab so that it ends at the tab stop. */
        private void closeSegment() {
            if (segmentStart < 0) {
                return;
            }
            if (pieces.size() > segmentStart) {
                Piece last = pieces.get(pieces.size() - 1);
                double shift = segmentEnd - (last.x + last.trimmedWidth);
                if (shift > 0) {
                    for (int k = segmentStart; k < pieces.size(); k++) {
                        pieces.get(k).x += shift;
                    }
                    x += shift;
                }
            } else {
                x = Math.max(x, segmentEnd);
            }
            segmentStart = -1;
        }

        private void addPiece(Piece piece) {
            if (pieces.isEmpty()) {
                lineStyle = piece.style;
            }
            piece.x = x;
            pieces.add(piece);
            x += piece.width;
        }

        void lineBreak(JCTextStyle style) {
            if (pieces.isEmpty()) {
                out.add(new LineBlock(lineHeight(style), Collections.emptyList()));
                reset();
            } else {
                finishLine();
            }
        }

        void finishLine() {
            closeSegment();
            if (pieces.isEmpty()) {
                reset();
                return;
            }
            double ascent = 0;
            double descent = 0;
            double leading = 0;
            for (Piece p : pieces) {
                ascent = Math.max(ascent, p.ascent);
                descent = Math.max(descent, p.descent);
                leading = Math.max(leading, p.leading);
            }
            Piece last = pieces.get(pieces.size() - 1);
            double lineWidth = last.x + last.trimmedWidth;
            double avail = available(lineStyle);
            double shift = 0;
            if (lineStyle.getAlignment() == JCTextStyle.ALIGN_RIGHT) {
                shift = avail - lineWidth;
            } else if (lineStyle.getAlignment() == JCTextStyle.ALIGN_CENTER) {
                shift = (avail - lineWidth) / 2;
            }
            shift = Math.max(0, shift);
            List<Drawable> drawables = new ArrayList<>(pieces.size());
            for (Piece p : pieces) {
                if (p.image != null) {
                    drawables.add(new Picture(p.x + shift, ascent - p.imageHeight, p.imageWidth, p.imageHeight, p.image));
                } else {
                    drawables.add(new Text(p.x + shift, ascent, p.style.getFont(), p.style.getColor(), p.text));
                }
            }
            out.add(new LineBlock(ascent + descent + leading, drawables));
            reset();
        }

        private void reset() {
            pieces.clear();
            x = 0;
            lineStyle = null;
            segmentStart = -1;
        }
    }

    // ---- tables: units of rows that stay together on a page ----

    static final class Unit {
        final double height;
        final List<Drawable> drawables;

        Unit(double height, List<Drawable> drawables) {
            this.height = height;
            this.drawables = drawables;
        }
    }

    /** The header rows as one unit (with the header border under them), or null when the table has none. */
    static Unit layoutHeader(JCPageTable table) {
        JCPageTable headers = table.getHeaders();
        if (headers == null || headers.getRowCount() == 0) {
            return null;
        }
        List<Drawable> drawables = new ArrayList<>();
        double y = 0;
        for (Unit unit : layoutRows(headers, true)) {
            drawables.add(new Group(0, y, unit.drawables));
            y += unit.height;
        }
        if (table.getHeaderBorder() != null) {
            drawables.add(new Rule(0, y, table.totalWidth(), y, table.getHeaderBorder()));
        }
        return new Unit(y, drawables);
    }

    /** The rows of a table; rows joined by a span make one unit. */
    static List<Unit> layoutRows(JCPageTable t, boolean header) {
        int rowCount = t.getRowCount();
        int columnCount = t.getColumnCount();
        double[] colX = new double[columnCount + 1];
        for (int c = 0; c < columnCount; c++) {
            colX[c + 1] = colX[c] + t.columnWidth(c);
        }
        double top = t.topMarginOf();
        double pad = JCPageTable.CELL_PADDING;
        double minHeight = top + lineHeight(t.defaultTextStyleOf()) + pad;
        List<List<List<Block>>> content = new ArrayList<>();
        double[] rowHeight = new double[rowCount];
        double[][] cellHeight = new double[rowCount][columnCount];
        for (int r = 0; r < rowCount; r++) {
            rowHeight[r] = minHeight;
            List<List<Block>> rowContent = new ArrayList<>();
            for (int c = 0; c < columnCount; c++) {
                List<Block> blocks = Collections.emptyList();
                JCFrame frame = t.isCovered(r, c) ? null : t.frameAt(r, c);
                double h = 0;
                if (frame != null) {
                    blocks = layoutFrame(frame, t.cellInnerWidth(r, c));
                    for (Block b : blocks) {
                        h += b instanceof LineBlock ? ((LineBlock) b).height : b instanceof GapBlock ? ((GapBlock) b).height : 0;
                    }
                }
                cellHeight[r][c] = top + h + pad;
                int[] span = t.spanAt(r, c);
                if ((span == null || span[0] == 1) && !t.isCovered(r, c)) {
                    rowHeight[r] = Math.max(rowHeight[r], cellHeight[r][c]);
                }
                rowContent.add(blocks);
            }
            content.add(rowContent);
        }
        for (int r = 0; r < rowCount; r++) {
            for (int c = 0; c < columnCount; c++) {
                int[] span = t.spanAt(r, c);
                if (span != null && span[0] > 1) {
                    double sum = 0;
                    for (int k = r; k < r + span[0]; k++) {
                        sum += rowHeight[k];
                    }
                    if (cellHeight[r][c] > sum) {
                        rowHeight[r + span[0] - 1] += cellHeight[r][c] - sum;
                    }
                }
            }
        }
        JCDrawStyle borders = t.bordersOf();
        Color background = header && t.getTableStyle() != null ? t.getTableStyle().getHeaderBackground() : null;
        List<Unit> units = new ArrayList<>();
        int r = 0;
        while (r < rowCount) {
            int end = r + 1;
            for (int k = r; k < end; k++) {
                for (int c = 0; c < columnCount; c++) {
                    int[] span = t.spanAt(k, c);
                    if (span != null) {
                        end = Math.max(end, k + span[0]);
                    }
                }
            }
            double[] rowY = new double[end - r + 1];
            for (int k = r; k < end; k++) {
                rowY[k - r + 1] = rowY[k - r] + rowHeight[k];
            }
            List<Drawable> fills = new ArrayList<>();
            List<Drawable> texts = new ArrayList<>();
            List<Drawable> lines = new ArrayList<>();
            for (int k = r; k < end; k++) {
                for (int c = 0; c < columnCount; c++) {
                    if (t.isCovered(k, c)) {
                        continue;
                    }
                    int[] span = t.spanAt(k, c);
                    int rs = span != null ? span[0] : 1;
                    int cs = span != null ? span[1] : 1;
                    double x = colX[c];
                    double w = colX[c + cs] - colX[c];
                    double y = rowY[k - r];
                    double h = rowY[k - r + rs] - y;
                    if (background != null) {
                        fills.add(new Fill(x, y, w, h, background));
                    }
                    double ty = y + top;
                    for (Block b : content.get(k).get(c)) {
                        if (b instanceof LineBlock) {
                            texts.add(new Group(x + pad, ty, ((LineBlock) b).drawables));
                            ty += ((LineBlock) b).height;
                        } else if (b instanceof GapBlock) {
                            ty += ((GapBlock) b).height;
                        }
                    }
                    if (borders != null) {
                        lines.add(new Rule(x, y, x + w, y, borders));
                        lines.add(new Rule(x, y + h, x + w, y + h, borders));
                        lines.add(new Rule(x, y, x, y + h, borders));
                        lines.add(new Rule(x + w, y, x + w, y + h, borders));
                    }
                }
            }
            List<Drawable> all = new ArrayList<>(fills);
            all.addAll(texts);
            all.addAll(lines);
            units.add(new Unit(rowY[end - r], all));
            r = end;
        }
        return units;
    }
}
