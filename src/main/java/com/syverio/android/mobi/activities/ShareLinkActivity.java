package com.syverio.android.mobi.activities;

import android.widget.TextView;

import com.syverio.android.mobi.R;

public class ShareLinkActivity extends BaseShareActivity {

	@Override
	protected void onStart() {
		super.onStart();

		// Done in onStart, so the layout and share details are rebuilt each time the activity
		// becomes visible.
		setContentView(R.layout.share_link);
		setShareDetails(refreshShareList(getIntent()));
		// what was taken is named, then it joins the library and the upload queue and uploads
		((TextView) findViewById(R.id.shareSummary)).setText(summarizeShare(getShareDetails()));
		importShareDetails();
		startUploadSession();
	}

}
