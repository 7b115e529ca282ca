/*
 * Controls GoPro cameras over plain HTTP requests. The cmd methods join a base URL with a command
 * path, and subclasses override them to reach other endpoints. The getStatus method fetches the
 * status JSON and caches it as a GoproStatus, and the photo, video and battery getters read that
 * cache, fetching it only when it is still empty. The getImageList method turns the camera's media
 * list into CameraFile entries, and transferPhoto downloads one such entry by adding a DCIM prefix
 * to its path. The hires flag, set through setTransferHires, decides whether a video is listed as
 * the full MP4 or as its .LRV file.
 */
package com.syverio.android.mobi.camera.gopro;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoproApi implements CameraApi {
	public static final String TAG = GoproApi.class.getSimpleName();
	
	public class CamInfo extends BaseCamInfo {
		
	}
	
	/**
	 * The cmd methods read these instance fields by name. A subclass that declares fields with the
	 * same names hides them rather than replacing them, so only the methods it overrides see the
	 * new values.
	 */
	public String URL_BASE = CameraNames.urlBase("camera_url_gopro", "http://10.5.5.9:8080");
	public String URL_BASE_PORT80 =  CameraNames.urlBase("camera_url_gopro80", "http://10.5.5.9:80");
	public String CMD_GET_MEDIALIST = "/gp/gpMediaList";
	public String CMD_GET_VIDEO_DL = "/videos/DCIM/";
	public String CMD_GET_IMAGE_DL = "/videos/DCIM/";
	public String CMD_GET_STATUS = "/gp/gpControl/status";
	public String CMD_UPDATE_TIME = "/gp/gpControl/command/setup/date_time";	
	public String CMD_GET_MEDIA_METADATA = "/gp/gpMediaMetadata";
	public String CMD_CONTROL_STREAM = "/gp/gpControl/execute";
	public String CMD_GET_ANALYTICS = "/gp/gpControl/analytics/get";
	public String CMD_GET_ANALYTICS_CLEAR = "/gp/gpControl/analytics/clear";
	public String CMD_GET_THUMB = "";
	public String CMD_POWER_OFF = "/gp/gpControl/command/system/sleep";

	
	public String CMD_PROTUNE_ON = "/gp/gpControl/setting/9/0";
	public String CMD_PROTUNE_OFF = "/gp/gpControl/setting/9/1";
	public String CMD_SEL_VIDEO = "/gp/gpControl/setting/10/";
	public String CMD_SEL_PHOTO = "/gp/gpControl/setting/21/";
	public String CMD_SEL_MULTI = "/gp/gpControl/setting/34/";
	/**
	 * Filled in with a setting id and a value by updateSetting; for example 9 and 0 give
	 * "/gp/gpControl/setting/9/0", the same path as CMD_PROTUNE_ON.
	 */
	public String ISSUE_COMMAND = "/gp/gpControl/setting/%d/%d";
	public String CMD_SHUTTER = "/gp/gpControl/command/shutter?p=1";
	public String CMD_SHUTTER_STOP = "/gp/gpControl/command/shutter?p=0";
	public String CMD_SET_MODE = "/gp/gpControl/command/mode?p=";
	/**
	 * Filled in with a mode and a submode; takePhoto passes 1 and 0 and startVideo passes 0 and 0.
	 */
	public String CMD_SET_SUBMODE = "/gp/gpControl/command/sub_mode?mode=%d&sub_mode=%d";
	protected JSONObject status;
	protected String passphrase;
	protected CameraType cameraType = CameraType.GOPRO_HERO4;
	/**
	 * Read by getImageList on every call, so a change affects only the lists built after it.
	 */
	private boolean hires = false;
	
	/**
	 * Adds an Integer flag to the fields that CameraFile takes.
	 */
	public class GoproFile extends CameraFile {
		Integer flag;
		public GoproFile(String path, String name, int size, long date, Integer flag) {
			super(path,name,size,date);
			this.flag = flag;
		}
	}
	
	/**
	 * The base that every command URL starts with; the other cmd methods call this one, so
	 * overriding it moves all of them.
	 */
	protected String cmdUrlBase() {
		return URL_BASE;
	}
	protected String cmdGetMediaList() {
		return cmdUrlBase() + CMD_GET_MEDIALIST;		
	}
	protected String cmdGetVideoDcim() {
		return cmdUrlBase() + CMD_GET_VIDEO_DL;		
	}
	protected String cmdGetImageDcim() {
		return cmdUrlBase() + CMD_GET_IMAGE_DL;
	}
	protected String cmdGetStatus() {
		return cmdUrlBase() + CMD_GET_STATUS;		
	}
	protected String cmdUpdateTime() {
		return cmdUrlBase() + CMD_UPDATE_TIME;		
	}
	protected String cmdGetThumb() {
		return cmdUrlBase() + CMD_GET_THUMB;
	}

	@Override
	public List<CameraType> supportedCameras() {
		// Arrays.asList returns a fixed-size list backed by the array, so the sort below can
		// reorder it but callers cannot add or remove entries.
		List<CameraType> cameras = Arrays.asList(new CameraType[] {
				CameraType.GOPRO_HERO4,
				CameraType.GOPRO_HERO4_SESSION,
				CameraType.GOPRO_HERO3,
				CameraType.GOPRO_HERO3_PLUS,
				CameraType.GOPRO_HERO_PLUS,
		});
		Collections.sort(cameras, new CameraTypeComparatorAsc());
		return cameras;
	}

	@Override
	public void setPassphrase(String passphrase) {
		this.passphrase = passphrase;
	}
	
	
	@Override
	public void setCameraType(CameraType type) {
		cameraType = type;
		// For CAMERA_MODEL_HERO2 both download prefixes drop "DCIM/". The change is written into this
		// instance's fields and stays there if another type is set later.
		if (cameraType.cameraModel() == CameraNames.CAMERA_MODEL_HERO2) {
		    CMD_GET_VIDEO_DL = "/videos/";
		    CMD_GET_IMAGE_DL = "/videos/";
		}
	}

	@Override
	public int connect() {
	    return 0;
	}	

	@Override
	public boolean clearSelectedImages() {
		return false;
	}
	
	@Override
	public BaseCamInfo getCamInfo() {
		return null;
	}

	@Override
	public boolean checkForNewPhotos(Long since) {
		return true;
	}	

	/**
	 * Formats the calendar's local date and time as six percent-escaped hex bytes:
	 * two-digit year, month, day, hour, minute and second.
	 */
	protected String getTimeZoneHexDate(Calendar cal) {
		// "HH" is the 0–23 hour, so midnight is sent as 0.
		SimpleDateFormat sdf = new SimpleDateFormat("yyMMddHHmmss", Locale.US);
		sdf.setTimeZone(TimeZone.getDefault());
		String date = sdf.format(cal.getTime());
		String m00 = "time=" + date;
		
		int year = Integer.parseInt(date.substring(0, 2));
		int month = Integer.parseInt(date.substring(2, 4));
		int day = Integer.parseInt(date.substring(4, 6));
		int hours = Integer.parseInt(date.substring(6, 8));
		int minutes = Integer.parseInt(date.substring(8, 10));
		int secs = Integer.parseInt(date.substring(10, 12));
		// Each "%%" prints a literal percent sign, so a time of 15:04:05 ends in "%0f%04%05".
		// Every value is below 100, so it always fits in two hex digits.
		return String.format("%%%02x%%%02x%%%02x%%%02x%%%02x%%%02x", year, month, day, hours, minutes, secs);
	}

	@Override
	public void setDateTime(Long dateTimeMillis) {		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeMillis);
		StringBuilder sb = new StringBuilder(200);
		sb.append(cmdUpdateTime());
		sb.append("?p=");
		String hex = getTimeZoneHexDate(cal);
		sb.append(hex);
		String m00 = "date_time=" + sb.toString();
		// The camera's reply is only placed in a local string, and nothing here reacts to a failed
		// request.
		String ok = SimpleHttp.getString(sb.toString());
		String m01 = "setDateTime: " + ok;
	}

    /**
     * Cached status, written only by a successful getStatus call. The getters below do not refresh
     * it once it is set.
     */
    private GoproStatus gstat;

	@Override
	public JSONObject getStatus() {
		JSONObject jobj = null;
		String resp = SimpleHttp.getString(cmdGetStatus());
		if (resp != null)
		{
		    //  Parse only the text between the first { and the last }
		    int start = resp.indexOf("{");
		    int end = resp.lastIndexOf("}");
		    if (start != -1 && end != -1)
		    {
		        List<String> strs = new ArrayList<String>();
		        strs.add(resp.substring(0, start+1));
		        // The middle piece, from the first "{" through the last "}" inclusive, is the one
		        // parsed below; any text the camera sends before or after it is left out.
		        strs.add(resp.substring(start, end+1));
		        strs.add(resp.substring(end, resp.length()));
	            if (strs.size() < 3) {
	                String m00 = "Found less than 3 strings! " + strs.size();
	            }
	            else {
	                try {
    	                jobj = new JSONObject(strs.get(1));
    	                // Replaces the cache only when parsing succeeds; after a JSONException,
    	                // gstat keeps the value it had before.
    	                gstat = new GoproStatus(jobj);
	                }
	                catch (JSONException je) {
	                    je.printStackTrace();
	                    status = null;
	                    jobj = null;
	                }
	            }
    
	        }
	        else {
	        	Log.e(TAG, "Unable to find {}");
	        }
		}
		return jobj;
	}


	@Override
	public int getTotalPhotos() throws IllegalArgumentException {
		// -1 means no status could be fetched. A status is fetched only on first use, so later
		// calls return the count cached then.
		int totalPhotos = -1;
		if (gstat == null) {
			getStatus();
		}
		if (gstat != null) {
			totalPhotos = gstat.getTotalPhotos();
		}
		return totalPhotos;
	}
	
	@Override
	public int getTotalVideos() throws IllegalArgumentException {
		int totalVideos = -1;
		if (gstat == null) {
			getStatus();
		}
		if (gstat != null) {
			totalVideos = gstat.getTotalVideos();
		}
		return totalVideos;
	}
	
	
	/**
	 * BL_ERROR is returned when no status could be fetched or parsed.
	 */
	public BatteryLevel getBatteryLevel() {
		BatteryLevel battery = BatteryLevel.BL_ERROR;
		if (gstat == null) {
			getStatus();
		}
		if (gstat != null) {
			battery = gstat.getBatteryLevel();
		}
		return battery;
	}
	
	@Override
	public List<String> getDirectories() {
		List<String> dirs = new ArrayList<String>();
		String resp = SimpleHttp.getString(cmdGetMediaList());
		if (resp != null)
		{
			String m00 = "getDirectories resp=" + resp;
			try
			{
				JSONObject json = new JSONObject(resp);
			}
	    	catch (JSONException je) {
	    		Log.e(TAG, "Failed to parse media list");
	    	}
		}
		return dirs;
	}

	@Override
	public void setContinuationToken(String token) {
	}

	@Override
	public String getContinuationToken() {
		return null;
	}

	@Override
	public List<CameraFile> getImageList() {
		// The media list is a "media" array of directories, each with a name "d" and a file array
		// "fs". Each file has a name "n" and a size "s", and may also have a modified time "mod",
		// a low-resolution size "ls" and the burst fields "b", "l" and "g".
		List<CameraFile> files = new ArrayList<CameraFile>();
		String resp = SimpleHttp.getString(cmdGetMediaList());
		if (resp != null)
		{

			String m00 = "getDirectories resp=" + resp;
			try
			{
				JSONObject json = new JSONObject(resp);
				
				JSONArray jarr = json.getJSONArray("media");
				int noofDirs = jarr.length();
				for (int i = 0; i < noofDirs; i++) {
					// This try wraps one whole directory, so a malformed file entry drops the rest
					// of that directory while the following directories are still read.
					try {
						JSONObject jobj = jarr.getJSONObject(i);
						String dir = jobj.getString("d");
						JSONArray fileinfo = jobj.getJSONArray("fs");
						if (fileinfo != null)
						{
							int noofFiles = fileinfo.length();
							for (int ix = 0; ix < noofFiles; ix++)
							{
								JSONObject fileEntry = fileinfo.getJSONObject(ix);
								String path = null;
								String fname = fileEntry.getString("n");							
								String size = fileEntry.getString("s");
								String m01 = "FileInfo: " + fileEntry.toString();
								String smodified = null;
								// When "mod" is missing or fails to parse, the date is 0, and
								// transferPhoto then leaves the file's modified time unchanged.
								if (fileEntry.has("mod"))
								{
									smodified = fileEntry.getString("mod");
								}
								// The "MP4" test is case-insensitive and matches anywhere in the
								// name. An MP4 that has neither "ls" nor hires with "s" falls to
								// the plain path below with its "s" size.
								if ((fname.toUpperCase().contains("MP4")) &&
									(fileEntry.has("ls") || (fileEntry.has("s") && hires)))
								{
									// Size follows the chosen file: with hires, the full "s" size,
									// otherwise the "ls" size of the low-resolution copy.
									if (hires && fileEntry.has("s"))
									{
										size = fileEntry.getString("s");
									}
									else if (fileEntry.has("ls"))
									{
										size = fileEntry.getString("ls");
									}
									else
									{
										size = "-1";
									}									
									// dotIndex > 0 keeps a name that starts with a dot whole. The
									// base is empty only when the name itself is empty, which is
									// skipped.
									int dotIndex = fname.lastIndexOf(".");
									String base = fname;
									if (dotIndex > 0)
									{
										base = fname.substring(0, dotIndex);
									}
									if ((base == null) || (base.length() <= 0))
									{
										String m02 = "Skipping bad filename: " + fname;
										continue;
									}
									if (hires)
									{
										path = dir + "/" + fname;	
									}
									else
									{
										// Only the path points at the .LRV file. The CameraFile
										// still carries the MP4 name and the "ls" size.
										path = dir + "/" + base + ".LRV";
									}									
								}
								else
								{
									path = dir + "/" + fname;
								}
								Long lastModified = Long.valueOf(0);
								try
								{
									// "mod" is read as seconds, since transferPhoto multiplies the
									// date by 1000 before setting the file time.
									lastModified = smodified != null ? Long.parseLong(smodified) : 0;
								}
								catch (NumberFormatException e)
								{
									lastModified = Long.valueOf(0);
								}
								long bytes = 0;
								try
								{
									bytes = size != null ? Long.parseLong(size) : 0;
									// An entry whose size parses to -1 is left out of the list,
									// while a size that fails to parse is kept as 0 bytes.
									if (bytes == -1)
									{
										continue;
									}
								}	
								catch (NumberFormatException e)
								{
									bytes = 0;
								}
								// JPG is used when the helper yields null, and it matters only for
								// the names of expanded burst frames.
								String extension = CommonsMediaInfo.getExtension(fname);
								if (extension == null)
								{
									extension = "JPG";
								}
								//  Check for bursts
								if (fileEntry.has("b") && fileEntry.has("l") && fileEntry.has("g"))
								{
									// b and l are the first and last frame numbers and g is the
									// group number. Every frame gets the burst entry's size and
									// date.
									int b = fileEntry.getInt("b");
									int l = fileEntry.getInt("l");
									int g = fileEntry.getInt("g");
									String m02 = "Found burst: " + b + " -> " + l + " prefix: " + g;	
									// A burst with l <= b adds no file at all, and neither does
									// the entry's own name.
									if (l > b) {
										for (int x = b; x <= l; x++) {
											// For example, directory "DIR", g 1, b 5 and l 7 give
											// DIR/G0010005.JPG, DIR/G0010006.JPG and
											// DIR/G0010007.JPG.
											String fmt = "%s/G%03d%04d.%s";
											path = String.format(Locale.US, fmt, dir, g, x, extension);
											fname = new File(path).getName();
											String m03 = "Adding file " + path + " sz " + bytes;
											files.add(new CameraFile(path, fname, bytes, lastModified));
										}
										
									}
								}
								else
								{								
									String m02 = "Adding file " + path + " sz " + bytes;									
									files.add(new CameraFile(path, fname, bytes, lastModified));
								}
							}
						}
					}
					catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
	    	catch (JSONException je) {
	    		// A failure at this level, such as a reply with no "media" array, returns the
	    		// files gathered so far.
	    		Log.e(TAG, "Failed to parse media list");
	    		je.printStackTrace();

	    	}
			String m01 = "Found " + files.size() + " files";
		}
		return files;
	}

	@Override
	public boolean hasNewMediaSupport() {
		return false;
	}

	@Override
	public List<CameraFile> getNewMediaFiles() {
		return null;
	}

	@Override
	public void clearNewMediaFiles(List<CameraFile> files) {
	}

	@Override
	public boolean hasSelectiveTransfer() {
		return false;
	}
	
	@Override
	public List<CameraFile> getSelectedImageList() {
		return new ArrayList<>();
	}
	
	@Override
	public boolean transferPhoto(CameraTransfer.TransferInstance ti, File dst, CameraFile info) {
		// A CameraFile path starts with its directory, so the DCIM prefix plus the path gives the
		// full download URL.
		boolean retVal = true;
		byte[] buf = new byte[4096];
		String path = info.path;
		int status = -1;
		// This test is case-sensitive, and .LRV paths do not contain "MP4", so they take the image
		// prefix.
		if (path.contains("MP4"))
		{			
			status = SimpleHttp.getFile(ti, cmdGetVideoDcim()+path, dst, buf);
		}
		else
		{
			status = SimpleHttp.getFile(ti, cmdGetImageDcim()+path, dst, buf);
		}
		// Integer division keeps only the first digit of the status: 200 and 206 pass, 404 gives 4
		// and fails, and -1 gives 0 and fails.
		if ( (status / 100) != 2)
		{
			String m00 = "failed to transfer photo: " + path;
			retVal =  false;
		}
		else
		{
			// The date is stored in seconds and converted to milliseconds; 0 and -1 mean the time
			// is unknown and leave the file's time as written.
			if (info.date != 0 && info.date != -1)
			{
				dst.setLastModified(info.date*1000L);
			}
		}
		return retVal;
	}
	
	@Override
	public boolean enableMediaTransferMode() {
		return false;
	}
	
	@Override
	public boolean turnOffWifi() {
		return true;
	}
	
	@Override
	public boolean turnOffCamera() {
		boolean retVal = true;
		// Any reply counts as success; only a null reply returns false.
		String resp = SimpleHttp.getString(cmdUrlBase() + CMD_POWER_OFF);
		if (resp == null)
		{
			return false;
		}
		else
		{
			String m00 = "turnOffCamera resp=" + resp;
		}
		return retVal;
	}

	@Override
	public boolean turnOnWifi() {
		throw new IllegalArgumentException("Not supported");
	}

	@Override
	public boolean open() {
		return true;
	}

	
	@Override
	public void close() {
	}

	@Override
	public String takePhoto(int delayInMillis) throws FileNotFoundException,
			IOException {
		// Sets mode 1 with submode 0 first, and fires the shutter only if the camera answers that
		// request. The method returns null in every case.
		String resp = SimpleHttp.getString(cmdUrlBase() +
				String.format(Locale.US, CMD_SET_SUBMODE, 1, 0));
		if (resp != null) {
			String m00 = "takePhoto set mode/submode resp=" + resp;
			resp = SimpleHttp.getString(cmdUrlBase() + CMD_SHUTTER);
			if (resp != null) {
				String m01 = "takePhoto resp=" + resp;
			}
		}
		return null;
	}

	/**
	 * Start video recording.  
	 * @return true if successful.
	 */
	public boolean startVideo() {
		boolean ok = false;
		// The shutter is sent only after the mode change gets a reply, and ok is true only when
		// the last request sent got one.
		String resp = SimpleHttp.getString(cmdUrlBase() +
				String.format(Locale.US, CMD_SET_SUBMODE, 00, 0));
		if (resp != null) {
			String m00 = "startVideo set mode/submode resp=" + resp;
			resp = SimpleHttp.getString(cmdUrlBase() + CMD_SHUTTER);
		}
		if (resp != null) {
			String m00 = "startVideo resp=" + resp;
			ok = true;
		}
		return ok;
	}

	/**
	 *  Stop a running video capture.
	 *  @return always null
	 */
	public String[] stopVideo() {
		String resp = SimpleHttp.getString(cmdUrlBase() + CMD_SHUTTER_STOP);
		if (resp != null) {
			String m00 = "stopVideo resp=" + resp;
		}
		return null;
	}

	/**
	 * at is the setting id and va the value, formatted into ISSUE_COMMAND; the reply is returned
	 * as SimpleHttp gives it.
	 */
	public String updateSetting(int at, int va) {
		String resp = SimpleHttp.getString(cmdUrlBase() +
				String.format(Locale.US, ISSUE_COMMAND, at, va));
		String m00 = "updateSetting: " + resp;
		return resp;
	}
	
	/**
	 * Sets the top-level mode of the camera.
	 * @return the camera's response, or null on failure
	 */
	public String setMode(int mode) {
		String resp = SimpleHttp.getString(cmdUrlBase() + CMD_SET_MODE + mode);
		String m00 = "setMode: " + resp;
		return resp;
	}
	

	/**
	 * Sets the mode and submode of the camera.
	 * @return the camera's response, or null on failure
	 */
	public String setModeSubmode(int mode, int submode) {
		String resp = SimpleHttp.getString(cmdUrlBase() +
				String.format(Locale.US, CMD_SET_SUBMODE, mode, submode));
		String m00 = "setModeSubmode: " + resp;
		return resp;
	}
	
	@Override
	public boolean setProfile(JSONObject profile) {
		return false;
	}

	
	@Override
	public JSONObject getSettingsProfile() {
		JSONObject profile = new JSONObject();
		return profile;
	}

	@Override
	public void setSearchData(ContentValues searchData) {
	}

	@Override
	public void setTransferHires(boolean enable) {
		// Takes effect on the next getImageList call; lists built earlier keep their paths and
		// sizes.
		hires = enable;
	}
}
