/*
 * Robolectric tests of the request screens against the fake site from SiteTestCase: the tabbed
 * request lists, a single request, creating and searching requests, the liked-request lists and
 * request comments. Tests usually log in, seed or edit site.requests, then build each screen from
 * the intent that a menu item on the previous screen started, so navigation is checked along with
 * content. titles reads a list's adapter and skips non-FicLi entries such as footers. loaded
 * builds a ReqListActivity and waits until it shows rows or its empty view. Where order matters,
 * held() gives a list of jobs that queue up, and the test runs them itself to force the order of
 * events.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class RequestsTest extends SiteTestCase {
	private static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	/** The titles of the loaded rows, footer left out. */
	private static String titles(ListView lv) {
		StringBuilder sb=new StringBuilder();
		for (int i=0; i<lv.getAdapter().getCount(); i++) {
			Object o=lv.getAdapter().getItem(i);
			// Only FicLi entries count. The separator goes before every title but the first, so
			// three rows give A|B|C.
			if (o instanceof FicLi) sb.append(sb.length()==0?"":"|").append(((FicLi)o).title);
		}
		return sb.toString();
	}

	private Intent next(Activity a, int menuItem) {
		shadowOf(a).clickMenuItem(menuItem);
		// The started intent is returned, not launched, so a test can build the next screen from
		// it.
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void listsPageBySwipeAndScrollAndTheMenuOpensEachScreen() throws Exception {
		login("Лиса", "fox-pass");
		for (int i=1; i<=22; i++) {
			Site.Request x=new Site.Request();
			// The 22 seeded requests are in group 1, fandom 11 and genre 1, with ids 11101 to
			// 11122. They list newest first, with Заявка 22 ahead of Заявка 21.
			x.id=11100+i; x.author=7; x.title="Заявка "+i; x.group=1; x.fandoms.add(11); x.genres.add(1); x.description="Текст "+i;
			site.requests.put(x.id, x);
		}
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// The request lists are opened with the intent that the main screen's menu item starts.
		RequestsActivity a=Robolectric.buildActivity(RequestsActivity.class, next(main, R.id.action_requests)).setup().get();
		ListView tab1=a.findViewById(R.id.tab1), tab2=a.findViewById(R.id.tab2), tab3=a.findViewById(R.id.tab3);
		waitFor(() -> titles(tab1).length()>0);
		assertTrue(titles(tab1).startsWith("Заявка 22|Заявка 21|"));
		// paging (the site gives 20 a page): the last row in view loads page 2
		tab1.setSelection(tab1.getAdapter().getCount()-1);
		// The 22 seeded requests plus the two requests already in this tab give 24 titles once
		// page 2 arrives.
		waitFor(() -> titles(tab1).split("\\|").length==24);
		assertTrue(titles(tab1).endsWith("Заявка 1|Шерлок и лиса|Нужен фик про Наруто и лису"));
		((ViewPager)a.findViewById(R.id.pager)).setCurrentItem(1);
		// Moving the pager to the middle tab leads to both the second and the third tab loading,
		// so the wait covers both.
		waitFor(() -> titles(tab2).length()>0&&titles(tab3).length()>0);
		assertEquals("Хоббиты в пути|Гермиона в библиотеке", titles(tab2));
		assertEquals("Ведьмак без меча", titles(tab3));
		View row=tab2.getChildAt(1);
		assertEquals("Гермиона в библиотеке", text(row, R.id.f_i_title));
		// The rating field shows the request's like count as a space, a plus sign and the number.
		assertEquals(" +2", text(row, R.id.f_i_rating));
		Spanned head=(Spanned)((TextView)row.findViewById(R.id.f_i_descrypt)).getText();
		assertTrue(head.toString().contains("Гарри Поттер"));
		assertTrue(head.toString().contains("Весёлая история про книги."));
		// The description holds the fandom and the request text, with at least one coloured span.
		assertTrue(head.getSpans(0, head.length(), ForegroundColorSpan.class).length>0);
		tab2.performItemClick(row, 1, 1);
		// A row click opens the request by its relative link.
		assertEquals("/requests/402", shadowOf(a).getNextStartedActivity().getStringExtra("furl"));

		Intent my=next(a, R.id.action_myreq);
		RequestsActivity mine=Robolectric.buildActivity(RequestsActivity.class, my).setup().get();
		assertEquals(mine.getString(R.string.my_requests), mine.getTitle().toString());
		ListView m1=mine.findViewById(R.id.tab1);
		waitFor(() -> titles(m1).length()>0);
		assertEquals("Шерлок и лиса", titles(m1));
		assertEquals(NewReqActivity.class.getName(), next(a, R.id.action_newreq).getComponent().getClassName());
		assertEquals(ReqSearchActivity.class.getName(), next(a, R.id.action_findreq).getComponent().getClassName());
		// The liked and bookmarked entries carry full mobile-site links, unlike the relative links
		// that rows pass.
		assertEquals("https://mobile.ficbook.net/home/liked_requests/list", next(a, R.id.action_likedreq).getStringExtra("furl"));
		assertEquals("https://mobile.ficbook.net/home/bookmarked_requests", next(a, R.id.action_favsreq).getStringExtra("furl"));
		Intent fics=next(a, R.id.action_reqfics);
		assertEquals(ReqFicsActivity.class.getName(), fics.getComponent().getClassName());
		assertEquals("https://mobile.ficbook.net/home/liked_requests", fics.getStringExtra("furl"));
	}

	@Test
	public void aSwipeBeforeTheFirstTabLoadsLoadsItOnce() throws Exception {
		// The queued jobs run only after the swipe, so the swipe reaches the activity while its
		// first tab has not loaded.
		List<Runnable> jobs=held();
		RequestsActivity a=Robolectric.buildActivity(RequestsActivity.class).setup().get();
		ListView tab1=a.findViewById(R.id.tab1), tab3=a.findViewById(R.id.tab3);
		((ViewPager)a.findViewById(R.id.pager)).setCurrentItem(1);
		jobs.forEach(Runnable::run);
		waitFor(() -> titles(tab3).length()>0);
		// Tab 1 must hold its two requests once each, with no duplicate rows from a second load.
		assertEquals("Шерлок и лиса|Нужен фик про Наруто и лису", titles(tab1));
	}

	private ListView loaded(Intent i, int listId) {
		Activity a=Robolectric.buildActivity(ReqListActivity.class, i).setup().get();
		ListView lv=a.findViewById(listId);
		// Either rows or a visible empty view marks a finished load, so this also serves searches
		// that match nothing.
		waitFor(() -> titles(lv).length()>0||a.findViewById(R.id.tvEmpt).getVisibility()==View.VISIBLE);
		return lv;
	}

	@Test
	public void requestShowsItsPartsAndLikeAndBookmarkToggle() throws Exception {
		login("Лиса", "fox-pass");
		// Request 402 starts liked by this user, id 42, and not bookmarked.
		RequestViewer v=Robolectric.buildActivity(RequestViewer.class, new Intent().putExtra("furl", "/requests/402")).setup().get();
		ListView works=v.findViewById(R.id.lvFics);
		waitFor(() -> works.getAdapter()!=null);
		assertEquals("Гермиона в библиотеке", ((TextView)v.findViewById(R.id.tvTitle)).getText().toString());
		String wished=((TextView)v.findViewById(R.id.tvDescrypt)).getText().toString();
		assertTrue(wished, wished.startsWith("Желаемые параметры:"));
		assertTrue(wished, wished.contains("Гарри Поттер"));
		assertTrue(((TextView)v.findViewById(R.id.tvContent)).getText().toString().contains("Весёлая история про книги."));
		assertEquals(1, works.getAdapter().getCount());
		// The works list holds plain strings, here the title of the one work written for this
		// request; clicking it opens that work.
		assertEquals("Одна глава", works.getAdapter().getItem(0));
		works.performItemClick(null, 0, 0);
		Intent fic=shadowOf(v).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), fic.getComponent().getClassName());
		assertEquals("/readfic/102", fic.getStringExtra("furl"));

		Menu menu=shadowOf(v).getOptionsMenu();
		// The like and bookmark items sit in a submenu, which is opened before their checked state
		// is read.
		menu.performIdentifierAction(R.id.action_submenu, 0);
		assertTrue(menu.findItem(R.id.action_likereq).isChecked());
		assertFalse(menu.findItem(R.id.action_favreq).isChecked());
		menu.performIdentifierAction(R.id.action_likereq, 0);
		waitFor(() -> !site.requests.get(402).likes.contains(42));
		// The site call runs in the background, so both the changed like set and the toast are
		// polled for.
		waitFor(() -> "Вы отписались от заявки".equals(ShadowToast.getTextOfLatestToast()));
		// The menu is read again after each action so the checks see its latest state.
		menu=shadowOf(v).getOptionsMenu();
		menu.performIdentifierAction(R.id.action_favreq, 0);
		waitFor(() -> "Заявка добавлена в закладки".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(site.requests.get(402).bookmarks.contains(42));
		menu=shadowOf(v).getOptionsMenu();
		menu.performIdentifierAction(R.id.action_submenu, 0);
		assertFalse(menu.findItem(R.id.action_likereq).isChecked());
		assertTrue(menu.findItem(R.id.action_favreq).isChecked());
		// With 402 unliked, the liked list holds only Хоббиты в пути, while the bookmark list now
		// holds both requests.
		assertEquals("Хоббиты в пути", titles(loaded(next(Robolectric.buildActivity(RequestsActivity.class).setup().get(), R.id.action_likedreq), R.id.listView)));
		assertEquals("Хоббиты в пути|Гермиона в библиотеке", titles(loaded(next(Robolectric.buildActivity(RequestsActivity.class).setup().get(), R.id.action_favsreq), R.id.listView)));
		menu.performIdentifierAction(R.id.action_likereq, 0);
		waitFor(() -> "Вы будете получать оповещения о написанных фанфиках".equals(ShadowToast.getTextOfLatestToast()));
		// Liking again subscribes the user once more, and the site's like set regains id 42.
		assertTrue(site.requests.get(402).likes.contains(42));

		Intent c=next(v, R.id.action_commreq);
		assertEquals(ReqCommentsActivity.class.getName(), c.getComponent().getClassName());
		// The comments screen gets the bare request id, not the link, and the title under sttl.
		assertEquals("402", c.getStringExtra("id"));
		assertEquals("Гермиона в библиотеке", c.getStringExtra("sttl"));
	}

	@Test
	public void newRequestIsSavedWithItsFandomGenresAndWarningsAndListed() throws Exception {
		login("Лиса", "fox-pass");
		NewReqActivity n=Robolectric.buildActivity(NewReqActivity.class, next(Robolectric.buildActivity(RequestsActivity.class).setup().get(), R.id.action_newreq)).setup().get();
		// the two-argument form leaves the selection event to the spinner's layout, once, as on a
		// device (Robolectric's one-argument form fires it a second time)
		((Spinner)n.findViewById(R.id.spinner_category)).setSelection(0, false);
		AutoCompleteTextView fandom=n.findViewById(R.id.autoCompleteTextView_fandom);
		// The fandom field shows only once the chosen category's fandoms have loaded; category 0
		// offers two.
		waitFor(() -> fandom.getVisibility()==View.VISIBLE);
		assertEquals(2, fandom.getAdapter().getCount());
		// Блич is stored as fandom 12.
		choose(fandom, "Блич");
		n.findViewById(R.id.button_genres).performClick();
		// Genre items 0 and 2 show as their names on the button and are stored as [2, 1].
		pick(0, 2);
		assertEquals("Ангст, Романтика", ((TextView)n.findViewById(R.id.button_genres)).getText().toString());
		n.findViewById(R.id.button_warns).performClick();
		// Warning item 4 is stored as warning 14.
		pick(4);
		((CheckBox)n.findViewById(R.id.checkBox_rating_pg13)).setChecked(true);
		((TextView)n.findViewById(R.id.editText_title)).setText("Ичиго и лиса");
		((TextView)n.findViewById(R.id.editText_paring)).setText("Ичиго/Рукия");
		((TextView)n.findViewById(R.id.editText_description)).setText("Лиса в Сейрейтее.");
		// The ticked PG-13 box is stored as the rating PG-13, and the pairing field as the
		// request's wishes.
		n.findViewById(R.id.button_save).performClick();
		// The activity finishes itself after a successful save, so finishing marks the site call
		// as done.
		waitFor(n::isFinishing);
		assertEquals("Заявка добавлена", ShadowToast.getTextOfLatestToast());
		Site.Request x=null;
		for (Site.Request r : site.requests.values()) if (r.title.equals("Ичиго и лиса")) x=r;
		assertNotNull(x);
		assertEquals(42, x.author);
		// Category position 0 is stored as group 1.
		assertEquals(1, x.group);
		assertEquals("[12]", x.fandoms.toString());
		assertEquals("[2, 1]", x.genres.toString());
		assertEquals("[14]", x.warnings.toString());
		assertEquals("[PG-13]", x.ratings.toString());
		assertEquals("Ичиго/Рукия", x.wishes);
		// The my extra opens the user's own requests, where the new one lists ahead of Шерлок и
		// лиса.
		RequestsActivity mine=Robolectric.buildActivity(RequestsActivity.class, new Intent().putExtra("my", true)).setup().get();
		ListView m1=mine.findViewById(R.id.tab1);
		waitFor(() -> titles(m1).length()>0);
		assertEquals("Ичиго и лиса|Шерлок и лиса", titles(m1));
	}

	/** Picks a loaded fandom as a tap on its suggestion does: the name in the field, then the click. */
	private void choose(AutoCompleteTextView field, String name) {
		field.setText(name);
		// The listener always gets position 0, so which fandom is chosen rests on the text set
		// just before.
		field.getOnItemClickListener().onItemClick(null, null, 0, 0);
	}

	/** Ticks items of the multi-choice dialog on screen and presses OK. */
	private void pick(int... items) {
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		for (int i : items) shadowOf(d).clickOnItem(i);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waiting for the dialog to close lets its OK handler finish before the caller reads the
		// button text.
		waitFor(() -> !d.isShowing());
	}

	@Test
	public void searchBuildsTheQueryTheSiteFiltersAndResetClearsIt() throws Exception {
		login("Лиса", "fox-pass");
		ReqSearchActivity f=Robolectric.buildActivity(ReqSearchActivity.class).setup().get();
		((Spinner)f.findViewById(R.id.spinner_status)).setSelection(1, false);
		((Spinner)f.findViewById(R.id.spinner_category)).setSelection(2, false);
		// Status position 1 and category position 2 show in the query as status=1 and
		// fandom_group=2.
		waitFor(() -> f.findViewById(R.id.block_fandom).getVisibility()==View.VISIBLE);
		choose(f.findViewById(R.id.autoCompleteTextView_fandom), "Властелин колец");
		// This button picks genres to exclude: item 3 is sent as genres_ignore humor.
		f.findViewById(R.id.button_nogenres).performClick();
		pick(3);
		f.findViewById(R.id.button_warns).performClick();
		pick(4);
		f.findViewById(R.id.button_find).performClick();
		Intent i=shadowOf(f).getNextStartedActivity();
		assertEquals("Результаты поиска", i.getStringExtra("ttl"));
		// Array parameters are sent with URL-encoded brackets, %5B%5D. Rating g is ticked by
		// default, as the reset check below confirms.
		assertTrue(i.getStringExtra("furl"), i.getStringExtra("furl").contains("status=1&fandom_group=2&fandom_id%5B%5D=22&genres_ignore%5B%5D=humor&warnings%5B%5D=14&rating_crazy%5B%5D=g&"));
		assertEquals("Хоббиты в пути", titles(loaded(i, R.id.listView)));
		((CheckBox)f.findViewById(R.id.checkBox_rating_g)).setChecked(false);
		((CheckBox)f.findViewById(R.id.checkBox_rating_pg13)).setChecked(false);
		// With both rating boxes cleared no request matches, and the empty view ends the wait in
		// loaded.
		f.findViewById(R.id.button_find).performClick();
		assertEquals("", titles(loaded(shadowOf(f).getNextStartedActivity(), R.id.listView)));

		shadowOf(f).clickMenuItem(R.id.action_reset);
		waitFor(() -> true); // the spinners take the reset on their next layout
		assertEquals(0, ((Spinner)f.findViewById(R.id.spinner_category)).getSelectedItemPosition());
		// Reset puts both picker buttons back to the str_select label and ticks rating g again.
		assertEquals(f.getString(R.string.str_select), ((TextView)f.findViewById(R.id.button_nogenres)).getText().toString());
		assertEquals(f.getString(R.string.str_select), ((TextView)f.findViewById(R.id.button_warns)).getText().toString());
		assertTrue(((CheckBox)f.findViewById(R.id.checkBox_rating_g)).isChecked());
		((Spinner)f.findViewById(R.id.spinner_status)).setSelection(1, false);
		// Only the status is set again, so the query carries empty category and fandom values and
		// sort 0.
		f.findViewById(R.id.button_find).performClick();
		i=shadowOf(f).getNextStartedActivity();
		assertTrue(i.getStringExtra("furl"), i.getStringExtra("furl").matches(".*status=1&fandom_group=&fandom_id%5B%5D=&rating_crazy%5B%5D=g&.*&sort=0&.*"));
		assertEquals("Гермиона в библиотеке|Хоббиты в пути", titles(loaded(i, R.id.listView)));
		((Spinner)f.findViewById(R.id.spinner_sort)).setSelection(1, false);
		// Sort position 1 lists the same two requests in the opposite order to sort 0.
		f.findViewById(R.id.button_find).performClick();
		assertEquals("Хоббиты в пути|Гермиона в библиотеке", titles(loaded(shadowOf(f).getNextStartedActivity(), R.id.listView)));
	}

	@Test
	public void aCategoryPickedWhileFandomsLoadGetsItsOwnFandoms() throws Exception {
		// Both screens are built before held(), so their first loads run normally and only later
		// category loads queue up.
		ReqSearchActivity f=Robolectric.buildActivity(ReqSearchActivity.class).setup().get();
		NewReqActivity n=Robolectric.buildActivity(NewReqActivity.class).setup().get();
		Spinner fc=f.findViewById(R.id.spinner_category), nc=n.findViewById(R.id.spinner_category);
		fc.setSelection(2, false);
		waitFor(() -> f.findViewById(R.id.block_fandom).getVisibility()==View.VISIBLE);
		choose(f.findViewById(R.id.autoCompleteTextView_fandom), "Властелин колец");
		List<Runnable> jobs=held();
		// Switching the category queues a load, and the fandom picked for category 2 must not
		// carry over into the search.
		fc.setSelection(1, false);
		waitFor(() -> jobs.size()==1);
		f.findViewById(R.id.button_find).performClick();
		String q=shadowOf(f).getNextStartedActivity().getStringExtra("furl");
		// The query sends the new group with an empty fandom id.
		assertTrue(q, q.contains("fandom_group=1&fandom_id%5B%5D=&"));
		fc.setSelection(2, false);
		// Four loads now wait: categories 1 and 2 on the search screen, then 1 and 0 on the
		// new-request screen, in that order.
		waitFor(() -> jobs.size()==2);
		nc.setSelection(1, false);
		waitFor(() -> jobs.size()==3);
		nc.setSelection(0, false);
		waitFor(() -> jobs.size()==4);
		jobs.forEach(Runnable::run);
		waitFor(() -> n.findViewById(R.id.autoCompleteTextView_fandom).getVisibility()==View.VISIBLE);
		// After the queue runs, each field holds the fandoms of its last category: 12 for category
		// 2 on the search screen and 2 for category 0 on the new-request screen.
		assertEquals(12, ((AutoCompleteTextView)f.findViewById(R.id.autoCompleteTextView_fandom)).getAdapter().getCount());
		assertEquals(2, ((AutoCompleteTextView)n.findViewById(R.id.autoCompleteTextView_fandom)).getAdapter().getCount());
	}

	@Test
	public void newRequestChecksEachFieldAndSavesAnOriginalWithoutFandom() throws Exception {
		login("reader", "secret");
		NewReqActivity n=Robolectric.buildActivity(NewReqActivity.class).setup().get();
		// Each missing field yields the str_fieldisempty text, a space and the field's name. The
		// checks follow the order title, fandom, description, genre.
		String empty=n.getString(R.string.str_fieldisempty);
		int count=site.requests.size();
		n.findViewById(R.id.button_save).performClick();
		assertEquals(empty+" Название", ShadowToast.getTextOfLatestToast());
		((TextView)n.findViewById(R.id.editText_title)).setText("Без фандома");
		((Spinner)n.findViewById(R.id.spinner_category)).setSelection(1, false);
		// Category position 1 needs a fandom, so with the field empty the next save reports
		// Фандом.
		waitFor(() -> n.findViewById(R.id.autoCompleteTextView_fandom).getVisibility()==View.VISIBLE);
		n.findViewById(R.id.button_save).performClick();
		assertEquals(empty+" Фандом", ShadowToast.getTextOfLatestToast());
		((Spinner)n.findViewById(R.id.spinner_category)).setSelection(7, false);
		// Position 7 needs no fandom, so the next missing field reported is the description.
		n.findViewById(R.id.button_save).performClick();
		assertEquals(empty+" Описание", ShadowToast.getTextOfLatestToast());
		((TextView)n.findViewById(R.id.editText_description)).setText("Своя история.");
		n.findViewById(R.id.button_save).performClick();
		assertEquals(empty+" Жанр", ShadowToast.getTextOfLatestToast());
		// None of the refused saves reached the site.
		assertEquals(count, site.requests.size());
		n.findViewById(R.id.button_genres).performClick();
		pick(3);
		n.findViewById(R.id.button_save).performClick();
		waitFor(n::isFinishing);
		Site.Request x=null;
		for (Site.Request r : site.requests.values()) if (r.title.equals("Без фандома")) x=r;
		assertEquals(7, x.group);
		assertTrue(x.fandoms.isEmpty());
		assertEquals("[3]", x.genres.toString());
	}

	@Test
	public void likedListShowsLikeCountsPagesAndOpensTheRequest() throws Exception {
		login("Лиса", "fox-pass");
		for (int i=1; i<=20; i++) {
			Site.Request x=new Site.Request();
			x.id=11100+i; x.author=7; x.title="Заявка "+i; x.group=7; x.genres.add(1); x.description="Текст "+i;
			// All 20 are liked by user 42. Together with the two requests this user already liked,
			// they give 22 rows once paging is done.
			x.likes.add(42);
			site.requests.put(x.id, x);
		}
		Intent i=next(Robolectric.buildActivity(RequestsActivity.class).setup().get(), R.id.action_likedreq);
		ReqListActivity a=Robolectric.buildActivity(ReqListActivity.class, i).setup().get();
		assertEquals("Интересные мне заявки", a.getTitle().toString());
		ListView lv=a.findViewById(R.id.listView);
		waitFor(() -> titles(lv).length()>0);
		lv.setSelection(lv.getAdapter().getCount()-1);
		waitFor(() -> titles(lv).split("\\|").length==22);
		// Once the last page is in, the list has no footer left.
		assertEquals(0, lv.getFooterViewsCount());
		assertTrue(titles(lv).endsWith("Заявка 1|Хоббиты в пути|Гермиона в библиотеке"));
		lv.setSelection(0);
		waitFor(() -> lv.getChildCount()>0&&lv.getFirstVisiblePosition()==0);
		// Each seeded request has one like, shown as " +1"; the last row, Гермиона в библиотеке,
		// has 2.
		assertEquals(" +1", text(lv.getChildAt(0), R.id.f_i_rating));
		assertEquals(2, ((FicLi)lv.getAdapter().getItem(21)).rating);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		// The top row is the newest seeded request, id 11120.
		assertEquals("/requests/11120", shadowOf(a).getNextStartedActivity().getStringExtra("furl"));
	}

	@Test
	public void worksForLikedRequestsOpenTheWorkOrTheRequest() throws Exception {
		login("Лиса", "fox-pass");
		Intent i=next(Robolectric.buildActivity(RequestsActivity.class).setup().get(), R.id.action_reqfics);
		ReqFicsActivity a=Robolectric.buildActivity(ReqFicsActivity.class, i).setup().get();
		ListView lv=a.findViewById(R.id.lvFanfics);
		// Each of the two rows is a work written for one of this user's liked requests.
		waitFor(() -> lv.getAdapter()!=null&&lv.getChildCount()==2);
		assertEquals("Фанфики по интересным мне заявкам", a.getTitle().toString());
		View row=lv.getChildAt(0);
		assertEquals("Хоббиты в пути", text(row, R.id.tv_c_tofic));
		assertEquals("Северный ветер", text(row, R.id.tv_c_src));
		// A work not seen before has a date field starting with Новое - until the list has been
		// shown once.
		assertTrue(text(row, R.id.tv_c_date).startsWith("Новое - "));
		assertEquals("Одна глава", text(lv.getChildAt(1), R.id.tv_c_src));
		lv.performItemClick(row, 0, 0);
		Intent fic=shadowOf(a).getNextStartedActivity();
		assertEquals(FicViewer.class.getName(), fic.getComponent().getClassName());
		assertEquals("/readfic/103", fic.getStringExtra("furl"));
		// A long press offers a list whose item 0 opens request 11001, the request the work was
		// written for.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row, 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent req=shadowOf(a).getNextStartedActivity();
		assertEquals(RequestViewer.class.getName(), req.getComponent().getClassName());
		assertEquals("/requests/11001", req.getStringExtra("furl"));
		// seen once, no longer new
		ReqFicsActivity again=Robolectric.buildActivity(ReqFicsActivity.class, i).setup().get();
		// The second instance reuses the same intent, so it loads the same list the first screen
		// has now marked as seen.
		ListView lv2=again.findViewById(R.id.lvFanfics);
		waitFor(() -> lv2.getAdapter()!=null&&lv2.getChildCount()==2);
		assertFalse(text(lv2.getChildAt(0), R.id.tv_c_date).startsWith("Новое"));
	}

	@Test
	public void worksForLikedRequestsIgnoreTheFooterAndALongPressOpensNoWork() throws Exception {
		login("Лиса", "fox-pass");
		// Adding work 103 21 more times makes the list longer than one page, so a footer row
		// appears.
		for (int k=0; k<21; k++) site.requests.get(11001).works.add(103);
		ReqFicsActivity a=Robolectric.buildActivity(ReqFicsActivity.class, new Intent().putExtra("furl", "/home/liked_requests")).setup().get();
		ListView lv=a.findViewById(R.id.lvFanfics);
		waitFor(() -> lv.getAdapter()!=null&&lv.getChildCount()>0);
		assertEquals(1, lv.getFooterViewsCount());
		// A click on the footer position must start nothing; this is checked at the end.
		lv.performItemClick(null, lv.getCount()-1, 0);
		View row=lv.getChildAt(0);
		float x=row.getWidth()/2f, y=row.getTop()+row.getHeight()/2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// The touch is held past the long-press timeout plus 200 ms, so the list's own gesture
		// handling fires the long click before the up event arrives.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()+200));
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The long press only shows its dialog, and neither it nor the footer click started an
		// activity.
		assertEquals(null, shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void commentsShowQuotesAndOpenTheAuthor() throws Exception {
		// No one is logged in here, and comments can still be reached from the request.
		RequestViewer v=Robolectric.buildActivity(RequestViewer.class, new Intent().putExtra("furl", "/requests/401")).setup().get();
		waitFor(() -> ((TextView)v.findViewById(R.id.tvTitle)).length()>0);
		ReqCommentsActivity c=Robolectric.buildActivity(ReqCommentsActivity.class, next(v, R.id.action_commreq)).setup().get();
		// With no session the send button stays hidden.
		assertEquals(View.GONE, c.findViewById(R.id.btnSendComm).getVisibility());
		ListView lv=((PullToRefreshListView)c.findViewById(R.id.lvFicComm)).getRefreshableView();
		waitFor(() -> lv.getAdapter()!=null&&lv.getChildCount()>=3);
		assertEquals(View.GONE, c.findViewById(R.id.tvNoComm).getVisibility());
		View second=lv.getChildAt(2);
		assertEquals("Лиса", text(second, R.id.tv_c_src));
		assertEquals("3 января 2014, 15:30", text(second, R.id.tv_c_date));
		Spanned body=(Spanned)((TextView)second.findViewById(R.id.tv_c_body)).getText();
		// The comment body holds the quoted request text, then the reply on its own line.
		assertEquals("Хочу историю о дружбе с лисой.\nБерусь!\n", body.toString());
		assertEquals(1, body.getSpans(0, 5, BackgroundColorSpan.class).length);
		// Only the quote carries a background span; the reply's characters near the end have none.
		assertEquals(0, body.getSpans(body.length()-3, body.length()-2, BackgroundColorSpan.class).length);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent p=shadowOf(c).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), p.getComponent().getClassName());
		// Item 0 of the comment's list opens the author's profile, passing the author id 15 as
		// aurl.
		assertEquals("15", p.getStringExtra("aurl"));
	}
}
