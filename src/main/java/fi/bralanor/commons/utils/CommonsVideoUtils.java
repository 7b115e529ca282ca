/*
 * Extracts metadata from video files and looks up video URLs for media items. extractVideoInfo
 * fills one VideoInfo in stages: it first scans the raw bytes near the start and end of the file
 * for the text rdf:SphericalVideo. It then reads duration, bitrate, date, frame rate and frame
 * size through FFmpegMediaMetadataRetriever, falls back to MediaPlayer for a missing duration or
 * height, and finally uses the platform MediaMetadataRetriever when no capture date was parsed.
 * Each stage catches its own failures, so later stages still run and whatever fields were filled
 * are returned. Date strings go through getDate, which tries the shared mDateFormats patterns in
 * order.
 */
package fi.bralanor.commons.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.media.MediaItem;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import wseemann.media.FFmpegMediaMetadataRetriever;

public class CommonsVideoUtils {
    public static final String TAG = "CommonsVideoUtils";

    /**
     * Tried in order by getDate: the first pattern is a compact timestamp with milliseconds and a
     * literal Z, and the second is year, month and day separated by spaces.
     */
    private final static String[] mDateFormats =
            new String[]{"yyyyMMdd'T'HHmmss.SSS'Z'", "yyyy MM dd"};

    /**
     * Returns seconds, not milliseconds, or 0 when dateValue is null or matches no pattern, so
     * callers treat 0 as no date. Each call builds fresh SimpleDateFormat instances from
     * dateFormats.
     */
    public static final long getDate(String[] dateFormats, String dateValue) {
        Long dateTaken = 0L;
        Date resultDate = null;
        int i = 0;

        SimpleDateFormat[] dateEntry = new SimpleDateFormat[dateFormats.length];

        for (String dateFormat : dateFormats) {
            dateEntry[i++] = new SimpleDateFormat(dateFormat);
        }
        for (SimpleDateFormat d : dateEntry) {
            // Each pattern parses in GMT, so the instant is in UTC before being handed to
            // CommonsTimeUtils.convertGMTToLocalTime.
            d.setTimeZone(TimeZone.getTimeZone("GMT"));
            try {
                resultDate = d.parse(dateValue);
                // SimpleDateFormat.parse either returns a date or throws, so the first pattern
                // that parses wins and later ones are not tried. Parsing may accept a matching
                // prefix and ignore trailing text.
                if (resultDate != null) {
                    break;
                }
            } catch (Exception e) {
            }
        }
        if (resultDate != null) {
            long time = resultDate.getTime();
            time = CommonsTimeUtils.convertGMTToLocalTime(time);
            // Milliseconds are rounded to the nearest second, so 1,500 ms gives 2 and 1,499 ms
            // gives 1.
            dateTaken = Long.valueOf(Math.round(time / 1000.0));
        }
        return dateTaken;
    }

    /**
     * Extracts metadata from a Video file
     *
     * @param ctx video context
     * @param mediaFile source file
     */

    public static VideoInfo extractVideoInfo(Context ctx, AndroidFile mediaFile) {
        // The returned VideoInfo is never null; fields that no stage could read keep their
        // defaults.
        VideoInfo vinfo = new VideoInfo();

        // check if this is a spherical video by searching for xml header indicator //

        InputStream is = null;

        try {
            long length = mediaFile.length();
            is = new BufferedInputStream(mediaFile.openInputStream());
            int len = 0;
            // Reads are up to 16,672 bytes each (16 KiB plus 288).
            byte[] buffer = new byte[1024 * 16 + 288];
            long bytesRead = 0;
            // The last 17 characters of each read are kept and put in front of the next one, so
            // the 18-character marker is still found when it straddles two reads.
            String tail = "";
            long headerSize;
            // Files under 2 MiB are scanned whole. Larger files stop just past the first 1 MiB,
            // because the size check at the end of the loop runs only after each full read.
            if (length < 2048 * 1024) {
                headerSize = length;
            } else {
                headerSize = 1024 * 1024; // 1MB limit
            }
            while ((len = is.read(buffer)) != -1) {
                String str = tail + new String(buffer, 0, len);
                tail = str.substring(Math.max(0, str.length() - 17));
                bytesRead += len;
                if (str.contains("rdf:SphericalVideo")) {
                    vinfo.spherical = true;
                    break;
                }
                if (bytesRead > headerSize) {
                    break;
                }
            }
            if (!vinfo.spherical) {
                // not found -> check the end of file for the xml text //
                if (length > 2048 * 1024) {
                    // skip to the end area //
                    long skip = length - 1024 * 1024 - bytesRead;
                    is.skip(skip);
                    // The skipped bytes break continuity, so the tail carried from before the skip
                    // is dropped.
                    tail = "";
                }
                // For files of at most 2 MiB this continues from where the first loop stopped,
                // which for files under 2 MiB is already the end of the stream.
                while ((len = is.read(buffer)) != -1) {
                    String str = tail + new String(buffer, 0, len);
                    tail = str.substring(Math.max(0, str.length() - 17));
                    if (str.contains("rdf:SphericalVideo")) {
                        vinfo.spherical = true;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any read failure leaves spherical false, and metadata extraction still runs.
            Log.e(TAG, "No camera info: " + t.getMessage());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }

        // now extract video metadata //

        FFmpegMediaMetadataRetriever mmr = null; // for video metadata

        // use media player as a backup source of the metadata //
        MediaPlayer mplayer = null;
        ParcelFileDescriptor pfd = null;

        try {
            pfd = mediaFile.openFile(ctx);
            mmr = new FFmpegMediaMetadataRetriever();
            if (pfd.getFileDescriptor() != null) {
                mmr.setDataSource(pfd.getFileDescriptor());
            } else {
                String s = "Unable to get file descriptor: " + mediaFile.getAbsolutePath();
                // Returns with only the spherical flag set, and the outer finally still releases
                // the retriever and closes pfd.
                return vinfo;
            }
            try {
                String sDur = mmr.extractMetadata("duration");
                String sBitrate = mmr.extractMetadata("bitrate");
                String sDate = mmr.extractMetadata("date");
                // check if framerate is available //
                String sFrameRate = mmr.extractMetadata("framerate");
                if (sFrameRate != null) {
                    try {
                        vinfo.framerate = Double.parseDouble(sFrameRate);
                    } catch (Throwable t) {
                        // normal-case //
                    }
                }
                String s = "sDur = " + sDur + " bitrate " + sBitrate + " date " + sDate + " framerate " + sFrameRate;
                // Frame time in milliseconds, multiplied by 1000 below because getFrameAtTime
                // takes microseconds. Clips shorter than a second are sampled a quarter of the way
                // in: 600 ms gives 151 ms, or 151,000 µs.
                int frameTime = 1000;
                if (sDur != null) {
                    try {
                        if (sDur.length() > 0) {
                            double duration = Double.parseDouble(sDur);
                            vinfo.duration = duration;
                            if (duration < 1000.0) {
                                frameTime = (int) (duration / 4 + 1);
                            }
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "Metadata format issue for duration");
                    }
                }
                // use this to get the video width / height (option 3: closest frame)
                Bitmap bm = mmr.getFrameAtTime(frameTime * 1000L, 3);
                if (bm != null) {
                    vinfo.height = bm.getHeight();
                    vinfo.width = bm.getWidth();
                    bm.recycle();
                }
                try {
                    // A missing bitrate is stored as 0; an unparsable one leaves the field as it
                    // was.
                    vinfo.bitrate = sBitrate != null ? Double.parseDouble(sBitrate) : 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    vinfo.date = sDate;
                    if (vinfo.date != null && vinfo.date.length() > 0) {
                        // A 0 from getDate leaves dateTaken unset, and that is what triggers the
                        // platform retriever stage below.
                        long time = getDate(mDateFormats, sDate);
                        if (time != 0) {
                            vinfo.dateTaken = time;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                s = "vinfo: " + vinfo.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released as soon as the FFmpeg reads finish, whether or not they succeeded,
                // before any other reader opens the file.
                mmr.release();
            }

            // fall back to the media player for missing duration or size //
            if (vinfo.duration == 0 || vinfo.height == 0) {
                // now get video duration //
                mplayer = null;
                try {
                    // MediaPlayer.create returns null when it cannot prepare the file, which the
                    // null check below covers.
                    mplayer = MediaPlayer.create(ctx, Uri.fromFile(mediaFile));
                } catch (Exception e) {
                    Log.e(TAG, "MediaPlayer cannot extract metadata from " + mediaFile.getName());
                }
                if (mplayer != null) {
                    if (vinfo.duration == 0) {
                        // getDuration reports milliseconds.
                        vinfo.duration = (double) mplayer.getDuration();
                    }
                    if (vinfo.height == 0) {
                        vinfo.height = mplayer.getVideoHeight();
                        vinfo.width = mplayer.getVideoWidth();
                    }
                }
            }

            // Runs only when no capture date was parsed, and also retries duration and frame size
            // while either is still 0.
            if ((vinfo.dateTaken == null)) {
                MediaMetadataRetriever ammr = null;
                try {
                    ammr = new MediaMetadataRetriever();
                    ammr.setDataSource(ctx, Uri.fromFile(mediaFile));
                    String sDate = ammr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                    vinfo.date = sDate;
                    // A null date makes getDate return 0 rather than throw, so the duration and
                    // size retry below still runs.
                    long time = getDate(mDateFormats, sDate);
                    if (time != 0) {
                        vinfo.dateTaken = time;
                    }
                    if (vinfo.duration == 0 || vinfo.height == 0) {
                        // need to extract frame info again //
                        String sDur = ammr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                        String sBitrate = ammr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                        String sFrameRate = null;
                        if (Build.VERSION.SDK_INT >= 23) {
                            // added in api 23 //
                            sFrameRate = ammr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE);
                            if (sFrameRate != null) {
                                try {
                                    vinfo.framerate = Double.parseDouble(sFrameRate);
                                } catch (Throwable t) {
                                    // normal-case //
                                }
                            }
                        }
                        String s = "sDur = " + sDur + " bitrate " + sBitrate + " date " + sDate + " framerate " + sFrameRate + ": " + vinfo.framerate;
                        int frameTime = 1000;
                        if (sDur != null && sDur.length() > 0) {
                            // Parsed as a whole number here, unlike the FFmpeg branch, so a
                            // non-integer string throws and the catch below skips the frame read.
                            long duration = Long.parseLong(sDur);
                            vinfo.duration = (double) duration;
                            if (duration < 1000) {
                                // scale time down //
                                frameTime = (int) (duration / 4.0 + 1);
                            }
                        }
                        // use this to get the video width / height
                        Bitmap bm = ammr.getFrameAtTime(frameTime * 1000L, MediaMetadataRetriever.OPTION_CLOSEST);
                        if (bm != null) {
                            vinfo.height = bm.getHeight();
                            vinfo.width = bm.getWidth();
                            bm.recycle();
                        }
                    }
                } catch (Throwable t) {
                    // Failures in this stage are swallowed, so the values gathered earlier are
                    // still returned.
                    String s = "No metadata: " + t.getMessage();
                } finally {
                    if (ammr != null) {
                        try {
                            ammr.release();
                        } catch (Throwable t) {
                        }
                    }
                }
            }
        } catch (Throwable t) {
            Log.e(TAG, "Unable to get thumb from video");
        } finally {
            // Each release sits in its own try, so one failure does not stop the others.
            if (mplayer != null) {
                try {
                    mplayer.release();
                } catch (Throwable t) {
                }
            }
            if (mmr != null) {
                try {
                    mmr.release();
                } catch (Throwable t) {
                }
            }
            if (pfd != null) {
                try {
                    pfd.close();
                } catch (Throwable t) {
                }
            }
        }

        return vinfo;
    }

    /**
     * Returns the Video Url in the attributes for a video
     * @param mediaItem
     * @param size
     * @return
     */
    public static String getVideoUrl(MediaItem mediaItem, String size) {
        // Stays null unless the item is flagged as video, has attributes, and the lookup for size
        // succeeds.
        String videoUrl = null;
        try {
            // 0x20: video file flag //
            if ((mediaItem.getFlags() & 0x20L) > 0) {
                // query for the video in question //
                MediaFileAttributes attrs = null;
                if (mediaItem.getAttr() != null) {
                    // An exception thrown while building the attributes is caught by the outer
                    // handler, so the result stays null.
                    attrs = new MediaFileAttributes(mediaItem.getAttr());
                }
                if (attrs != null) {
                    try {
                        videoUrl = attrs.getVideoUrl(size);
                    } catch (Exception e) {
                        Log.e(TAG, "Failed to get video url: " + e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return videoUrl;
    }
}
