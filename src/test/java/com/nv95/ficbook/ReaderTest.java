/*
 * Robolectric tests of the work reader, FicViewer, and of the FicHeader parsing and FicListAdapter
 * rows used by work lists, all run against the fake site that SiteTestCase provides. Each reader
 * test logs in or stays a guest, opens a work through open, then acts through views, the options
 * menu, dialogs and action modes. It checks both the screen and the site's stored state: likes,
 * collections, complaints and typo notes. Loading happens asynchronously, so every check that
 * depends on it polls through waitFor.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends SiteTestCase {
	/** Opens the reader as the work lists do, with the work's relative link, and waits for the text. */
	ActivityController<FicViewer> open(String furl) {
		// setup() takes the activity through create, start and resume. The controller is returned
		// rather than the activity so a test can recreate it as a rotation does.
		ActivityController<FicViewer> c=Robolectric.buildActivity(FicViewer.class, new Intent().putExtra("furl", furl)).setup();
		// The content view stays empty until a part has loaded, so any text in it marks the end of
		// loading.
		waitFor(() -> text(c.get(), R.id.textView_content).length()>0);
		return c;
	}

	static String text(android.app.Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Resetting after the match makes a later call with the same text wait for a fresh toast
		// instead of passing on this one.
		ShadowToast.reset();
	}

	Menu menu(FicViewer a) {
		// Read from the activity's shadow, so the checks see the item visibility and checked state
		// the activity last set.
		return shadowOf(a).getOptionsMenu();
	}

	String clip() {
		return ((ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString();
	}

	@Test
	public void aWorkThatFailsToLoadSaysSo() {
		// There is no wait for content here: the site has no work 999, so nothing loads and only
		// the e_io toast is expected.
		Robolectric.buildActivity(FicViewer.class, new Intent().putExtra("furl", "/readfic/999")).setup();
		toast(context.getString(R.string.e_io));
	}

	@Test
	public void readsAWorkPartByPartAndReopensAtTheBookmarkedPart() throws Exception {
		login("reader", "secret");
		FicViewer a=open("/readfic/101").get();
		assertEquals("Лисья тропа", a.getTitle().toString());
		assertTrue(text(a, R.id.textView_header1).contains("Автор: Лиса"));
		assertTrue(text(a, R.id.textView_header2).contains("Лиса ведёт героев через лес."));
		assertEquals("+1", text(a, R.id.textView_mark));
		assertTrue(text(a, R.id.textView_content).contains("Лес стоял тихий и тёмный"));
		// Work 101 has three parts, one navigation item each. Indexes run 0 to 2, and index 2 is
		// used in the next test.
		assertEquals(3, a.getActionBar().getNavigationItemCount());
		// Moving to the next part is what gets bookmarked; reopening the same work must land on
		// that part, index 1, without any choice by the user.
		a.findViewById(R.id.button_nextpart).performClick();
		waitFor(() -> text(a, R.id.textView_content).contains("На перекрёстке"));
		a.finish();
		FicViewer b=open("/readfic/101").get();
		waitFor(() -> text(b, R.id.textView_content).contains("На перекрёстке"));
		assertEquals(1, b.getActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void partChosenAfterRotationIsBookmarked() throws Exception {
		login("reader", "secret");
		ActivityController<FicViewer> c=open("/readfic/101");
		// The part is chosen on the rebuilt instance, so the bookmark must be written by the
		// activity created after rotation.
		c.recreate();
		FicViewer a=c.get();
		a.getActionBar().setSelectedNavigationItem(2);
		waitFor(() -> text(a, R.id.textView_content).contains("К утру тропа"));
		a.finish();
		FicViewer b=open("/readfic/101").get();
		// The reopened reader reports the bookmarked index only once loading is done, so this
		// polls rather than asserts.
		waitFor(() -> b.getActionBar().getSelectedNavigationIndex()==2);
	}

	@Test
	public void copiesTheHeaderLikesAndAddsToACollection() throws Exception {
		login("Лиса", "fox-pass");
		FicViewer a=open("/readfic/103").get();
		// A long press on the first header offers a list whose item 0 copies the header; the toast
		// and clipboard text are checked next.
		a.findViewById(R.id.textView_header1).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		toast("Шапка скопирована в буфер обмена");
		assertTrue(clip().startsWith("Северный ветер\n"));
		// The copied header starts with the title line, includes the author and the mark, and ends
		// with the work's link on the mobile host.
		assertTrue(clip().contains("Автор: reader")&&clip().contains("+2")&&clip().endsWith("https://mobile.ficbook.net/readfic/103"));

		// This user already likes work 103, so the item starts checked. Each click flips both the
		// site's like set, which holds user id 42, and the checked state.
		assertTrue(menu(a).findItem(R.id.action_likefic).isChecked());
		shadowOf(a).clickMenuItem(R.id.action_likefic);
		toast("Оценка отменена");
		assertFalse(site.works.get(103).likes.contains(42));
		assertFalse(menu(a).findItem(R.id.action_likefic).isChecked());
		shadowOf(a).clickMenuItem(R.id.action_likefic);
		toast("Вам понравилась эта работа");
		assertTrue(site.works.get(103).likes.contains(42));
		assertTrue(menu(a).findItem(R.id.action_likefic).isChecked());

		shadowOf(a).clickMenuItem(R.id.action_addtocol);
		// A progress dialog shows while the collections load. The list dialog replaces it, so the
		// wait ends when the latest dialog is no longer a ProgressDialog.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, d.getListView().getAdapter().getCount());
		shadowOf(d).clickOnItem(1);
		toast("Добавлено в сборник");
		// Collection 302 already held work 104, so adding work 103 appends it, giving [104, 103].
		assertEquals(Arrays.asList(104, 103), site.collections.get(302).works);
	}

	@Test
	public void complainsAndSendsAPublicBetaNoteOrCopiesTheSelection() throws Exception {
		login("reader", "secret");
		FicViewer a=open("/readfic/101").get();
		// The same complaint is sent twice. The second answer is the site's duplicate message, and
		// only one complaint is stored.
		for (String answer : new String[]{"Жалоба отправлена", "Такая жалоба уже была отправлена другим пользователем и находится в рассмотрении."}) {
			shadowOf(a).clickMenuItem(R.id.action_complain);
			AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
			// List item 1 is the reason the site stores as code 4, as the assertion below checks.
			shadowOf(d).clickOnItem(1);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast(answer);
		}
		JSONArray complaints=((JSONObject)site.extra.get("reader")).getJSONArray("complaints");
		assertEquals(1, complaints.length());
		assertEquals(4, complaints.getJSONObject(0).getInt("reason"));

		TextView content=a.findViewById(R.id.textView_content);
		// action_selecton makes the content selectable, so a range can be set on its Spannable
		// text.
		menu(a).performIdentifierAction(R.id.action_selecton, 0);
		int st=content.getText().toString().indexOf("тропа");
		// Five characters from the index of тропа cover exactly that word. The custom selection
		// callback's copy item then puts only the selection on the clipboard.
		Selection.setSelection((Spannable)content.getText(), st, st+5);
		content.startActionMode(content.getCustomSelectionActionModeCallback()).getMenu().performIdentifierAction(android.R.id.copy, 0);
		toast("Текст скопирован в буфер обмена");
		assertEquals("тропа", clip());
		Selection.setSelection((Spannable)content.getText(), st, st+5);
		ActionMode mode=content.startActionMode(content.getCustomSelectionActionModeCallback());
		mode.getMenu().performIdentifierAction(R.id.action_public_beta, 0);
		AlertDialog pb=ShadowAlertDialog.getLatestAlertDialog();
		// The public-beta dialog quotes the selection inside its surrounding sentence, which is
		// also what the note's context field carries.
		assertTrue(((TextView)pb.findViewById(R.id.textView)).getText().toString().contains("только тропа светилась"));
		((TextView)pb.findViewById(R.id.editText)).setText("Может, «тропинка»?");
		pb.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		toast("Сообщение об ошибке отправлено автору");
		JSONArray typos=(JSONArray)site.extra.get("typos");
		// The newest typo note is the last in the array.
		JSONObject note=typos.getJSONObject(typos.length()-1);
		assertEquals(101, note.getInt("work"));
		assertEquals("тропа", note.getString("selected_text"));
		assertEquals("Может, «тропинка»?", note.getString("comment"));
		// The sent context marks the selected word with a selection_1 span inside its sentence.
		assertTrue(note.getString("context").contains("только <span class=\"selection_1\">тропа</span> светилась"));
	}

	@Test
	public void sharesOpensExternallyAndAppliesTheReadingSettings() throws Exception {
		// The preferences are written before the reader opens: full-screen mode on, text size 22
		// and font choice 1.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("fullscreenmode", true)
			.putString("textsize", "22").putString("rfont", "1").commit();
		FicViewer a=open("/readfic/101").get();
		TextView content=a.findViewById(R.id.textView_content);
		// getTextSize is in pixels, so 22 sp is 22 times scaledDensity; at a density of 2.0 that
		// gives 44 px. The delta allows for float rounding.
		assertEquals(22*a.getResources().getDisplayMetrics().scaledDensity, content.getTextSize(), 0.01);
		assertNotEquals(Typeface.DEFAULT, content.getTypeface());
		assertTrue((content.getSystemUiVisibility()&View.SYSTEM_UI_FLAG_FULLSCREEN)!=0);
		String tab=a.getString(R.string.str_tab);
		String[] paragraphs=content.getText().toString().trim().split("\n");
		assertEquals(2, paragraphs.length);
		// The first part of work 101 has two paragraphs, and each must begin with the str_tab
		// indent.
		for (String p : paragraphs) assertTrue(p, p.startsWith(tab));

		shadowOf(a).clickMenuItem(R.id.action_sharefic);
		// Share and open-external each start a chooser, so the intent under test is the chooser's
		// EXTRA_INTENT.
		Intent send=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared link names the current part, 1011, on the desktop host, while open-external
		// uses the work link on the mobile host.
		assertEquals("https://ficbook.net/readfic/101/1011", send.getStringExtra(Intent.EXTRA_TEXT));
		shadowOf(a).clickMenuItem(R.id.action_openexternal);
		Intent view=shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("https://mobile.ficbook.net/readfic/101", view.getDataString());
		menu(a).performIdentifierAction(R.id.action_selecton, 0);
		assertTrue(content.isTextSelectable());
		// The same item toggles selection, so a second tap turns it off again.
		menu(a).performIdentifierAction(R.id.action_selecton, 0);
		assertFalse(content.isTextSelectable());
	}

	@Test
	public void guestOwnerAndAuthorWithoutCollectionsGetTheirMenus() throws Exception {
		new FbSession(context).loginGuest();
		FicViewer g=open("/readfic/102").get();
		// A guest session hides the like, add-to-collection and edit items.
		assertFalse(menu(g).findItem(R.id.action_likefic).isVisible());
		assertFalse(menu(g).findItem(R.id.action_addtocol).isVisible());
		assertFalse(menu(g).findItem(R.id.action_edit).isVisible());

		login("Лиса", "fox-pass");
		FicViewer owner=open("/readfic/102").get();
		// This user owns work 102, so edit is visible. It opens EditPartActivity with the work id
		// and the current part id 1021, both as strings.
		assertTrue(menu(owner).findItem(R.id.action_edit).isVisible());
		shadowOf(owner).clickMenuItem(R.id.action_edit);
		Intent edit=shadowOf(owner).getNextStartedActivity();
		assertEquals(EditPartActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals("102", edit.getStringExtra("fid"));
		assertEquals("1021", edit.getStringExtra("pid"));

		login("Ворон", "raven-pass");
		FicViewer raven=open("/readfic/103").get();
		// This user owns neither the work nor any collection, so there is no edit item, and adding
		// to a collection ends with the no-collections toast.
		assertFalse(menu(raven).findItem(R.id.action_edit).isVisible());
		shadowOf(raven).clickMenuItem(R.id.action_addtocol);
		toast("Не найдено ни одного сборника");
	}

	@Test
	public void listHeadersKeepEveryCharacterAndRowsShowTheirFieldsAgain() {
		// parse drops the tags and turns the newline into a space. It colours the author link, so
		// the span ends at 4, the length of Лиса.
		Spanned h=new FicHeader("<a href=\"/authors/42\">Лиса</a> PG-13\n<i>Ангст</i> и хвост").parse();
		assertEquals("Лиса PG-13 Ангст и хвост", h.toString());
		assertEquals(4, h.getSpanEnd(h.getSpans(0, h.length(), ForegroundColorSpan.class)[0]));
		// parseEx turns the source newline into a space and the <br> into a newline, which gives
		// the space before the line break.
		assertEquals("Заявка текст \nхвост", new FicHeader("<b>Заявка</b> текст\n<br>хвост").parseEx().toString());

		ArrayList<FicLi> rows=new ArrayList<>();
		// A row whose link is > carries no rating, and its view hides the rating field.
		rows.add(new FicLi("    Показать ещё...", ">", 0, null, false, false, false));
		rows.add(new FicLi("Лисья тропа", "/readfic/101", 5, new SpannedString("Лиса"), false, false, false));
		FicListAdapter ad=new FicListAdapter(context, rows);
		FrameLayout parent=new FrameLayout(context);
		View v=ad.getView(0, null, parent);
		assertEquals(View.GONE, v.findViewById(R.id.f_i_rating).getVisibility());
		// Passing the first row's view back as convertView must reuse it. The reused view must
		// then show again the fields the load-more row hid.
		assertEquals(v, ad.getView(1, v, parent));
		assertEquals(View.VISIBLE, v.findViewById(R.id.f_i_rating).getVisibility());
		assertEquals(View.VISIBLE, v.findViewById(R.id.f_i_descrypt).getVisibility());
		// The rating text is a space, a plus sign and the count, so 5 becomes " +5".
		assertEquals(" +5", ((TextView)v.findViewById(R.id.f_i_rating)).getText().toString());
	}
}
