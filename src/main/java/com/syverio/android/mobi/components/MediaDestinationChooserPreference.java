/*
 * Shows a dialog preference for choosing where media is stored, as a short list of storage
 * options. On bind it takes the current base media storage from SyveRioStorage into both dir and
 * currentDir. It fills the list through reloadDirectoryList, getMountPoints and
 * FileListAdapter.loadNewList, then checks the row for the storage in use. Tapping the last row
 * opens the system folder picker through the Activity given to setActivity, and tapping the first
 * row returns to the default path. The primary button starts a base-directory change when
 * currentDir and dir differ, then shows a warning. After the user confirms, it cleans the new
 * cache folder in the background and switches the receive folder.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.support.v4.provider.DocumentFile;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * This class presents a list of file directories to support choosing the media storage directory.
 */

public class MediaDestinationChooserPreference extends DialogPreference {
    public static final String TAG = "MediaDestChooser";
    protected Context context;
    protected boolean showDirectories = true;
    protected boolean showFiles = false;
    protected boolean showHidden = false;
    /**
     * Target directory of a change, compared with currentDir by the primary button and passed to
     * changeMediaReceiveFolder once a move completes.
     */
    protected File dir;
    /**
     * Directory in use when the dialog was bound; the cancel, failure and warning-cancel paths
     * reset both fields from getBaseMediaStorage.
     */
    protected File currentDir;
    protected String dirPretty;
    protected ListView listView;
    protected FileListAdapter fileListAdapter;
    /**
     * The same list instance is handed to FileListAdapter, so loadNewList's clear and add calls
     * change the adapter's data directly.
     */
    protected ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    protected String defaultValue;
    protected String startingDirectoryPath;
    protected TextView navBarText;
    /**
     * Number substituted into the external storage label; reset to 1 on every reload and raised
     * only by beautifyName when upCount is true.
     */
    protected int externalFlashDrives;
    protected Activity activity;


    public MediaDestinationChooserPreference(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        initialize();
    }

    public MediaDestinationChooserPreference(Context context, AttributeSet attrs,
                                             int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;

        initialize();
    }

    /**
     * SAF directory chooser needs this
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    protected void initialize() {
        // Obtains the storage instance with this preference's context before any dialog code asks
        // for it.
        SyveRioStorage.getInstance(this.context);
        setPersistent(true);
        setDialogLayoutResource(R.layout.list_of_items);
        externalFlashDrives = 1;

        mountExclusionList = new String[] {
                "asec",
                "system",
        };
    }

    /**
     * Returns a label only for the two fixed external card paths, else null; with
     * externalFlashDrives at 1 the externalStorage format string receives 1.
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

        // Matching is exact string equality, so "/storage/emulated/0/" with a trailing slash falls
        // through and null is returned.
        if (path.equals("/storage/sdcard0") || path.equals("/storage/emulated/0")) {
            retval = SyveRioAndroid.mContext.getString(R.string.internalStorage);
        } else if (path.equals("/storage/sdcard0/DCIM") || path.equals("/storage/emulated/0/DCIM")) {
            retval = SyveRioAndroid.mContext.getString(R.string.internalDCIMStorage);
        }

        return retval;
    }

    /**
     * Tries the external labels first, then the internal ones, and otherwise falls back to the
     * absolute path. For example, /storage/emulated/0/DCIM yields the internal DCIM label and
     * /mnt/usb yields "/mnt/usb".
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
     * Prepends each parent's name with a "/" separator until getParentFile returns null. A folder
     * "Media" whose only parent is "Pictures" gives "Pictures/Media", with no leading slash.
     */
    protected String buildDirPath(DocumentFile df) {
        StringBuilder sb = new StringBuilder(64);
        sb.insert(0, df.getName());

        while (df != null) {
            df = df.getParentFile();
            if (df == null) {
                break;
            }

            sb.insert(0, "/");
            sb.insert(0, df.getName());
        }

        return sb.toString();
    }

    public final String[] getMountPoints(String currentDir) {
        SyveRioStorage storage = SyveRioStorage.getInstance(context);
        // The chosen-folder row appears only for non-default storage with a known original media
        // path; otherwise the array has two entries.
        boolean usingSelectedStorage = !storage.usingDefaultStorage() && storage.getOriginalMediaPath() != null;

        String[] items = new String[usingSelectedStorage ? 3 : 2];

        int idx = 0;
        items[idx++] = SyveRioAndroid.mContext.getString(R.string.internalStorage);

        if (usingSelectedStorage) {
            items[idx++] = buildDirPath(storage.getOriginalMediaPath());
        }

        // The choose-directory label is always the last entry, because selectListener treats the
        // last position as the picker row.
        items[idx++] = SyveRioAndroid.mContext.getString(R.string.chooseDirectory);

        return items;
    }

    protected void reloadDirectoryList(String path, String subdir) {
        externalFlashDrives = 1;
        File f;

        // A non-null subdir takes precedence over path; dir is then updated so loadNewList can
        // compute dirPretty from it.
        if (subdir == null) {
            f = new File(path);
        } else {
            f = new File(subdir);
        }

        String[] filteredList = getMountPoints(f.getAbsolutePath());

        dir = f;

        // Passing true means no ".." row is added, so row 0 stays the internal storage entry.
        fileListAdapter.loadNewList(filteredList, true);
        fileListAdapter.notifyDataSetChanged();
    }

    public void showDirectories(boolean value) {
        showDirectories = value;
    }

    public void showFiles(boolean value) {
        showFiles = value;
    }

    public void startingDirectory(String value) {
        startingDirectoryPath = value;
    }

    public void showHidden(boolean value) {
        showHidden = value;
    }

    /**
     * Pairs a lookup key (name) with displayed text (prettyName); this class sets both to the same
     * label.
     */
    public static class FileItem {
        public FileItem() {}

        public FileItem(String name, String prettyName) {
            this.name = name;
            this.prettyName = prettyName;
        }

        public String name;
        public String prettyName;
    }


    protected class FileListAdapter extends ArrayAdapter<FileItem> {
        ArrayList<FileItem> fileList;
        private Context context;
        public void loadNewList(String[] list, boolean up) {
            fileList.clear();
            // Passes false for upCount so that relabelling the current directory never raises
            // externalFlashDrives.
            dirPretty = beautifyName(dir, false);

            if (!up) {
                fileList.add(new FileItem("..", "UP"));
            }

            for(String dir : list) {
                fileList.add(new FileItem(dir, dir));
            }
        }

        public FileListAdapter(Context context, int textViewResourceId,
                               ArrayList<FileItem> objects) {
            super(context, textViewResourceId, objects);
            this.fileList = objects;
            this.context = context;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            if (v == null) {

                LayoutInflater vi;
                vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                // The chevron layout is chosen for the last row only when a new view is inflated;
                // a recycled convertView is reused with whatever layout it already has.
                if (fileList.size()-1 == position) {
                    v = vi.inflate(R.layout.basic_list_item_chevron, null);
                }
                else {
                    v = vi.inflate(R.layout.basic_list_item, null);
                }
            }

            FileItem fitem = fileList.get(position);
            String fileOrDir = fitem.prettyName;

            if (fileOrDir != null) {
                CheckedTextView tv = (CheckedTextView) v.findViewById(R.id.item_name);
                tv.setText(fileOrDir);
                // The tag lets click handlers get the FileItem back from the row view.
                v.setTag(fitem);
            }

            return v;
        }
    }

    /**
     * Does a linear search by name and returns the input unchanged when no item matches.
     */
    protected String getPrettyName(String name) {
        for(FileItem fitem : fileList) {
            if (fitem.name.equals(name)) {
                Log.i(TAG, "Found '" + name + "' => " + fitem.prettyName);
                return fitem.prettyName;
            }
        }

        Log.i(TAG, "pretty name not available");
        return name;
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears the builder's title and buttons so the layout's own navtitle and primary and
        // secondary buttons take their place.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        TextView titleView = (TextView) view.findViewById(R.id.navtitle);
        titleView.setText(context.getResources().getString(R.string.prefMediaStorage_title));

        final SyveRioStorage estor = SyveRioStorage.getInstance(this.context);
        // Both fields start equal, so the primary button changes nothing unless dir or currentDir
        // is altered before it is pressed.
        dir = new File(estor.getBaseMediaStorage());
        currentDir = dir;

        Button primaryButton = (Button) view.findViewById(R.id.primaryBtn);
        primaryButton.setOnClickListener(mOnClickListener);

        Button secondaryButton = (Button) view.findViewById(R.id.secondaryBtn);
        // Acts as cancel: it closes the dialog and discards any pending choice.
        secondaryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Dialog d = getDialog();
                if (d != null) {
                    d.dismiss();
                }

                currentDir = dir = new File(estor.getBaseMediaStorage());
            }
        });

        listView = (ListView) view.findViewById(R.id.itemListView);

        fileListAdapter = new FileListAdapter(context, R.layout.basic_list_item, fileList);

        reloadDirectoryList(dir.getAbsolutePath(), null);
        listView.setAdapter(fileListAdapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(selectListener);

        // Index 1 is the chosen-folder row, which getMountPoints adds only when non-default
        // storage is in use and the original media path is known.
        if (estor.usingDefaultStorage()) {
            listView.setItemChecked(0, true);
        } else if (estor.getOriginalMediaPath() != null) {
            listView.setItemChecked(1, true);
        }
    }

    /**
     * Helper function to make a directory.
     *
     * @param directory directory name
     * @return true if the directory was created
     */
    public static boolean makeDir(String directory) {
        File f = new File(directory);

        if (!f.exists()) {
            try {
                if (f.mkdirs()) {
                    return true;
                }
            } catch(SecurityException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    protected View.OnClickListener mOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            final Dialog dialog = getDialog();
            dialog.dismiss();

            SyveRioStorage estor = SyveRioStorage.getInstance(context);
            // test to see if we've changed directories at all
            if (currentDir != dir && !currentDir.getAbsolutePath().equals(dir.getAbsolutePath())) {
                // When setup fails, the user sees a write-permission toast and both directories
                // revert to the stored base.
                if (estor.setupNewBaseDirectory(currentDir, dir)) {
                    showWarning();
                } else {
                    Toast.makeText(context, context.getString(R.string.writePermission), Toast.LENGTH_LONG).show();
                    currentDir = dir = new File(estor.getBaseMediaStorage());
                }
            }
        }
    };

    /**
     * Shared between moveFromOriginal, which shows it, and the task's onPostExecute, which
     * dismisses it and clears it.
     */
    CenteredProgressDialog pdialog = null;

    protected void moveCompleted(boolean result) {
        if (result) {
            SyveRioStorage estor = SyveRioStorage.getInstance(context);
            estor.changeMediaReceiveFolder(dir.getAbsolutePath());
        }
    }

    /**
     * Clean the new cache directory in the background, then switch the media folder.
     */
    protected void moveFromOriginal() {
        MoveHomeDirectoryTask moveTask = new MoveHomeDirectoryTask();
        // Equal bases give equal cache paths, for example /storage/emulated/0/Mobi/.vcache/ on
        // both sides; that case skips cleaning and calls moveCompleted(false), so no folder switch
        // happens.
        String dir1 = currentDir.getAbsolutePath() + "/Mobi/.vcache/";
        String dir2 = dir.getAbsolutePath() + "/Mobi/.vcache/";

        if (dir1.equals(dir2)) {
            moveCompleted(false);
        } else {
            // The progress dialog is shown before execute and stays up until onPostExecute runs.
            pdialog = CenteredProgressDialog.show(context, null, null, true, false);
            moveTask.execute(dir1, dir2);
        }
    }

    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);

        // Values of any other type reach the superclass but are not kept in the field.
        if (defaultValue instanceof String) {
            this.defaultValue = (String) defaultValue;
        }
    }

    private AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            int size = parent.getCount();

            // With two rows, position 1 is the picker row. With three rows, the middle
            // chosen-folder row matches no branch and does nothing.
            if (pos == size-1) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                if (activity != null) {
                    try {
                        // The picker's result goes to the Activity's onActivityResult with request
                        // code 1010; this preference does not receive it.
                        activity.startActivityForResult(intent, 1010);
                    } catch(ActivityNotFoundException e) {
                        Log.e(TAG, "Directory picker activity not available");
                        Toast.makeText(activity, activity.getString(R.string.mediaDestinationPickerNotFound), Toast.LENGTH_LONG).show();
                    }

                    // Runs whether or not the picker could be started.
                    getDialog().dismiss();
                }
            } else if (pos == 0) {
                SyveRioStorage estor = SyveRioStorage.getInstance(context);
                estor.returnToDefaultMediaPath();
            }
        }
    };

    protected void returnToDefault() {
        SyveRioStorage estor = SyveRioStorage.getInstance(context);
        estor.returnToDefaultMediaPath();
    }

    /**
     * Present a warning asking the user if they'd like
     * to continue with moving this directory.
     */
    protected void showWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.context);
        dialog.setMessage(context.getString(R.string.directoryChangeWarning));

        dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                // Only the OK choice reaches the background clean and the folder switch.
                moveFromOriginal();
            }
        });

        dialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface d, int id) {
                SyveRioStorage estor = SyveRioStorage.getInstance(context);
                // On cancel, both fields revert to the stored base so that a later primary click
                // sees no change.
                currentDir = dir = new File(estor.getBaseMediaStorage());
            }
        });

        dialog.show();
    }

    protected String getRootName(File f) {
        return f.getName();
    }

    private String[] mountExclusionList;

    /**
     * Clean the new directory in an asynchronous task, so it can take as long as it
     * needs without blocking the UI.
     */
    private class MoveHomeDirectoryTask extends AsyncTask<Object, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Object... params) {
            String newDir = (String) params[1];
            // params[1] is the new cache path; the first parameter is not read. The call passes a
            // one-entry array holding ".nomedia".
            SyveRioAndroidUtils.cleanDirectory(newDir, new String[]{".nomedia"});
            // The task always reports success, so moveCompleted switches the folder whatever
            // cleanDirectory did.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (pdialog != null) {
                // Runs on the UI thread; errors from dismissing, such as when the window is
                // already gone, are swallowed so that moveCompleted still runs.
                try {pdialog.dismiss(); } catch(Throwable t) {}
                pdialog = null;
            }

            moveCompleted(result);
        }
    }
}
