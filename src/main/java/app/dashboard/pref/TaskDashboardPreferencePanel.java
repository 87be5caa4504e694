/*
 * Builds the dashboard's task preference page: a checkbox tree of each user's task folders, a
 * strip of six view-filter toggle buttons, and an assigned-owner checkbox. All three are read from
 * and written back to the remote user preference store. initializeComponents lays out the
 * components, fills the tree from the module's users and folders, and restores the saved view and
 * owner setting. While the dialog is open, actionPerformed keeps one filter index current. doOk
 * gathers the checked folders, saves them, writes the view setting if it changed and asks the
 * dashboard view to refresh; parentDialog must be set before initializeComponents, which reads its
 * orientation.
 */
package app.dashboard.pref;

import common.EventRegistry;
import common.TaskTree;
import shared.FolderTreeUtils;

import app.task.DashboardTaskView;
import app.task.TaskModule;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.Workspace;
import com.uvc.ui.BasePanel;
import com.uvc.gui.SectionTitle;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.ButtonStripHandlerInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;

import locale.LocaleResources;

public class TaskDashboardPreferencePanel extends AbstractPreferencePanel implements ActionListener
{

	private final AbstractApplication	application;
	private final TaskModule			dataModel;
	private	final EventRegistry userPrefsProvider;
	private final DashboardTaskView screenRefresher;
	private JCheckBox assignedOwnerBox;
	private	AbstractButton[] filterButtons;
	/**
	 * Mirrors the checkbox; doOk compares it with savedAssignedOwner, the value read from
	 * preferences.
	 */
	private	boolean assignedOwnerSelected;
	private	boolean savedAssignedOwner;
	/**
	 * Index into filterButtons of the chosen view; savedViewIndex keeps the value read from
	 * preferences so doOk can skip writing when nothing changed.
	 */
	private	int selectedViewIndex;
	private	int savedViewIndex;
	/**
	 * Read once at construction; loadTree uses it to find the user's own task folder, which is the
	 * default checked folder.
	 */
	private	final int userIdCode;
	private final ResourceBundle bundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
	private boolean modified;
	private TaskTree taskTree;
	private JScrollPane treeScroll;
	private JPanel typePanel;

	public TaskDashboardPreferencePanel(TaskModule dataModel, DashboardTaskView screenRefresher, EventRegistry userPrefsProvider, AbstractApplication application)
	{
		modified = false;
		this.dataModel = dataModel;
		this.screenRefresher =screenRefresher;
		this.userPrefsProvider = userPrefsProvider;
		this.application = application;
		userIdCode = this.application.getGlobalPool().getUserIDCode();
		}

	private void layoutComponents()
	{
		treeScroll = new JScrollPane();
		typePanel = new BasePanel();
		// A Workspace serves as the checkbox; initializeComponents casts it back to set its
		// localized label.
		assignedOwnerBox = new Workspace();
		setLayout(new GridBagLayout());
		GridBagConstraints gridbagconstraints = new GridBagConstraints();
		gridbagconstraints.gridx = 0;
		// The tree goes in a row below the type panel (row 1) and takes all spare space in both
		// directions; fill 1 is BOTH.
		gridbagconstraints.gridy = 8;
		gridbagconstraints.fill = 1;
		gridbagconstraints.weightx = 1.0D;
		gridbagconstraints.weighty = 1.0D;
		gridbagconstraints.insets = new Insets(10, 10, 10, 10);
		add(treeScroll, gridbagconstraints);
		typePanel.setLayout(new BorderLayout(0, 5));
		// The checkbox sits at the bottom of the type panel. createFilterButtons later adds the
		// button strip with no constraint, which BorderLayout places in the centre.
		typePanel.add(assignedOwnerBox, "South");
		GridBagConstraints typePanelConstraints = new GridBagConstraints();
		typePanelConstraints.gridx = 0;
		typePanelConstraints.gridy = 1;
		typePanelConstraints.gridwidth = GridBagConstraints.REMAINDER;
		typePanelConstraints.fill = GridBagConstraints.HORIZONTAL;
		typePanelConstraints.weightx = 1.0D;
		typePanelConstraints.insets = new Insets(10, 10, 0, 10);
		add(typePanel, typePanelConstraints);
		}

	protected void initializeComponents()
	{
		// Must run first, since it creates the scroll pane, type panel and checkbox that every
		// later step uses.
		layoutComponents();
		(new SectionTitle(false, "Resources/Task/LocaleInfo", "Show_Live_Tasks_for")).attachTo(treeScroll);
		((Workspace)assignedOwnerBox).setLocalizedText("Resources/Task/LocaleInfo", "Assigned_Owner");
		assignedOwnerBox.putClientProperty("JComponent.sizeVariant", "small");
		taskTree=new TaskTree("Task", treeScroll);
		treeScroll.setViewportView(taskTree);
		taskTree.setModuleHost(application);
		// The tree is filled before the buttons are made; createFilterButtons then restores the
		// saved view and owner flag.
		loadTree();
		createFilterButtons();
		typePanel.setBorder(new TitledBorder(com.uvc.style.Borders.createGroupBorder(), LocaleUtils.getString("Resources/Task/LocaleInfo", "Type")));
		// Applied last so that every component added above, including the button strip, takes the
		// dialog's orientation.
		applyComponentOrientation(parentDialog.getComponentOrientation());
		validate();
		}

	private void createFilterButtons()
		{
		BasePanel panel = new BasePanel();
		panel.setLayout(new GridLayout(1, 0));
		// True for left-to-right; the two trailing position flags given to the first and last
		// buttons swap with it.
		boolean flag = parentDialog.getComponentOrientation().isLeftToRight();
		ButtonStripHandlerInterface buttonstriphandlerinterface = SwingPluggableExtensions.getButtonStripHandler();
		JComponent jcomponent = buttonstriphandlerinterface.createButtonStrip();
		// With no plugged-in strip, the fallback panel is one GridLayout row with a column per
		// button.
		if (jcomponent == null)
			jcomponent = panel;
		typePanel.add(jcomponent, 0);
		filterButtons = new AbstractButton[6];
		filterButtons[0] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "Active_tasks", null, flag, !flag, this, true, true);
		filterButtons[1] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "All_tasks", null, false, false, this, true, true);
		filterButtons[2] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "Active_+_On_hold", null, false, false, this, true, true);
		filterButtons[3] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "Next_7_days", null, false, false, this, true, true);
		filterButtons[4] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "Overdue_tasks", null, false, false, this, true, true);
		filterButtons[5] = buttonstriphandlerinterface.createToggleButton("Resources/Task/LocaleInfo", "Completed_tasks", null, !flag, flag, this, true, true);
		// a plugged-in strip does not mirror itself for right-to-left layouts
		if (!flag && jcomponent!=panel)
			{
			for (int i = filterButtons.length - 1; i >= 0; i--)
				jcomponent.add(filterButtons[i]);

			} else
			{
			// Otherwise buttons go in array order; a GridLayout panel follows the orientation
			// applied in initializeComponents, so it needs no reversal.
			AbstractButton buttons[] = filterButtons;
			int j = buttons.length;
			for (int k = 0; k < j; k++)
			{
				AbstractButton button = buttons[k];
				jcomponent.add(button);
				}

			}
		filterButtons[0].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewActiveTasks"));
		filterButtons[1].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewAllTasks"));
		filterButtons[2].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewActiveOnHold"));
		filterButtons[3].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewNext7Days"));
		filterButtons[4].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewOverdueTasks"));
		filterButtons[5].setToolTipText(com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewCompletedTasks"));
		// The stored value is "view,owner". With nothing stored, the default "0,1,1,1" gives view
		// 0 (Active tasks) with the owner box checked; fields past the second are not read here.
		String parts[]=StringUtils.split(userPrefsProvider.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).getProperty(null, "DashboardTaskViewType", "0,1,1,1"), ',');
		if (parts.length > 0)
			savedViewIndex = selectedViewIndex = NumberUtils.parseInt(parts[0], 0);
		if(parts.length > 1)
			savedAssignedOwner = assignedOwnerSelected = parts[1].length() > 0 && parts[1].equals("1");
		assignedOwnerBox.setSelected(assignedOwnerSelected);
		// The saved index is a filterButtons index (actionPerformed stores it so), also for a
		// reversed right-to-left strip; an index outside 0 to 5 throws.
		AbstractButton savedViewButton = filterButtons[selectedViewIndex];
		// setSelected fires no ActionEvent, so actionPerformed does not run and selectedViewIndex
		// stays at the saved value.
		if (!savedViewButton.isSelected())
			savedViewButton.setSelected(true);
		}

	/**
	 * Rebuilds the tree from scratch: the root's children are cleared, one group node is added per
	 * user that has task folders, and the saved folder selection is applied as check marks.
	 */
	void loadTree()
		{
		// The users' order here sets the order of user nodes under the root.
		UserInfoData users[] = new UserInfoData[dataModel.getUsers().size()];
		dataModel.getUsers().toArray(users);
		List allFolders = dataModel.getAllFolders();
		// With nothing stored, the user's own task folder is ticked, the folder the dashboard then
		// shows (LoadDashboardTask).
		GroupFolderData searchFolderData = dataModel.findFolder(userIdCode, GroupFolderData.RecordType.TASK);
		GroupFolderData selectedFolders[] = FolderTreeUtils.loadCheckedFolders(searchFolderData, allFolders, userPrefsProvider.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE),"SelectedDashboardTaskFolders");
		CheckTreeNode allTreeNode = taskTree.getRootNode();
		allTreeNode.removeAllChildren();
		CheckTreeNode treeRootNode = allTreeNode;
		for(UserInfoData userinfodata : users)
		{
			CheckTreeNode userNode = new CheckTreeNode(userinfodata, userinfodata.getColor(), userinfodata.getTextColor(), userinfodata.getIcon());
			userNode.setGroupNode(true);
			userNode.setTextColor(null);
			CheckTreeNode treeTasksNode = new CheckTreeNode(LocaleUtils.getString("Resources/LocaleInfo", "Project_Tasks"), null, null, new ImageIcon(getClass().getResource("/Icons/Project16.png")));
			treeTasksNode.setNodeType(12);
			List nodeList = new ArrayList();
			List treeNodes =new ArrayList();
			for(Iterator iterator = allFolders.iterator(); iterator.hasNext();)
			{
				GroupFolderData folder = (GroupFolderData)iterator.next();
				// Folders of other users are skipped, so the full folder list is scanned once per
				// user.
				if(folder.getUserCode() != userinfodata.getUserCode())
					continue;
				// Default folders of the assigned-task and task types go straight under the user;
				// default folders of any other type get no node.
				if(folder instanceof GroupFolderData.DefaultGroupFolderData)
				{
					CheckTreeNode defaultNode = null;
					if(folder.getRecordType()==GroupFolderData.RecordType.ASSIGNEDTASK)
					{
						defaultNode = new CheckTreeNode(folder, folder.getColor(), null, folder.getIcon());
						userNode.add(defaultNode);
					} else
					if(folder.getRecordType()==GroupFolderData.RecordType.TASK)
					{
						defaultNode = new CheckTreeNode(folder, folder.getColor(), null, folder.getIcon());
						userNode.add(defaultNode);
					}
					if(defaultNode != null)
					{
						defaultNode.setNodeType(0);
						treeNodes.add(defaultNode);
					}
				} else
				{
					// Every custom folder, of any type, joins treeNodes, so it can serve as a
					// parent for attachToParent and be checked below.
					CheckTreeNode folderNode = new CheckTreeNode(folder, folder.getColor(), null, folder.getIcon());
					folderNode.setNodeType(0);
					treeNodes.add(folderNode);
					// Top-level custom folders are attached now, but only for the TASK type; child
					// folders wait until all of this user's nodes exist so attachToParent can find
					// their parents.
					if(folder.getParentCode() == 0)
					{
						if(folder.getRecordType()==GroupFolderData.RecordType.TASK)
							userNode.add(folderNode);
					} else
					{
						nodeList.add(folderNode);
						}
					}
				}

			// Each child folder is placed by attachToParent, given this user's nodes and the
			// Project Tasks node; that node is kept only if it ends up with children.
			for(Iterator iterator1 = nodeList.iterator(); iterator1.hasNext();)
				FolderTreeUtils.attachToParent((CheckTreeNode)iterator1.next(), treeNodes, userNode, userNode, treeTasksNode);

			// Check state is restored after insertion so nodes placed by attachToParent are covered as
			// well.
			for(Iterator iterator2 = treeNodes.iterator(); iterator2.hasNext();)
			{
				CheckTreeNode node = (CheckTreeNode)iterator2.next();
				if(FolderTreeUtils.containsFolder(selectedFolders, (GroupFolderData)node.getUserObject()))
					node.setChecked(true);
				}

			// Sorting runs after all children are added. Project Tasks is sorted on its own and
			// appended afterwards, so it ends up last under the user.
			CheckTreeNode.sortChildren(userNode);
			if(!treeTasksNode.isLeaf())
			{
				CheckTreeNode.sortChildren(treeTasksNode);
				userNode.add(treeTasksNode);
				}
			// A user with no folder nodes is left out of the tree.
			if(!userNode.isLeaf())
				treeRootNode.add(userNode);
				}
		// A new model is set so the tree shows the rebuilt root, then every row is expanded.
		taskTree.setModel(new DefaultTreeModel(treeRootNode));
		taskTree.expandAll();
		}

	@Override
	public boolean doOk(boolean save)
	{
		// Before initializeComponents there is no tree to read, so nothing is saved and the dialog
		// may still close.
		if (!bInitialized)
			return true;

		ArrayList<GroupFolderData> selectedFolders=new ArrayList<GroupFolderData>();
		CheckTreeNode treeNode;
		// Depth-first walk over all nodes. User nodes hold user data and Project Tasks holds text,
		// so the instanceof test keeps only folder nodes.
		for (Enumeration<?> e = taskTree.getRootNode().depthFirstEnumeration(); e.hasMoreElements();)
		  	if((treeNode = (CheckTreeNode)e.nextElement()).isChecked() && (treeNode.getUserObject() instanceof GroupFolderData))
		  		selectedFolders.add((GroupFolderData)treeNode.getUserObject());
		// The folder selection is written on every OK, whether or not it changed.
		taskTree.saveSelectedFolders(selectedFolders.toArray(new GroupFolderData[selectedFolders.size()]), userPrefsProvider.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE), "SelectedDashboardTaskFolders");
		assignedOwnerSelected = assignedOwnerBox.isSelected();
		// Written only when the index or the owner flag differs from what was read; for example,
		// view 3 with the owner box unchecked is stored as "3,0".
		if(selectedViewIndex != savedViewIndex || savedAssignedOwner != assignedOwnerSelected)
			userPrefsProvider.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE).setProperty(null, "DashboardTaskViewType", (new StringBuilder(Integer.toString(selectedViewIndex))).append(',').append(assignedOwnerSelected ? "1" : "0").toString());
		// The dashboard view is told to refresh its folders on every OK.
		screenRefresher.refreshScreen(RefreshScreenInterface.RefreshType.UPDATEPREFFOLDERS, null);
		return true;
		}

	public String getTitle()
	{
		return bundle.getString("Dashboard\\Task_Options");
	}

	public boolean isModified(int select)
	{
		// Only selector 1 reports the flag; any other value yields false.
		if(select == 1)
			return modified;
		else
			return false;
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		e.getActionCommand();
		// Clicking the already-selected toggle unselects it, so it is selected again and the index
		// is kept; clicking another toggle records its index. Events from other sources change
		// nothing.
		for(int i = 0; i < filterButtons.length; i++)
			if(e.getSource() == filterButtons[i])
			{
				if(!filterButtons[i].isSelected())
					filterButtons[i].setSelected(true);
				else
					selectedViewIndex = i;
				return;
			}

	}

	public ImageIcon getIcon(PluggablePanelInterface.IconType size)
	{
		// Only the large size has an icon, loaded from the classpath on each call; other sizes get
		// null.
		if(size == PluggablePanelInterface.IconType.LARGE)
			return new ImageIcon(getClass().getResource("/Icons/Preferences32.png"));
		else
			return null;
	}

}
