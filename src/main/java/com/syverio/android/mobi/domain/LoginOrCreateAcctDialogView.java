/*
 * Builds and shows a non-cancelable Dialog whose title and message come from string resources,
 * with two buttons. The primary button closes the dialog and then opens LoginActivity: in
 * create-account mode when the user is unregistered, or in login mode when a registered user is
 * not logged in. The secondary button only closes it. isVisible and dismiss act on whatever dialog
 * the last handleDialog call created.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.LoginActivity;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;

public class LoginOrCreateAcctDialogView {

	private static final String TAG = "LoginOrCreateAcctDialogView";

    /** The Activity. */
    protected Activity mActivity;

    /** The dialog box. */
    protected Dialog dialog;

    /**
     * Constructor.
     * @param activity the activity.
     */
    public LoginOrCreateAcctDialogView(final Activity activity) {
        mActivity = activity;
    }

    /**
     * isVisible.
     * @return true if visible, else false.
     */
    public boolean isVisible() {
        // False before handleDialog has ever created a dialog.
        return dialog == null ? false : dialog.isShowing();
    }

    /** dismisses the dialog box. */
    public void dismiss() {
    	// Does nothing before handleDialog has created a dialog.
    	if (dialog != null) {
    		dialog.dismiss();
    	}
    }

    /**
     * Each call builds a new Dialog and overwrites the field, so isVisible and dismiss then refer
     * only to the newest one.
     */
    public void handleDialog() {

        // With no activity nothing is shown and the dialog field is left as it was.
        if (mActivity == null) {
            return;
        }

        dialog = new Dialog(mActivity, android.R.style.Theme_Dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.mystery_alert_dialog);
        // Neither an outside touch nor the back key closes it, so only the two buttons can.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
		SyveRioTextView dialogTitle=(SyveRioTextView) dialog.findViewById(R.id.navtitle);
		dialogTitle.setText(mActivity.getResources().getString(R.string.albumShareSignUp));
        SyveRioTextView dialogText = (SyveRioTextView) dialog.findViewById(R.id.msg1);
        SyveRioTextView dialogText2 = (SyveRioTextView) dialog.findViewById(R.id.msg2);
        // The second message line is hidden, leaving only msg1 visible.
        dialogText2.setVisibility(View.GONE);
        dialogText.setText(mActivity.getResources().getString(R.string.albumShareNoaccount));
        SyveRioButton primaryBtn = (SyveRioButton) dialog.findViewById(R.id.primaryBtn);
        SyveRioButton secondaryBtn = (SyveRioButton) dialog.findViewById(R.id.secondaryBtn);
        primaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The dialog closes before any navigation starts.
                dismiss();
                // The unregistered check comes first. CLEAR_TOP makes an existing LoginActivity in
                // the task come forward with the activities above it closed.
                if(SyveRioAndroid.unregistered) {
                	Intent intent= new Intent(mActivity, LoginActivity.class);
                	intent.putExtra("show_create_account_only", true);
                	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                	mActivity.startActivity(intent);
                }
                else {
                	// A registered user who is already logged in only sees the dialog close.
                	if(!SyveRioAndroid.isLoginUser()) {
			            Intent intent = new Intent(mActivity, LoginActivity.class);
			            intent.putExtra("show_login_only", true);
			            mActivity.startActivity(intent);
                	}
                }
            }
        });

        secondaryBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
        dialog.show();
    }
}
