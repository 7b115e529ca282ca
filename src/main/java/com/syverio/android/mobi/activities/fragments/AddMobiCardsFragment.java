/*
 * Activation screen where the user types a card code. The screen keeps the activate button off
 * until the code passes isValidMobiCode. A TextWatcher sends each edit, upper-cased, to
 * updateMobiCodeGuide, which either enables the button and hides the keyboard or disables it and
 * shows guidance based on how many characters are still missing. The click handler hands the raw
 * field text to CardHelper.signInWithMobiCode. On success it resets a preference flag, clears the
 * field, starts MobiTransferActivity and finishes the host activity.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.MobiTransferActivity;
import com.syverio.android.mobi.components.ClearEditText;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

public class AddMobiCardsFragment extends PreferenceFragment implements View.OnClickListener {

    public static final String TAG = "AddMobiCardsFrag";
    
    private CardHelper mCardHelper;
    static int modicodeLength = 10;
    Activity activity = null;
    View view;    
    private SyveRioButton mBtnActivate;
    private SyveRioTextView mTvLearnMore;
    private ClearEditText mEditTextActivationCode;
    private TextView mobiGuide;
    private IMobiProCallbacks mMobiProCallbacks;
    private Device mSelectedDevice;


    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        view = inflater.inflate(R.layout.activate_mobi_card, container, false);
        activity = getActivity();

        // init disables the activate button; only updateMobiCodeGuide enables it, and only for a
        // valid code.
        init();
        setHasOptionsMenu( true );

        if (activity != null) {
            String title = activity.getResources().getString(R.string.settings_show_mobi_cards);
            ActionBar actionbar = activity.getActionBar();
            if (actionbar != null) {
                activity.getActionBar().setTitle(title);
                activity.getActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        SyveRioAndroid.mixPanel.track("Card Activate Start", null);

        // The watcher checks the upper-cased text, but onClick submits the field's raw text.
        mEditTextActivationCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This also fires when onClick clears the field; the empty code gives remains 10,
                // which shows the starting guide and disables the button.
                updateMobiCodeGuide(s.toString().toUpperCase());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        
        return view;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        if (activity == null) {
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement IMobiProCallbacks, or attaching throws a ClassCastException.
            mMobiProCallbacks = (IMobiProCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement onViewSelected");
        }
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        switch( id ) {

            case R.id.btnActivateMobi:
                mCardHelper = new CardHelper();
                String code = mEditTextActivationCode.getEditableText().toString();
                // When the sign-in returns false, nothing else happens here and the screen stays
                // as it is.
                boolean added = CardHelper.signInWithMobiCode(activity, code);
                if (added) {
                    // finish and go back to MobiTransfer
                    SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit = prefs.edit();
                    // Each successful activation resets the mobi_reported flag to false in the
                    // "syverio" preferences.
                    edit.putBoolean("com.syverio.android.mobi.mobi_reported", false);
                    edit.apply();

                    // Clearing the field triggers the TextWatcher again, which disables the
                    // button.
                    mEditTextActivationCode.setText("");
                    
                    Intent intent = new Intent(this.getActivity(), MobiTransferActivity.class);
                    startActivity(intent);
                    // getActivity can be null if the fragment is already detached, so finish is
                    // called only when it is present.
                    if (getActivity() != null) {
                        getActivity().finish();
                    }    
                }
                break;

            default:
                break;
        }
    }

    private void init() {
        mBtnActivate = (SyveRioButton) view.findViewById(R.id.btnActivateMobi);
        mBtnActivate.setEnabled(false);
        mEditTextActivationCode = (ClearEditText) view.findViewById(R.id.etActivationCode);
        boolean buffaloBuild = SyveRioAndroid.buffaloBuild;
        mobiGuide = (TextView) view.findViewById(R.id.mobi_guide);

        mBtnActivate.setOnClickListener(this);
    }

    /**
     * The guide text is chosen by how many of the 10 characters are still missing. For example,
     * "ABC" gives remains 7, the remaining-digits message formatted with 7; 9 characters give 1,
     * the one-digit message; 10 characters that fail validation give 0, the invalid-code message
     * and the exclamation icon.
     */
    private void updateMobiCodeGuide(String code) {
        if (isValidMobiCode(code)) {
            mobiGuide.setText("");
            mBtnActivate.setEnabled(true);
            mEditTextActivationCode.addCheckedButton();
            SyveRioAndroid.mixPanel.track("Card Activate Valid Code", null);
            
            // The keyboard is hidden as soon as a valid code is complete, since no more typing is
            // needed.
            closeKeyboard();
        } else {
            mBtnActivate.setEnabled(false);
            int remains = 10 - code.length();
            switch (remains) {
                case 10:
                    mobiGuide.setText(getResources().getString(R.string.activationGuide));
                    break;
                case 1:
                    mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
                    break;
                case 0:
                    mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));
                    mEditTextActivationCode.handleExclamationButton();
                    SyveRioAndroid.mixPanel.track("Card Activate Invalid Code", null);
                    break;
                default:
                    mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_digits, remains));
            }
        }
    }

    /**
     * A code is valid only when it is non-null, exactly 10 characters, and passes
     * SyveRioAndroidUtils.validateCode.
     */
    private boolean isValidMobiCode(String code) {
        return code != null && code.length() == 10 && SyveRioAndroidUtils.validateCode(code);
    }
    
    private void closeKeyboard() {
        if (getActivity() != null) {
            // Uses the code field's window token, so it hides the keyboard opened for that field.
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(mEditTextActivationCode.getWindowToken(), 0);
        }
    }   
    
    private String replaceColon(String mac) {
        return mac.toLowerCase().replaceAll("-", ":");
    }   

    @Override
    public boolean onOptionsItemSelected (MenuItem menuItem) {
        Log.i(TAG, "onOptionsItemSelected");
        boolean success = false;
        long id = menuItem.getItemId();
        if ( android.R.id.home == id ) {
            // Returns true for Up whether or not an activity exists, and hides the keyboard after
            // going back.
            success = true;
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
            closeKeyboard();
        }
        return success;
    }    
}
