/*
 * Wraps blocking HTTP work over one shared OkHttp client: reachability checks, a JSON send, file
 * downloads to disk and fetching a small text body. Every request method opens its own
 * HttpURLConnection through OkUrlFactory on the static okClient, sets a user agent from
 * SyveRioAndroid plus fixed headers and timeouts, and connects. It then judges success by the
 * status class (code/100 == 2) and, for some calls, by the X-Eye-Fi or X-Eye-Fi-Content-Length
 * response headers. The download methods write the body to the destination file before reading the
 * status, and delete the file when the length check fails. Most failures come back as return
 * values (false, -1, null or HttpResult fields) rather than exceptions.
 */
package com.syverio.android.mobi.utils;

import android.util.Log;

import com.syverio.android.mobi.SyveRioAndroid;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.nio.channels.ClosedChannelException;
import java.util.List;
import java.util.Map;

/**
 * Easy-to-use HTTP helper built on OkHttp's HttpURLConnection.
 */
public class HTTPHelper {

	private static final String TAG = "HTTPHelper";
	public static final String httpProtocolKey = "http.protocol.version";
	public static final String httpUserAgentKey = "http.useragent";
	public static final String httpSocketTimeoutKey = "http.socket.timeout";
	
	/**
	 * One client is shared by every call in this class, so all requests draw on the same
	 * connection pool.
	 */
	public static final OkHttpClient okClient = new OkHttpClient();
	static {
		// Set once when the class loads, so the properties are in place before any method here
		// opens a connection.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", "20");
	}
	
	/*
	 * Run cleanup
	 */
	public synchronized void cleanup() {
		
	}
	
	/**
	 * Returns true as soon as a plain TCP connect to the API host succeeds. Only if that step
	 * throws does it fall back to an HTTP request to sourceUrl, which counts only with a 2xx
	 * status plus an X-Eye-Fi header.
	 */
	public static boolean circPing(String sourceUrl) {
		HttpURLConnection ucon = null;
		boolean rc = false;
		long start = SyveRioAndroidUtils.perfStart();
		
		try {
			URL api = new URL(SyveRioAndroidUtils.apiHost("https://api.cloudservice.example"));
			InetAddress address = InetAddress.getByName(api.getHost());
			if(address != null)
			{
				// A URL without an explicit port reports -1, so an https address with no port
				// falls back to its default, 443.
				int port = api.getPort() == -1 ? api.getDefaultPort() : api.getPort();
				SocketAddress socketAddress = new InetSocketAddress(address, port);
				// Create and connect the socket
				Socket socket = new Socket();
				// Waits at most 10 seconds; a timeout throws and drops through to the HTTP
				// fallback below.
				socket.connect(socketAddress, 10*1000);
				socket.close();
				
				String s = "MHPing(sock) " + (System.currentTimeMillis() - start) + "ms";
				rc = true;
				return rc;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// Restarts the timer so the second timing covers only the HTTP attempt.
		start = SyveRioAndroidUtils.perfStart();
		try {
			URL url = new URL(sourceUrl);
			ucon = new OkUrlFactory(okClient).open(url);
			// No body is read; only the status line and headers are inspected.
			ucon.setDoInput(false);
			ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
			ucon.setConnectTimeout(30000);
			ucon.setReadTimeout(10000);
			ucon.setRequestProperty("Accept", "*/*");
			ucon.setRequestProperty("Http-version", "HTTP/1.1");
			ucon.setRequestProperty("Cache-Control", "no-transform");
			ucon.connect();
			int response = ucon.getResponseCode();
			String msg = ucon.getResponseMessage();
			String s = "MHPing(" + response + "): " + msg + " " + (System.currentTimeMillis() - start) + "ms";
			// Integer division groups statuses by class: 204/100 is 2 and passes, while 304/100 is
			// 3 and fails.
			if(response/100 == 2) {
				if(ucon.getHeaderFields().containsKey("X-Eye-Fi"))
					return true;
			}

		} catch (IOException ex) {
			// Failure in this path leaves rc false, which is returned below.
			Log.e(TAG, "MHPing exception: " + ex.getMessage());
		} finally {
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		return rc;
	}
	
	
	
	/**
	 * Sends the json and reports whether the server answered with a 2xx status.
	 */
	public boolean sendJson(String srcUrl, byte[] data) {
		HttpURLConnection ucon = null;
		InputStream is = null;
		int rc = -1;
		
		try
		{
			try
			{
				URL url = new URL(srcUrl);
				ucon = new OkUrlFactory(okClient).open(url);
				
				ucon.setDoInput(true);
				ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
				ucon.setConnectTimeout(30000);
				ucon.setReadTimeout(20000);
				ucon.setRequestProperty("Accept", "application/json");
				ucon.setRequestProperty("Http-version", "HTTP/1.1");
				ucon.setRequestProperty("Cache-Control", "no-transform");
				ucon.setRequestProperty("Content-Type", "application/json");
				ucon.setRequestMethod("GET");

				// With a null array no body is written and the request goes out with headers only.
				if(data!=null) {
					ucon.setDoOutput(true);
					// Fixed-length mode sends an exact Content-Length of data.length and streams
					// the bytes instead of buffering them.
					ucon.setFixedLengthStreamingMode(data.length);
					OutputStream os = ucon.getOutputStream();
					os.write(data);
					os.flush();
					os.close();
				}
				ucon.connect();
				
				// The exception is swallowed so that the status code is still read for error
				// responses, letting a 404 yield false through rc rather than through the
				// IOException clause.
				try {
					is=ucon.getInputStream();
				} catch(FileNotFoundException ffe) {
				}
				rc = ucon.getResponseCode();
			}
			catch (ProtocolException e) {
				// ProtocolException is a subclass of IOException, so this clause must come before
				// the general one; it surfaces as an unchecked IllegalArgumentException instead of
				// false.
				e.printStackTrace();
				// should never happen
				throw new IllegalArgumentException("wtf");
			}
			catch (IOException e) {
				return false;
			}
			
			return ((rc/100) == 2);
		}
		finally
		{
			if(is!=null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
			if(ucon!=null) {
				ucon.disconnect();
			}
		}
	}
	
	
	/**
	 * Builds a description of each of the connection's http response headers.
	 */
	public static void dumpHeaders(HttpURLConnection ucon, String s) {
		Map<String, List<String>> e = ucon.getHeaderFields();

		StringBuilder sb = new StringBuilder(100);

		String t = "Noof headers " + e.size();
		for (Map.Entry<String, List<String>> entry : e.entrySet()) {
			List<String> values = entry.getValue();
			String key = entry.getKey();
			// The builder is reused for every header, so it is emptied before each entry; a header
			// with values a and b becomes "Key=<name>, value='a' 'b' ".
			sb.setLength(0);
			sb.append("Key=");
			sb.append(key);
			sb.append(", value=");
			for (String value : values) {
				sb.append("'");
				sb.append(value);
				sb.append("' ");
			}
			sb.toString();
		}
	}
	
	/**
	 * Returns the HTTP status, -1 when the URL is malformed or the transfer throws before the
	 * status is read, or 500 when a 2xx download fails the length check. The caller's buffer sets
	 * the read chunk size.
	 */
	public static int getFile(String sourceUrl, File dest, byte[] buffer) {
		HttpURLConnection ucon = null;
		InputStream is = null;
		int rc = -1;
		BufferedOutputStream os = null;
		
		try
		{
			URL url;
			try {
				url = new URL(sourceUrl);
			} catch (MalformedURLException e1) {
				Log.e(TAG, "Malformed URL: " + sourceUrl);
				return rc;
			}
			
			try
			{
				ucon = new OkUrlFactory(okClient).open(url);
				
				ucon.setDoInput(true);
				ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
				ucon.setConnectTimeout(45000);
				ucon.setReadTimeout(180000);
				ucon.setRequestProperty("Accept", "*/*");
				ucon.setRequestProperty("Http-version", "HTTP/1.1");
				ucon.setRequestProperty("Cache-Control", "no-transform");
				ucon.setRequestProperty("connection", "Keep-Alive");
				ucon.connect();

				
				// Refers to the same path as dest and is used to measure and delete the written
				// file.
				File f = new File(dest.getAbsolutePath());

				is=new BufferedInputStream(ucon.getInputStream(), 16*1024);
				os=new BufferedOutputStream(new FileOutputStream(dest), 16*1024);
				    

		        int len;
		        
		        
		        while ((len = is.read(buffer)) != -1) {
		            os.write(buffer, 0, len);
		        }
		        // The output is flushed and closed before f.length() is checked below, so the
		        // measured size includes every byte written.
		        os.flush();
		        try {
		            os.close();
		            os=null;
		        } catch (IOException e) {
		        }
		        try {
		            is.close();
		            is=null;
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
				
				// The status is read only after the body has been consumed; if getInputStream or
				// FileOutputStream throws, this line is never reached and rc stays -1.
				rc = ucon.getResponseCode();
				if(rc/100 == 2) {
					// a missing header counts as success, an empty one as failure
					String hL = ucon.getHeaderField("X-Eye-Fi-Content-Length");
					if(hL!=null) {
						if(hL.length()>0) {
							try {
								// For example, a header of "1024" with a 1000-byte file fails the
								// comparison, deletes the file and reports 500. A value of "0" or
								// "-5" takes the length-error branch, and "abc" throws
								// NumberFormatException, which the Throwable clause catches.
								long cl = Long.parseLong(hL);
								if(cl>0) {
									if(f.length()!=cl) {
										Log.e(TAG, "Expected length mismatch: " + f.length() + " != " + cl);
										f.delete();
										rc=500;
									}
								}
								else {
									Log.e(TAG, "Expected length error: " + cl);
									f.delete();
									rc=500;
								}
							}
							catch (Throwable e) {
								e.printStackTrace();
								f.delete();
								Log.e(TAG, "Download failed, couldn't get syverio header");
								rc=500;
							}
						}
						else {
							Log.e(TAG, "Download failed, couldn't get syverio header");
							f.delete();
							rc=500;
						}
					}
				}
				else {
					Log.e(TAG, "Http connect error: " + rc);
				}
			}
			catch (FileNotFoundException e) {
				// missing source or destination; not logged
			}
			catch (IOException e) {
				Log.e(TAG, "I/O exception");
			}
			
		}
		finally
		{
			if(is!=null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null) {
				try {
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return rc;
		
	}
	
	
	
	

	/**
	 * Carries the outcome of performGetFile: the HTTP status plus a separate download error code,
	 * where 0 means no error was detected.
	 */
	public static class HttpResult {
		
		public final static int DOWNERROR_LENGTH_MISMATCH = 1;
		public final static int DOWNERROR_EXCEPTION = 2;
		public final static int DOWNERROR_HEADER_MISSING = 3;
		public int httpResponseCode;//status code
		public long size ; //calculated file size
		public int downloadError = 0; //flag to detect if download was not successful
		
		public HttpResult(int code, int error, long size_) {
			super();
			this.httpResponseCode = code;
			this.downloadError = error;
			this.size = size_;
		}

		
		
	}
	
	/**
	 * Follows the same steps as getFile, but a failed length check keeps the real HTTP status (for
	 * example 200) in httpResponseCode and reports the problem through downloadError. The caller
	 * must check both fields.
	 */
	public static HttpResult performGetFile(String sourceUrl, File dest, byte[] buffer) {
		HttpURLConnection ucon = null;
		InputStream is = null;
		// Starts with status -1 and no error, which is what a malformed URL or an early exception
		// returns.
		HttpResult res = new HttpResult(-1, 0, 0);
		BufferedOutputStream os = null;
		
		try
		{
			URL url;
			try {
				url = new URL(sourceUrl);
			} catch (MalformedURLException e1) {
				Log.e(TAG, "Malformed URL: " + sourceUrl);
				
				return res;
			}
			
			try
			{
				ucon = new OkUrlFactory(okClient).open(url);
				
				ucon.setDoInput(true);
				ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
				ucon.setConnectTimeout(45000);
				ucon.setReadTimeout(180000);
				ucon.setRequestProperty("Accept", "*/*");
				ucon.setRequestProperty("Http-version", "HTTP/1.1");
				ucon.setRequestProperty("Cache-Control", "no-transform");
				ucon.setRequestProperty("connection", "Keep-Alive");
				ucon.connect();

				
				File f = new File(dest.getAbsolutePath());

				is=new BufferedInputStream(ucon.getInputStream(), 16*1024);
				os=new BufferedOutputStream(new FileOutputStream(dest), 16*1024);
				    

		        int len;
		        
		        
		        while ((len = is.read(buffer)) != -1) {
		            os.write(buffer, 0, len);
		        }
		        os.flush();
		        try {
		            os.close();
		            os=null;
		        } catch (IOException e) {
		        }
		        try {
		            is.close();
		            is=null;
		        } catch (IOException e) {
		            e.printStackTrace();
		        }
				
		        res.httpResponseCode = ucon.getResponseCode();
		        // size is assigned only on the failure branches below; on success it keeps the 0
		        // set by the constructor.
		        res.downloadError = 0;
		        
				if(res.httpResponseCode/100 == 2) //2XX should return success
				{
					//find the eye-fi header; a missing header counts as success, an empty one as failure
					String hL = ucon.getHeaderField("X-Eye-Fi-Content-Length");
					if(hL!=null) {
						if(hL.length()>0) {
							try {
								long cl = Long.parseLong(hL);
								if(cl>0) {
									
									if(f.length()!=cl) {
										Log.e(TAG, "Expected length mismatch: " + f.length() + " != " + cl);
										f.delete();
										res.downloadError = HttpResult.DOWNERROR_LENGTH_MISMATCH;
										res.size = f.length();
									}
								}
								else {
									Log.e(TAG, "Expected length error: " + cl);
									f.delete();
									res.downloadError = HttpResult.DOWNERROR_LENGTH_MISMATCH;
									res.size = 0;
								}
							}
							catch (Throwable e) {
								e.printStackTrace();
								res.downloadError = HttpResult.DOWNERROR_EXCEPTION;
								res.size = 0;
								f.delete();
								
							}
						}
						else {
							// An empty header value maps to HEADER_MISSING, while an absent header
							// leaves downloadError at 0.
							res.downloadError = HttpResult.DOWNERROR_HEADER_MISSING;
							Log.e(TAG, "Download failed, couldn't get syverio header");
							f.delete();
						}
					}
				}
				else {
					Log.e(TAG, "Http connect error: " + res.httpResponseCode);
				}
			}
			catch (FileNotFoundException e) {
				// missing source or destination; not logged
			}
			catch (IOException e) {
				Log.e(TAG, "I/O exception");
				
			}
			
		}
		finally
		{
			if(is!=null) {
				try {
					is.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(os!=null) {
				try {
					os.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return res;
		
	}
	
	
	/**
	 * Allocates a fresh 8 KB read buffer on each call; the 16 KB buffered streams wrap around it.
	 */
	public static int getFile(String sourceUrl, File dest) {
		byte[] buffer = new byte[8*1024];
		return getFile(sourceUrl, dest, buffer); 
		
	}

	/**
	 * Accepts only 200; other 2xx codes such as 201 or 204 return false, unlike the code/100
	 * checks elsewhere in this class.
	 */
	public boolean isSuccessful(int statusCode) {
		if(statusCode == HttpURLConnection.HTTP_OK)
			return true;
		return false;
	}
		
	/*	
	* Issue a GET for the url. Returns true on a 2xx response carrying the Eye-Fi header.
	*/	
	public static boolean get(String sourceUrl) {
		HttpURLConnection ucon = null;
		boolean rc = false;
		
		try
		{
			ucon = new OkUrlFactory(okClient).open(new URL(sourceUrl));
			// Only status and headers are used; the body is not read.
			ucon.setDoInput(false);
			ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
			ucon.setConnectTimeout(30000);
			ucon.setReadTimeout(60000);
			ucon.setRequestProperty("Accept", "*/*");
			ucon.setRequestProperty("Http-version", "HTTP/1.1");
			ucon.setRequestProperty("Cache-Control", "no-transform");
			// Asks the server to close the connection after this response.
			ucon.setRequestProperty("Connection", "close");
			ucon.connect();
			int response = ucon.getResponseCode();
			String msg = ucon.getResponseMessage();
			String s = "HTTP GET(" + response + "): " + msg;
			
			//we need the status code and the eye-fi header
			if(response>=200 && response<=299) {
				if(ucon.getHeaderFields().containsKey("X-Eye-Fi"))
					return true;
			}

		} catch (IOException ex) {
			String s = "HTTP GET failed(" + ex.getMessage() + "): ";
		} finally {
			if (ucon != null) {
				ucon.disconnect();
			}
		}
		// rc is never set to true, so every path except the header match returns false.
		return rc;
	}
	
	/**
	 * Returns the body text of a 2xx response, read up to about 25000 characters, or null on any
	 * failure or non-2xx status.
	 */
	public static String getFileAsString(String sourceUrl) {
		HttpURLConnection ucon = null;
		InputStream is = null;
		// Starting at 500 means a failed getResponseCode gives 500/100 = 5, so no body is read and
		// null is returned.
		int rc = 500;
		String response = null;
		String TAG = "getFileAsString";
		
		try
		{
			ucon = new OkUrlFactory(okClient).open(new URL(sourceUrl));
			ucon.setDoInput(true);
			ucon.setRequestProperty("User-Agent", SyveRioAndroid.determineUserAgentHeader());
			ucon.setConnectTimeout(30000);
			ucon.setReadTimeout(60000);
			ucon.setRequestProperty("Content-Type", "application/octet-stream");
			ucon.setRequestProperty("Accept", "*/*");
			ucon.setRequestProperty("Http-version", "HTTP/1.1");
			ucon.setRequestProperty("Cache-Control", "no-transform");
			ucon.setRequestProperty("Connection", "close");
			
			ucon.connect();
			is = ucon.getInputStream();
			
			try {
				rc = ucon.getResponseCode();
			}
			catch (IOException e) {
				Log.e(TAG, "Unable to get response code");
			}
				
			if(rc/100 == 2) {
				// The limit is counted in characters of line content, not in bytes.
				response = convertStreamToString(is, 25000);
			}
		} catch (ClosedChannelException ce) {
		} catch (IllegalArgumentException e) {
			Log.e(TAG, "illegal arg");
		} catch (IOException ex) {
			String s = "HTTP GET failed(" + ex.getMessage() + "): ";
		} finally {
			
			if(is!=null) {
				try {
					is.close();
				}
				catch (IOException e) {
				}
			}
			if(ucon!=null) {
				try {
					ucon.disconnect();
				}
				catch (Throwable t) {
					Log.e(TAG, "Disconnect failed: " + t.getMessage());
				}

			}
		}
		return response;
	}
	
    /**
     * Reads line by line with the platform default charset and re-adds a newline after each line.
     * A max of zero or less means no limit.
     */
    private static String convertStreamToString(InputStream is, int max) {
    	if(is==null)
    		return "";
    	
		BufferedReader reader = new BufferedReader(new InputStreamReader(is), 1024);
		StringBuilder sb = new StringBuilder(1024);
	    String line = null;
	    try {
	    	int tot = 0;
	        while ((line = reader.readLine()) != null) {
	            sb.append(line).append("\n");
	            tot += line.length();
	            // The check runs after the line is appended, so the text can exceed max by up to
	            // one line. With max 25000 and 10000-character lines, it stops after the third
	            // line at 30000 characters plus 3 newlines.
	            if(max>0 && tot > max)
	            	break;
	        }
	    } catch (IOException e) {
	    	// On a read error the partial text is dropped and null is returned. A
	    	// null stream returns "". The stream is always closed here.
	    	return null;
	    	
	    } finally {
	        try {
	            is.close();
	        } catch (IOException e) {
	        }
	    }
	    return sb.toString();
	}
	
}
