/*
 * The operations a host activity offers its fragments: viewing and sharing media, menu and
 * multiselect state, tags, albums and videos, nav bar control, a progress indicator, posting UI
 * work, publishing albums, showing dialogs and importing. Fragments pass themselves as the
 * Fragment argument where an action needs the caller.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.Fragment;
import android.view.View;

import com.syverio.android.mobi.domain.EventItem;
import com.syverio.android.mobi.domain.SetInfo;
import com.syverio.android.mobi.media.MediaManager;

import java.util.List;

public interface IActivityCallbacks {
    
    public void viewLargerImage(Fragment f, MediaManager mm, int id, int mediaSource);
    public void sendToShare(List<Long> uids, View v, MediaManager mm, long refId);
    public void setSelectAll(boolean bSelectAll); 
    public void closeMenu();
    public boolean isMenuOpen();
    public boolean menuSelected(long id);
    public boolean setMultiselectMode(boolean bMSel);
    public boolean isInMultiselectMode();
    public void makeTag(Fragment f);
    public void makeAlbum(Fragment f, List<Long> uids);   
    public void showAlbum(Fragment f, long albumId, int subType, int albumType);
    public void showVideo(Fragment f, long videoId, String caption, long created);  
    
    // nav
    public void setNavType(int id);
    public void setNavVisibility(int vis);
    public View getNavView();
    public boolean actionButtonEvent(int id);
    public boolean selectEvent(EventItem mi, MediaManager mediaMgr);
    public void updateNavBar();
    
    // nav bar
    public void setTitle(String title);
    
    public void startProgress();
    public void stopProgress();
    /**
     * Takes the work as a Runnable for the host to run.
     */
    public void updateUI(Runnable r);
    public void publishAlbum(Fragment f, long uid, SetInfo setInfo, int publishMode, int albumType);
    /**
     * Takes the same callback, title, message and two labels as GenericDialogFragment's two-button
     * newInstance.
     */
    public boolean requestDialog(IDialogSimpleCallback cb, String title, String msg, String posText, String negText);
	public void importAll();
}
