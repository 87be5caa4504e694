// Stand-in for the print library (com.klg.jclass.page): how a line (a table border) is drawn.
package com.klg.jclass.page;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Stroke;

public class JCDrawStyle implements Cloneable {

    public static final JCDrawStyle LINE = new JCDrawStyle(0.5, Color.BLACK, true);
    public static final JCDrawStyle LINE_2POINT = new JCDrawStyle(2.0, Color.BLACK, true);

    private final double lineWidth;
    private Color foregroundColor;
    private boolean immutable;

    private JCDrawStyle(double lineWidth, Color foregroundColor, boolean immutable) {
        this.lineWidth = lineWidth;
        this.foregroundColor = foregroundColor;
        this.immutable = immutable;
    }

    /** A copy that can be changed. */
    public Object clone() {
        return new JCDrawStyle(lineWidth, foregroundColor, false);
    }

    public void setForegroundColor(Color color) {
        if (immutable) {
            throw new IllegalStateException("JCDrawStyle is immutable");
        }
        this.foregroundColor = color;
    }

    Color getForegroundColor() {
        return foregroundColor;
    }

    double getLineWidth() {
        return lineWidth;
    }

    Stroke getStroke() {
        return new BasicStroke((float) lineWidth);
    }
}
