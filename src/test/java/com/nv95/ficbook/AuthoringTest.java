/*
 * Robolectric tests drive the authoring screens against the site object from SiteTestCase. They
 * cover listing and managing one's works, creating a work, adding and editing parts, beta
 * requests, typo reports and in-text links. Each test logs in, builds an activity and acts on it
 * through the small static helpers. It waits on background results with waitFor and a condition.
 * It then checks both the screen and what the site object now holds. Several helpers advance the
 * main looper, because list layout, spinner selection and long presses happen only when posted
 * work runs.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Layout;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import com.nv95.ficbook.other.FbLinkMovementMethod;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class AuthoringTest extends SiteTestCase {
	/** A spinner tells its listener of a new selection at layout, as on a device, and only then. */
	@Before
	public void realSpinners() {
		// Set before each test, so every activity the test builds runs its spinners under this
		// mode.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
	}

	@After
	public void plainSpinners() {
		// Cleared after each test, so tests in other classes keep Robolectric's default spinner
		// behaviour.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	static AlertDialog dialog() {
		// A ProgressDialog is an AlertDialog, so while one is showing it is what this returns.
		// That is why several tests wait until dialog() is no longer a ProgressDialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void item(int i) {
		// Clicks the zero-based entry i of the list the latest dialog was given with setItems.
		shadowOf(dialog()).clickOnItem(i);
	}

	static void button(int which) {
		dialog().getButton(which).performClick();
		// Idling the main looper lets anything the click handler posted run before the test goes
		// on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Intent next(Activity a) {
		// Each call removes the intent it returns, so every started activity is seen once, and
		// null means nothing more was started.
		return shadowOf(a).getNextStartedActivity();
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static void click(Activity a, int id) {
		a.findViewById(id).performClick();
	}

	static void set(Activity a, int id, String s) {
		((TextView)a.findViewById(id)).setText(s);
	}

	/** Lets time pass on the main looper, so that layout and selection callbacks run. */
	static void settle() {
		// Advances fake time by 100 ms, so posted layout passes run, and spinner selection
		// callbacks with them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> group(ExpandableListView lv, int g) {
		return (Map<String, String>)lv.getExpandableListAdapter().getGroup(g);
	}

	@SuppressWarnings("unchecked")
	static Map<String, String> child(ExpandableListView lv, int g, int c) {
		return (Map<String, String>)lv.getExpandableListAdapter().getChild(g, c);
	}

	static int groups(ExpandableListView lv) {
		// -1 means no adapter is set yet. This lets myWorks wait for a finished first load even
		// when that load gives zero groups.
		return lv.getExpandableListAdapter()==null?-1:lv.getExpandableListAdapter().getGroupCount();
	}

	/** A finger held on a list row until the long press fires. */
	static void longPress(ListView lv, int pos) {
		settle();
		// getChildAt counts only visible rows, so the adapter position is shifted by the first
		// visible position.
		View v=lv.getChildAt(pos-lv.getFirstVisiblePosition());
		// Touches the row's centre in list coordinates, since getLeft and getTop are measured from
		// the list.
		float x=v.getLeft()+v.getWidth()/2f, y=v.getTop()+v.getHeight()/2f;
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// Holding past the long-press timeout, with 200 ms to spare, lets the pending long-press
		// check fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout()+200));
		// The gesture ends with CANCEL rather than UP, so no click follows the long press.
		lv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, x, y, 0));
	}

	/** Taps a part row of an expanded work. */
	static void tapPart(ExpandableListView lv, int g, int c) {
		// Expanding first makes the child rows exist, and settle lays them out before one is
		// looked up.
		lv.expandGroup(g);
		settle();
		// Converts group and child indexes to the flat position that getChildAt and
		// performItemClick use. For example, with group 0 expanded, child (0,0) is at flat
		// position 1, right under its group row.
		int pos=lv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
		lv.performItemClick(lv.getChildAt(pos-lv.getFirstVisiblePosition()), pos, 0);
	}

	/** Picks Наруто of the first category and saves while its characters are on their way. */
	void saveWhileCharactersLoad(Activity a) {
		((Spinner)a.findViewById(R.id.spinner_category)).setSelection(0);
		// The category reaches its listener only at layout, hence settle.
		settle();
		AutoCompleteTextView fandom=a.findViewById(R.id.autoCompleteTextView_fandom);
		waitFor(() -> fandom.getVisibility()==View.VISIBLE);
		// The job list is taken before the fandom is picked. Only its first job is run, so save is
		// pressed with the rest still pending. The expected toast names Размер, the next empty
		// field, and not a fandom or character problem.
		List<Runnable> jobs=held();
		fandom.setText("Наруто");
		// Calls the listener directly with position 0, as picking the first suggestion would.
		fandom.getOnItemClickListener().onItemClick(null, null, 0, 0);
		jobs.remove(0).run();
		click(a, R.id.button_save);
		assertEquals("Не заполнено поле: Размер", ShadowToast.getTextOfLatestToast());
	}

	FicManager myWorks() {
		FicManager a=Robolectric.buildActivity(FicManager.class).setup().get();
		ExpandableListView lv=a.findViewById(R.id.lv_manager);
		waitFor(() -> groups(lv)>=0);
		// Drops the help screen started on the first open, so later next(a) calls see only intents
		// the test causes.
		shadowOf(a).clearNextStartedActivities();
		return a;
	}

	@Test
	public void myWorksShowsTheListsOnceWithHelpAndSearchesAndRefreshes() throws Exception {
		login("Лиса", "fox-pass");
		FicManager a=Robolectric.buildActivity(FicManager.class).setup().get();
		// The first open after login starts help with key 3, and the last line of the test checks
		// that a second open does not.
		Intent help=next(a);
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(3, help.getIntExtra("key", 0));
		HelpActivity h=Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertEquals("Мои работы", text(h, R.id.help_title));
		ExpandableListView lv=a.findViewById(R.id.lv_manager);
		waitFor(() -> groups(lv)==2);
		// A TreeMap sorts the keys, so the string compares the same whatever the map's own order.
		assertEquals("{colls=3, comms=2, ficId=101, ficName=Лисья тропа, likes=1, stats=120}", new java.util.TreeMap<>(group(lv, 0)).toString());
		assertEquals("Дом (черновик)", child(lv, 0, 2).get("partName"));
		settle();
		// With both groups collapsed, visible row 1 is the second work.
		assertEquals("Одна глава", ((TextView)lv.getChildAt(1).findViewById(R.id.textView_title)).getText().toString());

		SearchView search=(SearchView)shadowOf(a).getOptionsMenu().findItem(R.id.action_search).getActionView();
		search.setQuery("одна", false);
		// The query selects the matching group, here the second work at position 1.
		assertEquals(1, lv.getSelectedItemPosition());

		// A like added on the site shows up only after a refresh, taking likes from 1 to 2.
		site.works.get(101).likes.add(15);
		shadowOf(a).clickMenuItem(R.id.action_update);
		waitFor(() -> "2".equals(group(lv, 0).get("likes")));

		// Switching navigation items reloads the list: item 1 has one work for this user and item
		// 2 has none.
		a.getActionBar().setSelectedNavigationItem(1);
		settle();
		waitFor(() -> groups(lv)==1);
		assertEquals("Шерлок и чай", group(lv, 0).get("ficName"));
		assertEquals("1061", child(lv, 0, 0).get("partId"));
		a.getActionBar().setSelectedNavigationItem(2);
		settle();
		waitFor(() -> groups(lv)==0);

		// A fresh FicManager starts no activity, so help is shown only once.
		assertNull(next(Robolectric.buildActivity(FicManager.class).setup().get()));
	}

	@Test
	public void partMenuReadsEditsAndDeletes() throws Exception {
		login("Лиса", "fox-pass");
		FicManager a=myWorks();
		ExpandableListView lv=a.findViewById(R.id.lv_manager);
		tapPart(lv, 0, 0);
		// The part dialog's title joins the work name and the part name.
		assertEquals("Лисья тропа: Начало пути", shadowOf(dialog()).getTitle().toString());
		item(0);
		Intent read=next(a);
		assertEquals(FicViewer.class.getName(), read.getComponent().getClassName());
		assertEquals("/readfic/101/1011", read.getStringExtra("furl"));
		tapPart(lv, 0, 0);
		item(1);
		Intent edit=next(a);
		assertEquals(EditPartActivity.class.getName(), edit.getComponent().getClassName());
		// The three extras are joined so a mismatch shows them all. For one's own work b is false,
		// while another's work gives true, as worksOfOthersCannotGetPartsOrBeDeleted checks.
		assertEquals("101/1011/false", edit.getStringExtra("fid")+"/"+edit.getStringExtra("pid")+"/"+edit.getBooleanExtra("b", true));
		tapPart(lv, 0, 0);
		item(2);
		assertEquals("Удалить часть", shadowOf(dialog()).getTitle().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		// Deleting part 0 leaves two children, and the former second part moves to the top.
		waitFor(() -> lv.getExpandableListAdapter().getChildrenCount(0)==2);
		assertEquals("Выполнено", ShadowToast.getTextOfLatestToast());
		assertEquals("Перекрёсток", child(lv, 0, 0).get("partName"));
		assertEquals(2, site.works.get(101).parts.size());
	}

	@Test
	public void workMenuOpensItsScreensAndDeletes() throws Exception {
		login("Лиса", "fox-pass");
		FicManager a=myWorks();
		ExpandableListView lv=a.findViewById(R.id.lv_manager);
		// Indexes follow the work dialog's items. The nulls mark item 1, which only toasts, and
		// item 4, the collections list checked after the loop. Item 6 deletes.
		String[] screens={FicViewer.class.getName(), null, AddPartActivity.class.getName(), CommentsActivity.class.getName(), null, StatsActivity.class.getName()};
		String[] extras={"/readfic/101", null, null, "https://mobile.ficbook.net/home/myfics/101/comments", null, "https://mobile.ficbook.net/home/myfics/101/stats"};
		for (int i : new int[]{0, 1, 2, 3, 5}) {
			longPress(lv, 0);
			assertEquals("Лисья тропа", shadowOf(dialog()).getTitle().toString());
			item(i);
			Intent in=next(a);
			if (i==1) {
				assertNull(in);
				assertEquals("Пока не реализовано", ShadowToast.getTextOfLatestToast());
				continue;
			}
			assertEquals(screens[i], in.getComponent().getClassName());
			// Item 2 passes the work id under fid instead of a furl.
			assertEquals(i==2?"101":extras[i], in.getStringExtra(i==2?"fid":"furl"));
		}
		longPress(lv, 0);
		item(4);
		// The collections load behind a ProgressDialog, so the items are read once the latest
		// dialog is a different one.
		waitFor(() -> !(dialog() instanceof ProgressDialog));
		assertEquals("Лучшее у Лисы (2)|Приключения (2)|Всё подряд (6)", String.join("|", shadowOf(dialog()).getItems()));
		item(0);
		Intent coll=next(a);
		assertEquals(FanficsActivity.class.getName(), coll.getComponent().getClassName());
		assertEquals("/collections/303 Лучшее у Лисы  Сборник true", coll.getStringExtra("furl")+" "+coll.getStringExtra("ttl")+" "+coll.getStringExtra("sttl")+" "+coll.getBooleanExtra("ic", false));

		// Row 1 is the second work, and deleting it must also take it out of collection 303.
		longPress(lv, 1);
		item(6);
		assertEquals("Удалить фанфик", shadowOf(dialog()).getTitle().toString());
		button(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> groups(lv)==1);
		assertFalse(site.works.containsKey(102));
		assertFalse(site.collections.get(303).works.contains(102));
	}

	@Test
	public void myWorksCommentsItemListsTheWorksComments() throws Exception {
		login("Лиса", "fox-pass");
		FicManager a=myWorks();
		longPress(a.findViewById(R.id.lv_manager), 0);
		item(3);
		CommentsActivity c=Robolectric.buildActivity(CommentsActivity.class, next(a)).setup().get();
		// The test treats llCommU becoming GONE as the end of loading, and then expects no error
		// toast.
		waitFor(() -> c.findViewById(R.id.llCommU).getVisibility()==View.GONE);
		assertNull(ShadowToast.getTextOfLatestToast());
		assertEquals(2, c.list.size());
		assertEquals("reader: Очень атмосферно! Жду продолжения.", c.list.get(0).sender+": "+c.list.get(0).body.trim());
		assertEquals("Бета", c.list.get(1).sender);
	}

	@Test
	public void worksOfOthersCannotGetPartsOrBeDeleted() throws Exception {
		login("Лиса", "fox-pass");
		FicManager a=myWorks();
		ExpandableListView lv=a.findViewById(R.id.lv_manager);
		a.getActionBar().setSelectedNavigationItem(1);
		settle();
		waitFor(() -> groups(lv)==1);
		// Adding a part (2) and deleting the work (6) are refused for another's work with the same
		// message.
		for (int i : new int[]{2, 6}) {
			longPress(lv, 0);
			item(i);
			assertEquals("Недоступно для этой работы", shadowOf(dialog()).getMessage().toString());
		}
		tapPart(lv, 0, 0);
		item(2);
		assertEquals("Недоступно для этой работы", shadowOf(dialog()).getMessage().toString());
		assertNull(next(a));
		// The refused part deletion left the work's single part in place, while editing stays open
		// to the user with b set to true.
		assertEquals(1, site.works.get(106).parts.size());
		tapPart(lv, 0, 0);
		item(1);
		Intent edit=next(a);
		assertEquals("1061 true", edit.getStringExtra("pid")+" "+edit.getBooleanExtra("b", false));
	}

	@Test
	public void newWorkIsCreatedFromTheFormAndOffersItsFirstPart() throws Exception {
		login("Лиса", "fox-pass");
		NewFicActivity a=Robolectric.buildActivity(NewFicActivity.class).setup().get();
		set(a, R.id.editText_title, "Лисий хвост");
		((Spinner)a.findViewById(R.id.spinner_category)).setSelection(0);
		// The category only takes effect at layout, and then its two fandom suggestions come back.
		settle();
		AutoCompleteTextView fandom=a.findViewById(R.id.autoCompleteTextView_fandom);
		waitFor(() -> fandom.getVisibility()==View.VISIBLE);
		assertEquals(2, fandom.getAdapter().getCount());
		fandom.setText("Наруто");
		// setText alone only fills the field. The listener call stands for picking suggestion 0,
		// and after it the character block appears.
		fandom.getOnItemClickListener().onItemClick(null, null, 0, 0);
		waitFor(() -> a.findViewById(R.id.block_pers).getVisibility()==View.VISIBLE);
		click(a, R.id.button_pers);
		item(1);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Саске", text(a, R.id.button_pers));
		click(a, R.id.button_genres);
		item(2);
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Романтика", text(a, R.id.button_genres));
		click(a, R.id.button_warns);
		item(4);
		button(DialogInterface.BUTTON_POSITIVE);
		// Each pair is a button id, kept as a string, and a nickname, since betas and coauthors
		// use the same picker dialog.
		for (String[] who : new String[][]{{"" + R.id.button_betas, "Бета"}, {"" + R.id.button_coauthors, "Ворон"}}) {
			click(a, Integer.parseInt(who[0]));
			AlertDialog d=dialog();
			AutoCompleteTextView nick=d.findViewById(R.id.editText);
			// The first four characters are typed, and the full nick must be the first suggestion.
			nick.setText(who[1].substring(0, 4));
			waitFor(() -> nick.getAdapter()!=null);
			assertEquals(who[1], nick.getAdapter().getItem(0));
			// The beta is added with the keyboard's done action and the coauthor by picking the
			// suggestion, so both ways are covered.
			if (who[1].equals("Бета")) nick.onEditorAction(EditorInfo.IME_ACTION_DONE);
			else {
				// picking the suggestion puts it in the field, then tells the listener
				nick.setText(who[1]);
				nick.getOnItemClickListener().onItemClick(null, null, 0, 0);
			}
			ListView picked=d.findViewById(R.id.listView);
			// Exactly one person must be in the dialog's picked list before confirming.
			waitFor(() -> picked.getAdapter().getCount()==1);
			button(DialogInterface.BUTTON_POSITIVE);
			assertEquals(who[1], text(a, Integer.parseInt(who[0])));
		}
		click(a, R.id.radioButton_translation);
		assertEquals(View.VISIBLE, a.findViewById(R.id.block_transl).getVisibility());
		set(a, R.id.editText_real_author, "Kitsune");
		set(a, R.id.editText_original_link, "https://example.org/fox");
		click(a, R.id.checkBox_size_mini);
		click(a, R.id.checkBox_rating_pg13);
		set(a, R.id.editText_description, "Хвост, который всё помнит.");
		click(a, R.id.button_save);
		// Waits for the success dialog, whose positive button later leads to the first part.
		waitFor(() -> dialog()!=null&&"Фанфик успешно создан!".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		Site.Work w=null;
		// The new work is found by its title, since the site assigns its id.
		for (Site.Work x : site.works.values()) if (x.title.equals("Лисий хвост")) w=x;
		// All fields are joined into one string, so a mismatch shows the whole set at once.
		assertEquals("42 [11] [Саске] [1] [14] PG-13 Мини true", w.author+" "+w.fandoms+" "+w.characters+" "+w.genres+" "+w.warnings+" "+w.rating+" "+w.size+" "+w.translation);
		assertEquals("Хвост, который всё помнит.", w.description);
		String invites=((org.json.JSONObject)site.extra.get("authoring")).getJSONArray("shareRequests").toString();
		// Betas and coauthors are not added to the work directly. Each becomes a share request
		// with its role, for user ids 15 and 23.
		assertTrue(invites, invites.contains("\"work\":"+w.id+",\"to\":15,\"role\":\"beta\"")&&invites.contains("\"work\":"+w.id+",\"to\":23,\"role\":\"coauthor\""));
		button(DialogInterface.BUTTON_POSITIVE);
		Intent add=next(a);
		assertEquals(AddPartActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(String.valueOf(w.id), add.getStringExtra("fid"));
		// The form finishes as it hands off to adding the first part.
		assertTrue(a.isFinishing());
	}

	@Test
	public void newWorkSavedWhileCharactersLoadAsksForTheNextField() throws Exception {
		login("Лиса", "fox-pass");
		NewFicActivity a=Robolectric.buildActivity(NewFicActivity.class).setup().get();
		set(a, R.id.editText_title, "Лисий хвост");
		saveWhileCharactersLoad(a);
	}

	@Test
	public void editWorkLoadsTheWorkAndSavesNothingHalfLoaded() throws Exception {
		login("Лиса", "fox-pass");
		FicEditActivity a=Robolectric.buildActivity(FicEditActivity.class, new Intent().putExtra("fid", "101")).setup().get();
		waitFor(() -> text(a, R.id.editText_title).equals("Лисья тропа"));
		Spinner cat=a.findViewById(R.id.spinner_category);
		cat.setSelection(1);
		settle();
		waitFor(() -> a.findViewById(R.id.autoCompleteTextView_fandom).getVisibility()==View.VISIBLE);
		click(a, R.id.button_save);
		assertEquals("Не заполнено поле: Фандом", ShadowToast.getTextOfLatestToast());
		saveWhileCharactersLoad(a);
		// a category picked while another's list loads: its own list alone
		List<Runnable> jobs=held();
		// The jobs for category 1 and then category 0 run only afterwards, in that order. The
		// fandom list must still be category 0's two entries and not the late category-1 result.
		cat.setSelection(1);
		settle();
		cat.setSelection(0);
		settle();
		jobs.forEach(Runnable::run);
		waitFor(() -> a.findViewById(R.id.autoCompleteTextView_fandom).getVisibility()==View.VISIBLE);
		assertEquals(2, ((AutoCompleteTextView)a.findViewById(R.id.autoCompleteTextView_fandom)).getAdapter().getCount());
	}

	@Test
	public void newWorkNamesEachEmptyFieldAndSendsNothing() throws Exception {
		login("Лиса", "fox-pass");
		NewFicActivity a=Robolectric.buildActivity(NewFicActivity.class).setup().get();
		int works=site.works.size();
		Runnable[] fill={
			() -> {
				set(a, R.id.editText_title, "Без имени");
				click(a, R.id.radioButton_translation);
			},
			() -> set(a, R.id.editText_real_author, "Автор"),
			() -> {
				set(a, R.id.editText_original_link, "https://example.org/x");
				((Spinner)a.findViewById(R.id.spinner_category)).setSelection(1);
				settle();
				waitFor(() -> a.findViewById(R.id.autoCompleteTextView_fandom).getVisibility()==View.VISIBLE);
			},
			() -> {
				((Spinner)a.findViewById(R.id.spinner_category)).setSelection(7);
				settle();
			},
			() -> click(a, R.id.checkBox_size_maxi),
			() -> click(a, R.id.checkBox_rating_g),
			() -> {
				click(a, R.id.button_genres);
				item(0);
				button(DialogInterface.BUTTON_POSITIVE);
			}};
		// Each press of save must name the next empty field, in this order. fill[i] then fills
		// just that field.
		String[] missing={"Название", "Автор", "Ссылка на оригинальный текст", "Фандом", "Размер", "Рейтинг", "Жанр", "Описание"};
		for (int i=0; i<missing.length; i++) {
			click(a, R.id.button_save);
			assertEquals("Не заполнено поле: "+missing[i], ShadowToast.getTextOfLatestToast());
			// After the last press, for the description, nothing is filled.
			if (i<fill.length) fill[i].run();
		}
		// No refused press may have created a work.
		assertEquals(works, site.works.size());
	}

	@Test
	public void addPartLoadsTheWorkTakesFileTextAndInsertsWhereChosen() throws Exception {
		login("Лиса", "fox-pass");
		AddPartActivity a=Robolectric.buildActivity(AddPartActivity.class, new Intent().putExtra("fid", "101")).setup().get();
		Spinner after=a.findViewById(R.id.spinner_insert_after);
		waitFor(() -> after.getAdapter()!=null);
		assertEquals("К фанфику «Лисья тропа»", a.getActionBar().getSubtitle().toString());
		// Four choices are offered, and the last one, after the final part, is selected at first.
		// Choosing 1 puts the new part after the first part.
		assertEquals("4 3 После «Дом»", after.getCount()+" "+after.getSelectedItemPosition()+" "+after.getSelectedItem());
		after.setSelection(1);
		((Spinner)a.findViewById(R.id.spinner_status)).setSelection(1);
		set(a, R.id.editText_title, "Привал");
		set(a, R.id.editText_content, "старый текст");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f=new File(context.getFilesDir(), "part.txt");
		// Both texts are encoded as windows-1251, and the expected field content shows they are
		// read back as the same Russian text.
		Files.write(f.toPath(), "У костра.\nЛиса спит.\n".getBytes("windows-1251"));
		Uri doc=Uri.parse("content://docs/part.txt");
		// The content URI is served from memory. Its single line is loaded and then rejected with
		// the negative button, so the field keeps its earlier text.
		shadowOf(a.getContentResolver()).registerInputStream(doc, new ByteArrayInputStream("Лиса.\n".getBytes("windows-1251")));
		click(a, R.id.button_from_file);
		// Answers the chooser the activity started for a result, handing back the chosen URI.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(doc));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Загружено 1 строк"));
		button(DialogInterface.BUTTON_NEGATIVE);
		click(a, R.id.button_from_file);
		Intent chooser=shadowOf(a).getNextStartedActivityForResult().intent;
		shadowOf(a).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("Загружено 2 строк"));
		// Accepting replaces the field: the earlier text is gone and only the file's two lines
		// remain.
		button(DialogInterface.BUTTON_POSITIVE);
		assertEquals("У костра.\nЛиса спит.\n", text(a, R.id.editText_content));
		click(a, R.id.button_save);
		waitFor(a::isFinishing);
		assertEquals("Часть успешно добавлена!", ShadowToast.getTextOfLatestToast());
		Site.Work w=site.works.get(101);
		assertEquals("Начало пути|Привал|Перекрёсток|Дом", w.parts.stream().map(p -> p.title).reduce((x, y) -> x+"|"+y).get());
		// Status index 1 is stored on the work as закончен.
		assertEquals("У костра.\nЛиса спит.\n закончен", w.parts.get(1).text+" "+w.status);
	}

	@Test
	public void addPartAsksBeforeDroppingTextAndKeepsItWhenTheSiteRefuses() throws Exception {
		login("Лиса", "fox-pass");
		AddPartActivity a=Robolectric.buildActivity(AddPartActivity.class, new Intent().putExtra("fid", "102")).setup().get();
		waitFor(() -> ((Spinner)a.findViewById(R.id.spinner_insert_after)).getAdapter()!=null);
		set(a, R.id.editText_content, "Текст без названия");
		// With no title the site refuses. The toast shows, the work keeps its single part and the
		// screen stays open with its text.
		click(a, R.id.button_save);
		waitFor(() -> ShadowToast.getTextOfLatestToast()!=null);
		assertEquals("Произошла ошибка", ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
		assertEquals(1, site.works.get(102).parts.size());
		click(a, R.id.button_cancel);
		// Cancelling with text asks first: the negative button keeps the screen and the positive
		// one finishes it.
		assertEquals("Текст будет утерян", shadowOf(dialog()).getMessage().toString());
		button(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		click(a, R.id.button_cancel);
		button(DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void editPartFillsTheFormAppendsFileTextAndSaves() throws Exception {
		login("Лиса", "fox-pass");
		Intent in=new Intent().putExtra("fid", "101").putExtra("pid", "1012").putExtra("b", false);
		EditPartActivity a=Robolectric.buildActivity(EditPartActivity.class, in).setup().get();
		// A filled title is the sign the part has loaded.
		waitFor(() -> text(a, R.id.editText_title).length()>0);
		assertEquals("Перекрёсток", text(a, R.id.editText_title));
		assertEquals(site.works.get(101).parts.get(1).text, text(a, R.id.editText_content));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File f=new File(context.getFilesDir(), "more.txt");
		Files.write(f.toPath(), "Лиса ушла в лес.\n".getBytes("windows-1251"));
		click(a, R.id.button_from_file);
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		button(DialogInterface.BUTTON_POSITIVE);
		set(a, R.id.editText_title, "Развилка");
		click(a, R.id.button_save);
		waitFor(a::isFinishing);
		assertEquals("Часть успешно сохранена!", ShadowToast.getTextOfLatestToast());
		Site.Part p=site.works.get(101).parts.get(1);
		assertEquals("Развилка", p.title);
		// Text from the file is added after the existing part text, not in its place.
		assertTrue(p.text, p.text.endsWith("Саске остановился.\n\nЛиса ушла в лес.\n"));
	}

	@Test
	public void betaEditsAPartFromTheBetaList() throws Exception {
		login("Бета", "beta-pass");
		FicManager m=myWorks();
		ExpandableListView lv=m.findViewById(R.id.lv_manager);
		m.getActionBar().setSelectedNavigationItem(2);
		settle();
		waitFor(() -> groups(lv)==1&&"Лисья тропа".equals(group(lv, 0).get("ficName")));
		tapPart(lv, 0, 0);
		item(1);
		EditPartActivity a=Robolectric.buildActivity(EditPartActivity.class, next(m)).setup().get();
		waitFor(() -> text(a, R.id.textView).length()>0);
		assertEquals("Лисья тропа — Начало пути", text(a, R.id.textView));
		// A beta sees the work and part names as a heading and has no title field, so the part's
		// title stays unchanged on the site.
		assertEquals(View.GONE, a.findViewById(R.id.editText_title).getVisibility());
		set(a, R.id.editText_content, text(a, R.id.editText_content).replace("тихий и тёмный", "тихий, тёмный"));
		click(a, R.id.button_save);
		waitFor(a::isFinishing);
		assertTrue(site.works.get(101).parts.get(0).text.startsWith("Лес стоял тихий, тёмный, и только"));
		assertEquals("Начало пути", site.works.get(101).parts.get(0).title);
	}

	@Test
	public void othersCannotOpenAPartOrAddOne() throws Exception {
		login("reader", "secret");
		EditPartActivity e=Robolectric.buildActivity(EditPartActivity.class,
			new Intent().putExtra("fid", "101").putExtra("pid", "1011")).setup().get();
		// A user who is not an author gets an error dialog once loading ends, and dismissing it
		// closes the screen.
		waitFor(() -> dialog()!=null&&!(dialog() instanceof ProgressDialog));
		assertEquals("Произошла ошибка", shadowOf(dialog()).getMessage().toString());
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(e.isFinishing());
		// Opening add-part for someone else's work ends the same way.
		AddPartActivity a=Robolectric.buildActivity(AddPartActivity.class, new Intent().putExtra("fid", "101")).setup().get();
		waitFor(() -> !(dialog() instanceof ProgressDialog)&&dialog().isShowing());
		button(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(a.isFinishing());
	}

	@Test
	public void betaRequestsAreAcceptedDeclinedOrOpened() throws Exception {
		login("Бета", "beta-pass");
		BetaReqActivity a=Robolectric.buildActivity(BetaReqActivity.class).setup().get();
		ListView lv=a.findViewById(R.id.lwComm);
		waitFor(() -> lv.getAdapter()!=null&&lv.getAdapter().getCount()==2);
		settle();
		View row=lv.getChildAt(0);
		assertEquals("Одна глава", ((TextView)row.findViewById(R.id.tv_c_tofic)).getText().toString());
		assertEquals("Лиса приглашает вас бетой", ((TextView)row.findViewById(R.id.tv_c_body)).getText().toString());
		// The request dialog is titled with the part count. Item 0 opens the work, 1 accepts and 2
		// declines, and each answer removes the request from the list.
		shadowOf(lv).performItemClick(0);
		assertEquals("Частей: 1", shadowOf(dialog()).getTitle().toString());
		item(0);
		assertEquals("https://mobile.ficbook.net/readfic/102", next(a).getStringExtra("furl"));
		shadowOf(lv).performItemClick(0);
		item(1);
		waitFor(() -> lv.getAdapter().getCount()==1);
		assertTrue(site.works.get(102).betas.contains(15));
		shadowOf(lv).performItemClick(0);
		item(2);
		waitFor(() -> lv.getAdapter().getCount()==0);
		assertFalse(site.works.get(104).coauthors.contains(15));
	}

	@Test
	public void typoReportsShowOneAtATimeUntilNoneAreLeft() throws Exception {
		login("Лиса", "fox-pass");
		FemcActivity a=Robolectric.buildActivity(FemcActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.block_main).getVisibility()==View.VISIBLE);
		assertEquals("Лисья тропа — Начало пути", text(a, R.id.button_fic));
		CharSequence err=((TextView)a.findViewById(R.id.button_error)).getText();
		assertTrue(err.toString(), err.toString().contains("и только тропа светилась под луной"));
		android.text.Spanned sp=(android.text.Spanned)err;
		Object mark=sp.getSpans(0, sp.length(), android.text.style.BackgroundColorSpan.class)[0];
		assertEquals("светилась", err.subSequence(sp.getSpanStart(mark), sp.getSpanEnd(mark)).toString());
		assertTrue(text(a, R.id.textView_descr).contains("Может, «сияла»?"));
		assertEquals("reader", text(a, R.id.button_who));
		click(a, R.id.button_who);
		assertEquals("https://mobile.ficbook.net/authors/7", next(a).getStringExtra("aurl"));
		click(a, R.id.button_fic);
		assertEquals("https://mobile.ficbook.net/readfic/101/1011", next(a).getStringExtra("furl"));

		set(a, R.id.editText_typo_edit, text(a, R.id.editText_typo_edit).replace("светилась", "сияла"));
		// Saving the corrected fragment writes it into the part and moves on to the next report.
		click(a, R.id.button_do_save);
		waitFor(() -> text(a, R.id.textView_descr).contains("Повтор"));
		assertTrue(site.works.get(101).parts.get(0).text.contains("тропа сияла под луной"));
		((android.widget.ToggleButton)a.findViewById(R.id.toggleButton_turn_off)).setChecked(true);
		// With the toggle on, ignore-all also records the part in typosOff.
		click(a, R.id.button_do_ignore_all);
		waitFor(() -> text(a, R.id.textView_descr).contains("хвостов"));
		assertTrue(((org.json.JSONObject)site.extra.get("authoring")).getJSONArray("typosOff").toString().contains("1011"));
		click(a, R.id.button_do_ignore);
		// Once no reports are left, the screen finishes with a toast. Only the untouched report
		// stays on the site.
		waitFor(a::isFinishing);
		assertEquals("Нет новых сообщений об ошибках", ShadowToast.getTextOfLatestToast());
		String left=site.extra.get("typos").toString();
		assertTrue(left, left.contains("10105")&&!left.contains("10101")&&!left.contains("10104"));
	}
	@Test
	public void typoSaveTheSiteRefusesShowsTheError() throws Exception {
		login("Лиса", "fox-pass");
		FemcActivity a=Robolectric.buildActivity(FemcActivity.class).setup().get();
		waitFor(() -> a.findViewById(R.id.block_main).getVisibility()==View.VISIBLE);
		site.extra.put("typos", new org.json.JSONArray()); // dealt with elsewhere meanwhile
		click(a, R.id.button_do_save);
		waitFor(() -> ShadowToast.getTextOfLatestToast()!=null);
		// A refused save shows the generic error string and keeps the screen open.
		assertEquals(a.getString(R.string.str_errored), ShadowToast.getTextOfLatestToast());
		assertFalse(a.isFinishing());
	}

	/**
	 * A finger tapping a link: the text view holds that one link (Robolectric's plain text layout
	 * gives wrong offsets past the first line, so each link gets the text to itself).
	 */
	static void tap(TextView tv, String href, String label) {
		tv.setText(Html.fromHtml("<a href=\""+href+"\">"+label+"</a>"));
		settle();
		Layout l=tv.getLayout();
		// Aims at the middle of the label on the first line. For example, a 6-letter label is hit
		// at the left edge of character 3.
		float x=l.getPrimaryHorizontal(label.length()/2)+tv.getTotalPaddingLeft(), y=l.getLineBottom(0)/2f+tv.getTotalPaddingTop();
		tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// FbLinkMovementMethod acts only on ACTION_UP, and DOWN goes to the default handling.
		tv.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void inTextLinksOpenTheScreenOfTheirKind() throws Exception {
		login("Лиса", "fox-pass");
		HelpActivity a=Robolectric.buildActivity(HelpActivity.class).setup().get();
		TextView tv=a.findViewById(R.id.help_text);
		// This instance is bound to the activity. Later taps use the shared instance, which takes
		// its context from the tapped view.
		tv.setMovementMethod(new FbLinkMovementMethod(a));
		tap(tv, "/authors/7", "reader");
		Intent profile=next(a);
		ProfileActivity p=Robolectric.buildActivity(ProfileActivity.class, profile).setup().get();
		waitFor(() -> text(p, R.id.tvAuthor).length()>0);
		assertEquals("reader", text(p, R.id.tvAuthor));

		tv.setMovementMethod(FbLinkMovementMethod.getInstance());
		tap(tv, "/ratings/angst", "Ангст");
		// A genre link opens a description dialog, and its positive button lists fics of that
		// genre.
		assertEquals("Ангст", shadowOf(dialog()).getTitle().toString());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("сильные переживания"));
		button(DialogInterface.BUTTON_POSITIVE);
		Intent genre=next(a);
		assertEquals(FanficsActivity.class.getName()+" /genres/angst Фанфики по жанру", genre.getComponent().getClassName()+" "+genre.getStringExtra("furl")+" "+genre.getStringExtra("sttl"));

		// Each row holds the href, the expected screen and the expected furl. Some furls are made
		// absolute and others stay relative.
		String[][] plain={{"/fanfiction/anime_and_manga/naruto", FanficsActivity.class.getName(), "https://mobile.ficbook.net/fanfiction/anime_and_manga/naruto"},
			{"/requests/401", RequestViewer.class.getName(), "/requests/401"}, {"/readfic/103", FicViewer.class.getName(), "/readfic/103"},
			{"/collections/303", FanficsActivity.class.getName(), "https://mobile.ficbook.net/collections/303"}};
		for (String[] link : plain) {
			tap(tv, link[0], "ссылка");
			Intent in=next(a);
			assertEquals(link[1]+" "+link[2], in.getComponent().getClassName()+" "+in.getStringExtra("furl"));
		}
		String[] mine={FicViewer.class.getName()+" https://mobile.ficbook.net/readfic/101", CommentsActivity.class.getName()+" https://mobile.ficbook.net/home/myfics/101/comments",
			StatsActivity.class.getName()+" https://mobile.ficbook.net/home/myfics/101/stats"};
		for (int i=0; i<3; i++) {
			// A link to one's own work offers reading, comments and stats, each as an absolute
			// address.
			tap(tv, "/home/myfics/101/comments", "Лисья тропа");
			assertEquals("Читать|Отзывы|Статистика", String.join("|", shadowOf(dialog()).getItems()));
			item(i);
			Intent in=next(a);
			assertEquals(mine[i], in.getComponent().getClassName()+" "+in.getStringExtra("furl"));
		}
		// An outside address goes to a chooser that wraps a view intent for that exact address.
		tap(tv, "https://example.org/page", "Внешняя");
		Intent chooser=next(a);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("https://example.org/page", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());
	}
}
