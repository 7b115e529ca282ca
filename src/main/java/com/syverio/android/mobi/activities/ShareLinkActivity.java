package com.syverio.android.mobi.activities;

import com.syverio.android.mobi.R;

public class ShareLinkActivity extends BaseShareActivity {

	@Override
	protected void onStart() {
		super.onStart();

		// Done in onStart, so the layout and share details are rebuilt each time the activity
		// becomes visible.
		setContentView(R.layout.share_link);
		setShareDetails(refreshShareList(getIntent()));
	}

}
