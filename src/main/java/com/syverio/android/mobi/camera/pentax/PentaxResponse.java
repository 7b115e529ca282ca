/*
 * Parses the common fields of a camera JSON reply: "name" into cmd, "id", the "results" object,
 * "error.code" and "progress.completion". A null reply sets error instead. hasError reports
 * whether error was set, so subclasses and callers can check it before reading their own fields.
 */
package com.syverio.android.mobi.camera.pentax;

import org.json.JSONObject;

public class PentaxResponse
{
  public String response;
  public String cmd;
  public String id;
  public JSONObject results;
  public String error;
  public String token;
  public Double progress;

  public PentaxResponse(String response)
  {
    this.response = response;

    // Any exception, such as "error" not being an object, stops parsing; fields read before it
    // keep their values and the rest stay null.
    try {
      if (response != null) {
        JSONObject json = new JSONObject(response);

        if (json.has("name"))
          cmd = json.getString("name");

        if (json.has("id"))
          id = json.getString("id");

        if (json.has("results"))
          results = json.getJSONObject("results");

        if (json.has("error")) {
          JSONObject errorJson = json.getJSONObject("error");

          if (errorJson.has("code"))
            error = errorJson.getString("code");
        }

        if (json.has("progress")) {
          JSONObject progressJson = json.getJSONObject("progress");
          if (progressJson.has("completion"))
             progress = progressJson.getDouble("completion");
        }
      }
      else
        error = "Invalid response: empty";
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }

  public boolean hasError()
  {
    return error != null;
  }

  public String toString()
  {
    return "cmd=" + cmd + ", id=" + id + ", result=" + ((results != null)? results.toString() : "empty") + 
        ", error=" + error + ", progress=" + progress;  
  }
}
