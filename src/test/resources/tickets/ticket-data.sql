-- Test data of TicketModuleTest: two queues (support, sales) of company 1 and six tickets.
-- Today's tickets are received at midnight, so the module's default week range always holds them;
-- the older ones are 8 to 12 days old, so only an explicit date range reaches them.
MERGE INTO Users (Code, Login, Name, Email, CompanyCode) KEY (Code) VALUES (1, 'bob', 'Bob Smith', 'bob@example.com', 1),
 (2, 'user', 'Test User', 'user@example.com', 1);
MERGE INTO MailQueue (CompanyCode, Name) KEY (CompanyCode, Name) VALUES (1, 'support'), (1, 'sales');
MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx) KEY (OwnerUser, RecordType, Code)
 VALUES (0, 10, 'TICKET', 0, 'Hardware', 0), (0, 11, 'TICKET', 10, 'Printer', 0);
-- the task of the signed-in user (2) that ticket 2001 was turned into
MERGE INTO Task (Code, UserCode, TaskType, Subject, StartDate, Priority, Status, CreatedUserCode, TaskGroupCode, CreatedDate, LastModifiedDate)
 KEY (Code) VALUES (500, 2, 0, 'Quote for Dan', CURRENT_TIMESTAMP, 1, 0, 1, 0, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
MERGE INTO Ticket (Id, CompanyCode, Number, Status, FolderCode, RootFolderCode, Sender, Queue, OwnerUser, Priority,
 ReceivedDate, OpenedDate, ReplyDate, ClosedDate, Forward, RedirectPath, PendingFlags, Body, MessageSubject) KEY (Id) VALUES
 (1, 1, 1001, 0, 11, 10, 'Carol <carol@example.com>', 'support', 1, 1,
  CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, NULL, FALSE, NULL, 0, 'My printer is broken', 'Printer'),
 (2, 1, 1002, 0, 0, 0, 'Carol <carol@example.com>', 'support', 1, 5,
  DATEADD('DAY', -10, CURRENT_TIMESTAMP), DATEADD('DAY', -10, CURRENT_TIMESTAMP), NULL, NULL, FALSE, NULL, 0, 'Still waiting', 'Login'),
 (3, 1, 1003, 1, 0, 0, 'Frank <frank@example.com>', 'support', 1, 1,
  DATEADD('DAY', -9, CURRENT_TIMESTAMP), DATEADD('DAY', -9, CURRENT_TIMESTAMP), DATEADD('DAY', -7, CURRENT_TIMESTAMP),
  DATEADD('DAY', -8, CURRENT_TIMESTAMP), FALSE, NULL, 0, 'Reset my password', 'Password'),
 (4, 1, 1004, 1, 0, 0, 'Carol <carol@example.com>', 'support', 1, 1,
  CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, CURRENT_TIMESTAMP, FALSE, NULL, 0, 'Thanks', 'Thanks'),
 (5, 1, 2001, 0, 0, 0, 'Dan <dan@example.com>', 'sales', 1, 1,
  CAST(CURRENT_DATE AS TIMESTAMP), CAST(CURRENT_DATE AS TIMESTAMP), NULL, NULL, TRUE, 'billing', 0, 'Quote please', 'Quote'),
 (6, 1, 2003, 0, 0, 0, 'Erin <erin@example.com>', 'sales', 1, 1,
  DATEADD('DAY', -12, CURRENT_TIMESTAMP), DATEADD('DAY', -12, CURRENT_TIMESTAMP), DATEADD('HOUR', -286, CURRENT_TIMESTAMP),
  NULL, FALSE, NULL, 32, 'Order status', 'Order');
MERGE INTO TicketMapping (Id, TicketId, UserCode, ItemType, ItemCode, Role, PrevItem) KEY (Id) VALUES (1, 5, 2, 2, 500, 0, 0);
UPDATE Ticket SET Subject = 'Check the printer' WHERE Id = 1;
-- each ticket's e-mail: the message numbered as the ticket in folder 1 of the signed-in user's mail
UPDATE Ticket SET MsgUser = 2, MsgFolder = 1, MsgCode = Number;
