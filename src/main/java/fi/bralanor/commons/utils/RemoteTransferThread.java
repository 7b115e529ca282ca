/*
 * Streams an HTTP response body into the write end of a pipe on its own thread. run opens the URL
 * and copies the body in 64 KiB chunks to a buffered AutoCloseOutputStream over pfd; the finally
 * block then flushes and closes both streams. On failure the pipe is closed with the exception
 * text instead, and os is cleared so that the finally block leaves it alone.
 */
package fi.bralanor.commons.utils;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RemoteTransferThread extends Thread {

	ParcelFileDescriptor pfd;
	OutputStream os;
	String urlStr;
	
	public RemoteTransferThread(ParcelFileDescriptor pfd, String url) {
		this.pfd = pfd;
		os = new BufferedOutputStream(
			    new ParcelFileDescriptor.AutoCloseOutputStream(pfd),64*1024);
		urlStr = url;
	}
	
	@Override
	public void run() {
		byte[] b = new byte[64*1024];
		
		InputStream is = null;
		try {
			try {
				int n;
				is = new BufferedInputStream(((HttpURLConnection) new URL(urlStr).openConnection()).getInputStream(),64*1024);
				while ((n = is.read(b)) > 0) {
					os.write(b, 0, n);
				}
			} catch (Exception x) {
				// Errors close the pipe with an error, so the reader does not take partial data
				// as a complete stream and does not block.
				x.printStackTrace();
				try { pfd.closeWithError(String.valueOf(x)); } catch (Exception e) {}
				os = null;
			}
		} finally {
			if (os != null) {
				try { 
					os.flush();
					os.close(); 
				} catch (Exception x) {}
			}
			if (is != null) {
				try { is.close(); } catch (Exception x) {}
			}
		}
	}
}
