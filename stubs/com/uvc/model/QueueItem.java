// Stand-in for the host framework (com.uvc): an entry of the mail-queue view: a queue (mailbox) itself, or an item (ticket) that arrived in one.
package com.uvc.model;

public class QueueItem extends SelectionItem {

    /** The name of the queue (for an item: of the queue it arrived in). */
    public final String name;

    /** The item's number in its queue (0 for a queue). */
    public int number;

    /** The item's sender ("Name <address>"). */
    public String sender;

    public String subject;

    private final int id;
    private final String recipients;
    private final String categories;

    /** A queue. */
    public QueueItem(String name) {
        this(0, 0, name, null, null, null, null);
    }

    /** An item of the queue named queue. */
    public QueueItem(int id, int number, String queue, String sender, String subject, String recipients, String categories) {
        super(id == 0 ? queue : queue + '#' + id, id == 0 ? queue : subject);
        this.id = id;
        this.number = number;
        this.name = queue;
        this.sender = sender;
        this.subject = subject;
        this.recipients = recipients;
        this.categories = categories;
    }

    /** The item's id (0 for a queue). */
    public int getId() {
        return id;
    }

    /** The item's recipients, ";"-separated. */
    public String getRecipients() {
        return recipients;
    }

    /** The item's categories, ","-separated names. */
    public String getCategories() {
        return categories;
    }
}
