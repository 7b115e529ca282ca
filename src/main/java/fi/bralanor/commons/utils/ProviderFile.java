/*
 * Adapts a storage-access-framework document, held as a DocumentFile, to the AndroidFile
 * interface. Most operations delegate to df, and streams go through the context's ContentResolver
 * on df's Uri. The static factories set the context before calling setDirectory, because that call
 * needs the context to wrap the parsed uri as a tree or a single document. df stays null until
 * setDirectory or setDocumentFile runs, and every delegating method dereferences it. The set*
 * permission and timestamp methods change nothing and return false.
 */
package fi.bralanor.commons.utils;

import android.content.Context;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

public class ProviderFile extends AndroidFile {

    public static final String TAG = "AndroidFile";
    protected DocumentFile df;
    protected Uri uri;
    protected Context context;

    /**
     * The uri parsed here is used only by setDirectory; all later operations use df's own Uri.
     */
    public ProviderFile(String filename) {
        super(filename);
        uri = Uri.parse(filename);
    }

    public void setType(AndroidFile.FileType type) {
        whatAmI = type;
    }

    /**
     * context must already be set. tree selects a directory-tree wrapper; otherwise a
     * single-document wrapper is used.
     */
    public void setDirectory(boolean tree) {
        if( !DocumentFile.isDocumentUri(context, uri) )
            throw new IllegalArgumentException("Not a document uri: "+uri.toString());
        if(tree)
            df = DocumentFile.fromTreeUri(context, uri);
        else
            df = DocumentFile.fromSingleUri(context, uri);
    }

    public void setDocumentFile(DocumentFile file) {
        df = file;
    }

    public void setContext(Context ctx) {
        context = ctx;
    }


    public static ProviderFile getInstance(Context context, Uri uri, boolean tree) {
        final ProviderFile af = new ProviderFile(uri.toString());
        af.setContext(context);
        af.setType(AndroidFile.FileType.PROVIDER_FILE);
        af.setDirectory(tree);
        return af;
    }

    public static ProviderFile getInstance(Context context, DocumentFile df) {
        final ProviderFile af = new ProviderFile(df.getUri().toString());
        af.setContext(context);
        af.setType(AndroidFile.FileType.PROVIDER_FILE);
        af.setDocumentFile(df);
        return af;
    }

    public DocumentFile getDocumentFile() {
        return df;
    }

    /**
     * Each from* factory returns null when DocumentFile yields nothing, instead of a ProviderFile
     * with a null df.
     */
    public static ProviderFile fromFile(Context context, File file) {
        final DocumentFile df = DocumentFile.fromFile(file);
        return (df == null) ? null : getInstance(context, df);
    }

    public static ProviderFile fromSingleUri(Context context, Uri uri) {
        final DocumentFile df = DocumentFile.fromSingleUri(context, uri);
        return (df == null) ? null : getInstance(context, df);

    }

    public static ProviderFile fromTreeUri(Context context, Uri uri) {
        final DocumentFile df = DocumentFile.fromTreeUri(context, uri);
        return (df == null) ? null : getInstance(context, df);
    }

    public static boolean isDocumentUri(Context context, Uri uri) {
        return DocumentFile.isDocumentUri(context, uri);
    }

    @Override
    public InputStream openInputStream() throws FileNotFoundException {
        return context.getContentResolver().openInputStream(df.getUri());
    }

    @Override
    public OutputStream openOutputStream() throws FileNotFoundException {
        return context.getContentResolver().openOutputStream(df.getUri());
    }

    @Override
    public boolean canRead() {
        return df.canRead();
    }

    @Override
    public boolean canWrite() {
        return df.canWrite();
    }

    @Override
    public boolean canExecute() {
        return false;
    }

    @Override
    public boolean delete() {
        return df.delete();
    }

    @Override
    public boolean exists() {
        return df.exists();
    }

    public String getDisplayName() {
        return df.getName();
    }

    @Override
    public String getName() {
        // Appends the extension looked up for the MIME type only when the name has no dot and the
        // lookup is non-empty; for example, if the lookup gives "jpg", "IMG_1" becomes
        // "IMG_1.jpg", while "IMG_1.png" stays unchanged.
        String mimeType = getType();
        if (mimeType == null) return df.getName();
        String ext = CommonsMediaInfo.getExtensionFromMimetype(getType());
        if (ext.length() > 0 && df.getName().lastIndexOf(".") == -1)
            return df.getName()+"."+ext;
        else
            return df.getName();
    }

    public String getType() {
        return df.getType();
    }

    @Override
    public AndroidFile getAndroidFileParent() {
        // The parent is wrapped as it is, without setDirectory, and is null when DocumentFile
        // reports no parent.
        final DocumentFile df_parent = df.getParentFile();
        return (df_parent == null) ? null : getInstance(context, df_parent);
    }

    @Override
    public boolean isDirectory() {
        return df.isDirectory();
    }

    @Override
    public boolean isFile() {
        return df.isFile();
    }

    @Override
    public long lastModified() {
        return df.lastModified();
    }

    @Override
    public long length() {
        return df.length();
    }

    @Override
    public boolean renameTo(File dest) {
        // Only the name of dest is used; the document is renamed in place and the directory part
        // of dest is ignored.
        return df.renameTo(dest.getName());
    }

    public boolean renameTo(String dest) {
        return df.renameTo(dest);
    }

    @Override
    public String toString() {
        return df.toString();
    }

    @Override
    public int hashCode() {
        return df.hashCode();
    }

    public ProviderFile createDirectory(String displayName) {
        final DocumentFile df_dir = df.createDirectory(displayName);
        // New directories go through the uri-based factory with tree set to true, so they are
        // rewrapped with fromTreeUri, whereas createFile keeps the returned DocumentFile.
        return (df_dir == null) ? null : getInstance(context, df_dir.getUri(), true);
    }

    public ProviderFile createFile(String mimeType, String displayName) {
        final DocumentFile df_file = df.createFile(mimeType, displayName);
        return (df_file == null) ? null : getInstance(context, df_file);
    }

    public ProviderFile findFile(String displayName) {
        final DocumentFile df_file = df.findFile(displayName);
        return (df_file == null) ? null : getInstance(context, df_file);
    }

    @Override
    public String getAbsolutePath() {
        return df.getUri().toString();
    }

    /* Extras for ProviderFile */
    @Override
    public Uri getUri() {
        return df.getUri();
    }

    @Override
    public int getMediaType() {
        // Any "image" type counts as JPEG unless it contains "raw", any "video" type is VIDEO, and
        // everything else is OTHER; for example, "image/png" gives MEDIA_TYPE_JPEG.
        String mimeType = df.getType();
        if (mimeType == null) return MediaInfo.MEDIA_TYPE_PNG; // invalid!!

        int type = MediaInfo.MEDIA_TYPE_OTHER;
        if (mimeType.startsWith("image")) {
            type = MediaInfo.MEDIA_TYPE_JPEG;
            if (mimeType.contains("raw")) type = MediaInfo.MEDIA_TYPE_RAW;
        } else if (mimeType.startsWith("video"))
            type = MediaInfo.MEDIA_TYPE_VIDEO;
        String message = "mimeType: " + mimeType + " type " + type;
        return type;
    }

    public String getDocumentId() {
        // These IDs are parsed from df's Uri by DocumentsContract, which throws
        // IllegalArgumentException when the Uri lacks the expected form.
        return (DocumentsContract.getDocumentId(getUri()));
    }

    public String getTreeDocumentId() {
        return (DocumentsContract.getTreeDocumentId(getUri()));
    }

    public String getRootId() {
        return (DocumentsContract.getRootId(getUri()));
    }

    @Override
    public boolean setLastModified(long time) {
        return false;
    }

    @Override
    public boolean setReadable(boolean readable) {
        return false;
    }

    @Override
    public boolean setReadable(boolean readable, boolean ownerOnly) {
        return false;
    }

    @Override
    public boolean setReadOnly() {
        return false;
    }

    @Override
    public boolean setWritable(boolean writable) {
        return false;
    }

    @Override
    public boolean setWritable(boolean writable, boolean ownerOnly) {
        return false;
    }

}
