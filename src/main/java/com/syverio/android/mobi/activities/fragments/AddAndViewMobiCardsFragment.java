/*
 * Runs a settings screen where the user types a ten-character activation code to add a card, and
 * lists the cards already stored. Each keystroke passes through an upper-casing, ten-character
 * filter into updateMobiCodeGuide, which enables the activate button only for a valid code.
 * onClick then signs in through CardHelper, reloads the list and opens MobiTransferActivity.
 * mCardDeviceList is shared by the adapter, both item listeners and the removal dialog, so it must
 * stay the adapter's backing list; the ListView is resized after each list change.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.MobiTransferActivity;
import com.syverio.android.mobi.components.ClearEditText;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.CardHelper;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.List;

public class AddAndViewMobiCardsFragment extends PreferenceFragment implements View.OnClickListener {
	public static final String TAG = "AddAndViewMobiCardsFrag";
	
	static int modicodeLength = 10;

	private SyveRioButton mBtnActivate;
	private ClearEditText mEditTextActivationCode;
	private TextView mobiGuide;

	/**
	 * The same list instance is handed to MobiArrayAdapter in onResume, so edits here are what the
	 * ListView shows, and list positions index straight into it.
	 */
	private List<Device> mCardDeviceList = new ArrayList<Device>();
	private ListView mListViewCards;

	private MobiArrayAdapter mListAdapter;
	private CardHelper mCardHelper;
	private IMobiProCallbacks mMobiProCallbacks;
	private SyveRioTextView mTvLearnMore;
	View view;
	Activity activity = null;
	/**
	 * Set by a long press and read by the removal dialog's confirm button, which resets it to
	 * null.
	 */
	private Device mSelectedDevice;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// view must be assigned before init(), since init() finds every child widget through it.
		view = inflater.inflate(R.layout.mobi_cards, container, false);

		activity = getActivity();
		init();
		setHasOptionsMenu(true);

		if (activity != null) {
			String title = activity.getResources().getString(R.string.settings_show_mobi_cards);
			ActionBar actionbar = activity.getActionBar();
			if (actionbar != null) {
				activity.getActionBar().setTitle(title);
				activity.getActionBar().setDisplayHomeAsUpEnabled(true);
			}
		}

		// mixpanel : User clicked Settings > MobiCard Menu >> MobiCard
		SyveRioAndroid.mixPanel.track("Card Activate Start", null);

		// Fires after the input filters below have already changed the typed text, so the guide
		// always sees upper-cased text of at most ten characters.
		mEditTextActivationCode.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateMobiCodeGuide(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
			}

		});

		// Filters run before text reaches the field: the first upper-cases the inserted range,
		// then LengthFilter(10) truncates, so pasting "ab12" inserts "AB12" and the field never
		// holds more than ten characters.
		mEditTextActivationCode.setFilters(new InputFilter[] {
				// make input to upper case automatically
				new InputFilter() {
					public CharSequence filter(CharSequence src, int start, int end, Spanned dst, int dstart, int dend) {
						char[] v = new char[end - start];
						TextUtils.getChars(src, start, end, v, 0);
						return new String(v).toUpperCase();
					}
				}, new InputFilter.LengthFilter(10) });

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (activity != null) {

        mCardHelper = new CardHelper();
		
		// get the card list and fill the cards view
		mCardDeviceList = CardHelper.getCardDevices(5);
		mListAdapter = new MobiArrayAdapter(activity, R.layout.item_row_mobicards, mCardDeviceList);
		mListViewCards.setAdapter(mListAdapter);
		
		// Must follow setAdapter, because the helper returns early when the ListView has no
		// adapter.
		setListViewHeightBasedOnChildren(mListViewCards);		

		// With no cards the code field gets focus and the keyboard is forced open; otherwise
		// hiding the keyboard is posted with a 100 ms delay instead of run at once.
		if (mCardDeviceList != null && mCardDeviceList.size() == 0) {
			mEditTextActivationCode.requestFocus();

			// open soft key board
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 1);
				}
			});

		} else {

			// close keyboard
			mEditTextActivationCode.postDelayed(new Runnable() {
				@Override
				public void run() {
					closeKeyboard();
				}
			}, 100);

		}

		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Item clicks call mMobiProCallbacks, so a host that does not implement
			// IMobiProCallbacks fails here at attach time with a clearer message.
			mMobiProCallbacks = (IMobiProCallbacks) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement onViewSelected");
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {

		case R.id.btnActivateMobi:
			// The button is only enabled for a valid code, so this text is normally ten
			// upper-cased characters.
			String code = mEditTextActivationCode.getEditableText().toString();

				boolean isSignedIn = CardHelper.signInWithMobiCode(activity, code);
				// if we signed in successfully, refresh the card list
				if (isSignedIn) {
					// After a successful sign-in, the reported flag is reset to false in the
					// "syverio" preferences. apply() writes in the background. On a failed sign-in,
					// nothing changes and the typed code stays.
					SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = prefs.edit();
					edit.putBoolean("com.syverio.android.mobi.mobi_reported", false);
					edit.apply();
					
					// Clearing the field re-runs updateMobiCodeGuide with "", which gives remains
					// 10, shows the start guide and disables the button again.
					mEditTextActivationCode.setText("");
					
					List<Device> cardList = new ArrayList<Device>();
					// The fresh list is copied into mCardDeviceList by updateCardListView rather
					// than replacing it.
					cardList = CardHelper.getCardDevices(5);
					updateCardListView(cardList);
					Intent intent = new Intent(getActivity() , MobiTransferActivity.class);
					startActivity(intent);
				}

			break;

		default:
			break;
		}

	}

	private void init() {

		// Load the buttons and set their listeners
		mBtnActivate = (SyveRioButton) view.findViewById(R.id.btnActivateMobi);
		// Stays disabled until updateMobiCodeGuide sees a valid code.
		mBtnActivate.setEnabled(false); // by default..

		mEditTextActivationCode = (ClearEditText) view.findViewById(R.id.etActivationCode);
		mobiGuide = (TextView) view.findViewById(R.id.mobi_guide);
		mListViewCards = (ListView) view.findViewById(R.id.lvPairedCards);
		mListViewCards.setEmptyView(view.findViewById(R.id.empty_list_item));
		mListViewCards.setOnItemLongClickListener(mLongClickListener);
		mListViewCards.setOnItemClickListener(mItemClickListener);

		mBtnActivate.setOnClickListener(this);

		// make Learn More text link
		mTvLearnMore = (SyveRioTextView) view.findViewById(R.id.tv_dont_have_mobi_text_link);
		// The anchor tag is inserted into the noMobiCardsTextLink format string, rendered as HTML,
		// and LinkMovementMethod makes the link clickable.
		String learnMoreURL = "<a href='http://help.vendor.example/hc/" + SyveRioAndroidUtils.getLocaleForWebUrl() + "'>" + getResources().getString(R.string.oobeLearnMore)
				+ "</a>";
		String termsTextnUrl = String.format(getResources().getString(R.string.noMobiCardsTextLink), learnMoreURL);
		mTvLearnMore.setText(Html.fromHtml(termsTextnUrl));
		mTvLearnMore.setMovementMethod(LinkMovementMethod.getInstance());
		// strip produced hyperlink underlining for element.
		UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
		mUrlUnderlineRemover.stripUnderlines(mTvLearnMore);
	}

	/**
	 * Updates the Mobi Code activation guide text according to the activation code input
	 * @param modicode text from the input field
	 */
	private void updateMobiCodeGuide(String modicode) {
		
		if (isValidMobiCode(modicode)) {
			mobiGuide.setText("");
			
			// enable Next button
			mBtnActivate.setEnabled(true);
			
			//mixpanel : User entered valid code at Settings > MobiCard Menu >> MobiCard
			mEditTextActivationCode.addCheckedButton();
			SyveRioAndroid.mixPanel.track("Card Activate Valid Code", null);
			closeKeyboard();
			
		} else {
			//disable next button
			mBtnActivate.setEnabled(false);

			// remains counts missing characters: "ABC" gives 7 and the default branch shows 7; ten
			// characters failing validateCode give 0 and the invalid-code branch. The length
			// filter keeps remains from going negative.
			int remains = 10 - modicode.length();

			// Only if user is in the middle of entering code
			switch (remains) {

			case 10: // Treat when no character is entered
				mobiGuide.setText(getResources().getString(R.string.activationGuide));
				break;

			case 1:
				mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_1_digit));
				break;

			case 0: // Treat when user enters invalid code
				
				mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_invalid_code));
				mEditTextActivationCode.handleExclamationButton();
				//mixpanel : User entered invalid code at Settings > MobiCard Menu >> MobiCard
				SyveRioAndroid.mixPanel.track("Card Activate Invalid Code", null);
				break;

			default:
				mobiGuide.setText(getResources().getString(R.string.signin_scrn_mobi_remaining_digits, remains));
				break;
			}
		}

	}

	private boolean isValidMobiCode(String code) {
		// The length check comes first, so validateCode only ever receives ten-character strings.
		return code != null && code.length() == 10 && SyveRioAndroidUtils.validateCode(code);
	}

	
	AdapterView.OnItemLongClickListener mLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes mCardDeviceList directly, relying on it being the adapter's backing
			// list.
			mSelectedDevice = mCardDeviceList.get(position);

			showSimpleDialog(R.string.MobiCardName, R.string.MobiCardRemove);
			return true;

		}
	};

	AdapterView.OnItemClickListener mItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Device device = mCardDeviceList.get(position);
			if (device != null) {
				mMobiProCallbacks.onCardSelected(device);
			}
		}
	};

	/**
	 * Only the confirm button acts, and only on mSelectedDevice; cancel just dismisses.
	 */
	public void showSimpleDialog(int title , int message) { // it is having two buttons
		String msg = getString(message);
		String titleStr = getString(title);
		
		
		Activity activity = getActivity();
		
		if(activity != null){
			View dialoglayout = activity.getLayoutInflater().inflate(R.layout.circ_dialog_gen, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			// The dialog is shown before its buttons are wired; the buttons are found through
			// dialoglayout, not the dialog.
			final AlertDialog alert = builder.create();
			alert.setView(dialoglayout);
			alert.show();
			
			TextView tv = (TextView)dialoglayout.findViewById(R.id.navtitle);
			tv.setText(titleStr);

			FrameLayout content = (FrameLayout)dialoglayout.findViewById(R.id.content);
			TextView textView = new TextView(activity);
			textView.setText(msg);
			textView.setTextColor(getResources().getColor(R.color.mh_black));
			content.addView(textView);
			
			Button cancelBtn = (Button) dialoglayout.findViewById(R.id.secondaryBtn);
			Button okBtn = (Button) dialoglayout.findViewById(R.id.primaryBtn);
			
			
			cancelBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					alert.dismiss();
				}
			});

			okBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// The card leaves the list only if the database delete reports success, but
					// the selection is cleared and the list refreshed either way.
					if (mSelectedDevice != null) {
						String mac = mSelectedDevice.getMac();

						IDeviceDao deviceDao = new SqlDeviceDao();
						deviceDao.initialize(SyveRioAndroid.mContext);

						if (deviceDao.deleteDevice(mac)) {
							mCardDeviceList.remove(mSelectedDevice);
						}
						deviceDao.close();

						mSelectedDevice = null;
						mListAdapter.notifyDataSetChanged();
						setListViewHeightBasedOnChildren(mListViewCards);
					}
					alert.dismiss();

				}
			});
		}

	}
	
	/**
	 * Renders each card row with its name, a label built from its MAC, and an icon showing whether
	 * the phone is on that card's Wi-Fi.
	 */
	private class MobiArrayAdapter extends ArrayAdapter<Device> {
		private final Context context;
		private final List<Device> deviceValue;

		public MobiArrayAdapter(Context context, int rowLayout, List<Device> values) {
			super(context, rowLayout, values);
			this.context = context;
			deviceValue = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated on every call; convertView is never reused.
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			/*
			 * Create the root view from the inflater. then we can find the
			 * child views using this parent view.
			 */
			View rowView = inflater.inflate(R.layout.item_row_mobicards, parent, false);
			SyveRioTextView mobicardName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
			SyveRioTextView mobiCodeText = (SyveRioTextView) rowView.findViewById(R.id.item_row_mobicode_text);
			ImageView mobiCardConnected = (ImageView) rowView.findViewById(R.id.cardConnected);

			// The arrow icon is the default and is replaced by a checkmark only when the card's
			// Wi-Fi is connected.
			mobiCardConnected.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_arrow_settings));

			// get the name of the Mobi Card
			mobicardName.setText(deviceValue.get(position).getName());
			String macString = deviceValue.get(position).getMac();

			// set the mobicode text
            String mobiName = "Eye-Fi Card " + getCardNameFixed(macString);
			mobiCodeText.setText(mobiName);

			// isWifiConnected is given the lower-case, colon-separated form of the MAC.
			String macAddress = replaceColon(macString);

			// check whether the phone is connected to the card's Wi-Fi
			boolean isCardConnected = ConnectivityTask.isWifiConnected(context, macAddress);

			if (isCardConnected) {
				
				//show checkmark icon
		        final IconDrawable imgCheckmark = new IconDrawable(context, Iconify.IconValue.checkIcon).colorRes(context, R.color.keenai_teal_lt).actionBarSize();
				mobiCardConnected.setImageDrawable(imgCheckmark);
			}

			return rowView;
		}
	}

	private void updateCardListView(List<Device> cardList) {

		int len = cardList.size();

		// clear() empties mCardDeviceList itself, since the ArrayAdapter holds that same list, so
		// the loop refills both in one step before the notify.
		mListAdapter.clear();

		for (int i = 0; i < len; i++) {
			Device device = cardList.get(i);

			mCardDeviceList.add(device);

		}

		mListAdapter.notifyDataSetChanged();
		setListViewHeightBasedOnChildren(mListViewCards);

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "onOptionsItemSelected");

		boolean res = false;
		long id = item.getItemId();

		// Only Home/Up is handled: it goes back, hides the keyboard and consumes the event; other
		// items return false.
		if (android.R.id.home == id) {
			if (getActivity() != null) {
				getActivity().onBackPressed();
			}
			closeKeyboard();
			res = true;
		}

		return res;
	}

	/**
	 * Retrieves six last digits of the Card Mac address
	 * @param mac Card Mac
	 * @return last six characters from the Card Mac address
	 */
	private String getCardNameFixed(String mac) {
		String macAddress = mac.replace("-", "");
	    // Math.max keeps short input whole: "AB-CD" becomes "ABCD", shorter than six characters.
	    return macAddress.substring(Math.max(0, macAddress.length() - 6));
	}
	
	/**
	 * Close Keyboard.
	 */
	private void closeKeyboard() {
		if (getActivity() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(mEditTextActivationCode.getWindowToken(), 0);
		}
	}

	private String replaceColon(String mac) {
		// turn mac address 12-34-56-78-90 into 12:34:56:78:90
		return mac.toLowerCase().replaceAll("-", ":");
	}
	
	/*
	 * this method will help to resize listview height
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {

		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
			return;

		int desiredWidth = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
		int totalHeight = 0;
		View view = null;
		for (int i = 0; i < listAdapter.getCount(); i++) {

			// The previous row is passed as convertView, though MobiArrayAdapter inflates a fresh
			// row anyway.
			view = listAdapter.getView(i, view, listView);
			if (i == 0)
				view.setLayoutParams(new ViewGroup.LayoutParams(desiredWidth, ViewGroup.LayoutParams.WRAP_CONTENT));

			view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED);

			totalHeight += view.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		// Height is the sum of row heights plus one divider between each pair: three rows of 100
		// px with 2 px dividers give 304 px.
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
		listView.setLayoutParams(params);
		listView.requestLayout();

	}

}
