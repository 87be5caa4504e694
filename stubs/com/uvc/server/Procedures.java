// Stand-in for the groupware server: its stored procedures (GV_...), each run as SQL on the embedded H2 database; parameters by position as the client sends them.
package com.uvc.server;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The stored procedures the modules call. Row layouts (by position) are those the client reads:
 * row T (task, 43 columns: the TaskRow view), B28 (ticket list), B19 (ticket report).
 */
final class Procedures {

    private final LocalServer server;

    Procedures(LocalServer server) {
        this.server = server;
    }

    // ------------------------------------------------------------------ dispatch

    List<Object[]> query(String name, Object[] p) throws SQLException {
        switch (name) {
            case "GV_SelectUserTaskDetails_550": return selectUserTaskDetails(p);
            case "GV_SelectTask_550": return selectTask(p);
            case "GV_SelectTickets_800": return selectTickets(p);
            case "GV_SelectTicketsReport_796": return selectTicketsReport(p);
            case "GV_TicketClosed_790": return ticketClosed(p);
            default: throw new SQLException("No query procedure " + name);
        }
    }

    int update(String name, Object[] p) throws SQLException {
        switch (name) {
            case "GV_Ticket_800": return ticket(p);
            case "GV_UpdateActiveModuleUsers_470": return updateActiveModuleUsers(p);
            case "GV_TicketMapping_790": return ticketMapping(p);
            default: throw new SQLException("No update procedure " + name);
        }
    }

    int insert(String name, Object[] p) throws SQLException {
        if (name.equals("GV_TicketMapping_790"))
            return ticketMapping(p);
        throw new SQLException("No insert procedure " + name);
    }

    // ------------------------------------------------------------------ parameters

    private static Object param(Object[] p, int i) throws SQLException {
        if (i >= p.length)
            throw new SQLException("missing parameter " + i);
        return p[i];
    }

    private static int intParam(Object[] p, int i) throws SQLException {
        Object v = param(p, i);
        if (v == null)
            return 0;
        if (v instanceof Number)
            return ((Number) v).intValue();
        if (v instanceof Boolean)
            return ((Boolean) v) ? 1 : 0;
        try {
            return Integer.parseInt(v.toString().trim());
        }
        catch (NumberFormatException e) {
            throw new SQLException("parameter " + i + " is not a number: " + v);
        }
    }

    private static String stringParam(Object[] p, int i) throws SQLException {
        Object v = param(p, i);
        return v == null ? null : v.toString();
    }

    private static boolean boolParam(Object[] p, int i) throws SQLException {
        Object v = param(p, i);
        if (v instanceof Boolean)
            return (Boolean) v;
        return intParam(p, i) != 0;
    }

    // ------------------------------------------------------------------ tasks

    /**
     * GV_SelectUserTaskDetails_550 (mode, String user, String folder, String task): row T.
     * Mode 1: the one task held by the user. Mode 0: the user's tasks, mode 2: the user's projects
     * (task type 5 and up), in the folder (-1 = all the user's tasks, own and assigned).
     */
    private List<Object[]> selectUserTaskDetails(Object[] p) throws SQLException {
        int mode = intParam(p, 0);
        int user = intParam(p, 1);
        int folder = intParam(p, 2);
        int task = intParam(p, 3);
        if (mode == 1)
            return server.query("SELECT * FROM TaskRow WHERE Code = ? AND HolderUser = ?", task, user);
        StringBuilder sql = new StringBuilder("SELECT * FROM TaskRow WHERE HolderUser = ?");
        List<Object> args = new ArrayList<>();
        args.add(user);
        sql.append(mode == 2 ? " AND TaskType >= 5" : " AND TaskType < 5");
        if (folder != -1) {
            sql.append(" AND HolderKind = 0 AND HolderFolder = ?");
            args.add(folder);
        }
        sql.append(" ORDER BY StartDate, Code");
        return server.query(sql.toString(), args.toArray());
    }

    /**
     * GV_SelectTask_550 (0, immediate, user, gid): row T. Immediate 1: the task gid held by the
     * user; 0: the user's tasks in folder gid.
     */
    private List<Object[]> selectTask(Object[] p) throws SQLException {
        int immediate = intParam(p, 1);
        int user = intParam(p, 2);
        int gid = intParam(p, 3);
        if (immediate != 0)
            return server.query("SELECT * FROM TaskRow WHERE Code = ? AND HolderUser = ?", gid, user);
        return server.query("SELECT * FROM TaskRow WHERE HolderUser = ? AND HolderFolder = ? ORDER BY StartDate, Code", user, gid);
    }

    // ------------------------------------------------------------------ tickets

    /** The ticket's first linked task (mapping item type 2), if it still exists. */
    private static final String LINKED_TASK_JOIN =
        " LEFT JOIN Task tt ON tt.Deleted = FALSE AND tt.Code ="
        + " (SELECT MIN(m.ItemCode) FROM TicketMapping m WHERE m.TicketId = k.Id AND m.ItemType = 2)"
        + " LEFT JOIN Users ou ON ou.Code = k.OwnerUser";

    /**
     * The filters the two ticket selects share: company, received date in [from, to), status
     * (-1 all, 0 not closed, 1 closed only), request type folder (0 any; a parent matches its
     * children), owner (-1 any, 0 no owner).
     */
    private static void ticketFilters(StringBuilder sql, List<Object> args, Object[] p, int folder) throws SQLException {
        sql.append(" WHERE k.CompanyCode = ?");
        args.add(intParam(p, 1));
        if (param(p, 2) != null) {
            sql.append(" AND k.ReceivedDate >= ?");
            args.add(p[2]);
        }
        if (param(p, 3) != null) {
            sql.append(" AND k.ReceivedDate < ?");
            args.add(p[3]);
        }
        int status = intParam(p, 5);
        if (status == 1)
            sql.append(" AND k.Status = 1");
        else if (status == 0)
            sql.append(" AND k.Status <> 1");
        if (folder != 0) {
            sql.append(" AND (k.FolderCode = ? OR k.RootFolderCode = ?)");
            args.add(folder);
            args.add(folder);
        }
        int owner = intParam(p, 7);
        if (owner != -1) {
            sql.append(" AND k.OwnerUser = ?");
            args.add(owner);
        }
    }

    /**
     * GV_SelectTickets_800 (0, company, from, to, queues "a;b", status, folder, owner, number): row B28.
     */
    private List<Object[]> selectTickets(Object[] p) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT k.Sender, k.ReceivedDate, k.Queue, COALESCE(ou.Name, ''),"
            + " COALESCE(k.Assignees, ''), k.OwnerUser, k.Status, COALESCE(tt.UserCode, 0), k.OpenedDate,"
            + " COALESCE(k.ClosedDate, CURRENT_TIMESTAMP), k.DueDate, k.Number, k.RootFolderCode, k.FolderCode,"
            + " COALESCE(k.ContactLinks, ''), COALESCE(k.Categories, ''), k.Priority, k.Id, k.ReplyDate, k.ExtraFlags,"
            + " k.MsgCode, k.MsgUser, k.MsgFolder, k.PendingFlags, COALESCE(tt.Code, 0), COALESCE(tt.TaskGroupCode, 0),"
            + " k.Forward, COALESCE(k.RedirectPath, '')"
            + " FROM Ticket k" + LINKED_TASK_JOIN);
        List<Object> args = new ArrayList<>();
        ticketFilters(sql, args, p, intParam(p, 6));
        String queues = stringParam(p, 4);
        if (queues != null && queues.length() > 0) {
            String[] keys = queues.split(";");
            sql.append(" AND k.Queue IN (");
            for (int i = 0; i < keys.length; i++) {
                sql.append(i == 0 ? "?" : ", ?");
                args.add(keys[i]);
            }
            sql.append(')');
        }
        int number = intParam(p, 8);
        if (number != 0) {
            sql.append(" AND k.Number = ?");
            args.add(number);
        }
        sql.append(" ORDER BY k.ReceivedDate, k.Id");
        return server.query(sql.toString(), args.toArray());
    }

    /**
     * GV_SelectTicketsReport_796 (0, company, from, to, queue or null = all, status, folder, owner): row B19.
     */
    private List<Object[]> selectTicketsReport(Object[] p) throws SQLException {
        StringBuilder sql = new StringBuilder("SELECT k.Sender, k.ReceivedDate, k.Queue, COALESCE(ou.Name, ''),"
            + " COALESCE(k.Assignees, ''), COALESCE(f.Description, ''), COALESCE(pf.Description, ''), k.OwnerUser,"
            + " k.Status, COALESCE(tt.UserCode, 0), k.OpenedDate, COALESCE(k.ClosedDate, CURRENT_TIMESTAMP), k.DueDate,"
            + " k.Number, k.ReplyDate, k.ExtraFlags, k.Priority, k.PendingFlags, k.Forward"
            + " FROM Ticket k" + LINKED_TASK_JOIN
            + " LEFT JOIN Folders f ON f.RecordType = 'TICKET' AND f.Code = k.FolderCode AND k.FolderCode <> 0"
            + " LEFT JOIN Folders pf ON pf.RecordType = 'TICKET' AND pf.Code = f.ParentCode AND f.ParentCode <> 0");
        List<Object> args = new ArrayList<>();
        ticketFilters(sql, args, p, intParam(p, 6));
        String queue = stringParam(p, 4);
        if (queue != null) {
            sql.append(" AND k.Queue = ?");
            args.add(queue);
        }
        sql.append(" ORDER BY k.Queue, k.ReceivedDate, k.Id");
        return server.query(sql.toString(), args.toArray());
    }

    /**
     * GV_Ticket_800 (op, id, groupCode, user, number, recordCode, recordType, status, rootFolder,
     * folder, subject, notes, forward, redirectPath). Op 1 updates the ticket.
     */
    private int ticket(Object[] p) throws SQLException {
        int op = intParam(p, 0);
        if (op != 1)
            throw new SQLException("GV_Ticket_800: no operation " + op);
        return server.update("UPDATE Ticket SET GroupCode = ?, ModifiedBy = ?, Number = ?, RecordCode = ?, RecordType = ?,"
                + " Status = ?, RootFolderCode = ?, FolderCode = ?, Subject = ?, Notes = ?, Forward = ?, RedirectPath = ?,"
                + " ClosedDate = CASE WHEN ? = 1 THEN COALESCE(ClosedDate, CURRENT_TIMESTAMP) ELSE NULL END"
                + " WHERE Id = ?",
                intParam(p, 2), intParam(p, 3), intParam(p, 4), intParam(p, 5), intParam(p, 6), intParam(p, 7),
                intParam(p, 8), intParam(p, 9), stringParam(p, 10), stringParam(p, 11), boolParam(p, 12),
                stringParam(p, 13), intParam(p, 7), intParam(p, 1));
    }

    /**
     * GV_TicketMapping_790 (op 0, mapping id or 0, ticket id, user, item type, item code, role,
     * previous item): link an item (type 2 = task) to a ticket; the mapping id.
     */
    private int ticketMapping(Object[] p) throws SQLException {
        int op = intParam(p, 0);
        if (op != 0)
            throw new SQLException("GV_TicketMapping_790: no operation " + op);
        int id = intParam(p, 1);
        int ticketId = intParam(p, 2);
        int user = intParam(p, 3);
        int itemType = intParam(p, 4);
        int itemCode = intParam(p, 5);
        int role = intParam(p, 6);
        int prev = intParam(p, 7);
        return server.transaction(() -> {
            int key = id;
            if (key == 0) {
                List<Object[]> rows = server.query("SELECT Id FROM TicketMapping WHERE TicketId = ? AND UserCode = ?"
                        + " AND ItemType = ? AND ItemCode = ?", ticketId, user, itemType, itemCode);
                if (!rows.isEmpty())
                    key = ((Number) rows.get(0)[0]).intValue();
            }
            if (key != 0) {
                server.update("UPDATE TicketMapping SET TicketId = ?, UserCode = ?, ItemType = ?, ItemCode = ?, Role = ?,"
                        + " PrevItem = ? WHERE Id = ?", ticketId, user, itemType, itemCode, role, prev, key);
                return key;
            }
            return server.insert("INSERT INTO TicketMapping (TicketId, UserCode, ItemType, ItemCode, Role, PrevItem)"
                    + " VALUES (?, ?, ?, ?, ?, ?)", ticketId, user, itemType, itemCode, role, prev);
        });
    }

    /**
     * GV_TicketClosed_790 (op 2, 0, 0, task code, task folder, task owner): close the ticket the
     * task is linked to; one row (sender "Name &lt;address&gt;", message body, message subject) when
     * it was open, none otherwise. The task's folder is not needed: the mapping is keyed by task
     * and owner.
     */
    private List<Object[]> ticketClosed(Object[] p) throws SQLException {
        int op = intParam(p, 0);
        if (op != 2)
            throw new SQLException("GV_TicketClosed_790: no operation " + op);
        int taskCode = intParam(p, 3);
        int owner = intParam(p, 5);
        int me = server.getSignedInUserCode();
        return server.transaction(() -> {
            List<Object[]> ids = server.query("SELECT k.Id FROM Ticket k JOIN TicketMapping m ON m.TicketId = k.Id"
                    + " WHERE m.ItemType = 2 AND m.ItemCode = ? AND m.UserCode = ? AND k.Status <> 1 ORDER BY k.Id",
                    taskCode, owner);
            List<Object[]> result = new ArrayList<>();
            for (Object[] id : ids) {
                server.update("UPDATE Ticket SET Status = 1, ClosedDate = CURRENT_TIMESTAMP, ModifiedBy = ? WHERE Id = ?", me, id[0]);
                result.addAll(server.query("SELECT Sender, Body, COALESCE(MessageSubject, Subject) FROM Ticket WHERE Id = ?", id[0]));
            }
            return result;
        });
    }

    /**
     * GV_UpdateActiveModuleUsers_470 (module, "7,12"): the users whose changes the signed-in user
     * watches in the module.
     */
    private int updateActiveModuleUsers(Object[] p) throws SQLException {
        int module = intParam(p, 0);
        String codes = stringParam(p, 1);
        int me = server.getSignedInUserCode();
        return server.transaction(() -> {
            server.update("DELETE FROM ActiveModuleUser WHERE UserCode = ? AND Module = ?", me, module);
            int count = 0;
            if (codes != null) {
                for (String code : codes.split(",")) {
                    if (code.trim().isEmpty())
                        continue;
                    count += server.update("MERGE INTO ActiveModuleUser (UserCode, Module, WatchedUser) KEY (UserCode, Module, WatchedUser)"
                            + " VALUES (?, ?, ?)", me, module, Integer.parseInt(code.trim()));
                }
            }
            return count;
        });
    }
}
