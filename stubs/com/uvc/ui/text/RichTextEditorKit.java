// Stand-in for the host framework (com.uvc): editor kit of the host's rich text (HTML), with its own style sheet.
package com.uvc.ui.text;

import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class RichTextEditorKit extends HTMLEditorKit {

    private final StyleSheet styles = new StyleSheet();

    public RichTextEditorKit() {
        super();
        styles.addStyleSheet(super.getStyleSheet());
    }

    /** The kit's own style sheet (on top of the shared HTML defaults), so rules added here stay with this kit. */
    @Override
    public StyleSheet getStyleSheet() {
        return styles;
    }
}
