package common.note;

/**
 * A note of the notes module, as it is handed to the task module to make a task from it.
 */
public class Note {
    /**
     * Fields are left unset by default: codes 0 and strings null.
     */
    public int noteCode;
    public int userCode;
    public String subject;
    public String text;
    /** The note's contact links (see common.LinkCodes). */
    public String linkCodes;
    public String categoryLinks;
}
