/*
 * Keeps the home-screen app widget in step with upload activity reported through
 * IUploadEventCallbacks. onCreate registers this service with an upload event processor, and
 * onStart opens the two SQL upload DAOs once and pushes an idle view. The callbacks then either
 * raise a per-direction success counter or push a fresh status view. Every push goes through
 * updateWidgetParticulars, which adds the in and out counts. The counters are plain instance
 * fields, so they start at zero whenever the service is created; onStop, called from onDestroy,
 * closes the DAOs and disables events.
 */
package com.syverio.android.mobi.widget;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.RemoteViews;

import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.dao.IDeviceUploadDao;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;

/**
 * Service to perform a widget update
 */
public class SyveRioAppWidgetUpdateService extends Service implements IUploadEventCallbacks {

    /** debugging tag */
    private static final String TAG = "SyveRioAppWidgetUpdateService";

    /** server upload data access object */
    private IServerUploadDao serverUploadDao;

    /** device upload data access object */
    private IDeviceUploadDao deviceUploadDao;

    /** number of upload in for the current session */
    private int uploadsIn;

    /** number of upload out for the current session */
    private int uploadsOut;

    /** upload event processor delivering callbacks to this service */
    private SyveRioUploadEventProcessor syveRioEvent;

    @Override
    public void onCreate() {
        super.onCreate();
        // The processor receives this service as its callback target; enableEvents here is paired
        // with disableEvents in onStop.
        syveRioEvent = new SyveRioUploadEventProcessor(this, SyveRioAppWidgetUpdateService.TAG);
        syveRioEvent.enableEvents(getApplicationContext());
    }

    @Override
    public void onStart(Intent intent, int startId) {

        // The IntentFilter for event handling.
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS");

        // Both DAOs are created and nulled together, so checking one stands for both: repeated
        // onStart calls reuse the open pair, and a start after onStop opens a new pair.
        if (this.serverUploadDao == null) {
            this.serverUploadDao = new SqlServerUploadDao();
            this.deviceUploadDao = new SqlDeviceUploadDao();

            this.serverUploadDao.initialize(getApplicationContext());
            this.deviceUploadDao.initialize(getApplicationContext());
        }

        // Each start redraws the idle view without touching the counters, so counts from earlier
        // in this service's life stay visible.
        updateWidget();
    }

    public void onStop() {
        // Closing before nulling matters, because the nulls make onStart's check build and
        // initialize new DAOs instead of reusing closed ones.
        this.serverUploadDao.close();
        this.deviceUploadDao.close();
        this.serverUploadDao = null;
        this.deviceUploadDao = null ;

        syveRioEvent.disableEvents(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        // onStop is not a framework lifecycle callback, so teardown runs only through this call,
        // before the superclass is destroyed.
        onStop();
        super.onDestroy();
    }

    /**
     * Updates the status of the widget.
     */
    private void updateWidget() {
        final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.app_widget);
        // The click target opens EFHomeActivity, using a PendingIntent with request code 0 and no
        // flags.
        final Intent streamingServerIntent = new Intent(getApplicationContext(), EFHomeActivity.class);
        final PendingIntent startStreamingServerPendingIntent = PendingIntent
                .getActivity(getApplicationContext(), 0, streamingServerIntent, 0);
        remoteViews.setOnClickPendingIntent(R.id.app_widget_id, startStreamingServerPendingIntent);
        remoteViews.setImageViewResource(R.id.widgetImage, R.mipmap.app_icon);
        // Besides the click handler and icon, this idle push also sets the summary text.
        remoteViews.setTextViewText(R.id.uploadSummary, getString(R.string.idle));

        updateWidgetParticulars(remoteViews);
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Shows the file name and progress of the upload carried in the intent.
     */
    private void handleInProgressUpload(final Intent intent, boolean uploadIn) {
        final Bundle extras = intent.getExtras();

        if (extras != null) {
            // The upload info is read from the extras under this key; nothing is drawn when the
            // intent has no extras at all.
            RxUploadInfo rxUploadInfo = extras.getParcelable("com.syverio.android.mobi.UPLOAD_INFO_ID");

            final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.app_widget);

            // The format receives three arguments: the file name, an empty string and the percent,
            // for example a file at 40 percent gives the name, "" and 40.
            remoteViews.setTextViewText(R.id.uploadSummary, String.format(getString(R.string.uploadingTo),
                    rxUploadInfo.getFileName(), "", rxUploadInfo.getPercent()));

            updateWidgetParticulars(remoteViews);
        }
    }

    /**
     * The intent is never read, so callers pass null. Only a counter changes and no view is
     * pushed, so after a receiver finish moves uploadsIn from 2 to 3, the 3 appears on the next
     * push.
     */
    private void handleSuccessfulUpload(Intent intent, boolean uploadIn) {
        if (uploadIn) {
            setUploadsIn(getUploadsIn() + 1);
        } else {
            setUploadsOut(getUploadsOut() + 1);
        }
    }

    private void handleError(Context context, Intent intent, boolean uploadIn) {
        // The fresh view sets nothing but the counts. The widget is then pushed twice, once here
        // and once by toggleIconAnimation(false).
        final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.app_widget);

        updateWidgetParticulars(remoteViews);
        toggleIconAnimation(false);
    }

    /**
     * With true the summary reads startUploading. With false the summary is left unset, which is
     * how stop, error, interruption and session-complete events clear it.
     */
    private void toggleIconAnimation(final boolean animate) {
        final RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.app_widget);

        if (animate) {
            remoteViews.setTextViewText(R.id.uploadSummary, getString(R.string.startUploading));
        }

        updateWidgetParticulars(remoteViews);
    }

    /**
     * Every widget push goes through here, so the in and out counts are redrawn on each update.
     * updateAppWidget replaces the whole view for all instances of SyveRioAppWidget, so any view
     * this RemoteViews leaves unset shows what the layout itself declares.
     */
    private void updateWidgetParticulars(RemoteViews remoteViews) {
        // Each count is passed as the only argument of its format string, so uploadsIn of 3
        // renders appWidgetIn with 3.
        remoteViews
                .setTextViewText(R.id.uploadingInSummary, String.format(getString(R.string.appWidgetIn), getUploadsIn()));
        remoteViews.setTextViewText(R.id.uploadingOutSummary,
                String.format(getString(R.string.appWidgetOut), getUploadsOut()));

        // The manager is looked up from this service's context on every push rather than cached.
        final AppWidgetManager appMgr = AppWidgetManager.getInstance(this);
        appMgr.updateAppWidget(new ComponentName(this, SyveRioAppWidget.class), remoteViews);
    }



    public int getUploadsIn() {
        return this.uploadsIn;
    }

    public void setUploadsIn(int uploadsIn) {
        this.uploadsIn = uploadsIn;
    }

    public int getUploadsOut() {
        return this.uploadsOut;
    }

    public void setUploadsOut(int uploadsOut) {
        this.uploadsOut = uploadsOut;
    }

    @Override
    public void onCardAvailable(int noofAPs, String ssid) {

    }

    @Override
    public void onReceiverServiceError() {
        // Errors, stops, interruptions and completed sessions all push a view with no summary
        // text.
        toggleIconAnimation(false);
    }

    @Override
    public void onReceiverServiceFinishUpload(RxUploadInfo rxUploadInfo) {
        // Finished receiver uploads count as uploads in (true); finished uploader uploads below
        // count as uploads out (false).
        handleSuccessfulUpload(null, true);
    }

    @Override
    public void onReceiverServiceProgressUpload(RxUploadInfo rxUploadInfo) {
        // Progress and upload-start events both show startUploading; the percent carried in
        // rxUploadInfo is not shown.
        toggleIconAnimation(true);
    }

    @Override
    public void onReceiverServiceStart() {

    }

    @Override
    public void onReceiverServiceStartUpload(RxUploadInfo rxInfo) {
        toggleIconAnimation(true);
    }

    @Override
    public void onReceiverServiceStop() {
        toggleIconAnimation(false);
    }

    public void onReceiverServiceUploadSessionStart() {

    }

    @Override
    public void onReceiverServiceUploadSessionComplete() {
        toggleIconAnimation(false);
    }

    @Override
    public void onUploaderServiceError() {
        toggleIconAnimation(false);
    }

    @Override
    public void onUploaderServiceFinishUpload(RxUploadInfo rxUploadInfo) {
        handleSuccessfulUpload(null, false);
    }

    @Override
    public void onUploaderServiceProgressUpload(RxUploadInfo rxUploadInfo) {
        toggleIconAnimation(true);
    }

    @Override
    public void onUploaderServiceStart() {

    }

    @Override
    public void onUploaderServiceStartUpload(RxUploadInfo rxInfo) {
        toggleIconAnimation(true);
    }

    @Override
    public void onUploaderServiceStop() {
        toggleIconAnimation(false);
    }

    @Override
    public void onUploaderServiceUploadSessionStart(int totalUploads) {

    }

    @Override
    public void onUploaderServiceUploadSessionComplete(int totalUploads) {
        toggleIconAnimation(false);
    }

    @Override
    public void onUploaderServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
        toggleIconAnimation(false);
    }

    @Override
    public void onReceiverServiceInterruptedUpload(RxUploadInfo rxUploadInfo) {
        toggleIconAnimation(false);
    }

    @Override
    public void onReceiverServiceStartBody(RxUploadInfo rxUploadInfo) {

    }

    @Override
    public void onReceiverServiceAltImageComplete(RxUploadInfo rxUploadInfo) {

    }

    @Override
    public void onCardGone() {

    }

    @Override
    public void onMediaQueued() {

    }
}
