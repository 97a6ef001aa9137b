// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (SlidingMenu library, not on any reachable registry):
// a frame that holds the activity's content and the menu ("behind") view; showMenu puts the menu at the left
// edge and moves the content beside it, showContent hides the menu again.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	private FrameLayout content;
	private FrameLayout behind;
	private int behindWidth = -1;

	public SlidingMenu(Context context) {
		super(context);
		content = new FrameLayout(context);
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind = new FrameLayout(context);
		behind.setVisibility(View.GONE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		content.removeAllViews();
		content.addView(view, params);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setBehindWidth(int width) {
		behindWidth = width;
		behind.getLayoutParams().width = width;
		behind.requestLayout();
		if (isMenuShowing())
			content.setTranslationX(width);
	}

	public void showMenu() {
		behind.setVisibility(View.VISIBLE);
		content.setTranslationX(behindWidth >= 0 ? behindWidth : getWidth());
	}

	public void showContent() {
		behind.setVisibility(View.GONE);
		content.setTranslationX(0);
	}

	public boolean isMenuShowing() {
		return behind.getVisibility() == View.VISIBLE;
	}
}
