/*
 * Lets the user browse for works in three tabs (categories, genres and an author search) and open
 * a random work from the options menu. On API 14 and above the tabs are action bar tabs kept in
 * step with a ViewPager; below that a TabHost is used. The author search runs AuthFindTask, which
 * parses the result page off the UI thread and fills the author list. The random pick runs
 * RandomFTask, which reads the options the menu dialog writes into mCheckedItems and then opens
 * the viewer. The static guem flag comes from the launching intent and hides some menu items.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FindActivity extends Activity {
	/**
	 * Static, so the value set by the latest onCreate is shared by every instance; both menu
	 * callbacks read it.
	 */
	public static boolean guem=false;
	@Override
	protected void onDestroy() {
		// Only the API 14+ layout uses the pager. Swapping in an adapter over an empty list means
		// the pager no longer shows the tab views, and any failure, such as a missing pager, is
		// ignored so super.onDestroy still runs.
		if(Build.VERSION.SDK_INT>=14)
		try{
			final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new SamplePagerAdapter(new java.util.ArrayList<View>()));
		}
		catch(Exception e){}
		super.onDestroy();
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find);
		// In guest mode the app name becomes the title and the up arrow is not enabled, so
		// android.R.id.home is not offered.
		guem=getIntent().getBooleanExtra("guem", false);
		if(guem){
			setTitle(getString(R.string.app_name));
		}else{
		
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}}
		// The tab setup must match the layout: initTabs_v11 needs R.id.pager, while initTabs needs
		// R.id.tabHost.
		if (Build.VERSION.SDK_INT >= 14) initTabs_v11();
		else initTabs();
	findViewById(R.id.bFindA).setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String ss=((TextView)findViewById(R.id.etAuthor)).getText().toString();
			// An empty query starts no request and only shows a notice in the status text.
			if (!ss.equals("")) {
				// The name is URL-encoded into the query, so "Ann Lee" becomes beginning=Ann+Lee.
				ss="https://mobile.ficbook.net/authors?beginning="+URLEncoder.encode(ss);
				AuthFindTask aft=new AuthFindTask();aft.execute(new String[]{ss});
			}
			else {((TextView)findViewById(R.id.tvSRH)).setText(getString(R.string.s_srnull));}
		}
	});
	ListView lvc=(ListView)findViewById(R.id.lvCategory);
	lvc.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.cats_s)));
	lvc.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos,long id) {
			// Position 0 opens favourite fandoms, position 8 opens a fixed search URL that uses
			// the saved "fsort" order (default last_update), and every other position opens a
			// fandom list.
			if(pos==0) startActivity(new Intent(FindActivity.this,FavFandomsActivity.class));
			else if(pos==8){
				Intent intent=new Intent(FindActivity.this,FanficsActivity.class);
			intent.putExtra("furl", "https://mobile.ficbook.net/find?fandom_group_id%5B%5D=7&fandom_id%5B%5D=1&chars=&chars_ignore=&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini&size_crazy%5B%5D=midi&size_crazy%5B%5D=maxi&rating_crazy%5B%5D=g&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17&rating_crazy%5B%5D=nc21&transl=&status=&sort="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fsort","last_update")+"&find=submit");
			intent.putExtra("ttl",getResources().getStringArray(R.array.cats_s)[pos]);
			startActivity(intent);
		}
			else
			{Intent intent=new Intent(FindActivity.this,FandomsActivity.class);
			intent.putExtra("ttl", ((TextView)v.findViewById(android.R.id.text1)).getText().toString());
			// The fandom id comes from cat shifted by one because position 0 has no entry:
			// position 1 sends "1" and position 7 sends cat[6], which is "9".
			intent.putExtra("fid",String.valueOf(cat[pos-1]));
			startActivity(intent);}
		}
	});
	ListView lvg=(ListView)findViewById(R.id.lvGenres);
	lvg.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,getResources().getStringArray(R.array.genres)));
	lvg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// genres and genres_url are parallel arrays, so the same position gives both the title
			// and the URL.
			String f=getResources().getStringArray(R.array.genres_url)[pos];
			Intent intent=new Intent(FindActivity.this,FanficsActivity.class);
			intent.putExtra("furl", f);
			intent.putExtra("eFilter", false);
			intent.putExtra("ttl", getResources().getStringArray(R.array.genres)[pos]);
			intent.putExtra("sttl", "Фанфики по жанру");
			
			startActivity(intent);
		}
	});
	lvg.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> adapterView, View view,
				int pos, long id) {
			// The first genre entry has no description; position n shows description n-1.
			if(pos>0){
				FbHelper fbh=new FbHelper(FindActivity.this);
				fbh.showGenreDescription(pos-1);
			}
			return true;
		}
	});
	if(getIntent().getBooleanExtra("sc",false)){
		FbHelper fbh=new FbHelper(this);
		fbh.showChangelog();
	}
	final SharedPreferences pref_help=this.getSharedPreferences("helper",MODE_PRIVATE);
			
	// The help shows on first launch because the "helper" preferences default to true for this
	// class name.
	if(pref_help.getBoolean(getClass().getName(), true)){
		FbHelper fbh=new FbHelper(this);
		fbh.showContextHelp(0);
	}
		
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Guest mode hides liked works here and hides the city item in onCreateOptionsMenu.
		if(guem) menu.findItem(R.id.action_likedfics).setVisible(false);
		return super.onPrepareOptionsMenu(menu);
	}
	//////////ANDROID 3.0+//////////////////
	@TargetApi(11)
	void initTabs_v11(){
		// Without a pager in the layout, no tabs are added.
		if (findViewById(R.id.pager)!=null){
			
			final android.app.ActionBar actionBar = getActionBar();
		    final android.app.ActionBar.TabListener tabListener = new android.app.ActionBar.TabListener() {
		        @Override
		        public void onTabReselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
		    }

		        @Override
		        public void onTabSelected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
		        	final ViewPager pager = (ViewPager) findViewById(R.id.pager); 
		        	// The tab position is used directly as the page index, so tabs and pages must
		        	// be added in the same order.
		        	try{pager.setCurrentItem(tab.getPosition());}
		        	catch(Exception e){}
		    }

		        @Override
		        public void onTabUnselected(android.app.ActionBar.Tab tab, FragmentTransaction ft) {
		    }
		};
		
		actionBar.setNavigationMode(android.app.ActionBar.NAVIGATION_MODE_TABS);
		List<View> pages=new java.util.ArrayList<View>();
		android.app.ActionBar.Tab tb=actionBar.newTab();
		tb.setText("Категории");
		tb.setTabListener(tabListener);
		actionBar.addTab(tb);
		// Pages are added in tab order, tab1 to tab3, so tab index equals page index.
		pages.add(findViewById(R.id.tab1));
		tb=actionBar.newTab();
		tb.setText("Жанры");
		tb.setTabListener(tabListener);
		actionBar.addTab(tb);
		pages.add(findViewById(R.id.tab2));
		tb=actionBar.newTab();
		tb.setText("Авторы");
		tb.setTabListener(tabListener);
		actionBar.addTab(tb);
		pages.add(findViewById(R.id.tab3));
		SamplePagerAdapter pagerAdapter=new SamplePagerAdapter(pages); 
		final ViewPager pager = (ViewPager) findViewById(R.id.pager); //viewpager
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

		        @Override
		        public void onPageSelected(int position) {
		        	// Swiping selects the matching tab, which calls onTabSelected and sets the
		        	// same page again, keeping both in step.
		        	getActionBar().setSelectedNavigationItem(position);
		                }

		        });
	}
}
	@SuppressWarnings("deprecation")
	void initTabs(){
		TabHost tabHost=(TabHost) findViewById(R.id.tabHost);
		// setup() must be called before addTab when the TabHost is not hosted by a TabActivity.
		tabHost.setup();

		TabHost.TabSpec tabSpec=tabHost.newTabSpec("tag1");
		tabSpec.setIndicator("Категории",getResources().getDrawable(R.drawable.ic_tab_cats));
		tabSpec.setContent(R.id.tab1);
		tabHost.addTab(tabSpec);

		tabSpec=tabHost.newTabSpec("tag2");
		tabSpec.setIndicator("Жанры",getResources().getDrawable(R.drawable.ic_tab_genres));
		tabSpec.setContent(R.id.tab2);
		tabHost.addTab(tabSpec);
		
		tabSpec=tabHost.newTabSpec("tag3");
		tabSpec.setIndicator("Авторы",getResources().getDrawable(R.drawable.ic_tab_authors));
		tabSpec.setContent(R.id.tab3);
		tabHost.addTab(tabSpec);
		
		         }
	/**
	 * These are the checked states for the random-work dialog: index 0 limits the pick to
	 * originals, index 1 asks for recommended works, and index 2 skips works with a disliked mark.
	 * The dialog writes into this array, so the choices last for this activity instance.
	 */
	boolean[] mCheckedItems = {false, false, true};
/**
 * Fandom ids indexed by category position minus one.
 */
int cat[]={1,2,3,4,5,6,9,7,10,11};
@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.guest, menu);
		// Before API 11 the random item gets a separate drawable for the old menu style.
		if(Build.VERSION.SDK_INT<11)
		menu.findItem(R.id.action_randf).setIcon(R.drawable.ic_menu_random);
		if(guem) menu.findItem(R.id.action_mycity).setVisible(false);
		return super.onCreateOptionsMenu(menu);
	}
@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case android.R.id.home:
			finish();
			break;
	case R.id.action_settings:
		startActivity(new Intent(this,SettingsActivity.class));
		break;
	case R.id.action_esearch:
			startActivity(new Intent(this,SearchActivity.class));
			break;
	case R.id.action_namesearch:
			startActivity(new Intent(this,NameSearchActivity.class));
			break;
	case R.id.action_saved:
		startActivity(new Intent(this,SavedActivity.class));
		break;
	case R.id.action_randf:
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.title_randf)
			.setCancelable(true)
		       .setMultiChoiceItems(R.array.randfs, mCheckedItems, 
		                  new DialogInterface.OnMultiChoiceClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which,
				boolean isChecked) {
			// The array is changed as soon as the box is ticked, before OK; Cancel does not undo
			// it.
			mCheckedItems[which] = isChecked; 
		
		}
	})
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The task reads mCheckedItems when it runs, so the ticks set above take effect.
				RandomFTask rf=new RandomFTask();
				rf.execute(new String[0]);
				}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog dlg = builder.create();
		dlg.show();
		break;
	case R.id.action_findreq:
		startActivity(new Intent(this,ReqSearchActivity.class));
		break;
	case R.id.action_likedfics:
		startActivity(new Intent(FindActivity.this,FanficsActivity.class).putExtra("furl","https://mobile.ficbook.net/home/liked_fanfics").putExtra("ttl", "Понравившиеся работы").putExtra("eFilter", false));
		break;
	case R.id.action_popular:
		startActivity(new Intent(FindActivity.this,FanficsActivity.class).putExtra("furl","https://mobile.ficbook.net/popular").putExtra("ttl", "Популярные работы").putExtra("eFilter", false));
		break;
		case R.id.action_mycity:
			startActivity(new Intent(this,MyCityActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
	
		}
		return true;
	}	
	class AuthFindTask extends AsyncTask<String, Void, String> {
		int resultCode;
		String lastName;
		/**
		 * 0 means success, 1 means the page could not be read, and 2 means an expected element was
		 * missing.
		 */
		int errorCode=0;
		ArrayList<String> names=new ArrayList<String>();
		ArrayList<String> urls=new ArrayList<String>();

		@Override
		protected String doInBackground(String[] params) {
			try {
				FbSession sess=new FbSession(getApplicationContext());
				// first() returns null when nothing matches, so a page without these blocks raises
				// the NullPointerException caught below.
				Element wrapper_content=sess.getPage(params[0]).select("td.main_cell").first();
				Element letters=wrapper_content.select("DIV.author_list").first();
				lastName="";
				
				// Each div.letter2 gives one author; the link text and href go into names and urls
				// at the same index.
				for(org.jsoup.nodes.Element letter:letters.select("div.letter2")){
					lastName=letter.select("a").text();
					urls.add(letter.select("a").attr("href"));
					names.add(lastName);
				}
			} catch (IOException e) {
				errorCode=1;
				e.printStackTrace();
			} catch (NullPointerException e) {
				errorCode=2;
				e.printStackTrace();
			}
			// If an error happens partway through, names and urls keep what was gathered so far
			// and are still shown.
			return lastName;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			findViewById(R.id.load3).setVisibility(View.GONE);
			((TextView) findViewById(R.id.tvSRH)).setText(getString(R.string.s_asl));
			final ListView lvMain=(ListView)findViewById(R.id.lvAuthF);
			// An error is reported by a toast, but the list is still rebuilt from whatever was
			// collected.
			if(errorCode==1) Toast.makeText(FindActivity.this,getString(R.string.e_io), Toast.LENGTH_LONG).show();
			if(errorCode==2) Toast.makeText(FindActivity.this,"Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			if(lvMain!=null){
				// The URL list is stored as the ListView tag so the click handler can look up an
				// entry by row position.
				lvMain.setTag(urls);
				AuthorslistAdapter aa = new AuthorslistAdapter(FindActivity.this, names);
				lvMain.setAdapter(aa);
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ArrayList<String> authorUrls=(ArrayList<String>)lvMain.getTag();
						String furl=authorUrls.get(position);
						Intent intent=new Intent(FindActivity.this,ProfileActivity.class);
						// Only the last path segment is passed on, so an href of "/x/abc" sends
						// "abc".
						intent.putExtra("aurl",furl.substring(furl.lastIndexOf('/')+1));
						startActivity(intent);
					}});		
				}
			else{Toast.makeText(FindActivity.this,"Что-то пошло не так...", Toast.LENGTH_SHORT).show();}
		}

		@Override
		protected void onPreExecute() {
			// The spinner stays visible and the status stays empty until onPostExecute.
			findViewById(R.id.load3).setVisibility(View.VISIBLE);
			((TextView) findViewById(R.id.tvSRH)).setText("");
		}



	}

	 class RandomFTask extends AsyncTask<String, Void, String> {
		 /**
		  * pd exists only between onPreExecute and onPostExecute; rf keeps the chosen link for
		  * onPostExecute.
		  */
		 ProgressDialog pd;String rf="";
			@Override
			protected String doInBackground(String[] params) {
			try{
			// Each pass fetches a new random page and returns at the first accepted entry. A page
			// with no accepted entry starts another pass, and any exception leaves the loop with
			// an empty rf.
			while(true){
				String urlfb="https://mobile.ficbook.net";
				if(mCheckedItems[0]) urlfb+="/fanfiction/no_fandom/originals"; else urlfb+=getResources().getStringArray(R.array.genres_url)[new Random().nextInt(35)];
				if(mCheckedItems[1]) urlfb+="?recommended=1&p="; else urlfb+="?recommended=0&p=";
				urlfb+=new Random().nextInt(100);
				FbSession sess=new FbSession(getApplicationContext());
				Element wrapper_content=sess.getPage(urlfb).select("td.main_cell").first();
				 Elements divs=wrapper_content.select("div.mobile_fanfic_thumb");
		         for(Element fic:divs){
		        	 boolean accept=true;
		        // When filtering is on, an entry with a disliked marker is skipped; if the lookup
		        // itself fails, the entry is kept.
		        if(mCheckedItems[2]){
		        	try{
		        	if(fic.select("span.disliked_parameter_link").first()!=null) accept=false;
		        	}
		        	catch(NullPointerException e)
		        	{}
		        }
		        	if(accept){
		        		rf=fic.select("a.title").attr("href");
		        		return rf;	}
		         }
		         if(rf.length()!=0) break;
			}}catch(Exception e){rf="";}
				return rf;
			}

			@Override
			protected void onPostExecute(String result) {
				super.onPostExecute(result);
				pd.cancel();
				// An empty rf means no page could be read: the reader is not started then.
				if(rf.length()==0){Toast.makeText(FindActivity.this,"Что-то пошло не так...", Toast.LENGTH_SHORT).show();return;}
				Intent i=new Intent(FindActivity.this,FicViewer.class);
				i.putExtra("furl", rf);
				startActivity(i);
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute(); 
				// The dialog cannot be cancelled by the user, so it stays until onPostExecute
				// closes it.
				pd = new ProgressDialog(FindActivity.this);
				pd.setMessage(FindActivity.this.getString(R.string.wait_msg));
				pd.setCancelable(false);
				pd.show();
			}
		    }
}
