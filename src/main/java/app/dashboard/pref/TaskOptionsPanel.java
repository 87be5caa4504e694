/*
 * Builds and runs the task preferences page. It shows controls for font size, grid style, grid and
 * task colours, default status, default user, default start time, alert minutes, the no-due-date
 * default and four assigned-task flags. initializeComponents builds the Swing layout and fills
 * every control from the shared EventRegistry settings object. doOk reads the controls back and
 * writes all nine registry values plus one remote user property. The registry is saved only when
 * one of those nine values differs from what it holds, and that same comparison sets the flag
 * isModified reports.
 */
package app.dashboard.pref;

import common.EventRegistry;

import com.uvc.core.AbstractApplication;
import com.uvc.data.UserInfoData;
import com.uvc.ui.Workspace;
import com.uvc.ui.ListComboBox;
import com.uvc.ui.BasePanel;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.TimeComboBox;
import com.uvc.ui.color.ColorButton;
import com.uvc.ui.layout.PanelFlowLayout;
import com.uvc.ui.icons.IconLoader;
import com.uvc.widgets.NumberSpinner;
import com.uvc.ui.SectionHeader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.border.CompoundBorder;
import javax.swing.border.TitledBorder;

import locale.LocaleResources;

/**
 * Preference page whose controls are created lazily: the constructor only keeps references, and
 * every Swing field stays null until initializeComponents runs.
 */
public class TaskOptionsPanel extends AbstractPreferencePanel implements ActionListener {

    /**
     * Creates new form TaskOptionsPanel
     *
     * @param settings        Application settings
     * @param parentFrame     The application
     */
    public TaskOptionsPanel(EventRegistry settings, AbstractApplication parentFrame) {
        // Only stores the shared settings and the application; no component is created here, so
        // doOk and the other accessors depend on initializeComponents having run first.
        this.settings = settings;
        application = parentFrame;
    }

    /**
     * Creates every control and places it on a GridBagLayout inside optionsPanel, which then sits
     * at the top of this panel. Rows used are 0 for the header, 3 for font size, grid style and
     * grid colour, 4 for status, 5 for user, 6 for start time, 8 for colours, 9 for the alert, 10
     * for no-due-date and 12 for assigned tasks. The unused rows contain no components and take no
     * height.
     */
    private void buildComponents() {
        optionsPanel = new BasePanel();
        fontSizeLabel = new JLabel();
        fontSizeCombo = new ListComboBox();
        gridStyleLabel = new JLabel();
        gridStyleCombo = new ListComboBox();
        colorsPanel = new BasePanel();
        backgroundColorLabel = new JLabel();
        backgroundColorButton = new ColorButton();
        overdueBackgroundLabel = new JLabel();
        overdueBackgroundColorButton = new ColorButton();
        overdueTextLabel = new JLabel();
        overdueTextColorButton = new ColorButton();
        assignedTasksPanel = new BasePanel();
        sendCompletedCheckBox = new Workspace();
        sendModifiedCheckBox = new Workspace();
        sendNewTaskCheckBox = new Workspace();
        allowModificationsCheckBox = new Workspace();
        optionsHeader = new SectionHeader();
        gridColorButton = new ColorButton();
        defaultStatusLabel = new JLabel();
        defaultStatusCombo = new ListComboBox();
        alertCheckBox = new Workspace();
        alertMinutesSpinner = new NumberSpinner();
        minutesLabel = new JLabel();
        noDueDateCheckBox = new Workspace();
        defaultUserLabel = new JLabel();
        defaultUserCombo = new ListComboBox();
        startTimeCombo = new TimeComboBox();
        startTimeLabel = new JLabel();

        setLayout(new BorderLayout());

        optionsPanel.setLayout(new GridBagLayout());

        fontSizeLabel.setLabelFor(fontSizeCombo);
        fontSizeLabel.setText(strings.getString("Font_Size"));
        // Left-column labels use a 20-pixel left inset, while their combos use 10, so labels line
        // up under the header, which has a 10-pixel inset.
        GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
        gridBagConstraints1.gridx = 0;
        gridBagConstraints1.gridy = 3;
        gridBagConstraints1.anchor = GridBagConstraints.WEST;
        gridBagConstraints1.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(fontSizeLabel, gridBagConstraints1);

        GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
        gridBagConstraints2.gridx = 1;
        gridBagConstraints2.gridy = 3;
        gridBagConstraints2.gridwidth = 3;
        gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints2.anchor = GridBagConstraints.WEST;
        gridBagConstraints2.weightx = 1.0;
        gridBagConstraints2.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(fontSizeCombo, gridBagConstraints2);

        gridStyleLabel.setText(strings.getString("Grid_Style"));
        GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
        // The grid style label starts at column 4 because the font size combo spans columns 1 to 3
        // on the same row.
        gridBagConstraints3.gridx = 4;
        gridBagConstraints3.gridy = 3;
        gridBagConstraints3.anchor = GridBagConstraints.WEST;
        gridBagConstraints3.insets = new Insets(10, 15, 0, 0);
        optionsPanel.add(gridStyleLabel, gridBagConstraints3);

        GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
        gridBagConstraints4.gridx = 5;
        gridBagConstraints4.gridy = 3;
        gridBagConstraints4.gridwidth = 3;
        gridBagConstraints4.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints4.anchor = GridBagConstraints.WEST;
        gridBagConstraints4.weightx = 1.0;
        gridBagConstraints4.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(gridStyleCombo, gridBagConstraints4);

        // This flow layout is replaced with PanelFlowLayout in initializeComponents, using the
        // same alignment and gaps.
        colorsPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 5));

        backgroundColorLabel.setText(strings.getString("Background_Color:"));
        colorsPanel.add(backgroundColorLabel);

        colorsPanel.add(backgroundColorButton);

        overdueBackgroundLabel.setText(strings.getString("Overdue_Background_Color:"));
        colorsPanel.add(overdueBackgroundLabel);
        colorsPanel.add(overdueBackgroundColorButton);

        overdueTextLabel.setText(strings.getString("Overdue_Text_Color:"));
        colorsPanel.add(overdueTextLabel);
        colorsPanel.add(overdueTextColorButton);

        // REMAINDER lets the colour row span every column used above, so its width does not depend
        // on how many grid columns exist.
        GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
        gridBagConstraints5.gridx = 0;
        gridBagConstraints5.gridy = 8;
        gridBagConstraints5.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints5.insets = new Insets(10, 10, 0, 10);
        optionsPanel.add(colorsPanel, gridBagConstraints5);

        // Zero rows with one column stacks the four assigned-task check boxes vertically, however
        // many are added.
        assignedTasksPanel.setLayout(new GridLayout(0, 1));

        sendCompletedCheckBox.setText(strings.getString("Send_status_update_when_task_is_completed"));
        assignedTasksPanel.add(sendCompletedCheckBox);

        sendModifiedCheckBox.setText(strings.getString("Send_status_update_when_task_is_modified"));
        assignedTasksPanel.add(sendModifiedCheckBox);

        sendNewTaskCheckBox.setText(strings.getString("DefaultSendNewTaskAssignedMessage"));
        assignedTasksPanel.add(sendNewTaskCheckBox);

        allowModificationsCheckBox.setText(strings.getString("AllowAssignedTaskModifications"));
        assignedTasksPanel.add(allowModificationsCheckBox);

        GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
        gridBagConstraints17.gridx = 0;
        gridBagConstraints17.gridy = 12;
        gridBagConstraints17.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints17.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints17.insets = new Insets(8, 10, 10, 10);
        optionsPanel.add(assignedTasksPanel, gridBagConstraints17);

        optionsHeader.setTitle(strings.getString("Options"));
        GridBagConstraints gridBagConstraints3a = new GridBagConstraints();
        gridBagConstraints3a.gridx = 0;
        gridBagConstraints3a.gridy = 0;
        gridBagConstraints3a.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints3a.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints3a.insets = new Insets(15, 10, 0, 10);
        optionsPanel.add(optionsHeader, gridBagConstraints3a);

        GridBagConstraints gridBagConstraints4a = new GridBagConstraints();
        // Column 8 is just past the grid style combo, which spans columns 5 to 7, so the grid
        // colour button sits at the right end of row 3.
        gridBagConstraints4a.gridx = 8;
        gridBagConstraints4a.gridy = 3;
        gridBagConstraints4a.insets = new Insets(10, 10, 0, 10);
        optionsPanel.add(gridColorButton, gridBagConstraints4a);

        defaultStatusLabel.setLabelFor(defaultStatusCombo);
        defaultStatusLabel.setText(strings.getString("Default_Status:"));
        GridBagConstraints gridBagConstraints15 = new GridBagConstraints();
        gridBagConstraints15.gridx = 0;
        gridBagConstraints15.gridy = 4;
        gridBagConstraints15.anchor = GridBagConstraints.WEST;
        gridBagConstraints15.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(defaultStatusLabel, gridBagConstraints15);

        GridBagConstraints gridBagConstraints16 = new GridBagConstraints();
        gridBagConstraints16.gridx = 1;
        gridBagConstraints16.gridy = 4;
        gridBagConstraints16.gridwidth = 3;
        gridBagConstraints16.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints16.anchor = GridBagConstraints.WEST;
        gridBagConstraints16.weightx = 1.0;
        gridBagConstraints16.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(defaultStatusCombo, gridBagConstraints16);

        alertCheckBox.setText(strings.getString("Enable_alert_and_default_to"));
        GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
        gridBagConstraints6.gridx = 0;
        gridBagConstraints6.gridy = 9;
        gridBagConstraints6.gridwidth = 2;
        gridBagConstraints6.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(alertCheckBox, gridBagConstraints6);

        GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
        gridBagConstraints7.gridx = 2;
        gridBagConstraints7.gridy = 9;
        gridBagConstraints7.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints7.insets = new Insets(10, 5, 0, 0);
        optionsPanel.add(alertMinutesSpinner, gridBagConstraints7);

        minutesLabel.setText(strings.getString("Minutes_before_event_due_time"));
        GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
        gridBagConstraints8.gridx = 3;
        gridBagConstraints8.gridy = 9;
        gridBagConstraints8.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints8.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints8.insets = new Insets(10, 5, 0, 10);
        optionsPanel.add(minutesLabel, gridBagConstraints8);

        noDueDateCheckBox.setText(strings.getString("NewTaskDefaultNoDueDate"));
        GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
        gridBagConstraints10.gridx = 0;
        gridBagConstraints10.gridy = 10;
        gridBagConstraints10.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints10.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints10.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(noDueDateCheckBox, gridBagConstraints10);

        defaultUserLabel.setText(strings.getString("DefaultNewTaskUserCode:"));
        GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
        gridBagConstraints12.gridx = 0;
        gridBagConstraints12.gridy = 5;
        gridBagConstraints12.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints12.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(defaultUserLabel, gridBagConstraints12);

        GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
        gridBagConstraints11.gridx = 1;
        gridBagConstraints11.gridy = 5;
        gridBagConstraints11.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER span with fill makes the user list stretch to the right edge, unlike the
        // status and font combos, which span three columns.
        gridBagConstraints11.weightx = 0.5;
        gridBagConstraints11.insets = new Insets(10, 10, 0, 10);
        optionsPanel.add(defaultUserCombo, gridBagConstraints11);


        // The start time combo is added before its label, but the order does not matter to
        // GridBagLayout because each component gets an explicit cell.
        GridBagConstraints stc = new GridBagConstraints();
        stc.gridx = 1;
        stc.gridy = 6;
        stc.anchor = GridBagConstraints.WEST;
        stc.insets = new Insets(10, 10, 0, 0);
        optionsPanel.add(startTimeCombo, stc);

        startTimeLabel.setText(strings.getString("Default_task_start_time:"));
        stc = new GridBagConstraints();
        stc.gridx = 0;
        stc.gridy = 6;
        stc.anchor = GridBagConstraints.LINE_START;
        stc.insets = new Insets(10, 20, 0, 0);
        optionsPanel.add(startTimeLabel, stc);

        add(optionsPanel, BorderLayout.NORTH);

    }

    @Override
    protected void initializeComponents() {
        // Builds the controls, sets up their models, loads every value from settings and then
        // matches the parent dialog's orientation. The combos must receive their models before the
        // setSelectedIndex calls below, because those indices refer to model entries.
        buildComponents();

        colorsPanel.setLayout(new PanelFlowLayout(FlowLayout.LEADING, 10, 5));

        // The four grid style entries are in the order the stored taskGridStyle index uses, so 0
        // means none and 3 means both.
        String[] gridoptions = {
                LocaleUtils.getString("Resources/LocaleInfo", "None"),
                LocaleUtils.getString("Resources/LocaleInfo", "Vertical_Grids"),
                LocaleUtils.getString("Resources/LocaleInfo", "Horizontal_Grids"),
                LocaleUtils.getString("Resources/LocaleInfo", "Both")
        };

        fontSizeCombo.setModel(new ListComboModel(LocaleResources.getStringArray("FontSizeText"), true));

        gridStyleCombo.setModel(new ListComboModel(gridoptions, true));

        defaultStatusCombo.setModel(new ListComboModel(LocaleResources.getStringArray("TaskStatusText"), true));

        assignedTasksPanel.setBorder(new CompoundBorder(new TitledBorder(strings.getString("Assigned_Tasks")), BorderFactory.createEmptyBorder(5, 10, 5, 5)));
        ((TimeComboBox) startTimeCombo).setNoneAllowed(true);
        ((TimeComboBox) startTimeCombo).setMode(TimeComboBox.DEFAULT_MODE);

        // The stored indices are applied directly, so they must be within the range of the
        // matching model. For example, taskFontSize must be less than the number of FontSizeText
        // entries.
        fontSizeCombo.setSelectedIndex(settings.taskFontSize);

        gridStyleCombo.setSelectedIndex(settings.taskGridStyle);

        defaultStatusCombo.setSelectedIndex(settings.taskDefaultStatus);

        // When assignedTaskOptionsDisabled is set, the four check boxes still show their stored
        // state but cannot be changed, so doOk writes back those same bits.
        sendCompletedCheckBox.setEnabled(!settings.assignedTaskOptionsDisabled);
        sendModifiedCheckBox.setEnabled(!settings.assignedTaskOptionsDisabled);
        sendNewTaskCheckBox.setEnabled(!settings.assignedTaskOptionsDisabled);
        allowModificationsCheckBox.setEnabled(!settings.assignedTaskOptionsDisabled);

        // Flag bits: 1 = status on completion, 2 = status on modification,
        // 4 = do not send new-task message, 8 = allow assigned task modifications
        sendCompletedCheckBox.setSelected((settings.taskOptionFlags & 1) > 0);
        sendModifiedCheckBox.setSelected((settings.taskOptionFlags & 2) > 0);
        // This bit is inverted. The box is ticked when bit 4 is clear, so a flags value of 0 shows
        // "send new-task message" as on.
        sendNewTaskCheckBox.setSelected((settings.taskOptionFlags & 4) == 0);
        allowModificationsCheckBox.setSelected((settings.taskOptionFlags & 8) > 0);

        // Defaults apply first, so any colour that is missing from the stored string, or fails to
        // parse, keeps the value set here.
        backgroundColorButton.setColor(Color.white, null);
        overdueBackgroundColorButton.setColor(Color.white, null);
        overdueTextColorButton.setColor(new Color(255, 64, 64), null);
        gridColorButton.setColor(UIManager.getColor("Table.gridColor"), null);

        // Stored as "V1 " followed by tab-separated RGB values
        if (settings.taskColors != null && settings.taskColors.length() >= 3) {
            String[] colors = StringUtils.split(settings.taskColors.substring(3), '\t');
            try {
                backgroundColorButton.setRgb(Integer.parseInt(colors[0]));
                overdueTextColorButton.setRgb(Integer.parseInt(colors[1]));
                gridColorButton.setRgb(Integer.parseInt(colors[2]));
                if (colors.length >= 4) overdueBackgroundColorButton.setRgb(Integer.parseInt(colors[3]));
            } catch (Throwable ignored) {
            }
        }

        // Index 0 is a "None" entry with user code 0. selectedIdx records the list position a
        // matching user is about to take. If the second listed user matches defaultUserCode, it
        // lands at index 2; if several match, the last one wins; if none match, None stays
        // selected.
        int selectedIdx = 0;
        List<UserInfoData> allUsers = new ArrayList<>();
        allUsers.add(new UserInfoData(0, 0, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "None")));
        for (UserInfoData item : (List<UserInfoData>) settings.getUserList(2, true, true)) {
            if (item.getUserCode() == settings.defaultUserCode) {
                selectedIdx = allUsers.size();
            }
            allUsers.add(item);
        }
        defaultUserCombo.setModel(new ListComboModel(allUsers));
        defaultUserCombo.setSelectedIndex(selectedIdx);

        // The model starts at 5 with a range of 0 to 999 in steps of 1, and the stored alert
        // minutes then replace that initial value.
        SpinnerNumberModel model = new SpinnerNumberModel(5, 0, 999, 1);
        alertMinutesSpinner.setModel(model);
        alertMinutesSpinner.setValue(settings.taskAlertMinutes);

        // taskAlertEnabled is an int, and any positive value counts as enabled; doOk writes it
        // back as exactly 1 or 0.
        alertCheckBox.setSelected(settings.taskAlertEnabled > 0);
        noDueDateCheckBox.setSelected(settings.taskNoDueDate);

        // The default start time is read from the remote user properties, not from the registry
        // fields, and is kept in startTimeValue so doOk can tell whether it changed.
        startTimeValue = settings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE)
                .getValue(null, "TaskDefStartTime", "");

        // An empty stored value clears the time combo rather than selecting an empty string.
        if (startTimeValue.isEmpty()) {
            ((TimeComboBox) startTimeCombo).setTime((Calendar) null);
        } else {
            startTimeCombo.setSelectedItem(startTimeValue);
        }

        // parentDialog is inherited state, so this panel's layout follows the dialog's text
        // direction.
        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    @Override
    public boolean doOk(boolean silent) {
        // When bInitialized is false, the controls were never built, so nothing is read or saved
        // and the dialog is still allowed to close.
        if (!bInitialized) return true;

        int fontIdx = fontSizeCombo.getSelectedIndex();
        int gridstyleIdx = gridStyleCombo.getSelectedIndex();
        int defaultstatus = defaultStatusCombo.getSelectedIndex();
        // The cast relies on the spinner's SpinnerNumberModel having been built from Integer
        // values in initializeComponents.
        int alertminutes = (Integer) alertMinutesSpinner.getValue();
        int alertcheckbox = (alertCheckBox.isSelected() ? 1 : 0);
        boolean noduedatecheckbox = noDueDateCheckBox.isSelected();

        // XOR with 0x0F gives the mask 0xFFFFFFF0, so only the four bits this page controls are
        // rebuilt. For example, with flags 0x13, completed ticked and new-task unticked, the
        // result is 0x10 | 1 | 4 = 0x15, and bit 0x10 survives.
        int assignedopts = (settings.taskOptionFlags & (0xffffffff ^ 0x0F));
        if (sendCompletedCheckBox.isSelected()) assignedopts |= 1;
        if (sendModifiedCheckBox.isSelected()) assignedopts |= 2;
        if (!sendNewTaskCheckBox.isSelected()) assignedopts |= 4;
        if (allowModificationsCheckBox.isSelected()) assignedopts |= 8;

        // Writes the colours in the order initializeComponents reads them back: background,
        // overdue text, grid and then overdue background, all tab-separated after the "V1 "
        // prefix.
        String miscprops = "V1 ";
        miscprops += backgroundColorButton.getRgb() + "\t";
        miscprops += overdueTextColorButton.getRgb() + "\t";
        miscprops += gridColorButton.getRgb() + "\t";
        miscprops += overdueBackgroundColorButton.getRgb();

        int defusercode = 0;
        // Index 0 is the None entry, so it saves user code 0; any other entry supplies its own
        // user code.
        if (defaultUserCombo.getSelectedIndex() > 0) {
            defusercode = ((UserInfoData) defaultUserCombo.getSelectedItem()).getUserCode();
        }

        // The nine registry values are written and saved together, and only when at least one
        // differs. The colour string is compared as text, so changing any one colour counts as a
        // change.
        if (settings.taskFontSize != fontIdx ||
                settings.taskOptionFlags != assignedopts ||
                settings.taskDefaultStatus != defaultstatus ||
                settings.taskGridStyle != gridstyleIdx ||
                settings.taskAlertMinutes != alertminutes ||
                settings.taskAlertEnabled != alertcheckbox ||
                settings.taskNoDueDate != noduedatecheckbox ||
                !miscprops.equals(settings.taskColors) ||
                settings.defaultUserCode != defusercode) {

            modified = true;
            settings.taskFontSize = fontIdx;
            settings.taskOptionFlags = assignedopts;
            settings.taskDefaultStatus = defaultstatus;
            settings.taskGridStyle = gridstyleIdx;
            settings.taskAlertMinutes = alertminutes;
            settings.taskAlertEnabled = alertcheckbox;
            settings.taskNoDueDate = noduedatecheckbox;
            settings.taskColors = miscprops;
            settings.defaultUserCode = defusercode;
            // A single storeSettings call persists all nine assignments above; the start time is
            // written separately below and does not set modified.
            settings.storeSettings();
        }

        String svalue = "";

        // Index 0 of the time combo is saved as an empty string, the same value
        // initializeComponents treats as no start time.
        if (startTimeCombo.getSelectedIndex() > 0) {
            svalue = (String) startTimeCombo.getSelectedItem();
        }

        // The remote property is written only when the choice differs from the value loaded in
        // initializeComponents, so an unchanged start time causes no remote write.
        if (!startTimeValue.equals(svalue)) {
            settings.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE)
                    .setValue(null, "TaskDefStartTime", svalue);
        }
        return true;
    }

    @Override
    public String getTitle() {
        // The title comes from the task resource bundle, using the same strings as the labels.
        return strings.getString("Task\\Task_Options");
    }

    @Override
    public boolean isModified(int filter) {
        // Reports a change only for filter 1, and only after doOk has changed at least one of the
        // nine registry values on this instance.
        return filter == 1 && modified;
    }

    private JCheckBox alertCheckBox;
    private JSpinner alertMinutesSpinner;
    private ColorButton backgroundColorButton;
    private JPanel colorsPanel;
    private JComboBox startTimeCombo;
    private JComboBox defaultStatusCombo;
    private JComboBox defaultUserCombo;
    private JComboBox fontSizeCombo;
    private ColorButton gridColorButton;
    private JComboBox gridStyleCombo;
    private JLabel backgroundColorLabel;
    private JLabel overdueBackgroundLabel;
    private JLabel fontSizeLabel;
    private JLabel defaultStatusLabel;
    private JLabel gridStyleLabel;
    private JLabel overdueTextLabel;
    private JLabel minutesLabel;
    private JLabel defaultUserLabel;
    private JLabel startTimeLabel;
    private JCheckBox noDueDateCheckBox;
    private ColorButton overdueBackgroundColorButton;
    private ColorButton overdueTextColorButton;
    private JPanel optionsPanel;
    private JPanel assignedTasksPanel;
    private JCheckBox sendCompletedCheckBox;
    private JCheckBox sendModifiedCheckBox;
    private JCheckBox sendNewTaskCheckBox;
    private JCheckBox allowModificationsCheckBox;
    private SectionHeader optionsHeader;
    /**
     * Set by doOk when it writes changed registry values; read only by isModified.
     */
    private boolean modified = false;
    private final EventRegistry settings;
    private final AbstractApplication application;
    /**
     * The start time loaded from remote user properties, kept as the baseline for doOk's
     * comparison.
     */
    private String startTimeValue;

    /**
     * Created with the instance, so the label texts are available before buildComponents runs.
     */
    private final ResourceBundle strings = LocaleResources.getBundle("Resources/Task/LocaleInfo");

    @Override
    public void actionPerformed(ActionEvent evt) {
        evt.getActionCommand();
    }

    public ImageIcon getIcon(PluggablePanelInterface.IconType type) {
        // Only the large icon type has an image here; every other type returns null.
        if (type == PluggablePanelInterface.IconType.LARGE) {
            return IconLoader.loadIcon("SpecialViewTaskIcon");
        }
        return null;
    }
}
