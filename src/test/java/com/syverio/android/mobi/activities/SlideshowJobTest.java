package com.syverio.android.mobi.activities;

import static com.syverio.android.mobi.LibraryScreens.idle;
import static com.syverio.android.mobi.LibraryScreens.phoneWithPhotos;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Parcelable;
import android.widget.TextView;

import android.support.v4.content.LocalBroadcastManager;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.SyveRioAndroid;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPowerManager;

import java.time.Duration;

/**
 * Slideshow: opened on a day's photos as the transfer notification opens it, it starts on the newest, jumps to a
 * photo that arrives from the card, and once played from an earlier photo advances on its own every 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class SlideshowJobTest {

	@Test
	public void slideshowFollowsArrivalsAndAdvancesByItself() throws Exception {
		long first = phoneWithPhotos(3).keySet().iterator().next();
		long day = SyveRioAndroid.getMediaLibrary().getMediaSets(first, 1, 0).get(0).getId();
		Intent open = new Intent(SyveRioAndroid.mContext, MobiSlideshowActivity.class);
		open.putExtra("imageSetID", day);
		open.putExtra("inSetPosition", 0);
		open.putExtra("eventPosition", 0L);
		ActivityController<MobiSlideshowActivity> shown = Robolectric.buildActivity(MobiSlideshowActivity.class, open).setup();
		MobiSlideshowActivity show = shown.get();
		PowerManager.WakeLock screen = ShadowPowerManager.getLatestWakeLock();
		idle();
		TextView title = (TextView) show.findViewById(R.id.actionTitle);
		assertEquals("3 of 3", title.getText().toString());

		// a photo of the same day arrives from the card (MultiServerThread.onAltImageFinished)
		phoneWithPhotos(1);
		Intent arrived = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		arrived.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) new RxUploadInfo());
		arrived.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 12);
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(arrived);
		idle();
		assertEquals("4 of 4", title.getText().toString());
		assertEquals(3, show._viewPager.getCurrentItem());

		// paused, taken back to the first photo, and played: one step now, one more after 3 s
		show.findViewById(R.id.btnPlayPause).performClick();
		show._viewPager.setCurrentItem(0);
		idle();
		show.findViewById(R.id.btnPlayPause).performClick();
		assertEquals("2 of 4", title.getText().toString());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MobiSlideshowActivity.NEXT_SLIDE_TIME));
		assertEquals("3 of 4", title.getText().toString());
		assertEquals(2, show._viewPager.getCurrentItem());

		// the transfer notification opens the slideshow again (CLEAR_TOP), then the user leaves it: the screen may sleep
		shown.pause();
		ActivityController<MobiSlideshowActivity> again = Robolectric.buildActivity(MobiSlideshowActivity.class, open).setup();
		shown.stop().destroy();
		again.pause().stop().destroy();
		assertFalse("screen wake lock released", screen.isHeld());
	}
}
