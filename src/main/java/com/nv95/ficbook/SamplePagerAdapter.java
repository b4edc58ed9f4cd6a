package com.nv95.ficbook;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.List;

/**
 * Pages a fixed list of views. The views usually sit in the layout already as children of the
 * ViewPager (tab1, tab2, ...), so a page is added to the container only when it is not its child
 * yet, and destroyItem leaves it where it is. An empty list gives a pager with no pages, which
 * callers set at onDestroy so the pager lets go of their views.
 */
public class SamplePagerAdapter extends PagerAdapter {

	List<View> pages;

	public SamplePagerAdapter(List<View> pages) {
		this.pages = pages;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View v = pages.get(position);
		ViewParent parent = v.getParent();
		if (parent != container) {
			// A view held by another parent is moved into the pager.
			if (parent instanceof ViewGroup)
				((ViewGroup) parent).removeView(v);
			container.addView(v);
		}
		return v;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// The page belongs to the layout; it stays in the container and is reused.
	}

	@Override
	public int getCount() {
		return pages.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}
}
