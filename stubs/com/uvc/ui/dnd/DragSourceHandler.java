// Stand-in for the host framework (com.uvc): base of drag sources: starts a drag of the subclass (a Transferable) and draws its drag image.
package com.uvc.ui.dnd;

import com.uvc.core.AbstractApplication;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceContext;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DragSourceMotionListener;
import javax.swing.JComponent;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/** Subclasses implement Transferable; the drag carries the subclass object itself. */
public abstract class DragSourceHandler implements DragSourceListener, DragSourceMotionListener {

    private final AbstractApplication host;
    private DragSourceContext context;
    private JRootPane imagePane;
    private Component savedGlassPane;
    private ImageLayer imageLayer;

    /** @param host the application the drag belongs to */
    protected DragSourceHandler(AbstractApplication host) {
        this.host = host;
    }

    /**
     * Starts the drag; until it ends, this is the host's drag object (drop targets ask the host for it).
     * @param source      the component the drag starts from
     * @param image       picture shown under the mouse, may be null
     * @param origin      where the drag started, in source's coordinates
     * @param imageOffset offset of the picture from the mouse, null to centre it on the mouse
     * @param glassParent the root pane over which the picture is drawn when the platform cannot draw it
     */
    public void startDrag(DragGestureEvent dge, Component source, Image image, Point origin, Point imageOffset,
                          Component glassParent) {
        Point offset = imageOffset;
        if (offset == null && image != null) {
            offset = new Point(-image.getWidth(null) / 2, -image.getHeight(null) / 2);
        }
        Cursor cursor = DragSource.DefaultMoveDrop;
        host.setDragObject(this);
        if (image != null && DragSource.isDragImageSupported()) {
            dge.startDrag(cursor, image, offset, (Transferable) this, this);
        } else {
            if (image != null && glassParent instanceof JRootPane) {
                imagePane = (JRootPane) glassParent;
                savedGlassPane = imagePane.getGlassPane();
                imageLayer = new ImageLayer(image, offset);
                imagePane.setGlassPane(imageLayer);
                imageLayer.setVisible(true);
                Point p = SwingUtilities.convertPoint(source, origin, imagePane);
                imageLayer.moveTo(p);
            }
            dge.startDrag(cursor, (Transferable) this, this);
        }
        dge.getDragSource().addDragSourceMotionListener(this);
    }

    /** Shows cursor (e.g. DragSource.DefaultCopyDrop) for the drop the mouse is over. */
    public void setDropAction(Cursor cursor) {
        if (context != null) {
            context.setCursor(cursor);
        }
    }

    @Override
    public void dragEnter(DragSourceDragEvent dsde) {
        context = dsde.getDragSourceContext();
    }

    @Override
    public void dragOver(DragSourceDragEvent dsde) {
        context = dsde.getDragSourceContext();
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent dsde) {
        context = dsde.getDragSourceContext();
    }

    @Override
    public void dragExit(DragSourceEvent dse) {
    }

    @Override
    public void dragMouseMoved(DragSourceDragEvent dsde) {
        if (imageLayer != null) {
            Point p = dsde.getLocation();
            SwingUtilities.convertPointFromScreen(p, imagePane);
            imageLayer.moveTo(p);
        }
    }

    /** The drag has ended (dropped or cancelled); subclasses reset their drag state after calling this. */
    @Override
    public void dragDropEnd(DragSourceDropEvent dsde) {
        dsde.getDragSourceContext().getDragSource().removeDragSourceMotionListener(this);
        if (imagePane != null) {
            imageLayer.setVisible(false);
            imagePane.setGlassPane(savedGlassPane);
            imagePane = null;
            imageLayer = null;
        }
        context = null;
        host.setDragObject(null);
    }

    /** Glass pane that draws the drag image at the mouse. */
    private static final class ImageLayer extends JComponent {
        private final Image image;
        private final Point offset;
        private Point at;

        ImageLayer(Image image, Point offset) {
            this.image = image;
            this.offset = offset;
            setOpaque(false);
        }

        void moveTo(Point p) {
            at = p;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g) {
            if (at != null) {
                g.drawImage(image, at.x + offset.x, at.y + offset.y, null);
            }
        }
    }
}
