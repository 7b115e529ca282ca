/*
 * Reads a panorama's pitch and roll from a JPEG. readXmpPacket walks the marker segments and
 * returns the first APP1 segment that opens with the XMP namespace, as UTF-8 text, or null if
 * there is none; getXmp then has readDegrees find each GPano value in that text.
 */
package com.velralio.view360.lib.util;

import com.velralio.view360.lib.entity.Xmp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JPEGのAPP1 XMPパケットからGPanoの向き(PosePitchDegrees, PoseRollDegrees)を読む
 */
public class XMPUtil {
    /**
     * The trailing NUL is part of the match, so the packet text starts right after it.
     */
    private static final String XMP_NAMESPACE = "http://ns.adobe.com/xap/1.0/\0";

    private final File file;

    public XMPUtil(File file) {
        this.file = file;
    }

    /** Null when the file has no XMP packet. */
    public Xmp getXmp() throws IOException {
        String packet = readXmpPacket();
        if (packet == null) {
            return null;
        }
        return new Xmp(readDegrees(packet, "PosePitchDegrees"), readDegrees(packet, "PoseRollDegrees"));
    }

    private static double readDegrees(String packet, String name) {
        // GPano writes the value as an attribute (GPano:X="1.0") or as an element (<GPano:X>1.0</GPano:X>).
        Matcher m = Pattern.compile("GPano:" + name + "\\s*(?:=\\s*\"|>)\\s*(-?[0-9.]+)").matcher(packet);
        // An absent tag gives 0 rather than an error.
        return m.find() ? Double.parseDouble(m.group(1)) : 0;
    }

    private String readXmpPacket() throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            // A file that does not open with FF D8 is not read as JPEG.
            if (in.read() != 0xFF || in.read() != 0xD8) {
                return null;
            }
            while (true) {
                int marker = in.read();
                // Extra FF fill bytes before a marker code are skipped.
                while (marker == 0xFF) {
                    marker = in.read();
                }
                // End of stream, start of scan (DA) or end of image (D9) stops the search.
                if (marker < 0 || marker == 0xDA || marker == 0xD9) {
                    return null;
                }
                // Big-endian length that counts its own two bytes: 01 00 gives 256, so 254 bytes
                // follow.
                int length = (in.read() << 8) | in.read();
                if (length < 2) {
                    return null;
                }
                byte[] data = new byte[length - 2];
                int read = 0;
                while (read < data.length) {
                    int n = in.read(data, read, data.length - read);
                    if (n < 0) {
                        return null;
                    }
                    read += n;
                }
                if (marker == 0xE1) {
                    String segment = new String(data, StandardCharsets.ISO_8859_1);
                    if (segment.startsWith(XMP_NAMESPACE)) {
                        return new String(data, XMP_NAMESPACE.length(), data.length - XMP_NAMESPACE.length(), StandardCharsets.UTF_8);
                    }
                }
            }
        }
    }
}
