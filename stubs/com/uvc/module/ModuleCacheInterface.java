// Stand-in for the host framework (com.uvc): a module whose data other modules can read.
package com.uvc.module;

import java.util.List;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;

public interface ModuleCacheInterface {

    /** Chooses the users and folders whose data the module type shows. */
    void setModuleSelectedUsers(ModuleType moduleType, UserInfoData[] users, GroupFolderData[] folders);

    /** The module's items for the module type; callback is told when data loaded later changes. */
    List getModuleDataVector(ModuleType moduleType, Object key, RefreshScreenInterface callback);

    /** Sets the search the module type's data is filtered with. */
    void setModuleSearchCriteria(ModuleType moduleType, Object criteria);

    /** Whether the item matches the module type's current search. */
    boolean isDataFound(ModuleType moduleType, Object itemData);
}
