/*
 * Keeps usage counters in the "syverio" SharedPreferences and shows a circular dialog asking the
 * user to rate the app in the store. Static methods such as appLaunched and photoShared bump the
 * counters, and shouldShow compares them and the install time against fixed thresholds. Both
 * dialog buttons set "dontshowagain", after which shouldShow returns false, and the static
 * doNotShow field caches that flag across calls. Every static method reads
 * SyveRioAndroid.mContext.
 */
package com.syverio.android.mobi.domain;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

import org.json.JSONObject;

/**
 * Rate-the-app prompt. Usage counters live in the "syverio" preferences. The static methods bump
 * them, and shouldShow decides when to prompt.
 */
public class AppRater extends BaseCircDialog {
    public static final String TAG = "AppRater";

    private static final int LAUNCHES_UNTIL_PROMPT = 10;
    private static final int DAYS_UNTIL_PROMPT = 10;
    private static final int UPLOAD_NUM_PHOTOS = 20;
    private static final int TRANSFER_NUM = 5;
    private static final int CREATE_ALBUM_NUM = 5;
    private static final int SHARE_NUM = 5;
    /**
     * Null until shouldShow first reads the preferences; once it holds true, counters stop growing
     * and shouldShow returns false without reading preferences. While it is null or false,
     * increments continue.
     */
    private static Boolean doNotShow = null;
    /**
     * Store link from marketUrl; null when the app's own package info cannot be read, in which
     * case the yes button only commits the flag and dismisses.
     */
    private Uri APP_URL;

    Context _context;
    public  Dialog dialog;


    /**
     * The theme argument is not used; the base dialog gets 0. circ_dialog_gen must be set before
     * the lookup of R.id.content, into which the app_rater layout is inflated.
     */
    public AppRater(Context context, int theme) {
        super(context, 0);
        _context = context;
        this.setContentView(R.layout.circ_dialog_gen);
        
        APP_URL = marketUrl(_context);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View content = inflater.inflate(R.layout.app_rater, null);
        ViewGroup contentView = (ViewGroup) findViewById(R.id.content);
        contentView.addView(content);

        final TextView tv = (TextView)findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.appRaterTitle));
 
        Button button = (Button)findViewById(R.id.primaryBtn);
        button.setText(_context.getResources().getString(R.string.yes));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	SharedPreferences prefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }

                // The flag is already committed before this point, so the prompt is off even if no
                // store app opens; the "yes" event is tracked only when startActivity succeeds.
                if(APP_URL!=null){
                	Intent i = new Intent(Intent.ACTION_VIEW, APP_URL).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                try {
						_context.startActivity(i);
						JSONObject json = new JSONObject();
						try {
							json.put("result", "yes");
						} catch (Exception e) {
						}

						if (SyveRioAndroid.mixPanel != null) {
							SyveRioAndroid.mixPanel.trackAppRaterResult("app rater", 1, json);
						}						
					} catch (ActivityNotFoundException anfe) {
						Log.w(TAG, "Android Market is not installed");
					}
                }
                dismiss();

            }
        });

        Button noBtn = (Button)findViewById(R.id.secondaryBtn);
        noBtn.setText(_context.getResources().getString(R.string.appNoThanks));
        noBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences prefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                	
                    // "No thanks" zeroes the launch, first-launch date, upload, share and transfer
                    // counters and sets the flag; create_album_count and installDate keep their
                    // values.
                    editor.putLong("launch_count", 0);
                    editor.putLong("date_firstLaunch",0);
                    editor.putLong("upload_count",	0);
                    editor.putLong("share_count",	0);
                    editor.putLong("transfer_count",0);
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                JSONObject json = new JSONObject();
		try {
                json.put("result", "never");
		} catch (Exception e) {}

		if (SyveRioAndroid.mixPanel != null) {
                SyveRioAndroid.mixPanel.trackAppRaterResult("app rater", 1, json);
		}
                dismiss();
            }
        });

    }

    /**
     * A missing key counts as 0, so the first call stores 1. Requires SyveRioAndroid.mContext to be
     * set.
     */
    private static void incPrefValue(String key) {
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        long count = prefs.getLong(key, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, count);
        editor.commit();
    }
    
    /**
     * Counting still happens while doNotShow is null, that is, before shouldShow has run in this
     * process.
     */
    public static void appLaunched() {
    	
        if (doNotShow == null || !doNotShow) {            
            incPrefValue("launch_count");
        }
       
    }

    public static void photoShared() {
        if (doNotShow == null || !doNotShow) {
            incPrefValue("share_count");
        }
  
    }

    public static void photoTransferred() {
        if (doNotShow == null || !doNotShow) {
            incPrefValue("transfer_count");
        }
    }
    
    public static void uploadPhoto() {
        if (doNotShow == null || !doNotShow) {
            incPrefValue("upload_count");
        }
    }
    
    public static void createAlbum() {
        if (doNotShow == null || !doNotShow) {
            incPrefValue("create_album_count");
        }
    }
    /**
     * Reading the preferences refreshes doNotShow, so a flag committed by a dialog button takes
     * effect on the next call.
     */
    public static boolean shouldShow() {
        if (doNotShow != null && doNotShow) {
            return false;
        }
        SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
        doNotShow = prefs.getBoolean("dontshowagain", false);
        if (doNotShow) {
            return false;
        }

        long launch_count = prefs.getLong("launch_count", 0);
        long shares = prefs.getLong("share_count", 0);
        long transfers = prefs.getLong("transfer_count", 0);
        long install_date = prefs.getLong("installDate", 0);
        long uploads = prefs.getLong("upload_count",0);
        long albums =  prefs.getLong("create_album_count", 0);
        

        long curr_time = System.currentTimeMillis();
        // Ten days is 10*24*60*60*1000 = 864,000,000 ms, which fits in int before being added to
        // the long. A missing installDate reads as 0, so min_time is ten days after the epoch and
        // the time test passes.
        long min_time =  install_date + (DAYS_UNTIL_PROMPT * 24 * 60 * 60 * 1000);

        // All four tests must hold, each strict except transfers: 11 launches, 6 shares, 0 albums,
        // 3 uploads and 5 transfers pass, while exactly 10 launches fail.
        if (launch_count > LAUNCHES_UNTIL_PROMPT &&
        	curr_time > min_time &&
        	(shares > SHARE_NUM || albums > CREATE_ALBUM_NUM) &&

        	(uploads > UPLOAD_NUM_PHOTOS || transfers >= TRANSFER_NUM) ) {

        	
            // Snapshot of the counters sent with the show event; JSON errors are ignored.
            JSONObject json = new JSONObject();
		try {
        	json.put("launches", launch_count);
        	json.put("shares", shares);
        	json.put("uploads", uploads);
    
        	json.put("transfers", transfers);
        	json.put("albums", albums);
        	json.put("mintime", min_time);
        	json.put("curtime", curr_time);
		} catch (Exception e) {}

		if (SyveRioAndroid.mixPanel != null) {
		        SyveRioAndroid.mixPanel.trackShowAppRater("app rater", 1, json);
		}
            return true;
        } else {
            return false;
        }		    
}
    
	/**
	 * Builds a store URI for the app's own package name, using the amzn scheme when
	 * SyveRioAndroid.isAmazon() is true and the market details scheme otherwise. Returns null if
	 * the package lookup fails.
	 */
	public static Uri  marketUrl(Context context) {
		PackageInfo pInfo = null;
		try {
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
			return null;
		}

		String appName = pInfo.packageName;

		if (SyveRioAndroid.isAmazon()) {
			return Uri.parse("amzn://apps/android?p=" + appName);
		} else {
			return Uri.parse("market://details?id=" + appName);
		}
	}

}
