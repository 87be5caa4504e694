// Stand-in for the host program: the host example that starts the task and ticket modules in one window.
package com.uvc.example;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import app.task.TaskModule;
import app.task.TicketModulePanel;
import com.uvc.ClientSession;
import com.uvc.core.UndoHistory;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.server.LocalServer;
import com.uvc.ui.AppFrame;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import common.EventRegistry;
import pool.client.JavaGlobalPool;

public final class HostExample {

    public final AppFrame frame = new AppFrame();
    /** The host's theme: no settings of its own, so the modules use their default look. */
    private final Properties theme = new Properties();
    public final LocalServer server;
    public final JavaGlobalPool pool;
    public final ClientSession session;
    public final TaskModule tasks;
    public final TicketModulePanel tickets;
    public final JTabbedPane tabs = new JTabbedPane();
    /** The host's dashboard, beside the tabs: the modules' dashboard panels, one above the other. */
    public final JPanel dashboard = new JPanel(new GridLayout(0, 1));

    private final JMenuBar menuBar = new JMenuBar();
    private final JMenu viewMenu = new JMenu("View");
    private final JToolBar toolBar = new JToolBar();
    /** Each module's toolbar and View items, shown only while its panel is in front. */
    private final Map<Object, List<Component>> moduleItems = new LinkedHashMap<>();

    private HostExample(LocalServer server) {
        this.server = server;
        pool = new JavaGlobalPool(server);
        session = new ClientSession(frame, pool, server, new EventRegistry());
        tasks = new TaskModule(frame, pool, session);
        tickets = new TicketModulePanel(frame, pool, session);
        for (AbstractPanelPluggableModule module : new AbstractPanelPluggableModule[] {tasks, tickets})
            load(module);
        session.setPanelShownListener(this::showItemsOf);
        addEditMenu();
        menuBar.add(viewMenu);
        frame.setTitle("Tasks and Tickets");
        frame.setJMenuBar(menuBar);
        frame.getContentPane().add(toolBar, BorderLayout.NORTH);
        frame.getContentPane().add(tabs, BorderLayout.CENTER);
        addDashboard();
        frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                exit();
            }
        });
        frame.setSize(1200, 800);
    }

    /** Builds the window with both modules on the given server, on the Swing thread, and shows it. */
    public static HostExample start(LocalServer server) throws Exception {
        HostExample[] host = new HostExample[1];
        SwingUtilities.invokeAndWait(() -> {
            host[0] = new HostExample(server);
            host[0].frame.setVisible(true);
        });
        return host[0];
    }

    public static void main(String[] args) throws Exception {
        start(LocalServer.fromSettings());
    }

    /** The host's part of a module's lifecycle: menus, toolbar, theme, initialize, then its panel in a tab. */
    private void load(AbstractPanelPluggableModule module) {
        session.addModule(module);
        ModuleActionComponentInterface actions = module.getModuleActionComponentsInterface();
        addItems(module, actions.setupMainMenuItems(LoadingPhase.PHASE1));
        addItems(module, actions.setupToolbarItems(LoadingPhase.PHASE1));
        module.setupTheme(theme, true, false);
        module.initialize();
        JPanel panel = module.getPanel();
        panel.addComponentListener(module.getPanelListener());
        tabs.addTab(module.getTitle(TitleAndIconType.TABVIEW), module.getModuleIcon(TitleAndIconType.TABVIEW), panel);
    }

    /**
     * The dashboard beside the tabs holds each module's dashboard panels, which hear when View >
     * Dashboard shows or hides it; View > Dashboard Preferences opens the modules' dashboard
     * preference panels.
     */
    private void addDashboard() {
        for (AbstractPanelPluggableModule module : new AbstractPanelPluggableModule[] {tasks, tickets}) {
            JPanel[] panels = module.getDashboardPanels(true);
            for (int i = 0; panels != null && i < panels.length; i++) {
                dashboard.add(panels[i]);
                if (panels[i] instanceof ComponentListener)
                    dashboard.addComponentListener((ComponentListener) panels[i]);
            }
        }
        dashboard.setPreferredSize(new Dimension(320, 0));
        dashboard.setVisible(false);
        frame.getContentPane().add(dashboard, BorderLayout.EAST);
        viewMenu.addSeparator();
        JCheckBoxMenuItem shown = new JCheckBoxMenuItem("Dashboard");
        shown.addActionListener(e -> {
            dashboard.setVisible(shown.isSelected());
            frame.getContentPane().revalidate();
        });
        viewMenu.add(shown);
        JMenuItem preferences = new JMenuItem("Dashboard Preferences...");
        preferences.addActionListener(e -> session.showPreferenceDialog(frame,
                tasks.getPreferencePanels(PreferencePanelType.DASHBOARD), null));
        viewMenu.add(preferences);
    }

    private void addItems(AbstractPanelPluggableModule module, List items) {
        if (items == null)
            return;
        for (Object item : items) {
            ModuleActionComponentData data = (ModuleActionComponentData) item;
            Component component = data.getComponent();
            if (data.getParentID() == ParentType.MENUBAR && component instanceof JMenu) {
                menuBar.add(component);
                continue;
            }
            if (data.getParentID() == ParentType.MENUBAR || data.getParentID() == ParentType.VIEW)
                viewMenu.add(component);
            else
                toolBar.add(component);
            moduleItems.computeIfAbsent(module, m -> new ArrayList<>()).add(component);
        }
    }

    /** The module in front shows its toolbar and View items; the others' are hidden. */
    private void showItemsOf(Object module) {
        moduleItems.forEach((owner, items) -> items.forEach(c -> c.setVisible(owner == module)));
        toolBar.revalidate();
        toolBar.repaint();
    }

    /** Edit > Undo and Redo on the session's undo manager, named from it when the menu opens. */
    private void addEditMenu() {
        JMenu edit = new JMenu("Edit");
        JMenuItem undo = edit.add(new JMenuItem("Undo"));
        JMenuItem redo = edit.add(new JMenuItem("Redo"));
        undo.addActionListener(e -> session.getUndoManager().undo());
        redo.addActionListener(e -> session.getUndoManager().redo());
        edit.addChangeListener(e -> {
            UndoHistory history = session.getUndoManager();
            undo.setText(history.getUndoPresentationName());
            undo.setEnabled(history.canUndo());
            redo.setText(history.getRedoPresentationName());
            redo.setEnabled(history.canRedo());
        });
        menuBar.add(edit);
    }

    /** The host's exit: when both modules let it close, their properties are stored and the window goes. */
    public boolean exit() {
        if (!tasks.canCloseAndExit() || !tickets.canCloseAndExit())
            return false;
        for (AbstractPanelPluggableModule module : new AbstractPanelPluggableModule[] {tasks, tickets}) {
            module.saveUserProperties(StoreType.LOCALSTORE);
            module.saveUserProperties(StoreType.REMOTESTORE);
        }
        frame.dispose();
        close();
        return true;
    }

    /** Ends the session (the modules are cleaned up) and the server. */
    public void close() {
        session.close();
        server.close();
    }
}
