-- Test data of TaskItemJobsTest: the users and folders only the server side creates. The signed-in
-- user "user" (code 1) has a second task folder "Errands" (5); Bob (2) shares his tasks with "user"
-- (module 2, full access); "user" has the categories Garden and Work. The tasks themselves are stored by the test through TaskQuery.saveTask.
MERGE INTO Users (Code, Login, Name, FirstName, LastName, Email, CompanyCode) KEY (Code) VALUES
 (1, 'user', 'Ann User', 'Ann', 'User', 'ann@example.com', 1),
 (2, 'bob', 'Bob Smith', 'Bob', 'Smith', 'bob@example.com', 1);
MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType) KEY (OwnerUser, RecordType, Code) VALUES
 (1, 5, 'TASK', 0, 'Errands', 1, 2),
 (2, 0, 'TASK', 0, 'Tasks', 0, 2), (2, 0, 'ASSIGNEDTASK', 0, 'Assigned Tasks', 0, 2), (2, 0, 'PROJECT', 0, 'Projects', 0, 2);
MERGE INTO UserAccess (OwnerUser, Grantee, Module, AccessType) KEY (OwnerUser, Grantee, Module) VALUES (2, 1, 2, 2);
MERGE INTO Categories (UserCode, Name, Color) KEY (UserCode, Name) VALUES (1, 'Garden', '#00AA00'), (1, 'Work', '#0000CC');
