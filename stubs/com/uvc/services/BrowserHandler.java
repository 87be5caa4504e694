// Stand-in for the host framework (com.uvc): the handler of the user's mail program; the mails it is asked to send are kept so they can be read back.
package com.uvc.services;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BrowserHandler {

    /** A mail handed to the mail program. */
    public static final class SentMail {
        public final String from;
        public final List<Object> to;
        public final String subject;
        public final String body;

        SentMail(String from, List<Object> to, String subject, String body) {
            this.from = from;
            this.to = to;
            this.subject = subject;
            this.body = body;
        }
    }

    private final List<SentMail> sent = Collections.synchronizedList(new ArrayList<>());

    /** Sends a mail to one recipient (an EmailInfoData or an address). */
    public void sendMail(String from, Object to, String subject, String body, boolean html, boolean edit) {
        List<Object> recipients = new ArrayList<>();
        recipients.add(to);
        sent.add(new SentMail(from, recipients, subject, body));
    }

    /** Sends a mail to the recipients (EmailInfoData or addresses); an empty list leaves them to the user. */
    public void sendMail(String from, List to, String subject, String body, Object attachments, boolean html, boolean edit) {
        sent.add(new SentMail(from, new ArrayList<Object>(to), subject, body));
    }

    /** The mails sent, oldest first. */
    public List<SentMail> getSentMails() {
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
