// Stand-in for the host framework (com.uvc): the base class of a pluggable module that shows a panel.
package com.uvc.module;

import javax.swing.JPanel;

public abstract class AbstractPanelPluggableModule extends JPanel implements PluggableModuleInterface {
}
