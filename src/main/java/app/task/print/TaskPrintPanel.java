/*
 * Builds the task print dialog panel and lays out the printed task list. initializeComponents
 * calls buildUi to make a General tab with seven mutually exclusive range buttons and a
 * search-filter check box. It then sets page defaults, the first selection and the read-only lock,
 * and adds a Page Setup tab. prepareDocument reads those buttons and fetches tasks from the module
 * cache. It prints them into a flow as one six-column table for each run of tasks that share an
 * owner, with the owner's name above the table when the user list holds it. doOk prints the
 * prepared document only when asked to print.
 */
package app.task.print;

import common.items.TaskItem;

import com.klg.jclass.page.EndOfFrameException;
import com.klg.jclass.page.JCDrawStyle;
import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCFrame;
import com.klg.jclass.page.JCPageTable;
import com.klg.jclass.page.JCTextStyle;
import com.klg.jclass.page.JCUnit;
import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.data.UserInfoData;
import com.uvc.ui.BasePanel;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.StyledRadioButton;
import com.uvc.ui.Workspace;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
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

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

import locale.LocaleResources;
import print.DialogPrintPanel;

public class TaskPrintPanel extends DialogPrintPanel {

    /** Main App */
    private final AbstractApplication application;
    /**
     * Supplies the task lists that prepareDocument prints, and is also asked whether each task
     * passes the current search filter.
     */
    private final ModuleCacheInterface moduleCache;
    /**
     * Searched for the full name printed above each owner's table; when it is null, no name line
     * is printed at all.
     */
    private final List userList;
    private final UserInfoData[] users;
    /**
     * Printed instead of the cached tasks when the selected-tasks button is chosen; when it is
     * null or empty, that button is disabled.
     */
    private final TaskItem[] selectedTasks;
    /**
     * Index into optionsPanel's components, which buildUi adds in the order 0 active, 1 all, 2
     * active plus on hold, 3 next 7 days, 4 overdue, 5 completed, 6 selected tasks.
     */
    private final int selectedFilterIndex;
    /**
     * Zero picks the plain task-list title and adds the populate step in prepareDocument; any
     * other value picks the project title.
     */
    private final int scope;
    private final boolean readOnly;
    /**
     * Loaded in initializeComponents and embedded in rows by prepareDocument, so the components
     * must be built before a document is prepared.
     */
    private ImageIcon alarmIcon,repeatIcon;

    /** Local Components */
    private final ResourceBundle localeBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");

    private javax.swing.ButtonGroup statusGroup;
    private javax.swing.ButtonGroup printRangeGroup;
    private JRadioButton activeOnHoldRadio;
    private JRadioButton activeTasksRadio;
    private JCheckBox applyFilterCheck;
    private JRadioButton completedRadio;
    private JLabel descriptionLabel;
    private JRadioButton next7DaysRadio;
    private JRadioButton overdueRadio;
    private JPanel mainPanel;
    private JPanel listPanel;
    private JRadioButton selectedTasksRadio;
    private JRadioButton allTasksRadio;
    private JPanel optionsPanel;
    private JTabbedPane tabs;

    /**
     * Column widths in inches for the printed table, in column order: status and alarm, subject,
     * start date, due date, priority, status text; together they span 9.2 inches.
     */
    private static final double WIDTH1 = 0.7;
    private static final double WIDTH2 = 3.5;
    private static final double WIDTH3 = 1.5;
    private static final double WIDTH4 = 1.5;
    private static final double WIDTH5 = 1.0;
    private static final double WIDTH6 = 1.0;

    /**
    * Initialize class.
    */
    public TaskPrintPanel(final AbstractApplication application, final Properties properties, final List userList, final UserInfoData[] users, final ModuleCacheInterface moduleCache, final int selectedFilterIndex,final int scope, final TaskItem[] selectedTasks, final boolean readOnly, final boolean bDefaultPanel) {

        this.application = application;
        this.userList = userList;
        this.users = users;
        this.moduleCache = moduleCache;
        this.selectedFilterIndex = selectedFilterIndex;
        this.bDefaultPanel = bDefaultPanel;
        this.readOnly = readOnly;
        this.selectedTasks = selectedTasks;

        this.properties = properties;
        this.scope = scope;
    }

    /**
     * Creates every component anew and fills only the General tab; the Page Setup tab is added
     * later by initializeComponents.
     */
    private void buildUi() {

        statusGroup = new javax.swing.ButtonGroup();
        printRangeGroup = new javax.swing.ButtonGroup();
        tabs = new JTabbedPane();
        mainPanel = new BasePanel();
        listPanel = new BasePanel();
        descriptionLabel = new JLabel();
        optionsPanel = new BasePanel();
        activeTasksRadio = new StyledRadioButton();
        allTasksRadio = new StyledRadioButton();
        activeOnHoldRadio = new StyledRadioButton();
        next7DaysRadio = new StyledRadioButton();
        overdueRadio = new StyledRadioButton();
        completedRadio = new StyledRadioButton();
        selectedTasksRadio = new StyledRadioButton();
        applyFilterCheck = new Workspace();

        setLayout(new BorderLayout());

        mainPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 15, 20));

        listPanel.setLayout(new GridLayout(0, 1, 0, 5));

        descriptionLabel.setText(localeBundle.getString("This_shows_the_tasks_as_listed_on_your_screen")); // NO I18N
        listPanel.add(descriptionLabel);

        mainPanel.add(listPanel);

        optionsPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 10, 5, 10));
        optionsPanel.setPreferredSize(new Dimension(440, 140));
        // Three rows with as many columns as needed, so the seven buttons fill three columns.
        optionsPanel.setLayout(new GridLayout(3, 0));

        // The order of these add calls fixes each button's component index, which
        // initializeComponents uses to select selectedFilterIndex.
        statusGroup.add(activeTasksRadio);
        activeTasksRadio.setSelected(true);
        activeTasksRadio.setText(localeBundle.getString("Active_tasks")); // NO I18N
        optionsPanel.add(activeTasksRadio);

        statusGroup.add(allTasksRadio);
        allTasksRadio.setText(localeBundle.getString("All_tasks")); // NO I18N
        optionsPanel.add(allTasksRadio);

        statusGroup.add(activeOnHoldRadio);
        activeOnHoldRadio.setText(localeBundle.getString("Active_+_On_hold")); // NO I18N
        optionsPanel.add(activeOnHoldRadio);

        statusGroup.add(next7DaysRadio);
        next7DaysRadio.setText(localeBundle.getString("Next_7_days")); // NO I18N
        optionsPanel.add(next7DaysRadio);

        statusGroup.add(overdueRadio);
        overdueRadio.setText(localeBundle.getString("Overdue_task")); // NO I18N
        optionsPanel.add(overdueRadio);

        statusGroup.add(completedRadio);
        completedRadio.setText(localeBundle.getString("Completed_task")); // NO I18N
        optionsPanel.add(completedRadio);

        statusGroup.add(selectedTasksRadio);
        selectedTasksRadio.setText(localeBundle.getString("Selected_Tasks")); // NO I18N
        optionsPanel.add(selectedTasksRadio);

        mainPanel.add(optionsPanel);

        applyFilterCheck.setSelected(true);
        applyFilterCheck.setText(localeBundle.getString("Apply_Current_Search_Filter")); // NO I18N
        mainPanel.add(applyFilterCheck);

        tabs.addTab(localeBundle.getString("General"), mainPanel); // NO I18N

        add(tabs, BorderLayout.CENTER);
    }

    /**
     * The steps run in order: buildUi must create the buttons before the read-only and selection
     * code touches them, and initPageSetup must run before pageSetupPanel is added as the second
     * tab.
     */
    protected void initializeComponents() {
        buildUi();

        // Use panel name

        final String sKey = getPanelKey();
        // An absent header, or one equal to the localized default title, is stored as empty, so
        // the saved header starts blank instead of repeating that title.
        if ((properties.getProperty(sKey+".Header") == null) || properties.getProperty(sKey+".Header").equals(localeBundle.getString("Task_List"))) { // NO I18N
            properties.setProperty(sKey+".Header", ""); // NO I18N
        }
        initPageSetup(sKey, true, "", "Letter", false, 0.25, 0.5, 0.5, 0.5); // NO I18N

        // Replaces the empty border set in buildUi with a titled one that keeps the same inner
        // spacing.
        optionsPanel.setBorder(new CompoundBorder(new TitledBorder(localeBundle.getString("Print_Range")), new EmptyBorder(new Insets(0, 10, 5, 10))));
        alarmIcon = new ImageIcon(getClass().getResource("/Icons/alarm.gif"));
        repeatIcon = new ImageIcon(getClass().getResource("/Icons/Repeat.gif"));
        if (readOnly) {
            applyFilterCheck.setVisible(false);
            applyFilterCheck.setSelected(false);
        }
        // In read-only mode the only choice left is the selected-tasks range; the filter check box
        // was already hidden and cleared above.
        if(readOnly){
            activeTasksRadio.setEnabled(false);
            allTasksRadio.setEnabled(false);
            activeOnHoldRadio.setEnabled(false);
            next7DaysRadio.setEnabled(false);
            overdueRadio.setEnabled(false);
            completedRadio.setEnabled(false);
            selectedTasksRadio.setSelected(true);
        }else{
            ((JRadioButton)optionsPanel.getComponent(selectedFilterIndex)).setSelected(true);
            if(selectedTasks==null || selectedTasks.length==0){
                selectedTasksRadio.setEnabled(false);
            }
        }
        
        tabs.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);

        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    /**
     * Fills the base document with a fresh flow: it first maps the chosen button to a filter code,
     * then fetches the tasks, and then prints one table per owner run, adding rows as it goes.
     */
    public Object prepareDocument(Object job, PageFormat pageFormat, int pageNumber) {
        createDocument(job, false, pageSetupPanel.getPageSettings(), null, null, null, null, pageFormat, pageNumber);

        JCFlow f = new JCFlow(document);
        double widths[] = {WIDTH1, WIDTH2, WIDTH3, WIDTH4, WIDTH5, WIDTH6};
        // Filter code: 0 active, 1 all, 2 active + on hold, 3 next 7 days, 4 overdue, 5 completed
        int filterCode = 1;
        // The all-tasks and selected-tasks buttons have no branch, so both keep the default code
        // 1; for example, choosing the completed button gives 5.
        if(activeTasksRadio.isSelected()){
            filterCode = 0;
        }else if(activeOnHoldRadio.isSelected()){
            filterCode = 2;
        }else if(next7DaysRadio.isSelected()){
            filterCode = 3;
        }else if(overdueRadio.isSelected()){
            filterCode = 4;
        }else if(completedRadio.isSelected()){
            filterCode = 5;
        }
        List tasks = null;
        int userCode = -1;
        // Selected mode fetches only the tasks handed in; otherwise it fetches the cached list
        // and, when scope is 0, extends it through the application's module item handlers.
        if(selectedTasksRadio.isSelected()){
            tasks = moduleCache.getModuleDataVector(ModuleType.TASK, selectedTasks, null);
        }else{
            tasks = moduleCache.getModuleDataVector(ModuleType.TASK, Boolean.TRUE, null);
            if(scope==0){
                ModuleUtils.populateModuleDataVector(tasks, ModuleType.TASK, application.getModuleItemHandlers(5), Boolean.TRUE, null);
            }
        }
        DateFormat dateFormat = LocaleUtils.getDateFormat(DateFormat.MEDIUM);
        Image plainImage = PopupUtils.getStatusImage(false);
        Image highlightedImage = PopupUtils.getStatusImage(true);
        JCTextStyle normalStyle = (JCTextStyle)JCTextStyle.NORMAL.clone();
        JCTextStyle textStyle = (JCTextStyle)JCTextStyle.HEADING_BOLD.clone();
        normalStyle.setFontFamily("Arial"); // NO I18N
        normalStyle.setPointSize(8.0d);
        textStyle.setAlignment(4);
        textStyle.setFontFamily("Arial"); // NO I18N
        textStyle.makeImmutable();
        JCPageTable table = null;
        Calendar cal = Calendar.getInstance();
        // Today's date at midnight, built from the year, month and day fields only; this date is
        // passed to each task's filter test.
        Date initialDate = (new GregorianCalendar(cal.get(Calendar.YEAR),cal.get(Calendar.MONTH),cal.get(Calendar.DATE))).getTime();
        int rowIndex = 0;
        for(Iterator taskIterator = tasks.iterator(); taskIterator.hasNext();){
            TaskItem task = (TaskItem)taskIterator.next();
            // filterCode was chosen above; the selected-tasks choice leaves it at 1 (all),
            // so every handed-in task passes this test.
            if(task.matchesFilter(filterCode,initialDate)){
                // A task is kept in selected mode, or when the filter box is off, or when the
                // module cache finds it under the current search; otherwise it is skipped and no
                // row is used.
                if(selectedTasksRadio.isSelected() || applyFilterCheck.isSelected()==false || moduleCache.isDataFound(ModuleType.TASK, task)){
                    // A new table starts whenever the owner code differs from the previous kept
                    // task's owner code. For example, owners 3, 3, 7 give one table with rows 0
                    // and 1 for owner 3, then a new table with row 0 for owner 7. Tasks of one
                    // owner share a table only when they are adjacent.
                    if(userCode!=task.getOwnerCode()){
                        // The previous owner's finished table is printed and a paragraph break is
                        // added before the next owner's name.
                        if(table!=null){
                            f.print(table);
                            f.newParagraph();
                        }
                        rowIndex = 0;
                        userCode = task.getOwnerCode();
                        // Prints the first user whose code matches; if none matches, only the line
                        // break is printed.
                        if(userList != null){
                            for(Iterator userIterator = userList.iterator(); userIterator.hasNext();){
                                UserInfoData userData = (UserInfoData)userIterator.next();
                                if(userData.getUserCode() == task.getOwnerCode()){
                                    f.print(userData.getFullName());
                                    break;
                                }
                            }
                            f.newLine();
                        }
                        // Column 0 gets no header text; it holds only the status image and the
                        // alarm icon.
                        table = new JCPageTable(document, JCUnit.doublesToMeasures(JCUnit.INCHES, widths));
                        table.setDefaultTopMargin(new JCUnit.Measure(JCUnit.POINTS, 5d));
                        JCDrawStyle drawStyle = (JCDrawStyle)JCDrawStyle.LINE.clone();
                        drawStyle.setForegroundColor(Color.GRAY);
                        table.setAllBorders(drawStyle);
                        table.setHeaderBorder(JCDrawStyle.LINE_2POINT);
                        JCPageTable header = table.createHeaders();
                        setupTable(table, f.getCurrentFrame(), f.getCurrentTextStyle());
                        // A header that does not fit its cell frame is logged, and the table is
                        // still used for rows.
                        try {
                            header.getCellFrame(0, 1).print(textStyle, localeBundle.getString("Subject"));
                            header.getCellFrame(0, 2).print(textStyle, localeBundle.getString("Start_Date"));
                            header.getCellFrame(0, 3).print(textStyle, localeBundle.getString("Due_Date"));
                            header.getCellFrame(0, 4).print(textStyle, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Priority"));
                            header.getCellFrame(0, 5).print(textStyle, LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Status")); // NO I18N
                        }catch(EndOfFrameException eofEx){
                            UVCLogger.logException(eofEx, null, false);
                        }
                    }
                    try{
                        JCFrame frame;

                            frame = table.getCellFrame(rowIndex, 0);
                        // Status 1 gets the highlighted status image and every other status gets
                        // the plain image; the alarm icon is added only when alert is above zero.
                        if(task.status == 1){
                            frame.embedImage(JCTextStyle.NORMAL, highlightedImage);
                        }else{
                            frame.embedImage(JCTextStyle.NORMAL, plainImage);
                        }
                        if(task.alert>0){
                            frame.embedIcon(JCTextStyle.NORMAL, alarmIcon);
                        }
                        table.getCellFrame(rowIndex, 1).print(normalStyle, task.getSubject());
                        // The repeat icon is embedded before the start date text, so it appears
                        // ahead of the date in the same cell.
                        frame = table.getCellFrame(rowIndex, 2);
                        if(task.repeat>0){
                            frame.embedIcon(JCTextStyle.NORMAL, repeatIcon);
                        }
                        frame.print(normalStyle, dateFormat.format(task.getStartDate()));
                        // A task without a due date leaves column 3 empty.
                        if (task.getDueDate() != null) {
                            table.getCellFrame(rowIndex, 3).print(normalStyle, dateFormat.format(task.getDueDate()));
                        }
                        frame = table.getCellFrame(rowIndex, 4);
                        // Priority and status are indexes into localized text arrays; a value at
                        // or above the array length leaves the cell blank.
                        if (task.priority < LocaleResources.getStringArray("TaskPriorityText").length) { // NO I18N
                            frame.print(normalStyle, LocaleResources.getStringArray("TaskPriorityText")[task.priority]);
                        }
                        frame = table.getCellFrame(rowIndex, 5);
                        if (task.status < LocaleResources.getStringArray("TaskStatusText").length) { // NO I18N
                            frame.print(normalStyle, LocaleResources.getStringArray("TaskStatusText")[task.status]);
                        }
                    }catch (Exception ex) {
                        UVCLogger.logException(ex, null, true);
                    }
                    rowIndex++;
                }
            }
        }
        // The loop prints a table only when the owner changes, so the last owner's table is
        // printed here; if no task was kept, nothing is printed.
        if(table!=null){
            f.print(table);
        }
        return document;
    }

    /**
     * A preview call returns true without printing; a print call sends the prepared document to
     * the printer and also returns true.
     */
    public boolean doOk(final boolean print) {
        if (!print) {
            return true;
        }
        printDocument();
        
        return true;
    }

    /**
     * Also the prefix of the stored settings, so the header is saved under TaskPrintPanel.Header.
     */
    public static String getPanelKey() {
        return "TaskPrintPanel"; // NO I18N
    }

    /**
     * Chooses between two bundle keys using scope, the same way prepareDocument decides whether to
     * populate the task list.
     */
    public String getTitle() {
        String title = null;
        if (scope == 0) {
            title = localeBundle.getString("Tasks\\Task_List");
        } else {
            title = localeBundle.getString("Project\\Task_List");
        }
        return (title);
    }
}
