/*
 * Shows the `cloud_expired` content inside the shared `circ_dialog_gen` frame, with a title and
 * two buttons. The renew button starts the activity described by
 * `SyveRioAndroid.membershipStoreIntent` and then dismisses the dialog. The later button only
 * dismisses the dialog. The whole view is built in the constructor, so it is ready as soon as the
 * object exists.
 */
package com.syverio.android.mobi.domain;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;

public class SyveRioCloudExpiredDialog extends BaseCircDialog {

    public static final String TAG = "SyveRioCloudExpiredDialog";

    public Dialog dialog;        
    private Context _context;
        
    public SyveRioCloudExpiredDialog(Context context, int theme) {
        super(context, 0);

        _context = context;
        // The frame layout must be in place before the `findViewById` calls below, which look up
        // the content container, title and buttons inside it.
        setContentView(R.layout.circ_dialog_gen);
        
        LayoutInflater factory = (LayoutInflater) context.getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);

        // The content of the specific dialog
        View v = factory.inflate(R.layout.cloud_expired, null);
        ViewGroup group = (ViewGroup) findViewById(R.id.content);
        group.addView(v);

        TextView tv = (TextView) findViewById(R.id.navtitle);
        tv.setText(_context.getResources().getString(R.string.cloudExpiredTitle));
        
        Button button = (Button) findViewById(R.id.primaryBtn);
        button.setText(_context.getResources().getString(R.string.cloudExpiredButtonRenew));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The store activity is started from the context given to the constructor, and the
                // dialog closes right after the activity starts.
                Intent membershipPage = SyveRioAndroid.membershipStoreIntent(_context);

                _context.startActivity(membershipPage);
                dismiss();
            }
        });

        // The same `button` variable is reused for the secondary button, so the first button's
        // listener is already attached before this reassignment.
        button = (Button) findViewById(R.id.secondaryBtn);
        button.setText(_context.getResources().getString(R.string.cloudExpiredButtonLater));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dismiss();
            }
        });
    }
}
