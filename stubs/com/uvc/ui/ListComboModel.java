// Stand-in for the host framework (com.uvc): a combo box model over an array or a list.
package com.uvc.ui;

import java.util.Collection;
import javax.swing.DefaultComboBoxModel;

public class ListComboModel extends DefaultComboBoxModel {

    /** The items, the first one selected. */
    public ListComboModel(Object[] items) {
        this(items, true);
    }

    /** @param selectFirst select the first item (otherwise none is selected) */
    public ListComboModel(Object[] items, boolean selectFirst) {
        super(items);
        if (!selectFirst) {
            setSelectedItem(null);
        }
    }

    /** The items of the collection, in its order, the first one selected. */
    public ListComboModel(Collection<?> items) {
        this(items.toArray(), true);
    }
}
