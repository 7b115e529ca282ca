/*
 * Checks whether the device has usable network access and shows a one-button dialog explaining why
 * it does not. The two checks correspond to the two status codes accepted by
 * handleNoNetworkDialog, which builds the dialog and keeps the newest one so it can be queried or
 * dismissed.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.BaseCircDialog;
import com.syverio.android.mobi.services.ConnectivityTask;

public class NetworkStatusDialog {

    /**
     * Status codes that select the dialog's title and body text.
     */
    public static final int DEVICE_HAS_NO_NETWORK = 1;
    public static final int DEVICE_CONNECTED_TO_MOBICARD = 2;
    private NoNetworkDialog noNetworkDialog;
    public Context mContext;

    /**
     * A non-static inner class, so it can read the outer mContext for its strings while the dialog
     * itself uses the context passed in.
     */
    public class NoNetworkDialog extends BaseCircDialog {

        public NoNetworkDialog(Context context,
                int networkStatus) {
            super(context, 0);
            setContentView(R.layout.circ_dialog_gen);

            // add data body
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View content = inflater.inflate(R.layout.mh_dialog_body, null);

            // The body layout is inflated without a parent and then attached to the frame's
            // content container, which must exist in circ_dialog_gen.
            ViewGroup contentView = (ViewGroup) findViewById(R.id.content);
            contentView.addView(content);

            TextView tv = (TextView) findViewById(R.id.navtitle);
            TextView subHeading = (TextView) content.findViewById(R.id.subHeading);
            subHeading.setVisibility(View.GONE);
            TextView bodyText = (TextView) content.findViewById(R.id.bodyText);

            // Any other status value leaves the title and body as the layouts define them.
            switch (networkStatus) {
                case DEVICE_HAS_NO_NETWORK:
                    tv.setText(NetworkStatusDialog.this.mContext.getResources().getString(R.string.networkError));
                    bodyText.setText(NetworkStatusDialog.this.mContext.getResources().getString(R.string.networkErrorBody));
                    break;

                case DEVICE_CONNECTED_TO_MOBICARD:
                    tv.setText(NetworkStatusDialog.this.mContext.getResources().getString(
                            R.string.networkErrorCardConnectedTitle));
                    bodyText.setText(NetworkStatusDialog.this.mContext.getResources().getString(
                            R.string.networkErrorCardConnected));
                    break;
            }

            // Only the primary button is shown, and it just closes the dialog; the secondary
            // button is hidden.
            Button button = (Button) findViewById(R.id.primaryBtn);
            View.OnClickListener onClickListener = new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dismiss();
                }
            };

            button.setOnClickListener(onClickListener);

            Button button1 = (Button) findViewById(R.id.secondaryBtn);
            button1.setVisibility(View.GONE);
        }
    }

    public NetworkStatusDialog(Context context) {
        mContext = context;
    }

    /**
     * Uses the application-wide context rather than mContext. No active network, or one that is
     * not connected, counts as offline.
     */
    private boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SyveRioAndroid.mContext
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnected()) {
            return true;
        }

        return false;

    }

    /**
     * A link to the Wi-Fi transfer device counts as no network even when the device reports being
     * online.
     */
    public boolean isNetworkConnected() {
        if (isOnline()
                && !ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext)) {
            return true;
        }

        return false;
    }

    public boolean isDeviceConnectedToMobicard() {
        return ConnectivityTask.isWifiTransferDeviceConnected(SyveRioAndroid.mContext);
    }

    /**
     * Each call creates and shows a new dialog and keeps only the newest one in noNetworkDialog,
     * which the two methods below act on.
     */
    public void handleNoNetworkDialog(int networkStatus) {
        noNetworkDialog = new NoNetworkDialog(mContext, networkStatus);
        noNetworkDialog.show();
    }

    /**
     * False when no dialog has been created yet.
     */
    public boolean isNetworkDialogShowing() {
        return noNetworkDialog != null ? noNetworkDialog.isShowing() : false;
    }

    public void closeNetworkDialog() {
        if (noNetworkDialog != null) {
            noNetworkDialog.dismiss();
        }
    }
}
