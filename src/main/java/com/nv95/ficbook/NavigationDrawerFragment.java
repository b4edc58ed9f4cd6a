package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.ficbook.fragments.SmallProfileFragment;

/**
 * Drawer of MainActivity (API 14+, not a tablet). Position 0 is the profile header, 1 a caption,
 * 2 to 8 the seven sections (news, updates, favourite authors, collections, inbox, comments,
 * follows). With the "moderation" preference a footer row opens ModerActivity.
 * Nothing is selected while the view is built: MainActivity calls selectItem(2) after setUp,
 * when its list and loader exist.
 */
@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NavigationDrawerFragment extends Fragment {

	public static interface NavigationDrawerCallbacks {
		void onNavigationDrawerItemSelected(int position);
	}

	private static final int FIRST_SECTION=2;
	private static final int LAST_SECTION=8;

	/** New-item counters: 0 updates, 1 comments, 2 follows, 3 inbox, 4 collections. */
	public int[] newNotify={0,0,0,0,0};
	/** The current section's position; every task of MainActivity compares against it. */
	public int mCurrentSelectedPosition=FIRST_SECTION;

	private NavigationDrawerCallbacks mCallbacks;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerListView;
	private View mFragmentContainerView;
	private ArrayAdapter<String> adapter;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mCallbacks = (NavigationDrawerCallbacks) activity;
		} catch (ClassCastException e) {
			mCallbacks = null;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The drawer's own menu and the Home button go through onCreateOptionsMenu and
		// onOptionsItemSelected below.
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mDrawerListView = (ListView) inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
		// Headers and the footer go in before setAdapter, as older releases require.
		// Header 0: the profile block (it also sets the long-press refresh on this list).
		new SmallProfileFragment(getActivity(), mDrawerListView);
		// Header 1: a caption above the sections; not selectable.
		TextView caption = new TextView(getActivity(), null, android.R.attr.listSeparatorTextViewStyle);
		caption.setText("Разделы");
		mDrawerListView.addHeaderView(caption, null, false);
		if (PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean("moderation", false)){
			View v=inflater.inflate(android.R.layout.simple_list_item_1, mDrawerListView, false);
			((TextView)v.findViewById(android.R.id.text1)).setText("  "+getString(R.string.title_moderation));
			v.setBackgroundResource(android.R.drawable.list_selector_background);
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					closeDrawer();
					startActivity(new Intent(getActivity(), ModerActivity.class));
				}
			});
			mDrawerListView.addFooterView(v);
		}
		adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_activated_1);
		fillList();
		mDrawerListView.setAdapter(adapter);
		mDrawerListView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);
			}
		});
		mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		return mDrawerListView;
	}

	/**
	 * Section labels, with "   (+n)" after those that have new items.
	 */
	private void fillList() {
		adapter.setNotifyOnChange(false);
		adapter.clear();
		adapter.add(getString(R.string.title_news));
		adapter.add(getString(R.string.title_updates)+((newNotify[0]==0)?"":"   (+"+newNotify[0]+")"));
		adapter.add(getString(R.string.title_favorites));
		adapter.add(getString(R.string.title_collections)+((newNotify[4]==0)?"":"   (+"+newNotify[4]+")"));
		adapter.add(getString(R.string.title_messages)+((newNotify[3]==0)?"":"   (+"+newNotify[3]+")"));
		adapter.add(getString(R.string.title_comments)+((newNotify[1]==0)?"":"   (+"+newNotify[1]+")"));
		adapter.add(getString(R.string.title_fallows)+((newNotify[2]==0)?"":"   (+"+newNotify[2]+")"));
		adapter.notifyDataSetChanged();
	}

	/**
	 * Redraws the labels from newNotify; the current section stays checked.
	 */
	public void updateList() {
		if (adapter==null) return;
		fillList();
		if (mDrawerListView!=null){
			mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
		}
	}

	public boolean isDrawerOpen() {
		return mDrawerLayout != null && mFragmentContainerView != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
	}

	private void closeDrawer() {
		if (mDrawerLayout != null && mFragmentContainerView != null) {
			mDrawerLayout.closeDrawer(mFragmentContainerView);
		}
	}

	/**
	 * Called by MainActivity once its views exist. The Home button toggles the drawer, and the
	 * options menu is rebuilt whenever the drawer opens or closes.
	 */
	public void setUp(int fragmentId, DrawerLayout drawerLayout) {
		mFragmentContainerView = getActivity().findViewById(fragmentId);
		mDrawerLayout = drawerLayout;
		mDrawerLayout.setDrawerShadow(R.drawable.slidemenu_shadowgradient, Gravity.START);
		ActionBar actionBar = getActivity().getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}
		mDrawerLayout.setDrawerListener(new DrawerLayout.SimpleDrawerListener() {
			@Override
			public void onDrawerOpened(View drawerView) {
				if (!isAdded()) return;
				getActivity().invalidateOptionsMenu();
			}

			@Override
			public void onDrawerClosed(View drawerView) {
				if (!isAdded()) return;
				// MainActivity's onCreateOptionsMenu puts the section title back.
				getActivity().invalidateOptionsMenu();
			}
		});
	}

	/**
	 * 0 opens the profile menu, 2..8 switch the section. For a section, mCurrentSelectedPosition
	 * is set before MainActivity is called back, so results of the old section are dropped.
	 */
	public void selectItem(int position) {
		if (position==0){
			// The header only opens the profile menu; the current section stays checked.
			if (mDrawerListView != null) {
				mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
			}
			SmallProfileFragment.profileMenu(getActivity());
			return;
		}
		if (position<FIRST_SECTION||position>LAST_SECTION){
			if (mDrawerListView != null) {
				mDrawerListView.setItemChecked(mCurrentSelectedPosition, true);
			}
			return;
		}
		mCurrentSelectedPosition = position;
		if (mDrawerListView != null) {
			mDrawerListView.setItemChecked(position, true);
		}
		closeDrawer();
		if (mCallbacks != null) {
			mCallbacks.onNavigationDrawerItemSelected(position);
		}
		// The section groups of the options menu follow the new position.
		if (getActivity() != null) {
			getActivity().invalidateOptionsMenu();
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// MainActivity inflates nothing while the drawer is open; this small menu stands in and
		// the action bar shows the app's name.
		if (isDrawerOpen()) {
			inflater.inflate(R.menu.drawer_global, menu);
			ActionBar actionBar = getActivity().getActionBar();
			if (actionBar != null) {
				actionBar.setDisplayShowTitleEnabled(true);
				actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				actionBar.setTitle(R.string.app_name);
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			if (mDrawerLayout == null || mFragmentContainerView == null) return false;
			if (isDrawerOpen()) {
				mDrawerLayout.closeDrawer(mFragmentContainerView);
			} else {
				mDrawerLayout.openDrawer(mFragmentContainerView);
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
