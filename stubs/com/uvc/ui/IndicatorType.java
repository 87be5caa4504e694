// Stand-in for the host framework (com.uvc): sizes of busy indicators.
package com.uvc.ui;

public enum IndicatorType {
    SMALL
}
