package fi.bralanor.commons.domain;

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
 * Cursor that records itself in a static list from construction until close, so open cursors can
 * be listed.
 */
public class TrackingCursor extends SQLiteCursor {
  
      /**
       * One lock shared by every cursor and caller in the process. Each release must be made by
       * the thread that acquired it.
       */
      static final ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();  
      
      public static void acquireReadLock(){
        rwl.readLock().lock();
      }
      
      public static void releaseReadLock(){
        rwl.readLock().unlock();
      }

      
      public static void acquireWriteLock(){
        rwl.writeLock().lock();
      }
      
      public static void releaseWriteLock(){
        rwl.writeLock().unlock();
      }

      /**
       * Exposes the same lock that the acquire and release helpers use.
       */
      public static ReentrantReadWriteLock getLock() {
        return rwl;
      }
  
      /**
       * Keeps track of open cursors to check for mem leaks
       */
      private static List<Cursor> openCursors = Collections.synchronizedList(new LinkedList<Cursor>());

  
      /**
        * SQLiteCursor constructor.
        *
        * @param db The database that the results came from.
        * @param drv The cursor driver.
        * @param editTable The name of the table that was edited.
        * @param qry The query that created the cursor.
        */
      public TrackingCursor(SQLiteDatabase db, SQLiteCursorDriver drv, String editTable,
                                      SQLiteQuery qry) {
          super(db, drv, editTable, qry);

          // Registered only after super succeeds, so a failed construction leaves nothing in the
          // list.
          openCursors.add(this);
      }
      
      @Override
      public void close() {
          // Drops this cursor from the open list, so getOpenCursors shows cursors not yet closed.
          openCursors.remove(this);
          super.close();
      }

    public static List<Cursor> getOpenCursors() {
        return openCursors;
    }
}
