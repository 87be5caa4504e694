// Stand-in for the host framework (com.uvc): the messenger of a session: users from the server replacement's directory, messages kept in its message table.
package com.uvc.services;

import java.util.ArrayList;
import java.util.List;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import com.uvc.core.AbstractApplication;
import com.uvc.data.UserInfoData;
import com.uvc.server.LocalServer;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

public class MessengerModule implements MessengerModuleInterface {

    /** The command of a change broadcast. */
    private static final int CHANGE_BROADCAST = 150;

    /** The command of a stored notification. */
    private static final int NOTIFICATION = 120;

    private static final String MAIN = "Resources/MainPackage/LocaleInfo";

    private final AbstractApplication session;
    private final LocalServer server;

    public MessengerModule(AbstractApplication session, LocalServer server) {
        this.session = session;
        this.server = server;
    }

    public UserInfoData[] getUserInfoData(UserInfoType type) {
        int me = session.getGlobalPool().getUserIDCode();
        List<UserInfoData> users = new ArrayList<>();
        for (LocalServer.UserRow row : server.listUsers()) {
            if (row.code != me)
                users.add(toUserInfo(row));
        }
        return users.toArray(new UserInfoData[0]);
    }

    /** The user info of a directory entry. */
    public static UserInfoData toUserInfo(LocalServer.UserRow row) {
        String first = row.firstName == null ? "" : row.firstName;
        String last = row.lastName == null ? "" : row.lastName;
        String fullName = (first + ' ' + last).trim();
        return new UserInfoData(0, row.code, row.name, fullName.length() > 0 ? fullName : row.name, row.login, null, 0,
                row.email, row.accessType, 0);
    }

    /**
     * Every message is kept in the message table (to read what was sent). A change broadcast is then
     * handed to the modules of the other sessions as refreshCache(type, sender, lines of the body).
     */
    public boolean sendMessageCmd(int toUser, int cmd, MessageFlags flags, MessageStatus status, String subject,
            String body, Object attachment, int replyTo, boolean confirm) {
        int me = session.getGlobalPool().getUserIDCode();
        server.saveMessage(toUser, me, cmd, flags == null ? null : flags.name(), status == null ? null : status.name(),
                subject, body);
        if (cmd == CHANGE_BROADCAST && flags == MessageFlags.REALTIMESERVER && body != null) {
            String[] lines = StringUtils.split(body, '\r');
            int refreshType = lines.length > 1 ? NumberUtils.parseInt(lines[1], 0) : 0;
            for (AbstractApplication other : session.getOtherSessions())
                other.receiveChange(refreshType, me, lines);
        }
        return true;
    }

    /** One item, "Send message...", that asks for a text and stores it as a notification for the user. */
    public List getBuddyMenuItems(int userCode, int options, Object parent) {
        List items = new ArrayList();
        JMenuItem send = new JMenuItem(LocaleUtils.getString(MAIN, "Send_Message..."));
        send.addActionListener(e -> {
            String text = JOptionPane.showInputDialog(send.getTopLevelAncestor(),
                    LocaleUtils.getString(MAIN, "Send_Message..."));
            if (text != null && text.length() > 0)
                sendMessageCmd(userCode, NOTIFICATION, MessageFlags.SAVEMESSAGE, MessageStatus.DEFAULT, "", text, null, 0,
                        true);
        });
        items.add(send);
        return items;
    }
}
