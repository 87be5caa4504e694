// Stand-in for the host framework (com.uvc): styles of toolbar buttons.
package com.uvc.ui.buttons;

public enum ButtonStyle {
    DEFAULT
}
