/*
 * A print dialog panel for task details, with a General tab for print options and a Page Setup
 * tab. initializeComponents builds the widgets, clears a default header and picks the starting
 * print range. prepareDocument fetches either the given tasks or all tasks from the module cache.
 * For each task that passes the chosen range filter, it prints a one-column table of label/value
 * rows, then the task notes, a paragraph break and an optional page break. The boldStyle and
 * normalStyle fields are rebuilt for each task and read by addField, so a task's styles must be
 * set before any of its rows are printed.
 */
package app.task.print;

import common.CustomField;
import common.CustomFieldUtils;
import common.items.FieldValue;
import common.items.TaskItem;

import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCFrame;
import com.klg.jclass.page.JCPageTable;
import com.klg.jclass.page.JCTableStyle;
import com.klg.jclass.page.JCTextStyle;
import com.klg.jclass.page.JCUnit;
import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.UserInfoData;
import com.uvc.ui.BasePanel;
import com.uvc.ui.StyledRadioButton;
import com.uvc.ui.TextEditorPane;
import com.uvc.ui.Workspace;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import print.DialogPrintPanel;
import locale.LocaleResources;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.print.PageFormat;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import org.w3c.dom.Element;

public class TaskDetailPrintPane extends DialogPrintPanel {
    private final AbstractApplication application;
    private final GlobalPoolInterface globalPool;
    private final List users;
    private final UserInfoData[] userInfos;
    private final ModuleCacheInterface moduleCache;
    /**
     * Index into rangePanel's children, in the order the buttons are added: 0 active, 1 all, 2
     * active+on hold, 3 next 7 days, 4 overdue, 5 completed, 6 selected; a value outside 0..6
     * makes getComponent throw in initializeComponents.
     */
    private final int defaultFilterIndex;
    private final int taskType;
    /**
     * When true, the range buttons other than "selected" are disabled and the search-filter
     * checkbox is hidden and cleared, so only the passed tasks can print.
     */
    private final boolean fixedFilter;
    private final ResourceBundle taskBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
    /**
     * Also supplies the Status label.
     */
    private final ResourceBundle mainBundle = LocaleResources.getBundle("Resources/MainPackage/LocaleInfo"); // Need for Priority
    /**
     * Replaced with fresh clones for every printed task in prepareDocument; null until the first
     * task is printed.
     */
    private JCTextStyle boldStyle = null;
    private JCTextStyle normalStyle = null;
    private JCheckBox newPageBox;
    private JRadioButton activeButton;
    private JRadioButton allButton;
    private JRadioButton completedButton;
    private JRadioButton activeOnHoldButton;
    private JRadioButton next7DaysButton;
    private JRadioButton overdueButton;
    private JRadioButton selectedButton;
    private ButtonGroup filterGroup;
    private JCheckBox applyFilterBox;
    private JPanel rangePanel;
    /**
     * Only written by doOk(false) and read by prepareDocument and initializeComponents, so a print
     * run uses the choice saved at the last non-printing OK.
     */
    private boolean newPageAfterTask;
    private JPanel generalPanel;
    private JPanel newPagePanel;
    private JTabbedPane tabbedPane;
    /**
     * Tasks passed in by the caller; a non-empty array makes "selected" the default range, and
     * prepareDocument prints exactly these when that button is chosen.
     */
    private final TaskItem[] tasks;
    private static final String PANEL_NAME = "TaskDetailPrintPanel";

    /**
     * Only stores the arguments; properties and bDefaultPanel are inherited fields, and no widgets
     * exist until initializeComponents runs.
     */
    public TaskDetailPrintPane(GlobalPoolInterface globalPool, AbstractApplication application, Properties properties,
                               List users, UserInfoData[] userInfos,
                               ModuleCacheInterface moduleCache, int defaultFilterIndex,
                               int taskType, TaskItem[] tasks, boolean fixedFilter, boolean bDefaultPanel) {
        this.globalPool = globalPool;
        this.application = application;
        this.users = users;
        this.userInfos = userInfos;
        this.moduleCache = moduleCache;
        this.defaultFilterIndex = defaultFilterIndex;
        this.fixedFilter = fixedFilter;
        this.tasks=tasks;
        this.properties=properties;
        this.bDefaultPanel = bDefaultPanel;
        this.taskType=taskType;
    }

    /**
     * Creates every widget fresh, so it must run before anything reads the buttons or panels.
     */
    private void buildComponents() {
        filterGroup = new ButtonGroup();
        tabbedPane = new JTabbedPane();
        generalPanel = new BasePanel();
        newPagePanel = new BasePanel();
        newPageBox = new Workspace();
        rangePanel = new BasePanel();
        activeButton = new StyledRadioButton();
        allButton = new StyledRadioButton();
        activeOnHoldButton = new StyledRadioButton();
        next7DaysButton = new StyledRadioButton();
        overdueButton = new StyledRadioButton();
        completedButton = new StyledRadioButton();
        selectedButton = new StyledRadioButton();
        applyFilterBox = new Workspace();

        setLayout(new BorderLayout());

        generalPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 15, 20));

        newPagePanel.setLayout(new GridLayout(0, 1, 0, 5));

        newPageBox.setText(taskBundle.getString("New_page_after_each_task"));
        newPagePanel.add(newPageBox);

        generalPanel.add(newPagePanel);

        rangePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        rangePanel.setPreferredSize(new Dimension(440, 140));
        // Three rows with the column count left to the layout: seven buttons give ceil(7/3) = 3
        // columns.
        rangePanel.setLayout(new GridLayout(3, 0));

        filterGroup.add(activeButton);
        // Starting choice only; initializeComponents overrides it.
        activeButton.setSelected(true);
        activeButton.setText(taskBundle.getString("Active_tasks"));
        rangePanel.add(activeButton);

        filterGroup.add(allButton);
        allButton.setText(taskBundle.getString("All_tasks"));
        rangePanel.add(allButton);

        filterGroup.add(activeOnHoldButton);
        activeOnHoldButton.setText(taskBundle.getString("Active_+_On_hold"));
        rangePanel.add(activeOnHoldButton);

        filterGroup.add(next7DaysButton);
        next7DaysButton.setText(taskBundle.getString("Next_7_days"));
        rangePanel.add(next7DaysButton);

        filterGroup.add(overdueButton);
        overdueButton.setText(taskBundle.getString("Overdue_task"));
        rangePanel.add(overdueButton);

        filterGroup.add(completedButton);
        completedButton.setText(taskBundle.getString("Completed_task"));
        rangePanel.add(completedButton);

        // Added last, so it is child index 6 of rangePanel, the index defaultFilterIndex would
        // need to reach it.
        filterGroup.add(selectedButton);
        selectedButton.setText(taskBundle.getString("Selected_Tasks"));
        rangePanel.add(selectedButton);

        generalPanel.add(rangePanel);

        // Checked by default, so prepareDocument also requires the module cache's search match
        // unless the user unchecks it.
        applyFilterBox.setSelected(true);
        applyFilterBox.setText(taskBundle.getString("Apply_Current_Search_Filter"));
        generalPanel.add(applyFilterBox);

        tabbedPane.addTab(taskBundle.getString("General"), generalPanel);
        add(tabbedPane, BorderLayout.CENTER);
    }

    /**
     * Builds the widgets first, because every step below touches them.
     */
    protected void initializeComponents() {
        buildComponents();

        String panelName = getPanelKey();
        // A missing header, or one equal to the localized default task-detail title, is stored as
        // an empty string, e.g. the key "TaskDetailPrintPanel.Header".
        if ((properties.getProperty(panelName + ".Header") == null) || (properties.getProperty(panelName + ".Header").equals(taskBundle.getString("Task_Detail"))))
            properties.setProperty(panelName + ".Header", "");

        // Runs after the header property is normalized and uses the same panel key.
        initPageSetup(panelName, true, "", "Letter", false, 0.25d, 0.5d, 0.5d, 0.5d);

        // Replaces the empty border set in buildComponents with a titled border that keeps the
        // same inner padding.
        rangePanel.setBorder(new CompoundBorder(new TitledBorder(taskBundle.getString("Print_Range")), new EmptyBorder((new Insets(0, 10, 5, 10)))));
        if (fixedFilter) {
            applyFilterBox.setVisible(false);
            applyFilterBox.setSelected(false);
        }

        if (fixedFilter) {
            activeButton.setEnabled(false);
            allButton.setEnabled(false);
            activeOnHoldButton.setEnabled(false);
            next7DaysButton.setEnabled(false);
            overdueButton.setEnabled(false);
            completedButton.setEnabled(false);

            selectedButton.setSelected(true);
        } else {
            // Passed-in tasks take priority over the default range; with no tasks the default
            // index is used and "selected" is disabled because there is nothing to select.
            if ((tasks != null) && (tasks.length > 0))
                selectedButton.setSelected(true);
            else {
                ((JRadioButton) rangePanel.getComponent(defaultFilterIndex)).setSelected(true);

                if ((tasks == null) || (tasks.length == 0))
                    selectedButton.setEnabled(false);
            }
        }

        tabbedPane.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);
        // Restores the last saved page-break choice, which is false until doOk(false) has run.
        newPageBox.setSelected(newPageAfterTask);

        // Relies on the inherited parentDialog already being set.
        applyComponentOrientation(parentDialog.getComponentOrientation());

        validate();
    }

    /**
     * Delegates to printField with the current boldStyle and normalStyle, so labels and values
     * take whatever fonts, alignment and tabs prepareDocument set up for the current task.
     */
    protected void addField(JCFrame printCell, String title,
                            String fieldValue, boolean leftToRight) {
        printField(printCell,
                title,
                fieldValue,
                boldStyle,
                normalStyle,
                leftToRight);
    }

    public Object prepareDocument(Object document, PageFormat pageFormat,
                                  int pageIndex) {
        // The flow and tables below work on this.document rather than on the document parameter.
        createDocument(document, false, pageSetupPanel.getPageSettings(), null, null, null, null, pageFormat, pageIndex);

        JCFlow printFlow = new JCFlow(this.document);
        List taskList;
        // "Selected" prints only the passed tasks; every other range starts from the full
        // Boolean.TRUE query and is narrowed by matchesFilter below.
        if (selectedButton.isSelected())
            taskList = moduleCache.getModuleDataVector(ApplicationInterface.ModuleType.TASK, tasks, null);
        else {
            taskList = moduleCache.getModuleDataVector(ApplicationInterface.ModuleType.TASK, Boolean.TRUE, null);
            // For taskType 0, items from the handlers returned by getModuleItemHandlers(5) are
            // merged into the same list.
            if (taskType == 0)
                ModuleUtils.populateModuleDataVector(taskList, ApplicationInterface.ModuleType.TASK, application.getModuleItemHandlers(5), Boolean.TRUE, null);
        }

        java.util.List customFields = null;
        // Cache key for the loaded custom field templates; starting at 0 forces a load on the
        // first task with custom fields, since the module computed below is always 1 or 5.
        int templateUserCode = 0;
        int templateModule = 0;
        DateFormat dateFormat = LocaleUtils.getDateFormat(0);
        DateFormat dateTimeFormat = LocaleUtils.getDateTimeFormat(0, 2);
        TextEditorPane editorPane = new TextEditorPane();
        // Default code 1 applies when "all" or "selected" is chosen; the others map to 0, 2, 3, 4
        // and 5.
        int filterType = 1;

        if (activeButton.isSelected())
            filterType = 0;
        else if (activeOnHoldButton.isSelected())
            filterType = 2;
        else if (next7DaysButton.isSelected())
            filterType = 3;
        else if (overdueButton.isSelected())
            filterType = 4;
        else if (completedButton.isSelected())
            filterType = 5;

        Calendar calendar = Calendar.getInstance();
        // Today with hour, minute and second at zero in the default time zone, so date filters
        // compare against the start of the day.
        Date currentDate = (new GregorianCalendar(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE))).getTime();
        int index = 0;
        // Each task is printed inside its own try, so a failure on one task is logged and the loop
        // moves on to the next.
        for (Iterator i = taskList.iterator(); i.hasNext();)
            try {
                TaskItem taskItem = (TaskItem) i.next();

                // The search-filter check is skipped for "selected" or when the checkbox is off;
                // otherwise the task must also be found by the module cache.
                if (taskItem.matchesFilter(filterType, currentDate) && (selectedButton.isSelected() || !applyFilterBox.isSelected() || moduleCache.isDataFound(ApplicationInterface.ModuleType.TASK, taskItem))) {

                    // A single column 5 inches wide holds every label/value row.
                    double columnWidths[] = new double[1];
                    columnWidths[0] = 5d;
                    JCPageTable table = new JCPageTable(this.document, JCUnit.doublesToMeasures(JCUnit.INCHES, columnWidths), JCTableStyle.STYLE_1);
                    JCPageTable headerTable = table.createHeaders();
                    setupTable(table, printFlow.getCurrentFrame(), printFlow.getCurrentTextStyle());

                    JCFrame headerFrame = headerTable.getCellFrame(0, 0);
                    boldStyle = (JCTextStyle) JCTextStyle.HEADING5.clone();
                    boldStyle.setFontFamily("Arial");
                    // The task title goes into the table's header cell; the rows go into body cell
                    // (0,0).
                    headerFrame.print(JCTextStyle.HEADING5, taskItem.getTitle());
                    JCFrame printCell = table.getCellFrame(0, 0);

                    // Fresh clones for each task keep the tabs added below from piling up across
                    // tasks and leave the library's shared styles unchanged.
                    boldStyle = (JCTextStyle) JCTextStyle.BOLD.clone();
                    normalStyle = (JCTextStyle) JCTextStyle.NORMAL.clone();
                    boldStyle.setFontFamily("Arial");
                    normalStyle.setFontFamily("Arial");

                    boolean isLeftToRight = LocaleUtils.getOrientation().isLeftToRight();
                    if (!isLeftToRight) {
                        // Right-to-left: align right and place the tabs from the right edge
                        boldStyle.setAlignment(3);
                        normalStyle.setAlignment(3);
                        // For the 5-inch column this places tabs at 3 and 5 inches; the
                        // left-to-right branch uses fixed tabs at 2 and 4 inches.
                        normalStyle.addTab(2, new JCUnit.Measure(JCUnit.INCHES, printCell.getColumnWidth().getAs(JCUnit.INCHES) - 2));
                        normalStyle.addTab(2, new JCUnit.Measure(JCUnit.INCHES, printCell.getColumnWidth().getAs(JCUnit.INCHES)));
                    } else {
                        normalStyle.addTab(1, new JCUnit.Measure(JCUnit.INCHES, 2));
                        normalStyle.addTab(1, new JCUnit.Measure(JCUnit.INCHES, 4));
                    }
                    //Set Type
                    if (taskItem.taskType == 0)
                        addField(printCell, taskBundle.getString("Type:"), taskBundle.getString("Short_Term_Task"), isLeftToRight);
                    else if (taskItem.taskType == 1)
                        addField(printCell, taskBundle.getString("Type:"), taskBundle.getString("Long_Term_Task"), isLeftToRight);
                    else if (taskItem.taskType == 5)
                        addField(printCell, taskBundle.getString("Type:"), taskBundle.getString("Project_Task"), isLeftToRight);
                    else
                        addField(printCell, taskBundle.getString("Type:"), taskBundle.getString("Project_Task_Group"), isLeftToRight);

                    // The owner row appears only when a user list was given; the owner is found by
                    // a linear search on user code, and an unmatched owner prints a blank name.
                    if (users != null) {
                        String ownerName = "";
                        // get owner name
                        for (Iterator userIterator = users.iterator(); userIterator.hasNext();) {
                            UserInfoData userInfo = (UserInfoData) userIterator.next();
                            if (userInfo.getUserCode() == taskItem.getOwnerCode()) {
                                ownerName = userInfo.getFullName();
                                break;
                            }
                        }

                        addField(printCell, LocaleUtils.getString("Resources/LocaleInfo", "Owner:"), ownerName, isLeftToRight);
                    }

                    // One calendar is reused for the start and due dates; its initial value is
                    // always replaced by setTime before isDateOnly reads it.
                    Calendar timeCheckCalendar = new GregorianCalendar(1970, 1, 1);
                    if (taskItem.getStartDate() != null) {
                        timeCheckCalendar.setTime(taskItem.getStartDate());
                        // Dates with no time part use the date format, others the date-time
                        // format.
                        if (DateUtils.isDateOnly(timeCheckCalendar))
                            addField(printCell, taskBundle.getString("Start_Date:"), dateFormat.format(taskItem.getStartDate()), isLeftToRight);
                        else
                            addField(printCell, taskBundle.getString("Start_Date:"), dateTimeFormat.format(taskItem.getStartDate()), isLeftToRight);
                    }

                    if (taskItem.getDueDate() != null) {
                        timeCheckCalendar.setTime(taskItem.getDueDate());
                        if (DateUtils.isDateOnly(timeCheckCalendar))
                            addField(printCell, taskBundle.getString("End_Date:"), dateFormat.format(taskItem.getDueDate()), isLeftToRight);
                        else
                            addField(printCell, taskBundle.getString("End_Date:"), dateTimeFormat.format(taskItem.getDueDate()), isLeftToRight);
                    }

                    if (taskItem.getOnHoldUntil() != null)
                        addField(printCell, taskBundle.getString("On_Hold_Until_Date:"), dateFormat.format(taskItem.getOnHoldUntil()), isLeftToRight);

                    // Only the upper bound is checked; a priority at or past the array length
                    // omits the row.
                    if (taskItem.priority < LocaleResources.getStringArray("TaskPriorityText").length)
                        addField(printCell, mainBundle.getString("Priority:"), LocaleResources.getStringArray("TaskPriorityText")[taskItem.priority], isLeftToRight);

                    if (taskItem.status < LocaleResources.getStringArray("TaskStatusText").length)
                        addField(printCell, mainBundle.getString("Status:"), LocaleResources.getStringArray("TaskStatusText")[taskItem.status], isLeftToRight);

                    // Always printed; Float.toString gives e.g. "50.0%" for 50.
                    addField(printCell, taskBundle.getString("Completed_Percentage:"), Float.toString(taskItem.getPercentComplete()) + "%", isLeftToRight);
                    if (taskItem.getCompletedDate() != null)
                        addField(printCell, taskBundle.getString("Completed_Date:"), dateFormat.format(taskItem.getCompletedDate()), isLeftToRight);

                    // The recipients string decides whether the row appears, but the printed value
                    // is the recipient names.
                    if (taskItem.getRecipients() != null && taskItem.getRecipients().length() > 0)
                        addField(printCell, taskBundle.getString("Task_Recipients:"), taskItem.getRecipientNames(), isLeftToRight);

                    addField(printCell, taskBundle.getString("Total_Work:"), TaskItem.formatWork(taskItem.totalWork), isLeftToRight);
                    addField(printCell, taskBundle.getString("Actual_Work:"), TaskItem.formatWork(taskItem.actualWork), isLeftToRight);

                    if (taskItem.getCategories() != null && taskItem.getCategories().length() > 0)
                        addField(printCell, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Categories:"), taskItem.getCategories(), isLeftToRight);

                    if (taskItem.getContactNames() != null && taskItem.getContactNames().length() > 0)
                        addField(printCell, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Contacts:"), taskItem.getContactNames(), isLeftToRight);

                    FieldValue fieldValue = taskItem.getField(2);
                    if (fieldValue != null)
                        addField(printCell, taskBundle.getString("Created_By:"), fieldValue.toString(), isLeftToRight);

                    // Alert and repeat details are each framed by blank lines, and are printed
                    // only when the matching count is above zero.
                    if (taskItem.alert > 0) {
                        printCell.newLine(boldStyle);

                        fieldValue = taskItem.getField(15);
                        if (fieldValue != null)
                            addField(printCell, taskBundle.getString("Alert_Time:"), fieldValue.toString(), isLeftToRight);

                        fieldValue = taskItem.getField(16);
                        if (fieldValue != null)
                            addField(printCell, taskBundle.getString("Alert_Sent_Using:"), fieldValue.toString(), isLeftToRight);

                        printCell.newLine(boldStyle);
                    }

                    if (taskItem.repeat > 0) {
                        printCell.newLine(boldStyle);

                        fieldValue = taskItem.getField(7);
                        if (fieldValue != null)
                            addField(printCell, taskBundle.getString("Repeat:"), fieldValue.toString(), isLeftToRight);

                        fieldValue = taskItem.getField(8);
                        if (fieldValue != null)
                            addField(printCell, taskBundle.getString("Stop_Repeat_on:"), fieldValue.toString(), isLeftToRight);

                        printCell.newLine(boldStyle);
                    }

                    if (taskItem.getCustomFields() != null) {
                        // Tasks with type below 5 use template module 1; types 5 and up use module
                        // 5.
                        int newTemplateModule = 1;
                        if (taskItem.taskType >= 5)
                            newTemplateModule = 5;

                        // Templates are reparsed only when the owner or module differs from the
                        // last load, so a run of tasks with the same owner and module reuses one
                        // list.
                        if ((taskItem.getOwnerCode() != templateUserCode) || (newTemplateModule != templateModule)) {
                            // Reload the custom field templates when owner or module changes
                            customFields = CustomFieldUtils.parseTemplates(application.getUserPreferenceData().getModuleCustomFieldsTemplates(newTemplateModule, taskItem.getOwnerCode()), true);
                            templateUserCode = taskItem.getOwnerCode();
                            templateModule = newTemplateModule;
                        }
                    }

                    if (customFields != null && taskItem.getCustomFields() != null) {
                        // Blanks every value before reading, so values from the previous task
                        // cannot carry over into a task that lacks those fields.
                        for (Iterator j = customFields.iterator(); j.hasNext();)
                            ((CustomField) j.next()).setValue("");

                        // If the parsed custom-field XML has no "UVCFields1.0" element, no custom
                        // fields print for this task.
                        Element customFieldElement = CustomFieldUtils.findElement(CustomFieldUtils.parseDocument(taskItem.getCustomFields()),
                                                    "UVCFields1.0");

                        if (customFieldElement != null) {
                            CustomFieldUtils.readValues(customFields, customFieldElement);

                            printCell.newLine(boldStyle);
                            for (Iterator customFieldIterator = customFields.iterator(); customFieldIterator.hasNext();) {
                                CustomField customField = (CustomField) customFieldIterator.next();
                                String value = customField.getValue();

                                // Fields left null by readValues are skipped; blank ones still
                                // print.
                                if (value == null)
                                    continue;

                                addField(printCell, CustomFieldUtils.getDisplayName(customField.name), value, isLeftToRight);
                            }
                        }
                    }

                    printCell.newLine(boldStyle);

                    // The table is added to the flow only after its cell is filled, and the notes
                    // follow it outside the table.
                    printFlow.print(table);

                    // Field 1 holds the notes; the shared editor pane turns the stored content
                    // into plain text before printText writes it.
                    fieldValue = taskItem.getField(1);
                    if (fieldValue != null) {
                        printFlow.setCurrentTextStyle(boldStyle);
                        printFlow.print(taskBundle.getString("Notes:"));
                        printFlow.newLine();

                        printFlow.setCurrentTextStyle(normalStyle);
                        editorPane.setContent(fieldValue.toString());
                        printText(printFlow, editorPane.getDocument().getText(0, editorPane.getDocument().getLength()), false);
                    }

                    // Every task ends its own paragraph; a page break follows only when the saved
                    // choice asks for it.
                    printFlow.newParagraph();
                    if (newPageAfterTask)
                        printFlow.newPage();

                    index++;
                }
            } catch (Throwable e) {
                UVCLogger.logError(e, "TaskDetailPrintPane: " + e, true);
            }

        // The returned document holds every task printed in this run, including any added before a
        // later task failed.
        return this.document;
    }

    /**
     * A print (true) prints directly. Otherwise only the page-break choice is stored, and prepareDocument
     * reads it on the next run.
     */
    public boolean doOk(boolean print) {
        if (print) {
            printDocument();
        } else
            newPageAfterTask = newPageBox.isSelected();

        return true;
    }

    /**
     * Static, so callers can build property keys such as "TaskDetailPrintPanel.Header" without an
     * instance.
     */
    public static String getPanelKey() {
        return PANEL_NAME;
    }

    /**
     * taskType 0 gives the Tasks title; any other value gives the Project title.
     */
    public String getTitle() {
        if (taskType == 0)
            return taskBundle.getString("Tasks\\Task_Detail");
        else
            return taskBundle.getString("Project\\Task_Detail");
    }

}
