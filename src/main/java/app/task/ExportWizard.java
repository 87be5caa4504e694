/*
 * Runs a two-page export dialog that writes the current user's tasks or projects to an iCalendar,
 * CSV or XML file. Page 0 picks the format and a folder, and page 1 sets the target file,
 * character set and, for CSV, the fields to include. The WizardController callbacks nextPage,
 * previousPage, isLastPage and getPageCount swap the cards that initComponents builds. When Next
 * is pressed on the last page, doExport runs. It reads the chosen format by combo index (0 ics, 1
 * csv, 2 xml) and passes that choice to TaskExporter.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.DialogUtils;
import com.uvc.gui.ExtendedComboBox;
import com.uvc.ui.ListComboModel;
import com.uvc.gui.LocalizedCaption;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.SectionHeader;
import com.uvc.gui.UVCFileChooser;
import com.uvc.gui.WizardDialog;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.gui.list.CheckBoxList;
import com.uvc.gui.wizard.WizardButtonPanel;
import com.uvc.gui.wizard.WizardController;
import com.uvc.gui.wizard.WizardHeaderPanel;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.FileUtils;
import com.uvc.utils.LocaleUtils;
import files.filter.ExtensionFileFilter;
import locale.LocaleResources;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;

public class ExportWizard extends WizardDialog implements WizardController, ActionListener {

   private final Frame owner;
   private final GlobalPoolInterface globalPool;
   private final AbstractApplication application;
   /**
    * Decides whether the folder list and the exporter work on project records or task records; the
    * constructor overwrites this default with its isProject argument.
    */
   private boolean projectMode = false;
   /**
    * Each of these 21 names becomes one checkbox row in fieldList, in this order, and the rows the
    * user selects are handed to exportCsvXml.
    */
   private static final String[] fieldNames = new String[]{"UID", "Subject", "Start Date", "End Date", "Start Time", "End Time", "Priority", "Status", "Type", "Description", "Private", "Categories", "ContactLinks", "ContactLinkCodes", "IsRecurring", "RecurrenceType", "Interval", "Instance", "DayOfWeekMask", "NoEndDate", "PatternEndDate"};
   private final ResourceBundle mainBundle;
   private final ResourceBundle taskBundle;
   private JButton browseButton;
   private JPanel cardPanel;
   private JComboBox charsetCombo;
   private JLabel charsetLabel;
   private JCheckBox customFieldsCheck;
   private JComboBox formatCombo;
   private JPanel exportPanel;
   private JPanel fieldListPanel;
   private JTextField filenameField;
   private JComboBox folderCombo;
   private JCheckBox headerCheck;
   private JLabel filenameLabel;
   private JLabel formatLabel;
   private JLabel folderLabel;
   private JList fieldList;
   private JPanel filenamePanel;
   private JPanel formatPanel;
   private JPanel spacerPanel;
   private JScrollPane fieldScroll;
   private SectionHeader filenameHeader;
   private SectionHeader formatHeader;


   /**
    * Both bundles must be assigned before initComponents runs, because it reads mainBundle and
    * taskBundle for its captions. Every call below that sets a model or installs a caption needs
    * the components that initComponents creates.
    */
   public ExportWizard(Frame frame, boolean modal, boolean isProject, GlobalPoolInterface gp, AbstractApplication app) {
	  super(frame, modal);
	  this.mainBundle = LocaleResources.getBundle("Resources/MainPackage/LocaleInfo");
	  this.taskBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
	  this.initComponents();
	  this.setTitle(LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "Export"));
	  this.owner = frame;
	  this.globalPool = gp;
	  this.application = app;
	  this.projectMode = isProject;
	  (new LocalizedCaption(false, "Resources/LocaleInfo", "Select_fields_to_include_in_file")).install(this.fieldScroll);
	  // Each field starts as a TaskListCell built with the flag true, so fieldList shows all 21
	  // names.
	  TaskListCell[] choices = new TaskListCell[fieldNames.length];

	  for(int i = 0; i < fieldNames.length; ++i) {
		 choices[i] = new TaskListCell(fieldNames[i], true);
	  }

	  this.fieldList.setListData(choices);
	  SwingPluggableExtensions.installExtensions(this.fieldList);
	  // Index 0 is the localized default-charset entry; doExport turns that index into a null
	  // charset and uses the item text for UTF-8 or UTF-16.
	  ListComboModel charsetModel = new ListComboModel(new String[]{LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "DefaultCharSet"), "UTF-8", "UTF-16"}, true);
	  this.charsetCombo.setModel(charsetModel);
	  // The order of these three entries fixes the format indices tested throughout the class: 0
	  // is .ics, 1 is .csv and 2 is .xml.
	  ListComboModel formatModel = new ListComboModel(new String[]{LocaleUtils.getLocalizedString("Resources/Task/LocaleInfo", "ics_Files_(*.ics)"), LocaleUtils.getLocalizedString("Resources/LocaleInfo", "Comma_separated_file_(*.csv)"), LocaleUtils.getLocalizedString("Resources/LocaleInfo", "XML_file_(*.xml)")}, true);
	  this.formatCombo.setModel(formatModel);
	  // The folders are sorted by their natural order before filtering, so the user's own folders
	  // appear in that order after the default folder.
	  GroupFolderData[] folders = app.getUserPreferenceData().getGroupFolderData(isProject?GroupFolderData.RecordType.PROJECT:GroupFolderData.RecordType.TASK, false);
	  Arrays.sort(folders);
	  ArrayList allFolders = new ArrayList();
	  // The default folder for the record type is always the first entry and so starts out
	  // selected.
	  allFolders.add(app.getUserPreferenceData().getDefaultFolder(isProject?GroupFolderData.RecordType.PROJECT:GroupFolderData.RecordType.TASK, gp.getUserIDCode(), 130));

	  // only the current user's own folders are offered
	  for(GroupFolderData f : folders) {
		 if(f.getUserCode() == gp.getUserIDCode()) {
			allFolders.add(f);
		 }
	  }

	  // The action commands set below are the strings that actionPerformed compares to route
	  // events.
	  this.folderCombo.setModel(new ListComboModel(allFolders));
	  this.browseButton.setActionCommand("BrowseAction");
	  this.browseButton.addActionListener(this);
	  this.formatCombo.setActionCommand("ExportCalendarAction");
	  this.formatCombo.addActionListener(this);
	  // The button panel receives this object as its controller, so its Next and Back buttons
	  // drive nextPage and previousPage; the card panel already occupies the center from
	  // initComponents.
	  this.getContentPane().add(new WizardButtonPanel(this, this, false), "South");
	  this.getContentPane().add(new WizardHeaderPanel(null, LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "This_wizard_allows_you_to_export_data."), null), "North");
	  // Centering is done last, after all content has been added, so the dialog is placed using
	  // its final size.
	  PopupUtils.center(this, true, true);
   }

   /**
    * Lays out the two CardLayout cards. "ExportFormatPanel" is page 0 and "ExportPanel" is page 1.
    * These card names must match the strings used in nextPage and previousPage.
    */
   private void initComponents() {
	  this.cardPanel = new JPanel();
	  this.formatPanel = new JPanel();
	  this.formatLabel = new JLabel();
	  this.formatCombo = new ExtendedComboBox();
	  this.formatHeader = new SectionHeader();
	  this.spacerPanel = new JPanel();
	  this.folderLabel = new JLabel();
	  this.folderCombo = new ExtendedComboBox();
	  this.exportPanel = new JPanel();
	  this.headerCheck = new JCheckBox();
	  this.fieldListPanel = new JPanel();
	  this.fieldScroll = new JScrollPane();
	  this.fieldList = new CheckBoxList(false);
	  this.customFieldsCheck = new JCheckBox();
	  this.filenamePanel = new JPanel();
	  this.filenameLabel = new JLabel();
	  this.filenameField = new JTextField();
	  this.browseButton = new JButton();
	  this.charsetLabel = new JLabel();
	  this.charsetCombo = new ExtendedComboBox();
	  this.filenameHeader = new SectionHeader();
	  this.cardPanel.setLayout(new CardLayout());
	  this.formatPanel.setLayout(new GridBagLayout());
	  this.formatLabel.setText(this.mainBundle.getString("Select_export_format:"));
	  GridBagConstraints gridBagConstraints = new GridBagConstraints();
	  // formatPanel rows: 0 holds the section header, 1 the format label and combo, 3 the folder
	  // label and combo, and 7 a spacer.
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.insets = new Insets(10, 20, 0, 0);
	  this.formatPanel.add(this.formatLabel, gridBagConstraints);
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.weightx = 1.0D;
	  gridBagConstraints.insets = new Insets(10, 10, 0, 10);
	  this.formatPanel.add(this.formatCombo, gridBagConstraints);
	  this.formatHeader.setText(this.mainBundle.getString("Export_Type"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 0;
	  gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.weightx = 1.0D;
	  gridBagConstraints.insets = new Insets(40, 10, 0, 10);
	  this.formatPanel.add(this.formatHeader, gridBagConstraints);
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 7;
	  gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	  // The spacer takes all extra vertical space because of its weighty of 1, which keeps the
	  // rows above it pinned to the top.
	  gridBagConstraints.weighty = 1.0D;
	  this.formatPanel.add(this.spacerPanel, gridBagConstraints);
	  this.folderLabel.setText(this.taskBundle.getString("Folder_Group:"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 3;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.insets = new Insets(10, 20, 0, 0);
	  this.formatPanel.add(this.folderLabel, gridBagConstraints);
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 3;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.weightx = 1.0D;
	  gridBagConstraints.insets = new Insets(10, 10, 0, 10);
	  this.formatPanel.add(this.folderCombo, gridBagConstraints);
	  this.cardPanel.add(this.formatPanel, "ExportFormatPanel");
	  // The export card uses BorderLayout with the header checkbox in the north, the field list in
	  // the center and the filename grid in the south.
	  this.exportPanel.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
	  this.exportPanel.setLayout(new BorderLayout());
	  this.headerCheck.setSelected(true);
	  this.headerCheck.setText(this.mainBundle.getString("Include_header_name"));
	  this.exportPanel.add(this.headerCheck, "North");
	  this.fieldListPanel.setLayout(new BorderLayout());
	  this.fieldScroll.setPreferredSize(new Dimension(400, 200));
	  this.fieldScroll.setViewportView(this.fieldList);
	  this.fieldListPanel.add(this.fieldScroll, "Center");
	  // customFieldsCheck sits above the field scroll inside fieldListPanel; nextPage shows it
	  // only for CSV and XML.
	  this.customFieldsCheck.setSelected(true);
	  this.customFieldsCheck.setText(this.mainBundle.getString("Export_Custom_Fields"));
	  this.fieldListPanel.add(this.customFieldsCheck, "North");
	  this.exportPanel.add(this.fieldListPanel, "Center");
	  this.filenamePanel.setLayout(new GridBagLayout());
	  this.filenameLabel.setLabelFor(this.filenameField);
	  this.filenameLabel.setText(this.mainBundle.getString("Filename:"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.insets = new Insets(5, 10, 0, 0);
	  this.filenamePanel.add(this.filenameLabel, gridBagConstraints);
	  this.filenameField.setColumns(20);
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 1;
	  // The filename field spans grid columns 1 and 2 and stretches horizontally, and the Browse
	  // button takes column 3 of the same row.
	  gridBagConstraints.gridwidth = 2;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.weightx = 1.0D;
	  gridBagConstraints.insets = new Insets(5, 10, 0, 0);
	  this.filenamePanel.add(this.filenameField, gridBagConstraints);
	  this.browseButton.setText(this.mainBundle.getString("Browse"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 3;
	  gridBagConstraints.gridy = 1;
	  gridBagConstraints.insets = new Insets(5, 8, 0, 0);
	  this.filenamePanel.add(this.browseButton, gridBagConstraints);
	  this.charsetLabel.setLabelFor(this.charsetCombo);
	  this.charsetLabel.setText(this.mainBundle.getString("Character_Set:"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 2;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.insets = new Insets(5, 10, 5, 0);
	  this.filenamePanel.add(this.charsetLabel, gridBagConstraints);
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 1;
	  gridBagConstraints.gridy = 2;
	  gridBagConstraints.anchor = GridBagConstraints.LINE_START;
	  gridBagConstraints.insets = new Insets(5, 10, 5, 0);
	  this.filenamePanel.add(this.charsetCombo, gridBagConstraints);
	  this.filenameHeader.setText(this.mainBundle.getString("Select_export_filename"));
	  gridBagConstraints = new GridBagConstraints();
	  gridBagConstraints.gridx = 0;
	  gridBagConstraints.gridy = 0;
	  gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
	  gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
	  gridBagConstraints.insets = new Insets(15, 0, 0, 0);
	  this.filenamePanel.add(this.filenameHeader, gridBagConstraints);
	  this.exportPanel.add(this.filenamePanel, "South");
	  this.cardPanel.add(this.exportPanel, "ExportPanel");
	  this.getContentPane().add(this.cardPanel, "Center");
   }

   /**
    * Returns false and leaves the dialog open when input is rejected. Returns true after an export
    * was attempted, whether or not the exporter succeeded.
    */
   public boolean doExport() {
	  String filename = this.filenameField.getText();
	  // An empty filename stops here, before any file is built or checked.
	  if(filename.length() == 0) {
		 this.filenameField.requestFocusInWindow();
		 DialogUtils.showMessage(this, LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "You_must_select_a_target_filename..."), LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "Warning"), 1, true);
		 return false;
	  } else {
		 File destFile;
		 // The extension comes from the format index. For example, with index 1 and the name
		 // "tasks", ".csv" is passed with it to ensureExtension.
		 if(this.formatCombo.getSelectedIndex() == 0) {
			destFile = FileUtils.ensureExtension(filename, ".ics");
		 } else {
			destFile = FileUtils.ensureExtension(filename, this.formatCombo.getSelectedIndex() == 1?".csv":".xml");
		 }

		 if(!FileUtils.isWritable(destFile)) {
			this.filenameField.requestFocusInWindow();
			DialogUtils.showMessage(this, LocaleUtils.getLocalizedString("Resources/LocaleInfo", "UnableToSaveFileReadOnlyWarning"), LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "Error"), 0, true);
			return false;
		 } else {
			TaskExporter exporter = new TaskExporter();
			String charset = null;
			// XML always uses UTF-8 and ignores charsetCombo, which nextPage hides for that
			// format. For other formats, index 0 leaves charset null and a higher index passes
			// "UTF-8" or "UTF-16".
			if(this.formatCombo.getSelectedIndex() == 2) {
			   charset = "UTF-8";
			} else if(this.charsetCombo.getSelectedIndex() > 0) {
			   charset = this.charsetCombo.getSelectedItem().toString();
			}

			boolean result = false;
			// folderCode stays -1 when nothing is selected or the selected folder's user code is
			// 0; otherwise the folder's own code is passed to the exporter.
			int folderCode = -1;
			GroupFolderData selFolder = (GroupFolderData)this.folderCombo.getSelectedItem();
			if(selFolder != null && selFolder.getUserCode() != 0) {
			   folderCode = selFolder.getFolderCode();
			}

			if(this.formatCombo.getSelectedIndex() == 0) {
			   // The iCalendar path needs no subscription check, and it ignores the field list and
			   // both checkboxes.
			   result = exporter.exportIcs(this.globalPool, this.globalPool.getUserIDCode(), folderCode, this.projectMode, destFile, charset, this.application);
			} else {
			   // The CSV and XML paths go on only when this subscription check returns true;
			   // otherwise the method returns false and the dialog stays open.
			   if(!this.application.getUserPreferenceData().isSubscribedUser("GOLD1", true, null, this)) {
				  return false;
			   }

			   // The selected values are read even for XML, where nextPage has disabled fieldList.
			   // An empty selection returns false before the exporter is called.
			   Object[] fieldObjs = this.fieldList.getSelectedValues();
			   if(fieldObjs.length == 0) {
				  return false;
			   }

			   boolean exportHeader = this.headerCheck.isSelected();
			   boolean exportCustom = this.customFieldsCheck.isSelected();
			   // The raw format index (1 or 2) is passed so that exportCsvXml can tell CSV from
			   // XML.
			   result = exporter.exportCsvXml(this.globalPool, 0, this.globalPool.getUserIDCode(), folderCode, this.projectMode, this.formatCombo.getSelectedIndex(), destFile, fieldObjs, exportHeader, exportCustom, charset, this.application);
			}

			if(result) {
			   // The message is parented to owner rather than to this dialog, because the dialog
			   // is closed just below.
			   DialogUtils.showMessage(this.owner, LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "Export_completed..."), LocaleUtils.getLocalizedString("Resources/MainPackage/LocaleInfo", "Info"), 1, false);
			}

			// Completion is flagged and the dialog closes after any attempted export, including
			// one where result is false.
			this.setCompleted(true);
			this.closeDialog();
			return true;
		 }
	  }
   }

   /**
    * On the last page (page 1 of 2), Next runs doExport and returns the same page number; doExport
    * closes the dialog itself when it proceeds. From page 0, it moves to page 1.
    */
   public int nextPage(int currentPage) {
	  if(currentPage >= this.getPageCount() - 1) {
		 this.doExport();
		 return currentPage;
	  } else {
		 String card = null;
		 if(currentPage == 0) {
			// Shows only the controls that matter for the chosen format. For XML (index 2), the
			// field list is disabled, the header and charset controls are hidden, and the
			// custom-fields box stays visible. For ICS (index 0), only the charset controls remain
			// visible.
			this.fieldList.setEnabled(this.formatCombo.getSelectedIndex() == 1);
			this.headerCheck.setVisible(this.formatCombo.getSelectedIndex() == 1);
			this.customFieldsCheck.setVisible(this.formatCombo.getSelectedIndex() > 0);
			this.charsetLabel.setVisible(this.formatCombo.getSelectedIndex() < 2);
			this.charsetCombo.setVisible(this.formatCombo.getSelectedIndex() < 2);
			card = "ExportPanel";
		 }

		 // card stays null for any page other than 0, and then the page number is returned
		 // unchanged.
		 if(card != null) {
			++currentPage;
			CardLayout layout = (CardLayout)this.cardPanel.getLayout();
			layout.show(this.cardPanel, card);
			// Focus goes to the filename field because it is the input doExport checks first.
			this.filenameField.requestFocus();
		 }

		 return currentPage;
	  }
   }

   /**
    * With only two pages, going back from page 1 always shows the format card, and page 0 stays
    * where it is.
    */
   public int previousPage(int currentPage) {
	  if(currentPage == 0) {
		 return currentPage;
	  } else {
		 --currentPage;
		 CardLayout layout = (CardLayout)this.cardPanel.getLayout();
		 layout.show(this.cardPanel, "ExportFormatPanel");
		 return currentPage;
	  }
   }

   public boolean isLastPage(int currentPage) {
	  return currentPage == this.getPageCount() - 1;
   }

   /**
    * Must agree with the two cards added in initComponents and with the card names used in
    * nextPage and previousPage.
    */
   public int getPageCount() {
	  return 2;
   }

   private void browseForFile(ActionEvent evt) {
	  // The chooser's filter follows the current format index, using the same three extensions
	  // that doExport applies.
	  UVCFileChooser PathChooser = UVCFileChooser.getInstance(this, false);
	  ExtensionFileFilter currentFilter;
	  if(this.formatCombo.getSelectedIndex() == 0) {
		 currentFilter = new ExtensionFileFilter(".ics", LocaleUtils.getLocalizedString("Resources/Task/LocaleInfo", "ics_Files_(*.ics)"));
	  } else if(this.formatCombo.getSelectedIndex() == 1) {
		 currentFilter = new ExtensionFileFilter(".csv", LocaleUtils.getLocalizedString("Resources/LocaleInfo", "Comma_separated_file_(*.csv)"));
	  } else {
		 currentFilter = new ExtensionFileFilter(".xml", LocaleUtils.getLocalizedString("Resources/LocaleInfo", "XML_file_(*.xml)"));
	  }

	  PathChooser.addChoosableFileFilter(currentFilter);
	  PathChooser.setFileFilter(currentFilter);
	  // Whatever is already typed in the filename field is preselected in the chooser.
	  PathChooser.setSelectedFile(new File(this.filenameField.getText()));
	  // The chooser's action events go to a listener built from filenameField, which connects the
	  // save dialog to that text field.
	  PathChooser.addActionListener(UVCFileChooser.getTextFieldBrowseListener(this.filenameField));
	  PathChooser.showUVCSaveDialog(this.getRootPane(), true);
   }

   @Override
   public void actionPerformed(ActionEvent evt) {
	  String actionName = evt.getActionCommand();
	  // Routes events by the action commands the constructor assigned to browseButton and
	  // formatCombo.
	  if(actionName == "BrowseAction") {
		 this.browseForFile(evt);
	  } else if(actionName == "ExportCalendarAction") {
		 this.formatCombo.getSelectedIndex();
	  }

   }
}
