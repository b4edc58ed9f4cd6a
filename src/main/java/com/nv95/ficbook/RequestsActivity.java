/*
 * Shows three paged lists of requests from the site as the pages of a ViewPager, one list for each
 * status query value (0, 1 and -1). Each list has its own AsyncTask class. It fetches one page
 * through FbSession and parses the request_thumb blocks into FicLi items off the UI thread, then
 * appends them to that list's ArrayList and refreshes its adapter. The background step moves
 * NextPage1..3 forward or resets them to 1, and the scroll listeners read them to decide whether
 * to request another page. An intent extra "my" switches the base address to the user's own
 * requests before any load starts.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class RequestsActivity extends Activity {
	FicListAdapter adapter1, adapter2, adapter3;
	ArrayList<FicLi> lst1, lst2, lst3;
	/**
	 * A single inflated footer view is added to all three lists, and each task removes and re-adds
	 * it to show whether that list has a further page.
	 */
	LinearLayout mLoadingFooter;
	ListView mList1, mList2, mList3;
	/**
	 * Every task sets this to true in onPreExecute and to false in onPostExecute, but only the
	 * scroll listeners read it before starting another page load.
	 */
	boolean busy = false;
	// true while a load of that list is under way, so a page change starts no second one
	boolean loading1 = false, loading2 = false, loading3 = false;
	/**
	 * Holds the page number to request next for each list, where 1 means no further page is known.
	 * Example: if page 1 shows a next link, NextPage1 becomes 2 and scrolling loads
	 * "?status=0&p=2". If that page also has one it becomes 3, otherwise it drops back to 1, which
	 * stops scroll loads and keeps the footer off.
	 */
	int NextPage1 = 1, NextPage2 = 1, NextPage3 = 1;
	/**
	 * Each task URL is this base plus a status parameter and, for later pages, a p parameter.
	 */
	private String baseUrl = "https://mobile.ficbook.net/requests";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_requests);
		// getActionBar exists only from Honeycomb on, so older releases skip the up button.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		// The my-requests menu item below reuses this activity with this extra. The check must run
		// before any task builds a URL from baseUrl.
		if (getIntent().getBooleanExtra("my", false)) {
			baseUrl = "https://mobile.ficbook.net/home/my_requests";
			setTitle(R.string.my_requests);
		}
		// The footer is inflated with no parent so that it can be attached as a list footer view.
		mLoadingFooter = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
		// First tab
		lst1 = new ArrayList<FicLi>();
		mList1 = (ListView) findViewById(R.id.tab1);
		adapter1 = new FicListAdapter(this, lst1);
		// Older ListView versions need addFooterView to be called before setAdapter.
		mList1.addFooterView(mLoadingFooter);
		mList1.setAdapter(adapter1);
		mList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int i, long l) {
				String url;
				try {
					url = v.findViewById(R.id.f_i_title).getTag().toString();
				} catch (NullPointerException e) {
					return;
				}
				Intent in = new Intent(RequestsActivity.this, RequestViewer.class);
				in.putExtra("furl", url);
				startActivity(in);
			}
		});
		mList1.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Fires when the last row, usually the loading footer, comes into view. visibleItemCount > 0
				// skips layout passes with nothing shown. NextPage1 stays 1 until a loaded page
				// reports a next link, so scrolling before the first load, or after the last page,
				// does nothing.
				if (visibleItemCount > 0 && firstVisibleItem+visibleItemCount == totalItemCount && NextPage1 > 1) {
					if (busy == false) {
						new FanficsListTask1().execute(baseUrl+"?status=0&p="+NextPage1);
					}
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

		});
		// Second tab
		lst2 = new ArrayList<FicLi>();
		mList2 = (ListView) findViewById(R.id.tab2);
		adapter2 = new FicListAdapter(this, lst2);
		mList2.addFooterView(mLoadingFooter);
		mList2.setAdapter(adapter2);
		// Lists 2 and 3 reuse the first list's click listener, so every tab opens RequestViewer
		// the same way.
		mList2.setOnItemClickListener(mList1.getOnItemClickListener());
		mList2.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0 && firstVisibleItem+visibleItemCount == totalItemCount && NextPage2 > 1) {
					if (busy == false) {
						new FanficsListTask2().execute(baseUrl+"?status=1&p="+NextPage2);
					}
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		// Third
		lst3 = new ArrayList<FicLi>();
		mList3 = (ListView) findViewById(R.id.tab3);
		// Here the footer is also attached before setAdapter, as the ListView ordering requires.
		mList3.addFooterView(mLoadingFooter);
		adapter3 = new FicListAdapter(this, lst3);
		mList3.setAdapter(adapter3);
		mList3.setOnItemClickListener(mList1.getOnItemClickListener());
		mList3.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (visibleItemCount > 0 && firstVisibleItem+visibleItemCount == totalItemCount && NextPage3 > 1) {
					if (busy == false) {
						new FanficsListTask3().execute(baseUrl+"?status=-1&p="+NextPage3);
					}
				}
			}
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		});
		// ViewPager
		List<View> pages = new ArrayList<View>();
		pages.add(findViewById(R.id.tab1));
		pages.add(findViewById(R.id.tab2));
		pages.add(findViewById(R.id.tab3));
		SamplePagerAdapter pagerAdapter= new SamplePagerAdapter(pages);
		ViewPager viewPager = (ViewPager) findViewById( R.id.pager );
		viewPager.setAdapter(pagerAdapter);
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			  public void onPageSelected(int position) {
				// cases fall through, so the following tabs are loaded as well
				switch (position) {
					// Page indexes run from 0. Page 0 has no case because its list is loaded at
					// the end of onCreate. Selecting index 1 starts loads for every still-empty
					// list among 1, 2 and 3, and index 2 does the same for lists 2 and 3. These
					// starts do not check busy, only whether that list is already loading.
					case 1:
						if (lst1.size() == 0 && !loading1) {
							new FanficsListTask1().execute(baseUrl+"?status=0");
						}
					case 2:
						if (lst2.size() == 0 && !loading2) {
							new FanficsListTask2().execute(baseUrl+"?status=1");
						}
					case 3:
						if (lst3.size() == 0 && !loading3) {
							new FanficsListTask3().execute(baseUrl+"?status=-1");
						}
				}
			}
		});
		// Only the first list is fetched at start, and the others wait for a page change.
		new FanficsListTask1().execute(baseUrl+"?status=0");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	            finish();
	            break;
	        case R.id.action_newreq:
				startActivity(new Intent(this,NewReqActivity.class));
	        	break;
	        case R.id.action_myreq:
				// This opens a new instance of this activity showing the user's own requests
				// through the "my" extra.
				startActivity(new Intent(this,RequestsActivity.class).putExtra("my", true));
	        	break;
       	   	case R.id.action_findreq:
	       	   	startActivity(new Intent(this, ReqSearchActivity.class));
	    		break;
       	   	case R.id.action_likedreq:
				Intent likedIntent = new Intent(RequestsActivity.this, ReqListActivity.class);
				likedIntent.putExtra("furl", "https://mobile.ficbook.net/home/liked_requests/list");
				likedIntent.putExtra("ttl", "Интересные мне заявки");
				startActivity(likedIntent);
	    		break;
       	   	case R.id.action_favsreq:
				Intent bookmarkedIntent = new Intent(RequestsActivity.this, ReqListActivity.class);
				bookmarkedIntent.putExtra("furl", "https://mobile.ficbook.net/home/bookmarked_requests");
				bookmarkedIntent.putExtra("ttl", "Заявки в закладках");
				startActivity(bookmarkedIntent);
	    		break;
	       	case R.id.action_reqfics:
				Intent reqFicsIntent = new Intent(RequestsActivity.this, ReqFicsActivity.class);
				reqFicsIntent.putExtra("furl", "https://mobile.ficbook.net/home/liked_requests");
				reqFicsIntent.putExtra("ttl", "Фанфики по интересным мне заявкам");
				startActivity(reqFicsIntent);
	    		break;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	    return true;
	}
	
	/**
	 * Loads one page for the first list. The parsing fields are scratch state for the background
	 * thread. Only onPostExecute, which runs on the UI thread, touches lst1 and adapter1.
	 */
	class FanficsListTask1 extends AsyncTask<String, Void, String> {
		String title, feedData, href, description, likeText;
		int retryCount = 0, likeCount, errorCode = 0;
		ArrayList<FicLi> items;
		protected void onPreExecute() {
			busy=true;
			loading1=true;
			// Each run starts with a fresh result list, so onPostExecute adds only this page's
			// items.
			items = new ArrayList<FicLi>();
		}
		@Override
		protected String doInBackground(String... feedUrl) {
			Element main; Document src;
			try {
				// IOException from the fetch sets errorCode to 1. If the page has no td.main_cell,
				// first() returns null. The paging check's own catch then resets NextPage1 to 1,
				// and the loop below throws, which ends with errorCode 2.
				src = new FbSession(getApplicationContext()).getPage(feedUrl[0]);
				main = src.select("td.main_cell").first();
				title = "";
				try {
					// If the paging block's HTML contains this next-link text fragment, the page
					// number moves forward by one. When the block is missing, select gives no
					// elements and html() gives an empty string, so NextPage1 resets to 1.
					if (main.select("DIV.paging_next_prev").html().contains("дующая</a>")) {
						NextPage1++;
					} else NextPage1 = 1;
				}  catch (NullPointerException e) {
					NextPage1 = 1;
				}
				for (Element f : main.select("div.request_thumb")) {
					title = f.select("a.title").text();
					// Like-count text is trimmed and parsed, and empty or non-numeric text gives
					// 0.
					likeText = f.select("div.request_like_cnt_number").text().trim();
					try
					{ likeCount = Integer.parseInt(likeText); }
					catch (Exception e)
					{ likeCount = 0; }
					// The request's parameter HTML and description HTML are joined with a newline,
					// then parsed by FicHeader for the FicLi item.
					description = f.select("div.request_parameters").html()+"\n";
					description+= f.select("div.request_description").html();
					href = f.select("a.title").attr("href");
					items.add(new FicLi(title, href, likeCount, new FicHeader(description).parse(), false, false, false));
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
			// Errors only show a toast, and the list update below still runs. Items parsed before
			// a mid-loop NullPointerException are therefore still shown.
			if (errorCode == 1) {
				Toast.makeText(RequestsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			if (errorCode == 2) {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			if (mList1!=null) {
				// The footer is removed and then re-added only when another page exists, which
				// keeps it after the newly added rows and hides it on the last page.
				if (mList1.getFooterViewsCount()!=0) mList1.removeFooterView(mLoadingFooter);
				if (NextPage1>1) mList1.addFooterView(mLoadingFooter);
				// New items are appended rather than replacing the list, so pages build up in load
				// order.
				lst1.addAll(items);
				adapter1.notifyDataSetChanged();
			} else {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			// Clearing both flags lets the scroll and page-change triggers start the next load for
			// this list.
			busy=false;
			loading1=false;
		}
	}
	/**
	 * Same flow as FanficsListTask1, but for the status=1 list, using NextPage2, lst2, adapter2
	 * and loading2.
	 */
	class FanficsListTask2 extends AsyncTask<String, Void, String> {
		String title, feedData, href, description, likeText;
		int retryCount = 0, likeCount, errorCode = 0;
		ArrayList<FicLi> items;
		protected void onPreExecute() {
			busy=true;
			loading2=true;
			items = new ArrayList<FicLi>();
		}
		@Override
		protected String doInBackground(String... feedUrl) {
			Element main; Document src;
			try {
				src = new FbSession(getApplicationContext()).getPage(feedUrl[0]);
				main = src.select("td.main_cell").first();
				title = "";
				try {
					// The same next-link test as in the first task moves forward or resets
					// NextPage2.
					if (main.select("DIV.paging_next_prev").html().contains("дующая</a>")) {
						NextPage2++;
					} else NextPage2 = 1;
				}  catch (NullPointerException e) {
					NextPage2 = 1;
				}
				for (Element f : main.select("div.mobile_fanfic_thumb")) {
				}
				for (Element f : main.select("div.request_thumb")) {
					title = f.select("a.title").text();
					likeText = f.select("div.request_like_cnt_number").text().trim();
					try
					{ likeCount = Integer.parseInt(likeText); }
					catch (Exception e)
					{ likeCount = 0; }
					description = f.select("div.request_parameters").html()+"\n";
					description+= f.select("div.request_description").html();
					href = f.select("a.title").attr("href");
					items.add(new FicLi(title, href, likeCount, new FicHeader(description).parse(), false, false, false));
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
			if (errorCode == 1) {
				Toast.makeText(RequestsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			if (errorCode == 2) {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			if (mList2!=null) {
				if (mList2.getFooterViewsCount()!=0) mList2.removeFooterView(mLoadingFooter);
				// The footer is shown again only when NextPage2 points at another page.
				if (NextPage2 > 1) mList2.addFooterView(mLoadingFooter);
				lst2.addAll(items);
				adapter2.notifyDataSetChanged();
			} else {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			busy=false;
			loading2=false;
		}
	}
	/**
	 * Same flow as FanficsListTask1, but for the status=-1 list, using NextPage3, lst3, adapter3
	 * and loading3.
	 */
	class FanficsListTask3 extends AsyncTask<String, Void, String> {
		String title, feedData, href, description, likeText;
		int retryCount = 0, likeCount, errorCode = 0;
		ArrayList<FicLi> items;
		protected void onPreExecute() {
			busy=true;
			loading3=true;
			items = new ArrayList<FicLi>();
		}
		@Override
		protected String doInBackground(String... feedUrl) {
			Element main; Document src;
			try {
				src = new FbSession(getApplicationContext()).getPage(feedUrl[0]);
				main = src.select("td.main_cell").first();
				title = "";
				try {
					// The same next-link test moves forward or resets NextPage3.
					if (main.select("DIV.paging_next_prev").html().contains("дующая</a>")) {
						NextPage3++;
					} else NextPage3 = 1;
				}  catch (NullPointerException e) {
					NextPage3 = 1;
				}
				for (Element f : main.select("div.mobile_fanfic_thumb")) {
				}
				for (Element f : main.select("div.request_thumb")) {
					title = f.select("a.title").text();
					likeText = f.select("div.request_like_cnt_number").text().trim();
					try
					{ likeCount = Integer.parseInt(likeText); }
					catch (Exception e)
					{ likeCount = 0; }
					description = f.select("div.request_parameters").html()+"\n";
					description+= f.select("div.request_description").html();
					href = f.select("a.title").attr("href");
					items.add(new FicLi(title, href, likeCount, new FicHeader(description).parse(), false, false, false));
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
			if (errorCode == 1) {
				Toast.makeText(RequestsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			if (errorCode == 2) {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			if (mList3!=null) {
				if (mList3.getFooterViewsCount()!=0) mList3.removeFooterView(mLoadingFooter);
				// The footer is shown again only when NextPage3 points at another page.
				if (NextPage3 > 1) mList3.addFooterView(mLoadingFooter);
				lst3.addAll(items);
				adapter3.notifyDataSetChanged();
			} else {
				Toast.makeText(RequestsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			busy=false;
			loading3=false;
		}
	}
	@Override
	protected void onDestroy() {
		// Before the superclass teardown, the pager gets an adapter built from an empty page list
		// in place of the one holding the three list views.
		ViewPager pager = (ViewPager) findViewById( R.id.pager );
		pager.setAdapter(new SamplePagerAdapter(new ArrayList<View>()));
		super.onDestroy();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    getMenuInflater().inflate(R.menu.reqs, menu);
		return super.onCreateOptionsMenu(menu);
	}
}
