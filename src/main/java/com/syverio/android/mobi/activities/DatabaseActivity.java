/*
 * Shows rows from the app's local database tables and from the media library as lines of text in a
 * list, one view at a time, picked from the options menu. Each menu choice starts a
 * GetDatabaseInfoTask, whose doInBackground calls one loader; each loader clears mListInfo and
 * adds one formatted string per record, and onPostExecute puts that list in a new DumpAdapter. The
 * static mCurrentTask records the last view loaded, and the clear button's confirm dialog uses it
 * to choose which table to clear. The three DAOs are opened in onStart and closed in onStop, and
 * onStart loads the upload tracking entries directly on the UI thread.
 */
package com.syverio.android.mobi.activities;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.IDeviceUploadDao;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceUploadDao;
import com.syverio.android.mobi.dao.sql.SqlGPSDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.GpsInfo;
import com.syverio.android.mobi.utils.MimeType;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DatabaseActivity extends ListActivity implements View.OnClickListener {

	private final static String TAG = "DumpDatabaseActivity";
	/**
	 * Menu item ids, numbered one after another from Menu.FIRST; onOptionsItemSelected maps each
	 * one to a task id.
	 */
	private final static int MENU_UPLOADS = Menu.FIRST;
	private final static int MENU_FILE_INFO = Menu.FIRST +1;
	private final static int MENU_DEVICES = Menu.FIRST +2;
	private final static int MENU_CARD_UPLOADS = Menu.FIRST +3;
	private final static int MENU_EXECUTE_SQL = Menu.FIRST +4;
	private final static int MENU_GEO = Menu.FIRST +5;
	private final static int MENU_VIEW = Menu.FIRST +6;
	private final static int MENU_SETS = Menu.FIRST +7;
	
	/**
	 * Task ids, passed as the first execute parameter of GetDatabaseInfoTask and kept in
	 * mCurrentTask. These are a separate set of numbers from the menu ids.
	 */
	private final static int GET_UPLOADS_TASK_ID = 1;
	private final static int GET_FILE_INFO_TASK_ID = 2;
	private final static int GET_DEVICE_TASK_ID = 3;
	private final static int GET_CARD_UPLOADS = 4;
	private final static int GET_GEO = 5;
	private final static int GET_VIEW_MEDIA = 6;
	private final static int GET_SETS_MEDIA = 7;
	
	/**
	 * Static, so it is shared by every instance of this activity in the process; onStart sets it
	 * back to GET_FILE_INFO_TASK_ID each time.
	 */
	private static int mCurrentTask = GET_UPLOADS_TASK_ID;
	
	DumpAdapter mDumpAdapter;
	ArrayList<String> mListInfo;
	
	private IServerUploadDao serverUploadDao;
	private IDeviceDao deviceDao;
	private IDeviceUploadDao cardUploadDao;
	
	/**
	 * Non-null only after a geo load; its order matches the rows getGeoData adds, so a list
	 * position indexes the same fix.
	 */
	List<GpsInfo> gpsInfo;
	
	@Override
	public void onClick(View v) {
		// Asks for confirmation, then clears the store that belongs to the view last loaded. Geo
		// and sets views have no branch, so confirming there deletes nothing. The list on screen
		// is not reloaded here; its rows stay until the next load.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder.setMessage("Delete entries")   
		.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   if (mCurrentTask == GET_DEVICE_TASK_ID) {
		        		   deviceDao.clearAll();
		        	   } else if (mCurrentTask == GET_UPLOADS_TASK_ID) {
		        		   serverUploadDao.clearAll();
		        	   } else if (mCurrentTask == GET_FILE_INFO_TASK_ID) {
		        		   serverUploadDao.clearUploads();
		        	   } else if (mCurrentTask == GET_CARD_UPLOADS) {
		        		   cardUploadDao.clearAll();
		        	   } else if (mCurrentTask == GET_VIEW_MEDIA) {
		        		   
		        	   }
		           }
		       })
		 .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                // Cancel only dismisses the dialog; nothing is deleted.
		                dialog.cancel();
		           }
		        }).show();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		menu.add(0,MENU_UPLOADS,0,"Upload Entries");
		menu.add(0,MENU_FILE_INFO,0,"Files ");
		menu.add(0,MENU_DEVICES,0,"Get Devices");
		menu.add(0,MENU_CARD_UPLOADS,0,"Card Uploads");
		menu.add(0,MENU_GEO,0,"Geo");
		menu.add(0,MENU_VIEW,0,"View ");
		menu.add(0,MENU_SETS,0,"Sets ");
		
		return true;
	}
	
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Stays true for every item handled here; the default case takes the superclass result.
		boolean otherResult = true;
		switch (item.getItemId()) 
		{
           	case MENU_UPLOADS:
           		// Only params[0] is read by the task; the two zeros are ignored.
           		new GetDatabaseInfoTask().execute(GET_UPLOADS_TASK_ID,0,0);
           		break;
           	case MENU_FILE_INFO:
           		new GetDatabaseInfoTask().execute(GET_FILE_INFO_TASK_ID,0,0);
           		break;
           	case MENU_DEVICES:
           		new GetDatabaseInfoTask().execute(GET_DEVICE_TASK_ID,0,0);
           		break;
           	case MENU_CARD_UPLOADS:
           		new GetDatabaseInfoTask().execute(GET_CARD_UPLOADS,0,0);
           		break;
           	case MENU_EXECUTE_SQL:
           		executeSomeSql();
           		otherResult = super.onContextItemSelected(item);
           		break;
           	case MENU_GEO:
           		new GetDatabaseInfoTask().execute(GET_GEO,0,0);
           		break;
           	case MENU_VIEW:
           		new GetDatabaseInfoTask().execute(GET_VIEW_MEDIA,0,0);
           		break;
           	case MENU_SETS:
           		new GetDatabaseInfoTask().execute(GET_SETS_MEDIA,0,0);
           		break;
           	default:
           		otherResult = super.onOptionsItemSelected(item);
           		break;
		}
		return otherResult;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
    	super.onCreate(savedInstanceState); 	
    	
    	setContentView(R.layout.database);
    	mListInfo = new ArrayList<String>();
    	// The adapter holds this same ArrayList. onStart refills it in place; a menu load fills a
    	// new list off the UI thread and onPostExecute puts it in a new adapter.
    	mDumpAdapter = new DumpAdapter(this, R.layout.db_row, mListInfo);
	    setListAdapter(mDumpAdapter);
    	
        setTitle("Database Dumper");
        
        // The button's listener is this activity, so a tap opens the confirm dialog in onClick.
        Button clearBtn = (Button) findViewById(R.id.clearDatabase);
        clearBtn.setOnClickListener(this);
    }
	
	private void executeSomeSql() 
	{
	}
	
	private void getFileEntries()
	{
		// Clears whatever list mListInfo points to now: the adapter's list when called from
		// onStart, the fresh list when called from the task.
		mListInfo.clear();

		Cursor c = serverUploadDao.getAllUploadTrackingEntries();
		// A null cursor returns at once and leaves the list empty.
		if (c == null) {
			return;
		} 	
		if (c.getCount() > 0) {
			while (c.moveToNext()) {
				// upload_date is read as milliseconds; a value of 0 is shown as the text "0"
				// rather than formatted.
				long date = c.getLong(c.getColumnIndex("upload_date"));
				String datestr = "";
				if (date != 0) {
					Calendar cal = Calendar.getInstance();
					// hh is the 12-hour clock and the pattern has no AM/PM marker; default locale
					// and time zone are used.
					SimpleDateFormat formatter = new SimpleDateFormat("E MM.dd.yyyy 'at' hh:mm");
					cal.setTimeInMillis(date);
					datestr = formatter.format(cal.getTime());
				} else
					datestr = "" + date;
				
				// The stored fileid packs a file id and a provider type; MimeType splits them, and
				// the raw value is also printed as encId.
				long encFileId = c.getLong(c.getColumnIndex("fileid"));
				long fileId = MimeType.decodeFileId(encFileId);
				int providerType = MimeType.decodeMimeType(encFileId);
				// Column 0 of the cursor leads each line, ahead of the named columns.
				String entry = c.getInt(0) + ": " +
						"fileId=" + fileId +
						" providerType=" + providerType +
						" encId=" + c.getLong(c.getColumnIndex("fileid")) +
						" profileId=" + c.getInt(c.getColumnIndex("profileid")) +
						" uploaded=" + c.getInt(c.getColumnIndex("uploaded")) +
						" upload_date=" + datestr +
						" status=" + c.getInt(c.getColumnIndex("status")) +
						" last_attempt= " + c.getInt(c.getColumnIndex("last_attempt")) +
						" media_type=" + c.getString(c.getColumnIndex("media_type")) +
						" flags=" + c.getString(c.getColumnIndex("flags")) +
						" signature= " + c.getString(c.getColumnIndex("last_signature")) +
						" mac= " + c.getString(c.getColumnIndex("last_mac"));
				mListInfo.add(entry);
			}
		}
		// Reached only for a non-null cursor, including one with no rows.
		c.close();
	}
	
	private void getUploads()
	{
		mListInfo.clear();
		// Same layout as getFileEntries, but reads the file list table and its retry, signature,
		// size, priority and payload columns.
		Cursor c = serverUploadDao.getAllUploadFileListEntries();
		if (c == null)
			return;
		
		if (c.getCount() > 0) {
          while (c.moveToNext()) {
            long encFileId = c.getLong(c.getColumnIndex("fileid"));
            long fileId = MimeType.decodeFileId(encFileId);
            int providerType = MimeType.decodeMimeType(encFileId);
            String entry = c.getInt(0) + ": " + 
			"fileId=" + fileId +
			" providerType=" + providerType +
			" encId= " + c.getLong(c.getColumnIndex("fileid")) +
			" profileId=" + c.getInt(c.getColumnIndex("profileid")) +
			" uploaded=" + c.getInt(c.getColumnIndex("uploaded")) +
			" event_log_path=" +  c.getString(c.getColumnIndex("event_log_path")) +
			" retry_count= " + c.getInt(c.getColumnIndex("retry_count")) +
			" signature=" + c.getString(c.getColumnIndex("signature")) + 
			" mac=" + c.getString(c.getColumnIndex("mac")) +
			" tar_size=" + c.getString(c.getColumnIndex("tar_size")) + 
			" priority=" + c.getString(c.getColumnIndex("priority")) +
			" payload=" + c.getString(c.getColumnIndex("payload")) +
			" type=" + c.getString(c.getColumnIndex("type")) +
			" flags=" + c.getString(c.getColumnIndex("flags"));
            mListInfo.add(entry);
          }
		}
		c.close();
	}
	
	private void getDevices()
	{
		mListInfo.clear();
		// Only the map values are shown; a null device is skipped, so the row count can be less
		// than the map size.
		Map<String,Device> devices = deviceDao.getDevices();
		
		for(Map.Entry<String, Device> entry : devices.entrySet()) {
			Device device = entry.getValue();
			if (device != null) {
				String stringifiedDevice =
					" mac="+ device.getMac() + 
					" name=" + device.getName() +
					" mode=" + device.getMode() +
					" type=" + device.getType();
				mListInfo.add(stringifiedDevice);
			}
		}
	}
	
	private void getCardUploads()
	{
		mListInfo.clear();
		// Each line shows the file id and file size joined by "::".
		Map<String,SyveRioCardUpload> uploads = cardUploadDao.getUploads();	
		for(Map.Entry<String, SyveRioCardUpload> entry : uploads.entrySet()) { 
		
			SyveRioCardUpload upload = entry.getValue();
			String uploadInfo =
					" filename=" + upload.getFileName() 
					+ " fileid=" + upload.getFileId() + "::" + upload.getFileSize() 
					+ " signature=" + upload.getSignature() 
					+ " mac=" + upload.getMac()
					+ " sync_status=" + upload.getSyncStatus()
					+ " flags=" + upload.getFlags()
					+ " start_time=" + upload.getTransferStartTime();
			mListInfo.add(uploadInfo);
		}
	}
	
	private void getViewMedia()
	{
		mListInfo.clear();
		
		List<MediaSet> sets;
		try {
			// On ModelException the list is left empty and the method returns, so the view shows
			// no rows.
			sets = EFLibrary.getInstance().getMediaSets(1, 0);
		} catch(ModelException me) {
			me.printStackTrace();
			return;
		} 
		String setCountInfo = "Noof sets: " + sets.size();
		
		// format uses the formatter's own zone, the device default, so the calendar's GMT zone
		// does not change the printed time; the calendar only carries the instant.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat formatter = new SimpleDateFormat("MM.dd @ HH:mm", Locale.US);
		List <MediaItem> photoList;
		
		for (MediaSet set: sets) {
			try {
				// A failure for one set gives an empty item list, so items of the other sets are
				// still shown.
				photoList = set.getItems(1);
			} catch (ModelException e) {
				e.printStackTrace();
				photoList = new ArrayList<MediaItem>();
			}
			for (MediaItem pinfo : photoList) {
				// times are stored in seconds
				cal.setTimeInMillis(pinfo.getDateTimeTaken() * 1000L);
				String photoInfo = pinfo.getName() + "(" + pinfo.getId() + "):" +
						" sig: " + pinfo.getSignature() +
						" t: " + Long.toHexString(pinfo.getType()) +
						" f: " + Long.toHexString(pinfo.getFlags()) +
						" date: " + formatter.format(cal.getTime()) +
						" gen: " + pinfo.getGenerationId();
				
				mListInfo.add(photoInfo);
				String pinfoText = "pinfo: " + pinfo.toString();
			}
		}
	}
	
	private void getSets()
	{
		mListInfo.clear();
		
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy MM.dd @ HH:mm", Locale.US);
		
		List<MediaSet> setList;
		try {
			// Same library call and arguments as getViewMedia; here one line per set, with no
			// items.
			setList = EFLibrary.getInstance().getMediaSets(1, 0);
		} catch(ModelException me) {
			me.printStackTrace();
			return;
		} 
		String setCountInfo = "Noof sets: " + setList.size();
		
		for (MediaSet setInfo: setList) {
			// Set dates are in seconds as well, so they are scaled by 1000 before formatting.
			cal.setTimeInMillis(setInfo.getDate() * 1000L);
			String setLine = " id: " + setInfo.getId() +
			" mtype: " + Long.toHexString(setInfo.getType()) +
			" flags: " + Long.toHexString(setInfo.getFlags()) +
			" date: " + formatter.format(cal.getTime());
			mListInfo.add(setLine);
		}
	}
	
	/**
	 * Called from the list's item click listener with the tapped fix's coordinates.
	 */
	protected void onGeoClicked(double lat, double lng) 
	{		
		 SyveRioAndroidUtils.openMaps(this, lat, lng, null);
	}

	private void getGeoData()
	{
		// This DAO is opened for the one load with the application's static context and closed at
		// the end of the method.
		SqlGPSDao gpsDao = new SqlGPSDao();
		gpsDao.initialize(SyveRioAndroid.mContext);
		long tm = Long.MAX_VALUE;
		mListInfo.clear();
		gpsInfo = gpsDao.getFix(tm / 2, -1, -1, -1);
		// gpsInfo stays null here, so the row added below does not react to taps.
		if (gpsInfo == null) {
			mListInfo.add("No geo entries found");
		}
		else {
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			SimpleDateFormat formatter = new SimpleDateFormat("MM.dd @ HH:mm");
			for (GpsInfo entry : gpsInfo) {
				String providerName = "OTH:";
				// Provider 1 is labelled GPS:, 2 WPS:, anything else OTH:.
				if (entry.provider == 1) {
					providerName = "GPS:";}
				else if ( entry.provider == 2) {
					providerName = "WPS:"; 
				}
				// Fix times are used as milliseconds as they stand, unlike the media times, which
				// are scaled from seconds.
				cal.setTimeInMillis(entry.time);
				String datestr = formatter.format(cal.getTime());
       			String ginfo = providerName + " " + datestr + " acc: " + entry.acc + " pos: " + entry.lat + "," + entry.lng +
       						" rawtime: " + entry.time;
       			mListInfo.add(ginfo);
			}
		}
		gpsDao.close();
	}
	
	@Override
    public void onStart() {
    	super.onStart();

    	// New DAO objects are made on every start, each opened with the application context, and
    	// onStop closes them.
    	serverUploadDao = new SqlServerUploadDao();
    	cardUploadDao = new SqlDeviceUploadDao();
    	deviceDao = new SqlDeviceDao();
    	
    	serverUploadDao.initialize(getApplicationContext());
    	deviceDao.initialize(getApplicationContext());
    	cardUploadDao.initialize(getApplicationContext());
    	
    	// Runs on the UI thread and fills the list the current adapter holds, so
    	// notifyDataSetChanged is enough to redraw it.
    	gpsInfo = null;
    	// Set before loading so that the clear button acts on the tracking entries shown.
    	mCurrentTask = GET_FILE_INFO_TASK_ID;
    	getFileEntries();
    	mDumpAdapter.notifyDataSetChanged();
    }
	
	@Override
	public void onStop() {
		super.onStop();
		serverUploadDao.close();
		cardUploadDao.close();
    	deviceDao.close();
    	// Empties the list the current adapter holds.
    	mListInfo.clear();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		mListInfo.clear();
	}
	
	private class GetDatabaseInfoTask extends AsyncTask<Integer, Integer, Integer> 
	{
    	@Override
        protected Integer doInBackground(Integer... params) 
    	{
    		// Cleared first so that row taps do nothing unless this load is a geo load, which sets
    		// it again.
    		gpsInfo = null;
    		// The loaders fill a new list, so the one on screen is not changed off the UI thread.
    		mListInfo = new ArrayList<String>();
    		// Any id not matched below, GET_DEVICE_TASK_ID included, falls through to getDevices.
    		if (params[0] == GET_UPLOADS_TASK_ID) {
    			getUploads();
    		}
    		else if (params[0] == GET_FILE_INFO_TASK_ID) {
    			getFileEntries();
    		}
    		else if (params[0] == GET_CARD_UPLOADS) {
    			getCardUploads();
    		}
    		else if (params[0] == GET_GEO) {
    			getGeoData();
    		}
    		else if (params[0] == GET_VIEW_MEDIA) {
    			getViewMedia();
    		}
    		else if (params[0] == GET_SETS_MEDIA) {
    			getSets();
    		}
    		else 
    			getDevices();
    		
    		// Recorded only after the load has finished; the clear dialog reads it to choose a
    		// table.
    		mCurrentTask = params[0]; 
    		return null;
    	}
    	
    	@Override
        protected void onPostExecute(Integer result) {
        	// A new click listener is set after every load; it only acts while gpsInfo is non-null
        	// and pos is within its size.
        	ListView lv = (ListView)DatabaseActivity.this.findViewById(android.R.id.list);
        	if (lv != null) { 
        		lv.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener()
        		{
						@Override
						public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
						{
							if (gpsInfo != null) {
								List<GpsInfo> geoList = gpsInfo;
								String posInfo = " pos= " + pos;
			
				   				if (geoList.size() > pos) {
				   					GpsInfo entry = geoList.get(pos);
				   					if (entry != null) {
				   						onGeoClicked(entry.lat, entry.lng);
				   					} else {
				   						String missingInfo = " can't find entry " + pos; 
				   					}
				   				}
							}
						}
        		});
        	}
        	// Runs on the UI thread and shows the list that doInBackground has filled.
        	mDumpAdapter = new DumpAdapter(DatabaseActivity.this, R.layout.db_row, mListInfo);
        	setListAdapter(mDumpAdapter);
        }
    	
    	@Override
        protected void onProgressUpdate(Integer... progress) {
    		// Built from progress[0], though publishProgress is never called in doInBackground.
    		String progressInfo = "dump progress " + progress[0];
    	} 
	}
	
	/**
	 * Keeps its own reference to the list it was built with, so getCount and getView always read
	 * that list even after mListInfo points elsewhere.
	 */
	private class DumpAdapter extends ArrayAdapter<String>
	{
    	ArrayList<String> items;
    	
    	public DumpAdapter(Context context, int textViewResourceId, ArrayList<String> items) 
    	{
    		super(context, textViewResourceId, items);
    		this.items = items;
		}
		
    	@Override
        public View getView(int pos, View convertView, ViewGroup parent) 
    	{
            View v = convertView;
            // A recycled row view is reused; otherwise db_row is inflated without a parent.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.db_row, null);
            }

            String item = items.get(pos);
            // A null item leaves the row's text as it was, which for a recycled view is the text
            // of an earlier row.
            if (item != null) {
            	TextView tv = null;
            	tv = (TextView) v.findViewById(R.id.toptext);
            	if (tv != null) tv.setText(item);
            }
            return v;
        }

        @Override
        public int getCount() {
                // Reads the held list directly, so changes made to it in place show after
                // notifyDataSetChanged.
                return items.size();
        }
    }
}
