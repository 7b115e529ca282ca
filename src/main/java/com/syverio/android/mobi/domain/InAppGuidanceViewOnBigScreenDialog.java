/*
 * Shows a guidance dialog whose text contains a tappable link. The link label comes from a
 * resource and is wrapped in an anchor, inserted into a format string and rendered as HTML, then
 * made clickable with its underline removed. closeDialog dismisses the dialog and then records it
 * as seen. The preference write is skipped once the static SyveRioAndroid flag is true, so it
 * happens at most once while that flag stays set.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.utils.UrlUnderlineRemover;

/**
 * Guidance dialog. Closing it by OK or by Back records it as seen in the "syverio" preferences.
 */
public class InAppGuidanceViewOnBigScreenDialog extends BaseCircDialog {
    public static final String TAG = "InAppGuidanceViewOnBigScreenDialog";
    
    /**
     * Used for resources and for opening the preferences file.
     */
    Context _context;
    
    public InAppGuidanceViewOnBigScreenDialog(Context context) {
        super(context, 0);
        _context = context;

        setContentView(R.layout.mh_inapp_guidance_big_screen);
        
        // Must run after setContentView, because findViewById looks up views in the layout set
        // there.
        initView();
    }
    
    public void initView() {
    	
        TextView tvSyveRioUrl = (TextView) findViewById(R.id.tv_syverio_url);      
        // The href is fixed, and only the visible link text comes from resources.
        String bigScreenURL = "<a href='https://app.photoviewer.example'>" + _context.getResources().getString(R.string.inAppGuidanceBigScreenURL) + "</a>";
        String bigScreenText = String.format(_context.getResources().getString(R.string.inAppGuidanceBigScreenText), bigScreenURL);
        Button btnOk = (Button) findViewById(R.id.btn_ok);

        tvSyveRioUrl.setText(Html.fromHtml(bigScreenText));
        // Without LinkMovementMethod the link would be drawn but would not respond to taps.
        tvSyveRioUrl.setMovementMethod(LinkMovementMethod.getInstance());
        
        UrlUnderlineRemover mUrlUnderlineRemover = new UrlUnderlineRemover();
        // Called once the HTML text is in place on the view.
        mUrlUnderlineRemover.stripUnderlines(tvSyveRioUrl);

        
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	closeDialog();
            }
            
        });
    }
    
    
    @Override
    public void onBackPressed() {
    	closeDialog();
    }
    
    public void closeDialog() {
    	// The dialog is dismissed first; the preference update follows.
    	super.dismiss();
    	updateSharedPrefAppGuidance();
    }
    
    private void updateSharedPrefAppGuidance() {
        // The static flag acts as an in-memory guard, so repeated closes do not rewrite the
        // preference.
        if (!SyveRioAndroid.inAppGuidancePopUpWebView) {
        	SharedPreferences prefs = _context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            
            edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_POP_UP_WEB", true);
            // commit writes synchronously on the calling thread, and its boolean result is
            // ignored.
            edit.commit();
            
            // The flag is set even if the commit failed.
            SyveRioAndroid.inAppGuidancePopUpWebView = true;
        }
    }
}
