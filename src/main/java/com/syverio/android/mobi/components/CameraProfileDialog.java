/*
 * A base dialog fragment that edits a camera profile step by step: model, then mode, then submode,
 * then the remaining settings. newInstance picks the subclass from the camera make and model and
 * puts the title, profile id, style and theme in the arguments, which onCreate reads back.
 * onActivityCreated runs initCameraProfile, casts the attached context to the listener and then
 * calls buildCameraProfile. buildCameraProfile loads each step already chosen and builds the
 * choices for the first step that is still null. onDetach clears the context and the shared static
 * listener.
 */
package com.syverio.android.mobi.components;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IDialogBaseCallback;
import com.syverio.android.mobi.camera.CameraNames;
import com.syverio.android.mobi.camera.CameraType;
import com.syverio.android.mobi.domain.CameraProfile;

import org.json.JSONObject;

public abstract class CameraProfileDialog extends DialogFragment {

	public interface CameraProfileListener extends IDialogBaseCallback {
		public void onProfileUpdated(JSONObject newProfile);
		public void onAdd(JSONObject newProfile);
		public void onCancel();
		public void onError(int errorCode, String message);
	}

	private final String TAG = "CameraProfileDialog";
	/**
	 * Static, so one listener is shared by all instances. Any instance's onDetach clears it for
	 * every instance.
	 */
	protected static CameraProfileListener cameraListener;
	
	protected CameraProfile camProfile;
	protected Context context;
	protected LinearLayout profileLayout;
	protected String mTitle;
	protected int selectedCameraId;
	TextView tvTitle;
	private boolean modelPhase = false;

	public static class CameraNotSupportedException extends IllegalArgumentException {
		public CameraNotSupportedException() { super(); }
		public CameraNotSupportedException(String s) { super(s); }
		public CameraNotSupportedException(String message, Throwable cause) { super(message, cause); }
		public CameraNotSupportedException(Throwable cause) { super(cause); }
	}
	
	/**
	 * Each of these holds one chosen step. Null means that step's choices still need to be built,
	 * which is what buildCameraProfile checks.
	 */
	protected JSONObject cameraModel;
	protected JSONObject modeSetting;
	protected JSONObject submodeSetting;
	protected JSONObject restOfSettings;

	private static final String TITLE = "title";
	private static final String SELECTED_PROFILE = "selectedProfile";
	private static final String DLGSTYLE="dlgstyle";
	private static final String DLGTHEME="dlgtheme";
	
	public static CameraProfileDialog newInstance(String title, int selectedProfileId, CameraProfileListener cb, String cameraMac, CameraType cameraType)
			throws CameraNotSupportedException {
		CameraProfileDialog camDialog;

		// Only CAMERA_MAKE_GOPRO with model HERO4 or HERO4_PLUS is supported; every other make or model
		// throws CameraNotSupportedException.
		switch (cameraType.cameraMake()) {
    		case CameraNames.CAMERA_MAKE_GOPRO:
    			switch (cameraType.cameraModel()) {
    				case CameraNames.CAMERA_MODEL_HERO4:
    				case CameraNames.CAMERA_MODEL_HERO4_PLUS:
    					camDialog = new GoproProfileDialog();
    		            // onCreate applies the style and theme stored here through setStyle.
    		            Bundle args = new Bundle();
    		            args.putString(TITLE,title);
    		            args.putInt(SELECTED_PROFILE, selectedProfileId);
    		    		args.putInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
    		    		args.putInt(DLGTHEME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    		            camDialog.setArguments(args);

    		            return (camDialog); 
    				default:
    					throw new CameraNotSupportedException("Unsupported GoPro Camera Model");
    			}
    		default:
    			throw new CameraNotSupportedException("Unsupported Camera");
    	}
	}

	/**
	 * The framework needs an empty public constructor to recreate a fragment, so all state travels
	 * through the arguments.
	 */
	public CameraProfileDialog() {
		
	}
	
	public void onAttach(Context activity) {
		super.onAttach(activity);
	    context = activity;
	}

	public void onDetach() {
		super.onDetach();
		cameraListener = null;
		context=null;
	}
	
	public void onActivityCreated (Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

	    // This runs before the listener cast and the build, so a subclass can prepare its fields
	    // first. The base version does nothing.
	    initCameraProfile();

		try {
			// If the context does not implement CameraProfileListener, this throws a
			// ClassCastException that names the context.
			cameraListener = (CameraProfileListener) context;
		} catch (ClassCastException e) {
			throw new ClassCastException(context.toString()+" must implement CameraProfileListener");			
		}

	    buildCameraProfile();
	}

	public void onCreate(Bundle savedInstanceStates){
		super.onCreate(savedInstanceStates);
		mTitle = getArguments().getString(TITLE);

		int style = getArguments().getInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
		// A theme of 0 lets setStyle pick its default theme for the style. The selected profile id
		// below falls back to -1.
		int theme = getArguments().getInt(DLGTHEME, 0);
		
		selectedCameraId = getArguments().getInt(SELECTED_PROFILE,-1);
		
		setStyle(style, theme);
	}
	
	protected void initCameraProfile() {
		
	}
	
	public void onStart(){
		super.onStart();
		
		Window window = getDialog().getWindow();
		if( window != null ) {
		    WindowManager.LayoutParams windowParams = window.getAttributes();
		    // On the scale from 0 (no dimming) to 1 (fully dark), 0.7 darkens the content behind
		    // the dialog.
		    windowParams.dimAmount = 0.7f;
		    // Adds FLAG_DIM_BEHIND to the existing window flags.
		    windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		    window.setAttributes(windowParams);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View dlgView = inflater.inflate(R.layout.camera_profile, container);
		// This is the container that buildCameraProfile clears and that the subclass steps fill.
		profileLayout = (LinearLayout) dlgView.findViewById(R.id.camera_profile);

		String s = "onCreateView()  title:"+mTitle;
		
		return dlgView;
	}
	
	protected void buildCameraProfile() {
		// Without a context nothing is built, for example after onDetach has cleared it.
		if (context == null ) {
			Log.e(TAG, "context or camProfile are not available");			
		} else {
			profileLayout.removeAllViews();
		
			// Example: with cameraModel and modeSetting set but submodeSetting null, this loads
			// the model and the mode and then builds the submode choices.
			if ( cameraModel == null ) {
				buildModelSelections();				
			} else {
				loadSelectedModel();
				if ( modeSetting == null ) {
					buildModeSelections();	
				} else {
					loadSelectedMode();
					if ( submodeSetting == null) {
						buildSubmodeSelections();					
					} else {
						loadSelectedSubmode();
						if ( restOfSettings == null ) {
							buildRestOfOptions();
						} else {
							loadRestOfOptions();
						}
					}
				}
			}		
		}
	}

	protected abstract void loadCameraProfile();

	/**
	 * Each build method shows the choices for one step, and each load method restores a step
	 * already chosen. buildCameraProfile calls them in the order model, mode, submode, rest.
	 */
	protected abstract void buildModelSelections();
	protected abstract void buildModeSelections();
	protected abstract void buildSubmodeSelections();
	protected abstract void buildRestOfOptions();
	
	protected abstract void loadSelectedModel();
	protected abstract void loadSelectedMode();
	protected abstract void loadSelectedSubmode();
	protected abstract void loadRestOfOptions();
	
}
