/*
 * Draws a two-label toggle: a background track with a thumb drawable covering its left half when
 * checked and its right half otherwise, plus a label centred in each half. Labels, sizes, colours,
 * drawables and a typeface code are read from styled attributes in the constructor. onMeasure
 * builds and caches the label layouts and stores the track size in width and height, which onDraw
 * and getCompoundPaddingRight then read, so drawing needs a prior measure pass. Any button text is
 * laid out to the left of the track.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;

public class Switch extends CompoundButton {
	/**
	 * Cached single-line label layouts; null means rebuild on the next onMeasure.
	 */
	private Layout layoutLeft;
	private Layout layoutRight;

	private CharSequence textLeft;
	private CharSequence textRight;

	private int switchMinWidth;

	private Drawable drawableBackground;

	private Drawable drawableSwitch;

	private int switchPadding;
	
	private int innerPadding;

	private int textColorChecked;
	private int textColorUnChecked;

	/**
	 * Track size from the last measure, excluding any button text width.
	 */
	private int width;
	private int height;

	Typeface tf;
	int typefaceSelection;

	public Switch(Context context) {
		this(context, null);
	}

	public Switch(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.keenaiSwitchStyle);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getPaint().setAntiAlias(true);

		// The attributes you want to retrieve
		final int[] attrsArray = R.styleable.Switch;
		// Indexes below are positions in the Switch styleable array; defaults apply when an
		// attribute is absent, e.g. a 250 px minimum width and white label colours.
		TypedArray a = context.obtainStyledAttributes(attrs, attrsArray,defStyle, 0);

		textLeft = a.getText(0);
		textRight = a.getText(1);
		switchMinWidth = a.getDimensionPixelSize(2, 250);
		textColorUnChecked = a.getColor(4, Color.WHITE);
		textColorChecked = a.getColor(5, Color.WHITE);
		drawableBackground = a.getDrawable(6);
		drawableSwitch = a.getDrawable(7);
		switchPadding = a.getDimensionPixelSize(3, 32);
		innerPadding = a.getDimensionPixelSize(8, 20);

		setChecked(a.getBoolean(9, false));
		setFocusable(a.getBoolean(10, true));
		setClickable(a.getBoolean(11, true));

		// remember to always finish with recycle
		a.recycle();

		// The attributes you want to retrieve
		final int[] attrsTypeface = R.styleable.SyveRioTextView;
		// A second pass reads the typeface name at index 0 of the SyveRioTextView styleable.
		a = context.obtainStyledAttributes(attrs, attrsTypeface, defStyle, 0);
		String typefaceName = (String) a.getText(0);
		a.recycle();
		// Map the typeface name to the theme's typeface code
		if (typefaceName == null)
			typefaceSelection = 60;
		else if (typefaceName.equals("robotoLight"))
			typefaceSelection = 50;
		else if (typefaceName.equals("robotoRegular"))
			typefaceSelection = 60;
		else if (typefaceName.equals("robotoRegularItalic"))
			typefaceSelection = 61;
		else if (typefaceName.equals("robotoBold"))
			typefaceSelection = 70;
		else if (typefaceName.equals("robotoBoldItalic"))
			typefaceSelection = 71;
		else if (typefaceName.equals("robotoBlack"))
			typefaceSelection = 80;
		else if (typefaceName.equals("robotoBlackItalic"))
			typefaceSelection = 81;
		else if (typefaceName.equals("museoSans100"))
			typefaceSelection = 10;
		else if (typefaceName.equals("museoSans300"))
			typefaceSelection = 11;
		else if (typefaceName.equals("museoSans500"))
			typefaceSelection = 12;
		else if (typefaceName.equals("museoSlab"))
			typefaceSelection = 20;
		else
			typefaceSelection = 60;
		// A missing or unrecognised name falls back to the same code as robotoRegular.
		tf = SyveRioAndroid.theme.getTypeface(context, typefaceSelection,
				defStyle);

		setLongClickable(false);

		// Runs after the typeface lookup, so a missing label still fails construction here rather
		// than later in onMeasure.
		if (textLeft == null || textRight == null) {
			throw new IllegalStateException(
					"Either textLeft or textRight is null."
							+ " Please them via the attributes with the same name in the layout");
		}

	}

	/**
	 * Clearing the cached layout and requesting layout makes onMeasure rebuild it with the new
	 * text.
	 */
	public void setTextLeft(CharSequence textLeft) {
		this.textLeft = textLeft;
		layoutLeft = null;
		requestLayout();
	}

	public void setTextRight(CharSequence textRight) {
		this.textRight = textRight;
		layoutRight = null;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Label layouts are built on the first measure after a label is set, and reused afterwards.
		if (layoutLeft == null) {
			layoutLeft = makeLayout(textLeft);
		}
		if (layoutRight == null) {
			layoutRight = makeLayout(textRight);
		}
		// Both halves get the wider label's width. Example: labels 40 and 60 px, no padding,
		// innerPadding 20 gives 2*60+4*20 = 200, so the 250 px default minimum wins.
		int textWidth = Math.max(layoutLeft.getWidth(), layoutRight.getWidth());
		int w  = Math.max(switchMinWidth, 2 * textWidth + getPaddingLeft() + getPaddingRight() + 4*innerPadding);

		// Both drawables must be set, since their intrinsic heights decide the view height.
		int h = Math.max(drawableBackground.getIntrinsicHeight(),
				drawableSwitch.getIntrinsicHeight());

		width = w;
		height = h;
		
		// Button text adds its own width plus switchPadding to the measured width, but not to the
		// stored track width.
		if (!TextUtils.isEmpty(getText()))
			w+=makeLayout(getText()).getWidth() + switchPadding;
		
		setMeasuredDimension(w, h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The track is right-aligned inside the right padding, leaving room on the left for button
		// text drawn by super.onDraw.
		int right = getWidth() - getPaddingRight();
		int left = right - width;
		drawableBackground.setBounds(left, 0, right, height);
		drawableBackground.draw(canvas);
		if (isChecked()) {
			drawableSwitch.setBounds(left, 0, left + width / 2, height);
		} else {
			drawableSwitch.setBounds(left + width / 2, 0, right, height);
		}
		drawableSwitch.draw(canvas);

		// draw text on the left
		canvas.save();
		getPaint().setColor(isChecked() ? textColorChecked : textColorUnChecked);
		getPaint().setTypeface(tf);
		// Centres the label in its half. Example: width 250 and a 60 px label gives an offset of
		// (125-60)/2 = 32.
		canvas.translate( left
				+ (width / 2 - layoutLeft.getWidth()) / 2,
				(height - layoutLeft.getHeight()) / 2);
		layoutLeft.draw(canvas);
		canvas.restore();

		// draw text on the right
		canvas.save();
		getPaint().setColor((!isChecked()) ?  textColorChecked : textColorUnChecked);
		getPaint().setTypeface(tf);
		canvas.translate(left + width / 2
				+ (width / 2 - layoutRight.getWidth()) / 2,
				(height - layoutRight.getHeight()) / 2);
		layoutRight.draw(canvas);
		canvas.restore();
	}

	@Override
	public int getCompoundPaddingRight() {
		// Reserving the track width here keeps CompoundButton's own text from overlapping the
		// switch, with a switchPadding gap when there is text.
		int padding = super.getCompoundPaddingRight() + width;
		
		if (!TextUtils.isEmpty(getText())) {
			padding += switchPadding;
		}
		return padding;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean handled = false;
		switch (ev.getAction()) {
		// The state toggles on touch-down and the event is consumed; other actions, and a down on
		// a non-clickable view, go to CompoundButton.
		case MotionEvent.ACTION_DOWN: {
			if (isClickable()) {
				performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

				setChecked(!isChecked());
				invalidate();
				handled = true;
			}
			break;
		}
		}
		if (!handled) {
			handled = super.onTouchEvent(ev);
		}
		return handled;
	}

	private Layout makeLayout(CharSequence text) {
		return new StaticLayout(
				text,
				getPaint(),
				(int)Math.ceil(Layout.getDesiredWidth(text, getPaint())),
				Layout.Alignment.ALIGN_NORMAL, 1.f, 0, true);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		int[] myDrawableState = getDrawableState();
		// Only the thumb drawable takes on the view's pressed, focused and checked states.
		if (drawableSwitch != null) {
			drawableSwitch.setState(myDrawableState);
		}
		invalidate();
	}

}
