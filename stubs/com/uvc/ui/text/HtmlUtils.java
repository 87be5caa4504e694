// Stand-in for the host framework (com.uvc): HTML text helpers.
package com.uvc.ui.text;

import com.uvc.ui.html.HtmlTagFinder;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import javax.swing.text.BadLocationException;
import javax.swing.text.html.HTML;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;

public final class HtmlUtils {

    private HtmlUtils() {
    }

    /** See HtmlTagFinder.indexOfTag. */
    public static int indexOfTag(String html, int from, boolean closing, boolean afterTag, HTML.Tag[] tags) {
        return HtmlTagFinder.indexOfTag(html, from, closing, afterTag, tags);
    }

    /**
     * html read by Swing's HTML parser and written out again: a complete, well-formed document that Swing's text
     * components show and print alike.
     * @param bodyOnly answer only what is inside the body element
     */
    public static String normalizeHtml(String html, boolean bodyOnly) {
        HTMLEditorKit kit = new HTMLEditorKit();
        HTMLDocument doc = (HTMLDocument) kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        StringWriter out = new StringWriter();
        try {
            kit.read(new StringReader(html), doc, 0);
            kit.write(out, doc, 0, doc.getLength());
        } catch (IOException | BadLocationException e) {
            throw new IllegalStateException("cannot read HTML", e);
        }
        String result = out.toString();
        if (!bodyOnly) {
            return result;
        }
        int start = indexOfTag(result, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});
        int end = indexOfTag(result, Math.max(start, 0), true, false, new HTML.Tag[]{HTML.Tag.BODY});
        return start < 0 || end < 0 ? result : result.substring(start, end).trim();
    }
}
