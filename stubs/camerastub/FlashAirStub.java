/*
 * Stands in for a Toshiba FlashAir card (FlashAirApiV2 / FlashAirApiV3, setting camera_url_flashair):
 * /command.cgi with op=108 (firmware version: major 3, or 1 for the V2 code), op=100&DIR= (list:
 * "dir,name,size,attr,date,time" lines; size in KiB for firmware 1, bytes for 3), op=101 (count),
 * op=102 (1 once after start, then 0: "files changed"), op=117 (app info), and the files under
 * /DCIM/<folder>/<name>.
 */
package camerastub;

import java.io.File;
import java.io.IOException;

public class FlashAirStub extends CameraStub {

    private final int major;
    private boolean updated = true;

    public FlashAirStub(File folder, int major) {
        super(folder);
        this.major = major;
    }

    @Override
    protected void answer(Exchange ex, String path, String query) throws IOException {
        if (!path.equals("/command.cgi")) {
            sendFile(ex, media(path));
            return;
        }
        String op = param(query, "op");
        String dir = param(query, "DIR");
        String rel = dir == null ? "" : dir.replaceAll("^/+", "");
        if ("108".equals(op)) {
            send(ex, 200, "text/plain", "F24A6W3AW" + major + ".00.00");
        } else if ("100".equals(op) || "101".equals(op)) {
            StringBuilder sb = new StringBuilder("WLANSD_FILELIST\r\n");
            int count = 0;
            if (rel.equals("DCIM")) {
                for (File d : dirs()) {
                    sb.append(fatLine(dir, d, 0, 16));
                    count++;
                }
            } else if (rel.startsWith("DCIM/")) {
                for (File f : files(new File(folder, rel.substring(5)))) {
                    sb.append(fatLine(dir, f, major < 2 ? (f.length() + 1023) / 1024 : f.length(), 32));
                    count++;
                }
            }
            send(ex, 200, "text/plain", "100".equals(op) ? sb.toString() : String.valueOf(count));
        } else if ("102".equals(op)) {
            send(ex, 200, "text/plain", updated ? "1" : "0");
            updated = false;
        } else if ("117".equals(op)) {
            send(ex, 200, "text/plain", "[Vendor]\r\nVERSION=F24A6W3AW" + major + ".00.00\r\n");
        } else {
            send(ex, 400, "text/plain", "");
        }
    }
}
