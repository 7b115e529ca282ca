/*
 * A subscription screen that moves between a price-loading state, purchase buttons, premium
 * status, a server-validation wait and a thank-you view. The host activity drives it by calling
 * setWaitPrice, updateDetailedUIFragment, updateUIFragment, setWaitValidate and
 * updateUIFragmentThankyou. Each of these, except the button toggle, returns early when the
 * fragment is detached. Button clicks go back to the host through IPurchaseButtonCallbacks with a
 * PurchaseType. A static thank-you flag is saved under "thank_you" and read in onCreateView to
 * choose between the thank-you view and the normal view.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.SubscriptionActivity;
import com.syverio.android.mobi.activities.SubscriptionActivity.PurchasePlace;
import com.syverio.android.mobi.activities.SubscriptionActivity.PurchaseType;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.AppRater;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;

public class SubscriptionFragment extends BaseFragment {
    public static final String TAG = "SubscriptionFragment";

    /**
     * Static, so it is shared by every instance and outlives a recreated fragment; only
     * updateUIFragmentThankyou sets it, to true, and no code here sets it back.
     */
    private static boolean isThankYouScreen = false;
    View view;
    ProgressBar progressSpinner;
    Activity mActivity;

    SyveRioTextView tvPremiumInfo, tvMembershipFetching;
    private SyveRioTextView tvMembershipDate, tvRateApp, tvExtendMembershipText;
    private Button oneMonthButton, oneYearButton;
    /**
     * Assigned in onAttach and cleared in onDestroy; both click listeners call through it.
     */
    IPurchaseButtonCallbacks mCallback;
    private ILoginCallbacks listenerLogin;

    // Layouts in subscription view
    private RelativeLayout fetchLayout;
    private LinearLayout premiumLayout, buttonLayout;
    private ScrollView thankYouLayout, scrollViewImages;
    private LinearLayout buyButtonLayout;

    // Listener for Button
    View.OnClickListener oneYearButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mCallback.onPurchaseButtonClicked(PurchaseType.YEARLY);
        }
    };

    View.OnClickListener oneMonthButtonListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            mCallback.onPurchaseButtonClicked(PurchaseType.MONTHLY);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.mh_subscription_phone_view, container, false);
        initView(view);

        // The bundle is null on first creation, so the normal view is shown; only a saved true
        // flag restores the thank-you layout after recreation.
        if (savedInstanceState != null ? savedInstanceState.getBoolean("thank_you") : false) {

            String s = "savedInstanceState : "+savedInstanceState.getBoolean("thank_you");

            updateUIFragmentThankyou();
        }
        else {
            showNormalView();
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the callback interface fails here, and the exception
            // is rethrown with the activity's name so the cause is visible.
            mCallback = (IPurchaseButtonCallbacks) activity;
            mActivity = activity;
            String s = "mActivity onAttach: " + mActivity;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnStartPurchaseListener");
        }
    }

    /**
     * Caches the layout's views for later state changes. oneMonthButton is not looked up here but
     * in setView, so the monthly paths of updateDetailedUIFragment and
     * disableEnableButtonsInFragment need setView to have run first.
     */
    public void initView(View view) {

        scrollViewImages = (ScrollView) view.findViewById(R.id.scrollViewImages);
        buttonLayout = (LinearLayout) view.findViewById(R.id.buttonLayout);

        thankYouLayout = (ScrollView) view.findViewById(R.id.thankyouLayout);
        tvMembershipDate = (SyveRioTextView) view.findViewById(R.id.tv_membership_date);
        tvRateApp = (SyveRioTextView) view.findViewById(R.id.tv_rate_our_app);

        buyButtonLayout = (LinearLayout) view.findViewById(R.id.buyButtonLayout);

        fetchLayout = (RelativeLayout) view.findViewById(R.id.fetchLayout);
        premiumLayout = (LinearLayout) view.findViewById(R.id.premiumLayout);
        progressSpinner = (ProgressBar) view.findViewById(R.id.progressBar);

        tvPremiumInfo = (SyveRioTextView) view.findViewById(R.id.tvPremiumInfo);
        tvMembershipFetching = (SyveRioTextView) view.findViewById(R.id.tvMembershipFetching);
        oneYearButton = (Button) view.findViewById(R.id.oneYearButton);

        tvExtendMembershipText = (SyveRioTextView) view.findViewById(R.id.tvExtendMembership);

    }

    /**
     * Wires both buttons, then hides them and the extend text while the store price is fetched;
     * updateDetailedUIFragment later replaces the text and shows them.
     */
    private void setView(final PurchasePlace purPlace) {

        float price = 49.99f;

        // The same format resource gets a float here and the store's price string in
        // updateDetailedUIFragment, so its specifier must accept both, as %s does.
        String buttonString = String.format(getResources().getString(R.string.oneYearButtonString),
                price);
        oneYearButton.setText(buttonString);

        oneMonthButton = (Button) view.findViewById(R.id.oneMonthButton);
        oneYearButton.setOnClickListener(oneYearButtonListener);
        oneMonthButton.setOnClickListener(oneMonthButtonListener);

        // Waiting for the price
        oneYearButton.setVisibility(View.GONE);
        oneMonthButton.setVisibility(View.GONE);
        tvExtendMembershipText.setVisibility(View.GONE);
        // true shows the fetch layout with the store-specific message.
        setWaitPrice(true, purPlace);

    }

    public void onPause() {
        super.onPause();
    }

    public void onResume() {
        super.onResume();


    }

    public void onStop() {
        super.onStop();
    }

    public void onDestroy() {
        super.onDestroy();
        // Drops the host reference taken in onAttach.
        mCallback = null;
    }


    /**
     * For GOOGLE or AMAZON, the store's display name is formatted into membershipFetching; any
     * other value, including null, leaves the message empty. Passing false just hides the fetch
     * layout.
     */
    public void setWaitPrice(boolean set, PurchasePlace purPlace) {
        if (getActivity() == null)
            return;
        if (set) {
            fetchLayout.setVisibility(View.VISIBLE);

            String storeName = "";
            if(purPlace == PurchasePlace.GOOGLE)
            {
                storeName = String.format(getActivity().getResources().getString(R.string.membershipFetching), getResources().getString(R.string.googlePlay));

            }
            else if(purPlace == PurchasePlace.AMAZON)
            {
                storeName = String.format(getActivity().getResources().getString(R.string.membershipFetching), getResources().getString(R.string.amazonStore));
            }

            tvMembershipFetching.setText(storeName);
        } else {
            fetchLayout.setVisibility(View.GONE);
        }
    }

    /**
     * While the purchase is confirmed with the server, the buy buttons are hidden behind the fetch
     * layout. false reverses both changes.
     */
    public void setWaitValidate(boolean set) {
        if (getActivity() == null)
            return;
        if (set) {
            buyButtonLayout.setVisibility(View.GONE);
            fetchLayout.setVisibility(View.VISIBLE);

            tvMembershipFetching.setText(getActivity().getResources().getString(
                    R.string.UpdatingSyverioServer));
        } else {

            fetchLayout.setVisibility(View.GONE);
            buyButtonLayout.setVisibility(View.VISIBLE);

        }
    }

    /**
     * The premium branch casts the host to SubscriptionActivity to read the membership end date.
     * The non-premium branch shows only the yearly button; the monthly button's visibility is left
     * to the other update methods.
     */
    public void updateUIFragment(boolean isPremium) {
        if (getActivity() == null)
            return;
        if (isPremium) {
            premiumLayout.setVisibility(View.VISIBLE);
            String premiumDate = String.format(getActivity().getResources().getString(
                    R.string.membershipUntil),((SubscriptionActivity) getActivity()).getUserPremiumDate());
            tvPremiumInfo.setText(premiumDate);
            buyButtonLayout.setVisibility(View.GONE);
        } else {

            buyButtonLayout.setVisibility(View.VISIBLE);
            oneYearButton.setVisibility(View.VISIBLE);
            tvExtendMembershipText.setVisibility(View.VISIBLE);
            premiumLayout.setVisibility(View.GONE);

        }
    }

    /**
     * Builds an HTML anchor to the store URI, formats it into the pleaseTakeMoment text, makes it
     * clickable with LinkMovementMethod and strips the underline. When AppRater gives no URI, the
     * rating line is hidden instead. The images and purchase buttons are then hidden, and the
     * static flag is set so a later save restores this view.
     */
    public void updateUIFragmentThankyou() {
        if (getActivity() == null)
            return;
        thankYouLayout.setVisibility(View.VISIBLE);
        tvMembershipDate.setText(((SubscriptionActivity) getActivity()).getUserPremiumDate());
        Uri uri = AppRater.marketUrl(getActivity());
        if (uri != null) {
            String linkToMarket = "<a href='" + uri + "'>"
                    + getResources().getString(R.string.rateOurApp) + "</a>";
            String rate = String.format(getResources().getString(R.string.pleaseTakeMoment),
                    linkToMarket);
            tvRateApp.setText(Html.fromHtml(rate));

            tvRateApp.setMovementMethod(LinkMovementMethod.getInstance());
            UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
            mUrlUnderlineRemover.stripUnderlines(tvRateApp);
        } else {
            tvRateApp.setVisibility(View.GONE);
        }


        scrollViewImages.setVisibility(View.GONE);
        buttonLayout.setVisibility(View.GONE);


        isThankYouScreen = true;
    }

    /**
     * Picks the button by type and formats the store's price string into it; for example, MONTHLY
     * with "$4.99" fills oneMonthButtonString and shows the monthly button. Any other type,
     * including null, throws before any view changes.
     */
    public void updateDetailedUIFragment(PurchaseType ptype,
                                         String skuPrice) {
        if (getActivity() == null)
            return;

        Button btn = null;
        String btnText = "";

        if (ptype == PurchaseType.YEARLY) {
            btn = oneYearButton;
            btnText = String.format(getActivity().getResources().getString(R.string.oneYearButtonString), skuPrice);
        } else if (ptype == PurchaseType.MONTHLY) {
            btn = oneMonthButton;
            btnText = String.format(getActivity().getResources().getString(R.string.oneMonthButtonString), skuPrice);
        } else {
            throw new IllegalArgumentException("Bad purchase type");
        }

        btn.setText(btnText);
        btn.setVisibility(View.VISIBLE);
        tvExtendMembershipText.setVisibility(View.VISIBLE);

        // Built but never used.
        String s = "skuPrice: " + skuPrice;
    }


    /**
     * The two types behave differently: disabling hides either button, but enabling YEARLY changes
     * nothing, while enabling MONTHLY shows that button. Unlike the other update methods, this one
     * has no detached-fragment check.
     */
    public void disableEnableButtonsInFragment(boolean enable, PurchaseType ptype) {
        if (ptype == PurchaseType.YEARLY) {
            if (!enable) {

                oneYearButton.setVisibility(View.GONE);
            }
        } else if (ptype == PurchaseType.MONTHLY) {
            if (enable) {
                oneMonthButton.setVisibility(View.VISIBLE);
            } else {
                oneMonthButton.setVisibility(View.GONE);
            }
        } else {
            throw new IllegalArgumentException("Bad purchase type");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle saveState) {
        super.onSaveInstanceState(saveState);
        // Stores the static flag so onCreateView can choose the thank-you view after recreation.
        saveState.putBoolean("thank_you", isThankYouScreen);
    }


    private void showNormalView() {
        // The arguments must have been supplied with the key spelled exactly "puchasePlace"; a
        // missing key gives null, which setWaitPrice treats as an unknown store with an empty
        // message.
        PurchasePlace purchasePlaceIntentValue = (PurchasePlace) getArguments().getSerializable("puchasePlace");

        setView(purchasePlaceIntentValue);
    }
}
