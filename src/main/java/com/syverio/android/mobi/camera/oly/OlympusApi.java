/*
 * Talks to an Olympus camera over HTTP by issuing CGI requests built on one base URL and parsing
 * the plain-text and XML replies. getImageList first asks getDirectories for the folders under
 * /DCIM whose path contains OLYMP. It then lists each folder through findImages, which turns each
 * comma-separated row into an OlympusFile. getSelectedImageList reuses findImages on the
 * reserved-image listing, and transferPhoto downloads a file by its camera path appended to the
 * base URL. Many CameraApi operations are stubs that return fixed values, and turnOnWifi throws.
 */
package com.syverio.android.mobi.camera.oly;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OlympusApi implements CameraApi {
	public static final String TAG = "OlympusApi";
	
	/**
	 * Evaluated once at class load, and the command URLs below are concatenated from it at the
	 * same moment, so assigning URL_BASE later does not change them.
	 */
	public static String URL_BASE = CameraNames.urlBase("camera_url_olympus", "http://192.168.0.10");
	
	public static String CMD_GET_CAMINFO = URL_BASE + "/get_caminfo.cgi";
	public static String CMD_SWITCH_CAMMODE = URL_BASE + "/switch_cammode.cgi";
	public static String CMD_SET_TIME_DIFF = URL_BASE + "/set_utctimediff.cgi";
	public static String CMD_GET_CONNECTMODE = URL_BASE + "/get_connectmode.cgi";
	public static String CMD_EXEC_PWOFF = URL_BASE + "/exec_pwoff.cgi";
	public static String CMD_GET_RESIZEIMG = URL_BASE + "/get_resizeimg.cgi";
	public static String CMD_GET_THUMBNAIL = URL_BASE + "/get_thumbnail.cgi";
	public static String CMD_GET_RSVIMGLIST = URL_BASE + "/get_rsvimglist.cgi";
	public static String CMD_GET_IMGLIST = URL_BASE + "/get_imglist.cgi";
	public static String CMD_CLEAR_RESVFLG = URL_BASE + "/get_clear_resvflg.cgi";
	public static String CMD_GET_CAMPROP = URL_BASE + "/get_camprop.cgi";
	public static String CMD_SET_CAMPROP = URL_BASE + "/set_camprop.cgi";
	public static String CMD_GET_MOVPLAYTIME = URL_BASE + "/get_movplaytime.cgi";
	
	/**
	 * Camera file that also keeps the integer flag column of its listing row; flag is null when
	 * that column, or the size before it, could not be parsed.
	 */
	public static class OlympusFile extends CameraFile {
		Integer flag;
		
		public OlympusFile(String camPath, String name, long size, long lastMod, Integer flag) {
			super(camPath, name, size, lastMod);
			this.flag = flag;
		}
	}

	public OlympusApi() {
	}
	
	public List<CameraType> supportedCameras() {
		List<CameraType> lst = Arrays.asList(
				CameraType.OLYMPUS_STYLUS1,
				CameraType.OLYMPUS_STYLUS1s,
				CameraType.OLYMPUS_STYLUS_SH1,
				CameraType.OLYMPUS_STYLUS_SH2,
				CameraType.OLYMPUS_OMD_M1,
				CameraType.OLYMPUS_OMD_M5_MKII,
				CameraType.OLYMPUS_OMD_M10,
				CameraType.OLYMPUS_OMD_M10_MKII,
				CameraType.OLYMPUS_PEN_E_P5,
				CameraType.OLYMPUS_PEN_E_PL7,
				CameraType.OLYMPUS_TG_3,
				CameraType.OLYMPUS_TG_4,
				CameraType.OLYMPUS_TG_860
				);
		Collections.sort(lst, new CameraApi.CameraTypeComparatorAsc());
		return lst;
	}
	
	@Override
	public void setCameraType(CameraType type) {
	}

	public void setPassphrase(String passphrase) {
		// No need ever for Olympus
	}
	
	public int connect() {
		return 0;
	}

	/**
	 * Returns null if the factory or setup throws, so callers must check the result; the null
	 * encoding leaves charset detection to the parser.
	 */
	private XmlPullParser getParser(InputStream dataStream) {		
		XmlPullParser parser = null;
   	    XmlPullParserFactory xmlFactoryObject;
		try {
			xmlFactoryObject = XmlPullParserFactory.newInstance();
   		    parser = xmlFactoryObject.newPullParser();
	   	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	   	    parser.setInput(dataStream, null);
		} catch (XmlPullParserException e) {
			e.printStackTrace();
			parser = null;
		}
   		return parser;
	}
	
	public boolean clearSelectedImages() {
		return SimpleHttp.get(CMD_CLEAR_RESVFLG);
	}
	
	public class CamInfo extends BaseCamInfo {
	}

	/**
	 * Returns null when the request fails, the parser cannot be built, or no model element is
	 * found after some text.
	 */
	public BaseCamInfo getCamInfo() {
		CamInfo camInfo = null;
		String resp = SimpleHttp.getString(CMD_GET_CAMINFO);
		if (resp != null) {

			InputStream is = new ByteArrayInputStream(resp.getBytes(Charset.forName("UTF-8")));
			XmlPullParser parser = getParser(is);
			if (parser == null) {
				Log.e(TAG, "Error getting parser");
			} else {
				String text = null;
				String model = null;
				int event;
				try {
					event = parser.getEventType();
					// text holds the most recent text node, and the scan stops at the first
					// closing model tag that follows any text.
					while (event != XmlPullParser.END_DOCUMENT) {
						String msg = "event=" + event;
						switch (event) {
						case XmlPullParser.TEXT:
							text = parser.getText();
							msg = "getCamInfo text=" + text;
							break;
						case XmlPullParser.END_TAG:
							// Text of the last text node is the model when the model element closes
							if (text != null) {
								if (parser.getName().equals("model"))
									model = text;
							}
							break;
						}
						if (model != null) {
							break;
						}
						event = parser.next();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (model != null) {
					camInfo = new CamInfo();
					camInfo.model = model;
				}
			}
		}
		return camInfo;
	}

	/**
	 * Returns an empty list rather than null when the request fails or no folder matches.
	 */
	public List<String> getDirectories() {
		String dir;
		List<String> olympusDirs = new ArrayList<String>();
		
		String resp = SimpleHttp.getString(CMD_GET_IMGLIST+"?DIR=/DCIM");
		if (resp != null) {
			String msg = "getDirectories resp=" + resp;
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new StringReader(resp));
				String line = null;
				while ((line = reader.readLine()) != null) {
					if (line.startsWith("/")) {
						String[] splits = line.split(",");
						// A row needs at least three fields; the first two are joined, so
						// "/DCIM,100OLYMP,0,16" yields "/DCIM/100OLYMP", which is kept because it
						// contains OLYMP.
						if (splits.length >= 3) {
							dir = splits[0];
							String fn = splits[1];
							dir = dir + '/' + fn;
							msg = "path=" + dir;
							if (dir.contains("OLYMP"))
								olympusDirs.add(dir);
						}
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		return olympusDirs;
	}
	
	public void setContinuationToken(String token) {
		// no continuation token support
	}
	
	public String getContinuationToken() {
		return null;
	}
	
	/**
	 * parses the comma separated listing response and adds all files found
	 */
	public void findImages(List<CameraFile> camFiles, String resp) {
			BufferedReader reader = null;
			String msg;
			msg = "getImageList resp: " + resp;
			try {
				reader = new BufferedReader(new StringReader(resp));
				String line = null;
				while ((line = reader.readLine()) != null) {
					msg = "getImageList: line = " + line;
					if (line.startsWith("/")) {
						Long sz = null;
						Integer flg = null;		
						String[] splits = line.split(",");
						// A row needs at least four fields: directory, name, size and flag. For
						// example, "/DCIM/100OLYMP,P1010001.JPG,2048,0" gives path
						// "/DCIM/100OLYMP/P1010001.JPG", name "P1010001.JPG", size 2048 and flag
						// 0.
						if (splits.length >= 4) {
							String dir = splits[0];
							String fn = splits[1];
							// Both values are parsed in one try, so a bad size leaves both size
							// and flag null, while a bad flag keeps the parsed size.
							try { sz = Long.parseLong(splits[2]); flg = Integer.parseInt(splits[3]); } catch (NumberFormatException nfe) { Log.e(TAG, "Unable to get size/flag: " + nfe.getMessage()); }
							fn = dir + '/' + fn;
							// The listing gives no modification time here, so lastMod is 0, and a
							// missing size becomes 0.
							camFiles.add(new OlympusFile(fn, splits[1], sz != null ? sz : 0, 0, flg));
						}
					}
				}
			} catch(Exception e){
				e.printStackTrace();
			}			
	}

	public List<CameraFile> getImageList() {
		List<String> olympusDirs = getDirectories();
		// Null, rather than an empty list, signals that no OLYMP folder was found; a folder whose
		// own listing request fails is skipped.
		if (olympusDirs == null || olympusDirs.size() == 0)
			return null;
			
		List<CameraFile> camFiles = new ArrayList<CameraFile>();							// For return list		
		for (String dir : olympusDirs) {
			String msg = "Find images in " + dir;
			String resp = SimpleHttp.getString(CMD_GET_IMGLIST+"?DIR="+dir);
			if (resp != null) {
				findImages(camFiles, resp);
			}
		}
		
		String msg = "Found " + camFiles.size() + " files";
		
		return camFiles;
	}

	public boolean hasSelectiveTransfer() {
		return true;
	}

    public boolean hasNewMediaSupport() {
    	return false;
    }

    public List<CameraFile> getNewMediaFiles() {
    	return null;
    }
    
    public void clearNewMediaFiles(List<CameraFile> cameraFiles) {
		return;
    }

	public List<CameraFile> getSelectedImageList() {
		List<CameraFile> camFiles = new ArrayList<CameraFile>();							// For return list
		// Unlike getImageList, a failed request yields an empty list rather than null.
		String resp = SimpleHttp.getString(CMD_GET_RSVIMGLIST);
		if (resp != null) {
			findImages(camFiles, resp);
			String msg = "Found " + camFiles.size() + " files";
		}		
		return camFiles;
	}
	
	public boolean transferPhoto(CameraTransfer.TransferInstance ti, File dest, CameraFile cf) {
		String filename = cf.path;			// filename is full path in dir, we send this whole thing
		
		// The camera path is appended to the base URL as-is, using a 4096-byte buffer. Any 2xx
		// status counts as success, because integer division maps 200 through 299 to 2.
		int rc = SimpleHttp.getFile(ti, URL_BASE + "/" + filename, dest, new byte[4096]);
		if (rc / 100 == 2)
			return true;
		
		String msg = "failed to transfer photo: " + filename;
		return false;
	}

	@Override
	public boolean enableMediaTransferMode() {
		//http://192.168.0.10/switch_cammode.cgi?mode=play
		return SimpleHttp.get(CMD_SWITCH_CAMMODE + "?mode=play");
	}

	@Override
	public boolean turnOffWifi() {
		// Reports success without sending any request to the camera.
		return true;
	}

	@Override
	public boolean turnOffCamera() {
		return SimpleHttp.get(CMD_EXEC_PWOFF);		
	}

	@Override
	public boolean checkForNewPhotos(Long camTimerStart) {
		return true;
	}

	@Override
	public JSONObject getStatus() {
		return null;
	}
	
    @Override
    public int getTotalPhotos() throws IllegalArgumentException {
        return -1;
    }

    @Override
    public int getTotalVideos() throws IllegalArgumentException {
        return -1;
    }

    public void setDateTime(Long now) {
    	// utctime is formatted in GMT as yyyyMMdd'T' followed by the HH hour (00-23) and minutes
    	// and seconds.
    	final SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss", Locale.US);

    	// Both values are taken from the same instant: utctime is formatted in GMT, while the diff
    	// uses the default zone via pattern Z, so daylight saving at that instant is included. For
    	// example, an instant one hour east of GMT gives diff "+0100".
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeInMillis(now);
    	TimeZone tz = TimeZone.getTimeZone("GMT");
    	dateTimeFormatter.setTimeZone(tz);
    	String dt = dateTimeFormatter.format(cal.getTime());
    	SimpleDateFormat formatter = new SimpleDateFormat("Z", Locale.US);
    	String tmZone = formatter.format(cal.getTime());
    	// Colons are replaced by spaces; pattern Z output such as "+0100" has none and passes
    	// through unchanged.
    	tmZone = tmZone.replaceAll(":", " ");
    	String params = String.format(CMD_SET_TIME_DIFF + "?utctime=%s&diff=%s", dt, tmZone);
    	String msg = "setDateTime: " + params;
		// The reply is discarded, so a failed request is not reported to the caller.
		SimpleHttp.getString(params);
    }

	@Override
	public boolean turnOnWifi() {
		// Callers must expect an exception here instead of a false result.
		throw new IllegalArgumentException("Not supported");
	}

	@Override
	public boolean open() {
		return true;
	}

	@Override
	public void close() {
	}

	public String takePhoto(int timeoutSecs) throws FileNotFoundException,
			IOException {
		return null;
	}

	@Override
	public boolean startVideo() {
		return false;
	}

	@Override
	public String[] stopVideo() {
		return null;
	}

	@Override
	public boolean setProfile(JSONObject profile) {
		return false;
	}

	/**
	 * Returns a new empty object rather than null, so callers can read it without a null check.
	 */
	@Override
	public JSONObject getSettingsProfile() {
		JSONObject profile = new JSONObject();
		return profile;
	}

	@Override
	public void setSearchData(ContentValues searchData) {
	}

	/**
	 * Enable high res transfer
	 * @see com.syverio.android.mobi.camera.CameraApi#setTransferHires(boolean)
	 */
	@Override
	public void setTransferHires(boolean b) {
		// Do nothing
	}
}
