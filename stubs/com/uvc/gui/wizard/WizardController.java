// Stand-in for the host framework (com.uvc): the pages of a wizard: how Next and Back move between them.
package com.uvc.gui.wizard;

public interface WizardController {

    /** Goes on from currentPage (on the last page: finishes) and returns the page now shown. */
    int nextPage(int currentPage);

    /** Goes back from currentPage and returns the page now shown. */
    int previousPage(int currentPage);

    boolean isLastPage(int currentPage);

    int getPageCount();
}
