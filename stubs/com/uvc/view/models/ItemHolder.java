// Stand-in for the host framework (com.uvc): what holds an item's view state (e.g. its cell) in a view model.
package com.uvc.view.models;

public interface ItemHolder {
}
