/*
 * Lists comments fetched page by page from the address in the "aurl" extra and lets the user open
 * each comment's fic or its comments. onCreate sets up the list, the loading footer and the
 * listeners, then starts the first LoadTask. The scroll listener starts another task when the last
 * row is visible, nextPage is above 1 and no task is running. LoadTask parses one page off the UI
 * thread and moves nextPage on or resets it. Its onPostExecute appends the rows, toggles the
 * footer and the empty-text view, and then clears loadTask so a later load can start.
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
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PostedcommActivity extends Activity {
	
	/**
	 * Empty-state view, shown only when a load succeeded and the list is still empty.
	 */
	private TextView textView;
	private ListView listView;
	private CommListAdapter adapter;
	private String aurl;
	private ArrayList<CommLi> list;
	/**
	 * Page to fetch next. Values above 1 mean more pages remain. It resets to 1 after the last
	 * page or a failed one, which stops scroll loading.
	 */
	private int nextPage;
	/**
	 * Non-null while a load is running; the scroll listener checks it so that only one task runs
	 * at a time.
	 */
	private LoadTask loadTask;
	private LinearLayout mLoadingFooter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_postedcomm);
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				// getActionBar can return null, for example under a theme without an action bar;
				// the exception is swallowed so the screen still opens.
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) { }
		}
		mLoadingFooter = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
		// Setting a listener makes the footer clickable, so taps on it are consumed by the footer
		// instead of reaching the list's item click handler.
		mLoadingFooter.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
			}
		});
		listView = (ListView) findViewById(R.id.listView);
		textView = (TextView) findViewById(R.id.textView);
		String title=getIntent().getStringExtra("ttl");
		// The title extra goes into the action bar subtitle when there is an action bar; otherwise
		// it is appended to the window title.
		if (title!=null && Build.VERSION.SDK_INT >= 11) {
			if (getActionBar()!=null)
			getActionBar().setSubtitle(title);
			else setTitle(getTitle()+": "+title);
		}
		aurl=getIntent().getStringExtra("aurl");
		nextPage=1;
		list=new ArrayList<CommLi>();
		adapter=new CommListAdapter(this, list);
		// The footer is added before setAdapter because older platforms require footers to be
		// added first.
		listView.addFooterView(mLoadingFooter);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i,
					long l) {
				// Held in a final local so the dialog callback can still read it after onItemClick
				// returns.
				final CommLi commLi=(CommLi) listView.getItemAtPosition(i);
				new AlertDialog.Builder(PostedcommActivity.this)
						.setItems(new String[]{"Открыть фанфик", "Открыть отзывы"},
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										switch (i) {
											case 0:
												Intent intent1 = new Intent(PostedcommActivity.this, FicViewer.class);
												intent1.putExtra("furl", commLi.ficurl);
												startActivity(intent1);
												break;
											case 1:
												Intent intent = new Intent(PostedcommActivity.this, CommentsActivity.class);
												// The href is site-relative; the comments page needs the full URL.
												intent.putExtra("furl", "https://mobile.ficbook.net"+commLi.ficurl);
												startActivity(intent);
												break;
										}
									}
								})
						.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								dialogInterface.cancel();
							}
						})
						.setCancelable(true)
						.create().show();


			}
		});
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) { }
			@Override
			public void onScroll(AbsListView absListView, int firstItem,
								 int visibleCount, int totalCount) {
				// True when the last adapter row, footer included, is on screen: firstItem 15 plus
				// visibleCount 5 equals totalCount 20.
				boolean loadMore =	visibleCount > 0 && (firstItem + visibleCount == totalCount);
				// onScroll fires many times while scrolling, so the loadTask check is what keeps
				// loads from overlapping.
				if (loadMore && nextPage > 1 && loadTask == null) {
					loadTask = new LoadTask();
					loadTask.execute();
				}
			}
		});
		// The first page is loaded without waiting for a scroll.
		loadTask=new LoadTask();loadTask.execute();
	}
	
	private class LoadTask extends AsyncTask<Void, Void, ArrayList<CommLi>> {
		@Override
		protected ArrayList<CommLi> doInBackground(Void... params) {
			ArrayList<CommLi> commLis=new ArrayList<CommLi>();
			CommLi item;
			try {
				// Fetches the comments page for nextPage; for the second page the address is aurl
				// + "/comments?p=2".
				Document doc = (new FbSession(getApplicationContext())).getPage(aurl+"/comments?p="+nextPage);
				for (Element o:doc.select("table.comment_table")) {
					// Each table is parsed inside its own try, so one lacking a body or date cell
					// is skipped and the rest of the page still loads.
					try {
						item=new CommLi(0);
						item.sender="";
						item.senderurl="";
						item.body=o.select("div.comment_body").first().text();
						// The first link whose href contains "/readfic/" gives the fic; without
						// one, ficname and ficurl keep whatever the CommLi(0) constructor set.
						Element el=o.getElementsByAttributeValueContaining("href", "/readfic/").first();
						if (el!=null) {item.ficname=el.text();
							item.ficurl=el.attr("href");}
						item.date=o.select("td.comment_head_date").first().text();
						commLis.add(item);
					} catch (Exception e) {	}
				}
				// a "next" link in the paging block means there is another page
				try {
					// Without the marker, nextPage goes back to 1, so the scroll listener stops
					// asking for pages.
					if (doc.select("DIV.paging_next_prev").html().contains("дующая</a>")) nextPage++;
					else nextPage=1;
				} catch (NullPointerException e) {
					nextPage=1;
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A failed page stops scroll loading instead of being retried on every scroll.
				nextPage=1;
				return null;
			}
			return commLis;
		}
		
		@Override
		protected void onPostExecute(ArrayList<CommLi> result) {
			super.onPostExecute(result);
			// A null result means the fetch failed: a toast is shown and no rows are added.
			if (result==null) Toast.makeText(PostedcommActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			else list.addAll(result);
			adapter.notifyDataSetChanged();
			// The footer is removed and then added again only while pages remain, so it stays
			// below the new rows and disappears after the last page.
			if (listView.getFooterViewsCount()!=0) listView.removeFooterView(mLoadingFooter);
			if (nextPage>1) listView.addFooterView(mLoadingFooter);
			// The empty text appears only after a successful load that left no rows, not after an
			// error.
			textView.setVisibility(list.size()==0&&result!=null?View.VISIBLE:View.GONE);
			// Cleared last, so a scroll can start the next page only once this result is in the
			// list.
			loadTask=null;
		}
	}
    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The action bar's up arrow only closes this screen.
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
