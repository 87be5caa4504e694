// Stand-in for the host framework (com.uvc.printing): a panel of the print dialog: the options of one print layout, and the pages it makes (doOk(false) comes before a preview, doOk(true) prints).
package com.uvc.printing;

import java.awt.Window;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;

import com.uvc.module.PluggablePanelInterface;

public interface PrintPanelInterface extends PluggablePanelInterface {

    /** Called before the panel is first shown in the dialog. */
    void initialize(Window dialog);

    /** As a pluggable panel: placed in window, it is initialized for that window. */
    default void initialize(Window window, Object owner) {
        initialize(window);
    }

    /** True for the panel the dialog opens on. */
    boolean isDefaultPanel();

    /** Lays out the pages for a print job (null for a preview) on the given page format, numbered from firstPage. */
    Pageable preparePages(Object job, PageFormat pageFormat, int firstPage);
}
