/*
 * Drives the subscription screen: a fragment on phones or a dialog on tablets, the store chosen by
 * the caller, and premium expiry checks. onCreate reads the "puchasePlace" extra, builds or
 * restores the one UI holder for the device type, and then calls initializeIAP. The update, wait
 * and button methods each send their call to whichever holder exists, the fragment first. Expiry
 * is kept in seconds in two places, the user record from the media library and the "expiration"
 * key of the "syverio" preferences, and the expiry methods combine the two in different ways.
 */
package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IPurchaseButtonCallbacks;
import com.syverio.android.mobi.activities.fragments.SubscriptionFragment;
import com.syverio.android.mobi.domain.InAppErrorDialog;
import com.syverio.android.mobi.domain.SubscriptionTabletDialog;

import fi.bralanor.api.domain.User;
import fi.bralanor.commons.media.MediaLibrary;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

public class SubscriptionActivity extends BaseActivity implements
		IPurchaseButtonCallbacks {

	public static final String TAG = "SubscriptionActivity";

	/**
	 * Static, so it is shared by every instance of this activity. It is written to the saved state
	 * under "thank_you" so a recreated tablet dialog reopens in its thank-you state.
	 */
	private static boolean isThankYouTabletViewVisible = false;
	
	public enum PurchaseType {
		MONTHLY, YEARLY, WIFI_CAMERA
	};

	public enum PurchasePlace {
		GOOGLE, AMAZON, SERVER
	};

	/**
	 * The store through which the purchase is made
	 */
	private PurchasePlace purchasePlaceIntentValue;

	/**
	 * mNoPurchaseBtn is passed to the holder on every updateUi call, and updateUiThankyou sets it
	 * to true.
	 */
	protected boolean mIsPremium = false;
	protected boolean mNoPurchaseBtn = false;
	protected long daysLeft = 0;

	protected long mSubscriptionExpiration = 0;

	// A fragment for ui rendering
	private SubscriptionFragment mSubscriptionFragment = null;
	private SubscriptionTabletDialog mSubscriptionTabletDialog = null;
	
	/**
	 * alert checks this flag so that no error dialog is shown while the activity is paused.
	 */
	protected boolean paused = false;

	/**
	 * Left empty here and called as the last step of onCreate, when the fragment or dialog already
	 * exists.
	 */
	protected void initializeIAP() {
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		paused = true;
	}

	@Override
	protected void onResume() 	{
		super.onResume();
		
		paused = false;

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Both factories are protected, so a subclass can supply its own fragment or dialog.
	 */
	protected SubscriptionFragment getPurchaseFragment() {
		SubscriptionFragment frag = new SubscriptionFragment();
		return frag;
	}
	
	protected SubscriptionTabletDialog getPurchaseDialog(boolean visibleThankyou) {
		SubscriptionTabletDialog frag = new SubscriptionTabletDialog(this, visibleThankyou);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		if(!SyveRioAndroid.isTablet()) {
			setTheme(R.style.Theme_SyveRio);
		}
		
		setContentView(R.layout.base_transparent);

		FragmentManager fm = getFragmentManager();
		// The result of this lookup is discarded; the restored fragment is fetched by tag further
		// down.
		fm.findFragmentById(R.id.fragment_content);
		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// The extra key is spelled "puchasePlace" and the fragment argument uses the same
			// spelling. A missing value falls back to SERVER, but if the intent has no extras at
			// all the field stays null and null is passed on.
			purchasePlaceIntentValue = (PurchasePlace) extras.getSerializable("puchasePlace");
			if(purchasePlaceIntentValue == null)
			{
				purchasePlaceIntentValue = PurchasePlace.SERVER;
			}
		}
		
		if(!SyveRioAndroid.isTablet())
		{
			// After recreation the FragmentManager has already restored the fragment, so it is
			// looked up by its tag. Adding a new one here would put a second copy in the
			// container.
			if (savedInstanceState != null) {
				mSubscriptionFragment = (SubscriptionFragment) getFragmentManager()
						.findFragmentByTag("phoneSubScript");
			} else {
				mSubscriptionFragment = getPurchaseFragment();
				Bundle args = new Bundle();
				args.putSerializable("puchasePlace", purchasePlaceIntentValue);
				mSubscriptionFragment.setArguments(args);
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragment_content, mSubscriptionFragment,
						"phoneSubScript");
				ft.commit();
			}
		}
		else
		{
        	// The tablet dialog is not restored by the framework, so it is rebuilt each time, in
        	// thank-you mode when the saved flag says that view was showing.
        	if (savedInstanceState != null &&
        			savedInstanceState.getBoolean("thank_you")) {
        		mSubscriptionTabletDialog = getPurchaseDialog(true);
        	}
        	else {
            	mSubscriptionTabletDialog = getPurchaseDialog(false);
        	}
            mSubscriptionTabletDialog.setPurchaseType(purchasePlaceIntentValue);
            mSubscriptionTabletDialog.show();
		}
		
		initializeIAP();
	}

	/**
	 * Both values are in seconds, and the check is inclusive: with expires 1500 and now 1500 the
	 * date still counts as valid.
	 */
	protected boolean isValidDate(Long expires, Long now) {
		return now <= expires;
	}

	/**
	 * Returns true if either source gives a date that is not yet past. The user record is checked
	 * first, and the preference is only consulted if that date has expired. Example: db 1000, pref
	 * 2000, now 1500 gives db invalid, then pref valid, so true. A value of 0 or below means that
	 * source has no date.
	 */
	protected boolean isPremium() {
		Long dbExpires = -1L;
		User user = SyveRioAndroid.getMediaLibrary().getUser();
		if (user != null) {
			dbExpires = user.getPremiumExpires();
		}

		SharedPreferences sp = SyveRioAndroid.mContext.getSharedPreferences(
				"syverio", 0);

		long spExpires = sp.getLong("expiration", -1);

		boolean valid = false;

		// check user db
		if (dbExpires > 0) {
			valid = isValidDate(dbExpires, System.currentTimeMillis() / 1000);

			if (!valid && spExpires > 0) {
				valid = isValidDate(spExpires, System.currentTimeMillis() / 1000);
			}
		} else if (spExpires > 0) {
			// check saved
			valid = isValidDate(spExpires, System.currentTimeMillis() / 1000);
		}

		return valid;
	}

	/**
	 * Unlike isPremium, only the user record counts; the "expiration" preference is ignored.
	 */
	protected boolean isSyverioCloudMember() {
		Long dbExpires = -1L;
		User user = SyveRioAndroid.getMediaLibrary().getUser();
		if (user != null) {
			dbExpires = user.getPremiumExpires();
		}

		boolean valid = false;

		// check user db
		if (dbExpires > 0) {
			valid = isValidDate(dbExpires, System.currentTimeMillis() / 1000);
		}

		return valid;
	}
	
	protected void onStartPurchase(PurchaseType ptype) {
		switch (ptype) {

		case MONTHLY:
			break;
		case YEARLY:
			break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	// ***************************************
	// Renders ui on subscription fragment or tablet dialog
	// ***************************************
	public void updateUi() {
		// Posted to the UI thread, so callers on other threads can use this. On the phone path
		// only the fragment is set and on the tablet path only the dialog, so at most one branch
		// does work.
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		      if (mSubscriptionFragment != null) {
					// and update the ui
					mSubscriptionFragment.updateUIFragment(mNoPurchaseBtn);
			} else {
				if (mSubscriptionTabletDialog != null) {
					// and update the ui
					mSubscriptionTabletDialog.updateUIFragment(mNoPurchaseBtn);
				}
			}
		    }
		});
	}
	
	public void updateUiThankyou() {
		runOnUiThread(new Runnable() {
		    @Override
		    public void run() {
		      {
					// and update the ui
					mNoPurchaseBtn = true;
					
		    	  if (mSubscriptionFragment != null) {
						// and update the ui
						mSubscriptionFragment.updateUIFragmentThankyou();
		    	  } else {
		    		  if (mSubscriptionTabletDialog != null) {
		    			  // and update the ui
		    			  mSubscriptionTabletDialog.updateUIFragmentThankyou();
		    			  isThankYouTabletViewVisible = true;
		    		  }
		    	  }
		      }
		    }
		});
	}
	
	public void updateUi(PurchaseType ptype, String title,
			String skuId, String skuType, String skuDesc,
			String skuPrice) {
			
			// A null title becomes "" before the price is appended. With price "$1" the title is
			// then " $1". Only ptype and skuPrice reach the holder.
			if (title == null) {
				title = "";
			}
			
			title += " " + skuPrice;
		
			if (mSubscriptionFragment != null) {
				// and update the ui
				mSubscriptionFragment.updateDetailedUIFragment(ptype, skuPrice);
			} else {
				if (mSubscriptionTabletDialog != null) {
					// and update the ui
					mSubscriptionTabletDialog.updateDetailedUIFragment(ptype, skuPrice);
				}
			}
			
			
			String titleMsg = "title: " + title;
			String skuIdMsg = "skuId: " + skuId;
			String skuTypeMsg = "skuType: " + skuType;
			String skuDescMsg = "skuDesc: " + skuDesc;
	 }
	
	/**
	 * Unlike updateUi, this method and setWaitValidate call the holder directly without going
	 * through runOnUiThread.
	 */
	void setWaitPrice(boolean set, PurchasePlace purPlace) {

		String msg = "setWaitPrice : " + set + ((Object) purPlace);

		if (mSubscriptionFragment != null) {
			// and update the ui
			mSubscriptionFragment.setWaitPrice(set, purPlace);
		} else {
			if (mSubscriptionTabletDialog != null) {
				// and update the ui
				mSubscriptionTabletDialog.setWaitPrice(set, purPlace);
			}
		}

	}

	void setWaitValidate(boolean set) {

		String msg = "setWaitValidate : " + set;

		if (mSubscriptionFragment != null) {
			// and update the ui
			mSubscriptionFragment.setWaitValidate(set);
		} else {
			if (mSubscriptionTabletDialog != null) {
				// and update the ui
				mSubscriptionTabletDialog.setWaitValidate(set);
			}
		}

	}
	

	// ///////////////////////////////////////////////////
	/// Helper functions

	void complain(String message) {
		Log.e(TAG, "**** Subscription error: " + message);
		alert("Error: " + message, false);
	}

	void complain(int code) {
		Log.e(TAG, "**** Subscription error: " + code);
	}

	void complain(int code, boolean term) {
		Log.e(TAG, "**** Subscription error: " + code + " term " + term);
	}

	@SuppressLint("NewApi")
	void alert(String message, boolean term) {

		// A new dialog object is created on each call, and it is shown only while the activity is
		// not paused.
		InAppErrorDialog mInAppErrorDialog = new InAppErrorDialog(this);
		
		String alertMsg = "Showing alert dialog: " + message;
		
		if (!paused) {
			mInAppErrorDialog.handleErrorDialog(message);
		}
	}

	/**
	 * This stores under "subscription" in the activity's private preferences. That is separate
	 * from the "expiration" key in the shared "syverio" file read by the expiry methods.
	 */
	void saveData() {
		SharedPreferences.Editor spe = getPreferences(MODE_PRIVATE).edit();
		spe.putLong("subscription", mSubscriptionExpiration);
		spe.commit();
		String msg = "Saved data: mSubscriptionExpiration = "
				+ String.valueOf(mSubscriptionExpiration);
		
	}

	/**
	 * Reads back the value written by saveData, giving 0 when nothing has been saved yet.
	 */
	void loadData() {
		mSubscriptionExpiration = getPreferences(MODE_PRIVATE).getLong(
				"subscription", 0);

		String msg = "Loaded data: subscription = "
				+ String.valueOf(mSubscriptionExpiration);
		
	}

	// ***************************************
	// Render buttons on subscription fragment or tablet dialog
	// ***************************************
	public void disableEnableButtons(boolean enable, PurchaseType ptype) {

		if (mSubscriptionFragment != null) {
			// and enable or disable the subscription button
			mSubscriptionFragment.disableEnableButtonsInFragment(enable, ptype);
		} else {
			if (mSubscriptionTabletDialog != null) {
				// and enable or disable the subscription button
				mSubscriptionTabletDialog.disableEnableButtonsInFragment(enable, ptype);
			}
		}

	}

	// ***************************************
	// Implementing the interface called on subscription button click.
	// ***************************************
	@Override
	public void onPurchaseButtonClicked(PurchaseType ptype) {
		onStartPurchase(ptype);
	}

	@Override
	public void closeFinish()
	{
		finish();
	}
	
	/**
	 * Return the later of the expiration dates saved in the Mobi user DB and
	 * in the preferences. If no date assigned, return 0.
	 */
	public long getUserExpirationDate() {
		long result = 0;

		SharedPreferences sp = SyveRioAndroid.mContext.getSharedPreferences(
				"syverio", 0);
		long savedExpiration = sp.getLong("expiration", 0);

		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

		User user = mediaLib.getUser();

		String dbMsg = "";
		long expiration = 0;

		if (user != null) {
			if (user.getPremiumExpires() != null)
				expiration = user.getPremiumExpires();
			else
				expiration = 0;

			dbMsg = "getUserExpiration: db val: " + expiration;
		}

		if(expiration != 0 && savedExpiration <= expiration)
			result = expiration;
		else
		{
			String savedMsg = "getUserExpiration: saved: " + savedExpiration;
			result = savedExpiration;
		}
		
		return result;
	}
	
	/**
	 * Returns "" when there is no user or when neither source has a date. A db value of 0 or one
	 * older than the preference is replaced by the preference (default -1). Example: db 0, pref
	 * 1700 gives 1700 seconds, which becomes 1700000 ms before formatting.
	 */
	public String getUserPremiumDate() {
		long eventStartInMillis = System.currentTimeMillis();
		
		SharedPreferences sp = SyveRioAndroid.mContext.getSharedPreferences(
				"syverio", 0);

		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

		User user = mediaLib.getUser();

		String dbMsg = "";
		
		String premiumExpiryDate = "";

		if (user != null) {
			long savedExpiration = sp.getLong("expiration", -1);
			String savedMsg = "saved expiration: " + savedExpiration;

			Long expiration = user.getPremiumExpires();

			dbMsg = "sync db expiration: " + expiration;
			
			if(expiration == 0 && savedExpiration > 0)
			{
				expiration = savedExpiration;
			}
			else if (expiration < savedExpiration)  {
				expiration = savedExpiration;
			}

			if (expiration != 0) {
				eventStartInMillis = expiration * 1000;
				premiumExpiryDate = this.getDateString(eventStartInMillis);
			}
		}
			
		return premiumExpiryDate;
	}

	/**
	 * Takes milliseconds and formats them in GMT as month name, day and year, so 0 ms gives
	 * "January 1, 1970" in an English locale.
	 */
	public String getDateString(long eventStartInMillis)
	{
		// Create a Calendar object and initialize it.
		Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("GMT")); 
		calStart.setTimeInMillis(eventStartInMillis);
		// Create a date formatter.
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");

		try {
			SimpleDateFormat logformatter = new SimpleDateFormat("MMMM d, yyyy HH:ss");
			String logMsg = "sync db expiration: " + logformatter.format(calStart.getTime());
		} catch(Throwable t) {
			String logMsg = "bad programmer: " + t.getMessage();
		}
		// Format the date.
		return formatter.format(calStart.getTime());
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		// Stores the static flag, which onCreate reads back on the tablet path.
		savedInstanceState.putBoolean("thank_you", isThankYouTabletViewVisible);
	}

	/**
	 * Only the tablet path has a dialog to close; on phones nothing happens here.
	 */
	protected void closeDialog() {
		if (SyveRioAndroid.isTablet() &&
				mSubscriptionTabletDialog != null) {
			mSubscriptionTabletDialog.dismiss();
		}
	}
}
