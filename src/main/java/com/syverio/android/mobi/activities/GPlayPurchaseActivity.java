/*
 * Adapts the Google Play subscription screen to a single one-time product, the Wi-Fi camera
 * feature, by overriding the base class's hooks for the fragment, dialog, SKU list and results.
 * When the inventory query returns, a verified existing purchase marks the feature owned and
 * closes the screen. Otherwise the product's store details go to the UI and the price wait ends. A
 * finished purchase marks the feature owned on success or on an already-owned response, then
 * finishes with a toast on the main thread.
 */
package com.syverio.android.mobi.activities;

import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.SubscriptionFragment;
import com.syverio.android.mobi.activities.fragments.WifiCameraPurchaseFrag;
import com.syverio.android.mobi.domain.SubscriptionTabletDialog;
import com.syverio.android.mobi.domain.WifiSubTabletDialog;

import java.util.List;

// this one handles one-time purchases (versus subscriptions)
public class GPlayPurchaseActivity extends GPlaySubscriptionActivity {
	
	public static final String TAG = "GPlayPurchaseActivity";
	/**
	 * Consumed when the store reports the item already owned; skipped while null.
	 */
	Purchase cameraPurchase;

	@Override
	protected SubscriptionFragment getPurchaseFragment() {
		SubscriptionFragment frag = new WifiCameraPurchaseFrag();
		return frag;
	}

	@Override
	protected SubscriptionTabletDialog getPurchaseDialog(boolean visibleThankyou) {
		return new WifiSubTabletDialog(this, visibleThankyou);
	}

	/**
	 * Refreshes the inherited premium flag first, then counts the feature as bought if the user is
	 * premium or the camera flag is set.
	 */
	@Override
	protected boolean isPurchased() {
		mIsPremium = isPremium();
		return mIsPremium || SyveRioAndroid.wifiCameraPurchased;
	}

	@Override
	protected void loadSkus(List<String> skus) {
		// This SKU id must match the one looked up in onQueryInventoryResult.
		skus.add("syverio_wifi_camera_0001");
	}

	@Override
	protected void onQueryInventoryResult(IabResult result, Inventory inventory) {
		Purchase cameraPurchase = inventory.getPurchase("syverio_wifi_camera_0001");
		// Ownership needs both a purchase record and a passing payload check; a purchase that
		// fails the check counts as not owned.
		boolean hasCamSupport = (cameraPurchase != null && verifyDeveloperPayload(cameraPurchase));
		if (!hasCamSupport) {
			// update the UI
			SkuDetails skuDetails = inventory.getSkuDetails("syverio_wifi_camera_0001");
			if (skuDetails != null) {
				Log.i(TAG, "Wifi camera support not purchased, update details");
				updateUi(SubscriptionActivity.PurchaseType.WIFI_CAMERA, skuDetails.getTitle(), skuDetails.getSku(), skuDetails.getType(), skuDetails.getDescription(), skuDetails.getPrice());
			}
		
			// The no-argument updateUi runs even when the store returned no details for the
			// product.
			updateUi();
			setWaitPrice(false, SubscriptionActivity.PurchasePlace.GOOGLE);
			Log.i(TAG, "Initial inventory query finished; enabling main UI.");
		} else {
			markWifiCamOwned();
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(GPlayPurchaseActivity.this, getString(R.string.wifiAlreadyPurchased), Toast.LENGTH_LONG).show();
					finish();
				}
				
			});
			Log.i(TAG, "Wifi camera support already purchased");
		}
	}
	
	/**
	 * Persists the flag in the private "syverio" preferences (mode 0) with apply, which writes in
	 * the background, and sets the static flag so isPurchased sees it at once in this process.
	 */
	protected void markWifiCamOwned() {
		SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", 0);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putBoolean("wifi_camera_purchased", true);
		edit.apply();
		SyveRioAndroid.wifiCameraPurchased = true;
	}

	@Override
	protected void iabPurchaseFinished(IabResult result, Purchase purchase) {
		Log.i(TAG, "Purchase wifi camera finished: " + result + ", purchase: " + purchase);

	    // Returns early once the helper is gone, since consumeAsync below needs it.
	    if (mHelper == null) return;

		if (result.isFailure()) {
			// Handle error
			setWaitValidate(false);
			// 7: item already owned
			if (result.getResponse() == 7) {
				if (cameraPurchase != null) {
					// consume the one that we know is owned
					mHelper.consumeAsync(cameraPurchase, null);
				}
				// Ownership is recorded even when no purchase object is held to consume.
				markWifiCamOwned();
				
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast.makeText(GPlayPurchaseActivity.this, getString(R.string.wifiCamAlreadyOwned), Toast.LENGTH_LONG).show();
						finish();
					}
					
				});
            }
            
            // Any other failure only ends the validation wait and leaves the screen open.
            return;
        }
		else {
			// A missing or unverified purchase ends the wait without recording ownership.
			if (purchase == null || !verifyDeveloperPayload(purchase)) {
				Log.e(TAG, "Wifi camera purchase could not be verified");
				setWaitValidate(false);
				return;
			}
			// we have purchased the camera support
			markWifiCamOwned();
			
			// The toast and finish are posted to the main thread, whichever thread delivered this
			// result.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(GPlayPurchaseActivity.this, getString(R.string.wifiCamPurchased), Toast.LENGTH_LONG).show();
					finish();
				}
				
			});
		}
	}

}
