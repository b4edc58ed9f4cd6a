/*
 * Robolectric tests of saving works for offline reading, driven through the screens a user would
 * touch. Each test captures the service intent a screen starts, runs SyncService with it through
 * save, and checks the files under the external "fanfics" directory and the rows from
 * SyncService.getCursor. The saved list, the offline reader and the offline edit screen are then
 * driven over those files, so save has to finish before any of them starts. The context, login and
 * waitFor are inherited, and the helpers below only combine them with Robolectric shadows.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class SavedTest extends SiteTestCase {
	/** Runs the service with the intent a screen started and waits for its final notification. */
	String save(Intent service) {
		NotificationManager nm=(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clears a notification 1 left by an earlier save in the same test; otherwise the wait
		// below could match the old finished notification and return its text.
		nm.cancelAll();
		// Flags 0 and start id 1, as a single delivery of the screen's intent.
		Robolectric.buildService(SyncService.class, service).create().startCommand(0, 1);
		// Only the download-done icon ends the wait, so a notification with id 1 that carries any
		// other icon keeps it waiting.
		waitFor(() -> shadowOf(nm).getNotification(1)!=null&&shadowOf(nm).getNotification(1).icon==android.R.drawable.stat_sys_download_done);
		// The finished text counts saved works, e.g. "Сохранено фанфиков: 1" for one id.
		return shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	File dir() {
		// A saved work is checked here as "<id>.htm" plus a folder "<id>" that holds its parts.
		return context.getExternalFilesDir("fanfics");
	}

	<T extends Activity> T start(Class<T> c, Intent i) {
		// setClass makes both bare intents and intents taken from getNextStartedActivity open c;
		// setup runs the lifecycle through resume.
		return Robolectric.buildActivity(c, i.setClass(context, c)).setup().get();
	}

	/** Checks rows of a multi-select list and picks an item of the action mode it starts. */
	void multiSelect(ListView list, int item, int... rows) {
		// Checking a row starts the list's action mode, whose menu is read from a hidden ListView
		// field by reflection.
		for (int r : rows) list.setItemChecked(r, true);
		((ActionMode)ReflectionHelpers.getField(list, "mChoiceActionMode")).getMenu().performIdentifierAction(item, 0);
	}

	/** Builds the options menu as the action bar does and picks an item of it. */
	void pick(Activity a, int id) {
		Menu m=new RoboMenu(a);
		a.onCreateOptionsMenu(m);
		// The assertion fails if the activity does not handle the item.
		assertTrue(a.onOptionsItemSelected(m.findItem(id)));
	}

	void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		// Reset so that a later call cannot match this same toast again.
		ShadowToast.reset();
	}

	@Test
	public void readerMenuSavesTheWorkAndEveryPart() throws Exception {
		login("reader", "secret");
		FicViewer v=start(FicViewer.class, new Intent().putExtra("furl", "/readfic/101"));
		// Waits for loaded text so that the work is on screen before the save item is picked.
		waitFor(() -> ((TextView)v.findViewById(R.id.textView_content)).length()>0);
		shadowOf(v).clickMenuItem(R.id.action_savefic);
		Intent service=shadowOf(v).getNextStartedService();
		// The service receives bare work ids; "101" comes from the furl "/readfic/101".
		assertArrayEquals(new String[]{"101"}, service.getStringArrayExtra("content"));
		assertEquals("Сохранено фанфиков: 1", save(service));
		assertTrue(new File(dir(), "101.htm").exists());
		String[] parts=new File(dir(), "101").list();
		Arrays.sort(parts);
		// Each part file joins the work id and the part number, e.g. 101 and part 1 give
		// "1011.htm".
		assertArrayEquals(new String[]{"1011.htm", "1012.htm", "1013.htm"}, parts);
		Cursor row=SyncService.getCursor(context);
		// Columns 1 to 3 hold title, description and part count; the count of 3 matches the three
		// part files.
		assertTrue(row.moveToFirst());
		assertEquals("Лисья тропа", row.getString(1));
		assertEquals("Лиса ведёт героев через лес.", row.getString(2));
		assertEquals(3, row.getInt(3));
		row.close();
	}

	@Test
	public void workListAndMyCollectionSaveTheSelectedWorks() throws Exception {
		login("Лиса", "fox-pass");
		FanficsActivity list=start(FanficsActivity.class, new Intent().putExtra("furl", "/collections/304").putExtra("ic", true).putExtra("ttl", "Приключения"));
		ListView lv=list.findViewById(R.id.lvFanfics);
		waitFor(() -> lv.getAdapter()!=null&&lv.getAdapter().getCount()>=2);
		// Rows 0 and 1 are saved in list order, giving ids 101 and 105.
		multiSelect(lv, R.id.action_save, 0, 1);
		assertArrayEquals(new String[]{"101", "105"}, shadowOf(list).getNextStartedService().getStringArrayExtra("content"));

		CollFicsActivity mine=start(CollFicsActivity.class, new Intent().putExtra("furl", "/collections/301?sort=author")
			.putExtra("collid", "301").putExtra("ttl", "Любимое").putExtra("sttl", "Мой сборник"));
		ListView ml=mine.findViewById(R.id.lvFanfics);
		waitFor(() -> ml.getAdapter()!=null&&ml.getAdapter().getCount()>=2);
		multiSelect(ml, R.id.action_save, 0, 1);
		Intent service=shadowOf(mine).getNextStartedService();
		assertArrayEquals(new String[]{"103", "106"}, service.getStringArrayExtra("content"));
		assertEquals("Сохранено фанфиков: 2", save(service));
		// Work 103 saves two part files in its folder.
		assertEquals(2, new File(dir(), "103").list().length);
		assertTrue(new File(dir(), "106.htm").exists());
	}

	@Test
	public void savedListOpensAWorkOfflineAndDeletesIt() throws Exception {
		// Saves directly through the service, with no screen starting it.
		save(new Intent(context, SyncService.class).putExtra("content", new String[]{"101", "102"}));
		SavedActivity s=start(SavedActivity.class, new Intent());
		ListView lv=s.findViewById(R.id.lwSvd);
		waitFor(() -> lv.getAdapter()!=null);
		assertEquals(2, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		Intent open=shadowOf(s).getNextStartedActivity();
		// The reader receives a path relative to the fanfics directory, not a furl.
		assertEquals("101.htm", open.getStringExtra("fpath"));

		FicViewer v=start(FicViewer.class, open);
		TextView content=v.findViewById(R.id.textView_content);
		waitFor(() -> content.getText().toString().contains("Лес стоял"));
		assertEquals("Лисья тропа", v.getTitle().toString());
		// One navigation item per saved part.
		assertEquals(3, v.getActionBar().getNavigationItemCount());
		v.findViewById(R.id.button_nextpart).performClick();
		waitFor(() -> content.getText().toString().contains("На перекрёстке"));
		// Comments need the site, so the item stays hidden offline.
		assertFalse(shadowOf(v).getOptionsMenu().findItem(R.id.action_showcomm).isVisible());
		shadowOf(v).clickMenuItem(R.id.action_sharefic);
		// Share starts a chooser that wraps the send intent, and its stream must point at an
		// existing file.
		Uri stream=((Intent)shadowOf(v).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
		assertTrue(new File(stream.getPath()).isFile());

		multiSelect(lv, R.id.action_delete, 0);
		toast("Фанфики удалёны");
		waitFor(() -> lv.getAdapter().getCount()==1);
		// Deleting removes both the work file and its parts folder, while the unselected 102
		// stays.
		assertFalse(new File(dir(), "101.htm").exists()||new File(dir(), "101").exists());
		assertTrue(new File(dir(), "102.htm").exists());
	}

	@Test
	public void offlineModeShowsTheAppTitleSettingsAndChangelog() {
		SavedActivity s=start(SavedActivity.class, new Intent().putExtra("ofl", true).putExtra("sc", true));
		assertEquals(s.getString(R.string.changelog), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertEquals(s.getString(R.string.app_name), s.getTitle().toString());
		assertEquals("Сохранённые", s.getActionBar().getSubtitle().toString());
		// Nothing was saved in this test, so the empty-list view shows.
		waitFor(() -> s.findViewById(R.id.tvEmpt).getVisibility()==View.VISIBLE);
		pick(s, R.id.action_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(s).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editItemOpensOfflineEditWhichRenames() throws Exception {
		save(new Intent(context, SyncService.class).putExtra("content", new String[]{"102"}));
		SavedActivity s=start(SavedActivity.class, new Intent());
		pick(s, R.id.action_edit);
		OfflineEditActivity e=start(OfflineEditActivity.class, shadowOf(s).getNextStartedActivity());
		ListView lv=e.findViewById(R.id.lvOffEdit);
		waitFor(() -> lv.getAdapter()!=null&&lv.getAdapter().getCount()==1);
		// A blank name is tried first: trimmed to empty, it is refused; the second name is
		// accepted.
		for (String name : new String[]{" ", "Одна глава (в дорогу)"}) {
			lv.performItemClick(null, 0, 0);
			// The first entry of the item's dialog opens the rename dialog.
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			AlertDialog rename=ShadowAlertDialog.getLatestAlertDialog();
			((EditText)shadowOf(rename).getView()).setText(name);
			rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			toast(name.trim().isEmpty()?"Название не может быть пустым":"Название изменено");
		}
		SavedActivity again=start(SavedActivity.class, new Intent());
		ListView saved=again.findViewById(R.id.lwSvd);
		waitFor(() -> saved.getAdapter()!=null);
		// A fresh list reads the new title back from what the rename stored.
		assertEquals("Одна глава (в дорогу)", ((FicLi)saved.getAdapter().getItem(0)).title);
	}
}
