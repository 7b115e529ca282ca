/*
 * Lists soft access points in range, as returned by APConnect.findSoftAPs, and lets the user pick
 * one to connect to. onStart scans again each time the activity starts, and a null result is
 * treated as an empty list. Tapping a row asks for confirmation with a warning that names the
 * SSID. Confirming sets the global softapActiveCheck flag, broadcasts the chosen BSSID within the
 * app and closes the screen. Cancelling only dismisses the dialog.
 */
package com.syverio.android.mobi.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.net.APConnect;

import java.util.ArrayList;
import java.util.List;

public class WifiSelectActivity extends BaseActivity
{
	public static final String TAG = "WifiListActivity";

	private ListView aplistView;
	private List<WifiConfiguration> apList;
	private IWifiDao wifiDao;
	private APListAdapter adapter;
	private Button addmeBtn;

	public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// Final so the dialog's confirm callback can still read the chosen entry after this
			// method returns.
			final WifiConfiguration wifiCfg = apList.get(pos);

			// The warning resource is a format string that takes the SSID as its argument.
			String warning = String.format(
					getString(R.string.softapConnectWarning), wifiCfg.SSID);

			AlertDialog.Builder dialog = new AlertDialog.Builder(
					WifiSelectActivity.this);
			dialog.setMessage(warning);
			dialog.setPositiveButton(getString(R.string.connect),
					new android.content.DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface,
								int which) {
							// The flag is set before the broadcast goes out, so receivers of the
							// event already see it set.
							SyveRioAndroid.softapActiveCheck = true;

							Intent i = new Intent();
							// Sent through LocalBroadcastManager, so only receivers registered
							// with it inside this app get the action and the "bssid" extra.
							i.setAction("com.syverio.android.mobi.events.MobiConnectSoftAP");
							i.putExtra("bssid", wifiCfg.BSSID);

							LocalBroadcastManager.getInstance(
									WifiSelectActivity.this).sendBroadcast(i);

							finish();
						}

					});
			dialog.setNegativeButton(getString(R.string.cancel),
					new android.content.DialogInterface.OnClickListener() {
						// The dialog closes itself when a button is pressed, so cancelling needs
						// no code here.
						@Override
						public void onClick(DialogInterface dialogInterface,
								int i) {
						}
					});
			dialog.show();
		}
	};

	private class APListAdapter extends ArrayAdapter<WifiConfiguration>
	{
		private List<WifiConfiguration> apList;

		public APListAdapter(Context context, int resource,
				List<WifiConfiguration> apList)
		{
			super(context, resource, apList);
			this.apList = apList;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (convertView == null)
			{
				// Rows are inflated from wifilist_item; the resource passed to the constructor
				// matters only to ArrayAdapter's own getView, which is overridden.
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.wifilist_item, null);
			}

			TextView apnameTv = (TextView) v.findViewById(R.id.apname);
			TextView bssidTv = (TextView) v.findViewById(R.id.bssid);
			TextView securityTv = (TextView) v.findViewById(R.id.security);

			WifiConfiguration wifiCfg = apList.get(pos);

			apnameTv.setText(wifiCfg.SSID);

			// A null or empty BSSID is shown with the "any" string.
			if (wifiCfg.BSSID == null || wifiCfg.BSSID.length() == 0)
				bssidTv.setText(getString(R.string.any));
			else
				bssidTv.setText(wifiCfg.BSSID);

			// The security label is fixed text, not read from the configuration.
			securityTv.setText("WPA2");

			return v;
		}

		@Override
		public int getCount()
		{
			return apList.size();
		}
	};

	@Override
	protected void onStart()
	{
		super.onStart();

		setContentView(R.layout.wifisel);

		aplistView = (ListView) findViewById(R.id.aplist);
		APConnect apConnect = new APConnect(getApplicationContext());

		/* Get list of soft APs in range. */

		apList = apConnect.findSoftAPs();

		// Swapping null for an empty list keeps the adapter and getCount from working on a null
		// list.
		if (apList == null)
			apList =  new ArrayList<WifiConfiguration>();

		adapter = new APListAdapter(this, R.layout.wifiselect_item, apList);
		aplistView.setOnItemClickListener(mItemListener);
		aplistView.setAdapter(adapter);
	}

	@Override
	protected void onStop() {
		super.onStop();

	}
}
