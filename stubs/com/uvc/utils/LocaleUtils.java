// Stand-in for the host framework (com.uvc): localized strings and formats; the strings are read from the .properties bundles on the classpath.
package com.uvc.utils;

import java.awt.ComponentOrientation;
import java.awt.event.KeyEvent;
import java.text.DateFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class LocaleUtils {

    /** The bundle of the host's own strings, used when no bundle is named. */
    public static final String MAIN_BUNDLE = "Resources/MainPackage/LocaleInfo";

    private static final Set<String> REPORTED = ConcurrentHashMap.newKeySet();

    private LocaleUtils() {
    }

    /** The bundle for the user's locale. */
    public static ResourceBundle getBundle(String bundle) {
        return ResourceBundle.getBundle(bundle, Locale.getDefault());
    }

    /** The string of key in bundle; a key the bundle lacks is reported once and shown as itself. */
    public static String getString(String bundle, String key) {
        try {
            return getBundle(bundle).getString(key);
        }
        catch (MissingResourceException e) {
            if (REPORTED.add(bundle + '#' + key))
                UVCLogger.log(UVCLogger.WARNING, "Missing string " + key + " in " + bundle);
            return key;
        }
    }

    /** The string of key in the host's bundle. */
    public static String getString(String key) {
        return getString(MAIN_BUNDLE, key);
    }

    public static String getText(String key) {
        return getString(MAIN_BUNDLE, key);
    }

    public static String translate(String key) {
        return getString(MAIN_BUNDLE, key);
    }

    public static String getLocalizedString(String bundle, String key) {
        return getString(bundle, key);
    }

    public static String getBundleString(String bundle, String key) {
        return getString(bundle, key);
    }

    /** The key code of the mnemonic character stored under action + suffix in the host's bundle. */
    public static int getMnemonic(String action, String suffix) {
        String text = getString(MAIN_BUNDLE, action + suffix);
        return text.length() == 0 ? 0 : KeyEvent.getExtendedKeyCodeForChar(text.charAt(0));
    }

    public static ComponentOrientation getComponentOrientation() {
        return ComponentOrientation.getOrientation(Locale.getDefault());
    }

    public static ComponentOrientation getOrientation() {
        return getComponentOrientation();
    }

    /** The short date format of the user's locale. */
    public static DateFormat getDateFormat() {
        return getDateFormat(DateFormat.SHORT);
    }

    /** The date format of the style (DateFormat.FULL ... SHORT). */
    public static DateFormat getDateFormat(int style) {
        return DateFormat.getDateInstance(style, Locale.getDefault());
    }

    public static DateFormat getCurrentDateFormat() {
        return getDateFormat();
    }

    /** The date format of lists: medium length. */
    public static DateFormat getDisplayDateFormat() {
        return getDateFormat(DateFormat.MEDIUM);
    }

    public static DateFormat getDateTimeFormat(int style) {
        return getDateTimeFormat(style, style);
    }

    public static DateFormat getDateTimeFormat(int dateStyle, int timeStyle) {
        return DateFormat.getDateTimeInstance(dateStyle, timeStyle, Locale.getDefault());
    }

    /** The format of time stamps in notes: short date and short time. */
    public static DateFormat getTimestampFormat() {
        return getDateTimeFormat(DateFormat.SHORT, DateFormat.SHORT);
    }
}
