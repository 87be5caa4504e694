package common;

import com.uvc.core.AbstractApplication;
import com.uvc.ui.model.DataSource;

/**
 * Base of a module that shows the items of its data sources in the host application.
 */
public abstract class ModuleBase {
    protected final DataSource[] dataSources;
    protected final AbstractApplication host;
    protected final int moduleType;
    /**
     * Stays false until setInitCheck is called.
     */
    private boolean initCheck;

    /**
     * The array is kept as given, so later changes to it are seen by the module.
     */
    protected ModuleBase(DataSource[] dataSources, AbstractApplication host, int moduleType) {
        this.dataSources = dataSources;
        this.host = host;
        this.moduleType = moduleType;
    }

    /** Whether the module checks its data sources when it is initialized. */
    protected void setInitCheck(boolean check) {
        this.initCheck = check;
    }

    protected boolean isInitCheck() {
        return initCheck;
    }
}
