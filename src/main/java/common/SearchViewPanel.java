package common;

import com.uvc.core.AbstractApplication;
import com.uvc.utils.LocaleUtils;

import common.list.TaskTableBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

import shared.SearchCriterion;

/**
 * The editor of a search view's criteria: one row per criterion (column, operator, value), a
 * choice between "all" and "any", and buttons to add and remove rows. The module's saved-search
 * controls and search buttons can be placed above and beside it. The rows edit a SearchCriteria;
 * markUpdated(true) writes them into it. Keys typed in any value field reach the key listeners of
 * getSearchComponent() as if typed there.
 */
public class SearchViewPanel extends JPanel {

    /**
     * A criterion stores the position in this array as its operator, so reordering changes saved
     * views. Both arrays hold six entries, matching the 0..5 clamp in Row.
     */
    private static final String[] TEXT_OPERATORS = { "contains", "does_not_contain", "is", "is_not", "starts_with",
            "ends_with" };
    private static final String[] VALUE_OPERATORS = { "equals", "does_not_equal", "is", "is_not", "is_less_than",
            "is_greater_than" };

    /** The first criterion type that stands for a custom field. */
    private static final int FIRST_CUSTOM = 8;

    private final ColumnDescriptor[] columns;
    private final List rows = new ArrayList();
    private final JPanel rowPanel = new JPanel();
    private final JRadioButton allButton = new JRadioButton();
    private final JRadioButton anyButton = new JRadioButton();
    private final JPanel searchComponent = new JPanel(new BorderLayout());
    private SearchCriteria criteria;

    /**
     * @param criteria   the view whose criteria are shown first
     * @param columnSet  the columns a criterion can test (its custom-field entry stands for the
     *                   user's custom fields, which are listed one by one)
     * @param topPanel   the module's saved-search controls, shown above the rows; may be null
     * @param sidePanel  the module's search buttons, shown beside the rows; may be null
     */
    public SearchViewPanel(SearchCriteria criteria, TaskTableBase columnSet, JPanel topPanel, JPanel sidePanel,
            AbstractApplication application) {
        super(new BorderLayout(4, 4));
        List usable = new ArrayList();
        for (ColumnDescriptor c : columnSet.getColumns()) {
            // The custom-field entry and columns with a negative index are dropped; the custom
            // fields are added one by one below.
            if (c.type != ColumnType.CUSTOM && c.index >= 0) {
                usable.add(c);
            }
        }
        // The user's custom fields follow as text columns, criterion type 8 + the field's position.
        List fields = CustomFieldUtils.parseTemplates(application.getUserPreferenceData()
                .getModuleCustomFieldsTemplates(1, application.getGlobalPool().getUserIDCode()), false);
        // For example, the third custom field gets criterion type 10.
        for (int i = 0; i < fields.size(); i++) {
            usable.add(new ColumnDescriptor(CustomFieldUtils.getDisplayName(((CustomField) fields.get(i)).name),
                    FIRST_CUSTOM + i, ColumnType.TEXT));
        }
        this.columns = (ColumnDescriptor[]) usable.toArray(new ColumnDescriptor[usable.size()]);
        setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));

        allButton.setText(text("Match_all_of_the_following"));
        anyButton.setText(text("Match_any_of_the_following"));
        ButtonGroup group = new ButtonGroup();
        group.add(allButton);
        group.add(anyButton);
        JPanel matchPanel = new JPanel(new FlowLayout(FlowLayout.LEADING, 4, 0));
        matchPanel.add(allButton);
        matchPanel.add(anyButton);
        JButton addButton = new JButton("+");
        addButton.setToolTipText(text("Add_Criteria"));
        addButton.addActionListener(e -> {
            // A new row starts at the first usable column, operator 0 and an empty value, or type
            // 0 when no column is usable.
            addRow(new SearchCriterion(columns.length > 0 ? columns[0].index : 0, 0, ""));
            rowPanel.revalidate();
            rowPanel.repaint();
        });
        matchPanel.add(addButton);

        JPanel north = new JPanel(new BorderLayout());
        if (topPanel != null) {
            north.add(topPanel, BorderLayout.NORTH);
        }
        north.add(matchPanel, BorderLayout.CENTER);
        add(north, BorderLayout.NORTH);

        rowPanel.setLayout(new BoxLayout(rowPanel, BoxLayout.Y_AXIS));
        JPanel rowHolder = new JPanel(new BorderLayout());
        // Putting the rows at NORTH keeps them at the top instead of spreading them over the
        // scroll pane.
        rowHolder.add(rowPanel, BorderLayout.NORTH);
        searchComponent.add(new JScrollPane(rowHolder), BorderLayout.CENTER);
        add(searchComponent, BorderLayout.CENTER);
        if (sidePanel != null) {
            // The side panel goes on the trailing side, using the orientation at construction
            // time.
            add(sidePanel, getComponentOrientation().isLeftToRight() ? BorderLayout.EAST : BorderLayout.WEST);
        }
        setCriteria(criteria);
    }

    private static String text(String key) {
        return LocaleUtils.getString("Resources/LocaleInfo", key);
    }

    /** The component whose key listeners hear the keys typed in the criteria fields. */
    public Component getSearchComponent() {
        return searchComponent;
    }

    /** The view being edited (its criteria are current after markUpdated(true)). */
    public SearchCriteria getCriteria() {
        return criteria;
    }

    /** Shows the criteria of a view; edits go to this object. */
    public void setCriteria(SearchCriteria criteria) {
        this.criteria = criteria;
        rows.clear();
        rowPanel.removeAll();
        (criteria.isAll() ? allButton : anyButton).setSelected(true);
        for (SearchCriterion c : criteria.criteria) {
            addRow(c);
        }
        // There is always at least one row to type in. If it stays empty, markUpdated drops it.
        if (rows.isEmpty()) {
            addRow(new SearchCriterion(columns.length > 0 ? columns[0].index : 0, 0, ""));
        }
        rowPanel.revalidate();
        rowPanel.repaint();
    }

    /** With updated true, writes the rows (those with a value) and the all/any choice into the view. */
    public void markUpdated(boolean updated) {
        if (!updated) {
            return;
        }
        criteria.setAll(allButton.isSelected());
        // The list is rebuilt in the object given to setCriteria; it is not a copy.
        criteria.criteria.clear();
        for (Object o : rows) {
            SearchCriterion c = ((Row) o).toCriterion();
            // Rows with a blank value are left out, so clearing a value removes its criterion.
            if (c.getText().trim().length() > 0) {
                criteria.criteria.add(c);
            }
        }
    }

    private void addRow(SearchCriterion criterion) {
        Row row = new Row(criterion);
        rows.add(row);
        rowPanel.add(row);
    }

    /** One criterion: column, operator and value, with a button that removes the row. */
    private final class Row extends JPanel {

        private final JComboBox columnCombo = new JComboBox(columns);
        private final JComboBox operatorCombo = new JComboBox();
        private final JTextField valueField = new JTextField(16);

        Row(SearchCriterion criterion) {
            super(new FlowLayout(FlowLayout.LEADING, 3, 1));
            setAlignmentX(Component.LEFT_ALIGNMENT);
            for (ColumnDescriptor c : columns) {
                // When no column matches the stored type, the first column stays selected.
                if (c.index == criterion.type) {
                    columnCombo.setSelectedItem(c);
                }
            }
            fillOperators();
            // Out-of-range operators pick the first or last entry.
            operatorCombo.setSelectedIndex(Math.max(0, Math.min(5, criterion.operator)));
            valueField.setText(criterion.getText());
            columnCombo.addActionListener(e -> {
                // The operator position is kept across a column change; for example, "is" at
                // position 2 stays selected when switching between text and value columns.
                int op = operatorCombo.getSelectedIndex();
                fillOperators();
                operatorCombo.setSelectedIndex(Math.max(0, op));
            });
            valueField.addKeyListener(new KeyAdapter() {
                @Override
                public void keyPressed(KeyEvent e) {
                    forward(e);
                }
            });
            JButton remove = new JButton("\u2212");
            remove.setToolTipText(text("Remove"));
            remove.addActionListener(e -> {
                // Removing the last row leaves none, and markUpdated then writes no criteria.
                rows.remove(this);
                rowPanel.remove(this);
                rowPanel.revalidate();
                rowPanel.repaint();
            });
            add(columnCombo);
            add(operatorCombo);
            add(valueField);
            add(remove);
            // The maximum height is the preferred height so BoxLayout never stretches a row
            // vertically.
            setMaximumSize(new java.awt.Dimension(Short.MAX_VALUE, getPreferredSize().height));
        }

        private void fillOperators() {
            ColumnDescriptor column = (ColumnDescriptor) columnCombo.getSelectedItem();
            // No column, text and memo columns get the text operators; all others get the value
            // operators.
            boolean text = column == null || column.type == ColumnType.TEXT || column.type == ColumnType.MEMO;
            operatorCombo.removeAllItems();
            for (String key : text ? TEXT_OPERATORS : VALUE_OPERATORS) {
                operatorCombo.addItem(SearchViewPanel.text(key));
            }
        }

        SearchCriterion toCriterion() {
            ColumnDescriptor column = (ColumnDescriptor) columnCombo.getSelectedItem();
            return new SearchCriterion(column == null ? 0 : column.index, Math.max(0, operatorCombo.getSelectedIndex()),
                    valueField.getText().trim());
        }

        /** Passes a key typed in the value field on as typed in the search component. */
        private void forward(KeyEvent e) {
            // The copy names searchComponent as its source. Only keyPressed is forwarded, not
            // keyTyped or keyReleased.
            KeyEvent copy = new KeyEvent(searchComponent, e.getID(), e.getWhen(), e.getModifiersEx(), e.getKeyCode(),
                    e.getKeyChar(), e.getKeyLocation());
            for (KeyListener l : searchComponent.getKeyListeners()) {
                l.keyPressed(copy);
            }
            // A key a listener consumed is also consumed in the value field, so the field's own
            // key bindings skip it.
            if (copy.isConsumed()) {
                e.consume();
            }
        }
    }
}
