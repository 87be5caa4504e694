// Stand-in for the host framework (com.uvc): the mail module's handler of mail items (item type 100): it shows a message as the server replacement holds it (sender, subject, body) in a plain window.
package com.uvc.mail;

import java.awt.Frame;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

import com.uvc.data.ModuleItemData;
import com.uvc.module.ModuleItemHandlerInterface;
import com.uvc.module.SaveRunnable;
import com.uvc.server.LocalServer;
import com.uvc.utils.LocaleUtils;

public class MailItemHandler implements ModuleItemHandlerInterface {

    private static final String MAIN = "Resources/MainPackage/LocaleInfo";

    private final Frame frame;
    private final LocalServer server;

    public MailItemHandler(Frame frame, LocalServer server) {
        this.frame = frame;
        this.server = server;
    }

    /** Shows the message with the item's code in its owner's folder; false when there is none. */
    public boolean openItem(ModuleItemData item, boolean readOnly, SaveRunnable saveRunnable) {
        String[] message = server.findMailMessage(item.getOwnerUserCode(), item.getFolderCode(), item.getTableRefCode());
        if (message == null)
            return false;
        JTextArea text = new JTextArea(LocaleUtils.getString(MAIN, "From:") + ' ' + message[0] + '\n'
                + LocaleUtils.getString(MAIN, "Subject:") + ' ' + message[1] + "\n\n" + message[2], 15, 50);
        text.setEditable(false);
        text.setLineWrap(true);
        text.setWrapStyleWord(true);
        JDialog window = new JDialog(frame, message[1]);
        window.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        window.getContentPane().add(new JScrollPane(text));
        window.pack();
        window.setLocationRelativeTo(frame);
        window.setVisible(true);
        return true;
    }

    /** Mail is deleted in the mail module only, which the host example does not have. */
    public boolean deleteItems(ModuleItemData[] items, Runnable done) {
        return false;
    }
}
