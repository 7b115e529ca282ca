/*
 * Stands in for a RICOH THETA camera's Open Spherical Camera API (RicohApi for API level 1,
 * RicohApiV2 for level 2; setting camera_url_ricoh): GET /osc/info (apiLevel), POST /osc/state,
 * /osc/commands/status and /osc/commands/execute with camera.startSession/updateSession/
 * closeSession/setOptions, camera._listAll (level 1: entries with "uri", paged by
 * continuationToken), camera.listFiles (level 2: entries with "fileUrl" pointing here),
 * camera.getImage/_getVideo (the file itself), and the files under /files/<dir>/<name>.
 */
package camerastub;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ThetaStub extends CameraStub {

    private final int apiLevel;
    private int sessions;

    public ThetaStub(File folder, int apiLevel) {
        super(folder);
        this.apiLevel = apiLevel;
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (path.equals("/osc/info")) {
            send(ex, 200, "application/json", "{\"manufacturer\":\"RICOH\",\"model\":\"RICOH THETA\",\"apiLevel\":["
                    + (apiLevel == 1 ? "1" : "1,2") + "]}");
        } else if (path.equals("/osc/state")) {
            send(ex, 200, "application/json", "{\"fingerprint\":\"FIG_" + sessions + "\",\"state\":{\"sessionId\":\"SID_"
                    + sessions + "\",\"batteryLevel\":1.0,\"_apiVersion\":" + apiLevel + "}}");
        } else if (path.equals("/osc/commands/status")) {
            send(ex, 200, "application/json", "{\"state\":\"done\"}");
        } else if (path.equals("/osc/commands/execute")) {
            try {
                execute(ex, new JSONObject(body(ex)));
            } catch (JSONException e) {
                send(ex, 400, "application/json", error("?", "invalidParameterValue"));
            }
        } else if (path.startsWith("/files/")) {
            sendFile(ex, media(path));
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }

    private void execute(Exchange ex, JSONObject cmd) throws IOException, JSONException {
        String name = cmd.getString("name");
        JSONObject p = cmd.optJSONObject("parameters");
        if (p == null) p = new JSONObject();
        switch (name) {
            case "camera.startSession":
                sessions++;
            case "camera.updateSession":
                send(ex, 200, "application/json", done(name, "{\"sessionId\":\"SID_" + sessions + "\",\"timeout\":180}"));
                break;
            // closeSession ends nothing and setOptions stores nothing here, whereas an OSC camera
            // closes the session and applies the options.
            case "camera.closeSession":
            case "camera.setOptions":
                send(ex, 200, "application/json", done(name, "{}"));
                break;
            case "camera._listAll":
            case "camera.listFiles": {
                boolean v2 = name.equals("camera.listFiles");
                List<File> all = allFiles();
                int start = v2 ? p.optInt("startPosition", 0) : Integer.parseInt(p.optString("continuationToken", "0"));
                int end = Math.min(all.size(), start + Math.max(0, p.optInt("entryCount", all.size())));
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy:MM:dd HH:mm:ssZ", Locale.US);
                fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                StringBuilder sb = new StringBuilder("{\"entries\":[");
                for (int i = start; i < end; i++) {
                    File f = all.get(i);
                    String rel = f.getParentFile().getName() + "/" + f.getName();
                    sb.append(i > start ? "," : "").append("{\"name\":").append(json(f.getName()))
                            .append(v2 ? ",\"fileUrl\":" + json(url() + "/files/" + rel) : ",\"uri\":" + json(rel))
                            .append(",\"size\":").append(f.length())
                            .append(",\"dateTimeZone\":").append(json(fmt.format(new Date(f.lastModified())))).append("}");
                }
                sb.append("],\"totalEntries\":").append(all.size());
                if (!v2 && end < all.size()) sb.append(",\"continuationToken\":\"").append(end).append("\"");
                send(ex, 200, "application/json", done(name, sb.append("}").toString()));
                break;
            }
            case "camera.getImage":
            case "camera._getVideo":
                // Any maxSize parameter is ignored, so the full file always comes back, whereas
                // OSC getImage scales the image down to that size.
                sendFile(ex, media(p.optString("fileUri")));
                break;
            default:
                send(ex, 400, "application/json", error(name, "unknownCommand"));
        }
    }

    private static String done(String name, String results) {
        return "{\"name\":" + json(name) + ",\"state\":\"done\",\"results\":" + results + "}";
    }

    private static String error(String name, String code) {
        return "{\"name\":" + json(name) + ",\"state\":\"error\",\"error\":{\"code\":" + json(code) + "}}";
    }
}
