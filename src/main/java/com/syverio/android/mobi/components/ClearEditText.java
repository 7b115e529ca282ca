/*
 * An EditText that shows a clear icon in its right compound-drawable slot while it has focus and
 * non-empty text, and empties the field when that right area is tapped. All three constructors run
 * init, which reads the typeface code from XML attributes, sizes the icons, and installs touch,
 * text and focus listeners. Those listeners and the public icon methods all write the same right
 * slot (index 2 of getCompoundDrawables), so whichever runs last decides which icon is shown.
 * setTypeface later turns typefaceSelection into a face through the app theme.
 */
package com.syverio.android.mobi.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.syverio.android.mobi.SyveRioAndroid;
import com.syverio.android.mobi.R;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

public class ClearEditText extends EditText {

    /** Close icon (deletes text on your EditText) **/
    private Drawable imgCloseButton = getResources().getDrawable( R.drawable.ic_deleteinput);
    /** Exclamation icon (displays next to your EditText) **/
    private Drawable imgErrorButton;
    /** Check icon (displays next to your EditText) **/
    private IconDrawable imgCheckedButton;
    /**
     * Selection code handed to the theme's getTypeface. It is 60 whenever no attributes are given
     * or the name is not recognised.
     */
    int typefaceSelection;


    public ClearEditText(Context context) {
        super(context);
        init(context, null, 0);
    }

    public ClearEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public ClearEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Shared by every constructor. attrs is null only for the context-only constructor, which then
     * takes the default typeface code.
     */
    void init(Context context, AttributeSet attrs, int defStyle) {
        if (attrs != null) {
            TypedArray a =
                    context.obtainStyledAttributes(
                            attrs, R.styleable.SyveRioTextView, defStyle, 0);
            // Index 0 is the first attribute of the SyveRioTextView styleable. It is read before
            // recycle(), because the TypedArray must not be used after that.
            String typefacefromAttr = (String) a.getText(0);
            a.recycle();
            // Map the typeface attribute name to the theme's typeface selection code
            if (typefacefromAttr == null) {
                // A missing attribute, "robotoRegular" and any unrecognised name all give the same
                // code, 60.
                typefaceSelection = 60;
            } else if (typefacefromAttr.equals("robotoLight")) {
                typefaceSelection = 50;
            } else if (typefacefromAttr.equals("robotoRegular")) {
                typefaceSelection = 60;
            } else if (typefacefromAttr.equals("robotoRegularItalic")) {
                typefaceSelection = 61;
            } else if (typefacefromAttr.equals("robotoBold")) {
                typefaceSelection = 70;
            } else if (typefacefromAttr.equals("robotoBoldItalic")) {
                typefaceSelection = 71;
            } else if (typefacefromAttr.equals("robotoBlack")) {
                typefaceSelection = 80;
            } else if (typefacefromAttr.equals("robotoBlackItalic")) {
                typefaceSelection = 81;
            } else if (typefacefromAttr.equals("museoSans100")) {
                typefaceSelection = 10;
            } else if (typefacefromAttr.equals("museoSans300")) {
                typefaceSelection = 11;
            } else if (typefacefromAttr.equals("museoSans500")) {
                typefaceSelection = 12;
            } else if (typefacefromAttr.equals("museoSlab")) {
                typefaceSelection = 20;
            } else {
                typefaceSelection = 60;
            }
        } else {
            typefaceSelection = 60;
        }
        imgErrorButton = new IconDrawable(context, Iconify.IconValue.alertIcon)
                .colorRes(context, R.color.mh_orange)
                .actionBarSize();

        imgCheckedButton = new IconDrawable(context, Iconify.IconValue.checkIcon)
                .colorRes(context, R.color.mh_orange)
                .actionBarSize();

        // setCompoundDrawables draws a drawable with the bounds it already has, so each icon is
        // given its intrinsic size here. Without this step the icons would have empty bounds.
        imgCloseButton.setBounds(0, 0,
                imgCloseButton.getIntrinsicWidth(),
                imgCloseButton.getIntrinsicHeight());

        imgErrorButton.setBounds(0, 0,
                imgErrorButton.getIntrinsicWidth(),
                imgErrorButton.getIntrinsicHeight());

        imgCheckedButton.setBounds(0, 0,
                imgCheckedButton.getIntrinsicWidth(),
                imgCheckedButton.getIntrinsicHeight());

        // Sets the starting state: a new, unfocused field gets no clear icon.
        handleClearButton();

        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                ClearEditText et = ClearEditText.this;
                // Any right drawable enables the tap check, not only the clear icon, so a tap over
                // the error icon also clears the text.
                if (et.getCompoundDrawables()[2] == null) {
                    return false;
                }

                // Only the finger-up event is tested, so a press that slides off the icon still
                // clears the text if it is released inside the area.
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return false;
                }

                // The hit area is the strip at the right edge that is as wide as the clear icon,
                // inside the right padding. For example, with width 400, right padding 10 and a
                // 48-pixel icon, any tap with x greater than 342 clears the text.
                if (event.getX() > et.getWidth() - et.getPaddingRight() - imgCloseButton.getIntrinsicWidth()) {
                    et.setText("");
                    // setText("") already fires onTextChanged, which calls handleClearButton, so
                    // this call applies the same result a second time.
                    handleClearButton();
                }
                // Always returns false, so EditText still handles the touch itself, for example to
                // place the cursor or take focus.
                return false;
            }
        });

        this.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Re-evaluated on every edit. The clear icon shows as soon as text is typed and
                // goes away when the field is emptied. Any error or check icon is replaced.
                handleClearButton();
            }

            @Override
            public void afterTextChanged(Editable arg0) {}

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {}
        });

        setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Uses the same rule as handleClearButton but takes the focus value from the
                // listener's hasFocus argument instead of querying the view.
                if (!hasFocus) {
                    removeClearButton();
                } else {
                    if (getText().toString().equals("")){
                        removeClearButton();
                    }
                    else {
                        addClearButton();
                    }

                }

            }
        });

    }

    /**
     * The face comes from the theme lookup on typefaceSelection, not from tf. A null context falls
     * back to SyveRioAndroid.mContext.
     */
    public void setTypeface(Context context, Typeface tf, int style) {
        Typeface typeface = null;
        if(context == null){
            context = SyveRioAndroid.mContext;
        }
        typeface = SyveRioAndroid.theme.getTypeface(context, typefaceSelection, style);
        super.setTypeface(typeface, style);
    }

    /**
     * Keeps the left, top and bottom drawables and puts null in the right slot, which also removes
     * the error or check icon.
     */
    void removeClearButton() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0],
                this.getCompoundDrawables()[1], null, this
                        .getCompoundDrawables()[3]);
    }

    void addClearButton() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0],
                this.getCompoundDrawables()[1], imgCloseButton,
                this.getCompoundDrawables()[3]);
    }

     /**
      * An empty field, or one without focus, shows nothing on the right. Otherwise the clear icon
      * is shown.
      */
     void handleClearButton() {
        if (this.getText().toString().equals("")
                || !this.hasFocus()) {
            removeClearButton();
        } else {
            addClearButton();
        }
    }

    /**
     * The error icon stays only until the next text or focus change, because those listeners
     * rewrite the right slot.
     */
    public void handleExclamationButton() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0],
                this.getCompoundDrawables()[1], imgErrorButton,
                this.getCompoundDrawables()[3]);
    }

    /**
     * Clearing the touch listener turns off tap-to-clear for good. The text and focus listeners
     * stay, so the next edit or focus change replaces the check icon.
     */
    public void addCheckedButton() {
        this.setCompoundDrawables(this.getCompoundDrawables()[0],
                this.getCompoundDrawables()[1], imgCheckedButton,
                this.getCompoundDrawables()[3]);

        this.setOnTouchListener(null);
    }
}
