// Stand-in for the host framework (com.uvc): the Window menu of a host window.
package com.uvc.services;

import javax.swing.JMenu;

public interface WindowMenuInterface {

    JMenu getWindowMenu();
}
