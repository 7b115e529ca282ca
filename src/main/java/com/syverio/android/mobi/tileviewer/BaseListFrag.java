/*
 * Base ListFragment for the tiled event lists, keeping state its subclasses share: a dirty flag,
 * tablet mode, selected index, title, first visible child offset and an event model.
 * getSmartEventModel returns the fragment's own model when set, otherwise the global one held by
 * TiledListAdapter, which loadModel replaces with a new model before starting its setup thread
 * with this fragment as listener. The model load callbacks here are empty, for subclasses to fill.
 * showWaitSpinner and dismissWaitSpinner queue delayed messages to WaitDlgHandler, which reaches
 * the fragment through a weak reference and opens or closes the single progress dialog.
 */
package com.syverio.android.mobi.tileviewer;

import android.app.ListFragment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.components.CenteredProgressDialog;
import com.syverio.android.mobi.domain.EventItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class BaseListFrag extends ListFragment implements IHomeEventModelListener, IListScrollListener {

    protected View mLayoutWithList;
    private final String TAG = "BaseListFrag";
    protected TiledListAdapter mTiledListAdapter = null;
    protected Animation mClickAnim;
    /**
     * Checked by loadModel; while it is false every loadModel call starts a load.
     */
    protected boolean mHomeEventModelLoaded = false; 
    /**
     * SHOW_WAIT is used both as arg1 and as the message what, so dismissWaitSpinner can cancel
     * pending shows by what.
     */
    protected final int SHOW_WAIT = 1; 
    protected final int HIDE_WAIT = 0; 
    protected String mFragTitle;
    protected int mTileTemplateId;
    /**
     * Null until setOwnEventModel is called; getSmartEventModel then falls back to the global
     * model.
     */
    private HomeEventModel mOwnEventModel = null;
    protected CenteredProgressDialog mWaitDialog;
    protected Handler mWaitDlgHandler;
    private boolean mTabletScreenView = false;
    /**
     * -1 means nothing is selected.
     */
    private int mSelectedIndex = -1;
    
    private boolean mFragDirty = false;
    public boolean isFragDirty(){
        String LOG_MSG = "isFragDirty()? = " + mFragDirty;
        return mFragDirty;
    }
    /**
     * Returns the value just stored.
     */
    public boolean setFragDirty(boolean bFragDirty){
        mFragDirty = bFragDirty;
        return mFragDirty;
    }
    
    public void setTabletScreenView(){
       mTabletScreenView = true; 
    }
    
    public boolean isTabletScreenView(){
        String LOG_MSG = "isTabletScreenView?=" + mTabletScreenView;
        return mTabletScreenView;
       
    }

    public int getSelectedIndex(){
        return mSelectedIndex;
    }
    
    public int setSelectedIndex(int index){
        return mSelectedIndex = index;
    }
    
    public int getTemplateId() {
        return mTileTemplateId;
    }
    
    /**
     * A new model is created on each call and becomes the global TiledListAdapter model before its
     * setup thread starts. A load starts when that fresh model's list type differs from listType
     * or when mHomeEventModelLoaded is false.
     */
    protected void loadModel(int listType, Long argId) {
        String LOG_MSG = "loadModel() listType=" + listType;
        HomeEventModel homeEventModel = new HomeEventModel();
        homeEventModel.setContext(getActivity());

       
        if(homeEventModel.getEventListType() != listType || !mHomeEventModelLoaded) {
            homeEventModel.setEventListType(listType, argId);
            TiledListAdapter.setHomeEventModel(homeEventModel);
            homeEventModel.runSetupThread(this);
        }
    }
    
    /**
     * The title is always stored; it is written to tvMainTitle only when mLayoutWithList already
     * exists.
     */
    public void setTitle(String title) {
        mFragTitle = title;
        // Set title to layout
        if(mLayoutWithList != null) {
            TextView tvText = (TextView)mLayoutWithList.findViewById(R.id.tvMainTitle);
            if(tvText!=null && mFragTitle != null) tvText.setText(mFragTitle);
        }
    }
    public String getTitle() {
        return mFragTitle;
    }
    
    
    /**
     * Scroll so the item at pos is displayed yOffset from the top of the view.
     * @param pos list position, clamped to the last item
     * @param yOffset distance from the top of the view
     * @param byWhom arbitrary string for identification/debug.
     * */
    public void scrollToListPosition(int pos, int yOffset, String byWhom) {
        if(null == mTiledListAdapter){
            return;
        }
        int size = mTiledListAdapter.getCount();
        // Clamps too-large positions to the last item: with 10 items, pos 15 becomes 9. An empty
        // adapter gives -1.
        if (pos > size - 1) {
            pos = size - 1;
        }
        
        String LOG_MSG = "scrollToListPosition() : " + pos + ", yOffset=" + yOffset
                + ", byWhom?=" + byWhom;

        // getListView throws when the content view is not created yet; the scroll is then skipped
        // and logged.
        try {
            getListView().setSelectionFromTop(pos, yOffset);
        } catch (Exception e) {
            Log.e(TAG, "Unable to scroll: " + e.getMessage());
        }
    }
    
    /**
     * Returns 0 when the list view is not available yet.
     */
    public int getFirstVisibleItemPos(){
        int pos = 0;
        try {
            pos = getListView().getFirstVisiblePosition();
        } catch(IllegalStateException ex) {
            Log.e(TAG, "getFirstVisibleItemPos Content view not created yet. " + ex.getMessage());
            ex.printStackTrace();      
        }
        String LOG_MSG = "getFirstVisibleItemPos = " + pos;
        return pos;
    }
    
    /**
     * Stored and returned for IListScrollListener callers; this class only holds the value.
     */
    private int mFirstVisibleChildOffset = 0;
    @Override
    public void setFirstVisibleListChildOffset(int val){
        mFirstVisibleChildOffset = val;
    }
    
    @Override
    public int getFirstVisibleListChildOffset(){
        return mFirstVisibleChildOffset;
    }
    
    /**
     * Each call queues one more show message; showWaitDialog closes any existing dialog first, so
     * at most one dialog stays referenced.
     */
    protected void showWaitSpinner(long delay) {
        if(mWaitDlgHandler == null) {
            mWaitDlgHandler = new WaitDlgHandler(this);
        }
        Message msg = new Message();
        msg.arg1 = SHOW_WAIT;
        msg.what = SHOW_WAIT;
        mWaitDlgHandler.sendMessageDelayed(msg, delay);
    }
    /**
     * Pending show messages are removed before the hide is queued. Example: showWaitSpinner(500)
     * then dismissWaitSpinner(0) within 500 ms means the dialog never appears.
     */
    protected void dismissWaitSpinner(long delay) {
        if(mWaitDlgHandler == null) {
            mWaitDlgHandler = new WaitDlgHandler(this);
        }
        Message msg = new Message();
        msg.arg1 = HIDE_WAIT;
        mWaitDlgHandler.removeMessages(SHOW_WAIT);
        mWaitDlgHandler.sendMessageDelayed(msg, delay);
    }
    
    protected void showWaitDialog() {
        showWaitDialog(false);
    }
    /**
     * Any current dialog is closed first; nothing is shown while the fragment is not attached to
     * an activity.
     */
    protected void showWaitDialog(boolean  cancelable) {
        dismissWaitDialog();
        if(getActivity() != null) {
            mWaitDialog = CenteredProgressDialog.show(getActivity(), null, null, true, cancelable);
        }
    }
    
    /**
     * Shows a dialog with a message that cannot be cancelled, after closing any current one; a
     * detached fragment only logs a warning.
     */
    protected void showWaitDialog(String message) {
        if(mWaitDialog != null) {
            try { mWaitDialog.dismiss(); } catch(IllegalArgumentException ex) {}
            mWaitDialog = null;
        }
        if(getActivity() == null) {
            Log.w(TAG, "getActivity() is null");
        } else {
            mWaitDialog = CenteredProgressDialog.show(getActivity(), null, message, true, false);
        }
    }
    
    /**
     * An IllegalArgumentException from dismiss is ignored and the reference is still cleared.
     * Returns true only when a dialog was referenced.
     */
    protected boolean dismissWaitDialog() {
        boolean rc = false;
        if(mWaitDialog != null) {
            try { mWaitDialog.dismiss(); } catch(IllegalArgumentException ex) {}
            mWaitDialog = null;
            rc = true;
        }
        return rc;
    }
    
    /**
     * Empty hooks for subclasses to override.
     */
    @Override
    public void onHomeEventModelLoadBegin() {}
    @Override
    public void onHomeEventModelLoadFinished(List<EventItem> listOfItem, boolean isFreshModel, String calledBy) {}

    @Override
    public void setOwnEventModel(HomeEventModel hem, String byWhom) {
        String LOG_MSG = "setOwnEventModel() by:" + byWhom
                + ",  model=" + hem.toString();
        mOwnEventModel = hem;
    }

    @Override
    public HomeEventModel getOwnEventModel() {
        String LOG_MSG = "getOwnEventModel()  model=" + mOwnEventModel + ", this="+this;
        return mOwnEventModel; // could be NULL
    }
    /**
     * The own model wins; otherwise the static model in TiledListAdapter is returned, which may
     * also be null.
     */
    public HomeEventModel getSmartEventModel() {
        String LOG_MSG = "";
        HomeEventModel hem;
        if(getOwnEventModel() != null) {
            LOG_MSG = "getSmartEventModel() - OWN model:" + getOwnEventModel().toString();
            hem = getOwnEventModel();
        } else {
            LOG_MSG = "getSmartEventModel() - GLOBAL model:" + TiledListAdapter.getHomeEventModel();
            hem = TiledListAdapter.getHomeEventModel();
        }
        return hem;
    }
    
    /** ------------------------------------------------------------------------ Handler */
    public static class WaitDlgHandler extends Handler { 
        /**
         * A weak reference, so queued delayed messages do not keep the fragment reachable.
         */
        WeakReference<BaseListFrag> thisFrag;     
        public WaitDlgHandler(BaseListFrag blf) {
            thisFrag = new WeakReference<BaseListFrag>(blf);
        }           
        @Override
        public void handleMessage(Message msg) {
            // If the fragment has been collected, the message is dropped.
            BaseListFrag blf = thisFrag.get();
            if(blf != null) {
                int showcode = msg.arg1;
                String LOG_MSG = "mWaitHandler showcode:" + showcode;
                // Dispatches on arg1; any other value is ignored.
                if(showcode == blf.SHOW_WAIT) {
                    blf.showWaitDialog();
                } else if(showcode == blf.HIDE_WAIT) {
                    blf.dismissWaitDialog();
                }
            }
        }
    }

    
}
