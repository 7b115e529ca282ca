/*
 * Binds a status container and its text view to the transfer state callbacks that getListener
 * hands out. Each state callback writes its message to the text view and marks the status as
 * shown, while idle clears the text and hides the container. A connected callback shows a long
 * toast about a new session, but only once some session has completed.
 */
package com.syverio.android.mobi.domain;

import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.SyveRioTextView;

public class MobiStatusView {
    ViewGroup mobiStatusView;
    SyveRioTextView mobiStatusText;
    boolean mobiStatusShow = false;
    /**
     * Set only by complete and never cleared, so it stays true for this object's lifetime.
     */
    boolean showNewStarts = false;
    /**
     * Bound to the main looper, so the posted toast runs on the main thread.
     */
    Handler handler;

    public MobiStatusView(ViewGroup statusView, SyveRioTextView statusTextView) {
        mobiStatusText = statusTextView;
        mobiStatusView = statusView;
        handler = new Handler(SyveRioAndroid.mContext.getMainLooper());
    }

    public boolean showStatus() {
        return false;
    }

    public SyveRioTextView getStatusTextView() {
        return mobiStatusText;
    }

    public ViewGroup getStatusViewRoot() {
        return mobiStatusView;
    }


    public MobiTransferManager.MobiStatusListener getListener() {
        return mobiStatusListener;
    }

    public void hide() {
        mobiStatusView.setVisibility(View.GONE);
    }

    public void show() {
        mobiStatusView.setVisibility(View.VISIBLE);
    }

    /**
     * Text and visibility are changed directly here, so these callbacks must be invoked on the
     * thread that owns the views; only the toast is posted through the handler.
     */
    private MobiTransferManager.MobiStatusListener mobiStatusListener = new MobiTransferManager.MobiStatusListener() {

        public void receiving(String message, int queueCount, int sleepTimer) {
            mobiStatusText.setText(message);
            mobiStatusShow = true;
        }

        public void searching(String message, int queueCount, int sleepTimer) {
            mobiStatusText.setText(message);
            mobiStatusShow = true;
        }

        public void connected(String message) {
            mobiStatusText.setText(message);
            mobiStatusShow = true;
            if (showNewStarts) {
                handler.post(new Runnable() {
                    public void run() {
                        Toast.makeText(SyveRioAndroid.mContext, SyveRioAndroid.mContext.getString(R.string.notifyStartingNewSession), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        public void complete(String message, int queueCount, int sleepTimer) {
            mobiStatusText.setText(message);
            mobiStatusShow = true;
            showNewStarts = true;
        }

        public void idle() {
            mobiStatusText.setText("");
            mobiStatusView.setVisibility(View.GONE);
            mobiStatusShow = false;
        }

        public void rxWaiting(String message, int queueCount, int sleepTimer) {
            mobiStatusText.setText(message);
            mobiStatusShow = true;
        }

    };
}
