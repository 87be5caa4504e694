/*
 * Prints a Swing table of tickets as it appears on screen. initializeComponents builds a General
 * tab that holds only a description label, sets page defaults under the panel key and adds a Page
 * Setup tab. prepareDocument turns the JTable into one page table through TicketTablePrinter and
 * prints it into a new flow. doOk returns false unless the user preference data passes a
 * subscription check, and only after that check does it preview or print.
 */
package app.task.print;

import com.klg.jclass.page.JCDrawStyle;
import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCPageTable;
import com.uvc.core.AbstractApplication;
import com.uvc.ui.BasePanel;
import com.uvc.utils.LocaleUtils;

import reports.tables.jclass.TicketTablePrinter;
import locale.LocaleResources;
import print.DialogPrintPanel;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.print.PageFormat;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

public class TicketTablePrintPanel extends DialogPrintPanel
{
    /** Main App */
    private final AbstractApplication application;
    /**
     * Kept by reference from the constructor, so each prepareDocument call reads the table's state
     * at that moment.
     */
    private final JTable ticketTable;

    /** Local Components */
    private final ResourceBundle localeBundle = LocaleResources.getBundle("Resources/Task/LocaleInfo");

    private ButtonGroup buttonGroup;
    private ButtonGroup spareGroup;
    private JLabel descriptionLabel;
    private JPanel mainPanel;
    private JTabbedPane tabs;

    /**
     * Initialize class.
     */
    public TicketTablePrintPanel(AbstractApplication application, Properties properties, JTable ticketTable, boolean bDefaultPanel)
    {
        this.application = application;
        this.bDefaultPanel = bDefaultPanel;
        this.properties = properties;
        this.ticketTable = ticketTable;
    }

    private void buildUi()
    {


        buttonGroup = new ButtonGroup();
        spareGroup = new ButtonGroup();
        tabs = new JTabbedPane();
        mainPanel = new BasePanel();
        descriptionLabel = new JLabel();

        setLayout(new BorderLayout());

        mainPanel.setLayout(new FlowLayout(FlowLayout.LEADING, 15, 20));

        descriptionLabel.setText(localeBundle.getString("This_shows_the_tasks_as_listed_on_your_screen"));
        mainPanel.add(descriptionLabel);

        tabs.addTab(localeBundle.getString("General"), mainPanel);

        add(tabs, BorderLayout.CENTER);
    }

    protected void initializeComponents()
    {
        buildUi();

        // Use panel name

        final String sKey = getPanelKey();
        // An absent header, or one equal to the localized default title, is stored as empty before
        // initPageSetup runs, so the saved header starts blank.
        if ((properties.getProperty(sKey + ".Header") == null) || properties.getProperty(sKey + ".Header").equals(localeBundle.getString("Ticket_Table_List")))
        {
            properties.setProperty(sKey + ".Header", "");
        }
        initPageSetup(sKey, true, "", "Letter", false, 0.25, 0.5, 0.5, 0.5);
        // Added after the General tab built by buildUi; pageSetupPanel is used only once
        // initPageSetup has run.
        tabs.addTab(LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Page_Setup"), pageSetupPanel);

        applyComponentOrientation(parentDialog.getComponentOrientation());
        validate();
    }

    public Object prepareDocument(Object job, PageFormat pageFormat, int pageNumber)
    {
        createDocument(job, false, pageSetupPanel.getPageSettings(), null, null, null, null, pageFormat, pageNumber);

        JCFlow f = new JCFlow(document);

        // The table is built from the on-screen table for the preview and the print, so it shows
        // the rows and columns as they are then.
        JCPageTable table = TicketTablePrinter.createTable(document,ticketTable,true);
        // The two-point header border and setupTable are applied before the table goes into the
        // flow, since printing places it at once.
        table.setHeaderBorder(JCDrawStyle.LINE_2POINT);
        setupTable(table, f.getCurrentFrame(), f.getCurrentTextStyle());
        f.print(table);
        return document;
    }

    public boolean doOk(final boolean print)
    {
        // The check comes before the print flag is tested, so a failed check blocks both preview
        // and print and reports false.
        if (!application.getUserPreferenceData().isSubscribedUser("GOLD1", true, null, parentDialog))
        {
            return false;
        }

        // A preview call returns here; the document was laid out by prepareDocument.
        if (!print)
        {
            return true;
        }

        printDocument();

        return true;
    }


    /**
     * Also the prefix of this panel's stored settings, such as TicketTablePrintPanel.Header.
     */
    public static String getPanelKey()
    {
        return "TicketTablePrintPanel"; // NO I18N
    }

    public String getTitle()
    {
        String title = localeBundle.getString("Ticket\\Ticket_Table_List");

        return (title);
    }
}
