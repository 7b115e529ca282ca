/*
 * Fills a storage chooser with filesystem mount points rather than fixed labels. The static
 * getMountPoints reads the vfat, fuse, exfat and sdcardfs mounts from MountPoints and adds the
 * external storage DCIM folder when it exists. It drops any path containing an exclusion substring
 * and returns File objects. reloadDirectoryList resets the external drive counter, records the
 * chosen directory and hands those Files to the adapter. beautifyName turns known paths into
 * localized labels, numbering external cards through externalFlashDrives.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.utils.MountPoints;

import java.io.File;

public class MountChooserPreference extends FileSystemChooserPreference {

    public static final String TAG = "MountChooserPreference";

    public MountChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public MountChooserPreference(Context context, AttributeSet attrs,
                                  int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    protected void initialize() {
        // The counter is set before the superclass initialize runs.
        externalFlashDrives = 1;
        super.initialize();

        mountExclusionList = new String[] {
                "asec",
                "system",
        };
    }

    /**
     * Uses the full path rather than the last name segment, so distinct mounts with the same final
     * folder name stay distinguishable.
     */
    protected String getRootName(File f) {
        return f.getAbsolutePath();
    }

    /**
     * Two fixed paths get the numbered external label; any other path returns null so that
     * beautifyName can try the internal labels.
     */
    protected String matchExternal(String path) {
        String retval = null;

        if (path.equals("/storage/extSdCard") || path.equals("/storage/external1")) {
            String fmt = SyveRioAndroid.mContext.getString(R.string.externalStorage);
            retval = String.format(fmt, externalFlashDrives);
        }

        return retval;
    }

    protected String matchInternal(String path) {
        String retval = null;

        if (path.equals("/storage/sdcard0") || path.equals("/storage/emulated/0")) {
            retval = SyveRioAndroid.mContext.getString(R.string.internalStorage);
        } else if (path.equals("/storage/sdcard0/DCIM") || path.equals("/storage/emulated/0/DCIM")) {
            retval = SyveRioAndroid.mContext.getString(R.string.internalDCIMStorage);
        }

        return retval;
    }

    /**
     * Checks external first, then internal, then falls back to the raw path; only an external
     * match with upCount set advances the drive number, for example from 1 to 2.
     */
    protected String beautifyName(File f, boolean upCount) {
        String retval = f.getAbsolutePath();
        String bname = matchExternal(retval);

        if (bname != null) {
            if (upCount) {
                externalFlashDrives++;
            }
        } else {
            bname = matchInternal(retval);
            bname = (bname != null) ? bname : f.getAbsolutePath();
        }

        return bname;
    }

    /**
     * Returns an empty array when any filesystem query yields null or when all four are empty. The
     * currentDir argument is used only in a log message.
     */
    static public File[] getMountPoints(String currentDir) {
        // You can enter here all the filters to filter out this array
        String[] mountExclusionList = new String[]{
                "asec",
                "system",
                "Android/obb",
                "legacy",
                "mnt/shell",
                "/firmware",
        };
        File[] tempList;

        String extStorage = Environment.getExternalStorageDirectory().getPath();

        MountPoints mountPoints = new MountPoints();
        if (mountPoints == null) {
            tempList = new File[0];
        } else { // mountPoints is valid

            String[] vfatpoints  = mountPoints.getMountPoints("vfat");
            String[] fusepoints  = mountPoints.getMountPoints("fuse");
            String[] exfatpoints = mountPoints.getMountPoints("exfat");
            String[] sdcardfspoints = mountPoints.getMountPoints("sdcardfs");

            if (vfatpoints == null || fusepoints == null || exfatpoints == null || sdcardfspoints == null) {
                tempList = new File[0];
            } else if (vfatpoints.length == 0 && fusepoints.length == 0 && exfatpoints.length == 0 && sdcardfspoints.length == 0) {
                tempList = new File[0];
            } else {
                File rootsd = Environment.getExternalStorageDirectory();
                File dcim = new File(rootsd.getAbsolutePath() + "/DCIM");
                // Reserves one extra slot when DCIM exists. For example, 1 vfat, 2 fuse, 0 exfat
                // and 1 sdcardfs mount plus DCIM give 5.
                int count = vfatpoints.length + fusepoints.length + exfatpoints.length + sdcardfspoints.length + (dcim.exists() ? 1 : 0);

                Log.i(TAG, "vfat mounts=" + vfatpoints.length + ", fuse mounts=" + fusepoints.length + ", exfat mounts=" + exfatpoints.length + ", sdcard mounts=" + sdcardfspoints.length);
                String[] mpoints = new String[count];
                {
                    int mpIdx = 0;
                    for (int index = 0; index < vfatpoints.length; ++index) {
                        mpoints[mpIdx++] = vfatpoints[index];
                    }
                    for (int index = 0; index < fusepoints.length; ++index) {
                        mpoints[mpIdx++] = fusepoints[index];
                    }
                    for (int index = 0; index < exfatpoints.length; ++index) {
                        mpoints[mpIdx++] = exfatpoints[index];
                    }
                    for (int index = 0; index < sdcardfspoints.length; ++index) {
                        mpoints[mpIdx++] = sdcardfspoints[index];
                    }
                    if (dcim.exists()) {
                        mpoints[mpIdx++] = dcim.getAbsolutePath();
                    }
                }

                // Sized one larger than the candidates; only the first usedMounts entries are
                // filled and later copied.
                String[] filteredList = new String[mpoints.length + 1];
                int usedMounts = 0;

                Log.i(TAG, "currentDir='" + currentDir + "', extStorage='" + extStorage);
                boolean filter = false;
                for (int index = 0; index < mpoints.length; ++index) {
                    int j;

                    // Skip mount points matching an exclusion entry
                    for (j = 0; j < mountExclusionList.length; ++j) {
                        // Matching is by substring anywhere in the path, so /mnt/asec/app and
                        // /storage/emulated/legacy are both dropped.
                        if (mpoints[index].indexOf(mountExclusionList[j]) != -1) {
                            Log.i(TAG, "filtering '" + mpoints[index] + "'");
                            break;
                        }
                    }

                    // j reaches the list length only when the inner loop found no exclusion entry.
                    if (j >= mountExclusionList.length && !filter) {
                        filteredList[usedMounts++] = mpoints[index];
                    } else {
                        filter = false;
                    }
                }

                tempList = new File[usedMounts];

                for (int index = 0; index < usedMounts; index++) {
                    Log.i(TAG, "Mount: '" + filteredList[index] + "'");
                    tempList[index] = new File(filteredList[index]);
                }
            }
        }

        return tempList;
    }

    protected void reloadDirectoryList(String path, String subdir) {
        externalFlashDrives = 1;
        File f;

        if (subdir == null) {
            f = new File(path);
        } else {
            f = new File(subdir);
        }

        // Gets its list from the static mount scan instead of a listing of f; f only becomes dir.
        File[] filteredList = getMountPoints(f.getAbsolutePath());

        dir = f;

        // Passes true for the up flag together with the File array.
        fileListAdapter.loadNewList(filteredList, true);
        fileListAdapter.notifyDataSetChanged();
    }

    protected Context context;
    /**
     * Reset to 1 on every reload; beautifyName raises it only when upCount is true.
     */
    protected int externalFlashDrives;
    /**
     * Set in initialize; the static getMountPoints filters with its own local list, which has more
     * entries.
     */
    private String[] mountExclusionList;
}
