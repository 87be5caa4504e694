-- Test data of PrintJobsTest: the signed-in user (1, Ann) and Bob (2), who shares his tasks with her;
-- two ticket queues (support, sales) with tickets received today. Tasks are stored by the test.
MERGE INTO Users (Code, Login, Name, FirstName, LastName, Email, CompanyCode) KEY (Code) VALUES
 (1, 'user', 'Ann User', 'Ann', 'User', 'ann@example.com', 1),
 (2, 'bob', 'Bob Smith', 'Bob', 'Smith', 'bob@example.com', 1);
MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType) KEY (OwnerUser, RecordType, Code) VALUES
 (2, 0, 'TASK', 0, 'Tasks', 0, 2), (2, 0, 'ASSIGNEDTASK', 0, 'Assigned Tasks', 0, 2), (2, 0, 'PROJECT', 0, 'Projects', 0, 2);
MERGE INTO UserAccess (OwnerUser, Grantee, Module, AccessType) KEY (OwnerUser, Grantee, Module) VALUES (2, 1, 2, 2);
-- Tickets received today (midnight): support 1001 open, 1002 open and escalated (priority 5), 1003 closed;
-- sales 2001 open and redirected, 2002 open.
MERGE INTO MailQueue (CompanyCode, Name) KEY (CompanyCode, Name) VALUES (1, 'support'), (1, 'sales');
MERGE INTO Ticket (Id, CompanyCode, Number, Status, Sender, Queue, OwnerUser, Priority, ReceivedDate, OpenedDate, ClosedDate,
 Forward, PendingFlags) KEY (Id) VALUES
 (1, 1, 1001, 0, 'Carol <carol@example.com>', 'support', 1, 1, CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, FALSE, 0),
 (2, 1, 1002, 0, 'Carol <carol@example.com>', 'support', 1, 5, CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, FALSE, 0),
 (3, 1, 1003, 1, 'Frank <frank@example.com>', 'support', 1, 1, CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), CURRENT_TIMESTAMP, FALSE, 0),
 (4, 1, 2001, 0, 'Dan <dan@example.com>', 'sales', 1, 1, CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, TRUE, 0),
 (5, 1, 2002, 0, 'Erin <erin@example.com>', 'sales', 1, 1, CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, FALSE, 0);
