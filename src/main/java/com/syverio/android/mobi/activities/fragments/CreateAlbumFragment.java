/*
 * Runs the album-creation screen, where the user types an album name and then either finishes or
 * goes on to pick photos. onCreateView inflates the layout, calls init to bind the name field and
 * the add-photos button, and puts a custom bar with a title and a Done button on the host's
 * ActionBar. A text watcher keeps Done and add-photos enabled only while the name field is
 * non-empty. mAlbumName holds the name as last read, and onSaveInstanceState stores it. Tapping
 * the screen title shows or hides a tooltip, with myToolTipView tracking the one on screen.
 */
package com.syverio.android.mobi.activities.fragments;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.ChoosePhotosActivity;
import com.syverio.android.mobi.activities.CreateAlbumActivity;
import com.syverio.android.mobi.components.ClearEditText;
import com.syverio.android.mobi.components.SyveRioTextView;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.ArrayList;
import java.util.List;

public class CreateAlbumFragment extends BaseFragment implements ToolTipView.OnToolTipViewClickedListener{
	public static final String TAG = "CreateAlbumFragment";
	private View mCustomView;
	private SyveRioTextView doneBtn;
	private ClearEditText albumName;
	private SyveRioTextView albumAddPhotos;
	private List<Long> files;
	/**
	 * Static, so newInstance sets it for the class as a whole rather than for the returned
	 * fragment.
	 */
	protected static int mSetType;
	private String mAlbumName;

    private ToolTipRelativeLayout toolTipRelativeLayout;
    private ToolTipView myToolTipView;
	public void setMediaList(List<Long> files) {
		this.files = files;
	}

	public static CreateAlbumFragment newInstance() {
        CreateAlbumFragment f = new CreateAlbumFragment();
        mSetType = 2;
        return f;
    }
	
	View view;
	Activity activity=null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// init reads from this field, so it must be assigned before init is called on the next
		// line.
		view = inflater.inflate(R.layout.newalbum, container, false);
		 activity = getActivity();
		 init();
		 setHasOptionsMenu(true);
	        if (activity != null) {
	            ActionBar mActionBar = activity.getActionBar();
	            if (mActionBar != null) {
	                mCustomView = LayoutInflater.from(activity)
	                        .inflate(R.layout.action_bar_generic_done, null);
	                SyveRioTextView title = (SyveRioTextView) mCustomView
	                        .findViewById(R.id.title_text);
	                doneBtn = (SyveRioTextView) mCustomView
	                        .findViewById(R.id.doneBtn);
	                // Done starts disabled, because the name field has not been edited yet.
	                doneBtn.setEnabled(false);
	                title.setText(activity.getResources().getString(R.string.createAlbum));
	                mActionBar.setCustomView(mCustomView);
	                // The three flags are ORed so the bar shows the home icon, the up arrow and
	                // the custom view together.
	                mActionBar.setDisplayOptions(mActionBar.DISPLAY_SHOW_HOME
	                        | mActionBar.DISPLAY_HOME_AS_UP
	                        | mActionBar.DISPLAY_SHOW_CUSTOM);
	                mActionBar.setDisplayShowCustomEnabled(true);
	                
	                
	                SyveRioTextView tvMainTitle = (SyveRioTextView) view.findViewById(R.id.tvMainTitle);
	                toolTipRelativeLayout = (ToolTipRelativeLayout) view.findViewById(R.id.activity_main_tooltipRelativeLayout);	
	                tvMainTitle.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View view) {
	                        // A null myToolTipView means no tooltip is showing, so each tap on the
	                        // title toggles it on or off.
	                        if (myToolTipView == null) {
	                            addToolTipView();
	                        }
	                        else {
	                            myToolTipView.remove();
	                            myToolTipView = null;
	                        } 
	                    }
	                });
	                
	            }
	        }
		 // A restored name comes from the bundle key that onSaveInstanceState writes; otherwise
		 // the name is read from the freshly inflated field.
		 if (savedInstanceState!=null) {
			mAlbumName = savedInstanceState.getString("album_name"); 
		} else {
			mAlbumName = albumName.getText().toString();
		} 
	        
		albumName.addTextChangedListener(new TextWatcher() {

			  public void afterTextChanged(Editable s) {
				  // Both buttons follow whether the field is empty, so "a" enables them and
				  // deleting it disables them again. mAlbumName is not updated here.
				  if (s.length() != 0) {
					  if (doneBtn != null) {
						  doneBtn.setEnabled(true);
					  }
					  albumAddPhotos.setEnabled(true);					  
				  } else {
					  if (doneBtn != null)
						  doneBtn.setEnabled(false);
					  albumAddPhotos.setEnabled(false);	
				  }
				   
			  }

			  public void beforeTextChanged(CharSequence s, int start,
			    int count, int after) {
			  }

			  public void onTextChanged(CharSequence s, int start,
			    int before, int count) {
			  }


			});
		
		if (doneBtn != null)
		doneBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Reads the name before the field is cleared on the next line. Clearing fires the
				// watcher, which disables both buttons, and the host CreateAlbumActivity then
				// receives the saved name through finish.
				mAlbumName = albumName.getText().toString();
				albumName.setText("");
				// Called from a click on the UI thread, so runOnUiThread runs the block straight
				// away and the keyboard is hidden before the activity finishes.
				getActivity().runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
				        InputMethodManager imm = (InputMethodManager)(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				        imm.hideSoftInputFromWindow(albumName.getWindowToken(), 0);
				        
					}
				});
		   
				
			   ((CreateAlbumActivity)getActivity()).finish(mAlbumName);		
            }
        });
		albumAddPhotos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(getActivity(),
						ChoosePhotosActivity.class);
				// Reads the current text so ChoosePhotosActivity receives the name under the
				// "albumName" extra.
				mAlbumName = albumName.getText().toString();
				intent.putExtra("albumName", mAlbumName);
				startActivity(intent);
			}
		});

		return view;
	}

	@Override
	public void onStart() {
		super.onStart();	 
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();	 
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	private void init() {
		// The casts require these ids to resolve to a ClearEditText and a SyveRioTextView in the
		// newalbum layout.
		albumName = (ClearEditText) view.findViewById(R.id.albumName);
		albumAddPhotos = (SyveRioTextView) view.findViewById(R.id.tv_add_photos);
		// Add-photos stays disabled until the watcher sees a non-empty name.
		albumAddPhotos.setEnabled(false);
	}

	@Override
	public List<Integer> getActionButtons() {
		// A new empty list is returned on each call.
		return new ArrayList<>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the last name read (at creation, on Done or on add-photos), not necessarily the
		// field's current text.
		outState.putString("album_name", mAlbumName);
	}
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
		 Log.i(TAG, "onOptionsItemSelected");
	        boolean result = false;
	        long id = item.getItemId();
	        // Only the up/home item is handled and consumed; any other item returns false.
	        if (android.R.id.home == id) {
	            result = true;
				if (getActivity() != null) {
					getActivity().onBackPressed();
				}
				closeKeyboard();
	        }
	        return result;
	    }

	 private void closeKeyboard() {
		 // Skips the keyboard call when the fragment has no activity.
		 if (getActivity() != null) {
		        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		        imm.hideSoftInputFromWindow(albumName.getWindowToken(), 0);
		 }
	 }
	 
	 private void addToolTipView() {
		 if (getActivity() != null) {
		        ToolTip toolTip = new ToolTip()
		                .withText("A beautiful View")
		                .withColor(getActivity().getResources().getColor(R.color.keenai_teal_lt))
		                .withShadow()
		                .withAnimationType(ToolTip.AnimationType.FROM_TOP);
		        // The tooltip is anchored to the same title view whose click listener toggles it.
		        myToolTipView = toolTipRelativeLayout.showToolTipForView(toolTip, view.findViewById(R.id.tvMainTitle));
		        myToolTipView.setOnToolTipViewClickedListener(this);
		 }
	    }
	 
	 
	    @Override
	    public void onToolTipViewClicked(ToolTipView toolTipView) {
	        // Compares by identity, so only a click on the tooltip currently held resets the
	        // field, and the next title tap shows a new one.
	        if (myToolTipView == toolTipView) {
	            myToolTipView = null;
	        }
	    }
}
