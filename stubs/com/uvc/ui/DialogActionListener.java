// Stand-in for the host framework (com.uvc): receives the answer to a dialog shown by DialogUtils.
package com.uvc.ui;

public interface DialogActionListener {

    /**
     * @param action the action id the dialog was shown for
     * @param button the button chosen: 0 yes/OK, 1 no, 2 cancel, -1 closed
     */
    void handleAction(int action, int button);
}
