/*
 * Watches device storage for new camera media and drives a background ScanMediaThread that
 * processes it. Recursive directory observers on the mount points (whole mount points from
 * Lollipop on, otherwise only the named camera folders under each) check files that are written or
 * moved in and queue them in a shared static list. A MediaStore content observer reacts to image
 * and video changes. Both paths debounce through contentChangedHandler into wakeScanner, which
 * signals the running scanner or starts a new one. Calls must go initialize, then start, then stop
 * or terminate; the scanner is held in a static field that is cleared when a scan completes or the
 * thread throws.
 */
package com.syverio.android.mobi.services;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.RecursiveDirectoryObserver;

import fi.bralanor.commons.utils.AndroidFile;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.hockeyapp.android.ExceptionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class AutoCameraSyncTask implements ISyveRioTask, ScanMediaThread.IScanMediaEvents {


    /**
     * Queue entry for a detected file: its path, its modification time from File.lastModified (0
     * if the file is gone), and a signature that addFile always leaves null.
     */
    static class FileInfo {
        public FileInfo(String file, long date, String sig) {
            super();
            this.file = file;
            this.date = date;
            this.sig = sig;
        }

        public String file;
        public long date;
        public String sig;
    }

    private static final String TAG = "AutoCameraSyncTask";

    private int threadPriority = Thread.MIN_PRIORITY;
    private boolean initialized = false;

    private RecursiveDirectoryObserver[] dirObservers;
    ITaskCallbacks taskCallbacks;
    /**
     * Static and volatile so every instance shares one scanner; readers copy it to a local first
     * because onScanComplete and genExceptionHandler can null it at any moment.
     */
    private static volatile ScanMediaThread scanMediaThread = null;
	private Context context;
    private Handler autoDetectCompleteHandler = new Handler();
    /**
     * -1 means no poll is scheduled yet; processEvent sets it from calcPollTime and lowers it by
     * 30000 on each periodic event.
     */
    private long nextPollTime = -1;
    private boolean _started = false;


    /**
     * Folder names looked for under each mount point, used only before Lollipop.
     */
    public static final String[] monitoredEndpoints = new String[] {
            "DCIM",
            "EXILIM Remote",
            "EXILIM Link",
            "Eye-Fi"
    };

    private List<File> validDirs;

    public AutoCameraSyncTask(ITaskCallbacks cb) {
        taskCallbacks = cb;
    }

    // ////////////////////////////////////////////////////////////////
    // ISyveRioTask Methods

    @Override
    public String getTaskName() {
        return TAG;
    }

    /**
     * Returns false only when signalling an existing scanner throws; starting a new scanner
     * reports true. The monitor of the thread is held because notify requires it.
     */
    public boolean wakeScanner() {
        boolean success = true;
        ScanMediaThread current = scanMediaThread;
        if (current!=null) {
            synchronized (current){
                try {
                    current.setActivity();
                    current.notify();
                } catch (Exception ignore) {
                    success = false;
                }
            }
        } else {
            // Rechecked under the class lock so that concurrent callers start at most one scanner.
            synchronized (AutoCameraSyncTask.class) {
                if (scanMediaThread==null) {
                    scanMediaThread = new ScanMediaThread();
                    scanMediaThread = setupThread();
                    scanMediaThread.start();

                }
            }
        }
        return success;
    }

    @Override
    public void processEvent(Context context, Intent intent) {
        String action = intent.getAction();
        if(_started) {
            if ("com.syverio.android.mobi.events.MobiDetectAutomaticUploads".equals(action)) {
                if (wakeScanner()) {
                    nextPollTime = SyveRioMediaService.calcPollTime(900);
                } else {
                    nextPollTime = SyveRioMediaService.calcPollTime(300);
                }
        } else if ("com.syverio.android.mobi.events.MobiImportPhotos".equals(action)) {
            if (intent.hasExtra("com.syverio.android.mobi.events.MobiImportPhotos")) {
            }
        } else if ("com.syverio.android.mobi.events.MobiMediaPeriodicEvent".equals(action)) {
            if (nextPollTime<0) {
                if (wakeScanner()) {
                    nextPollTime = SyveRioMediaService.calcPollTime(900);
                } else {
                    nextPollTime = SyveRioMediaService.calcPollTime(30);
                }
            } else {
                nextPollTime -= 1000 * 30;
            }
        }
        }
    }

    /**
     * Returns the extension of an acceptable file, or null. The do/while(false) lets each failed
     * check break to the single exit. Files are rejected when the path starts with .nomedia or
     * contains .thumbnails, when the path or name is hidden, when the size falls outside 16384 to
     * 2147483648 bytes, or when the extension is not supported media; a 10000-byte JPEG, for
     * example, fails the size check. Depends on context having been set by initialize.
     */
    private String validImport(String path) {
        boolean isValid = true;

        AndroidFile af = AndroidFile.determineFileFromPath(context, path, false);

        String ext = null;
        String msg = null;
        do {
            if (path.startsWith(".nomedia") || path.indexOf(".thumbnails") != -1) {
                isValid = false;
                break;
            }

            String fName = af.getName();
            if (path.startsWith(".") || fName.startsWith(".")) {
                isValid = false;
                break;
            }

            long fSize = af.length();
            // Both bounds are inclusive: a file of exactly 16384 bytes passes.
            if (fSize < 16384L || fSize > 2147483648L) {
                isValid = false;
                msg = "validImport: no, filesize " + fSize + " is outside min/max";
                break;
            }

            ext = SyveRioMediaInfo.getExtension(fName);

            if(!SyveRioMediaInfo.isSupportedCircMedia(ext)) {
                isValid = false;
                msg = "validImport: no, file type not supported: " + ext;
                break;
            }

        } while(false);

        if (!isValid) {
            return null;
        }
        else {
            return ext;
        }
    }

    /**
     * FIFO of detected files shared by all instances; addFile and removeNext guard it with the
     * class lock.
     */
    private static List<FileInfo> newFiles = new ArrayList<FileInfo>();

    public static synchronized void addFile(String path) {

        FileInfo finfo = new FileInfo(path,
                (new File(path)).lastModified(),
                null);
        newFiles.add(finfo);

        String msg = "Added file: " + path;
    }

    /**
     * Takes the oldest queued path in insertion order, or returns null when the queue is empty.
     */
    public static synchronized String removeNext() {

        FileInfo fInfo = null;
        if (newFiles.size() > 0) {
            fInfo = newFiles.get(0);
        }

        if (fInfo == null) {
            return null;
        }

        newFiles.remove(fInfo);

        return fInfo.file;
    }

    /**
     * installObservers does nothing until this has run, which initialize does.
     */
    protected void setupObserver() {
        observer = new MediaContentObserver(new Handler());
    }

    /**
     * Registers for the external image and video URIs without descendant notifications.
     */
    protected void installObservers() {
        if (observer != null) {
            ContentResolver cr = context.getContentResolver();
            cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    false, observer);
            cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    false, observer);

        }
    }

    /**
     * Also cancels any pending debounced wake so that it cannot fire after the task stops.
     */
    protected void removeObservers() {
        if (observer != null) {
            ContentResolver cr = context.getContentResolver();
            cr.unregisterContentObserver(observer);
            cr.unregisterContentObserver(observer);
            if(contentChangedHandler != null
                    && contentChangedTask != null) {
                contentChangedHandler.removeCallbacks(contentChangedTask);
            }
        }
    }

    /**
     * Builds a configured but unstarted scanner at threadPriority, which stays MIN_PRIORITY. It
     * uses this task's exception handler, which clears the static field on a crash so that the
     * next wake starts a fresh thread.
     */
    private ScanMediaThread setupThread() {
        ScanMediaThread scanMediaThread = new ScanMediaThread();
        scanMediaThread.setPriority(threadPriority);
        scanMediaThread.setScanMediaEvents(this);
        scanMediaThread.setName("ScanMediaThread");
        scanMediaThread.setContext(context);
        scanMediaThread.setTaskCallbacks(this, taskCallbacks);
        scanMediaThread.setUncaughtExceptionHandler(genExceptionHandler);
        scanMediaThread.setRescheduleHandler(scanMediaHandler);
        return scanMediaThread;
    }

    @Override
    public boolean initialize(Context context) {
        this.context = context;

        if (scanMediaThread != null) {
            Log.e(TAG, "Auto detect thread running");
            scanMediaThread.terminate();
            scanMediaThread = null;
        }

        setupObserver();

        initialized = true;

        return true;
    }

    /**
     * Runs setupTask away from the caller so that the mount scanning and observer setup do not
     * block start.
     */
    private class StartupThread extends Thread {
        @Override
        public void run() {
            setupTask();
        }
    }

    /**
     * Synchronized so that directory-change callbacks and setupTask never rebuild the watcher
     * array at the same time; setupTask already holds this lock and reenters it.
     */
    private synchronized void refreshMonitors() {
        Log.i(TAG, "Refresh monitors");
        clearDirectoryMonitoring();
        updateValidMonitorDirs();
        startDirectoryMonitoring();
    }

    private void startDirectoryMonitoring() {
        // Needs validDirs to be non-null, so updateValidMonitorDirs must run first.
        dirObservers = new MyRecursiveDirectoryObserver[validDirs.size()];
        Log.i(TAG, "Noof observed dirs: " + validDirs.size());
        for (int k = 0; k < validDirs.size(); k++) {
            String msg = "Monitoring: " + validDirs.get(k).getAbsolutePath();
            // mask: CLOSE_WRITE | MOVED_TO | CREATE
            dirObservers[k] = new MyRecursiveDirectoryObserver(validDirs.get(k).getAbsolutePath(),
                    0x08 | 0x80 | 0x100, filter);
            dirObservers[k].startWatching();
        }

    }

    private void clearDirectoryMonitoring() {
        if (dirObservers != null) {
            for (int k = 0; k < dirObservers.length; k++) {
                if (dirObservers[k] != null) {
                    dirObservers[k].stopWatching();
                }
            }
        }
    }

    /**
     * On Lollipop and later whole mount points are watched. On older releases, a mount with DCIM
     * and Eye-Fi folders present adds two entries and absent folders are skipped.
     */
    private void updateValidMonitorDirs() {
        validDirs = new ArrayList<File>();

        File[] mounts = SyveRioAndroidUtils.getMountPoints(null);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Collections.addAll(validDirs, mounts);

        } else {
            for (File root : mounts) {
                for (String child : monitoredEndpoints) {
                    File endpoint = new File(root + "/" + child);
                    boolean exists = endpoint.exists();
                    if (exists) {
                        String msg = "Add monitor root: "
                                + endpoint.getAbsolutePath() + " exists: "
                                + exists;
                        validDirs.add(endpoint);
                    }
                }
            }
        }
    }

    /**
     * Returns early if the task is not marked started; the check is repeated inside the second
     * block because stop can run between the two. Then it rebuilds the watchers, starts a scanner
     * if none exists and registers the three event actions that processEvent handles.
     */
    private void setupTask() {

        updateValidMonitorDirs();

        synchronized (this) {
            if (!_started) {
                return;
            }
        }

        synchronized (this) {
            if (!_started) {
                return;
            }
            refreshMonitors();
            synchronized (AutoCameraSyncTask.class) {
                if (scanMediaThread==null) {
                    scanMediaThread = new ScanMediaThread();
                    scanMediaThread = setupThread();
                    scanMediaThread.start();
                }
            }
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiDetectAutomaticUploads", true);
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiImportPhotos", true);
            taskCallbacks.addEvent(this, "com.syverio.android.mobi.events.MobiMediaPeriodicEvent", true);

            _started = true;
        }
    }

    @Override
    public synchronized void start() {
        if(!initialized) {
            return;
        }
        if (!_started) {
            StartupThread thread = new StartupThread();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.setName("AutoCameraStartupTask");
            thread.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
            thread.start();
            installObservers();
            _started = true;
        }
    }

    @Override
    public synchronized void stop() {
        taskCallbacks.removeEvents(this);
        removeObservers();
        if (scanMediaThread != null) {
            scanMediaThread.terminate();
            scanMediaThread = null;
        }
        if (dirObservers != null) {
            for (int k = 0; k < dirObservers.length; k++) {
                if (dirObservers[k] != null) {
                    dirObservers[k].stopWatching();
                }
            }
        }
        _started = false;
    }

    @Override
    public void terminate() {
        this.stop();
    }


    @Override
    public boolean isStopped() {
        return scanMediaThread==null;
    }

    @Override
    public boolean isWorking() {
        return false;
    }

    @Override
    public boolean haveWork() {
        return false;
    }

    @Override
    public boolean doOneWorkItem() {
        return false;
    }

    @Override
    public boolean doWork() {

        return false;
    }

    @Override
    public int getStatus() {
        return 0;
    }

    @Override
    public void setPriority(int newPriority) {

    }

    // ////////////////////////////////////////////////////////////////
    // RecursiveDirectoryObserver

    class MyRecursiveDirectoryObserver extends RecursiveDirectoryObserver {

        public MyRecursiveDirectoryObserver(String pathStr) {
            super(pathStr);
        }

        public MyRecursiveDirectoryObserver(String pathStr, int mask,
                                            java.io.FileFilter filter) {
            super(pathStr, mask, filter);
        }

        @Override
        public void onEvent(final int event, final String path) {

            super.onEvent(event, path);

            int delay = 1000;

            // CLOSE_WRITE | MOVED_TO
            if ((event & 0x88) > 0) {
                // validate path and add to watch list
                String ext = validImport(path);
                if (ext == null) {
                    Log.i(TAG, "Skipping " + path);
                    return;
                }
                addFile(path);

                int mediaType = SyveRioMediaInfo.getMediaType(ext);
                if (SyveRioMediaInfo.isPhoto((char)mediaType)) {
                    // 1sec delay
                }
                else {
                    // 5secs delay
                    delay *= 5;
                }

                if (contentChangedHandler != null) {
                    contentChangedHandler
                            .removeCallbacks(contentChangedTask);
                    contentChangedHandler.postDelayed(contentChangedTask,
                            delay);
                }

            }
            // (event & CREATE) | DELETE is always non-zero, so any event on a directory path matches
            if ((event & 0x100 | 0x200) > 0
                    && (new File(path)).isDirectory()) {
                // directory changed; recreate monitor list

                Log.i(TAG, "Directory change: " + path + " "
                        + (((event & 0x100) > 0) ? "created" : "deleted"));

                // Rebuilds every watcher so that new subfolders are covered, then wakes the
                // scanner after 5 seconds.
                refreshMonitors();

                if (contentChangedHandler != null) {
                    contentChangedHandler
                            .removeCallbacks(contentChangedTask);
                    contentChangedHandler.postDelayed(contentChangedTask,
                            1000 * 5);

                }

            }
        }
    }

    /**
     * Returns false, excluding the entry, for names that start with a dot or contain cache in any
     * case, such as .thumbnails or ImageCache; it returns true for all other names.
     */
    private java.io.FileFilter filter = new java.io.FileFilter() {

        @Override
        public boolean accept(File pathname) {
            boolean doHide = true;

            String name = pathname.getName().toLowerCase();
            if (name.startsWith(".") || name.indexOf("cache") != -1) {
                // ignore hidden and cache entries
                doHide = false;
            } else {
                doHide = true;
            }
            return doHide;
        }
    };


    // ////////////////////////////////////////////////////////////////
    // MediaContentObserver

    class MediaContentObserver extends ContentObserver {
        public MediaContentObserver(Handler h) {
            // With a null handler, onChange runs on a binder thread, not through a Handler.
            super(null);
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        } // make sure we are notified of our own changes

        @Override
        public void onChange(boolean selfChange) {
            onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            String msg = "Content Changed: " + selfChange + " "
                    + (uri != null ? uri.toString() : "");

            if (selfChange == false) {

                if (contentChangedHandler != null) {
                    contentChangedHandler
                            .removeCallbacks(contentChangedTask);
                    contentChangedHandler.postDelayed(contentChangedTask,
                            1000 * 5);
                }
                synchronized (this) {
                    ScanMediaThread current = scanMediaThread;
                    if (current!=null)
                        current.contentChanged();
                }
            }
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the task, so the
     * posted runnables run on that thread.
     */
    Handler contentChangedHandler = new Handler();
    Handler rescheduleHandler = new Handler();

    /**
     * Posts, after 5 seconds, a local broadcast of the same detect action that processEvent
     * handles. Earlier posts are not removed, so repeated calls queue several broadcasts.
     */
    @Override
    public void reschedule() {
        Log.i(TAG, "Recheck new photos in 5 seconds");
        rescheduleHandler.postDelayed(rescheduleTask, 5000);
    }

    @Override
    public void reschedule(int delayMillis) {
        // Integer division only affects the log: 2500 ms is logged as 2 seconds.
        Log.i(TAG, "Recheck new photos in "+(delayMillis/1000)+" seconds");
        rescheduleHandler.postDelayed(rescheduleTask, delayMillis);
    }

    private final Runnable rescheduleTask = new Runnable() {
        @Override
        public void run() {
            // send MobiDetectAutomaticUploads broadcast
            Log.i(TAG, "Send reschedule broadcast");
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(
                            new Intent(
                                    "com.syverio.android.mobi.events.MobiDetectAutomaticUploads"));

        }
    };

    Runnable contentChangedTask = new Runnable() {
        @Override
        public void run() {
            Log.i(TAG, "Observer detected new media");
            wakeScanner();
        }
    };
    ContentObserver observer = null;

    private Handler scanMediaHandler = new Handler();


    /**
     * Logs a header such as "Uncaught exception[12ScanMediaThread]: , msg", then appends the stack
     * frames for the analytics event only. It clears the shared scanner so that the next wake
     * starts a new one, and hands the exception to HockeyApp.
     */
    protected Thread.UncaughtExceptionHandler genExceptionHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread t, Throwable e) {
            String logMsg = "";
            JSONObject props;

            if (e.getMessage() != null) {
                logMsg += ", " + e.getMessage();
            }
            String threadId = t.getName()!=null?t.getName():"";
            logMsg = "Uncaught exception["+t.getId()+threadId+"]: "+ logMsg;

            Log.i(TAG, logMsg);

            StackTraceElement[] ste = e.getStackTrace();
            for (StackTraceElement se : ste) {
                logMsg += se.getFileName() + " ln " + se.getLineNumber()
                        + " method " + se.getMethodName() + "\n";
            }

            props = new JSONObject();
            try {
                props.put("From", TAG);
                props.put("Error", logMsg);
            } catch (JSONException e1) {
                // ignore
            }
            SyveRioAndroid.mixPanel.track("Unhandled Exception",props);

            e.printStackTrace();
            scanMediaThread = null;
            ExceptionHandler.saveException(e, null);
        }
    };

    /**
     * Clears the scanner field 1 ms later on the handler's thread, not on the scanner thread; the
     * next wakeScanner call then starts a new thread.
     */
    @Override
    public void onScanComplete() {
        autoDetectCompleteHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                scanMediaThread = null;

            }
        },1);

    }

}
