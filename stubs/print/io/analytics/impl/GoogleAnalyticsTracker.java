/*
 * Each track call writes one debug line prefixed by the tracking id; transaction and item calls
 * log no event details.
 */
package print.io.analytics.impl;

import android.content.Context;
import android.util.Log;

import print.io.analytics.ActionEvent;
import print.io.analytics.AnalyticsTracker;
import print.io.analytics.ItemEvent;
import print.io.analytics.ScreenViewEvent;
import print.io.analytics.TransactionEvent;

/**
 * Stand-in for the print.io (Gooten) SDK's Google Analytics tracker. No analytics service is
 * reached here: events are only logged under the tracking id.
 */
public class GoogleAnalyticsTracker implements AnalyticsTracker {
    private static final String TAG = "GoogleAnalyticsTracker";
    private final String trackingId;

    public GoogleAnalyticsTracker(String trackingId) {
        this.trackingId = trackingId;
    }

    @Override
    public void trackTransaction(Context context, TransactionEvent transactionEvent) {
        Log.d(TAG, trackingId + ": transaction");
    }

    @Override
    public void trackItem(Context context, ItemEvent itemEvent) {
        Log.d(TAG, trackingId + ": item");
    }

    @Override
    public void trackScreen(Context context, ScreenViewEvent screenViewEvent) {
        Log.d(TAG, trackingId + ": screen " + screenViewEvent.getScreenName());
    }

    @Override
    public void trackAction(Context context, ActionEvent actionEvent) {
        Log.d(TAG, trackingId + ": " + actionEvent.getCategory() + " " + actionEvent.getAction());
    }
}
