/*
 * Drives the moderation screens and the other moderator menu screens through Robolectric against
 * the test site, checking each result both on screen and in the site's moderation JSON. Loading
 * happens off the main thread, so every helper follows one pattern: perform a UI action, then
 * waitFor a visible state such as a new work title or a dialog message. fromHome and started are
 * used as a pair: a menu click only records an intent, and started takes that intent from the
 * application's queue so the screen can be built from it. The queue tests read the decisions
 * array, queue and skipped map after each step, and some tests change them first to set up a case.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.nv95.ficbook.other.FbLinkMovementMethod;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ModerationTest extends SiteTestCase {
	/**
	 * Returns the live JSON object the site keeps under "moderation"; tests read its decisions,
	 * queue and skipped lists, and noMoreWorksAsksWhetherToLoadMore writes to it before the screen
	 * loads so the site answers from the changed lists.
	 */
	JSONObject mod() {
		return (JSONObject)site.extra.get("moderation");
	}

	/** Logs in as the moderator and opens a screen from the home screen's menu. */
	<T extends Activity> T fromHome(int item, Class<T> screen, boolean qm) throws Exception {
		login("Лиса", "fox-pass");
		// Both flags are committed before MainActivity is built so its menu and the opened screen
		// see them; qm true makes approval ask for a quality choice first, as the first test
		// relies on, while the third test, never calling this, approves in one tap.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("moderation", true).putBoolean("qm", qm).commit();
		Activity main=Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem only records the started intent; started then finds it and the target
		// screen is built and set up from that exact intent, extras included.
		shadowOf(main).clickMenuItem(item);
		return Robolectric.buildActivity(screen, started(screen)).setup().get();
	}

	/**
	 * Drains the application's started-activity queue until an intent for class c appears,
	 * discarding intents for other classes on the way, and throws AssertionError once the queue
	 * runs dry; because entries are consumed, finding the same class again needs a new start.
	 */
	Intent started(Class<?> c) {
		Intent i;
		while ((i=shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())!=null) {
			if (i.getComponent()!=null&&i.getComponent().getClassName().equals(c.getName())) return i;
		}
		throw new AssertionError("not started: "+c.getSimpleName());
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/**
	 * Matching the title as well as the block's visibility is what tells a newly loaded next work
	 * from the one already on screen, since the block stays visible between works.
	 */
	void waitWork(Activity m, String title) {
		waitFor(() -> m.findViewById(R.id.block_main).getVisibility()==View.VISIBLE&&text(m, R.id.textView2).equals(title));
	}

	void waitDialog(String message) {
		// The message must equal the expected text exactly; String.valueOf turns a missing message
		// into the text "null", so a dialog without a message never matches.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog()!=null&&ShadowAlertDialog.getLatestAlertDialog().isShowing()
			&&message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
	}

	void press(int button) {
		// Idling the main looper after the click lets the handlers the click posted run before the
		// caller's next assertion.
		AlertDialog d=ShadowAlertDialog.getLatestAlertDialog();
		d.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens a decision's dialog and picks the item (or none, -1) and OK. */
	void decide(Activity m, int button, int item) {
		m.findViewById(button).performClick();
		// With item -1 no list entry is clicked, so the dialog's choice stays unset; tests use
		// this to see what OK does with nothing picked.
		if (item>=0) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Walks one queue of three works end to end: showing the first, breaking a rule, approving
	 * with and without a quality choice, skipping the last, then reading the history file.
	 */
	@Test
	public void queueShowsTheWorkAndTakesEachDecision() throws Exception {
		Activity m=fromHome(R.id.action_moder, ModerActivity.class, true);
		waitWork(m, "Первый снег");
		// The eleven info fields of the first work in view order; the angle brackets in the
		// description are expected to show as literal text.
		String[] shown={"Блич", "Ичиго, Рукия", "PG-13", "Романтика, Флафф", "ООС", "Мини", " в процессе написания ",
			"Ичиго впервые видит <снег>.", "Сестре.", "Только здесь.", "Моя первая работа!"};
		int[] ids={R.id.textView_0, R.id.textView_1, R.id.textView_2, R.id.textView_3, R.id.textView_4, R.id.textView_5,
			R.id.textView_6, R.id.textView_7, R.id.textView_8, R.id.textView_9, R.id.textView_10};
		for (int i=0; i<ids.length; i++) assertEquals(shown[i], text(m, ids[i]));
		// The body is matched with loose whitespace between part headings and paragraphs, so only
		// their order and wording are checked.
		assertTrue(text(m, R.id.textView5).matches("(?s)\\s*Часть 1\\s+Снег падал на крыши Каракуры.\\s+Рукия ловила снежинки.\\s+Часть 2\\s+К утру снег растаял.\\s*"));
		m.findViewById(R.id.btnDecis).performClick();
		assertEquals(View.VISIBLE, m.findViewById(R.id.block_decis).getVisibility());
		// a rule break with its reason: «Неверный рейтинг» is code 4
		decide(m, R.id.button2, 1);
		waitWork(m, "Дорога домой");
		JSONArray d=mod().getJSONArray("decisions");
		// The site stores moderator 42, work 12001 and rule code 4, and the queue then drops
		// 12001, leaving the two works after it.
		assertEquals("{\"moderator\":42,\"work\":12001,\"breaks_rule\":4}", d.get(0).toString());
		assertEquals("[12002,12003]", mod().getJSONArray("queue").toString());
		// approving: OK with no quality choice sends nothing, not the reason before
		decide(m, R.id.button3, -1);
		// Idling first, then finding one decision and the unchanged title, shows OK with no choice
		// sent nothing and the screen stayed on the same work.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, d.length());
		assertEquals("Дорога домой", text(m, R.id.textView2));
		decide(m, R.id.button3, 0);
		waitWork(m, "Замёрзшее озеро");
		// Picking item 0 of the quality dialog records qualitative 1 next to breaks_rule 0 for
		// work 12002.
		assertEquals("{\"moderator\":42,\"work\":12002,\"breaks_rule\":0,\"qualitative\":1}", d.get(1).toString());
		assertEquals(" заморожен ", text(m, R.id.textView_6));
		// skipping, after a confirm: nothing else is left
		decide(m, R.id.button4, -1);
		waitDialog("Загрузить ещё?");
		// A skip writes no decision; the work is instead added to the skipped list kept per
		// moderator id, here "42".
		assertEquals("[12003]", mod().getJSONObject("skipped").getJSONArray("42").toString());
		assertEquals(2, d.length());
		List<String> lines=new ArrayList<>();
		BufferedReader r=new BufferedReader(new InputStreamReader(m.openFileInput("moder.history"), "UTF-8"));
		// Each history line holds title, work id, a decision value and a trailing number; that
		// number differs between runs, so it is masked before comparing. Here the values read -1
		// for the rule break, 1 for the approval and 0 for the skip.
		for (String l; (l=r.readLine())!=null; ) lines.add(l.replaceAll("~\\d+$", "~day"));
		assertEquals("[Первый снег~12001~-1~day, Дорога домой~12002~1~day, Замёрзшее озеро~12003~0~day]", lines.toString());
	}

	@Test
	public void noMoreWorksAsksWhetherToLoadMore() throws Exception {
		login("Лиса", "fox-pass");
		// The only queued work is already in moderator 42's skipped list, so the first load finds
		// nothing new and asks whether to load more.
		mod().put("queue", new JSONArray("[12003]")).getJSONObject("skipped").put("42", new JSONArray("[12003]"));
		Activity m=Robolectric.buildActivity(ModerActivity.class).setup().get();
		waitDialog("Загрузить ещё?");
		press(DialogInterface.BUTTON_NEGATIVE);
		// Declining finishes the screen instead of leaving it empty.
		assertTrue(m.isFinishing());
		m=Robolectric.buildActivity(ModerActivity.class).setup().get();
		waitDialog("Загрузить ещё?");
		press(DialogInterface.BUTTON_POSITIVE);
		waitWork(m, "Замёрзшее озеро");
		// Accepting clears the skipped list on the site, so the skipped work comes back as the
		// next one shown.
		assertEquals("[]", mod().getJSONObject("skipped").getJSONArray("42").toString());
	}

	@Test
	public void menuStatsOpenScrollAndHistory() throws Exception {
		login("Лиса", "fox-pass");
		ModerActivity m=Robolectric.buildActivity(ModerActivity.class).setup().get();
		waitWork(m, "Первый снег");
		// without the quality check approval goes at once
		m.findViewById(R.id.button3).performClick();
		waitWork(m, "Дорога домой");
		// No qualitative key here, since without qm the approval sends breaks_rule 0 alone.
		assertEquals("{\"moderator\":42,\"work\":12001,\"breaks_rule\":0}", mod().getJSONArray("decisions").get(0).toString());
		shadowOf(m).clickMenuItem(R.id.action_stats);
		// After one approval the site's stats read one checked and approved, none of them marked
		// qualitative, no breaks or skips and two works still queued.
		waitDialog("Проверено работ: 1\n\nОдобрено: 1 (качественных: 0), нарушений: 0\n\nПропущено: 0, в очереди: 2\n\n");
		assertEquals("Статистика", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		shadowOf(m).clickMenuItem(R.id.action_openfic);
		// The current work is now 12002, the one loaded after the approval, and it opens with a
		// full mobile URL rather than a site path.
		assertEquals("https://mobile.ficbook.net/readfic/12002", started(FicViewer.class).getStringExtra("furl"));
		// clickMenuItem returns true only when the screen handled the item.
		assertTrue(shadowOf(m).clickMenuItem(R.id.action_scrollend));
		// the history: each decision with its work, a tap opens it
		shadowOf(m).clickMenuItem(R.id.action_history);
		Activity h=Robolectric.buildActivity(ModerHistoryActivity.class, started(ModerHistoryActivity.class)).setup().get();
		ListView lv=(ListView)h.findViewById(R.id.mh_list);
		// One row, for the only decided work, 12001; tapping it opens that work, not the one on
		// screen.
		assertEquals(1, lv.getAdapter().getCount());
		View row=lv.getAdapter().getView(0, null, lv);
		assertEquals("Первый снег", ((TextView)row.findViewById(R.id.mh_title)).getText().toString());
		assertEquals("Одобрено", ((TextView)row.findViewById(R.id.mh_decision)).getText().toString());
		lv.performItemClick(row, 0, 0);
		assertEquals("https://mobile.ficbook.net/readfic/12001", started(FicViewer.class).getStringExtra("furl"));
	}

	@Test
	public void nonModeratorGetsTheErrorDialogNoStatsAndNoHistory() throws Exception {
		// A reader without moderator rights: loading the queue ends in the generic error dialog,
		// and pressing its positive button brings the same error back.
		login("reader", "secret");
		Activity m=Robolectric.buildActivity(ModerActivity.class).setup().get();
		waitDialog(m.getString(R.string.was_error));
		press(DialogInterface.BUTTON_POSITIVE);
		waitDialog(m.getString(R.string.was_error));
		// Kept so its negative button can be pressed later, after other dialogs have replaced it
		// as the latest.
		AlertDialog error=ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(m).clickMenuItem(R.id.action_stats);
		waitDialog(m.getString(R.string.e_io));
		// once the login expires the stats page is the login page
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("md5_pass", "expired").commit();
		shadowOf(m).clickMenuItem(R.id.action_stats);
		// With the login expired, stats end in the generic error rather than the I/O one; the
		// negative button of the kept error dialog then finishes the screen.
		waitDialog(m.getString(R.string.was_error));
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(m.isFinishing());
		// No decision was recorded for the refused account, and with no decisions taken the
		// history screen shows its empty view.
		assertEquals(0, mod().getJSONArray("decisions").length());
		Activity h=Robolectric.buildActivity(ModerHistoryActivity.class).setup().get();
		assertEquals(View.VISIBLE, h.findViewById(R.id.mh_empty).getVisibility());
	}

	@Test
	public void siteNewsShowsItemsWithImagesAndLinks() throws Exception {
		Activity a=fromHome(R.id.action_sitenews, SiteNewsActivity.class, false);
		ListView lv=(ListView)a.findViewById(R.id.listView);
		// Waits for both news items and for the progress bar to be gone, so the list is the
		// finished load rather than a partial one.
		waitFor(() -> lv.getAdapter().getCount()==2&&a.findViewById(R.id.progressBar).getVisibility()==View.GONE);
		View row=lv.getAdapter().getView(0, null, lv);
		assertEquals("Новый раздел заявок", ((TextView)row.findViewById(android.R.id.text1)).getText().toString());
		TextView body=(TextView)row.findViewById(android.R.id.text2);
		assertTrue(body.getMovementMethod() instanceof FbLinkMovementMethod);
		Spanned s=(Spanned)body.getText();
		ImageSpan[] img=s.getSpans(0, s.length(), ImageSpan.class);
		// The news image is loaded into a bitmap drawable 48 px wide, while link targets stay
		// site-relative paths such as /requests/401.
		assertTrue(img[0].getDrawable() instanceof BitmapDrawable);
		assertEquals(48, img[0].getDrawable().getIntrinsicWidth());
		assertEquals("/requests/401", s.getSpans(0, s.length(), URLSpan.class)[0].getURL());
		// The second item is read from the adapter's HeaderedItem body directly, without building
		// its row view.
		Spanned s2=(Spanned)((HeaderedItem)lv.getAdapter().getItem(1)).body;
		assertEquals("/readfic/101", s2.getSpans(0, s2.length(), URLSpan.class)[0].getURL());
	}

	@Test
	public void grammarTestIsGradedAndItsResultKept() throws Exception {
		Activity g=fromHome(R.id.action_gramtest, GrammarTestActivity.class, false);
		waitFor(() -> g.findViewById(R.id.gt_send).getVisibility()==View.VISIBLE);
		ViewGroup box=(ViewGroup)g.findViewById(R.id.gt_questions);
		assertEquals("1. Как пишется?", ((TextView)box.getChildAt(0)).getText().toString());
		g.findViewById(R.id.gt_send).performClick();
		// Sending with questions unanswered only shows a toast; the questions stay and nothing is
		// sent.
		assertEquals("Ответьте на все вопросы", ShadowToast.getTextOfLatestToast());
		// The questions box alternates a question TextView and its RadioGroup, so group q is child
		// 2q+1 (q=0 gives child 1, q=2 gives child 5); ticking the second option in all three
		// gives two right answers out of three.
		for (int q=0; q<3; q++) ((RadioButton)((RadioGroup)box.getChildAt(2*q+1)).getChildAt(1)).setChecked(true);
		g.findViewById(R.id.gt_send).performClick();
		waitFor(() -> g.findViewById(R.id.gt_result).getVisibility()==View.VISIBLE);
		assertEquals("Верно 2 из 3. Тест пройден.", text(g, R.id.gt_result));
		assertEquals(View.GONE, box.getVisibility());
		// The site keeps the result under the user id "42" with right and total counts.
		assertEquals("{\"right\":2,\"total\":3}", ((JSONObject)site.extra.get("grammar_test")).getJSONObject("results").get("42").toString());
		// taken once: the result shows at once
		Activity again=Robolectric.buildActivity(GrammarTestActivity.class).setup().get();
		waitFor(() -> again.findViewById(R.id.gt_result).getVisibility()==View.VISIBLE);
		assertEquals("Верно 2 из 3. Тест пройден.", text(again, R.id.gt_result));
		// On a second visit the stored result shows and the send button stays hidden, so the test
		// cannot be taken again.
		assertFalse(again.findViewById(R.id.gt_send).getVisibility()==View.VISIBLE);
	}
}
