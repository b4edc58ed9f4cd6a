/*
 * Shows an author's profile from the mobile ficbook.net site. ProfileLoadTask downloads the
 * profile page in the background and parses it with jsoup into the activity's fields, then fills
 * the views on the UI thread. FicsTask fills the works list, first from that same downloaded page
 * and later from the author, coauthor or beta listing picked in the tab strip. CollEnumTask lists
 * the author's collections in a dialog, and ProfActTask adds or removes the author from favourites
 * using authorId and ActId. Layouts with a ViewPager switch between the profile page and the works
 * page by index; other layouts swap two tab views with animations.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.fragments.SmallProfileFragment;
import com.nv95.ficbook.other.FbLinkMovementMethod;
import com.nv95.ficbook.other.HSAnimator;
import com.nv95.ficbook.other.LoadAvatarTask;
import com.nv95.ficbook.other.TabsView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ProfileActivity extends Activity {
	
	TabsView tabsView;
	/**
	 * Profile URL; onCreate turns a bare author name or id into a full mobile-site URL, and every
	 * task and menu action builds its URLs from it.
	 */
	String aurl;
	/**
	 * Follower names shown in the favourites dialog, index-aligned with favUrls; both lists are
	 * created in ProfileLoadTask.onPreExecute before the background parse appends to them.
	 */
	ArrayList<String> Favs;
	ArrayList<String> favUrls;
	/**
	 * Contact entries from the profile, split on spaces; each is opened as a URI when picked, and
	 * the array is null when the page has none.
	 */
	String[] contacts;
	/**
	 * True when the opened profile is the session's own home URL; it hides the favourite button
	 * and "send message", and makes the load save the works count.
	 */
	boolean self=false;
	String authorName;
	Spanned betainfo;
	/**
	 * Works, collections and favourites counts parsed from the page; 0 when missing or unparsable,
	 * and a count above 0 is appended to its button label.
	 */
	int mFics;
	int mColls;
	int mFavs;
	/**
	 * Numeric author id read from the page's data-author-id attribute; used for the favourite
	 * request and the private-message address.
	 */
	String authorId;
	/**
	 * Favourite action for ProfActTask: 1 adds the author, any other value removes.
	 */
	int ActId;
	
	/**
	 * Spins the pull-to-refresh image while the full-screen loader is showing; it returns early
	 * when the loader is missing or already GONE, so nothing restarts after hideLoader has
	 * finished.
	 */
	void animateLoader() {
		try
		{
			if (findViewById(R.id.fl_U).getVisibility()==View.GONE)
				return;
		}catch(NullPointerException e){return;}
		// Two full turns around the view's centre every 1200 ms at constant speed, repeated until
		// hideLoader clears it.
		Animation mRotateAnimation = new RotateAnimation(0, 720,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(1200);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(Animation.RESTART);
		
		View loader = findViewById(R.id.pull_to_refresh_image);
		if (loader != null)
			loader.startAnimation(mRotateAnimation);
	}
	
	/**
	 * Gives the pager an adapter over an empty page list before the activity is torn down, so the
	 * pager is left without the tab views.
	 */
	@Override
	protected void onDestroy() {
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (pager == null)
			super.onDestroy();
		else {
			final List<View> pages = new ArrayList<View>();
			pager.setAdapter(new SamplePagerAdapter(pages));
			super.onDestroy();
		}
	}
	
	/**
	 * Only layouts with a pager get an adapter; tab1 (profile) is page 0 and tab2 (works) is page
	 * 1, which the works button and onBackPressed rely on.
	 */
	void initNav() {
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (pager != null) {
		final List<View> pages = new ArrayList<View>();
		pages.add(findViewById(R.id.tab1));
		pages.add(findViewById(R.id.tab2));
		SamplePagerAdapter pagerAdapter = new SamplePagerAdapter(pages);
		pager.setAdapter(pagerAdapter);
		pager.setCurrentItem(0);
		}
	}
	
	/**
	 * Copy-link is hidden below API 11, where the copy branch does nothing, and send-message is
	 * hidden on the user's own profile.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		menu.findItem(R.id.action_copylink).setVisible(Build.VERSION.SDK_INT >= 11);
		menu.findItem(R.id.action_sendpm).setVisible(!self);
		return super.onPrepareOptionsMenu(menu);
	}
	
	/**
	 * Fades the loader out once; because it only acts while the loader is VISIBLE, the later calls
	 * from FicsTask after the first load do nothing.
	 */
	void hideLoader() {
		final View loader = findViewById(R.id.fl_U);
		if (loader != null) {
			if (loader.getVisibility()==View.VISIBLE) {
			findViewById(R.id.pull_to_refresh_image).clearAnimation();
			
			final Animation animationHide = AnimationUtils.loadAnimation(this, R.anim.loader_hide);

			if (animationHide != null) {
		        animationHide.setAnimationListener(new AnimationListener() {

		            @Override
		            public void onAnimationStart(Animation animation) {
		           
		            }

		            @Override
		            public void onAnimationEnd(Animation animation) {
		            	// Hiding only when the animation ends keeps the loader on screen until the
		            	// fade completes.
		            	loader.setVisibility(View.GONE);
		            }

		            @Override
		            public void onAnimationRepeat(Animation animation) {
		               
		            }
		        });
				loader.startAnimation(animationHide);
			}
			}
		}
	}
	
	/**
	 * Back first returns from the works page to the profile page (pager index 0, or tab1 shown
	 * again), and only closes the activity when the profile page is already showing.
	 */
	@Override
	public void onBackPressed() {
		final ViewPager pager = (ViewPager) findViewById(R.id.pager);
		if (pager != null) {
			if (pager.getCurrentItem() != 0) {
				pager.setCurrentItem(0);
				return;
			}
		}
		else {
			final View tab1 = findViewById(R.id.tab1);
			final View tab2 = findViewById(R.id.tab2);
			if (tab1 != null && tab2 != null && tab2.getVisibility() == View.VISIBLE) {
				tab1.setVisibility(View.VISIBLE);
				HSAnimator.hideAnimated(tab2, HSAnimator.BOTTOM);
				return;
			}
		}
		super.onBackPressed();
	}
	
    /**
     * The context menu reuses the options menu resource, and onContextItemSelected sends its picks
     * to onOptionsItemSelected, so both menus run the same actions.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
            ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.profm, menu);
    }   
	
    @Override
    public boolean onContextItemSelected(MenuItem item) {
		return onOptionsItemSelected(item);
    }
	
	/**
	 * Sets up the tabs and buttons, normalises the URL, then starts ProfileLoadTask; most profile
	 * views are filled only when that task completes.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_profile);
		
		tabsView = (TabsView) findViewById(R.id.tabsView);
		// Each tab reloads the same works list from the profile URL with a different show
		// parameter, downloading the page anew each time.
		tabsView.addTab("Работы", new OnClickListener() {
			@Override
			public void onClick(View v) {
				new FicsTask(null, aurl+"?show=author").execute();
			}
		});
		tabsView.addTab("Соавтор", new OnClickListener() {
			@Override
			public void onClick(View v) {
				new FicsTask(null, aurl+"?show=coauthor").execute();
			}
		});
		tabsView.addTab("Бета", new OnClickListener() {
			@Override
			public void onClick(View v) {
				new FicsTask(null, aurl+"?show=beta").execute();
			}
		});
		
		if (Build.VERSION.SDK_INT >= 11 && getActionBar() != null)
			getActionBar().setDisplayHomeAsUpEnabled(true);
		aurl = getIntent().getStringExtra("aurl");
		// self is decided on the raw extra, before a bare name is expanded, so only an extra equal
		// to the home URL counts as the user's own profile.
		if (aurl != null && aurl.equals(new FbSession(getApplicationContext()).getHomeUrl()))
			self=true;
		if (aurl == null) {
			Toast.makeText(this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		// A value without a scheme is taken as an author name or id, e.g. "abc def" becomes
		// ".../authors/abc+def".
		if (!aurl.startsWith("http"))
			aurl = "https://mobile.ficbook.net/authors/" + URLEncoder.encode(aurl);
		
		// With a pager the button jumps to page 1; without one it hides tab1 and slides tab2 in,
		// which onBackPressed later reverses.
		final View worksButton = findViewById(R.id.ficsb);
		if (worksButton != null) {
			worksButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final ViewPager pager = (ViewPager) findViewById(R.id.pager);
					if (pager != null)
						pager.setCurrentItem(1);
					else {
						final View tab1 = findViewById(R.id.tab1);
						final View tab2 = findViewById(R.id.tab2);
						if (tab1 != null && tab2 != null) {
							HSAnimator.hideDelayed(tab1);
							HSAnimator.showAnimated(tab2, HSAnimator.TOP);
						}
					}
				}
			});
		}
		findViewById(R.id.colsb).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new CollEnumTask().execute();
			}
		});
		findViewById(R.id.button_postedcomm).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override 
			public void onClick(View view) 
			{
				startActivity(new Intent(ProfileActivity.this, PostedcommActivity.class).putExtra("aurl", aurl).putExtra("ttl", authorName));

			}
		});
		findViewById(R.id.button_gifts).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override 
			public void onClick(View view) 
			{
				// The gifts screen gets the last path segment as the author id, e.g.
				// ".../authors/123" gives "123".
				startActivity(new Intent(ProfileActivity.this, GiftsActivity.class).putExtra("aid", aurl.substring(aurl.lastIndexOf('/')+1)).putExtra("ttl", authorName));

			}
		});
		findViewById(R.id.addfavbtn).setOnClickListener(new android.view.View.OnClickListener() 
		{
			@Override 
			public void onClick(View view) 
			{
				final Button fb = (Button) view;
				// The tag is set by ProfileLoadTask and ProfActTask: 1 means "not yet a
				// favourite", so the click adds; 0 means remove. The button is only made visible
				// once a tag has been set.
				if (fb.getTag().equals(1))
					ActId=1;
				else
					ActId=2;
				new ProfActTask().execute();
			}
		});
		initNav();
		new ProfileLoadTask().execute(aurl);
	}
	/**
	 * Replaces every occurrence of aFind; null or empty input is returned unchanged. Example:
	 * ("a+b+c", "+", "%20") gives "a%20b%20c".
	 */
	protected String replaceString(String aSearch, String aFind, String aReplace){
		if(aSearch==null) return aSearch;
		if(aSearch.length()<=0) return aSearch;
		int a=0;
		do{
			a=aSearch.indexOf(aFind, a);
			if(a!=-1){
				aSearch=aSearch.substring(0, a) + aReplace + aSearch.substring(a+aFind.length());
				// Resuming the search after the inserted text keeps a replacement that contains
				// aFind from being matched again.
				a=a+aReplace.length();
			}
		}while(a!=-1);
		return aSearch;
	}
	
	// Encodes only the last path segment of the URL, using %20 for spaces
	String FixUrl(String _url) {
		// Example: ".../img/my pic.jpg" splits into ".../img/" and "my pic.jpg"; URLEncoder gives
		// "my+pic.jpg", and the + becomes %20, giving ".../img/my%20pic.jpg".
		String _s, _s1;
		int _p;
		_p=_url.lastIndexOf("/");
		_p=_p+1;
		_s=_url.substring(_p);
		_s1=_url.substring(0,_p);
		_s=URLEncoder.encode(_s);
		_s = replaceString(_s, "+","%20");
		return _s1+_s;
		
	}
	/**
	 * Handles both the options menu and, through onContextItemSelected, the context menu; handled
	 * actions other than home still fall through to the superclass call.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_sendpm:
			Intent intent = new Intent(this, SendmsgActivity.class);
			// The message goes to the numeric-id URL, so authorId must already be filled by
			// ProfileLoadTask.
			intent.putExtra("send-to", "https://mobile.ficbook.net/authors/"+authorId);
			intent.putExtra("dest", authorName);
			this.startActivity(intent);
			break;
		case R.id.action_openbr:
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aurl)));
			break;
		case R.id.action_copylink: {
			ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			if (Build.VERSION.SDK_INT < 11) {
			} else {
				clipboard.setText(aurl);
			}
			Toast.makeText(getApplicationContext(), aurl + " скопировано в буфер обмена", Toast.LENGTH_SHORT).show();
			break;
		}
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.profm, menu);
		return true;
	}
	/**
	 * Loads one works listing into lvFics; when given a document it parses that instead of
	 * downloading _url.
	 */
	class FicsTask extends AsyncTask<Void, Void, String> {
		Document doc;
		int status;
		int errorCode=0;
		String result;
		String unusedStr3, unusedStr4, unusedStr5;
		String _url;
		ArrayList<FicLi> ficList;
		
		/**
		 * doc may be null, in which case doInBackground fetches _url; _url is kept either way
		 * because the "show more" item passes it on.
		 */
		FicsTask(final Document doc, String _url) {
			this.doc = doc;
			this._url = _url;
		}
		@Override
		protected String doInBackground(Void... params) {
			ficList = new ArrayList<FicLi>();
			try {
				Document document;
				// A failed download sets errorCode 1 and leaves ficList empty, so the empty-list
				// text and an I/O toast are both shown.
				if (doc == null)
					try {
						document = new FbSession(getApplicationContext()).getPage(_url);
					} catch (IOException e) {
						errorCode = 1;
						return "";
					}
				else
					document = doc;
				
				// A page without td.main_cell throws a NullPointerException that is caught below,
				// leaving whatever items were already added.
				Element mainCell = document.select("td.main_cell").first();
				result = "";
				Elements tables = mainCell.select("div.mobile_fanfic_thumb");
				for (Element table : tables) {
					ficList.add(new FicLi(table, false));
				}
				// A "next page" link means there are more works: add a "show more" item
				if (mainCell.select("DIV.paging_next_prev").html().contains("дующая</a>") && ficList.size()>0) ficList.add(new FicLi("    Показать ещё...", ">", 0, null,false,false,false));
			} catch (NullPointerException e) {
				e.printStackTrace();
			}
			return result;
		}
		@Override
		protected void onPostExecute(final String result){
			super.onPostExecute(result);
			try{
			findViewById(R.id.flLoad).setVisibility(View.GONE);
			if (errorCode==1) {
				Toast.makeText(ProfileActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			
			// An empty result, whether from an error or a real empty listing, shows the empty-list
			// text that onPreExecute hid.
			if (ficList.size() == 0) {
				findViewById(R.id.tvEmpt).setVisibility(View.VISIBLE);
			}
			
			final ListView lvMain = (ListView) findViewById(R.id.lvFics);
			hideLoader();
			if (lvMain != null) {
				final FicListAdapter adapter = new FicListAdapter(ProfileActivity.this, ficList);
				lvMain.setAdapter(adapter);
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {				
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The title view's tag holds the fic URL, or ">" for the "show more"
							// item appended in doInBackground.
							String furl = view.findViewById(R.id.f_i_title).getTag().toString();
							if (furl.equals(">")) {
							this.startFicfic(furl);
							} else {
								Intent intent = new Intent(ProfileActivity.this, FicViewer.class);
								intent.putExtra("furl", furl);
								ProfileActivity.this.startActivity(intent);
								}
						}
						// Opens the full paged list for the same listing URL this task loaded,
						// titled with the author's name.
						private void startFicfic(String furl) {
							Intent intent = new Intent(ProfileActivity.this, FanficsActivity.class);
							intent.putExtra("sttl", authorName);
							intent.putExtra("furl", _url);
							intent.putExtra("eFilter", false);
							ProfileActivity.this.startActivity(intent);
						}
					});
				}
			
			
			} catch (NullPointerException e) {
			
			}
			}
		
		/**
		 * Runs on the UI thread before the download, resetting the list's empty text and showing
		 * the list's own spinner.
		 */
		@Override
		protected void onPreExecute() {
			findViewById(R.id.tvEmpt).setVisibility(View.GONE);
			findViewById(R.id.flLoad).setVisibility(View.VISIBLE);
		}
	}
	
		/**
		 * Fetches the author's collections page and shows the names in a pick list; names and URLs
		 * are kept in two lists aligned by index.
		 */
		class CollEnumTask extends AsyncTask<String, Void, String>{
			int resultCode=0,errorCode=0;
			String result;
			ArrayList<String> collNames;
			ArrayList<String> collectionUrls;
			ProgressDialog dialog;
			@Override
			protected String doInBackground(String[] p1)
			{
				collNames = new ArrayList<String>();
				collectionUrls = new ArrayList<String>();
				FbSession fb = new FbSession(getApplicationContext());
				try {
					// Each collection_thumb table gives the name from td.title's text and the URL
					// from the href of its first link.
					Document doc = fb.getPage(aurl+"?show=collections");
					Element mainCell = doc.select("td.main_cell").first();
					result = "";
					Elements tables = mainCell.select("TABLE.collection_thumb");
					for (Element table : tables) {
						Element sr = table.select("td.title").first();
						result = sr.text();
						collNames.add(result);
						sr = sr.select("a").first();
						result = sr.attr("href");
						collectionUrls.add(result);
					}
					// Only reached when the whole page parsed; an I/O or parse failure leaves
					// resultCode 0, and onPostExecute then only dismisses the progress dialog.
					resultCode=1;
				} catch (IOException e) {
					e.printStackTrace();
					errorCode=1;
				}
				catch (NullPointerException e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(String p1){
				super.onPostExecute(p1);
				// The dialog is created in onPreExecute, which always runs first, so it exists
				// here.
				dialog.dismiss();
				switch (resultCode)
				{
					case 1:
						if (collNames.size() == 0) {
							Toast.makeText(ProfileActivity.this, "Не найдено ни одного сборника", Toast.LENGTH_SHORT).show();
							break;
						}
						final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
						builder.setItems(collNames.toArray(new String[collNames.size()]), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int item) {
									String furl = collectionUrls.get(item);
									Intent intent = new Intent(ProfileActivity.this, FanficsActivity.class);
									// The sort order comes from the "collsort" preference,
									// defaulting to "author", e.g. "/collections/7?sort=author".
									intent.putExtra("furl", furl
											+ "?sort="
											+ PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("collsort", "author"));
									intent.putExtra("eFilter",false);
									intent.putExtra("ic",true);
									// The title drops everything from the last "(", e.g. "Poems
									// (5)" becomes "Poems ".
									intent.putExtra("ttl",collNames.get(item).substring(0,collNames.get(item).lastIndexOf("(")));
									intent.putExtra("sttl", "Сборник автора "+authorName);
									ProfileActivity.this.startActivity(intent);
								}
							});

						builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
						builder.setCancelable(true);
						builder.setTitle("Сборники автора "+((TextView)findViewById(R.id.tvAuthor)).getText());
						builder.create().show();
						break;
				}
			}
			
			@Override
			protected void onPreExecute()
			{
				dialog = new ProgressDialog(ProfileActivity.this);
				dialog.setMessage(getString(R.string.str_loading_list));
				dialog.show();
			}
			
		}
	/**
	 * Posts an add or remove favourite request for authorId, chosen by ActId, and then flips the
	 * button's label and tag.
	 */
	class ProfActTask extends AsyncTask<String, Void, String>{
		int resultCode=0;
		String result;
		String unusedText;
		
		@Override
		protected String doInBackground(String[] p1) {
			// postData holds alternating keys and values: action=add|remove, then
			// author_id=<authorId>.
			String[] postData = new String[4];
			postData[0]="action";
			if (ActId==1) postData[1]="add";
			else postData[1]="remove";
			postData[2]="author_id";
			postData[3]=authorId;
			FbSession fb = new FbSession(getApplicationContext());
			fb.postAjax("https://ficbook.net/ajax/favourite", postData);
			resultCode=1;
			return result;
		}
		
		@Override
		protected void onPostExecute(String p1){
			super.onPostExecute(p1);
			// The button is disabled in onPreExecute, so it cannot be clicked again while a
			// request is in flight, and it is re-enabled here.
			final Button fb = (Button) findViewById(R.id.addfavbtn);
			fb.setEnabled(true);
			switch (resultCode) {
			case 5:
				Toast.makeText(ProfileActivity.this, getString(R.string.e_io), Toast.LENGTH_SHORT).show();
				break;
			default:
				// After adding, the tag becomes 0 so the next click removes; after removing it
				// becomes 1 so the next click adds.
				if (ActId==1) {
					fb.setText(getString(R.string.tgl_favrem));
					fb.setTag(0);
					Toast.makeText(ProfileActivity.this, "Вы добавили автора в список избранных", Toast.LENGTH_SHORT).show();
				}
				else
				{
					fb.setText(getString(R.string.tgl_favadd));
					fb.setTag(1);
					Toast.makeText(ProfileActivity.this, "Автор удалён из избранных", Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.addfavbtn).setEnabled(false);
		}
		
	}
	
	/**
	 * Downloads and parses the profile page, writing the results into the activity's fields from
	 * the background thread; onPostExecute reads them on the UI thread and then starts FicsTask on
	 * the same document.
	 */
	class ProfileLoadTask extends AsyncTask<String, Void, String> {
		
		Document doc;
		int status;
		int errorCode=0;
		String result;
		
		Drawable image;
		String aboutHtml = "";
		
		int unusedCounter = 0;
		boolean fav=false;

		@Override
		protected String doInBackground(String[] params) {
			try {
				FbSession fb = new FbSession(getApplicationContext());
				Document document;
				document=fb.getPage(params[0]);
				doc=document;
				

				// Every lookup below starts from td.main_cell; a missing element throws a
				// NullPointerException, which is caught at the end and sets errorCode 2, leaving
				// fields filled up to that point.
				Element mainCell = document.select("td.main_cell").first();
				result = "";
				Element sr = mainCell.select("h1").first();
				authorName=sr.text();
				sr = mainCell.select("img").first();
				String au = sr.attr("src");
				// An empty src leaves image null and the avatar hidden; the site's no_avatar.gif
				// maps to a local person icon.
				if (!au.equals(""))
				{
					try {
						if (au.endsWith("/no_avatar.gif"))
							image = getResources().getDrawable(R.drawable.ic_social_person);
						else {
							
							// On API 16 and above the downloaded avatar is made square; any
							// download or decode failure is swallowed and leaves image null.
							image=new BitmapDrawable(BitmapFactory.decodeStream((InputStream) new URL(FixUrl(au)).getContent()));
							if (Build.VERSION.SDK_INT >= 16)
								image = LoadAvatarTask.createSquaredBitmap((BitmapDrawable)image);
						}
					} catch (Exception e) {
					}
				}
				try
				{
					// The about text is two siblings past the element whose own text is the
					// "about" label; if any step is missing, aboutHtml stays empty and the label
					// stays hidden.
					aboutHtml = mainCell.getElementsContainingOwnText("О себе:").first().nextElementSibling().nextElementSibling().html();
				}
				catch(NullPointerException e) 
				{
					aboutHtml="";
				}
				if (!self) {
					// The favourited marker counts as shown unless its inline style hides it; on
					// the user's own profile fav stays false.
					fav = !mainCell.select("DIV.favourited").attr("style").contains("display:none");
				}
				// jsoup's Elements.attr returns an empty string when no element has the attribute,
				// so authorId is "" rather than null.
				authorId = mainCell.getElementsByAttribute("data-author-id").attr("data-author-id");
				
				try {
					betainfo = Html.fromHtml(mainCell.getElementById("beta_info").html());
				} catch (Exception e){ betainfo = null;}
				
				try {
					// The contacts text is split on single spaces, so each word becomes a separate
					// entry in the contacts dialog.
					contacts = mainCell.select("span.urlize").first().text().split(" ");
				
				} catch (Exception e){contacts = null;}
				
				
				// Counts are read from the switcher text as "<label> (<number>)"
				String text = mainCell.select("DIV.center_switcher").first().text();
				int index = text.indexOf("Работы");
				if (index > -1) {
					// The offset skips the label and " (": for "Работы (12)" the start moves 8
					// characters to "12", end finds ")" and mFics becomes 12.
					int end = text.indexOf(")", index = index + 8);
					String sub = text.substring(index, end);
					try {
						mFics = Integer.parseInt(sub);
					} catch (Exception e) {
						mFics = 0;
					}
				} else mFics = 0;
				index = text.indexOf("Сборники");
				if (index > -1) {
					// The same parse as above: the collections label is 8 characters, plus " ("
					// gives the offset of 10.
					int end = text.indexOf(")", index = index + 10);
					String sub = text.substring(index, end);
					try {
						mColls = Integer.parseInt(sub);
					} catch (Exception e) {
						mColls = 0;
					}
				} else mColls = 0;
				
				// mainCell is narrowed to the favourites block here, so everything after this
				// point searches only inside it.
				mainCell = mainCell.getElementsContainingOwnText("В избранном:").first().nextElementSibling().nextElementSibling();
				try {
					mFavs = Integer.parseInt(mainCell.select("b").first().text());
				} catch (Exception e) {
					mFavs = 0;
				}
				Elements elements = mainCell.select("a");
				for (Element el : elements) {
					text=el.attr("href");
					// Only links to author pages are kept as followers; href and text go into the
					// two lists at the same index.
					if (text.startsWith("/authors")) {
						favUrls.add(text);
						Favs.add(el.text());
					}
				}
			}
			catch (IOException e){
				e.printStackTrace();
				errorCode=1;
			}
			catch (NullPointerException e) {
				e.printStackTrace();
				errorCode=2;
			}
			return result;
		}

		
		@Override
		protected void onPostExecute(final String result) {
			super.onPostExecute(result);
			try {
				hideLoader();
				findViewById(R.id.llAInfo).setVisibility(View.VISIBLE);
				if (self) {
					setTitle("Мой профиль");
				}
				((TextView)findViewById(R.id.tvAuthor)).setText(authorName);
				((TextView)findViewById(R.id.tvaAbout)).setText(Html.fromHtml(aboutHtml));
				// A null image hides the avatar view, so the layout does not keep an empty slot.
				if (image == null)
					findViewById(R.id.ivAvatar).setVisibility(View.GONE);
				else
					((ImageView)findViewById(R.id.ivAvatar)).setImageDrawable(image);
				if (!aboutHtml.equals("")) findViewById(R.id.lblAbout).setVisibility(View.VISIBLE);
				// Counts above 0 are added to the button labels, e.g. "(12)"; the buttons are made
				// visible whatever the count.
				if (mFics > 0)
					if (findViewById(R.id.ficsb)!=null)((Button) findViewById(R.id.ficsb)).setText(getString(R.string.str_a_fics_o)+" (" + mFics + ")");
				if (mColls > 0)
					((Button) findViewById(R.id.colsb)).setText(getString(R.string.title_collections)+" (" + mColls + ")");
					findViewById(R.id.button_postedcomm).setVisibility(View.VISIBLE);
					findViewById(R.id.ficsb).setVisibility(View.VISIBLE);
					findViewById(R.id.colsb).setVisibility(View.VISIBLE);
					findViewById(R.id.button_postedcomm).setVisibility(View.VISIBLE);
				
				if (mFavs > 0) {
					Button favb=(Button) findViewById(R.id.btnFavs);
					if (favb!=null) {
					favb.setText(getString(R.string.str_favs)+" ("+mFavs+")");
					favb.setVisibility(View.VISIBLE);
					favb.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View p1)
									{
										final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
										// Each follower is opened as a new ProfileActivity; the
										// relative "/authors/..." href is prefixed with the mobile
										// host.
										builder.setItems(Favs.toArray(new String[Favs.size()]), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int item) {
													String furl = favUrls.get(item);
													Intent intent = new Intent(ProfileActivity.this, ProfileActivity.class);
													intent.putExtra("aurl", "https://mobile.ficbook.net"+furl);
													ProfileActivity.this.startActivity(intent);
												}
											});
										builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});
										builder.setCancelable(true);
										builder.setTitle("Подписчики автора "+((TextView)ProfileActivity.this.findViewById(R.id.tvAuthor)).getText());
										builder.create().show();	
									}
									
								});
				}}
				
				if (contacts != null && contacts.length > 0) {
					findViewById(R.id.btnContacts).setVisibility(View.VISIBLE); 
					findViewById(R.id.btnContacts).setOnClickListener(new View.OnClickListener() { 

								@Override
								public void onClick(View p1) {
									final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
									builder.setItems(contacts, new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int item) {
												try
												{
													// A contact that no installed app can open raises an
													// exception here, which is shown as a short toast.
													startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(contacts[item])));
												}
												catch(Exception e)
												{
													Toast.makeText(ProfileActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
												}
											}
										});
									builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
									builder.setCancelable(true);
									builder.setTitle(R.string.str_contacts);
									builder.create().show();	
								}
							});
				}
				
				if (betainfo == null ) findViewById(R.id.betabtn).setVisibility(View.GONE);
				else {
					findViewById(R.id.betabtn).setVisibility(View.VISIBLE); 
					findViewById(R.id.betabtn).setOnClickListener(new View.OnClickListener() { 

								@Override
								public void onClick(View p1) {
									final AlertDialog.Builder builder = new AlertDialog.Builder(ProfileActivity.this);
									builder.setMessage(betainfo);
									builder.setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												dialog.cancel();
											}
										});
									builder.setCancelable(true);
									AlertDialog d = builder.create();
									d.show();
									// The message view exists only after show(), so the movement
									// method that makes links in the beta info clickable is set
									// after the dialog appears.
									try {
										((TextView)d.findViewById(android.R.id.message)).setMovementMethod(new FbLinkMovementMethod(ProfileActivity.this));
									} catch (Exception e){}
								}
							});
				}
				
				// Reusing the already downloaded document spares a second request for the works
				// list. It runs on every profile. The list URL is the author tab's, which "show more"
				// pages with "&p=N".
				new FicsTask(doc, aurl+"?show=author").execute();
				// The tag set here is what the favourite button's click handler reads to choose
				// between add and remove.
				if (!self) {
				Button fb = (Button) findViewById(R.id.addfavbtn);
					if (fav) {
						fb.setText(getString(R.string.tgl_favrem));
						fb.setTag(0);
						}
					else {
						fb.setText(getString(R.string.tgl_favadd));
						fb.setTag(1);
					}
					fb.setVisibility(View.VISIBLE);
				}
				// On the user's own profile the works count is stored in SmallProfileFragment's
				// preferences under "wcount".
				if (self)
					getSharedPreferences(SmallProfileFragment.class.getName(), MODE_PRIVATE)
					.edit()
					.putString("wcount", String.valueOf(mFics))
					.commit();
			
			} catch (NullPointerException e) {
				Toast.makeText(ProfileActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
			}
			// Rebuilds the options menu so onPrepareOptionsMenu applies self once the profile has
			// loaded.
			if (Build.VERSION.SDK_INT >= 11) invalidateOptionsMenu();

		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground, so the follower lists exist before the
			// parse appends to them.
			animateLoader();
			Favs = new ArrayList<String>();
			favUrls = new ArrayList<String>();
			
		}
	}
	
}
