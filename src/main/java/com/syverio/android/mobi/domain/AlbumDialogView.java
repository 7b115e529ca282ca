/*
 * Shows a dialog for adding a set of selected file ids to an album, either an existing album
 * picked from a list or a new one named in a text field. handleDialogMultipleItems builds the
 * dialog, fills a horizontal strip with the selected items and a list with albums from
 * getCurrentAlbums, newest first. Typing refilters the list through the same method and swaps in a
 * new adapter. A list tap or a keyboard action passes the name, the ids and the chosen album (or
 * null) to AlbumCreateAndAddPhotosHelper, which reports back through getStatus.
 */
package com.syverio.android.mobi.domain;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.adapters.AlbumListAdapter;
import com.syverio.android.mobi.adapters.HPhotoListAdapter;
import com.syverio.android.mobi.components.AlbumCreateAndAddPhotosHelper;
import com.syverio.android.mobi.components.ClearEditText;
import com.syverio.android.mobi.components.HorizontalListView;

import fi.bralanor.commons.media.MediaSet;

import gnu.trove.list.TLongList;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AlbumDialogView extends BaseDialogView implements
AlbumCreateAndAddPhotosHelper.StatusCallBack{
	
	public static final int ALBUM_SHARE = 0;
	public static final int ADHOC_SHARE = 1;
	private static final String TAG = "AlbumDialogView";
	/**
	 * Used both for the media library query and by every AlbumCreateAndAddPhotosHelper made here,
	 * so the listing and the add step work on the same kind of set.
	 */
	protected int mSetType = 2;
	private	Context mContext;

	int shareType;
	String from;
	/**
	 * Holds the list behind the adapter on screen; the text watcher replaces it before setting the
	 * new adapter and the click listener indexes it, so a tap position maps to the filtered list
	 * the user sees.
	 */
	List<MediaSet> albums;
		
	public AlbumDialogView(Activity a) {
		super (a);
		mContext = a;
	}	

	public void setShareType(int shareType) {
		this.shareType = shareType;
	}
	
	public void setFrom(String from) {
		this.from = from;
	}
	
	/**
	 * Keeps only the last space-separated word of the typed text and wraps it in % signs, so
	 * "summer trip" becomes "%trip%"; null means no filter. The result comes back sorted newest
	 * first.
	 */
	protected List<MediaSet> getCurrentAlbums(String filter) {
		if (filter != null) {
			String[] parts = filter.split(" ");
			// Text made only of spaces, such as "  ", splits into zero parts because split drops
			// trailing empty strings, so it is logged and treated as no filter.
			if (parts.length == 0) {
				Log.e(TAG, "filter parse error: " + filter);
				filter = null;
			} else {
				String lastName = parts[parts.length - 1];
				filter = "%" + lastName + "%";
			}
		}
		@SuppressWarnings("unchecked")
		List<MediaSet> albums = SyveRioAndroid.getMediaLibrary().getFilteredSets(mSetType,
				0, 300, 1, filter);
		Collections.sort(albums, new AlbumCompare());
		
		return albums;
	}

	@Override
	public void handleDialogMultipleItems(final TLongList listOfFileIds) {
		if (mActivity != null) {
			String handleMessage = "handleDialog, total items: "+ listOfFileIds.size();

			dialog = new Dialog(mActivity, android.R.style.Theme_Dialog);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.addtoalbum);
			dialog.setOnCancelListener(onCancelListener);
			dialog.setOnDismissListener(onDismissListener);
			
			final TextView tv = (TextView)dialog.findViewById(R.id.navtitle);
			tv.setText(mActivity.getResources().getString(R.string.addToAlbum));
			
			btnSpeak = (ImageButton)dialog.findViewById(R.id.btnSpeak);
			TextView selected = (TextView)dialog.findViewById(R.id.noof);
			// The count fills the placeholder in the string resource, e.g. 3 selected ids give the
			// resource text with 3 in it.
			selected.setText(String.format(mContext.getResources().getString(R.string.items_selected), listOfFileIds.size()));
			
			if (isSpeechRecogSupported()){
				btnSpeak.setVisibility(View.GONE);
			}else{
				btnSpeak.setVisibility(View.GONE);
			}
			
			//Do not dismiss dialog on touching outside it. Dismiss only on done/cancel.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setCancelable(false);
			
			editText = (ClearEditText)dialog.findViewById(R.id.albumName);

			// Show all the albums
			albums = getCurrentAlbums(null /* show all the albums */);				
			String foundMessage = "Found "+albums.size()+" albums to show ";
			HPhotoListAdapter adapter = new HPhotoListAdapter(mContext,listOfFileIds);

			HorizontalListView hlv	= (HorizontalListView) dialog.findViewById(R.id.hlist);
			hlv.setAdapter(adapter);
			
			final ListView albumList = (ListView)dialog.findViewById(R.id.albumList);
			final AlbumListAdapter albumAdapter = new AlbumListAdapter(mContext,0, albums);
			albumList.setAdapter(albumAdapter);			
									
			albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, int pos, long id){
				String clickMessage = "clicked pos "+pos;
				AlbumCreateAndAddPhotosHelper albumHelper = new AlbumCreateAndAddPhotosHelper(mContext,mSetType,from);
				albumHelper.setStatusCallBack(AlbumDialogView.this);
				// A position equal to albums.size() is the row after the last album: with 4
				// albums, tapping position 4 creates a new album named by the current text, with
				// no MediaSet passed.
				if(pos == albums.size()) {
					albumHelper.completeAddToAlbum(editText.getText().toString(),listOfFileIds,null);
				}else {
				    MediaSet album = albums.get(pos);						  
					albumHelper.completeAddToAlbum(album.getName(),listOfFileIds,album);	

				}
				// Clearing the text fires the text watcher once more, which reloads the unfiltered
				// list before the dialog is dismissed.
				editText.setText("");
				dismiss();
			}
			});			
			// Enter button
			editText.setOnEditorActionListener(new TextView.OnEditorActionListener(){        
			@Override       
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Each accepted action adds to an album named by the typed text with a null
				// MediaSet, even when that text matches an existing album. True is returned for
				// every action, so the event is consumed either way.
				if (actionId == EditorInfo.IME_ACTION_DONE||actionId == 5||actionId == EditorInfo.IME_ACTION_GO) {
					/* handle textWatcher text*/

					AlbumCreateAndAddPhotosHelper albumHelper = new AlbumCreateAndAddPhotosHelper(mContext,mSetType,from);
					albumHelper.setStatusCallBack(AlbumDialogView.this);
					albumHelper.completeAddToAlbum(editText.getText().toString(), listOfFileIds,null);
					editText.setText("");
					InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(Activity.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
					dismiss();
				}
				return true;				
			}
		}); 

		editText.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {}

			@Override
			public void beforeTextChanged(CharSequence s, int start,int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start,int before, int count) {
				String filter = s.toString();
				// A new adapter is built on every change; setEnableCreateAlbum is on only when
				// some text has been typed.
				albums = getCurrentAlbums(filter.length() > 0 ? filter : null);
				AlbumListAdapter albumAdapter = new AlbumListAdapter(mContext,0, albums);
				albumAdapter.setEnableCreateAlbum(filter.length() > 0); // Enable "create album" option
				albumList.setAdapter(albumAdapter);
			}
		});

		btnSpeak.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for free-form speech recognition through the activity; if no activity can
				// handle it, a toast is shown and the dialog stays open.
				Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
						RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
				try {
					mActivity.startActivityForResult(intent, 82);						
					editText.setText("");	
					dismiss();
				} catch (ActivityNotFoundException a) {
					Toast t = Toast.makeText(mActivity, "Opps! Your device doesn't support Speech to Text", Toast.LENGTH_SHORT);
					t.show();
				}
			}
		});

		editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					Window w = dialog.getWindow();
					if (w != null) {
						// Keeps the soft keyboard shown while the name field has focus.
						w.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
					}
				}
			}
		});
		
		dialog.show();						
		}
	}		

	
	/**
	 * Orders MediaSets by getDate, latest first; comparing rather than subtracting keeps large
	 * long dates from overflowing an int result.
	 */
	public static class AlbumCompare implements Comparator<MediaSet>{
		@Override
		public int compare(MediaSet x1, MediaSet x2) {
			if (x1.getDate() < x2.getDate()){
				return 1;
			}else if(x1.getDate() >x2.getDate()){
				return -1;			
			}else{
				return 0;
			}
		}
				
	}

	/**
	 * Removes each character that is not an ASCII letter, digit or whitespace, e.g. "Trip #2!"
	 * becomes "Trip 2".
	 */
	public String stripString(String tag_edit){
		return tag_edit.replaceAll("[^a-zA-Z0-9\\s]", "");		
	}
		  
	/**
	 * Callback from AlbumCreateAndAddPhotosHelper; stores its result in the inherited status
	 * field.
	 */
	@Override
	public void getStatus(boolean mStatus) {
		  status=mStatus;
	}
}
