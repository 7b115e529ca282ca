/*
 * Fetches a camera's media list and photos over plain HTTP with JSON replies, implementing
 * CameraApi where most operations return fixed results. getImageList reads the JSON list from
 * cmdGetMediaList() and turns each entry into a SonyFile. transferPhoto later appends that file's
 * path to CMD_GET_IMAGE and checks the downloaded length against the listed size. getTotalPhotos
 * reads a count from CMD_GET_COUNT. Every endpoint is built from URL_BASE, which
 * CameraNames.urlBase resolves from the key camera_url_sony, with a built-in default.
 */
package com.syverio.android.mobi.camera.sony;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class SonyApi implements CameraApi
{

  public static final String  TAG             = "SonyApi";

  /**
   * Resolved once when the class loads. The CMD_ URLs below are concatenated from it at that same
   * moment, so assigning a new URL_BASE later leaves them unchanged.
   */
  public static String        URL_BASE        = CameraNames.urlBase("camera_url_sony", "http://192.168.100.2");

  public static String        CMD_GET_COUNT   = URL_BASE + "/camlink/getTotal";

  public static String        CMD_GET_IMGLIST = URL_BASE + "/camlink/getList";

  public static String        CMD_GET_IMAGE   = URL_BASE + "/camlink/image";

  public static String        CMD_GET_THUMB   = URL_BASE + "/camlink/thumb";

  /**
   * getImageList fetches through this method rather than reading the field directly, so a subclass
   * can override it to list media from another URL.
   */
  protected String cmdGetMediaList()
  {
    return CMD_GET_IMGLIST;
  }

  public SonyApi() {

  }

  @Override
  public int connect()
  {
    return 0;
  }

  @Override
  public List<CameraType> supportedCameras()
  {
    return Arrays.asList(new CameraType[]{});
  }

  @Override
  public void setCameraType(CameraType cameraType)
  {
  }
  
  @Override
  public void setPassphrase(String passphrase) {

  }

  //
  // Return an XmlPullParser for the supplied InputStream, or null on failure
  //
  private XmlPullParser getParser(InputStream is) {
    // Any XmlPullParserException raised while creating or feeding the parser is printed and turned
    // into a null result, so callers must check for null. A null encoding lets the parser detect
    // the encoding from the stream.
    XmlPullParser parser = null;
    XmlPullParserFactory xmlFactoryObject = null;

    try {
      xmlFactoryObject = XmlPullParserFactory.newInstance();
      parser = xmlFactoryObject.newPullParser();
      parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
      parser.setInput(is, null);
    }
    catch (XmlPullParserException e) {
      e.printStackTrace();
      parser = null;
    }

    return parser;
  }

  public class CamInfo extends BaseCamInfo
  {
  }

  @Override
  public boolean clearSelectedImages()
  {
    return true;
  }

  @Override
  public BaseCamInfo getCamInfo()
  {
    return null;
  }

  @Override
  public List<String> getDirectories()
  {
    List<String> dirs = new ArrayList<String>();
    return dirs;
  }

  @Override
  public void setContinuationToken(String continuationToken) {}

  @Override
  public String getContinuationToken() { return null; }

  @Override
  public List<CameraFile> getImageList() {
    List <CameraFile> files = new ArrayList<CameraFile> ();
    // A null reply leaves the list empty. A reply that is not JSON, or that lacks a files array,
    // is logged and also yields an empty list.
    String resp = SimpleHttp.getString(cmdGetMediaList());
    if (resp != null) {
      String m = "getImageList resp=" + resp;

      Locale external = Locale.US;
      TimeZone tz = TimeZone.getTimeZone("GMT");
      // Timestamps are read as GMT, with slashes separating both the date and the time parts. kk
      // takes hours 1-24, where 24 means midnight.
      SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd kk/mm/ss", external);
      df.setTimeZone(tz);

      try {
        JSONObject json = new JSONObject(resp);
        JSONArray  jarr = json.getJSONArray("files");

        // Parse the individual entries
        int len = jarr.length();
        for (int i = 0; i < len; i++) {
          // Each entry has its own try block. getString, getLong and getInt throw JSONException
          // when a key is absent, so an entry missing name, ctime, mtime, size or type is skipped
          // without dropping the rest.
          try {
            JSONObject jobj = jarr.getJSONObject(i);
            if (jobj != null) {
              String name = jobj.getString("name");
              String ctime = jobj.getString("ctime");
              String mtime = jobj.getString("mtime");
              Long size = jobj.getLong("size");

              if (size == null) {
                Log.e(TAG, "File size not found, skipping.");
              }
              else {
                // date stays 0 when ctime cannot be parsed. Otherwise it holds epoch seconds, e.g.
                // a parse giving 1500000000000 ms stores 1500000000.
                long date = 0;
                if (ctime != null) {
                  try {
                    Date d = df.parse(ctime);
                    date = d.getTime() / 1000;
                  } catch (ParseException e) {
                    e.printStackTrace();
                  } catch(IllegalArgumentException e) {
                    e.printStackTrace();
                  }
                }
                Integer type = jobj.getInt("type");
                // The name is resolved to an absolute path against the process working directory.
                // That path becomes the download path and its last segment the display name, e.g.
                // name /DCIM/100/A.JPG gives path /DCIM/100/A.JPG and name A.JPG.
                File f = new File(name);
                String msg = "Adding file " + f.getAbsolutePath() + " sz " + size;
                CameraFile cf = new SonyFile(f.getAbsolutePath(), f.getName(), size, date, type);
                msg = cf.toString();
                files.add(cf);
              }
            }
          } catch (JSONException je1) {
            je1.printStackTrace();
          }
        }
      }  catch (JSONException je2) {
        Log.e(TAG, "Failed to parse media list");
        je2.printStackTrace();
      }

      m = "Found " + files.size() + " files";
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
  public void clearNewMediaFiles(List<CameraFile> processed) {
    return;
  }

  @Override

  public boolean hasSelectiveTransfer() { return false; }

  @Override
  public List<CameraFile> getSelectedImageList()
  {
    List <CameraFile> files = new ArrayList<CameraFile> ();
    return files;
  }

  @Override
  public boolean transferPhoto(CameraTransfer.TransferInstance instance, File dstFile, CameraFile cameraFile)
  {
    boolean success = true;

    // getImageList stored an absolute path, so it already starts with a slash and is appended
    // directly onto CMD_GET_IMAGE.
    String imgUrl = cameraFile.path;
    byte pkt[] = new byte[4096];
    int status = SimpleHttp.getFile(instance, CMD_GET_IMAGE + imgUrl, dstFile, pkt);
    // Integer division keeps only the hundreds digit, so 200 and 206 pass while 304 and 404 fail.
    // Only the size-mismatch branch below deletes dstFile.
    if (status / 100 != 2) {
      String msg = "failed to transfer photo: " + imgUrl;
      success = false;
    } else if (dstFile.length() != cameraFile.size) {
      Log.e(TAG, "File download error, len = " + dstFile.length() + " expected " + cameraFile.size);
      dstFile.delete();
      success = false;
    }

    return success;
  }

  @Override
  public boolean enableMediaTransferMode()
  {
    return true;
  }

  @Override
  public boolean turnOffWifi()
  {
    // This stub always returns true
    return true;
  }

  @Override
  public boolean turnOffCamera()
  {
    // This stub always returns true
    return true;
  }

  @Override
  public boolean checkForNewPhotos(Long since)
  {
    return true;
  }


  @Override
  public JSONObject getStatus()
  {
    return null;
  }

  @Override
  public int getTotalPhotos() throws IllegalArgumentException {
    // -1 means the count is unknown: no reply, unparsable JSON and a missing images key all return
    // it.
    int items = -1;
    String resp = SimpleHttp.getString(CMD_GET_COUNT);
    if (resp != null) {
      try {
        JSONObject json = new JSONObject(resp);
        Integer images = json.getInt("images");
        if (images != null) {
          items = images.intValue();
        }
      } catch (JSONException je) {
        je.printStackTrace();
      }
    }
    return items;
  }
  
  @Override
  public int getTotalVideos() throws IllegalArgumentException {
    return -1;
  }

  @Override
  public void setDateTime(Long time)
  {
  }

  /**
   * Unlike the surrounding stubs this one throws, so callers must be ready for
   * IllegalArgumentException.
   */
  @Override
  public boolean turnOnWifi()
  {

    throw new IllegalArgumentException("Not supported");
  }

  @Override
  public boolean open()
  {
    return true;
  }

  @Override
  public void close()
  {

  }

  @Override
  public String takePhoto(int delayInMillis) throws FileNotFoundException, IOException
  {
    return null;
  }

  @Override
  public boolean startVideo()
  {
    return false;
  }

  @Override
  public String[] stopVideo()
  {
    return null;
  }

  public class SonyFile extends CameraFile
  {
    /**
     * Copied from the entry's JSON type field and appended to the toString output.
     */
    Integer type;

    public SonyFile(String path, String name, long size, long date, Integer type) {
      super(path, name, size, date);
      this.type = type;
    }

    @Override
    public String toString() {
      String s = super.toString();
      s += " type:" + type;
      return s;
    }
  };

  @Override
  public boolean setProfile(JSONObject json)
  {
    return false;
  }

  @Override
  public JSONObject getSettingsProfile()
  {
    return new JSONObject();
  }

  @Override
  public void setSearchData(ContentValues data) {}

  @Override
  public void setTransferHires(boolean transferHires) {}

}
