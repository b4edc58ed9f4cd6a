package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.jsoup.nodes.Document;
import org.junit.Test;

public class FbSessionTest extends SiteTestCase {
	@Test
	public void rightPasswordLogsInAndStoresTheToken() throws Exception {
		FbSession s=new FbSession(context);
		assertTrue(s.Login("Лиса", "fox-pass"));
		assertEquals(FbSession.FBSES_MODE_NORMAL, s.getMode);
		assertFalse(PreferenceManager.getDefaultSharedPreferences(context).getString("md5_pass", "").isEmpty());
		assertEquals(FbSession.FBSES_MODE_NORMAL, new FbSession(context).getMode);
		assertEquals("%D0%9B%D0%B8%D1%81%D0%B0", new FbSession(context).getUserNick());
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		FbSession s=new FbSession(context);
		assertFalse(s.Login("Лиса", "wrong"));
		assertNotEquals(FbSession.FBSES_MODE_NORMAL, s.getMode);
		assertEquals(FbSession.FBSES_MODE_UNSET, new FbSession(context).getMode);
	}

	@Test
	public void linkToProfileShowsTheLoggedInAuthorOnly() throws Exception {
		FbSession s=login("Лиса", "fox-pass");
		Document me=s.getPage("https://mobile.ficbook.net/home/link_to_profile");
		assertEquals("Лиса", me.select("h1").first().text());
		assertTrue(me.select("img").first().attr("src").endsWith("/42.png"));
		s.Logout();
		Document guest=new FbSession(context).getPage("https://mobile.ficbook.net/home/link_to_profile");
		assertEquals("Требуется авторизация", guest.title());
	}
}
