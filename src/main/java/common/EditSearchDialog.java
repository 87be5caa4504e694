/*
 * Edits a list of saved task search views in a two-pane dialog and stores the list when the dialog
 * is confirmed. The left list holds copies of the views. Every settled selection change goes
 * through showView, which calls markUpdated(true) on the outgoing editor and then builds a
 * SearchViewPanel around the chosen view and the shared name field. Typing in the name field
 * reaches the selected view through rename, and the updatingName flag keeps showView's own setText
 * out of that path. The fields current and editor are shared by all these steps, and confirm hands
 * the whole list to EventRegistry.setSavedViews.
 */
package common;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import common.list.TaskTableBase;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import shared.SavedViewType;

/**
 * Customizes the saved search views of the task module: the list of views on one side (New,
 * Delete), the name and criteria of the selected view on the other. OK stores the list in the
 * user's settings and refreshes the module.
 */
public class EditSearchDialog extends DialogBase {

    private final TaskTableBase columnSet;
    private final ColumnSet newViewColumns;
    private final RefreshScreenInterface refresher;
    private final AbstractApplication application;
    /**
     * The constructor casts the application's preference data to EventRegistry, so any other type
     * fails there with a ClassCastException.
     */
    private final EventRegistry settings;
    private final DefaultListModel listModel = new DefaultListModel();
    private final JList viewList = new JList(listModel);
    private final JTextField nameField = new JTextField(20);
    private final JPanel editorHolder = new JPanel(new BorderLayout());
    private final JPanel emptyPanel = new JPanel();
    private final CardLayout cards = new CardLayout();
    private final JPanel right = new JPanel(cards);
    private SearchViewPanel editor;
    private SearchCriteria current;
    private boolean updatingName = false;

    /**
     * @param newViewColumns the columns a new view starts with
     * @param views          the views to edit; null: the stored views
     * @param selected       the view selected first; null: the first one
     * @param title          the dialog title; null: "Customize Views"
     * @param refresher      refreshed after OK (the module panel)
     */
    public EditSearchDialog(Frame owner, boolean modal, TaskTableBase columnSet, ColumnSet newViewColumns,
            SearchCriteria[] views, SearchCriteria selected, String title, RefreshScreenInterface refresher,
            AbstractApplication application) {
        super(owner, modal);
        this.columnSet = columnSet;
        this.newViewColumns = newViewColumns;
        this.refresher = refresher;
        this.application = application;
        this.settings = (EventRegistry) application.getUserPreferenceData();
        setTitle(title != null ? title : LocaleUtils.getString("Resources/LocaleInfo", "Customize_Views"));
        for (SearchCriteria view : views != null ? views : settings.getSavedViews(SavedViewType.TASK)) {
            // Copies are edited, so Cancel leaves the module's views as they were.
            listModel.addElement(new SearchCriteria(view));
        }

        viewList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Only settled selections reach showView, so a drag across the list builds one editor, not
        // one per row.
        viewList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                showView((SearchCriteria) viewList.getSelectedValue());
            }
        });
        JButton newButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "New"));
        newButton.addActionListener(e -> {
            // The last argument is the "all" flag that getSavedViews reads from its third field,
            // so a new view starts with it set.
            SearchCriteria view = new SearchCriteria(0, LocaleUtils.getString("Resources/LocaleInfo", "New_Search_View"),
                    0, this.newViewColumns.name(), 0, 1, true);
            listModel.addElement(view);
            // Selecting the new view fires the selection listener, which opens it in the editor.
            viewList.setSelectedValue(view, true);
        });
        JButton deleteButton = new JButton(LocaleUtils.getString("Resources/LocaleInfo", "Delete"));
        deleteButton.addActionListener(e -> {
            int index = viewList.getSelectedIndex();
            if (index >= 0) {
                // Clearing current first means the removed view gets no markUpdated call and no
                // rename once the selection moves. With 3 views, deleting index 2 selects min(2,
                // 1) = 1; on an emptied list the index is -1.
                current = null;
                listModel.remove(index);
                viewList.setSelectedIndex(Math.min(index, listModel.size() - 1));
            }
        });
        JPanel listButtons = new JPanel(new FlowLayout(FlowLayout.LEADING, 2, 2));
        listButtons.add(newButton);
        listButtons.add(deleteButton);
        JPanel left = new JPanel(new BorderLayout());
        JScrollPane listScroll = new JScrollPane(viewList);
        listScroll.setPreferredSize(new Dimension(170, 260));
        left.add(listScroll, BorderLayout.CENTER);
        left.add(listButtons, BorderLayout.SOUTH);

        // All three document events rename, because setText fires a remove and an insert, and
        // typing fires either.
        nameField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                rename();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                rename();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                rename();
            }
        });
        // These card names must match the cards.show calls in the constructor and showView.
        right.add(emptyPanel, "empty");
        right.add(editorHolder, "editor");
        right.setPreferredSize(new Dimension(520, 260));

        JPanel content = new JPanel(new BorderLayout(8, 0));
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        content.add(left, BorderLayout.LINE_START);
        content.add(right, BorderLayout.CENTER);
        getContentPane().add(content, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);

        if (listModel.size() > 0) {
            int index = 0;
            // The loop has no break, so when names repeat, the last match is chosen; with no
            // match, index 0 stays. The selection then opens the view through the listener.
            for (int i = 0; selected != null && i < listModel.size(); i++) {
                if (((SearchCriteria) listModel.get(i)).name.equals(selected.name)) {
                    index = i;
                }
            }
            viewList.setSelectedIndex(index);
        } else {
            cards.show(right, "empty");
        }
    }

    private void showView(SearchCriteria view) {
        // The outgoing editor gets markUpdated(true) before current and editor are replaced, so
        // its state is settled before the switch.
        if (editor != null && current != null) {
            editor.markUpdated(true);
        }
        current = view;
        // Only one editor is kept in the holder at a time; the old one is dropped here.
        editorHolder.removeAll();
        if (view == null) {
            editor = null;
            cards.show(right, "empty");
            return;
        }
        // Setting the text fires the document listener; without the flag, rename would write the
        // loaded name back into the view.
        updatingName = true;
        nameField.setText(view.name);
        updatingName = false;
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        namePanel.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Name:")));
        // The one nameField is moved into each new namePanel, since a Swing component has only one
        // parent.
        namePanel.add(nameField);
        editor = new SearchViewPanel(view, columnSet, namePanel, null, application);
        editorHolder.add(editor, BorderLayout.CENTER);
        cards.show(right, "editor");
        // The holder's children changed while it may be showing, so layout and painting must run
        // again.
        editorHolder.revalidate();
        editorHolder.repaint();
    }

    private void rename() {
        if (updatingName || current == null) {
            return;
        }
        current.name = nameField.getText().trim();
        // The model gets no change event for the new name, so the list is repainted to show it.
        viewList.repaint();
    }

    @Override
    public boolean confirm() {
        // The open editor gets the same markUpdated(true) as on a switch, before the list is read.
        if (editor != null && current != null) {
            editor.markUpdated(true);
        }
        // List order becomes stored order; getSavedViews numbers the views 1..n again on the next
        // read.
        SearchCriteria[] views = new SearchCriteria[listModel.size()];
        for (int i = 0; i < views.length; i++) {
            views[i] = (SearchCriteria) listModel.get(i);
        }
        settings.setSavedViews(SavedViewType.TASK, views);
        // Views are stored before super.confirm runs, and the refresher is called whatever that
        // returns.
        boolean result = super.confirm();
        if (refresher != null) {
            refresher.refreshScreen(RefreshType.NORMAL, null);
        }
        return result;
    }
}
