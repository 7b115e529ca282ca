/*
 * Base class for the Pentax GET commands. exec() sends params as JSON to url through
 * SimpleHttp.getRequestJson, keeps the raw body in response and wraps it in a PentaxResponse. Any
 * exception yields null, so subclasses must expect null from super.exec().
 */
package com.syverio.android.mobi.camera.pentax;

import com.syverio.android.mobi.utils.SimpleHttp;

import org.json.JSONObject;

public class PentaxCommand {
    public static final String TAG = "PentaxCommand";
    protected String url;
    protected String response;
    protected JSONObject params = new JSONObject();

    public PentaxCommand(String url) {
        this.url = url;
    }

    public enum ImageSize {
        IMAGE_FULL,
        IMAGE_THUMB,
        IMAGE_VIEW
    }

    public PentaxResponse exec() {
        PentaxResponse resp;

        try {
            String s = "url: " + url
                    + " json: " + params.toString();


            this.response = SimpleHttp.getRequestJson(this.url, params);
            resp = new PentaxResponse(this.response);
        } catch (Exception e) {
            e.printStackTrace();
            resp = null;
        }

        return resp;
    }
}
