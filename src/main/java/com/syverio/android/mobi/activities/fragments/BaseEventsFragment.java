/*
 * Base for fragments that receive app-wide events. registerEvents builds one
 * SyveRioUploadEventProcessor per fragment and wires this fragment as system, card or sync
 * callback according to mask bits; unregisterEvents disables it. Every event handler here is empty
 * except onSyncStart and onSyncStop, which drive the activity's progress indicator, so subclasses
 * override only what they need. onResume and onPause add and remove this fragment as a
 * connectivity listener while it is attached. It also supplies set-type helpers for delete labels
 * and a lookup of favorite media ids.
 */
package com.syverio.android.mobi.activities.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.widget.Button;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.SyveRioUploadEventProcessor;
import com.syverio.android.mobi.IConnectivityChangeListener;
import com.syverio.android.mobi.ISyncEventCallbacks;
import com.syverio.android.mobi.ISystemEventCallbacks;
import com.syverio.android.mobi.IUploadEventCallbacks;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.RxUploadInfo;
import com.syverio.android.mobi.domain.BasicMediaItem;
import com.syverio.android.mobi.domain.FileSet;
import com.syverio.android.mobi.media.MediaManager;

import fi.bralanor.card.receiver.ISyveRioCardEventCallbacks;
import fi.bralanor.commons.eflib.EFLibrary;
import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BaseEventsFragment extends BaseFragment implements
	IConnectivityChangeListener,
	ISyncEventCallbacks,
	ISystemEventCallbacks,
	IUploadEventCallbacks,
	ISyveRioCardEventCallbacks {
    
    public static final String TAG = "BaseEventsFragment";

    private final String NOTIF = "_get_notif";
    private final String BEF = "_bef";

    // Event mask bits for registerEvents()

    public static final int EVENTS_UPLOAD = 0x0001;
    /**
     * Bits are ORed into the mask; registerEvents tests only SYSTEM, CARD and SYNC, so EVENTS_ALL
     * (0xFFFF) selects those three.
     */
    public static final int EVENTS_SYSTEM = 0x0002;
    public static final int EVENTS_CARD =   0x0004;
    public static final int EVENTS_SYNC =   0x0008;
    public static final int EVENTS_ALL =    0xFFFF;

    /**
     * Static, so one value is shared by every instance of every subclass.
     */
    private static boolean mConnectivityInitOnce = false;

    public boolean connectivityInitOnce() { return mConnectivityInitOnce; }

    public static long DELAY_FOR_POSSIBLE_CONN_CHANGE = (90000);
    public static long DELAY_MAGIC_NUM_FOR_PING = (40000);
    
    /**
     * Created by the first registerEvents call and null until then.
     */
    protected SyveRioUploadEventProcessor mUploadEventProcessor;
    /**
     * Handler on the app's shared message thread looper, created together with the processor.
     */
    private Handler mMessageHandler;

    // Creates the event processor on first call, hooking up only the callbacks
    // selected by the mask; later calls just re-enable events.
    protected void registerEvents(Context context, int intrest) {
	String s = "register for events : " + this + NOTIF; 
	// On later calls the mask is ignored: the callbacks chosen on the first call stay, and events
	// are only re-enabled.
	if (mUploadEventProcessor != null) {
	    if (mMessageHandler.getLooper() == null) {
		throw new IllegalStateException ("bad looper");
	    }	    
	    mUploadEventProcessor.enableEvents(context, false);
	} else {
	    mUploadEventProcessor = new SyveRioUploadEventProcessor(this, TAG);
	    
	    // Example: a mask of EVENTS_SYSTEM | EVENTS_SYNC (0x000A) sets the system and sync
	    // callbacks but not the card one.
	    if ((intrest & EVENTS_SYSTEM) > 0) {
		mUploadEventProcessor.setSystemEventCallback(this); 
	    }
	    if ((intrest & EVENTS_CARD) > 0) {
		mUploadEventProcessor.setCardEventCallback(this);		
	    }
	    if ((intrest & EVENTS_SYNC) > 0) {
		mUploadEventProcessor.setSyncEventCallback(this);
	    }
	    
	    // Created before events are enabled, so a later call can check its looper before
	    // re-enabling.
	    mMessageHandler = new Handler(SyveRioAndroid.mMessageThread.getLooper());
	    mUploadEventProcessor.enableEvents(context, false);
	}
    }

    /**
     * Registers for every event kind the mask can select.
     */
    protected void registerEvents(Context context) {
    	registerEvents(context, EVENTS_ALL);
    }

    /**
     * Precondition: registerEvents must have run first; otherwise mUploadEventProcessor is null
     * and this throws NullPointerException.
     */
    protected void unregisterEvents(Context context) {
	mUploadEventProcessor.disableEvents(context);
    }

    // 
    // start some progress thing if any
    //
    public void onSyncStart() {
	// parent stays null when the fragment was built without setCallback, so progress starts only
	// when a callback exists.
	if (parent != null) {
	    parent.startProgress();
	}
    }

    //
    // stop the progress thing that is progressin
    //
    public void onSyncStop() {
	// Mirrors onSyncStart, so each sync start that reached parent is matched by a stop.
	if (parent != null) {
	    parent.stopProgress();
	}
    }

    public void onCardSearching() {
    }

    public void onCardConnecting() {
    }

    public void onCardConnected() {
    }

    public void onCardDisconnected() {
    }

    // Upload Events

    @Override
    public void onUploaderServiceStart() {
    }

    @Override
    public void onUploaderServiceStop() {
    }

    @Override
    public void onUploaderServiceUploadSessionStart(int totalFiles) {
    }

    @Override
    public void onUploaderServiceStartUpload(RxUploadInfo rxInfo) {
    }

    @Override
    public void onUploaderServiceProgressUpload(RxUploadInfo rxu) {
    }

    public void onUploaderServiceInterruptedUpload(RxUploadInfo rxu) {
    }

    @Override
    public void onUploaderServiceFinishUpload(RxUploadInfo rxInfo) {
    }

    @Override
    public void onUploaderServiceUploadSessionComplete(int totalFiles) {
    }

    public void onUploaderServiceError() {
    }

    // Receiver Events

    @Override
    public void onReceiverServiceStart() {
    }

    @Override
    public void onReceiverServiceStop() {
    }

    @Override
    public void onReceiverServiceStartUpload(RxUploadInfo rxu) {
    }

    @Override
    public void onReceiverServiceStartBody(RxUploadInfo rxu) {
    }
    
    @Override
    public void onReceiverServiceAltImageComplete(RxUploadInfo rxu) {
    }

    @Override
    public void onReceiverServiceProgressUpload(RxUploadInfo rxu) {
    }

    @Override
    public void onReceiverServiceInterruptedUpload(RxUploadInfo rxu) {
    }

    @Override
    public void onReceiverServiceFinishUpload(RxUploadInfo rxu) {
    }

    @Override
    public void onReceiverServiceUploadSessionComplete() {
    }

    @Override
    public void onReceiverServiceError() {
    }

    // System Events

    @Override
    public void onCardAvailable(int x, String s) {
    }

    @Override
    public void onCardGone() {
    }

    @Override
    public void onMediaQueued() {
    }

    // sync events

    @Override
    public void onSyncNotifyNewFile(long snh, String host) {
    }

    @Override
    public void onSyncNotifyNewFiles(List<FileSet> list) {
    }
    
    @Override
    public void onSyncNotifyFileUpdated(long snh, String host) {
    }

    @Override
    public void onSyncNotifyFileUpdated(List<FileSet> list) {
    }

    @Override
    public void onSyncNotifyFileDeleted(long snh, String host) {
    }

    @Override
    public void onSyncNotifyNewSet(long snh, String host) {
    }

    @Override
    public void onSyncNotifySetUpdated(long snh, String host) {
    }

    @Override
    public void onSyncNotifySetDeleted(long snh, String host) {
    }
    
    @Override
    public void onSyncNotifyAcctUpdate() {
    }

    /**
     * Handler supplied from outside for incremental-sync UI updates; null until
     * setIncSyncUiHandler is called.
     */
    protected Handler mUiUpdateHandler = null;

    public void setIncSyncUiHandler(Handler handler) {
	mUiUpdateHandler = handler;
    }
    
    @Override
    public void onDbUpdate() {
    }

    @Override
    public void onPreferenceUpdate() {
    }

    //
    // Connectivity change callback implemention
    ///////////////////////////////////////////////////////////////////////
    @Override
    public void onCircConnectivityChanged(boolean conn, int netType) {       
        String s = 
            "onCircConnectivity(override me). " +
             "connected=" + conn + " netType:" + netType;
    }
    
        
    @Override
    public void onResume() {
    	super.onResume();
    	// Registration is skipped when the fragment is detached, and onPause applies the same
    	// check, so adds and removes stay paired.
    	if (getActivity() != null) {
	    String s = "onResume()- : " + this;
    	    SyveRioAndroid.mConnStatusReceiver.addConnChangeListener(this);
    	}
    }

    @Override
    public void onPause() {
    	super.onPause();
    	if (getActivity() != null) {
    	    SyveRioAndroid.mConnStatusReceiver.removeConnChangeListener(this);
    	}
    }

    // custom delete of media
    protected void deleteMedia(Set<BasicMediaItem> mediaList) {
    	// Left intentionally blank
    }
    
    // favoritism 
    protected void addToFavorites(Set<BasicMediaItem> selectedFiles, boolean add) {
    	// Left intentionally blank
    }
    
    // 
    // check if given set is a deleteToTrash set item.
    //
    protected boolean isDeleteToTrashSetItem(int setType) {
	// Types 1, 4, 7 and 8 are delete-to-trash; every other value, including 2 and 3, gives false.
	boolean deleteToTrash = false;
	switch (setType) {
	    case 1:
	    case 4:
	    case 7:
	    case 8:
		deleteToTrash = true;
		break;
				
	    default:
		deleteToTrash = false;
		break;
	}
	String s = "isDeleteToTrashSetItem()? : " + deleteToTrash;
	return deleteToTrash;				
    }
	
    /**
     * A Helper function that relabels the "Delete" button in the action-bar to the correct label/action for different sets
     * @param setType
     *            -- the type of the set
     * @param delBtn
     *            -- the Button instance to adjust the label on
     * @return Delete for deleteToTrash sets, Remove for sets whose items are removed, otherwise null
     */
    protected String changeDeleteToRemoveIfNeeded(int setType, Button delBtn) { 	
    	Resources res = SyveRioAndroid.mContext.getResources();    	
	String labelDel = res.getString(R.string.DeleteButton);
	String labelRem = res.getString(R.string.RemoveButton); 
	String label = null;
		
	// Types 1, 4, 7 and 8 return the Delete text and leave the button as it is. Types 2 and 3 set
	// the button's text and top icon to Remove and return that text. Any other type returns null
	// and leaves the button untouched; e.g. setType 3 gives a Remove button. delBtn is used only
	// for 2 and 3, so it may be null for the other types.
	switch (setType) {
	    case 1:
	    case 4:
	    case 7:
	    case 8:
		label = labelDel;
		break;
	    
	    case 2:
	    case 3:
		String s = "adjustBtnLabelToRemoveIfNeeded() --> " + labelRem;
		delBtn.setText(labelRem);
		delBtn.setCompoundDrawablesWithIntrinsicBounds(0,
							       R.drawable.ic_bottom_remove_btn, 0, 0);
		label = labelRem;
		break;
		
	    default:
		break;
	}		
	return label;
    }
    
    //
    // collect the ids of all media in the favorites set.
    //
    protected Set<Long> findFavoritesMedia_Expensive(MediaManager mediaMgr) {
	// The result is an empty set, never null, when the library can't be obtained, there is no
	// favorites set, or reading its items fails.
	Set<Long> favMediaList = new HashSet<Long>();
    	MediaLibrary eflib;
	
    	try {
	    eflib = EFLibrary.getInstance();
    	} catch (ModelException e1) {
	    e1.printStackTrace();
	    return favMediaList;
    	}
        // The favorites set is looked up by the library's own favorite set id.
        MediaSet favSet = eflib.getMediaSet(eflib.getFavoriteSetId());
	
    	if (favSet != null) {	    
    	    List<MediaItem> items; 
	    try {
		items = favSet.getItems(0);
	    } catch (ModelException e) {
		e.printStackTrace();
		return favMediaList;
	    }	  	    
	    // Ids go into a HashSet, so an item listed twice yields one id.
	    for (MediaItem item : items) {
		favMediaList.add(item.getId());
	    }
	}
	return favMediaList;
    }
}
