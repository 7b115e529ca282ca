/*
 * Lets the user browse folders in a preference dialog and pick a new base folder for received
 * media. onBindDialogView wires the list and the two layout buttons. Each row tap makes
 * reloadDirectoryList refill the shared fileList through FileListAdapter, with dir tracking the
 * folder on screen. The primary button compares dir with currentDir; if they differ and
 * SyveRioStorage accepts the new base, a warning asks for confirmation, and OK starts a background
 * task whose completion records dir as the receive folder. Cancel and failure paths reset both dir
 * and currentDir to the stored base folder.
 */
package com.syverio.android.mobi.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.domain.SyveRioStorage;
import com.syverio.android.mobi.utils.SyveRioAndroidUtils;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

/**
 * Preference dialog for choosing the media receive folder. currentDir holds the folder in use and
 * dir the folder being browsed. A different choice is applied through SyveRioStorage and a warning;
 * confirming the warning moves the .vcache data.
 */
public class FileSystemChooserPreference extends DialogPreference {

    /**
     * Tag for this class's Log calls, including those in the static makeDir.
     */
    public static final String TAG = "FileSystemChooserPreference";

    protected Context context;
    protected TextView navBarText;
    
    protected String defaultValue;

    protected String startingDirectoryPath;

    /**
     * Folder in use when browsing starts; every cancel or failure path sets it and dir back to
     * SyveRioStorage.getBaseMediaStorage().
     */
    protected File currentDir;
    /**
     * chooserFilter reads these flags on each listing, so by default only directories show and
     * names starting with "." are hidden.
     */
    protected boolean showDirectories = true;
    protected boolean showFiles = false;
    protected boolean showHidden = false;
    protected ListView listView;

    /**
     * FileListAdapter holds this same list object, so changes made by loadNewList appear after
     * notifyDataSetChanged.
     */
    protected ArrayList<FileItem> fileList = new ArrayList<FileItem>();
    protected FileListAdapter fileListAdapter;
    /**
     * Folder currently listed; reloadDirectoryList reassigns it on every navigation, and
     * moveCompleted reads it when the move task finishes.
     */
    protected File dir;
    protected String dirPretty;


	/**
	 * Dismisses first, then applies the browsed folder only when it differs from currentDir.
	 */
	protected View.OnClickListener mOnClickListener = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
				// Done.  Perform the action
				getDialog().dismiss();
				
				SyveRioStorage estor = SyveRioStorage.getInstance(context);
				String log = "onDialogClosed new rx media location=" + dir.getAbsolutePath();
				
			      // The reference test is false when both fields hold the same File, as after any
			      // reset; otherwise paths are compared, so picking the folder already in use does
			      // nothing.
			      if (currentDir != dir && !currentDir.getAbsolutePath().equals(dir.getAbsolutePath())) {
			    	  
			    	  // If setupNewBaseDirectory returns false, a write-permission toast shows and
			    	  // both fields revert, so no warning or move follows.
			    	  if (estor.setupNewBaseDirectory(currentDir, dir)) {
			    		  showWarning();
			    	  } else {
			    		  Toast.makeText(context, context.getString(R.string.writePermission), Toast.LENGTH_LONG).show();
			    		  currentDir = dir = new File(estor.getBaseMediaStorage());
			    	  }
			      } 
		  }
	};
	
    public FileSystemChooserPreference(Context context, AttributeSet attrs) { 
        super(context, attrs); 
        // context is stored before initialize, which passes it to SyveRioStorage.getInstance.
        this.context = context;

        initialize();
    } 

    public FileSystemChooserPreference(Context context, AttributeSet attrs, int defStyle) { 
        super(context, attrs, defStyle); 
        this.context = context;
        
        initialize();
    } 



    /**
     * Starts browsing at the stored base folder, marks the preference persistent and sets the
     * layout in which onBindDialogView finds navtitle, both buttons and itemListView.
     */
    protected void initialize() {
    	
    	SyveRioStorage estor = SyveRioStorage.getInstance(context);
    	currentDir = dir = new File(estor.getBaseMediaStorage());

    	
    	dirPretty = beautifyName(dir, false);
    	
    	String log = "Starting with dir=" + dir.getAbsolutePath();

    	
        setPersistent(true);

        setDialogLayoutResource(R.layout.list_of_items);
    }
    
    public void showDirectories(boolean b) {
        showDirectories = b;
    }

    public void showFiles(boolean b) {
        showFiles = b;
    }

    public void startingDirectory(String path) {
        startingDirectoryPath = path;
    }

    public void showHidden(boolean b) {
        showHidden = b;
    }

    /**
     * One row: name is the bare file name used to build paths, prettyName the text shown; the ".."
     * row shows "UP".
     */
    public static class FileItem {
        public String name;
        public String prettyName;
        
        public FileItem() {
        	
        }
        
        public FileItem(String name, String prettyName) {
        	this.name = name;
        	this.prettyName = prettyName;
        }
   }

    /**
     * Linear search of the current listing; returns the first matching prettyName, or name itself
     * when no row matches.
     */
    protected String getPrettyName(String name) {
    	
    	for (FileItem fitem : fileList) {
    		if (fitem.name.equals(name)) {
    			Log.i(TAG, "Found '" + name + "' => " + fitem.prettyName);
    			return fitem.prettyName;
    		}
    	}
    	Log.i(TAG, "pretty name not available");
    	return name;
    }

 
     /**
      * Clears the title and both built-in buttons before the superclass builds the dialog, leaving
      * the layout's primaryBtn and secondaryBtn to close it.
      */
     @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
         builder.setTitle(null);
         builder.setPositiveButton(null, null);
		 builder.setNegativeButton(null, null);
		 super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        
        TextView tv = (TextView)v.findViewById(R.id.navtitle);
        tv.setText(context.getResources().getString(R.string.prefMediaStorage_title));
        // The same bar then shows the folder being browsed, set by reloadDirectoryList.
        navBarText = tv;
        
		Button button = (Button) v.findViewById(R.id.primaryBtn);
		button.setOnClickListener(mOnClickListener);
		
		Button button2 = (Button) v.findViewById(R.id.secondaryBtn);
		// Discards the browsed choice by resetting dir and currentDir to the stored base folder.
		button2.setOnClickListener(new View.OnClickListener() {
			  @Override
			  public void onClick(View v) {
				  if (getDialog() != null) {
				    getDialog().dismiss();
				  }
				  
				  SyveRioStorage estor = SyveRioStorage.getInstance(context);
				  currentDir = dir = new File(estor.getBaseMediaStorage());

              }
		});
		
        listView = (ListView)v.findViewById(R.id.itemListView);

        // reloadDirectoryList calls loadNewList and notifyDataSetChanged on this adapter and
        // writes to navBarText, so both must be assigned before it runs.
        fileListAdapter =
            new FileListAdapter (context, R.layout.basic_list_item, fileList);
        
		reloadDirectoryList(dir.getAbsolutePath(), null);
            
        listView.setAdapter(fileListAdapter);
        
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(selectListener);
        
        // Resets both fields to the stored base folder, then checks each row whose name equals
        // that folder's absolute path.
        int i = 0;
		SyveRioStorage estor = SyveRioStorage.getInstance(context);
		currentDir = dir = new File(estor.getBaseMediaStorage());
        
        for (FileItem fitem : fileList) {
        	if (fitem.name.contentEquals(currentDir.getAbsolutePath())) {
        		listView.setItemChecked(i, true);
        	}
        	i++;
        }
        
    }
 
    /**
     * Gives the bare name, so "/sdcard/DCIM" yields "DCIM", which reloadDirectoryList appends to
     * dir's path.
     */
    protected String getRootName(File f) {
    	return f.getName();
    }
 
    /**
     * Returns the bare name; showSubCategoryCount is not consulted here.
     */
    protected String beautifyName(File f, boolean showSubCategoryCount) {
		return f.getName(); 		
    }

    /**
     * Both matchInternal and matchExternal return null for every path.
     */
    protected String matchInternal(String path) {
    	return null;
    }
    
    protected String matchExternal(String path) {
    	return null;
    }
    
    protected class FileListAdapter extends ArrayAdapter<FileItem> {
        private Context context;
        ArrayList<FileItem> fileList;
        
        
        
        /**
         * Replaces all rows with tempList in the order listFiles gave; a ".." row with text "UP"
         * comes first unless rootDir is true. dirPretty is also refreshed from the outer dir.
         */
        public void loadNewList(File [] tempList, boolean rootDir) {
            fileList.clear();
            
        	dirPretty = beautifyName(dir, false);
            
            if (!rootDir) {
            	fileList.add(new FileItem("..", "UP"));
            }
        
            for (File f : tempList) {
            	FileItem fitem = new FileItem();
            	fitem.name =getRootName(f);
            	fitem.prettyName = beautifyName(f, true);
            	
            	String log = "adding: " + fitem.name + " - " +  fitem.prettyName;
                fileList.add(fitem);
            }        	
        }
        
        public FileListAdapter(Context context, int textViewResourceId,
                               ArrayList<FileItem> fileList) {
            super(context, textViewResourceId, fileList);
            this.fileList = fileList;
            this.context = context;
            
           }
  
        /**
         * Reuses convertView when given. Text and tag are set only when prettyName is non-null, so
         * such a row keeps what the recycled view held; selectListener reads the tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
               LayoutInflater vi = (LayoutInflater)context.getSystemService(
                   Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.basic_list_item, null);
            }

            FileItem fitem = fileList.get(position);
            String fileOrDir = fitem.prettyName;
      
            if (fileOrDir != null) {
            	CheckedTextView tv = (CheckedTextView) v.findViewById (R.id.item_name);
                tv.setText (fileOrDir);
                v.setTag (fitem); 
            }

            return v;
         }    
    }

    /**
     * Takes (source path, destination path); only params[1] is used, passed to cleanDirectory with
     * ".nomedia" in its name array, and the result is always true.
     */
    private class MoveHomeDirectoryTask extends AsyncTask<Object, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Object... params) {
            final String newDir = (String) params[1];
            
            String log = "cleaning " + newDir;
            SyveRioAndroidUtils.cleanDirectory  (newDir, new String [] {".nomedia"});
            return true;
        }

        /**
         * Runs on the UI thread: dismisses the progress dialog from moveFromOriginal, ignoring
         * anything thrown, clears pdialog and reports to moveCompleted.
         */
        @Override
        protected void onPostExecute(Boolean result) {
 	           if (pdialog != null) {
	               try {
	            	   pdialog.dismiss();
	               } catch (Throwable throwable) {
	               }
	               pdialog = null;
	           }
            moveCompleted(result.booleanValue());
        }
    }


    /**
     * True only when the folder did not exist and mkdirs created it; an existing folder, a failed
     * mkdirs or a SecurityException give false.
     */
    public static boolean makeDir(String dir) {
    	
    	File vcacheDir = new File(dir);
    	
    	if (!vcacheDir.exists()) {
    		try {
				if (vcacheDir.mkdirs()) {
					String log = "Made " + vcacheDir.getName() + " directory";
					return true;
				} else {
					Log.e(TAG, "Failed to make " + vcacheDir.getName() + " directory");
				}

			} catch (SecurityException e) {
				e.printStackTrace();
			}

    	}
    	return false;
    }
    
  
    /**
     * Cuts at the last "/": "/sdcard/DCIM" reloads "/sdcard", while "/sdcard" gives "" and nothing
     * reloads; "/" is under 2 characters and returns at once.
     */
    private void goUpOneLevel(String dirname) {
    	 

    	if (dirname.length() < 2) {
    		return;
    	}   	
    	String newdirname;
    	
    	newdirname = dirname.substring(0, dirname.lastIndexOf("/"));
    	if (newdirname.length() > 0) {
    		reloadDirectoryList (newdirname, null);
    	}
    }
 
	/**
	 * The ".." row goes up from dir; any other row descends into dir plus the row's name, then
	 * re-checks the tapped position if it was checked.
	 */
	private AdapterView.OnItemClickListener selectListener = new AdapterView.OnItemClickListener() {
		@Override
    	public void onItemClick(AdapterView<?> arg0, View v,
    							int index, long id) {

    			FileItem fileOrDir = (FileItem) v.getTag();

    			if (fileOrDir == null) {
    				Log.e(TAG, "Error getting file on click");
    			} else if (fileOrDir.name.equals("..")) {
    				goUpOneLevel(dir.getAbsolutePath());
    			} else {
    				reloadDirectoryList (dir.getAbsolutePath(), fileOrDir.name);
    				
    		        CheckedTextView tv = (CheckedTextView) v.findViewById (R.id.item_name);
    		        
    		        boolean isChecked  = tv.isChecked();
    		        
    		        if (isChecked) {
    					String log = "dir.getAbsolutePath() : " + dir.getAbsolutePath();
    		        	listView.setItemChecked(index, true); 
    		        }
    			}
		}
	};
	

    /**
     * ("/sdcard", "DCIM") lists "/sdcard/DCIM" and shows "/sdcard/DCIM/" in the nav bar. A path
     * under 2 characters ("/" or "") counts as the top and gets no ".." row.
     */
    protected void reloadDirectoryList (String dirname, String fname) {
    	if (fname != null) {
    		dirname = dirname + "/" + fname;
    	}
    	File fdir = new File(dirname);
   	
    	TextView tv = navBarText;
    	tv.setText(dirname+"/");
		boolean isTopDir = dirname.length() < 2;

 
     	// Set before listing so the ".." row and later taps start from this folder.
     	dir = fdir;
     	String log = "reload dir: " + dirname;
     	
    	File [] tempList = fdir.listFiles(chooserFilter);

       // fall back to the root if the directory could not be listed
    	if (tempList == null) {
    		fdir = new File("/");
    		dir = fdir;
    		isTopDir = true;
    		tv.setText("/");
    		tempList = fdir.listFiles(chooserFilter);
    		if (tempList == null)  tempList = new File [0];
    	}

    	fileListAdapter.loadNewList (tempList, isTopDir);
 		fileListAdapter.notifyDataSetChanged();
    	
      }
     

    /**
     * Shared by moveFromOriginal and MoveHomeDirectoryTask.onPostExecute; null while no move runs.
     */
    CenteredProgressDialog pdialog = null;

    /**
     * Only success changes the receive folder, using dir as it stands when the task ends, so
     * resetting dir before then changes what is applied.
     */
    protected void moveCompleted(boolean success) {
    	String log = "move " + (success ? "successful" : "failed");
    	if (success) {
    		// change media directory
    		SyveRioStorage estor = SyveRioStorage.getInstance(context);
    		estor.changeMediaReceiveFolder(dir.getAbsolutePath());
    	}
    }
    
    /**
     * Works on the "Mobi/.vcache/" subfolders of currentDir and dir. Equal paths report failure at
     * once, leaving the receive folder unchanged; otherwise a progress dialog shows while
     * MoveHomeDirectoryTask runs.
     */
    protected void moveFromOriginal() {

    	MoveHomeDirectoryTask moveTask = new MoveHomeDirectoryTask();

    	String currentDirName = currentDir.getAbsolutePath()+"/Mobi/.vcache/";
    	String newDirName = dir.getAbsolutePath() +"/Mobi/.vcache/";
    	
    	if (currentDirName.equals(newDirName)) {
    		//nothing to do
    		
    		moveCompleted(false);
    		return;
    	}
    	
    	String log = "Moving from " + currentDirName +" to " + newDirName;
    	
   		pdialog = CenteredProgressDialog.show (
   	                   context, null,
   	                   null, true, false);
    	

   		moveTask.execute(currentDirName, newDirName);
    }
    
    /**
     * Shown after setupNewBaseDirectory succeeds: OK runs moveFromOriginal, Cancel resets dir and
     * currentDir to the stored base folder.
     */
    protected void showWarning() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(context.getString(R.string.directoryChangeWarning));

        dialog.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface d, int arg1) {
            	moveFromOriginal();
            }
         });

        dialog.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
        	 public void onClick(DialogInterface d, int id) {
        	    	 SyveRioStorage estor = SyveRioStorage.getInstance(context);
        	    	 currentDir = dir = new File(estor.getBaseMediaStorage());
        		     
            } 
        }); 

        dialog.show();
    }
    
    /**
     * Every value goes to the superclass; only a String is also kept in defaultValue.
     */
    @Override
    public void setDefaultValue(Object defaultValue) {
        super.setDefaultValue(defaultValue);
        if (defaultValue instanceof String) {
            this.defaultValue = (String)defaultValue;
        }
    }


        
    /**
     * Accepts an entry if hidden names are allowed, or if neither the name starts with "." nor the
     * parent is hidden. It then drops the folder equal to currentDir and keeps directories if
     * showDirectories, files if showFiles, or a ".." entry.
     */
    FilenameFilter chooserFilter = new FilenameFilter() {
            public boolean accept(File dir, String filename) {
                File sel = new File(dir, filename);

                boolean addProgram = false;
                
                // don't show hidden files
                if (showHidden || !filename.startsWith(".") && !dir.isHidden()) {
                    String fullPathName = dir.getAbsolutePath() + "/" + filename;

                    if (fullPathName.equals(currentDir.getAbsolutePath())) {
                    	String log = "filtering path: " + fullPathName;
                    } else {
                    	String log = "NOT filtering path: " + fullPathName;

                    	if (showDirectories && sel.isDirectory()) {
                    		addProgram = true;
                    	} else if (showFiles && sel.isFile()) {
                    		addProgram = true;
                    	} else if (sel.getName().equals("..")) {
                    		addProgram = true;
                    	}
                    }
                }
                return addProgram;
            }
        };
    
    
   
}
