package com.syverio.android.mobi.utils;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.BaseActivity;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.dao.IDao;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceUploadDao;
import com.syverio.android.mobi.dao.sql.SqlProfilesDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.domain.CircAttributes;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MobiActivation;
import com.syverio.android.mobi.domain.MobiDecoderRing;
import com.syverio.android.mobi.net.APConnect;

import fi.bralanor.api.SyveRioApiError;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAccountService;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.providers.SyveRioMediaProvider;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsMediaInfo;
import fi.bralanor.commons.utils.ExifData;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.GeoTag;
import fi.bralanor.commons.utils.ProviderFile;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SyveRioAndroidUtils {
	
	public static final String TAG = "SyveRioAndroidUtils";
	
	static final int fullDateFlags = DateUtils.FORMAT_UTC|DateUtils.FORMAT_SHOW_YEAR|DateUtils.FORMAT_SHOW_DATE;
	
	public static final long maxMediaSize = 2*1024*1024*1024L;
	public static final long minMediaSize = 16*1024L;

	private static String phoneMac;
	
	public static boolean getLinkVisibility;	
	static { 
		getLinkVisibility=false;
	}
	
	private static Uri getUriFromId(Long id, MimeType mime) {
		Uri uri = null;

		if (id != null) {
			Long theid = MimeType.decodeFileId(id,mime);
			
			String msg = "Decoded id="+theid+", type= "+(int)mime.type;
			Log.d(TAG,msg);
			
			if ('\u0001' == mime.type) {
				msg = "Media.EXTERNAL_CONTENT_URI"+MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				Log.d(TAG,msg);
				
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,theid+"");
			} else if ('\u0002' == mime.type) {
				uri = Uri.withAppendedPath(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,theid+"");
			} else if ('\0' == mime.type) {
				msg = "SyveRioMediaProvider.CONTENT_URI="+SyveRioMediaProvider.CONTENT_URI;
				Log.d(TAG,msg);
				
				uri = Uri.withAppendedPath(SyveRioMediaProvider.CONTENT_URI,theid+"");
			} else {
				String errmsg = "Invalid provider type, default to image: "+mime.type;
				Log.e(TAG,errmsg);
				
				uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,theid+"");
			}
		}
		return uri;
	}

	public static Intent getShareIntent(MediaLibrary mlib, List<Long> fileIdsToShare) {
		Intent shareIntent = new Intent();
		shareIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		if (fileIdsToShare.size() == 1) {
			Log.i(TAG,"single image");
			MimeType mime = new MimeType();
			shareIntent.setAction(Intent.ACTION_SEND);
			String detailedMimeType = "image/unknown";
			Uri uriToFile = null;
			String msg;

			try {
				MediaItem mm = mlib.getMediaItem(fileIdsToShare.get(0));
				msg = "fileId for share : " + String.valueOf(fileIdsToShare.get(0));
				Log.d(TAG,msg);
				if (mm == null)
					return null;

				String fileName = mm.getName();
				if (fileName != null) {
					detailedMimeType = CommonsMediaInfo.getMimeTypeFromPath(fileName);
				} else if (mm.getType() == 1 || mm.getType() == 4) {
					if (mm.getType() != 4 && (mm.getFlags() & 0x40L) <= 0)
						detailedMimeType = "image/*";
					else
						detailedMimeType = "image/x-raw";
				} else if (mm.getType() == 2) {
					detailedMimeType = "video/*";
				} else {
					detailedMimeType = "video/*";
				}

				String path= mm.getOriginalFile();
				msg = "Path of getOriginalFile() : " + path;
				Log.d(TAG,msg);

				if( fileIdsToShare.get(0) >= 2000000000L){
					getLinkVisibility = true;
				} else { 
					getLinkVisibility = false;
				}

				if(path != null){
					AndroidFile aFile= AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, path, false);
					msg = "detailedMimeType : " + detailedMimeType;
					Log.d(TAG,msg);

					boolean fileExists = aFile.exists();
					if(!fileExists){
						ArrayList<Uri> URI = copyFilesToShareDir(fileIdsToShare, false);
						if(URI.size() > 0){
							detailedMimeType = CommonsMediaInfo.getMimeTypeFromPath(URI.get(0).getPath());
							uriToFile = URI.get(0);
						}
					} else {
						if (aFile instanceof ProviderFile) {
							uriToFile = aFile.getUri();
							
							shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);						
						} else {
							uriToFile= getUri(path, detailedMimeType, fileExists);
						}
					} 
				} else{
					ArrayList<Uri> URI = copyFilesToShareDir(fileIdsToShare, false);
					if(URI.size() > 0){
						AndroidFile aFile= AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, URI.get(0).getPath(), false);
						if (aFile instanceof ProviderFile) 
							detailedMimeType= ((ProviderFile)aFile).getType();
						else
							detailedMimeType = CommonsMediaInfo.getMimeTypeFromPath(URI.get(0).getPath());
						uriToFile = URI.get(0);
					}
				}

			} catch (Exception e){
				e.printStackTrace();
			}

			msg = "detailedMimeType : " + detailedMimeType;
			Log.d(TAG,msg);
			shareIntent.setType(detailedMimeType);
			if(uriToFile== null){
				return null;
			}

			msg = " uri of file to be shared : " + uriToFile;
			Log.d(TAG,msg);
			shareIntent.putExtra(Intent.EXTRA_STREAM, uriToFile);
		} else if (fileIdsToShare.size() > 1) {
			Log.i(TAG,"multiple images");
			MimeType mime = new MimeType();

			ArrayList<Uri> uris = new ArrayList<Uri>();
			int imageCount=0;
			int videoCount=0;

			String msg;
			for (long id : fileIdsToShare) {
				Uri uriToFile = null;
				try {
					String detailedMimeType = "*/*";

					MediaItem mm = mlib.getMediaItem(id);
					msg = "fileId for share : "+id;
					Log.d(TAG,msg);
					if (mm == null)
						continue;

					String path= mm.getOriginalFile();

					if(id >= 2000000000L){
						getLinkVisibility = true;
					} else { 
						getLinkVisibility = false;
					}

					if(path != null){
						AndroidFile aFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, path, false);
						boolean fileExists = aFile.exists();
						if(!fileExists){
							List<Long> fileIdsTemp = new ArrayList<Long>();
							fileIdsTemp.add(id);
							ArrayList<Uri> URI = copyFilesToShareDir(fileIdsTemp, false);
							if(URI.size() > 0){
								uriToFile = URI.get(0);
								switch (mm.getType()) {
								case 2:
									videoCount++;
									break;
								case 1:
									imageCount++;
									break;
								}
							} 
						} else {
							switch (mm.getType()) {
							case 2:
								videoCount++;
								detailedMimeType = "video/";
								break;
							case 1:
								imageCount++;
								detailedMimeType = "image/";
								break;
							}
							if (aFile instanceof ProviderFile) {
								uriToFile = aFile.getUri();

								shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
							} else {							
								uriToFile = getUri(path, detailedMimeType, fileExists);
							}
						}
					} else{
						List<Long> fileIdsTemp = new ArrayList<Long>();
						fileIdsTemp.add(id);
						ArrayList<Uri> URI = copyFilesToShareDir(fileIdsTemp, false);
						if(URI.size() > 0){
							uriToFile = URI.get(0);
							switch (mm.getType()) {
							case 2:
								videoCount++;
								break;
							case 1:
							case 4:
								imageCount++;
								break;
							} 
						}
					}
					if (uriToFile != null) {
						msg = "AddMultiple uris: " + uriToFile.toString();
						Log.d(TAG,msg);
						uris.add(uriToFile);
					}
				} catch (Exception e) {
					String msg1 = "ModelException fileId="+id+" "+e.getMessage();
					Log.e(TAG,msg1);
				}
			}

			msg = "imageCount="+imageCount+" videoCount="+videoCount;
			Log.d(TAG,msg);

			shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
			if (imageCount > 0 && videoCount > 0)
				shareIntent.setType("*/*");
			else if (imageCount > 0)
				shareIntent.setType("image/jpeg");
			else if (videoCount > 0)
				shareIntent.setType("video/*");
			else 
				shareIntent.setType("*/*");

			msg = "intent getType() = "+shareIntent.getType();
			Log.d(TAG,msg);

			shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		}

		return shareIntent;
	}
	
	public static ArrayList<Uri> copyFilesToShareDir(List<Long> fileIdsToShare, boolean overwrite) {
		SyveRioStorage efStore = SyveRioStorage.getInstance(SyveRioAndroid.mContext);

		String extMediaDir = efStore.getExportDir();
		ArrayList<Uri> uriList = new ArrayList<Uri>();

		MediaLibrary mlib = SyveRioAndroid.getMediaLibrary();

		for (long id : fileIdsToShare) {
			MediaItem mm = mlib.getMediaItem(id);
			if (mm == null || (mm.getType() & 1)== 0)
				continue;

			String pathSrc = SyveRioAndroidUtils.getFilePathFromId(id, mm);
			if (pathSrc == null)
				continue;

			String pathDst = extMediaDir+"/"+id+"_SYNC.JPG";				
			File srcFile = new File(pathSrc);				
			if (!srcFile.exists()) {
				Log.w(TAG,"no src file exists : "+pathSrc);
				continue;
			}

			File dstFile = new File(pathDst);
			Uri dstUri = Uri.fromFile(dstFile);

			if (overwrite || !dstFile.exists()) {
				boolean copied = SyveRioAndroidUtils.copyFileIfDiffer(srcFile, dstFile);
				if (copied) {
					String msg = "copyFilesToShareDir() success : "+pathDst;
					Log.d(TAG,msg);
				}

				String msg = "Exporting "+id+" "+dstUri.toString();
				Log.i(TAG,msg);
			}
			if (dstFile.exists())
				uriList.add(dstUri);
		}

		return uriList;
	}

	protected static String getFilePathFromId(Long decodedId, MediaItem mm) {
		String path=null;
		if (decodedId == null || mm == null)
			return null;

		path=mm.getDeviceResFile();

		String tmp = "getFileUriFromIWithExt = encId:"+decodedId+" path:"+path;
		Log.d(TAG,tmp);

		return path;
	}

	public static Uri getUri(String fileName, String detailedMimeType, boolean fileExists) {
		ContentResolver cr = SyveRioAndroid.mContext.getContentResolver();
		
		String whereClause = "_data=? ";
		String[] whereArgs = { (fileName) };

		String[] projection = {
				MediaStore.MediaColumns._ID,
		};

		Cursor cur = null;
		if(!detailedMimeType.contains("video")){  //Image
			try {
				cur = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, null);

				if (cur != null && cur.moveToFirst()) {
					int idx = cur.getColumnIndex(MediaStore.MediaColumns._ID);
					int id = cur.getInt(idx);
					Uri uri = Uri.parse("content://media/external/images/media");
					return Uri.withAppendedPath(uri,""+id);
				}

				if (!fileExists)
					return null;

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA, fileName);
				return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
						values);
			} catch (SQLiteException ex) {
				ex.printStackTrace();
			} finally {
				if (cur != null)
					cur.close();
			}

			return null;
		} else {
			try {
				cur = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, whereClause, whereArgs, null);

				if (cur != null && cur.moveToFirst()) {
					int idx = cur.getColumnIndex(MediaStore.MediaColumns._ID);
					int id = cur.getInt(idx);
					Uri uri = Uri.parse("content://media/external/video/media");
					return Uri.withAppendedPath(uri,""+id);
				}

				if (!fileExists)
					return null;

				ContentValues values = new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,fileName);
				return cr.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, 
						values);
			} finally {
				if (cur != null)
					cur.close();
			}
		}
	}

	public static Bitmap urlToBitmap(String urlString) {
		HttpURLConnection connection = null;
		InputStream input = null;
		Bitmap bitmap = null;

		try {
			URL myImageURL = new URL(urlString);
			connection = (HttpURLConnection)myImageURL.openConnection();
			connection.setDoInput(true);
			connection.connect();
			input = connection.getInputStream();

			bitmap = BitmapFactory.decodeStream(input);
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (input != null)
				try{input.close();}catch(IOException ex){}
			if (connection != null)
				connection.disconnect();
		}

		return bitmap;
	}

	public static int compareDates(Calendar c1, Calendar c2) {
		if (c1.get(Calendar.YEAR) < c2.get(Calendar.YEAR))
			return -1;

		if (c1.get(Calendar.YEAR) > c2.get(Calendar.YEAR)) 
			return 1;

		if (c1.get(Calendar.DAY_OF_YEAR) < c2.get(Calendar.DAY_OF_YEAR))
			return -1;

		if (c1.get(Calendar.DAY_OF_YEAR) > c2.get(Calendar.DAY_OF_YEAR))
			return 1;

		return 0;
	}

	/* Return the start of the month in the given time, in GMT.
	 */
	public static long getStartOfMonth(long dateInMillis) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		localCal.setTimeInMillis(dateInMillis);

		// get the first day of the month, midnight
		localCal.set(Calendar.DAY_OF_MONTH, 1);
		localCal.set(Calendar.HOUR_OF_DAY, 0);
		localCal.set(Calendar.MINUTE, 0);
		localCal.set(Calendar.SECOND, 0);
		localCal.set(Calendar.MILLISECOND, 0);

		return localCal.getTimeInMillis();
	}

	/* Return the end of the month in the given time, in GMT.
	 */
	public static long getEndOfMonth(long dateInMillis) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		localCal.setTimeInMillis(dateInMillis);

		// get the last day of the month
		localCal.set(Calendar.DAY_OF_MONTH, localCal.getActualMaximum(Calendar.DAY_OF_MONTH));

		// set to end of day 23:59:59
		localCal.set(Calendar.HOUR_OF_DAY, 23);
		localCal.set(Calendar.MINUTE, 59);
		localCal.set(Calendar.SECOND, 59);
		localCal.set(Calendar.MILLISECOND, 999);

		return localCal.getTimeInMillis();
	}

	/* Return the start of the day in the given time, in GMT.
	 */
	public static long getStartOfDay(long dateInMillis) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		localCal.setTimeInMillis(dateInMillis);

		// set to midnight
		localCal.set(Calendar.HOUR_OF_DAY, 0);
		localCal.set(Calendar.MINUTE, 0);
		localCal.set(Calendar.SECOND, 0);
		localCal.set(Calendar.MILLISECOND, 0);

		return localCal.getTimeInMillis();
	}

	/* Return the end of the day in the given time, in GMT.
	 */
	public static long getEndOfDay(long dateInMillis) {
		Calendar localCal = Calendar.getInstance();
		localCal.setTimeZone(TimeZone.getTimeZone("GMT"));
		localCal.setTimeInMillis(dateInMillis);

		// set to end of day 23:59:59
		localCal.set(Calendar.HOUR_OF_DAY, 23);
		localCal.set(Calendar.MINUTE, 59);
		localCal.set(Calendar.SECOND, 59);
		localCal.set(Calendar.MILLISECOND, 999);

		return localCal.getTimeInMillis();
	}

	/* Return the start of the day in the given time, using the provided
	 * calendar object.
	 */
	public static long getStartOfDay(Calendar localCal, long dateInMillis) {
		localCal.setTimeInMillis(dateInMillis);
		// set to midnight
		localCal.set(Calendar.HOUR_OF_DAY, 0);
		localCal.set(Calendar.MINUTE, 0);
		localCal.set(Calendar.SECOND, 0);
		localCal.set(Calendar.MILLISECOND, 0);

		return localCal.getTimeInMillis();
	}

	/* Return the end of the day in the given time, using the provided
	 * calendar object.
	 */
	public static long getEndOfDay(Calendar localCal, long dateInMillis) {
		localCal.setTimeInMillis(dateInMillis);
		// set to end of day 23:59:59
		localCal.set(Calendar.HOUR_OF_DAY, 23);
		localCal.set(Calendar.MINUTE, 59);
		localCal.set(Calendar.SECOND, 59);
		localCal.set(Calendar.MILLISECOND, 999);

		return localCal.getTimeInMillis();
	}

	public static String getMacAddressOfAndroidDevice(Context context) {

		if (phoneMac != null) {
			return phoneMac;
		}

		SharedPreferences settings = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		String mac = settings.getString("storedMac","");
		if(mac.equals(""))mac=getDeviceIdentifierFromWifiManager(context);

		if(mac==null)return "";
		mac = mac.toLowerCase();

		phoneMac = mac;

		return mac;
	}

	public static boolean isWifiEnabled(Context context) {
		WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wfm.isWifiEnabled();
	}

	public static String getDeviceIdentifierFromWifiManager(Context context) {
		boolean wasEnabled=true;
		WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);

		if (!wfm.isWifiEnabled()) {
			wasEnabled = false;
			wfm.setWifiEnabled(true);
			Log.i(TAG,"Enable wifi momentarily to get mac");
			try{Thread.sleep(30);}catch(InterruptedException ie){}

			if ( wfm.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
				Log.e(TAG,"Unable to turn on wifi");
			}
		}
		WifiInfo info = wfm.getConnectionInfo();
		String mac=info.getMacAddress();

		if (mac != null) {
			mac = mac.replaceAll(":", "-");
			mac = mac.toLowerCase();

			Log.d(TAG,"Retrieved mac: "+mac);
		}

		if (!wasEnabled) {
			wfm.setWifiEnabled(false); /* return wifi to disabled state*/
			Log.i(TAG,"Return wifi to disabled state");
		}

		return mac;
	}

	public static void openMaps(Context cx, double latDouble, double lngDouble, String title) {
		Log.d(TAG,"openMaps for file: "+title);

		try {
			String url = null;

			try {
				if (title != null) {
					url = String.format("geo:0,0?q=%s,%s (%s)", latDouble, lngDouble, title);
				} else {
					url = String.format("geo:0,0?q=%s,%s", latDouble, lngDouble);
				}

				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				cx.startActivity(mapIntent);
			} catch (android.content.ActivityNotFoundException ex) {
				url = String.format("http://maps.google.com/maps?f=q&q=(%s,%s)", latDouble, lngDouble);
				ComponentName comName = new ComponentName("com.google.android.apps.maps", 
						"com.google.android.maps.MapsActivity");
				Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setComponent(comName);
				cx.startActivity(mapIntent);
			}
		} catch(android.content.ActivityNotFoundException ex) {
			Toast.makeText(cx , cx.getString(R.string.mapnotinstalled), Toast.LENGTH_SHORT).show();
		}    
	}	

	public static boolean makeDir(String dirPath) {
		File dirStruct = new File(dirPath);

		if (!dirStruct.exists()){
			try{
				if(dirStruct.mkdirs()) {
					Log.d(TAG, "Made " + dirStruct.getName()+ " directory");
					return true;
				} 
			} catch(SecurityException securityE){
				securityE.printStackTrace();
			}
			return false;
		}
		return false;
	}

	public static void addNoMediaScanFlag(String path) {
		File noMediaFile = new File(path+"/.nomedia");
		Log.d(TAG, "Adding "+noMediaFile.getPath()); 
		try {
			noMediaFile.createNewFile();
		} catch (IOException e) {
		}
	}

	public static String getBaseStoragePath(boolean InternalStorage) {
		String prefix=null;

		String extStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(extStorageState)) {
			File rootdir;

			if(InternalStorage){
				rootdir= Environment.getExternalStorageDirectory();
				rootdir= new File(rootdir.getAbsolutePath()+"/Android/data/"+"/files");
			}
			else
				rootdir = Environment.getExternalStorageDirectory();
			prefix = rootdir.getAbsolutePath();
		}

		return prefix;
	}	

	public static String getSyveRioBaseDirectory() {
		String prefix = null;
		String extdir = SyveRioAndroidUtils.getBaseStoragePath(false);
		if (extdir == null)
			return null;
		prefix = extdir+"/Mobi";

		return prefix;
	}

	public static String getSyveRioDirectory(int type) {
		String dir = null;

		String extdir = SyveRioAndroidUtils.getBaseStoragePath(false);
		if (extdir != null) {
			switch (type) {
			case 1:
				dir = extdir+"/Mobi";
				break;
			case 2:
				dir = extdir+"/Mobi";
				break;
			case 4:
				dir = extdir+"/Mobi";
				break;
			case 8:
				dir = extdir+"/Mobi";
				break;
			case 16:
				dir = extdir+"/Mobi";
				break;
			}
		}

		return dir;
	}

	public static long getExternalDirectoryAvailableBytes() {
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
		long bytesAvail = (long)stat.getBlockSize() * (long)stat.getAvailableBlocks();
		Log.d(TAG,"SDCARd has "+bytesAvail+" bytes available");
		return bytesAvail;
	}

	public static boolean isExternalStorageFull(int context) {
		long bytesAvail = SyveRioAndroidUtils.getExternalDirectoryAvailableBytes();
		return bytesAvail < 20 * 1024 * 1024;
	}

	public static boolean compareFilenames(String path1, String path2) {
		if (path1 == null || path2 == null)
			return false;

		File file1 = new File(path1);
		String filename1 = file1.getName();

		File file2 = new File(path2);
		String filename2 = file2.getName();

		if (filename1.equals(filename2))
			return true;

		return false;
	}

	public static void goHome(Context cx) {
		Intent intent = new Intent(cx, EFHomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

		cx.startActivity(intent);
	}

	public static void goHome(Context cx,int flag) {
		Intent intent = new Intent(cx, EFHomeActivity.class);
		intent.addFlags(flag);	
		cx.startActivity(intent);
	}
	
	// return in byte
	public static long getFreeSpace() throws IllegalArgumentException{
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());          
		double sdAvailSize = (double)stat.getAvailableBlocks() * (double)stat.getBlockSize();
		long freeSize = (long)sdAvailSize;
		return freeSize;
	}

	public static int isStorageSpaceAvailable(long requestedSpace) {
		try{
			long availSpace = SyveRioAndroidUtils.getFreeSpace();
			long avail = availSpace * (100 - SyveRioAndroid.minSpacePercentage()) / 100;
			
			String msg = "Space available: "+avail+" bytes, size requested " + requestedSpace;
			Log.d(TAG,msg);
			
			return (requestedSpace < avail) ? 1 : 0;
		} catch (IllegalArgumentException iae) {
			return -1;
		}    	
	}

	// return in byte
	public static long directorySize(File dir, long interval, boolean checkIsStalePeriodically) throws IllegalArgumentException{
		if (!dir.isDirectory())
			throw new IllegalArgumentException("Not a directory"); 
		long size = 0;
		File[] tempList = dir.listFiles();
		if (tempList != null) {
			for (File aTempList : tempList) {
				if (aTempList.isDirectory()) {
					if (!checkIsStalePeriodically)
						continue;
					size += directorySize(aTempList, interval, checkIsStalePeriodically);
				} else {
					size += (aTempList.length());
				}
				if (interval > 0) {
					try {Thread.sleep(interval);} catch (InterruptedException ex) {}
				}
			}
		}
		return size;
	}	

	public static String translateStatusCode(int statusCode) {
		String text="";

		switch(statusCode){
		case -15:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.statusMediaUnavailable);
		}break;
		case -16:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyDirectMode);
		}break;
		case -107:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyFailedVerification);
		}break;
		case -100:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyConnectionInterrupted);
		}break;
		case -104:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyInterrupted);
		}break;
		case -103:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyStorageFull);
		}break;
		case -11:
		case -14:
		case -198:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyUserStop);
		}break;
		case -109:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyLocalIOError);
		}break;
		case -106:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyMarkFailed);
		}break;
		case -110:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyAppError);
		}break;
		case -12:
		{
			Resources r = SyveRioAndroid.mContext.getResources();
			text = r.getString(R.string.notifyNetworkUnavailable);
		}break;
		}
		return text;
	}	
	
	public static boolean moveMediaTo(Context cx, String pathToNewStorage,
			String newWhereClause, Uri mUri){
		
		ContentResolver cr = cx.getContentResolver();
		String[] proj = { MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
		StringBuilder orderby = new StringBuilder(200); 
		orderby.append(MediaStore.MediaColumns.DATA); 
		orderby.append(" ASC");     

		Cursor c = null;        
		try {
			c = cr.query(mUri, proj, newWhereClause, null, orderby.toString());

			if (c == null) {
				Log.e(TAG, "Query Image failure");
				return(false);
			}
			Log.i(TAG, "Moving " + c.getCount() + " files");

			while (c.moveToNext()) {
				String mediaFile = c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA));
				long   mediaId   = c.getLong(c.getColumnIndex(MediaStore.MediaColumns._ID));
				String[] pathArray = mediaFile.split("/");
				File file = new File(mediaFile);

				String newFileLocation = pathToNewStorage + "/" + file.getName();
				newFileLocation = moveFile(mediaFile, newFileLocation);

				if(newFileLocation==null){
					Log.e(TAG, "Unable to move file: " + mediaFile);
					continue;
				}
				ContentValues values= new ContentValues();
				values.put(MediaStore.MediaColumns.DATA,newFileLocation);
				/*Update the new file location to media store*/
				int rows=cr.update(mUri, values, MediaStore.MediaColumns._ID+"=?", new String[]{String.valueOf(mediaId)});
				if(rows==1)
					cr.notifyChange(mUri, null);
			}
			return(true);

		} catch (SQLiteException e) {
			e.printStackTrace();
			return false;
		}
		finally{
			if(c != null)
				c.close();
		}
	}
	
	public static float getScreenHeight(Context cx) {
		WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point pt = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(pt);
			String msg1 = "    getRealSize "+pt.x+" x "+pt.y;
			Log.d(TAG, msg1);
		}
		display.getSize(pt);
		
		String msg = "getScreenHeight "+pt.x+" x "+pt.y;
		Log.d(TAG, msg);
		
		return pt.y;
	}
	
	public static float getScreenWidth(Context cx) {
		WindowManager wm = (WindowManager) cx.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		
		Point pt = new Point();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			display.getRealSize(pt);
			String msg1 = "    getRealSize "+pt.x+" x "+pt.y;
			Log.d(TAG, msg1);
		}
		display.getSize(pt);
		
		String msg = "getScreenWidth "+pt.x+" x "+pt.y;
		Log.d(TAG, msg);
		
		return pt.x;
	}
	
	
	public static Map<String,String> parseQueryValuePairs(String strQueryString) {		
		Map<String,String> qvPairs = new HashMap<String,String>();
		String [] queryValuePairs;
		String str = strQueryString;
		String [] sa;
		
		if(str.indexOf("?")!= -1){
			str = str.substring(str.indexOf("?")+1);

		}

		queryValuePairs = str.split("&");
		for (String s: queryValuePairs) {
			sa = s.split("=");
			
			if (sa.length < 2) {
				Log.e("parseQueryValuePairs","encoding error");
				break;
			}
			sa[1] = URLDecoder.decode(sa[1]);
			
			String msg = sa[0]+"="+sa[1];
			Log.d("looking for ->>", msg);
			
			qvPairs.put(sa[0], sa[1]);
		}
		return qvPairs;		
	}
	
	public static synchronized void setSavedMediaStoreDate(long date) {
		if (SyveRioAndroid.savedMediaStoreDate.longValue() != date) {
			SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			SharedPreferences.Editor e = settings.edit();
			
			e.putLong("mediastore_date",date);
			e.commit();			
		}
		
		SyveRioAndroid.savedMediaStoreDate = date;
	}
	
	public static void printDate(String tag, String message, long date) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		
		final SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

		cal.setTimeInMillis(date*1000);

		String dateStr = formatter.format(cal.getTime());
		
		Log.d(tag,message+" "+dateStr);
	}
	
	public static synchronized void setSavedImageMediaStoreDate(long date) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			if ((date > Integer.MAX_VALUE || (Long.MIN_VALUE & date) > 0)) {
				return;
			}
		}

		printDate(TAG,"setSavedImageMediaStoreDate",date);
	
		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();

		e.putLong("mediastore_date_image",date);
		e.commit();
	}
	
	public static synchronized void setSavedVideoMediaStoreDate(long date) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
			if ((date > Integer.MAX_VALUE || (Long.MIN_VALUE & date) > 0)) {
				return;
			}
		}
		
		printDate(TAG,"setSavedVideoMediaStoreDate",date);

		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = settings.edit();

		e.putLong("mediastore_date_video",date);
		e.commit();
	}
	
	public static synchronized long getSavedImageMediaStoreDate() {
		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		return settings.getLong("mediastore_date_image",-1);
	}
	
	public static synchronized long getSavedVideoMediaStoreDate() {
		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		return settings.getLong("mediastore_date_video",-1);
	}
	
	public static synchronized long getSavedMediaStoreDate(boolean vidOrImg) {
		if (SyveRioAndroid.savedMediaStoreDate.longValue() == -1) {
			SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			
			if (vidOrImg == false)
				SyveRioAndroid.savedMediaStoreDate = settings.getLong("mediastore_date",-1);
			else
				SyveRioAndroid.savedMediaStoreDate = settings.getLong("mediastore_date",-1);
		}
			
		return SyveRioAndroid.savedMediaStoreDate;
	}
	
	
	public static class DeAuthTask extends AsyncTask<Object, Void, ISyveRioApiResponse> {	
		@Override protected ISyveRioApiResponse doInBackground(Object... args) {
			IAccountService accountService = (IAccountService)args[0];
			String deviceCard = (String)args[1];
			
			return accountService.delete(deviceCard);
		}	
		@Override protected void onPostExecute(ISyveRioApiResponse result) {
			onDeauth(result);
		}		
	}
	
	public static void onDeauth(ISyveRioApiResponse apiResponse) {
		if (apiResponse.hasError() && apiResponse.getError().getErrorCode() != 401) {
			Log.e(TAG,"logout API call failed "+apiResponse.getError());
			return;
		}

		BaseActivity.removeAuthParameters(SyveRioAndroid.mContext);
	}

	public static void removeAccount(Context cx) {
		Log.i(TAG, "Deleting account: cleanup app vars");

		SyveRioAndroid app = (SyveRioAndroid)SyveRioAndroid.mContext;
		DeAuthTask task = new DeAuthTask();
		// The task reads a second argument for delete, which sends no password, so null is given.
		task.execute(app.getApiService().getAccountService(), null);

		SharedPreferences settings = cx.getSharedPreferences("syverio", Context.MODE_PRIVATE);

		IDao dao = new SqlServerUploadDao();		
		dao.initialize(cx);		
		dao.clearAll();		
		dao.close();
		dao = null;	

		dao = new SqlDeviceUploadDao();		
		dao.initialize(cx);		
		dao.clearAll();		
		dao.close();
		dao = null;	

		dao = new SqlProfilesDao();		
		dao.initialize(cx);		
		dao.clearAll();		
		dao.close();
		dao = null;	

		dao = new SqlDeviceDao();		
		dao.initialize(cx);				
		dao.clearAll();
		dao.close();
		dao = null;

		dao = new SqlWifiDao();
		dao.initialize(cx);		
		dao.clearAll();
		dao.close();

		Intent i = new Intent();
		i.setAction("com.syverio.android.mobi.events.MobiMediaStopServices");
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);
	}
	
	public static boolean validateActivationCode(String stringToValidate) {		
		int sum = 0;
		int digit;
		boolean valid;

		boolean multiply = false;
		for (int i= (stringToValidate.length()-1); i>=0; i--) {
			digit = Integer.parseInt(stringToValidate.substring(i,i+1));
			digit *= multiply ? 2 : 1;

			if (digit > 9)
				digit -= 9;

			sum += digit;
			multiply = multiply ? false : true;
		}

		valid = (sum%10) == 0 ? true : false; 
		return valid;
	}
	
	public static Uri getProviderUri(char mediaProviderType) {
		Uri baseUri = null;

		switch (mediaProviderType) {
		case '\0':
			baseUri = SyveRioMediaProvider.CONTENT_URI;
			break;
		case '\u0002':
			baseUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			break;
		default:
			baseUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			break;
		}

		return baseUri;
	}
	
	public static String getSoftAPNetwork(Device dev) {
		String mac = dev.getMac();
		String cleanmac = mac.replaceAll("-", "");
		String SSID = String.format("Eye-Fi Card %s", cleanmac.substring(6, 12));
		return SSID;
	}

	public static void addSoftAPNetwork(Device dev) {
		String mac = dev.getMac();
		String cleanmac = mac.replaceAll("-", "");
		String SSID = String.format("Eye-Fi Card %s", cleanmac.substring(6, 12));
		String credentials = dev.getSoftAPPassphrase();
		APConnect.addNetwork(SSID, mac, credentials, true);
	}
	
	public static void notifyNewPairedDevice(Context cx, Device deviceRecord) {
		Intent intent = new Intent("com.syverio.android.mobi.SYVERIO_PAIRED_DEVICE");
		intent.putExtra("com.syverio.android.mobi.SYVERIO_PAIRED_DEVICE_MAC",deviceRecord.getMac());
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
	}
	
	
	static public boolean copyFileIfDiffer(File srf, File dstf) {
		if (!srf.exists()) {
			Log.e(TAG, "copyFileIfSizeDiffer() srcFile not exists : " + srf.getAbsolutePath());
			return false;
		}
		if (dstf.exists() && dstf.length() != 0 && dstf.length() == srf.length()) {
			try {
				String signatureSrc = MediaFileInfo.computeFileSignature(srf.getAbsolutePath(), 65536L);
				String signatureDst = MediaFileInfo.computeFileSignature(dstf.getAbsolutePath(), 65536L);
				/* identical files are not copied again */
				if (signatureSrc.equals(signatureDst)) {
					return false;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return copyFile(srf,dstf);
	}	
	
	
	public static boolean copyFile(File src, File dst) {

		if (src == null || dst == null) {
			return false;
		}

		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		FileOutputStream fileOutputStream = null;
		FileInputStream fis = null;

		boolean rc = false;
		try {
			fileOutputStream = new FileOutputStream(dst);
			outputChannel = fileOutputStream.getChannel();
			fis = new FileInputStream(src);
			inputChannel = fis.getChannel();
			long size = src.length();
			long pos = 0;
			long n;
			while (pos < size && (n = inputChannel.transferTo(pos, size - pos, outputChannel)) > 0)
				pos += n;
			if (pos < size)
				throw new IOException("short copy");
			dst.setLastModified(src.lastModified());
			rc = true;
		} catch (IOException ioEx) {
			/* reported below */
		} finally {
			if (fileOutputStream != null)
				try{fileOutputStream.close();}catch(IOException ex){}
			if (fis != null)
				try{fis.close();}catch(IOException ex){}
		}

		if (!rc)
			Log.e(TAG,"Unable to copy "+src.getAbsolutePath()+" to "+dst.getAbsolutePath());
		return rc;
	}
	
	
	
	/*
	 * Function assumes destination paths exists
	 */
	public static boolean moveFile(File src, File dst) {
		boolean rc = false;
		try {
			if (!src.exists())
				return false;

			if (dst.exists())
				dst.delete();
			rc = src.renameTo(dst);
			Log.d("SyveRioAndroidUtils", "src file exists, rename to "+dst.getAbsolutePath()+" status "+rc);
		} catch (SecurityException se) {
			Log.e("moveFile","cannot rename due to security restrictions");
		} catch (Throwable t) {
			Log.e("moveFile","rename failed: "+t.getMessage());
		}

		dst = new File(dst.getAbsolutePath());
		if (!dst.exists()) {
			rc = copyFile(src,dst);

			if (rc)
				src.delete();
			else {
				Log.e("moveFile","unable to copy from "+src.getAbsolutePath()+" to "+dst.getAbsolutePath());
				dst.delete();
			}
		} else {
			rc = true; /* assume rename worked ok*/
		}
		return rc;
	}
	
	public static boolean safeCopyFileKitkat(File src, File dst) {
		FileInputStream srcIn = null;
		FileOutputStream dstOut = null;
		
        Uri destUri = Uri.fromFile(dst);		
		try {
			String msg="Kitkat copy: "+src.getAbsolutePath()+" => "+dst.getAbsolutePath();
			Log.d(TAG,msg);
			FileOutputStream fos = MediaFileFunctions.getOutputStreamViaContentProvider(SyveRioAndroid.mContext,dst.getAbsolutePath());
			dstOut = fos;
			if (fos == null) {
				msg="File not found: "+dst.getAbsolutePath();
				Log.d(TAG,msg);
				return false;
			}
			 
		    FileInputStream fis = new FileInputStream(src);		    
		    srcIn = fis;
		    FileChannel chanIn = fis.getChannel();
		    FileChannel chanOut = fos.getChannel();
		    chanIn.transferTo(0,src.length(),chanOut);
		    chanIn.close();
		    chanOut.close();
		    
		    return true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (srcIn != null)
				try{srcIn.close();}catch(IOException ex){}
			if (dstOut != null)
				try{dstOut.close();}catch(IOException ex){}
		}
		
		return false;
	}
	
	public static boolean safeMoveFile(File src, File dst) {
		boolean rc=false;
		File destOrigTemp=null;
		File dst2=null;
		
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT || 
	       Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT_WATCH) {
			rc = safeCopyFileKitkat(src,dst);
        } else {
        
		String msg="Moving "+src.getAbsolutePath()+" ==> "+dst.getAbsolutePath();
		Log.d(TAG,msg);

		dst2 = new File(dst.getAbsolutePath());

		try {
			/*
			 * Move an existing destination aside, then try to rename
			 * within the filesystem before falling back to copying
			 */
			try {
				if (dst2.exists()) {
					File destOrigTemp2 = new File(dst2.getAbsolutePath()+"___");
					if (destOrigTemp2.exists())
						destOrigTemp2.delete();

					dst2.renameTo(destOrigTemp2);
					destOrigTemp = destOrigTemp2;
				}
				
				if (src.exists()) {
					rc = src.renameTo(dst);
				} else {
					msg = "src doesn't exist: "+src.getAbsolutePath();
					Log.e(TAG,msg);
				}
					
			} catch (SecurityException se) {
				Log.e("moveFile","cannot rename due to security restrictions");
			} catch (Throwable t) {
				Log.e("moveFile","rename failed: "+t.getMessage());
			}
			
			if (!rc) {
				if (src.exists()) {
					rc = copyFile(src,dst);
					if (rc)
						src.delete();
					else {
						Log.e("moveFile","unable to copy from "+src.getAbsolutePath()+" to "+dst.getAbsolutePath());
						dst.delete();
					}
				}
			}
		} finally {
			if (rc) {
			/* Success, cleanup*/
				if (destOrigTemp != null)
					destOrigTemp.delete();
			} else {
			/* Put it back if it was there*/
				if (destOrigTemp != null) {
					try {
						msg = "Reverting: "+destOrigTemp.getAbsolutePath()+" => "+dst.getAbsolutePath();
						Log.d(TAG,msg);
						destOrigTemp.renameTo(dst);
					} catch (Exception ex) {
						Log.e(TAG,"Unable to move original back: "+ex.getMessage());
					}
				}
			}
		}
		
        }
		
		return rc;		
	}
	
	
	public static String moveFile(String origpath, String newLocation) {
		String retPath=null;
		boolean rc = false;

		if (origpath == null || newLocation == null)
			return retPath;

		Log.i(TAG,"Moving file from "+origpath+" to "+newLocation);

		File srcFile = new File(origpath);
		File destFile = new File(newLocation);

		try {
			if (destFile.exists())
				destFile.delete();

			if (srcFile.exists())
				rc = srcFile.renameTo(destFile);

			if (!rc) {
				/* fs rename failed*/
				return retPath;
			}

			retPath = destFile.getAbsolutePath();			
		} catch (SecurityException se) {
			se.printStackTrace();
		}


		return retPath;
	}	
	
	
	public static boolean copyFile(String srcAbsPath, String newLocationAbsPath) {
		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		boolean rc = false;
		String msg = "copyFile " + srcAbsPath + " ==> " + newLocationAbsPath;
		Log.d(TAG, msg);

		if (srcAbsPath == null || newLocationAbsPath == null) {
			Log.e("copyFile", "one or more input parameters invalid");
			return rc;
		}

		File inFile = new File(srcAbsPath);
		File outFile = new File(newLocationAbsPath);

		FileOutputStream fileOutputStream = null;
		FileInputStream fis = null;
		try {
			fileOutputStream = new FileOutputStream(outFile);
			fis = new FileInputStream(inFile);

			outputChannel = fileOutputStream.getChannel();
			inputChannel = fis.getChannel();

			long blocksize = 2 * 1024 * 1024;
			long filesize = inFile.length();
			long totalBytesWritten = 0;
			long currPos = inputChannel.position();
			while (currPos < filesize) {
				/* handle the case where last block is smaller than normal block size*/
				if (filesize - currPos < blocksize) {
					blocksize = filesize - currPos;
				}

				totalBytesWritten = inputChannel.transferTo(currPos, blocksize,
						outputChannel);

				currPos += totalBytesWritten;
			}
			rc = true;
		} catch (java.io.FileNotFoundException fe) {
			Log.e("copyFile", "FileNotFoundException ");
			fe.printStackTrace();
		} catch (IOException ioex) {
			Log.e("copyFile",
					"IOException when transferring the inputChannel to the outputChannel",
					ioex);
		} finally {
			if (fileOutputStream != null)
				try {
					fileOutputStream.close();
				} catch (IOException ioex) { };
			if (fis != null)
				try {
					fis.close();
				} catch (IOException se) { }
		}
		return rc;
	}	
	
	
	public static boolean moveContents(String srcDir, String destDir) {
		FileFilter tempFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if ( file.isFile() ) {
					return true;
				}
				return false;
			} 
		}; 

		File tempDirStruct = new File(srcDir);
		File[] tempList;
		try {
			tempList = tempDirStruct.listFiles(tempFilter);
		} catch (IllegalStateException ise) {
			Log.e(TAG,"Filesystem error listing cache files");
			return false;
		}

		if (tempList == null || tempList.length == 0)
			return true;

		String msg = "Moving "+tempList.length+" files from "+srcDir+" to "+destDir;
		Log.d(TAG, msg);

		for (File aTempList : tempList) {
			File newHome = new File(destDir+"/"+ (aTempList.getName()));
			msg = "moving " + aTempList.getName() + " to " + newHome.getAbsolutePath();
			Log.d(TAG, msg);
			boolean rc = copyFile(aTempList, newHome); 
			if (rc) {
				aTempList.delete();
			}
		}
		return true;
	}	
	
	public static boolean deleteFile(File file) {
		boolean rc = false;
		try {
			rc = file.delete();
		} catch (SecurityException se) {
		}
		return rc;
	}

	public static void cleanDirectory(String dirPAth, String[] exclusionList) {
		File tempDirStruct = new File(dirPAth);
		if (!tempDirStruct.exists() && !tempDirStruct.isDirectory())
			return;

		FileFilter tempFilter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				if ( file.isFile() ) {
					return true;
				}
				return false;
			} 
		}; 

		File[] tempList = tempDirStruct.listFiles(tempFilter);
		if (tempList == null)
			return;

		for(File file : tempList) {
			boolean excluded = false;
			for (int i = 0; exclusionList != null && i < exclusionList.length; i++) {
				if (file.getName().equals(exclusionList[i])) 
					excluded = true;
			}

			if (!excluded)
				deleteFile(file);
		}
	}

	
	public static boolean haveLoginInfo(Context cx) {
		/* Check syverio login*/
		SharedPreferences storedPreferences = cx.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		String syveRioLogin = storedPreferences.getString("login","");
		String syveRioPassword = storedPreferences.getString("password","");

		if (syveRioLogin.length() == 0 || syveRioPassword.length() < 6)
			return false;
		return true;
	}	
	

	/** Root of the API host set in the pref SyveRioAndroid.PREF_API_URL, or dflt when none is set. */
	public static String apiHost(String dflt) {
		String url = SyveRioAndroid.mContext == null ? null : SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE).getString(SyveRioAndroid.PREF_API_URL, null);
		return url == null ? dflt : SyveRioAndroid.apiRoot(url);
	}

	public static String createOriginalUrl(long id, String signature) {
		String raw = null;
		try {
			/* /3/files/:file_id/media?signature=122	*/			

			raw = String.format(apiHost("https://api.service.example") + "/3/files/%s/media?signature=%s", 
					URLEncoder.encode(String.valueOf(id), "UTF-8"), URLEncoder.encode(signature, "UTF-8"));
			String msg = "createOriginalUrl: "+raw;
			Log.d(TAG,msg);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return raw;
	}
	
	public static String createUrl(String baseUrl, long id, String signature, int size) {
		String raw = null;
		try {
			raw = String.format(apiHost("https://api.service.example") + "/3/files/%s/thumbnails/%s/s%s/image.jpg", 
					URLEncoder.encode(String.valueOf(id), "UTF-8"), URLEncoder.encode(signature, "UTF-8"),
					URLEncoder.encode(String.valueOf(size), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return raw;
	}

	public static int importMedia(Context cx, String path, int contentType, final IImportMediaCallback icb) {
		File thisDir = new File(path);
		if (!thisDir.isDirectory()) 
			throw new IllegalArgumentException("Not a directory: "+path);

		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File fi) {
				String fname = fi.getName();

				if (fname.startsWith(".nomedia")) 
					return true; /* Keep so the directory can be skipped below*/

				if (fname.startsWith(".")) 
					return false;  /* Otherwise reject hidden files*/

				if (fi.isDirectory())
					return true;

				long len = fi.length();
				if (len < minMediaSize || len > maxMediaSize)
					return false;

				String ext = SyveRioMediaInfo.getExtension(fname);
				if (!SyveRioMediaInfo.isSupportedCircMedia(ext))
					return false;

				if (icb != null) 
					return icb.shouldImport(fi);

				return true;
			} 
		}; 

		File[] tempList = thisDir.listFiles(fileFilter);
		if (tempList == null) 
			return 0;

		/* See if there is a .nomedia file indicating we shouldn't read files in this dir*/
		for (File tmpFile : tempList) {
			if (tmpFile.getName().startsWith(".nomedia")) {
				Log.d(TAG,"skipping "+thisDir.getAbsolutePath()+" contains .nomedia");
				return 0;
			}
		}

		int noofFiles = 0;
		for (File aTempList : tempList) {

			if (icb != null) {
				if (icb.shouldTerminate())
					return noofFiles;
			}

			String fname = aTempList.getName().toLowerCase(); 
			if (fname.startsWith("."))
				continue;

			if (fname.indexOf(".jpg") != -1) {
				noofFiles++;
				/* accepts a jpg file not directory*/
				if (icb != null) {
					long lastModDate = ExifUtils.getDateTakenMillis(aTempList.getAbsolutePath());
					/* if exif date is zero, use file last modified time*/
					if (lastModDate == 0) {
						lastModDate = aTempList.lastModified();
					}
					icb.importFile(aTempList, lastModDate);
				}

			} else if (aTempList.isDirectory()) {
				String name = aTempList.getName();
				if (name.equals("data") || name.startsWith("."))
					continue;

				/* Don't search in these directories*/
				if (aTempList.getAbsolutePath().contains("Circ/Exports") || aTempList.getAbsolutePath().contains("Mobi/Exports")) {
					continue;
				}

				/* Don't search in these directories*/
				if (name.equals("Music") || name.equals("music") || name.equals("temp")) 
					continue;

				String msg = "Found "+aTempList.getAbsolutePath()+", searching for media";
				Log.d(TAG,msg);
				noofFiles += importMedia(cx, aTempList.getAbsolutePath(), contentType, icb);
			} else {
				noofFiles++;
				/* accepts another supported media file*/
				if (icb != null) {
					icb.importFile(aTempList, aTempList.lastModified());
				}
			}
		}

		return noofFiles;
	}
	
	public static long perfStart() {
		return System.currentTimeMillis();
	}

	public static long perfStop(long startTime, String message) {
		long stopTime = System.currentTimeMillis();
		long diffTime = stopTime-startTime;
		if (message != null)
			Log.d(message, "took "+diffTime+" millis"); 
		return diffTime;
	}

	public static long perfStopForce(long startTime, String message) {
		long stopTime = System.currentTimeMillis();
		long diffTime = stopTime-startTime;
		if (message != null)
			Log.i(message,"took "+diffTime+" millis"); 
		return diffTime;
	}
	
	
	public static File[] getMountPointsLollipop(String currentFolder) {
		String sd = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_DCIM).getPath();
		String emsg = "DCIM folder for 5.0 devices: " + sd;
		Log.d(TAG, emsg);
		File[] edir = {new File(sd)};		
		
		return edir;
	}
	
	
	
	public static File[] getMountPoints(String currentFolder) {
		/*
		 * Collect the vfat, fuse, exfat and sdcardfs mount points and drop
		 * the ones that match known internal/system mounts.
		 */

		File[] tempDirStruct;		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			tempDirStruct= SyveRioAndroidUtils.getMountPointsLollipop(currentFolder);			
		} else {
			/*
			 * known system mounts
			 * asec, system, /mnt/shell, Android/obb which are internal mounts,
			 * legacy and /firmware
			 */
			String msg="";
			String mountExclusionList[] = {"asec","system","Android/obb","legacy","mnt/shell","/firmware"};

			String ext1 = Environment.getExternalStorageDirectory().getPath();
			MountPoints mp1 = new MountPoints();
			String[] mountpoints1 = mp1.getMountPoints("vfat");
			String[] mountpoints2 = mp1.getMountPoints("fuse");
			String[] mountpoints3 = mp1.getMountPoints("exfat");
			String[] mountpoints4 = mp1.getMountPoints("sdcardfs");

			if (mountpoints1.length == 0 && mountpoints2.length == 0 && mountpoints3.length == 0 && mountpoints4.length == 0) {
				File[] edir = {};
				return edir;
			}
			
			int idx=0;
			int totalMountPoints = mountpoints1.length + mountpoints2.length + mountpoints3.length + mountpoints4.length;
			msg="vfat mounts="+mountpoints1.length+", fuse mounts="+mountpoints2.length+", exfat mounts="+mountpoints3.length+", sdcard mounts="+mountpoints4.length;
			Log.i(TAG,msg);
			
			String[] mountpoints = new String[totalMountPoints];
			
			for (String point : mountpoints1) {
				mountpoints[idx++] = point;
			}
			for (String point : mountpoints2) {
				mountpoints[idx++] = point;
			}
			for (String point : mountpoints3) {
				mountpoints[idx++] = point;
			}
			for (String point : mountpoints4) {
				mountpoints[idx++] = point;
			}

			String[] tempArray = new String[mountpoints.length+1];

			int i, j, matchesFoundWithExlusionList;
			final boolean assumeOnlyOnMount = false;
			int currsize = 0;

			msg="currentDir='"+currentFolder+"', extStorage='"+ext1;
			Log.i(TAG,msg);

			for (String mpoint : mountpoints) {
				matchesFoundWithExlusionList = 0;
				/* Dont include directories from our exclusion list*/
				for (j = 0; j < mountExclusionList.length; j++) {
					if (mpoint.indexOf(mountExclusionList[j]) != -1) {
						msg="filtering '"+mpoint+"'";
						Log.i(TAG,msg);

						matchesFoundWithExlusionList++;
						break;
					}
				}

				if ((j >= mountExclusionList.length) && matchesFoundWithExlusionList == 0 && !assumeOnlyOnMount) {
					tempArray[currsize++] = mpoint;
				} else {
					matchesFoundWithExlusionList = 0;
				}
			}

			tempDirStruct = new File[currsize];			
			for (i = 0; i < currsize; i++) {
				msg="Mount: '"+tempArray[i]+"'";
				Log.i(TAG,msg);
				tempDirStruct[i] = new File(tempArray[i]);				
			}
		}

		return tempDirStruct;
	}
	

	public static boolean isDebugMode(Context context) {
		boolean debug;
		PackageInfo packageInfo=null;

		try {
			packageInfo = context.getPackageManager()
					.getPackageInfo(context.getApplicationContext().getPackageName(), PackageManager.GET_CONFIGURATIONS );
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		if ( packageInfo != null ) {
			int flags = packageInfo.applicationInfo.flags;
			debug =  (flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} else {
			debug = false;
		}

		return debug;
	}	
	
	public static void toastApiError(Context cx, SyveRioApiError apiError) {
		String message = null;
		
		switch (apiError.getErrorCode())
		{
		/* server down*/
		case 500:
			message = cx.getString(R.string.circConnectionDown);
			break;
			
		default:
			message = cx.getString(R.string.circGeneralFailure);
			break;
		}
		
		message+= " ("+apiError.getErrorCode()+")";
		
		Toast.makeText(cx, message, Toast.LENGTH_LONG).show();
	}
	
	public static interface IImportMediaCallback 
	{
		public void done();
		public void importProgress(int i, int ofn);
		public boolean importFile(File f, long dateTimeTakenMillis);
		public boolean shouldImport(File f);
		public boolean shouldTerminate();
		public ProgressDialog scanning();
		public ProgressDialog importing(int filttotal);
		public ProgressDialog syncing();		
		public void numberOfFilesProcessed(int filttotal);
	}
	
	public static String getMediaCountString(Resources r, int numPhotos,int numVideos) {
		String str = "";
		
		if (numPhotos > 0 && numVideos > 0) {			
			if (numPhotos==1 && numVideos==1) {
				str = r.getString(R.string.OnePhoto1Video);
			} else if (numPhotos==1) {
				str = String.format(r.getString(R.string.OnePhotoSomeVideos), numVideos);
			} else if (numVideos==1) {
				str = String.format(r.getString(R.string.SomePhotos1Video), numPhotos);
			} else {
				str = String.format(r.getString(R.string.SomePhotosSomeVideos),numPhotos,numVideos);
			}
		} else if (numPhotos > 0) {
			if (numPhotos==1) {
				str = r.getString(R.string.OnePhotoNoVideo);
			} else {
				str = String.format(r.getString(R.string.SomePhotosNoVideo), numPhotos);
			}
		} else {		
			if (numVideos==1) {
				str = r.getString(R.string.NoPhoto1Video);
			} else {
				str = String.format(r.getString(R.string.NoPhotoSomeVideos), numVideos);
			}
		}
		
		return str;
	}
	
	public static int galleryCellWidth() {
		int nSize = SyveRioAndroid.convertDipsToPixels(SyveRioAndroid.galleryThumbSize);
		
		return nSize;
	}
	
	public static int galleryCellHeight() {
		int nSize = SyveRioAndroid.convertDipsToPixels(SyveRioAndroid.galleryThumbSize);
		
		return nSize;		
	}

	public static boolean isNumeric(String stringToValidate) {
		return (stringToValidate.matches("\\d*"));
	}

	/**
	 * Compares dot-separated versions part by part as numbers, so "1.9" is lower than "1.10" and
	 * "2.1" lower than "2.1.1"; a missing part counts as 0.
	 */
	public static boolean isLowerVersion(String version, String otherVersion) {
		String[] parts = version.trim().split("\\.");
		String[] otherParts = otherVersion.trim().split("\\.");
		for (int i = 0; i < parts.length || i < otherParts.length; i++) {
			long part = i < parts.length ? Long.parseLong(parts[i]) : 0;
			long otherPart = i < otherParts.length ? Long.parseLong(otherParts[i]) : 0;
			if (part != otherPart)
				return part < otherPart;
		}
		return false;
	}
	
	public static boolean processActivationKey(Context cx, String key) {
		boolean rc = false;
		
		if (key == null || key.length() == 0)
			return rc;

		if (isNumeric(key)) {
			if (SyveRioAndroidUtils.validateActivationCode(key)) {
				Toast.makeText(cx, "ToDo: Process MFA code.",Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(cx, cx.getString(R.string.mfaCodeInvalid),Toast.LENGTH_LONG).show();
			}
		} else {
			if (addMobiAccount(cx,key)) {
				rc = true;
			}
		}
		
		return rc;
	}
	
	public static boolean addMobiAccount(Context cx, String key) {
		boolean rc;
		
		if (!validateMobiCode(key))
			return false;
		
		MobiDecoderRing mdr = new MobiDecoderRing();
		mdr.decodeKey(key);

		String mac = mdr.getMac();
		long entropy = mdr.getEntropy();
		
		Device dr = new Device();
		dr.setMac(mac);
		dr.setType(Long.valueOf(5));
		dr.setSoftAPPassphrase(key);
		dr.setBrand("MOBI");
		dr.setName(cx.getResources().getString(R.string.MobiCardName));
		dr.setUploadKey("00000000000000000000000000000000");
		dr.setAllowOTAUpdate(1);
		String ssid = SyveRioAndroidUtils.getSoftAPNetwork(dr);
		dr.setSoftApSsid(ssid);
	
		SyveRioAndroidUtils.insertDevice(dr);
		SyveRioAndroidUtils.addSoftAPNetwork(dr);
		
		/* register the card in the media library*/
		MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
		ml.addMobiCard(mac, String.valueOf(entropy),null);
		
		/* remember that a mobi card has been added*/
		SharedPreferences storedPreferences = cx.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = storedPreferences.edit();
		e.putBoolean("mobiDeviceAdded", true);
		e.commit();		
	
		SyveRioAndroid.mobiCardRegistered = true;
		SyveRioAndroid.startMediaService();

		Intent i = new Intent();
		i.setAction("com.syverio.android.mobi.events.MobiMediaStartServices");
		LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(i);

		JSONObject props = new JSONObject();
		try {
			props.put("mac", mac);
		} catch (JSONException e1) {

		}
		
		MobiActivation ma = new MobiActivation(mac, entropy);
		ma.setPriority(Thread.MIN_PRIORITY);
		ma.setName("MobiActivation");
		ma.start();
		
		SyveRioAndroid.checkWirelessDevices();
		
		rc = true;
		
		return rc;
	}
	
	public static float dpToPixel(float dp, Context cx) {
		 Resources r = cx.getResources();
		 DisplayMetrics metrics = r.getDisplayMetrics();
		 float fpixel = dp*(metrics.densityDpi/160f);
		 
		 return fpixel;
	}
	
	public static float pixelsToDp(float px, Context cx) {
		 Resources r = cx.getResources();
		 DisplayMetrics metrics = r.getDisplayMetrics();
		 float dp = px/(metrics.densityDpi/160f);
		 
		 return dp;
	}
	
	public static boolean insertDevice(Device dr) {
		boolean rc = false;
		
		String msg = "insertDevice name:"+dr.getName()+" type:"+dr.getType();
		Log.d(TAG,msg);

		IDeviceDao dao = new SqlDeviceDao();
		dao.initialize(SyveRioAndroid.mContext);

		rc = dao.insertOrUpdate(dr);

		dao.close();
		dao = null;
		
		return rc;
	}
	
	public static boolean validateCode(String key) {
		if (isNumeric(key)) {
			return validateActivationCode(key);
		}
		
		return validateMobiCode(key);
	}
	
	public static boolean validateMobiCode(String key) {
	    boolean rc;
	    
		MobiDecoderRing mdr = new MobiDecoderRing();
		int decodeRc = mdr.decodeKey(key);
		if (decodeRc < 0) {
			String msg = "Decode failed: "+decodeRc;
			Log.d("MAIN",msg);
			
			msg = ""+decodeRc;
			rc = false;
		} else {
			rc =true;
		}
		
		return rc;
	}
	
	public static GeoTag getExistingGeoTag(String path, int mediaType) {
		GeoTag gtr= null;

		if (mediaType == 1) {
			gtr = ExifUtils.getGeoLocation(path);
			
			if (gtr != null) {
				if (gtr.lat==0 || gtr.lng==0 || "NaN".equals(String.valueOf(gtr.lat)) || "NaN".equals(String.valueOf(gtr.lng))) {
					Log.i(TAG, "Geotag is not set or invalid");
					gtr = null;
				} else {
					Log.i(TAG, "Photo has geo tag: lat: "+String.valueOf(gtr.lat)+" lng: "+String.valueOf(gtr.lng));
				}
			}
		}
		return gtr;
	}
	
	public static String getDeleteString(int setType, String setName, int totalSize) {
		String str = "";
		Resources r = SyveRioAndroid.mContext.getResources();
			
		switch (setType) {
		case 1:
			if (totalSize==1) {
				str = r.getString(R.string.MobileToastEventItemMovedToTrash);
			} else {
				str = String.format(r.getString(R.string.MobileToastEventItemsMovedToTrash),totalSize);
			}
			break;
		
		case 2:
			/* May not have a setname if we get here by opening the dialog a different way*/
			if (setName == null || setName.length()==0) {
				setName = r.getString(R.string.Album);
			}
			if (totalSize==1) {
				str = String.format(r.getString(R.string.MobileToastItemRemovedFromAlbum), setName);
			} else {
				str = String.format(r.getString(R.string.MobileToastItemsRemovedFromAlbum),totalSize, setName);
			}
			break;			
		
		case 3:
			/* May not have a setname if we get here by opening the dialog a different way*/
			if (setName == null || setName.length()==0) {
				setName = r.getString(R.string.Labels);
			}				
			if (totalSize==1) {
				str = String.format(r.getString(R.string.MobileToastItemRemovedFromAlbum), setName);
			} else {
				str = String.format(r.getString(R.string.MobileToastItemsRemovedFromAlbum),totalSize, setName);
			}
			break;

		default:
			if (totalSize==1) {
				str = String.format(r.getString(R.string.MobileToastItemRemoved), "Set");
			} else {
				str = String.format(r.getString(R.string.MobileToastItemsRemoved),totalSize, "Set");
			}
			break;
		}

		return str;
	}
	
	public static Long[] getDateRange(List<Long> fileIds) {
		Long[] dates = new Long[2];
		Long minDate=0L;
		Long maxDate=0L;
		
		if (fileIds.size() == 0) {
			minDate=System.currentTimeMillis()/1000;
			maxDate=System.currentTimeMillis()/1000;
		} else {
			MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
			
			for (long fileId: fileIds) {
				MediaItem mm = ml.getMediaItem(fileId);
				if (mm == null)
					continue;
				
				Long itemDate = mm.getDateTimeTaken();
				
				if (minDate > itemDate || minDate == 0) {
					minDate = itemDate;
				}

				if (maxDate < itemDate) {
					maxDate = itemDate;
				}
			}
		}

		dates[0]=minDate;
		dates[1]=maxDate;

		return dates;
	}
	
	public static Long[] getMediaDateRange(List<MediaItem> fileIds) {
		Long[] dates = new Long[2];
		Long minDate=0L;
		Long maxDate=0L;
		
		if (fileIds.size() == 0) {
			minDate=System.currentTimeMillis()/1000;
			maxDate=System.currentTimeMillis()/1000;
		} else {			
			for (MediaItem mm: fileIds) {
				if (mm == null)
					continue;
				
				Long itemDate = mm.getDateTimeTaken();
				
				if (minDate > itemDate || minDate == 0) {
					minDate = itemDate;
				}

				if (maxDate < itemDate) {
					maxDate = itemDate;
				}
			}
		}

		dates[0]=minDate;
		dates[1]=maxDate;

		return dates;
	}
	
	public static String translateDateRange(Long[] dates) {
		String str = "";
		
		Calendar cFrom = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		Calendar cTo = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

		cFrom.setTimeInMillis((long)dates[0]*1000);  
		cTo.setTimeInMillis((long)dates[1]*1000);
		
		if (cFrom.get(Calendar.DAY_OF_YEAR) == cTo.get(Calendar.DAY_OF_YEAR)) {/* Same day of year*/				   
			 if (cFrom.get(Calendar.YEAR) == cTo.get(Calendar.YEAR))
				 str = DateUtils.formatDateTime(SyveRioAndroid.mContext,cFrom.getTimeInMillis(),fullDateFlags);
			 else
				 str = DateUtils.formatDateRange(SyveRioAndroid.mContext,cFrom.getTimeInMillis(), 
						 cTo.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
		 } else if (cFrom.get(Calendar.YEAR) == cTo.get(Calendar.YEAR)) {  /* Same Year*/
			 if (cFrom.get(Calendar.MONTH) == cTo.get(Calendar.MONTH)) {  /* Same Month*/				    
				 str = DateUtils.formatDateRange(SyveRioAndroid.mContext,cFrom.getTimeInMillis(), 
						 cTo.getTimeInMillis(), fullDateFlags);									 
			 } else {
				 /* Different Month, Same Year*/
				 str = DateUtils.formatDateRange(SyveRioAndroid.mContext,cFrom.getTimeInMillis(), 
						 cTo.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
			 }
		 } else {
			 /* Month and Years different*/
			 str =  DateUtils.formatDateRange(SyveRioAndroid.mContext,cFrom.getTimeInMillis(), 
					 cTo.getTimeInMillis(), DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_UTC | DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_SHOW_YEAR);
		 }
		
		return(str);
	}	
	
	
	public static class MediaItemCompare implements Comparator<MediaItem> {

		@Override
		public int compare(MediaItem o1, MediaItem o2) {
			long dt1 = o1.getDateTimeTaken();
			long dt2 = o2.getDateTimeTaken();
			
			return dt1<dt2 ? -1 : dt1>dt2 ? 1 : 0;
		}	
	}
	
	public static List<MediaItem> getSortedList(List<Long> fileIds) {
		List<MediaItem> ll = new ArrayList<MediaItem>(fileIds.size());
				
		long fid;
		Iterator<Long> fileIterator = fileIds.iterator();
		
		MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
		
		while (fileIterator.hasNext()) {
			fid = fileIterator.next();

			MediaItem mm = ml.getMediaItem(fid);
			if (mm != null)
				ll.add(mm);
		}
		
		Collections.sort(ll,new SyveRioAndroidUtils.MediaItemCompare());
		
		return ll;
	}
	
	public static List<MediaItem> sortMediaList(List<MediaItem> ll) {				
		Collections.sort(ll,new SyveRioAndroidUtils.MediaItemCompare());		
		return ll;
	}
	
	public static String getLocaleForWebUrl(){
		String localeString= new String("en");
		Locale trLocale = new Locale("es","ES");		
		String trLang = Locale.getDefault().getLanguage().toLowerCase();
		
		String msg = "default language str: "+trLang;
		Log.d("getLocale",msg);
		if (trLang.equals("ja") || 
				trLang.equals("zh") ||
				trLang.equals("fr") ||
				trLang.equals("de") ||
				trLang.equals("es") ||
				trLang.equals("ko") ||
				trLang.equals("en") ||
				trLang.equals("it")) 
		{
			localeString = trLang;
			
			if (Locale.getDefault().equals(Locale.CHINA)) {
				localeString = "zh-cn";
			} else if (Locale.getDefault().equals(Locale.TAIWAN)) {
				localeString = "zh-tw";
			} else if (Locale.getDefault().equals(Locale.UK)) { 
				localeString = "en-gb";
			}
		} else {
			localeString = "en";
		}	
		
		msg = "locale language : "+localeString;
		Log.d("getLocale",msg);
		
		return localeString;
	}
	
	public static int getRandomColorEmptyAlbum() {	
		Resources r = SyveRioAndroid.mContext.getResources();
		int colorIndex = (int) (Math.random() * 10.0 / 3.0);	
		
		int color;
		
		switch(colorIndex) {
		case 0:
			color = r.getColor(R.color.empty_album_teal1);
			break;
		case 1:
			color = r.getColor(R.color.empty_album_teal2);
			break;
		case 2:
			color = r.getColor(R.color.empty_album_orange1);
			break;
		default:
			color = r.getColor(R.color.empty_album_orange2);
			break;
		}
		
		String msg = "getRandomColorEmptyAlbum() colorIndex="+colorIndex;
		Log.d(TAG,msg);
		
		return color;
	}
	
	public static void reportError(String excType, String from, Throwable ex) {
		String msg = "";
		String m;
		
		if(ex.getMessage()!=null) {
			msg += ", "+ex.getMessage();
		}
		
		int priority = android.os.Process.getThreadPriority(android.os.Process.myTid());		
		Thread t = Thread.currentThread();
		if (t != null) {
			String th = (t.getName()!= null) ? t.getName() : "";
			m = excType+"["+android.os.Process.myTid()+th+"]: " + msg;
		} else {
			m = excType+"["+android.os.Process.myTid()+"]: " + msg;
		}

		Log.i(TAG,m);
		ex.printStackTrace();
		
		StackTraceElement [] ste = ex.getStackTrace();
		for (StackTraceElement se : ste)
		{
			m += se.getFileName()+" ln "+se.getLineNumber()+" method "+se.getMethodName()+"\n";
		}
		
		JSONObject props = new JSONObject();
		try {
			props.put("From", from);
			props.put("Error", m);
		} catch (JSONException e1) {
			
		}
		
		SyveRioAndroid.mixPanel.track("Sync Exception", props);
	}
	
	public static String findCommonSetName(long[] fileIds) {
		return findCommonSetName(fileIds,1);
	}
	
	public static String findCommonSetName(long[] fileIds, int setType) {
		long matchSet = -1;
		String setName=null;
		
		String msg = "find common set for set type: "+(setType==1?"EVENTS":
			(setType==3?"TAGS":
			(setType==2?"ALBUMS":setType)));
		Log.d(TAG,msg);
		
		MediaLibrary ml = SyveRioAndroid.getMediaLibrary();
		
		for(long fid: fileIds) {
			List<MediaSet> mset = ml.getMediaSets(fid,setType,0);
			if (mset.size() > 0) {
				MediaSet set = mset.get(0);
				if (matchSet == -1) {
					matchSet = set.getId();
					setName = set.getName();
					msg = "match set id: "+set.getId() + " name="+setName;
					Log.d(TAG,msg);
				} else if (matchSet != set.getId()) {
					msg="match set doesn't match: "+set.getId();
					Log.d(TAG,msg);
					setName= null;
					break;
				}
			}
		}
		
		msg = "Found set name "+setName;
		Log.d(TAG,msg);
		
		return setName;
	}
	
	public static void deleteFilesOlderThanNdays(int daysBack, String dirWay) {   
		File  directory   = new File(dirWay);  
		if(directory.exists()){
			File[] listFiles = directory.listFiles();  
			long purgeTime = System.currentTimeMillis() - (daysBack * 24L * 60 * 60 * 1000); 
			for(File listFile : listFiles) {  
				if(listFile.lastModified() < purgeTime) {  
					if(!listFile.delete()) {  
						Log.e(TAG, "Unable to delete file: " + listFile);  
					}  
				}  
			}
		} else{   
			Log.e(TAG, "Files were not deleted, directory " + dirWay + " does'nt exist!");   
		}   
	} 
	
	public static void addToMediaStore(String destFileName, MediaItem mi) {
		String	msg = "Add "+destFileName+" to media store";
		Log.d(TAG,msg);
		
		File location = new File(destFileName);			
		ContentValues cv = new ContentValues();

		cv.put(MediaStore.Images.Media.DISPLAY_NAME, location.getName());
		cv.put(MediaStore.Images.Media.DESCRIPTION, "Effortlessly uploaded by Eye-Fi");
		cv.put(MediaStore.Images.Media.TITLE, location.getName());

		long dateMillis = Calendar.getInstance().getTime().getTime();
		cv.put(MediaStore.Images.Media.DATA,location.getAbsolutePath());
		cv.put(MediaStore.Images.Media.SIZE, location.length());

		Double latitude = mi.getLatitude();
		Double longitude = mi.getLongitude();				
		
		if ((latitude != null) && (longitude != null)) {
			cv.put(MediaStore.Images.Media.LATITUDE, latitude);
			cv.put(MediaStore.Images.Media.LONGITUDE, longitude);				
		}

		long mlt = mi.getDateTimeTaken() * 1000;
		if (mlt == 0) {
			mlt = new File(destFileName).lastModified();
			
			int off = TimeZone.getDefault().getOffset(mlt);
			mlt += off;
		}
		
		cv.put(MediaStore.Images.Media.DATE_TAKEN, mlt);						

		String mimeType = "image/jpeg";				
		cv.put(MediaStore.Images.Media.MIME_TYPE, mimeType);

		Uri uri = SyveRioAndroid.mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);			
		if (uri != null) {
			msg = "Update media store: "+uri.toString();
			Log.d(TAG,msg);			
		}
	}
	
	public static void updateExifProperties(String mediaFileName, MediaItem mi) {
		int imageWidth=0, imageHeight=0;
		File f = new File(mediaFileName);
		String msg;
		
		BitmapFactory.Options o= new BitmapFactory.Options();
		o.inScaled=false;
		/* no dithering*/
		o.inDither = false; 
		o.inPreferredConfig = Bitmap.Config.ARGB_8888; 
		if (ImageUtils.getImageBounds(mediaFileName, o)) {
			imageWidth=o.outWidth;
			imageHeight=o.outHeight;
		} else {
			Log.e(TAG,"Unable to get image bounds");
		}
		
		ExifInfo exi = null;
		
		if (mi.getId() < 2000000000L  && mi.getOriginalFile() != null)
			exi= ExifUtils.createExifFromExtractor(mediaFileName);
		
		String exifDate = null;

		if (exi == null && mi.getAttr() != null)
		{
			try {
				CircAttributes ca = new CircAttributes(mi.getAttr());
				MediaFileInfo mfi = new MediaFileInfo();
				mfi.lat=mi.getLatitude();
				mfi.lng=mi.getLongitude();
				
				exi = ca.getAsExifInfo(mfi);
				if (exi != null)
					exi.setMediaName(mi.getName());
				
				if (exi != null) {
					String jsonmsg = "json exif: \n"+exi.toString();
					Log.d("JSONEXIF",jsonmsg);
				}
			} catch (IllegalArgumentException iae) {
				iae.printStackTrace();
			}
		}
		
		
		if (exi == null) {
			exi = new ExifInfo();
		} else if (exi != null) {		
			if (exi.getDateTimeOriginal() != null)
				exifDate = exi.getDateTimeOriginal();
			else {			
				if (mi.getDateTimeTaken() != 0) {
					exifDate = ExifUtils.convertToExifDateTimeString(1000*mi.getDateTimeTaken());				
				}
			}
		}	
		
		if (exifDate == null) {
			exifDate = ExifUtils.convertToExifDateTimeString(new File(mediaFileName).lastModified());		
			msg = "Use file last modified date: "+exifDate;
			Log.d(TAG,msg);
		}
			
		msg = "dateTime="+exifDate;
		Log.d(TAG,msg);
		
		ExifData ed = new ExifData();
		Double av = exi.getApertureValue();		
		Double sp = exi.getShutterSpeedValue(); 
		Double fl = exi.getFocalLength();
		Integer iv = exi.getIsoValue();
		Short o2 = exi.getOrientation();
		Integer orientation = (o2 != null) ? o2.intValue() : 1; /* default orientation is no rotation needed*/
		
		msg = "aperture= " + av + " shutterSpeed= " + sp + " focalLength= " + fl+" orientation= "+orientation+" iso= "+iv;
		Log.d(TAG,msg);
				
		ExifWriter ew = new ExifWriter(new File(mediaFileName));
		boolean rc = ew.setExifBasics(true, exifDate, exi.getMake(), exi.getModel(),			
				imageWidth, imageHeight, av, fl, sp, iv, orientation);		
		
		msg = "setExifBasics return value "+rc;
		Log.d(TAG,msg);
	}
	
	
	public static String copyToTemp(AndroidFile aFile, String origPath) {
		InputStream in=null;
		OutputStream out=null;
		
		String backupPath=null;
		
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		if (origPath == null || origPath.length() == 0)
		{
			Log.e(TAG,"copyToTemp: invalid filename");
			return null;
		}
		
		/* Prepare a new unique file name for a new version of the original*/
		backupPath = st.getUniqueFile(st.getMediaTempDir(), origPath);
		
		try {			
			in = aFile.openInputStream();
			out = new BufferedOutputStream(new FileOutputStream(backupPath));
						
			byte[] buffer = new byte[4096];
			int len;
			
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);				
			}
			
			out.close();
			out = null;
		} catch (Exception ex) {
			backupPath = null;			
			Log.e(TAG,"Failed to save original to temp space: "+ex.getMessage());
		} finally {
			try {in.close();}catch(Exception ex2){}
			try {out.close();}catch(Exception ex2){}
		}
		
		return(backupPath);
	}
	
	public static void saveForRestore(AndroidFile aFile, long id) {
		InputStream in=null;
		OutputStream out=null;
		
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);	
		String destPath = st.getMediaTempDir() + "/"+ String.valueOf(id);
		
		if((new File(destPath).exists())){
			return;
		}
		
		try {			
			long timeStamp = aFile.lastModified();
			in = aFile.openInputStream();
			out = new BufferedOutputStream(new FileOutputStream(destPath));
						
			byte[] buffer = new byte[4096];
			int len;
			
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);				
			}
			
			out.close();
			out = null;
			
			/* keep the original's last modified time on the backup*/
			new File(destPath).setLastModified(timeStamp);
		} catch (Exception ex) {		
			Log.e(TAG,"Failed to save original to temp space: "+ex.getMessage());
		} finally {
			try {in.close();}catch(Exception ex2){}
			try {out.close();}catch(Exception ex2){}
		}
		
	}
	
	public static void revertToOriginal(MediaItem mi) throws IllegalArgumentException, FileNotFoundException
	{
		String origPath = mi.getOriginalFile();
		
		if (origPath == null)
			throw new FileNotFoundException("Original not found: "+origPath);
		
		AndroidFile aFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, origPath,false);
		if (!aFile.exists())
 			throw new FileNotFoundException("Original not found: "+origPath);
 		
		revertToOriginal(aFile,mi.getId());
	}
	
	public static boolean copyToOriginal(File backupFile, AndroidFile aFile) {
		InputStream in=null;
		OutputStream out=null;
		
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);		
		try {			
			in = new FileInputStream(backupFile);
			out = new BufferedOutputStream(aFile.openOutputStream());
									
			byte[] buffer = new byte[16384];
			int len;
			
			while ((len = in.read(buffer)) > 0) {
				out.write(buffer, 0, len);				
			}
			
			out.close();
			out = null;
		} catch (Exception ex) {
			Log.e(TAG,"Failed to save original to temp space: "+ex.getMessage());
			return(false);
		} finally {
			try {in.close();}catch(Exception ex2){}
			try {out.close();}catch(Exception ex2){}
		}
		
		return(true);		
	}
	
	public static boolean revertToOriginal(AndroidFile revertTo, long id) {
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		String backupPath = st.getMediaTempDir() + "/"+ String.valueOf(id);
		
		return(copyToOriginal(new File(backupPath),revertTo));
	}
	
	public static void deleteBackup(long id) {
		SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		String backupPath = st.getMediaTempDir() + "/"+ String.valueOf(id);
		
		if (!new File(backupPath).delete())
		{
			Log.e(TAG,"Unable to delete backup: "+id);
		}
	}
	
	public static boolean isEmailValid(String email) {
		
		String expression = "^[_A-Za-z0-9-\\+\\.]+(\\.[_A-Za-z0-9-\\+\\.]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$";
		CharSequence inputStr = email;

		Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
		Matcher matcher = pattern.matcher(inputStr);
		if(matcher.matches()){
			return true;
		}
		return false;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static boolean isLocationEnabled(Context context) {
		boolean result;

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int locationMode;

			try {
				locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
				result = locationMode != Settings.Secure.LOCATION_MODE_OFF;
			} catch (Settings.SettingNotFoundException e) {
				result = false;
				e.printStackTrace();
			}
		} else {
			String locationProviders = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
			result = !TextUtils.isEmpty(locationProviders);
		}
		return result;
	}
}
