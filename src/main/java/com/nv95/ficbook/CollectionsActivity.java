/*
 * Shows the user's collections, fetched from the mobile site. On large landscape tablets it also
 * shows a second pane listing the fanfics of the chosen collection. onCreate picks the layout, and
 * CollsTask parses the collections page into CollsUrls and collectionItems, two index-aligned
 * lists that feed the pull-to-refresh list. On phones a tap opens FanficsActivity for that
 * collection. On tablets a tap, or CollsTask itself when it finds a collection, starts
 * FanficsListTask, which appends pages to ficItems and uses NextPage and busy to drive loading on
 * scroll.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CollectionsActivity extends Activity{
	ListView mList;
	LinearLayout mLoadingFooter;
	FicListAdapter adapter;
	/**
	 * URL of the collection shown in the tablet fic pane; each next-page request is built from it
	 * by adding the page parameter.
	 */
	String furl;
	ArrayList<FicLi> ficItems;
	boolean isTab = false;
	/**
	 * Number of the page to request next; a value of 1 means no further page is known, so the
	 * scroll handler and the loading footer stay idle.
	 */
	int NextPage = 1;
	/**
	 * Collection id and its followed state, read by FanficsListTask from a fic page and used by
	 * CollActTask to choose between follow and unfollow.
	 */
	String cid = null;
	boolean cff = false;
	/**
	 * True while a FanficsListTask runs; onScroll fires repeatedly while the end stays visible,
	 * and this keeps it from queuing the same page again.
	 */
	boolean busy = false;
	/**
	 * Link paths of the collections, index-aligned with collectionItems, whose maps hold the title
	 * under "t" and the description under "d" for the list adapter.
	 */
	ArrayList<String> CollsUrls = new ArrayList<String>();
	ArrayList<HashMap<String, String>> collectionItems	= new ArrayList<HashMap<String, String>>();
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	        this.finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	/**
	 * Shows the fl_U loader inside content_pane and spins its image endlessly, two full turns
	 * every 1200 ms; if the pane or loader is missing it returns without animating.
	 */
	void animateLoader_2()
	{
		try{findViewById(R.id.content_pane).findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
		}
		catch(NullPointerException e){return;}
		
		  Animation mRotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		  mRotateAnimation.setInterpolator(new LinearInterpolator());
		  mRotateAnimation.setDuration(1200);
		  mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		  mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
	      
		  View mHeaderImage = findViewById(R.id.content_pane).findViewById(R.id.pull_to_refresh_image);
		  if (mHeaderImage != null)
	          mHeaderImage.startAnimation(mRotateAnimation);
	}
	/**
	 * Stops the spin and plays loader_hide, hiding the loader only when that animation ends so it
	 * fades out; does nothing when the loader is absent or already not visible.
	 */
	void hideLoader_2()
	{
		final View loader = findViewById(R.id.content_pane).findViewById(R.id.fl_U);
		if(loader==null || loader.getVisibility()!=View.VISIBLE) return;
		
		  View mHeaderImage = findViewById(R.id.content_pane).findViewById(R.id.pull_to_refresh_image);
		  mHeaderImage.clearAnimation();
		  Animation animationHide = AnimationUtils.loadAnimation(CollectionsActivity.this, R.anim.loader_hide);
		  animationHide.setAnimationListener(new AnimationListener(){

	            @Override
	            public void onAnimationStart(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	
	            	loader.setVisibility(View.GONE);

	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }
	            
	        });
		  loader.startAnimation(animationHide);
	}
	/**
	 * Counts as a tablet only when all three hold: API 11 or later, landscape orientation, and a
	 * screen size class of large or above, so a large tablet held in portrait gets the phone
	 * layout.
	 */
	public boolean isTablet(){
	    return (Build.VERSION.SDK_INT >= 11) && (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)
	    		&& 	((getResources().getConfiguration().screenLayout &
	            Configuration.SCREENLAYOUT_SIZE_MASK)
	            >= Configuration.SCREENLAYOUT_SIZE_LARGE);
	}
	/**
	 * Sets up the two-pane layout: an empty fic list, the loader hidden until a collection is
	 * picked, a footer view reused for paging, and loading on scroll for the fic list.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void initTab()
	{
		isTab = true;
		ficItems = new ArrayList<FicLi>();
		hideLoader_2();
		 LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 mLoadingFooter = (LinearLayout)inflater.inflate(R.layout.loading, null);
		 mList = (ListView)findViewById(R.id.lvFanfics);
		mList.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				if(busy) return;
				// load the next page once the end of the list is reached
				 if ((visibleItemCount > 0)) 
				 {
				        // The last row is on screen when the first visible index plus the visible
				        // count reaches the total, e.g. 10 + 5 == 15.
				        if (firstVisibleItem + visibleItemCount == totalItemCount) 
				        {
				            // Loads the next page only when one is known. For example, NextPage 3
				            // requests furl with "?p=3", or "&p=3" when furl already has a query.
				            if(NextPage>1) new FanficsListTask().execute(furl+(furl.contains("?")?"&p=":"?p=")+NextPage);
				        }
				      }
			}
		});
		PullToRefreshListView lvMain = (PullToRefreshListView)findViewById(R.id.lvColls);
		lvMain.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				
				// position-1 turns the list position into the CollsUrls index; the pane is reset
				// and a null adapter makes the next load install a fresh one.
				furl = "https://mobile.ficbook.net"+CollsUrls.get(position-1);
				ficItems = new ArrayList<FicLi>();
				NextPage = 1;
				animateLoader_2();
				adapter = null;
				new FanficsListTask().execute(furl);
			}
		});
		// Single choice lets the chosen collection stay marked in the activated-style rows.
		lvMain.getRefreshableView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
	}
	/**
	 * Picks the layout and wires the collection list for it, then builds the spin animation before
	 * animateLoader uses it, and starts the first CollsTask.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if(isTablet())
		{setContentView(R.layout.activity_colls_tab);
		initTab();
		}
		else {
		setContentView(R.layout.fragment_collections);
		PullToRefreshListView lvMain = (PullToRefreshListView)findViewById(R.id.lvColls);
		lvMain.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Unlike tablet mode, the bare link path is passed, not a full URL.
				String furl = CollsUrls.get(position-1);
				Intent intent = new Intent(CollectionsActivity.this, FanficsActivity.class);
				intent.putExtra("furl", furl);
				intent.putExtra("eFilter",false);
				intent.putExtra("sttl", "Сборник");
				intent.putExtra("ic", true);
				// The title is the row's first line cut before its last "(", so a row reading
				// "Stories (12)" passes "Stories ".
				intent.putExtra("ttl",((TextView)view.findViewById(android.R.id.text1)).getText().toString().substring(0, ((TextView)view.findViewById(android.R.id.text1)).getText().toString().lastIndexOf("(")));
				startActivity(intent); 
			}
		});
		}
		// The Up arrow leads to onOptionsItemSelected, which finishes the activity.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)try{ getActionBar().setDisplayHomeAsUpEnabled(true); }catch(NullPointerException e){};
		  mRotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		  mRotateAnimation.setInterpolator(new LinearInterpolator());
		  mRotateAnimation.setDuration(1200);
		  mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		  mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		  String ttl = getIntent().getStringExtra("ttl");
		    // An absent or empty title extra keeps the default title.
		    if(ttl!=null) if(!ttl.equals("")) setTitle(ttl);
	       animateLoader();
	       new CollsTask().execute("https://mobile.ficbook.net/home/collections?type=other");
	}
	private Animation mRotateAnimation;
	/**
	 * Starts the spin only while fl_U is not GONE; a missing loader also returns early.
	 */
	void animateLoader()
	{
		try{if(findViewById(R.id.fl_U).getVisibility()==View.GONE) return;}
		catch(NullPointerException e){return;}
		
		 View mHeaderImage = findViewById(R.id.pull_to_refresh_image);
		  if (mHeaderImage != null)
	          mHeaderImage.startAnimation(mRotateAnimation);
	}
	/**
	 * The same fade-out as hideLoader_2 but searched across the whole window, and skipped when
	 * loader_hide yields no animation, which leaves the loader shown.
	 */
	void hideLoader()
	{
		 final View loader = findViewById(R.id.fl_U);
		  if(loader==null || loader.getVisibility()!=View.VISIBLE) return;
		  findViewById(R.id.pull_to_refresh_image).clearAnimation();
		  Animation animationHide = AnimationUtils.loadAnimation(CollectionsActivity.this, R.anim.loader_hide);
		  if(animationHide!=null) animationHide.setAnimationListener(new AnimationListener(){

	            @Override
	            public void onAnimationStart(Animation animation) {

	            }

	            @Override
	            public void onAnimationEnd(Animation animation) {
	            	
	            	loader.setVisibility(View.GONE);

	            }

	            @Override
	            public void onAnimationRepeat(Animation animation) {

	            }
	            
	        });
		  if(animationHide!=null) loader.startAnimation(animationHide);
	}
	/**
	 * Loads and parses the collections page off the UI thread, then rebuilds the collection list
	 * on it.
	 */
	class CollsTask extends AsyncTask<String,Void,String>
	{
		Element element;
		String text;
		int rating,errorCode = 0;
		/**
		 * The rows read in the background. onPostExecute puts them in place of the shown lists, on
		 * the UI thread, so a refresh replaces the list instead of extending it.
		 */
		ArrayList<String> urls = new ArrayList<String>();
		ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(String[] params) {

			try {
				// If the page has no main cell, the NullPointerException is caught below and the
				// list comes out empty with no message.
				Document doc = new FbSession(getApplicationContext()).getPage(params[0]);
				Element ficList = doc.select("td.main_cell").first();

				Elements allThumbs = ficList.select("table.collection_thumb");
				text = "";
				for(Element tThumb:allThumbs)
				{
					// Each row is read in full before either list grows, so a row with a missing
					// cell is dropped alone and urls stays index-aligned with items.
					try{
					HashMap<String, String> nameItem = new HashMap<String, String>();
					Element tTitle=tThumb.select("td.title").first();
					text = tTitle.text();
					nameItem.put("t", text);
					text = tThumb.select("TD.descr").first().select("a").first().text();
					nameItem.put("d", text);
					text = tTitle.select("a").first().attr("href");
					items.add(nameItem);
					urls.add(text);
					}
					catch(Exception e){}

				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				// errorCode 1 marks a network failure, reported as a toast after the lists are
				// replaced.
				errorCode = 1;
			}
			catch (NullPointerException e) {
				e.printStackTrace();
			}
			
			return text;
		}
		protected void onPostExecute(String res)
		{
			super.onPostExecute(res);
			// Runs after an error too, so a failed load leaves both lists empty.
			CollsUrls.clear();
			CollsUrls.addAll(urls);
			collectionItems.clear();
			collectionItems.addAll(items);
			if(errorCode==1)
				Toast.makeText(CollectionsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			PullToRefreshListView lvMain = (PullToRefreshListView)findViewById(R.id.lvColls);
			hideLoader();
			 if(lvMain!=null){
				 lvMain.onRefreshComplete();
				 SimpleAdapter adapter;
				 // Tablets use the activated row layout so the checked collection is highlighted;
				 // both layouts map "t" to the first text line and "d" to the second.
				 if(isTab) adapter = new SimpleAdapter(CollectionsActivity.this, collectionItems,
							android.R.layout.simple_list_item_activated_2, new String[] { "t", "d" },
							new int[] { android.R.id.text1, android.R.id.text2});
				 else 
				    adapter = new SimpleAdapter(CollectionsActivity.this, collectionItems,
					android.R.layout.simple_list_item_2, new String[] { "t", "d" },
					new int[] { android.R.id.text1, android.R.id.text2});
			    lvMain.setAdapter(adapter);
			    // Pull-to-refresh starts a new CollsTask for the same page, whose onPostExecute
			    // sets this listener again.
			    lvMain.setOnRefreshListener(new OnRefreshListener<ListView>() {

					@Override
					public void onRefresh(
							PullToRefreshBase<ListView> refreshView) {
						new CollsTask().execute("https://mobile.ficbook.net/home/collections?type=other");
								
					}
				});
			    if((CollsUrls.size()!=0))
			    {
			    	// On tablets the first collection opens at once; row 1 is checked because it
			    	// holds CollsUrls index 0.
			    	if(isTab)
	    			{
	    			  lvMain.getRefreshableView().setItemChecked(1, true);
						
	    			  
	    			  furl = "https://mobile.ficbook.net"+CollsUrls.get(0);
	    			  // A refresh starts the fic pane afresh, as a tap on a collection does.
	    			  ficItems = new ArrayList<FicLi>();
	    			  NextPage = 1;
	    			  CollectionsActivity.this.adapter = null;
	    				new FanficsListTask().execute(furl);
	    			}
			    	
			    }
			 }
		}
	}
	/**
	 * Sends the request for collection cid, choosing by cff: false sends "follow", true sends
	 * "unfollow". Afterwards cff is flipped, a matching toast shows and the options menu is
	 * rebuilt.
	 */
	class CollActTask extends AsyncTask<String,String,Boolean>
	{

		@Override
		protected void onPreExecute() {
			
		}
		@Override
		protected Boolean doInBackground(String[] params) {
			new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/collection", new String[]{"collection_id", cid, "action", ((!cff)?"follow":"unfollow")});
			return true;
		}
		protected void onPostExecute(Boolean res)
		{if(cff){cff=false;Toast.makeText(CollectionsActivity.this, "Вы отписались от сборника", Toast.LENGTH_SHORT).show();}
		else {cff=true;Toast.makeText(CollectionsActivity.this, "Вы подписались на сборник", Toast.LENGTH_SHORT).show();}
		if(Build.VERSION.SDK_INT>11) invalidateOptionsMenu();
			super.onPostExecute(res);
		}
	}
	/**
	 * Fetches one page of fics for furl into its own ficItems, which the activity's list of the
	 * same name receives only in onPostExecute on the UI thread.
	 */
	class FanficsListTask extends AsyncTask<String,Void,String>
	{
		 String url;
		 String title;
		 String hatHtml;
		 String author;
		 int rating, count = 0,errorCode = 0;
		 String ratingText;
		 ArrayList<FicLi>ficItems;
		@Override
		protected void onPreExecute() {
			// Set before the background work starts, so scroll events during the load are ignored
			// until onPostExecute clears it.
			busy = true;
			  ficItems = new ArrayList<FicLi>();
		}
		@Override
		protected String doInBackground(String[] params) {
			try {
				
				Document doc = new FbSession(getApplicationContext()).getPage(params[0]);
				Element ficList = doc.select("td.main_cell").first();
				// Only a load with an "ic" extra while cid is still unset reads the collection id;
				// cff becomes true when the unfollow block's style lacks "none", that is when that
				// block is shown.
				if(cid==null&&getIntent().getBooleanExtra("ic", false))
				{
					cid = ficList.getElementsByAttribute("collection-id").first().attr("collection-id");
					cff = ficList.select("DIV.unfollow_collection").first().attr("style").contains("none")?false:true;
				}
				title = "";
				try
				{
				
					// NextPage advances only when the paging block contains the matched next-link
					// text; after page 1 it becomes 2, and a page without that link resets it to
					// 1, which ends paging.
					if(ficList.select("DIV.paging_next_prev").html().contains("дующая</a>"))
						NextPage = NextPage+1;
					else NextPage = 1;
				}
				catch(NullPointerException e) {NextPage = 1;}
				Elements ficThumbs = ficList.select("div.mobile_fanfic_thumb");
				for(Element currentFic:ficThumbs)
				{
					title = currentFic.select("a.title").text();
					author = currentFic.select("DIV.mobile_thumb_hat").select("a").first().text();
					ratingText = currentFic.select("span.mark_positive").text().trim();
					// A missing or non-numeric mark gives a rating of 0.
					try{rating = Integer.parseInt(ratingText.trim());}
					catch(NumberFormatException e){rating = 0;}
					hatHtml = currentFic.select("div.mobile_thumb_hat").html();
					url = currentFic.select("a.title").attr("href");
					// Premium and image flags come from plain substring tests on the row's HTML.
					boolean isPremium = currentFic.html().contains("class=\"premium_f");
					boolean hasImage = currentFic.html().contains("<img");
					ficItems.add(new FicLi(title, url, rating, new FicHeader(hatHtml).parse(),hasImage,isPremium,false));
				}
				
				
			} catch (IOException e) {
				e.printStackTrace();
				errorCode = 1;
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				// errorCode 2 marks a page with an unexpected structure; rows read before the
				// failure are still appended.
				errorCode = 2;
			}
			
			return title;
		}
		protected void onPostExecute(String res)
		{
			super.onPostExecute(res);

			hideLoader_2();
			// The empty-state text shows only when neither the list nor this load has a row.
			if(CollectionsActivity.this.ficItems.size()+ficItems.size()==0)
				findViewById(R.id.tvNothing).setVisibility(View.VISIBLE);
			else findViewById(R.id.tvNothing).setVisibility(View.GONE);
			if(errorCode==1) Toast.makeText(CollectionsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			if(errorCode==2)  Toast.makeText(CollectionsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			if(mList!=null)
			{
          	    // The footer is removed and put back only when NextPage>1, so it shows only while
          	    // another page is expected.
          	    try{
          	    	if(mList.getFooterViewsCount()!=0)
          	    		mList.removeFooterView(mLoadingFooter);
          	    }catch(Exception e){}
			if(NextPage>1)mList.addFooterView(mLoadingFooter);
		      // Appending here on the UI thread keeps the adapter's list from changing during the
		      // background work.
		      CollectionsActivity.this.ficItems.addAll(ficItems);
			// A null adapter, set when a collection is chosen, makes this load install a new
			// adapter and click handler; later pages only notify it.
			if(adapter==null)
			{adapter = new FicListAdapter(CollectionsActivity.this, CollectionsActivity.this.ficItems);
			mList.setAdapter(adapter);
			mList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					  
					String _furl = "";
					try{

						// The fic link is kept as the tag of the row's title view; a row without
						// it is ignored.
						_furl = view.findViewById(R.id.f_i_title).getTag().toString();
					}
					catch(NullPointerException e){return;}

					Intent intent = new Intent(CollectionsActivity.this, FicViewer.class);
					intent.putExtra("furl", _furl);
					startActivity(intent); 
				
				}
			});}
			else adapter.notifyDataSetChanged();
			}
			else Toast.makeText(CollectionsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			if(Build.VERSION.SDK_INT>11) invalidateOptionsMenu();
			// Cleared last, after the list has grown, so the next end-of-list scroll can request
			// the following page.
			busy = false;
		}
	}
}
