/*
 * Fills the PhoneCamera provider with three photos and one video, then opens DailyView and reads
 * the label of every cell in its grid. The expected labels are one per month, newest first, each
 * with its item count, the video included.
 */
package com.syverio.android.mobi.activities;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.provider.MediaStore;
import android.widget.GridView;
import android.widget.TextView;

import com.syverio.android.mobi.PhoneCamera;
import com.syverio.android.mobi.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The month grid groups the phone's photos and videos by month, newest first. */
@RunWith(RobolectricTestRunner.class)
public class DailyViewTest {

	@Test
	public void showsOneCellPerMonthWithItsCount() throws Exception {
		// The provider is installed before the screen is built, so the screen's queries find these
		// rows.
		PhoneCamera camera = PhoneCamera.install();
		camera.takePhoto("IMG_1.jpg", 1741608000L, 1); // 10 March 2025
		camera.takePhoto("IMG_2.jpg", 1741780800L, 2); // 12 March 2025
		camera.takePhoto("IMG_3.jpg", 1746446400L, 3); // 5 May 2025
		// a March video, as the media scanner records it
		ContentValues video = new ContentValues();
		video.put(MediaStore.MediaColumns.DATA, "/sdcard/DCIM/Camera/VID_4.mp4");
		video.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
		// DATE_TAKEN here is in milliseconds, while takePhoto takes seconds.
		video.put(MediaStore.Video.Media.DATE_TAKEN, 1742472000000L); // 20 March 2025
		video.put(MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
		// Inserting through the video URI still lands in files; media type video puts the row in
		// the video view.
		camera.getContext().getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, video);

		DailyView screen = Robolectric.buildActivity(DailyView.class).setup().get();
		GridView grid = (GridView) screen.findViewById(R.id.daygrid);
		List<String> cells = new ArrayList<String>();
		// Each cell is built with a null convertView, and its day label is read.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			cells.add(((TextView) grid.getAdapter().getView(i, null, grid).findViewById(R.id.day)).getText().toString()
					.replaceAll(" +", " ")); // the month format ends in a space of its own
		}
		// March has two photos plus the video, three items; May has one photo.
		assertEquals(Arrays.asList("May (1)", "Mar (3)"), cells);
	}
}
