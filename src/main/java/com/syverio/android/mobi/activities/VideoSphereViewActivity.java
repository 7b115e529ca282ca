/*
 * Plays the video named by an ACTION_VIEW intent's data URI on a VideoSphereView, with a seek bar,
 * a position/duration status line and a panel of controller buttons. onCreate sets the layout,
 * then calls setup to load the video and register the player and touch listeners, then binds the
 * seek bar, the status text and the controller buttons. Once the player is prepared, a Timer posts
 * updateStatusText to the UI thread at a fixed rate. The isPaused flag tracks whether playback is
 * stopped for any reason, while pausedByUser keeps only the user's choice, so lifecycle resumes
 * and rotation restores do not override it. The screen orientation is locked while the activity is
 * resumed and unlocked when it pauses.
 */
package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.syverio.android.mobi.R;
import com.velralio.view360.lib.VideoSphereView;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class VideoSphereViewActivity extends Activity
{
	public static final String TAG = VideoSphereViewActivity.class.getSimpleName();

	/**
	 * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState; both methods must use
	 * the same keys.
	 */
	private static final String STATE_IS_PAUSED = "isPaused";
	private static final String STATE_PROGRESS_TIME = "progressTime";
	private static final String STATE_VIDEO_DURATION = "videoDuration";
	private VideoSphereView mGLSurfaceView;
	private SensorManager mSensorManager;
	private Sensor mSensor;

	/**
	 * True whenever playback is stopped, whether by the user or by onPause; updateStatusText does
	 * nothing while it is true, so the text and seek bar freeze.
	 */
	private boolean isPaused = false;
	/**
	 * Set only by togglePause, a user seek and the state restore; onResume resumes playback only
	 * when this is false, so a user pause survives leaving and returning.
	 */
	private boolean pausedByUser = false;
	private SeekBar seekBar;
	private TextView statusText;

	private Timer updateTimer;

	private GestureDetector tapDetector;

	/**
	 * Cached hour/minute/second split of the duration; updateStatusText rebuilds it when totalMin
	 * is null or the duration changes.
	 */
	Long totalDuration;
	Long totalHours;
	Long totalMin;
	Long totalSecs;

	/**
	 * The layout must be set before setup, because setup looks up the sphere view in it; setup
	 * throws IllegalArgumentException unless the intent is ACTION_VIEW with a data URI.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_spheremovie);

		setup(getIntent());
		seekBar = (SeekBar) findViewById(R.id.seek_bar);
		seekBar.setOnSeekBarChangeListener(new SeekBarListener());
		statusText = (TextView) findViewById(R.id.status_text);

		setupControllerUI();

		updateTimer = new Timer();

		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
	}

	/**
	 * Handle state of view upon device rotation
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		// pausedByUser is saved rather than isPaused, because isPaused is also true after a
		// lifecycle pause and would pause a video the user left playing.
		long progressTime = mGLSurfaceView.getCurrentPosition();
		savedInstanceState.putLong(STATE_PROGRESS_TIME, progressTime);
		savedInstanceState.putLong(STATE_VIDEO_DURATION, mGLSurfaceView.getDuration());
		savedInstanceState.putBoolean(STATE_IS_PAUSED, pausedByUser);
		super.onSaveInstanceState(savedInstanceState);
	}

	/**
	 * Restore state of view upon device rotation
	 */
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);

		// The saved duration also sets the seek bar maximum; both long values are cast to int for
		// the player and the seek bar.
		long progressTime = savedInstanceState.getLong(STATE_PROGRESS_TIME);
		totalDuration = savedInstanceState.getLong(STATE_VIDEO_DURATION);
		mGLSurfaceView.seekTo((int) progressTime);
		seekBar.setMax((int) savedInstanceState.getLong(STATE_VIDEO_DURATION));

		seekBar.setProgress((int) progressTime);

		// Both flags take the saved user choice so that the next onResume follows it.
		isPaused = savedInstanceState.getBoolean(STATE_IS_PAUSED);
		pausedByUser = isPaused;
		if (isPaused)
		{
			mGLSurfaceView.pause();
		}
		else
		{
			mGLSurfaceView.resume();
		}

	}

	/**
	 * Validates the intent, loads the URI into the sphere view at the display's pixel size and
	 * wires player and touch callbacks; it throws if there is no usable file.
	 */
	private void setup(Intent intent)
	{
		if (!Intent.ACTION_VIEW.equals(intent.getAction()))
		{
			throw new IllegalArgumentException("Must have file!");
		}
		Log.i(TAG, "ACTION_VIEW Intent received");
		Uri fileUri = intent.getData();
		if (fileUri == null)
		{
			Log.w(TAG, "No data uri specified. Use \"-d /path/filename\".");
		}
		else
		{
			Log.i(TAG, "Using file " + fileUri.toString());
		}
		if (fileUri == null)
		{
			throw new IllegalArgumentException("File missing from intent!");
		}
		mGLSurfaceView = (VideoSphereView) findViewById(R.id.glSurfaceView);
		final DisplayMetrics metrics = getResources().getDisplayMetrics();
		mGLSurfaceView.initialize(fileUri.toString(), metrics.widthPixels, metrics.heightPixels);

		mGLSurfaceView.setDefaultCameraRotate(0, 0, 0);
		mGLSurfaceView.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			@Override
			public void onPrepared(MediaPlayer mp)
			{
				// Preparation finished.
				Log.i(TAG, "Sucessfully loaded video " + mGLSurfaceView.getDuration());
				// The seek bar maximum equals the player duration, so the seek bar's progress uses
				// the same units that onProgressChanged passes straight to seekTo.
				seekBar.setMax(Math.round(mGLSurfaceView.getDuration()));
				updateStatusText();
				// The TimerTask runs on the Timer's own thread, so it hands each update to the UI
				// thread; the first run comes after 100 ms, then one runs every 77 ms.
				updateTimer.scheduleAtFixedRate(new TimerTask()
				{
					@Override
					public void run()
					{
						VideoSphereViewActivity.this.runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{
								updateStatusText();
							}
						});
					}
				}, 100, 77);

			}
		});
		mGLSurfaceView.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{

			@Override
			public void onCompletion(MediaPlayer mp)
			{
				// Rewinding and resuming on completion makes the video play again from the start.
				mGLSurfaceView.seekTo(0);
				mGLSurfaceView.resume();
			}
		});
		mGLSurfaceView.setOnInfoListener(new MediaPlayer.OnInfoListener()
		{

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra)
			{
				// Returning false means no info event is handled here.
				return false;
			}
		});

		// Any touch down stops auto-rotation, and a single tap also toggles pause; every callback
		// returns false, so this detector consumes no event.
		tapDetector = new GestureDetector(this, new GestureDetector.OnGestureListener()
		{

			@Override
			public boolean onDown(MotionEvent e)
			{
				mGLSurfaceView.stopAutoRotation();
				return false;
			}

			@Override
			public void onShowPress(MotionEvent e)
			{
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				mGLSurfaceView.stopAutoRotation();
				togglePause();
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
			{
				return false;
			}

			@Override
			public void onLongPress(MotionEvent e)
			{
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				return false;
			}
		});
		mGLSurfaceView.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Every touch on the sphere view passes through the gesture detector.
				return tapDetector.onTouchEvent(event);
			}
		});
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		// Orientation stays fixed while in the foreground; playback resumes only if the user had
		// not paused it.
		lockOrientation();
		if (!pausedByUser)
		{
			mGLSurfaceView.resume();
			isPaused = false;
		}
		updateStatusText();
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Always pauses, and setting isPaused stops the timer's status updates from touching the
		// text and seek bar.
		mGLSurfaceView.pause();
		isPaused = true;
		unlockOrientation();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Cancelling the timer stops further UI updates being posted after destruction.
		if (updateTimer != null)
		{
			updateTimer.cancel();
		}

		if (mGLSurfaceView != null)
		{
			mGLSurfaceView.finalize();
		}
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();

		mGLSurfaceView.onPause();
	}

	/**
	 * Flips playback and records the new state as the user's choice, then refreshes the text;
	 * updateStatusText skips the refresh when the result is paused.
	 */
	private void togglePause()
	{
		if (isPaused)
		{
			mGLSurfaceView.resume();
		}
		else
		{
			mGLSurfaceView.pause();
		}
		isPaused = !isPaused;
		pausedByUser = isPaused;
		updateStatusText();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Toggle the visibility of the controller panel
		LinearLayout controller = (LinearLayout) findViewById(R.id.include_sphere_controller);
		// Each ACTION_UP that reaches the activity switches the controller panel between VISIBLE
		// and GONE; returns false.
		if (controller != null && event.getAction() == MotionEvent.ACTION_UP)
		{
			int visibility = controller.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE;
			controller.setVisibility(visibility);
		}

		return false;
	}

	/**
	 * Same VISIBLE/GONE toggle of the controller panel, without the null check.
	 */
	public void onControlButtonClick(View v)
	{
		LinearLayout controller = (LinearLayout) findViewById(R.id.include_sphere_controller);
		if (controller.getVisibility() == View.VISIBLE)
		{
			controller.setVisibility(View.GONE);
		}
		else
		{
			controller.setVisibility(View.VISIBLE);
		}

	}

	public void setupControllerUI()
	{
		ToggleButton autoRotateButton = (ToggleButton) findViewById(R.id.btn_autorotation);
		// setChecked is called before the listener is attached, so the initial state does not
		// trigger the handler.
		autoRotateButton.setChecked(false);

		autoRotateButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Only unchecking acts: it stops auto-rotation.
				if (!isChecked)
				{
					mGLSurfaceView.stopAutoRotation();
				}
			}
		});

		// Auto-rotation starts with -0.25f whatever the toggle state is.
		mGLSurfaceView.startAutoRotationByRadian(-0.25f);

		ToggleButton touchButton = (ToggleButton) findViewById(R.id.btn_touch);
		touchButton.setChecked(false);
		touchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Touch control of the sphere follows the toggle's checked state.
				mGLSurfaceView.setEnableTouch(isChecked);
			}
		});

		Button photoLaunchButton = (Button) findViewById(R.id.btn_photolaunch);
		photoLaunchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		Button movieLaunchButton = (Button) findViewById(R.id.btn_movielaunch);
		movieLaunchButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
			}
		});

		Button resetCameraButton = (Button) findViewById(R.id.btn_reset);
		resetCameraButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mGLSurfaceView.resetCamera();
			}
		});
	}

	/**
	 * Only user drags seek; the setProgress calls in updateStatusText arrive with fromUser false,
	 * so they do not seek back into the player.
	 */
	private class SeekBarListener implements SeekBar.OnSeekBarChangeListener
	{
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
		{
			if (fromUser)
			{
				// A user seek also resumes playback and clears both pause flags.
				mGLSurfaceView.seekTo(progress);
				mGLSurfaceView.resume();
				isPaused = false;
				pausedByUser = false;
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar)
		{
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar)
		{
		}
	}

	private void updateStatusText()
	{
		updateStatusText(null);
	}

	/**
	 * Formats the position (or newProgress when given) and the duration into the status text and
	 * moves the seek bar; it does nothing while paused.
	 */
	private void updateStatusText(Integer newProgress)
	{
		if (!isPaused)
		{
			long curPos = mGLSurfaceView.getCurrentPosition();
			long duration = mGLSurfaceView.getDuration();

			if (newProgress != null)
			{
				curPos = newProgress;
			}

			// The totalMin null check comes first, so totalDuration is never unboxed while still
			// null.
			if (totalMin == null || totalDuration != duration)
			{
				totalDuration = duration;
				// Days are split off and dropped; for example 3725000 ms gives 0 days, 1 hour,
				// 125000 ms left, then 2 minutes and 5 seconds.
				long days = TimeUnit.MILLISECONDS.toDays(duration);
				duration -= TimeUnit.DAYS.toMillis(days);
				totalHours = TimeUnit.MILLISECONDS.toHours(duration);

				duration -= TimeUnit.HOURS.toMillis(totalHours);
				totalMin = TimeUnit.MILLISECONDS.toMinutes(duration);

				duration -= TimeUnit.MINUTES.toMillis(totalMin);
				totalSecs = TimeUnit.MILLISECONDS.toSeconds(duration);
			}
			// The same split for the current position, e.g. 65000 ms gives 0 h, 1 min, 5 s.
			long days = TimeUnit.MILLISECONDS.toDays(curPos);
			curPos -= TimeUnit.DAYS.toMillis(days);
			long hours = TimeUnit.MILLISECONDS.toHours(curPos);

			curPos -= TimeUnit.HOURS.toMillis(hours);
			long minutes = TimeUnit.MILLISECONDS.toMinutes(curPos);

			curPos -= TimeUnit.MINUTES.toMillis(minutes);
			long seconds = TimeUnit.MILLISECONDS.toSeconds(curPos);

			// The format follows the hours of the current position or the total. For example,
			// 125000 ms gives 2 min 5 s, shown as "2:05" after the slash.
			if (hours > 0 || totalHours > 0)
			{

				statusText.setText(String.format(Locale.getDefault() ,"%d:%02d:%02d / %d:%02d:%02d",
						hours, minutes, seconds,
						totalHours, totalMin, totalSecs));

			}
			else
			{
				statusText.setText(String.format(Locale.getDefault() ,"%d:%02d / %d:%02d",
						minutes, seconds,
						totalMin, totalSecs));

			}

			// curPos was reduced by the split above, so it is read again for the seek bar.
			curPos = mGLSurfaceView.getCurrentPosition();
			if (newProgress != null)
			{
				curPos = newProgress;
			}
			seekBar.setProgress(Math.round(curPos));
		}
	}

	/**
	 * Fixes the requested orientation to the one the display currently has.
	 */
	@SuppressLint("NewApi")
	protected void lockOrientation()
	{
		Display display = getWindowManager().getDefaultDisplay();
		int rotation = display.getRotation();

		Point outSize = new Point();
		display.getSize(outSize);

		int height = outSize.y;
		int width = outSize.x;

		int currentOrientation;
		// The rotation alone cannot tell portrait from landscape on every device, so the
		// width/height comparison picks the orientation; for example ROTATION_90 with width 1920
		// and height 1080 gives LANDSCAPE, and with the sizes swapped, REVERSE_PORTRAIT.
		switch (rotation)
		{
			case Surface.ROTATION_0:
				currentOrientation = height > width ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_90:
				currentOrientation = width > height ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
			case Surface.ROTATION_180:
				currentOrientation = height > width ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_270:
				currentOrientation = width > height ? ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
						: ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			// Unknown rotation values are treated like ROTATION_0.
			default:
				currentOrientation = height > width ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
						: ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
		}

		setRequestedOrientation(currentOrientation);
	}

	protected void unlockOrientation()
	{
		// UNSPECIFIED hands the orientation choice back to the system; onPause calls this.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
}
