// Stand-in for the host framework (com.uvc): the signed-in user's preference data, answered from the server replacement (users, folders, categories, properties, templates) and the stand-in's own settings.
package com.uvc.services;

import java.awt.Color;
import java.awt.Component;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import javax.swing.JOptionPane;

import com.uvc.data.CategoryData;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.data.UserColorsAndSettingsData;
import com.uvc.data.UserInfoData;
import com.uvc.server.LocalServer;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.PreferenceProperties;

public class UserPreferenceData implements UserPreferenceDataInterface {

    /** Setting: the storage quota of a user's items in bytes; unset means no limit. */
    public static final String QUOTA_PROPERTY = "uvc.quota.bytes";

    private static final String TASK_BUNDLE = "Resources/Task/LocaleInfo";

    private GlobalPoolInterface globalPool;
    private LocalServer server;
    private final Set<String> subscriptions = new HashSet<>();
    private PreferenceProperties localStore;
    private PreferenceProperties remoteStore;

    /** The data of the session's user; the session connects it to its pool and server (see connect). */
    public UserPreferenceData() {
    }

    /** Called by the session that is given this data: the user is the pool's, the data comes from server. */
    public synchronized void connect(GlobalPoolInterface globalPool, LocalServer server) {
        this.globalPool = globalPool;
        this.server = server;
        this.localStore = null;
        this.remoteStore = null;
    }

    /** The server replacement the data comes from. */
    protected LocalServer getServer() {
        if (server == null)
            throw new IllegalStateException("The preference data is not connected to a session");
        return server;
    }

    private int me() {
        if (globalPool == null)
            throw new IllegalStateException("The preference data is not connected to a session");
        return globalPool.getUserIDCode();
    }

    public synchronized PreferenceProperties getUserProperties(StoreType type) {
        if (type == StoreType.LOCALSTORE) {
            if (localStore == null)
                localStore = new PreferenceProperties(getServer(), me(), "LOCAL");
            return localStore;
        }
        if (remoteStore == null)
            remoteStore = new PreferenceProperties(getServer(), me(), "REMOTE");
        return remoteStore;
    }

    public CategoryData[] getCategoryData(CategoryData.ViewType type) {
        List<CategoryData> list = new ArrayList<>();
        for (LocalServer.CategoryRow row : getServer().listCategories(me()))
            list.add(new CategoryData(row.name, parseColor(row.color)));
        return list.toArray(new CategoryData[0]);
    }

    private static Color parseColor(String text) {
        if (text == null || text.trim().length() == 0)
            return null;
        try {
            return Color.decode(text.trim());
        }
        catch (NumberFormatException e) {
            throw new IllegalStateException("Not a colour: " + text, e);
        }
    }

    private static String formatColor(Color c) {
        return c == null ? "" : String.format("#%06x", c.getRGB() & 0xffffff);
    }

    public String[] getModuleCustomFieldsTemplates(int module, int ownerUserCode) {
        return getServer().getCustomFieldTemplates(module, ownerUserCode);
    }

    /** Whether the user has the product; only setSubscribed grants one. */
    public boolean isSubscribedUser(String product, boolean showMessage, String message, Component parent) {
        boolean subscribed;
        synchronized (subscriptions) {
            subscribed = subscriptions.contains(product);
        }
        if (!subscribed && showMessage) {
            JOptionPane.showMessageDialog(parent, message != null ? message
                    : LocaleUtils.getString("Resources/LocaleInfo", "This_feature_is_only_available_in_the_UVC_Gold_Edition."));
        }
        return subscribed;
    }

    /** Grants or withdraws a product subscription of this user. */
    public void setSubscribed(String product, boolean subscribed) {
        synchronized (subscriptions) {
            if (subscribed)
                subscriptions.add(product);
            else
                subscriptions.remove(product);
        }
    }

    /** Room is left when no quota is set, or the user's task texts plus size stay within it. */
    public boolean checkAvailableSpace(int module, int size, boolean showMessage, boolean update) {
        String quotaText = System.getProperty(QUOTA_PROPERTY);
        if (quotaText == null)
            return true;
        long quota = Long.parseLong(quotaText.trim());
        long used;
        try {
            Object v = getServer().query("SELECT COALESCE(SUM(COALESCE(LENGTH(Subject), 0) + COALESCE(LENGTH(Notes), 0)), 0)"
                    + " FROM Task WHERE UserCode = ?", me()).get(0)[0];
            used = ((Number) v).longValue();
        }
        catch (SQLException e) {
            throw new IllegalStateException("Cannot read the used space: " + e.getMessage(), e);
        }
        boolean room = used + Math.max(size, 0) <= quota;
        if (!room && showMessage) {
            JOptionPane.showMessageDialog(null,
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "AccountMaintenaceAvailableResourceWarning"));
        }
        return room;
    }

    private static String serverType(RecordType type) {
        switch (type) {
            case TASK:
                return LocalServer.TASK;
            case ASSIGNEDTASK:
                return LocalServer.ASSIGNEDTASK;
            case PROJECT:
                return LocalServer.PROJECT;
            default:
                return LocalServer.TICKET;
        }
    }

    private static GroupFolderData toFolder(LocalServer.FolderRow row, RecordType type) {
        GroupFolderData f = new GroupFolderData(row.code, row.ownerUser, row.parentCode, row.description, row.index, type);
        f.setUserAccess(row.accessType);
        return f;
    }

    public GroupFolderData[] getGroupFolderData(RecordType type, boolean ownOnly) {
        List<GroupFolderData> list = new ArrayList<>();
        for (LocalServer.FolderRow row : getServer().listFolders(me(), serverType(type))) {
            if (row.code != 0 && (!ownOnly || row.ownerUser == me()))
                list.add(toFolder(row, type));
        }
        return list.toArray(new GroupFolderData[0]);
    }

    public GroupFolderData getDefaultFolder(RecordType type, int userCode, int accessType) {
        GroupFolderData folder = null;
        for (LocalServer.FolderRow row : getServer().listFolders(userCode, serverType(type))) {
            if (row.code == 0 && row.ownerUser == userCode) {
                folder = toFolder(row, type);
                break;
            }
        }
        if (folder == null) {
            String key = type == RecordType.PROJECT ? "Projects" : type == RecordType.ASSIGNEDTASK ? "Assigned_Tasks" : "Tasks";
            folder = new GroupFolderData(0, userCode, 0, LocaleUtils.getString(TASK_BUNDLE, key), 0, type);
        }
        folder.setUserAccess(accessType);
        return folder;
    }

    /** The ticket request types: top types and their sub types (by parent code), in index order. */
    public GroupFolderData[] getGroupFolders() {
        List<GroupFolderData> list = new ArrayList<>();
        for (LocalServer.FolderRow row : getServer().listFolders(me(), LocalServer.TICKET))
            list.add(toFolder(row, RecordType.DEFAULT));
        return list.toArray(new GroupFolderData[0]);
    }

    public GroupFolderData[] getFolders() {
        return getGroupFolders();
    }

    public int getCompanyCode() {
        LocalServer.UserRow row = getServer().findUser(me());
        if (row == null)
            throw new IllegalStateException("The signed-in user " + me() + " is not in the directory");
        return row.companyCode;
    }

    public UserInfoData getMyUserInfoData() {
        LocalServer.UserRow row = getServer().findUser(me());
        if (row == null)
            throw new IllegalStateException("The signed-in user " + me() + " is not in the directory");
        return MessengerModule.toUserInfo(row);
    }

    /** The users of the directory (the signed-in user first when includeMe), by name. */
    public List<UserInfoData> getUserList(int module, boolean includeMe, boolean sorted) {
        List<UserInfoData> users = new ArrayList<>();
        for (LocalServer.UserRow row : getServer().listUsers()) {
            if (row.code != me())
                users.add(MessengerModule.toUserInfo(row));
        }
        if (sorted)
            users.sort(null);
        if (includeMe)
            users.add(0, getMyUserInfoData());
        return users;
    }

    private static String colorsKey(int module) {
        return "UserColorsAndSettings" + module;
    }

    /**
     * The colours of the user's folders and users in a module, kept in the remote store as
     * "user,folder,TYPE,#rrggbb,#rrggbb;..." entries.
     */
    public UserColorsAndSettingsData[] getUserColorsAndSettingsData(int module) {
        String text = getUserProperties(StoreType.REMOTESTORE).getProperty(null, colorsKey(module), "");
        List<UserColorsAndSettingsData> list = new ArrayList<>();
        for (String entry : text.split(";")) {
            String[] f = entry.split(",", -1);
            if (f.length == 5)
                list.add(new UserColorsAndSettingsData(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()),
                        RecordType.valueOf(f[2].trim()), parseColor(f[3]), parseColor(f[4])));
        }
        return list.toArray(new UserColorsAndSettingsData[0]);
    }

    /** Stores the colours of the user's folders and users in a module. */
    public void setUserColorsAndSettingsData(int module, UserColorsAndSettingsData[] settings) {
        StringBuilder b = new StringBuilder();
        for (UserColorsAndSettingsData s : Arrays.asList(settings)) {
            if (b.length() > 0)
                b.append(';');
            b.append(s.getUserCode()).append(',').append(s.getFolderCode()).append(',').append(s.getRecordType().name())
                    .append(',').append(formatColor(s.getColor())).append(',').append(formatColor(s.getTextColor()));
        }
        getUserProperties(StoreType.REMOTESTORE).setProperty(null, colorsKey(module), b.toString());
    }
}
