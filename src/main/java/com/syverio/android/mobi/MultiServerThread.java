/*
 * Serves one card connection handed over by a master server thread. run() reads socket data in 8
 * KB chunks and feeds each chunk to a SyveRioCardReceiver, which calls back into this object for
 * keys, transfer mode, output and spool files, upload bookkeeping, duplicate checks and firmware.
 * When a file arrives, takeMediaDelivery drops known signatures, places the file in default
 * storage or a document tree, fixes its timestamp from EXIF or video metadata, adds GPS data and
 * queues a persisted MediaJob. That job later runs postProcessMedia, which adds the item to the
 * media library, builds thumbnails, triggers media scans and records a server upload. Progress
 * goes out as local RECEIVER_SERVICE_STATUS broadcasts, and the static fileLocker serialises the
 * choice of unique file names across threads.
 */
package com.syverio.android.mobi;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.provider.DocumentFile;
import android.util.Log;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.Params;
import com.birbit.android.jobqueue.RetryConstraint;
import com.syverio.android.mobi.dao.IDeviceDao;
import com.syverio.android.mobi.dao.IFirmwareDao;
import com.syverio.android.mobi.dao.IWifiDao;
import com.syverio.android.mobi.dao.sql.SqlDeviceDao;
import com.syverio.android.mobi.dao.sql.SqlFirmwareDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlWifiDao;
import com.syverio.android.mobi.domain.Device;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.Firmware;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.utils.AndroidFileUtils;
import com.syverio.android.mobi.utils.AspectRatioUtils;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.GpsInfo;
import com.syverio.android.mobi.utils.ImageUtils;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.card.receiver.SyveRioCardReceiver;
import fi.bralanor.card.receiver.FirmwareInfo;
import fi.bralanor.card.receiver.ISyveRioCardConfigProvider;
import fi.bralanor.card.receiver.ISyveRioCardConnection;
import fi.bralanor.card.receiver.ISyveRioCardDuplicateThreadResponder;
import fi.bralanor.card.receiver.ISyveRioCardMediaRecipient;
import fi.bralanor.card.receiver.ISyveRioCardUploadDao;
import fi.bralanor.card.receiver.ISyveRioFirmwareDownload;
import fi.bralanor.card.utils.SyveRioReceiverConstants;
import fi.bralanor.commons.domain.SyverioCard;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsMediaInfo;
import fi.bralanor.commons.utils.CommonsUtils;
import fi.bralanor.commons.utils.CommonsVideoUtils;
import fi.bralanor.commons.utils.ExifData;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.GeoTag;
import fi.bralanor.commons.utils.ProviderFile;
import fi.bralanor.commons.utils.VideoInfo;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

import wseemann.media.FFmpegMediaMetadataRetriever;

/**
 * There is one instance per accepted socket, and it is both the worker thread and every callback
 * target that getSyveRioCardProtocol wires into the receiver.
 */
public class MultiServerThread extends Thread implements ISyveRioCardConfigProvider, ISyveRioCardConnection,
		ISyveRioCardDuplicateThreadResponder, ISyveRioCardMediaRecipient, ISyveRioCardUploadDao, ISyveRioFirmwareDownload
{
	/**
	 * writeSidecar prints these in a fixed order: file header, EXIF header, the GPS elements, EXIF
	 * footer, then file footer.
	 */
	public static final String XMP_FILE_FOOTER = "</rdf:RDF>\n</x:xmpmeta>\n<?xpacket end='r'?>\n";
	public static final String XMP_FILE_HEADER = "<?xpacket begin='<feff>' id='W5M0MpCehiHzreSzNTczkc9d'?>\n<x:xmpmeta xmlns:x='adobe:ns:meta/' x:xmptk='Syverio Mobi 1.0'>\n<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>\n";
	public static final String XMP_EXIF_HEADER = "<rdf:Description rdf:about=''\n xmlns:exif='http://ns.adobe.com/exif/1.0/'>\n";
	public static final String XMP_EXIF_FOOTER = "</rdf:Description>\n";
	private String TAG = "MultiServerThread";
	/**
	 * Guards threadCount, which is shared by all instances; setPosition reads and increments it as
	 * one step.
	 */
	private static final Object threadCountLock = new Object();
	private static Integer threadCount = 0;
	/**
	 * Counts postProcessMedia runs; on the 11th run the count exceeds 10, a CHECK_CACHE_SIZE
	 * broadcast goes out and the count resets to 0.
	 */
	private static int noofReceived = 0;	
	
	/**
	 * Cleared by shouldStop and forceCleanup; run checks it after each chunk and in its outer
	 * loop.
	 */
	private boolean shouldRun = true;
	/**
	 * Created lazily on the first received chunk and set back to null when run ends, so rxState
	 * and getThreadSignature report 0 and null outside that window.
	 */
	private SyveRioCardReceiver syveRioCardProtocol;
	private Socket socket = null;
	private Handler mHandler = null;
	/**
	 * Copied into the receiver when it is created, so it must be set before the first data
	 * arrives.
	 */
	private int mUploadId = 0;
	/**
	 * Taken again from the global counter on every received chunk, so a larger value marks a
	 * thread that received data more recently.
	 */
	private int threadPosition;
	private final int threadId;
	/**
	 * Resolved once at construction; it supplies the temp and spool directories used by the
	 * output-file callbacks.
	 */
	SyveRioStorage estor = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
	/**
	 * Set by getUploadKey on every key request; it is null when the MAC is unknown.
	 */
	public Device lastDevice = null;
	/**
	 * Time of the last access-denied message sent to the handler, used to allow at most one
	 * message per 60 seconds.
	 */
	private long lastReport = 0;
	public MasterServerThread masterThread;
	/**
	 * Makes onFinishUpload report only its first call for this thread.
	 */
	private boolean finished;

	/**
	 * TAG gets the id appended, so thread id 3 logs as "MultiServerThread[3]:"; the thread also
	 * takes a position at construction.
	 */
	public MultiServerThread(Socket socket, int threadId, MasterServerThread mt) {
		super("MultiServerThread");
		this.socket = socket;
		this.threadId = threadId;
		TAG += "[" + threadId + "]:";
		masterThread = mt;
		setPosition();
	}
	
	/**
	 * The handler receives message what=1 with the access-denied text; with no handler set, that
	 * notice is skipped.
	 */
	public void setHandler(Handler h) {
		mHandler = h;
	}
	
	public void setUploadId(int uploadId) {
		mUploadId = uploadId;
	}

	public int getUploadId() {
		return mUploadId;
	}
	
	/**
	 * Cooperative only: it takes effect after the current blocking read returns or times out.
	 */
	public void shouldStop() {
		shouldRun = false;
	}
	
	
	public final int rxState() {
		return syveRioCardProtocol != null ? syveRioCardProtocol.rxState() : 0;
	}
	  
	private void setPosition() {
		synchronized( threadCountLock) {
			threadPosition = threadCount;
			++threadCount;
		}
	}
	
	public int getThreadPosition() {
		return threadPosition;
	}
	
	public String getThreadSignature() {
		return syveRioCardProtocol != null ? syveRioCardProtocol.getFileSignature() : null;
	}
	
	public int getThreadId() {
		return threadId;
	}

	/**
	 * Closing the socket makes a read blocked in run fail with an IOException, which sends run
	 * into its cleanup path and deregisters it from the master thread.
	 */
	public void forceCleanup() {
		shouldRun = false;
		if(syveRioCardProtocol != null) {
			syveRioCardProtocol.finish();
		}
		try {
			if(socket != null)
				socket.close();
		} catch (IOException e) {
			Log.e(TAG, "Exception closing socket: " + e.getMessage());
		}
	}

	/**
	 * Builds a new receiver on each call, with this object as every callback, and copies mUploadId
	 * and threadId as they are at that moment.
	 */
	public SyveRioCardReceiver getSyveRioCardProtocol() {	  
		SyveRioCardReceiver protocol = new SyveRioCardReceiver();
		protocol.setCardConfigProvider(this);
		protocol.setCardUploadDao(this);
		protocol.setCardMediaRecipient(this);
		protocol.setCardConnection(this);
		protocol.setUploadId(mUploadId);
		protocol.setDuplicateThreadResponder(this);
		protocol.setFirmwareDownload(this);
		protocol.setThreadId(threadId);
		return protocol;
	}
	
	/**
	 * Created at the start of run and also handed to the receiver through getOutputStream; it is
	 * null before run starts.
	 */
	DataOutputStream outWriter;
	   
	@Override
	public void run(){
		// If the output stream cannot be opened, the socket is closed and the thread deregisters
		// without reading anything.
		try {
			outWriter = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
		} catch (IOException ioe) {
			try {
				socket.close();
			} catch (IOException se) {
				Log.e(TAG, "socket close failed");
			}
			masterThread.removeThread(this);
			return;
		}
	   
		try {
			// The 35 s timeout applies until the first data arrives; after that it becomes 90 s,
			// and setProcessingTime can raise it to one hour. An expired timeout throws an
			// IOException that ends reading. The linger setting makes close wait up to 20 s for
			// unsent data.
			socket.setSoTimeout(35000);
			socket.setTcpNoDelay(true);
			socket.setSoLinger(true, 20);
		} catch (SocketException se) {
			se.printStackTrace();
		}
		DataInputStream socketData;
		try {
			socketData = new DataInputStream(socket.getInputStream());
		} catch (IOException ioe) {
			try {
				outWriter.close();
			} catch (IOException e) {
				Log.e(TAG, "Unable to close: " + e.getMessage());
			}
			try {
				socket.close();
			} catch (IOException se) {
				Log.e(TAG, "socket close failed");
			}
			masterThread.removeThread(this);
			return;
		}
		// One buffer is reused for every read, and the receiver is told how many bytes of it are
		// valid through inSize.
		byte[] cardData = new byte[8192];
		try
		{
			// shouldRun is cleared after the inner loop ends, so this outer loop body runs at most
			// once.
			while(!interrupted() && shouldRun) {
				int inSize;
				// Keep reading until the card closes the connection or the upload ends
				while((inSize = socketData.read(cardData)) != -1) {
					// Re-stamps this thread as the most recently active.
					setPosition();
					
					// The receiver is built only once the card sends something, and the read
					// timeout is relaxed from 35 s to 90 s at that point.
					if(syveRioCardProtocol == null) {
						
						try {
							socket.setSoTimeout(90000);
						}
						catch(SocketException e) {
							
						}
						
						syveRioCardProtocol = getSyveRioCardProtocol();
						syveRioCardProtocol.initialize();
					}
					// A null result ends the session, an empty string means there is nothing to
					// answer, and any other text is the response for the card.
					String socketOut = syveRioCardProtocol.processRawReceivedData(cardData, inSize);
					
					if (socketOut == null) {
						syveRioCardProtocol.cleanup();
						break;
					}
					// Each response is flushed immediately so the card gets it before sending
					// more; the receiver's cleanup runs after each reply.
					if(!(socketOut.equals(""))) {
						outWriter.writeBytes(socketOut);
						outWriter.flush();
						syveRioCardProtocol.cleanup();
					}
					// A receiver upload state of 128 or -1 stops reading even if the socket is
					// still open.
					if(syveRioCardProtocol.getUploadState() == 128 || syveRioCardProtocol.getUploadState() == -1) {
						break;
					}
					if(!shouldRun)
						break;
				}
				shouldRun = false;
			}
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		// Clears any pending interrupt so that wait(5000) below does not throw at once.
		interrupted();
		try {
			socketData.close();
		} catch (IOException ioe) {
		}
		try {
			// After the final flush, the thread waits up to 5 s, unless notified, before closing
			// the streams and the socket.
			outWriter.flush();
			try {
				synchronized(this) {
					wait(5000);
				}
			} catch (InterruptedException e) {
				
			}
		} catch (IOException ioe) {
			Log.e(TAG, "Unable to flush: " + ioe.getMessage());
		}
		try {
			outWriter.close();
		} catch (IOException ioe) {
			Log.e(TAG, "Unable to close: " + ioe.getMessage());
		}
		try {
			socket.close();
		} catch (IOException se) {
			Log.e(TAG, "socket close failed");
		}
		// Receiver state is released after the socket is closed; nulling it makes rxState report 0
		// from then on.
		if(syveRioCardProtocol != null) {
			syveRioCardProtocol.cleanup();
			syveRioCardProtocol.finish();
			syveRioCardProtocol = null;
		}
		
		// Deregistration comes last, after every resource of this connection is closed.
		masterThread.removeThread(this);
		
		Log.i(TAG, "Exiting");
	}

	/**
	 * Looks the device up by MAC and records it in lastDevice. An unknown device gets null. A
	 * known device gets the card's key from the media library only when ConnectivityTask reports
	 * no card connection and the library has that card; otherwise the preset string is returned.
	 */
	@Override
	public String getUploadKey(String mac) {
		String uploadKey = "00000000000000000000000000000000";

		IDeviceDao deviceDao = new SqlDeviceDao();
		deviceDao.initialize(SyveRioAndroid.mContext);
		Device dev = deviceDao.getDevice(mac);
		deviceDao.close();
		lastDevice  = dev;

		if(dev != null) {
			if(!ConnectivityTask.isSyverioCardConnected(SyveRioAndroid.mContext)) {
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
				SyverioCard card = mediaLib.getCard(mac);
				if(card != null) {
					uploadKey = card.getUploadKey();
				}
			}
		}
		else {
			uploadKey = null;
		}
		return uploadKey;
	}

	@Override
	public Integer getTransferMode(String mac) {
		int tm = 0x02;  // Upload mode
		if(SyveRioAndroid.receiveVideoFiles) {
			tm |= 0x20;  // Video files
		}
		if(SyveRioAndroid.receiveRawFiles) {
			tm |= 0x200;  // Raw files
		}

		return tm;
	}

	/**
	 * Always reports timestamp 0.
	 */
	@Override
	public Long getTransferModeTimestamp(String macaddress) {
		return 0L;
	}

	/**
	 * Opens and closes its own DAO for each lookup; it returns null when no device matches the
	 * MAC.
	 */
	public Device getDevice(String mac) {
		IDeviceDao deviceDao = null;

		deviceDao = new SqlDeviceDao();
		deviceDao.initialize(SyveRioAndroid.mContext);
		Device dev = deviceDao.getDevice(mac);
		deviceDao.close();
		
		return dev;
		
	}

	/**
	 * Only job sizes above 90 change anything, raising the read timeout to one hour; smaller jobs
	 * keep the current timeout.
	 */
	@Override
	public void setProcessingTime(long jobSize) {
		if(jobSize > 90) {
			try {
				socket.setSoTimeout(60 * 60 * 1000);
			} catch (SocketException e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Reacts only to the not-authorized status while a card connection is reported. With
	 * lastReport at 100000, a call at 150000 is dropped and one at 160001 sends. lastReport
	 * advances only when a handler exists, and older queued what=1 messages are removed so only
	 * the newest is pending.
	 */
	@Override
	public void onErrorFromStartSession(int status)
	{
		// 1001: access denied or invalid key
		if(status == SyveRioReceiverConstants.ERROR_SESSION_NOT_AUTHORIZED && ConnectivityTask.isSyverioCardConnected(SyveRioAndroid.mContext)) {
			long curTime = System.currentTimeMillis();
			if(lastReport + 60000 < curTime) {
				if(mHandler != null) {
					lastReport = curTime;
					Log.e(TAG, "Eye-Fi card access denied or invalid key");
					String errMsg = SyveRioAndroid.mContext.getString(R.string.accessDeniedInvalidKeyDetails);
					Message msg = mHandler.obtainMessage(1, errMsg);
					mHandler.removeMessages(1);
					mHandler.sendMessage(msg);
				}
			}
		}
	}
	
	@Override
	public void credentialMismatch(String mac) {
		Log.e(TAG, "Eye-Fi Card credential mismatch - removing card from wifi config list");

		IWifiDao wifiDao = new SqlWifiDao();
		wifiDao.initialize(SyveRioAndroid.mContext);
		boolean rc = wifiDao.delNetworkByBSSID(mac);
		if(!rc) {
			Log.e(TAG, "Delete of network not found: " + mac);
		}
		wifiDao.close();
	}
	
	@Override
	public final boolean spaceAvailable(long tarfilesize) {
		if(SyveRioAndroid.isSdcardMounted()) {
			if(SyveRioAndroidUtils.isStorageSpaceAvailable(50 * 1024 * 1024) == 0)
				return false;
		}

		return true;

	}

	@Override
	public final SyveRioCardUpload getUpload(String fileSignature)
	{
		return masterThread.getUpload(fileSignature);
	}
	
	
	@Override
	public final boolean addUpload(SyveRioCardUpload upload)
	{
		return masterThread.addUpload(upload);
	}
	
	
	@Override
	public final void updateUpload(SyveRioCardUpload upload)
	{
		masterThread.updateUpload(upload);
	}

	
	/**
	 * Writes only when sidecars are enabled and both coordinate strings exist, and only for names
	 * with an extension. "/x/clip.mp4" gets "/x/clip.xmp", replacing any old sidecar. The
	 * timestamp is formatted without a zone on the formatter, so it prints in the default zone
	 * with its offset; "kk" gives hours 1 to 24. Write errors are logged and swallowed.
	 */
	private static void writeSidecar(final String TAG, GpsInfo gpsInfo, File file) {
			
		if(SyveRioAndroid.xmpSidecarEnabled) {
			String lat = gpsInfo.getLatDegreesMinutes();
			String lng = gpsInfo.getLngDegreesMinutes();
			if(lat != null && lng != null) {
				String outputXmpPath = null;
				outputXmpPath = file.getAbsolutePath();
				String fileName = file.getName();
				int extOffset = fileName.lastIndexOf('.');
				if(extOffset != -1) {
					try {
						outputXmpPath = outputXmpPath.substring(0, outputXmpPath.lastIndexOf('.'));
						outputXmpPath += ".xmp";
						File xmpFile = new File(outputXmpPath);
						if(xmpFile.exists())
							xmpFile.delete();
						PrintWriter xmp = new PrintWriter(xmpFile);
						xmp.print(XMP_FILE_HEADER);
						xmp.print(XMP_EXIF_HEADER);
						xmp.print("\t<exif:GPSLatitude>" + lat + "</exif:GPSLatitude>\n");
						xmp.print("\t<exif:GPSLongitude>" + lng + "</exif:GPSLongitude>\n");
						if(gpsInfo.time != 0) {
							SimpleDateFormat formatter = new SimpleDateFormat("kk:mm:ssZ", Locale.US);
							Calendar cal = Calendar.getInstance();
							cal.setTimeZone(TimeZone.getTimeZone("GMT"));
							cal.setTimeInMillis(gpsInfo.time);
							String timestamp = formatter.format(cal.getTime());
					
							xmp.print("\t<exif:GPSTimeStamp>" + timestamp + "</exif:GPSTimeStamp>\n");
						}
						xmp.print("\t<exif:GPSProcessingMethod>ASCII</exif:GPSProcessingMethod>\n");
						xmp.print(XMP_EXIF_FOOTER);
						xmp.print(XMP_FILE_FOOTER);
						xmp.flush();
						xmp.close();
					} catch (IOException e) {
						Log.e(TAG, "xmp sidecar write failed");
					} catch (Exception e) {
						Log.e(TAG, "error writing xmp file: " + e.getMessage());
					}
				}
			}
			else {
				Log.e(TAG, "lat/lng unavailable");
			}
		}
	}

	/**
	 * The boolean from setLastModified is not checked, so true means only that no exception was
	 * thrown.
	 */
	public static boolean writeLastModified(File destFile, long newLastModified) {
		try {
			destFile.setLastModified(newLastModified);
			return true;
		}
		catch(SecurityException e) {
			Log.e("writeLastModified", "Security exception");			
		}
		catch(IllegalArgumentException e) {
			Log.e("writeLastModified", "IllegalArgumentException");			
		}
		return false;
	}
	
	/**
	 * The unique name is chosen under fileLocker so two threads cannot claim the same one. Future
	 * modification times are clamped to now. The finally block deletes the source whether or not
	 * the move succeeded.
	 */
	public static boolean moveToMainStorage(final String TAG, File sourceMediaFile, int mediaType) {
		File mediaFile;
		String finalMediaFilePath;
		try {
			finalMediaFilePath = SyveRioMediaInfo.getOutputFilePath(mediaType, 0);
			synchronized(fileLocker) {
				mediaFile = CommonsMediaInfo.getUniqueOutputFile(finalMediaFilePath, sourceMediaFile.getName());
			}
			if(!SyveRioAndroidUtils.moveFile(sourceMediaFile, mediaFile)) {
				Log.e(TAG, "Unable to rename file");
				return false;
			}
			else {
				if(mediaFile.lastModified() > System.currentTimeMillis()) {
					long dateModified = System.currentTimeMillis();
					writeLastModified(mediaFile, dateModified);
				}

				return true;
			}
		}
		finally {
			sourceMediaFile.delete();
		}
	}
	
	/**
	 * Shared lock for choosing unique output names in moveToMainStorage and
	 * getOutputFileForUpload.
	 */
	public final static Object fileLocker = new Object();
	
	/**
	 * Adds the default zone's offset at that instant; in a UTC+2 zone this adds 7,200,000 ms.
	 * convertLocalToGMT below subtracts it.
	 */
	public static long convertGMTToLocalTime(long GMTDate) {
		TimeZone tz = TimeZone.getDefault();
		return GMTDate + tz.getOffset(GMTDate);		
	}

	public static long convertLocalToGMT(long localDate) {
		TimeZone tz = TimeZone.getDefault();
		return localDate - tz.getOffset(localDate);		
	}

	/**
	 * The destination signature is computed with the same 256 KiB argument as the incoming one so
	 * the two can be compared. Failing that, the same name with the same non-zero length also
	 * counts as a duplicate, so two empty files never match. Any exception gives false.
	 */
	protected static boolean isDuplicate(String TAG, String mediaFileSignature, File sourceFile, AndroidFile destFile) {
		boolean dupFile = false;
		try {
			String destSig = MediaFileInfo.computeFileSignature(destFile, 256 * 1024);
			
			if(destSig.equals(mediaFileSignature)) {
				return true;
			}
			else {
				if(sourceFile.getName().equals(destFile.getName()) && sourceFile.length() == destFile.length()) {
					if(sourceFile.length() > 0) {
						dupFile = true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return dupFile;
	}
	
	/**
	 * On Lollipop and later with non-default storage, the file is copied into the document tree,
	 * and the spool file is not deleted here; a same-name duplicate there returns null. Otherwise
	 * the file is moved into the output directory. Any failure returns null.
	 */
	public static AndroidFile moveToStorage(Context context, final String TAG, String sourcePath, String mediaFileSignature, int mediaType) {
		AndroidFile retFile = null;
		
		File sourceMediaFile = new File(sourcePath);
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SyveRioStorage.getInstance(SyveRioAndroid.mContext).usingDefaultStorage()) {
			DocumentFile dirDf = SyveRioMediaInfo.getOutputFilePathV5(mediaType, 0);

			if(dirDf == null) {
				Log.e(TAG, "Unable to get v5 directory path");
			}
			else {
				DocumentFile destV5 = CommonsMediaInfo.findFile(dirDf, sourceMediaFile.getName());
				if(destV5 != null) {
					AndroidFile af = ProviderFile.getInstance(SyveRioAndroid.mContext, destV5);
					if(af != null && isDuplicate(TAG, mediaFileSignature, sourceMediaFile, af)) {
						Log.i(TAG, "Duplicate item, don't overwrite: " + sourceMediaFile.getName());
						return null;
					}
				}
				DocumentFile mediaFile = CommonsMediaInfo.getUniqueOutputFile(dirDf,  sourceMediaFile.getName());
				if(mediaFile != null) {
					boolean rc = AndroidFileUtils.copyFile(context, sourceMediaFile, mediaFile);
					if(!rc) {
						Log.e(TAG, "Copy to v5 storage failed: " + mediaFile.getUri().toString());
					}
					else {
						retFile = ProviderFile.getInstance(SyveRioAndroid.mContext, mediaFile); 
					}
				}
			}
		}
		else {		
			String finalMediaFilePath;
			File mediaFile;
			finalMediaFilePath = SyveRioMediaInfo.getOutputFilePath(mediaType, 0);

			mediaFile = CommonsMediaInfo.getUniqueOutputFile(finalMediaFilePath, sourceMediaFile.getName());
			Log.i(TAG, "finalMediaFilePath = " + mediaFile.getAbsolutePath());

			if(!SyveRioAndroidUtils.moveFile(sourceMediaFile, mediaFile)) {
				Log.e(TAG, "Unable to rename file");
			}
			else {
				retFile = new AndroidFile(mediaFile.getAbsolutePath());
			}
		}
		
		return retFile;
	}

	/**
	 * Returns true for a stored or duplicate file and false when the move, the copy or the
	 * directory lookup fails. Only the success path queues a MediaJob.
	 */
	private static boolean sendToDesktop(final String TAG, SyveRioCardUpload deviceUpload, File sourceMediaFile, int mediaType, GeoTag geoTag, String mediaFileSignature) {
		String finalMediaFilePath;
		File mediaFile;
		File destFile = null;
		DocumentFile destV5 = null;
		
		String fileName = sourceMediaFile.getName();
		
		Context context = SyveRioAndroid.mContext;
		
		// In the document-tree path a duplicate deletes the spool file and counts as success.
		// Otherwise a unique document is reserved, but all metadata edits below still act on the
		// local spool file, which is copied at the end.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !SyveRioStorage.getInstance(SyveRioAndroid.mContext).usingDefaultStorage()) {
			DocumentFile dirDf = SyveRioMediaInfo.getOutputFilePathV5(mediaType, 0);

			if(dirDf == null) {
				Log.e(TAG, "Unable to get v5 directory path");
				return false;
			}
			destV5 = CommonsMediaInfo.findFile(dirDf, sourceMediaFile.getName());
			if(destV5 != null) {
				AndroidFile af = ProviderFile.getInstance(SyveRioAndroid.mContext, destV5);
				if(af != null && isDuplicate(TAG, mediaFileSignature, sourceMediaFile, af)) {
					Log.i(TAG, "Duplicate item: " + sourceMediaFile.getName());
					sourceMediaFile.delete();
					return true;
				}
			}
			destV5 = CommonsMediaInfo.getUniqueOutputFile(dirDf,  sourceMediaFile.getName());			
			destFile = sourceMediaFile;
			mediaFile = sourceMediaFile;
		}
		else {
			// In the default path the file is first moved into its final directory, and both
			// variables then point at the moved file.
			finalMediaFilePath = SyveRioMediaInfo.getOutputFilePath(mediaType, 0);
			Log.i(TAG, "finalMediaFilePath = " + finalMediaFilePath);

			destFile = CommonsMediaInfo.findFile(finalMediaFilePath, sourceMediaFile.getName());

			if(destFile != null) {
				AndroidFile af = new AndroidFile(destFile.getAbsolutePath());
				if(isDuplicate(TAG, mediaFileSignature, sourceMediaFile, af)) {
					Log.i(TAG, "Duplicate file: " + sourceMediaFile.getName());
					sourceMediaFile.delete();
					return true;
				}
			}

			mediaFile = CommonsMediaInfo.getUniqueOutputFile(finalMediaFilePath, fileName);
			if(!SyveRioAndroidUtils.moveFile(sourceMediaFile, mediaFile)) {
				Log.e(TAG, "Unable to rename file");
				return false;
			}
			else {
				destFile = mediaFile;
				sourceMediaFile = mediaFile;
			}
		}

		// A modification time more than 2 hours (7,200,000 ms) ahead is reset to now and written
		// back.
		long modTime = destFile.lastModified();			

		if(modTime > System.currentTimeMillis() + 7200000) {			// more than two hours in the future
			modTime = System.currentTimeMillis();
			writeLastModified(mediaFile, modTime);
		}
		
		// localTime is a local-clock value in millis; it ends up as MediaInfo.date.
		long localTime = convertGMTToLocalTime(modTime);
		
		// Job priority is 50 for JPEG, 30 for RAW and 10 for everything else.
		int jobPriority = 10;
		
		if(mediaType == CommonsMediaInfo.MEDIA_TYPE_JPEG) {			// photo
			jobPriority = 50;
			// The EXIF time is treated as local-clock millis and used only if its year is after
			// 1985. The file time gets the zone offset removed, so 12:00 EXIF in UTC+2 becomes a
			// file time of 10:00 UTC.
			long exifTime = ExifUtils.getDateTakenMillis(mediaFile.getAbsolutePath());
			Calendar cal = Calendar.getInstance();		
			cal.setTimeZone(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(exifTime);
			cal.setTimeZone(TimeZone.getDefault());
			if(cal.get(Calendar.YEAR) > 1985) {
				localTime = exifTime;
				writeLastModified(mediaFile, exifTime - TimeZone.getDefault().getOffset(exifTime));
			}
			else {
				Log.e(TAG, "Exif date too early (" + cal.get(Calendar.YEAR) + "), not using it.");
			}
			SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));				
			Log.i(TAG, "EXIF date: " + formatter.format(cal.getTime()) + "(" + localTime + ")");
			
		}
		else if(mediaType == CommonsMediaInfo.MEDIA_TYPE_RAW) {		// RAW
			// DateTimeOriginal comes from ExifData first, then from the extractor; the year-1985
			// check is done in GMT here.
			jobPriority = 30;
			ExifData exifHelper = new ExifData();
			String exifTime = exifHelper.getDateTimeOriginal(mediaFile.getAbsolutePath());
			if(exifTime == null) {
				ExifInfo info = ExifUtils.createExifFromExtractor(mediaFile.getAbsolutePath());
				if(info != null)
					exifTime = info.getDateTimeOriginal();
			}
			if(exifTime != null) {
				long exifLongTime = ExifUtils.convertDateTime(exifTime);
				Calendar cal = Calendar.getInstance();		
				cal.setTimeZone(TimeZone.getTimeZone("GMT"));
				cal.setTimeInMillis(exifLongTime);
				if(cal.get(Calendar.YEAR) > 1985) {
					localTime = exifLongTime;
					writeLastModified(mediaFile, convertLocalToGMT(localTime));
				}
				SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
				Log.i(TAG, "EXIF date: " + formatter.format(cal.getTime()) + "(" + localTime + ")");
			}
			
		}
		else if(mediaType == CommonsMediaInfo.MEDIA_TYPE_VIDEO) {		// video
			// The container's "date" tag is tried against two patterns, and the first that parses
			// wins. The parsed instant becomes the file time and is shifted to local for
			// localTime.
			FFmpegMediaMetadataRetriever mmr = null;
			try {
				mmr = new FFmpegMediaMetadataRetriever();
				mmr.setDataSource(mediaFile.getAbsolutePath());
				String date = mmr.extractMetadata("date");
				
				if(date != null) {
					SimpleDateFormat[] formats  = { new SimpleDateFormat("yyyyMMdd'T'HHmmss.SSS'Z'", Locale.US), new SimpleDateFormat("yyyy MM dd", Locale.US) };
					Date result = null;
					for(SimpleDateFormat sdf: formats) {
						try {
							 result = sdf.parse(date);
							 if(result != null)
								 break;
						} catch(Exception e) {
							
						} 
					}
					if(result != null) {
						writeLastModified(mediaFile, result.getTime());
						localTime = convertGMTToLocalTime(result.getTime());
					}
					else {
						Log.e(TAG, "No date in video found");
					}
				}
				else {
					Log.e(TAG, "No date in video found");
				}
			}
			catch(Throwable e) {
				Log.e(TAG, "Video metadata decode failed: " + e.getMessage());
				e.printStackTrace();
			}
			finally {
				if(mmr != null)
					mmr.release();
			}
		}
		
		// localTime is clamped to the current local clock, so a future date becomes now.
		long curTime = System.currentTimeMillis() + TimeZone.getDefault().getOffset(System.currentTimeMillis());
		if(localTime > curTime)
			localTime = curTime;
		
		Calendar cal = Calendar.getInstance();
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));
		SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy '@' h:mm:ss a z", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));				
		cal.setTimeInMillis(localTime);
		String d = formatter.format(cal.getTime());
		
		GpsInfo gpsInfo = null;
		// Phone GPS is looked up only when the file has no usable geotag, using the GMT form of
		// localTime.
		if(geoTag == null)
			gpsInfo = ((SyveRioAndroid)SyveRioAndroid.mContext).getGpsTagging(convertLocalToGMT(localTime));

		long time = Calendar.getInstance().getTime().getTime();
		Log.i(TAG, "Insert image @ " + mediaFile.getAbsolutePath());
		
		if(mediaType == CommonsMediaInfo.MEDIA_TYPE_JPEG) {
			// Only JPEGs whose tag is missing or exactly 0,0 get the phone location written into
			// EXIF, and only when GPS is enabled. The file time is then set back to modTime.
			SyveRioAndroid.getGpsEnable();
			// embed phone GPS info in EXIF if the photo has no geo tag of its own
			if((geoTag == null || (geoTag.lng == 0.0 && geoTag.lat == 0.0)) && gpsInfo != null && SyveRioAndroid.getGpsEnable()) {
				Location loc = new Location("Phone GPS");
				loc.setLongitude(gpsInfo.lng);
				loc.setLatitude(gpsInfo.lat);
				loc.setAltitude(gpsInfo.alt);

				ExifUtils.setGeoLocation(mediaFile.getAbsolutePath(), loc);
				try {
					mediaFile.setLastModified(modTime);
				}
				catch(SecurityException e) {
					Log.e(TAG, "Security exception");			
				}
				catch(IllegalArgumentException e) {
					Log.e(TAG, "IllegalArgumentException");			
				}
			}
		}
		else if (mediaType == CommonsMediaInfo.MEDIA_TYPE_VIDEO) {
			// Video and RAW files get an XMP sidecar beside them instead of an EXIF edit.
			if(gpsInfo != null) {
				writeSidecar(TAG, gpsInfo, mediaFile);
			}
		}
		else if(mediaType == CommonsMediaInfo.MEDIA_TYPE_RAW) {
			if(gpsInfo != null) {
				writeSidecar(TAG, gpsInfo, mediaFile);
			}
		}

		boolean copyRC = true;
		// For the document tree, the copy happens only now, after all metadata edits. A failed
		// copy returns false and no job is queued.
		if(destV5 != null) {
			copyRC = AndroidFileUtils.copyFile(context, sourceMediaFile, destV5);
			if(!copyRC) {
				Log.e(TAG, "Copy to v5 storage failed: " + destV5.getUri().toString());
			}
		}
		
		if(copyRC) {
			Double lat = null;
			Double lng = null;
			// The file's own geotag wins over phone GPS; with neither, both coordinates stay null.
			if(geoTag != null) {
				lat = geoTag.lat;
				lng = geoTag.lng;
			}
			else if(gpsInfo != null) {
				lat = gpsInfo.lat;
				lng = gpsInfo.lng;
			}
		
			// documentFilePath is set only for the document-tree copy; upload flag 0x100 is
			// carried into the media flags.
			MediaInfo mediaInfo = new MediaInfo(sourceMediaFile, mediaType, destV5 != null ? destV5.getUri().toString() : null, localTime, deviceUpload, modTime, lat, lng, 0);
			if((deviceUpload.getFlags() & 0x100) > 0) {
				mediaInfo.flags |= 0x100;
			}
			
			// The job is persisted, so postProcessMedia runs later on the job manager's side, not
			// on this connection thread; MediaInfo is Serializable for that reason.
			Job mediaJob = new MediaJob(new Params(jobPriority).persist(), mediaInfo);
			SyveRioAndroid.getJobManager().addJob(mediaJob);
		}
		return copyRC;
	}

	/**
	 * Only JPEGs are checked. A tag with lat or lng exactly 0, or either one NaN, is treated as
	 * absent, so lat 0 with lng 24.9 returns null.
	 */
	public static GeoTag getExistingGeoTag(final String TAG, String inFilePath, int mediaType) {
		GeoTag geoTag = null;

		if(mediaType == CommonsMediaInfo.MEDIA_TYPE_JPEG) {
			geoTag = ExifUtils.getGeoLocation(inFilePath);
			if(geoTag != null) {
				if(geoTag.lat != 0.0 && geoTag.lng != 0.0 && !"NaN".equals(String.valueOf(geoTag.lat)) && !"NaN".equals(String.valueOf(geoTag.lng))) {
					Log.i(TAG, "Photo has geo tag: lat: " + String.valueOf(geoTag.lat) + " lng: " + String.valueOf(geoTag.lng));
				}
				else {
					Log.i(TAG, "Geotag is not set or invalid");
					geoTag = null;
				}
			}
		}
		
		return geoTag;
	}

	/**
	 * Runs from MediaJob.onRun. It scans the media, adds it to the library with thumbnails and
	 * size, broadcasts progress and finally calls finishDelivery.
	 */
	protected static void postProcessMedia(MediaInfo mediaInfo) {
		final String TAG = "postProcessMedia";

		mediaInfo.toString();
		JSONObject params = new JSONObject();				
		File sourceMediaFile = mediaInfo.sourceMediaFile;
		int mediaType = mediaInfo.mediaType;
		
		Context context = SyveRioAndroid.mContext;
		
		SyveRioStorage estor = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
		
		VideoInfo vinfo = null;
		// Video info is read before the scan broadcast; it feeds both the length limit and the
		// stored size.
		if(mediaType == CommonsMediaInfo.MEDIA_TYPE_VIDEO) {
			AndroidFile mediaToScan = AndroidFile.determineFileFromPath(context, sourceMediaFile.getAbsolutePath(), false);
			vinfo = CommonsVideoUtils.extractVideoInfo(context, mediaToScan);
		}
		
		// The scan targets the document URI when the file was copied to a document tree, and the
		// spool file otherwise.
		Uri mediaPath;
		if(mediaInfo.documentFilePath != null)
			mediaPath = Uri.parse(mediaInfo.documentFilePath);
		else
			mediaPath = Uri.fromFile(sourceMediaFile);
		
		if(mediaPath != null) {
			Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaPath);
			scanIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			try {
				context.sendBroadcast(scanIntent);
			}
			catch(Exception e) {}
		}
				
		
		if(mediaType == CommonsMediaInfo.MEDIA_TYPE_VIDEO) {
			try {
				if(vinfo != null) {
					params.put("Duration", String.valueOf(vinfo.duration));
					params.put("Width", String.valueOf(vinfo.width));
					params.put("Height", String.valueOf(vinfo.height));
				}
				String extension = SyveRioMediaInfo.getExtension(sourceMediaFile.getName());
				if(extension != null)
					params.put("media_type", extension);
			} catch (JSONException e) {
			}
			// videos longer than 15 minutes are not imported
			if(vinfo != null && vinfo.duration != null && vinfo.duration > 900000.0) {
				Log.i(TAG, "Video exceeds maximum time: " + vinfo.duration);
				return;
			}
		}

		long mediaItemId = 0;
		
		String mediaFileSignature = null;
		
		try {
			// The signature is recomputed from the delivered file, which may have changed by EXIF
			// editing. A failure leaves it null, and null is still passed on.
			mediaFileSignature = MediaFileInfo.computeFileSignature(sourceMediaFile.getAbsolutePath(), 256 * 1024);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mediaInfo.deviceUpload.setSignature(mediaFileSignature);
		MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

		try {
			ExifInfo exifInfo = null;

			if(mediaType == CommonsMediaInfo.MEDIA_TYPE_JPEG) {
				exifInfo = ExifUtils.getExifInfo(sourceMediaFile.getAbsolutePath());
			}

			int mediaWidth = 0, mediaHeight = 0;
			
			if(vinfo != null) {
				mediaWidth = vinfo.width;
				mediaHeight = vinfo.height;
			}
			else if(exifInfo != null) {
				// Orientation 0 or 180 keeps the EXIF dimensions; any other value swaps them, so
				// 4000x3000 at 90 is stored as 3000 wide and 4000 high.
				int orientation = exifInfo.getOrientation();
				mediaWidth = orientation == 0 || orientation == 180 ? exifInfo.getImageWidth() : exifInfo.getImageLength();
				mediaHeight = orientation == 0 || orientation == 180 ? exifInfo.getImageLength() : exifInfo.getImageWidth();
			}

			// add media to db
			if(mediaInfo.documentFilePath != null)
				mediaLib.addMediaItem(mediaInfo.documentFilePath, Math.round(mediaInfo.date/1000.0), mediaFileSignature, null, mediaInfo.lat, mediaInfo.lng, mediaWidth, mediaHeight, false, sourceMediaFile.getName(), mediaInfo.flags);
			else {
				mediaLib.addMediaItem(sourceMediaFile.getAbsolutePath(), Math.round(mediaInfo.date/1000.0), mediaFileSignature, null, mediaInfo.lat, mediaInfo.lng, mediaWidth, mediaHeight, false, sourceMediaFile.getName(), mediaInfo.flags);
			}
			estor.addStorage(sourceMediaFile.length());
			// The item is read back by signature to get its id; if it is not found, thumbnails,
			// progress and set updates are all skipped.
			MediaItem mediaItem = mediaLib.getMediaItem(mediaFileSignature);
			if(mediaItem != null) {				// Just inserted into the database?
				estor.clearItem(mediaItem.getId());
				// Video duration is stored in seconds, so 90,000 ms gives 90.0, and only when
				// positive; the dimensions are also stored.
				if(mediaType == CommonsMediaInfo.MEDIA_TYPE_VIDEO) {
					if(vinfo != null) {
						if(vinfo.duration != null && vinfo.duration > 0.0)
							mediaItem.setDuration((float)(vinfo.duration / 1000.0f));
							
						if(mediaWidth != 0 && mediaHeight != 0) {
							mediaItem.updateImageInfo(mediaWidth, mediaHeight, null);
							try {
								params.put("Duration", String.valueOf(vinfo.duration));
								params.put("Width", String.valueOf(mediaWidth));
								params.put("Height", String.valueOf(mediaHeight));
							} catch (JSONException e) {
							}

						}
						ImageUtils.createVideoImages(sourceMediaFile.getAbsolutePath(), mediaItem);
					}
				}
				else {
					if(mediaType == CommonsMediaInfo.MEDIA_TYPE_JPEG) {
						ImageUtils.createThumb(sourceMediaFile.getAbsolutePath(), mediaItem, true);
					}
					else {	// RAW
						ExifInfo exinfo[] = new ExifInfo[1];
						ImageUtils.rawCacheThumb(mediaItem, mediaInfo.dateModified, sourceMediaFile.getAbsolutePath(), sourceMediaFile.getName(), exinfo);
						Log.i(TAG, "RAW jpeg extracted: " + mediaItem.getName() + " " + mediaItem.getId() + " " + mediaItem.getSignature());
					}
					// After the thumbnail step the item is read again, and the fresh copy is used
					// when found; its aspect ratio and size go into params.
					MediaItem retMediaItem = mediaLib.getMediaItem(mediaFileSignature);
					
					if(retMediaItem != null)
						mediaItem = retMediaItem;
					try {
						if(retMediaItem != null) {
							params.put("aspect ratio", AspectRatioUtils.photoDecToFraction(retMediaItem.getRawAspectRatio()));
							params.put("Width", String.valueOf(retMediaItem.getWidth()));
							params.put("Height", String.valueOf(retMediaItem.getHeight()));
						}
						else {
							params.put("aspect ratio", "0");
						}
					} catch (JSONException e) {
					}
				}
				// The library id goes onto the upload before the status-12 broadcast so listeners
				// can find the item.
				mediaItemId = mediaItem.getId();			
				mediaInfo.deviceUpload.setFileId(mediaItemId);
				
				onAltImageFinished(TAG, mediaInfo.deviceUpload);
				
				MediaSet virtSet = SyveRioAndroid.getTransferManager().getVirtualSet();
				
				if(virtSet != null) {
					virtSet.addItem(mediaItem);
				}				
				// Only the first set containing the item is reported as updated.
				List<MediaSet> sets = mediaLib.getMediaSets(mediaItem.getId(), 1, 0);
				if(sets != null && sets.size() > 0) {
					MediaSet mediaSet = sets.get(0);
					SyveRioAndroid.notifyActions.notifySetUpdated(mediaSet.getId(), mediaSet.getSignature());
				}
				// Once a document-tree copy exists, the local spool file is no longer needed.
				if(mediaInfo.documentFilePath != null) {
					Log.i(TAG, "Item located at " + mediaInfo.documentFilePath + " deleting source image " + sourceMediaFile.getAbsolutePath());
					sourceMediaFile.delete();
				}
			}
			else {
				Log.e(TAG, "Could not found media just inserted");
			}
		} catch (ModelException e) {
			e.printStackTrace();
		}

		++noofReceived;
		if(noofReceived > 10) {
			Intent intent = new Intent("com.syverio.android.mobi.CHECK_CACHE_SIZE");
			sendLocalBroadcast(intent);
			noofReceived = 0;
		}
		// Only JPEG and video items enter the media cache, with dateModified in seconds; RAW and
		// others are skipped.
		switch(mediaType) {
			case CommonsMediaInfo.MEDIA_TYPE_JPEG:
				ImageUtils.addToMediaCache(mediaItemId, mediaInfo.dateModified/1000, (char)0);
				break;
			case CommonsMediaInfo.MEDIA_TYPE_VIDEO:
				ImageUtils.addToMediaCache(mediaItemId, mediaInfo.dateModified/1000, (char)0);
				break;
			default:
				break;
		}

		// A second scan broadcast goes out after the library update.
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, mediaPath);
		context.sendBroadcast(intent);

		finishDelivery(mediaInfo, mediaItemId);
	}

	/**
	 * A server upload row is added only when the app is registered and the media type is 1, 2 or
	 * 4. It uses the MAC saved under "storedMac", or "" if none. A new row starts the media
	 * service and requests an upload session. The method always returns true.
	 */
	protected static boolean finishDelivery(MediaInfo mediaInfo, long mediaItemId) {
		File sourceMediaFile = mediaInfo.sourceMediaFile;
		
		String sourcePath;
		if(mediaInfo.documentFilePath == null) {
			sourcePath = sourceMediaFile.getAbsolutePath();
		}
		else {
			sourcePath = mediaInfo.documentFilePath;
		}
		
		SqlServerUploadDao serverUploadDao = new SqlServerUploadDao();
		serverUploadDao.initialize(SyveRioAndroid.mContext);
		SharedPreferences settings = SyveRioAndroid.mContext.getSharedPreferences("syverio", Context.MODE_PRIVATE);
		String mac = settings.getString("storedMac", "");
		boolean added = false;
		if(!SyveRioAndroid.unregistered) {
			if(mediaInfo.mediaType == 2 || mediaInfo.mediaType == 1 || mediaInfo.mediaType == 4) {
				added = serverUploadDao.addUpload(mediaItemId, Collections.singletonList(Integer.valueOf(-4)), mediaInfo.mediaType, "", 0, 1, mac, sourcePath, null, null, null, 0, 0, Long.valueOf(mediaInfo.date),
						mediaInfo.deviceUpload.getSignature());
			}
		}
		
		serverUploadDao.close();
				
		if(added) {
			SyveRioAndroid.startMediaService();
			Intent syverioMediaIntent = new Intent("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
			syverioMediaIntent.setAction("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
			sendLocalBroadcast(syverioMediaIntent);
		}

		Log.i("postProcessMedia", "Delivery completed: " + mediaInfo.sourceMediaFile.getAbsolutePath() + " ---> " + sourcePath);
		return true;
	}

	@Override
	public boolean takeDelivery(SyveRioCardUpload deviceUpload, String mediaFileSpoolPath, String eventLogFileSpoolPath, int pictureFilterResult) {
		return takeMediaDelivery(deviceUpload, mediaFileSpoolPath, eventLogFileSpoolPath, pictureFilterResult);
	}
	
	/**
	 * The extension is taken after the last dot of the whole path, so "/spool/IMG_1.JPG" gives
	 * "JPG", which selects the media type.
	 */
	public static boolean takeMediaDelivery(SyveRioCardUpload deviceUpload, String mediaFileSpoolPath, String eventLogFileSpoolPath, int pictureFilterResult) {
		long tick = CommonsUtils.perfStart();

		String mediaFileExt = "";
		File sourceMediaFile = new File(mediaFileSpoolPath);

		try {
		
			// Get extension, if any, from the media file name
			if (mediaFileSpoolPath.lastIndexOf('.') >= 0)
				mediaFileExt = mediaFileSpoolPath.substring(mediaFileSpoolPath.lastIndexOf('.') + 1);

			// Determine the media type
			int mediaType = CommonsMediaInfo.getMediaType(mediaFileExt);
			
			String mediaFileSignature = null;
			
			try {
				mediaFileSignature = MediaFileInfo.computeFileSignature(sourceMediaFile.getAbsolutePath(), 256 * 1024);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A signature already in the library means the item is known: the spool file is
			// deleted and the delivery reported as successful.
			if(mediaFileSignature != null) {
				MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
				
				MediaItem mediaItem = mediaLib.getMediaItem(mediaFileSignature);

				if(mediaItem != null) {
					Log.i("takeMediaDelivery", "Duplicate file(deleted): " + sourceMediaFile.getAbsolutePath() + " == "  + mediaItem.getName());
					sourceMediaFile.delete();
					return true;
				}
			}
			
			Log.i("takeMediaDelivery", "Taking \"" + mediaFileSpoolPath + "(" + sourceMediaFile.length() + "B) mediaType: " + mediaType + " date=" + sourceMediaFile.lastModified());
			GeoTag geoTag = getExistingGeoTag("takeMediaDelivery", sourceMediaFile.getAbsolutePath(), mediaType);			
			
			// Remove event log file yet to be uploaded
			if (eventLogFileSpoolPath != null) {
				new File(eventLogFileSpoolPath).delete();
			}
			
			// Files of unknown type are moved to main storage without a library entry or a job.
			if(mediaType == CommonsMediaInfo.MEDIA_TYPE_INVALID) {
				Log.e("takeMediaDelivery", "Invalid media file: " + mediaFileSpoolPath);
				moveToMainStorage("takeMediaDelivery", sourceMediaFile, mediaType);
				return true;
			}
            
			return sendToDesktop("takeMediaDelivery", deviceUpload, sourceMediaFile, mediaType, geoTag, mediaFileSignature);
		}
		finally {
			CommonsUtils.perfStop(tick, 0L, "takeMediaDelivery", sourceMediaFile.getName());
		}
	}
	
	@Override
	public boolean takeDelivery(SyveRioCardUpload cardUpload, String eventLogFileSpoolPath, int pictureFilterResult) {
		return true;
	}
	
	
	@Override
	public ExifInfo extractEXIFThumbnail(String tarFilePath) {
		String baseDir = SyveRioAndroidUtils.getBaseStoragePath(true);
		ExifInfo exinfo;
		if(baseDir == null)
			exinfo = new ExifInfo();
		else {
			baseDir += "/temp/";
			exinfo = ExifUtils.processExif(tarFilePath, 512, baseDir);
		}
		return exinfo;
	}

	@Override
	public void onStartUpload(SyveRioCardUpload cardUpload) {
		RxUploadInfo uploadInfo = new RxUploadInfo(cardUpload);

		Log.i(TAG, "onStartUpload Transfer: " + uploadInfo.getFileName() + ", id=" + uploadInfo.getNotifyId());

		Intent intent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 2);
		intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
		sendLocalBroadcast(intent);

	}
	
	@Override
	public void onStartUploadBody(SyveRioCardUpload cardUpload) {
		RxUploadInfo uploadInfo = new RxUploadInfo(cardUpload);
		
		String msg = "onStartUploadBody Transfer: " + uploadInfo.getFileName() + ", id=" + uploadInfo.getNotifyId();

		Intent intent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 3);
		sendLocalBroadcast(intent);
	}

	
	/**
	 * Status code 12 is sent by postProcessMedia once the item has its library id.
	 */
	public static void onAltImageFinished(final String TAG, SyveRioCardUpload cardUpload) {
		RxUploadInfo uploadInfo = new RxUploadInfo(cardUpload);
		
		String msg = "onAltImageFinished Transfer: " + uploadInfo.getFileName() + ", id=" + uploadInfo.getNotifyId();

		Intent intent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
		intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
		intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 12);
		sendLocalBroadcast(intent);
	}

	/**
	 * Timeout and success are not tracked. Known errors get a short label, any other code is sent
	 * as its decimal text, and the result goes to mixPanel.track as "Card Transfer Error".
	 */
	public final void reportStatus(int status) {
		String errMsg = null;
		
		switch(status) {
		case SyveRioReceiverConstants.SYVERIO_ERROR_TIMEOUT:
		case SyveRioReceiverConstants.SYVERIO_CARD_SUCCESS:
			return;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_INTEGRITY_CHECK:
			errMsg = "integrity check";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_FILE_IO:
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_IOEXCEPTION:
			errMsg = "file i/o";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_FILE_TOO_SHORT:
			errMsg = "file too short";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_IMAGE_COPY:
			errMsg = "copy image";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_TAR_HEADER:
			errMsg = "tar header";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_SEEK_IN:
			errMsg = "card seek in";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_SEEK_OUT:
			errMsg = "card seek out";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_NO_OUTSTREAM:
			errMsg = "no output stream";
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_NO_OUTFILE:
			errMsg = "no output file";
			break;
		default:
			errMsg = "" + status;
			break;
		}
		JSONObject params = new JSONObject();
		try {
			params.put("Error", errMsg);
		} catch(JSONException e) {}
		SyveRioAndroid.mixPanel.track("Card Transfer Error", params);	
	}

	/**
	 * Besides mapping the status to a message, success increments the stored upload_count unless
	 * "dontshowagain" is set. Codes without a message give null.
	 */
	public final String getErrorString(final Context context, int status) {
		String retMessage = null;
		switch(status) {
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_IMAGE_COPY:
			retMessage = context.getString(R.string.notifyCopyError);
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_INTEGRITY_CHECK:
			retMessage = context.getString(R.string.notifyFailedVerification);
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_SUCCESS:
			retMessage = context.getString(R.string.xferCompleted);
			final SharedPreferences settings = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			boolean donotshow = settings.getBoolean("dontshowagain", false);
			if(!donotshow) {
				long upload_count = settings.getLong("upload_count", 0);
				upload_count += 1;
				editor.putLong("upload_count", upload_count);
				editor.commit();
				Log.i("AppRater", "Upload_count " + Long.toString(upload_count));
			}
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_TAR_HEADER:
			retMessage = context.getString(R.string.notifyFormatError);
			break;
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_FILE_IO:
		case SyveRioReceiverConstants.SYVERIO_CARD_ERROR_IOEXCEPTION:
			retMessage = context.getString(R.string.notifyIOInterruption);
			break;
		default:
			retMessage = null;
			break;
		}
		return retMessage;
	}

	@Override
	public void onUpdateUpload(SyveRioCardUpload cardUpload) {
		RxUploadInfo uploadInfo = new RxUploadInfo(cardUpload);
		boolean isComplete = cardUpload.isComplete();
		String msg = "onUpdateUpload() : " + cardUpload.getFileName() + ", id=" + uploadInfo.getNotifyId() +
					" %:" + cardUpload.getPercent() + " isComplete?:" + isComplete;
		
		if (!isComplete)
		{
			Intent intent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
			intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 4);
			intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);
			sendLocalBroadcast(intent);
		}
	}

	@Override
	public void onFinishUpload(SyveRioCardUpload cardUpload, boolean successful) {
		if(!finished) {
			RxUploadInfo uploadInfo = new RxUploadInfo(cardUpload);
			finished = true;

			int uploadStatusCode = cardUpload.getStatusCode();

			cardUpload.setStatusMessage(getErrorString(SyveRioAndroid.mContext, uploadStatusCode));
			reportStatus(uploadStatusCode);

			Intent intent = new Intent("com.syverio.android.mobi.RECEIVER_SERVICE_STATUS");
			intent.putExtra("com.syverio.android.mobi.STATUS_CODE_ID", 5);
			intent.putExtra("com.syverio.android.mobi.UPLOAD_INFO_ID", (Parcelable) uploadInfo);

			Log.i(TAG, "Finished Upload: " + cardUpload.getFileName() + ", id=" + uploadInfo.getNotifyId() + " status= " + cardUpload.getStatusCode());

			SyveRioAndroid.incrementCardUploadCount(successful);
			
			sendLocalBroadcast(intent);
		}
	}

	@Override
	public File getOutputFileForUpload(String macAddress, String fileName) {
		synchronized(fileLocker) {
			String fileDest = estor.getMediaTempDir();
			fileDest += "card/";

			File cardDir = new File(fileDest);
			fileDest += macAddress;
			File outputDir = new File(fileDest);
			if(!isInsideDir(cardDir, outputDir)) {
				Log.e(TAG, "Invalid output directory: " + fileDest);
				return null;
			}
			if(outputDir.isDirectory() || outputDir.mkdirs()) {
				File f = CommonsMediaInfo.getUniqueOutputFile(fileDest, fileName);
				if(f == null || !isInsideDir(outputDir, f)) {
					Log.e(TAG, "Invalid output file name: " + fileName);
					return null;
				}
				try {
					f.createNewFile();
					return f;
				} catch (IOException e) {
					Log.e(TAG, "Unable to create file: " + fileDest);
					return null;
				}
			}
		}
		return null;
	}
	
	@Override
	public File getSpoolFileForUpload(String macAddress, String signature) {
		String fileDest = estor.getSpoolDir();
		fileDest += "card/";
		File cardDir = new File(fileDest);
		fileDest += macAddress;
		File outputDir = new File(fileDest);
		if(!isInsideDir(cardDir, outputDir)) {
			Log.e(TAG, "Invalid spool directory: " + fileDest);
			return null;
		}
		if(outputDir.isDirectory() || outputDir.mkdirs()) {
			fileDest += "/" + signature;
			File f = new File(fileDest);
			if(!isInsideDir(outputDir, f)) {
				Log.e(TAG, "Invalid spool file name: " + signature);
				return null;
			}
			if(!f.exists()) {
				try {
					f.createNewFile();
				} catch (IOException e) {
					return null;
				}
			}
			return f;
		}
		return null;
	}

	/**
	 * Compares canonical paths, equal or prefixed by base plus a separator, so with base "/a/card"
	 * the file "/a/cardx/f" is rejected. An IOException gives false.
	 */
	private static boolean isInsideDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String path = file.getCanonicalPath();
			return path.equals(basePath) || path.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String checkForDuplicateThreads(int thread, String inFileSignature) {
		String fileSig = inFileSignature;
		MultiServerThread mst = SyveRioAndroid.masterThread.findThread(thread, inFileSignature);
		if(mst != null) {
			if(mst.rxState() < SyveRioReceiverConstants.UPLOAD_STATE_RECEIVED) {
				SyveRioAndroid.masterThread.killThread(mst);
			}
			else if(mst.rxState() == SyveRioReceiverConstants.UPLOAD_STATE_VALIDATED) {
				return "";
			}
			else {
				// Wait up to 60 seconds for the duplicate thread to finish
				fileSig = null;
				int count = 0;
				do {
					try {
						Thread.sleep(500);
					} catch (Exception e) {

					}
					if(++count > 120)
						return "";

				} while(SyveRioAndroid.masterThread.findThread(thread, fileSig) != null);
				fileSig = inFileSignature;
			}
		}
		return fileSig;
	}

	@Override
	public String getFirmwareVersion(String macAddress, String curFirmVersion) {
		String retVal = null;

		if(curFirmVersion != null)
			retVal = curFirmVersion;
		else
			retVal = "";

		IDeviceDao deviceDao = null;
		boolean allowFirmwareUpdate = false;

		if(macAddress != null && curFirmVersion != null) {
			try {
				deviceDao = new SqlDeviceDao();
				deviceDao.initialize(SyveRioAndroid.mContext);
				Device dev = getDevice(macAddress);

				try {
					String savedCurrentVersion = dev.getFirmwareVersion();
					if(savedCurrentVersion == null || (curFirmVersion != null && SyveRioAndroidUtils.isLowerVersion(savedCurrentVersion, curFirmVersion))) {
						dev.setFirmwareVersion(curFirmVersion);
						deviceDao.insertOrUpdate(dev);
					}
				}
				catch(Throwable e) {
					e.printStackTrace();
				}
				
				if(dev.getAllowOTAUpdate() == 1) {
					allowFirmwareUpdate = true;
				}

				if(allowFirmwareUpdate) {
					if(dev.getType().longValue() == 5L) {
						Firmware firmware = lookupFirmware(macAddress);
						if(firmware != null) {
							String firmwareVersion = firmware.getVersion();
							if(firmwareVersion != null)
								retVal = firmwareVersion;
							else
								retVal = "";
						}
					}
				}
			}
			finally {
				if(deviceDao != null)
					deviceDao.close();
			}
		}
		
		return retVal;
	}
	
	
	@Override
	public FirmwareInfo getFirmware(String macAddress) {
		FirmwareInfo retInfo = null;
		
		Firmware firmware = lookupFirmware(macAddress);

		if(firmware != null) {
			String fName = firmware.getFilepath(); 
			FileInputStream assetInput = null;
			int assetLen = 0;
			try {
				if(fName.length() != 0)
					assetInput = new FileInputStream(fName);
				if (assetInput != null)
					assetLen = assetInput.available();
			} catch (IOException e) {
				Log.e(TAG, "Unable to get firmware asset");
			}

			if(assetInput != null) {
				JSONObject params = new JSONObject();
				try {
					params.put("mac", macAddress);
				} catch (JSONException e) {
				}
				SyveRioAndroid.mixPanel.track("Firmware Download Start", params);
				retInfo = new FirmwareInfo(assetInput, assetLen);
			}
		}
		
		return retInfo;
	}
	@Override
	public DataOutputStream getOutputStream()
	{
		return outWriter;
	}
	
    /**
     * The broadcast stays inside this app process.
     */
    public static void sendLocalBroadcast(Intent intent)
    {
		LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(SyveRioAndroid.mContext);
		lbm.sendBroadcast(intent);	    			    	
    }
	
	@Override
	public void onFirmwareDownloadComplete(String macAddress) {
		Log.i(TAG, "Firmware download complete for " + macAddress);
		JSONObject params = new JSONObject();
		try {
			params.put("mac", macAddress);
		} catch (JSONException e) {
		}
		SyveRioAndroid.mixPanel.track("Firmware Download Complete", params);
	}
	
	private Firmware lookupFirmware(String macAddress) {
		IFirmwareDao firmwareDao = new SqlFirmwareDao();
		firmwareDao.initialize(SyveRioAndroid.mContext);
		Firmware result = firmwareDao.getFirmware(macAddress);
		firmwareDao.close();
		return result;
		
	}

	@Override
	public Integer getEndlessMemoryEnable(String macAddress) {
		Integer enable = 0;
		IDeviceDao deviceDao = null;

		if(macAddress != null) {
			try {
				deviceDao = new SqlDeviceDao();
				deviceDao.initialize(SyveRioAndroid.mContext);
				Device dev = getDevice(macAddress);
				enable = dev.getEndlessMemoryEnable();
			}
			finally {
				if(deviceDao != null)
					deviceDao.close();
			}
		}
		else {
			if(deviceDao != null)
				deviceDao.close();
			enable = 0; 
		}
		return enable;
	}

	@Override
	public Integer getEndlessMemoryThreshold(String macAddress) {
		Integer threshold = 20;
		IDeviceDao deviceDao = null;
		
		if(macAddress != null) {
			try {
				deviceDao = new SqlDeviceDao();
				deviceDao.initialize(SyveRioAndroid.mContext);
				Device dev = getDevice(macAddress);
				threshold = dev.getEndlessMemoryThreshold();
			}
			finally {
				if(deviceDao != null)
					deviceDao.close();
			}
		}
		else {
			if(deviceDao != null)
				deviceDao.close();
			threshold = 20; 
		}

		return threshold;
	}

	@Override
	public Integer getSyncMode(String macAddress, Integer syncPolicy) {
		String msg = "syncPolicy: " + Integer.toHexString(syncPolicy) + " mac " + macAddress;
		return 0;
	}

	@Override
	public void cardProductFeatures(String macAddress, Integer productFeatures) {
		if(productFeatures == null) {
			Log.e(TAG, "Invalid product features: " + macAddress);			
		}
	}

	/**
	 * Queued by sendToDesktop. onRun runs postProcessMedia, and any Throwable is retried with
	 * exponential backoff from a 1000 ms base.
	 */
	public static class MediaJob extends Job {
		private static final long serialVersionUID = 2341233L;
		MediaInfo mediaInfo;
		boolean added = false;
		
		public MediaJob(Params params, MediaInfo mi) {
			super(params);
			mediaInfo = mi;
		}
		
		public boolean isAdded() {
			return added;
		}
		@Override
		public void onAdded() {
			added = true;
		}
		@Override
		public void onRun() throws Throwable {
			postProcessMedia(mediaInfo);
		}

		@Override
		protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
			Log.i("MediaJob", "onCancel reason: " + cancelReason + " msg: " + (throwable == null ? "" : throwable.getMessage()));
		}

		@Override
		protected RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
			return RetryConstraint.createExponentialBackoff(runCount, 1000);
		}
	}
	
	/**
	 * Serializable so the persisted MediaJob can store it. date holds local-clock millis,
	 * dateModified the file time, and documentFilePath the document-tree URI or null.
	 */
	public static class MediaInfo implements Serializable {
		private static final long serialVersionUID = 1L;
		public File sourceMediaFile;
		public int mediaType;
		public String documentFilePath;
		public long date;
		public SyveRioCardUpload deviceUpload;
		public long dateModified;
		public Double lat;
		public Double lng;
		public long flags;
		
		public MediaInfo(File sourceMediaFile, int mediaType, String sourcePath, long date, SyveRioCardUpload deviceUpload, long dateModified, Double lat, Double lng, long flags) {
			this.sourceMediaFile = sourceMediaFile;
			this.mediaType = mediaType;
			this.documentFilePath = sourcePath;
			this.date = date;
			this.deviceUpload = deviceUpload;
			this.dateModified = dateModified;
			this.lat = lat;
			this.lng = lng;
			this.flags = flags;
		}

		@Override
		public String toString() {
			return "file: " + sourceMediaFile.getAbsolutePath() + ", type=" + mediaType + ", sig=" + deviceUpload.getSignature() + ", date: " + date;
		}
	}
}
