/*
 * Adapts the GoPro client to Hero3 cameras. Status and time commands go to the port-80 base with
 * "/camera/..." paths, while the media list and downloads still use the parent's URL_BASE, read
 * through super. The photo and video counts are fixed at -1, and the status is read and formatted
 * as hex but never parsed. Methods left to the parent, such as the shutter and power-off commands,
 * build their URLs through the overridden cmdUrlBase, so they go to the port-80 base too.
 */
package com.syverio.android.mobi.camera.gopro;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.util.Calendar;

import org.json.JSONObject;

public class GoproApiHero3 extends GoproApi {
	
	public static final String TAG = GoproApiHero3.class.getSimpleName();
	
	/**
	 * These fields hide the parent's same-named fields, so they are seen only by the methods this
	 * class overrides, while inherited code keeps reading the parent's values.
	 */
	public String URL_BASE = CameraNames.urlBase("camera_url_gopro80", "http://10.5.5.9:80");
	public String CMD_GET_MEDIALIST = "/gp/gpMediaList";
	public String CMD_GET_VIDEO_DL = "/videos/DCIM/";
	public String CMD_GET_IMAGE_DL = "/videos/DCIM/";
	public String CMD_GET_STATUS = "/camera/sx";
	public String CMD_UPDATE_TIME = "/camera/TM";	
	public String CMD_GET_THUMB = "";
	
	/**
	 * The type can still change later through setCameraType.
	 */
	public GoproApiHero3() {
		cameraType = CameraType.GOPRO_HERO3;
	}
	
	@Override
	protected String cmdUrlBase() {
		return URL_BASE;
	}
	@Override
	protected String cmdGetMediaList() {
		// super.URL_BASE is the parent's port-8080 field; without super, the hiding field above
		// would send the media list to port 80.
		return super.URL_BASE + CMD_GET_MEDIALIST;		
	}
	@Override
	protected String cmdGetVideoDcim() {
		// This reads this class's own CMD_GET_VIDEO_DL, so the prefix change that setCameraType
		// writes into the parent's field does not reach Hero3 downloads.
		return super.URL_BASE + CMD_GET_VIDEO_DL;		
	}
	@Override
	protected String cmdGetImageDcim() {
		return super.URL_BASE + CMD_GET_IMAGE_DL;
	}
	@Override
	protected String cmdGetStatus() {
		return cmdUrlBase() + CMD_GET_STATUS;		
	}
	@Override
	protected String cmdUpdateTime() {
		return cmdUrlBase() + CMD_UPDATE_TIME;		
	}
	@Override
	protected String cmdGetThumb() {
		return cmdUrlBase() + CMD_GET_THUMB;
	}
	
	/**
	 * The status is never parsed into a GoproStatus here, so no count is available. The inherited
	 * getBatteryLevel likewise gets BL_ERROR, after a status request on every call.
	 */
	@Override
	public int getTotalPhotos() throws IllegalArgumentException {
		return -1;
	}
	@Override
	public int getTotalVideos() throws IllegalArgumentException {
		return -1;
	}
	
	@Override
	public BaseCamInfo getCamInfo() {
		return null;
	}
	
	
	/**
	 * Reads the raw status bytes and formats them in groups of eight as hex.
	 * The status is not parsed, so this always returns null.
	 */
	@Override
	public JSONObject getStatus() {
		JSONObject jobj = null;
		String resp = SimpleHttp.getString(cmdGetStatus());
		if (resp != null) {
		// getBytes uses the platform's default charset, so the bytes match the camera's only when
		// that encoding keeps them unchanged.
		byte[] buf = resp.getBytes();
		if (buf.length >= 8) {
			String m00 = "buffer len=" + buf.length + ": " + resp;
			int index = 0;
			// Steps through the buffer in groups of eight bytes, starting at index 0.
			while (index < buf.length - 8) {
	    		  int v = buf[index];
	    		  // Java bytes are signed, so adding 256 maps -128..-1 to 128..255; for example -1
	    		  // becomes 255 and prints as "ff".
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte0 = v;
	              v = buf[index + 1];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte1 = v;
	              v = buf[index + 2];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte2 = v;
	              v = buf[index + 3];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte3 = v;
	              v = buf[index + 4];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte4 = v;
	              v = buf[index + 5];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte5 = v;
	              v = buf[index + 6];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte6 = v;
	              v = buf[index + 7];
	    		  if (v < 0)
	    		  {
	    			  v += 256;
	    		  }
	              int byte7 = v;
	              index += 8;
	              String fmt = "%02x %02x %02x %02x %02x %02x %02x %02x";
	              String x00 = String.format(fmt, byte0, byte1, byte2, byte3, byte4, byte5, byte6, byte7);
	              
	        }
		}
		}
		// Since the result is always null, callers of getStatus never get a status object for this
		// camera.
		return null;
	}

    @Override
	public void setDateTime(Long dateTimeMillis) {		
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dateTimeMillis);
		StringBuilder sb = new StringBuilder(200);
		sb.append(cmdUpdateTime());
		// With a passphrase set, the URL ends "?t=<passphrase>&p=<hex>"; without one, it ends only
		// "?p=<hex>". Both use the same hex time encoding.
		if (passphrase != null)
		{
			sb.append("?t=");
			sb.append(passphrase);
			sb.append("&p=");
			String hex = getTimeZoneHexDate(cal);
			sb.append(hex);
		}
		else
		{
			sb.append("?p=");
			String hex = getTimeZoneHexDate(cal);
			sb.append(hex);
		}
		String m00 = "setDateTime=" + sb.toString();
		// Unlike the parent, this uses SimpleHttp.get for a boolean result, and that result is
		// only placed in a local string.
		boolean ok = SimpleHttp.get(sb.toString());
		String m01 = "setDateTime: " + ok;
	}
	
}
