// Stand-in for the host framework (com.uvc): the styled editor kit of the detail (history) panes: paragraph indent, wrapping or not.
package com.uvc.ui;

import javax.swing.text.AbstractDocument;
import javax.swing.text.Document;
import javax.swing.text.Element;
import javax.swing.text.ParagraphView;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.View;
import javax.swing.text.ViewFactory;

public class DetailEditorKit extends StyledEditorKit {

    private final int indent;
    private final boolean wrap;

    /**
     * @param indent left indent of every paragraph, in points
     * @param wrap   wrap long lines (otherwise a line is as long as its text)
     */
    public DetailEditorKit(int indent, boolean wrap) {
        this.indent = indent;
        this.wrap = wrap;
    }

    @Override
    public Document createDefaultDocument() {
        Document doc = super.createDefaultDocument();
        if (indent != 0 && doc instanceof StyledDocument) {
            SimpleAttributeSet attrs = new SimpleAttributeSet();
            StyleConstants.setLeftIndent(attrs, indent);
            ((StyledDocument) doc).setParagraphAttributes(0, 1, attrs, false);
        }
        return doc;
    }

    @Override
    public ViewFactory getViewFactory() {
        ViewFactory base = super.getViewFactory();
        if (wrap) {
            return base;
        }
        return elem -> {
            if (AbstractDocument.ParagraphElementName.equals(elem.getName())) {
                return new ParagraphView(elem) {
                    @Override
                    protected void layout(int width, int height) {
                        super.layout(Short.MAX_VALUE, height);
                    }

                    @Override
                    public float getMinimumSpan(int axis) {
                        return super.getPreferredSpan(axis);
                    }
                };
            }
            return base.create(elem);
        };
    }
}
