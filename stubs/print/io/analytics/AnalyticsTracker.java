package print.io.analytics;

import android.content.Context;

/**
 * Stand-in for the print.io (Gooten) SDK's analytics hook: the print flow reports its events to
 * the tracker set in PIOConfig.
 */
public interface AnalyticsTracker {
    void trackTransaction(Context context, TransactionEvent transactionEvent);

    void trackItem(Context context, ItemEvent itemEvent);

    void trackScreen(Context context, ScreenViewEvent screenViewEvent);

    void trackAction(Context context, ActionEvent actionEvent);
}
