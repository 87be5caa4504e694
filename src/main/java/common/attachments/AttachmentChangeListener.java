package common.attachments;

import javax.swing.event.TableModelEvent;

/**
 * Told when the rows of an attachment panel change; actionExecuted is true when a user action
 * (add, remove) caused the change.
 */
public interface AttachmentChangeListener {

    /**
     * Loads and clears report actionExecuted false. The event always covers the whole table.
     */
    void onAttachmentsChanged(TableModelEvent e, boolean actionExecuted);
}
