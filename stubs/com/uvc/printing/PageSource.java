// Stand-in for the host framework (com.uvc.printing): hands a PagedDocument its parts, one Printable each.
package com.uvc.printing;

import java.awt.print.Printable;

public interface PageSource {

    /** The part at index (it may run over several pages), or null when there is no such part. */
    Printable getPagePrintable(int index);
}
