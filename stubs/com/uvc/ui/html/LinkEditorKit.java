// Stand-in for the host framework (com.uvc): the HTML editor kit of item detail panes: scaled fonts, followable links, and a note of references to attachments.
package com.uvc.ui.html;

import com.uvc.ui.ThreadPool;
import java.awt.Component;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import javax.swing.JEditorPane;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;

public class LinkEditorKit extends HTMLEditorKit {

    /** Set when the last document read refers to attachments ("cid:" sources) that were not supplied. */
    public boolean needsAttachments;
    /** The attachments of the item shown, supplied by the caller once they are loaded; null until then. */
    public Object attachments;

    private final StyleSheet styles = new StyleSheet();
    private HyperlinkListener linkListener;
    private boolean editable;

    public LinkEditorKit() {
        styles.addStyleSheet(super.getStyleSheet());
    }

    @Override
    public StyleSheet getStyleSheet() {
        return styles;
    }

    /** Draws the text at scale times the normal size. */
    public void setScale(float scale) {
        styles.addRule("body { font-size: " + Math.round(12 * scale) + "pt; }");
    }

    /**
     * @param linkListener gets the clicks on links, may be null
     * @param owner        the component that shows the documents
     * @param pool         worker threads of the application
     * @param editable     whether the panes using this kit are editable
     * @param restricted   sandbox: links are not followed
     */
    public void configure(HyperlinkListener linkListener, Component owner, ThreadPool pool, boolean editable,
                          boolean restricted) {
        this.linkListener = restricted ? null : linkListener;
        this.editable = editable;
    }

    /** Forgets what the last document needed, before another one is read. */
    public void reset() {
        needsAttachments = false;
    }

    @Override
    public void install(JEditorPane pane) {
        super.install(pane);
        pane.setEditable(editable);
        if (linkListener != null) {
            pane.addHyperlinkListener(linkListener);
        }
    }

    @Override
    public void deinstall(JEditorPane pane) {
        if (linkListener != null) {
            pane.removeHyperlinkListener(linkListener);
        }
        super.deinstall(pane);
    }

    @Override
    public void read(Reader in, Document doc, int pos) throws IOException, BadLocationException {
        StringWriter text = new StringWriter();
        in.transferTo(text);
        String html = text.toString();
        if (attachments == null && html.toLowerCase().contains("cid:")) {
            needsAttachments = true;
        }
        super.read(new StringReader(html), doc, pos);
    }
}
