/*
 * Hosts the task module under a toolbar with a user combo and keeps the combo's user list current.
 * Picking a user in the combo calls owner.setCurrentUser. The populating flag makes
 * actionPerformed ignore combo events while code, not the user, changes the list or the selection.
 * User lists are reloaded through UserListLoader on the application pool: at once when a refresh
 * arrives while the panel is showing, or deferred through needsReload until it is next shown.
 */
package app.task;

import com.uvc.core.AbstractApplication;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.UserInfoData;
import com.uvc.ui.BasePanel;
import com.uvc.gui.UserComboBox;
import com.uvc.gui.toolbar.ModuleToolbar;
import com.uvc.services.GlobalPoolInterface;

import pool.client.JavaGlobalPool;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class TaskModulePanel extends BasePanel implements RefreshScreenInterface, ActionListener,
        ComponentListener
{
    private final GlobalPoolInterface globalPool;

    final TaskModule owner;

    final ModuleToolbar toolbar;
    final UserComboBox userCombo;

    private boolean needsReload;

    /**
     * True while code fills or sets the combo. selectUser and UserListLoader set it, and
     * actionPerformed returns early while it holds.
     */
    boolean populating = false;

    private final AbstractApplication application;

    private final Frame parentFrame;


    public TaskModulePanel ( Frame parentFrame, GlobalPoolInterface globalPool, TaskModule owner, AbstractApplication application )
    {
        super ( true );
        // The BorderLayout is installed before the toolbar and module are added, so their NORTH
        // and CENTER constraints apply.
        this.initLayout ( );

        this.globalPool = globalPool;
        this.parentFrame = parentFrame;
        this.owner = owner;
        this.application = application;
        this.needsReload = true;

        // create toolbar
        this.toolbar = new ModuleToolbar ( );
        this.userCombo = this.toolbar.getUserCombo ( );

        // add components to toolbar and panel
        this.toolbar.add ( this.userCombo, BorderLayout.CENTER );

        this.add ( this.toolbar, BorderLayout.NORTH );
        this.add ( owner, BorderLayout.CENTER );

        // The module builds its own controls around the same combo.
        owner.buildPanelControls ( this.toolbar.getUserCombo ( ) );

        // add listeners
        this.userCombo.setActionCommand ( "UserComboAction" );
        this.userCombo.addActionListener ( this );
    }


    public void initialize ( )
    {
    }


    private void reloadUsers ( )
    {
        // Cleared before the loader starts, so a refresh that arrives while the panel is hidden
        // marks it again.
        this.needsReload = false;
        this.owner.setCursor ( Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR ) );
        this.application.getThreadPool ( ).invokeInBackground ( new UserListLoader ( this ) );
    }


    private void initLayout ( )
    {
        this.setLayout ( new BorderLayout ( ) );
    }


    @Override
    public void actionPerformed ( ActionEvent e )
    {
        if ( e.getActionCommand ( ) == "UserComboAction" )
        {
            if ( this.populating )
            {
                return;
            }

            this.applySelection ( true );
        }
    }


    final void applySelection ( boolean refreshPermissions )
    {
        UserInfoData userInfoData = ( UserInfoData ) this.userCombo.getSelectedItem ( );

        // An empty combo selects nothing, and the current user is left unchanged.
        if ( userInfoData == null )
        {
            return;
        }

        this.owner.setCurrentUser ( userInfoData, refreshPermissions );
    }


    public void selectUser ( UserInfoData userInfoData, boolean refreshPermissions )
    {
        if ( userInfoData != null )
        {
            this.populating = true;
            // Setting the item fires the combo's action. populating suppresses it, and
            // applySelection then runs once with the caller's flag.
            this.userCombo.setSelectedItem ( userInfoData );
            this.populating = false;
            this.applySelection ( refreshPermissions );
        }
    }


    @Override
    public void refreshScreen ( RefreshType screenRefreshCode, Object parameters )
    {
        // A hidden panel only records that a reload is due. A showing one reloads now.
        if ( !this.isShowing ( ) )
        {
            this.needsReload = true;
        }
        else
        {
            this.reloadUsers ( );
        }
    }


    @Override
    public void componentShown ( ComponentEvent e )
    {
        if ( !this.isShowing ( ) )
        {
            return;
        }

        this.application.modulePanelShown ( this );

        // A disconnected pool that is not working offline is reconnected, and no reload happens on
        // this show. Otherwise the event is forwarded with whether the data is current, and any
        // deferred reload runs.
        if ( this.globalPool.isDisconnected ( ) && !this.globalPool.isWorkingOffline ( ) )
        {
            ( ( JavaGlobalPool ) this.globalPool ).getConnectionManager ( ).reconnect ( true );
        }
        else
        {
            this.owner.forwardComponentEvent ( e, !this.needsReload );
            if ( this.needsReload )
            {
                this.reloadUsers ( );
            }
        }
    }


    @Override
    public void componentHidden ( ComponentEvent e )
    {
    }


    @Override
    public void componentMoved ( ComponentEvent e )
    {
    }


    @Override
    public void componentResized ( ComponentEvent e )
    {
    }
}
