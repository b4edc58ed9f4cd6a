/*
 * Loads the blacklist page once in the background and lists the blocked authors by name; tapping a
 * row opens that author's profile. The background task fills its own pair of lists and hands them
 * to the activity fields on the UI thread. The click listener then reads those fields by row
 * position.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * The user's blacklist: the authors they have blocked. A tap opens the author's profile.
 *
 * Page: GET https://mobile.ficbook.net/home/blacklist
 * Selectors: the first td.main_cell; in it each div.blacklist_item is one blocked author, whose
 * first a[href^=/authors/] gives the name (text) and the profile path (href, e.g. /authors/123).
 * No td.main_cell, or no items, shows the empty label.
 */
public class BlacklistActivity extends Activity {

	/**
	 * names and urls are parallel: index i of each belongs to the same row, so they are replaced
	 * together and never separately.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blacklist);
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) {}
		}
		setTitle("Чёрный список");
		ListView lv = (ListView) findViewById(R.id.lvBlacklist);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// urls hold site-relative paths such as /authors/123, so the host is prepended
				// before ProfileActivity gets the address.
				startActivity(new Intent(BlacklistActivity.this, ProfileActivity.class)
						.putExtra("aurl", "https://mobile.ficbook.net" + urls.get(position)));
			}
		});
		new LoadTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	class LoadTask extends AsyncTask<Void, Void, Boolean> {
		ArrayList<String> n = new ArrayList<String>();
		ArrayList<String> u = new ArrayList<String>();

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// getPage is the only call in this block that throws IOException, so on failure n
				// and u are still empty.
				Document doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/blacklist");
				Element mainCell = doc.select("td.main_cell").first();
				if (mainCell != null)
					for (Element item : mainCell.select("div.blacklist_item")) {
						Element a = item.select("a[href^=/authors/]").first();
						// An item without an author link adds nothing to either list, so both
						// lists grow in step.
						if (a == null) continue;
						n.add(a.text());
						u.add(a.attr("href"));
					}
			} catch (IOException e) {
				return false;
			}
			return true;
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			super.onPostExecute(ok);
			findViewById(R.id.pbBlacklist).setVisibility(View.GONE);
			// A failure shows the toast but still sets an empty adapter, so the empty label
			// appears as well.
			if (!ok)
				Toast.makeText(BlacklistActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			names = n;
			urls = u;
			((ListView) findViewById(R.id.lvBlacklist)).setAdapter(new ArrayAdapter<String>(BlacklistActivity.this,
					android.R.layout.simple_list_item_1, names));
			if (names.size() == 0)
				findViewById(R.id.tvBlacklistEmpty).setVisibility(View.VISIBLE);
		}
	}
}
