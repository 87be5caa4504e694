// Stand-in for the host framework (com.uvc): the services the application shell gives its modules.
package com.uvc.core;

import java.awt.Frame;

import client.ServerClock;
import com.uvc.data.ModuleItemData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.AddressBookModule;
import com.uvc.services.BrowserHandler;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.ThreadPool;
import com.uvc.widgets.resources.FramePosition;

public interface ApplicationInterface {

    enum ModuleType { CALENDAR, CONTACT, DASHBOARD, INBOX, NOTE, TASK, TICKET }

    enum PluggablePanelType { TASKFRAME }

    GlobalPoolInterface getGlobalPool();

    UserPreferenceDataInterface getUserPreferenceData();

    MessengerModuleInterface getMessengerModule();

    AddressBookModule getAddressBookModule();

    BrowserHandler getBrowserHandler();

    ThreadPool getThreadPool();

    SwingPluggableExtensions getDesktopExtensions();

    UndoHistory getUndoManager();

    MenuBuilder getMenuBuilder();

    SpellCheck getSpellCheck();

    ServerClock getClock();

    Object getDragObject();

    void setDragObject(Object dragObject);

    boolean isSandboxRestricted();

    void addModuleItemHandler(ModuleItemHandlerInterface handler, int tableRef);

    ModuleItemHandlerInterface[] getModuleItemHandlers(int itemType);

    void registerModuleUILinkListener(ModuleActionComponentLinkInterface listener, ModuleType provider, ModuleType target);

    ModuleActionComponentLinkInterface[] getModuleUILinks(ModuleType target);

    ModuleActionComponentLinkInterface getModuleUILink(ModuleType provider, ModuleType target);

    PluggablePanelInterface[] getPluggablePanels(PluggablePanelType type);

    Object getData(ModuleType moduleType, ModuleItemData item);

    void sendRefresh(int module, int refreshType, int param, Object source, RefreshScreenInterface.RefreshType type, Object data);

    void refreshModule(int module, int tableRef, int folderCode, Object source, RefreshScreenInterface.RefreshType type, Object data);

    void modulePanelShown(Object panel);

    void showPrintDialog(Frame parent, PluggablePanelInterface[] panels, boolean preview, Runnable done);

    void showPreferenceDialog(Frame parent, PluggablePanelInterface[] panels, Runnable done);

    void reloadPreferences();

    void showWindowDetailPanel(Frame parent, AbstractDetailPanel panel, FramePosition position);
}
