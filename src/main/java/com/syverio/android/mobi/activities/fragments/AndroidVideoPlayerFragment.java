/*
 * Plays a remote video stream in landscape on a SurfaceView, using a MediaPlayer for which this
 * fragment is every listener. setVideoInfo must run before the surface appears, because
 * surfaceCreated gives the stored path to the player and starts asynchronous preparation;
 * onPrepared then starts playback. Buffering info and percent callbacks drive the progress dialog
 * inherited from BaseFragment. onStart and onResume hide navigation and force landscape, onPause
 * and onBackPressed restore the orientation recorded in onStart, surfaceDestroyed resets the
 * player and onDestroy releases it.
 */
package com.syverio.android.mobi.activities.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.R;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidVideoPlayerFragment extends BaseEventsFragment implements
MediaPlayer.OnBufferingUpdateListener,
MediaPlayer.OnErrorListener,
MediaPlayer.OnInfoListener,
MediaPlayer.OnPreparedListener,
MediaPlayer.OnVideoSizeChangedListener,
SurfaceHolder.Callback
{
    public static final String TAG = "AndroidVideoPlayerFragment";

    private SurfaceView _videoView;
    private SurfaceHolder _holder;
    private MediaPlayer _mediaPlayer;
    private String _videoPath;

    /**
     * True from the prepareAsync call in surfaceCreated until onPrepared runs.
     */
    private boolean preparing = false;
    
    public static final String VIDEO_SAMPLE =
	"http://api.mediahost.example/2/files/stream?file_signature=YOUR_FILE_SIGNATURE&file_id=2001298092";

    public static final String VIDEO_SAMPLE_CHUNKED =
	"http://api.mediahost.example/2/files/stream?file_signature=YOUR_FILE_SIGNATURE&file_id=2001298092&format=mp4";

    
    public AndroidVideoPlayerFragment() {    
    }

    
    /**
     * Attaches the activity callbacks before the fragment is shown, so parent is set by the time
     * onStart calls setNavVisibility.
     */
    public static AndroidVideoPlayerFragment newInstance(IActivityCallbacks gvCB) {
	final AndroidVideoPlayerFragment f = new AndroidVideoPlayerFragment();
	f.setCallback(gvCB);
	return f;
    }

    @Override
    public void setCallback(IActivityCallbacks gvCB) {
	parent = gvCB;
    }

    
    /**
     * Builds the stream path from the API host, signature and id, always asking for format=mp4;
     * e.g. id 42 and sig "abc" give host +
     * "/2/files/stream?file_signature=abc&file_id=42&format=mp4". It must be called before
     * surfaceCreated, which passes this path to setDataSource.
     */
    public void setVideoInfo(long id, String sig, long fileSize) {
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    _videoPath = SyveRioAndroidUtils.apiHost("http://api.mediahost.example") + "/2/files/stream?file_signature=" + sig + "&file_id=" + id + "&format=mp4";
	}
	
	else {
	    _videoPath = SyveRioAndroidUtils.apiHost("http://api.mediahost.example") + "/2/files/stream?file_signature=" + sig + "&file_id=" + id + "&format=mp4";
	}
    }
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
    }


    /**
     * Closes any preparing or buffering dialog and shows a toast; returning true marks the error
     * as handled, so MediaPlayer does not go on to call a completion listener.
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
      	Log.i(TAG, "Video error: " + what + " " + extra);
	dismissProgressDialog();

      	Toast.makeText
      	    (getActivity(),
      	     getString(R.string.videoFileError),
      	     Toast.LENGTH_LONG).show();

	return true;
    }

    
    /**
     * Preparation has finished, so the preparing spinner is removed and playback starts on the
     * player passed in.
     */
    public void onPrepared(MediaPlayer mp) {
	Log.i(TAG, "onPrepared");
	preparing = false;
	dismissProgressDialog();
	mp.start();
    }


    public void onVideoSizeChanged (MediaPlayer mp, int width, int height) {
	String s = "video player is " + width + " x " + height; 
    }

    
    /**
     * Only buffering start and end change the UI: start replaces any dialog with a percent bar
     * labelled bufferingMsg, and end closes it. Other codes are only logged, and codes not listed
     * log an empty label.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
	String s = "";

	switch (what) {
	case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
	    s = "video lagging"; 
	    break;

        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
	    s = "buffering start";

	    showProgressDialog(bufferingMsg, true);
	    break;    

        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
	    s = "buffering stop";
	    dismissProgressDialog();
	    break;    

        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
	    s = "metadata update"; break;
    
	case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
	    s = "not seekable"; break;

	case MediaPlayer.MEDIA_INFO_UNKNOWN:
	    s = "unknown"; break;
	}
 
	Log.i(TAG, "onInfo: " + s + " (" + extra + ")");
	return false;
    }

    
    /**
     * Pushes the buffered percent into the bar; it has an effect only while a progress dialog is
     * open, such as between BUFFERING_START and BUFFERING_END.
     */
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
	Log.i(TAG, "Buffering: " + percent);
	updateProgressDialog(bufferingMsg, percent);
    }

    
    /**
     * Requested orientation saved in onStart from the current configuration: landscape maps to
     * SCREEN_ORIENTATION_LANDSCAPE, anything else to SCREEN_ORIENTATION_PORTRAIT.
     */
    int oldOrientation;
    int sysAutoRotate = 0;
    /**
     * Set in surfaceCreated from R.string.videoBuffering and used as the buffering dialog text.
     */
    String bufferingMsg;

    @Override
    public void onStart() {
	super.onStart();
    	SyveRioAndroid.mixPanel.track("Start video playback", null);

	// The surface view is looked up in the activity, so the androidplayer layout must already be
	// attached. Registering the callback here makes surfaceCreated start loading once the surface
	// exists.
	_videoView = (SurfaceView) getActivity().findViewById(R.id.surface_view);
	getActivity().getWindow().setFormat(PixelFormat.UNKNOWN);
    	_holder = _videoView.getHolder();
    	_holder.addCallback(this);
    	_holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    	// Created only once and kept across stop and start; after surfaceDestroyed has reset it,
    	// it is reused.
    	if (_mediaPlayer == null)
    	    _mediaPlayer = new MediaPlayer();
	    
	WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
	Display display = wm.getDefaultDisplay();

	oldOrientation = getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
	    ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	// Reset first so that a missing setting leaves auto-rotate treated as off (0).
	sysAutoRotate = 0;
        try {
	    sysAutoRotate = Settings.System.getInt(
		getActivity().getContentResolver(),
                Settings.System.ACCELEROMETER_ROTATION);
	}
	catch (Settings.SettingNotFoundException e) {
	}
		    
	Log.i
	    (TAG, 
	      "o1: " + oldOrientation + 
	      " o2: " + display.getRotation() +
	      " o3: " + display.getOrientation() +
	      " auto: " + sysAutoRotate);

	parent.setNavVisibility(View.INVISIBLE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
	
    @Override
    public View onCreateView
	(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	View mContentView = inflater.inflate
	    (R.layout.androidplayer, container, false);

	return mContentView;
    }
    
    @Override
    public void onPause() {
	super.onPause();

	parent.setNavVisibility(View.VISIBLE);
	dismissProgressDialog();

	// With auto-rotate on, orientation goes back to the sensor; otherwise the value saved in
	// onStart is pinned, e.g. a portrait start returns to PORTRAIT after the forced landscape.
	if (sysAutoRotate != 0)
	    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	else
	    getActivity().setRequestedOrientation(oldOrientation);	
    }

    @Override
    public void onResume() {
	super.onResume();
	parent.setNavVisibility(View.INVISIBLE);	
	// Playback always runs in landscape while the fragment is resumed.
	getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);	
    }
	
    @Override
    public void onStop() {
	super.onStop();
    }

    @Override
    public void onDestroy() {
	super.onDestroy();
	if (_mediaPlayer != null)
	    _mediaPlayer.release();
    }

	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
	super.onConfigurationChanged(newConfig);
    }


    /**
     * Not an override: restores the saved orientation and pops this fragment, but only while it is
     * attached to an activity.
     */
    public void onBackPressed() {
	Log.i(TAG, "Back button pressed");
	if (getActivity() != null) {
	    getActivity().setRequestedOrientation(oldOrientation);
	    getActivity().getFragmentManager().popBackStack();
	}
    }

    
    public void surfaceChanged
	(SurfaceHolder surfaceholder, int format, int width, int height) {
    }

    
    /**
     * Runs each time the surface is created. reset returns the player to idle, so a new data
     * source can be set even after earlier playback; the display, audio stream, listeners and a
     * full wake lock are then attached before loading.
     */
    public void surfaceCreated
	(SurfaceHolder holder) {

	SyveRioAndroid.mContext.getResources();
	    
	_mediaPlayer.reset();	
	_mediaPlayer.setDisplay(holder);
	_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

	_mediaPlayer.setOnErrorListener(this);
	_mediaPlayer.setOnPreparedListener(this);
	_mediaPlayer.setOnInfoListener(this);
	_mediaPlayer.setOnBufferingUpdateListener(this);
	_mediaPlayer.setOnVideoSizeChangedListener(this);
	_mediaPlayer.setWakeMode
	    (SyveRioAndroid.mContext, PowerManager.FULL_WAKE_LOCK);

	try {
	    _mediaPlayer.setDataSource(_videoPath);
	    preparing = true;
	    // Asynchronous, so the UI thread is not blocked; the outcome arrives in onPrepared or
	    // onError.
	    _mediaPlayer.prepareAsync();

	    bufferingMsg = SyveRioAndroid.mContext.
		getResources().getString(R.string.videoBuffering);

	    // An indeterminate spinner (false) covers the preparing phase, and the percent bar
	    // replaces it if buffering starts.
	    showProgressDialog(
		SyveRioAndroid.mContext.
		    getResources().
			getString(R.string.videoPreparing), 
	        false);	    
	}
	    
	catch (IllegalArgumentException iae) {
	    Log.e(TAG, "Invalid arguments");
	    iae.printStackTrace();

	    // Each failure records a "Video exception" event whose error is the message plus a kind
	    // suffix, e.g. "null Illegal Argument" when the message is null, then leaves the player by
	    // popping this fragment.
	    JSONObject params = new JSONObject();
	    try {
		params.put("error", iae.getMessage() + " Illegal Argument");
	    } catch (JSONException e) {
	    }
	    SyveRioAndroid.mixPanel.track("Video exception", params);
	    getActivity().getFragmentManager().popBackStack();
	}
	    
	catch (IllegalStateException ise) {
	    ise.printStackTrace();
	    JSONObject params = new JSONObject();
	    try {
		params.put("error", ise.getMessage() + " Illegal State");
	    } catch (JSONException e) {
	    }
	    SyveRioAndroid.mixPanel.track("Video exception", params);
	    getActivity().getFragmentManager().popBackStack();
	}
	
	catch (IOException ie) {
	    ie.printStackTrace();
	    JSONObject params = new JSONObject();
	    try {
		params.put("error", ie.getMessage() + " IO Exception");
	    } catch (JSONException e) {
	    }
	    SyveRioAndroid.mixPanel.track("Video exception", params);
	    getActivity().getFragmentManager().popBackStack();
	}
    }

    
    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	// The reset drops the surface binding, and surfaceCreated configures everything again when the
	// surface returns.
	if (_mediaPlayer != null)
	    _mediaPlayer.reset();
    }

}
