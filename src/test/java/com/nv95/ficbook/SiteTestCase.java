package com.nv95.ficbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.io.IOException;
import java.net.ContentHandler;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import site.Site;

/**
 * Runs each test against the site's stand-in, started once and seeded afresh before each test,
 * with the app's preferences empty (no login).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SiteTestCase {
	// On Android URL.getContent() gives the body's stream whatever the type; the JVM gives an image
	// producer for images, so the JVM is set to do as Android does (once per JVM).
	static {
		try {
			URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
				@Override
				public Object getContent(URLConnection c) throws IOException {
					return c.getInputStream();
				}
			});
		} catch (Error alreadySet) {
		}
	}

	protected Site site;
	protected Context context;

	@Before
	public void startSite() throws Exception {
		site=Site.start();
		site.reset();
		context=RuntimeEnvironment.getApplication();
	}

	/** Logs in through FbSession, as LoginActivity2 does, and stores the author id it reads. */
	protected FbSession login(String nick, String password) throws Exception {
		FbSession s=new FbSession(context);
		if (!s.Login(nick, password)) throw new AssertionError("login failed");
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("aid", String.valueOf(site.byNick(nick).id)).commit();
		return s;
	}

	/** Holds the background work of the tasks started from now on until the test runs it. */
	protected static List<Runnable> held() {
		List<Runnable> jobs=new ArrayList<>();
		ShadowPausedAsyncTask.overrideExecutor(jobs::add);
		return jobs;
	}

	/** Runs the main looper until the condition holds, while AsyncTasks work on their threads. */
	protected void waitFor(BooleanSupplier condition) {
		long end=System.currentTimeMillis()+20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis()>end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
