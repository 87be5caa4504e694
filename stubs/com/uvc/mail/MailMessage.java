// Stand-in for the host framework (com.uvc): a mail or messenger message of the inbox.
package com.uvc.mail;

import common.attach.Attachment;
import com.uvc.data.MessageRecipientData;

public class MailMessage {

    /** Bit 1: the message is a messenger message (no file attachments). */
    public int flags;

    private final int dbCode;
    private final int cmd;
    private final int srcUserIDCode;
    private final int destUserIDCode;
    private final boolean outgoing;
    private final boolean protectedMessage;
    private final int referenceCode;
    private final MessageRecipientData[] from;
    private final MessageRecipientData[] recipients;
    private final String subject;
    private final String text;
    private final String mimeString;
    private final String categoryLinks;
    private final Attachment[] fileAttachments;

    public MailMessage(int dbCode, int cmd, int flags, int srcUserIDCode, int destUserIDCode, boolean outgoing,
            boolean protectedMessage, int referenceCode, MessageRecipientData[] from, MessageRecipientData[] recipients,
            String subject, String text, String mimeString, String categoryLinks, Attachment[] fileAttachments) {
        this.dbCode = dbCode;
        this.cmd = cmd;
        this.flags = flags;
        this.srcUserIDCode = srcUserIDCode;
        this.destUserIDCode = destUserIDCode;
        this.outgoing = outgoing;
        this.protectedMessage = protectedMessage;
        this.referenceCode = referenceCode;
        this.from = from;
        this.recipients = recipients;
        this.subject = subject;
        this.text = text;
        this.mimeString = mimeString;
        this.categoryLinks = categoryLinks;
        this.fileAttachments = fileAttachments;
    }

    public int getDBCode() {
        return dbCode;
    }

    /** The messenger command (120 = a stored notification). */
    public int getCmd() {
        return cmd;
    }

    /** The sender's user code, -1 for mail from outside. */
    public int getSrcUserIDCode() {
        return srcUserIDCode;
    }

    public int getDestUserIDCode() {
        return destUserIDCode;
    }

    public boolean isOutgoing() {
        return outgoing;
    }

    public boolean isProtected() {
        return protectedMessage;
    }

    public int getReferenceCode() {
        return referenceCode;
    }

    public boolean isFromUserInfoSet() {
        return from != null && from.length > 0;
    }

    public MessageRecipientData[] getFrom() {
        return from;
    }

    public MessageRecipientData[] getRecipients() {
        return recipients;
    }

    public String getSubject() {
        return subject;
    }

    /** A text of the message: 1 the subject, 2 the body text. */
    public String getMessageString(int part) {
        switch (part) {
            case 1:
                return subject;
            case 2:
                return text;
            default:
                throw new IllegalArgumentException("No message part " + part);
        }
    }

    public String getMimeString() {
        return mimeString;
    }

    public String getCategoryLinks() {
        return categoryLinks;
    }

    public Attachment[] getFileAttachments() {
        return fileAttachments;
    }
}
