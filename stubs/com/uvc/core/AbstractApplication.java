// Stand-in for the host framework (com.uvc): the application shell: it holds the session's services and the modules, and routes refreshes, links and item handlers between them.
package com.uvc.core;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import client.ServerClock;
import com.uvc.data.ModuleItemData;
import com.uvc.mail.MailAccount;
import com.uvc.mail.MailItemHandler;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.AbstractPreferencePanel;
import com.uvc.module.ModuleActionComponentLinkInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.PluggableModuleInterface;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.server.LocalServer;
import com.uvc.services.AddressBookModule;
import com.uvc.services.BrowserHandler;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModule;
import com.uvc.services.MessengerModuleInterface;
import com.uvc.services.UserPreferenceData;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.ThreadPool;
import com.uvc.utils.LocaleUtils;
import com.uvc.widgets.resources.FramePosition;

public abstract class AbstractApplication implements ApplicationInterface {

    /** The sessions of this process; a change broadcast of one reaches the modules of the others. */
    private static final List<AbstractApplication> SESSIONS = new CopyOnWriteArrayList<>();

    private static final String MAIN = "Resources/MainPackage/LocaleInfo";

    /** Item type of the mail accounts (ticket queues) asked of the INBOX module. */
    private static final int MAIL_ACCOUNTS = 111;

    /** Item type of mail messages, which the host's own mail handler opens. */
    private static final int MAIL_MESSAGES = 100;

    /** Table references of projects and assigned tasks, whose items the task handlers handle. */
    private static final int TABLEREF_TASK = 2, TABLEREF_PROJECT = 5, TABLEREF_ASSIGNEDTASK = 6;

    private final Frame frame;
    private final GlobalPoolInterface globalPool;
    private final LocalServer server;
    private final UserPreferenceDataInterface userPreferenceData;
    private final MessengerModule messenger;
    private final AddressBookModule addressBook;
    private final BrowserHandler browserHandler = new BrowserHandler();
    private final ThreadPool threadPool = new ThreadPool();
    private final SwingPluggableExtensions desktopExtensions;
    private final UndoHistory undoHistory = new UndoHistory();
    private final MenuBuilder menuBuilder = new MenuBuilder();
    private SpellCheck spellCheck;
    private final boolean sandboxRestricted;
    private ServerClock clock;
    private volatile Object dragObject;
    /** The host's part: told which module's panel was shown. */
    private volatile java.util.function.Consumer<PluggableModuleInterface> panelShownListener;

    private final List<PluggableModuleInterface> modules = new CopyOnWriteArrayList<>();
    private final Map<Integer, List<ModuleItemHandlerInterface>> itemHandlers = new LinkedHashMap<>();
    private final Map<ModuleType, Map<ModuleType, ModuleActionComponentLinkInterface>> uiLinks = new EnumMap<>(ModuleType.class);
    private final Map<PluggablePanelType, List<PluggablePanelInterface>> pluggablePanels = new EnumMap<>(PluggablePanelType.class);

    /**
     * @param frame the main window
     * @param globalPool the pool that reaches the server
     * @param server the server replacement behind the pool (users, queues, messages)
     * @param userPreferenceData the signed-in user's preference data
     */
    protected AbstractApplication(Frame frame, GlobalPoolInterface globalPool, LocalServer server,
            UserPreferenceDataInterface userPreferenceData) {
        this.frame = frame;
        this.globalPool = globalPool;
        this.server = server;
        this.userPreferenceData = userPreferenceData;
        if (userPreferenceData instanceof UserPreferenceData)
            ((UserPreferenceData) userPreferenceData).connect(globalPool, server);
        this.messenger = new MessengerModule(this, server);
        this.addressBook = new AddressBookModule(server);
        addModuleItemHandler(new MailItemHandler(frame, server), MAIL_MESSAGES);
        this.desktopExtensions = new SwingPluggableExtensions(frame);
        this.sandboxRestricted = Boolean.getBoolean("uvc.sandbox");
        SESSIONS.add(this);
    }

    /** The sessions of this process other than this one. */
    public List<AbstractApplication> getOtherSessions() {
        List<AbstractApplication> others = new ArrayList<>(SESSIONS);
        others.remove(this);
        return others;
    }

    /** Adds a module that the host runs; it then receives refreshes and change broadcasts. */
    public void addModule(PluggableModuleInterface module) {
        modules.add(module);
    }

    /** Ends the session: the modules are cleaned up and no broadcast reaches it any more. */
    public void close() {
        SESSIONS.remove(this);
        for (PluggableModuleInterface module : modules)
            module.cleanup();
    }

    public GlobalPoolInterface getGlobalPool() {
        return globalPool;
    }

    public UserPreferenceDataInterface getUserPreferenceData() {
        return userPreferenceData;
    }

    public MessengerModuleInterface getMessengerModule() {
        return messenger;
    }

    public AddressBookModule getAddressBookModule() {
        return addressBook;
    }

    public BrowserHandler getBrowserHandler() {
        return browserHandler;
    }

    public ThreadPool getThreadPool() {
        return threadPool;
    }

    public SwingPluggableExtensions getDesktopExtensions() {
        return desktopExtensions;
    }

    public UndoHistory getUndoManager() {
        return undoHistory;
    }

    public MenuBuilder getMenuBuilder() {
        return menuBuilder;
    }

    public synchronized SpellCheck getSpellCheck() {
        if (spellCheck == null)
            spellCheck = new SpellCheck();
        return spellCheck;
    }

    public synchronized ServerClock getClock() {
        if (clock == null)
            clock = new ServerClock();
        return clock;
    }

    public Object getDragObject() {
        return dragObject;
    }

    public void setDragObject(Object dragObject) {
        this.dragObject = dragObject;
    }

    public boolean isSandboxRestricted() {
        return sandboxRestricted;
    }

    public synchronized void addModuleItemHandler(ModuleItemHandlerInterface handler, int tableRef) {
        itemHandlers.computeIfAbsent(tableRef, k -> new ArrayList<>()).add(handler);
    }

    /**
     * The handlers of the items of a type; assigned-task items are handled by the task handlers. Project
     * items (5) are other modules' (the task module asks them for the items it shows besides its own).
     */
    public synchronized ModuleItemHandlerInterface[] getModuleItemHandlers(int itemType) {
        int tableRef = itemType == TABLEREF_ASSIGNEDTASK ? TABLEREF_TASK : itemType;
        List<ModuleItemHandlerInterface> list = new ArrayList<>();
        if (itemHandlers.containsKey(itemType))
            list.addAll(itemHandlers.get(itemType));
        if (tableRef != itemType && itemHandlers.containsKey(tableRef))
            list.addAll(itemHandlers.get(tableRef));
        return list.toArray(new ModuleItemHandlerInterface[0]);
    }

    public synchronized void registerModuleUILinkListener(ModuleActionComponentLinkInterface listener,
            ModuleType provider, ModuleType target) {
        uiLinks.computeIfAbsent(target, k -> new EnumMap<>(ModuleType.class)).put(provider, listener);
    }

    /** The links other modules registered for the items of the target module. */
    public synchronized ModuleActionComponentLinkInterface[] getModuleUILinks(ModuleType target) {
        Map<ModuleType, ModuleActionComponentLinkInterface> links = uiLinks.get(target);
        return links == null ? new ModuleActionComponentLinkInterface[0]
                : links.values().toArray(new ModuleActionComponentLinkInterface[0]);
    }

    public synchronized ModuleActionComponentLinkInterface getModuleUILink(ModuleType provider, ModuleType target) {
        Map<ModuleType, ModuleActionComponentLinkInterface> links = uiLinks.get(target);
        return links == null ? null : links.get(provider);
    }

    /** Adds a panel that a module plugs into the windows of the given type. */
    public synchronized void addPluggablePanel(PluggablePanelType type, PluggablePanelInterface panel) {
        pluggablePanels.computeIfAbsent(type, k -> new ArrayList<>()).add(panel);
    }

    public synchronized PluggablePanelInterface[] getPluggablePanels(PluggablePanelType type) {
        List<PluggablePanelInterface> list = pluggablePanels.get(type);
        return list == null ? new PluggablePanelInterface[0] : list.toArray(new PluggablePanelInterface[0]);
    }

    /** Data of another module: for INBOX and item type 111, the mail accounts (ticket queues) of the company. */
    public Object getData(ModuleType moduleType, ModuleItemData item) {
        if (moduleType == ModuleType.INBOX && item != null && item.getType() == MAIL_ACCOUNTS) {
            List<String> queues = server.listMailQueues(userPreferenceData.getCompanyCode());
            MailAccount[] accounts = new MailAccount[queues.size()];
            for (int i = 0; i < accounts.length; i++)
                accounts[i] = new MailAccount(queues.get(i));
            return accounts;
        }
        throw new IllegalArgumentException("No data of " + moduleType + " for item type "
                + (item == null ? "null" : Integer.toString(item.getType())));
    }

    /**
     * Tells the screens of this session (the modules and their panels) to refresh after a change of
     * the cached data; the source module is told too, as its own screens show that data.
     */
    public void sendRefresh(int module, int refreshType, int param, Object source, RefreshScreenInterface.RefreshType type,
            Object data) {
        refreshModules(null, type, data);
    }

    /** Tells the modules of this session other than the source to refresh after a change of a folder's items. */
    public void refreshModule(int module, int tableRef, int folderCode, Object source,
            RefreshScreenInterface.RefreshType type, Object data) {
        refreshModules(source, type, data);
    }

    private void refreshModules(Object source, RefreshScreenInterface.RefreshType type, Object data) {
        for (PluggableModuleInterface target : modules) {
            if (target != source)
                SwingUtilities.invokeLater(() -> target.refreshScreen(type, data));
        }
    }

    /** Delivers a change broadcast (messenger command 150) of another session to this session's modules. */
    public void receiveChange(int refreshType, int fromUser, String[] data) {
        for (PluggableModuleInterface module : modules)
            SwingUtilities.invokeLater(() -> module.refreshCache(refreshType, fromUser, data));
    }

    public void setPanelShownListener(java.util.function.Consumer<PluggableModuleInterface> listener) {
        panelShownListener = listener;
    }

    /** A module's panel was shown: the main window's title names that module, and the host hears which. */
    public void modulePanelShown(Object panel) {
        for (PluggableModuleInterface module : modules) {
            if (module == panel || panel instanceof java.awt.Component && module.getPanel() != null
                    && SwingUtilities.isDescendingFrom((java.awt.Component) panel, module.getPanel())) {
                String title = module.getTitle(TitleAndIconType.LARGE);
                SwingUtilities.invokeLater(() -> {
                    frame.setTitle(title);
                    if (panelShownListener != null)
                        panelShownListener.accept(module);
                });
                return;
            }
        }
    }

    public void showPrintDialog(Frame parent, PluggablePanelInterface[] panels, boolean preview, Runnable done) {
        // The print dialog of com.uvc.printing: layouts, preview and printing.
        if (com.uvc.printing.PrintDialog.showPrintDialog(parent, panels, preview) && done != null)
            done.run();
    }

    /**
     * The preference dialog: one tab per panel; OK applies every panel with doOk(true) (a panel tells
     * of its changes only after it applied them: isModified(1)), and when they all accept, the dialog
     * closes and done runs.
     */
    public void showPreferenceDialog(Frame parent, PluggablePanelInterface[] panels, Runnable done) {
        String title = LocaleUtils.getString(MAIN, "Preferences");
        List<PluggablePanelInterface> shown = new ArrayList<>();
        JTabbedPane tabs = new JTabbedPane();
        JDialog dialog = new JDialog(parent, title, true);
        dialog.applyComponentOrientation(LocaleUtils.getComponentOrientation());
        for (PluggablePanelInterface panel : panels) {
            if (panel != null) {
                shown.add(panel);
                if (panel instanceof AbstractPreferencePanel)
                    ((AbstractPreferencePanel) panel).setParentDialog(dialog);
                tabs.addTab(panel.getTitle(), panel.getPanel());
            }
        }
        JButton ok = new JButton(LocaleUtils.getString(MAIN, "OK"));
        JButton cancel = new JButton(LocaleUtils.getString(MAIN, "Cancel"));
        ok.addActionListener(e -> {
            boolean accepted = true;
            for (PluggablePanelInterface panel : shown) {
                if (!panel.doOk(true))
                    accepted = false;
            }
            if (accepted) {
                dialog.dispose();
                if (done != null)
                    done.run();
            }
        });
        cancel.addActionListener(e -> dialog.dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(ok);
        buttons.add(cancel);
        dialog.getContentPane().add(tabs, BorderLayout.CENTER);
        dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
        dialog.getRootPane().setDefaultButton(ok);
        dialog.pack();
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
    }

    /** Re-reads the preferences: every module updates itself from them. */
    public void reloadPreferences() {
        for (PluggableModuleInterface module : modules)
            module.updatePreferences();
    }

    /** Shows an item's detail panel in a window of its own, tracked by position. */
    public void showWindowDetailPanel(Frame parent, AbstractDetailPanel panel, FramePosition position) {
        DetailWindow window = new DetailWindow(parent, panel, position);
        window.setVisible(true);
    }
}
