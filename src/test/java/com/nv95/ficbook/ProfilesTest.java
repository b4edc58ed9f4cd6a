package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.ficbook.fragments.SmallProfileFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class ProfilesTest extends SiteTestCase {
	static final String M="https://mobile.ficbook.net";

	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Intent i) throws Exception {
		return (T)Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/** The profile menu of the main screen's header, as the app opens its screens from it. */
	Intent fromProfileMenu(int item) {
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		SmallProfileFragment.profileMenu(host);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(host);
	}

	ProfileActivity profile(String aurl) {
		ProfileActivity a=Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("aurl", aurl)).setup().get();
		waitFor(() -> a.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE&&rows(a, R.id.lvFics)>=0);
		return a;
	}

	/** Lets the main looper's clock run so that layout passes and menu updates happen. */
	static void frames() {
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
	}

	static int rows(Activity a, int id) {
		ListView lv=a.findViewById(id);
		return lv.getAdapter()==null?-1:lv.getAdapter().getCount();
	}

	static void clickRow(ListView lv, int pos) {
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, lv.getAdapter().getItemId(pos));
	}

	static String text(Activity a, int id) {
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void profileHeaderShowsNameAvatarCountsAboutAndContacts() throws Exception {
		login("reader", "secret");
		ProfileActivity a=profile("42");
		assertEquals("Лиса", text(a, R.id.tvAuthor));
		assertNotNull(((android.widget.ImageView)a.findViewById(R.id.ivAvatar)).getDrawable());
		assertEquals("Пишу про лис и дороги.", text(a, R.id.tvaAbout));
		assertEquals("Работы автора (2)", text(a, R.id.ficsb));
		assertEquals("Сборники (1)", text(a, R.id.colsb));
		assertEquals("Подписчики (1)", text(a, R.id.btnFavs));
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnContacts).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.betabtn).getVisibility());
		assertEquals(2, rows(a, R.id.lvFics));
		a.findViewById(R.id.btnContacts).performClick();
		shadowOf(dialog()).clickOnItem(0);
		Intent view=next(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://vk.com/fox", view.getDataString());
	}

	@Test
	public void worksTabsShowMoreAndTapOpenTheLists() throws Exception {
		for (int i=0; i<20; i++) {
			Site.Work w=new Site.Work();
			w.id=site.id();
			w.author=42;
			w.title="Этюд "+i;
			site.works.put(w.id, w);
		}
		ProfileActivity a=profile(M+"/authors/42");
		ListView lv=a.findViewById(R.id.lvFics);
		assertEquals(21, rows(a, R.id.lvFics));
		clickRow(lv, 0);
		assertEquals("/readfic/101", next(a).getStringExtra("furl"));
		clickRow(lv, 20);
		Intent more=next(a);
		assertEquals(FanficsActivity.class.getName(), more.getComponent().getClassName());
		FanficsActivity full=start(more);
		ListView fl=full.findViewById(R.id.lvFanfics);
		waitFor(() -> fl.getAdapter()!=null&&fl.getAdapter().getCount()>=20);
		fl.setSelection(fl.getAdapter().getCount()-1);
		frames();
		waitFor(() -> rowsOf(fl)==22);
		a.tabsView.getTab(1).performClick();
		waitFor(() -> rows(a, R.id.lvFics)==1&&a.findViewById(R.id.flLoad).getVisibility()==View.GONE);
		clickRow(lv, 0);
		assertEquals("/readfic/106", next(a).getStringExtra("furl"));
		a.tabsView.getTab(2).performClick();
		waitFor(() -> a.findViewById(R.id.flLoad).getVisibility()==View.GONE);
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpt).getVisibility());
	}

	static int rowsOf(ListView lv) {
		int n=0;
		for (int i=0; i<lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItem(i) instanceof FicLi) n++;
		return n;
	}

	@Test
	public void collectionsFollowersAndBetaInfoOpenWhatTheyList() throws Exception {
		login("reader", "secret");
		ProfileActivity a=profile("42");
		a.findViewById(R.id.colsb).performClick();
		waitFor(() -> dialog()!=null&&dialog().isShowing());
		assertEquals("Любимое (2)", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		Intent coll=next(a);
		assertEquals("/collections/301?sort=author", coll.getStringExtra("furl"));
		FanficsActivity works=start(coll);
		waitFor(() -> rows(works, R.id.lvFanfics)>0);
		assertEquals(2, rowsOf(works.findViewById(R.id.lvFanfics)));
		a.findViewById(R.id.btnFavs).performClick();
		shadowOf(dialog()).clickOnItem(0);
		ProfileActivity fan=start(next(a));
		waitFor(() -> fan.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("reader", text(fan, R.id.tvAuthor));
		// The beta's info holds a link to another profile, which opens in the app.
		ProfileActivity beta=profile("15");
		beta.findViewById(R.id.betabtn).performClick();
		TextView msg=dialog().findViewById(android.R.id.message);
		assertTrue(msg.getText().toString().startsWith("Бечу приключения"));
		android.text.Spannable sp=(android.text.Spannable)msg.getText();
		android.text.style.URLSpan link=sp.getSpans(0, sp.length(), android.text.style.URLSpan.class)[0];
		new com.nv95.ficbook.other.LinkDialog(beta, link.getURL(), "Лисой").show();
		Intent fox=next(beta);
		assertEquals("42", fox.getStringExtra("aurl"));
		ProfileActivity f=start(fox);
		waitFor(() -> f.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("Лиса", text(f, R.id.tvAuthor));
	}

	@Test
	public void favouriteButtonAddsAndRemovesOnTheSite() throws Exception {
		login("reader", "secret");
		ProfileActivity a=profile("15");
		Button fav=a.findViewById(R.id.addfavbtn);
		assertEquals("Добавить в избранное", fav.getText().toString());
		fav.performClick();
		waitFor(() -> fav.isEnabled());
		assertEquals("Удалить из избранного", fav.getText().toString());
		assertEquals("Вы добавили автора в список избранных", ShadowToast.getTextOfLatestToast());
		assertTrue(site.authors.get(7).favAuthors.contains(15));
		fav.performClick();
		waitFor(() -> fav.isEnabled());
		assertEquals("Добавить в избранное", fav.getText().toString());
		assertFalse(site.authors.get(7).favAuthors.contains(15));
	}

	@Test
	public void menuSendsAMessageOpensTheBrowserAndCopiesTheLink() throws Exception {
		login("reader", "secret");
		ProfileActivity a=profile("42");
		shadowOf(a).clickMenuItem(R.id.action_sendpm);
		Intent pm=next(a);
		assertEquals(SendmsgActivity.class.getName(), pm.getComponent().getClassName());
		assertEquals(M+"/authors/42", pm.getStringExtra("send-to"));
		assertEquals("Лиса", pm.getStringExtra("dest"));
		shadowOf(a).clickMenuItem(R.id.action_openbr);
		assertEquals(M+"/authors/42", next(a).getDataString());
		shadowOf(a).clickMenuItem(R.id.action_copylink);
		android.content.ClipboardManager cb=(android.content.ClipboardManager)a.getSystemService(Activity.CLIPBOARD_SERVICE);
		assertEquals(M+"/authors/42", cb.getText().toString());
		assertEquals(M+"/authors/42 скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileIsTitledMineWithoutFavouriteAndMessage() throws Exception {
		login("Лиса", "fox-pass");
		ProfileActivity a=start(fromProfileMenu(0));
		waitFor(() -> a.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("Мой профиль", a.getTitle().toString());
		assertEquals(View.GONE, a.findViewById(R.id.addfavbtn).getVisibility());
		android.view.Menu menu=new org.robolectric.fakes.RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_sendpm).isVisible());
	}
}
