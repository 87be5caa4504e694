/*
 * Carries the user, folder and project lists that TaskFolderTree gathered into the background. run
 * applies them to the module, passes the project owners and folders to every cache handler under
 * the TASK type, then saves the folder selection and the tree state. runSwingUpdate then updates
 * the title and refreshes the screen with TAGGEDSELECTIONUPDATE.
 */
package app.task;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.ui.BackgroundTask;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;

class TaskSelectionUpdate implements BackgroundTask
{
    final ArrayList users;
    final ArrayList folders;
    final PropertyChangeEvent ev;
    final ArrayList projects;
    final TaskFolderTree tree;


    TaskSelectionUpdate ( TaskFolderTree tree, ArrayList users, ArrayList folders, PropertyChangeEvent ev,
            ArrayList projects )
    {
        this.tree = tree;
        this.users = users;
        this.folders = folders;
        this.ev = ev;
        this.projects = projects;
    }


    @Override
    public void run ( )
    {
        // The event's new value, the tick state, is cast to Boolean and passed on with the lists.
        this.tree.owner.updateUsers ( this.users, this.folders, ( Boolean ) this.ev.getNewValue ( ) );
        // Of the handlers in group 5, only those implementing ModuleCacheInterface receive the
        // selection. Each gets project owners rather than the ticked users.
        for ( ModuleItemHandlerInterface handler : this.tree.owner.moduleHost
                .getModuleItemHandlers ( 5 ) )
        {
            if ( handler instanceof ModuleCacheInterface )
            {
                ( ( ModuleCacheInterface ) handler ).setModuleSelectedUsers (
                        ModuleType.TASK,
                        ( UserInfoData[] ) this.projects.toArray ( new UserInfoData [ this.projects.size ( ) ] ),
                        ( GroupFolderData[] ) this.folders.toArray ( new GroupFolderData [ this.folders.size ( ) ] ) );
            }
        }

        // The selection is persisted before the tree state is written to the module's preferences.
        this.tree.owner.saveSelectedFolders ( );
        this.tree.saveState ( this.tree.owner.preferences, "" );
    }


    @Override
    public void runSwingUpdate ( )
    {
        this.tree.owner.eventForwarder.updateTitle ( );
        this.tree.owner.refreshScreen ( RefreshType.TAGGEDSELECTIONUPDATE, null );
    }
}
