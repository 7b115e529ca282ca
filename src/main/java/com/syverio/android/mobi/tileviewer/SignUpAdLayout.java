/*
 * Attaches one click handler to two child views, looked up by id after each size change, and turns
 * their clicks into integer commands for a listener given through setSignUpAdListener. The handler
 * reads the listener field at click time, so the listener may be set before or after layout.
 * Clicks made while no listener is set are only logged.
 */
package com.syverio.android.mobi.tileviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.syverio.android.mobi.R;
import com.joanzapata.android.widget.IconTextView;

public class SignUpAdLayout extends FrameLayout {
    private String TAG = "SignUpAdLayout";
    private Context mContext = null;
    private ISignUpAdListener mSignUpAdListener;
    private RelativeLayout addCloudLayout;
    private IconTextView iconSynccancel;

    /**
     * Only logs the action code. It returns false, so the touch is not consumed and the touched
     * view's own handling still runs.
     */
    protected View.OnTouchListener mOnImageTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            int actionCode = event.getAction();
            Log.v(TAG, "onTouch() action()=" + actionCode);

            return false;
        }
    };

    public SignUpAdLayout(Context context) {
        super(context);
        mContext = context;
    }

    public SignUpAdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    public SignUpAdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Can be replaced or cleared at any time. A null listener makes both commands do nothing but
     * log.
     */
    public void setSignUpAdListener(ISignUpAdListener listener) {
        mSignUpAdListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        int childCount = getChildCount();

        Log.v(TAG, "onSizeChanged (w,h) = " + w + "," + h
                + ";  childCount=" + childCount);
        super.onSizeChanged(w, h, oldw, oldh);

        // Runs on every size change, so the lookups and wiring repeat after each resize.
        // setOnClickListener replaces the previous listener rather than adding one, so repeats do
        // not stack handlers.
        setUpCmdPanel(this);
    }

    /**
     * Searches this view's own subtree. Either id may be absent from the inflated layout, which is
     * why each result is null-checked before wiring.
     */
    private void setUpCmdPanel(View topLayout) {
        addCloudLayout = (RelativeLayout) topLayout.findViewById(R.id.rl_addCloud);
        iconSynccancel = (IconTextView) topLayout.findViewById(R.id.iconSynccancel);


        if (addCloudLayout != null) {
            addCloudLayout.setOnClickListener(mAdCmdListener);
        }
        if (iconSynccancel != null) {
            iconSynccancel.setOnClickListener(mAdCmdListener);
        }
    }

    View.OnClickListener mAdCmdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            // Both wired views share this handler, so the view id alone decides the command: 1 for
            // the add-cloud block and 0 for the cancel icon.
            switch (id) {
                case R.id.rl_addCloud:
                    Log.v(TAG, "AddCloud clicked.");
                    if (mSignUpAdListener != null) {
                        // 1: add cloud
                        mSignUpAdListener.onSignUpCommand(1);
                    }
                    break;
                case R.id.iconSynccancel:
                    Log.v(TAG, "iconSynccancel clicked.");
                    if (mSignUpAdListener != null) {
                        // 0: close the ad panel
                        mSignUpAdListener.onSignUpCommand(0);
                    }
                    break;
                // Ids not listed here cannot reach this handler through setUpCmdPanel, but are
                // ignored if they do.
                default:
                    break;
            }
        }
    };
}
