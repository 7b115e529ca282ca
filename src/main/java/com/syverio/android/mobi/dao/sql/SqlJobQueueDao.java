/*
 * Stores and reads upload jobs in a SQLite job_queue table through the read and write database
 * handles that SqlBaseDao supplies. The list and count queries are built from shared fragments: a
 * fixed column list, the table alias, a filter that hides negative priorities and drops the
 * priority values given in excludeList (bound as parameters), and an ordering by priority, retry
 * count and row id. Each listed row becomes a ServerUpload. addJob adds one row per profile, or
 * resets an existing row with the same fileid, profileid and job type instead of inserting a
 * duplicate. Other updates address rows either by _id or by that three-part key, and SQLite errors
 * are logged and returned as false, -1, null or an empty result rather than thrown.
 */
package com.syverio.android.mobi.dao.sql;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.util.Log;

import com.syverio.android.mobi.dao.IJobQueueDao;
import com.syverio.android.mobi.domain.ServerUpload;
import com.syverio.android.mobi.domain.Upload;
import com.syverio.android.mobi.utils.MimeType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class SqlJobQueueDao extends SqlBaseDao implements IJobQueueDao
{
	private static final String TAG = "SqlJobQueueDao";
	
	
	public static final String JOB_QUEUE_ALIAS = "jq";
	/**
	 * Table plus alias, so every fragment below can refer to columns as jq.<column>.
	 */
	private static final String uploadListFullQuery = "job_queue " + JOB_QUEUE_ALIAS;
	
	/**
	 * Ends on a bare column so callers can append NOT IN and a parenthesised list. With
	 * excludeList [3, 5] the filter reads jq.priority >= 0 AND jq.priority NOT IN (?,? ). Rows
	 * with a negative priority stay out of every list until promotePriority flips their sign.
	 */
	private static final String uploadListWhereClause = JOB_QUEUE_ALIAS + ".priority >= 0"
		+ " AND "
		+ JOB_QUEUE_ALIAS + ".priority";
	
	/**
	 * Highest priority comes first. Ties go to the job with fewer retries, then to the lower _id,
	 * so a job that keeps failing falls behind fresh jobs of the same priority.
	 */
	private static final String uploadListOrderByClause = JOB_QUEUE_ALIAS + ".priority DESC "
		+ ", " + JOB_QUEUE_ALIAS + ".retry_count ASC "
		+ ", " + JOB_QUEUE_ALIAS + "._id ASC ";
	
	/**
	 * Only the first column, fileid, is read by getQueuedFiles.
	 */
	private static final String queuedJobQuery = "SELECT job_queue.fileid, job_queue.job_type FROM job_queue WHERE job_queue.job_type != 2";
	
	/**
	 * Set only by startListeningForChanges and stopListeningForChanges; the handler and its value
	 * are stored by registerHandler.
	 */
	private Boolean    mListening = false;
	private Handler    mEventNotifier;
	private int        mEventNotifierVal;
	
	/**
	 * Callers append a number directly, e.g. jq.priority = -50 to count held jobs.
	 */
	public static final String uploadListByPriority = JOB_QUEUE_ALIAS + ".priority = ";

	
    @Override
    protected String getTableName()
    {
    	return "job_queue";
    }
    
    /**
     * Returns queued jobs in the shared order, skipping negative priorities and any priority
     * listed in excludeList. A limit of 0 returns every match; getNextJob passes 1.
     */
    public List<Upload> getJobList(List<Integer> excludeList, int limit)
    {
		String withLimitClause = "";
		// Only 0 means unlimited; any other value adds a placeholder that generateParamList fills.
		if (limit == 0)
		{  //  no limiting....
		    withLimitClause = "";
		}
		else
		{
		    withLimitClause = " LIMIT ?";
		}

		List<Upload> list = new ArrayList<Upload>();
		
		StringBuilder sqlbuf = new StringBuilder(450); 
		sqlbuf.append("SELECT "); 
		sqlbuf.append(generateQueryList());
		sqlbuf.append(" FROM ");
		sqlbuf.append(uploadListFullQuery);
		sqlbuf.append(" WHERE ");
		sqlbuf.append(uploadListWhereClause);
		sqlbuf.append(" NOT IN ");
		// Must run before generateParamList. It appends -1 to an empty list, and the parameter
		// array has to contain one value per placeholder.
		sqlbuf.append(generateTypeExcludesParam(excludeList));
		sqlbuf.append(" ORDER BY ");
		sqlbuf.append(uploadListOrderByClause);
		sqlbuf.append(" ");
		sqlbuf.append(withLimitClause);
		
		String[] sqlParamList = generateParamList(excludeList, limit);
		
		String sql = sqlbuf.toString();
		String msg = "getJobList: " + sql;
		msg = "  args: " + sqlParamList.length;

		Cursor cursor = null;

		try
		{
		    // Parameters bind in text order: the exclude values first, then the limit value for
		    // LIMIT ?.
		    cursor = getMyReadDB().rawQuery(sql,  sqlParamList);
		    if ((cursor != null) && (cursor.getCount() > 0))
		    {
				msg = "Found " + cursor.getCount() + " items";
				
				while (cursor.moveToNext())
				{
				    Upload upload = generateUploadFromCursor(cursor);
				    
				    list.add(upload);
				}
		    }
		}
		catch (SQLiteException e)
		{
		    // A failed query returns whatever rows were read before the failure, usually an empty
		    // list, instead of throwing.
		    Log.e(TAG, "getJobList: failed: " + e.getMessage());
		    
		}
		finally
		{
		    if (cursor != null)
		    {
		    	cursor.close();
		    }
		}

		return list;
    }	

    /**
     * Turns the exclude values and an optional limit into bind arguments. With [3, 5] and limit 1
     * the result is {"3", "5", "1"}; with limit 0 it is {"3", "5"}.
     */
    private String[] generateParamList(List<Integer> excludeList, Integer limit)
    {
    	int cnt = excludeList.size();
    	int size = excludeList.size();
    	if (excludeList.size() == 0)
    		size = 1;
    	if(limit != 0)
    		size ++;

    	String[] sqlParamList = new String[size];
    	int i = 0;
    	// i ends at excludeList.size(), which is the slot reserved for the limit.
    	for (; i < excludeList.size(); ++i )
    		sqlParamList[i] = excludeList.get(i).toString();

		if(limit > 0)
		{
			String limitString = limit.toString();
			sqlParamList[i] = limitString;  //  Parmameterized LIMIT
		}
    	
    	return sqlParamList;
    }
    
    
    /**
     * Counts the rows getJobList would return without a limit. Returns -1 on a SQLite error and 0
     * if the cursor is empty.
     */
    public int getUploadCount(List<Integer> excludeList)
    {
    	StringBuilder sqlbuf = new StringBuilder(450); 

    	sqlbuf.append("SELECT COUNT(*) ");
    	sqlbuf.append(" FROM ");
    	sqlbuf.append(uploadListFullQuery);
		sqlbuf.append(" WHERE ");
		sqlbuf.append(uploadListWhereClause);
		sqlbuf.append(" NOT IN ");
		sqlbuf.append(generateTypeExcludesParam(excludeList));

		// A limit of 0 keeps the array to the exclude values only, matching this query, which has
		// no LIMIT placeholder.
		String[] sqlParamList = generateParamList(excludeList, 0);
		
		String sql = sqlbuf.toString();
		String msg = "getUploadCount: " + sql;
    	
    	int count = 0;

    	Cursor cursor = null;
    	try
    	{
    		cursor = getMyReadDB().rawQuery(sql,  sqlParamList);
    		if ((cursor != null) && (cursor.getCount() > 0))
    		{
    			if (cursor.moveToNext())
    			{

    				count = cursor.getInt(0);
    				msg = "Found " + count + " items";
    				
    			}
    			else
    				count = -1;
    		}
    	}
    	catch (SQLiteException e)
    	{
    		Log.e(TAG, "getUploadCount: failed: " + e.getMessage());
    		
    		count = -1;
    	}
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    	}


    	return count;
    }
    
    
    /**
     * Counts rows with exactly this priority, negative values included, so held jobs can be
     * counted. The number is concatenated into the SQL and no arguments are bound. Returns -1 on
     * error.
     */
    public int getUploadCount(int priority)
    {
    	StringBuilder sqlbuf = new StringBuilder(450); 

    	sqlbuf.append("SELECT COUNT(*) ");
    	sqlbuf.append(" FROM ");
    	sqlbuf.append(uploadListFullQuery);
    	
		sqlbuf.append(" WHERE ");
		sqlbuf.append(uploadListByPriority + priority);
		
		String sql = sqlbuf.toString();
		String msg = "getUploadCount: " + sql;
    	
    	int count = 0;

    	Cursor cursor = null;
    	try
    	{
    		cursor = getMyReadDB().rawQuery(sql,  null);
    		if ((cursor != null) && (cursor.getCount() > 0))
    		{
    			if (cursor.moveToNext())
    			{

    				count = cursor.getInt(0);
    				msg = "getUploadCount found " + count + " @ PriorityCode:" + priority;
    				
    			}
    			else
    				count = -1;
    		}
    	}
    	catch (SQLiteException e)
    	{
    		msg = "getUploadCount:failed!! " + e.getMessage() + " _show_notif";
    		Log.e(TAG, msg);
    		
    		count = -1;
    	}
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    			cursor = null;
    		}
    	}


    	return count;
    }
    
    /**
     * Same selection and order as getJobList, with one more condition on the flags column.
     */
    public List<Upload> getDesktopUploadList(List<Integer> excludeList, int limit)
    {
		String withLimitClause = "";
		if (limit == 0)
		{  //  no limiting....
		    withLimitClause = "";
		}
		else
		{
		    withLimitClause = " LIMIT ?";
		}
		
		
		// The int is concatenated in decimal form. SQLite applies & before >, so the clause reads
		// NOT ((flags & mask) > 0) and keeps only rows with none of the mask bits set, including
		// rows with flags 0.
		final int DESKTOP_BITS_MASK = 0x7DDD;  //  bits set = bits to AND
		
		List<Upload> list = new ArrayList<Upload>();
		
		StringBuilder sqlbuf = new StringBuilder(450); 
		sqlbuf.append("SELECT "); 
		sqlbuf.append(generateQueryList());
		sqlbuf.append(" FROM ");
		sqlbuf.append(uploadListFullQuery);
		sqlbuf.append(" WHERE ");
		sqlbuf.append(uploadListWhereClause);
		sqlbuf.append(" NOT IN ");
		sqlbuf.append(generateTypeExcludesParam(excludeList));
		sqlbuf.append(" AND ");
		sqlbuf.append("NOT ");
		sqlbuf.append(JOB_QUEUE_ALIAS + ".flags");
		sqlbuf.append(" & ");
		sqlbuf.append(DESKTOP_BITS_MASK + " > 0");
		sqlbuf.append(" ORDER BY ");
		sqlbuf.append(uploadListOrderByClause);
		sqlbuf.append(" ");
		sqlbuf.append(withLimitClause);
		
		String[] sqlParamList = generateParamList(excludeList, limit);
		
		String sql = sqlbuf.toString();
		String msg = "getDesktopUploadList: " + sql;
		msg = "  args: " + sqlParamList.length;

		Cursor cursor = null;

		try
		{
		    cursor = getMyReadDB().rawQuery(sql,  sqlParamList);
		    if ((cursor != null) && (cursor.getCount() > 0))
		    {
				while (cursor.moveToNext())
				{
				    Upload upload = generateUploadFromCursor(cursor);
				    
				    list.add(upload);
				}
		    }
		}
		catch (SQLiteException e)
		{
		    Log.e(TAG, "getDesktopUploadList: failed: " + e.getMessage());
		}
		finally
		{
		    if (cursor != null)
		    {
		    	cursor.close();
		    }
		}

		return list;
    }

    /**
     * Runs the desktop query with LIMIT 1, so at most one row is read.
     */
    public boolean haveDesktopUploads(List<Integer> excludeList)
    {
    	List<Upload> list = getDesktopUploadList(excludeList, 1);
    	if(list == null)
    		return false;
    	if (list.size() > 0)
    		return true;
    	return false;
    }

    public Upload getNextDesktopUpload(List<Integer> excludeList)
    {
    	// A limit of 1 means the single row is the first in priority, retry and _id order.
    	List<Upload> list = getDesktopUploadList(excludeList, 1);
    	
    	if(list != null && list.size() > 0)
    		return list.remove(0);
    	else
    		return null;
    }
    
    @Override
    public Upload getNextJob(List<Integer> excludeList)
    {
    	// Next job by the shared ordering; null when no non-excluded, non-negative job remains.
    	List<Upload> list = getJobList(excludeList, 1);
    	if ((list != null) && (list.size() > 0))
    		return list.remove(0);
    	else
    		return (null);  //  No more left!!
    }

    /**
     * A rowId of -1 returns false without touching the database. A null fileId leaves the fileid
     * column as it is. path and signature are written as given, so passing null stores NULL.
     */
    @Override
    public boolean modifyJob(long rowId, Long fileId, String path, String signature, int photoSize)
    {
    	boolean rc = false;

    	if (rowId == -1)
    		rc = false;
    	else
    	{
    		ContentValues values = new ContentValues();
    		if(fileId != null)
    			values.put("fileid", fileId);
    		values.put("path", path);
    		values.put("photo_size", photoSize);
    		values.put("signature", signature);

    		try
    		{
    			rc = getMyDB().update(getTableName(), values, "_id = " + rowId, null) != -1;
    			if(rc)
    			{
    				String msg = "UPDATE uploadFileList rowId=" + rowId + ": " + values.toString();
    			}
                else
                {
        			String msg = "UPDATE uploadFileList failed for rowId=" + rowId;
        			Log.e(TAG, msg);
                }
    		}
    		catch (SQLiteException e)
    		{
    			Log.e(TAG, "modifyUpload: failed: " + e.getMessage());

    		}
    	}

        return rc;
    }
    
    
    /**
     * Unlike the other overload, fileid is always written, so a null fileId stores NULL; priority
     * is replaced too.
     */
    public boolean modifyJob(long rowId, Long fileId, int priority)
    {
    	boolean rc = false;

    	if (rowId == -1)
    		rc = false;
    	else
    	{
    		ContentValues values = new ContentValues();

    		values.put("fileid", fileId);
    		values.put("priority", priority);

    		try
    		{
    			rc = getMyDB().update(getTableName(), values, "_id = " + rowId, null) != -1;
    			if(rc)
    			{
    				String msg = "UPDATE uploadFileList rowId=" + rowId + ": " + values.toString();
    			}
                else
                {
        			String msg = "UPDATE uploadFileList failed for rowId=" + rowId;
        			Log.e(TAG, msg);
                }
    		}
    		catch (SQLiteException e)
    		{
    			Log.e(TAG, "modifyUpload: failed: " + e.getMessage());

    		}
    	}

        return rc;
    }
    
    /**
     * addJob
     * 
     * Adds a job for the file once per profile. If an entry for the same
     * file, profile and job type already exists, it is reset and updated
     * instead of inserting a new one. Stops at the first profile id of -1.
     * 
     * @param workflow job type
     * @param jobPriority priority of the job, may be null
     * @param fileId file table database row id, -1 skips the lookup of an existing entry
     * @param profileIds profiles the job is added for
     * @param signature we calculate
     * @return false if an insert failed or a database error occurred
     */

	@Override
	public boolean addJob(int workflow,
						  Integer jobPriority, 
	                      long fileId, 
	                      List<Integer> profileIds,
	                      String signature, Integer mediaType, int photoSize) 
	{
    	Cursor c = null;
    	int errorCount = 0;
    	
		Log.i(TAG, "addJob() id="+fileId+"  jobType=" + workflow + ", prio=" + jobPriority + ", mediaType=" + mediaType + ", sig=" + signature);

    	
    	// Each profile is handled on its own; a failure in one profile's lookup or update does not
    	// undo work already done for earlier profiles.
    	Iterator<Integer> iter = profileIds.iterator();
    	while(iter.hasNext())
    	{
    		Integer value = iter.next();
    		// -1 acts as a terminator; any ids after it are ignored.
    		if(value == -1)
    			break;
    		try
            {	
    			boolean addRequired = true;
            	
                // With fileId -1 no lookup happens. c is still null here because the finally block
                // resets it on each pass, so a new row is always inserted.
                if (fileId != -1)
    			{
                	// returns a cursor if found..
                	c = getJobEntry(fileId, value.intValue(), workflow);                
    			}
                

    			
    			if (c != null) 
    			{	
    				// update existing row for resend...
    				
    				ContentValues values = new ContentValues();
    				
        			// Reusing a row resets it to not completed with zero retries, so it is queued
        			// again from scratch.
        			values.put("completed", 0);
        			values.put("retry_count", 0);
        			values.put("job_type", workflow);
        			values.put("photo_size", photoSize);
        			
        			// Null priority, media type or signature leaves the stored value unchanged on
        			// update. On insert, the same nulls are stored as NULL.
        			if (jobPriority != null) 
        			{
        				values.put("priority", jobPriority);
        			}
        			if (mediaType != null) 
        			{
        				values.put("media_type", mediaType);
        			}
            		if (signature != null)
            		{
            			values.put("signature", signature);
            		}

        			updateJobEntry(fileId, value.intValue(), workflow, values);

    				addRequired = false;          
                    
    			} 

                if (addRequired == true) 
                {	
                	// Only a priority of exactly 100 is labelled user initiated; null or any other
                	// value gets the device label.
                	String priolabel = Integer.valueOf(100).equals(jobPriority) ? "USER_INITIATED" : "DEVICE_INITIATED";

	            	// A failed insert ends the whole call with false at once, leaving rows already
	            	// added for earlier profiles in place.
	            	if (!addJobEntry(workflow, jobPriority, fileId, value, signature, mediaType, photoSize)) 
		        	{	
		        		String msg = " ERROR INSERT " + priolabel + " uploadFileList: entry fileId " + fileId
		        				+ " profileId " + value + " signature " + signature + " jobPriority " + jobPriority
		        				+ " jobType " + workflow;
		        		return false;
		        	}
		        	else
		        	{
		        		String msg = " INSERTED " + priolabel + " addJobEntry: fileId " + fileId
		        				+ " profileId " + value + " signature " + signature + " jobPriority " + jobPriority
		        				+ " jobType " + workflow;
		        	}

                }
            
            }
            catch (SQLiteException sqe)
            {
                sqe.printStackTrace();
                // A SQLite exception is counted and the loop moves on to the next profile; the
                // final result is then false.
                errorCount++;
            }
            finally {
                if (c != null)
                {
                	c.close();
                	c = null;
                }            	
            }
       
    	}
        return (errorCount == 0);
	}
    
	
	
	
    /**
     * Passes -1 as the profile id, so only rows whose profileid column is -1 are matched.
     */
    public boolean setPriority(long fileId, int fileType, int priority)
    {
        boolean uploadFileListEntryCompleted = false;

        ContentValues values = new ContentValues();
        
		values.put("priority", priority);

        uploadFileListEntryCompleted = updateJobEntry(fileId, -1, fileType, values);

        return uploadFileListEntryCompleted;
    }
    

    
    @Override
	public boolean setPriorityByRow(long rowId, int priority)
    {
        boolean rc = false;

        ContentValues values = new ContentValues();
        
		values.put("priority", priority);
		try
		{
		    rc = getMyDB().update(getTableName(), values, "_id = " + rowId, null) != -1;
		}
		catch (SQLiteException e)
		{
		    e.printStackTrace();
		}

        return rc;
    }

    /**
     * Returns a held job to the queue by negating its priority, e.g. -50 becomes 50. The
     * priority<0 guard keeps a second call from turning 50 back into -50.
     */
    @Override
	public boolean promotePriority(long rowId)
    {
        boolean rc = true;

        try
		{
        	//  Note: this is a relative operation.... not using ContentValues...
        	String exec = "UPDATE " + getTableName() + 
        				  " SET priority=" + "-" + "priority" +
        				  " WHERE _id=" + rowId +
        				  " AND priority<0"; 
        	
		    // execSQL reports no row count, so rc stays true even when no row matched; it becomes
		    // false only on an exception.
		    getMyDB().execSQL(exec);
		    Log.i(TAG, exec);
		}
		catch (SQLiteException e)
		{
		    e.printStackTrace();
		    rc = false;
		}

        return rc;
    }
    
    /**
     * Updates every row matching the fileid, profileid and job type key.
     */
    public boolean setSignature(long fileId, long profileId, int fileType, String signature)
    {
        ContentValues values = new ContentValues();

		values.put("signature", signature);

        return updateJobEntry(fileId, profileId, fileType, values);
    }

    /**
     * Updates the single row with this _id.
     */
    public boolean setSignature(long rowId, String signature)
    {
        ContentValues values = new ContentValues();
        
		values.put("signature", signature);

        return updateJobEntry(rowId, values);
    }
    
    /**
     * Keyed variant: writes the retry count for every row matching fileid, profileid and workflow.
     */
    @Override
    public boolean setRetryCount(long fileId, long profileId, int workflow, int retryCount)
    {
        ContentValues values = new ContentValues();

        values.put("retry_count", retryCount);
        
        boolean rc = updateJobEntry(fileId, profileId, workflow, values);

        return rc;
    }
    
    
    
    /**
     * Row-id variant of setRetryCount.
     */
    public boolean setRetryCount(long rowId, int retryCount)
    {
        ContentValues values = new ContentValues();

        values.put("retry_count", retryCount);
        
        boolean rc = updateJobEntry(rowId, values);

        return rc;
    }
    
    /* (non-Javadoc)
	 * @see com.syverio.android.mobi.dao.IJobQueueDao#getRetryCount(long)
	 */
    @Override
	public int getRetryCount(long rowId)
    {
    	int count = -1;
    	Cursor c = getJobEntry(rowId);
    	try
    	{
    		if(c != null)
    			count = c.getInt(c.getColumnIndex("retry_count"));
    	}
		catch (SQLiteException e)
		{
		    e.printStackTrace();
		    count = -1;
		}
		finally
		{
			if (c != null)
				c.close();
		}

        return count;
    }
    
    
    @Override
	public boolean clearAll()
    {
        return (clearJobs());
    }
    

    /**
     * Reads the profiles table by _id and returns profile_name from the first row, or null when
     * there is no row or the query fails.
     */
    public String getProfileName(long profileid) {
    	
    	String sql = "SELECT profile_name,_id FROM profiles WHERE _id=" + profileid + " ";
    	
    	Cursor cursor = null;
    	String name = null;
    	try
    	{
    		cursor = getMyReadDB().rawQuery(sql,  null);
    		if (cursor == null)
    		    return null;  //  no data table or NO records found...

    		if (cursor.moveToNext())
    		{
    				
    				name = cursor.getString(cursor.getColumnIndex("profile_name"));
    		}
    		
    	}
    	catch (SQLiteException e)
    	{
    		Log.e(TAG, "getJobList: failed: " + e.getMessage());
    	} 
    	
    	
    	finally
    	{
    		if (cursor != null)
	    		cursor.close();
    	}
    	
    	return name;

    }

    /**
     * The caller owns the returned cursor and must close it. Rows are ordered by fileid. Returns
     * null if the query throws.
     */
    public Cursor getAllJobEntries()
    {
        Cursor cursor = null;

        try
        {
			cursor = getMyReadDB().rawQuery("SELECT * FROM " + uploadListFullQuery + " ORDER BY " + JOB_QUEUE_ALIAS + ".fileid", null);
			
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, e.getMessage());
            cursor = null;
        }

        return (cursor);
    }

    /**
     * The empty where clause deletes every row. clearAll delegates here.
     */
    @Override
    public boolean clearJobs()
    {
    	boolean rc = false;

    	try
    	{
    		if(getMyDB().delete(getTableName(), "", null) != -1)
    		    rc = true;
    	}
    	catch (SQLiteException e)
    	{
    		Log.e(TAG, "clearUploads: failed: " + e.getMessage());
    	}
    	return rc;
    }

    /**
     * Columns are looked up by name, so the cursor must come from a select with generateQueryList.
     * Cursors from getJobEntry lack flags, media_type and photo_size and cannot be passed in.
     */
    private Upload generateUploadFromCursor(Cursor c)
    {
		final ServerUpload upload = new ServerUpload();

		upload.setRowId(c.getLong(c.getColumnIndex("_id")));
		upload.setFileId(c.getLong(c.getColumnIndex("fileid")));
		
		long profileId = c.getLong(c.getColumnIndex("profileid"));

		upload.setProfileId(profileId);
		upload.setSignature(c.getString(c.getColumnIndex("signature")));
		
		
		// Media type is first set to 1, then the stored media_type goes through setMimeType, and
		// setMimeType is called again with whatever getMediaType then returns; ServerUpload's
		// setters decide the final values.
		upload.setMediaType(1);
		int mtype = c.getInt(c.getColumnIndex("media_type"));
		upload.setMimeType(mtype);
		
		upload.setMimeType(upload.getMediaType());  // force normalization...
		
		upload.setFlags(c.getInt(c.getColumnIndex("flags")));
		
		upload.setUploadType(c.getInt(c.getColumnIndex("job_type")));  //  workflow
		upload.setPriority(c.getInt(c.getColumnIndex("priority")));
		upload.setSharePhotoSize(c.getInt(c.getColumnIndex("photo_size")));
		
		return upload;
    }

    /**
     * Inserts one fresh row with completed 0 and retry_count 0 and does not check for an existing
     * row; addJob does that lookup first. A null prio is stored as NULL, and such a row never
     * passes the priority >= 0 filter of the list queries.
     */
    public boolean addJobEntry(int workflow, 
    		Integer prio,
            long fileId, 
            int profId, 
            String signature, 
            Integer mediaType, 
            int photoSize) {
    
       	ContentValues values = new ContentValues();
       	
		values.put("fileid", fileId);
		values.put("profileid", profId);
		values.put("completed", 0);
		values.put("retry_count", 0);
		values.put("signature", signature);
		values.put("priority", prio);
		values.put("job_type", workflow);
		values.put("media_type", mediaType);
		values.put("photo_size", photoSize);
		
        boolean rc = false;

        try
        {
       		rc =  (getMyDB().insert(getTableName(), null, values) != -1);
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "addJobEntry: failed: " + e.getMessage());
        }

        return rc;
    }


    
    /**
     * Returns a cursor on the distinct matching row, already moved to its first position, or null
     * when nothing matches or the query fails. The caller must close a non-null cursor, as addJob
     * does in its finally block.
     */
    private Cursor getJobEntry(long fileId, long profileId, int workflow)
    {
        Cursor c = null;

        String[] selectionArgs = {
            "_id",
            "fileid",
            "profileid",
            "completed",
            "retry_count",
            "signature",
            "priority",
            "job_type"
        };

        try
        {
            c = getMyReadDB().query(true, getTableName(), 
                    selectionArgs, 
                    "fileid = " + fileId + " AND profileid = " + profileId + " AND job_type = " + workflow,
                    null, null, null,  //  groups filters, sorts
                    null, null);
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "Error querying table");
        }
        
        if ((c == null) || (c.getCount() == 0))
        {
        	Log.i(TAG, "getJobEntry: Entry not found");
        	
        	if(c != null)
        	{
        		c.close();
        	
        		c = null;
        	}
        }
        else
            c.moveToFirst();
        
        return c;
    }

    /**
     * Row-id lookup with the same contract: a positioned cursor or null, to be closed by the
     * caller.
     */
    private Cursor getJobEntry(long rowId)
    {
        Cursor c = null;

        String[] selectionArgs = {
            "_id",
            "fileid",
            "profileid",
            "completed",
            "retry_count",
            "signature",
            "signature",
            "priority",
            "job_type"
        };

        try
        {
            c = getMyReadDB().query(true, getTableName(), 
                    selectionArgs, 
                    "_id = " + rowId,
                    null, null, null,  //  groups filters, sorts
                    null, null);
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "Error querying table");
        }
        
        if ((c == null) || (c.getCount() == 0))
        {
        	Log.i(TAG, "getJobEntry: Entry not found");
        	
        	if(c != null)
        	{
        		c.close();
        	
        		c = null;
        	}
        }
        else
            c.moveToFirst();
        
        return c;
    }
    
	// file ids of all queued jobs whose job type isn't 2
	public HashSet<Long> getQueuedFiles()
	{
        // Every failure path, whether a null cursor or a SQLiteException, ends in an empty set.
        // The finally block also returns one whenever c is still null.
        Cursor c = null;
        
        try
        {
        	c = getMyReadDB().rawQuery(queuedJobQuery, null);
        	
        	if(c == null)
        		return new HashSet<Long>();
        	
        }
        catch (SQLiteException e)
        {
        	Log.e(TAG, e.toString());
			return new HashSet<Long>();
        }
        finally
        {
        	if(c == null)
        		return new HashSet<Long>();
        }
        
        // override set size to reduce rehash growth...
        HashSet<Long> qlist = new HashSet<Long>(c.getCount());
        try
        {
        	// A set keeps each file id once, so a file with several queued jobs appears a single
        	// time.
        	while(c.moveToNext())
        	{
        		long l = c.getLong(0);
        		if(!qlist.contains(l))
        		{
        			qlist.add(l);
        		}
        	}
        	
        }
        finally
        {
        	c.close();
        }

        return qlist;
	}
	
    /**
     * Updates every row matching all three values. A profileId of -1 matches only rows that store
     * -1 in profileid.
     */
    private boolean updateJobEntry(long fileId, long profileId, int jobType, ContentValues values)
    {
        boolean uploadFileListEntryUpdated = false;

        try
        {
            uploadFileListEntryUpdated = getMyDB().update(getTableName(), values, "fileid = " + fileId + " AND "
                + "profileid = " + profileId + " AND "
            	+ "job_type = " + jobType, null) != -1;
            if(uploadFileListEntryUpdated)
            {
            	String msg = "UPDATE uploadFileList fileId=" + fileId + " profileId=" + profileId + ": " + values.toString();
            }
            else
            {
	            String msg = "UPDATE uploadFileList failed for " + fileId + " profileId=" + profileId;
	        	Log.e(TAG, msg);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }

        return uploadFileListEntryUpdated;
    }

    /**
     * Updates by primary key, so at most one row changes.
     */
    private boolean updateJobEntry(long rowId, ContentValues values)
    {
        boolean uploadFileListEntryUpdated = false;

        try
        {
            uploadFileListEntryUpdated = (getMyDB().update(getTableName(), 
            											   values,
            										       "_id = " + rowId,
                                                           null) != -1);
            if(uploadFileListEntryUpdated)
            {
	            String msg = "UPDATE uploadFileList rowId=" + rowId + ": " + values.toString();
            }
            else
            {
	            String msg = "UPDATE uploadFileList failed for " + rowId;
	        	Log.e(TAG, msg);
            }
        }
        catch (SQLiteException e)
        {
            e.printStackTrace();
        }

        return uploadFileListEntryUpdated;
    }

    @Override
    public boolean deleteJob(long rowId)
    {
    	// Row-id delete. doDeleteJob takes any ready-made where clause.
    	return (doDeleteJob("_id = " + rowId)); 
    }
    
    /**
     * The where string is used as given; an empty string would delete every row, as clearJobs
     * does.
     */
    private boolean doDeleteJob(final String where)
    {

        boolean rc = false;
        
        Log.i(TAG, "deleteUpload: " + where);

        try
        {
            if(getMyDB().delete(getTableName(), where, null) != -1)
            	rc = true;
        }
        catch (SQLiteException e)
        {
            Log.e(TAG, "doDeleteJob failed: " + e.getMessage());
        }
        
        return rc;
    }


    @Override
    public void startListeningForChanges()
    {
    	mListening = true;

    }

    @Override
	public void stopListeningForChanges()
    {
    	mListening = false;
    }

	/**
	 * Holds one handler at a time; a second registration replaces the first along with its value.
	 */
	@Override
	public void registerHandler(Handler H, int value)
	{
        mEventNotifier = H;
        mEventNotifierVal = value;
	}
	@Override
	public void unregisterHandler(Handler H)
	{
        // Clears whatever handler is stored; H is not compared with it.
        mEventNotifierVal = 0;
        mEventNotifier = null;
	}
    
    

    
    /**
     * Keeps the numeric part that MimeType.decodeFileId extracts, swaps in mediaType as the type
     * character, and re-encodes with the same number.
     */
    private long normalizeFileId(long fileId, int mediaType)
    {
    	//  re-encode the file ID with the given media type
	    MimeType mt = new MimeType();
        long newId;
        long num = MimeType.decodeFileId(fileId, mt);
        mt.type = (char)mediaType;
    	newId = MimeType.encodeFileId(num, mt);
        
    	return newId;
    }
    
    private String generateQueryList()
    {
    	// Every column read by generateUploadFromCursor must appear here. Order does not matter
    	// because columns are read by name.
    	return(JOB_QUEUE_ALIAS + "._id, " + 
       		   JOB_QUEUE_ALIAS + ".fileid, " + 
    		   JOB_QUEUE_ALIAS + ".profileid, " + 
    		   JOB_QUEUE_ALIAS + ".completed, " +
    		   JOB_QUEUE_ALIAS + ".retry_count, " +
    		   JOB_QUEUE_ALIAS + ".signature, " +
    		   JOB_QUEUE_ALIAS + ".priority, " +
    		   JOB_QUEUE_ALIAS + ".job_type, " +
    		   JOB_QUEUE_ALIAS + ".flags, " +
    		   JOB_QUEUE_ALIAS + ".media_type, " +
    		   JOB_QUEUE_ALIAS + ".photo_size");
    }


    /**
     * Inlines the values as literals, e.g. [3, 5] gives "( 3, 5 )". Like the parameter version, it
     * appends -1 to an empty list, so the caller's list must be modifiable.
     */
    private String generateTypeExcludesList(List<Integer> excludeList)
    {
    	StringBuilder sb = new StringBuilder(20);

    	sb.append("(");
    		
    	//  be sure we have something to NOT filter on, 
    	// e.g. NOT IN ( )   <-- illegal
    	if (excludeList.size() == 0)
    		excludeList.add(Integer.valueOf(-1)); 
        	
        int size = excludeList.size();
    	for (int cnt = 0; cnt < size; ++cnt)
    	{
    		sb.append(" ");
    		sb.append(excludeList.get(cnt));
    		if (cnt != size - 1)
    		{
    			sb.append(",");
    		}
    	}
    	sb.append(" )");

    	return (sb.toString());
    }

    /**
     * Emits one placeholder per value, e.g. [3, 5] gives "(?,? )". An empty list first becomes
     * [-1], giving "(? )", so the SQL stays valid and the caller's list keeps that -1 afterwards.
     */
    private String generateTypeExcludesParam(List<Integer> excludeList)
    {
    	StringBuilder sb = new StringBuilder(20);

    	sb.append("(");
    		
    	//  be sure we have something to NOT filter on, 
    	// e.g. NOT IN ( )   <-- illegal
    	if (excludeList.size() == 0)
    		excludeList.add(Integer.valueOf(-1)); 
        	
        int size = excludeList.size();
    	for (int cnt = 0; cnt < size; ++cnt)
    	{
    		sb.append("?");
    		if (cnt != size - 1)
    		{
    			sb.append(",");
    		}
    	}
    	sb.append(" )");

    	return (sb.toString());
    }

    /**
     * True only when exactly one row has this signature; zero or several matches give false, as
     * does a SQLite error.
     */
    public boolean checkInserted(String sig)
    {
    	Cursor cursor = null;
    	
    	String sql = "SELECT COUNT(*) from " + getTableName() +
    			" where signature=?";
    	
    	boolean rc = false;
    	
    	try
    	{
    		
    		cursor = getMyReadDB().rawQuery(sql, new String[] { sig });
    		if(cursor != null)
    		{
    			boolean more = cursor.moveToNext();
    			if(more)
    				rc = cursor.getInt(0) == 1;
    		}
    	}
    	catch (SQLiteException sqe)
    	{
    		Log.e(TAG, "checkInserted sqlerror: " + sqe.getMessage());
    		return false;
    	}
    	finally
    	{
    		if(cursor != null)
    		{
    			cursor.close();
    		}
    	}

    	return rc;
    }

	/**
	 * Returns false without touching the database.
	 */
	@Override
	public boolean setStatus(long fileId, int status) 
	{
		return false;
	}

	/**
	 * Returns false without touching the database.
	 */
	public boolean clearTracking()
	{
		return false;
	}

}
