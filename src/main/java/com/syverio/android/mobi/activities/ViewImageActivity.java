/*
 * A full-screen pager that shows the items of one media set, one page each, and lets the user play
 * video and 360 media, edit captions, open a details panel, share, print, revert edits and delete.
 * onCreate reads the set id and start position from the intent or saved state, builds a
 * MediaManager for the set and binds ImageViewAdapter to the SyveRioViewPager. PageListener keeps
 * _currentPage in step with the pager, and the title, overlay buttons and menu follow it. Swiping
 * past either end asks _pageBoundsListener for a neighbouring set, and showNewAlbum swaps in a new
 * manager and adapter. Sync callbacks, enabled in onResume and disabled in onPause, post
 * NotifyAdapterRunnable so the manager and adapter refresh on the UI thread. The chrome (action
 * bar, geo button, caption, system bars) hides through menuTimerTask on _menuOffTimer, and most
 * user actions cancel or re-arm that timer.
 */
package com.syverio.android.mobi.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.speech.RecognizerIntent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.birbit.android.jobqueue.Job;
import com.birbit.android.jobqueue.RetryConstraint;
import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.MultiServerThread;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.activities.fragments.ImageViewFragment;
import com.syverio.android.mobi.activities.fragments.IndeterminateProgressDialog;
import com.syverio.android.mobi.components.ActionItem;
import com.syverio.android.mobi.components.ExifInfoList;
import com.syverio.android.mobi.components.SyveRioEditText;
import com.syverio.android.mobi.components.SyveRioToast;
import com.syverio.android.mobi.components.SyveRioViewPager;
import com.syverio.android.mobi.components.ImageTouchController;
import com.syverio.android.mobi.components.QuickAction;
import com.syverio.android.mobi.domain.AlbumDialogView;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SyveRioCloudExpiredDialog;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.domain.GootenPrinting;
import com.syverio.android.mobi.domain.InterstitialTabletDialog;
import com.syverio.android.mobi.domain.MediaItem;
import com.syverio.android.mobi.domain.TagDialogView;
import com.syverio.android.mobi.media.ImageLoader;
import com.syverio.android.mobi.media.MediaManager;
import com.syverio.android.mobi.services.ConnectivityTask;
import com.syverio.android.mobi.services.SyncTools;
import com.syverio.android.mobi.tileviewer.HomeEventModel;
import com.syverio.android.mobi.utils.DetailsViewExif;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;
import com.syverio.android.mobi.utils.SyveRioMediaInfo;
import com.syverio.android.mobi.utils.MimeType;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;
import com.joanzapata.iconify.fonts.IoniconsIcons;
import com.tekle.oss.android.animation.AnimationFactory;
import com.dorritix.dualfisheye.MovieCreator;
import com.dorritix.dualfisheye.mp4.MediaCodecNotFoundException;
import com.dorritix.dualfisheye.mp4.TrackNotFoundException;
import com.dorritix.util.OnProgressListener;

import de.greenrobot.event.EventBus;

import fi.bralanor.api.domain.FileInfo;
import fi.bralanor.api.domain.ShareUrl;
import fi.bralanor.api.responses.ISyveRioApiResponse;
import fi.bralanor.api.services.IAlbumService;
import fi.bralanor.api.services.IFilesService;
import fi.bralanor.card.SyveRioCardUpload;
import fi.bralanor.commons.domain.MediaFileAttributes;
import fi.bralanor.commons.domain.MediaFileInfo;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;
import fi.bralanor.commons.utils.AndroidFile;
import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;
import fi.bralanor.commons.utils.GeoTag;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

import print.io.photosource.PhotoSource;
import print.io.photosource.impl.phone.PhonePhotoSource;
import print.io.photosource.impl.preselected.PreselectedPhotoSource;

/**
 * Also acts as the pager's touch listener, and it receives sync and card callbacks once
 * registerSyncEvents has given it to the upload event processor.
 */
public class ViewImageActivity extends BaseImageActivity implements
  SyveRioViewPager.OnTouchListener
{

  public static final String TAG = "ViewImageActivity";

  /**
   * view id for pager
   */
  public static final int IMAGE_PAGER_ID = 2;

  /**
   * Bit flags that callers OR together for registerSyncEvents; onResume passes EVENTS_CARD |
   * EVENTS_SYNC, which is 0x0004 | 0x0008 = 0x000C. EVENTS_ALL sets all 16 low bits.
   */
  public static final int EVENTS_UPLOAD = 0x0001;
  public static final int EVENTS_SYSTEM = 0x0002;
  public static final int EVENTS_CARD   = 0x0004;
  public static final int EVENTS_SYNC   = 0x0008;
  public static final int EVENTS_ALL    = 0xFFFF;

  /**
   * Index of the shown item in _mediaMgr; onPageSelected, showNewAlbum and onCreate write it, and
   * nearly every action uses it to look up the current fragment or media item.
   */
  protected int _currentPage = 0;
  /**
   * Recomputed on each page selection from getAllowSlideshow, which returns false here and can be
   * overridden by subclasses.
   */
  boolean allowSlideshow = false;

  /**
   * delay before the app chrome fades out
   */
  protected  static final int TOOLBAR_FADE_TIME = 3000;

  /**
   * At most one menuTimerTask is pending, because every path that posts it removes earlier
   * callbacks first.
   */
  final Handler _menuOffTimer = new Handler();
  final Handler imeHandler = new Handler();
  /**
   * True while the details panel holds content; onSaveInstanceState stores it as "details_visible"
   * so onCreate can reopen the panel.
   */
  protected volatile boolean _detailViewState = false;
  /**
   * Background thread at display priority that each ImageViewFragment receives through
   * setHandlerThread; it is created in onCreate before any fragment exists and quit in onDestroy.
   */
  protected HandlerThread handlerThread;

  protected String eventName = null;
  protected long   eventId   = 0;
  /**
   * Read from the intent in onCreate and returned untouched in the result that finish sets.
   */
  protected long   eventPosition = 0;
  public boolean isFavorite=false;
  /**
   * Once a delete succeeds this stays true: getItemPosition then returns POSITION_NONE for every
   * fragment so the pager rebuilds pages, set-updated refreshes are skipped, a set-deleted notice
   * can finish the activity, and finish reports the set id.
   */
  protected boolean isDeleted = false;
  /**
   * Set before moving into the next set; the next scroll state change invalidates the options menu
   * and clears it, and showNewAlbum clears it when it lands on page 0.
   */
  protected boolean isSetChanged = false;
  protected boolean isLandScape = false;
  protected boolean isOnCreateOptionCalled = false;
  protected boolean isVideoSet = false;
  protected boolean showAdhocShare = false;
  /**
   * Loaded from the "controls_visible" saved value, where true means the action bar was showing;
   * onCreate shows the chrome when it is true and hides it when false.
   */
  protected boolean menuInvisible = true;
  /**
   * Set after a successful photo edit or a revert so finish includes the set id in the result.
   */
  protected boolean editFlag = false;
  /**
   * Holds the id of a file being reverted; RevertTask polls it and onSyncNotifyFileUpdated sets it
   * back to null when that file's update arrives.
   */
  private Long editFileId = null;
  protected boolean showStitchMenu = false;
  /**
   * The first system UI visibility callback after creation is ignored so it cannot hide or show
   * the overlay on its own.
   */
  private boolean firstOpen = true;

  /**
   * Neighbour list taken from a sticky EventBus event in onCreate; getNextSet and getPrevSet
   * binary-search it, so it must be sorted by the comparator that HomeEventModel gives for
   * parentListType.
   */
  List<EventItem> parentEventList;
  int parentListType;

  public static final String IDP_TAG = "frag_dialog";

  protected MediaManager _mediaMgr;
  MediaSet _mediaSet;

  /**
   * viewer data
   */
  protected SyveRioViewPager         _viewPager;
  protected ImageViewAdapter       _pagerAdapter;
  protected SyveRioUploadEventProcessor mUploadEventProcessor;

  protected ShareActionProvider shareActionProvider;
  protected AlbumDialogView albumDialogView;
  protected TagDialogView tagDialogView;
  protected String subtitleCountFormat;
  /**
   * Set id that finish reports as "setId" after a delete, an edit or a revert.
   */
  protected long lastUpdateSetID;
  /**
   * Progress dialog shown while GetLinkTask or RevertTask runs; each task's onPostExecute
   * dismisses it and sets it back to null.
   */
  IndeterminateProgressDialog ipd;
  /**
   * Replaced with a new Handler on the UI thread each time a delayed refresh or reload is posted.
   */
  private static Handler handler;
  private GootenPrinting gootenPrinting;
  protected ImageButton cropBtn;

  // Visual indication that stuff is loading
  Animation innerAnim, outerAnim;
  ViewGroup logoRoot;
  ImageView logoOuter, logoInner, logoEye;
  ViewAnimator viewAnimator;
  /**
   * Guards startLogoAnimation so a running animation is not restarted; stopLogoAnimation clears
   * it.
   */
  boolean animStarted = false;
  private View mDecorView;


  /**
   * Handler and task are registered with the media manager as its content-changed callback, so a
   * change reported by the manager updates the "x of y" subtitle and makes the adapter recount
   * pages.
   */
  final Handler mediaRefreshHandler = new Handler();
  private final Runnable mediaRefreshTask = new Runnable() {
    public void run() {
      setTitle(_currentPage, _mediaMgr.getCount());

      if( _pagerAdapter != null  ) {
        _pagerAdapter.notifyDataSetChanged();
      }
    }
  };

  /**
   * Both play buttons route to playMovie, which itself sends 360 still images on to play360Photo;
   * any click also re-arms the chrome fade timer.
   */
  private final android.view.View.OnClickListener viewImageListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      resetControlsTimeout();
      long viewID = v.getId();
      if ( viewID == R.id.playme || viewID == R.id.playme360) {
        MediaItem mediaItem = _mediaMgr.getFullMediaItem(_currentPage);
        if ( mediaItem == null )
        {
          Log.e(TAG, "Media item not found: " + _currentPage );
          Toast.makeText( ViewImageActivity.this, getString(R.string.videoFileError ), Toast.LENGTH_SHORT).show();
        }
        else {
          playMovie(mediaItem);
        }
      }
    }
  };

  /**
   * Only a long press on the info view is consumed; it cancels the fade timer, brings the chrome
   * back and opens the EXIF popup anchored on that view.
   */
  private final View.OnLongClickListener viewImageLongListener = new View.OnLongClickListener() {
    @Override
    public boolean onLongClick(View v) {
      resetControlsTimeout();
      boolean handled = false;

      switch (v.getId()) {
        case R.id.info:
          resetToShowControls();
          showExifInfo(v);
          handled = true;
          break;
      }

      return (handled);
    }
  };

  /**
   * Fires TOOLBAR_FADE_TIME after being posted and hides the action bar, geo button, caption and
   * system bars together.
   */
  private final Runnable menuTimerTask = new Runnable() {
    @Override
    public void run() {

      setPreviousNextInfoControls(false);
      hideSystemUI();
    }
  };

  /**
   * Replaced with a one-element list each time the share button is pressed; adhocEmailShare and
   * copyShareSelectedItems read it later, so they act on the item that was current when share was
   * opened.
   */
  ArrayList<Long>  listOfFileIds = new ArrayList<>();
  /**
   * Posted by setImeVisibility(true) rather than run at once, so the keyboard request runs after
   * the focus change that triggered it has finished.
   */
  private Runnable mShowImeRunnable = new Runnable() {
    public void run() {
      InputMethodManager imm = (InputMethodManager)getBaseContext().
        getSystemService(Context.INPUT_METHOD_SERVICE);

      if (imm != null) {
        SyveRioEditText editbox =(SyveRioEditText)findViewById(R.id.editCap);
        imm.showSoftInput(editbox, 0);
      }
    }
  };

  /**
   * Handles swipes past the ends of the current set: onSwipeOutAtEnd moves to the set returned by
   * the "previous" lookups and opens its first page, onSwipeOutAtBegin moves to the set from the
   * "next" lookups and opens its last page. Returning false leaves the pager where it is.
   */
  SyveRioViewPager.OnPageBoundsListener _pageBoundsListener = new SyveRioViewPager.OnPageBoundsListener()
  {
    public boolean onSwipeOutAtEnd() {
      String msg = null;
      boolean result;

      msg = "pageListener: onSwipeOutAtEnd : " + eventId;
      MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
      MediaSet thisSet = mediaLib.getMediaSet( eventId );

      if( thisSet == null ) {
        Log.e( TAG, "WTF, this is the set we are in..." );
        result = false;
      } else {
        MediaSet prevSet = null;
        // For event and smart-view sets the parent list is tried first; if it gives nothing, the
        // library is queried, limited either by filterSetId or by the filterColumn/filterParam
        // pair from the intent.
        if( (thisSet.getType() == MediaSet.SETS_TYPE_EVENTS) ||
          (thisSet.getType() == MediaSet.SETS_TYPE_SMARTVIEW)) {
          if( parentEventList != null ) {
            prevSet = getPrevSet(thisSet);
          }

          if( prevSet == null ) {
            if(filterSetId != null)
              prevSet = getPrevMediaSetForSet( mediaLib, thisSet.getId(), filterSetId,
                thisSet.getDate(), (int) thisSet.getType() );
            else
              prevSet = getPrevMediaSet( mediaLib, thisSet.getDate(), (int)thisSet.getType(), filterColumn, filterParam  );
          }
          // eventId only moves when the neighbour has items; showNewAlbum sets it again for
          // non-empty sets anyway.
          if( (prevSet != null) && (prevSet.getCount() != 0) ) {
            String prevLog = "prevSet set :" + prevSet.getId() + " curSet " + thisSet.getId();
            eventId = prevSet.getId();
          }
        } else if( (thisSet.getType() == MediaSet.SETS_TYPE_ALBUMS) || (thisSet.getType() == MediaSet.SETS_TYPE_LABELS)  ){
          return false;
        } else {
          // Every other set type is looked up by its own id and date, without the list filters.
          prevSet = getPrevMediaSet( mediaLib, thisSet.getId(), thisSet.getDate(), (int)thisSet.getType() );
        }

        if( prevSet != null ) {
          if( prevSet.getCount() == 0 ) {
            msg = "Skipping set " + prevSet.getId() + " due to no items ";
          }
        }

        // An empty neighbour is not skipped here; showNewAlbum returns false for a zero count, so
        // the viewer stays on the current set.
        if( prevSet == null ) {
          Log.i( TAG, "End of sets (not wrapping to beginning" );
          result = false;
        }
        else {
          // Position 0 opens the neighbouring set at its first item.
          result = showNewAlbum( prevSet, 0 );
        }
      }
      return( result );
    }

    public boolean onSwipeOutAtBegin() {
      String msg = null;
      boolean result;
      msg = "pageListener: onSwipeOutAtBegin : " + eventId;
      MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
      MediaSet thisSet = mediaLib.getMediaSet( eventId );

      if( thisSet == null ) {
        Log.e( TAG, "WTF, this is the set we are in..." );
        result = false;
      } else {
        MediaSet nextSet = null;

        if( (thisSet.getType() == MediaSet.SETS_TYPE_EVENTS) ||
          (thisSet.getType() == MediaSet.SETS_TYPE_SMARTVIEW)) {
          if( parentEventList != null ) {
            nextSet = getNextSet(thisSet);
          }
          if( nextSet == null ) {
            if (filterSetId != null)
              nextSet = getNextMediaSetForSet(mediaLib, thisSet.getId(), filterSetId, thisSet.getDate(), (int) thisSet.getType());
            else
            nextSet = getNextMediaSet( mediaLib, thisSet.getDate(), (int)thisSet.getType(), filterColumn, filterParam  );
          }
          if( (nextSet != null) && (nextSet.getCount() != 0) ) {
            msg = "Next set :" + nextSet.getId();
            eventId = nextSet.getId();
          }
        } else if( (thisSet.getType() == MediaSet.SETS_TYPE_ALBUMS) || (thisSet.getType() == MediaSet.SETS_TYPE_LABELS)  ){
          return false;
        } else {
          nextSet = getNextMediaSet( mediaLib, thisSet.getId(), thisSet.getDate(), (int)thisSet.getType() );
        }

        if( nextSet != null ) {
          int count = nextSet.getCount();
          if( (count == 0) && (count == 0)  ) {
            msg = "Skipping set " + nextSet.getId() + " due to no items ";
          }
        }

        if( nextSet == null ) {
          Log.i( TAG, "End of sets (not wrapping to beginning" );
          result = false;
        }
        else  {
          // Flagged before showNewAlbum so the menu refresh waits for the next scroll state
          // change; position -1 asks showNewAlbum for the last item.
          isSetChanged = true;
          result = showNewAlbum( nextSet, -1 );
        }
      }
      return( result );
    }
  };

  /**
   * Asks the current page's fragment to crop at its current zoom; does nothing if that page has no
   * fragment yet.
   */
  View.OnClickListener cropListener = new View.OnClickListener() {
    @Override
    public void onClick(View v) {
      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

      if (imageView != null) {
        imageView.cropAtZoom();
      }
    }
  };

  /**
   * The subtitle shows a 1-based position; pos 4 with total 20 puts 5 and 20 into the notifyXofY
   * format. The title only changes when eventName is set.
   */
  protected void setTitle(int pos, int total) {
    ActionBar ab = getActionBar();
    if (ab != null) {
      if( eventName != null )
        ab.setTitle(eventName);
      ab.setSubtitle(String.format(subtitleCountFormat, pos + 1, total));
    }
  }

  /**
   * Uses the set's name, or, when it is null or empty, its date formatted in GMT. The date is in
   * seconds and is multiplied by 1000; for example a date of 0 gives "January 1, 1970" with
   * English month names, which follow the default locale.
   */
  protected String getEventName(MediaSet mediaSet) {
    EventItem eventItemForSet = new EventItem(mediaSet);
    String eventName = eventItemForSet.getName();
    String msg = "getEventName() - Event name : " + eventName;
    if (eventName == null || eventName.isEmpty()) {
      long eventStartInMillis = eventItemForSet.getDate() * 1000L;
      Calendar calStart = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
      calStart.setTimeInMillis(eventStartInMillis);
      SimpleDateFormat formatter = new SimpleDateFormat("MMMM d, yyyy");
      formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
      eventName = formatter.format(calStart.getTime());
    }

    return (eventName);
  }

  /**
   * The outer ring turns left forever and flips viewAnimator on every repeat, the inner ring turns
   * right; the logo group stays invisible until startLogoAnimation.
   */
  protected void setupLogoAnimation() {
    logoRoot.setVisibility(View.INVISIBLE );

    outerAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_left);
    outerAnim.setRepeatCount(Animation.INFINITE);
    outerAnim.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }

      @Override
      public void onAnimationEnd(Animation anim1) {

      }

      @Override
      public void onAnimationRepeat(Animation anim1) {
        AnimationFactory.flipTransition(viewAnimator, AnimationFactory.FlipDirection.BOTTOM_TOP);
      }
    });

    innerAnim = AnimationUtils.loadAnimation(this, R.anim.rotate_right);
    innerAnim.setRepeatCount(Animation.INFINITE);
  }

  /**
   * Only the current page may start the logo, and only once until stopLogoAnimation, so calls from
   * a neighbouring page that is loading are ignored.
   */
  public void startLogoAnimation(int pos) {

    if( (pos != _currentPage) || (animStarted) ) {
      return;
    }

    logoOuter.startAnimation(outerAnim);
    logoInner.startAnimation(innerAnim);
    logoRoot.setVisibility( View.VISIBLE);
    animStarted = true;
  }

  /**
   * Besides hiding the logo, restores the play buttons for the current fragment, since
   * controlsUpdate hides both buttons when a page is selected.
   */
  public void stopLogoAnimation() {
    logoOuter.clearAnimation();
    logoInner.clearAnimation();
    logoRoot.setVisibility( View.INVISIBLE );
    animStarted = false;

    ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
    if( imageView != null ) {
      setPlayMeButton(imageView.isVideo(), imageView.is360Projection() );
    }
  }

  /**
   * Hook called after the layout is set and the extras are known to exist; empty here.
   */
  protected void contentViewSet() {

  }

  /**
   * requestWindowFeature must run before setContentView, which is why onCreate calls this first;
   * it also forces the window to full screen with the action bar laid over the content.
   */
  protected void setupWindow(boolean fullscreen) {
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
    requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
  }

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    int position = -1;
    super.onCreate(savedInstanceState);
    subtitleCountFormat = getResources().getString( R.string.notifyXofY );
    setupWindow(false);

    // The thread has to exist before the adapter is created, because getItem hands it to every
    // fragment.
    if (handlerThread == null)
    {
      handlerThread = new HandlerThread("ImageViewThread", android.os.Process.THREAD_PRIORITY_DISPLAY);
      handlerThread.start();
    }
    setContentView(R.layout.view_image_pager );
    Bundle extras = getIntent().getExtras();
    // Without extras there is no set id or position to show, so the activity closes at once.
    if (extras == null) {
      Log.e(TAG, "Extras must be present, leaving activity");
      finish();
      return;
    }

    contentViewSet();
    mDecorView = getWindow().getDecorView();

    // Make the software think there is no permanent menu key
    try {
      ViewConfiguration config = ViewConfiguration.get(this);
      Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
      if(menuKeyField != null) {
        menuKeyField.setAccessible(true);
        menuKeyField.setBoolean(config, false);
      }
    } catch(Exception ex) {
      // Ignore
    }

    // The position is required; -1 is the marker for a missing value and is checked together with
    // eventId below.
    position = extras.getInt("inSetPosition", -1 );
    eventPosition = extras.getLong("eventPosition", -1 );
    if( getIntent().hasExtra("filterColumn") )
      filterColumn = getIntent().getStringArrayExtra("filterColumn");
    else
      filterColumn = null;

    if( getIntent().hasExtra("filterParam") )
      filterParam = getIntent().getStringArrayExtra("filterParam");
    else
      filterParam = null;

    parentListType = extras.getInt("parentEventListType", 0 );
    // Removing the sticky event means only this activity receives the list; when none was posted
    // the field is null and only library lookups are used.
    parentEventList = EventBus.getDefault().removeStickyEvent( ArrayList.class );

    // A filter set id of 0 is treated the same as no filter.
    if(getIntent().hasExtra("filterEventBySet") )  {
      filterSetId = getIntent().getLongExtra("filterEventBySet",0 );
      String filterLog = "filterSetId = " + filterSetId;
      if( filterSetId == 0 )
        filterSetId = null;
    }
    else
      filterSetId = null;

    // A saved set id wins over the intent's, so after a swipe into another set a recreated
    // activity reopens the set that was last shown.
    if( savedInstanceState != null && savedInstanceState.containsKey("imageSetID") ) {
      eventId = savedInstanceState.getLong("imageSetID", -1 );
    } else {
      eventId = extras.getLong("imageSetID", -1 );
    }
    if( (eventId == -1) || (position == -1) ) {
      Log.e(TAG, "Event Id or position missing, exiting activity");
      finish();
      return;
    }

    // If the set no longer exists the rest of setup is skipped and _mediaMgr stays null, so the
    // first onResume finds updateMediaSet false and finishes.
    _mediaSet = getMediaSet( eventId );
    if( _mediaSet != null) {
      eventName = getEventName(_mediaSet);
      // Type 7 marks the set as a video set, which hides the album and tag menu items.
      if( _mediaSet.getType() == 7 ) {
        isVideoSet = true;
      }


      String msg = "eventId=" + eventId + ", pos=" + position;

      _mediaMgr = getEventMediaMgr( eventId );
      long start = SyveRioAndroidUtils.perfStart();
      // A differing item count from the calling screen marks the manager dirty so the refresh
      // below reloads instead of reusing the cached list; when the extra is missing the default
      // equals the current count and nothing is forced.
      int otherActivityMediaCount = getIntent().getIntExtra( "count", _mediaMgr.getCount() );
      if( otherActivityMediaCount != _mediaMgr.getCount() ) {
        // The event list has been updated since coming to the photo view activity
        _mediaMgr.setDirty();
      }
      _mediaMgr.refresh();
      SyveRioAndroidUtils.perfStop( start, "ViewImageActivity refresh time" );
      _viewPager = (SyveRioViewPager )findViewById(R.id.pager);
      _pagerAdapter = new ImageViewAdapter(getSupportFragmentManager());
      _viewPager.setAdapter(_pagerAdapter);

      cropBtn = (ImageButton) findViewById(R.id.cropBtn);
      cropBtn.setOnClickListener(cropListener);

      logoOuter = (ImageView) findViewById(R.id.outerRing);
      logoInner = (ImageView) findViewById(R.id.innerRing);
      logoEye = (ImageView) findViewById(R.id.eye);
      viewAnimator = (ViewAnimator) findViewById(R.id.viewFlipper);
      logoRoot = (ViewGroup) findViewById(R.id.logoview);
      setupLogoAnimation();

      // The page and set id are read again from the same source that won above, so both values
      // come from saved state or both from the intent.
      if (savedInstanceState != null && savedInstanceState.containsKey("inSetPosition")) {
        _currentPage = savedInstanceState.getInt("inSetPosition", 0);
        eventId = savedInstanceState.getLong("imageSetID", -1);
      } else {
        _currentPage = getIntent().getIntExtra("inSetPosition", 0);
        eventId = getIntent().getLongExtra("imageSetID", -1);
      }

      msg = "eventId=" + eventId + ", _currentPage=" + _currentPage;

      setTitle(_currentPage, _mediaMgr.getCount());

      String positionLog = "Found position: " + _currentPage + ", change to new position";
      // One page kept on each side; RefreshImageFragmentRunnable relies on this when it recenters
      // the current page and its two neighbours.
      _viewPager.setOffscreenPageLimit(1);
      _viewPager.setOnPageChangeListener(new PageListener());
      _viewPager.setCurrentItem(_currentPage);

      findViewById(R.id.playme).setOnClickListener(viewImageListener);
      findViewById(R.id.playme360).setOnClickListener(viewImageListener);

      _gestureScanner = new GestureDetector(ViewImageActivity.this, new SimpleGestureListener());

      boolean detailsViewUp = false;
      // The saved flags decide whether the chrome starts visible and whether the details panel
      // reopens.
      if( savedInstanceState != null )  {
        menuInvisible = savedInstanceState.getBoolean( "controls_visible" );
        String menuLog = "menuInvisible " + menuInvisible;
        detailsViewUp = savedInstanceState.getBoolean( "details_visible" );
      }

      // Visible chrome also arms the fade timer, so it hides after TOOLBAR_FADE_TIME unless the
      // user acts.
      if( menuInvisible ) {
        setPreviousNextInfoControls(true);
        showSystemUI();
        setMenuVisibility(View.VISIBLE, TOOLBAR_FADE_TIME);
      }
      else {
        setPreviousNextInfoControls(false);
        hideSystemUI();
        setMenuVisibility(View.GONE, TOOLBAR_FADE_TIME);
      }

      // Reopening the details panel hides the chrome first if the panel was not shown, then fills
      // it with "Skip" so no analytics event is sent for the restore.
      if( detailsViewUp ) {
        FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView );
        if( !detailsView .isShown() )
        {
          setPreviousNextInfoControls(false);
          hideSystemUI();
        }
        Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

        detailsView.startAnimation(animationFadeIn);
        detailsView.setVisibility(View.VISIBLE);
        detailsViewON( "Skip" );
      }

      // Maps the system navigation bar's visibility onto the overlay: navigation shown means
      // overlay shown.
      mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
        @Override
        public void onSystemUiVisibilityChange(int flags) {
          if (!firstOpen)  {
            boolean controlsShown = ((flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
            String msg = "onSystemUiVis " + controlsShown;
            setPreviousNextInfoControls(controlsShown);
          }
          firstOpen = false;
        }
      });

      // Registered only after the pager exists, since the callback task touches _pagerAdapter.
      _mediaMgr.setContentChangedCallback( mediaRefreshHandler, mediaRefreshTask );
      MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );

      // If the item's attribute string cannot be parsed, onCreate returns here and the navbar
      // hiding, home-as-up setup and page-bounds listener below are skipped.
      if( mediaItem != null ) {
        addImageInfo( mediaItem );
        try {
          MediaFileAttributes attrs = new MediaFileAttributes(mediaItem.getAttr());
        }
        catch( IllegalArgumentException iae ) {
          return;
        }
      }

      ViewGroup nav = (ViewGroup) findViewById( R.id.navbarRoot );
      nav.setVisibility( View.GONE );

      getActionBar().setDisplayShowHomeEnabled(false);
      getActionBar().setDisplayHomeAsUpEnabled(true);
      _viewPager.setOnPageBoundsListener(_pageBoundsListener);
      isOnCreateOptionCalled = false;

      // Mark that the single view was opened for an album set
      if( (_mediaSet != null) && ( _mediaSet.getType() == 2 ) &&
        (!SingleGalleryActivity.IS_FULL_IMAGE_FROM_ALBUM_VIEW) ) {
        SingleGalleryActivity.IS_FULL_IMAGE_FROM_ALBUM_VIEW = true;
      }
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // Quitting the background thread ends the work the fragments posted to it.
    if( handlerThread != null ) {
      handlerThread.quit();
      handlerThread = null;
    }

  }

  /**
   * Immersive full-screen flags are applied only on KitKat or newer and only on devices whose
   * brand string does not contain the excluded brand; elsewhere the system bars are left as they
   * are.
   */
  private void hideSystemUI() {
    if( (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) &&
        (!Build.BRAND.toLowerCase().contains( "amazon" )) ){
      mDecorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_IMMERSIVE
          // Set the content to appear under the system bars so that the
          // content doesn't resize when the system bars hide and show.
          | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          // Hide navigation bar
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
  }

  // Shows the system bars by removing all the flags
  // except for the ones that make the content appear under the system bars.
  private void showSystemUI() {
    if( (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) &&
        (!Build.BRAND.toLowerCase().contains( "amazon" )) ){
      mDecorView.setSystemUiVisibility(
        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
  }

  /**
   * The new overlay state is the opposite of the action bar's, while the system bars are toggled
   * from the HIDE_NAVIGATION flag, so each follows its own current state.
   */
  public void togglePreviousNextInfoControls() {
    ActionBar ab = getActionBar();

    if (ab != null) {
      boolean newState = !getActionBar().isShowing();

      setPreviousNextInfoControls(newState);
      boolean visible = ((mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0);
      if ( visible )  {
        hideSystemUI();
      } else {
        showSystemUI();
      }
    }
  }

  /**
   * Always cancels the pending fade first, so showing the chrome here leaves it up until something
   * re-arms the timer. The geo button and caption only appear while the details panel is hidden,
   * and the geo button only for an item with non-zero coordinates.
   */
  public void setPreviousNextInfoControls(boolean show) {
    String msg = "controlChromeDisplay : " + show;

    _menuOffTimer.removeCallbacks(menuTimerTask);

    View geoBtn = findViewById(R.id.geoBtn);
    View caption = findViewById(R.id.caption);
    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView);

    ActionBar actionBar = getActionBar();

    if (show && (actionBar != null) ) {
      MediaItem mediaItem = getMediaItem();

      if (mediaItem != null) {
        if (hasGeo(mediaItem) && !detailsView.isShown())
          geoBtn.setVisibility(View.VISIBLE);
        if (!detailsView.isShown())
          caption.setVisibility(View.VISIBLE);
      }
      actionBar.show();
    } else {
      geoBtn.setVisibility(View.INVISIBLE);
      caption.setVisibility(View.INVISIBLE);
      actionBar.hide();
    }
  }

  /**
   * Switches the viewer to another set: a fresh manager and adapter replace the old ones because
   * the state pager adapter keeps fragments bound to the previous set. Position -1 selects the
   * last item, so a set of 12 opens at page 11; an empty set returns false and changes nothing.
   */
  protected boolean showNewAlbum( MediaSet mediaSet, int position )
  {
    boolean shown = false;
    String msg = null;
    if( mediaSet.getCount() != 0 ) {
      eventName = getEventName(mediaSet);
      eventId = mediaSet.getId();
      _mediaSet = mediaSet;
      msg = "showNewAlbum " + eventId + " " + eventName;

      _mediaMgr = getEventMediaMgr( eventId );
      _mediaMgr.setContentChangedCallback(mediaRefreshHandler, mediaRefreshTask);


      int count = _mediaMgr.getCount();
      if( position == -1  )
        _currentPage = count-1;
      else
        _currentPage = position;

      // Guards the -1 that count-1 gives when the manager reports no items.
      if( (_currentPage == -1) || (count == 0) )
        _currentPage = 0;

      msg = "showNewAlbum: " + _currentPage;

      _pagerAdapter = new ImageViewAdapter(getSupportFragmentManager());
      _viewPager.setAdapter(_pagerAdapter);
      _viewPager.setOnPageChangeListener(new PageListener());
      _viewPager.setCurrentItem(_currentPage);

      MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );
      if( mediaItem != null )
      {
        addImageInfo( mediaItem );
        // Moving forward into a set lands on its last page with isSetChanged true, so the menu
        // refresh is left to the next scroll state change; landing on page 0 refreshes now and
        // clears the flag.
        if( ! isSetChanged || ( _currentPage == 0 ) )  {
          invalidateOptionsMenu();
          if( _currentPage == 0 )
            isSetChanged = false;
        }
        shown = true;
      }
    }
    return( shown );
  }

  public MediaSet getMediaSet( long mediaSetID )
  {
    MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
    return mediaLib.getMediaSet( mediaSetID );
  }

  /**
   * Callback to cons up the UI view of
   */
  public class ImageViewAdapter extends FragmentStatePagerAdapter {

    Map<Integer, Fragment> pageRefMap = new HashMap<Integer, Fragment>();

    public ImageViewAdapter(android.support.v4.app.FragmentManager fm) {
      super(fm);
    }

    /**
     * A new fragment is initialized for its position and given the shared thread and the pager.
     * When it is the current page it also sets the play buttons and focus, because no
     * page-selected callback comes for the page shown first.
     */
    @Override
    public Fragment getItem(int position) {
      ImageViewFragment ivf = new ImageViewFragment();
      if (ivf.initialize( _mediaMgr, position) == false)
        Log.e(TAG, "Unable to init ImageViewFragment @ " + position);
      ivf.setHandlerThread( handlerThread);
      ivf.setViewPager(_viewPager);

      String msg = "add frag: " + position;
      pageRefMap.put(position, ivf);

      if( _currentPage == position ) {
        Log.i( TAG, "current page " + position );

        ViewImageActivity.this.setPlayMeButton( ivf.isVideo(), ivf.is360Projection() );
        ivf.setFocused(true);
      }
      return ivf;
    }

    /**
     * The count is read live from _mediaMgr, so a manager refresh followed by notifyDataSetChanged
     * changes the number of pages.
     */
    @Override
    public int getCount() {
      return _mediaMgr.getCount();
    }

    /**
     * The fragment's image is cleared before the base class removes it, and the map entry is
     * dropped so getFragment returns null for that position.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object o) {
      ImageViewFragment ivf = (ImageViewFragment) pageRefMap.get(position);

      if( ivf != null)
        ivf.clearImage();
      super.destroyItem(container, position, o);

      String msg = "destroy frag: " + position;
      pageRefMap.remove(position);
    }

    public Fragment getFragment(int pos) {
      return pageRefMap.get(pos);
    }

    /**
     * After any delete every fragment answers POSITION_NONE so the pager recreates all pages.
     * Otherwise a fragment at position 0 or below reports POSITION_UNCHANGED, and one at position
     * 3, say, reports 3, its own index.
     */
    @Override
    public int getItemPosition(Object object) {
      // A fragment is exiting, is it the same position, if not remove
      ImageViewFragment imageFragment = (ImageViewFragment)object;
      int position = imageFragment.getPosition();
      if( isDeleted )
        position = POSITION_NONE;
      else if( position <= 0 )
        position = POSITION_UNCHANGED;
      return( position );
    }
  }

  /**
   * On Honeycomb and later the flag goes to requestDisallowInterceptTouchEvent, where true stops
   * the pager intercepting touches; older versions pass the same flag to setScrollEnable.
   */
  public void setAllowIntercept( boolean enable ) {
    String msg = "setAllowIntercept: " + enable;
    if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
      _viewPager.requestDisallowInterceptTouchEvent( enable );
    } else {
      _viewPager.setScrollEnable( enable );
    }
  }

  /**
   * 360 media shows the 360 button even when enable is false; otherwise enable shows the normal
   * play button, and with both false both buttons are hidden.
   */
  private void setPlayMeButton( boolean enable, boolean projection360 ) {
    String msg = "setPlayMeButton enable: " + enable + ", proj: " + projection360;
    ImageButton imageBtn = (ImageButton) findViewById(R.id.playme);
    ImageButton three60btn = (ImageButton) findViewById(R.id.playme360);

    if( !enable && !projection360 ) {
      imageBtn.setVisibility(View.INVISIBLE);
      three60btn.setVisibility(View.INVISIBLE);
    } else if( projection360 ) {
      three60btn.setVisibility(View.VISIBLE);
      imageBtn.setVisibility(View.INVISIBLE);
    } else {
      three60btn.setVisibility(View.INVISIBLE);
      imageBtn.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Hooks that subclasses override; here slideshow is never allowed and page selection and
   * dragging do nothing extra.
   */
  protected boolean getAllowSlideshow( int pagerCount ) {
    return false;
  }

  protected void pageSelected( int position ) {
  }

  protected void onPageStateDragging() {
  }

  /**
   * Tracks the page being left in lastPage so that, once scrolling stops, the old page loses focus
   * and drops back to low resolution.
   */
  private class PageListener extends ViewPager.SimpleOnPageChangeListener {
    private int lastPage = -1;

    /**
     * Hides both play buttons (stopLogoAnimation brings them back), focuses the new fragment,
     * rebuilds the menu, refreshes title, caption and geo button, starts the logo if the image is
     * still loading and turns crop off.
     */
    private void controlsUpdate() {
      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

      if (imageView != null) {
        ViewImageActivity.this.setPlayMeButton(false, false);
        imageView.setFocused(true);

        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB ) {
          invalidateOptionsMenu();
        }
        addImageInfo(imageView.getMediaItem());

        if( imageView.isLoading() ) {
          startLogoAnimation(_currentPage);
        }

        ViewImageActivity.this.cropEnable(false);

      }
    }

    /**
     * Does nothing before any page has been recorded; afterwards lastPage moves on to the current
     * page.
     */
    private void resetLastPage() {
      if( lastPage == -1 )
        return;

      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment(lastPage);
      if (imageView != null) {
        String msg = "Resetting page: " + lastPage;
        imageView.setFocused(false);
        imageView.switchToLowRes();
      }
      lastPage = _currentPage;
    }

    public void onPageScrolled(int pos, float offset, float offsetPixels) {
      String msg;

      msg = "OnPageScrolled: " + pos + " offset " + offset + ":" + offsetPixels + " curItem: " + _currentPage;
    }

    /**
     * SETTLING records _currentPage as the page being left; at IDLE, if onPageSelected has since
     * changed _currentPage, that page is reset. The block locks the activity, the same monitor as
     * onTouchEvent and setupPrinting.
     */
    public void onPageScrollStateChanged(int state) {
      String msg;

      msg = "OnPageScrollStateChanged: " + state + " curItem: " + _currentPage;
      synchronized (ViewImageActivity.this) {
        if( state == ViewPager.SCROLL_STATE_SETTLING )  {
          lastPage = _currentPage;
        }
        else if ( ( state == ViewPager.SCROLL_STATE_IDLE) && ( _currentPage != lastPage) ) {
          resetLastPage();
        }
        else if( state == ViewPager.SCROLL_STATE_DRAGGING ) {
          ViewImageActivity.this.onPageStateDragging();
        }

        if( isSetChanged ) {
          invalidateOptionsMenu();
          isSetChanged = false;
        }
      }
    }

    /**
     * _currentPage must change before controlsUpdate, which finds its fragment through
     * _currentPage; getAllowSlideshow is given the last index, count - 1.
     */
    public void onPageSelected(int position) {
      String msg;
      int count = _mediaMgr.getCount();

      if( position < count ) {
        BasicMediaItem mi = _mediaMgr.getBasicMediaItem(position);
        msg = "OnPageSelected: " + position + " id " + ((mi != null) ? mi.getId() : -1);
      }
      else {
        msg = "OnPageSelected: " + position;
      }

      ViewImageActivity.this.pageSelected( position );

      // _currentPage is updated first before doing the fragment manipulation stuff
      _currentPage = position;

      controlsUpdate();
      setTitle(_currentPage, _mediaMgr.getCount());

      allowSlideshow = ViewImageActivity.this.getAllowSlideshow(count - 1);
    }
  }

  /**
   * The gesture detector sees the event first; a double tap it handles is consumed before the
   * default handling.
   */
  @Override
  public synchronized boolean onTouchEvent( MotionEvent nativeEvent )
  {
    if( _gestureScanner.onTouchEvent(nativeEvent) )
      return( true );
    return( super.onTouchEvent( nativeEvent ) );
  }

  GestureDetector _gestureScanner;
  class SimpleGestureListener extends GestureDetector.SimpleOnGestureListener {

    /**
     * Double taps go to the current page's fragment; with no fragment yet the tap is reported as
     * unhandled.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
      boolean handled;

      if( imageView == null ) {
        handled = false;
      }
      else {
        handled = imageView.onDoubleTap( e );
      }

      return( handled );
    }
  }

  /**
   * Opens a 360 still image in PhotoSphereViewActivity. A cached original gives a local URI;
   * without a local file, flag bit 2L must be set so a server URL for the original can be built.
   * The "missing" message differs for members and non-members.
   */
  public void play360Photo(MediaItem mediaItem) {
    fi.bralanor.commons.media.MediaItem mi = mediaItem.getMediaItem();

    String msg;
    String missingPath;

    if( SyveRioAndroid.isMember() ) {
      missingPath = getString(R.string.missingPathCloud );
    }
    else {
      missingPath = getString(R.string.missingPath );
    }

    if( mi != null )  {
      msg = "playPano: " + mediaItem.getAttr();
      String origFile = null;
      if( mi.isOriginalCached() )
        origFile = mi.getOriginalFile();

      AndroidFile androidFile = null;
      if( origFile != null ) {
        androidFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, origFile, false);
      }
      else  {
        // When no original path exists and the id is not a file-server id, the item is looked up
        // again by signature and that copy is used if found.
        if( !SyncTools.isFileServerId( mi.getId() ) ) {
          fi.bralanor.commons.media.MediaItem tmp = SyveRioAndroid.getMediaLibrary().getMediaItem( mi.getSignature() );
          if( tmp != null ) {
            mi = tmp;
          }
        }
      }
      Uri uri = null;
      if( androidFile != null )
        uri = androidFile.getUri();
      // origFile is tested first, so androidFile.exists() is only reached when a file was resolved
      // from the path.
      if( (origFile == null) || (!androidFile.exists()) )  {
        if( (mi.getFlags() & 2L) <= 0 ) {
          Toast.makeText( this, missingPath, Toast.LENGTH_SHORT).show();
          return;
        }
        else {
          try {
            String url = SyveRioAndroidUtils.createOriginalUrl(mi.getId(), mi.getSignature());

            if (url == null) {
              Toast.makeText(this, missingPath, Toast.LENGTH_SHORT).show();
              return;
            }
            // The chrome is hidden before the remote URL is used.
            setPreviousNextInfoControls(false);
            uri = Uri.parse(url);
            msg = "uri=" + uri.toString();
          } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
            Toast.makeText(this, missingPath, Toast.LENGTH_SHORT).show();
            return;
          }
        }
      }
      if( uri != null ) {
        Intent i = new Intent(this, PhotoSphereViewActivity.class);
        i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        i.putExtra( "mediaItemId", mi.getId() );
        i.putExtra( "mediaPath", uri.toString() );
        i.putExtra( "sig", mi.getSignature() );
        startActivity(i);
      }
      else {
        Toast.makeText( this, missingPath, Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Plays the item: 360 media of mtype 1 goes to play360Photo; a local original with a video MIME
   * type opens in VideoSphereViewActivity or any ACTION_VIEW player; items with flag 0x20L stream
   * from URLs in their attributes; other items with ids of 2000000000L or more try a local copy
   * found by signature.
   */
  public void playMovie( MediaItem mediaItem )
  {
    fi.bralanor.commons.media.MediaItem mi = mediaItem.getMediaItem();
    String msg = null;
    String missingPath;

    if( SyveRioAndroid.isMember() )
      missingPath = getString(R.string.missingPathCloud );
    else
      missingPath = getString(R.string.missingPath );

    if( mi != null ) {
      msg = "playMovie: " + mediaItem.getAttr();
      String origFile = mi.getOriginalFile();
      AndroidFile androidFile = null;

      if( origFile != null )
        androidFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, origFile, false);
      else {
        if( !SyncTools.isFileServerId( mi.getId() ) ) {
          fi.bralanor.commons.media.MediaItem tmp = SyveRioAndroid.getMediaLibrary().getMediaItem( mi.getSignature() );
          if( tmp != null ) {
            mi = tmp;
          }
        }
      }

      // 360 media flag
      boolean video360 = ( (mediaItem.getFlags() & 0x100L) > 0 );

      if( (video360) &&
        ( mediaItem.getMtype() == 1 ) ) {
        play360Photo(mediaItem);

      } else {
        MediaFileAttributes attrs = null;
        if ( (origFile != null) && androidFile.exists()) {
          String mtype = SyveRioMediaInfo.getMimeTypeFromPath(mi.getName());
          Log.i(TAG, "Video file path=" + origFile + " name: " + androidFile.getName() + " mtype name: " + mi.getName() );
          // The MIME type is taken from the item's name and, failing that, from the file's name;
          // for example an item name ending ".jpg" whose file ends ".mp4" still passes on the
          // second check.
          if( !mtype.contains( "video" ) ) {
            mtype = SyveRioMediaInfo.getMimeTypeFromPath(androidFile.getName() );
            if( !mtype.contains( "video" ) ) {
              Toast.makeText( this, getString( R.string.notAVideoFile), Toast.LENGTH_SHORT).show();
              return;
            }
          }

          if( video360 ) {
            Intent i = new Intent(this, VideoSphereViewActivity.class);
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(androidFile.getUri(), mtype);
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
          }
          else
          {
            Uri uri = androidFile.getUri();

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mtype);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
              startActivity(intent);
              // The MIME type is put into params, but the "Play Movie" event is tracked with null
              // parameters.
              JSONObject params = new JSONObject();
              try {
                params.put("Mimetype", mtype);
              } catch (JSONException jsonError) {
              }
              SyveRioAndroid.mixPanel.track("Play Movie", null);
            } catch( ActivityNotFoundException re ) {

              // No installed activity could handle ACTION_VIEW for this type; the error is tracked
              // and a toast shown.
              JSONObject params = new JSONObject();
              try {
                params.put("error", "No player found" );
              } catch (JSONException jsonError) {
              }
              SyveRioAndroid.mixPanel.track("Play Movie Error", params);
              Toast.makeText(
                  this,
                  this.getApplicationContext().getString(
                      R.string.playerNotFound), Toast.LENGTH_SHORT)
                  .show();
            }
          }
        } else {
          if( ( mediaItem.getFlags() & 0x20L ) > 0  ) {
            try
            {
              if( mediaItem.getAttr() != null ){
                attrs = new MediaFileAttributes( mediaItem.getAttr() );
              }
              String url480Str =   (attrs==null)? null:attrs.getVideoUrl("480");
              String url1080Str =   (attrs==null)? null:attrs.getVideoUrl("1080");
              String urlHls =   (attrs==null)? null:attrs.getVideoUrl("hls");

              // The "480" URL must exist even when an "hls" URL would be used; without it the user
              // sees the missing-path message.
              if (url480Str == null)  {
                Toast.makeText(this, missingPath, Toast.LENGTH_SHORT).show();
                return;
              }
              setPreviousNextInfoControls(false);

              Intent i;
              // 360 video goes to the sphere viewer as video/mp4, plain video to the app's own
              // player with id, signature and URL; both prefer the HLS URL when present.
              if (video360) {
                i = new Intent(this, VideoSphereViewActivity.class);
                i.setAction(Intent.ACTION_VIEW);
                if( urlHls != null )
                  url480Str = urlHls;
                msg = "Using url " + url480Str;
                i.setDataAndType(Uri.parse(url480Str), "video/mp4" );
              }
              else {
                if( urlHls != null )
                  url480Str = urlHls;

                i = new Intent(this, AndroidVideoPlayerActivity.class);
                i.putExtra("id", mediaItem.getId());
                i.putExtra("size", 0L);
                i.putExtra("sig", mediaItem.getSignature());
                msg = "Using url " + url480Str;
                i.putExtra("url", url480Str);
              }

              startActivity(i);
            }  catch( IllegalArgumentException iae ) {
              iae.printStackTrace();
            }
          }
          else {
            // There may be a chance that the file was restored, try to look up the local item
            if( mediaItem.getId() >= 2000000000L ) {
              fi.bralanor.commons.media.MediaItem tmp = SyveRioAndroid.getMediaLibrary().getLocalItem( mediaItem.getSignature() );
              if( tmp != null ) {
                mi = tmp;
                origFile = mi.getOriginalFile();
                if( origFile != null ) {
                  androidFile = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, origFile, false);
                  if( androidFile.exists() ) {
                    String mtype = SyveRioMediaInfo.getMimeTypeFromPath(androidFile.getName());
                    // For non-360 video the intent names no component, so the system picks a
                    // player for the URI and type.
                    Intent intent = video360 ? new Intent(this, VideoSphereViewActivity.class) : new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setDataAndType(androidFile.getUri(), mtype);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                      startActivity(intent);
                    } catch( ActivityNotFoundException re ) {
                      Toast.makeText(this, getString(R.string.playerNotFound), Toast.LENGTH_SHORT).show();
                    }
                    return;
                  }
                }
              }
            }
            Toast.makeText(this, missingPath, Toast.LENGTH_SHORT).show();
          }
        }
      }
    }
  }

  /**
   * Show exif info
   */
  protected void showExifInfo(View v)
  {
    String mediaPath = null;
    ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

    if (imageView != null) {
      final BasicMediaItem bmediaItem   = imageView.getMediaItem();
      if( bmediaItem != null ) {
        fi.bralanor.commons.media.MediaItem mediaItem = bmediaItem.getMediaItem();
        mediaPath = mediaItem.getOriginalFile();

        SyveRioAndroid.mixPanel.track("Show Exif", null);

        String msg = "media type : " + (int) mediaItem.getType();
        boolean isVideo = false;
        if( mediaItem != null ) {
          if( ( (mediaItem.getType() & 0x0f) == 2 ) ||
              ( (mediaItem.getType() & ~0x7fff) > 0 ) ||
              ( (mediaItem.getType() & 4) > 0 ) )
            isVideo = true;
          // Cloud items always use the exif criteria
          if( mediaItem.getId() >= 2000000000L )
            isVideo = false;
        }

        if ( (mediaItem != null) && !isVideo ) {
          String exifLog = "Get exif info for: " + mediaPath;
          ExifInfo exifInfo = null;
          if( mediaPath != null ) {
            // When the file is missing or has no EXIF, the item is reloaded from the library and
            // its attribute string turned into EXIF-style info with its coordinates; any missing
            // step ends without a popup.
            exifInfo = ExifUtils.getExifInfo(mediaPath);
          }
          if( exifInfo == null )  {

            if( (mediaItem = SyveRioAndroid.getMediaLibrary().getMediaItem(mediaItem.getId())) == null )
              return;

            if( mediaItem.getAttr() == null) {
              return;
            }
            MediaFileAttributes attrs;
            try  {
              attrs = new MediaFileAttributes( mediaItem.getAttr() );
            }
            catch( IllegalArgumentException iae ) {
              return;
            }
            MediaFileInfo mfi = new MediaFileInfo();
            mfi.lat = mediaItem.getLatitude();
            mfi.lng = mediaItem.getLongitude();
            exifInfo = attrs.getAsExifInfo( mfi );

            if( exifInfo == null )
              return;
            else
              exifInfo.setMediaName( mediaItem.getName() );
          }

          ExifInfoList exifView = new ExifInfoList( v );
          exifView.setAnimStyle(ExifInfoList.ANIM_GROW_FROM_CENTER);
          exifView.setExifInfo( exifInfo );
          exifView.enableArrow( false );
          exifView.show();
        } else if( mediaItem != null ) {
          if( (mediaPath != null) ) {
            File f = new File( mediaPath );
            if( f.exists() ) {
              ExifInfo exifInfo = new ExifInfo();

              exifInfo.setMediaName( mediaItem.getName() );
              String fileLog = "File name : " + f.getName();
              // The modification time is shifted by the default time zone's offset, so in a zone
              // two hours ahead of UTC 7,200,000 ms are added.
              exifInfo.setDate(f.lastModified() + TimeZone.getDefault().getOffset(f.lastModified()));
              exifInfo.setSize(f.length());

              ExifInfoList exifView = new ExifInfoList(v);
              exifView.setAnimStyle(ExifInfoList.ANIM_GROW_FROM_CENTER);
              exifView.setExifInfo(exifInfo);
              exifView.enableArrow(false);
              exifView.show();
            }
          }
        }
      }
    }
  }

  /**
   * Matches the selected text against the localized menu strings; right rotates 90 degrees, left
   * 270, and the slideshow entry does nothing here.
   */
  protected void processMoreListSelection(CharSequence text, View v, int pos, long id) {
    String selection = (String) text;
    ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

    if (selection.equals(getString(R.string.rotateRight))) {
      JSONObject params = new JSONObject();
      try { params.put("dir", "right"); } catch (JSONException e) {}
      SyveRioAndroid.mixPanel.trackPhotoEdit( "rotate", null, params );
      if (imageView != null) {
        imageView.rotateImage( 90f );
      }
    } else if (selection.equals(getString(R.string.rotateLeft))) {
      JSONObject params = new JSONObject();
      try { params.put("dir", "left"); } catch (JSONException e) {}
      SyveRioAndroid.mixPanel.trackPhotoEdit( "rotate", null, params );

      if (imageView != null) {
        imageView.rotateImage( 270f );
      }
    } else if (selection.equals(getString(R.string.slideShow))) {
    }
  }

  protected ArrayAdapter<CharSequence> getMenuArray() {
    return ArrayAdapter.createFromResource(this, R.array.viewMoreList,
        R.layout.more_item);
  }

  /**
   * The share item's action view is an ImageButton; a tap brings the chrome back, stores the
   * current item's encoded id as the only entry of listOfFileIds and opens the share page with the
   * extra actions from getSpecialActions.
   */
  protected void setupMenuShareAction(Menu menu)  {
    MenuItem mi = menu.findItem(R.id.action_menu_share);

    if( mi != null )
    {
      IconDrawable icon = new IconDrawable(this, Iconify.IconValue.thirdPartyShare )
          .colorRes(this, R.color.white).actionBarSize();

      String iconLog = "share icon: " + icon.getIntrinsicWidth() + "x" + icon.getIntrinsicHeight();
      ImageButton ib = (ImageButton)mi.getActionView();
      if( ib != null ) {
        ib.setImageDrawable( icon );
        ib.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            String msg;
            MediaItem mediaItem;

            setPreviousNextInfoControls(true);
            showSystemUI();

            mediaItem = _mediaMgr.getFullMediaItem(_currentPage);
            msg = "Media current page: " + _currentPage;

            if( mediaItem != null ) {
              listOfFileIds = new ArrayList<>();

              long encid = MimeType.encodeFileId(mediaItem.getId(), (char) mediaItem.providerType);
              listOfFileIds.add( encid );
              ViewImageActivity.this.toSharePage( listOfFileIds, v, SyveRioAndroid.getMediaLibrary(), getSpecialActions() );
            }
          }
        });
      }
    }
    else {
      shareActionProvider = null;
      Log.e(TAG, "shareActionProvider is null");
    }
  }

  protected void setupMenuDetails( Menu menu )
  {
    // Details icon
    MenuItem miDetails = menu.findItem(R.id.action_menu_details);
    if (miDetails != null ) {
      miDetails.setIcon(new IconDrawable(this, Iconify.IconValue.infoIcon)
          .colorRes(this, R.color.white)
          .actionBarSize());
    }
  }

  protected void setupMenuAddAlbum( Menu menu )
  {
    MenuItem mitem = menu.findItem(R.id.action_menu_album);
    if( mitem != null ) {
      mitem.setIcon(new IconDrawable(this, Iconify.IconValue.albumAddIcon)
          .colorRes(this, R.color.white)
          .actionBarSize());
      // Album and tag items are hidden for video sets (type 7).
      if ( isVideoSet ) {
        mitem.setVisible(false);
      }
    }
  }

  protected void setupMenuAddCaption( Menu menu )
  {
    MenuItem mitem = menu.findItem(R.id.action_menu_caption);
    if( mitem != null ) {
      // Caption editing is offered only to logged-in users.
      if( !SyveRioAndroid.isLoggedIn() ) {
        mitem.setVisible( false );
      }
    }
  }

  protected void editCaption(MenuItem item)
  {
    TextView caption       = (TextView)findViewById(R.id.caption);
    SyveRioEditText editCap = (SyveRioEditText)findViewById(R.id.editCap);

    editCap.setText(caption.getText());
    caption.setVisibility(View.INVISIBLE);

    editCap.setVisibility(View.VISIBLE);
    editCap.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editCap.clearFocus();
    editCap.requestFocus();
  }

  protected void setupMenuDelete( Menu menu )
  {
    MenuItem mitemDel = menu.findItem(R.id.action_menu_delete);
    if (mitemDel != null) {
      // With no current set the type defaults to 2; sets of type 2, 3 or 7 show "remove", every
      // other type shows "move to trash".
      int setType = 2;
      if( _mediaSet != null )
        setType = (int) _mediaSet.getType();

      if( (setType != 2) &&
          (setType != 3) && (setType != 7) ) {
        mitemDel.setTitle(R.string.moveToTrash );
        mitemDel.setIcon(new IconDrawable(this, Iconify.IconValue.trashIcon)
            .colorRes(this, R.color.white)
            .actionBarSize());
      }
      else {
        mitemDel.setIcon(new IconDrawable(this, Iconify.IconValue.trashIcon)
            .colorRes(this, R.color.white)
            .actionBarSize());
        mitemDel.setTitle(R.string.remove);
      }
    }
  }

  protected void setupMenuTag(Menu menu)
  {
    // Tag menu item
    MenuItem mitemTag = menu.findItem(R.id.action_menu_label);
    if (mitemTag != null) {
      mitemTag.setIcon(new IconDrawable(this, Iconify.IconValue.tagIcon)
          .colorRes(this, R.color.white)
          .actionBarSize());

      if ( isVideoSet ) {
        mitemTag.setVisible(false);
      }
    }
  }

  /**
   * Edit is offered only when the current page's fragment exists, is not 360, has type 1 and has
   * flag 0x40L clear; before the fragment is created the item is hidden.
   */
  protected void setupMenuEdit( Menu menu ) {
    MenuItem editMenuItem = menu.findItem(R.id.action_menu_edit);

    if (editMenuItem != null && _pagerAdapter != null) {
      ImageViewFragment   imageView   = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

      if( (imageView != null) &&
          ( !imageView.is360Projection() ) &&
          ( imageView.getMediaItem().getMediaItem().getType() == 1 ) &&
          ( ( imageView.getMediaItem().getMediaItem().getFlags() & 0x40L ) == 0 ) ) {
        editMenuItem.setVisible(true);
      } else
        editMenuItem.setVisible(false);
    }
  }

  /**
   * Printing uses the same image checks as edit and adds the language test; a non-English language
   * hides the item whatever the image.
   */
  protected void setupMenuPrint( Menu menu ) {
    MenuItem printMenuItem = menu.findItem(R.id.action_menu_print);

    if (printMenuItem != null && _pagerAdapter != null) {
      // Print is only available when language is English
      String lang = Locale.getDefault().getLanguage();
      if(!lang.equals("en")) {
        printMenuItem.setVisible(false);
      }
      else {
        ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment(_currentPage);

        if ((imageView != null) && (!imageView.is360Projection()) &&
            (imageView.getMediaItem().getMediaItem().getType() == 1) &&
            ((imageView.getMediaItem().getMediaItem().getFlags() & 0x40L) == 0)) {
          printMenuItem.setIcon(new com.joanzapata.iconify.IconDrawable(this, IoniconsIcons.ion_ios_printer_outline)
              .colorRes(R.color.white)
              .actionBarSize());
          printMenuItem.setVisible(true);

        } else {
          printMenuItem.setVisible(false);
        }
      }
    }
  }

  /**
   * Revert needs a registered, unexpired account and a current item of type 1 with flag 0x80L set;
   * every other case hides the item.
   */
  protected void setupMenuRevert( Menu menu ) {
    MenuItem revertMenuItem = menu.findItem(R.id.action_menu_revert);
    if( revertMenuItem != null )  {
      if( !SyveRioAndroid.unregistered && !SyveRioAndroid.isExpired()
          && ( _pagerAdapter != null ) )  {
        ImageViewFragment   imageView   = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
        if( imageView != null ) {
          fi.bralanor.commons.media.MediaItem item = imageView.getMediaItem().getMediaItem();
          if( (item.getType() == 1) &&
            ( (item.getFlags() & 0x80L) > 0 ) ){
            revertMenuItem.setVisible(true);

          }
          else
            revertMenuItem.setVisible(false);
        }
        else
          revertMenuItem.setVisible(false);
      }
      else
        revertMenuItem.setVisible(false);
    }
  }

  /**
   * Inflates the detail menu and runs each setup step on it; the flag set here is reset by
   * onPrepareOptionsMenu.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    isOnCreateOptionCalled = true;

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.action_detail_menu, menu);
    setupMenuShareAction(menu);
    setupMenuDetails(menu);
    setupMenuAddAlbum(menu);
    setupMenuDelete(menu);
    setupMenuTag(menu);
    setupMenuEdit(menu);
    setupMenuRevert(menu);
    setupMenuAddCaption(menu);
    setupMenuPrint(menu);
    return true;
  }

  /**
   * Every selection first brings the chrome back and cancels the fade timer, so the chrome stays
   * up after a menu action. Caption and details return false, reporting the item as not consumed.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = true;

    setPreviousNextInfoControls(true);
    showSystemUI();

    _menuOffTimer.removeCallbacks(menuTimerTask);

    long id = item.getItemId();
    // Delete looks the set up again by eventId, so it acts on whatever set is shown now.
    if (R.id.action_menu_delete == id ) {
      Log.i( TAG, "delete" );
      MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();
      MediaSet mediaSet = eflib.getMediaSet(eventId);
      if( mediaSet != null )
        deleteMediaItem(mediaSet);
    }
    else if (R.id.action_menu_caption == id ) {
      editCaption(item);
      handled = false;
    }
    else if (android.R.id.home == id) {
      onBackPressed();
    }
    else if (R.id.action_menu_label == id ) {
      tagDialogView = new  TagDialogView( this, "photo" );
      BasicMediaItem mediaItem = _mediaMgr.getBasicMediaItem( _currentPage );
      if( mediaItem == null )
      {
        Log.e(TAG, "Media item not found" );
      } else {
        tagDialogView.handleDialog(mediaItem);
        String msg = "current page from label : " + _currentPage;
        SyveRioAndroid.mixPanel.trackTagItems( "from photo", null, null );
      }
    } else if( R.id.action_menu_album == id ) {

      BasicMediaItem mediaItem = _mediaMgr.getBasicMediaItem( _currentPage );
      if (mediaItem == null) {
        Log.e(TAG, "Media item not found");
      } else {
        TLongList tl = new TLongArrayList();
        tl.add(mediaItem.getId());
        albumDialogView = new AlbumDialogView(this);
        albumDialogView.setFrom("push from photo");
        albumDialogView.handleDialogMultipleItems(tl);
        albumDialogView.setCancelable(true);
        String msg = "media Id to add to album : " + mediaItem.getId();
      }
    } else if (R.id.action_menu_details == id ) {
      _menuOffTimer.removeCallbacks(menuTimerTask);
      initialDetailsViewSetup( "Menu" );
      handled = false;
    } else if( R.id.action_menu_revert == id ) {
      revertToOriginal();
    } else if( R.id.action_menu_print == id ) {
      setupPrinting(this);
      gotoPrinting(this);
    } else if( R.id.action_menu_edit == id ) {
      // Edit needs a cached alternate or thumbnail image; the result comes back under request code
      // 88, handled in onActivityResult.
      BasicMediaItem mediaItem = _mediaMgr.getBasicMediaItem( _currentPage );
      if( (mediaItem == null) ) {
        Log.e(TAG, "Media item not found");
      } else if( mediaItem.getMediaItem().isAltCached() ||  (mediaItem.getMediaItem().isThumbnailCached()) ) {
        Intent i = new Intent(this, EditViewActivity.class);
        i.putExtra("id", mediaItem.getId());
        i.putExtra( "origPath", mediaItem.getMediaItem().getOriginalFile() );
        i.putExtra( "lowResPath", mediaItem.getMediaItem().getAltFile() );
        startActivityForResult( i, 88 );
      } else {
        Log.e(TAG, "Alt res not found" );
      }
    } else {
      handled = super.onOptionsItemSelected(item);
    }

    return( handled );
  }

  /**
   * Queues a persistent job with priority 100 that stitches the current item's file; it needs the
   * original on the device.
   */
  protected void stitchVideo() {
    MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );

    if( ! mediaItem.getMediaItem().isOriginalCached() ) {
      Toast.makeText(getApplicationContext(),"Original not present, cannot convert", Toast.LENGTH_LONG).show();
      return;
    }

    ThetaStitcherJob job = new ThetaStitcherJob( new com.birbit.android.jobqueue.Params(100).persist(),
        getApplicationContext(), mediaItem.getPath() );
    SyveRioAndroid.getJobManager().addJob( job );
    Toast.makeText(getApplicationContext(),getString( R.string.queuedStitching ), Toast.LENGTH_LONG ).show();
  }

  /**
   * Returns false, so the menu is not shown, until the current page's fragment exists; if the
   * details panel is open, its content is rebuilt shortly after.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    boolean prepared = false;
    super.onPrepareOptionsMenu(menu);
    isOnCreateOptionCalled = false;
    if( _pagerAdapter != null ) {
      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

      if( imageView == null ) {
        Log.i(TAG, "onPrepareOptionsMenu: no image fragment yet" );
      } else {
        FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView);
        if( (detailsView != null ) && detailsView.isShown() )
        {
          refreshDetailsView();
        }
        prepared = true;
      }
    } else {
      Log.i(TAG, "onPrepareOptionsMenu: no pager adapter yet" );
    }
    return(prepared);
  }

  /**
   * Rebuilds the details panel 50 ms later, after the current menu pass.
   */
  private void refreshDetailsView() {
    handler = new Handler();
    Runnable r = new Runnable() {
      @Override
      public void run() {
        detailsViewON( "Skip" );
      }
    };
    handler.postDelayed(r, 50);
  }

  /**
   * Determine if "_mediaItem" has geo tags
   */
  public boolean hasGeo(MediaItem _mediaItem) {
    boolean result = false;

    if (_mediaItem != null) {
      Double latitude = _mediaItem.getLatitude();
      if (latitude != null) {
        if( latitude == 0 )
          return( result );
        Double longitude = _mediaItem.getLongitude();
        if (longitude != null ) {
          if( longitude == 0 )
            return( result );
          result = true;
        }
      }
    }
    return result;
  }

  /**
   * Re-arms the fade timer with the given delay.
   */
  private void setMenuVisibility(int state, int fade) {
    _menuOffTimer.removeCallbacks(menuTimerTask);
    _menuOffTimer.postDelayed(menuTimerTask, fade);
  }

  protected List<View> getChrome() {
    return new ArrayList<>();
  }

  /**
   * Restarts the full TOOLBAR_FADE_TIME countdown.
   */
  private void resetControlsTimeout() {
    _menuOffTimer.removeCallbacks(menuTimerTask);
    _menuOffTimer.postDelayed(menuTimerTask, TOOLBAR_FADE_TIME);
  }

  /**
   * Cancels the fade and shows the chrome without re-arming the timer.
   */
  private void resetToShowControls() {
    _menuOffTimer.removeCallbacks(menuTimerTask);

    setPreviousNextInfoControls( true );
    showSystemUI();
  }

  @Override
  public void notifyMultiselectModeChange(boolean multiselectMode) {
  }


  /**
   * Comes from the current fragment, so it is null before that page's fragment has been created.
   */
  private MediaItem getMediaItem()
  {
    MediaItem mediaItem = null;
    ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

    if (imageView != null) {
      mediaItem = imageView.getMediaItem();
    }

    return( mediaItem );
  }

  protected void addGeoInfo()
  {
    MediaItem mediaItem = getMediaItem();
    if( mediaItem != null )
    {
      addGeoInfo( mediaItem );
    }
  }

  /**
   * Builds a share intent for the current item alone; an encoded id below 2000000000L leaves
   * showAdhocShare false, so 1999999999 gives false and 2000000000 gives true.
   */
  public Intent createShareIntent() {
    String msg;
    MediaItem mediaItem;
    Intent intent;

    intent = null;
    if ( _mediaMgr == null ) {
      Log.e(TAG, "_mediaMgr is NULL !!");
    } else {
      mediaItem = _mediaMgr.getFullMediaItem(_currentPage);
      msg = "Media current page: " + _currentPage;

      if (mediaItem != null) {
        listOfFileIds = new ArrayList<Long>();
        long encid = MimeType.encodeFileId(mediaItem.getId(), (char) mediaItem.providerType);

        if (encid < 2000000000L) {
          showAdhocShare = false;
        } else {
          showAdhocShare = true;
        }
        listOfFileIds.add(encid);
        intent = SyveRioAndroidUtils.getShareIntent(SyveRioAndroid.getMediaLibrary(), listOfFileIds);
      } else
        Log.e(TAG, "Unable to get media item, curpage: " + _currentPage);
      }

    return( intent );
  }

  /**
   * Showing is posted so it runs after the focus change; hiding first removes any pending show so
   * the keyboard cannot reopen afterwards.
   */
  private void setImeVisibility(boolean visible) {
    SyveRioEditText editbox =(SyveRioEditText) findViewById(R.id.editCap);
    if (visible) {
      imeHandler.post(mShowImeRunnable);
    } else {
      imeHandler.removeCallbacks(mShowImeRunnable);
      InputMethodManager imm = (InputMethodManager)getApplicationContext().getSystemService(Context.INPUT_METHOD_SERVICE);
      if (imm != null) {
        imm.hideSoftInputFromWindow(((ViewGroup)editbox.getParent()).getWindowToken(), 0);
      }
    }
  }

  /**
   * Fills the caption and wires its editing. The caption is visible only while the action bar
   * shows and the details panel is hidden. Tapping a non-empty caption switches to the edit box
   * unless the image is being dragged. The listeners are replaced on every call, so an edit
   * applies to the item most recently passed in.
   */
  protected void setCaption(final MediaItem mediaItem)
  {
    final TextView caption  = (TextView)findViewById(R.id.caption);
    final SyveRioEditText editCap = (SyveRioEditText)findViewById(R.id.editCap);

    String desc = mediaItem.getDescription();
    if (desc != null) {
      caption.setText(desc);
      caption.setVisibility(View.VISIBLE);
    } else {
      caption.setText("");
    }

    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView );
    ActionBar abar = getActionBar();
    if( ( abar != null ) && abar.isShowing() && !detailsView.isShown() ){
      caption.setVisibility(View.VISIBLE);
    }
    else {
      caption.setVisibility(View.INVISIBLE);
    }

    if (desc != null && desc.length() > 0) {
      caption.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
          ImageViewFragment   imageView   = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
          if( imageView != null )  {
            ImageTouchController tc = imageView.getTouchController();
            if( ( tc != null ) && !tc.isDrag() ) {
              caption.setVisibility(View.INVISIBLE);
              editCap.setText(caption.getText());

              editCap.setVisibility(View.VISIBLE);
              editCap.setImeOptions(EditorInfo.IME_ACTION_DONE);

              editCap.clearFocus();
              editCap.requestFocus();
            }
          }
        }
      });
    }

    editCap.setImeOptions(EditorInfo.IME_ACTION_DONE);
    editCap.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(final TextView v, int actionId, KeyEvent event) {
        boolean consumed = false;

        String log = "editorAction: " + actionId + ", event: "
            + ((event != null) ? event.getAction() : -1);

        // If the event is a key-down event on the "enter" button
        if ((event == null || event.getAction() == KeyEvent.ACTION_DOWN) && (actionId == EditorInfo.IME_NULL
            || actionId == EditorInfo.IME_ACTION_SEARCH
            || actionId == EditorInfo.IME_ACTION_DONE
            || actionId == EditorInfo.IME_ACTION_NEXT
            || actionId == EditorInfo.IME_ACTION_GO
            || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {

          String newName = editCap.getText().toString();
          if (!newName.equals(caption.getText().toString())) {
            CaptionUpdateTask cut = new CaptionUpdateTask();
            cut.caption = newName;
            cut.mediaItem = mediaItem;

            getFragmentManager();
            // The logo spins until CaptionUpdateTask's result reaches stopLogoAnimation.
            startLogoAnimation( _currentPage );
            cut.start();
          }
          editCap.setVisibility(View.INVISIBLE);
          editCap.clearFocus();

          caption.setVisibility(View.VISIBLE);
          setImeVisibility(false);
          consumed = true;
        }

        return (consumed);
      }
    });

    // Focus drives the keyboard: gaining focus shows it, losing focus hides it.
    editCap.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View v, boolean hasFocus) {
        String msg = "onFocusChange: " + hasFocus;
        setImeVisibility(hasFocus);
      }
    });
  }

  /**
   * The geo button appears only while the action bar shows, the item has coordinates and the
   * details panel is hidden; a tap tracks the event and opens the map.
   */
  protected void addGeoInfo( MediaItem mediaItem )
  {
    // Geo tagging
    ImageButton imageGeo = (ImageButton)findViewById(R.id.geoBtn);

    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView);
    ActionBar ab = getActionBar();

    if( ( ab != null ) && ab.isShowing() && hasGeo(mediaItem)  && !detailsView.isShown() )
      imageGeo.setVisibility(View.VISIBLE);
    else
      imageGeo.setVisibility(View.INVISIBLE);

    String geoLog = "geo tags : " + mediaItem.getLatitude() + " " + mediaItem.getLongitude();
    imageGeo.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        SyveRioAndroid.mixPanel.track( "Nav Map", null );
        onMapsClicked();
      }
    });
  }

  /**
   * Sets up the per-image labels, geo button and caption.
   */
  protected void addImageInfo(MediaItem mediaItem) {
    if( mediaItem != null  ) {
      TextView imageTitle     = (TextView)   findViewById(R.id.imageTitle);
      findViewById(R.id.imageDateTaken);

      isFavorite = mediaItem.isFavorite();
      fi.bralanor.commons.media.MediaItem item = mediaItem.getMediaItem();
      if( item.getName() != null )
        imageTitle.setText(item.getName());

      Calendar cal = Calendar.getInstance();
      cal.setTimeZone(TimeZone.getTimeZone("GMT"));
      cal.setTimeInMillis(item.getDateTimeTaken() * 1000L);
      setTitle(_currentPage, _mediaMgr.getCount());

      addGeoInfo( mediaItem );
      setCaption( mediaItem );

      int mtype = mediaItem.getMtype();
      if( ((short)(mtype & 0x7fff)) == 2 ) {
        String attr = mediaItem.getAttr();
        if (attr != null) {
          try {
            MediaFileAttributes attrs = new MediaFileAttributes(mediaItem.getAttr());
            if (attrs.getCamera().contains("Ricoh Theta")) {
              showStitchMenu = true;
            }
          } catch (IllegalArgumentException iae) {
            showStitchMenu = false;
          }
        }
        else {
          showStitchMenu = false;
        }
      }
      else {
        showStitchMenu = false;
      }
    }
  }

  /**
   * Prefers the GPS tag in the cached original and falls back to the stored coordinates. The map
   * opens unless both are zero, so (0, 12.5) opens here although hasGeo says no location.
   */
  protected void onMapsClicked() {
    ImageViewFragment   imageView   = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
    if( imageView != null ) {
      _menuOffTimer.removeCallbacks(menuTimerTask);
      MediaItem mediaItem = imageView.getMediaItem();
      fi.bralanor.commons.media.MediaItem item = mediaItem.getMediaItem();
      double lat, lng;
      GeoTag geotag = null;

      // If we have it look it up in the original
      if (item.isOriginalCached())
        geotag = ExifUtils.getGeoLocation(item.getOriginalFile());
      if (geotag != null) {
        lat = geotag.lat;
        lng = geotag.lng;
      } else {
        lat = mediaItem.getLatitude();
        lng = mediaItem.getLongitude();
      }

      if (lat != 0 || lng != 0)
        SyveRioAndroidUtils.openMaps( this, lat, lng, item.getName() );
    }
  }

  /**
   * Delete the current media item from the current set, and flag that we are showing a new image
   */
  private void deleteMediaItem(MediaSet mediaSet)  {
    boolean wasDeleted = isDeleted;
    isDeleted = true;

    MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );
    if( mediaItem == null ) {
      Log.e(TAG, "deleteMediaItem: not found for page : " + _currentPage + " in set " + mediaSet.getName() );
    }
    else {
      try {
        mediaSet.removeItem(mediaItem.getMediaItem());
        NotifyAdapterRunnable runnable = new NotifyAdapterRunnable();
        runOnUiThread(runnable);
        lastUpdateSetID = mediaSet.getId();

        // The current page will now be pointed at the next image
        int imageCount = _mediaMgr.getCount();
        if (imageCount == 0)  {
          // Nothing left to show
        } else  {
          // Change to the current page, it will now point at the new image, and update the title to show
          // how many images are left in the set
          _viewPager.setCurrentItem(_currentPage);
          setTitle(_currentPage, imageCount);
        }

        String message = SyveRioAndroidUtils.getDeleteString( (int)mediaSet.getType() , mediaSet.getName(), 1 );
        Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
        SyveRioAndroid.mixPanel.trackTrashItems( "from photo", null, null );

      } catch (ModelException e) {
        e.printStackTrace();
        isDeleted = wasDeleted;
        Toast.makeText(getApplicationContext(), "Unable to remove item", Toast.LENGTH_SHORT).show();
      }
    }
  }

  /**
   * Always returns RESULT_OK with eventPosition; "setId" is added only after a delete, edit or
   * revert.
   */
  @Override
  public void finish() {
    Intent data = new Intent();

    Log.i(TAG, "deleted :" + isDeleted );
    data.putExtra( "eventPosition", eventPosition );
    if( isDeleted || editFlag  ) {
      data.putExtra( "setId", lastUpdateSetID );
    }
    setResult( Activity.RESULT_OK, data );
    super.finish();
  }

  @Override
  public void onSyncNotifyFileDeleted(long fileId, String sig) {
    String msg = "*onSyncNotifyFileDeleted() fileId:" + fileId;
  }

  @Override
  public void onSyncNotifySetDeleted(long setId, String sig) {

    String msg = "*onSyncNotifySetDeleted() fileId:" + setId;

    // Only after a delete: the adapter refresh is posted, and if the manager reports no items the
    // activity closes.
    if( isDeleted  )  {
      // Our count will now be wrong, update the set and leave if nothing is left
      NotifyAdapterRunnable runnable = new NotifyAdapterRunnable();
      runOnUiThread(runnable);
      int imageCount = _mediaMgr.getCount();
      if (imageCount == 0) {
        finish();
      }
    }
  }

  @Override
  public void onSyncNotifySetUpdated(long setId, String sig) {
    String msg = "*onSyncNotifySetUpdated() setId:" + setId;

    boolean doRefresh = true;
    // Refreshes are skipped while the tag dialog is visible or after a delete.
    if( (tagDialogView != null ) && tagDialogView.isVisible()  ) {
      // Tag and album stuff updates right away
      doRefresh = false;
    }
    if( isDeleted ) {
      doRefresh = false;
    }

    if (doRefresh) {
      NotifyAdapterRunnable runnable = new NotifyAdapterRunnable();
      runOnUiThread(runnable);
    }
  }


  @Override
  public void onSyncNotifyNewFiles(List<FileSet> files) {
    String msg = "*onSyncNotifyNewFiles() #fileSet=" + files.size();
  }

  @Override
  public void onSyncNotifyFileUpdated(long fileId, String sig) {
    String msg = "*onSyncNotifyFileUpdated() fileId:" + fileId;

    // A matching file update ends RevertTask's wait by clearing editFileId.
    if( (editFileId != null ) && (fileId == editFileId ) )
      editFileId = null;
    NotifyAdapterRunnable notifyRun = new NotifyAdapterRunnable();
    runOnUiThread(notifyRun);

    // Posted after the refresh, so the high-resolution check runs against the refreshed pages.
    ImageViewRunnable runnable = new ImageViewRunnable( fileId );
    runOnUiThread(runnable);
  }

  /**
   * Runs on the UI thread: forces the manager to reload, updates the adapter, then refreshes the
   * overlay for the item at the current index.
   */
  class NotifyAdapterRunnable implements Runnable {

    @Override
    public void run() {
      refreshIfNeededInUI();
      MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );
      if( mediaItem != null ) {
        addImageInfo( mediaItem );
      }
    }
  }

  /**
   * Loads the high-resolution image only if the current fragment shows this file at its "lowRes"
   * tag; an IllegalStateException from a fragment in a bad state is printed and ignored.
   */
  class ImageViewRunnable implements Runnable {
    private long mFileId;

    public ImageViewRunnable( long fileId ) {
      mFileId = fileId;
    }

    @Override
    public void run() {
      ImageViewFragment imageViewFragment = (ImageViewFragment)_pagerAdapter.getFragment( _currentPage );
      if( (imageViewFragment != null) && ( !imageViewFragment.isDetached() ) ) {
        String msg = " Image res shown in single view : " + imageViewFragment.getImageTag();
        try {
          if ((imageViewFragment.getImageTag() != null) &&
              (imageViewFragment.getMediaItem().getId() == mFileId) &&
              (imageViewFragment.getImageTag().contentEquals("lowRes")))
            imageViewFragment.loadHires(0);
        } catch (IllegalStateException ise) {
          ise.printStackTrace();
        }
      }
    }
  }


  /**
   * Marks the manager dirty before refreshing so the list is always read again, then lets the
   * pager recount.
   */
  private void refreshIfNeededInUI() {
    // Need to do this on every notify as media items change
    _mediaMgr.setDirty();
    _mediaMgr.refresh();
    if( _pagerAdapter != null ) {
      _pagerAdapter.notifyDataSetChanged();
    }
  }

  public void onSwipeOutAtEnd() {
  }

  /**
   * Thin wrappers around MediaLibrary lookups that subclasses can override to change how
   * neighbouring sets are found.
   */
  protected MediaSet getNextMediaSetForSet( MediaLibrary mediaLib, long setId, long filterSetId, long date, int setType ) {
    return mediaLib.getNextMediaSetForSet( setId, filterSetId, date, setType );
  }

  protected MediaSet getPrevMediaSetForSet( MediaLibrary mediaLib, long setId, long filterSetId, long date, int setType ) {
    return mediaLib.getPrevMediaSetForSet( setId, filterSetId, date, setType );
  }

  protected MediaSet getNextMediaSet( MediaLibrary mediaLib, long date, int setType, String[] filterColumn, String[] filterParam ) {
    return mediaLib.getNextMediaSet( date, setType, filterColumn, filterParam );
  }

  protected MediaSet getNextMediaSet( MediaLibrary mediaLib, long setId, long date, int setType ) {
    return mediaLib.getNextMediaSet( Long.valueOf( setId ), date, setType );
  }

  protected MediaSet getPrevMediaSet( MediaLibrary mediaLib, long date, int setType, String[] filterColumn, String[] filterParam ) {
    return mediaLib.getPrevMediaSet( date, setType, filterColumn, filterParam );
  }

  protected MediaSet getPrevMediaSet( MediaLibrary mediaLib, long setId, long date, int setType ) {
    return mediaLib.getPrevMediaSet( Long.valueOf( setId ), date, setType );
  }

  /**
   * Find the set before this one in the parent event list
   */
  protected MediaSet getNextSet( MediaSet set ) {
    MediaSet result = null;
    EventItem curItem = new EventItem( set );
    List<EventItem> theList = parentEventList;

    if( theList != null ) {
      EventItem.EventCompare ec = HomeEventModel.getEventComparator( parentListType, filterSetId );
      int index = Collections.binarySearch( theList, curItem, ec );
      if( index >= 0 ) {
        int count = theList.size();
        if( index != 0 ) {
          EventItem ei = theList.get( index - 1 );
          if( (ei == null) || (ei.getDataType() == EventItem.DataItemType.SetDataType) ) {
            result = ei.getMediaSet();
          }
        }
      }
    }
    return( result );
  }

  /**
   * Find the set after this one in the parent event list
   */
  public MediaSet getPrevSet( MediaSet set ) {
    MediaSet result = null;
    EventItem curItem = new EventItem( set );
    List<EventItem> theList = parentEventList;

    if( theList != null ) {
      EventItem.EventCompare ec = HomeEventModel.getEventComparator( parentListType, filterSetId );
      int index = Collections.binarySearch( theList, curItem, ec );
      if( index >= 0 ) {
        int count = theList.size();
        if( ((index != 0) || (count > 1)) && (index < count - 1) ) {
          EventItem ei = theList.get( index + 1 );
          if( ((ei == null) || (ei.getDataType() == EventItem.DataItemType.SetDataType)) && (ei != null) ) {
            result = ei.getMediaSet();
          }
        }
      }
    }
    return( result );
  }

  /**
   * Only in full-screen mode and while not paused: the manager is refreshed and a background task
   * jumps the pager to the newest item.
   */
  @Override
  public void onReceiverServiceAltImageComplete(RxUploadInfo rxInfo) {
    super.onReceiverServiceAltImageComplete(rxInfo);
    if (SyveRioAndroid.fullScreenMode && !activityPaused) {
      updateMediaSet();
      TradeShowTask task = new TradeShowTask();
      task.setUploadInfo(rxInfo);
      task.start();
    }
  }

  /**
   * Page transform in which pages leaving to the left slide normally while the page on the right
   * fades and shrinks in place. At position 0.5 the alpha is 0.5, the scale is 0.75 + 0.25 * 0.5 =
   * 0.875 and the shift is minus half the page width.
   */
  public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) {
      int pageWidth = view.getWidth();

      if (position < -1) { // [-Infinity,-1)
        // This page is way off-screen to the left.
        view.setAlpha(0);

      } else if (position <= 0) { // [-1,0]
        // Use the default slide transition when moving to the left page
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setScaleX(1);
        view.setScaleY(1);

      } else if (position <= 1) { // (0,1]
        // Fade the page out.
        view.setAlpha(1 - position);

        // Counteract the default slide transition
        view.setTranslationX(pageWidth * -position);

        // Scale the page down (between MIN_SCALE and 1)
        float scaleFactor = MIN_SCALE
            + (1 - MIN_SCALE) * (1 - Math.abs(position));
        view.setScaleX(scaleFactor);
        view.setScaleY(scaleFactor);

      } else { // (1,+Infinity]
        // This page is way off-screen to the right.
        view.setAlpha(0);
      }
    }
  }

  /**
   * Thread used like an AsyncTask: doInBackground runs on this thread, onPostExecute is posted to
   * the UI thread only when an item was found.
   */
  class TradeShowTask extends Thread
  {
    private RxUploadInfo rxUploadInfo;

    public void setUploadInfo( RxUploadInfo info ) {
      rxUploadInfo = info;
    }

    /**
     * Takes the last item of the manager as the newest one; returns null when the manager is
     * missing or the activity is paused.
     */
    protected MediaItem doInBackground() {
      MediaItem mediaItem;

      if ( _mediaMgr != null ) {
        Log.i(TAG, "New mediaMgr count: " + _mediaMgr.getCount());

        MimeType mtype = new MimeType();

        if (rxUploadInfo.getMediaType() != 1) {
          mtype.type = 2;
        } else {
          mtype.type = 1;
        }

        if (activityPaused) {
          mediaItem = null;
        } else {
          mediaItem = _mediaMgr.getFullMediaItem(_mediaMgr.getCount() - 1);
          if (mediaItem == null) {
            Log.e(TAG,
                "onReceiveServiceFinishUpload: Unable to get media item");
            mediaItem = null;
          } else {
            Log.i(TAG,
                "Show newly received image: "
                    + mediaItem.getMediaItem().getOriginalFile());
          }
        }
      } else  {
        mediaItem = null;
      }
      return (mediaItem);
    }

    /**
     * Paused state is checked again because it may change between the background lookup and this
     * UI-thread step.
     */
    protected void onPostExecute(MediaItem mediaItem) {
      if ((mediaItem != null) && (!activityPaused)) {
        _viewPager.showItem(_currentPage, _mediaMgr.getCount() - 1);
      }
    }

    @Override
    public void run() {
      final MediaItem mediaItem = doInBackground();

      if( mediaItem != null ) {
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
            onPostExecute( mediaItem );
          }
        });
      }
    }
  }

  /**
   * Sends the new caption for mediaItem on its own thread and reports back on the UI thread; both
   * public fields must be set before start.
   */
  class CaptionUpdateTask extends Thread
  {
    public MediaItem mediaItem;
    public String caption;

    protected boolean doInBackground() {
      boolean success = true;
      SyveRioAndroid app = (SyveRioAndroid) SyveRioAndroid.mContext;
      IFilesService filesService = app.getApiService().getFilesService();

      ISyveRioApiResponse response = filesService.updateDescription(mediaItem.getId(), caption);

      if (response.hasError()) {
        int errno = response.getError().getErrorCode();
        // Only error codes outside the 400s, and 403, count as failure; 403 also marks the account
        // expired. So 500 and 403 fail, while 404 is treated as success and the caption is set
        // locally.
        if (((errno / 100) != 4) || (errno == 403) ) {
          if( errno == 403 )
            app.accountExpired();
          success = false;
        }
      } else {
        String msg = "File attribute update: " + mediaItem.getId() + " caption: " + caption;
        // After a successful update a sync is started and the thread waits 2 seconds.
        SyveRioAndroid.doPushPull( 1 );

        // The update may take a few seconds to percolate through the system, wait a bit
        try {
          Thread.sleep(2000);
        } catch (InterruptedException ex) {
        }
      }

      return (success);
    }

    /**
     * Runs on the UI thread. Failure puts back the stored description and says whether the server
     * is unreachable or the update failed; success writes the caption into the item itself. The
     * logo stops either way.
     */
    protected void onPostExecute(boolean success) {
      TextView capView = (TextView)findViewById(R.id.caption);

      if (!success) {
        capView.setText(mediaItem.getDescription());

        String statMsg;
        if( !ConnectivityTask.isServerAccessible() ) {
          statMsg = getApplicationContext().getString( R.string.offline );
        } else {
          statMsg = getApplicationContext().getString( R.string.captionUpdateFailed );
        }
        Toast.makeText(ViewImageActivity.this, statMsg, Toast.LENGTH_LONG).show();
      } else {
        // We do not refresh the medialibrary at all here, so we need to
        // update the caption ourselves
        mediaItem.setDescription(caption);
        capView.setText(mediaItem.getDescription());
      }
      stopLogoAnimation();
    }

    @Override
    public void run() {
      final boolean success = doInBackground();

      runOnUiThread(new Runnable() {
        @Override
        public void run() {
          onPostExecute( success );
        }
      });
    }
  }

  /**
   * Hook called with false on each page change; empty here.
   */
  public void cropEnable(boolean enable) {
  }

  /**
   * Fades the details panel out, recenters the fragments, and brings the geo button and caption
   * back if the action bar is showing.
   */
  public void closeDetailsView() {
    // Just for timing purposes...
    JSONObject params = new JSONObject();
    try  {
      params.put( "Timestamp", System.currentTimeMillis()/1000L );
    } catch (JSONException onError) {}
    SyveRioAndroid.mixPanel.track( "Close Details", params );

    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView);
    Animation animationFadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);

    detailsView.startAnimation(animationFadeOut);
    detailsView.setVisibility(View.GONE);

    refreshImageFragmentView();
    _detailViewState = false;

    MediaItem mediaItem = getMediaItem();

    if (mediaItem != null) {
      ImageButton imageGeo = (ImageButton) findViewById(R.id.geoBtn);
      TextView caption     = (TextView)findViewById( R.id.caption );

      if (getActionBar().isShowing()) {
        if( hasGeo( mediaItem ) )
          imageGeo.setVisibility(View.VISIBLE);
        caption.setVisibility(View.VISIBLE);
      }
    }
  }

  public boolean isDetailsViewShown() {
    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView);
    boolean isShown;

    isShown = detailsView.isShown();

    return( isShown );
  }

  @Override
  public boolean onMenuOpened( int featureId, Menu menu ) {
    String msg = "onMenuOpened: " + featureId;

    // Opening the action bar menu shows the chrome and system bars again.
    if(  (featureId == Window.FEATURE_ACTION_BAR) || (featureId == Window.FEATURE_ACTION_BAR_OVERLAY) ) {
      // The system ui can get messed up
      setPreviousNextInfoControls( true );
      showSystemUI();
    }
    return( super.onMenuOpened( featureId, menu ) );
  }

  /**
   * Up opens the details panel only if it is hidden; down closes it only if it is shown.
   */
  public void swipeUp()
  {
    if( !isDetailsViewShown() ) {
      initialDetailsViewSetup("Swipe");
    }
  }

  public void swipeDown()
  {
    if( isDetailsViewShown() ) {
      closeDetailsView();
    }
  }

  /**
   * Back, the arrow keys and center are mapped to viewer actions (center plays the current item);
   * false is returned for every key.
   */
  @Override
  public boolean onKeyDown( int keyCode, KeyEvent event )
  {
    String msg = "onKeyDown " + keyCode + " event " + event.toString();
    switch (keyCode) {
      case KeyEvent.KEYCODE_BACK:
        onBackPressed();
        break;
      case KeyEvent.KEYCODE_DPAD_UP:
        swipeUp();
        break;
      case KeyEvent.KEYCODE_DPAD_DOWN:
        swipeDown();
        break;
      case KeyEvent.KEYCODE_DPAD_LEFT:
        if( _viewPager != null )
          _viewPager.arrowScroll( View.FOCUS_LEFT );
        break;
      case KeyEvent.KEYCODE_DPAD_RIGHT:
        if( _viewPager != null )
          _viewPager.arrowScroll( View.FOCUS_RIGHT );
        break;
      case KeyEvent.KEYCODE_DPAD_CENTER:
        if( _pagerAdapter != null ) {
          ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );
          if( imageView != null ) {
            MediaItem mediaItem = imageView.getMediaItem();
            playMovie(mediaItem);
          }
        }
        break;
      default:
        break;
    }
    return( false );
  }

  @Override
  public void onPanelClosed( int featureId, Menu menu ) {
    String msg = "onPanelClosed: " + featureId;
  }

  /**
   * Toggles the details panel: if hidden, chrome goes away and the panel fades in and fills; if
   * shown, it closes.
   */
  public void initialDetailsViewSetup( String from )  {
    FrameLayout detailsView = (FrameLayout) findViewById(R.id.detailsView );
    if( !detailsView .isShown() )
    {
      setPreviousNextInfoControls(false);
      hideSystemUI();

      Animation animationFadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);

      detailsView.startAnimation(animationFadeIn);
      detailsView.setVisibility(View.VISIBLE);
      refreshImageFragmentView();
      detailsViewON( from );
    } else {
      closeDetailsView();
    }
  }

  /**
   * Clears and refills the details table. Items with type bits above 0x7fff and ids below
   * 2000000000L show only file name, date and size. Other items try, in order, the library
   * attributes, metadata extraction, the file's EXIF and plain file data; a "from" of "Skip" sends
   * no analytics.
   */
  private void detailsViewON( String from )  {
    String mediaPath;
    ExifInfo exifInfo;

    _detailViewState = true;
    TableLayout mTrack = (TableLayout) findViewById(R.id.tracks);
    mTrack.removeAllViews();
    exifInfo = new ExifInfo();

    ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

    if (imageView != null) {
      final BasicMediaItem bmediaItem   = imageView.getMediaItem();
      if( bmediaItem != null ) {

        fi.bralanor.commons.media.MediaItem mediaItem = bmediaItem.getMediaItem();
        if( mediaItem != null ) {
          {
            mediaPath  = mediaItem.getOriginalFile();

            if (!from.equals("Skip")) {
              JSONObject params = new JSONObject();
              try  {
                params.put( "From", from );
                params.put( "Timestamp", System.currentTimeMillis()/1000L );
              } catch (JSONException onError) {}
              SyveRioAndroid.mixPanel.track( "Show Details", params );
            }

            if (((mediaItem.getType() & ~0x7fff) > 0) && (mediaItem.getId() < 2000000000L))
            {
              if( mediaPath != null ) {
                AndroidFile f = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, mediaPath, false);

                if (f.exists()) {
                  exifInfo.setMediaName(f.getName());
                  String msg = "File name : " + f.getName();
                  exifInfo.setDate(f.lastModified() + TimeZone.getDefault().getOffset(f.lastModified()));
                  exifInfo.setSize(f.length());
                  DetailsViewExif detailsViewExif = new DetailsViewExif(this, exifInfo, mTrack, isLandScape);
                  detailsViewExif.createActionList();
                }
              }
            } else {
              exifInfo = null;

              if( exifInfo == null ) {
                mediaItem = SyveRioAndroid.getMediaLibrary().getMediaItem(mediaItem.getId());

                if( (mediaItem != null) && (mediaItem.getAttr() != null) ) {
                  MediaFileAttributes attrs;
                  try  {
                    attrs = new MediaFileAttributes( mediaItem.getAttr() );
                  }
                  catch( IllegalArgumentException iae ) {
                    // An attribute string that cannot be parsed leaves the table empty.
                    return;
                  }
                  MediaFileInfo mfi = new MediaFileInfo();
                  mfi.lat = mediaItem.getLatitude();
                  mfi.lng = mediaItem.getLongitude();
                  exifInfo = attrs.getAsExifInfo( mfi );

                  if( (exifInfo != null)  && (mediaItem.getName() != null) )
                    exifInfo.setMediaName( mediaItem.getName() );
                  else if( (exifInfo != null) && (mediaPath != null) && (mediaPath.length() > 0) )  {
                    AndroidFile f = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, mediaPath, false);

                    exifInfo.setMediaName(f.getName());
                  }
                }
              }
              if( exifInfo == null ) {
                if( mediaPath != null ) {
                  exifInfo = ExifUtils.createExifFromExtractor(mediaPath);
                  if( exifInfo == null ) {
                    exifInfo = ExifUtils.getExifInfo(mediaPath);
                    if (exifInfo == null) {
                      exifInfo = new ExifInfo();
                      AndroidFile f = AndroidFile.determineFileFromPath(SyveRioAndroid.mContext, mediaPath, false);
                      // When no source gives data and the file does not exist either, the table
                      // stays empty.
                      if( !f.exists() )
                        return;
                      exifInfo.setMediaName(f.getName());
                      String msg = "File name : " + f.getName();
                      exifInfo.setDate(f.lastModified() + TimeZone.getDefault().getOffset(f.lastModified()));
                      exifInfo.setSize(f.length());
                    }
                  }
                }
              }
              if( exifInfo != null ) {
                DetailsViewExif detailsViewExif = new DetailsViewExif(this, exifInfo, mTrack, isLandScape);
                detailsViewExif.createActionList();
              }
            }
          }
        }
      }
    }
  }

  /**
   * Back closes things in layers: first the details panel, then caption editing, and only then the
   * activity with a scale-down exit; an IllegalStateException from the default handling is logged.
   */
  @Override
  public void onBackPressed() {
    if( isDetailsViewShown() ) {
      closeDetailsView();
    } else {
      SyveRioEditText editCap = (SyveRioEditText) findViewById(R.id.editCap);
      if( editCap.isShown() ) {
        // Leave caption editing
        TextView caption = (TextView) findViewById(R.id.caption);
        editCap.clearFocus();
        editCap.setVisibility(View.GONE);
        caption.setVisibility(View.VISIBLE);
      } else {
        try {
          super.onBackPressed();
        } catch( IllegalStateException ise ) {
          Log.e(TAG, "Skip handling backpressed due to activity state");
        }
        overridePendingTransition(0, R.anim.scaledown);
      }
    }
  }

  /**
   * Stores page, set id, chrome and details state; open tag and album dialogs are dismissed and
   * flagged so onRestoreInstanceState can recreate them.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    savedInstanceState.putInt("inSetPosition", _currentPage);
    savedInstanceState.putLong("imageSetID", eventId);

    ActionBar ab = getActionBar();
    savedInstanceState.putBoolean("controls_visible", ab == null || ab.isShowing() );
    savedInstanceState.putBoolean("details_visible", _detailViewState );

    if (tagDialogView != null) {
      savedInstanceState.putBoolean("tagDialogUp", tagDialogView.isVisible() );
      tagDialogView.dismiss();
      String msg = "onSave : tagDialogView.isVisible() : "
          + tagDialogView.isVisible();
    }
    if (albumDialogView != null) {
      savedInstanceState.putBoolean("albumDialogUp", albumDialogView.isVisible() );
      albumDialogView.dismiss();
      String msg = "onSave : albumDialogView.isVisible() : "
          + albumDialogView.isVisible();
    }
  }

  /**
   * Recreates the dialogs for the item at the restored index.
   */
  @Override
  public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);

    boolean tagDialogUp = savedInstanceState.getBoolean("tagDialogUp");
    String msg = "onRestore : tagDialogUp  : " + tagDialogUp;

    if (tagDialogUp) {
      tagDialogView = new TagDialogView( this, "photo" );
      tagDialogView.handleDialog(_mediaMgr.getBasicMediaItem( _currentPage ) );
    }
    boolean albumDialogUp = savedInstanceState
        .getBoolean("albumDialogUp");
    if (albumDialogUp) {

      albumDialogView = new AlbumDialogView(this);
      albumDialogView.setFrom("push from photo");
      BasicMediaItem mediaItem = _mediaMgr
          .getBasicMediaItem(_currentPage);
      TLongList tl = new TLongArrayList();
      tl.add(mediaItem.getId());
      albumDialogView.handleDialogMultipleItems(tl);
      albumDialogView.setCancelable(true);
    }
  }


  /**
   * On a landscape phone the details layout turns horizontal; isLandScape, which DetailsViewExif
   * receives, is true only when the screen size class is smaller than large.
   */
  @Override
  protected void onStart() {
    super.onStart();

    // Check screen type
    if (Configuration.ORIENTATION_LANDSCAPE == getResources().getConfiguration().orientation &&
      !SyveRioAndroid.isTablet()) {
      LinearLayout pagerDetails = (LinearLayout)findViewById(R.id.pagerDetails);
      pagerDetails.setOrientation(LinearLayout.HORIZONTAL);
      if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE) {
        isLandScape = false;
      } else {
        isLandScape = true;
      }
    } else {
      isLandScape = false;
    }
  }

  /**
   * No manager means onCreate skipped setup, so the activity closes; otherwise card and sync
   * events are enabled.
   */
  @Override
  protected void onResume() {
    super.onResume();

    if (!updateMediaSet()) {
      finish();
    } else {
      registerSyncEvents(this, EVENTS_CARD | EVENTS_SYNC);
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    unregisterSyncEvents(this);
  }

  @Override
  protected void unregisterSyncEvents(Context context) {

    if (mUploadEventProcessor != null) {
      mUploadEventProcessor.disableEvents(context);
      mUploadEventProcessor.setSyncEventCallback(null);
    }
  }

  /**
   * Forces a reload of the current set and tells the adapter; returns false only when there is no
   * manager.
   */
  protected boolean updateMediaSet() {
    boolean updated;
    if ( _mediaMgr != null ) {
      _mediaMgr.setDirty();
      _mediaMgr.refresh();
      // Needs to be forced to get the initial images to show
      if( _pagerAdapter != null )
        _pagerAdapter.notifyDataSetChanged();
      updated = true;
    } else {
      updated = false;
    }
    return updated;
  }

  /**
   * The event processor is built once, with callbacks chosen by the first call's types; later
   * calls only enable it again, and syncOnly is true when the card bit is missing.
   */
  @Override
  protected void registerSyncEvents(Context context, int types) {
    boolean syncOnly = ( (types & EVENTS_CARD) == 0 );
    if( mUploadEventProcessor == null ) {
      SyveRioUploadEventProcessor uploadEventProcessor = new SyveRioUploadEventProcessor(this, "ViewImageActivity");

      if( ( types & EVENTS_SYNC) > 0 ) {
        uploadEventProcessor.setSyncEventCallback(this);
      }
      if( (types & EVENTS_CARD) > 0 ) {
        uploadEventProcessor.setCardEventCallback(this);
        syncOnly = false;
      }
      mUploadEventProcessor = uploadEventProcessor;
    }
    mUploadEventProcessor.enableEvents(context, syncOnly );
  }

  @Override
  public void onCardGone() {
  }

  @Override
  public void onCardConnected() {
  }

  @Override
  public void onCardConnecting() {
  }

  @Override
  public void onCardDisconnected() {
  }

  @Override
  public void onCardSearching() {
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {

    // Voice input for tagging: the tag dialog is recreated and the first recognized string goes to
    // its autocomplete.
    case 82: // voice input from TagDialogView
      tagDialogView = new TagDialogView( this, "photo" );
      tagDialogView.handleDialog(_mediaMgr.getBasicMediaItem( _currentPage ) );
      if( ( resultCode == Activity.RESULT_OK) && ( data != null )) {
        // Fill the list view with the strings the recognizer thought it could have heard
        ArrayList<String> text = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
        tagDialogView.updateAutoCompleteFromVoice(text.get(0));

      }
      break;

    // A finished edit sets editFlag, records the set id and reloads the current fragment after 100
    // ms.
    case 88: // photo edit
      if( resultCode == RESULT_OK )  {
        editFlag = true;
        lastUpdateSetID = _mediaSet.getId();
        reloadFragmentView();
        if( data != null )  {
          Long id = data.getExtras().getLong( "fileId", -1 );
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * Background task that gets a share link; params[0] must be an IAlbumService and params[1] a
   * List<Long> of ids. On success the URL goes to the clipboard.
   */
  private class GetLinkTask extends AsyncTask<Object, Void, ShareUrl> {

    List<Long> fileIds;
    List<fi.bralanor.commons.media.MediaItem> trueIds;

    long start;

    @Override
    protected ShareUrl doInBackground(Object... params) {
      IAlbumService albumService = (IAlbumService) params[0];
      fileIds = (List<Long>) params[1];

      trueIds = new ArrayList<fi.bralanor.commons.media.MediaItem>(fileIds.size());

      start = SyveRioAndroidUtils.perfStart();

      MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();

      // Only include cloud accessible items as server won't take local ids

      for( Long id : fileIds ) {
        fi.bralanor.commons.media.MediaItem item;

        // Ids below 2000000000L are looked up and then replaced by the item with the same
        // signature; items that still have an id below 2000000000L, or are not found, are skipped.
        // So [5, 2000000123] keeps 2000000123 and keeps 5 only through its higher-id copy.
        if( id < 2000000000L ) {
          item = mediaLib.getMediaItem( id.longValue() );
          if( (item != null) && (item.getId() < 2000000000L) ) {
            item = mediaLib.getMediaItem( item.getSignature() );
            if( item.getId() < 2000000000L )
            {
              String msg = "Couldn't find sync'd media item: " + item.getId() + " " + item.getSignature();
              continue;
            }
          }
          else
          if( item == null )
            continue;
        }
        else {
          item = mediaLib.getMediaItem(id.longValue());
          if (item == null)
            continue;
        }
        trueIds.add(item);
      }
      // The link covers the resolved items in sorted order.
      List<fi.bralanor.commons.media.MediaItem> sortedList = SyveRioAndroidUtils.sortMediaList(trueIds);

      fileIds = new ArrayList<Long>(sortedList.size());
      for( fi.bralanor.commons.media.MediaItem item : sortedList  ) {
        fileIds.add( item.getId() );
      }

      return albumService.getLink(fileIds, null, null, null);
    }

    @Override
    protected void onPostExecute(ShareUrl shareUrl) {

      long diff = SyveRioAndroidUtils.perfStop( start, "GetLinkTask" );

      String msg;
      // The progress dialog from copyShareSelectedItems is closed before the result is shown.
      if (ipd != null) {
        ipd.dismissNow();
        ipd = null;
      }

      if (!shareUrl.hasError()){

        // copy the URL to the clip board
        ClipboardManager cb = (ClipboardManager) SyveRioAndroid.mContext
            .getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("syverio Share", shareUrl.getUrl());
        cb.setPrimaryClip(clip);

        msg = "Get link: " + shareUrl.getUrl();

        msg = ViewImageActivity.this.getResources().getString(R.string.copyClipboard);
        SyveRioToast mSyveRioToast = new SyveRioToast(ViewImageActivity.this);
        mSyveRioToast.setText(msg);
        mSyveRioToast.show();

        JSONObject params = new JSONObject();
        try  {
          params.put( "Duration", ""+diff );
        } catch (JSONException onError) {}
        SyveRioAndroid.mixPanel.trackMediaShare( "from photo", null, params );
      }
        else {
        Log.e( TAG, "Get link to adhoc share failed: " +shareUrl.getError().getErrorCode()
            + ", " + shareUrl.getError().getErrorMessage());
        msg = ViewImageActivity.this.getResources().getString(R.string.copyLinkFailed);
        SyveRioToast mSyveRioToast = new SyveRioToast(ViewImageActivity.this);
        mSyveRioToast.setText(msg);
        mSyveRioToast.show();

          JSONObject params = new JSONObject();
          try  {
            params.put( "Duration", ""+diff );
            params.put( "Num Items", 0);
            params.put( "Error", shareUrl.getError().getErrorMessage() + ": " + shareUrl.getError().getErrorCode() );
          } catch (JSONException onError) {}
          SyveRioAndroid.mixPanel.track( "Media Share Error", params );
        }
    }
  }

  /**
   * Returns null when the default locale equals Locale.CHINA; otherwise two actions, email sharing
   * and copying a link, both acting on listOfFileIds.
   */
  private ActionItem[] getSpecialActions()  {
    ActionItem []  items;

    if( Locale.getDefault().equals( Locale.CHINA ) )
      items = null;
    else {
      ActionItem shareAction = new ActionItem();
      shareAction.icon = getResources().getDrawable(R.mipmap.app_icon);
      shareAction.title = getResources().getString(R.string.syverioShare);
      shareAction.listener = new QuickAction.OnClickListener() {
        @Override
        public void onClick(View v, ActionItem ai) {
          adhocEmailShare();
        }
      };

      ActionItem copyLinkAction = new ActionItem();
      copyLinkAction.icon = new IconDrawable(this, Iconify.IconValue.linkCopyIcon)
          .colorRes(this, R.color.black)
          .actionBarSize();

      copyLinkAction.title = getResources().getString(R.string.createLink);
      copyLinkAction.listener = new QuickAction.OnClickListener() {
        @Override
        public void onClick(View v, ActionItem ai) {
          copyShareSelectedItems();
        }
      };
      items = new ActionItem[2];
      items[0] = shareAction;
      items[1] = copyLinkAction;
    }

    return( items );
  }

  /**
   * Does nothing with an empty list. Unregistered or logged-out users get the sign-up screen, or a
   * dialog on tablets; expired accounts get the expiry dialog; others open the email share with
   * request code 86.
   */
  public void adhocEmailShare() {
    if (listOfFileIds.size() != 0) {
      if ( SyveRioAndroid.unregistered || !SyveRioAndroid.isLoginUser()) {
        if (!SyveRioAndroid.isTablet()) {
          Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
          intentInterstitial.putExtra( "source_screen", "from photo" );
          startActivity(intentInterstitial);
        } else {
          FragmentManager fm = getFragmentManager();
          InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
          interstitialTabletDialog.setSource("from photo");
          interstitialTabletDialog.show(fm, "interstitial tablet dialog");
        }
      } else  {
        if (SyveRioAndroid.isExpired()) {
          SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
          mSyveRioCloudExpiredDialog.show();
        } else {
          Intent i = new Intent(this, ShareEmailActivity.class);
          i.putExtra( "intent_source", "from photo");

          // Basically we have only have 1 item here...
          long[] fidArray = convertListToPrimitiveArray(listOfFileIds);
          i.putExtra( "file_id_array", fidArray );
          String setName = SyveRioAndroidUtils.findCommonSetName( fidArray );
          if( setName != null )
            i.putExtra("setName", setName);
          startActivityForResult(i, 86);
        }
      }
    }
  }

  /**
   * Registered, logged-in and unexpired users start GetLinkTask on the thread pool with a progress
   * dialog; expired users see the expiry dialog, the rest the sign-up offer.
   */
  public void copyShareSelectedItems() {

    if (!SyveRioAndroid.unregistered && SyveRioAndroid.isLoginUser()) {
      if (SyveRioAndroid.isExpired()) {
        SyveRioCloudExpiredDialog mSyveRioCloudExpiredDialog = new SyveRioCloudExpiredDialog(this, 0);
        mSyveRioCloudExpiredDialog.show();
      } else {
        final SyveRioAndroid app = (SyveRioAndroid) getApplication();
        GetLinkTask task = new GetLinkTask();
        task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, app.getApiService().getAlbumService(), listOfFileIds );

        FragmentManager fm = getFragmentManager();
        String title = getResources().getString(R.string.copyLinkDialogTitle);
        String message = getResources().getString(R.string.copyLinkDialogMessage);
        ipd = IndeterminateProgressDialog.show(fm, title, title, 2000 , "ViewImageActivity");
      }
    } else {
      SyveRioAndroid.mixPanel.trackServiceSignupOffer("from photo share", null, null );
      if(!SyveRioAndroid.isTablet()) {
        Intent intentInterstitial = new Intent(this, NonOobeSignUpActivity.class);
        intentInterstitial.putExtra( "source_screen", "from photo" );
        startActivity(intentInterstitial);
      }
      else{
        FragmentManager fm = getFragmentManager();
        InterstitialTabletDialog interstitialTabletDialog = new InterstitialTabletDialog();
        interstitialTabletDialog.setSource("from photo");
        interstitialTabletDialog.show(fm, "interstitial tablet dialog");
      }
    }
  }

  /**
   * Only items with ids of 2000000000L or more are reverted; others are just logged.
   */
  public void revertToOriginal() {

    final SyveRioAndroid app = (SyveRioAndroid) getApplication();

    MediaItem mediaItem = _mediaMgr.getFullMediaItem( _currentPage );
    if( mediaItem == null )
    {
      Log.e(TAG, "Media item not found" );
    } else {
      if( mediaItem.getId() < 2000000000L ) {
        Log.e(TAG, "Local media item!!");
      }
      else {
        RevertTask task = new RevertTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, app.getApiService().getFilesService(), mediaItem.getId());

        FragmentManager fm = getFragmentManager();
        String title = getResources().getString(R.string.revertingPhoto);
        String message = getResources().getString(R.string.revertingPhotoMessage);
        ipd = IndeterminateProgressDialog.show(fm, title, title, 2000, "ViewImageActivity");
      }
    }
  }

  /**
   * Gets the printing helper once and keeps it.
   */
  private synchronized void setupPrinting( Activity context ) {
    if( gootenPrinting == null ) {
      gootenPrinting = GootenPrinting.getInstance( SyveRioAndroid.mContext );
    }
  }

  /**
   * Prints the current photo when it is not 360, has flag 2L set, type 1 and flag 0x40L clear.
   * Logged-in users print from server URLs, and an IllegalArgumentException or an empty list ends
   * with a toast; others print from URIs in the share directory.
   */
  private void gotoPrinting( Activity context ) {
    ArrayList<Long> ids = new ArrayList<>();

    if( _pagerAdapter != null ) {
      ImageViewFragment imageView = (ImageViewFragment) _pagerAdapter.getFragment( _currentPage );

      // Only cloud photos that are not virtual can be printed
      if( (imageView != null) && (!imageView.is360Projection()) &&
          ((imageView.getMediaItem().getMediaItem().getFlags() & 2L) > 0) &&
          (imageView.getMediaItem().getMediaItem().getType() == 1) &&
          ((imageView.getMediaItem().getMediaItem().getFlags() & 0x40L) == 0) ) {
        Long id = imageView.getMediaItem().getId();
        ids.add( id );
        BaseMediaViewActivity.FileSummary fs = new BaseMediaViewActivity.FileSummary();

        if( SyveRioAndroid.isLoggedIn() ) {
          ArrayList<String> urlList;
          try {
            urlList = idsToUrls( ids, SyveRioAndroid.getMediaLibrary(), fs );
            int i = 0;
            for( String url : urlList ) {
              String msg = "url(" + i + "): " + url;
              i++;
            }
          } catch( IllegalArgumentException iae ) {
            iae.printStackTrace();
            Toast.makeText( this, getString( R.string.orignalNotAvailableOnServer ), Toast.LENGTH_LONG ).show();
            return;
          }

          if( urlList.size() == 0 ) {
            Log.e( TAG, "No valid uris" );
            Toast.makeText( this, getString( R.string.allOriginalsNotAvailable ), Toast.LENGTH_LONG ).show();
          } else {
            for( String url : urlList ) {
              String msg = "uri: " + url;
            }
            gootenPrinting.doPrint( context, context.getComponentName().getClassName(), urlList,
                Arrays.asList( new PhotoSource[]{ new PreselectedPhotoSource(), new PhonePhotoSource() } ) );
          }
        } else {
          ArrayList<Uri> uriList = urisToShareDir( ids, SyveRioAndroid.getMediaLibrary(), fs );
          if( (uriList != null) && (uriList.size() != 0) ) {
            List<String> urlList = new ArrayList<>( uriList.size() );
            int i = 0;
            for( Uri uri : uriList ) {
              urlList.add( uri.toString() );
              String msg = "url(" + i + "): " + uri.toString();
              i++;
            }
            gootenPrinting.doPrint( context, context.getComponentName().getClassName(), urlList,
                Arrays.asList( new PhotoSource[]{ new PreselectedPhotoSource(), new PhonePhotoSource() } ) );
          } else {
            Log.e( TAG, "No valid urls" );
          }
        }
      } else {
        Toast.makeText( context, getString( R.string.unableToPrintThisPhoto ), Toast.LENGTH_LONG ).show();
      }
    }
  }

  /**
   * Reverts an edit on the server, then waits for the sync to deliver the new file; params[0] must
   * be an IFilesService and params[1] a Long file id.
   */
  private class RevertTask extends AsyncTask<Object, Void, FileInfo> {
    List<fi.bralanor.commons.media.MediaItem> trueIds;
    Long fileId;

    long start;

    @Override
    protected FileInfo doInBackground(Object... params) {
      IFilesService filesService = (IFilesService) params[0];
      fileId = (Long) params[1];
      start = SyveRioAndroidUtils.perfStart();

      FileInfo response = filesService.revert(fileId);
      editFileId = fileId;

      if( !response.hasError() ) {
        SyveRioAndroid.doPushPull( 1 );
      }
      int i = 0;
      // Wait for the sync to bring in the new thumbnail before showing it in the viewer pager
      ImageLoader.flushImage(fileId.longValue() );
      try {
        // Polls once a second, up to 10 times, until onSyncNotifyFileUpdated clears editFileId, so
        // the wait is at most about 10 seconds.
        while( (i < 10) && ( editFileId != null )) {
          synchronized (this) {
            Thread.sleep(1000);
            i++;
         }
        }
      } catch (InterruptedException ie ) {
        // just get out
      }

      return response;
    }

    /**
     * Runs whether or not the revert reported an error: editFlag is set and the current fragment
     * reloads.
     */
    @Override
    protected void onPostExecute(FileInfo response) {

      long diff = SyveRioAndroidUtils.perfStop( start, "GetLinkTask" );

      if (ipd != null) {
        ipd.dismissNow();
        ipd = null;
      }

      JSONObject params = new JSONObject();
      try {
        params.put("duration", "" + diff);
      } catch (JSONException e) {
      }
      SyveRioAndroid.mixPanel.trackPhotoEdit("revert", null, params);
      editFlag = true;

      lastUpdateSetID = _mediaSet.getId();
      reloadFragmentView();
    }
  }

  /**
   * Weak references let a delayed post run without keeping the activity or adapter alive; the page
   * index is read when the task runs, not when it is posted.
   */
  static public class ReloadFragmentRunnable implements Runnable {

    WeakReference<ImageViewAdapter> refAdapter;
    WeakReference<ViewImageActivity> refAct;

    public ReloadFragmentRunnable( ImageViewAdapter adapter, ViewImageActivity act )  {
      refAdapter = new WeakReference<ImageViewAdapter> ( adapter );
      refAct = new WeakReference<ViewImageActivity> ( act );
    }

    @Override
    public void run() {
      ImageViewAdapter adapter = refAdapter.get();
      if( adapter != null ) {
        ViewImageActivity act = refAct.get();
        if( act != null ) {
          ImageViewFragment imageViewFragment = (ImageViewFragment) adapter.getFragment(act._currentPage);

          if (imageViewFragment != null) {
            imageViewFragment.reloadFragment();
            imageViewFragment.centerInside();
          }
        }
      }
    }
  }

  /**
   * Recenters the current page and the pages on each side, which exist because the pager keeps one
   * offscreen page each way.
   */
  static public class RefreshImageFragmentRunnable implements Runnable {

    WeakReference<ImageViewAdapter> refAdapter;
    WeakReference<ViewImageActivity> refAct;

    public RefreshImageFragmentRunnable( ImageViewAdapter adapter, ViewImageActivity act )  {
      refAdapter = new WeakReference<ImageViewAdapter> ( adapter );
      refAct = new WeakReference<ViewImageActivity> ( act );
    }

    @Override
    public void run() {
      ImageViewAdapter adapter = refAdapter.get();
      if( adapter != null ) {
        ViewImageActivity act = refAct.get();
        if( act != null ) {
          ImageViewFragment imageViewFragment = (ImageViewFragment) adapter.getFragment(act._currentPage);
          if (imageViewFragment != null) {
            imageViewFragment.centerInside();
          }
          // Also the pages on both sides
          ImageViewFragment nextFragment = (ImageViewFragment) adapter.getFragment(act._currentPage + 1);
          if (nextFragment != null) {
            nextFragment.centerInside();
          }
          ImageViewFragment prevFragment = (ImageViewFragment) adapter.getFragment(act._currentPage - 1);
          if (prevFragment != null) {
            prevFragment.centerInside();
          }
        }
      }
    }
  }

  /**
   * Posted 100 ms later, after the details panel's visibility change.
   */
  private void refreshImageFragmentView() {
    if( _pagerAdapter != null ) {
      handler = new Handler();
      Runnable r = new RefreshImageFragmentRunnable( _pagerAdapter, this ) ;
      handler.postDelayed(r, 100);
    }
  }

  private void reloadFragmentView() {
    handler = new Handler();
    Runnable r = new ReloadFragmentRunnable( _pagerAdapter, this ) ;
    handler.postDelayed(r, 100);
  }

  /**
   * Persistent job that stitches a video with the movie transform and hands the result to
   * MultiServerThread.takeMediaDelivery. The context is transient so it is not serialized with the
   * job, and onRun falls back to the application context when it is null.
   */
  public static class ThetaStitcherJob extends Job {

    private static final long serialVersionUID = 9234923L;
    String srcPath;
    boolean added = false;
    transient Context context;
    OnProgressListener progressListener;

    public ThetaStitcherJob( com.birbit.android.jobqueue.Params params, Context context, String srcPath )
    {
      super(params);
      this.srcPath = srcPath;
      this.context = context;
    }

    public boolean isAdded() {
      return( added );
    }

    @Override
    public void onAdded() {
      added = true;
    }


    @Override
    public void onRun() throws Throwable {
      if( context == null )
        context = SyveRioAndroid.mContext;
      File stitchedFilePath;
      File tmpFile = new File( srcPath );

      String stitchedPath = SyveRioMediaInfo.getOutputFilePath(2, 0L );

      progressListener = new OnProgressListener() {
        @Override
        public void onProgress(final double progress) {
          String msg;
          msg  = "onProgress(stitching): " + (int) progress;
        }
      };

      // Each listed exception is caught and only marks failure, so these errors never reach
      // shouldReRunOnThrowable.
      boolean failed = false;
      try {
        long maxFileSize = 0;
        long maxWidth = 0;
        MovieCreator.transformVideo( context, srcPath, stitchedPath, maxFileSize, maxWidth,
            progressListener, "DorriTix" );
        Log.i(TAG, "Stiching completed: " + stitchedPath );
      } catch (InterruptedException e) {
        e.printStackTrace();
        failed = true;
      } catch (ExecutionException e) {
        e.printStackTrace();
        failed = true;
      } catch (TrackNotFoundException e) {
        e.printStackTrace();
        failed = true;
      } catch (MediaCodecNotFoundException e) {
        e.printStackTrace();
        failed = true;
      } catch (IOException e) {
        e.printStackTrace();
        failed = true;
      }

      stitchedFilePath = new File( stitchedPath );
      // A failed run or missing output deletes the output path and stops.
      if( (failed) || (!stitchedFilePath.exists()) ) {
        stitchedFilePath.delete();
      } else {
        // Compute the signature and hand the stitched file over so it shows up and gets pushed up
        srcPath = stitchedPath;
        String sig;
        try {
          sig = MediaFileInfo.computeFileSignature(srcPath, 256 * 1024L);
        } catch (Exception e) {
          e.printStackTrace();
          return;
        }
        // The upload record names the stitched file and its signature and is passed on for
        // delivery.
        SyveRioCardUpload upload = new SyveRioCardUpload();
        upload.setMac("stitcher");
        upload.setSignature( sig );
        upload.setPath( srcPath );

        if( MultiServerThread.takeMediaDelivery( upload, srcPath, null, 0) ) {
          Log.i( TAG, "Added stitched file " + srcPath );
        } else {
          Log.e( TAG, "Failed taking media delivery" );
        }
      }
    }

    @Override
    protected void onCancel(int cancelReason, @Nullable Throwable throwable) {
      Log.i( "ImageViewStitcherJob", "onCancel reason: " + cancelReason + " msg: " + (throwable == null ? "" : throwable.getMessage() ) );
    }

    /**
     * Any throwable that escapes onRun is retried with exponential backoff from a 1000 ms base.
     */
    @Override
    protected RetryConstraint shouldReRunOnThrowable(@NonNull Throwable throwable, int runCount, int maxRunCount) {
      return RetryConstraint.createExponentialBackoff(runCount, 1000);
    }
  }
}
