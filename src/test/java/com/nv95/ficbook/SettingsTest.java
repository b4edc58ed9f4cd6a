/*
 * Robolectric tests of the settings screen and the flows tied to it: first start and changelog,
 * PIN, logout, notifications, moderation and cache. The helpers act as a finger would: click finds
 * an entry's row in the screen's list adapter and taps it, choose and type then work the dialog
 * that tap opened, and ok presses its positive button. Each step idles the main looper so that
 * posted work and dialog callbacks have run before the next assertion. started drains the
 * application's queue of started activities, so each call uses up intents and a later call sees
 * only newer ones.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.ficbook.fragments.SmallProfileFragment;
import com.nv95.ficbook.other.FbLinkMovementMethod;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends SiteTestCase {
	SettingsActivity open() {
		// A fresh screen with no intent extras, resumed.
		return Robolectric.buildActivity(SettingsActivity.class).setup().get();
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Taps the entry's row in the settings list, as a finger would. */
	Preference click(SettingsActivity a, String key) {
		// Idling first lets the list be filled before its adapter is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv=a.getListView();
		ListAdapter ad=lv.getAdapter();
		for (int i=0; i<ad.getCount(); i++) {
			Object o=ad.getItem(i);
			if (o instanceof Preference&&key.equals(((Preference)o).getKey())) {
				// The row is tapped with no view, using position i and the adapter's id for it.
				lv.performItemClick(null, i, ad.getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return (Preference)o;
			}
		}
		// Fails for a key that has no visible row, not only for a misspelt one.
		throw new AssertionError("no entry "+key);
	}

	/** The next screen started of this class, passing over others (e.g. the help overlay). */
	Intent started(Class<?> c) {
		Intent i;
		// Intents for other classes and implicit intents without a component are discarded along
		// the way.
		while ((i=shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity())!=null) {
			if (i.getComponent()!=null&&i.getComponent().getClassName().equals(c.getName())) return i;
		}
		throw new AssertionError("not started: "+c.getSimpleName());
	}

	void ok() {
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	AlertDialog dialog() {
		// The latest dialog of any kind is cast, so ok and choose must follow a tap that opened an
		// AlertDialog.
		return (AlertDialog)ShadowDialog.getLatestDialog();
	}

	/** Picks a list entry's item by its position. */
	void choose(SettingsActivity a, String key, int item) {
		click(a, key);
		// The position indexes the entry's list, e.g. rfont item 1 stores "1" and shows "Book
		// Antiqua".
		shadowOf(dialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types a value into a text entry and presses OK. */
	void type(SettingsActivity a, String key, String value) {
		((EditTextPreference)click(a, key)).getEditText().setText(value);
		// Setting the text alone stores nothing; only the OK press saves it.
		ok();
	}

	@Test
	public void infoEntriesShowVersionAboutAndLicence() throws Exception {
		SettingsActivity a=open();
		Preference about=click(a, "about");
		assertTrue(about.getSummary().toString().matches("Версия .+"));
		TextView msg=(TextView)dialog().findViewById(android.R.id.message);
		assertTrue(msg.getText().toString().contains("неофициальный клиент"));
		assertTrue(msg.getMovementMethod() instanceof FbLinkMovementMethod);
		Spanned text=(Spanned)msg.getText();
		// The about text links to a relative author path, which the app's own movement method
		// handles.
		assertEquals("/authors/100000", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
		click(a, "license");
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Лицензия"));
	}

	@Test
	public void guestFirstStartShowsChangelogAndSettingsWantALogin() {
		new FbSession(context).loginGuest();
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent find=started(FindActivity.class);
		// The first start asks FindActivity to show the changelog.
		assertTrue(find.getBooleanExtra("sc", false));
		Activity f=Robolectric.buildActivity(FindActivity.class, find).setup().get();
		assertEquals("Список изменений", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Версия"));
		// the changelog shows once per version
		init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// A second start with the same version no longer asks for it.
		assertFalse(started(FindActivity.class).getBooleanExtra("sc", false));
		shadowOf(f).clickMenuItem(R.id.action_settings);
		SettingsActivity a=Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
		Preference dev=a.findPreference("writedev");
		assertFalse(dev.isEnabled());
		assertEquals("Необходима авторизация", dev.getSummary());
		// Cleared so that the null check below proves the disabled entry started nothing.
		shadowOf(a).clearNextStartedActivities();
		click(a, "writedev");
		assertNull(shadowOf(a).getNextStartedActivity());
		assertFalse(a.findPreference("moderation").isEnabled());
		assertEquals("Гость", a.findPreference("exitacc").getSummary());
	}

	@Test
	public void readerListAndDisplayEntriesStoreAndShowTheirValues() {
		SettingsActivity a=open();
		choose(a, "rfont", 1);
		assertEquals("1", prefs().getString("rfont", ""));
		assertEquals("Book Antiqua", a.findPreference("rfont").getSummary());
		// Stored as text, and the summary repeats the typed value.
		type(a, "textsize", "18");
		assertEquals("18", prefs().getString("textsize", ""));
		assertEquals("18", a.findPreference("textsize").getSummary());
		choose(a, "fsort", 2);
		assertEquals("comments", prefs().getString("fsort", ""));
		assertEquals("По количеству отзывов", a.findPreference("fsort").getSummary());
		choose(a, "collsort", 1);
		assertEquals("title", prefs().getString("collsort", ""));
		assertEquals("По названию", a.findPreference("collsort").getSummary());
		type(a, "tnpsize", "35");
		// The size shows with a percent sign and asks for a restart.
		assertEquals("35%", a.findPreference("tnpsize").getSummary());
		assertEquals(a.getString(R.string.tip_needrestart), ShadowToast.getTextOfLatestToast());
		for (String key : new String[]{"fullscreenmode", "supperpadding", "avashow", "cards", "hlu", "nto", "newsearch"}) {
			boolean was=((CheckBoxPreference)a.findPreference(key)).isChecked();
			click(a, key);
			// The stored value defaults to the old state, so a key that was never written fails as
			// well as one left unflipped.
			assertEquals(key, !was, prefs().getBoolean(key, was));
		}
		// a new screen shows the stored values
		a=open();
		assertEquals("Book Antiqua", a.findPreference("rfont").getSummary());
		assertEquals("По количеству отзывов", a.findPreference("fsort").getSummary());
		assertEquals("35%", a.findPreference("tnpsize").getSummary());
	}

	@Test
	public void notificationsSwitchBroadcastsAndEnablesItsEntries() {
		// a closed settings screen no longer broadcasts
		org.robolectric.android.controller.ActivityController<SettingsActivity> closed=Robolectric.buildActivity(SettingsActivity.class).setup().destroy();
		SettingsActivity a=open();
		// The interval stays disabled while notifications are off.
		assertFalse(a.findPreference("n_interval").isEnabled());
		assertEquals("Нет", a.findPreference("notifysnd").getSummary());
		System.gc(); // the screen's change listener must outlive a collection
		click(a, "notifyon");
		assertTrue(prefs().getBoolean("notifyon", false));
		// Turning on sends exactly one broadcast.
		assertEquals(1, count("com.nv95.ficreader.MY_STARTUP_SERVICE"));
		choose(a, "n_interval", 1);
		// Interval item 1 stores "30".
		assertEquals("30", prefs().getString("n_interval", ""));
		for (String key : new String[]{"wifionly", "notifyled", "notifyvbr", "coloricon"}) {
			boolean was=((CheckBoxPreference)a.findPreference(key)).isChecked();
			click(a, key);
			assertEquals(key, !was, prefs().getBoolean(key, was));
		}
		click(a, "notifyon");
		assertFalse(a.findPreference("wifionly").isEnabled());
		// Turning off sends the second one and disables the dependent entries again.
		assertEquals(2, count("com.nv95.ficreader.MY_STARTUP_SERVICE"));
		assertTrue(closed.get().isDestroyed());
	}

	int count(String action) {
		int n=0;
		// Counts every broadcast the application sent during the test, not only those from this
		// screen.
		for (Intent i : shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getBroadcastIntents()) if (action.equals(i.getAction())) n++;
		return n;
	}

	@Test
	public void otherEntriesHeaderPinDeveloperAndCache() throws Exception {
		login("Лиса", "fox-pass");
		SettingsActivity a=open();
		// the header background: picking then cropping, and a cancel unticks it
		click(a, "customhbg");
		Intent pick=shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// A cancelled pick shows a toast and unticks the entry.
		shadowOf(a).receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertEquals("Действие отменено", ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("customhbg", true));
		click(a, "customhbg");
		// A picked image leads on to a crop request, not straight to saving.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(a.getExternalCacheDir(), "photo.jpg"))));
		Intent crop=shadowOf(a).getNextStartedActivity();
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The crop asks for a width of 600 and writes to tmp/header.jpg.
		assertEquals(600, crop.getIntExtra("outputX", 0));
		assertTrue(crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT).toString().endsWith("tmp/header.jpg"));
		shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null);
		assertEquals(a.getString(R.string.tip_needrestart), ShadowToast.getTextOfLatestToast());
		// Only a finished crop leaves the entry ticked.
		assertTrue(prefs().getBoolean("customhbg", false));
		// writing to the developer
		click(a, "writedev");
		Intent send=shadowOf(a).getNextStartedActivity();
		assertEquals(SendmsgActivity.class.getName(), send.getComponent().getClassName());
		// The message goes to the developer's profile on the mobile site.
		assertEquals("https://mobile.ficbook.net/authors/100000", send.getStringExtra("send-to"));
		assertEquals("exampledev", send.getStringExtra("dest"));
		// clearing the cache
		File cached=new File(a.getExternalCacheDir(), "cover.jpg");
		assertTrue(cached.createNewFile());
		click(a, "aclearc");
		// Clearing finishes asynchronously, so the test waits for its toast before checking the
		// file.
		waitFor(() -> "Выполнено".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(cached.exists());
		// the PIN: opening the settings sets none, a typed one is asked at the next start
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// With no PIN stored, a start goes straight to MainActivity.
		started(MainActivity.class);
		type(a, "pin", "2468");
		init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent pinIntent=started(PinDialog.class);
		Activity pin=Robolectric.buildActivity(PinDialog.class, pinIntent).setup().get();
		// Digit 1 alone is a wrong code.
		for (int id : new int[]{R.id.ib1, R.id.ibOk}) pin.findViewById(id).performClick();
		assertEquals("Неверный код!", ShadowToast.getTextOfLatestToast());
		// The typed 2468 closes the dialog.
		for (int id : new int[]{R.id.ib2, R.id.ib4, R.id.ib6, R.id.ib8, R.id.ibOk}) pin.findViewById(id).performClick();
		assertTrue(pin.isFinishing());
		// Handing the dialog's result back to InitActivity lets the start continue to
		// MainActivity.
		shadowOf(init).receiveResult(pinIntent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		started(MainActivity.class);
	}

	@Test
	public void logoutDropsTheSessionAndTheNextStartAsksToLogIn() throws Exception {
		login("Лиса", "fox-pass");
		Activity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// Seeds the profile's stored money and an avatar file so that their removal on logout can
		// be seen.
		context.getSharedPreferences(SmallProfileFragment.class.getName(), 0).edit().putInt("money", 150).commit();
		File avatar=new File(context.getExternalFilesDir("cache"), "myavatar");
		assertTrue(avatar.exists()||avatar.createNewFile());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		SettingsActivity a=Robolectric.buildActivity(SettingsActivity.class, started(SettingsActivity.class)).setup().get();
		assertEquals("Лиса", a.findPreference("exitacc").getSummary());
		click(a, "exitacc");
		// Logging out waits for the confirm dialog's OK.
		ok();
		assertFalse(prefs().getBoolean("LoggedIn", true));
		assertFalse(context.getSharedPreferences(SmallProfileFragment.class.getName(), 0).contains("money"));
		assertFalse(avatar.exists());
		assertEquals(a.getString(R.string.tip_needrestart), ShadowToast.getTextOfLatestToast());
		// every reader of the author id still reads it as text
		assertEquals("0", new FbSession(context).getHomeUrl());
		// the notification service no longer reads the site with the old session
		NotifyService notify=Robolectric.buildService(NotifyService.class).create().get();
		// Without a session the service stops itself and posts nothing.
		waitFor(() -> shadowOf(notify).isStoppedBySelf());
		assertEquals(0, shadowOf((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).size());
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		// The next start goes to the login screen.
		started(LoginActivity2.class);
	}

	@Test
	public void moderationSwitchAsksTheSite() throws Exception {
		login("Лиса", "fox-pass");
		SettingsActivity a=open();
		click(a, "moderation");
		// Switching on asks the site, whose answer appears in a dialog and is stored as qm.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()!=null&&shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Проверка качества: да"));
		assertTrue(prefs().getBoolean("qm", false));
		assertTrue(((CheckBoxPreference)a.findPreference("moderation")).isChecked());
		// off needs only a restart; on again after the mode changed on the site
		click(a, "moderation");
		// Switching off stores at once and only asks for a restart.
		assertEquals(a.getString(R.string.tip_needrestart), ShadowToast.getTextOfLatestToast());
		assertFalse(prefs().getBoolean("moderation", true));
		// Fetching this page changes the moderation type on the site, so the next switch-on
		// reports "нет".
		new FbSession(context).getPage("https://mobile.ficbook.net/moderation?moderation_type=rules");
		click(a, "moderation");
		waitFor(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("Проверка качества: нет"));
		assertFalse(prefs().getBoolean("qm", true));
		assertTrue(prefs().getBoolean("moderation", false));
	}

	@Test
	public void moderationRefusedLeavesTheBoxUnticked() throws Exception {
		login("reader", "secret");
		SettingsActivity a=open();
		click(a, "moderation");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()!=null
			&&a.getString(R.string.moderationon_fail).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertFalse(((CheckBoxPreference)a.findPreference("moderation")).isChecked());
		// A refusal stores nothing and leaves the box unticked.
		assertFalse(prefs().getBoolean("moderation", true));
	}
}
