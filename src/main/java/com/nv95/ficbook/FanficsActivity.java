/*
 * Shows a paged list of fanfic entries parsed from an HTML page and appends each further page as
 * the user scrolls to the bottom. FanficsListTask fetches and parses a page in the background into
 * its own list, then merges that list into the shared ficList on the UI thread. The busy flag and
 * the NextPage counter connect the scroll listener to the task, so a new page load starts only
 * when none is running and only while a next page is linked. When the intent asks for it, the page
 * also gives a collection id and follow state, which the options menu shows and CollActTask
 * toggles through an AJAX post. On API 11 and later, a multi-choice action mode collects checked
 * rows and passes the last URL segment of each to SyncService.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AbsListView.MultiChoiceModeListener;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FanficsActivity extends Activity {
	
	ListView mList;
	String furl,aurl;
	/**
	 * Number of the next page to request. A value of 1 means no further page is known, so the
	 * scroll listener starts nothing.
	 */
	int NextPage = 1;
	LinearLayout mLoadingFooter;
	FicListAdapter adapter;
	ArrayList<FicLi> ficList;
	/**
	 * Collection id from the page. While it is null, the follow menu item stays hidden and each
	 * page load tries the lookup again.
	 */
	String cid = null;
	Spinner spGenre,spSize,spRating;
	/**
	 * cff is true while the user follows the collection, and the menu icon and title follow it.
	 */
	boolean cff = false, full_q;
	/**
	 * Set in onPreExecute and cleared at the end of onPostExecute of a list task.
	 */
	boolean busy = false;
	/**
	 * Adapter positions of checked rows, in the order they were checked. Only InitActionMode
	 * creates it, so it stays null below API 11.
	 */
	ArrayList<Integer> sel = null;
	
	/**
	 * Does nothing once the fl_U overlay is gone or absent. A missing view makes getVisibility
	 * throw, and that exception is caught.
	 */
	void animateLoader(){
		try{
			if(findViewById(R.id.fl_U).getVisibility()==View.GONE) return;//If loader not activated call, nothing to do
		}catch (NullPointerException e) {
			return;
		}
        // 720 degrees over 1200 ms with a linear interpolator is a steady 600 degrees per second.
        // Because 720 is a multiple of 360, restarting from 0 shows no jump.
        Animation rotation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotation.setInterpolator(new LinearInterpolator());
        rotation.setDuration(1200);
        rotation.setRepeatCount(Animation.INFINITE);
        rotation.setRepeatMode(Animation.RESTART);
        View mPull = findViewById(R.id.pull_to_refresh_image);
        if(mPull!=null)mPull.startAnimation(rotation);
	}
	
	/**
	 * Acts only while the overlay is visible. After it is set GONE, animateLoader returns early,
	 * so the spinner shows only for the first load.
	 */
	void hideLoader(){
        final View loader = findViewById(R.id.fl_U);
        if(loader!=null && loader.getVisibility()==View.VISIBLE){
            findViewById(R.id.pull_to_refresh_image).clearAnimation();
            Animation alphaAnim = AnimationUtils.loadAnimation(this, R.anim.loader_hide);
            alphaAnim.setAnimationListener(new AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					//nothing
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					// nothing
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Setting GONE here, not before the animation starts, lets the fade play out
					// in full.
					loader.setVisibility(View.GONE);	
				}
			});
            loader.startAnimation(alphaAnim);
        }
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void InitActionMode(){
		sel = new ArrayList<Integer> ();
		mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
		mList.setMultiChoiceModeListener(new MultiChoiceModeListener() {
			
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
			    // The loading footer is no work, so it is left out.
			    if(position>=ficList.size()) return;
			    if(checked){
			    	sel.add(position);
			    }else{
			    	// indexOf receives the boxed position and returns its index in the list.
			    	// remove(int) then deletes the entry at that index, not the value.
			    	sel.remove(sel.indexOf(position));
			    }
			    // The title is the count of checked rows, so three checked rows show "3".
			    mode.setTitle(""+sel.size());				
			}
			
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			    mode.getMenuInflater().inflate(R.menu.ficmulti, menu);
			    // Selections from an earlier action mode are dropped, because onDestroyActionMode
			    // keeps the list as it is.
			    sel.clear();
			    return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			    switch (item.getItemId()) {
			        case R.id.action_save:
			        	String slist[] = new String[sel.size()];
			        	for(int i=0;i<sel.size();i++){
			        		// sel holds list positions, and getItemAtPosition maps each one back
			        		// to its FicLi row.
			        		slist[i]=((FicLi) mList.getItemAtPosition(sel.get(i))).url;
			        		// Keeps only the text after the last slash, so "/readfic/123" becomes
			        		// "123".
			        		slist[i]=slist[i].substring(slist[i].lastIndexOf("/")+1);
			        	}
			        	startService(new Intent(FanficsActivity.this, SyncService.class).putExtra("content", slist));
			            break;
			        default:
			            break;
			    }
			    // The mode ends after any item, including unknown ones.
			    mode.finish();
			    return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// nothing				
			}
		});
		
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_fanfics);
		
		// Inflated once and reused. onPostExecute adds it to and removes it from the list.
		mLoadingFooter=(LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.loading, null);
		
		mList=(ListView)findViewById(R.id.lvFanfics);
		mList.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// nothing				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The end is reached when the last visible index meets the total. The loading
				// footer counts in totalItemCount.
				if(visibleItemCount>0 && firstVisibleItem+visibleItemCount==totalItemCount){//достигнут конец
					// Uses "&p=" if aurl already has a query string and "?p=" if not, so "/x?a=1"
					// with NextPage 3 becomes "/x?a=1&p=3".
					if(NextPage>1 && busy==false)new FanficsListTask().execute(aurl+(aurl.contains("?")?"&p=":"?p=")+NextPage);					
				}				
			}
		});
		// The action bar and CHOICE_MODE_MULTIPLE_MODAL need API 11 or later.
		if (android.os.Build.VERSION.SDK_INT>10){
        	getActionBar().setDisplayHomeAsUpEnabled(true);
        	InitActionMode();
		}
		
		furl=getIntent().getStringExtra("furl");
		if(furl!=null){
			// Relative paths get the site's mobile host put in front of them.
			if(!furl.startsWith("https://"))furl="https://mobile.ficbook.net"+furl;
		}else finish();
        ficList = new ArrayList<FicLi>();
        full_q = getIntent().getBooleanExtra("full_q",false);
		// aurl is the base that later page URLs are built from.
		aurl=furl;
		String ttl=getIntent().getStringExtra("ttl");
		// A null or empty title extra keeps the default title.
		if (ttl!=null && !ttl.equals("")) setTitle(ttl);
		ttl=getIntent().getStringExtra("sttl");
		if (ttl!=null && android.os.Build.VERSION.SDK_INT>10 && !ttl.equals("")) getActionBar().setSubtitle(ttl);
		new FanficsListTask().execute(aurl);//start loading
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.ficlist, menu);		
	    return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem collMenuItem = menu.findItem(R.id.action_fallow_coll);
		// The icon set depends on the API level, and the title follows cff.
		if(android.os.Build.VERSION.SDK_INT<11){
			if(!cff){
				collMenuItem.setIcon(R.drawable.ic_menu_fav);
				collMenuItem.setTitle(R.string.str_fallow_coll);
			}else{
				collMenuItem.setIcon(R.drawable.ic_menu_unfav);
				collMenuItem.setTitle(R.string.str_unfallow_coll);
			}
		}else{
			if(!cff){
				collMenuItem.setIcon(R.drawable.ic_action_rating_not_important);
				collMenuItem.setTitle(R.string.str_fallow_coll);
			}else{
				collMenuItem.setIcon(R.drawable.ic_action_rating_important);
				collMenuItem.setTitle(R.string.str_unfallow_coll);
			}
		}		
		// Hidden unless a collection id was found on a page.
		collMenuItem.setVisible(cid!=null);		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean res=true;
	    switch (item.getItemId()) {
	        case android.R.id.home:// Respond to the action bar's Up/Home button
	            finish();
	            break;
	        case R.id.action_fallow_coll:
	        	new CollActTask().execute();
	        	break;
	        default:
	            res = super.onOptionsItemSelected(item);
	    }
	    return res;
	}

	
	/**
	 * The parameter is a full page URL. doInBackground fills loaded, and onPostExecute merges it
	 * into ficList. The returned string is always empty.
	 */
	class FanficsListTask extends AsyncTask<String, Void, String>{
		String feedData,text0,text4,text5;
		ArrayList<FicLi> loaded;
		/**
		 * er is 0 on success, 1 on an IOException and 2 on a NullPointerException from a missing
		 * element.
		 */
		int result,t=0,er=0;
		
		@Override
		protected String doInBackground(String[] params) {
			try {
				// If no td.main_cell exists, the next select throws, and er becomes 2.
				Element mainCell = new FbSession(getApplicationContext()).getPage(params[0]).select("td.main_cell").first();
				// Read only while cid is null and the "ic" extra is true. If the attribute or the
				// div is missing, this throws before any rows are added, so the page adds none.
				if(cid==null&&getIntent().getBooleanExtra("ic",false)){
					cid=mainCell.getElementsByAttribute("collection-id").first().attr("collection-id");
					// Followed unless the unfollow div's style contains "none".
					cff=mainCell.select("DIV.unfollow_collection").first().attr("style").contains("none")?false:true;
				}
				feedData = "";
				try{
					// A "next" link means another page exists. After the first page NextPage
					// becomes 2, and the following request is aurl with "p=2" (after "?" or "&").
					if(mainCell.select("DIV.paging_next_prev").html().contains("дующая</a>")){
						NextPage++;
					}else{
						NextPage=1;
					}
				}catch(NullPointerException e){//we dont have div
					NextPage=1;
				}
				// Each thumbnail div becomes one FicLi row, in page order.
				Elements mobile_fanfic_thumbs = mainCell.select("div.mobile_fanfic_thumb");
				for (Element thumb : mobile_fanfic_thumbs) {
					loaded.add(new FicLi(thumb,true));
				}
			} catch (IOException e) {			
				e.printStackTrace();
				er=1;
			}catch (NullPointerException e){
				e.printStackTrace();
				er=2;
			}
			return feedData;
		}
		
		
		@Override
		protected void onPostExecute(String result) {			
			super.onPostExecute(result);
			hideLoader();
			// Shown only when neither the list nor the page just loaded has a row.
			if(ficList.size()+loaded.size()==0){
				findViewById(R.id.tvNothing).setVisibility(View.VISIBLE);
			}else{
				findViewById(R.id.tvNothing).setVisibility(View.GONE);
			}
			if(er==1)Toast.makeText(FanficsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			if(er==2)Toast.makeText(FanficsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			if(mList!=null){
				// The footer is removed first and then added back, so it appears once and only
				// while another page remains.
				if(mList.getFooterViewsCount()!=0)mList.removeFooterView(mLoadingFooter);//remove loader if exists
				if(NextPage>1)mList.addFooterView(mLoadingFooter);//add loader if there are remained pages
				// The adapter holds this same list, so notifyDataSetChanged on later loads picks
				// up the new rows.
				ficList.addAll(loaded);
				// The first completed load creates the adapter and the click listener.
				if(adapter==null){
					adapter = new FicListAdapter(FanficsActivity.this,ficList);
					mList.setAdapter(adapter);
					mList.setOnItemClickListener(new OnItemClickListener() {
	
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							
							String _furl;
							try{
								// The title view's tag holds the fic URL. A row without it, such
								// as the footer, returns early.
								_furl=view.findViewById(R.id.f_i_title).getTag().toString();
							}catch(NullPointerException e){
								return;
							}
							Intent intent=new Intent(FanficsActivity.this, FicViewer.class);
							intent.putExtra("furl", _furl);
							startActivity(intent);							
						}
					});
				}else{
					adapter.notifyDataSetChanged();
				}				
			}else{
				Toast.makeText(FanficsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			// Redraws the menu, so the follow item reflects a newly found cid or a change in cff.
			if (android.os.Build.VERSION.SDK_INT>11)invalidateOptionsMenu();
			// Cleared last, so the scroll listener can start the next page only after these rows
			// are in the list.
			busy=false;
		}
		
		@Override
		protected void onPreExecute() {
			busy=true;
			loaded = new ArrayList<FicLi>();
			animateLoader();
		}
	}
	
	class CollActTask extends AsyncTask<String, String, Boolean>{

		@Override
		protected Boolean doInBackground(String[] params) {
			// The action is chosen from cff before onPostExecute flips it. An empty answer means
			// the request failed.
			return new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/collection",
					new String[]{"collection_id",cid,"action",!cff?"follow":"unfollow"}
			).length()!=0;
		}
		
		@Override
		protected void onPreExecute() {
			//nothing
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// A failed request leaves the follow state as it was; otherwise the local state flips.
			// The menu refresh below updates the icon and title.
			if(!result){
				Toast.makeText(FanficsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}else if(cff){
				cff=false;
				Toast.makeText(FanficsActivity.this, "Вы отписались от сборника", Toast.LENGTH_SHORT).show();
			}else{
				cff=true;
				Toast.makeText(FanficsActivity.this, "Вы подписались на сборник", Toast.LENGTH_SHORT).show();
			}
			// Redraws the menu so the follow item's icon and title match cff after the result.
			if (android.os.Build.VERSION.SDK_INT>11)invalidateOptionsMenu();
			super.onPostExecute(result);
		}				
	}
}
