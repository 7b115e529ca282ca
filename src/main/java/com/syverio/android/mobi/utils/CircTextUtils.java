package com.syverio.android.mobi.utils;

import android.text.InputFilter;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CircTextUtils {

	/**
	 * Caps the text length of the field, keeping the filters it already has. Text typed past the
	 * cap is dropped.
	 */
	public static void setMaxTextLength(EditText editText, int maxLength) {
		List<InputFilter> filters = new ArrayList<InputFilter>();
		InputFilter[] current = editText.getFilters();
		if (current != null) {
			for (InputFilter f : current) {
				if (!(f instanceof InputFilter.LengthFilter)) {
					filters.add(f);
				}
			}
		}
		filters.add(new InputFilter.LengthFilter(maxLength));
		editText.setFilters(filters.toArray(new InputFilter[filters.size()]));
	}
}
