package com.evlalio.android.adapter;

import android.graphics.drawable.Drawable;
import android.widget.Adapter;

/**
 * Adapter of a DiscView: each item has an icon, a title and a summary.
 */
public interface DiscAdapter extends Adapter {
    Drawable getIcon(int position);

    String getTitle(int position);

    String getSummary(int position);
}
