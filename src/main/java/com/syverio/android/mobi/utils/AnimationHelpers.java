/*
 * Builds view animations: scale-ups of an AnimImageView, either by a fixed 1.5 around a pivot or
 * to the size of a target rectangle, and horizontal slides measured as fractions of the parent
 * width. getAnimation returns a slide-only set for the caller to start, while animateView installs
 * fade plus slide as a layout animation on a ViewGroup's children and also slides the group
 * itself. The direction wrappers only fix start and end fractions: -1 is one parent width left, 1
 * one width right, 0 the resting place.
 */
package com.syverio.android.mobi.utils;

import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

import com.syverio.android.mobi.components.AnimImageView;

public class AnimationHelpers
{
	
	/**
	 * v must be an AnimImageView or the cast throws; the override object is attached before the
	 * animation starts.
	 */
	public static void runScaleAnimation(long ms, boolean fillAfter, boolean enabled, int x, int y, View v, AnimImageView.AnimateOverride anim)
	{
		AnimationSet scaleUp = new AnimationSet(true);
		float scaleX;
		float scaleY;
		
		//Fixed scale around the given pivot point
		scaleX = 1.5f;
		scaleY = 1.5f;
		String message = "Scale x="+x+ ", y="+y;
		// This constructor takes x and y as absolute pixel pivots inside the view, so the view
		// grows from 1.0 to 1.5 in both axes about that point.
		ScaleAnimation animup = new ScaleAnimation(1.0f,scaleX,1.0f,scaleY,x,y);
		animup.setDuration(ms);
		animup.setFillAfter(fillAfter);
		animup.setFillEnabled(enabled);

		// The set was created with shareInterpolator true, so this accelerating interpolator also
		// drives the child scale animation.
		scaleUp.setInterpolator(new AccelerateInterpolator(1.0f));

		// ZORDER_TOP draws the view above its siblings while it animates, and bringToFront
		// afterwards also moves it to the top of its parent's child order.
		animup.setZAdjustment(Animation.ZORDER_TOP);
		((AnimImageView)v).setAnimateOverride(anim);

		scaleUp.addAnimation(animup);

		v.startAnimation(scaleUp);
		v.bringToFront();
	}
	
	public static void runScaleAnimation(long ms, boolean fillAfter, boolean enabled, RectF orgRectF, View v, AnimImageView.AnimateOverride anim)
	{
		AnimationSet scaleUp = new AnimationSet(true);
		float scaleX;
		float scaleY;
		
		// Without a target rectangle nothing animates, yet animateEnd is still called so the
		// caller's end handling runs; anim must then be non-null.
		if(orgRectF==null)
		{
			anim.animateEnd();
			return;
		}
		
		
		//Calculate pictures scale vs view scale
		scaleX = (orgRectF.right-orgRectF.left)/v.getWidth();
		scaleY = (orgRectF.bottom-orgRectF.top)/v.getHeight();

		String message = "Scale up to "+scaleX+ " "+scaleY;
		// No pivot is given, so the view scales about its top-left corner.
		ScaleAnimation animup = new ScaleAnimation(1.0f,scaleX,1.0f,scaleY);
		animup.setDuration(ms);
		animup.setFillAfter(fillAfter);
		animup.setFillEnabled(enabled);

		scaleUp.setInterpolator(new AccelerateInterpolator(1.0f));

		animup.setZAdjustment(Animation.ZORDER_TOP);

		((AnimImageView)v).setAnimateOverride(anim);

		scaleUp.addAnimation(animup);

		v.startAnimation(scaleUp);
		v.bringToFront();

	}
	
	/**
	 * Only a linear horizontal translate is built, from startPercent to endPercent of the parent
	 * width with no vertical movement.
	 */
	public static AnimationSet getAnimation( boolean out, float startPercent, float endPercent, int fadeAnimationDuration, int translateAnimationDuration)
	{
		final AnimationSet slideAnimSet;

		slideAnimSet = new AnimationSet(true);
		// RELATIVE_TO_PARENT values are fractions of the parent's size, so 1 moves one full parent
		// width.
		final Animation slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, startPercent,
				Animation.RELATIVE_TO_PARENT, endPercent,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);
		slideAnim.setDuration(translateAnimationDuration);
		slideAnim.setInterpolator(new LinearInterpolator());
		slideAnimSet.addAnimation(slideAnim);

		return slideAnimSet;
	}	

	public static AnimationSet getAnimateOutToLeft(int fadeAnimationDuration, int translateAnimationDuration)
	{
		// Slides from rest to one parent width left, off screen when the parent is the screen
		// width.
		return getAnimation(true, 0f, -1f, fadeAnimationDuration, translateAnimationDuration);
	}
	
	public static AnimationSet getAnimateOutToRight(int fadeAnimationDuration, int translateAnimationDuration)
	{
		return getAnimation(true, 0f, 1f, fadeAnimationDuration, translateAnimationDuration);
	}
	
	public static AnimationSet getAnimateInFromLeft(int fadeAnimationDuration, int translateAnimationDuration)
	{
		// Starts one parent width left and ends at rest.
		return getAnimation(false, -1f, 0f, fadeAnimationDuration, translateAnimationDuration);
	}
	
	public static AnimationSet getAnimateInFromRight(int fadeAnimationDuration, int translateAnimationDuration)
	{
		return getAnimation(false, 1f, 0f, fadeAnimationDuration, translateAnimationDuration);
	}

	/**
	 * Fade and slide share one set used as the layout animation for every child, and delay 0 makes
	 * all children start together; the slide alone is also started on the group.
	 */
	public static void animateView(ViewGroup view, Animation.AnimationListener listener, boolean out, float startPercent, float endPercent, int fadeAnimationDuration, int translateAnimationDuration)
	{
		final AnimationSet fadeAnimSet;
		final Animation fadeAnim;
		final Animation slideAnim;

		fadeAnimSet = new AnimationSet(true);
		// out fades from opaque to transparent; otherwise the fade goes from transparent to
		// opaque.
		if(out)
			fadeAnim = new AlphaAnimation(1.0f, 0.0f);
		else
			fadeAnim = new AlphaAnimation(0.0f, 1.0f);

		fadeAnim.setDuration(fadeAnimationDuration);		
		fadeAnimSet.addAnimation(fadeAnim);	


		slideAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, startPercent,
				Animation.RELATIVE_TO_PARENT, endPercent,
				Animation.RELATIVE_TO_PARENT, 0,
				Animation.RELATIVE_TO_PARENT, 0);
		slideAnim.setDuration(translateAnimationDuration);
		fadeAnimSet.addAnimation(slideAnim);	

		final LayoutAnimationController controller = new LayoutAnimationController(fadeAnimSet, 0);

		// A layout animation plays on the next layout pass, which the requestLayout call below
		// triggers; the listener receives that layout animation's start and end.
		view.setLayoutAnimation(controller);
		view.startAnimation(slideAnim);

		view.setLayoutAnimationListener(listener);
		view.requestLayout();
	}
	
	public static void animateOutToLeft(ViewGroup view, Animation.AnimationListener listener, int fadeAnimationDuration, int translateAnimationDuration )
	{
		// Same -1 and 1 ends as the getAnimateOut variants, with the fade added.
		animateView(view, listener, true, 0f, -1f, fadeAnimationDuration, translateAnimationDuration);
	}
	public static void animateOutToRight(ViewGroup view, Animation.AnimationListener listener, int fadeAnimationDuration, int translateAnimationDuration )
	{
		animateView(view, listener, true, 0f, 1f, fadeAnimationDuration, translateAnimationDuration);
	}
	public static void animateInFromLeft(ViewGroup view, Animation.AnimationListener listener, int fadeAnimationDuration, int translateAnimationDuration )
	{
		animateView(view, listener, false, -1f, 0f, fadeAnimationDuration, translateAnimationDuration);
	}
	public static void animateInFromRight(ViewGroup view, Animation.AnimationListener listener, int fadeAnimationDuration, int translateAnimationDuration )
	{
		animateView(view, listener, false, 1f, 0f, fadeAnimationDuration, translateAnimationDuration);
	}


}
