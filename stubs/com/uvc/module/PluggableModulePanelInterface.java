// Stand-in for the host framework (com.uvc): the titles and icons of a module's panel.
package com.uvc.module;

public interface PluggableModulePanelInterface {

    enum TitleAndIconType { DUALVIEW, LARGE, MEDIUM, MINIVIEW, SPCIALVIEW, TABVIEW }
}
