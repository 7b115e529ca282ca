/*
 * Static helpers that decode a packet's received bytes as UTF-8 and split them into lines anew on
 * every call.
 */
package org.obnevik.upnp.ssdp;

import java.net.DatagramPacket;
import java.nio.charset.StandardCharsets;

/**
 * SSDP常量与消息解析
 */
public class SSDP {
    public static final String ADDRESS = "239.255.255.250";
    public static final int PORT = 1900;

    // 消息的起始行
    public static String parseStartLine(DatagramPacket dp) {
        String[] lines = lines(dp);
        return lines.length == 0 ? null : lines[0].trim();
    }

    // 头部的值；头部名不区分大小写，没有时返回null
    public static String parseHeaderValue(DatagramPacket dp, String header) {
        String[] lines = lines(dp);
        // Starting at 1 skips the start line; the first matching header wins, and a line that
        // starts with a colon is never matched.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(header)) {
                return lines[i].substring(colon + 1).trim();
            }
        }
        return null;
    }

    private static String[] lines(DatagramPacket dp) {
        String text = new String(dp.getData(), dp.getOffset(), dp.getLength(), StandardCharsets.UTF_8);
        // Splitting on \r?\n also accepts bare LF line endings.
        return text.isEmpty() ? new String[0] : text.split("\r?\n");
    }
}
