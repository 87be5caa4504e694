/*
 * Builds a print dialog panel for a ticket report and renders that report into a page document.
 * The constructor only stores its inputs and today's midnight date. initializeComponents builds
 * the General tab with range, period, start date, owner and queue selectors, then adds the page
 * setup tab. prepareDocument reads those selectors and runs one stored procedure over a date
 * window. It folds the returned bookings into per-sender rank entries and per-queue tallies,
 * prints one summary row per queue, and, below 5000 bookings, prints detail tables grouped by
 * queue. actionPerformed moves the start date when a period button is chosen, and prepareDocument
 * derives the end date from that start and the same period.
 */
package app.task.print;

import com.klg.jclass.page.EndOfFrameException;
import com.klg.jclass.page.JCDrawStyle;
import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCFrame;
import com.klg.jclass.page.JCPageTable;
import com.klg.jclass.page.JCTextStyle;
import com.klg.jclass.page.JCUnit;
import com.uvc.model.QueueItem;
import com.uvc.core.ApplicationInterface;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.DatePicker;
import com.uvc.ui.BasePanel;
import com.uvc.ui.ListComboModel;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.StyledRadioButton;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.UVCLogger;
import print.DialogPrintPanel;
import locale.LocaleResources;
import app.task.Booking;
import app.task.RankEntry;
import app.task.Tally;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.print.PageFormat;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTabbedPane;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

/**
 * Extends the inherited dialog print panel and listens to its own period buttons; every widget
 * field is created in buildLayout, not in the constructor, so all of them are null until
 * initializeComponents runs.
 */
public class TicketPrintPanel extends DialogPrintPanel
  implements ActionListener
{
  private final ApplicationInterface applicationInterface;
  private final GlobalPoolInterface globalPool;
  private final UserInfoData[] userInfos;
  private final QueueItem[] queueItems;
  /**
   * Index into rangePanel's children, whose order (open, all, outstanding, completed, 0 to 3)
   * matches the range codes prepareDocument sends; a value outside 0 to 3 makes getComponent throw
   * in initializeComponents.
   */
  private final int selectedRangeIndex;
  private final int initialOption;
  /**
   * Computed once at construction and never refreshed, so a dialog left open past midnight keeps
   * the earlier day for the date picker and the period buttons.
   */
  private final Date today;
  private final ResourceBundle localeBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
  private ButtonGroup rangeGroup;
  private ButtonGroup reportTypeGroup;
  private JRadioButton openTicketsButton;
  private DatePicker dateChooser;
  private JRadioButton completedTicketsButton;
  private JRadioButton dailyButton;
  private JComboBox queueCombo;
  private JLabel emailQueueLabel;
  private JLabel ticketOwnerLabel;
  private JLabel startDateLabel;
  private JRadioButton monthlyButton;
  private JRadioButton outstandingTicketsButton;
  private JComboBox ownerCombo;
  private JPanel generalPanel;
  private JPanel ticketFilterPanel;
  private JPanel spacerPanel;
  private JRadioButton quarterlyButton;
  private JRadioButton allTicketsButton;
  private JPanel rangePanel;
  private JPanel reportTypePanel;
  private JTabbedPane tabs;
  private JRadioButton weeklyButton;
  private JRadioButton yearlyButton;

  public TicketPrintPanel(ApplicationInterface applicationInterface, Properties properties, UserInfoData[] userInfos, QueueItem[] queueItems, int selectedRangeIndex, int initialOption, boolean bDefaultPanel)
  {
    this.applicationInterface = applicationInterface;
    // Fetched once here; prepareDocument asks this pool for the report's stored procedure.
    this.globalPool = applicationInterface.getGlobalPool();
    this.userInfos = userInfos;
    this.queueItems = queueItems;
    this.selectedRangeIndex = selectedRangeIndex;
    // bDefaultPanel and properties are inherited fields; initializeComponents later reads and
    // writes properties.
    this.bDefaultPanel = bDefaultPanel;
    this.properties = properties;
    this.initialOption = initialOption;

    // Today's date at midnight
    Calendar calendar = Calendar.getInstance();
    // Calendar fields 1, 2 and 5 are YEAR, MONTH and DAY_OF_MONTH, so rebuilding a date from only
    // those drops the time of day.
    this.today = new GregorianCalendar(calendar.get(1), calendar.get(2), calendar.get(5)).getTime();
  }

  /**
   * Creates every widget and places it on generalPanel's GridBag; it must run before anything
   * reads the widget fields. The rows used are 0, 1, 3, 4, 5, 6 and 10, and GridBag skips empty
   * row numbers, so the gaps only fix the order.
   */
  private void buildLayout()
  {
    this.rangeGroup = new ButtonGroup();
    this.reportTypeGroup = new ButtonGroup();
    this.tabs = new JTabbedPane();
    this.generalPanel = new BasePanel();
    this.ticketFilterPanel = new BasePanel();
    this.rangePanel = new BasePanel();
    this.openTicketsButton = new StyledRadioButton();
    this.allTicketsButton = new StyledRadioButton();
    this.outstandingTicketsButton = new StyledRadioButton();
    this.completedTicketsButton = new StyledRadioButton();
    this.reportTypePanel = new BasePanel();
    this.dailyButton = new StyledRadioButton();
    this.weeklyButton = new StyledRadioButton();
    this.monthlyButton = new StyledRadioButton();
    this.quarterlyButton = new StyledRadioButton();
    this.yearlyButton = new StyledRadioButton();
    this.startDateLabel = new JLabel();
    this.dateChooser = new DatePicker();
    this.emailQueueLabel = new JLabel();
    this.queueCombo = new JComboBox();
    this.spacerPanel = new BasePanel();
    this.ticketOwnerLabel = new JLabel();
    this.ownerCombo = new JComboBox();

    setLayout(new BorderLayout());

    this.generalPanel.setLayout(new GridBagLayout());

    this.ticketFilterPanel.setLayout(new GridLayout(0, 1, 0, 5));

    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 0;
    // A gridwidth of 0 is GridBagConstraints.REMAINDER, so the panel spans the rest of its row.
    gridBagConstraints.gridwidth = 0;

    this.generalPanel.add(this.ticketFilterPanel, gridBagConstraints);

    this.rangePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
    // Three rows with the column count computed from the children, so the four range buttons fill
    // two columns.
    this.rangePanel.setLayout(new GridLayout(3, 0, 20, 0));

    // selectedRangeIndex indexes the order in which buttons are added to rangePanel, so adding,
    // removing or reordering these four shifts the initial selection and breaks its match with the
    // range codes.
    this.rangeGroup.add(this.openTicketsButton);
    this.openTicketsButton.setText(this.localeBundle.getString("Open_Tickets"));

    this.rangePanel.add(this.openTicketsButton);

    this.rangeGroup.add(this.allTicketsButton);
    this.allTicketsButton.setText(this.localeBundle.getString("All_Tickets"));

    this.rangePanel.add(this.allTicketsButton);

    this.rangeGroup.add(this.outstandingTicketsButton);
    this.outstandingTicketsButton.setText(this.localeBundle.getString("Outstanding_Tickets"));

    this.rangePanel.add(this.outstandingTicketsButton);

    this.rangeGroup.add(this.completedTicketsButton);
    this.completedTicketsButton.setText(this.localeBundle.getString("Completed_Tickets"));

    this.rangePanel.add(this.completedTicketsButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    gridBagConstraints.gridwidth = 0;
    // fill 2 is HORIZONTAL and anchor 21 is LINE_START, so the panel stretches across and aligns
    // to the leading edge.
    gridBagConstraints.fill = 2;
    gridBagConstraints.ipady = 20;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 1.0D;
    gridBagConstraints.insets = new Insets(20, 10, 0, 50);
    this.generalPanel.add(this.rangePanel, gridBagConstraints);

    this.reportTypePanel.setBorder(BorderFactory.createEmptyBorder(0, 10, 5, 10));
    // Five buttons in three rows give two columns, the second holding two buttons.
    this.reportTypePanel.setLayout(new GridLayout(3, 0, 20, 0));

    this.reportTypeGroup.add(this.dailyButton);
    // Selecting Daily here fires no action because the listener is attached later;
    // initializeComponents sets the start date to today itself.
    this.dailyButton.setSelected(true);
    this.dailyButton.setText("Daily");

    this.reportTypePanel.add(this.dailyButton);

    this.reportTypeGroup.add(this.weeklyButton);
    this.weeklyButton.setText("Weekly");

    this.reportTypePanel.add(this.weeklyButton);

    this.reportTypeGroup.add(this.monthlyButton);
    this.monthlyButton.setText("Monthly");

    this.reportTypePanel.add(this.monthlyButton);

    this.reportTypeGroup.add(this.quarterlyButton);
    this.quarterlyButton.setText("Quarterly");

    this.reportTypePanel.add(this.quarterlyButton);

    this.reportTypeGroup.add(this.yearlyButton);
    this.yearlyButton.setText("Yearly");

    this.reportTypePanel.add(this.yearlyButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.gridwidth = 0;
    gridBagConstraints.fill = 2;
    gridBagConstraints.ipady = 20;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.insets = new Insets(10, 10, 0, 50);
    this.generalPanel.add(this.reportTypePanel, gridBagConstraints);

    this.startDateLabel.setText("Start Date:");

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.insets = new Insets(10, 15, 0, 0);
    this.generalPanel.add(this.startDateLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 0.5D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    this.generalPanel.add(this.dateChooser, gridBagConstraints);

    this.emailQueueLabel.setText("Email Queue:");

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.insets = new Insets(10, 15, 0, 0);
    this.generalPanel.add(this.emailQueueLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 6;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 0.5D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    this.generalPanel.add(this.queueCombo, gridBagConstraints);

    // An empty panel in row 10 with weighty 1 takes all extra height, which keeps the rows above
    // packed at the top.
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 10;
    gridBagConstraints.weighty = 1.0D;
    this.generalPanel.add(this.spacerPanel, gridBagConstraints);

    this.ticketOwnerLabel.setText("Ticket Owner:");

    // Added after the queue row but placed in row 5, so on screen the owner selector sits between
    // the start date (row 4) and the queue (row 6).
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.insets = new Insets(10, 15, 0, 0);
    this.generalPanel.add(this.ticketOwnerLabel, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 1;
    gridBagConstraints.gridy = 5;
    gridBagConstraints.anchor = 21;
    gridBagConstraints.weightx = 0.5D;
    gridBagConstraints.insets = new Insets(10, 5, 0, 0);
    this.generalPanel.add(this.ownerCombo, gridBagConstraints);

    this.tabs.addTab(this.localeBundle.getString("General"), this.generalPanel);

    add(this.tabs, "Center");
  }

  /**
   * Builds the widgets first because every later step reads them; it also relies on the inherited
   * properties and parentDialog being set.
   */
  protected void initializeComponents() {
    buildLayout();

    String panelName = getPanelKey();

    // A header that is missing or equal to the localized Task_List text is cleared, so the report
    // gets an empty header unless another value is stored under the TicketPrintPanel.Header key.
    if ((this.properties.getProperty(panelName + ".Header") == null) || (this.properties.getProperty(panelName + ".Header").equals(this.localeBundle.getString("Task_List"))))
    {
      this.properties.setProperty(panelName + ".Header", "");
    }

    initPageSetup(panelName, true, "", "Letter", true, 0.25D, 0.5D, 0.5D, 0.5D);

    // Replaces the plain empty borders from buildLayout with titled borders that keep the same
    // inner padding.
    this.rangePanel.setBorder(new CompoundBorder(new TitledBorder(this.localeBundle.getString("Print_Range")), new EmptyBorder(new Insets(0, 10, 5, 10))));

    this.reportTypePanel.setBorder(new CompoundBorder(new TitledBorder("Report Type"), new EmptyBorder(new Insets(0, 10, 5, 10))));

    // buildLayout selects no range button, so this is the only initial range choice; if nothing
    // were selected, prepareDocument would fall back to range 1.
    JRadioButton radioButton = (JRadioButton)this.rangePanel.getComponent(this.selectedRangeIndex);
    radioButton.setSelected(true);

    this.dateChooser.setDate(this.today);

    // All five period buttons share one action command, so actionPerformed can handle them with a
    // single test.
    this.dailyButton.setActionCommand("ViewTypeAction");
    this.dailyButton.addActionListener(this);
    this.weeklyButton.setActionCommand("ViewTypeAction");
    this.weeklyButton.addActionListener(this);
    this.monthlyButton.setActionCommand("ViewTypeAction");
    this.monthlyButton.addActionListener(this);
    this.quarterlyButton.setActionCommand("ViewTypeAction");
    this.quarterlyButton.addActionListener(this);
    this.yearlyButton.setActionCommand("ViewTypeAction");
    this.yearlyButton.addActionListener(this);

    // Without queue items the combo keeps its default model and ends up holding only the All
    // entry.
    if (this.queueItems != null)
    {
      this.queueCombo.setModel(new ListComboModel(this.queueItems, false));
    }
    // Index 0 is always All, which prepareDocument sends as a null queue.
    this.queueCombo.insertItemAt("All", 0);
    this.queueCombo.setSelectedIndex(0);

    this.ownerCombo.setModel(new ListComboModel(this.userInfos, false));
    // The owner list starts with fixed entries: 0 is All (sent as -1), 1 is a No Owner entry built
    // with codes 0 and 0, and 2 is the current user; the passed users follow from index 3.
    this.ownerCombo.insertItemAt("All", 0);
    this.ownerCombo.insertItemAt(new UserInfoData(0, 0, "No Owner"), 1);
    UserInfoData myUserInfoData = this.applicationInterface.getUserPreferenceData().getMyUserInfoData();
    this.ownerCombo.insertItemAt(myUserInfoData, 2);
    this.ownerCombo.setSelectedIndex(0);
    // Added after the General tab, so Page Setup is the second tab.
    this.tabs.addTab(LocaleUtils.getString("Page_Setup"), this.pageSetupPanel);

    // Copies the dialog's left-to-right or right-to-left orientation onto this panel and all its
    // children.
    applyComponentOrientation(this.parentDialog.getComponentOrientation());

    validate();
  }

  /**
   * Builds the whole report in one call: a date line, the per-queue summary table, then optional
   * detail tables. It returns the inherited document that the flow and every table here write
   * into.
   */
  public Object prepareDocument(Object obj, PageFormat pageFormat, int pageNumber)
  {
    createDocument(obj, false, this.pageSetupPanel.getPageSettings(), null, null, null, null, pageFormat, pageNumber);

    JCFlow flow = new JCFlow(this.document);
    DateFormat dateFormat = LocaleUtils.getDateFormat(2);

    DateFormat dateTimeFormat = DateFormat.getDateTimeInstance();

    PopupUtils.setEnabled(false);
    PopupUtils.setEnabled(true);

    // Clones keep the shared NORMAL and BOLD constants unchanged; the medium style sets only the
    // font family, so it keeps BOLD's point size.
    JCTextStyle defaultTextStyle = (JCTextStyle)JCTextStyle.NORMAL.clone();
    JCTextStyle defaultTextStyleMedium = (JCTextStyle)JCTextStyle.BOLD.clone();
    defaultTextStyle.setFontFamily("Arial");
    defaultTextStyle.setPointSize(8.0D);
    defaultTextStyleMedium.setFontFamily("Arial");
    defaultTextStyleMedium.makeImmutable();
    // Cloned after the family and the 8-point size are set, so right-aligned cells match the plain
    // style except for the 10-point right indent and the alignment.
    JCTextStyle cellRightAlignedTextStyle = (JCTextStyle)defaultTextStyle.clone();
    cellRightAlignedTextStyle.setRightIndent(new JCUnit.Measure(JCUnit.POINTS, 10.0D));
    cellRightAlignedTextStyle.setAlignment(3);
    cellRightAlignedTextStyle.makeImmutable();

    JCDrawStyle cellDrawStyle = (JCDrawStyle)JCDrawStyle.LINE.clone();
    cellDrawStyle.setForegroundColor(Color.GRAY);

    flow.setCurrentTextStyle(defaultTextStyleMedium);

    // Range codes follow the rangePanel order: 0 open, 1 all, 2 outstanding, 3 completed. The
    // value 1 is also used when no button is selected.
    int range = 1;
    if (this.openTicketsButton.isSelected())
      range = 0;
    else if (this.outstandingTicketsButton.isSelected())
      range = 2;
    else if (this.completedTicketsButton.isSelected()) {
      range = 3;
    }
    // The end is the start plus one period, giving a window of one day, 7 days, one month, three
    // months or one year; for example, a Monthly start on the 15th ends on the 15th of the next
    // month. The clone leaves fromDate unchanged.
    Calendar fromDate = this.dateChooser.getCalendar();
    Calendar toDate = (Calendar)fromDate.clone();
    // Field 5 is DAY_OF_MONTH, 2 is MONTH and 1 is YEAR; Calendar.add carries over into the next
    // month or year as needed.
    if (this.dailyButton.isSelected()) {
      toDate.add(5, 1);
    }
    else if (this.weeklyButton.isSelected()) {
      toDate.add(5, 7);
    }
    else if (this.monthlyButton.isSelected()) {
      toDate.add(2, 1);
    }
    else if (this.quarterlyButton.isSelected()) {
      toDate.add(2, 3);
    }
    else if (this.yearlyButton.isSelected()) {
      toDate.add(1, 1);
    }
    // This local shadows the midnight field, so detail durations run up to the moment of printing,
    // not to the start of the day.
    Date today = new Date();

    flow.print("Date from " + dateFormat.format(fromDate.getTime()) + " to " + dateFormat.format(toDate.getTime()) + "                Generated on: " + dateTimeFormat.format(Calendar.getInstance().getTime()));

    flow.newLine();
    flow.newLine();

    // Nine columns, one for each header below: 2.5 inches for the queue name and 1 inch for each
    // count, 10.5 inches in all.
    double[] colWidths = { 2.5D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D };

    JCPageTable table = new JCPageTable(this.document, JCUnit.doublesToMeasures(JCUnit.INCHES, colWidths));
    table.setDefaultTopMargin(new JCUnit.Measure(JCUnit.POINTS, 5.0D));
    table.setAllBorders(cellDrawStyle);
    table.setHeaderBorder(JCDrawStyle.LINE_2POINT);
    JCPageTable headerTable = table.createHeaders();

    setupTable(table, flow.getCurrentFrame(), flow.getCurrentTextStyle());

    // An EndOfFrameException from any cell skips the remaining header prints without ending the
    // report.
    try
    {
      JCFrame hfr = headerTable.getCellFrame(0, 0);
      hfr.print(defaultTextStyleMedium, "Email Queue");

      hfr = headerTable.getCellFrame(0, 1);
      hfr.print(defaultTextStyleMedium, "New Tickets");

      hfr = headerTable.getCellFrame(0, 2);
      hfr.print(defaultTextStyleMedium, "Open");

      hfr = headerTable.getCellFrame(0, 3);
      hfr.print(defaultTextStyleMedium, "Escalated");

      hfr = headerTable.getCellFrame(0, 4);
      hfr.print(defaultTextStyleMedium, "Redirected");

      hfr = headerTable.getCellFrame(0, 5);
      hfr.print(defaultTextStyleMedium, "Closed/Resolved");

      hfr = headerTable.getCellFrame(0, 6);
      hfr.print(defaultTextStyleMedium, "SLAs Not Met");

      hfr = headerTable.getCellFrame(0, 7);
      hfr.print(defaultTextStyleMedium, "SLAs Met");

      hfr = headerTable.getCellFrame(0, 8);
      hfr.print(defaultTextStyleMedium, "Outstanding Tickets");
    }
    catch (EndOfFrameException eofEx)
    {
    }

    // Keeps bookings in query order for the detail tables, while ranks and tallies aggregate the
    // same bookings.
    ArrayList bookings = new ArrayList();
    HashMap ranks = new HashMap();
    HashMap tallies = new HashMap();
    int i = 0;
    JCFrame hfr;
    // Eight parameters, matching indexes 0 to 7 set below; the date window goes in as the from and
    // to values.
    RemoteProcedureInterface rp = this.globalPool.getRemoteProcedure("GV_SelectTicketsReport_796", 8, null);
    rp.setParamValue(0, (short)0);
    rp.setParamValue(1, this.applicationInterface.getUserPreferenceData().getCompanyCode());
    rp.setParamValue(2, fromDate.getTime(), false);
    rp.setParamValue(3, toDate.getTime(), false);
    // All (index 0), or no selection (index -1), sends null; any other entry is a QueueItem from
    // the model, and its name is sent.
    rp.setParamValue(4, this.queueCombo.getSelectedIndex() <= 0 ? null : ((QueueItem)this.queueCombo.getSelectedItem()).name);
    // The status selector, as the list sends it: "Completed" (3) asks for closed tickets only (1),
    // "All Tickets" (1) for every ticket (-1), and the open ranges for tickets not closed (0).
    rp.setParamValue(5, (short)(range == 3 ? 1 : range == 1 ? -1 : 0));
    rp.setParamValue(6, 0);

    // All sends -1; any other entry, including No Owner and the current user, sends its user code.
    rp.setParamValue(7, this.ownerCombo.getSelectedIndex() <= 0 ? -1 : ((UserInfoData)this.ownerCombo.getSelectedItem()).getUserCode());
    rp.executeQuery(false);
    // Walks each returned row once; rows for which Booking.read returns null are left out of every
    // count and out of the detail tables.
    while (rp.moveNext())
    {
      Booking note = Booking.read(rp);
      if (note == null) {
		continue;
	}
      bookings.add(note);

      // One RankEntry per sender, shared by all of that sender's bookings; score counts them, so
      // three bookings from one sender give a score of 3.
      RankEntry rank = (RankEntry)ranks.get(note.sender);
      if (rank == null) {
        rank = new RankEntry(note.sender);
        ranks.put(note.sender, rank);
      }
      rank.score += 1;
      note.rank = rank;

      // Tallies are keyed by queue, so each queue gets one summary row, and a tally exists only
      // once a booking has been added to it.
      Tally tally = (Tally)tallies.get(note.queue);
      if (tally == null) {
        tally = new Tally(note.queue);
        tallies.put(note.queue, tally);
      }
      tally.size += 1;

      // Bookings with status 1 sum hours from start to close; the others sum hours from start to
      // now, so this total changes each time the report is printed.
      if (note.status == 1)
        tally.totalHours += note.countWorkHours(note.startDate, note.closeDate);
      else {
        tally.totalHours += note.countWorkHours(note.startDate, new Date());
      }
      if (note.status == 1) {
        tally.closedCount += 1;
      } else {
        // Marked unclaimed when there is no owner name and owner code is 0; the detail table prints
        // "Unclaimed" for the same test in its status column.
        if ((note.ownerName.length() == 0) && (note.ownerCode == 0)) {
          tally.unclaimedCount += 1;
        }
        if ((note.priority == 5) || (note.priority == 6) || (note.priority == 7)) {
          tally.escalatedCount += 1;
        }
        if ((note.countD & 0x20) > 0) {
          tally.pendingCount += 1;
        }
      }
      // A missed SLA is counted for every booking, closed or not, while the escalated count above
      // only covers bookings that are not closed.
      if (note.matchesMode(1)) {
        tally.slaMissedCount += 1;
      }
      // The Redirected column counts the bookings whose active flag is set.
      if (note.active) {
        tally.redirectedCount += 1;
      }
    }
    rp.close();

    // Runs after the loop, once every score is final, so the ranks that detail rows read through
    // note.rank reflect all bookings.
    RankEntry.assignRanks(ranks);

    // HashMap order decides the row order of the summary, so queues print in no fixed order; i
    // advances even when a row throws, so the next queue still gets its own row.
    for (Tally tally : (Collection<Tally>)tallies.values()) {
      try {
        hfr = table.getCellFrame(i, 0);
        hfr.print(defaultTextStyle, tally.name);

        hfr = table.getCellFrame(i, 1);
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.size));

        hfr = table.getCellFrame(i, 2);
        // Open is size minus closed: with size 10 and 4 closed, this prints 6.
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.size - tally.closedCount));

        hfr = table.getCellFrame(i, 3);
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.escalatedCount));

        hfr = table.getCellFrame(i, 4);
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.redirectedCount));

        hfr = table.getCellFrame(i, 5);
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.closedCount));

        hfr = table.getCellFrame(i, 6);
        // Integer division truncates, so 2 of 3 shows "66%". Every tally has size of at least 1
        // because it is only created when a booking is counted, so this cannot divide by zero. The
        // "SLAs Not Met" column gets slaMissedCount, the count of matchesMode(1).
        hfr.print(cellRightAlignedTextStyle, tally.slaMissedCount * 100 / tally.size + "%");

        hfr = table.getCellFrame(i, 7);
        // Computed as 100 minus the truncated Not Met share, so the two columns always add up to
        // 100: 2 of 3 missed gives 66% and 34%.
        hfr.print(cellRightAlignedTextStyle, 100 - tally.slaMissedCount * 100 / tally.size + "%");

        hfr = table.getCellFrame(i, 8);
        // Size minus closedCount minus escalatedCount; it can go negative only if those counts overlap,
        // and the code rules that out because escalatedCount is only counted when status is not 1.
        hfr.print(cellRightAlignedTextStyle, Integer.toString(tally.size - tally.closedCount - tally.escalatedCount));
      }
      catch (Exception e) {
        UVCLogger.logException(e, null, true);
      }
      i++;
    }
    // The summary table goes into the flow only after all its rows are filled.
    flow.print(table);
    flow.newParagraph();

    // Per-queue detail tables are only printed for reasonably small result sets
    if (bookings.size() < 5000) {
      // Detail tables group runs of consecutive bookings with the same queue, in query order; a
      // queue that comes back in two separate runs gets two tables.
      String queueName = null;
      int row = 0;
      for (Booking note : (ArrayList<Booking>)bookings)
      {
        // Bookings that isAllowed rejects for the chosen range are left out of the detail tables
        // but were already counted in the summary.
        if (!note.isAllowed(range, 0))
          continue;
        if (queueName == null)
        {
          table = createQueueTable(headerTable, defaultTextStyleMedium, cellDrawStyle, flow, note.queue);
          queueName = note.queue;
          flow.newLine();
        }
        else if (!queueName.equals(note.queue)) {
          flow.print(table);
          queueName = note.queue;
          flow.newLine();
          flow.newLine();
          table = createQueueTable(headerTable, defaultTextStyleMedium, cellDrawStyle, flow, note.queue);
          row = 0;
        }
        try
        {
          hfr = table.getCellFrame(row, 0);
          hfr.print(defaultTextStyle, note.sender);

          hfr = table.getCellFrame(row, 1);
          // Only senders ranked 10 or better get a number; the cell stays blank for the others.
          if (note.rank.rank <= 10) {
            hfr.print(cellRightAlignedTextStyle, Integer.toString(note.rank.rank));
          }
          hfr = table.getCellFrame(row, 2);
          hfr.print(defaultTextStyle, note.ownerName);

          hfr = table.getCellFrame(row, 3);
          hfr.print(defaultTextStyle, note.assignees);

          hfr = table.getCellFrame(row, 4);
          hfr.print(defaultTextStyle, note.path);

          hfr = table.getCellFrame(row, 5);
          hfr.print(defaultTextStyle, note.description);

          hfr = table.getCellFrame(row, 6);
          hfr.print(defaultTextStyle, Integer.toString(note.groupCode));

          hfr = table.getCellFrame(row, 7);

          // The status text array is indexed by status; as in the ticket list, a status beyond the
          // "TaskStatusText" resource array shows its first text.
          String[] statusTexts = LocaleResources.getStringArray("TaskStatusText");
          String text = (note.ownerName.length() == 0) && (note.ownerCode == 0) ? "Unclaimed" : statusTexts[note.status < statusTexts.length ? note.status : 0];

          hfr.print(defaultTextStyle, text);

          hfr = table.getCellFrame(row, 8);
          // Because of this order, a booking matching both mode 4 and mode 1 shows SLA Met, and
          // one matching neither leaves the cell empty; a non-null endDate separates Responded
          // from No Response.
          if (note.matchesMode(4))
            hfr.print(defaultTextStyle, "SLA Met");
          else if (note.matchesMode(1)) {
            hfr.print(defaultTextStyle, note.endDate != null ? "SLA Not Met - Responded" : "SLA Not Met - No Response");
          }
          hfr = table.getCellFrame(row, 9);
          hfr.print(defaultTextStyle, dateTimeFormat.format(note.startDate));

          hfr = table.getCellFrame(row, 10);
          // Closed bookings show start to close; the others show start to the print moment held in
          // the local today.
          if (note.status == 1)
            hfr.print(cellRightAlignedTextStyle, note.describeSpan(note.startDate, note.closeDate));
          else {
            hfr.print(cellRightAlignedTextStyle, note.describeSpan(note.startDate, today));
          }
        }
        catch (Throwable e) {
          UVCLogger.logException(e, null, true);
        }
        row++;
      }
      // Prints the last table still open, if a booking opened one.
      if (queueName != null)
        flow.print(table);
    }

    return this.document;
  }

  /**
   * Builds an empty detail table whose header has two rows: the queue title across the full width,
   * then eleven column titles. The caller fills the body rows and prints the table into the flow.
   */
  private JCPageTable createQueueTable(JCPageTable headerTable, JCTextStyle defaultTextStyleMedium, JCDrawStyle cellDrawStyle, JCFlow flow, String title)
  {
    // Eleven columns, 13.75 inches in total: 3.5 for the sender, 0.75 for the rank, 1.5 for the
    // owner and 1 for each of the rest.
    double[] colWidths = { 3.5D, 0.75D, 1.5D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D, 1.0D };

    JCPageTable table = new JCPageTable(this.document, JCUnit.doublesToMeasures(JCUnit.INCHES, colWidths));
    table.setDefaultTopMargin(new JCUnit.Measure(JCUnit.POINTS, 5.0D));
    table.setAllBorders(cellDrawStyle);
    table.setHeaderBorder(JCDrawStyle.LINE_2POINT);
    JCPageTable headerTable2 = table.createHeaders();

    setupTable(table, flow.getCurrentFrame(), flow.getCurrentTextStyle());

    try
    {
      // Spans header row 0 across all colWidths.length columns so the queue title runs the full
      // width, while row 1 keeps one title per column.
      headerTable2.spanCells(0, 0, 1, colWidths.length);

      JCFrame fr = headerTable2.getCellFrame(0, 0);
      fr.print(defaultTextStyleMedium, "Queue: " + title);

      fr = headerTable2.getCellFrame(1, 0);
      fr.print(defaultTextStyleMedium, "From");

      fr = headerTable2.getCellFrame(1, 1);
      fr.print(defaultTextStyleMedium, "Rank");

      fr = headerTable2.getCellFrame(1, 2);
      fr.print(defaultTextStyleMedium, "Owner");

      fr = headerTable2.getCellFrame(1, 3);
      fr.print(defaultTextStyleMedium, "Assignee");

      fr = headerTable2.getCellFrame(1, 4);
      fr.print(defaultTextStyleMedium, "Request Type");

      fr = headerTable2.getCellFrame(1, 5);
      fr.print(defaultTextStyleMedium, "Request Sub Type");

      fr = headerTable2.getCellFrame(1, 6);
      fr.print(defaultTextStyleMedium, "Ticket #");

      fr = headerTable2.getCellFrame(1, 7);
      fr.print(defaultTextStyleMedium, "Status");

      fr = headerTable2.getCellFrame(1, 8);
      fr.print(defaultTextStyleMedium, "SLA Status");

      fr = headerTable2.getCellFrame(1, 9);
      fr.print(defaultTextStyleMedium, "Date Received");

      fr = headerTable2.getCellFrame(1, 10);
      fr.print(defaultTextStyleMedium, "Duration");
    }
    catch (EndOfFrameException eofEx)
    {
    }
    return table;
  }

  /**
   * Returns true in both cases; only a print call goes on to the inherited printDocument.
   */
  public boolean doOk(boolean print)
  {
    // Only a print saves the settings; a preview returns true without saving.
    if (!print) {
      return true;
    }

    printDocument();

    return true;
  }

  /**
   * Static, so the key is available without an instance; initializeComponents builds property
   * names such as TicketPrintPanel.Header from it.
   */
  public static String getPanelKey() {
    return "TicketPrintPanel";
  }

  public String getTitle() {
    // The doubled backslash is a Java escape, so the title holds a single backslash between its
    // two parts.
    return "Ticket\\Ticket List";
  }

  /**
   * Handles the five period buttons; prepareDocument later adds one period to the start date
   * chosen here.
   */
  @Override
  public void actionPerformed(ActionEvent ae)
  {
    // Move the start date to the beginning of the selected period
    if (ae.getActionCommand() == "ViewTypeAction") {
      if (this.dailyButton.isSelected()) {
        this.dateChooser.setDate(this.today);
      }
      else if (this.weeklyButton.isSelected()) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(this.today);
        // Field 7 is DAY_OF_WEEK and 1 is Calendar.SUNDAY, so the date moves to the Sunday of the
        // current week; with a locale whose week starts on Sunday, that is on or before today.
        gc.set(7, 1);
        this.dateChooser.setCalendar(gc);
      }
      else if (this.monthlyButton.isSelected()) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(this.today);
        // Day 1 of the current month, so with the one-month window from prepareDocument the report
        // covers this whole month.
        gc.set(5, 1);
        this.dateChooser.setCalendar(gc);
      }
      else if (this.quarterlyButton.isSelected()) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(this.today);
        gc.set(5, 1);
        // The first of this month moved back three months; the three-month window then ends on the
        // first of this month, so today in the 5th month gives months 2 through 4.
        gc.add(2, -3);
        this.dateChooser.setCalendar(gc);
      }
      else if (this.yearlyButton.isSelected()) {
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTime(this.today);
        gc.set(5, 1);
        // The first of this month one year back; the one-year window ends on the first of this
        // month, covering the twelve whole months before it.
        gc.add(1, -1);
        this.dateChooser.setCalendar(gc);
      }
    }
  }
}
