/*
 * Tablet purchase dialog for the Wi-Fi camera subscription, built on SubscriptionTabletDialog. It
 * switches between a fetch layout with a status text, shown while a price or a server validation
 * is pending, and a button layout holding Buy and Cancel. Buy reports a WIFI_CAMERA purchase to
 * mCallback, and Cancel closes both the dialog and the owning activity. updateDetailedUIFragment
 * puts the fetched price on the Buy button.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SubscriptionActivity;
import com.syverio.android.mobi.components.SyveRioTextView;

public class WifiSubTabletDialog extends SubscriptionTabletDialog {
	public static final String TAG = "WifiSubTabletDialog";
	protected Button btnBuy;
	protected Button btnCancel;

	public WifiSubTabletDialog(Context context, boolean showNormalView) {
		super(context,showNormalView);
	}

	@Override
	protected void finishSetup(boolean showNormalView) {
		// The showNormalView flag is ignored, and showNormalView is empty here, so setup leaves
		// the layout exactly as initView wired it.
		showNormalView();
	}


	// Setup main layout view.
	@Override
	protected void setupView() {
		setContentView(R.layout.mh_wificam_purchase_dialog);
	}

	// Initialize main layout view.
	@Override
	public void initView() {
		// These inherited fields must be assigned here before any of the set and update methods
		// below run, because all of them dereference the fields.
		fetchLayout = (RelativeLayout) findViewById(R.id.fetchLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		progressSpinner = (ProgressBar) findViewById(R.id.progressBar);
		tvMembershipFetching = (SyveRioTextView) findViewById(R.id.tvMembershipFetching);

		btnBuy = (Button) findViewById(R.id.btnBuy);
		btnBuy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A click while no callback is set does nothing.
				if (mCallback != null)
					mCallback.onPurchaseButtonClicked(SubscriptionActivity.PurchaseType.WIFI_CAMERA);
			}
		});
		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	// While waiting for the price, shows the "Fetching..." text with
	// the Google or Amazon store name embedded in it.
	@Override
	public void setWaitPrice(boolean set, SubscriptionActivity.PurchasePlace purchasePlace) {
		if (set) {
			fetchLayout.setVisibility(View.VISIBLE);
			buttonLayout.setVisibility(View.GONE);
			// For any purchase place other than Google or Amazon, the status text is set to an
			// empty string.
			String purchasePlaceString = "";
			if (purchasePlace == SubscriptionActivity.PurchasePlace.GOOGLE)
				purchasePlaceString = String.format(_context.getResources().getString(R.string.membershipFetching),_context.getResources().getString(R.string.googlePlay));
			else if (purchasePlace == SubscriptionActivity.PurchasePlace.AMAZON)
				purchasePlaceString = String.format(_context.getResources().getString(R.string.membershipFetching), _context.getResources().getString(R.string.amazonStore));
			String message = "purchasePlace : " + purchasePlaceString;
			tvMembershipFetching.setText(purchasePlaceString);
		} else {
			fetchLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.VISIBLE);
		}
	}

	// While waiting for validation, shows the server update text.
	@Override
	public void setWaitValidate(boolean set) {
		if (set) {
			buttonLayout.setVisibility(View.GONE);
			fetchLayout.setVisibility(View.VISIBLE);
			tvMembershipFetching.setText(_context.getResources().getString(R.string.UpdatingSyverioServer));
		} else {
			fetchLayout.setVisibility(View.GONE);
			buttonLayout.setVisibility(View.VISIBLE);
		}
	}

	// Hides the buttons for premium users, otherwise shows them.
	@Override
	public void updateUIFragment(boolean premium) {
		if (premium) {
			buttonLayout.setVisibility(View.GONE);
		} else {
			buttonLayout.setVisibility(View.VISIBLE);
			// Only the non-premium branch hides the status text; the premium branch leaves its
			// visibility unchanged.
			tvMembershipFetching.setVisibility(View.GONE);
		}
	}

	@Override
	public void updateUIFragmentThankyou() {
		buttonLayout.setVisibility(View.GONE);
	}


	// Shows the price on the "Buy" button.
	@Override
	public void updateDetailedUIFragment(SubscriptionActivity.PurchaseType purchaseType, String price) {
		// This dialog sells a single product, so any other purchase type is rejected with an
		// exception instead of being ignored.
		if (purchaseType != SubscriptionActivity.PurchaseType.WIFI_CAMERA)
			throw new IllegalArgumentException("Bad purchase type");

		String buy = String.format(_context.getResources().getString(R.string.Buy),price);
		btnBuy.setText(buy);
		btnBuy.setVisibility(View.VISIBLE);

		String message = "skuPrice: " + price;
	}

	@Override
	public void disableEnableButtonsInFragment(boolean enable, SubscriptionActivity.PurchaseType purchaseType) {

	}

	@Override
	public void onBackPressed() {
		// _context must be a SubscriptionActivity; otherwise the cast throws after the dialog has
		// already been dismissed.
		dismiss();
		((SubscriptionActivity)_context).closeFinish();
	}

	@Override
	protected void showNormalView() {

	}
}
