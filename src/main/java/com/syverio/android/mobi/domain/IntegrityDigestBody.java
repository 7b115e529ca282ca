/*
 * Provides a multipart content body whose bytes are a hex digest string. writeTo takes the digest
 * object held by the buffered input stream, adds the upload key decoded from hex, and writes the
 * resulting hex text. The other overrides describe the part: 8bit transfer encoding, the given
 * charset or the platform default, a fixed length of 32 and no filename.
 */
package com.syverio.android.mobi.domain;

import cz.msebera.android.httpclient.entity.mime.content.AbstractContentBody;

import fi.bralanor.api.util.SyveRioBufferedInputStream;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.FileMessageDigest;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class IntegrityDigestBody extends AbstractContentBody {

    /**
     * The source of the digest object. It is package-private and is not read as body content.
     */
    SyveRioBufferedInputStream in; 
     private final Charset charset;
	 /**
	  * A hex string, decoded to bytes only inside writeTo.
	  */
	 private String uploadKey=null;
    
    public IntegrityDigestBody(final SyveRioBufferedInputStream in, final String uploadKey, final String mimeType, final Charset charset) {
        super(mimeType);
        this.in=in;        
        // A null charset falls back to the platform default.
        this.charset = charset != null ? charset : Charset.defaultCharset();
        this.uploadKey=uploadKey;
    }

    public IntegrityDigestBody(final SyveRioBufferedInputStream in, final String uploadKey, final Charset charset) {
        // The MIME type defaults to text/xml.
        this(in, uploadKey, "text/xml", charset);
    }
    
    public IntegrityDigestBody(SyveRioBufferedInputStream in, final String uploadKey) {
        this(in, uploadKey,"text/xml", null);
    }
    
    @Deprecated
    public void writeTo(final OutputStream out, final int mode) throws IOException {
        // The mode argument is ignored.
        writeTo(out);
    }
    @Override
	public void writeTo(final OutputStream out) throws IOException {
        if (out == null) {
            throw new IllegalArgumentException("OutputStream is null");
        }
        
		FileMessageDigest digest=this.in.getDigest();            
        // The decoded key bytes are fed into the stream's digest before its hex value is read.
        byte [] hex = SyveRioDigestUtils.hexStringToByteArray(this.uploadKey);
        digest.update(hex);
        String digestHex=digest.getDigestHex();

        String s = "Write digest(" + digestHex.length()+ "): " + digestHex;                    		
		// getBytes uses the platform default charset rather than this.charset; for ASCII hex
		// digits, common charsets give the same bytes.
		out.write(digestHex.getBytes()); 
        out.flush();              
    }
	

    /* (non-Javadoc)
	 * @see cz.msebera.android.httpclient.entity.mime.content.ContentBody#getTransferEncoding()
	 */
    @Override
	public String getTransferEncoding() {
        return "8bit";
    }
    
    /* (non-Javadoc)
	 * @see cz.msebera.android.httpclient.entity.mime.content.ContentBody#getCharset()
	 */
    @Override
	public String getCharset() {
        return this.charset.name();
    }

    /* (non-Javadoc)
	 * @see cz.msebera.android.httpclient.entity.mime.content.ContentBody#getContentLength()
	 */
    @Override
	public long getContentLength() {
        // Fixed at 32, which matches a 32-character hex string for a 128-bit digest. The length of
        // the string actually written is not checked.
        return 32;
    }

    /* (non-Javadoc)
	 * @see cz.msebera.android.httpclient.entity.mime.content.ContentBody#getFilename()
	 */
    @Override
	public String getFilename() {
        // A null filename means no filename is declared for this part.
        return null;
    }
}
