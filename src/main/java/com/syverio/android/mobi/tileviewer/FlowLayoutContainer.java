/*
 * Wraps the tiled FlowLayout blocks and turns the block's title view into a tap-to-rename field.
 * On every size change it finds the title block and attaches click and long-click listeners. A
 * click, once an event id is set and multi-select is off, swaps the title label for an edit box,
 * shows the keyboard and, on confirm, renames the matching MediaSet. A long click broadcasts the
 * event id and block number locally. A touch listener from getTileTouchListener records the last
 * touched tile, child id and image id, and forwards them to the IContainerListener, whose values
 * the getters return in place of the local copies once a listener is set.
 */
package com.syverio.android.mobi.tileviewer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.EFHomeActivity;
import com.syverio.android.mobi.activities.fragments.MultiSelectInfo;
import com.syverio.android.mobi.activities.fragments.TiledGalleryFragment;
import com.syverio.android.mobi.components.SyveRioEditText;
import com.syverio.android.mobi.components.FlowLayout;
import com.syverio.android.mobi.components.OverlayImageView;
import com.syverio.android.mobi.media.ImageTrack;

import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

/**
 * Wrapper class for the tiled layout.
 * - Is a LinearLayout to hold the FlowLayouts within
 * - Hooks the title block for click / long press handling
 *
 */
public class FlowLayoutContainer extends LinearLayout {

	private static String TAG = "FlowLayoutContainer";
	
	// debug logging switch
	private static final boolean D = false;
	
	// "multi select" control listener for toggling the MultiSelectContainer
    private IContainerListener mContainerListener = null;	
    
    // last click pointers, for multiple select context menu
    private int mLastClickChildId = 0;
    /**
     * Local copies of the last touch. The getters read them only while no container listener is
     * set; otherwise the listener's values are returned.
     */
    private View mLastClickTileView = null;	
    private long mLastClickImageId = 0;
    
    // -1 when no event is attached
    private long eventId = -1;
    /**
     * Sent with the long-press broadcast; stays -1 until setEventBlockNum is called.
     */
    private int eventBlockNumber = -1;
    
    /**
     * True from the moment enableEditableTitle opens the edit box until an editor action or the
     * back key closes it.
     */
    private boolean editing = false;

	public FlowLayoutContainer(Context context) {
		super(context);
	}
		
	public FlowLayoutContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		// init reads attrs directly, so these inflation constructors expect a non-null
		// AttributeSet; the one-argument constructor skips init.
		init(attrs);
	}
	
	public FlowLayoutContainer(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}
	
	
	/**
	 * While this stays -1, a title click does not open the editor, but a long press still
	 * broadcasts -1 as the event id.
	 */
	public void setEventId(long eventId) {
		this.eventId = eventId;
	}

	public void setEventBlockNum(int blckNum) {
		this.eventBlockNumber = blckNum;
	}

	/**
	 * Once set, the setLastClick* methods forward to this listener and the getLastClick* methods
	 * read from it instead of the local fields.
	 */
	public void setContainerListener(IContainerListener multiSelContainer) {
		if (D) Log.i(TAG, "setMultiSelectContainer() to : IContainerListener=" + multiSelContainer);
		mContainerListener = multiSelContainer;
	}
	
	// is EditText title currently active for keyboard
	public boolean isEditing() {
		if (D) Log.d(TAG, "isEditing?=" + editing);
		return editing;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (D) Log.d(TAG, "onSizeChanged (w,h) = " + w + "," + h);
		int childCount = this.getChildCount(); 
		
		// debug dump of the FlowLayout children
		final boolean DEBUG = false;
		// DEBUG is a constant false, so this child dump never runs.
		if (DEBUG) {
			for (int i=0; i < childCount; i++) {
				try {
					View child = getChildAt(i);
					if (child instanceof FlowLayout) {
						if (D) Log.d(TAG, "onSizeChanged FlowLayout has #children : " + ((ViewGroup)child).getChildCount());
					}
				} catch (Exception e) {
					break;
				}
			}				
		}
		
		// add hook to catch the Title block onclick.
		try {
			// Runs on every size change; setOnClickListener and setOnLongClickListener replace the
			// previous listener, so repeated calls do not stack handlers.
			View titleBlock = findViewById(R.id.titleBlock);
			if (titleBlock != null) {
				titleBlock.setOnClickListener(mTitleBlockClickListener);
				titleBlock.setOnLongClickListener(mTitleBlockLongClickListener);
			} else {
				Log.w(TAG, "There is no Title Block, R.id.titleBlock");
			}
		} catch (Exception e) {
			Log.e(TAG, e.getMessage());
		}
	}	
	
	
	private OnClickListener mTitleBlockClickListener = new OnClickListener(){

		/**
		 * Mainly to grab edit box for our use instead of OS's
		 */
		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.titleBlock) {
				// Stored locally and forwarded so a following context menu sees the title block as
				// the last element clicked.
				mLastClickChildId = R.id.titleBlock;	// remember for Context Menu to use.
				setLastClickChildId(mLastClickChildId);
				if(D)Log.d(TAG, "Clicked TitleBlock from Gallery: " + eventId);
				
				// Renaming needs an attached event and no active multi-select; otherwise the click
				// only records the child id.
				if (eventId != -1 && !MultiSelectInfo.getInstance().isMultiSelect() ) {
					enableEditableTitle(true);
				} else {
					if(D)Log.d(TAG,"Don't do edittitle");
				}
			}
		}
	};
	
	// allow Event Long Press
	private OnLongClickListener mTitleBlockLongClickListener = new OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (D) Log.i(TAG, "onLongClick " + eventBlockNumber);
			// Delivered through LocalBroadcastManager on the application-wide context, so only
			// receivers registered in this process get it. Returning true consumes the long press,
			// so the click listener does not fire after it.
			String uiAction = "com.syverio.android.mobi.EVENT_HEADER_LONG_PRESS";
			Intent i = new Intent(uiAction);
			i.putExtra("com.syverio.android.mobi.EVENT_ID", eventId);
			i.putExtra("com.syverio.android.mobi.EVENT_BLOCK_NUM", eventBlockNumber);
			LocalBroadcastManager.getInstance(SyveRioAndroid.mContext).
								  sendBroadcast(i);
			return true;
		}
	};

	/**
	 * Posted by setImeVisibility(true), so it runs on a later pass of the UI thread after the
	 * focus change that triggered it. setImeVisibility(false) removes it if it has not run yet.
	 */
	private Runnable mShowImeRunnable = new Runnable() {
		@Override
		public void run() {
			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
					Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
			
				SyveRioEditText box = (SyveRioEditText) FlowLayoutContainer.this.findViewById(R.id.tvFlowNameEdit);
				
				imm.showSoftInput(box, 0);
			}
		}
	};	
	
	/*
	 * Interface for the MultiSelect Function
	 */
	
	public void setLastClickChildId(int childId) {
    	// Only forwards; the local last-click fields are not updated here, so callers that also
    	// want the local fallback must set those themselves.
    	if (mContainerListener != null) {
    		mContainerListener.onLastClickChildId(childId);
    	}
	}
	
	public void setLastClickTileView(View v) {
    	if (mContainerListener != null) {
    		mContainerListener.onLastClickTileView(v);
    	}		
	}
	
	public void setLastClickImageId(long id) {
    	if (mContainerListener != null) {
    		mContainerListener.onLastClickImageId(id);
    	}		
	}

	
	/**
	 * Returns the ID of last UI element clicked, or zero.
	 * 
	 * @return
	 */
	public int getLastClickChildId() {
		return ((mContainerListener != null) ?
				mContainerListener.getLastClickChildId() : mLastClickChildId);
    }

	
	/**
	 * Returns the View of the last touched tile (or null if not pressed yet).
	 * 
	 */
	public View getLastClickTileView() {
		return ((mContainerListener != null) ?
				mContainerListener.getLastClickTileView() : mLastClickTileView);
    }
	
	
	public long getLastClickTileImageId() {
		return ((mContainerListener != null) ?
				mContainerListener.getLastClickImageId() : mLastClickImageId);		
	}	

	/*
	 * To grab the ID/Tag of the pressed tile block
	 */
	View.OnTouchListener onTileTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View vTile, MotionEvent event) {
			// Only ACTION_DOWN is recorded; moves and ups pass through untouched.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				// remember this view clicked upon.
				long imageId = 0;
		        
		        if (vTile instanceof OverlayImageView) {
		        	OverlayImageView tile = (OverlayImageView)vTile;
		    		Object myTag = tile.getTag();
		        	if (myTag != null) {
		        		// The tag must be an ImageTrack or this cast throws; a tile with no tag
		        		// records image id 0.
		        		imageId = ((ImageTrack)myTag).imageid;
		        	}
		        	if (D) Log.d(TAG, " setOnTouchListener for imageId : " + imageId);
		        	
		        	mLastClickImageId = imageId;
		        	mLastClickChildId = vTile.getId();
		        	
		        	setLastClickChildId(mLastClickChildId);
		        	setLastClickImageId(mLastClickImageId);
		        } else if (vTile.getId() == R.id.titleBlock) {
					mLastClickChildId = vTile.getId();
    				setLastClickChildId(mLastClickChildId);
		        }
	        	
	        	// Recorded for any touched view, including ones that are neither a tile nor the
	        	// title block.
	        	mLastClickTileView = vTile;
		        setLastClickTileView(vTile);

	        if (D) Log.d(TAG, "onTouch(DOWN) remembered childId=" + mLastClickChildId + 
	        				  " child=" + mLastClickTileView +
	        				  " imageId=" + mLastClickImageId);
	    	}
			// Leaving the event unconsumed lets the view's own click and long-click handling still
			// run.
			return false;	// if false, foll. onClick called.
		}			  
	};

	  /**
	    * Return the pointer that handles tile clicks per grid block.
	    */
	    public View.OnTouchListener getTileTouchListener() {
	    	if (onTileTouchListener == null) {
	    		Log.e(TAG, "Err onTileTouchListener() not created!");
	    	}
			return onTileTouchListener;
		}
	    
	    
	    /**
	     * Has no effect on state; it only logs each attribute name and value when D is on.
	     */
	    private void init(AttributeSet attrs) {
	        int count = attrs.getAttributeCount();

	        for (int ix = 0; ix < count; ix++) {
	            String name  = attrs.getAttributeName(ix);
	            String value = attrs.getAttributeValue(ix);
	            if (D) Log.d(TAG, name + " = " + value);
	        }
	     }    	    
	    
		// set new label for album / event
		private void setNewLabel(MediaSet mediaSet, String newName) {
            // A null name is ignored, but an empty string is still written. Types 1, 2 and 3 each
            // log a different rename event; other types are renamed with no tracking. A
            // ModelException is printed and swallowed, so the caller cannot tell the rename
            // failed.
            if (newName != null) {
                try {
                    mediaSet.setName(newName);
                    if (mediaSet.getType() == 1L) {
                    	SyveRioAndroid.mixPanel.trackEventRename("photos",1,null);
                    } else if (mediaSet.getType() == 2L) {
                    	SyveRioAndroid.mixPanel.trackAlbumRename("photos", 1,null); 
                    } else if (mediaSet.getType() == 3L){
                    	SyveRioAndroid.mixPanel.trackTagRename("photos", 1,null);
                    }
                } catch (ModelException me) {
                    me.printStackTrace();
                }
            }
		}
		
		private void setImeVisibility(final boolean imeVisibility) {
			if (imeVisibility) {
				post(mShowImeRunnable);

			} else {
				// input is going away..
				removeCallbacks(mShowImeRunnable);	// incase it didn't go up, don't let it.
				
				InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				if (imm != null) {
					// Hides the keyboard for this view's window, whichever field it was opened
					// for.
					imm.hideSoftInputFromWindow(getWindowToken(), 0);
				}
			}
		}

		/**
		 * Turns the title of this flow layout block into an editable text box
		 * (to add or modify the current title).
		 */
		private void enableEditableTitle(boolean enable) {
			if (D) Log.d(TAG, "enableEditableTitle enable=" + enable);
			
			// Both run before the media set lookup, so the tooltip is removed and the guidance
			// flag stored even when no set is found.
			removeToolTip();
			updateSharedPrefAppGuidance();
			
			MediaLibrary mediaLib = SyveRioAndroid.getMediaLibrary();
			final MediaSet mediaSet = mediaLib.getMediaSet(eventId);
			// With no set, the method returns before the label and edit box are swapped, so the
			// title stays as it was.
			if (mediaSet == null) {
				Log.e(TAG, "No media set for : " +eventId);
				return;
			} 

			final TextView name = (TextView) findViewById(R.id.tvFlowBlockName);
			final SyveRioEditText editbox = (SyveRioEditText) findViewById(R.id.tvFlowNameEdit);
			
			name.setVisibility(View.GONE);
			editbox.setVisibility(View.VISIBLE);
			
			// An existing name is preloaded and fully selected on focus; with a null or empty name
			// the box keeps whatever text it already had.
			if (mediaSet.getName() != null && mediaSet.getName().length() > 0) {
				editbox.setText(mediaSet.getName());
				editbox.setSelectAllOnFocus(true);
			}
			
			// Ensure CR is always the default action for ENTER key press
			    editing = true;
	            editbox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	                @Override
	                public boolean onEditorAction(TextView v, int actionId,
	                        KeyEvent event) {
	                    if (D) Log.d(TAG, "editorAction: "+actionId+", event: "+(((event)!=null)?event.getAction():-1));
	                    // These four actions commit the text. For example, typing "Party" and
	                    // pressing Done sets the set's name to "Party" and shows it in the label.
	                    // Any other action closes the box without saving.
	                    if (actionId == EditorInfo.IME_NULL 
	                            || actionId == EditorInfo.IME_ACTION_DONE 
	                            || actionId == EditorInfo.IME_ACTION_NEXT
	                            || actionId == EditorInfo.IME_ACTION_GO ) {
	                       
	                        String title = editbox.getText().toString();
	                        setNewLabel(mediaSet, editbox.getText().toString());
	                        // The label takes the typed text even if setNewLabel failed to store
	                        // it.
	                        name.setText(title);
	                    }

	                    editbox.setVisibility(View.GONE);
	                    // An empty title hides the label entirely, leaving the title block with no
	                    // visible name.
	                    if (name.getText().length() > 0) {
	                    	name.setVisibility(View.VISIBLE);
	                    } else {
	                    	name.setVisibility(View.GONE);
	                    }                    

	                    editbox.clearFocus();
	                    setImeVisibility(false);
	                    editing = false;
	                    return true;
	                }
	            });
			
			// Drives the keyboard from focus: gaining focus posts the show runnable, losing it
			// cancels that and hides the keyboard.
			editbox.setOnFocusChangeListener(new OnFocusChangeListener() {
				public void onFocusChange(View v, boolean hasFocus) {
					if (D) Log.d(TAG, "onFocusChange: " + hasFocus);
					
					setImeVisibility(hasFocus);
					if (mContainerListener != null) {
						if (D) Log.d(TAG, "Focus title edit box so TiledListAdapter will know.");
					}else {
						if (D) Log.d(TAG, "Clicked title edit box, on HomeScreen.");
					}					
				}
			});

			editbox.setEventListener(new SyveRioEditText.EventListener() {
	            @Override
	            public boolean onBack() {
                    if (D) Log.d(TAG, "on Back - g2g.");

                        // Closes the editor without saving. If the box held focus, clearFocus
                        // fires the focus listener with false, which hides the keyboard.
                        editbox.setVisibility(View.GONE);
                        if (name.getText().length() > 0) {
                            name.setVisibility(View.VISIBLE);
                        } else {
                            name.setVisibility(View.GONE);
                        }

                        editbox.clearFocus();
                        editing = false;
                        // Returning false leaves the back key for the default handling.
                        return false;

	            }				
			});
			
			editbox.setImeOptions(EditorInfo.IME_ACTION_DONE);
			// Clearing and then requesting focus forces a fresh focus gain, so the focus listener
			// posts the keyboard even if the box was already focused.
			editbox.clearFocus();
			editbox.requestFocus();
			
		} // end of enable
		
	    private void removeToolTip() {
	    	// Only acts when the listener is a TiledGalleryFragment whose activity is an
	    	// EFHomeActivity. Nulling the field after removal makes later calls skip it.
	    	if( mContainerListener != null && mContainerListener instanceof TiledGalleryFragment ) {
	    		Activity a = ((TiledGalleryFragment)mContainerListener).getActivity();
	    		if( a != null && a instanceof EFHomeActivity ) {
	    	    	EFHomeActivity efhome = (EFHomeActivity)a;
	                if (efhome.myToolTipViewAddEventTitle != null) {
	                	efhome.myToolTipViewAddEventTitle.remove();
	                	efhome.myToolTipViewAddEventTitle = null;
	                }	    		
	    		}
	    	}
		}		
		private void updateSharedPrefAppGuidance(){
		  	// The static flag makes this write happen once per process. The preference value of
		  	// true is stored with a synchronous commit before the flag is set.
		  	if(SyveRioAndroid.inAppGuidanceAddEventName == false){
				Context context = SyveRioAndroid.mContext;
		    	context = SyveRioAndroid.mContext;
		    	SharedPreferences prefs = context.getSharedPreferences("syverio", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean("com.syverio.android.mobi.APP_GUIDANCE_ADD_EVENT_NAME", true);
                edit.commit();
    			SyveRioAndroid.inAppGuidanceAddEventName = true;
		  	}
		  }		
}
