/*
 * Writes a user's tasks from one folder to a file, either as CSV rows or as one XML document, or
 * to an iCalendar file; it also builds iCalendar event text for a task group as a string. Each
 * export runs a remote procedure from the global pool and turns each returned record into a Task
 * with parseRecord, then formats that task's TaskData and RecurrenceRule. The CSV and XML path
 * gathers and sorts every task before writing one line per task. The iCalendar paths reuse a
 * single Task and ICalComponent for record after record. Both file exports share the writer field,
 * which each opens at its start and closes at its end.
 */
package app.task;

import common.CustomFieldUtils;
import common.CustomField;
import common.LinkCodes;
import common.schedule.RecurrenceRule;
import common.schedule.ReminderSettings;
import shared.fields.ContactLinks;

import app.tasks.Task;
import app.tasks.TaskData;

import com.uvc.core.AbstractApplication;
import com.uvc.database.RemoteProcedureInterface;
import com.uvc.ui.RichTextPane;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.utils.CSVParser;
import com.uvc.utils.NetworkUtils;
import com.uvc.utils.StringUtils;
import com.uvc.utils.UVCLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import locale.LocaleResources;

import org.w3c.dom.Element;

/**
 * Provides methods for exporting tasks to CSV, XML and iCalendar formats.
 *
 */
public class TaskExporter
{
    private BufferedReader reader;
    /**
     * Set by exportCsvXml and exportIcs each time they run and closed when they finish, so two
     * exports running at once on the same instance would write through the same field.
     */
    private BufferedWriter writer;
    /**
     * Written only for XML exports, directly followed by the opening UVCTasks root tag on the same
     * line.
     */
    private static final String xmlHeader = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
    /**
     * Loaded once for each exporter instance, when the instance is constructed.
     */
    private final ResourceBundle localeBundle = LocaleResources.getBundle( "Resources/Task/LocaleInfo" );
    
    
    /**
     * Returns false only when opening the file or writing the header fails. A task that fails to
     * format is logged and left out, and a failure while closing is logged, yet the method still
     * returns true. fileType 1 writes CSV and 2 writes XML. Any other value gets neither a header
     * nor root tags, and its task lines hold only the CRLF.
     */
    public boolean exportCsvXml( final GlobalPoolInterface globalPool, final int taskCode, final int userCode,
            final int folderCode, final boolean isProject, final int fileType, final File file, final Object[] fieldNames,
            final boolean includeFieldNames, final boolean includeCustomFields, final String encoding, final AbstractApplication application )
    {
        // One buffer serves the header and every task line; it is emptied before each task so that
        // earlier text is not written again.
        final StringBuilder textLine = new StringBuilder();
        // Filled only by the CSV header step below, so CSV rows carry custom field columns only
        // when both includeFieldNames and includeCustomFields are true. The XML path fills it for
        // itself for each task.
        List<CustomField> customFields = null;
        
        try
        {
            // A null encoding falls back to the platform default charset of OutputStreamWriter.
            if (encoding != null) {
            	writer = new BufferedWriter( 
                        new OutputStreamWriter( new FileOutputStream( file ), encoding ) );
            } else  {
                writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ) ) );
            }
            
            // File type 2 is XML
            if (fileType == 2) {
                writer.write( xmlHeader + " <UVCTasks>" );
                
            } else if (includeFieldNames) {
                // Iterate through the array and write the field names to the outputfile.
                for (int i = 0; i < fieldNames.length; i++) {
                    if (i != 0) {
                        textLine.append( ',' );
                    }
                    // The header cells follow the order of fieldNames, and each row below uses
                    // that same order, so every column lines up with its title.
                    textLine.append( CSVParser.quote( fieldNames[i].toString() ) );
                }
                
                if (includeCustomFields) {
                    // The template set is module 5 for projects and 1 for plain tasks, read from
                    // the user's preferences for userCode.
                    customFields = CustomFieldUtils.parseTemplates(
                    		application.getUserPreferenceData().getModuleCustomFieldsTemplates(
                                (isProject ? 5 : 1), userCode), false);
                    
                    if (customFields != null && customFields.size() > 0) {
                        for (CustomField f : customFields) {
                            textLine.append( ',' );
                            textLine.append( CSVParser.quote( f.name ) );
                        }
                    }
                }
                
                // Lines end in CRLF, both for the header and for each task line.
                textLine.append( "\r\n" );
                writer.write( textLine.toString() );
                writer.flush();
            }
        } catch (Throwable ioe) {
            UVCLogger.log( ioe, "Export: ", true );
            return false;
        }
        
        // Select tasks and write details to file.
        final ArrayList<Task> tasks = new ArrayList<Task>();
        // Four parameters: mode, user code, folder code and task code, with each code passed as a
        // decimal string.
        final RemoteProcedureInterface rp = globalPool.getRemoteProcedure( "GV_SelectUserTaskDetails_550", 4, null );
        
        // A non-zero taskCode selects one task with mode 1, whatever isProject is. Otherwise
        // mode 2 (projects) or 0 selects every task of the user in the folder.
        if (taskCode != 0) {
            rp.setParamValue( 0, 1 );
            rp.setParamValue( 1, Integer.toString( userCode ) );
            rp.setParamValue( 2, Integer.toString( folderCode ) );
            rp.setParamValue( 3, Integer.toString( taskCode ) );
            rp.executeQuery( true );
        } else {
            rp.setParamValue( 0, (isProject ? 2 : 0) );
            rp.setParamValue( 1, Integer.toString( userCode ) );
            rp.setParamValue( 2, Integer.toString( folderCode ) );
            rp.setParamValue( 3, Integer.toString( taskCode ) );
            rp.executeQuery( false );
        }
        
        // A record that parseRecord rejects is skipped, so only the records that parse become
        // rows.
        while (rp.moveNext()) {
            final Task task = new Task(application);

            if (!task.parseRecord(rp)) {
            	continue;
            }
            
            tasks.add(task);
        }
        
        // The query is closed before any task is written; every later step uses the Task objects
        // in the list.
        rp.close();
        
        final DateFormat df = DateFormat.getDateInstance( DateFormat.MEDIUM );
        final DateFormat tf = DateFormat.getTimeInstance();
        // Uses the natural ordering of Task, so rows come out in Task's compareTo order, not in
        // the order the query returned.
        Collections.sort( tasks );
        
        for (Task task : tasks) {
            try
            {
            	final TaskData taskData = task.data;
                final RecurrenceRule recurrence = task.recurrence;
                final ReminderSettings reminder = task.reminder;
                
                textLine.delete( 0, textLine.length() );
                // Calendar months count from 0, so both calendars start at 1 February 1970 and
                // take the task's date only when one is set.
                final GregorianCalendar startCal = new GregorianCalendar( 1970, 1, 1 );
                final GregorianCalendar dueCal = new GregorianCalendar( 1970, 1, 1 );
                
                // Stores the string value of the current field.
                String value;
                
                if (taskData.startDate != null) {
                    startCal.setTime( taskData.startDate );
                }
                
                if (taskData.dueDate != null) {
                    dueCal.setTime( taskData.dueDate );
                }
    
                // File type 1 is CSV
                if (fileType == 1) {
                    // A field name that matches no case leaves value null, so its column holds
                    // nothing between the commas. For fields UID, Foo and Subject on task 7, the
                    // row has the quoted 7, an empty cell, and the quoted subject.
                    for(int i = 0; i < fieldNames.length; i++) {
                        value = null;
                        final String fieldName = fieldNames[i].toString();
                        
                        switch (fieldName) {
                            case "UID" : value = Integer.toString( taskData.code ); break;
                            case "Subject" : value = taskData.subject; break;
                            case "Start Date" : value = (taskData.startDate != null) ? df.format( taskData.startDate ) : null; break;
                            case "End Date" : value = (taskData.dueDate != null) ? df.format( taskData.dueDate ) : null; break;
                            case "Start Time" : value = (taskData.startDate != null) ? tf.format( taskData.startDate ) : null; break;
                            case "End Time" : value = (taskData.dueDate != null) ? tf.format( taskData.dueDate ) : null; break;
                            // Priority and status are indexes into localized text arrays. An index
                            // outside the array throws, the catch below logs it, and the whole row
                            // is left out.
                            case "Priority" : value = LocaleResources.getStringArray( "TaskPriorityText" )[taskData.priority]; break;
                            case "Status" : value = LocaleResources.getStringArray( "TaskStatusText" )[taskData.status]; break;
                            case "Type" : value = Integer.toString( taskData.taskType ); break;
                            case "Description" : value = taskData.notes; break;
                            // Only bit 0 of accessType counts: accessType 3 gives True and 2 gives
                            // False.
                            case "Private" : value = ((taskData.accessType & 1) > 0) ? "True" : "False"; break;
                            case "Categories" : value = taskData.categoryLinks; break;
                            case "ContactLinks" : value = ContactLinks.toDisplayText( taskData.contactLinks ); break;
                            // Built from the same contactLinks string as the ContactLinks column,
                            // but written as codes instead of display text.
                            case "ContactLinkCodes" : value = LinkCodes.toCodeString( LinkCodes.toContacts( taskData.contactLinks ), true ); break;
                            case "IsRecurring" : value = (recurrence.type > 0) ? "True" : "False"; break;
                                
                            // Maps the internal type to the exported number: 1 to 1, 2 to 3, 3 to
                            // 2 and 4 to 5. For example, a type 3 rule is written as 2. Any other
                            // type, including 0 for a task that does not repeat, leaves the cell
                            // empty.
                            case "RecurrenceType" :
                                if (recurrence.type == 1) {
                                    value = "1";
                                } else if (recurrence.type == 2) {
                                    value = "3";
                                } else if (recurrence.type == 3) {
                                    value = "2";
                                } else if (recurrence.type == 4) {
                                    value = "5";
                                } else {
                                    value = null;
                                }
                                
                                break;
                                
                            // Type 2 takes its interval from monthInterval, while types 1, 3 and 4
                            // use interval. A task that does not repeat leaves the cell empty.
                            case "Interval" :
                                if (recurrence.type == 1 || recurrence.type == 3 || recurrence.type == 4) {
                                    value = Integer.toString( recurrence.interval );
                                } else if (recurrence.type == 2) {
                                    value = Integer.toString( recurrence.monthInterval );
                                }
                                
                                break;
                                
                            // For type 2 the stored interval counts from 0, so interval 0 is
                            // written as instance 1.
                            case "Instance" :
                                if (recurrence.type == 2) {
                                    value = Integer.toString( recurrence.interval + 1 );
                                }
                                
                                break;
                                
                            // Type 1 writes dayOfWeek as it is stored. Type 2 turns a day index
                            // into a single bit: dayOfWeek 3 gives 1 << 3 = 8.
                            case "DayOfWeekMask" :
                                if (recurrence.type == 1) {
                                    value = Integer.toString( recurrence.dayOfWeek );
                                } else if (recurrence.type == 2) {
                                    value = Integer.toString( 1 << recurrence.dayOfWeek );
                                }
                                
                                break;
                                
                            // Written for every task, including one that does not repeat, as the
                            // inverse of hasEndDate.
                            case "NoEndDate" : value = recurrence.hasEndDate ? "False" : "True"; break;
                            // The last case, with no break needed; when hasEndDate is false the
                            // cell stays empty.
                            case "PatternEndDate" :
                                if (recurrence.hasEndDate) {
                                    Calendar cal = new GregorianCalendar( 1970, 1, 1 );
                                    cal.setTime( recurrence.endDate );
                                    value = StringUtils.formatDateTime( cal, true );
                                }
                        }
                        
                        // The comma goes before every cell except the first, so a trailing empty
                        // field still keeps its place in the row.
                        if (i != 0) {
                            textLine.append( ',' );
                        }
                        
                        if (value != null) {
                            textLine.append( CSVParser.quote( value ) );
                        }
                    }
                    
                    // A task whose customFieldValues is null adds no custom columns, so its row is
                    // shorter than the header.
                    if (customFields != null && customFields.size() > 0 && taskData.customFieldValues != null) {
                        // Refills the shared CustomField objects with this task's values, so each
                        // value must be read in the loop right after this call, before the next
                        // task overwrites it.
                        writeCustomFields( taskData.customFieldValues, customFields );
                                
                        for (CustomField f : customFields) {
                            value = f.getValue();
                            textLine.append( ',' );
                        
                            if (value != null) {
                                textLine.append( CSVParser.quote( value ) );
                            }
                        }
                    }
                } else {
                    // A new field list is parsed for each task. The XML path therefore never
                    // depends on the header step, and values from one task cannot carry into the
                    // next.
                    if (includeCustomFields) {
                        customFields = CustomFieldUtils.parseTemplates(
                        		application.getUserPreferenceData().getModuleCustomFieldsTemplates(
                                    (isProject ? 5 : 1), userCode), false);
                    }
                    
                    // Appends the whole task element to textLine, so each XML task takes exactly
                    // one line of the file.
                    taskToXml( textLine, taskData, recurrence, customFields );
                }
                
                textLine.append( "\r\n" );
                writer.write( textLine.toString() );
                writer.flush();
            } catch (Throwable e) {
                UVCLogger.log( e, "Task doExportCSV_XML: " + e, true );
            }
        }
        
        try {
            // Closes the root that the header opened; CSV files get no trailer.
            if (fileType == 2) {
                writer.write( "</UVCTasks>" );
            }
            
            writer.close();
        } catch (Throwable e) {
            UVCLogger.log( e, "Task doExportCSV_XML: " + e, false );
        }
        
        // Reached even when the final write or close failed, since that failure is only logged.
        return true;
    }
    
    
    //
    // ICS doExport.
    //
    public boolean exportIcs( final GlobalPoolInterface globalPool, final int userCode, final int folderCode, final boolean isProject,
            final File file, final String encoding, final AbstractApplication application )
    {
        // Returns false if the file cannot be opened or any write fails; the query is closed on
        // both paths. Unlike the CSV and XML export, records are neither sorted nor checked: each
        // record is written in query order, whatever parseRecord returns.
        try
        {
        	if (encoding != null) {
            	writer = new BufferedWriter( 
                        new OutputStreamWriter( new FileOutputStream( file ), encoding ) );
            } else  {
                writer = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( file ) ) );
            }
        } catch (Throwable ioe) {
            UVCLogger.log( ioe, "Export: ", true );
            return false;
        }
        
        // Select tasks and write details to file.
        final Task task = new Task(application);
        // Mode 2 for projects or 0 otherwise, with task code 0, selects every task of the user in
        // the folder, as the multi-task branch of the CSV and XML export does.
        final RemoteProcedureInterface rp = globalPool.getRemoteProcedure( "GV_SelectUserTaskDetails_550", 4, null );
        rp.setParamValue( 0, isProject ? 2 : 0 );
        rp.setParamValue( 1, Integer.toString( userCode ) );
        rp.setParamValue( 2, Integer.toString( folderCode ) );
        rp.setParamValue( 3, "0" );
        rp.executeQuery( false );
        
        final ICalComponent e = new ICalComponent();
        final RichTextPane notesDoc = new RichTextPane();
        final GregorianCalendar startCal = new GregorianCalendar();
        final GregorianCalendar recurrenceEndCal = new GregorianCalendar();
        final GregorianCalendar dueCal = new GregorianCalendar();
        final TaskData taskData = task.data;
        final RecurrenceRule recurrence = task.recurrence;
        
        try {
            // The header is written once, before the first event, and closed by END:VCALENDAR
            // after the loop.
            writer.write( ICalComponent.vcalendarHeader() );
            
            while (rp.moveNext()) {
                // One Task and one ICalComponent are reused for every record, so each field set below
                // overwrites the value from the previous record; the dates are cleared first, so a
                // task without one does not inherit the previous task's.
                task.parseRecord(rp);
                final GregorianCalendar fromCal = new GregorianCalendar( 1970, 1, 1 );
                final GregorianCalendar toCal = new GregorianCalendar( 1970, 1, 1 );
                e.summary = taskData.subject;
                e.categories = taskData.categoryLinks;
                e.dtStart = null;
                e.due = null;
                
                if (taskData.startDate != null) {
                    fromCal.setTime( taskData.startDate );
                    e.dtStart = StringUtils.formatDateTime( fromCal, true );
                }
                    
                if (taskData.dueDate != null) {
                    toCal.setTime( taskData.dueDate );
                    e.due = StringUtils.formatDateTime( toCal, true );
                }
                
                e.setPriorityFromIndex( taskData.priority );
                e.setStatusFromIndex( taskData.status );
                e.description = null;
                
                // Notes are loaded into a RichTextPane, and only the plain text of its document,
                // from offset 0 to its length, becomes the description. Empty or null notes give
                // no description.
                if (taskData.notes != null && taskData.notes.length() > 0) {
                    notesDoc.setContent( taskData.notes );
                    e.description = notesDoc.getDocument().getText( 0, notesDoc.getDocument().getLength() );
                }
                
                // The task's creation date becomes the CREATED value; startCal is reused, so only
                // its current value matters.
                startCal.setTime( task.createdDate );
                dueCal.setTime( task.lastModifiedDate );
                
                if (recurrence.endDate != null) {
                    recurrenceEndCal.setTime( recurrence.endDate );
                }
                
                e.created = StringUtils.formatDateTime( startCal, true );
                // The rule is built from the task's start calendar, which stays at 1 February 1970
                // when the task has no start date.
                e.buildRecurrenceRule( recurrence.type, recurrence.interval, recurrence.dayOfWeek, recurrence.monthInterval,
                        recurrence.hasEndDate, recurrenceEndCal, fromCal, false );
                // Task code 42 gives the UID UVC42, so exporting the same task again yields the
                // same UID.
                e.uid = "UVC" + Integer.toString( taskData.code );
                // The stamp is the time of export, not a time stored with the task.
                e.dtStamp = StringUtils.formatDateTime( Calendar.getInstance(), true );
                e.classification = ((taskData.accessType & 1) > 0) ? "PRIVATE" : "PUBLIC";
                String value = e.toICalString( false, false );
                writer.write( value );
                writer.flush();
            }
            
            // The calendar opened by the header above is closed once, after every event.
            writer.write( "END:VCALENDAR\r\n\r\n" );
            writer.close();
        } catch (Throwable ex) {
            UVCLogger.log( ex, "Task doExport: " + ex, false );
            // A failed export still releases the file, and reports the failure.
            try {
                writer.close();
            } catch (Throwable closeEx) {
                UVCLogger.log( closeEx, "Task doExport: " + closeEx, false );
            }
            
            rp.close();
            return false;
        }
        
        rp.close();
        return true;
    }
    
    //
    // Export to ICS string.
    //
    public static String buildIcsEvents( final AbstractApplication application, final int gid, final int userCode, final int immediateFlag,
            final String method, final String organizer )
    {
    	// Builds the events into one string instead of a file and adds no calendar header or
    	// END:VCALENDAR, so the caller wraps the result. A failure part way is logged, and the
    	// events built so far are still returned.
    	final StringBuilder builder = new StringBuilder();
        
        // Select tasks and build the event text.
        final Task task = new Task(application);
        final GlobalPoolInterface gp = application.getGlobalPool();
        final RemoteProcedureInterface rp = gp.getRemoteProcedure( "GV_SelectTask_550", 4, null );
        // Parameters run in this order: a short 0, immediateFlag, userCode and gid; they are
        // passed as numbers, not as the strings the file exports use.
        rp.setParamValue( 0, (short)0 );
        rp.setParamValue( 1, immediateFlag );
        rp.setParamValue( 2, userCode );
        rp.setParamValue( 3, gid );
        rp.executeQuery( false );
        
        final ICalComponent e = new ICalComponent();
        final RichTextPane notesDoc = new RichTextPane();
        // These calendars live outside the loop and are reused for each record, which is why
        // fromCal is reset explicitly when a task has no start date.
        final GregorianCalendar fromCal = new GregorianCalendar();
        final GregorianCalendar toCal = new GregorianCalendar();
        final GregorianCalendar startCal = new GregorianCalendar();
        final GregorianCalendar dueCal = new GregorianCalendar();
        final GregorianCalendar recurrenceEndCal = new GregorianCalendar();
        final TaskData taskData = task.data;
        final RecurrenceRule recurrence = task.recurrence;
        
        try {
            while (rp.moveNext()) {
                task.parseRecord(rp);
                
                e.summary = taskData.subject;
                e.categories = taskData.categoryLinks;
                e.dtStart = null;
                e.due = null;
                
                if (taskData.startDate != null) {
                    fromCal.setTime( taskData.startDate );
                    e.dtStart = StringUtils.formatDateTime( fromCal, true );
                } else {
                    // As in the file export, a task without a start date builds its recurrence
                    // rule from 1 February 1970, not from the previous task's start.
                    fromCal.set( 1970, 1, 1 );
                }
                
                if (taskData.dueDate != null) {
                    toCal.setTime( taskData.dueDate );
                    e.due = StringUtils.formatDateTime( toCal, true );
                }
                
                e.setPriorityFromIndex( taskData.priority );
                e.setStatusFromIndex( taskData.status );
                e.description = null;
                
                if (taskData.notes != null && taskData.notes.length() > 0) {
                    notesDoc.setContent( taskData.notes );
                    e.description = notesDoc.getDocument().getText( 0, notesDoc.getDocument().getLength() );
                }
                
                startCal.setTime( task.createdDate );
                dueCal.setTime( task.lastModifiedDate );
                
                if (recurrence.endDate != null) {
                    recurrenceEndCal.setTime( recurrence.endDate );
                }
                
                e.created = StringUtils.formatDateTime( startCal, true );
                e.buildRecurrenceRule( recurrence.type, recurrence.interval, recurrence.dayOfWeek, recurrence.monthInterval,
                        recurrence.hasEndDate, recurrenceEndCal, fromCal, false );
                
                e.uid = "UVC" + Integer.toString( taskData.code );
                e.dtStamp = StringUtils.formatDateTime( Calendar.getInstance(), true );
                e.classification = ((taskData.accessType & 1) > 0) ? "PRIVATE" : "PUBLIC";
                // The method and organizer are the same for every event in the result.
                e.icalMethod = method;
                e.organizer = organizer;
                // Unlike the file export, both output flags are true here.
                String value = e.toICalString( true, true );
                builder.append( value );
            }
        } catch (Throwable ex) {
            UVCLogger.log( ex, "Task doExport: " + ex, false );
        }
        
        rp.close();        
        return builder.toString();
    }
    
    
    // Replaces non-standard AM/PM markers with the standard ones.
    private static String normalizeAmPm( final String time )
    {
        // Each marker is replaced wherever it appears, in this order: "9:30 a.m." becomes "9:30
        // AM", and ".PD" or ".MD" is replaced by the same letters after a space.
        String result = StringUtils.replace( time, ".PD", " PD" );
        result = StringUtils.replace( result, ".MD", " MD" );
        result = StringUtils.replace( result, "a.m.", "AM" );
        result = StringUtils.replace( result, "p.m.", "PM" );
        return result;
    }
    
    // Returns the time format pattern matching the given time string, with an AM/PM marker if it has one.
    private static String timeFormatFor( final String time ) throws Exception
    {
        // Builds the pattern from the string's shape alone. The separator is ':' when one is
        // present, otherwise '.', and a string with neither throws. A space selects the 12-hour h
        // and adds " a". Seconds are added when the last separator sits after index 2: "9:30:15
        // PM" gives " h:mm:ss a", while "14.05" gives " H.mm". The pattern always starts with a
        // space.
        String prefix = "";
        char sep;
        
        if (time.indexOf( ':' ) != -1) {
            sep = ':';
        } else if (time.indexOf( '.' ) != -1) {
            sep = '.';
        } else {
            throw new Exception( "Time invalid" );
        }
        
        if (time.indexOf( ' ' ) != -1) {
            prefix = " h";
        } else {
            prefix = " H";
        }
        
        String result = prefix + sep + "mm";
        
        if (time.lastIndexOf( sep ) > 2) {
            result += sep + "ss";
        }
        
        if (time.indexOf( ' ' ) != -1) {
            result += " a";
        }
        
        return result;
    }
    
    /**
     * Reads lines until one contains END:VEVENT or END:VCALENDAR and returns everything read, each
     * line ending in '\n'. If the stream ends first, it returns null and the lines gathered so far
     * are dropped, so a final event with no closing line is lost.
     */
    static String readIcsEvent( final BufferedReader reader )
    {
    	final StringBuilder sb = new StringBuilder();
        
        while (true) {
            final String line = NetworkUtils.readLine( reader, 100000 );
            
            if (line == null) {
                return null;
            }
            
            sb.append( line ).append( '\n' );
            if (line.contains( "END:VCALENDAR" )) {
                return sb.toString();
            }
            
            if (line.contains( "END:VEVENT" ))  {
                // After END:VEVENT one more line is read and kept with the event, if there is one.
                final String next = NetworkUtils.readLine( reader, 100000 );
                
                if (next != null) {
                    sb.append( next ).append( '\n' );
                }
                
                return sb.toString();
            }
        }
    }
    
    /**
     * Does nothing when the list is null or empty or the XML is null. Otherwise every field is
     * first set to "", so a field missing from the XML ends up empty instead of keeping another
     * task's value. Values are read only from a UVCFields1.0 element; if that element is not
     * found, every field stays "".
     */
    private void writeCustomFields( final String xmlValues, final List<CustomField> customFields )
    {
        if (customFields != null && customFields.size() > 0 && xmlValues != null) {
            for (CustomField f : customFields) {
                f.setValue( "" );
            }
            
            final Element rootEl = CustomFieldUtils.findElement( CustomFieldUtils.parseDocument( xmlValues ), "UVCFields1.0" );
            
            if (rootEl != null) {
                CustomFieldUtils.readValues( customFields, rootEl );
            }
        }
    }
    
    // Builds an XML representation of this task.
    public String taskToXml( final StringBuilder output, final TaskData task, final RecurrenceRule recurrence,
            final List<CustomField> customFields )
    {
        // Appends to the caller's builder and returns the builder's entire content, not just this
        // task's element, so within exportCsvXml the returned string can start with earlier text.
        // Subject, Body and Categories are left out when null and written as empty elements when
        // empty.
        output.append( "<task>" );
        final Calendar cal = new GregorianCalendar( 1970, 1, 1 );
        
        appendXmlElement( output, "Subject", task.subject );
        // As in the CSV path, a task without a start or due date leaves that element out.
        if (task.startDate != null) {
            cal.setTime( task.startDate );
            appendXmlElement( output, "Start", StringUtils.formatDateTime( cal, true ) );
        }
        
        if (task.dueDate != null) {
            cal.setTime( task.dueDate );
            appendXmlElement( output, "Due", StringUtils.formatDateTime( cal, true ) );
        }
        
        appendXmlElement( output, "Body", task.notes );
        appendXmlElement( output, "Categories", task.categoryLinks );
        // Importance is the raw priority index, whereas the CSV Priority column holds the
        // localized text.
        appendXmlElement( output, "Importance", Integer.toString( task.priority ) );
        // Bit 0 of accessType set gives sensitivity 2, otherwise 0.
        appendXmlElement( output, "Sensitivity", ((task.accessType & 1) > 0) ? "2" : "0" );
        output.append( recurrenceXml( recurrence ) );
        
        if (customFields != null && customFields.size() > 0 && task.customFieldValues != null) {
            writeCustomFields( task.customFieldValues, customFields );
                    
            for (CustomField f : customFields) {
                String value = f.getValue();
                
                if (value == null) {
                	continue;
                }
                
                // The custom field name becomes the element name: a character that an XML name
                // cannot hold becomes '_' (getDisplayName shows '_' as a space), and a name that
                // does not start with a letter or '_' gets a leading '_'. The value is escaped.
                final String name = f.name.replaceAll( "(?U)[^\\w.-]", "_" );
                appendXmlElement( output, name.matches( "(?U)[\\p{L}_].*" ) ? name : "_" + name, value );
            }
        }
        
        output.append( "</task>" );
        return output.toString();
    }
    
    
    // Builds an XML representation of the recurrence
    private String recurrenceXml( final RecurrenceRule recurrence )
    {
        // Writes the same numbers as the CSV columns: internal type 2 becomes RecurrenceType 3
        // with Instance interval + 1 and a one-bit mask, while type 3 becomes 2 and type 4 becomes
        // 5. A task that does not repeat gets only IsRecurring False, with no NoEndDate element,
        // which the CSV path does write.
        final StringBuilder output = new StringBuilder();
        appendXmlElement( output, "IsRecurring", ((recurrence.type > 0) ? "True" : "False") );
        
        if (recurrence.type == 1) {
            appendXmlElement( output, "RecurrenceType", "1" );
            appendXmlElement( output, "Interval", Integer.toString( recurrence.interval ) );
            appendXmlElement( output, "DayOfWeekMask", Integer.toString( recurrence.dayOfWeek ) );
        } else if (recurrence.type == 3) {
            appendXmlElement( output, "RecurrenceType", "2" );
            appendXmlElement( output, "Interval", Integer.toString( recurrence.interval ) );
        } else if (recurrence.type == 4) {
            appendXmlElement( output, "RecurrenceType", "5" );
            appendXmlElement( output, "Interval", Integer.toString( recurrence.interval ) );
        } else if (recurrence.type == 2) {
            appendXmlElement( output, "RecurrenceType", "3" );
            appendXmlElement( output, "Interval", Integer.toString( recurrence.monthInterval ) );
            appendXmlElement( output, "Instance", Integer.toString( recurrence.interval + 1 ) );
            appendXmlElement( output, "DayOfWeekMask", Integer.toString( 1 << recurrence.dayOfWeek ) );
        }
        
        if (recurrence.type > 0) {
            appendXmlElement( output, "NoEndDate", recurrence.hasEndDate ? "False" : "True" );
            if (recurrence.hasEndDate) {
                Calendar cal = new GregorianCalendar( 1970, 1, 1 );
                cal.setTime( recurrence.endDate );
                appendXmlElement( output, "PatternEndDate", StringUtils.formatDateTime( cal, true ) );
            }
        }
        
        return output.toString();
    }
    
    // Appends the given XML element to the StringBuilder
    private void appendXmlElement( final StringBuilder builder, final String name, final String value )
    {
        // A null value writes nothing, an empty value writes a self-closing element such as
        // <Body/>, and any other value is escaped; the name is not escaped, so it must already be
        // a valid element name.
        if (value != null) {
            if (value.length() > 0) {
                builder.append( '<' ).append( name ).append( '>' );
                builder.append( com.uvc.text.xml.XmlText.escape( value ) );
                builder.append( "</" ).append( name ).append( '>' );
            } else {
                builder.append( '<' ).append( name ).append( "/>" );
            }
        }
    }
}
