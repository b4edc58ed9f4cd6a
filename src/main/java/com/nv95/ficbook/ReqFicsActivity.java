/*
 * Shows a paged list of entries, each with a title, a sender and a date, scraped from the page
 * named by the "furl" extra. FanficsListTask fetches each page through FbSession and reads its
 * table rows into CommLi items. It then appends them to fics, which backs a single
 * CommListAdapter. NextPage and busy are shared state: the background parse sets NextPage from the
 * page's next link, and the scroll listener starts another load only when NextPage is above 1 and
 * busy is false. A spinner covers the first load, a footer row shows that more pages remain, and
 * tapping or long-pressing a row opens another activity.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.select.Elements;

public class ReqFicsActivity extends Activity {
	/**
	 * Absolute page URL: relative values from the intent are prefixed in onCreate, and later pages
	 * are requested as furl plus "?p=N".
	 */
	String furl;
	/**
	 * Every row loaded so far, in page order; the adapter is built on this same list, so appending
	 * to it and calling notifyDataSetChanged refreshes the view.
	 */
	ArrayList<CommLi> fics;
	
	/**
	 * Page number to fetch next, or 1 when no page follows; the background parse writes it, and
	 * the scroll listener and onPostExecute read it. Example: the first page has a next link, so
	 * this becomes 2, and scrolling to the end then loads ?p=2.
	 */
	int NextPage=1;
	/**
	 * True from onPreExecute until the end of onPostExecute, so repeated onScroll callbacks at the
	 * list end start only one load.
	 */
	boolean busy = false;
	CommListAdapter adapter;
	ListView mList;
	/**
	 * Inflated once and attached to the list only while NextPage is above 1.
	 */
	LinearLayout mLoadingFooter;
	
	/**
	 * Spins pull_to_refresh_image around its centre, two full turns per 1200 ms (600 degrees a
	 * second), until hideLoader clears it. Returns early when fl_U is gone or missing, so once
	 * hideLoader has hidden it, later page loads show no spinner here.
	 */
	void animateLoader() { // анимировать лоадер
        try {
            if (findViewById(R.id.fl_U).getVisibility() == View.GONE) return; // если не нужно - выйти
        }catch(NullPointerException e) {return;}
        Animation mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
        		0.5f); // создаем анимацию
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        View loader = findViewById(R.id.pull_to_refresh_image);
        if (loader != null) loader.startAnimation(mRotateAnimation); // проигрываем
    }
	
	/**
	 * Acts only while fl_U is visible: it stops the spin, plays loader_hide and sets GONE only
	 * when that animation ends, so the fade is seen before the view disappears.
	 */
	void hideLoader() { // плавно убрать лоадер
		final View loader = findViewById(R.id.fl_U);
		if (loader == null) return;
        if (loader.getVisibility() == View.VISIBLE) {
        	findViewById(R.id.pull_to_refresh_image).clearAnimation(); // Убираем анимацию
        	Animation hide = AnimationUtils.loadAnimation(this, R.anim.loader_hide); // Загружаем анимацию
        	hide.setAnimationListener(new Animation.AnimationListener() { // Слушатель событий анимации
				@Override
				public void onAnimationEnd(Animation animation) {
					loader.setVisibility(View.GONE); // убираем лоадер
				}
				@Override public void onAnimationRepeat(Animation animation) {}
				@Override public void onAnimationStart(Animation animation) {}
			});
        	loader.startAnimation(hide); // Проигрываем
        } 
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_fanfics);
		
		LayoutInflater layoutInflater =(LayoutInflater)ReqFicsActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Inflated without a parent so the same view can be added to and removed from the list as
		// a footer.
		mLoadingFooter=(LinearLayout)layoutInflater.inflate(R.layout.loading, null);
		
		mList = (ListView) findViewById(R.id.lvFanfics);
		mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absView, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// True when the last adapter row, footer included, is on screen;
				// visibleItemCount>0 ignores callbacks while no row is shown.
				if (visibleItemCount>0 && (firstVisibleItem + visibleItemCount == totalItemCount)
						&& NextPage>1 && !busy) { // Если последний элемент и есть следующая
					new FanficsListTask().execute(furl+"?p="+NextPage); // Загружаем
				}
			}
		});
		// The action bar, and with it the up arrow, exists only from API 11.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		furl = getIntent().getStringExtra("furl");
		
		
		if (furl!=null) {
			if (furl.startsWith("https://")==false) { // Создаем полный URL
				furl="https://mobile.ficbook.net"+furl;
			}
		} else {
			finish();
		}
		fics = new ArrayList<CommLi>();
		
		String ttl = getIntent().getStringExtra("ttl"); // Получить заголовок
		// A missing or empty title keeps the activity's default label.
		if (ttl!=null && !ttl.equals("")) {
			this.setTitle(ttl);
		}
		
		// The first page uses furl unchanged; NextPage is still 1, so this page's parse decides
		// whether paging continues.
		new FanficsListTask().execute(furl); // Загружаем первую страницу
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
	   return super.onPrepareOptionsMenu(menu);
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
	
	// Загрузка фиков в фоне
		class FanficsListTask extends AsyncTask<String, Void, String> {
			/**
			 * Rows parsed by this run only; onPostExecute appends them to fics, including any rows
			 * read before a parse error stopped the loop.
			 */
			ArrayList<CommLi> items;
			String ficTitle;
			String dateText;
			String senderName;
			String ficUrl,senderUrl;
			int rating;
			int counter=0;
			/**
			 * 1 marks an IOException and 2 a NullPointerException from a missing element;
			 * onPostExecute picks its toast from this value.
			 */
			int errorCode=0; // 0 - ошибки нет
			
			@Override
			protected void onPreExecute() {
				busy = true;
				items = new ArrayList<CommLi>();
				animateLoader(); // Анимируем лоадер
				
			}
			
			@Override
			protected String doInBackground(String[] params) {
				
				try {
					FbSession session = new FbSession(getApplicationContext());
					org.jsoup.nodes.Document doc = session.getPage(params[0]);
					// If td.main_cell is absent, the paging check falls into its catch, and the
					// select on rows below then throws the NullPointerException that sets
					// errorCode 2.
					org.jsoup.nodes.Element cell = doc.select("td.main_cell").first();
					senderName = "";
					
					try	{ // listpages
						// A next link is recognised by the end of its text inside the paging
						// block; any other content ends paging.
						if (cell.select("DIV.paging_next_prev").html().contains("дующая</a>")) {
							NextPage++; // Следующая страница
						} else {
							NextPage=1; // Закончить
						}
					} catch (NullPointerException e) {
						NextPage=1; // Страниц нет
					}
					Elements rows = cell.select("tr");
					Iterator<org.jsoup.nodes.Element> row = rows.iterator(); // Построчно
					// The first tr is a header and is skipped; a page with no tr returns early
					// with no items and no error.
					if (row.hasNext()) {
						row.next(); // Пропускаем заголовочный
					} else {
						return ""; // Страницы пустые
					}
					// Начинаем лоадинг
					while (row.hasNext()) {
						org.jsoup.nodes.Element r = row.next();
						
						// Each row is read as three cells in order: the title link, the sender
						// link, then a span holding the date. A row missing any of them ends the
						// loop with errorCode 2.
						cell = r.select("td").first();
						ficTitle = cell.select("a").first().text();
						ficUrl = cell.select("a").first().attr("href");
						
						cell = cell.nextElementSibling();
						senderName = cell.select("a").first().text();
						senderUrl = cell.select("a").first().attr("href");
						
						cell = cell.nextElementSibling();
						dateText = cell.select("span").first().text();
						// Rows highlighted with the #ffff99 background get a "new" prefix on their
						// date text.
						if (r.hasAttr("style") && r.attr("style").contains("#ffff99")) {
							dateText = "Новое - "+dateText;
						}
						
						items.add(new CommLi(senderName, senderUrl, ficTitle, ficUrl,
								"",dateText,0));
					}
				} catch (IOException e) {
					e.printStackTrace();
					errorCode=1;
				} catch (NullPointerException e) {
					e.printStackTrace();
					errorCode=2;
				}
				return senderName;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				hideLoader();
				
				// Shown only when neither the list nor the page just loaded has a row.
				if (fics.size()+items.size()==0) {
					findViewById(R.id.tvNothing).setVisibility(View.VISIBLE);
				} else {
					findViewById(R.id.tvNothing).setVisibility(View.GONE);
				}
				if (errorCode==1) {
					Toast.makeText(ReqFicsActivity.this, ReqFicsActivity.this.getString(R.string.e_io), Toast.LENGTH_LONG).show(); 
				}
				if (errorCode==2) {
					Toast.makeText(ReqFicsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
				}
				
				if (mList!=null) {
					// The footer is removed first and re-added only if another page exists, so it
					// stays last and is dropped after the final page.
					if (mList.getFooterViewsCount()!=0) {
						mList.removeFooterView(mLoadingFooter); // Убираем
					}
					if (NextPage>1) {
						mList.addFooterView(mLoadingFooter); // Добавить, если надо
					}
					fics.addAll(items);
					
					// The adapter and both click listeners are set up once, on the first result;
					// later pages only notify the adapter that the shared list grew.
					if (adapter==null) {
						adapter=new CommListAdapter(ReqFicsActivity.this,fics);
						
						mList.setAdapter(adapter);
						
						mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
							@Override
							public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
								final CommLi com1 = (CommLi) mList.getItemAtPosition(position);
								// the loading footer row has no item
								if (com1 == null) return true;
								AlertDialog.Builder builder = new AlertDialog.Builder(ReqFicsActivity.this);
								// Dialog entries come from R.array.rf, and only index 0 has an
								// action.
								builder.setItems(getResources().getStringArray(R.array.rf), new DialogInterface.OnClickListener() { // Перечисляем все варианты
									@Override
								    public void onClick(DialogInterface dialog, int item) {
										switch (item) {
											case 0: // открыть заявку
												String furl = com1.ficurl;
												Intent intent = new Intent(ReqFicsActivity.this, RequestViewer.class);
												intent.putExtra("furl", furl); // Передаем URL
												startActivity(intent);
												break;
										}
								    }
								});
								
								builder.setCancelable(true);
								AlertDialog alert = builder.create();
								alert.show();
								// consumed, so lifting the finger does not also open the work
								return true;
							}
							
						});
						
						mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent,View view, int position, long id) {
								CommLi com1 = (CommLi) mList.getItemAtPosition(position);
								// the loading footer row has no item
								if (com1 == null) return;
								Intent intent = new Intent(ReqFicsActivity.this, FicViewer.class);
								// A tap opens FicViewer with the row's senderurl, while the
								// long-press entry passes ficurl to RequestViewer.
								intent.putExtra("furl", com1.senderurl);
								startActivity(intent);
							}
						});
						
					} else {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(ReqFicsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
				}
				// Released last, after the footer and data are updated, so the next scroll check
				// sees the new NextPage.
				busy=false;
			}
			
		}

}
