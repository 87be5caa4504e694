/*
 * Runs the ticket module screen: a left column with view and SLA radio buttons, a category combo
 * and a checkable tree of mail accounts, a right card holding TicketPanel2, and either an advanced
 * search panel or a quick find bar across the top. User actions arrive through actionPerformed.
 * They update fields such as viewType, slaType, groupBy, categoryIndex and searchState, and most
 * end in refreshScreen, which passes the refresh to the card. Data loads in the background through
 * reload and FolderRefreshTask, which sets a Signal when done, while users and mail accounts are
 * loaded lazily under usersLock. matchesFilter applies the category, advanced and quick filters to
 * one ticket and asks the server for text matches when its cached search state is stale. Calls
 * must come in order: setupMainMenuItems before initialize and setupToolbarItems before anything
 * reads searchToggle, since those fields are only assigned there.
 */
package app.task;

import shared.CategoryItem;
import common.CategoryRenderer;
import common.LinkedContactsPane;
import app.common.ContactPickerDialog;
import common.EventRegistry;
import app.common.FolderCount;
import common.items.ContactLinks;
import app.common.links.LinkHandler;
import common.items.ModuleState;

import app.task.print.TicketPrintPanel;
import app.task.print.TicketTablePrintPanel;

import com.uvc.ClientSession;
import com.uvc.Signal;
import com.uvc.core.ApplicationInterface.ModuleType;
import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.CategoryData;
import com.uvc.data.CategoryData.ViewType;
import com.uvc.data.ContactInfoData;
import com.uvc.data.ContactInfoNodeData;
import com.uvc.data.ContactInfoNodeData.ContactInfoNodeType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.ModuleActionComponentData;
import com.uvc.data.ModuleItemData;
import com.uvc.data.UserInfoData;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.mail.MailAccount;
import com.uvc.model.QueueItem;
import com.uvc.module.AbstractPanelPluggableModule;
import com.uvc.module.ModuleActionComponentInterface;
import com.uvc.module.ModuleActionComponentInterface.LoadingPhase;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.module.ModuleCacheInterface;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.ModuleUtils;
import com.uvc.module.PluggableModuleInterface.LayoutType;
import com.uvc.module.PluggableModuleInterface.PreferencePanelType;
import com.uvc.module.PluggableModulePanelInterface.TitleAndIconType;
import com.uvc.module.PluggablePanelInterface;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.MessengerModuleInterface.UserInfoType;
import com.uvc.services.UserPreferenceDataInterface.StoreType;
import com.uvc.style.BorderStyles;
import com.uvc.swingext.SwingPluggableExtensions;
import com.uvc.ui.ActionFactory;
import com.uvc.ui.BasePanel;
import com.uvc.gui.CheckMenuItem;
import com.uvc.ui.DatePicker;
import com.uvc.ui.DialogUtils;
import com.uvc.widgets.IconButton;
import com.uvc.widgets.LimitedDocument;
import com.uvc.ui.ListComboModel;
import com.uvc.widgets.LocalizedLabel;
import com.uvc.ui.MenuItem;
import com.uvc.ui.MenuSeparator;
import com.uvc.ui.PlainTextField;
import com.uvc.ui.PopupMenu;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.QuickFindBar;
import com.uvc.ui.RadioMenuItem;
import com.uvc.ui.SectionHeader;
import com.uvc.ui.StoredSplitPane;
import com.uvc.ui.StyledCheckBox;
import com.uvc.widgets.StyledComboBox;
import com.uvc.widgets.StyledViewport;
import com.uvc.ui.SubMenu;
import com.uvc.ui.ThemedScrollPane;
import com.uvc.widgets.ToolbarButton;
import com.uvc.gui.ToolbarSeparator;
import com.uvc.ui.ToolbarToggle;
import com.uvc.ui.ToolbarToggleButton;
import com.uvc.ui.graphics.TriangleIcon;
import com.uvc.ui.icons.IconLoader;
import com.uvc.ui.icons.IconScaler;
import com.uvc.ui.split.CollapsibleSplitPane;
import com.uvc.ui.panels.FindButton;
import com.uvc.ui.panels.GradientPanel;
import com.uvc.ui.panels.TitleHeaderPanel;
import com.uvc.gui.tree.CheckTreeNode;
import com.uvc.utils.ArrayMap;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.PreferenceProperties;
import com.uvc.utils.StringUtils;
import com.uvc.utils.SystemUtils;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.tree.DefaultTreeModel;

public final class TicketModulePanel extends AbstractPanelPluggableModule implements
        ModuleActionComponentInterface, ActionListener, ComponentListener, KeyListener, LinkHandler {
    private GlobalPoolInterface globalPool;
    private Frame frame;
    ClientSession host;
    private TicketPanel2 taskCard;
    EventRegistry preferenceData;
    private TicketTreeView ticketTree;
    /**
     * Loaded lazily by getUsers and loadUsers; null means not loaded yet, which
     * getPrintingPreferencePanels and waitForSelection treat as nothing to do. It is volatile so
     * the unlocked null check in getUsers sees a list that another thread has fully published.
     */
    volatile List users;
    /**
     * Guards the lazy load of users, categories and mailAccounts in loadUsers. selectionLock is
     * separate and only guards the replacement of selectedMailboxes.
     */
    private final Object usersLock = new Object();
    private final Object selectionLock = new Object();
    /**
     * Mailboxes the listing is restricted to, and the ones findMatches queries, one SQL query
     * each. It starts empty, so a search before the tree is built queries nothing.
     */
    private MailAccount[] selectedMailboxes = new MailAccount[0];
    private CategoryData[] categories;
    MailAccount[] mailAccounts = new MailAccount[0];
    GroupFolderData[] groupFolders;
    /**
     * Contacts picked in the advanced search. linkedEmails holds the lowercased first email of
     * each one that has an email, so the two arrays can differ in length.
     */
    private ContactInfoData[] linkedContacts = new ContactInfoData[0];
    private String[] linkedEmails = new String[0];
    /**
     * Set while rebuildTree replaces the category combo model, so the combo's own action events
     * are ignored by actionPerformed during the rebuild.
     */
    boolean updatingCategories = false;
    PreferenceProperties localProperties;
    private PreferenceProperties remoteProperties;
    private Calendar lastRefresh = Calendar.getInstance();
    /**
     * View index 0 to 3 (open, all, outstanding, completed). It is also the component index into
     * currentViewMenu, viewCurrentViewMenu and viewButtonsPanel, so the child order of all three
     * must stay the same.
     */
    private int viewType = 0;
    /**
     * SLA filter index 0 to 4, in the order the SLA buttons were added to slaButtonsPanel: all,
     * not met, not met but responded, not met with no response, met.
     */
    private int slaType = 1;
    /**
     * Group-by field index, where 0 means no grouping, matching the radio items built by
     * addGroupByItems. groupSortOrder is 0 for ascending and 1 for descending.
     */
    private int groupBy = 0;
    private int groupSortOrder = 0;
    /**
     * Selected index in the category combo. Index 0 is the All entry, so only values above 0
     * filter tickets in matchesFilter.
     */
    private int categoryIndex = 0;
    private FindButton findButton;
    QuickFindBar quickFindBar;
    private LocalizedLabel titleLabel;
    /**
     * True until a reload starts, and true again after reconnectNotify. componentShown and
     * showTickets use it to decide whether data still has to be loaded.
     */
    private boolean needsReload = true;
    private AbstractButton openTicketsButton;
    private AbstractButton allTicketsButton;
    private AbstractButton outstandingTicketsButton;
    private AbstractButton completedTicketsButton;
    private AbstractButton slaAllButton;
    private AbstractButton slaNotMetButton;
    private AbstractButton slaNotMetRespondedButton;
    private AbstractButton slaNotMetNoResponseButton;
    private AbstractButton slaMetButton;
    /**
     * A JVM-local object reference flavor, so dragged tree nodes are handed over as live objects
     * inside one JVM instead of being serialized.
     */
    static final DataFlavor NODE_FLAVOR = new DataFlavor("application/x-java-jvm-local-objectref", "DragNode");
    static final DataFlavor[] NODE_FLAVORS = {TicketModulePanel.NODE_FLAVOR};
    /**
     * Icons shared by key with the other ticket classes. PriorityIcon2 and PriorityIcon3 load the
     * same image.
     */
    ArrayMap icons = new ArrayMap();
    static final int DRAG_NONE = 0;
    static final int DRAG_COPY = 1;
    static final int DRAG_MOVE = 2;
    private PopupMenu mainMenu;
    private PopupMenu extraMenu;
    private SubMenu currentViewMenu;
    private SubMenu groupByMenu;
    private MenuItem openMenuItem;
    private MenuItem exportMenuItem;
    private MenuItem printMenuItem;
    private MenuItem refreshMenuItem;
    private SubMenu ticketMenu;
    private SubMenu headersMenu;
    private SubMenu sortByMenu;
    private SubMenu viewGroupByMenu;
    private SubMenu viewCurrentViewMenu;
    private CheckMenuItem searchBarMenuItem;
    private CheckMenuItem detailPaneMenuItem;
    private IconButton openToolbarButton;
    private IconButton printToolbarButton;
    private ToolbarToggle searchToggle;
    /**
     * Set by a full search so that the next updateQuickSearch invalidates searchState even when
     * the quick text has not changed.
     */
    private boolean searchDirty = false;
    /**
     * Holds the current search text, the ticket ids the server matched for it and its staleness.
     * matchesFilter synchronizes on this object while it reads or refreshes those ids.
     */
    private final ModuleState searchState = new ModuleState();
    private Signal loadSignal = new Signal();
    /**
     * When this is null, getFolderCount asks preferenceData for live counts instead.
     */
    private FolderCount[] folderCounts;
    private JPanel cardsPanel;
    private JLabel categoriesLabel;
    private JComboBox categoryCombo;
    private JButton contactsButton;
    private JScrollPane contactsField;
    private JScrollPane viewScrollPane;
    private JLabel fromLabel;
    private JPanel dateRangePanel;
    private JLabel toLabel;
    private JButton expandButton;
    private JCheckBox requestTypeCheckBox;
    private JCheckBox userCheckBox;
    private JButton searchButton;
    DatePicker fromDatePicker;
    private JPanel leftPanel;
    private JPanel mainPanel;
    private JPanel treeHeaderPanel;
    private JLabel ticketNumberLabel;
    private JPanel viewPanel;
    private JPanel categoryPanel;
    private JPanel collapsedPanel;
    private JPanel viewContainer;
    private JPanel viewContent;
    private JPanel treePanel;
    private JPanel rightPanel;
    private JPanel slaButtonsPanel;
    private JPanel searchPanel;
    JComboBox profileCombo;
    private JComboBox subProfileCombo;
    JTextField ticketNumberField;
    JComboBox userCombo;
    private JPanel viewButtonsPanel;
    private JSplitPane mainSplitPane;
    private JPanel headerPanel;
    DatePicker toDatePicker;
    private JScrollPane treeScrollPane;
    private JSplitPane leftSplitPane;

    /**
     * initComponents must run first, because every statement below uses the components it creates.
     * The constructor then adds the module parts: header title and quick find bar, ticket tree,
     * the four view and five SLA radio buttons, the task card, and the listeners of the search
     * panel. Preferences are not read here; initialize does that later.
     */
    public TicketModulePanel(Frame frame, GlobalPoolInterface globalPool, ClientSession host) {
        initComponents();
        this.globalPool = globalPool;
        this.frame = frame;
        this.host = host;
        ((CollapsibleSplitPane) mainSplitPane).setCollapsible(leftPanel, "expandedPanel", "collapsedPanel", 50);
        expandButton.setIcon(new TriangleIcon(Color.darkGray, Color.darkGray, Color.darkGray, 9, 3));
        // Clicking the triangle in the collapsed strip sends ExpandAllAction. That moves the main
        // divider to 200 and so opens the left column again.
        expandButton.setActionCommand("ExpandAllAction");
        expandButton.addActionListener(this);
        titleLabel = ((TitleHeaderPanel) headerPanel).getTitleLabel();
        headerPanel.add(titleLabel, "Center");
        // The quick find bar sits in the header's tool panel. setAdvancedSearch later swaps its
        // visibility with the search panel.
        addQuickFindBar(((TitleHeaderPanel) headerPanel).getToolPanel());
        titleLabel.setLocalizedText("Resources/Task/LocaleInfo", "TicketModuleTitle");
        ticketTree = new TicketTreeView(this, (ThemedScrollPane) treeScrollPane);
        ticketTree.setHeaderPanel(treeHeaderPanel, true);
        treeScrollPane.setViewportView(ticketTree);
        // createScrollPane may or may not return a ThemedScrollPane. If not, a StyledViewport is
        // installed instead, and viewContent, which initComponents set as the view, is placed into
        // the new viewport again.
        if (viewScrollPane instanceof ThemedScrollPane) {
            ((ThemedScrollPane) viewScrollPane).setStyled(true, PopupUtils.isHighResolution());
        } else {
            viewScrollPane.setViewport(new StyledViewport());
            viewScrollPane.setViewportView(viewContent);
            ((StyledViewport) viewScrollPane.getViewport()).setStyled(true, PopupUtils.isHighResolution());
        }
        viewScrollPane.setBorder(BorderFactory.createEmptyBorder());
        BorderStyles.apply(treeScrollPane, true, false, false, false, null, 160);
        BorderStyles.apply(treePanel, true, false, false, false, null, 32);
        viewScrollPane.getVerticalScrollBar().setUnitIncrement(10);
        // The view buttons are added in viewType order 0 to 3, because initialize and showView
        // select them by component index. The alignment 10 is SwingConstants.LEADING.
        openTicketsButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "Open_Tickets", "ShowAction", this));
        allTicketsButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "All_Tickets", "ShowAction2", this));
        outstandingTicketsButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "Outstanding_Tickets", "ShowAction3", this));
        completedTicketsButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "Completed_Tickets", "ShowAction4", this));
        // The group makes the buttons mutually exclusive. The matching menu items use their own
        // groups, so showView and updateUIMainMenu keep them in step.
        ButtonGroup viewGroup = new ButtonGroup();
        viewGroup.add(openTicketsButton);
        viewGroup.add(allTicketsButton);
        viewGroup.add(outstandingTicketsButton);
        viewGroup.add(completedTicketsButton);
        openTicketsButton.setHorizontalAlignment(10);
        viewButtonsPanel.add(openTicketsButton);
        allTicketsButton.setHorizontalAlignment(10);
        viewButtonsPanel.add(allTicketsButton);
        outstandingTicketsButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewOverdueTasks"));
        outstandingTicketsButton.setHorizontalAlignment(10);
        viewButtonsPanel.add(outstandingTicketsButton);
        completedTicketsButton.setToolTipText(LocaleUtils.getString("Resources/Task/LocaleInfo", "ViewCompletedTasks"));
        completedTicketsButton.setHorizontalAlignment(10);
        viewButtonsPanel.add(completedTicketsButton);
        // SLA buttons are created in slaType order 0 to 4. Their commands end either in nothing or
        // in a digit 1 to 4, which showSLAView turns into the index.
        slaAllButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "SLA_All", "ShowSLAAction", this));
        slaNotMetButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "SLA_Not_Met", "ShowSLAAction1", this));
        slaNotMetRespondedButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "SLA_Not_Met_Reponded", "ShowSLAAction2", this));
        slaNotMetNoResponseButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "SLA_Not_Met_NoResponse", "ShowSLAAction3", this));
        slaMetButton = SwingPluggableExtensions.createRadioButton(
                ActionFactory.create("Resources/Task/LocaleInfo", "SLA_Met", "ShowSLAAction4", this));
        ButtonGroup slaGroup = new ButtonGroup();
        slaGroup.add(slaAllButton);
        slaGroup.add(slaNotMetButton);
        slaGroup.add(slaNotMetRespondedButton);
        slaGroup.add(slaNotMetNoResponseButton);
        slaGroup.add(slaMetButton);
        slaAllButton.setHorizontalAlignment(10);
        slaButtonsPanel.add(slaAllButton);
        slaNotMetButton.setHorizontalAlignment(10);
        slaButtonsPanel.add(slaNotMetButton);
        slaNotMetRespondedButton.setHorizontalAlignment(10);
        slaButtonsPanel.add(slaNotMetRespondedButton);
        slaNotMetNoResponseButton.setHorizontalAlignment(10);
        slaButtonsPanel.add(slaNotMetNoResponseButton);
        slaMetButton.setHorizontalAlignment(10);
        slaButtonsPanel.add(slaMetButton);
        createButtonRow();
        findButton = new FindButton(this);
        BasePanel findPanel = new BasePanel();
        findPanel.setLayout(new GridLayout(0, 1, 0, 4));
        findPanel.add(findButton);
        BasePanel rowPanel = new BasePanel();
        rowPanel.setLayout(new BoxLayout(rowPanel, 0));
        // The Current_View header sits above the view controls, and a second header labels the
        // mailbox tree's scroll pane.
        viewContainer.add(new SectionHeader(false, "Resources/Task/LocaleInfo", "Current_View"), "North");
        new SectionHeader(false, "Resources/Task/LocaleInfo", "Show_Tickets_For").attachTo(treeScrollPane);
        ((LocalizedLabel) categoriesLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "Categories:");
        icons.put("TaskIcon", IconLoader.getIcon("ToDo16"));
        icons.put("LinkedMessageIcon", IconLoader.getIcon("Inbox16"));
        icons.put("AlertIcon", IconLoader.getIcon("Alert"));
        icons.put("RepeatIcon", IconLoader.getIcon("Repeat"));
        icons.put("PriorityIcon2", IconLoader.getIcon("Attention"));
        icons.put("PriorityIcon3", IconLoader.getIcon("Attention"));
        icons.put("PrintRepeatIcon", IconLoader.getIcon("Repeat_Print"));
        // The task card gets this panel as its module and is added to cardsPanel under the card
        // name TaskCard.
        taskCard = new TicketPanel2(frame, this.globalPool, this, this.host);
        leftSplitPane.setBorder(BorderFactory.createEmptyBorder());
        cardsPanel.add(taskCard, "TaskCard");
        ticketTree.setModuleHost(this.host);
        ticketTree.setScrollPane(treeScrollPane);
        if (SystemUtils.isMac()) {
            categoriesLabel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 0));
        }
        categoryCombo.putClientProperty("JComponent.sizeVariant", "small");
        categoryCombo.setRenderer(new CategoryRenderer(true));
        // Picking a category sends CategoryViewTypeAction, which stores the new index and reloads.
        // rebuildTree suppresses this through updatingCategories.
        categoryCombo.setActionCommand("CategoryViewTypeAction");
        categoryCombo.addActionListener(this);
        dateRangePanel.setBorder(new TitledBorder(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Date_Range")));
        ((LocalizedLabel) fromLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "From:");
        ((LocalizedLabel) toLabel).setLocalizedText("Resources/MainPackage/LocaleInfo", "To:");
        Calendar now = Calendar.getInstance();
        // the range starts on the first day of the current month and ends tomorrow
        GregorianCalendar firstOfMonth = new GregorianCalendar(now.get(1), now.get(2), 1);
        fromDatePicker.setDate(firstOfMonth);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(5, 1);
        toDatePicker.setDate(tomorrow);
        // Both filter check boxes share UserComboAction, which enables each filter's combos to
        // match its check box.
        userCheckBox.setActionCommand("UserComboAction");
        requestTypeCheckBox.setActionCommand("UserComboAction");
        userCheckBox.addActionListener(this);
        requestTypeCheckBox.addActionListener(this);
        // ProfileAction refills the sub-profile combo with the child folders of the chosen
        // profile.
        profileCombo.setActionCommand("ProfileAction");
        profileCombo.addActionListener(this);
        contactsButton.setAction(ActionFactory.createButtonAction("Resources/MainPackage/LocaleInfo", "Linked_Contacts:",
                "ContactAction", this));
    }

    /**
     * Resets the advanced search to the given date range and one named mailbox, then runs it. The
     * optional wait for a first load happens on the calling thread. All changes to the widgets run
     * later on the event dispatch thread.
     */
    public void showTickets(Calendar from, Calendar to, String mailboxName, int view) {
        if (needsReload) {
            // If data has never been loaded, this blocks for up to 30 seconds on the loader's
            // signal so the mailbox tree exists before it is searched below. The wait ends early
            // when FolderRefreshTask sets the signal.
            reload().waitFor(30000);
        }
        SwingUtilities.invokeLater(() -> {
            // Example of the view mapping: view 1 or 2 selects the open view (0), 3 selects the
            // completed view (3), and any other value, such as 0, selects the all view (1).
            if (view != 1 && view != 2) {
                if (view == 3) {
                    completedTicketsButton.setSelected(true);
                    viewType = 3;
                } else {
                    allTicketsButton.setSelected(true);
                    viewType = 1;
                }
            } else {
                openTicketsButton.setSelected(true);
                viewType = 0;
            }
            // The SLA filter goes back to all, and advanced search is turned on with the user and
            // request type filters off. Selecting the toggle fires its item listener, which shows
            // the search panel.
            slaType = 0;
            slaAllButton.setSelected(true);
            searchToggle.setSelected(true);
            userCheckBox.setSelected(false);
            requestTypeCheckBox.setSelected(false);
            // Linked contacts are cleared, and the pane is only redrawn when it still shows text.
            // linkedEmails keeps its value, but matchesFilter reads it only while linkedContacts
            // is not empty.
            linkedContacts = new ContactInfoData[0];
            if (((LinkedContactsPane) contactsField).getTextField().getText().length() > 0) {
                ((LinkedContactsPane) contactsField).setContacts(linkedContacts, host.getAddressBookModule());
            }
            fromDatePicker.setDate(from);
            toDatePicker.setDate(to);
            ticketNumberField.setText("");
            // All mailboxes are unchecked first. Then every mailbox whose name matches, ignoring
            // case, is checked. When several names match, selectedMailboxes keeps only the last
            // match. When none match, no mailbox is selected and nothing is listed.
            ticketTree.setCheckedAll(ticketTree.getRootNode(), false);
            selectedMailboxes = new MailAccount[0];
            Enumeration enumeration = ticketTree.getRootNode().preorderEnumeration();
            while (enumeration.hasMoreElements()) {
                CheckTreeNode node = (CheckTreeNode) enumeration.nextElement();
                if (node.getUserObject() instanceof MailAccount
                        && ((MailAccount) node.getUserObject()).name.equalsIgnoreCase(mailboxName)) {
                    node.setChecked(true);
                    selectedMailboxes = new MailAccount[]{(MailAccount) node.getUserObject()};
                }
            }
            // A full search clears the quick text, marks the search dirty and refreshes, so the
            // new date, mailbox and view settings take effect.
            search(false);
        });
    }

    private void createButtonRow() {
        new BasePanel().setLayout(new GridLayout(1, 0));
    }

    /**
     * JPanel's constructor calls updateUI before any field here is set, hence the null checks.
     * Menus outside the component tree are restyled by hand, and the quick find bar is replaced by
     * a recreated instance.
     */
    @Override
    public void updateUI() {
        super.updateUI();
        if (mainMenu != null) {
            SwingUtilities.updateComponentTreeUI(mainMenu);
        }
        // On Mac systems older than 10.5 the view content is forced opaque. Otherwise the styled
        // viewport is restyled for compact mode.
        if (viewContent != null && SystemUtils.isMac() && !SystemUtils.isOSVersionAtLeast(10, 5, 0)) {
            ((BasePanel) viewContent).setForceOpaque(true);
            ((BasePanel) viewContent).setOpaque(true);
        } else if (viewScrollPane != null && viewScrollPane.getViewport() instanceof StyledViewport) {
            ((StyledViewport) viewScrollPane.getViewport()).setStyled(true, PopupUtils.isCompactMode());
        }
        if (extraMenu != null) {
            SwingUtilities.updateComponentTreeUI(extraMenu);
        }
        if (quickFindBar != null) {
            quickFindBar = quickFindBar.recreate(this);
        }
    }

    /**
     * The main popup menu is not a child of this panel, so the orientation is passed to it
     * directly.
     */
    @Override
    public void applyComponentOrientation(ComponentOrientation orientation) {
        super.applyComponentOrientation(orientation);
        if (mainMenu != null) {
            mainMenu.applyComponentOrientation(orientation);
        }
    }

    public void updatePreferences() {
        taskCard.refreshLocale();
    }

    /**
     * force is passed to the card's config. The locale is refreshed only when refreshPreferences
     * is set.
     */
    public void setupTheme(Properties properties, boolean force, boolean refreshPreferences) {
        taskCard.setConfig(properties, force);
        if (refreshPreferences) {
            taskCard.refreshLocale();
        }
    }

    /**
     * Restores the left split divider from the local property TicketSplitPane2, which
     * saveUserProperties writes, or uses 360 when it is absent.
     */
    public void screenLayoutChanged(LayoutType type, boolean changed) {
        leftSplitPane.setDividerLocation(localProperties.getInt(null, "TicketSplitPane2", 360));
        taskCard.applyLayout(type, changed, false);
    }

    /**
     * Fetches the two preference stores, restores the main divider and the stored view settings,
     * and hands the preferences to the card. It reads currentViewMenu, so setupMainMenuItems must
     * already have run.
     */
    public void initialize() {
        preferenceData = (EventRegistry) host.getUserPreferenceData();
        localProperties = preferenceData.getUserProperties(StoreType.LOCALSTORE);
        remoteProperties = preferenceData.getUserProperties(StoreType.REMOTESTORE);
        ((StoredSplitPane) mainSplitPane).setMinimumDividerLocation(200);
        ((StoredSplitPane) mainSplitPane).restoreDividerLocation(localProperties, "TicketSplitPane", false);
        // view type, SLA type, four unused flags, group-by field and group sort order
        String[] viewSettings = StringUtils.split(remoteProperties.getString(null, "TicketViewType", "0,1,1,1,1,1,9,0"), ',');
        // At least two fields are needed for view and SLA. Example with the default string:
        // viewType 0 and slaType 1. Because it has more than seven fields, it also gives groupBy 9
        // (Start_Date) and groupSortOrder 0. A stored view above 3 falls back to 0.
        if (viewSettings.length > 1) {
            viewType = NumberUtils.parseInt(viewSettings[0], 0);
            if (viewType > 3) {
                viewType = 0;
            }
            slaType = NumberUtils.parseInt(viewSettings[1], 0);
        }
        // These are selected by index, so the item order built in setupMainMenuItems and in the
        // constructor must follow the viewType and slaType numbering.
        JRadioButtonMenuItem viewItem = (JRadioButtonMenuItem) currentViewMenu.getMenuComponent(viewType);
        if (!viewItem.isSelected()) {
            viewItem.setSelected(true);
        }
        AbstractButton viewButton = (AbstractButton) viewButtonsPanel.getComponent(viewType);
        if (!viewButton.isSelected()) {
            viewButton.setSelected(true);
        }
        AbstractButton slaButton = (AbstractButton) slaButtonsPanel.getComponent(slaType);
        if (!slaButton.isSelected()) {
            slaButton.setSelected(true);
        }
        // Fields 6 and 7 hold the group-by field and its sort order. setGrouping turns an
        // out-of-range field into 0.
        if (viewSettings.length > 7) {
            setGrouping(NumberUtils.parseInt(viewSettings[6], 1), NumberUtils.parseInt(viewSettings[7], 0));
        }
        taskCard.setUser(preferenceData);
    }

    public PluggablePanelInterface[] getPreferencePanels(PreferencePanelType type) {
        return null;
    }

    /**
     * Returns no panels until users are loaded. Otherwise it returns a list-style panel over the
     * mail accounts and a table panel built from the card's ticket table. The table panel is told
     * whether this module is showing in the active frame.
     */
    public PluggablePanelInterface[] getPrintingPreferencePanels() {
        if (users == null) {
            return new PluggablePanelInterface[0];
        }
        PluggablePanelInterface[] panels = new PluggablePanelInterface[2];
        PreferenceProperties properties = this.localProperties;
        boolean isActive = host.getDesktopExtensions().getActiveFrame() == DialogUtils.getFrameForComponent(this)
                && isShowing();
        TicketPrintPanel listPanel = new TicketPrintPanel(host, properties,
                host.getMessengerModule().getUserInfoData(UserInfoType.UVCLISTSTATIC),
                mailAccounts, 0, 0, false);
        TicketTablePrintPanel tablePanel = new TicketTablePrintPanel(host, properties, taskCard.getTicketTable(), isActive);
        ((Object[]) panels)[0] = listPanel;
        ((Object[]) panels)[1] = tablePanel;
        return panels;
    }

    /**
     * The empty synchronized block waits until any thread inside setSelectedMailboxes leaves
     * selectionLock, so the caller sees the finished array. It returns at once when users have not
     * been loaded yet.
     */
    final void waitForSelection() {
        if (users == null) {
            return;
        }
        synchronized (selectionLock) {}
    }

    /**
     * The local store gets per-machine layout: the tree's check state and both divider locations.
     * Any other store gets the view settings string that initialize reads back.
     */
    public void saveUserProperties(StoreType type) {
        taskCard.onPreferencesChanged(type);
        if (type == StoreType.LOCALSTORE) {
            ticketTree.saveState(localProperties, "");
            ((StoredSplitPane) mainSplitPane).saveDividerLocation();
            localProperties.setInt(null, "TicketSplitPane2", leftSplitPane.getDividerLocation());
        } else {
            // Example: viewType 3, slaType 2, groupBy 6 and groupSortOrder 1 give 3,2,0,1,1,1,6,1.
            // That is eight fields, enough for initialize to restore the grouping too.
            String viewSettings = Integer.toString(viewType) + ',' + Integer.toString(slaType) + ",0,1,1,1,"
                    + Integer.toString(getGroupBy()) + ',' + Integer.toString(getGroupSortOrder());
            remoteProperties.setString(null, "TicketViewType", viewSettings);
        }
    }

    /**
     * Detaches from the preference listeners and resets the category filter to All, so the next
     * rebuild starts unfiltered.
     */
    public void cleanup() {
        taskCard.onHidden();
        preferenceData.removeListener(this);
        categoryIndex = 0;
    }

    /**
     * Builds menus only in the first loading phase; PHASE2 gets null. It creates the context
     * popup, adds a refresh item to the tree's own context menu, and returns the menubar and View
     * menu contributions. Several items repeat the same action commands, so every copy is handled
     * by actionPerformed.
     */
    public List setupMainMenuItems(LoadingPhase phase) {
        if (phase == LoadingPhase.PHASE2) {
            return null;
        }
        // One listener is shared by both group-by submenus, the context one and the View one.
        TicketMenuListener groupByListener = new TicketMenuListener(this);
        mainMenu = new PopupMenu();
        extraMenu = new PopupMenu();
        openMenuItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Open", "Open...",
                "EditTaskAction", this), true);
        printMenuItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print", "Print...",
                "PrintAction", this), true);
        exportMenuItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Export_to_Excel",
                "ExportToExcelAction", this));
        currentViewMenu = new SubMenu("Resources/Task/LocaleInfo", "Current_View", null, false);
        groupByMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Group_By", null, false);
        ButtonGroup viewGroup = new ButtonGroup();
        RadioMenuItem openTicketsItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Open_Tickets", "ShowAction", this));
        // Open is selected at first; initialize later selects the stored view by index.
        openTicketsItem.setSelected(true);
        viewGroup.add(openTicketsItem);
        currentViewMenu.add(openTicketsItem);
        RadioMenuItem allTicketsItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "All_Tickets", "ShowAction2", this));
        viewGroup.add(allTicketsItem);
        currentViewMenu.add(allTicketsItem);
        RadioMenuItem outstandingTicketsItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Outstanding_Tickets", "ShowAction3", this));
        viewGroup.add(outstandingTicketsItem);
        currentViewMenu.add(outstandingTicketsItem);
        RadioMenuItem completedTicketsItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Completed_Tickets", "ShowAction4", this));
        viewGroup.add(completedTicketsItem);
        currentViewMenu.add(completedTicketsItem);
        groupByMenu.addMenuListener(groupByListener);
        addGroupByItems(groupByMenu);
        mainMenu.add(openMenuItem);
        mainMenu.add(new MenuSeparator());
        mainMenu.add(currentViewMenu);
        mainMenu.add(groupByMenu);
        mainMenu.add(new MenuSeparator());
        mainMenu.add(exportMenuItem);
        mainMenu.add(printMenuItem);
        refreshMenuItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Refresh",
                "RefreshAction", this));
        // The tree builds its own context menu. Refresh is appended after a separator and sends
        // RefreshAction.
        PopupMenu treeMenu = ticketTree.createContextMenu();
        treeMenu.add(new MenuSeparator());
        treeMenu.add(refreshMenuItem);
        ArrayList list = new ArrayList<>();
        // The Ticket menu's first item must stay Open, because updateUIMainMenu enables component
        // 0 according to the selection.
        ticketMenu = new SubMenu("Resources/Task/LocaleInfo", "Ticket", "TaskMenuAction", true);
        list.add(new ModuleActionComponentData(ParentType.MENUBAR, -1, ticketMenu));
        ticketMenu.setUpdater(this);
        headersMenu = new SubMenu("Resources/LocaleInfo", "Headers", "HeadersAction", false);
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, headersMenu));
        headersMenu.setUpdater(this);
        sortByMenu = new SubMenu("Resources/LocaleInfo", "Sort_by", "SortByMenuAction", false);
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, sortByMenu));
        sortByMenu.setUpdater(this);
        viewGroupByMenu = new SubMenu("Resources/MainPackage/LocaleInfo", "Group_By", null, false);
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, viewGroupByMenu));
        viewGroupByMenu.addMenuListener(groupByListener);
        addGroupByItems(viewGroupByMenu);
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
        detailPaneMenuItem = new CheckMenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
                "Show_Detail_Pane", "Show_Detail_Pane", "ShowDetailPaneAction", this, true, false, false));
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, detailPaneMenuItem));
        searchBarMenuItem = new CheckMenuItem(ActionFactory.create("Resources/LocaleInfo", "Search_Bar", "Search_Bar",
                "FindToggleButtonAction", this, true, false, false));
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, searchBarMenuItem));
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, new MenuSeparator()));
        ButtonGroup viewMenuGroup = new ButtonGroup();
        viewCurrentViewMenu = new SubMenu("Resources/Task/LocaleInfo", "Current_View", null, false);
        list.add(new ModuleActionComponentData(ParentType.VIEW, -1, viewCurrentViewMenu));
        RadioMenuItem viewOpenItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Open_Tickets", "ShowAction", this));
        viewMenuGroup.add(viewOpenItem);
        viewCurrentViewMenu.add(viewOpenItem);
        RadioMenuItem viewAllItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "All_Tickets", "ShowAction2", this));
        viewMenuGroup.add(viewAllItem);
        viewCurrentViewMenu.add(viewAllItem);
        RadioMenuItem viewOutstandingItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Outstanding_Tickets", "ShowAction3", this));
        viewMenuGroup.add(viewOutstandingItem);
        viewCurrentViewMenu.add(viewOutstandingItem);
        RadioMenuItem viewCompletedItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Completed_Tickets", "ShowAction4", this));
        viewMenuGroup.add(viewCompletedItem);
        viewCurrentViewMenu.add(viewCompletedItem);
        MenuItem openItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Open", "Open...",
                "EditTaskAction", this), true);
        ticketMenu.add(openItem);
        ticketMenu.add(new MenuSeparator());
        MenuItem exportItem = new MenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Export_to_Excel",
                "ExportToExcelAction", this));
        ticketMenu.add(exportItem);
        return list;
    }

    /**
     * Adds ten field items whose commands GroupByAction1 to GroupByAction10 map to groupBy 0 to 9,
     * then a separator, then the ascending and descending items. updateGroupByMenu depends on this
     * order and on the two sort items coming last.
     */
    private void addGroupByItems(SubMenu menu) {
        ButtonGroup fieldGroup = new ButtonGroup();
        RadioMenuItem noneItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "None", "GroupByAction1", this));
        fieldGroup.add(noneItem);
        menu.add(noneItem);
        RadioMenuItem categoriesItem = new RadioMenuItem(
                ActionFactory.create("Resources/MainPackage/LocaleInfo", "Categories", "GroupByAction2", this));
        fieldGroup.add(categoriesItem);
        menu.add(categoriesItem);
        RadioMenuItem contactsItem = new RadioMenuItem(
                ActionFactory.create("Resources/MainPackage/LocaleInfo", "Linked_Contacts", "GroupByAction3", this));
        fieldGroup.add(contactsItem);
        menu.add(contactsItem);
        RadioMenuItem fromItem = new RadioMenuItem(
                ActionFactory.create("Resources/MainPackage/LocaleInfo", "From", "GroupByAction4", this));
        fieldGroup.add(fromItem);
        menu.add(fromItem);
        RadioMenuItem ownerItem = new RadioMenuItem(
                ActionFactory.create("Resources/LocaleInfo", "Owner_Name", "GroupByAction5", this));
        fieldGroup.add(ownerItem);
        menu.add(ownerItem);
        RadioMenuItem recipientsItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Task_Recipients", "GroupByAction6", this));
        fieldGroup.add(recipientsItem);
        menu.add(recipientsItem);
        RadioMenuItem requestTypeItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Request_Type", "GroupByAction7", this));
        fieldGroup.add(requestTypeItem);
        menu.add(requestTypeItem);
        RadioMenuItem priorityItem = new RadioMenuItem(
                ActionFactory.create("Resources/MainPackage/LocaleInfo", "Priority", "GroupByAction8", this));
        fieldGroup.add(priorityItem);
        menu.add(priorityItem);
        RadioMenuItem statusItem = new RadioMenuItem(
                ActionFactory.create("Resources/MainPackage/LocaleInfo", "Status", "GroupByAction9", this));
        fieldGroup.add(statusItem);
        menu.add(statusItem);
        RadioMenuItem startDateItem = new RadioMenuItem(
                ActionFactory.create("Resources/Task/LocaleInfo", "Start_Date", "GroupByAction10", this));
        fieldGroup.add(startDateItem);
        menu.add(startDateItem);
        menu.add(new MenuSeparator());
        ButtonGroup sortGroup = new ButtonGroup();
        RadioMenuItem ascendingItem = new RadioMenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
                "GroupBySortAscending", "GroupBySortAscendingAction", this));
        sortGroup.add(ascendingItem);
        menu.add(ascendingItem);
        RadioMenuItem descendingItem = new RadioMenuItem(ActionFactory.create("Resources/MainPackage/LocaleInfo",
                "GroupBySortDescending", "GroupBySortDescendingAction", this));
        sortGroup.add(descendingItem);
        menu.add(descendingItem);
    }

    /**
     * VIEW menus get the search bar check and the current view synced. Any other type except
     * DEFAULT is ignored. DEFAULT menus are told apart by identity: headers, sort-by, or else the
     * Ticket menu, whose Open item follows the selection.
     */
    public void updateUIMainMenu(JMenu menu, ParentType type) {
        if (type == ParentType.VIEW) {
            searchBarMenuItem.setSelected(searchToggle.isSelected());
            JRadioButtonMenuItem viewItem = (JRadioButtonMenuItem) viewCurrentViewMenu.getMenuComponent(viewType);
            if (!viewItem.isSelected()) {
                viewItem.setSelected(true);
            }
            return;
        }
        if (type != ParentType.DEFAULT) {
            return;
        }
        // The header and sort menus are filled by the card's ticket header, so their contents
        // follow its columns.
        if (menu == headersMenu) {
            this.taskCard.ticketHeader.updateHeadersMenu(headersMenu);
            return;
        }
        if (menu == sortByMenu) {
            this.taskCard.ticketHeader.updateSortByMenu(sortByMenu);
            return;
        }
        this.taskCard.updateStatusText();
        QueueItem ticket = this.taskCard.getSelectedNode();
        // A selected node with id 0 counts as no ticket, so Open stays disabled for it.
        if (ticket != null && ticket.getId() == 0) {
            ticket = null;
        }
        ((JMenuItem) menu.getMenuComponent(0)).setEnabled(ticket != null);
    }

    /**
     * Builds the toolbar only in PHASE1. searchToggle is assigned only here, so isAdvancedSearch,
     * matchesFilter and the search helpers depend on this having run.
     */
    public List setupToolbarItems(LoadingPhase phase) {
        if (phase != LoadingPhase.PHASE1) {
            return null;
        }
        ArrayList list = new ArrayList<>();
        openToolbarButton = new ToolbarButton();
        openToolbarButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Open", "Open...",
                "EditTaskAction", this));
        openToolbarButton.setIconName("Task/Open");
        list.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                openToolbarButton));
        printToolbarButton = new ToolbarButton();
        printToolbarButton.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Print", "Print...",
                "PrintAction", this));
        printToolbarButton.setIconName("Task/Print");
        list.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                printToolbarButton));
        list.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                new ToolbarSeparator()));
        searchToggle = new ToolbarToggleButton();
        searchToggle.setAction(ActionFactory.create("Resources/MainPackage/LocaleInfo", "Advanced_Search", null, null));
        searchToggle.setIconName("Task/Find");
        searchToggle.setToolTipKey("Resources/MainPackage/LocaleInfo", "Advanced_Search");
        list.add(new ModuleActionComponentData(ParentType.MAIN_TOOLBAR, -1,
                searchToggle));
        // The listener fires on both select and deselect, so every toggle change shows or hides
        // the search panel and refreshes.
        ItemListener listener = event -> {
            if (event.getItem() == searchToggle) {
                searchToggled();
            }
        };
        searchToggle.addItemListener(listener);
        // The search panel follows the toggle from the start.
        searchToggled();
        return list;
    }

    private void searchToggled() {
        setAdvancedSearch(searchToggle.isSelected());
    }

    /**
     * Enables the Open toolbar button only when a real ticket, one with a nonzero id, is selected.
     * The null checks cover calls made before the toolbar or the card exist.
     */
    void updateToolbarState() {
        if (openToolbarButton != null && taskCard != null) {
            QueueItem ticket = taskCard.getSelectedNode();
            if (ticket != null && ticket.getId() == 0) {
                ticket = null;
            }
            host.isSandboxRestricted();
            openToolbarButton.setEnabled(ticket != null);
        }
    }

    /**
     * A 10 pixel strut follows the bar so it does not touch the next tool component.
     */
    void addQuickFindBar(JPanel panel) {
        quickFindBar = QuickFindBar.create(this, null);
        panel.add(quickFindBar);
        panel.add(Box.createHorizontalStrut(10));
    }

    boolean isAdvancedSearch() {
        return searchToggle.isSelected();
    }

    /**
     * Returns the chosen user only while advanced search is on and the user box is checked. null
     * means no user filter.
     */
    UserInfoData getFilterUser() {
        if (isAdvancedSearch() && userCheckBox.isSelected()) {
            return (UserInfoData) userCombo.getSelectedItem();
        }
        return null;
    }

    /**
     * A sub-profile with a selection wins over the profile, and 0 means no request type filter.
     * Example: profile folder 5 with sub-profile folder 12 selected returns 12, and with no
     * sub-profile selection it returns 5.
     */
    int getFilterFolderCode() {
        if (isAdvancedSearch() && requestTypeCheckBox.isSelected()) {
            if (subProfileCombo.getSelectedIndex() != -1) {
                return ((GroupFolderData) subProfileCombo.getSelectedItem()).getFolderCode();
            }
            return ((GroupFolderData) profileCombo.getSelectedItem()).getFolderCode();
        }
        return 0;
    }

    /**
     * Shows either the search panel or the quick find bar, never both. Leaving advanced mode
     * clears the quick text and searchText before the refresh, so updateQuickSearch then finds
     * empty text.
     */
    void setAdvancedSearch(boolean visible) {
        searchPanel.setVisible(visible);
        quickFindBar.setVisible(!visible);
        int hadQuery = searchState.searchText.length() > 0 ? 1 : 0;
        if (!visible) {
            quickFindBar.clear();
            searchState.searchText = "";
        }
        refreshScreen(RefreshType.NORMAL, null);
    }

    /**
     * Open is enabled only for a clicked ticket. Print is disabled while the host is
     * sandbox-restricted.
     */
    void showPopup(MouseEvent event, QueueItem ticket, int row) {
        Component component = event.getComponent();
        Point point = event.getPoint();
        boolean sandboxRestricted = host.isSandboxRestricted();
        openMenuItem.setEnabled(ticket != null);
        printMenuItem.setEnabled(!sandboxRestricted);
        PopupUtils.showPopup(mainMenu, component, point);
    }

    int getGroupBy() {
        return groupBy;
    }

    int getGroupSortOrder() {
        return groupSortOrder;
    }

    /**
     * Field values outside 0 to 10 fall back to 0, no grouping. The sort order is stored as given.
     */
    void setGrouping(int groupBy, int groupSortOrder) {
        if (groupBy < 0 || groupBy >= 11) {
            groupBy = 0;
        }
        this.groupBy = groupBy;
        this.groupSortOrder = groupSortOrder;
    }

    /**
     * Syncs a group-by submenu with the fields before it is shown. Example: ten fields, a
     * separator and two sort items make 13 components, so count minus 2 is 11, the ascending item.
     * With groupBy 3 and order 1, index 12, descending, is selected. With groupBy 0 ascending is
     * selected and both sort items are disabled.
     */
    void updateGroupByMenu(SubMenu menu) {
        JRadioButtonMenuItem fieldItem = (JRadioButtonMenuItem) menu.getMenuComponent(groupBy);
        if (!fieldItem.isSelected()) {
            fieldItem.setSelected(true);
        }
        // the last two items are the ascending and descending sort choices
        int sortIndex = menu.getMenuComponentCount() - 2;
        if (groupBy > 0) {
            sortIndex += groupSortOrder;
        }
        JRadioButtonMenuItem sortItem = (JRadioButtonMenuItem) menu.getMenuComponent(sortIndex);
        if (!sortItem.isSelected()) {
            sortItem.setSelected(true);
        }
        ((JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 2)).setEnabled(groupBy > 0);
        ((JRadioButtonMenuItem) menu.getMenuComponent(menu.getMenuComponentCount() - 1)).setEnabled(groupBy > 0);
    }

    /**
     * Opens a non-modal contact picker. Only when it is accepted are linkedContacts and
     * linkedEmails replaced. A cancelled dialog leaves both as they were.
     */
    private void chooseContacts(ActionEvent event) {
        ContactPickerDialog dialog = new ContactPickerDialog(frame, false, globalPool, globalPool.getUserIDCode(), host);
        dialog.getContactSelector().setSelection(null);
        Runnable onClose = () -> {
            if (dialog.isAccepted()) {
                linkedContacts = dialog.getSelectedContacts();
                ((LinkedContactsPane) contactsField).setContacts(linkedContacts, host.getAddressBookModule());
                ArrayList list = new ArrayList<>();
                // Only the first email of each contact is used, lowercased to match the lowercased
                // sender in matchesFilter. Contacts without an email add nothing.
                for (ContactInfoData contact : linkedContacts) {
                    ContactInfoNodeData emailDetail = host.getAddressBookModule()
                            .getContactItemDetail(contact, ContactInfoNodeType.EMAIL, 1);
                    if (emailDetail != null) {
                        list.add(emailDetail.getName().toLowerCase());
                    }
                }
                linkedEmails = (String[]) list.toArray(new String[list.size()]);
            }
        };
        dialog.show(host.getDesktopExtensions().getGlassPaneParent(this), onClose, false);
    }

    /**
     * Builds the widget tree: header at the top, then a main split with the left card panel
     * (expanded or collapsed) and the right cards panel, and the search panel above the split. The
     * constructor fills in the module-specific parts afterwards.
     */
    private void initComponents() {
        headerPanel = new TitleHeaderPanel();
        mainPanel = new JPanel();
        mainSplitPane = new CollapsibleSplitPane();
        leftPanel = new BasePanel();
        leftSplitPane = new StoredSplitPane();
        viewContainer = new BasePanel();
        viewScrollPane = SwingPluggableExtensions.createScrollPane();
        viewContent = new BasePanel();
        viewPanel = new BasePanel();
        viewButtonsPanel = new BasePanel();
        slaButtonsPanel = new BasePanel();
        categoryPanel = new BasePanel();
        categoriesLabel = new LocalizedLabel();
        categoryCombo = new JComboBox<>();
        treePanel = new BasePanel();
        treeHeaderPanel = new BasePanel(true);
        treeScrollPane = new ThemedScrollPane();
        collapsedPanel = new BasePanel();
        expandButton = SwingPluggableExtensions.createButton((Action) null);
        rightPanel = new BasePanel();
        cardsPanel = new BasePanel();
        searchPanel = new GradientPanel(false, true);
        userCombo = new StyledComboBox();
        dateRangePanel = new JPanel();
        fromLabel = new LocalizedLabel();
        fromDatePicker = new DatePicker();
        toLabel = new LocalizedLabel();
        toDatePicker = new DatePicker();
        ticketNumberLabel = new LocalizedLabel();
        ticketNumberField = new PlainTextField();
        searchButton = new FindButton(this);
        userCheckBox = new StyledCheckBox();
        requestTypeCheckBox = new StyledCheckBox();
        profileCombo = new StyledComboBox();
        subProfileCombo = new StyledComboBox();
        contactsButton = new IconButton();
        contactsField = new LinkedContactsPane(false);
        setLayout(new BorderLayout());
        add(headerPanel, "North");
        mainPanel.setLayout(new BorderLayout());
        // 175 is only the starting location; initialize restores the stored one with a minimum of
        // 200.
        mainSplitPane.setDividerLocation(175);
        mainSplitPane.setContinuousLayout(true);
        leftPanel.setLayout(new CardLayout());
        leftSplitPane.setDividerLocation(360);
        // 0 is JSplitPane.VERTICAL_SPLIT, so the view controls sit above the mailbox tree. The 360
        // divider is replaced by screenLayoutChanged.
        leftSplitPane.setOrientation(0);
        leftSplitPane.setContinuousLayout(true);
        leftSplitPane.setMinimumSize(new Dimension(10, 0));
        viewContainer.setLayout(new BorderLayout());
        // 31 is HORIZONTAL_SCROLLBAR_NEVER, so the view controls never get a horizontal scroll
        // bar.
        viewScrollPane.setHorizontalScrollBarPolicy(31);
        viewScrollPane.setMinimumSize(new Dimension(10, 100));
        viewContent.setLayout(new BorderLayout());
        viewPanel.setLayout(new BorderLayout(0, 6));
        viewButtonsPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 0, 4));
        viewButtonsPanel.setLayout(new GridLayout(0, 1, 0, 2));
        viewPanel.add(viewButtonsPanel, "North");
        slaButtonsPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 0, 4));
        slaButtonsPanel.setLayout(new GridLayout(0, 1, 0, 2));
        viewPanel.add(slaButtonsPanel, "Center");
        categoryPanel.setBorder(BorderFactory.createEmptyBorder(0, 4, 4, 4));
        categoryPanel.setLayout(new BorderLayout(0, 2));
        categoryPanel.add(categoriesLabel, "North");
        categoryPanel.add(categoryCombo, "Center");
        viewPanel.add(categoryPanel, "South");
        viewContent.add(viewPanel, "North");
        viewScrollPane.setViewportView(viewContent);
        viewContainer.add(viewScrollPane, "Center");
        leftSplitPane.setTopComponent(viewContainer);
        treePanel.setMinimumSize(new Dimension(10, 120));
        treePanel.setLayout(new BorderLayout());
        treeHeaderPanel.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 2));
        treeHeaderPanel.setMinimumSize(new Dimension(0, 0));
        treeHeaderPanel.setLayout(new BorderLayout());
        treePanel.add(treeHeaderPanel, "North");
        treeScrollPane.setMinimumSize(new Dimension(25, 40));
        treeScrollPane.setPreferredSize(new Dimension(250, 100));
        treePanel.add(treeScrollPane, "Center");
        leftSplitPane.setBottomComponent(treePanel);
        // These two card names are the ones the constructor passes to setCollapsible.
        leftPanel.add(leftSplitPane, "expandedPanel");
        collapsedPanel.setLayout(new BorderLayout());
        collapsedPanel.add(expandButton, "First");
        leftPanel.add(collapsedPanel, "collapsedPanel");
        mainSplitPane.setLeftComponent(leftPanel);
        rightPanel.setLayout(new BorderLayout());
        cardsPanel.setMinimumSize(new Dimension(50, 10));
        cardsPanel.setLayout(new CardLayout());
        rightPanel.add(cardsPanel, "Center");
        mainSplitPane.setRightComponent(rightPanel);
        mainPanel.add(mainSplitPane, "Center");
        searchPanel.setMinimumSize(new Dimension(50, 45));
        // Grid layout of the search panel: the date range spans rows 0 and 1 in column 0, the
        // check boxes sit in column 1, the combos in columns 2 and 3, the ticket number in 4 to 8,
        // the find button from 9 taking all spare width, and linked contacts on row 2.
        searchPanel.setLayout(new GridBagLayout());
        userCombo.setMaximumRowCount(20);
        userCombo.setEnabled(false);
        GridBagConstraints userComboConstraints = new GridBagConstraints();
        userComboConstraints.gridx = 2;
        userComboConstraints.gridy = 0;
        userComboConstraints.gridwidth = 2;
        userComboConstraints.fill = 2;
        userComboConstraints.insets = new Insets(10, 5, 0, 0);
        searchPanel.add(userCombo, userComboConstraints);
        // 3 is FlowLayout.LEADING, so the date widgets line up from the leading edge.
        dateRangePanel.setLayout(new FlowLayout(3));
        dateRangePanel.add(fromLabel);
        dateRangePanel.add(fromDatePicker);
        dateRangePanel.add(toLabel);
        dateRangePanel.add(toDatePicker);
        GridBagConstraints dateRangeConstraints = new GridBagConstraints();
        dateRangeConstraints.gridx = 0;
        dateRangeConstraints.gridy = 0;
        dateRangeConstraints.gridheight = 2;
        dateRangeConstraints.anchor = 23;
        dateRangeConstraints.insets = new Insets(10, 10, 0, 0);
        searchPanel.add(dateRangePanel, dateRangeConstraints);
        ticketNumberLabel.setText("Ticket #");
        GridBagConstraints numberLabelConstraints = new GridBagConstraints();
        numberLabelConstraints.gridx = 4;
        numberLabelConstraints.gridy = 0;
        numberLabelConstraints.anchor = 21;
        numberLabelConstraints.insets = new Insets(10, 20, 0, 0);
        searchPanel.add(ticketNumberLabel, numberLabelConstraints);
        // Limits the ticket number text to 200 characters.
        ticketNumberField.setDocument(new LimitedDocument(200, false));
        GridBagConstraints numberFieldConstraints = new GridBagConstraints();
        numberFieldConstraints.gridx = 5;
        numberFieldConstraints.gridy = 0;
        numberFieldConstraints.gridwidth = 4;
        numberFieldConstraints.fill = 2;
        numberFieldConstraints.ipadx = 100;
        numberFieldConstraints.insets = new Insets(10, 5, 0, 0);
        searchPanel.add(ticketNumberField, numberFieldConstraints);
        GridBagConstraints searchButtonConstraints = new GridBagConstraints();
        searchButtonConstraints.gridx = 9;
        searchButtonConstraints.gridy = 0;
        searchButtonConstraints.gridwidth = 4;
        searchButtonConstraints.anchor = 21;
        searchButtonConstraints.weightx = 1.0;
        searchButtonConstraints.insets = new Insets(10, 10, 0, 0);
        searchPanel.add(searchButton, searchButtonConstraints);
        userCheckBox.setText("Filter by User:");
        GridBagConstraints userCheckConstraints = new GridBagConstraints();
        userCheckConstraints.gridx = 1;
        userCheckConstraints.gridy = 0;
        userCheckConstraints.anchor = 22;
        userCheckConstraints.insets = new Insets(10, 20, 0, 0);
        searchPanel.add(userCheckBox, userCheckConstraints);
        requestTypeCheckBox.setText("Filter by Request Type:");
        GridBagConstraints requestTypeCheckConstraints = new GridBagConstraints();
        requestTypeCheckConstraints.gridx = 1;
        requestTypeCheckConstraints.gridy = 1;
        requestTypeCheckConstraints.anchor = 22;
        requestTypeCheckConstraints.insets = new Insets(10, 20, 0, 0);
        searchPanel.add(requestTypeCheckBox, requestTypeCheckConstraints);
        profileCombo.setMaximumRowCount(20);
        profileCombo.setEnabled(false);
        GridBagConstraints profileConstraints = new GridBagConstraints();
        profileConstraints.gridx = 2;
        profileConstraints.gridy = 1;
        profileConstraints.fill = 2;
        profileConstraints.insets = new Insets(10, 5, 0, 0);
        searchPanel.add(profileCombo, profileConstraints);
        subProfileCombo.setMaximumRowCount(20);
        subProfileCombo.setEnabled(false);
        GridBagConstraints subProfileConstraints = new GridBagConstraints();
        subProfileConstraints.gridx = 3;
        subProfileConstraints.gridy = 1;
        subProfileConstraints.gridwidth = 3;
        subProfileConstraints.anchor = 21;
        subProfileConstraints.insets = new Insets(10, 5, 0, 0);
        searchPanel.add(subProfileCombo, subProfileConstraints);
        GridBagConstraints contactsButtonConstraints = new GridBagConstraints();
        contactsButtonConstraints.gridx = 1;
        contactsButtonConstraints.gridy = 2;
        contactsButtonConstraints.anchor = 22;
        contactsButtonConstraints.insets = new Insets(10, 10, 10, 0);
        searchPanel.add(contactsButton, contactsButtonConstraints);
        contactsField.setMaximumSize(new Dimension(10000, 50));
        GridBagConstraints contactsFieldConstraints = new GridBagConstraints();
        contactsFieldConstraints.gridx = 2;
        contactsFieldConstraints.gridy = 2;
        contactsFieldConstraints.gridwidth = 7;
        contactsFieldConstraints.fill = 1;
        contactsFieldConstraints.anchor = 21;
        contactsFieldConstraints.insets = new Insets(10, 5, 10, 0);
        searchPanel.add(contactsField, contactsFieldConstraints);
        mainPanel.add(searchPanel, "North");
        add(mainPanel, "Center");
    }

    /**
     * Marks the cached server matches as invalid, so the next filtered ticket triggers a new query
     * in matchesFilter.
     */
    private void resetSearch() {
        searchState.invalidate();
    }

    // Decides whether a ticket passes the category, advanced-search and quick-search filters.
    public boolean matchesFilter(ModuleType type, Object item) {
        if (item instanceof QueueItem) {
            QueueItem ticket = (QueueItem) item;
            ModuleState state = this.searchState;
            int categoryFound = 0;
            boolean advanced = true;
            boolean advancedSelected = false;
            int quickSearch = 0;
            if (state == this.searchState) {
                // Example: with combo items All, Red and Blue and categoryIndex 2, only tickets
                // whose comma-separated categories contain an entry equal to the item's text Blue
                // pass. A ticket tagged Red,Blue passes; one tagged Bluegreen does not. The bound
                // check skips filtering if the index has outrun the combo.
                if (categoryIndex > 0 && categoryIndex < categoryCombo.getItemCount()) {
                    String category = categoryCombo.getItemAt(categoryIndex).toString();
                    String[] ticketCategories = StringUtils.split(ticket.getCategories(), ',');
                    for (String ticketCategory : ticketCategories) {
                        if (category.equals(ticketCategory)) {
                            categoryFound = 1;
                            break;
                        }
                    }
                    if (categoryFound == 0) {
                        return false;
                    }
                }
                // advancedSelected always equals advanced. quickSearch is 1 only in quick mode
                // with non-empty text.
                advanced = searchToggle.isSelected();
                advancedSelected = advanced;
                quickSearch = !advanced && state.searchText.length() > 0 ? 1 : 0;
            }
            // Locking the state keeps one thread's refresh of matchedIds from running alongside
            // another thread's read or refresh.
            synchronized (state) {
                // With advanced search off and no quick text, every ticket that passed the
                // category filter passes.
                if (!advanced && quickSearch == 0 || !advancedSelected && state.searchText.length() == 0) {
                    return true;
                }
                long currentTimeMillis = System.currentTimeMillis();
                // When the state is stale, the server matches are fetched before any ticket is
                // checked, and touch stamps the state with the current time. This query runs on
                // whatever thread calls matchesFilter.
                if (state.isStale() && (advanced || quickSearch != 0)) {
                    if (advancedSelected || state.searchText.length() > 0) {
                        updateMatches(state, advanced || quickSearch != 0, advancedSelected);
                    }
                    state.touch(currentTimeMillis);
                }
                // In advanced mode only linked contacts are tested here. Without linked contacts
                // every ticket passes. With them, a ticket passes when a recipient's contact code
                // equals a linked contact's code, or the sender contains a linked email.
                if (advancedSelected) {
                    if (linkedContacts.length > 0) {
                        ContactInfoData[] ticketContacts = ContactPickerDialog.parseContacts(ticket.getRecipients());
                        for (ContactInfoData contact : linkedContacts) {
                            ContactInfoData[] candidates = ticketContacts;
                            for (ContactInfoData candidate : candidates) {
                                if (candidate.getCode() == contact.getCode()) {
                                    return true;
                                }
                            }
                        }
                        // The sender is matched by substring, so a linked address found anywhere
                        // in the sender text counts.
                        String sender = ticket.sender != null ? ticket.sender.toLowerCase() : "";
                        String[] emails = this.linkedEmails;
                        for (String email : emails) {
                            if (sender.contains(email)) {
                                return true;
                            }
                        }
                        return false;
                    }
                    return true;
                }
                // Quick mode: a ticket passes when its sender, recipients, subject or number
                // contains the text, or when the server matched it by message body or subject.
                if (containsText(ticket, state.searchText.toLowerCase())) {
                    return true;
                }
                if (this.searchState.matchedIds.contains(ticket.getId())) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Clears both match sets and refills the ids from the selected mailboxes. Example: search text
     * Router becomes the pattern %Router%, which findMatches lowercases to %router% for a
     * substring LIKE.
     */
    private void updateMatches(ModuleState state, boolean searching, boolean advanced) {
        state.matchedIds.clear();
        state.matchedNames.clear();
        state.matchedIds.addAll(findMatches(selectedMailboxes, "%" + state.searchText + "%"));
    }

    /**
     * text must already be lowercased by the caller. Null fields count as empty. The ticket number
     * is matched as decimal digits, so number 1042 matches the text 04.
     */
    private boolean containsText(QueueItem ticket, String text) {
        String sender = "";
        String recipients = "";
        String subject = "";
        if (ticket.sender != null) {
            sender = ticket.sender.toLowerCase();
        }
        if (ticket.subject != null) {
            subject = ticket.subject.toLowerCase();
        }
        if (ticket.getRecipients() != null) {
            recipients = ticket.getRecipients().toLowerCase();
        }
        return sender.contains(text) || recipients.contains(text) || subject.contains(text)
                || Integer.toString(ticket.number).contains(text);
    }

    /**
     * Runs one query per account and appends the ids found, in account order. Each query is bound
     * to the user's company code and uses the account name as the queue, and it is closed after
     * its rows are read. A null or empty array returns an empty list without contacting the
     * server.
     */
    private ArrayList findMatches(MailAccount[] accounts, String pattern) {
        ArrayList list = new ArrayList<>();
        if (accounts == null || accounts.length == 0) {
            return list;
        }
        // The server searches the message text of the tickets in the selected mailboxes, which the
        // list rows do not carry; the ids of the tickets found are returned.
        for (MailAccount account : accounts) {
            // COALESCE turns null columns into empty text so LIKE can test them. Body is cast to
            // VARCHAR before LOWER so the comparison is case-insensitive like the other two
            // columns.
            RemoteProcedureInterface query = globalPool.getSqlQuery("SELECT Id FROM Ticket WHERE CompanyCode = ?"
                    + " AND Queue = ? AND (LOWER(COALESCE(MessageSubject, '')) LIKE ? OR LOWER(COALESCE(Subject, '')) LIKE ?"
                    + " OR LOWER(CAST(COALESCE(Body, '') AS VARCHAR)) LIKE ?)");
            query.setParamValue(0, host.getUserPreferenceData().getCompanyCode());
            query.setParamValue(1, account.name);
            query.setParamValue(2, pattern.toLowerCase());
            query.setParamValue(3, pattern.toLowerCase());
            query.setParamValue(4, pattern.toLowerCase());
            query.executeQuery(false);
            while (query.moveNext()) {
                list.add(query.getLong(0));
            }
            query.close();
        }
        return list;
    }

    /**
     * Routes every action command of this panel. ShowDetailPaneAction and unknown commands do
     * nothing. The ShowAction, ShowSLAAction and GroupByAction families are matched by prefix, and
     * each handler parses the digit suffix. ShowSLAAction does not start with ShowAction, so the
     * prefix tests cannot capture each other's commands.
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        String actionCommand = event.getActionCommand();
        if (actionCommand == "FindToggleButtonAction") {
            // The menu item clicks the toolbar toggle, so the toggle stays the only holder of the
            // advanced search state and its item listener does the switching.
            searchToggle.doClick();
        } else if (actionCommand != "ShowDetailPaneAction") {
            if (actionCommand == "FindAction") {
                search(false);
            } else if (actionCommand == "QuickFindAction") {
                search(true);
            } else if (actionCommand == "UserComboAction") {
                userCombo.setEnabled(userCheckBox.isSelected());
                profileCombo.setEnabled(requestTypeCheckBox.isSelected());
                subProfileCombo.setEnabled(requestTypeCheckBox.isSelected());
            } else if (actionCommand == "ProfileAction") {
                // The sub-profile combo gets every group folder whose parent code equals the
                // chosen profile's folder code. If none match, the combo is left empty.
                int folderCode = ((GroupFolderData) profileCombo.getSelectedItem()).getFolderCode();
                ArrayList list = new ArrayList<>();
                for (GroupFolderData folder : groupFolders) {
                    if (folder.getParentCode() == folderCode) {
                        list.add(folder);
                    }
                }
                subProfileCombo.setModel(new ListComboModel(list));
            } else if (actionCommand == "ContactAction") {
                chooseContacts(event);
            } else if (actionCommand == "EditTaskAction") {
                taskCard.onMenuAction(event);
            } else if (actionCommand.startsWith("ShowAction")) {
                showView(event);
            } else if (actionCommand.startsWith("ShowSLAAction")) {
                showSLAView(event);
            } else if (actionCommand.startsWith("GroupByAction")) {
                groupBy(event);
            } else if (actionCommand != "GroupBySortAscendingAction" && actionCommand != "GroupBySortDescendingAction") {
                if (actionCommand == "ExportToExcelAction") {
                    taskCard.getTicketTable().exportToExcel(this, host.getDesktopExtensions().getGlassPaneParent(this));
                } else if (actionCommand == "PrintAction") {
                    print(event);
                } else if (actionCommand == "RefreshAction") {
                    // The tree's check state is saved first, so rebuildTree restores the same
                    // checked mailboxes after the reload.
                    ticketTree.saveState(localProperties, "");
                    reload();
                } else if (actionCommand == "CategoryViewTypeAction") {
                    // rebuildTree changes the combo's model and selection, which fires this
                    // action. The flag keeps that from starting another reload from inside the
                    // rebuild.
                    if (updatingCategories) {
                        return;
                    }
                    categoryIndex = categoryCombo.getSelectedIndex();
                    reload();
                } else if (actionCommand == "ExpandAllAction") {
                    // 200 matches the minimum divider location set in initialize, which reopens a
                    // collapsed left column.
                    mainSplitPane.setDividerLocation(200);
                }
            } else {
                groupSort(event);
            }
        }
    }

    /**
     * Runs on every refresh. In advanced mode it returns at once. Otherwise it stores the trimmed
     * quick text and invalidates searchState only when the text changed or a full search left the
     * dirty flag set.
     */
    private void updateQuickSearch() {
        boolean selected = searchToggle.isSelected();
        if (selected && selected) {
            return;
        }
        String query = !selected ? quickFindBar.getText().trim() : "";
        if (!query.equals(searchState.searchText) || searchDirty) {
            searchState.searchText = query;
            searchDirty = false;
            resetSearch();
        }
    }

    /**
     * A full search clears the text and sets searchDirty, so the next quick refresh also
     * invalidates. With quick text unchanged and not dirty, empty text returns without refreshing,
     * and non-empty text only refreshes. New quick text is stored, invalidated and handed to
     * caching handlers.
     */
    private void search(boolean quick) {
        String query = quick ? quickFindBar.getText() : "";
        if (!quick) {
            searchState.searchText = "";
            searchDirty = true;
            resetSearch();
        } else if (query.equals(searchState.searchText) && !searchDirty) {
            if (query.length() == 0) {
                return;
            }
        } else {
            searchState.searchText = query;
            searchDirty = false;
            resetSearch();
            // Every handler returned for 5 that caches module data gets the new text as the task
            // search criteria.
            for (ModuleItemHandlerInterface handler : host.getModuleItemHandlers(5)) {
                if (handler instanceof ModuleCacheInterface) {
                    ((ModuleCacheInterface) handler).setModuleSearchCriteria(ModuleType.TASK, query);
                }
            }
        }
        refreshScreen(RefreshType.NORMAL, null);
    }

    private void groupBy(ActionEvent event) {
        // Example: GroupByAction7 parses 7 and stores groupBy 6, Request_Type. A suffix that does
        // not parse defaults to 1, giving 0, no grouping.
        groupBy = NumberUtils.parseInt(event.getActionCommand().substring("GroupByAction".length()), 1) - 1;
        refreshScreen(RefreshType.NORMAL, null);
    }

    private void groupSort(ActionEvent event) {
        // Ascending stores 0; the descending command stores 1.
        groupSortOrder = event.getActionCommand() == "GroupBySortAscendingAction" ? 0 : 1;
        refreshScreen(RefreshType.NORMAL, null);
    }

    private void showView(ActionEvent event) {
        if (event.getActionCommand() == "ShowAction") {
            viewType = 0;
        } else {
            // "ShowAction2" to "ShowAction4" select views 1 to 3
            viewType = event.getActionCommand().charAt("ShowAction".length()) - 49;
        }
        int selectedView = viewType;
        // The menu item and the left button are both synced here, because the event may have come
        // from either one.
        JRadioButtonMenuItem viewItem = (JRadioButtonMenuItem) currentViewMenu.getMenuComponent(selectedView);
        if (!viewItem.isSelected()) {
            viewItem.setSelected(true);
        }
        AbstractButton viewButton = (AbstractButton) viewButtonsPanel.getComponent(selectedView);
        if (!viewButton.isSelected()) {
            viewButton.setSelected(true);
        }
        refreshScreen(RefreshType.NORMAL, null);
    }

    private void showSLAView(ActionEvent event) {
        if (event.getActionCommand() == "ShowSLAAction") {
            slaType = 0;
        } else {
            // Example: ShowSLAAction3 reads '3' (51), and 51 minus 48 gives slaType 3, not met
            // with no response.
            slaType = event.getActionCommand().charAt("ShowSLAAction".length()) - 48;
        }
        refreshScreen(RefreshType.NORMAL, null);
    }

    void print(ActionEvent event) {
        // The print dialog gets the two printing panels, or none when users are not loaded yet.
        host.showPrintDialog(DialogUtils.getFrameForComponent(this), getPrintingPreferencePanels(), false, null);
    }

    /**
     * For table 100 the cached count is compared with the live one, and the host refreshes this
     * module only when they differ. For tables 30 and 36 the matching folder table is used
     * instead, and a refresh happens when either count is positive or preferences report changes
     * for that record type and folder.
     */
    public void refreshCache(int tableRef, int folderCode, String[] keys) {
        if (tableRef == 100) {
            FolderCount cached = getFolderCount(2, folderCode);
            FolderCount current = preferenceData.getFolderCount(2, folderCode, true);
            if (cached.count != current.count) {
                host.refreshModule(2, tableRef, folderCode, this, RefreshType.REFRESHUSERCACHE,
                        null);
            }
        } else if (tableRef == 30 || tableRef == 36) {
            int folderTableRef = ModuleUtils.getTableRefFromAccountManagementFolderTableRef(tableRef);
            if (getFolderCount(folderTableRef, folderCode).count > 0
                    || preferenceData.getFolderCount(folderTableRef, folderCode, true).count > 0
                    || preferenceData.hasChanges(ModuleUtils.getRecordTypeFromTableRef(folderTableRef), false,
                    folderCode)) {
                host.refreshModule(2, tableRef, folderCode, this, RefreshType.REFRESHUSERCACHE,
                        null);
            }
        }
    }

    // Reloads the module data in the background; the returned signal is set when loading finishes.
    Signal reload() {
        // The flag is cleared before the task is queued, so a componentShown during loading does
        // not start a second load.
        needsReload = false;
        Signal signal = new Signal();
        host.getThreadPool().invokeInBackground(new FolderRefreshTask(this, signal));
        return signal;
    }

    @Override
    public void refreshScreen(RefreshType type, Object data) {
        lastRefresh = Calendar.getInstance();
        if (type == RefreshType.REFRESHCACHE) {
            resetSearch();
        }
        updateQuickSearch();
        taskCard.refreshScreen(type);
    }

    /**
     * Marks the data for reload on the next componentShown and drops cached matches before
     * refreshing.
     */
    public void reconnectNotify() {
        needsReload = true;
        resetSearch();
        refreshScreen(RefreshType.RECONNECTNOTIFY, null);
    }

    public ModuleType getModuleType() {
        return ModuleType.TICKET;
    }

    int getViewType() {
        return viewType;
    }

    int getSLAType() {
        return slaType;
    }

    MailAccount[] getSelectedMailboxes() {
        return selectedMailboxes;
    }

    /**
     * Double-checked lazy load: the volatile read skips the lock once users is set, and the second
     * check inside usersLock keeps two threads from both loading.
     */
    List getUsers() {
        if (users == null) {
            synchronized (usersLock) {
                if (users == null) {
                    return loadUsers();
                }
            }
        }
        return users;
    }

    /**
     * With no cached counts the live preference count is returned. Otherwise the count for the
     * folder code is looked up, and a folder not found yields a new count of 0.
     */
    FolderCount getFolderCount(int tableRef, int folderCode) {
        FolderCount[] counts = this.folderCounts;
        if (counts == null) {
            return preferenceData.getFolderCount(tableRef, folderCode, true);
        }
        for (FolderCount count : counts) {
            if (count.folderCode == folderCode) {
                return count;
            }
        }
        return new FolderCount(folderCode, 0, null);
    }

    CategoryData[] getCategories() {
        return categories;
    }

    /**
     * Loads categories, the inbox module's mail accounts and the user list under usersLock. The
     * current user is always first, followed by the messenger's list. users is set last, so other
     * threads see it only once the rest is loaded.
     */
    ArrayList loadUsers() {
        ArrayList list;
        synchronized (usersLock) {
            categories = host.getUserPreferenceData().getCategoryData(ViewType.TASK);
            list = new ArrayList<>();
            loadSignal.set(true);
            UserInfoData[] userInfoData = host.getMessengerModule()
                    .getUserInfoData(UserInfoType.UVCLIST);
            mailAccounts = (MailAccount[]) host.getData(ModuleType.INBOX,
                    new ModuleItemData(0, 0, 0, 0, 111));
            list.add(0, host.getUserPreferenceData().getMyUserInfoData());
            list.addAll(1, Arrays.asList(userInfoData));
            users = list;
        }
        return list;
    }

    /**
     * Rebuilds the mailbox tree and category combo from freshly loaded data, restores the saved
     * checks, and selects the checked mailboxes for searching. updatingCategories is held for the
     * whole rebuild.
     */
    void rebuildTree() {
        updatingCategories = true;
        UserInfoData[] userArray = new UserInfoData[getUsers().size()];
        getUsers().toArray(userArray);
        CheckTreeNode root = ticketTree.getRootNode();
        root.removeAllChildren();
        CheckTreeNode parent = root;
        // Each mail account becomes a checkable child of the root, so the tree is one level deep.
        for (MailAccount account : mailAccounts) {
            CheckTreeNode node = new CheckTreeNode(account);
            node.setCheckable(true);
            parent.add(node);
        }
        ticketTree.setModel(new DefaultTreeModel(parent));
        ticketTree.restoreState(localProperties, "");
        // The mailboxes checked in the restored state are the ones the tickets are listed for.
        ArrayList checkedMailboxes = new ArrayList<>();
        for (int index = 0; index < root.getChildCount(); index++) {
            if (((CheckTreeNode) root.getChildAt(index)).isChecked()) {
                checkedMailboxes.add(((CheckTreeNode) root.getChildAt(index)).getUserObject());
            }
        }
        setSelectedMailboxes(checkedMailboxes, false);
        // Example: three categories give a list of four with All at index 0.
        ArrayList list = new ArrayList<>(categories.length + 1);
        list.add(LocaleUtils.getString("Resources/LocaleInfo", "All"));
        for (CategoryData category : categories) {
            list.add(new CategoryItem(category, 14));
        }
        categoryCombo.setModel(new ListComboModel(list));
        // With a stored categoryIndex of 4 and only four entries, the index falls back to 0, All.
        if (categoryIndex < list.size()) {
            categoryCombo.setSelectedIndex(categoryIndex);
        } else {
            categoryIndex = 0;
        }
        updatingCategories = false;
        // updateSelection(false) changes nothing and returns true, so every rebuild ends with a
        // refresh.
        if (updateSelection(false)) {
            refreshScreen(RefreshType.NORMAL, null);
        }
    }

    /**
     * With checkSelected, all checks are cleared and only the selected node, if any, is checked
     * and repainted. The result is always true.
     */
    final boolean updateSelection(boolean checkSelected) {
        CheckTreeNode selectedNode = (CheckTreeNode) ticketTree.getLastSelectedPathComponent();
        // walks up to the nearest mailbox node; the node found is not used
        for (CheckTreeNode node = selectedNode; node != null
                && !(node.getUserObject() instanceof MailAccount); node = (CheckTreeNode) node.getParent()) {}
        if (checkSelected) {
            ticketTree.setCheckedAll(ticketTree.getRootNode(), false);
            if (selectedNode != null) {
                selectedNode.setChecked(true);
                ticketTree.repaint();
            }
        }
        return true;
    }

    /**
     * The list must hold only MailAccount objects, or toArray throws ArrayStoreException. reset
     * also invalidates the search so the new mailboxes are queried.
     */
    void setSelectedMailboxes(List list, boolean reset) {
        if (reset) {
            resetSearch();
        }
        if (selectedMailboxes == null) {
            MailAccount[] empty = new MailAccount[0];
        }
        synchronized (selectionLock) {
            selectedMailboxes = (MailAccount[]) list.toArray(new MailAccount[list.size()]);
        }
    }

    /**
     * Accepts modes 0, 1 and 3, and only when the first link is a TicketLink. The link is then
     * applied with mode plus 10, so mode 1 becomes 11. Null, empty or other links return false.
     */
    public boolean handleLinks(ContactLinks[] links, Frame owner, String[] targets, int mode) {
        if (links != null && links.length != 0) {
            if (mode != 0 && mode != 1 && mode != 3) {
                return false;
            }
            if (links[0] instanceof TicketLink) {
                linkItems(links, targets, mode + 10, null);
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Code 0 means no user. The signed-in user is answered from preferences; others are searched
     * in the user list, which loads it if needed. An unknown code returns null.
     */
    private UserInfoData findUser(int userCode) {
        if (userCode == 0) {
            return null;
        }
        if (globalPool.getUserIDCode() == userCode) {
            return host.getUserPreferenceData().getMyUserInfoData();
        }
        for (UserInfoData user : (List<UserInfoData>) getUsers()) {
            if (user.getUserCode() == userCode) {
                return user;
            }
        }
        return null;
    }

    public void setupQuickLinks(JPanel panel, int position) {}

    public void panelShown(ComponentEvent event, boolean loaded) {
        taskCard.onShown(event, loaded);
    }

    @Override
    public void componentShown(ComponentEvent event) {
        // Show events can arrive while an ancestor is still hidden; those are ignored.
        if (!isShowing()) {
            return;
        }
        host.modulePanelShown(this);
        // loaded tells the card whether data is already present. On first show it is false and a
        // reload starts right after.
        panelShown(event, !needsReload);
        if (needsReload) {
            reload();
        }
    }

    @Override
    public void componentMoved(ComponentEvent event) {}

    @Override
    public void componentResized(ComponentEvent event) {}

    @Override
    public void componentHidden(ComponentEvent event) {}

    public void onWakeupFromSystray() {
        Calendar now = Calendar.getInstance();
        // Compares only the day-of-month fields. When the day differs, the screen is refreshed so
        // date-based views catch up. Otherwise, if visible, a synthetic COMPONENT_SHOWN (102)
        // event repeats the normal show handling.
        if (now.get(5) != lastRefresh.get(5)) {
            lastRefresh = now;
            refreshScreen(RefreshType.NORMAL, null);
        } else if (isShowing()) {
            componentShown(new ComponentEvent(this, 102));
        }
    }

    public boolean canCloseAndExit() {
        return true;
    }

    public ModuleActionComponentInterface getModuleActionComponentsInterface() {
        return this;
    }

    public String getTitle(TitleAndIconType type) {
        return LocaleUtils.getString("Resources/Task/LocaleInfo", "TicketModuleTitle");
    }

    /**
     * Tab and medium views use the tab icon, and the special view uses its icon unscaled. Dual
     * view scales it to 42 or 28 pixels and mini and large views to 48 or 32, the larger size on
     * high-resolution screens. Every other type gets the small icon.
     */
    public ImageIcon getModuleIcon(TitleAndIconType type) {
        if (type != TitleAndIconType.TABVIEW
                && type != TitleAndIconType.MEDIUM) {
            if (type == TitleAndIconType.SPCIALVIEW) {
                return IconLoader.getIcon("SpecialViewTicketIcon");
            }
            if (type == TitleAndIconType.DUALVIEW) {
                return IconScaler.scale(IconLoader.getIcon("SpecialViewTicketIcon"),
                        PopupUtils.isHighResolution() ? 42 : 28, PopupUtils.isHighResolution() ? 42 : 28, true);
            }
            if (type != TitleAndIconType.MINIVIEW
                    && type != TitleAndIconType.LARGE) {
                return IconLoader.getIcon("SmallTicketIcon");
            }
            return IconScaler.scale(IconLoader.getIcon("SpecialViewTicketIcon"),
                    PopupUtils.isHighResolution() ? 48 : 32, PopupUtils.isHighResolution() ? 48 : 32, true);
        }
        return IconLoader.getIcon("TabViewTicketIcon");
    }

    public JPanel getPanel() {
        return this;
    }

    public ComponentListener getPanelListener() {
        return this;
    }

    public JPanel[] getDashboardPanels(boolean small) {
        return null;
    }

    /**
     * Only going online refreshes, using the reconnect refresh type; going offline changes nothing
     * here.
     */
    public void onWorkingOfflineOnline(boolean online) {
        if (online) {
            refreshScreen(RefreshType.RECONNECTNOTIFY, null);
        }
    }

    @Override
    public void keyPressed(KeyEvent event) {
        event.getKeyCode();
    }

    @Override
    public void keyTyped(KeyEvent event) {}

    @Override
    public void keyReleased(KeyEvent event) {}

    /**
     * Gives every link the same target and delegates to the array form.
     */
    void linkItems(ContactLinks[] links, String target, int mode, JPanel panel) {
        String[] targets = new String[links.length];
        for (int index = 0; index < links.length; index++) {
            targets[index] = target;
        }
        linkItems(links, targets, mode, panel);
    }

    /**
     * Empty link arrays are ignored. Each handler returned for 5 that handles links gets the links
     * first. Then a TicketUpdateEdit task applies them in the background with the same targets,
     * mode and panel.
     */
    void linkItems(ContactLinks[] links, String[] targets, int mode, JPanel panel) {
        if (links.length == 0) {
            return;
        }
        for (ModuleItemHandlerInterface handler : host.getModuleItemHandlers(5)) {
            if (handler instanceof LinkHandler) {
                ((LinkHandler) handler).handleLinks(links, DialogUtils.getFrameForComponent(this), targets, mode);
            }
        }
        host.getThreadPool().invokeInBackground(new TicketUpdateEdit(this, links, targets, mode, panel, true));
    }
}
