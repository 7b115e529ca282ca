/*
 * Lets the user pick a nearby Wi-Fi network from scan results and registers it as a camera or card
 * device. onStart reads the CameraType extra, builds the list and shows a help dialog once.
 * onResume starts a timer that refreshes the scan list every five seconds on the UI thread, and
 * onPause stops it. updateScanResults fills the scanResults list, which both the row clicks and
 * the adapter read. Tapping a row opens a passphrase dialog; its positive callback builds a
 * Device, inserts it, adds the network through APConnect, starts camera processing and finishes.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IDialogSimpleCallback;
import com.syverio.android.mobi.activities.fragments.WifiPassphraseFrag;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.components.EnableLocationServices;
import com.syverio.android.mobi.components.FlashAirHelp;
import com.syverio.android.mobi.components.WifiCameraHelp;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.net.APConnect;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class CameraConfigureActivity extends BaseActivity
{
	public static final String TAG = "CameraConfigureActivity";
	public static final String TAG_EDIT_FRAG = "WifiPassphrase";

	ListView lv;
	/**
	 * Replaced with a new list on each updateScanResults; row clicks index into it, so it must
	 * stay the same list the adapter draws from.
	 */
	List<ScanResult> scanResults;
	APListAdapter adapter;
	/**
	 * Created in onResume and cancelled and nulled in onPause, so it exists only while the
	 * activity is resumed.
	 */
	Timer scanUpdateTimer;
	CameraType cameraToFind;
	/**
	 * True when the camera make is 9437184; picks the card help, title, dialog text and device
	 * type instead of the camera ones.
	 */
	boolean flashairCard = false;

	/**
	 * The open passphrase dialog; PassphraseCallback reads the passphrase from it and clears it
	 * after saving.
	 */
	WifiPassphraseFrag wfrag;
	ScanResult selectedScanResult;

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.select_network_menu, menu);

		// If the menu has a help item, its icon is replaced with a white question icon sized for
		// the action bar.
		MenuItem whelp = menu.findItem(R.id.menu_wifi_help);
		if( whelp != null )
			whelp.setIcon(new IconDrawable(this, Iconify.IconValue.questionIcon).colorRes(this, R.color.white).actionBarSize());

		return true;
	}

	/**
	 * Home behaves like Back, and the help item opens help with its Next button off; any other
	 * item returns false so default handling runs.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		int id = item.getItemId();

		String s = "onOptionsItemSelected itemId=" + id;

		switch (id)
		{
			case android.R.id.home:
				onBackPressed();
				return true;
			case R.id.menu_wifi_help:
				showHelp(false);
				return true;

			default:
				break;
		}
		return handled;
	}

	/**
	 * On API 23 and up, when location is off, shows the EnableLocationServices dialog after
	 * removing any earlier one with the same tag, so only one is on screen.
	 */
	private void testServices()
    {
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
		{
			if( ! SyveRioAndroidUtils.isLocationEnabled(this) )
			{
				FragmentManager fm = getFragmentManager();
		        FragmentTransaction ft = fm.beginTransaction();
		        Fragment prev = fm.findFragmentByTag("loc_frag_dialog");
		        if (prev != null)
		        {
		            ft.remove(prev);
		        }
		        ft.addToBackStack(null);
		        EnableLocationServices.newInstance(98).show(ft, "loc_frag_dialog");
			}
		}
    }



	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this order is
		// required.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.wifi_camera_config);
		// Reset on each creation so onStart shows the help dialog automatically once.
		wifiHelpShown = false;

		init();

		ActionBar abar = this.getActionBar();
		if( abar != null )
		{
			abar.setDisplayHomeAsUpEnabled(true);
			abar.setTitle(getString(R.string.selectNetwork));
		}
		testServices();
	}


	@Override
	protected void onStart()
	{
		super.onStart();

		// A missing extra gives 0; if CameraType.getCameraType returns null for the value, the
		// activity finishes.
		Integer cameraType = getIntent().getIntExtra("CameraType",0);
		if( cameraType == null )
			finish();
		else
		{
			cameraToFind = CameraType.getCameraType(cameraType);
			if( cameraToFind == null )
			{
				finish();
			}
			else
			{
				flashairCard = cameraToFind.cameraMake() == 9437184;

				if( flashairCard )
				{
					TextView tv = (TextView)findViewById(R.id.title);
	    			if( tv != null )
	    				tv.setText(getString(R.string.selectCardFromList));
				}

				// The list and adapter are rebuilt on every start; init in onCreate has already
				// set lv.
				loadNetworks();

				// Shown with Next enabled, and only until either help method sets wifiHelpShown.
				if( ! wifiHelpShown )
		        {
					if( flashairCard )
						showFlashairHelp(true);
					else
						showHelp(true);
		        }
			}
		}
	}



    boolean wifiHelpShown;

	protected void showHelp(boolean enableNextBtn)
    {
    	// DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // Removing any dialog tagged wifi_help in the same transaction keeps two help dialogs from
        // stacking; the back-stack entry lets Back dismiss it.
        Fragment prev = fm.findFragmentByTag("wifi_help");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

    	// Create and show the dialog.
        wifiHelpShown = true;

        if( flashairCard )
        {
        	FlashAirHelp wch = FlashAirHelp.newInstance();
        	wch.showNextEnable(enableNextBtn);
        	wch.show(ft, "wifi_help");
        }
        else
        {
        	WifiCameraHelp wch = WifiCameraHelp.newInstance();
        	wch.showNextEnable(enableNextBtn);
        	wch.show(ft, "wifi_help");
        }

    }

	protected void showFlashairHelp(boolean enableNextBtn)
    {
    	// DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("wifi_help");
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

    	// Create and show the dialog.
    	wifiHelpShown = true;

    	FlashAirHelp wch = FlashAirHelp.newInstance();
		wch.showNextEnable(enableNextBtn);
		wch.show(ft, "wifi_help");
    }


	/**
	 * Refreshes at once, then every 5000 ms after a 5000 ms delay. A new Timer is needed on each
	 * resume because a cancelled Timer cannot schedule tasks again.
	 */
	@Override
    protected void onResume() {
        super.onResume();
       	setProgressBarIndeterminateVisibility(true);
        updateScanResults();
        scanUpdateTimer = new Timer();
        scanUpdateTimer.scheduleAtFixedRate(new ScanUpdateTask(), 5000, 5000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        setProgressBarIndeterminateVisibility(false);
        // Stops the periodic refresh while paused; purge drops the cancelled task.
        scanUpdateTimer.cancel();
        scanUpdateTimer.purge();
        scanUpdateTimer = null;
    }

    /**
     * Sorts strongest first: for levels -70 and -40, compare(-70, -40) returns 1, so the -40
     * network comes first; equal levels return 0.
     */
    public static class RSSIComparator implements Comparator<ScanResult>{

		@Override
		public int compare(ScanResult s1, ScanResult s2) {
			return (s1.level < s2.level ? 1 : ( s1.level > s2.level ? -1 : 0));
		}
    }

	private void init(){

		lv = (ListView)findViewById(R.id.lvNetworks);
		lv.setEmptyView(findViewById(R.id.empty_list_item));
	}

	private void updateScanResults() {

		// Hidden and empty SSIDs are skipped, and only the first result for each SSID is kept.
		// Sorting happens after this, so the kept entry is the first one the manager listed, not
		// necessarily the strongest.
		List<ScanResult> results = APConnect.getMgr().getScanResults();
		scanResults = new ArrayList<ScanResult>();
		if (results != null){
			for( ScanResult result : results )
			{
        		if( result.SSID == null || result.SSID.length() == 0 )
        			continue; // reject scan results for which we cannot or should not configure.
        		else
        		{
	            	boolean found = false;
	        		for(ScanResult currentResult: scanResults){
	        			if(result.SSID.equals(currentResult.SSID))
	        				found = true;
	        		}
	        		if(!found)
	        			scanResults.add(result);
        		}
        	}
		}
		Collections.sort(scanResults, new RSSIComparator());
        // The adapter's getCount and getView read this field, not the list passed to the
        // ArrayAdapter constructor, so assigning the new list here is what updates the rows.
        adapter.scanResults = scanResults;
        adapter.notifyDataSetChanged();
        // Requests a new scan; its results are picked up on the next timer tick.
        APConnect.issueScan();
    }

	public AdapterView.OnItemClickListener mItemListener = new AdapterView.OnItemClickListener()
        {
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
    		{
    			// pos lines up with the adapter's rows because both read the same scanResults
    			// list.
    			selectedScanResult = scanResults.get(pos);

        		String s = "SSID: " + selectedScanResult.SSID + " BSSID: " + selectedScanResult.BSSID + " LEVEL: " + selectedScanResult.level
        					+ " CAP: " + selectedScanResult.capabilities;

        		// The progress spinner stays hidden while the dialog is open; onNegativeClick
        		// turns it back on.
        		setProgressBarIndeterminateVisibility(false);

                FragmentManager fm = getFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                Fragment prev = fm.findFragmentByTag("WifiPassphrase");
                if (prev != null)
                {
                    ft.remove(prev);
                }
                ft.addToBackStack(null);
                wfrag = WifiPassphraseFrag.newInstance(
                										new PassphraseCallback(), getString(R.string.enterPassphrase),
                										flashairCard ? getString(R.string.getPassphraseFromCard)
                										: getString(R.string.getPassphraseFromCamera),
                										getString(R.string.ok), getString(R.string.cancel));
                wfrag.show(ft, "WifiPassphrase");
        	}
        };


    private void loadNetworks()
    {
    	scanResults = new ArrayList<ScanResult>();
        // The adapter must exist before updateScanResults runs, since that method writes
        // adapter.scanResults.
        adapter = new APListAdapter(this, R.layout.item_row_wifinetwork, scanResults);
        updateScanResults();
        lv.setOnItemClickListener(mItemListener);
        lv.setAdapter(adapter);
    }

	@Override
	protected void onStop()
	{
		super.onStop();
	}

	private class APListAdapter extends ArrayAdapter<ScanResult>{

		public List<ScanResult> scanResults;

		public APListAdapter(Context context, int resId, List<ScanResult> scanResult)
		{
			super(context, resId, scanResult);
			scanResults = scanResult;
		}

		/**
		 * Reuses the recycled row when there is one, and fills in the name, the security label and
		 * the signal level of the result at pos.
		 */
		public View getView(int pos, View v, ViewGroup parent)
		{
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.item_row_wifinetwork, null);
			}
			TextView tvName = (TextView)v.findViewById(R.id.apname);
			TextView tvCap = (TextView)v.findViewById(R.id.capabilities);
			TextView tvRssi = (TextView)v.findViewById(R.id.rssi);
			ScanResult result = scanResults.get(pos);

			if(result.SSID != null)
				tvName.setText(result.SSID);

			if(result.capabilities != null)
			{
				String capabilities = result.capabilities;

				String cap = null;
				String format =  getResources().getString(R.string.wifiCapabilities);
				// A capabilities string such as [WPA2-PSK-CCMP][WPA-PSK-CCMP] contains both WPA2
				// and WPA-, so it is shown as WPA2/WPA; [WPA2-PSK-CCMP] alone shows WPA2. Checking
				// WPA- is needed because WPA2 already contains WPA. With none of these matches,
				// cap stays null.
				if (capabilities.contains("WPA2")) {
				    if (capabilities.contains("WPA-")) {
				    	cap = String.format(format, "WPA2/WPA");
				    } else {
				    	cap = String.format(format, "WPA2");
				    }
				} else if (capabilities.contains("WPA")) {
					cap = String.format(format, "WPA");
				} else if (capabilities.contains("WEP")) {
					cap = String.format(format, "WEP");
				}
				tvCap.setText(cap);
			}
			if(result.capabilities != null)
				tvRssi.setText("RSSI: " + result.level);
			return v;
		}

		@Override
		public int getCount()
		{
			return scanResults.size();
		}
	}

	/**
	 * Runs on the Timer's thread and posts the refresh to the UI thread, because updateScanResults
	 * changes the adapter and list view.
	 */
	public class ScanUpdateTask extends TimerTask
	{
		@Override
		public void run()
		{
			runOnUiThread(new Runnable() {
				public void run() {
					updateScanResults();
				}
			});
		}
	}

	public class PassphraseCallback implements IDialogSimpleCallback
	{
		@Override
		public void onPositiveClick()
		{
			if (selectedScanResult != null)
			{
				// The network counts as secured only when its capabilities contain CCMP and a
				// non-empty passphrase was typed; an empty passphrase becomes null and makes it
				// open.
				boolean rsnNetwork = selectedScanResult.capabilities.contains("CCMP");

				Device d = new Device();
				String pw = wfrag.getPassphrase();
				if( pw != null && pw.length() == 0 )
					pw = null;

				if( pw == null )
					rsnNetwork = false;

				d.setMac(selectedScanResult.BSSID);
				// The same 9437184 make test as flashairCard chooses device type 7 and the card
				// brand; any other make gets type 4.
				if( cameraToFind.cameraMake() == 9437184)
				{
					d.setType(7L);
					d.setBrand("Wireless SD card");
				}
				else
				{
					d.setType(4L);
					d.setBrand("Wireless Camera");
				}
				d.setSoftApSsid(selectedScanResult.SSID);
				d.setSoftAPPassphrase(pw);
				d.setName(cameraToFind.makeDescription() + " " + cameraToFind.modelDescription());
				d.setUploadKey("00000000000000000000000000000000");
				d.setCameraType(cameraToFind); // we can infer camera type
				d.setAllowOTAUpdate(0);

				JSONObject params = new JSONObject();
				try
				{
					params.put("camera",d.getName());
					params.put("network type", rsnNetwork ? "secured" : "open");
				}
				catch (JSONException e){}
				SyveRioAndroid.mixPanel.trackWifiCamera(cameraToFind.getCameraName(), 1, params);

				// The network is added and a scan issued only if the device insert succeeds, but
				// camera processing starts and the activity finishes either way.
				if (SyveRioAndroidUtils.insertDevice(d))
				{
					APConnect.addNetwork(selectedScanResult.SSID, selectedScanResult.BSSID, wfrag.getPassphrase(), rsnNetwork);
					APConnect.issueScan();
				}
				wfrag = null;
				SyveRioAndroid.startCameraProcessing();
				finish();
			}
		}

		public void onNegativeClick()
		{
            // Cancelling resumes the scanning indicator hidden when the row was tapped; the timer
            // keeps refreshing the list in the meantime.
            setProgressBarIndeterminateVisibility(true);
		}

		public void onThirdOptionClick()
		{
		}

		@Override
		public void onClose()
		{
		}
	}
}
