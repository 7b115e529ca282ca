/*
 * Resolves where the app keeps media and working files, both as plain path strings derived from a
 * base media folder and as a document-tree location chosen through the Android storage access
 * framework, and keeps a process-wide running total of media bytes. getInstance creates a single
 * instance, whose constructor reads the saved base folder and byte total from the "syverio"
 * preferences and then lets initStorageFramework pick the document location. initAppStorage drops
 * the cached path strings and recreates the folders, so changeMediaReceiveFolder and
 * checkLocationSuitability run it after changing the base folder. The byte total sits in a static
 * field changed by addStorage, removeStorage and computeUsedStorage, and updateMediaTotals saves
 * it. Other methods build file names, test whether a folder is writable and report free space.
 */
package com.syverio.android.mobi.domain;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.StatFs;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;
import android.system.Os;
import android.system.StructStatVfs;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.services.SyncTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import fi.bralanor.commons.domain.MediaStorage;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FilePermission;
import java.io.IOException;
import java.security.AccessController;
import java.text.NumberFormat;
import java.util.List;
import java.util.Random;

/**
 * Resolves the app's file-system and document-tree storage locations. It also keeps a process-wide
 * running total of media bytes, saved in the "syverio" preferences.
 */
public class SyveRioStorage implements MediaStorage {

    public static final String TAG = "SyveRioStorage";

    /**
     * Running total of media bytes, shared by every caller in the process because it is static; it
     * is saved under the "totalMedia" preference only when updateMediaTotals runs, so addStorage
     * and removeStorage changes are lost unless that follows.
     */
    private static long totalMediaBytes = 0L;

    /**
     * Formats the running total in megabytes with exactly one fraction digit, using the default
     * locale's number format; for example 1,572,864 bytes divided by 1,048,576 gives 1.5, shown as
     * "1.5MB".
     */
    public static String getHumanReadableUsage() {
        String usage = null;
        // A total of exactly 1 is the value restoreMediaTotals falls back to when nothing is
        // saved, and it is shown as " 0MB" instead of being formatted.
        if (totalMediaBytes == 1)
            usage = " 0MB";
        else {
            NumberFormat nf = NumberFormat.getInstance();
            float mbytes = totalMediaBytes / (1024.0f * 1024.0f);
            nf.setMinimumFractionDigits(1);
            nf.setMaximumFractionDigits(1);
            usage = nf.format(mbytes) + "MB";
        }
        return usage;
    }

    /**
     * Single instance handed out by getInstance; it keeps the first Context it was given.
     */
    private static SyveRioStorage mSyveRioStorage ;
    /**
     * Set only on Lollipop or newer, so on older systems getInstance reruns initStorageFramework
     * on every call.
     */
    private static boolean  storageFrameworkInitialized = false;

    /**
     * Creates the instance on first use, then retries the storage framework setup whenever the
     * static flag is still false.
     */
    public static SyveRioStorage getInstance(Context context) {
        if(mSyveRioStorage == null) {
            mSyveRioStorage = new SyveRioStorage(context);
        }
        if(!storageFrameworkInitialized)
            mSyveRioStorage.initStorageFramework();

        return mSyveRioStorage;
    }



    /**
     * The path fields below are filled lazily by their getters from baseMediaStorage or appStorage
     * and reset to null by clearDirs, so a getter's value only reflects a new base folder after
     * clearDirs has run.
     */
    protected String defaultMediaDir;
    String baseStorage;// base (SD card)
    String appStorage;// applications local data
    String baseMediaStorage; // base (SD card)
    protected String mediaDir;
    protected String exportDir;
    protected String rawDir;
    protected String imageDir;
    protected String videoDir;
    protected String imageGenDir;
    protected String imageAltDir;
    protected String imageCacheDir;
    protected String viewCacheDir;
    protected String eventLogDir;
    protected String tempDir;
    protected String mediaTempDir;
    protected String spoolDir;
    protected String databaseDir;
    Context context;
    /**
     * Document location for original media: either a "Mobi" folder inside a granted document tree
     * or the plain default media folder wrapped as a DocumentFile.
     */
    DocumentFile originalMediaPath;

    /**
     * Caches for the getters ending in V5; all four end up holding originalMediaPath and are
     * cleared by resetV5Dirs whenever that location changes.
     */
    protected DocumentFile mediaDirV5;
    protected DocumentFile imageDirV5;
    protected DocumentFile videoDirV5;
    protected DocumentFile rawDirV5;


    /**
     * Chooses originalMediaPath from the saved "originalsMediaPath" tree URI, or from the default
     * media folder when none is saved or it cannot be used; it relies on baseMediaStorage being
     * set, because getDefaultMediaDir builds its path from it.
     */
    protected void initStorageFramework() {
        String message;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

            // The stored value is the tree URI the user granted, not its "Mobi" child, so the
            // "Mobi" folder is looked up or created again on every start.
            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            DocumentFile baseDf = DocumentFile.fromFile(new File(getDefaultMediaDir()));
            DocumentFile tempDf = null;

            // The "originalMediaPath" only exists if we're trying to use the storage access framework.
            if (prefs.contains("originalsMediaPath")) {

                message = "Have original media path: " + prefs.getString("originalsMediaPath", null);
                String tempDfPathStr = prefs.getString("originalsMediaPath", null);
                Uri tempDfPath = Uri.parse(tempDfPathStr);

                if (tempDfPath != null) {
                    tempDf = DocumentFile.fromTreeUri(context, tempDfPath);
                }

                if (tempDf != null) {
                    message = "tempDf == " + tempDf.getUri().toString();

                    try {
                        // Asks to keep read and write access to the tree across restarts; this
                        // throws if the grant no longer exists, which sends control to the catch
                        // below.
                        SyveRioAndroid.mContext.getContentResolver().takePersistableUriPermission(
                           tempDfPath,
                             Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                        );

                        // Replaces the tree with its "Mobi" child, so originalMediaPath points
                        // inside the tree rather than at its root.
                        tempDf = initMobiDir(tempDf);
                        this.originalMediaPath = tempDf;
                    } catch (Exception e) {

                        // the documentFile uri is no longer useable -- revert to the
                        // default storage location only if there is more than one external media dir
                        File[] externalMediaDirs = context.getExternalMediaDirs();
                        message = "Get external media dirs: " + externalMediaDirs.length;
                        // With fewer than two external media dirs the saved preference is kept and
                        // originalMediaPath stays null here, to be filled with the default folder
                        // by the final null check.
                        if (externalMediaDirs.length >= 2) {
                            Log.e(TAG, "Storage location not valid, resetting to default: " + e.getMessage());
                            returnToDefaultMediaPath();
                        }
                    }
                }
            } else {
                // There is no "originalMediaPath", so revert to default case.
                message = "No original media path, use base: " + baseDf.getUri().toString();
                this.originalMediaPath = baseDf;
            }

            // Marked done even when the saved tree failed, so getInstance does not retry it.
            storageFrameworkInitialized = true;
        }

        // Covers systems older than Lollipop and the failure case above, so originalMediaPath is
        // never left null after this method.
        if (this.originalMediaPath == null) {
            DocumentFile baseDf = DocumentFile.fromFile(new File(getDefaultMediaDir()));
            this.originalMediaPath = baseDf;
        }
    }

    /**
     * Order matters: baseMediaStorage must be read before initStorageFramework, since the default
     * media folder is derived from it; the byte total is only restored while the static total is
     * still 0, which is the case for the first instance in a process.
     */
    private SyveRioStorage(Context context) {

        this.context = context;
        baseStorage = Environment.getExternalStorageDirectory().getAbsolutePath();
        appStorage = context.getFilesDir().getAbsolutePath();

        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);

        // use base media dir for default when restoring a saved media dir if possible
        baseMediaStorage = prefs.getString("receivedMediaPath", baseStorage);

        if (totalMediaBytes == 0)
            restoreMediaTotals();

        initStorageFramework();

        String message = "originalMediaPath final: " + originalMediaPath;
    }

    /**
     * Forces the V5 getters to re-read originalMediaPath on their next call.
     */
    public void resetV5Dirs() {
        this.mediaDirV5 = null;
        this.imageDirV5 = null;
        this.videoDirV5 = null;
        this.rawDirV5 = null;
    }

    /**
     * The media path is returned to the default "mobi" directory under the base media storage path.
     * The "originalMediaPath" preference is cleared as well.
     * In all cases the default/Base media path is used.
     *
     */
    @Override
    public void returnToDefaultMediaPath() {

        // commit writes synchronously, so the removal is on disk before the in-memory location
        // changes.
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();

        // Remove the key in case it's the default path we're after.
        edit.remove("originalsMediaPath");
        edit.commit();

        // The default media folder wrapped as a DocumentFile; usingDefaultStorage compares against
        // this same construction.
        DocumentFile baseDf = DocumentFile.fromFile(new File(getDefaultMediaDir()));
        this.originalMediaPath = baseDf;

        resetV5Dirs();
    }

    /**
     * Compares URI strings: true right after returnToDefaultMediaPath, false after a successful
     * setOriginalMediaPath, because that stores the tree's "Mobi" child.
     */
    @Override
    public boolean usingDefaultStorage() {

        DocumentFile baseDf = DocumentFile.fromFile(new File(getDefaultMediaDir()));
        return originalMediaPath.getUri().toString().equals(baseDf.getUri().toString());
    }

    /**
     * check (if necessary) and create the default "Mobi" folder on the input document.
     * @return the "Mobi" folder, found or newly created.
     */
    private DocumentFile initMobiDir(DocumentFile df) {
        // The substring drops the leading slash, so findFile and createDirectory get the bare name
        // "Mobi".
        String mobiStr = "/Mobi";
        mobiStr = mobiStr.substring(1, mobiStr.length());
        DocumentFile tempDf = df.findFile(mobiStr);
        String message;

        // findFile returns null when no child has that name; if createDirectory also returns null,
        // the getUri call below throws, and both callers catch that.
        if (tempDf == null) {
            message = "Creating " + mobiStr + " directory";
            tempDf = df.createDirectory(mobiStr);
        }
        message = "initMobiDir: " + tempDf.getUri().toString();

        return tempDf;
    }

    /**
     * Update the storage framework to use the chosen document location after verifying it is a
     * valid path for our use.
     * @param uri - the document tree to use
     * @return true if we were successful, false if not.
     */
    public boolean setOriginalMediaPath(Uri uri) {

        // Nothing is saved or changed unless a "Mobi" folder can be found or created inside the
        // chosen tree.
        boolean bResult = false;
        DocumentFile df = DocumentFile.fromTreeUri(SyveRioAndroid.mContext, uri);

        try {
            df = initMobiDir(df);
        } catch (Exception e) {

                Log.e(TAG, "Failed to init mobi directory");
                df = null;
        }
        if (df == null) {
            // Incompatible directory for us to use, can't create a "Mobi" subdir.
            Log.e(TAG, "Unable to create mobi directory");
        } else {
            // Save the string so it can be read in later sessions.
            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();

            String message = "setOriginalMediaPath: " + uri.toString();
            // Saves the tree URI itself; initStorageFramework repeats the "Mobi" lookup from it on
            // the next start.
            edit.putString("originalsMediaPath", uri.toString());
            edit.commit();

            this.originalMediaPath = df;

            // Clears the V5 caches so they pick up the new location.
            resetV5Dirs();

            bResult = true;
        }
        return bResult;
    }


    /**
     * Setup all the app's storage directories (caches and what not).
     */
    @Override
    public void initAppStorage() {

        Log.i(TAG, "appStorage=" + appStorage);
        Log.i(TAG, "rxMediaStorage=" + baseMediaStorage);
        Log.i(TAG, "originalMediaPath=" + originalMediaPath);

        // Drops every cached path so the getters below rebuild them from the current
        // baseMediaStorage and appStorage.
        clearDirs();

        // on Lollipop or newer, check the stored uri and see if we can find the directory
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !originalMediaPath.exists()) {

            Log.i(TAG,"original media path not detected, revert to default storage");
            returnToDefaultMediaPath();
        }

        SyveRioAndroidUtils.makeDir(appStorage + "/temp/");
        SyveRioAndroidUtils.addNoMediaScanFlag(appStorage + "/temp/");
        // getMediaDir, getImageDir, getVideoDir and getRawDir build the same path as
        // getDefaultMediaDir, so these calls repeat one folder; the no-media flag goes only on the
        // cache, generated, alternate, temp and export folders, keeping the media scanner out of
        // them.
        SyveRioAndroidUtils.makeDir(getDefaultMediaDir());
        SyveRioAndroidUtils.makeDir(getMediaDir());
        SyveRioAndroidUtils.makeDir(getImageDir());
        SyveRioAndroidUtils.makeDir(getVideoDir());
        SyveRioAndroidUtils.makeDir(getRawDir());
        SyveRioAndroidUtils.makeDir(getImageCacheDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getImageCacheDir());
        SyveRioAndroidUtils.makeDir(getImageGenDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getImageGenDir());
        SyveRioAndroidUtils.makeDir(getImageAltDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getImageAltDir());
        SyveRioAndroidUtils.makeDir(getTempImageDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getTempImageDir());
        SyveRioAndroidUtils.makeDir(getViewCacheDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getViewCacheDir());
        SyveRioAndroidUtils.makeDir(getMediaTempDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getMediaTempDir());
        SyveRioAndroidUtils.makeDir(getDatabaseDir());
        SyveRioAndroidUtils.makeDir(getExportDir());
        SyveRioAndroidUtils.addNoMediaScanFlag(getExportDir());

        String eventLogPath = getEventLogDir();
        Log.i(TAG, "elog path =" + eventLogPath);
        SyveRioAndroidUtils.makeDir(eventLogPath);
    }

    /**
     * attempt to set the incoming location to our new default receiving location.
     * @param newLocation - the new location to use
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    @Override
    public boolean checkLocationSuitability(String newLocation) {
        // Accepts any non-empty string: it saves it as the new base media folder, switches to it
        // and rebuilds the folders; an empty or null location returns false and changes nothing.
        boolean result = false;

        if ((newLocation == null) || (newLocation.length() == 0)) {
            Log.e(TAG, "Invalid location");
        } else {

            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("receivedMediaPath", newLocation);
            edit.commit();

            baseMediaStorage = newLocation;
            initAppStorage();
            result = true;
        }
        return result;
    }

    /**
     * Update the received media path, making it the new incoming location for all media.
     * @param newLocation - the new location to use
     * @return true if the location was accepted, false if not.
     */
    @Override
    public boolean changeMediaReceiveFolder(String newLocation) {

        // Same effect as checkLocationSuitability: the new base is saved under
        // "receivedMediaPath", so the constructor restores it next time, and initAppStorage
        // recreates every folder under it.
        boolean result = false;

        if ((newLocation == null) || (newLocation.length() == 0)) {
            Log.e(TAG, "Invalid location");
        } else {
            SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("receivedMediaPath", newLocation);
            edit.commit();
            baseMediaStorage = newLocation;

            Log.i(TAG, "New media destination directory: " + newLocation);
            initAppStorage();
            result = true;
        }
        return result;
    }

    /**
     * Resets each lazily built path string except the image cache one, which keeps its old value
     * until its getter runs on a fresh instance.
     */
    protected void clearDirs() {
        defaultMediaDir = null;
        mediaDir = null;
        exportDir = null;
        imageDir = null;
        videoDir = null;
        rawDir = null;
        imageCacheDir = null;
        mediaTempDir = null;
        viewCacheDir = null;
        eventLogDir = null;
        imageGenDir = null;
        imageAltDir = null;
        tempDir = null;
        spoolDir = null;
        databaseDir = null;
    }

    /**
     * For a base of "/storage/emulated/0" this yields "/storage/emulated/0/Mobi"; the value is
     * cached until clearDirs runs.
     */
    @Override
    public final String getDefaultMediaDir() {
        if (defaultMediaDir == null)
            defaultMediaDir = baseMediaStorage + "/Mobi";
        return defaultMediaDir;
    }

    @Override
    public final String getBaseMediaStorage() {
        return baseMediaStorage;
    }

    @Override
    public final String getDefaultFS() {
        return baseStorage;
    }

    public final DocumentFile getOriginalMediaPath() {
        return originalMediaPath;
    }


    /**
     * Appends one path segment to the URI of originalMediaPath; throws below Lollipop, where there
     * is no document tree to build on.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected Uri getV5Directory(String subdir) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            throw  new IllegalStateException("Android OS version not 21 or greater");


        Uri base = this.originalMediaPath.getUri();
        Uri.Builder builder = base.buildUpon();
        builder.appendPath(subdir);
        return builder.build();
    }

    /**
     * The image, video, raw and media V5 getters all return the same originalMediaPath object,
     * cached until resetV5Dirs.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final DocumentFile getImageDirV5() {
        String message;
        if (this.imageDirV5 != null)
            return this.imageDirV5;
        else {
            message = "original uri: " + getOriginalMediaPath().getUri();
            this.imageDirV5 = getOriginalMediaPath();
            return this.imageDirV5;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final DocumentFile getVideoDirV5() {
        if (this.videoDirV5 != null)
            return this.videoDirV5;
        else {
            this.videoDirV5 = getOriginalMediaPath();
            return this.videoDirV5;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final DocumentFile getRawDirV5() {
        if (this.rawDirV5 != null)
            return this.rawDirV5;
        else {
            this.rawDirV5 = getOriginalMediaPath();
            return this.rawDirV5;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public final DocumentFile getMediaDirV5() {
        if (this.mediaDirV5 != null)
            return this.mediaDirV5;
        else {
            this.mediaDirV5 = getOriginalMediaPath();
            return this.mediaDirV5;
        }
    }

    /**
     * The document tree path for java style access to path names
     * @return - the media directory path
     */
    @Override
    public final String getMediaDir() {
        if (mediaDir == null)
            mediaDir = baseMediaStorage + "/Mobi";
        return mediaDir;
    }

    /**
     * The export directory for photos exported from the mobi application.
     * @return - the export directory path
     */
    @Override
    public final String getExportDir() {
        // Ends with a slash, so names can be appended directly, for example
        // "/storage/emulated/0/Mobi/Exports/photo.jpg".
        if(exportDir == null)
            exportDir = baseMediaStorage + "/Mobi/Exports/";
        return exportDir;
    }


    @Override
    public final String getImageDir() {
        if (imageDir == null) {
            imageDir = baseMediaStorage + "/Mobi";
        }
        return imageDir;
    }

    @Override
    public final String getVideoDir() {
        if (videoDir == null)
            videoDir = baseMediaStorage + "/Mobi";
        return videoDir;
    }

    @Override
    public final String getRawDir() {
        if (rawDir == null)
            rawDir = baseMediaStorage + "/Mobi";
        return rawDir;
    }

    @Override
    public final String getMediaTempDir() {
        // Built from getMediaDir, giving "<base>/Mobi/.temp/"; getTempImageDir returns this same
        // folder.
        if (mediaTempDir == null)
            mediaTempDir = getMediaDir() + "/.temp/";
        return mediaTempDir;
    }

    @Override
    public final String getImageCacheDir() {
        if (imageCacheDir == null) {
            // Same folder as getViewCacheDir, so both caches share one directory under the default
            // media folder.
            imageCacheDir = getDefaultMediaDir() + "//.vcache/";
        }

        return imageCacheDir;
    }

    @Override
    public final String getViewCacheDir() {
        if (viewCacheDir == null)
            viewCacheDir = getDefaultMediaDir() + "//.vcache/";
        return viewCacheDir;
    }

    @Override
    public final String getEventLogDir() {
        // Kept in the app's private files folder, not under the media base, so it stays put when
        // the media folder moves.
        if (eventLogDir == null)
            eventLogDir = appStorage + "/elogs/";
        return eventLogDir;
    }

    @Override
    public final String getImageGenDir() {
        // Generated and alternate images live in hidden subfolders of the image folder, for
        // example "<base>/Mobi/.gen/"; the trailing slash lets clearItem append an id directly.
        if (imageGenDir == null)
            imageGenDir = getImageDir() + "/.gen/";
        return imageGenDir;
    }

    @Override
    public final String getImageAltDir() {
        if (imageAltDir == null)
            imageAltDir = getImageDir() + "/.alt/";
        return imageAltDir;
    }

    @Override
    public final String getTempDir() {
        if (tempDir == null)
            tempDir = appStorage + "/temp/";
        return tempDir;
    }

    @Override
    public final String getTempImageDir() {
        return getMediaTempDir();
    }

    @Override
    public final String getSpoolDir() {
        if (spoolDir == null)
            spoolDir = appStorage + "/spool/";
        return spoolDir;
    }

    @Override
    public final String getDatabaseDir() {
        if (databaseDir == null)
            databaseDir = appStorage + "/databases/";
        return databaseDir;
    }

    /**
     * Splits off the extension at the last dot and inserts a random hex suffix from 0 to fffe
     * before it, trying again until no file of that name exists; for example "photo.jpg" may
     * become "photo3fa.jpg". The name is only checked, not created, so another caller could take
     * it before this one writes.
     */
    @Override
    public final String getUniqueFile(String dir, String baseName) {
        // Create our own unique generator (allows for seeding).
        Random generator = new Random(System.currentTimeMillis());

        // Split base name into name and extension.
        int dot = baseName.lastIndexOf(".");
        String name, ext;
        if (dot == -1) {
            name = baseName;
            ext = "";
        }
        else {
            name = baseName.substring(0, dot);
            ext = baseName.substring(dot);
        }

        // Generates unique name using a random hex suffix.
        String nextName = null;
        try {
            while (true) {
                int rand = generator.nextInt(65535);
                nextName = name + Integer.toHexString(rand) + ext;
                File file = new File(dir + "/" + nextName);
                if (!file.exists())
                    return file.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG , "Unable to create file: " + nextName);
        }
        return null;
    }

    /**
     * Places the unique name in the media temp folder.
     */
    @Override
    public final String getUniqueFile(String baseName) {
        getTempImageDir();
        return getUniqueFile(getTempImageDir(), baseName);
    }

    /**
     * With unique false this returns dir/name unchanged whether or not it exists; with unique true
     * it counts up from 1 until the name is free, for example "img.png" gives "img_1.png", then
     * "img_2.png" if that exists.
     */
    @Override
    public final String getNewFile(String dir, String baseName, boolean unique) {

        // Split base name into name and extension.
        int dot = baseName.lastIndexOf(".");
        String name, ext;
        if (dot == -1) {
            name = baseName;
            ext = "";
        }
        else {
            name = baseName.substring(0, dot);
            ext = baseName.substring(dot);
        }

        // Generates unique name using a numeric suffix.
        String nextName = null;
        int count = 1;
        try {
            while (true) {
                if (unique == false)
                    nextName = name + ext;
                else
                    nextName = name + "_" + count + ext;

                File file = new File(dir + "/" + nextName);
                if ((unique == false) || !file.exists())
                    return file.getAbsolutePath();
                count++;
            }
        } catch (Exception e) {
            Log.e(TAG , "Unable to create file: " + nextName);
        }
        return null;
    }


    /**
     * Returns false straight away when the new folder equals the current one; otherwise it creates
     * "<newDir>/Mobi", then requires both a real create-and-delete of a test file and a passed
     * permission check before returning true.
     */
    @Override
    public boolean setupNewBaseDirectory(File currentDir, File newDir) {

        boolean retCode = false;
        boolean success = false;

        // A null currentDir skips the comparison, which is how editablePath asks for a plain
        // writability test.
        if ((currentDir == null) || (!newDir.getAbsolutePath().equals(currentDir.getAbsolutePath()))) {

            try {

                // We might be trying to create the protected directory - ensure
                // it exists and test if we can write to it.
                File newBaseDir = new File(newDir.getAbsolutePath() + "/Mobi");
                SyveRioAndroidUtils.makeDir(newBaseDir.getAbsolutePath());
                if (!newBaseDir.exists()) {
                    return retCode;
                }

                // Paranoid writing test, try to create and remove a file.
                File testFile = new File(newBaseDir.getAbsolutePath() + "/bogus");
                try {
                    // createNewFile returns false if the file already exists, which also counts as
                    // a failed write test.
                    success = testFile.createNewFile();
                } catch (SecurityException e) {
                    success = false;
                } catch (IOException e) {
                    success = false;
                }
                if (success) {
                    testFile.delete();
                }

                // Sandbox test
                try {
                    FilePermission writer = new FilePermission(newBaseDir.getAbsolutePath() + "/*", "read,write");
                    // Checks read and write permission on everything under the folder through the
                    // access controller.
                    AccessController.checkPermission(writer);
                } catch (SecurityException e) {
                    success = false;
                }
            } catch (Throwable e) {
                // Any other error is rethrown only when the write test had already passed;
                // otherwise it counts as unsuitable and false is returned.
                if (success)
                    throw e;
                return retCode;
            }
            if(success)
                retCode = true;
        }
        return retCode;
    }

    @Override
    public void updateMediaTotals() {
        // Saves the in-memory total synchronously under "totalMedia".
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putLong("totalMedia", totalMediaBytes);
        edit.commit();
    }

    @Override
    public void restoreMediaTotals() {
        SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        // Falls back to 1 when no total is saved, which getHumanReadableUsage shows as " 0MB".
        totalMediaBytes = prefs.getLong("totalMedia", 1);
    }

    @Override
    public long getMediaTotals() {
        return totalMediaBytes;
    }

    /**
     * Get the total size of the original media files known to the media library.
     * @return - the current non-alt/gen media size
     */
    public long computeSpaceKnownOriginals() {
        long diskOriginals = 0;
        int offset = 0;
        int chunk = 100;

        for (; ; ) {

            // Locking and at once unlocking the GUI lock blocks this thread until the GUI thread
            // has released it.
            if (SyveRioAndroid.guiLock.isLocked()) {
                // wait until the GUI releases the lock
                SyveRioAndroid.guiLock.lock();
                SyveRioAndroid.guiLock.unlock();
            }

            // while a sync is in progress, pause until it is finished
            while (SyncTask.syncing == true) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException iex) {
                }
            }

            List<MediaSet> sets = SyveRioAndroid.getMediaLibrary().getMediaSets(1,
                    offset, chunk, 0);

            if ((sets == null) || (sets.size() == 0))
                break;

            int count = sets.size();

            for(int i=0; i<count; i++)
            {
                MediaSet set = sets.get(i);

                try {
                    List<MediaItem> items = set.getItems(0);

                    for (MediaItem item : items) {
                        String fpath = item.getOriginalFile();
                        // Items without an original file add nothing; a path to a missing file
                        // adds 0, since File.length returns 0 for it.
                        if (fpath != null) {
                            diskOriginals += (new File(fpath)).length();
                        }
                    }
                } catch (ModelException mex) {
                    // skip partially created media
                }
            }

            if (sets.size() != chunk)
                break;

            offset += chunk;
        }
        return diskOriginals;
    }

    /**
     * Sums the alternate and generated folders, each limited by the timeout, plus the known
     * original files; the image cache is not counted. The result replaces the running total and is
     * saved at once.
     */
    @Override
    public long computeUsedStorage(long timeoutMillis) {

        long totalBytes = 0;

        File altDir = new File(getImageAltDir());
        long dirBytes = SyveRioAndroidUtils.directorySize(altDir, timeoutMillis, true);
        totalBytes += dirBytes;

        File genDir = new File(getImageGenDir());
        dirBytes = SyveRioAndroidUtils.directorySize(genDir, timeoutMillis, true);
        totalBytes += dirBytes;

        dirBytes = computeSpaceKnownOriginals();
        totalBytes += dirBytes;

        totalMediaBytes = totalBytes;
        updateMediaTotals();

        return totalBytes;
    }

    /**
     * Changes only the in-memory total; updateMediaTotals or computeUsedStorage must run to save
     * it.
     */
    @Override
    public void addStorage(long used) {
        totalMediaBytes += used;
    }

    @Override
    public void removeStorage(long used) {
        totalMediaBytes -= used;
    }

    /**
     * Available blocks times block size, divided by 2^30; for example 1,000,000 blocks of 4096
     * bytes give 4,096,000,000 bytes, about 3.81 GB.
     */
    public double availableGBs() {
        StatFs fs  = new StatFs(getBaseMediaStorage());
        return  (double)fs.getAvailableBlocks() * fs.getBlockSize() / (1024.0 * 1024 * 1024);
    }

    /**
     * Opens the tree's root document read-only and reads file-system statistics from its
     * descriptor; the result is free space in units of 512 bytes, for example 1000 blocks of 4096
     * bytes give 8000. It returns 0 below API 21 or when any step throws.
     */
    @TargetApi(21)
    public double getDocumentStorageSize(Context context, Uri treeUri) {

        double freeSpace = 0;
        if (Build.VERSION.SDK_INT >= 21) {
            FileDescriptor fd;
            ParcelFileDescriptor contentResolver = null;
            Uri treeDocument = DocumentsContract.buildDocumentUriUsingTree(treeUri,
                    DocumentsContract.getTreeDocumentId(treeUri));
            try {
                contentResolver = context.getContentResolver()
                        .openFileDescriptor(treeDocument, "r");
                assert contentResolver != null;
                fd = contentResolver.getFileDescriptor();
                StructStatVfs stats = Os.fstatvfs(fd);
                Log.i(TAG, "block_size=" + stats.f_bsize + ", num_of_blocks=" + stats.f_bavail);
                Log.i(TAG, "free space in Megabytes:" + ((stats.f_bavail * stats.f_bsize)/1024/1024));
                freeSpace= ((double) stats.f_bavail * stats.f_bsize)/512;
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            } finally {
                // The descriptor is closed in every case once opened, even when fstatvfs fails.
                if (contentResolver != null) {
                    try {
                        contentResolver.close();
                    } catch (IOException e) {
                        Log.e(TAG, Log.getStackTraceString(e));
                    }
                }
            }
        }
        // in blocks of 512 bytes
        return freeSpace;
    }


    /**
     * Logs the free share of the base media file system and the share taken by the running media
     * total, both as percentages of its full size; any error is printed and ignored.
     */
    public void dumpDiskStats() {

        try {
	        StatFs fs  = new StatFs(getBaseMediaStorage());

	        double availableGB = (double)fs.getAvailableBlocks() * fs.getBlockSize() / (1024.0 * 1024 * 1024);
	        double totalGB = (double)fs.getBlockCount() * fs.getBlockSize() / (1024.0 * 1024 * 1024);

	        double freePct = availableGB / totalGB * 100;
	        double ourUsedGB = getMediaTotals() / (1024.0 * 1024 * 1024);

            SyveRioAndroidUtils.getFreeSpace();
	        double ourUsedPct = ourUsedGB / totalGB * 100;

	        String message;
	        message = "Available blocks: " + fs.getAvailableBlocks();
	        message = "Block count: " + fs.getBlockCount();
	        message = "Block size: " + fs.getBlockSize();
	        message = "Free blocks: " + fs.getFreeBlocks();
	        message = "Available space: " + String.format("%.2f", availableGB);
	        message = "Total space: " + String.format("%.2f", totalGB);
	        message = "Media total: " + ourUsedGB;

	        Log.i(TAG, "free: " + String.format("%.2f", freePct) + " our used: " + String.format("%.2f", ourUsedPct));
        }   catch (Throwable e) {
        	e.printStackTrace();
        }

    }

    /**
     * Tests whether the folder containing targetPath can hold files by running the writability
     * test on it, which creates a "Mobi" subfolder there; for "/sdcard/DCIM/a.jpg" it tests
     * "/sdcard/DCIM/Mobi". A path with no parent returns false.
     */
    public final boolean editablePath(String targetPath) {

        File file = new File(targetPath);
        String targetPathDir = file.getParent();

        boolean result = false;
        if (targetPathDir == null)
            return result;

        return setupNewBaseDirectory(null, new File(targetPathDir));
    }

    /**
     * Remove all items using this path from the cache/gen/alt directories
     * @param fileId - the id used as file name in those directories
     */
    public final void clearItem(long fileId) {

        File file;

        file = new File(getImageAltDir() + fileId);
        file.delete();

        file = new File(getImageGenDir() + fileId);
        file.delete();

        file = new File(getImageCacheDir() + fileId);
        file.delete();

    }
}
