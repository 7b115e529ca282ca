/*
 * A horizontally scrolling album row holding a cover image followed by a command panel for share,
 * add photos and trash. On every size change it installs a touch listener that records the drag
 * direction of the last move. On finger-up that listener snaps the row to the start or by the
 * command block width, then broadcasts COVER_SWIPED with this row's position through
 * LocalBroadcastManager. Each attached row receives the broadcast and scrolls back to the start if
 * another position sent it and the row is open. setAlbumInfo supplies the item, position and
 * listener; setUpCmdPanel routes taps on the cover and buttons to one click listener that forwards
 * to IAlbumControlListener by view id.
 */
package com.syverio.android.mobi.tileviewer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.EventItem;

import java.util.Locale;

public class AlbumCoverLayout extends HorizontalScrollView {

    private String TAG = "AlbumCoverLayout";
    private Button mBtnAlbumCmdShare = null;
    private Button mBtnAlbumCmdAddPhotos = null;
    private Button mBtnAlbumCmdTrash = null;
    private ImageView mCoverImageView = null;
    private Context mContext;
    private IAlbumControlListener mAlbumControlListener = null;
    private EventItem mEventItem = null;
    private int mEventPos = 0;
    /**
     * Action string and extra key shared by the sender in the touch listener and the receiver
     * above.
     */
    static final String COVER_SWIPED = "cover_swiped_event";
    static final String EVENT_POS = "event_pos";
    
    // Scrolls this cover back when another cover has been swiped
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Captures the enclosing view, because inside the receiver "this" is the receiver itself.
        HorizontalScrollView scrollView = AlbumCoverLayout.this;

        @Override
        public void onReceive(Context context, Intent swipeIntent) {
            int eventPos = swipeIntent.getIntExtra(EVENT_POS, -1);
            String LOG_MSG = "onReceive :" + COVER_SWIPED + " by eventPos=" + eventPos;
            int myScrollPosX = getScrollX();
            // The sender also gets its own broadcast, so the position check skips it; rows already
            // at scroll x 0 are left alone.
            if(eventPos != mEventPos && myScrollPosX != 0){
                LOG_MSG = "Restore cover view @pos:"+mEventPos;
                // The scroll is posted to run after the current event handling on the view's
                // thread, not inside the receiver call.
                scrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        smoothScrollTo(0, scrollView.getBottom());
                    }
                });
            }
        }       
    };
    
    public AlbumCoverLayout(Context context) {
        super(context);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }
    
    public AlbumCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }
    
    public AlbumCoverLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int childCount = getChildCount();
        String LOG_MSG = "onSizeChanged (w,h) = " + w + "," + h + ";  childCount=" + childCount;
        
        super.onSizeChanged(w, h, oldw, oldh);
        
        // onSizeChanged can run more than once; each call sets the same listener again and
        // replaces the previous one.
        setOnTouchListener(mOnTouchListener);
    }
    
    /**
     * Read from the view on the first right snap and reused; while the block still reports 0 it is
     * looked up again on the next snap.
     */
    private int albumCmdBlockWidth = 0;
    private OnTouchListener mOnTouchListener = new OnTouchListener() {
        // Kept between events of this one listener; oldX is the x of the previous ACTION_MOVE.
        float oldX = 0;
        boolean toRight = false;
        
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            String MSG = "";
            float x = event.getX();
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    MSG = "onTouch ACTION_MOVE oldX=" + oldX + " GetX=" + x;
                    // A falling x means the finger moved left, which reveals the panel on the
                    // right. Example: oldX=300, x=280 gives -20, so toRight is true. Only the last
                    // move decides.
                    toRight = (x - oldX < 0);
                    oldX = x;
                    break;
                case MotionEvent.ACTION_UP:
                    MSG = "onTouch ACTION_UP my swipe done. toRight?=" + toRight;
                    snapToEdge(toRight);
                    Intent swipeIntent = new Intent(COVER_SWIPED);
                    swipeIntent.putExtra(EVENT_POS, mEventPos);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(swipeIntent);
                    // Returning true consumes the up event, so the scroll view's own handling of
                    // it does not run after the snap.
                    return true;
            }
            // Down and move events are not consumed, so the scroll view still drags with the
            // finger.
            return false;
        }
        
    };
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Register swipe event
        IntentFilter filter = new IntentFilter(COVER_SWIPED);
        // Registered on attach and unregistered on detach, so only rows in a window react to
        // swipes.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, filter);
    }
    
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Release receiver
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);
    }
    
    /**
     * Right snaps scroll by the command block width, so a 240 px block gives scroll x 240; left
     * snaps return to x 0.
     */
    public void snapToEdge(boolean toRight) {
        if (toRight) {
            if (albumCmdBlockWidth == 0) {
                View cmdBlock = findViewById(R.id.albumCmdBlock);
                albumCmdBlockWidth = cmdBlock.getWidth();
            }
            String LOG_MSG = "smoothScrollTo : " + albumCmdBlockWidth;
            smoothScrollTo(albumCmdBlockWidth, 0);
        } else {
            smoothScrollTo(0, 0);
        }
    }
    
    /**
     * Always returns false, so it never consumes a touch.
     */
    protected View.OnTouchListener mOnImageTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View vTile, MotionEvent event) {
            int actionCode = event.getAction();
            String LOG_MSG = "onTouch() action()=" + actionCode;
            return false;
        }
    };
    
    /**
     * Clicks and swipes use these values, so this must run before they occur; until then the
     * position is 0 and the listener null.
     */
    public void setAlbumInfo(EventItem eventItem, int pos, IAlbumControlListener albumControlListener) {
        String LOG_MSG = "setAlbumInfo pos=" + pos + "eventItem = " + eventItem;
        mEventItem = eventItem;
        mEventPos = pos;
        mAlbumControlListener = albumControlListener;
    }
    
    /**
     * Each lookup is null-checked, so a layout without some of these views still works for the
     * rest.
     */
    public void setUpCmdPanel(View scrollLayout) {
        // Cover image
        mCoverImageView = (ImageView)scrollLayout.findViewById(R.id.ivAlbumCoverImage);
        
        // CMD panel
        mBtnAlbumCmdShare = (Button)scrollLayout.findViewById(R.id.btnAlbumCmdShare);
        mBtnAlbumCmdAddPhotos = (Button)scrollLayout.findViewById(R.id.btnAlbumAddPhotos);
        mBtnAlbumCmdTrash = (Button)scrollLayout.findViewById(R.id.btnAlbumCmdTrash);
        
        if(mCoverImageView != null) mCoverImageView.setOnClickListener(mAlbumCmdListener);
        if(mBtnAlbumCmdShare != null) {
            Locale locale = Locale.getDefault();
            // The share button is hidden when the default locale equals Locale.CHINA; it still
            // gets the click listener.
            if (locale.equals(Locale.CHINA)) {
                mBtnAlbumCmdShare.setVisibility(View.GONE);
            }
            mBtnAlbumCmdShare.setOnClickListener(mAlbumCmdListener);
        }
        if(mBtnAlbumCmdAddPhotos != null) mBtnAlbumCmdAddPhotos.setOnClickListener(mAlbumCmdListener);
        if(mBtnAlbumCmdTrash != null) mBtnAlbumCmdTrash.setOnClickListener(mAlbumCmdListener);
    }
    
    View.OnClickListener mAlbumCmdListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            String LOG_MSG = "Cmd btn clicked : " + id;
            // mEventItem may be null; it is passed to the listener as it is.
            if(mEventItem != null) {
                LOG_MSG = "mEventItem = " + mEventItem.toStringDbg();
            }
            // Without a listener every click only logs a warning.
            if(mAlbumControlListener == null) {
                LOG_MSG = "No IAlbumControlListener";
                Log.w(TAG, LOG_MSG);
            } else {
            
                // Views with any other id are ignored.
                switch (id) {
                    case R.id.ivAlbumCoverImage:
                        mAlbumControlListener.onAlbumSelect(mEventItem, mEventPos);
                        break;
                    case R.id.btnAlbumCmdShare:
                        mAlbumControlListener.onAlbumShare(mEventItem);
                        break;
                    case R.id.btnAlbumAddPhotos:
                        mAlbumControlListener.onAlbumAddPhotos(mEventItem, mEventPos);
                        break;
                    case R.id.btnAlbumCmdTrash:
                        mAlbumControlListener.onAlbumTrash(mEventItem, mEventPos);
                        break;
                }
            }
        }
    };
}
