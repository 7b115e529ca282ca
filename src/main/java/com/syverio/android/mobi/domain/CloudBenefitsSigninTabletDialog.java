/*
 * Shows a tablet dialog that pages through four benefit slides, each an image with caption text,
 * with a dot indicator tied to the pager and controls that hand control back to the host. The
 * constructor builds the slide list and adapter, and initView then wires the pager, indicator and
 * click listeners. The context must be a CloudBenefitsSignin, because the login link, the sign-up
 * button and the back key all cast it to call that activity's navigation methods.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.CloudBenefitsSignin;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.components.SyveRioButton;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class CloudBenefitsSigninTabletDialog extends BaseCircDialog {
	public static final String TAG = "CloudBenefitsSigninTabletDialog";

	Context _context;
	private ViewPager pager;
	private MyPagerAdapter adapter;
	private CirclePageIndicator circlePageIndicator;
	/**
	 * getCount returns this rather than the list size, so it must equal the number of CustomObject
	 * entries: fewer entries make objects.get fail in instantiateItem, and extra ones are never
	 * shown.
	 */
	private static int NUM_VIEWS=4;

	/**
	 * Data for one slide: its caption text and the drawable resource id shown with it.
	 */
	static class CustomObject {
		String bottomText;
		int imageResourceId;

		public CustomObject(String bottomText, int imageResourceId) {
			this.bottomText = bottomText;
			this.imageResourceId = imageResourceId;

		}
	}

	public CloudBenefitsSigninTabletDialog(Context context, boolean visibleThankyou) {
		super(context, 0);
		this._context = context;
		// The layout must be set before initView, since its findViewById calls look up views
		// inside this layout.
		setContentView(R.layout.mh_benefits_tablet_dialog);

		List<CustomObject> objects = new ArrayList<CustomObject>();
		objects.add(new CustomObject(_context.getResources().getString(
				R.string.inAppStorageText), R.drawable.storage));
		objects.add(new CustomObject(_context.getResources().getString(
				R.string.inAppShareText), R.drawable.share));
		objects.add(new CustomObject(_context.getResources().getString(R.string.inAppSyncText),
				R.drawable.sync));

		objects.add(new CustomObject(_context.getResources().getString(
				R.string.inAppBrowseText), R.drawable.browser));

		// Built before initView, which hands it to the pager.
		adapter = new MyPagerAdapter(_context, objects);
		initView();

	}

	public void initView() {
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);
		circlePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		circlePageIndicator.setViewPager(pager);

		SyveRioTextView tvLoginTextLink = (SyveRioTextView) findViewById(R.id.tvLoginTextLink);
		SyveRioButton btnSignUp = (SyveRioButton) findViewById(R.id.btnSignUp);

		tvLoginTextLink.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((CloudBenefitsSignin) _context).gotoLoginScreen();
			}
		});
		btnSignUp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				((CloudBenefitsSignin) _context).gotoSignupScreen();
			}
		});

	}

	@Override
	public void onBackPressed() {
		// Dismisses the dialog first, then asks the host activity to close.
		this.dismiss();
		((CloudBenefitsSignin) _context).closeFinish();
	}

	private static class MyPagerAdapter extends PagerAdapter {

		LayoutInflater inflater;
		List<CustomObject> objects;

		public MyPagerAdapter(Context context, List<CustomObject> objects) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.objects = objects;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and then added to the pager by hand; the returned
			// view is itself the key that isViewFromObject compares against.
			View itemView = inflater.inflate(
					R.layout.mh_subscription_tablet_dialog_inside_view, container, false);
			ImageView ivInAppImage = (ImageView) itemView
					.findViewById(R.id.inAppImageview);
			TextView tvBottomText = (TextView) itemView.findViewById(R.id.bottomText);

			CustomObject o = objects.get(position);
			tvBottomText.setText(o.bottomText);
			ivInAppImage.setImageResource(o.imageResourceId);

			((ViewPager) container).addView(itemView);
			return itemView;
		}

		/**
		 * PagerAdapter's ViewGroup variants call these View-based overloads, so they still run;
		 * the cast requires the slide layout's root to be a RelativeLayout, which isViewFromObject
		 * also assumes.
		 */
		@Override
		public void destroyItem(View view, int arg1, Object arg2) {
			((ViewPager) view).removeView((RelativeLayout) arg2);
		}

		@Override
		public int getCount() {
			return NUM_VIEWS;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((RelativeLayout) object);
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {

		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}

	}

}
