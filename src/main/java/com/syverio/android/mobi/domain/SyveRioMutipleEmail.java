package com.syverio.android.mobi.domain;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import com.syverio.android.mobi.R;
import com.syverio.android.mobi.activities.fragments.BaseEventsFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the email tags entered in a TagListView. emailList changes only through the tag
 * listener callbacks.
 */
public class SyveRioMutipleEmail extends BaseEventsFragment implements TagListView.TagListener{
    public final static String TAG = "SyveRioMutipleEmail";

    private List<String> emailList = new ArrayList<String>();
    private TagListView emailTagListView;
    private View mView;
    
    public void setView(View v){
    	mView = v;
    	init(mView);
    }

	@Override
	public void onAddedTag(String tag) {
		emailList.add(tag);
	}

	@Override
	public void onRemovedTag(String tag) {
		emailList.remove(tag);
	}

	public void init(View view) {
		emailTagListView = (TagListView) view.findViewById(R.id.taglistview);
		emailTagListView.addTagListener(this);
		// Starts a fresh list, so tags collected before a second init() are dropped.
		emailList = new ArrayList<String>();
	}
	
	public void addTagFromAutoComplete(AutoCompleteTextView auto){
		if(checkEmpty(auto))
			return;
		String emailJustAdded = auto.getText().toString().trim();
		 // The duplicate check uses the trimmed text. The field is cleared either way.
		 if(checkRedundant(emailJustAdded)){
			 auto.setText("");
			 return;
		 }
		 auto.setText("");
		 emailTagListView.addTag(emailJustAdded);
	}
	
	private boolean checkEmpty(EditText etText) {
	    return etText.getText().toString().length() <= 0;
	}
	
	/**
	 * Returns the live list, which keeps changing as tags are added or removed.
	 */
	public List<String> getEmailList() {
		return emailList;
	}
	
	private boolean checkRedundant(String emailJustAdded){
		return emailList.contains(emailJustAdded);
	}
	
	
}
