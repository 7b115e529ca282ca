/*
 * Builds the popup from the inflated popup layout; show() then fills the track with one row per
 * ActionItem, measures it, places it beside the anchor on the side with more room and points the
 * matching arrow at the anchor's centre. Items are added first and may be limited with
 * setMaxItems; each show() rebuilds the rows from actionList. Separators become one-pixel lines
 * and do not count toward the limit. Clicks reach an item's listener unless the item is disabled.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syverio.android.mobi.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Popup list of actions (icon and title) shown above or below an anchor view, such as the app
 * chooser of the share action. With setMaxItems only the first items are listed, followed by a
 * "more" item.
 */
public class QuickAction extends CustomPopupWindow {

	public interface OnClickListener {
		void onClick(View v, ActionItem item);
	}

	private final Context context;
	private final View root;
	private final ImageView mArrowUp;
	private final ImageView mArrowDown;
	private final ViewGroup mTrack;
	private final ScrollView scroller;
	private final List<ActionItem> actionList = new ArrayList<ActionItem>();
	private int maxItems = 0;
	private ActionItem moreItem;
	private int animStyle;

	public QuickAction(View anchor) {
		super(anchor);
		context = anchor.getContext();
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.popup, null);
		mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);
		setContentView(root);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
		scroller = (ScrollView) root.findViewById(R.id.scroller);
		// The default picks the left, centre or right animation from where the arrow falls on
		// screen.
		animStyle = ExifInfoList.ANIM_AUTO;
	}

	public void addActionItem(ActionItem action) {
		actionList.add(action);
	}

	/**
	 * Lists only the first count items, then moreItem. A count of 0 lists all.
	 */
	public void setMaxItems(int count, ActionItem moreItem) {
		this.maxItems = count;
		this.moreItem = moreItem;
	}

	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}

	public void show() {
		preShow();
		createActionList();

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);
		Rect anchorRect = new Rect(location[0], location[1], location[0] + anchor.getWidth(),
				location[1] + anchor.getHeight());

		root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		int rootHeight = root.getMeasuredHeight();
		int rootWidth = root.getMeasuredWidth();
		int screenWidth = windowManager.getDefaultDisplay().getWidth();
		int screenHeight = windowManager.getDefaultDisplay().getHeight();

		int xPos;
		// If the popup would run off the right edge, its right edge is aligned with the anchor's;
		// if the anchor is wider, the popup is centred on it; otherwise the left edges align. A
		// negative x is then clamped to 0.
		if ((anchorRect.left + rootWidth) > screenWidth) {
			xPos = anchorRect.left - (rootWidth - anchor.getWidth());
		} else if (anchor.getWidth() > rootWidth) {
			xPos = anchorRect.centerX() - (rootWidth / 2);
		} else {
			xPos = anchorRect.left;
		}
		xPos = Math.max(0, xPos);

		int dyTop = anchorRect.top;
		int dyBottom = screenHeight - anchorRect.bottom;
		// Opens on the side with more room, e.g. anchor top 1500 and bottom 1600 on a 1920 screen
		// leave 1500 above and 320 below, so it opens above.
		boolean onTop = dyTop > dyBottom;
		int yPos;
		if (onTop) {
			// Too tall for the room above: pinned near the top, with the scroller's height cut to
			// that room less the anchor height. Below, it starts at the anchor's bottom and the
			// scroller is capped at the room below.
			if (rootHeight > dyTop) {
				yPos = 15;
				scroller.getLayoutParams().height = dyTop - anchor.getHeight();
			} else {
				yPos = anchorRect.top - rootHeight;
			}
		} else {
			yPos = anchorRect.bottom;
			if (rootHeight > dyBottom) {
				scroller.getLayoutParams().height = dyBottom;
			}
		}

		// Above the anchor the down arrow shows, below it the up arrow; the offset is the anchor's
		// centre relative to the popup's left edge.
		showArrow(onTop ? mArrowDown : mArrowUp, onTop ? mArrowUp : mArrowDown, anchorRect.centerX() - xPos);
		setAnimationStyle(screenWidth, anchorRect.centerX(), onTop);
		window.showAtLocation(anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}

	private void createActionList() {
		mTrack.removeAllViews();
		int shown = 0;
		boolean hidden = false;
		for (ActionItem item : actionList) {
			// Past the limit, separators are skipped and the first real item ends the loop and
			// marks that more exist, so the more item is not added when only separators remain.
			if (maxItems > 0 && shown >= maxItems) {
				if (!item.separator) {
					hidden = true;
					break;
				}
				continue;
			}
			mTrack.addView(getActionItemView(item));
			if (!item.separator) {
				shown++;
			}
		}
		if (maxItems > 0 && hidden && moreItem != null) {
			mTrack.addView(getActionItemView(moreItem));
		}
	}

	private View getActionItemView(final ActionItem item) {
		if (item.separator) {
			View line = new View(context);
			line.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			line.setBackgroundColor(0xFF888888);
			return line;
		}
		// Padding of 8dp in pixels; the icon is four times that, a 32dp square.
		int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
		LinearLayout row = new LinearLayout(context);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(pad, pad, pad, pad);
		if (item.icon != null) {
			ImageView img = new ImageView(context);
			int size = pad * 4;
			img.setLayoutParams(new LinearLayout.LayoutParams(size, size));
			img.setImageDrawable(item.icon);
			row.addView(img);
		}
		TextView text = new TextView(context);
		text.setText(item.title);
		text.setPadding(pad, 0, pad, 0);
		row.addView(text);

		// Disabled rows are dimmed and disabled, and the click handler checks the flag again.
		row.setEnabled(!item.disable);
		row.setAlpha(item.disable ? 0.5f : 1f);
		row.setFocusable(true);
		row.setClickable(true);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!item.disable && item.listener != null) {
					item.listener.onClick(v, item);
				}
			}
		});
		return row;
	}

	private void showArrow(View showArrow, View hideArrow, int requestedX) {
		// If the layout lacks either arrow view, both are left as they are.
		if (showArrow == null || hideArrow == null) {
			return;
		}
		showArrow.setVisibility(View.VISIBLE);
		ViewGroup.LayoutParams lp = showArrow.getLayoutParams();
		// The left margin places the arrow's centre at requestedX.
		if (lp instanceof ViewGroup.MarginLayoutParams) {
			((ViewGroup.MarginLayoutParams) lp).leftMargin = requestedX - mArrowUp.getMeasuredWidth() / 2;
		}
		hideArrow.setVisibility(View.INVISIBLE);
	}

	private void setAnimationStyle(int screenWidth, int requestedX, boolean onTop) {
		int arrowPos = requestedX - mArrowUp.getMeasuredWidth() / 2;
		switch (animStyle) {
		case ExifInfoList.ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			break;
		case ExifInfoList.ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			break;
		case ExifInfoList.ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			break;
		case ExifInfoList.ANIM_REFLECT:
			window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
		case ExifInfoList.ANIM_AUTO:
			// The screen is split in quarters: an arrow in the left quarter grows from the left,
			// in the middle half from the centre, otherwise from the right. E.g. at width 1080, up
			// to 270 is left and below 810 is centre.
			if (arrowPos <= screenWidth / 4) {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Left : R.style.Animations_PopDownMenu_Left);
			} else if (arrowPos < 3 * (screenWidth / 4)) {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Center : R.style.Animations_PopDownMenu_Center);
			} else {
				window.setAnimationStyle(onTop ? R.style.Animations_PopUpMenu_Right : R.style.Animations_PopDownMenu_Right);
			}
			break;
		}
	}
}
