/*
 * Shows the selected task in a split Swing panel and lets the user add notes to it. The left
 * history pane is rebuilt by displayTask as label/value rows, embedded user and contact link
 * buttons, custom fields and an attachment panel. The right side holds a note input with an Add
 * button above a detail pane that renders the task's HTML notes. A task that is not yet loaded
 * gets a placeholder and spinner, and a background load is scheduled. That job posts this panel as
 * a Runnable back to the event thread, and run() redraws the current task. The task and
 * pendingRefresh fields are shared with that job under synchronized(this).
 */
package app.task;

import app.tasks.Task;

import com.uvc.data.ContactInfoData;
import com.uvc.services.UserPreferenceDataInterface;

import common.ContactLinkFactory;
import common.ContactListHelper;
import common.CustomField;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MutableAttributeSet;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.html.HTML;

import org.w3c.dom.Element;

/**
 * Implements AttachmentChangeListener so it can resize the embedded attachment panel and re-render
 * notes once attachments arrive. ActionListener handles the Add Note action, Runnable lets a
 * background load redisplay the task via invokeLater, and DocumentListener tracks the note input
 * to enable or disable the Add button.
 */
public final class TaskDetailPanel extends javax.swing.JPanel implements common.attachments.AttachmentChangeListener, ActionListener, Runnable, DocumentListener {

  private final com.uvc.services.GlobalPoolInterface globalPool;
  private final com.uvc.core.AbstractApplication application;
  /**
   * Owns the styles below; the name, header, phone and note styles use normalStyle as their
   * parent, so the font family applyFontScale sets on it reaches them.
   */
  private final StyleContext styleContext;
  private final Style nameStyle;
  private final Style normalStyle;
  private final Style headerStyle;
  private final Style phoneStyle;
  private final Style noteStyle;
  private final Style iconStyle;
  private final Style paragraphStyle;
  /**
   * Editor kit for detailPane, installed by setModule, rescaled by applyFontScale and reset before
   * every render of the notes HTML; its attachments list is filled later by onAttachmentsChanged.
   */
  private final com.uvc.ui.html.LinkEditorKit linkEditorKit = new com.uvc.ui.html.LinkEditorKit();
  /**
   * Null until setModule; it supplies the font scale index, local preferences and custom field
   * templates, and reset and saveDividerLocation use it without a null check.
   */
  private common.EventRegistry module;
  private final TaskModule controller;
  private final JComponent loadingIndicator;
  private final common.attachments.AttachmentPanel attachmentPanel;
  /**
   * Delayed background load for a not-yet-loaded task, guarded by this; displayTask cancels it
   * whenever another task is shown, and the job clears it when it starts.
   */
  private java.util.concurrent.ScheduledFuture pendingRefresh = null;
  /**
   * Task currently shown; written by displayTask and read by the background load, run(), addNote,
   * updateAddButton and onAttachmentsChanged.
   */
  private common.items.TaskItem task;
  /**
   * Custom field definitions parsed from the module templates, reused while the owner code and
   * module type stay the same.
   */
  private List customFields;
  /**
   * Cache keys for customFields; moduleType is only ever 1 or 5, so the initial field type 0
   * forces a parse on the first task with custom fields.
   */
  private int cachedOwnerCode = 0;
  private int cachedFieldType = 0;
  private com.uvc.data.UserInfoData currentUser;

  /**
   * Builds the components, configures the panes, styles, spinner overlay and attachment panel,
   * then shows the empty "No_Selection" state; styles get their font sizes only later, when
   * setModule calls applyFontScale.
   */
  public TaskDetailPanel(com.uvc.services.GlobalPoolInterface _globalPool, TaskModule controller, com.uvc.core.AbstractApplication _application) {

      initComponents();

      this.controller = controller;
      globalPool = _globalPool;

      application = _application;

      // Large layouts get a taller header (75 px preferred instead of 50) with 8 px instead of 5
      // px padding.
      if (com.uvc.ui.PopupUtils.isLargeLayout()) {

          headerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
          headerPanel.setMinimumSize(new java.awt.Dimension(10, 40));
          headerPanel.setPreferredSize(new java.awt.Dimension(10, 75));

      } else {

          headerPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 5, 5));
          headerPanel.setMinimumSize(new java.awt.Dimension(10, 45));
          headerPanel.setPreferredSize(new java.awt.Dimension(10, 50));
      }

      historyPane.setEditorKit(new com.uvc.ui.DetailEditorKit(0, true));

      // The overlay layout lets the spinner added below sit on top of the history viewport under
      // the "overlay" constraint.
      historyScrollPane.setLayout(new com.uvc.ui.layout.OverlayScrollLayout());

      (new com.uvc.ui.ScrollPaneTitle(false, "Resources/Task/LocaleInfo", "Task_Notes")).install(detailScrollPane);

      // The action fires actionPerformed on this panel with the "AddAction" command.
      addNoteButton.setAction(com.uvc.ui.ActionFactory.createAction("Resources/LocaleInfo", "Add_Note", "AddAction", this));

      ((com.uvc.ui.RichTextPane) historyPane).setApplication(application);
      ((com.uvc.ui.RichTextPane) detailPane).setApplication(application);

      ((com.uvc.ui.RichTextPane) historyPane).getScrollHandler().setActive(false);
      ((com.uvc.ui.RichTextPane) detailPane).getScrollHandler().setActive(false);

      ((com.uvc.ui.RichTextPane) historyPane).setLinkHandling(true);
      ((com.uvc.ui.RichTextPane) detailPane).setLinkHandling(true);

      // NEVER_UPDATE stops the caret, and so the view, from following the many inserts displayTask
      // makes; displayTask sets the caret back to 0 itself once it has built the text.
      if (historyPane.getCaret() instanceof javax.swing.text.DefaultCaret) {

          ((javax.swing.text.DefaultCaret) historyPane.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
      }

      if (detailPane.getCaret() instanceof javax.swing.text.DefaultCaret) {

          ((javax.swing.text.DefaultCaret) detailPane.getCaret()).setUpdatePolicy(javax.swing.text.DefaultCaret.NEVER_UPDATE);
      }

      detailPane.setBackground(new Color(244, 244, 244));

      ((com.uvc.ui.RichTextPane) noteInputPane).setApplication(application);
      ((com.uvc.ui.RichTextPane) noteInputPane).setRichEditing(true);
      ((com.uvc.ui.RichTextPane) noteInputPane).setLinkHandling(true);
      // Every edit of the note input re-evaluates whether the Add button may be enabled.
      noteInputPane.getDocument().addDocumentListener(this);

      // Ctrl+Enter takes over the default Enter action, Enter gets its own action
      javax.swing.InputMap inputMap = noteInputPane.getInputMap();
      // Looks up whatever action the text pane's input map binds to a plain Enter, so that binding
      // can be moved before Enter is re-bound.
      KeyStroke newLine = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
      Object resolvedAction = inputMap.get(newLine);

      // When Enter has no binding, Ctrl+Enter is left unbound.
      if (resolvedAction != null) {

          inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, InputEvent.CTRL_MASK), resolvedAction);
      }

      javax.swing.ActionMap actionMap = noteInputPane.getActionMap();
      // A fresh Object as key cannot clash with any existing entry in the action map.
      final Object actionKey = new Object();
      inputMap.put(newLine, actionKey);
      actionMap.put(actionKey, new RefreshAction(this));


      // Only normalStyle and the styles derived from it get font settings in applyFontScale;
      // nameStyle keeps its fixed size 20 bold, which overrides the inherited size.
      styleContext = new javax.swing.text.StyleContext();
      normalStyle = styleContext.addStyle("normalAttr", null);

      nameStyle = styleContext.addStyle("nameAttr", normalStyle);
      javax.swing.text.StyleConstants.setFontSize(nameStyle, 20);
      javax.swing.text.StyleConstants.setBold(nameStyle, true);

      headerStyle = styleContext.addStyle("headerAttr", normalStyle);

      phoneStyle = styleContext.addStyle("phoneAttr", normalStyle);
      noteStyle = styleContext.addStyle("noteAttr", normalStyle);

      // iconStyle and paragraphStyle have no parent; paragraphStyle only carries the tab set built
      // in applyFontScale.
      iconStyle = styleContext.addStyle("iconAttr", null);
      paragraphStyle = styleContext.addStyle("paragraphAttr", null);

      // A 40x40 spinner at the top-left of the history view, hidden except while a task is
      // loading; index 0 puts it in front of the viewport.
      loadingIndicator = com.uvc.ui.ComponentFactory.createBusyIndicator(com.uvc.ui.IconType.SPINNER, false);
      loadingIndicator.setBounds(0, 0, 40, 40);
      loadingIndicator.setVisible(false);
      historyScrollPane.add(loadingIndicator, "overlay", 0);

      // The attachment panel is not added to any layout here; displayTask embeds it in the history
      // document as a component.
      attachmentPanel = new common.attachments.AttachmentPanel(2, true, application);
      attachmentPanel.setSelectionOptions(false, false);
      attachmentPanel.setHeaderVisible(true, null);
      attachmentPanel.setContentBorder(BorderFactory.createEmptyBorder());
      attachmentPanel.setActionsVisible(true, true, true, false);
      attachmentPanel.addAttachmentChangeListener(this);

      historyPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 5, 0, 0));

      // On macOS both read-only panes get 2 px of extra viewport padding.
      if (com.uvc.utils.SystemUtils.isMac()) {

          historyScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
          detailScrollPane.setViewportBorder(javax.swing.BorderFactory.createEmptyBorder(2, 2, 2, 2));
      }

      com.uvc.styling.ScrollPaneStyler.decorate(historyScrollPane, false, false, false, false, null, 480);
      com.uvc.styling.ScrollPaneStyler.decorate(detailScrollPane, true, false, false, false, null, 480);
      com.uvc.styling.ScrollPaneStyler.decorate(noteScrollPane, true, true, true, true, null, 480);

      // Starts in the "No_Selection" state with the Add button disabled.
      displayTask(null);
  }

  /**
   * scaleIndex selects one of three factors, so it must be 0, 1 or 2 or the array access throws.
   * With a 12 pt TextPane font and index 1 the size is (int)(12 * 1.3) = 15; under a large-font
   * look it is (int)(12 * 1.1) = 13.
   */
  public void applyFontScale(int scaleIndex) {

      float[] fontScales = new float[]{1.0F, 1.3F, 1.6F};

      if (com.uvc.utils.LookUtils.isLargeFontLook()) {

          fontScales = new float[]{0.9F, 1.1F, 1.3F};
      }

      java.awt.Font f = UIManager.getFont("TextPane.font");

      // Without a look-and-feel font it falls back to Dialog, plain, 12 pt.
      if (f == null) {

          f = new java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 12);
      }

      javax.swing.text.StyleConstants.setFontFamily(normalStyle, f.getFamily());

      int fontSize = (int) (f.getSize() * fontScales[scaleIndex]);

      javax.swing.text.StyleConstants.setFontSize(normalStyle, fontSize);

      javax.swing.text.StyleConstants.setFontSize(headerStyle, fontSize);
      javax.swing.text.StyleConstants.setBold(headerStyle, true);

      javax.swing.text.StyleConstants.setFontSize(phoneStyle, fontSize);
      javax.swing.text.StyleConstants.setBold(phoneStyle, true);
      javax.swing.text.StyleConstants.setForeground(phoneStyle, Color.blue);

      javax.swing.text.StyleConstants.setFontSize(noteStyle, fontSize);

      // Two tab stops from the locale array "ContactDetailTabStops", scaled like the font, line up
      // the values after the tab-terminated labels in the history pane; an entry of 100 at factor
      // 1.6 gives a stop at 160. A missing array, a non-numeric entry or fewer than two entries
      // throws, and the catch swallows it, so the previous paragraph attributes stay.
      try {

          javax.swing.text.TabSet tabset = new javax.swing.text.TabSet(new javax.swing.text.TabStop[]{
              new javax.swing.text.TabStop(fontScales[scaleIndex] * Integer.parseInt(locale.LocaleResources.getStringArray("ContactDetailTabStops")[0])),
              new javax.swing.text.TabStop(fontScales[scaleIndex] * Integer.parseInt(locale.LocaleResources.getStringArray("ContactDetailTabStops")[1]))
          });

          javax.swing.text.StyleConstants.setTabSet(paragraphStyle, tabset);

          // JTextPane applies these to the paragraphs in the selection or, without one, to the
          // paragraph at the caret, replacing what was there.
          historyPane.setParagraphAttributes(paragraphStyle, true);

      } catch (Throwable ignored) {
      }

      // Keeps the notes view scaled by the same factor as the history text.
      linkEditorKit.setScale(fontScales[scaleIndex]);
  }

  void clearAttachments() {

      attachmentPanel.clear();
  }

  /**
   * Swing calls updateUI from the JPanel constructor before this class's fields exist, which is
   * why module is checked; later look-and-feel changes re-read TextPane.font and redraw the
   * current task.
   */
  @Override
  public void updateUI() {

      super.updateUI();

      if (module != null) {

          applyFontScale(module.taskFontSize);
          run();
      }
  }

  /**
   * Orientation 1 stacks history above notes; any other value places them side by side.
   */
  public void setSplitOrientation(int orientation) {

      if (orientation == 1) {

          splitPane.setOrientation(javax.swing.JSplitPane.VERTICAL_SPLIT);

      } else {

          splitPane.setOrientation(javax.swing.JSplitPane.HORIZONTAL_SPLIT);
      }
  }

  /**
   * Must be called before reset or saveDividerLocation. Wires the link editor kit to this panel
   * and the application thread pool, installs it on detailPane and applies the module's font
   * scale. It also restores the divider from the local store key "TaskDetailNoteSplitPane",
   * defaulting to 450.
   */
  public void setModule(common.EventRegistry _module) {

      module = _module;
      linkEditorKit.configure(null, this, application.getThreadPool(), false, application.isSandboxRestricted());
      detailPane.setEditorKit(linkEditorKit);

      applyFontScale(_module.taskFontSize);

      splitPane.setDividerLocation(_module.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).getInt(null, "TaskDetailNoteSplitPane", 450));
  }

  public void setCurrentUser(com.uvc.data.UserInfoData _currentUser) {

      currentUser = _currentUser;
  }

  /**
   * Clearing the owner-code cache makes the next display re-parse the custom field templates for
   * any nonzero owner; the font scale is then re-applied and the current task redrawn.
   */
  public void reset() {

      cachedOwnerCode = 0;

      applyFontScale(module.taskFontSize);
      run();
  }

  /**
   * Writes the divider location under the same local store key setModule reads it from.
   */
  public void saveDividerLocation() {

      module.getUserProperties(UserPreferenceDataInterface.StoreType.LOCALSTORE).putInt(null, "TaskDetailNoteSplitPane", splitPane.getDividerLocation());
  }

  @Override
  public void paintComponent(Graphics g) {

      com.uvc.ui.PopupUtils.setupGraphics(g, false);
      super.paintComponent(g);
  }

  /**
   * Posted via invokeLater by the background load, so it runs on the event thread and redraws
   * whatever task is current at that time, not necessarily the one that was loaded.
   */
  @Override
  public void run() {

      displayTask(task);
  }

  /**
   * Has three outcomes: a null task or one with item code 0 shows "No_Selection"; an unloaded task
   * shows its name with the spinner and schedules a load; a loaded task gets the full property
   * listing and its notes. It edits Swing documents, so it belongs on the event thread.
   */
  void displayTask(common.items.TaskItem _task) {

      // Cancelling with false does not interrupt a job that is already loading; such a job reads
      // the task field when it starts, so it works on the newest task.
      synchronized (this) {

          if (pendingRefresh != null) {

              pendingRefresh.cancel(false);
              pendingRefresh = null;
          }

          task = _task;
      }

      javax.swing.text.StyledDocument historyDoc = historyPane.getStyledDocument();

      if (_task != null && _task.getItemCode() != 0) {

          updateAddButton();

          if (!_task.isLoaded()) {

              try {

                  // Placeholder while loading: only the task name, the spinner, and an emptied
                  // notes pane.
                  historyDoc.remove(0, historyDoc.getLength());
                  historyDoc.insertString(historyDoc.getLength(), (_task).toString() + "\n\n", nameStyle);
                  loadingIndicator.setVisible(true);
                  detailPane.getDocument().remove(0, detailPane.getDocument().getLength());

              } catch (Throwable e) {

                  com.uvc.utils.UVCLogger.log(e, null, true);
              }

              synchronized (this) {

                  // The 200 ms delay means moving quickly through tasks cancels each pending load
                  // before it starts, so only the task left selected is loaded.
                  pendingRefresh = application.getThreadPool().schedule(() -> {

                      common.items.TaskItem currentTask;

                      // The job reads the task field under the lock instead of capturing _task, so
                      // it always loads the currently selected task or stops if none is selected.
                      synchronized (this) {

                          pendingRefresh = null;
                          currentTask = task;

                          if (currentTask == null) {

                              return;
                          }
                      }

                      // Locking the item serialises loads of the same task, and the isLoaded check
                      // lets a job skip an item that an earlier job has already loaded.
                      synchronized (currentTask) {

                          if (currentTask.isLoaded()) {

                              return;
                          }

                          openTask(currentTask);

                          // The redraw is only posted when loading succeeded; otherwise the
                          // placeholder and spinner stay as they are.
                          if (currentTask.isLoaded()) {

                              javax.swing.SwingUtilities.invokeLater(this);
                          }
                      }
                  }, 200L);
              }

          } else {

              loadingIndicator.setVisible(false);

              final common.items.TaskItem cTask = _task;

              try {

                  historyDoc.remove(0, historyDoc.getLength());
                  historyDoc.insertString(historyDoc.getLength(), cTask.toString() + "\n", nameStyle);

                  historyDoc.insertString(historyDoc.getLength(), "\n", nameStyle);
                  // Each property row is a label in headerStyle ending in a tab, then the value in
                  // normalStyle ending in a newline; the tab stops from applyFontScale align the
                  // values.
                  historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Type:") + '\t', headerStyle);

                  // Type 0 is short-term, 1 long-term, 5 a project task, and every other value,
                  // including 2 to 4 and anything above 5, is shown as a project task group.
                  if (cTask.taskType == 0) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Short_Term_Task") + '\n', normalStyle);

                  } else if (cTask.taskType == 1) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Long_Term_Task") + '\n', normalStyle);

                  } else if (cTask.taskType == 5) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task") + '\n', normalStyle);

                  } else {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Project_Task_Group") + '\n', normalStyle);
                  }

                  // The owner row appears only when the owner differs from the user code; if no
                  // user from controller.getUsers() matches, the label is followed by an empty
                  // value.
                  if (cTask.getOwnerCode() != cTask.getUserCode()) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/LocaleInfo", "Owner:") + '\t', headerStyle);

                      for (com.uvc.data.UserInfoData user : (List<com.uvc.data.UserInfoData>) controller.getUsers()) {

                          if (user.getUserCode() == cTask.getOwnerCode()) {

                              historyDoc.insertString(historyDoc.getLength(), user.getFullName(), normalStyle);
                              break;
                          }
                      }

                      historyDoc.insertString(historyDoc.getLength(), "\n", normalStyle);
                  }

                  // dateFormat includes the time and dateFormatLong does not; all-day start and
                  // due dates and the on-hold and completed dates use the date-only form.
                  java.text.DateFormat dateFormat = com.uvc.utils.LocaleUtils.getDateTimeFormat(java.text.DateFormat.FULL);
                  java.text.DateFormat dateFormatLong = com.uvc.utils.LocaleUtils.getDateFormat(java.text.DateFormat.FULL);

                  if (cTask.getStartDate() != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Start_Date:") + '\t', headerStyle);

                      if (cTask.isAllDay(false)) {

                          historyDoc.insertString(historyDoc.getLength(), dateFormatLong.format(cTask.getStartDate()) + '\n', normalStyle);

                      } else {

                          historyDoc.insertString(historyDoc.getLength(), dateFormat.format(cTask.getStartDate()) + '\n', normalStyle);
                      }
                  }

                  if (cTask.getDueDate() != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Due_Date:") + '\t', headerStyle);

                      if (cTask.isAllDay(true)) {

                          historyDoc.insertString(historyDoc.getLength(), dateFormatLong.format(cTask.getDueDate()) + '\n', normalStyle);

                      } else {

                          historyDoc.insertString(historyDoc.getLength(), dateFormat.format(cTask.getDueDate()) + '\n', normalStyle);
                      }
                  }

                  if (cTask.getOnHoldUntil() != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "On_Hold_Until_Date:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), dateFormatLong.format(cTask.getOnHoldUntil()) + '\n', normalStyle);
                  }

                  // Priority and status are shown only when their value is smaller than the number
                  // of entries in the locale text array they index.
                  if (cTask.priority < locale.LocaleResources.getStringArray("TaskPriorityText").length) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Priority:") + '\t', headerStyle);

                      historyDoc.insertString(historyDoc.getLength(), locale.LocaleResources.getStringArray("TaskPriorityText")[cTask.priority] + '\n', normalStyle);
                  }

                  if (cTask.status < locale.LocaleResources.getStringArray("TaskStatusText").length) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Status:") + '\t', headerStyle);

                      historyDoc.insertString(historyDoc.getLength(), locale.LocaleResources.getStringArray("TaskStatusText")[cTask.status] + '\n', normalStyle);
                  }

                  historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "%_complete:") + '\t', headerStyle);
                  // Float.toString gives for example "50.0%" for 50.
                  historyDoc.insertString(historyDoc.getLength(), Float.toString(cTask.getPercentComplete()) + "%\n", normalStyle);

                  if (cTask.getCompletedDate() != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Completed_Date:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), dateFormatLong.format(cTask.getCompletedDate()) + '\n', normalStyle);
                  }

                  historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Total_Work:") + '\t', headerStyle);
                  historyDoc.insertString(historyDoc.getLength(), common.items.TaskItem.formatWork(cTask.totalWork) + '\n', normalStyle);

                  historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Actual_Work:") + '\t', headerStyle);
                  historyDoc.insertString(historyDoc.getLength(), common.items.TaskItem.formatWork(cTask.actualWork) + '\n', normalStyle);

                  // Without a carriage return the stored recipient names are shown as plain text.
                  // Otherwise the string holds comma-separated user codes, a carriage return, then
                  // semicolon-separated names, paired by index. For example "12,34\rA;B" yields
                  // two link buttons, A for code 12 and B for code 34. There must be at least as
                  // many names as codes, or the array access throws into the outer catch.
                  if (cTask.getRecipients() != null && cTask.getRecipients().length() > 0) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Task_Recipients:") + '\t', headerStyle);

                      if (cTask.getRecipients().indexOf((char) 13) == -1) {

                          historyDoc.insertString(historyDoc.getLength(), cTask.getRecipientNames() + '\n', normalStyle);

                      } else {

                          String[] parts = com.uvc.utils.StringUtils.split(cTask.getRecipients(), (char) 13);
                          String[] userCodes = new String[0];
                          String[] names = userCodes;

                          // If splitting yields only one part, both arrays stay empty and only the
                          // label and a newline appear.
                          if (parts.length > 1) {

                              userCodes = com.uvc.utils.StringUtils.split(parts[0], ',');
                              names = com.uvc.utils.StringUtils.split(parts[1], ';');
                          }

                          for (int i = 0; i < userCodes.length; i++) {

                              com.uvc.widgets.controls.LinkButton linkButton = new com.uvc.widgets.controls.LinkButton(com.uvc.ui.links.LinkStyle.USER, 16);
                              // The controller receives the click with the command
                              // "UserComboAction" followed by the user code.
                              linkButton.addActionListener(controller);
                              linkButton.setActionCommand("UserComboAction" + userCodes[i]);
                              linkButton.setText(names[i]);

                              if (i > 0) {

                                  historyDoc.insertString(historyDoc.getLength(), "; ", null);
                              }

                              // Embeds the button by setting it as the component attribute of a
                              // copy of the input attributes used for the inserted name. The input
                              // attributes are then cleared so later inserts are plain text again.
                              javax.swing.text.MutableAttributeSet inputAttrs = historyPane.getInputAttributes();
                              StyleConstants.setComponent(inputAttrs, linkButton);
                              historyDoc.insertString(historyDoc.getLength(), names[i], inputAttrs.copyAttributes());
                              inputAttrs.removeAttributes(inputAttrs);
                          }

                          historyDoc.insertString(historyDoc.getLength(), "\n", headerStyle);
                      }
                  }

                  common.items.FieldValue fieldValue = cTask.getField(2);

                  if (fieldValue != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Created_By:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), fieldValue.toString() + '\n', normalStyle);
                  }

                  historyDoc.insertString(historyDoc.getLength(), "\n", headerStyle);

                  fieldValue = cTask.getField(7);

                  if (fieldValue != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Repeat:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), fieldValue.toString() + '\n', normalStyle);
                  }

                  fieldValue = cTask.getField(8);

                  if (fieldValue != null) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "Stop_Repeat_on:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), fieldValue.toString() + '\n', normalStyle);
                  }

                  if ((cTask.getCategories() != null) && (cTask.getCategories().length() > 0)) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Categories:") + '\t', headerStyle);
                      historyDoc.insertString(historyDoc.getLength(), cTask.getCategories() + '\n', normalStyle);
                  }

                  // Like recipients: a carriage return marks encoded contact links, which are
                  // converted to contacts and embedded as link buttons separated by "; ";
                  // otherwise the stored contact names are shown as text.
                  if ((cTask.getContactLinks() != null) && (cTask.getContactLinks().length() > 0)) {

                      historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Linked_Contacts:") + '\t', headerStyle);

                      if (cTask.getContactLinks().indexOf((char) 13) == -1) {

                          historyDoc.insertString(historyDoc.getLength(), cTask.getContactNames() + '\n', normalStyle);

                      } else {

                          ContactInfoData[] contacts = common.LinkCodes.toContacts(cTask.getContactLinks());
                          ContactListHelper contactListHelper = new ContactListHelper(application.getAddressBookModule());
                          boolean first = true;

                          for (ContactInfoData contactInfoData : contacts) {

                              com.uvc.widgets.controls.LinkButton linkButton = ContactLinkFactory.createLinkButton(contactListHelper, contactInfoData);

                              if (!first) {

                                  historyDoc.insertString(historyDoc.getLength(), "; ", null);
                              }

                              first = false;

                              MutableAttributeSet inputAttrs = historyPane.getInputAttributes();
                              StyleConstants.setComponent(inputAttrs, linkButton);
                              historyDoc.insertString(historyDoc.getLength(), contactInfoData.getName(), inputAttrs.copyAttributes());
                              inputAttrs.removeAttributes(inputAttrs);
                          }

                          historyDoc.insertString(historyDoc.getLength(), "\n", headerStyle);
                      }
                  }

                  if (cTask.getCustomFields() != null) {

                      // Templates are looked up with module type 1 for task types below 5 and 5
                      // for types 5 and above. They are re-parsed only when owner or type changes:
                      // two type-1 tasks of owner 7 share one parse, while a project task of owner
                      // 7 triggers a new one.
                      int moduleType = 1;

                      if (cTask.taskType >= 5) {

                          moduleType = 5;
                      }

                      if (cachedOwnerCode != cTask.getOwnerCode() || cachedFieldType != moduleType) {

                          customFields = common.CustomFieldUtils.parseTemplates(module.getModuleCustomFieldsTemplates(moduleType, cTask.getOwnerCode()), true);

                          cachedOwnerCode = cTask.getOwnerCode();
                          cachedFieldType = moduleType;
                      }

                      if (customFields != null && customFields.size() > 0) {

                          // The empty-bodied loop resets every field value to "" before reading,
                          // so values from the previously shown task cannot carry over.
                          for (Iterator iterator = customFields.iterator(); iterator.hasNext(); ((CustomField) iterator.next()).setValue("")) {
                          }

                          // Values come only from the "UVCFields1.0" element; when the task's
                          // custom field document lacks it, no custom field rows are added.
                          Element element = common.CustomFieldUtils.findElement(common.CustomFieldUtils.parseDocument(cTask.getCustomFields()), "UVCFields1.0");

                          if (element != null) {

                              common.CustomFieldUtils.readValues(customFields, element);

                              historyDoc.insertString(historyDoc.getLength(), "\n", headerStyle);

                              for (Iterator iterator1 = customFields.iterator(); iterator1.hasNext(); ) {

                                  CustomField customField = (CustomField) iterator1.next();

                                  // Only a null value skips a field; an empty string still
                                  // produces a row with an empty value.
                                  String val = customField.getValue();

                                  if (val == null) {

                                      continue;
                                  }

                                  String name = common.CustomFieldUtils.getDisplayName(customField.name);

                                  historyDoc.insertString(historyDoc.getLength(), name + '\t', headerStyle);
                                  historyDoc.insertString(historyDoc.getLength(), val + '\n', normalStyle);
                              }
                          }
                      }
                  }

                  // Field 1 holds the notes HTML shown in detailPane, the same content addNote
                  // extends. Clearing the kit's attachments lets onAttachmentsChanged re-render
                  // the notes once this task's attachments are known.
                  fieldValue = cTask.getField(1);
                  linkEditorKit.reset();
                  linkEditorKit.attachments = null;
                  ((com.uvc.ui.RichTextPane) detailPane).setContent(fieldValue != null ? fieldValue.toString() : null, null, linkEditorKit);

                  // Attachments are listed only when flag bit 0x1000 is set. The panel is embedded
                  // as a component in the history text, and its module type is 5 for task types
                  // above 1, else 2. That threshold differs from the custom fields one, so a type
                  // 2 task uses 5 here but 1 there.
                  if (cTask.getItemCode() != 0 && (cTask.flags & 0x1000) > 0) {

                      historyDoc.insertString(historyDoc.getLength(), "\n" + com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Attachments:") + '\n', headerStyle);

                      javax.swing.text.MutableAttributeSet inputAttrs = historyPane.getInputAttributes();
                      StyleConstants.setComponent(inputAttrs, attachmentPanel);
                      historyDoc.insertString(historyDoc.getLength(), " ", inputAttrs.copyAttributes());
                      inputAttrs.removeAttributes(inputAttrs);

                      attachmentPanel.setModuleType((cTask.taskType > 1) ? 5 : 2);
                      attachmentPanel.loadAttachments(cTask.getItemCode(), cTask.getOwnerCode(), 0, false);
                      attachmentPanel.revalidate();
                      revalidate();
                  }

                  // Because the carets never follow inserts, both panes are scrolled back to the
                  // top explicitly after the rebuild.
                  historyPane.setCaretPosition(0);
                  detailPane.setCaretPosition(0);
                  ((com.uvc.ui.RichTextPane) historyPane).getScrollHandler().setPosition(0);
                  ((com.uvc.ui.RichTextPane) detailPane).getScrollHandler().setPosition(0);

              } catch (Throwable e) {

                  // Any failure is logged and leaves the history text as far as it had been built.
                  com.uvc.utils.UVCLogger.log(e, null, true);
              }
          }

      } else {

          // This branch does not call updateAddButton, so it disables the Add button directly.
          loadingIndicator.setVisible(false);

          try {

              historyDoc.remove(0, historyDoc.getLength());
              historyDoc.insertString(historyDoc.getLength(), com.uvc.utils.LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "No_Selection"), nameStyle);

              detailPane.getDocument().remove(0, detailPane.getDocument().getLength());

          } catch (Throwable e) {

              com.uvc.utils.UVCLogger.log(e, null, true);
          }

          addNoteButton.setEnabled(false);
      }
  }

  /**
   * Runs on a pool thread. It loads the full task by its type, item, user and folder codes and, if
   * the loaded data has a nonzero code, lets it fill in the given item; the caller then checks
   * isLoaded to decide whether to redraw.
   */
  private void openTask(common.items.TaskItem task) {

      Task loadedTask = new Task(application);

      loadedTask.loadTask(task.getTypeCode(), task.getItemCode(), task.getUserCode(), task.getFolderCode());
      if (loadedTask.data.code != 0) {

          loadedTask.collectDetails(task);
      }
  }

  /**
   * Builds the layout: the split pane holds the history pane on the left and, on the right, a
   * header with the note input and Add button above the notes pane; the divider starts at 300
   * until setModule restores the saved value.
   */
  private void initComponents() {

      splitPane = new com.uvc.ui.StyledSplitPane(3, false);
      leftPanel = new com.uvc.ui.BasePanel();
      historyScrollPane = new com.uvc.widgets.StyledScrollPane();
      historyPane = new com.uvc.ui.RichTextPane();
      rightPanel = new com.uvc.ui.BasePanel();
      headerPanel = new com.uvc.ui.BasePanel(true);
      addNoteButton = new com.uvc.ui.ToolButton();
      noteScrollPane = new javax.swing.JScrollPane();
      noteInputPane = new com.uvc.ui.RichTextPane();
      detailScrollPane = new com.uvc.widgets.StyledScrollPane();
      detailPane = new com.uvc.ui.RichTextPane();

      setMinimumSize(new java.awt.Dimension(20, 40));
      setPreferredSize(new java.awt.Dimension(240, 6));
      setLayout(new java.awt.BorderLayout());

      splitPane.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
      splitPane.setDividerLocation(300);
      splitPane.setContinuousLayout(true);

      leftPanel.setLayout(new java.awt.BorderLayout());

      historyPane.setEditable(false);
      historyPane.setDragEnabled(true);
      historyScrollPane.setViewportView(historyPane);

      leftPanel.add(historyScrollPane, java.awt.BorderLayout.CENTER);

      splitPane.setLeftComponent(leftPanel);

      rightPanel.setLayout(new java.awt.BorderLayout());

      headerPanel.setLayout(new java.awt.BorderLayout(5, 0));

      // Clicking the button does not take focus away from the note input.
      addNoteButton.setRequestFocusEnabled(false);
      headerPanel.add(addNoteButton, java.awt.BorderLayout.EAST);

      noteScrollPane.setViewportView(noteInputPane);

      headerPanel.add(noteScrollPane, java.awt.BorderLayout.CENTER);

      rightPanel.add(headerPanel, java.awt.BorderLayout.NORTH);

      detailScrollPane.setMinimumSize(new java.awt.Dimension(100, 80));
      detailScrollPane.setPreferredSize(new java.awt.Dimension(100, 80));

      detailPane.setEditable(false);
      detailPane.setDragEnabled(true);
      detailScrollPane.setViewportView(detailPane);

      rightPanel.add(detailScrollPane, java.awt.BorderLayout.CENTER);

      splitPane.setRightComponent(rightPanel);

      add(splitPane, java.awt.BorderLayout.CENTER);
  }

  /**
   * Does nothing when the attachment panel has no rows. Otherwise it sizes the panel to 40 plus
   * the row height per row (3 rows of 20 px give 100) and a width 10 less than the history pane.
   * If the notes need attachments the kit does not have yet, it re-renders the notes with the
   * loaded attachment list.
   */
  public void onAttachmentsChanged(javax.swing.event.TableModelEvent e, boolean actionExecuted) {

      int nbrRows = attachmentPanel.getRowCount();

      if (nbrRows > 0) {

          int newHeight = 40 + nbrRows * attachmentPanel.getRowHeight();

          if (attachmentPanel.getHeight() != newHeight) {

              int newWidth = historyPane.getWidth() - 10;

              attachmentPanel.setPreferredSize(new java.awt.Dimension(newWidth, newHeight));

              attachmentPanel.revalidate();
              revalidate();
          }

          if (linkEditorKit.needsAttachments && linkEditorKit.attachments == null) {

              common.items.FieldValue contentField = task.getField(1);

              if (contentField != null) {

                  linkEditorKit.reset();
                  linkEditorKit.attachments = attachmentPanel.getAttachments();
                  ((com.uvc.ui.RichTextPane) detailPane).setContent(contentField.toString(), null, linkEditorKit);
              }
          }
      }
  }

  @Override
  public void actionPerformed(java.awt.event.ActionEvent e) {

      // Only the AddAction command, set on the Add Note button's action in the constructor, is
      // handled here.
      if (e.getActionCommand() == "AddAction") {

          addNote();
      }
  }

  /**
   * Does nothing without a task. It builds a paragraph with a bold timestamp and the name of the
   * user from controller.getMyTasksUser(), then the note input text. That paragraph is placed at
   * the top of the existing notes HTML, the result goes to the controller for this one task, and
   * the input is cleared.
   */
  final void addNote() {

      if (task != null) {

          String newNote = "<p style=\"margin-top: 0\"><b>" + com.uvc.utils.LocaleUtils.getTimestampFormat().format(Calendar.getInstance().getTime()) + " - " + controller.getMyTasksUser().getFullName() + "</b><br>" + noteInputPane.getText() + "<br><br></p>";

          String currentHtml = "";
          common.items.FieldValue contentField = task.getField(1);

          if (contentField != null) {

              currentHtml = contentField.toString();
          }

          String newHtml = mergeNoteHtml(currentHtml, newNote);

          controller.handleItemsWithText(new common.items.ContactLinks[]{task}, newHtml, 14, this);

          // Clearing the input fires a document event, which disables the Add button again.
          noteInputPane.setText("");
      }
  }

  // Inserts the new note right after the opening body tag, converting plain text to HTML first
  private String mergeNoteHtml(String html, String newText) {

      // Looks for the opening body tag in the existing notes so the note can go right after it,
      // ahead of older notes.
      int bodyOffset = com.uvc.ui.html.HtmlTagFinder.indexOfTag(html, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});

      // Without a body tag, content that has no html tag either is converted from plain text to
      // HTML; content with an html tag gets a body wrapped in; either way the search is repeated.
      if (bodyOffset == -1) {

          int htmlOffset = com.uvc.ui.html.HtmlTagFinder.indexOfTag(html, 0, false, false, new HTML.Tag[]{HTML.Tag.HTML});

          if (htmlOffset == -1) {

              html = com.uvc.ui.RichTextPane.toHtml(html, null, true);

          } else {

              html = com.uvc.ui.RichTextPane.wrapBody(html);
          }

          bodyOffset = com.uvc.ui.html.HtmlTagFinder.indexOfTag(html, 0, false, true, new HTML.Tag[]{HTML.Tag.BODY});
      }

      String mergedHtml;

      // If there is still no body tag, the note is simply prepended to the content.
      if (bodyOffset != -1) {

          mergedHtml = html.substring(0, bodyOffset) + newText + html.substring(bodyOffset, html.length());

      } else {

          mergedHtml = newText + html;
      }

      return mergedHtml;
  }

  @Override
  public void insertUpdate(DocumentEvent documentEvent) {

      updateAddButton();
  }

  @Override
  public void removeUpdate(DocumentEvent documentEvent) {

      updateAddButton();
  }

  @Override
  public void changedUpdate(DocumentEvent documentEvent) {

      updateAddButton();
  }

  /**
   * The button is enabled only while a task is shown, that task is not read-only and the note
   * input holds at least one character.
   */
  private void updateAddButton() {

      addNoteButton.setEnabled(task != null && !task.isReadOnly() && noteInputPane.getDocument().getLength() > 0);
  }


  /**
   * These components are created in initComponents; addNoteButton is package-visible, the rest are
   * private.
   */
  javax.swing.JButton addNoteButton;
  private javax.swing.JPanel headerPanel;
  private javax.swing.JScrollPane noteScrollPane;
  private javax.swing.JTextPane noteInputPane;
  private javax.swing.JPanel leftPanel;
  private javax.swing.JScrollPane detailScrollPane;
  private javax.swing.JTextPane detailPane;
  private javax.swing.JPanel rightPanel;
  private javax.swing.JScrollPane historyScrollPane;
  private javax.swing.JSplitPane splitPane;
  private javax.swing.JTextPane historyPane;
}
