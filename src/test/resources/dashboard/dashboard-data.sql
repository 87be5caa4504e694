-- Test data of DashboardTest: the signed-in user "user" (code 1, created by the server with its
-- default folders) gets a second task folder "Home" (code 7). The tasks are stored by the test.
MERGE INTO Users (Code, Login, Name, FirstName, LastName, Email, CompanyCode) KEY (Code) VALUES
 (1, 'user', 'Ann User', 'Ann', 'User', 'ann@example.com', 1);
MERGE INTO Folders (OwnerUser, Code, RecordType, ParentCode, Description, Idx, AccessType) KEY (OwnerUser, RecordType, Code) VALUES
 (1, 7, 'TASK', 0, 'Home', 1, 2);
