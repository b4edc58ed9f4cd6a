package com.nv95.ficbook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Launcher. Asks for the PIN when one is set, then opens the screen that suits the session mode,
 * or the fandom's works for a home-screen shortcut, and finishes. It has no layout.
 */
public class InitActivity extends Activity {
	static final String ACTION_FANDOM="com.nv95.ficreader.action.FANDOM";
	static final int REQUEST_PIN=1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a re-creation the PIN screen is already on top and its result comes here.
		if (savedInstanceState!=null) return;
		String pin=PreferenceManager.getDefaultSharedPreferences(this).getString("pin", "");
		if (pin!=null && pin.length()!=0) {
			startActivityForResult(new Intent(this, PinDialog.class), REQUEST_PIN);
		} else {
			go();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode!=REQUEST_PIN) return;
		// Back or a wrong exit from the PIN screen closes the app.
		if (resultCode==RESULT_OK) go();
		else finish();
	}

	void go() {
		Intent intent;
		Intent start=getIntent();
		if (start!=null && ACTION_FANDOM.equals(start.getAction())) {
			// a fandom shortcut from the home screen
			intent=new Intent(this, FanficsActivity.class);
			intent.putExtra("ttl", start.getStringExtra("ttl"));
			intent.putExtra("sttl", start.getStringExtra("sttl"));
			intent.putExtra("furl", start.getStringExtra("furl"));
		} else {
			switch (new FbSession(getApplicationContext()).mode) {
				case FbSession.FBSES_MODE_GUEST:
					intent=new Intent(this, FindActivity.class);
					intent.putExtra("guem", true);
					break;
				case FbSession.FBSES_MODE_NORMAL:
					intent=new Intent(this, MainActivity.class);
					break;
				case FbSession.FBSES_MODE_OFFLINE:
					intent=new Intent(this, SavedActivity.class);
					intent.putExtra("ofl", true);
					break;
				default:
					intent=new Intent(this, LoginActivity2.class);
					break;
			}
			// The first start of a new version shows the changelog.
			if (isNewVersion()) intent.putExtra("sc", true);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * True once per version: compares the package versionCode with the one stored at the last
	 * start, and stores the current one.
	 */
	boolean isNewVersion() {
		int ver;
		try {
			ver=getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getInt("last_version", 0)==ver) return false;
		prefs.edit().putInt("last_version", ver).commit();
		return true;
	}
}
