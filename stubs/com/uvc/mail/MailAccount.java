// Stand-in for the host framework (com.uvc): a mail account; the ticket queues are the company's mail accounts.
package com.uvc.mail;

import com.uvc.model.QueueItem;

public class MailAccount extends QueueItem {

    public MailAccount(String name) {
        super(name);
    }
}
