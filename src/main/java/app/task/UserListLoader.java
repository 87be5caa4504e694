/*
 * Refills the task panel's user combo. run builds the user list off the Swing thread, and
 * runSwingUpdate puts it into the combo, keeping the previous selection or else choosing the first
 * user with folders. It then rebuilds the module tree and applies the selection once. The panel's
 * populating flag is held from the start of run to the end of the refill, so combo events fired
 * meanwhile are ignored.
 */
package app.task;

import com.uvc.data.UserInfoData;
import com.uvc.ui.BackgroundTask;

import java.util.ArrayList;

class UserListLoader implements BackgroundTask
{
    final TaskModulePanel panel;
    private ArrayList loadedUsers;


    UserListLoader ( TaskModulePanel panel )
    {
        this.panel = panel;
    }


    @Override
    public void run ( )
    {
        // Set before the list is built and cleared only at the end of runSwingUpdate.
        this.panel.populating = true;

        // get users
        this.loadedUsers = this.panel.owner.buildUserList ( );
    }


    @Override
    public void runSwingUpdate ( )
    {
        // remember user selection
        UserInfoData selected = ( UserInfoData ) this.panel.userCombo
                .getSelectedItem ( );
        // With no current selection, users whose folder collection is empty are passed over.
        if ( selected == null )
        {
            // select first user in list that has folders
            for ( UserInfoData uid : this.panel.owner.getUserInfos ( ) )
            {
                ArrayList folders = this.panel.owner.collectFolders ( uid
                        .getUserCode ( ), true, true, false );
                if ( folders.isEmpty ( ) )
                {
                    continue;
                }

                selected = uid;
                break;
            }
        }

        int selIdx = -1;

        // update list
        this.panel.userCombo.removeAllItems ( );
        for ( Object loadedUser : this.loadedUsers )
        {
            UserInfoData u = ( UserInfoData ) loadedUser;
            if ( selected != null
                    && selected.getUserCode ( ) == u.getUserCode ( ) )
            {
                // Read before addItem, so the count equals the new item's index.
                selIdx = this.panel.userCombo.getItemCount ( );
            }

            this.panel.userCombo.addItem ( u );
        }

        // The tree is rebuilt after the combo is refilled and before the selection is restored.
        this.panel.owner.rebuildTree ( );

        // update selection
        if ( selIdx != -1 )
        {
            this.panel.userCombo.setSelectedIndex ( selIdx );
        }

        this.panel.populating = false;

        this.panel.owner.setCursor ( null ); // reset cursor
        // The selection is applied once, with false, after populating is cleared.
        this.panel.applySelection ( false );
    }
}
