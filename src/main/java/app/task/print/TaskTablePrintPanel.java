/*
 * Prints the tasks of an on-screen JTable through a print dialog panel with a General tab, holding
 * an information label, and a Page Setup tab. initializeComponents builds the tabs after clearing
 * a default header, prepareDocument turns the table into a JClass page table flowed into the
 * inherited document, and doOk prints only when the subscription check passes.
 */
package app.task.print;

import com.klg.jclass.page.JCDrawStyle;
import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCPageTable;
import com.uvc.core.AbstractApplication;
import com.uvc.ui.BasePanel;
import com.uvc.utils.LocaleUtils;
import reports.tables.jclass.TicketTablePrinter;
import print.DialogPrintPanel;
import locale.LocaleResources;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.print.PageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class TaskTablePrintPanel extends DialogPrintPanel {

    private final AbstractApplication application;
    /**
     * Screen table whose contents TicketTablePrinter turns into the printed table.
     */
    private final JTable table;
    private final ResourceBundle bundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");
    private JTabbedPane tabs;
    private JPanel contentPanel;
    private JLabel infoLabel;
    
    public TaskTablePrintPanel(AbstractApplication application, Properties properties, JTable table, boolean bDefaultPanel) {
        this.application = application;
        this.bDefaultPanel = bDefaultPanel;
        this.properties = properties;
        this.table = table;
    }

    private void buildLayout() {
        tabs = new JTabbedPane();
        contentPanel = new BasePanel();
        infoLabel = new JLabel();

        setLayout(new BorderLayout());

        contentPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 15, 20));

        infoLabel.setText(bundle.getString("This_shows_the_tasks_as_listed_on_your_screen"));
        contentPanel.add(infoLabel);

        tabs.addTab(bundle.getString("General"), contentPanel);

        add(tabs, BorderLayout.CENTER);
    }

    /**
     * A missing header, or one equal to the localized default list title, is cleared before
     * initPageSetup reads the properties; the Page Setup tab is added afterwards so that
     * pageSetupPanel exists.
     */
    protected void initializeComponents() {
        buildLayout();
        String panelKey = getPanelKey();
       if ((properties.getProperty(panelKey + ".Header") == null)
               || (properties.getProperty(panelKey + ".Header").equals(bundle.getString("Task_Table_List"))))
           properties.setProperty(panelKey + ".Header", "");
        initPageSetup(panelKey, true, "", "Letter",
                false, 0.25, 0.5, 0.5, 0.5);
        tabs.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);
        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    /**
     * createDocument must run first because it sets the inherited document that the flow and table
     * are built on. The table is built from the screen JTable with a 2-point header line, printed
     * into the flow, and the filled document is returned.
     */
    public Object prepareDocument(Object printParams, PageFormat pf, int pageNumber) {
        createDocument(printParams, false, pageSetupPanel.getPageSettings(),
                null,
                null,
                null, null, pf, pageNumber);
        JCFlow flow = new JCFlow(document);
        JCPageTable ptable = TicketTablePrinter.createTable(document, table,
                true);
        ptable.setHeaderBorder(JCDrawStyle.LINE_2POINT);
        setupTable(ptable, flow.getCurrentFrame(), flow.getCurrentTextStyle());
        flow.print(ptable);
        return document;
    }

    public boolean doOk(boolean print) {
        // A failed subscription check returns false before any printing, for preview and print
        // alike.
        if (!application.getUserPreferenceData().isSubscribedUser("GOLD1", true, null, parentDialog))
            return false;
        // When print is false (a preview), OK succeeds without printing the table or saving properties.
        if (!print)
            return true;
        printDocument();
        return true;
    }

    public static String getPanelKey() {
        return "TaskTablePrintPanel";
    }

    public String getTitle() {
        return bundle.getString("Tasks\\Task_Table_List");
    }
}
