package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Stand-in for the SlidingMenu library, which no registry serves. It has only the members that
 * MainActivity calls: the activity's content and the menu share one frame, and the menu is shown
 * over the content or hidden. No sliding, shadow or fading is drawn.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT=0;
	public static final int TOUCHMODE_MARGIN=0;
	public static final int SLIDING_CONTENT=1;
	private View menu;
	private int behindWidth=ViewGroup.LayoutParams.MATCH_PARENT;

	public SlidingMenu(Context context){
		super(context);
	}

	public void setMode(int mode){
	}

	public void setTouchModeBehind(int mode){
	}

	public void setShadowDrawable(int resId){
	}

	public void setShadowWidthRes(int resId){
	}

	public void setFadeDegree(float degree){
	}

	public void setBehindWidthRes(int resId){
		behindWidth=getResources().getDimensionPixelSize(resId);
		if (menu!=null) menu.getLayoutParams().width=behindWidth;
	}

	/** Moves the activity's content view into this frame, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle){
		ViewGroup parent=(ViewGroup)activity.findViewById(android.R.id.content);
		View content=parent.getChildAt(0);
		parent.removeView(content);
		addView(content);
		parent.addView(this);
	}

	public void setMenu(View view){
		if (menu!=null) removeView(menu);
		menu=view;
		addView(menu, new FrameLayout.LayoutParams(behindWidth, ViewGroup.LayoutParams.MATCH_PARENT));
		menu.setVisibility(View.GONE);
	}

	public void showContent(boolean animate){
		menu.setVisibility(View.GONE);
	}

	public boolean isMenuShowing(){
		return menu!=null&&menu.getVisibility()==View.VISIBLE;
	}
}
