/*
 * A horizontally scrolling row for one event tag, which the user swipes to reveal a command block.
 * When the finger lifts, it snaps fully open or closed based on the direction of the last move. It
 * then broadcasts its position in-process, so that other open rows with a different position
 * scroll back closed. The receiver is registered while attached to a window. setTagInfo supplies
 * the item, position and listener that the broadcast and the click handler use. setUpCmdPanel
 * wires the cover and buttons to one click handler that forwards to that listener.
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

public class TagCoverLayout extends HorizontalScrollView {
    private String TAG = "TagCoverLayout";
    private Context mContext = null;
    private Button mBtnTagCmdShare = null;
    private Button mBtnTagCmdAddPhotos = null;
    private Button mBtnTagCmdTrash = null;
    private ImageView mCoverImageView = null;

    private ITagControlListener mTagControlListener = null;
    private EventItem mEventItem = null;
    private int mEventPos = 0;

    static final String EVENT_POS = "event_pos";

    static final String COVER_SWIPED = "cover_swiped_event";
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        // Alias for the enclosing row, used inside the posted Runnable.
        HorizontalScrollView scrollView = TagCoverLayout.this;

        @Override
        public void onReceive(Context context, Intent swipeIntent) {
            // another cover was swiped: scroll this one back if it is open
            int eventPos = swipeIntent.getIntExtra(EVENT_POS, -1);
            Log.d(TAG, "onReceive :cover_swiped_event by eventPos=" + eventPos);

            int myScrollPosX = TagCoverLayout.this.getScrollX();
            // Only rows other than the sender that are currently scrolled away from 0 close. For
            // example, row 3 is swiped while row 5 sits at scrollX 240: row 5 closes and row 3
            // ignores its own broadcast.
            if (eventPos != mEventPos && myScrollPosX != 0) {

                Log.v(TAG, "Restore cover view @pos:" + mEventPos);
                // Posting runs the scroll after the current work on the UI queue. A horizontal
                // scroll view moves only along x, so the y argument has no effect.
                scrollView.post(new Runnable() {
                    public void run() {
                        TagCoverLayout.this.smoothScrollTo(0, scrollView.getBottom());
                    }
                });

            }
        }
    };

    public TagCoverLayout(Context context) {
        super(context);
        mContext = context;

        setSmoothScrollingEnabled(true);
    }

    public TagCoverLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;

        setSmoothScrollingEnabled(true);
    }

    public TagCoverLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        setSmoothScrollingEnabled(true);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int childCount = getChildCount();

        Log.v(TAG, "onSizeChanged (w,h) = " + w + "," + h
                + ";  childCount=" + childCount);
        super.onSizeChanged(w, h, oldw, oldh);

        // Reattached on every size change; a new touch listener replaces the old one rather than
        // stacking.
        setOnTouchListener(mOnTouchListener);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter intentFilter = new IntentFilter(COVER_SWIPED);
        // Registration here is paired with the unregister in onDetachedFromWindow, so a detached
        // row no longer reacts to swipes.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(mBroadcastReceiver, intentFilter);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mBroadcastReceiver);

    }

    /**
     * Measured on the first snap to the right and reused afterwards. If the block was still 0
     * wide, the measurement is retried on the next snap.
     */
    private int tagCmdBlockWidth = 0;

    /**
     * Snapping right scrolls by exactly the command block's width, which shows the whole block.
     * Snapping left returns to 0.
     */
    public void snapToEdge(boolean toRight) {
        if (toRight) {
            if (tagCmdBlockWidth == 0) {
                View cmdBlock = findViewById(R.id.tagCmdBlock);
                tagCmdBlockWidth = cmdBlock.getWidth();
            }
            Log.v(TAG, "smoothScrollTo : " + tagCmdBlockWidth);
            smoothScrollTo(tagCmdBlockWidth, 0);
        } else {
            smoothScrollTo(0, 0);
        }
    }

    /**
     * The position is what the swipe broadcast carries and what the receiver compares against. It
     * stays 0 until this is called.
     */
    public void setTagInfo(EventItem eventItem, int pos,
                           ITagControlListener tagControlListener) {

        Log.v(TAG, "setTagInfo pos=" + pos + "eventItem = " + eventItem);
        mEventItem = eventItem;
        mEventPos = pos;
        mTagControlListener = tagControlListener;
    }

    /**
     * During moves, toRight becomes true when x decreases. For example, oldX 300 and x 280 gives
     * -20, which is true, because dragging left scrolls the content to reveal the right-hand
     * block. oldX persists between gestures, so the first move of a gesture compares against the
     * last x of the previous one.
     */
    private View.OnTouchListener mOnTouchListener = new View.OnTouchListener() {
        float oldX = 0;
        boolean toRight = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float x = event.getX();
            int action = event.getAction();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    Log.v(TAG, "onTouch ACTION_DOWN");
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    Log.v(TAG, "onTouch ACTION_POINTER_DOWN");
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                // A second finger lifting is treated as the end of the gesture too.
                case MotionEvent.ACTION_UP:
                    Log.v(TAG, "onTouch ACTION_UP my swipe done. toRight?=" + toRight);
                    snapToEdge(toRight);

                    Intent swipeIntent = new Intent(COVER_SWIPED);
                    swipeIntent.putExtra(EVENT_POS, mEventPos);
                    LocalBroadcastManager.getInstance(mContext).sendBroadcast(swipeIntent);
                    // Returning true consumes the lift, so the scroll view's own fling handling
                    // does not run and the snap decides the final position. Other actions return
                    // false and keep normal dragging.
                    return true;

                case MotionEvent.ACTION_MOVE:
                    toRight = (x - oldX) < 0;
                    oldX = x;
                    break;

            }
            return false;
        }
    };

    /**
     * Only logs the action code and returns false, so it never consumes the touch.
     */
    protected OnTouchListener mOnImageTouchListener = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int actionCode = event.getAction();
            Log.v(TAG, "onTouch() action()=" + actionCode);
            return false;
        }
    };


    /**
     * All lookups are null-checked, so a layout lacking any of these ids is tolerated. Share and
     * add-photos end up GONE whenever found, in any locale, while trash keeps its layout
     * visibility.
     */
    public void setUpCmdPanel(View scrollLayout) {
        mCoverImageView = (ImageView)scrollLayout.findViewById(R.id.ivTagCoverImage);
        mBtnTagCmdShare = (Button) scrollLayout.findViewById(R.id.btnTagCmdShare);
        mBtnTagCmdAddPhotos = (Button) scrollLayout.findViewById(R.id.btnTagAddPhotos);
        mBtnTagCmdTrash = (Button) scrollLayout.findViewById(R.id.btnTagCmdTrash);
        View v = scrollLayout.findViewById(R.id.coverImageFrameBlock);
        if ( v != null ) {
            // The cover frame has no dedicated case in the handler, so tapping it reaches the
            // default branch and selects the tag.
            v.setOnClickListener(mTagCmdListener);
        }
        if (mBtnTagCmdShare != null) {
            if ( Locale.getDefault().equals(Locale.CHINA)) {
                // hide for the China locale
                mBtnTagCmdShare.setVisibility(View.GONE);
            }
            mBtnTagCmdShare.setOnClickListener(mTagCmdListener);
            mBtnTagCmdShare.setVisibility(View.GONE);
        }
        if (mBtnTagCmdAddPhotos != null) {
            mBtnTagCmdAddPhotos.setOnClickListener(mTagCmdListener);
            mBtnTagCmdAddPhotos.setVisibility(View.GONE);
        }
        if (mBtnTagCmdTrash != null) {
            mBtnTagCmdTrash.setOnClickListener(mTagCmdListener);
        }
    }
    
    /**
     * Without a listener, a click is only logged. Share passes just the item, trash passes the
     * item and position, and any other id (the cover frame, add photos) selects. mEventItem is
     * null if setTagInfo was never called.
     */
    View.OnClickListener mTagCmdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            Log.v(TAG, "Cmd btn clicked : " + id);
            if (mEventItem != null) {
                Log.v(TAG, "mEventItem = " + mEventItem.toStringDbg());
            }

            if (mTagControlListener == null) {
                Log.w(TAG, "No ITagControlListener");
            } else {

                switch (id) {
                    case R.id.btnTagCmdShare:
                        Log.v(TAG, "btn share pressed");
                        mTagControlListener.onTagShare(mEventItem);
                        break;

                    case R.id.btnTagCmdTrash:
                        Log.v(TAG, "btn trash pressed");
                        mTagControlListener.onTagTrash(mEventItem, mEventPos);

                        break;
                    default:
                        mTagControlListener.onTagSelect(mEventItem, mEventPos);
                        break;
                }
            }


        }
    };

}
