package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Collections: the ones I follow (phone and tablet), and the works of my own ones. */
public class CollectionsTest extends SiteTestCase {

	/** The home screen with its collections section open, as the drawer opens it. */
	private MainActivity homeCollections() {
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer=(ListView)main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		drawer.performItemClick(null, 5, 0);
		ListView rows=((PullToRefreshListView)main.findViewById(R.id.listView)).getRefreshableView();
		waitFor(() -> rows.getAdapter()!=null&&rows.getCount()>2);
		return main;
	}

	/** Pulls the list down past its header and lets go, as a finger does. */
	private static void pull(PullToRefreshListView v) {
		long t=SystemClock.uptimeMillis();
		int[] ys={10, 40, 50, 1200, 1200};
		for (int i=0; i<ys.length; i++) {
			int action=i==0?MotionEvent.ACTION_DOWN:i==ys.length-1?MotionEvent.ACTION_UP:MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t+i*20, action, 50, ys[i], 0));
		}
	}

	/** The row shown for a list position (layout must have run). */
	private static View row(ListView l, int position) {
		return l.getChildAt(position-l.getFirstVisiblePosition());
	}

	@SuppressWarnings("unchecked")
	private static String cell(ListView l, int position, String key) {
		return ((Map<String, String>)l.getItemAtPosition(position)).get(key);
	}

	@Test
	public void followedCollectionsShowReloadAndOpenWithFollowing() throws Exception {
		login("Лиса", "fox-pass");
		MainActivity main=homeCollections();
		shadowOf(main).clickMenuItem(R.id.action_fcolls);
		CollectionsActivity colls=Robolectric.buildActivity(CollectionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		PullToRefreshListView ptr=(PullToRefreshListView)colls.findViewById(R.id.lvColls);
		ListView list=ptr.getRefreshableView();
		waitFor(() -> list.getCount()==5);
		assertEquals("Лучшее у Лисы (2)", cell(list, 1, "t"));
		assertEquals("reader", cell(list, 1, "d"));
		assertEquals("Всё подряд (6)", cell(list, 3, "t"));

		site.collections.get(304).followers.remove(42);
		pull(ptr);
		waitFor(() -> list.getCount()==4);
		assertEquals("Всё подряд (6)", cell(list, 2, "t"));

		list.performItemClick(row(list, 1), 1, 0);
		Intent open=shadowOf(colls).getNextStartedActivity();
		assertEquals("/collections/303", open.getStringExtra("furl"));
		assertEquals("Лучшее у Лисы ", open.getStringExtra("ttl"));
		FanficsActivity works=Robolectric.buildActivity(FanficsActivity.class, open).setup().get();
		ListView fl=(ListView)works.findViewById(R.id.lvFanfics);
		waitFor(() -> works.cid!=null&&fl.getAdapter()!=null);
		assertEquals(2, works.ficList.size());
		assertEquals("Одна глава", works.ficList.get(0).title);
		assertTrue(shadowOf(works).getOptionsMenu().findItem(R.id.action_fallow_coll).isVisible());
		assertEquals("Отписаться от сборника", shadowOf(works).getOptionsMenu().findItem(R.id.action_fallow_coll).getTitle().toString());

		shadowOf(works).clickMenuItem(R.id.action_fallow_coll);
		waitFor(() -> "Вы отписались от сборника".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(site.collections.get(303).followers.contains(42));
		shadowOf(works).clickMenuItem(R.id.action_fallow_coll);
		waitFor(() -> "Вы подписались на сборник".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(site.collections.get(303).followers.contains(42));
		assertEquals("Отписаться от сборника", shadowOf(works).getOptionsMenu().findItem(R.id.action_fallow_coll).getTitle().toString());
	}

	@Test
	@Config(qualifiers="large-land")
	public void tabletShowsTheWorksBesideTheCollections() throws Exception {
		login("Лиса", "fox-pass");
		CollectionsActivity colls=Robolectric.buildActivity(CollectionsActivity.class, new Intent().putExtra("ttl", "Сборники")).setup().get();
		assertTrue(colls.isTab);
		PullToRefreshListView ptr=(PullToRefreshListView)colls.findViewById(R.id.lvColls);
		ListView list=ptr.getRefreshableView(), works=(ListView)colls.findViewById(R.id.lvFanfics);
		waitFor(() -> list.getCount()==5&&works.getAdapter()!=null);
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals("Одна глава", colls.ficItems.get(0).title);
		assertEquals(2, colls.ficItems.size());

		list.performItemClick(row(list, 3), 3, 0);
		waitFor(() -> colls.ficItems.size()==5&&works.getFooterViewsCount()==1);
		works.setSelection(works.getCount()-1);
		waitFor(() -> colls.ficItems.size()==6&&!colls.busy);
		assertEquals("Шерлок и чай", colls.ficItems.get(0).title);
		assertEquals("Лисья тропа", colls.ficItems.get(5).title);
		int shown=works.getFirstVisiblePosition();
		works.performItemClick(row(works, shown), shown, 0);
		Intent read=shadowOf(colls).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), read.getComponent().getClassName());
		assertEquals(colls.ficItems.get(shown).url, read.getStringExtra("furl"));

		// a refresh reloads the list and shows the first collection's works afresh, once
		site.collections.get(303).works.add(104);
		pull(ptr);
		waitFor(() -> !ptr.isRefreshing()&&works.getCount()==3&&!colls.busy);
		assertEquals("Тихий город", colls.ficItems.get(0).title);
	}
}
