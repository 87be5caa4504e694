// Stand-in for the host framework (com.uvc): styles of link buttons in the link panels.
package com.uvc.ui.links;

public enum LinkStyle {
    USER
}
