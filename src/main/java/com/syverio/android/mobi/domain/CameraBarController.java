/*
 * Binds the camera-control widgets inside a given ViewGroup to a CameraApi. The constructor finds
 * the views, labels the camera, and wires the photo, video and live-preview buttons so their
 * actions run on an ExecCmd AsyncTask. The action methods wrap each camera call in startCommand
 * and stopCommand. These set cmdInProgress and show or hide the progress bar on the UI thread. The
 * photo and video buttons also record a pendingCmd, which onPostExecute clears, so repeated taps
 * are ignored until the task ends. For GoPro cameras, a profile spinner is filled from stored
 * profiles, default first, and ends with an entry that opens a CameraProfileDialog.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.CameraProfileDialog;
import com.syverio.android.mobi.dao.ICameraProfile;
import com.syverio.android.mobi.dao.sql.SqlCameraProfileDao;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.github.niqdev.mjpeg.MjpegSurfaceView;
import com.joanzapata.iconify.widget.IconButton;
import com.joanzapata.iconify.widget.IconTextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * A holder for widgets related to controlling the connected camera (take videos, change profile, take pics...)
 */
public class CameraBarController {
    public static final String TAG = CameraBarController.class.getSimpleName();
    // Camera controller interface /////////////////////////////////
    protected Activity context; // the activity context
    protected ViewGroup viewGroup; // the base viewgroup for the controls
    protected CameraApi cameraApi;
    protected CameraType cameraType;
    /**
     * Filled only by setupProfileSpinner, so it stays null for cameras other than GoPro.
     */
    protected Map<String, CameraProfile> myCameraProfiles; // <profile name, profile>
    private boolean terminated = false;
    protected String cameraMac;

    // Camera command/button
    protected IconButton cameraButton;
    /**
     * Written only by the synchronized startCommand and stopCommand, and read through
     * isCmdInProgress.
     */
    private boolean cmdInProgress = false;   // one command at the time please
    private ExecCmd pendingCmd;   // queued photo or video task, cleared when it finishes
    protected ProgressBar commandProgress;

    // Video
    protected boolean start = false; // on/off
    protected IconButton videoButton;

    // Livepreview
    MjpegSurfaceView mVideoView;
    /**
     * Created by showLiveview and dismissed by stopLiveview, terminate, or picking the
     * create-profile spinner entry.
     */
    Dialog dialog;    // live preview
    protected IconButton liveButton;

    // Camera profiles
    protected Spinner profileSpinner;

    // Misc
    protected IconTextView battery;
    protected CameraProfileDialog cameraProfileDialog;
    public static final String TAG_FRAG_CAMDIALOG = "cameraProfileDialog";
    /**
     * Handed to CameraProfileDialog.newInstance; nothing here changes it from -1.
     */
    protected Integer selectedProfileId = -1;

    public CameraBarController(Activity activity, final ViewGroup vp, CameraApi cameraApi, final String cameraMac, CameraType cameraType) {
        context = activity;
        viewGroup = vp;
        this.cameraApi = cameraApi;
        // The MAC is stored in canonical form, and that form is what the profile DAO and the
        // profile dialog receive.
        this.cameraMac = ConnectivityTask.canonicalMac(cameraMac);
        this.cameraType = cameraType;
        TextView cameraName = (TextView) vp.findViewById(R.id.connectedCameraName);
        // For example, a make description "GoPro" and a model description "Hero" give the label
        // "GoPro Hero".
        cameraName.setText(cameraType.makeDescription() + " " + cameraType.modelDescription());

        cameraButton = (IconButton) vp.findViewById(R.id.takePicture);
        commandProgress = (ProgressBar)vp.findViewById(R.id.commandProgress);
        // Hidden until startCommand shows it.
        commandProgress.setVisibility(View.INVISIBLE);
        cameraButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // cmdInProgress alone would leave a gap, because startCommand runs later on the
                // worker thread. pendingCmd is set right here on the UI thread, so a second tap
                // before the task starts is also ignored.
                if (!isCmdInProgress() && pendingCmd == null) {
                    ExecCmd cmd = new ExecCmd();
                    pendingCmd = cmd;

                    // The action goes in as params[0]. doInBackground reads only that slot, so the
                    // two nulls are ignored.
                    cmd.execute(new CameraActionTask<Void>(){
                        @Override
                        public void run() {
                            // onCameraButton returns null if a command is already running or the
                            // photo fails. The URI is only logged.
                            String fileUri = onCameraButton();
                            Log.d(TAG, "fileUri = " + fileUri);
                        }

                    }, null, null);
                }
            }
        });

        videoButton = (IconButton) vp.findViewById(R.id.takeVideo);
        videoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same two guards as the photo button, so photo and video tasks never overlap
                // through these buttons.
                if(!isCmdInProgress() && pendingCmd == null){
                    ExecCmd cmd = new ExecCmd();
                    pendingCmd = cmd;
                    cmd.execute(new CameraActionTask<Void>(){
                        @Override
                        public void run() {
                            String[] videoUris;
                            videoUris = onVideoButton();
                            // Non-null only when this press stopped a recording; starting one
                            // returns null.
                            if (videoUris != null) {
                                int i = 0;
                                for (String videoUri : videoUris) {
                                    Log.d(TAG, "videoUris(" + i++ + "):" + videoUri);
                                }
                            }
                        }
                    }, null, null);
                }
            }
        });
        liveButton = (IconButton) vp.findViewById(R.id.liveview);
        // The live-view button starts out removed from the layout.
        liveButton.setVisibility(View.GONE);
        liveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This path checks only cmdInProgress and does not set pendingCmd. Its task
                // therefore does not block the photo or video buttons, and onPostExecute leaves
                // pendingCmd alone for it.
                if(!isCmdInProgress()) {
                    ExecCmd cmd = new ExecCmd();
                    cmd.execute(new CameraActionTask<Void>() {

                        @Override
                        public void run() {
                            onLivePreview();
                        }

                    }, null, null);
                }
            }
        });

        profileSpinner = (Spinner) vp.findViewById(R.id.profile); // either show or hide based on if camera supports profiles or not.
        // Cameras other than GoPro get INVISIBLE rather than GONE, so the spinner keeps its space
        // in the layout.
        if (cameraType.cameraMake() == CameraNames.CAMERA_MAKE_GOPRO) {
            setupProfileSpinner(profileSpinner);
        } else {
            profileSpinner.setVisibility(View.INVISIBLE);
        }

        battery = (IconTextView) vp.findViewById(R.id.battery);
        battery.setVisibility(View.VISIBLE);
    }

    private void setProfile(String cameraProfileName) {
        myCameraProfiles.get(cameraProfileName);

    }

    private void setupProfileSpinner(Spinner spinner) {
        // Spinner Drop down elements
        ICameraProfile camProfilesDao = new SqlCameraProfileDao();
        // Loads the stored profiles for this camera's canonical MAC.
        List<CameraProfile> cameraProfiles = camProfilesDao.getProfiles(cameraMac);

        List<String> profileList = new ArrayList<>();

        // With no stored profiles, the spinner ends up as two entries: the select prompt, then the
        // create entry.
        if (cameraProfiles == null || cameraProfiles.size() == 0) {
            String selectText = context.getString(R.string.selectCameraProfile);
            profileList.add(selectText);
        }
        // Make sure to add default profile first
        else {
            // The first loop adds at most one default profile and stops there; the second adds
            // every non-default in stored order. For profiles A, B and C with B as the default,
            // the list is B, A, C, create.
            for (CameraProfile profile : cameraProfiles) {
                if (profile.isDefaultProfile()) {
                    profileList.add(profile.getName());
                    break;
                }
            }
            for (CameraProfile profile : cameraProfiles) {
                if (!profile.isDefaultProfile())
                    profileList.add(profile.getName());
            }
        }

        // Last entry creates a new profile
        profileList.add(context.getString(R.string.createCameraProfile));

        // local copy of the profiles, by name
        myCameraProfiles = new HashMap<>();
        // Keyed by profile name. If two stored profiles share a name, the later one replaces the
        // earlier.
        if (cameraProfiles != null) {
            for (CameraProfile profile : cameraProfiles) {
                myCameraProfiles.put(profile.getName(), profile);
            }
        }

        // Creating adapter for spinner
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, profileList);

        // Drop down layout style - list view with radio button
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // attaching data adapter to spinner
        profileSpinner.setAdapter(dataAdapter);
        // Picks the first entry without animation before the listener is attached.
        profileSpinner.setSelection(0,false);

        profileSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                // Ignore a selection of the only entry
                int len = adapterView.getCount();
                if ( (len == 1 && pos == 0) ) {
                    return;
                }

                // The last entry is the create-profile entry
                if (len - 1 == pos) {
                    // Closes the live preview first, so it is not left open under the profile
                    // dialog.
                    if (dialog != null )
                        dialog.dismiss();

                    cameraProfileDialog = getCameraProfileDialog();
                    if (cameraProfileDialog != null) {
                        FragmentManager fragmentManager = context.getFragmentManager();
                        FragmentTransaction ft = fragmentManager.beginTransaction();
                        // Removing any fragment already shown under the same tag before showing
                        // the new one keeps a single profile dialog. Adding to the back stack lets
                        // Back close it.
                        Fragment prev = fragmentManager.findFragmentByTag(TAG_FRAG_CAMDIALOG);
                        if (prev != null) {
                            ft.remove(prev);
                        }
                        ft.addToBackStack(null);
                        cameraProfileDialog.show(ft, TAG_FRAG_CAMDIALOG);
                    }
                } else {
                    // Passes the selected entry's text as the profile name. With no stored
                    // profiles, selecting the prompt at position 0 of 2 arrives here, and its text
                    // matches no key in the map.
                    String cameraProfileName = adapterView.getItemAtPosition(pos).toString();
                    setProfile(cameraProfileName);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        profileSpinner.setVisibility(View.VISIBLE);
        return;
    }

    public boolean isCmdInProgress() {
        return cmdInProgress;
    }

    /**
     * Called from the worker thread inside doInBackground, so the progress bar change is posted to
     * the UI thread. The flag itself is set at once.
     */
    private synchronized void startCommand() {
        // basically now disables for the duration of the command.
        cmdInProgress = true;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commandProgress.setVisibility(View.VISIBLE);
            }
        });
    }

    protected CameraProfileDialog getCameraProfileDialog() {
        // Titles the dialog with the same make and model text as the bar label. Every listener
        // callback here only logs.
        return CameraProfileDialog.newInstance(cameraType.makeDescription() + " " + cameraType.modelDescription(), selectedProfileId, new CameraProfileDialog.CameraProfileListener() {
            @Override
            public void onAdd(JSONObject jsonObject) {
                Log.d(TAG, "On Add Profile");
            }

            @Override
            public void onCancel() {
                Log.d(TAG, "On Cancel Profile");
            }

            @Override
            public void onProfileUpdated(JSONObject orignalJson) {
                Log.d(TAG, "On Update Profile");
            }

            @Override
            public void onError(int code, String message) {
                Log.d(TAG, "onError: " + code + " " + message);
            }

            @Override
            public void onClose() {
                Log.d(TAG, "On Close Profile");
            }
        }, cameraMac, cameraType);
    }

    private synchronized void stopCommand() {
        // re-enables once the command is done.
        cmdInProgress = false;
        context.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                commandProgress.setVisibility(View.INVISIBLE);
            }
        });
    }

    class ExecCmd extends AsyncTask<Object, Void, Object> {

        @Override
        protected Object doInBackground(Object... params) {
            // params[0] is cast to CameraActionTask and run synchronously on the worker thread.
            // The anonymous actions here never assign result, so getResult gives null.
            CameraActionTask runnable = (CameraActionTask)params[0];
            runnable.run();

            return runnable.getResult();
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread, like the click handlers that set pendingCmd. The identity
            // check means a live-preview task, which is never pendingCmd, cannot clear another
            // task's entry.
            if (pendingCmd == this) {
                pendingCmd = null;
            }
        }
    }

    /**
     * The base run has an empty body; each button supplies its own run through an anonymous
     * subclass. Its result field is what ExecCmd returns from doInBackground.
     */
    public class CameraActionTask<T> implements Runnable {
        T result;

        @Override
        public void run() {

        }

        public T getResult(){
            return result;
        }
    }

    protected String onCameraButton() {
        // A second call while a command is running returns null without touching the camera.
        if (isCmdInProgress())
            return null;

        try {
            startCommand();
            // The photo result is computed before the finally block runs. stopCommand therefore
            // hides the progress bar on success and on failure alike.
            return cameraApi.takePhoto(0);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            stopCommand();
        }
        // Reached only after a FileNotFoundException or IOException.
        return null;
    }

    private void setVideoState(boolean on) {
        // The icon text changes are posted to the UI thread, but `start` is updated at once on the
        // calling thread. A following onVideoButton call therefore sees the new state even before
        // the label changes.
        if (on) {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Iconify markup for a stop icon in a named color resource.
                    videoButton.setText("{md-stop @color/keenai_crimson}");
                }
            });
            start = true;
        } else {
            context.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    videoButton.setText("{md-videocam}");
                }
            });
            start = false;
        }
    }

    /**
     * Synchronized on this controller, the same monitor as startCommand and stopCommand; Java
     * locks are reentrant, so those nested calls do not block.
     */
    protected synchronized String[] onVideoButton() {
        if (isCmdInProgress())
            return null;

        String[] videoUri = null;
        // Toggle on `start`. When it is false, the button is switched to recording before
        // startVideo, and switched back if startVideo returns false. This branch returns null.
        if (! start) { // if not true, turn on
            setVideoState(true);

            startCommand();
            if (!cameraApi.startVideo()) {
                setVideoState(false); // failed to start video, go back to initial state
            }
            stopCommand();
        } else {
            startCommand();
            // Stopping returns the URIs from stopVideo and resets the button, whatever stopVideo
            // returns.
            videoUri = cameraApi.stopVideo();
            setVideoState(false);

            stopCommand();

        }
        return videoUri;
    }


    protected void onProfileSelected() {

    }

    protected void onLivePreview() {

        // Only starts video, with no startCommand or stopCommand around it. A failed start resets
        // the video button to its idle icon.
        if (!cameraApi.startVideo()) {
            setVideoState(false); // failed to start video, go back to initial state
        }
    }


    // Polls the camera status
    class StatusUpdate extends Thread {
        public StatusUpdate() {
        }

        public void run() {
            cameraApi.getStatus();
        }
    }



    private void showLiveview(final String path) {

        // Dismisses any earlier preview, so only one live-view dialog is open at a time.
        if(dialog !=null)
            dialog.dismiss();

        dialog = new Dialog(context);
        // Request a window without title and actionbar.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the layout for the Dialog
        dialog.setContentView(R.layout.liveview);
        mVideoView = (MjpegSurfaceView) dialog.findViewById(R.id.video_view);

        dialog.show();

        // lp starts as WRAP_CONTENT. copyFrom then merges in the window's current attributes
        // before they are applied back to the window.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Window window = dialog.getWindow();

        if( window != null){
            lp.copyFrom(window.getAttributes());

            dialog.getWindow().setAttributes(lp);

            // Sets the activity's window format, not the dialog's, to translucent.
            context.getWindow().setFormat(PixelFormat.TRANSLUCENT);

            Log.d(TAG, ""+path);

        }else{
            Log.e(TAG, "Unable to get dialog window, exiting");
        }
    }

    private void stopLiveview() {
        if (dialog != null) {
            // Playback is stopped before the dialog goes away.
            if (mVideoView != null) {
                mVideoView.stopPlayback();
            }
            dialog.dismiss();
        }
    }

    void setVisibility(boolean enable) {
        // GONE rather than INVISIBLE, so a hidden bar also gives up its layout space.
        viewGroup.setVisibility(enable ? View.VISIBLE : View.GONE);
    }


    private void buildCreateProfile(ViewGroup parent, JSONObject currentProfile) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflates one camera_profile_row into parent for each key of the JSON object, without
        // reading the keys' values. A profile with 3 keys gives 3 rows.
        Iterator<String> iter = currentProfile.keys();
        while (iter.hasNext()) {
            iter.next();
            inflater.inflate(R.layout.camera_profile_row, parent);
        }

    }

    public void terminate() {
        // Dismisses the live-preview dialog and the profile dialog when they exist.
        if (dialog != null)
            dialog.dismiss();

        if (cameraProfileDialog != null) {
            cameraProfileDialog.dismiss();
        }
    }
}
