// Stand-in for the host framework (com.uvc): a data source the host hands to a module.
package com.uvc.ui.model;

public interface DataSource {
}
