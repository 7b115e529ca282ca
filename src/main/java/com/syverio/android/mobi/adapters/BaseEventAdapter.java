/*
 * Abstract list adapter that adds accessors for a remembered scroll position, a current and a next
 * horizontal offset, and an event label. Subclasses must also implement the standard BaseAdapter
 * methods it redeclares as abstract.
 */
package com.syverio.android.mobi.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class BaseEventAdapter extends BaseAdapter
{
    @Override
    public abstract int getCount();
    
    @Override
    public abstract Object getItem(int position);
    
    @Override
    public abstract long getItemId(int position);
    
    @Override
    public abstract View getView(int position, View convertView, ViewGroup parent);
    
    public abstract int getCurrentPosition();
    
    public abstract void setCurrentPosition(int currentScrollPosition);
    
    public abstract void saveScrollPosition(int currentX, int nextX);
    
    public abstract int getCurrentX();
    
    public abstract int getNextX();
    
    public abstract String getEventLabel();
}
