/*
 * A dialog offers an app update. The constructor sets the layout, the title and both button
 * handlers. The primary button calls doUpdate, which opens downloadPageUrl with a view intent, and
 * then dismisses. The secondary button only dismisses. setDownloadUrl must supply an http or https
 * URL before the primary button is pressed; otherwise doUpdate throws IllegalArgumentException out
 * of the click handler.
 */
package com.syverio.android.mobi.domain;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

public class ManualUpdateDialog extends BaseCircDialog {

    public static final String TAG = "ManualUpdateDialog";

    /**
     * Context from the constructor, used for the title string and for launching the view intent.
     */
    Context _context;

    /**
     * Stays null until setDownloadUrl is called.
     */
    String downloadPageUrl;

    public void setDownloadUrl(final String url) {
        downloadPageUrl = url;
    }

    public ManualUpdateDialog(final Context context, final int themeResId) {
        super(context, themeResId);
        _context = context;

        // The content view has to be set before the findViewById calls below, which search it.
        setContentView(R.layout.circ_dialog_gen);

        TextView tv = (TextView) findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.updateAvailable));

        Button button = (Button) findViewById(R.id.primaryBtn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // doUpdate runs before dismiss, so if it throws, dismiss is never reached.
                doUpdate();
                dismiss();
            }
        });

        Button button1 = (Button) findViewById(R.id.secondaryBtn);
        button1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                dismiss();
            }
        });
    }

    /**
     * Launch the system URL opener (would be browser typically) to the download page URL.
     */
    private void doUpdate() {
        // A null URL is rejected with an exception instead of being ignored.
        if (downloadPageUrl == null) {
            throw new IllegalArgumentException("Invalid URL");
        }
        if (downloadPageUrl.startsWith("http://") || downloadPageUrl.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadPageUrl));
                _context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // When no app can open the URL, a long toast is shown through
                // SyveRioAndroid.mContext, and the click handler still dismisses the dialog.
                Toast.makeText(
                        SyveRioAndroid.mContext,
                        SyveRioAndroid.mContext.getResources().getString(R.string.browserNotFound),
                        Toast.LENGTH_LONG).show();
            }
        } else {
            throw new IllegalArgumentException("Invalid URL: " + downloadPageUrl);
        }
    }

}
