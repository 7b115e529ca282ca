/*
 * Exposes media items from the photo DAO through a content provider. URIs are classified by the
 * static UriMatcher, and item URIs are resolved by getMediaItem from the numeric prefix of their
 * last path segment. The item's cached files then supply one-row cursors and file descriptors.
 * Each entry point (getType, getStreamTypes, query, openFile) first calls openDao, so the shared
 * photoDao field is refreshed from the library singleton before use. Collection queries go
 * straight to the DAO, and file-set queries are assembled into a raw SQL string. Insert, update
 * and delete change nothing.
 */
package fi.bralanor.commons.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.util.Log;

import fi.bralanor.commons.dao.IPhotoDao;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.eflib.EFItem;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.CommonsMediaInfo;
import fi.bralanor.commons.utils.CommonsUtils;
import fi.bralanor.commons.utils.CommonsVideoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Arrays;

/**
 * <p/>
 * SyveRio Media Provider. This provider offers access to the Eye-Fi shared
 * photos.
 */

public class SyveRioMediaProvider extends ContentProvider {

	public static final String TAG = "SyveRioMediaProvider";

	public static final String AUTHORITY = "fi.bralanor.commons.providers.SyveRioMediaProvider";

	/**
	 * Matcher for this content provider
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/**
	 * Content type & uri for the photo collections
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syverio.media";

	/**
	 * MIME type reported by getType for the bare fileset URI, both from the early return and from
	 * the switch.
	 */
	public static final String SET_CONTENT_TYPE = "vnd.android.cursor.dir/vnd.syverio.media.fileset";

	/**
	 * Columns for the media. These match the default MediaStore ones,
	 */
	private static final String[] COLUMNS = new String[] { BaseColumns._ID,
			MediaColumns.DISPLAY_NAME, MediaColumns.SIZE,
			MediaStore.Images.ImageColumns.DATE_TAKEN, MediaStore.Audio.Media.TITLE,
			MediaColumns.MIME_TYPE, MediaColumns.DATA };

	/**
	 * Content URI to use for most operations.
	 */
	public static final Uri CONTENT_URI = Uri
			.parse("content://" + AUTHORITY + "/media");

	/**
	 * Content URI similar to above, used to access raw files directly via
	 * these files
	 */
	public static final Uri FILE_CONTENT_URI = Uri
			.parse("file://" + AUTHORITY + "/media");

	/**
	 * Content URI to use when querying for information of set of photos. This
	 * retrieve the file listing using direct sql query. The selection for the
	 * query needs to be in the row-id format.
	 * 
	 * Example: SELECT fm.file_id, f.url from local_files f, local_files_mapping
	 * fm WHERE f.id = fm.file_id and fm.set_id= 10
	 */
	public static final Uri SET_CONTENT_URI = Uri.parse("content://"
			+ AUTHORITY + "/fileset");

	/**
	 * Ids for directory matching
	 */
	private static final int MATCH_VIEW = 1;

	/**
	 * Match codes returned by uriMatcher.match; a URI that fits no registered pattern yields
	 * UriMatcher.NO_MATCH instead.
	 */
	private static final int MATCH_ITEM_JPG = 21;
	private static final int MATCH_ITEM = 20;
	private static final int MATCH_ITEM_PNG = 22;
	private static final int MATCH_ITEM_BMP = 23;
	private static final int MATCH_ITEM_RAW = 24;
	private static final int MATCH_ITEM_VIDEO = 25;
	private static final int MATCH_ITEM_NAME = 26;
	private static final int MATCH_ITEM_ID = 27;
	private static final int MATCH_FILE_SET = 40;
	private static final int MATCH_FILE_SET_ITEM = 41;

	/**
	 * Supported image mimetypes
	 */
	private static final String[] imageMimetypes = { "image/jpeg", "image/png",
			"image/bmp" };

	/**
	 * Supported video mimetypes
	 */
	private static final String[] videoMimetypes = { "video/3gpp", "video/mp4",
			"video/mpeg", "video/quicktime", "video/x-msvideo",
			"video/x-ms-asf", "video/x-sgi-movie" };

	static {
		// Registration order matters: UriMatcher tries a node's children in the order they were
		// added, so the literal jpg/png/bmp/video/raw segments win over the generic patterns
		// below.
		uriMatcher.addURI(AUTHORITY, "media", MATCH_VIEW);

		uriMatcher.addURI(AUTHORITY, "media/jpg/#", MATCH_ITEM_JPG);
		uriMatcher.addURI(AUTHORITY, "media/png/#", MATCH_ITEM_PNG);
		uriMatcher.addURI(AUTHORITY, "media/bmp/#", MATCH_ITEM_BMP);
		uriMatcher.addURI(AUTHORITY, "media/video/#", MATCH_ITEM_VIDEO);
		uriMatcher.addURI(AUTHORITY, "media/raw/#", MATCH_ITEM_RAW);

		// Registered before the wildcard, so an all-digit segment such as media/42 yields
		// MATCH_ITEM_ID, while media/42.jpg is not numeric and falls through to MATCH_ITEM_NAME.
		uriMatcher.addURI(AUTHORITY, "media/#", MATCH_ITEM_ID);
		uriMatcher.addURI(AUTHORITY, "media/*", MATCH_ITEM_NAME);

		uriMatcher.addURI(AUTHORITY, "fileset", MATCH_FILE_SET);
		uriMatcher.addURI(AUTHORITY, "fileset/#", MATCH_FILE_SET_ITEM);
	}

	/**
	 * Set by openDao on every entry point; it stays null until the first successful openDao call,
	 * and a failed call leaves the previous value in place.
	 */
	private IPhotoDao photoDao;

	/**
	 * Initialize the DAO.
	 */
	private boolean openDao() {
		// Fetches the DAO from the EFLibrary singleton; a ModelException is printed and reported
		// as false without clearing photoDao.
		try {
			EFLibrary library = (EFLibrary) EFLibrary.getInstance();
			photoDao = library.getPhotoDao();
			return true;
		} catch (ModelException me) {
			me.printStackTrace();
			return false;
		}
	}

	/**
	 * Returns a new array holding A followed by B; for example {"a"} and {"b","c"} give
	 * {"a","b","c"}.
	 */
	String[] concat(String[] A, String[] B) {
		int aLen = A.length;
		int bLen = B.length;
		String[] C = new String[aLen + bLen];
		System.arraycopy(A, 0, C, 0, aLen);
		System.arraycopy(B, 0, C, aLen, bLen);
		return C;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Reports zero rows deleted for every URI; nothing is removed.
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		openDao();
		// The collection and fileset URIs return before getMediaItem, so they never need a numeric
		// last segment.
		int collectionMatch = uriMatcher.match(uri);
		if (collectionMatch == MATCH_VIEW)
			return CONTENT_TYPE;
		if (collectionMatch == MATCH_FILE_SET)
			return SET_CONTENT_TYPE;
		// For item URIs the media item must exist; an unknown id yields a null type rather than an
		// exception.
		MediaItem item = getMediaItem(uri);
		if (item == null)
			return null;

		String msg = "getType() uri=" + uri;

		String mime = null;

		// Typed item URIs get a fixed MIME type, while id and name URIs derive it from the item's
		// stored name extension.
		switch (uriMatcher.match(uri)) {
		case MATCH_VIEW:
		case MATCH_ITEM_ID:
		case MATCH_ITEM_NAME:
		case MATCH_ITEM:
			String name = item.getName();
			if (name == null)
				throw new IllegalArgumentException("Unsupported URI: " + uri);

			mime = CommonsMediaInfo.getMimeTypeFromPath(name);
			break;

		case MATCH_ITEM_JPG:
			mime = "image/jpeg";
			break;
		case MATCH_ITEM_PNG:
			mime = "image/png";
			break;
		case MATCH_ITEM_BMP:
			mime = "image/bmp";
			break;
		case MATCH_ITEM_RAW:
			mime = "image/raw";
			break;
		case MATCH_ITEM_VIDEO:
			mime = "video/unknown";
			break;
		case MATCH_FILE_SET:
			mime = SET_CONTENT_TYPE;
			break;
		case MATCH_FILE_SET_ITEM:
			// Individual file of the set..
			mime = "vnd.android.cursor.item/vnd.syverio.media.fileset";
			break;

		// Reached by any match code not listed, including NO_MATCH.
		default:
			Log.e(TAG, "getType: unsupported URI");

			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		msg = "getType: " + mime;

		return mime;
	}

	@Override
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		String msg = null;

		openDao();

		// A null URI gives no stream types; a filter without a slash also returns null below.
		if (uri == null) {
			Log.e(TAG, "getStreamType: no uri given");
			return null;
		}
		msg = "getStreamTypes: " + uri.toString() + " filter: "
				+ mimeTypeFilter;

		// Typical filter : */*
		String[] parts = mimeTypeFilter.toLowerCase().split("/");
		String[] ret = null;
		if (parts == null || parts.length < 2)
			return null;

		// Compare with what we support..
		if (parts[0].contains("image")) {
			if (parts[1].contains("*")) {
				ret = imageMimetypes;
			} else if (parts[1].contains("jpeg") || parts[1].contains("jpg")) {
				ret = new String[] { "image/jpeg" };
			}
		} else if (parts[0].contains("video")) {
			// A video wildcard returns every supported video type; otherwise the first entry
			// containing the requested subtype wins, so "video/3gp" returns video/3gpp.
			if (parts[1].contains("*"))
				ret = videoMimetypes;
			else {
				// See if some video we support..
				for (int i = 0; i < videoMimetypes.length; i++) {
					String str = videoMimetypes[i];
					if (str.contains(parts[1]))
						return new String[] { str };
				}
			}
		}

		return ret;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		return null;
	}

	@Override
	public boolean onCreate() {

		// Does no setup; the DAO is opened lazily by each call that needs it.
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		Cursor c = null;
		String msg;
		openDao();

		msg = "query: " + uri + "\n projection:" + Arrays.toString(projection);

		int match = uriMatcher.match(uri);

		switch (match) {
		case MATCH_VIEW:
			// The projection, selection, arguments and sort order are passed to the DAO unchanged,
			// with two null arguments between the selection arguments and the sort order.
			c = photoDao.query(projection, selection, selectionArgs, null,
					null, sortOrder);
			break;
		case MATCH_ITEM_ID:
			// TODO: This does not work with sql statements, or other selection
			// statements affecting the result set from MediaStore.. There is
			// also not sorting option yet or back-ordering..
		case MATCH_ITEM_VIDEO:
		case MATCH_ITEM_JPG:
		case MATCH_ITEM_PNG:
		case MATCH_ITEM_BMP:
		case MATCH_ITEM_RAW:
		case MATCH_ITEM_NAME:
		case MATCH_ITEM:
			msg = "Match item: " + match;
			if (projection != null) {
				for (String p : projection)
					msg = "  " + p;
			}

			if (selection == null) {
				Log.e(TAG, "Selection null");
			}

			// All single-item URIs, whatever their type segment, resolve through the same numeric
			// id in the last path segment.
			MediaItem item = getMediaItem(uri);
			if (item == null) {
				Log.e(TAG, "media item not found");
				throw new IllegalArgumentException("Item not available");
			}

			// Check what is availble..
			String path = null;
			// Prefers the original file, then the device-resolution copy, then the thumbnail; if
			// none is cached the query fails rather than returning an empty cursor.
			if (item.isOriginalCached())
				path = item.getOriginalFile();
			else if (item.isDeviceResCached())
				path = item.getDeviceResFile();
			else if (item.isThumbnailCached())
				path = item.getThumbnailFile();

			if (path == null) {
				Log.e(TAG, "Item not available");
				throw new IllegalArgumentException("Item not available");
			}

			// Create a result cursor with the found one
			if (projection == null)
				projection = COLUMNS;

			// A null projection has been replaced by COLUMNS, so the default row has _id, display
			// name, size, date taken, title, MIME type and data path.
			String[] cols = new String[projection.length];
			Object[] values = new Object[projection.length];

			File file = new File(path);

			AndroidFile af = null;
			// On KITKAT and later the size comes from AndroidFile, which is resolved from the same
			// path through the context; on older versions it comes from java.io.File.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
				af = AndroidFile.determineFileFromPath(getContext(), path, false);

			// idx advances once per recognised column, so after the loop it equals the projection
			// length; any unrecognised name aborts the whole query.
			int idx = 0;
			for (String name : projection) {

				// Check the known ones
				if (BaseColumns._ID.equals(name)) {
					cols[idx] = BaseColumns._ID;
					values[idx++] = String.valueOf(item.getId());
				} else if (MediaColumns.DISPLAY_NAME.equals(name)) {
					cols[idx] = MediaColumns.DISPLAY_NAME;
					values[idx++] = item.getName();
				} else if (MediaColumns.SIZE.equals(name)) {
					cols[idx] = MediaColumns.SIZE;
					// Size is read from the cached file that was selected, so it can be a
					// thumbnail's size when the original is not cached.
					if (af != null)
						values[idx++] = af.length();
					else
						values[idx++] = file.length();
				} else if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(name)) {
					cols[idx] = MediaStore.Images.ImageColumns.DATE_TAKEN;
					values[idx++] = item.getDateTimeTaken();
				} else if (MediaColumns.TITLE.equals(name)) {
					cols[idx] = MediaColumns.TITLE;
					values[idx++] = item.getName();
				} else if (MediaStore.Audio.AudioColumns.DURATION.equals(name)) {
					cols[idx] = MediaStore.Audio.Media.DURATION;
					// The duration is rounded to the nearest whole number; for example 12.6
					// becomes 13.
					values[idx++] = Math.round(item.getDuration().floatValue());
					msg = "duration=" + item.getDuration();
				} else if (MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME.equals(name)) {
					cols[idx] = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME;
					// TODO: Not a good place for the name, should query the set
					values[idx++] = item.getName();
                }
                else if (MediaStore.Images.ImageColumns.ORIENTATION.equals(name))
                {
                    cols[idx] = MediaStore.Images.ImageColumns.ORIENTATION;
                    values[idx++] = item.getOrientation();
                }
				else if (MediaColumns.MIME_TYPE.equals(name)) {
					// Check the extension of the file to figure this out
					String fileName = item.getName();
					String mime = "unknown/unknown";
					if (fileName != null) {
						mime = CommonsMediaInfo.getMimeTypeFromPath(fileName);
					}
					cols[idx] = MediaColumns.MIME_TYPE;
					values[idx++] = mime;
				} else if (MediaColumns.DATA.equals(name)) {
					// Should always work, after the item has been checked, but
					// check anyway
					if (path == null)
						throw new IllegalArgumentException("No file found");

					cols[idx] = MediaColumns.DATA;
					values[idx++] = path;
				} else {
					// Only the names handled above are accepted; the rejection happens before any
					// cursor is built.
					throw new IllegalArgumentException("Column not available: "
							+ name);
				}
			}

			// Create the actual result array, should match the projection
			String[] result = new String[idx];
			Object[] resValues = new Object[idx];

			// Copies the filled slots into arrays sized exactly to idx, keeping projection order
			// for the MatrixCursor.
			for (int n = 0; n < idx; n++) {

				result[n] = cols[n];
				resValues[n] = values[n];

				msg = "Col " + cols[n] + " val: " + values[n];
			}

			// The cursor has one row, and the column names are exactly the requested ones in
			// request order.
			MatrixCursor cur = new MatrixCursor(result, 1);
			c = cur;
			cur.addRow(resValues);

			msg = "Returning cursor with one item: " + path;

			return c;
		case MATCH_FILE_SET:
			// A list of files in some file set..

			// Construct a sql query here.. Return it from the DAO..
			StringBuilder sb = new StringBuilder(200);
			// For example projection {"fm.file_id","f.url"} with selection "f.id = fm.file_id and
			// fm.set_id = ?" becomes "SELECT fm.file_id, f.url from local_files f,
			// local_files_mapping fm where f.id = fm.file_id and fm.set_id = ?".
			sb.append("SELECT ");
			if (projection == null)
				projection = new String[] { "*" };
			for (int i = 0; i < projection.length; i++) {
				sb.append(projection[i]);
				if (i == projection.length - 1)
					break;
				sb.append(", ");
			}

			// The fixed FROM clause aliases the two tables as f and fm, so projection, selection
			// and sort order must use those aliases.
			sb.append(" from local_files f, local_files_mapping fm where ");
			sb.append(selection);

			if (sortOrder != null)
				sb.append(" order by " + sortOrder);

			try {
				// The setId query parameter is parsed only as a check; its value is discarded and
				// the set is chosen by the selection and its arguments.
				Long.parseLong(uri.getQueryParameter("setId"));

				c = photoDao.rawPhotoQuery(sb.toString(), selectionArgs);
			} catch (NullPointerException npe) {
				throw new IllegalArgumentException("Set not available");
			}

			break;
		default:
			if (uriMatcher.match(uri) == MATCH_VIEW)
				break;
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Lets the returned cursor be notified of changes to the requested URI through the content
		// resolver.
		if (c != null)
			c.setNotificationUri(getContext().getContentResolver(), uri);

		return c;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode)
			throws FileNotFoundException {

		// Delegates to the cancellable variant with no cancellation signal.
		return openFile(uri, mode, null);
	}

	private MediaItem getMediaItem(Uri uri) {

		// The last segment carries the id; for example media/jpg/42 gives "42" and media/42.jpg
		// gives "42.jpg".
		String id = uri.getLastPathSegment();
		if (id == null || id.length() == 0)
			throw new IllegalArgumentException("Invalid uri");

		Long remoteId;
		// Splitting on dots keeps only the part before the first dot, so "42.jpg" yields id 42; a
		// non-numeric prefix makes parseLong throw NumberFormatException.
		String[] parts = id.split("\\.");
		if (parts.length == 0)
			throw new IllegalArgumentException("Invalid uri media id");

		remoteId = Long.parseLong(parts[0]);

		// Ids below 2000000000 are looked up with getPhotoInfo and larger ones with
		// getSyncPhotoInfo.
		MediaItem file = null;
		MediaFileInfo item = null;

		// Pick local or remote
		if (remoteId < 2000000000L)
			item = photoDao.getPhotoInfo(remoteId);
		else
			item = photoDao.getSyncPhotoInfo(remoteId);

		// A missing info record gives null, which callers turn into null types or
		// IllegalArgumentException.
		if (item != null)
			file = new EFItem(item, false);
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode,
			CancellationSignal signal) throws FileNotFoundException {

		String msg = "openFile: " + uri.toString() + " mode " + mode;

		String file = null;

		openDao();

		MediaItem item = getMediaItem(uri);
		if (item == null) {
			Log.e(TAG, "Failed to find item");
			throw new IllegalArgumentException("Unable to find item");
		}

		// Check what is availble..
		if (item.isOriginalCached())
			file = item.getOriginalFile();

		// For video, ask for direct URL, and return that instead for playing
		else if (item.getType() == 2) {
			// Get video url, and send it itself
			String videoUrl = CommonsVideoUtils.getVideoUrl(item, "480");

			// For items of type value 2 without a cached original, the stream is the video URL
			// requested with "480"; the device-resolution and thumbnail copies are not tried, so a
			// null URL ends in the exception below.
			if (videoUrl != null) {
				try {
					Uri videoUri = Uri.parse(videoUrl);
					file = videoUri.toString();
					msg = "Uri=" + file;
				} catch (Exception e) {
					Log.e(TAG, "Unable to parse url: " + videoUrl + " error: "
							+ e.getMessage());
				}
			}
		} else if (item.isDeviceResCached())
			file = item.getDeviceResFile();

		else if (item.isThumbnailCached())
			file = item.getThumbnailFile();

		// The chain tries the original, then the video URL, then the device-resolution copy, then
		// the thumbnail; if all are unavailable the call throws rather than returning null.
		if (file == null) {
			Log.e(TAG, "Item not available");
			throw new IllegalArgumentException("Unable to find item");
		}

		// Passes either a cached file path or a video URL string, together with the caller's mode,
		// to CommonsUtils.openFile.
		return CommonsUtils.openFile(getContext(), file, mode);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {

		// Reports zero rows updated; no values are stored.
		return 0;
	}

	private boolean isJpeg(Uri uri) {

		return false;
	}

	private boolean isRaw(Uri uri) {

		return false;
	}

}
