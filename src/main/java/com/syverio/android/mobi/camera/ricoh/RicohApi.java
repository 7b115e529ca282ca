/*
 * Drives a networked 360 camera by sending JSON commands over HTTP to its /osc endpoints, and
 * exposes that through the CameraApi interface. Inner OscCommand subclasses wrap a command name
 * and parameters in a {"name","parameters"} body and post it to the execute endpoint, while
 * OscPostCommand and OscGetCommand talk to the state, status and info endpoints directly. Each
 * exec wraps the raw reply in an ApiResponse subclass that parses only the fields its caller
 * needs. The static sessionId, sessionStartTime and sessionTimeout are shared by every instance,
 * and cmdLock serializes the JSON HTTP calls. Capture methods call startSession first, then check
 * that the camera is idle, then switch capture mode, and only then send the capture command.
 */
package com.syverio.android.mobi.camera.ricoh;

import android.content.ContentValues;
import android.util.Log;

import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.BaseCamInfo;
import com.syverio.android.mobi.camera.CameraApi;
import com.syverio.android.mobi.camera.CameraFile;
import com.syverio.android.mobi.camera.CameraTransfer;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.utils.SimpleHttp;

import fi.bralanor.commons.utils.CommonsMediaInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RicohApi implements CameraApi
{
	public static final String TAG = "RicohApi";
	/**
	 * Every OSC_* URL below is built from this value once, when the class is initialized, so a
	 * later change to URL_BASE would not reach them.
	 */
	private static String URL_BASE = CameraNames.urlBase("camera_url_ricoh", "http://192.168.1.1:80");

	/**
	 * These strings go into the "name" field of the execute body built by OscCommand.exec; a
	 * subclass picks one in its constructor or, like RicohGetVideo, overwrites cmd afterwards.
	 */
	private static String CMD_START_SESSION = "camera.startSession";
	private static String CMD_UPDATE_SESSION = "camera.updateSession";
	private static String CMD_CLOSE_SESSION = "camera.closeSession";
	private static String CMD_TAKE_PICTURE = "camera.takePicture";
	private static String CMD_LIST_IMAGES = "camera.listImages";
	private static String CMD_LIST_ALL = "camera._listAll";
	private static String CMD_DELETE = "camera.delete";
	private static String CMD_GET_IMAGE = "camera.getImage";
	private static String CMD_GET_VIDEO = "camera._getVideo";
	private static String CMD_GET_METADATA = "camera.getMetadata";
	private static String CMD_SET_OPTIONS = "camera.setOptions";
	private static String CMD_GET_OPTIONS = "camera.getOptions";
	private static String CMD_START_CAPTURE = "camera._startCapture";
	private static String CMD_STOP_CAPTURE = "camera._stopCapture";
	private static String CMD_GET_LIVE_PREVIEW = "camera.getLivePreview";

	/**
	 * The state and status URLs take a raw POST body through OscPostCommand, info is read with a
	 * GET through OscGetCommand, and execute carries every named command.
	 */
	private static String OSC_STATUS = URL_BASE + "/osc/commands/status";
	private static String OSC_EXECUTE = URL_BASE + "/osc/commands/execute";
	private static String OSC_GETSTATE = URL_BASE + "/osc/state";
	private static String OSC_GETINFO = URL_BASE + "/osc/info";
	private static String OSC_CHECK_FOR_UPDATES = URL_BASE + "/osc/checkForUpdates";

	/**
	 * Entry produced by a file listing; path holds the camera-side file URI that transferPhoto
	 * sends back in getImage or _getVideo.
	 */
	public static class RicohFile extends CameraFile implements Serializable
	{
		private static final long serialVersionUID = 1L;
		Integer flag;
		Boolean isVideo;

		RicohFile(String path, String name, long size, long date, Integer flag)
		{
			super(path, name, size, date);
			this.flag = flag;
		}

		/**
		 * Works the answer out from the file extension on first use and caches it in the Boolean,
		 * where null means not yet computed; a path with no extension counts as a still image.
		 */
		public boolean isVideo()
		{
			if (isVideo == null) {
				String ext = CommonsMediaInfo.getExtension(path);
				if (ext != null) {
					isVideo = CommonsMediaInfo.isVideo(ext);
				}
				else {
					isVideo = false;
				}
			}
			return isVideo;
		}

		public boolean isUnstitchedVideo()
		{
			return isVideo();
		}
	}

	/**
	 * Static, so every RicohApi instance shares one session. Set by startSession and read by the
	 * SetOptions, TakePhoto, StartVideo and StopVideo constructors when they are built, so those
	 * must be created after startSession succeeds.
	 */
	private static String sessionId = null;

	// We keep a sessionId valid during 180 seconds of inactivity
	private static long sessionStartTime = 0;
	/**
	 * In seconds; startSession replaces it with the timeout the camera reports.
	 */
	private static int sessionTimeout = 180;

	/**
	 * Held around each JSON request in postJson and OscGetCommand.exec, so only one of those
	 * requests is on the wire at a time; the file download in RicohGetImage does not take it.
	 */
	static final Object cmdLock = new Object();

	/**
	 * The two numeric limits are passed through to SimpleHttp.getJson unchanged; the call blocks
	 * while another thread holds cmdLock.
	 */
	private static String postJson(String url, byte[] data)
	{
		synchronized (cmdLock) {
			return SimpleHttp.getJson(url, data, 15000, 50000);
		}
	}

	private boolean initialized = false;

	/**
	 * Paging cursor for getImageList. Null means start from the first entry; getTotalPhotos resets
	 * it to null.
	 */
	protected String continuationToken;
	/**
	 * Last mode that setOptions accepted. Because it starts as CMODE_UNKNOWN, the first photo or
	 * video call always sends setOptions.
	 */
	CaptureMode captureMode = CaptureMode.CMODE_UNKNOWN;

	@Override
	public List<CameraType> supportedCameras()
	{
		// Arrays.asList returns a fixed-size list; sorting it in place works, but callers cannot
		// add to or remove from the result.
		List<CameraType> cameras = Arrays.asList(CameraType.RICOH_THETA_S, CameraType.RICOH_THETA_SC);
		Collections.sort(cameras, new CameraApi.CameraTypeComparatorAsc());
		return cameras;
	}

	@Override
	public BaseCamInfo getCamInfo()
	{
		RicohGetState getStatus = new RicohGetState();

		GetStateResponse resp = (GetStateResponse) getStatus.exec();
		if (resp != null) {
			resp.parseResponse();
		}
		else {
			return null;
		}

		return null;
	}

	@Override
	public List<String> getDirectories()
	{
		return null;
	}

	@Override
	public void setContinuationToken(String continuationToken)
	{
	}

	public String getContinuationToken()
	{
		return continuationToken;
	}

	public void setCameraType(CameraType cameraType)
	{
	}

	public void setPassphrase(String passphrase)
	{

	}

	@Override
	public boolean clearSelectedImages()
	{
		return true;
	}

	@Override
	public List<CameraFile> getImageList()
	{
		List<CameraFile> files = new ArrayList<CameraFile>();

		ListFiles listFiles = new ListFiles(50, continuationToken, false /* no thumbs */);

		ListFilesResponse listResp = (ListFilesResponse) listFiles.exec();

		if (listResp != null) {
			continuationToken = listResp.getContinuationToken();
			files = listResp.getFiles();
		}
		return files;
	}

	@Override
	public boolean hasNewMediaSupport()
	{
		return false;
	}

	@Override
	public List<CameraFile> getNewMediaFiles()
	{
		return null;
	}

	@Override
	public void clearNewMediaFiles(List<CameraFile> files)
	{

	}

	@Override
	public boolean hasSelectiveTransfer()
	{
		return false;
	}

	@Override
	public List<CameraFile> getSelectedImageList()
	{
		return new ArrayList<CameraFile>();
	}

	/**
	 * Streams one file into dst. A video, judged by extension, uses _getVideo; anything else uses
	 * getImage; both ask for the "full" type. Success needs an error-free reply and a non-empty
	 * dst at least as long as the size the listing reported.
	 */
	@Override
	public boolean transferPhoto(CameraTransfer.TransferInstance transferInstance, File dst, CameraFile file)
	{
		boolean rc = false;

		// Retrieve the resource
		RicohFile ricohFile = (RicohFile) file;
		ApiResponse resp;

		if (ricohFile.isVideo()) {
			RicohGetVideo getFile = new RicohGetVideo(file.path, "full", transferInstance, dst);
			resp = getFile.exec();
		}
		else {
			RicohGetImage getFile = new RicohGetImage(file.path, "full", transferInstance, dst);
			resp = getFile.exec();
		}

		if (resp != null && !resp.hasError()) {

			//
			// The GetImage command returns an empty json response body when completed
			//
			String msg = "File size == " + dst.length();
			// The reply body carries no data, so the size check is what detects a short download.
			// For example, a listing size of 3103940 with only 2000000 bytes written gives false.
			// A listed size of 0 accepts any non-empty file.
			if (dst.exists() && dst.length() != 0 && (dst.length() >= file.size)) {

				// file.date is in seconds, and 0 or -1 means unknown. For example, 1477649091
				// becomes a modification time of 1477649091000 ms.
				if (file.date != 0 && file.date != -1) {
					dst.setLastModified(file.date * 1000);
				}

				rc = true;
			}
			else {
				if (dst.exists()) {
					String msg1 = "Dest file size: " + dst.length() + ", expected len: " + file.size;
				}
				rc = false;
			}
		}
		else {
			if (resp != null) {
				String msg = "Response has errors: " + resp.error;
			}
			rc = false;
		}

		return rc;
	}

	@Override
	public boolean enableMediaTransferMode()
	{
		return true;
	}

	@Override
	public boolean turnOffWifi()
	{
		return true;
	}

	@Override
	public boolean turnOffCamera()
	{
		return true;
	}

	@Override
	public boolean checkForNewPhotos(Long since)
	{
		return true;
	}

	@Override
	public JSONObject getStatus()
	{
		return null;
	}

	@Override
	public int getTotalPhotos() throws IllegalArgumentException
	{
		// Requests a single entry only to read totalEntries from the reply. The cursor is cleared
		// so the next getImageList starts at the first page. The method returns -1 when there is
		// no reply, when the reply has an error, or when totalEntries is missing.
		ListFiles listFiles = new ListFiles(1, null, false /* no thumbs */);  // fetch one image

		ListFilesResponse listResp = (ListFilesResponse) listFiles.exec();

		continuationToken = null;

		if (listResp == null || listResp.hasError()) {
			return -1;
		}
		String msg = "Found " + listResp.totalEntries + " files";
		return listResp.totalEntries != null ? listResp.totalEntries : -1;
	}

	@Override
	public int getTotalVideos() throws IllegalArgumentException
	{
		return -1;
	}

	@Override
	public void setDateTime(Long dateTimeMillis)
	{
	}

	@Override
	public boolean turnOnWifi()
	{
		throw new IllegalArgumentException("Not supported");
	}

	@Override
	public boolean open()
	{
		return true;
	}

	@Override
	public void close()
	{
	}

	//
	// Camera implementation functions
	//

	/**
	 * The 'camera.startSession' command starts a session.
	 * You send a command to the camera as you make HTTP POST method call to /osc/commands/execute.
	 * To start a session, you must specify the name of the command as the 'name' parameter and camera.startSession command as the value of the 'name' parameter.
	 * Sessions are valid for 180 seconds.
	 *
	 * The sessionId value is used to identify the current session.
	 */
	private boolean startSession()
	{
		// A new session is started when there is none or when start + timeout has passed. In the
		// last 30 seconds before expiry, updateSession is sent instead. For example, with timeout
		// 180 and a start at t=0: before 150000 ms nothing is sent, from 150000 to 180000 ms the
		// session is refreshed, and after 180000 ms a new one is started.
		if (sessionId == null || sessionStartTime + (sessionTimeout * 1000) < System.currentTimeMillis()) {
			RicohStartSession startSession = new RicohStartSession();

			StartSessionResponse resp = (StartSessionResponse) startSession.exec();
			if (resp == null || resp.hasError()) {
				return false;
			}

			sessionId = resp.getSessionId();
			sessionStartTime = System.currentTimeMillis();
			sessionTimeout = resp.getTimeout();

			// sessionStartTime has already been updated, but the null sessionId makes the next
			// call start a fresh session.
			if (sessionId == null) {
				Log.e(TAG, "Unable to start session!");
				return false;
			}

			String msg = "SessionId=" + sessionId + ", time: " + sessionStartTime + ", timeout: " + sessionTimeout;
		}
		else if (sessionStartTime + (sessionTimeout * 1000 - 30000) < System.currentTimeMillis()) {
			// refresh session, keep alive
			RicohUpdateSession updateSession = new RicohUpdateSession(sessionId);
			UpdateSessionResponse resp = (UpdateSessionResponse) updateSession.exec();
			if (resp == null || resp.hasError()) {
				return false;
			}

			sessionId = resp.getSessionId();
			sessionStartTime = System.currentTimeMillis();
			sessionTimeout = resp.getTimeout();

			if (sessionId == null) {
				Log.e(TAG, "Unable to start session!");
				return false;
			}

			String msg = "SessionId=" + sessionId + ", time: " + sessionStartTime + ", timeout: " + sessionTimeout;
		}
		return sessionId != null;
	}

	/**
	 * CMODE_PHOTO maps to "image", and every other mode, including UNKNOWN and LIVESTREAM, maps to
	 * "_video". RicohSetOptions adds sessionId, so the parameters become
	 * {"options":{"captureMode":...},"sessionId":...}. captureMode changes only on success, so a
	 * failed switch is retried by the next capture call.
	 */
	private boolean setCaptureMode(CaptureMode newMode)
	{
		JSONObject json = new JSONObject();
		JSONObject jsonOptions = new JSONObject();
		try {
			String mode;
			if (newMode == CaptureMode.CMODE_PHOTO) {
				mode = "image";
			}
			else {
				mode = "_video";
			}
			jsonOptions.put("captureMode", mode);
			json.put("options", jsonOptions);
		}
		catch (JSONException e) {
			e.printStackTrace();
			return false;
		}

		RicohSetOptions setOptions = new RicohSetOptions(json);
		ApiResponse resp = setOptions.exec();

		boolean rc;
		if (resp != null && !resp.hasError()) {
			captureMode = newMode;
			rc = true;
		}
		else {
			rc = false;
			String msg = "setCaptureMode failed, pause then retry: " + (resp != null ? resp.error : "null");
		}
		return rc;
	}

	/**
	 * Queries /osc/info up to three times, with no pause between tries, and returns the apiLevel
	 * array from the first error-free reply, for example {1,2}. If every try fails it returns {1}.
	 * A successful reply without apiLevel yields null.
	 */
	public Integer[] getApiVersion()
	{
		RicohGetInfo getInfo = new RicohGetInfo();
		Integer[] cv = new Integer[]{1};  // default version

		for (int i = 0; i < 3; i++) {
			GetInfoResponse resp = getInfo.exec();
			if (resp == null || resp.hasError()) {
				if (resp != null) {
					Log.e(TAG, "Error getting api info: " + resp.getError());
				}
				else {
					Log.e(TAG, "Error getting api info");
				}
				continue;
			}
			cv = resp.getApiLevels();
			break;
		}

		Log.e(TAG, "API versions supported: " + Arrays.toString(cv));
		return cv;
	}

	/*
		Sets the client (api) version on the camera with the setOptions command,
		e.g. parameters:{options{"clientVersion":2}}.
	*/
	public boolean setApiVersion(int ver)
	{
		// After a session is available, sends {"options":{"clientVersion":ver},"sessionId":...} at
		// most twice. It returns true on the first reply without an error code, and false if no
		// session could be started or both tries fail.
		boolean rc = false;

		String msg = "setApiVersion to " + ver;

		if (startSession()) {
			int tries = 2;
			while (tries > 0) {
				tries--;
				JSONObject json = new JSONObject();
				JSONObject jsonOptions = new JSONObject();
				try {
					jsonOptions.put("clientVersion", ver);
					json.put("options", jsonOptions);
				}
				catch (JSONException e) {
					e.printStackTrace();
					return rc;
				}

				RicohSetOptions setOptions = new RicohSetOptions(json);
				ApiResponse resp = setOptions.exec();

				if (!resp.hasError()) {
					return true;
				}
			}
		}
		return rc;
	}

	/**
	 * Reads _apiVersion from /osc/state. It falls back to 1 when there is no reply, when the reply
	 * has an error code, or when the field is absent.
	 */
	public Integer getCurrentApiVersion()
	{
		RicohGetState getState = new RicohGetState();
		GetStateResponse resp = (GetStateResponse) getState.exec();

		if (resp != null && !resp.hasError()) {
			return resp.getApiVersion() != null ? resp.getApiVersion() : 1;
		}

		// Version 1 is default
		return 1;
	}

	//
	// cmdId - command id
	//
	private boolean waitForCommandToComplete(String cmdId, int delay)
	{
		// Polls /osc/commands/status with {"id":cmdId} up to six times and sleeps delay ms after
		// each poll that is not "done". With delay 1000 that means six polls and up to about six
		// seconds. A missing or error reply ends the wait at once with false, and only the state
		// "done" gives true.
		int maxCount = 6;
		int cnt = 0;
		boolean rc = false;

		while (cnt++ < maxCount) {
			String msg = "waitForCommandToComplete(" + cmdId + ") attempt " + cnt;

			RicohStatus getStatus = new RicohStatus(cmdId);

			GetStatusResponse cmdResp = (GetStatusResponse) getStatus.exec();

			if (cmdResp == null || cmdResp.hasError()) {
				break;
			}

			if (cmdResp.getState() != null && cmdResp.getState().equals("done")) {
				rc = true;
				break;
			}
			else if (cmdResp.getState() != null) {
				msg = "waitForCommandToComplete currently " + cmdResp.getState();
				// inProgress/unknown
			}

			try {
				// An interrupt ends the wait and the interrupt flag is kept.
				Thread.sleep(delay);
			}
			catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				break;
			}
			catch (Exception ex) {
			}
		}

		return rc;
	}

	/*
		In _captureStatus either the Timer shooting mode or the Interval shooting mode, the value is "shooting".
		If the camera is recording a composite mode, the value is "composite".
		Even when Auto bracket shooting mode is selected and a picture is taken continuously, the value is "idle".
	 */
	private boolean waitForIdle(int maxCount, int delay)
	{
		// Returns on the first reply that carries _captureStatus: true for "idle", and false
		// straight away for any other value, such as "shooting". It sleeps and polls again only
		// when the reply is missing, has an error, or lacks the status. With (3, 1000) that is at
		// most three polls.
		int cnt = 0;

		while (cnt++ < maxCount) {
			RicohGetState getState = new RicohGetState();
			GetStateResponse resp = (GetStateResponse) getState.exec();

			if (resp != null && !resp.hasError()) {
				String status = resp.getCaptureStatus();
				if (status != null) {
					String msg = "waitForIdle status " + status;
					return status.equals("idle");
				}
			}

			try {
				Thread.sleep(delay);
			}
			catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}

		return false;
	}

	/**
	 * Order matters. The session must exist before RicohTakePhoto copies sessionId, and the mode
	 * switch needs the idle camera. The method returns null if any of those steps fails. The delay
	 * argument does not reach the request body, which holds only sessionId.
	 */
	@Override
	public String takePhoto(int delayInMillis) throws FileNotFoundException, IOException
	{
		String fileUri = null;

		if (startSession() && waitForIdle(3, 1000)) {
			if (captureMode == CaptureMode.CMODE_PHOTO || setCaptureMode(CaptureMode.CMODE_PHOTO)) {
				RicohTakePhoto takePhoto = new RicohTakePhoto(delayInMillis);

				ApiResponse resp = takePhoto.exec();

				// The state is fetched and parsed only for diagnostics; nothing from it is kept
				// before the exception is thrown.
				if (resp.hasError()) {
					// Get status so we know what we got
					RicohGetState getStatus = new RicohGetState();
					GetStateResponse state = (GetStateResponse) getStatus.exec();
					if (state != null) {
						state.parseResponse();
					}
					throw new FileNotFoundException("Failed to get response url");
				}

				// An OSC API calling request is returned. It includes fileUri due to the photographic results.
				if (resp.results != null) {
					try {
						if (resp.results.has(("fileUri"))) {
							fileUri = resp.results.getString("fileUri");
							String msg = "fileUri = " + fileUri;
						}
					}
					catch (JSONException e) {
						e.printStackTrace();
						throw new FileNotFoundException("Missing fileUri");
					}
				}

				// The photo may not have been created yet when camera.takePicture returns,
				// so wait for the command to complete.
				if (resp.id != null) {
					boolean status = waitForCommandToComplete(resp.id, 1000);
					String msg = "takePhoto status=" + (status ? "done" : "inProgress/Unknown");
				}
			}
		}
		return fileUri;
	}

	/*
		Start video recording.
	*/
	@Override
	public boolean startVideo()
	{
		boolean rc = false;

		// Same sequence as takePhoto: session, idle check, then a switch to video mode unless it
		// is already recorded as set. RicohStartVideo with CAPTURE_MODE_VIDEO sends no _mode key.
		if (startSession() && waitForIdle(3, 1000)) {
			if (captureMode == CaptureMode.CMODE_VIDEO || setCaptureMode(CaptureMode.CMODE_VIDEO)) {
				RicohStartVideo startVideo = new RicohStartVideo(CAPTURE_MODE.CAPTURE_MODE_VIDEO);

				ApiResponse resp = startVideo.exec();

				String msg = "startVideo: " + resp.toString();

				rc = !resp.hasError();
			}
		}
		return rc;
	}

	/*
		Stop video recording.
	 */
	@Override
	public String[] stopVideo()
	{
		// Skips the idle check, because the camera is expected to be recording. The URIs come from
		// a results array in the _stopCapture reply. FileUrisResponse starts with an empty list,
		// so the result is an empty array when no such array arrives, and null only when no
		// session could be started.
		String[] fileUris = null;

		if (startSession()) {
			RicohStopVideo stopVideo = new RicohStopVideo(CAPTURE_MODE.CAPTURE_MODE_VIDEO);

			FileUrisResponse resp = (FileUrisResponse) stopVideo.exec();

			String msg = "startVideo: " + resp.toString();

			List<String> files = resp.getFiles();
			if (files != null) {
				fileUris = files.toArray(new String[]{});
			}
		}

		return fileUris;
	}

	@Override
	public void setSearchData(ContentValues values)
	{
	}

	@Override
	public void setTransferHires(boolean enable)
	{
	}

	@Override
	public int connect()
	{
		return 0;
	}

	@Override
	public boolean setProfile(JSONObject json)
	{
		return false;
	}

	@Override
	public JSONObject getSettingsProfile()
	{
		return new JSONObject();
	}

	//
	// OSC API commands
	//

	/**
	 * Parses the startSession json reply.
	 * <p/>
	 * {
	 * "name":"camera.startSession",
	 * "state":"done",
	 * "results":{
	 * "sessionId":"SID_0001",
	 * "timeout":180
	 * }
	 * }
	 */
	class StartSessionResponse extends ApiResponse
	{
		/**
		 * Reads a reply shaped like the example above; both getters return null when results or
		 * the key is missing or has the wrong type.
		 */
		public StartSessionResponse(String response)
		{
			super(response);
		}

		public String getSessionId()
		{
			String sid = null;
			if (results != null && results.has("sessionId")) {
				try {
					sid = results.getString("sessionId");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return sid;
		}

		/**
		 * Seconds, as shown in the example reply, which is why startSession multiplies it by 1000.
		 */
		public Integer getTimeout()
		{
			Integer timeout = null;
			if (results != null && results.has("timeout")) {
				try {
					timeout = results.getInt("timeout");
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return timeout;
		}
	}

	//
	// The same response is returned as startSession
	//
	class UpdateSessionResponse extends StartSessionResponse
	{
		public UpdateSessionResponse(String response)
		{
			super(response);
		}
	}

	/**
	 * Calls the startSession command
	 */
	class RicohStartSession extends OscCommand
	{
		public RicohStartSession()
		{
			// With a null params, Android's JSONObject.put drops the key, so the body is just
			// {"name":"camera.startSession"}.
			super(CMD_START_SESSION, null);
		}

		@Override
		public ApiResponse exec()
		{
			super.exec();
			return new StartSessionResponse(response);
		}
	}

	/**
	 * Calls the updateSession command
	 */
	class RicohUpdateSession extends OscCommand
	{
		String sessionId;

		/**
		 * Sends the given id as parameters {"sessionId":...}; the reply has the same shape as
		 * startSession's and replaces the stored id and timeout.
		 */
		public RicohUpdateSession(String sessionId)
		{
			super(CMD_UPDATE_SESSION, null);
			JSONObject json = new JSONObject();
			try {
				json.put("sessionId", sessionId);

			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			this.params = json;
		}

		@Override
		public ApiResponse exec()
		{
			super.exec();
			return new UpdateSessionResponse(response);
		}
	}

	class SetOptionsResponse extends ApiResponse
	{
		public SetOptionsResponse(String response)
		{
			super(response);
		}
	}

	/**
	 * Camera.setOptions
	 */
	class RicohSetOptions extends OscCommand
	{
		/**
		 * Adds sessionId to the caller's own JSONObject, which then becomes the parameters.
		 * Because put with a null value removes the key, no sessionId is sent while there is no
		 * session.
		 */
		public RicohSetOptions(JSONObject params)
		{
			super(CMD_SET_OPTIONS, null);
			try {
				// Normally we shouldn't call setOptions outside of a session
				params.put("sessionId", sessionId);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			this.params = params;
		}

		@Override
		public ApiResponse exec()
		{
			super.exec();
			return new SetOptionsResponse(response);
		}
	}

	class GetInfoResponse extends ApiResponse
	{
		private String manufacturer;
		private String model;
		private String serialNumber;
		private String firmwareVersion;
		private String supportUrl;
		private Boolean gps;
		private Boolean gyro;
		private Integer uptime; // The time elapsed since a camera was turned on (seconds).
		private String[] api;  // API supported
		private Object endpoints; // http and tcp hosts
		private Integer[] apiLevel;  // OSC v2 supports [1,2]

		@Override
		public String toString()
		{
			return "GetStateResponse: manufacturer: " + manufacturer + " model= " + model + " serialNumber= " + serialNumber + " firmwareVersion= " + firmwareVersion + " supportUrl= " + supportUrl + " gps= " + gps + " gyro= " + gyro;
		}

		public GetInfoResponse(String response)
		{
			super(response);
			if (response != null) {
				parseResponse();
			}
		}

		/**
		 * The info reply is read from the top level, not from results. A type mismatch on one key
		 * stops the parse there, so the fields read after it stay null.
		 */
		public void parseResponse() {
			try {
				JSONObject json = new JSONObject(response);
				String msg = "GetInfoResponse: " + json.toString(2);

				if (json.has("manufacturer")) {
					manufacturer = json.getString("manufacturer");
				}

				if (json.has("model")) {
					model = json.getString("model");
				}

				if (json.has("serialNumber")) {
					serialNumber = json.getString("serialNumber");
				}

				if (json.has("firmwareVersion")) {
					firmwareVersion = json.getString("firmwareVersion");
				}

				if (json.has("supportUrl")) {
					supportUrl = json.getString("supportUrl");
				}

				if (json.has("gps")) {
					gps = json.getBoolean("gps");
				}

				if (json.has("gyro")) {
					gyro = json.getBoolean("gyro");
				}

				if (json.has("apiLevel")) {
					JSONArray arr = json.getJSONArray("apiLevel");

					if (arr != null) {
						// Copies the JSON array into an Integer array; for example [1,2] becomes
						// {1,2}.
						Integer[] levels = new Integer[arr.length()];
						for (int i = 0; i < arr.length(); i++) {
							levels[i] = arr.getInt(i);
						}
						apiLevel = levels;
					}
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}

		public String getManufacturer()
		{
			return manufacturer;
		}

		public String getModel()
		{
			return model;
		}

		public String getSerialNumber()
		{
			return serialNumber;
		}

		public String getFirmwareVersion()
		{
			return firmwareVersion;
		}

		public String getSupportUrl()
		{
			return supportUrl;
		}

		public Boolean getGps()
		{
			return gps;
		}

		public Boolean getGyro()
		{
			return gyro;
		}

		public Integer getUptime()
		{
			return uptime;
		}

		public String[] getApi()
		{
			return api;
		}

		public Object getEndpoints()
		{
			return endpoints;
		}

		public Integer[] getApiLevels()
		{
			return apiLevel;
		}

		/**
		 * Takes the largest listed level but never goes below 1: {1,2} gives 2, while an empty or
		 * missing list gives 1.
		 */
		public Integer getHighestApiLevel()
		{
			Integer lvl = 1;  // Version 1 is default
			if (apiLevel == null) {
				Log.e(TAG, "apiLevel json not set");
			}
			else {
				for (Integer level : apiLevel) {
					if (level > lvl) {
						lvl = level;
					}
				}
			}
			return lvl;
		}
	}

	/**
	 * Get Info, test command
	 */
	class RicohGetInfo extends OscGetCommand
	{
		public RicohGetInfo()
		{
			// Here the first argument is the full URL, because OscGetCommand passes its cmd
			// straight to the GET request.
			super(OSC_GETINFO, null);
		}

		@Override
		public GetInfoResponse exec()
		{
			super.exec();

			// Pass the raw string to the response, it will parse itself
			if (response != null) {
				GetInfoResponse info = new GetInfoResponse(response);
				info.parseResponse();
				return info;
			}
			return null;
		}
	}

	/**
	 * Get State
	 */
	class GetStateResponse extends ApiResponse
	{
		private String fingerprint;
		private String sessionId;
		private Integer batteryLevel;
		private Boolean storageChanged;
		private String captureStatus;
		private Integer recordedTime;
		private Integer recordableTime;
		private Integer compositeShootingElapsedTime;
		private String latestFileUri;
		private String batteryState;
		private Integer apiVersion;
		private String[] cameraError;

		@Override
		public String toString()
		{
			return "GetStateResponse: fingerprint: " + fingerprint + " sessionId= " + sessionId + " batteryLvl= " + batteryLevel + " storageChanged= " + storageChanged + " captureStatus= " + captureStatus + " batteryState= " + batteryState + " apiVersion= " + apiVersion + " cameraError= " + (cameraError != null && cameraError.length > 0 ? cameraError[0] : "none");
		}

		public GetStateResponse(String response)
		{
			super(response);
		}

		/**
		 * Most values sit under the "state" object, and the underscore-prefixed keys are read
		 * under those exact names. A bad value stops the parse at that key. _cameraError has its
		 * own try, so a failure there leaves the fields already read intact.
		 */
		public void parseResponse()
		{
			//
			// captureStatus: idle,  shooting, composite, __
			// __ = live prev, video
			// batteryState: normal, chargeCompleted, __
			// storageState: normal, __
			//
			try {
				JSONObject json = new JSONObject(response);
				String msg = "ApiResponse: " + json.toString(2);

				if (json.has("fingerprint")) {
					fingerprint = json.getString("fingerprint");
				}

				if (json.has("state")) {
					JSONObject stateObj = json.getJSONObject("state");

					if (stateObj.has("sessionId")) {
						sessionId = stateObj.getString("sessionId");
					}
					if (stateObj.has("batteryLevel")) {
						batteryLevel = stateObj.getInt("batteryLevel");
					}
					if (stateObj.has("storageChanged")) {
						storageChanged = stateObj.getBoolean("storageChanged");
					}
					if (stateObj.has("_captureStatus")) {
						captureStatus = stateObj.getString("_captureStatus");
					}
					if (stateObj.has("_recordedTime")) {
						recordedTime = stateObj.getInt("_recordedTime");
					}
					if (stateObj.has("_recordableTime")) {
						recordableTime = stateObj.getInt("_recordableTime");
					}
					if (stateObj.has("_compositeShootingElapsedTime")) {
						compositeShootingElapsedTime = stateObj.getInt("_compositeShootingElapsedTime");
					}
					if (stateObj.has("_latestFileUri")) {
						latestFileUri = stateObj.getString("_latestFileUri");
					}
					if (stateObj.has("_batteryState")) {
						batteryState = stateObj.getString("_batteryState");
					}
					if (stateObj.has("_apiVersion")) {
						apiVersion = stateObj.getInt("_apiVersion");
					}

					try {
						if (stateObj.has("_cameraError")) {
							JSONArray arr = stateObj.getJSONArray("_cameraError");
							if (arr != null && arr.length() > 0) {
								// Left null when the array is absent or empty, which toString
								// reports as "none".
								cameraError = new String[arr.length()];
								for (int i = 0; i < arr.length(); i++) {
									cameraError[i] = arr.getString(i);
								}
							}
						}
					}
					catch (JSONException je) {
						je.printStackTrace();
					}
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}

		public String getFingerprint()
		{
			return fingerprint;
		}

		public String getSessionId()
		{
			return sessionId;
		}

		public Integer getBatteryLevel()
		{
			return batteryLevel;
		}

		public Boolean getStorageChanged()
		{
			return storageChanged;
		}

		public String getCaptureStatus()
		{
			return captureStatus;
		}

		public Integer getRecordedTime()
		{
			return recordedTime;
		}

		public Integer getRecordableTime()
		{
			return recordableTime;
		}

		public Integer getCompositeShootingElapsedTime()
		{
			return compositeShootingElapsedTime;
		}

		public String getLatestFileUri()
		{
			return latestFileUri;
		}

		public String getBatteryState()
		{
			return batteryState;
		}

		public Integer getApiVersion()
		{
			return apiVersion;
		}

		public String[] getCameraError()
		{
			return cameraError;
		}
	}

	/**
	 * Get State
	 */
	class RicohGetState extends OscPostCommand
	{
		public RicohGetState()
		{
			// Posts with no body, because params is never set for this command.
			super(OSC_GETSTATE);
		}

		@Override
		public ApiResponse exec()
		{
			super.exec(); // Reply is string only

			// Pass the raw string to the response, it will parse itself
			if (response != null) {
				GetStateResponse state = new GetStateResponse(response);
				state.parseResponse();
				return state;
			}
			return null;
		}
	}

	/**
	 * Get the status array from the movie save response.
	 * A list of the stored file uris within the response "results".
	 */
	private class FileUrisResponse extends ApiResponse
	{
		public List<String> files = new ArrayList<String>();

		private FileUrisResponse(String response)
		{
			super(response);
			if (response != null) {
				processResponse(response);
			}
		}

		public List<String> getFiles()
		{
			return files;
		}

		@Override
		public boolean hasError()
		{
			return super.hasError() || response == null;
		}

		/**
		 * Expects results to be a JSON array of URI strings. Any other shape is caught and leaves
		 * files empty rather than null.
		 */
		void processResponse(String response)
		{
			if (response == null) {
				Log.e(TAG, "Invalid api response: null");
			}

			try {
				JSONObject top = new JSONObject(response);

				if (top.has("results")) {
					JSONArray result = top.getJSONArray("results");

					int len = result.length();
					String msg = "File entries: " + len;

					for (int i = 0; i < len; i++) {
						String file = result.getString(i);
						files.add(file); // result
					}
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Declares its own results field, filled by parseResponse, so getResults returns this copy
	 * rather than the inherited one.
	 */
	class GetStatusResponse extends ApiResponse
	{
		private String name;
		private String state;
		private JSONObject results;

		public GetStatusResponse(String response)
		{
			super(response);
			if (response != null) {
				parseResponse();
			}
		}

		public void parseResponse() {
		  /*
		  // Responses
		  { "name":"camera.listImages",
		  "state":"done"}

		  {"name":"camera.takePicture","id":"1","state":"inProgress","progress":{"completion":0}}
		 */

			try {
				JSONObject json = new JSONObject(response);
				String msg = "GetStatusResponse: " + json.toString();

				if (json.has("name")) {
					name = json.getString("name");
				}

				if (json.has("state")) {
					state = json.getString("state");
				}

				if (json.has("results")) {
					results = json.getJSONObject("results");
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}

		public String getName()
		{
			return name;
		}

		public void setName(String name)
		{
			this.name = name;
		}

		public String getState()
		{
			return state;
		}

		public void setState(String state)
		{
			this.state = state;
		}

		public JSONObject getResults()
		{
			return results;
		}

		public void setResults(JSONObject results)
		{
			this.results = results;
		}

		@Override
		public String toString()
		{
			return "cmd id= " + name + " state= " + state + " results= " + (results != null ? results.toString() : "null");
		}
	}

	class RicohStatus extends OscPostCommand
	{
		/**
		 * The body is the string {"id":cmdId}. If the put fails, params stays null and the status
		 * request goes without a body.
		 */
		public RicohStatus(String cmdId)
		{
			super(OSC_STATUS);

			JSONObject json = new JSONObject();

			try {
				json.put("id", cmdId);
				params = json.toString();
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiResponse exec()
		{
			super.exec();

			if (response != null) {
				GetStatusResponse statusResp = new GetStatusResponse(response);
				statusResp.parseResponse();
				return statusResp;
			}
			return null;
		}
	}

	/**
	 * Calls the takePicture command
	 */
	private class RicohTakePhoto extends OscCommand
	{
		private RicohTakePhoto(int delayInMillis)
		{
			super(CMD_TAKE_PICTURE, null);
			JSONObject json = new JSONObject();
			try {
				json.put("sessionId", sessionId);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			this.params = json;
		}
	}

	/**
	 * Separate from CaptureMode: this enum only chooses the _mode value sent with _startCapture.
	 */
	enum CAPTURE_MODE
	{
		CAPTURE_MODE_VIDEO,
		CAPTURE_MODE_INTERVAL,
		CAPTURE_MODE_COMPOSITE,
		CAPTURE_MODE_BRACKET
	}

	/**
	 * Calls the startCapture command
	 */
	private class RicohStartVideo extends OscCommand
	{
		/**
		 * CAPTURE_MODE_VIDEO sends no _mode key. INTERVAL stays at the "interval" default, while
		 * COMPOSITE and BRACKET overwrite it with their own names.
		 */
		private RicohStartVideo(CAPTURE_MODE mode)
		{
			super(CMD_START_CAPTURE, null);
			JSONObject json = new JSONObject();
			try {
				// Default mode is video

				if (mode != CAPTURE_MODE.CAPTURE_MODE_VIDEO) {
					// Shouldn't happen yet
					String modeStr = "interval";
					if (mode == CAPTURE_MODE.CAPTURE_MODE_COMPOSITE) {
						modeStr = "composite";
					}
					else if (mode == CAPTURE_MODE.CAPTURE_MODE_BRACKET) {
						modeStr = "bracket";
					}

					json.put("_mode", modeStr);
				}

				json.put("sessionId", sessionId);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			this.params = json;
		}
	}

	/**
	 * Calls the stopCapture command
	 */
	class RicohStopVideo extends OscCommand
	{
		public RicohStopVideo(CAPTURE_MODE mode)
		{
			// Only sessionId is sent, whatever mode is passed; the reply is read as a list of
			// saved file URIs.
			super(CMD_STOP_CAPTURE, null);
			JSONObject json = new JSONObject();
			try {
				json.put("sessionId", sessionId);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			this.params = json;
		}

		@Override
		public ApiResponse exec()
		{
			super.exec();
			return new FileUrisResponse(response);
		}
	}

	/**
	 * Reply to the camera.listImages etc command
	 * {
	 * "name":"camera.listImages",
	 * "state":"done",
	 * "results":{
	 * "entries":[
	 * {"name":"R0011542.JPG",
	 * "uri":"100RICOH/R0011542.JPG",
	 * "size":3103940,
	 * "dateTime":"2016:10:06 18:09:24",
	 * "thumbnail":"/9j/4AAQSkZJRg..."}
	 * ]
	 * }
	 * ,...
	 * }
	 */
	private class ListFilesResponse extends ApiResponse
	{
		public List<CameraFile> files = new ArrayList<CameraFile>();
		public String continuationToken;
		Integer totalEntries;

		private ListFilesResponse(String response)
		{
			super(response);
			if (response != null) {
				processResponse(response);
			}
		}

		public List<CameraFile> getFiles()
		{
			return files;
		}

		/**
		 * Tries the plain pattern first and then the one with a zone suffix, parsing both as GMT.
		 * For example, "2016:10:28 10:04:51" gives 1477649091000 ms. It returns 0 when neither
		 * pattern matches.
		 */
		private long parseDate(String dateTimeZone)
		{
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd kk:mm:ss", Locale.US);
			SimpleDateFormat format2 = new SimpleDateFormat("yyyy:MM:dd kk:mm:ssZ", Locale.US);  // odd, cam sometimes appends the TZ

			// There are no timezones, all timestamps are UTC
			format.setTimeZone(TimeZone.getTimeZone("GMT"));
			format2.setTimeZone(TimeZone.getTimeZone("GMT"));

			SimpleDateFormat[] list = {format, format2};
			int idx = 0;
			while (idx < list.length) {
				format = list[idx];
				idx++;

				try {
					Date d = format.parse(dateTimeZone);

					// time in millis
					return d.getTime();
				}
				catch (ParseException pe) {
					String msg = pe.getMessage();
				}
				catch (IllegalArgumentException iae) {
					iae.printStackTrace();
				}
			}
			return 0;
		}

		/**
		 * Missing keys fall back to empty strings and zeros. When both date keys are present,
		 * dateTime is read last and wins. The date is stored in whole seconds, so 1477649091000 ms
		 * becomes 1477649091, and an unparsable date ends up as 0.
		 */
		private void addFile(JSONObject json)
		{
			try {
				String name = "";
				String uri = "";
				Long size = 0L;
				Long date = 0L;
				Integer width = 0;
				Integer height = 0;

				if (json.has("name")) {
					name = json.getString("name");
				}

				if (json.has("uri")) {
					uri = json.getString("uri");
				}

				if (json.has("size")) {
					size = json.getLong("size");
				}

				if (json.has("dateTimeZone")) {
					String dateTimeZone = json.getString("dateTimeZone");
					// 2016:10:28 10:04:51
					date = Math.round(parseDate(dateTimeZone) / 1000.0);
				}

				// no timezone
				if (json.has("dateTime")) {
					String dateTimeZone = json.getString("dateTime");
					// 2016:10:28 10:04:51
					date = Math.round(parseDate(dateTimeZone) / 1000.0);
				}

				if (json.has("width")) {
					width = json.getInt("width");
				}

				if (json.has("height")) {
					height = json.getInt("height");
				}

				String msg = "newFile: " + json.toString();

				RicohFile ricohFile = new RicohFile(uri, name, size, date, 0 /* flags */);
				files.add(ricohFile);
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
		}

		/**
		 * Each entry goes through addFile, which skips an entry that fails to parse. An element
		 * that is not an object aborts the rest of the loop. A missing continuationToken sets the
		 * cursor to null, which marks the listing as exhausted.
		 */
		private void processResponse(String response)
		{
			if (response == null) {
				Log.e(TAG, "Invalid api response: null");
			}

			try {
				JSONObject top = new JSONObject(response);

				if (top.has("results")) {
					JSONObject result = top.getJSONObject("results");

					if (result.has("entries")) {
						JSONArray arr = result.getJSONArray("entries");

						int len = arr.length();
						String msg = "File entries: " + len;

						for (int i = 0; i < len; i++) {
							JSONObject json = arr.getJSONObject(i);

							addFile(json);
						}
					}

					if (result.has("continuationToken")) {
						// Null when exhausted
						token = result.getString("continuationToken");
					}
					else {
						token = null;
					}

					if (result.has("totalEntries")) {
						totalEntries = result.getInt("totalEntries");
					}
				}
			}
			catch (JSONException je) {
				je.printStackTrace();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		public String getContinuationToken()
		{
			return token;
		}
	}

	/**
	 * Request a file list
	 */
	private class ListFiles extends OscCommand
	{
		String continuationToken;
		int count;
		boolean includeThumb;

		/**
		 * Builds parameters such as {"entryCount":50,"detail":true,"includeThumb":false}. The
		 * cursor is added only when non-null, and maxSize 500 only when thumbnails are requested.
		 */
		private ListFiles(int entryCount, String continuationToken, boolean includeThumb)
		{
			super(CMD_LIST_ALL, null);
			this.continuationToken = continuationToken;
			this.count = entryCount;
			this.includeThumb = includeThumb;

			params = new JSONObject();

			try {
				params.put("entryCount", entryCount);
				params.put("detail", true);  // fetch uri, size etc

				if (continuationToken != null) {
					params.put("continuationToken", continuationToken);
				}

				if (includeThumb) {
					params.put("maxSize", 500);
				}
				params.put("includeThumb", includeThumb);  // base64 encoded
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public ApiResponse exec()
		{
			// Always returns a ListFilesResponse. If no reply arrived, it carries the "Invalid
			// response: empty" error.
			super.exec();

			return new ListFilesResponse(response);
		}
	}

	/**
	 * Calls the getImage command.
	 * Returns a finished ApiResponse, note that the body of the file will be streamed to listener and dest param.
	 */
	private class RicohGetImage extends OscCommand
	{
		public SimpleHttp.TransferListener listener;
		public File dest;

		/**
		 * The empty object given to the superclass is replaced below by
		 * {"fileUri":...,"_type":fileType}.
		 */
		private RicohGetImage(String fileUri, String fileType, SimpleHttp.TransferListener listener, File dest)
		{
			super(CMD_GET_IMAGE, new JSONObject());
			this.listener = listener;
			this.dest = dest;
			JSONObject json = new JSONObject();
			try {
				// fileUri: "100RICOH/R0011542.JPG"
				json.put("fileUri", fileUri);
				json.put("_type", fileType);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			params = json;
		}

		/**
		 * Streams the response body into dest through a 32 KB buffer, outside cmdLock. Any 2xx
		 * code counts as success: 200 and 204 pass, while 304 gives 3 when divided by 100 and
		 * fails. On success a synthetic "{}" reply is built; on failure the method returns null.
		 * An IllegalStateException is rethrown, and any other exception is printed and yields
		 * null.
		 */
		@Override
		public ApiResponse exec()
		{
			ApiResponse jsonResp = null;

			try {
				JSONObject json = new JSONObject();
				json.put("name", cmd);
				json.put("parameters", params);

				String msg = "cmd: " + cmd;
				msg = "  json: " + json.toString();

				int rc = SimpleHttp.getFile(listener, OSC_EXECUTE, dest, json.toString().getBytes("UTF-8"), new byte[32768]);
				msg = "Response code=" + rc;

				if (rc > 100 && rc / 100 == 2) {
					// Success, no json response expected, just check the response code
					response = "{}";
					jsonResp = new ApiResponse(response);
				}
			}
			catch (IllegalStateException ise) {
				throw new IllegalStateException(ise.getMessage());
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return jsonResp;
		}
	}

	/**
	 * Calls the getVideo command.
	 * Returns a finished ApiResponse, note that the body of the file will be streamed to listener and dest param.
	 */
	protected class RicohGetVideo extends RicohGetImage
	{
		public SimpleHttp.TransferListener listener;
		public File dest;

		/**
		 * The superclass constructor stores listener and dest in RicohGetImage's own fields, which
		 * are the ones its exec reads. This constructor then switches the command to _getVideo and
		 * sends the type under "type" instead of "_type".
		 */
		private RicohGetVideo(String fileUri, String fileType, SimpleHttp.TransferListener listener, File dest)
		{
			super(fileUri, fileType, listener, dest);
			this.cmd = CMD_GET_VIDEO;
			JSONObject json = new JSONObject();
			try {
				json.put("fileUri", fileUri);
				json.put("type", fileType);
			}
			catch (JSONException e) {
				e.printStackTrace();
			}
			params = json;
		}

		@Override
		public ApiResponse exec()
		{
			// On success the inherited exec has set response to "{}", which gives an error-free
			// FileUrisResponse. On failure response is still null, and the wrapper reports an
			// error.
			super.exec();

			return new FileUrisResponse(response);
		}
	}

	protected class ApiResponse
	{
		public String cmd;
		public String id;
		public JSONObject results;
		public String error;
		public Double progress;
		protected String response;
		public String token;

		/**
		 * Parses the common reply envelope: name, id, the results object, error.code and
		 * progress.completion. A null body sets an error so hasError is true. Keys after a parse
		 * failure stay null.
		 */
		protected ApiResponse(String response)
		{
			this.response = response;
			try {
				if (response != null) {
					JSONObject json = new JSONObject(response);

					if (json.has("name")) {
						cmd = json.getString("name");
					}

					if (json.has("id")) {
						id = json.getString("id");
					}

					if (json.has("results")) {
						results = json.getJSONObject("results");
					}

					if (json.has("error")) {
						JSONObject error = json.getJSONObject("error");
						if (error.has("code")) {
							this.error = error.getString("code");
						}
					}

					if (json.has("progress")) {
						JSONObject prog = json.getJSONObject("progress");
						if (prog.has("completion")) {
							progress = prog.getDouble("completion");
						}
					}
				}
				else {
					error = "Invalid response: empty";
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * True only when an error code was read or the body was null; a reply with state
		 * "inProgress" and no error counts as success.
		 */
		public boolean hasError()
		{
			return error != null;
		}

		public String getError()
		{
			return error;
		}

		@Override
		public String toString()
		{
			return "cmd=" + cmd + ", id=" + id + ", result=" + (results != null ? results.toString() : "empty") + ", error=" + error + ", progress=" + progress;
		}
	}

	protected class OscCommand
	{
		protected String response;
		protected JSONObject params;
		protected String cmd;

		/**
		 * OscCommand for when command is sent as a string
		 * @param cmd Osc api command string
		 * @param params json params
		 */
		protected OscCommand(String cmd, JSONObject params)
		{
			this.cmd = cmd;
			this.params = params;
		}

		/**
		 * The body is {"name":cmd,"parameters":params} encoded as UTF-8 and posted to the execute
		 * endpoint through postJson. It returns null only if an exception escapes; a missing reply
		 * still gives an ApiResponse carrying an error.
		 */
		public ApiResponse exec()
		{
			ApiResponse jsonResp = null;
			try {
				JSONObject json = new JSONObject();
				json.put("name", cmd);
				json.put("parameters", params);

				String msg = "cmd: " + cmd;
				msg = "  json: " + json.toString();

				response = postJson(OSC_EXECUTE, json.toString().getBytes("UTF-8"));

				jsonResp = new ApiResponse(response);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return jsonResp;
		}
	}

	protected class OscGetCommand
	{
		protected String response;
		protected JSONObject params;
		protected String cmd;

		protected OscGetCommand(String cmd, JSONObject params)
		{
			this.cmd = cmd;
			this.params = params;
		}

		/**
		 * cmd holds the target URL here. The 12 * 1000 and 50 * 1000 limits are passed unchanged
		 * to SimpleHttp.getRequestJson, under cmdLock.
		 */
		public ApiResponse exec()
		{
			ApiResponse jsonResp = null;
			try {
				synchronized (cmdLock) {
					response = SimpleHttp.getRequestJson(cmd, params, 12 * 1000, 50 * 1000);
				}

				jsonResp = new ApiResponse(response);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return jsonResp;
		}
	}

	protected class OscPostCommand
	{
		protected String params;
		protected String url = null;
		protected String response = null;

		/**
		 * OscPostCommand for when url is already set
		 * @param url of command
		 */
		protected OscPostCommand(String url)
		{
			this.url = url;
		}

		/**
		 * The params string is encoded with the platform default charset by String.getBytes(); a
		 * null params posts no body.
		 */
		public ApiResponse exec()
		{
			ApiResponse jsonResp = null;
			try {
				response = postJson(url, params != null ? params.getBytes() : null);

				jsonResp = new ApiResponse(response);
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			return jsonResp;
		}
	}

	public class CamInfo extends BaseCamInfo
	{
	}

	/**
	 * Client-side record kept in captureMode; setCaptureMode maps it to the camera's captureMode
	 * option.
	 */
	public enum CaptureMode
	{
		CMODE_UNKNOWN,
		CMODE_PHOTO,
		CMODE_VIDEO,
		CMODE_LIVESTREAM;
	}
}
