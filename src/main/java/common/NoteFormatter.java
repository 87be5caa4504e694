package common;

import com.uvc.data.MessageRecipientData;
import com.uvc.mail.MailMessage;

/**
 * Builds the notes of a task made from a message: a header with sender, recipients and subject,
 * then the message text.
 */
public final class NoteFormatter {
    private NoteFormatter() {
    }

    /**
     * @param message the message
     * @param heading a line put first (none when null)
     * @param text the message text to include ("" for none)
     * @param textIsHtml whether text is HTML already; plain text is escaped and its line breaks kept
     * @return the notes as an HTML document
     */
    public static String format(MailMessage message, String heading, String text, boolean textIsHtml) {
        StringBuilder html = new StringBuilder("<html><body>");
        if (heading != null) {
            html.append("<p>").append(escape(heading)).append("</p>");
        }
        html.append("<p>");
        if (message.isFromUserInfoSet()) {
            html.append("<b>From:</b> ").append(names(message.getFrom())).append("<br>");
        }
        // The To line is left out when there are no recipients, but Subject is always written.
        if (message.getRecipients() != null && message.getRecipients().length > 0) {
            html.append("<b>To:</b> ").append(names(message.getRecipients())).append("<br>");
        }
        html.append("<b>Subject:</b> ").append(escape(message.getSubject() == null ? "" : message.getSubject())).append("</p>");
        if (text != null && text.length() > 0) {
            // HTML text is inserted unchanged. Plain text is escaped first, and CRLF is replaced
            // before LF so each CRLF gives one <br>, not two.
            html.append(textIsHtml ? text : "<p>" + escape(text).replace("\r\n", "<br>").replace("\n", "<br>") + "</p>");
        }
        return html.append("</body></html>").toString();
    }

    private static String names(MessageRecipientData[] people) {
        StringBuilder s = new StringBuilder();
        for (MessageRecipientData p : people) {
            if (p == null) {
                continue;
            }
            // Null entries are skipped without leaving a separator.
            String name = p.getName() != null && p.getName().length() > 0 ? p.getName() : "";
            String mail = p.getEmailAddress() != null ? p.getEmailAddress() : "";
            s.append(s.length() > 0 ? "; " : "").append(escape(name.length() > 0 && mail.length() > 0 ? name + " <" + mail + ">" : name + mail));
        }
        return s.toString();
    }

    private static String escape(String s) {
        // & is replaced first so the entities made by the later replacements are not escaped
        // again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
