/*
 * Copies an AndroidFile's contents into the write end of a pipe on a separate thread, in 64 KiB
 * chunks, through a buffered AutoCloseOutputStream over pfd. If reading or writing fails, the pipe
 * is closed with the exception text so the reader sees an error.
 */
package fi.bralanor.commons.utils;

import android.os.ParcelFileDescriptor;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class TransferThread extends Thread {

	ParcelFileDescriptor pfd;
	OutputStream os;
	AndroidFile file;
	
	public TransferThread(ParcelFileDescriptor pfd, AndroidFile file) {
		this.pfd = pfd;
		os = new BufferedOutputStream(
			    new ParcelFileDescriptor.AutoCloseOutputStream(pfd),64*1024);
		this.file = file;
	}
	
	@Override
	public void run() {
		byte[] b = new byte[64*1024];
		
		InputStream is = null;
		try {
			try {
				int n;
				is = new BufferedInputStream(file.openInputStream(),64*1024);
				while ((n = is.read(b)) > 0) {
					os.write(b, 0, n);
				}
			} catch (Exception x) {
				x.printStackTrace();
				try { pfd.closeWithError(String.valueOf(x)); } catch (Exception e) {}
			}
		} finally {
			// os is not cleared on error, so flush and close still run after closeWithError; the
			// separate try blocks let close run even when flush throws.
			if (os != null) {
				try { 
					os.flush();
				} catch (Exception x) {}
				try {
					os.close(); 
				} catch (Exception x) {}
			}
			if (is != null) {
				try { is.close(); } catch (Exception x) {}
			}
		}
	}
}
