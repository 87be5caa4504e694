package common.list;

import com.uvc.core.AbstractApplication;
import common.ColumnDescriptor;

/**
 * The columns a table of one module (1 = tasks) offers to its header and search views.
 */
public abstract class TaskTableBase {
    protected final int moduleType;
    protected final AbstractApplication application;

    protected TaskTableBase(int moduleType, AbstractApplication application) {
        this.moduleType = moduleType;
        this.application = application;
    }

    public abstract ColumnDescriptor[] getColumns();
}
