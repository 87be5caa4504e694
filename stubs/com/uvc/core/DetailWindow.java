// Stand-in for the host framework (com.uvc): the window in which the host shows an item's detail panel.
package com.uvc.core;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.WindowConstants;

import com.uvc.data.ModuleActionComponentData;
import com.uvc.module.AbstractDetailPanel;
import com.uvc.module.ModuleActionComponentInterface.ParentType;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.widgets.resources.FramePosition;

public class DetailWindow extends JFrame implements WindowInterface {

    private final Frame parent;
    private final AbstractDetailPanel panel;
    private final FramePosition position;
    private final JToolBar toolbar = new JToolBar();

    public DetailWindow(Frame parent, AbstractDetailPanel panel, FramePosition position) {
        this.parent = parent;
        this.panel = panel;
        this.position = position;
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        toolbar.setFloatable(false);
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(toolbar, BorderLayout.NORTH);
        getContentPane().add(panel, BorderLayout.CENTER);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                doClose(true);
            }
        });
        if (position != null)
            position.addWindow(this);
        panel.initialize(this, parent);
        pack();
        setLocationRelativeTo(parent);
    }

    public AbstractDetailPanel getDetailPanel() {
        return panel;
    }

    public void doClose(boolean check) {
        if (check && panel.isModified(0)) {
            int answer = JOptionPane.showConfirmDialog(this,
                    LocaleUtils.getString("Resources/MainPackage/LocaleInfo", "Save_changes?"), getTitle(),
                    JOptionPane.YES_NO_CANCEL_OPTION);
            if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
                return;
            if (answer == JOptionPane.YES_OPTION) {
                // The panel saves and closes the window itself.
                panel.doOk(true);
                return;
            }
        }
        if (position != null)
            position.removeWindow(this);
        dispose();
    }

    public void activate() {
        if (getExtendedState() == Frame.ICONIFIED)
            setExtendedState(Frame.NORMAL);
        toFront();
        requestFocus();
    }

    public void setupWindowLocation(boolean pack, int offset) {
        if (pack)
            pack();
        Frame owner = parent;
        setLocationRelativeTo(owner);
        if (offset != 0)
            setLocation(getX() + offset, getY() + offset);
    }

    public void setMenuItems(ModuleActionComponentData[] items) {
        JMenuBar bar = new JMenuBar();
        for (ModuleActionComponentData item : items) {
            if (item != null && item.getComponent() != null && item.getParentID() == ParentType.MENUBAR)
                bar.add(item.getComponent());
        }
        setJMenuBar(bar);
        revalidate();
    }

    public void setToolbarItems(ModuleActionComponentData[] items) {
        toolbar.removeAll();
        for (ModuleActionComponentData item : items) {
            Component c = item == null ? null : item.getComponent();
            if (c != null)
                toolbar.add(c);
        }
        toolbar.revalidate();
        toolbar.repaint();
    }
}
