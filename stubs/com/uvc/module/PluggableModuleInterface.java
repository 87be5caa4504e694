// Stand-in for the host framework (com.uvc): the contract between the host and a pluggable module.
package com.uvc.module;

import java.awt.event.ComponentListener;
import java.util.Properties;
import javax.swing.ImageIcon;
import javax.swing.JPanel;

import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.services.UserPreferenceDataInterface.StoreType;

public interface PluggableModuleInterface extends RefreshScreenInterface {

    enum LayoutType { NORMAL }

    enum PreferencePanelType { DASHBOARD, MINIDASHBOARD, NORMAL }

    /** Called once after the menus and toolbar items are set up. */
    void initialize();

    void updatePreferences();

    void setupTheme(Properties theme, boolean fullTheme, boolean active);

    void screenLayoutChanged(LayoutType layout, boolean active);

    PluggablePanelInterface[] getPreferencePanels(PreferencePanelType type);

    PluggablePanelInterface[] getPrintingPreferencePanels();

    void saveUserProperties(StoreType type);

    void cleanup();

    /** A change of another client (messenger command 150) or module arrived. */
    void refreshCache(int refreshType, int param, String[] data);

    void reconnectNotify();

    ModuleType getModuleType();

    void setupQuickLinks(JPanel panel, int gap);

    void onWakeupFromSystray();

    boolean canCloseAndExit();

    ModuleActionComponentInterface getModuleActionComponentsInterface();

    String getTitle(TitleAndIconType type);

    ImageIcon getModuleIcon(TitleAndIconType type);

    JPanel getPanel();

    ComponentListener getPanelListener();

    JPanel[] getDashboardPanels(boolean active);

    void onWorkingOfflineOnline(boolean offline);
}
