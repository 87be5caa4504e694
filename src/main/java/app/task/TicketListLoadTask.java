/*
 * Loads the ticket list away from the Swing thread and then shows it. run reads a date range and
 * filters from the owning panel's controls and fills the shared tree model under its lock, keeping
 * the rows it gets. runSwingUpdate then puts those rows under the root, sorts, groups and
 * refreshes the summary and status. The owner's latestLoad marks the current task, and both steps
 * return at once for any other task, so a superseded load neither fills the model nor replaces the
 * rows.
 */
package app.task;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

class TicketListLoadTask implements com.uvc.ui.BackgroundTask {

    final TicketPanel2 owner;
    /**
     * Rows handed from run to runSwingUpdate; stays null if run returned early, and then no rows
     * are added under the root.
     */
    private ArrayList loadedTickets;

    TicketListLoadTask(TicketPanel2 parent) {
        owner = parent;
        loadedTickets = null;
    }

    @Override
    public void run() {
        java.util.Calendar dateFrom;
        java.util.Calendar dateTo;


        if (!owner.ticketPanel.isAdvancedSearch()) {
            Calendar now = Calendar.getInstance();
            dateFrom = new GregorianCalendar(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DATE));
            dateTo = (Calendar) dateFrom.clone();
            // Reading the time makes the calendar compute its fields before DAY_OF_WEEK is set, so
            // the set lands inside the current week. The default range runs from the week's first
            // day to tomorrow at midnight: on a Wednesday with a Sunday week start, that is Sunday
            // 00:00 to Thursday 00:00.
            dateFrom.getTime();
            dateFrom.set(Calendar.DAY_OF_WEEK, dateFrom.getFirstDayOfWeek());
            dateTo.add(Calendar.DATE, 1); //dateTo is the next day
        } else {
            dateFrom = owner.ticketPanel.fromDatePicker.getCalendar();
            dateTo = owner.ticketPanel.toDatePicker.getCalendar();
        }

        // The ticket number filter applies only in advanced search; otherwise an empty string is
        // passed.
        String ticketNumber = owner.ticketPanel.isAdvancedSearch() ?
                owner.ticketPanel.ticketNumberField.getText() : "";

        // One load at a time fills the model (rows, summary, count); a load superseded while it
        // waited leaves the model to the newer one, whose rows are shown.
        synchronized (owner.treeModel) {
            if (owner.latestLoad != this) {
                return;
            }
            loadedTickets = owner.treeModel.loadTickets(
                    owner.ticketPanel.isAdvancedSearch(),
                    owner.ticketPanel.getViewType(),
                    owner.ticketPanel.getSLAType(),
                    dateFrom, dateTo,
                    ticketNumber,
                    owner.ticketPanel.getFilterUser(),
                    owner.ticketPanel.getFilterFolderCode());
        }
    }

    public void runSwingUpdate() {
        if (owner.latestLoad != this) {
            return;
        }
        if (owner.ticketTable.isEditing()) {
            owner.ticketTable.getCellEditor().stopCellEditing();
        }

        // Old rows are removed before the new ones are added, so a null result leaves an empty
        // table rather than stale rows.
        owner.treeModel.getRootNode().getChildren().clear();

        owner.ticketTable.setTreeMode(true,
                !((owner.ticketPanel.getGroupBy() == 1)
                || (owner.ticketPanel.getGroupBy() == 5)));

        if (loadedTickets != null) {
            owner.treeModel.getRootNode().getChildren().addAll(loadedTickets);
        }

        boolean asc = true;
        boolean useSO = (owner.ticketPanel.getGroupSortOrder() == 0);

        int sortColumn = owner.ticketHeader.getSortColumn();
        // A sort column of -1 means no header sort is set, and the order then stays ascending.
        if (sortColumn != -1) {
            asc = owner.ticketHeader.isAscending();
        }

        owner.treeModel.refreshRows(sortColumn,
                asc, false,
                (owner.ticketPanel.getGroupBy() > 0), useSO);

        Object roots[] = {owner.treeModel.getRoot()};
        owner.treeModel.fireNodesChanged(owner.treeModel, roots, null, null);

        owner.restoreExpandedNodes();
        owner.overlay.setVisible(false);
        owner.setCursor(null);

        // update stats 
        owner.summaryModel.rows = owner.treeModel.groups;
        owner.summaryModel.fireTableDataChanged();

        owner.updateStatusText();
        owner.ticketPanel.updateToolbarState();
    }
}
