/*
 * Copies the TextView's text, swaps each URLSpan for a subclass that drops the underline at draw
 * time, and sets the copy back on the view.
 */
package com.syverio.android.mobi.utils;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.widget.TextView;

/**
 * Redraws the links of a TextView without their underline; the links still open.
 */
public class UrlUnderlineRemover {

	public void stripUnderlines(TextView textView) {
		Spannable s = new SpannableString(textView.getText());
		URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = s.getSpanStart(span);
			int end = s.getSpanEnd(span);
			// The new span covers the same range with the same URL, so tapping still follows the
			// link.
			s.removeSpan(span);
			s.setSpan(new URLSpanNoUnderline(span.getURL()), start, end, 0);
		}
		textView.setText(s);
	}

	private static class URLSpanNoUnderline extends URLSpan {
		public URLSpanNoUnderline(String url) {
			super(url);
		}

		@Override
		public void updateDrawState(TextPaint ds) {
			// Keeps the base link styling, such as its colour, and then turns off only the
			// underline.
			super.updateDrawState(ds);
			ds.setUnderlineText(false);
		}
	}
}
