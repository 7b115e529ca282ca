/*
 * Checks that the home-screen widget follows the uploader's status broadcasts. Placing a widget
 * starts the update service, which draws the idle state. Start, finish and session-complete events
 * then change the summary and the out count. Once the service is destroyed, further events leave
 * the widget as it was.
 */
package com.syverio.android.mobi.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The home-screen widget shows the uploader's state as its events arrive. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetJobTest.ProviderWideUpdates.class)
public class WidgetJobTest {

	/** Robolectric's widget host leaves out the update of all of a provider's widgets, which the service uses. */
	@Implements(AppWidgetManager.class)
	public static class ProviderWideUpdates extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// The update is routed to each widget id of the provider, so the shadow host records a
			// view for every placed widget.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Test
	public void placedWidgetShowsIdleThenTheUploadAndItsCount() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// Creating the widget runs the provider, which starts the update service; the next started
		// service is that start.
		int id = widgets.createWidget(SyveRioAppWidget.class, R.layout.app_widget);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(SyveRioAppWidgetUpdateService.class.getName(), started.getComponent().getClassName());
		ServiceController<SyveRioAppWidgetUpdateService> service =
				Robolectric.buildService(SyveRioAppWidgetUpdateService.class, started).create().startCommand(0, 1);
		// Reading right after startCommand shows the service draws the idle state as it starts.
		assertEquals(app.getString(R.string.idle), text(widgets.getViewFor(id), R.id.uploadSummary));
		assertEquals("0 out", text(widgets.getViewFor(id), R.id.uploadingOutSummary));

		// events as UploaderTask.sendNotification sends them
		RxUploadInfo upload = new RxUploadInfo();
		upload.setFileName("IMG_1.jpg");
		uploaderStatus(app, 2, upload);   // start upload
		assertEquals(app.getString(R.string.startUploading), text(widgets.getViewFor(id), R.id.uploadSummary));
		uploaderStatus(app, 5, upload);   // finished upload
		uploaderStatus(app, 25, null);    // session complete
		// One finished upload (5) followed by session complete (25) leaves an out count of 1.
		assertEquals("1 out", text(widgets.getViewFor(id), R.id.uploadingOutSummary));

		// once the service is destroyed (as SyveRioAppWidget.onDisabled stops it), it counts and draws no more
		service.destroy();
		uploaderStatus(app, 5, upload);
		uploaderStatus(app, 2, upload);
		// A finished (5) and a start (2) sent after destroy change nothing, so the count stays at
		// 1.
		assertEquals("1 out", text(widgets.getViewFor(id), R.id.uploadingOutSummary));
	}

	private static void uploaderStatus(Application app, int status, RxUploadInfo info) {
		Intent intent = new Intent("com.syverio.android.mobi.UPLOADER_SERVICE_STATUS");
		// The Parcelable cast picks the Parcelable overload of putExtra; for status 25 a null info
		// goes in under the same key.
		intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) info);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", status);
		// sendBroadcastSync delivers to the receivers before it returns, so the assertions that
		// follow see the redrawn views.
		LocalBroadcastManager.getInstance(app).sendBroadcastSync(intent);
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}
}
