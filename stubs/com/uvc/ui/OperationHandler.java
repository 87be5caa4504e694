// Stand-in for the host framework (com.uvc): an operation that can be run for an action code from a source (a user command or an undo).
package com.uvc.ui;

public interface OperationHandler {

    void runOperation(int action, int source);
}
