/*
 * A removable tag chip: it registers itself as its own click listener, reads and writes the text
 * of its child TextView with id tagText, and takes itself out of its parent ViewGroup when tapped.
 * Both setText and getText look that child up by id on each call, so it must already be in this
 * view's tree before either is used.
 */
package com.syverio.android.mobi.domain;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.syverio.android.mobi.R;

public class TagWidgetView extends RelativeLayout implements View.OnClickListener {
    public static final String TAG = "TagWidgetView";

    // Every constructor calls init() so the click listener is set whichever one is used.

    public TagWidgetView(Context context) {
        this(context, null, 0);
        init();
    }

    public TagWidgetView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        init();
    }

    public TagWidgetView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void setText(final String tagText) {
        Log.i(TAG, "tag setText : " + tagText);
        TextView widget = (TextView) findViewById(R.id.tagText);
        widget.setText(tagText);
    }

    public String getText() {
        TextView widget = (TextView) findViewById(R.id.tagText);
        String tagText = widget.getText().toString();
        Log.i(TAG, "tag getText : " + tagText);
        return tagText;
    }

    /**
     * Clicking the tag means that the tag should be removed
     */
    @Override
    public void onClick(View view) {
        Log.i(TAG, "onClick()");
        // Remove this tag from its parent
        ViewGroup parent = (ViewGroup) getParent();
        // Removal is the only effect of a click; the tag's text is not passed on anywhere, so a
        // caller that needs it must read getText before the tag is tapped.
        parent.removeView(this);
        Log.i(TAG, "removed tag from parent");
    }

    private void init() {
        setOnClickListener(this);
    }
}
