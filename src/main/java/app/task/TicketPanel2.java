/*
 * Shows tickets in a sortable tree table, with a ticket summary table above it and a status line
 * below, and opens, drags or shows popup menus for selected rows. A refresh saves the current
 * group expansion, marks a new TicketListLoadTask as latestLoad and passes it to the application's
 * thread pool. That task fills treeModel and summaryModel, then calls back restoreExpandedNodes
 * and updateStatusText. setConfig and setUser must run before refreshLocale or any appearance
 * update, because those read appProperties and session.
 */
package app.task;

import common.items.TaskItem;
import common.EventRegistry;

import com.uvc.data.ModuleItemData;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;
import com.uvc.ui.BasePanel;
import com.uvc.ui.BaseTable;
import com.uvc.ui.SortableTableHeader;
import com.uvc.ui.StyledLabel;
import com.uvc.ui.tree.TreeItem;
import com.uvc.utils.LocaleUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.DateFormat;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public final class TicketPanel2 extends JPanel implements KeyListener, javax.swing.event.TreeSelectionListener {

    final TicketModulePanel ticketPanel;
    final TicketTableModel treeModel;
    final TicketStatsTableModel summaryModel;
    final TicketTable ticketTable;
    private final gui.scroll.TaskScrollPane tableScrollPane;
    final JComponent overlay;
    final StyledLabel statusLabel;
    private final BasePanel footerPanel;
    private Properties appProperties;
    /**
     * refreshPending records a refresh asked for while the panel was not showing; onShown runs it
     * when the panel is shown by a tab selection.
     */
    private boolean refreshPending, useTaskColors;
    /**
     * Stays false until restoreExpandedNodes first runs, so saveExpandedNodes never writes the
     * expansion state of a table that has not yet received rows from a load.
     */
    private boolean expansionSaved = false;
    /** The load started last: only its result is shown, an earlier one that ends later is stale. */
    volatile TicketListLoadTask latestLoad;
    private final com.uvc.core.AbstractApplication application;
    private DateFormat dateFormat;
    private EventRegistry session;
    private final GlobalPoolInterface globalPool;
    private final Frame parentFrame;
    SortableTableHeader ticketHeader;

    public TicketPanel2(Frame desk, GlobalPoolInterface gapi, TicketModulePanel main, com.uvc.core.AbstractApplication app) {


        dateFormat = LocaleUtils.getDateFormat();

        // Must come first: it sets this panel's BorderLayout, which the footer's SOUTH constraint
        // needs. It also creates centerPanel and summaryTable, which later lines use.
        initSummary();
        tableScrollPane = new gui.scroll.TaskScrollPane();
        tableScrollPane.setMinimumSize(new Dimension(20, 0));
        tableScrollPane.setPreferredSize(new Dimension(175, 50));
        tableScrollPane.setVerticalScrollBarPolicy(javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);

        footerPanel = new com.uvc.ui.BasePanel(true);
        statusLabel = new com.uvc.ui.StyledLabel(com.uvc.widgets.LabelStyle.STATUS);
        footerPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 5, 0));
        statusLabel.setText(" ");
        footerPanel.add(statusLabel);
        add(footerPanel, BorderLayout.SOUTH);

        globalPool = gapi;
        parentFrame = desk;
        application = app;
        ticketPanel = main;
        treeModel = new TicketTableModel(ticketPanel, this, application);
        ticketTable = new TicketTable(this, treeModel);
        ticketTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        refreshPending = false;

        // The busy indicator sits over the table inside the scroll pane through the overlay
        // layout, and it starts hidden.
        tableScrollPane.setLayout(new com.uvc.ui.layout.OverlayLayoutManager());
        overlay = com.uvc.ui.ComponentFactory.createBusyIndicator(com.uvc.ui.IndicatorType.SMALL, false);
        overlay.setBounds(0, 0, 40, 40);
        overlay.setVisible(false);
        tableScrollPane.add(overlay, "overlay", 0);
        overlay.validate();

        // The header is built from treeModel.columns, so the model must exist first; setUser later
        // loads saved column settings into it.
        ticketHeader = new com.uvc.ui.SortableTableHeader(treeModel.columns);
        ticketTable.setTableHeader(ticketHeader);
        tableScrollPane.setViewportView(ticketTable);
        ticketHeader.install(tableScrollPane);
        centerPanel.add(tableScrollPane);

        ticketTable.addKeyListener(this);
        // Selection changes reach valueChanged, which refreshes the toolbar state and the status
        // text.
        ticketTable.getTree().addTreeSelectionListener(this);

        summaryModel = new TicketStatsTableModel(this);
        summaryTable.setModel(summaryModel);
        ((com.uvc.ui.BaseTable) summaryTable).setSortingEnabled(false);
        ((com.uvc.ui.BaseTable) summaryTable).setFontStyle(0, 14);

        javax.swing.table.TableColumnModel cm = summaryTable.getColumnModel();
        javax.swing.table.TableColumn col;

        // Each summary column takes its title and preferred width from summaryModel.columns and
        // gets its own header renderer that follows this panel's orientation.
        for (int i = 0; i < summaryModel.getColumnCount(); i++) {
            col = cm.getColumn(i);
            col.setHeaderValue(summaryModel.columns[i]);
            col.setPreferredWidth(summaryModel.columns[i].width);
            com.uvc.ui.table.HeaderRenderer renderer = new com.uvc.ui.table.HeaderRenderer();
            renderer.applyComponentOrientation(this.getComponentOrientation());
            col.setHeaderRenderer(renderer);
        }

        tableScrollPane.setBorder(new com.uvc.borders.EdgeBorder(true, false, false, false, null));
    }

    void onInit() {
    }

    public void refreshLocale() {
        ticketTable.setTableFont(session.getTableFont(),
                com.uvc.utils.LookUtils.isCompactLook() ? 14 : 16);
        updateTableAppearance();

        DateFormat fmt = LocaleUtils.getCurrentDateFormat();

        // A reload happens only when the current date format differs from the one kept; font and
        // grid changes above need no reload.
        if (!fmt.equals(dateFormat)) {
            dateFormat = fmt;
            refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.NORMAL);
        }
    }

    private void updateTableAppearance() {
        // taskGridStyle: 1 is vertical only, 2 is horizontal only, 3 is both, and any other value
        // shows neither.
        boolean showV = (session.taskGridStyle == 1 || session.taskGridStyle == 3);
        ticketTable.setShowVerticalGrid(showV);
        boolean showH = (session.taskGridStyle == 2 || session.taskGridStyle == 3);
        ticketTable.setShowHorizontalGrid(showH);

        // Grid colour order: session colour slot 2 if set. Otherwise the task background without
        // the white fallback, darkened to 85%. If there is none, the look and feel's
        // "Table.gridColor" is used.
        Color c = EventRegistry.getColor(session.taskColors, 2);

        if (c == null) {
            c = this.getTaskBackgroundColor(false);

            if (c != null) {
                c = com.uvc.ui.ColorUtils.scale(c, 0.85f);
            } else {
                c = UIManager.getColor("Table.gridColor");
            }
        }

        ticketTable.setGridColor(c);

        // Image and position come from appProperties, so setConfig must have run before this.
        String imgPath = appProperties.getProperty("TaskBackground");
        int imgLoc = options.ColorUtils.parsePosition(appProperties.getProperty("TaskBackgroundPos"));
        tableScrollPane.setBackground(
                com.uvc.utils.NetworkUtils.loadImage(useTaskColors, imgPath, this.getClass()),
                imgLoc, ticketTable);
        tableScrollPane.setBackgroundColor(this.getTaskBackgroundColor(true));
    }

    private Color getTaskBackgroundColor(boolean dowhite) {
        // Looks first in session colour slot 0, then in the TaskBackgroundColor property, and
        // falls back to white only when dowhite is true. With dowhite false it can return null,
        // and updateTableAppearance relies on that null to pick the UI grid colour.
        Color taskBack = EventRegistry.getColor(session.taskColors, 0);

        if (taskBack == null) {
            taskBack = options.ColorUtils.parseColor(appProperties.getProperty("TaskBackgroundColor"));
        }

        if (taskBack == null && dowhite) {
            taskBack = java.awt.Color.white;
        }

        return taskBack;
    }

    /**
     * sets pointer to the application config
     */
    public void setConfig(Properties props, boolean useColors) {
        appProperties = props;
        useTaskColors = useColors;
    }

    public void applyLayout(com.uvc.module.PluggableModuleInterface.LayoutType layoutType, boolean isApplet, boolean isIsolated) {
        footerPanel.setBorder(new com.uvc.borders.EdgeBorder(true, false, false, false, null));
    }

    public void setUser(EventRegistry s) {
        session = s;
        // Column settings come from the remote user store under "TicketColumns".
        // updateTableAppearance then needs appProperties, so setConfig must come before this call.
        dateFormat = LocaleUtils.getDateFormat();
        ticketHeader.loadColumnSettings(
                session.getUserProperties(UserPreferenceDataInterface.StoreType.REMOTESTORE),
                "TicketColumns");

        ticketTable.setTableFont(session.getTableFont(),
                com.uvc.utils.LookUtils.isCompactLook() ? 14 : 16);
        updateTableAppearance();
    }

    public void onPreferencesChanged(UserPreferenceDataInterface.StoreType store) {
        // A local store change saves the expansion state; a change to any other store reloads the
        // column settings.
        if (store == UserPreferenceDataInterface.StoreType.LOCALSTORE) {
            saveExpandedNodes();
        } else {
            ticketHeader.reloadColumnSettings();
        }
    }

    BaseTable getTicketTable() {
        return ticketTable;
    }

    String getQuickTaskText() {
        return com.uvc.utils.LocaleUtils.getString("Resources/Task/LocaleInfo",
                "QuickTaskText");
    }
    // -------------------------------------------------
    //                  Summary panel stuff
    // -------------------------------------------------
    private JLabel summaryLabel;
    private JPanel centerPanel;
    private JScrollPane summaryScroll;
    private JPanel summaryPanel;
    private JTable summaryTable;

    private void initSummary() {
        centerPanel = new BasePanel();
        summaryPanel = new com.uvc.ui.BasePanel();
        summaryLabel = new com.uvc.ui.StyledLabel(com.uvc.widgets.LabelStyle.HEADER);
        summaryScroll = new com.uvc.widgets.StyledScrollPane(true);
        summaryTable = new com.uvc.ui.BaseTable();

        setLayout(new java.awt.BorderLayout());

        centerPanel.setLayout(new java.awt.BorderLayout());

        summaryPanel.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 10, 10, 10));
        summaryPanel.setLayout(new java.awt.BorderLayout(0, 5));

        summaryLabel.setText("Ticket Summary");
        summaryPanel.add(summaryLabel, java.awt.BorderLayout.PAGE_START);

        summaryScroll.setPreferredSize(new java.awt.Dimension(100, 110));

        summaryTable.setRowSelectionAllowed(false);
        summaryTable.setShowHorizontalLines(false);
        summaryTable.setShowVerticalLines(false);
        summaryScroll.setViewportView(summaryTable);

        summaryPanel.add(summaryScroll, java.awt.BorderLayout.CENTER);

        centerPanel.add(summaryPanel, java.awt.BorderLayout.NORTH);

        add(centerPanel, java.awt.BorderLayout.CENTER);
    }

    // -------------------------------------------------
    //                  Main application logic
    // -------------------------------------------------

    int getSelectedRowCount() {
        return ticketTable.getSelectedRowCount();
    }

    /**
     * Returns null when nothing is selected or the selected row is not a Booking (ticket).
     */
    Booking getSelectedNode() {
        // Only the tree's first selected path is checked, so when several rows are selected the
        // other rows are ignored.
        javax.swing.tree.TreePath tp = ticketTable.getTree().getSelectionPath();

        if (tp != null) {
            if (tp.getLastPathComponent() instanceof Booking) {
                return (Booking) tp.getLastPathComponent();
            }

        }

        return null;
    }

    /**
     * Returns the ticket's handler for a Booking (ticket) row and otherwise casts the row to TreeItem, so
     * any other row type would throw ClassCastException.
     */
    TreeItem getSelectedTicket() {
        javax.swing.tree.TreePath tp = ticketTable.getTree().getSelectionPath();

        if (tp == null) {
            return null;
        }

        if (tp.getLastPathComponent() instanceof Booking) {
            Booking node = (Booking) tp.getLastPathComponent();
            return node.getHandler();
        } else {
            return (TreeItem) tp.getLastPathComponent();
        }
    }

    // -------------------------------------------------
    //                  Popup menu event handler
    // -------------------------------------------------
    void handlePopup(java.awt.event.MouseEvent evt) {
        if (evt.isPopupTrigger()) {
            java.awt.Point pt = evt.getPoint();
            Booking node = null;

            if (evt.getComponent() == ticketTable) {
                int row = ticketTable.rowAtPoint(pt);

                if (row != -1) {
                    // Right-clicking an unselected row selects it, unless more than one row is
                    // already selected; in that case the multi-selection is kept for the menu.
                    if (row != ticketTable.getSelectedRow()) {
                        if (ticketTable.getSelectedRowCount() > 1) {
                        } else {
                            ticketTable.getTree().setSelectionPath(
                                    ticketTable.getTree().getPathForRow(row));
                        }
                    }
                }

                // On the table, the menu's ticket is the row under the pointer, not the selection;
                // for other components the selected node is used.
                if (row != -1) {
                    javax.swing.tree.TreePath tp = ticketTable.getTree().getPathForRow(row);

                    if (tp != null && tp.getLastPathComponent() instanceof Booking) {
                        node = (Booking) tp.getLastPathComponent();
                    }
                }
            } else {
                node = getSelectedNode();
            }

            // A Booking with group code 0 reaches showPopup as null, the same as having no ticket.
            if (node != null && node.getGroupCode() == 0) {
                node = null;
            }

            ticketPanel.showPopup(evt, node, ticketTable.getSelectedRowCount());
        }
    }

    void onMenuAction(ActionEvent evt) {
        openSelectedItem();
    }

    void openSelectedItem() {
        Booking node = getSelectedNode();

        if (node == null) {
            return;
        }

        ModuleItemHandlerInterface[] handlers;
        int itemid = node.countE;
        int folder = node.duration;
        int mail = node.countF;

        //if grouped and node selected is a grouping
        if (node.countE == 0) {
            handlers = application.getModuleItemHandlers(
                    ModuleUtils.getItemTypeFromTableRef(100, 0));
            itemid = node.countA;
            folder = node.countB;
            mail = node.countC;
        } else {
            handlers = application.getModuleItemHandlers(
                    ModuleUtils.getItemTypeFromTableRef(2, 0));
        }

        // Handlers are asked in order, and the first openItem that returns true ends the loop;
        // folder is passed as both of the first two arguments.
        for (int i = 0; i < handlers.length; i++) {
            if (handlers[i].openItem(
                    new ModuleItemData(folder, folder, mail, itemid, 0),
                    false, null)) {
                break;
            }
        }
    }

    public void onShown(java.awt.event.ComponentEvent evt, boolean tabSelect) {
        // A deferred reload runs only when the panel is shown by a tab selection; table focus is
        // requested every time.
        if (tabSelect && refreshPending) {
            reloadInBackground();
        }

        ticketTable.requestFocusInWindow();
    }

    void onUpdate(TaskItem itm, boolean createdNew, boolean selfUpdate) {
        // Only updates flagged as self-made trigger a refresh here.
        if (selfUpdate) {
            refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType.NORMAL);
        }
    }

    public void refreshScreen(com.uvc.core.RefreshScreenInterface.RefreshType forceReload) {
        // After a reconnect the rows read before are not reused: the next load, now or when the
        // panel is shown again, reads the tickets from the server.
        if (forceReload == com.uvc.core.RefreshScreenInterface.RefreshType.RECONNECTNOTIFY) {
            treeModel.filterKey = null;
        }
        // While hidden, the refresh is only recorded; onShown performs it later.
        if (!isShowing()) {
            refreshPending = true;
            return;
        }

        // The expansion state is read from the Swing table only on the event thread; off it, the
        // reload goes ahead without saving the state.
        if (SwingUtilities.isEventDispatchThread()) {
            saveExpandedNodes();
        }

        reloadInBackground();
    }

    private void saveExpandedNodes() {
        if (!expansionSaved) {
            return;
        }

        // The key depends on the grouping, so each grouping keeps its own expansion state; groupBy
        // 3, for example, uses "TicketCollapsedNodesLevel1-3".
        StringBuilder buf = new StringBuilder("TicketCollapsedNodesLevel1-").append(ticketPanel.getGroupBy());
        String propName = buf.toString();
        String state = ticketTable.getExpansionState();
        session.getUserProperties(
                UserPreferenceDataInterface.StoreType.LOCALSTORE).setProperty(null, propName, state);
    }

    final void restoreExpandedNodes() {
        // Setting the flag here allows later saves. The stored state is null when nothing has been
        // saved yet for this grouping.
        expansionSaved = true;
        StringBuilder buf = new StringBuilder("TicketCollapsedNodesLevel1-").append(ticketPanel.getGroupBy());
        String propName = buf.toString();
        String state = session.getUserProperties(
                UserPreferenceDataInterface.StoreType.LOCALSTORE).getProperty(null, propName, null);
        ticketTable.restoreExpansionState(
                treeModel.getRootNode(),
                state);
    }

    private void reloadInBackground() {
        // The wait cursor and "Refreshing" text are set only on the event thread and only while
        // the overlay is hidden. runSwingUpdate later clears the cursor and replaces the text
        // through updateStatusText.
        refreshPending = false;
        if (SwingUtilities.isEventDispatchThread()) {
            if (!overlay.isVisible()) {
                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                statusLabel.setText(LocaleUtils.getString("Resources/MainPackage/LocaleInfo",
                        "Refreshing._Please_wait..."));
            }
        }
        TicketListLoadTask task = new TicketListLoadTask(this);
        // latestLoad is assigned before submission, so any earlier task still running sees it is
        // superseded and drops its result.
        latestLoad = task;
        application.getThreadPool().invokeInBackground(task);
    }

    final void updateStatusText() {
        StringBuilder buf = new StringBuilder();
        // With 42 visible rows and 3 selected, the text is "42" plus the localized
        // "Record(s)_found", ten spaces, then "3" plus the localized "items_selected". With one or
        // no row selected, only the record count is shown.
        buf.append(treeModel.getVisibleCount()).append(' ').append(
                com.uvc.utils.LocaleUtils.getText("Record(s)_found"));
        int sel = ticketTable.getSelectedRowCount();
        if (sel > 1) {
            buf.append("          ").append(
                    sel).append(' ').append(
                            com.uvc.utils.LocaleUtils.getText("items_selected"));
        }
        statusLabel.setText(buf.toString());
    }
    // -------------------------------------------------
    //              Key Event Handlers
    // -------------------------------------------------

    @Override
    public void keyPressed(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            openSelectedItem();
            // Consuming the event keeps the table's own Enter handling from also running.
            event.consume();
        }
    }

    @Override
    public void keyReleased(KeyEvent event) {
    }

    @Override
    public void keyTyped(KeyEvent event) {
    }

    // -------------------------------------------------
    //              Tree Selection Event Handlers
    // -------------------------------------------------
    @Override
    public void valueChanged(javax.swing.event.TreeSelectionEvent e) {
        ticketPanel.updateToolbarState();
        updateStatusText();
    }

    void onHidden() {
    }

}
