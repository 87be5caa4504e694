package common.list;

import com.uvc.core.AbstractApplication;
import com.uvc.data.UserInfoData;
import common.ColumnDescriptor;

/**
 * The columns a table of one module (1 = tasks) offers to its header and search views.
 */
public abstract class TaskTableBase {
    protected final int moduleType;
    protected final AbstractApplication application;
    /** The users whose items the table shows (the people a criterion on this table can name). */
    protected UserInfoData[] users = new UserInfoData[0];

    protected TaskTableBase(int moduleType, AbstractApplication application) {
        this.moduleType = moduleType;
        this.application = application;
    }

    public abstract ColumnDescriptor[] getColumns();

    public void setUsers(UserInfoData[] users) {
        // Kept as given: a null replaces the empty default.
        this.users = users;
    }
}
