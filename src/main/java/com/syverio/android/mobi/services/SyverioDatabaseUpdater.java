/*
 * Downloads sync data through the app's sync service and applies it to a local SQLite database
 * file. processStream copies an HTTP stream into a uniquely named temp file and checks its size;
 * fullSync replaces the real database with a full download, while incrementalSync downloads a
 * change database and replays its transactions table into the real one. The last HTTP status is
 * kept in responseCode, and both sync methods turn it into their integer result. A SyncCallback
 * must be set before incrementalSync, because every replayed row is reported to it.
 */
package com.syverio.android.mobi.services;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.dao.SyncCallback;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.api.services.ISyncService;
import fi.bralanor.api.services.http.SyveRioHTTPInput;
import fi.bralanor.commons.dao.SyveRioSyncDB;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.Random;

public class SyverioDatabaseUpdater {

    public static final String TAG = "SyverioDatabaseUpdater";

    /**
     * HTTP status of the most recent processStream call, or 511 when no stream was returned; the
     * sync methods read it after a null download result.
     */
    int responseCode;

    SyncCallback syncCallback;

    /**
     * Description of the row most recently replayed, kept so it can be logged alongside an SQLite
     * failure.
     */
    private String lastTransaction = null;

    public void setSyncCallback(SyncCallback cb) {
        syncCallback = cb;
    }

    /***
     * Write the downloaded stream to a temporary database file
     */
    public File processStream(SyveRioHTTPInput syverioStream) {
        File tempDbFile = null;
        if (syverioStream != null)
            responseCode = syverioStream.responseCode;

        // No stream, or a stream without a body, yields null; the status is still recorded for the
        // caller to map.
        if (syverioStream == null || syverioStream.is == null) {
            if (syverioStream==null)
                responseCode=511;

            String msg = "Incremental download failed: "+responseCode;
            return tempDbFile;
        }

        // Picks incdb_ plus a random number from 0 to 65534 in the temp dir, retrying until the
        // name is not taken, so an existing file is never overwritten.
        Random random = new Random(System.currentTimeMillis());
        do {
            SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext) ;
            tempDbFile = new File(st.getTempDir()+"incdb_" + random.nextInt(65535));
        } while (tempDbFile.exists());

        // Copies in 32 KiB reads through a 16 KiB write buffer; totalBytesRead only feeds the
        // diagnostic message.
        byte[] tmpArray = new byte[32768];
        BufferedOutputStream bos = null;
        InputStream is = null;

        try {
            int totalBytesRead = 0;
            is = syverioStream.is;
            bos = new BufferedOutputStream(new FileOutputStream(tempDbFile),
                    16384);

            int bytesRead;
            while ((bytesRead = is.read(tmpArray)) != -1) {
                bos.write(tmpArray, 0, bytesRead);
                totalBytesRead += bytesRead;
            }

            // Closing here flushes the data to disk before its length is checked, and nulling the
            // references keeps the finally block from closing the streams twice.
            bos.close();
            bos = null;
            is.close();
            is = null;

            tempDbFile = new File(tempDbFile.getAbsolutePath());
            String msg = "Incremental update downloaded: " +(tempDbFile.length() + " " + syverioStream.contentLength + " rxbytes " + totalBytesRead);
            // A body of the wrong size is rejected: for example contentLength 1000 with 900 bytes
            // written deletes the file and returns null.
            if(tempDbFile.length() != syverioStream.contentLength) {
                tempDbFile.delete();
                tempDbFile = null;
            }
        } catch (FileNotFoundException e) {
            // On an I/O failure the partial file is removed and null returned, so callers never
            // receive a truncated database.
            e.printStackTrace();
            tempDbFile.delete();
            tempDbFile = null;
        } catch (IOException e) {
            e.printStackTrace();
            tempDbFile.delete();
            tempDbFile = null;
        } finally {
            if (bos != null)
                try {
                    bos.close();
                } catch (Exception e) {
                    /* ignore */
                }
            if (is != null)
                try {
                    is.close();
                } catch (Exception e) {
                    /* ignore */
                }
        }
        return tempDbFile;
    }

    public File downloadChanges(ISyncService syncService, File realDatabase, long txn) {

        // realDatabase is not used here; the service is asked for the changes for transaction
        // number txn.
        SyveRioHTTPInput syverioStream = syncService.incremental(txn);

        return processStream(syverioStream);

    }


    /***
     * Download the full database and move it over the real database
     */
    public File downloadDatabase(ISyncService syncService, File realDatabase) {
        File tempDbFile = null;

        SyveRioHTTPInput syverioStream = syncService.full();

        tempDbFile = processStream(syverioStream);

        if(tempDbFile!=null) {
            // On success the real database is replaced and its own File is returned, so the caller
            // works on the real path from then on.
            SyveRioAndroidUtils.moveFile(tempDbFile, realDatabase);
            tempDbFile = realDatabase;
        }

        return tempDbFile;
    }

    protected boolean playbackTransactions(SQLiteDatabase  incDb, SQLiteDatabase  realDb, int type) {
        boolean rval = false;
        Cursor txnCursor = null;
        StringBuilder sb = new StringBuilder(100);
        try {

            // Each row of the change database's transactions table is read in the order the query
            // returns it.
            txnCursor = incDb.rawQuery(
                    "SELECT `type`, `table`, `id`, `id2`, `statement` from `transactions`",
                    null);
            while (txnCursor.moveToNext()) {
                sb.setLength(0);
                int updateType = txnCursor.getInt(0);
                String table = txnCursor.getString(1);
                String recordId = txnCursor.getString(2);
                String recordId2 = txnCursor.getString(3);
                String transaction = txnCursor.getString(4);

                sb.append("type ");
                sb.append(type);
                sb.append("table ");
                sb.append(table);
                sb.append("id ");
                sb.append(recordId);
                sb.append("id2 ");
                sb.append(recordId2);
                sb.append("transaction ");
                sb.append(transaction);
                // Recorded before any SQL runs, so a failure in execSQL leaves this row in
                // lastTransaction for crash logging.
                lastTransaction = sb.toString();

                String msg = "playbackTransactions: type: " + updateType + " tbl " + table + " id: " + recordId + " id2 "+ recordId2;
                // Only the UPDATE pass executes the stored SQL; the UPDATE_PENDING pass just
                // reports rows through the callback.
                if(SyncCallback.UPDATE==type) {
                    String execMsg = "ExecSQL: "+ transaction;
                    realDb.execSQL(transaction);
                }
                // The callback gets every row on both passes; syncCallback must already be set, or
                // this throws a NullPointerException.
                syncCallback.onUpdate(type, updateType, table, recordId, recordId2);
            }

            // rval becomes true only after all rows are handled; any exception propagates to the
            // caller with the cursor closed.
            rval = true;
        } finally {
            if (txnCursor != null)
                txnCursor.close();
        }
		return rval;
    }

    public int incrementalSync(File realDatabase, long txn) {

        SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;

        ISyncService syncService = app.getApiService().getSyncService();

        File tempDbFile = downloadChanges(syncService, realDatabase, txn);

        int retval = 0;

        // Maps a failed download: 401 gives -13, 404 gives -22, and anything else, including the
        // 511 set for a null stream, gives -1.
        if (tempDbFile == null)  {
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                retval = -13;
            else
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                    retval = -22;
                else
                    retval = -1;
        } else {
            SyveRioSyncDB refdb = null, syncdb = null;
            try {
                // An empty change file means there is nothing to apply and counts as success.
                if (tempDbFile.length() == 0) {
                    tempDbFile.delete();
                    return 0;
                }

                syncdb    = new SyveRioSyncDB(tempDbFile.getAbsolutePath());
                // Either database failing to open returns -22; the outer finally still deletes the
                // temp file.
                if (!syncdb.openDatabase()) {
                    // not opened, so nothing to close
                    syncdb = null;
                    return -22;
                }
                SQLiteDatabase syncDb = syncdb.getDatabase();

                refdb = new SyveRioSyncDB(realDatabase.getAbsolutePath());
                if (!refdb.openDatabase()) {
                    syncdb.closeDatabase();
                    syncdb = null;
                    return -22;
                }


                SQLiteDatabase  refDb = refdb.getDatabase();

                try {
                    // The first pass notifies without changing the real database; only if it
                    // completes does the second pass run the SQL inside one transaction.
                    if (playbackTransactions(syncDb,  refDb, SyncCallback.UPDATE_PENDING)) {
                        refdb.beginTransaction();
                        playbackTransactions(syncDb,  refDb, SyncCallback.UPDATE);
                        // Marked successful only when every statement ran; an SQLiteException
                        // skips this line, so endTransaction below rolls back all the changes.
                        refdb.setTransactionSuccessful();
                    } else {
                        retval = -22;
                    }
                } catch(SQLiteException sqe) {
                    try {
                        //Crashlytics logging
                        if(lastTransaction!=null) {
                            Crashlytics.log(lastTransaction);
                        };
                        Crashlytics.logException(sqe);
                    } catch (Exception e) {
                        Log.e(TAG, "Crashlytics not initialized");
                    }

                    retval = -14;
                } finally {
                    // Ends the transaction whether or not it succeeded, before the databases are
                    // closed.
                    if(refdb!=null &&refdb.inTransaction())
                        refdb.endTransaction();
                }
            } finally {
                if (syncdb != null)
                    syncdb.closeDatabase();
                if (refdb != null)
                    refdb.closeDatabase();
                // The change database and its SQLite -journal file are removed whatever the
                // outcome.
                tempDbFile.delete();

                File f2 = new File(tempDbFile.getAbsolutePath() + "-journal");
                f2.delete();
            }

        }
        return retval;
    }

    /***
     * Do a full database sync
     */
    public int fullSync(File realDatabase) {
        int retval = 0;

        SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;

        ISyncService syncService = app.getApiService().getSyncService();

        File tempDbFile = downloadDatabase(syncService, realDatabase);

        // Same mapping as incrementalSync, plus 500 for an HTTP 500 response; a null stream (511)
        // falls through to -1.
        if (tempDbFile == null)  {
            if(responseCode == HttpURLConnection.HTTP_UNAUTHORIZED)
                retval = -13;
            else
                if(responseCode == HttpURLConnection.HTTP_NOT_FOUND)
                    retval = -22;
                else
                    if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
                        retval = 500;
                    else
                    retval = -1;
        } else {
            // tempDbFile now holds the real database path, so an empty download deletes the real
            // database file and returns -1.
            if (tempDbFile.length() == 0) {
                tempDbFile.delete();
                return -1;
            }
            SyveRioSyncDB syncdb = null;
            try {
                syncdb = new SyveRioSyncDB(tempDbFile.getAbsolutePath());
                if (syncdb.openDatabase()) {
                    syncdb.getDatabase();
                    Cursor txnCursor = null;
                    try {
                        // Reads last_txn_id from the txn table of the downloaded database; the
                        // value only goes into a message, and a query failure sets the result to
                        // -1.
                        txnCursor = syncdb
                                .rawQuery(
                                        "select last_txn_id from txn",
                                        null);

                        if (txnCursor != null && txnCursor.moveToNext()) {
                            long refDbTxn = txnCursor.getLong(0);
                            String msg = "fullSync txn " + refDbTxn;

                        }
                    } catch(Exception e) {
                        e.printStackTrace();
                        retval = -1;
                    } finally {
                        if (txnCursor != null)
                            try {
                                txnCursor.close();
                            } catch (Exception e) {
                                /* ignore */
                            }
                    }
                } else {
                    // not opened, so nothing to close
                    syncdb = null;
                    // An open failure gives -22; the downloaded file stays in place as the real
                    // database.
                    retval = -22;
                }
            } finally {
                if (syncdb != null)
                    syncdb.closeDatabase();
            }
        }

        return retval;
    }

}
