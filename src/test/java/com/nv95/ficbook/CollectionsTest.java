/*
 * Robolectric tests that drive the collection screens against the `site` model inherited from
 * SiteTestCase. Each test logs in first, builds each activity from the intent the previous screen
 * started, and polls with waitFor until background loads settle. Helpers open the home screen's
 * collections section, fake a pull-to-refresh gesture, find row views and press items of the
 * multi-select action mode. Between steps the tests change the site's collections, then check the
 * reloaded lists, started intents, toasts and the site's own state. List positions count a pull
 * header at 0 and a footer at the end, so three collections give a count of 5.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Collections: the ones I follow (phone and tablet), and the works of my own ones. */
public class CollectionsTest extends SiteTestCase {

	/** The home screen with its collections section open, as the drawer opens it. */
	private MainActivity homeCollections() {
		// setup() takes the activity through create, start and resume, so the drawer fragment and
		// the list exist before the drawer is clicked.
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView drawer=(ListView)main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Drawer position 5 is the one that opens the collections section.
		drawer.performItemClick(null, 5, 0);
		ListView rows=((PullToRefreshListView)main.findViewById(R.id.listView)).getRefreshableView();
		// Requiring more than two entries and a String at position 1 makes the wait pass only once
		// the collection rows have replaced the section's earlier list, not as soon as any adapter
		// is set.
		waitFor(() -> rows.getAdapter()!=null&&rows.getCount()>2&&rows.getItemAtPosition(1) instanceof String);
		return main;
	}

	/** Pulls the list down past its header and lets go, as a finger does. */
	private static void pull(PullToRefreshListView v) {
		// All five events share one down time, and each is stamped 20 ms after the one before it.
		long t=SystemClock.uptimeMillis();
		// The finger goes down at y 10, makes two short moves, jumps to 1200 and lifts there; the
		// jump carries the pull well past the header height.
		int[] ys={10, 40, 50, 1200, 1200};
		for (int i=0; i<ys.length; i++) {
			// The first event is ACTION_DOWN, the last is ACTION_UP and the three between are
			// ACTION_MOVE, all at x 50.
			int action=i==0?MotionEvent.ACTION_DOWN:i==ys.length-1?MotionEvent.ACTION_UP:MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t+i*20, action, 50, ys[i], 0));
		}
	}

	/** The row shown for a list position (layout must have run). */
	private static View row(ListView l, int position) {
		// Child views exist only for visible positions, so the position is shifted by the first
		// visible one; a position that is off screen gives null.
		return l.getChildAt(position-l.getFirstVisiblePosition());
	}

	/** The list was told of each change of its rows (else its next layout or scroll throws). */
	private static boolean told(ListView l) {
		// Compares the adapter's count with the count the ListView last recorded; they differ when
		// the adapter changed its data without notifying, and the assertion then fails. It returns
		// true so it can lead a waitFor condition joined with &&.
		assertEquals("rows changed untold", l.getAdapter().getCount(), l.getCount());
		return true;
	}

	/**
	 * Rows of the collections list are maps from short keys such as "t" and "d" to text; the
	 * unchecked cast to that map type is why the warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	private static String cell(ListView l, int position, String key) {
		return ((Map<String, String>)l.getItemAtPosition(position)).get(key);
	}

	/**
	 * Lists the collections the user follows, reloads after one is unfollowed on the site, and
	 * opens one in FanficsActivity, whose menu toggles following.
	 */
	@Test
	public void followedCollectionsShowReloadAndOpenWithFollowing() throws Exception {
		login("Лиса", "fox-pass");
		MainActivity main=homeCollections();
		// The options item starts the followed-collections screen, which is then built from the
		// intent the home screen recorded.
		shadowOf(main).clickMenuItem(R.id.action_fcolls);
		CollectionsActivity colls=Robolectric.buildActivity(CollectionsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		PullToRefreshListView ptr=(PullToRefreshListView)colls.findViewById(R.id.lvColls);
		ListView list=ptr.getRefreshableView();
		waitFor(() -> list.getCount()==5); // three, with the pull header and the footer
		assertEquals("Лучшее у Лисы (2)", cell(list, 1, "t"));
		assertEquals("reader", cell(list, 1, "d"));
		assertEquals("Всё подряд (6)", cell(list, 3, "t"));

		// 42 is the logged-in user's id, as the follow checks below show. Dropping it from
		// collection 304 makes the next load return one collection fewer, so after the pull the
		// count falls to 4 and the entry that was at position 3 moves up to 2.
		site.collections.get(304).followers.remove(42);
		pull(ptr);
		// Putting told first means every poll also asserts that the adapter announced its change
		// to the list.
		waitFor(() -> told(list)&&list.getCount()==4);
		assertEquals("Всё подряд (6)", cell(list, 2, "t"));

		// Position 1 is the first collection, right after the pull header.
		list.performItemClick(row(list, 1), 1, 0);
		Intent open=shadowOf(colls).getNextStartedActivity();
		assertEquals("/collections/303", open.getStringExtra("furl"));
		// The title extra drops the "(2)" count shown in the row but keeps a trailing space.
		assertEquals("Лучшее у Лисы ", open.getStringExtra("ttl"));
		FanficsActivity works=Robolectric.buildActivity(FanficsActivity.class, open).setup().get();
		ListView fl=(ListView)works.findViewById(R.id.lvFanfics);
		waitFor(() -> works.cid!=null&&fl.getAdapter()!=null&&!works.busy);
		assertEquals(2, works.ficList.size());
		assertEquals("Одна глава", works.ficList.get(0).title);
		// The user follows collection 303, so the item offers to unfollow.
		assertTrue(shadowOf(works).getOptionsMenu().findItem(R.id.action_fallow_coll).isVisible());
		assertEquals("Отписаться от сборника", shadowOf(works).getOptionsMenu().findItem(R.id.action_fallow_coll).getTitle().toString());

		// Each click toggles following on the site and shows a toast; after the second click 42 is
		// back among the followers and the title again offers to unfollow.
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
		// The large-land qualifier gives the two-pane layout (isTab), with the works list beside
		// the collections; the screen is built directly with only a title extra.
		CollectionsActivity colls=Robolectric.buildActivity(CollectionsActivity.class, new Intent().putExtra("ttl", "Сборники")).setup().get();
		assertTrue(colls.isTab);
		PullToRefreshListView ptr=(PullToRefreshListView)colls.findViewById(R.id.lvColls);
		ListView list=ptr.getRefreshableView(), works=(ListView)colls.findViewById(R.id.lvFanfics);
		waitFor(() -> list.getCount()==5&&works.getAdapter()!=null);
		// With nothing clicked, the first collection at position 1 is checked and its two works
		// fill ficItems.
		assertEquals(1, list.getCheckedItemPosition());
		assertEquals("Одна глава", colls.ficItems.get(0).title);
		assertEquals(2, colls.ficItems.size());

		// The third collection shows five works first together with one footer row.
		list.performItemClick(row(list, 3), 3, 0);
		waitFor(() -> colls.ficItems.size()==5&&works.getFooterViewsCount()==1);
		// Selecting the last row, the footer, loads the next page, bringing the total to six.
		works.setSelection(works.getCount()-1);
		waitFor(() -> colls.ficItems.size()==6&&!colls.busy);
		assertEquals("Шерлок и чай", colls.ficItems.get(0).title);
		assertEquals("Лисья тропа", colls.ficItems.get(5).title);
		// Clicks the first visible work; the reader intent's furl must equal that item's url.
		int shown=works.getFirstVisiblePosition();
		works.performItemClick(row(works, shown), shown, 0);
		Intent read=shadowOf(colls).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), read.getComponent().getClassName());
		assertEquals(colls.ficItems.get(shown).url, read.getStringExtra("furl"));

		// a refresh reloads the list and shows the first collection's works afresh, once
		site.collections.get(303).works.add(104);
		// Collection 303 gains work 104, so after the pull the first collection's works show three
		// entries and a new first title.
		pull(ptr);
		waitFor(() -> !ptr.isRefreshing()&&works.getCount()==3&&!colls.busy);
		assertEquals("Тихий город", colls.ficItems.get(0).title);
	}

	/** My collection's works, opened with the extras the home screen passes. */
	private CollFicsActivity myCollection(String id, String title) {
		// The furl always carries sort=author here, and sttl is fixed; id and title vary per call.
		Intent i=new Intent(context, CollFicsActivity.class).putExtra("furl", "/collections/"+id+"?sort=author")
			.putExtra("eFilter", false).putExtra("collid", id).putExtra("sttl", "Мой сборник").putExtra("ttl", title);
		CollFicsActivity a=Robolectric.buildActivity(CollFicsActivity.class, i).setup().get();
		// Returns only once the first page is loaded and the activity is idle, so callers can read
		// ficList and ids at once.
		waitFor(() -> a.adapter!=null&&!a.busy);
		return a;
	}

	/**
	 * Joins the titles in list order with ", ", putting no separator before the first; an empty
	 * list gives an empty string.
	 */
	private static String titles(CollFicsActivity a) {
		StringBuilder sb=new StringBuilder();
		for (FicLi f : a.ficList) sb.append(sb.length()==0?"":", ").append(f.title);
		return sb.toString();
	}

	/** Picks rows in the multi-select mode and presses an item of its bar (or of a submenu there). */
	private static void multi(CollFicsActivity a, int action, int... rows) {
		// In multi-choice-modal mode, checking the first row starts the action mode; AbsListView
		// keeps it in the private mChoiceActionMode field, which is read by reflection.
		for (int r : rows) a.mList.setItemChecked(r, true);
		ActionMode mode=ReflectionHelpers.getField(a.mList, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(action, 0);
	}

	/** The list dialog shown after the given one (a progress dialog may come between). */
	private ShadowAlertDialog listDialogAfter(AlertDialog before) {
		// Accepts a dialog other than `before` that is showing and has a list view; a null
		// `before` accepts any such dialog, and the list-view test passes over a progress dialog.
		waitFor(() -> {
			AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
			return d!=null&&d!=before&&d.isShowing()&&d.getListView()!=null;
		});
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The url of the list row that plays an animation, or null. */
	private static String animatedRow(ListView l) {
		// Only attached child views are scanned, so a row scrolled off screen is never reported;
		// the first row with an animation wins, and its url is the tag on its title view.
		for (int i=0; i<l.getChildCount(); i++) {
			View v=l.getChildAt(i);
			if (v.getAnimation()!=null) return (String)v.findViewById(R.id.f_i_title).getTag();
		}
		return null;
	}

	/**
	 * Opens the user's collections from the home screen with the sort set to title, checks each
	 * row's lock icon, pages through one collection and opens a work.
	 */
	@Test
	public void myCollectionFromTheHomeScreenPagesInItsSortAndOpensTheReader() throws Exception {
		login("reader", "secret");
		// The stored "title" sort shows up as sort=title in the furl when a row is opened.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("collsort", "title").commit();
		MainActivity main=homeCollections();
		ListView rows=((PullToRefreshListView)main.findViewById(R.id.listView)).getRefreshableView();
		assertEquals(5, rows.getCount());
		// Expected lock drawables for the three rows: the first two unlocked, the third locked.
		int[] icons={R.drawable.ic_lock_unlocked, R.drawable.ic_lock_unlocked, R.drawable.ic_lock_locked};
		for (int i=0; i<3; i++) {
			Spanned text=(Spanned)((TextView)row(rows, i+1).findViewById(android.R.id.text1)).getText();
			// The lock is an ImageSpan over the row text's first character; its resource id is
			// read by reflection from the span's mResourceId field.
			ImageSpan lock=text.getSpans(0, 1, ImageSpan.class)[0];
			assertEquals(icons[i], (int)ReflectionHelpers.getField(lock, "mResourceId"));
		}
		rows.performItemClick(row(rows, 2), 2, 0);
		Intent open=shadowOf(main).getNextStartedActivity();
		assertEquals("/collections/7901?sort=title", open.getStringExtra("furl"));
		assertEquals("7901", open.getStringExtra("collid"));
		assertEquals("Всё подряд ", open.getStringExtra("ttl"));
		CollFicsActivity coll=Robolectric.buildActivity(CollFicsActivity.class, open).setup().get();
		waitFor(() -> coll.ficList.size()==5&&!coll.busy);
		// Selecting the last row loads the second page, taking the list from five works to six.
		coll.mList.setSelection(coll.mList.getCount()-1);
		waitFor(() -> coll.ficList.size()==6&&!coll.busy);
		// The six titles come in alphabetical order, as sort=title asks.
		assertEquals("Лисья тропа, Одна глава, Песня ведьмака, Северный ветер, Тихий город, Шерлок и чай", titles(coll));
		int shown=coll.mList.getFirstVisiblePosition();
		coll.mList.performItemClick(row(coll.mList, shown), shown, 0);
		Intent read=shadowOf(coll).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), read.getComponent().getClassName());
		assertEquals(coll.ficList.get(shown).url, read.getStringExtra("furl"));
	}

	@Test
	public void multiSelectSavesDeletesAndMovesWorks() throws Exception {
		login("reader", "secret");
		CollFicsActivity coll=myCollection("7901", "Всё подряд ");
		// The screen's order (sort=author) differs from the site's, which keeps ids ascending, as
		// the check after the delete shows.
		assertEquals("[103, 106, 105, 104, 101]", coll.ids.toString());

		// Saving rows 0 and 1 starts SyncService with their ids in the "content" array, in row
		// order.
		multi(coll, R.id.action_save, 0, 1);
		Intent save=shadowOf(coll).getNextStartedService();
		assertEquals(SyncService.class.getName(), save.getComponent().getClassName());
		assertEquals("[103, 106]", Arrays.toString(save.getStringArrayExtra("content")));

		// Deleting rows 0 and 2 removes works 103 and 105; the reload also brings in 102, which
		// lay beyond the first page of five.
		multi(coll, R.id.action_delete, 0, 2);
		waitFor(() -> coll.ficList.size()==4&&!coll.busy);
		assertEquals("[101, 102, 104, 106]", site.collections.get(7901).works.toString());
		assertEquals("[106, 104, 101, 102]", coll.ids.toString());

		// Moving row 1 (work 104) asks for a target in a list dialog of the user's three
		// collections; item 2 is collection 7902.
		multi(coll, R.id.action_move, 1);
		ShadowAlertDialog pick=listDialogAfter(null);
		assertEquals("Переместить в сборник", pick.getTitle().toString());
		assertEquals("[Лучшее у Лисы, Всё подряд, Черновики]", Arrays.toString(pick.getItems()));
		pick.clickOnItem(2);
		waitFor(() -> coll.ficList.size()==3&&!coll.busy);
		assertEquals("[106, 101, 102]", coll.ids.toString());
		assertEquals("[104]", site.collections.get(7902).works.toString());
		// Opening collection 7902 shows the moved work by its title.
		CollFicsActivity drafts=myCollection("7902", "Черновики ");
		assertEquals("Тихий город", titles(drafts));
	}

	@Test
	public void longPressDialogMovesAndDeletesOneWork() throws Exception {
		login("reader", "secret");
		// the dialog is what a device older than the multi-select mode (API 11) gets
		ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 10);
		CollFicsActivity coll;
		// The finally puts SDK_INT back to 35 even when creation throws, so later code does not
		// keep running as API 10.
		try {
			coll=Robolectric.buildActivity(CollFicsActivity.class, new Intent().putExtra("furl", "/collections/7901?sort=author").putExtra("collid", "7901")).setup().get();
		} finally {
			ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
		}
		// Only creation needs the old level; the long-click listener installed then stays in place
		// after SDK_INT is restored.
		waitFor(() -> coll.adapter!=null&&!coll.busy);
		AdapterView.OnItemLongClickListener press=coll.mList.getOnItemLongClickListener();

		// The listener reports the press as handled; its dialog offers move and delete, and item 1
		// deletes.
		assertTrue(press.onItemLongClick(coll.mList, row(coll.mList, 0), 0, 0));
		ShadowAlertDialog menu=listDialogAfter(null);
		assertEquals("[Переместить фанфик, Удалить из сборника]", Arrays.toString(menu.getItems()));
		menu.clickOnItem(1);
		// Work 102 moves up from beyond the first page, so five ids remain after 103 goes.
		waitFor(() -> !coll.ids.contains("103")&&coll.ids.size()==5&&!coll.busy);
		assertEquals("[106, 105, 104, 101, 102]", coll.ids.toString());
		assertFalse(site.collections.get(7901).works.contains(103));

		// The second press hits work 106, now row 0; item 0 opens a second list dialog of
		// collections, and listDialogAfter(second) waits past the first dialog.
		press.onItemLongClick(coll.mList, row(coll.mList, 0), 0, 0);
		AlertDialog second=ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(second).clickOnItem(0);
		ShadowAlertDialog pick=listDialogAfter(second);
		pick.clickOnItem(0);
		waitFor(() -> coll.ids.size()==4&&!coll.busy);
		assertEquals("[105, 104, 101, 102]", coll.ids.toString());
		// Item 0 of the target list is collection 303, so 106 is added to its works.
		assertEquals("[101, 102, 106]", site.collections.get(303).works.toString());
	}

	@Test
	public void aDeletedWorkSlidesOutOfItsOwnRowInAScrolledList() throws Exception {
		login("reader", "secret");
		CollFicsActivity coll=myCollection("7901", "Всё подряд ");
		// After the second page loads, setSelection(5) scrolls so that the first visible row is no
		// longer 0, and that row is deleted.
		coll.mList.setSelection(coll.mList.getCount()-1);
		waitFor(() -> coll.ficList.size()==6&&!coll.busy);
		coll.mList.setSelection(5);
		waitFor(() -> coll.mList.getFirstVisiblePosition()>0);
		int top=coll.mList.getFirstVisiblePosition();
		String url=coll.ficList.get(top).url;
		multi(coll, R.id.action_delete, top);
		// one message at a time, to see the row before the list reloads
		ShadowLooper looper=shadowOf(Looper.getMainLooper());
		// The loop ends once a row animates, the list shrinks after the reload, or 20 seconds
		// pass; the check then needs the animation on the deleted work's row wherever it sits
		// after scrolling.
		long end=System.currentTimeMillis()+20000;
		while (coll.ficList.size()==6&&animatedRow(coll.mList)==null&&System.currentTimeMillis()<end) {
			// When the main looper has no queued task the loop sleeps 5 ms rather than spinning.
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
		}
		assertEquals(url, animatedRow(coll.mList));
	}

	@Test
	public void emptyGoneAndUnfollowedCollections() throws Exception {
		login("reader", "secret");
		// removing every work leaves the collection empty: the list says there is nothing
		CollFicsActivity coll=myCollection("303", "Лучшее у Лисы ");
		// Collection 303 holds two works, so deleting rows 0 and 1 empties it.
		multi(coll, R.id.action_delete, 0, 1);
		// one message at a time, to see the list between the delete and the reload
		ShadowLooper looper=shadowOf(Looper.getMainLooper());
		long end=System.currentTimeMillis()+20000;
		while ((coll.ficList.size()>0||coll.busy)&&System.currentTimeMillis()<end) {
			if (looper.isIdle()) Thread.sleep(5);
			else looper.runOneTask();
			// Asserting after every task catches an adapter change made without notifying the list
			// at the moment it happens, not at a later layout.
			told(coll.mList);
		}
		waitFor(() -> site.collections.get(303).works.isEmpty()&&coll.ficList.isEmpty()&&!coll.busy);
		assertEquals(View.VISIBLE, coll.findViewById(R.id.tvNothing).getVisibility());

		// a collection deleted meanwhile can't be had
		site.collections.remove(7902);
		myCollection("7902", "Черновики ");
		assertEquals(context.getString(R.string.e_io), ShadowToast.getTextOfLatestToast());

		// someone else's collection that I don't follow offers to follow it
		FanficsActivity other=Robolectric.buildActivity(FanficsActivity.class, new Intent().putExtra("furl", "/collections/301").putExtra("ic", true)).setup().get();
		waitFor(() -> other.cid!=null&&!other.busy);
		assertEquals("301", other.cid);
		assertEquals("Подписаться на сборник", shadowOf(other).getOptionsMenu().findItem(R.id.action_fallow_coll).getTitle().toString());
		shadowOf(other).clickMenuItem(R.id.action_fallow_coll);
		waitFor(() -> site.collections.get(301).followers.contains(7));
	}

	@Test
	@Config(qualifiers="large-land")
	public void tabletWithNothingFollowedLoadsNoWorks() throws Exception {
		login("reader", "secret");
		// An account that follows no collection gets a list of just the header and footer, so the
		// count minus 2 is 0; the works pane never gets an adapter, nothing is busy and no toast
		// appears.
		CollectionsActivity colls=Robolectric.buildActivity(CollectionsActivity.class, new Intent()).setup().get();
		PullToRefreshListView ptr=(PullToRefreshListView)colls.findViewById(R.id.lvColls);
		waitFor(() -> ptr.getRefreshableView().getAdapter()!=null);
		assertEquals(0, ptr.getRefreshableView().getAdapter().getCount()-2);
		assertEquals(null, ((ListView)colls.findViewById(R.id.lvFanfics)).getAdapter());
		assertFalse(colls.busy);
		assertEquals(null, ShadowToast.getTextOfLatestToast());
	}
}
