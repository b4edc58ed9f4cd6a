/*
 * Shows the account's own works, and those where it holds the co-author or beta role, as an
 * expandable list, with each work as a group and its parts as children, and offers actions on each
 * entry. A load starts from navigation (the action bar list on Honeycomb and later, menu items
 * before that) or from refresh. Each load runs InitLoadTask, which fetches and parses the page off
 * the UI thread and then builds the adapter and click handlers. Those handlers open other screens,
 * list a work's collections through CollEnumTask, or set SomeUrl and run SomeActTask to post a
 * delete form. When getMode is above zero, several actions are refused with UnavalAlert.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.SimpleExpandableListAdapter;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FicManager extends Activity {
	/**
	 * Indexed by the current list mode: 0 is the own-works page, 1 the co-author role page, 2 the
	 * beta role page. The order must match the entries of R.array.ficm, because both the
	 * navigation position and navsel index this array directly.
	 */
	static final String[] urls = {
		"https://mobile.ficbook.net/home/myfics",
		"https://mobile.ficbook.net/home/roled_fics?role=coauthor",
		"https://mobile.ficbook.net/home/roled_fics?role=beta"
	};
	
	/**
	 * Target of the next SomeActTask post; each delete confirmation writes it just before
	 * executing the task, which reads it in the background.
	 */
	String SomeUrl="";
	/**
	 * Selected list index on devices below Honeycomb, set only by the action_s0 to action_s2 menu
	 * items; newer devices read the action bar instead.
	 */
	int navsel=0;
	
	/**
	 * Shows the loader overlay and spins its image endlessly: two full turns every 1200 ms around
	 * its centre, linear and restarting, until hideLoader clears it.
	 */
	void animateLoader(){
		findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
		
		try{
			if (findViewById(R.id.fl_U).getVisibility()==View.GONE){return;}
		}catch(NullPointerException npe){return;}

		RotateAnimation mRotateAnimation;
        mRotateAnimation = new RotateAnimation(0, 720,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        View loader=findViewById(R.id.pull_to_refresh_image);
        if (loader!=null){loader.startAnimation(mRotateAnimation);}
	}
	
	/**
	 * Does nothing when the overlay is missing or not visible, so repeated calls are harmless;
	 * otherwise it stops the spin and plays the hide animation.
	 */
	void hideLoader(){
		final View loader=findViewById(R.id.fl_U);
		if (loader==null || loader.getVisibility()!=View.VISIBLE){return;}
		findViewById(R.id.pull_to_refresh_image).clearAnimation();
		Animation animationHide=AnimationUtils.loadAnimation(this, R.anim.loader_hide);
		if (animationHide!=null){
			animationHide.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					loader.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
		}
		if (animationHide!=null){
			loader.startAnimation(animationHide);	
		}
		
	}
	
	/**
	 * Shown when an action that only applies to the account's own works is chosen while a role
	 * list (mode 1 or 2) is selected.
	 */
	void UnavalAlert(){
		new AlertDialog.Builder(this)
			.setMessage("Недоступно для этой работы")
			.setPositiveButton(android.R.string.ok, new OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create().show();
	}
	
	/**
	 * Returns 0, 1 or 2, an index into urls; for example, picking the beta entry in the action bar
	 * gives 2, which loads the beta role page.
	 */
	int getMode(){
		return Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB
				?navsel
				:getActionBar().getSelectedNavigationIndex();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void initNavigation_v11(){
		// Replaces the title with a drop-down of R.array.ficm entries; selecting an entry loads
		// the matching URL, which is why this path starts no load of its own in onCreate.
		ActionBar bar=getActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ArrayAdapter<String> aa=new ArrayAdapter<String>(this,
				R.layout.spinner_item_holo, getResources().getStringArray(R.array.ficm));
		aa.setDropDownViewResource(R.layout.spinner_item_holo);
		bar.setListNavigationCallbacks(aa, new ActionBar.OnNavigationListener() {
			@Override
			public boolean onNavigationItemSelected(int itemPosition, long itemId) {
				new InitLoadTask().execute(urls[itemPosition]);
				return true;
			}
		});
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ficmanager);
		
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			try{
				if (getActionBar()!=null){
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}catch(Exception e){}
		}
        animateLoader();
        // The help is shown unless the "helper" preferences hold false under this class's name, so
        // it appears by default.
        SharedPreferences prefs=getSharedPreferences("helper",MODE_PRIVATE);
        if (prefs.getBoolean(this.getClass().getName(), true)){
        	FbHelper fbh=new FbHelper(this);
    		fbh.showContextHelp(0);
        }
		// Below Honeycomb there is no navigation list, so the first list is loaded directly with
		// navsel still at 0.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			initNavigation_v11();
		}else{
			new InitLoadTask().execute(urls[0]);
		}
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		// Reloads whatever list is currently selected rather than always the first one.
		case R.id.action_update:
			animateLoader();
			new InitLoadTask().execute(urls[getMode()]);
			break;
		case R.id.action_newfic:
			startActivity(new Intent(this, NewFicActivity.class));
			break;
		case R.id.beta_req:
			startActivity(new Intent(this, BetaReqActivity.class));
			break;
		// These three items serve as the list switch on older devices: each records navsel so
		// getMode knows the mode, shows the entry's name as the title, and loads its page.
		case R.id.action_s0:
			navsel=0;
			setTitle(getResources().getStringArray(R.array.ficm)[0]);
			new InitLoadTask().execute(urls[0]);
			break;
		case R.id.action_s1:
			navsel=1;
			setTitle(getResources().getStringArray(R.array.ficm)[1]);
			new InitLoadTask().execute(urls[1]);
			break;
		case R.id.action_s2:
			navsel=2;
			setTitle(getResources().getStringArray(R.array.ficm)[2]);
			new InitLoadTask().execute(urls[2]);
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
        return true;

	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ficmanager, menu);
		// Older devices get a refresh icon for the update item, while newer ones wire up the
		// search field instead.
		if (Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB){
			menu.findItem(R.id.action_update).setIcon(R.drawable.ic_menu_refresh);
		}else{
			SearchView search=(SearchView)menu.findItem(R.id.action_search).getActionView();
			search.setOnQueryTextListener(new OnQueryTextListener() {
				
				@Override
				public boolean onQueryTextSubmit(String query) {
					return true;
				}
				
				@Override
				public boolean onQueryTextChange(String newText) {
					ExpandableListView list=(ExpandableListView)findViewById(R.id.lv_manager);
					String query=newText.toLowerCase();
					for (int i=0; i<list.getCount(); i++){
						String current=list.getItemAtPosition(i).toString().toLowerCase();
						if (current.contains(query)){
							list.setSelection(i);
							break;
						}
					}
					return true;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu); 
	}

	/**
	 * Each execution builds fresh group and child lists, then on the UI thread swaps in a new
	 * adapter and click handlers that read those same lists.
	 */
	class InitLoadTask extends AsyncTask<String, Void, String>{
		
		/**
		 * Captured when the task is constructed on the UI thread, so a later mode change does not
		 * alter how this load parses part links.
		 */
		boolean betaMode=getMode()!=0;
		
		//fics
		ArrayList<Map<String, String>> groupData;
		//fic content
		ArrayList<ArrayList<Map<String, String>>> childData;
		//fic content item
		ArrayList<Map<String, String>> childDataItem; 
		
		/**
		 * Scratch fields reused for each row; groupData and childData keep one entry per work at
		 * the same index, which the adapter and onChildClick rely on.
		 */
		Map<String, String> m;
		String ficName, likesText, countText, ficId, partId, partTitle;
		/**
		 * 0 means the page loaded, 1 an I/O failure, 2 out of memory; a parse NullPointerException
		 * leaves it at 0 so whatever was gathered is still shown.
		 */
		int errorCode=0;
		
		@Override
		protected String doInBackground(String... args) {
			try{
				FbSession session= new FbSession(getApplicationContext());
				Document doc= session.getPage(args[0]);
				// If the page has no main cell, mainCell is null and the outer
				// NullPointerException handler ends the load with an empty list.
				Element mainCell=doc.select("td.main_cell").first();
				ficName="";
				Elements works=mainCell.select("tr");
				for (Element work:works){
					// Each table row is parsed on its own. Any exception skips the rest of that row
					// and keeps the rows already added; a work already added keeps its parts read so far.
					try{
					ficName=work.select("a").first().text();
					likesText=work.select("sup").first().text();
					ficId=work.select("a").first().attr("href");
					m=new HashMap<String, String>();

					m.put("ficName", ficName);
					// The site shows likes with a plus sign, so "+12" is stored as "12".
					m.put("likes", likesText.replace("+", ""));
					// Each counter is the text of the element after its label; a missing label
					// gives "" for stats and "?" for collections and comments.
					try{
					countText=work.getElementsContainingOwnText("Статистика").first().nextElementSibling().text();
					}catch(NullPointerException npe){countText="";}
					m.put("stats", countText);
					try{
					countText=work.getElementsContainingOwnText("Сборники").first().nextElementSibling().text();
					}catch(NullPointerException npe){countText="?";}
					m.put("colls", countText);
					try{
					countText=work.getElementsContainingOwnText("Отзывы").first().nextElementSibling().text();
					}catch(NullPointerException npe){countText="?";}
					m.put("comms", countText);
					// Keeps only the last path segment of the work link, so an href ending in
					// "/works/123" yields "123".
					ficId=ficId.substring(ficId.lastIndexOf("/")+1);
					m.put("ficId", ficId);
					groupData.add(m);
					childDataItem=new ArrayList<Map<String, String>>();
					// Added with its group, so a row that fails below keeps the two lists aligned.
					childData.add(childDataItem);
					
					Element partsBlock=work.select("small").first();
					// Links whose href contains "delete" are skipped so only part links become
					// children.
					for (Element partLink: partsBlock.select("a")){
						if (partLink.attr("href").contains("delete")){continue;}
						m=new HashMap<String, String>();
						m.put("pficId", ficId);
						m.put("pficName", ficName);
						partTitle=partLink.text();
						// A part whose following element holds that draft label gets the same
						// label appended in parentheses to its title. A link with no following
						// element throws, which ends this row's part list early.
						if (partLink.nextElementSibling().text().equals("черновик")){
							partTitle=partTitle+" (черновик)";
						}
						m.put("partName", partTitle);
						partId=partLink.attr("href");
						// Role lists link parts in a different form, so the ID is cut from a fixed
						// offset up to the last slash. Own works just take the last segment.
						if (betaMode){
							partId=partId.substring(13, partId.lastIndexOf("/"));
						}
						else{
							partId=partId.substring(partId.lastIndexOf("/")+1);
						}
						m.put("partId", partId);
						childDataItem.add(m);
					}	
					} catch (Exception e){}
				}
			}catch (IOException e){
				errorCode=1;
				e.printStackTrace();
			}
			catch (NullPointerException e){
				e.printStackTrace();
			}
			catch (OutOfMemoryError e){
				errorCode=2;
				e.printStackTrace();
			}
			// Returns the last work name parsed; onPostExecute does not use it to build the list.
			return ficName;
		}
		
		@Override
		protected void onPreExecute() {
			animateLoader();
			// The lists are recreated here on the UI thread before doInBackground fills them.
			groupData = new ArrayList<Map<String, String>>();
			childData = new ArrayList<ArrayList<Map<String, String>>>();
			childDataItem = new ArrayList<Map<String, String>>();
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// On an I/O error only a message is shown and the previous adapter stays in place; an
			// out-of-memory error shows its message and then still displays the rows parsed so
			// far.
			if (errorCode==1){
				Toast.makeText(FicManager.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			else{
			if (errorCode==2){
				Toast.makeText(FicManager.this, getString(R.string.e_out_of_memory), Toast.LENGTH_LONG).show();
			}
			final ExpandableListView lvMain=(ExpandableListView)findViewById(R.id.lv_manager);
			if (lvMain!=null){
				hideLoader();
				// groupFrom and groupTo pair up by position: the title, stats, likes, comments and
				// collections values go to the view with the same index.
				int[] groupTo= {R.id.textView_title,R.id.textView_watches,R.id.textView_likes,R.id.textView_comments,R.id.textView_colls};
				String[] groupFrom = { "ficName", "stats", "likes", "comms", "colls" };
				int[] childTo={android.R.id.text1};
				String[] childFrom={"partName"};
				SimpleExpandableListAdapter adapter = new SimpleExpandableListAdapter(
						FicManager.this,
						groupData,
						R.layout.custom_expandable_list_item_2,
						groupFrom,
						groupTo,
						childData,
						android.R.layout.simple_list_item_1,
						childFrom,
						childTo);
				lvMain.setAdapter(adapter);
				lvMain.setOnChildClickListener(new OnChildClickListener(){

					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {
						// Reads this task's own childData, so group and child positions must match
						// the adapter built from the same lists just above.
						final Map<String, String> part=childData.get(groupPosition).get(childPosition);
						AlertDialog.Builder ab= new AlertDialog.Builder(FicManager.this);
						ab.setTitle(part.get("pficName")+": "+part.get("partName"));
						ab.setItems(getResources().getStringArray(R.array.part_edit), new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent;
								switch (which){
								case 0:
									String purl;
									purl=part.get("pficId");
									purl+="/"+part.get("partId");
									intent = new Intent(FicManager.this, FicViewer.class);
									// The viewer gets a site-relative path made of the work ID and
									// the part ID, for example "/readfic/123/456".
									intent.putExtra("furl", "/readfic/"+purl);
									startActivity(intent); 
									break;
								case 1:
									startActivity(new Intent(FicManager.this, EditPartActivity.class)
										.putExtra("fid", part.get("pficId"))
										.putExtra("pid", part.get("partId"))
										.putExtra("b",getMode()>0));
									break;
								case 2:
									if (getMode()>0){UnavalAlert(); break;}
									AlertDialog.Builder ab= new AlertDialog.Builder(FicManager.this);
									ab.setPositiveButton("Удалить", new OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which) {
											// SomeUrl must be set before execute, because
											// SomeActTask reads the shared field in the
											// background.
											SomeUrl="https://mobile.ficbook.net/home/myfics/"+part.get("pficId")+"/parts/"+part.get("partId")+"/delete";
											new SomeActTask().execute("do_delete", "submit");
											dialog.dismiss();
										}
									});
									ab.setNegativeButton(android.R.string.cancel, new OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									});
									ab.setTitle("Удалить часть");
									ab.setMessage("Вы уверены, что хотите удалить часть«"+part.get("partName")+"»? Отмена данного действия невозможна!");
									ab.setIcon(android.R.drawable.ic_dialog_alert).create().show();
									
								}
							}
						});
						ab.create().show();
						return true;
					}});
				lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					
					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The adapter returns the group map for a work row or the child map for a
						// part row, so the keys decide which menu applies: only work maps have
						// "ficId", and only part maps have "partId".
						final Map<String, String> item= (Map<String, String>)lvMain.getItemAtPosition(position);
						if (item == null){return true;}
						AlertDialog.Builder ab= new AlertDialog.Builder(FicManager.this);
						if (item.containsKey("ficId")){
							ab.setTitle(item.get("ficName"));
							ab.setItems(getResources().getStringArray(R.array.fic_edit), new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case 0:
										String purl;
										purl=item.get("ficId");
										Intent intent = new Intent(FicManager.this, FicViewer.class);
										intent.putExtra("furl", "/readfic/"+purl);
										startActivity(intent); 
										break;
									case 1:
										Toast.makeText(FicManager.this, "Пока не реализовано", Toast.LENGTH_SHORT).show();
										break;
									case 2:
										if (getMode()>0){UnavalAlert();break;}
										startActivity(new Intent(FicManager.this, AddPartActivity.class)
											.putExtra("fid", item.get("ficId")));
										break;
									case 3:
										startActivity(new Intent(FicManager.this, CommentsActivity.class)
											.putExtra("furl", "https://mobile.ficbook.net/home/myfics/"+item.get("ficId")+"/comments"));
										break;
									case 4:
										// Lists the work's collections in a progress-backed task
										// and then offers them in a dialog.
										new CollEnumTask().execute(
												"https://mobile.ficbook.net/collections/"+item.get("ficId")+"/list"); 
										break;
									case 5:
										startActivity(new Intent(FicManager.this, StatsActivity.class)
											.putExtra("furl", "https://mobile.ficbook.net/home/myfics/"+item.get("ficId")+"/stats"));
										break;
									case 6:
										if (getMode()>0){UnavalAlert(); break;}
										AlertDialog.Builder ab= new AlertDialog.Builder(FicManager.this);
										ab.setPositiveButton("Удалить", new OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												SomeUrl="https://mobile.ficbook.net/home/myfics/"+item.get("ficId")+"/delete";
												new SomeActTask().execute("do_delete", "submit");
												dialog.dismiss();
											}
										});
										ab.setNegativeButton(android.R.string.cancel, new OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ab.setTitle("Удалить фанфик");
										ab.setMessage("Вы уверены, что хотите удалить фанфик «"+item.get("ficName")+"»? Отмена данного действия невозможна!");
										ab.setIcon(android.R.drawable.ic_dialog_alert).create().show();
										
									}
								}
							});
						}
						else if (item.containsKey("partId")){
							ab.setTitle(item.get("pficName")+": "+item.get("partName"));
							ab.setItems(getResources().getStringArray(R.array.part_edit), new OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									switch (which){
									case 0:
										// In this menu, reading a part is also refused on role
										// lists, unlike the short-tap menu above.
										if (getMode()>0){UnavalAlert();break;}
										String purl;
										purl=item.get("pficId");
										purl+="/"+item.get("partId");
										Intent intent = new Intent(FicManager.this, FicViewer.class);
										intent.putExtra("furl", "/readfic/"+purl);
										startActivity(intent); 
										break;
									case 1:
										startActivity(new Intent(FicManager.this, EditPartActivity.class)
											.putExtra("fid", item.get("pficId"))
											.putExtra("pid", item.get("partId"))
											.putExtra("b",getMode()>0));
										break;
									case 2:
										if (getMode()>0){UnavalAlert();break;}
										AlertDialog.Builder ab= new AlertDialog.Builder(FicManager.this);
										ab.setPositiveButton("Удалить", new OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog,
													int which) {
												SomeUrl="https://mobile.ficbook.net/home/myfics/"+item.get("pficId")+"/parts/"+item.get("partId")+"/delete";
												new SomeActTask().execute("do_delete", "submit");
												dialog.dismiss();
											}
										});
										ab.setNegativeButton(android.R.string.cancel, new OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
											}
										});
										ab.setTitle("Удалить часть");
										ab.setMessage("Вы уверены, что хотите удалить часть«"+item.get("partName")+"»? Отмена данного действия невозможна!");
										ab.setIcon(android.R.drawable.ic_dialog_alert).create().show();
										
									}
								}
							});
						}
						ab.create().show();
						return true;
					}
				});
			
			}}
		}
		
	}
	
	//enumerate colls
	class CollEnumTask extends AsyncTask<String, Void, String>{
		/**
		 * titles and links are filled in step, so the same index gives a collection's name and its
		 * link.
		 */
		ArrayList<String> titles, links;
		ProgressDialog dialog;
		/**
		 * resultCode becomes 1 only when every collection parsed; on any failure the progress
		 * dialog is dismissed and nothing else is shown.
		 */
		int resultCode=0, errorCode=0;
		String lastValue;

		@Override
		protected String doInBackground(String... url) {
			titles=new ArrayList<String>();
			links=new ArrayList<String>();
			try{
				FbSession session=new FbSession(getApplicationContext());
				Document doc= session.getPage(url[0]);
				Element mainCell=doc.select("td.main_cell").first();
				lastValue="";
				Elements colls=mainCell.select("TABLE.collection_thumb");
				for (Element coll: colls){
					Element title=coll.select("td.title").first();
					lastValue=title.text();
					titles.add(lastValue);
					lastValue=title.select("a").first().attr("href");
					links.add(lastValue);
				}
				resultCode=1;
			}catch (IOException ioe){
				ioe.printStackTrace();
				errorCode=1;
			}
			catch(NullPointerException npe){
				npe.printStackTrace();
			}
			return lastValue;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			switch (resultCode){
			case 1:
				AlertDialog.Builder ab = new AlertDialog.Builder(FicManager.this);
				// An empty result still shows a dialog, with a message instead of items.
				if (titles.size()==0){
					ab.setMessage("Не найдено ни одного сборника");
				}else{
					ab.setItems(titles.toArray(new String[titles.size()]),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									String furl=links.get(which);
									Intent collIntent = new Intent(
											FicManager.this,
											FanficsActivity.class);
									collIntent.putExtra("furl", furl);
									collIntent.putExtra("ic", true);
									// The screen title drops the text from the last "(" onward, so
									// "Tales (4)" becomes "Tales ".
									collIntent.putExtra("ttl",
											titles.get(which).substring(0,
													titles.get(which).lastIndexOf("(")));
									collIntent.putExtra("sttl", "Сборник");
									startActivity(collIntent);
								}
							});
				}
				ab.setNegativeButton("Закрыть", new OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
				ab.setCancelable(true);
				ab.create().show();
				break;
			}
		}
		
		@Override
		protected void onPreExecute() {
			dialog=new ProgressDialog(FicManager.this);
			dialog.setMessage(getString(R.string.str_loading_list));
			dialog.show();
		}
	}
	
	/**
	 * Posts the form named by params to SomeUrl; the strings are passed to postForm as given.
	 */
	class SomeActTask extends AsyncTask<String, Void, Boolean>{
		ProgressDialog pd;
		@Override
		protected Boolean doInBackground(String... params) {
			try{
				FbSession session=new FbSession(getApplicationContext());
				// postForm answers null when the post fails or the site answers an error status.
				return session.postForm(SomeUrl, params)!=null;
			}catch (Exception e){
				e.printStackTrace();
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			if (result){
				Toast.makeText(FicManager.this, "Выполнено", Toast.LENGTH_SHORT).show();
				// On success the first list (own works) is reloaded, regardless of which list was
				// showing.
				animateLoader();
				new InitLoadTask().execute(urls[0]);
			} else {
				Toast.makeText(FicManager.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(FicManager.this);
			// Not cancelable, so the user must wait for the post to finish before doing anything
			// else.
			pd.setCancelable(false);
			pd.setMessage("Подождите...");
			pd.show();
		}
	}
	
	

}
