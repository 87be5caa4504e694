/*
 * Row content for one TaskItem in a node-based table. It holds the item, the renderer it was built
 * with, and the label and style that updateStyle computes. The label is null until updateStyle
 * runs, so getLabel and toString rely on that call happening first.
 */
package app.task;

import common.items.TaskItem;

import com.uvc.gui.cell.CellLabel;
import com.uvc.gui.cell.CellStyle;
import com.uvc.gui.node.NodeContent;
import com.uvc.gui.node.NodeRenderer;
import com.uvc.ui.tree.FolderNode;
import com.uvc.utils.DateUtils;
import com.uvc.utils.UVCLogger;

import java.awt.Color;
import java.util.Date;
import java.util.Map;

import javax.swing.ImageIcon;

class TaskNode implements NodeContent
{
    TaskItem item;
    CellLabel label;
    NodeRenderer renderer;
    /**
     * The row style that updateStyle sets alongside the label's own style.
     */
    CellStyle nodeStyle = new CellStyle ( null, null );

    /**
     * errorColor is the background of overdue rows. highlightColor, their foreground, starts null.
     */
    static Color errorColor = new Color ( 255, 64, 64 );
    static Color highlightColor = null;
    /**
     * Initial value of every date cell, so a cell built without a date still carries a non-null
     * Date.
     */
    private static final Date epoch = new Date ( 0L );


    TaskNode ( TaskItem item, NodeRenderer renderer )
    {
        this.item = item;
        this.renderer = renderer;
    }


    @Override
    public Object getLabel ( )
    {
        return this.label;
    }


    @Override
    public NodeRenderer getRenderer ( )
    {
        return this.renderer;
    }


    /**
     * The folder (the table root or a group) this row sits under: the renderer it was built with.
     */
    FolderNode getParentFolder ( )
    {
        return ( FolderNode ) this.renderer;
    }


    @Override
    public String toString ( )
    {
        return this.label.toString ( );
    }


    CellLabel createNode ( Date date, CellStyle renderInfo )
    {
        // With no date the cell keeps empty text and the epoch value. Otherwise the text uses date
        // format 3 and the value is the date itself.
        CellLabel h = new CellLabel ( "", renderInfo, epoch );
        if ( date != null )
        {
            h.text = DateUtils.format ( date, null, null, DateUtils.getFormat ( 3 ), true, false );
            h.value = date;
        }
        return h;
    }


    void updateStyle ( Map icons, Color colorText, Color colorBG )
    {
        try
        {
            Color fgColor = colorText;
            Color bgColor = colorBG;

            // An overdue item replaces both the given foreground and background.
            if ( this.item.isOverdue ( ) )
            {
                fgColor = highlightColor;
                bgColor = errorColor;
            }

            ImageIcon icon = ( ImageIcon ) icons.get ( "TaskIcon" );

            // Flag bit 0x100 swaps in the linked message icon.
            if ( ( this.item.flags & 0x100 ) > 0 )
            {
                icon = ( ImageIcon ) icons.get ( "LinkedMessageIcon" );
            }

            // Items with id 0 are drawn italic, not bold, in the plain text colour with no
            // background, so overdue colouring never applies to them.
            if ( this.item.getId ( ) == 0 )
            {
                this.label = new CellLabel ( this.item.getTitle ( ), new CellStyle (
                        colorText, icon ), null );
                this.label.style.bold = false;
                this.label.style.italic = true;
                this.nodeStyle.foreground = colorText;
                this.nodeStyle.bold = false;
            }
            else
            {
                this.label = new CellLabel ( this.item.getTitle ( ), new CellStyle (
                        fgColor, icon ), null );
                this.label.style.background = bgColor;
                this.nodeStyle.foreground = fgColor;
                this.nodeStyle.background = bgColor;
            }
        }
        catch ( Throwable e )
        {
            // Any failure is logged, and the label keeps whatever it held before.
            UVCLogger.log ( e, null, true );
        }
    }
}
