/*
 * Plays an "add task" animation: a copy of a source view's image flies toward a target view while
 * shrinking. setAddTaskAnimation adds a full-window transparent layer to the activity's decor view
 * and places a new ImageView there at the source's window position. It then runs a scale and two
 * translations together for 800 ms. When the animation ends, the copy is hidden and the optional
 * listener is told, after the start and end callbacks of the animation itself.
 */
package com.dalteria.myreader.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class AnimationUtils {
	
	/**
	 * Lets callers react when the flying image starts and when it has landed and been hidden.
	 */
	public interface AddTaskAnimationListener{
		void onAnimationStart(Animation animation);
		void onAnimationEnd(Animation animation);
	}

	/**
	 * 创建动画层
     */
	public static ViewGroup createAnimLayout(Activity activity) {
		ViewGroup rootView = (ViewGroup)activity.getWindow().getDecorView();
		LinearLayout animLayout = new LinearLayout(activity);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		animLayout.setLayoutParams(lp);
		animLayout.setBackgroundResource(android.R.color.transparent);
		rootView.addView(animLayout);
		return animLayout;
	}	
	
	/**
	 * The width and height of from and to are read from their layout params. These need to be real
	 * pixel sizes; MATCH_PARENT or WRAP_CONTENT are negative constants and would give wrong sizes
	 * and offsets.
	 */
	public static void setAddTaskAnimation(Activity activity, final View from, View to, AddTaskAnimationListener listener) {
		ViewGroup animLayout = createAnimLayout(activity);
		final ImageView animIview = new ImageView(activity);
		
		animLayout.addView(animIview);
		int[] start_location = new int[2];						// 起始的位置坐标
		int[] end_location = new int[2];						// 结束位置坐标
		from.getLocationInWindow(start_location);				
		to.getLocationInWindow(end_location);			
		ViewGroup.LayoutParams lp1=from.getLayoutParams();
		ViewGroup.LayoutParams lp2=to.getLayoutParams();
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(lp1.width, lp1.height);
		// The layer starts at the window origin, so margins equal to the source's window
		// coordinates put the copy exactly over the source.
		lp.leftMargin = start_location[0];
		lp.topMargin = start_location[1];
		animIview.setLayoutParams(lp);
		if (from != null && from instanceof ImageView) {		
			animIview.setImageDrawable(
					((ImageView) from).getDrawable() == null ? null : 
						((ImageView) from).getDrawable());
		}
		
		int delta_x = (end_location[0] - start_location[0]);
		int delta_y = (end_location[1] - start_location[1]);
		//先平移x再平移y从而到达目标点
		TranslateAnimation translateAnimationX = new TranslateAnimation(0, delta_x + lp2.width/2, 0, 0);
		translateAnimationX.setInterpolator(new LinearInterpolator());
		translateAnimationX.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);

		TranslateAnimation translateAnimationY = new TranslateAnimation(0, 0, 0, delta_y + lp2.height/2);
		translateAnimationY.setInterpolator(new LinearInterpolator());
		translateAnimationY.setRepeatCount(0);
		translateAnimationX.setFillAfter(true);
		
		// This four-argument ScaleAnimation pivots on the view's top-left corner, shrinking it to
		// 20% while the translations move that corner.
		ScaleAnimation scale=new ScaleAnimation(1.0f,0.2f,1.0f,0.2f);
		scale.setInterpolator(new LinearInterpolator());
		scale.setFillAfter(true);

		// false lets each child keep its own interpolator. Since the duration is set on the whole
		// set and no start offsets are given, the scale and both moves run at the same time.
		AnimationSet animationSet = new AnimationSet(false);
		animationSet.setFillAfter(false);
		animationSet.addAnimation(scale);
		animationSet.addAnimation(translateAnimationY);
		animationSet.addAnimation(translateAnimationX);
		animationSet.setDuration(800);
		animationSet.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

				if(listener != null) {
					listener.onAnimationStart(animation);
				}
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// The copy is hidden before the listener runs, so the listener sees it already
				// gone.
				animIview.setVisibility(View.GONE);
				if(listener != null) {
					listener.onAnimationEnd(animation);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		animIview.startAnimation(animationSet);	
	}		
	
}
