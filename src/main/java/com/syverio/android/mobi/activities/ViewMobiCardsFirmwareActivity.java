/*
 * Shows the list of paired card devices from CardHelper, one row each with a label built from the
 * last six characters of its MAC, its soft-AP passphrase and its firmware version. The activation
 * button, activation code field and guide text are all hidden, so the screen only displays data.
 * The action bar shows a title and an up arrow that goes back.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.ClearEditText;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.services.CardHelper;

import java.util.ArrayList;
import java.util.List;

public class ViewMobiCardsFirmwareActivity extends BaseActivity
{

	public static final String TAG = "ViewMobiCardsFirmwareActivity";

	private SyveRioButton mBtnActivate;
	private ClearEditText mEditTextActivationCode;
	private TextView mobiGuide;
	private ListView mListViewCards;
	private List<Device> mCardDeviceList = new ArrayList<>();
	private MobiArrayAdapter mListAdapter;
	private Device mSelectedDevice;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.mobi_cards);
		// Called after setContentView because it looks up views in that layout.
		init();

		//customize Action bar
		String title = getResources().getString(R.string.settings_show_mobi_cards);
		ActionBar actionbar = getActionBar();
		if (actionbar != null)
		{
			getActionBar().setTitle(title);
		}

		if (actionbar != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}

	}

	private void init()
	{
		mBtnActivate = (SyveRioButton) findViewById(R.id.btnActivateMobi);
		mBtnActivate.setVisibility(View.GONE);

		mEditTextActivationCode = (ClearEditText) findViewById(R.id.etActivationCode);
		mEditTextActivationCode.setVisibility(View.GONE);
		mobiGuide = (TextView) findViewById(R.id.mobi_guide);
		mobiGuide.setVisibility(View.GONE);
		mListViewCards = (ListView) findViewById(R.id.lvPairedCards);
		// The empty-list view is shown in place of the list when the adapter has no rows.
		mListViewCards.setEmptyView(findViewById(R.id.empty_list_item));
		mCardDeviceList = CardHelper.getCardDevices(5);
		// The adapter is backed by the list CardHelper.getCardDevices returns.
		mListAdapter = new MobiArrayAdapter(this, R.layout.item_row_mobicards, mCardDeviceList);
		mListViewCards.setAdapter(mListAdapter);
	}

	/**
	 * Removes dashes and keeps the last six characters; for example "00-18-56-AB-CD-EF" becomes
	 * "001856ABCDEF", then "ABCDEF". Math.max returns strings shorter than six characters whole.
	 */
	private String getCardNameFixed(String rawMAC)
	{
		String macAddress = rawMAC.replace("-", "");
		return macAddress.substring(Math.max(0, macAddress.length() - 6));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean retVal = false;
		Log.i(TAG, "onOptionsItemSelected");
		long itemId = item.getItemId();
		// Only the home/up item is handled; it behaves like back. Every other item returns false.
		if (android.R.id.home == itemId)
		{
			onBackPressed();
			retVal = true;
		}
		return retVal;
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Arrayadapter for the device details view.
	 */
	private class MobiArrayAdapter extends ArrayAdapter<Device>
	{

		private final Context context;
		private final List<Device> deviceValue;

		public MobiArrayAdapter(Context context, int resource, List<Device> deviceLists)
		{
			super( context, resource, deviceLists );
			this.context = context;
			this.deviceValue = deviceLists;

		}
		/**
		 * Inflates a new row on every call and fills it from the device at position: a fixed label
		 * plus the shortened MAC, the soft-AP passphrase as the code, and the firmware version,
		 * whose view is forced visible.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View rowView = inflater.inflate(R.layout.item_row_mobicards, parent, false);
			SyveRioTextView mobicardName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
			SyveRioTextView mobiCode = (SyveRioTextView) rowView.findViewById(R.id.item_row_mobicode);
			SyveRioTextView mobiFirmwareVersion = (SyveRioTextView) rowView.findViewById(R.id.item_row_firmwareVersion);
			mobiFirmwareVersion.setVisibility(View.VISIBLE);
			String macString = deviceValue.get(position).getMac();

			String mobiName = "Eye-Fi Card " + getCardNameFixed(macString);
			mobicardName.setText(mobiName);
			String mobiCodeSoftap = deviceValue.get(position).getSoftAPPassphrase();
			mobiCode.setText(mobiCodeSoftap);
			mobiFirmwareVersion.setText(deviceValue.get(position).getFirmwareVersion());
			return rowView;
		}
	}
}
