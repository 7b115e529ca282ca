/*
 * Plays a video URL from the launching intent full screen, in a VideoView with a MediaController.
 * onCreate sets up the window and restores the saved position. onStart registers this activity as
 * the prepared, completion and error listener, seeks and starts playback, and shows a preparing
 * dialog that onPrepared or onError dismisses. onPause records the position and releases the
 * shared GUI lock, which onResume takes again. onDestroy stops playback, and the back key finishes
 * the activity from both the controller and the activity.
 */
package com.syverio.android.mobi.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class AndroidVideoPlayerActivity extends BaseActivity
    implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener
{
    public static final String TAG = "AndroidVideoPlayer";
    
    /**
     * Bundle keys for the saved playback state.
     */
    public static final String VIDEO_POSITION = "video_position";
    public static final String VIDEO_RESUME_TIME = "video_resumetime";
    
    public static final int QUALITY_LOW  = 1;
    public static final int QUALITY_HIGH = 2;
    
    private View _rootView;
    private VideoView _videoView;
    private MediaController _mediaController;
    private String _videoPath;
    /**
     * Playback position in milliseconds, taken in onPause and saved with the instance state so a
     * recreated activity seeks back to it.
     */
    private int _videoPosition;
    /**
     * Starts at 20000 on a fresh launch and falls back to Long.MAX_VALUE when restored without a
     * stored value.
     */
    private long _videoResumeTime;
    private int bufferPercentage = 0;
    String bufferingMsg;
    int sysAutoRotate = 0;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.androidplayer);
        
        _rootView = findViewById(R.id.player_root);
        // These layout flags exist only from API 16, so older devices get just the fullscreen
        // window flag below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            _rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        winParams.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        win.setAttributes(winParams);

        // Remove the window background
        win.setBackgroundDrawable(null);


        if (savedInstanceState != null) {
            _videoPosition = savedInstanceState.getInt(VIDEO_POSITION, 0);
            _videoResumeTime = savedInstanceState.getLong(VIDEO_RESUME_TIME, Long.MAX_VALUE);
        } else {
            _videoPosition = 0;
            _videoResumeTime = 20000L;
        }
            
    }
    
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        Log.i(TAG, "Video error: " + what + " " + extra);
        dismissProgressDialog();

        // With the same unknown error, extra 404 picks the connection message and any other extra
        // picks the file message; other error types close nothing. Returning true marks the error
        // handled.
        if ((what == MediaPlayer.MEDIA_ERROR_UNKNOWN) && (extra == 404)) {
            Toast.makeText(this, getString(R.string.videoConnectionError), Toast.LENGTH_LONG).show();
            finish();         
        } else if (what == MediaPlayer.MEDIA_ERROR_UNKNOWN) {
            Toast.makeText(this, getString(R.string.videoFileError), Toast.LENGTH_LONG).show();
            finish();
        }

        return true;
    }
    
    @Override
    public void onCompletion(MediaPlayer mp)
    {
        Log.i(TAG, "Video completed playing");
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        Log.i(TAG, "onPrepared");
        dismissProgressDialog();
    }
    
    /**
     * Shows the buffering dialog while buffering and hides it when buffering ends. Other codes are
     * only logged, and false reports the info as not handled.
     */
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        String info = "";
        
        switch (what) {
        case MediaPlayer.MEDIA_INFO_BUFFERING_END:
            info = "buffering stop";
            dismissProgressDialog();
            break;
        case MediaPlayer.MEDIA_INFO_BUFFERING_START:
            info = "buffering start";
            showProgressDialog(bufferingMsg, true);
            break;
        case MediaPlayer.MEDIA_INFO_METADATA_UPDATE:
            info = "metadata update";
            break;
        case MediaPlayer.MEDIA_INFO_NOT_SEEKABLE:
            info = "not seekable";
            break;
        case MediaPlayer.MEDIA_INFO_UNKNOWN:
            info = "unknown";
            break;
        case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
            info = "video lagging";
            break;
        }
        
        Log.i(TAG, "onInfo: " + info + " (" + extra + ")");
        
        return false;
    }
    
    @SuppressWarnings("deprecation")
	public void updateProgressDialog(int percent) {
    	bufferPercentage = percent;
    	if (progDialog != null) {
    		progDialog.setProgress(percent);
    	}	
    }
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        Log.i(TAG, "Buffering: " + percent);
        updateProgressDialog(percent);
    }
    @Override
    public void onStart()
    {
        super.onStart();        
        long   id = getIntent().getLongExtra("id", -1);
        String sig = getIntent().getStringExtra("signature");
        long   size = getIntent().getLongExtra("size", 0);
        
        _videoPath = getIntent().getStringExtra("url");
        // Without a url extra nothing is set up and the activity closes.
        if (_videoPath == null) {
            finish();
            return;
        }
        
        // Analytics event; a JSON failure only leaves the property out.
        JSONObject props = new JSONObject();
        try {
            props.put("type", "embedded viewer");
        } catch (JSONException e) {}
        SyveRioAndroid.mixPanel.track("Play video", props);
        
        _videoView = (VideoView) findViewById(R.id.surface_view);
        _videoView.setOnPreparedListener(this);
        _videoView.setOnCompletionListener(this);
        _videoView.setOnErrorListener(this);
        _videoView.setVideoURI(Uri.parse(_videoPath));
        // Seeks only for a saved position greater than zero, so a fresh launch starts from the
        // beginning.
        if (_videoPosition > 0) {
            _videoView.seekTo(_videoPosition);
        }
        
        // Back pressed while the controller has the key events closes the host activity instead of
        // going to the controller's default handling.
        _mediaController = new MediaController(this) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (getContext() != null) {
                        ((Activity)getContext()).finish();
                        return true;
                    }
                }
                return super.dispatchKeyEvent(event);
            }
        };        
        _videoView.setMediaController(_mediaController);
        _videoView.requestFocus();
        _videoView.start();
        
        // Shown after start is requested; onPrepared, or onError on failure, dismisses it.
        showProgressDialog(SyveRioAndroid.mContext.getResources().getString(R.string.videoPreparing), false);
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(VIDEO_POSITION, _videoPosition);    
        savedInstanceState.putLong(VIDEO_RESUME_TIME, _videoResumeTime);
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
       super.onConfigurationChanged(newConfig);
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        dismissProgressDialog();
        
        // Pausing first means the stored position is where playback stopped.
        _videoView.pause();
        _videoPosition = _videoView.getCurrentPosition();
        
        // Taken again in onResume only if not already held, so each resume takes the lock at most
        // once and each pause releases it.
        if (SyveRioAndroid.guiLock.isHeldByCurrentThread()) {
            SyveRioAndroid.guiLock.unlock();
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();

        if (!SyveRioAndroid.guiLock.isHeldByCurrentThread()) {
            SyveRioAndroid.guiLock.lock();
        }
        _videoView.start();
    }

    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Null when onStart closed the activity before creating the view.
        if (_videoView != null) {
            _videoView.stopPlayback();
        }
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        String s = "onKeyDown "+keyCode+ " event "+ event.toString();
        boolean retval = false;
        // Other keys return false and are left unhandled here.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            finish();
            retval = true;
        }
        return retval;
    }

}
