package fi.bralanor.commons.utils;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import fi.bralanor.commons.domain.MediaFileInfo;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Wrapper for Android files, which can be accessed using the standard File API or using a ContentProvider,
 * which provides a uniform interface.
 * This class also adds getMediaType() -method.
 */
public class AndroidFile extends File {
    public static final String TAG = "AndroidFile";

    protected FileType whatAmI = FileType.FILE;

    enum FileType { PROVIDER_FILE, FILE };

    public AndroidFile(String path) {
        super(path);
    }

    /**
     * Factory method to create the correct kind of file.
     *
     * @param path Path to media file (may be a content Uri).
     * @param isFolder whether a folder
     * @return ProviderFile instance for document Uris, otherwise AndroidFile
     */
    public static AndroidFile determineFileFromPath(Context context, String path, boolean isFolder) {

        // Document Uris are only recognised from API 21 up; on older devices every path becomes a
        // plain AndroidFile.
        if (android.os.Build.VERSION.SDK_INT >= 21) {

            try {
                Uri uri = Uri.parse(path);

                if (android.support.v4.provider.DocumentFile.isDocumentUri(context, uri)) {

                    android.support.v4.provider.DocumentFile dFile;

                    // detect based on content type SAF uri
                    if (isFolder) {
                        dFile = android.support.v4.provider.DocumentFile.fromTreeUri(context, uri);
                    } else {
                        dFile = android.support.v4.provider.DocumentFile.fromSingleUri(context, uri);
                    }

                    if (dFile != null) {
                        // The DocumentFile's own Uri is passed on, so a tree Uri is handed over as
                        // its resolved document Uri.
                        return ProviderFile.getInstance(context, dFile.getUri(), isFolder);
                    }
                }
            } catch (Exception ex) {
                // something weird happened when trying to parse pathish uri-string or doc-file
            }
        }
        // Also reached when the Uri is not a document Uri or no DocumentFile could be built.
        return new AndroidFile(path);
    }

    /**
     * Offers an input stream for the file.
     *
     * @return InputStream
     */
    public InputStream openInputStream() throws FileNotFoundException {
        return new FileInputStream(this);
    }

    /**
     * Offers an output stream for the file.
     *
     * @return OutputStream
     */
    public OutputStream openOutputStream() throws FileNotFoundException {
        return new FileOutputStream(this);
    }

    public ParcelFileDescriptor openFile(Context context) throws FileNotFoundException {
        // Opened read-only.
        return CommonsUtils.openFile(context, getAbsolutePath(), "r");
    }

    /**
     * Returns path, which may also be a content Uri.
     *
     * @return String uri or absolute path
     */
    public String getAbsolutePath() {
        return super.getAbsolutePath();
    }

    /**
     * Uri for the media file.
     *
     * @return Uri
     */
    public Uri getUri() {
        return Uri.fromFile(this);
    }

    /**
     * Media type.
     *
     * @return int one the media type-constants
     */
    public int getMediaType() {
        String path = getAbsolutePath();

        // The extension is everything after the last dot anywhere in the path, e.g.
        // "/sdcard/x.JPG" gives "JPG" and a path with no dot gives "".
        String fileExtension = path.lastIndexOf('.') >= 0 ?
                path.substring(path.lastIndexOf('.') + 1) : "";

        return CommonsMediaInfo.getMediaType(fileExtension);
    }

    /**
     * Returns the parent file.
     *
     * @return AndroidFile, or null if there is no parent
     */
    public AndroidFile getAndroidFileParent() {
        File p = getParentFile();
        // The parent is always a plain AndroidFile, even when this instance is a subclass.
        return p == null ? null : new AndroidFile(p.getAbsolutePath());
    }

    /**
     * Computes the file signature.
     *
     * @return String signature
     */
    public String signature() {
        BufferedInputStream in = null;
        String sig = null;
        try {
            in = new BufferedInputStream(this.openInputStream(), 16384);
            sig = MediaFileInfo.computeFileSignature(in, 262144L);
        } catch(Exception ex) {
            // On any failure the signature stays null, so callers must handle a null result.
            Log.e(TAG, "Signature calculation failed on("+ex.getMessage()+"): "+getUri().toString());
        } finally {
            if (in != null) {
                try { in.close(); } catch(Exception ex2) {}
            }
        }
        return sig;

    }

    /**
     * Glumly copies the file.
     *
     * @param temp destination file
     * @return success/failure
     */
    public boolean copyTo(File temp) {
        InputStream in = null;
        OutputStream out = null;
        try {
            byte[] buf = new byte[4096];
            in = new BufferedInputStream(this.openInputStream(), 16384);
            // The destination is always opened as a local file, whatever kind of file this is.
            out = new BufferedOutputStream(new FileOutputStream(temp), 16384);
            int read = 0;
            // read() returns -1 at end of stream, which ends the loop.
            while ((read = in.read(buf)) > 0) {
                out.write(buf, 0, read);
            }
            out.flush();
            return true;
        } catch(Exception ex) {
            ex.printStackTrace();
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch(Exception ex) {}
            }
            if (out != null) {
                try { out.close(); } catch(Exception ex) {}
            }
        }
    }
}
