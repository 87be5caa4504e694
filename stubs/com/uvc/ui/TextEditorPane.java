// Stand-in for the host framework (com.uvc): text pane that shows the host's rich text (HTML, RTF or plain).
package com.uvc.ui;

public class TextEditorPane extends RichTextPane {

    public TextEditorPane() {
        super();
    }
}
