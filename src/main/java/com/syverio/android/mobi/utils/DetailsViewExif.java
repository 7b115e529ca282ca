/*
 * Builds the rows of a details table from one ExifInfo and appends them to a TableLayout supplied
 * by the caller. createActionList picks the video or the image path from the MIME type. Each path
 * turns raw fields into header and text pairs (ExifValue), showing "-" where most values are
 * absent, and passes up to four pairs at a time to getExifItemString, which inflates one TableRow
 * and fills its columns. The landscape flag changes which values share a row and how many columns
 * each cell spans, and the order of the addView calls fixes the order of rows on screen.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.syverio.android.mobi.R;

import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DetailsView component that displays exif information on image/video details page.
 */
public class DetailsViewExif {
    private static final String TAG = "DetailsViewExif2";

    /**
     * Source of every displayed value. It is only read here, never changed.
     */
    private ExifInfo mExifInfo;
    /**
     * Table that receives the rows. It is shared with the caller, and rows are only ever appended,
     * so each call to createActionList adds another full set of rows.
     */
    private TableLayout mTrack;
    private Context mContext;
    /**
     * Selects the row grouping. Landscape puts fewer cells in each row and gives date, file and
     * camera full-width rows of their own.
     */
    private boolean mIsLandScape;

    /**
     * Only stores references. Nothing is read from exifInfo or added to the table until
     * createActionList runs.
     */
    public DetailsViewExif(Context context, ExifInfo exifInfo, TableLayout sharedView,
            boolean isLandScape) {
        this.mContext = context;
        this.mExifInfo = exifInfo;
        this.mTrack = sharedView;
        this.mIsLandScape = isLandScape;
    }

    /**
     * Any MIME type containing "video", such as "video/mp4", takes the video path. A null or any
     * other type takes the image path. The exifInfo passed to the constructor must be non-null,
     * because getMimeType is called here before the null checks inside either builder.
     */
    public void createActionList() {
        String mimeType = mExifInfo.getMimeType();
        if (mimeType != null && mimeType.contains("video")) {
            createVideoActionList();
        } else {
            createImageActionList();
        }
    }

    /**
     * Portrait builds one row of four single-span cells (duration, frame rate, resolution, bit
     * rate), then date with camera, then file. Landscape builds two rows of two span-2 cells, then
     * full-width rows for date, file and camera.
     */
    private void createVideoActionList() {
        if (mExifInfo != null) {
            View item;
            ExifValue exifValueDuration = new ExifValue();
            ExifValue exifValueBitRate = new ExifValue();
            ExifValue exifValueImageDimen = new ExifValue();
            ExifValue exifValueFrameRate = new ExifValue();

            // Both dimensions are needed to build the text, for example 1920 and 1080 give "1920 x
            // 1080". Missing either one shows "-".
            if (mExifInfo.getImageWidth() != null && mExifInfo.getImageLength() != null) {
                String imageDim = mExifInfo.getImageWidth().toString()
                        + " x "
                        + mExifInfo.getImageLength().toString();
                mExifInfo.toString();
                exifValueImageDimen.setExifText(imageDim);
            } else {
                exifValueImageDimen.setExifText("-");
            }
            exifValueImageDimen.setExifHeader(mContext.getString(R.string.exifResolution));

            exifValueDuration.setExifHeader(mContext.getString(R.string.exifDuration));
            // The duration is treated as seconds and split into whole hours, minutes and floored
            // seconds. For example, 3725.6 gives hours 1, then 125.6 left, minutes 2, then 5.6
            // left, seconds 5, shown as "1:02:05". A value of 95.0 shows "1:35", and anything
            // under one second shows "0".
            if (mExifInfo.getDuration() != null) {
                Double dur = mExifInfo.getDuration();
                String s = "duration: " + dur;
                int hours = (int) (dur / 3600);
                dur = dur - hours * 3600;
                int min = (int) (dur / 60);
                dur = dur - min * 60;
                int secs = (int) Math.floor(dur);

                StringBuilder sb = new StringBuilder(64);
                if (hours == 0 && min == 0 && secs == 0) {
                    sb.append("0");
                } else if (hours == 0) {
                    sb.append(String.format(Locale.US, "%d:%02d", min, secs));
                } else {
                    sb.append(String.format(Locale.US, "%d:%02d:%02d", hours, min, secs));
                }
                exifValueDuration.setExifText(sb.toString());
            } else {
                exifValueDuration.setExifText("-");
            }

            exifValueFrameRate.setExifHeader(mContext.getString(R.string.exifFrameRate));
            exifValueBitRate.setExifHeader(mContext.getString(R.string.exifBitRate));
            if (mExifInfo.getFrameRate() != null) {
                StringBuilder sb = new StringBuilder();
                // The pattern "#.0#" forces at least one and at most two fraction digits, with no
                // forced integer digit. So 29.97 shows "29.97", 30 shows "30.0" and 0.5 shows
                // ".5". If formatting throws, the raw number is appended instead.
                DecimalFormat dformatter = new DecimalFormat("#.0#");
                try {
                    sb.append(dformatter.format(mExifInfo.getFrameRate()));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse focal length: " + e.getMessage());
                    sb.append(mExifInfo.getFrameRate());
                }
                exifValueFrameRate.setExifText(sb.toString());
            } else {
                exifValueFrameRate.setExifText("-");
            }

            // The bit rate arrives as a string. A non-numeric value (which fails parseDouble), a
            // zero or a formatting error all show "-".
            if (mExifInfo.getBitRate() != null) {
                try {
                    Double d = Double.parseDouble(mExifInfo.getBitRate());
                    if (d == 0.0) {
                        exifValueBitRate.setExifText("-");
                    } else {
                        //Divide bitrate by 1024, to convert from bp/s to Kbp/s
                        Double dk = d / 1024;
                        //Divide bitrate by 1024*1024 to convert from bp/s to Mbp/s
                        Double dm = dk / 1024;
                        // The unit switches to megabits once dm reaches 1. For example, 2,000,000
                        // gives dk of about 1953.1 and dm of about 1.91, shown as "1.91Mbp/s". A
                        // value of 500,000 gives dm of about 0.48, so dk is shown as
                        // "488.28Kbp/s".
                        DecimalFormat dformatter = new DecimalFormat("#.0#");
                        try {
                            if (dm >= 1) {
                                exifValueBitRate.setExifText(dformatter.format(dm) + "Mbp/s");
                            } else {
                                exifValueBitRate.setExifText(dformatter.format(dk) + "Kbp/s");
                            }
                        } catch (Exception e) {
                            exifValueBitRate.setExifText("-");
                        }

                    }
                } catch (Exception e) {
                    exifValueBitRate.setExifText("-");
                }
            } else {
                exifValueBitRate.setExifText("-");
            }
            // In landscape, span 2 on two cells fills the same four column units that span 1 on
            // four cells fills in portrait.
            if (mIsLandScape) {
                item = getExifItemString(exifValueDuration, exifValueImageDimen, null, null, 2, true);
                mTrack.addView(item);
                item = getExifItemString(exifValueFrameRate, exifValueBitRate, null, null, 2, true);
                mTrack.addView(item);
            } else {
                item = getExifItemString(exifValueDuration, exifValueFrameRate, exifValueImageDimen, exifValueBitRate, 1, true);
                mTrack.addView(item);
            }
            // The camera defaults to an empty string, so a missing camera shows a blank cell
            // rather than "-".
            String camera = "";
            if (mExifInfo.getCamera() != null) {
                camera = mExifInfo.getCamera();
            }
            ExifValue exifValueCamera = new ExifValue();
            exifValueCamera.setExifHeader(mContext.getString(R.string.Camera));
            if (camera != null) {
                exifValueCamera.setExifText(camera);
            } else {
                exifValueCamera.setExifText("-");
            }

            ExifValue exifValueDate = new ExifValue();
            exifValueDate.setExifHeader(mContext.getString(R.string.exifDateTaken));
            if (mExifInfo.getDate() != null) {

                // getDate is used as epoch milliseconds. Setting GMT on both the Calendar and the
                // formatter shows the stored instant without shifting it to the device zone. The
                // output uses a short date, a medium time and the default locale.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(mExifInfo.getDate());
                String date = df.format(cal.getTime());
                exifValueDate.setExifText(date);

            } else {
                exifValueDate.setExifText("-");
            }
            // Portrait pairs the date with the camera. Landscape gives the date a full-width row,
            // and the camera is added after the file row.
            if (mIsLandScape) {
                item = getExifItemString(exifValueDate, null, null, null, 4, true);
                mTrack.addView(item);
            } else {
                item = getExifItemString(exifValueDate, exifValueCamera, null, null, 2, true);
                mTrack.addView(item);
            }
            // The file row is always added at full width. Only its text depends on whether a media
            // name exists.
            ExifValue exifValueMediaName = new ExifValue();
            exifValueMediaName.setExifHeader(mContext.getString(R.string.exifFile));
            if (mExifInfo.getMediaName() != null) {
                exifValueMediaName.setExifText(mExifInfo.getMediaName());
                item = getExifItemString(exifValueMediaName, null, null, null, 4, true);
                mTrack.addView(item);
            } else {
                exifValueMediaName.setExifText("-");
                item = getExifItemString(exifValueMediaName, null, null, null, 4, true);
                mTrack.addView(item);
            }
            // In landscape the camera gets its own row
            if (mIsLandScape) {
                item = getExifItemString(exifValueCamera, null, null, null, 4, true);
                mTrack.addView(item);
            }

        }
    }

    /**
     * Row order is: shutter, aperture, ISO and aspect; then focal length and resolution; then date
     * (with camera in portrait); then file; then camera in landscape; then lens, flash with
     * orientation, altitude and white balance. Lens, altitude and white balance rows appear only
     * when their value exists.
     */
    private void createImageActionList() {
        if (mExifInfo != null) {
            View item;
            String shutterSpeed = "";
            ExifValue exifValueAspect = new ExifValue();
            ExifValue exifValueShutter = new ExifValue();
            ExifValue exifValueAperture = new ExifValue();
            ExifValue exifValueIso = new ExifValue();

            // Justification 0 centers the text in getExifItemString. None of these four values
            // gets a header, so their header views keep the layout's own visibility.
            exifValueAspect.setJustification(0);
            exifValueShutter.setJustification(0);
            exifValueAperture.setJustification(0);
            exifValueIso.setJustification(0);
            // The exposure string is parsed as seconds and shown as "1/" plus the rounded
            // reciprocal, so 0.008 shows "1/125". A zero or unparsable value leaves shutterSpeed
            // empty, which shows a blank cell, not "-".
            if (mExifInfo.getExposureTime() != null) {
                try {
                    double d = Double.parseDouble(mExifInfo.getExposureTime());
                    if (d != 0.0) {
                        int denom = getExposureDenominator(d);
                        shutterSpeed = "1/" + denom;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exifValueShutter.setExifText(shutterSpeed);
            } else {
                exifValueShutter.setExifText("-");
            }

            // Adds the "f/" prefix unless the text already starts with 'f'. For example, "2.8"
            // becomes "f/2.8" and "f/2.8" is unchanged. An empty string is shown as it is.
            if (mExifInfo.getAperture() != null) {
                String aperture = mExifInfo.getAperture();
                if (aperture != null && aperture.length() > 0) {
                    if (aperture.charAt(0) != 'f') {
                        aperture = "f/" + aperture;
                    }
                }
                exifValueAperture.setExifText(aperture);
            } else {
                exifValueAperture.setExifText("-");

            }

            // The value is shown with an "ISO " prefix, for example "ISO 200".
            if (mExifInfo.getIso() != null) {
                String iso = "ISO " + mExifInfo.getIso();
                exifValueIso.setExifText(iso);
            } else {
                exifValueIso.setExifText("-");
            }

            ExifValue exifValueFocalLength = new ExifValue();
            ExifValue exifValueImageDimen = new ExifValue();
            exifValueImageDimen.setExifHeader(mContext.getString(R.string.exifResolution));
            exifValueFocalLength.setExifHeader(mContext.getString(R.string.exifFocalLength));

            if (mExifInfo.getImageWidth() != null && mExifInfo.getImageLength() != null) {
                String imageDim = mExifInfo.getImageWidth().toString()
                        + " x "
                        + mExifInfo.getImageLength().toString();
                mExifInfo.toString();
                findGCD(mExifInfo.getImageWidth(), mExifInfo.getImageLength());
                // The ratio is computed in double arithmetic, for example 4000 / 3000 ≈ 1.333, and
                // passed to AspectRatioUtils. A zero length shows "-" instead of passing an
                // infinite ratio.
                if (mExifInfo.getImageLength() > 0) {
                    double d = (double) mExifInfo.getImageWidth().intValue() / mExifInfo.getImageLength().intValue();
                    exifValueAspect.setExifText(AspectRatioUtils.getAspectRatio(d));
                } else {
                    exifValueAspect.setExifText("-");
                }
                exifValueImageDimen.setExifText(imageDim);
            } else {
                exifValueImageDimen.setExifText("-");
                exifValueAspect.setExifText("-");
            }

            item = getExifItemString(exifValueShutter, exifValueAperture, exifValueIso, exifValueAspect, 1, true);
            // The first image row is added with explicit wrap-content layout parameters. Later
            // rows use addView's defaults.
            mTrack.addView(item, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT,
                    TableLayout.LayoutParams.WRAP_CONTENT));

            Double fl = mExifInfo.getFocalLength();
            Double fl35mm = mExifInfo.getFocalLength35mm();
            // The 35mm equivalent is appended only when the real focal length exists. For example,
            // 4.2 and 28 give "4.2mm (28.0mm)", and 4.2 alone gives "4.2mm". Both values use the
            // same "#.0#" pattern as above.
            if (fl != null) {
                StringBuilder sb = new StringBuilder(64);
                DecimalFormat dformatter = new DecimalFormat("#.0#");
                try {
                    sb.append(dformatter.format(fl));
                } catch (Exception e) {
                    Log.e(TAG, "Unable to parse focal length: " + e.getMessage());
                    sb.append(fl);
                }
                sb.append("mm");
                if (fl35mm != null) {
                    try {
                        sb.append(" (").append(dformatter.format(fl35mm)).append("mm)");
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to parse focal length efl: " + e.getMessage());
                    }
                }
                exifValueFocalLength.setExifText(sb.toString());
            } else {
                exifValueFocalLength.setExifText("-");
            }
            // Two span-2 cells fill the four column units of the table.
            item = getExifItemString(exifValueFocalLength, exifValueImageDimen, null, null, 2, true);
            mTrack.addView(item);

            // The camera defaults to an empty string, so a missing camera shows a blank cell
            // rather than "-".
            String camera = "";
            if (mExifInfo.getCamera() != null) {
            	camera = mExifInfo.getCamera();
            }
            ExifValue exifValueCamera = new ExifValue();
            exifValueCamera.setExifHeader(mContext.getString(R.string.Camera));
            if (camera != null) {
                exifValueCamera.setExifText(camera);
            } else {
                exifValueCamera.setExifText("-");
            }

            ExifValue exifValueDate = new ExifValue();
            exifValueDate.setExifHeader(mContext.getString(R.string.exifDateTaken));
            if (mExifInfo.getDate() != null) {

                // As in the video path, the date is epoch milliseconds formatted in GMT, with a
                // short date and a medium time.
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
                cal.setTimeInMillis(mExifInfo.getDate());
                String date = df.format(cal.getTime());
                exifValueDate.setExifText(date);

            } else {
                exifValueDate.setExifText("-");
            }
            // Portrait pairs the date with the camera. Landscape gives each of them a full-width
            // row, with the camera row after the file row.
            if (mIsLandScape) {
                item = getExifItemString(exifValueDate, null, null, null, 4, true);
                mTrack.addView(item);
            } else {
                item = getExifItemString(exifValueDate, exifValueCamera, null, null, 2, true);
                mTrack.addView(item);
            }

            ExifValue exifValueMediaName = new ExifValue();
            exifValueMediaName.setExifHeader(mContext.getString(R.string.exifFile));
            if (mExifInfo.getMediaName() != null) {
                exifValueMediaName.setExifText(mExifInfo.getMediaName());
                item = getExifItemString(exifValueMediaName, null, null, null, 4, true);
                mTrack.addView(item);
            } else {
                exifValueMediaName.setExifText("-");
                item = getExifItemString(exifValueMediaName, null, null, null, 4, true);
                mTrack.addView(item);
            }

            // In landscape the camera gets its own row
            if (mIsLandScape) {
                item = getExifItemString(exifValueCamera, null, null, null, 4, true);
                mTrack.addView(item);
            }
            // The lens row is added only when a lens value exists. It has no "-" placeholder.
            if (mExifInfo.getLens() != null) {
                ExifValue exifValueLens = new ExifValue();
                exifValueLens.setExifHeader(mContext.getString(R.string.exifLens));
                exifValueLens.setExifText(mExifInfo.getLens());
                item = getExifItemString(exifValueLens, null, null, null, 4, true);
                mTrack.addView(item);
            }
            ExifValue exifValueFlash = new ExifValue();
            exifValueFlash.setExifHeader(mContext.getString(R.string.exifFlash));
            // The flash value is shown as the string ExifInfo returns.
            if (mExifInfo.getFlash() != null) {
                exifValueFlash.setExifText(mExifInfo.getFlash());
            } else {
                exifValueFlash.setExifText("-");
            }

            ExifValue exifValueRedEye = new ExifValue();
            ExifValue exifValueOrientation = new ExifValue();
            exifValueRedEye.setExifHeader(mContext.getString(R.string.exifRedEye));
            exifValueOrientation.setExifHeader(mContext.getString(R.string.exifOrientation));
            if (mExifInfo.getFlash() != null) {
                exifValueRedEye.setExifText("-");
            } else {
                exifValueRedEye.setExifText("-");
            }
            // The raw EXIF orientation code is converted to degrees by ExifUtils and shown as a
            // plain integer string.
            if (mExifInfo.getOrientation() != null) {
                exifValueOrientation.setExifText(Integer.toString(ExifUtils.exifDecodeOrientationToDegrees(mExifInfo.getOrientation()
                        .shortValue())));
            } else {
                exifValueOrientation.setExifText("-");
            }

            // Flash and orientation share one row of two span-2 cells.
            item = getExifItemString(exifValueFlash, exifValueOrientation, null, null, 2, true);
            mTrack.addView(item);

            ExifValue exifValueSize = new ExifValue();
            ExifValue exifValueAltitude = new ExifValue();
            exifValueSize.setExifHeader(mContext.getString(R.string.exifSize));
            exifValueAltitude.setExifHeader(mContext.getString(R.string.exifAltitude));
            // Integer division truncates, so 1,500,000 bytes shows "1464 KB" and anything under
            // 1024 bytes shows "0 KB".
            if (mExifInfo.getSize() != null) {
                //Divide size by 1024, to convert from bytes to KB
                Long sz = mExifInfo.getSize() / 1024;
                exifValueSize.setExifText(sz.toString() + " KB");
            } else {
                exifValueSize.setExifText("-");
            }
            // The altitude row is added only when a value exists, and shows the value's toString
            // form.
            if (mExifInfo.getAlt() != null) {
                exifValueAltitude.setExifText(mExifInfo.getAlt().toString());
                item = getExifItemString(exifValueAltitude, null, null, null, 4, true);
                mTrack.addView(item);
            }
            // The white balance row is added only when a value exists, and shows the string as
            // given.
            if (mExifInfo.getWhiteBalance() != null) {
                ExifValue exifValueWhitebalance = new ExifValue();
                exifValueWhitebalance.setExifHeader(mContext.getString(R.string.exifWhiteBalance));
                exifValueWhitebalance.setExifText(mExifInfo.getWhiteBalance());
                item = getExifItemString(exifValueWhitebalance, null, null, null, 4, true);
                mTrack.addView(item);
            }
        }
    }

    /**
     * Builds a table row showing up to four exif values.
     *
     * @param colV1     The value that is to be placed in the first column.
     * @param colV2     The value that is to be placed in the second column.
     * @param colV3     The value that is to be placed in the third column.
     * @param colV4     The value that is to be placed in the fourth column.
     * @param spanValue The column span of each filled column.
     * @param border    Whether filled columns get a border background.
     * @return The table row.
     */
    private View getExifItemString(ExifValue colV1, ExifValue colV2, ExifValue colV3, ExifValue colV4, int spanValue, boolean border) {
        // Each call inflates a fresh row from exifinfo_item, which holds four fixed column
        // layouts, each with a header and a text view. A null ExifValue leaves that column exactly
        // as inflated.
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow container = (TableRow) inflater.inflate(R.layout.exifinfo_item, null);
        android.widget.TableRow.LayoutParams trlp =
                new android.widget.TableRow.LayoutParams(android.widget.TableRow.LayoutParams.FILL_PARENT,
                        android.widget.TableRow.LayoutParams.WRAP_CONTENT);

        // One LayoutParams object is shared by every filled column of this row, so all of them get
        // the same span. Callers use span 1 with four cells, span 2 with two, or span 4 with one,
        // which always adds up to four column units.
        trlp.span = spanValue;  //column span NOTE: this can be adjusted to force handset/tablet to have same layout

        //LAYOUTS
        LinearLayout llCol1 = (LinearLayout) container.findViewById(R.id.ll_col1);
        LinearLayout llCol2 = (LinearLayout) container.findViewById(R.id.ll_col2);
        LinearLayout llCol3 = (LinearLayout) container.findViewById(R.id.ll_col3);
        LinearLayout llCol4 = (LinearLayout) container.findViewById(R.id.ll_col4);

        //TEXTVIEW HEADER
        TextView col1Header = (TextView) container.findViewById(R.id.col1Header);
        TextView col2Header = (TextView) container.findViewById(R.id.col2Header);
        TextView col3Header = (TextView) container.findViewById(R.id.col3Header);
        TextView col4Header = (TextView) container.findViewById(R.id.col4Header);
        //TEXVIEW TEXT
        TextView col1Text = (TextView) container.findViewById(R.id.col1Text);
        TextView col2Text = (TextView) container.findViewById(R.id.col2Text);
        TextView col3Text = (TextView) container.findViewById(R.id.col3Text);
        TextView col4Text = (TextView) container.findViewById(R.id.col4Text);

        int j;
        // The header is made visible and bold only when it is non-null. The span parameters are
        // applied only when the text is non-null, and both builders set text on every value they
        // pass.
        if (colV1 != null) {
            if (colV1.getExifHeader() != null) {
                col1Header.setVisibility(View.VISIBLE);
                col1Header.setTypeface(null, Typeface.BOLD);
                col1Header.setText(colV1.getExifHeader());
            }
            if (colV1.getExifText() != null) {
                col1Text.setText(colV1.getExifText());
                llCol1.setLayoutParams(trlp);
            }
            if (border) {
                llCol1.setBackgroundResource(R.drawable.exif_table_border);
            }
            if (colV1.getJustification() != null) {
                j = colV1.getJustification();
                // Justification 0 centers the text, 1 right-aligns it and any other number
                // left-aligns it. A null justification keeps the gravity from the layout.
                col1Text.setGravity(j == 0 ? Gravity.CENTER : j == 1 ? Gravity.RIGHT : Gravity.LEFT);
            }
        }
        if (colV2 != null) {
            if (colV2.getExifHeader() != null) {
                col2Header.setVisibility(View.VISIBLE);
                col2Header.setText(colV2.getExifHeader());
                col2Header.setTypeface(null, Typeface.BOLD);
            }
            if (colV2.getExifText() != null) {
                col2Text.setText(colV2.getExifText());
                llCol2.setLayoutParams(trlp);
            }
            if (border) {
                llCol2.setBackgroundResource(R.drawable.exif_table_border);
            }
            if (colV2.getJustification() != null) {
                j = colV2.getJustification();
                col2Text.setGravity(j == 0 ? Gravity.CENTER : j == 1 ? Gravity.RIGHT : Gravity.LEFT);
            }
        }
        if (colV3 != null) {
            if (colV3.getExifHeader() != null) {
                col3Header.setVisibility(View.VISIBLE);
                col3Header.setText(colV3.getExifHeader());
                col3Header.setTypeface(null, Typeface.BOLD);
            }
            if (colV3.getExifText() != null) {
                col3Text.setText(colV3.getExifText());
                llCol3.setLayoutParams(trlp);
            }
            if (border) {
                llCol3.setBackgroundResource(R.drawable.exif_table_border);
            }
            if (colV3.getJustification() != null) {
                j = colV3.getJustification();
                col3Text.setGravity(j == 0 ? Gravity.CENTER : j == 1 ? Gravity.RIGHT : Gravity.LEFT);
            }
        }
        if (colV4 != null) {
            if (colV4.getExifHeader() != null) {
                col4Header.setVisibility(View.VISIBLE);
                col4Header.setText(colV4.getExifHeader());
                col4Header.setTypeface(null, Typeface.BOLD);
            }
            if (colV4.getExifText() != null) {
                col4Text.setText(colV4.getExifText());
                llCol4.setLayoutParams(trlp);
            }
            if (border) {
                llCol4.setBackgroundResource(R.drawable.exif_table_border);
            }
            if (colV4.getJustification() != null) {
                j = colV4.getJustification();
                col4Text.setGravity(j == 0 ? Gravity.CENTER : j == 1 ? Gravity.RIGHT : Gravity.LEFT);
            }
        }

        return container;
    }

    /**
     * Inflates a single-text row from exifinfo_item_land. An even i gives a gray background and
     * bold text, while an odd i gives a white background and 20 pixels of horizontal padding, so
     * consecutive indices alternate stripes.
     */
    private View getExifItemStringLandscape(String titleValue, int i) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TableRow container = (TableRow) inflater.inflate(R.layout.exifinfo_item_land, null);
        TextView title_value = (TextView) container.findViewById(R.id.title_value);
        if (i % 2 == 0) {
            container.setBackgroundColor(mContext.getResources().getColor(R.color.mh_gray2));
            title_value.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            container.setBackgroundColor(mContext.getResources().getColor(R.color.mh_white));
            title_value.setPadding(20, 0, 20, 0);
        }
        if (title_value != null) {
            title_value.setText(titleValue);
        }
        return container;
    }

    /**
     * Rounds 1/d to a whole number by formatting it with the pattern "#", which has no fraction
     * digits and no grouping, then parsing the text back. For example, d = 0.004 gives 250, and d
     * = 1/3 gives 3.
     */
    private int getExposureDenominator(double d) {
        int result = 0;
        DecimalFormat df = new DecimalFormat("#");
        // HALF_UP is set only from API level 9 upward. Below that, DecimalFormat's default
        // rounding applies and only an error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            df.setRoundingMode(RoundingMode.HALF_UP);
        } else {
            Log.e("ExifUtils", "Rounding mode is default, value will be off");
        }
        result = Integer.valueOf(df.format((double) 1 / d)).intValue();
        return result;
    }

    /**
     * Euclid's algorithm by recursion on the remainder. For example, findGCD(1920, 1080) goes to
     * (1080, 840), then (840, 240), then (240, 120), then (120, 0), and returns 120.
     */
    private static int findGCD(int number1, int number2) {
        //base case
        if (number2 == 0) {
            return number1;
        }
        return findGCD(number2, number1 % number2);
    }

    /**
     * Mutable holder for one table cell: a header label, a text and an optional justification. Any
     * null field leaves the matching view untouched in getExifItemString.
     */
    private static class ExifValue {

        private String exifHeader;
        private String exifText;
        /**
         * Kept as an Integer so that "unset" (null, the default) is distinct from 0, which means
         * centered.
         */
        private Integer justification;

        public ExifValue() {

        }

        public void setExifHeader(String header) {
            exifHeader = header;
        }

        public String getExifHeader() {
            return exifHeader;
        }

        public void setExifText(String text) {
            exifText = text;
        }

        public String getExifText() {
            return exifText;
        }

        public Integer getJustification() {
            return justification;
        }

        public void setJustification(int j) {
            justification = j;
        }
    }
}
