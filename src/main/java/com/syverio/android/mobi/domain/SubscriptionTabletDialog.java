/*
 * Tablet purchase dialog with a swipeable feature carousel, store-priced buy buttons, progress
 * states and a thank-you screen. The hosting context must implement IPurchaseButtonCallbacks and
 * be a SubscriptionActivity, because the constructor and several updates cast it. Construction
 * runs setupView, initView and finishSetup in that order: the layout and pager adapter must exist
 * before views are looked up and bound, and the chosen view state needs those views. After that,
 * the activity drives the dialog through setWaitPrice, setWaitValidate, updateUIFragment and
 * updateDetailedUIFragment, and buy clicks are reported back to the callback with their purchase
 * type.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.net.Uri;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SubscriptionActivity;
import com.syverio.android.mobi.activities.SubscriptionActivity.PurchasePlace;
import com.syverio.android.mobi.activities.SubscriptionActivity.PurchaseType;
import com.syverio.android.mobi.activities.fragments.IPurchaseButtonCallbacks;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionTabletDialog extends BaseCircDialog {
	public static final String TAG = "SubTabletDialog";
	protected Context _context;
	protected LinearLayout premiumLayout, buttonLayout,buyButtonLayout;
	protected RelativeLayout fetchLayout;
	protected SyveRioTextView tvMembershipDate, tvExtendMembershipText, tvMembershipFetching;
	protected SyveRioTextView tvPremiumInfo;
	protected SyveRioTextView tvRateApp;
	protected SyveRioTextView tv_title;
	protected ScrollView thankYouLayout;
	protected Button oneYearButton;
	protected Button oneMonthButton;
	protected IPurchaseButtonCallbacks mCallback;
	protected PurchasePlace mPurchasePlace;
	protected ProgressBar progressSpinner;

	protected ViewPager pager;
	protected MyPagerAdapter adapter;
	protected CirclePageIndicator circlePageIndicator;
	
	/**
	 * Page count the adapter reports. instantiateItem indexes the object list by position, so the
	 * list built in setupView must hold at least this many entries; it holds four.
	 */
	private static int NUM_VIEWS = 4; 

	public SubscriptionTabletDialog(Context context, boolean showThankyou) {
		super(context, 0);
		_context = context;
		// This cast throws ClassCastException unless the context implements the purchase callback
		// interface.
		mCallback = (IPurchaseButtonCallbacks) _context;
		setupView();
		initView();
		finishSetup(showThankyou);
	}

	protected void finishSetup(boolean showThankyou) {
		if (showThankyou) {
			updateUIFragmentThankyou();
		} else {
			showNormalView();
		}
	}

	protected void setupView() {
		// The content view is set here, before initView runs, because initView's findViewById
		// lookups rely on this layout being in place.
		setContentView(R.layout.mh_subscription_tablet_dialog);
		
		// Each page pairs a localized caption with a drawable, and list order is the order in
		// which pages are shown.
		List<CustomObject> listOfObjects = new ArrayList<CustomObject>();
		listOfObjects.add(new CustomObject(_context.getResources().getString(R.string.inAppStorageText), R.drawable.storage));
		listOfObjects.add(new CustomObject(_context.getResources().getString(R.string.inAppShareText), R.drawable.share));
		listOfObjects.add(new CustomObject(_context.getResources().getString(R.string.inAppSyncText), R.drawable.sync));
		listOfObjects.add(new CustomObject(_context.getResources().getString(R.string.inAppBrowseText), R.drawable.browser));
		
		adapter = new MyPagerAdapter(_context, listOfObjects);
	}

	public void initView() {

		buyButtonLayout = (LinearLayout) findViewById(R.id.buyButtonLayout);
		fetchLayout = (RelativeLayout) findViewById(R.id.fetchLayout);
		premiumLayout = (LinearLayout) findViewById(R.id.premiumLayout);
		buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
		thankYouLayout = (ScrollView) findViewById(R.id.thankyouLayout);
		tvMembershipDate = (SyveRioTextView) findViewById(R.id.tv_membership_date);
		tvRateApp = (SyveRioTextView) findViewById(R.id.tv_rate_our_app);
		tv_title = (SyveRioTextView) findViewById(R.id.tv_title);
		tvExtendMembershipText = (SyveRioTextView) findViewById(R.id.tvExtendMembership);
		progressSpinner = (ProgressBar) findViewById(R.id.progressBar);
		tvPremiumInfo = (SyveRioTextView) findViewById(R.id.tvPremiumInfo);
		tvMembershipFetching = (SyveRioTextView) findViewById(R.id.tvMembershipFetching);
		oneYearButton = (Button) findViewById(R.id.oneYearButton);
		
		pager = (ViewPager) findViewById(R.id.pager);
	    // Binds the adapter created in setupView. The indicator then follows the pager's page
	    // changes.
	    pager.setAdapter(adapter);
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		circlePageIndicator.setViewPager(pager);
	}

	public void setPurchaseType(PurchasePlace purPlace) {
		mPurchasePlace = purPlace;
		setWaitPrice(true, mPurchasePlace);
	}

	/**
	 * While waiting, shows the fetch layout with the fetching message naming the store. A place
	 * other than GOOGLE or AMAZON leaves that message empty.
	 */
	public void setWaitPrice(boolean wait, PurchasePlace purPlace) {
		if (wait) {
			fetchLayout.setVisibility(View.VISIBLE);
			String purchasePlace = "";
			if(purPlace == PurchasePlace.GOOGLE){
				purchasePlace = String.format(_context.getResources().getString(R.string.membershipFetching), _context.getResources().getString(R.string.googlePlay));				
			}else if(purPlace == PurchasePlace.AMAZON){
				purchasePlace = String.format(_context.getResources().getString(R.string.membershipFetching), _context.getResources().getString(R.string.amazonStore));				
			}

			tvMembershipFetching.setText(purchasePlace);
		} else {
			fetchLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * While waiting, replaces the buy buttons with the progress layout and the server-update
	 * message; when done, swaps them back.
	 */
	public void setWaitValidate(boolean wait) {
		if (wait) {
			buyButtonLayout.setVisibility(View.GONE);
			fetchLayout.setVisibility(View.VISIBLE);
			tvMembershipFetching.setText(_context.getResources().getString(R.string.UpdatingSyverioServer));
		} else {
			fetchLayout.setVisibility(View.GONE);
			buyButtonLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Premium users see their membership end date, taken from the activity, in place of the buy
	 * buttons. Other users see both buy buttons and the extend text, with the premium panel
	 * hidden.
	 */
	public void updateUIFragment(boolean userHasPremium) {
		if (userHasPremium) {
			premiumLayout.setVisibility(View.VISIBLE);
			String premiumDate = String.format(_context.getResources().getString(R.string.membershipUntil),
					((SubscriptionActivity) _context).getUserPremiumDate());
			tvPremiumInfo.setText(premiumDate);
			buyButtonLayout.setVisibility(View.GONE);
		} else {
			buyButtonLayout.setVisibility(View.VISIBLE);
			oneYearButton.setVisibility(View.VISIBLE);
			oneMonthButton.setVisibility(View.VISIBLE);
			tvExtendMembershipText.setVisibility(View.VISIBLE);
			premiumLayout.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces the carousel and buttons with the thank-you panel. When AppRater yields a store
	 * link, the link is wrapped in an anchor tag, inserted into the rate-us sentence, rendered as
	 * HTML and stripped of underlines. With no link, the rate-us text is hidden.
	 */
	public void updateUIFragmentThankyou() {
		thankYouLayout.setVisibility(View.VISIBLE);
		tvMembershipDate.setText(((SubscriptionActivity) _context).getUserPremiumDate());
		Uri marketUrl = AppRater.marketUrl(_context);
		if (marketUrl != null) {
			String rateUsString = "<a href='" + marketUrl + "'>" + _context.getResources().getString(R.string.rateOurApp) + "</a>";
			String take_moment = String.format(_context.getResources().getString(R.string.pleaseTakeMoment), rateUsString);
			tvRateApp.setText(Html.fromHtml(take_moment));
			// LinkMovementMethod is what makes the anchor respond to taps; without it the link
			// would be styled text only.
			tvRateApp.setMovementMethod(LinkMovementMethod.getInstance());
			UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
			mUrlUnderlineRemover.stripUnderlines(tvRateApp);
		} else {
			tvRateApp.setVisibility(View.GONE);
		}
		
		tv_title.setVisibility(View.GONE);
		pager.setVisibility(View.GONE);
		circlePageIndicator.setVisibility(View.GONE);		
		buttonLayout.setVisibility(View.GONE);
	}

	/**
	 * Fills the yearly or monthly button label with the store price string and makes that button
	 * and the extend text visible. Any other type, including null, throws IllegalArgumentException
	 * before any button is changed.
	 */
	public void updateDetailedUIFragment(PurchaseType ptype, String skuPrice) {
		Button btn;
		String btnText;
		if (ptype == PurchaseType.YEARLY) {
			btn = oneYearButton;
			btnText = String.format(_context.getResources().getString(R.string.oneYearButtonString), skuPrice);
		} else if (ptype == PurchaseType.MONTHLY) {
			btn = oneMonthButton;
			btnText = String.format(_context.getResources().getString(R.string.oneMonthButtonString), skuPrice);
		} else {
			throw new IllegalArgumentException("Bad purchase type");
		}
		btn.setText(btnText);
		btn.setVisibility(View.VISIBLE);
		tvExtendMembershipText.setVisibility(View.VISIBLE);
	}
	
	/**
	 * For YEARLY, only disabling has an effect: it hides the button and the extend text, while
	 * enabling leaves them unchanged. MONTHLY sets the monthly button's visibility either way. Any
	 * other type throws.
	 */
	public void disableEnableButtonsInFragment(boolean enable, PurchaseType ptype) {
		if (ptype == PurchaseType.YEARLY) {
			if(!enable){
				oneYearButton.setVisibility(View.GONE);
				tvExtendMembershipText.setVisibility(View.GONE);
			}
		} else if (ptype == PurchaseType.MONTHLY) {
			if(enable){
				oneMonthButton.setVisibility(View.VISIBLE);
			}else{
				oneMonthButton.setVisibility(View.GONE);				
			}
		} else {
			throw new IllegalArgumentException("Bad purchase type");
		}
	}

	/**
	 * Both listeners only report the purchase type to the host callback; the purchase flow itself
	 * runs there.
	 */
	View.OnClickListener oneYearButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mCallback.onPurchaseButtonClicked(PurchaseType.YEARLY);
		}
	};

	View.OnClickListener oneMonthButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View arg0) {
			mCallback.onPurchaseButtonClicked(PurchaseType.MONTHLY);
		}
	};

	/**
	 * Dismisses the dialog and then asks the host activity to close, so pressing back leaves the
	 * subscription screen entirely.
	 */
	@Override
	public void onBackPressed() {
		this.dismiss();
		// finish activity 
		((SubscriptionActivity)_context).closeFinish();
	}
	
	/**
	 * Looks up the monthly button, wires both click listeners, and hides both buttons and the
	 * extend text. The yearly label set here is replaced once updateDetailedUIFragment supplies a
	 * store price.
	 */
	protected void showNormalView() {
		float oneYearPremiumValue = 49.99f;

			String buttonText = String.format(_context.getString(R.string.oneYearButtonString), oneYearPremiumValue);
			oneYearButton.setText(buttonText);
			oneMonthButton = (Button) findViewById(R.id.oneMonthButton);
			oneYearButton.setOnClickListener(oneYearButtonListener);
			oneMonthButton.setOnClickListener(oneMonthButtonListener);
			oneYearButton.setVisibility(View.GONE);
			oneMonthButton.setVisibility(View.GONE);
			tvExtendMembershipText.setVisibility(View.GONE);
			
	}

	/**
	 * Caption and drawable id for one carousel page.
	 */
	class CustomObject{
		String bottomText;
		int imageResourceId;
		
		public CustomObject(String bottom, int imgResId) {
			this.bottomText = bottom;
			this.imageResourceId = imgResId;
		}		
	}
	
	/**
	 * Inflates one page per position from the object list and adds it to the pager itself.
	 * destroyItem and isViewFromObject cast the page to RelativeLayout, so the page layout's root
	 * must be one.
	 */
	private class MyPagerAdapter extends PagerAdapter {

		LayoutInflater inflater;
		List<CustomObject> listOfObjects;

		public MyPagerAdapter(Context context, List<CustomObject> objects) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.listOfObjects = objects;
		}

		@Override
		public int getCount() {
			return NUM_VIEWS;
		}

		/**
		 * Create the page for the given position. The adapter is responsible
		 * for adding the view to the container given here, although it only
		 * must ensure this is done by the time it returns from
		 * {@link #finishUpdate(ViewGroup)}.
		 * 
		 * @param container
		 *            The containing View in which the page will be shown.
		 * @param position
		 *            The page position to be instantiated.
		 * @return Returns an Object representing the new page. This does not
		 *         need to be a View, but can be some other container of the
		 *         page.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View itemView = inflater.inflate(R.layout.mh_subscription_tablet_dialog_inside_view, container, false);
			ImageView imgView = (ImageView) itemView.findViewById(R.id.inAppImageview);
			TextView bottomText = (TextView) itemView.findViewById(R.id.bottomText);
			CustomObject item = listOfObjects.get(position);
			bottomText.setText(item.bottomText);
			imgView.setImageResource(item.imageResourceId);
			((ViewPager) container).addView(itemView);

			// The inflated view itself serves as the page key that isViewFromObject compares
			// against.
			return itemView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((RelativeLayout) view);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returning null saves no adapter state, and restoreState likewise ignores what it is
			// given.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
