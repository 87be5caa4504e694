// Stand-in for the host framework (com.uvc): text pane for the host's rich text (HTML, RTF or plain), with links and scroll control.
package com.uvc.ui;

import com.uvc.core.AbstractApplication;
import com.uvc.utils.UVCLogger;
import java.awt.*;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.io.StringReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

public class RichTextPane extends JTextPane {

    private static final Pattern URL = Pattern.compile("(https?://|www\\.|mailto:)[^\\s<>\"]+");

    private AbstractApplication application;
    private final ScrollHandler scrollHandler = new ScrollHandler();
    private HyperlinkListener linkListener;

    public RichTextPane() {
        super();
        getDocument().addDocumentListener(scrollHandler);
        addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof javax.swing.text.Document)
                ((javax.swing.text.Document) e.getOldValue()).removeDocumentListener(scrollHandler);
            if (e.getNewValue() instanceof javax.swing.text.Document)
                ((javax.swing.text.Document) e.getNewValue()).addDocumentListener(scrollHandler);
        });
    }

    /** The application whose mail program takes mailto: links. */
    public void setApplication(AbstractApplication application) {
        this.application = application;
    }

    public ScrollHandler getScrollHandler() {
        return scrollHandler;
    }

    /** Whether clicking a link opens it (web links in the browser, mailto: links in the mail program). */
    public void setLinkHandling(boolean enabled) {
        if (enabled && linkListener == null) {
            linkListener = this::openLink;
            addHyperlinkListener(linkListener);
        } else if (!enabled && linkListener != null) {
            removeHyperlinkListener(linkListener);
            linkListener = null;
        }
    }

    /** Whether links to local files are refused (see NotesEditorPane). */
    protected boolean isLinkAllowed(String link) {
        return true;
    }

    private void openLink(HyperlinkEvent e) {
        if (e.getEventType() != HyperlinkEvent.EventType.ACTIVATED)
            return;
        String link = e.getURL() != null ? e.getURL().toString() : e.getDescription();
        if (link == null || !isLinkAllowed(link))
            return;
        if (link.startsWith("mailto:") && application != null) {
            application.getBrowserHandler().sendMail(null, link.substring("mailto:".length()), "", "", false, true);
            return;
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
            return;
        try {
            Desktop.getDesktop().browse(new URI(link.startsWith("www.") ? "http://" + link : link));
        } catch (IOException | URISyntaxException ex) {
            UVCLogger.log(ex, "Cannot open link " + link, false);
        }
    }

    /** With rich editing the keys Ctrl+B, Ctrl+I and Ctrl+U switch bold, italic and underline. */
    public void setRichEditing(boolean rich) {
        int mask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        InputMap keys = getInputMap();
        if (rich) {
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_B, mask), "font-bold");
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask), "font-italic");
            keys.put(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask), "font-underline");
            getActionMap().put("font-bold", new StyledEditorKit.BoldAction());
            getActionMap().put("font-italic", new StyledEditorKit.ItalicAction());
            getActionMap().put("font-underline", new StyledEditorKit.UnderlineAction());
        } else {
            keys.remove(KeyStroke.getKeyStroke(KeyEvent.VK_B, mask));
            keys.remove(KeyStroke.getKeyStroke(KeyEvent.VK_I, mask));
            keys.remove(KeyStroke.getKeyStroke(KeyEvent.VK_U, mask));
        }
    }

    /** Shows the text: HTML and RTF are read as such, anything else as plain text. */
    public void setContent(String content) {
        String text = content == null ? "" : content;
        if (isHtml(text))
            setEditorKit(new HTMLEditorKit());
        else if (isRtf(text))
            setEditorKit(new RTFEditorKit());
        else
            setEditorKit(new StyledEditorKit());
        read(text);
    }

    /** Shows content with the given kit; when content is empty, plainText is shown (converted to the kit's format). */
    public void setContent(String content, String plainText, EditorKit kit) {
        if (kit != null && getEditorKit() != kit)
            setEditorKit(kit);
        String text = content;
        if (text == null || text.isEmpty())
            text = plainText == null ? "" : (getEditorKit() instanceof HTMLEditorKit ? toHtml(plainText, null, true) : plainText);
        else if (getEditorKit() instanceof HTMLEditorKit && !isHtml(text))
            text = isRtf(text) ? TextConversion.convertRtf(text, new HTMLEditorKit()) : toHtml(text, null, true);
        read(text);
    }

    private void read(String text) {
        EditorKit kit = getEditorKit();
        javax.swing.text.Document doc = kit.createDefaultDocument();
        doc.putProperty("IgnoreCharsetDirective", Boolean.TRUE);
        try {
            kit.read(new StringReader(text), doc, 0);
        } catch (IOException | BadLocationException e) {
            throw new IllegalArgumentException("Cannot read the text with " + kit.getClass().getName(), e);
        }
        setDocument(doc);
        setCaretPosition(0);
    }

    static boolean isHtml(String text) {
        return text.toLowerCase().contains("<html");
    }

    static boolean isRtf(String text) {
        return text.trim().startsWith("{\\rtf");
    }

    /** Plain text as an HTML document: special characters escaped, line breaks kept, and with linkify web addresses as links. */
    public static String toHtml(String text, String style, boolean linkify) {
        StringBuilder body = new StringBuilder();
        String escaped = (text == null ? "" : text).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
        if (linkify) {
            Matcher m = URL.matcher(escaped);
            int last = 0;
            while (m.find()) {
                body.append(escaped, last, m.start());
                String href = m.group().startsWith("www.") ? "http://" + m.group() : m.group();
                body.append("<a href=\"").append(href).append("\">").append(m.group()).append("</a>");
                last = m.end();
            }
            body.append(escaped.substring(last));
        } else {
            body.append(escaped);
        }
        String html = body.toString().replace("\r\n", "\n").replace("\n", "<br>\n");
        return "<html><head>" + (style != null ? "<style>" + style + "</style>" : "") + "</head><body>" + html
                + "</body></html>";
    }

    /** An HTML document reduced to its body, in a plain document frame (head, scripts and styles dropped). */
    public static String wrapBody(String html) {
        String lower = html.toLowerCase();
        int start = lower.indexOf("<body");
        start = start < 0 ? 0 : lower.indexOf('>', start) + 1;
        int end = lower.lastIndexOf("</body>");
        if (end < start)
            end = html.length();
        String body = html.substring(start, end);
        if (lower.indexOf("<body") < 0) {
            int h = lower.indexOf("<html");
            if (h >= 0)
                body = html.substring(lower.indexOf('>', h) + 1, lower.lastIndexOf("</html>") > h ? lower.lastIndexOf("</html>") : html.length());
        }
        return "<html><head></head><body>" + body + "</body></html>";
    }

    /** Keeps the pane's view at a position; while active the view follows the end of the text as it grows. */
    public final class ScrollHandler implements DocumentListener {

        private boolean active;

        public void setActive(boolean active) {
            this.active = active;
            if (active)
                setPosition(getDocument().getLength());
        }

        public void insertUpdate(DocumentEvent e) {
            if (active)
                SwingUtilities.invokeLater(() -> setPosition(getDocument().getLength()));
        }

        public void removeUpdate(DocumentEvent e) {
            insertUpdate(e);
        }

        public void changedUpdate(DocumentEvent e) {
            insertUpdate(e);
        }

        /** Scrolls the view so that the text offset is visible. */
        public void setPosition(int offset) {
            int pos = Math.max(0, Math.min(offset, getDocument().getLength()));
            setCaretPosition(pos);
            try {
                java.awt.geom.Rectangle2D r = modelToView2D(pos);
                if (r != null)
                    scrollRectToVisible(r.getBounds());
            } catch (BadLocationException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
