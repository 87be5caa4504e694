package common;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * The custom fields of a task in its editor: one labelled text field per field template, placed
 * in the given panel of the editor's tabs.
 */
public class CustomFieldEditor implements DocumentListener {
    private final JTabbedPane tabs;
    private final JPanel panel;
    private final List<CustomField> fields = new ArrayList<CustomField>();
    /**
     * editors.get(i) is the text field of fields.get(i); getValues relies on the two lists staying
     * in step.
     */
    private final List<JTextField> editors = new ArrayList<JTextField>();
    private boolean changed;

    public CustomFieldEditor(JTabbedPane tabs, JPanel panel) {
        this.tabs = tabs;
        this.panel = panel;
    }

    /** Shows the fields of the templates with the values of the task (values XML, may be null). */
    public void load(String[] templates, String values) {
        // Removes the previous fields and their listeners first, so loading twice does not stack
        // rows.
        clear();
        fields.addAll(CustomFieldUtils.parseTemplates(templates, true));
        org.w3c.dom.Element root = CustomFieldUtils.findElement(CustomFieldUtils.parseDocument(values), CustomFieldUtils.ROOT);
        // With no values, or no root element, every field stays null and shows as empty text.
        if (root != null) {
            CustomFieldUtils.readValues(fields, root);
        }
        for (CustomField f : fields) {
            JPanel row = new JPanel(new BorderLayout(6, 0));
            row.setOpaque(false);
            JLabel label = new JLabel(CustomFieldUtils.getDisplayName(f.name));
            label.setPreferredSize(new Dimension(120, label.getPreferredSize().height));
            JTextField text = new JTextField(f.getValue() == null ? "" : f.getValue());
            // The listener is added after the initial text is set, so loading does not count as an
            // edit.
            text.getDocument().addDocumentListener(this);
            row.add(label, BorderLayout.WEST);
            row.add(text, BorderLayout.CENTER);
            panel.add(row);
            editors.add(text);
        }
        changed = false;
        tabs.revalidate();
        tabs.repaint();
    }

    /** Removes the fields from the panel. */
    public void clear() {
        for (JTextField text : editors) {
            // Detached so old documents can no longer mark this editor as changed.
            text.getDocument().removeDocumentListener(this);
        }
        panel.removeAll();
        fields.clear();
        editors.clear();
        changed = false;
        panel.revalidate();
        panel.repaint();
    }

    /** The values XML of what the fields show now. */
    public String getValues() {
        for (int i = 0; i < fields.size(); i++) {
            // Copies the shown text into every field, so an emptied field becomes an empty string
            // rather than null.
            fields.get(i).setValue(editors.get(i).getText());
        }
        return CustomFieldUtils.writeValues(fields);
    }

    /** Whether a field was edited since load. */
    public boolean isChanged() {
        return changed;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        changed = true;
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        changed = true;
    }

    @Override
    public void changedUpdate(DocumentEvent e) {
        changed = true;
    }
}
