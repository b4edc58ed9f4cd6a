/*
 * Builds a horizontal row of tabs from the item_tab layout, with dividers on Honeycomb and later.
 * Each tab is tagged with its insertion index. Clicking one shows the marker image on that tab
 * only, then calls the listener given for it. The first tab added starts marked.
 */
package com.nv95.ficbook.other;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nv95.ficbook.R;

import java.util.ArrayList;

public class TabsView extends LinearLayout {

	private ArrayList<View> tabs;
	
	public TabsView(Context context) {
		super(context);
		createLayout();
	}

	public TabsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		createLayout();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public TabsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createLayout();
	}

	private void createLayout() {
		setOrientation(LinearLayout.HORIZONTAL);
		tabs = new ArrayList<>();
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
			setDividerDrawable(new ColorDrawable(getContext().getResources().getColor(R.color.divider_black)));
		}
	}

	// Shows the marker only on the tab whose tag equals the given index
	private void selectTab(int position) {
		for (View tab : tabs)
			tab.findViewById(R.id.imageView).setVisibility(tab.getTag().equals(position) ? View.VISIBLE : View.INVISIBLE);
	}
	
	public void addTab(String title, final OnClickListener onClickListener) {
		LayoutInflater layoutInflater = 
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.item_tab, this, false);
		((TextView)view.findViewById(R.id.textView)).setText(title);
		view.findViewById(R.id.imageView).setVisibility((tabs.size() == 0) ? View.VISIBLE : View.INVISIBLE);
		// The tag is the index at insertion time, so the third tab gets 2; selectTab compares the
		// boxed position against it.
		view.setTag(tabs.size());
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The marker moves before the caller's listener runs, so the listener already sees
				// the new selection.
				selectTab((Integer)v.getTag());
				onClickListener.onClick(v);
			}
		});
		tabs.add(view);
		addView(view);
	}
	
	/**
	 * Positions follow insertion order; one outside 0 to count-1 makes the list throw.
	 */
	public View getTab(int position) {
		return tabs.get(position);
	}
	
}
