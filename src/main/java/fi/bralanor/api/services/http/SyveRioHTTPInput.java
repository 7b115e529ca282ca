/*
 * Carries an HTTP response's input stream together with public fields for its connection, status,
 * response text and length. Two static helpers read a connection's headers: one logs every header
 * at debug level, and the other parses the custom content-length header.
 */
package fi.bralanor.api.services.http;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds an HTTP input stream with its connection and response state.
 * Handles HTTP headers.
 */
public class SyveRioHTTPInput {
    private static final Logger logger =
        LoggerFactory.getLogger(SyveRioHTTPInput.class);

    public HttpURLConnection ucon;
    public String response;
    public int responseCode;
    public int contentLength;
    public InputStream is;

    public SyveRioHTTPInput(InputStream is) {
        this.is = is;
    }

    public static void dumpHeaders(HttpURLConnection ucon,
                                   String tag) {
        Map<String, List<String>> map = ucon.getHeaderFields();
        if (logger.isDebugEnabled())
            logger.debug("Noof headers " + map.size());
        for (Map.Entry<String, List<String>> entry: map.entrySet()) {
            List<String> l = entry.getValue();
            String key = entry.getKey();
            // Each header becomes one line such as Key=Content-Type, value='text/plain' .
            // HttpURLConnection lists the status line under a null key, which prints as Key=null.
            StringBuilder sb = new StringBuilder(100);
            sb.append("Key=");
            sb.append(key);
            sb.append(", value=");
            for (String v: l) {
                sb.append("'");
                sb.append(v);
                sb.append("' ");
            }
            if (logger.isDebugEnabled())
                logger.debug("SyveRioHTTPInput " + sb.toString());
        }
    }

    public static int getSyveRioContentLength(HttpURLConnection ucon) {
        List l = ucon.getHeaderFields().get("X-Eye-Fi-Content-Length");
        // -1 tells the caller that the header is absent.
        if (l == null) {
            return -1;
        }

        // Only the first value counts, and a non-numeric one makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt((String) l.get(0));
    }

}
