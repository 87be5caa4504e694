-- Test data of PreferencesTest: the signed-in user "user" (code 1) has a task folder "Old projects"
-- (code 500, full access for those it is shared with) holding two tasks.
MERGE INTO Users (Code, Login, Name, FirstName, LastName, Email, CompanyCode) KEY (Code) VALUES
 (1, 'user', 'Ann User', 'Ann', 'User', 'ann@example.com', 1);
MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType) KEY (OwnerUser, RecordType, Code) VALUES
 (1, 500, 'TASK', 0, 'Old projects', 0, 2);
INSERT INTO Task (Code, UserCode, TaskType, Subject, Status, TaskGroupCode, CreatedDate, LastModifiedDate) VALUES
 (9001, 1, 0, 'Archive the plans', 0, 500, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP),
 (9002, 1, 0, 'Sort the invoices', 0, 500, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP);
