/*
 * Provides static helpers for timing code, copying files through NIO channels, and opening a
 * readable ParcelFileDescriptor for a local path, a content: URI or an http location. The
 * perfStart and perfStop helpers share no state: perfStart returns the current wall-clock
 * milliseconds, and each perfStop overload subtracts that value from a fresh reading and returns
 * the difference. Both copy helpers open the output channel before the input channel and close
 * both in finally blocks, so a failure partway through still releases the descriptors. openFile
 * returns the read end of a pipe fed by a background thread for content and http paths on KitKat
 * and later, and a plain read-only descriptor otherwise.
 */
package fi.bralanor.commons.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class CommonsUtils {
    public static final String TAG = "CommonsUtils";

    static public long perfStart() {
        return System.currentTimeMillis();
    }

    /**
     * Returns end minus start in milliseconds, and the result is the same whether or not tag is
     * null.
     */
    static public long perfStop(long start, String tag) {
        long end = System.currentTimeMillis();
        long time = end - start;
        if (tag != null) {
            String.format("took %d millis", time);
        }
        return time;
    }

    static public long perfStop(long start, String tag, String info) {
        long end = System.currentTimeMillis();
        long time = end - start;
        if (tag != null) {
            String s = String.format("took %d millis ", time) + info;
        }
        return time;
    }

    /**
     * The threshold only gates the tag branch, and the elapsed time is returned either way: start
     * 1000, now 1250 and threshold 500 still return 250.
     */
    static public long perfStop(long start, long reportThreshold, String tag, String info) {
        long end = System.currentTimeMillis();
        long time = end - start;
        if (tag != null && time > reportThreshold) {
            String s = String.format("took %d millis ", time) + info;
        }
        return time;
    }

    /*
     * Fast File Copy processing
     */

    public static boolean copyFile(String src, String dst) {
        String.format("%s ==> %s", src, dst);

        // Stays false unless the whole transfer loop completes, so any exception or a null
        // argument yields false.
        boolean success = false;
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;

        if (src != null && dst != null) {
            File srcFile = new File(src);
            // The length is read once, up front; a missing source gives 0 here and then fails when
            // its input stream is opened.
            long filesize = srcFile.length();
            // Transfers go in chunks of at most 2 MiB (2,097,152 bytes), and smaller files move in
            // a single chunk of their own size. An empty file skips the loop and still reports
            // success.
            long chunckSize = 1024 * 1024 * 2;
            if (filesize < chunckSize) {
                chunckSize = filesize;
            }
            File dstFile = new File(dst);
            try {
                // The destination is opened first and without append, so it is created or
                // truncated even if opening the source then fails.
                outputChannel = new FileOutputStream(dstFile).getChannel();
                inputChannel = new FileInputStream(srcFile).getChannel();
                // A freshly opened stream's channel starts at position 0, so copying begins at the
                // start of the file.
                long offset = inputChannel.position();
                while (offset < filesize) {
                    // The last chunk is clipped to what remains, so a 5 MiB file moves as 2 MiB, 2
                    // MiB, then 1 MiB.
                    if (filesize - offset < chunckSize) {
                        chunckSize = filesize - offset;
                    }
                    // transferTo may move fewer bytes than asked, so the offset advances by the
                    // count it returns, and the loop repeats until filesize is reached.
                    offset += inputChannel.transferTo(offset, chunckSize, outputChannel);
                }
                success = true;
            } catch (FileNotFoundException e) {
                Log.e("copyFile", "FileNotFoundException ");
                e.printStackTrace();
            } catch (IOException e) {
                Log.e("copyFile", "IOException when transferring the inputChannel to the outputChannel", e);
            } finally {
                if (outputChannel != null) {
                    try {
                        outputChannel.close();
                    } catch (IOException e) {
                    }
                }
                if (inputChannel != null) {
                    try {
                        inputChannel.close();
                    } catch (IOException e) {
                    }
                }
            }
        } else {
            Log.e("copyFile", "one or more input parameters invalid");
        }
        return success;
    }

    /*
     * Fast File Copy, appending to the destination file
     */

    public static boolean copyFile(File fromFile, File toFile) {
        // Unlike the path-based overload, this one appends to toFile and moves the whole source in
        // one transferTo call. It then copies the source's modification time onto the destination,
        // and it returns false only when an IOException is thrown.
        FileChannel from = null;
        FileChannel to = null;

        try {
            to = (new FileOutputStream(toFile, true)).getChannel();
            from = (new FileInputStream(fromFile)).getChannel();

            // Starts at offset 0 with the full source length; the returned byte count is logged
            // below rather than compared with that length.
            long size = from.transferTo(0, fromFile.length(), to);

            Log.i(TAG, "Wrote " + size + " bytes, set modified date");

            toFile.setLastModified(fromFile.lastModified());

        } catch (IOException ioe) {
            Log.e(TAG, "Unable to copy " + fromFile.getAbsolutePath() +
                    " to " + toFile.getAbsolutePath());
            return false;
        } finally {
            if (to != null) {
                try {
                    to.close();
                } catch (IOException e) {
                }
            }
            if (from != null) {
                try {
                    from.close();
                } catch (IOException e) {
                }
            }
        }

        return true;
    }

    /**
     * Acquires a FileDescriptor from a FilePath from a content provider
     *
     * @param ctx
     * @param filePath
     * @param mode
     * @return parcel
     * @throws FileNotFoundException
     */
    public static ParcelFileDescriptor openFile(Context ctx, String filePath, String mode) throws FileNotFoundException {
        ParcelFileDescriptor pfd = null;

        // A FileNotFoundException or IOException raised while setting up a descriptor is turned
        // into an IllegalArgumentException, so callers see that unchecked exception instead.
        try {
            // Any path starting with the "content:" scheme takes the pipe route on KitKat and later.
            // It is tested before "http".
            if (filePath.startsWith("content:") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // android 4.4 -> in order to get access to this we need to setup a capturepath,
                // pipe and a thread to copy over the bits //
                ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createReliablePipe();
                // createReliablePipe returns the read end first. The caller gets the read end and the
                // transfer thread writes into the other.
                ParcelFileDescriptor outParcelFileDescriptor = descriptors[0];
                ParcelFileDescriptor inParcelFileDescriptor = descriptors[1];
                ProviderFile pf = ProviderFile.fromSingleUri(ctx, Uri.parse(filePath));
                // When the provider item cannot be resolved, both pipe ends are closed before
                // throwing, so neither descriptor stays open.
                if (pf == null) {
                    outParcelFileDescriptor.close();
                    inParcelFileDescriptor.close();
                    throw new IllegalArgumentException("Unable to find item");
                }
                // The thread takes the write end and copies the provider data into it, while the
                // read end goes back to the caller, who must close it.
                TransferThread t = new TransferThread(inParcelFileDescriptor, pf);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                pfd = outParcelFileDescriptor;
                String s = "...feed file " + filePath + " to pipe ";
            } else if (filePath.contains("http") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // android 4.4 -> get stream from remote , we need to
                // setup a capturepath, pipe and a thread to copy over the bits //
                ParcelFileDescriptor[] descriptors = ParcelFileDescriptor.createReliablePipe();
                // This branch matches any path that contains http anywhere, so a local path such
                // as /sdcard/http/clip.mp4 is also fed through RemoteTransferThread on KitKat and
                // later.
                ParcelFileDescriptor outParcelFileDescriptor = descriptors[0];
                ParcelFileDescriptor inParcelFileDescriptor = descriptors[1];

                RemoteTransferThread t = new RemoteTransferThread(inParcelFileDescriptor, filePath);
                t.setPriority(Thread.MAX_PRIORITY);
                t.start();
                pfd = outParcelFileDescriptor;
                String s = "...feed file " + filePath + " to pipe ";
            } else {
                // earlier versions -> just open file //
                File f = new File(filePath);
                // Before KitKat, content: and http paths also reach this branch and are treated as
                // plain file paths.
                pfd = ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
                String s = "...file " + filePath + " descriptor: " + pfd;
            }
            return pfd;
        } catch (FileNotFoundException e) {
            Log.e(TAG, "file not found: " + filePath);
            throw new IllegalArgumentException("Unable to find item");
        } catch (IOException ioe) {
            Log.e(TAG, "Unable to open file");
            throw new IllegalArgumentException();
        }
    }
}
