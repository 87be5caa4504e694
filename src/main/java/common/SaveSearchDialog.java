package common;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.ui.DialogBase;
import com.uvc.ui.dialogs.ButtonPanel;
import com.uvc.utils.LocaleUtils;

import common.list.TaskTableBase;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import shared.SavedViewType;

/**
 * Saves a search as a named view of the task module: the name and the criteria can still be
 * edited. A view of the same name is replaced. The saved views are those of the user's settings
 * (EventRegistry.getSavedViews); the module is refreshed afterwards, so its view list shows it.
 */
public class SaveSearchDialog extends DialogBase {

    private final SearchCriteria criteria;
    private final SearchCriteria[] views;
    private final RefreshScreenInterface refresher;
    private final EventRegistry settings;
    private final JTextField nameField = new JTextField(24);
    private final SearchViewPanel editor;

    /**
     * @param views     the views the new one joins; null: the stored views
     * @param title     the dialog title; null: "Save Search View"
     * @param refresher refreshed after the save (the module panel)
     */
    public SaveSearchDialog(Frame owner, boolean modal, SearchCriteria criteria, TaskTableBase columnSet,
            SearchCriteria[] views, String title, RefreshScreenInterface refresher, AbstractApplication application) {
        super(owner, modal);
        this.criteria = criteria;
        this.refresher = refresher;
        this.settings = (EventRegistry) application.getUserPreferenceData();
        // With no views given, the new view joins the stored task views.
        this.views = views != null ? views : settings.getSavedViews(SavedViewType.TASK);
        setTitle(title != null ? title : LocaleUtils.getString("Resources/LocaleInfo", "Save_Search_View"));
        nameField.setText(criteria.name);
        JPanel namePanel = new JPanel(new FlowLayout(FlowLayout.LEADING));
        namePanel.add(new JLabel(LocaleUtils.getString("Resources/LocaleInfo", "Name:")));
        namePanel.add(nameField);
        editor = new SearchViewPanel(criteria, columnSet, namePanel, null, application);
        editor.setPreferredSize(new Dimension(520, 260));
        editor.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
        getContentPane().add(editor, BorderLayout.CENTER);
        getContentPane().add(new ButtonPanel(this, false), BorderLayout.SOUTH);
    }

    @Override
    public boolean confirm() {
        String name = nameField.getText().trim();
        // A blank or all-space name keeps the dialog open, and nothing is saved.
        if (name.length() == 0) {
            JOptionPane.showMessageDialog(this, LocaleUtils.getString("Resources/LocaleInfo", "Please_enter_a_name."),
                    getTitle(), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        // The rows are written into criteria before it is named and stored, so the saved view
        // holds the edited criteria.
        editor.markUpdated(true);
        criteria.name = name;
        // Copies into a growable list: the list from Arrays.asList has a fixed size, so add would
        // fail, and the views array itself stays unchanged.
        List list = new ArrayList(Arrays.asList(this.views));
        boolean replaced = false;
        // The match ignores case, and every entry with that name is replaced. Duplicate names
        // therefore all become this one view.
        for (int i = 0; i < list.size(); i++) {
            if (name.equalsIgnoreCase(((SearchCriteria) list.get(i)).name)) {
                list.set(i, criteria);
                replaced = true;
            }
        }
        if (!replaced) {
            list.add(criteria);
        }
        // The views are stored before the refresh, so the refreshed module reads the new list.
        settings.setSavedViews(SavedViewType.TASK, (SearchCriteria[]) list.toArray(new SearchCriteria[list.size()]));
        boolean result = super.confirm();
        if (refresher != null) {
            refresher.refreshScreen(RefreshType.NORMAL, null);
        }
        return result;
    }
}
