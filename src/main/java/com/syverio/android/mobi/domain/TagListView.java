/*
 * Each addTag adds a TextView label to the FlowLayout and tells the listeners; tapping a label
 * removes that view and tells them the tag was removed. The tag string is held in the click
 * handler, so removal reports the exact text given to addTag even though the label shows it with a
 * trailing cross. Duplicate tags are allowed and appear as separate labels.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.syverio.android.mobi.components.FlowLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows tags (or email addresses) as small labels that wrap onto new rows. Tapping a label
 * removes it. Listeners hear of each tag added or removed.
 */
public class TagListView extends FlowLayout {

	public interface TagListener {
		void onAddedTag(String tag);

		void onRemovedTag(String tag);
	}

	private final List<TagListener> listeners = new ArrayList<TagListener>();

	public TagListView(Context context) {
		super(context);
	}

	public TagListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addTagListener(TagListener listener) {
		// Registering the same listener twice has no effect.
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void addTag(final String tag) {
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics());
		TextView label = new TextView(getContext());
		label.setText(tag + "  \u00d7");
		label.setPadding(pad * 2, pad, pad * 2, pad);
		label.setBackgroundColor(0xFF3F6E8C);
		label.setTextColor(0xFFFFFFFF);
		MarginLayoutParams lp = new MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.setMargins(pad / 2, pad / 2, pad / 2, pad / 2);
		label.setLayoutParams(lp);
		label.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				removeView(v);
				// Listeners are called over a copy, so one may register another listener while
				// being called without breaking the loop.
				for (TagListener l : new ArrayList<TagListener>(listeners)) {
					l.onRemovedTag(tag);
				}
			}
		});
		addView(label);
		for (TagListener l : new ArrayList<TagListener>(listeners)) {
			l.onAddedTag(tag);
		}
	}
}
