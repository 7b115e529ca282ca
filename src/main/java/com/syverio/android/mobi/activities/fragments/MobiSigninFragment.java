/*
 * Lets the user type a ten-character activation code and submit it. Input passes through an
 * uppercase filter and a ten-character limit, and each edit or focus gain runs
 * updateMobiCodeGuide, which swaps between a check icon with a visible activate button and a
 * hidden button. The activate button or a Done, Next or Go keyboard action calls
 * activationCodeClick. That method turns Wi-Fi on if it is off, then calls signInWithMobiCode,
 * which either finishes the host and opens MobiTransferActivity or shows the invalid-code text.
 * onAttach must run first, because the guide and sign-in steps use mActivity.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.activities.MobiTransferActivity;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.Timer;

public class MobiSigninFragment extends BaseFragment {
    public static final String TAG = "MobiSigninFragment";
	View view, activityRootView;
	Activity mActivity;
	public BaseCircDialog dialog = null;
	private TextView mtvHelp;
	Timer timer = null;
	LinearLayout circLanding;

	private EditText metMobiCode = null;
	private Button mbtActivateCode;
	private SyveRioTextView mtvGuideMobiCode = null;
	private ILoginCallbacks listenerLogin;
	private ImageView ivBg;
	private RelativeLayout mrlCodeGuide, tvMobiGuidelayout;
	private RelativeLayout rlCodeGuide;
	private ImageView ibMobiSuccess, imvValidityMsg;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.mobi_sigin_frag, container, false);
		// Records a start event each time the view is created, so returning to this screen counts
		// again.
		SyveRioAndroid.mixPanel.track("OOBE Activate Start", null);
		initView();

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mActivity = activity;
			// A host that is not an ILoginCallbacks fails here at attach time, and the exception
			// is rethrown with the host's name in the message.
			listenerLogin = (ILoginCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ "must implement OnLoginSelectedListener or OnCreateAccountListener");
		}
	}

	public void initView() {
		ivBg = (ImageView) view.findViewById(R.id.iv_bg);
		mtvGuideMobiCode = (SyveRioTextView) view.findViewById(R.id.tv_mobi_guide);
		metMobiCode = (EditText) view.findViewById(R.id.et_mobi_code);

		imvValidityMsg = (ImageView) view.findViewById(R.id.imv_validity_msg);
		tvMobiGuidelayout = (RelativeLayout) view.findViewById(R.id.tv_mobi_guide_layout);

		mrlCodeGuide = (RelativeLayout) view.findViewById(R.id.rl_code_guide);
		ibMobiSuccess = (ImageView) view.findViewById(R.id.ib_mobi_success);
		mbtActivateCode = (Button) view.findViewById(R.id.bt_activate_code);
		mtvHelp = (TextView) view.findViewById(R.id.tv_we_will_help);
		// The link's path includes the locale segment from getLocaleForWebUrl, and the anchor text
		// is a localized string, so the text and the page follow the device language.
		String helpURL = "<a href='http://help.vendor.example/hc/" +
				SyveRioAndroidUtils.getLocaleForWebUrl() + "/articles/115000781908-Finding-your-lost-activation-code" + "'>"
				+ getResources()
				.getString(R.string.mobi_sign_contact_syverio) + "</a>";
		String s1 = "Help Url : " + helpURL;
		mtvHelp.setText(Html.fromHtml(helpURL));
		// Without LinkMovementMethod the anchor from Html.fromHtml would display but taps would
		// not open it.
		mtvHelp.setMovementMethod(LinkMovementMethod.getInstance());
		UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
		mUrlUnderlineRemover.stripUnderlines(mtvHelp);
		// Re-running the guide when focus returns keeps the icon and button in step with text that
		// was entered earlier.
		metMobiCode
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) {
							updateMobiCodeGuide(metMobiCode.getText().toString());
						}
					}
				});
		// Filters run in array order, so inserted text is uppercased before the length cap. Typing
		// "ab" inserts "AB", and an eleventh character is rejected. The returned String is plain
		// text, so any spans on pasted input are dropped.
		metMobiCode.setFilters(new InputFilter[]{
				new InputFilter() {
					public CharSequence filter(CharSequence src, int start,
											   int end, Spanned dst, int dstart, int dend) {
						char[] chars = new char[end - start];
						TextUtils.getChars(src, start, end, chars, 0);

						return new String(chars).toUpperCase();
					}
				}
				, new InputFilter.LengthFilter(10)
		});
		metMobiCode.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				// Runs on every change, including deletions, so removing one character from a
				// valid code hides the activate button again.
				updateMobiCodeGuide(s.toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		metMobiCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Any of these three actions submits the text even when the code has not passed
				// isValidMobiCode. Returning true for every action stops the keyboard's default
				// handling, such as moving focus.
				if (actionId == EditorInfo.IME_ACTION_DONE ||
						actionId == EditorInfo.IME_ACTION_NEXT ||
						actionId == EditorInfo.IME_ACTION_GO)
				{
					activationCodeClick();
				}
				return true;
			}
		});

		mbtActivateCode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activationCodeClick();
			}
		});
	}

	/**
	 * Does nothing until the fragment is attached. It resets the success icon and guide layout
	 * first, so each call starts from a hidden state.
	 */
	private void updateMobiCodeGuide(String mobiCode) {
		if (mActivity != null) {
			ibMobiSuccess.setVisibility(View.GONE);
			tvMobiGuidelayout.setVisibility(View.INVISIBLE);
			if (isValidMobiCode(mobiCode)) {
				mtvGuideMobiCode.setText("");
				IconDrawable itemImage = new IconDrawable(mActivity,
						Iconify.IconValue.checkSolidIcon).colorRes(mActivity,
						R.color.mh_orange).actionBarSize();
				ibMobiSuccess.setImageDrawable(itemImage);
				ibMobiSuccess.setVisibility(View.VISIBLE);
				mrlCodeGuide.setVisibility(View.GONE);
				mbtActivateCode.setVisibility(View.VISIBLE);
				SyveRioAndroid.mixPanel
						.track("OOBE Activate Valid Code", null);
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(metMobiCode.getWindowToken(), 0);
			}else {
				int lenght = mobiCode.length();
				// Only a length of exactly ten reaches case 0, which shows the invalid message and
				// a caution icon. For "ABC" the value is 7, the default branch runs and no message
				// is shown while the user is still typing.
				switch (10 - lenght) {
					case 0:
						mtvGuideMobiCode.setText(getResources().getString(
								R.string.signin_scrn_mobi_invalid_code));
						/*visible text*/
						tvMobiGuidelayout.setVisibility(View.VISIBLE);

						IconDrawable itemImage = new IconDrawable(mActivity,
								Iconify.IconValue.cautionIcon).colorRes(mActivity,
								R.color.mh_orange).actionBarSize();
						imvValidityMsg.setImageDrawable(itemImage);
						imvValidityMsg.setVisibility(View.VISIBLE);
						SyveRioAndroid.mixPanel.track("OOBE Activate Invalid Code", null);
						break;
					default:
						break;
				}
				// Every code that fails validation hides the activate button, whatever its length.
				mbtActivateCode.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * A code needs exactly ten characters and must pass validateCode. Because of the length
	 * filter, input never arrives longer than ten.
	 */
	private boolean isValidMobiCode(String mobiCode) {
		if (mobiCode != null && mobiCode.length() == 10
				&& SyveRioAndroidUtils.validateCode(mobiCode))
			return true;
		return false;
	}

	private void signInWithMobiCode(String mobiCode) {
		// processActivationKey alone decides success or failure. The media-filter step below runs
		// only for codes that are not all digits, and only while the app is flagged as
		// unregistered.
		if (SyveRioAndroidUtils.processActivationKey(mActivity, mobiCode)) {
			if (!SyveRioAndroidUtils.isNumeric(mobiCode)) {
				if (SyveRioAndroid.unregistered) {// previously not registered
					SharedPreferences sp = PreferenceManager
							.getDefaultSharedPreferences(SyveRioAndroid.mContext);
					SharedPreferences.Editor editor = sp.edit();
					// The preference holds the filter as the string "2", while
					// SyveRioAndroid.filterMedia holds the int. Both are set here so they stay in
					// step.
					editor.putString("MediaFilter",
							String.valueOf(2));
					// Writes the same value to the preference and the static field, then applies
					// it to the media manager when one exists, so the change takes effect without
					// a restart.
					SyveRioAndroid.filterMedia = 2;
					editor.commit();
					if(SyveRioAndroid.getMediaManager() != null) {
						SyveRioAndroid.getMediaManager().setFilter(SyveRioAndroid.filterMedia);
					}
					SyveRioAndroid.mixPanel
							.track("OOBE Activate Complete", null);
				}
			}
			// Success always closes the host activity and opens MobiTransferActivity, whether or
			// not the filter step ran.
			mActivity.finish();
			Intent returnIntent = new Intent(mActivity,
					MobiTransferActivity.class);
			startActivity(returnIntent);
		} else {
			mtvGuideMobiCode.setText(getResources().getString(
					R.string.signin_scrn_mobi_invalid_code));
		}
	}

	private void activationCodeClick() {
		// The host must be a BaseActivity or this cast throws. Wi-Fi is only switched on when it
		// is reported off, and submission follows straight after.
		if (!((BaseActivity) mActivity).isMyWifiEnabled()){
			((BaseActivity) mActivity).enableMyWiFi(true);
		}
		signInWithMobiCode(metMobiCode.getText()
				.toString());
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
	 * Same conversion as the inline filter in initView: it copies the inserted range and returns
	 * it uppercased, replacing what was typed.
	 */
	public static class AllCaps implements InputFilter
	{
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			char[] chars = new char[end - start];
			TextUtils.getChars(source, start, end, chars, 0);

			return new String(chars).toUpperCase();
		}
	}
}
