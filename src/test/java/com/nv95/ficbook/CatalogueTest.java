/*
 * Drives the app's catalogue screens under Robolectric against the test site inherited from
 * SiteTestCase, one user path per test. Each test builds a starting activity, acts on its views,
 * menus or dialogs, then takes the intent that screen started and builds the next activity from it
 * with open, so a test follows the same chain of intents the app would. Lists are read by asking
 * their adapters for row views, and background work is awaited with waitFor or by idling the main
 * looper before any assertion. The site's stored works, settings and collections are changed
 * directly where a test needs a particular result.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class CatalogueTest extends SiteTestCase {
	/**
	 * Prefix of every full address the app builds; bare row addresses such as /readfic/104 are
	 * compared without it.
	 */
	static final String M="https://mobile.ficbook.net";

	/** The catalogue as InitActivity opens it for a guest, or as the main screen's menu opens it. */
	FindActivity catalogue(boolean guest) throws Exception {
		// Stores false under FindActivity's class name in the "helper" preferences before the
		// screen is built, so every test starts the catalogue with the same value there.
		context.getSharedPreferences("helper", 0).edit().putBoolean(FindActivity.class.getName(), false).commit();
		Intent start;
		if (guest) {
			new FbSession(context).loginGuest();
			// A guest does not start the catalogue directly: InitActivity is run and the intent it
			// starts is reused, so the test also checks that InitActivity routes a guest to the
			// catalogue.
			Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
			start=shadowOf(init).getNextStartedActivity();
		} else {
			login("Лиса", "fox-pass");
			start=new Intent(context, FindActivity.class);
		}
		return Robolectric.buildActivity(FindActivity.class, start).setup().get();
	}

	<T extends Activity> T open(Activity from, Class<T> cls) {
		// getNextStartedActivity removes the intent it returns, so successive calls walk the
		// started activities oldest first; if nothing was started, i is null and the next line
		// throws.
		Intent i=shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(cls, i).setup().get();
	}

	static void click(ListView lv, int pos) {
		// The row view is built fresh by the adapter rather than taken from a laid-out list, so
		// the click works even before Robolectric has drawn the ListView.
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getItemIdAtPosition(pos));
	}

	static void longClick(ListView lv, int pos) {
		// Calls the long-click listener directly and passes the position as the row id too, so the
		// listener must not rely on the adapter's real item ids.
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	/** The addresses of a work list's rows once it has loaded. */
	List<String> works(FanficsActivity a) {
		waitFor(() -> !a.busy);
		List<String> l=new ArrayList<>();
		for (FicLi f : a.ficList) l.add(f.url);
		return l;
	}

	static List<String> rows(ListView lv, int id) {
		List<String> l=new ArrayList<>();
		// Builds every row through the adapter and reads one TextView by id, so the text is what
		// the adapter would show even for rows off screen.
		for (int i=0; i<lv.getAdapter().getCount(); i++) l.add(((TextView)lv.getAdapter().getView(i, null, lv).findViewById(id)).getText().toString());
		return l;
	}

	@Test
	public void categoriesOpenFavouritesOriginalsAndAGroupsFandoms() throws Exception {
		FindActivity find=catalogue(true);
		ListView cats=find.findViewById(R.id.lvCategory);
		// Category rows are addressed by position: 0 starts FavFandomsActivity, 8 the originals
		// list and 2 a fandom group; a change to the category order breaks these tests.
		click(cats, 0);
		assertEquals(FavFandomsActivity.class.getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
		click(cats, 8);
		FanficsActivity originals=open(find, FanficsActivity.class);
		assertEquals("Ориджиналы", originals.getTitle().toString());
		assertEquals(List.of("/readfic/6001", "/readfic/104"), works(originals));

		click(cats, 2);
		FandomsActivity books=open(find, FandomsActivity.class);
		ListView lv=books.findViewById(R.id.lvFandoms);
		waitFor(() -> lv.getAdapter()!=null);
		assertEquals(12, lv.getAdapter().getCount());
		TextView box=books.findViewById(R.id.etQs);
		// Typing a prefix moves the list's selection to the first match, here "Евгений Онегин";
		// one extra letter matches nothing and the box text turns gray instead.
		box.setText("онегин");
		assertEquals("Евгений Онегин", ((java.util.Map<?, ?>)lv.getItemAtPosition(lv.getSelectedItemPosition())).get("main_title"));
		box.setText("онегинн");
		assertEquals(books.getResources().getColor(android.R.color.darker_gray), box.getCurrentTextColor());
		click(lv, 0);
		FanficsActivity hp=open(books, FanficsActivity.class);
		// %5B%5D is the URL encoding of [], so this reads fandom_group_id[]=2&fandom_id[]=21; the
		// trailing & lets further parameters follow without being checked.
		assertTrue(hp.furl, hp.furl.startsWith(M+"/find?fandom_group_id%5B%5D=2&fandom_id%5B%5D=21&"));
		assertEquals("Гарри Поттер", hp.getTitle().toString());
		assertEquals(List.of("/readfic/102"), works(hp));
	}

	@Test
	public void genresOpenTheirWorksAndAuthorsAreFoundByTheirNamesBeginning() throws Exception {
		FindActivity find=catalogue(true);
		ListView genres=find.findViewById(R.id.lvGenres);
		// A long press on a genre shows its description as a toast instead of opening it.
		longClick(genres, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().toString().startsWith("Ангст — сильные переживания"));
		click(genres, 1);
		FanficsActivity angst=open(find, FanficsActivity.class);
		assertEquals("Ангст", angst.getTitle().toString());
		assertEquals(List.of("/readfic/104", "/readfic/103"), works(angst));

		TextView status=find.findViewById(R.id.tvSRH);
		// With an empty author box the search is not sent; the status line asks for the start of a
		// nick.
		find.findViewById(R.id.bFindA).performClick();
		assertEquals("Введите начало ника автора", status.getText().toString());
		((TextView)find.findViewById(R.id.etAuthor)).setText("б");
		find.findViewById(R.id.bFindA).performClick();
		waitFor(() -> status.getText().length()>0);
		ListView authors=find.findViewById(R.id.lvAuthF);
		assertEquals(List.of("Бета"), rows(authors, R.id.textView));
		click(authors, 0);
		// This screen hands the profile a bare author id, unlike the new search below, which
		// passes a full address.
		assertEquals("15", shadowOf(find).getNextStartedActivity().getStringExtra("aurl"));
	}

	/** Adds the fandom in row pos of a group's list to the favourites through its long-press menu. */
	void addToFavourites(FandomsActivity a, int pos) {
		longClick(a.findViewById(R.id.lvFandoms), pos);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("Фэндом добавлен в избранное", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouriteFandomsAreAddedNewestFirstAndRemovedKeepingTheOrder() throws Exception {
		// Deletes the stored favourites file so the list starts empty whatever earlier tests
		// added.
		new java.io.File(context.getExternalCacheDir(), "fandoms.fav").delete();
		FindActivity find=catalogue(false);
		click(find.findViewById(R.id.lvCategory), 0);
		open(find, FavFandomsActivity.class);
		waitFor(() -> "Нет избранных фэндомов. Добавьте фэндом долгим нажатием в списке фэндомов".equals(ShadowToast.getTextOfLatestToast()));

		click(find.findViewById(R.id.lvCategory), 2);
		FandomsActivity books=open(find, FandomsActivity.class);
		waitFor(() -> ((ListView)books.findViewById(R.id.lvFandoms)).getAdapter()!=null);
		addToFavourites(books, 0);
		addToFavourites(books, 1);
		addToFavourites(books, 2);
		click(find.findViewById(R.id.lvCategory), 0);
		FavFandomsActivity fav=open(find, FavFandomsActivity.class);
		ListView lv=fav.findViewById(R.id.lvFandoms);
		waitFor(() -> lv.getAdapter()!=null);
		// Rows 0, 1 and 2 were added in that order, and the list shows them reversed: the last one
		// added comes first.
		assertEquals(List.of("Война и мир", "Властелин колец", "Гарри Поттер"), rows(lv, android.R.id.text1));
		longClick(lv, 1);
		// Item 1 of a favourite's long-press menu removes it; the two remaining rows keep their
		// relative order.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(List.of("Война и мир", "Гарри Поттер"), rows(lv, android.R.id.text1));
		// After the removal, row 1 is "Гарри Поттер", so the click proves the adapter was
		// refreshed and not only redrawn.
		click(lv, 1);
		FanficsActivity hp=open(fav, FanficsActivity.class);
		assertEquals("Гарри Поттер", hp.getTitle().toString());
		assertEquals(List.of("/readfic/102"), works(hp));
	}

	@Test
	public void shortcutOfAFandomOpensItsWorksThroughInitActivity() throws Exception {
		FindActivity find=catalogue(true);
		click(find.findViewById(R.id.lvCategory), 1);
		FandomsActivity anime=open(find, FandomsActivity.class);
		ListView lv=anime.findViewById(R.id.lvFandoms);
		waitFor(() -> lv.getAdapter()!=null);
		longClick(lv, 0);
		// Item 0 of the long-press menu asks the launcher for a shortcut; the newest broadcast is
		// the install request.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		List<Intent> sent=shadowOf(anime.getApplication()).getBroadcastIntents();
		Intent add=sent.get(sent.size()-1);
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", add.getAction());
		assertEquals("Наруто", add.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut=add.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("com.nv95.ficreader.action.FANDOM", shortcut.getAction());
		// The shortcut's intent is given to InitActivity as if the launcher had fired it, and must
		// lead to the same fandom list the catalogue opens.
		Activity init=Robolectric.buildActivity(InitActivity.class, shortcut).setup().get();
		FanficsActivity naruto=open(init, FanficsActivity.class);
		assertTrue(naruto.furl.contains("fandom_group_id%5B%5D=1&fandom_id%5B%5D=11&"));
		assertEquals(List.of("/readfic/101"), works(naruto));
	}

	/** Runs the random work with the three boxes set so, and returns the work the reader opens. */
	String random(FindActivity find, boolean originals, boolean recommended, boolean skip) {
		shadowOf(find).clickMenuItem(R.id.action_randf);
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog finish showing, so mCheckedItems and the dialog's list hold the
		// stored box states before they are compared.
		shadowOf(Looper.getMainLooper()).idle();
		boolean[] want={originals, recommended, skip};
		// clickOnItem toggles a box, so only boxes whose current state differs from the wanted one
		// are clicked; clicking every wanted box would undo stored ticks.
		for (int i=0; i<3; i++) if (find.mCheckedItems[i]!=want[i]) shadowOf(d).clickOnItem(i);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The work is picked in the background; peek waits without consuming the intent, which the
		// next line then takes.
		waitFor(() -> shadowOf(find).peekNextStartedActivity()!=null);
		Intent reader=shadowOf(find).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), reader.getComponent().getClassName());
		return reader.getStringExtra("furl");
	}

	@Test
	public void randomWorkHonoursTheThreeBoxes() throws Exception {
		FindActivity find=catalogue(false);
		// Stores a disliked genre "1" in the user's settings on the site, so the third box changes
		// the result: with it 104 is chosen, without it 6001.
		site.byNick("Лиса").settings.put("disliked_genres", new ArrayList<>(List.of("1")));
		assertEquals("/readfic/104", random(find, true, false, true));
		assertEquals("/readfic/6001", random(find, true, false, false));
		String rec=random(find, false, true, false);
		// The recommended pick may be either of two works, so both are accepted.
		assertTrue(rec, rec.equals("/readfic/103")||rec.equals("/readfic/6001"));

		// offline (the site's ports closed; the next test's start opens them again): no reader, a message
		((AutoCloseable)System.getProperties().remove("site.ports")).close();
		shadowOf(find).clickMenuItem(R.id.action_randf);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Что-то пошло не так...".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(find).getNextStartedActivity());
	}

	/** Ticks the rows of a button's multi-choice dialog and presses OK. */
	static void pick(Activity a, int button, int... rows) {
		a.findViewById(button).performClick();
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		// Idling lets the dialog's list be built before its rows are clicked.
		shadowOf(Looper.getMainLooper()).idle();
		for (int r : rows) shadowOf(d).clickOnItem(r);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	static void select(Activity a, int spinner, int pos) {
		((Spinner)a.findViewById(spinner)).setSelection(pos, false);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Category, fandom and characters as a user picks them in the extended search. */
	void pickNaruto(SearchActivity search) {
		select(search, R.id.spinner_category, 1);
		waitFor(() -> search.findViewById(R.id.block_fandom).getVisibility()==View.VISIBLE);
		AutoCompleteTextView fandom=search.findViewById(R.id.autoCompleteTextView_fandom);
		fandom.setText("Наруто");
		// Calls the suggestion listener directly with no parent or view, as if the first
		// suggestion were tapped.
		fandom.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(() -> search.findViewById(R.id.block_pers).getVisibility()==View.VISIBLE);
	}

	@Test
	public void extendedSearchSendsEveryFieldAndTheSiteFiltersByThem() throws Exception {
		FindActivity find=catalogue(true);
		shadowOf(find).clickMenuItem(R.id.action_esearch);
		SearchActivity search=open(find, SearchActivity.class);
		pickNaruto(search);
		// Row 0 of the character list becomes chars=1101 and row 2 of the excluded list becomes
		// chars_ignore=1103; the button then shows the chosen name.
		pick(search, R.id.button_pers, 0);
		pick(search, R.id.button_nopers, 2);
		assertEquals("Наруто", ((Button)search.findViewById(R.id.button_pers)).getText().toString());
		pick(search, R.id.button_genres, 2);
		pick(search, R.id.button_nogenres, 0);
		pick(search, R.id.button_warns, 4);
		pick(search, R.id.button_nowarns, 0);
		((CheckBox)search.findViewById(R.id.checkBox_size_maxi)).setChecked(false);
		((CheckBox)search.findViewById(R.id.checkBox_rating_nc21)).setChecked(false);
		// Spinner positions map to parameter values: status 1 to in_progress, translation 2 to
		// original, sort 1 to likes.
		select(search, R.id.spinner_status, 1);
		select(search, R.id.spinner_transl, 2);
		select(search, R.id.spinner_sort, 1);
		search.findViewById(R.id.button_find).performClick();
		FanficsActivity found=open(search, FanficsActivity.class);
		assertEquals("Результаты поиска", found.getTitle().toString());
		// The whole URL is compared, so parameter order matters too, for example genres_ignore
		// before genres.
		assertEquals(M+"/find?fandom_group_id%5B%5D=1&fandom_id%5B%5D=11&chars=1101&chars_ignore=1103"
			+"&genres_ignore%5B%5D=angst&genres%5B%5D=romance&warnings_ignore%5B%5D=10&warnings%5B%5D=14"
			+"&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini&size_crazy%5B%5D=midi"
			+"&rating_crazy%5B%5D=g&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17"
			+"&status=in_progress&transl=original&sort=likes&find=Найти%21", found.furl);
		assertEquals(List.of("/readfic/101"), works(found));

		// the same form with another status finds nothing, and the list says so
		select(search, R.id.spinner_status, 2);
		search.findViewById(R.id.button_find).performClick();
		FanficsActivity none=open(search, FanficsActivity.class);
		assertEquals(List.of(), works(none));
		assertEquals(View.VISIBLE, none.findViewById(R.id.tvNothing).getVisibility());
	}

	@Test
	public void charactersCountOnceLoadedAndOnlyWithTheirFandom() throws Exception {
		SearchActivity search=Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup().get();
		select(search, R.id.spinner_category, 1);
		waitFor(() -> search.findViewById(R.id.block_fandom).getVisibility()==View.VISIBLE);
		AutoCompleteTextView fandom=search.findViewById(R.id.autoCompleteTextView_fandom);
		fandom.setText("Наруто");
		fandom.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Find while the characters load: their task has read them, the screen has not yet had them
		CountDownLatch read=new CountDownLatch(1);
		// The serial executor runs tasks one at a time in order, so this runnable runs only after
		// the character task queued earlier has finished its background part, while its result
		// still waits on the unidled main looper.
		AsyncTask.SERIAL_EXECUTOR.execute(read::countDown);
		assertTrue(read.await(20, TimeUnit.SECONDS));
		search.findViewById(R.id.button_find).performClick();
		// The fandom id is already sent, but the character fields are empty because the screen has
		// not received the list yet.
		assertTrue(shadowOf(search).getNextStartedActivity().getStringExtra("furl").contains("&fandom_id%5B%5D=11&chars=&chars_ignore=&"));
		waitFor(() -> search.findViewById(R.id.block_pers).getVisibility()==View.VISIBLE);
		// a ticked character is dropped with its fandom
		pick(search, R.id.button_pers, 0);
		// Clearing the fandom text empties the fandom id and drops the character ticked a line
		// above.
		fandom.setText("");
		search.findViewById(R.id.button_find).performClick();
		assertTrue(shadowOf(search).getNextStartedActivity().getStringExtra("furl").contains("&fandom_id%5B%5D=&chars=&chars_ignore=&"));
	}

	@Test
	public void resetClearsTheExtendedSearchForm() throws Exception {
		SearchActivity search=Robolectric.buildActivity(SearchActivity.class, new Intent(context, SearchActivity.class)).setup().get();
		pickNaruto(search);
		pick(search, R.id.button_pers, 1);
		pick(search, R.id.button_genres, 3);
		pick(search, R.id.button_warns, 0, 1);
		((CheckBox)search.findViewById(R.id.checkBox_rating_g)).setChecked(false);
		select(search, R.id.spinner_sort, 3);
		select(search, R.id.spinner_transl, 1);
		// The menu reset runs, and the idle lets posted view updates finish before the form is
		// read.
		shadowOf(search).clickMenuItem(R.id.action_reset);
		shadowOf(Looper.getMainLooper()).idle();
		for (int b : new int[]{R.id.button_pers, R.id.button_genres, R.id.button_warns}) assertEquals("Выбрать", ((Button)search.findViewById(b)).getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.block_fandom).getVisibility());
		search.findViewById(R.id.button_find).performClick();
		String url=shadowOf(search).getNextStartedActivity().getStringExtra("furl");
		// After the reset the category and fandom are empty, every size and rating box is ticked
		// again (g included), and the spinners are back to empty status and translation with sort
		// last_update.
		assertTrue(url, url.startsWith(M+"/find?fandom_group_id%5B%5D=&fandom_id%5B%5D=&chars=&chars_ignore=&size_crazy"));
		assertTrue(url, url.contains("&rating_crazy%5B%5D=g&")&&url.endsWith("&status=&transl=&sort=last_update&find=Найти%21"));
	}

	@Test
	public void newSearchFiltersGenresAndFindsAuthorsThatOpenTheirProfile() throws Exception {
		login("Лиса", "fox-pass");
		// With the "newsearch" preference set, the main screen's action_example entry opens
		// FindActivity2 rather than the old catalogue, as the open call checks.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("newsearch", true).commit();
		MainActivity main=Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_example);
		FindActivity2 search=open(main, FindActivity2.class);
		ListView lv=search.findViewById(R.id.listView);
		EditText box=search.findViewById(R.id.editText);
		// Typing filters the genre rows on the device without asking the site; the order is that
		// of the list, not alphabetical.
		box.setText("Ф");
		assertEquals(List.of("Флафф", "Фэнтези", "Фантастика", "Философия"), rows(lv, R.id.textView));
		box.setText("Драм");
		// The search action asks the site; its results come back as sections, each headed by a row
		// such as "Жанры" or "Авторы".
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		waitFor(() -> search.progressBar.getVisibility()!=View.VISIBLE);
		assertEquals(List.of("Жанры", "Драма", "Авторы", "Драматург"), rows(lv, R.id.textView));
		// Earlier starts are dropped so that the peek below can only see the start caused by the
		// click.
		shadowOf(search).clearNextStartedActivities();
		// Row 3 is the author "Драматург"; its profile opens with a full address rather than a
		// bare id.
		click(lv, 3);
		waitFor(() -> shadowOf(search).peekNextStartedActivity()!=null);
		Intent profile=shadowOf(search).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals(M+"/authors/6100", profile.getStringExtra("aurl"));

		// a search sent at once after another: the list is told it was emptied, and shows only the second's rows
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		box.setText("Фл");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Right after the second search the ListView's count already equals its adapter's, so the
		// list was notified when the rows were cleared.
		assertEquals(lv.getAdapter().getCount(), lv.getCount());
		waitFor(() -> search.progressBar.getVisibility()!=View.VISIBLE);
		assertEquals(List.of("Жанры", "Флафф"), rows(lv, R.id.textView));
	}

	@Test
	public void searchByNameFromTheCatalogueMenu() throws Exception {
		FindActivity find=catalogue(true);
		shadowOf(find).clickMenuItem(R.id.action_namesearch);
		NameSearchActivity byName=open(find, NameSearchActivity.class);
		// An empty title shows a toast and starts nothing.
		byName.findViewById(R.id.ns_find).performClick();
		assertEquals("Введите название", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(byName).getNextStartedActivity());
		((TextView)byName.findViewById(R.id.ns_query)).setText("тропа");
		byName.findViewById(R.id.ns_find).performClick();
		FanficsActivity found=open(byName, FanficsActivity.class);
		// The title is percent-encoded as UTF-8 in the title parameter.
		assertEquals(M+"/find?title=%D1%82%D1%80%D0%BE%D0%BF%D0%B0", found.furl);
		assertEquals(List.of("/readfic/101"), works(found));
	}

	@Test
	public void myCityListsTheAuthorsOfTheUsersCity() throws Exception {
		FindActivity find=catalogue(false);
		shadowOf(find).clickMenuItem(R.id.action_mycity);
		MyCityActivity city=open(find, MyCityActivity.class);
		TextView info=city.findViewById(R.id.mc_info);
		// The heading stays empty until the city's authors load, so its text marks the end of
		// loading.
		waitFor(() -> info.getText().length()>0);
		assertEquals("Авторы из города Томск:", info.getText().toString());
		ListView lv=city.findViewById(R.id.mc_list);
		assertEquals(List.of("reader", "Драматург"), rows(lv, R.id.textView));
		click(lv, 1);
		// This list hands the profile a bare author id.
		assertEquals("6100", shadowOf(city).getNextStartedActivity().getStringExtra("aurl"));
	}

	@Test
	public void menuEntriesOpenTheirScreens() throws Exception {
		FindActivity find=catalogue(false);
		shadowOf(find).clickMenuItem(R.id.action_popular);
		FanficsActivity popular=open(find, FanficsActivity.class);
		assertEquals("Популярные работы", popular.getTitle().toString());
		// Popular works come in the site's order, which is not the order of their addresses.
		assertEquals(List.of("/readfic/103", "/readfic/6001", "/readfic/101", "/readfic/105"), works(popular));
		shadowOf(find).clickMenuItem(R.id.action_likedfics);
		FanficsActivity liked=open(find, FanficsActivity.class);
		assertEquals(List.of("/readfic/105", "/readfic/103"), works(liked));
		// items and screens are parallel arrays: entry i of one must belong to entry i of the
		// other.
		int[] items={R.id.action_saved, R.id.action_settings, R.id.action_findreq, R.id.action_esearch};
		Class<?>[] screens={SavedActivity.class, SettingsActivity.class, ReqSearchActivity.class, SearchActivity.class};
		for (int i=0; i<items.length; i++) {
			shadowOf(find).clickMenuItem(items[i]);
			assertEquals(screens[i].getName(), shadowOf(find).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void workListRowsShowTitleHeaderRatingAndIconsAndOpenTheReader() throws Exception {
		FindActivity find=catalogue(false);
		// Stores a liked genre "5" for the user, so that genre is highlighted in the row header
		// below.
		site.byNick("Лиса").settings.put("liked_genres", new ArrayList<>(List.of("5")));
		// Genre row 16 opens this genre's list; its subtitle names the list kind, not the genre.
		click(find.findViewById(R.id.lvGenres), 16);
		FanficsActivity adventures=open(find, FanficsActivity.class);
		assertEquals("Фанфики по жанру", adventures.getActionBar().getSubtitle());
		assertEquals(List.of("/readfic/105", "/readfic/101"), works(adventures));
		View row=adventures.mList.getAdapter().getView(0, null, adventures.mList);
		assertEquals("Песня ведьмака", ((TextView)row.findViewById(R.id.f_i_title)).getText().toString());
		// The rating is shown with a leading space and sign, here " +1".
		assertEquals(" +1", ((TextView)row.findViewById(R.id.f_i_rating)).getText().toString());
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgP).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.imgD).getVisibility());
		Spanned hat=(Spanned)((TextView)row.findViewById(R.id.f_i_descrypt)).getText();
		String text=hat.toString();
		assertTrue(text, text.startsWith("Бета Ведьмак NC-17 Приключения Юмор"));
		// The first character of the header, the author's name, is drawn in blue.
		assertEquals(Color.BLUE, hat.getSpans(0, 1, ForegroundColorSpan.class)[0].getForegroundColor());
		int liked=text.indexOf("Приключения");
		// The liked genre gets a green background span from the letter where its name starts in
		// the header text.
		assertEquals(Color.rgb(60, 170, 60), hat.getSpans(liked, liked+1, BackgroundColorSpan.class)[0].getBackgroundColor());
		click(adventures.mList, 0);
		Intent reader=shadowOf(adventures).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), reader.getComponent().getClassName());
		assertEquals("/readfic/105", reader.getStringExtra("furl"));
	}

	@Test
	public void scrollingToTheEndLoadsTheNextPageUntilTheLast() throws Exception {
		// Adds 25 works in genre 1, so with the two works already there the list spans two pages.
		for (int i=0; i<25; i++) {
			Site.Work w=new Site.Work();
			w.id=6500+i;
			w.author=23;
			w.title="Этюд "+i;
			w.date="1 июня 2014";
			w.genres.add(1);
			site.works.put(w.id, w);
		}
		FindActivity find=catalogue(true);
		click(find.findViewById(R.id.lvGenres), 3);
		FanficsActivity romance=open(find, FanficsActivity.class);
		// The first page holds 20 rows, and one footer marks that more can be loaded.
		assertEquals(20, works(romance).size());
		assertEquals(1, romance.mList.getFooterViewsCount());
		// Selecting the last row counts as scrolling to the end and starts loading the next page.
		romance.mList.setSelection(romance.mList.getCount()-1);
		shadowOf(Looper.getMainLooper()).idle();
		List<String> all=works(romance);
		assertEquals(27, all.size());
		// The added works fill rows 0 to 24, ending with 6524, and the two older works come last.
		assertEquals(List.of("/readfic/6524", "/readfic/6001", "/readfic/101"), all.subList(24, 27));
		// The second page is the last one, so the footer is removed.
		assertEquals(0, romance.mList.getFooterViewsCount());
		romance.mList.setSelection(romance.mList.getCount()-1);
		shadowOf(Looper.getMainLooper()).idle();
		// A further scroll to the end loads nothing: the list is not busy and still holds 27 rows.
		assertFalse(romance.busy);
		assertEquals(27, works(romance).size());
	}

	@Test
	public void multiSelectSaveStartsTheSyncService() throws Exception {
		FindActivity find=catalogue(true);
		click(find.findViewById(R.id.lvCategory), 8);
		FanficsActivity originals=open(find, FanficsActivity.class);
		assertEquals(2, works(originals).size());
		originals.mList.setItemChecked(0, true);
		originals.mList.setItemChecked(1, true);
		// Idling lets the checked rows start the selection mode whose save action is looked up in
		// the window.
		shadowOf(Looper.getMainLooper()).idle();
		originals.getWindow().getDecorView().findViewById(R.id.action_save).performClick();
		Intent sync=shadowOf(originals.getApplication()).getNextStartedService();
		assertEquals(SyncService.class.getName(), sync.getComponent().getClassName());
		// The service receives the checked works' ids without the /readfic/ prefix, in row order.
		assertArrayEquals(new String[]{"6001", "104"}, sync.getStringArrayExtra("content"));
	}

	@Test
	public void collectionModeFollowsAndUnfollowsTheCollection() throws Exception {
		login("Лиса", "fox-pass");
		// Extras for a collection list: its address, eFilter off, the subtitle, the ic flag and
		// the title shown.
		Intent i=new Intent(context, FanficsActivity.class).putExtra("furl", "/collections/303").putExtra("eFilter", false)
			.putExtra("sttl", "Сборник").putExtra("ic", true).putExtra("ttl", "Лучшее у Лисы");
		FanficsActivity coll=Robolectric.buildActivity(FanficsActivity.class, i).setup().get();
		assertEquals(List.of("/readfic/102", "/readfic/101"), works(coll));
		// The logged-in user already follows collection 303, so the menu first offers to unfollow.
		assertEquals("Отписаться от сборника", followItem(coll).getTitle().toString());
		shadowOf(coll).clickMenuItem(R.id.action_fallow_coll);
		waitFor(() -> "Вы отписались от сборника".equals(ShadowToast.getTextOfLatestToast()));
		// The toggle changes the site's follower set of collection 303: 42 is removed and then
		// added back.
		assertFalse(site.collections.get(303).followers.contains(42));
		assertEquals("Подписаться на сборник", followItem(coll).getTitle().toString());
		shadowOf(coll).clickMenuItem(R.id.action_fallow_coll);
		waitFor(() -> "Вы подписались на сборник".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(site.collections.get(303).followers.contains(42));
		assertEquals("Отписаться от сборника", followItem(coll).getTitle().toString());
	}

	/** The follow item of the options menu as it is drawn now. */
	static MenuItem followItem(Activity a) {
		// Idling lets a menu refresh posted after the toggle run, so the title read is the current
		// one.
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item=shadowOf(a).getOptionsMenu().findItem(R.id.action_fallow_coll);
		assertTrue(item.isVisible());
		return item;
	}

	@Test
	public void guestsGetNoPersonalEntriesAndFailedPagesSaySo() throws Exception {
		FindActivity find=catalogue(true);
		assertEquals("Читалка фанфиков", find.getTitle().toString());
		Menu menu=shadowOf(find).getOptionsMenu();
		// Entries that need a login, the liked list and my city, are hidden for a guest.
		assertFalse(menu.findItem(R.id.action_likedfics).isVisible());
		assertFalse(menu.findItem(R.id.action_mycity).isVisible());
		// the liked list asks a guest to log in: there is no list to read
		FanficsActivity liked=Robolectric.buildActivity(FanficsActivity.class, new Intent(context, FanficsActivity.class).putExtra("furl", M+"/home/liked_fanfics")).setup().get();
		// The liked page needs a login, so a guest's load fails; the list stays empty, a toast
		// says so and tvNothing is shown.
		assertEquals(List.of(), works(liked));
		assertEquals("Что-то пошло не так...", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, liked.findViewById(R.id.tvNothing).getVisibility());
		// a group with no fandoms gives an empty list
		click(find.findViewById(R.id.lvCategory), 5);
		FandomsActivity films=open(find, FandomsActivity.class);
		waitFor(() -> ((ListView)films.findViewById(R.id.lvFandoms)).getAdapter()!=null);
		assertEquals(0, ((ListView)films.findViewById(R.id.lvFandoms)).getAdapter().getCount());
	}
}
