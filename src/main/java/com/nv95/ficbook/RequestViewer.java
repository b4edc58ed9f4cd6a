/*
 * Shows one request page from the mobile site. The page path comes in the "furl" extra and
 * ReqLoadTask loads it in the background, then fills in the title, two text sections and a list of
 * linked works. ReqLoadTask also stores the request id and the like and bookmark state in fields
 * that the menu code shares. ReqActTask later posts a like or bookmark toggle with that id and
 * flips the same fields, so the menu actions rely on the load having finished first. Tapping a
 * listed work opens FicViewer with that work's link.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class RequestViewer extends Activity {
	/**
	 * fics holds the link texts and furls the hrefs at the same index, so the adapter shows fics
	 * and a tap at position n opens furls.get(n).
	 */
	ArrayList<String> fics, furls;
	/**
	 * Taken from the loaded page and sent with every like or bookmark post and to the comments
	 * screen; it stays null until a load finds it.
	 */
	String data_request_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reqview);
		// The Up arrow needs an ActionBar, which only exists from Honeycomb on; the home case in
		// onOptionsItemSelected then finishes the activity.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		fics = new ArrayList<>();
		furls = new ArrayList<>();
		//обработчик кнопки открытия списка фанфиков
		if (findViewById(R.id.btnOpenDr) != null) {
			// Layouts without this button skip the handler.
			findViewById(R.id.btnOpenDr).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SlidingDrawer dr = (SlidingDrawer) findViewById(R.id.drawer);
					if (dr != null) {
						dr.animateOpen();
						// The button is hidden while the drawer is open and shown again by
						// onBackPressed when it closes the drawer.
						findViewById(R.id.btnFics2).setVisibility(View.GONE);
					}
				}
			});
		}
		//начинаем загрузку...
		String furl = getIntent().getStringExtra("furl");
		ReqLoadTask rlt = new ReqLoadTask();
		rlt.execute("https://mobile.ficbook.net" + furl);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home: {
			finish();
			return true;
		}
		case R.id.action_submenu: {
			// Re-applies the like and bookmark state to the submenu's items before it is shown,
			// since they live inside it.
			onPrepareOptionsMenu(item.getSubMenu());
			return true;
		}
		case R.id.action_likereq: {
			// The menu check state mirrors mState, as set in onPrepareOptionsMenu, so it is copied
			// back before ReqActTask decides whether to like or unlike.
			ActId = 1;
			if (item.isChecked()) {
				mState = 1;
			} else {
				mState = 0;
			}
			new ReqActTask().execute();
			return true;
		}
		case R.id.action_favreq: {
			ActId = 2;
			mRFav = item.isChecked();
			new ReqActTask().execute();
			return true;
		}
		case R.id.action_commreq: {
			Intent act = new Intent(this, ReqCommentsActivity.class);
			act.putExtra("id", data_request_id);
			act.putExtra("sttl", ((TextView)findViewById(R.id.tvTitle)).getText().toString());
			startActivity(act);
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs again after invalidateOptionsMenu on Honeycomb and later; on older versions it runs
		// each time the menu opens, so these values always track the latest fields.
		menu.findItem(R.id.action_likereq).setChecked(mState == 1);
		menu.findItem(R.id.action_favreq).setChecked(mRFav);
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			//без ActionBar отметки пунктов не видны, меняем заголовок и иконку
			if (mState == 1) {
				menu.findItem(R.id.action_likereq).setTitle("Не интересно");
				menu.findItem(R.id.action_likereq).setIcon(R.drawable.ic_menu_unlike);
			} else {
				menu.findItem(R.id.action_likereq).setTitle("Это интересно");
				menu.findItem(R.id.action_likereq).setIcon(R.drawable.ic_menu_like);
			}
			if (mRFav) {
				menu.findItem(R.id.action_favreq).setTitle("Из закладок");
				menu.findItem(R.id.action_favreq).setIcon(R.drawable.ic_menu_unfav);
			} else {
				menu.findItem(R.id.action_favreq).setTitle("В закладки");
				menu.findItem(R.id.action_favreq).setIcon(R.drawable.ic_menu_fav);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		SlidingDrawer dr = (SlidingDrawer) findViewById(R.id.drawer);
		//если выдвижной панели нет - обычное поведение
		if (dr == null) {
			super.onBackPressed();
		} else if (dr.isOpened()) {
			dr.animateClose();
			//снова показываем кнопку открытия списка, если она есть
			if (findViewById(R.id.btnFics2) != null) {
				findViewById(R.id.btnFics2).setVisibility(View.VISIBLE);
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.request, menu);
		return super.onCreateOptionsMenu(menu);
	}

	class ReqLoadTask extends AsyncTask<String, Void, String> {
		Element doc;
		String result;
		@Override
		protected void onPreExecute() {
			
		}

		/**
		 * er is 1 after a network failure and selects the I/O error toast.
		 */
		int attempts = 0;
		int er = 0;
		int retries;

		@Override
		protected String doInBackground(String... urls) {
			try {
				// Only the first td.main_cell is parsed; if the page has none, doc stays null and
				// onPostExecute shows the generic error.
				doc = new FbSession(getApplicationContext()).getPage(urls[0]).select("td.main_cell").first();
				data_request_id = doc.getElementsByAttribute("data-request-id").first().attr("data-request-id");
				// The request counts as liked when a like link carrying both classes exists.
				if (doc.select("A.request_like_button.request_liked").size() > 0) {
					mState = 1;
				} else {
					mState = 0;
				}
				// mRFav is true when the bookmark link's style contains "none".
				mRFav = doc.select("A.bookmark_request").first().attr("style").contains("none");
			} catch (IOException e) { 
				e.printStackTrace();
				er = 1;
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			if (er == 1) {
				Toast.makeText(RequestViewer.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
				return;
			} else if (er == 2 || doc == null) {
				Toast.makeText(RequestViewer.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
				return;
			} else {
				((TextView)findViewById(R.id.tvTitle)).setText(doc.select("h1").first().text());
				// The sections are cut from the raw HTML of the first cell of the first table, not
				// from parsed nodes.
				String html = doc.select("table").first().select("td").first().html();
				// Each section runs from its bold heading to the next one, searched from the
				// previous match, so the headings must appear in this order. If li=10 and le=50,
				// the text is html[10..49]. A missing heading or div gives -1, and the page is
				// reported as unreadable.
				Elements els;
				try {
					int li = html.indexOf("<b>Желаемые");
					int le = html.indexOf("<b>Описание", li);
					((TextView)findViewById(R.id.tvDescrypt)).setText(new FicHeader(html.substring(li, le)).parseEx());
					li = le;
					le = html.indexOf("<b>Фанфики", li);
					((TextView)findViewById(R.id.tvContent)).setText(Html.fromHtml(html.substring(li, le)));
					li = le;
					le = html.indexOf("<div", li);
					// Only the links between the works heading and the next div are considered.
					els = Jsoup.parse(html.substring(li, le)).select("a");
				} catch (StringIndexOutOfBoundsException e) {
					Toast.makeText(RequestViewer.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
					return;
				}
				for (Element el : els) {
					//если класс пустой, то это фанфик
					if (el.className().equals("")) {
						fics.add(el.text());
						furls.add(el.attr("href"));
					}
				}
				//выводим список с фанфиками
				ListView mList = (ListView) findViewById(R.id.lvFics);
				mList.setAdapter(new ArrayAdapter<String>(RequestViewer.this, android.R.layout.simple_list_item_1, fics));
				mList.setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						Intent act = new Intent(RequestViewer.this, FicViewer.class);
						act.putExtra("furl", furls.get(position));
						startActivity(act);
					}
				});
			}
		}
	}


	/**
	 * ActId picks the action ReqActTask performs: 1 toggles the like and 2 toggles the bookmark.
	 * It is set just before each execute.
	 */
	int mState, ActId;//0 - не лайкнута, 1 - лайкнута
	boolean mRFav;//добавлена в избранное
	class ReqActTask extends AsyncTask<String, Void, Integer> {
		@Override
		protected void onPreExecute() {
			switch (ActId) {
			case 1:{
				break;
			}}
		}

		@Override
		protected Integer doInBackground(String... params) {
			// Each branch posts the opposite of the current state and flips the field itself, then
			// returns a code for the toast: 1 liked, 2 unliked, 5 bookmarked, 6 unbookmarked. Any
			// other ActId returns 0.
			switch (ActId) {
			case 1:{
				//проверяем лайкнута ли заявка
				if (mState == 0) {
					new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/requests/like", new String[]{
							"action", "like", "request_id", data_request_id
					});
					mState = 1;
					return 1;
				} else {
					new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/requests/like", new String[]{
							"action", "unlike", "request_id", data_request_id
					});
					mState = 0;
					return 2;
				}
			}
			case 2:{
				if (!mRFav) {
					new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/requests/bookmark", new String[]{
							"action", "bookmark", "request_id", data_request_id
					});
					mRFav = true;
					return 5;
				} else {
					new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/requests/bookmark", new String[]{
							"action", "unbookmark", "request_id", data_request_id
					});
					mRFav = false;
					return 6;
				}
			}}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// Forces onPrepareOptionsMenu to run again so the check marks show the flipped
				// state.
				invalidateOptionsMenu();
			}
			String mess = "";
			switch (res) {
			case 1: {
				mess = "Вы будете получать оповещения о написанных фанфиках";
				break;
			}
			case 2: {
				mess = "Вы отписались от заявки";
				break;
			}
			case 5: {
				mess = "Заявка добавлена в закладки";
				break;
			}
			case 6: {
				mess = "Заявка удалена из закладок";
				break;
			}
			case -1: {
				mess = "Произошла ошибка";
				break;
			}
			// Code 0 and any unlisted code show no toast.
			default:
				//ничего не выводим
				return;
			}
			Toast.makeText(getApplicationContext(), mess, Toast.LENGTH_SHORT).show();
		}

	}
}
