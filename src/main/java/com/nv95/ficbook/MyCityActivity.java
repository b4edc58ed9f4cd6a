/*
 * Fetches the authors listed for the user's city in the background and shows them under a heading
 * built from the page's h1. CityTask collects names and hrefs into its own lists. If no error
 * occurred, it copies them into the activity's lists on the UI thread and then sets the adapter,
 * so a row position indexes both lists. Errors travel through errorCode; the return value is
 * always the city name or an empty string.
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
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Авторы из города пользователя (только с авторизацией).
 * GET https://mobile.ficbook.net/home/mycity, разбор как у поиска авторов в FindActivity:
 *   необязательный заголовок: первый h1 внутри td.main_cell (например, название города);
 *   первый td.main_cell -> первый div.author_list -> каждый div.letter2 -> один a:
 *   текст a = ник, href = /authors/<id>.
 * Нажатие открывает ProfileActivity с aurl = часть href после последнего '/'.
 * Пример: <table><tr><td class="main_cell"><h1>Москва</h1><div class="author_list">
 *   <div class="letter2"><a href="/authors/123">Ник</a></div></div></td></tr></table>
 */
public class MyCityActivity extends Activity {

	/**
	 * names and urls are parallel; names is also the list handed to AuthorslistAdapter.
	 */
	ArrayList<String> names = new ArrayList<String>();
	ArrayList<String> urls = new ArrayList<String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mycity);
		setTitle("Авторы из моего города");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) { }
		}
		ListView lv = (ListView) findViewById(R.id.mc_list);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String u = urls.get(position);
				startActivity(new Intent(MyCityActivity.this, ProfileActivity.class)
						.putExtra("aurl", u.substring(u.lastIndexOf('/') + 1)));
			}
		});
		new CityTask().execute();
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

	/**
	 * errorCode: 1 network error, 2 page without the expected blocks.
	 */
	class CityTask extends AsyncTask<Void, Void, String> {
		int errorCode = 0;
		ArrayList<String> foundNames = new ArrayList<String>();
		ArrayList<String> foundUrls = new ArrayList<String>();

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.mc_progress).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.mc_info)).setText("");
		}

		@Override
		protected String doInBackground(Void... params) {
			String city = "";
			try {
				Document doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/mycity");
				Element cell = doc.select("td.main_cell").first();
				// A page without td.main_cell leaves cell null; the NullPointerException thrown
				// here is caught below as errorCode 2.
				Element h = cell.select("h1").first();
				if (h != null) city = h.text();
				Element lst = cell.select("div.author_list").first();
				// Without div.author_list no error is set, the lists stay empty, and the "no
				// authors" message is shown.
				if (lst != null) {
					for (Element letter : lst.select("div.letter2")) {
						Element a = letter.select("a").first();
						if (a == null) continue;
						foundNames.add(a.text());
						foundUrls.add(a.attr("href"));
					}
				}
			} catch (IOException e) {
				errorCode = 1;
			} catch (NullPointerException e) {
				errorCode = 2;
			}
			return city;
		}

		@Override
		protected void onPostExecute(String city) {
			super.onPostExecute(city);
			findViewById(R.id.mc_progress).setVisibility(View.GONE);
			TextView info = (TextView) findViewById(R.id.mc_info);
			// On either error the activity lists and the adapter are left as they were.
			if (errorCode == 1) {
				info.setText(R.string.e_io);
				return;
			}
			if (errorCode == 2) {
				info.setText("Что-то пошло не так...");
				return;
			}
			// The activity lists are changed only here, on the UI thread, so the click listener
			// never reads them half-filled.
			names.clear();
			names.addAll(foundNames);
			urls.clear();
			urls.addAll(foundUrls);
			// With h1 text the heading names the city, for example "Авторы из города Москва:"; an
			// empty h1 or no h1 gives the generic heading.
			if (names.size() == 0) info.setText("Авторов из вашего города не найдено");
			else info.setText(city.length() == 0 ? "Авторы из вашего города:" : "Авторы из города " + city + ":");
			((ListView) findViewById(R.id.mc_list)).setAdapter(new AuthorslistAdapter(MyCityActivity.this, names));
		}
	}
}
