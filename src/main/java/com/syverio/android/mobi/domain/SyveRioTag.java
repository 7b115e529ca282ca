/*
 * Edits the tags of one or several media items, using a tag name to added/removed map that the tag
 * view callbacks fill in and that this fragment turns into SetOpInfo operations against the shared
 * media library. For a single file, getAllTagInfo has to run first: it records the file id, caches
 * the sets holding the file and those that do not, adds a button for each current tag and returns
 * the other names for suggestions. commitTagChanges picks its collector by the static multiselect
 * flag and then applies each operation, either labelling items or removing them from a set.
 */
package com.syverio.android.mobi.domain;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.util.Log;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.BaseEventsFragment;
import com.syverio.android.mobi.services.SetOpInfo;
import com.syverio.android.mobi.services.SetOpInfo.SetOpType;

import fi.bralanor.commons.media.MediaItem;
import fi.bralanor.commons.media.MediaLibrary;
import fi.bralanor.commons.media.MediaSet;
import fi.bralanor.commons.media.ModelException;

import gnu.trove.list.TLongList;
import gnu.trove.list.array.TLongArrayList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("ValidFragment")
public class SyveRioTag extends BaseEventsFragment implements TagListView.TagListener{
	public static final String TAG = "SyveRioTag"; 
	/**
	 * Static, so it is shared by every instance, and each constructor call overwrites it; it
	 * chooses both the collector and the apply path in commitTagChanges.
	 */
	public static boolean multiselect = false;
	private long mediaId;
	List<Long> setIds;
	List<Long> setAllIds;
	/**
	 * Set id to name for sets of type mSetType that do not hold the current file; it stays null
	 * until getAllTagInfo runs, and single-file commits read it.
	 */
	HashMap<Long, String> listAllTagsInfoMap;
	/**
	 * Set id to name for the sets the current file belongs to, filled by getAllTagInfo.
	 */
	HashMap<Long, String> listTagInfoMap;
    public TagListView tagListView;
    /**
     * True for a name added in this session, false for one removed; its key set is also the
     * duplicate check in addTagFromAutoComplete.
     */
    public HashMap<String, Boolean> tagMap;
	public Dialog mDialog;
    /**
     * Replaced by the list passed to addTagFromAutoComplete in multi mode; onRemovedTag commits
     * against it.
     */
    private TLongList multiSelectFileIds = new TLongArrayList();
    /**
     * Holds the one id set by getAllTagInfo (or the list from addTagFromAutoComplete); single mode
     * reads only index 0.
     */
    private TLongList singleFileId = new TLongArrayList();
	protected int mSetType = 3;
	private String from = "tags";

    /**
     * The dialog must contain the taglistview view; init reads it before the mode and event name
     * are stored, which works because init uses neither of them.
     */
    @SuppressLint("ValidFragment")
	public SyveRioTag(Dialog dialog, boolean multiSelect, String fromEventName) {
	     mDialog = dialog;
	     init(mDialog);
	     multiselect = multiSelect;
	     from = fromEventName;
	}
    /**
     * Only marks the name; nothing is committed here, since additions are committed by
     * addTagFromAutoComplete.
     */
    @Override
    public void onAddedTag(String tagname) {
        @SuppressWarnings("unused")
		String s = "added tag " + tagname;
        tagMap.put(tagname, true);
    }
    /**
     * Names not already in tagMap are ignored; a known name is marked false and committed at once
     * against the ids of the current mode.
     */
    @Override
    public void onRemovedTag(String tags) {
        @SuppressWarnings("unused")
		String s = "removed tag : " + tags;
        if(tagMap.containsKey(tags)){
        	tagMap.put(tags, false);
            if(!multiselect)
                commitTagChanges(singleFileId);
            else
            	commitTagChanges(multiSelectFileIds);
        }
    }

    /**
     * Creates fresh tagMap and id lists, so calling it again discards pending tag changes.
     */
    public void init(Dialog dialog)
    {
        tagListView = (TagListView)dialog.findViewById(R.id.taglistview);
        tagMap = new HashMap<String, Boolean>();
	    setIds = new ArrayList<Long>();
	    setAllIds = new ArrayList<Long>();
        tagListView.addTagListener(this);  
    }

	/**
	 * Only the unstripped name reaches the view.
	 */
	public void createButtonTag(String tag_strip, String tag_edit) {

        tagListView.addTag(tag_edit); 
	}
    static class SplitIds {
    	public SplitIds(TLongList lcl, TLongList srv) {
    		this.localIds = lcl;
    		this.serverIds = srv;
    	}
    	public TLongList localIds;
    	public TLongList serverIds;
    }
    // Ids below 2000000000 are local, the rest are server ids
    protected SplitIds splitIdTypes(TLongList fileIds) {
    	TLongList serverIds = new TLongArrayList(fileIds.size());
    	TLongList localIds = new TLongArrayList(fileIds.size());
    	// Example: for [1500, 2000000005] localIds becomes [1500] and serverIds [2000000005]; both
    	// keep input order.
    	for (int i = 0; i < fileIds.size(); ++i) {
    		if (fileIds.get(i) < 2000000000L) {
    			localIds.add(fileIds.get(i));
    		} else {
    			serverIds.add(fileIds.get(i));
    		}
    	}
    	return new SplitIds(localIds, serverIds);    	
    }
    /**
     * Applies the collected tag changes to the given files.
     * */
	public void commitTagChanges(TLongList listOfFileIds)
	{
		MediaLibrary midLib = SyveRioAndroid.getMediaLibrary();
		List<SetOpInfo> setOpInfoList;
		// Multi mode builds its operations from tagMap alone; single mode also needs the maps
		// cached by getAllTagInfo and the item at listOfFileIds index 0.
		if(multiselect){
			  setOpInfoList= collectTagMultiplePhotos();
		}else{
			setOpInfoList= collectAllUpdatedTagInfo(listOfFileIds);
		}
		if (setOpInfoList != null) {
			Log.i(TAG, "commitTagChanges() #of tagInfo after user update:" + setOpInfoList.size());
			// Operations run in list order; each return below ends the whole commit and skips any
			// later operations.
			for (SetOpInfo opInfo: setOpInfoList) {
				switch (opInfo.mOpType) {
				// Create and AddToFile share one path that labels by name; opInfo.mId only matters
				// for finding an existing set in the server batch.
				case SetOpCreate:
				case SetOpAddToFile:
							try {				
								if (multiselect) {
									// Server files are added to the set together,
									// local files get the label one by one
									SplitIds splitIds = splitIdTypes(listOfFileIds);
									// Server
									TLongList fileIds = splitIds.serverIds;
									// Server ids whose item is not found are dropped from the
									// batch.
									if (fileIds.size() > 0) {
										List<MediaItem> items = new ArrayList<MediaItem>(fileIds.size());
										for (int i = 0; i < fileIds.size(); i++) {
											long mediaId = fileIds.get(i);
											new StringBuilder().append("Lookup file: ").append(mediaId).toString();
											MediaItem mediaItem = midLib.getMediaItem(mediaId);
											if (mediaItem != null) {
												items.add(mediaItem);
											}
										}
										if (items.size() > 0) {
											@SuppressWarnings("unused")
											String s = "Adding " + fileIds.size() + " files to album";
											try {
												MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();
												// For SetOpCreate operations mId is 0, as the
												// collectors set it.
												MediaSet mediaSet = eflib.getMediaSet(opInfo.mId);
												// New set?
												if (mediaSet == null) {
													// labelling the first item creates the set
													MediaItem item = items.remove(0);
													item.addLabel(opInfo.mName);
													mediaSet = eflib.getMediaSet(3, opInfo.mName);													
												}
												// If the name lookup still returns null, the first
												// item keeps its label and the remaining items are
												// left unlabelled.
												if (mediaSet != null) {
													// remaining items
													mediaSet.addSyncItems(items);
												}
											} catch (ModelException me) {
												// Caught inside the server branch, so local files
												// are still labelled and the tracking call still
												// runs.
												me.printStackTrace();
											}
										}
									}
									// Local
									fileIds = splitIds.localIds;
									String s = "Adding " + fileIds.size() + " files individually";									
									for (int i = 0; i < fileIds.size(); i++) {
										long mediaId = fileIds.get(i);
										MediaItem mediaItem = midLib.getMediaItem(mediaId);
										if (mediaItem  == null) {
											// Skips this file; the remaining files are still
											// labelled.
											continue;
										}
										mediaItem.addLabel(opInfo.mName);
									}
								}
								else {
									long mediaId = listOfFileIds.get(0);
									new StringBuilder().append("MediaItem id : ").append(mediaId).append(" tag name : ").append(opInfo.mName).toString();
									MediaItem  mediaItem = midLib.getMediaItem(mediaId);
									// A missing item ends the commit before any later operation or
									// tracking.
									if(mediaItem == null)
										return;
									mediaItem.addLabel(opInfo.mName);
								}
								// Counts every id passed in, including those skipped because no
								// item was found.
								SyveRioAndroid.mixPanel.trackTagItems("in " + from, listOfFileIds.size(), null);								
							} catch (ModelException me) {
								me.printStackTrace();
								return;
							}
							break;
				// A set id that no longer resolves skips this operation silently, and the tagMap
				// entry stays false.
				case SetOpRemoveFromFile:
					MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();
					MediaSet mediaSet = eflib.getMediaSet(opInfo.mId);
					if (mediaSet != null) {	
						try {
							if(multiselect) {
			            		for(int i=0;i<listOfFileIds.size();i++) {
									long mediaId = listOfFileIds.get(i);
									MediaItem  mediaItem = midLib.getMediaItem(mediaId);
									if(mediaItem == null)
										continue;
				            		mediaSet.removeItem(mediaItem);
			            		}
			            	}
			            	else
			            	{
								long mediaId = listOfFileIds.get(0);
								MediaItem  mediaItem = midLib.getMediaItem(mediaId);
								if(mediaItem == null)
									return;
			            		mediaSet.removeItem(mediaItem);
			            	}
							SyveRioAndroid.mixPanel.trackTagDelete("from " + from, listOfFileIds.size(), null);					            	
			            	// The entry is removed only after the removal succeeds, so a failed
			            	// removal stays false and is sent again on the next commit.
			            	tagMap.remove(opInfo.mName);
						} catch (ModelException e) {
							e.printStackTrace();	
						}
					}					
					break;
				// SetOpRemove operations, which the remove helpers return when no set matches the
				// name, end up here and do nothing.
				default:
				  break;
				}
			}			
		}
	}
	/**
	 * Every tagMap entry yields one operation: a true entry gives SetOpCreate with id 0 and its
	 * name, and a false one gives a removal resolved by name over all sets of the type. True
	 * entries stay in tagMap, so later multi-mode commits issue SetOpCreate for them again.
	 */
	protected List<SetOpInfo> collectTagMultiplePhotos() {
		List <SetOpInfo> listTagInfo = new ArrayList<SetOpInfo>();
        Iterator<Map.Entry<String, Boolean>> itNew = tagMap.entrySet().iterator();
        while (itNew.hasNext()) 
        {
			SetOpInfo  setOpInfo;
            Map.Entry<String, Boolean> pairs = itNew.next();

            if(pairs.getValue().toString().equals("true"))
            {
            	setOpInfo = new SetOpInfo();
            	setOpInfo.mId           = 0;
            	setOpInfo.mType   		= mSetType ;
            	setOpInfo.mName 		= pairs.getKey().toString();
            	setOpInfo.mOpType 		= SetOpType.SetOpCreate;
            	listTagInfo.add(setOpInfo);
            }
            else
            {
            	setOpInfo = new SetOpInfo();
            	setOpInfo =removeFreshlyAddedMultiSelectTags(pairs.getKey().toString());
            	listTagInfo.add(setOpInfo);
            }
        }
    	return listTagInfo;
    }
	/**
	 * Sorts each tagMap name by where it exists: among the file's cached sets, among the other
	 * cached sets, or nowhere. Example: a name found in listTagInfoMap and marked false yields one
	 * SetOpRemoveFromFile per set carrying that name, while the same name marked true yields
	 * nothing. An empty list comes back if the file's item is not found.
	 */
	protected List<SetOpInfo> collectAllUpdatedTagInfo(TLongList listOfFileIds) {

		List <SetOpInfo> listTagInfo = new ArrayList<SetOpInfo>();

		MediaLibrary midLib = SyveRioAndroid.getMediaLibrary();
		long mediaId = listOfFileIds.get(0);
		
		MediaItem  mediaItem = midLib.getMediaItem(mediaId);
		if(mediaItem==null)
			return listTagInfo;

        Iterator<Map.Entry<String, Boolean>> itNew = tagMap.entrySet().iterator();
        while (itNew.hasNext()) 
        {
        	SetOpInfo  setOpInfo;
            Map.Entry<String, Boolean> pairs = itNew.next();

            // Match is by exact set name, not by set id.
            if(listTagInfoMap.containsValue(pairs.getKey()))
            {
              if( pairs.getValue().toString().equals("false") )
              {
            	setOpInfo = new SetOpInfo();
            	Iterator<Map.Entry<Long, String>> itAll = listTagInfoMap.entrySet().iterator();
        		while (itAll.hasNext()) 
                {
                	Map.Entry<Long, String> pairsAll = itAll.next();
    			    if(pairsAll.getValue().equals(pairs.getKey()) )
    			    {
    			    	setOpInfo = new SetOpInfo();
    			    	setOpInfo.mId  = pairsAll.getKey().longValue();
                    	setOpInfo.mName =  pairsAll.getValue();
                    	
                    	String s = setOpInfo.mId + " name " + setOpInfo.mName;
                    	setOpInfo.mType =  mSetType;
                    	setOpInfo.mOpType =  SetOpType.SetOpRemoveFromFile;
                    	listTagInfo.add(setOpInfo);
    			    }
                }
              }
            }
            else if(listAllTagsInfoMap.containsValue(pairs.getKey()))
            {
          	  if(pairs.getValue().toString().equals("false"))
          	  {
          		  // Found among the other sets but removed: it may have been added to this file in
          		  // this session, so the file's current sets are queried again.
          		  setOpInfo = removeFreshlyAddedTags( mediaItem ,pairs.getKey()  );
              	  listTagInfo.add(setOpInfo);
          	  }
          	  else
          	  {
          		  // Marked true: the file joins the existing set with this name via
          		  // SetOpAddToFile.
          		  setOpInfo = new SetOpInfo();
	          	  Iterator<Map.Entry<Long, String>> itAll = listAllTagsInfoMap.entrySet().iterator();
	          	  while (itAll.hasNext()) 
	          	  {
	          		  Map.Entry<Long, String> pairsAll = itAll.next();

	          		  String s = String.valueOf(pairsAll.getKey()) + " name " + pairsAll.getValue();
	          		  if (pairsAll.getValue() != null && pairs.getKey() != null && pairsAll.getValue().equals(pairs.getKey())) {
	          			  setOpInfo.mId   = pairsAll.getKey();
		                  setOpInfo.mName = pairsAll.getValue();
		                  setOpInfo.mType = mSetType;
		                  
		                  s = setOpInfo.mId + " name " + setOpInfo.mName;
		                  setOpInfo.mOpType =  SetOpType.SetOpAddToFile; 
		                  listTagInfo.add(setOpInfo);
	          		  }
	          	  }
          	  }
            }

            else
            {
          	  // Unknown name: true creates a new set by name, and false looks for a set that this
          	  // session just created on the file.
          	  if(pairs.getValue() != null)
          	  { 
                if(pairs.getValue().toString().equals("true"))
                {
                	setOpInfo = new SetOpInfo();
                	setOpInfo.mId           = 0;
                	setOpInfo.mType   		= mSetType ;
                	setOpInfo.mName 		= pairs.getKey();
                	setOpInfo.mOpType 		= SetOpType.SetOpCreate;
                	listTagInfo.add(setOpInfo);
                }
                else if(pairs.getValue().toString().equals("false"))
                {
                	setOpInfo = removeFreshlyAddedTags( mediaItem ,pairs.getKey() );
                	listTagInfo.add(setOpInfo);
                }
          	  }
            }
        }
        return listTagInfo;
	}

	/**
	 * Queries the library for the file's sets instead of using listTagInfoMap, so sets labelled
	 * since getAllTagInfo are found. If several sets share the name, the last one in HashMap order
	 * wins; if none matches, it returns SetOpRemove with no id, which commitTagChanges ignores.
	 */
	private SetOpInfo removeFreshlyAddedTags(MediaItem  mediaItem ,String tagName) {
		List<Long> setIdsTemp = getSetIdsOfFile(mediaItem.getId());
		HashMap<Long, String> listTagInfoMapTemp= new HashMap<Long, String> ();

		listTagInfoMapTemp = getSetsInfoMap(setIdsTemp);

  		SetOpInfo setOpInfo = new SetOpInfo();

  		 setOpInfo.mOpType =  SetOpType.SetOpRemove;
		if(listTagInfoMapTemp.containsValue(tagName))
		{
	      	  Iterator<Map.Entry<Long, String>> itAllTemp = listTagInfoMapTemp.entrySet().iterator();
	      	  while (itAllTemp.hasNext()) 
	      	  {
	      		  Map.Entry<Long, String> pairsAllTemp = itAllTemp.next();
	      		 @SuppressWarnings("unused")
		      	 String s = "pairsAllTemp :" + pairsAllTemp.getValue() + "tagName :" + tagName;
				 if(pairsAllTemp.getValue().equals(tagName))
		      	 {
		      		 setOpInfo.mId   = pairsAllTemp.getKey();
		              setOpInfo.mName = pairsAllTemp.getValue();
		              setOpInfo.mType = mSetType;
		              setOpInfo.mOpType =  SetOpType.SetOpRemoveFromFile; 
		      	 }
	      	  }
		}				
		return setOpInfo;

	}
	/**
	 * Same lookup as removeFreshlyAddedTags but across all sets of type mSetType, since several
	 * files are involved; commitTagChanges then removes every selected file from the matched set.
	 */
	private SetOpInfo removeFreshlyAddedMultiSelectTags(String tagName) 
	{
		SetOpInfo setOpInfo = new SetOpInfo();
		setOpInfo.mOpType =  SetOpType.SetOpRemove;
		List<Long> setIdsTemp = getAllTagSetIds();
		HashMap<Long, String> listTagInfoMapTemp= new HashMap<Long, String> ();
		listTagInfoMapTemp = getSetsInfoMap(setIdsTemp);
	
		if(listTagInfoMapTemp.containsValue(tagName))
		{
	      	  Iterator<Map.Entry<Long, String>> itAllTemp = listTagInfoMapTemp.entrySet().iterator();
	      	  while (itAllTemp.hasNext()) 
	      	  {
	      		  Map.Entry<Long, String> pairsAllTemp = itAllTemp.next();
	      		  @SuppressWarnings("unused")
		      	  String s = "pairsAllTemp :" + pairsAllTemp.getValue() + "tagName :" + tagName;
	      		  if(pairsAllTemp.getValue().equals(tagName))
		      	  {
		      		  setOpInfo.mId   = pairsAllTemp.getKey();
		              setOpInfo.mName = pairsAllTemp.getValue();
		              setOpInfo.mType = mSetType;
		              setOpInfo.mOpType =  SetOpType.SetOpRemoveFromFile; 
		      	  }
	      	  }
		}				
		return setOpInfo;
	}
	/**
	 * Replaces singleFileId with this id, caches the file's sets and adds a button for each of
	 * their names, then caches every other set of the type and returns those names. Order follows
	 * HashMap iteration, and a name shared by several sets appears once per set.
	 */
	public  List<String> getAllTagInfo(Long fileId) 
	{
		if(singleFileId.size() > 0)
			singleFileId.clear();
		singleFileId.add(fileId);
		
		setIds = getSetIdsOfFile(fileId);
		
		List<String> allTagNames = new ArrayList<String>();
	    if(setIds != null)
	    {
	        listTagInfoMap= new HashMap<Long, String> ();
		    listTagInfoMap =getSetsInfoMap(setIds) ;

	        Iterator<Map.Entry<Long, String>> itNew = listTagInfoMap.entrySet().iterator();
	        while (itNew.hasNext()) 
	        {
	    		Map.Entry<Long, String> pairs = itNew.next();
	    		String tag_strip = stripString(pairs.getValue().toString());
	    		createButtonTag(tag_strip, pairs.getValue().toString());
	            @SuppressWarnings("unused")
				String s = "getAllTagInfo(loop) tag info :" + pairs.getValue();
			}
	    }
		

		setAllIds  = getAllSetIdsExcept(fileId);

		if(setAllIds != null)
		{
			listAllTagsInfoMap= new HashMap<Long, String> ();
			listAllTagsInfoMap = getSetsAllInfoMap(setAllIds) ;

	        Iterator<Map.Entry<Long, String>> itNew = listAllTagsInfoMap.entrySet().iterator();
	        while (itNew.hasNext()) 
	        {
	    		Map.Entry<Long, String> pairs = itNew.next();
	    		allTagNames.add(pairs.getValue());
			}
		}
		return allTagNames;
	}
	
	/**
	 * Returns an empty list, never null, when the library returns null.
	 */
	protected List<Long> getAllTagSetIds() {
		List<Long> allTagIdsExcept =  new ArrayList<Long>();
		List<MediaSet>  AllTagIdSetInfo =  new ArrayList<MediaSet>();
		MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();

		AllTagIdSetInfo = eflib.getMediaSets(mSetType, 1);
		if(AllTagIdSetInfo != null)
		{
			for(MediaSet d: AllTagIdSetInfo) {
				allTagIdsExcept.add(d.getId());
			}
		}
		return allTagIdsExcept;
	}
	/**
	 * Example: all sets [10, 11, 12] with the file in [11] gives [10, 12]; removeAll drops every
	 * occurrence.
	 */
	protected List<Long> getAllSetIdsExcept(long fileId) {
		List<Long> allTagIdsExcept =  new ArrayList<Long>();
		List<Long> fileTagIdsExcept =  new ArrayList<Long>();
		allTagIdsExcept = getAllTagSetIds();
		fileTagIdsExcept = getSetIdsOfFile(fileId);
		allTagIdsExcept.removeAll(fileTagIdsExcept);
		return allTagIdsExcept;
	}
	/**
	 * Ids whose set no longer resolves are left out; keys are set ids, so repeated ids collapse
	 * into one entry.
	 */
	protected HashMap<Long, String> getSetsInfoMap(List<Long> fileTagIds) 
	{
		HashMap<Long, String> tagSetInfo = new HashMap<Long, String> ();
		MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();

		for(long d : fileTagIds)
		{
			MediaSet set = eflib.getMediaSet(d);
			if(set !=null)
			{
				tagSetInfo.put(set.getId(), set.getName());
				@SuppressWarnings("unused")
				String s = "getSetsInfoMap put:" + set.getName() + " for Tag setId:" + set.getId();
			}
		}
		return tagSetInfo;
	}
	/**
	 * Builds the same map as getSetsInfoMap.
	 */
	protected HashMap<Long, String> getSetsAllInfoMap( List<Long> fileTagIds) {
		HashMap<Long, String> tagSetInfo = new HashMap<Long, String> ();
		MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();
		
		for(long d : fileTagIds)
		{

			MediaSet set = eflib.getMediaSet(d);
			if(set !=null)
			{
				@SuppressWarnings("unused")
				String s = "Label sets : " + Long.toString(set.getId()) + "set name :" + set.getName();
 				tagSetInfo.put(set.getId(), set.getName());
			}
		}
		return tagSetInfo;	
	}	
	/**
	 * Returns an empty list rather than null when the library finds no sets.
	 */
	protected List<Long> getSetIdsOfFile(long fileId) {
		List<MediaSet> setIds  = new ArrayList<MediaSet>();
		List<Long> allTagIds  = new ArrayList<Long>();
		MediaLibrary eflib = SyveRioAndroid.getMediaLibrary();
		setIds = eflib.getMediaSets(fileId, 3, 1);
		if(setIds != null)
		{
        	for( MediaSet set: setIds)
        	{
        		@SuppressWarnings("unused")
				String s = "Label sets of the file : " + Long.toString(set.getId()) +" " + set.getName();
        		allTagIds.add(set.getId());
        	} 
		}
		return allTagIds;
	}	
	public String stripString(String tag_edit)
	{
		// Keeps ASCII letters, digits and whitespace; for example, "rock & roll!" becomes "rock
		// roll" with both spaces kept.
		return tag_edit.replaceAll("[^a-zA-Z0-9\\s]", "");
	}
	/**
	 * The commit builds its operations from tagMap, which this method does not update; a new name
	 * reaches tagMap only through onAddedTag. The ids are committed first and then stored for
	 * later onRemovedTag calls.
	 */
	public void addTagFromAutoComplete(AutoCompleteTextView autoCompleteText, TLongList listOfFileIds)
	{
        if (!checkEmpty(autoCompleteText)) {
            String tag_original = autoCompleteText.getText().toString();
            tag_original = tag_original.trim();
            final String tag_strip = stripString(tag_original);

            // The duplicate check and the button both use the trimmed original.
            if (!checkRedundant(tag_original, tagMap)) {
                createButtonTag(tag_strip, tag_original);
                autoCompleteText.setText(""); //clear text after adding a tag
                if(multiselect)
                {
                    commitTagChanges(listOfFileIds);
                    // Keeps the caller's list object itself, so later changes to it by the caller
                    // show up here.
                    multiSelectFileIds = listOfFileIds;
                }
                else
                {	                
                    commitTagChanges(listOfFileIds);   
	                singleFileId = listOfFileIds;
	                @SuppressWarnings("unused")
	  				String s = "show file Id : " + singleFileId.get(0);
                }
            }
        }
    }
    private boolean checkEmpty(EditText etText) {
        // Text made only of spaces counts as empty here. It is trimmed and stripped
        // afterwards.
        return etText.getText().toString().trim().length() <= 0;
    }
    private boolean checkRedundant(String sText, HashMap<String, Boolean> hashMap) {
        // Exact, case-sensitive key match, so "Beach" and "beach" count as different tags.
        return hashMap.containsKey(sText);
    }
   
    /**
     * Clears only pending state; buttons already in the view remain.
     */
    public void clearTags()
    {
        if(!tagMap.isEmpty())
            tagMap.clear();
    }

    public void clearTagViews()
    {
        // A view that is not shown keeps its buttons.
        if(tagListView.isShown())
            tagListView.removeAllViews();
    }
}
