// Stand-in for the host framework (com.uvc): the application's undo history of module operations.
package com.uvc.core;

import javax.swing.undo.UndoManager;

public class UndoHistory extends UndoManager {

    /** The operation just done cannot be undone, so no earlier edit may be undone across it either. */
    public synchronized void setLastOperationNotUndoableEdit() {
        discardAllEdits();
    }
}
