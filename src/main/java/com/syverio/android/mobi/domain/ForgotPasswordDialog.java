/*
 * Shows a password-reset dialog that prefills the last saved login email, checks what the user
 * enters, and asks the hosting activity to send a reset. The constructor builds the view and wires
 * both the keyboard action and the primary button to the same check-then-send path. sendPassword
 * passes this dialog as the listener, so the server's answer comes back through onAuthResponse.
 * That method either shows an error in the shared error view or dismisses the dialog.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.IAuthResponseListener;

import fi.bralanor.api.SyveRioApiError;

public class ForgotPasswordDialog extends BaseCircDialog implements IAuthResponseListener {
    public static final String TAG = "ForgotPasswordDialog";

    Context _context;

    private String userLoginEmail;

    private SyveRioTextView mtv_Error;

	public ForgotPasswordDialog(Context context, int theme) {
		super(context, 0);
        _context = context;

        setContentView(R.layout.circ_dialog_gen);
        // A missing "saved_login" entry in the private "syverio" preferences gives no prefill, so
        // the field shows only its hint.
        SharedPreferences userPrefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        String savedEmail = userPrefs.getString("saved_login","");

        LayoutInflater li = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content;

        // The flag picks one of two content layouts. Both must contain an etName field, and the
        // subheading handling below follows the same flag.
        if (SyveRioAndroidConstants.NEW_OOBE_FLOW) {
            content = li.inflate(R.layout.oobe_forgot_password, null);
        } else {
            content = li.inflate(R.layout.change_name, null);
        }
        ViewGroup contentView = (ViewGroup)findViewById(R.id.content);
        contentView.addView(content);

        TextView tv = (TextView)findViewById(R.id.navtitle);

        mtv_Error = (SyveRioTextView)findViewById(R.id.error);
        // The error view is shown from the start, and later failures only change its text.
        mtv_Error.setVisibility(View.VISIBLE);

        tv.setText(_context.getResources().getString(R.string.accountForgotPW));

        TextView subHeading = (TextView)content.findViewById(R.id.subHeading);
        if (SyveRioAndroidConstants.NEW_OOBE_FLOW) {
            subHeading.setText(_context.getResources().getString(R.string.oobeForgotPasswordText));
        } else {
            subHeading.setVisibility(View.GONE);
        }

        final EditText etName = (EditText)content.findViewById(R.id.etName);
        if (etName != null) {
            etName.setHint(_context.getResources().getString(R.string.MobileLoginScreenEnterEmailHint));

            if (savedEmail.length() > 0) {
                etName.setText(savedEmail);
            }
        }
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {

                // show the soft keyboard as soon as the field gets focus
                if (hasFocus) {
                    Window w = getWindow();
                    if (w != null) {
                        w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            }
        });

		etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView arg0, int actionId,
					KeyEvent arg2) {
				// The action is handled only on key-down or when the keyboard sends no event, so a
				// hardware Enter that produces both down and up events sends once. The listed
				// actions cover plain Enter, Done, Next and Go.
				if ((arg2 == null || arg2.getAction() == KeyEvent.ACTION_DOWN) &&
						(actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT || actionId == EditorInfo.IME_ACTION_GO)) {

                    if (!SyveRioAndroidUtils.isEmailValid(etName.getText().toString())) {
                        mtv_Error.setText(_context.getResources().getString(R.string.MobileInvalidEmailAddress));
                        mtv_Error.setVisibility(View.VISIBLE);
                    } else {
					    sendPassword(etName.getText().toString());
                    }
				}
				// Returning true consumes every editor action, including ones that fail the check
				// above, so focus never moves on from the field by itself.
				return true;			
			}
		});

        // The button repeats the editor's check, so both entry points follow one rule: an invalid
        // address shows the message and sends nothing.
        Button button = (Button)findViewById(R.id.primaryBtn);
        button.setText(_context.getResources().getString(R.string.resetPassword));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!SyveRioAndroidUtils.isEmailValid(etName.getText().toString())) {
                    mtv_Error.setText(_context.getResources().getString(R.string.MobileInvalidEmailAddress));
                    mtv_Error.setVisibility(View.VISIBLE);
                } else {
                    sendPassword(etName.getText().toString());
                }
            }
        });
        // The secondary button closes the dialog without any request.
        Button button1 = (Button)findViewById(R.id.secondaryBtn);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
	}
	
	private void sendPassword(String userEmail) {
        SyveRioAndroid.mixPanel.track("Request password", null);

        ((BaseActivity)_context).requestPassword(userEmail, this);
	}

    @Override
    public void onAuthSuccess() {

    }

    @Override
    public void onAuthResponse(SyveRioApiError error) {
        // Only an error object with a positive code counts as failure, and the dialog stays open.
        // For example, code 404 shows the user-not-found text and code 500 shows the
        // server-offline text. A null error or a code of zero or below closes the dialog.
        if (error != null && error.getErrorCode() > 0 && _context != null) {
            Log.i(TAG, error.getErrorMessage());
            switch (error.getErrorCode()) {
                case 404:
                    mtv_Error.setText(_context.getResources().getString(R.string.userNotFoundError));
                    break;
                default:
                    mtv_Error.setText(_context.getResources().getString(R.string.serverOffline));
            }
        } else {
            dismiss();
        }
    }

}
