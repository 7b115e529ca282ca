package fi.bralanor.commons.utils;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Streams an HTTP response into the write end of a pipe.
 */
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
				// Errors are swallowed, but finally still closes os, so the reader sees end of
				// stream instead of blocking.
				x.printStackTrace();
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
