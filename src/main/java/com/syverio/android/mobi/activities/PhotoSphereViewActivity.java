/*
 * Shows one 360-degree photo whose location arrives in the launching intent's MEDIA_PATH extra,
 * loaded either from the network or from a local file. onCreate finds the progress views, then
 * setup picks the loading path. Network loads report progress to a bar and finish in a callback,
 * while local files load at once. The loadCompleted flag is shared by both paths and gates whether
 * onResume and onPause reach the sphere view, and onDestroy releases the view. setupControllerUI
 * wires an optional control strip, most of which it hides.
 */
package com.syverio.android.mobi.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.syverio.android.mobi.R;
import com.velralio.view360.lib.InitializeCompleteListener;
import com.velralio.view360.lib.PhotoSphereView;

import java.io.File;

public class PhotoSphereViewActivity extends Activity {

	public static final String TAG = PhotoSphereViewActivity.class.getSimpleName();
	/**
	 * Intent extra keys; setup reads MEDIA_PATH and parses its value as a URI string.
	 */
	public static final String MEDIA_ITEM_ID = "mediaItemId";
	public static final String MEDIA_PATH = "mediaPath";

	private PhotoSphereView mGLSurfaceView;
	private ProgressBar progressBar;
	private ViewGroup progressLayout;
	/**
	 * Becomes true only once the sphere view has been given an image; until then lifecycle calls
	 * are not forwarded to the view.
	 */
	private boolean loadCompleted = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// setup layout
		setContentView(R.layout.activity_spherephoto);

		progressBar = (ProgressBar) findViewById(R.id.loading_photo_progress_bar);
		progressLayout = (ViewGroup) findViewById(R.id.progressLayout);

		setup(getIntent());
	}

	/**
	 * Reads the extra, then chooses remote or local loading by the string's prefix; each failure
	 * path shows a toast and finishes the activity.
	 */
	private void setup(Intent intent) {

		String mediaPath = intent.getStringExtra(MEDIA_PATH);

		if (mediaPath == null) {
			Toast.makeText(this, getString(R.string.invalid360Photo), Toast.LENGTH_LONG).show();
			finish();
		} else {

			Uri fileUri = Uri.parse(mediaPath);

			if (fileUri == null) {
				Toast.makeText(this, getString(R.string.invalid360Photo), Toast.LENGTH_LONG).show();
				finish();
			}

			final String mediaPathLog = "mediaPath URI=" + mediaPath;
			final File file = new File(fileUri.getPath());

			// setup camera
			mGLSurfaceView = (PhotoSphereView) findViewById(R.id.glSurfaceView);

			// Both loaders receive half of each screen dimension, e.g. a 1080 by 1920 display
			// passes 540 and 960.
			DisplayMetrics display = getResources().getDisplayMetrics();

			// load photo, either from the network or from a local file
			if (mediaPath.startsWith("http")) {
				// Any string starting with "http", including "https", takes this branch; the bar
				// is reset to 0 and the overlay stays visible until onComplete hides it.
				try {
					progressBar.setProgress(0);
					progressBar.setVisibility(View.VISIBLE);
					progressLayout.setVisibility(View.VISIBLE);

					mGLSurfaceView.initializeRemoteFile(mediaPath, display.widthPixels / 2, display.heightPixels / 2, new InitializeCompleteListener() {

						@Override
						public void onProgress(int percentComplete) {
							// The reported percentage is passed straight to the bar.
							progressBar.setProgress(percentComplete);
						}

						@Override
						public void onComplete() {
							// Center
							mGLSurfaceView.setDefaultCameraRotate(0f, 0f, 0f);
							// For remote images the flag is set only here, so a pause or resume
							// before the download ends is not passed to the view.
							loadCompleted = true;

							// Views may only be changed on the UI thread; runOnUiThread runs the
							// block at once when already there and posts it otherwise.
							PhotoSphereViewActivity.this.runOnUiThread(new Runnable() {
								public void run() {
									progressBar.setVisibility(View.GONE);
									progressLayout.setVisibility(View.GONE);
								}
							});
						}
					});

				} catch (Exception e) {
					// Any exception thrown while starting the remote load ends the activity with
					// the loading-error toast.
					e.printStackTrace();
					Toast.makeText(this, getString(R.string.errorLoading360photo), Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// Local loads report no progress, so the overlay is hidden before the existence
				// check.
				progressBar.setVisibility(View.GONE);
				progressLayout.setVisibility(View.GONE);

				if (!file.exists()) {
					Toast.makeText(this, "Failed to open the file", Toast.LENGTH_LONG).show();
					finish();
				} else {
					// The local initialize takes no listener, so the camera is centred and the
					// flag set right after it returns.
					mGLSurfaceView.initialize(fileUri.getPath(), display.widthPixels / 2, display.heightPixels / 2);
					// Center
					mGLSurfaceView.setDefaultCameraRotate(0f, 0f, 0f);
					loadCompleted = true;
				}
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (loadCompleted) {
			mGLSurfaceView.onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (loadCompleted) {
			mGLSurfaceView.onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The view is released whenever it was looked up, even if loading never completed; content
		// is stopped before the view is closed.
		if (mGLSurfaceView != null) {
			mGLSurfaceView.stopContent();
			mGLSurfaceView.close();
		}
	}

	// ------------------------------------------------------
	// Touch

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false reports activity-level touch events as not handled.
		return false;
	}

	// ------------------------------------------------------
	// UI

	public void onControlButtonClick(View view) {
	}

	/**
	 * Hides the controller container and most of its buttons, then attaches handlers that act on
	 * the sphere view.
	 */
	public void setupControllerUI() {

		// ----------------------------
		// controller

		LinearLayout controller = (LinearLayout) findViewById(R.id.include_sphere_controller);
		controller.setVisibility(View.GONE);

		// ----------------------------
		// btn_autorotation
		ToggleButton autoRotateBtn = (ToggleButton) findViewById(R.id.btn_autorotation);
		autoRotateBtn.setVisibility(View.GONE);
		autoRotateBtn.setChecked(false);
		autoRotateBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					// Checking the toggle starts automatic rotation with 1.25 passed as the radian
					// argument; unchecking stops it.
					mGLSurfaceView.startAutoRotationByRadian(1.25f);
				} else {
					mGLSurfaceView.stopAutoRotation();
				}
			}
		});

		// ----------------------------
		// btn_touch
		ToggleButton enableTouchBtn = (ToggleButton) findViewById(R.id.btn_touch);
		enableTouchBtn.setVisibility(View.GONE);
		enableTouchBtn.setChecked(false);
		enableTouchBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Touch input on the view follows the toggle's checked state.
				mGLSurfaceView.setEnableTouch(isChecked);
			}
		});

		// ----------------------------
		// btn_photolaunch
		Button photoLaunchBtn = (Button) findViewById(R.id.btn_photolaunch);
		photoLaunchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Starts a fresh instance of this activity with no extras and finishes the current
				// one.
				Intent intent = new Intent(getApplicationContext(), PhotoSphereViewActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// ----------------------------
		// btn_movielaunch
		Button movieLaunchBtn = (Button) findViewById(R.id.btn_movielaunch);
		movieLaunchBtn.setVisibility(View.GONE);
		movieLaunchBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(getApplicationContext(), VideoSphereViewActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// ----------------------------
		// btn_reset
		Button resetBtn = (Button) findViewById(R.id.btn_reset);
		resetBtn.setVisibility(View.GONE);
		resetBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Returns the sphere camera to its reset orientation.
				mGLSurfaceView.resetCamera();
			}
		});
	}
}
