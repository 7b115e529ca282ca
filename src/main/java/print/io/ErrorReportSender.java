package print.io;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

/**
 * Sends the queued error reports to the backend, removing each report once it was sent.
 * Stops at the first report that could not be sent.
 */
class ErrorReportSender implements Runnable {
    /**
     * Holds the application context so a sender that outlives an Activity does not keep that
     * Activity.
     */
    private Context appContext;

    /**
     * Creates a new ErrorReportSender.
     *
     * @param context the context.
     */
    public ErrorReportSender(Context context) {
        appContext = context.getApplicationContext();
    }

    private boolean sendReport(ErrorReport er) {
        boolean success;
        try {
            PIOConfig pioConfig = PIO.getRestoredPIOConfig(appContext);
            String endpoint = EndpointResolver.resolve(pioConfig, "ErrorReport");
            Bundle bundle = new Bundle(3);
            bundle.putString("app", "android:" + er.getAppName());
            bundle.putString("title", er.getTitle());
            bundle.putString("data", er.getData());
            ReportResult result = ReportClient.send(endpoint, bundle);
            success = result.success;
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        }
        return success;
    }

    @Override
    public void run() {
        // Senders running at the same time take turns on this monitor, so one report is not sent
        // twice.
        synchronized (ErrorReportStore.class) {
            List<ErrorReport> reports = ErrorReportStore.load(appContext);
            if (reports != null) {
                for (ErrorReport er : reports) {
                    if (sendReport(er)) {
                        ErrorReportStore.remove(appContext, er);
                    } else {
                        // Stops at the first failure so the remaining reports stay queued in order
                        // for a later run.
                        break;
                    }
                }
            }
        }
    }
}
