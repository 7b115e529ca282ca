/*
 * Runs on its own thread: it walks a list of media items and, when the size type is DevRes,
 * downloads a device-resolution copy of each item whose id is at least 2000000000. When the loop
 * ends it posts exactly one Message to the given Handler, with arg1 set to 0 on success or -109 if
 * any download failed. FullRes goes to the default branch, so no item is downloaded but the
 * message is still sent. Uncaught exceptions are logged and their stack traces printed.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.syverio.android.mobi.services.SyncTools;

import java.io.File;
import java.util.List;

public class ImageDownloadThread extends Thread {

	private final String TAG = "ImageDownloadThread";

	private List<MediaItem> mMiDownloadList = null;
	private Handler mDownloadUiHandler = null;
	private ImageSizeType mSizeType = null;
	private Context mContext = null;
	/**
	 * Builds ", <message>" only when the exception has a message. The thread name follows the id
	 * with no separator, so id 12 and name "X" log as [12X].
	 */
	protected UncaughtExceptionHandler mGenExceptionHandler = new UncaughtExceptionHandler() {
		@Override
		public void uncaughtException(Thread thread, Throwable ex) {
            String strExpMsg = "";
            if (ex.getMessage() != null)
                strExpMsg += ", " + ex.getMessage();
            String s = thread.getName() != null ? thread.getName() : "";
            Log.i(TAG,"Thread Uncaught exception[" + thread.getId() + s + "]: "
                    + strExpMsg);

            ex.printStackTrace();
		}
	};

	public enum ImageSizeType {
		FullRes, DevRes
	}

	public ImageDownloadThread(List<MediaItem> miDownloadList,
			Handler downloadUiHandler, ImageSizeType sizeType, Context context) {

		mMiDownloadList = miDownloadList;
		mDownloadUiHandler = downloadUiHandler;
		mSizeType = sizeType;
		mContext = context;

		setPriority(Thread.NORM_PRIORITY );
		setName("ImageDownloadThread");
		setUncaughtExceptionHandler(mGenExceptionHandler);
	}

	@Override
	public void run() {
		String s = "try downloading #files :" + mMiDownloadList.size();
		// One code covers the whole batch: any failed item sets -109, and later successes never
		// reset it to 0.
		int errCode = 0;							 	// no error

		SyveRioStorage efStorage = SyveRioStorage.getInstance(mContext);
		for (MediaItem mediaItem : mMiDownloadList) {

			long fileId = mediaItem.getId();
			// Example: id 1999999999 is skipped and id 2000000000 is downloaded.
			if(fileId < 2000000000L)		 	// only ids from this value on are downloaded
				continue;
			
			String str = "downloading... fileId:" + fileId;  
			                       			
			switch (mSizeType) {
			case DevRes:
				SyncTools syncTools  = new SyncTools(efStorage) ;
				// Each item gets a new SyncTools and a new 16384-byte buffer. A null result or a
				// file that does not exist counts as a failure.
				File file =  syncTools.downloadDeviceRes(mediaItem.getMediaItem(), new byte[16384]);
				if (file != null && file.exists()) {
					s = "download devRes : " + fileId;
				} else {
					s = "download error devRes : " + fileId;
					errCode = -109;
				}
				break;
			default:
				break;
			}
		}

		// Sent after the loop even for an empty list or when every item was skipped; in that case
		// arg1 is 0.
		Message m = new Message();
		m.arg1 = errCode;

		// Posts a new message to the message handler
		mDownloadUiHandler.sendMessage(m);
	}
}
