/*
 * Shows a 360-degree panorama for one media item. onCreate and onNewIntent both pass the intent to
 * handleIntent. It closes the activity on a missing or unknown media item id, then reads the path
 * and input type, cancels any earlier loader and starts ImageLoaderTask. The task opens the image
 * over HTTP or through a document provider, decodes it on a background thread and passes the
 * bitmap to the panorama widget, retrying once after running out of memory. The shared progress
 * dialog field ipd is cleared by whichever of pause, widget callback, post-execute or cancel runs
 * first, and each checks it for null first.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.provider.DocumentFile;
import android.util.Log;
import android.util.Pair;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.google.vr.sdk.widgets.pano.VrPanoramaEventListener;
import com.google.vr.sdk.widgets.pano.VrPanoramaView;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ProviderFile;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Vr360PanoActivity extends BaseActivity {
  private static final String TAG = Vr360PanoActivity.class.getSimpleName();
  private VrPanoramaView panoWidgetView;
  private ImageLoaderTask backgroundImageLoaderTask;
  /**
   * Set true by the widget's success callback and false by its error callback; it is not reset
   * when a new intent starts another load.
   */
  public boolean loadImageSuccessful;
  /**
   * One Options instance is reused for every intent: handleIntent overwrites its inputType before
   * each load and the task reads it back out of the pair.
   */
  private VrPanoramaView.Options panoOptions = new VrPanoramaView.Options();
  private MediaItem mMediaItem;

  public static final String MEDIA_ITEM_ID = "mediaItemId";
  public static final String MEDIA_PATH = "mediaPath";
  private Uri fileUri;

  CenteredProgressDialog ipd;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.vr360pano);
    panoWidgetView = (VrPanoramaView) findViewById(R.id.pano_view);
    panoWidgetView.setEventListener(new ActivityEventListener());
    panoWidgetView.setInfoButtonEnabled(false);

    handleIntent(getIntent());
  }

  @Override
  protected void onStop() {
    super.onStop();
    unlockOrientation();
  }

  @Override
  protected void onNewIntent(Intent intent) {
    Log.i(TAG,String.valueOf(hashCode()) + ".onNewIntent()");
    setIntent(intent);
    handleIntent(intent);
  }

  private void handleIntent(Intent intent) {
    // An intent without this extra also yields -1, so it closes the activity just like an explicit
    // -1.
    Long mediaItemId = intent.getLongExtra(Vr360PanoActivity.MEDIA_ITEM_ID, -1);

    if (mediaItemId == -1) {
      finish();
      return;
    }

    MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

    mMediaItem = mediaLib.getMediaItem(mediaItemId);

    if (mMediaItem == null) {
      finish();
      return;
    }

    String mediaPath = intent.getStringExtra(MEDIA_PATH);
    String uri = "mediaPath URI=" + mediaPath;

    // Uses the mono input type when the intent has no "inputType" extra.
    panoOptions.inputType = intent.getIntExtra("inputType", VrPanoramaView.Options.TYPE_MONO);

    if (backgroundImageLoaderTask != null) {
      // Cancel any task from a previous intent sent to this activity.
      backgroundImageLoaderTask.cancel(true);
    }
    backgroundImageLoaderTask = new ImageLoaderTask();

    // The prefix test also matches "https"; only these network paths get a progress dialog, while
    // provider URIs load without one.
    if (mediaPath.startsWith("http"))
      ipd = CenteredProgressDialog.show(this, null, null, true, true);


    backgroundImageLoaderTask.execute(Pair.create(mediaPath, panoOptions));
  }

  @Override
  protected void onPause() {
    panoWidgetView.pauseRendering();
    super.onPause();
    // Dismissing here keeps the dialog from staying up while the activity is paused; the later
    // callbacks then see null and skip it.
    if(ipd != null) {
      ipd.dismiss();
      ipd = null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    lockOrientation();
    panoWidgetView.resumeRendering();
  }

  @Override
  protected void onDestroy() {
    panoWidgetView.shutdown();
    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so only the dialog
    // is cleared and no failure toast appears.
    if (backgroundImageLoaderTask != null) {
      backgroundImageLoaderTask.cancel(true);
    }
    super.onDestroy();
  }

  /**
   * Listener to capture the state of the loading of the VR photo
   */
  private class ActivityEventListener extends VrPanoramaEventListener {
    @Override
    public void onLoadSuccess() {
      // Runs when the widget finishes loading the bitmap handed to it by ImageLoaderTask, which is
      // after the task itself has returned true.
      loadImageSuccessful = true;

      if(ipd != null) {
        ipd.dismiss();
        ipd = null;
      }


    }

    @Override
    public void onLoadError(String errorMessage) {
      if(ipd != null) {
        ipd.dismiss();
        ipd = null;
      }
      loadImageSuccessful = false;
      Context context = getApplicationContext();
      Resources res = context.getResources();
      // Unlike the task's own failure toast, this one appends the widget's error message to the
      // shared error text.
      Toast.makeText(Vr360PanoActivity.this, res.getString(R.string.errorLoading360photo) + ": " + errorMessage, Toast.LENGTH_LONG)
              .show();
      Log.e(TAG, "Error loading pano: " + errorMessage);
    }
  }

  /**
   * Takes a single (path, options) pair and reports whether a bitmap was opened and handed to the
   * widget; false makes onPostExecute show an error toast.
   */
  class ImageLoaderTask extends AsyncTask<Pair<String, VrPanoramaView.Options>, Void, Boolean> {
    /**
     * Opens the image from a provider file or over HTTP in the background and hands it to the pano widget.
     */
    @Override
    protected Boolean doInBackground(Pair<String, VrPanoramaView.Options>... fileInformation) {
      // Only the first pair is read; handleIntent always passes exactly one.
      String mediaPath = fileInformation[0].first;
      InputStream is = null;
      HttpURLConnection conn = null;
      AndroidFile mf = null;
      VrPanoramaView.Options panoOptions;

      try {
        String debugStr = "ImageLoaderTask mediaPath: " + mediaPath;

        // Same prefix test as handleIntent, so a path that showed the dialog is also fetched over
        // HTTP.
        if (mediaPath.startsWith("http")) {
          // Is this a http file
          URL url = new URL(mediaPath);
          conn = (HttpURLConnection) url.openConnection();
          conn.connect();
          is = conn.getInputStream();
        } else {
          // Any path not starting with "http" is parsed as a document URI; a null ProviderFile
          // ends the task with false.
          DocumentFile df = DocumentFile.fromSingleUri(SyveRioAndroid.mContext, Uri.parse(mediaPath));
          mf = ProviderFile.getInstance(SyveRioAndroid.mContext, df);

          if (mf != null)
            is = mf.openInputStream();
          else
            return false;
        }

        panoOptions = fileInformation[0].second;

      } catch (IOException e) {
        e.printStackTrace();
        Log.e(TAG, "Could not load file: " + e);
        if (conn != null)
          conn.disconnect();
        return false;
      }

      try {
        // Decoding runs on the background thread; an OutOfMemoryError here leads to the single
        // retry below.
        panoWidgetView.loadImageFromBitmap(BitmapFactory.decodeStream(is), panoOptions);

        // The finally block closes the stream again, so this early close only frees it before
        // returning.
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            Log.e(TAG, "Could not close input stream: " + e);
          }
        }
      } catch (OutOfMemoryError e) {
        // We try reclaiming any free memory and if that fails we return false.
        Log.e(TAG, "Out of memory!");
        System.gc();
        System.gc();
        try {
          if (is != null)
            is.close();
          // The first stream is consumed, so the retry decodes from a freshly opened one.
          if (conn != null) {
            conn.disconnect();
            // For HTTP a new connection is opened; getInputStream connects it implicitly. The
            // provider branch reopens through mf, which cannot be null here because a null mf
            // returned false earlier.
            conn = (HttpURLConnection) new URL(mediaPath).openConnection();
            is = conn.getInputStream();
          } else {
            is = mf.openInputStream();
          }
          panoWidgetView.loadImageFromBitmap(BitmapFactory.decodeStream(is), panoOptions);
        } catch (OutOfMemoryError e2){
          e2.printStackTrace();
          return false;
        } catch (IOException e2) {
          Log.e(TAG, "Could not load file: " + e2);
          return false;
        }
      } finally {
        if (is != null) {
          try {
            is.close();
          } catch (IOException e) {
            Log.e(TAG, "Could not close input stream: " + e);
          }
        }
        // Disconnects whichever connection is current, including the one opened for the retry.
        if (conn != null)
          conn.disconnect();
      }
      return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
      super.onPostExecute(result);
      if(ipd != null) {
        ipd.dismiss();
        ipd = null;
      }
      // A false result shows only the generic error text.
      if (!result) {
        Toast.makeText(Vr360PanoActivity.this, getString(R.string.errorLoading360photo), Toast.LENGTH_LONG).show();
      }
    }

    @Override
    protected void onCancelled(Boolean result) {
      // Clears the dialog when handleIntent or onDestroy cancelled the task.
      super.onCancelled(result);
      if(ipd != null) {
        ipd.dismiss();
        ipd = null;
      }
    }
  }
}
