/*
 * Implements the media library as one shared instance over a single SQLite database: it answers
 * set and item queries, adds and trashes media, and queues local changes as sync-action rows for a
 * server. getInstance(Context) must run first, because it stores the context that opens the
 * database and creates the DAOs. Most queries take the instance's reentrant lock, then call either
 * a sync-table DAO method or a local one, depending on whether setSyncDb has attached a second
 * database and on the 2000000 set-id and 2000000000 item-id thresholds. Set identity rests on SHA1
 * signatures that include the user id, so after setUserId, updateSignatures must run before
 * pushUpdates sends anything again. Write paths insert sync-action rows, which pushUpdates later
 * replays through ApiExec in a fixed order, deleting each row once it is sent.
 */
package fi.bralanor.commons.eflib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Build;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import fi.bralanor.api.ISyveRioService;
import fi.bralanor.api.domain.User;
import fi.bralanor.api.responses.SyveRioApiResponse;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;
import fi.bralanor.api.services.ITrashService;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.dao.EFLibDb;
import fi.bralanor.commons.dao.IAccountDao;
import fi.bralanor.commons.dao.IConfigDao;
import fi.bralanor.commons.dao.IDBTable;
import fi.bralanor.commons.dao.IDeviceDao;
import fi.bralanor.commons.dao.IFilesBinDao;
import fi.bralanor.commons.dao.IFilesInfoDao;
import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.dao.ISetsDao;
import fi.bralanor.commons.dao.ISyncActionDao;
import fi.bralanor.commons.dao.ITxnDao;
import fi.bralanor.commons.dao.SetsTbl;
import fi.bralanor.commons.dao.sql.SqlAccountDao;
import fi.bralanor.commons.dao.sql.SqlConfigDao;
import fi.bralanor.commons.dao.sql.SqlDeviceDao;
import fi.bralanor.commons.dao.sql.SqlFilesBinDao;
import fi.bralanor.commons.dao.sql.SqlFilesInfoDao;
import fi.bralanor.commons.dao.sql.SqlPhotoDao;
import fi.bralanor.commons.dao.sql.SqlSetsDao;
import fi.bralanor.commons.dao.sql.SqlSyncActionDao;
import fi.bralanor.commons.dao.sql.SqlTxnDao;
import fi.bralanor.commons.domain.ActionInfo;
import fi.bralanor.commons.domain.ApiExec;
import fi.bralanor.commons.domain.EmailInfo;
import fi.bralanor.commons.domain.SyverioCard;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.domain.MediaStorage;
import fi.bralanor.commons.domain.SetInfo;
import fi.bralanor.commons.media.EmptyTrashListener;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaLibraryHelper;
import fi.bralanor.commons.media.MediaLibraryListener;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.media.ServerException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsTimeUtils;
import fi.bralanor.commons.utils.CommonsUtils;
import fi.bralanor.commons.utils.CommonsVideoUtils;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.MediaInfo;
import fi.bralanor.commons.utils.ProviderFile;
import fi.bralanor.commons.utils.VideoInfo;

import gnu.trove.iterator.TLongIterator;
import gnu.trove.list.TLongList;

import java.io.BufferedInputStream;
import java.io.File;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every public query wraps its DAO call in lock()/release() or a transaction, and turns a null DAO
 * result into an empty EFSetList or a null set. The listener set through setMediaListener is
 * called without a null check from set creation, adding, trashing, restoring, emptying trash and
 * account updates, so it must be installed before any of those run.
 */
public final class EFLibrary implements DaoSupport, MediaLibrary {
    public final static String TAG = "EFLibrary";
    static boolean nativeInit = false;
    /**
     * The context is static: every constructor call replaces it, and the no-argument getInstance
     * relies on an earlier call having stored it.
     */
    private static Context _context;
    /**
     * Null until set or fetched. computeSetSignature replaces null with 0, so any signature made
     * before a user is known hashes the text "0" as the user part.
     */
    protected Long            userId;
    private static final Logger logger = LoggerFactory.getLogger(EFLibrary.class);
    /**
     * Volatile so the double-checked null test in getInstance(Context) sees a fully built instance
     * when it reads the field outside the lock.
     */
    private static volatile EFLibrary    _efLibrary;
    protected boolean _isAttached = false;
    /**
     * The database helper and its writable handle are static and opened once by _initialize; every
     * DAO, including the short-lived account, config, device and txn DAOs, is initialized on
     * _myDb.
     */
    private static EFLibDb _eflibDatabase;
    private static SQLiteDatabase _myDb;
    /**
     * Holds the last result of getUser(), which is null whenever no sync database is attached.
     */
    private static User currentUser;
    protected IPhotoDao _photoDao;
    protected ISetsDao _setsDao;
    protected ISyncActionDao _syncDao;
    protected IFilesInfoDao _fileInfoDao;
    protected IFilesBinDao _filesBinDao;
    /**
     * Cached trash set. getTrashSet keeps it only while its id is at or above 2000000 and looks it
     * up again otherwise.
     */
    protected MediaSet _trashSet;
    protected MediaLibraryHelper mediaLibraryHelper;
    protected MediaLibraryListener mediaLibraryListener;
    protected MediaStorage mediaStorage;

    /**
     * Static, so the favorite set id is shared by every instance; -1 until setFavoriteSetId is
     * called, and updateFavorites builds its SQL from it.
     */
    private static long favoriteSetId = -1;
    private static final Object libLock = new Object();
    /**
     * Reentrant, so a thread that holds it through beginTransaction can still call query methods
     * that take lock() again without blocking itself.
     */
    private final ReentrantLock dbLock = new ReentrantLock();

    /**
     * Casts the argument to Context; any other type fails with ClassCastException before the
     * database is touched.
     */
    private EFLibrary(Object androidContext) {
        super();

        _context = (Context) androidContext;
        _initialize(_context);
    }

    /**
     * Delegates to the database helper, which writes the database file to outpath.
     */
    public void copyOutDb(String outpath) {
        _eflibDatabase.copyOutDb(outpath);
    }

    /**
     * lock() and release() must be paired on the same thread; every locked method below releases
     * in a finally block so an exception cannot leave the lock held.
     */
    @Override
    public final void lock() { dbLock.lock(); }
    @Override
    public final void release() { dbLock.unlock(); }

    /**
     * Takes the lock before starting the SQLite transaction, so other threads' locked reads and
     * writes wait until endTransaction releases it.
     */
    @Override
    public void beginTransaction() {
        lock();
        _eflibDatabase.beginTransaction();
    }

    @Override
    public void endTransaction(boolean rc) {
        // Marks the transaction successful only when rc is true, so a false rc rolls the work
        // back. Any exception from ending it is logged and swallowed, and release() still runs, so
        // each beginTransaction needs exactly one matching endTransaction call.
        try {
            if (rc) {
                _eflibDatabase.setTransactionSuccessful();
            }
            _eflibDatabase.endTransaction();
        } catch (Exception ee) {
            Log.e(TAG, "End transaction unsuccessful");
        }
        release();
    }

    /**
     * Reports the database's own transaction state, not whether dbLock is held.
     */
    @Override
    public boolean inTransaction() { return _eflibDatabase.inTransaction(); }

    /**
     * Trash is the set of type 6. Its signature depends only on the user id and the type, so there
     * is one trash set per user; with no matching set this throws ModelException instead of
     * returning null.
     */
    @Override
    public MediaSet getTrashSet() throws ModelException {
        final int trashType = 6;
        String sig = null;
        // A cached set with an id below 2000000 is looked up again on every call, so after a sync
        // database is attached the lookup can switch to the sync trash set, which
        // getMediaSet(String) prefers while attached.
        if (_trashSet == null || _trashSet.getId() < 2000000L) {
            sig = computeSetSignature(trashType, null, 0);
            _trashSet = getMediaSet(sig);
            if (_trashSet == null) throw new ModelException("Trash set doesn't exist!");
        }
        return _trashSet;
    }

    /**
     * True when the sets DAO counts at least one set of setType that contains fileId; a count of 0
     * or less gives false.
     */
    @Override
    public boolean containedIn(int setType, long fileId) {
        lock();
        try {
            int count = _setsDao.containedIn(setType, fileId);
            return count > 0;
        } finally {
            release();
        }
    }

    /**
     * Same as the single-type check, but the DAO counts matches across all the given set types at
     * once.
     */
    @Override
    public boolean containedIn(int[] setTypes, long fileId) {
        lock();
        try {
            int count = _setsDao.containedIn(setTypes, fileId);
            return count > 0;
        } finally {
            release();
        }
    }

    /**
     * Synchronized on the instance, a different monitor from dbLock. It looks for the first queued
     * action of type 4 whose id matches the given item or its local twin, rewrites that action's
     * id to serverId and sends it. Once it finds a match it returns true whether or not the send
     * succeeded, and the row is deleted only on success. It returns false when no local item or no
     * matching action is found.
     */
    @Override
    public synchronized boolean flushTrash(ISyveRioService svc, MediaItem mediaItem, long serverId) {
        final String logMsg = "flushTrash: " + serverId + " lcl: " + mediaItem.getId();
        ApiExec ae = new ApiExec();
        ae.initialize(svc, this);
        MediaItem mi = mediaItem;
        // Ids at or above 2000000000 go through the sync tables, so the local row with the same
        // signature is found here. When there is none, mi is null and the method returns false.
        if (mediaItem.getId() >= 2000000000L) {
            mi = getLocalItem(mediaItem.getSignature());
        }
        if (mi != null) {
            List<ActionInfo> actions = _syncDao.getActions();
            for (ActionInfo ai : actions) {
                // Matches either the id the caller passed or the local twin's id, so an action
                // queued under either one is flushed.
                if ((ai.getActionId() == mediaItem.getId() || ai.getActionId() == mi.getId())
                        && ai.getType() == 4) {
                    // The stored action now carries the server id, so the request ApiExec builds
                    // from it refers to the server-side file.
                    ai.setActionId(serverId);
                    if (ae.sendUpdate(ai)) {
                        final String logMsg1 = "Trash item " + serverId;
                        _syncDao.delete(ai.getRowId());
                        return true;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs its body only while the static database is unopened: it opens the writable handle, lets
     * the helper set up its tables, sets the locale, and creates the five main DAOs on that
     * handle. Only the instance whose construction finds _eflibDatabase null gets these DAO fields
     * assigned.
     */
    private synchronized void _initialize(Context androidContext) {
        if(_eflibDatabase == null) {
            _eflibDatabase = new EFLibDb(androidContext);
            _myDb = _eflibDatabase.getWritableDatabase();
            _eflibDatabase.initialize(_myDb);
            // Sets the database locale to the device default, which SQLite uses for locale-aware
            // text handling.
            _myDb.setLocale(Locale.getDefault());

            _photoDao = new SqlPhotoDao();
            _photoDao.initialize(_myDb);

            _setsDao = new SqlSetsDao();
            _setsDao.initialize(_myDb);

            _syncDao = new SqlSyncActionDao();
            _syncDao.initialize(_myDb);

            _fileInfoDao = new SqlFilesInfoDao();
            _fileInfoDao.initialize(_myDb);

            _filesBinDao = new SqlFilesBinDao();
            _filesBinDao.initialize(_myDb);
        }
    }

    /**
     * Static synchronized, so it locks EFLibrary.class, the same monitor as the block in
     * getInstance(Context). It throws ModelException until some call has stored a context, so
     * getInstance(Context) must have run first.
     */
    synchronized static public MediaLibrary getInstance() throws ModelException {
        if(_efLibrary == null) {
            if(_context == null) {
                throw new ModelException("This library has not been initialized");
            }
            _efLibrary = new EFLibrary(_context);
        }
        return _efLibrary;
    }

    public Context getContext() { return _context; }

    /**
     * Double-checked creation: the unlocked null test keeps later calls cheap, and the second test
     * inside the class lock stops two threads from both building an instance. The context is
     * stored before the null check, so a null argument leaves _context null and throws.
     */
    public static MediaLibrary getInstance(Context context) throws ModelException {
        if(_efLibrary == null) {
            synchronized(EFLibrary.class) {
                if(_efLibrary == null) {
                    _context = context;
                    if(_context == null) {
                        throw new ModelException("This library has not been initialized");
                    }
                    _efLibrary = new EFLibrary(_context);
                }
            }
        }
        return _efLibrary;
    }

    /**
     * Builds a separate instance whose only lasting effects are the static context and, if it was
     * not yet open, the static database; the singleton field is not changed.
     */
    @Override
    public void initialize(Object androidContext, String dummy) {
        EFLibrary dummyLib = new EFLibrary(androidContext);
    }

    @Override
    protected void finalize() {
    }

    /**
     * Exposes the shared writable handle for callers that run raw SQL outside the DAOs.
     */
    public SQLiteDatabase getDb() { return _myDb; }

    /**
     * Returns the event sets under parentId, with a fixed window of 0 and 2000 passed to the DAO.
     * An empty list comes back when the DAO returns null, and null comes back on an exception or
     * in the case below.
     */
    @Override
    public List<MediaSet> getEventMediaSets(long parentId, int offset, int limit, int sorting) {
        List<SetInfo> setList;

        lock();
        try {
            final String logMsg = "getEventMediaSets (" + isAttached() + "): setId = " + parentId;
            final long start = CommonsUtils.perfStart();
            // Set ids at or above 2000000 live in the sync tables, so without an attached sync
            // database there is nothing to query and the result is null rather than an empty list.
            if (isAttached() == false && parentId >= 2000000L) {
                return null;
            } else {
                setList = _setsDao.getEventSetsBySet(parentId, 0, 2000, sorting);
                if (setList == null) {
                    CommonsUtils.perfStop(start, "EFLibrary|getEventMediaSets");
                    return new EFSetList(new ArrayList<>());
                }

                return new EFSetList(setList);
            }
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    @Override
    public List<MediaSet> getMediaSets(int filter, int sorting) { return getMediaSets(filter, sorting, false); }

    /**
     * Attached, the sync filtered query runs with no search key and honours excludeZero; detached,
     * a plain type query runs and excludeZero has no effect.
     */
    @Override
    public List<MediaSet> getMediaSets(int filter, int sorting, boolean excludeZero) {
        lock();
        try {
            List<SetInfo> setList;
            final String logMsg = "getMediaSets (" + isAttached() + "): type = " + filter;
            long start = CommonsUtils.perfStart();
            if(isAttached()) {
                setList = _setsDao.getSyncFilteredSets(filter, 0, 2000, sorting, null, excludeZero);
            } else {
                setList = _setsDao.getSetsByType(filter, sorting);
            }

            if(setList == null) {
                CommonsUtils.perfStop(start, "EFLibrary|getMediaSets_type");
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    @Override
    public List<MediaSet> getFilteredSets(int filter, int offset, int limit, int sorting, String searchKey) {
        return getFilteredSets(filter, offset, limit, sorting, searchKey, false);
    }

    /**
     * Returns as soon as any entry is "attr", "name" or "type" and throws IllegalArgumentException
     * when none is; an empty array therefore throws. For example, {"name"} passes and {"date"}
     * throws.
     */
    private void validateParam(String[] filterBy) {
        for (int ii = 0; ii < filterBy.length; ii++) {
            if ("attr".equals(filterBy[ii])
                    ||"name".equals(filterBy[ii])
                    ||"type".equals(filterBy[ii])) {
                return;
            }
        }
        throw new IllegalArgumentException("Invalid filter column");
    }

    /**
     * Checks filterBy before querying, then chooses the sync or local LIKE query by attachment and
     * passes offset and limit through unchanged; a null DAO result becomes an empty list.
     */
    @Override
    public List<MediaSet> getSetsLike(int filter, int offset, int limit, int sorting, String []filterBy, String []filterValues) {
        List<SetInfo> setList;

        this.validateParam(filterBy);
        if (isAttached()) {
            setList = _setsDao.getSyncSetsLike(filter, offset, limit, sorting, filterBy, filterValues);
        } else {
            setList = _setsDao.getSetsLike(filter, offset, limit, sorting, filterBy, filterValues);
        }

        return (setList == null ? new EFSetList(new ArrayList<>()) : new EFSetList(setList));
    }

    @Override
    public List<MediaSet> getLocalFilteredSets(int filter, int offset, int limit, int sorting, String searchKey) {
        return getFilteredSets(filter, offset, limit, sorting, searchKey, true);
    }
    /**
     * Shared body of getFilteredSets and getLocalFilteredSets. localOnly forces the local query
     * even while a sync database is attached.
     */
    private List<MediaSet> getFilteredSets(int filter, int offset, int limit, int sorting, String searchKey, boolean localOnly) {
        List<SetInfo> setList;

        lock();
        try {
            final String logMsg = "getMediaSets (" + isAttached() + "): type = " + filter;
            long start = CommonsUtils.perfStart();
            boolean excludeZero = false;
            // Filter 1 always drops sets with zero items from the sync query; other filters keep
            // them.
            if (filter == 1)
                excludeZero = true;
            // The sync query takes excludeZero but the local query does not, so a local filter-1
            // lookup can still return empty sets.
            if(!localOnly && isAttached()) {
                setList = _setsDao.getSyncFilteredSets(filter, 0, 2000, sorting, searchKey, excludeZero);
            } else {
                setList = _setsDao.getFilteredSets(filter, 0, 2000, sorting, searchKey);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaSets_type");
            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Item ids at or above 2000000000 are sync rows and use the sync set tables, but only while
     * attached; any other id, or a detached library, reads the local mapping.
     */
    @Override
    public List<MediaSet> getMediaSets(long itemId, int filter, int sorting) {
        List<SetInfo> setList;
        lock();
        try {
            long start = CommonsUtils.perfStart();
            // Without attachment even a sync-range id falls through to the local query, which then
            // normally finds nothing and returns an empty list.
            if(itemId >= 2000000000L && isAttached()) {
                setList = _setsDao.getSyncSets(itemId, filter, sorting);
            } else {
                setList = _setsDao.getSets(itemId, filter, sorting);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaSets_fileId_type");

            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Same routing as the overload that takes a filter, but it returns every set containing the
     * item regardless of type.
     */
    @Override
    public List<MediaSet> getMediaSets(long itemId, int sorting) {
        List<SetInfo> setList;
        lock();
        try {
            long start = CommonsUtils.perfStart();
            if(itemId >= 2000000000L && isAttached()) {
                setList = _setsDao.getSyncSets(itemId, sorting);
            } else {
                setList = _setsDao.getSets(itemId, sorting);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaSets_fileId");

            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Always reads the local sets table, paged by offset and limit, whether or not a sync database
     * is attached.
     */
    @Override
    public List<MediaSet> getMediaSets(int offset, int limit, int sorting) {
        List<SetInfo> setList;
        lock();
        try {
            setList = _setsDao.getSets(offset, limit, sorting);
            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    /**
     * Only the sync tables are queried. A detached library leaves setList null and returns an
     * empty list instead of falling back to local sets.
     */
    @Override
    public List<MediaSet> getMediaSets(int filter, int offset, int limit, int sorting) {
        List<SetInfo> setList = null;
        lock();
        try {
            if (isAttached())
                setList = _setsDao.getSyncSets(filter, offset, limit, sorting);

            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Reads sets the DAO considers updated, in pages; this is local only and ignores attachment.
     */
    @Override
    public List<MediaSet> getMediaSetsUpdated(int offset, int limit, int sorting) {
        lock();
        try {
            List<SetInfo> setList = _setsDao.getSetsUpdated(offset, limit, sorting);
            if(setList == null) {
                return new EFSetList(new ArrayList<>());
            }

            return new EFSetList(setList);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * The 2000000 threshold separates sync set ids from local ones. A sync-range id while detached
     * is looked up locally, where it normally yields null.
     */
    @Override
    public MediaSet getMediaSet(long setId) {
        SetInfo setInfo = null;
        lock();
        try {
            if (setId >= 2000000L && isAttached()) {
                setInfo = _setsDao.getSyncSet(setId);
            } else {
                setInfo = _setsDao.getSet(setId);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * The lock is taken inside the outer try, so any exception, including one from the DAO, is
     * printed and null is returned after release() has run.
     */
    @Override
    public MediaSet getMediaSet(int setType, String name) {
        try {
            SetInfo setInfo = null;
            lock();
            try {
                if (isAttached())
                    setInfo = _setsDao.getSyncSet(setType, name);
                else
                    setInfo = _setsDao.getSet(setType, name);

                if (setInfo == null)
                    return null;

                return new EFSet(setInfo, false);
            } finally {
                release();
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
        return null;
    }

    /**
     * Looks up the single set of setType for date. For events, date is the start of the day, as
     * addMediaItem and moveToEvent pass it.
     */
    @Override
    public MediaSet getMediaSet(int setType, long date) {

        try {
            SetInfo setInfo = null;
            lock();
            try {
                if (isAttached())
                    setInfo = _setsDao.getSyncSet(setType, date);
                else
                    setInfo = _setsDao.getSet(setType, date);
                if (setInfo == null)
                    return null;

                return new EFSet(setInfo, false);
            } finally {
                release();
            }
        } catch (Exception me) {
            me.printStackTrace();
        }
        return null;
    }
    /**
     * The signature is the same for the local and sync copy of a set, so while attached this
     * returns the sync copy and never falls back to the local row.
     */
    @Override
    public MediaSet getMediaSet(String signature) {
        lock();
        try {
            final long start = CommonsUtils.perfStart();
            SetInfo setInfo;
            if(isAttached()) {
                setInfo = _setsDao.getSyncSet(signature);
            } else {
                setInfo = _setsDao.getLocalSet(signature);
            }

            if(setInfo == null) {
                return null;
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaSet_sig");
            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }
    /**
     * Always reads the local table, which is how the trash and restore code reaches the local twin
     * of a sync set that has the same signature.
     */
    @Override
    public MediaSet getLocalMediaSet(String signature) {
        lock();
        try {
            final long start = CommonsUtils.perfStart();
            SetInfo setInfo;
            setInfo = _setsDao.getLocalSet(signature);
            if (setInfo == null) {
                return null;
            }

            CommonsUtils.perfStop(start, "EFLibrary|getLocalMediaSet_sig");
            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }
    /**
     * Unlike getMediaSet(int, long), this ignores attachment and always reads the local set of the
     * given type and date.
     */
    @Override
    public MediaSet getLocalMediaSet(long date, int type) {
        lock();
        try {
            final long start = CommonsUtils.perfStart();
            SetInfo setInfo;
            setInfo = _setsDao.getSet(type, date);
            if (setInfo == null) {
                return null;
            }

            CommonsUtils.perfStop(start, "EFLibrary|getLocalMediaSet_date");
            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Attached, the neighbour after date is taken from the sync tables, otherwise from the local
     * ones; which neighbour counts as next is decided by the DAO.
     */
    @Override
    public MediaSet getNextMediaSet(long date, int type) {
        SetInfo setInfo = null;
        lock();
        try {
            if(isAttached() == true) {
                setInfo = _setsDao.getNextSyncSet(date, type);
            } else {
                setInfo = _setsDao.getNextSet(date, type);
            }

            if(setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    @Override
    public MediaSet getPrevMediaSet(long date, int type) {
        SetInfo setInfo = null;
        lock();
        try {
            if (isAttached())
                setInfo = _setsDao.getPrevSyncSet(date, type);
            else
                setInfo = _setsDao.getPrevSet(date, type);

            if(setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * bundle and bundleValues are passed to the DAO as parallel arrays of extra column filters and
     * values.
     */
    @Override
    public MediaSet getNextMediaSet(long date, int type, String[] bundle, String [] bundleValues) {
        SetInfo setInfo = null;
        lock();
        try {
            if (isAttached()) {
                setInfo = _setsDao.getNextSyncSet(date, type, bundle, bundleValues);
            } else {
                setInfo = _setsDao.getNextSet(date, type, bundle, bundleValues);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    @Override
    public MediaSet getPrevMediaSet(long date, int type, String[] bundle, String[] bundleValues) {
        SetInfo setInfo = null;
        lock();
        try {
            if (isAttached()) {
                setInfo = _setsDao.getPrevSyncSet(date, type, bundle, bundleValues);
            } else {
                setInfo = _setsDao.getPrevSet(date, type, bundle, bundleValues);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    /**
     * Null arrays send the call to the three-argument Long overload before the lock is taken here,
     * so the two paths never hold the lock at the same time.
     */
    @Override
    public MediaSet getNextMediaSet(Long setId, long date, int type, String[] bundle, String[] bundleValues) {
        if ((bundle == null) || (bundleValues == null))
            return getNextMediaSet(setId, date, type);

        lock();
        try {
            SetInfo setInfo = null;

            if (isAttached()) {
                setInfo = _setsDao.getNextSyncSet(setId, date, type, bundle, bundleValues);
            } else {
                setInfo = _setsDao.getNextSet(setId, date, type, bundle, bundleValues);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    @Override
    public MediaSet getPrevMediaSet(Long setId, long date, int type, String[] bundle, String[] bundleValues) {
        if ((bundle == null) || (bundleValues == null))
            return getPrevMediaSet(setId, date, type);

        lock();
        try {
            SetInfo setInfo = null;

            if (isAttached()) {
                setInfo = _setsDao.getPrevSyncSet(setId, date, type, bundle, bundleValues);
            } else {
                setInfo = _setsDao.getPrevSet(setId, date, type, bundle, bundleValues);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    /**
     * Adds setId to the neighbour query so the DAO can tell apart sets that share the same date.
     */
    @Override
    public MediaSet getNextMediaSet(Long setId, long date, int type) {
        SetInfo setInfo = null;

        lock();
        try {
            if (isAttached()) {
                setInfo = _setsDao.getNextSyncSet(setId, date, type);
            } else {
                setInfo = _setsDao.getNextSet(setId, date, type);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    @Override
    public MediaSet getPrevMediaSet(Long setId, long date, int type) {
        SetInfo setInfo = null;

        lock();
        try {
            if (isAttached() == true) {
                setInfo = _setsDao.getPrevSyncSet(setId, date, type);
            } else {
                setInfo = _setsDao.getPrevSet(setId, date, type);
            }

            if (setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * rootId limits the neighbour search to sets under that root; the sync or local DAO call is
     * chosen by attachment as elsewhere.
     */
    @Override
    public MediaSet getNextMediaSetForSet(Long setId, long rootId, long date, int type) {
        SetInfo setInfo;

        lock();
        try {
            final long start = CommonsUtils.perfStart();
            if(isAttached() == true) {
                setInfo = _setsDao.getNextSyncSetForSet(setId, rootId, date, type);
            } else {
                setInfo = _setsDao.getNextSetForSet(setId, rootId, date, type);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getNextMediaSetForSet");
            if (setInfo == null)
                return null;

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    @Override
    public MediaSet getPrevMediaSetForSet(Long setId, long rootId, long date, int type) {
        SetInfo setInfo;

        lock();
        try {
            final long start = CommonsUtils.perfStart();
            if(isAttached() == true) {
                setInfo = _setsDao.getPrevSyncSetForSet(setId, rootId, date, type);
            } else {
                setInfo = _setsDao.getPrevSetForSet(setId, rootId, date, type);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getPrevMediaSetForSet");
            if(setInfo == null) {
                return null;
            }

            return new EFSet(setInfo, false);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    /**
     * Takes the first set from getMediaSets(filter, 1), so sorting mode 1 decides which set of
     * that type is returned; an empty or null list gives null.
     */
    @Override
    public MediaSet getMediaSet(int filter) {
        try {
            final String logMsg = "getMediaSet (" + isAttached() + "): type = " + filter;
            long start = CommonsUtils.perfStart();
            List<MediaSet> setList = getMediaSets(filter, 1);
            if (setList != null && setList.size() > 0) {
                CommonsUtils.perfStop(start, "EFLibrary|getMediaSet_type");
                return setList.get(0);
            }
        } catch (Exception me) {
            me.printStackTrace();
        }

        return null;
    }

    /**
     * Counts media of a filter in the sync or local tables; an exception leaves the count at 0
     * instead of throwing.
     */
    @Override
    public int getMediaCount(int filter) {
        int count = 0;
        lock();
        try {
            final long start = CommonsUtils.perfStart();
            if(isAttached() == true) {
                count = _photoDao.totalSyncMedia(filter);
            } else {
                count = _photoDao.totalMedia(filter);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaCount");
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return count;
    }

    /**
     * A signature is a duplicate when it is already a file row or matches an entry in the
     * files-bin table; the two checks run without taking the lock.
     */
    @Override
    public boolean isDuplicate(String sig) {
        if (_photoDao.contains(sig)) {
            return true;
        }
        if (_filesBinDao.match(sig)) {
            return true;
        }
        return false;
    }

    /**
     * Sync totals are used only when attached and setId is in the sync range at or above 2000000;
     * otherwise the local count is returned, and 0 on any exception.
     */
    @Override
    public int getMediaSetCount(long setId) {
        int count = 0;

        lock();
        try {
            final long start = CommonsUtils.perfStart();
            if(isAttached() && setId >= 2000000L) {
                count = _photoDao.totalSyncMedia(setId);
            } else {
                count = _photoDao.totalMedia(setId);
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaSetCount");
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return count;
    }

    /**
     * Searches the one-day window from date to date + 86399 seconds with sorting 0 and returns the
     * first set whose type equals filter. For example, date 1600000000 covers 1600000000 to
     * 1600086399 inclusive. It takes no lock and returns null when nothing matches.
     */
    @Override
    public MediaSet getMediaSet(long date, int filter) {
        try {
            List<SetInfo> setList = _setsDao.getSets(date, (date + 86399), 0);
            if(setList != null && setList.size() > 0) {
                final String logMsg = "getMediaSet: found " + setList.size();
                for(SetInfo setInfo : setList) {
                    if(setInfo.getType() == filter) {
                        return new EFSet(setInfo, false);
                    }
                }
            } else {
                Log.e(TAG, "No sets found for type:" + filter + ", date: " + date);
            }
        } catch (Exception me) {
            me.printStackTrace();
        }

        return null;
    }

    /**
     * The type is narrowed to int from the long that MediaSet.getType returns before the fields
     * are hashed.
     */
    @Override
    public String computeSetSignature(MediaSet set) throws ModelException {
        return computeSetSignature((int) set.getType(), set.getName(), set.getDate());
    }

    public String computeSetSignature(SetInfo setInfo) throws ModelException {
        return computeSetSignature(setInfo.getType(), setInfo.getName(), setInfo.getDate());
    }

    /**
     * The digest always begins with the decimal user id. Type 1 adds the type and date, type 2
     * adds type, name and date, types 3 and 4 add type and name, and types 5 to 8 add only the
     * type; any other type adds nothing after the user id. A null name for types 2 to 4 raises
     * NullPointerException, which the catch turns into ModelException. Example: user 42, type 3,
     * name "Beach" hashes the bytes of "42", "3" and "Beach" in that order.
     */
    public String computeSetSignature(int type, String name, long date) throws ModelException {
        // SHA1 over the user id and the fields that identify a set of the given type
        if(userId == null) {
            // This writes 0 into the field itself, so getUserId later returns 0 instead of asking
            // the account DAO.
            userId = 0L;
        }

        try  {
            MessageDigest md = MessageDigest.getInstance("SHA1");
            md.reset();
            // Including the user id means the same set yields a different signature for another
            // user, which is why setUserId and updateSignatures recompute stored signatures.
            md.update(String.valueOf(userId).getBytes());

            switch (type) {
                case 1:
                    md.update(String.valueOf(type).getBytes());
                    md.update(String.valueOf(date).getBytes());
                    break;
                case 2:
                    md.update(String.valueOf(type).getBytes());
                    md.update(name.getBytes());
                    md.update(String.valueOf(date).getBytes());
                    break;
                case 3:
                case 4:
                    md.update(String.valueOf(type).getBytes());
                    md.update(name.getBytes());
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                    md.update(String.valueOf(type).getBytes());
                    break;
            }

            // Hex encoding of the 20-byte SHA-1 digest gives the string stored in the set's
            // signature column and used by every signature lookup.
            byte[] mdbytes = md.digest();
            String sig = SyveRioDigestUtils.toHex(mdbytes);

            final String logMsg = "" + date + " " + type + "=>" + sig;
            return sig;
        } catch (Exception e) {
            e.printStackTrace();
            throw new ModelException("Set signature calculation failed");
        }
    }

    /**
     * Delegates with a null description; the listener is notified by the five-argument overload.
     */
    @Override
    public MediaSet createMediaSet(int setType, long date, long startDate, String name)
            throws ModelException {

        return createMediaSet(setType, date, startDate, name, null);
    }

    /**
     * Computes the signature from the new SetInfo before the insert, then reloads the stored row
     * by its new id so the returned EFSet carries DAO-filled fields. Any exception after the
     * signature step, including the ModelException thrown for a failed insert, is caught and turns
     * the result into null; only a signature failure escapes as ModelException.
     */
    private MediaSet _createMediaSet(int setType, long date, long startDate, String name, String desc)
            throws ModelException {

        final String logMsg = "create media set: type=" + setType + ", date: " + date;
        String strDate = null;

        Calendar c = Calendar.getInstance();
        EFSet newSet = null;
        SetInfo setInfo = new SetInfo();
        setInfo.setDate(date);
        setInfo.setStartDate(startDate);
        setInfo.setName(name);
        setInfo.setType(setType);
        setInfo.setDescription(desc);
        setInfo.setCreated(System.currentTimeMillis()/1000);
        // The signature must be set before the insert so later lookups by signature find this row.
        setInfo.setSignature(computeSetSignature(setInfo));
        try {
            // The DAO returns -1 when the insert fails; any other value is the new set id.
            long setId = _setsDao.insert(setInfo);
            if (setId != (-1)) {
                setInfo = _setsDao.getSet(setId);
                if (setInfo != null) {
                    newSet = new EFSet(setInfo, false);

                    // The date is stored in seconds and multiplied by 1000 for Calendar, then
                    // formatted in GMT. For example, date 86400 gives "1970-01-02
                    // 00:00:00.000+0000".
                    c.setTimeZone(TimeZone.getTimeZone("GMT"));
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    c.setTimeInMillis(setInfo.getDate() * 1000);
                    strDate = df.format(c.getTime());
                    // queue up sync insert

                    if (setType == 2) {
                        // Only type 2 sets queue a server create. The JSON carries name, the
                        // formatted date and, when given, desc; a JSONException is printed and the
                        // partly filled object is still queued.
                        JSONObject json = new JSONObject();

                        try {
                            json.put("name", name);
                            json.put("date", strDate);
                            if (desc != null) {
                                json.put("desc", desc);
                            }
                        } catch(JSONException je) {
                            je.printStackTrace();
                        }

                        // The queued row matches the table 5 handled by pushUpdates, with the new
                        // set id as its action id.
                        _syncDao.insert(1, newSet.getId(), 5, json.toString());
                    }
                }
            } else {
                throw new ModelException("Failed to insert new set: " + setInfo.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            newSet = null;
        }

        return newSet;
    }

    /**
     * Notifies the listener only after a successful create, so a failure leaves the listener
     * untouched and returns null. The listener must be set first or this throws
     * NullPointerException.
     */
    @Override
    public MediaSet createMediaSet(int setType, long date, long startDate, String name, String desc)
            throws ModelException {

        MediaSet newset = _createMediaSet(setType, date, startDate, name, desc);
        if (newset != null)
            mediaLibraryListener.notifyNewSet(newset.getId(), newset.getSignature());

        return newset;
    }

    /**
     * Sync-range ids read the sync photo tables while attached; any exception is swallowed and
     * reported as null, without printing it.
     */
    @Override
    public MediaItem getMediaItem(long fileId) {
        lock();
        try {
            MediaFileInfo mediaItem;
            if (fileId >= 2000000000L && isAttached()) {
                mediaItem = _photoDao.getSyncPhotoInfo(fileId);
            } else {
                mediaItem = _photoDao.getPhotoInfo(fileId);
            }

            if(mediaItem == null) {
                return null;
            }

            return  new EFItem(mediaItem, false);
        } catch (Exception me) {
            return null;
        } finally {
            release();
        }
    }

    /**
     * While attached the sync row is tried first and the local row only when there is no sync row.
     * The item is flagged as loaded so EFItem does not need to fetch its details again.
     */
    @Override
    public MediaItem getMediaItem(String signature) {
        lock();
        try {
            MediaFileInfo mediaItem = null;
            final long start = CommonsUtils.perfStart();
            // Detached libraries skip the sync lookup entirely, leaving mediaItem null for the
            // local query.
            if (isAttached()) {
                mediaItem = _photoDao.getSyncPhotoInfo(signature);
            }
            if(mediaItem == null) {
                mediaItem = _photoDao.getPhotoInfo(signature);
                if (mediaItem == null) {
                    return null;
                }
            }

            CommonsUtils.perfStop(start, "EFLibrary|getMediaItem_sig");
            EFItem item = new EFItem(mediaItem, false);
            item.setLoaded(true);
            return  item;
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return null;
    }

    /**
     * Reads only the local photo table by signature, which is how callers reach the local twin of
     * a sync item.
     */
    @Override
    public MediaItem getLocalItem(String signature) {
        lock();

        try {
            final long start = CommonsUtils.perfStart();
            MediaFileInfo mediaItem = null;
            mediaItem = _photoDao.getPhotoInfo(signature);
            if(mediaItem == null) {
                return null;
            }

            CommonsUtils.perfStop(start, "EFLibrary|getLocalItem_sig");
            EFItem item = new EFItem(mediaItem, false);
            item.setLoaded(true);
            return item;
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }

        return null;
    }

    /**
     * Returns null when detached or when the DAO gives null, but an empty list after an exception,
     * so callers must handle both.
     */
    @Override
    public List<MediaItem> getSyncMediaItems(int sorting, int offset, int limit) {
        lock();
        try {
            if (isAttached() == false) {
                return null;
            }
            List<MediaFileInfo> mediaItems = _photoDao.getSyncPhotos(sorting, offset, limit);
            if(mediaItems == null) {
                return null;
            }

            return new EFItemList(mediaItems);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return new EFItemList(new ArrayList<>());
    }

    /**
     * Reads locally updated photos in pages; a null DAO result gives null and an exception gives
     * an empty list.
     */
    @Override
    public List<MediaItem> getMediaItems(int sorting, int offset, int limit) {
        lock();
        try {
            List<MediaFileInfo> mediaItems = _photoDao.getUpdatedPhotos(sorting, offset, limit);
            if(mediaItems == null) {
                return null;
            }

            return new EFItemList(mediaItems);
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            release();
        }
        return new EFItemList(new ArrayList<>());
    }

    /**
     * On API 21 and later it first tries filePath as a document Uri and returns its name and Uri
     * without any existence check. Any other path falls back to java.io.File and must exist, or
     * this throws ModelException; a failure while reading the document's name returns null.
     */
    protected MediaFileInfo getFileInfo(Context androidContext, String filePath) throws ModelException {
        MediaFileInfo fileInfo = new MediaFileInfo();

        if (Build.VERSION.SDK_INT >= 21) {
            DocumentFile tmpFile = null;
            try {
                Uri filedocUri = Uri.parse(filePath);
                // A string that does not parse as a document Uri leaves tmpFile null, and the
                // method continues with the plain-file checks.
                if (DocumentFile.isDocumentUri(androidContext, filedocUri)) {
                    tmpFile = DocumentFile.fromSingleUri(androidContext, filedocUri);
                }
            } catch (Exception fe) {
                final String logMsg = "Not a documentfile: " + filePath;
            }
            if (tmpFile != null) {
                try {
                    fileInfo.name = tmpFile.getName();
                    // originalUri is set only for documents, and addMediaItem uses it to pick
                    // ProviderFile over a plain file.
                    fileInfo.originalPath = tmpFile.getUri().toString();
                    fileInfo.originalUri = tmpFile.getUri();
                    return fileInfo;
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        } // otherwise fall back to regular file approach

        File f = new File(filePath);
        if (f.exists() == false) throw new ModelException("Source file doesn't exist: " + filePath);

        fileInfo.name = f.getName();
        fileInfo.originalPath = filePath;

        return fileInfo;
    }

    /**
     * Creates and closes its own account DAO on each call. The user comes only from the sync
     * tables, so a detached library returns null even when a local user exists. When both rows
     * exist, the local name and email override the sync copy.
     */
    @Override
    public User getUser() {
        IAccountDao accountDao = new SqlAccountDao();
        accountDao.initialize(_myDb);
        User user = null;

        lock();
        try {
            if (isAttached())
                user = accountDao.getUser();
            User localUser = accountDao.getLocalUser();
            // The local row holds edits made by updateUserName and changeEmail, so its name and
            // email take priority over the synced values.
            if (user != null && localUser != null) {
                user.setName(localUser.getName());
                user.setEmail(localUser.getEmail());
            }
        } finally {
            accountDao.close();
            release();
        }
        // Stores the result, even null, in the static currentUser.
        currentUser = user;
        return user;
    }

    /**
     * Caches the id after the first successful lookup; -1 is returned uncached, so a later call
     * tries again.
     */
    @Override
    public long getUserId() {
        if (userId != null) {
            return userId;
        } else {
            User user = getUser();
            if( user == null) {
                return -1;
            }

            userId = user.getId();
            return userId;
        }
    }

    /**
     * Changing the user changes every signature, so sets with null signatures and the fixed ids 2
     * to 6 are recomputed at once. The flag then stops pushUpdates until updateSignatures has
     * rewritten all of the sets.
     */
    @Override
    public void setUserId(Long newUserId) {
        userId = newUserId;
        updateNullSignatures();
        userIdChanged = true;

    }

    /**
     * First fills sets whose signature is null, then rewrites ids 2 through 6 whether or not they
     * already had one. Signature errors are printed per set and the loop continues.
     */
    protected void updateNullSignatures() {
        List<SetInfo> nullSetsList = _setsDao.getNullSigSets();
        for (SetInfo setInfo : nullSetsList) {
            try {
                String sig = computeSetSignature(setInfo);
                ContentValues values = new ContentValues();
                values.put("signature", sig);
                _setsDao.update(setInfo.getId(), values);
            } catch (ModelException me) {
                me.printStackTrace();
            }
        }

        // The loop covers set ids 2, 3, 4, 5 and 6; ids that do not exist return null and are
        // skipped.
        for (long setId = 2L; setId < 7L; setId++) {
            try {
                SetInfo setInfo = _setsDao.getSet(setId);
                if (setInfo != null) {
                    String sig = computeSetSignature(setInfo);
                    ContentValues values = new ContentValues();
                    values.put("signature", sig);
                    _setsDao.update(setInfo.getId(), values);
                }
            } catch (ModelException me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * Rewrites every set's signature inside one transaction, reading 10000 rows at a time. The
     * loop stops on the first page shorter than the limit. For example, 25000 sets give pages of
     * 10000, 10000 and 5000; exactly 20000 gives a third, empty page.
     */
    @Override
    public void updateSignatures() {
        List<SetInfo> setsList;
        int offset = 0;
        int limit = 10000;

        beginTransaction();
        boolean txnOk = false;
        try {
            do {
                setsList = _setsDao.getSets(offset, limit, 0);
                for (Iterator<SetInfo> itr = setsList.iterator(); itr.hasNext(); ) {
                    SetInfo setInfo = itr.next();
                    try {
                        String sig = computeSetSignature(setInfo);
                        ContentValues values = new ContentValues();
                        values.put("signature", sig);
                        String logMsg = "Update setId " + setInfo.getId() + " " + setInfo.getName() + " sig " + sig;

                        _setsDao.update(setInfo.getId(), values);
                    } catch (ModelException me) {
                        me.printStackTrace();
                    }
                }
                // The offset moves by the full limit, so pages do not overlap as long as updating
                // the signature does not change the row order used by getSets with sorting 0.
                offset += limit;
            } while (setsList.size() == limit);

            txnOk = true;
        } finally {
            endTransaction(txnOk);
        }

        // Clearing the flag lets pushUpdates send again, and the listener is told about set 0 with
        // a null signature as a general refresh.
        userIdChanged = false;
        mediaLibraryListener.notifySetUpdated(0L, null);
    }

    @Override
    public void setMediaCallback(MediaLibraryHelper libHelper) {
        mediaLibraryHelper = libHelper;
    }

    @Override
    public void setMediaListener(MediaLibraryListener libListener) {
        mediaLibraryListener = libListener;
    }

    @Override
    public MediaLibraryListener getMediaListener() { return mediaLibraryListener; }

    public void switchState(int newState) {
    }

    @Override
    public void setLogLevel(int lvl) {
    }

    /**
     * Reads the static id shared by all instances; -1 until set.
     */
    @Override
    public long getFavoriteSetId() { return favoriteSetId; }

    @Override
    public void setFavoriteSetId(long id) { favoriteSetId = id; }

    /**
     * Marks as favorite every file that the favorite set maps to through files_mapping, by running
     * direct SQL on the shared handle; it takes no lock and always returns true.
     */
    public boolean updateFavorites() {
        // The favorite set id is concatenated into the SQL text, so with the default -1 no mapping
        // row matches and no file is marked.
        String update = "update files set favorite=1 where exists (select files_mapping.file_id, "
        + "files_mapping.set_id from files_mapping where files_mapping.set_id="
        + getFavoriteSetId()
        + " and files_mapping.file_id=files._id)";

        long start = CommonsUtils.perfStart();
        try {
            final String logMsg2 = "update: " + update;
            _myDb.execSQL(update);
            Cursor c = null;
            String query = "select _id,favorite, updated from files where favorite=1";

            try {
                // Opens a count query over favorite files and closes its cursor in the finally
                // block whether or not the query succeeded.
                c = _myDb.rawQuery(query, null);
            } finally {
                if(c != null) {
                    final String logMsg3 = "query after update: " + c.getCount();
                    c.close();
                }
            }
        } catch (SQLiteException sqe) {
            android.util.Log.e(TAG, "SQLiteException! : " + sqe.getMessage());
            sqe.printStackTrace();
        }
        CommonsUtils.perfStop(start, "updateFavorites");

        start = CommonsUtils.perfStart();
        try {
            _myDb.execSQL(update);
        } catch (SQLiteException sqe) {
            android.util.Log.e(TAG, "SQLiteException! : " + sqe.getMessage());
            sqe.printStackTrace();
        }
        CommonsUtils.perfStop(start, "updateFavorites unmark");

        return true;
    }

    /**
     * Delegates with extraFlags 0, so new items get only the base flags and the flags derived from
     * their type and camera.
     */
    @Override
    public final boolean addMediaItem(String filePath, long tstamp, String sig, Long mediastoreId,
                                      Double lat, Double lng, int fileWidth, int fileHeight,
                                      boolean notify, String filename) throws ModelException {
        return addMediaItem(filePath, tstamp, sig, mediastoreId, lat, lng, fileWidth, fileHeight, notify,
                filename, 0L);
    }

    /**
     * Adds the file by signature if it is new, then links it to the event set for its day and,
     * when a camera name is known, to that camera's set. tstamp is in seconds. An item that
     * already exists skips insertion and camera detection, so it is only linked to its day's
     * event. Insert or lookup failures throw ModelException, and otherwise the result is always
     * true.
     */
    @Override
    @SuppressWarnings("unused")
    public final boolean addMediaItem(String filePath, long tstamp, String sig, Long mediastoreId,
                                      Double lat, Double lng, int fileWidth, int fileHeight,
                                      boolean notify, String filename, long extraFlags) throws ModelException {
        // getBeginningOfDay takes milliseconds, hence tstamp * 1000. The event's date is this day
        // start, so items taken on the same day share one event set.
        long startOfDay = CommonsTimeUtils.getBeginningOfDay(tstamp * 1000);
        final String logMsg0 = "getBeginningOfDay: " + tstamp + " ==> " + startOfDay;
        MediaItem mediaItem;
        boolean newSet = false;
        boolean newFile = false;

        final String logMsg1 = "Starting day: " + startOfDay;
        // Looked up by signature, which while attached prefers the sync copy; a match means the
        // file is already known.
        mediaItem = getMediaItem(sig);
        String camera = null;
        // add to local database
        if(mediaItem == null) {
            final String logMsg2 = "File not found (" + sig + "), create new item";
            // A null result means the document could not be read; this ends with "Invalid file"
            // below.
            MediaFileInfo fileInfo = getFileInfo(_context, filePath);
            if (fileInfo != null) {
                fileInfo.signature = sig;
                fileInfo.dateTaken = tstamp;
                fileInfo.created = System.currentTimeMillis();
                // Base flags are 7, OR-ed with extraFlags, then 0x40 for type 4 and 0x100 for a
                // matching camera. For example, extraFlags 0x200 on a type 4 file gives 0x247.
                fileInfo.flags = 7L;
                fileInfo.genId = 1L;
                fileInfo.duration = 0f;
                fileInfo.mediastoreId = mediastoreId;
                fileInfo.lat = lat;
                fileInfo.lng = lng;
                // The caller's filename replaces the name getFileInfo read, and the media type
                // comes from its extension.
                fileInfo.name = filename;
                fileInfo.flags |= extraFlags;
                String ext = MediaInfo.getExtension(filename);
                fileInfo.type = MediaInfo.getMediaType(ext);
                if (fileInfo.type == 4L) {
                    fileInfo.flags |= 0x40L;
                }
                String exifAttr = null;
                AndroidFile filePtr;
                // Document files are read through their content Uri, and everything else through
                // the plain path.
                if (fileInfo.originalUri != null) {
                    filePtr = ProviderFile.getInstance(_context, fileInfo.originalUri, false);
                } else {
                    filePtr = new AndroidFile(filePath);
                }
                // Types other than 1 and 4 have their attributes built here from file size, name,
                // the mime type from the name, tstamp and any video metadata; types 1 and 4 use
                // the extractor branch.
                if (fileInfo.type != 1L && fileInfo.type != 4L) {
                    ExifInfo exif = new ExifInfo();
                    exif.setSize(filePtr.length());
                    exif.setMediaName(filePtr.getName());

                    // Video metadata is applied only when a positive duration is reported, so zero
                    // or missing durations keep fileInfo.duration at 0.
                    VideoInfo videoInfo = CommonsVideoUtils.extractVideoInfo(_context, filePtr);
                    String mimeType = MediaInfo.getMimeTypeFromPath(filePtr.getName());
                    final String logMsg3 = "Found mime type " + mimeType + " for " + filePtr.getName();
                    exif.setMimeType(mimeType);
                    exif.setDate(tstamp);
                    exif.setDateTimeOriginal(ExifUtils.convertToExifDateTimeString(tstamp*1000));
                    if (videoInfo != null && videoInfo.duration != null && videoInfo.duration > 0F) {
                        exif.setDuration(videoInfo.duration / 1000D);
                        // The reported duration is divided by 1000 for both the attribute record
                        // and fileInfo, so 12500 becomes 12.5.
                        fileInfo.duration = videoInfo.duration.floatValue() / 1000F;
                        exif.setImageWidth(videoInfo.width);
                        exif.setImageLength(videoInfo.height);
                        exif.setFrameRate(videoInfo.framerate);
                        exif.setBitRate(String.valueOf(videoInfo.bitrate));

                    }
                    // The attribute string built here is stored in fileInfo.attr, and the camera
                    // name read from the same record drives the camera-set step below.
                    exifAttr = ExifUtils.createDBInfo(exif);
                    camera = exif.getCamera();
                    // check if this is 360 camera
                    if (camera != null) {
                        camera = camera.toLowerCase();
                        // The lowercased camera name is checked against a fixed list of maker and
                        // model substring pairs, or the video's spherical flag is set; either case
                        // adds flag 0x100.
                        if ((camera.contains("ricoh") && camera.contains("theta")) ||
                                (camera.contains("nikon") && camera.contains("keymission 360")) ||
                                (camera.contains("garmin") && camera.contains("virb 360")) ||
                                (camera.contains("samsung") && camera.contains("sm-c200")) ||
                                (videoInfo != null && videoInfo.spherical)) {
                            fileInfo.flags |= 0x100L;
                        }
                    }

                } else {
                    final String logMsg3 = "Create exif with " + filePath;
                    ExifInfo exif = null;
                    // Attributes for types 1 and 4 come from the extractor; a null result leaves
                    // exifAttr and camera null, so no camera set is created.
                    exif = ExifUtils.createExifFromExtractor(filePtr);

                    if (exif != null) {
                        String mimeType = MediaInfo.getMimeTypeFromPath(filePtr.getName());
                        final String logMsg4 = "Found mime type " + mimeType + " for " + filePtr.getName();
                        exif.setMimeType(mimeType);
                        exifAttr = ExifUtils.createDBInfo(exif);
                        camera = exif.getCamera();

                        String camera_360 = camera.toLowerCase();
                        final String logMsg5 = "Check camera name: " + camera_360;
                        if ((camera_360.contains("ricoh") && camera_360.contains("theta")) ||
                                (camera_360.contains("nikon") && camera_360.contains("keymission 360")) ||
                                (camera_360.contains("garmin") && camera_360.contains("virb 360")) ||
                                (camera_360.contains("samsung") && camera_360.contains("sm-c200"))) {
                            fileInfo.flags |= 0x100L;
                        }
                    }
                }

                fileInfo.attr = exifAttr; // store exif attributes into db

                final String logMsg5 = "Set flags to: " + Long.toHexString(fileInfo.flags);

                // Stores the file row with its attributes; a false result throws before any set is
                // touched.
                boolean rc = _photoDao.insert(fileInfo);
                if(!rc) {
                    throw new ModelException("Unable to insert media file: " + fileInfo.toString());
                }

                // The item is read back by signature so it carries its new database id for the set
                // links below.
                mediaItem = getMediaItem(sig);
                if(mediaItem == null) {
                    throw new ModelException("Failed to retrieve media item after insertion: "
                            + fileInfo.toString());
                }

                // Width and height are recorded only for newly inserted files, so an existing item
                // keeps its stored dimensions.
                mediaItem.updateImageInfo(fileWidth, fileHeight, null);
                newFile = true;
            } else {
                throw new ModelException("Invalid file: " + filePath);
            }
        } else {
            final String logMsg3 = "Media item found for " + mediaItem.getId();
        }

        // check event and create if needed
        String signature = computeSetSignature(1, null, startOfDay);

        // Looks up the event for the start of the day in the sync or local table by attachment.
        // Events are created with the day start as date and tstamp as start date, so a null name
        // is enough for their type 1 signature.
        MediaSet set = getMediaSet(1, startOfDay);
        if (set == null) {
            newSet = true;
            final String logMessage1 = "Event set not found for + " + startOfDay;
            // The private creator is used so the listener is notified only at the end, after the
            // item has been added.
            set = _createMediaSet(1, startOfDay, tstamp, null, null);
            if (set == null)
                throw new ModelException("Event couldn't be created");
        } else {
            newSet = false;
        }

        // if restored, set as sync set
        restoreSync(set.getSignature());

        // camera is set only for newly inserted files, so re-adding a known file never creates or
        // changes camera sets.
        if (camera != null && camera.length() > 0) {
            // Camera sets are type 4, and their signature covers only the name, so one set per
            // camera name is reused across days; its date is the day of the first file that
            // created it.
            MediaSet cameraSet = getMediaSet(4, camera);
            if (cameraSet == null) {
                cameraSet = _createMediaSet(4, startOfDay, tstamp, camera, null);
                if (cameraSet == null) {
                    Log.e(TAG, "Unable to create camera set: " + camera);
                }
            }
            if (cameraSet != null) {
                restoreSync(cameraSet.getSignature());

                final String logMsg2 = "Add media item to camera set: " + cameraSet.getName();

                // Camera sets get the item id with the capture time, while the event below gets
                // the MediaItem itself.
                cameraSet.addItem(mediaItem.getId(), tstamp);
            }
        }
        // add item
        @SuppressWarnings("UnusedAssignment") final String logMsg2 = "Add media item to event set: " + mediaItem.getId() + " @ " + mediaItem.getDateTimeTaken();

        // The new-set notice fires only for a newly created event; camera sets created above are
        // not announced.
        set.addItem(mediaItem);
        if (newSet)
            mediaLibraryListener.notifyNewSet(set.getId(), set.getSignature());
        // Callers such as restore pass notify false so re-added items do not raise a new-file
        // event.
        if(newFile && notify) {
            mediaLibraryListener.notifyNewFile(mediaItem.getId(), mediaItem.getSignature());
        }

        return true;
    }

    /**
     * Moves a local item to the event for newStartOfDay, creating that event when missing. It then
     * unlinks the item from the local event of its original capture day, found by signature, and
     * links it to the target with refTimestamp.
     */
    @Override
    public void moveToEvent(MediaItem item, long refTimestamp, long newStartOfDay) throws ModelException {
        // Sync-range ids are rejected up front because only local rows can be moved between events
        // here.
        if (item.getId() >= 2000000000L)
            throw new IllegalArgumentException("Not a local item");

        MediaSet set = getMediaSet(1, newStartOfDay);
        boolean newSet = false;
        if (set == null) {
            newSet = true;
            final String logMessage1 = "Event set not found for + " + newStartOfDay;
            try{
                // A failed create is printed here, and the null check that follows turns it into
                // ModelException.
                set = _createMediaSet(1, newStartOfDay,
                        refTimestamp, null, null);
            } catch (ModelException me) {
                me.printStackTrace();
            }
            if (set == null)
                throw new ModelException("Event couldn't be created");
        }

        // if restored, set as sync set
        restoreSync(set.getSignature());

        // remove from original set & add item to new event
        long localStartOfDay = CommonsTimeUtils.getBeginningOfDay(item.getDateTimeTaken() * 1000);
        try {
            // The old event's signature is rebuilt from the start of the item's capture day, so an
            // item whose capture date was already changed will not find its old event.
            String sig = computeSetSignature(1, null, localStartOfDay);
            MediaSet localSet = getLocalMediaSet(sig);
            if (localSet != null)
                localSet.removeItem(this, item);
        }
        catch (ModelException me) {
            me.printStackTrace();
        }

        // The item is added to the target even when no old event was found to remove it from.
        set.addItem(item.getId(), refTimestamp);
    }

    /**
     * Computes the content signature from the file itself, then delegates to the signature
     * overload. It returns true unless the signature step throws ModelException; the delegate's
     * own exceptions still propagate.
     */
    @Override
    public final boolean addMediaItem(String originalPath, long tstamp, Long mediastoreId, Double lat,
                                      Double lng, int width, int height, boolean notify, String filename)
            throws ModelException {

        // Resolves the path to a file or content-provider wrapper, so content Uris and plain paths
        // share the same read path.
        AndroidFile f = AndroidFile.determineFileFromPath(_context, originalPath, false);
        BufferedInputStream bis = null;
        String signature;
        try {
            bis = new BufferedInputStream(f.openInputStream(), 16384);
            // The stream is buffered with 16384 bytes and passed to computeFileSignature together
            // with 262144 as its second argument.
            signature = MediaFileInfo.computeFileSignature(bis, 262144L);
        } catch (Exception ee) {
            ee.printStackTrace();
            throw new ModelException("Signature calculation failed");
        } finally {
            if (bis != null) try { bis.close(); } catch (Exception ee) {}
        }

        addMediaItem(originalPath, tstamp, signature, mediastoreId, lat, lng,
                width, height, notify, filename);
        return true;
    }

    public final boolean addMediaItem(String filePath, String thumbPath,
                                      String previewPath, String[] exifKeys, String[] exifValues) {

        return true;
    }

    public boolean updateMediaItem(String filePath, String thumbPath, String previewPath, String[] exifKeys, String[] exifValues) {

        return true;
    }

    /**
     * Trashes each item in turn with refresh on; an exception stops the loop, leaving the earlier
     * items already trashed.
     */
    @Override
    public void moveToTrash(List<MediaItem> items) throws ModelException {
        for (MediaItem item : items)
            moveToTrash(item);
    }

    /**
     * Errors are caught per id, so one bad id is logged and the rest are still trashed.
     */
    @Override
    public void moveToTrashById(TLongList ids) throws ModelException {
        TLongIterator itr = ids.iterator();
        while (itr.hasNext()) {
            final long id = itr.next();
            final String logMsg0 = "Move " + id + " to trash";
            try {
                MediaItem item = getMediaItem(id);
                if (item != null) {
                    // The item is loaded again by signature so that, while attached, its sync copy
                    // is the one passed to moveToTrash.
                    item = getMediaItem(item.getSignature());
                    if (item != null)
                        moveToTrash(item);
                    else
                        android.util.Log.e(TAG, "Can't find item by sig: " + id);
                } else {
                    android.util.Log.e(TAG, "Can't find item: " + id);
                }
            } catch (Exception me) {
                me.printStackTrace();
            }
        }
    }

    /**
     * Deletes queued trash actions (type 3, table 2, as moveToTrash queues them) and restore
     * actions (type 4, tables 102 or 103, as restore queues 103). With a null aid every such row
     * is deleted; otherwise only rows whose action id equals aid.
     */
    public void clearTrashAction(Long aid) {
        List<ActionInfo> actions = _syncDao.getActions();
        for (ActionInfo ai : actions) {
            // Rows with other type and table combinations are never touched, even when their id
            // matches.
            if (aid != null && ai.getActionId() != aid)
                continue;

            switch (ai.getType()) {
                case 3:
                    switch (ai.getTable()) {
                        case 2:
                            final String logMsg1 ="clear trash action for : " + ai.toString();
                            _syncDao.delete(ai.getRowId());
                            break;
                    }
                    break;

                case 4:
                    switch (ai.getTable()) {
                        case 102:
                        case 103:
                            final String logMsg1 = "clear restore action for : " + ai.toString();
                            _syncDao.delete(ai.getRowId());
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Delegates with refresh true, so every affected set is announced to the listener.
     */
    @Override
    public final void moveToTrash(MediaItem item) throws ModelException {
        moveToTrash(item, true);
    }

    /**
     * Unlinks the item from its sets inside a transaction, deletes events left empty, adds the
     * item to the trash set and queues a type 3 action for table 2. Errors after the transaction
     * are printed rather than thrown. When refresh is true, every collected set is announced in
     * the finally block even after an error. Only getTrashSet throws, before any change is made.
     */
    @Override
    public  void moveToTrash(MediaItem item, boolean refresh) throws ModelException {
        MediaSet trashSet = getTrashSet();

        Long syncFileId = null;
        String sig = item.getSignature();
        final String logMsg = "moveToTrash(" + trashSet.getId() + "): " + item.getId();

        List<MediaSet> setList = new ArrayList<MediaSet>();
        MediaSet localTrashSet = null;

        // The set list is read before the transaction, so the empty-event checks later can still
        // see which sets held the item.
        List<MediaSet> sets = getMediaSets(item.getId(), 0); // find all sets
        try {
            // Pending trash or restore actions for the item are cleared first, so a new trash
            // action does not sit beside an older one for the same file.
            beginTransaction();
            boolean txnOk = false;
            try {
                // A sync item is unlinked from both sync and local mappings, and its local twin,
                // found by signature, loses its local links too.
                if (isAttached() && item.getId() >= 2000000000L) {
                    final String logMsg2 = "Remove " + item.getId() + " from sync sets ";
                    clearTrashAction(item.getId());
                    syncFileId = item.getId();
                    _photoDao.removeFromSyncSets(item.getId());
                    _photoDao.removeFromSets(item.getId());
                    // look for local item with same signature and remove from sets
                    MediaFileInfo finfo = _photoDao.getPhotoInfo(item.getSignature());
                    if (finfo != null) {
                        final String logMsg3 = "Remove " + finfo.id + " from local sets";
                        _photoDao.removeFromSets(finfo.id);
                    }
                } else {
                    final String logMsg2 = "Remove " + item.getId() + " from local sets ";
                    // For a local item, the sync twin's id is looked up so its pending actions are
                    // also cleared and the server action can refer to it.
                    clearTrashAction(item.getId());
                    if (isAttached()) {
                        MediaFileInfo finfo = _photoDao.getSyncPhotoInfo(item.getSignature());
                        if (finfo != null && finfo.id >= 2000000000L) {
                            syncFileId = finfo.id;
                            clearTrashAction(syncFileId);
                        }
                    }
                    _photoDao.removeFromSets(item.getId());

                    if (sets != null) {
                        for (Iterator<MediaSet> itr = sets.iterator(); itr.hasNext(); ) {
                            MediaSet set = itr.next();
                            // Only sets of types 1, 2, 3, 4, 5 and 12 are collected for refresh,
                            // each together with its sync copy found by signature.
                            if (set.getType() == 1L
                                    || set.getType() == 2L
                                    || set.getType() == 3L
                                    || set.getType() == 4L
                                    || set.getType() == 12L
                                    || set.getType() == 5L) {
                                if (setList.contains(set) == false) setList.add(set);
                                SetInfo linkedSet = _setsDao.getSyncSet(set.getSignature());
                                if (linkedSet != null && setList.contains(linkedSet.getId()) == false) {
                                    setList.add(new EFSet(linkedSet, false));
                                }
                            }
                        }
                    }
                    // The listener hears about the trashing only on the local-item path; the
                    // sync-item branch skips this call.
                    mediaLibraryListener.trashItem(item);
                }
                txnOk = true;
            } finally {
                try {
                    endTransaction(txnOk);
                } catch (SQLiteException sqe) {
                    Log.e(TAG, "transaction failure: ignore: " + sqe.getMessage());
                }
            }

            if (sets != null) {
                final String logMsg4 = "Sets associated to fileId: " + item.getId();
                for (Iterator<MediaSet> itr = sets.iterator(); itr.hasNext(); ) {
                    MediaSet set = itr.next();
                    final String logMsg5 = "SetInfo: " + set.toString();
                    int count = set.getCount(false);
                    // An event (type 1) left with no items is deleted; every other set, including
                    // non-empty events, is added to the refresh list.
                    if (set.getType() == 1L && count == 0) {
                        try {
                            set.remove();
                            final String logMsg6 = "Removed set " + set.getId() + " due to 0 contained items.";
                        } catch(ModelException me) {
                            me.printStackTrace();
                        }
                    } else {
                        setList.add(set);
                    }
                }
            }
            final String logMsg7 = "Add item " + item.getId() + " to trash set " + trashSet.getId();
            // When the trash was empty, the local trash set's dates are moved to the incoming
            // item. A stored date above 1380000000000 is replaced by the start of the item's day,
            // and the start and end dates become its capture time.
            if (trashSet.getCount(false) == 0) {
                localTrashSet = getLocalMediaSet(trashSet.getSignature());
                if (localTrashSet != null) {
                    SetInfo setInfo = localTrashSet.getSetInfo();
                    if (setInfo.getDate() > 1380000000000L) {
                        long startOfTDay = CommonsTimeUtils.getBeginningOfDay(item.getDateTimeTaken()*1000);
                        setInfo.setDate(startOfTDay);
                        final String logMsg8 = "getBeginningOfDay: " + item.getDateTimeTaken() + " ==> " + startOfTDay;
                    }
                    setInfo.setStartDate(item.getDateTimeTaken());
                    setInfo.setEndDate(item.getDateTimeTaken());
                    localTrashSet.update(setInfo);
                }
            }

            // The item is added to the trash set returned by getTrashSet, which is the sync copy
            // while attached.
            trashSet.addItem(item);
            setList.add(trashSet);

            Long fileId = null;

            if (isAttached()) {
                // While attached, the sync id for the signature is used as the action id when it
                // is in the sync range, so the server is asked about its own file; otherwise the
                // local id is queued.
                fileId = _photoDao.getSyncFileId(item.getSignature());
            }
            JSONObject json = new JSONObject();
            try {
                json.put("signature", sig);
                if (syncFileId != null) {
                    json.put("syncFileId", syncFileId);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (fileId != null && fileId >= 2000000000L) {
                final String logMsg9 = "Tell server to trash photo: " + fileId;
                _syncDao.insert(3, fileId, 2, json.toString());
            } else {
                final String logMsg9 = "fileId not found in sync db, queue up: " + fileId;
                _syncDao.insert(3, item.getId(), 2, json.toString());
            }
        } catch (Exception me) {
            me.printStackTrace();
        } finally {
            // The local trash set is announced separately because setList holds only the trash set
            // from getTrashSet.
            if (refresh) {
                for (Iterator<MediaSet> itr = setList.iterator(); itr.hasNext(); ) {
                    MediaSet eset = itr.next();
                    mediaLibraryListener.notifySetUpdated(eset.getId(), eset.getSignature());
                }

                if (localTrashSet != null)
                    mediaLibraryListener.notifySetUpdated(localTrashSet.getId(), localTrashSet.getSignature());
            }
        }
    }

    /**
     * Unlinks the item from every set and deletes events it leaves empty, all in one transaction.
     * It does not add the item to trash or queue any server action. getTrashSet must succeed
     * first, otherwise ModelException is thrown before anything changes.
     */
    @Override
    public void deleteFile(MediaItem item)  throws ModelException {
        final MediaSet trashSet = getTrashSet();
        final String sig = item.getSignature();
        final String logMsg = "moveToTrash(" + trashSet.getId() + "): " + item.getId();
        final List<Long> setList = new ArrayList<Long>();

        beginTransaction();
        boolean txnOk = false;

        try {
            final List<MediaSet> sets = getMediaSets(item.getId(), 0); // find all sets
            final String logMsg2 = "Remove " + item.getId() + " from local sets ";
            // Mappings are removed before the counts are read, so an event whose only item was
            // this one reports 0 and is deleted below.
            _photoDao.removeFromSets(item.getId());

            if (sets != null) {
                for (Iterator<MediaSet> itr = sets.iterator(); itr.hasNext(); ) {
                    MediaSet set = itr.next();
                    if (set.getType() == 1L) {
                        if (setList.contains(set.getId()) == false) setList.add(set.getId());
                    }
                }
            }

            if (sets != null) {
                final String logMsg4 = "Sets associated to fileId: " + item.getId();
                for (Iterator<MediaSet> itr = sets.iterator(); itr.hasNext(); ) {
                    MediaSet set = itr.next();
                    final String logMsg5 = "SetInfo: " + set.toString();
                    int count = set.getCount(false);
                    if (set.getType() == 1L && count == 0) {
                        try {
                            set.remove();
                            final String logMsg6 = "Removed set " + set.getId() + " due to 0 contained items.";
                        } catch (ModelException me) {
                            me.printStackTrace();
                        }
                    } else {
                        setList.add(set.getId());
                    }
                }
            }
            txnOk = true;
        }  catch (Exception me) {
            me.printStackTrace();
        } finally {
            // Commits only when the loop finished; an exception rolls back every unlink, including
            // the set deletions made inside the transaction.
            endTransaction(txnOk);
        }
    }

    /**
     * While attached and the account is not expired, the server trash is emptied first, and a
     * server error is returned before any local change. Local trash items are then deleted one by
     * one, with progress reported through etl. Any Throwable in the local phase ends with
     * onComplete(false) and returns the server response obtained so far.
     */
    @Override
    public synchronized ISyveRioApiResponse emptyTrash(ISyveRioService svc, boolean forceDelete, EmptyTrashListener etl) throws ModelException {
        ISyveRioApiResponse resp = null;

        boolean txnOk = false;
        MediaSet syncTrash = null;
        boolean syncEnabled = isAttached();
        // The listener is consulted even when detached, so it must be set before emptying trash.
        boolean accountExpired = mediaLibraryListener.checkIfAccountExpired();
        final String logMsg = "Empty trash: deleteOriginals " + forceDelete;

        if (syncEnabled && !accountExpired) {
            ITrashService trashSvc;

            trashSvc = svc.getTrashService();
            long start = CommonsUtils.perfStart();
            resp = trashSvc.empty();
            // On an error the response is returned as-is, with no local deletion and no etl
            // callbacks.
            if (resp.hasError()) {
                CommonsUtils.perfStop(start, "Empty trash api call error");
                return resp;
            }
            CommonsUtils.perfStop(start, "Empty trash api call ");
        } else {
            // Detached or expired accounts get a fresh response object, so the caller always
            // receives a non-null response.
            resp = new SyveRioApiResponse();
        }

        try {
            syncTrash = getTrashSet();
            if (syncTrash == null)
                throw new ModelException("Trash set doesn't exist!");

            long start = CommonsUtils.perfStart();

            int count = 0;
            List<MediaItem> syncTrashItems = null;
            List<MediaItem> localTrashItems;
            // A sync trash set has its items read only for forced deletes, then the local trash
            // set with the same signature is loaded, because the local items are the ones deleted
            // below.
            if (syncTrash.getId() >= 2000000L) {
                if (forceDelete) {
                    syncTrashItems = syncTrash.getItems(0);
                    final String logMsg2 = "Trashed syncItems: " + syncTrashItems.size();
                }

                syncTrash = getLocalMediaSet(syncTrash.getSignature());
                if (syncTrash == null)
                    throw new ModelException("Local trash set doesn't exist!");
            }
            CommonsUtils.perfStop(start, "get local trash id");

            // count starts at the local item total and drives progress. For example, 3 local items
            // give onStart(3), then onRemove with 2, 1 and 0 remaining.
            localTrashItems = syncTrash.getItems(0);
            count = localTrashItems.size();
            final String logMsg3 = "Trashed localItems: " + count;

            if (etl != null)
                etl.onStart(count);

            start = CommonsUtils.perfStart();

            // Originals of sync trash items are removed first; their onRemove calls report the
            // full count because count is not decreased in this loop.
            if (forceDelete && syncTrashItems != null && syncTrashItems.size() > 0) {
                for (Iterator<MediaItem> iterator = syncTrashItems.iterator(); iterator.hasNext(); ) {
                    MediaItem item = iterator.next();
                    if (etl != null)
                        etl.onRemove(item.getId(), count);

                    if (item.getOriginalFile() != null) {
                        mediaLibraryListener.removeOriginal(item.getId(), item.getOriginalFile());
                    }
                }
            }
            CommonsUtils.perfStop(start, "remove originals");

            start = CommonsUtils.perfStart();
            for (Iterator<MediaItem> iterator = localTrashItems.iterator(); iterator.hasNext(); ) {
                MediaItem item = iterator.next();
                try {
                    // A failure to remove the original is ignored so the item's sync record,
                    // generated files and row are still removed.
                    if (forceDelete) {
                        try {
                            mediaLibraryListener.removeOriginal(item.getId(), item.getOriginalFile());
                        } catch (Exception e1) {
                        }
                    }
                    long start1 = CommonsUtils.perfStart();
                    mediaLibraryListener.removeSync(item.getId());
                    mediaLibraryListener.removeGeneratedFiles(item.getId());

                    long fileId = item.getId();
                    // Queued trash and restore actions are cleared per item only while attached;
                    // when detached, every such action is cleared after the loop instead.
                    if (syncEnabled) {
                        clearTrashAction(fileId);
                    }
                    item.delete();

                    CommonsUtils.perfStop(start1, "remove item ");
                    // Decremented only after item.delete() succeeds, so an item that fails keeps
                    // its share of the count and gets no onRemove call.
                    count--;
                    if (etl != null) {
                        etl.onRemove(fileId, count);
                    }
                } catch (Exception me) {
                    me.printStackTrace();
                }
            }
            CommonsUtils.perfStop(start, "clear trashed items ");
        } catch (Throwable e) {
            // a failure ends the operation with the response received so far
            if (etl != null)
                etl.onComplete(txnOk);
            return resp;
        }

        // Reached only when the local phase completed; individual item failures inside the loop do
        // not change this result.
        txnOk = true;
        if (etl != null)
            etl.onComplete(txnOk);

        if (txnOk == true) {
            if (!syncEnabled) {
                clearTrashAction(null);
            }
            // syncTrash here is the local trash set whenever the original one was a sync set, so
            // the local id and signature are announced.
            mediaLibraryListener.notifySetUpdated(syncTrash.getId(), syncTrash.getSignature());
        }

        return resp;
    }

    /**
     * Only local ids get a sync lookup, by signature; sync-range ids and items with no sync row
     * give null.
     */
    private Long getSyncFileId(long fileId, String sig) {
        if (fileId < 2000000000L) {
            MediaFileInfo finfo = _photoDao.getSyncPhotoInfo(sig);
            if (finfo != null) {
                return finfo.id;
            }
        }

        return null;
    }

    /**
     * Restores every item currently in the trash set and then announces the trash set itself; the
     * listener is notified even if the trash was empty.
     */
    @Override
    public void restoreAll() throws ModelException {
        MediaSet trashSet = getTrashSet();
        if (trashSet == null) throw new ModelException("Trash set doesn't exist!");

        List<MediaItem> items = trashSet.getItems(0);
        if (items != null) {
            restore(items);
        }
        mediaLibraryListener.notifySetUpdated(trashSet.getId(), trashSet.getSignature());
    }

    /**
     * For each item: clear its pending trash and restore actions, find its sync id, re-add it
     * through addMediaItem with notify false and its original flags, then queue a type 4 restore
     * action for table 103. Afterwards all the items are unlinked from the trash set and from the
     * twin trash set with the same signature. An item whose row still exists is only relinked to
     * its day's event, because addMediaItem skips insertion and camera sets for known signatures.
     */
    @Override
    public void restore(List<MediaItem> items) throws ModelException {
        EFSet trashSet = (EFSet) getTrashSet();
        if (trashSet == null) throw new ModelException("Trash set doesn't exist!");

        for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext(); ) {
            MediaItem item = iterator.next();
            clearTrashAction(item.getId());
            Long fileId = null;
            // resolve sync file id if present
            if (isAttached() && item.getId() < 2000000000L) {
                // While attached, a local item uses its sync twin's id, and a sync item keeps its
                // own id; detached, every item keeps its own id.
                fileId = getSyncFileId(item.getId(), item.getSignature());
            } else fileId = item.getId();

            boolean restore = true;
            // With no sync counterpart, the listener decides whether the local file can be
            // restored; false skips re-adding but still removes the item from trash below.
            if (fileId == null && mediaLibraryListener != null) { // no sync counterpart
                restore = mediaLibraryListener.restoreFile(item.getId());
            }

            if (restore) {
                if (addMediaItem(item.getOriginalFile(), item.getDateTimeTaken(), item.getSignature(), item.getMediaStoreId(),
                                 item.getLatitude(), item.getLongitude(), item.getWidth(), item.getHeight(), false, item.getName(), item.getFlags()) == false) {
                    Log.e(TAG, "Failed to restore media item: " + item.getId());
                } else {
                    // The restore action carries the sync id when one is known, so the server
                    // restores its own file; otherwise the local id is queued.
                    if (fileId != null) {
                        _syncDao.insert(4, fileId,
                                        103, null);
                    } else {
                        _syncDao.insert(4, item.getId(),
                                        103, null);
                    }
                }
            }
        }

        // remove from trash
        final String logMsg1 = "Now remove from trash: " + trashSet.getId();
        // Removal uses the static singleton as the library argument, not this instance.
        for(Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext();) {
            MediaItem item = iterator.next();
            trashSet.removeItem(_efLibrary, item);
        }
        // A sync trash set also has its local twin emptied of these items, and a local trash set
        // has its sync twin emptied, so both copies stay in step.
        if (trashSet.getId() >= 2000000L) {
            // also remove from the local trash set
            MediaSet localTrashSet = getLocalMediaSet(trashSet.getSignature());
            if (localTrashSet != null) {
                final String logMsg2 = "remove from local trash: " + localTrashSet.getId();
                for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext(); ) {
                    MediaItem item = iterator.next();
                    localTrashSet.removeItem(_efLibrary, item);
                }
            }
        } else { // also remove from the sync trash set
            MediaSet syncTrashSet = getMediaSet(trashSet.getSignature());
            // The id comparison skips the case where the signature lookup returned this same local
            // set, which happens while detached.
            if (syncTrashSet != null && syncTrashSet.getId() != trashSet.getId()) {
                final String logMsg2 = "remove from sync trash: " + syncTrashSet.getId();
                for (Iterator<MediaItem> iterator = items.iterator(); iterator.hasNext(); ) {
                    MediaItem item = iterator.next();
                    syncTrashSet.removeItem(_efLibrary, item);
                }
            }
        }
        mediaLibraryListener.notifySetUpdated(trashSet.getId(), trashSet.getSignature());
    }

    @Override
    public String getConfigValue(String key) {
        return null;
    }

    /**
     * Account creation is not handled by this library; any call fails with IllegalStateException.
     */
    @Override
    public boolean createAccount(String username, String password) {
        throw new IllegalStateException("Create account isn't used");
    }

    @Override
    public boolean login(String username, String password) {
        return false;
    }

    @Override
    public void logout() {
    }

    /**
     * Abstract callback with a single method that receives a ServerException; declared as an inner
     * class, so each instance belongs to an EFLibrary.
     */
    @SuppressWarnings("unused")
    public abstract class LoginCallback {
        public abstract void loginCallback(ServerException se);
    }

    /**
     * Writes the error code and message from the ServerException to the slf4j error log.
     */
    LoginCallback loginCallback = new LoginCallback() {
        @Override
        public void loginCallback(ServerException se) {
            final String logMsg = "Login(" + se.getErrorCode() + "): " + se.getErrorMessage();
            logger.error(TAG, logMsg);
        }
    };

    /**
     * Set by setUserId and cleared by updateSignatures. While true, pushUpdates returns false
     * without sending, so stale signatures never reach the server.
     */
    private boolean userIdChanged = false;
    /**
     * Both values are copied in by pushUpdates; checkSynchronized compares against lastSync.
     */
    long lastSync = 0;
    long lastSyncTxn = 0;

    /**
     * True only when updated is strictly earlier than the last sync time. For example, with
     * lastSync 1000, updated 999 gives true and 1000 gives false.
     */
    @SuppressWarnings("UnusedAssignment")
    public boolean checkSynchronized(long updated) {
        boolean rc = false;

        if (updated < lastSync) {
            rc = true;
        } else {
            rc = false;
        }

        return rc;
    }

    /**
     * True when at least one sync action is queued, whatever its type or table.
     */
    @Override
    public boolean updatesPending() {
        List<ActionInfo> actions = _syncDao.getActions();

        return (actions.size() > 0 ? true : false);
    }

    /**
     * Looks for a queued action in the given table with the given type; an empty or null list
     * gives false.
     */
    public boolean checkIfActionEntry(int table, int type) {
        List<ActionInfo> actions = _syncDao.getActionsByTable(table);
        if(actions == null || actions.size() == 0) {
            return false;
        }

        for(Iterator<ActionInfo> itr = actions.iterator(); itr.hasNext();) {
            ActionInfo ainfo = itr.next();
            if(ainfo.getType() == type) {
                return true;
            }
        }
        return false;
    }


    /**
     * Sends queued actions in a fixed order: general actions first, then type 4 restore actions,
     * then tables 7, 1, 1 again filtered by type 2, 5 and 4. Each row is deleted once ApiExec
     * reports success. It returns false when detached or while signatures are stale, and true
     * otherwise, including when an expired account causes nothing to be sent.
     */
    @Override
    public synchronized boolean pushUpdates(ISyveRioService svc, long lastSync, long lastSyncTxn) throws ModelException {
        if (isAttached() == false) {
            return false;
        } else if (userIdChanged)
            return false;

        // An expired account skips every pass but still stores the sync markers and returns true.
        final boolean accountExpired = mediaLibraryListener.checkIfAccountExpired();
        this.lastSync = lastSync;
        this.lastSyncTxn = lastSyncTxn;
        Log.i(TAG, "Push local changes to server: expired=" + accountExpired);
        ApiExec ae = new ApiExec();
        ae.initialize(svc, this);

        // queued local changes not yet sent to the server
        List<ActionInfo> actions = _syncDao.getActions();
        if (!accountExpired) {
            for (ActionInfo ai : actions) {
                // The first pass leaves out restore actions and the tables handled by the later
                // passes, so no row is sent twice from the same list.
                if (ai.getType() != 4 && ai.getTable() != 7
                        && ai.getTable() != 1
                        && ai.getTable() != 5
                        && ai.getTable() != 4) {
                    if (ae.sendUpdate(ai)) {
                        _syncDao.delete(ai.getRowId());
                    } else {
                        android.util.Log.e(TAG, "Failed to execute sync action: " + ai.toString());
                        // Errno 511 or 500 ends the first pass; other failures are logged and the
                        // pass moves on to the next action.
                        if (ae.errno == 511 || ae.errno == 500){
                            android.util.Log.e(TAG, "511/500 disconnected" + ai.toString());
                            break;
                        }
                    }
                }
            }

            // Restore actions are sent after the general pass, and the first failure stops this
            // pass.
            for (ActionInfo ai : actions) {
                if (ai.getType() == 4) {
                    if (ae.sendUpdate(ai)) {
                        _syncDao.delete(ai.getRowId());
                    } else {
                        android.util.Log.e(TAG, "Failed to execute trash action: " + ai.toString());
                        break;
                    }
                }
            }

            // The action list is read again before these passes, so actions already sent and
            // deleted are not sent twice.
            actions = _syncDao.getActions();
            // Table 7 holds the card add, rename and delete actions and is sent before table 1. In
            // the three-argument form, the first failure in a table stops that table's pass.
            sendTableUpdates(ae, actions, 7);
            sendTableUpdates(ae, actions, 1);
            actions = _syncDao.getActions();
            // With breakOnFail false, failed type 2 rows in table 1 are skipped and the rest are
            // still tried.
            sendTableUpdates(ae, actions, 1, 2, false);
            sendTableUpdates(ae, actions, 5);
            sendTableUpdates(ae, actions, 4);
        }

        return true;
    }

    /**
     * Sends only rows of the given table and type. A row of that table with a different type falls
     * into the failure branch, so with breakOnFail true it would stop the pass just as a failed
     * send does.
     */
    private void sendTableUpdates(ApiExec ae, List<ActionInfo> actions, int table, int type, boolean breakOnFail) {
        for (ActionInfo ai : actions) {
            if (ai.getTable() == table ) {
                if ((ai.getType() == type) && (ae.sendUpdate(ai))) {
                    _syncDao.delete(ai.getRowId());
                } else {
                    if (breakOnFail) {
                        android.util.Log.e(TAG, "Action failed: " + ai.toString());
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends every row of the given table whatever its type, and stops at the first failed send so
     * later rows wait for the next push.
     */
    private void sendTableUpdates(ApiExec ae, List<ActionInfo> actions, int table) {
        for (ActionInfo ai : actions) {
            if (ai.getTable() == table ) {
                if (ae.sendUpdate(ai)) {
                    _syncDao.delete(ai.getRowId());
                } else {
                    android.util.Log.e(TAG, "Action failed: " + ai.toString());
                    break;
                }
            }
        }
    }

    /**
     * Opens a txn DAO on the shared handle for a single read and closes it before returning.
     */
    @Override
    public long getTxn() {
        ITxnDao txnDao = new SqlTxnDao();
        txnDao.initialize(_myDb);
        long txn = txnDao.getTxn();
        txnDao.close();
        return txn;
    }

    @Override
    public long getSyncTxn() {
        ITxnDao txnDao = new SqlTxnDao();
        txnDao.initialize(_myDb);
        long txn = txnDao.getSyncTxn();
        txnDao.close();
        return txn;
    }

    /**
     * Writes the value through a short-lived txn DAO and always returns true.
     */
    @Override
    public boolean setTxn(long txn) {
        ITxnDao txnDao = new SqlTxnDao();
        txnDao.initialize(_myDb);

        txnDao.setTxn(txn);
        txnDao.close();
        return true;
    }


    /**
     * Returns the photo DAO only on the instance whose construction opened the database, since
     * other instances never have it assigned.
     */
    @Override
    public IPhotoDao getPhotoDao() { return _photoDao; }
    @Override
    public ISetsDao getSetsDao() { return _setsDao; }
    public ISyncActionDao getSyncActionDao() { return _syncDao; }
    public IFilesInfoDao getFileInfoDao() { return _fileInfoDao; }
    public IFilesBinDao getFilesBinDao() { return _filesBinDao; }

    /**
     * A null path detaches the sync database and clears the attached flag on success, but always
     * returns false. Any other path attaches it and returns true only when attaching succeeded.
     * Every sync-or-local routing in this class follows the flag set here.
     */
    @Override
    public boolean setSyncDb(String path) throws IllegalArgumentException {
        if(path == null) {
            if(_eflibDatabase.detachDatabase("syncdb")) {
                _isAttached = false;
            }
        } else {
            final String logMsg = "Attach " + path;
            if(_eflibDatabase.attachDatabase(path)) {
                _isAttached = true;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean isAttached() {
        return _isAttached;
    }

    /**
     * Clears the photo, sets, sync-action and file-info tables, detaches the sync database and
     * forgets the cached user id. It then reinserts the default sets through the first SetsTbl
     * among the helper's tables, and always returns true.
     */
    @Override
    public boolean clearDatabase() {
        _photoDao.clearAll();
        _setsDao.clearAll();
        _syncDao.clearAll();
        _fileInfoDao.clearAll();
        if (_eflibDatabase.detachDatabase("syncdb")) {
            _isAttached = false;
        }
        // With userId null again, the next signature computation uses 0 until a user is set or
        // fetched.
        userId = null;
        IDBTable [] tbls = _eflibDatabase.getTables();
        for(int ii = 0; ii<tbls.length; ii++) {
            if(tbls[ii] instanceof SetsTbl) {
                ((SetsTbl)tbls[ii]).insertDefaultSets(_myDb);
                break;
            }
        }

        return true;
    }

    /**
     * Closes the four long-lived DAOs that exist; the files-bin DAO and the database handle are
     * left open.
     */
    public void close() {
        if (_photoDao != null) _photoDao.close();
        if (_setsDao != null) _setsDao.close();
        if (_syncDao != null) _syncDao.close();
        if (_fileInfoDao != null) _fileInfoDao.close();
    }

    @Override
    public void setMediaStorage(MediaStorage storage) {
        mediaStorage = storage;
    }

    public MediaStorage getMediaStorage() {
        return mediaStorage;
    }

    /**
     * Shares only sets of type 2 or 3. An unknown set id or another type throws ModelException.
     * Each item is announced to the listener as being shared before the set sends the email
     * itself.
     */
    @Override
    public boolean shareEmail(List<EmailInfo> infoList, long setId) throws ModelException {
        MediaSet eset = getMediaSet(setId);
        if (eset == null) {
            android.util.Log.e(TAG, "Failure to find album");
            throw new ModelException("Set not found");
        }

        if (eset.getType() != 2L && eset.getType() != 3L) {
            throw new ModelException("Bad set type, only albums supported: " + eset.getType());
        }

        // getItems(0) may return null, in which case no item is announced but the share still goes
        // ahead.
        List<MediaItem> albumitems = eset.getItems(0);
        if (albumitems != null) {
            for (Iterator<MediaItem> itr = albumitems.iterator(); itr.hasNext(); ) {
                mediaLibraryListener.sharingItem(itr.next());
            }
        }
        return eset.shareEmail(infoList);
    }

    @Override
    public boolean shareEmail(List<EmailInfo> infoList, List<Long> fileIdList) throws ModelException {
        throw new IllegalArgumentException("Not supported");
    }

    /**
     * Builds one JSON request with every recipient's email and every file id, and takes subject,
     * message and ccsender from the first EmailInfo only. It queues the request as a sync action
     * and asks the listener for a sync. An empty recipient list returns false before anything is
     * queued.
     */
    @Override
    public boolean shareAdhoc(List<EmailInfo> infoList, List<Long> fileIdList) {
        JSONArray farray;

        if (infoList.size() == 0)
            return false;

        EmailInfo mainInfo = infoList.get(0);
        JSONArray array = new JSONArray();
        for (Iterator<EmailInfo> itr = infoList.iterator(); itr.hasNext();) {
            EmailInfo einfo = itr.next();
            JSONObject json = new JSONObject();
            try {
                json.put("email", einfo.toEmail);
                array.put(json);
            } catch (JSONException je) {
                je.printStackTrace();
                return false;
            }
        }

        // Each file id becomes an object such as {"fileid":17}, collected in the files array.
        farray = new JSONArray();
        try {
            for (Iterator<Long> itr = fileIdList.iterator(); itr.hasNext();) {
                Long id = itr.next();
                JSONObject json = new JSONObject();
                json.put("fileid", id);
                farray.put(json);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            return false;
        }

        JSONObject f_json = new JSONObject();
        try {
            f_json.put("subject", mainInfo.subject);
            f_json.put("message", mainInfo.body);
            f_json.put("ccsender", mainInfo.ccSender);
            f_json.put("emails", array);
            f_json.put("files", farray);
        } catch (JSONException je) {
            je.printStackTrace();
            return false;
        }

        final String logMsg = "shareAdhoc: " + f_json.toString();

        try {
            // The action is queued through the singleton's DAO, not this instance's field. If
            // getInstance throws, the error is printed and the method still notifies and returns
            // true.
            EFLibrary eflib = ((EFLibrary)EFLibrary.getInstance());
            ISyncActionDao syncDao = eflib.getSyncActionDao();
            syncDao.insert(5, 0, 2, f_json.toString());
        } catch (ModelException me) {
            me.printStackTrace();
        }

        for (Iterator<Long> itr = fileIdList.iterator(); itr.hasNext();) {
            mediaLibraryListener.sharingItem(itr.next().longValue());
        }
        mediaLibraryListener.requestSync();

        return true;
    }


    /**
     * False when no helper has been set; otherwise the helper decides whether the id is queued.
     */
    public boolean inSyncQueue(long id) {
        return (mediaLibraryHelper != null ? mediaLibraryHelper.inSyncQueue(id) : false);
    }

    /**
     * Updates the server first, sending the new name with the current email. Only on success does
     * it change the user object, write it to the local account row (updating an existing row or
     * inserting one) and request a sync. It returns false when there is no user, which includes
     * any detached library.
     */
    @Override
    public boolean updateUserName(ISyveRioService svc, String newName) {
        boolean rc = false;
        User user = getUser();
        if (user != null) {
            IAccountService accountService = svc.getAccountService();
            ISyveRioApiResponse response = accountService.update(newName, user.getEmail());
            if (response.hasError()) {
                final String logMsg = "updateUserName failed: " + response.getError().getErrorMessage()
                        + " " + response.getError().getErrorCode();
                android.util.Log.e(TAG, logMsg);
            } else {
                user.setName(newName);
                IAccountDao accountDao = new SqlAccountDao();
                accountDao.initialize(_myDb);
                User localUser = accountDao.getLocalUser();
                if (localUser != null)
                    accountDao.update(user);
                else
                    accountDao.insert(user);
                accountDao.close();
                mediaLibraryListener.requestSync();
                rc = true;
            }

        }

        return rc;
    }

    /**
     * Mirrors updateUserName: it sends the current name with the new email and writes the local
     * row only after the server accepts it.
     */
    @Override
    public boolean changeEmail(ISyveRioService svc, String newEmail) {
        boolean rc = false;
        User user = getUser();
        if (user != null) {
            String oldName = user.getName();
            IAccountService accountService = svc.getAccountService();
            ISyveRioApiResponse response = accountService.update(oldName, newEmail);
            if (response.hasError()) {
                final String logMsg = "changeEmail failed: " + response.getError().getErrorMessage()
                        + " " + response.getError().getErrorCode();
                android.util.Log.e(TAG, logMsg);
            } else {
                user.setEmail(newEmail);

                IAccountDao accountDao = new SqlAccountDao();
                accountDao.initialize(_myDb);
                User localUser = accountDao.getLocalUser();
                if (localUser != null)
                    accountDao.update(user);
                else
                    accountDao.insert(user);
                accountDao.close();
                mediaLibraryListener.requestSync();
                rc = true;
            }
        }

        return rc;
    }

    /**
     * Returns 200 on success or the server's error code on failure. A null name or email leaves
     * that field unchanged locally but is still sent to the server as null. It throws
     * ModelException when getUser finds no user, for example while detached.
     */
    @Override
    public int updateUserInfo(ISyveRioService svc, String newName, String newEmail) throws ModelException {
        int status = 200;
        User user = getUser();
        if (user != null) {
            IAccountService accountService = svc.getAccountService();
            ISyveRioApiResponse response = accountService.update(newName, newEmail);
            if (response.hasError()) {
                final String logMsg = "updateUserName failed: " + response.getError().getErrorMessage()
                        + " " + response.getError().getErrorCode();
                android.util.Log.e(TAG, logMsg);
                status = response.getError().getErrorCode();
            } else {
                if (newName != null) user.setName(newName);
                if (newEmail != null) user.setEmail(newEmail);
                IAccountDao accountDao = new SqlAccountDao();
                accountDao.initialize(_myDb);
                User localUser = accountDao.getLocalUser();
                if (localUser != null)
                    accountDao.update(user);
                else
                    accountDao.insert(user);
                accountDao.close();
                mediaLibraryListener.requestSync();
            }
        } else {
            throw new ModelException("User doesn't exist in database");
        }

        return status;
    }

    /**
     * Writes the given user over the local account row and returns the DAO's result; no row is
     * inserted when none exists.
     */
    @Override
    public boolean updateLocalUser(User user) {
        IAccountDao accountDao = new SqlAccountDao();
        accountDao.initialize(_myDb);
        boolean rc = accountDao.update(user);
        accountDao.close();
        return rc;
    }

    /**
     * Each config read opens a config DAO on the shared handle and closes it before returning the
     * stored value.
     */
    @Override
    public String getShareUrlFormat() {
        IConfigDao configDao = new SqlConfigDao();
        configDao.initialize(_myDb);
        String shareFmtStr = configDao.getShareFormat();
        configDao.close();
        return shareFmtStr;
    }

    @Override
    public String getThumbnailUrlFormat() {
        IConfigDao configDao = new SqlConfigDao();
        configDao.initialize(_myDb);
        String thumbFmtStr = configDao.getThumbnailFormat();
        configDao.close();
        return thumbFmtStr;
    }

    @Override
    public String getHostName() {
        IConfigDao configDao = new SqlConfigDao();
        configDao.initialize(_myDb);
        String hostName = configDao.getHostName();
        configDao.close();
        return hostName;
    }

    /**
     * Queues a card add with its mac and the hash value as "entropy"; a non-null name is queued as
     * a separate rename action right after. A JSON error returns before anything is queued.
     */
    @Override
    public void addMobiCard(String cardMac, String hashValue, String name) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", cardMac);
            json.put("entropy", hashValue);
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        _syncDao.insert(1, 0, 7, json.toString());
        if (name != null) {
            updateMobiCardName(cardMac, name);
        }
    }

    /**
     * Queues a card removal keyed only by mac, in the same table as card add and rename.
     */
    @Override
    public void delMobiCard(String cardMac) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", cardMac);
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        _syncDao.insert(3, 0, 7, json.toString());
    }

    /**
     * Queues a crop request with its offsets and size for the given file. pushUpdates' general
     * pass sends it, and no local image is changed here.
     */
    @Override
    public void crop(Long fileId, float x_offset, float y_offset, float width, float height, boolean copy) {
        JSONObject json = new JSONObject();
        try {
            json.put("fileId", fileId);
            json.put("x_offset", x_offset);
            json.put("y_offset", y_offset);
            json.put("width", width);
            json.put("height", height);
            // copy is sent as the string "true" or "false", not as a JSON boolean.
            json.put("copy", (copy == true ? "true" : "false"));
            final String logMsg = "crop: " + json.toString();
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        _syncDao.insert(6, fileId, 2, json.toString());
    }

    /**
     * Queues a rotation by rotateBy for the file, with the same string-encoded copy flag as crop;
     * nothing is rotated locally.
     */
    @Override
    public void rotate(Long fileId, int rotateBy , boolean copy) {
        JSONObject json = new JSONObject();
        try {
            json.put("fileId", fileId);
            json.put("rotation", rotateBy);
            json.put("copy", (copy == true ? "true" : "false"));
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        _syncDao.insert(7, fileId, 2, json.toString());
    }

    /**
     * Delegates to the sets DAO with the set's signature; addMediaItem and moveToEvent call it on
     * every target set before adding items.
     */
    @Override
    public boolean restoreSync(String setSig) {
        return _setsDao.restoreSync(setSig);
    }

    @Override
    public boolean isSetDeleted(String setSig) {
        return _setsDao.isSetDeleted(setSig);
    }

    /**
     * Without a listener every file counts as verified.
     */
    public boolean verifySync(long fileId, String originalContentUri) {
        return (mediaLibraryListener != null ? mediaLibraryListener.verifySync(fileId, originalContentUri) : true);
    }

    public void notifyAccountExpired() {
        if (mediaLibraryListener != null) {
            mediaLibraryListener.accountExpired();
        }
    }

    /**
     * Cards are read only while attached; detached libraries get null, and the device DAO is
     * opened and closed around each read.
     */
    @Override
    public SyverioCard getCard(String mac) {
        SyverioCard card;

        if (isAttached() == false)
            return null;

        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(_myDb);
        card = deviceDao.getCard(mac);
        deviceDao.close();
        return card;
    }

    @Override
    public SyverioCard getCard(long id) {
        SyverioCard card;

        if (isAttached() == false)
            return null;

        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(_myDb);
        card = deviceDao.getCard(id);
        deviceDao.close();
        return card;
    }

    /**
     * Returns a map of cards read through the device DAO, or null when no sync database is
     * attached.
     */
    @Override
    public Map<String, SyverioCard> getCards() {
        Map<String, SyverioCard> cards;

        if (isAttached() == false)
            return null;

        IDeviceDao deviceDao = new SqlDeviceDao();
        deviceDao.initialize(_myDb);
        cards = deviceDao.getCards();
        deviceDao.close();
        return cards;
    }

    /**
     * Queues a card rename carrying the mac and the new name in the card table.
     */
    @Override
    public void updateMobiCardName(String cardMac, String cardName) {
        JSONObject json = new JSONObject();
        try {
            json.put("mac", cardMac);
            json.put("name", cardName);
        } catch (JSONException je) {
            je.printStackTrace();
            return;
        }

        _syncDao.insert(2, 0, 7, json.toString());
    }

    /**
     * An item counts as a sync item when its id is at or above 2000000000, the same threshold the
     * query methods use to pick sync tables.
     */
    public static boolean isSyncItem(MediaItem item) {
        return (item.getId() >= 2000000000L ? true : false);
    }

    /**
     * A set counts as a sync set when its id is at or above 2000000, matching the routing in
     * getMediaSet and getTrashSet.
     */
    public static boolean isSyncSet(MediaSet set) {
        return (set.getId() >= 2000000L ? true : false);
    }
}
