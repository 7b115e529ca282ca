/*
 * Hosts CreateAlbumFragment and passes the chosen album name back through finish(String). When
 * launched normally it returns a RESULT_OK intent carrying createAlbumName. When the iconClicked
 * extra is true, it instead sends a local broadcast carrying the name.
 */
package com.syverio.android.mobi.activities;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.CreateAlbumFragment;

public class CreateAlbumActivity extends BaseActivity{
	public static final String TAG =  "CreateAlbumActivity" ;
	CreateAlbumFragment createAlbumFragment;
	boolean isIconClicked=false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.base_transparent);
		
		Bundle extras = getIntent().getExtras();
		if(extras != null) {
			isIconClicked = extras.getBoolean("iconClicked");
		}
		
		FragmentManager fm = getFragmentManager();
		// On restore the framework re-attaches the existing fragment, so it is only looked up.
		// Adding it again would create a duplicate.
		if (savedInstanceState != null) {
			createAlbumFragment = (CreateAlbumFragment) fm.findFragmentById(R.id.fragment_content);
			return;
		}
		FragmentTransaction ft = fm.beginTransaction();

		
			createAlbumFragment = CreateAlbumFragment.newInstance();
		
		
		ft.add(R.id.fragment_content, createAlbumFragment);

		ft.commit();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	public void finish(String albumName){
		// On the broadcast path no result is set, so a caller waiting for a result gets the
		// default RESULT_CANCELED.
		if(!isIconClicked){
			Intent data = new Intent();
			Log.i(TAG,"album created ");
			data.putExtra("createAlbumName", albumName);
			setResult(RESULT_OK, data);
		}	else{
			//this is to handle case when this activity is started from action bar group icon 
			final String PHONE_CREATE_ALBUM =
					"com.syverio.android.mobi.CREATE_ALBUM_PHONE";
			Intent intent = new Intent(PHONE_CREATE_ALBUM);
			intent.putExtra("createAlbumName", albumName);
			LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
					.getInstance(SyveRioAndroid.mContext);
			localBroadcastManager.sendBroadcast(intent);
		}
		super.finish();
	}
	

}
