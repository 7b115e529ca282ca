package fi.bralanor.api.services.http;

import cz.msebera.android.httpclient.entity.mime.content.AbstractContentBody;

import fi.bralanor.api.util.DigestBufferedInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * FileBody file which can send parts of itself if stream is not
 * fully loaded (yet).
 */
public class DigestFileBody extends AbstractContentBody{
    /**
     * The buffer is 8192 bytes, so bulk writes below need at least that much ready.
     */
    private final Logger logger = LoggerFactory.getLogger(SyveRioFileBody.class);
    DigestBufferedInputStream in;
    String filename;
    public DigestFileBody(DigestBufferedInputStream in,
                        String mimeType, String filename) {
        super(mimeType);
        this.in = in;
        this.filename = filename;
    }
    public DigestFileBody(DigestBufferedInputStream in,
                        String filename) {
        this(in, "application/octet-stream", filename);
    }

    /**
     * This opens a new stream on the backing file on every call, separate from the position of in.
     * The caller must close it.
     */
    public
    InputStream getInputStream()
        throws IOException
    {
        return new FileInputStream(in.getFile());
    }

    @Deprecated
    public
    void writeTo(OutputStream out, int mode)
            throws IOException
    {
        writeTo(out); // We always send binary file, no base64 coding.
    }
    public
    void writeTo(OutputStream out)
            throws IOException
    {

        byte[] tmp = new byte[8192];
        if ( out == null )
            throw new IllegalArgumentException
                    ( "OutputStream is null" );

        int n       = 0;
        do {
            try {

                // Run loop to allow background flushing to run when body is large
                while (in.maxAvailable() > tmp.length) {
                    // writeAvailable is used only while a full 8192-byte chunk is ready. A shorter
                    // load breaks out to the plain read loop below.
                    int len = tmp.length;
                    if (in.available() < len)
                        len = (int) in.load();
                    if (len < tmp.length)
                        break;
                    try {
                        // Any IOException here, a closed channel included, is logged and
                        // passed on to the caller.
                        in.writeAvailable(out);
                    } catch (IOException e) {
                        // A failed background flush ends the upload with an error,
                        // so the caller does not see a truncated body as complete.
                        logger.error
                                ("SyveRioFileBody: writeAvailable failed: " + e);
                        throw e;
                    }
                }
                // ClosedChannelException is an IOException, so its catch must stay first. It
                // rethrows without flushing, while other read errors flush out before rethrowing.
                n = in.read(tmp);
            } catch (ClosedChannelException e) {
                logger.error("SyveRioFileBody: Channel closed " + e);
                throw e;
            } catch (IOException e) {
                logger.error("SyveRioFileBody: Exception reading file" + e);
                out.flush();
                throw e;
            }

            if (n != -1) {
                try {
                    // n is 0 to 8192 here; -1 ends the loop and skips this write.
                    out.write(tmp, 0, n);
                } catch (ClosedChannelException e) {
                    logger.error("SyveRioFileBody: Channel closed " + e);
                    throw e;
                }
            }
        } while (n != -1);
        try {
            out.flush();
        } catch (ClosedChannelException e) {
            logger.error("SyveRioFileBody: Channel closed " + e);
            throw e;
        }

    }

    public
    String getTransferEncoding()
    {
        return "binary";
    }

    public
    String getCharset()
    {
        return null;
    }

    public
    String getFilename()
    {
        // An "@" is prefixed, e.g. "photo.jpg" becomes "@photo.jpg".
        return "@" + filename;
    }

    public
    File getFile()
    {
        return in.getFile();
    }

    public
    long getContentLength()
    {
        // The length comes from the stream's read limit, not from the file size on disk.
        return in.getMaxReadLength();
    }

}
