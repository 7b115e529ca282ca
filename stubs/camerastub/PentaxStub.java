/*
 * Stands in for a Pentax/Ricoh GR camera (PentaxApi, setting camera_url_pentax, to which the app adds
 * /v1): /v1/photos?after=<dir/name>&limit=n ({"errCode":200,"dirs":[{"name","files":[...]}]}, entries
 * newest first, those older than the given one, as the app pages on from the last entry),
 * /v1/photos/<dir>/<name>/info ({"datetime"}) and the files under /v1/photos/<dir>/<name>; other /v1
 * calls answer {"errCode":200}.
 */
package camerastub;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class PentaxStub extends CameraStub {

    public PentaxStub(File folder) {
        super(folder);
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (path.equals("/v1/photos")) {
            String after = param(query, "after");
            String limit = param(query, "limit");
            int max = limit != null && Integer.parseInt(limit) > 0 ? Integer.parseInt(limit) : Integer.MAX_VALUE;
            StringBuilder sb = new StringBuilder("{\"errCode\":200,\"errMsg\":\"OK\",\"dirs\":[");
            String sep = "";
            int count = 0;
            List<File> ds = dirs();
            Collections.reverse(ds);
            for (File d : ds) {
                StringBuilder names = new StringBuilder();
                List<File> fs = files(d);
                Collections.reverse(fs);
                for (File f : fs) {
                    String p = d.getName() + "/" + f.getName();
                    if ((after == null || p.compareTo(after) < 0) && count < max) {
                        names.append(names.length() > 0 ? "," : "").append(json(f.getName()));
                        count++;
                    }
                }
                if (names.length() > 0) {
                    sb.append(sep).append("{\"name\":").append(json(d.getName())).append(",\"files\":[").append(names).append("]}");
                    sep = ",";
                }
            }
            send(ex, 200, "application/json", sb.append("]}").toString());
        } else if (path.startsWith("/v1/photos/") && path.endsWith("/info")) {
            File f = media(path.substring(0, path.length() - 5));
            if (f == null) {
                send(ex, 404, "application/json", "{\"errCode\":404,\"errMsg\":\"Not Found\"}");
                return;
            }
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            send(ex, 200, "application/json", "{\"errCode\":200,\"errMsg\":\"OK\",\"dir\":" + json(f.getParentFile().getName())
                    + ",\"file\":" + json(f.getName()) + ",\"datetime\":" + json(fmt.format(new Date(f.lastModified()))) + "}");
        } else if (path.startsWith("/v1/photos/")) {
            sendFile(ex, media(path));
        } else if (path.startsWith("/v1/")) {
            // Every other /v1 call, including shooting and settings commands, is answered as done
            // with no effect, unlike the camera, which carries it out.
            send(ex, 200, "application/json", "{\"errCode\":200,\"errMsg\":\"OK\"}");
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }
}
