/*
 * Streams a file-backed upload body into an HTTP multipart request while the backing
 * SyveRioBufferedInputStream may still be loading. writeTo first pushes what in already holds
 * through in.writeAvailable while more than one buffer is available. It then copies the rest in
 * 8192-byte chunks read from in until in reports end of stream. The length and file accessors
 * delegate to in, while getInputStream opens a separate FileInputStream on the same file.
 */
package fi.bralanor.api.services.http;

import cz.msebera.android.httpclient.entity.mime.content.AbstractContentBody;

import fi.bralanor.api.util.SyveRioBufferedInputStream;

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
public class SyveRioFileBody extends AbstractContentBody{
    private final Logger logger = LoggerFactory.getLogger(SyveRioFileBody.class);
    SyveRioBufferedInputStream in;
    String filename;
    public SyveRioFileBody(SyveRioBufferedInputStream in, 
                        String mimeType, String filename) {
        super(mimeType);
        this.in = in;
        this.filename = filename;
    }
    public SyveRioFileBody(SyveRioBufferedInputStream in, 
                        String filename) {
        this(in, "application/octet-stream", filename);
    }

    public 
    InputStream getInputStream()
        throws IOException 
    {
        // Reads through its own stream on the backing file, not through in.
        return new FileInputStream(in.getFile());
    }

    @Deprecated
    public 
    void writeTo(OutputStream out, int mode)
            throws IOException
    {
        // The mode argument is ignored, so both overloads write the same bytes.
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
                    // Worked case: if in.available() is 3000, len becomes the value in.load()
                    // returns; if that is 5000, it is below 8192, so the loop breaks and the
                    // chunked read below takes over. writeAvailable runs only when a full buffer's
                    // worth is ready.
                    int len = tmp.length;
                    if (in.available() < len)
                        len = (int) in.load();
                    if (len < tmp.length)
                        break;
                    try {
                        // An IOException from here, including a closed channel, is logged
                        // and passed on to the caller.
                        in.writeAvailable(out);
                    } catch (IOException e) {
                        // A failed background flush ends the upload,
                        // the caller is told through the exception.
                        logger.error
                                ("SyveRioFileBody: writeAvailable failed: " + e);
                        throw e;
                    }
                }
                // A count of -1 ends the outer loop; any other count is written as is, so a short
                // read of 100 bytes sends just those 100.
                n = in.read(tmp);
            } catch (ClosedChannelException e) {
                // ClosedChannelException is a subclass of IOException, so its handler has to come
                // before the general one, and it rethrows without flushing.
                logger.error("SyveRioFileBody: Channel closed " + e);
                throw e;
            } catch (IOException e) {
                logger.error("SyveRioFileBody: Exception reading file" + e);
                // Flushes the bytes already written before passing the error on.
                out.flush();
                throw e;
            }

            if (n != -1) {
                try {
                    out.write(tmp, 0, n);
                } catch (ClosedChannelException e) {
                    logger.error("SyveRioFileBody: Channel closed " + e);
                    throw e;
                }
            }
        } while (n != -1);
        try {
            // The final flush pushes out the last partial chunk.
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
        // Reports the name with a leading @, so photo.jpg becomes @photo.jpg.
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
        // Uses the stream's maximum read length, not the amount loaded so far.
        return in.getMaxReadLength();
    }

}
