/*
 * Parses the file-info JSON for one camera file into public fields. Each key is optional and must
 * match its exact spelling, including "ErrMsg", "file" and "latlng". The "datetime" string is also
 * turned into epoch milliseconds by parseDate, and transferPhoto uses that as a fallback file
 * time.
 */
package com.syverio.android.mobi.camera.pentax;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

class PentaxGetInfoResponse extends PentaxResponse {
    public static final String TAG = "PentaxGetInfoResponse";

    public String filename;
    public String dir;
    public String datetimeStr;
    /**
     * Epoch milliseconds: null when the response has no datetime key, and 0 when the key is
     * present but can't be parsed.
     */
    public Long datetime;

    //exif data
    public String aspectRatio;
    public String av;
    public String tv;
    public String sv;
    public String xv;
    public String cameraModel;
    public String latLng;
    public String recordedTime;
    public String tag;
    /**
     * Stays 0 when the response has no orientation.
     */
    public int orientation;

    public String errMsg;

    /**
     * Prints only some fields and leaves out the exposure values, the camera model and datetime in
     * milliseconds.
     */
    public String toString() {
        return "GetInfoResponse: " +
                "filename: " + filename +
                " err: " + errMsg +
                " dir: " + dir +
                " datetimeStr: " + datetimeStr +
                " aspectRatio: " + aspectRatio +
                " tag: " + tag +
                " latLng: " + latLng +
                " orientation: " + orientation;
    }

    public PentaxGetInfoResponse(String data) {
        super(data);

        String s = "result= " + results;
        if (data != null) {
            processResponse(data);
        }
    }

    /**
     * Reads the text as GMT in the form yyyy-MM-dd'T'HH:mm:ss, so 1970-01-01T00:01:00 gives 60000.
     * DateFormat.parse(String) stops after the pattern, so trailing text such as an offset is
     * ignored rather than applied. Parse errors are printed and 0 is returned.
     */
    public long parseDate(String strDate) {

        long datetime = 0L;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("GMT"));

        Date date = null;

        try {
            date = formatter.parse(strDate);

            String s = "parseData: " + strDate + " = " + date.getTime();

            datetime = date.getTime();
        } catch (ParseException pe) {
            pe.printStackTrace();
        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        }

        return datetime;
    }

    public void processResponse(String data) {
        JSONObject obj;
        try {
            if (data == null) {
                Log.e(TAG, "Invalid api results: null");
            } else {

                // A body that is not a JSON object throws JSONException here, and no field is set.
                obj = new JSONObject(data);

                if (obj.has("dir")) {
                    this.dir = obj.getString("dir");
                }

                if (obj.has("ErrMsg")) {
                    this.errMsg = obj.getString("ErrMsg");
                }

                if (obj.has("file")) {
                    this.filename = obj.getString("file");
                }

                if (obj.has("av")) {
                    this.av = obj.getString("av");
                }

                if (obj.has("tv")) {
                    this.tv = obj.getString("tv");
                }

                if (obj.has("sv")) {
                    this.sv = obj.getString("sv");
                }

                if (obj.has("xv")) {
                    this.xv = obj.getString("xv");
                }

                if (obj.has("orientation")) {
                    // getInt also accepts numeric strings. A non-numeric value stops parsing, so
                    // later keys such as datetime and cameraModel stay unset.
                    this.orientation = obj.getInt("orientation");
                }

                if (obj.has("datetime")) {
                    this.datetimeStr = obj.getString("datetime");
                    this.datetime = parseDate(datetimeStr);
                }

                if (obj.has("cameraModel")) {
                    this.cameraModel = obj.getString("cameraModel");
                }

                if (obj.has("latlng")) {
                    this.latLng = obj.getString("latlng");
                }

                if (obj.has("recordedTime")) {
                    this.recordedTime = obj.getString("recordedTime");
                }

                if (obj.has("tag")) {
                    this.tag = obj.getString("tag");
                }

                if (obj.has("aspectRatio")) {
                    this.aspectRatio = obj.getString("aspectRatio");
                }
            }
        } catch (JSONException je) {
            // Errors are only printed; fields read before the key that failed keep their values.
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
