/*
 * Applies one field change to a set of task entries, or inserts a brand-new task, as an undoable
 * job on the host thread pool. run does the store work off the Swing thread and patches the
 * in-memory TaskItem objects, recording each entry's previous value in oldValues. runSwingUpdate
 * then saves, notifies, refreshes and resets the cursor, reading the applied and created flags
 * that run set. undo and redo each start a fresh edit carrying the old or new values with
 * addToUndo false, so replays never stack on the undo list.
 */
package app.task;

import common.items.TaskItem;
import app.tasks.Task;
import app.tasks.TaskData;
import app.task.TaskQuery;

import common.items.ContactLinks;
import common.items.FieldValue;

import com.uvc.core.RefreshScreenInterface.RefreshType;
import com.uvc.data.GroupFolderData;
import com.uvc.data.GroupFolderData.RecordType;
import com.uvc.ui.BackgroundTask;
import com.uvc.ui.DialogUtils;
import com.uvc.services.WindowInterface;
import com.uvc.utils.LocaleUtils;
import com.uvc.utils.NumberUtils;
import com.uvc.utils.StringUtils;

import java.awt.Cursor;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.undo.AbstractUndoableEdit;

class TaskFieldEdit extends AbstractUndoableEdit implements BackgroundTask
{
    /**
     * Parallel to values: values[i] is the new value for entries[i]. An entry that is not a
     * TaskItem, or whose value is null, is skipped when the in-memory items are patched and when
     * they are saved.
     */
    private ContactLinks[] entries;
    private String[] values;
    private int fieldId;
    private JPanel sourcePanel;

    /**
     * Only run sets created and applied. created marks the new-task branch and applied a
     * successful store write. addToUndo decides whether a successful edit that is not a create is
     * handed to the host undo manager.
     */
    private boolean addToUndo, created = false, applied = false;

    /**
     * Filled only after a successful update. Slots for skipped entries, or for field ids the
     * switch does not handle, stay null. undo passes this array as the values of a replacement
     * edit.
     */
    private String[] oldValues;

    final TaskModule controller;


    TaskFieldEdit ( TaskModule controller, ContactLinks[] entries, String[] values, int fieldId, JPanel sourcePanel, boolean addToUndo )
    {
        super ( );
        this.controller = controller;
        this.entries = entries;
        this.values = values;
        this.fieldId = fieldId;
        this.sourcePanel = sourcePanel;
        this.addToUndo = addToUndo;
    }


    void start ( )
    {
        // The wait cursor set here is cleared at the end of runSwingUpdate, whether or not the
        // edit applied.
        this.controller.setCursor ( Cursor.getPredefinedCursor ( Cursor.WAIT_CURSOR ) );
        this.controller.moduleHost.getThreadPool ( ).invokeInBackground ( this );
    }


    @Override
    public void run ( )
    {

        // A field-10 edit whose first entry has id 0 is treated as creating a task. Only
        // entries[0] is used, cast to TaskItem, and values[0] becomes its subject.
        if ( this.fieldId == 10 && this.entries [ 0 ].getId ( ) == 0 )
        { // new task

            TaskItem task = ( TaskItem ) this.entries [ 0 ];

            Calendar now = Calendar.getInstance ( );
            // Rebuilding the calendar from year, month and day alone leaves the time at midnight.
            // A call at 15:42 stores that same day at 00:00 local time.
            task.setStartDate ( ( new GregorianCalendar ( now.get ( Calendar.YEAR ), now
                    .get ( Calendar.MONTH ), now.get ( Calendar.DAY_OF_MONTH ) ) )
                    .getTime ( ) );

            // Categories and task type are read from the module's own controls only when the edit
            // came from eventForwarder. Combo index 0 is never copied, so categories change only
            // when a later item is chosen.
            if ( this.sourcePanel == this.controller.eventForwarder
                    && this.controller.categoryCombo.getSelectedIndex ( ) > 0 )
            {
                task.categories = this.controller.categoryCombo.getSelectedItem ( )
                        .toString ( );
            }

            if ( this.sourcePanel == this.controller.eventForwarder )
            {
                // Task type is 0 when firstViewButton is selected, otherwise 1.
                task.taskType = ( short ) ( this.controller.firstViewButton
                        .isSelected ( ) ? 0 : 1 );
            }

            // Returning before created is set leaves applied false, so runSwingUpdate only resets
            // the cursor.
            if ( !this.controller.dataService.checkAvailableSpace (
                    6, task.getDataSize ( ), true, true ) )
            {
                return;
            }

            Task ds = new Task ( this.controller.moduleHost );
            TaskData data = ds.data;
            data.userCode = task.getUserCode ( );
            data.taskType = task.taskType;
            data.subject = this.values [ 0 ];
            // Status comes from the data service default, not from the item.
            data.status = this.controller.dataService.taskDefaultStatus;
            data.startDate = task.getStartDate ( );
            data.priority = task.priority;
            data.lastModifiedUserCode = this.controller.globalPool
                    .getUserIDCode ( );
            data.taskGroupCode = task.getFolderCode ( );
            data.categoryLinks = task.categories;

            // created is set before the insert. A failed insert therefore still keeps this edit
            // off the undo list, and applied stays false.
            this.created = true;

            if ( TaskQuery.insert ( this.controller.globalPool, ds, true,
                    this.controller.currentUser.getUserCode ( ), true ) )
            {
                // The code generated by the insert is copied back onto the item, together with a
                // fresh modification time.
                task.itemCode = data.code;
                task.setLastModified ( Calendar.getInstance ( ).getTime ( ) );

                this.applied = true;
            }
            return;
        }

        // Existing entries are written to the store first. The in-memory items change only when
        // the update reports success, so a failed write leaves them untouched.
        this.applied = TaskQuery.update ( this.controller.globalPool, this.fieldId,
                this.entries, this.values, true );

        if ( this.applied )
        {
            this.oldValues = new String [ this.values.length ];
            for ( int i = 0 ; i < this.oldValues.length ; i ++ )
            {
                if ( this.entries [ i ] instanceof TaskItem && this.values [ i ] != null )
                {
                    TaskItem task = ( TaskItem ) this.entries [ i ];
                    // Each field id maps to one item property. An id that is not listed is still
                    // sent to the store, but the item and its oldValues slot are left alone.
                    switch ( this.fieldId )
                    {
                        case 10 :
                            this.oldValues [ i ] = task.subject;
                            task.subject = this.values [ i ];
                            break;
                        case 11 :
                            this.oldValues [ i ] = Integer.toString ( task.status );
                            // The value string is parsed with NumberUtils.toInt, with 0 passed as
                            // the fallback.
                            task.status = ( short ) NumberUtils
                                    .toInt ( this.values [ i ], 0 );
                            // When the task is held by someone other than its owner, the owner
                            // is told about the change of completion.
                            if ( task.ownerCode != task.getUserCode ( ) )
                            {
                                this.controller.notifyAssignedTask (
                                        task.status == 1, task, task.getOwnerCode ( ) );
                            }

                            // Once a repeat copy has been made, repeat is cleared, so
                            // finishing again does not make a second copy.
                            if ( task.repeat > 0 && task.status == 1
                                    && this.controller.createRepeatTask ( task ) != null )
                            {
                                task.repeat = 0;
                            }

                            // Only the low three bits of status are compared here. For example,
                            // status 9 (binary 1001) masks to 1 and sets pendingCount, while
                            // status 2 does not. The repeat check above needs status to be exactly
                            // 1.
                            if ( ( this.controller.dataService.ticketsEnabled || ( task.flags & 1 ) > 0 )
                                    && ( task.status & 0x07 ) == 1 )
                            {
                                task.pendingCount = 1;
                            }

                            break;
                        case 12 :
                            this.oldValues [ i ] = Integer.toString ( task.priority );
                            task.priority = ( short ) NumberUtils
                                    .toInt ( this.values [ i ], 0 );
                            break;
                        case 13 :
                            this.oldValues [ i ] = task.categories;
                            task.categories = this.values [ i ];
                            break;
                        case 14 :
                            // Field 14 is kept in the item's custom field 1. When that field is
                            // missing it is added, and the old value is recorded as an empty
                            // string, so an undo writes an empty value back.
                            FieldValue fieldValue = task.getField ( 1 );
                            if ( fieldValue != null )
                            {
                                this.oldValues [ i ] = fieldValue.getValue ( )
                                        .toString ( );
                                fieldValue.setValue ( this.values [ i ] );
                            }
                            else
                            {
                                task.addField ( 1, this.values [ i ] );
                                this.oldValues [ i ] = ""; // no
                                // prev
                                // value
                            }
                            break;
                        case 15 :
                            this.oldValues [ i ] = Integer
                                    .toString ( ( int ) task.percentComplete );
                            task.percentComplete = NumberUtils.toInt ( this.values [ i ],
                                    0 );
                            break;
                        case 17 :
                        // Ids 17 and 217 both set sortKey.
                        case 217 :
                            this.oldValues [ i ] = Integer.toString ( task.sortKey );
                            task.sortKey = NumberUtils.toInt ( this.values [ i ], 0 );
                            break;
                        default :
                            break;
                    }
                }
            }
        }
    }


    @Override
    public void runSwingUpdate ( )
    {
        if ( this.applied )
        {
            // Created tasks and replayed edits (addToUndo false) are never registered for undo.
            if ( this.addToUndo && !this.created )
            {
                this.controller.moduleHost.getUndoManager ( ).addEdit ( this );
            }

            for ( int i = 0 ; i < this.entries.length ; i ++ )
            {
                if ( this.entries [ i ] instanceof TaskItem && this.values [ i ] != null )
                {
                    TaskItem task = ( TaskItem ) this.entries [ i ];
                    // Any open editor window for the task is given the new value so it matches the
                    // stored item.
                    WindowInterface createWin = this.controller.findOpenWindow ( task );
                    if ( createWin != null )
                    {
                        ( ( TaskEditorPanel ) createWin
                                .getDetailPanel ( ) )
                                .applyFieldValue ( this.fieldId, this.values [ i ] );
                    }

                    if ( this.fieldId == 10 )
                    {
                        // The field-10 path passes created to saveTask, so one call covers both a
                        // new task and a subject change.
                        this.controller.saveTask ( task, this.created, false );
                        // A warning is shown when a new task lands in a folder that is not found
                        // in selectedFolders. The message names the user's TASK folder, or is blank if
                        // there is none.
                        if ( this.created
                                && this.sourcePanel == this.controller.eventForwarder
                                && this.controller.findFolder (
                                        this.controller.selectedFolders, task.folderCode,
                                        task.getUserCode ( ), RecordType.TASK ) == null )
                        {
                            GroupFolderData fold = this.controller
                                    .findFolder ( task.getUserCode ( ),
                                            RecordType.TASK );
                            String msg = StringUtils
                                    .replace ( LocaleUtils
                                                    .getString ( "Resources/LocaleInfo",
                                                            "NewEntryAddedToNonActiveFolderWarning" ),
                                            "%1", ( fold != null ? fold.toString ( ) : "" ) );
                            DialogUtils.showMessage ( DialogUtils.getFrameForComponent ( this.controller ),
                                    msg, LocaleUtils.getString (
                                            "Resources/MainPackage/LocaleInfo",
                                            "Info" ), JOptionPane.INFORMATION_MESSAGE, false );
                        }
                    }
                    else
                    {
                        // Completing a task that has flag bit 1 set, with status exactly 1, closes
                        // its ticket before the save.
                        if ( this.fieldId == 11 && task.status == 1
                                && ( task.flags & 1 ) > 0 )
                        {
                            this.controller.closeTicket ( task );
                        }

                        this.controller.saveTask ( task, false, false );
                    }

                }
            }

            // 0 marks a created entry, 2 an updated one
            this.controller.sendTaskUpdate ( 6, this.entries, null,
                    this.created ? 0 : 2 );

            // After the change is broadcast, every module is refreshed, then this screen.
            this.controller.refreshAllModules ( );
            this.controller.refreshScreen ( RefreshType.NORMAL, null );
        }

        // Runs on every outcome, pairing with the wait cursor set in start.
        this.controller.setCursor ( null );

    }


    @Override
    public void undo ( )
    {
        // super.undo updates the AbstractUndoableEdit state and throws CannotUndoException when
        // undo is not allowed, so no replacement edit starts in that case.
        super.undo ( );
        // Replays oldValues through a new background edit. addToUndo is false, so the undo itself
        // is not recorded.
        new TaskFieldEdit ( this.controller, this.entries, this.oldValues, this.fieldId, this.sourcePanel, false )
                .start ( );
    }


    @Override
    public void redo ( )
    {
        super.redo ( );
        // Redo replays values as a new edit with addToUndo false, so the redo itself is not
        // recorded.
        new TaskFieldEdit ( this.controller, this.entries, this.values, this.fieldId, this.sourcePanel, false )
                .start ( );
    }


    @Override
    public String getPresentationName ( )
    {
        String subj = "";
        if ( this.entries != null && this.entries [ 0 ] != null )
        {
            subj = "\"" + this.entries [ 0 ].toString ( ) + "\"";
        }
        String name = LocaleUtils.getString ( "Resources/MainPackage/LocaleInfo",
                "Update" )
                + " " + subj;
        // Capped at 50 characters plus an ellipsis. A 60-character name becomes its first 50
        // characters followed by "...", 53 in total.
        if ( name.length ( ) > 50 )
        {
            name = name.substring ( 0, 50 ) + "...";
        }
        return name;
    }
}
