/*
 * Static helpers that make HTTP requests and return a status flag, the response body as text, or a
 * downloaded file. Most methods open their connection through OkUrlFactory over one shared
 * okClient; the postData variant of getFile uses URL.openConnection instead. sendJson, get,
 * getJson, getRequestJson and getString set headers and timeouts, check for a 2xx status, and read
 * text bodies through convertStreamToString. The getFile variants stream a body into a local file,
 * report progress to a TransferListener, and check the file size against Content-Length. Their
 * return codes mix HTTP statuses with local ones: 500 for a size problem, 511 when the listener
 * stops the transfer, and negative values for local failures.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.ClosedChannelException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-instance state; cleanup and isSuccessful are the only instance methods.
 */
public class SimpleHttp {

    /**
     * Every request opened through OkUrlFactory wraps this one client, so those requests share its
     * connection pool.
     */
    private static final OkHttpClient okClient = new OkHttpClient();

    private static final String TAG = "SimpleHttp";

    /**
     * Callbacks used by getFile, in this order: onStart after connect; getSizeInBytes and
     * setSizeInBytes before the body is read; onBytesReceived and shouldTerminate after each
     * chunk; onComplete from the finally block.
     */
    public static interface TransferListener {
        /**
         * Called once per transfer, after connect and before any body bytes are read.
         */
        public boolean onStart(String url);

        /**
         * Receives the caller's shared buffer, of which only the first received bytes are valid.
         * Returning false makes getFile set 511 and throw IllegalStateException with getSignature
         * as its message.
         */
        public boolean onBytesReceived(byte[] buffer, int received);

        public void onError(int error, String errorString);

        /**
         * The argument is true only when the final code is 2xx. Some paths call it more than once
         * for the same transfer.
         */
        public void onComplete(boolean isError);

        /**
         * Polled once before the body is read and again after every chunk; true makes getFile
         * return 511, leaving any bytes already written in the file.
         */
        public boolean shouldTerminate();

        /**
         * Called only when getSizeInBytes reports 0, and only with a positive Content-Length
         * value.
         */
        public void setSizeInBytes(long sz);

        /**
         * Becomes the message of the IllegalStateException that ends an aborted transfer.
         */
        public String getSignature();

        /**
         * A value of 0 means unknown size and lets getFile fill it in from the Content-Length
         * header.
         */
        public long getSizeInBytes();
    }

    public synchronized void cleanup() {
    }

    static {
        // These are set once when the class loads, before any request is made. System properties
        // are process-wide, so any HTTP stack that reads them sees these values, not only this
        // class.
        System.setProperty("http.keepAlive", "true");
        System.setProperty("http.maxConnections", "20");
    }

    /**
     * Sends data, if present, as the request body and returns true only for a 2xx status. Any
     * other status, an unreadable status or an IOException gives false. A ProtocolException is
     * rethrown as IllegalArgumentException.
     */
    public static boolean sendJson(String srcUrl, byte[] data) {
        OutputStream os = null;
        InputStream is = null;
        // -1 is the sentinel for a status that could not be read: -1 / 100 is 0, so the method
        // returns false.
        int rc = -1;

        try {
            URL url = new URL(srcUrl);
            // Each call makes a new OkUrlFactory, but all of them wrap the same shared client.
            HttpURLConnection ucon = new OkUrlFactory(okClient).open(url);
            ucon.setDoInput(true);
            ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
            ucon.setConnectTimeout(30000);
            ucon.setReadTimeout(20000);
            ucon.setRequestProperty("Accept", "application/json");
            ucon.setRequestProperty("Http-version", "HTTP/1.1");
            ucon.setRequestProperty("Cache-Control", "no-transform");
            ucon.setRequestProperty("Content-Type","application/json");
            ucon.setRequestMethod("GET");
            if (data != null) {
                ucon.setDoOutput(true);
                // Fixed-length streaming sets Content-Length to data.length and sends the body
                // without buffering it, so exactly that many bytes must be written.
                ucon.setFixedLengthStreamingMode(data.length);
                os = ucon.getOutputStream();
                os.write(data);
                os.flush();
            }
            // If getOutputStream has already connected, this call does nothing, because
            // HttpURLConnection ignores connect on a connection that is already open.
            ucon.connect();
            // The body stream is opened only so that it can be closed. An error status that makes
            // getInputStream throw FileNotFoundException is swallowed, so the response code can
            // still be read below.
            try {
                is = ucon.getInputStream();
            } catch (FileNotFoundException fe) {
            }
            try {
                rc = ucon.getResponseCode();
            } catch (IOException ioe) {
                Log.e(TAG, "error getting response code");
            }

            // Integer division groups statuses by class: 204 / 100 is 2, so the result is true;
            // 302 / 100 is 3, so the result is false.
            if (rc / 100 == 2) {
                return true;
            } else {
                return false;
            }
        } catch (ProtocolException pe) {
            pe.printStackTrace();
            // Callers get an unchecked exception here, not false, so this failure has to be caught
            // separately.
            throw new java.lang.IllegalArgumentException("wtf");
        } catch (IOException ne) {
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ioe) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ioe) {
                }
            }
        }
        // Reached only after an IOException other than ProtocolException.
        return false;
    }

    public static String getJson(String srcUrl, byte[] data) {
        // Default timeouts: 30 s to connect and 50 s to read.
        return getJson(srcUrl, data, 30000, 50000);
    }

    /**
     * Writes data, if given, as a JSON body and returns the response text for a 2xx status. It
     * returns null for any other status or an IOException. A ProtocolException surfaces as
     * IllegalArgumentException.
     */
    public static String getJson(String srcUrl, byte[] data, int connTimeout,
            int readTimeout) {
        String response = null;
        OutputStream os = null;
        InputStream is = null;
        int rc;
        String requestMessage = "getJson: " + srcUrl;

        try {
            URL url = new URL(srcUrl);
            HttpURLConnection ucon = new OkUrlFactory(okClient).open(url);
            ucon.setDoInput(true);
            ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
            ucon.setConnectTimeout(connTimeout);
            ucon.setReadTimeout(readTimeout);
            ucon
                    .setRequestProperty("Content-Type",
                            "application/json; charset=UTF-8");
            ucon.setRequestProperty("Accept", "application/json");
            if (data != null) {
                ucon.setDoOutput(true);
                ucon.setFixedLengthStreamingMode(data.length);
                os = ucon.getOutputStream();
                os.write(data);
                os.flush();
            }

            ucon.setRequestMethod("POST");
            // getResponseCode sends the request if it has not been sent yet and waits for the
            // status line. An IOException here makes the method return null.
            rc = ucon.getResponseCode();
            if (rc / 100 != 2) {
                response = null;
            }

            // A non-2xx status leaves response null, which is the same result as an I/O failure.
            if (rc / 100 == 2) {
                is = ucon.getInputStream();
                String lengthMessage = "Read response: "
                        + ucon.getContentLength();
                // This is only a capacity hint for the StringBuilder. An unknown length of -1
                // gives 4095, a length of 1000 gives 5096, and 10,000,000 is capped to 5,004,096.
                // Reading itself is not limited, because maxLen is 0.
                int inputlen = Math.min(5000000, ucon.getContentLength()) + 4096;
                // Lines are joined again with "\n", so CRLF line endings become LF and the result
                // always ends with a newline, even if the body did not.
                response = convertStreamToString(is, 0, inputlen);
                String responseMessage = "response " + response;
            } else {
                Log.e(TAG, "Got error: " + rc);
            }
        } catch (ProtocolException pe) {
            pe.printStackTrace();
            throw new java.lang.IllegalArgumentException("wtf");
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            // The finally block still runs and closes both streams before null is returned.
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
        return response;
    }

    public static String getRequestJson(String srcUrl, JSONObject params) {
        // Same default timeouts as getJson: 30 s to connect and 50 s to read.
        return getRequestJson(srcUrl, params, 30000, 50000);
    }

    /**
     * Appends params to srcUrl as a query string, sends a GET, and returns the body for a 2xx
     * status. It returns null on a non-2xx status, a JSONException or an IOException.
     */
    public static String getRequestJson(String srcUrl, JSONObject params,
            int connTimeout, int readTimeout) {
        String response = null;
        InputStream is = null;
        int rc;

        try {
            String key;
            String strVal;
            // With null params, srcUrl is used unchanged and no "?" is added.
            if (params != null) {

                // Pairs are added in the iteration order that JSONObject.keys gives.
                Iterator<String> keys = params.keys();
                boolean first = true;
                StringBuilder sb = new StringBuilder(256);
                // Keys and values are form-encoded as UTF-8: {"q":"a b","n":2} gives
                // "srcUrl?q=a+b&n=2". A params object with no keys still leaves a
                // trailing "?".
                sb.append(srcUrl);
                sb.append("?");
                while (keys.hasNext()) {
                    key = keys.next();
                    if (params.get(key) != null) {
                        Object value = params.get(key);
                        // Non-string values go through String.valueOf: 2 becomes "2", true becomes
                        // "true", JSONObject.NULL becomes "null", and a nested object becomes its
                        // JSON text, which is then form-encoded.
                        strVal = value instanceof String ? (String) value
                                : String.valueOf(value);
                        String requestParams = "params key=" + key + ", value="
                                + strVal;
                        // The first flag puts "&" only between pairs, never before the first one.
                        if (!first) {
                            sb.append("&");
                        } else {
                            first = false;
                        }
                        sb.append(URLEncoder.encode(key, "UTF-8"));
                        sb.append("=");
                        sb.append(URLEncoder.encode(strVal, "UTF-8"));
                    }
                }
                // srcUrl must not already have a query: "a?x=1" with {"y":2} becomes "a?x=1?y=2".
                srcUrl = sb.toString();
            }

            String requestUrl = "getRequestJson: " + srcUrl;
            URL url = new URL(srcUrl);
            HttpURLConnection ucon = new OkUrlFactory(okClient).open(url);
            ucon.setRequestMethod("GET");
            ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
            ucon.setConnectTimeout(connTimeout);
            ucon.setReadTimeout(readTimeout);
            ucon.setRequestProperty("Accept", "application/json");
            rc = ucon.getResponseCode();
            if (rc / 100 != 2) {
                response = null;
            }

            if (rc / 100 == 2) {
                is = ucon.getInputStream();
                String lengthMessage = "Read response: "
                        + ucon.getContentLength();
                // Same capacity formula as getJson: an unknown length of -1 gives 4095.
                int inputlen = Math.min(5000000, ucon.getContentLength()) + 4096;
                response = convertStreamToString(is, 0, inputlen);
                String responseMessage = "response " + response;
            } else {
                Log.e(TAG, "Got error: " + rc);
            }
        } catch (ProtocolException pe) {
            pe.printStackTrace();
            throw new java.lang.IllegalArgumentException("wtf");
        } catch (JSONException json) {
            Log.e(TAG, "JSONException: " + json.getMessage());
            return null;
        } catch (IOException e) {
            Log.e(TAG, "IOException: " + e.getMessage());
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return response;
    }

    /**
     * Formats each header as "Key=name, value='v1' 'v2' ". The status line, which
     * HttpURLConnection reports under a null key, comes out as "Key=null". getHeaderFields
     * connects first if the connection is not yet open.
     */
    public static void dumpHeaders(HttpURLConnection connection, String tag) {
        Map<String, List<String>> fields = connection.getHeaderFields();
        Iterator<Map.Entry<String, List<String>>> it = fields.entrySet()
                .iterator();
        String numHeaders = "Noof headers " + fields.size();
        while (it.hasNext()) {
            Map.Entry<String, List<String>> header = it.next();
            List<String> value2 = header.getValue();
            String key = header.getKey();
            StringBuilder logOutput = new StringBuilder(100);
            logOutput.append("Key=");
            logOutput.append(key);
            logOutput.append(", value=");
            for (String entry : value2) {
                logOutput.append("'");
                logOutput.append(entry);
                logOutput.append("' ");
            }
            String s = logOutput.toString();
        }
    }

    /**
     * Downloads url into localFile over a buffered stream. It returns 511 when the listener stops
     * the transfer and the HTTP status when that status is not 2xx. The 2xx status comes back only
     * when Content-Length is above 200 and matches the file size; otherwise the result is 500 and
     * the file is deleted. I/O failures return -1.
     */
    public static int getFile(TransferListener listener, String url, File localFile,
            byte[] buffer) {
        // Stays -1 on the exception paths, and -1 / 100 is 0, so onComplete receives false there.
        int rc = -1;
        HttpURLConnection ucon = null;
        InputStream is = null;
        BufferedOutputStream os = null;

        try {
            int len;
            File f = null;
            String message;

            try {
                // A transfer that ends with a non-2xx status returns that status
                while (true) {
                    // Each path through the loop body returns or throws, so the body runs exactly
                    // once per call.
                    URL u = new URL(url);
                    message = "Grabbing " + url;
                    ucon = new OkUrlFactory(okClient).open(u);
                    ucon.setDoInput(true);
                    ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
                    ucon.setConnectTimeout(15000);
                    ucon.setReadTimeout(30000);
                    ucon.setRequestProperty("Accept", "*/*");
                    ucon.setRequestProperty("Content-Type", "application/octet-stream");
                    ucon.setRequestProperty("Http-version", "HTTP/1.1");
                    ucon.setRequestProperty("Cache-Control", "no-transform");
                    ucon.setRequestProperty("connection", "Keep-Alive");
                    ucon.connect();
                    if (listener != null) {
                        // The return value of onStart has no effect on the transfer.
                        listener.onStart(url);
                    }

                    is = new BufferedInputStream(ucon.getInputStream(), 16384);
                    // Opening the FileOutputStream creates or truncates localFile. If
                    // getInputStream, on the line above, throws FileNotFoundException for an error
                    // status, or the file's directory is missing, the catch below logs "File not
                    // found" and the method returns -1, not the HTTP status.
                    os = new BufferedOutputStream(new FileOutputStream(localFile), 16384);

                    // f points at the same path and is used for the length check and for deleting
                    // the file.
                    f = new File(localFile.getAbsolutePath());

                    Long expectedLen;
                    if (listener != null) {
                        // Only an unknown size of 0 is filled in. A header of "1048576" gives
                        // setSizeInBytes(1048576); a missing, empty, non-numeric or zero value
                        // leaves the size unchanged.
                        if (listener.getSizeInBytes() == 0) {
                            try {
                                String cl = ucon.getHeaderField("Content-Length");
                                if (cl != null && cl.length() > 0) {
                                    try {
                                        expectedLen = Long.parseLong(cl);
                                        if (expectedLen > 0L) {
                                            message = "Expected len: " + expectedLen;
                                            listener.setSizeInBytes(expectedLen);
                                        }
                                    } catch (Throwable e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        // Checked once before any body bytes are read.
                        if (listener.shouldTerminate()) {
                            return 511;
                        }
                    }

                    // buffer must not be empty: reading into a zero-length array returns 0, never
                    // -1, so the loop would not end.
                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        if (listener != null) {
                            // The IllegalStateException is not caught by the IOException handlers,
                            // so it reaches the caller. Before that, the finally block closes the
                            // streams and calls onComplete(false), because 511 / 100 is 5. The
                            // partial file is kept.
                            if (!listener.onBytesReceived(buffer, len)) {
                                rc = 511;
                                throw new IllegalStateException(listener.getSignature());
                            }
                            if (listener.shouldTerminate()) {
                                return 511;
                            }
                        }
                    } // loop reading file

                    // Done reading the file... close down and get the
                    // result.

                    try {
                        // Closing flushes the 16 KB output buffer, so f.length() below reflects
                        // every byte written. Setting os to null keeps the finally block from
                        // closing it a second time.
                        os.close();
                        os = null;
                    } catch (IOException iox) {
                        iox.printStackTrace();
                    }

                    // The status is read only after the body has been written to localFile, so an
                    // error body is saved first and left in localFile.
                    rc = ucon.getResponseCode();

                    if (rc / 100 != 2) {
                        Log.e(TAG, "Http connect error: " + rc);
                        if (listener != null) {
                            // onComplete fires here and then again from the finally block.
                            listener.onComplete(true);
                        }
                        // The error body stays in localFile, and the finally block calls
                        // onComplete(false) after the call above.
                        return rc;
                    }

                    String cl = ucon.getHeaderField("Content-Length");
                    if (cl != null && cl.length() > 0) {
                        try {
                            expectedLen = Long.parseLong(cl);
                            // Content-Length must be above 200. A header of 150 reports a length
                            // error and returns 500, even when 150 bytes arrived. With 4096
                            // expected, a 4096-byte file returns the status and a 4000-byte file
                            // returns 500 and is deleted.
                            if (expectedLen > 0L && expectedLen > 200) {
                                if (f.length() == expectedLen) {
                                    message = "Download successful " + rc + " "
                                            + expectedLen;
                                    // The finally block then calls onComplete(true).
                                    return rc;
                                } else {
                                    message = "Expected length mismatch: "
                                            + f.length() + " != " + expectedLen;
                                    Log.e(TAG, message);
                                    f.delete();
                                    rc = 500;
                                    return rc;
                                }
                            } else {
                                message = "Expected length error: " + expectedLen;
                                Log.e(TAG, message);
                                f.delete();
                                rc = 500;
                                return rc;
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                            f.delete();
                        }
                    }
                    // A response without Content-Length, such as a chunked one, always ends here:
                    // the file is deleted and 500 is returned.
                    Log.e(TAG, "Download failed, couldn't get content len: " + cl);
                    f.delete();
                    rc = 500;
                    return rc;
                }
            } catch (MalformedURLException ex) {
                Log.e(TAG, "Malformed URL: " + url);
            } catch (FileNotFoundException ex) {
                Log.e(TAG, "File not found: " + url);
            } catch (IOException ex) {
                // Timeouts and other I/O errors are recorded only in the local message, and rc
                // remains -1.
                message = "I/OException 1: " + url;
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            // Runs on every exit from the try, including the returns above and a thrown
            // IllegalStateException.
            if (listener != null) {
                listener.onComplete(rc / 100 == 2);
            }
        }
        return rc;
    }

    public static int getFile(TransferListener listener, String url, File localFile,
            byte[] postData, byte[] buffer) {
        // Passes a null errorOverride, so a corrupted-file abort without a listener signature
        // throws an IllegalStateException with a null message.
        return getFile(listener, url, localFile, postData, buffer, null);
    }

    /**
     * Downloads url into localFile, optionally sending postData as a JSON body first. The status
     * is checked before any body is read, so a non-2xx response is returned without touching
     * localFile. It returns -1, -2 or -3 for a malformed URL, a missing file and other I/O errors,
     * 511 for listener stops, and 500 for size mismatches.
     */
    public static int getFile(TransferListener listener, String url, File localFile,
            byte[] postData, byte[] buffer, String errorOverride) {
        HttpURLConnection ucon = null;
        InputStream is = null;
        BufferedOutputStream os = null;
        int rc = -1;

        // The start value feeds the speed log and perfStop in the outer finally block, which runs
        // on every exit, including exceptions.
        long start = SyveRioAndroidUtils.perfStart();
        try {
            int len;
            OutputStream outStream;

            File f = null;

            try {
                String message;
                try {
                    URL u = new URL(url);
                    // This connection comes from the platform's URL handler, not from okClient, so
                    // it does not use the OkHttp client's pool.
                    ucon = (HttpURLConnection) u.openConnection();
                    ucon.setDoInput(true);
                    ucon.setRequestMethod("GET");
                    ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
                    ucon.setConnectTimeout(15000);
                    // The read timeout is 300,000 ms, or five minutes, which suits large
                    // downloads.
                    ucon.setReadTimeout(300000);
                    ucon.setRequestProperty("Accept", "application/octet-stream");
                    ucon.setRequestProperty("Http-version", "HTTP/1.1");
                    ucon.setRequestProperty("Cache-Control", "no-transform");
                    ucon.setRequestProperty("connection", "Keep-Alive");

                    // Checked before any network traffic happens. The 511 makes the finally block
                    // call onComplete(false).
                    if (listener != null && listener.shouldTerminate()) {
                        return 511;
                    }

                    // The body stream is written and closed before connect, and its length must
                    // equal postData.length.
                    if (postData != null) {
                        ucon.setDoOutput(true);
                        ucon.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                        ucon.setFixedLengthStreamingMode(postData.length);
                        outStream = ucon.getOutputStream();
                        outStream.write(postData);
                        outStream.flush();
                        outStream.close();
                        outStream = null;

                    }
                    ucon.connect();
                    if (listener != null) {
                        listener.onStart(url);
                    }

                    // Unlike the four-argument getFile, a non-2xx status returns here before
                    // localFile is opened, and onComplete(false) is called only once, from the
                    // finally block.
                    rc = ucon.getResponseCode();
                    if (rc / 100 != 2) {
                        return rc;
                    }

                    is = ucon.getInputStream();
                    dumpHeaders(ucon, "getFile");
                    // Creates or truncates localFile and buffers writes in 32 KB blocks.
                    os = new BufferedOutputStream(new FileOutputStream(localFile), 32768);

                    f = new File(localFile.getAbsolutePath());

                    long expectedLen;

                    if (listener != null) {
                        if (listener.getSizeInBytes() == 0) {
                            try {
                                String cl = ucon.getHeaderField("Content-Length");
                                if (cl != null && cl.length() > 0) {
                                    try {
                                        expectedLen = Long.parseLong(cl);
                                        if (expectedLen > 0L) {
                                            message = ("Expected len: " + expectedLen);
                                            listener.setSizeInBytes(expectedLen);
                                        }
                                    } catch (Throwable e) {
                                        Log.e(TAG, e.getMessage());
                                    }
                                }
                            } catch (Exception e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        if (listener.shouldTerminate()) {
                            return 511;
                        }
                    }

                    // totalLen counts the bytes written. It drives the speed log, the short-body
                    // check and the guard on the length check.
                    long totalLen = 0L;
                    long startTime = System.currentTimeMillis();
                    // Progress is marked at most once every 10 seconds; reportTime moves to 10 s
                    // after each mark.
                    long reportTime = startTime + 10000;

                    while ((len = is.read(buffer)) != -1) {
                        os.write(buffer, 0, len);
                        totalLen += len;
                        if (listener != null) {
                            if (!listener.onBytesReceived(buffer, len)) {
                                rc = 511;
                                throw new IllegalStateException(listener.getSignature());
                            }
                            if (listener != null && listener.shouldTerminate()) {
                                return 511;
                            }
                        }
                        long now = System.currentTimeMillis();
                        if (now > reportTime) {
                            String s = "Received(" + ((now - startTime) / 1000) + ") "
                                    + totalLen + " bytes ";
                            reportTime = now + 10000;
                        }
                    } // loop reading file

                    // Example: 5,242,880 bytes in 2,500 ms gives 5.0 MB in 2.5 s, or 2.0 MB/s. If
                    // no time has passed, dividing doubles by zero gives Infinity or NaN without
                    // throwing, and the value is printed as such.
                    double secs = (System.currentTimeMillis() - startTime) / 1000.0F;
                    double sizeInMB = totalLen / 1048576.0;

                    double mbs = sizeInMB / secs;
                    // spd measures from start, so it includes connect time, while secs covers only
                    // the read loop.
                    long spd = System.currentTimeMillis() - start;
                    Log.i(TAG, "Downloaded " + totalLen + "  bytes("
                            + String.format("%5.3f MB/s in %d for ", mbs, spd) + url);

                    try {
                        os.flush();
                        os.close();
                        os = null;

                        // For bodies under 200 bytes, the text comes from buffer, which holds the
                        // bytes of the last read. When the body arrived in a single read, that is
                        // the whole body, decoded with the platform's default charset.
                        if (totalLen < 200) {
                            String log = new String(buffer);
                            String response = log.substring(0, (int) totalLen);
                            String responseMessage = "response: " + rc + ": " + totalLen + " "
                                    + response;

                            // The match ignores case. The IllegalStateException carries the
                            // listener's signature when there is one, and errorOverride otherwise.
                            // It propagates to the caller after the finally block calls
                            // onComplete(false). The short body stays in localFile, because os was
                            // already closed.
                            if (response.toLowerCase().contains("corruptedfile")) {
                                rc = 511;
                                throw new IllegalStateException(
                                        listener != null && listener.getSignature() != null ? listener
                                                .getSignature() : errorOverride);
                            }
                        }
                    } catch (IOException iox) {
                        iox.printStackTrace();
                    }

                    if (rc / 100 != 2) {
                        Log.e(TAG, "Http connect error: " + rc);
                        if (listener != null) {
                            listener.onComplete(true);
                        }
                    } else {
                        String cl = ucon.getHeaderField("Content-Length");
                        // Unlike the four-argument variant, there is no 200-byte floor, but at
                        // least one byte must have arrived. An empty body fails even when
                        // Content-Length is 0, and a 150-byte file matching a header of 150
                        // succeeds.
                        if (cl != null && cl.length() > 0 && totalLen > 0L) {
                            try {
                                expectedLen = Long.parseLong(cl);
                                if (expectedLen > 0L) {
                                    if (f.length() == expectedLen) {
                                        // The finally block then calls onComplete(true).
                                        return rc;
                                    } else {
                                        message = ("Expected length mismatch: " + f.length()
                                                + " != " + expectedLen);
                                        Log.e(TAG, message);
                                        f.delete();
                                        rc = 500;
                                        return rc;
                                    }
                                } else {
                                    message = ("Expected length error: " + expectedLen);
                                    Log.e(TAG, message);
                                    f.delete();
                                    rc = 500;
                                    return rc;
                                }
                            } catch (Throwable e) {
                                e.printStackTrace();
                                f.delete();
                            }
                        }
                        // Reached when Content-Length is missing or unparsable, or when no bytes
                        // arrived. In each case the file is deleted and 500 is returned.
                        Log.e(TAG,
                                "Download failed, couldn't get content len or dl len error "
                                        + totalLen);
                        f.delete();
                        rc = 500;
                        return rc;
                    }
                    return rc;
                } catch (MalformedURLException ex) {
                    Log.e(TAG, "Malformed URL: " + url);
                    rc = -1;
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                } catch (FileNotFoundException ex) {
                    // Raised when localFile's directory is missing or the file cannot be opened
                    // for writing.
                    rc = -2;
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                } catch (IOException ex) {
                    message = "I/O exception 2: " + url;
                    // Covers timeouts and other I/O failures; rc / 100 is 0, so the listener sees
                    // a failure.
                    rc = -3;
                    if (listener != null) {
                        listener.onComplete(false);
                    }
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
                if (listener != null) {
                    listener.onComplete(rc / 100 == 2);
                }
            }
        } finally {
            // Runs after the inner finally block on every exit, whether by return or by exception.
            SyveRioAndroidUtils.perfStop(start, "SimpleHttp");
        }
        return rc;
    }

    public static int getFile(TransferListener listener, String url, File localFile) {
        // Allocates a new 8 KB buffer on each call, so concurrent downloads do not share one.
        byte[] buffer = new byte[8192];
        return getFile(listener, url, localFile, buffer);
    }

    /**
     * Only exactly 200 counts as success; 201 or 206 return false, unlike the "/ 100 == 2" checks
     * used elsewhere in this class.
     */
    public boolean isSuccessful(int result) {
        return (result == HttpURLConnection.HTTP_OK);
    }

    /**
     * Sends a GET with "Connection: close" and reports only whether the status was between 200 and
     * 299. Any IOException gives false.
     */
    public static boolean get(String url) {
        boolean rc = false;
        String errorMessage = null;
        try {
            HttpURLConnection ucon = new OkUrlFactory(okClient).open(new URL(
                    url));
            ucon.setDoInput(false);
            ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
            ucon.setConnectTimeout(15000);
            ucon.setReadTimeout(15000);
            ucon.setRequestProperty("Accept", "*/*");
            ucon.setRequestProperty("Http-version", "HTTP/1.1");
            ucon.setRequestProperty("Cache-Control", "no-transform");
            ucon.setRequestProperty("Connection", "close");
            ucon.connect();
            int response = ucon.getResponseCode();
            String msg = ucon.getResponseMessage();
            String statusLine = "HTTP GET(" + response + "): " + msg;
            // For the non-negative values that getResponseCode returns, this range matches the "/
            // 100 == 2" test.
            rc = response >= 200 && response <= 299;
        } catch (IOException e) {
            errorMessage = "HTTP GET failed(" + e.getMessage() + "): ";
            rc = false;
        }
        return rc;
    }

    /**
     * Fetches s with a GET and returns the body text for a 2xx status. A non-2xx status, an I/O
     * error or an IllegalArgumentException returns null.
     */
    public static String getString(String s) {
        // This local TAG hides the class field, so log lines from this method use the local value.
        String TAG = "getFileAsString";
        String response = null;

        String errorMessage = null;
        // Starts at 500, so a status that cannot be read counts as a failure.
        int rc = 500;
        InputStream is = null;

        try {
            try {
                URL u = new URL(s);
                HttpURLConnection ucon = new OkUrlFactory(okClient).open(u);
                ucon.setDoInput(true);
                // Sends a fixed User-Agent string, not the one from determineUserAgentHeader.
                ucon.setRequestProperty("User-Agent", "OI.Share v2");
                ucon.setConnectTimeout(15000);
                ucon.setReadTimeout(30000);
                ucon.setRequestProperty("Accept", "*/*");
                ucon.setRequestProperty("Http-version", "HTTP/1.1");
                ucon.setRequestProperty("Cache-Control", "no-transform");
                ucon.setRequestProperty("Connection", "Keep-Alive");
                ucon.connect();
                is = ucon.getInputStream();
                try {
                    rc = ucon.getResponseCode();
                } catch (IOException e) {
                    Log.e(TAG, "Unable to get response code");
                }

                if (rc / 100 == 2) {
                    // Same capacity formula as getJson: an unknown length of -1 gives 4095.
                    int inputlen = Math.min(5000000, ucon.getContentLength()) + 4096;
                    response = convertStreamToString(is, 0, inputlen);
                    String responseMessage = "response " + response;
                }
            } catch (ClosedChannelException chx) {
                // Ignored, no response
            } catch (IllegalArgumentException ia) {
                // Logged, and the method returns null.
                Log.e(TAG, "illegal arg");
            } catch (java.io.IOException e) {
                // ClosedChannelException is caught first by the handler above; every other
                // IOException, including an error status raised from getInputStream, ends here and
                // null is returned.
                errorMessage = ("HTTP GET failed(" + e.getMessage() + "): ");
            }
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return response;
    }

    private static String convertStreamToString(java.io.InputStream is, int maxLen) {
        // Uses 8192 only as the starting capacity of the StringBuilder.
        return convertStreamToString(is, maxLen, 8192);
    }

    /**
     * Reads the stream line by line and rejoins the lines with "\n". A null stream returns "",
     * while a read failure returns null. When maxLen is greater than 0, reading stops after the
     * line that pushes the count past maxLen. With maxLen 10 and the lines "abcdef" and "ghijkl",
     * the count goes 6, then 12, so the result is "abcdef\nghijkl\n".
     */
    private static String convertStreamToString(java.io.InputStream is, int maxLen,
            int inputlen) {
        if (is == null) {
            return "";
        }

        // InputStreamReader without a charset argument decodes with the platform's default
        // charset.
        BufferedReader reader = new BufferedReader(
                new InputStreamReader(is), 4096);
        // inputlen sets only the initial capacity, and the builder grows past it as needed. The
        // callers in this class pass at least 4095.
        StringBuilder sb = new StringBuilder(inputlen);
        String line = null;
        int size = 0;

        try {
            try {
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                    // The count leaves out the line terminators that readLine strips, so the
                    // returned text is longer than size.
                    size += line.length();
                    if (maxLen > 0 && size > maxLen) {
                        break;
                    }
                }
            } catch (IOException e) {
                // On a read failure null is returned, so callers get null rather than the partial
                // body.
                return null;
            }
        } finally {
            // The stream is closed on every path, including the early null return, even though
            // callers also close it in their own finally blocks.
            try {
                is.close();
            } catch (IOException e) {
            }
        }

        return sb.toString();
    }
}
