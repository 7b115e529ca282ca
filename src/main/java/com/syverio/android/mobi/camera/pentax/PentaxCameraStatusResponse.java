/*
 * Parses the JSON body of the camera status endpoint into public fields: state strings, countdown,
 * shot counts and the capturing flag. Each key is optional, so a missing key leaves its default:
 * null for strings, 0 for counts and null for capturing.
 */
package com.syverio.android.mobi.camera.pentax;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class PentaxCameraStatusResponse extends PentaxResponse {
    public static final String TAG = PentaxCameraStatusResponse.class.getSimpleName();

    public String state;
    public String stateMovie;
    public String stateStill;
    public String countDown;

    public int shotsTotal;
    public int shotsCurrent;
    /**
     * Boolean rather than boolean, so null means the response had no capturing key.
     */
    public Boolean capturing;

    public String[] avList;
    public String[] tvList;
    public String[] svList;
    public String[] xvList;

    public String exposureModeOption;

    public PentaxCameraStatusResponse(String data) {
        super(data);

        // processResponse runs only for non-null data; with null, every field keeps its default.
        if (data != null) {
            processResponse(data);
        }
    }

    /**
     * A JSON error stops parsing at the key that failed; fields read before it stay set, and the
     * exception is only printed.
     */
    public void processResponse(String data) {
        JSONObject obj;
        try {
            if (data == null) {
                Log.e(TAG, "Invalid api response: null");
            }

            obj = new JSONObject(data);

            if (obj.has("state")) {
                state = obj.getString("state");
            }
            if (obj.has("stateMovie")) {
                stateMovie = obj.getString("stateMovie");
            }
            if (obj.has("stateStill")) {
                stateStill = obj.getString("stateStill");
            }
            if (obj.has("countDown")) {
                countDown = obj.getString("countDown");
            }
            if (obj.has("shotsTotal")) {
                // getInt also accepts numeric strings, so "12" becomes 12. A non-numeric value
                // throws JSONException and ends parsing.
                shotsTotal = obj.getInt("shotsTotal");
            }
            if (obj.has("shotsCurrent")) {
                shotsCurrent = obj.getInt("shotsCurrent");
            }
            if (obj.has("capturing")) {
                capturing = obj.getBoolean("capturing");
            }

            //todo: parse these lists
            if (obj.has("avList")) {
                JSONArray a = obj.getJSONArray("avList");

                String s = "avList: " + a.toString();
            }

            if (obj.has("tvList")) {
                JSONArray a = obj.getJSONArray("tvList");

                String s = "tvList: " + a.toString();
            }

            if (obj.has("svList")) {
                JSONArray a = obj.getJSONArray("svList");

                String s = "svList: " + a.toString();
            }

            if (obj.has("xvList")) {
                JSONArray a = obj.getJSONArray("xvList");

                String s = "xvList: " + a.toString();
            }

        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
