package com.syverio.android.mobi.camera.flashair.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utils {

	/**
	 * Sends a GET to the card's command.cgi and returns the reply body as text.
	 * A status other than 2xx is thrown as an IOException.
	 */
	public static String accessToFlashAir(String url) throws IOException {
		HttpURLConnection ucon = (HttpURLConnection) new URL(url).openConnection();
		ucon.setConnectTimeout(15000);
		ucon.setReadTimeout(30000);
		try {
			int rc = ucon.getResponseCode();
			if (rc / 100 != 2) {
				throw new IOException("HTTP " + rc + " for " + url);
			}
			InputStream is = ucon.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = is.read(buffer)) != -1) {
				bos.write(buffer, 0, n);
			}
			is.close();
			return bos.toString("UTF-8");
		} finally {
			ucon.disconnect();
		}
	}
}
