/*
 * Builds a print dialog panel for task details and acts as the page source that renders them. The
 * constructor only stores its inputs; initializeComponents builds the General and Page Setup tabs
 * and picks a range button from the lock flag, the passed tasks and the default index.
 * prepareDocument then filters tasks by the chosen range and search filter into selectedTasks,
 * which every page method reads, so it must run before any page is requested. Pages come in pairs
 * per task: even index p prints the details and notes of task p/2, and odd index p prints its
 * custom fields.
 */
package app.task.print;

import common.CustomField;
import common.CustomFieldUtils;
import common.items.FieldValue;
import common.items.TaskItem;

import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.UserInfoData;
import com.uvc.printing.PageSource;
import com.uvc.printing.PagedDocument;
import com.uvc.printing.PrintableTextPane;
import com.uvc.printing.TextPanePrintable;
import com.uvc.ui.Workspace;
import com.uvc.ui.BasePanel;
import com.uvc.ui.TextConversion;
import com.uvc.ui.StyledRadioButton;
import com.uvc.widgets.NotesEditorPane;
import com.uvc.ui.text.HtmlUtils;
import com.uvc.ui.text.RichTextEditorKit;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleUtils;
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
import java.awt.print.Printable;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.text.html.HTML;

import org.w3c.dom.Element;

/**
 * Implements PageSource so that the PagedDocument made in prepareDocument calls back into
 * getPagePrintable and isPrintablePage for each page index.
 */
public class TaskDetailPrintPanel extends DialogPrintPanel implements PageSource {

    private NotesEditorPane printPane;
    private NotesEditorPane customDocument;
    private ButtonGroup rangeGroup;
    private JPanel rangePanel;
    private JPanel generalPanel;
    private JRadioButton activeButton;
    private JRadioButton allButton;
    private JRadioButton activeOnHoldButton;
    private JRadioButton next7DaysButton;
    private JRadioButton overdueButton;
    private JRadioButton completedButton;
    private JRadioButton selectedButton;
    private JCheckBox applyFilterBox;
    private JTabbedPane tabs;
    /**
     * Holds the tasks that passed the range and filter test in the last prepareDocument call, in
     * list order; position i supplies pages 2i and 2i+1.
     */
    private final ArrayList selectedTasks = new ArrayList();
    /**
     * Searched by owner code to find the owner's full name; when it is null, or no entry matches,
     * no owner line is printed.
     */
    private final java.util.List users;
    /**
     * Tasks passed in by the caller; when non-empty they enable the Selected range and become the
     * source list printed under it.
     */
    private final TaskItem[] tasks;
    private final UserInfoData[] userInfoArray;

    private final AbstractApplication application;
    private final ModuleCacheInterface moduleCache;

    private final ResourceBundle bundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
    private final int defaultRadioIndex;
    /**
     * Value 0 selects the Tasks title and, for non-selected ranges, also pulls in items from the
     * module handlers; any other value uses the Project title.
     */
    private final int viewMode;
    /**
     * When true, the other range buttons are disabled, the filter box is hidden and only the
     * passed tasks print.
     */
    private final boolean lockedToSelection;

    /**
     * Custom field templates parsed for cachedOwnerCode and cachedMode, reused across custom-field
     * pages; their values are overwritten for each task.
     */
    private List templateFields = null;
    // owner code and mode of the templates last loaded
    private int cachedOwnerCode = 0;
    private int cachedMode = 0;

    /**
     * Only stores arguments, including the inherited properties and bDefaultPanel; no component
     * exists until initializeComponents runs.
     */
    public TaskDetailPrintPanel(AbstractApplication application, Properties properties, java.util.List users,
                                UserInfoData[] userInfoArray, ModuleCacheInterface moduleCache, int defaultRadioIndex,
                                int viewMode, TaskItem[] tasks, boolean lockedToSelection, NotesEditorPane customDocument,
                                boolean bDefaultPanel) {
        this.application = application;
        this.users = users;
        this.userInfoArray = userInfoArray;
        this.moduleCache = moduleCache;
        this.defaultRadioIndex = defaultRadioIndex;
        this.lockedToSelection = lockedToSelection;
        this.tasks = tasks;
        this.properties = properties;
        this.customDocument = customDocument;
        this.bDefaultPanel = bDefaultPanel;
        this.viewMode = viewMode;
    }

    /**
     * Creates every component and adds the range buttons in a fixed order, which is the index
     * order defaultRadioIndex relies on: 0 active, 1 all, 2 active plus on hold, 3 next 7 days, 4
     * overdue, 5 completed, 6 selected.
     */
    private void buildLayout() {
        rangeGroup = new ButtonGroup();
        tabs = new JTabbedPane();
        generalPanel = new BasePanel();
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

        rangePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
        rangePanel.setPreferredSize(new Dimension(440, 140));
        // Three rows with the column count derived from the number of components, so the seven
        // buttons fill three columns as 3, 3 and 1.
        rangePanel.setLayout(new GridLayout(3, 0));

        rangeGroup.add(activeButton);
        activeButton.setSelected(true);
        activeButton.setText(bundle.getString("Active_tasks"));
        rangePanel.add(activeButton);

        rangeGroup.add(allButton);
        allButton.setText(bundle.getString("All_tasks"));
        rangePanel.add(allButton);

        rangeGroup.add(activeOnHoldButton);
        activeOnHoldButton.setText(bundle.getString("Active_+_On_hold"));
        rangePanel.add(activeOnHoldButton);

        rangeGroup.add(next7DaysButton);
        next7DaysButton.setText(bundle.getString("Next_7_days"));
        rangePanel.add(next7DaysButton);

        rangeGroup.add(overdueButton);
        overdueButton.setText(bundle.getString("Overdue_task"));
        rangePanel.add(overdueButton);

        rangeGroup.add(completedButton);
        completedButton.setText(bundle.getString("Completed_task"));
        rangePanel.add(completedButton);

        rangeGroup.add(selectedButton);
        selectedButton.setText(bundle.getString("Selected_Tasks"));
        rangePanel.add(selectedButton);

        generalPanel.add(rangePanel);

        // Checked by default, so a printout honours the current search filter unless the user
        // clears it.
        applyFilterBox.setSelected(true);
        applyFilterBox.setText(bundle.getString("Apply_Current_Search_Filter"));
        generalPanel.add(applyFilterBox);

        tabs.addTab(bundle.getString("General"), generalPanel);

        add(tabs, BorderLayout.CENTER);
    }

    protected void initializeComponents() {
        buildLayout();
        String panelKey = getPanelKey();
        // A missing header, or one equal to the localized default title, is replaced by an empty
        // string before page setup reads the properties.
        if ((properties.getProperty(panelKey + ".Header") == null)
                || (properties.getProperty(panelKey + ".Header").equals(bundle.getString("Task_Detail")))) {
            properties.setProperty(panelKey + ".Header", "");
        }
        initPageSetup(panelKey, true, "", "Letter",
                false, 0.25, 0.5, 0.5, 0.5);
        // Replaces the plain empty border set in buildLayout with a titled one that keeps the same
        // inner insets.
        rangePanel.setBorder(new CompoundBorder(new TitledBorder(bundle.getString("Print_Range")),
                new EmptyBorder(new Insets(0, 10, 5, 10))));

        // A locked panel prints only the passed tasks, so the filter box is hidden and unchecked,
        // and the other range buttons are disabled below.
        if (lockedToSelection) {
            applyFilterBox.setVisible(false);
            applyFilterBox.setSelected(false);
        }
        if (lockedToSelection) {
            activeButton.setEnabled(false);
            allButton.setEnabled(false);
            activeOnHoldButton.setEnabled(false);
            next7DaysButton.setEnabled(false);
            overdueButton.setEnabled(false);
            completedButton.setEnabled(false);
            selectedButton.setSelected(true);
        }
        else {
            // When tasks are passed in, Selected is preselected; otherwise the button at
            // defaultRadioIndex is picked and Selected is disabled, since nothing could print
            // under it. defaultRadioIndex must lie from 0 to 6, or getComponent throws.
            if ((tasks != null) && (tasks.length > 0)) {
                // select the radio button.
                selectedButton.setSelected(true);
            }
            else {
                ((JRadioButton) rangePanel.getComponent(defaultRadioIndex)).setSelected(true);
                if ((tasks == null) || (tasks.length == 0))
                    selectedButton.setEnabled(false);
            }
        }
        // The Page Setup tab is added only after initPageSetup has run, and always after the
        // General tab.
        tabs.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);
        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    /**
     * Collects the tasks to print and wraps them in a PagedDocument that pulls pages back from
     * this panel. The source is the passed tasks under Selected; otherwise it is all task data
     * from the cache, plus handler items when viewMode is 0.
     */
    public Object prepareDocument(Object printParams, PageFormat pf, int index) {
        java.util.List taskList = null;
        if (selectedButton.isSelected()) {
            taskList = moduleCache.getModuleDataVector(ApplicationInterface.ModuleType.TASK, tasks, null);
        }
        else {
            taskList = moduleCache.getModuleDataVector(ApplicationInterface.ModuleType.TASK, Boolean.TRUE, null);
            if (viewMode == 0)
                ModuleUtils.populateModuleDataVector(taskList,
                        ApplicationInterface.ModuleType.TASK,
                        application.getModuleItemHandlers(5),
                        Boolean.TRUE, null);
        }
        // Range code passed to matchesFilter: active 0, active plus on hold 2, next 7 days 3,
        // overdue 4, completed 5; All and Selected both keep 1.
        int range = 1;
        if (activeButton.isSelected())
            range = 0;
        else if (activeOnHoldButton.isSelected())
            range = 2;
        else if (next7DaysButton.isSelected())
            range = 3;
        else if (overdueButton.isSelected())
            range = 4;
        else if (completedButton.isSelected())
            range = 5;
        // Today at local midnight is the reference date for the range test; a call at 14:30 on
        // some day yields 00:00 of that same day.
        Calendar calendar = Calendar.getInstance();
        Date startDate = new GregorianCalendar(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).getTime();
        TaskItem task = null;int totalPages = 0;
        // Cleared first so that a second preview or print does not append to the earlier list.
        selectedTasks.clear();
        for (Iterator iterator = taskList.iterator(); iterator.hasNext(); ) {
            task = (TaskItem) iterator.next();
            if (task.matchesFilter(range, startDate)) {
                // A range match is kept when printing the selection, when the filter box is
                // unchecked, or when the cache reports the task as found by the current search.
                if (selectedButton.isSelected() ||
                        (!applyFilterBox.isSelected()) ||
                        (moduleCache.isDataFound(ApplicationInterface.ModuleType.TASK, task))) {
                    // add the task to the list
                    selectedTasks.add(task);
                    totalPages++;
                }
            }
        }
        // Two message formats and the page format go to PagedDocument, which then asks this panel
        // for each page by index.
        return new PagedDocument(this,
                new MessageFormat("{1}"),
                4,
                new MessageFormat("Page - {0}"),
                0,
                pf,
                -1);
    }

    /**
     * OK without printing returns at once; with printing, the inherited printDocument runs first.
     */
    public boolean doOk(boolean print) {
        if (!print)
            return true;
        printDocument();
        return true;
    }

    public static String getPanelKey() {
        return "TaskDetailPrintPanel";
    }

    public String getTitle() {
        return ((viewMode == 0) ? bundle.getString("Tasks\\Task_Detail") : bundle.getString("Project\\Task_Detail"));
    }

    /**
     * Maps page index p to task p/2 and returns null once the index runs past the selected tasks.
     */
    public Printable getPagePrintable(int pageIndex) {
        // odd pages hold the custom fields of the task printed before them
        if ((pageIndex % 2) > 0) {
            return getCustomFieldsPage(pageIndex / 2);
        }
        TaskItem task = getTaskAt(pageIndex / 2);
        if (task == null)
            return null;

        // With a locked selection and a supplied document, that document's own content prints in
        // place of the built details.
        if (lockedToSelection && customDocument != null)
            return customDocument.createPrintable(null, customDocument.getContent(false), true);

        // printPane is kept between pages and reused, and a supplied customDocument takes its
        // place.
        RichTextEditorKit kitRtf = new RichTextEditorKit();
        if (customDocument != null)
            printPane = customDocument;
        else if (printPane == null) {
            printPane = new NotesEditorPane();
            printPane.setEditable(false);
            printPane.setEditorKit(kitRtf);
        }

        String text = "";
        // Field 1 holds the notes text, which may be HTML, RTF or plain; a missing field prints as
        // empty plain text.
        FieldValue fieldValue = task.getField(1);
        if (fieldValue != null) {
            text = fieldValue.toString();
        }
        // HTML is detected by an html tag and normalized, RTF by a \rtf control word and converted
        // with the RTF kit, and anything else is converted as plain text.
        if (HtmlUtils.indexOfTag(text, 0, false, false,
                new HTML.Tag[]{HTML.Tag.HTML}) != -1) {
            text = HtmlUtils.normalizeHtml(text, false);
        }
        else if (text.contains("\\rtf")) {
            text = TextConversion.convertRtf(text, kitRtf);
        }
        else {
            text = TextConversion.convertPlainText(text, null, true);
        }
        // The task's details document prints first, and its notes follow on the same page.
        return printPane.createPrintable(getTaskDocument(pageIndex, true), kitRtf, text, true);
    }

    /**
     * Returns null instead of throwing for an index at or beyond the list size, which is how
     * callers detect the end of the document.
     */
    private TaskItem getTaskAt(int index) {
        TaskItem task = null;
        if (index < selectedTasks.size())
            task = (TaskItem) selectedTasks.get(index);
        return task;
    }

    /**
     * Builds the styled details block for even page pageIndex, or returns null for odd pages and
     * for indexes past the list; updateAttributes is not read here.
     */
    public PrintableTextPane getTaskDocument(int pageIndex, boolean updateAttributes) {
        if ((pageIndex % 2) > 0)
            return null;
        TaskItem task = getTaskAt(pageIndex / 2);
        if (task == null)
            return null;

        // Linear search for the owner code in which the first match wins; no match leaves the
        // owner line out.
        String userFullName = null;
        if (users != null) {
            for (Iterator iterator = users.iterator(); iterator.hasNext(); ) {
                UserInfoData ud = (UserInfoData) iterator.next();
                if (ud.getUserCode() == task.getOwnerCode()) {
                    userFullName = ud.getFullName();
                    break;
                }
            }
        }

        // The plain date format is used for whole-day values and the date-time format for values
        // that carry a time.
        DateFormat dateFormat = LocaleUtils.getDateFormat(0);
        DateFormat dateTimeFormat = LocaleUtils.getDateTimeFormat(0,
                2);

        PrintableTextPane print = new PrintableTextPane();
        print.setEditable(false);
        StyledDocument doc = print.getStyledDocument();

        // Normal text is 9 point with tab stops at 140 and 300 points, so each label ended by a
        // tab lines its value up in one column; the bold labels and the 18-point title inherit
        // from it.
        StyleContext context = new StyleContext();

        // build a style
        Style style = context.addStyle("normalAttr",
                null);
        StyleConstants.setFontSize(style, 9);
        TabSet tabset = new TabSet(
                new TabStop[]{new TabStop(140), new TabStop(300)});
        StyleConstants.setTabSet(style, tabset);

        Style bold = context.addStyle("nameAttr",
                style);
        StyleConstants.setBold(bold, true);
        Style heading = context.addStyle("titleAttr",
                style);
        StyleConstants.setFontSize(heading, 18);
        StyleConstants.setBold(heading, true);


        try {
            print.setParagraphAttributes(style, false);

            String taskTitle = task.getTitle();
            doc.insertString(doc.getLength(), taskTitle + "\n\n", heading);

            String fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Type:");
            doc.insertString(doc.getLength(), fullString + '\t', bold);
            // Type codes 0, 1 and 5 have their own labels; every other code prints as a project
            // task group.
            switch (task.taskType) {
                case 0:
                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Short_Term_Task") + '\n', style);
                    break;
                case 1:
                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Long_Term_Task") + '\n', style);
                    break;
                case 5:
                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task") + '\n', style);
                    break;
                default:
                    doc.insertString(doc.getLength(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task_Group") + '\n', style);
                    break;
            }

            if (userFullName != null) {
                fullString = LocaleUtils.getString("Resources/LocaleInfo", "Owner:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), userFullName + '\n', style);
            }

            // Only the time of day of this calendar matters, since setTime overwrites its date. A
            // value at exactly midnight prints as a date only; any other time prints as date and
            // time.
            Calendar refDate = new GregorianCalendar(1970, 1, 1);
            if (task.getStartDate() != null) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Start_Date:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                refDate.setTime(task.getStartDate());
                if (DateUtils.isMidnight(refDate))
                    doc.insertString(doc.getLength(), dateFormat.format(task.getStartDate()) + '\n', style);
                else
                    doc.insertString(doc.getLength(), dateTimeFormat.format(task.getStartDate()) + '\n', style);
            }
            if (task.getDueDate() != null) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "End_Date:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                refDate.setTime(task.getDueDate());
                if (DateUtils.isMidnight(refDate))
                    doc.insertString(doc.getLength(), dateFormat.format(task.getDueDate()) + '\n', style);
                else
                    doc.insertString(doc.getLength(), dateTimeFormat.format(task.getDueDate()) + '\n', style);
            }

            if (task.getOnHoldUntil() != null) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "On_Hold_Until_Date:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), dateFormat.format(task.getOnHoldUntil()) + '\n', style);
            }
            // Priority and status print only when their code is below the length of the matching
            // localized text array; a code past the end leaves the line out.
            if (task.priority < LocaleResources.getStringArray("TaskPriorityText").length) {
                fullString = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Priority:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), LocaleResources.getStringArray("TaskPriorityText")[task.priority] + '\n', style);
            }
            if (task.status < LocaleResources.getStringArray("TaskStatusText").length) {
                fullString = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Status:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), LocaleResources.getStringArray("TaskStatusText")[task.status] + '\n', style);
            }
            // Completed percentage and both work totals always print, even when they are zero.
            fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Completed_Percentage:");
            doc.insertString(doc.getLength(), fullString + '\t', bold);
            doc.insertString(doc.getLength(), Float.toString(task.getPercentComplete()) + '\n', style);
            if (task.getCompletedDate() != null) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Completed_Date:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), dateFormat.format(task.getCompletedDate()) + '\n', style);
            }
            // Recipients and contacts are tested on their code strings but printed by name; a null
            // or empty code string skips the line.
            if ((task.getRecipientCodes() != null) && (task.getRecipientCodes().length() > 0)) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Task_Recipients:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), task.getRecipientNames() + '\n', style);
            }

            fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Total_Work:");
            doc.insertString(doc.getLength(), fullString + '\t', bold);
            doc.insertString(doc.getLength(), TaskItem.formatWork(task.totalWork) + '\n', style);
            fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Actual_Work:");
            doc.insertString(doc.getLength(), fullString + '\t', bold);
            doc.insertString(doc.getLength(), TaskItem.formatWork(task.actualWork) + '\n', style);

            if ((task.getCategories() != null) && (task.getCategories().length() > 0)) {
                fullString = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Categories:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), task.getCategories() + '\n', style);
            }
            if ((task.getContactCodes() != null) && (task.getContactCodes().length() > 0)) {
                fullString = LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Contacts:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), task.getContactNames() + '\n', style);
            }

            Object item = task.getField(2);
            if (item != null) {
                fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Created_By:");
                doc.insertString(doc.getLength(), fullString + '\t', bold);
                doc.insertString(doc.getLength(), item.toString() + '\n', style);
            }

            // The alert and repeat blocks print only when their flag is positive, each after a
            // blank line, and each field within them only if it is present.
            if (task.alert > 0) {
                doc.insertString(doc.getLength(), "\n", style);
                item = task.getField(15);
                if (item != null) {
                    fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Alert_Time:");
                    doc.insertString(doc.getLength(), fullString + '\t', bold);
                    doc.insertString(doc.getLength(), item.toString() + '\n', style);
                }
                item = task.getField(16);
                if (item != null) {
                    fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Alert_Sent_Using:");
                    doc.insertString(doc.getLength(), fullString + '\t', bold);
                    doc.insertString(doc.getLength(), item.toString() + '\n', style);
                }
            }
            if (task.repeat > 0) {
                doc.insertString(doc.getLength(), "\n", style);
                item = task.getField(7);
                if (item != null) {
                    fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Repeat:");
                    doc.insertString(doc.getLength(), fullString + '\t', bold);
                    doc.insertString(doc.getLength(), item.toString() + '\n', style);
                }
                item = task.getField(8);
                if (item != null) {
                    fullString = LocaleUtils.getString("Resources/Task/LocaleInfo", "Stop_Repeat_on:");
                    doc.insertString(doc.getLength(), fullString + '\t', bold);
                    doc.insertString(doc.getLength(), item.toString() + '\n', style);
                }
            }
        }
        catch(Throwable e) {
            UVCLogger.logError(e, null, true);
        }
        return print;
    }

    /**
     * Renders the custom fields of the task at this index as label and value lines; the argument
     * is already a task index, not a page index.
     */
    private Printable getCustomFieldsPage(int pageIndex) {
        TaskItem task = getTaskAt(pageIndex);
        if (task == null)
            return null;

        PrintableTextPane print = new PrintableTextPane();
        print.setEditable(false);
        StyledDocument doc = print.getStyledDocument();

        StyleContext context = new StyleContext();

        // build a style
        Style style = context.addStyle("normalAttr",
                null);
        StyleConstants.setFontSize(style, 9);

        TabSet tabset = new TabSet(
                new TabStop[]{new TabStop(140), new TabStop(300)});
        StyleConstants.setTabSet(style, tabset);

        Style bold = context.addStyle("nameAttr",
                style);
        StyleConstants.setBold(bold, true);

        try {
            print.setParagraphAttributes(style, false);

            if (task.getCustomFields() != null) {
                // Template mode is 1 for task types below 5 and 5 from 5 up. Templates are parsed
                // again only when the owner or mode differs from the cached pair; because the
                // cache starts at mode 0, the first task always parses.
                int mode = 1;
                if (task.taskType >= 5)
                    mode = 5;
                if ((task.getOwnerCode() != cachedOwnerCode) || (mode != cachedMode)) {
                    templateFields = CustomFieldUtils.parseTemplates(application.
                            getUserPreferenceData().
                            getModuleCustomFieldsTemplates(mode,
                                    task.getOwnerCode()), true);
                    cachedOwnerCode = task.getOwnerCode();
                    cachedMode = mode;
                }
            }
            // Values are reset to empty first, so a field missing from this task's data does not
            // show the previous task's value.
            if ((templateFields != null) && (task.getCustomFields() != null)) {
                for (Iterator it = templateFields.iterator(); it.hasNext(); ) {
                    ((CustomField) it.next()).setValue("");
                }
                // Values are read only from the element named UVCFields1.0; if it is absent,
                // nothing prints for this task.
                Element customFieldsElement = CustomFieldUtils.findElement(
                        CustomFieldUtils.parseDocument(task.getCustomFields()),
                        "UVCFields1.0");
                if (customFieldsElement != null) {
                    CustomFieldUtils.readValues(templateFields,
                            customFieldsElement);
                    for (Iterator it = templateFields.iterator(); it.hasNext(); ) {
                        CustomField cf = (CustomField) it.next();
                        String customData = cf.getValue();
                        // Fields whose value is null are skipped; every other field prints as
                        // display name, tab, value.
                        if (customData != null) {
                            String fullString = CustomFieldUtils.getDisplayName(cf.name) + '\t';
                            doc.insertString(doc.getLength(), fullString, bold);
                            doc.insertString(doc.getLength(), customData + '\n', style);
                        }
                    }
                }
            }
        }
        catch(Throwable e) {
            UVCLogger.logError(e, null, true);
        }
        // A task with no custom fields yields an empty page printable rather than null.
        return new TextPanePrintable(print, false);
    }

    /**
     * True only for an odd index whose task exists, which is the custom-field page; detail pages
     * and indexes past the list return false.
     */
    public boolean isPrintablePage(int pageIndex, int pageNo) {
        TaskItem task = getTaskAt(pageIndex / 2);
        if (task == null)
            return false;
        if ((pageIndex % 2) > 0)
            return true;
        return false;
    }
}
