/*
 * Table model for the summary table, with one row per Tally in rows. TicketListLoadTask replaces
 * rows with treeModel.groups and then calls fireTableDataChanged. Each column either shows a tally
 * field or derives a count, percentage or duration from several fields.
 */
package app.task;

import javax.swing.table.AbstractTableModel;

class TicketStatsTableModel extends AbstractTableModel {

    final com.uvc.ui.table.ColumnInfo[] columns;
    /**
     * Starts empty, so the summary table has no rows before the first load.
     */
    Tally[] rows = new Tally[0];
    final TicketPanel2 ticketPanel;

    TicketStatsTableModel(TicketPanel2 parent) {
        this.ticketPanel = parent;

        columns = new com.uvc.ui.table.ColumnInfo[]{
                new com.uvc.ui.table.ColumnInfo(
                "Resources/Task/LocaleInfo", "Email_Queue", 100, 10, true),
                new com.uvc.ui.table.ColumnInfo(null, "New", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Open", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Redirected", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Forwarded", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Escalated", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Closed/Resolved", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "SLA's Not Met", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "SLA's Met", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "O/S Tickets", 25, 0, true),
                new com.uvc.ui.table.ColumnInfo(null, "Avg Duration", 25, 0, true)};
    }

    @Override
    public int getColumnCount() {
        return columns.length;
    }

    @Override
    public int getRowCount() {
        return rows.length;
    }

    @Override
    public String getColumnName(int column) {
        return columns[column].toString();
    }

    @Override
    public Class getColumnClass(int column) {
        // The class comes from row 0's value; with no rows getValueAt returns "", so every column
        // then reports String.
        return getValueAt(0, column).getClass();
    }

    @Override
    public Object getValueAt(int row, int column) {
        // Rows past the end show an empty string instead of throwing.
        if (row >= rows.length) {
            return "";
        }

        Tally ts = rows[row];


        switch (column) {
            case 0:
                return ts.name;
            case 1:
                return ts.size;
            case 2:
                // Open tickets: size minus closedCount.
                return ts.size - ts.closedCount;
            case 3:
                return ts.redirectedCount;
            case 4:
                return ts.pendingCount;
            case 5:
                return ts.escalatedCount;
            case 6:
                return ts.closedCount;
            case 7: {
                // Integer arithmetic truncates: 3 missed of 8 gives 300/8 = 37, shown as "37%".
                // Column 8 then shows 100 - 37 = "63%", so the two always add up to 100.
                int toret = ts.slaMissedCount * 100 / ts.size;
                return toret + "%";
            }
            case 8: {
                int toret = (100 - ts.slaMissedCount * 100 / ts.size);
                return toret + "%";
            }
            case 9:
                // Counts tickets neither closed nor escalated, e.g. size 20, closed 12, escalated
                // 3 gives 5.
                return ts.size - ts.closedCount - ts.escalatedCount;
            case 10:    // average duration calcs
            {
                // totalHours is divided by size and then split into d = aveD/10 and h = aveD%10,
                // e.g. 37 shows as "3d, 7h".
                int aveD = (int) (ts.totalHours / ts.size);

                return "" + (aveD / 10) + "d, " + (aveD % 10) + "h";
        }
    }

        return "";

}}
