/*
 * Loads font assets lazily into static Typeface caches and picks one by a family id and an Android
 * style constant. getTypeface(context, type, style) sends the id to one of the per-family getters.
 * Each getter creates its Typeface from the context's assets on first request and returns the
 * cached object afterwards. Because the caches are static, every Theme instance shares them.
 * setTypeface and resetTypeface keep a separate static set of per-style typefaces that none of the
 * getters read. initialize stores a context and loads the digital face.
 */
package com.syverio.android.mobi.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.syverio.android.mobi.SyveRioAndroid;

public class Theme {
    /**
     * Family ids accepted by getTypeface(context, type, style). Several pairs share one getter, so
     * the id chooses which loader runs rather than naming the file that gets loaded.
     */
    public static final int ROBOTO_BOLD = 70;
    public static final int ROBOTO_BOLD_ITALIC = 71;
    public static final int MUSEO_SANS_100 = 10;
    public static final int MUSEO_SANS_300 = 11;
    public static final int MUSEO_SANS_500 = 12;
    public static final int MUSEO_SLAB = 20;
    public static final int ROBOTO_LIGHT = 50;
    public static final int ROBOTO_BLACK_ITALIC = 81;
    public static final int ROBOTO_BLACK = 80;
    public static final int ROBOTO_REGULAR_ITALIC = 61;
    public static final int ROBOTO_REGULAR = 60;
    public static final int SYVERIO_EYCONS = 90;

    private static final String FONT_ROBOTO_REGULAR = "fonts/Roboto-Regular.ttf";
    private static final String FONT_ROBOTO_LIGHT = "fonts/Roboto-Light.ttf";
    private static final String FONT_ROBOTO_REGULAR_ITALIC = "fonts/Roboto-Italic.ttf";
    private static final String FONT_ROBOTO_BOLD = "fonts/Roboto-Bold.ttf";
    private static final String FONT_ROBOTO_BOLD_ITALIC = "fonts/Roboto-BoldItalic.ttf";
    private static final String FONT_ROBOTO_BLACK = "fonts/Roboto-Black.ttf";
    private static final String FONT_ROBOTO_BLACK_ITALIC = "fonts/Roboto-BlackItalic.ttf";
    private static final String FONT_MUSEO_SLAB_500 = "fonts/MuseoSlab-500.ttf";
    public static final String FONT_MUSEO_SANS_500 = "fonts/MuseoSans-500.ttf";
    public static final String FONT_MUSEO_SANS_300 = "fonts/MuseoSans-300.ttf";
    private static final String FONT_EYCONS = "fonts/eyecons.otf";

    public static final String TAG = "Theme";

    /**
     * Set by the constructor and by initialize. The getters take their own context parameter,
     * which shadows this field, so they never read it.
     */
    private Context context;
    /**
     * Each cache is null until its getter first runs and then keeps that face for the rest of the
     * process, across all instances.
     */
    private static Typeface defTypeface_normal;
    private static Typeface defTypeface_bold;
    private static Typeface defTypeface_italic;
    private static Typeface sans500Typeface_normal;
    private static Typeface sans100Typeface_normal;
    private static Typeface sans300Typeface_normal;
    private static Typeface sans300Typeface_italic;
    private static Typeface slabTypeface_normal;
    private static Typeface slabTypeface_bold;
    private static Typeface slabTypeface_italic;
    /**
     * Written only by setTypeface and resetTypeface, indexed by style.
     */
    private static Typeface applTypeface_normal;
    private static Typeface applTypeface_bold;
    private static Typeface applTypeface_italic;
    public static Typeface sansTypeface_normal;
    public static Typeface sansTypeface_bold;

    private static Typeface syverioEycons;

    public static Typeface sans100Typeface_italic;
    public static Typeface sans500Typeface_italic;

    /**
     * Public and static; it stays null until initialize has been called at least once.
     */
    public static Typeface digital;

    /**
     * Copies the application-wide context from SyveRioAndroid; initialize can replace it later.
     */
    public Theme() {
        // Grab the global context
        if (context == null) {
            context = SyveRioAndroid.mContext;
        }
    }

    public void initialize(Context context) {
        this.context = context;
        // Every call creates a new Typeface and replaces the shared static one, unlike the
        // getters, which load once.
        digital = Typeface.createFromAsset(context.getAssets(), "fonts/trebucbd.ttf");
    }

    /**
     * Example: (ROBOTO_LIGHT, BOLD) goes to getTypefaceSans100 and gets the light face.
     * MUSEO_SANS_500, ROBOTO_BOLD_ITALIC, both ROBOTO_BLACK ids, ROBOTO_REGULAR_ITALIC and any
     * unknown id fall through to getTypeface(context, style).
     */
    public Typeface getTypeface(Context context, int type, int style) {
        Typeface tf = null;

        switch (type) {
            case MUSEO_SANS_100:
            case ROBOTO_LIGHT:
                tf = getTypefaceSans100(context, style);
                break;
            case ROBOTO_REGULAR:
            case MUSEO_SANS_300:
                tf = getTypefaceSans300(context, style);
                break;
            case MUSEO_SLAB:
            case ROBOTO_BOLD:
                tf = getTypefaceSlab(context, style);
                break;
            case SYVERIO_EYCONS:
                tf = getEycons(context, style);
                break;
            default:
                tf = getTypeface(context, style);
                break;
        }
        return tf;
    }

    /**
     * Only Typeface.BOLD (1) selects the bold asset. NORMAL, ITALIC (2), BOLD_ITALIC (3) and any
     * other value all return the regular face.
     */
    public Typeface getTypeface(Context context, int style) {
        Typeface tf;

        switch (style) {
            case Typeface.BOLD:
                if (defTypeface_bold == null) {
                    defTypeface_bold = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD);
                }
                tf = defTypeface_bold;
                break;
            case Typeface.NORMAL:
            default:
                if (defTypeface_normal == null) {
                    defTypeface_normal = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_REGULAR);
                }
                tf = defTypeface_normal;
        }
        return tf;
    }

    /**
     * NORMAL, BOLD and ITALIC all return the same light face. BOLD_ITALIC (3) matches no case, so
     * the result is null.
     */
    public Typeface getTypefaceSans100(Context context, int style) {
        Typeface tf = null;

        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
                if (sans100Typeface_normal == null) {
                    sans100Typeface_normal = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_LIGHT);
                }
                tf = sans100Typeface_normal;
                break;
        }
        return tf;
    }

    /**
     * NORMAL and BOLD share the regular face and ITALIC gets the italic file; any other style
     * returns null. This cache is separate from defTypeface_normal, so the same file can be loaded
     * into two distinct Typeface objects.
     */
    public Typeface getTypefaceSans300(Context context, int style) {
        Typeface tf = null;

        AssetManager assets = context.getAssets();
        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
                if (sans300Typeface_normal == null) {
                    sans300Typeface_normal = Typeface.createFromAsset(assets, FONT_ROBOTO_REGULAR);
                }
                tf = sans300Typeface_normal;
                break;
            case Typeface.ITALIC:
                if (sans300Typeface_italic == null) {
                    sans300Typeface_italic = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_REGULAR_ITALIC);
                }
                tf = sans300Typeface_italic;
                break;
        }
        return tf;
    }

    /**
     * All three basic styles return the bold asset; BOLD_ITALIC or any other value returns null.
     */
    public Typeface getTypefaceSans500(Context context, int style) {
        Typeface tf = null;

        switch (style) {
            case Typeface.NORMAL:
            case Typeface.BOLD:
            case Typeface.ITALIC:
                if (sans500Typeface_normal == null) {
                    sans500Typeface_normal = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD);
                }
                tf = sans500Typeface_normal;
                break;
        }
        return tf;
    }

    /**
     * NORMAL and BOLD load the same bold file into two separate caches, and ITALIC loads the
     * bold-italic file. Other styles return null.
     */
    public Typeface getTypefaceSlab(Context context, int style) {
        Typeface tf = null;

        switch (style) {
            case Typeface.NORMAL:
                if (slabTypeface_normal == null) {
                    slabTypeface_normal = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD);
                }
                tf = slabTypeface_normal;
                break;
            case Typeface.BOLD:
                if (slabTypeface_bold == null) {
                    slabTypeface_bold = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD);
                }
                tf = slabTypeface_bold;
                break;
            case Typeface.ITALIC:
                if (slabTypeface_italic == null) {
                    slabTypeface_italic = Typeface.createFromAsset(context.getAssets(), FONT_ROBOTO_BOLD_ITALIC);
                }
                tf = slabTypeface_italic;
                break;
        }
        return tf;
    }

    /**
     * The style argument is ignored; every call returns the one cached icon font.
     */
    public Typeface getEycons(Context context, int style) {
        Typeface tf;

        if (syverioEycons == null) {
            syverioEycons = Typeface.createFromAsset(context.getAssets(), FONT_EYCONS);
        }
        tf = syverioEycons;
        return tf;
    }

    /**
     * Stores the face only for NORMAL, BOLD or ITALIC and silently ignores other styles, yet
     * returns true in every case.
     */
    public boolean setTypeface(Typeface tf, int style) {
        switch (style) {
            case Typeface.NORMAL:
                applTypeface_normal = tf;
                break;
            case Typeface.BOLD:
                applTypeface_bold = tf;
                break;
            case Typeface.ITALIC:
                applTypeface_italic = tf;
                break;
        }
        return true;
    }

    /**
     * Clears all three stored faces so none is set; always returns true.
     */
    public boolean resetTypeface() {
        applTypeface_normal = null;
        applTypeface_bold = null;
        applTypeface_italic = null;
        return true;
    }

    public Bitmap getBackground() {
        Bitmap bm = null;
        return bm;
    }
}
