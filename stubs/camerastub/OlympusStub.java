/*
 * Stands in for an Olympus Wi-Fi camera (OlympusApi): /get_caminfo.cgi (XML model),
 * /get_imglist.cgi?DIR=/DCIM[/<folder>] (CSV lines "dir,name,size,attr,date,time"),
 * /get_rsvimglist.cgi (no reserved images), the mode/time/power commands, and the files
 * themselves under /DCIM/<folder>/<name>. Setting: camera_url_olympus.
 */
package camerastub;

import java.io.File;
import java.io.IOException;

public class OlympusStub extends CameraStub {

    public OlympusStub(File folder) {
        super(folder);
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (path.equals("/get_caminfo.cgi")) {
            send(ex, 200, "text/xml", "<?xml version=\"1.0\"?><caminfo><model>E-M1</model></caminfo>");
        } else if (path.equals("/get_imglist.cgi")) {
            String dir = param(query, "DIR");
            StringBuilder sb = new StringBuilder("VER_100\r\n");
            if ("/DCIM".equals(dir)) {
                for (File d : dirs()) sb.append(fatLine("/DCIM", d, 0, 16));
            } else if (dir != null && dir.startsWith("/DCIM/")) {
                File d = new File(folder, dir.substring(6));
                for (File f : files(d)) sb.append(fatLine(dir, f, f.length(), 0));
            }
            send(ex, 200, "text/plain", sb.toString());
        } else if (path.equals("/get_rsvimglist.cgi")) {
            send(ex, 200, "text/plain", "VER_100\r\n");
        } else if (path.endsWith(".cgi")) {
            send(ex, 200, "text/plain", "");
        } else {
            sendFile(ex, media(path));
        }
    }
}
