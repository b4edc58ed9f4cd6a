/*
 * Exercises the profile screen and every screen reached from it through Robolectric against the
 * test site: header and work lists, collections, followers, favourites, menu actions, posted
 * comments, gifts, profile and account editing, avatar upload, genre preferences, statistics, the
 * stats widget and the blacklist. Screens only record the intents they start, so next takes the
 * latest one and start builds its activity, letting a test follow a chain of screens. Paged lists
 * are driven by selecting the last row and running the looper clock with frames until the next
 * page lands. After each save the test checks the site's Author record and reopens the screen to
 * see the stored values come back.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.Spannable;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nv95.ficbook.fragments.SmallProfileFragment;
import com.nv95.ficbook.other.FbLinkMovementMethod;
import com.nv95.ficbook.other.LinkDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import site.Site;

public class ProfilesTest extends SiteTestCase {
	/**
	 * Mobile site origin; comparing against full URLs built from it shows which screens pass
	 * absolute links and which keep site paths.
	 */
	static final String M="https://mobile.ficbook.net";

	/**
	 * Builds whatever activity the intent's component names, found by reflection, and returns it
	 * as the caller's type; the cast is unchecked, so a wrong target fails where the result is
	 * used.
	 */
	@SuppressWarnings("unchecked")
	<T extends Activity> T start(Intent i) throws Exception {
		return (T)Robolectric.buildActivity(Class.forName(i.getComponent().getClassName()).asSubclass(Activity.class), i).setup().get();
	}

	Intent next(Activity a) {
		// Removes and returns the oldest intent this activity started, or null when there is none,
		// which the gifts test uses to show a tap opened nothing.
		return shadowOf(a).getNextStartedActivity();
	}

	/** The profile menu of the main screen's header, as the app opens its screens from it. */
	Intent fromProfileMenu(int item) {
		// A bare Activity only hosts the menu dialog. The tests use item 0 for the own profile, 1
		// for editing, 2 for account settings, 4 for the blacklist and 5 for works statistics.
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		SmallProfileFragment.profileMenu(host);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		return next(host);
	}

	ProfileActivity profile(String aurl) {
		ProfileActivity a=Robolectric.buildActivity(ProfileActivity.class, new Intent(context, ProfileActivity.class).putExtra("aurl", aurl)).setup().get();
		// rows gives -1 until lvFics has an adapter, so >=0 only means the list is attached, even
		// if it is empty.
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
		// Builds the row view and passes its position and item id, so the click listener gets the
		// same arguments a real tap would.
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
		assertNotNull(((ImageView)a.findViewById(R.id.ivAvatar)).getDrawable());
		assertEquals("Пишу про лис и дороги.", text(a, R.id.tvaAbout));
		assertEquals("Работы автора (2)", text(a, R.id.ficsb));
		assertEquals("Сборники (1)", text(a, R.id.colsb));
		assertEquals("Подписчики (1)", text(a, R.id.btnFavs));
		// The contacts button is visible and the beta button hidden for this author.
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnContacts).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.betabtn).getVisibility());
		assertEquals(2, rows(a, R.id.lvFics));
		a.findViewById(R.id.btnContacts).performClick();
		shadowOf(dialog()).clickOnItem(0);
		// The first contact opens outside the app as a plain ACTION_VIEW intent with the contact's
		// URL.
		Intent view=next(a);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://vk.com/fox", view.getDataString());
	}

	@Test
	public void worksTabsShowMoreAndTapOpenTheLists() throws Exception {
		// Twenty more works by author 42 are added straight to the site before loading, so with
		// the author's two works there are 22 in all.
		for (int i=0; i<20; i++) {
			Site.Work w=new Site.Work();
			w.id=site.id();
			w.author=42;
			w.title="Этюд "+i;
			site.works.put(w.id, w);
		}
		ProfileActivity a=profile(M+"/authors/42");
		ListView lv=a.findViewById(R.id.lvFics);
		// 21 rows: the first tab shows 20 works plus a final row that opens the full list in
		// FanficsActivity.
		assertEquals(21, rows(a, R.id.lvFics));
		clickRow(lv, 0);
		// Work rows pass a site-relative path as furl.
		assertEquals("/readfic/101", next(a).getStringExtra("furl"));
		clickRow(lv, 20);
		Intent more=next(a);
		assertEquals(FanficsActivity.class.getName(), more.getComponent().getClassName());
		FanficsActivity full=start(more);
		ListView fl=full.findViewById(R.id.lvFanfics);
		waitFor(() -> fl.getAdapter()!=null&&fl.getAdapter().getCount()>=20);
		// Selecting the last row and running frames loads the next page; rowsOf then reaching 22
		// means both pages arrived.
		fl.setSelection(fl.getAdapter().getCount()-1);
		frames();
		waitFor(() -> rowsOf(fl)==22);
		a.tabsView.getTab(1).performClick();
		// Waiting for flLoad to hide as well as for the count makes sure the rows come from the
		// new tab's load, not from the list left by the previous tab.
		waitFor(() -> rows(a, R.id.lvFics)==1&&a.findViewById(R.id.flLoad).getVisibility()==View.GONE);
		clickRow(lv, 0);
		assertEquals("/readfic/106", next(a).getStringExtra("furl"));
		a.tabsView.getTab(2).performClick();
		waitFor(() -> a.findViewById(R.id.flLoad).getVisibility()==View.GONE);
		// The third tab has no works, so its empty message shows.
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpt).getVisibility());
	}

	static int rowsOf(ListView lv) {
		int n=0;
		// Counts only the adapter items that are FicLi, so other rows in the list do not affect
		// the total.
		for (int i=0; i<lv.getAdapter().getCount(); i++) if (lv.getAdapter().getItem(i) instanceof FicLi) n++;
		return n;
	}

	@Test
	public void collectionsFollowersAndBetaInfoOpenWhatTheyList() throws Exception {
		login("reader", "secret");
		ProfileActivity a=profile("42");
		a.findViewById(R.id.colsb).performClick();
		waitFor(() -> dialog()!=null&&dialog().getListView()!=null);
		// The collections dialog lists each collection's name with its work count; item 0 opens
		// that collection sorted by author.
		assertEquals("Любимое (2)", dialog().getListView().getAdapter().getItem(0));
		shadowOf(dialog()).clickOnItem(0);
		Intent coll=next(a);
		assertEquals("/collections/301?sort=author", coll.getStringExtra("furl"));
		FanficsActivity works=start(coll);
		waitFor(() -> rows(works, R.id.lvFanfics)>0);
		// The collection holds two works.
		assertEquals(2, rowsOf(works.findViewById(R.id.lvFanfics)));
		a.findViewById(R.id.btnFavs).performClick();
		// The followers button opens a list; its first entry starts that follower's profile.
		shadowOf(dialog()).clickOnItem(0);
		ProfileActivity fan=start(next(a));
		waitFor(() -> fan.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("reader", text(fan, R.id.tvAuthor));
		// The beta's info holds a link to another profile, which opens in the app.
		ProfileActivity beta=profile("15");
		beta.findViewById(R.id.betabtn).performClick();
		TextView msg=dialog().findViewById(android.R.id.message);
		assertTrue(msg.getText().toString().startsWith("Бечу приключения"));
		// A tap on the link goes through FbLinkMovementMethod to LinkDialog, with the link's URL.
		Spannable sp=(Spannable)msg.getText();
		assertTrue(msg.getMovementMethod() instanceof FbLinkMovementMethod);
		// LinkDialog is shown directly with the span's URL, and for a profile link it starts
		// ProfileActivity with the bare author id as aurl, without any item being clicked.
		new LinkDialog(beta, sp.getSpans(0, sp.length(), URLSpan.class)[0].getURL(), "Лисой").show();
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
		// Each click disables the button until the site answers, so waiting for it to be enabled
		// again marks the end of the round trip.
		fav.performClick();
		waitFor(() -> fav.isEnabled());
		assertEquals("Удалить из избранного", fav.getText().toString());
		assertEquals("Вы добавили автора в список избранных", ShadowToast.getTextOfLatestToast());
		// Author 7, the logged-in account here, gains author 15 in its favourites and loses it
		// after the second click.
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
		// send-to carries the full profile URL and dest the author's shown name.
		assertEquals(M+"/authors/42", pm.getStringExtra("send-to"));
		assertEquals("Лиса", pm.getStringExtra("dest"));
		shadowOf(a).clickMenuItem(R.id.action_openbr);
		assertEquals(M+"/authors/42", next(a).getDataString());
		shadowOf(a).clickMenuItem(R.id.action_copylink);
		android.content.ClipboardManager cb=(android.content.ClipboardManager)a.getSystemService(Activity.CLIPBOARD_SERVICE);
		// Copy link puts the full profile URL on the clipboard and toasts it.
		assertEquals(M+"/authors/42", cb.getText().toString());
		assertEquals(M+"/authors/42 скопировано в буфер обмена", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void ownProfileIsTitledMineWithoutFavouriteAndMessage() throws Exception {
		login("Лиса", "fox-pass");
		// The own profile is titled "Мой профиль" and has no favourite button.
		ProfileActivity a=start(fromProfileMenu(0));
		waitFor(() -> a.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("Мой профиль", a.getTitle().toString());
		assertEquals(View.GONE, a.findViewById(R.id.addfavbtn).getVisibility());
		// The options menu is created and prepared by hand on a RoboMenu, so the visibility set in
		// onPrepareOptionsMenu can be read; sending a message to oneself is hidden.
		android.view.Menu menu=new org.robolectric.fakes.RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		assertFalse(menu.findItem(R.id.action_sendpm).isVisible());
	}

	@Test
	public void postedCommentsPageOnAndOpenTheWorkOrItsComments() throws Exception {
		// Ten comments by author 42 on work 102 are added, so the first page fills ten rows and
		// scrolling loads an eleventh.
		for (int i=0; i<10; i++) {
			Site.Comment c=new Site.Comment();
			c.id=site.id();
			c.work=102;
			c.part=1021;
			c.author=42;
			c.text="Отзыв "+i;
			site.comments.put(c.id, c);
		}
		ProfileActivity p=profile("42");
		p.findViewById(R.id.button_postedcomm).performClick();
		Intent i=next(p);
		assertEquals(M+"/authors/42", i.getStringExtra("aurl"));
		PostedcommActivity a=start(i);
		ListView lv=a.findViewById(R.id.listView);
		waitFor(() -> lv.getAdapter().getCount()-lv.getFooterViewsCount()>=10);
		// The newest comment comes first: the last one added heads the list.
		assertEquals("Отзыв 9", ((CommLi)lv.getAdapter().getItem(0)).body);
		lv.setSelection(lv.getAdapter().getCount()-1);
		frames();
		waitFor(() -> lv.getAdapter().getCount()-lv.getFooterViewsCount()==11);
		// Row 10 comes from the second page; its dialog offers reading the work at that comment's
		// anchor (item 0) or opening the work's comment list (item 1).
		clickRow(lv, 10);
		shadowOf(dialog()).clickOnItem(0);
		assertEquals("/readfic/103/1031#com9003", next(a).getStringExtra("furl"));
		clickRow(lv, 10);
		shadowOf(dialog()).clickOnItem(1);
		CommentsActivity comments=start(next(a));
		waitFor(() -> comments.findViewById(R.id.llCommU).getVisibility()==View.GONE);
		// The comment list for that work holds the one comment it has on the site.
		assertEquals(1, comments.list.size());
		assertEquals("Сэм прекрасен.", comments.list.get(0).body.trim());
		// a page that fails to load shows the error, not "no comments"
		PostedcommActivity gone=start(new Intent(context, PostedcommActivity.class).putExtra("aurl", M+"/authors/999"));
		waitFor(() -> "Ошибка соединения с сервером".equals(ShadowToast.getTextOfLatestToast()));
		// The empty-list message stays hidden, so a failed load is not shown as having no
		// comments.
		assertEquals(View.GONE, gone.findViewById(R.id.textView).getVisibility());
	}

	@Test
	public void giftsPageOnAndOpenTheGiversProfile() throws Exception {
		// Nine gifts to author 42 from author 23 are added to the site's profile JSON; with the
		// gifts already there the first page fills ten rows and scrolling adds one more.
		org.json.JSONArray gifts=((org.json.JSONObject)site.extra.get("profiles")).getJSONArray("presents");
		for (int i=0; i<9; i++) gifts.put(new org.json.JSONObject().put("id", site.id()).put("to", 42).put("from", 23).put("title", "Звезда "+i).put("text", "Спасибо!"));
		ProfileActivity p=profile("42");
		p.findViewById(R.id.button_gifts).performClick();
		Intent i=next(p);
		assertEquals("42", i.getStringExtra("aid"));
		GiftsActivity a=start(i);
		ListView lv=a.findViewById(R.id.lwSvd);
		waitFor(() -> lv.getAdapter().getCount()-lv.getFooterViewsCount()>=10);
		// A gift already on the site is at row 1, ahead of the nine added ones.
		assertEquals("Чашка чая", ((CommLi)lv.getAdapter().getItem(1)).sender);
		clickRow(lv, 10); // the loading footer opens nothing
		assertEquals(null, next(a));
		lv.setSelection(lv.getAdapter().getCount()-1);
		frames();
		waitFor(() -> lv.getAdapter().getCount()-lv.getFooterViewsCount()==11);
		// Row 1's gift came from author 15, and tapping it opens that giver's profile.
		clickRow(lv, 1);
		Intent giver=next(a);
		assertEquals("15", giver.getStringExtra("aurl"));
		ProfileActivity beta=start(giver);
		waitFor(() -> beta.findViewById(R.id.llAInfo).getVisibility()==View.VISIBLE);
		assertEquals("Бета", text(beta, R.id.tvAuthor));
		// Author 23 has received no gifts, so the list shows its empty message; ttl is passed only
		// as the screen's extra.
		GiftsActivity none=Robolectric.buildActivity(GiftsActivity.class, new Intent().putExtra("aid", "23").putExtra("ttl", "Ворон")).setup().get();
		waitFor(() -> none.findViewById(R.id.tvEmpt).getVisibility()==View.VISIBLE);
		assertEquals("У автора пока нет подарков", text(none, R.id.tvEmpt));
		// An unknown author id ends in an error toast while the empty message stays hidden.
		GiftsActivity gone=Robolectric.buildActivity(GiftsActivity.class, new Intent().putExtra("aid", "999")).setup().get();
		waitFor(() -> "Произошла ошибка".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, gone.findViewById(R.id.tvEmpt).getVisibility());
	}

	@Test
	public void editProfileLoadsSavesAndTheSiteKeepsIt() throws Exception {
		login("Лиса", "fox-pass");
		PrEditActivity a=start(fromProfileMenu(1));
		// Waits for the email field to be filled, which marks the end of the profile load.
		waitFor(() -> text(a, R.id.editText_email).equals("fox@example.org"));
		assertEquals("Пишу про лис и дороги.", text(a, R.id.editText_about_myself));
		((EditText)a.findViewById(R.id.editText_about_myself)).setText("Лисьи истории");
		((EditText)a.findViewById(R.id.editText_www)).setText("https://fox.example.org");
		((CheckBox)a.findViewById(R.id.checkBox_show_email)).setChecked(true);
		// The OK menu item saves and the screen finishes only after the site accepts the save.
		shadowOf(a).clickMenuItem(R.id.ibOk);
		waitFor(a::isFinishing);
		assertEquals("Профиль успешно сохранён", ShadowToast.getTextOfLatestToast());
		Site.Author fox=site.authors.get(42);
		assertEquals("Лисьи истории", fox.about);
		// The site stores each form field as a list of values; a ticked checkbox is stored as
		// "checked".
		assertEquals(List.of("https://fox.example.org"), fox.settings.get("www"));
		assertEquals(List.of("checked"), fox.settings.get("show_email"));
		// Reopening the editor loads the saved website and checkbox state back from the site.
		PrEditActivity again=start(new Intent(context, PrEditActivity.class));
		waitFor(() -> text(again, R.id.editText_www).equals("https://fox.example.org"));
		assertTrue(((CheckBox)again.findViewById(R.id.checkBox_show_email)).isChecked());
	}

	/** Does the crop app's part: writes a square JPEG where the crop intent asks for it. */
	static void crop(Intent crop) throws Exception {
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		// The output path comes from the intent's EXTRA_OUTPUT Uri, and its folders are made first
		// in case they do not exist yet.
		File out=new File(((Uri)crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		out.getParentFile().mkdirs();
		// A 100 by 100 picture in two colour halves, so the upload can later be recognised by its
		// width.
		BufferedImage img=new BufferedImage(100, 100, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<100; x++) for (int y=0; y<100; y++) img.setRGB(x, y, x<50?0xE07020:0x2060C0);
		ImageIO.write(img, "jpg", out);
	}

	/** An image in the device's gallery. */
	Uri galleryImage() {
		// Inserts a gallery row with only a name and a type; the returned Uri is what the pick
		// result hands back to the screen.
		android.content.ContentValues v=new android.content.ContentValues();
		v.put(MediaStore.Images.Media.DISPLAY_NAME, "fox.jpg");
		v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
	}

	/**
	 * Reads the whole body served at url, to compare what the site serves with what was uploaded.
	 */
	static byte[] fetch(String url) throws Exception {
		try (InputStream in=new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	@Test
	public void changedAvatarIsUploadedAndServed() throws Exception {
		login("Лиса", "fox-pass");
		PrEditActivity a=start(new Intent(context, PrEditActivity.class));
		waitFor(() -> text(a, R.id.editText_email).length()>0);
		a.findViewById(R.id.button_avachange).performClick();
		Intent pick=next(a);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked=galleryImage();
		// Answers the pick with the gallery image; the screen then asks the crop app to crop that
		// same Uri.
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		Intent cropIntent=next(a);
		assertEquals(picked, cropIntent.getData());
		crop(cropIntent);
		shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		waitFor(() -> "Аватар успешно изменён".equals(ShadowToast.getTextOfLatestToast()));
		byte[] up=site.authors.get(42).avatarData;
		// The stored avatar decodes at 100 px wide, and the site serves exactly those bytes at the
		// avatar URL.
		assertEquals(100, ImageIO.read(new ByteArrayInputStream(up)).getWidth());
		assertArrayEquals(up, fetch(M+"/avatars/42.png"));
		// a rejected upload (the login expired) is an error, not a change
		expireLogin();
		// The same crop result delivered again, now with the login expired, so the site refuses
		// the upload.
		shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		waitFor(() -> dialog().isShowing()&&String.valueOf(shadowOf(dialog()).getMessage()).startsWith("Произошла ошибка\n\nHTTP 403"));
	}

	void expireLogin() {
		// Overwrites the stored md5_pass preference, after which the tests expect the site to
		// refuse the account's requests.
		android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit().putString("md5_pass", "expired").commit();
	}

	@Test
	public void imageSharedToTheAppBecomesTheAvatar() throws Exception {
		login("Ворон", "raven-pass");
		Uri shared=galleryImage();
		// The image travels in ClipData and the intent is resolved through the package manager to
		// the manifest's handler, as a share from another app would arrive.
		Intent share=new Intent(Intent.ACTION_SEND).setType("image/jpeg");
		share.setClipData(android.content.ClipData.newRawUri("", shared));
		android.content.pm.ResolveInfo ri=context.getPackageManager().resolveActivity(share, 0);
		share.setClassName(context, ri.activityInfo.name);
		AvatarReceiver a=start(share);
		Intent cropIntent=next(a);
		assertEquals(shared, cropIntent.getData());
		crop(cropIntent);
		shadowOf(a).receiveResult(cropIntent, Activity.RESULT_OK, new Intent());
		waitFor(() -> "Аватар успешно изменён".equals(ShadowToast.getTextOfLatestToast()));
		// The author's profile page, loaded through FbSession, now points its avatar at the
		// uploaded picture.
		String src=new FbSession(context).getPage(M+"/authors/23").select("td.main_cell img").first().attr("src");
		assertEquals(M+"/avatars/23.png", src);
		assertArrayEquals(site.authors.get(23).avatarData, fetch(src));
		// a device without a crop app
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		// checkActivities(true) makes starting an activity that nothing handles fail, so the crop
		// step cannot start and the error toast shows instead.
		start(share);
		assertEquals("Произошла ошибка", ShadowToast.getTextOfLatestToast());
	}

	/** Types into a place field, waits for the site's suggestions and picks one. */
	static int pick(Activity a, int id, String typed, String name) {
		AutoCompleteTextView v=a.findViewById(id);
		v.setText(typed);
		ListAdapter ad=v.getAdapter();
		// Waits up to 20 seconds, running frames, for the site's suggestions to fill the adapter.
		long end=System.currentTimeMillis()+20000;
		while (ad.getCount()==0&&System.currentTimeMillis()<end) frames();
		int n=ad.getCount();
		// The listener is called directly with null views and only the position; the returned
		// count lets the test assert that exactly one suggestion matched.
		for (int i=0; i<n; i++) if (ad.getItem(i).equals(name)) v.getOnItemClickListener().onItemClick(null, null, i, i);
		return n;
	}

	@Test
	public void accountSettingsLoadSuggestPlacesAndSave() throws Exception {
		login("Лиса", "fox-pass");
		PrConfigActivity a=start(fromProfileMenu(2));
		// The city field showing the stored city marks the end of the settings load.
		waitFor(() -> text(a, R.id.actv_city).equals("Томск"));
		Spinner pm=a.findViewById(R.id.spinner_allowpm), crit=a.findViewById(R.id.spinner_criticism);
		CheckBox mail=a.findViewById(R.id.checkBox_pm2email);
		assertEquals(0, pm.getSelectedItemPosition());
		assertEquals(1, crit.getSelectedItemPosition());
		assertFalse(mail.isChecked());
		// Country, region and city are picked in that order, each typed fragment giving exactly
		// one suggestion.
		assertEquals(1, pick(a, R.id.actv_contry, "бел", "Беларусь"));
		assertEquals(1, pick(a, R.id.actv_regio, "область", "Минская область"));
		assertEquals(1, pick(a, R.id.actv_city, "мин", "Минск"));
		mail.setChecked(true);
		pm.setSelection(2);
		crit.setSelection(3);
		shadowOf(a).clickMenuItem(R.id.ibOk);
		waitFor(a::isFinishing);
		assertEquals("Настройки успешно сохранены", ShadowToast.getTextOfLatestToast());
		Site.Author fox=site.authors.get(42);
		assertEquals("Минск Минская область Беларусь", fox.city+" "+fox.region+" "+fox.country);
		// Spinner position 2 of allowpm is stored on the site as "disabled".
		assertEquals(List.of("disabled"), fox.settings.get("allowpm"));
		PrConfigActivity b=start(new Intent(context, PrConfigActivity.class));
		waitFor(() -> text(b, R.id.actv_city).equals("Минск"));
		assertTrue(((CheckBox)b.findViewById(R.id.checkBox_pm2email)).isChecked());
		assertEquals(2, ((Spinner)b.findViewById(R.id.spinner_allowpm)).getSelectedItemPosition());
		assertEquals(3, ((Spinner)b.findViewById(R.id.spinner_criticism)).getSelectedItemPosition());
		// The preferences button opens PreferencesActivity.
		b.findViewById(R.id.button_pref).performClick();
		assertEquals(PreferencesActivity.class.getName(), next(b).getComponent().getClassName());
		expireLogin();
		shadowOf(b).clickMenuItem(R.id.ibOk);
		waitFor(() -> "Произошла ошибка!".equals(ShadowToast.getTextOfLatestToast()));
		// A refused save shows the error toast and leaves the screen open.
		assertFalse(b.isFinishing());
	}

	static void choose(Activity a, int button, int item) {
		// Opens a choice dialog, ticks one item, confirms with OK and idles so the button's label
		// updates.
		a.findViewById(button).performClick();
		AlertDialog d=dialog();
		shadowOf(d).clickOnItem(item);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	PreferencesActivity preferences() {
		PreferencesActivity a=Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Returns once the latest dialog has been dismissed, which the loaded screen waits for.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		return a;
	}

	@Test
	public void genreAndWarningPreferencesLoadAndSave() throws Exception {
		// a guest gets the login page: the error, not a crash
		Robolectric.buildActivity(PreferencesActivity.class).setup();
		waitFor(() -> dialog()!=null&&"Произошла ошибка!".equals(String.valueOf(shadowOf(dialog()).getMessage())));
		login("Лиса", "fox-pass");
		PreferencesActivity a=preferences();
		// "Выбрать" is the label of a button with nothing chosen yet.
		assertEquals("Выбрать", text(a, R.id.button_genres));
		// Item 2 of genres is stored as "romance", item 4 of warnings as "14" and item 0 of
		// disliked genres as "angst".
		choose(a, R.id.button_genres, 2);
		choose(a, R.id.button_warns, 4);
		choose(a, R.id.button_nogenres, 0);
		assertEquals("Романтика", text(a, R.id.button_genres));
		shadowOf(a).clickMenuItem(R.id.ibOk);
		waitFor(a::isFinishing);
		assertEquals("Настройки успешно сохранены", ShadowToast.getTextOfLatestToast());
		Site.Author fox=site.authors.get(42);
		assertEquals(List.of("romance"), fox.settings.get("genres_like[]"));
		assertEquals(List.of("14"), fox.settings.get("warnings_like[]"));
		assertEquals(List.of("angst"), fox.settings.get("genres_dislike[]"));
		assertEquals(List.of("1"), fox.settings.get("liked_genres"));
		// On reopening, each button shows the names loaded from the site, and the untouched one
		// still reads "Выбрать".
		PreferencesActivity b=preferences();
		assertEquals("Романтика", text(b, R.id.button_genres));
		assertEquals("ООС", text(b, R.id.button_warns));
		assertEquals("Ангст", text(b, R.id.button_nogenres));
		assertEquals("Выбрать", text(b, R.id.button_nowarns));
		expireLogin();
		shadowOf(b).clickMenuItem(R.id.ibOk);
		waitFor(() -> "Произошла ошибка!".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void myWorksStatisticsSumUpEveryPage() throws Exception {
		login("Лиса", "fox-pass");
		// A fixed registration date, so the age line can be checked by pattern.
		site.authors.get(42).registered="12 марта 2012, 10:30";
		WorksStatsActivity a=start(fromProfileMenu(5));
		waitFor(() -> a.findViewById(R.id.scrollView).getVisibility()==View.VISIBLE);
		assertEquals("Статистика автора Лиса", text(a, R.id.textView3));
		// Non-breaking spaces are turned into plain ones before the text checks.
		String t=text(a, R.id.textView).replace('\u00A0', ' ');
		assertTrue(t, t.contains("Всего работ: 2"));
		assertTrue(t, t.contains("В процессе: 1 (50%)"));
		assertTrue(t, t.contains("Всего: 1"));
		// The date is followed by an age in years and months, matched with any numbers since it
		// depends on the current day.
		assertTrue(t, t.matches("(?s).*12 марта 2012, 10:30\\s+\\(\\d+ лет и \\d+ месяц\\S* назад \\).*"));
		LinearLayout bars=a.findViewById(R.id.block_main);
		// block_main holds seven views; child 2 is a progress bar at 1 and child 5 is the "Юмор"
		// label.
		assertEquals(7, bars.getChildCount());
		assertEquals(1, ((ProgressBar)bars.getChildAt(2)).getProgress());
		assertEquals("Юмор", text2(bars.getChildAt(5)));
		// The avatar image ends up as a TransitionDrawable.
		waitFor(() -> ((ImageView)a.findViewById(R.id.imageView0)).getDrawable() instanceof TransitionDrawable);
	}

	static String text2(View v) {
		return ((TextView)v).getText().toString();
	}

	static String cell(TableLayout t, int row, int col) {
		// Reads the text of the given column in the given row of a table.
		return text2(((TableRow)t.getChildAt(row)).getChildAt(col));
	}

	@Test
	public void workStatisticsShowTheTablesOrNoStatistics() throws Exception {
		login("Лиса", "fox-pass");
		Activity host=Robolectric.buildActivity(Activity.class).setup().get();
		new LinkDialog(host, "/home/myfics/101", "Лисья тропа").show();
		// Item 2 of a dialog for an own work opens that work's StatsActivity.
		shadowOf(dialog()).clickOnItem(2);
		StatsActivity a=start(next(host));
		waitFor(() -> "Лисья тропа".equals(a.getTitle().toString()));
		TableLayout in=a.findViewById(R.id.tl1), other=a.findViewById(R.id.tl2), search=a.findViewById(R.id.tl3);
		assertEquals(2, in.getChildCount());
		// The first table's first row pairs a page path with its count.
		assertEquals("/readfic/101 12", cell(in, 0, 0)+" "+cell(in, 0, 1));
		assertEquals("vk.com", cell(other, 0, 0));
		// A table with no data holds a single "Нет статистики за этот период " cell, trailing
		// space included.
		assertEquals("Нет статистики за этот период ", cell(search, 0, 0));
		StatsActivity empty=start(new Intent(context, StatsActivity.class).putExtra("furl", M+"/home/myfics/102/stats"));
		waitFor(() -> "Одна глава".equals(empty.getTitle().toString()));
		for (int id : new int[]{R.id.tl1, R.id.tl2, R.id.tl3}) assertEquals("Нет статистики за этот период ", cell(empty.findViewById(id), 0, 0));
	}

	@Test
	public void bannerWidgetShowsPlaceholderOrTheBannerAndRefreshesOnTap() throws Exception {
		ShadowAppWidgetManager wm=shadowOf(AppWidgetManager.getInstance(context));
		// A widget for a guest shows the login placeholder text.
		View guest=wm.getViewFor(wm.createWidget(StatsWidget.class, R.layout.widget_stats));
		assertEquals(View.VISIBLE, guest.findViewById(R.id.sw_tvpl).getVisibility());
		assertEquals("Войдите в аккаунт, чтобы видеть статистику", text2(guest.findViewById(R.id.sw_tvpl)));
		login("Лиса", "fox-pass");
		ImageView img=wm.getViewFor(wm.createWidget(StatsWidget.class, R.layout.widget_stats)).findViewById(R.id.sw_img);
		waitFor(() -> img.getDrawable() instanceof BitmapDrawable);
		Bitmap before=((BitmapDrawable)img.getDrawable()).getBitmap();
		// Once logged in, the widget loads a banner bitmap 300 px wide.
		assertEquals(300, before.getWidth());
		// Adding a like changes what the banner shows, so a refresh can be told apart from the old
		// bitmap.
		site.works.get(102).likes.add(7);
		img.performClick();
		// The tap's broadcast, delivered to the manifest's receiver as the system does.
		List<Intent> sent=shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		Intent tap=sent.get(sent.size()-1);
		assertEquals(StatsWidget.class.getName(), tap.getComponent().getClassName());
		new StatsWidget().onReceive(context, tap);
		// Waits for a bitmap whose pixels differ from the first one.
		waitFor(() -> !((BitmapDrawable)img.getDrawable()).getBitmap().sameAs(before));
	}

	@Test
	public void blacklistListsBlockedAuthorsAndOpensTheirProfile() throws Exception {
		login("Лиса", "fox-pass");
		// Author 23 is put on the account's blacklist straight on the site.
		site.authors.get(42).blacklist.add(23);
		BlacklistActivity a=start(fromProfileMenu(4));
		ListView lv=a.findViewById(R.id.lvBlacklist);
		waitFor(() -> lv.getAdapter()!=null);
		assertEquals(1, lv.getAdapter().getCount());
		assertEquals("Ворон", lv.getAdapter().getItem(0));
		clickRow(lv, 0);
		// Tapping a blocked author opens their profile with the full URL as aurl.
		assertEquals(M+"/authors/23", next(a).getStringExtra("aurl"));
	}

	@Test
	public void missingAuthorNoCollectionsAndEmptyListsAreSaid() throws Exception {
		// A profile screen started without aurl shows an error toast and finishes.
		ProfileActivity none=Robolectric.buildActivity(ProfileActivity.class).setup().get();
		assertTrue(none.isFinishing());
		assertEquals("Что-то пошло не так...", ShadowToast.getTextOfLatestToast());
		ProfileActivity raven=profile("23");
		// This author has no followers button and no collections; tapping collections shows the
		// "none found" toast.
		assertEquals(View.GONE, raven.findViewById(R.id.btnFavs).getVisibility());
		raven.findViewById(R.id.colsb).performClick();
		waitFor(() -> "Не найдено ни одного сборника".equals(ShadowToast.getTextOfLatestToast()));
		login("reader", "secret");
		BlacklistActivity b=start(new Intent(context, BlacklistActivity.class));
		// The reader's blacklist is empty, so its empty message shows.
		waitFor(() -> b.findViewById(R.id.tvBlacklistEmpty).getVisibility()==View.VISIBLE);
	}

	@Test
	public void guestsAndOtherAuthorsAreRefused() throws Exception {
		PrEditActivity guest=start(new Intent(context, PrEditActivity.class));
		// For a guest the editor's fields stay disabled, and saving shows the error toast while
		// the screen stays open.
		waitFor(() -> !guest.findViewById(R.id.editText_email).isEnabled());
		guest.findViewById(R.id.button_save).performClick();
		waitFor(() -> "Произошла ошибка!".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(guest.isFinishing());
		login("reader", "secret");
		// Another author's work statistics are refused: the screen shows the error toast and
		// finishes.
		StatsActivity s=start(new Intent(context, StatsActivity.class).putExtra("furl", M+"/home/myfics/101/stats"));
		waitFor(s::isFinishing);
		assertEquals("Произошла ошибка!", ShadowToast.getTextOfLatestToast());
	}
}
