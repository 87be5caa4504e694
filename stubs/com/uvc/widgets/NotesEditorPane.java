// Stand-in for the host framework (com.uvc): the rich notes editor: content, modified flag, Edit/Format menus, toolbar buttons, spell check, printing.
package com.uvc.widgets;

import com.uvc.core.SpellCheck;
import com.uvc.printing.TextPanePrintable;
import com.uvc.ui.RichTextPane;
import com.uvc.widgets.editor.NotesEditorKit;
import java.awt.*;
import java.awt.print.Printable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.swing.*;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.EditorKit;
import javax.swing.text.StyledEditorKit;

public class NotesEditorPane extends RichTextPane {

    private static final Pattern WORD = Pattern.compile("\\p{L}+");

    private boolean modified;
    private SpellCheck spellCheck;
    private Component parentFrame;
    private Font printFont;
    private final List<Action> actions = new ArrayList<>();
    private final List<JComponent> toolbar = new ArrayList<>();
    private final DefaultHighlighter.DefaultHighlightPainter misspelled =
            new DefaultHighlighter.DefaultHighlightPainter(new Color(255, 200, 200));

    public NotesEditorPane() {
        super();
        DocumentListener changes = new DocumentListener() {
            public void insertUpdate(DocumentEvent e) {
                changed();
            }

            public void removeUpdate(DocumentEvent e) {
                changed();
            }

            public void changedUpdate(DocumentEvent e) {
                changed();
            }
        };
        getDocument().addDocumentListener(changes);
        addPropertyChangeListener("document", e -> {
            if (e.getOldValue() instanceof javax.swing.text.Document)
                ((javax.swing.text.Document) e.getOldValue()).removeDocumentListener(changes);
            if (e.getNewValue() instanceof javax.swing.text.Document)
                ((javax.swing.text.Document) e.getNewValue()).addDocumentListener(changes);
        });
    }

    private void changed() {
        modified = true;
        if (spellCheck != null)
            SwingUtilities.invokeLater(this::markMisspelled);
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /** textFont: the font of the notes; printFont: the font they are printed in (null: the same). */
    public void setFonts(Font textFont, Font printFont) {
        setFont(textFont);
        this.printFont = printFont;
    }

    /** Words the spell checker does not know are highlighted. */
    public void setSpellChecker(SpellCheck spellCheck) {
        this.spellCheck = spellCheck;
        markMisspelled();
    }

    private void markMisspelled() {
        getHighlighter().removeAllHighlights();
        if (spellCheck == null)
            return;
        try {
            String text = getDocument().getText(0, getDocument().getLength());
            Matcher m = WORD.matcher(text);
            while (m.find()) {
                if (!spellCheck.isCorrect(m.group()))
                    getHighlighter().addHighlight(m.start(), m.end(), misspelled);
            }
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The window that the editor's dialogs belong to, and the component their glass pane covers. */
    public void setParentFrame(Component frame, Component glassPaneParent) {
        this.parentFrame = frame;
    }

    @Override
    protected boolean isLinkAllowed(String link) {
        return !(getEditorKit() instanceof NotesEditorKit && ((NotesEditorKit) getEditorKit()).isSandboxRestricted()
                && link.startsWith("file:"));
    }

    /** Shows notes (rich text) with the kit; plain text is shown when there are no notes. Not marked modified. */
    public void setContent(String notes, String plainText, NotesEditorKit kit) {
        super.setContent(notes, plainText, kit);
        modified = false;
    }

    /** The notes as rich text (plain: as plain text). */
    public String getContent(boolean plain) {
        if (!plain)
            return getText();
        try {
            return getDocument().getText(0, getDocument().getLength());
        } catch (BadLocationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The notes as rich text; when longer than maxLength (above 0) the plain text is cut to fit and kept as rich text. */
    public String getContent(int maxLength) {
        String content = getText();
        if (maxLength <= 0 || content.length() <= maxLength)
            return content;
        String plain = getContent(true);
        String cut = toHtml(plain, null, false);
        int keep = plain.length();
        while (cut.length() > maxLength && keep > 0) {
            keep -= Math.max(1, cut.length() - maxLength);
            cut = toHtml(plain.substring(0, Math.max(0, keep)), null, false);
        }
        return cut;
    }

    /** A printable of text read with kit (null: this pane's kit) at the page width; printWhenEmpty: print a page for no text. */
    public Printable createPrintable(EditorKit kit, String text, boolean printWhenEmpty) {
        return createPrintable(null, kit, text, printWhenEmpty);
    }

    /** The same, with the pane above (when not null) printed first and the text following it. */
    public Printable createPrintable(JEditorPane above, EditorKit kit, String text, boolean printWhenEmpty) {
        if (kit != null && getEditorKit() != kit)
            setEditorKit(kit);
        setText(text);
        if (printFont != null)
            setFont(printFont);
        return new TextPanePrintable(above, this, printWhenEmpty);
    }

    private Action register(Action a, String name) {
        a.putValue(Action.NAME, name);
        actions.add(a);
        return a;
    }

    /** The Edit menu of the editor: cut, copy, paste, select all. */
    public JMenu getEditMenu() {
        JMenu menu = new JMenu("Edit");
        menu.add(register(new DefaultEditorKit.CutAction(), "Cut"));
        menu.add(register(new DefaultEditorKit.CopyAction(), "Copy"));
        menu.add(register(new DefaultEditorKit.PasteAction(), "Paste"));
        menu.addSeparator();
        Action selectAll = getActionMap().get(DefaultEditorKit.selectAllAction);
        if (selectAll != null)
            menu.add(register(selectAll, "Select All"));
        return menu;
    }

    /** The Format menu: bold, italic, underline (withStyles), font sizes (withSizes), alignment (withAlignment), colours (withColors). */
    public JMenu getFormatMenu(boolean withStyles, boolean withSizes, boolean withAlignment, boolean withColors) {
        JMenu menu = new JMenu("Format");
        if (withStyles) {
            menu.add(register(new StyledEditorKit.BoldAction(), "Bold"));
            menu.add(register(new StyledEditorKit.ItalicAction(), "Italic"));
            menu.add(register(new StyledEditorKit.UnderlineAction(), "Underline"));
            menu.add(register(new AbstractAction() {
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    insertLink();
                }
            }, "Insert Link..."));
        }
        if (withSizes) {
            JMenu sizes = new JMenu("Size");
            for (int size : new int[] {10, 12, 14, 18, 24})
                sizes.add(register(new StyledEditorKit.FontSizeAction("size-" + size, size), Integer.toString(size)));
            menu.add(sizes);
        }
        if (withAlignment) {
            menu.add(register(new StyledEditorKit.AlignmentAction("left", 0), "Align Left"));
            menu.add(register(new StyledEditorKit.AlignmentAction("center", 1), "Center"));
            menu.add(register(new StyledEditorKit.AlignmentAction("right", 2), "Align Right"));
        }
        if (withColors) {
            JMenu colors = new JMenu("Color");
            colors.add(register(new StyledEditorKit.ForegroundAction("black", Color.black), "Black"));
            colors.add(register(new StyledEditorKit.ForegroundAction("red", Color.red), "Red"));
            colors.add(register(new StyledEditorKit.ForegroundAction("blue", new Color(0, 0, 192)), "Blue"));
            colors.add(register(new StyledEditorKit.ForegroundAction("green", new Color(0, 128, 0)), "Green"));
            menu.add(colors);
        }
        return menu;
    }

    /** Asks (over the parent frame) for a web address and inserts it as a link at the caret. */
    private void insertLink() {
        String address = JOptionPane.showInputDialog(parentFrame, "Link address:");
        if (address == null || address.isBlank())
            return;
        String href = address.trim();
        if (getEditorKit() instanceof javax.swing.text.html.HTMLEditorKit
                && getDocument() instanceof javax.swing.text.html.HTMLDocument) {
            String escaped = href.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
            try {
                ((javax.swing.text.html.HTMLEditorKit) getEditorKit()).insertHTML(
                        (javax.swing.text.html.HTMLDocument) getDocument(), getCaretPosition(),
                        "<a href=\"" + escaped + "\">" + escaped + "</a>", 0, 0, javax.swing.text.html.HTML.Tag.A);
            } catch (BadLocationException | java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            replaceSelection(href);
        }
    }

    /** Toolbar buttons of the editor: bold, italic, underline (withStyles) and the alignments (withAlignment). */
    public List getToolbarComponents(boolean withStyles, boolean withAlignment) {
        List<JComponent> list = new ArrayList<>();
        if (withStyles) {
            list.add(toolButton(new StyledEditorKit.BoldAction(), "B"));
            list.add(toolButton(new StyledEditorKit.ItalicAction(), "I"));
            list.add(toolButton(new StyledEditorKit.UnderlineAction(), "U"));
        }
        if (withAlignment) {
            list.add(toolButton(new StyledEditorKit.AlignmentAction("left", 0), "Left"));
            list.add(toolButton(new StyledEditorKit.AlignmentAction("center", 1), "Center"));
            list.add(toolButton(new StyledEditorKit.AlignmentAction("right", 2), "Right"));
        }
        toolbar.addAll(list);
        return list;
    }

    private JComponent toolButton(Action a, String text) {
        JButton b = new JButton(register(a, text));
        b.setFocusable(false);
        return b;
    }

    /** Enables or disables the editor's menu actions. */
    public void setActionsEnabled(boolean enabled) {
        for (Action a : actions)
            a.setEnabled(enabled);
    }

    /** Enables or disables the editor's toolbar buttons. */
    public void setToolbarEnabled(boolean enabled) {
        for (JComponent c : toolbar)
            c.setEnabled(enabled);
    }

    /** Releases the editor: highlights, menu actions and toolbar buttons are dropped. */
    public void dispose() {
        getHighlighter().removeAllHighlights();
        spellCheck = null;
        actions.clear();
        toolbar.clear();
        parentFrame = null;
    }
}
