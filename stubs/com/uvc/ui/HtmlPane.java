// Stand-in for the host framework (com.uvc): a read-only pane that shows HTML.
package com.uvc.ui;

import javax.swing.JEditorPane;

public class HtmlPane extends JEditorPane {

    public HtmlPane() {
        super("text/html", "");
        setEditable(false);
    }

    /** Shows html (plain text is shown as it is). */
    public void setHtml(String html) {
        setText(html == null ? "" : html);
        setCaretPosition(0);
    }
}
