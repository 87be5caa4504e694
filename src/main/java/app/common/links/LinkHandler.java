package app.common.links;

import common.items.ContactLinks;

import java.awt.Frame;

/**
 * A module item handler that links items to its own items: handleLinks answers true when it took
 * the links.
 */
public interface LinkHandler {

    /**
     * Answering false means the handler did not take the links, so they stay untaken.
     */
    boolean handleLinks(ContactLinks[] links, Frame owner, String[] targets, int mode);
}
