// Stand-in for the host framework (com.uvc): the signed-in user's account, preference and folder data.
package com.uvc.services;

import java.awt.Component;

import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.UserInfoData;
import com.uvc.utils.PreferenceProperties;

public interface UserPreferenceDataInterface {

    enum StoreType { LOCALSTORE, REMOTESTORE }

    /** The user's properties kept on this computer (LOCALSTORE) or on the server (REMOTESTORE). */
    PreferenceProperties getUserProperties(StoreType type);

    CategoryData[] getCategoryData(CategoryData.ViewType type);

    /** The custom-field templates of a module (1 task, 5 project) of an owner. */
    String[] getModuleCustomFieldsTemplates(int module, int ownerUserCode);

    /**
     * Whether the user has the paid subscription; when not and showMessage is set, the user is told
     * with message (or a default text) over parent.
     */
    boolean isSubscribedUser(String product, boolean showMessage, String message, Component parent);

    /** Whether the user's storage has room for size more bytes of the module's items. */
    boolean checkAvailableSpace(int module, int size, boolean showMessage, boolean update);

    /** The custom folders of the type that the user may see (own and shared with the user). */
    GroupFolderData[] getGroupFolderData(GroupFolderData.RecordType type, boolean ownOnly);

    /** The default folder (code 0) of the type of a user, with the given access. */
    GroupFolderData getDefaultFolder(GroupFolderData.RecordType type, int userCode, int accessType);

    int getCompanyCode();

    UserInfoData getMyUserInfoData();
}
