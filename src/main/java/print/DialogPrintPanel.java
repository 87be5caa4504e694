package print;

import com.klg.jclass.page.EndOfFrameException;
import com.klg.jclass.page.JCDocument;
import com.klg.jclass.page.JCFlow;
import com.klg.jclass.page.JCFrame;
import com.klg.jclass.page.JCPageTable;
import com.klg.jclass.page.JCTextStyle;
import com.uvc.printing.PrintPanelInterface;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * The base of the print panels that the host's print dialog shows: the options of one print
 * layout, a page setup tab, and the document that the layout is built into.
 *
 * The dialog calls initialize (once, before showing the panel), then for a preview doOk(false)
 * and preparePages(null, ...), and for a print preparePages(job, ...) and doOk(true). A subclass
 * builds its options in initializeComponents (calling initPageSetup), builds the document in
 * prepareDocument (calling createDocument and printing into document with a JCFlow), and calls
 * printDocument from doOk(true) to store its page setup and send the prepared pages to the printer.
 */
public abstract class DialogPrintPanel extends JPanel implements PrintPanelInterface {

    /** The user's settings; the page setup is kept under the panel's key. */
    protected Properties properties;
    /** True for the panel that the print dialog opens on. */
    protected boolean bDefaultPanel;
    /** The print dialog the panel is shown in. */
    protected Window parentDialog;
    /** The document made by the last createDocument. */
    protected JCDocument document;
    /** The page setup tab made by initPageSetup. */
    protected PageSetupPanel pageSetupPanel;

    /**
     * Guards initializeComponents so that it runs only once. parentDialog is still replaced on
     * every initialize call.
     */
    private boolean initialized;
    /**
     * The job from the last preparePages or createDocument, so that printDocument prints with that
     * same job.
     */
    private Object printJob;
    /**
     * Pages from the last preparePages. printDocument prints these and does not rebuild them.
     */
    private Pageable preparedPages;

    protected abstract void initializeComponents();

    /** Builds the pages for the given job (null for a preview); returns a Pageable. */
    public abstract Object prepareDocument(Object job, PageFormat pageFormat, int pageNumber);

    /** print false: a preview is about to be made; print true: print (and keep the settings). False keeps the dialog open. */
    public abstract boolean doOk(boolean print);

    public abstract String getTitle();

    // ---- called by the host's print dialog ----

    public void initialize(Window dialog) {
        parentDialog = dialog;
        if (!initialized) {
            initialized = true;
            initializeComponents();
        }
    }

    public JPanel getPanel() {
        return this;
    }

    public boolean isDefaultPanel() {
        return bDefaultPanel;
    }

    /** Whether the page setup differs from the settings kept for this panel. */
    public boolean isModified(int flags) {
        // The flags are not used. Without a page setup tab the panel never reports a change.
        return pageSetupPanel != null && pageSetupPanel.isModified();
    }

    /** Applies the page setup to the page format and has the subclass build its pages. */
    public final Pageable preparePages(Object job, PageFormat pageFormat, int firstPage) {
        // The page setup tab's paper, orientation and margins override the dialog's format.
        // Without the tab, the dialog's format is used as given.
        PageFormat format = pageSetupPanel != null ? pageSetupPanel.getPageSettings().apply(pageFormat) : pageFormat;
        printJob = job;
        Object pages = prepareDocument(job, format, firstPage);
        // A null result also fails this check and is reported as "null".
        if (!(pages instanceof Pageable)) {
            throw new IllegalStateException(getTitle() + ": prepareDocument gave " + pages + ", not pages");
        }
        preparedPages = (Pageable) pages;
        return preparedPages;
    }

    // ---- for the subclasses ----

    /**
     * Makes the page setup tab for the settings kept under key; the other values are the defaults:
     * page numbers in the footer, header text, paper name (Letter, Legal, A4, A3, Tabloid),
     * landscape, and the top, left, bottom and right margins in inches.
     */
    protected void initPageSetup(String key, boolean pageNumbers, String header, String paper, boolean landscape,
                                 double top, double left, double bottom, double right) {
        // PageSettings takes pageNumbers last, while this method takes it first.
        PageSettings defaults = new PageSettings(header, paper, landscape, top, left, bottom, right, pageNumbers);
        pageSetupPanel = new PageSetupPanel(properties, key, defaults);
    }

    /**
     * Starts a new, empty document for the given page format (with the page settings applied to
     * it unless formatAsGiven) and keeps it in document. header and footer (with their fonts)
     * replace the page setup's header and add a footer line when not null; pages are numbered
     * from firstPage.
     */
    protected JCDocument createDocument(Object job, boolean formatAsGiven, PageSettings settings, String header,
                                        String footer, Font headerFont, Font footerFont, PageFormat pageFormat,
                                        int firstPage) {
        printJob = job;
        // With formatAsGiven the format is used unchanged, for example one that preparePages has
        // already passed through the page settings.
        document = new JCDocument(formatAsGiven ? pageFormat : settings.apply(pageFormat));
        // settings is read even with formatAsGiven, so it must not be null.
        document.setHeader(header != null ? header : settings.header, headerFont);
        document.setFooter(footer, footerFont);
        // A firstPage of 0 or below numbers the pages from 1.
        document.setPageNumbers(settings.pageNumbers, firstPage > 0 ? firstPage : 1);
        return document;
    }

    /** Fits a table that is wider than the frame to the frame, and gives its empty rows the height of the style. */
    protected void setupTable(JCPageTable table, JCFrame frame, JCTextStyle style) {
        table.fitToWidth(frame.getColumnWidth());
        table.setDefaultTextStyle(style);
    }

    /**
     * Prints a "title: value" line into a frame; right to left puts the value first and the title
     * after it. A frame too full for the line throws IllegalStateException.
     */
    protected void printField(JCFrame frame, String title, String value, JCTextStyle titleStyle, JCTextStyle valueStyle,
                              boolean leftToRight) {
        try {
            if (leftToRight) {
                frame.print(titleStyle, title);
                // A tab separates title and value. A null value prints as nothing.
                frame.print(valueStyle, "\t" + (value != null ? value : ""));
            } else {
                // Right to left: the value comes first, then the tab, then the title.
                frame.print(valueStyle, (value != null ? value : "") + "\t");
                frame.print(titleStyle, title);
            }
            // The line ends in the value's style whichever side the value is on.
            frame.newLine(valueStyle);
        } catch (EndOfFrameException e) {
            throw new IllegalStateException("no room for the field " + title + ": " + e.getMessage(), e);
        }
    }

    /** Prints plain text line by line into a flow, and ends the paragraph if asked. */
    protected void printText(JCFlow flow, String text, boolean endParagraph) {
        // The pattern tries "\r\n" before "\r", so a Windows line end counts once. The limit -1
        // keeps trailing empty lines, so "a\n" prints "a" and then an empty line. A null text
        // throws NullPointerException.
        for (String line : text.split("\r\n|\r|\n", -1)) {
            flow.print(line);
            flow.newLine();
        }
        if (endParagraph) {
            flow.newParagraph();
        }
    }

    /** Keeps the page setup in the properties and prints the prepared pages with the dialog's job. */
    protected void printDocument() {
        if (pageSetupPanel != null) {
            pageSetupPanel.save();
        }
        // When no job was kept (or it is not a PrinterJob), the default printer job is used.
        PrinterJob job = printJob instanceof PrinterJob ? (PrinterJob) printJob : PrinterJob.getPrinterJob();
        // If no pages were prepared, they are built now with the job's default page, numbered from
        // 1. The page setup saved above then applies to them.
        Pageable pages = preparedPages != null ? preparedPages : preparePages(job, job.defaultPage(), 1);
        // The job prints exactly these pages, not a page count of its own.
        job.setPageable(pages);
        job.setJobName(getTitle());
        try {
            job.print();
        } catch (PrinterException e) {
            // PrinterException is wrapped so that doOk does not have to declare it.
            throw new IllegalStateException(getTitle() + " could not be printed: " + e.getMessage(), e);
        }
    }

    /** Paper, orientation, margins, header text and page numbers. */
    public static class PageSettings {
        final String header;
        final String paper;
        final boolean landscape;
        final double top;
        final double left;
        final double bottom;
        final double right;
        final boolean pageNumbers;

        PageSettings(String header, String paper, boolean landscape, double top, double left, double bottom,
                     double right, boolean pageNumbers) {
            // A null header becomes "", so that equals can compare headers. paper is kept as
            // given.
            this.header = header != null ? header : "";
            this.paper = paper;
            this.landscape = landscape;
            this.top = top;
            this.left = left;
            this.bottom = bottom;
            this.right = right;
            this.pageNumbers = pageNumbers;
        }

        public boolean equals(Object other) {
            if (!(other instanceof PageSettings)) {
                return false;
            }
            PageSettings o = (PageSettings) other;
            // Margins are compared as exact doubles. A spinner step that lands on a slightly
            // different value counts as a change.
            return header.equals(o.header) && paper.equals(o.paper) && landscape == o.landscape && top == o.top
                    && left == o.left && bottom == o.bottom && right == o.right && pageNumbers == o.pageNumbers;
        }

        public int hashCode() {
            return java.util.Objects.hash(header, paper, landscape, top, left, bottom, right, pageNumbers);
        }

        /** The page format with this paper, orientation and margins. */
        PageFormat apply(PageFormat base) {
            // Sizes are in points (1/72 inch), and margins are in inches, hence the factor 72
            // below.
            double[] size = paperSize(paper);
            Paper p = new Paper();
            p.setSize(size[0], size[1]);
            // Paper margins are those of the upright sheet; a landscape page's top is the sheet's left side.
            double pl = landscape ? top : left;
            double pt = landscape ? right : top;
            double pr = landscape ? bottom : right;
            double pb = landscape ? left : bottom;
            // Letter, portrait, all margins 0.5: x 36, y 36, width 612 - 72 = 540, height 792 - 72
            // = 720. The floor of 72 keeps at least one inch of print area when the margins cover
            // the sheet, e.g. Letter width 612 - 8 * 72 = 36 becomes 72.
            p.setImageableArea(pl * 72, pt * 72, Math.max(72, size[0] - (pl + pr) * 72), Math.max(72, size[1] - (pt + pb) * 72));
            // The page format is cloned so that the caller's format is left unchanged.
            PageFormat format = (PageFormat) base.clone();
            format.setPaper(p);
            format.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
            return format;
        }

        static double[] paperSize(String paper) {
            // paper must not be null: a switch on a null String throws NullPointerException.
            switch (paper) {
                case "Legal":
                    return new double[] {612, 1008};
                case "A4":
                    return new double[] {595.28, 841.89};
                case "A3":
                    return new double[] {841.89, 1190.55};
                case "Tabloid":
                    return new double[] {792, 1224};
                // Letter, and also any name not listed above.
                default:
                    return new double[] {612, 792};
            }
        }
    }

    /** The page setup tab; it reads and keeps its values in the properties under the panel's key. */
    public static class PageSetupPanel extends JPanel {
        /**
         * The same names that paperSize knows. Letter is first and so is selected by default.
         */
        private static final String[] PAPERS = {"Letter", "Legal", "A4", "A3", "Tabloid"};

        private final Properties properties;
        private final String key;
        private final JTextField headerField = new JTextField(30);
        private final JComboBox<String> paperCombo = new JComboBox<>(PAPERS);
        private final JRadioButton portraitButton = new JRadioButton("Portrait");
        private final JRadioButton landscapeButton = new JRadioButton("Landscape");
        private final JSpinner topSpinner = marginSpinner();
        private final JSpinner leftSpinner = marginSpinner();
        private final JSpinner bottomSpinner = marginSpinner();
        private final JSpinner rightSpinner = marginSpinner();
        private final JCheckBox pageNumbersBox = new JCheckBox("Print page numbers");
        private PageSettings saved;

        PageSetupPanel(Properties properties, String key, PageSettings defaults) {
            this.properties = properties;
            this.key = key;
            headerField.setText(value(".Header", defaults.header));
            // A stored name that is not in the list leaves the selection unchanged.
            paperCombo.setSelectedItem(value(".Paper", defaults.paper));
            // Any text other than "true" (in any case) reads as portrait.
            boolean landscape = Boolean.parseBoolean(value(".Landscape", Boolean.toString(defaults.landscape)));
            portraitButton.setSelected(!landscape);
            landscapeButton.setSelected(landscape);
            ButtonGroup orientation = new ButtonGroup();
            orientation.add(portraitButton);
            orientation.add(landscapeButton);
            // A stored margin that is not a number makes the constructor throw
            // NumberFormatException.
            topSpinner.setValue(Double.parseDouble(value(".TopMargin", Double.toString(defaults.top))));
            leftSpinner.setValue(Double.parseDouble(value(".LeftMargin", Double.toString(defaults.left))));
            bottomSpinner.setValue(Double.parseDouble(value(".BottomMargin", Double.toString(defaults.bottom))));
            rightSpinner.setValue(Double.parseDouble(value(".RightMargin", Double.toString(defaults.right))));
            pageNumbersBox.setSelected(Boolean.parseBoolean(value(".PageNumbers", Boolean.toString(defaults.pageNumbers))));
            // The loaded values are the baseline that isModified compares the edits against.
            saved = getPageSettings();

            setLayout(new GridBagLayout());
            setBorder(BorderFactory.createEmptyBorder(10, 15, 10, 15));
            int row = 0;
            addRow(row++, "Header:", headerField);
            addRow(row++, "Paper:", paperCombo);
            JPanel orientationPanel = new JPanel();
            orientationPanel.add(portraitButton);
            orientationPanel.add(landscapeButton);
            addRow(row++, "Orientation:", orientationPanel);
            addRow(row++, "Top margin (in):", topSpinner);
            addRow(row++, "Left margin (in):", leftSpinner);
            addRow(row++, "Bottom margin (in):", bottomSpinner);
            addRow(row++, "Right margin (in):", rightSpinner);
            // The check box carries its own text, so its label cell is empty.
            addRow(row, "", pageNumbersBox);
        }

        private static JSpinner marginSpinner() {
            // The default is 0.5 inch, the range 0 to 4 inches, in steps of 0.05.
            JSpinner spinner = new JSpinner(new SpinnerNumberModel(0.5, 0.0, 4.0, 0.05));
            JSpinner.NumberEditor editor = new JSpinner.NumberEditor(spinner, "0.00");
            editor.getTextField().setColumns(4);
            spinner.setEditor(editor);
            return spinner;
        }

        private void addRow(int row, String label, java.awt.Component field) {
            GridBagConstraints c = new GridBagConstraints();
            c.gridy = row;
            c.anchor = GridBagConstraints.WEST;
            c.insets = new Insets(4, 0, 4, 10);
            add(new JLabel(label), c);
            c.gridx = 1;
            c.weightx = 1.0;
            add(field, c);
        }

        private String value(String suffix, String defaultValue) {
            // Without properties, every value is the default.
            String value = properties != null ? properties.getProperty(key + suffix) : null;
            return value != null ? value : defaultValue;
        }

        public PageSettings getPageSettings() {
            // The models hold Double values, since every value they are given is a double.
            return new PageSettings(headerField.getText(), (String) paperCombo.getSelectedItem(),
                    landscapeButton.isSelected(), (Double) topSpinner.getValue(), (Double) leftSpinner.getValue(),
                    (Double) bottomSpinner.getValue(), (Double) rightSpinner.getValue(), pageNumbersBox.isSelected());
        }

        boolean isModified() {
            return !getPageSettings().equals(saved);
        }

        /** Keeps the current values in the properties. */
        void save() {
            // Without properties nothing is kept, and saved stays the same, so any change still
            // shows as modified.
            if (properties == null) {
                return;
            }
            PageSettings s = getPageSettings();
            properties.setProperty(key + ".Header", s.header);
            properties.setProperty(key + ".Paper", s.paper);
            properties.setProperty(key + ".Landscape", Boolean.toString(s.landscape));
            properties.setProperty(key + ".TopMargin", Double.toString(s.top));
            properties.setProperty(key + ".LeftMargin", Double.toString(s.left));
            properties.setProperty(key + ".BottomMargin", Double.toString(s.bottom));
            properties.setProperty(key + ".RightMargin", Double.toString(s.right));
            properties.setProperty(key + ".PageNumbers", Boolean.toString(s.pageNumbers));
            // isModified is now false until the next edit.
            saved = s;
        }
    }
}
