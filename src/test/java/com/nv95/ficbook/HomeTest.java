/*
 * Robolectric tests of the home screen and the screens it opens, against the simulated site.
 * open() logs in, marks the home help as already shown and launches through the LoginTest helpers.
 * Helpers switch drawer sections, fake a pull-to-refresh on a measured layout, pick dialog items
 * and check which activity was started. Most tests change the site model (its extra JSON,
 * collections, messages, comments, follows) and then pull to see the reload. The last tests hand
 * broadcasts to manifest receivers by hand and run NotifyService.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.SystemClock;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class HomeTest extends SiteTestCase {
	/**
	 * Prefix that some started intents put before the path, while others pass only the path.
	 */
	static final String M="https://mobile.ficbook.net";
	MainActivity home;
	PullToRefreshListView list;

	/** Лиса, logged in and past the help, on the home screen as the launcher opens it, news loaded. */
	void open() throws Exception {
		login("Лиса", "fox-pass");
		// A false flag under MainActivity's class name keeps the help screen from starting, unlike
		// the help test, which leaves it unset.
		context.getSharedPreferences("helper", 0).edit().putBoolean(MainActivity.class.getName(), false).commit();
		show((MainActivity)LoginTest.next(LoginTest.launch()));
	}

	void show(MainActivity m) {
		home=m;
		list=m.findViewById(R.id.listView);
		// Waits for at least one data row, not just an adapter.
		waitFor(() -> rows().size()>0);
	}

	ListView lv() {
		return list.getRefreshableView();
	}

	List<Object> rows() {
		List<Object> l=new ArrayList<>();
		// Only positions between the header and footer rows hold data; with no adapter the result
		// is empty.
		if (lv().getAdapter()!=null) for (int i=lv().getHeaderViewsCount(); i<lv().getCount()-lv().getFooterViewsCount(); i++) l.add(lv().getItemAtPosition(i));
		return l;
	}

	/** The view of data row n (the list's own header row comes first). */
	View row(int n) {
		// Inflates a fresh view instead of reading a child, so no layout pass is needed.
		return lv().getAdapter().getView(n+1, null, lv());
	}

	void tap(int n) {
		lv().performItemClick(row(n), n+1, 0);
	}

	void longTap(int n) {
		// Calls the listener directly with the same n+1 offset that tap uses.
		lv().getOnItemLongClickListener().onItemLongClick(lv(), row(n), n+1, 0);
	}

	ListView drawer() {
		return home.findViewById(R.id.navigation_drawer);
	}

	/** Picks a drawer row and waits for the section's list. */
	void section(int pos) {
		// The wait ends only when the section installs a different adapter object.
		Object before=lv().getAdapter();
		drawer().performItemClick(null, pos, 0);
		waitFor(() -> lv().getAdapter()!=before);
	}

	/** Pulls the list down past its header and lets go, then waits for the new list. */
	void pull() {
		Object before=lv().getAdapter();
		View root=home.getWindow().getDecorView();
		// Measuring and laying out the decor view at 480 by 800 gives the pull view a size, so the
		// gesture below can pass its header.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		long t=SystemClock.uptimeMillis();
		// Down at y 100, two short moves, a jump to 700 and release there; all events carry the
		// same time and x 200.
		int[][] moves={{MotionEvent.ACTION_DOWN, 100}, {MotionEvent.ACTION_MOVE, 130}, {MotionEvent.ACTION_MOVE, 140}, {MotionEvent.ACTION_MOVE, 700}, {MotionEvent.ACTION_UP, 700}};
		for (int[] e : moves) list.dispatchTouchEvent(MotionEvent.obtain(t, t, e[0], 200, e[1], 0));
		waitFor(() -> lv().getAdapter()!=before);
	}

	/** Picks item i of the latest list dialog. */
	void choose(int i) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(i);
	}

	/** Presses a button of the latest dialog. */
	void press(int which) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
		waitFor(() -> true);
	}

	/** The screen the home screen started last, checked by class. */
	Intent started(Class<?> c) {
		// getNextStartedActivity consumes the recorded intent, so each call checks a newer start;
		// if nothing was started, getComponent fails with a NullPointerException.
		Intent i=shadowOf(home).getNextStartedActivity();
		assertEquals(c.getName(), i.getComponent().getClassName());
		return i;
	}

	@Test
	public void newsLoadsAndReloadsOnPull() throws Exception {
		open();
		// The news has three rows, the first being the favourites-updates block.
		assertEquals(3, rows().size());
		HeaderedItem upd=(HeaderedItem)rows().get(0);
		assertEquals("Обновления в избранном", upd.header);
		assertTrue(upd.body.toString().contains("Северный ветер"));
		assertTrue(((HeaderedItem)rows().get(1)).body.toString().contains("Шерлок и чай"));
		// With the user's updates cleared, the first block shows its "nothing" text after a pull.
		site.byNick("Лиса").updated.clear();
		pull();
		assertTrue(((HeaderedItem)rows().get(0)).body.toString().contains("Ничего нет"));
		// After site.reset() the next load fails and the generic error toast shows.
		site.reset();
		pull();
		assertEquals("Что-то не работает, что - не знаю(", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void updatesOpenTheReaderAndTheFullList() throws Exception {
		open();
		// Section 3 lists updates; its first work stays highlighted until tapped.
		section(3);
		assertEquals(3, rows().size());
		FicLi f=(FicLi)rows().get(0);
		assertTrue(f.highlighted);
		tap(0);
		assertEquals("/readfic/103", started(FicViewer.class).getStringExtra("furl"));
		assertFalse(f.highlighted);
		// A click on the footer row starts nothing; only the button inside that row opens the full
		// list.
		lv().performItemClick(null, lv().getCount()-1, 0);
		assertNull(shadowOf(home).getNextStartedActivity());
		lv().getAdapter().getView(lv().getCount()-1, null, lv()).findViewById(R.id.button).performClick();
		FanficsActivity all=(FanficsActivity)LoginTest.next(home);
		ListView fl=all.findViewById(R.id.lvFanfics);
		waitFor(() -> fl.getCount()>=3);
		assertEquals("Северный ветер", ((FicLi)fl.getItemAtPosition(0)).title);
		((JSONObject)site.extra.get("favourites")).getJSONArray("42").put(101);
		pull();
		assertEquals(4, rows().size());
		((JSONObject)site.extra.get("favourites")).getJSONArray("42").put("x");
		pull();
		assertEquals(home.getString(R.string.e_io), ShadowToast.getTextOfLatestToast());
		assertTrue(rows().isEmpty());
	}

	@Test
	public void favouriteAuthorOpensTheProfile() throws Exception {
		open();
		// Section 4 lists favourite authors; row 1 opens profile 15, and adding author 23 adds a
		// third row.
		section(4);
		assertEquals(Arrays.asList("reader", "Бета"), rows());
		tap(1);
		assertEquals("15", started(ProfileActivity.class).getStringExtra("aurl"));
		site.byNick("Лиса").favAuthors.add(23);
		pull();
		assertEquals("Ворон", rows().get(2));
	}

	@Test
	public void collectionsOpenAndAreCreatedEditedDeleted() throws Exception {
		open();
		section(5);
		int n=site.collections.size();
		// The first row carries a leading control character that the renamed public collection
		// below also gets, while the second row starts with a space instead.
		assertEquals(Arrays.asList("\05Любимое (2)", " Тайное (1)"), rows());
		assertTrue(LoginTest.menu(home).findItem(R.id.action_newcoll).isVisible());
		tap(0);
		Intent i=started(CollFicsActivity.class);
		assertEquals("/collections/301?sort=author", i.getStringExtra("furl"));
		assertEquals("301", i.getStringExtra("collid"));
		LoginTest.menuClick(home, R.id.action_newcoll);
		// A blank name creates nothing on the client side, while a single space reaches the site
		// and fails with e_io; either way the collection count stays n.
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Сборник не был создан", ShadowToast.getTextOfLatestToast());
		assertEquals(n, site.collections.size());
		LoginTest.menuClick(home, R.id.action_newcoll);
		((EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etCname)).setText(" ");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> home.getString(R.string.e_io).equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(n, site.collections.size());
		LoginTest.menuClick(home, R.id.action_newcoll);
		((EditText)ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.etCname)).setText("Дорожное");
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().size()==3);
		assertEquals("Сборник создан", ShadowToast.getTextOfLatestToast());
		// The new collection is taken as the entry after the n that existed, in the site map's
		// iteration order.
		Site.Collection c=new ArrayList<>(site.collections.values()).get(n);
		assertEquals("Дорожное", c.title);
		assertFalse(c.isPublic);
		// Long tap on the new row: item 0 edits, with the name prefilled; a new name and a ticked
		// access box make it public.
		longTap(2);
		choose(0);
		AlertDialog edit=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Дорожное", ((EditText)edit.findViewById(R.id.etCname)).getText().toString().trim());
		((EditText)edit.findViewById(R.id.etCname)).setText("Путевое");
		((CheckBox)edit.findViewById(R.id.cbCaccess)).setChecked(true);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().contains("\05Путевое (0)"));
		assertTrue(c.isPublic);
		longTap(2);
		// Item 1 deletes after the confirm button, leaving two rows.
		choose(1);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().size()==2);
		assertEquals("Сборник удалён", ShadowToast.getTextOfLatestToast());
		assertFalse(site.collections.containsKey(c.id));
		// Collection 302 removed on the site leaves one row after a pull.
		site.collections.remove(302);
		pull();
		assertEquals(1, rows().size());
	}

	@Test
	public void inboxOpensRepliesAndDeletes() throws Exception {
		open();
		// Section 6 is the inbox: a system message first, then two messages from users.
		section(6);
		List<Object> r=rows();
		assertEquals(3, r.size());
		assertEquals("Системное сообщение", ((CommLi)r.get(0)).sender);
		CommLi beta=(CommLi)r.get(1), m=(CommLi)r.get(2);
		assertEquals("Отвечено", beta.ficname);
		assertEquals("", m.ficname);
		assertEquals("12 января 2014, 10:00", m.date);
		// Tapping a message opens ViewmsgActivity with its id in "data-reply-to" and its text in
		// "body".
		tap(2);
		Intent i=started(ViewmsgActivity.class);
		assertEquals("501", i.getStringExtra("data-reply-to"));
		assertEquals("Привет! Когда будет новая часть?", i.getStringExtra("body"));
		// For the system message, item 0 shows a no-such-user toast instead of opening a profile.
		longTap(0);
		choose(0);
		assertEquals("Такого пользователя не существует!", ShadowToast.getTextOfLatestToast());
		longTap(2);
		choose(0);
		// For a user's message, item 0 opens the sender's profile, item 1 replies to them, and
		// item 2 deletes after a confirm.
		assertEquals(M+"/authors/7", started(ProfileActivity.class).getStringExtra("aurl"));
		longTap(2);
		choose(1);
		i=started(SendmsgActivity.class);
		assertEquals("501", i.getStringExtra("data-reply-to"));
		assertEquals("reader", i.getStringExtra("dest"));
		longTap(2);
		choose(2);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().size()==2);
		assertEquals("Сообщение удалено", ShadowToast.getTextOfLatestToast());
		// Deleting only clears inInbox on the site.
		assertFalse(site.messages.get(501).inInbox);
		// A new message from 15 to 42 heads the inbox after a pull.
		Site.Message x=new Site.Message();
		x.id=site.id();
		x.from=15;
		x.to=42;
		x.text="Ещё одно";
		site.messages.put(x.id, x);
		pull();
		assertEquals("Бета", ((CommLi)rows().get(0)).sender);
	}

	@Test
	public void commentsOnMyWorksOpenTheWorkItsCommentsAndTheAuthor() throws Exception {
		open();
		// Section 7 lists comments on the user's works; each row's menu opens the part in the
		// reader, its comments, or the author's profile by nick.
		section(7);
		assertEquals(2, rows().size());
		CommLi c=(CommLi)rows().get(0);
		assertEquals("Бета", c.sender);
		assertEquals("Лисья тропа", c.ficname);
		tap(0);
		choose(0);
		assertEquals("/readfic/101/1011", started(FicViewer.class).getStringExtra("furl"));
		tap(0);
		choose(1);
		assertEquals(M+"/readfic/101/1011", started(CommentsActivity.class).getStringExtra("furl"));
		tap(0);
		choose(2);
		assertEquals("Бета", started(ProfileActivity.class).getStringExtra("aurl"));
		// A new comment on work 102 by author 23 heads the list after a pull.
		Site.Comment x=new Site.Comment();
		x.id=site.id();
		x.work=102;
		x.author=23;
		x.text="Хорошо";
		site.comments.put(x.id, x);
		pull();
		assertEquals("Ворон", ((CommLi)rows().get(0)).sender);
	}

	@Test
	public void followsReadCommentsAndUnfollow() throws Exception {
		open();
		// Section 8 lists followed parts: item 0 opens the part at an anchor, item 1 its comments,
		// and item 2 unfollows after a confirm.
		section(8);
		CommLi f=(CommLi)rows().get(0);
		assertEquals("Северный ветер — Глава первая", f.sender);
		tap(0);
		choose(0);
		assertEquals("/readfic/103/1031#part_content", started(FicViewer.class).getStringExtra("furl"));
		tap(0);
		choose(1);
		assertEquals(M+"/readfic/103/1031", started(CommentsActivity.class).getStringExtra("furl"));
		tap(0);
		choose(2);
		press(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> rows().isEmpty());
		assertEquals("Вы отписались от обновлений", ShadowToast.getTextOfLatestToast());
		assertTrue(site.byNick("Лиса").follows.isEmpty());
		// Following part 1012 again brings a row back after a pull.
		site.byNick("Лиса").follows.add(1012);
		pull();
		assertEquals("Лисья тропа — Перекрёсток", ((CommLi)rows().get(0)).sender);
	}

	@Test
	public void countersShowOnTheDrawerAndTheTyposItem() throws Exception {
		// One typo report for work 101 makes the typos menu item visible with a count of 1.
		site.extra.put("typos", new JSONArray("[{\"work\":101}]"));
		open();
		// Drawer labels gain "   (+n)": updates 1, messages 1, comments 2, follows none, so the
		// subtitle totals 1+1+2=4.
		assertEquals(home.getString(R.string.title_updates)+"   (+1)", drawer().getItemAtPosition(3));
		assertEquals(home.getString(R.string.title_messages)+"   (+1)", drawer().getItemAtPosition(6));
		assertEquals(home.getString(R.string.title_comments)+"   (+2)", drawer().getItemAtPosition(7));
		assertEquals(home.getString(R.string.title_fallows), drawer().getItemAtPosition(8));
		assertEquals("Новых событий: 4", home.getActionBar().getSubtitle());
		assertEquals("Сообщения об ошибках (1)", LoginTest.menu(home).findItem(R.id.action_femc).getTitle());
		assertTrue(LoginTest.menu(home).findItem(R.id.action_femc).isVisible());
		// Opening the messages section clears its counter, dropping the total to 3.
		section(6);
		assertEquals(home.getString(R.string.title_messages), drawer().getItemAtPosition(6));
		assertEquals("Новых событий: 3", home.getActionBar().getSubtitle());
		((DrawerLayout)home.findViewById(R.id.drawer_layout)).openDrawer(drawer(), false);
		// With the drawer open the options menu has no items.
		assertEquals(0, LoginTest.menu(home).size());
	}

	@Test
	public void drawerHeaderShowsTheProfileAndOpensItsScreens() throws Exception {
		open();
		View h=drawer().getAdapter().getView(0, null, drawer());
		// A long click on the drawer header reloads the profile into it.
		drawer().getOnItemLongClickListener().onItemLongClick(drawer(), h, 0, 0);
		waitFor(() -> ((TextView)h.findViewById(R.id.textView2)).getText().toString().equals("150$, Работ: 2"));
		assertEquals("Лиса", ((TextView)h.findViewById(R.id.textView)).getText().toString());
		TransitionDrawable avatar=(TransitionDrawable)((ImageView)h.findViewById(R.id.imageView2)).getDrawable();
		// The second layer of the avatar transition is a bitmap 100 pixels wide, and a copy is
		// cached as "myavatar".
		assertEquals(100, ((BitmapDrawable)avatar.getDrawable(1)).getBitmap().getWidth());
		assertTrue(new File(context.getExternalFilesDir("cache"), "myavatar").exists());
		Class<?>[] screens={ProfileActivity.class, PrEditActivity.class, PrConfigActivity.class, FicManager.class, BlacklistActivity.class, WorksStatsActivity.class};
		// Menu items 0 to 5 of the header each start one of these six screens, in order.
		for (int i=0; i<screens.length; i++) {
			drawer().performItemClick(h, 0, 0);
			choose(i);
			started(screens[i]);
		}
		drawer().performItemClick(h, 0, 0);
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		ListView l=menu.getListView();
		// After the menu's last row is clicked, the next header click starts the profile at once
		// and shows no new dialog.
		l.getAdapter().getView(l.getCount()-1, null, l).performClick();
		menu.dismiss();
		drawer().performItemClick(h, 0, 0);
		assertEquals("42", started(ProfileActivity.class).getStringExtra("aurl"));
		assertSame(menu, ShadowAlertDialog.getLatestAlertDialog());
		// With avatar set to "empty", a reload still gives the transition a second layer.
		site.byNick("Лиса").avatar="empty";
		drawer().getOnItemLongClickListener().onItemLongClick(drawer(), h, 0, 0);
		waitFor(() -> ((TextView)h.findViewById(R.id.textView2)).getText().toString().equals("150$, Работ: 2"));
		assertNotNull(((TransitionDrawable)((ImageView)h.findViewById(R.id.imageView2)).getDrawable()).getDrawable(1));
	}

	@Test
	public void updatesInCollectionsListTheFollowedCollectionsWorksChangedFirst() throws Exception {
		open();
		LoginTest.menuClick(home, R.id.action_collfics);
		FanficsActivity a=Robolectric.buildActivity(FanficsActivity.class, started(FanficsActivity.class)).setup().get();
		waitFor(() -> !a.busy);
		List<String> urls=new ArrayList<>();
		for (FicLi f : a.ficList) urls.add(f.url);
		// Works from followed collections come in this order, with recently changed ones first.
		assertEquals(List.of("/readfic/103", "/readfic/101", "/readfic/102", "/readfic/105", "/readfic/104", "/readfic/106"), urls);
	}

	@Test
	public void optionsMenuItemsOpenTheirScreens() throws Exception {
		site.extra.remove("typos");
		open();
		// With no typo reports the typos item is hidden, and moderation stays hidden until its
		// preference is set.
		assertFalse(LoginTest.menu(home).findItem(R.id.action_moder).isVisible());
		assertFalse(LoginTest.menu(home).findItem(R.id.action_femc).isVisible());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("moderation", true).commit();
		assertTrue(LoginTest.menu(home).findItem(R.id.action_moder).isVisible());
		// Pairs of menu item id and the activity class it must start; the loop steps by two.
		Object[] items={R.id.action_settings, SettingsActivity.class, R.id.action_example, FindActivity.class, R.id.action_editprofile, PrEditActivity.class,
			R.id.action_myconfig, PrConfigActivity.class, R.id.action_prostats, WorksStatsActivity.class, R.id.action_newfic, NewFicActivity.class,
			R.id.action_myprofile, ProfileActivity.class, R.id.action_requests, RequestsActivity.class, R.id.action_blaclist, BlacklistActivity.class,
			R.id.action_saved, SavedActivity.class, R.id.action_wmanage, FicManager.class, R.id.action_fcolls, CollectionsActivity.class,
			R.id.action_reqfics, ReqFicsActivity.class, R.id.action_collfics, FanficsActivity.class, R.id.action_outbox, MessagesActivity.class,
			R.id.action_likedfics, FanficsActivity.class, R.id.action_gramtest, GrammarTestActivity.class, R.id.action_moder, ModerActivity.class,
			R.id.action_femc, FemcActivity.class, R.id.action_sitenews, SiteNewsActivity.class};
		for (int i=0; i<items.length; i+=2) {
			LoginTest.menuClick(home, (Integer)items[i]);
			started((Class<?>)items[i+1]);
		}
		// With "newsearch" set, the same item starts FindActivity2 instead.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("newsearch", true).commit();
		LoginTest.menuClick(home, R.id.action_example);
		started(FindActivity2.class);
	}

	@Test
	@Config(qualifiers="large-land")
	public void tabletSideListHoldsTheSectionsAndModeration() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("moderation", true).commit();
		open();
		// The tablet layout has no drawer but a side list of nine entries, one position lower than
		// the drawer's, so messages sit at 5.
		assertNull(drawer());
		ListView side=home.findViewById(R.id.listView_m);
		assertEquals(9, side.getCount());
		assertEquals(home.getString(R.string.title_messages)+"   (+1)", side.getItemAtPosition(5));
		// Clicking messages loads the inbox; clicking it again and then position 3 switches to
		// favourite authors, whose rows take no long click.
		side.performItemClick(null, 5, 0);
		waitFor(() -> rows().size()==3&&rows().get(0) instanceof CommLi);
		side.performItemClick(null, 5, 0);
		side.performItemClick(null, 3, 0);
		waitFor(() -> rows().contains("Бета"));
		assertNull(lv().getOnItemLongClickListener());
		// Side entry 8 opens moderation.
		side.getAdapter().getView(8, null, side).performClick();
		started(ModerActivity.class);
	}

	@Test
	public void helpShowsOnceAndANewVersionShowsTheChangelog() throws Exception {
		login("Лиса", "fox-pass");
		show((MainActivity)LoginTest.next(LoginTest.launch()));
		// On the first launch the help starts with key 1 and closes when its root is tapped.
		Intent help=started(HelpActivity.class);
		assertEquals(1, help.getIntExtra("key", 0));
		HelpActivity h=Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals("Главный экран", ((TextView)h.findViewById(R.id.help_title)).getText().toString());
		h.findViewById(R.id.help_root).performClick();
		assertTrue(h.isFinishing());
		// Later launches show neither help nor a dialog until last_version is set to 0, which
		// brings the changelog dialog.
		show((MainActivity)LoginTest.next(LoginTest.launch()));
		assertNull(shadowOf(home).getNextStartedActivity());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("last_version", 0).commit();
		show((MainActivity)LoginTest.next(LoginTest.launch()));
		assertEquals(home.getString(R.string.changelog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	/** Hands the broadcasts sent so far to the receivers the manifest declares for them, as Android does. */
	void deliver() throws Exception {
		waitFor(() -> true);
		// Robolectric only records broadcasts; each is resolved to its manifest receivers, which
		// are built by their no-argument constructors and run at once.
		for (Intent b : shadowOf((Application)context).getBroadcastIntents()) {
			for (ResolveInfo ri : context.getPackageManager().queryBroadcastReceivers(b, 0)) {
				((BroadcastReceiver)Class.forName(ri.activityInfo.name).newInstance()).onReceive(context, b);
			}
		}
		// Clearing the recorded broadcasts keeps the next call from delivering them twice.
		shadowOf((Application)context).clearBroadcastIntents();
	}

	@Test
	public void notificationShowsNewEventsAndOpensTheApp() throws Exception {
		site.extra.remove("typos");
		login("Лиса", "fox-pass");
		SettingsActivity settings=Robolectric.buildActivity(SettingsActivity.class).setup().get();
		((CheckBoxPreference)settings.findPreference("notifyon")).setChecked(true);
		deliver();
		Intent service=shadowOf((Application)context).getNextStartedService();
		assertEquals(NotifyService.class.getName(), service.getComponent().getClassName());
		ShadowAlarmManager.ScheduledAlarm alarm=shadowOf((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
		assertEquals(3600000, alarm.interval);
		NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Robolectric.buildService(NotifyService.class, service).create();
		waitFor(() -> shadowOf(nm).size()==1);
		Notification n=shadowOf(nm).getNotification(1);
		// Notification 1 sums the new events one per line; spaces before line breaks are stripped
		// before comparing. Its content intent opens InitActivity.
		assertEquals("1 обновлений в избранном\n2 новых отзывов\n1 новых сообщений\n", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString().replace(" \n", "\n"));
		assertEquals(InitActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		nm.cancelAll();
		// After logout, firing the alarm starts the service again; it stops itself and posts no
		// notification.
		new FbSession(context).Logout();
		alarm.operation.send();
		deliver();
		NotifyService s=Robolectric.buildService(NotifyService.class, shadowOf((Application)context).getNextStartedService()).create().get();
		waitFor(() -> shadowOf(s).isStoppedBySelf());
		assertEquals(0, shadowOf(nm).size());
	}
}
