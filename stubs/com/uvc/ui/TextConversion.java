// Stand-in for the host framework (com.uvc): converts RTF and plain text into the host's rich text (HTML).
package com.uvc.ui;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.EditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public final class TextConversion {

    private TextConversion() {
    }

    /** RTF text as written by kit (an HTML kit gives HTML with the RTF's styles). */
    public static String convertRtf(String rtf, EditorKit kit) {
        DefaultStyledDocument doc = new DefaultStyledDocument();
        StringWriter out = new StringWriter();
        try {
            new RTFEditorKit().read(new StringReader(rtf), doc, 0);
            kit.write(out, doc, 0, doc.getLength());
        } catch (IOException | BadLocationException e) {
            throw new IllegalArgumentException("Cannot convert the RTF text", e);
        }
        return out.toString();
    }

    /** Plain text as HTML (style: CSS for the document, or null; linkify: web addresses become links). */
    public static String convertPlainText(String text, String style, boolean linkify) {
        return RichTextPane.toHtml(text, style, linkify);
    }
}
