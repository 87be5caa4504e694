// Stand-in for the groupware server: an in-process server on an embedded H2 database (schema, signed-in user, data script, stored procedures, and the lists the host stand-in reads).
package com.uvc.server;

import com.uvc.database.RemoteProcedureInterface;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The server replacement. The client reaches it only through the pool (GlobalPoolInterface):
 * stored procedures by name ({@link #getRemoteProcedure}) and the SQL of the project's own query
 * classes ({@link #getSqlQuery}). The host stand-in reads users, folders, categories, properties,
 * queues and messages through the small public API below.
 *
 * Settings (system properties):
 * uvc.db.url   JDBC URL of the database (default jdbc:h2:./uvc-data/groupware, a file under the
 *              working directory; jdbc:h2:mem:name for tests)
 * uvc.user     login of the signed-in user, created on first start with the default folders
 *              (default "user")
 * uvc.company  company code given to that user when it is created (default 1)
 * uvc.data     an SQL script run at every start after the schema exists (default: none); it loads
 *              what only the real server's mail side creates: users, queues, tickets, messages.
 *              Use MERGE so that it can run again on a file database; the signed-in user is
 *              created after it (a script that gives that user rows creates it with its login).
 */
public final class LocalServer {

    public static final String URL_PROPERTY = "uvc.db.url";
    public static final String DEFAULT_URL = "jdbc:h2:./uvc-data/groupware";
    public static final String USER_PROPERTY = "uvc.user";
    public static final String DEFAULT_USER = "user";
    public static final String COMPANY_PROPERTY = "uvc.company";
    public static final String DATA_PROPERTY = "uvc.data";

    /** Record types of the folders table. */
    public static final String TASK = "TASK", ASSIGNEDTASK = "ASSIGNEDTASK", PROJECT = "PROJECT", TICKET = "TICKET";

    /** A date parameter to be stored as UTC wall time. */
    static final class UtcTime {
        final Date date;

        UtcTime(Date date) {
            this.date = date;
        }
    }

    private final Connection connection;
    private final Procedures procedures = new Procedures(this);
    private final int signedInUserCode;
    private final String url, login;
    private final int companyCode;

    private LocalServer(Connection connection, String url, String login, int companyCode, String dataScript) throws SQLException, IOException {
        this.connection = connection;
        this.url = url;
        this.login = login;
        this.companyCode = companyCode;
        createSchema();
        if (dataScript != null && dataScript.length() > 0) {
            runScript(dataScript);
            syncKeys();
        }
        this.signedInUserCode = ensureUser(login, companyCode);
    }

    /** Open the server named by the system properties (see the class comment). */
    public static LocalServer fromSettings() {
        return open(System.getProperty(URL_PROPERTY, DEFAULT_URL),
                System.getProperty(USER_PROPERTY, DEFAULT_USER),
                Integer.parseInt(System.getProperty(COMPANY_PROPERTY, "1")),
                System.getProperty(DATA_PROPERTY));
    }

    /**
     * Open (and on first start create) the database.
     * @param url the JDBC URL
     * @param login the signed-in user's login; the user and its default folders are created if missing
     * @param companyCode the company code of a newly created signed-in user
     * @param dataScript path of an SQL script to run, or null
     */
    public static LocalServer open(String url, String login, int companyCode, String dataScript) {
        try {
            Connection c = DriverManager.getConnection(url, "sa", "");
            return new LocalServer(c, url, login, companyCode, dataScript);
        }
        catch (SQLException | IOException e) {
            throw new IllegalStateException("Cannot open the server database " + url + ": " + e.getMessage(), e);
        }
    }

    /** A new connection to the same database, for the same user (the data script is not run again). */
    public LocalServer reopen() {
        return open(url, login, companyCode, null);
    }

    /** Close the database connection. */
    public synchronized void close() {
        try {
            connection.close();
        }
        catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized boolean isClosed() {
        try {
            return connection.isClosed();
        }
        catch (SQLException e) {
            return true;
        }
    }

    // ------------------------------------------------------------------ schema

    private void createSchema() throws SQLException {
        String[] ddl = {
            "CREATE SEQUENCE IF NOT EXISTS TaskCodeSeq START WITH 1",
            "CREATE SEQUENCE IF NOT EXISTS FolderCodeSeq START WITH 1",
            "CREATE TABLE IF NOT EXISTS Users (Code INT AUTO_INCREMENT PRIMARY KEY, Login VARCHAR(100) NOT NULL UNIQUE,"
                + " Name VARCHAR(200), FirstName VARCHAR(100), LastName VARCHAR(100), Email VARCHAR(200),"
                + " AccessType INT DEFAULT 2 NOT NULL, CompanyCode INT DEFAULT 1 NOT NULL, ChangeStamp INT DEFAULT 0 NOT NULL)",
            // owner shares module 2 (tasks) or 5 (projects) with grantee; accessType 1 read, 2 full
            "CREATE TABLE IF NOT EXISTS UserAccess (OwnerUser INT NOT NULL, Grantee INT NOT NULL, Module INT NOT NULL,"
                + " AccessType INT NOT NULL, PRIMARY KEY (OwnerUser, Grantee, Module))",
            // per-user folders (code 0 = the default folder of each type) and ticket request types (owner 0)
            "CREATE TABLE IF NOT EXISTS Folders (OwnerUser INT NOT NULL, Code INT NOT NULL, RecordType VARCHAR(20) NOT NULL,"
                + " ParentCode INT DEFAULT 0 NOT NULL, Description VARCHAR(200), Idx INT DEFAULT 0 NOT NULL,"
                + " AccessType INT DEFAULT 2 NOT NULL, PRIMARY KEY (OwnerUser, RecordType, Code))",
            "CREATE TABLE IF NOT EXISTS Categories (UserCode INT NOT NULL, Name VARCHAR(100) NOT NULL, Color VARCHAR(20),"
                + " PRIMARY KEY (UserCode, Name))",
            // the 25 columns of TaskData, the five columns its INSERT adds, and the server's own
            "CREATE TABLE IF NOT EXISTS Task (Code INT PRIMARY KEY, UserCode INT NOT NULL, ParentCode INT DEFAULT 0,"
                + " TaskType SMALLINT DEFAULT 0, Subject VARCHAR(1000), StartDate TIMESTAMP, DueDate TIMESTAMP,"
                + " Priority SMALLINT DEFAULT 1, Status SMALLINT DEFAULT 0, Notes CLOB, CreatedUserCode INT DEFAULT 0,"
                + " AccessType SMALLINT DEFAULT 0, CompletedDate TIMESTAMP, CompletedPercentage REAL DEFAULT 0,"
                + " TotalWork INT DEFAULT 0, ActualWork INT DEFAULT 0, CategoryLinks VARCHAR(4000), ContactLinks VARCHAR(8000),"
                + " TaskRecipients VARCHAR(4000), TaskGroupCode INT DEFAULT 0, TaskRecipientCodes VARCHAR(4000),"
                + " ContactLinkCodes VARCHAR(4000), CustomFieldValues CLOB, OnHoldUntilDate TIMESTAMP, BitFlags SMALLINT DEFAULT 0,"
                + " ParentUserCode INT DEFAULT 0, LastModifiedUserCode INT DEFAULT 0, CreatedDate TIMESTAMP,"
                + " LastModifiedDate TIMESTAMP, localLastModifiedDate TIMESTAMP, Deleted BOOLEAN DEFAULT FALSE NOT NULL,"
                + " LockedBy INT DEFAULT 0 NOT NULL, SortKey INT DEFAULT 0 NOT NULL)",
            // RecurrenceType 0 = none, 1 weekly (DayOfWeek mask), 2 monthly, ...
            "CREATE TABLE IF NOT EXISTS TaskRecurrence (Id INT AUTO_INCREMENT PRIMARY KEY, TaskCode INT NOT NULL,"
                + " UserCode INT NOT NULL, RecurrenceType SMALLINT DEFAULT 0, RecurrenceInterval SMALLINT DEFAULT 0,"
                + " DayOfWeek SMALLINT DEFAULT 0, MonthInterval SMALLINT DEFAULT 0, HasEndDate BOOLEAN DEFAULT FALSE, EndDate TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS TaskReminder (Id INT AUTO_INCREMENT PRIMARY KEY, TaskCode INT NOT NULL,"
                + " UserCode INT NOT NULL, Duration SMALLINT DEFAULT 0, ReminderTime TIMESTAMP, MobileEnabled BOOLEAN DEFAULT FALSE,"
                + " MobileNumber VARCHAR(100), EmailEnabled BOOLEAN DEFAULT FALSE, EmailAddress VARCHAR(200),"
                + " ImEnabled BOOLEAN DEFAULT FALSE, RepeatCount SMALLINT DEFAULT 0, RepeatInterval SMALLINT DEFAULT 0)",
            // the copies of a task held by its assignees
            "CREATE TABLE IF NOT EXISTS TaskRecipient (TaskCode INT NOT NULL, UserCode INT NOT NULL, FolderCode INT DEFAULT 0 NOT NULL,"
                + " SenderName VARCHAR(200), Deleted BOOLEAN DEFAULT FALSE NOT NULL, PRIMARY KEY (TaskCode, UserCode))",
            // the mail / note / contact a task was made from
            "CREATE TABLE IF NOT EXISTS TaskLink (RecordId INT AUTO_INCREMENT PRIMARY KEY, TaskCode INT NOT NULL, UserCode INT NOT NULL,"
                + " ModuleType SMALLINT DEFAULT 2, Kind SMALLINT DEFAULT 0, ItemCode INT DEFAULT 0, OwnerUser INT DEFAULT 0,"
                + " FolderCode INT DEFAULT 0, Flags SMALLINT DEFAULT 0)",
            // files attached to a task (module type 2) or project task (5); Content is base64
            "CREATE TABLE IF NOT EXISTS TaskAttachment (Id INT AUTO_INCREMENT PRIMARY KEY, ModuleType SMALLINT DEFAULT 2 NOT NULL,"
                + " TaskCode INT NOT NULL, UserCode INT NOT NULL, Name VARCHAR(500) NOT NULL, FileSize INT DEFAULT 0, Content CLOB)",
            "CREATE TABLE IF NOT EXISTS MailQueue (CompanyCode INT NOT NULL, Name VARCHAR(200) NOT NULL, PRIMARY KEY (CompanyCode, Name))",
            "CREATE TABLE IF NOT EXISTS Ticket (Id INT AUTO_INCREMENT PRIMARY KEY, CompanyCode INT DEFAULT 1 NOT NULL,"
                + " Number INT DEFAULT 0, RecordType SMALLINT DEFAULT 0, RecordCode INT DEFAULT 0, Status SMALLINT DEFAULT 0,"
                + " RootFolderCode INT DEFAULT 0, FolderCode INT DEFAULT 0, Subject VARCHAR(200), Notes VARCHAR(1000),"
                + " Forward BOOLEAN DEFAULT FALSE, RedirectPath VARCHAR(200), Sender VARCHAR(300), Queue VARCHAR(200),"
                + " OwnerUser INT DEFAULT 0, Assignees VARCHAR(1000), MessageSubject VARCHAR(1000), Body CLOB,"
                + " ReceivedDate TIMESTAMP, OpenedDate TIMESTAMP, ClosedDate TIMESTAMP, DueDate TIMESTAMP, ReplyDate TIMESTAMP,"
                + " ExtraFlags SMALLINT DEFAULT 0, Priority SMALLINT DEFAULT 0, Categories VARCHAR(1000), ContactLinks VARCHAR(4000),"
                + " MsgCode INT DEFAULT 0, MsgUser INT DEFAULT 0, MsgFolder INT DEFAULT 0, PendingFlags SMALLINT DEFAULT 0,"
                + " GroupCode INT DEFAULT 0, ModifiedBy INT DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS TicketMapping (Id INT AUTO_INCREMENT PRIMARY KEY, TicketId INT NOT NULL, UserCode INT NOT NULL,"
                + " ItemType SMALLINT NOT NULL, ItemCode INT NOT NULL, Role SMALLINT DEFAULT 0, PrevItem SMALLINT DEFAULT 0)",
            "CREATE TABLE IF NOT EXISTS ActiveModuleUser (UserCode INT NOT NULL, Module SMALLINT NOT NULL, WatchedUser INT NOT NULL,"
                + " PRIMARY KEY (UserCode, Module, WatchedUser))",
            // store LOCAL or REMOTE
            "CREATE TABLE IF NOT EXISTS UserProperty (UserCode INT NOT NULL, Store VARCHAR(10) NOT NULL, PropKey VARCHAR(200) NOT NULL,"
                + " PropValue VARCHAR(8000), PRIMARY KEY (UserCode, Store, PropKey))",
            "CREATE TABLE IF NOT EXISTS CustomFieldTemplate (Module INT NOT NULL, UserCode INT NOT NULL, Idx INT NOT NULL,"
                + " Template VARCHAR(4000), PRIMARY KEY (Module, UserCode, Idx))",
            // the address book (contacts of a user)
            "CREATE TABLE IF NOT EXISTS Contact (Code INT AUTO_INCREMENT PRIMARY KEY, UserCode INT NOT NULL, Name VARCHAR(200),"
                + " Email VARCHAR(200))",
            // mail the client sent (the browser handler's sendMail)
            "CREATE TABLE IF NOT EXISTS OutgoingMail (Id INT AUTO_INCREMENT PRIMARY KEY, FromUser INT NOT NULL, ToName VARCHAR(200),"
                + " ToAddress VARCHAR(200), Subject VARCHAR(1000), Body CLOB, SentDate TIMESTAMP)",
            "CREATE TABLE IF NOT EXISTS Message (Id INT AUTO_INCREMENT PRIMARY KEY, ToUser INT NOT NULL, FromUser INT NOT NULL,"
                + " Cmd INT NOT NULL, Flags VARCHAR(40), Status VARCHAR(40), Subject VARCHAR(1000), Body CLOB, SentDate TIMESTAMP)",
            // Row T: one row per copy of a live task (the owner's, and each assignee's), 43 columns by
            // position, then HolderFolder, HolderKind (0 owner, 1 assignee), TicketId, SortKey (the
            // dashboard's order), RecipientCodes (the assignees' user codes, comma separated).
            "CREATE OR REPLACE VIEW TaskRow AS SELECT t.Code, t.UserCode, t.ParentCode, t.TaskType, t.Subject,"
                + " t.StartDate, t.DueDate, t.Priority, t.Status, t.Notes, t.AccessType, t.CompletedDate,"
                + " t.CompletedPercentage, t.TotalWork, t.ActualWork, t.TaskRecipients, t.TaskGroupCode, t.CategoryLinks,"
                + " t.ContactLinks, t.CustomFieldValues,"
                + " rc.Id AS RecurrenceId, rc.RecurrenceType, rc.RecurrenceInterval, rc.DayOfWeek, rc.MonthInterval, rc.HasEndDate,"
                + " rc.EndDate AS RecurrenceEndDate,"
                + " rm.Id AS ReminderId, rm.Duration, rm.ReminderTime, rm.MobileEnabled, rm.MobileNumber, rm.EmailEnabled,"
                + " rm.EmailAddress, rm.ImEnabled,"
                + " COALESCE(h.SenderName, su.Name) AS SenderName, h.HolderUser, t.CreatedDate, t.LastModifiedDate,"
                + " t.OnHoldUntilDate, t.BitFlags, rm.RepeatCount, rm.RepeatInterval,"
                + " h.HolderFolder, h.HolderKind,"
                + " (SELECT MIN(m.TicketId) FROM TicketMapping m WHERE m.ItemType = 2 AND m.ItemCode = t.Code) AS TicketId, t.SortKey,"
                + " (SELECT LISTAGG(CAST(p.UserCode AS VARCHAR), ',') WITHIN GROUP (ORDER BY p.UserCode) FROM TaskRecipient p"
                + " WHERE p.TaskCode = t.Code AND p.Deleted = FALSE) AS RecipientCodes"
                + " FROM Task t"
                + " JOIN (SELECT Code AS TaskCode, UserCode AS HolderUser, TaskGroupCode AS HolderFolder, 0 AS HolderKind,"
                + " CAST(NULL AS VARCHAR(200)) AS SenderName FROM Task"
                + " UNION ALL SELECT TaskCode, UserCode, FolderCode, 1, SenderName FROM TaskRecipient WHERE Deleted = FALSE) h"
                + " ON h.TaskCode = t.Code"
                + " LEFT JOIN TaskRecurrence rc ON rc.TaskCode = t.Code"
                + " LEFT JOIN TaskReminder rm ON rm.TaskCode = t.Code"
                + " LEFT JOIN Users su ON su.Code = t.CreatedUserCode"
                + " WHERE t.Deleted = FALSE",
        };
        synchronized (this) {
            try (Statement s = connection.createStatement()) {
                for (String sql : ddl)
                    s.execute(sql);
            }
        }
    }

    private synchronized void runScript(String path) throws SQLException, IOException {
        try (Reader r = Files.newBufferedReader(Paths.get(path), StandardCharsets.UTF_8)) {
            org.h2.tools.RunScript.execute(connection, r);
        }
    }

    /**
     * Move the generated keys past the rows a data script inserted with explicit keys.
     */
    private synchronized void syncKeys() throws SQLException {
        String[][] identities = { { "Users", "Code" }, { "Ticket", "Id" }, { "Message", "Id" }, { "TaskRecurrence", "Id" },
            { "TaskReminder", "Id" }, { "TaskLink", "RecordId" }, { "TicketMapping", "Id" }, { "Contact", "Code" }, { "OutgoingMail", "Id" } };
        try (Statement s = connection.createStatement()) {
            for (String[] t : identities)
                s.execute("ALTER TABLE " + t[0] + " ALTER COLUMN " + t[1] + " RESTART WITH " + (maxOf(t[0], t[1]) + 1));
            s.execute("ALTER SEQUENCE TaskCodeSeq RESTART WITH " + (maxOf("Task", "Code") + 1));
            s.execute("ALTER SEQUENCE FolderCodeSeq RESTART WITH " + (maxOf("Folders", "Code") + 1));
        }
    }

    private int maxOf(String table, String column) throws SQLException {
        return intValue(query("SELECT COALESCE(MAX(" + column + "), 0) FROM " + table).get(0)[0]);
    }

    /** The code of the user with this login, created with its default folders when missing. */
    private synchronized int ensureUser(String login, int companyCode) throws SQLException {
        List<Object[]> rows = query("SELECT Code FROM Users WHERE Login = ?", login);
        int code;
        if (rows.isEmpty())
            code = insert("INSERT INTO Users (Login, Name, FirstName, LastName, AccessType, CompanyCode) VALUES (?, ?, ?, ?, 2, ?)",
                    login, login, login, "", companyCode);
        else
            code = ((Number) rows.get(0)[0]).intValue();
        createDefaultFolders(code);
        return code;
    }

    /** The default (code 0) TASK, ASSIGNEDTASK and PROJECT folders of a user, when missing. */
    private void createDefaultFolders(int userCode) throws SQLException {
        for (String type : new String[] { TASK, ASSIGNEDTASK, PROJECT }) {
            update("MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType)"
                    + " KEY (OwnerUser, RecordType, Code) SELECT ?, 0, ?, 0, ?, 0, 2 FROM DUAL"
                    + " WHERE NOT EXISTS (SELECT 1 FROM Folders WHERE OwnerUser = ? AND RecordType = ? AND Code = 0)",
                    userCode, type, defaultFolderName(type), userCode, type);
        }
    }

    private static String defaultFolderName(String type) {
        switch (type) {
            case ASSIGNEDTASK: return "Assigned Tasks";
            case PROJECT: return "Projects";
            default: return "Tasks";
        }
    }

    // ------------------------------------------------------------------ calls from the pool

    /** A call of the named stored procedure with paramCount parameters. */
    public RemoteProcedureInterface getRemoteProcedure(String name, int paramCount) {
        return new ServerCall(this, name, null, paramCount);
    }

    /** A call of an SQL statement whose values are given as parameters (?). */
    public RemoteProcedureInterface getSqlQuery(String sql) {
        return new ServerCall(this, null, sql, 0);
    }

    List<Object[]> callQuery(String name, Object[] params) throws SQLException {
        return procedures.query(name, params);
    }

    int callUpdate(String name, Object[] params) throws SQLException {
        return procedures.update(name, params);
    }

    int callInsert(String name, Object[] params) throws SQLException {
        return procedures.insert(name, params);
    }

    // ------------------------------------------------------------------ JDBC

    private void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; i < params.length; i++) {
            Object v = params[i];
            if (v instanceof UtcTime)
                ps.setObject(i + 1, LocalDateTime.ofInstant(((UtcTime) v).date.toInstant(), ZoneOffset.UTC));
            else if (v instanceof Date)
                ps.setObject(i + 1, LocalDateTime.ofInstant(((Date) v).toInstant(), ZoneId.systemDefault()));
            else if (v == null)
                ps.setNull(i + 1, Types.NULL);
            else
                ps.setObject(i + 1, v);
        }
    }

    /** Run a SELECT; the rows are copied out (timestamps as LocalDateTime, CLOBs as String). */
    public synchronized List<Object[]> query(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            try (ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                int n = md.getColumnCount();
                List<Object[]> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] row = new Object[n];
                    for (int i = 0; i < n; i++) {
                        int type = md.getColumnType(i + 1);
                        if (type == Types.TIMESTAMP || type == Types.DATE || type == Types.TIMESTAMP_WITH_TIMEZONE)
                            row[i] = rs.getObject(i + 1, LocalDateTime.class);
                        else if (type == Types.CLOB || type == Types.NCLOB)
                            row[i] = rs.getString(i + 1);
                        else
                            row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
                return rows;
            }
        }
    }

    /** Run an INSERT, UPDATE, DELETE or MERGE; the number of rows changed. */
    public synchronized int update(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        }
    }

    /** Run an INSERT; the generated key of the new row (or the row count when there is none). */
    public synchronized int insert(String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = connection.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(ps, params);
            int count = ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                return keys.next() ? keys.getInt(1) : count;
            }
        }
    }

    /** Run statements as one transaction. */
    synchronized <T> T transaction(SqlWork<T> work) throws SQLException {
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.run();
            connection.commit();
            return result;
        }
        catch (SQLException | RuntimeException e) {
            connection.rollback();
            throw e;
        }
        finally {
            connection.setAutoCommit(auto);
        }
    }

    interface SqlWork<T> {
        T run() throws SQLException;
    }

    private static int intValue(Object v) {
        return v == null ? 0 : ((Number) v).intValue();
    }

    private static String text(Object v) {
        return v == null ? null : v.toString();
    }

    // ------------------------------------------------------------------ API for the host stand-in

    /** A user of the directory. */
    public static final class UserRow {
        public final int code;
        public final String login, name, firstName, lastName, email;
        public final int accessType, companyCode;

        UserRow(Object[] r) {
            code = intValue(r[0]);
            login = text(r[1]);
            name = text(r[2]);
            firstName = text(r[3]);
            lastName = text(r[4]);
            email = text(r[5]);
            accessType = intValue(r[6]);
            companyCode = intValue(r[7]);
        }
    }

    /** A folder: per user (TASK, ASSIGNEDTASK, PROJECT; code 0 = default) or a ticket request type (TICKET). */
    public static final class FolderRow {
        public final int ownerUser, code, parentCode, index, accessType;
        public final String recordType, description;

        FolderRow(Object[] r) {
            ownerUser = intValue(r[0]);
            code = intValue(r[1]);
            recordType = text(r[2]);
            parentCode = intValue(r[3]);
            description = text(r[4]);
            index = intValue(r[5]);
            accessType = intValue(r[6]);
        }
    }

    /** A share: ownerUser lets grantee see its module (2 tasks, 5 projects) with accessType (1 read, 2 full). */
    public static final class AccessRow {
        public final int ownerUser, grantee, module, accessType;

        AccessRow(Object[] r) {
            ownerUser = intValue(r[0]);
            grantee = intValue(r[1]);
            module = intValue(r[2]);
            accessType = intValue(r[3]);
        }
    }

    /** A category of a user. */
    public static final class CategoryRow {
        public final String name, color;

        CategoryRow(Object[] r) {
            name = text(r[0]);
            color = text(r[1]);
        }
    }

    /** A stored message. */
    public static final class MessageRow {
        public final int id, toUser, fromUser, cmd;
        public final String flags, status, subject, body;
        public final Date sentDate;

        MessageRow(Object[] r) {
            id = intValue(r[0]);
            toUser = intValue(r[1]);
            fromUser = intValue(r[2]);
            cmd = intValue(r[3]);
            flags = text(r[4]);
            status = text(r[5]);
            subject = text(r[6]);
            body = text(r[7]);
            sentDate = r[8] == null ? null : Date.from(((LocalDateTime) r[8]).atZone(ZoneId.systemDefault()).toInstant());
        }
    }

    private static IllegalStateException failure(SQLException e) {
        return new IllegalStateException("Server database error: " + e.getMessage(), e);
    }

    /** The code of the signed-in user (the uvc.user setting). */
    public int getSignedInUserCode() {
        return signedInUserCode;
    }

    /** All users, by name. */
    public List<UserRow> listUsers() {
        try {
            List<UserRow> users = new ArrayList<>();
            for (Object[] r : query("SELECT Code, Login, Name, FirstName, LastName, Email, AccessType, CompanyCode"
                    + " FROM Users ORDER BY Name, Code"))
                users.add(new UserRow(r));
            return users;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** One user, or null. */
    public UserRow findUser(int userCode) {
        try {
            List<Object[]> rows = query("SELECT Code, Login, Name, FirstName, LastName, Email, AccessType, CompanyCode"
                    + " FROM Users WHERE Code = ?", userCode);
            return rows.isEmpty() ? null : new UserRow(rows.get(0));
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * The folders of one type (TASK, ASSIGNEDTASK, PROJECT, TICKET) that the user may see: the
     * user's own, and those of users who share the module with the user (for TICKET: all request types).
     */
    public List<FolderRow> listFolders(int userCode, String recordType) {
        try {
            List<Object[]> rows;
            if (TICKET.equals(recordType))
                rows = query("SELECT OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType FROM Folders"
                        + " WHERE RecordType = ? ORDER BY ParentCode, Idx, Code", recordType);
            else
                rows = query("SELECT f.OwnerUser, f.Code, f.RecordType, f.ParentCode, f.Description, f.Idx,"
                        + " CASE WHEN f.OwnerUser = ? THEN f.AccessType ELSE a.AccessType END FROM Folders f"
                        + " LEFT JOIN UserAccess a ON a.OwnerUser = f.OwnerUser AND a.Grantee = ?"
                        + " AND a.Module = CASE WHEN f.RecordType = 'PROJECT' THEN 5 ELSE 2 END"
                        + " WHERE f.RecordType = ? AND (f.OwnerUser = ? OR a.Grantee IS NOT NULL)"
                        + " ORDER BY f.OwnerUser, f.Idx, f.Code", userCode, userCode, recordType, userCode);
            List<FolderRow> folders = new ArrayList<>();
            for (Object[] r : rows)
                folders.add(new FolderRow(r));
            return folders;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Add a folder of a user; the server gives its code. */
    public int addFolder(int ownerUser, String recordType, int parentCode, String description, int index) {
        try {
            int code = ((Number) query("SELECT NEXT VALUE FOR FolderCodeSeq").get(0)[0]).intValue();
            update("INSERT INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType)"
                    + " VALUES (?, ?, ?, ?, ?, ?, 2)", ownerUser, code, recordType, parentCode, description, index);
            return code;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Rename or re-order an existing folder (code 0 = the user's default folder of that type); false if none. */
    public boolean updateFolder(int ownerUser, String recordType, int code, String description, int index) {
        try {
            return update("UPDATE Folders SET Description = ?, Idx = ? WHERE OwnerUser = ? AND RecordType = ? AND Code = ?",
                    description, index, ownerUser, recordType, code) > 0;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Who shares the module (2 tasks, 5 projects) with the user. */
    public List<AccessRow> listAccess(int grantee, int module) {
        try {
            List<AccessRow> list = new ArrayList<>();
            for (Object[] r : query("SELECT OwnerUser, Grantee, Module, AccessType FROM UserAccess WHERE Grantee = ? AND Module = ?"
                    + " ORDER BY OwnerUser", grantee, module))
                list.add(new AccessRow(r));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Share (accessType 1 or 2) or unshare (0) the owner's module with a grantee. */
    public void setAccess(int ownerUser, int grantee, int module, int accessType) {
        try {
            if (accessType == 0)
                update("DELETE FROM UserAccess WHERE OwnerUser = ? AND Grantee = ? AND Module = ?", ownerUser, grantee, module);
            else
                update("MERGE INTO UserAccess (OwnerUser, Grantee, Module, AccessType) KEY (OwnerUser, Grantee, Module)"
                        + " VALUES (?, ?, ?, ?)", ownerUser, grantee, module, accessType);
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The categories of a user, by name. */
    public List<CategoryRow> listCategories(int userCode) {
        try {
            List<CategoryRow> list = new ArrayList<>();
            for (Object[] r : query("SELECT Name, Color FROM Categories WHERE UserCode = ? ORDER BY Name", userCode))
                list.add(new CategoryRow(r));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The properties of a user in a store ("LOCAL" or "REMOTE"), by key. */
    public Map<String, String> getProperties(int userCode, String store) {
        try {
            Map<String, String> map = new LinkedHashMap<>();
            for (Object[] r : query("SELECT PropKey, PropValue FROM UserProperty WHERE UserCode = ? AND Store = ? ORDER BY PropKey",
                    userCode, store))
                map.put(text(r[0]), text(r[1]));
            return map;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Store one property of a user (null value removes it). */
    public void setProperty(int userCode, String store, String key, String value) {
        try {
            if (value == null)
                update("DELETE FROM UserProperty WHERE UserCode = ? AND Store = ? AND PropKey = ?", userCode, store, key);
            else
                update("MERGE INTO UserProperty (UserCode, Store, PropKey, PropValue) KEY (UserCode, Store, PropKey)"
                        + " VALUES (?, ?, ?, ?)", userCode, store, key, value);
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The ticket queues (mailbox names) of a company, by name. */
    public List<String> listMailQueues(int companyCode) {
        try {
            List<String> list = new ArrayList<>();
            for (Object[] r : query("SELECT Name FROM MailQueue WHERE CompanyCode = ? ORDER BY Name", companyCode))
                list.add(text(r[0]));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /**
     * The mail message (sender, subject, body) that a user's mail folder holds under a code, or
     * null: the e-mail a ticket was filed from.
     */
    public String[] findMailMessage(int mailUser, int folderCode, int messageCode) {
        try {
            List<Object[]> rows = query("SELECT Sender, MessageSubject, Body FROM Ticket WHERE MsgUser = ? AND MsgFolder = ?"
                    + " AND MsgCode = ?", mailUser, folderCode, messageCode);
            if (rows.isEmpty())
                return null;
            Object[] r = rows.get(0);
            return new String[] { text(r[0]), text(r[1]), text(r[2]) };
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The custom-field templates of a module (1 task, 5 project) and owner, in order. */
    public String[] getCustomFieldTemplates(int module, int userCode) {
        try {
            List<Object[]> rows = query("SELECT Template FROM CustomFieldTemplate WHERE Module = ? AND UserCode = ? ORDER BY Idx",
                    module, userCode);
            String[] templates = new String[rows.size()];
            for (int i = 0; i < templates.length; i++)
                templates[i] = text(rows.get(i)[0]);
            return templates;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Store a message (messenger command 120 and the like); its id. */
    public int saveMessage(int toUser, int fromUser, int cmd, String flags, String status, String subject, String body) {
        try {
            return insert("INSERT INTO Message (ToUser, FromUser, Cmd, Flags, Status, Subject, Body, SentDate)"
                    + " VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", toUser, fromUser, cmd, flags, status, subject, body);
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The messages stored for a user, oldest first. */
    public List<MessageRow> listMessages(int toUser) {
        try {
            List<MessageRow> list = new ArrayList<>();
            for (Object[] r : query("SELECT Id, ToUser, FromUser, Cmd, Flags, Status, Subject, Body, SentDate FROM Message"
                    + " WHERE ToUser = ? ORDER BY Id", toUser))
                list.add(new MessageRow(r));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** A contact of a user's address book. */
    public static final class ContactRow {
        public final int code, userCode;
        public final String name, email;

        ContactRow(Object[] r) {
            code = intValue(r[0]);
            userCode = intValue(r[1]);
            name = text(r[2]);
            email = text(r[3]);
        }
    }

    /** A mail the client sent. */
    public static final class MailRow {
        public final int id, fromUser;
        public final String toName, toAddress, subject, body;

        MailRow(Object[] r) {
            id = intValue(r[0]);
            fromUser = intValue(r[1]);
            toName = text(r[2]);
            toAddress = text(r[3]);
            subject = text(r[4]);
            body = text(r[5]);
        }
    }

    /** The contacts of the user with this e-mail address (case ignored), by name. */
    public List<ContactRow> findContactsByEmail(int userCode, String email) {
        try {
            List<ContactRow> list = new ArrayList<>();
            for (Object[] r : query("SELECT Code, UserCode, Name, Email FROM Contact WHERE UserCode = ? AND LOWER(Email) = LOWER(?)"
                    + " ORDER BY Name, Code", userCode, email))
                list.add(new ContactRow(r));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** Record a mail the client sent; its id. */
    public int saveOutgoingMail(int fromUser, String toName, String toAddress, String subject, String body) {
        try {
            return insert("INSERT INTO OutgoingMail (FromUser, ToName, ToAddress, Subject, Body, SentDate)"
                    + " VALUES (?, ?, ?, ?, ?, CURRENT_TIMESTAMP)", fromUser, toName, toAddress, subject, body);
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The mail sent by a user, oldest first. */
    public List<MailRow> listOutgoingMail(int fromUser) {
        try {
            List<MailRow> list = new ArrayList<>();
            for (Object[] r : query("SELECT Id, FromUser, ToName, ToAddress, Subject, Body FROM OutgoingMail WHERE FromUser = ?"
                    + " ORDER BY Id", fromUser))
                list.add(new MailRow(r));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }

    /** The users whose changes a user watches in a module (set by GV_UpdateActiveModuleUsers_470). */
    public List<Integer> getWatchedUsers(int userCode, int module) {
        try {
            List<Integer> list = new ArrayList<>();
            for (Object[] r : query("SELECT WatchedUser FROM ActiveModuleUser WHERE UserCode = ? AND Module = ? ORDER BY WatchedUser",
                    userCode, module))
                list.add(intValue(r[0]));
            return list;
        }
        catch (SQLException e) {
            throw failure(e);
        }
    }
}
