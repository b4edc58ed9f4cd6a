/*
 * Shows a paged list of requests scraped from the page named by the "furl" extra. FanficsListTask
 * fetches a page through FbSession, turns each div.request_thumb into a FicLi and appends it to
 * lst, which backs a FicListAdapter. NextPage and busy are shared by the background parse,
 * onPostExecute and the scroll listener, which asks for the next page only when NextPage is above
 * 1 and no load is running. Tapping a row opens RequestViewer with the URL kept in the tag of the
 * row's title view.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

/*Просмотр списка заявок*/
public class ReqListActivity extends Activity {
	/**
	 * Set in onPreExecute and cleared in onPostExecute, so end-of-list scroll events start only
	 * one load at a time.
	 */
	boolean busy=false;
	
	FicListAdapter adapter;
	ListView mList;
	
	LinearLayout mLoadingFooter;
	
	String baseUrl;
	
	ArrayList<FicLi> lst;
	/**
	 * Page number to request next, or 1 once a page has no next link.
	 */
	int NextPage=1;
	
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) { // Выбор пункта в меню ActionBar...

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reqlist);
		if (android.os.Build.VERSION.SDK_INT >= 11) { // Показ кнопки домой
	        getActionBar().setDisplayHomeAsUpEnabled(true);
	    }
		
		String ttl = getIntent().getStringExtra("ttl"); // Получить заголовок
		if (ttl!=null) {
			this.setTitle(ttl);
		}
		baseUrl = getIntent().getStringExtra("furl");
		
		LayoutInflater layoutInflater =(LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		mLoadingFooter=(LinearLayout)layoutInflater.inflate(R.layout.loading, null);
		
		lst=new ArrayList<FicLi>();
		
		mList = (ListView) findViewById(R.id.listView);
        adapter = new FicListAdapter(this, lst); // адаптер списка заявок
        
        // The footer is attached before setAdapter, so the list shows the loading row during the
        // first fetch.
        mList.addFooterView(mLoadingFooter);
        mList.setAdapter(adapter);
        
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String _furl;
				try {
					// Ссылка хранится в теге заголовка
					View titleView = view.findViewById(R.id.f_i_title);
					// A row without that view, or with no tag on it, throws here, and the tap is
					// ignored.
					_furl=titleView.getTag().toString(); // проверить NullPointer
				} catch (NullPointerException e) {return;}
				Intent intent = new Intent(ReqListActivity.this, RequestViewer.class);
				intent.putExtra("furl", _furl); // Передаем URL
				startActivity(intent);
			};
		});
        
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absView, int scrollState) {}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				if (visibleItemCount>0 && (firstVisibleItem + visibleItemCount == totalItemCount)
						&& NextPage>1 && !busy) { // Если последний элемент и есть следующая
					
					// The page number is added as one more query parameter when baseUrl already
					// has a query. For example, a?b=1 with NextPage 3 becomes a?b=1&p=3, and a
					// plain "a" becomes a?p=3.
					if (baseUrl.contains("?")) {
						new FanficsListTask().execute(baseUrl+"&p="+NextPage); // Загружаем
					} else {
						new FanficsListTask().execute(baseUrl+"?p="+NextPage); // в конец
					}
				}
			}
		});
        // The first page uses baseUrl unchanged.
        new FanficsListTask().execute(baseUrl); // Загружаем список
		
	}

	
	// Загрузка заявок в фоне
	class FanficsListTask extends AsyncTask<String, Void, String> {
		ArrayList<FicLi> items;
		String title;
		String ratingText;
		int rating;
		String details;
		String url;
		int counter=0;
		int errorCode=0; // 0 - ошибки нет
		
		@Override
		protected void onPreExecute() {
			busy = true; // Захват
			items = new ArrayList<FicLi>();
		}
		
		@Override
		protected String doInBackground(String[] params) {
			
			try {
				FbSession session = new FbSession(getApplicationContext());
				org.jsoup.nodes.Document doc = session.getPage(params[0]);
				// If td.main_cell is missing, the paging check falls into its catch, and the
				// loop's select then throws, setting errorCode 2.
				org.jsoup.nodes.Element cell = doc.select("td.main_cell").first();
				title = "";
				
				try	{ // listpages
					if (cell.select("DIV.paging_next_prev").html().contains("дующая</a>")) {
						NextPage++; // Следующая страница
					} else {
						NextPage=1; // Закончить
					}
				} catch (NullPointerException e) {
					NextPage=1; // Страниц нет
				}
				for (org.jsoup.nodes.Element item : cell.select("div.request_thumb")) {
					title = item.select("a.title").text();
					// An empty or non-numeric like count becomes 0 instead of failing the whole
					// page.
					ratingText = item.select("div.request_like_cnt_number").text().trim();
					try {
						rating = Integer.parseInt(ratingText);
					} catch (Exception e ) { rating=0;}
					// The parameters HTML and the description HTML are joined by a newline before
					// FicHeader parses them.
					details = item.select("div.request_parameters").html()+"\n";
					details += item.select("div.request_description").html();
					url = item.select("a.title").attr("href");
					
					items.add(new FicLi(title, url,rating,new FicHeader(details).parse(),
							false,false,false));
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorCode=1;
			} catch (NullPointerException e) {
				e.printStackTrace();
				errorCode=2;
			}
			return title;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			if (errorCode==1) {
				Toast.makeText(ReqListActivity.this, ReqListActivity.this.getString(R.string.e_io), Toast.LENGTH_LONG).show(); 
			}
			if (errorCode==2) {
				Toast.makeText(ReqListActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			
			if (mList!=null) {
				// The footer is taken off and put back only while another page exists, keeping it
				// last and dropping it after the final page.
				if (mList.getFooterViewsCount()!=0) {
					mList.removeFooterView(mLoadingFooter); // Убираем
				}
				if (NextPage>1) {
					mList.addFooterView(mLoadingFooter); // Добавить, если надо
				}
				lst.addAll(items); // Добавляем в список
				// The adapter wraps lst itself, so appending and notifying is enough to show the
				// new rows.
				adapter.notifyDataSetChanged();
			} else {
				Toast.makeText(ReqListActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			busy=false; // Отпустить
			// Checked after every load; nothing here hides the label again.
			if (lst.size()==0) findViewById(R.id.tvEmpt).setVisibility(View.VISIBLE);
		}
		
	}
}
