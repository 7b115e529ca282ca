/*
 * Fetches stream info for a media item on a background thread and then, back on the UI thread,
 * either reports an error to the listener or launches the video player activity. fetchAndPlayback
 * stores the activity and item and starts a FetchFileInfo thread. Its run calls doInBackground off
 * the UI thread and posts onPostExecute through runOnUiThread. cancel sets that thread's terminate
 * flag, so the posted step reports error -1 instead of starting playback.
 */
package com.syverio.android.mobi.utils;

import android.app.Activity;
import android.content.Intent;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.activities.AndroidVideoPlayerActivity;
import com.syverio.android.mobi.domain.MediaItem;

import fi.bralanor.api.domain.CloudFileMeta;
import fi.bralanor.api.services.IFilesService;

public class MoviePlayback {
    public static final String TAG = "MoviePlayback";
    
    MediaItem mi;
    Activity activity;
    FetchFileInfo fetchTask;
    PlaybackListener listener;
    
    public interface PlaybackListener {
        public void onError(int errno, String errmsg);
        public void onPlay(String streamURL);
    }
    
    public MoviePlayback(PlaybackListener li) {
        listener = li;
    }

    
    public boolean fetchAndPlayback(MediaItem mi, Activity act) {
        activity = act;
        this.mi = mi;
        fetchTask = new FetchFileInfo();
        fetchTask.mediaItem = mi;
        fetchTask.start();
        return true;
    }

    /**
     * cancel works on the thread created by fetchAndPlayback, so it must be called after that
     * method.
     */
    public void cancel() {
        fetchTask.terminate();
        fetchTask.interrupt();
    }
    
    class FetchFileInfo extends Thread {
        public MediaItem mediaItem;
        CloudFileMeta response;
        
        boolean terminate = false;
        public void terminate() {terminate = true;}
        
        protected boolean doInBackground() {
            boolean success = false;
            
            SyveRioAndroid syverioApp = (SyveRioAndroid)SyveRioAndroid.mContext;
            IFilesService fs = syverioApp.getApiService().getFilesService();
            fi.bralanor.commons.media.MediaItem libraryItem = 
                SyveRioAndroid.getMediaLibrary().getMediaItem(mediaItem.getSignature());
            
            // Only library ids at or above 2000000000 trigger the file-service request. Below
            // that, success stays false and response stays null, and onPostExecute then starts the
            // player without a url extra. The test reads the library item's id, while the request
            // uses mediaItem's id.
            if (libraryItem.getId() >= 2000000000L) {
                response = fs.getFile(mediaItem.getId());
                if (response.hasError()) {
                    int errorCode = response.getError().getErrorCode();
                    String msg = "playMovie error: " + errorCode + " "
                        + response.getError().getErrorMessage();
                    // Example: 404 gives 404/100 == 4 and is not 403, so it counts as success and
                    // playback goes ahead. 403 marks the account as expired and stays a failure,
                    // and a 500 is also a failure; both failures are then reported to the
                    // listener.
                    if (errorCode / 100 == 4 && errorCode != 403) {
                        success = true;
                    }
                    else if (errorCode == 403) {
                        syverioApp.accountExpired();
                    }
                }
                else {
                    success = true;
                }
            }
            
            return success;
        }     
        
        protected void onPostExecute(boolean success) {
            // Once the activity is destroyed, neither the listener nor startActivity is called.
            if (!activity.isDestroyed()) {
                if (terminate) {
                    if (listener != null)
                        listener.onError(-1, null);
                    return;
                }
                
                if (!success && response != null && response.hasError()) {
                    if (listener != null)
                        listener.onError(response.getError().getErrorCode(), 
                            response.getError().getErrorMessage());
                    String msg = 
                        "Error(" + response.getError().getErrorCode() + "): " + 
                        response.getError().getErrorMessage();
                    return;
                }

                Intent i = new Intent(activity, AndroidVideoPlayerActivity.class);
                i.putExtra("id", mediaItem.getId());
                i.putExtra("size", 0L);
                i.putExtra("sig", mediaItem.getSignature());
                // The url extra holds the S480 stream and is added only when a request was
                // actually made.
                if (response != null)
                    i.putExtra("url", response.videos.getStream(CloudFileMeta.StreamSize.S480));
                activity.startActivity(i);
            }
            
       }
        
        @Override
        public void run () {
            final boolean success = doInBackground();
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {onPostExecute(success);}
            });
        }
    }

}
