// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (SlidingMenu library, ActionBarSherlock
// build): a SherlockFragmentActivity whose window holds a SlidingMenu with the content view and the behind (menu) view.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Puts the content and menu views into one lazily created SlidingMenu, which becomes the window
 * content on first use. toggle() switches between them at once, with no slide animation, unlike
 * the library.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {
	private SlidingMenu slidingMenu;

	public SlidingMenu getSlidingMenu() {
		if (slidingMenu == null)
			slidingMenu = new SlidingMenu(this);
		return slidingMenu;
	}

	private void attachSlidingMenu() {
		if (getSlidingMenu().getParent() == null)
			super.setContentView(slidingMenu, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		getSlidingMenu().setContent(view, params);
		attachSlidingMenu();
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
	}

	public void setBehindContentView(View view) {
		getSlidingMenu().setMenu(view);
		attachSlidingMenu();
	}

	public void toggle() {
		if (getSlidingMenu().isMenuShowing())
			slidingMenu.showContent();
		else
			slidingMenu.showMenu();
	}
}
