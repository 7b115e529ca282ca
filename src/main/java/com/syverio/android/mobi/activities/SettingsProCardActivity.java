/*
 * Shows the settings header list for one card and lets taps rename it or flip its per-device
 * flags. The header XML is chosen by whether the device has the flashair type or the intent flag
 * asks for it. super.onCreate runs onBuildHeaders and setListAdapter before the extras are read
 * further down, so those methods read the intent themselves. setListAdapter keeps the headers in
 * mHeaders, filters them through shouldAdd and wraps them in a PrefsHeaderAdapter bound to
 * mDevice. Every write or reload opens a SqlDeviceDao, uses it once and closes it.
 */
package com.syverio.android.mobi.activities;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;
import android.view.Display;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.domain.ChangeCardNameDialog;
import com.syverio.android.mobi.domain.Device;

import java.util.ArrayList;
import java.util.List;

public class SettingsProCardActivity extends PreferenceActivity {
	
	private static final String TAG = "SettingsProCardActivity";

	/**
	 * Device being edited, taken from the "deviceObject" extra; refreshList replaces it with a
	 * copy reloaded by MAC, and the update methods change this same object before saving it.
	 */
	protected Device mDevice = null;

  /**
   * Headers last built or filtered; this is the list handed to PrefsHeaderAdapter.
   */
  protected List<Header> mHeaders;

  /**
   * Set from the FLASHAIR extra; when true it forces the flashair header set even if the device
   * type differs.
   */
  protected boolean flashairCard = false;

  public static final String FLASHAIR = "flashairCard";
	
	/**
	 * Reads the extra only while mDevice is still null, because onBuildHeaders can run from
	 * super.onCreate before onCreate has read the extras; after that the cached flag is returned.
	 */
	protected boolean isFlashairCard() {
		if (mDevice == null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				flashairCard = extras.getBoolean(FLASHAIR, false);
		}
		return flashairCard;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before uiForTabletLandOnly, which looks up ll_wrapper in this layout.
		setContentView(R.layout.settings_base_layout);

		uiForTabletLandOnly();
		this.getActionBar().setTitle(getString(R.string.prefManageCards));

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
	    flashairCard = extras.getBoolean(FLASHAIR, false);
			mDevice = (Device) extras.getSerializable("deviceObject");
		}
	}

	@Override
	public void onBuildHeaders(List<Header> target) {
		if ((mDevice != null && mDevice.getType().longValue() == Device.FLASHAIR_DEVICE) || isFlashairCard())
			loadHeadersFromResource(R.xml.settings_flashair_card, target);
		else
			loadHeadersFromResource(R.xml.settings_pro_card, target);
		// Keeps a reference to the filled list so setListAdapter can filter it.
		mHeaders = target;
	}
	
  /**
   * Filter hook used by setListAdapter; subclasses override it, and here every header is kept.
   */
  protected boolean shouldAdd(Header header) {
    return true;
  }
	
	/**
	 * Installs an adapter only when the intent has extras and a device; otherwise
	 * super.setListAdapter is never called and the list has no adapter.
	 */
	@Override
  public void setListAdapter(ListAdapter adapter) {

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			mDevice = (Device) extras.getSerializable("deviceObject");

	    if (mHeaders == null && adapter != null) {
	    	// Save the headers
	    	mHeaders = new ArrayList<Header>();
	      int headerCount = adapter.getCount();
	      for (int i = 0; i < headerCount; i++) {
	          if (shouldAdd((Header) adapter.getItem(i)))
	          	mHeaders.add((Header) adapter.getItem(i));
	      }
	    } else {
	    	// Rebuild the headers and filter them again
	    	this.onBuildHeaders(new ArrayList<Header>());
	    	// onBuildHeaders has just pointed mHeaders at the fresh list, so this loop filters
	    	// that new list.
	    	List<Header> filteredHeaders = new ArrayList<Header>();
	      int headerCount = mHeaders.size();
	      for (int i = 0; i < headerCount; i++) {
	          if (shouldAdd(mHeaders.get(i)))
	          	filteredHeaders.add(mHeaders.get(i));
	      }
	      mHeaders = filteredHeaders;
	    }
	    if (mDevice != null) {
		    String deviceText = "device mac : " + mDevice.getMac();
		    super.setListAdapter(new PrefsHeaderAdapter(this, mHeaders, mDevice));
	    }
		}
  }
  
	@Override
	public void onStart() {
		super.onStart();
		Log.i(TAG, "Settings Activity");
		this.getActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		getListView().setDivider(null);
		getListView().setDividerHeight(0);
		// The check covers the case where setListAdapter never installed a PrefsHeaderAdapter.
		if (getListAdapter() instanceof PrefsHeaderAdapter) {
			((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
			((PrefsHeaderAdapter) getListAdapter()).resume();
		} 
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onHeaderClick(Header header, int position) {
		super.onHeaderClick(header, position);
		
		switch ((int)header.id) {
		
		case R.id.prefCardName: 
			ChangeCardNameDialog mChangeCardNameDialog = new ChangeCardNameDialog(this, mDevice);
			mChangeCardNameDialog.show();		
			break;
		
		case R.id.hiresTransfer:
			// "prefCheck" holds the flag's current state and the stored value is its inverse: true
			// leads to setTransferHires(0); notifyDataSetChanged then redraws the row.
			boolean hiresTransfer = (boolean) header.extras.get("prefCheck");
			updateTransferHires(mDevice, !hiresTransfer);
			((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
			break;
			
		case R.id.proOTAEnable:
			boolean allowOTA = (boolean) header.extras.get("prefCheck");
			updateAllowOTAField(mDevice, !allowOTA);
			((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
			break;	
		}
		
	}

	/**
	 * Turns the boolean into 1 or 0 on the device, saves it with insertOrUpdate and closes the
	 * DAO; with a null device nothing is opened or written.
	 */
	private void updateAllowOTAField(Device device, boolean allowOTA) {
		if (device != null) {
			String macAddress = device.getMac();
			String macText = "Mac address : " + macAddress;
			IDeviceDao mDeviceDao = new SqlDeviceDao();
			mDeviceDao.initialize(SyveRioAndroid.mContext);
			if (allowOTA) {
				String otaText = "allowOTA : " + allowOTA;
				device.setAllowOTAUpdate(1);
			} else {
				String otaText = "allowOTA : " + allowOTA;
				device.setAllowOTAUpdate(0);			
			}
			mDeviceDao.insertOrUpdate(device);
			mDeviceDao.close();
		}
	}

	private void updateTransferHires(Device device, boolean hires) {
		if (device != null) {
			String macAddress = device.getMac();
			String macText = "Mac address : " + macAddress;
			IDeviceDao mDeviceDao = new SqlDeviceDao();
			mDeviceDao.initialize(SyveRioAndroid.mContext);
			if (hires) {
				String hiresText = "transferHires : " + hires;
				device.setTransferHires(1);
			} else {
				String hiresText = "transferHires : " + hires;
				device.setTransferHires(0);			
			}
			mDeviceDao.insertOrUpdate(device);
			mDeviceDao.close();
		}
	}
	
	/**
	 * Same write pattern as the other update methods, for the endless memory flag.
	 */
	private void updateAllowEM(Device device, boolean allowEM) {
		if (device != null) {
			String macAddress = device.getMac();
			String macText = "Mac address : " + macAddress;
			IDeviceDao mDeviceDao = new SqlDeviceDao();
			mDeviceDao.initialize(SyveRioAndroid.mContext);
			if (allowEM) {
				String emText = "allowEM : " + allowEM;
				device.setEndlessMemoryEnable(1);
			} else {
				String emText = "allowEM : " + allowEM;
				device.setEndlessMemoryEnable(0);			
			}
			mDeviceDao.insertOrUpdate(device);
			mDeviceDao.close();
		}
	}	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Log.i(TAG, "onOptionsItemSelected");
		long itemId = item.getItemId();
		// Up arrow behaves as Back; other items return false so they are not consumed.
		if (android.R.id.home == itemId) {
			onBackPressed();
			return true;
		}
		return false;
	}

	/**
	 * On tablets only: in landscape each side gets a tenth of the screen width as margin, e.g.
	 * width 1920 gives 192 left and right; portrait sets margins back to zero.
	 */
	private void uiForTabletLandOnly() {
		if (SyveRioAndroid.isTablet()) {
			Display display = getWindowManager().getDefaultDisplay();
			LinearLayout ll_wrapper = (LinearLayout) findViewById(R.id.ll_wrapper);
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				Point size = new Point();
				display.getSize(size);
				int width = size.x;
				int settingsLayoutMargin = (int) (width * 0.1);
				String marginText = "settings layout margin : " + settingsLayoutMargin;
				// Very narrow widths (under 10 px) round to 0, and then no margins are set.
				if (settingsLayoutMargin > 0)
					param.setMargins(settingsLayoutMargin, 0, settingsLayoutMargin, 0);
			} else {
				param.setMargins(0, 0, 0, 0);
			}
			ll_wrapper.setLayoutParams(param);

		}

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reapplies margins after a rotation; without it a landscape inset would remain in
		// portrait.
		uiForTabletLandOnly();
	}

	/**
	 * Reset ui and update device object
	 * and show wifi network card properties on ui
	 */
	public void refreshList() {
		// have to run on UI thread
		this.runOnUiThread(new Runnable() {
			public void run() {
				// Reloads the device by MAC and gives the new copy to both the activity and the
				// adapter; if the lookup returns null the old device stays.
				if (getListAdapter() != null) {
					Device deviceUiTest = getDevice(mDevice.getMac());
					if (deviceUiTest != null) {
						mDevice = deviceUiTest;
						((PrefsHeaderAdapter) getListAdapter()).mDevice = deviceUiTest;
						((PrefsHeaderAdapter) getListAdapter()).notifyDataSetChanged();
					}
				}
			}
		});
	}
	
    /**
     * get device from device mac address
     */
    private Device getDevice(String macId) {
        // Opens a DAO for this single lookup and closes it before returning.
        Device device = null;
        IDeviceDao mDeviceDao = new SqlDeviceDao();
        mDeviceDao.initialize(SyveRioAndroid.mContext);
        device = mDeviceDao.getDevice(macId);
        mDeviceDao.close();
        return device;
    }

}
