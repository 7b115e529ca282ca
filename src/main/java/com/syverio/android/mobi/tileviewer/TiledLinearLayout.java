package com.syverio.android.mobi.tileviewer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.syverio.android.mobi.R;

/**
 * Records which descendant view received the last ACTION_DOWN. The arrow and title flags make a
 * touch on those blocks win over the tile touch that is reported for the same press.
 */
public class TiledLinearLayout extends LinearLayout 
{
	private String TAG = "TiledLinearLayout";
		
	private int mTileType = 0;
	private int		mLastClickChildId 			= 0;
	private View 	mLastClickComponentView 	= null;
	
	private boolean mArrowBlockClicked 			= false;
	private OnTouchListener mArrowBlockTouchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View vArrowBlock, MotionEvent event) {
			boolean actionConsumed = false;
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{
				String message = "arrowBlock DOWN action  id=" + vArrowBlock.getId();
				
				// This flag is consumed by the next tile ACTION_DOWN, which then leaves the
				// recorded id and view alone.
				mArrowBlockClicked = true;
				
				mLastClickComponentView = vArrowBlock;
				mLastClickChildId = vArrowBlock.getId();
			}
			
			// Returning false lets the view's own touch and click handling still run.
			return actionConsumed;
		}
	};

	private boolean mTitleBlockClicked = false;
	private OnTouchListener mTitleBlockTouchListener = new OnTouchListener(){

		@Override
		public boolean onTouch(View titleBlock, MotionEvent event) {
			boolean actionConsumed = false;
			
			if (event.getAction() == MotionEvent.ACTION_DOWN)
			{			
				String message = "titleBlock DOWN action  id=" + titleBlock.getId();
				
				mTitleBlockClicked = true;
				
				mLastClickComponentView = titleBlock;
				mLastClickChildId = titleBlock.getId();
			}
			
			return actionConsumed;
		}
	};
	
	
    public TiledLinearLayout(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        
        init(attrs);
    }

    public TiledLinearLayout(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
        
        init(attrs);
    }

    /**
     * init is not called here because it reads attrs, which this constructor does not receive.
     */
    public TiledLinearLayout(Context context) 
    {
        super(context);
    }
	
	// 
	// onSizeChanged - 
	//				set onTouch listener for the children in this sub-tree
	//				AND for any arrowBlock or titleBlock  
	@Override 
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		 String message = null;
		 int childCount = this.getChildCount();
		 message = "onSizeChanged (w,h) = "  + w + "," + h + " childCount="+childCount;
		 
		 // traverse the tree under 'this' and set the OnTouch listener for the tile children
		 traverseTilesToSetTouchListener(this, mOnTileTouchListener);
		 
		 // findViewById searches this subtree and returns the first match, or null when the id is
		 // absent.
		 View arrowBlock =  this.findViewById(R.id.arrowBlock);
		 View titleBlock =  this.findViewById(R.id.titleBlock); 
		 
		 if (arrowBlock != null)
		 {
			 arrowBlock.setOnTouchListener(mArrowBlockTouchListener);
		 }
		 
		 if (titleBlock != null)
		 {
			 titleBlock.setOnTouchListener(mTitleBlockTouchListener);
		 }
	}
	
	// getLastClickTileViewId - 
	//		id of the view that was last touched
	public int getLastClickTileViewId() 
	{
		return mLastClickChildId;
	}
	
	// getLastClickTileComponentView - 
	//		view that was last touched
	public View getLastClickTileComponentView() 
	{
		 String message = null;
		 message = "getLastClickTileComponentView = "  + mLastClickComponentView; 
		
		return mLastClickComponentView;
	}

	// setLastClickTileComponentView - 
	//		remember the component that was clicked
	public void setLastClickTileComponentView(View v)
	{
		 String message = null;
		 message = "setLastClickTileComponentView = "  + v; 
		 
		mLastClickComponentView = v;
	}

	
	protected OnTouchListener mOnTileTouchListener = new OnTouchListener()
	{
		@Override
		public boolean onTouch(View vTile, MotionEvent event) 
		{
			boolean actionConsumed = false;
			
			
			// Only ACTION_DOWN updates state, so one press is recorded once, not per move or up
			// event.
			if (event.getAction() == MotionEvent.ACTION_DOWN) 
			{
				// if arrow or title block previously clicked, then do nothing with the id
				if (mArrowBlockClicked)
				{
					mArrowBlockClicked = false;
				}
				else if (mTitleBlockClicked)
				{
					mTitleBlockClicked = false;
				}
				else
				{
					mLastClickChildId = vTile.getId();
					mLastClickComponentView = vTile;
				}
			}
			
			return actionConsumed;
		}
	}; 	 
	
	
	// traverseTilesToSetTouchListener - 
	//			recursively walks down the ViewTree from the given view and sets the
	//			OnTouchListener on every leaf view and on any TileTitleBarLayout
	protected void traverseTilesToSetTouchListener(View view, 
			 									   OnTouchListener onTileTouchListener)
	{
		// Every non-group view is a leaf and gets the listener directly.
		if ( !( view instanceof ViewGroup ) )
		{
			view.setOnTouchListener(onTileTouchListener);
		}
		else
		{
			// the title bar gets the listener itself, its children are not visited
			if (view instanceof TileTitleBarLayout)
			{
				 view.setOnTouchListener(onTileTouchListener);
			}
			else
			{
				ViewGroup vGroup = (ViewGroup)view; 
				int count = vGroup.getChildCount();
				
				for (int ix = 0; ix < count; ix++)
				{
					View node = vGroup.getChildAt(ix);
					
					traverseTilesToSetTouchListener(node, onTileTouchListener); 
				}
			}
		}
	} 
	
	/**
	 * attrs must be non-null; getAttributeCount is called on it unconditionally.
	 */
	private void init(AttributeSet attrs)
	{
		String name, value;
		
		int count = attrs.getAttributeCount();
		for (int index=0; index<count; index++)
		{
			name=null;
			value=null;
			
			name 	= attrs.getAttributeName(index);
			value 	= attrs.getAttributeValue(index);
		}
	}
	
}
