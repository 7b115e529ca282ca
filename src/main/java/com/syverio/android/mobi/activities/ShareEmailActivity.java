/*
 * Hosts a ShareEmailFragment that shares either a list of file ids or one set, chosen from the
 * intent extras. The fragment is added only after READ_CONTACTS is granted; a refusal cancels the
 * activity with a toast. The fragment reads its inputs through the getters, and done() closes the
 * activity with RESULT_OK. Pressing Back records a cancel event whose properties depend on whether
 * a set or a file list is being shared.
 */
package com.syverio.android.mobi.activities;

import android.Manifest;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.ShareEmailFragment;
import com.syverio.android.mobi.services.ConnectivityTask;

import fi.bralanor.commons.media.MediaSet;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEmailActivity extends BaseActivity {
	
	/**
	 * Request code that onRequestPermissionsResult matches to recognise this permission request.
	 */
	private static final int PERMISSION_REQUEST_CONTACTS = 2;
	private static final String TAG = "ShareEmailActivity";
	public static final String	FILE_ID_ARRAY		= "file_id_array";
	public static final String	ARG_SOURCE			= "intent_source";
	
	private String mShareName;
	private Long mShareSet;
	private List<Long> mFileIds = new ArrayList<Long>();
	private String source;

	private Fragment fragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.base_share);

		// A file id array takes precedence; setId is read only when it is missing.
		long[] fileIdArray = getIntent().getLongArrayExtra(FILE_ID_ARRAY);
		if (fileIdArray != null) {
			for (int i = 0; i < fileIdArray.length; i++)
				mFileIds.add(fileIdArray[i]);
			mShareName = getIntent().getStringExtra("setName");
		} else {
			long setId = getIntent().getLongExtra("setId", -1);
			mShareName = getIntent().getStringExtra("setName");	
			// -1 means no set was supplied; with no files either, the activity finishes, and the
			// return skips the rest of setup.
			mShareSet = (setId == -1) ? null : setId;
			if (mShareSet == null) {
				finish();
				return;
			}
			String setText = "setId: " + mShareSet;
		}

		source = getIntent().getStringExtra(ARG_SOURCE);
		// In debug mode a missing source throws; otherwise it becomes "unknown".
		if (SyveRioAndroid.debugMode && source == null)
			throw new IllegalArgumentException("Invalid source");
		else if (source == null)
			source = "unknown";

		// Looked up before the permission check so that a fragment the framework restored after
		// recreation stops finishSetup from adding a second one.
		fragment = getFragmentManager().findFragmentById(R.id.fragment_content);
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.READ_CONTACTS}, PERMISSION_REQUEST_CONTACTS);
		} else
			finishSetup();
	}

	/**
	 * Adds a new fragment only if none was found in onCreate.
	 */
	protected void finishSetup() {
		ShareEmailFragment shareEmailFragment = new ShareEmailFragment();

		FragmentManager fm = getFragmentManager();
		if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(R.id.fragment_content, shareEmailFragment);
			ft.commit();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Continues only when this request's first result is granted; an empty result array,
		// another request code or a denial all cancel and finish.
		if (requestCode == PERMISSION_REQUEST_CONTACTS && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			finishSetup();
		else {
			// Permission request was denied.
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			setResult(RESULT_CANCELED);
			Toast.makeText(this, R.string.needPermissionShare, Toast.LENGTH_LONG).show();
			finish();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}
	
	@Override
	protected void onResume() {
		super.onResume();

	}
	
	@Override
	public void onStart() {
		super.onStart();
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Records the cancel event and then passes the key to super, so Back still behaves
		// normally.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			JSONObject params = new JSONObject();
			try {
				Long setId = getShareSet();
				// No set means a file list is shared, so the item count is logged; for a set, its
				// published state is logged, or "unknown" if the library has no such set.
				if (setId == null) {
					
					params.put("Num Items", String.valueOf(getFileIds().size()));
					params.put("Offline", ConnectivityTask.isNetworkConnected());
				    SyveRioAndroid.mixPanel.track("Media Share Cancel", params);
				} else {
					MediaSet mediaSet = SyveRioAndroid.getMediaLibrary().getMediaSet(setId);
					params.put("Shared",  ((mediaSet != null) ? mediaSet.isPublished() : "unknown"));
					params.put("Offline", ConnectivityTask.isNetworkConnected());
				    SyveRioAndroid.mixPanel.track("Album Share Cancel", params);
				}
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

		return super.onKeyDown(keyCode, event);
	}
	
	public void done() {
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Returns the field itself, so callers see and change the activity's own list.
	 */
	public List<Long> getFileIds() {
		String countText = "getFileIds() - total#:" + mFileIds.size();
		return mFileIds;
	}

	public Long getShareSet() {
		String setText = "getShareSet(): " + mShareSet;
		return mShareSet;
	}

	public String getShareName() {
		// Replaces null with an empty string so callers never get null.
		if (mShareName == null)
			mShareName = "";
		return mShareName;
	}
	
	public String getSource() {
		return source;
	}

}
