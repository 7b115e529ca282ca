/*
 * A popup window that lists fields from an ExifInfo object as title and value rows, with an arrow
 * pointing at an anchor view. Callers set the data, animation style and arrow flag, then call
 * show. show rebuilds the rows, measures the popup and places it above or below the anchor,
 * whichever side has more room, shrinking the scroll area if it does not fit. It then aligns the
 * arrow, picks an enter animation, scrolls the list to its end and displays the window. It uses
 * the anchor, window and windowManager inherited from CustomPopupWindow.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syverio.android.mobi.R;

import fi.bralanor.commons.utils.ExifInfo;
import fi.bralanor.commons.utils.ExifUtils;

import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.TimeZone;

/**
 * Popup window listing the EXIF info of a media item, shown above or below an anchor view.
 */
public class ExifInfoList extends CustomPopupWindow {
	private View 				root;
	private ImageView 			mArrowUp;
	private ImageView 			mArrowDown;
	private final LayoutInflater 	inflater;
	private final Context context;
	private ViewGroup			mTrack;
	private ScrollView			scroller;
	private ExifInfo			exifInfo;
	private boolean				enableArrow = true;
	
	/**
	 * These values are the ones setAnimStyle accepts. ANIM_AUTO picks left, center or right based
	 * on where the arrow falls on the screen.
	 */
	public static final int ANIM_GROW_FROM_LEFT 	= 1;
	public static final int ANIM_GROW_FROM_RIGHT 	= 2;
	public static final int ANIM_GROW_FROM_CENTER = 3;
	public static final int ANIM_REFLECT = 4;
	public static final int ANIM_AUTO = 5;
	
	private int animStyle;
	


	/**
	 * Constructor
	 * 
	 * @param anchor {@link View} on where the popup window should be anchored
	 */
	public ExifInfoList(View anchor) {
		super(anchor);
		context = anchor.getContext();
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		root = inflater.inflate(R.layout.popup, null);
		mArrowDown = (ImageView) root.findViewById(R.id.arrow_down);
		mArrowUp = (ImageView) root.findViewById(R.id.arrow_up);


		setContentView(root);
		mTrack = (ViewGroup) root.findViewById(R.id.tracks);
				
		scroller = (ScrollView) root.findViewById(R.id.scroller);
		
		animStyle = ANIM_AUTO;
	
	}

	/**
	 * A value that matches none of the five constants matches no switch case, so the window keeps
	 * its current animation.
	 */
	public void setAnimStyle(int animStyle) {
		this.animStyle = animStyle;
	}
	
	/**
	 * Set exif info data
	 */
	public void setExifInfo(ExifInfo exifInfo) {
		// Read only at the next show. Null gives an empty list.
		this.exifInfo = exifInfo;
	}
	
	public void enableArrow(boolean enable){			
		enableArrow = enable;
	}
		
	/**
	 * Show popup. Popup is automatically positioned, on top or bottom of anchor view.
	 * 
	 */
	public void show () {
		// The base-class preparation runs before anything is measured or placed.
		preShow();		

		int[] location 	= new int[2];
	
		anchor.getLocationOnScreen(location);

		Rect anchorRect = new Rect(location[0], location[1], location[0] 
		                                                              + anchor.getWidth(), location[1] 
		                                                                                                       + anchor.getHeight());
			// we need to measure the contentview as if its being used in the menu.
			// also helps us see how much space is really needed. However, it may be 
			// possible to use setWidth/setHeight in the scrollView to avoid all this
			// dynamic arithmetic.. 
			mTrack.removeAllViews();
			// The rows are cleared and rebuilt on every show, so the list always reflects the
			// current exifInfo.
			createActionList();
			root.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));		
			root.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			int rootHeight 	= root.getMeasuredHeight();
			int rootWidth 	= root.getMeasuredWidth();
			
			
			int screenWidth 	= windowManager.getDefaultDisplay().getWidth();
			int screenHeight	= windowManager.getDefaultDisplay().getHeight();
			int xPos, yPos;
						
			// If the popup would run past the right screen edge, its right edge is aligned with
			// the anchor's right edge. For example, with left 300, popup width 250, anchor width
			// 100 and screen width 480, 550 is greater than 480, so x is 150. Otherwise the popup
			// is centered on a wider anchor or aligned to its left edge.
			if ((anchorRect.left + rootWidth) > screenWidth) {
				xPos = anchorRect.left - (rootWidth-anchor.getWidth());
			} else {
				if (anchor.getWidth() > rootWidth) {
					xPos = anchorRect.centerX() - (rootWidth/2);
				} else {
					xPos = anchorRect.left;
				}
			}
			
			int dyTop			= anchorRect.top;
			int dyBottom		= screenHeight - anchorRect.bottom;

			// The popup goes above only when there is strictly more room above. A tie places it
			// below.
			boolean onTop		= (dyTop > dyBottom) ? true : false;
			StringBuilder sb = new StringBuilder();
			sb.append("rootH:").append(rootHeight).append(", rootW:").append(rootWidth).append(", screenH:")
			.append(screenHeight).append(", screenW:").append(screenWidth).append("\nanchorRectLeft:")
			.append(anchorRect.left).append(", anchorW:").append(anchor.getWidth()).append(", xpos:").append(xPos);
			//we need to check also the available height
			if (onTop) {	
				// When too tall to fit above, the popup is pinned 15 pixels from the top and the
				// scroller height is cut to the space above minus the anchor's height. For
				// example, with 400 above and an anchor 50 tall, the scroller becomes 350.
				if (rootHeight > dyTop) {
					yPos 						= 15;					
					ViewGroup.LayoutParams l 	= scroller.getLayoutParams();					
					l.height 						= dyTop - anchor.getHeight();					
				} else {
					yPos = anchorRect.top - rootHeight;
				}
			} else {
				// Below the anchor, the popup starts at the anchor's bottom edge, and the scroller
				// is capped at the remaining screen height.
				yPos = anchorRect.bottom;
				
				if (rootHeight > dyBottom) {	
					ViewGroup.LayoutParams l = scroller.getLayoutParams();
					l.height = dyBottom;
				}
			}	
			int arrowPos;
			if (onTop) {
				// The arrow offset is the anchor's center measured from the popup's left edge. A
				// popup placed above uses the down arrow, pointing at the anchor.
				arrowPos = anchorRect.centerX() - xPos;
				showArrow(R.id.arrow_down, arrowPos);
			}else {
				arrowPos = anchorRect.centerX() - xPos;
				showArrow(R.id.arrow_up, arrowPos);
			}
			// The animation choice uses the anchor's center in screen coordinates, not the arrow
			// offset.
			setAnimationStyle(screenWidth, anchorRect.centerX(), 	onTop);
			/* 
			 * Scroll the list to the bottom.
			 */
			View v = window.getContentView();
			if(v != null){		
				final ScrollView sv = (ScrollView) v.findViewById(R.id.scroller);
				if(sv != null){
		            // Posted so the scroll runs after the new rows have been laid out.
		            sv.post(new Runnable() 
		            { 
		                public void run() { 
		                    sv.fullScroll(View.FOCUS_DOWN);
		            } 
		        }); 
		    }

		}
		// NO_GRAVITY makes xPos and yPos plain screen coordinates.
		window.showAtLocation(this.anchor, Gravity.NO_GRAVITY, xPos, yPos);
	}
	/**
	 * Set animation style
	 * 
	 * @param screenWidth screen width
	 * @param requestedX distance from left edge
	 * @param onTop flag to indicate where the popup should be displayed. Set TRUE if displayed on top of anchor view
	 * 		  and vice versa
	 */
	private void setAnimationStyle(int screenWidth, int requestedX, 
			boolean onTop) {
		int arrowPos;
		int animStylePopUpLeft = R.style.Animations_PopUpMenu_Left;
		int animStylePopUpCenter = R.style.Animations_PopUpMenu_Center;
		int animStylePopUpRight = R.style.Animations_PopUpMenu_Right;
		int animStylePopDownLeft = R.style.Animations_PopDownMenu_Left;
		int animStylePopDownCenter = R.style.Animations_PopDownMenu_Center;
		int animStylePopDownRight = R.style.Animations_PopDownMenu_Right;
		// For ANIM_AUTO the screen is split into quarters. With a width of 480, an arrow position
		// up to 120 picks left, 121 to 359 picks center, and anything larger picks right.
		arrowPos = requestedX - mArrowUp.getMeasuredWidth()/2;

		switch (animStyle) {
		case ANIM_GROW_FROM_LEFT:
			window.setAnimationStyle((onTop) ? animStylePopUpLeft : animStylePopDownLeft);
			break;

		case ANIM_GROW_FROM_RIGHT:
			window.setAnimationStyle((onTop) ? animStylePopUpRight : animStylePopDownRight);
			break;
			
		case ANIM_GROW_FROM_CENTER:
			window.setAnimationStyle((onTop) ? animStylePopUpCenter : animStylePopDownCenter);
			break;
			
		case ANIM_REFLECT:
			window.setAnimationStyle((onTop) ? R.style.Animations_PopUpMenu_Reflect : R.style.Animations_PopDownMenu_Reflect);
			break;
			
		case ANIM_AUTO:
			if (arrowPos <= screenWidth/4) {
				window.setAnimationStyle((onTop) ? animStylePopUpLeft : animStylePopDownLeft);
			} else if (arrowPos > screenWidth/4 && arrowPos < 3 * (screenWidth/4)) {
				window.setAnimationStyle((onTop) ? animStylePopUpCenter : animStylePopDownCenter);
			} else {
				window.setAnimationStyle((onTop) ? animStylePopUpRight : animStylePopDownRight);
			}					
			
			break;
		}
	}
	
	/**
	 * Get exposure denominator from an exposure time in seconds, converts e.g. 0.004 to 250.
	 * Rounding mode half up is only set on api 9 and later.
	 */
	public int getExposureDenominator(double value) {
		// The "#" pattern formats the reciprocal with no decimals before it is parsed, so 0.003
		// gives 333.33 and then 333.
		int retval = 0;
		DecimalFormat df = new  DecimalFormat("#");			
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			df.setRoundingMode( RoundingMode.HALF_UP );
		}   else {
			Log.e("ExifUtils", "Rounding mode is default, value will be off");
			
		}
		retval = Integer.valueOf(df.format(1.0/value));					
		return retval;
	}
	
	/**
	 * Create action list
	 */
	private void createActionList() {
		View view;
	
		if (exifInfo != null) {
			if (exifInfo.getMediaName() != null) {
				view = getExifItemString(context.getString(R.string.exifFile), exifInfo.getMediaName());
				mTrack.addView(view);	
			}
			
			if (exifInfo.getDate() != null) {
				// The formatter and the calendar both use GMT, so the stored time is shown without
				// a shift to the local time zone.
				DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);
				df.setTimeZone(TimeZone.getTimeZone("GMT"));
				Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
				cal.setTimeInMillis(exifInfo.getDate());
				String date = df.format(cal.getTime());
				view = getExifItemString(context.getString(R.string.exifDateTaken), date);
				mTrack.addView(view);	
			}

			if (exifInfo.getImageWidth() != null && exifInfo.getImageLength() != null) {
				String res = exifInfo.getImageWidth().toString() + " x " + exifInfo.getImageLength().toString();					
				view = getExifItemString(context.getString(R.string.exifResolution), res);
				mTrack.addView(view);	
			}

			if (exifInfo.getSize() != null) {
				// Integer division drops the remainder, so 1536 bytes is shown as 1 KB.
				Long sz = exifInfo.getSize()/1024;		
				view = getExifItemString(context.getString(R.string.exifSize), sz.toString() + " KB");
				mTrack.addView(view);	
			}
		
			
			if (exifInfo.getOrientation() != null) {						
				// The raw orientation tag is converted to degrees by ExifUtils before it is shown.
				int decodedOrientation = ExifUtils.exifDecodeOrientationToDegrees(exifInfo.getOrientation().shortValue());				
				view = getExifItemString(context.getString(R.string.exifOrientation), "" + decodedOrientation);	
				mTrack.addView(view);	
			}
			
			if (exifInfo.getAperture() != null) {
				view = getExifItemString(context.getString(R.string.exifAperture), "f/" + exifInfo.getAperture());
				mTrack.addView(view);	
			}
			
			if (exifInfo.getFocalLength() != null) {
				view = getExifItemString(context.getString(R.string.exifFocalLength), exifInfo.getFocalLength().toString() + "mm");
				mTrack.addView(view);	
			}
			
			if (exifInfo.getIso() != null) {
				view = getExifItemString(context.getString(R.string.exifISO), exifInfo.getIso());
				mTrack.addView(view);	
			}
			
			if (exifInfo.getExposureTime() != null) {
				double d;
				try {
					// A value that is not a number throws and is caught, so that row is skipped. A
					// value of zero is skipped before the reciprocal is taken. For example,
					// "0.004" is shown as "0.004s (1/250)".
					d = Double.parseDouble(exifInfo.getExposureTime());
					if (d != 0) {								
						int i = getExposureDenominator(d);
						DecimalFormat df = new  DecimalFormat("#.###");
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
							df.setRoundingMode( RoundingMode.HALF_UP );
						}
						
						view = getExifItemString(context.getString(R.string.exifExposureTime), df.format(d)+"s (1/" + i + ")");
						mTrack.addView(view);						
					}
				} catch (Exception e) {					
					e.printStackTrace();
				}																				
			}

			if (exifInfo.getMake() != null) {
				view = getExifItemString(context.getString(R.string.exifMake), exifInfo.getMake());				
				mTrack.addView(view);	
			}

			if (exifInfo.getModel() != null) {
				view = getExifItemString(context.getString(R.string.exifModel), exifInfo.getModel());				
				mTrack.addView(view);	
			}
			
			if (exifInfo.getFlash() != null) {
				String flash = exifInfo.getFlash();
				view = getExifItemString(context.getString(R.string.exifFlash), flash);				
				mTrack.addView(view);	
			}
			
			if (exifInfo.getWhiteBalance() != null) {
				view = getExifItemString(context.getString(R.string.exifWhiteBalance), exifInfo.getWhiteBalance());					
				mTrack.addView(view);	
			}
			
			if (exifInfo.getAlt() != null) {
				view = getExifItemString(context.getString(R.string.exifAltitude), exifInfo.getAlt().toString());
				mTrack.addView(view);	
			}
		}
	}
	
	private View getExifItemString(String title, String value) {
		// A new row is inflated for each field. A title or value view missing from the layout is
		// skipped.
		LinearLayout container = (LinearLayout) inflater.inflate(R.layout.exifinfo_item_old, null);
		TextView t = (TextView) container.findViewById(R.id.title);
		TextView v = (TextView) container.findViewById(R.id.value);
	
		if (t != null) {
			t.setText(title);
		}
		
		if (v != null) {
			v.setText(value);
		}

		return container;
	}
	
	/**
	 * Show arrow
	 * 
	 * @param whichArrow arrow type resource id
	 * 		@param requestedX distance from left screen
	 */
	private void showArrow(int whichArrow, int requestedX) {
		// With the arrow disabled, both arrows are hidden and requestedX is ignored.
		if(!enableArrow) {
			mArrowUp.setVisibility(View.INVISIBLE);
			mArrowDown.setVisibility(View.INVISIBLE);		
			
		}
		else {
			final View showArrow = (whichArrow == R.id.arrow_up) ? 
					mArrowUp : mArrowDown;
			final View hideArrow = (whichArrow == R.id.arrow_up) ? 
					mArrowDown : mArrowUp;
			
			final int arrowWidth = mArrowUp.getMeasuredWidth();
			showArrow.setVisibility(View.VISIBLE);
			ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)showArrow.getLayoutParams();
			// The left margin centers the arrow on requestedX. For example, with requestedX 120
			// and an arrow 20 wide, the margin is 110.
			param.leftMargin = requestedX - arrowWidth / 2;
			hideArrow.setVisibility(View.INVISIBLE);
		}
	}


}
