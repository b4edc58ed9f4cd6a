/*
 * Drives the launcher, sign-in, PIN and guest screens under Robolectric against the test site,
 * checking where each flow leads and what it leaves in preferences and the session. Helpers build
 * the launcher, turn the Intent an activity started last into a fully set-up activity, and build
 * and select options menus the way the framework does. Sign-in and guest work run in the
 * background, so tests poll with waitFor until the activity finishes or its dialog changes. The
 * values checked here (pin, use_anon, aid) live in the default shared preferences that the screens
 * read.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends SiteTestCase {
	/**
	 * Host that every request must go to once the anonymous box is ticked; the anon test checks
	 * that each line of the site log starts with it.
	 */
	static final String ALT="nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru";

	/** Starts the screen that the activity started last, from its Intent. */
	static Activity next(Activity from) throws Exception {
		// getNextStartedActivity consumes the recorded Intent, so a second call on the same
		// activity follows the next start, not the same one again.
		Intent i=shadowOf(from).getNextStartedActivity();
		// The class is loaded from the Intent's component name, and setup() runs create, start and
		// resume so views and menus exist before the caller touches them.
		return Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	/** The launcher as Android starts it; it finishes at once. */
	static Activity launch() {
		// Started with ACTION_MAIN as the home screen does; the launcher only routes and finishes,
		// so its single started Intent is the routing decision each test inspects.
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		assertTrue(init.isFinishing());
		return init;
	}

	/** The screen's options menu as the framework builds and prepares it. */
	static MenuBuilder menu(Activity a) {
		MenuBuilder m=new MenuBuilder(a);
		// Both calls are needed: onPrepareOptionsMenu can change or hide what onCreateOptionsMenu
		// added, and the item must be looked up in its prepared state.
		a.onCreateOptionsMenu(m);
		a.onPrepareOptionsMenu(m);
		return m;
	}

	/** Selects an item of that menu, as the framework does. */
	static void menuClick(Activity a, int id) {
		// A fresh menu is built on each click, so the selected item reflects the activity's
		// current state.
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu(a).findItem(id));
	}

	SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	LoginActivity2 signIn(String nick, String password) {
		// The login screen gets whatever Intent the launcher started, extras included, so it sees
		// the same input as in a real launch.
		LoginActivity2 a=Robolectric.buildActivity(LoginActivity2.class, shadowOf(launch()).getNextStartedActivity()).setup().get();
		((EditText)a.findViewById(R.id.email)).setText(nick);
		((EditText)a.findViewById(R.id.password)).setText(password);
		// Sign-in continues in the background; callers wait for the activity to finish or for its
		// dialog before asserting.
		a.findViewById(R.id.sign_in_button).performClick();
		return a;
	}

	@Test
	public void launchRoutesByTheSession() throws Exception {
		new FbSession(context).loginGuest();
		// With a guest session the launcher goes to the catalogue search with the guem flag set.
		Intent i=shadowOf(launch()).getNextStartedActivity();
		assertEquals(FindActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("guem", false));
		// Signing in replaces the guest session, so the next launch goes to the home screen.
		login("Лиса", "fox-pass");
		assertEquals(MainActivity.class.getName(), shadowOf(launch()).getNextStartedActivity().getComponent().getClassName());
		// With no active network and a signed-in session, the launcher opens saved works with the
		// ofl flag instead.
		shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		i=shadowOf(launch()).getNextStartedActivity();
		assertEquals(SavedActivity.class.getName(), i.getComponent().getClassName());
		assertTrue(i.getBooleanExtra("ofl", false));
	}

	@Test
	public void pinDialogComesFirstAndChecksTheCode() throws Exception {
		login("Лиса", "fox-pass");
		// The PIN is stored after sign-in; with it set, the launcher asks for it with a
		// start-for-result before routing anywhere.
		prefs().edit().putString("pin", "2580").commit();
		ActivityController<InitActivity> init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		ShadowActivity.IntentForResult ask=shadowOf(init.get()).getNextStartedActivityForResult();
		PinDialog pin=Robolectric.buildActivity(PinDialog.class, ask.intent).setup().get();
		TextView code=pin.findViewById(R.id.textView_pin);
		// Keys 2, 5, 9, backspace, 9 enter "259", which is not "2580", so OK must reject it, clear
		// the field and keep the dialog open.
		for (int id : new int[]{R.id.ib2, R.id.ib5, R.id.ib9, R.id.ibBackspace, R.id.ib9, R.id.ibOk}) pin.findViewById(id).performClick();
		assertEquals("Неверный код!", ShadowToast.getTextOfLatestToast());
		assertEquals("", code.getText().toString());
		assertFalse(pin.isFinishing());
		for (int id : new int[]{R.id.ib2, R.id.ib5, R.id.ib8, R.id.ib0}) pin.findViewById(id).performClick();
		assertEquals("2580", code.getText().toString());
		pin.findViewById(R.id.ibOk).performClick();
		assertTrue(pin.isFinishing());
		// The dialog's result is delivered to the launcher by hand; only then does the launcher
		// route on to the home screen.
		shadowOf(init.get()).receiveResult(ask.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
		assertEquals(MainActivity.class.getName(), shadowOf(init.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logInStoresTheSessionAndOpensHome() {
		LoginActivity2 a=signIn("Лиса", "fox-pass");
		waitFor(a::isFinishing);
		assertEquals(a.getString(R.string.legsuc_msg), ShadowToast.getTextOfLatestToast());
		// The site account for this nick has id 42, which sign-in fetches and stores as aid.
		assertEquals("42", prefs().getString("aid", ""));
		assertEquals(FbSession.FBSES_MODE_NORMAL, new FbSession(context).mode);
		assertEquals(MainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void authorWithoutAnAvatarGetsTheirOwnIdAndProfile() throws Exception {
		context.getSharedPreferences("helper", 0).edit().putBoolean(MainActivity.class.getName(), false).commit();
		LoginActivity2 a=signIn("Ворон", "raven-pass");
		waitFor(a::isFinishing);
		// This account has no avatar, yet its own id 23 must still be found and stored, and the
		// profile menu item must open that profile.
		assertEquals("23", prefs().getString("aid", ""));
		Activity main=next(a);
		menuClick(main, R.id.action_myprofile);
		ProfileActivity p=(ProfileActivity)next(main);
		waitFor(() -> "Ворон".equals(((TextView)p.findViewById(R.id.tvAuthor)).getText().toString()));
	}

	@Test
	public void wrongPasswordShowsTheFailureAndStays() {
		LoginActivity2 a=signIn("Лиса", "wolf-pass");
		// While working, the login screen shows a ProgressDialog; once the latest dialog is
		// something else, the failure alert is up.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		assertEquals(a.getString(R.string.logfail_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(a.isFinishing());
		assertEquals(FbSession.FBSES_MODE_UNSET, new FbSession(context).mode);
		// No profile link request means sign-in stops at the failed POST and never looks up the
		// author id.
		assertFalse(site.log.contains("mobile.ficbook.net GET /home/link_to_profile"));
	}

	@Test
	public void typingANickSuggestsNicks() {
		LoginActivity2 a=Robolectric.buildActivity(LoginActivity2.class).setup().get();
		AutoCompleteTextView nick=a.findViewById(R.id.email);
		nick.setText("бе");
		// Suggestions load asynchronously; "бе" must match only the nick "Бета", whatever its
		// case.
		waitFor(() -> nick.getAdapter().getCount()>0);
		assertEquals(1, nick.getAdapter().getCount());
		assertEquals("Бета", nick.getAdapter().getItem(0));
	}

	@Test
	public void showPasswordItemShowsThePassword() {
		LoginActivity2 a=Robolectric.buildActivity(LoginActivity2.class).setup().get();
		EditText pw=a.findViewById(R.id.password);
		menuClick(a, R.id.action_showpass);
		assertEquals(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, pw.getInputType());
		assertFalse(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
	}

	@Test
	public void anonBoxSendsTheCallsThroughTheAlternateHost() {
		Activity login=Robolectric.buildActivity(LoginActivity2.class).setup().get();
		// The box is ticked on its own screen first; the choice must persist in preferences so the
		// later sign-in picks it up.
		login.findViewById(R.id.checkBox_anon).performClick();
		assertTrue(prefs().getBoolean("use_anon", false));
		LoginActivity2 a=signIn("Лиса", "fox-pass");
		waitFor(a::isFinishing);
		assertEquals("42", prefs().getString("aid", ""));
		assertTrue(site.log.contains(ALT+" POST /"));
		assertTrue(site.log.contains(ALT+" GET /home/link_to_profile"));
		// No request may escape to another host: the POST and the profile lookup alike.
		for (String l : site.log) assertTrue(l, l.startsWith(ALT));
	}

	@Test
	public void guestModeOpensTheCatalogue() throws Exception {
		LoginActivity2 a=Robolectric.buildActivity(LoginActivity2.class).setup().get();
		a.findViewById(R.id.g_mode).performClick();
		// The guest button first shows an information dialog; its negative button is the one that
		// continues into guest mode.
		AlertDialog info=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.str_guestinfo), shadowOf(info).getMessage().toString());
		info.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitFor(a::isFinishing);
		assertEquals(FbSession.FBSES_MODE_GUEST, new FbSession(context).mode);
		Activity find=next(a);
		assertEquals(FindActivity.class, find.getClass());
		assertEquals(a.getString(R.string.app_name), find.getTitle().toString());
	}
}
