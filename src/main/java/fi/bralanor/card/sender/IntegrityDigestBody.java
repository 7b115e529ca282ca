/*
 * Supplies a fixed-length multipart body part whose content is a hex digest. writeTo takes the
 * digest object held by the wrapped input stream, feeds it the upload key decoded from hex, and
 * writes the resulting hex string to the output. The part is declared 8-bit with no file name, its
 * charset defaults to the platform one, and its length is reported as a constant.
 */
package fi.bralanor.card.sender;

import fi.bralanor.api.util.SyveRioBufferedInputStream;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.FileMessageDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.content.AbstractContentBody;

public class IntegrityDigestBody extends AbstractContentBody {

    SyveRioBufferedInputStream in;

    private final Charset charset;

    private final String uploadKey;

    public IntegrityDigestBody(SyveRioBufferedInputStream in, String uploadKey, final String mimeType, final Charset charset) {
        super(mimeType);
        this.in = in;
        // A null charset falls back to the platform default, so getCharset never calls name() on
        // null.
        this.charset = charset != null ? charset : Charset.defaultCharset();
        this.uploadKey = uploadKey;
    }

    public IntegrityDigestBody(SyveRioBufferedInputStream in, String uploadKey, final Charset charset) {
        this(in, uploadKey, "text/xml", charset);
    }

    public IntegrityDigestBody(SyveRioBufferedInputStream in, String uploadKey) {
        this(in, uploadKey, "text/xml", null);
    }

    @Deprecated
    public void writeTo(final OutputStream out, int mode) throws IOException {
        this.writeTo(out);
    }

    public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }

        FileMessageDigest digest = in.getDigest();
        byte[] hex = SyveRioDigestUtils.hexStringToByteArray(uploadKey);
        digest.update(hex);
        String integrityDigest = digest.getDigestHex();
        out.write(integrityDigest.getBytes());
        out.flush();
    }

    public String getTransferEncoding() {
        return MIME.ENC_8BIT;
    }

    public String getCharset() {
        return charset.name();
    }

    public long getContentLength() {
        // Fixed at 32, so the hex string written by writeTo must be 32 characters long for the
        // declared length to match.
        return 32;
    }

    public String getFilename() {
        return null;
    }

	
}
