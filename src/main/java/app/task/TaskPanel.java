/*
 * Hosts a task list as a tree table with a collapsible detail pane beside it and a status bar
 * below, and routes selection, keys, popups, deletes and refreshes to the owning TaskModule. The
 * host must call setPreferences and setUserConfig before any settings are applied, because the
 * display options read both. A refresh while the panel is hidden only sets needsRefresh. Once the
 * panel is shown, reloadTasks saves the selection, shows a loading overlay and hands a
 * TaskReloadTask to the thread pool, which rebuilds the rows, restores collapsed nodes and
 * selection, and updates the status text. Each tree selection change refreshes the detail pane,
 * the toolbar state and the status line.
 */
package app.task;

import common.EventRegistry;
import shared.TaskText;
import common.items.TaskItem;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.borders.EdgeBorder;
import com.uvc.ui.AppFrame;
import com.uvc.ui.BasePanel;
import com.uvc.ui.ComponentFactory;
import com.uvc.ui.DialogUtils;
import com.uvc.ui.IconType;
import com.uvc.ui.LabelType;
import com.uvc.ui.NumberRenderer;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.StatusLabel;
import com.uvc.ui.TableComponent;
import com.uvc.ui.layout.OverlayLayout;
import com.uvc.ui.split.CollapsibleSplitPane;
import com.uvc.ui.tree.TreeNodeInfo;
import com.uvc.ui.tree.TreeTableComponent;
import com.uvc.module.PluggableModuleInterface.LayoutType;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.LookUtils;
import com.uvc.utils.NetworkUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.MenuSelectionManager;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreePath;

import gui.scroll.TaskScrollPane;
import options.ColorUtils;

public final class TaskPanel extends JPanel implements KeyListener, TreeSelectionListener {
  
  private final GlobalPoolInterface globalPool;
  
  private final AbstractApplication application;

  final TaskModule actions;
  
  private final Frame ownerFrame;
  
  final JComponent loadingOverlay;
  
  private JSplitPane splitPane;
  
  final TaskDetailPanel detailPanel;
  
  TaskTableHeader tableHeader;
  
  final TaskTable taskTable;
  
  final TaskTableModel treeModel;
  
  /**
   * Set when a refresh arrives while the panel is not showing; onShown then reloads, and
   * reloadTasks clears it.
   */
  private boolean needsRefresh;
  
  private Properties prefs;
  
  private boolean useLocalPrefs;
  
  JPanel leftPanel;
  
  JPanel rightPanel;
  
  /**
   * The logged-in user's code from the global pool; updateTitle compares it with the current user
   * to tell whether another user's tasks are shown.
   */
  private int userIdCode;
  
  private UserInfoData userInfo;
  
  private DateFormat dateFormat;
  
  /**
   * Stays false until restoreCollapsedNodes first runs, so saveCollapsedNodes cannot store the
   * state of the still-empty tree over the saved one.
   */
  private boolean collapseNodesLoaded;
    
  final TaskScrollPane scrollPane;
  
  private final BasePanel toolbar;
  
  private final StatusLabel statusLabel;
  
  private EventRegistry userConfig;

  public TaskPanel(Frame ownerFrame, GlobalPoolInterface globalPool, TaskModule actions, AbstractApplication application) {
    collapseNodesLoaded = false;
    dateFormat = LocaleUtils.getDisplayDateFormat();
    
    // Builds the split pane and both side panels first, since the rest of the constructor fills
    // them.
    initComponents();
    
    this.scrollPane = new TaskScrollPane();
    scrollPane.setMinimumSize(new Dimension(20, 0));
    scrollPane.setPreferredSize(new Dimension(175, 50));
    scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    
    this.toolbar = new BasePanel(true);
    this.statusLabel = new StatusLabel(LabelType.STATUS);
    toolbar.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
    statusLabel.setText(" ");
    toolbar.add(statusLabel);
    
    add(toolbar, BorderLayout.SOUTH);

    this.globalPool = globalPool;
    this.ownerFrame = ownerFrame;
    this.application = application;
    this.actions = actions;
    
    this.detailPanel = new TaskDetailPanel(globalPool, this.actions, application);
    
    // TaskSplitPane's setOrientation override also places the table and the detail pane, because
    // detailPanel is assigned by this point.
    splitPane.setOrientation(JSplitPane.VERTICAL_SPLIT);
    
    treeModel = new TaskTableModel(this.actions, this, this.application);
    // The cell editors and the date chooser that setUserConfig refreshes are made here; the host's
    // frame is its AppFrame.
    treeModel.setup((AppFrame)ownerFrame);
    
    taskTable = new TaskTable(treeModel, this, this.application);
    // The model and the table refer to each other, so the table is handed back to the model once
    // it is built.
    treeModel.setTable(taskTable);
    
    taskTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    taskTable.setDefaultRenderer(Float.class, new NumberRenderer(true));
    
    needsRefresh = false;
    
    scrollPane.setLayout(new OverlayLayout());
    
    // A 40 by 40 loading indicator, hidden until reloadTasks shows it, laid over the table at
    // index 0 of the scroll pane's overlay layout.
    this.loadingOverlay = ComponentFactory.createOverlay(IconType.LOADING, false);
    loadingOverlay.setBounds(0, 0, 40, 40);
    loadingOverlay.setVisible(false);
    
    scrollPane.add(loadingOverlay, "overlay", 0);
    loadingOverlay.validate();
        
    this.tableHeader = new TaskTableHeader(treeModel, this.application);
    taskTable.setTableHeader(tableHeader);
    
    scrollPane.setViewportView(taskTable);
    tableHeader.attachScrollPane(scrollPane);
    
    leftPanel.add(scrollPane);
    rightPanel.add(detailPanel);
    
    scrollPane.setViewportBorder(new EdgeBorder(false, false, true, false, Color.white));
    scrollPane.setBorder(BorderFactory.createEmptyBorder());
    
    // Registered last; release removes both listeners.
    this.taskTable.addKeyListener(this);
    ((TreeTableComponent)taskTable).getTree().addTreeSelectionListener(this);
  }
  
  void refreshDetail() {
    detailPanel.run();
  }
  
  public void updateUI() {
    super.updateUI();
    
    // JPanel's constructor calls updateUI before treeModel is assigned, so this null check covers
    // that first call.
    if (treeModel != null) {
      TaskNode node = treeModel.findRowForTask(null, treeModel.getRootNode());
      
      if (node != null)
        node.updateStyle(actions.taskIcons, null, null);
    } 
  }
  
  public void reloadSettings() {
    detailPanel.reset();
    
    // Kept before applyDisplayOptions overwrites the shared static colors, so that a change can be
    // detected afterwards.
    Color prevErrorColor = TaskNode.errorColor;
    Color prevHighlightColor = TaskNode.highlightColor;
    
    taskTable.setColumnMetrics(userConfig.getTableFont(), (LookUtils.isCompactLook() ? 14 : 16));
    applyDisplayOptions();
    
    treeModel.dateChooser.refresh(true);
    
    DateFormat df = LocaleUtils.getDisplayDateFormat();
    
    // A full refresh happens only when the date format, the error color or the highlight color
    // changed; font, grid and background changes are applied without reloading rows.
    if (!df.equals(dateFormat) || 
      !prevErrorColor.equals(TaskNode.errorColor) || !prevHighlightColor.equals(TaskNode.highlightColor)) {
      dateFormat = df;
      
      onRefresh(RefreshType.NORMAL);
    } 
  }
  
  private void applyDisplayOptions() {
    // taskGridStyle 1 enables sorting only, 2 enables resizing only, 3 enables both, and any other
    // value enables neither.
    taskTable.setSortEnabled((userConfig.taskGridStyle == 1 || userConfig.taskGridStyle == 3));
    taskTable.setResizeEnabled((userConfig.taskGridStyle == 2 || userConfig.taskGridStyle == 3));
    
    // Each color slot falls back to a default: slot 1 for errors (255, 64, 64 otherwise) and slot
    // 3 for highlights, which get alpha 192 either way.
    TaskNode.errorColor = new Color(255, 64, 64);
    Color errorColor = EventRegistry.getColor(userConfig.taskColors, 1);
    
    if (errorColor != null)
      TaskNode.errorColor = errorColor;
    
    TaskNode.highlightColor = PopupUtils.withAlpha(Color.white, 192);
    Color highlightColor = EventRegistry.getColor(userConfig.taskColors, 3);
    
    if (highlightColor != null)
      TaskNode.highlightColor = PopupUtils.withAlpha(highlightColor, 192); 
    
    Color gridColor = EventRegistry.getColor(userConfig.taskColors, 2);
    
    // With no grid color set, it is derived from the background with factor 0.85, or taken from
    // the look and feel's Table.gridColor when no background is configured either.
    if (gridColor == null) {
      Color bgColor = resolveBackground(false);
      if (bgColor != null) {
        gridColor = PopupUtils.scaleBrightness(bgColor, 0.85F);
      } else {
        gridColor = UIManager.getColor("Table.gridColor");
      } 
    } 
    
    taskTable.setGridColor(gridColor);
    
    // Reads prefs, so setPreferences must already have been called; the image and its position
    // come from the TaskBackground keys.
    String bgImage = prefs.getProperty("TaskBackground");
    int imagePos = ColorUtils.parsePosition(prefs.getProperty("TaskBackgroundPos"));
    
    scrollPane.setBackground(NetworkUtils.loadResource(useLocalPrefs, bgImage, getClass()), imagePos, taskTable);
    scrollPane.setBackgroundColor(resolveBackground(true));
  }
  
  /**
   * Tries color slot 0 of the user's task colors, then the TaskBackgroundColor preference. Only
   * when fallbackWhite is true does a missing color become white, which lets the grid path tell
   * that no background was configured.
   */
  private Color resolveBackground(boolean fallbackWhite) {
    Color c = EventRegistry.getColor(userConfig.taskColors, 0);
    
    if (c == null) {
      String bgColor = prefs.getProperty("TaskBackgroundColor");
      c = ColorUtils.parseColor(bgColor);
    } 
    
    if (c == null && fallbackWhite)
      c = Color.white; 
    
    return c;
  }
  
  public void setPreferences(Properties prefs, boolean useLocalPrefs) {
    this.prefs = prefs;
    this.useLocalPrefs = useLocalPrefs;
  }
  
  public void onLayoutChanged(LayoutType layoutType, boolean internal) {
    toolbar.setBorder(new EdgeBorder(true, false, false, false, null));
  }
  
  /**
   * Must run before reloadSettings or any display update, since those read userConfig.
   */
  public void setUserConfig(EventRegistry userConfig) {
    userIdCode = globalPool.getUserIDCode();
    userInfo = actions.getCurrentUser();
    
    this.userConfig = userConfig;
    
    // Restores the divider from the local store and shows the detail pane only when
    // TaskSplitPaneShown is 1; a missing key reads as 0, so the pane stays hidden.
    getSplitPane().restoreState(userConfig.getUserProperties(StoreType.LOCALSTORE), "TaskDetailSplitPane_2", true, 
        (userConfig.getUserProperties(StoreType.LOCALSTORE).getInt(null, "TaskSplitPaneShown", 0) == 1));
    
    dateFormat = LocaleUtils.getDisplayDateFormat();
    
    tableHeader.loadColumns(userConfig.getUserProperties(StoreType.REMOTESTORE), "TaskColumns");
    taskTable.setColumnMetrics(userConfig.getTableFont(), (LookUtils.isCompactLook() ? 14 : 16));
    
    applyDisplayOptions();
    treeModel.dateChooser.refresh(true);
    detailPanel.setModule(userConfig);
  }
  
  public void onStoreChanged(StoreType storeType) {
    // A local store change reloads the split pane and detail settings and writes the current
    // collapsed nodes back; any other store only reloads the column layout.
    if (storeType == StoreType.LOCALSTORE) {
      getSplitPane().reloadState();
      detailPanel.setModule(userConfig);
      saveCollapsedNodes();
    } else {
      tableHeader.reloadColumns();
    } 
  }
  
  /**
   * There are three cases. Viewing another user shows the full name, with the selected folder's
   * description in parentheses when one exists, e.g. "Name (Folder)". The own user with no folder
   * or the default folder gets no title. Otherwise the folder description is shown.
   */
  void updateTitle() {
    GroupFolderData userFolder = actions.findSelectedFolder(actions.getCurrentUser().getUserCode());
    
    if (actions.getCurrentUser().getUserCode() != userIdCode) {
      scrollPane.setTitle((userFolder == null) ? actions.getCurrentUser().getFullName() : 
          (actions.getCurrentUser().getFullName() + " (" + userFolder.getDescription() + ")"), true);
    } else if (userFolder == null || userFolder instanceof GroupFolderData.DefaultGroupFolderData) {
      scrollPane.setTitle(null, true);
    } else {
      scrollPane.setTitle(userFolder.getDescription(), true);
    } 
  }
  
  public void setUserInfo(UserInfoData info) {
    userInfo = info;
    
    detailPanel.setCurrentUser(userInfo);
    tableHeader.setCurrentUser(userInfo);
    
    updateTitle();
  }
  
  /**
   * Every element must be a UserInfoData, or toArray throws ArrayStoreException.
   */
  void setSelectedUsers(List users) {
    UserInfoData[] lookupData = (UserInfoData[])users.toArray(new UserInfoData[users.size()]);
    tableHeader.setUsers(lookupData);
  }
  
  TaskTable getTaskTable() {
    return taskTable;
  }
  
  String getQuickTaskText() {
    return LocaleUtils.getString("Resources/Task/LocaleInfo", "QuickTaskText");
  }
  
  private void initComponents() {
    this.splitPane = new TaskSplitPane(this);
    this.leftPanel = new BasePanel();
    this.rightPanel = new BasePanel();
    
    setLayout(new BorderLayout());
    
    splitPane.setResizeWeight(0.5D);
    splitPane.setContinuousLayout(true);
    
    leftPanel.setLayout(new BorderLayout());
    splitPane.setLeftComponent(leftPanel);
    
    rightPanel.setLayout(new BorderLayout());
    splitPane.setRightComponent(rightPanel);
    
    add(splitPane, "Center");
    
  }
  
  int getSelectedRowCount() {
    return taskTable.getSelectedRowCount();
  }
  
  /**
   * The result has the selection's length, but paths ending in folder nodes are skipped, so the
   * trailing entries stay null.
   */
  TaskItem[] getSelectedGroups() {
    TreePath[] paths = ((TreeTableComponent)taskTable).getTree().getSelectionPaths();
    
    if (paths == null || paths.length == 0)
      return new TaskItem[0]; 
    
    int rowIndex = 0;
    TaskItem[] folders = new TaskItem[paths.length];
    
    for (TreePath currentPath : paths) {
      if (currentPath.getLastPathComponent() instanceof TaskNode) {
        folders[rowIndex] = ((TaskNode)currentPath.getLastPathComponent()).item;
        rowIndex++;
      } 
    } 
    
    return folders;
  }
  
  TaskNode[] getSelectedNodes() {
    TreePath[] paths = ((TreeTableComponent)taskTable).getTree().getSelectionPaths();
    
    if (paths == null || paths.length == 0)
      return new TaskNode[0]; 
    
    int rowIndex = 0;
    TaskNode[] nodes = new TaskNode[paths.length];
    
    for (TreePath currentPath : paths) {
      if (currentPath.getLastPathComponent() instanceof TaskNode) {
        nodes[rowIndex] = (TaskNode)currentPath.getLastPathComponent();
        rowIndex++;
      } 
    } 
    
    return nodes;
  }
  
  /**
   * Uses the lead selection path only; a folder row gives null.
   */
  TaskItem getSelectedGroup() {
    TreePath path = ((TreeTableComponent)taskTable).getTree().getSelectionPath();
    
    if (path == null || !(path.getLastPathComponent() instanceof TaskNode))
      return null; 
    
    return ((TaskNode)path.getLastPathComponent()).item;
  }
  
  /**
   * For a task row this returns the folder it sits under; any other row is itself taken as the
   * folder.
   */
  TreeNodeInfo getSelectedFolder() {
    TreePath path = ((TreeTableComponent)taskTable).getTree().getSelectionPath();
    if (path == null)
      return null; 
    if (path.getLastPathComponent() instanceof TaskNode) {
      TaskNode node = (TaskNode)path.getLastPathComponent();
      
      return node.getParentFolder();
    } 
    return (TreeNodeInfo)path.getLastPathComponent();
  }
  
  void handlePopup(MouseEvent evt) {
    if (evt.isPopupTrigger()) {
      Point pt = evt.getPoint();
      TaskItem selectedTask = null;
      
      if (evt.getComponent() == taskTable) {
        int row = taskTable.rowAtPoint(pt);
        
        // Right-clicking an unselected row selects it only while at most one row is selected, so
        // an existing multi-selection survives the popup.
        if (row != -1 && row != taskTable.getSelectedRow() && taskTable.getSelectedRowCount() <= 1) {
          ((TreeTableComponent)taskTable).getTree().setSelectionPath(((TreeTableComponent)taskTable).getTree().getPathForRow(row));
        } 
        
        if (row != -1) {
          TreePath path = ((TreeTableComponent)taskTable).getTree().getPathForRow(row);
          
          if (path != null && path.getLastPathComponent() instanceof TaskNode)
            selectedTask = ((TaskNode)path.getLastPathComponent()).item; 
        } 
      } else {
        selectedTask = getSelectedGroup();
      } 
      
      // A task with id 0 is passed to the menu as no task.
      if (selectedTask != null && selectedTask.getId() == 0)
        selectedTask = null; 
          
      actions.showPopupMenu(evt, selectedTask, taskTable.getSelectedRowCount());
    } 
  }
  
  void onDelete(ActionEvent evt) {
    deleteSelected();
  }
  
  private void deleteSelected() {
    // An open editor is cancelled, not committed, before deleting.
    if (taskTable.isEditing())
      taskTable.getCellEditor().cancelCellEditing(); 
    
    TreePath[] treePaths = ((TreeTableComponent)taskTable).getTree().getSelectionPaths();
    
    if (treePaths == null || treePaths.length == 0)
      return; 
    
    int rowIndex = 0;
    TaskItem[] tasks = new TaskItem[treePaths.length];
    
    for (TreePath currentPath : treePaths) {
      if (currentPath.getLastPathComponent() instanceof TaskNode) {
        TaskItem item = ((TaskNode)currentPath.getLastPathComponent()).item;
        
        // Read-only items and items with id 0 are skipped, so tasks may hold fewer entries than
        // rows selected.
        if (!item.isReadOnly() && item.getId() != 0) {
          tasks[rowIndex] = item;
          rowIndex++;
        } 
      } 
    } 
    
    // In grouping 1, if any selected task lies under a folder other than the root, the user
    // chooses in a dialog, and the method returns without the plain delete below.
    if (actions.getGroupByIndex() == 1) {
      boolean showWarning = false;
      
      for (TreePath currentPath : treePaths) {
        if (currentPath.getLastPathComponent() instanceof TaskNode && ((TaskNode)currentPath.getLastPathComponent()).getParentFolder() != treeModel.getRoot()) {
          showWarning = true;
          
          break;
        } 
      } 
      
      if (showWarning) {
        DeleteTaskDialog dialog = new DeleteTaskDialog(DialogUtils.getFrameForComponent(this), false, 1);
        final TreePath[] selectedPaths = treePaths;
        
        Runnable okRunnable = () -> {
          if (dialog.isConfirmed()) {
            // Scope 1 deletes the eligible tasks. Otherwise each selected task under a folder is
            // dispatched with a label built from its categories and folder name; rowTasks and
            // labels keep the index of selectedPaths, so rows that don't qualify stay null.
            if (dialog.deleteScope == 1) {
              this.actions.deleteTasks(tasks);
            } else {
              String[] labels = new String[selectedPaths.length];
              TaskItem[] rowTasks = new TaskItem[selectedPaths.length];
              
              for (int i = 0; i < selectedPaths.length; i++) {
                if (selectedPaths[i] != null && selectedPaths[i].getLastPathComponent() instanceof TaskNode) {
                  TaskNode node = (TaskNode)selectedPaths[i].getLastPathComponent();
                  
                  if (node.getParentFolder() != treeModel.getRoot()) {
                    rowTasks[i] = node.item;
                    labels[i] = TaskText.buildLabel(rowTasks[i].getCategories(), node.getParentFolder().toString());
                  } 
                } 
              } 
              
              this.actions.dispatchItems(rowTasks, labels, 13, this);
            } 
          }
        };
        
        dialog.showDialog(application.getDesktopExtensions().getGlassPaneParent(this), okRunnable, true);
        
        return;
      } 
    } 
    
    // Nothing is deleted when every selected row was read-only, had id 0 or was a folder.
    if (rowIndex > 0)
      actions.deleteTasks(tasks);
  }
  
  void onOpen(ActionEvent evt) {
    openSelected();
  }
  
  void onAssign(ActionEvent evt, boolean isSubtask) {
    // Closes any open menu before the detail opens.
    MenuSelectionManager.defaultManager().clearSelectedPath();
    
    int folderCode = -1;
    String folderLabel = null;
    
    // Grouping 1 passes the selected folder's name as a label. Grouping 5 looks that name up among
    // the selected folders and passes the first match's code. Without a match, -1 and null are
    // passed.
    if (actions.getGroupByIndex() == 1) {
      TreeNodeInfo folder = getSelectedFolder();
      
      if (folder != null && folder != treeModel.getRoot())
        folderLabel = folder.toString(); 
    } else if (actions.getGroupByIndex() == 5) {
      TreeNodeInfo folder = getSelectedFolder();
      
      if (folder != null && folder != treeModel.getRoot()) {
        String selectedFolderName = folder.toString();
        
        for (GroupFolderData folderData : actions.getSelectedFolders()) {
          if (Objects.equals(folderData.toString(), selectedFolderName)) {
            folderCode = folderData.getFolderCode();
            
            break;
          } 
        } 
      } 
    } 
    
    // Flag 1 opens the detail as a subtask, 0 as a plain task.
    actions.openTaskDetail(null, isSubtask ? (short)1 : (short)0, userInfo.getUserCode(), folderCode, null, folderLabel, false, false);
  }
  
  void openSelected() {
    actions.openTaskDetail(getSelectedGroup(), (short)0, userInfo.getUserCode(), -1, null, null, false, false);
  }
  
  /**
   * Catches up on a refresh that was deferred while the panel was hidden.
   */
  public void onShown(ComponentEvent evt, boolean selected) {
    if (selected && needsRefresh)
      reloadTasks(); 
    
    taskTable.requestFocusInWindow();
  }
  
  void onItemChanged(TaskItem item, boolean isNew, boolean force) {
    tableHeader.updateItem(item);
    
    if (force)
      onRefresh(RefreshType.NORMAL); 
  }
  
  public void onRefresh(RefreshType refreshType) {
    // A change to the custom field preferences only resets the detail pane.
    if (refreshType == RefreshType.UPDATEPREFCUSTOMFIELDS) {
      detailPanel.reset();
    } else {
      if (!isShowing()) {
        needsRefresh = true;
      } else {
        // Collapsed nodes are saved only on the event thread, since they are read from the live
        // tree.
        if (SwingUtilities.isEventDispatchThread())
          saveCollapsedNodes(); 
        
        reloadTasks();
      } 
    } 
  }
  
  private void saveCollapsedNodes() {
    if (!collapseNodesLoaded)
      return; 
    
    // One stored value per grouping; e.g. grouping 5 uses TaskCollapsedNodesLevel1-5.
    String key = "TaskCollapsedNodesLevel1-" + actions.getGroupByIndex();
    
    String collapsedNodes = ((TreeTableComponent)taskTable).getCollapsedNodes();
    userConfig.getUserProperties(StoreType.LOCALSTORE).setValue(null, key, collapsedNodes);
  }
  
  final void restoreCollapsedNodes() {
    collapseNodesLoaded = true;
    
    String key = "TaskCollapsedNodesLevel1-" + actions.getGroupByIndex();
    
    String collapsedNodes = userConfig.getUserProperties(StoreType.LOCALSTORE).getString(null, key, null);
    taskTable.setCollapsedNodes(treeModel.getRootNode(), collapsedNodes);
  }
  
  private void reloadTasks() {
    needsRefresh = false;
    
    // The selection is captured now so that TaskReloadTask can reselect the same tasks after
    // rebuilding.
    TaskItem[] selectedGroups = getSelectedGroups();
    
    // The wait cursor and status text are set only on the event thread and when no load is already
    // showing; the overlay is skipped while the module has pending tasks.
    if (SwingUtilities.isEventDispatchThread() && !loadingOverlay.isVisible()) {
      setCursor(Cursor.getPredefinedCursor(3));
      statusLabel.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Refreshing._Please_wait..."));
      
      if (!actions.hasPendingTasks())
        loadingOverlay.setVisible(true); 
    } 
    
    application.getThreadPool().invokeInBackground(new TaskReloadTask(this, selectedGroups));
  }
  
  final void updateStatus() {
    StringBuilder statusText = new StringBuilder();
    // E.g. 12 rows with 3 selected give "12 " plus the localized found text, then ten spaces, "3 "
    // and the selected text. The second part appears only when more than one row is selected.
    statusText.append(treeModel.getTaskCount()).append(' ').append(LocaleUtils.getText("Record(s)_found"));
    
    int selectedRowCount = taskTable.getSelectedRowCount();
    
    if (selectedRowCount > 1)
      statusText.append("          ").append(selectedRowCount).append(' ').append(LocaleUtils.getText("items_selected")); 
    
    statusLabel.setText(statusText.toString());
  }
  
  public void keyPressed(KeyEvent evt) {
    int keyCode = evt.getKeyCode();
    
    // A menu key deletes and Enter opens only when no cell input is active, so keys typed in an
    // editor are not treated as a delete, and Enter ends the edit (the table stores it).
    if (!taskTable.isInputActive() && PopupUtils.isMenuKey(keyCode)) {
      deleteSelected();
      evt.consume();
    } else if (keyCode == 10 && !taskTable.isInputActive()) {
      openSelected();
      evt.consume();
    } 
  }
  
  public void keyReleased(KeyEvent e) {}
  
  public void keyTyped(KeyEvent e) {}
  
  /**
   * Runs on every tree selection change: the detail pane first, then the toolbar and the status
   * line.
   */
  public void valueChanged(TreeSelectionEvent e) {
    updateDetail();
    
    actions.updateToolbarState();
    updateStatus();
  }
  
  /**
   * Called when the module closes (TaskModule.cleanup): the panel stops listening to its table,
   * and the detail pane drops the shown task, which also cancels a load still waiting for it.
   */
  void release() {
    taskTable.removeKeyListener(this);
    ((TreeTableComponent)taskTable).getTree().removeTreeSelectionListener(this);
    detailPanel.displayTask(null);
  }
  
  public TaskDetailPanel getDetailPanel() {
    return detailPanel;
  }
  
  public void updateDetail() {
    // A hidden detail pane is not loaded.
    if (getSplitPane().isDetailPaneVisible())
      detailPanel.displayTask(getSelectedGroup()); 
  }
  
  CollapsibleSplitPane getSplitPane() {
    return (CollapsibleSplitPane)this.splitPane;
  }
}
