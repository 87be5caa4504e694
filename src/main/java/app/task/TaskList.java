/*
 * Lists dashboard tasks and lets the selected task be dragged to a new position, with animated
 * gaps. During a drag, dragOver works out an insertion index and selectIndex animates a gap that
 * opens there with a marker icon. animateRemoval instead slides the following rows up, and the
 * cell is then removed from the model. The fields pendingIndex, dropIndex, expanding, removing and
 * animationFraction are shared between these methods, the animator callbacks and paintComponent.
 * paintComponent draws the list in two clipped passes, with the rows below the gap shifted. On a
 * drop, a new sortKey is computed from the neighbouring rows and handed to the controller.
 */
package app.task;

import common.items.TaskItem;
import com.uvc.animation.AnimationListener;
import com.uvc.animation.Animator;
import com.uvc.animation.Interpolation;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.cells.CellRendererBase;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.ui.icons.MarkerIcon;
import com.uvc.ui.image.ImageUtils;
import com.uvc.ui.list.ThemedList;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.SystemUtils;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragGestureRecognizer;
import java.awt.dnd.DragSource;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.Random;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;

import common.item.BaseItem;

class TaskList extends ThemedList implements AnimationListener, DragGestureListener, DropTargetListener {

	private float animationFraction = 1.0f;
	private Animator animator = null;
	/**
	 * pendingIndex is the index where a gap is currently drawn, and dropIndex is the latest
	 * target; each is -1 when there is none. drop refuses to act while dropIndex is -1.
	 */
	int pendingIndex = -1;
	int dropIndex = -1;
	private final Color panelColor = new Color(240, 240, 240);
	private final Color textColor = new Color(224, 224, 224);
	private final Font emptyFont;
	/**
	 * expanding is true while a gap opens and false while it closes; removing switches both the
	 * animation and paintComponent to the slide-up removal mode.
	 */
	private boolean expanding = true;
	private boolean removing;
	private TaskListCell removedItem;
	
	private MarkerIcon dropIcon = null;
	private Dimension labelSize = new Dimension();
	
	final DashboardTaskView owner;
	
	TaskList(DashboardTaskView owner) {
		super(false);
		this.owner = owner;
		
		setFixedRows(true);
		
		setBackground(panelColor);
		setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		
		emptyFont = new Font("Arial", Font.BOLD, 32);
		
		DragGestureRecognizer recognizer = DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(
				this, DnDConstants.ACTION_MOVE, this);
		
		setThemed(true);

    if (recognizer != null)
    	recognizer.setSourceActions(recognizer.getSourceActions() & ~4);
		
		// Registering the list as its own drop target routes drags over it to dragEnter, dragOver,
		// dragExit and drop below.
		new DropTarget(this, this);
	}

	@Override
	public String getToolTipText(MouseEvent event) {
		if (event != null) {
			Point p = event.getPoint();
			
			int index = locationToIndex(p);
			if(index != -1) {
				
				Rectangle r = getCellBounds(index, index);
				if (r != null) {
					if(r.contains(p.x, p.y)) {
						
						TaskListCell item = (TaskListCell)getModel().getElementAt(index);
						
						// Over the status area of a writable task, the tooltip offers to mark the
						// task completed, or shows nothing if it is already checked. Anywhere else
						// on the row, it shows the task's HTML summary with its start date
						// formatted by the controller.
						if (isInStatusArea(p) && !((TaskItem)item.getTaskItem()).isReadOnly()) {
							if (!item.isChecked())
								return (LocaleUtils.getString("Resources/Task/LocaleInfo", "MarkTaskCompleted"));
							
							return null;
						}
						
						TaskItem task = ((TaskItem)item.getTaskItem());
						return task.toHtml(null, owner.controller.formatDateTime(task.getStartDate(), task.getTimeZone()), 0, true);
					}
				}
			}
		}
		
		return super.getToolTipText();
	}
	
	protected CellRendererBase createCellRenderer() {
		return (new TaskCellRenderer(owner));
	}
	
	public void dragGestureRecognized(DragGestureEvent dge) {
		Point dragOrigin = dge.getDragOrigin();
		int index = indexAt(dragOrigin);
		// The dragged item is taken from the owner's selection rather than from the pressed row,
		// so a drag may only start on the selected row.
		if (getSelectedIndex() != index)
			return;
		
		BaseItem item = owner.getSelectedTask();
		if (item != null && !item.isReadOnly() && item.isMovable()) {
			String text = item.getTitle();
			// An empty title is replaced with a generic caption so that the drag image is not
			// blank.
			if (text.length() == 0)
				text = LocaleUtils.getString("Resources/Task/LocaleInfo", "Move_selected_task");
			
			JLabel label = new JLabel();
			label.setText(text);
			label.setIcon((Icon)owner.controller.taskIcons.get("TaskIcon"));
			label.setSize(label.getPreferredSize());
			
			BufferedImage image = ImageUtils.createDragImage(label, UIManager.getColor("Table.selectionBackground"), 0.5f);
			
			// The target is cleared so that a stale index from an earlier drag cannot be dropped
			// on.
			dropIndex = -1;
			TransferableItems trans = new TransferableItems(owner.session, new BaseItem[] {item}, this);
			trans.startDrag(dge, this, image, dragOrigin, null, owner.session.getDesktopExtensions().getGlassPaneParent(this));
		}
	}
	
	public void dragEnter(DropTargetDragEvent dtde) {
		dragOver(dtde);
	}
	
	public void dragOver(DropTargetDragEvent dtde) {
		if (!(owner.session.getDragObject() instanceof TransferableItems)) {
			dtde.rejectDrag();
			return;
		}

		boolean copy = (dtde.getDropAction() == DnDConstants.ACTION_COPY);
		TransferableItems trans = (TransferableItems)owner.session.getDragObject();
		
		Point p = dtde.getLocation();
		int index = indexAt(p);
		
		// A pointer below all rows targets the last row, and the lower half of a row targets the
		// slot after it. For example, with 20-pixel rows, y = 55 falls in row 2 (which starts at
		// 40), and 15 > 10 gives index 3.
		if (index == -1 && getModel().getSize() > 0)
			index = getModel().getSize() - 1;
		
		Rectangle r = getCellBounds(index, index);
		if (r != null && (p.y - r.y) > (r.height / 2))
			index ++;

		int selectedIndex = getSelectedIndex();
		// Inserting directly before or after the selected row would leave the order unchanged, so
		// such a drag is rejected and any gap is closed.
		if (index == selectedIndex || index == (selectedIndex + 1)) {
			clearDropState();
			dtde.rejectDrag();
			return;
		}

		selectIndex(index);
		
		dtde.acceptDrag(dtde.getDropAction());
		trans.setDropAction(copy ? DragSource.DefaultCopyDrop : DragSource.DefaultMoveDrop);
	}
	
	public void dropActionChanged(DropTargetDragEvent dtde) {
		dragOver(dtde);
	}

	public void dragExit(DropTargetEvent dte) {
		clearDropState();
	}

	public void drop(DropTargetDropEvent e) {
		// Only local drops of TransferableItems with a target set by dragOver are handled here;
		// everything else goes to PopupUtils.handleDrop.
		if (dropIndex == -1 || !e.isLocalTransfer() || !(owner.session.getDragObject() instanceof TransferableItems)) {
			PopupUtils.handleDrop(e);
			return;
		}

		TransferableItems trans = (TransferableItems)owner.session.getDragObject();
		
		Point p = e.getLocation();
		int index = indexAt(p);
		
		if (index == -1 && getModel().getSize() > 0)
			index = getModel().getSize() - 1;
		
		Rectangle r = getCellBounds(index, index);
		if (r != null && (p.y - r.y) > (r.height / 2))
			index ++;

		int selectedIndex = getSelectedIndex();
		if (index == selectedIndex || index == (selectedIndex + 1)) {
			PopupUtils.handleDrop(e);
			return;
		}
		
		e.acceptDrop(e.getDropAction());
    e.getDropTargetContext().dropComplete(true);

    // prev is the row just above the insertion point and next is the row currently at it; either
    // is null at the ends of the list.
    TaskItem prev = null;
    TaskItem next = null;
    
    if (index > 0)
    	prev = (TaskItem)((TaskListCell)getModel().getElementAt(index - 1)).getTaskItem();
    if (index < getModel().getSize())
    	next = (TaskItem)((TaskListCell)getModel().getElementAt(index)).getTaskItem();
    
    int distance = 5000;
    int dateKey;
    
    // The midpoint of the neighbours' keys is used, so for example 1000 and 3000 give 2000. At the
    // end of the list the key is prev plus 5000 plus a random 0 to 999; at the start it is next
    // minus 5000 plus that same random amount.
    if (prev != null && next != null)
    	dateKey = (prev.sortKey + (Math.abs(next.sortKey - prev.sortKey) / 2));
    else if (prev != null)
    	dateKey = (prev.sortKey + distance + new Random().nextInt(1000));
    else
    	dateKey = (next.sortKey - distance + new Random().nextInt(1000));
    
    // The flags passed to handleItemsWithText depend on whether the first dragged item is movable.
    int flags = trans.items[0].isMovable() ? 217 : 17;
	owner.controller.handleItemsWithText(trans.items, Integer.toString(dateKey), flags, owner);
	}
	
	/**
	 * Does nothing while no gap is shown; otherwise it forgets the targets, cancels any running
	 * animation and repaints without the gap.
	 */
	private void clearDropState() {
		if (pendingIndex == -1)
			return;
		
		dropIndex = -1;
		pendingIndex = -1;
		if (animator != null)
			animator.cancel();
		repaint();
	}
	
	/**
	 * A repeated target is ignored. If an animation is running, it is cancelled and a gap opens
	 * straight at the new index. If a gap is fully open with no animation, that gap is closed
	 * first, and onAnimationEnd then reopens it at dropIndex.
	 */
	void selectIndex(int index) {
		if (dropIndex == index)
			return;
		
		if (animator != null) {
			expanding = false;
			dropIndex = -1;
			animator.cancel();
		}
		
		dropIndex = index;
		removing = false;
		if (pendingIndex == -1 || !expanding) {
			expanding = true;
			pendingIndex = index;
		}
		else
			expanding = false;
		startAnimation();
	}
	
	/**
	 * Uses the same fields as selectIndex but in removal mode, with pendingIndex on the removed
	 * row; onAnimationEnd deletes the cell once the slide finishes.
	 */
	void animateRemoval(TaskListCell cell, int index) {
		if (dropIndex == index)
			return;
		
		if (animator != null) {
			expanding = false;
			dropIndex = -1;
		  animator.cancel();
		}
		
		dropIndex = index;
		removing = true;
		removedItem = cell;
		expanding = false;
		pendingIndex = dropIndex;
		startAnimation();
	}
	
	void startAnimation() {
		// Removal takes 300 ms and opening or closing a gap takes 100 ms.
		animator = SystemUtils.animate((removing ? 300 : 100), Interpolation.DEFAULT, this, true);
	}

	public void setAnimationFraction(float f) {
		animationFraction = f;
		repaint();
	}

	public void resetFraction() {
		animationFraction = 0f;
	}

	/**
	 * After a removal, the selection is cleared if it was on the removed row, and the cell is
	 * deleted directly from the model's list. A closing gap whose target has since moved is
	 * reopened at dropIndex.
	 */
	public void onAnimationEnd() {
		animationFraction = 1.0f;
		animator = null;
		
		if (removing) {
			if (removedItem != null) {
				if (getSelectedIndex() == dropIndex)
					clearSelection();
				((TaskListModel)owner.taskList.getModel()).items.remove(removedItem);
			}
			removedItem = null;
			dropIndex = -1;
			pendingIndex = -1;
			repaint();
		}
		else if (!expanding && pendingIndex != dropIndex && dropIndex != -1) {
			expanding = true;
			pendingIndex = dropIndex;
			startAnimation();
		}
		else
			repaint();
	}
	
	@Override
	public void paintComponent(Graphics g) {
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		
		// The empty-list message is drawn behind the list, and painting then continues normally.
		if (getModel().getSize() == 0)
			paintEmptyMessage((Graphics2D)g);
		
		if (pendingIndex == -1) {
			super.paintComponent(g);
			return;
		}
		
		Shape clip = g.getClip();
		
		int y;
		int height;
		
		// A gap at index 0 has no rows above it. Otherwise the rows up to a reference row are
		// painted clipped, and the gap starts below that row: the row above the gap, or the
		// removed row itself during removal.
		if (pendingIndex == 0 && !removing) {
			y = 0;
			Rectangle r = getCellBounds(0, 0);
			if (r == null) {
				super.paintComponent(g);
				return;
			}
			
			height = r.height;
		}
		else {
			
			int index = (removing ? pendingIndex : pendingIndex - 1);
			Rectangle r = getCellBounds(index, index);
			if (r == null) {
				super.paintComponent(g);
				return;
			}
			
			g.clipRect(0, 0, getWidth(), r.y + r.height);
			super.paintComponent(g);
			
			g.setClip(clip);
			
			y = r.y + r.height;
			height = r.height;
		}
		
		int yOffset;
		
		if (!removing) {
			
			// The gap is half a row plus one pixel; a 20-pixel row gives 11. yOffset grows from 0
			// to h while expanding and shrinks back while closing.
			int h = 1 + height / 2;
			
			yOffset = (int)(animationFraction * h);
			if (!expanding)
				yOffset = (int)((1f - animationFraction) * h);
			
			g.clipRect(0, y, getWidth(), h);

			g.setColor(getBackground());
			g.fillRect(0, y, getWidth(), h);

			// The drop marker appears only once the gap is at least half open.
			if (expanding && animationFraction >= 0.5) {
				if (dropIcon == null)
					dropIcon = new MarkerIcon(3, false, false);
				dropIcon.paintIcon(this, g, 5, y + 2);
			}
			
			g.setClip(clip);
		}
		else
			yOffset = -(int)(animationFraction * height);

		// The second pass paints the whole list shifted by yOffset but clipped to below the gap,
		// so rows above the gap are not drawn twice.
		g.clipRect(0, y + yOffset, getWidth(), getHeight());
		
		g.translate(0, yOffset);
		super.paintComponent(g);
		g.translate(0, -yOffset);
		g.setClip(clip);
	}
	
	/**
	 * Centres the text horizontally in the scroll pane and places its baseline at 60% of the pane
	 * height. A white copy one pixel down and right, drawn under the light gray text, gives an
	 * embossed look; the original transform is restored afterwards.
	 */
	private void paintEmptyMessage(Graphics2D g) {
		g.setFont(emptyFont);
		
		String s = LocaleUtils.getString("Resources/Task/LocaleInfo", "NoTasks");
		
		AffineTransform t = g.getTransform();
		
		Rectangle rl = getFontMetrics(emptyFont).getStringBounds(s, g).getBounds();
		labelSize = owner.scrollPane.getSize(labelSize);
		
		AffineTransform tr = new AffineTransform();
		tr.setToTranslation((labelSize.width - rl.width) / 2, getY() + labelSize.height * 0.6f);
		g.transform(tr);
		
		g.setColor(Color.white);
		g.drawString(s, 1, 1);
		
		g.setColor(textColor);
		g.drawString(s, 0, 0);
		g.setTransform(t);
	}
}
