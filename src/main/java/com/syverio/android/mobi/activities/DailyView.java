/*
 * Groups media-store images and videos into per-month buckets and shows them in a grid. Each cell
 * has a thumbnail and a label such as "Mar (12)". onStart starts an ImageLoader, queries images
 * and then videos newest first, folds the rows into dayViewList, and attaches DayAdapter. onStop
 * closes the loader. Videos are merged into an existing month bucket through getDayView. Tapping a
 * cell opens EFHomeActivity with that month's start and end times.
 */
package com.syverio.android.mobi.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.ImageTrack;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

public class DailyView extends BaseActivity {
	private static final String TAG = "DailyView";
	
	private ImageLoader imageLoader;
	private GridView dayGrid;

	private int currentScrollPosition = 0;

	private IServerUploadDao serverUploadDao;

	protected DayAdapter dayAdapter;
	public List<DayView> dayViewList;

	final Handler mHandler = new Handler();

	private Calendar day = Calendar.getInstance();
	/**
	 * "MMM " yields the abbreviated month name plus a space, ahead of the count in parentheses.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("MMM ");

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.daygrid);
		serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(getApplicationContext());
	}

	/**
	 * Reads rows of (id, date taken, mime type). A bucket starts on the first row or when
	 * compareDates(cal, day) is positive, where cal holds the start of the current bucket's month.
	 * A new bucket takes that row's id as thumbnail, its date, provider 1, and mime type 1, 2 or 4
	 * depending on whether the string contains "image", "video" or neither. Later rows in the same
	 * bucket only raise the count.
	 */
	public void addImages(Cursor c) {
		Calendar cal = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		DayView dayView = null;
		String sz = "AddImages: image count=" + c.getCount();
		while ((c.getCount() > 0) && c.moveToNext()) {
			day.setTimeInMillis(c.getLong(1));
			if ((dayView == null)
					|| (SyveRioAndroidUtils.compareDates(cal, day) > 0)) {
				// The previous bucket is added to the list when the next one starts. inList guards
				// against adding it twice.
				if (dayView != null) {
					sz = "Add month " + dayView.itemCount;
					if (!dayView.inList) {
						dayView.inList = true;
						dayViewList.add(dayView);
					}
				}
				dayView = new DayView();
				dayView.itemCount = 1;
				dayView.defaultImageId = c.getLong(0);
				dayView.day = c.getLong(1);
				dayView.providerType = 1;
				cal.setTimeInMillis(SyveRioAndroidUtils.getStartOfMonth(day
						.getTimeInMillis()));
				sz = "Add month " + dayView.itemCount;

				if (c.getString(2).indexOf("image") != -1) {
					dayView.mimeType = 1;
				} else if (c.getString(2).indexOf("video") != -1) {
					dayView.mimeType = 2;
				} else {
					dayView.mimeType = 4;
				}
			} else {
				// The thumbnail is replaced only when the stored id is negative and this row is an
				// image.
				if ((dayView.defaultImageId < 0)  && (c.getString(2).indexOf("image") != -1)) {
					dayView.defaultImageId = c.getLong(0);
				}
				dayView.itemCount++;
			}
			// Flushes the final bucket, since no later row exists to trigger the add.
			if (c.isLast() && (dayView != null)) {
				if(!dayView.inList){
					dayView.inList = true;
					dayViewList.add(dayView);
				}
			}
		}
		sz = "Noof days " + dayViewList.size();
	}

	/**
	 * Returns the list entry whose start of month compares equal to the given calendar. Otherwise
	 * it returns a new bucket that is not yet in the list, with zero count, for the caller to
	 * fill. For example, a video from a month that already has an image bucket gets that bucket
	 * back.
	 */
	public DayView getDayView(Calendar day) {
		Calendar cal = Calendar.getInstance();
		Iterator<DayView> iterator = dayViewList.iterator();
		while (iterator.hasNext()) {
			DayView d = iterator.next();
			cal.setTimeInMillis(SyveRioAndroidUtils.getStartOfMonth(d.day));
			String sz = "cal: " + cal.get(Calendar.DAY_OF_YEAR) + ", day: "
					+ day.get(Calendar.DAY_OF_YEAR);

			int rc = SyveRioAndroidUtils.compareDates(cal, day);
			if (rc == 0)
				return d;
		}
		DayView d = new DayView();
		d.inList = false;
		d.day = day.getTimeInMillis();

		return d;
	}

	/**
	 * Unlike addImages, a new month reuses a matching bucket from getDayView and adds to its
	 * count. It then overwrites the thumbnail id, date, provider (2) and mime type (2) with the
	 * video's, so a month holding both kinds shows a video thumbnail. Buckets already in the list
	 * keep inList true and are not re-added.
	 */
	public void addVideo(Cursor c) {
		Calendar cal = Calendar.getInstance();
		Calendar day = Calendar.getInstance();
		DayView dayView = null;
		String sz = "AddVideo: video count=" + c.getCount();
		while ((c.getCount() > 0) && c.moveToNext()) {
			day.setTimeInMillis(c.getLong(1));
			if ((dayView == null)
					|| (SyveRioAndroidUtils.compareDates(cal, day) > 0)) {
				if (dayView != null) {
					sz = "Add day " + dayView.itemCount;
					if (!dayView.inList) {
						dayView.inList = true;
						dayViewList.add(dayView);
					}
				}
				sz = "getView: cal: " + c.getLong(1) + ", day: "
						+ day.getTimeInMillis();
				cal.setTimeInMillis(SyveRioAndroidUtils.getStartOfMonth(day
						.getTimeInMillis()));
				dayView = getDayView(cal);
				dayView.itemCount++;
				dayView.defaultImageId = c.getLong(0);
				dayView.day = c.getLong(1);
				dayView.providerType = 2;
				dayView.mimeType = 2;
			} else {
				dayView.itemCount++;
			}
			if (c.isLast() && (dayView != null)) {
				if(!dayView.inList){
					dayView.inList = true;
					dayViewList.add(dayView);
				}
			}
		}
	}

	private void initGrid() {
		// A fresh list on each call keeps repeated onStart calls from duplicating buckets.
		dayViewList = new ArrayList<DayView>();

		String[] imageProj = { MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATE_TAKEN,
				MediaStore.Images.Media.MIME_TYPE };

		String[] videoProj = { MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATE_TAKEN,
				MediaStore.Video.Media.MIME_TYPE };
		String order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
		Cursor cr = getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageProj, null,
				null, order);
		addImages(cr);
		cr.close();
		String sz = "Noof days images only " + dayViewList.size();

		order = MediaStore.Video.Media.DATE_TAKEN + " DESC";
		cr = getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoProj, null,
				null, order);

		addVideo(cr);
		cr.close();
		sz = "Noof days images/video only " + dayViewList.size();

		dayGrid = (GridView) findViewById(R.id.daygrid);

		dayAdapter = new DayAdapter(getApplicationContext());
		dayGrid.setAdapter(dayAdapter);
		dayGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				DayView dayView = dayViewList.get(pos);
				if (dayView == null) {
					String sz = "day missing: pos = " + pos;
					return;
				}
				// The tapped bucket's date is widened to its whole month, and that range is passed
				// to EFHomeActivity.
				final long startDay = SyveRioAndroidUtils.getStartOfMonth(dayView.day);
				final long endDay = SyveRioAndroidUtils.getEndOfMonth(dayView.day);

				Intent i = new Intent(DailyView.this,
						EFHomeActivity.class);
				i.putExtra(
						"startDate", 
						startDay);
				i.putExtra("endDate", 
						endDay);
				startActivity(i);

			}
		});
	}

	@Override
	public void onStop() {
		super.onStop();
		// The loader is closed and nulled here and recreated in onStart. getView checks for null
		// before queueing work.
		imageLoader.close();
		imageLoader = null;
	}

	@Override
	public void onStart() {
		super.onStart();

		// The layout is inflated again on every start, so initGrid looks up and fills the grid
		// from this fresh view.
		setContentView(R.layout.daygrid);
		Context appContext = getApplicationContext();

		imageLoader = new ImageLoader(appContext, mHandler);
		imageLoader.start();
		initGrid();
		dayGrid.setSelection(currentScrollPosition);
	}

	/**
	 * One month bucket. providerType is 1 for image rows and 2 for video rows. mimeType is 1 for
	 * image, 2 for video and 4 for other. inList records whether the bucket is already in
	 * dayViewList.
	 */
	private static class DayView {
		int itemCount;
		long defaultImageId;
		long day;
		int providerType;
		int mimeType;
		boolean inList;
	}

	public class DayAdapter extends BaseAdapter {
		private Context mContext;

		public DayAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return dayViewList.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given. Mime type 1 picks an image-thumbnail Uri; anything else
		 * picks a video-thumbnail Uri. The ImageTrack describing the thumbnail is stored as the
		 * view's tag and queued on the loader.
		 */
		public View getView(int pos, View convertView, ViewGroup parent) {
			View v = convertView;
			OverlayImageView ov;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.dayitem, null);
				ov = (OverlayImageView) v.findViewById(R.id.image);
			} else {
				ov = (OverlayImageView) v.findViewById(R.id.image);
			}
			DayView dayView = dayViewList.get(pos);
			if (dayView != null) {
				long id = dayView.defaultImageId;
				Uri imgUri = null;
				if (dayView.mimeType == 1) {
					imgUri = Uri.withAppendedPath(
							MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							"" + id);
				} else {
					imgUri = Uri.withAppendedPath(
							MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
							"" + id);
				}
				ImageTrack imageTrack = new ImageTrack();
				imageTrack.imageid = id;
				imageTrack.thumbid = 0;
				imageTrack.loaded = false;
				imageTrack.providerType = dayView.providerType;
				imageTrack.mimeType = dayView.mimeType;
				ov.setTag(imageTrack);

				TextView tv = (TextView) v.findViewById(R.id.day);
				day.setTimeInMillis(dayView.day);
				tv.setText(formatter.format(day.getTime()) + " ("
						+ dayView.itemCount + ")");
				String sz = "Add image " + id + " pos " + pos;
				if (imageLoader != null) {
					imageLoader.addImage(imageTrack, ov);
					// notify may only be called while holding the loader's monitor. It wakes a
					// thread waiting on that monitor so the new track gets loaded.
					synchronized (imageLoader) {
						imageLoader.notify();
					}
				}

			}
			return v;
		}
	}

}
