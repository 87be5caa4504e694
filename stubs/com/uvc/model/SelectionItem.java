// Stand-in for the host framework (com.uvc): a selectable entry of a list or tree, identified by its key.
package com.uvc.model;

public class SelectionItem {

    /** The key the selection is stored and searched by. */
    public final String key;

    /** The text shown. */
    public final String text;

    public SelectionItem(String key, String text) {
        this.key = key;
        this.text = text;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof SelectionItem && String.valueOf(key).equals(String.valueOf(((SelectionItem) o).key));
    }

    @Override
    public int hashCode() {
        return String.valueOf(key).hashCode();
    }

    @Override
    public String toString() {
        return text != null ? text : String.valueOf(key);
    }
}
