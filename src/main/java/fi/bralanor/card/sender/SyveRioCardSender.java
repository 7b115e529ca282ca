package fi.bralanor.card.sender;

import fi.bralanor.api.util.SyveRioBufferedInputStream;
import fi.bralanor.card.utils.SoapProcessing;
import fi.bralanor.card.utils.SyveRioReceiverConstants;
import fi.bralanor.commons.SyveRioDigestUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Card side of the card protocol that SyveRioCardReceiver serves: StartSession, GetPhotoStatus
 * and the multipart tar upload with its integrity digest, all on one keep-alive connection.
 * The phone's StartSession credential is checked before anything is sent.
 */
public class SyveRioCardSender {

    private static final Logger logger = LoggerFactory.getLogger(SyveRioCardSender.class);

    private static final String SOAP_PATH = "/api/soap/eyefilm/v1";
    private static final String UPLOAD_PATH = "/api/soap/eyefilm/v1/upload";
    private static final String SOAP_NS = "SyveRio/SOAP/EyeFilmService";
    private static final String CRLF = SyveRioReceiverConstants.CARRIAGE_RETURN_NEW_LINE;
    private static final int READ_TIMEOUT = 120000;

    /** Reply values of GetPhotoStatus: the server's file id and resume offset, or its fault. */
    public static class PhotoInfo {
        public Integer id;
        public long offset;
        public String value;
        public String text;
    }

    private String baseUrl;
    private String uploadKey;
    private String mac;
    private String snonce;

    private Socket socket;
    private InputStream in;
    private OutputStream out;

    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUploadKey(String uploadKey) {
        this.uploadKey = uploadKey == null ? null : uploadKey.toLowerCase(Locale.US);
    }

    /** Any separators (":" or "-") are dropped; the protocol sends 12 hex digits. */
    public void setMac(String mac) {
        this.mac = mac == null ? null : mac.replaceAll("[:-]", "").toLowerCase(Locale.US);
    }

    /**
     * Sends StartSession with a fresh cnonce and keeps the phone's snonce for the later requests.
     *
     * @param reconnect true drops an open connection and starts the session on a new one
     * @return false on a fault, an I/O error, or a credential that does not prove the phone holds
     *         this card's upload key
     */
    public boolean startSession(boolean reconnect) {
        snonce = null;
        if (reconnect) {
            close();
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        String cnonce = SyveRioDigestUtils.md5Hex(random);

        String body = soapRequest("StartSession",
                "<macaddress>" + mac + "</macaddress><cnonce>" + cnonce + "</cnonce>");
        Map<String, String> reply = soapCall("\"urn:StartSession\"", body);
        if (reply == null) {
            return false;
        }
        if (reply.containsKey("Value")) {
            logger.error("StartSession fault {} {}", reply.get("Value"), reply.get("Text"));
            close();
            return false;
        }
        String expected = SyveRioDigestUtils.md5Hex(SyveRioDigestUtils.hexStringToByteArray(mac + cnonce + uploadKey));
        if (!expected.equals(reply.get("credential"))) {
            logger.error("StartSession credential mismatch");
            close();
            return false;
        }
        snonce = reply.get("snonce");
        return snonce != null;
    }

    /**
     * Announces the tar to the phone.
     *
     * @return the file id and resume offset; a fault comes back in value/text with a null id; null
     *         when there is no session or the request failed
     */
    public PhotoInfo photoStatus(String fileName, String signature, long tarFileSize, int flags) {
        if (snonce == null) {
            logger.error("photoStatus without a session");
            return null;
        }
        String credential = SyveRioDigestUtils.md5Hex(SyveRioDigestUtils.hexStringToByteArray(mac + uploadKey + snonce));
        String body = soapRequest("GetPhotoStatus",
                "<credential>" + credential + "</credential>"
                + "<macaddress>" + mac + "</macaddress>"
                + "<filename>" + fileName + "</filename>"
                + "<filesize>" + tarFileSize + "</filesize>"
                + "<filesignature>" + signature + "</filesignature>"
                + "<flags>" + flags + "</flags>");
        Map<String, String> reply = soapCall("\"urn:GetPhotoStatus\"", body);
        if (reply == null) {
            return null;
        }
        PhotoInfo info = new PhotoInfo();
        info.value = reply.get("Value");
        info.text = reply.get("Text");
        try {
            if (info.value == null && reply.get("fileid") != null) {
                info.id = Integer.valueOf(reply.get("fileid"));
                info.offset = reply.get("offset") == null ? 0 : Long.parseLong(reply.get("offset"));
            }
        } catch (NumberFormatException e) {
            logger.error("photoStatus bad reply", e);
            info.id = null;
        }
        if (info.id == null) {
            close();
        }
        return info;
    }

    /**
     * Sends the tar from the stream's position (header, data and padding as the stream yields
     * them), then the integrity digest of the whole tar. The phone closes the connection after
     * its reply, and so does this side.
     *
     * @return the phone's UploadPhotoResponse body, or null when the upload failed
     */
    public String uploadPhoto(SyveRioBufferedInputStream ebis, int serverFileId, String tarFileName,
            long tarFileSize, String signature, int flags) {
        if (snonce == null) {
            logger.error("uploadPhoto without a session");
            return null;
        }
        String boundary = SyveRioDigestUtils.md5Hex(Long.toString(System.nanoTime()));
        String envelope = soapRequest("UploadPhoto",
                "<fileid>" + serverFileId + "</fileid>"
                + "<macaddress>" + mac + "</macaddress>"
                + "<filename>" + tarFileName + "</filename>"
                + "<filesize>" + tarFileSize + "</filesize>"
                + "<filesignature>" + signature + "</filesignature>"
                + "<encryption>none</encryption>"
                + "<flags>" + flags + "</flags>");
        String head = "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"SOAPENVELOPE\"" + CRLF + CRLF
                + envelope + CRLF
                + "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"FILENAME\"; filename=\"" + tarFileName + "\"" + CRLF
                + "Content-Type: application/x-tar" + CRLF + CRLF;
        String digestHead = CRLF + "--" + boundary + CRLF
                + "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"" + CRLF + CRLF;
        String tail = CRLF + "--" + boundary + "--" + CRLF;
        IntegrityDigestBody digestBody = new IntegrityDigestBody(ebis, uploadKey);
        long dataLength = ebis.maxAvailable();
        long contentLength = head.length() + dataLength + digestHead.length() + digestBody.getContentLength() + tail.length();

        String reply = null;
        try {
            StringBuilder request = requestHead(UPLOAD_PATH, contentLength);
            request.append("Content-Type: multipart/form-data; boundary=").append(boundary).append(CRLF);
            request.append(CRLF).append(head);
            out.write(request.toString().getBytes("ISO-8859-1"));
            long sent = 0;
            while (ebis.load() > 0) {
                sent += ebis.writeAvailable(out);
            }
            if (sent != dataLength) {
                throw new IOException("tar stream gave " + sent + " of " + dataLength + " bytes");
            }
            out.write(digestHead.getBytes("ISO-8859-1"));
            digestBody.writeTo(out);
            out.write(tail.getBytes("ISO-8859-1"));
            out.flush();
            reply = readResponse();
        } catch (IOException e) {
            logger.error("uploadPhoto IOException", e);
        } finally {
            close();
        }
        return reply;
    }

    /**
     * @return the text of the reply's "success" element ("true" or "false"), or null
     */
    public String parseUploadResponse(String response) {
        if (response == null) {
            return null;
        }
        Map<String, String> reply = parseSoap(response);
        return reply == null ? null : reply.get("success");
    }

    private String soapRequest(String action, String fields) {
        return SyveRioReceiverConstants.XML_DOC
                + "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<SOAP-ENV:Body><" + action + " xmlns=\"" + SOAP_NS + "\">" + fields + "</" + action + ">"
                + "</SOAP-ENV:Body></SOAP-ENV:Envelope>";
    }

    /**
     * Posts a SOAP request on the session's connection and parses the reply; null on failure.
     */
    private Map<String, String> soapCall(String soapAction, String body) {
        try {
            byte[] bytes = body.getBytes("UTF-8");
            StringBuilder request = requestHead(SOAP_PATH, bytes.length);
            request.append("SOAPAction: ").append(soapAction).append(CRLF);
            request.append("Content-Type: text/xml; charset=\"utf-8\"").append(CRLF);
            request.append(CRLF);
            out.write(request.toString().getBytes("ISO-8859-1"));
            out.write(bytes);
            out.flush();
            String reply = readResponse();
            Map<String, String> values = reply == null ? null : parseSoap(reply);
            if (values == null) {
                close();
            }
            return values;
        } catch (IOException e) {
            logger.error("SOAP request " + soapAction + " failed", e);
            close();
            return null;
        }
    }

    /**
     * Request line and common headers; opens the connection if none is open.
     */
    private StringBuilder requestHead(String path, long contentLength) throws IOException {
        URL url = new URL(baseUrl);
        int port = url.getPort() == -1 ? SyveRioReceiverConstants.SYVERIO_RECEIVER_PORT : url.getPort();
        if (socket == null) {
            socket = new Socket();
            socket.connect(new InetSocketAddress(url.getHost(), port), READ_TIMEOUT);
            socket.setSoTimeout(READ_TIMEOUT);
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
        }
        StringBuilder request = new StringBuilder();
        request.append("POST ").append(path).append(" HTTP/1.1").append(CRLF);
        request.append("Host: ").append(url.getHost()).append(':').append(port).append(CRLF);
        request.append("User-Agent: SyveRioCardSender").append(CRLF);
        request.append("Connection: Keep-Alive").append(CRLF);
        request.append(SyveRioReceiverConstants.CONTENT_LENGTH).append(": ").append(contentLength).append(CRLF);
        return request;
    }

    /**
     * Reads one HTTP response; returns its body for a 200 reply, else null.
     */
    private String readResponse() throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b == -1) {
                throw new IOException("connection closed before the response headers");
            }
            head.write(b);
            matched = (b == "\r\n\r\n".charAt(matched)) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        String[] lines = head.toString("ISO-8859-1").split(CRLF);
        int length = 0;
        for (int i = 1; i < lines.length; i++) {
            String[] header = lines[i].split(":", 2);
            if (header.length == 2 && header[0].trim().equalsIgnoreCase(SyveRioReceiverConstants.CONTENT_LENGTH)) {
                length = Integer.parseInt(header[1].trim());
            }
        }
        byte[] body = new byte[length];
        int read = 0;
        while (read < length) {
            int n = in.read(body, read, length - read);
            if (n == -1) {
                throw new IOException("connection closed in the response body");
            }
            read += n;
        }
        String[] status = lines[0].split(" ");
        if (status.length < 2 || !"200".equals(status[1])) {
            logger.error("Receiver replied " + lines[0]);
            return null;
        }
        return new String(body, "UTF-8");
    }

    /**
     * Element name to trimmed text; null when the body is not well-formed.
     */
    private Map<String, String> parseSoap(String body) {
        final Map<String, String> values = new HashMap<String, String>();
        boolean parsed = new SoapProcessing().parseBodyAsSoapXml(body, new SoapProcessing.SoapXmlTagParser() {
            @Override
            public void parse(String currentTag, String tagValue) {
                values.put(currentTag, tagValue.trim());
            }
        });
        return parsed ? values : null;
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.error("close IOException", e);
            }
        }
        socket = null;
        in = null;
        out = null;
    }
}
