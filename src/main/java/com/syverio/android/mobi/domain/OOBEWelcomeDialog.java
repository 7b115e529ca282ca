/*
 * Welcome dialog that fills a name line from the media library's current user and a body line from
 * the stored welcome credit day count.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.utils.SyveRioAndroidConstants;

import fi.bralanor.commons.media.MediaLibrary;

public class OOBEWelcomeDialog extends BaseCircDialog {
	public static final String TAG = "OOBEWelcomeDialog";
	
	private String userCurrentName;
	
	Context _context;
	 
	
	public OOBEWelcomeDialog(Context context, int theme) {
		// The theme argument is not passed on; the base dialog always gets 0.
		super(context, 0);
		_context = context; 
		setContentView(R.layout.oobe_welcome_dialog);	
		
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
		fi.bralanor.api.domain.User user = mediaLib.getUser();

		// With no user or no name, the formatted greeting receives an empty string.
		String name = ""; 
		
		if (user != null && user.getName() != null) {
			name = user.getName() ;
		}
		
		userCurrentName = name;
		TextView welcomeName = (TextView) findViewById(R.id.welcome_name);
		TextView welcomeBody = (TextView) findViewById(R.id.welcome_body);

		userCurrentName = (userCurrentName == null ? "" : userCurrentName );
		String welcomeString = String.format(_context.getResources().getString(R.string.oobeWelcomeName), userCurrentName);
		welcomeName.setText(welcomeString);

		// The value is read once at construction; OobeWelcomeScreenDays sets it, so it reflects
		// whatever that thread last stored.
		long days = SyveRioAndroidConstants.OOBE_WELCOME_CREDIT;
		
		String welcomeText = String.format(_context.getResources().getString(R.string.oobeWelcomeBody), days);
		welcomeBody.setText(welcomeText);
	}
	
}
