/*
 * Reloads the panel's group folders and users in run, then in runSwingUpdate rebuilds the tree,
 * fills the user combo and fills the profile combo with folders, calling the callback last.
 * runSwingUpdate reads the groupFolders list that run stores on the panel, so run must come first.
 */
package app.task;

import com.uvc.Callback;
import com.uvc.data.GroupFolderData;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.ListComboModel;

import java.util.ArrayList;

class FolderRefreshTask implements BackgroundTask
{
  final Callback callback;
  final TicketModulePanel panel;

  FolderRefreshTask(TicketModulePanel context, Callback callback)
  {
  	this.panel = context;
  	this.callback = callback;
  }

  @Override
  public void run()
  {
		this.panel.groupFolders = this.panel.preferenceData.getGroupFolders();
		this.panel.loadUsers();
  }

  public void runSwingUpdate()
  {
		this.panel.rebuildTree();

		this.panel.userCombo.setModel(new ListComboModel(this.panel.users));

		ArrayList folders = new ArrayList();
		for (GroupFolderData parentFolder : this.panel.groupFolders)
		{
			// Only folders with parent code 0 start an entry, and each is followed by the folders
			// whose parent code equals its folder code.
			if (parentFolder.getParentCode() != 0)
				continue;
			folders.add(parentFolder);

			// Sub folders are listed indented under their parent
			for (GroupFolderData childFolder : this.panel.groupFolders)
			{
				if (childFolder.getParentCode() != parentFolder.getFolderCode())
					continue;
				// The indent goes on a new GroupFolderData built from the child, not on the child
				// held in panel.groupFolders.
				childFolder = new GroupFolderData(childFolder);
				childFolder.setDescription("     " + childFolder.getDescription());
				folders.add(childFolder);
			}
		}
		this.panel.profileCombo.setModel(new ListComboModel(folders));
		this.callback.done();
  }
}
