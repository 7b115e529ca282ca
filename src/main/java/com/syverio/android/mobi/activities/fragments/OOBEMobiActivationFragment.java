/*
 * Collects a ten-character activation code, gives feedback while it is typed, and submits it to
 * SyveRioAndroidUtils.processActivationKey, closing the host activity and opening
 * MobiTransferActivity on success. onCreateView inflates the layout and initView wires every
 * listener. The text watcher and the focus listener both go through updateMobiCodeGuide, which
 * clears the error state with resetView before showing either the success icon or the invalid-code
 * message. The button and the keyboard's Done, Next and Go actions all reach activationCodeClick,
 * which may turn Wi-Fi on through the host before signing in. The error text and the typed code
 * are written to the Bundle in onSaveInstanceState and read back in initView.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.activities.MobiTransferActivity;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MobiCode-related views that prompt user to enter activation code
 */
public class OOBEMobiActivationFragment extends BaseFragment  {
    public static final String TAG = "OOBEMobiActivationFragment";
    Timer timer = null;
    View view;

    private static final int SURVEY_SKIP_ID = 12905;

    View activityRootView;
    LinearLayout circLanding;
    private RelativeLayout ivActivationCode;
    private EditText metMobiCode = null;
    private SyveRioButton btnSetupMobi;

    /**
     * Bundle keys shared by onSaveInstanceState, which writes them, and initView, which reads them
     * back.
     */
    private static String ERROR_MESSAGE = "errorMessage";
    private static String SAVED_INSTANCE_CODE = "savedInstanceCode";
    private SyveRioTextView mtvGuideMobiCode = null;
    private RelativeLayout mrlCodeGuide;
    private ImageView ibMobiSuccess;

    private RelativeLayout rlOobeActivate;

    private TextView mtvHelp;
    /**
     * Code restored from saved state; the text watcher skips validation while the field's text
     * equals it.
     */
    private String codeSavedInstance = "";

    private boolean showSurvey = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        view = inflater.inflate(R.layout.oobe_mobi_activation_frag, container, false);

        // Sent on every view creation, including recreation after rotation.
        SyveRioAndroid.mixPanel.track("oobe activate start", null);
        initView(savedInstanceState);
        return view;
    }

    public void setShowSurvey(boolean value) {
        showSurvey = value;
    }
    public OOBEMobiActivationFragment() {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    public void initView(Bundle savedInstanceState) {



        ivActivationCode = (RelativeLayout) view.findViewById(R.id.iv_activation_code);
        rlOobeActivate = (RelativeLayout) view.findViewById(R.id.rl_oobe_activate);
        // The view with id tv_error is the line that shows the invalid-code message.
        mtvGuideMobiCode = (SyveRioTextView) view.findViewById(R.id.tv_error);

        if (savedInstanceState != null){
            String errorMessage = savedInstanceState.getString(ERROR_MESSAGE);
            // An empty saved message is not applied, so the layout's own text stays in place.
            if (errorMessage != null && errorMessage.length() > 0){
                mtvGuideMobiCode.setText(errorMessage);
            }
            codeSavedInstance = savedInstanceState.getString(SAVED_INSTANCE_CODE);
        }

        metMobiCode = (EditText)view.findViewById(R.id.et_mobi_code);
        mrlCodeGuide = (RelativeLayout)view.findViewById(R.id.rl_code_guide);

        ibMobiSuccess = (ImageView)view.findViewById(R.id.ib_mobi_success);

        mtvHelp = (TextView)view.findViewById(R.id.tv_we_will_help);
        // The anchor is built with a locale segment in the path and string-resource link text, so
        // Html.fromHtml below turns it into a link span.
        String helpURL = "<a href='http://help.example/hc/" + SyveRioAndroidUtils.getLocaleForWebUrl() + "/articles/115000781908-Finding-your-lost-activation-code'>" + getResources().getString(R.string.mobi_sign_contact_syverio) + "</a>";
        // The anchor is substituted into the placeholder of the oobeMobiActivationContact format
        // string.
        String contactTextnUrl = String.format(getResources().getString(R.string.oobeMobiActivationContact), helpURL);
        mtvHelp.setText(Html.fromHtml(contactTextnUrl));
        // Without LinkMovementMethod the link span would display but not respond to taps.
        mtvHelp.setMovementMethod(LinkMovementMethod.getInstance());
        UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
        // Runs after setText so it acts on the spans created just above.
        mUrlUnderlineRemover.stripUnderlines(mtvHelp);
        mtvHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tracks only when the TextView reports a selection, which signals a tap on the
                // link rather than on the plain text around it.
                if (mtvHelp.getSelectionStart() != -1 || mtvHelp.getSelectionEnd() != -1) {
                    JSONObject object = new JSONObject();
                    // A JSONException is ignored, so the event is still sent, without properties
                    // if the put failed.
                    try {
                        object.put("linkdest", "activation help");
                    }
                    catch (JSONException e)
                    {

                    }
                    SyveRioAndroid.mixPanel.track("oobe link", object);
                }
            }
        });
        metMobiCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Re-validating on focus gain makes the message match the current text, for
                // example after the code was restored.
                if(hasFocus) {
                    updateMobiCodeGuide(metMobiCode.getText().toString());
                }
            }
        });
        // Filters run in order: AllCaps uppercases each insertion, then LengthFilter keeps the
        // field at ten characters, the exact length isValidMobiCode requires.
        metMobiCode.setFilters(new InputFilter[] {new AllCaps(), new InputFilter.LengthFilter(10)});
        metMobiCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Restoring the saved text fires this callback with the same string; skipping it
                // keeps resetView from wiping the restored error message. For example, with "ABC"
                // restored, typing a D gives "ABCD", which is validated normally.
                if (!codeSavedInstance.contentEquals(s.toString())) {

                    updateMobiCodeGuide(s.toString());
                }

            }
        });
        metMobiCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int id, KeyEvent keyEvent) {
                boolean handled = false;
                // Done, Next and Go all submit; any other action returns false so the default
                // handling still runs.
                if ((id == EditorInfo.IME_ACTION_DONE) || (id == EditorInfo.IME_ACTION_NEXT) || (id == EditorInfo.IME_ACTION_GO)) {
                    activationCodeClick();
                    handled = true;
                }
                return handled;
            }
        });

        btnSetupMobi = (SyveRioButton)view.findViewById(R.id.btn_setup_mobi);
        btnSetupMobi.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activationCodeClick();
            }
        });


        // Declared final so the anonymous layout listener below can capture it.
        final View activityRootView = view.findViewById(R.id.rl_oobe_mobi_activation);

        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // Layout callbacks can still arrive after the fragment is detached, so
                        // nothing is touched without an activity.
                        if (getActivity() != null) {
                            Rect r = new Rect();
                            activityRootView.getWindowVisibleDisplayFrame(r);

                            // Root height minus visible frame height. For example, 1920 − 1100 =
                            // 820, which is above 100, so the keyboard is taken to be open and the
                            // illustration is hidden. On tablets this check is skipped and the
                            // illustration keeps its visibility.
                            int heightDiff = activityRootView.getRootView().getHeight() - (r.bottom - r.top);

                            if (!SyveRioAndroid.isTablet())
                                if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                                    ivActivationCode.setVisibility(View.GONE);
                                } else {
                                    ivActivationCode.setVisibility(View.VISIBLE);
                                    // Each layout pass with the keyboard closed clears any error
                                    // message and red border.
                                    resetView();
                                }
                        }
                    }
                });
    }

    /**
     * Always hides the check icon and resets the error state first. A valid code then shows the
     * check, hides the guide, shows the activate section and is tracked. An invalid code shows an
     * error only at full length.
     */
    private void updateMobiCodeGuide(String text) {
        if (getActivity() != null) {
            ibMobiSuccess.setVisibility(View.GONE);
            resetView();
            if (isValidMobiCode(text)) {
                IconDrawable id = new IconDrawable(getActivity(), Iconify.IconValue.checkSolidIcon).colorRes(getActivity(), R.color.keenai_teal_lt).actionBarSize();
                ibMobiSuccess.setImageDrawable(id);
                ibMobiSuccess.setVisibility(View.VISIBLE);
                mrlCodeGuide.setVisibility(View.INVISIBLE);
                rlOobeActivate.setVisibility(View.VISIBLE);
                SyveRioAndroid.mixPanel.track("oobe activate valid code", null);
            } else {
                // i is the number of characters still missing. Only i == 0, ten characters that
                // fail validation, shows the error and red border; "ABCD" gives i = 6 and the
                // default branch, and empty text gives 10, both silent.
                int i = 10 - text.length();
                switch(i) {
                    case 10:
                        break;
                    default:
                        // don't show any error.
                        break;

                    case 0:
                        mtvGuideMobiCode.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));
                        SyveRioAndroid.mixPanel.track("oobe activate invalid code", null);
                        metMobiCode.setBackgroundResource(R.drawable.edittext_oobe_error);
                        break;
                }
            }
        }
    }

    private boolean isValidMobiCode(String text) {
        // The length is checked before validateCode, so validateCode only ever sees ten-character
        // strings.
        return (text!= null && (text.length() == 10 && SyveRioAndroidUtils.validateCode(text)));
    }
    /**
     * Sign in anonymous user
     */
    private void signInWithMobiCode(String code) {
        // On success, a non-numeric code from an unregistered user sets media filter 2 in three
        // places: default preferences, the static field and the live media manager if one exists.
        if (SyveRioAndroidUtils.processActivationKey(getActivity(), code)) {
            if (!SyveRioAndroidUtils.isNumeric(code) && SyveRioAndroid.unregistered) {
                SharedPreferences defSharedPreferences = PreferenceManager.getDefaultSharedPreferences(SyveRioAndroid.mContext);
                SharedPreferences.Editor editor = defSharedPreferences.edit();
                editor.putString("MediaFilter",
                        String.valueOf(2));
                SyveRioAndroid.filterMedia = 2;
                // commit() writes synchronously, so the preference is stored before the activity
                // is finished below.
                editor.commit();

                if (SyveRioAndroid.getMediaManager() != null) {
                    SyveRioAndroid.getMediaManager().setFilter(SyveRioAndroid.filterMedia);
                }
            }
            SyveRioAndroid.mixPanel.track("oobe activate complete", null);
            // finish() only schedules teardown, so getActivity() and startActivity still work on
            // the following lines.
            getActivity().finish();
            Intent intent = new Intent(getActivity(), MobiTransferActivity.class);
            startActivity(intent);
        } else {
            // display invalid code
            mtvGuideMobiCode.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));
        }
    }

    private void activationCodeClick() {
        // Assumes the host is a BaseActivity. Wi-Fi is enabled if off, and sign-in proceeds
        // immediately without waiting for a connection.
        if (!((BaseActivity)getActivity()).isMyWifiEnabled()) {
            ((BaseActivity)getActivity()).enableMyWiFi(true);
        }

        signInWithMobiCode(metMobiCode.getText().toString());
    }


    @Override
    public void onPause() {

        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * Shared by updateMobiCodeGuide and the keyboard listener to return the field to its normal,
     * error-free look.
     */
    private void resetView() {
        mtvGuideMobiCode.setText("");
        metMobiCode.setBackgroundResource(R.drawable.edittext_rounded_corners);
    }

    /**
     * Copies the inserted range into a char array and returns it uppercased. Returning a non-null
     * value replaces the inserted text, so any spans on the source are dropped.
     */
    public static class AllCaps implements InputFilter
    {
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            // For a deletion start equals end, so an empty string is returned and the deletion
            // goes through unchanged.
            char[] v = new char[end - start];
            TextUtils.getChars(source, start, end, v, 0);
            return new String(v).toUpperCase();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // Null checks cover a save that happens before initView has looked up the views.
        if (mtvGuideMobiCode != null) {
            savedInstanceState.putString(ERROR_MESSAGE, mtvGuideMobiCode.getText().toString());

        }
        if (metMobiCode != null) {
            savedInstanceState.putString(SAVED_INSTANCE_CODE, metMobiCode.getText().toString());

        }
        super.onSaveInstanceState(savedInstanceState);

    }

}
