/*
 * Stands in for a Casio camera's camlink API (CasioApi, setting camera_url_casio; SonyApi speaks the
 * same paths on camera_url_sony): /camlink/getTotal ({"images":n}), /camlink/getList
 * ({"files":[{name,ctime,mtime,size,type}]}, times "yyyy/MM/dd HH:mm:ss" GMT) and the files under
 * /camlink/image/DCIM/<folder>/<name>.
 */
package camerastub;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CamlinkStub extends CameraStub {

    public CamlinkStub(File folder) {
        super(folder);
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (path.equals("/camlink/getTotal")) {
            send(ex, 200, "application/json", "{\"images\":" + allFiles().size() + "}");
        } else if (path.equals("/camlink/getList")) {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
            fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
            StringBuilder sb = new StringBuilder("{\"files\":[");
            String sep = "";
            for (File d : dirs()) {
                for (File f : files(d)) {
                    String t = fmt.format(new Date(f.lastModified()));
                    sb.append(sep).append("{\"name\":").append(json("/DCIM/" + d.getName() + "/" + f.getName()))
                            .append(",\"ctime\":").append(json(t)).append(",\"mtime\":").append(json(t))
                            .append(",\"size\":").append(f.length()).append(",\"type\":").append(isVideo(f) ? 1 : 0).append("}");
                    sep = ",";
                }
            }
            send(ex, 200, "application/json", sb.append("]}").toString());
        } else if (path.startsWith("/camlink/image/")) {
            sendFile(ex, media(path));
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }
}
