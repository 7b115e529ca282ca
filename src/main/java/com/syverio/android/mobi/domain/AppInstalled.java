/*
 * Uses PackageManager to check whether one specific other package is installed. If it is, a dimmed
 * dialog with no cancel path is shown, whose buttons either finish the hosting activity or open
 * system settings for that package. handleAppInstalled runs appInstalledOrNot first and returns
 * whether the dialog was shown. Two analytics events are sent when the dialog appears.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Detects whether the fi.bralanor.android package is installed alongside. If it is, shows a blocking
 * dialog offering to quit or to uninstall that package.
 */
public class AppInstalled {	
	
	private static final String TAG ="AppInstalled";
	Context mContext;
	Dialog dialog;
	/**
	 * Package checked by handleAppInstalled; the uninstall button builds its settings URI from the
	 * same name as a literal.
	 */
	String packageUri =	"fi.bralanor.android";
	boolean installed = false;
	
	public AppInstalled(Context mContext) {
		super();
		this.mContext = mContext;		
	}	
	
	/**
	 * Returns true only when the package was found and the dialog shown; otherwise nothing is
	 * displayed and false is returned.
	 */
	public boolean handleAppInstalled(){		
		final	JSONObject params = new JSONObject();

		if(appInstalledOrNot(packageUri)){
			dialog = new Dialog(mContext, android.R.style.Theme_Panel);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
			// Dims the screen behind the dialog to 70 percent.
			dialog.getWindow().setDimAmount(.7f);					
			dialog.setContentView(R.layout.mystery_alert_dialog);

			final TextView tv = (TextView)dialog.findViewById(R.id.navtitle);
			tv.setText(mContext.getResources().getString(R.string.removeSyveRioTitle));

			final TextView msg1 = (TextView)dialog.findViewById(R.id.msg1);
			msg1.setText(mContext.getResources().getString(R.string.removeSyveRioBody));
			
			final TextView msg2 = (TextView)dialog.findViewById(R.id.msg2);
			msg2.setVisibility(View.GONE);			

			dialog.setCanceledOnTouchOutside(false);
			SyveRioAndroid.mixPanel.track("Conflicting App Installed", null);
			dialog.setCancelable(false);
			//Exit
			Button primaryBtn = (Button)dialog.findViewById(R.id.primaryBtn);
			primaryBtn.setText(mContext.getResources().getString(R.string.quit));
			primaryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The cast requires the constructor's context to be an Activity; any other
					// Context throws ClassCastException here.
					dialog.dismiss();	
					((Activity) mContext).finish();
				}
			});
			//uninstall
			Button secondaryBtn = (Button)dialog.findViewById(R.id.secondaryBtn);
			secondaryBtn.setText(mContext.getResources().getString(R.string.uninstall));
			secondaryBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens the details screen for the package; where that settings activity is
					// missing, falls back to the general list of installed applications.
					dialog.dismiss();		
					try {
						Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setData(Uri.parse("package:fi.bralanor.android"));
						mContext.startActivity(intent);
					} catch (ActivityNotFoundException e) {
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						mContext.startActivity(intent);
					}
				}
			});

			dialog.show();

			// A JSONException from put is ignored, so the event is still tracked, possibly without
			// the property.
			try {
				params.put(
						"Conflicting App Installed", "true");
			} catch (JSONException e) {
			}
			SyveRioAndroid.mixPanel.track("Conflicting App",params);
			return true;
		}	
		return false;
	}
	
	/**
	 * getPackageInfo throws NameNotFoundException for an unknown package, which is how absence is
	 * detected; the returned info is not used.
	 */
	public boolean appInstalledOrNot(String uri) {
		PackageManager pm = mContext.getPackageManager();
		boolean app_installed = false;
		try {
			pm.getPackageInfo(uri,PackageManager.GET_ACTIVITIES);
			app_installed = true;
			Log.i(TAG, "eye fi is installed, take care of it");
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
			Log.i(TAG, "eye fi is not installed");
		}
		return app_installed;
	}	
}
