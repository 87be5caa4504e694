/*
 * Holds one task's column values for database writes. The column name array, handed to the
 * superclass constructor, lists 25 columns in the same order that setParamValues binds fields,
 * starting at the caller's index. For inserts, the field-name and field-value builders each extend
 * the superclass text with five extra entries. Those entries come from userCode,
 * lastModifiedUserCode and three database timestamps.
 */
package app.tasks;

import com.uvc.database.AbstractDatabaseObject;
import com.uvc.database.ParamInterface;

import java.util.Date;

/**
 * Stores details for a task.
 */
public class TaskData extends AbstractDatabaseObject {
	
	public int code;
	public int userCode;
	public int parentCode;
	public int taskType;
	public String subject; 
	public Date startDate;
	public Date dueDate;
	public int priority;
	public int status;
	public String notes; 
	public int lastModifiedUserCode;
	public int accessType;
	public Date completedDate;
	public float completedPercentage;
	public int totalWork;
	public int actualWork;
	public String categoryLinks;
	public String contactLinks;
	public String taskRecipients;
	public int taskGroupCode;
	
	public String taskRecipientCodes;
	public String contactLinkCodes;
	public String customFieldValues;
	
	public Date onHoldUntilDate;
	public int bitFlags;
	public int reserved;
	
	/**
	 * Position matters: entry n here pairs with the nth value bound in setParamValues, so a new
	 * column needs both entries added at the same place. With a start index of 1, BitFlags is
	 * bound at index 25.
	 */
	private static final String[] columnNames = {
		"Code",
		"UserCode",
		"ParentCode",
		"TaskType",
		"Subject", 
		"StartDate", 
		"DueDate",
		"Priority",
		"Status",
		"Notes",
		"CreatedUserCode",
		"AccessType",
		"CompletedDate",
		"CompletedPercentage",
		"TotalWork",
		"ActualWork",
		"CategoryLinks",
		"ContactLinks",
		"TaskRecipients",
		"TaskGroupCode",
		"TaskRecipientCodes",
		"ContactLinkCodes",
		"CustomFieldValues",
		"OnHoldUntilDate",
		"BitFlags"
	};
	
	
	/**
	 * Create a new instance of TaskData.
	 */
	public TaskData() {
		super(columnNames);
	}
	
	/**
	 * Set the param values for this object.
	 * @param query the query to set the values within
	 * @param index the start index within the query to set the values
	 */
	public void setParamValues(ParamInterface query, int index) {
		query.setParamValue(index++, code);
		query.setParamValue(index++, userCode);
		query.setParamValue(index++, parentCode);
		// The type, priority, status, access type and bit flags fields are narrowed to short, so
		// any value outside the short range wraps. For example, 40000 is bound as -25536.
		query.setParamValue(index++, (short) taskType);
		query.setParamValue(index++, subject);
		query.setParamValue(index++, startDate, false); 
		query.setParamValue(index++, dueDate, false);
		query.setParamValue(index++, (short) priority);
		query.setParamValue(index++, (short) status);
		// An empty notes string is stored as SQL NULL, while subject and the link strings are
		// bound unchanged.
		if ((notes == null) || (notes.length() == 0))
			query.setParamValue(index++, ((String) null));
		else
			query.setParamValue(index++, notes); 
		// This slot pairs with the CreatedUserCode column name, yet it takes lastModifiedUserCode.
		query.setParamValue(index++, lastModifiedUserCode);
		query.setParamValue(index++, (short) accessType);
		query.setParamValue(index++, completedDate, false);
		query.setParamValue(index++, completedPercentage);
		query.setParamValue(index++, totalWork);
		query.setParamValue(index++, actualWork);
		query.setParamValue(index++, categoryLinks);
		query.setParamValue(index++, contactLinks);
		query.setParamValue(index++, taskRecipients);
		query.setParamValue(index++, taskGroupCode);
		query.setParamValue(index++, taskRecipientCodes);
		query.setParamValue(index++, contactLinkCodes);

		if ((customFieldValues == null) || (customFieldValues.length() == 0))
			query.setParamValue(index++, ((String) null));
		else
			query.setParamValue(index++, customFieldValues); 

		query.setParamValue(index++, onHoldUntilDate, false);
		query.setParamValue(index++, (short) bitFlags);
	}
	
	/**
	 * Build the field names for this object's INSERT statement.
	 */
	@Override
	public String buildAddQueryFieldNames() {
		String fieldList = super.buildAddQueryFieldNames();
		// These five names must line up one-for-one with the five values appended in
		// buildAddQueryFieldValues. ParentUserCode receives userCode.
		fieldList += ",ParentUserCode,LastModifiedUserCode,CreatedDate,LastModifiedDate,localLastModifiedDate";
		return fieldList;
	}
	
	/**
	 * Build the field values for this objects INSERT statement.  These values
	 * correspond with the returned value of buildAddQueryFieldNames().
	 */
	@Override
	public String buildAddQueryFieldValues() {
		String fieldValues = super.buildAddQueryFieldValues();
		// The values are concatenated into SQL text rather than bound. The two ints render as
		// plain digits, and the three timestamps come from the database clock at insert time.
		fieldValues += ("," + userCode + "," + lastModifiedUserCode +
			",CURRENT_TIMESTAMP,CURRENT_TIMESTAMP,CURRENT_TIMESTAMP");
		return fieldValues;
	}
}
