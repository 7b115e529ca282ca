/*
 * Drives Google Play in-app billing for the cloud subscriptions and a one-time camera item, built
 * on SubscriptionActivity. initializeIAP creates the IabHelper and starts asynchronous setup.
 * iabSetupFinished then either shows the already-subscribed state or queries inventory, and
 * onQueryInventoryResult either starts server validation of an owned subscription or shows prices.
 * A purchase begins in onStartPurchase with a payload derived from the user id, returns through
 * onActivityResult to the helper, and ends in iabPurchaseFinished, which validates, records
 * analytics and extends the stored expiration. mHelper is shared across these steps and is nulled
 * in onDestroy so late callbacks return early.
 */
package com.syverio.android.mobi.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.android.vending.billing.util.SkuDetails;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;
import com.syverio.android.mobi.utils.SyverioVerify;
import com.syverio.android.mobi.utils.SyverioVerifyGoogle;
import com.syverio.android.mobi.utils.SimpleExtractor;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.Product;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import fi.bralanor.commons.SyveRioDigestUtils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class GPlaySubscriptionActivity extends SubscriptionActivity {
	/**
	 * Request code passed to every launch*PurchaseFlow call, so that handleActivityResult in
	 * onActivityResult can recognise the billing result.
	 */
	final static int RC_REQUEST = 10042;
	public static final String TAG = "GPlaySubActivity";
	
	/**
	 * Stays at this default until SKU details from the inventory query supply a currency; it is
	 * later sent with the e-commerce hit.
	 */
	String currencyCode = "USD";

	/**
	 * Receives the outcome of the asynchronous server verification started in validatePurchase,
	 * which can arrive after the local purchase handling has already returned.
	 */
	public class VerifyResults implements SyverioVerify.VerifyListener{
		@Override
		public void onVerifySuccess(){
			// A successful verification marks the user premium and refreshes the UI.
			SyveRioAndroid.mixPanel.trackPurchaseVerify("google", null,null);
			mIsPremium = true;
			updateUi();
		}	
		@Override
		public void onVerifyFailed(int code, int subcode, String msg){
			
			JSONObject params = new JSONObject();
			// If building the JSON fails, the error is still tracked with whatever fields were
			// added before the exception.
			try{
				params.put("msg",msg);
				params.put("code",code);
				params.put("subcode",subcode);
			}catch(JSONException je){
				je.printStackTrace();
			}
			SyveRioAndroid.mixPanel.trackPurchaseVerifyError("google", null,params);
			// The UI is refreshed on failure too, but mIsPremium is left as it was.
			updateUi();
		}
	};
	
	VerifyResults verifyResults = new VerifyResults();
	
	@Override
	void complain(int resultCode){
		// Errors reported this way always terminate, because term is true.
		complain(resultCode, true);
	}
	
	// negative codes come from IabHelper, positive ones from the Play billing service
	@Override
	void complain(int resultCode,boolean term){
		String msg = "";
		// Several codes share one message, and both the IabHelper code and the matching service
		// code can map to the same string, e.g. -1005 and 1 both give userCanceled. Unlisted codes
		// leave msg empty, and that empty message is still passed to alert.
		switch(resultCode){
		case -1012:
			msg = SyveRioAndroid.mContext.getString(R.string.networkErrorBody);
			break;
		case -1011:
			msg = SyveRioAndroid.mContext.getString(R.string.noResponse);
			break;
		case -1009:
			msg = SyveRioAndroid.mContext.getString(R.string.itemUnavailable);
			break;
		case -1008:
		case 6:
			msg = SyveRioAndroid.mContext.getString(R.string.gplayGeneralError);
			break;
		case -1007:
			msg = SyveRioAndroid.mContext.getString(R.string.gplayGeneralError);
			break;
		case -1006:
			msg = SyveRioAndroid.mContext.getString(R.string.gplayGeneralError);
			break;
		case -1005:
		case 1:
			msg = SyveRioAndroid.mContext.getString(R.string.userCanceled);
			break;
		case -1004:
			msg = SyveRioAndroid.mContext.getString(R.string.gplaySendIntentFailure);
			break;
		case -1003:
			msg = SyveRioAndroid.mContext.getString(R.string.verificationError);
			break;
		case -1002:
		case -1001:
		case 3:
			msg = SyveRioAndroid.mContext.getString(R.string.gplayResponseFailure);
			break;
		case 5:
			msg = SyveRioAndroid.mContext.getString(R.string.developerError);
			break;
		case 7:
			msg = SyveRioAndroid.mContext.getString(R.string.subscriptionAlreadyOwned);
			break;
		default:
			break;
		}
		Log.e(TAG,"**** Subscription error: " + resultCode + " " + msg);
		// term is passed through to alert unchanged.
		alert(msg,term);
	}


	/**
	 * Inventory callback: it is ignored once onDestroy has nulled mHelper. On failure it clears
	 * the validation wait state and reports the service's response code.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if ( mHelper != null){
				if (result.isFailure()) {
					setWaitValidate(false);	
					complain(result.getResponse());
				}else
					onQueryInventoryResult(result,inventory);
			}
		}
	};
	
	/**
	 * Set in initializeIAP and nulled in onDestroy; each asynchronous callback checks it before
	 * doing any work.
	 */
	IabHelper mHelper;
	
	static final String TEST_SKU_PURCHASED = "android.test.purchased";
	static final String TEST_SKU_CANCELED = "android.test.canceled";
	static final String TEST_SKU_REFUNDED = "android.test.refunded";
	static final String TEST_SKU_UNAVAILABLE = "android.test.unavailable";
	
	static final String SKU_MONTH_SUBSCRIPTION = "syverio_cloud_monthly_membership";
	static final String SKU_YEAR_SUBSCRIPTION = "syverio_cloud_annual_membership_ww";
	static final String SKU_WIFI_CAMERA = "syverio_wifi_camera_0001";

	
	// true if the subscription is still active (more than 90 days left or premium)
	protected boolean isPurchased(){
		// Example: 91 days left returns true even without premium, while exactly 90 falls through
		// to the isPremium() result.
		int daysLeft = SyveRioAndroid.daysTilSubscriptionExpires();
		Log.i(TAG,"days left: " + daysLeft);
		mIsPremium = isPremium();
		return (daysLeft > 90 || mIsPremium);
	}

	/**
	 * Fills the caller's list in place with the two subscription SKUs whose details the inventory
	 * query should fetch.
	 */
	protected void loadSkus(List<String> additionalSkuList){
		additionalSkuList.add(SKU_YEAR_SUBSCRIPTION);
		additionalSkuList.add(SKU_MONTH_SUBSCRIPTION);
	}
	

	@Override
	protected void initializeIAP(){
		// Billing only starts when a network is available and no Wi-Fi transfer device is
		// connected; otherwise a network error is shown and the screen terminates.
		if (ConnectivityTask.isNetworkConnected() && !ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)){
			loadData();
			String base64EncodedPublicKey = "";
			try {
				base64EncodedPublicKey  = SimpleExtractor.detract("wbhVWJePMVTGCOgnhfMXpEnXTcF3Rcd6z1vHqIkXUqHTOHGz6jKxgHp0ya2nHrbS39xuHh2yuOAf6VYELviqzXiazaLfiKBuf1fPZcKjn+a6BhnA7owZ00Xpy28BW6r2Q+OTtO0k7i9BPZa9sQBj80SkFgqISBcOu/XTPkikXC+0eRQ4FO8/fHIVoY6ldtMFOKFksYuVxTfwRX2awfEUi+zBKNPZnVEJX/iRS+w7S2JSMtdShX+25VPQboF7Tv+G4oIgqc5MqeyC7uZZnfu5Yc54qGb6V/m/iTNjw7YxPqm0JajcO0nBboYiQH7f6qGy4wStwlLqughwa6gqXO+mbx5EOCFzdEeibc++3nNTJpsugVHdE+7uPL5gfKpx31aS+uXR95PiR8lRI7DdD2dujyr8pED2mqWxl5dLXM40L25mSiZa5G6Qzx8SO+iyMgoscJcYI/vN/3ynFsQ8HRWRicagkEU8w+NpPSEIbcKi+8+AM29QwOYx3WCLZMnlttmRZD1ic4CWjbZe4SpT/QUXjA==");
				// The last eight characters of the extracted text are dropped before it is used as
				// the signature key. Any failure during extraction is turned into a
				// RuntimeException that stops the activity.
				int end = base64EncodedPublicKey.length() - 8;
				base64EncodedPublicKey = base64EncodedPublicKey.substring(0,end);
			} catch (Exception e) {
				e.printStackTrace();
				throw new RuntimeException("Invalid gplay key - upgrade app");
			}
	        // Sanity checks left over from the billing sample
	        if (base64EncodedPublicKey.contains("CONSTRUCT_YOUR")) {
	            throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
	        }
	        if (getPackageName().startsWith("com.example")) {
	            throw new RuntimeException("Please change the sample's package name! See README.");
	        }
		
	        // Create the helper, passing it our context and the public key to verify signatures with

	        mHelper = new IabHelper(SyveRioAndroid.mContext, base64EncodedPublicKey);
	        
			// enable debug logging in debug mode

			mHelper.enableDebugLogging(SyveRioAndroid.debugMode);
	        

	        // Start setup. This is asynchronous and the specified listener
	        // will be called once setup completes.
	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) {
	            	iabSetupFinished(result);
	            }
	            
	         });
		}else{
			complain(-1012,true);
		}
	}
	
    /**
     * Runs once asynchronous helper setup completes. It must check for disposal before touching
     * mHelper again.
     */
    protected void iabSetupFinished(IabResult result){
        if (!result.isSuccess()) {
            // Oh noes, there was a problem.
        	complain(-1008);
            return;
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null){         	
        	return;
        }
        
        // IAB is fully set up. Now, let's get an inventory of stuff we own.

		if (isPurchased()){
			mNoPurchaseBtn = true;
			updateUi();
			setWaitPrice(false,SubscriptionActivity.PurchasePlace.GOOGLE);
			return;
		}
		SyveRioAndroid.mixPanel.trackPurchaseOffer("google", null, null);
		mNoPurchaseBtn = false;
    	List<String> additionalSkuList = new ArrayList<String>();
    	loadSkus(additionalSkuList);
        try{
            // The true argument asks for SKU details as well as purchases, so prices for the
            // listed SKUs are available in onQueryInventoryResult.
            mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
        }catch(IllegalStateException ise){
        	Log.e(TAG,"Refresh inventory failed: " + ise.getMessage());
        	// The helper throws IllegalStateException when it is not in a state to query; the
        	// screen is then closed instead of waiting forever.
        	finish();
        }
    }
    
    
    // helper function
    protected static boolean verifyDeveloperPayload(Purchase p){
    	
    	
        // The payload must equal the hex SHA-1 of the user id's decimal string, the same value
        // onStartPurchase attaches to each purchase. For example, user id 42 hashes the bytes of
        // "42".
        String payload = p.getDeveloperPayload();
    	MessageDigest digest = null;
    	
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		digest.reset();
		Long id = SyveRioAndroid.getUserId_2(); 
		// Without a user id no expected payload can be built, so the purchase is treated as not
		// belonging to this user.
		if (id == null){
			Log.e(TAG,"Subscription validate failed: no user id");
			return false;
		}else
			digest.update(id.toString().getBytes());
		String sentPayload = SyveRioDigestUtils.toHex(digest.digest());
		if (!payload.equals(sentPayload)){
			Log.i(TAG,"Subscription validate failed");
			return false;
		}
    	return true;
    }
    

    protected void onQueryInventoryResult(IabResult result, Inventory inventory){
    	
		Purchase monthPurchase = inventory.getPurchase(SKU_MONTH_SUBSCRIPTION);
		Purchase yearPurchase = inventory.getPurchase(SKU_YEAR_SUBSCRIPTION);
		
		// Owning either subscription counts as premium, but only if its payload matches the
		// current user.
		mIsPremium = (monthPurchase != null && verifyDeveloperPayload(monthPurchase)) || (yearPurchase != null && verifyDeveloperPayload(yearPurchase));

		Log.i(TAG, "User is " + (mIsPremium ? "PREMIUM" : "NOT PREMIUM"));
		
		if (monthPurchase != null)
			monthPurchase.toString();
		if (yearPurchase != null)
			yearPurchase.toString();
       
        if ( mIsPremium){
    		mNoPurchaseBtn = true;

    		SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", 0);
    		boolean pvalid = prefs.getBoolean("purchaseVerified", false);
    		// The yearly purchase is preferred when both exist; since mIsPremium needs one
    		// non-null purchase, this branch always has one.
    		Purchase lastPurchase = (yearPurchase != null ? yearPurchase : monthPurchase);
    		// Server validation runs only until a purchase is marked verified in preferences. The
    		// receipt is saved first so it stays available while the asynchronous check runs.
    		if (!pvalid){
    			if (lastPurchase != null){
					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("purchaseReceipt", lastPurchase.getOriginalJson());
					edit.commit();
    			}
    			setWaitValidate(true);
    			// False here means the local payload check failed, so the server check never
    			// started; -1003 shows the verification error.
    			if (!validatePurchase(lastPurchase, verifyResults)){
    				complain(-1003);
					setWaitValidate(false);
					return;
    			}
    		}
    	} else {
    		// The yearly details are applied first and the monthly ones second, so when both exist
    		// currencyCode ends up with the monthly currency.
    		SkuDetails deets = inventory.getSkuDetails(SKU_YEAR_SUBSCRIPTION);
    		if (deets != null){
    			currencyCode = deets.getCurrencyCode();
    			updateUi(SubscriptionActivity.PurchaseType.YEARLY,deets.getTitle(),deets.getSku(),deets.getType(),deets.getDescription(),deets.getPrice());
    		}
    		deets = inventory.getSkuDetails(SKU_MONTH_SUBSCRIPTION);
    		if (deets != null){
    			currencyCode = deets.getCurrencyCode();
    			updateUi(SubscriptionActivity.PurchaseType.MONTHLY,deets.getTitle(),deets.getSku(),deets.getType(),deets.getDescription(),deets.getPrice());
    		}
    	}
    	updateUi();
		setWaitPrice(false,SubscriptionActivity.PurchasePlace.GOOGLE);
	}
	/**
	 * When the user starts a subscription purchase, the stored
	 * verification state is reset before the purchase flow is launched.
	 */
    @Override
    protected void onStartPurchase(SubscriptionActivity.PurchaseType ptype){
    	super.onStartPurchase(ptype);
    	MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return;
		}
		digest.reset();
		Long userid = SyveRioAndroid.getUserId_2();
		if (userid == null)
			throw new IllegalStateException("Bad user id");
		digest.update(userid.toString().getBytes());
		// Same digest as verifyDeveloperPayload computes, so purchases made here pass that check
		// later for the same user.
		String payload = SyveRioDigestUtils.toHex(digest.digest());
		
		String type = "unknown";
		// Kept in the field so iabPurchaseFinished can report the completed purchase with the same
		// type.
		purchaseTypeParams = new JSONObject();
		try{
			switch(ptype){
			case YEARLY:
				type = "yearly";
				break;
			case MONTHLY:
				type = "monthly";
				break;
			case WIFI_CAMERA:
				type = "wifi_camera";
				break;				
			}
			purchaseTypeParams.put("purchase type",type);
		}catch(JSONException je){
			je.printStackTrace();
		}
			
		SyveRioAndroid.mixPanel.trackPurchaseStart("google", null, purchaseTypeParams);

    	// Only subscriptions reset the verified flag and record the store. The camera item uses
    	// the non-subscription purchase flow and leaves these preferences unchanged.
    	if (ptype == SubscriptionActivity.PurchaseType.YEARLY || ptype == SubscriptionActivity.PurchaseType.MONTHLY){
			SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putBoolean("purchaseVerified", false);
			edit.putString("purchaseStore", "google");
			edit.commit();
    		// do the purchase immediately
    		try{
    			if (ptype == SubscriptionActivity.PurchaseType.MONTHLY){
    				Log.i(TAG,"Starting monthly purchase...");
    				mHelper.launchSubscriptionPurchaseFlow(this, SKU_MONTH_SUBSCRIPTION, RC_REQUEST,mPurchaseFinishedListener, payload);
    			}else{
    				Log.i(TAG,"Starting yearly purchase...");
    				mHelper.launchSubscriptionPurchaseFlow(this, SKU_YEAR_SUBSCRIPTION, RC_REQUEST,mPurchaseFinishedListener, payload);
    			}
    		}catch(IllegalStateException ise){
    			ise.printStackTrace();
    		}
    	}else if (ptype == SubscriptionActivity.PurchaseType.WIFI_CAMERA){
    		try {
    			mHelper.launchPurchaseFlow(this, SKU_WIFI_CAMERA, RC_REQUEST,mPurchaseFinishedListener, payload);
    		}catch(IllegalStateException ise){
    			ise.printStackTrace();
    		}
    	}
    }


    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =new IabHelper.OnIabPurchaseFinishedListener() {
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase){
    		iabPurchaseFinished(result,purchase);
    	}
    };
    
    JSONObject purchaseTypeParams;
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String msg = "onActivityResult(" + requestCode + "," + resultCode + "," + data;
		
        // Pass on the activity result to the helper for handling
        if (mHelper != null && !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
	// false if can't even validate
	public static boolean validatePurchase(Purchase p, SyverioVerify.VerifyListener vl){
		boolean rc = false;
		String s = "origjson: " + p.toString();
		rc = verifyDeveloperPayload(p);
		if (rc){
			SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", 0);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("purchaseStore", "google");
			edit.putBoolean("purchaseVerified", false);
			edit.commit();
	    	SyverioVerifyGoogle evg = new SyverioVerifyGoogle();
	    	evg.setPurchaseObject(p);
	    	evg.setListener(vl);
	    	evg.start();
		}
		return rc;
	}
	
	protected void trackEcommercePurchase(String sku, String orderId, String currencyCode){
		// Any SKU other than the annual one is reported as Monthly at the monthly fee.
		boolean annual = sku.equals(SKU_YEAR_SUBSCRIPTION);

		String planType = annual ? "Annual" : "Monthly";
		Double value = annual ?
			SyveRioAndroidConstants.CLOUD_SUBSCRIPTION_ANNUAL_FEE :
			SyveRioAndroidConstants.CLOUD_SUBSCRIPTION_MONTHLY_FEE;

		Product product = new Product()
	        .setId("EFCLOUD-" + planType)
	        .setName("Syverio Cloud (" + planType + ")")
	        .setCategory("subscription")
	        .setBrand("Syverio")
	        .setPrice(value)
	        .setQuantity(1);
		
		ProductAction productAction = new ProductAction(ProductAction.ACTION_PURCHASE)
	        .setTransactionId(orderId)
	        .setTransactionAffiliation("Google Store - Online")
	        .setTransactionRevenue(value);  // Transaction revenue
		
		HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
		    .addProduct(product)
		    .setProductAction(productAction);
		
		Tracker t = ((SyveRioAndroid)getApplication()).getDefaultTracker();
		t.setScreenName("transaction");
		// The currency is set on the tracker only when known; a null code leaves the tracker's
		// setting unchanged.
		if (currencyCode != null)
			t.set("%cu", currencyCode);
		t.send(builder.build());
		Log.i(TAG,"Update purchase metrics");
	}
	
	protected void iabPurchaseFinished(IabResult result, Purchase purchase){
		String s = "Purchase finished: " + result + ", purchase: " + purchase;

        // if we were disposed of in the meantime, quit.
        if (mHelper == null){
        	return;
        }
		
        // A failed or cancelled purchase only clears the wait state; no message is shown.
        if (result.isFailure()){
        	setWaitValidate(false);
        }else{
        	
	    	// verify against server
	    	if (!validatePurchase(purchase,verifyResults)){
	    		complain(-1003);
	    		setWaitValidate(false);
	    		return;
	    	}
			
	        Log.i(TAG, "Purchase successful.");
			SyveRioAndroid.mixPanel.trackPurchaseComplete("google", null, purchaseTypeParams);
			
	        long curExp = getUserExpirationDate();
			String s1 = "sync db exp: " + curExp;
			SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", 0);
			// The new term starts from the stored expiration if it is still in the future; a
			// missing (0 or -1) or past value starts from now. Both are compared in milliseconds.
			if (curExp == 0L || curExp == -1L || curExp < System.currentTimeMillis()){
				curExp = System.currentTimeMillis();
			}
			
			String s2 = "curExp: " + curExp;
			
			// The camera item stops after tracking the completed purchase, so it gets no
			// expiration or thank-you screen.
			if (purchase.getSku().equals(SKU_MONTH_SUBSCRIPTION) || purchase.getSku().equals(SKU_YEAR_SUBSCRIPTION)){
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(curExp);

				trackEcommercePurchase(purchase.getSku(), purchase.getToken(), currencyCode);
				
				if (purchase.getSku().equals(SKU_MONTH_SUBSCRIPTION)){
					// Calendar month arithmetic clamps the day, e.g. a base of January 31 gives
					// the last day of February.
					cal.add(Calendar.MONTH,1);
				}else
					cal.add(Calendar.YEAR,1);				
				// Stored in seconds, not milliseconds, e.g. 1,000,000,000,000 ms becomes
				// 1,000,000,000.
				long newExp = cal.getTimeInMillis() / 1000L;
				Log.i(TAG,"newExp: " + newExp);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putLong("expiration",newExp);
				edit.commit();
				// Premium is set locally at once, before server verification reports back.
				mIsPremium = true;
				setWaitValidate(false);
				updateUiThankyou();
			}
        }
	}
	    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        closeDialog();
        
		// dispose is guarded because it may throw on teardown. Nulling mHelper afterwards makes
		// any pending billing callbacks return early.
		if (mHelper != null){
	        try{
	        	mHelper.dispose();
	        }catch(Throwable t){
	        	Log.e(TAG,"helper dispose error: " + t.getMessage());
	        }
	        mHelper = null;
		}
    }


}
