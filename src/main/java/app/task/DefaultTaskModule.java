package app.task;

import com.uvc.core.AbstractApplication;

/**
 * Default task module.
 */
class DefaultTaskModule extends common.ModuleBase {
  /**
   * DefaultTaskModule Constructor.
   * @param aData DataSource[]
   * @param aHost AbstractApplication
   */
  DefaultTaskModule(com.uvc.ui.model.DataSource[] aData, AbstractApplication aHost) {
    // Passes the value 1 to the base module along with the data sources and host application.
    super(aData, aHost, 1);
    setInitCheck(true);
  }

}
