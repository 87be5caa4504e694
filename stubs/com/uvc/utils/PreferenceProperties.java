// Stand-in for the host framework (com.uvc): a user's stored properties (one store: local or remote), kept in the server replacement's user-properties table.
package com.uvc.utils;

import java.util.Map;
import java.util.Properties;

import com.uvc.server.LocalServer;

public class PreferenceProperties extends Properties {

    private final transient LocalServer server;
    private final int userCode;
    private final String store;

    /**
     * @param server where the properties are stored
     * @param userCode whose properties they are
     * @param store "LOCAL" or "REMOTE"
     */
    public PreferenceProperties(LocalServer server, int userCode, String store) {
        this.server = server;
        this.userCode = userCode;
        this.store = store;
        for (Map.Entry<String, String> e : server.getProperties(userCode, store).entrySet())
            super.setProperty(e.getKey(), e.getValue());
    }

    private static String key(Object section, String key) {
        return section == null ? key : section + "." + key;
    }

    /** Sets (null: removes) the value and stores it at once. */
    @Override
    public synchronized Object setProperty(String key, String value) {
        Object old = value == null ? super.remove(key) : super.setProperty(key, value);
        server.setProperty(userCode, store, key, value);
        return old;
    }

    /** The value of key in section (null = no section), or def when it is not set. */
    public String getProperty(Object section, String key, String def) {
        return getProperty(key(section, key), def);
    }

    public String getString(Object section, String key, String def) {
        return getProperty(key(section, key), def);
    }

    public String getValue(Object section, String key, String def) {
        return getProperty(key(section, key), def);
    }

    /** The value as a number; def when not set or not a number. */
    public int getInt(Object section, String key, int def) {
        return NumberUtils.parseInt(getProperty(key(section, key)), def);
    }

    public void setProperty(Object section, String key, String value) {
        setProperty(key(section, key), value);
    }

    public void setString(Object section, String key, String value) {
        setProperty(key(section, key), value);
    }

    public void setValue(Object section, String key, String value) {
        setProperty(key(section, key), value);
    }

    public void setValue(Object section, String key, int value) {
        setProperty(key(section, key), Integer.toString(value));
    }

    public void setInt(Object section, String key, int value) {
        setProperty(key(section, key), Integer.toString(value));
    }

    public void putInt(Object section, String key, int value) {
        setProperty(key(section, key), Integer.toString(value));
    }
}
