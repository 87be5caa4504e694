// Stand-in for the host framework (com.uvc): styles of link buttons.
package com.uvc.widgets.controls;

public enum LinkButtonStyle {
    DEFAULT
}
