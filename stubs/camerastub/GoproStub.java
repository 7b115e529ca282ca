/*
 * Stands in for a GoPro camera (GoproApi Hero4/Session/Hero+ on the setting camera_url_gopro, and
 * GoproApiHero3, whose commands go to camera_url_gopro80): /gp/gpMediaList (JSON
 * {"media":[{"d":folder,"fs":[{"n","s","mod"}]}]}), /gp/gpControl/status (totals under status
 * "38"/"39"), the other /gp/gpControl and /camera commands, and the files under
 * /videos/DCIM/<folder>/<name>. Both settings may point at the same stand-in.
 */
package camerastub;

import java.io.File;
import java.io.IOException;

public class GoproStub extends CameraStub {

    public GoproStub(File folder) {
        super(folder);
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (path.equals("/gp/gpMediaList")) {
            StringBuilder sb = new StringBuilder("{\"id\":\"1\",\"media\":[");
            String sep = "";
            for (File d : dirs()) {
                sb.append(sep).append("{\"d\":").append(json(d.getName())).append(",\"fs\":[");
                String fsep = "";
                for (File f : files(d)) {
                    sb.append(fsep).append("{\"n\":").append(json(f.getName()))
                            .append(",\"mod\":\"").append(f.lastModified() / 1000)
                            .append("\",\"s\":\"").append(f.length()).append("\"}");
                    fsep = ",";
                }
                sb.append("]}");
                sep = ",";
            }
            send(ex, 200, "application/json", sb.append("]}").toString());
        } else if (path.equals("/gp/gpControl/status")) {
            int photos = 0, videos = 0;
            for (File f : allFiles()) {
                if (isVideo(f)) videos++; else photos++;
            }
            send(ex, 200, "application/json", "{\"status\":{\"38\":" + photos + ",\"39\":" + videos + "},\"settings\":{}}");
        } else if (path.startsWith("/gp/") || path.startsWith("/camera/")) {
            send(ex, 200, "application/json", "{}");
        } else if (path.startsWith("/videos/")) {
            sendFile(ex, media(path));
        } else {
            send(ex, 404, "text/plain", "Not Found");
        }
    }
}
