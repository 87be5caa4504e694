// Stand-in for the print library (com.klg.jclass.page): the look of text (font, size, alignment, indent, tabs).
package com.klg.jclass.page;

import java.awt.Color;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JCTextStyle implements Cloneable {

    public static final int ALIGN_LEFT = 1;
    public static final int ALIGN_JUSTIFIED = 2;
    public static final int ALIGN_RIGHT = 3;
    public static final int ALIGN_CENTER = 4;

    /** A tab stop at which the following text starts. */
    public static final int TAB_LEFT = 1;
    /** A tab stop at which the following text ends. */
    public static final int TAB_RIGHT = 2;

    public static final JCTextStyle NORMAL = new JCTextStyle("Serif", 10.0, false).immutableStyle();
    public static final JCTextStyle BOLD = new JCTextStyle("Serif", 10.0, true).immutableStyle();
    public static final JCTextStyle HEADING_BOLD = new JCTextStyle("SansSerif", 12.0, true).immutableStyle();
    public static final JCTextStyle HEADING5 = new JCTextStyle("SansSerif", 11.0, true).immutableStyle();

    private String fontFamily;
    private double pointSize;
    private final boolean bold;
    private Color color = Color.BLACK;
    private int alignment = ALIGN_LEFT;
    private JCUnit.Measure rightIndent = new JCUnit.Measure(JCUnit.POINTS, 0);
    private List<Tab> tabs = new ArrayList<>();
    private boolean immutable;
    private Font font;

    private JCTextStyle(String fontFamily, double pointSize, boolean bold) {
        this.fontFamily = fontFamily;
        this.pointSize = pointSize;
        this.bold = bold;
    }

    private JCTextStyle immutableStyle() {
        immutable = true;
        return this;
    }

    /** A copy that can be changed, whether this style is immutable or not. */
    public Object clone() {
        JCTextStyle copy = new JCTextStyle(fontFamily, pointSize, bold);
        copy.color = color;
        copy.alignment = alignment;
        copy.rightIndent = rightIndent;
        copy.tabs = new ArrayList<>(tabs);
        return copy;
    }

    /** After this call every setter throws IllegalStateException. */
    public void makeImmutable() {
        immutable = true;
    }

    public void setFontFamily(String fontFamily) {
        checkMutable();
        this.fontFamily = fontFamily;
        font = null;
    }

    public void setPointSize(double pointSize) {
        checkMutable();
        this.pointSize = pointSize;
        font = null;
    }

    public void setRightIndent(JCUnit.Measure rightIndent) {
        checkMutable();
        this.rightIndent = rightIndent;
    }

    /** One of ALIGN_LEFT, ALIGN_JUSTIFIED, ALIGN_RIGHT, ALIGN_CENTER. */
    public void setAlignment(int alignment) {
        checkMutable();
        if (alignment < ALIGN_LEFT || alignment > ALIGN_CENTER) {
            throw new IllegalArgumentException("alignment " + alignment);
        }
        this.alignment = alignment;
    }

    /** Adds a tab stop of the given type (TAB_LEFT or TAB_RIGHT) at a distance from the frame's left edge. */
    public void addTab(int type, JCUnit.Measure position) {
        checkMutable();
        if (type != TAB_LEFT && type != TAB_RIGHT) {
            throw new IllegalArgumentException("tab type " + type);
        }
        tabs.add(new Tab(type, position.points()));
        tabs.sort((a, b) -> Double.compare(a.position, b.position));
    }

    private void checkMutable() {
        if (immutable) {
            throw new IllegalStateException("JCTextStyle is immutable");
        }
    }

    Font getFont() {
        if (font == null) {
            font = new Font(fontFamily, bold ? Font.BOLD : Font.PLAIN, 1).deriveFont((float) pointSize);
        }
        return font;
    }

    Color getColor() {
        return color;
    }

    int getAlignment() {
        return alignment;
    }

    double getRightIndentPoints() {
        return rightIndent.points();
    }

    List<Tab> getTabs() {
        return Collections.unmodifiableList(tabs);
    }

    public String toString() {
        return fontFamily + (bold ? " bold " : " ") + pointSize + "pt";
    }

    static final class Tab {
        final int type;
        final double position;

        Tab(int type, double position) {
            this.type = type;
            this.position = position;
        }
    }
}
