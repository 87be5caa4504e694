// Stand-in for the host framework (com.uvc.printing): the print dialog: a choice of print layouts with their options, a page preview, and printing.
package com.uvc.printing;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import com.uvc.module.PluggablePanelInterface;

public class PrintDialog extends JDialog {

    private final List<PrintPanelInterface> panels = new ArrayList<>();
    private final JList<String> layoutList;
    private final JPanel cards = new JPanel(new CardLayout());

    private boolean printed;

    /**
     * Shows the dialog (modal) for the print panels among panels; with preview, it opens the
     * preview of the default panel. True when something was printed.
     */
    public static boolean showPrintDialog(Frame owner, PluggablePanelInterface[] panels, boolean preview) {
        PrintDialog dialog = new PrintDialog(owner, panels);
        if (dialog.panels.isEmpty()) {
            JOptionPane.showMessageDialog(owner, "There is nothing to print.", "Print", JOptionPane.INFORMATION_MESSAGE);
            return false;
        }
        if (preview) {
            SwingUtilities.invokeLater(dialog::preview);
        }
        dialog.setVisible(true);
        return dialog.printed;
    }

    public PrintDialog(Frame owner, PluggablePanelInterface[] candidates) {
        super(owner, "Print", true);
        DefaultListModel<String> titles = new DefaultListModel<>();
        int selected = 0;
        if (candidates != null) {
            for (PluggablePanelInterface candidate : candidates) {
                if (candidate instanceof PrintPanelInterface) {
                    PrintPanelInterface panel = (PrintPanelInterface) candidate;
                    panel.initialize(this);
                    if (panel.isDefaultPanel() && selected == 0) {
                        selected = panels.size();
                    }
                    cards.add(panel.getPanel(), Integer.toString(panels.size()));
                    titles.addElement(panel.getTitle());
                    panels.add(panel);
                }
            }
        }
        layoutList = new JList<>(titles);
        layoutList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        layoutList.addListSelectionListener(e -> showSelected());
        if (!panels.isEmpty()) {
            layoutList.setSelectedIndex(selected);
        }

        JButton previewButton = new JButton("Preview");
        previewButton.addActionListener(e -> preview());
        JButton printButton = new JButton("Print...");
        printButton.addActionListener(e -> printSelected());
        JButton cancelButton = new JButton("Cancel");
        cancelButton.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        buttons.add(previewButton);
        buttons.add(printButton);
        buttons.add(cancelButton);

        JScrollPane listScroll = new JScrollPane(layoutList);
        listScroll.setPreferredSize(new Dimension(180, 300));
        listScroll.setBorder(BorderFactory.createTitledBorder("Layout"));
        getContentPane().add(listScroll, BorderLayout.WEST);
        getContentPane().add(cards, BorderLayout.CENTER);
        getContentPane().add(buttons, BorderLayout.SOUTH);
        getRootPane().setDefaultButton(printButton);
        pack();
        setLocationRelativeTo(owner);
    }

    private void showSelected() {
        int index = layoutList.getSelectedIndex();
        if (index >= 0) {
            ((CardLayout) cards.getLayout()).show(cards, Integer.toString(index));
        }
    }

    private PrintPanelInterface selectedPanel() {
        int index = layoutList.getSelectedIndex();
        return index >= 0 ? panels.get(index) : null;
    }

    private void preview() {
        PrintPanelInterface panel = selectedPanel();
        if (panel == null) {
            return;
        }
        try {
            if (!panel.doOk(false)) {
                return;
            }
            Pageable pages = panel.preparePages(null, new PageFormat(), 1);
            new PreviewDialog(panel, pages).setVisible(true);
        } catch (RuntimeException e) {
            showError(panel, e);
        }
    }

    /** Asks for the printer, prepares the pages for it and lets the panel print them; closes the dialog when that is done. */
    private boolean printSelected() {
        PrintPanelInterface panel = selectedPanel();
        if (panel == null) {
            return false;
        }
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            if (!job.printDialog()) {
                return false;
            }
            panel.preparePages(job, job.defaultPage(), 1);
            if (panel.doOk(true)) {
                printed = true;
                dispose();
                return true;
            }
        } catch (RuntimeException e) {
            showError(panel, e);
        }
        return false;
    }

    private void showError(PrintPanelInterface panel, RuntimeException e) {
        JOptionPane.showMessageDialog(this, panel.getTitle() + ": " + e, "Print", JOptionPane.ERROR_MESSAGE);
    }

    /** Shows the pages one at a time at their size on paper. */
    private final class PreviewDialog extends JDialog {
        private final Pageable pages;
        private final JLabel pageLabel = new JLabel();
        private final PageView view = new PageView();
        private int page;

        PreviewDialog(PrintPanelInterface panel, Pageable pages) {
            super(PrintDialog.this, "Print Preview - " + panel.getTitle(), true);
            this.pages = pages;
            JButton previous = new JButton("Previous");
            previous.addActionListener(e -> turn(-1));
            JButton next = new JButton("Next");
            next.addActionListener(e -> turn(1));
            JButton printButton = new JButton("Print...");
            printButton.addActionListener(e -> {
                dispose();
                printSelected();
            });
            JButton close = new JButton("Close");
            close.addActionListener(e -> dispose());
            JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEADING));
            bar.add(previous);
            bar.add(next);
            bar.add(pageLabel);
            bar.add(printButton);
            bar.add(close);
            getContentPane().add(bar, BorderLayout.NORTH);
            getContentPane().add(new JScrollPane(view), BorderLayout.CENTER);
            turn(0);
            setSize(900, 950);
            setLocationRelativeTo(PrintDialog.this);
        }

        private void turn(int delta) {
            int count = pages.getNumberOfPages();
            page = Math.max(0, Math.min(count - 1, page + delta));
            pageLabel.setText(count == 0 ? "No pages" : "Page " + (page + 1) + " of " + count);
            view.revalidate();
            view.repaint();
        }

        private final class PageView extends JComponent {
            PageView() {
                setBackground(Color.GRAY);
            }

            public Dimension getPreferredSize() {
                if (pages.getNumberOfPages() == 0) {
                    return new Dimension(612 + 20, 792 + 20);
                }
                PageFormat format = pages.getPageFormat(page);
                return new Dimension((int) format.getWidth() + 20, (int) format.getHeight() + 20);
            }

            protected void paintComponent(Graphics graphics) {
                graphics.setColor(Color.GRAY);
                graphics.fillRect(0, 0, getWidth(), getHeight());
                if (pages.getNumberOfPages() == 0) {
                    return;
                }
                PageFormat format = pages.getPageFormat(page);
                Graphics2D g = (Graphics2D) graphics.create();
                try {
                    g.translate(10, 10);
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, (int) format.getWidth(), (int) format.getHeight());
                    pages.getPrintable(page).print(g, format, page);
                } catch (PrinterException e) {
                    g.setColor(Color.RED);
                    g.drawString("This page cannot be shown: " + e.getMessage(), 20, 40);
                } finally {
                    g.dispose();
                }
            }
        }
    }
}
