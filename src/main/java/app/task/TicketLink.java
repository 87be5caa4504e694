package app.task;

import common.items.ContactLinks;

/**
 * A ticket as a link item of the host's link protocol: item code = the ticket's id, subject = its
 * next-action text. Links of this kind are handled by the ticket module (TicketModulePanel.handleLinks).
 */
class TicketLink extends ContactLinks {

    /** Item type of tickets in the link protocol. */
    static final int TICKET_TYPE = 100;

    TicketLink(int ticketId, int userCode, String subject) {
        this.itemCode = ticketId;
        this.userCode = userCode;
        // The owner is always the given user; no separate owner code is accepted.
        this.ownerCode = userCode;
        this.typeCode = TICKET_TYPE;
        // A null subject is stored as an empty string.
        this.subject = subject == null ? "" : subject;
    }
}
