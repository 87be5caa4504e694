// Stand-in for the host framework (com.uvc): a screen that can be refreshed.
package com.uvc.core;

public interface RefreshScreenInterface {

    enum RefreshType { ACCOUNTMAINTENANCE, NORMAL, RECONNECTNOTIFY, REFRESHCACHE, REFRESHUSERCACHE, TAGGEDSELECTIONUPDATE, TEMPORARY, UPDATEPREFCUSTOMFIELDS, UPDATEPREFFOLDERS, UPDATEPREFUSERCOLORS }

    void refreshScreen(RefreshType type, Object data);
}
