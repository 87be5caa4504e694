/*
 * Draws each task row in the dashboard list using one shared component that is reconfigured for
 * every row. getListCellRendererComponent sets a bold title, a right-hand status tag reading Today
 * or Late for open tasks with a due date, and one of three background colours. paintComponent
 * reads that colour back to decide whether to draw the rounded gradient, so unselected rows get no
 * custom background. setBounds keeps each row within the owner's scroll pane.
 */
package app.task;

import common.items.TaskItem;
import com.uvc.ui.PopupUtils;
import com.uvc.ui.cells.CellLabel;
import com.uvc.ui.cells.CellRendererBase;
import com.uvc.ui.cells.TaskListCell;
import com.uvc.utils.DateUtils;
import com.uvc.utils.LocaleUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Calendar;

import javax.swing.BorderFactory;
import javax.swing.JList;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

class TaskCellRenderer extends CellRendererBase {
  
	private final Border emptyBorder = BorderFactory.createEmptyBorder(4, 4, 4, 4);
	/**
	 * paintComponent compares against this exact Color instance by reference, so unselected rows
	 * must be given this object and not an equal copy.
	 */
	private final Color normalBackground = new Color(192, 192, 192);
  private final Color focusedBackground = normalBackground.darker();
  private final Color selectedBackground = new Color(176, 176, 176);
  private final Color lateColor = new Color(255, 64, 64);

  private final CellLabel statusLabel;
  /**
   * Each border is built once and pairs inner padding with a one-pixel outline in red, white or
   * dark gray around the status tag.
   */
  private final Border lateBorder, todayBorder, normalBorder;
  
  final DashboardTaskView owner;
  
  TaskCellRenderer(DashboardTaskView owner) {
  	super(false, false);
  	this.owner = owner;
  	
  	statusLabel = new CellLabel();
  	
  	final Border innerBorder = BorderFactory.createEmptyBorder(1, 4, 1, 6);
  	lateBorder = new CompoundBorder(innerBorder, new LineBorder(lateColor, 1));
  	todayBorder = new CompoundBorder(innerBorder, new LineBorder(Color.white, 1));
  	normalBorder = new CompoundBorder(innerBorder, new LineBorder(Color.darkGray, 1));
  	
  	add(statusLabel, "After");

  	setForceOpaque(true);
    setOpaque(true);
  	setThemed(true);
  }
  
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
     
    // When the value is not a TaskListCell, cell stays null and the row gets no status tag and no
    // read-only handling.
    TaskListCell cell = null;
    if (value instanceof TaskListCell)
    	cell = (TaskListCell)value;
    
    setBorder(emptyBorder);
    
    String dueDate = "";
    Border dueBorder = null;
    boolean late = false;
    
    // Tasks whose status is 1, or that have no due date, get no tag. The same-day test runs before
    // isOverdue, so a task due today shows Today even if it also counts as overdue.
    if (cell != null && ((TaskItem)cell.getTaskItem()).status != 1 && ((TaskItem)cell.getTaskItem()).getDueDate() != null) {
      if (DateUtils.isSameDay(((TaskItem)cell.getTaskItem()).getDueDate(), Calendar.getInstance().getTime())) {
      	dueDate = " " + LocaleUtils.getText("Today") + " ";
      	// The Today tag has a white outline on a selected row and a dark gray one otherwise, while
      	// the Late tag is always outlined in red.
      	dueBorder = (isSelected ? todayBorder : normalBorder);
      }
      else if (((TaskItem)cell.getTaskItem()).isOverdue()) {
        dueDate = " " + LocaleUtils.getString("Resources/Task/LocaleInfo", "Late") + " ";
        late = true;
        dueBorder = lateBorder;
      }
    }

    if (late)
    	statusLabel.setForeground(lateColor);
    else
    	statusLabel.setForeground(isSelected ? Color.white : Color.darkGray);
    
    statusLabel.setText(dueDate.toString());
    // An empty tag gets no border, so no empty outlined box is drawn.
    statusLabel.setBorder((dueDate.length() == 0 ? null : dueBorder));

    titleLabel.setForeground((isSelected ? Color.white : Color.black));
    titleLabel.setBorder(null);
    
    // Bold is derived only once, because later calls find the font already bold; the status tag
    // then reuses that same font.
    if (titleLabel.getFont() != null && !titleLabel.getFont().isBold())
    	titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD));
    statusLabel.setFont(titleLabel.getFont());
    
    // Selected rows get one of two darker backgrounds depending on focus; only these two trigger
    // the gradient painting.
    if (isSelected)
      setBackground(cellHasFocus ? focusedBackground : selectedBackground);
    else
      setBackground(normalBackground);
    
    // For read-only tasks the flag label is hidden.
    if (cell != null && ((TaskItem)cell.getTaskItem()).isReadOnly())
    	flagLabel.setVisible(false);
    
    return (this);
  }

  /**
   * For example, with a 300-pixel scroll pane a requested width of 320 becomes 298, leaving room
   * for the list's border.
   */
  public void setBounds(int x, int y, int width, int height) {

    // Keep the cell within the scroll pane's width
    super.setBounds(x, y, Math.min(width, owner.scrollPane.getWidth() - 2), height);
  }

  public void paintComponent(Graphics g) {
  	// Unselected rows paint nothing here. The labels are painted afterwards as child components,
  	// so they still appear on every row.
  	if (getBackground() == normalBackground)
  		return;
  	
  	// Shifting by one pixel and drawing two pixels smaller leaves a one-pixel margin on every
  	// side. The shift is undone at the end because the Graphics object continues on to paint the
  	// children.
  	g.translate(1, 1);
  	
  	Graphics2D g2 = (Graphics2D)g;
  	// The previous antialiasing hint is saved and restored so that painting done after this method
  	// is not affected.
  	Object oldAntialias = g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
  	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
  	paintRoundedBackground(g2, getWidth() - 2, getHeight() - 2, getBackground(), PopupUtils.shade(getBackground(), 1.2f));
  	g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
  	
  	g.translate(-1, -1);
  }
  
  /**
   * Fills the full area with a cyclic vertical gradient from c to a shaded c. It then overlays a
   * second gradient of the shade colour, clipped to a rounded rectangle from which a large ellipse
   * is cut. offset starts the lower gradient halfway down; for example, h = 30 gives offset 16.
   */
  void paintRoundedBackground(Graphics2D g2, int w, int h, Color c, Color shade) {
  	
  	int offset = 1 + h / 2;
  	
	GradientPaint topGradient = new GradientPaint(0f, 0f, c, 0f, h, PopupUtils.shade(c, 1.1f), true);
  	GradientPaint bottomGradient = new GradientPaint(0f, offset, PopupUtils.shade(shade, 0.95f), 0f, h, PopupUtils.shade(shade, 0.9f), true);
  	
  	g2.setPaint(topGradient);
  	g2.fillRect(0, 0, w - 1, h);
  	
  	// The rounded rectangle has 16-pixel corner arcs, and the ellipse is sized in proportion to w
  	// and h, so the cut-out scales with the row size.
  	final Area sh = new Area(new RoundRectangle2D.Double(1, 1, w - 2, h - 2, 16, 16));
    final Area mask = new Area(new Ellipse2D.Double(w * -0.2063492063, h * 0.3928571429, w * 1.4285714286, h * 1.9285714286));
    sh.subtract(mask);
  	
  	g2.setPaint(bottomGradient);
  	g2.fill(sh);
  }
}
