/*
 * Preference page that shows the current user's task folder editor, or a one-line notice when the
 * subscription check fails. initializeComponents chooses the content, and doOk and isModified()
 * pass through to the editor when it exists. parentDialog must be set before initializeComponents,
 * because both the editor and the orientation take it from there.
 */
package app.dashboard.pref;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.BasePanel;
import com.uvc.ui.icons.IconLoader;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.PluggablePanelInterface;

import java.awt.BorderLayout;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import folders.TaskFolderPanel;

import locale.LocaleResources;

public class TaskFoldersPreferencePanel extends AbstractPreferencePanel {
	
	/**
	 * Null until initializeComponents runs, and stays null when the subscription check fails; doOk
	 * and isModified() test for that.
	 */
	private	TaskFolderPanel	taskFoldersPanel;
	private final AbstractApplication application;
	private final RefreshScreenInterface screenRefresher;
	private final ResourceBundle bundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
	private JPanel headerPanel;
    private boolean modified;

	public TaskFoldersPreferencePanel(RefreshScreenInterface screenRefresher, AbstractApplication application)
	{
		modified = false;
		this.screenRefresher = screenRefresher;
		this.application = application;
	}

	private void layoutComponents()
	{
		headerPanel = new BasePanel();
		setLayout(new BorderLayout());
		add(headerPanel, "North");
	}

	protected void initializeComponents()
	{
		layoutComponents();
		// Only subscribed users get the editor, built for the current user's TASK folders.
		if(application.getUserPreferenceData().isSubscribedUser("GOLD1", false, null, null))
		{
			taskFoldersPanel = new TaskFolderPanel(application.getGlobalPool().getUserIDCode(), GroupFolderData.RecordType.TASK, screenRefresher, application);
			add(taskFoldersPanel, "Center");
			taskFoldersPanel.setParentDialog(parentDialog);
			} else
			{
			// The leading spaces indent the notice from the panel edge.
			JLabel message = new JLabel((new StringBuilder("    ")).append(bundle.getString("*Task_folders_are_only_available_to_UVC_Gold_subscribers.")).toString());
			add(message, "Center");
			}
		applyComponentOrientation(parentDialog.getComponentOrientation());
		validate();
	}

	public boolean doOk(boolean bShowSaveinfo)
	{
		if (!bInitialized)
			return true;
		if(taskFoldersPanel != null)
			saveWaitObj = taskFoldersPanel.save(bShowSaveinfo);
		return true;       
	}

	public boolean isModified()
	{
		// Before initialization or without the editor, nothing counts as changed.
		if(bInitialized && taskFoldersPanel != null)
			return taskFoldersPanel.isModified();
		else
			return false;
	}

	
	public String getTitle()
	{
		return bundle.getString("Task\\Task_Folders");
	}

	public boolean isModified(int select)
	{
		// Only selector 1 returns the flag; any other value gives false.
		if(select == 1)
			return modified;
		else
			return false;
	}

	public ImageIcon getIcon(PluggablePanelInterface.IconType size)
	{
		// Only the large size has an icon, looked up by name; other sizes get null.
		if(size == PluggablePanelInterface.IconType.LARGE)
			return IconLoader.getIcon("SpecialViewTaskIcon");
		else
			return null;
	}

}
