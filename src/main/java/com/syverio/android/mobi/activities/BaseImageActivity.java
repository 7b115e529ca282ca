/*
 * Common lifecycle for image-viewing screens. On start it checks free storage and either marks the
 * media state or broadcasts a soft-AP check. Upload event delivery follows the lifecycle: enabled
 * on resume, disabled on stop, through a processor that subclasses set. Pausing closes any open
 * QuickAction popup. A help dialog shows a page in a WebView titled with the app name and version,
 * and opens tapped links in other apps.
 */
package com.syverio.android.mobi.activities;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.util.List;

public abstract class BaseImageActivity extends BaseMediaViewActivity {
    public static final String TAG = "BaseImageActivity";
    public static final String androidAssetPrefix = "file:///android_asset/";

    public TextView    navTitle;
    /**
     * Set in onPause and cleared in onResume so subclasses can tell whether the screen is in the
     * foreground.
     */
    public boolean     activityPaused;

    QuickAction qa;
    AlertDialog.Builder dialog;  

    private Intent shareActionIntent;
    
    /**
     * Left null here; subclasses assign it, and while it is null the lifecycle hooks skip event
     * handling.
     */
    protected SyveRioUploadEventProcessor uploadEventProcessor;


    @Override
    public void notifyMultiselectModeChange(boolean multiselectMode) {
        // do nothing
    }


    @Override
    protected void onStart() {
        super.onStart();
        navTitle = (TextView)findViewById(R.id.navtitle);
        
        // check device's available space
        if (SyveRioAndroid.isSdcardMounted() && SyveRioAndroidUtils.isStorageSpaceAvailable(10L * 1024 * 1024) == 0) {
            SyveRioAndroid.appState.setMediaState(false, 2);
        } else {
            LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(new Intent("com.syverio.android.mobi.events.MobiCheckForSoftAP"));
        }
    }


    @Override
    protected void onStop() {
        super.onStop();

        if (uploadEventProcessor != null) {
            // Disabled on stop but enabled on resume, so a paused yet visible screen still gets
            // upload events.
            uploadEventProcessor.disableEvents(getApplicationContext());
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
        // Clearing the reference after dismissing keeps a later pause from dismissing the same
        // popup twice.
        if (qa != null) {
            qa.dismiss();
            qa = null;
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        activityPaused = false;
        if (uploadEventProcessor != null) {
            uploadEventProcessor.enableEvents(getApplicationContext());
        }
    }


    private void cleanUpUploadListener() {
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUpUploadListener();
    }


    protected void handleInfoClick() {
    }

    protected void loadHelp(String url) {
        View v = LayoutInflater.from(this).inflate(R.layout.help, null);
        WebView wv = (WebView) v.findViewById(R.id.webview);
        wv.setWebViewClient(new EmbeddedWebViewClient());
        wv.getSettings().setJavaScriptEnabled(true);
        wv.clearFormData();
        wv.clearView();
        wv.loadUrl(url);

        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        // If the package lookup fails, the version stays empty and the title ends in "- ".
        String versionName = "";
        try {
            PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionName = pinfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {}
        // Title is the app name, a dash, then the version name.
        dialog.setTitle(String.format("%s - %s", getString(R.string.app), versionName));
        dialog.setView(v);
        // The listener is empty; the dialog closes itself when the button is pressed.
        dialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
        	@Override
			public void onClick(DialogInterface dialog, int id) {
            }
        });
        dialog.show();
    }

    
    /**
     * Links tapped in help open in an external app through ACTION_VIEW. Returning true stops the
     * WebView from loading them itself. File links and links no app handles load in the help view.
     */
    private class EmbeddedWebViewClient extends WebViewClient {
    	@Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("file:")) {
                return false;
            }
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(i);
            } catch (ActivityNotFoundException e) {
                return false;
            }
            return true;
        }
    }
    
    /** 
     * Stops animation effects on the given views.
     */
    protected void stopAnimation(final List<View> listOfViews) {
        // Clears each view's current animation; an empty list does nothing.
        for (View view : listOfViews) {
            view.clearAnimation();
        }
    }

    @Override
    public void onReceiverServiceAltImageComplete(RxUploadInfo rxInfo) {
        super.onReceiverServiceAltImageComplete(rxInfo);
    }

}
