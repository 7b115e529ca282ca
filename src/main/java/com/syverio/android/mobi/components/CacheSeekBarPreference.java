/*
 * A SeekBarPreference that shows a cache size and a maximum in gigabytes and forwards seek bar
 * events to one listener set by the caller. When disabled, it shows a covering block. The sizes
 * and the enabled flag are kept in fields, so they can be set before the view exists. onCreateView
 * then finds the two text views and the block, and applies whatever was stored.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.syverio.android.mobi.R;
import com.evlalio.android.view.SeekBarPreference;

public class CacheSeekBarPreference extends SeekBarPreference {
	TextView cacheValue;
	TextView maxValue;
	ViewGroup cacheDisabledBlock;
	
	Double curCacheSize;
	Double curMaxValue;
	
	SeekBar.OnSeekBarChangeListener seekChangeListener;

	private static final String TAG = "CacheSeekBarPreference";
	Context context;
	boolean enabled = true;

	public CacheSeekBarPreference(Context context) {
		this(context, null, 0);
	}

	public CacheSeekBarPreference(Context context, AttributeSet attrSet) {
		this(context, attrSet, 0);
	}

	public CacheSeekBarPreference(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		this.context = context;
	}
    
	@Override
	protected View onCreateView(ViewGroup vg) {
		View thisView = super.onCreateView(vg);
        cacheValue = (TextView) thisView.findViewById(R.id.cacheValue);
        maxValue = (TextView) thisView.findViewById(R.id.maxValue);
        cacheDisabledBlock = (ViewGroup) thisView.findViewById(R.id.cacheDisabledBlock);
        // A null Double means the value was never set, so that label is left as the layout defines
        // it.
        if(curCacheSize != null) setCacheSize(curCacheSize);
        if(curMaxValue != null) setMaxValue(curMaxValue);
        cacheDisabledBlock.setVisibility(enabled ? View.GONE : View.VISIBLE);
        return(thisView);
	}
	
	
	public void setCacheSize(double size){
		curCacheSize = size;
		// String.valueOf on a double always prints a decimal part. For example, 2.5 shows as 2.5GB
		// and 4 shows as 4.0GB.
		if(cacheValue != null)
	        cacheValue.setText(String.valueOf(size)+"GB");
	}

	public void setMaxValue(double size){
		curMaxValue = size;
		if(maxValue != null)
			maxValue.setText(String.valueOf(size)+"GB");
	}
	
	public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener){
		seekChangeListener = listener;
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
		// Seek bar events go only to seekChangeListener. With no listener set, they are dropped
		// here.
		if(seekChangeListener != null) seekChangeListener.onProgressChanged(seekBar, progress, fromUser);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		if(seekChangeListener != null) seekChangeListener.onStartTrackingTouch(seekBar);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		if(seekChangeListener != null) seekChangeListener.onStopTrackingTouch(seekBar);
	}
/**
*  Sets the view to a grey mute color
* @param enable true to turn on the items, false for grey 
* */
	@Override
	public void setEnabled(boolean enable) {
		super.setEnabled(enable);
		enabled = enable;
		// Before onCreateView has run, the block is null. In that case only the flag is stored,
		// and onCreateView applies it later.
		if(cacheDisabledBlock != null)
	        cacheDisabledBlock.setVisibility(enable ? View.GONE : View.VISIBLE);
	}
	

	
}
