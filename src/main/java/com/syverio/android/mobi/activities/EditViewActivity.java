/*
 * Lets the user crop and rotate one media item's photo, then writes the result back to storage.
 * onCreate finds the item from the intent id and starts a contextual action mode that holds the
 * rotate, crop and aspect-ratio buttons. It then loads the high-resolution bitmap on an
 * ImageGrabber thread. Crops are kept in cropRect, in the displayed bitmap's pixels, and rotations
 * are kept in degrees as a signed multiple of 90; no file changes until saveResults.
 * PerfTransformTask then scales the crop to the stored JPEG, crops and rotates through temp files,
 * and moves the results over the original or into a new copy. Last, it refreshes the media
 * library, thumbnails and server state, and the activity finishes.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.edmodo.cropper.CropImageView;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.GenericDialogFragment;
import com.syverio.android.mobi.activities.fragments.IDialogSimpleCallback;
import com.syverio.android.mobi.components.ImageGrabber;
import com.syverio.android.mobi.dao.IServerUploadDao;
import com.syverio.android.mobi.dao.sql.SqlServerUploadDao;
import com.syverio.android.mobi.domain.CircAttributes;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.domain.MediaCache;
import com.syverio.android.mobi.domain.OnlineMediaCache;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.utils.AspectRatioUtils;
import com.syverio.android.mobi.utils.ExifWriter;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.ImageUtils;
import com.syverio.android.mobi.utils.JpegTools;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.tekle.oss.android.animation.AnimationFactory;

import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ExifData;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.ProviderFile;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements AdapterView.OnItemSelectedListener, but both handlers at the end of the class do
 * nothing beyond reading the selected item.
 */
public class EditViewActivity extends BaseActivity implements AdapterView.OnItemSelectedListener
{
    public static final String TAG = "EditViewActivity";

    /**
     * Intent extra key for the media library id; onCreate reads it as a long and finishes when it
     * is missing, which shows up as -1.
     */
    public static final String MEDIA_ITEM_ID = "id";
    public static final String ORIGINAL_PATH = "origPath";
    public static final String LOW_RES_PATH = "lowResPath";

    /**
     * Bundle keys for the aspect ratio pair, which onSaveInstanceState and onRestoreInstanceState
     * write and read back.
     */
    private static final String ASPECT_RATIO_X = "ASPECT_RATIO_X";
    private static final String ASPECT_RATIO_Y = "ASPECT_RATIO_Y";

    /**
     * Both values start at DEFAULT_ASPECT_RATIO_VALUES (10) and only travel through the saved
     * instance state.
     */
    private int mAspectRatioX = DEFAULT_ASPECT_RATIO_VALUES;
    private int mAspectRatioY = DEFAULT_ASPECT_RATIO_VALUES;
    private final static int DEFAULT_ASPECT_RATIO_VALUES = 10;
    private static final int ON_TOUCH = 1;
    MediaItem mediaItem;
    private static final int EDIT_REQUEST_CODE = 3423423;

    /**
     * Full bitmap delivered by the ImageGrabber; resetView puts it back into the view. origW and
     * origH hold its size, which PerfTransformTask uses as the reference when it scales cropRect
     * to the real file.
     */
    Bitmap origImage;
    int origW;
    int origH;

    /**
     * croppedImage is the bitmap from the last doCrop; resetView and performSave clear it.
     * cropRect is null until a crop is applied, and saveResults uses that null to decide whether
     * to ask about overwriting.
     */
    Bitmap croppedImage;
    RectF cropRect;//To retain the cropping rectangle
    Point cropCenter;

    CropImageView cropImageView;

    MenuItem cropMenuItem;
    MenuItem rotateMenuItem;
    MenuItem rotateRightMenuItem;

    /**
     * applyActions is set only by the action mode's close button; onDestroyActionMode finishes the
     * activity unless it is true, so a save keeps the activity open until the transform task
     * finishes.
     */
    private boolean applyActions = false;
    private boolean cropperVisible = false;

    /**
     * Net rotation, changed in steps of 90 by the rotate buttons and kept within -270..270: a full
     * turn in either direction wraps to 0. Left turns (menu_rotate) add ROTATE_NINETY_DEGREES, so
     * they count down.
     */
    private int degrees = 0;//Amount of rotation applied
    private final static int ROTATE_NINETY_DEGREES = -90;

    /**
     * Thread that loads the bitmap. loadImage interrupts the previous thread before it starts a
     * new one. The load callback clears this field only if it still points at its own thread.
     */
    ImageGrabber _imageGrabberTask;
    /**
     * True when the displayed image is taller than it is wide; each quarter turn flips it, and
     * showPopup uses it to pick the portrait or landscape ratio list.
     */
    private boolean portrait;

    /**
     * Started in onCreate and set to null in onDestroyActionMode; the image load callback checks
     * for null before it touches any views.
     */
    ActionMode _actionMode;

    private String OVERWRITE_DIALOG_TAG = "overwrite_dialog";
    PerfTransformTask transformTask = null;
    boolean backPressed = false;

    /**
     * Only the aspect ratio pair and the cropper's open state survive a recreation; pending crop
     * and rotation edits are not saved.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(ASPECT_RATIO_X, mAspectRatioX);
        savedInstanceState.putInt(ASPECT_RATIO_Y, mAspectRatioY);
        savedInstanceState.putBoolean("cropperVisible", cropperVisible);

    }

    /**
     * The restored cropperVisible takes effect in loadImage's callback, which reopens the cropper
     * once the bitmap arrives. turnOnCropper does nothing while origImage is null.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
        mAspectRatioX = savedInstanceState.getInt(ASPECT_RATIO_X);
        mAspectRatioY = savedInstanceState.getInt(ASPECT_RATIO_Y);
        cropperVisible = savedInstanceState.getBoolean("cropperVisible");
    }

    /**
     * Sets up a fullscreen window with an overlay action bar, then checks the intent before it
     * builds the editing UI. A missing id, an unknown item or an item with no alt file each logs
     * an error and finishes the activity. After that it binds the crop and logo views, starts the
     * action mode and begins loading the image.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        // requestWindowFeature must run before setContentView, or the platform throws.
        requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        setContentView(R.layout.editview);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        actionBar.setDisplayShowTitleEnabled(false);
        getActionBar().setTitle(getResources().getString(R.string.PhotoEditor));

        long id = getIntent().getLongExtra(MEDIA_ITEM_ID, -1);
        if (id == -1)
        {
            Log.e(TAG, "Media item id invalid");
            finish();
            return;
        }
        mediaItem = SyveRioAndroid.getMediaLibrary().getMediaItem(id);
        if (mediaItem == null)
        {
            Log.e(TAG, "Media item not found");
            finish();
            return;
        }

        // Text form of the item's ratio, shown in brackets after the aspect ratio menu title and
        // after its Original entry.
        aspectRatio = AspectRatioUtils.getAspectRatioFraction(mediaItem.getRawAspectRatio());

        String altResPath = mediaItem.getAltFile();
        if (altResPath == null)
        {
            Log.e(TAG, "Media item alt res not available");
            finish();
            return;
        }

        cropImageView = (CropImageView) findViewById(R.id.CropImageView);
        // Hides the overlay before the image arrives; the menu items are still null here, so only
        // the view and cropperVisible change.
        turnOffCropper();
        logoOuter = (ImageView) findViewById(R.id.outerRing);
        logoInner = (ImageView) findViewById(R.id.innerRing);
        logoEye = (ImageView) findViewById(R.id.eye);

        viewAnimator = (ViewAnimator) findViewById(R.id.viewFlipper);
        logoRoot = (ViewGroup) findViewById(R.id.logoview);
        // The animation objects must exist before loadImage, which starts them when the item is
        // not cached on the device.
        setupLogoAnimation();

        // The callback's onCreateActionMode fills rotateMenuItem, rotateRightMenuItem,
        // cropMenuItem and setAspectRatioItem, which turnOnCropper and turnOffCropper use.
        _actionMode = startActionMode(mActionModeCallback);
        _actionMode.setTitle(R.string.PhotoEditor);

        // Finds the platform's action mode close button by resource name. If the lookup fails,
        // view is null and the button keeps its default behaviour: it ends the mode, and since
        // applyActions stays false the activity finishes without saving.
        int actionbar_close = Resources.getSystem().getIdentifier("action_mode_close_button", "id", "android");
        View view = findViewById(actionbar_close);
        if (view != null)
        {
            view.setOnClickListener(new View.OnClickListener()
            {
                public void onClick(View view)
                {
                    // applyActions is set first so that onDestroyActionMode does not finish the
                    // activity while saveResults shows its dialog or runs the transform task.
                    applyActions = true;
                    saveResults(true);
                }
            });

        }

        loadImage(cropImageView, mediaItem);

    }

    /**
     * Takes the crop from the overlay, shows the cropped bitmap and records the crop in cropRect.
     * When there is no earlier cropped bitmap, newCrop becomes cropRect directly, in origImage
     * pixels. When an earlier cropped bitmap exists, the new rect is relative to it, so its left
     * and top are added to the stored offsets: an old left of 100 and a new left of 50 give 150.
     * The right edge moves in by what the new crop trims off the old bitmap: with a 500-wide
     * bitmap and a new right of 450, right drops by 50.
     */
    public void doCrop()
    {
        RectF newCrop = cropImageView.getActualCropRect();

        Bitmap currentImage = this.croppedImage;
        croppedImage = cropImageView.getCroppedImage();

        // If the view returns no cropped bitmap, cropRect and the displayed image stay as they
        // were.
        if (croppedImage != null)
        {
            if (currentImage != null)
            {
                String msg = "current cropRect: " + cropRect.left + " " + cropRect.top + " " + cropRect.right + " " + cropRect.bottom;
                //Adjust existing crop rect to new one
                cropRect.left = cropRect.left + newCrop.left;
                cropRect.right = cropRect.right - (currentImage.getWidth() - newCrop.right);
                cropRect.top = cropRect.top + newCrop.top;
                cropRect.bottom = cropRect.bottom + (currentImage.getHeight() - newCrop.bottom);

                // cropCenter is half the crop's size, measured from the rect's own corner; a
                // 600x400 rect gives (300, 200).
                cropCenter = new Point(Math.round(cropRect.width() / 2f), Math.round(cropRect.height() / 2f));

                String msg1 = "newCrop: " + newCrop.left + " " + newCrop.top + " "  + newCrop.right + " " + newCrop.bottom;
                String msg2 = "cropRect: " + cropRect.left + " " + cropRect.top + " "  + cropRect.right + " " + cropRect.bottom;

            }
            else
            {
                cropRect = newCrop;
                cropCenter = new Point(Math.round(cropRect.width() / 2f), Math.round(cropRect.height() / 2f));
                String msg = "newCrop: cropRect " + cropRect.left + " " + cropRect.top + " "  + cropRect.right + " " + cropRect.bottom;

            }
            cropImageView.setImageBitmap(croppedImage);
        }
    }

    /**
     * Walks the view tree depth-first, setting the typeface on each text child and recursing into
     * nested groups. EditText and Button are TextView subclasses, so one cast covers all three.
     */
    public void setFont(ViewGroup group, Typeface font)
    {
        int count = group.getChildCount();
        View v;
        for (int i = 0; i < count; i++)
        {
            v = group.getChildAt(i);
            if (v instanceof TextView || v instanceof EditText || v instanceof Button)
            {
                ((TextView) v).setTypeface(font);
            }
            else if (v instanceof ViewGroup)
            {
                setFont((ViewGroup) v, font);
            }
        }
    }

    /**
     * Returns true without inflating anything, so the activity's own options menu stays empty; the
     * editing actions live in the action mode menu.
     */
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return true;
    }

    /**
     * Runs an ImageGrabber thread that asks for the high-resolution file, downloading it if
     * needed, and hands the bitmap to the crop view on the UI thread. The logo animation plays
     * only when the item is not already cached on the device.
     */
    private void loadImage(CropImageView imageView, MediaItem mediaItem)
    {
        // Interrupting the earlier grabber stops an older request from racing this one to set the
        // bitmap.
        if (_imageGrabberTask != null)
        {
            _imageGrabberTask.interrupt();
        }

        ImageGrabber imageGrabberTask = new ImageGrabber();
        Matrix matrix = new Matrix();

        _imageGrabberTask = imageGrabberTask;
        _imageGrabberTask.setImageInfo(SyveRioAndroid.mContext, imageView, new com.syverio.android.mobi.domain.MediaItem(mediaItem), matrix);
        _imageGrabberTask.setName("ImageGrabber-edit");
        _imageGrabberTask.setPriority(Thread.MAX_PRIORITY - 2);
        _imageGrabberTask.setHiRes(true);
        _imageGrabberTask.setDownload(true);
        _imageGrabberTask.setUncaughtExceptionHandler(SyveRioAndroid.genExceptionHandler);
        boolean cached = mediaItem.isDeviceResCached();
        if (!cached)
        {
            startLogoAnimation();
        }

        _imageGrabberTask.setGrabberListener(new ImageGrabber.GrabberListener()
        {

            public void onImageLoaded(final Bitmap bitmap, Matrix matrix, PointF coord)
            {
                runOnUiThread(new Runnable()
                {
                    public void run()
                    {
                        // Clears the field only if no newer grabber has replaced it, so a later
                        // load keeps its handle.
                        if (_imageGrabberTask != null && _imageGrabberTask == imageGrabberTask)
                        {
                            _imageGrabberTask = null;
                        }

                        // Once the action mode has ended, the activity is closing and the bitmap
                        // is not applied.
                        if (_actionMode != null)
                        {
                            if (bitmap != null && imageView != null)
                            {
                                imageView.setImageBitmap(bitmap);
                                origW = bitmap.getWidth();
                                origH = bitmap.getHeight();
                                origImage = bitmap;
                                portrait = origH > origW;
                                _actionMode.invalidate();
                                String msg = "origW " + origW + " origH " + origH;
                                // Starts the overlay at 90% of the bitmap's size with a locked
                                // ratio; a 1000x750 bitmap gives 900:675, the same 4:3 shape.
                                cropImageView.setAspectRatio(Math.round(origW * 0.9f), Math.round(origH * 0.9f));
                                cropImageView.setFixedAspectRatio(true);
                            }
                            stopLogoAnimation();

                            // Reopens the cropper if it was open before the activity was
                            // recreated.
                            if (cropperVisible)
                            {
                                turnOnCropper();
                            }

                        }
                    }
                });
            }
        });
        _imageGrabberTask.start();
    }

    /**
     * Starts the busy animation, then runs PerfTransformTask on the shared thread pool. The task
     * gets the current rotation, the displayed size, the crop, and whether to write a copy (false
     * means overwrite). The task finishes the activity in onPostExecute. setupLogoAnimation
     * rebuilds the animations first, and startLogoAnimation skips them if they are already
     * running.
     */
    private void performSave(boolean copy)
    {
        String msg = "PerformSave: copy=" + copy;
        setupLogoAnimation();
        startLogoAnimation();
        PerfTransformTask transformTask = new PerfTransformTask();
        transformTask.setTaskInfo(mediaItem, degrees, origW, origH, cropRect, copy);
        transformTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        // Only the preview bitmap is dropped; the task holds its own reference to cropRect.
        croppedImage = null;
    }

    /**
     * Shows a GenericDialogFragment under OVERWRITE_DIALOG_TAG and always returns false. The
     * user's choice reaches cb through its positive, negative, third-option and close methods.
     */
    protected boolean requestDialog(IDialogSimpleCallback cb, String title, String message, String positiveLabel, String negativeLabel)
    {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag(OVERWRITE_DIALOG_TAG);
        if (prev != null)
        {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        GenericDialogFragment gdf = GenericDialogFragment.newInstance(cb, title, message, positiveLabel, negativeLabel);
        gdf.show(fm, OVERWRITE_DIALOG_TAG);
        return false;
    }

    /**
     * Opens the system document picker for any image type. The result comes back to
     * onActivityResult under EDIT_REQUEST_CODE, where success starts an overwriting save.
     */
    private void editDocument()
    {
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        startActivityForResult(i, EDIT_REQUEST_CODE);
    }

    /**
     * Decides how to finish. With no crop and no rotation, nothing is written and the activity
     * finishes. With only a rotation, the file is overwritten without asking. With a crop, the
     * user picks overwrite or copy in a dialog that OverwriteRequest handles.
     */
    private void saveResults(boolean applyActions)
    {
        String msg = getString(R.string.overwriteImage);
        if (cropRect == null)
        {
            if (degrees == 0)
            {
                finish();
            }
            else
            {
                performSave(false);
            }
        }
        else
        {
            requestDialog(new OverwriteRequest(), getString(R.string.overwriteTitle), msg, getString(R.string.Overwrite),
                    getString(R.string.makeCopy));
        }
    }

    /**
     * Back first closes an open cropper and consumes the key. Otherwise it drops the pending
     * rotation and finishes without saving. Other keys go to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean result = true;
        String msg = "*onKeyDown keyCode=" + keyCode;
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {
            if (cropperVisible)
            {
                turnOffCropper();
                return result;
            }
            backPressed = true;
            degrees = 0;
            finish();
        }

        result = super.onKeyDown(keyCode, event);
        return result;
    }

    /**
     * Maps the crop dialog's buttons to saves: positive overwrites the item's file and negative
     * writes a new copy. The third option and close do nothing, so the editor stays open.
     */
    class OverwriteRequest implements IDialogSimpleCallback
    {
        public void onPositiveClick()
        {
            performSave(false);
        }

        public void onNegativeClick()
        {
            performSave(true);
        }

        @Override
        public void onThirdOptionClick()
        {
        }

        @Override
        public void onClose()
        {
        }
    }

    /**
     * Applies the edits to the real image files off the UI thread and reports success as a
     * Boolean. setTaskInfo must be called before execution, because doInBackground reads only
     * these fields and not the activity's. addToMediaLibrary may replace mediaItem with the newly
     * added copy, so onPostExecute then returns the copy's id.
     */
    class PerfTransformTask extends AsyncTask<Object, Void, Boolean>
    {
        MediaItem mediaItem;
        int degrees;
        int w, h;
        RectF cropRect;
        boolean copy = false;

        /**
         * Stores the same RectF object the activity holds. When doInBackground rotates the crop,
         * it reassigns this field and leaves that object as it was.
         */
        public void setTaskInfo(MediaItem mediaItem, int degrees, int w, int h, RectF cropRect, boolean copy)
        {
            this.mediaItem = mediaItem;
            this.degrees = degrees;
            this.w = w;
            this.h = h;
            this.cropRect = cropRect;
            this.copy = copy;
        }

        /**
         * Inserts a row for the new JPEG into the external images table. Latitude and longitude
         * are set only when the item has both. DATE_TAKEN is put twice, and the second put
         * replaces the first. The value used is the item's capture time in seconds multiplied by
         * 1000; if that is 0, it is the file's modification time shifted by the local zone offset.
         */
        private void addToMediaStore(String dest)
        {
            String msg = "Add " + dest + " to media store";
            File file = new File(dest);
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.ImageColumns.DISPLAY_NAME, file.getName());
            values.put(MediaStore.Images.ImageColumns.DESCRIPTION, "Effortlessly uploaded by Eye-Fi");
            values.put(MediaStore.Images.ImageColumns.TITLE, file.getName());
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, Calendar.getInstance().getTime().getTime());
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.Images.ImageColumns.SIZE, file.length());

            Double lat = mediaItem.getLatitude();
            Double lng = mediaItem.getLongitude();

            if (lat != null && lng != null)
            {
                values.put(MediaStore.Images.ImageColumns.LATITUDE, lat);
                values.put(MediaStore.Images.ImageColumns.LONGITUDE, lng);
            }
            long dateTime = mediaItem.getDateTimeTaken() * 1000;
            if (dateTime == 0)
            {
                dateTime = new File(dest).lastModified();
                //Adjust for local timezone
                dateTime += TimeZone.getDefault().getOffset(dateTime);
            }
            values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTime);
            values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
            Uri uri = SyveRioAndroid.mContext.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri != null)
            {
                String msg1 = "Update media store: " + uri.toString();
            }
        }

        /**
         * Registers a newly written copy with the media library. It reads the file's bounds,
         * computes its signature and adds the item. Then it generates thumbnails, adds the file's
         * bytes to the storage count and stores the EXIF attributes. For a registered install it
         * also queues an upload and broadcasts the start of an upload session. A bounds failure or
         * a null signature returns before anything is added.
         */
        private void addToMediaLibrary(String dest)
        {
            File mediaFile = new File(dest);
            BitmapFactory.Options bfo = new BitmapFactory.Options();
            if (!ImageUtils.getImageBounds(dest, bfo))
            {
                Log.e(TAG, "Out of memory");
                return;
            }
            else
            {
                String msg = "New photo: " + bfo.outWidth + " x " + bfo.outHeight;
            }

            Double lat = mediaItem.getLatitude();
            Double lng = mediaItem.getLongitude();
            String sig = null;
            try
            {
                // A thrown exception is printed and leaves sig null, which the check below turns
                // into an early return.
                sig = MediaFileInfo.computeFileSignature(mediaFile.getAbsolutePath(), 256 * 1024);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            if (sig == null)
            {
                Log.e(TAG, "Compute of signature failed for file: " + mediaFile.getName());
                return;
            }
            String msg1 = "Adding item " + mediaFile.getAbsolutePath() + " " + bfo.outWidth + " x " + bfo.outHeight;
            // Capture time is kept in seconds. When it is missing, the file's modification time
            // plus the zone offset is used, divided by 1000, so 1,500,000 ms becomes 1500.
            long dateTime = mediaItem.getDateTimeTaken();
            //Adjust for local timezone
            if (dateTime == 0)
            {
                dateTime = mediaFile.lastModified();
                dateTime += TimeZone.getDefault().getOffset(dateTime);
                dateTime /= 1000;
            }
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            try
            {
                mediaLib.addMediaItem(mediaFile.getAbsolutePath(), dateTime, sig, null, lat, lng, bfo.outWidth,
                        bfo.outHeight, false, mediaFile.getName());
                // Reloads the item by signature, so mediaItem now refers to the added copy; the
                // thumbnails, attributes and upload below all use the new id.
                mediaItem = mediaLib.getMediaItem(sig);

                ImageUtils.generateThumbs(mediaFile.getAbsolutePath(), mediaItem);
                SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
                st.addStorage(mediaFile.length());

                String json = ExifUtils.createDBInfo(null, mediaFile.getAbsolutePath());
                // "{}" means no EXIF fields were found, so no attributes are stored.
                if (json != null && !"{}".equals(json))
                {
                    try
                    {
                        mediaItem.setAttr(json);
                    }
                    catch (ModelException me)
                    {
                        Log.e(TAG, "Unable to save json exif attributes: " + me.getMessage());
                    }

                }
                SharedPreferences prefs = SyveRioAndroid.mContext.getSharedPreferences("syverio", MODE_PRIVATE);
                String storedMac = prefs.getString("storedMac", "");

                if (!SyveRioAndroid.unregistered)
                {
                    // Queues the copy's path for upload under the new item's id, together with the
                    // storedMac preference. After the DAO is closed, a local broadcast asks
                    // listeners to start an upload session.
                    IServerUploadDao serverUploadDao = new SqlServerUploadDao();
                    serverUploadDao.initialize(SyveRioAndroid.mContext);

                    serverUploadDao.addUpload(mediaItem.getId(), Arrays.asList(-4), mediaItem.getType(), "", 0,
                            4, storedMac, mediaFile.getAbsolutePath(), null, null, null, 0, 0,
                            mediaItem.getDateTimeTaken(), mediaItem.getSignature());

                    serverUploadDao.close();
                    Intent intent = new Intent();
                    intent.setAction("com.syverio.android.mobi.SYVERIO_INITIATE_UPLOAD_SESSION");
                    LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).sendBroadcast(intent);
                }
            }
            catch (ModelException me)
            {
                Log.e(TAG, "Error adding media item: " + me.getMessage());
            }

        }

        /**
         * Maps a crop rect through a rotation of the displayed image, then shifts the result back
         * into positive coordinates. The image bounds are rotated first only to learn which axis
         * went negative; that shift is appended, and the crop is mapped through the whole matrix.
         * Example: a 1000x800 image turned by -90 spans y from -1000 to 0, so y shifts by 1000,
         * and the point (100, 200) goes to (200, -100) and then to (200, 900). Zero degrees
         * returns an unchanged copy.
         */
        private RectF rotateRect(RectF cropRect, int degrees)
        {
            RectF newRect = new RectF(cropRect);
            if (degrees != 0)
            {
                // Create a rect at the origin with the image's size
                RectF imageRect = new RectF(0f, 0f, origImage.getWidth(), origImage.getHeight());
                Matrix m = new Matrix();
                m.setRotate(degrees);
                m.mapRect(imageRect);
                m.postTranslate(imageRect.left < 0 ? imageRect.width() : 0, imageRect.top < 0 ? imageRect.height() : 0);
                m.mapRect(newRect);
            }
            return newRect;
        }

        /**
         * Writes the new pixel size into the item's stored EXIF JSON under the width, length and
         * composite size keys; 2000 and 1500 give "2000x1500". Items with no attributes or with
         * "{}" are left unchanged, and JSON or model errors are only logged.
         */
        public void updateImageSize(MediaItem mediaItem, int width, int height)
        {
            String attrs = mediaItem.getAttr();

            if (attrs != null && !"{}".equals(attrs))
            {

                String msg = "updateImageSize(): " + width + "x" +height;
                JSONObject json;
                try
                {
                    json = new JSONObject(attrs);
                    json.put("ExifIFD:ExifImageWidth", width);
                    json.put("ExifIFD:ExifImageLength", height);
                    json.put("Composite:ImageSize",String.valueOf(width) + "x" + String.valueOf(height));
                    mediaItem.setAttr(json.toString());
                    String msg1 = "updateImageSize(): update attrs: " + json.toString();
                }
                catch (JSONException je)
                {
                    Log.e(TAG, "Json error updating image size: "+ je.getMessage());
                }
                catch(ModelException me)
                {
                    Log.e(TAG, "model error updating image size"+ me.getMessage());
                }

            }
        }

        /**
         * Rewrites the basic EXIF tags of the JPEG at filepath; doInBackground uses it on the
         * device-resolution file when no original exists. The tags come from the original file
         * when the id is below 2000000000 and an original path is set. Failing that, they come
         * from the item's stored JSON attributes, and failing that, from an empty ExifInfo. Width
         * and height are the file's real bounds, or 0 if they cannot be read.
         */
        private void updateExifProperties(String filepath)
        {
            File file = new File(filepath);

            BitmapFactory.Options bfo = new BitmapFactory.Options();
            bfo.inScaled = false;
            bfo.inDither = false;
            bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
            int imageWidth = 0;
            int imageHeight = 0;
            if (ImageUtils.getImageBounds(filepath, bfo))
            {
                imageWidth = bfo.outWidth;
                imageHeight = bfo.outHeight;
            }
            else
            {
                Log.e(TAG, "Unable to get image bounds");
            }

            ExifInfo exif = null;
            if (mediaItem.getId() < 2000000000L && mediaItem.getOriginalFile() != null)
            {
                ExifInfo exifFromFile = ExifUtils.createExifFromExtractor(filepath);
                exif = exifFromFile;
            }
            String dateTime = null;
            if (exif == null && mediaItem.getAttr() != null)
            {
                CircAttributes attrs;
                try
                {
                    attrs = new CircAttributes(mediaItem.getAttr());
                    MediaFileInfo mfi = new MediaFileInfo();
                    mfi.lat = mediaItem.getLatitude();
                    mfi.lng = mediaItem.getLongitude();
                    ExifInfo exifFromJson = attrs.getAsExifInfo(mfi);
                    if (exifFromJson != null)
                    {
                        exifFromJson.setMediaName(mediaItem.getName());
                    }
                    exif = exifFromJson;
                    String msg = "json exif: \n" + exif;
                }
                catch (IllegalArgumentException e)
                {
                    e.printStackTrace();
                }
            }
            // The date comes from DateTimeOriginal, else from the item's capture seconds times
            // 1000, else from the file's modification time. A freshly created empty ExifInfo
            // always falls through to the modification time.
            if (exif == null)
            {
                exif = new ExifInfo();
            }
            else
            {
                if (exif.getDateTimeOriginal() != null)
                {
                    dateTime = exif.getDateTimeOriginal();
                }
                else if (mediaItem.getDateTimeTaken() != 0)
                {
                    dateTime = ExifUtils.convertToExifDateTimeString(mediaItem.getDateTimeTaken() * 1000L);
                }
            }

            if (dateTime == null)
            {
                dateTime = ExifUtils.convertToExifDateTimeString(file.lastModified());
                String msg = "Use file last modified date: " + dateTime;
            }
            String msg = "dateTime=" + dateTime;
            // Retrieve exif basics
            ExifData exifData = new ExifData();
            // Basic values required to preserve
            Double aperture = exif.getApertureValue();
            // These values, with make, model, size and date, are the only fields passed on to the
            // writer; the orientation is unboxed to int only when present and passed as null
            // otherwise.
            Double shutterSpeed = exif.getShutterSpeedValue();
            Double focalLength = exif.getFocalLength();
            Short orientation = exif.getOrientation();
            Integer iso = exif.getIsoValue();
            String msg1 = "aperture= " + aperture + " shutterSpeed= " + shutterSpeed + " focalLength= " + focalLength + " orientation= " + orientation + " iso= " + iso;

            ExifWriter exifWriter = null;
            exifWriter = new ExifWriter(new File(filepath));
            boolean rc = exifWriter.setExifBasics(true, dateTime, exif.getMake(), exif.getModel(),
                    imageWidth, imageHeight, aperture, focalLength, shutterSpeed, iso, orientation != null ? (int) orientation : null);
            String msg2 = "setExifBasics return value " + rc;
        }

        /**
         * Picks a source file, applies the crop and then the rotation through temp files, and
         * moves each result to its target; it returns false on early failures. The source is the
         * original file when one exists, with a ProviderFile original copied to a temp path first.
         * Otherwise it is the device-resolution file, and ".jpg" is added to the target name.
         * finalDest is a unique name in the image directory, used for copies and for overwrites
         * when there is no original. Once the try block is entered, its finally step publishes or
         * refreshes whatever was written, even after an early return.
         */
        @Override
        protected Boolean doInBackground(Object... params)
        {
            String suffix = "";
            String altRes = mediaItem.getAltFile();
            String devRes = mediaItem.getDeviceResFile();
            final String finalDest;
            String orig = mediaItem.getOriginalFile();
            boolean haveOriginal = false;
            String origPath = null;
            String tempOriginalPath = null; //Temporary original image path if needed
            SyveRioStorage st = SyveRioStorage.getInstance(SyveRioAndroid.mContext);
            AndroidFile af = null;
            // Only a ProviderFile original keeps its AndroidFile reference; any other resolvable
            // path is used directly and the reference is dropped, so the copy-back in the finally
            // step applies only to provider files.
            if (orig != null)
            {
                af = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, orig, false);
                if (af == null)
                {
                    orig = null;
                }
                else if (af instanceof ProviderFile)
                {
                    //Make a temp version of the original and do operation on that
                    tempOriginalPath = SyveRioAndroidUtils.copyToTemp(af, af.getName());
                    if (tempOriginalPath == null)
                    {
                        Log.e(TAG, "Failure to alloc new file");
                        orig = null;
                    }
                    else
                    {
                        orig = tempOriginalPath;
                        haveOriginal = true;
                    }
                }
                else
                {
                    af = null;
                }
            }
            // Without a usable original, the device-resolution file is edited instead, and the
            // results go to finalDest rather than over the source.
            if (orig == null || !(new File(orig).exists()))
            {
                Log.i(TAG, "No original available");
                origPath = devRes;
                suffix = ".jpg";
            }
            else
            {
                haveOriginal = true;
                origPath = orig;
            }

            // Both paths must exist. The temp copy is deleted here because these returns come
            // before the try, so its finally step does not run.
            if (devRes == null || origPath == null || !(new File(devRes).exists()))
            {
                Log.e(TAG, "Invalid media item files, exit worker");
                if(tempOriginalPath != null)
                {
                    File file = new File(tempOriginalPath);
                    file.delete();
                }
                return false;
            }

            File origFile = new File(origPath);
            if (!origFile.exists())
            {
                Log.e(TAG, "Invalid media item files, exit worker");
                if(tempOriginalPath != null)
                {
                    File file = new File(tempOriginalPath);
                    file.delete();
                }
                return false;
            }

            //Use this one to save off cropped or rotated image
            finalDest = st.getUniqueFile(st.getImageDir(), origFile.getName() + suffix);
            MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
            boolean newFile = false;
            boolean modifiedFile = false;
            // The source's modification time is copied onto each result file, so an edited file
            // keeps the source's timestamp.
            long lastModified = origFile.lastModified();
            Double wPercent = null;
            Double hPercent = null;
            Double offxPercent = null;
            Double offyPercent = null;
            try
            {
                BitmapFactory.Options bfo = new BitmapFactory.Options();
                bfo.inScaled = false;
                bfo.inDither = false;
                bfo.inPreferredConfig = Bitmap.Config.ARGB_8888;
                // Only the bounds are decoded here; bfo.outWidth and bfo.outHeight are the file's
                // full pixel size.
                if (!ImageUtils.getImageBounds(origPath, bfo))
                {
                    Log.e(TAG, "Unable to get image bounds");
                    return false;
                }

                // Do a crop if there is one
                if (cropRect != null)
                {
                    String msg = "bfo.outWidth " + bfo.outWidth + " origW " + w;
                    String msg1 = "bfo.outHeight " + bfo.outHeight + " origH " + h;

                    // Determine scale ratios
                    double scaleW = bfo.outWidth / (double) w;
                    // Scales from the displayed bitmap to the file: a 1000-wide bitmap over a
                    // 4000-wide file gives 4.0. A crop left of 100 then becomes offset 400, and a
                    // width of 500 becomes 2000, capped at 4000 - 400 = 3600.
                    double scaleH = bfo.outHeight / (double) h;

                    String msg2 = "scaleW " + scaleW + " scaleH " + scaleH;
                    if (cropRect != null)
                    {
                        String msg3 = "cropRect: L " + cropRect.left + " T " + cropRect.top + " R " + cropRect.right + " B " + cropRect.bottom;
                        // Scale to full size jpg
                        int offsetX = (int) Math.round(cropRect.left * scaleW);
                        int offsetY = (int) Math.round(cropRect.top * scaleH);
                        int cropW = (int) Math.min(Math.round(cropRect.width() * scaleW), bfo.outWidth - offsetX);
                        int cropH = (int) Math.min(Math.round(cropRect.height() * scaleH), bfo.outHeight - offsetY);
                        // Make sure it is valid
                        int xOffBy = (offsetX + cropW) > bfo.outWidth ? (offsetX + cropW) - bfo.outWidth : 0;
                        // If offset plus size passes the edge, the offsets move back by the
                        // overshoot, so the region stays inside the file.
                        int yOffBy = (offsetY + cropH) > bfo.outHeight ? (offsetY + cropH) - bfo.outHeight : 0;
                        if (xOffBy > 0 || yOffBy > 0)
                        {
                            String msg4 = "Invalid computation: " + xOffBy + " " + yOffBy;
                            offsetX -= xOffBy;
                            offsetY -= yOffBy;
                        }
                        if (haveOriginal)
                        {
                            // A read-only provider original is saved for restore before it is
                            // changed.
                            if (af != null && af instanceof ProviderFile && !af.canWrite())
                            {
                                SyveRioAndroidUtils.saveForRestore(af, mediaItem.getId());
                            }
                            Point pt = new Point(bfo.outWidth, bfo.outHeight);
                            // With a nonzero EXIF orientation, the crop goes through rotateRect by
                            // the negated orientation. For 90 or 270, the file's width is divided
                            // by the bitmap's height and its height by the bitmap's width. A
                            // 750x1000 bitmap over a 4000x3000 file gives 4000/1000 and 3000/750,
                            // both 4.
                            int orientation = ExifUtils.getOrientation(origFile.getAbsolutePath());
                            if (orientation != 0)
                            {
                                String msg4 = "oldCrop: L " + cropRect.left + " T " + cropRect.top + " R " + cropRect.right + " B " + cropRect.bottom;
                                RectF newCrop = rotateRect(cropRect, -orientation);
                                String msg5 = "newCrop: L " + newCrop.left + " T " + newCrop.top + " R " + newCrop.right + " B " + newCrop.bottom + " -  " + newCrop.width() + " x " + newCrop.height();
                                cropRect = newCrop;
                                orientation = Math.abs(orientation);
                                if (orientation == 90 || orientation == 270)
                                {
                                    scaleW = bfo.outWidth / (double) h;
                                    scaleH = bfo.outHeight / (double) w;
                                    offsetX = (int) Math.round(cropRect.left * scaleW);
                                    offsetY = (int) Math.round(cropRect.top * scaleH);
                                    cropW = (int) Math.min(Math.round(cropRect.width() * scaleW), bfo.outWidth - offsetX);
                                    cropH = (int) Math.min(Math.round(cropRect.height() * scaleH), bfo.outHeight - offsetY);

                                }
                            }
                            String msg4 = "Original size: " + pt.x + "x" + pt.y + " Scale: " + scaleW + " " + scaleH;
                            // Send crop command with float values of percentage of crop
                            int realOffsetX = (int) Math.round(cropRect.left * scaleW);
                            // Server percentages are taken against the file size: an offset of 400
                            // on a 4000-wide file is 10%, and a clamped crop width of 2000 is 50%.
                            int realOffsetY = (int) Math.round(cropRect.top * scaleH);
                            offxPercent = realOffsetX / (double) pt.x * 100;
                            offyPercent = realOffsetY / (double) pt.y * 100;
                            String msg5 = Math.round(cropRect.width() * scaleW) + " pt.x-off: " + (pt.x - realOffsetX);
                            String msg6 = Math.round(cropRect.height() * scaleH) + " pt.y-off: " + (pt.y - realOffsetY);
                            double realW = (int) Math.min(Math.round(cropRect.width() * scaleW), pt.x - realOffsetX);
                            double realH = (int) Math.min(Math.round(cropRect.height() * scaleH), pt.y - realOffsetY);
                            wPercent = realW / (double) pt.x * 100;
                            hPercent = realH / (double) pt.y * 100;
                            String msg7 = "Computed new values: " + realW + "x" + realH + " " + realOffsetX + " " + realOffsetY;
                        }
                        else
                        {
                            // Without an original, the percentages come straight from the clamped
                            // file-space values.
                            wPercent = cropW / (double) bfo.outWidth * 100;
                            hPercent = cropH / (double) bfo.outHeight * 100;
                            offxPercent = offsetX / (double) bfo.outWidth * 100;
                            offyPercent = offsetY / (double) bfo.outHeight * 100;
                        }
                        //cropX,cropY,offsetX,offsetY
                        String cropSpec = cropW + "x" + cropH + (offsetX >= 0 ? "+" : "") + offsetX + (offsetY >= 0 ? "+" : "") + offsetY;
                        // cropSpec above has the form WxH+X+Y, for example "2000x1500+400+300"; a
                        // negative offset carries its own minus sign, so no plus is added before
                        // it.
                        String msg4 = "cropSpec: " + cropSpec + " bfo w " + bfo.outWidth + " h " + bfo.outHeight;

                        final String tempDest = st.getUniqueFile(st.getMediaTempDir(), new File(finalDest).getName());
                        if (tempDest == null)
                        {
                            Log.e(TAG, "Failure to alloc new file");
                            return false;
                        }

                        // When the device-resolution file is the source, EXIF basics are written
                        // into it before cropping.
                        if (!haveOriginal)
                        {
                            updateExifProperties(origPath);
                        }
                        JpegTools jpegTools = new JpegTools();
                        if (jpegTools.crop(origPath, tempDest, cropSpec) != 0)
                        {
                            // A failed crop still goes on to the rotation
                            Log.e(TAG, "Failed to do crop");
                        }
                        else
                        {
                            SyveRioAndroid.mixPanel.trackPhotoEdit("crop", null, null);

                            File destFile = new File(tempDest);

                            // Choice of destination: an overwrite with an original goes back over
                            // the original, while an overwrite without one, and any copy, go to
                            // finalDest.
                            if (!copy)
                            {
                                String msg5 = "Success crop! (overwrite)" + origFile;
                                updateImageSize(mediaItem, cropW, cropH);
                                if (!haveOriginal)
                                {
                                    origFile = new File(finalDest);
                                }
                            }
                            else
                            {
                                String msg5 = "Success crop! (copy) " + tempDest;
                                origFile = new File(finalDest);
                            }
                            if (copy && !haveOriginal)
                            {
                                updateExifProperties(destFile.getAbsolutePath());
                            }
                            // When the original is overwritten, the item's stored signature is
                            // refreshed from the new bytes before the move.
                            if (!copy && haveOriginal)
                            {
                                mediaItem.updateFileSignature(tempDest);
                            }
                            destFile.setLastModified(lastModified);
                            // If the move onto the target fails, the result is moved to finalDest
                            // instead. If that also fails, only a logged-out session returns
                            // false; a logged-in one carries on.
                            if (!SyveRioAndroidUtils.safeMoveFile(destFile, origFile))
                            {
                                Log.e(TAG, "Move failed!!");
                                // Move failed, try to move to the new file instead
                                if (!SyveRioAndroidUtils.safeMoveFile(destFile, new File(finalDest)))
                                {
                                    if (!SyveRioAndroid.isLoggedIn())
                                    {
                                        return false;
                                    }
                                }
                            }
                            try
                            {
                                origFile.setLastModified(lastModified);
                            }
                            catch (SecurityException se)
                            {
                                Log.e(TAG, "Unable to modify file lastModified date due to security");
                            }
                            // origPath now points at the cropped file, so a rotation below starts
                            // from the cropped pixels.
                            origPath = origFile.getAbsolutePath();

                            // In the finally step, newFile registers finalDest as a new library
                            // item, and modifiedFile refreshes the edited item.
                            newFile = copy;
                            if (!copy)
                            {
                                modifiedFile = true;
                            }
                            else
                            {
                                modifiedFile = false;
                            }
                            // The server crop is sent only for a logged-in overwrite; a copy goes
                            // through addToMediaLibrary instead.
                            if (SyveRioAndroid.isLoggedIn() && !copy)
                            {
                                String msg6 = "Sendapi crop: " + offxPercent + " " + offyPercent + " " + wPercent + "% x " + hPercent + "%";
                                mediaLib.crop(mediaItem.getId(), offxPercent.floatValue(), offyPercent.floatValue(), wPercent.floatValue(), hPercent.floatValue(), false);
                            }
                        }
                    }
                }

                // Do a rotate if there is one
                File destFile;
                if (degrees != 0)
                {
                    String msg = "degrees to rotate: " + degrees;

                    final String tempDest = st.getUniqueFile(st.getMediaTempDir(), new File(finalDest).getName());
                    if (tempDest == null)
                    {
                        Log.e(TAG, "Failure to alloc new file");
                        return false;
                    }

                    JpegTools jpegTools = new JpegTools();
                    int rc;

                    // EXIF basics are written here only when the crop step did not run, since that
                    // step writes them itself.
                    if (!haveOriginal && cropRect == null)
                    {
                        updateExifProperties(origPath);
                    }
                    if (haveOriginal)
                    {
                        // ExifUtils.rotateImage reports success with a positive code, which is
                        // mapped to JpegTools' convention where 0 means success.
                        int errorCode = ExifUtils.rotateImage(origPath, tempDest, degrees);
                        String msg1 = "errorCode " + errorCode;
                        rc = errorCode > 0 ? 0 : -1;
                    }
                    else
                    {
                        rc = jpegTools.rotate(origPath, tempDest, degrees);
                    }

                    if (rc != 0)
                    {
                        Log.e(TAG, "Failure to rotate: " + rc);
                    }
                    else
                    {
                        String msg1 = "Rotated and stored in " + tempDest;
                        destFile = new File(tempDest);

                        if (!copy)
                        {
                            // Swap the stored dimensions for quarter turns
                            int absDeg = Math.abs(degrees);
                            // The item's stored size swaps only for 90 or 270; 180 keeps width and
                            // height.
                            if (absDeg == 90 || absDeg == 270)
                            {
                                // The swapped size is read once before updateImageInfo runs, so
                                // both calls get the same rotated values.
                                int newW = mediaItem.getHeight();
                                int newH = mediaItem.getWidth();
                                mediaItem.updateImageInfo(newW, newH, mediaItem.getEncodedFacePt());
                                updateImageSize(mediaItem, newW, newH);
                            }
                            // Without an original, an overwrite lands in finalDest rather than
                            // over the device-resolution file.
                            if(!haveOriginal)
                            {
                                origFile = new File(finalDest);
                            }
                        }
                        // The EXIF basics are written again into the rotated file.
                        if (!haveOriginal)
                        {
                            updateExifProperties(destFile.getAbsolutePath());
                        }
                        if (!copy && haveOriginal)
                        {
                            mediaItem.updateFileSignature(tempDest);
                        }
                        destFile.setLastModified(lastModified);

                        // The same fallback as the crop move: finalDest is tried next, and only a
                        // logged-out session returns false.
                        if (!SyveRioAndroidUtils.safeMoveFile(destFile, origFile))
                        {
                            Log.e(TAG, "Move failed!! Make copy");
                            // Move failed
                            if (!SyveRioAndroidUtils.safeMoveFile(destFile, new File(finalDest)))
                            {
                                if (!SyveRioAndroid.isLoggedIn())
                                {
                                    return false;
                                }
                            }

                        }
                        String msg2 = "Success rotate! " + origFile.getAbsolutePath();
                        try
                        {
                            origFile.setLastModified(lastModified);
                        }
                        catch (SecurityException se)
                        {
                            Log.e(TAG, "Unable to modify file lastModified date due to security");
                        }
                        if (!copy)
                        {
                            modifiedFile = true;
                        }
                        else
                        {
                            modifiedFile = false;
                        }
                    }
                    // The server rotation is sent for logged-in overwrites of items whose id is
                    // above 2000000000, whether or not the local rotation succeeded.
                    if (SyveRioAndroid.isLoggedIn() && !copy && mediaItem.getId() > 2000000000L)
                    {
                        mediaLib.rotate(mediaItem.getId(), degrees, false);
                    }
                }
                if (cropRect != null || degrees != 0)
                {
                    if (newFile)
                    {
                        String msg = "New edited file: " + finalDest;
                    }
                    else
                    {
                        String msg = "Edited file: " + origFile.getAbsolutePath();
                    }
                }
                return true;

            }
            catch (Exception e)
            {
                // Any exception fails the task, but the finally step still runs.
                e.printStackTrace(System.err);
                return false;
            }
            finally
            {
                if (newFile)
                {
                    // Make it known to media store
                    addToMediaStore(finalDest);
                    // A copy becomes a new media store row and a new library item, and then a
                    // push/pull is requested.
                    addToMediaLibrary(finalDest);
                    SyveRioAndroid.doPushPull(100);

                }

                if (modifiedFile && haveOriginal)
                {
                    // For an overwritten original: rescan the file, drop the cached media,
                    // regenerate thumbnails, flush the loaded image, and write the edited temp
                    // copy back to its provider location before it is deleted below.
                    MediaScannerConnection.scanFile(EditViewActivity.this, new String[]{origFile.getAbsolutePath()}, null,
                            new MediaScannerConnection.OnScanCompletedListener()
                            {
                                public void onScanCompleted(String path, Uri uri)
                                {
                                }
                            });

                    //Regenerate all caches / previews
                    MediaCache mediaCache;
                    mediaCache = new OnlineMediaCache(SyveRioAndroid.mContext);
                    mediaCache.deleteMedia(mediaItem.getId());

                    ImageUtils.generateThumbs(origFile, mediaItem);
                    ImageLoader.flushImage(mediaItem.getId());
                    SyveRioAndroid.doPushPull(100);

                    if(tempOriginalPath != null && af != null)
                    {
                        if(!SyveRioAndroidUtils.copyToOriginal(new File(tempOriginalPath), af))
                        {
                            Log.e(TAG, "Copy back to original failed");
                        }
                    }
                }
                else if(modifiedFile && !haveOriginal)
                {
                    // For an edited device-resolution file: thumbnails are rebuilt from the new
                    // file, and for a logged-in user the id is recorded in missingImages.
                    ImageLoader.flushImage(mediaItem.getId());
                    //Regenerate all caches / previews
                    ImageUtils.generateThumbs(origFile, mediaItem, false);
                    ImageLoader.flushImage(mediaItem.getId());
                    if (SyveRioAndroid.isLoggedIn())
                    {
                        synchronized (SyveRioAndroid.missingImages)
                        {
                            if (!SyveRioAndroid.missingImages.contains(mediaItem.getId()))
                            {
                                // missingImages holds at most 50 ids. At capacity, the oldest id
                                // at index 0 is removed before the new one is appended, and an id
                                // already present is not added again; every access here is
                                // synchronized on the list.
                                if (SyveRioAndroid.missingImages.size() >= 50)
                                {
                                    SyveRioAndroid.missingImages.remove(0);
                                }
                                SyveRioAndroid.missingImages.add(mediaItem.getId());
                            }
                        }
                    }
                    SyveRioAndroid.doPushPull(100);
                }
                if(tempOriginalPath != null)
                {
                    // The temp copy of a provider original is deleted last, after any copy-back
                    // above.
                    File f = new File(tempOriginalPath);
                    f.delete();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean rc)
        {
            // Runs on the UI thread. It sets RESULT_OK whether or not the task succeeded; a
            // failure also shows a toast. On success with a known item, the id is added as
            // "fileId". The activity then finishes.
            stopLogoAnimation();
            if (!rc)
            {
                Toast.makeText(EditViewActivity.this, getString(R.string.editFailed), Toast.LENGTH_SHORT).show();
                setResult(Activity.RESULT_OK);
            }
            else
            {
                if (mediaItem == null)
                {
                    setResult(Activity.RESULT_OK);
                }
                else
                {
                    Intent i = new Intent();
                    i.putExtra("fileId", mediaItem.getId());
                    setResult(Activity.RESULT_OK, i);
                }
            }
            finish();

        }
    }

    /**
     * Shows the crop overlay once a bitmap has loaded. resetView puts origImage back and clears
     * croppedImage, so the next doCrop sets cropRect from the full image instead of adjusting an
     * earlier crop. The rotate buttons hide, the crop button becomes Apply, and the ratio item
     * appears.
     */
    private void turnOnCropper()
    {

        if (cropImageView != null && origImage != null)
        {
            resetView();
            cropImageView.setCropperOverlayVisibility(View.VISIBLE);
            cropImageView.invalidate();
            cropperVisible = true;

            if (rotateMenuItem != null)
            {
                rotateMenuItem.setVisible(false);
                rotateRightMenuItem.setVisible(false);
            }

            if (cropMenuItem != null)
            {
                cropMenuItem.setTitle(getString(R.string.Apply));
                cropMenuItem.setIcon(null);
                setAspectRatioItem.setVisible(true);

            }

        }
    }

    /**
     * Hides the overlay and brings back the rotate buttons and the crop label and icon; menu items
     * that are still null are skipped. The displayed image and cropRect are left as they are, so
     * an applied crop stays on screen.
     */
    private void turnOffCropper()
    {
        if (cropImageView != null)
        {
            cropImageView.setCropperOverlayVisibility(View.GONE);
            cropImageView.invalidate();
            cropperVisible = false;

            if (rotateMenuItem != null)
            {
                rotateMenuItem.setVisible(true);
                rotateRightMenuItem.setVisible(true);
            }

            if (cropMenuItem != null)
            {
                cropMenuItem.setTitle(getString(R.string.Crop));
                cropMenuItem.setIcon(new IconDrawable(this,
                        Iconify.IconValue.cropIcon).colorRes(this, R.color.white).actionBarSize());
                setAspectRatioItem.setVisible(false);

            }
        }
    }

    /**
     * Re-reads origW, origH and portrait from origImage and invalidates the action mode. It needs
     * origImage to be non-null, which turnOnCropper checks before calling it.
     */
    private void resetView()
    {

        cropImageView.setImageBitmap(origImage);
        origW = origImage.getWidth();
        origH = origImage.getHeight();
        portrait = origH > origW;
        _actionMode.invalidate();
        croppedImage = null;

    }


    private ActionMode.Callback mActionModeCallback = new ActionMode.Callback()
    {

        // Called when the action mode is created; startActionMode() was called
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu)
        {
            // Inflates the editing menu and keeps references to its items for the cropper toggles.
            // The ratio item starts hidden, and its title is padded with spaces and gets the
            // item's ratio text in brackets when there is one.
            mode.getMenuInflater().inflate(R.menu.editmenu, menu);
            rotateMenuItem = menu.findItem(R.id.menu_rotate);
            rotateRightMenuItem = menu.findItem(R.id.menu_rotate_right);
            rotateMenuItem.setIcon(new IconDrawable(EditViewActivity.this, Iconify.IconValue.rotateCCWIcon)
                    .colorRes(EditViewActivity.this, R.color.white).actionBarSize());
            rotateRightMenuItem.setIcon(new IconDrawable(EditViewActivity.this, Iconify.IconValue.rotateCWIcon)
                    .colorRes(EditViewActivity.this, R.color.white).actionBarSize());
            cropMenuItem = menu.findItem(R.id.menu_crop);
            cropMenuItem.setIcon(new IconDrawable(EditViewActivity.this, Iconify.IconValue.cropIcon)
                    .colorRes(EditViewActivity.this, R.color.white).actionBarSize());
            setAspectRatioItem = menu.findItem(R.id.menu_aspect_ratio);
            aspectRatioView = findViewById(R.id.menu_aspect_ratio);
            setAspectRatioItem.setVisible(false);
            setAspectRatioItem.setTitle("  "+setAspectRatioItem.getTitle().toString()+(aspectRatio!=null? "("+aspectRatio+")" : "  "));

            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu)
        {
            // Returning false tells the platform the menu was not changed when the mode is
            // invalidated.
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item)
        {
            // A second press on crop applies the crop with doCrop and closes the cropper; the
            // first press opens it.
            switch (item.getItemId())
            {
                case R.id.menu_crop:
                    if (cropperVisible)
                    {
                        doCrop();
                        turnOffCropper();
                    }
                    else
                    {
                        turnOnCropper();
                    }
                    return true;


                case R.id.menu_aspect_ratio:
                {
                    // Anchors the ratio popup on the item's view when the view can be found; the
                    // break then falls through to return false.
                    View v = findViewById(R.id.menu_aspect_ratio);
                    if (v != null)
                    {
                        showPopup(v);
                    }

                }
                break;
                case R.id.menu_rotate:
                    if (cropImageView != null)
                    {
                        // degrees changes only when the view accepted the rotation. Four left
                        // turns give -90, -180 and -270, then -360, which wraps to 0.
                        boolean rc = cropImageView.rotateImage(ROTATE_NINETY_DEGREES);
                        if (rc)
                        {
                            degrees += ROTATE_NINETY_DEGREES;
                            if (degrees < -270)
                            {
                                degrees = 0;
                            }
                            // If either of the dimensions flipped, switch portrait/lanscape
                            portrait = portrait ? false : true;
                            if (_actionMode != null)
                            {
                                _actionMode.invalidate();
                            }

                            return true;
                        }
                    }
                    return false;

                case R.id.menu_rotate_right:
                    if (cropImageView != null)
                    {
                        // Right turns count up: 90, 180, 270, then 360 wraps to 0. Mixed
                        // directions cancel out, so a left turn followed by a right turn returns
                        // to 0.
                        boolean rc = cropImageView.rotateImage(-ROTATE_NINETY_DEGREES);
                        if (rc)
                        {
                            degrees -= ROTATE_NINETY_DEGREES;
                            if (degrees > 270)
                            {
                                degrees = 0;
                            }
                            // If either of the dimensions flipped, switch portrait/lanscape
                            portrait = portrait ? false : true;
                            if (_actionMode != null)
                            {
                                _actionMode.invalidate();
                            }
                            return true;
                        }
                    }
                    return false;

            }
            return false;
        }

        // Called when the user exits the action mode
        @Override
        public void onDestroyActionMode(ActionMode mode)
        {
            // Ending the mode finishes the activity, unless the close button set applyActions to
            // start a save.
            _actionMode = null;
            if (!applyActions)
            {
                finish();
            }
        }
    };

    ImageView logoOuter;
    ImageView logoInner;
    ImageView logoEye;
    ViewGroup logoRoot;
    /**
     * Loads two endlessly repeating spin animations for the loading logo, which stays hidden until
     * started. Each repeat of the outer ring flips the view animator to its next child.
     */
    protected void setupLogoAnimation()
    {
        logoRoot.setVisibility(View.INVISIBLE);
        outerAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
        outerAnim.setRepeatCount(Animation.INFINITE);
        outerAnim.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationStart(Animation anim)
            {
            }

            public void onAnimationEnd(Animation anim)
            {
            }

            public void onAnimationRepeat(Animation anim)
            {
                AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.BOTTOM_TOP);
            }
        });

        innerAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_right);
        innerAnim.setRepeatCount(Animation.INFINITE);
    }
    /**
     * Stops startLogoAnimation from restarting animations that are already running;
     * stopLogoAnimation clears it.
     */
    boolean animStarted = false;
    public void startLogoAnimation()
    {
        if (!animStarted)
        {
            logoOuter.startAnimation(outerAnim);
            logoInner.startAnimation(innerAnim);
            logoRoot.setVisibility(View.VISIBLE);
            animStarted = true;
        }
    }

    public void stopLogoAnimation()
    {
        logoOuter.clearAnimation();
        logoInner.clearAnimation();
        logoRoot.setVisibility(View.INVISIBLE);
        animStarted = false;
    }
    Animation outerAnim;
    Animation innerAnim;
    ViewAnimator viewAnimator;

    MenuItem setAspectRatioItem;
    View aspectRatioView;
    /**
     * Crop ratio choices: ORIGINAL follows the image's own shape, and CUSTOM unlocks the overlay.
     */
    enum AspectRatio
    {
        ORIGINAL,
        SQUARE,
        FOUR_THREE,
        THREE_TWO,
        SIXTEEN_NINE,
        CUSTOM
    }

    /**
     * invert swaps the pair, so 4, 3 with invert set becomes 3:4.
     */
    protected void setAspectRatio(int x, int y, boolean invert)
    {
        cropImageView.setAspectRatio(invert ? y : x, !invert ? y : x);
    }

    /**
     * Applies a ratio choice to the overlay. ORIGINAL with a zero value resets the overlay and
     * uses 90% of the bitmap size, as loadImage does. SQUARE ignores invert, and CUSTOM only
     * unlocks the ratio.
     */
    protected void updateCropOverlay(AspectRatio aspectRatio, boolean invert, int x, int y)
    {
        switch (aspectRatio)
        {
            case ORIGINAL:

                if (x == 0 || y == 0)
                {
                    cropImageView.resetCropOverlay();
                    cropImageView.setAspectRatio(Math.round(origW * 0.9f), Math.round(origH * 0.9f));
                }
                else
                {
                    setAspectRatio(x, y, invert);
                }
                cropImageView.setFixedAspectRatio(true);
                break;
            case CUSTOM:
                cropImageView.setFixedAspectRatio(false);
                break;
            case SQUARE:
                cropImageView.setAspectRatio(1, 1);
                cropImageView.setFixedAspectRatio(true);
                break;
            case FOUR_THREE:
                setAspectRatio(4, 3, invert);
                cropImageView.setFixedAspectRatio(true);
                break;
            case THREE_TWO:
                setAspectRatio(3, 2, invert);
                cropImageView.setFixedAspectRatio(true);
                break;
            case SIXTEEN_NINE:
                setAspectRatio(16, 9, invert);
                cropImageView.setFixedAspectRatio(true);
                break;
        }
    }

    /**
     * Ratio text for the media item, set in onCreate; when it is null, no bracketed value is added
     * to the menu titles.
     */
    String aspectRatio = null;
    /**
     * Inflates the portrait or landscape ratio list depending on the image's current shape, with
     * popupListener handling the choice.
     */
    protected void showPopup(View v)
    {
        PopupMenu pmenu = new PopupMenu(this, v);
        MenuInflater inflater = pmenu.getMenuInflater();
        pmenu.setOnMenuItemClickListener(popupListener);

        if (portrait)
        {
            inflater.inflate(R.menu.aspect_ratio_popup_portrait, pmenu.getMenu());
        }
        else
        {
            inflater.inflate(R.menu.aspect_ratio_popup, pmenu.getMenu());
        }


        pmenu.show();

    }

    /**
     * Sets the ratio item's title from the pick: Original also shows the item's ratio text in
     * brackets, while the others show only their own title padded with spaces. The three-four,
     * two-three and nine-sixteen entries reuse the landscape ratios with invert set.
     */
    PopupMenu.OnMenuItemClickListener popupListener = new PopupMenu.OnMenuItemClickListener()
    {
        @Override
        public boolean onMenuItemClick(MenuItem item)
        {
            boolean invert = false;
            String original = getResources().getString(R.string.Original);

            if(original.equals(item.getTitle()))
            {
                setAspectRatioItem.setTitle("  "+item.getTitle()+(aspectRatio!=null? "("+aspectRatio+")" : "  "));
            }
            else
            {
                setAspectRatioItem.setTitle("  "+item.getTitle()+"  ");
            }

            switch (item.getItemId())
            {
                case R.id.original:
                    updateCropOverlay(AspectRatio.ORIGINAL, invert, 0, 0);
                    break;
                case R.id.one_one:
                    updateCropOverlay(AspectRatio.SQUARE, invert, 1, 1);
                    break;
                case R.id.four_three:
                    updateCropOverlay(AspectRatio.FOUR_THREE, invert, 4, 3);
                    break;
                case R.id.three_four:
                    invert = true;
                    updateCropOverlay(AspectRatio.FOUR_THREE, invert, 4, 3);
                    break;
                case R.id.three_two:
                    updateCropOverlay(AspectRatio.THREE_TWO, invert, 3, 2);
                    break;
                case R.id.two_three:
                    invert = true;
                    updateCropOverlay(AspectRatio.THREE_TWO, invert, 3, 2);
                    break;
                case R.id.sixteen_nine:
                    updateCropOverlay(AspectRatio.SIXTEEN_NINE, invert, 16, 9);
                    break;
                case R.id.nine_sixteen:
                    invert = true;
                    updateCropOverlay(AspectRatio.SIXTEEN_NINE, invert, 16, 9);
                    break;
                case R.id.custom:
                    updateCropOverlay(AspectRatio.CUSTOM, invert, 0, 0);
                    break;
                default:break;
            }

            return true;

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {

        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode)
        {
            // A picked document triggers a push/pull and then an overwriting save. Anything else
            // shows the failure toast and finishes the activity.
            case EDIT_REQUEST_CODE:
                if (resultCode == Activity.RESULT_OK)
                {
                    SyveRioAndroid.doPushPull(1);
                    performSave(false);
                }
                else
                {
                    Toast.makeText(this, getString(R.string.editFailed), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l)
    {
        // The selected item is read and nothing more is done with it.
        Object item = adapterView.getItemAtPosition(i);

    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView)
    {

    }


}
