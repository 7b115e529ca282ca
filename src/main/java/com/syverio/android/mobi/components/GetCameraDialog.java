/*
 * Two-step Wi-Fi camera picker: the list first shows one row per make, and tapping one swaps in
 * every camera of that make as model rows. Tapping a model calls onCameraSelected on the static
 * sCallback and dismisses. newInstance filters the makes, keeps both lists in fields and labels in
 * the arguments, and stores the callback statically and on the instance. onDestroy clears the
 * static callback only if it still belongs to this dialog.
 */
package com.syverio.android.mobi.components;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.IDialogBaseCallback;
import com.syverio.android.mobi.camera.CameraType;
import com.joanzapata.android.widget.IconTextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class GetCameraDialog extends DialogFragment {
    private final String TAG = "GetCameraDialog";
    
    private static final String TITLE = "title"; 

    private static final String POSLABEL = "poslabel";
    private static final String NEGLABEL = "neglabel";
 
    private static final String MSG = "msg"; 
    private static final String DLGSTYLE = "dlgstyle";
    private static final String DLGTHEME = "dlgtheme";
    
    /**
     * Static, so shared by all instances; the latest onCreate or newInstance overwrites them.
     */
    public static String mMsg;
    public static String mTitle;
    public static CameraListener sCallback;   
    private CameraListener mCallback;
    
    /**
     * cameraSets is the per-make list shown first; allCameraSets keeps the unfiltered input used
     * to find models.
     */
    List<CameraType> cameraSets = new ArrayList<CameraType>();
    List<CameraType> allCameraSets = new ArrayList<CameraType>();

    TextView tvTitle;
     
    /**
     * Set true by the first row tap and never reset; it selects both the click action and the text
     * CameraArrayAdapter shows.
     */
    private boolean modelPhase = false;
    
    private void cameraSets(List<CameraType> cameraSets) {
    	
    	this.cameraSets = cameraSets;
    }

    private void allCameraSets(List<CameraType> allCameraSets) {
    	
    	this.allCameraSets = allCameraSets;
    }

    public static GetCameraDialog newInstance(
    		CameraListener cb, String title,  
    		List<CameraType>  availableWifiCameras,
    		String posLabel, String negLabel) {
    	
 	   GetCameraDialog f = new GetCameraDialog();
 	   
	   // Filter cameras
 	   // 1. Don't show unknown and generic cameras (camera type 0)
 	   // 2. Remove duplicate manufacturers (will handle models later)
 	   List<CameraType> filteredCameras = new ArrayList<CameraType>(availableWifiCameras.size());
 	   HashSet<Integer> makeList = new HashSet<Integer>();
 	   // Keeps the first camera seen per make and drops type 0: [make A model X, make A model Y,
 	   // make B model Z, a type 0 camera] becomes [A X, B Z].
 	   for (CameraType ct :availableWifiCameras) {
 		   if (ct.cameraType()== 0) {
 	 		   String log = "Removed " + ct.makeDescription();
 	 		   continue;
 		   } 
 		   if (!makeList.contains(ct.cameraMake())) {
 			   filteredCameras.add(ct);
 			   makeList.add(ct.cameraMake());
 		   }
 	   }
 	   // The lists go into fields, not the arguments, so only the instance built here holds them.
 	   f.cameraSets(filteredCameras);
 	   f.allCameraSets(availableWifiCameras);
 	   
       Bundle args = new Bundle();
       args.putString(TITLE, title);
       args.putString(POSLABEL, posLabel);
       args.putString(NEGLABEL, negLabel);
       
       args.putInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
       args.putInt(DLGTHEME, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
       
       // Replaces any earlier static callback; the instance copy lets onDestroy tell whether the
       // static one is still its own.
       sCallback = cb;
       f.mCallback = cb;
 
       f.setArguments(args);

 	   return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceStates) {
        super.onCreate(savedInstanceStates);
       
            mTitle = getArguments().getString(TITLE);
            mMsg = getArguments().getString(MSG);

  		  
       // Missing keys fall back to STYLE_NO_TITLE and theme 0.
       int style = getArguments().getInt(DLGSTYLE, DialogFragment.STYLE_NO_TITLE);
       int theme = getArguments().getInt(DLGTHEME, 0);
 		  
		setStyle(style, theme);

    }
    
    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// Leaves the static callback alone if a newer dialog has replaced it, so destroying an old
    	// dialog does not cut off the new one.
    	if (sCallback == mCallback) {
    		sCallback = null;
    	}
    	mCallback = null;
    }

    @Override public void onStart() {
    	 super. onStart();     
    	
    
    	 // The window is checked for null before its parameters change.
    	 Window window = getDialog().getWindow();
    	 
    	 if (window != null) {
    		 WindowManager.LayoutParams windowParams = window.getAttributes();
    		 windowParams.dimAmount = 0.7f;
    		 // Adds FLAG_DIM_BEHIND to the window's other flags, with dimAmount 0.7.
    		 windowParams.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
    		 window.setAttributes(windowParams);  	 
    	 }

    } 
    
    @Override 
	public View onCreateView(LayoutInflater inflater, ViewGroup container, 
	                         Bundle savedInstanceState) {

		View dlgView = inflater.inflate(R.layout.get_wifi_camera , container);
		tvTitle = (TextView)dlgView.findViewById(R.id.navtitle);
		
		TextView tv = (TextView) dlgView.findViewById(R.id.generic_dialog_msg);
		

		IconTextView btnCancel = (IconTextView)dlgView.findViewById(R.id.cancelBtn);
		btnCancel.setOnClickListener(new View.OnClickListener() {
	  		    @Override
	  		    public void onClick(View v) {
	  		    	dismiss();
	  		    }
	  	});	
		
		final ListView lv = (ListView) dlgView.findViewById(R.id.cameraList);
		
		final Activity a = getActivity();
		CameraArrayAdapter adapter = new CameraArrayAdapter(
				a, 
				R.layout.item_row_camera_sets, 
				cameraSets);

		lv.setAdapter(adapter);
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		    @Override
		    public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
		       // The tag is the CameraType set by CameraArrayAdapter.getView; anything else is
		       // logged and ignored.
		       Object o = itemView.getTag();
		       if (o != null && o instanceof CameraType) {
		    	   CameraType selectedCamera = (CameraType) o;
		    	   
		    	   // First click and !modelPhase, then looking for model
		    	   List<CameraType> modelList = new ArrayList<CameraType> ();;
		    	   
		    	   if (!modelPhase) {
		    		   modelPhase = true;
		    		   
		    		   // Matches on make across the unfiltered list, so the picked row itself and
		    		   // any type 0 camera of that make are included; in the example, tapping A
		    		   // lists A X and A Y.
		    		   for (CameraType camera : allCameraSets) {
		    			   if (camera.cameraMake() == selectedCamera.cameraMake()) {
		    				   modelList.add(camera);
		    			   }
		    		   }
			    	   tvTitle.setText(getString(R.string.selectModel));

					   CameraArrayAdapter adapter = new CameraArrayAdapter(
							a, 
							R.layout.item_row_camera_sets, 
							modelList);

		    		   // modelPhase is already true, so the new adapter's rows show model
		    		   // descriptions.
		    		   lv.setAdapter(adapter);
		    	   } else {
		    		   // Return the current selected camera;
		    		   String log = "set as: " + selectedCamera.cameraMake();
		    		   
		    		   // The callback comes from the static field; if it is null, only the
		    		   // notification is skipped and the dialog still closes.
		    		   if (sCallback != null)
		    			   sCallback.onCameraSelected(selectedCamera);
				       dismiss();
		    		}
		       } else {
		    	   Log.e(TAG, "Invalid view tag: " + o);
		       }
		    }
		});

		// Title from the arguments; the model phase later replaces it with the selectModel string.
		tvTitle.setText(mTitle);
		
		String log = "onCreateView()"
		 + "  title:" + mTitle 
		 + "  msg:" + mMsg;

		return dlgView;
		
	}
	
    /**
     * Inflates a new row on every getView call without reusing convertView, picks model or make
     * text from the outer modelPhase, and tags the row with its CameraType.
     */
    private class CameraArrayAdapter extends ArrayAdapter<CameraType> {
    	private final Context context;
    	private final List<CameraType> cameras;

	    public CameraArrayAdapter(Context context, int rowLayout, List<CameraType> cameras) {
	      super(context, rowLayout, cameras);
	      
	      this.context = context;
	      this.cameras = cameras;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater inflater;

	    	inflater = (LayoutInflater)context.getSystemService(
	    			Context.LAYOUT_INFLATER_SERVICE);

	    	View rowView = inflater.inflate(R.layout.item_row_camera_sets, parent, false);
		    
	    	SyveRioTextView setName = (SyveRioTextView) rowView.findViewById(R.id.item_row_name);
	    	
	    	CameraType camera = cameras.get(position);
		    
	    	if (modelPhase) {
	    		setName.setText(camera.modelDescription());
	    	} else {
	    		setName.setText(camera.makeDescription());
	    	}
	    	rowView.setTag(camera);
	    	
		    return rowView;
	    }
	}
    
    /**
     * Acts only while the dialog exists: the primaryBtn path notifies and then dismisses, the
     * secondaryBtn path dismisses and then notifies.
     */
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
  	  @Override
  	  public void onClick(View v) {
  		
  		  int id = v.getId(); 
  		  
  		
  		  if (getDialog() != null) {
	  		  switch (id) {
	  		    case R.id.primaryBtn:
	  		
 			    	if (sCallback != null) {
							
					      sCallback.onPositiveClick();
					}
					getDialog().dismiss();
 				    break;
	  		    case R.id.secondaryBtn:
	  		    	getDialog().dismiss();
	  		    	if (sCallback != null) {			
					      sCallback.onNegativeClick();
					}
	  		    	break;
	  		  }
  		  }
  	  }

  	};


    /**
     * Camera selection callback interface
     */
    public interface CameraListener extends IDialogBaseCallback {
        /**
         * Called with a camera tapped in the model phase, just before the dialog dismisses.
         */
        public void onCameraSelected(CameraType camera);
        public void onPositiveClick();
        public void onNegativeClick();
    }
   
}
