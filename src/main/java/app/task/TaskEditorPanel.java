/*
 * Edits one task in a two-tab Swing form with a strip above the tabs for categories, a priority
 * warning, linked contacts and a link to a linked message. The constructor fills a new Task's data
 * with defaults, and initialize runs the rest of the load on a pool thread through TaskDataLoader.
 * setupComponents builds the widgets, menus and toolbar, and loadFieldsFromModel copies taskData
 * into them; both need attachmentPanel from initialize, and repeatModel, alertModel, ticketPanel,
 * ownerUsers and folderGroups must be set before the listeners, isModified or validateAndSave use
 * them. On save, isModified runs collectChanges to copy the widgets back into taskData and mark
 * changed fields; validateAndSave checks the input and passes the operation to TaskActionHandler,
 * and actionPerformed routes every menu, toolbar and combo command.
 */
package app.task;

import common.items.TaskItem;
import common.CategoryChooserDialog;
import shared.CategoryButton;
import common.CustomFieldEditor;
import common.EventRegistry;
import common.LinkCodes;
import app.common.ContactPickerDialog;
import common.LinkedContactsPane;
import common.SplitPaneLayout;
import common.TaskAlertModel;
import common.TaskRecord;
import common.TaskRepeatModel;
import common.attach.Attachment;
import common.attachments.AttachmentPanel;
import common.item.BaseItem;
import common.items.ContactLinks;
import common.items.FieldValue;
import common.schedule.RecurrenceRule;
import common.schedule.ReminderSettings;

import frames.WindowMenuProvider;

import locale.LocaleResources;

import app.tasks.Task;
import app.tasks.TaskData;

import com.uvc.borders.EdgeBorder;
import com.uvc.core.AbstractApplication;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.ApplicationInterface.PluggablePanelType;
import com.uvc.data.CategoryData;
import com.uvc.data.ContactInfoData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.module.PluggablePanelInterface.IconType;
import com.uvc.module.SaveRunnable;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.services.WindowMenuInterface;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.SystemUtils;
import com.uvc.utils.UVCLogger;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.BasePanel;
import com.uvc.ui.DatePicker;
import com.uvc.ui.DialogUtils;
import com.uvc.widgets.FlatScrollPane;
import com.uvc.widgets.FlowPanel;
import com.uvc.widgets.LabelStyle;
import com.uvc.widgets.LimitedDocument;
import com.uvc.widgets.LineSeparator;
import com.uvc.ui.ListComboModel;
import com.uvc.widgets.LocalizedLabel;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.widgets.NotesEditorPane;
import com.uvc.widgets.NumberSpinner;
import com.uvc.ui.PopupMenu;
import com.uvc.widgets.ScrollablePanel;
import com.uvc.widgets.SplitButton;
import com.uvc.ui.StyledCheckBox;
import com.uvc.widgets.StyledComboBox;
import com.uvc.ui.StyledRadioButton;
import com.uvc.ui.SubMenu;
import com.uvc.widgets.TextInputField;
import com.uvc.widgets.TimeParser;
import com.uvc.widgets.TitledSection;
import com.uvc.widgets.ToolbarButton;
import com.uvc.gui.ToolbarSeparator;
import com.uvc.widgets.controls.LinkButton;
import com.uvc.widgets.controls.LinkButtonStyle;
import com.uvc.widgets.controls.RecipientList;
import com.uvc.widgets.editor.NotesEditorKit;
import com.uvc.ui.icons.IconLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TaskEditorPanel extends AbstractDetailPanel implements ActionListener, DocumentListener
{
   /**
    * Taken from the application in the constructor; its current user ID code is sent to module
    * links and compared with the chosen owner to decide whether the assigned-message box is shown.
    */
   final GlobalPoolInterface globalPool;

   /**
    * Single Task behind the editor: taskData, recurrence and reminder are aliases of its parts, so
    * writes through them change this object. It is also wrapped as new TaskItem(task, 2) for
    * forwarding and for follow-up appointments.
    */
   final Task task;

   /**
    * Sticky change flag: setSubjectAndNotes and isModified set it, and nothing in this class
    * clears it, so once true every later isModified call returns true.
    */
   boolean dirty = false;

   /**
    * Read by the owner, folder, subject, category, contact and delete logic and by createMenus; it
    * starts false and is not assigned in this class.
    */
   boolean newTask = false;

   boolean useRepeatDefaults = false;

   boolean useAlertDefaults = false;

   /**
    * When true, the folder list holds only the item's own folder, the folder combo is neither
    * checked nor copied on save, and the due picker's enabled state also depends on bit 0x10 of
    * bitFlags.
    */
   boolean folderFilterDisabled = false;

   /**
    * Not assigned in this class; the date listeners, isModified and validateAndSave all
    * dereference it, so it must be set before any of them runs.
    */
   TaskRepeatModel repeatModel;

   /**
    * Set elsewhere like repeatModel; updateDueDateState passes the due date to it, and isModified
    * and validateAndSave call it too.
    */
   TaskAlertModel alertModel;

   /**
    * Asked by isModified for unsaved changes, and saved by validateAndSave before the main save
    * starts.
    */
   TicketPanel ticketPanel;

   final TaskData taskData;

   final RecurrenceRule recurrence;

   final ReminderSettings reminder;

   final TaskModule taskActions;

   final AbstractApplication application;

   TaskItem taskItem;

   TaskRecord taskRecord;

   /**
    * Compared in onStatusChanged: picking status index 1 fills the completion date and 100 percent
    * only when this differs from 1. It starts at 0 and is not assigned here.
    */
   int statusAtOpen = 0;

   /**
    * Parallel to the ownerCombo entries: loadFieldsFromModel selects combo index i when
    * ownerUsers[i] has taskData.userCode, so the two must hold the same users in the same order.
    */
   UserInfoData[] ownerUsers;

   /**
    * Rebuilt by onOwnerChanged from the same list as the folder combo's model, so index i names
    * the same folder in both; loadFieldsFromModel relies on that.
    */
   private GroupFolderData[] folderGroups;

   final List parentItems;

   String userName;

   final EventRegistry userData;

   /**
    * Contacts chosen in the picker dialog. It stays null until the dialog is accepted once, and
    * collectChanges turns it into contactLinkCodes and the contact link text.
    */
   ContactInfoData[] linkedContacts;

   /**
    * Created by onOwnerChanged only when the owner has templates and the subscription check
    * passes; while null, collectChanges skips custom fields.
    */
   private CustomFieldEditor customFields;

   /**
    * Fetched once in initialize; entries may be null and are skipped by isModified and
    * validateAndSave.
    */
   PluggablePanelInterface[] pluggablePanels;

   /**
    * Not used for this panel's own save; openFollowUp hands it to the follow-up task panel it
    * opens.
    */
   SaveRunnable saveRunnable;

   final ContactInfoData[] initialContacts;

   /**
    * When true, setupComponents selects tab index 1, the Details tab, which initComponents adds
    * second.
    */
   private final boolean openDetails;

   /**
    * updateEnabledState declares a local of the same name that hides this field.
    */
   final boolean readOnly;

   private LinkedContactsPane contactsPanel;

   /**
    * One kit shared by the notes editor and every setContent call; loadFieldsFromModel points its
    * attachmentSource at the attachment panel before the notes are loaded.
    */
   private final NotesEditorKit editorKit = new NotesEditorKit();

   AttachmentPanel attachmentPanel;

   NotesEditorPane notesEditor;

   /**
    * Second notes argument for setContent, supplied by setSubjectAndNotes and used again when
    * loadFieldsFromModel fills the editor.
    */
   private String notesText = null;

   /**
    * Guards the one-time part of initialize; super.initialize still runs on every call.
    */
   private boolean initDone = false;

   final ResourceBundle localeStrings = LocaleResources.getBundle("Resources/Task/LocaleInfo");

   final ResourceBundle mainLocaleStrings = LocaleResources.getBundle("Resources/MainPackage/LocaleInfo");

   /**
    * Last empty-due-date state passed to alertModel. It starts true, so the first update that sees
    * a real due date triggers a refresh.
    */
   private boolean lastNoDueDate = true;

   private MenuItem saveCloseMenuItem;

   private MenuItem saveMenuItem;

   private MenuItem deleteMenuItem;

   private MenuItem printMenuItem;

   private MenuItem printPreviewMenuItem;

   private MenuItem closeMenuItem;

   MenuItem forwardMenuItem;

   private MenuItem linkContactsMenuItem;

   private MenuItem categoriesMenuItem;

   private MenuItem markCompleteMenuItem;

   private MenuItem markCompleteAppointmentMenuItem;

   private MenuItem markCompleteCopyTaskMenuItem;

   private MenuItem markCompleteCopyAppointmentMenuItem;

   private SubMenu toolsMenu;

   private ToolbarButton saveCloseToolbarItem;

   private ToolbarButton saveToolbarItem;

   private ToolbarButton printToolbarItem;

   private ToolbarButton deleteToolbarItem;

   private ToolbarButton attachToolbarItem;

   private ToolbarButton contactsToolbarItem;

   private ToolbarButton categoriesToolbarItem;

   private SplitButton markCompleteSplitItem;

   private ButtonGroup buttonGroup;

   private JTextField actualWorkField;

   /**
    * Shows bit 0x10 of bitFlags for an existing task, or the user's option bit 8 for a new one;
    * collectChanges writes it back as bit 0x10.
    */
   JCheckBox allowModificationsBox;

   DatePicker dueDateField;

   DatePicker startDateField;

   /**
    * Its text is the category string itself: collectChanges and the category dialogs read the
    * categories from here while categoryPanel is visible.
    */
   private JButton categoryLabelButton;

   private JLabel categoryLabel;

   private JPanel categoryPanel;

   private JPanel spacerPanel;

   private JSpinner percentSpinner;

   private DatePicker completedDateField;

   JButton linkedContactsButton;

   private JScrollPane contactScrollPane;

   private JPanel contactPanel;

   JTextField createdByField;

   JTextField createdDateField;

   JPanel customFieldsPanel;

   private JPanel ownerSpacer;

   JComboBox folderCombo;

   private JLabel subjectLabel;

   private JLabel actualWorkLabel;

   private JLabel hourGlassLabel;

   private JLabel percentLabel;

   private JLabel percentSignLabel;

   private JLabel folderLabel;

   private JLabel fileUnderLabel;

   private JLabel createdDateLabel;

   private JLabel modifiedDateLabel;

   private JLabel onHoldLabel;

   private JLabel detailsLabel;

   private JLabel totalWorkLabel;

   private JLabel startDateLabel;

   private JLabel dueDateLabel;

   private JLabel priorityLabel;

   private JLabel statusLabel;

   private JLabel completedLabel;

   private JLabel createdByLabel;

   private JLabel priorityValueLabel;

   private JButton openLinkedButton;

   JPanel openLinkedPanel;

   private JRadioButton longTermRadio;

   private JPanel leftDetailPanel;

   private JPanel rightDetailPanel;

   JTextField modifiedDateField;

   /**
    * Ticking it clears and disables the due picker through the listener added in setupComponents;
    * validateAndSave skips due date validation while it is ticked.
    */
   JCheckBox noDueDateBox;

   JPanel splitPanel;

   private DatePicker onHoldDateField;

   JComboBox ownerCombo;

   private JPanel generalPanel;

   private JPanel mainPanel;

   private JPanel bottomFiller;

   private JPanel detailsPanel;

   private JPanel sidePanel;

   JComboBox priorityCombo;

   JCheckBox privateBox;

   private JPanel priorityWarningPanel;

   private JScrollPane generalScroll;

   private JScrollPane recipientScroll;

   JCheckBox assignedMessageBox;

   JCheckBox assignedMessageDetailsBox;

   private JSeparator separator1;

   private JSeparator separator2;

   private JSeparator separator3;

   JPanel fileUnderPanel;

   private JRadioButton shortTermRadio;

   private JComboBox statusCombo;

   JTextField subjectField;

   JTabbedPane tabbedPane;

   private JTextField totalWorkField;

   JList recipientList;

   /**
    * Prepares taskData for a new task before any widget exists: it copies the owner, folder and
    * type arguments, takes the user's default status, sets priority 1, and sets the categories and
    * any initial contacts as link text.
    */
   TaskEditorPanel( TaskItem taskItem, List parentItems, int userCode, int folderCode, short type, EventRegistry userData,
                     TaskModule taskActions, ContactInfoData[] initialContacts, String categoryLinks, boolean openDetails,
                     boolean readOnly, AbstractApplication application )
   {
      this.taskItem = taskItem;
      this.parentItems = parentItems;
      this.taskActions = taskActions;
      this.application = application;
      this.userData = userData;
      this.initialContacts = initialContacts;
      this.openDetails = openDetails;
      this.readOnly = readOnly;
      globalPool = this.application.getGlobalPool();
      // Full name, built as first name, a space and last name from the user's data.
      userName = this.userData.firstName + ' ' + this.userData.lastName;
      task = new Task(this.application);
      taskData = task.data;
      recurrence = task.recurrence;
      reminder = task.reminder;
      // The three-field GregorianCalendar constructor zeroes hours, minutes, seconds and
      // milliseconds, so cal starts at midnight today in the default time zone.
      Calendar defaultDate = Calendar.getInstance();
      Calendar cal = new GregorianCalendar(defaultDate.get(Calendar.YEAR), defaultDate.get(Calendar.MONTH),
         defaultDate.get(Calendar.DAY_OF_MONTH));
      // Preferred start time from the remote user store; the empty default means no preference,
      // and the start then stays at midnight.
      String defaultTimeVal = this.userData.getUserProperties(
         UserPreferenceDataInterface.StoreType.REMOTESTORE).getProperty(null, "TaskDefStartTime", "");

      if (!defaultTimeVal.isEmpty())
      {
         // Only the hour and minute of the parsed time are copied. If it parses to hour 9, minute
         // 30, the start becomes today at 9:30; a null result leaves midnight.
         Calendar time = TimeParser.parseTime(defaultTimeVal);

         if (time != null)
         {
            cal.set(Calendar.HOUR_OF_DAY, time.get(Calendar.HOUR_OF_DAY));
            cal.set(Calendar.MINUTE, time.get(Calendar.MINUTE));
         }
      }

      taskData.startDate = cal.getTime();
      taskData.userCode = userCode;
      taskData.taskGroupCode = folderCode;
      taskData.status = this.userData.taskDefaultStatus;
      taskData.taskType = type;
      // Priority index 1 is the default here; loadFieldsFromModel also falls back to index 1 when
      // the stored priority is past the end of the priority strings.
      taskData.priority = 1;
      taskData.categoryLinks = categoryLinks;

      // With null initial contacts, contactLinks keeps whatever the new Task set.
      if (initialContacts != null)
      {
         taskData.contactLinks = LinkCodes.toLinkString(initialContacts);
      }
   }

   /**
    * Runs once per panel after super.initialize: it loads the pluggable task-frame panels, builds
    * the attachment panel and starts TaskDataLoader on a pool thread. Until the widgets exist,
    * setSubjectAndNotes and applyFieldValue check subjectField and change only taskData.
    */
   @Override
   public void initialize( Window window, Object owner )
   {
      super.initialize(window, owner);

      if (initDone)
      {
         return;
      }

      initDone = true;
      pluggablePanels = application.getPluggablePanels(PluggablePanelType.TASKFRAME);
      // The attachment panel gets mode 5 for items whose moduleType is above 1, otherwise 2. With
      // no item, mode 2 is used.
      attachmentPanel = new AttachmentPanel(((taskItem != null) && (taskItem.typeCode > 1)) ? 5 : 2, application);
      // From here the load runs off the calling thread, so this method returns before the fields
      // are filled.
      application.getThreadPool().invokeInBackground(new TaskDataLoader(this));
   }

   /**
    * Builds the widget tree and wires it up. initComponents must run first because every later
    * line uses its fields. The notes editor must exist before createMenus, which adds its Edit and
    * Format menus and toolbar controls. attachmentPanel from initialize must also be ready.
    */
   final void setupComponents()
   {
      initComponents();
      generalScroll.setBorder(BorderFactory.createEmptyBorder());
      generalScroll.setViewportBorder(BorderFactory.createEmptyBorder());
      tabbedPane.addChangeListener(event -> onTabChanged(event));
      noDueDateBox.addActionListener(event -> updateDueDateEnabled(noDueDateBox.isSelected()));
      attachmentPanel.setPanelBorder(BorderFactory.createEmptyBorder());
      recipientScroll.setBorder(new EdgeBorder(true, false, true, false, null));
      // initComponents created contactScrollPane as a LinkedContactsPane, so this cast holds; both
      // fields name the same object.
      contactsPanel = (LinkedContactsPane) contactScrollPane;
      notesEditor = new NotesEditorPane();
      editorKit.init(null, this, application.getThreadPool(), false, application.isSandboxRestricted());
      notesEditor.setEditorKit(editorKit);

      // zoomIndex picks one entry of the user's zoom list; with factors {0.8, 1.0, 1.25} and index
      // 2 the kit zooms to 1.25.
      float modifier = userData.zoomFactors[userData.zoomIndex];

      editorKit.setZoom(modifier);

      // When the font spec yields no font, the editor keeps its own fonts.
      Font userFont = EventRegistry.createFont(userData.notesFontSpec);

      if (userFont != null)
      {
         notesEditor.setFonts(userFont, EventRegistry.createFont(userData.notesFontSpec));
      }

      notesEditor.setSpellChecker(application.getSpellCheck());
      notesEditor.setApplication(application);
      notesEditor.setParentFrame(parentFrame, application.getDesktopExtensions().getGlassPaneParent(this));
      attachmentPanel.setOwner(this, false);
      attachmentPanel.setEditor(notesEditor, true);

      // The model starts at 0 and allows 0 to 100 in steps of 25, so the arrows give 0, 25, 50, 75
      // and 100. It holds Doubles, which collectChanges casts back.
      SpinnerNumberModel model = new SpinnerNumberModel(0.0, 0.0, 100.0, 25.0);

      percentSpinner.setModel(model);
      new TitledSection(false, null, localeStrings.getString("Assign_Task_To_The_Following_Users"))
         .attachTo(recipientScroll);
      linkedContactsButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Linked_Contacts:",
         "ContactAction", this));
      // The side rows start hidden. loadFieldsFromModel, applyFieldValue, setRecipientInfo,
      // updatePriorityDisplay and the contact picker show each row when it has something to
      // display.
      categoryPanel.setVisible(false);
      priorityWarningPanel.setVisible(false);
      openLinkedPanel.setVisible(false);
      contactPanel.setVisible(false);
      openLinkedButton.setAction(ActionFactory.create("Resources/LocaleInfo", "Open_Linked_Message", "LinksAction",
         this));
      openLinkedButton.setIcon(IconLoader.getIcon("Inbox16", true));
      // Each combo gets its own command so actionPerformed can route it. A standard JComboBox also
      // fires on setSelectedIndex, so filling the fields can run the owner, status and priority
      // handlers.
      ownerCombo.setActionCommand("OwnerComboAction");
      ownerCombo.addActionListener(this);
      statusCombo.setActionCommand("StatusComboAction");
      statusCombo.addActionListener(this);
      folderCombo.setActionCommand("FolderComboAction");
      folderCombo.addActionListener(this);
      priorityCombo.setActionCommand("PriorityAction");
      priorityCombo.addActionListener(this);
      // Subject edits retitle the window through the DocumentListener methods at the end of the
      // class.
      subjectField.getDocument().addDocumentListener(this);
      createMenus();
      // Start and due pickers have a time part that commits as typed. Completed and on-hold
      // pickers are date only. All four can be cleared.
      startDateField.setClearable(true);
      startDateField.setTimeEnabled(true);
      startDateField.getTimeField().setAutoCommit(true);
      dueDateField.setClearable(true);
      dueDateField.setTimeEnabled(true);
      dueDateField.getTimeField().setAutoCommit(true);
      completedDateField.setClearable(true);
      onHoldDateField.setClearable(true);
      ((LocalizedLabel) categoryLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Linked_Categories:");
      categoryLabelButton.setActionCommand("CategoryAction");
      categoryLabelButton.addActionListener(this);
      // The drop-down shows as many rows as there are priority strings, so every priority is
      // visible without scrolling.
      priorityCombo.setMaximumRowCount(LocaleResources.getStringArray("TaskPriorityText").length);
      priorityCombo.setModel(new ListComboModel(LocaleResources.getStringArray("TaskPriorityText"), true));
      // Combo indices are the stored codes: loadFieldsFromModel selects taskData.status and
      // priority by index, and collectChanges stores getSelectedIndex back.
      statusCombo.setModel(new ListComboModel(LocaleResources.getStringArray("TaskStatusText"), true));

      if (openDetails)
      {
         tabbedPane.setSelectedIndex(1);
      }
   }

   /**
    * Passes alertModel the current due date and whether it is empty, meaning null or a date
    * DateUtils treats as empty. refresh runs only when emptiness flips, so typing a new date over
    * an existing one only calls setDueDate.
    */
   final void updateDueDateState()
   {
      Calendar dueDate = dueDateField.getCalendar();
      boolean isNoDueDate = ((dueDate == null) || DateUtils.isEmptyDate(dueDate));

      alertModel.setDueDate(dueDate, isNoDueDate);

      if (lastNoDueDate != isNoDueDate)
      {
         lastNoDueDate = isNoDueDate;
         alertModel.refresh();
      }
   }

   /**
    * One shared listener on both pickers reacts only to the property named ActionEvent. Due date
    * changes go to updateDueDateState; a change from the other registered source, the start
    * picker, sends the start date to repeatModel.
    */
   final void addChangeListeners()
   {
      PropertyChangeListener listener = event -> {
            if (event.getPropertyName().equals("ActionEvent"))
            {
               if (event.getSource() == dueDateField)
               {
                  updateDueDateState();
               }
               else
               {
                  repeatModel.setStartDate(startDateField.getCalendar());
               }
            }
         };

      startDateField.addPropertyChangeListener(listener);
      dueDateField.addPropertyChangeListener(listener);
   }

   /**
    * Stored only so openFollowUp can pass it to the next task panel.
    */
   public void setSaveRunnable( SaveRunnable saveRunnable )
   {
      this.saveRunnable = saveRunnable;
   }

   /**
    * Attachments are keyed by the task code and owner code that taskData holds when this is
    * called.
    */
   void setAttachments( Attachment[] attachments )
   {
      attachmentPanel.setAttachments(taskData.code, taskData.userCode, attachments, true);
   }

   /**
    * Marks the panel dirty without comparing, so isModified reports a change even when the text
    * matches what was loaded. Before the widgets exist, only taskData and notesText change, and
    * loadFieldsFromModel shows them later.
    */
   void setSubjectAndNotes( String subject, String notes, String notesExtra )
   {
      dirty = true;
      taskData.notes = notes;
      notesText = notesExtra;
      taskData.subject = subject;

      if (subjectField != null)
      {
         subjectField.setText(subject);
         notesEditor.setContent(notes, notesExtra,
            editorKit);
      }
   }

   /**
    * Keeps the record whose flags bit value 1 collectChanges folds into bitFlags. If the panel is
    * already built, it also reveals the open-linked-message row.
    */
   void setRecipientInfo( TaskRecord recordInfo )
   {
      taskRecord = recordInfo;

      if (openLinkedPanel != null)
      {
         openLinkedPanel.setVisible(true);
      }
   }

   /**
    * A null start leaves the picker showing its previous date while taskData holds null. A null
    * due date ticks No due date, which clears and disables the due picker through
    * updateDueDateEnabled.
    */
   void setStartAndDueDates( Date startDate, Date dueDate )
   {
      taskData.startDate = startDate;
      taskData.dueDate = dueDate;

      if (startDateField != null)
      {
         if (startDate != null)
         {
            startDateField.setDate(startDate);
         }

         if (dueDate != null)
         {
            dueDateField.setDate(dueDate);
         }

         noDueDateBox.setSelected(dueDate == null);
         updateDueDateEnabled(dueDate == null);
      }
   }

   TaskItem getTaskItem()
   {
      return taskItem;
   }

   boolean isNewTask()
   {
      return newTask;
   }

   /**
    * Sets one field by type code: 10 subject, 11 status index, 12 priority index, 13 category
    * text. Before the widgets exist, only code 13 is kept, in taskData.categoryLinks. An
    * unparsable number such as "x" for code 11 raises NumberFormatException, which is logged, and
    * the field is left unchanged.
    */
   void applyFieldValue( int fieldType, String value )
   {
      if (subjectField == null)
      {
         if (fieldType == 13)
         {
            taskData.categoryLinks = value;
         }

         return;
      }

      try
      {
         switch (fieldType)
         {
            case 10:
               subjectField.setText(value);
               break;
            case 11:
               statusCombo.setSelectedIndex(Integer.parseInt(value));
               break;
            case 12:
               priorityCombo.setSelectedIndex(Integer.parseInt(value));
               break;
            case 13:
               // An empty or null string hides the category row. collectChanges reads categories
               // only while the row is visible, so hiding it has the effect of clearing them.
               categoryPanel.setVisible((value != null) && (value.length() > 0));
               categoryLabelButton.setText(value);
               // The icon is built from the categories named in value, matched against the user's
               // task category list.
               categoryLabelButton.setIcon(CategoryData.getIcon(
                  CategoryData.getCategoriesFromString(application.getUserPreferenceData().getCategoryData(
                  CategoryData.ViewType.TASK), value, false), 60));
               break;
            default:
               break;
         }
      }
      catch (Throwable e)
      {
         UVCLogger.log(e, null, true);
      }
   }

   /**
    * Copies taskData into the widgets, adjusting out-of-range codes. The owner is set before the
    * folder because its combo handler rebuilds the folder list, and the notes editor is reset to
    * unmodified so that only later edits count as a Notes change.
    */
   final void loadFieldsFromModel()
   {
      int i;

      // Any status above 4 shows as index 0. A stored 7 selects 0, and the next collectChanges
      // sees 0 differ from 7 and saves status 0.
      statusCombo.setSelectedIndex((taskData.status > 4) ? 0
         : taskData.status);
      // A priority at or past the number of priority strings shows as index 1; with five strings,
      // a stored 5 selects 1.
      priorityCombo.setSelectedIndex(
         (taskData.priority >= LocaleResources.getStringArray("TaskPriorityText").length) ? 1 : taskData.priority);
      subjectField.setText(taskData.subject);
      // Bit value 1 of accessType drives the Private box; collectChanges writes only that bit
      // back.
      privateBox.setSelected((taskData.accessType & 1) > 0);
      // A new task takes bit 8 of the user's taskOptionFlags; an existing one shows bit 0x10 of
      // its own bitFlags, the bit collectChanges writes back.
      allowModificationsBox.setSelected(newTask ? ((userData.taskOptionFlags & 8) > 0)
         : ((taskData.bitFlags & 0x10) > 0));

      // Owners are matched by user code. When none matches, the loop leaves i equal to the array
      // length, and the first owner is selected.
      for (i = 0; i < ownerUsers.length; i++)
      {
         if (ownerUsers[i].getUserCode() == taskData.userCode)
         {
            ownerCombo.setSelectedIndex(i);

            break;
         }
      }

      if (i == ownerUsers.length)
      {
         ownerCombo.setSelectedIndex(0);
      }

      // Folders are matched by folder code with no fallback, so when nothing matches the combo
      // keeps the selection the owner change left. With the filter disabled, the search is
      // skipped.
      if (!folderFilterDisabled)
      {
         for (i = 0; i < folderGroups.length; i++)
         {
            if (folderGroups[i].getFolderCode() == taskData.taskGroupCode)
            {
               folderCombo.setSelectedIndex(i);

               break;
            }
         }
      }

      // Type 1 selects Long term; any other type keeps Short term, which initComponents selects by
      // default.
      if (taskData.taskType == 1)
      {
         longTermRadio.setSelected(true);
      }

      editorKit.attachmentSource = attachmentPanel.getAttachmentSource();
      // setModified(false) right after loading means notesEditor.isModified reflects only user
      // edits, which collectChanges then saves as Notes.
      notesEditor.setContent(taskData.notes, notesText, editorKit);
      notesEditor.setModified(false);
      contactsPanel.setContactLinks(taskData.contactLinks,
         application.getAddressBookModule());
      // The contact and category rows are shown only for non-empty link text; null or "" hides
      // them.
      contactPanel.setVisible((taskData.contactLinks != null) && (taskData.contactLinks.length() > 0));
      categoryPanel.setVisible((taskData.categoryLinks != null) && (taskData.categoryLinks.length() > 0));
      categoryLabelButton.setText(taskData.categoryLinks);
      categoryLabelButton.setIcon(CategoryData.getIcon(CategoryData.getCategoriesFromString(
         application.getUserPreferenceData().getCategoryData(CategoryData.ViewType.TASK),
         taskData.categoryLinks, false), 60));

      if (taskData.startDate != null)
      {
         startDateField.setDate(taskData.startDate);
      }

      if (taskData.dueDate != null)
      {
         dueDateField.setDate(taskData.dueDate);
      }

      // The completion date is read back from the picker after being set, so taskData holds
      // exactly what the picker stores, and collectChanges does not count a difference the picker
      // alone introduced.
      if (taskData.completedDate != null)
      {
         completedDateField.setDate(taskData.completedDate);

         Calendar cal = completedDateField.getCalendar();

         if (cal != null)
         {
            taskData.completedDate = cal.getTime();
         }
      }

      if (taskData.onHoldUntilDate != null)
      {
         onHoldDateField.setDate(taskData.onHoldUntilDate);
      }

      // Work amounts are ints, shown through formatWork and parsed back with parseWork in
      // collectChanges and the focus handlers.
      totalWorkField.setText(BaseItem.formatWork(taskData.totalWork));
      actualWorkField.setText(BaseItem.formatWork(taskData.actualWork));
      percentSpinner.setValue(Double.valueOf(taskData.completedPercentage));
      // For a new task without a due date, the user's default decides the box; otherwise it
      // mirrors whether a due date exists. setSelected does not fire the box's action listener, so
      // this line does not change the due picker.
      noDueDateBox.setSelected(newTask && (taskData.dueDate == null) ? userData.taskNoDueDate
         : (taskData.dueDate == null));
   }

   // Copies the form values into the task data and returns the number of changed fields
   private int collectChanges()
   {
      // Each changed value is written into taskData and marked dirty by field name. Some writes
      // are not counted for a new task: the folder, an empty subject or category text, and the
      // contact links. This keeps the count for an untouched new form low.
      int fieldChanges = 0;

      if (newTask)
      {
         // Only a new task takes its owner from the combo; an existing task's userCode is never
         // changed here.
         taskData.userCode = ((UserInfoData) ownerCombo.getSelectedItem()).getUserCode();
      }

      // A negative index means the folder combo has no selection, and the folder is left alone.
      if (!folderFilterDisabled && (folderCombo.getSelectedIndex() >= 0))
      {
         int code = ((GroupFolderData) folderCombo.getSelectedItem()).getFolderCode();

         // A new task always writes the folder, even if unchanged, without counting it. An
         // existing task writes and counts only when the combo is enabled and the code differs.
         if (newTask || (folderCombo.isEnabled() && (taskData.taskGroupCode != code)))
         {
            taskData.taskGroupCode = code;
            taskData.setFieldDirty("TaskGroupCode", true);

            if (!newTask)
            {
               fieldChanges++;
            }
         }
      }

      int value;

      // Task type is edited only for a new task or a type of at most 1. A type 5 task keeps type 5
      // whatever the radios show.
      if (newTask || (taskData.taskType <= 1))
      {
         value = 0;

         if (longTermRadio.isSelected())
         {
            value = 1;
         }

         if (taskData.taskType != value)
         {
            taskData.taskType = value;
            taskData.setFieldDirty("TaskType", true);
            fieldChanges++;
         }
      }

      value = statusCombo.getSelectedIndex();

      if (taskData.status != value)
      {
         taskData.status = value;
         taskData.setFieldDirty("Status", true);
         fieldChanges++;
      }

      value = priorityCombo.getSelectedIndex();

      if (taskData.priority != value)
      {
         taskData.priority = value;
         taskData.setFieldDirty("Priority", true);
         fieldChanges++;
      }

      // For a new task, subject and category changes count only when the text is non-empty, though
      // an empty text still replaces a null value and is marked dirty. A new task with a null
      // subject and an empty field stores "" but adds nothing.
      String text = subjectField.getText();

      if (!text.equals(taskData.subject))
      {
         taskData.subject = text;
         taskData.setFieldDirty("Subject", true);

         if (!newTask || (text.length() > 0))
         {
            fieldChanges++;
         }
      }

      // Notes are taken only after an edit. They are capped by the user's note size limit and then
      // passed through the attachment panel's processNotes before being stored.
      if (notesEditor.isModified())
      {
         taskData.notes = notesEditor.getContent(userData.getNoteSizeLimit(2));
         taskData.notes = attachmentPanel.processNotes(taskData.notes);
         taskData.setFieldDirty("Notes", true);
         fieldChanges++;
      }

      text = "";

      // Categories are read from the link button only while their row is visible; a hidden row
      // yields "", which clears stored categories.
      if (categoryPanel.isVisible())
      {
         text = categoryLabelButton.getText();
      }

      if (!text.equals(taskData.categoryLinks))
      {
         taskData.categoryLinks = text;
         taskData.setFieldDirty("CategoryLinks", true);

         if (!newTask || (text.length() > 0))
         {
            fieldChanges++;
         }
      }

      value = 0;

      if (privateBox.isSelected())
      {
         value |= 1;
      }

      if ((taskData.accessType & 1) != value)
      {
         // Only bit 1 of accessType is compared and rewritten; any other bits already set are kept.
         taskData.accessType &= ~1;
         taskData.accessType |= value;
         taskData.setFieldDirty("AccessType", true);
         fieldChanges++;
      }

      // Bits 0x10 and 1 are compared together. 0x10 comes from the modifications box; 1 is kept
      // when set in bitFlags or in taskRecord.flags. Only 0x10 is cleared before OR-ing. For
      // example, bitFlags 0x01 with the box ticked gives value 0x11 against 0x01, so bitFlags
      // becomes 0x11.
      value = 0;

      if (allowModificationsBox.isSelected())
      {
         value |= 0x10;
      }

      if (((taskData.bitFlags & 1) > 0)
         || ((taskRecord != null) && ((taskRecord.flags & 1) > 0)))
      {
         value |= 1;
      }

      if ((taskData.bitFlags & 0x11) != value)
      {
         taskData.bitFlags &= ~0x10;
         taskData.bitFlags |= value;
         taskData.setFieldDirty("BitFlags", true);
         fieldChanges++;
      }

      // The pickers take what their fields show first (a date typed and saved at once, with the
      // focus still in the field, is not yet taken); a text they reject keeps the date they hold.
      startDateField.checkInput(false, false, false, null, null, null);
      dueDateField.checkInput(false, false, false, null, null, null);
      completedDateField.checkInput(true, false, false, null, null, null);
      onHoldDateField.checkInput(true, false, false, null, null, null);

      Date date = null;
      Calendar cal = startDateField.getCalendar();

      if (cal != null)
      {
         date = cal.getTime();
      }

      // Each date counts as changed in either null direction: a cleared picker against a stored
      // date, a new date against null, or two different dates. Two nulls count nothing. The due,
      // completed and on-hold dates below follow the same rule.
      if (((date == null) && (taskData.startDate != null))
         || ((date != null) && !date.equals(taskData.startDate)))
      {
         taskData.startDate = date;
         taskData.setFieldDirty("StartDate", true);
         fieldChanges++;
      }

      date = null;
      cal = dueDateField.getCalendar();

      if (cal != null)
      {
         date = cal.getTime();
      }

      if (((date == null) && (taskData.dueDate != null))
         || ((date != null) && !date.equals(taskData.dueDate)))
      {
         taskData.dueDate = date;
         taskData.setFieldDirty("DueDate", true);
         fieldChanges++;
      }

      date = null;
      cal = completedDateField.getCalendar();

      if (cal != null)
      {
         date = cal.getTime();
      }

      if (((date == null) && (taskData.completedDate != null))
         || ((date != null) && !date.equals(taskData.completedDate)))
      {
         taskData.completedDate = date;
         taskData.setFieldDirty("CompletedDate", true);
         fieldChanges++;
      }

      date = null;
      cal = onHoldDateField.getCalendar();

      if (cal != null)
      {
         date = cal.getTime();
      }

      if (((date == null) && (taskData.onHoldUntilDate != null))
         || ((date != null) && !date.equals(taskData.onHoldUntilDate)))
      {
         taskData.onHoldUntilDate = date;
         taskData.setFieldDirty("OnHoldUntilDate", true);
         fieldChanges++;
      }

      // The work text is parsed fresh here, so text the focus handler has not yet normalised still
      // counts by its parsed value.
      value = BaseItem.parseWork(totalWorkField.getText().trim());

      if (taskData.totalWork != value)
      {
         taskData.totalWork = value;
         taskData.setFieldDirty("TotalWork", true);
         fieldChanges++;
      }

      value = BaseItem.parseWork(actualWorkField.getText().trim());

      if (taskData.actualWork != value)
      {
         taskData.actualWork = value;
         taskData.setFieldDirty("ActualWork", true);
         fieldChanges++;
      }

      // The spinner value is cast to Double to match the model built in setupComponents, then
      // compared as a float with completedPercentage.
      float floatVal = ((Double) percentSpinner.getValue()).floatValue();

      if (taskData.completedPercentage != floatVal)
      {
         taskData.completedPercentage = floatVal;
         taskData.setFieldDirty("CompletedPercentage", true);
         fieldChanges++;
      }

      if (customFields != null)
      {
         // Values are collected before isChanged is asked, but they are stored only when the
         // editor reports a change.
         String customValues = customFields.getValues();

         if (customFields.isChanged())
         {
            taskData.setFieldDirty("CustomFieldValues", true);
            taskData.customFieldValues = customValues;
            fieldChanges++;
         }
      }

      // Recipient and contact code strings are rebuilt on every call. A non-null recipient result
      // counts as one change and also marks the attachment panel changed.
      taskData.taskRecipientCodes = task.getRecipientCodesText(
         ((RecipientList) recipientList).getRecipients());
      taskData.contactLinkCodes = LinkCodes.toCodeString(linkedContacts,
         newTask);

      if (taskData.taskRecipientCodes != null)
      {
         attachmentPanel.setChanged(true);
         taskData.taskRecipients = task.getRecipientNamesText(taskData.taskRecipientCodes,
            ((RecipientList) recipientList).getRecipients());
         taskData.setFieldDirty("TaskRecipients", true);
         fieldChanges++;
      }

      // Contact link text is rewritten when it differs, and always for a new task, but only an
      // existing task counts it.
      if (taskData.contactLinkCodes != null)
      {
         text = LinkCodes.toLinkString(linkedContacts);

         if (!text.equals(taskData.contactLinks) || newTask)
         {
            taskData.contactLinks = text;
            taskData.setFieldDirty("ContactLinks", true);

            if (!newTask)
            {
               fieldChanges++;
            }
         }
      }

      return fieldChanges;
   }

   /**
    * Builds the menu bar and the main toolbar and gives both to parentInterface as arrays of
    * ModuleActionComponentData. The menu bar holds File, the editor's Edit and Format, the
    * attachment menu, Tools, an optional Window menu and Help. newTask is read once here, so
    * module items appear in Tools only if it is false at this point.
    */
   private void createMenus()
   {
      SubMenu fileMenu = new SubMenu();

      toolsMenu = new SubMenu();
      saveCloseMenuItem = new MenuItem();
      saveMenuItem = new MenuItem();
      deleteMenuItem = new MenuItem();
      printPreviewMenuItem = new MenuItem();
      printMenuItem = new MenuItem();
      closeMenuItem = new MenuItem();
      fileMenu.add(saveCloseMenuItem);
      fileMenu.add(saveMenuItem);
      fileMenu.add(new MenuSeparator());
      fileMenu.add(deleteMenuItem);
      fileMenu.add(new MenuSeparator());
      fileMenu.add(printPreviewMenuItem);
      fileMenu.add(printMenuItem);
      fileMenu.add(new MenuSeparator());
      fileMenu.add(closeMenuItem);

      List menuItems = new ArrayList();

      menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, fileMenu));
      // Each action carries the command that actionPerformed switches on. The four mark-complete
      // items end in 0 to 3, which markComplete maps to operations 4 to 7.
      forwardMenuItem = new MenuItem(ActionFactory.build("Resources/MainPackage/LocaleInfo",
         "Forward_via_e-mail", "Forward_via_e-mail...", "ForwardAction", this), true);
      linkContactsMenuItem = new MenuItem(ActionFactory.create("Resources/LocaleInfo",
         "Link_to_Contacts...", "ContactAction", this));
      categoriesMenuItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
         "Categories...", "Categories...", "CategoryAction", this));
      markCompleteMenuItem = new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Task", "Mark_Complete_+_Next_Task", "MarkCompleteAction0", this));
      markCompleteAppointmentMenuItem = new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Appointment", "Mark_Complete_+_Next_Appointment",
         "MarkCompleteAction1", this));
      markCompleteCopyTaskMenuItem = new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Task_(Copy_Notes)", "Mark_Complete_+_Next_Task_(Copy_Notes)",
         "MarkCompleteAction2", this));
      markCompleteCopyAppointmentMenuItem = new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Appointment_(Copy_Notes)", "Mark_Complete_+_Next_Appointment_(Copy_Notes)",
         "MarkCompleteAction3", this));
      toolsMenu.add(forwardMenuItem);
      toolsMenu.add(linkContactsMenuItem);
      toolsMenu.add(categoriesMenuItem);
      toolsMenu.add(new MenuSeparator());
      toolsMenu.add(markCompleteMenuItem);
      toolsMenu.add(markCompleteAppointmentMenuItem);
      toolsMenu.add(markCompleteCopyTaskMenuItem);
      toolsMenu.add(markCompleteCopyAppointmentMenuItem);

      // Items from other task modules are added only for an existing task, and they act on this
      // task through createModuleActionListener.
      if (!newTask)
      {
         toolsMenu.add(new MenuSeparator());
         addModuleMenuItems(toolsMenu);
      }

      fileMenu.setMnemonic(LocaleUtils.getMnemonic("FileMenuAction", ".MNEMONIC"));
      fileMenu.setText(LocaleUtils.getString("File"));
      toolsMenu.setText(LocaleUtils.getBundleString("Resources/LocaleInfo", "Tools"));

      ActionFactory saveCloseAction = ActionFactory.build("Resources/MainPackage/LocaleInfo",
         "SaveCloseAction", "SaveCloseAction", "SaveCloseAction", this, true, false, false);
      ActionFactory saveAction = ActionFactory.build("Resources/MainPackage/LocaleInfo", "Save",
         "SaveAction", this);
      ActionFactory deleteAction = ActionFactory.build("Resources/MainPackage/LocaleInfo", "Delete...",
         "Delete...", "DeleteAction", this, true, false, false);
      ActionFactory printPreviewAction = ActionFactory.build("Resources/MainPackage/LocaleInfo",
         "Print_Preview...", "PrintPreviewAction", this);
      ActionFactory printAction = ActionFactory.build("Resources/MainPackage/LocaleInfo", "Print...", "Print...",
         "PrintAction", this, true, false, false);
      ActionFactory markCompleteAction = ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Action", "Mark_Complete_+_Next_Action", "MarkCompleteAction", this);

      markCompleteAction.setIconName("NextAction");
      saveMenuItem.setAction(saveAction);
      saveCloseMenuItem.setAction(saveCloseAction);
      deleteMenuItem.setAction(deleteAction);
      printPreviewMenuItem.setAction(printPreviewAction);
      printMenuItem.setAction(printAction);
      closeMenuItem.setAction(ActionFactory.build("Resources/MainPackage/LocaleInfo", "Close", "CloseAction",
         this));
      saveCloseMenuItem.setIconName("SaveClose");
      saveMenuItem.setIconName("empty16");
      deleteMenuItem.setIconName("Delete");
      printMenuItem.setIconName("Print");
      printPreviewMenuItem.setIconName("empty16");
      closeMenuItem.setIconName("empty16");
      menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, notesEditor.getEditMenu()));
      menuItems
         .add(new ModuleActionComponentData(ParentType.MENUBAR, -1, notesEditor.getFormatMenu(true, true,
            !SystemUtils.isMac(), true)));

      if (attachmentPanel != null)
      {
         menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, attachmentPanel.getMenu()));
      }

      menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, toolsMenu));

      // A Window menu is added only when the host implements WindowMenuProvider and returns a
      // menu.
      if (parentInterface instanceof WindowMenuProvider)
      {
         WindowMenuInterface menuInterface = ((WindowMenuProvider) parentInterface).createWindowMenu(
            application.getMenuBuilder(), false, false);

         if (menuInterface != null)
         {
            menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1,
               menuInterface.getWindowMenu()));
         }
      }

      menuItems.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, application.getMenuBuilder().getHelpMenu()));
      parentInterface.setMenuItems((ModuleActionComponentData[]) menuItems.toArray(
         new ModuleActionComponentData[menuItems.size()]));

      // The popup repeats the four mark-complete entries under the split button's arrow. The
      // button's own MarkCompleteAction has no digit suffix, and markComplete treats any suffix
      // other than 1, 2 or 3 as operation 4.
      PopupMenu popupMenu = new PopupMenu();

      popupMenu.add(new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Task", "Mark_Complete_+_Next_Task", "MarkCompleteAction0", this)));
      popupMenu.add(new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Appointment", "Mark_Complete_+_Next_Appointment",
         "MarkCompleteAction1", this)));
      popupMenu.add(new MenuSeparator());
      popupMenu.add(new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Task_(Copy_Notes)", "Mark_Complete_+_Next_Task_(Copy_Notes)",
         "MarkCompleteAction2", this)));
      popupMenu.add(new MenuItem(ActionFactory.build("Resources/LocaleInfo",
         "Mark_Complete_+_Next_Appointment_(Copy_Notes)", "Mark_Complete_+_Next_Appointment_(Copy_Notes)",
         "MarkCompleteAction3", this)));

      List buttonItems = new ArrayList();

      saveCloseToolbarItem = new ToolbarButton();
      saveToolbarItem = new ToolbarButton();
      printToolbarItem = new ToolbarButton();
      deleteToolbarItem = new ToolbarButton();
      markCompleteSplitItem = new SplitButton(markCompleteAction, null, false);
      markCompleteSplitItem.setPopupMenu(popupMenu);
      saveCloseToolbarItem.setAction(saveCloseAction);
      saveCloseToolbarItem.setIconName("SaveClose");
      saveToolbarItem.setAction(saveAction);
      saveToolbarItem.setIconName("SaveClose");
      // The hideActionText client property makes a Swing button show only its icon; the same
      // property is set on Print and Attach.
      deleteToolbarItem.putClientProperty("hideActionText", Boolean.TRUE);
      deleteToolbarItem.setAction(deleteAction);
      deleteToolbarItem.setIconName("Delete");
      printToolbarItem.putClientProperty("hideActionText", Boolean.TRUE);
      printToolbarItem.setAction(printAction);
      printToolbarItem.setIconName("Print");
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, saveCloseToolbarItem));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, saveToolbarItem));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, printToolbarItem));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, deleteToolbarItem));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));

      // The notes editor's toolbar controls are added one by one between separators; the raw cast
      // assumes the list holds JComponents.
      for (JComponent component : (List<JComponent>) (List) notesEditor.getToolbarComponents(true, false))
      {
         buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, component));
      }

      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
      attachToolbarItem = new ToolbarButton();
      attachToolbarItem.putClientProperty("hideActionText", Boolean.TRUE);
      // The Attach action's listener is attachmentPanel, not this panel, so actionPerformed never
      // sees its command.
      attachToolbarItem.setAction(ActionFactory.build("Resources/LocaleInfo", "Attach",
         "Attach", "AttachAction", attachmentPanel));
      attachToolbarItem.setIconName("Messenger/Attach");
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, attachToolbarItem));

      // A locked existing item gets a disabled Attach button.
      if ((taskItem != null) && taskItem.isLocked())
      {
         attachToolbarItem.setEnabled(false);
      }

      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, markCompleteSplitItem));
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, new ToolbarSeparator()));
      // The CategoryTypeAction prefix given to CategoryButton is what actionPerformed matches with
      // startsWith to toggle a single category by name.
      categoriesToolbarItem = new CategoryButton(ActionFactory.build("Resources/MainPackage/LocaleInfo",
         "Categories", "Categories...", "CategoryAction", this), "CategoryTypeAction", this, application,
            CategoryData.ViewType.TASK);
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, categoriesToolbarItem));
      contactsToolbarItem = new ToolbarButton();
      contactsToolbarItem.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Contacts",
         "Contacts", "ContactAction", this));
      contactsToolbarItem.setIconName("Messenger/Recipient");
      buttonItems.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1, contactsToolbarItem));
      parentInterface.setToolbarItems((ModuleActionComponentData[]) buttonItems.toArray(
         new ModuleActionComponentData[buttonItems.size()]));
   }

   /**
    * Asks every task-module UI link for its menu items and attaches the shared listener to each
    * button. Only items whose parent is ParentType.DEFAULT are added to target; the others get the
    * listener but are placed elsewhere or not at all. A null array from a link is skipped.
    */
   public void addModuleMenuItems( JMenu target )
   {
      ActionListener listener = createModuleActionListener();
      ModuleActionComponentLinkInterface[] links = application.getModuleUILinks(ModuleType.TASK);

      for (int i = 0; i < links.length; i++)
      {
         ModuleActionComponentData[] items = links[i].getModuleUILinkItems(
            ModuleActionComponentLinkInterface.ItemType.MENU, target);

         if (items != null)
         {
            for (int j = 0; j < items.length; j++)
            {
               if (items[j].getComponent() instanceof AbstractButton)
               {
                  ((AbstractButton) items[j].getComponent()).addActionListener(listener);
               }

               if (items[j].getParentID() == ParentType.DEFAULT)
               {
                  target.add((Component) items[j].getComponent());
               }
            }
         }
      }
   }

   /**
    * The returned listener looks the links up again on each event and passes the event to every
    * one of them, not only the link that made the item. It sends the current user code, and this
    * task as the single item, or null for a new task.
    */
   private ActionListener createModuleActionListener()
   {
      return (event) -> {
            ModuleActionComponentLinkInterface[] links = application.getModuleUILinks(ModuleType.TASK);

            for (int i = 0; i < links.length; i++)
            {
               links[i].moduleUILinkActionPerformed(event, globalPool.getUserIDCode(),
                  (newTask ? null : new ContactLinks[] { getTaskItem() }), null);
            }
         };
   }

   /**
    * Creates every widget and lays out the General tab (index 0), the Details tab (index 1) and
    * the strip above them. In the GridBag constraints, fill 2 is HORIZONTAL, fill 1 is BOTH,
    * gridwidth 0 is REMAINDER, anchor 21 is LINE_START and anchor 22 is LINE_END.
    */
   private void initComponents()
   {
      buttonGroup = new ButtonGroup();
      mainPanel = new JPanel();
      tabbedPane = new JTabbedPane();
      generalScroll = new FlatScrollPane(true);
      generalPanel = new ScrollablePanel(false);
      subjectLabel = new JLabel();
      subjectField = new TextInputField(100);
      startDateLabel = new JLabel();
      dueDateLabel = new JLabel();
      priorityLabel = new JLabel();
      priorityCombo = new StyledComboBox();
      statusLabel = new JLabel();
      statusCombo = new StyledComboBox();
      bottomFiller = new BasePanel();
      ownerCombo = new StyledComboBox();
      separator2 = new LineSeparator(5);
      separator1 = new LineSeparator(5);
      noDueDateBox = new StyledCheckBox();
      startDateField = new DatePicker();
      dueDateField = new DatePicker();
      folderLabel = new JLabel();
      folderCombo = new StyledComboBox();
      splitPanel = new SplitPaneLayout();
      ownerSpacer = new BasePanel();
      spacerPanel = new BasePanel();
      assignedMessageBox = new StyledCheckBox();
      customFieldsPanel = new BasePanel();
      detailsPanel = new BasePanel();
      completedLabel = new JLabel();
      totalWorkLabel = new JLabel();
      totalWorkField = new TextInputField();
      actualWorkLabel = new JLabel();
      actualWorkField = new TextInputField();
      hourGlassLabel = new JLabel();
      percentLabel = new JLabel();
      percentSpinner = new NumberSpinner(10);
      percentSignLabel = new JLabel();
      recipientScroll = new JScrollPane();
      recipientList = new RecipientList(true);
      completedDateField = new DatePicker();
      createdByField = new TextInputField();
      createdByLabel = new JLabel();
      fileUnderPanel = new BasePanel();
      fileUnderLabel = new JLabel();
      shortTermRadio = new StyledRadioButton();
      longTermRadio = new StyledRadioButton();
      createdDateField = new TextInputField();
      createdDateLabel = new JLabel();
      modifiedDateField = new TextInputField();
      modifiedDateLabel = new JLabel();
      onHoldDateField = new DatePicker();
      onHoldLabel = new JLabel();
      detailsLabel = new LocalizedLabel(LabelStyle.HEADER);
      separator3 = new LineSeparator(5);
      leftDetailPanel = new BasePanel();
      rightDetailPanel = new BasePanel();
      privateBox = new StyledCheckBox();
      allowModificationsBox = new StyledCheckBox();
      assignedMessageDetailsBox = new StyledCheckBox();
      sidePanel = new JPanel();
      categoryPanel = new BasePanel();
      categoryLabel = new LocalizedLabel();
      categoryLabelButton = new LinkButton();
      priorityWarningPanel = new FlowPanel(true, 0);
      priorityValueLabel = new LocalizedLabel();
      contactPanel = new BasePanel();
      linkedContactsButton = new LinkButton();
      contactScrollPane = new LinkedContactsPane(false);
      openLinkedPanel = new FlowPanel(true, 0);
      openLinkedButton = new LinkButton(LinkButtonStyle.DEFAULT, 32);
      setLayout(new BorderLayout());
      mainPanel.setBorder(BorderFactory.createEmptyBorder(2, 0, 0, 0));
      mainPanel.setLayout(new BorderLayout());
      tabbedPane.setMinimumSize(new Dimension(570, 300));
      generalScroll.setPreferredSize(new Dimension(720, 550));
      generalPanel.setLayout(new GridBagLayout());
      subjectLabel.setText(localeStrings.getString("Subject:"));

      GridBagConstraints gridBagConstraints = new GridBagConstraints();

      gridBagConstraints.gridx = 0;
      gridBagConstraints.gridy = 0;
      gridBagConstraints.gridwidth = 2;
      gridBagConstraints.fill = 2;
      gridBagConstraints.insets = new Insets(20, 10, 0, 0);
      generalPanel.add(subjectLabel, gridBagConstraints);
      // The document is replaced here, and setupComponents attaches the subject DocumentListener
      // afterwards, so the listener sits on this LimitedDocument.
      subjectField.setDocument(new LimitedDocument(200, false));

      GridBagConstraints gridBagConstraints_1 = new GridBagConstraints();

      gridBagConstraints_1.gridx = 2;
      gridBagConstraints_1.gridy = 0;
      gridBagConstraints_1.gridwidth = 4;
      gridBagConstraints_1.fill = 2;
      gridBagConstraints_1.weightx = 1.0;
      gridBagConstraints_1.insets = new Insets(20, 15, 0, 10);
      generalPanel.add(subjectField, gridBagConstraints_1);
      startDateLabel.setText(localeStrings.getString("Start_Date:"));

      GridBagConstraints gridBagConstraints_2 = new GridBagConstraints();

      gridBagConstraints_2.gridx = 0;
      gridBagConstraints_2.gridy = 4;
      gridBagConstraints_2.gridwidth = 2;
      gridBagConstraints_2.fill = 2;
      gridBagConstraints_2.insets = new Insets(0, 10, 0, 0);
      generalPanel.add(startDateLabel, gridBagConstraints_2);
      dueDateLabel.setText(localeStrings.getString("Due_Date:"));

      GridBagConstraints gridBagConstraints_3 = new GridBagConstraints();

      gridBagConstraints_3.gridx = 0;
      gridBagConstraints_3.gridy = 5;
      gridBagConstraints_3.gridwidth = 2;
      gridBagConstraints_3.fill = 2;
      gridBagConstraints_3.insets = new Insets(10, 10, 0, 0);
      generalPanel.add(dueDateLabel, gridBagConstraints_3);
      priorityLabel.setText(mainLocaleStrings.getString("Priority:"));

      GridBagConstraints gridBagConstraints_4 = new GridBagConstraints();

      gridBagConstraints_4.gridx = 6;
      gridBagConstraints_4.gridy = 7;
      gridBagConstraints_4.gridwidth = 2;
      gridBagConstraints_4.fill = 2;
      gridBagConstraints_4.insets = new Insets(0, 20, 0, 0);
      generalPanel.add(priorityLabel, gridBagConstraints_4);

      GridBagConstraints gridBagConstraints_5 = new GridBagConstraints();

      gridBagConstraints_5.gridx = 8;
      gridBagConstraints_5.gridy = 7;
      gridBagConstraints_5.gridwidth = 2;
      gridBagConstraints_5.fill = 2;
      // ipadx 100 widens the priority combo by 100 pixels beyond its preferred width.
      gridBagConstraints_5.ipadx = 100;
      gridBagConstraints_5.insets = new Insets(0, 15, 0, 10);
      generalPanel.add(priorityCombo, gridBagConstraints_5);
      statusLabel.setText(mainLocaleStrings.getString("Status:"));

      GridBagConstraints gridBagConstraints_6 = new GridBagConstraints();

      gridBagConstraints_6.gridx = 6;
      gridBagConstraints_6.gridy = 0;
      gridBagConstraints_6.gridwidth = 2;
      gridBagConstraints_6.fill = 2;
      gridBagConstraints_6.insets = new Insets(20, 20, 0, 0);
      generalPanel.add(statusLabel, gridBagConstraints_6);

      GridBagConstraints gridBagConstraints_7 = new GridBagConstraints();

      gridBagConstraints_7.gridx = 8;
      gridBagConstraints_7.gridy = 0;
      gridBagConstraints_7.gridwidth = 2;
      gridBagConstraints_7.fill = 2;
      gridBagConstraints_7.insets = new Insets(20, 15, 0, 10);
      generalPanel.add(statusCombo, gridBagConstraints_7);

      GridBagConstraints gridBagConstraints_8 = new GridBagConstraints();

      gridBagConstraints_8.gridx = 0;
      gridBagConstraints_8.gridy = 12;
      // REMAINDER width lets the bottom filler, like the separators and custom fields panel, run
      // to the end of its row.
      gridBagConstraints_8.gridwidth = 0;
      gridBagConstraints_8.fill = 2;
      gridBagConstraints_8.anchor = 22;
      generalPanel.add(bottomFiller, gridBagConstraints_8);

      GridBagConstraints gridBagConstraints_9 = new GridBagConstraints();

      gridBagConstraints_9.gridx = 2;
      gridBagConstraints_9.gridy = 7;
      gridBagConstraints_9.fill = 2;
      gridBagConstraints_9.insets = new Insets(0, 15, 0, 0);
      generalPanel.add(ownerCombo, gridBagConstraints_9);

      GridBagConstraints gridBagConstraints_10 = new GridBagConstraints();

      gridBagConstraints_10.gridx = 0;
      gridBagConstraints_10.gridy = 2;
      gridBagConstraints_10.gridwidth = 0;
      gridBagConstraints_10.fill = 2;
      gridBagConstraints_10.insets = new Insets(15, 10, 10, 10);
      generalPanel.add(separator2, gridBagConstraints_10);

      GridBagConstraints gridBagConstraints_11 = new GridBagConstraints();

      gridBagConstraints_11.gridx = 0;
      gridBagConstraints_11.gridy = 6;
      gridBagConstraints_11.gridwidth = 0;
      gridBagConstraints_11.fill = 2;
      gridBagConstraints_11.insets = new Insets(15, 10, 10, 10);
      generalPanel.add(separator1, gridBagConstraints_11);
      noDueDateBox.setText(localeStrings.getString("No_due_date"));

      GridBagConstraints gridBagConstraints_12 = new GridBagConstraints();

      gridBagConstraints_12.gridx = 4;
      gridBagConstraints_12.gridy = 5;
      gridBagConstraints_12.gridwidth = 0;
      gridBagConstraints_12.anchor = 21;
      gridBagConstraints_12.insets = new Insets(10, 20, 0, 0);
      generalPanel.add(noDueDateBox, gridBagConstraints_12);

      GridBagConstraints gridBagConstraints_13 = new GridBagConstraints();

      gridBagConstraints_13.gridx = 2;
      gridBagConstraints_13.gridy = 4;
      gridBagConstraints_13.gridwidth = 2;
      gridBagConstraints_13.fill = 2;
      gridBagConstraints_13.insets = new Insets(0, 15, 0, 0);
      generalPanel.add(startDateField, gridBagConstraints_13);

      GridBagConstraints gridBagConstraints_14 = new GridBagConstraints();

      gridBagConstraints_14.gridx = 2;
      gridBagConstraints_14.gridy = 5;
      gridBagConstraints_14.gridwidth = 2;
      gridBagConstraints_14.fill = 2;
      gridBagConstraints_14.insets = new Insets(10, 15, 0, 0);
      generalPanel.add(dueDateField, gridBagConstraints_14);
      folderLabel.setText(localeStrings.getString("Folder_Group:"));

      GridBagConstraints gridBagConstraints_15 = new GridBagConstraints();

      gridBagConstraints_15.gridx = 0;
      gridBagConstraints_15.gridy = 7;
      gridBagConstraints_15.gridwidth = 2;
      gridBagConstraints_15.fill = 2;
      gridBagConstraints_15.insets = new Insets(0, 10, 0, 0);
      generalPanel.add(folderLabel, gridBagConstraints_15);

      GridBagConstraints gridBagConstraints_16 = new GridBagConstraints();

      gridBagConstraints_16.gridx = 3;
      gridBagConstraints_16.gridy = 7;
      gridBagConstraints_16.fill = 2;
      gridBagConstraints_16.insets = new Insets(0, 5, 0, 0);
      generalPanel.add(folderCombo, gridBagConstraints_16);

      GridBagConstraints gridBagConstraints_17 = new GridBagConstraints();

      gridBagConstraints_17.gridx = 0;
      gridBagConstraints_17.gridy = 10;
      gridBagConstraints_17.gridwidth = 0;
      gridBagConstraints_17.gridheight = 2;
      gridBagConstraints_17.fill = 1;
      gridBagConstraints_17.weightx = 1.0;
      gridBagConstraints_17.weighty = 1.0;
      gridBagConstraints_17.insets = new Insets(20, 0, 0, 0);
      // splitPanel is the only General cell with a vertical weight, so it takes all the extra
      // height.
      generalPanel.add(splitPanel, gridBagConstraints_17);
      // This empty 250-pixel cell spans columns 2 and 3 in row 3, widening the date and owner
      // columns.
      ownerSpacer.setMinimumSize(new Dimension(250, 0));
      ownerSpacer.setPreferredSize(new Dimension(250, 0));

      GridBagConstraints gridBagConstraints_18 = new GridBagConstraints();

      gridBagConstraints_18.gridx = 2;
      gridBagConstraints_18.gridy = 3;
      gridBagConstraints_18.gridwidth = 2;
      generalPanel.add(ownerSpacer, gridBagConstraints_18);

      GridBagConstraints gridBagConstraints_19 = new GridBagConstraints();

      gridBagConstraints_19.gridx = 4;
      gridBagConstraints_19.gridy = 7;
      gridBagConstraints_19.weightx = 1.0;
      generalPanel.add(spacerPanel, gridBagConstraints_19);
      assignedMessageBox.setText(localeStrings.getString("SendNewTaskAssignedMessage"));

      GridBagConstraints gridBagConstraints_20 = new GridBagConstraints();

      gridBagConstraints_20.gridx = 2;
      gridBagConstraints_20.gridy = 8;
      gridBagConstraints_20.gridwidth = 6;
      gridBagConstraints_20.anchor = 21;
      gridBagConstraints_20.insets = new Insets(10, 15, 0, 0);
      generalPanel.add(assignedMessageBox, gridBagConstraints_20);
      // CustomFieldEditor, created in onOwnerChanged, stacks its editors vertically in this panel.
      customFieldsPanel.setLayout(new BoxLayout(customFieldsPanel, BoxLayout.Y_AXIS));

      GridBagConstraints gridBagConstraints_21 = new GridBagConstraints();

      gridBagConstraints_21.gridx = 0;
      gridBagConstraints_21.gridy = 9;
      gridBagConstraints_21.gridwidth = 0;
      gridBagConstraints_21.fill = 1;
      generalPanel.add(customFieldsPanel, gridBagConstraints_21);
      generalScroll.setViewportView(generalPanel);
      tabbedPane.addTab(LocaleUtils.getBundleString("Resources/Task/LocaleInfo", "General"), generalScroll);
      detailsPanel.setLayout(new GridBagLayout());
      completedLabel.setLabelFor(completedDateField);
      completedLabel.setText(localeStrings.getString("Date_completed:"));

      GridBagConstraints gridBagConstraints_22 = new GridBagConstraints();

      gridBagConstraints_22.gridx = 1;
      gridBagConstraints_22.gridy = 4;
      gridBagConstraints_22.fill = 2;
      gridBagConstraints_22.insets = new Insets(20, 10, 0, 0);
      detailsPanel.add(completedLabel, gridBagConstraints_22);
      totalWorkLabel.setText(localeStrings.getString("Total_Work:"));

      GridBagConstraints gridBagConstraints_23 = new GridBagConstraints();

      gridBagConstraints_23.gridx = 1;
      gridBagConstraints_23.gridy = 7;
      gridBagConstraints_23.fill = 2;
      gridBagConstraints_23.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(totalWorkLabel, gridBagConstraints_23);
      totalWorkField.setColumns(10);
      totalWorkField.addFocusListener(new TotalWorkFocusListener(this));

      GridBagConstraints gridBagConstraints_24 = new GridBagConstraints();

      gridBagConstraints_24.gridx = 2;
      gridBagConstraints_24.gridy = 7;
      gridBagConstraints_24.gridwidth = 2;
      gridBagConstraints_24.fill = 2;
      gridBagConstraints_24.anchor = 21;
      gridBagConstraints_24.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(totalWorkField, gridBagConstraints_24);
      actualWorkLabel.setText(localeStrings.getString("Actual_Work:"));

      GridBagConstraints gridBagConstraints_25 = new GridBagConstraints();

      gridBagConstraints_25.gridx = 1;
      gridBagConstraints_25.gridy = 8;
      gridBagConstraints_25.fill = 2;
      gridBagConstraints_25.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(actualWorkLabel, gridBagConstraints_25);
      actualWorkField.setColumns(10);
      actualWorkField.addFocusListener(new ActualWorkFocusListener(this));

      GridBagConstraints gridBagConstraints_26 = new GridBagConstraints();

      gridBagConstraints_26.gridx = 2;
      gridBagConstraints_26.gridy = 8;
      gridBagConstraints_26.gridwidth = 2;
      gridBagConstraints_26.fill = 2;
      gridBagConstraints_26.anchor = 21;
      gridBagConstraints_26.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(actualWorkField, gridBagConstraints_26);
      hourGlassLabel.setIcon(new ImageIcon(getClass().getResource("/Icons/HourGlass.png")));

      GridBagConstraints gridBagConstraints_27 = new GridBagConstraints();

      gridBagConstraints_27.gridx = 4;
      gridBagConstraints_27.gridy = 7;
      // The hourglass spans both work rows, total and actual, beside their fields.
      gridBagConstraints_27.gridheight = 2;
      gridBagConstraints_27.anchor = 21;
      gridBagConstraints_27.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(hourGlassLabel, gridBagConstraints_27);
      percentLabel.setText(localeStrings.getString("%_complete:"));

      GridBagConstraints gridBagConstraints_28 = new GridBagConstraints();

      gridBagConstraints_28.gridx = 1;
      gridBagConstraints_28.gridy = 9;
      gridBagConstraints_28.fill = 2;
      gridBagConstraints_28.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(percentLabel, gridBagConstraints_28);

      GridBagConstraints gridBagConstraints_29 = new GridBagConstraints();

      gridBagConstraints_29.gridx = 2;
      gridBagConstraints_29.gridy = 9;
      gridBagConstraints_29.anchor = 21;
      gridBagConstraints_29.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(percentSpinner, gridBagConstraints_29);
      percentSignLabel.setText(localeStrings.getString("%"));

      GridBagConstraints gridBagConstraints_30 = new GridBagConstraints();

      gridBagConstraints_30.gridx = 3;
      gridBagConstraints_30.gridy = 9;
      gridBagConstraints_30.anchor = 21;
      gridBagConstraints_30.insets = new Insets(10, 5, 0, 0);
      detailsPanel.add(percentSignLabel, gridBagConstraints_30);
      // The recipient list spans 11 columns and takes the Details tab's spare height, with weight
      // 1 in both directions.
      recipientScroll.setPreferredSize(new Dimension(250, 100));
      recipientScroll.setViewportView(recipientList);

      GridBagConstraints gridBagConstraints_31 = new GridBagConstraints();

      gridBagConstraints_31.gridx = 0;
      gridBagConstraints_31.gridy = 11;
      gridBagConstraints_31.gridwidth = 11;
      gridBagConstraints_31.gridheight = 2;
      gridBagConstraints_31.fill = 1;
      gridBagConstraints_31.weightx = 1.0;
      gridBagConstraints_31.weighty = 1.0;
      gridBagConstraints_31.insets = new Insets(5, 0, 5, 0);
      detailsPanel.add(recipientScroll, gridBagConstraints_31);

      GridBagConstraints gridBagConstraints_32 = new GridBagConstraints();

      gridBagConstraints_32.gridx = 2;
      gridBagConstraints_32.gridy = 4;
      gridBagConstraints_32.gridwidth = 3;
      gridBagConstraints_32.fill = 2;
      gridBagConstraints_32.insets = new Insets(20, 15, 0, 0);
      detailsPanel.add(completedDateField, gridBagConstraints_32);
      createdByField.setColumns(20);
      createdByField.setEditable(false);

      GridBagConstraints gridBagConstraints_33 = new GridBagConstraints();

      gridBagConstraints_33.gridx = 2;
      gridBagConstraints_33.gridy = 6;
      gridBagConstraints_33.gridwidth = 3;
      gridBagConstraints_33.fill = 2;
      gridBagConstraints_33.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(createdByField, gridBagConstraints_33);
      createdByLabel.setText(localeStrings.getString("Created_By:"));

      GridBagConstraints gridBagConstraints_34 = new GridBagConstraints();

      gridBagConstraints_34.gridx = 1;
      gridBagConstraints_34.gridy = 6;
      gridBagConstraints_34.fill = 2;
      gridBagConstraints_34.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(createdByLabel, gridBagConstraints_34);
      fileUnderPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 10, 0));
      fileUnderLabel.setText(localeStrings.getString("File_under:"));
      fileUnderPanel.add(fileUnderLabel);
      // Both radios share buttonGroup, so exactly one is selected. Short term starts selected, and
      // loadFieldsFromModel can only switch to Long term.
      buttonGroup.add(shortTermRadio);
      shortTermRadio.setSelected(true);
      shortTermRadio.setText(localeStrings.getString("Short_Term"));
      fileUnderPanel.add(shortTermRadio);
      buttonGroup.add(longTermRadio);
      longTermRadio.setText(localeStrings.getString("Long_Term"));
      fileUnderPanel.add(longTermRadio);

      GridBagConstraints gridBagConstraints_35 = new GridBagConstraints();

      gridBagConstraints_35.gridx = 0;
      gridBagConstraints_35.gridy = 13;
      gridBagConstraints_35.gridwidth = 11;
      gridBagConstraints_35.fill = 2;
      gridBagConstraints_35.anchor = 21;
      gridBagConstraints_35.insets = new Insets(0, 0, 5, 0);
      detailsPanel.add(fileUnderPanel, gridBagConstraints_35);
      createdDateField.setColumns(20);
      createdDateField.setEditable(false);

      GridBagConstraints gridBagConstraints_36 = new GridBagConstraints();

      gridBagConstraints_36.gridx = 2;
      gridBagConstraints_36.gridy = 5;
      gridBagConstraints_36.gridwidth = 3;
      gridBagConstraints_36.fill = 2;
      gridBagConstraints_36.insets = new Insets(10, 15, 0, 0);
      detailsPanel.add(createdDateField, gridBagConstraints_36);
      createdDateLabel.setText(localeStrings.getString("Created_Date:"));

      GridBagConstraints gridBagConstraints_37 = new GridBagConstraints();

      gridBagConstraints_37.gridx = 1;
      gridBagConstraints_37.gridy = 5;
      gridBagConstraints_37.fill = 2;
      gridBagConstraints_37.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(createdDateLabel, gridBagConstraints_37);
      modifiedDateField.setColumns(20);
      modifiedDateField.setEditable(false);

      GridBagConstraints gridBagConstraints_38 = new GridBagConstraints();

      gridBagConstraints_38.gridx = 7;
      gridBagConstraints_38.gridy = 5;
      gridBagConstraints_38.gridwidth = 2;
      gridBagConstraints_38.fill = 2;
      gridBagConstraints_38.anchor = 21;
      gridBagConstraints_38.insets = new Insets(10, 15, 0, 10);
      detailsPanel.add(modifiedDateField, gridBagConstraints_38);
      modifiedDateLabel.setText(localeStrings.getString("Modified_Date:"));

      GridBagConstraints gridBagConstraints_39 = new GridBagConstraints();

      gridBagConstraints_39.gridx = 5;
      gridBagConstraints_39.gridy = 5;
      gridBagConstraints_39.fill = 2;
      gridBagConstraints_39.insets = new Insets(10, 25, 0, 0);
      detailsPanel.add(modifiedDateLabel, gridBagConstraints_39);

      GridBagConstraints gridBagConstraints_40 = new GridBagConstraints();

      gridBagConstraints_40.gridx = 7;
      gridBagConstraints_40.gridy = 4;
      gridBagConstraints_40.gridwidth = 2;
      gridBagConstraints_40.fill = 2;
      gridBagConstraints_40.anchor = 21;
      gridBagConstraints_40.insets = new Insets(20, 15, 0, 10);
      detailsPanel.add(onHoldDateField, gridBagConstraints_40);
      onHoldLabel.setLabelFor(onHoldDateField);
      onHoldLabel.setText(localeStrings.getString("On_Hold_Until_Date:"));

      GridBagConstraints gridBagConstraints_41 = new GridBagConstraints();

      gridBagConstraints_41.gridx = 5;
      gridBagConstraints_41.gridy = 4;
      gridBagConstraints_41.fill = 2;
      gridBagConstraints_41.insets = new Insets(20, 25, 0, 0);
      detailsPanel.add(onHoldLabel, gridBagConstraints_41);
      detailsLabel.setText(localeStrings.getString("Details"));
      detailsLabel.setVerticalTextPosition(SwingConstants.BOTTOM);

      GridBagConstraints gridBagConstraints_42 = new GridBagConstraints();

      gridBagConstraints_42.gridx = 1;
      gridBagConstraints_42.gridy = 0;
      gridBagConstraints_42.gridwidth = 0;
      gridBagConstraints_42.anchor = 21;
      gridBagConstraints_42.insets = new Insets(10, 10, 0, 0);
      detailsPanel.add(detailsLabel, gridBagConstraints_42);

      GridBagConstraints gridBagConstraints_43 = new GridBagConstraints();

      gridBagConstraints_43.gridx = 0;
      gridBagConstraints_43.gridy = 1;
      gridBagConstraints_43.gridwidth = 0;
      gridBagConstraints_43.fill = 2;
      gridBagConstraints_43.insets = new Insets(10, 10, 0, 10);
      detailsPanel.add(separator3, gridBagConstraints_43);
      leftDetailPanel.setMinimumSize(new Dimension(300, 0));
      leftDetailPanel.setLayout(new BorderLayout());

      GridBagConstraints gridBagConstraints_44 = new GridBagConstraints();

      gridBagConstraints_44.gridx = 1;
      gridBagConstraints_44.gridy = 3;
      gridBagConstraints_44.gridwidth = 4;
      detailsPanel.add(leftDetailPanel, gridBagConstraints_44);
      rightDetailPanel.setMinimumSize(new Dimension(300, 0));
      rightDetailPanel.setLayout(new BorderLayout());

      GridBagConstraints gridBagConstraints_45 = new GridBagConstraints();

      gridBagConstraints_45.gridx = 5;
      gridBagConstraints_45.gridy = 3;
      gridBagConstraints_45.gridwidth = 4;
      detailsPanel.add(rightDetailPanel, gridBagConstraints_45);
      privateBox.setText(mainLocaleStrings.getString("Private"));

      GridBagConstraints gridBagConstraints_46 = new GridBagConstraints();

      gridBagConstraints_46.gridx = 7;
      gridBagConstraints_46.gridy = 7;
      gridBagConstraints_46.anchor = 21;
      gridBagConstraints_46.insets = new Insets(10, 13, 0, 10);
      detailsPanel.add(privateBox, gridBagConstraints_46);
      allowModificationsBox.setText(localeStrings.getString("AllowAssignedTaskModifications"));

      GridBagConstraints gridBagConstraints_47 = new GridBagConstraints();

      gridBagConstraints_47.gridx = 5;
      gridBagConstraints_47.gridy = 10;
      gridBagConstraints_47.gridwidth = 10;
      gridBagConstraints_47.anchor = 21;
      gridBagConstraints_47.insets = new Insets(10, 5, 0, 0);
      detailsPanel.add(allowModificationsBox, gridBagConstraints_47);
      assignedMessageDetailsBox.setText(localeStrings.getString("SendNewTaskAssignedMessage"));

      GridBagConstraints gridBagConstraints_48 = new GridBagConstraints();

      gridBagConstraints_48.gridx = 1;
      gridBagConstraints_48.gridy = 10;
      gridBagConstraints_48.gridwidth = 4;
      gridBagConstraints_48.anchor = 21;
      gridBagConstraints_48.insets = new Insets(10, 5, 0, 0);
      detailsPanel.add(assignedMessageDetailsBox, gridBagConstraints_48);
      // Details is added second, giving it index 1, which openDetails selects and onTabChanged
      // treats as not the notes tab.
      tabbedPane.addTab(LocaleUtils.getBundleString("Resources/Task/LocaleInfo", "Details"), detailsPanel);
      mainPanel.add(tabbedPane, "Center");
      sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
      categoryPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 3, 0));
      categoryPanel.setLayout(new BorderLayout(10, 0));
      categoryLabel.setForeground(Color.gray);
      categoryPanel.add(categoryLabel, "West");
      categoryLabelButton.setForeground(Color.blue);
      categoryLabelButton.setHorizontalAlignment(SwingConstants.LEADING);
      categoryPanel.add(categoryLabelButton, "Center");
      sidePanel.add(categoryPanel);
      priorityWarningPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      priorityWarningPanel.add(priorityValueLabel);
      sidePanel.add(priorityWarningPanel);
      contactPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
      contactPanel.setLayout(new BorderLayout(10, 0));
      linkedContactsButton.setForeground(Color.gray);
      // "Before" is BorderLayout.LINE_START, so the contacts button sits at the leading edge with
      // the contact list filling the rest.
      contactPanel.add(linkedContactsButton, "Before");
      contactScrollPane.setMaximumSize(new Dimension(10000, 50));
      contactPanel.add(contactScrollPane, "Center");
      sidePanel.add(contactPanel);
      openLinkedPanel.setLayout(new FlowLayout(FlowLayout.LEADING));
      openLinkedButton.setForeground(Color.blue);
      openLinkedPanel.add(openLinkedButton);
      sidePanel.add(openLinkedPanel);
      // "First" is BorderLayout.PAGE_START, placing the strip of side rows above the tabs.
      mainPanel.add(sidePanel, "First");
      add(mainPanel, "Center");
   }

   /**
    * Passes the text through parseWork and formatWork, so the field shows what would be saved in
    * the same format loadFieldsFromModel uses.
    */
   void onTotalWorkFocusLost( FocusEvent event )
   {
      int value = BaseItem.parseWork(totalWorkField.getText().trim());

      totalWorkField.setText(BaseItem.formatWork(value));
   }

   /**
    * Does for actual work what onTotalWorkFocusLost does for total work.
    */
   void onActualWorkFocusLost( FocusEvent event )
   {
      int value = BaseItem.parseWork(actualWorkField.getText().trim());

      actualWorkField.setText(BaseItem.formatWork(value));
   }

   /**
    * Notes actions and the notes toolbar are live only on the General tab, index 0. The null check
    * covers a tab event before notesEditor is assigned, a few lines after this listener is added.
    */
   private void onTabChanged( ChangeEvent event )
   {
      if (notesEditor == null)
      {
         return;
      }

      int index = tabbedPane.getSelectedIndex();

      notesEditor.setActionsEnabled(index == 0);
      notesEditor.setToolbarEnabled(index == 0);
   }

   /**
    * With clear true, the picker is emptied and disabled. Otherwise it is editable for a new task,
    * when the folder filter is on, or when bitFlags has bit 0x10. An existing task with the filter
    * disabled and no 0x10 keeps it disabled.
    */
   void updateDueDateEnabled( boolean clear )
   {
      if (clear)
      {
         dueDateField.setCalendar(null);
      }

      dueDateField.setEnabled(!clear && (newTask || !folderFilterDisabled
         || ((taskData.bitFlags & 0x10) > 0)));
   }

   /**
    * With the filter on, asks taskActions for the user's folders. With it off, returns a
    * one-element list with the item's own folder, found by taskItem.folderCode, so taskItem must
    * not be null in that case.
    */
   ArrayList getFolderItems( UserInfoData user )
   {
      if (!folderFilterDisabled)
      {
         return taskActions.collectFolders(user.getUserCode(), newTask, true, false);
      }
      else
      {
         ArrayList list = new ArrayList();

         list.add(taskActions.findFolder(taskItem.folderCode, RecordType.TASK));

         return list;
      }
   }

   /**
    * Runs on every owner combo action. It rebuilds the folder model and folderGroups from one list
    * so their indices match, reloads custom field templates for the new owner, sets the
    * assigned-message box and recomputes which save controls are enabled.
    */
   private void onOwnerChanged( ActionEvent event )
   {
      UserInfoData user = (UserInfoData) ownerCombo.getSelectedItem();
      ArrayList list = getFolderItems(user);

      folderGroups = (GroupFolderData[]) list.toArray(new GroupFolderData[list.size()]);
      folderCombo.setModel(new ListComboModel(list));

      // Templates use module type 1, or 5 when the filter is off and the item's typeCode is at
      // least 5; with the filter off, typeCode 3 still uses 1.
      int moduleType = 1;

      if (folderFilterDisabled)
      {
         if (taskItem.typeCode >= 5)
         {
            moduleType = 5;
         }
      }

      String[] moduleFields = userData.getModuleCustomFieldsTemplates(moduleType, user.getUserCode());

      // Old fields are cleared before templates are checked, so an owner with no templates leaves
      // an empty editor instead of the previous owner's fields.
      if (customFields != null)
      {
         customFields.clear();
      }

      if ((moduleFields != null)
         && application.getUserPreferenceData().isSubscribedUser("GOLD1", false, null, null))
      {
         if (customFields == null)
         {
            customFields = new CustomFieldEditor(tabbedPane, customFieldsPanel);
         }

         customFields.load(moduleFields, taskData.customFieldValues);
      }

      // The box is shown only for a new task whose chosen owner is not the current user.
      assignedMessageBox.setVisible(newTask && (user.getUserCode() != globalPool.getUserIDCode()));
      validate();
      updateEnabledState();
   }

   /**
    * The warning row appears for priority index 2 or 3, with that priority's text in bold after
    * the label. Any other index hides the row and leaves the text as it was.
    */
   final void updatePriorityDisplay()
   {
      priorityWarningPanel.setVisible(
         (priorityCombo.getSelectedIndex() == 2) || (priorityCombo.getSelectedIndex() == 3));

      if (priorityWarningPanel.isVisible())
      {
         priorityValueLabel.setText(
            "<html>" + mainLocaleStrings.getString("Priority:") + " <b>"
               + LocaleResources.getStringArray("TaskPriorityText")[priorityCombo.getSelectedIndex()]);
      }
   }

   private void onFolderChanged( ActionEvent event )
   {
      updateEnabledState();
   }

   /**
    * Controls start disabled. Only a new task, or an unlocked item with a folder selected, can
    * enable them, and then the folder's read-only flag decides; an unlocked task with no folder
    * selected keeps save, delete and mark-complete disabled. Delete also needs an existing task.
    */
   private void updateEnabledState()
   {
      boolean readOnly = true;

      if ((newTask || !taskItem.isLocked()) && (folderCombo.getSelectedIndex() >= 0))
      {
         readOnly = ((GroupFolderData) folderCombo.getSelectedItem()).isReadOnly();
      }

      saveMenuItem.setEnabled(!readOnly);
      saveToolbarItem.setEnabled(!readOnly);
      deleteMenuItem.setEnabled(!newTask && !readOnly);
      deleteToolbarItem.setEnabled(!newTask && !readOnly);
      saveCloseMenuItem.setEnabled(!readOnly);
      saveCloseToolbarItem.setEnabled(!readOnly);
      markCompleteSplitItem.setEnabled(!readOnly);
      markCompleteMenuItem.setEnabled(!readOnly);
      markCompleteCopyTaskMenuItem.setEnabled(!readOnly);
      markCompleteAppointmentMenuItem.setEnabled(!readOnly);
      markCompleteCopyAppointmentMenuItem.setEnabled(!readOnly);
   }

   private void onStatusChanged( ActionEvent event )
   {
      // Choosing status index 1 fills in the completion date with the current time and sets 100%,
      // except when statusAtOpen is 1.
      if ((statusCombo.getSelectedIndex() == 1) && (statusAtOpen != 1))
      {
         completedDateField.setCalendar(Calendar.getInstance());
         percentSpinner.setValue(Double.valueOf(100));
      }
   }

   /**
    * Has side effects: collectChanges first copies the form into taskData and marks fields dirty.
    * Any change, attachment edit or ticket edit sets the sticky dirty flag. Pluggable panels are
    * asked only when nothing else changed, and their answer does not set dirty.
    */
   @Override
   public boolean isModified( int operation )
   {
      int numChanges = collectChanges();

      numChanges += repeatModel.countChanges();
      numChanges += alertModel.countChanges();

      if (dirty || (numChanges > 0) || attachmentPanel.isModified()
         || ticketPanel.isModified())
      {
         dirty = true;

         return true;
      }

      for (PluggablePanelInterface panel : pluggablePanels)
      {
         if ((panel != null) && panel.isModified(operation))
         {
            return true;
         }
      }

      return false;
   }

   /**
    * With preservePanel, a panel that can be saved, is not locked and has changes shows the save
    * prompt through a TaskActionHandler and returns false to keep it open. Otherwise it disposes
    * the attachments, split panel and editor and allows the close. The isModified call also copies
    * the form into taskData.
    */
   public boolean componentClosing( boolean preservePanel )
   {
      if (preservePanel && saveCloseToolbarItem.isEnabled()
         && ((taskItem == null) || !taskItem.isLocked()))
      {
         if (isModified(0))
         {
            DialogUtils.showOptionDialog(this, mainLocaleStrings.getString(
               "You_have_made_some_changes._Do_you_want_to_save_your_modifications?"),
               mainLocaleStrings.getString("Info"), 20, 3, 2, new TaskActionHandler(this),
               true);

            return false;
         }
      }

      attachmentPanel.dispose();
      ((SplitPaneLayout) splitPanel).dispose();
      notesEditor.dispose();

      return true;
   }

   public void componentShown()
   {
      // Save & Close becomes the default button of the glass-pane parent, so Enter triggers it,
      // and focus goes to the subject.
      application.getDesktopExtensions().getGlassPaneParent(this).setDefaultButton(saveCloseToolbarItem);
      subjectField.requestFocusInWindow();
   }

   /**
    * Save-and-close entry point: runs operation 1 and always returns true, whether the save later
    * succeeds or not.
    */
   @Override
   public boolean doOk( boolean closeParent )
   {
      closeWithAction(1);

      return true;
   }

   /**
    * The operation comes from the callers: 0 from saveItem, 1 from doOk, and 4 to 7 from
    * markComplete. A disabled or locked panel just closes. A changed panel goes through
    * validateAndSave. An unchanged one closes for 1, closes and opens a follow-up for 4 to 7, and
    * does nothing for 0.
    */
   public void closeWithAction( int operation )
   {
      if (!saveCloseToolbarItem.isEnabled() || ((taskItem != null) && taskItem.isLocked()))
      {
         parentInterface.doClose(false);
      }
      else if (isModified(0))
      {
         validateAndSave(operation, false, false);
      }
      else
      {
         if (operation == 1)
         {
            parentInterface.doClose(false);
         }
         else if ((operation == 4) || (operation == 5) || (operation == 6) || (operation == 7))
         {
            parentInterface.doClose(false);

            openFollowUp(operation);
         }
      }
   }

   /**
    * Operations 5 and 7 start a new appointment through the calendar link to contacts, wrapping
    * this task as a TaskItem; 7 adds a FieldValue with code 1 holding the notes. If that link is
    * missing, nothing opens. Other operations open a blank task panel with the same type, owner,
    * folder and contacts, and 6 copies the notes with an empty subject.
    */
   void openFollowUp( int operation )
   {
      if ((operation == 5) || (operation == 7))
      {
         ModuleActionComponentLinkInterface link = application.getModuleUILink(ModuleType.CALENDAR,
            ModuleType.CONTACT);

         if (link == null)
         {
            return;
         }

         TaskItem item = new TaskItem(task, 2);

         if (operation == 7)
         {
            item.addFields(Arrays.asList(new FieldValue[] { new FieldValue(1, taskData.notes) }));
         }

         link.moduleUILinkActionPerformed(new ActionEvent(this, 0, "NewContactLinkAppointmentAction"),
            globalPool.getUserIDCode(), new ContactLinks[] { item }, null);
      }
      else
      {
         TaskEditorPanel panel = taskActions.openTaskDetail(null, (short) taskData.taskType, taskData.userCode,
            taskData.taskGroupCode, LinkCodes.toContacts(taskData.contactLinks), "",
            false, false);

         panel.setSaveRunnable(saveRunnable);

         if (operation == 6)
         {
            panel.setSubjectAndNotes("", taskData.notes, null);
         }
      }
   }

   /**
    * Checks in a fixed order and stops at the first failure, switching to the tab with the bad
    * input: start, due (skipped when No due date is ticked), completed and on-hold dates, folder
    * choice, alert and repeat models, ticket save, then each pluggable panel. The ticket is saved
    * before the pluggable panels are asked.
    */
   boolean validateAndSave( int operation, boolean dispose, boolean block )
   {
      if (!startDateField.checkInput(false, true, true, localeStrings.getString("Start_Date:"), tabbedPane,
         generalScroll))
      {
         return false;
      }

      if (!noDueDateBox.isSelected() && !dueDateField.checkInput(false, true, true,
         localeStrings.getString("Due_Date:"), tabbedPane, generalScroll))
      {
         return false;
      }

      if (!completedDateField.checkInput(true, true, true,
         localeStrings.getString("Date_completed:"), tabbedPane, detailsPanel))
      {
         return false;
      }

      if (!onHoldDateField.checkInput(true, true, true,
         localeStrings.getString("On_Hold_Until_Date:"), tabbedPane, detailsPanel))
      {
         return false;
      }

      if (!folderFilterDisabled && (folderCombo.getSelectedIndex() < 0))
      {
         tabbedPane.setSelectedComponent(generalScroll);

         return false;
      }

      if (!alertModel.verify(tabbedPane, alertModel)
         || !repeatModel.verify(tabbedPane, repeatModel))
      {
         return false;
      }

      if (!ticketPanel.saveTicket(false))
      {
         return false;
      }

      for (PluggablePanelInterface panel : pluggablePanels)
      {
         if ((panel != null) && !panel.doOk(false))
         {
            tabbedPane.setSelectedComponent(panel.getPanel());

            return false;
         }
      }

      // The handler performs the operation. With block, this waits on the handler's dialog helper
      // with a limit of 30000 and returns its saved flag; without block, it returns true as soon
      // as the action has started.
      TaskActionHandler handler = new TaskActionHandler(this);

      handler.handleAction(operation, 100);

      if (block)
      {
         handler.dialogHelper.waitFor(30000);

         return handler.saved;
      }

      return true;
   }

   /**
    * Returns true without asking when nothing changed. Otherwise it raises the window and asks:
    * result 2 returns false, result 0 saves with operation 0 and blocks, returning whether the
    * save succeeded, and any other result returns true without saving.
    */
   public boolean confirmDiscardChanges()
   {
      if (!isModified(0))
      {
         return true;
      }
      else
      {
         parentInterface.activate();

         int result = DialogUtils.showConfirmDialog(this, mainLocaleStrings.getString(
            "You_have_made_some_changes._Do_you_want_to_save_your_modifications?"),
            LocaleUtils.getBundleString("Resources/MainPackage/LocaleInfo", "Warning"), 1);

         if (result == 2)
         {
            return false;
         }
         else if (result == 0)
         {
            return validateAndSave(0, false, true);
         }
      }

      return true;
   }

   /**
    * Routes each command string to its handler and ignores unknown commands. Two prefixes carry a
    * suffix: MarkCompleteAction plus a digit choosing the follow-up, and CategoryTypeAction plus
    * the category name to toggle.
    */
   @Override
   public void actionPerformed( ActionEvent event )
   {
      String cmd = event.getActionCommand();

      if (cmd == "SaveAction")
      {
         saveItem(event);
      }
      else if (cmd == "SaveCloseAction")
      {
         saveAndCloseItem(event);
      }
      else if (cmd == "DeleteAction")
      {
         deleteItem(event);
      }
      else if (cmd == "PrintAction")
      {
         printItem(false);
      }
      else if (cmd == "PrintPreviewAction")
      {
         printItem(true);
      }
      else if (cmd == "CloseAction")
      {
         parentInterface.doClose(true);
      }
      else if (cmd == "ForwardAction")
      {
         forwardItem(event);
      }
      else if (cmd == "CategoryAction")
      {
         openCategories(event);
      }
      else if (cmd.startsWith("MarkCompleteAction"))
      {
         markComplete(event, NumberUtils.parseInt(cmd.substring("MarkCompleteAction".length()), 0));
      }
      else if (cmd.startsWith("CategoryTypeAction"))
      {
         addCategory(cmd.substring("CategoryTypeAction".length()));
      }
      else if (cmd == "ContactAction")
      {
         openContacts(event);
      }
      else if (cmd == "OwnerComboAction")
      {
         onOwnerChanged(event);
      }
      else if (cmd == "StatusComboAction")
      {
         onStatusChanged(event);
      }
      else if (cmd == "FolderComboAction")
      {
         onFolderChanged(event);
      }
      else if (cmd == "LinksAction")
      {
         openLinkedItems();
      }
      else if (cmd == "PriorityAction")
      {
         updatePriorityDisplay();
      }
   }

   /**
    * Sets status index 1 first, which also runs onStatusChanged's completion fill. It then maps 1
    * to 5, 2 to 6, 3 to 7 and anything else to 4, so if the status was not already 1,
    * closeWithAction sees a change and saves.
    */
   private void markComplete( ActionEvent event, int completeOperation )
   {
      statusCombo.setSelectedIndex(1);

      int operation = 4;

      if (completeOperation == 1)
      {
         operation = 5;
      }
      else if (completeOperation == 2)
      {
         operation = 6;
      }
      else if (completeOperation == 3)
      {
         operation = 7;
      }

      closeWithAction(operation);
   }

   /**
    * Wraps the live Task as new TaskItem(task, 2) and passes it to the module to show in the
    * background; without a module it does nothing.
    */
   private void forwardItem( ActionEvent event )
   {
      if (taskActions == null)
      {
         return;
      }

      TaskItem item = new TaskItem(task, 2);

      taskActions.showTaskInBackground(item);
   }

   /**
    * Shows the wait cursor, then opens the linked items on a pool thread through TaskItemOpener.
    */
   private void openLinkedItems()
   {
      setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

      application.getThreadPool().invokeInBackground(new TaskItemOpener(this));
   }

   /**
    * Opens the contact picker for the chosen owner, preselected with linkedContacts. Because the
    * dialog does not block, the callback does the work: on accept it replaces linkedContacts,
    * refreshes the contact list, and shows the row only when it is non-empty.
    */
   private void openContacts( ActionEvent event )
   {
      ContactPickerDialog dialog = new ContactPickerDialog(parentFrame, false, globalPool, ((UserInfoData)
         ownerCombo.getSelectedItem()).getUserCode(), application);

      dialog.getContactSelector().setSelection(linkedContacts);

      Runnable callback = () -> {
            if (dialog.isAccepted())
            {
               linkedContacts = dialog.getSelectedContacts();
               contactsPanel.setContacts(linkedContacts, application.getAddressBookModule());
               contactPanel.setVisible((linkedContacts != null) && (linkedContacts.length > 0));
            }
         };

      dialog.show(application.getDesktopExtensions().getGlassPaneParent(this), callback, false);
   }

   /**
    * Preselects the visible categories, or "" when the row is hidden. An accepted non-null result
    * goes through applyFieldValue(13), which updates the row and its icon for collectChanges to
    * pick up on save.
    */
   private void openCategories( ActionEvent event )
   {
      String selectedCategories = "";

      if (categoryPanel.isVisible())
      {
         selectedCategories = categoryLabelButton.getText();
      }

      CategoryChooserDialog dialog = new CategoryChooserDialog(parentFrame, false,
         CategoryData.ViewType.TASK, new String[] { selectedCategories }, application);

      Runnable callback = () -> {
            if (!dialog.isAccepted())
            {
               return;
            }

            String categoryString = dialog.getCategories();

            if (categoryString != null)
            {
               applyFieldValue(13, categoryString);
            }
         };

      dialog.show(application.getDesktopExtensions().getGlassPaneParent(this), callback, false);
   }

   /**
    * Toggles the single category named by the command suffix in the current list and shows the
    * result through applyFieldValue(13).
    */
   private void addCategory( String command )
   {
      String selectedCategories = "";

      if (categoryPanel.isVisible())
      {
         selectedCategories = categoryLabelButton.getText();
      }

      applyFieldValue(13, CategoryChooserDialog.toggleCategory(selectedCategories, command));
   }

   /**
    * A panel without a taskItem cannot print. Otherwise, the print dialog gets the module's
    * preference panels for one ModuleItemData built from the item's owner, folder, item and type
    * codes.
    */
   private void printItem( boolean preview )
   {
      if (taskItem == null)
      {
         return;
      }

      application.showPrintDialog(parentFrame, taskActions.getItemPrintingPreferencePanels(new ModuleItemData[] {
               new ModuleItemData(taskItem.getUserCode(), taskItem.getOwnerCode(), taskItem.getFolderCode(),
                  taskItem.getItemCode(), taskItem.typeCode)
            }), preview, null);
   }

   private void saveItem( ActionEvent event )
   {
      closeWithAction(0);
   }

   private void saveAndCloseItem( ActionEvent event )
   {
      doOk(true);
   }

   /**
    * Deletes through taskActions with a one-element array. The delete controls are disabled for a
    * new task, whose taskItem may be null.
    */
   private void deleteItem( ActionEvent event )
   {
      TaskItem[] items = new TaskItem[1];

      items[0] = taskItem;
      taskActions.deleteTasks(items);
   }

   /**
    * All three DocumentListener callbacks retitle the window only for changes to the subject
    * document.
    */
   @Override
   public void removeUpdate( DocumentEvent event )
   {
      if (event.getDocument() == subjectField.getDocument())
      {
         updateTitle();
      }
   }

   @Override
   public void insertUpdate( DocumentEvent event )
   {
      if (event.getDocument() == subjectField.getDocument())
      {
         updateTitle();
      }
   }

   @Override
   public void changedUpdate( DocumentEvent event )
   {
      if (event.getDocument() == subjectField.getDocument())
      {
         updateTitle();
      }
   }

   /**
    * An empty subject becomes the localized Untitled word; a subject of Call back gives "Call back
    * - " followed by the localized Task word.
    */
   @Override
   public String getTitle()
   {
      String title = subjectField.getText();

      if (title.length() == 0)
      {
         title = mainLocaleStrings.getString("Untitled");
      }

      return title + " - " + localeStrings.getString("Task");
   }

   private void updateTitle()
   {
      parentInterface.setTitle(getTitle());
   }

   public ImageIcon getIcon( IconType type )
   {
      if (type == IconType.SMALL)
      {
         return new ImageIcon(getClass().getResource("/Icons/ToDo16.png"));
      }
      else
      {
         return new ImageIcon(getClass().getResource("/Icons/ToDo24.png"));
      }
   }
}
