/*
 * Robolectric tests of the comments screen against the simulated site. open() reaches it through
 * the reader's menu for work 101, keeping the screen and its inner list in the fields c and list,
 * so it must run before body() or any other step. Tests send, reply to, edit and delete comments,
 * or change the site's comment map directly, then check toasts, shown rows and the site's stored
 * comments. Adapter counts include two rows that are not comments, the pull header at 0 among
 * them, so "count minus 2" is the number of comments.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class CommentsTest extends SiteTestCase {
	CommentsActivity c;
	ListView list;

	/** Opens the comments of the first part of work 101 from the reader's menu. */
	void open() {
		FicViewer v=Robolectric.buildActivity(FicViewer.class, new Intent().putExtra("furl", "/readfic/101")).setup().get();
		waitFor(() -> ((TextView)v.findViewById(R.id.textView_content)).length()>0);
		shadowOf(v).clickMenuItem(R.id.action_showcomm);
		Intent next=shadowOf(v).getNextStartedActivity();
		assertEquals("https://mobile.ficbook.net/readfic/101/1011", next.getStringExtra("furl"));
		c=Robolectric.buildActivity(CommentsActivity.class, next).setup().get();
		list=((PullToRefreshListView)c.findViewById(R.id.lvFicComm)).getRefreshableView();
		// The screen counts as loaded once the llCommU view is hidden.
		waitFor(() -> c.findViewById(R.id.llCommU).getVisibility()==View.GONE);
	}

	/** The body of the comment in a data row (rows start at 1, after the pull header). */
	Spanned body(int row) {
		// Inflates a fresh row from the adapter instead of reading a child view, so it works for
		// rows that were never laid out.
		return (Spanned)((TextView)list.getAdapter().getView(row, null, list).findViewById(R.id.tv_c_body)).getText();
	}

	/**
	 * Resetting after the match keeps a later call from matching a toast left over from an earlier
	 * step.
	 */
	void toast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		ShadowToast.reset();
	}

	/** Fills the comment dialog and sends it. */
	void send(Dialog d, String text, boolean follow) {
		((EditText)d.findViewById(R.id.etCommText)).setText(text);
		((CheckBox)d.findViewById(R.id.cbLook)).setChecked(follow);
		// Sending goes through the dialog's own button, as a tap would.
		d.findViewById(R.id.btnSend).performClick();
	}

	@Test
	@Config(qualifiers="h1500dp")
	public void listsSendsFollowsAndReloadsWithTheNewCount() throws Exception {
		login("reader", "secret");
		open();
		assertEquals(2, list.getAdapter().getCount()-2);
		Spanned quoted=body(2);
		// The quote in the second comment starts at offset 0 and is marked by a
		// BackgroundColorSpan, whose end bounds the quoted line; the first comment has no such
		// span.
		BackgroundColorSpan shade=quoted.getSpans(0, 1, BackgroundColorSpan.class)[0];
		assertEquals("Лес стоял тихий и тёмный", quoted.subSequence(0, quoted.getSpanEnd(shade)).toString().trim());
		assertEquals(0, body(1).getSpans(0, body(1).length(), BackgroundColorSpan.class).length);

		c.findViewById(R.id.btnSendComm).performClick();
		send(ShadowDialog.getLatestDialog(), "Жду третью часть!", true);
		toast("Новых отзывов: 1");
		// Reducing to the second argument keeps the last value the map iterates, which the test
		// takes to be the comment just sent.
		Site.Comment added=site.comments.values().stream().reduce((a, b) -> b).get();
		assertEquals(7, added.author);
		assertEquals(1011, added.part);
		assertEquals("Жду третью часть!", added.text);
		// The ticked box adds part 1011 to user 7's follows.
		assertTrue(site.authors.get(7).follows.contains(1011));
		assertTrue(body(3).toString().contains("Жду третью часть!"));

		int before=site.comments.size();
		c.findViewById(R.id.btnSendComm).performClick();
		// Empty text adds nothing to the site, and the screen reports no new comments.
		send(ShadowDialog.getLatestDialog(), "", false);
		toast("Нет новых отзывов");
		assertEquals(before, site.comments.size());

		// A comment by author 23 added straight to the site must show up after a gesture on the
		// list view.
		Site.Comment other=new Site.Comment();
		other.id=site.id();
		other.work=101;
		other.part=1011;
		other.author=23;
		other.text="Согласен.";
		site.comments.put(other.id, other);
		View ptr=c.findViewById(R.id.lvFicComm);
		// The events run at x 100 from y 400 through two short moves to y 0, where the finger
		// lifts; all carry time 0.
		for (int[] e : new int[][]{{MotionEvent.ACTION_DOWN, 400}, {MotionEvent.ACTION_MOVE, 380}, {MotionEvent.ACTION_MOVE, 370}, {MotionEvent.ACTION_MOVE, 0}, {MotionEvent.ACTION_UP, 0}}) {
			ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 100, e[1], 0));
		}
		toast("Новых отзывов: 1");
		assertTrue(body(4).toString().contains("Согласен."));
	}

	@Test
	public void repliesWithAQuoteEditsOwnCommentAndOpensProfiles() throws Exception {
		login("reader", "secret");
		open();
		// Position 1 is comment 9001, the user's own, as the edit below shows; its menu has three
		// items and item 1 replies.
		list.performItemClick(null, 1, 0);
		AlertDialog menu=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(3, menu.getListView().getAdapter().getCount());
		shadowOf(menu).clickOnItem(1);
		Dialog reply=ShadowDialog.getLatestDialog();
		// The prefilled quote marks each line with '>', puts the author in double asterisks and
		// ends with a blank line.
		String quote=">**reader**\n>Очень атмосферно! Жду продолжения.\n\n";
		assertEquals(quote, ((EditText)reply.findViewById(R.id.etCommText)).getText().toString());
		send(reply, quote+"Спасибо, что читаете.", false);
		toast("Новых отзывов: 1");
		Spanned shown=body(3);
		assertTrue(shown.toString().startsWith("reader\nОчень атмосферно!"));
		// In the shown reply the bold span ends right after the author name.
		assertEquals("reader".length(), shown.getSpanEnd(shown.getSpans(0, 1, StyleSpan.class)[0]));
		c.findViewById(R.id.btnSendComm).performClick();
		// An unclosed "**" is kept as typed while the leading '>' is dropped, giving "**ab\n".
		send(ShadowDialog.getLatestDialog(), ">**ab", false);
		toast("Новых отзывов: 1");
		assertEquals("**ab\n", body(4).toString());

		list.performItemClick(null, 1, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Dialog edit=ShadowDialog.getLatestDialog();
		// The edit dialog hides the follow checkbox.
		assertEquals(View.GONE, edit.findViewById(R.id.cbLook).getVisibility());
		((EditText)edit.findViewById(R.id.etCommText)).setText("Очень атмосферно! Спасибо.");
		edit.findViewById(R.id.btnSend).performClick();
		toast("Отзыв изменён");
		assertEquals("Очень атмосферно! Спасибо.", site.comments.get(9001).text);
		waitFor(() -> body(1).toString().contains("Спасибо."));

		// Position 2 is another user's comment, so its menu has only two items; item 0 opens that
		// author's profile.
		list.performItemClick(null, 2, 0);
		AlertDialog others=ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, others.getListView().getAdapter().getCount());
		shadowOf(others).clickOnItem(0);
		Intent profile=shadowOf(c).getNextStartedActivity();
		assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
		assertEquals("15", profile.getStringExtra("aurl"));
	}

	@Test
	public void deletedCommentsCountNoneNewAndFailuresKeepTheList() throws Exception {
		login("reader", "secret");
		open();
		// With comment 9001 gone, a refresh finds nothing new; with work 101 gone, sending fails
		// with the general error toast and a refresh with e_io, yet the list keeps its one
		// remaining comment.
		site.comments.remove(9001);
		c.onRefresh(null);
		toast("Нет новых отзывов");
		site.works.remove(101);
		c.findViewById(R.id.btnSendComm).performClick();
		send(ShadowDialog.getLatestDialog(), "Жду третью часть!", false);
		toast("Произошла ошибка");
		c.onRefresh(null);
		toast(c.getString(R.string.e_io));
		assertEquals(1, list.getAdapter().getCount()-2);
	}

	@Test
	public void guestSeesCommentsButNoForm() throws Exception {
		// A guest still sees both comments, but the send button is hidden and a notice replaces
		// the form.
		new FbSession(context).loginGuest();
		open();
		assertEquals(2, list.getAdapter().getCount()-2);
		assertEquals("Возможность оставлять отзывы отключена автором", ((TextView)c.findViewById(R.id.tvNoComm)).getText().toString());
		assertEquals(View.GONE, c.findViewById(R.id.btnSendComm).getVisibility());
	}
}
