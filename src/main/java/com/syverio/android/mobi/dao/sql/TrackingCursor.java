package com.syverio.android.mobi.dao.sql;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Keeps a process-wide registry of cursors that are still open, adding each one in its constructor
 * and removing it in close. It also offers one shared read-write lock through static acquire and
 * release helpers, which callers must pair on the same thread.
 */
public class TrackingCursor extends SQLiteCursor
{
    static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
    
    /**
     * Single add and remove calls are synchronized, but iterating the list from getOpenCursors
     * needs a synchronized block on the list itself.
     */
    private static List<Cursor> openCursors = Collections.synchronizedList(new LinkedList<Cursor>());
    
    public static void acquireReadLock()
    {
        rwl.readLock().lock();
    }

    public static void releaseReadLock()
    {
        rwl.readLock().unlock();        
    }

    public static void acquireWriteLock()
    {
        rwl.writeLock().lock();
    }

    public static void releaseWriteLock()
    {
        rwl.writeLock().unlock();    
    }
    
    public static ReentrantReadWriteLock getLock()
    {
        return rwl;
    }

    public TrackingCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query)
    {
        super(db, driver, editTable, query);
        
        openCursors.add(this);
    }

    @Override
    public void close()
    {
        // Removal comes before super.close, so the cursor leaves the registry even if closing it
        // throws.
        openCursors.remove(this);
        super.close();
    }
    
    public static List<Cursor> getOpenCursors()
    {
        return openCursors;
    }
}
