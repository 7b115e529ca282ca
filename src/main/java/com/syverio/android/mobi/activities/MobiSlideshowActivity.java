/*
 * Runs a photo slideshow on top of the inherited image viewer: it opens on the newest item,
 * advances one page every three seconds while running, and can follow newly received photos. The
 * mode lives in slideState and isLast. play and pause change the mode, post or cancel slideTask on
 * the shared handler, swap the play/pause icon and call invalidateOptionsMenu so
 * onCreateOptionsMenu rebuilds the menu for that mode. Images that arrive on a background thread
 * are handed to the UI thread before the pager is touched. A screen lock is held from onStart to
 * onStop, and the status view's transfer listener is registered in onCreate and onRestart and
 * removed in onStop and onDestroy.
 */
package com.syverio.android.mobi.activities;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.syverio.android.mobi.domain.MobiStatusView;
import com.syverio.android.mobi.domain.MobiTransferManager;
import com.syverio.android.mobi.utils.ComponentLock;
import com.syverio.android.mobi.utils.LockManager;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import fi.bralanor.commons.media.MediaSet;

import java.util.ArrayList;
import java.util.List;

public class MobiSlideshowActivity extends ViewImageActivity {

	public static final String TAG = "MobiSlideshowActivity";
	
	/**
	 * Delay in milliseconds between automatic page advances; every postDelayed of slideTask uses
	 * it.
	 */
	public static final int NEXT_SLIDE_TIME = 3000;
	/**
	 * When true, each arriving photo moves the pager to the newest item. play(true) sets it and so
	 * does slideTask on reaching the last page; play(false) clears it.
	 */
	private boolean isLast = true;
	/**
	 * Decides which menu items onCreateOptionsMenu shows and whether arriving photos move the
	 * pager. It is saved in onSaveInstanceState and read back in onCreate.
	 */
	SlideshowState slideState = SlideshowState.SLIDE_RUNNING;
	
	private MobiStatusView mobiStatusView;
	/**
	 * Shared by play, pause, slideTask and onDestroy, so removeCallbacks there cancels the advance
	 * that play or slideTask posted.
	 */
	Handler handler = new Handler();
	
	private SyveRioTextView actionTitle;
	private ImageButton btnPlayPause;
	private ImageButton btnPlayFromLast;
	
	private LockManager lockMgr;
	private ComponentLock mylock;
	
	@Override
	protected List<View> getChrome() {

    	// Only the status root can be returned as chrome, and only while the status view has
    	// something to show; otherwise it is hidden and the list stays empty.
    	List<View> views = new ArrayList<View>();
    	
    	// Stays null until contentViewSet has built the status view, so an empty list is returned
    	// before that.
    	if (mobiStatusView == null) {
    		return views;
    	}
    	
    	if (mobiStatusView.showStatus()) {
    		views.add( mobiStatusView.getStatusViewRoot());
    	} else {
    		mobiStatusView.hide();
    	}
    	
    	return views;
	}

	@Override
	protected String getEventName(MediaSet mMediaSet) {
		return null;
	}

	@Override
	protected void contentViewSet() {
		// getChrome, the listener registration in onCreate and onRestart, and onStop all read this
		// status view.
		mobiStatusView = new MobiStatusView((ViewGroup)findViewById(R.id.mobiStatusRoot), (SyveRioTextView)findViewById(R.id.mobiStatus));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		allowSlideshow = true;
		
		RelativeLayout viewroot = (RelativeLayout)findViewById(R.id.viewroot);
		viewroot.setBackgroundColor(getResources().getColor(R.color.mh_slide_show_bg));
		
		ActionBar actionBar = getActionBar();
    	
    	if (actionBar != null) {
    		//allow custom views in action bar
    		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    		View view = View.inflate(getApplicationContext(), R.layout.mh_slide_action_bar, null);
    		actionBar.setCustomView(view);
    		
    		actionBar.setHomeButtonEnabled(true);
    		actionBar.setDisplayHomeAsUpEnabled(true);
    		
    		actionBar.setDisplayShowHomeEnabled(true);
        }
		
		actionTitle = (SyveRioTextView)findViewById(R.id.actionTitle);
		actionTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				MobiSlideshowActivity.this.onBackPressed();
			}
			
		});
		
		btnPlayPause = (ImageButton)findViewById(R.id.btnPlayPause);
		btnPlayPause.setOnClickListener(playPauseOnclickListener);
		btnPlayFromLast = (ImageButton)findViewById(R.id.btnPlayFromLast);
		btnPlayFromLast.setOnClickListener(playLastOnclickListener);
		IconDrawable playFromLastDrawable = new IconDrawable(this, Iconify.IconValue.skipEndIcon).
				colorRes(this, R.color.white).actionBarSize();
		btnPlayFromLast.setImageDrawable(playFromLastDrawable);

		// Restore path: the page and the mode come back from the bundle. A running show resumes
		// through play(false), which moves one page forward at once, so a saved position of 4 in a
		// set of 10 resumes on 5. A stopped show only gets the play icon.
		if ( savedInstanceState != null && savedInstanceState.containsKey("inSetPosition") ) {
			_currentPage = savedInstanceState.getInt("inSetPosition", 0);
			slideState = (SlideshowState)savedInstanceState.getSerializable("slideShowState");
			if (slideState == SlideshowState.SLIDE_RUNNING) {
				play(false);
			} else {
				IconDrawable pauseDrawable = new IconDrawable(this, Iconify.IconValue.playIcon).
						colorRes(this, R.color.white).actionBarSize();
				btnPlayPause.setImageDrawable(pauseDrawable);
			}
		} else if (_mediaMgr != null) {
			//first time goto last
			_currentPage = _mediaMgr.getCount() - 1;
			// First launch opens on the newest item: with 10 items _currentPage is 9 and the title
			// reads "10 of 10".
			_viewPager.setCurrentItem(_currentPage);
			// The pause icon matches slideState, which starts as SLIDE_RUNNING.
			IconDrawable pauseDrawable = new IconDrawable(this, Iconify.IconValue.pauseIcon).
					colorRes(this, R.color.white).actionBarSize();
			btnPlayPause.setImageDrawable(pauseDrawable);
			
		}
		
		if (_mediaMgr != null)
			setTitle(_currentPage, _mediaMgr.getCount());

		lockMgr  = LockManager.getInstance();
		// Allocated once per instance. onStart acquires it and onStop releases it.
		mylock = lockMgr.allocateLock("MobiSlideshowActivity");
		
		// Without a status view there is no listener to register, so the method stops here.
		if (mobiStatusView== null) {
			Log.e(TAG, "mobi status view not setup");
			return;
		}

		if (SyveRioAndroid.getTransferManager() != null) {
			SyveRioAndroid.getTransferManager().registerListener(mobiStatusView.getListener());
		}
	}
	
	@Override
    protected void setTitle(int pos, int total) {
    	actionTitle = (SyveRioTextView)this.findViewById(R.id.actionTitle);
    	// pos is zero-based, so pos 0 with total 5 reads "1 of 5". The view is looked up again on
    	// every call and is skipped when the layout lacks it.
    	if (actionTitle != null)
    		actionTitle.setText(String.format("%d of %d", pos + 1, total));
    }
	
	@Override
	protected void onStart() {
	    super.onStart();
	    lockMgr.acquireLock(LockManager.LOCK_TYPE_SCREEN, mylock);
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	    if (SyveRioAndroid.getTransferManager() != null && mobiStatusView != null) {
	    	// Registers again because onStop removed the listener.
	    	SyveRioAndroid.getTransferManager().registerListener(mobiStatusView.getListener());
	    }
	}

	@Override
	protected void onResume() {
	    super.onResume();
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
	}
	
	@Override
	protected void onStop() {
	    super.onStop();

    	if (SyveRioAndroid.getTransferManager() != null) {
			// Stops status updates while the activity is not visible; onRestart registers again.
			SyveRioAndroid.getTransferManager().unregisterListener(mobiStatusView.getListener());
		}
    	
	    lockMgr.releaseLock(LockManager.LOCK_TYPE_SCREEN, mylock);
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    // Cancels any pending advance so slideTask cannot move the pager after the activity is
	    // destroyed.
	    handler.removeCallbacks(slideTask);
	    
		MobiTransferManager mgr = SyveRioAndroid.getTransferManager();
		if (mgr != null && mobiStatusView!= null) {
			mgr.unregisterListener(mobiStatusView.getListener());
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	  // Only the mode is written here. The "inSetPosition" value read in onCreate is not put into
	  // the bundle by this method.
	  savedInstanceState.putSerializable("slideShowState", slideState);
	  super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	protected boolean getAllowSlideshow(int currentPos) {
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		isOnCreateOptionCalled = true;
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.action_slideshow_menu, menu);
		// A stopped show offers share, album and tag actions. A running one hides the geo button
		// and the actions that would interrupt it. changeState calls invalidateOptionsMenu, which
		// rebuilds this menu on each switch.
		if (slideState == SlideshowState.SLIDE_STOPPED) {
			setupMenuShareAction(menu);
			setupMenuAddAlbum(menu);
			setupMenuTag(menu);
			
		} else {
			//hide geo
			findViewById(R.id.geoBtn).setVisibility(View.GONE);
			setupSlideshowControls(menu);
		}
		return true;
	}

	/**
	 * Hides share, album, details, label and delete. Items that the inflated menu lacks are
	 * skipped.
	 */
	protected void setupSlideshowControls(Menu menu) {
		
		MenuItem shareItem = menu.findItem(R.id.action_menu_share);
		if (shareItem != null) {
			shareItem.setVisible(false);
		}
		
		MenuItem addItem = menu.findItem(R.id.action_menu_album);
		if (addItem != null) {
			addItem.setVisible(false);
		}
		
		MenuItem detailItem = menu.findItem(R.id.action_menu_details);
		if (detailItem != null) {
			detailItem.setVisible(false);
		}
		MenuItem labelItem = menu.findItem(R.id.action_menu_label);
		if (labelItem != null) {
			labelItem.setVisible(false);
		}
		MenuItem deleteItem = menu.findItem(R.id.action_menu_delete);
		if (deleteItem != null) {
			deleteItem.setVisible(false);
		}
	}
	
	/**
	 * Reloads the media set first. When following the newest item, it jumps to the final page, and
	 * the total shown is _currentPage + 1, which equals the count: with 12 items the page is 11
	 * and the title reads "12 of 12".
	 */
	private void switchNewPhoto(long fileId) {
		if (_mediaMgr == null || _viewPager == null) {
			return;
		}

		updateMediaSet();
		
		if (isLast) {
			_currentPage = _mediaMgr.getCount() - 1;
			_viewPager.setCurrentItem(_currentPage);
		    setTitle(_currentPage, _currentPage + 1);
		} else {
			setTitle(_currentPage, _mediaMgr.getCount());
		}
		
	    String message = "switchNewPhoto: " + _currentPage;
	}
	
	/**
	 * Returns false only when the pager is already on the last page, which stops slideTask from
	 * rescheduling. A missing manager or pager returns true. The finally block refreshes the title
	 * in both cases: with 5 items, page 3 moves to 4 ("5 of 5"), and the next call returns false.
	 */
	private boolean  switchNextPhoto() {
		if (_mediaMgr == null || _viewPager == null) {
			return true;
		}

		boolean result = true;
		// The set is reloaded before the count is read, so items added meanwhile extend the run
		// instead of ending it.
		updateMediaSet();
		
		int last = _mediaMgr.getCount() - 1;
		try {
			if (_currentPage < last) {
				_currentPage += 1;
				_viewPager.setCurrentItem(_currentPage);

			} else {
				result = false;
			}
		} finally {
			setTitle(_currentPage, _mediaMgr.getCount());
		}

	    return result;
	}
		
	/**
	 * Performs the same jump as the following branch of switchNewPhoto, but without reloading the
	 * media set.
	 */
	private void switchLastPhoto() {
		_currentPage = _mediaMgr.getCount() - 1;
		_viewPager.setCurrentItem(_currentPage);
		setTitle(_currentPage, _currentPage + 1);
	}
	
	private void changeState(SlideshowState newState) {
		slideState = newState;	    
		// Makes the framework call onCreateOptionsMenu again so the visible actions match the new
		// mode.
		invalidateOptionsMenu();
	}

	//called on a bg thread
	@Override
    public void onReceiverServiceAltImageComplete(final RxUploadInfo rxInfo) {
		//live slideshow only

		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				// Any mode other than stopped follows arrivals through switchNewPhoto. When
				// stopped, only the set and the title refresh and the user's page is kept: on page
				// 3 of 8, a new photo makes the title "4 of 9".
				if (slideState != SlideshowState.SLIDE_STOPPED ) {
					
					switchNewPhoto(rxInfo.getFileId());
					
				} else {
					
					if (_mediaMgr == null || _viewPager == null) {
						return;
					}

					updateMediaSet();
					setTitle(_currentPage, _mediaMgr.getCount());
				}
			}
		});
    }
	
	/**
	 * play(true) jumps to the newest item and relies on arrivals to move on, posting no timer.
	 * play(false) advances one page now and schedules slideTask, which then advances every
	 * NEXT_SLIDE_TIME milliseconds.
	 */
	public void play(boolean end) {		
		changeState(SlideshowState.SLIDE_RUNNING);

		IconDrawable pauseDrawable = new IconDrawable(this, Iconify.IconValue.pauseIcon).
				colorRes(this, R.color.white).actionBarSize();
		btnPlayPause.setImageDrawable(pauseDrawable);
        
		if (end) {
			isLast = true;
			switchLastPhoto();
		} else {			
			isLast = false;
			switchNextPhoto();
	        handler.postDelayed(slideTask, NEXT_SLIDE_TIME);
		}
		
		//do not auto hide chrome
		setPreviousNextInfoControls(false);
	}
	
	public void pause() {

		// Because of this guard, repeated calls, such as one per drag, do nothing after the first.
		if (slideState != SlideshowState.SLIDE_STOPPED) {
			changeState(SlideshowState.SLIDE_STOPPED);
			handler.removeCallbacks(slideTask);

			IconDrawable pauseDrawable = new IconDrawable(this, Iconify.IconValue.playIcon)
					.colorRes(this, R.color.white).actionBarSize();
			btnPlayPause.setImageDrawable(pauseDrawable);
		}
	}

	
	/**
	 * Reschedules itself while switchNextPhoto moves forward. At the last page it stops and sets
	 * isLast, so later arrivals jump straight to the newest item.
	 */
	private Runnable slideTask = new Runnable() {
        @Override
        public void run() {			
			if (switchNextPhoto()) {
        		handler.postDelayed(this, NEXT_SLIDE_TIME);
        	} else {
        		//at end
        		isLast = true;
        	}
        }
    };
    
    private View.OnClickListener playPauseOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The button toggles the mode: running pauses, stopped resumes from the next page.
			if (slideState == SlideshowState.SLIDE_RUNNING) {
				pause();
			} else {
				play(false);
			}
		}
    };
    
    private View.OnClickListener playLastOnclickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			play(true);
		}
    };
	
	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	protected void onPageStateDragging() {
		// Any drag of the pager by the user stops the automatic show.
		pause();
	}
	
	/**
	 * API 19 and later use the immersive flags. Earlier versions only switch between low-profile
	 * and visible bars.
	 */
	private void setupSlideWindow(boolean show) {
		if (show) {
			if (Build.VERSION.SDK_INT >= 19) {
				showSystemUI();
	        } else {
	        	dotToShowSystemBar();
	        }
		} else {
			if (Build.VERSION.SDK_INT >= 19) {
	        	hideSystemUi();
	        } else {
	        	dotSystemBar();
	        }
		}
		
	}

	private void dotSystemBar() {
	    // We need to set the UI flags so that the system UI hides.
	    View mDecorView = getWindow().getDecorView();
	    if (mDecorView != null)
	    	mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
	
	private void dotToShowSystemBar() {
	    // We need to set the UI flags so that the system UI show.
	    View mDecorView = getWindow().getDecorView();
	    if (mDecorView != null)
	    	mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
	}
	
	/** Config modes **/
	@SuppressLint("InlinedApi")
	private void hideSystemUi() {

		// Hides both the status and navigation bars while the layout flags keep the content size
		// steady. With IMMERSIVE the bars stay hidden until the user swipes from an edge.
		View mDecorView = getWindow().getDecorView();
	    if (mDecorView != null)
	    	mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE);
	}
	
	@SuppressLint("InlinedApi")
	private void showSystemUI() {
		// We need to set the UI flags so that the system UI shows.
	    View mDecorView = getWindow().getDecorView();
	    if (mDecorView != null) {
	    	// The layout flags are kept so the content does not shift when the bars come back.
	    	mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
	    }	
	}
    /** end config modes **/
    
    enum SlideshowState
	{
		SLIDE_STOPPED,
		SLIDE_RUNNING
	}
}
