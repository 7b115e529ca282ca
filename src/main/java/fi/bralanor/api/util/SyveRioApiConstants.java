/*
 * Collects the string and integer values shared by the API client: parameter names, a server host
 * and API version, header names, numeric result and state codes, mode and type values, device
 * types, timeouts, default endpoint URLs and configuration keys. Every member is static and
 * carries no behaviour, so other code reads them by class name. Nearly all are final fields set
 * from literals, which makes them compile-time constants. Java copies these into each class that
 * uses them, so a changed value reaches callers only after they are recompiled. The three default
 * URLs are the exception. Several numbers repeat within and across groups, so a bare number only
 * has meaning together with the group it came from.
 */
package fi.bralanor.api.util;

/**
 * Declared final so it cannot be subclassed; it holds no instance state and every value is read
 * statically.
 */
public final class SyveRioApiConstants {

	/**
	 * Callers match on the string value, not the field name, so renaming a field keeps behaviour
	 * while editing a value changes every place that uses it.
	 */
	public static final String SYVERIO_PRIVACY = "Privacy";
	public static final String SYVERIO_ERROR_RESPONSE_KEY = "ERROR";
	public static final String SYVERIO_RESIZE = "Resize";
	public static final String SYVERIO_TAGS = "Tags";
	public static final String SYVERIO_DESCRIPTION = "Description";
	public static final String SYVERIO_ALBUM_NAME = "AlbumName";
	/**
	 * SYVERIO_SERVER_NAME and SYVERIO_V3_SERVER_NAME hold the same host. The URLs at 228-230 are
	 * separate literals, so changing either name leaves those URLs as they are.
	 */
	public static final String SYVERIO_SERVER_NAME = "api.photo-cloud.example";
	public static final String SYVERIO_V3_SERVER_NAME = "api.photo-cloud.example";
	/**
	 * The version is kept as a string, and the default URLs below repeat "3" as part of separate
	 * literals, so changing this value leaves those URLs on version 3.
	 */
	public static final String SYVERIO_CURRENT_API_VERSION = "3";
	
	public static final String SYVERIO_UPLOAD_FILE_IDENTIFIER = "FILE";
	public static final String SYVERIO_LOCALE = "locale";
	/**
	 * The content-length name is a custom X- header, separate from the standard Content-Length
	 * header, so reading one never yields the other.
	 */
	public static final String SYVERIO_RESPONSE_HEADER_VALUE = "Eye-Fi";
	public static final String SYVERIO_RESPONSE_HEADER_CONTENT_LENGTH_NAME = "X-Eye-Fi-Content-Length";
	public static final String SYVERIO_RESPONSE_HEADER_NAME = "X-Eye-Fi";

	public static final String SYVERIO_ADD_LOCATION = "AddLocation";
	public static final String SYVERIO_ADD_TAGS = "AddTags";
	public static final String SYVERIO_ADD_DESCRIPTION = "AddDescription";
	public static final String SYVERIO_ADD_SYVERIO_TO_ALBUM = "AddSyveRioToAlbum";
	public static final String SYVERIO_CATEGORY = "Category";
	public static final String SYVERIO_GEO_FILE_IDENTIFIER = "EventLog";
	
	/**
	 * Client-side codes sit in their own blocks, 11001-11003 here and 10001-10006 below, above
	 * every other number in this class (the next highest is 4156), so they cannot be confused with
	 * server codes.
	 */
	public static final int SYVERIO_FIRST_CHUNK = 11001;
	public static final int SYVERIO_GET_SERVER_ID = 11002;
	public static final int SYVERIO_REQUESTED_EXIT = 11003;
	
	/**
	 * Uploader states run without gaps from -18 to -11. They are the only negative values in the
	 * class, so a test such as value >= -18 && value <= -11 picks out exactly these eight.
	 */
	public static final int SYVERIO_UPLOADER_CARD_CONNECTED = -18;
	public static final int SYVERIO_UPLOADER_XFER_IN_PROGRESS = -17;
	public static final int SYVERIO_UPLOADER_PAUSED_DIRECTMODE = -16;
	public static final int SYVERIO_UPLOADER_PAUSED_MEDIA_OFFLINE = -15;
	public static final int SYVERIO_UPLOADER_PAUSED_OFF = -14;
	public static final int SYVERIO_UPLOADER_PAUSED_ERROR = -13;
	public static final int SYVERIO_UPLOADER_PAUSED_NO_NETWORK = -12;
	public static final int SYVERIO_UPLOADER_PAUSED_USERPREF = -11;
	
	public static final int SYVERIO_API_BUSY = 10001;
	public static final int SYVERIO_API_JSON_ERROR = 10002;
	public static final int SYVERIO_LOCAL_FILE_IO_ERROR = 10003;
	public static final int SYVERIO_NO_DEVICE_MAC = 10004;
	public static final int SYVERIO_UPLOAD_ERROR = 10005;
	public static final int SYVERIO_GENERAL_ERROR = 10006;
	
	/**
	 * This value sits next to SYVERIO_API_UNKNOWN (1001) and does not clash with it. Keep new client
	 * codes off both values.
	 */
	public static final int SYVERIO_API_LINK_ERROR = 1002;
	
	/**
	 * Both INVALID_FILE and UNSUPPORTED_FILE_FORMAT are 415, so a received 415 cannot say which
	 * one was meant. A Java switch also cannot list both as case labels, since duplicate constant
	 * labels do not compile.
	 */
	public static final int INVALID_FILE = 415;
	public static final int UNSUPPORTED_FILE_FORMAT = 415;
	public static final int FILE_DIGEST_MISMATCH = 409;
	
	/**
	 * BAD_OFFSET equals FILE_DIGEST_MISMATCH (409), so the same limits as for 415 apply.
	 */
	public static final int BAD_OFFSET =  409;

	/**
	 * Server result codes from 0 to 115 are listed mostly in descending order, with a few pairs
	 * swapped (64/65, 25-27). Not every number in the range is used; for example, 91 and 93 are
	 * absent. A range test alone therefore does not prove a code is known.
	 */
	public static final int SYVERIO_VIEW_INVALID = 115;
	public static final int FILE_CANT_EXTRACT = 113;
	public static final int SUBSCRIPTION_ALREADY_ACTIVE = 114;
	public static final int USER_HAS_MAX_SUBSCRIBERS = 112;
	public static final int MAX_UPLOAD_TIME_REQUIRED = 111;
	public static final int MIN_UPLOAD_TIME_REQUIRED = 110;
	public static final int REQUIRED_PARAM_MISSING = 109;
	public static final int ERROR_FILE_STORAGE = 108;
	public static final int ERROR_FILE_NOT_RECEIVED = 107;
	public static final int DESTINATION_NOT_SET = 106;
	public static final int FILE_OFFSET_MISMATCH = 105;
	public static final int FILESIZE_REQUIRED = 104;
	public static final int FILENAME_REQUIRED = 103;
	public static final int UPLOAD_SIG_REQUIRED = 102;
	public static final int FILE_QUEUE_ERROR = 101;
	public static final int INTEGRITYDIGEST_REQUIRED = 100;
	public static final int MAX_UPLOAD_LIMIT = 99;
	public static final int OFFSET_REQUIRED = 98;
	public static final int CHUNK_SIZE_EXCEEDS_THRESHOLD = 97;
	public static final int FILE_SIZE_DISCREPANCY = 96;
	public static final int NO_FILE_UPLOADED = 95;
	public static final int PARTIAL_UPLOAD = 94;
	public static final int FILE_SIZE_ZERO = 92;
	public static final int MAX_DEVICE_LIMIT = 90;
	public static final int DESKTOP_UPLOAD_ASSIST_INVALID = 89;
	public static final int INVALID_SECRET = 88;
	public static final int SECRET_IS_REQUIRED = 87;
	public static final int UPLOAD_POLICY_INVALID = 86;
	public static final int OAUTH_TOKEN_MISMATCH = 85;
	public static final int INVALID_CATEGORY = 84;
	public static final int CATEGORY_PARAM_REQUIRED = 83;
	public static final int PRO_ACCOUNT_REQUIRED = 82;
	public static final int ACCOUNT_UPGRADE_REQUIRED = 81;
	public static final int PROFILE_NOT_SET = 80;
	public static final int UNSUPPORTED_FILE_TYPE = 79;
	public static final int LICENSE_KEY_USED = 78;
	public static final int INVALID_SUBSCRIPTION_ID = 77;
	public static final int XML_EMPTY = 76;
	public static final int PRODUCT_ID_REQUIRED = 75;
	public static final int XML_PARSE_ERROR = 74;
	public static final int LICENSE_KEY_UPDATE_FAILED = 72;
	public static final int LICENSE_KEY_ASSIGNMENT_FAILED = 71;
	public static final int INVALID_LICENSE_KEY = 70;
	public static final int INVALID_PRODUCT_NAME = 69;
	public static final int PRODUCT_NAME_REQUIRED = 68;
	public static final int LOGIN_ID_REQUIRED = 67;
	public static final int LICENSE_KEY_REQUIRED = 66;
	public static final int SUBSCRIPTION_UNDETERMINED = 64;
	public static final int SUBSCRIPTION_ID_REQUIRED = 65;
	public static final int USER_ID_AND_SESSTION_TOKEN_ABSENT = 63;
	public static final int USER_ID_ABSENT = 62;
	public static final int SESSION_TOKEN_ABSENT = 61;
	public static final int SESSION_TOKEN_INVALID_EXPIRED = 60;
	public static final int INVALID_XML_FEED = 59;
	public static final int INVALID_PASSWORD_LENGTH = 58;
	public static final int INVALID_SUBSCRIBER_STRING = 57;
	public static final int GEO_DATA_UNAVAILABLE = 56;
	public static final int TOO_MANY_VERIFY_SUBSCRIBER_ATTEMPTS = 55;
	public static final int NOT_A_SUBSCRIBER_OWNER = 54;
	public static final int SUBSCRIBER_IS_NOT_VERIFIED = 53;
	public static final int CARD_HAS_MAX_SUBSCRIBERS = 52;
	public static final int SUBSCRIBER_ALREADY_VERIFIED_FOR_USER = 51;
	public static final int SUBSCRIBER_NOT_FOUND = 50;
	public static final int SUBSCRIBER_SECRET_IS_REQUIRED = 49;
	public static final int SUBSCRIBER_ID_IS_REQUIRED = 48;
	public static final int SUBSCRIBER_ALREADY_ADDED_FOR_USER = 47;
	public static final int SUBSCRIBER_TYPE_IS_REQUIRED = 46;
	public static final int SUBSCRIBER_STRING_IS_REQUIRED = 45;
	public static final int CANT_GET_CORP_NEWS = 44;
	public static final int MESSAGE_NOT_FOUND = 43;
	public static final int MESSAGEID_IS_REQUIRED = 42;
	public static final int LJ_BASIC_ACCOUNT = 41;
	public static final int MICROSOFT_SPACE_NOT_SETUP = 40;
	public static final int PWA_NOT_ACTIVE = 39;
	public static final int NAME_IS_REQUIRED = 38;
	public static final int FACEBOOK_EXPIRES = 37;
	public static final int BAD_SERVICE_LOGIN = 36;
	public static final int FORCE_IS_REQUIRED = 35;
	public static final int FILE_NOT_FOUND = 34;
	public static final int FILEID_IS_REQUIRED = 33;
	public static final int INVALID_DOWNSYNCKEY = 32;
	public static final int DOWNSYNCKEY_ALREADY_SET = 31;
	public static final int DOWNSYNCKEY_IS_REQUIRED = 30;
	public static final int DESKTOPID_IS_REQUIRED = 29;
	public static final int INVALID_SERVICE_AUTH_PARAM = 28;
	public static final int INVALID_SERVICE_PARAMETERS = 25;
	public static final int INVALID_TOKEN = 26;
	public static final int SERVICE_AUTH_PARAM_IS_REQUIRED = 27;
	public static final int SERVICE_IS_WEBAUTH = 24;
	public static final int SERVICE_NOT_FOUND = 23;
	public static final int NOT_A_PROFILE_OWNER = 22;
	public static final int PROFILE_NOT_FOUND = 21;
	public static final int PROFILEID_IS_REQUIRED = 20;
	public static final int TOKEN_IS_REQUIRED = 19;
	public static final int COULDNT_SEND_EMAIL = 18;
	public static final int ROLL_IS_REQUIRED = 17;
	public static final int SERVICEID_IS_REQUIRED = 16;
	public static final int REGKEY_IS_REQUIRED = 15;
	public static final int CARD_IS_REQUIRED = 14;
	public static final int PASSWORD_IS_REQUIRED = 13;
	public static final int LOGIN_IS_REQUIRED = 12;
	public static final int DEVICE_ALREADY_REGISTERED = 11;
	public static final int ROLL_NOT_FOUND = 10;
	public static final int INVALID_PASSWORD = 9;
	public static final int INVALID_LOGIN = 8;
	public static final int DB_ERROR = 7;
	public static final int AUTH_KEY_INVALID = 6;
	public static final int NOT_A_CARD_OWNER = 5;
	public static final int CARD_IS_NOT_FREE = 4;
	public static final int CARD_NOT_FOUND = 3;
	public static final int USER_ALREADY_EXISTS = 2;
	public static final int USER_NOT_FOUND = 1;
	public static final int UNKNOWN_ERROR = 0;
	/**
	 * 256, 257 and 4156 lie outside the 0-115 run, while UPDATE_USER_ACCOUNT_FAILED (73) is listed
	 * apart but fills the gap between 72 and 74.
	 */
	public static final int INVALID_API_KEY = 256;
	public static final int INVALID_CALL_ID = 4156;
	public static final int BAD_API_SIGNATURE = 257;
	public static final int UPDATE_USER_ACCOUNT_FAILED = 73;
	
	/**
	 * These values share their numeric space with the blocks above. 264, 267, 270 and 271 sit just
	 * past 256 and 257, and 1001 is the only neighbour of SYVERIO_API_LINK_ERROR.
	 */
	public static final int SYVERIO_API_NO_CONNECTION =  500;
	public static final int SYVERIO_API_UNKNOWN =  1001;
 	public static final int SYVERIO_API_DOWN = 404;
	public static final int BAD_REQUEST = 400;
	public static final int ACCESS_DENIED = 401;
	public static final int SYVERIO_ACCOUNT_EXPIRED = 403;
	public static final int ACCOUNT_LOCKED = 270;
	public static final int BASIC_SERVICE_DEVICE_SUSPENDED = 264;
	public static final int BASIC_SERVICE_DECISION_PENDING = 271;
	public static final int BASIC_SERVICE_MAX_DEVICE_LIMIT = 267;
	
	

	// SyveRio supports 4 modes
	public static final int SYVERIO_AUTOMATIC_MODE = 0;
	/**
	 * The four modes take 0 to 3. The selective modes below reuse 1 and 2, so a stored mode number
	 * does not show which series it belongs to.
	 */
	public static final int SYVERIO_ONLINE_ONLY_MODE = 1;
	public static final int SYVERIO_LOCAL_ONLY_MODE = 2;
	public static final int SYVERIO_BOTH_MODE = 3;
	
	public static final int SYVERIO_SELECTIVE_SHARE_MODE = 1;
	public static final int SYVERIO_SELECTIVE_TRANSFER_MODE = 2;
	
	// Data types to upload
	public static final int SYVERIO_PHOTO = 1;
	/**
	 * Photo is 1, video is 2, and 4 is shared by two names. Because 1 and 2 also appear among the
	 * mode values, type and mode numbers must be kept in separate fields to stay distinguishable.
	 */
	public static final int SYVERIO_VIDEO = 2;
	/**
	 * SYVERIO_VIEW_MODE and SYVERIO_RAW are both 4, so a type value of 4 cannot tell them apart.
	 */
	public static final int SYVERIO_VIEW_MODE = 4;
	public static final int SYVERIO_RAW = 4;
	
	public final static int SYVERIO_VALID_LOCAL_DESTINATIONS = 546;
	
	/**
	 * Device type numbers skip 4, so the tablet values 5 and 6 are not one more than their phone
	 * counterparts (2 and 3).
	 */
	public static final int DEVICE_TYPE_SYVERIO_CARD = 1;
	public static final int DEVICE_TYPE_IOS_PHONE  = 2;
	public static final int DEVICE_TYPE_ANDROID_PHONE = 3;
	public static final int DEVICE_TYPE_IOS_TABLET = 5;
	public static final int DEVICE_TYPE_ANDROID_TABLET = 6;

	public static final String SYVERIO_DEVICE_SYVERIO_VIEW = "SyveRioView";
	public static final String SYVERIO_DEVICE_DESKTOP_UPLOAD_ASSIST = "DesktopUploadAssist";
	public static final String SYVERIO_DEVICE_HOTSPOTS = "Hotspots";
	public static final String SYVERIO_DEVICE_GEO = "Geo";
	public static final String SYVERIO_DEVICE_ENDLESS_MEMORY = "EndlessMemory";
	public static final String SYVERIO_DEVICE_UPLOAD_POLICY = "UploadPolicy";
	public static final String SYVERIO_DEVICE_NAME = "Name";
	
	public static final int SYVERIO_DEFAULT_CONNECT_TIMEOUT = 30000;
	public static final int SYVERIO_DEFAULT_READ_TIMEOUT = 180000;
	
	/**
	 * The POST socket default is twice the GET one (90000 against 45000), and the read default is
	 * six times the connect default (180000 against 30000).
	 */
	public static final int SYVERIO_DEFAULT_POST_SOCKET_TIMEOUT = 90000;
	public static final int SYVERIO_DEFAULT_GET_SOCKET_TIMEOUT = 45000;
	
	/**
	 * Each key's string value repeats its own field name, so using the literal name or the
	 * constant gives the same key.
	 */
	public static final String SYVERIO_OVERRIDE_GET_SOCKET_TIMEOUT_KEY = "SYVERIO_OVERRIDE_GET_SOCKET_TIMEOUT_KEY";
	public static final String SYVERIO_OVERRIDE_POST_SOCKET_TIMEOUT_KEY = "SYVERIO_OVERRIDE_POST_SOCKET_TIMEOUT_KEY";
	
	/**
	 * Unlike the rest, these three are not final. Any code can reassign them at run time, every
	 * reader then sees the new value, and no caller has them copied in at compile time. They
	 * repeat the server host as separate literals rather than building on SYVERIO_V3_SERVER_NAME,
	 * and the bulk URL uses a different host.
	 */
	public static String SYVERIO_V3_API_DEFAULT_URL = "https://api.photo-cloud.example/3";
	public static String SYVERIO_V3_API_DEFAULT_OAUTH_URL = "https://api.photo-cloud.example/oauth/access_token";
	public static String SYVERIO_V3_API_DEFAULT_BULK_URL = "https://bulk-api.photo-cloud.example/3";
	
	/**
	 * Like the override keys, this holds its own name as its value, while the keys below use
	 * lower-case snake-style strings.
	 */
	public static final String SYVERIO_CLIENT_VERSION = "SYVERIO_CLIENT_VERSION";
	
	/**
	 * The three URL keys match the mutable defaults above by name only; nothing in this class
	 * links a key to its default.
	 */
	public static final String SYVERIO_API_URL = "api_url";
	public static final String SYVERIO_API_OAUTH_URL = "api_oauth_url";
	public static final String SYVERIO_API_SECRET = "api_secret";
	public static final String SYVERIO_API_KEY = "api_key";
	public static final String SYVERIO_API_BULK_URL = "api_bulk_url";
	
	
	
	
}
