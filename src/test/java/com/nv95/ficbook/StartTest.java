/*
 * Checks that a first launch, with empty preferences and so no login, makes InitActivity start
 * LoginActivity2, and that the login screen, built from that very intent, has both its email and
 * password fields.
 */
package com.nv95.ficbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends SiteTestCase {
	@Test
	public void firstStartOpensTheLoginScreenWithItsFields() {
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next=shadowOf(init).getNextStartedActivity();
		assertEquals(LoginActivity2.class.getName(), next.getComponent().getClassName());
		Activity login=Robolectric.buildActivity(LoginActivity2.class, next).setup().get();
		assertNotNull((EditText)login.findViewById(R.id.email));
		assertNotNull((EditText)login.findViewById(R.id.password));
	}
}
