/*
 * Shows the cloud-benefits sign-in prompt: on phones as a fragment in a transparent layout under
 * the app theme, on tablets as a dialog. The fragment or dialog calls closeFinish, gotoLoginScreen
 * or gotoSignupScreen. The last two open NonOobeSignUpActivity on the matching page, and each of
 * the three ends this activity.
 */
package com.syverio.android.mobi.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.CloudBenefitsSigninPhoneFrag;
import com.syverio.android.mobi.domain.CloudBenefitsSigninTabletDialog;

public class CloudBenefitsSignin extends BaseActivity{

	final String TAG = "CloudBenefitsSignin";
	private CloudBenefitsSigninPhoneFrag mCloudBenefitsSigninPhoneFrag;
	private CloudBenefitsSigninTabletDialog mCloudBenefitsSigninTabletDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The theme has to be set before setContentView for it to apply to the inflated layout.
		if(!SyveRioAndroid.isTablet())
			setTheme(R.style.Theme_SyveRio);
		
		setContentView(R.layout.base_transparent);

		FragmentManager fm = getFragmentManager();
		fm.findFragmentById(R.id.fragment_content);

	
		if(!SyveRioAndroid.isTablet()){
			// Looking the fragment up by tag first stops a recreated activity from adding a second
			// copy on top of the one the FragmentManager restores.
			mCloudBenefitsSigninPhoneFrag = (CloudBenefitsSigninPhoneFrag) fm.findFragmentByTag("phoneCloudBenefitSignin");
			if(mCloudBenefitsSigninPhoneFrag == null){
				mCloudBenefitsSigninPhoneFrag = new CloudBenefitsSigninPhoneFrag();
				FragmentTransaction ft = fm.beginTransaction();
				ft.add(R.id.fragment_content, mCloudBenefitsSigninPhoneFrag, "phoneCloudBenefitSignin");
				ft.commit();
			}
		}else{
			// A new dialog is shown on each creation and dismissed in onDestroy, so it does not
			// outlive its window.
			mCloudBenefitsSigninTabletDialog = new CloudBenefitsSigninTabletDialog(this, true);	
			mCloudBenefitsSigninTabletDialog.show();
		}
	}
	
	@Override
	protected void onDestroy() {
		if(mCloudBenefitsSigninTabletDialog != null)
			mCloudBenefitsSigninTabletDialog.dismiss();
		super.onDestroy();
	}
	
	public void closeFinish(){
		finish();
	}
	
	public void gotoLoginScreen(){
		Intent intent = new Intent(this, NonOobeSignUpActivity.class);
		intent.putExtra("show_login_page", true);
		
		startActivity(intent);
		finish();
	}
	
	public void gotoSignupScreen(){
		Intent intent = new Intent(this, NonOobeSignUpActivity.class);
		intent.putExtra("show_create_account_page", true);
		intent.putExtra("source_screen", "from banner");
		startActivity(intent);
		finish();
	}

}
