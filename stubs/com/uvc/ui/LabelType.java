// Stand-in for the host framework (com.uvc): kinds of status labels.
package com.uvc.ui;

public enum LabelType {
    STATUS
}
