/*
 * Plain data holder for one menu entry with an icon and text. Every field is public and set
 * directly, and clicks go to a QuickAction.OnClickListener.
 */
package com.syverio.android.mobi.components;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Action item, displayed as menu with icon and text.
 */
public class ActionItem {
    public Drawable icon;
    public String title;
    public Intent intent;
    public ComponentName componentName;
    public View anchorView;
    public QuickAction.OnClickListener listener;
    public boolean disable;
    public Object userData;
    public boolean separator;
    public int type;
}
