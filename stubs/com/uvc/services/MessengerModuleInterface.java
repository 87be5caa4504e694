// Stand-in for the host framework (com.uvc): the messenger service: the directory of users and the messages sent to them.
package com.uvc.services;

import java.util.List;

import com.uvc.data.UserInfoData;

public interface MessengerModuleInterface {

    enum UserInfoType { UVCLIST, UVCLISTSTATIC }

    enum MessageFlags { REALTIMESERVER, SAVEMESSAGE }

    enum MessageStatus { DEFAULT }

    /** The users of the directory other than the signed-in user. */
    UserInfoData[] getUserInfoData(UserInfoType type);

    /**
     * Sends a message: command 120 with SAVEMESSAGE stores a notification for toUser; command 150 with
     * REALTIMESERVER broadcasts a change ("V2\r&lt;type&gt;\r...") to the other clients.
     */
    boolean sendMessageCmd(int toUser, int cmd, MessageFlags flags, MessageStatus status, String subject, String body,
            Object attachment, int replyTo, boolean confirm);

    /** The menu items (JComponents) for talking to a user. */
    List getBuddyMenuItems(int userCode, int options, Object parent);
}
