/*
 * Base fragment holding the activity callback, view fade helpers, default navigation hooks and two
 * dialog slots: a full-screen wait spinner and a progress dialog. Each show method first dismisses
 * the dialog already in its slot, so at most one per slot is open, and nothing is shown while the
 * fragment has no activity. Subclasses call the show, update and dismiss methods from their own
 * callbacks; the video player, for example, drives the progress slot from buffering events.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.components.ProgressDialogHelper;

import java.util.ArrayList;
import java.util.List;

public class BaseFragment extends Fragment implements INavigationInterface {
	private static final String TAG = "BaseFragment";
	
	public static final int UI_SHOW_WAIT_DIALOG = 1;
	public static final int UI_DISMISS_WAIT_DIALOG = 2;
	public static final int UI_UPDATE_WAIT_DIALOG = 3;
	public static final int UI_SHOW_PROGRESS_DIALOG = 4;
	public static final int UI_DISMISS_PROGRESS_DIALOG = 5;
	public static final int UI_UPDATE_PROGRESS_DIALOG = 6;
	public static final int UI_NO_SERVER_ACCESS = 7;

	/**
	 * Activity callback interface; null until setCallback is called.
	 */
	protected IActivityCallbacks parent;
	protected String source;

	public void setSource(String src) { source = src; }

	@Override
	public String toString() { return "BaseFragment"; }

	@Override
	public void onActivityCreated(Bundle savedInstanceBundle) {
		super.onActivityCreated(savedInstanceBundle);
	}

	public void setCallback(IActivityCallbacks efCB) {
		parent = efCB;
	}
	
    protected void stopAnimation(List<View> listOfViews){
	for (View view : listOfViews) {
	    if (view != null) {
		view.clearAnimation();
	    }
	}
    }

    protected void fadeIn(List<View> listOfViews){
	doFade(R.anim.fade_in, listOfViews);
    }

    protected void fadeOut(List<View> listOfViews){
	doFade(R.anim.fade_out, listOfViews);
    }

    /**
     * Toggles each non-null view: one currently shown becomes GONE and a hidden one becomes
     * VISIBLE, then the same loaded animation starts on it. isShown also checks ancestors, so a
     * visible view under a hidden parent counts as hidden and is set VISIBLE.
     */
    private void doFade(int animationResource, List<View> listOfViews){
	Animation anim = AnimationUtils.loadAnimation(getActivity(), animationResource);	
	for (View view : listOfViews) {
	    if (view != null) {
		view.setVisibility(view.isShown() ?
				   View.GONE : View.VISIBLE);
		view.startAnimation(anim);
	    }
	}
    }

	/**
	 * Returns a new empty list, so a plain fragment adds no action buttons.
	 */
	public List<Integer> getActionButtons() {
		return new ArrayList<Integer>();
	}
   
	public boolean onActionListener(int buttonId)
	{
	    return false; // don't accept it
	}

	/**
	 * keyEvent listener.  Override to intercept request
	 * @param keyCode
	 * 
	 * @param event
	 * @return true to swallow event request. false will keep event going.
	 */
	public boolean onKeyDown (int keyCode, android.view.KeyEvent event)
	{
		return false; // don't swallow the event
	}
	
	
	protected CenteredProgressDialog waitDialog; // a.k.a full screen spinner
	protected ProgressDialog progressDialog; // a.k.a transfer progress
	
	
	// Dialog handling
	public void showWaitDialog() {	
		showWaitDialog(false);
	}	
	
	public void showWaitDialog(boolean cancelable) {	
		dismissWaitDialog();
		if (getActivity() != null) {
			waitDialog = CenteredProgressDialog.show(getActivity(), null, null, true, cancelable);
		}
	}	
	
	/**
	 * Same as showWaitDialog(boolean), but with a message and never cancelable.
	 */
	public void showWaitDialog(String message) {
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
		}
		if (getActivity() != null) {
			waitDialog = CenteredProgressDialog.show(getActivity(), null, message, true, false);
		}
	}
	
	/**
	 * Returns true only if a wait dialog was open and has now been closed.
	 */
	public boolean dismissWaitDialog() {
		boolean result = false;
		if (waitDialog != null) {
			waitDialog.dismiss();
			waitDialog = null;
			result = true;
		}
		return result;
	}

	
	/**
	 * When determinate is true, shows a cancelable bar starting at 0 that updateProgressDialog can
	 * advance; when false, shows an indeterminate spinner.
	 */
	public void showProgressDialog(String message, boolean determinate) {
		dismissProgressDialog();
		if (getActivity() != null) {
				if (determinate)
					progressDialog = ProgressDialogHelper.showCancelableProgressBarWithMessage(getActivity(), message, 0);
				else
					progressDialog = ProgressDialogHelper.showSpinnerWithMessage(getActivity(), null, message);					
		}
	}
	
	/**
	 * Does nothing when no progress dialog is open; a null progress changes only the message.
	 */
	public void updateProgressDialog(String message, Integer progress) {
		if (progressDialog != null) {
			progressDialog.setMessage(message);
			if (progress != null) progressDialog.setProgress(progress);
		}
	}
	
	public void dismissProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the field makes repeated calls do nothing, and lets updateProgressDialog
			// skip the closed dialog.
			progressDialog = null;
		}
	}		
}
