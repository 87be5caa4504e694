// Stand-in for the host framework (com.uvc): a localized Swing action and the factory methods that make them.
package com.uvc.ui;

import com.uvc.ui.icons.IconLoader;
import com.uvc.utils.LocaleUtils;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import javax.swing.AbstractAction;
import javax.swing.Action;

/**
 * An action whose name comes from a string bundle (with no bundle, the key is the text) and whose action command
 * is the very String object it was given; performing it hands on the command of the firing component (a menu item
 * may have been given its own), that object otherwise (handlers compare commands with ==).
 */
public class ActionFactory extends AbstractAction {

    private final String command;
    private final ActionListener listener;

    /**
     * @param bundle   string bundle of the texts, or null when the keys are the texts
     * @param nameKey  key of the short name (tool tip)
     * @param menuKey  key of the text shown in menus and on buttons
     * @param command  action command handed to the listener
     * @param listener receives the action, may be null
     * @param enabled  whether the action starts enabled
     * @param selected initial selected state (toggles)
     * @param toggle   whether the action has a selected state
     */
    protected ActionFactory(String bundle, String nameKey, String menuKey, String command, ActionListener listener,
                            boolean enabled, boolean selected, boolean toggle) {
        this.command = command;
        this.listener = listener;
        if (menuKey != null) {
            putValue(Action.NAME, bundle != null ? LocaleUtils.getString(bundle, menuKey) : menuKey);
        }
        if (bundle != null && nameKey != null) {
            putValue(Action.SHORT_DESCRIPTION, LocaleUtils.getString(bundle, nameKey));
        }
        putValue(Action.ACTION_COMMAND_KEY, command);
        if (toggle) {
            putValue(Action.SELECTED_KEY, Boolean.valueOf(selected));
        }
        setEnabled(enabled);
    }

    /** Shows the named icon of the host's icon set on the components of this action. */
    public void setIconName(String iconName) {
        putValue(Action.SMALL_ICON, IconLoader.getIcon(iconName));
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (listener != null) {
            String fired = e.getActionCommand() != null ? e.getActionCommand() : command;
            listener.actionPerformed(new ActionEvent(e.getSource(), e.getID(), fired, e.getWhen(), e.getModifiers()));
        }
    }

    // ---- factory methods: (bundle, key, command, listener) and (bundle, nameKey, menuKey, command, listener[, flags]) ----

    public static ActionFactory createAction(String bundle, String key, String command, ActionListener listener) {
        return new ActionFactory(bundle, key, key, command, listener, true, false, false);
    }

    public static ActionFactory createAction(String bundle, String nameKey, String menuKey, String command,
                                             ActionListener listener) {
        return new ActionFactory(bundle, nameKey, menuKey, command, listener, true, false, false);
    }

    public static ActionFactory createAction(String bundle, String nameKey, String menuKey, String command,
                                             ActionListener listener, boolean enabled, boolean selected, boolean toggle) {
        return new ActionFactory(bundle, nameKey, menuKey, command, listener, enabled, selected, toggle);
    }

    public static ActionFactory create(String bundle, String key, String command, ActionListener listener) {
        return createAction(bundle, key, command, listener);
    }

    public static ActionFactory create(String bundle, String nameKey, String menuKey, String command,
                                       ActionListener listener) {
        return createAction(bundle, nameKey, menuKey, command, listener);
    }

    public static ActionFactory create(String bundle, String nameKey, String menuKey, String command,
                                       ActionListener listener, boolean enabled, boolean selected, boolean toggle) {
        return createAction(bundle, nameKey, menuKey, command, listener, enabled, selected, toggle);
    }

    public static ActionFactory build(String bundle, String key, String command, ActionListener listener) {
        return createAction(bundle, key, command, listener);
    }

    public static ActionFactory build(String bundle, String nameKey, String menuKey, String command,
                                      ActionListener listener) {
        return createAction(bundle, nameKey, menuKey, command, listener);
    }

    public static ActionFactory build(String bundle, String nameKey, String menuKey, String command,
                                      ActionListener listener, boolean enabled, boolean selected, boolean toggle) {
        return createAction(bundle, nameKey, menuKey, command, listener, enabled, selected, toggle);
    }

    public static ActionFactory createMenuAction(String bundle, String key, String command, ActionListener listener) {
        return createAction(bundle, key, command, listener);
    }

    public static ActionFactory createButtonAction(String bundle, String key, String command, ActionListener listener) {
        return createAction(bundle, key, command, listener);
    }

    public static ActionFactory createToolbarAction(String bundle, String nameKey, String menuKey, String command,
                                                    ActionListener listener) {
        return createAction(bundle, nameKey, menuKey, command, listener);
    }

    /** An action with a selected state, for toggle menu items and buttons. */
    public static ActionFactory createToggleAction(String bundle, String key, String command, ActionListener listener) {
        return new ActionFactory(bundle, key, key, command, listener, true, false, true);
    }

    /** An action with a selected state, for check boxes. */
    public static ActionFactory createCheckBoxAction(String bundle, String key, String command, ActionListener listener) {
        return new ActionFactory(bundle, key, key, command, listener, true, false, true);
    }
}
