package workflow;

import com.uvc.database.RemoteProcedureInterface;
import com.uvc.services.GlobalPoolInterface;

/**
 * The ticket fields a task's ticket tab shows and saves (GV_Ticket_800).
 */
public class TicketData {

    public int id;
    public int number;
    public int recordCode;
    public int recordType;
    /** 1 = closed (read-only). */
    public int status;
    public int rootFolderCode;
    /** The request type folder. */
    public int folderCode;
    /** The next action (at most 200 characters). */
    public String subject = "";
    /** At most 1000 characters. */
    public String notes = "";
    public boolean forward;
    /** Where the ticket was redirected (at most 200 characters). */
    public String redirectPath = "";

    /**
     * Load a ticket: by id when ticketId is not 0, else the ticket of a linked task (type 2: the
     * task code and its owner) or of the record it was made from (type, code).
     * @param folderCode the folder of the task the ticket id came from (not needed: the id decides)
     * @return the ticket, or null when there is none
     */
    public static TicketData load(GlobalPoolInterface pool, short type, int code, int ticketId, int folderCode, int userCode) {
        // COALESCE turns NULL text into "", so the loaded String fields are never null.
        String columns = "SELECT k.Id, k.Number, k.RecordCode, k.RecordType, k.Status, k.RootFolderCode, k.FolderCode,"
            + " COALESCE(k.Subject, ''), COALESCE(k.Notes, ''), k.Forward, COALESCE(k.RedirectPath, '') FROM Ticket k";
        RemoteProcedureInterface call;
        // A ticket id takes precedence; type and code are then ignored. folderCode is never read.
        if (ticketId != 0) {
            call = pool.getSqlQuery(columns + " WHERE k.Id = ?");
            call.setParamValue(0, ticketId);
        }
        else if (type == 2) {
            // A linked task is matched through the mapping table by its code together with its
            // owner's user code.
            call = pool.getSqlQuery(columns + " JOIN TicketMapping m ON m.TicketId = k.Id"
                    + " WHERE m.ItemType = 2 AND m.ItemCode = ? AND m.UserCode = ? ORDER BY k.Id");
            call.setParamValue(0, code);
            call.setParamValue(1, userCode);
        }
        else {
            // With several tickets for a record, ORDER BY k.Id together with reading only the
            // first row makes the lowest id win.
            call = pool.getSqlQuery(columns + " WHERE k.RecordType = ? AND k.RecordCode = ? ORDER BY k.Id");
            call.setParamValue(0, (int) type);
            call.setParamValue(1, code);
        }
        TicketData ticket = null;
        // A failed query and an empty result both give null.
        if (call.executeQuery(true) && call.moveNext()) {
            ticket = new TicketData();
            ticket.id = call.getLong(0);
            ticket.number = call.getLong(1);
            ticket.recordCode = call.getLong(2);
            ticket.recordType = call.getShort(3);
            ticket.status = call.getShort(4);
            ticket.rootFolderCode = call.getLong(5);
            ticket.folderCode = call.getLong(6);
            ticket.subject = call.getStringNoNull(7);
            ticket.notes = call.getStringNoNull(8);
            ticket.forward = call.getBoolean(9);
            ticket.redirectPath = call.getStringNoNull(10);
        }
        call.close();
        return ticket;
    }
}
