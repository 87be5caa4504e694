// Stand-in for the host framework (com.uvc): kinds of busy icons of the component factory.
package com.uvc.ui;

public enum IconType {
    BUSY, LOADING, SPINNER
}
