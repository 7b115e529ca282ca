/*
 * Receives a memory card's HTTP/SOAP requests chunk by chunk, answers them, and spools and unpacks
 * uploaded photos. processRawReceivedData buffers each chunk, parses the headers and routes the
 * request. StartSession and GetPhotoStatus bodies go through processInputAsNonUpload to the SOAP
 * parsers and response builders. Multipart uploads stream through processInputAsUpload into a
 * spool file, and firmware GETs are streamed straight to the download stream. The calls depend on
 * order: StartSession stores the MAC and server nonce that the GetPhotoStatus credential is
 * checked against, and GetPhotoStatus sets the signature, size, flags, upload key and resume
 * offset that the upload relies on, after which extractPhotoBostBody validates and unpacks the
 * spool file and finish persists the outcome.
 */
package fi.bralanor.card.receiver;

import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.card.SyveRioTarProcessor;
import fi.bralanor.card.HttpMultipart;
import fi.bralanor.card.utils.SyveRioReceiverConstants;
import fi.bralanor.commons.SyveRioDigestUtils;
import fi.bralanor.commons.SyveRioTarHeader;
import fi.bralanor.commons.FileMessageDigest;
import fi.bralanor.commons.utils.ExifInfo;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.nio.channels.FileChannel;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Handles the Eye-Fi card->server http/soap subset of the protocol
 */
public class SyveRioCardReceiver implements ISyveRioCardReceiver {
	private final Logger logger = LoggerFactory.getLogger(SyveRioCardReceiver.class);
	
	private static final String XML_DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static final String SOAP_ENVELOPE_XMLNS = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">";
	/**
	 * The %s in the action start and end templates is filled with the same response element name,
	 * so the opening and closing tags always pair up.
	 */
	private static final String SOAP_BODY_ACTION_START = "<SOAP-ENV:Body><%s xmlns=\"SyveRio/SOAP/EyeFilmService\">";
	private static final String SOAP_BODY_ACTION_END = "</%s></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	private static final String ACTION_START_SESSION_RESPONSE = "StartSessionResponse";
	private static final String ACTION_GET_PHOTO_STATUS_RESPONSE = "GetPhotoStatusResponse";
	private static final String ACTION_UPLOAD_PHOTO_RESPONSE = "UploadPhotoResponse";
	private static final String SOAP_BODY_FAULT_START = "<SOAP-ENV:Body><SOAP-ENV:Fault>";
	private static final String SOAP_BODY_FAULT_END = "</SOAP-ENV:Fault></SOAP-ENV:Body></SOAP-ENV:Envelope>";
	private static final String CREDENTIAL_MISMATCH_ERROR_MESSAGE = "Authentication failure";
	private static final String CREDENTIAL_MISMATCH_ERROR_CODE = "1002";
	private static final String INSUFFICIENT_SPACE_ERROR_MESSAGE = "No space available";
	private static final String INSUFFICIENT_SPACE_ERROR_CODE = "1003";
	/**
	 * The first %s takes the numeric fault code and the second the reason text;
	 * createGetPhotoStatusResponse fills it with either the 1002 or the 1003 pair.
	 */
	private static final String SOAP_BODY_FAULT = "<SOAP-ENV:Code><SOAP-ENV:Value>%s</SOAP-ENV:Value></SOAP-ENV:Code><SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">%s</SOAP-ENV:Text></SOAP-ENV:Reason>";
	private static final String HTTP_RESPONSE_200 = "HTTP/1.1 200 OK\r\n";
	private static final String HTTP_RESPONSE_404 = "HTTP/1.1 404 File not found\r\n";
	/**
	 * These headers are only accepted at the exact position right after a boundary line, where
	 * they mark the part carrying the file data and the part carrying the 32-character integrity
	 * digest.
	 */
	private static final String HTTP_MULTIPART_FILENAME_HEADER = "Content-Disposition: form-data; name=\"FILENAME\"";
	private static final String HTTP_MULTIPART_INTEGRITYDIGEST_HEADER = "Content-Disposition: form-data; name=\"INTEGRITYDIGEST\"";
	/**
	 * Each header constant ends in CRLF because createResponseHeader appends it as-is and then
	 * adds only the blank line that ends the header block.
	 */
	private static final String HTTP_CONTENT_TYPE_HEADER = "Content-Type: text/xml; charset=\"utf-8\"\r\n";
	private static final String HTTP_CONTENT_TYPE_HEADER_FIRMWARE =  "Content-Type: application/octet-stream; \r\n";
	private static final String HTTP_SERVER_HEADER = "Server: Eye-Fi Android/0.0.0.0.1 \r\n";
	/**
	 * Matched as a substring of the GET path; the MAC address follows as the fourth '/'-separated
	 * element.
	 */
	private static final String HTTP_GET_FIRMWARE = "/api/firmware";
	private static final String HTTP_GET = "GET";
	private static final String HTTP_POST = "POST";
	/**
	 * Exact-match paths; any other POST that has a Content-Length is drained, while a POST without
	 * one is treated as multipart whatever its path.
	 */
	private static final String HTTP_POST_NONUPLOAD = "/api/soap/eyefilm/v1";
	private static final String HTTP_POST_UPLOAD = "/api/soap/eyefilm/v1/upload";

	/**
	 * Captured once at construction, so every Date response header and each new upload's transfer
	 * start time show this instant rather than the time of the request.
	 */
	private final Date today = Calendar.getInstance().getTime();
	/**
	 * No time zone is set, so the JVM default zone is used; Locale.US keeps day and month names in
	 * English as HTTP dates expect.
	 */
	private final SimpleDateFormat dateFormatter = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);

	private ISyveRioCardUploadDao cardUploadDao;
	private ISyveRioCardMediaRecipient cardMediaRecipient;
	private ISyveRioCardConfigProvider cardConfigProvider;
	private ISyveRioCardConnection cardConnection;
	private ISyveRioCardDuplicateThreadResponder duplicateThreadResponder;
	private ISyveRioFirmwareDownload fwDownload;

	/**
	 * Upload record for the current session; it must exist before GetPhotoStatus is parsed,
	 * because that parser writes the file name and size into it, and setUploadId creates it.
	 */
	private SyveRioCardUpload deviceUpload;
	
	/**
	 * Volatile, so a read from any thread, such as through rxState, sees the latest value written
	 * during processing.
	 */
	private volatile int uploadState = SyveRioReceiverConstants.UPLOAD_STATE_INITIALIZE;
	
	/**
	 * Both buffers hold bytes decoded as ISO-8859-1, one char per byte, so their lengths equal
	 * byte counts and encoding back with ISO-8859-1 returns the original bytes.
	 */
	private final StringBuilder httpInputBuffer = new StringBuilder();
	private final StringBuilder multipartBuffer = new StringBuilder();
	
	/**
	 * One of the SyveRioReceiverConstants HTTP_REQUEST_STATE values; it persists across
	 * processRawReceivedData calls so one request can span many chunks.
	 */
	private int httpRequestState;
	private Hashtable<String, String> httpHeaders;
	/**
	 * Start position for the header-terminator search; advanced by each chunk's length minus 3 so
	 * a CRLFCRLF split across two chunks is still found.
	 */
	private int httpInputOffset;
	
	/**
	 * -1 when the request carried no usable Content-Length header.
	 */
	private int httpContentLength;
	private int httpContentReceived;
	/**
	 * Body offset where the file part's data starts, or -1 until the FILENAME part header has been
	 * located; reset to -1 for each new request.
	 */
	private int multipartFormFileOffset;
	
	private String multipartBoundaryString = null;
	
	private File inputFile = null; // the spool file where the incoming raw data will be written
	private FileOutputStream writer = null;
	/**
	 * Bytes in the spool file, counting any prefix kept from an earlier attempt; compared against
	 * inFileSize to detect the end of the file data.
	 */
	private int mFileLength = 0;
  
	private String inMac = null;
	private String inFwVersion = null;
	private Integer inSyncMode = null;
	private Integer inProductFeatures = null;
	/**
	 * Destination bits from GetPhotoStatus; the values 2 and 4 are compared with the stored
	 * upload's flags, and 4 also decides whether the event log path is delivered.
	 */
	private int inFlags;
	private String inCNonce;
	/**
	 * Server nonce sent in StartSessionResponse and needed to verify the GetPhotoStatus
	 * credential; finish clears it.
	 */
	private String outSNonce;
	private String inCredential;
	private long inFileSize;
	/**
	 * Resume offset sent to the card in GetPhotoStatusResponse: 0 for a new upload, the kept spool
	 * length for a resumed one, or the full size for one already completed.
	 */
	private int fileOffset = 0;
	/**
	 * Denominator for the progress percentage, fixed when the file part begins.
	 */
	private int expectedUploadLen = 0;
	private String fileSignature;
	private String inFileName;
	private int threadId;
	private String inIntegrityDigest;
	/**
	 * Hex upload key for this MAC, saved once the credential checks out and later appended to the
	 * MD5 integrity digest.
	 */
	private String uploadKey;
	/**
	 * Set after the first EXIF attempt, so thumbnail extraction runs at most once per receiver
	 * even when it found nothing.
	 */
	private boolean doneProcessingExif = false;
	
	// state to track the extraction of requested media and the non-requested event log.
	private boolean finished = false;
	private int percentUploaded = 0;
	/**
	 * Time in milliseconds before which non-final UI updates are dropped; 0 means no update has
	 * gone through yet.
	 */
	private long nextUpdate = 0;

	/**
	 * Token ids for the switch statements in the tag parsers; several of them have no case in
	 * either parser and are recognised only to be ignored.
	 */
	private final static int SOAP_XML_TOKEN_CNONCE = 1;
	private final static int SOAP_XML_TOKEN_CREDENTIAL = 2;
	private final static int SOAP_XML_TOKEN_ENCRYPTION = 3;
	private final static int SOAP_XML_TOKEN_FILEID = 4;
	private final static int SOAP_XML_TOKEN_FILENAME = 5;
	private final static int SOAP_XML_TOKEN_FILESIGNATURE = 6;
	private final static int SOAP_XML_TOKEN_FILESIZE = 7;
	private final static int SOAP_XML_TOKEN_FLAGS = 8;
	private final static int SOAP_XML_TOKEN_GEOTAG = 9;
	private final static int SOAP_XML_TOKEN_MACADDRESS = 10;
	private final static int SOAP_XML_TOKEN_MERGEDELTA = 11;
	private final static int SOAP_XML_TOKEN_MODE = 12;
	private final static int SOAP_XML_TOKEN_OFFSET = 13;
	private final static int SOAP_XML_TOKEN_SNONCE = 14;
	private final static int SOAP_XML_TOKEN_SUCCESS = 15;
	private final static int SOAP_XML_TOKEN_TRANSFERMODE = 16;
	private final static int SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP = 17;
	private final static int SOAP_XML_TOKEN_UPSYNCALLOWED = 18;
	private final static int SOAP_XML_TOKEN_FWVERSION = 19;
	private final static int SOAP_XML_TOKEN_EM_ENABLE = 20;
	private final static int SOAP_XML_TOKEN_EM_THRESHOLD = 21;
	private final static int SOAP_XML_TOKEN_SYNC_MODE = 22;
	private final static int SOAP_XML_TOKEN_PRODUCT_FEATURES = 23;

	// Maps SOAP/XML element names to the token ids handled by the tag parsers.
	private static Map<String, Integer> soapXmlTokenMap = new HashMap<String, Integer>();
	static {
		// Keys must match the element's local name exactly, case included; em_limit maps to the
		// threshold token, matching the tag name startSessionResponse writes.
		soapXmlTokenMap.put("cnonce", SOAP_XML_TOKEN_CNONCE);
		soapXmlTokenMap.put("credential", SOAP_XML_TOKEN_CREDENTIAL);
		soapXmlTokenMap.put("encryption", SOAP_XML_TOKEN_ENCRYPTION);
		soapXmlTokenMap.put("fileid", SOAP_XML_TOKEN_FILEID);
		soapXmlTokenMap.put("filename", SOAP_XML_TOKEN_FILENAME);
		soapXmlTokenMap.put("filesignature", SOAP_XML_TOKEN_FILESIGNATURE);
		soapXmlTokenMap.put("filesize", SOAP_XML_TOKEN_FILESIZE);
		soapXmlTokenMap.put("flags", SOAP_XML_TOKEN_FLAGS);
		soapXmlTokenMap.put("geotag", SOAP_XML_TOKEN_GEOTAG);
		soapXmlTokenMap.put("macaddress", SOAP_XML_TOKEN_MACADDRESS);
		soapXmlTokenMap.put("mergedelta", SOAP_XML_TOKEN_MERGEDELTA);
		soapXmlTokenMap.put("mode", SOAP_XML_TOKEN_MODE);
		soapXmlTokenMap.put("offset", SOAP_XML_TOKEN_OFFSET);
		soapXmlTokenMap.put("snonce", SOAP_XML_TOKEN_SNONCE);
		soapXmlTokenMap.put("success", SOAP_XML_TOKEN_SUCCESS);
		soapXmlTokenMap.put("transfermode", SOAP_XML_TOKEN_TRANSFERMODE);
		soapXmlTokenMap.put("transfermodetimestamp", SOAP_XML_TOKEN_TRANSFERMODETIMESTAMP);
		soapXmlTokenMap.put("upsyncallowed", SOAP_XML_TOKEN_UPSYNCALLOWED);
		soapXmlTokenMap.put("fwversion", SOAP_XML_TOKEN_FWVERSION);
		soapXmlTokenMap.put("em_enable", SOAP_XML_TOKEN_EM_ENABLE);
		soapXmlTokenMap.put("em_limit", SOAP_XML_TOKEN_EM_THRESHOLD);
		soapXmlTokenMap.put("syncmode", SOAP_XML_TOKEN_SYNC_MODE);
		soapXmlTokenMap.put("productfeatures", SOAP_XML_TOKEN_PRODUCT_FEATURES);
	}

	/**
	 * Creates a receiver whose dependencies are set later through the setters.
	 */
	public SyveRioCardReceiver() {
		// init leaves every dependency null, so each setter must be called before the first
		// request is processed.
		init();
	}

	/**
	 * Creates a receiver with all dependencies set.
	 * @param cardConfigProvider
	 * @param cardConnection
	 * @param duplicateThreadResponder
	 * @param cardMediaRecipient
	 * @param cardUploadDao
	 * @param fwDownload
	 */
	public SyveRioCardReceiver(ISyveRioCardConfigProvider cardConfigProvider, ISyveRioCardConnection cardConnection, 
							ISyveRioCardDuplicateThreadResponder duplicateThreadResponder, ISyveRioCardMediaRecipient cardMediaRecipient,
							ISyveRioCardUploadDao cardUploadDao, ISyveRioFirmwareDownload fwDownload) {
		// init runs first because it clears cardMediaRecipient; calling it after the setters would
		// drop the recipient passed in here.
		init();
		setCardConfigProvider(cardConfigProvider);
		setCardConnection(cardConnection);
		setDuplicateThreadResponder(duplicateThreadResponder);
		setCardMediaRecipient(cardMediaRecipient);
		setCardUploadDao(cardUploadDao);
		setFirmwareDownload(fwDownload);
	}

    /**
     * Resets the HTTP request state and clears the media recipient.
     */
	private void init() {
		httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE;
		cardMediaRecipient = null;
	}


	/**
	 * @param uploadId
	 */
	@Override
	public void setUploadId(int uploadId) {
		// An existing upload object is kept and only its id is changed.
		instantiateDeviceUpload();
		deviceUpload.setId(uploadId);
	}
	
    /**
     * Creates the SyveRioCardUpload if there is none yet. Can be called multiple times; 
     * once an upload exists, subsequent invocations are no-ops.
     * 
     * @return always false.
     */
    private boolean instantiateDeviceUpload() {
    	boolean wasCreated = false;
    	if (deviceUpload == null) {
    		deviceUpload = new SyveRioCardUpload();
    	}
    	// Returning false in every case leaves setupNewUpload to decide on the MAC address alone.
    	return wasCreated;
    }
	
	/**
	 * Same value as getUploadState.
	 */
	public final int rxState() {
		return uploadState;
	}	
	
	/**
	 * Performs no-context cleanup: clears the HTTP input buffer and drops the spool file, 
	 * deleting it if the upload is done.
	 */
	@Override
	public void cleanup() {
		// Clears buffered request text; a partial spool file stays on disk, where a later
		// GetPhotoStatus for the same MAC and signature can measure its length to resume.
		httpInputBuffer.setLength(0);
		if (inputFile != null) {
			if (uploadState == SyveRioReceiverConstants.UPLOAD_STATE_COMPLETED) {
				deleteFile(inputFile);
			}
			inputFile = null;
		}
	}
	
	/**
	 * Performs final cleanup: closes the spool writer, reports the upload's end and 
	 * clears the session state.
	 */
	@Override
	public synchronized void finish() {
	    // Flush and close are attempted separately, so a failed flush still lets the stream be
	    // closed.
	    if(writer != null)
	    {
	    	try {
				writer.flush();
			} catch (IOException e) {
				logger.error("finish IOException when flushing the writer", e);
			}
	        try { 
	        	writer.close(); 
	        } 
	        catch (IOException e) { 
	        	logger.error("finish IOException when closing the writer", e);
	        }
	        writer = null;
			inputFile = null;
	    }
		// An upload that never reached the finished state is reported as failed with status -100
		// before it is persisted.
		if (!finished && deviceUpload != null) {
			deviceUpload.setStatusCode(-100);
			deviceUpload.setComplete(true);
			this.cardConnection.onFinishUpload(deviceUpload, false);
		}
		// The record is persisted whenever it exists, and the success callback fires only after it
		// has been stored.
		if (deviceUpload != null) {
			if (logger.isDebugEnabled()) {logger.debug("Update CardUploadDao with a completed upload");}
			deviceUpload.setInProgress(false);
			cardUploadDao.updateUpload(deviceUpload);
			if (finished) {
				this.cardConnection.onFinishUpload(deviceUpload, true);
			}
		}
		// Clearing the nonces and card identity means a new StartSession must run before another
		// credential can match.
		inCNonce = null;
  		outSNonce = null;  
		inMac = null;
  		inFwVersion = null;
  		inSyncMode = null;
  		inProductFeatures = null;
	}
	
	/**
	 * Where apps can perform init
	 */
	@Override
	public void initialize() {		
	};
	
	/**
	 * Verify if a UI update is to be performed immediately or turned away for ratelimiting.
	 * 
	 * @param last
	 * @return
	 */
	private boolean checkRateLimited(boolean last) {
		// Limited only when the update is not final and the previous update set a time still in
		// the future; e.g. an update at 1000 ms sets 1400 ms, a call at 1200 ms is dropped and one
		// at 1400 ms passes.
		long currTime = System.currentTimeMillis();
		if (!last && nextUpdate > 0 && nextUpdate > currTime) {
			return true;
		}
		return false;
	}
	/**
	 * Updates the upload status message and notifies the card connection.
	 * 
	 * @param status The UI message
	 * @param last Whether the update bypasses rate limiting
	 */
	private void updateUI(String status, boolean last) {
		// A dropped update is not queued; its status text is simply lost.
		if (!checkRateLimited(last)) {
			deviceUpload.setStatusMessage(status);
			cardConnection.onUpdateUpload(deviceUpload);
			// Only an update that went through starts a new 400 ms window.
			nextUpdate = System.currentTimeMillis() + 400;
		}
	}

	/**
	 * Similar to updateUI, but appends a numeric argument to the message.
	 * 
	 * @param status The UI message
	 * @param arg The value appended to the message
	 * @param last Whether the update bypasses rate limiting
	 */
	private void updateUIWithArg(String status, int arg, boolean last) {
		// Checked here too so a dropped update skips building the string; updateUI then checks
		// again with the same result.
		if (!checkRateLimited(last)) {
			updateUI(status + arg, last);
		}
	}

	/**
	 * Fills in and persists a new SyveRioCardUpload for the announced file when the current 
	 * upload has no MAC address yet.
	 * @return true if the upload was added
	 */
	private boolean setupNewUpload() {
		boolean newUploadInitiated = false;
		// The record is filled only when it has no MAC yet, i.e. it has not been set up for a file
		// in this session.
		if (instantiateDeviceUpload() || deviceUpload.getMac() == null) {
			deviceUpload.setMac(inMac);
			deviceUpload.setFileName(inFileName);
			deviceUpload.setSignature(fileSignature);
			deviceUpload.setFileSize((int)inFileSize);
			deviceUpload.setFlags(0);
			deviceUpload.setSyncStatus(1);
			// Uses the instant captured at construction, not the current time.
			deviceUpload.setTransferStartTime(today.getTime());
			deviceUpload.setInProgress(true);
			// The start callback fires only when the DAO reports the record as added.
			newUploadInitiated = cardUploadDao.addUpload(deviceUpload);
		}
		if (newUploadInitiated) {
			cardConnection.onStartUpload(deviceUpload);
		}
		return newUploadInitiated;
	}
	
	/**
	 * Handles one chunk of a multipart upload body and returns the HTTP response once the upload
	 * is decided, or an empty string while more data is needed. First the text is buffered until
	 * the file part starts; after that, data is appended to the spool file until the announced
	 * size is reached, when the trailing integrity-digest part is split off and extraction runs.
	 */
	private String processInputAsUpload(byte[] receiveData, int receiveLength) {
		int len, offset = -1;
		String response = "";
		// First phase, running until the FILENAME part header has been seen for this request.
		if (multipartFormFileOffset < 0) {
			appendToInputBuffer(multipartBuffer, receiveData, receiveLength);

			while (true) {
				// Each search starts just past the previous hit so every boundary line is examined
				// once; a hit counts only at the buffer start or right after CRLF.
				offset = multipartBuffer.indexOf("--".concat(multipartBoundaryString).concat("\r\n"), offset+1);
				if (offset < 0) {
					break;
				}
				if (offset == 0 || (multipartBuffer.charAt(offset-2) == '\r' && multipartBuffer.charAt(offset-1) == '\n')) {
					// The part must begin with the FILENAME disposition header directly after the
					// boundary line; its data begins after the blank line that ends that part's
					// headers.
					if ((multipartBuffer.indexOf(HTTP_MULTIPART_FILENAME_HEADER, offset)) == (offset + "--".length() + multipartBoundaryString.length() + "\r\n".length())) {
								multipartFormFileOffset = multipartBuffer.indexOf("\r\n\r\n", offset) + "\r\n\r\n".length();
								break;
							}
						}
					}

					// Not found yet: the text stays in multipartBuffer and the next chunk is
					// appended to it.
					if (multipartFormFileOffset < 0)
						return response;

					// Keeps only the file data received so far.
					multipartBuffer.delete(0, multipartFormFileOffset);

					uploadState = SyveRioReceiverConstants.UPLOAD_STATE_TRANSFERRING_DATA;
					cardConnection.onStartUploadBody(deviceUpload);

					// Example: resuming at fileOffset 8192 with Content-Length 50000 and file data
					// starting 200 bytes into the body gives 8192 + 50000 - 200 = 57992; the
					// trailer parts are included, so progress stays a little under 100 percent
					// until completion sets it.
					expectedUploadLen = fileOffset + httpContentLength - multipartFormFileOffset;

					try {
						// The buffered file data replaces this call's chunk; ISO-8859-1 turns each
						// char back into its original byte.
						receiveData = multipartBuffer.toString().getBytes("ISO-8859-1");
						receiveLength = multipartBuffer.length();
					} catch (UnsupportedEncodingException e) {
						logger.error("UnsupportedEncodingException", e);
					}

					// Emptied so the end-of-data check below sees only text buffered from later
					// chunks.
					multipartBuffer.setLength(0);
		}

		if (deviceUpload == null) {
			logger.error("Unable to setup a new upload");
		} else if (!deviceUpload.isComplete()) {
			try {
				// The spool file is opened in append mode, so a resumed upload writes after the
				// bytes kept by GetPhotoStatus.
				if (inputFile == null) {
					inputFile = getIncomingSpoolFile();
					deviceUpload.setPath(inputFile.getPath());
					cardUploadDao.updateUpload(deviceUpload);
				}
				if (writer == null) {
					writer = new FileOutputStream(inputFile, true);
				}
			} catch (IOException e) {
				logger.error("processInputAsUpload IOException", e);
				return response;
			}
			
			// Entered once this chunk would reach the announced size, and again on every later
			// chunk while trailer text is buffered but not yet resolved.
			if ((mFileLength + receiveLength) >= inFileSize || multipartBuffer.length() > 0) {
				// WE MUST HAVE REACHED THE END OF THE PHOTO DATA!!!
				offset = -1;
				// The chunk is buffered rather than written until the digest part is found, so
				// trailer text is held back from the spool file.
				appendToInputBuffer(multipartBuffer, receiveData, receiveLength);
	
				while (true)
				{
					offset = multipartBuffer.indexOf("--".concat(multipartBoundaryString).concat("\r\n"), offset+1);
					if (offset < 0)
						break;
					// Only a boundary line preceded by CRLF and directly followed by the
					// INTEGRITYDIGEST header counts.
					if ((multipartBuffer.charAt(offset-2) == '\r') && (multipartBuffer.charAt(offset-1) == '\n')) {
						if ((multipartBuffer.indexOf(HTTP_MULTIPART_INTEGRITYDIGEST_HEADER, offset)) == (offset + "--".length() + multipartBoundaryString.length() + "\r\n".length())) {
							break;
						}
					}
				}
				
				// Trailer incomplete: the buffered text waits for the next chunk and the request
				// stays in the multipart state.
				if (offset < 0) {
					return "";
				}
				
				// Length from the boundary start to the digest value, used to check that all 32
				// digest characters have arrived.
				int skip = "--".length() + multipartBoundaryString.length() + "\r\n".length() +
						HTTP_MULTIPART_INTEGRITYDIGEST_HEADER.length() + "\r\n\r\n".length();
				
				// the integrity digest is 32 hex characters
				if ((offset + skip + 32) > multipartBuffer.length()) {
					return "";
				}
				String integPart[];
				try {
					// Splitting at blank lines puts the part headers in the first element and the
					// digest, followed by anything after it, in the second.
					integPart = multipartBuffer.substring(offset).split("\r\n\r\n");
				} catch (Exception e) {
					logger.error("processInputAsUpload Exception", e);
					return "";
				}
				if (integPart.length <= 1) {
					return "";
				}
				
				// Recomputed from the actual header text; only the debug log below uses it.
				skip = integPart[0].length() + "\r\n\r\n".length();
				inIntegrityDigest = integPart[1].substring(0, 32);
				
				if (logger.isDebugEnabled() ) logger.debug("Skip = " + skip + ", integrityDigest = " + inIntegrityDigest );
	
				// Cuts the buffer at the CRLF before the boundary, so what remains is exactly the
				// tail of the file data; e.g. a boundary at 130 keeps 128 chars.
				len = offset - "\r\n".length();
				
				multipartBuffer.setLength(len);
				try {
					receiveData = multipartBuffer.toString().getBytes("ISO-8859-1");
					receiveLength = multipartBuffer.length();
				} catch (UnsupportedEncodingException e) {
					logger.error("processInputAsUpload UnsupportedEncodingException", e);
				}
				multipartBuffer.setLength(0);
			}
			
			try {
				
				// A zero-length chunk writes nothing and leaves mFileLength unchanged.
				if (receiveLength > 0) {
					writer.write(receiveData, 0, receiveLength);
					writer.flush();
					mFileLength += receiveLength;
				}
				// EXIF is read from the partial spool file once enough bytes have arrived, so a
				// thumbnail can be set before the upload ends.
				if (!doneProcessingExif && mFileLength > SyveRioReceiverConstants.MIN_EXIF_FILESIZE) {
					if (cardMediaRecipient != null) {
						ExifInfo einfo = cardMediaRecipient.extractEXIFThumbnail(inputFile.getPath());
						if (einfo != null) {
							if (einfo.getThumbpath() != null) {
								deviceUpload.setThumbnails(einfo.getThumbpath());
							}
							if (einfo.getOrientation() != null) {
								deviceUpload.setOrientation(einfo.getOrientation().shortValue());
							}
						}
					}
					doneProcessingExif = true;
				}
			} catch (IOException e) {
				logger.error("processInputAsUpload UnsupportedEncodingException", e);
				return response;
			}
			
			// inFileSize is the size announced in GetPhotoStatus, so reaching it marks the end of
			// the file data.
			if (mFileLength >= inFileSize) {
				int uploadSuccess = -1;
				try {
					// The writer is closed before extraction so every byte is on disk when the
					// spool file is read back.
					writer.close();
		            writer = null;
		            uploadState = SyveRioReceiverConstants.UPLOAD_STATE_RECEIVED;
					uploadSuccess = extractPhotoBostBody();
					if (uploadSuccess == 0) {
						finished = true;
						deviceUpload.setComplete(true);
						// Adds this session's destination bits to those stored from earlier
						// uploads of the same file.
						deviceUpload.setFlags(deviceUpload.getFlags() | this.inFlags);
						deviceUpload.setPercent(100);
						deviceUpload.setStatusCode(0);
						if (logger.isDebugEnabled() ) logger.debug("Upload completed: fileLength = " + mFileLength + " expected length = " + expectedUploadLen);
						uploadState = SyveRioReceiverConstants.UPLOAD_STATE_COMPLETED;
						deviceUpload.setTransferEndTime(System.currentTimeMillis());
						cardUploadDao.updateUpload(deviceUpload);
						updateUI("", false);
						response = createUploadResponse(true);
						return response;
					}
				} catch (IOException e) {
					logger.error("processInputAsUpload IOException when closing the writer", e);
				}
				// Reached with the non-zero extraction code, or with -1 when closing the writer
				// failed.
				deviceUpload.setStatusCode(uploadSuccess);
				logger.error("Upload failed(" + uploadSuccess + ")");
				this.cardConnection.onFinishUpload(deviceUpload, false);
				deviceUpload.setTransferEndTime(0L);
				uploadState = SyveRioReceiverConstants.UPLOAD_STATE_FAILED;
				cardUploadDao.updateUpload(deviceUpload);
				response = createUploadResponse(false);
			} else {
				// Example: 24900 bytes of 49800 expected gives 0.5, stored as 50 percent.
				float progress = (float)mFileLength/(float)expectedUploadLen;
				percentUploaded = (int)(progress * 100.0f);
				deviceUpload.setPercent(percentUploaded);
				updateUIWithArg("received bytes: ", mFileLength, false);
			}
		} else {
			// An upload that GetPhotoStatus found complete is answered with success at once,
			// without writing any of the body.
			if (logger.isDebugEnabled() ) logger.debug("Re-upload completed. fileLength = " + mFileLength);
			
			deviceUpload.setPercent(100);
			deviceUpload.setComplete(true);
			deviceUpload.setStatusCode(0);
			this.cardConnection.onFinishUpload(deviceUpload, true);
			
			deviceUpload.setTransferEndTime(System.currentTimeMillis());
			uploadState = SyveRioReceiverConstants.UPLOAD_STATE_COMPLETED;
			finished = true;
			response = createUploadResponse(true);
		}
		return response;
	}

	/**
	 * Called when processing starts for a raw http request in order to identify which kind 
	 * of request is being processed.
	 * 
	 * @param headerList
	 */
	private void extractHeaders(String headerList[]) {		
		// The request line is split on spaces and other lines on ': '; a line matching neither
		// shape is skipped, and a repeated header keeps its last value.
		String   headerLineComponents[];
		
		for (int i = 0; i < headerList.length; i++) {
			headerLineComponents = headerList[i].split(" ");
			// matches is a whole-string regex match, so the first word must be exactly POST or
			// GET; e.g. 'POST /api/soap/eyefilm/v1 HTTP/1.1' stores '/api/soap/eyefilm/v1'.
			if (headerLineComponents.length >= 2 && (headerLineComponents[0].matches("POST") || headerLineComponents[0].matches("GET"))) {
				// this is the request line; store the path under the method name
				httpHeaders.put(headerLineComponents[0], headerLineComponents[1]);
			} else {
				// Only the text between the first and second ': ' is stored, so a value that
				// itself contains ': ' is cut short.
				headerLineComponents = headerList[i].split(": ");
				if (headerLineComponents.length >= 2) {
					httpHeaders.put(headerLineComponents[0], headerLineComponents[1]);
				}
			}
		}
	}
	
	/**
	 * Parses a StartSession body, keeping the client nonce, normalised MAC address, firmware
	 * version, sync mode and product features on this receiver; returns false when the pull parser
	 * reports an XML or I/O error.
	 */
	private boolean parseStartSessionRequest(String bodyString) {
		if (logger.isDebugEnabled() ) logger.debug("SyveRioCardReceiver::in " + bodyString);
		SoapXmlTagParser parser = new SoapXmlTagParser() {
			private SyveRioCardReceiver protocol = SyveRioCardReceiver.this;
			@Override
			public void parse(String name, String text) {
				Integer i = soapXmlTokenMap.get(name);
				if (i != null) {
					switch(i.intValue()) {
						case SOAP_XML_TOKEN_CNONCE:
							if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
							// A nonce failing the pattern is stored as null, which
							// startSessionResponse reports as error 1005.
							protocol.inCNonce = text.trim().toLowerCase();
							if (!SyveRioReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN.matcher(protocol.inCNonce).matches()) {
								protocol.inCNonce = null;
							}
							break;
						case SOAP_XML_TOKEN_MACADDRESS:
							if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
							// Lower-cased and rebuilt from the pattern's six groups joined with
							// hyphens, so every stored MAC has one form; a non-matching value
							// becomes null, which startSessionResponse reports as 1004.
							protocol.inMac = text.trim().toLowerCase();
							Matcher regexpMatcher = SyveRioReceiverConstants.MAC_PATTERN.matcher(protocol.inMac);
							if (!regexpMatcher.matches()) {
								protocol.inMac = null;
							} else {
								protocol.inMac = 	regexpMatcher.group(1) + "-" +
													regexpMatcher.group(2) + "-" +
													regexpMatcher.group(3) + "-" +
													regexpMatcher.group(4) + "-" +
													regexpMatcher.group(5) + "-" +
													regexpMatcher.group(6);
							}
							break;
						case SOAP_XML_TOKEN_TRANSFERMODE:
							try {
								// The value is only logged, in hex; the mode sent back comes from
								// the config provider.
								Integer val = Integer.parseInt(text);
								if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + Integer.toHexString(val) + "\"");
							} catch(Exception e) {
								logger.error("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
								logger.error("parseStartSessionRequest", e);
							}
							break;
						case SOAP_XML_TOKEN_FWVERSION:
							if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
							protocol.inFwVersion = text.trim().toLowerCase();
							break;
						case SOAP_XML_TOKEN_SYNC_MODE:
							if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
							try {
								// A value that does not parse leaves any earlier value in place.
								protocol.inSyncMode = Integer.parseInt(text.trim());
							} catch(Exception e) {
								e.printStackTrace();
							}
							break;
						case SOAP_XML_TOKEN_PRODUCT_FEATURES:
							if (logger.isDebugEnabled() ) logger.debug("StartSession tag: name = \"" + name + "\"  text = \"" + text + "\"");
							try {
								protocol.inProductFeatures = Integer.parseInt(text.trim());
							} catch(Exception e) {
								e.printStackTrace();
							}
							break;
						default:
							break;
					}
				}
}
		};

		return parseBodyAsSoapXml(bodyString, parser);
}
	
	/**
	 * Asks the media recipient for the spool file keyed by MAC and file signature;
	 * createGetPhotoStatusResponse measures this same file to choose the resume offset.
	 */
	private File getIncomingSpoolFile() {
		return cardMediaRecipient.getSpoolFileForUpload(inMac, fileSignature);
	}	
	
	private File getSpoolFile(String fileName) {
		return cardMediaRecipient.getSpoolFileForUpload(inMac, fileName);
	}
	
	private File getExtractedFile(String fileName) {
		return cardMediaRecipient.getOutputFileForUpload(inMac, fileName);
	}
	
    // Convert hex string to byte array
	private byte[] getHexBytes(String s) {
		   // Expects an even number of hex digits; e.g. '0aff' gives the bytes 0x0A and 0xFF.
		   int len = s.length();
		    byte[] data = new byte[len/2];
		    for (int i = 0; i < len; i+=2) 
		      data[i/2] = (byte)Integer.parseInt(s.substring(i, i+2), 16);
		      return data;
	}	
	
	/**
	 * Uses SyveRioDigestUtils.calcIntegrityDigest to read the content of the uploaded 
	 * photo, and make sure it matches the MD5 hash digest received from the Eye-Fi 
	 * device.
	 * 
	 * @param inputStream
	 * @param passedDigest
	 * @param uploadKey
	 * @param inFilesize
	 * @return
	 */
	private boolean validateIntegrityCheck(FileInputStream inputStream, String passedDigest, String uploadKey, long inFilesize) {
		// do the integrity check on the input file
		FileMessageDigest digester = new FileMessageDigest();
		if (!digester.setDigestType("MD5")) {
			logger.error("Unable to get MD5 digest instance");
			return false;
		}
		// Above 16 MiB (16777216 bytes) the connection is given a 600000 ms processing time for
		// the digest.
		if (inFilesize > (16 * 1024 * 1024)) {
			this.cardConnection.setProcessingTime(600000L);
		}
		digester.setMaxLength(inFilesize);
		digester.reset();
		// The digest covers the file bytes from 0 to the announced size, then the upload key's raw
		// bytes are added, so a match needs both the data and the key that GetPhotoStatus saved.
		SyveRioDigestUtils.calcIntegrityDigest(inputStream, 0L, inFilesize, digester);
		byte[] hex = SyveRioDigestUtils.hexStringToByteArray(uploadKey);
		digester.update(hex);
		String integrityDigest = digester.getDigestHex();
		// Compared as strings, so the card's digest must use the same hex case as getDigestHex.
		if (integrityDigest.equals(passedDigest)) {
			if (logger.isDebugEnabled()) {
				logger.debug("Integrity digest calculated from the input file matches the integrity digest received from the Eye-Fi card.");
			}
			return true;
		}
		logger.error("Integrity test failed: " + integrityDigest + " vs " + passedDigest);
		return false;
	}
	
	/**
	 * Unpacks the validated spool file, a tar stream holding the media entry and an optional
	 * event-log entry, and hands the results to the media recipient. Returns 0 on success or a
	 * negative code: -10 digest mismatch, -1 I/O error, -5 rewind failure, -6 bad tar header, -3
	 * no output file, -7 recipient refused.
	 */
	private int extractPhotoBostBody() {
		SyveRioTarHeader mediaTarHeader = null;
		int rc = 0;
		
        updateUI("File received, validating...", true);

	    //move pictures to holding file; also move logs
	    FileInputStream inputStream = null;
	    FileChannel inputChannel = null;
	    File mediaOutputFile = null;
	    File eventLogOutputFile = null;
	    FileOutputStream outputStream = null;
	    FileChannel outputChannel = null;
	    long totalOffset = 0;

	    // validate integrity
	    try {
	    	// A failure here leaves rc at -1, which skips the block below.
	    	inputStream = new FileInputStream(inputFile);
	    	inputChannel = inputStream.getChannel();
	    } catch (IOException e) {
	    	logger.error("extractPhotoBostBody IOException when retrieving an inputChannel from the inputStream", e);
	    	rc = -1;
	    }

	    // do/while(false) gives a block that break can leave at the first error, with the stream
	    // cleanup placed after it.
	    do {
	    	if (rc != 0) {
	    		break;
	    	}

	    	// A missing or mismatched digest closes the stream, deletes the spool file and forgets
	    	// it.
	    	if (inIntegrityDigest == null || !validateIntegrityCheck(inputStream, inIntegrityDigest, uploadKey, inFileSize)) {
	    		rc = -10;
	    		logger.error("Integrity digest check failed. Removing the upload");
	    		try {
					inputStream.close();
					inputStream = null;
				} catch (IOException e) {
					logger.error("extractPhotoBostBody IOException when closing the inputStream", e);
				}
	    		deleteFile(inputFile);
	    		inputFile = null;
	    		break;
	    	}
	    	uploadState = SyveRioReceiverConstants.UPLOAD_STATE_VALIDATED;
			try {
				// The digest read moved the shared stream and channel position; rewinding lets the
				// tar header be read from the start.
				inputChannel.position(0);
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when positioning the inputChannel to 0", e);
				rc = -5;
				break;
			}

	    	// Extract as much of the tar body as you can and write to a file
	    	byte tarBytes[] = SyveRioTarProcessor.getTarBytes(inputStream, 0);
	    	if (tarBytes == null) {
				rc = -6;
	    		break;
	    	}
	    	// totalOffset tracks the archive position and starts with the header length.
	    	totalOffset += tarBytes.length;
	    	
	    	try {
	    		mediaTarHeader = new SyveRioTarHeader(tarBytes);
	    	} catch (IllegalArgumentException e) {
	    		logger.error("extractPhotoBostBody IllegalArgumentException when creating the SyveRioTarHeader", e);
	  	    	rc = -6;
	    		break;
	    	}
	    	
	  	    mediaTarHeader.debugPrint();

		    mediaOutputFile = getExtractedFile(inFileName);
		    try {
		    	if (mediaOutputFile == null) {
					logger.error("Output file creation error");
			    	rc = -3;
			        break;
		    	}
		    	
		    	outputStream = new FileOutputStream(mediaOutputFile);
		    } catch (FileNotFoundException e) {
		    	logger.error("extractPhotoBostBody FileNotFoundException when creating the outputStream", e);
		    	rc = -3;
		        break;
		    }

		    try {
		    	outputChannel = outputStream.getChannel();

		    	// Transfer bytes from this channel's file to the given writable byte channel.
		    	// bytes are transferred, beginning at the given position, to the given target channel; the bytes 
		    	// will be drawn from this channel's file and written to the target channel. If the source file 
		    	// has fewer than count bytes remaining then only the remaining bytes are transferred.

		    	long maxBytes = (2 * 1024 * 1024);
		    	long iterNumBytes = maxBytes;
		    	// The header read advanced the channel, so the media data starts at the current
		    	// position.
		    	long offset = inputChannel.position();
		    	long endOffset = offset + mediaTarHeader.getSize();
		    	// Copies in chunks of at most 2 MiB, advancing by what transferTo reports; e.g. 5
		    	// MiB goes as 2, 2 and 1 MiB.
		    	while (offset < endOffset) { 
		    		if ((endOffset-offset) < iterNumBytes) {
		    			iterNumBytes = endOffset - offset;
		    		} 
		    		offset += inputChannel.transferTo(offset, iterNumBytes, outputChannel);
		    	}
		    } catch (IOException e) {
		    	logger.error("extractPhotoBostBody IOException when transferring the inputChannel to the outputChannel", e);
		    	deleteFile(mediaOutputFile);
		    	rc = -1;
		    	break;
		    }
		    
		    try {
				outputStream.flush();
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when flushing the outputStream", e);
				rc = -1;
				break;
			}
		    	
		    // Eye-Fi card only stores mtime, not atime and not ctime
		    Calendar cal = Calendar.getInstance();
		    // Adjust timestamp from Eye-Fi by current offset from GMT
		    
		    setLastModifiedTimeOnFile(mediaOutputFile, 1000L * mediaTarHeader.getMtime() - cal.getTimeZone().getOffset(System.currentTimeMillis()));
	    } while (false);

		// Closed whether or not the block succeeded; a close failure turns a success into -1.
		if (outputStream != null) {
			try {
				outputStream.close();
				outputStream = null;
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when closing the outputStream", e);
				rc = -1;
			}
		}
	    
	    // On any error the input is closed here and nothing is delivered; the spool file remains
	    // except after a digest failure.
	    if (rc != 0) {
	    	if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.error("extractPhotoBostBody IOException when closing the inputStream", e);
					rc = -1;
				}
	    	}
			return rc;
		}    
		
		// Skips the media data rounded up to the 512-byte tar block size; e.g. a 1000-byte entry
		// occupies 1024 bytes and a 1024-byte one exactly 1024.
		totalOffset += (mediaTarHeader.getSize() + 511) & ~511;
		// Extract as much of the logs as you can and write to a file

		do {    
		    try {
		    	// Failures while reading the log entry only leave this block; they never change
		    	// rc.
		    	inputChannel.position(totalOffset);
		    } catch (IOException e) {
		    	logger.error("extractPhotoBostBody IOException when positioning the inputChannel to the appropriate offset", e, totalOffset);
		    	break;
		    }
	
	    	byte tarBytes[] = SyveRioTarProcessor.getTarBytes(inputStream, -1);
	    	if (tarBytes == null) {
	    		logger.error("No log file or invalid");
	    		break;
	    	}
	
	    	// Do we have anything? If not, it'll be nulls from the LSB of the last block
	    	int x;
	    	// A header made only of zero bytes is the tar end marker, meaning no log entry
	    	// follows.
	    	for (x = 0; (x < tarBytes.length) && (tarBytes[x] == 0); x++) {}
			if (x >= tarBytes.length) {
				break;
			} 
			
	    	SyveRioTarHeader eventLogTarHeader = null;
	    	try {
	    		eventLogTarHeader = new SyveRioTarHeader(tarBytes);
	    	} catch (IllegalArgumentException e) {
	    		logger.error("extractPhotoBostBody IllegalArgumentException when creating the SyveRioTarHeader", e);
	    		break;
	    	}
	    	
	  	    eventLogTarHeader.debugPrint();
	
		    try {
				// Named after the media file plus '.log' and placed in the spool location.
				eventLogOutputFile = getSpoolFile(inFileName + ".log");
	
				outputStream = new FileOutputStream(eventLogOutputFile);
			} catch (FileNotFoundException e) {
				logger.error("extractPhotoBostBody FileNotFoundException when creating the output stream", e);
		    	break;
			}
	
			try {
				outputChannel = outputStream.getChannel();
		    	// Copies the log entry starting just after its header.
		    	inputChannel.transferTo(inputChannel.position(), eventLogTarHeader.getSize(), outputChannel);
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when transferring the inputChannel to the outputChannel", e);
				deleteFile(eventLogOutputFile);
				eventLogOutputFile = null;
				break;
			}
			
			try {
				outputStream.flush();
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when flushing the output stream", e);
				break;
			}
			// If there was an error with the log file, just live without it
			
			setLastModifiedTimeOnFile(eventLogOutputFile, 1000L * eventLogTarHeader.getMtime() - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
			// Reached only when the log was written and flushed, so the upload records a log path
			// only in that case.
			deviceUpload.setEventLogPath(eventLogOutputFile.getAbsolutePath());
		} while (false);

		// Non-null here only when the log output stream was opened, since the media stream was set
		// to null after closing.
		if (outputStream != null) {
			try {
				outputStream.close();
			} catch (IOException e) {
				logger.error("extractPhotoBostBody IOException when closing the output stream", e);
			}
		}
		
		try {
			// inputStream is non-null here because every earlier failure path has already
			// returned.
			inputStream.close();
		} catch (IOException e) {
			logger.error("extractPhotoBostBody IOException when closing the input stream", e);
		}
		
		// rc remains 0 (Success) since the event log copy processing is not as crucial as the uploaded media processing. 
		
	    if (rc == 0 && 
	    		( (cardMediaRecipient == null) ||
	    		  (((inFlags & 4) != 0) ?
	    			   !cardMediaRecipient.takeDelivery(
	    					   deviceUpload, mediaOutputFile.getAbsolutePath(), 
	    					   eventLogOutputFile != null ? eventLogOutputFile.getAbsolutePath() : null, 
	    					   inFlags)
	    			   :
	    			   !cardMediaRecipient.takeDelivery(
	    					   deviceUpload, mediaOutputFile.getAbsolutePath(), 
	    					   null, 
	    					   inFlags))
	    		)
	    	) { // failed to forward photo onto it's destination via media recipient.
	    	// The extracted files are removed when there is no media recipient or it refuses
	    	// delivery; the log path is offered to it only when flag bit 4 is set.
	    	deleteFile(mediaOutputFile);
	    	if (eventLogOutputFile != null) {
	    		deleteFile(eventLogOutputFile);
	    	}
	    	// The null-recipient branch marks the upload finished with rc 0, while a refusal by a
	    	// recipient returns -7.
	    	if (cardMediaRecipient != null) {
	    		rc = -7;
	    	} else {
	    		finished = true;
	    	}
	    }
		return rc;
	}
	
	private void setLastModifiedTimeOnFile(File file, long lastModifiedTime) {
		// The result of setLastModified is only logged; a failure does not affect the upload.
		if (file.setLastModified(lastModifiedTime)) {
			if (logger.isDebugEnabled()) {
					logger.debug("Altered the last modified timestamp on " + file.getName());
			}
		} else {
			if (logger.isDebugEnabled()) {
					logger.debug("Failed to alter the last modified timestamp on " + file.getName());
			}	
		}
	}
	
	private void deleteFile(File fileToDelete) {
		// Deletion failures are only logged, and only at debug level.
		if (fileToDelete.delete()) {
			if (logger.isDebugEnabled()) {
					logger.debug("Successfully deleted " + fileToDelete.getName());
			}
		}
		else {
			if (logger.isDebugEnabled()) {
					logger.debug("Failed to delete " + fileToDelete.getName());
			}			
		}
	}
		
	/**
	 * Returns the new length on success, 0 when the file could not be opened or was deleted after
	 * a failed truncate, and -1 when even the delete failed; the caller uses the result as the
	 * resume offset.
	 */
	private int truncateFile(String filepath, int newFileLength)
	{
		File file = new File(filepath);
				
		try {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			
			try {
				raf.setLength(newFileLength);
			} catch (IOException e) {
				logger.error("truncateFile IOException. Truncate failed, delete file " + filepath, e);
				if (file.delete()) {
					newFileLength = 0;
				} else {
					newFileLength = -1;
				}
			}
			
			raf.close();
		} catch (FileNotFoundException e) {
			logger.error("truncateFile FileNotFoundException", e);
			newFileLength = 0;
		} catch (IOException e) {
			logger.error("truncateFile FileNotFoundException", e);
		}
		
		return newFileLength;
	}
	
	/**
	 * Builds the full HTTP 200 response with an UploadPhotoResponse whose success element is
	 * 'true' or 'false'.
	 */
	private String createUploadResponse(boolean success) {
		StringBuilder responseBody = new StringBuilder(300);
		StringBuilder response = new StringBuilder(300);
		
		responseBody.append(SyveRioCardReceiver.XML_DOC);
		responseBody.append(SyveRioCardReceiver.SOAP_ENVELOPE_XMLNS);
		responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_START, SyveRioCardReceiver.ACTION_UPLOAD_PHOTO_RESPONSE));
		responseBody.append("<success>" + success+ "</success>");
		responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_END, SyveRioCardReceiver.ACTION_UPLOAD_PHOTO_RESPONSE));

		// Content-Length uses the char count, which equals the byte count because the body is
		// plain ASCII.
		StringBuilder responseHeaders = createResponseHeader(today, responseBody.toString().length());
		response.append(SyveRioCardReceiver.HTTP_RESPONSE_200);;	
		response.append(responseHeaders);
		response.append(responseBody);
		if (logger.isDebugEnabled() ) logger.debug("SyveRioCardReceiver::out " + response.toString());
		
		return response.toString();
	}
	
	/**
	 * Builds only the status line and headers; the caller writes the firmware bytes after them,
	 * and a failure yields a bare 404 status line and blank line without the headers built above.
	 */
	private String createFirmwareResponse(boolean success, int length) {
		StringBuilder responseHeaders = createResponseHeader(today, length,
				SyveRioCardReceiver.HTTP_CONTENT_TYPE_HEADER_FIRMWARE);
		StringBuilder response = new StringBuilder(300);
		
		if (!success) {
			response.append(SyveRioCardReceiver.HTTP_RESPONSE_404);
			response.append("\r\n");
		} else {
			response.append(SyveRioCardReceiver.HTTP_RESPONSE_200);
			response.append(responseHeaders);
		}
		

		
		if (logger.isDebugEnabled() ) logger.debug("SyveRioCardReceiver::out " + response.toString());
		
		return response.toString();
	}	
	
	/**
	 * Walks the XML with a namespace-aware pull parser and passes each text node seen while inside
	 * an element to tagParser with that element's local name; returns true only when the document
	 * was read to its end.
	 */
	private boolean parseBodyAsSoapXml(String bodyString, SoapXmlTagParser tagParser) {
		boolean success = false;
		try {
		    XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		    factory.setNamespaceAware(true);
		    // create a new XPP
		    XmlPullParser xpp = factory.newPullParser();
		    // define string source for XPP
		    xpp.setInput(new StringReader(bodyString));

		    // read parsed elements
		    int eventType = xpp.getEventType();
		    // After an end tag inTag is false, so text between a child's end and its parent's end
		    // is not reported; whitespace before a nested child is reported under the parent's
		    // name, which the parsers ignore unless that name is in the token map.
		    Boolean inTag = false;
		    String currentTag = null;
		    while (eventType != XmlPullParser.END_DOCUMENT) {
		         if(eventType == XmlPullParser.START_TAG)
		         {
		        	 inTag = true;
		             // With namespace awareness getName is the local name, so a prefixed element
		             // such as ns1:cnonce is seen as cnonce.
		             currentTag = xpp.getName();
		         }
		         else if(eventType == XmlPullParser.END_TAG)
		         {
		        	 inTag = false;
		             currentTag = null;
		         }
		         else if(eventType == XmlPullParser.TEXT)
		         {
		        	 if (inTag) {
		        		 tagParser.parse(currentTag, xpp.getText());
		        	 }
		         }
		         eventType = xpp.next();
		    }
			success = true;
		} catch (XmlPullParserException e) {
			logger.error("parseBodyAsSoapXml: XmlPullParserException", e);
		} catch (IOException e) {
			logger.error("parseBodyAsSoapXml: IOException", e);
		}
		return success;
}
	
	/**
	 * Method that defines the anonymous implementation of the SoapXmlTagParser interface triggered by 
	 * parseBodyAsSoapXml() on all nodes of the GetPhotoStatus SOAP/XML stream.
	 * @param bodyString
	 * @return
	 */
	private boolean parseGetPhotoStatusRequest(String bodyString) {
		if (logger.isDebugEnabled() ) logger.debug("SyveRioCardReceiver::in " + bodyString);
		SoapXmlTagParser parser = new SoapXmlTagParser() {
			private SyveRioCardReceiver protocol = SyveRioCardReceiver.this;

			@Override
			public void parse(String name, String text) {
				if (logger.isDebugEnabled() ) logger.debug("GetPhotoStatus tag: name = \"" + name + "\"  text = \"" + text + "\"");
				Integer i = soapXmlTokenMap.get(name);
				if (i == null) {
					return ;
				}

				switch(i) {
					case SOAP_XML_TOKEN_CREDENTIAL:
						// Stored lower case; a value failing the pattern becomes null, which
						// counts as a credential mismatch.
						protocol.inCredential = text.trim().toLowerCase();
						if (!SyveRioReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN.matcher(protocol.inCredential).matches()) {
							protocol.inCredential = null;
						}
						break;
					case SOAP_XML_TOKEN_FILENAME:
						String s = text;
						// Keeps the last path segment and its first two dot-separated parts; e.g.
						// 'DCIM/100/IMG_0001.JPG.tar' gives 'IMG_0001.JPG', so the name needs at
						// least one dot.
						int separator = Math.max(s.lastIndexOf('/'), s.lastIndexOf('\\'));
						s = s.substring(separator + 1);
						String sarray[] = s.split("\\.");
						protocol.inFileName = sarray[0]+"."+sarray[1];
						// Writes into the upload record, so deviceUpload must exist before this
						// request is parsed.
						deviceUpload.setFileName(inFileName);
						break;
					case SOAP_XML_TOKEN_FILESIGNATURE:
						protocol.fileSignature = text.trim().toLowerCase();
						if (!SyveRioReceiverConstants.SIGNATURE_CNONCE_CREDENTIAL_PATTERN.matcher(protocol.fileSignature).matches()) {
							protocol.fileSignature = null;
						}
						break;
					case SOAP_XML_TOKEN_FILESIZE:
						// Parsed as an int and copied into the upload record.
						protocol.inFileSize = Integer.parseInt(text.trim());
						deviceUpload.setFileSize((int)protocol.inFileSize);
						break;
					case SOAP_XML_TOKEN_FLAGS:
						protocol.inFlags = Integer.parseInt(text.trim());
						break;
					default:
						if (logger.isDebugEnabled() ) logger.debug("No match for tag " + name + " when parsing soap. Skipping to the next tag");
						break;
				}
			}
		};

		return parseBodyAsSoapXml(bodyString, parser);
}

	/**
	 * Verifies the GetPhotoStatus credential and answers either with a SOAP fault or with the file
	 * id and resume offset; on success it also loads or creates the upload record and sets the
	 * resume state that processInputAsUpload uses.
	 */
	private String createGetPhotoStatusResponse() {
		long fileId = -1;
		fileOffset = 0;
		
		// get receiving key
		String receiverKey = cardConfigProvider.getUploadKey(inMac);
		String expectedCredential = null;
		
		if (receiverKey != null && outSNonce != null) {
			// Expected credential: MD5 of the bytes given by the hex string of MAC without
			// separators, upload key and server nonce, in that order; the key comes before the
			// nonce here, unlike the StartSession credential.
			expectedCredential = SyveRioDigestUtils.md5Hex(getHexBytes(getUnhyphenatedMACAddress() + receiverKey + outSNonce));
		}
		
		// A missing credential, key or server nonce leaves the comparison failing and counts as a
		// mismatch.
		boolean credMismatch = inCredential == null || !inCredential.equals(expectedCredential);
		
		String s;
		if ((receiverKey == null) || credMismatch) {
			if (credMismatch) {
				if (logger.isDebugEnabled()) {logger.debug("Credential mismatch");}
				this.cardConnection.credentialMismatch(inMac);
			}
			StringBuilder errorBody = new StringBuilder();
			errorBody.append(SyveRioCardReceiver.XML_DOC);
			errorBody.append(SyveRioCardReceiver.SOAP_ENVELOPE_XMLNS);
			errorBody.append(SyveRioCardReceiver.SOAP_BODY_FAULT_START);
			
			// The fault code depends on storage: 1002 authentication failure when space is
			// available, otherwise 1003 no space, whatever caused the rejection.
			if (cardUploadDao.spaceAvailable(inFileSize)){
				errorBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_FAULT,
											SyveRioCardReceiver.CREDENTIAL_MISMATCH_ERROR_CODE,
											SyveRioCardReceiver.CREDENTIAL_MISMATCH_ERROR_MESSAGE));
			}else{
				errorBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_FAULT,
											SyveRioCardReceiver.INSUFFICIENT_SPACE_ERROR_CODE,
											SyveRioCardReceiver.INSUFFICIENT_SPACE_ERROR_MESSAGE));
			}
			
			errorBody.append(SyveRioCardReceiver.SOAP_BODY_FAULT_END);
			StringBuilder responseHeaders = createResponseHeader(today, errorBody.toString().length());
			StringBuilder response = new StringBuilder();
			response.append(SyveRioCardReceiver.HTTP_RESPONSE_200);	
			response.append(responseHeaders);
			response.append(errorBody);
			s = response.toString();
		} else {
			// Saved for the integrity digest check at the end of the upload.
			uploadKey = receiverKey;
			
			// Replaces the session's upload object with the stored record for this signature, or
			// with null when none exists.
			deviceUpload = cardUploadDao.getUpload(fileSignature);
			
			if (deviceUpload != null) {
				// a requested destination flag (bits 2 and 4) that the stored upload does not have yet
				boolean destinationAdded = ((inFlags & ~deviceUpload.getFlags() & 6) != 0);
				
				// Worked example: inFlags 6 and stored flags 2 give 6 & ~2 & 6 = 4, so the upload
				// resumes for the new destination.
				if (destinationAdded) {
					inputFile = getIncomingSpoolFile();
					// The bytes already in the spool file become the resume offset.
					fileOffset = (int)inputFile.length();
					if (logger.isDebugEnabled() ) logger.debug("In-progress upload. Have " + fileOffset + ". Need " + deviceUpload.getFileSize());
					
					if (fileOffset != deviceUpload.getFileSize()) {
					//try truncate the file:
						int alignedSize = fileOffset & ~(4096-1);
						// A partial spool length is rounded down to a 4096-byte multiple and the
						// file truncated to match; e.g. 10000 becomes 8192, while 8192 is kept as
						// is.
						if (fileOffset != alignedSize) { // if the file is corrupted
							int rc = truncateFile(inputFile.getPath(), alignedSize);
							// The truncate result, including 0 after a delete, becomes the offset
							// reported to the card; a fresh File for the same path is made unless
							// it returned -1.
							fileOffset = rc;
							if (rc > -1) {
								inputFile = new File(inputFile.getPath());
							}
						}
					}						
					
					//strip out the bits we've handled
					inFlags &= ~(deviceUpload.getFlags() & 6);
					// Continuing the example, inFlags 6 with stored flags 2 leaves 4; the record
					// is marked incomplete so processInputAsUpload writes the body.
					deviceUpload.setComplete(false);
					deviceUpload.setPath(inputFile.getPath());
					cardUploadDao.updateUpload(deviceUpload);
				} else {
					if (logger.isDebugEnabled() ) logger.debug("Upload was completed already");
					// An offset equal to the full size and a complete record make
					// processInputAsUpload accept the body without writing it.
					fileOffset = (int)inFileSize;
					inFlags = 0;
					deviceUpload.setComplete(true);
				}
				fileId = deviceUpload.getFileId();
				// mFileLength starts at the resume offset so the end-of-data check counts the kept
				// bytes.
				mFileLength = fileOffset;
			}
			
			if (deviceUpload == null) {
				if (logger.isDebugEnabled() ) logger.debug("New upload " + inFileName);
				// No stored record: setupNewUpload fills and stores the record for this file.
				setupNewUpload();
				fileId = deviceUpload.getFileId();
				fileOffset = 0;
			}
			
			StringBuilder responseBody = new StringBuilder();
			responseBody.append(SyveRioCardReceiver.XML_DOC);
			responseBody.append(SyveRioCardReceiver.SOAP_ENVELOPE_XMLNS);
			responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_START, SyveRioCardReceiver.ACTION_GET_PHOTO_STATUS_RESPONSE));
			responseBody.append("<fileid>" + fileId +"</fileid>");
			// mode is always 0.
			responseBody.append("<offset>"+ fileOffset + "</offset><mode>0</mode>");
			responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_END, SyveRioCardReceiver.ACTION_GET_PHOTO_STATUS_RESPONSE));
			StringBuilder responseHeaders = createResponseHeader(today, responseBody.length());
			StringBuilder response = new StringBuilder();
			response.append(SyveRioCardReceiver.HTTP_RESPONSE_200);	
			response.append(responseHeaders);
			response.append(responseBody);
			if (logger.isDebugEnabled() ) logger.debug("SyveRioCardReceiver::out " + response.toString());
			s = response.toString();
		}
		
		return s;
	}
	
	/**
	 * Both ':' and '-' are removed because the result is fed into getHexBytes; e.g.
	 * 'aa-bb-cc-dd-ee-ff' gives 'aabbccddeeff'.
	 */
	private String getUnhyphenatedMACAddress() {
		return inMac == null 
				? null
				: inMac.replaceAll(":","").replaceAll("-","");
	}

	/**
	 * Takes the text after the first '/', e.g. 'Card/4.5' gives '4.5'; text after a second '/' is
	 * dropped, and null is returned when there is no '/'.
	 */
	private String getFWVersion(String userAgent) {
		String []parts = userAgent.split("/");
		return parts.length < 2 ? null : parts[1].trim();
	}
	
	/**
	 * Answers StartSession: checks the configured key, MAC and client nonce in that order, then
	 * returns either the expected credential, a fresh server nonce and the card's configuration,
	 * or a SOAP fault with code 1001, 1004 or 1005.
	 */
	private String startSessionResponse() {
		Integer transferMode;
		Long transferTimestamp;
		byte[] b;
		String md5sum = null;
		int errorCode = 0;
		String errorMsg = null;
		String receiverKey = cardConfigProvider.getUploadKey(inMac);
		if (receiverKey == null) {
			errorCode = 1001;
			errorMsg = "SyveRioCardReceiver is not authorized to receive pictures";
		} else if (inMac == null) {
			errorCode = 1004;
			errorMsg = "No mac address provided in StartSession";
		} else if (inCNonce == null) {
			errorCode = 1005;
			errorMsg = "No cnonce provided in StartSession";
		} else {
			// Credential: MD5 of the bytes of the hex string MAC + client nonce + key.
			b = getHexBytes(getUnhyphenatedMACAddress() + inCNonce + receiverKey);
			md5sum = SyveRioDigestUtils.md5Hex(b);
		}
		
		// Evaluated for faults too, and expects a User-Agent header to be present.
		String fwVersion = getFWVersion(httpHeaders.get("User-Agent"));
		StringBuilder responseBody = new StringBuilder();
		responseBody.append(SyveRioCardReceiver.XML_DOC);
		responseBody.append(SyveRioCardReceiver.SOAP_ENVELOPE_XMLNS);

		if (errorCode == 0) {
			transferMode = cardConfigProvider.getTransferMode(inMac);
			transferTimestamp = cardConfigProvider.getTransferModeTimestamp(inMac);
			// 16 seed bytes from SecureRandom hashed into a 32-hex-digit server nonce, kept for
			// the GetPhotoStatus credential check.
			outSNonce = SyveRioDigestUtils.md5Hex(SecureRandom.getSeed(16));
			responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_START, SyveRioCardReceiver.ACTION_START_SESSION_RESPONSE));
			responseBody.append("<credential>" + md5sum+ "</credential>");
			responseBody.append("<snonce>" + outSNonce+ "</snonce>");
			responseBody.append("<transfermode>");
			// The config provider must return a non-null mode and timestamp for an authorised MAC,
			// since toString is called on both.
			responseBody.append(transferMode.toString());
			responseBody.append("</transfermode>");
			responseBody.append("<transfermodetimestamp>");
			responseBody.append(transferTimestamp.toString());
			responseBody.append("</transfermodetimestamp>");
			responseBody.append("<upsyncallowed>1</upsyncallowed>");

			responseBody.append("<fwversion>" +fwDownload.getFirmwareVersion(inMac, fwVersion) + "</fwversion>");
			// syncmode is only included when the card sent one, and the em tags only when the
			// provider returns a value.
			if (inSyncMode != null) {
				responseBody.append("<syncmode>" +cardConfigProvider.getSyncMode(inMac, inSyncMode) + "</syncmode>");
			}	
			Integer emEnable = cardConfigProvider.getEndlessMemoryEnable(inMac);
			if (emEnable != null) {
				responseBody.append("<em_enable>" + emEnable + "</em_enable>");
			}
			Integer emThreshold = cardConfigProvider.getEndlessMemoryThreshold(inMac);
			if (emThreshold != null) {
				responseBody.append("<em_limit>" + emThreshold + "</em_limit>");
			}
			responseBody.append(String.format(SyveRioCardReceiver.SOAP_BODY_ACTION_END, SyveRioCardReceiver.ACTION_START_SESSION_RESPONSE));
		} else {
			logger.error(errorMsg);
			responseBody.append(SyveRioCardReceiver.SOAP_BODY_FAULT_START);
			responseBody.append("<SOAP-ENV:Code><SOAP-ENV:Value>" + errorCode + "</SOAP-ENV:Value></SOAP-ENV:Code>");
			responseBody.append("<SOAP-ENV:Reason><SOAP-ENV:Text xml:lang=\"en-US\">");
			responseBody.append(errorMsg);
			responseBody.append("</SOAP-ENV:Text></SOAP-ENV:Reason>");
			responseBody.append(SyveRioCardReceiver.SOAP_BODY_FAULT_END);
			
			cardConnection.onErrorFromStartSession(errorCode);
		}
		
		StringBuilder responseHeaders = createResponseHeader(today, responseBody.toString().length());
		StringBuilder response = new StringBuilder();
		response.append(SyveRioCardReceiver.HTTP_RESPONSE_200);	
		response.append(responseHeaders);
		response.append(responseBody);
		
		if (logger.isDebugEnabled() ) logger.debug("startSessionResponse: " + response.toString());
		
		return response.toString();
	}


	/**
	 * Dispatches a complete non-upload body by its SOAPAction header, which includes the double
	 * quotes; returns an empty string when there is no SOAPAction, the action is unknown, parsing
	 * fails, or the duplicate check returns an empty signature.
	 */
	private String processInputAsNonUpload() {
		String s;
		String	soapAction;
		boolean	success;
		
		s = "";
		soapAction = httpHeaders.get("SOAPAction");
		
		if (soapAction == null) {
			return s;
		}
		
		if (logger.isDebugEnabled() ) logger.debug("SoapAction == " + soapAction);
		
		if ("\"urn:StartSession\"".equals(soapAction)) {
			success = parseStartSessionRequest(httpInputBuffer.toString());
			if (success) {
				s = startSessionResponse();
			}
		} else if ("\"urn:GetPhotoStatus\"".equals(soapAction)) {
			success = parseGetPhotoStatusRequest(httpInputBuffer.toString());
			if (success) {
				if (logger.isDebugEnabled() ) logger.debug("PhotoStatus: fileName = " + inFileName + ", size = " + inFileSize + ", flags = " + inFlags + ", sig = " + fileSignature);
				// The responder returns the signature to use; an empty string means no response is
				// built for this request.
				String ifs = duplicateThreadResponder.checkForDuplicateThreads(threadId, fileSignature);
				if (!"".equals(ifs)) {
					fileSignature = ifs;
					// update status.
					deviceUpload.setStatusMessage("Received file info");
					s = createGetPhotoStatusResponse();
				}
			} else {
				if (logger.isDebugEnabled() ) logger.debug("PhotoStatus not complete");
			}
		} else {
			logger.error("NO IDEA what kind of call this is.");
		}
		return s;
	}
	
	private String processInputFirmwareRequest() {
		FirmwareInfo fwinfo;
		String mac = "";
		DataOutputStream outStream = null;
		InputStream in = null;
		BufferedInputStream bIn = null;
		if (logger.isDebugEnabled()) logger.debug("firmware download ");
	
		String getVal = httpHeaders.get("GET");
		String params[] = getVal.split("/"); //GET "/api/firmware/macaddr"; macaddr {XX:XX:XX:XX:XX:XX}
		
		// Splitting '/api/firmware/aa:bb:cc:dd:ee:ff' gives '', 'api', 'firmware' and the MAC,
		// hence index 3.
		if (params.length < 4) {
			logger.error("fw request mac param missing ");
			return null;
		}
		mac = params[3];
		// 17 is the length of six two-digit groups with five separators; longer values pass this
		// check.
		if (mac.length() < 17) {
			logger.error("invalid mac addr: " +mac);
			return null;
		}
		try {
			outStream = fwDownload.getOutputStream();
			if (outStream == null)
				return null;
			fwinfo = fwDownload.getFirmware(mac.toLowerCase());
			if (fwinfo == null) {
				String httpResponse = createFirmwareResponse(false, 0);
				// No firmware for this MAC: a 404 is sent and the stream is still closed in the
				// finally block.
				outStream.writeBytes(httpResponse);
				outStream.flush();
				return null;
			} else {
				//write without http chunk format
				in = fwinfo.getFirmware();
				bIn = new BufferedInputStream(in);
				String httpResponse = createFirmwareResponse(true, fwinfo.getLength());
				outStream.writeBytes(httpResponse);
				// Copies in 4096-byte reads until end of stream; the Content-Length header comes
				// from fwinfo.getLength, so it must match the stream's byte count.
				byte []buff = new byte [4096];
				int len=0;
				len=bIn.read(buff);
				while(len != -1) {
					outStream.write(buff, 0, len);
					len=bIn.read(buff);
				}
				outStream.flush();
				//send notification that firmware has been downloaded
				fwDownload.onFirmwareDownloadComplete(mac.toLowerCase());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// Both streams are closed on every path, with close errors ignored.
			if (outStream != null) {
				try{
					outStream.close();
				} catch (Exception e) {};
			}
			if (bIn != null) {
				try {
					bIn.close();
				} catch (Exception e) {}
			}
		}
		return null;
	}
	
	/**
	 * All raw data received from the Eye-Fi server is processed through this method.
	 * 
	 * @param receiveData The raw data received from the Eye-Fi server
	 * @param receiveLength The length of the data received
	 * @return
	 */
	@Override
	public String processRawReceivedData(byte[]receiveData, int receiveLength) {
		String response = "";
		// A new request starts with an empty text buffer; in other states the buffer keeps earlier
		// chunks of the same request.
		if (httpRequestState == SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE) {
			httpInputBuffer.setLength(0);
		}
		
		// Multipart chunks bypass the text buffer and go to processInputAsUpload, so uploads are
		// not held to the 16384-character limit.
		if (httpRequestState != SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_BODY_MULTIPART) {
			if (httpInputBuffer.length() + receiveLength > 16384) {
				logger.error("HTTP input buffer overflow!");
				uploadState = SyveRioReceiverConstants.UPLOAD_STATE_FAILED;
				// null, unlike the empty string, signals the overflow to the caller;
				// httpRequestState is left unchanged.
				return null;
			}
			appendToInputBuffer(httpInputBuffer, receiveData, receiveLength);
		}
		
		for(;;) {
			switch(httpRequestState) {
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE: // read headers
				// Per-request fields, including the multipart buffer and file offset, are reset
				// before any header of the new request is read.
				httpInputOffset = 0;
				httpContentLength = -1;
				httpContentReceived = 0;
				httpHeaders = new Hashtable<String, String>();
				multipartBuffer.setLength(0);
				multipartFormFileOffset = -1;
				httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_HEADERS;

				/* FALL THROUGH to next case */
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_HEADERS: // scan headers
				int offset = httpInputBuffer.indexOf("\r\n\r\n", httpInputOffset);
				// Example: a first 100-byte chunk without the terminator moves the search start to
				// 97, so a CRLFCRLF starting in its last three bytes is found once the next chunk
				// arrives.
				httpInputOffset += receiveLength - 3;
				if (offset < 0) {
					// this might have been an earlier packet, but if not, it is more than likely the one with the headers
					if (logger.isDebugEnabled()) {logger.debug("offset too small (no headers) ");}
					return response;
				}
				extractHeaders(httpInputBuffer.substring(0, offset).split("\r\n"));
				// Drops the headers and terminator, leaving only the body bytes received so far;
				// receiveLength now counts those.
				httpInputBuffer.delete(0, offset + 4);
				receiveLength = httpInputBuffer.length();
				
				// An unparsable Content-Length stays -1 and is handled like a missing one.
				if (httpHeaders.containsKey("Content-Length")) {
					try {
						httpContentLength = Integer.parseInt(httpHeaders.get("Content-Length").trim());
					} catch (NumberFormatException e) {
						logger.error("processRawReceivedDate NumberFormatException when parsing the Content-Length header", e);
					}
				}
	
				// Routing: non-POST/GET requests and unknown paths are drained, firmware GETs are
				// served, the upload path or a POST without length is multipart, and the SOAP path
				// is read as a whole body.
				if (!(httpHeaders.containsKey(HTTP_POST) || httpHeaders.containsKey(HTTP_GET))) {
					if (logger.isDebugEnabled()) {logger.debug("Wasn't a post or a get, skip");}
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_DRAINING;
				} else if (httpHeaders.get(HTTP_GET) != null && httpHeaders.get(HTTP_GET).indexOf(HTTP_GET_FIRMWARE) != -1) {
					// firmware download request
					if (logger.isDebugEnabled()) {logger.debug("GET request - start processing");}
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_GET_FIRMWARE;
				} else if (httpHeaders.get(HTTP_POST) == null) {
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_DRAINING;
				} else if (httpHeaders.get(HTTP_POST).equals(HTTP_POST_UPLOAD) || httpContentLength < 0) {
					// Might be a photo upload, might be some log transfer. Parse it as multipart, and we'll sort it out later.
					HttpMultipart multi = new HttpMultipart();
					multipartBoundaryString = multi.getBoundaryString(httpHeaders);
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_BODY_MULTIPART;
					if (receiveLength > 0) {
						// Body bytes that arrived with the headers move into multipartBuffer and
						// receiveLength becomes 0, so the multipart case does not add them a
						// second time.
						multipartBuffer.append(httpInputBuffer.toString());
						httpContentReceived += receiveLength; 
						receiveLength = 0; // we already took care of it.
					} else {
						// No body yet: the next chunk goes straight to the multipart case.
						return response;
					}
				} else if (httpHeaders.get(HTTP_POST).equals(HTTP_POST_NONUPLOAD)) {
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_BODY;
				} else {
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_DRAINING;
				}
				
				// Loops back into the switch with the new state, so the body part of this chunk is
				// handled in the same call.
				continue;
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_BODY_MULTIPART: // upload photo
				httpContentReceived += receiveLength;
				// receiveData is the raw chunk; when coming straight from the header case
				// receiveLength is 0, so only the buffered body is processed.
				response = processInputAsUpload(receiveData, receiveLength);
				// An empty response means the upload needs more data and keeps the state; any
				// other response ends the request.
				if (response.matches("")) {
					return response;
				} else {
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE;
					return response;
				}
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_RECEIVING_BODY: // read non-upload data
				httpContentReceived += receiveLength;
				// The body accumulates in httpInputBuffer across calls until it reaches
				// Content-Length; with no Content-Length (-1) it is processed at once.
				if (httpInputBuffer.length() >= httpContentLength) {
					response = processInputAsNonUpload();
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE;
				}
				return response;
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_GET_FIRMWARE: // read firmware GET
				httpContentReceived += receiveLength;
				// With no Content-Length header the length is -1, so the request is served on this
				// call.
				if (httpInputBuffer.length() >= httpContentLength) {
					response = processInputFirmwareRequest();
					httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE;
				}
				return response;
			case SyveRioReceiverConstants.HTTP_REQUEST_STATE_DRAINING: // skip content
				httpContentReceived += receiveLength;
                // Counts body bytes to skip; with a length of -1 the state returns to idle on the
                // first call.
                if (httpContentReceived >= httpContentLength) {
                    httpRequestState = SyveRioReceiverConstants.HTTP_REQUEST_STATE_IDLE;
                }
                return response;
			}
			// Only reached for a state value not handled above.
			break;
		}
		
		return response;
	}
	
	
	/**
	 * Utility method allows injecting the date, content length and content type into 
	 * the outgoing HTTP headers.
	 * 
	 * @param date
	 * @param length
	 * @param contentType
	 * @return
	 */
	private StringBuilder createResponseHeader(Date date, int length, String contentType) {
		// contentType, when given, must end in CRLF; the trailing blank line ends the header
		// block.
		StringBuilder responseHeaders = new StringBuilder();;
		responseHeaders.append("Connection: Keep-Alive\r\n");
		responseHeaders.append("Date: "+ dateFormatter.format(date) +"\r\n");
		responseHeaders.append("Pragma: no-cache\r\n");
		responseHeaders.append(SyveRioCardReceiver.HTTP_SERVER_HEADER);
		responseHeaders.append("Content-Length: "+ length + "\r\n");
		if (contentType == null)
			responseHeaders.append(SyveRioCardReceiver.HTTP_CONTENT_TYPE_HEADER);
		else
			responseHeaders.append(contentType);
		responseHeaders.append("\r\n");
		return responseHeaders;
	}
	
	/**
	 * Utility method that assembles the response headers with the default XML content type.
	 * @param date
	 * @param length
	 * @return
	 */
	private final StringBuilder createResponseHeader(Date date, int length) {
		return createResponseHeader(date, length, null);
	}
	
	/**
	 * Utility method 
	 * @param inputBuffer
	 * @param receiveData
	 * @param receiveLength
	 */
	private void appendToInputBuffer(StringBuilder inputBuffer, byte[] receiveData, int receiveLength) {
		try {
			// ISO-8859-1 maps each byte to one char, so binary data survives and re-encodes to the
			// same bytes.
			inputBuffer.append(new String(receiveData, 0, receiveLength, "ISO-8859-1"));
		} catch(UnsupportedEncodingException e) {
			logger.error("UnsupportedEncodingException while appending to inputBuffer", e);
		}				
	}
	
	@Override
	public ISyveRioCardUploadDao getCardUploadDao() {
		return cardUploadDao;
	}

	@Override
	public void setCardUploadDao(ISyveRioCardUploadDao cardUploadDao) {
		this.cardUploadDao = cardUploadDao;
	}
	

	@Override
	public ISyveRioCardMediaRecipient getCardMediaRecipient() {
		return cardMediaRecipient;
	}

	@Override
	public void setCardMediaRecipient(ISyveRioCardMediaRecipient cardMediaRecipient) {
		this.cardMediaRecipient = cardMediaRecipient;
	}
	

	@Override
	public ISyveRioCardConfigProvider getCardConfigProvider() {
		return cardConfigProvider;
	}

	@Override
	public void setCardConfigProvider(ISyveRioCardConfigProvider cardConfigProvider) {
		this.cardConfigProvider = cardConfigProvider;
	}

	@Override
	public ISyveRioCardConnection getCardConnection() {
		return cardConnection;
	}

	@Override
	public void setCardConnection(ISyveRioCardConnection cardConnection) {
		this.cardConnection = cardConnection;
	}

	@Override
	public ISyveRioCardDuplicateThreadResponder getDuplicateThreadResponder() {
		return duplicateThreadResponder;
	}

	@Override
	public void setDuplicateThreadResponder(ISyveRioCardDuplicateThreadResponder duplicateThreadResponder) {
		this.duplicateThreadResponder = duplicateThreadResponder;
	}

	public void setFirmwareDownload(ISyveRioFirmwareDownload fwDownload) {
		this.fwDownload = fwDownload;
	}
		
	/**
	 * @return the fileSignature
	 */
	public String getFileSignature() {
		return fileSignature;
	}


	/**
	 * @return the uploadState
	 */
	@Override
	public int getUploadState() {
		return uploadState;
	}

	/**
	 * @param uploadState the uploadState to set
	 */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}
	

	/**
	 * @return the threadId
	 */
	public int getThreadId() {
		return threadId;
	}

	/**
	 * @param threadId Sets the thread id used by the duplicateThreadResponder to prevent simultaneous uploads of the same content
	 */
	public void setThreadId(int threadId) {
		this.threadId = threadId;
	}	
	
	/**
	 * Callback receiving the text content of each SOAP/XML element.
	 */
	private interface SoapXmlTagParser {
		/**
		 * Called once for each text node, with the enclosing element's local name.
		 */
		public void parse(String tag, String value);
	}
}
