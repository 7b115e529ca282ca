/*
 * A list row that can be scrolled sideways to show edit and delete buttons next to its content.
 * The constructor inflates the layout, stretches the content to the screen width and wires three
 * things: button clicks, a touch listener on the scroll container that tells a tap from a swipe,
 * and a scroll listener that snaps the row open or closed. The touch handler and the open/close
 * methods share the swiping flag and pressedView, and resetSwipe clears both. setSwipeGroup must
 * be called before the first touch, because the touch handler locks on the group.
 */
package print.io.view.swipe;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import print.io.SwipeGroup;
import print.io.ViewUtils;
import print.io.ScrollListener;
import print.io.R;

@SuppressLint({"NewApi", "ClickableViewAccessibility"})
public abstract class SwipeItemView<I, L extends SwipeItemView.ItemListener<I>> extends LinearLayout
{
	private         boolean swiping=false;
	protected       L            itemListener;
	protected       I            item;
	// Set by the first row ever built (-1 means not yet set) and then shared by every row;
	// touchSlop is set in the same step as 10 dp converted to pixels.
	private static  Integer      screenWidth = -1;
	private SwipeGroup swipeGroup;
	private static  int            touchSlop    = -1;
	// Summed width of the visible buttons; it is both the content's right margin and, halved, the
	// snap threshold.
	private         int            buttonsWidth;
	protected       ViewGroup content;
	// The view under the finger at ACTION_DOWN; it shows the pressed state while the gesture still
	// counts as a tap.
	private         View           pressedView;
	private         View           editView;
	private         View           deleteView;
	private         CustomHorizontalScrollView scrollView;
	
	public SwipeItemView(Context context)
	{
		this(context, null);
	}
	
	public SwipeItemView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}
	
	public SwipeItemView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		
		inflate(getContext(), R.layout.swipe_item_view, this);

		editView = findViewById(R.id.swipe_edit);
		deleteView = findViewById(R.id.swipe_delete);
		content = (ViewGroup) findViewById(R.id.swipe_content);
		
		if (screenWidth == -1) {
			screenWidth = ViewUtils.getScreenWidth(context);
			touchSlop = ViewUtils.dpToPx(context, 10);
		}
		LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
		// Makes the content as wide as the screen, so anything after it in the scroll container
		// only appears once the row is scrolled.
		contentParams.width = screenWidth;
		
		addOnLayoutChangeListener(new OnLayoutChangeListener()
		{
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
			{
				// Runs once: button widths are only real after the first layout, so the listener
				// removes itself and measures then.
				removeOnLayoutChangeListener(this);
				updateButtonsWidth();
			}
		});
		
		editView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (itemListener != null) itemListener.onEdit(item);
			}
		});
		deleteView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (itemListener != null) itemListener.onDelete(item);
			}
		});
		
		scrollView = (CustomHorizontalScrollView) findViewById(R.id.scrollview_container);
		
		scrollView.setOnTouchListener(new OnTouchListener()
		{
			private boolean pressed;
			private float downX;
			private float downY;
			private Rect contentRect = new Rect();
			private Rect editRect    = new Rect();
			private Rect deleteRect  = new Rect();
			
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				// Refreshed on every event because scrolling moves these views on screen.
				content.getGlobalVisibleRect(contentRect);
				editView.getGlobalVisibleRect(editRect);
				deleteView.getGlobalVisibleRect(deleteRect);
				
				int x = (int) event.getRawX();
				int y = (int) event.getRawY();
				
				// Shares the group's lock with open(), so an active-row change and a gesture don't
				// interleave.
				synchronized (swipeGroup) {
					boolean consumed = false;
					
                    switch (event.getActionMasked()) {
	                    case MotionEvent.ACTION_DOWN:
			                swipeGroup.setActive(SwipeItemView.this);
	                        swiping = true;
	                        pressed = true;
	                        downX = event.getRawX();
	                        downY = event.getRawY();
	                        // Hit test order is content, then edit, then delete; a touch on none
	                        // of them highlights nothing.
	                        if (contentRect.contains(x, y)) pressedView = content;
	                        else if (editRect.contains(x, y)) pressedView = editView;
	                        else if (deleteRect.contains(x, y)) pressedView = deleteView;
	                        else pressedView = null;
	                        if (pressedView != null) pressedView.setPressed(pressed);
	                        break;
	                        
	                    case MotionEvent.ACTION_UP:
	                        // A click fires only if the press survived every move, and it goes to
	                        // whichever area the finger is lifted over.
	                        if (swiping && pressed && itemListener != null) {
		                        if (contentRect.contains(x, y)) itemListener.onItemClick(item);
		                        else if (editRect.contains(x, y)) itemListener.onEdit(item);
		                        else if (deleteRect.contains(x, y)) itemListener.onDelete(item);
	                        }
	                        resetSwipe();
	                        break;
	                        
	                    case MotionEvent.ACTION_MOVE:
	                        if (swiping) {
		                        // a press only counts while the finger stays within the touch slop
		                        if (pressed) {
			                        // With &=, a press once lost stays lost for the gesture.
			                        // Example: with a slop of 30 px, going from downX 100 to 125
			                        // keeps it, reaching 131 drops it, and coming back to 100 does
			                        // not restore it.
			                        pressed &= Math.abs(event.getRawX() - downX) <= touchSlop;
			                        pressed &= Math.abs(event.getRawY() - downY) <= touchSlop;
		                        }
		                        if (pressedView != null) pressedView.setPressed(swiping && pressed);
	                        }
	                        // While swiping it returns false so the scroll view scrolls; after a
	                        // snap has reset swiping, further moves are consumed until the next
	                        // ACTION_DOWN.
	                        consumed = !swiping;
	                        break;
	                        
	                    case MotionEvent.ACTION_CANCEL:
		                    resetSwipe();
		                    break;
                    }
                    
                    return consumed;
	            }
            }
        });
		
		scrollView.setScrollListener(new ScrollListener()
		{
			@Override
			public void onScrollEnd()
			{
				// Example: with buttonsWidth 200, scrollX 101 snaps open and scrollX 100 snaps
				// closed.
				if (scrollView.getScrollX() > buttonsWidth / 2) open();
				else close();
			}
			
			@Override
			public void onFling(boolean open)
			{
				if (open) open();
				else close();
			}
		});
		
		// Every row ends construction by calling open(true).
		open(true);
	}
	
	// Ends the current gesture and removes the pressed highlight.
	private void resetSwipe()
	{
        swiping = false;
        if (pressedView != null) {
            pressedView.setPressed(false);
	        pressedView = null;
        }
	}
	
	private void updateButtonsWidth()
	{
		// A hidden button counts as zero width, so the snap threshold and margin only cover the
		// buttons that are shown.
		int width = (editView.isShown() ? editView.getWidth() : 0) + (deleteView.isShown() ? deleteView.getWidth() : 0);
		if (buttonsWidth != width) {
			buttonsWidth = width;
			LinearLayout.LayoutParams contentParams = (LinearLayout.LayoutParams) content.getLayoutParams();
			contentParams.rightMargin = buttonsWidth;
			scrollView.requestLayout();
		}
	}
	
	// With a group, this row is marked active under the group's lock before scrolling;
	// open(boolean) below does not mark it active.
	public void open()
	{
		if (swipeGroup != null) {
			synchronized (swipeGroup) {
				swipeGroup.setActive(this);
				scrollView.open();
				resetSwipe();
			}
		}
		else {
			scrollView.open();
			resetSwipe();
		}
	}
	

	public interface ItemListener<I>{
		void onEdit(I item);
		void onDelete(I item);
		void onItemClick(I item);
		void bindTouchListener(OnTouchListener otl);
	}

	public void open(boolean animate){
		if (swipeGroup != null) {
			synchronized (swipeGroup) {
				scrollView.open(animate);
				resetSwipe();
			}
		}
		else {
			scrollView.open(animate);
			resetSwipe();
		}
	}

	// Scrolls back to the start without taking the group's lock.
	public void close()
	{
		scrollView.smoothScrollTo(0, 0);
		resetSwipe();
	}

	public I getItem()
	{
		return this.item;
	}

	public void setEditButtonVisibility(boolean visible)
	{
		ViewUtils.setVisible(visible, new View[]{editView});
		// Recomputes the width so the margin and snap threshold follow the visibility change.
		updateButtonsWidth();
	}

	public void setItem(I item){
		this.item = item;
	}
	
	public void setItemListener(L listener)
	{
		this.itemListener = listener;
	}
	
	public void setSwipeGroup(SwipeGroup swipeGroup)
	{
		this.swipeGroup = swipeGroup;
	}
	
}
