/*
 * Turns a camera's JSON directory listing into a sorted list of camera files. The constructor lets
 * the base class read the common fields, then processResponse walks each entry of "dirs", and
 * addFile appends one PentaxFile per name in that entry's "files" array to the shared files list.
 * Once parsing ends, the list is sorted so non-photo files come first and paths run in descending
 * order within each group. parseDate is a separate helper for timestamp strings.
 */
package com.syverio.android.mobi.camera.pentax;

import android.util.Log;

import com.syverio.android.mobi.camera.CameraFile;

import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PentaxListFilesResponse extends PentaxResponse
{
  public static final String TAG = "PentaxListFilesResponse";
  /**
   * Filled only by addFile; stays empty when the response is null or holds no usable listing.
   */
  public List<CameraFile> files = new ArrayList<CameraFile>();
  public String continuationToken;

  public PentaxListFilesResponse(String response)
  {
    super(response);
 
    if (response != null)
      processResponse(response);
  }

  public List<CameraFile> getFiles()
  {
    return files; 
  }

  /**
   * Returns epoch milliseconds, or 0 when the text doesn't match the pattern; the offset parsed by
   * Z fixes the instant, and GMT is set on the formatter.
   */
  public long parseDate(String dateTimeZone)
  {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy:MM:dd kk:mm:ssZ", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
    try {
      Date d = formatter.parse(dateTimeZone);
      return d.getTime();
    }
    catch (ParseException pe) {
      pe.printStackTrace();
    }
    catch (IllegalArgumentException iae) {
      iae.printStackTrace();
    }
    JSONObject json = new JSONObject();
    json.length();
    return 0;
 }

  public void addFile(String dir, String name)
  {
    String msg = "addFile: " + dir + "/" + name;
    // Builds the path as dir + "/" + name, so dir "D" and name "F.JPG" give "D/F.JPG"; the numeric
    // arguments are all zero because the listing supplies only names.
    files.add(new PentaxFile(dir + "/" + name, name, 0L, 0L, Integer.valueOf(0)));
  } 

  public void processResponse(String response)
  {
    if (response == null) {
      Log.e(TAG, "Invalid api response: null");
    }

    try {
      JSONObject json = new JSONObject(response);

      // Integer division accepts any errCode from 200 to 299: 204 / 100 is 2 and passes, while 404
      // / 100 is 4 and is skipped.
      if (json.has("errCode") && json.getInt("errCode") / 100 ==2 && json.has("dirs")) {
        JSONArray arr = json.getJSONArray("dirs");
        int len = arr.length();
        String entriesMsg = "Dir entries: " + len; 
        for (int i = 0; i < len; i++) {
          JSONObject dirEntry = arr.getJSONObject(i);
          // Directory entries without a "files" array are skipped.
          if (dirEntry.has("files")) {
            String dir = dirEntry.getString("name");
            String dirMsg = "Dir " + dir;

            // This local array shadows the field of the same name; addFile still appends to the
            // field.
            JSONArray files = dirEntry.getJSONArray("files");
            for (int k = 0; k < files.length(); k++) {
              addFile(dir, files.getString(k));
            }
          }
        }
      }
    }
    catch(JSONException je) {
      je.printStackTrace();
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    // Runs after the catch blocks, so files added before a parse failure are still sorted.
    Collections.sort(files, new CameraFileComparatorDesc());
  }

  /**
   * Photos compare as greater than non-photos, so they sort last; if either extension is null the
   * type check is skipped and only the reversed path order decides, putting "b" before "a".
   */
  class CameraFileComparatorDesc implements Comparator<CameraFile> 
  {
    @Override
    public int compare(CameraFile cf1, CameraFile cf2) {

      String ext1 = CommonsMediaInfo.getExtension(cf1.path);
      String ext2 = CommonsMediaInfo.getExtension(cf2.path);
      if (ext1 != null && ext2 != null) {
        boolean b1 = CommonsMediaInfo.isPhoto(ext1);
        boolean b2 = CommonsMediaInfo.isPhoto(ext2);
        if (b1 && !b2)
          return 1;
        else if (b2 && !b1)
          return -1;
      }
      return cf2.path.compareTo(cf1.path);
    }
  }
}
