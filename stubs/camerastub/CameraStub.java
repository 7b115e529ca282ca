/*
 * Stands in for a Wi-Fi camera (a device, which can't be had here): a small HTTP/1.1 server on
 * 127.0.0.1, on a free port (its own, since cameras take request paths such as "//DCIM/..."
 * that com.sun.net.httpserver refuses), that serves the media of one folder through a camera brand's own API.
 * The folder holds one directory per camera folder (e.g. 100OLYMP/P1010001.JPG); the subclasses
 * answer in the format that the app's camera code for that brand parses.
 * Point the app at it with the brand's setting (key in the "syverio" preferences, read by
 * com.syverio.android.mobi.camera.CameraNames.urlBase), e.g. camera_url_olympus = stub.url().
 */
package camerastub;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class CameraStub {

    /** One request; the answer is written to out, then the connection closes. */
    public static class Exchange {
        public final String method, path, query;
        final byte[] body;
        final OutputStream out;

        Exchange(String method, String path, String query, byte[] body, OutputStream out) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.out = out;
        }
    }

    protected final File folder;
    private ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    protected CameraStub(File folder) {
        this.folder = folder;
    }

    public CameraStub start() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> serve(s));
                } catch (IOException e) {
                    // closed
                }
            }
        }, getClass().getSimpleName());
        t.setDaemon(true);
        t.start();
        return this;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    public void stop() throws IOException {
        server.close();
        pool.shutdownNow();
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] req = readLine(in).split(" ");
            int len = 0;
            for (String h = readLine(in); h.length() > 0; h = readLine(in)) {
                if (h.toLowerCase(Locale.US).startsWith("content-length:")) len = Integer.parseInt(h.substring(15).trim());
            }
            byte[] body = new byte[len];
            new DataInputStream(in).readFully(body);
            int q = req[1].indexOf('?');
            String path = URLDecoder.decode(q < 0 ? req[1] : req[1].substring(0, q), StandardCharsets.UTF_8);
            Exchange ex = new Exchange(req[0], path, q < 0 ? null : req[1].substring(q + 1), body, s.getOutputStream());
            try {
                answer(ex, ex.path, ex.query);
            } catch (RuntimeException e) {
                send(ex, 500, "text/plain", String.valueOf(e));
            }
        } catch (IOException | RuntimeException e) {
            // connection dropped or not HTTP
        }
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c == -1) throw new IOException("closed");
            if (c != '\r') sb.append((char) c);
        }
        return sb.toString();
    }

    /** The camera folders (sub-directories of the folder), by name. */
    protected List<File> dirs() {
        List<File> dirs = new ArrayList<>();
        File[] all = folder.listFiles();
        if (all != null) {
            for (File d : all) {
                if (d.isDirectory()) dirs.add(d);
            }
        }
        dirs.sort(null);
        return dirs;
    }

    /** The media files of one camera folder, by name. */
    protected List<File> files(File dir) {
        List<File> files = new ArrayList<>();
        File[] all = dir.listFiles();
        if (all != null) {
            for (File f : all) {
                if (f.isFile()) files.add(f);
            }
        }
        files.sort(null);
        return files;
    }

    /** All media files, folder by folder. */
    protected List<File> allFiles() {
        List<File> all = new ArrayList<>();
        for (File d : dirs()) all.addAll(files(d));
        return all;
    }

    /** The file named by the last two segments of path (camera folder, file name), or null. */
    protected File media(String path) {
        List<String> seg = new ArrayList<>();
        for (String s : path.split("/")) {
            if (s.length() > 0) seg.add(s);
        }
        if (seg.size() < 2 || seg.contains("..")) return null;
        File f = new File(new File(folder, seg.get(seg.size() - 2)), seg.get(seg.size() - 1));
        return f.isFile() ? f : null;
    }

    /** Answers one request; path is decoded, query raw (may be null). */
    protected abstract void answer(Exchange ex, String path, String query) throws IOException;

    protected void send(Exchange ex, int code, String type, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        head(ex, code, type, data.length);
        ex.out.write(data);
        ex.out.flush();
    }

    protected void sendFile(Exchange ex, File f) throws IOException {
        if (f == null) {
            send(ex, 404, "text/plain", "Not Found");
            return;
        }
        head(ex, 200, "application/octet-stream", f.length());
        Files.copy(f.toPath(), ex.out);
        ex.out.flush();
    }

    private static void head(Exchange ex, int code, String type, long length) throws IOException {
        String h = "HTTP/1.1 " + code + (code == 200 ? " OK" : " Error") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + length + "\r\nConnection: close\r\n\r\n";
        ex.out.write(h.getBytes(StandardCharsets.US_ASCII));
    }

    protected static String body(Exchange ex) {
        return new String(ex.body, StandardCharsets.UTF_8);
    }

    /** Value of a query parameter (the app sends some unencoded), or null. */
    protected static String param(String query, String name) {
        if (query == null) return null;
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(name)) {
                try {
                    return URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8);
                } catch (IllegalArgumentException e) {
                    return kv.substring(eq + 1);
                }
            }
        }
        return null;
    }

    protected static boolean isVideo(File f) {
        String n = f.getName().toUpperCase();
        return Arrays.asList("MP4", "MOV", "AVI", "MTS").contains(n.substring(n.lastIndexOf('.') + 1));
    }

    /** One "dir,name,size,attr,date,time" listing line; date and time packed as in FAT. */
    protected static String fatLine(String dir, File f, long size, int attr) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(f.lastModified());
        int date = ((c.get(Calendar.YEAR) - 1980) << 9) | ((c.get(Calendar.MONTH) + 1) << 5) | c.get(Calendar.DAY_OF_MONTH);
        int time = (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
        return dir + "," + f.getName() + "," + size + "," + attr + "," + date + "," + time + "\r\n";
    }

    protected static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
