/*
 * Exercises the private-message screens against the test site: the outbox list, the inbox section
 * of the home screen, reading a message with its avatar and link, and sending new messages and
 * replies from the profile, the inbox menu and settings. Tests sign in, drive views directly and
 * wait with waitFor for background loads, then check both what the screens show and what the
 * site's message map now holds. inbox opens the inbox through the navigation drawer, and last
 * picks the newest stored message by highest id, which is how each send is checked.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.TransitionDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nv95.ficbook.other.FbLinkMovementMethod;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import site.Site;

public class MessagesTest extends SiteTestCase {
	private static String text(View row, int id) {
		return ((TextView)row.findViewById(id)).getText().toString();
	}

	@Test
	public void outboxListsSentMessagesReloadsAndDeletesTheSelected() throws Exception {
		login("Лиса", "fox-pass");
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_outbox);
		MessagesActivity a=Robolectric.buildActivity(MessagesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView lv=a.findViewById(R.id.lwComm);
		// The adapter is set before rows are laid out, so the wait needs both the adapter and both
		// child rows.
		waitFor(() -> lv.getAdapter()!=null&&lv.getChildCount()==2);
		View row=lv.getChildAt(0);
		assertEquals("Бета", text(row, R.id.tv_c_src));
		assertEquals("Спасибо за бету!", text(row, R.id.tv_c_body));
		assertEquals("13 января 2014, 08:00", text(row, R.id.tv_c_date));
		assertEquals(View.VISIBLE, row.findViewById(R.id.imageView).getVisibility());
		assertEquals("reader", text(lv.getChildAt(1), R.id.tv_c_src));
		// The avatar arrives later and is set as a TransitionDrawable, so waiting for that type
		// waits for the image itself.
		waitFor(() -> ((ImageView)lv.getChildAt(0).findViewById(R.id.imageView)).getDrawable() instanceof TransitionDrawable);

		// a message sent elsewhere shows after the update item
		Site.Message m=new Site.Message();
		// Added straight to the site, from 42 (the signed-in user) to 23, so only a reload can
		// show it.
		m.id=site.id(); m.from=42; m.to=23; m.text="Ещё одно"; m.date="15 января 2014, 10:00";
		site.messages.put(m.id, m);
		shadowOf(a).clickMenuItem(R.id.action_update);
		waitFor(() -> lv.getChildCount()==3);
		// In the outbox the source column names the recipient; the new message (to Ворон) sorts
		// above the older ones.
		assertEquals("Ворон", text(lv.getChildAt(0), R.id.tv_c_src));

		// select two rows, delete them from the action mode
		lv.setItemChecked(0, true);
		// Rows 0 and 2 are the new message and message 503; row 1 (message 9501) stays unselected
		// and must survive the delete.
		lv.setItemChecked(2, true);
		// The contextual action mode is read from ListView's private field, since the list exposes
		// no getter for it.
		ActionMode mode=ReflectionHelpers.getField(lv, "mChoiceActionMode");
		assertNotNull(mode);
		// The outbox mode offers delete but no save item.
		assertNull(mode.getMenu().findItem(R.id.action_save));
		assertTrue(mode.getMenu().performIdentifierAction(R.id.action_delete, 0));
		waitFor(() -> lv.getChildCount()==1);
		assertEquals("Бета", text(lv.getChildAt(0), R.id.tv_c_src));
		// Deleting only clears the outbox flag on the site; the messages themselves stay in the
		// map.
		assertFalse(site.messages.get(m.id).inOutbox);
		assertFalse(site.messages.get(503).inOutbox);
		assertTrue(site.messages.get(9501).inOutbox);
	}

	/** Home screen on the inbox section, its rows loaded. */
	private ListView inbox(MainActivity main) {
		ListView drawer=(ListView)main.getFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
		// Drawer position 6 is the inbox section.
		drawer.performItemClick(null, 6, 6);
		ListView lv=((PullToRefreshListView)main.findViewById(R.id.listView)).getRefreshableView();
		// Position 0 is not a message row, so the wait holds until a CommLi sits at position 1.
		waitFor(() -> lv.getAdapter()!=null&&lv.getAdapter().getCount()>1&&lv.getItemAtPosition(1) instanceof CommLi);
		return lv;
	}

	@Test
	public void inboxRowShowsTheMessageAndTheReplyReachesTheSender() throws Exception {
		login("reader", "secret");
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv=inbox(main);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		ViewmsgActivity v=Robolectric.buildActivity(ViewmsgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals("Бета", ((TextView)v.findViewById(R.id.tvSender)).getText().toString());
		TextView body=v.findViewById(R.id.tvInfo);
		assertEquals("Глянь мою новую работу: https://mobile.ficbook.net/readfic/106", body.getText().toString());
		ImageView ava=v.findViewById(R.id.ivAvatar);
		waitFor(() -> ava.getDrawable()!=null);
		assertTrue(body.getMovementMethod() instanceof FbLinkMovementMethod);
		Spanned sp=(Spanned)body.getText();
		URLSpan[] links=sp.getSpans(0, sp.length(), URLSpan.class);
		assertEquals(1, links.length);
		// a tap on the link goes through FbLinkMovementMethod to LinkDialog, which hands a full
		// address to the system
		Layout l=body.getLayout();
		// Three characters into the link span so the touch lands inside the link rather than on
		// its edge.
		int off=sp.getSpanStart(links[0])+3;
		// x is the glyph's horizontal position plus the left padding; y is 2 pixels below the top
		// of that line, plus the top padding, so both are in view coordinates.
		float x=l.getPrimaryHorizontal(off)+body.getTotalPaddingLeft(), y=l.getLineTop(l.getLineForOffset(off))+body.getTotalPaddingTop()+2;
		body.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		// A down and an up at the same point make a tap, which must end in a chooser carrying the
		// full address.
		body.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
		Intent chooser=shadowOf(v).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("https://mobile.ficbook.net/readfic/106", ((Intent)chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getDataString());

		// Touching the reply field reveals the save-to-sent box.
		v.findViewById(R.id.etMsgBody).performClick();
		assertEquals(View.VISIBLE, v.findViewById(R.id.cbSaveToSent).getVisibility());
		((TextView)v.findViewById(R.id.etMsgBody)).setText("Прочитаю вечером!");
		v.findViewById(R.id.btSendMsg).performClick();
		waitFor(v::isFinishing);
		assertEquals(v.getString(R.string.str_msgsent), ShadowToast.getTextOfLatestToast());
		// The reply marks the original 9502 as replied and goes to its sender, id 15.
		assertTrue(site.messages.get(9502).replied);
		assertEquals(15, last().to);
		MessagesActivity out=Robolectric.buildActivity(MessagesActivity.class).setup().get();
		ListView ol=out.findViewById(R.id.lwComm);
		waitFor(() -> ol.getChildCount()==2);
		// The outbox screen, opened fresh, now lists the reply first.
		assertEquals("Бета", text(ol.getChildAt(0), R.id.tv_c_src));
		assertEquals("Прочитаю вечером!", text(ol.getChildAt(0), R.id.tv_c_body));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void messageScreenDrawsOnceTheAvatarHasArrived() throws Exception {
		login("reader", "secret");
		// the inbox rows show no avatars, so the message screen is the first to fetch the sender's
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("avashow", false).commit();
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv=inbox(main);
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		ViewmsgActivity v=Robolectric.buildActivity(ViewmsgActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ImageView ava=v.findViewById(R.id.ivAvatar);
		waitFor(() -> ava.getDrawable() instanceof TransitionDrawable);
		View root=v.getWindow().getDecorView();
		// Drawing the whole window into a bitmap after the avatar's transition is set must not
		// throw; that is the whole check.
		root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	@Test
	public void profileMenuWritesToTheAuthor() throws Exception {
		login("Лиса", "fox-pass");
		ProfileActivity p=Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("aurl", "https://mobile.ficbook.net/authors/23")).setup().get();
		waitFor(() -> "Ворон".equals(((TextView)p.findViewById(R.id.tvAuthor)).getText().toString()));
		shadowOf(p).clickMenuItem(R.id.action_sendpm);
		SendmsgActivity s=Robolectric.buildActivity(SendmsgActivity.class, shadowOf(p).getNextStartedActivity()).setup().get();
		assertEquals("Кому: Ворон", ((TextView)s.findViewById(R.id.tvInfo)).getText().toString());
		((TextView)s.findViewById(R.id.etMsgBody)).setText("Привет, Ворон!");
		((CheckBox)s.findViewById(R.id.cbSaveToSent)).setChecked(false);
		s.findViewById(R.id.btSendMsg).performClick();
		waitFor(s::isFinishing);
		assertEquals(s.getString(R.string.str_msgsent), ShadowToast.getTextOfLatestToast());
		Site.Message m=last();
		assertEquals(42, m.from);
		assertEquals(23, m.to);
		assertEquals("Привет, Ворон!", m.text);
		assertFalse(m.inOutbox);
		assertTrue(m.inInbox);
	}

	@Test
	public void inboxReplyItemAnswersTheSender() throws Exception {
		login("Лиса", "fox-pass");
		MainActivity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView lv=inbox(main);
		lv.getOnItemLongClickListener().onItemLongClick(lv, lv.getChildAt(2), 2, 2);
		// Item 1 of the long-press dialog is reply; its Intent carries the original id 502 as
		// data-reply-to.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		Intent i=shadowOf(main).getNextStartedActivity();
		assertEquals("502", i.getStringExtra("data-reply-to"));
		SendmsgActivity s=Robolectric.buildActivity(SendmsgActivity.class, i).setup().get();
		assertEquals("Кому: Бета", ((TextView)s.findViewById(R.id.tvInfo)).getText().toString());
		((TextView)s.findViewById(R.id.etMsgBody)).setText("Спасибо!");
		s.findViewById(R.id.btSendMsg).performClick();
		waitFor(s::isFinishing);
		Site.Message m=last();
		assertEquals(15, m.to);
		assertEquals("Спасибо!", m.text);
		// With the save box left alone, the reply is kept in the outbox.
		assertTrue(m.inOutbox);
	}

	@Test
	public void settingsWriteToTheDeveloperReachesTheSeededAuthor() throws Exception {
		login("reader", "secret");
		SettingsActivity set=Robolectric.buildActivity(SettingsActivity.class).setup().get();
		ListView lv=set.getListView();
		Preference pref=set.findPreference("writedev");
		assertTrue(pref.isEnabled());
		int pos=-1;
		// The preference's row is found by identity in the list adapter, then clicked as a tap
		// would.
		for (int k=0; k<lv.getAdapter().getCount(); k++) if (lv.getAdapter().getItem(k)==pref) pos=k;
		lv.performItemClick(null, pos, pos);
		SendmsgActivity s=Robolectric.buildActivity(SendmsgActivity.class, shadowOf(set).getNextStartedActivity()).setup().get();
		assertEquals("Кому: exampledev", ((TextView)s.findViewById(R.id.tvInfo)).getText().toString());
		((TextView)s.findViewById(R.id.etMsgBody)).setText("Спасибо за приложение");
		s.findViewById(R.id.btSendMsg).performClick();
		waitFor(s::isFinishing);
		// The developer account seeded on the site is id 100000; 7 is the signed-in reader's id.
		assertEquals(100000, last().to);
		assertEquals(7, last().from);
	}

	@Test
	public void emptyTextIsRefusedAndAFailedSendKeepsTheScreen() throws Exception {
		// empty: a toast, nothing sent, the screen stays
		ViewmsgActivity v=Robolectric.buildActivity(ViewmsgActivity.class, new Intent().putExtra("data-reply-to", "501").putExtra("dest", "reader").putExtra("body", "Привет")).setup().get();
		v.findViewById(R.id.btSendMsg).performClick();
		assertEquals(v.getString(R.string.s_msg_inputtext), ShadowToast.getTextOfLatestToast());
		SendmsgActivity s=Robolectric.buildActivity(SendmsgActivity.class, new Intent().putExtra("send-to", "https://mobile.ficbook.net/authors/23").putExtra("dest", "Ворон")).setup().get();
		s.findViewById(R.id.btSendMsg).performClick();
		assertEquals(s.getString(R.string.s_msg_inputtext), ShadowToast.getTextOfLatestToast());
		// Counted after both empty attempts; it must still match at the end, proving neither
		// refused send stored anything.
		int count=site.messages.size();
		assertFalse(v.isFinishing()||s.isFinishing());

		// a guest is refused by the site, a new message and a reply alike: the error shows and the
		// text stays for another try
		((TextView)s.findViewById(R.id.etMsgBody)).setText("Привет");
		s.findViewById(R.id.btSendMsg).performClick();
		// The send button is disabled while sending and enabled again when the attempt ends, so
		// its return marks the failure.
		waitFor(() -> s.findViewById(R.id.btSendMsg).isEnabled());
		assertEquals(s.getString(R.string.str_error), ShadowToast.getTextOfLatestToast());
		assertFalse(s.isFinishing());
		assertEquals("Привет", ((TextView)s.findViewById(R.id.etMsgBody)).getText().toString());
		// The title stays the send title and the text stays, so the user can try again.
		assertEquals(s.getString(R.string.title_sendmsg), s.getTitle().toString());
		SendmsgActivity r=Robolectric.buildActivity(SendmsgActivity.class, new Intent().putExtra("data-reply-to", "501").putExtra("dest", "reader")).setup().get();
		((TextView)r.findViewById(R.id.etMsgBody)).setText("Ответ");
		r.findViewById(R.id.btSendMsg).performClick();
		waitFor(() -> r.findViewById(R.id.btSendMsg).isEnabled());
		assertEquals(r.getString(R.string.str_error), ShadowToast.getTextOfLatestToast());
		assertFalse(r.isFinishing());
		assertEquals(count, site.messages.size());
	}

	private Site.Message last() {
		Site.Message m=null;
		// Newest message by highest id; null if the site holds none.
		for (Site.Message x : site.messages.values()) if (m==null||x.id>m.id) m=x;
		return m;
	}
}
