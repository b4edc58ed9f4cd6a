/*
 * Runs the home screen: one pull-to-refresh list showing one of seven personal sections, chosen
 * from a navigation list. onCreate picks one of three navigation layouts (sliding menu, navigation
 * drawer, or a fixed side list on large landscape screens). Each layout's click handler resets the
 * content list, records the section and starts that section's AsyncTask, which fetches a page
 * through FbSession and parses it with jsoup. On the main thread a task drops its result if the
 * user has since moved to another section. Otherwise it hides the spinner, installs a new adapter
 * and listeners, and passes the page's user-info block to updateNotify.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nv95.ficbook.fragments.SmallProfileFragment;
import com.nv95.ficbook.other.IconedAdapter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Implements the drawer callbacks so that, in drawer mode, the drawer fragment reports picks to
 * onNavigationDrawerItemSelected. In the other two modes a ListView with id listView_m plays that
 * role and stores the current section index (0 to 6) as its tag.
 */
public class MainActivity extends Activity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks{
	/**
	 * The one content list shared by every section. Each task replaces its adapter and listeners,
	 * so the list only ever behaves like the section loaded last.
	 */
	private PullToRefreshListView listView;
    /**
     * Count read from the page's user-info block, next to the link ending in /typos. It is static,
     * so every instance of this activity shares the last value read. onPrepareOptionsMenu shows
     * the action_femc item only while it is non-zero.
     */
    private static int femc=0;
    /**
     * The footer row with a button that opens FanficsActivity on the updated-favourites page. Only
     * FavUpdTask adds it, and only to a non-empty list. Every section switch removes it so it
     * never trails another section's list.
     */
    private static FrameLayout mLoadingFooter;
    /**
     * Spinner animation built once in onCreate and restarted by animateLoader for each load.
     */
    private Animation mRotateAnimation;
    private NavigationDrawerFragment mNavigationDrawerFragment;
    private SlidingMenu slidingMenu;
    private CharSequence mTitle;
    /**
     * The list's divider height as it was right after the layout was inflated. Drawer mode uses it
     * to restore dividers after the news section has set them to 0.
     */
    private int divider_height;
    /**
     * Values for navmode. They decide which navigation code runs, how updateNotify reports counts,
     * how the menu is built, and how tasks tell whether their section is still showing.
     */
    public static final int NAVMODE_V9=0;
    public static final int NAVMODE_V11=1;
    public static final int NAVMODE_XL=2;
    private int navmode;
    /**
     * Sliding-menu mode, used below API 14 on screens that are not large landscape. It inflates
     * the section list, attaches it as the left sliding menu, and loads news. The list's rows sit
     * one position after the section indices, because position 0 is treated as the profile row.
     */
    private void init_v9(){
    	navmode=NAVMODE_V9;
    	setTitle(R.string.app_name);
    	// The menu list is inflated rather than found in the activity layout, because SlidingMenu
    	// hosts it in its own behind view.
    	final ListView lvm=(ListView)((LayoutInflater) getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_menu, null, true);
    	slidingMenu=new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeBehind(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowDrawable(R.drawable.slidemenu_shadowgradient);
        slidingMenu.setShadowWidthRes(R.dimen.divider_gradient_width);
        slidingMenu.setFadeDegree(0);
        // Must run before setMenu and the width settings take visible effect. It wraps the
        // activity's content view so it can slide aside.
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        slidingMenu.setBehindWidthRes(R.dimen.sliding_menu_width);
        slidingMenu.setMenu(lvm);
        // Shows the home-as-up affordance on API 11+ when an action bar exists. Older devices have
        // no action bar, hence the guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB&&getActionBar()!=null){
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Constructed for its side effects on the menu list; the object itself is not kept.
        new SmallProfileFragment(this, lvm);
        // Row order must match the switch below and the tags that tasks compare against: row 1 is
        // news (tag 0), row 2 updates (1), row 3 favourite authors (2), row 4 collections (3), row
        // 5 inbox (4), row 6 comments (5), row 7 follows (6).
        lvm.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_list_item_1, new String[]{
            getString(R.string.title_news),
            getString(R.string.title_updates),
            getString(R.string.title_favorites),
            getString(R.string.title_collections),
            getString(R.string.title_messages),
            getString(R.string.title_comments),
            getString(R.string.title_fallows)
        }));   
        lvm.setOnItemClickListener(new OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
        		// Position 0 is the profile row. It opens the profile menu and leaves the current
        		// section and tag unchanged.
        		if (position==0){
        			SmallProfileFragment.profileMenu(MainActivity.this);
        		}
        		else{
        		    // News (position 1) is drawn without dividers. Every other section uses a
        		    // fixed height of 2, unlike drawer mode, which restores divider_height.
        		    listView.getRefreshableView().setDividerHeight((position==1)?0:2);
        		    // Clears the previous section's handlers and footer before the new task runs.
        		    // Otherwise taps during loading would reach the old section's items.
        		    listView.getRefreshableView().setOnItemClickListener(null);
        		    listView.getRefreshableView().setOnItemLongClickListener(null);
        		    listView.getRefreshableView().removeFooterView(mLoadingFooter);
        			// The tag is what every task's onPostExecute compares against. It must be set
        			// before the task starts, or a fast result could be discarded as stale. For
        			// example, tapping row 5 stores tag 4, and only MsgUpdTask accepts tag 4.
        			findViewById(R.id.listView_m).setTag(position-1);
        			switch (position){
        			case 1:
        				new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
        				break;
        			case 2:
        				new FavUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites"});
        				break;
        			case 3:
        				new FavsTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites/authors"});
        				break;
        			case 4:
        				new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
        				break;
        			case 5:
        				new MsgUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/inbox"});
        				break;
        			case 6:
        				new CommUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/comments"});
        				break;
        			case 7:
        				new FallowsTask().execute(new String[]{"https://mobile.ficbook.net/home/fallows"});
        				break;
        			}
      			    // Slides the menu closed so the spinner and the loading list become visible.
      			    slidingMenu.showContent(true);
                    animateLoader();
        		}
        	}
        });
        // Initial state: tag 0 and checked row 1 both mean news, matching the NewsTask started
        // just below.
        lvm.setTag(0);
        lvm.setItemChecked(1,true);
        listView.getRefreshableView().setDividerHeight(0);
        new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
        animateLoader();
    }
    /**
     * Drawer mode, used on API 14+ when the screen is not large landscape. The drawer fragment
     * owns the section list and reports choices through onNavigationDrawerItemSelected. mTitle is
     * captured so restoreActionBar has a title before any section is picked.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void init_v14(){
    	navmode=NAVMODE_V11;
        mNavigationDrawerFragment = (NavigationDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navigation_drawer);
        mTitle = getTitle();
        // Set up the drawer.
        mNavigationDrawerFragment.setUp(
                R.id.navigation_drawer,
                (DrawerLayout) findViewById(R.id.drawer_layout));
        // Position 2 is the news entry in onNavigationDrawerItemSelected's numbering, so this
        // opens the news section first.
        mNavigationDrawerFragment.selectItem(2);
    }
    /**
     * Side-list mode for large landscape screens. The section list is part of the activity layout
     * and stays visible beside the content, so nothing needs opening or closing. As in
     * sliding-menu mode, the list's tag holds the section index.
     */
    private void init_xl(){
    	navmode=NAVMODE_XL;
    	// Sets the launcher icon on API 16+. Any exception, such as a missing action bar, is
    	// swallowed so startup continues.
    	try{
    		if (Build.VERSION.SDK_INT >= 16){
    			getActionBar().setIcon(R.drawable.ic_launcher);
    		}
    	}catch (Exception e){}
    	final ListView lvm=(ListView)findViewById(R.id.listView_m);
        new SmallProfileFragment(this, lvm);
        // With the moderation preference on, an extra footer row opens ModerActivity directly.
        // Being a footer, it lies outside the adapter's seven rows and the section switch.
        if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("moderation", false)){
            View v=getLayoutInflater().inflate(android.R.layout.simple_list_item_1,null);
            ((TextView)v.findViewById(android.R.id.text1)).setText("  "+getString(R.string.title_moderation));
            v.setBackgroundResource(android.R.drawable.list_selector_background);
            v.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this,ModerActivity.class));
                }
            });
            lvm.addFooterView(v);
        }
        // Single-choice rows below API 11, activated rows from API 11, so the current section is
        // highlighted either way.
        lvm.setAdapter(new ArrayAdapter<String>(
                this, 
                (Build.VERSION.SDK_INT<11)?android.R.layout.simple_list_item_single_choice:android.R.layout.simple_list_item_activated_1,
                new String[]{
                    getString(R.string.title_news),
                    getString(R.string.title_updates),
                    getString(R.string.title_favorites),
                    getString(R.string.title_collections),
                    getString(R.string.title_messages),
                    getString(R.string.title_comments),
                    getString(R.string.title_fallows)
                }));   
        lvm.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // The list is looked up again by id because the outer local is not in scope as a
                // field here.
                final ListView lvm=(ListView)findViewById(R.id.listView_m);
                if (position==0){
                	// A tap on the profile row would otherwise leave the check mark on it.
                	// Rechecking row tag+1 keeps the current section highlighted, for example tag
                	// 3 re-checks row 4.
                	lvm.setItemChecked(((int)lvm.getTag())+1, true);
        			SmallProfileFragment.profileMenu(MainActivity.this);
        		}
        		else{
        		    lvm.setItemChecked(position,true);
        			// Stored before the task starts so its result is accepted.
        			// invalidateOptionsMenu then lets onPrepareOptionsMenu show the menu groups
        			// for the new section.
        			lvm.setTag(position-1);
        			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
        			    invalidateOptionsMenu();
        			}
                    listView.getRefreshableView().setDividerHeight((position==1)?0:2);
                    listView.getRefreshableView().setOnItemClickListener(null);
                    listView.getRefreshableView().setOnItemLongClickListener(null);
                    listView.getRefreshableView().removeFooterView(mLoadingFooter);
        			switch (position){
        			case 1:
        				new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
        				break;
        			case 2:
        				new FavUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites"});
        				break;
        			case 3:
        				new FavsTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites/authors"});
        				break;
        			case 4:
        				new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
        				break;
        			case 5:
        				new MsgUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/inbox"});
        				break;
        			case 6:
        				new CommUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/comments"});
        				break;
        			case 7:
        				new FallowsTask().execute(new String[]{"https://mobile.ficbook.net/home/fallows"});
        				break;
        			}
                    animateLoader();
        		}
            }
        });
        // Initial state: row 1 checked and tag 0, both meaning news, before NewsTask starts.
        lvm.setItemChecked(1,true);
        lvm.setTag(0);
        listView.getRefreshableView().setDividerHeight(0);
        new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
        animateLoader();
    }
	/**
	 * True only when the device is in landscape and its screen size class is large or above. A
	 * large screen held in portrait counts as false, so onCreate picks from the other two modes.
	 */
	private boolean isTablet(){
		return getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE 
			&&(getResources().getConfiguration().screenLayout&Configuration.SCREENLAYOUT_SIZE_MASK)
			>=Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
    /**
     * In sliding-menu mode, Back first closes an open menu and only leaves the activity when the
     * content is already showing. The other modes use the default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (navmode!=NAVMODE_V9){
            super.onBackPressed();
        }
        else{
            if (slidingMenu.isMenuShowing()){
                slidingMenu.showContent(true);
            }
            else{
                super.onBackPressed();
            }
        }
    }
    /**
     * Shows the loading frame fl_P and spins its image. The list is made INVISIBLE rather than
     * GONE so it keeps its layout space. The null check allows a layout that has no spinner image.
     */
    private void animateLoader(){
        listView.setVisibility(View.INVISIBLE);
        findViewById(R.id.fl_P).setVisibility(View.VISIBLE);
        final View loader=findViewById(R.id.pull_to_refresh_image);
        if (loader!=null){
            loader.startAnimation(mRotateAnimation);
        }
    }
    /**
     * Reverse of animateLoader. The list becomes visible at once, and the loading frame plays
     * loader_hide and is set GONE only when that animation ends.
     */
    private void hideLoader(){
        listView.setVisibility(View.VISIBLE);
        final View loader=findViewById(R.id.fl_P);
        if (loader==null) return;
        // Guards against a second call, for example from a late result, replaying the hide
        // animation on an already hidden frame.
        if (loader.getVisibility()==View.VISIBLE){
            findViewById(R.id.pull_to_refresh_image).clearAnimation();
            Animation animationHide = AnimationUtils.loadAnimation(this, R.anim.loader_hide);
            if (animationHide != null) {
                animationHide.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {}
                    @Override
                    public void onAnimationRepeat(Animation animation) {}
                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loader.setVisibility(View.GONE);
                    }
                });
            }
            if (animationHide != null) {
                loader.startAnimation(animationHide);
            } 
        }
    }

    /**
     * Routes user-info parsing by navigation mode; a null block changes nothing. The drawer branch
     * calls getActionBar and invalidateOptionsMenu without version checks. That works because
     * drawer mode is only chosen on API 14 and above, which the annotation tells lint.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
    private void updateNotify(Element userInfoElement){
    	if (null==userInfoElement) return;
        if (navmode==NAVMODE_V9){
            updateNotify_v9(userInfoElement);
        }
        else if (navmode==NAVMODE_XL){
            updateNotify_xl(userInfoElement);
        }
        else{
            // All five drawer counts are zeroed first. A count whose link or number is missing
            // from this page therefore shows 0 rather than a stale value. Slot 4 is never filled
            // here, so it stays 0 in the sum below.
            mNavigationDrawerFragment.newNotify[0]=0;
            mNavigationDrawerFragment.newNotify[1]=0;
            mNavigationDrawerFragment.newNotify[2]=0;
            mNavigationDrawerFragment.newNotify[3]=0;
            mNavigationDrawerFragment.newNotify[4]=0;
            try {
            	// Each count uses the same pattern: find the first element whose href ends with
            	// the suffix, then read the text of the element just before it. No matching link
            	// makes first() return null; the resulting exception is caught and the count stays
            	// 0.
            	femc=0;
                Element t=null;
                try{
                    t = userInfoElement.getElementsByAttributeValueEnding("href", "/typos").first().previousElementSibling();
                }catch (Exception e){
                	t=null;
                }
                if (t!=null){
                    String s = t.text();
                    // Empty text keeps the zero set above. Non-numeric text makes parseInt throw,
                    // and the count is reset to 0.
                    if (!s.equals("")) {
						try{
							femc = Integer.parseInt(s);
                            // Rebuilds the options menu so onPrepareOptionsMenu can show or hide
                            // the femc item with the new number.
                            invalidateOptionsMenu();
						}catch (Exception g){
								femc=0;
						}
                    }
                }
                try{
                    t = userInfoElement.getElementsByAttributeValueEnding("href", "/comments").first().previousElementSibling();
                }catch (Exception e){
                    t=null;
                }
                if (t!=null){
                    String s= t.text();
                    if (!s.equals("")){
    					try{
    						mNavigationDrawerFragment.newNotify[1]= Integer.parseInt(s);
    					}catch (Exception g){
    						mNavigationDrawerFragment.newNotify[1]=0;
    					}
                    }
                }
                try{
                	t = userInfoElement.getElementsByAttributeValueEnding("href", "/favourites").first().previousElementSibling();
                }catch (Exception e){
                	t=null;
                }
                if (t!=null){
                    String s= t.text();
                    if (!s.equals("")){
    					try{
                            mNavigationDrawerFragment.newNotify[0]= Integer.parseInt(s);
    					}catch (Exception g){
                            mNavigationDrawerFragment.newNotify[0]=0;
    					}
                    }
                }
                try{
            		t=userInfoElement.getElementsByAttributeValueEnding("href", "/inbox").first().previousElementSibling();
            	}catch (Exception e){
            		t=null;
            	}
                if (t!=null){
                    String s= t.text();
                    if (!s.equals("")){
    					try{
                            mNavigationDrawerFragment.newNotify[3]=Integer.parseInt(s);
    					}catch (Exception g){
                            mNavigationDrawerFragment.newNotify[3]=0;
    					}
                    }
                }
                try{
                    t = userInfoElement.getElementsByAttributeValueEnding("href", "/fallows").first().previousElementSibling();
                }catch (Exception e){
                	t=null;
                }
                if (t!=null){
                    String s= t.text();
                    if (!s.equals("")){
    					try{
                            mNavigationDrawerFragment.newNotify[2]=Integer.parseInt(s);
    					}catch (Exception g){
                            mNavigationDrawerFragment.newNotify[2]=0;
    					}
                    }	
                }
                mNavigationDrawerFragment.updateList();
                // Total of all slots drives the action bar subtitle. For example, favourites 2,
                // comments 0, follows 1 and inbox 0 give n = 3, and the subtitle shows 3. A total
                // of 0 clears the subtitle.
                int n=mNavigationDrawerFragment.newNotify[0]+mNavigationDrawerFragment.newNotify[1]+mNavigationDrawerFragment.newNotify[2]+mNavigationDrawerFragment.newNotify[3]+mNavigationDrawerFragment.newNotify[4];
                if (n!=0){
                    getActionBar().setSubtitle("Новых событий: "+n);
                }
                else{
	                getActionBar().setSubtitle(null);
                }
    		
            } catch (Exception e){
    			e.printStackTrace();
    		}
        }
    }
    /**
     * Sliding-menu variant of the count parsing. It uses a local array with the same slot meanings
     * (0 favourites, 1 comments, 2 follows, 3 inbox). It rebuilds the menu labels and puts the
     * total into the window title instead of a subtitle.
     */
    private void updateNotify_v9(Element userInfoElement){
    	if (null==userInfoElement) return;
    	// Slot 4 is never assigned here, so the collections label never gets a count suffix from
    	// this method.
    	int []newn={0,0,0,0,0};
        try {
        	femc=0;
            Element t=null;
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/typos").first().previousElementSibling();
            }catch (Exception e){
            	t=null;
            }
            if (t!=null){
                String s = t.text();
                if (!s.equals("")) {
					try{
						femc = Integer.parseInt(s);
					}catch (Exception g){
							femc=0;
					}
                }
            }
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/comments").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
					try{
						newn[1]= Integer.parseInt(s);
					}catch (Exception g){
						newn[1]=0;
					}
                }
            }
            try{
            	t = userInfoElement.getElementsByAttributeValueEnding("href", "/favourites").first().previousElementSibling();
            }catch (Exception e){
            	t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
					try{
						newn[0]= Integer.parseInt(s);
					}catch (Exception g){
						newn[0]=0;
					}
                }
            }
            try{
        		t=userInfoElement.getElementsByAttributeValueEnding("href", "/inbox").first().previousElementSibling();
        	}catch (Exception e){
        		t=null;
        	}
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
					try{
						newn[3]=Integer.parseInt(s);
					}catch (Exception g){
						newn[3]=0;
					}
                }
            }
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/fallows").first().previousElementSibling();
            }catch (Exception e){
            	t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
					try{
						newn[2]=Integer.parseInt(s);
					}catch (Exception g){
						newn[2]=0;
					}
                }	
            }
            ListView lvm=(ListView)findViewById(R.id.listView_m);
            // Replacing the adapter redraws the labels with counts. A non-zero count appends three
            // spaces and "(+N)", so inbox count 2 turns the messages row into its title followed
            // by "   (+2)".
            lvm.setAdapter(new ArrayAdapter<String>(this, R.layout.menu_list_item_1, new String[]{
                    getString(R.string.title_news),
                    getString(R.string.title_updates)+((newn[0]==0)?"":"   (+"+newn[0]+")"),
                    getString(R.string.title_favorites),
                    getString(R.string.title_collections)+((newn[4]==0)?"":"   (+"+newn[4]+")"),
                    getString(R.string.title_messages)+((newn[3]==0)?"":"   (+"+newn[3]+")"),
                    getString(R.string.title_comments)+((newn[1]==0)?"":"   (+"+newn[1]+")"),
                    getString(R.string.title_fallows)+((newn[2]==0)?"":"   (+"+newn[2]+")")
            }));
            // Setting a new adapter clears the list's checked state, so the current section's row
            // (tag + 1) is checked again.
            lvm.setItemChecked((int)lvm.getTag()+1, true);
            // For example, counts 1, 0, 2 and 0 give the title as the app name followed by "
            // (+3)"; all zeros restore the plain app name.
            int n=newn[0]+newn[1]+newn[2]+newn[3];
            if (n!=0){
                setTitle(getString(R.string.app_name)+" (+"+n+")");
            }
            else{
                setTitle(getString(R.string.app_name));
            }
		
        } catch (Exception e){
			e.printStackTrace();
		}
    }
    /**
     * Side-list variant: the same parsing as the sliding-menu version, then the labels are rebuilt
     * with the layout matching the API level. The title is left unchanged, because the counts stay
     * visible in the always-shown list.
     */
    private void updateNotify_xl(Element userInfoElement){
        if (null==userInfoElement) return;
        int []newn={0,0,0,0,0};
        try {
            femc=0;
            Element t=null;
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/typos").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s = t.text();
                if (!s.equals("")) {
                    try{
                        femc = Integer.parseInt(s);
                        // This mode can run below API 11, where invalidateOptionsMenu does not
                        // exist, hence the version check.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
                            invalidateOptionsMenu();
                        }
                    }catch (Exception g){
                        femc=0;
                    }
                }
            }
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/comments").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
                    try{
                        newn[1]= Integer.parseInt(s);
                    }catch (Exception g){
                        newn[1]=0;
                    }
                }
            }
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/favourites").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
                    try{
                        newn[0]= Integer.parseInt(s);
                    }catch (Exception g){
                        newn[0]=0;
                    }
                }
            }
            try{
                t=userInfoElement.getElementsByAttributeValueEnding("href", "/inbox").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
                    try{
                        newn[3]=Integer.parseInt(s);
                    }catch (Exception g){
                        newn[3]=0;
                    }
                }
            }
            try{
                t = userInfoElement.getElementsByAttributeValueEnding("href", "/fallows").first().previousElementSibling();
            }catch (Exception e){
                t=null;
            }
            if (t!=null){
                String s= t.text();
                if (!s.equals("")){
                    try{
                        newn[2]=Integer.parseInt(s);
                    }catch (Exception g){
                        newn[2]=0;
                    }
                }	
            }
            final ListView lvm=(ListView)findViewById(R.id.listView_m);
            lvm.setAdapter(new ArrayAdapter<String>(this, 
                (Build.VERSION.SDK_INT<11)?android.R.layout.simple_list_item_single_choice:android.R.layout.simple_list_item_activated_1, new String[]{
                    getString(R.string.title_news),
                    getString(R.string.title_updates)+((newn[0]==0)?"":"   (+"+newn[0]+")"),
                    getString(R.string.title_favorites),
                    getString(R.string.title_collections)+((newn[4]==0)?"":"   (+"+newn[4]+")"),
                    getString(R.string.title_messages)+((newn[3]==0)?"":"   (+"+newn[3]+")"),
                    getString(R.string.title_comments)+((newn[1]==0)?"":"   (+"+newn[1]+")"),
                    getString(R.string.title_fallows)+((newn[2]==0)?"":"   (+"+newn[2]+")")
            }));
            lvm.setItemChecked((int)lvm.getTag()+1,true);
        } catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * In side-list mode, the preference sets how the screen is split between the menu list and the
     * content on each start, so a changed setting applies on return.
     */
    @Override
    protected void onStart() {
        super.onStart();
        switch (navmode){
            case NAVMODE_XL:
                // Default split is 20. A missing or non-numeric preference keeps 20, which gives
                // the menu list weight 80 and the content weight 20. A value of 35 would give 65
                // and 35.
                int sz=20;
                try{
                    sz=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("tnpsize", "20"));
                }catch (Exception e){}
                findViewById(R.id.listView_m).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 100-sz));
                findViewById(R.id.content).setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, sz));
                break;
        }
    }
   
    /**
     * Inflates the layout and builds the shared spinner animation and the "show more" footer.
     * These must exist before any init_ method runs, because each one starts a section load at
     * once. Then it picks the navigation mode and may show a help screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        listView=(PullToRefreshListView) findViewById(R.id.listView);
        // Read before any section changes the divider height, so it holds the layout's own value.
        this.divider_height=listView.getRefreshableView().getDividerHeight();
        listView.getRefreshableView().setFastScrollEnabled(true);
        // Two full turns about the view's centre every 1200 ms, repeated forever with a linear
        // speed, so the spin never pauses.
        mRotateAnimation = new RotateAnimation(0, 720, RotateAnimation.RELATIVE_TO_SELF, 0.5f,RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
        mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        // Inflated once and kept in a static field. The same view is removed from and re-added to
        // the list on each updates load.
        mLoadingFooter=((FrameLayout)((LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.footer_showmore, null));
        mLoadingFooter.findViewById(R.id.button).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent goParentFics=new Intent(MainActivity.this, FanficsActivity.class);
                goParentFics.putExtra("ttl", getString(R.string.title_updates));
                goParentFics.putExtra("furl", "https://mobile.ficbook.net/home/favourites");
                goParentFics.putExtra("eFilter", false);
                startActivity(goParentFics);
            }
        });
        // Drawer mode needs API 14+ and a screen that is not large landscape. A large landscape
        // screen always gets side-list mode, whatever its API level. Anything else gets the
        // sliding menu.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH&&(!isTablet())){
            init_v14();
        }else if (isTablet()){
        	init_xl();  	
        }
        else{
        	init_v9();
        }
        // First launch of this screen shows its help: the flag is keyed by class name and defaults
        // to true. Otherwise the changelog is shown only when the starting intent carries the
        // extra sc set to true.
        SharedPreferences prefs=getSharedPreferences("helper", MODE_PRIVATE);
        if (prefs.getBoolean(getClass().getName(), true)){
			new FbHelper(this).showContextHelp(0);
		}
        else{
        	if (getIntent().getBooleanExtra("sc", false)){
        		(new FbHelper(this)).showChangelog();
        	}
        }
    }
    @Override
    protected void onResume() {
    	super.onResume();
    	// Hides any soft keyboard still open from the screen the user came back from.
    	InputMethodManager inputManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
    	inputManager.hideSoftInputFromWindow(listView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Drawer-mode section switch. Positions 2 to 8 map to the seven sections in the same order as
     * the other modes (position minus 2 is the section index). Positions outside that range do
     * nothing here.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onNavigationDrawerItemSelected(int position) {
    	if (position>=2&&position<=8){
            animateLoader();
            // Only news drops dividers. Other sections restore the height saved in onCreate, not
            // the fixed 2 used by the other modes.
            listView.getRefreshableView().setDividerHeight((position==2)?0:divider_height);
            listView.getRefreshableView().setOnItemClickListener(null);
            listView.getRefreshableView().setOnItemLongClickListener(null);
            listView.getRefreshableView().removeFooterView(mLoadingFooter);
            switch (position){
            case 2:
                // mTitle is only stored here. It appears when onCreateOptionsMenu calls
                // restoreActionBar.
                mTitle = getString(R.string.title_news);
                new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
                break;
            case 3:
                mTitle = getString(R.string.title_updates);
                new FavUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites"});
                break;
            case 4:
                mTitle = getString(R.string.title_favorites);
                new FavsTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites/authors"});
                break;
            case 5:
                mTitle = getString(R.string.title_collections);
                new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
                break;
            case 6:
                mTitle = getString(R.string.title_messages);
                new MsgUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/inbox"});
                break;
            case 7:
                mTitle = getString(R.string.title_comments);
                new CommUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/comments"});
                break;
            case 8:
                mTitle = getString(R.string.title_fallows);
                new FallowsTask().execute(new String[]{"https://mobile.ficbook.net/home/fallows"});
                break;
            }
    	}
    }
    /**
     * Shows mTitle as the action bar title in standard navigation mode. Drawer mode calls it while
     * the drawer is closed; it does nothing below API 11 or without an action bar.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void restoreActionBar() {
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
	        ActionBar actionBar = getActionBar();
	        if (actionBar!=null){
		        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
		        actionBar.setDisplayShowTitleEnabled(true);
		        actionBar.setTitle(mTitle);
	        }
    	}
    	
    }

	/**
	 * Every mode inflates the same menu, and the moderation preference unhides the moderation
	 * item. Drawer mode skips inflation while the drawer is open, leaving the drawer's own action
	 * bar content in place.
	 */
	@Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final SharedPreferences sp=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean m=sp.getBoolean("moderation", false);
        switch (navmode){
            case NAVMODE_V9:
                getMenuInflater().inflate(R.menu.main, menu);
                menu.findItem(R.id.action_profile).setIcon(R.drawable.ic_menu_user);
                if (m){
                    menu.findItem(R.id.action_moder).setVisible(true);
                }
                return true;
            case NAVMODE_V11:
                // Inflating only with the drawer closed is why onPrepareOptionsMenu must handle a
                // menu without the femc item.
                if (!mNavigationDrawerFragment.isDrawerOpen()) {
                    getMenuInflater().inflate(R.menu.main, menu);
                    if (m){
                        menu.findItem(R.id.action_moder).setVisible(true);
                    }
                    restoreActionBar();
                }
                return true;
            case NAVMODE_XL:
                getMenuInflater().inflate(R.menu.main, menu);
                if (m){
                    menu.findItem(R.id.action_moder).setVisible(true);
                }
                return true;
        }
        return super.onCreateOptionsMenu(menu);
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	    // While the drawer is open onCreateOptionsMenu inflates nothing, so there is nothing to set.
	    if (menu.findItem(R.id.action_femc)==null) return super.onPrepareOptionsMenu(menu);
	    // For example, femc 3 makes the item visible with its title followed by " (3)".
	    if (femc!=0){
	        menu.findItem(R.id.action_femc).setVisible(true);
	        menu.findItem(R.id.action_femc).setTitle(getString(R.string.str_femc)+" ("+femc+")");
	    }
	    else{
	        menu.findItem(R.id.action_femc).setVisible(false);
	    }
	    // Each section-specific group is visible only while its section is showing: updates (tag
	    // 1, drawer 3), collections (tag 3, drawer 5) and inbox (tag 4, drawer 6). The tag is an
	    // Integer, so equals compares it with boxed literals.
	    switch (navmode){
	        case NAVMODE_V9:
	            menu.setGroupVisible(R.id.group_upd, findViewById(R.id.listView_m).getTag().equals(1));
                menu.setGroupVisible(R.id.group_colls, findViewById(R.id.listView_m).getTag().equals(3));
                menu.setGroupVisible(R.id.group_msg, findViewById(R.id.listView_m).getTag().equals(4));
	            break;
	        case NAVMODE_V11:
	            menu.setGroupVisible(R.id.group_upd, mNavigationDrawerFragment.mCurrentSelectedPosition==3);
	            menu.setGroupVisible(R.id.group_colls, mNavigationDrawerFragment.mCurrentSelectedPosition==5);
	            menu.setGroupVisible(R.id.group_msg, mNavigationDrawerFragment.mCurrentSelectedPosition==6);
	            break;
	        case NAVMODE_XL:
	            menu.setGroupVisible(R.id.group_upd, findViewById(R.id.listView_m).getTag().equals(1));
                menu.setGroupVisible(R.id.group_colls, findViewById(R.id.listView_m).getTag().equals(3));
                menu.setGroupVisible(R.id.group_msg, findViewById(R.id.listView_m).getTag().equals(4));
	            break;
	    }
	    return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Maps menu items to screens or actions. Most cases return true after starting their activity.
     * The cases that end in break fall to the platform's default handling, which returns its own
     * result.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent goParentFics;
        switch(item.getItemId()){
        case R.id.action_settings:
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        case R.id.action_example:
            // The newsearch preference picks between the two search screens.
            if (PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("newsearch", false)){
                goParentFics=new Intent(this,FindActivity2.class);
            }
            else{
                goParentFics=new Intent(this,FindActivity.class);
            }
            startActivity(goParentFics);
            return true;
        case R.id.action_editprofile:
            goParentFics=new Intent(this,PrEditActivity.class);
            startActivity(goParentFics);
            return true;
        case R.id.action_myconfig:
            goParentFics=new Intent(this,PrConfigActivity.class);
            startActivity(goParentFics);
            return true;
        case R.id.action_prostats:
            goParentFics=new Intent(this,WorksStatsActivity.class);
            startActivity(goParentFics);
            return true;
        case R.id.action_newfic:
            startActivity(new Intent(this,NewFicActivity.class));
            return true;
        case R.id.action_myprofile:
            goParentFics=new Intent(this,ProfileActivity.class);
            goParentFics.putExtra("aurl", new FbSession(getApplicationContext()).getHomeUrl());  
            startActivity(goParentFics);
            return true;
        case R.id.action_requests:
            startActivity(new Intent(this,RequestsActivity.class));
            return true;
        case R.id.action_blaclist:
            startActivity(new Intent(this,BlacklistActivity.class));
            break;
        case R.id.action_saved:
            goParentFics=new Intent(this,SavedActivity.class);
            startActivity(goParentFics);
            return true;
        case R.id.action_wmanage:
        	goParentFics=new Intent(this,FicManager.class);
        	startActivity(goParentFics);
            return true;
        case R.id.action_newcoll:
        	final AlertDialog.Builder collbuilder = new AlertDialog.Builder(this);
        	LayoutInflater collinflater = getLayoutInflater();
        	final View view=collinflater.inflate(R.layout.dialog_newcoll, null);
    		collbuilder.setTitle(R.string.label_addcoll);
        	collbuilder.setView(view);
        	collbuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
        	collbuilder.setPositiveButton(R.string.create, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
					// An empty name creates nothing and only shows a toast. The keyboard is hidden
					// first so it does not stay over the screen after the dialog closes.
					String n = ((TextView)view.findViewById(R.id.etCname)).getText().toString();
					if (n.equals("")){
						Toast.makeText(getApplicationContext(), "Сборник не был создан", Toast.LENGTH_SHORT).show();
					}
					else {
						// The public flag goes as "1" when the checkbox is ticked, otherwise "0".
						// Action code 1 makes CollActTask post a new collection with this name.
						String am="0";
						if (((CheckBox)view.findViewById(R.id.cbCaccess)).isChecked()) {
							am="1";
						}
						new CollActTask().execute(new String[]{"1", n,am});
						dialog.cancel();

					}
				}
			});
        	final AlertDialog colldialog = collbuilder.create();
        	colldialog.show();
        	return true;
        case R.id.action_fcolls:
            goParentFics=new Intent(this,CollectionsActivity.class);
            goParentFics.putExtra("ttl", item.getTitle());
            startActivity(goParentFics);
            return true;
        case R.id.action_reqfics:
        	goParentFics=new Intent(this,ReqFicsActivity.class);
        	goParentFics.putExtra("furl", "https://mobile.ficbook.net/home/liked_requests");
        	goParentFics.putExtra("ttl", "Фанфики по интересным мне заявкам");
        	startActivity(goParentFics);
        	return true;
        case R.id.action_collfics:
            goParentFics=new Intent(this,FanficsActivity.class);
            goParentFics.putExtra("full_q", true);
            goParentFics.putExtra("eFilter", false);
            goParentFics.putExtra("furl", "https://mobile.ficbook.net/home/collections?type=update");
            goParentFics.putExtra("ttl", item.getTitle());
            startActivity(goParentFics);
            return true;
        case R.id.action_outbox:
            goParentFics=new Intent(this,MessagesActivity.class);
            startActivity(goParentFics);
            break;
        case R.id.action_likedfics:
            goParentFics=new Intent(this,FanficsActivity.class);
            goParentFics.putExtra("furl", "https://mobile.ficbook.net/home/liked_fanfics");
            goParentFics.putExtra("ttl", "Понравившиеся работы");
            goParentFics.putExtra("eFilter", false);
            startActivity(goParentFics);
            return true;
        // The submenu is passed through onPrepareOptionsMenu so its femc item and section groups
        // get the same visibility as the main menu.
        case R.id.action_submenu:
            onPrepareOptionsMenu(item.getSubMenu());
            return true;
        case R.id.action_gramtest:
        	startActivity(new Intent(this, GrammarTestActivity.class));
        	return true;
        case R.id.action_moder:
            goParentFics=new Intent(this,ModerActivity.class);
            startActivity(goParentFics);
            return true;
        case R.id.action_femc:
            startActivity(new Intent(this,FemcActivity.class));
            return true;
        case R.id.action_sitenews:
            startActivity(new Intent(this, SiteNewsActivity.class));
            break;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Sends one collection, follow or message change, then reloads the affected section and shows
     * a toast. A refused or failed change shows the connection error instead.
     */
    class CollActTask extends AsyncTask<String, Void, String>{
        String result;
        int resultCode=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] params) {
            // params[0] is the action code, and the remaining entries depend on it: 1 is title and
            // public flag; 2 is collection id; 3 is part id; 4 is message id; 5 is title, public
            // flag and collection id. Each posts a name/value form through FbSession.postAjax and
            // records the code for onPostExecute.
            final int action=Integer.parseInt(params[0]);
            switch(action){
            case 1:
                String[] createForm={"title", params[1], "is_public", params[2], "action", "new"};
                result=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/collection", createForm);
                resultCode=1;
                break;
            case 2:
                String[] removeForm={"id", params[1], "action", "remove"};
                result=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/collection", removeForm);
                resultCode=2;
                break;
            case 3:
        	    String[] unfollowForm = { "part_id", params[1], "request_id", "" };
                result=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/unfallow", unfollowForm);
                resultCode=3;
                break;
            case 4:
            	String[] deleteForm = { "pm_id", params[1] };
            	result=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/delete_pm2", deleteForm);
            	resultCode=4;
            	break;
            case 5:
            	// The update form reads the collection id from params[3], after the same title and
            	// flag positions that creation uses.
            	String[] updateForm={"collection_id", params[3], "title", params[1], "is_public", params[2], "action", "update"};
            	result=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/collection",updateForm);
            	resultCode=5;
            	break;
            }
            // An unknown code leaves result null and resultCode 0. onPostExecute then matches
            // neither the error check nor any case, and nothing happens.
            return result;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // postAjax gives "" when the site refuses or can't be reached: nothing changed, so
            // the error is shown instead of the change's toast.
            if ("".equals(result)){
                listView.onRefreshComplete();
                Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
                return;
            }
            // Each success restarts the task of the section it touched. That task's own stale
            // check applies its result only if the user is still on that section.
            switch(resultCode){
            case 1:
                // lvColls may not exist in this layout. findViewById then returns null, and the
                // exception is printed and ignored before the reload starts.
                try{
                    ((PullToRefreshListView)findViewById(R.id.lvColls)).setRefreshing();
                }catch (Exception e){
                    e.printStackTrace();
                }
                new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
                Toast.makeText(MainActivity.this, "Сборник создан", Toast.LENGTH_SHORT).show();
                break;
            case 2:
                try{
                    ((PullToRefreshListView)findViewById(R.id.lvColls)).setRefreshing();
                }catch (Exception e){
                    e.printStackTrace();
                }
                new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
	            Toast.makeText(MainActivity.this, "Сборник удалён", Toast.LENGTH_SHORT).show();
                break;
            case 3:
	        	new FallowsTask().execute(new String[]{"https://mobile.ficbook.net/home/fallows"});
            	Toast.makeText(MainActivity.this, "Вы отписались от обновлений", Toast.LENGTH_SHORT).show();
            	break;
            case 4:
            	// delete message
            	new MsgUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/inbox"});
            	Toast.makeText(MainActivity.this, "Сообщение удалено", Toast.LENGTH_SHORT).show();
            	break;
            case 5:
            	try{
                    ((PullToRefreshListView)findViewById(R.id.lvColls)).setRefreshing();
                }catch (Exception e){
                    e.printStackTrace();
                }
                new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
                Toast.makeText(MainActivity.this, "Сборник изменён", Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Loads the inbox page. Each comment_table becomes one item holding the sender, a sender link
     * code, reply status, message id, body and date. onPostExecute adds tap-to-view, a long-press
     * menu to open the profile, reply or delete, and pull-to-refresh.
     */
    class MsgUpdTask extends AsyncTask<String, Void, String>{
        String name;
        String senderUrl;
        String dateText;
        String bodyText;
        String readStatus;
        ArrayList<CommLi> items;
        String pmId;
        int statusCode;
        private Element userInfoElement;
        /**
         * Set to 1 only for an IOException. Other parse failures leave it 0 and show whatever
         * items were read before the failure.
         */
        int errorFlag=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] urls) {
        	items=new ArrayList<CommLi>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(urls[0]);
				// A page without main_cell makes the select below throw. The general catch then
				// leaves an empty item list.
				Element mainCell=doc.select("td.main_cell").first();
				try{
                	userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                	userInfoElement=null;
                }
				name="";
				Iterator<Element> commentIt=mainCell.select("TABLE.comment_table").iterator();
				while (commentIt.hasNext()){
					Element commentTable=commentIt.next();
					Element t=commentTable.select("TD.comment_head").first();
					// Sender link codes checked by the long-press menu: "" marks a system message
					// (no head cell), "-" a head without a link, and otherwise the link's href.
					if (t==null){
						name="Системное сообщение";
						senderUrl="";
					}
					else{
						t=t.select("a").first();
						if (t==null){
							name=commentTable.select("TD.comment_head").first().text();
							senderUrl="-";
						}
						else{
							name=t.text();
							senderUrl=t.attr("href");
						}
					}  	
        			// System messages get no date; the others take the text of the last head cell.
        			dateText=senderUrl.equals("")?"":commentTable.select("TD.comment_head").last().text().trim();
        			// The body is the own text of the last urlize cell. With none present, the
        			// chained call throws a NullPointerException and the second row's last cell is
        			// used instead. If that also fails, the message is skipped.
        			try{
        				bodyText=commentTable.select("TD.urlize").last().ownText();
        			}
	        		catch (NullPointerException e){
	        			try{
	        				bodyText=commentTable.select("tr").first().nextElementSibling().select("td").last().text();
	        			}catch (Exception e3){
	        				continue;
	        			}
	        		}
        			try{
        				// Marked as replied unless the reply indicator's style contains none.
        				if (!commentTable.select("SPAN.pm_replied_indication").attr("style").contains("none")){
        					readStatus="Отвечено";
        				}
    	        		else {
    	        			readStatus="";
    	        		}
    	        	}
	        		catch (Exception e){
	        			readStatus="";
	        		}
        			try{
        				pmId = commentTable.getElementsByAttribute("data-pmid").first().attr("data-pmid");
        			}
	        		catch (Exception e){
	        			pmId="";
	        		}
        			// The last argument is 0 here and 1 for comment items. It is passed through to
        			// CommListAdapter's items.
        			items.add(new CommLi(name, senderUrl, readStatus, pmId, bodyText,dateText,0));
				}
            } catch (IOException e){
                e.printStackTrace();
                errorFlag=1;
            } catch (Exception e){
            	e.printStackTrace();
            }
            return name;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                // Results that arrive after the user has switched sections are dropped. In drawer
                // mode the drawer position must be 6, otherwise the menu tag must be 4.
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=6):(!findViewById(R.id.listView_m).getTag().equals(4))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (errorFlag==1){
                Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
            }
            // Runs before the list is rebuilt so menu labels and counts reflect this page even if
            // building the adapter fails.
            updateNotify(userInfoElement);
            hideLoader();
            listView.onRefreshComplete();
        	CommListAdapter adapter=new CommListAdapter(MainActivity.this, items,true);
        	listView.setAdapter(adapter);
        	// The item comes from getItemAtPosition on the inner list, which accounts for the
        	// pull-to-refresh header, so position needs no offset.
        	listView.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view,int position, long id) {
        			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            		CommLi com=(CommLi) listView.getRefreshableView().getItemAtPosition(position);
            		final CommLi com1=com;
        		    builder.setItems(getResources().getStringArray(R.array.msg), new DialogInterface.OnClickListener() {
        		    	
     				   public void onClick(DialogInterface dialog, int item) {
     					   Intent tmp=null;
     					   String furl="";
     					   switch (item){
     					   case 0:
     						  // A blank link code opens no profile and gives a toast, "-" gives a
     						  // user-not-found toast, and any other value is appended to the
     						  // site's mobile host to form the profile URL.
     						  furl=com1.senderurl;
     						  if (furl.equals("")){
     							  Toast.makeText(MainActivity.this, "Такого пользователя не существует!", Toast.LENGTH_SHORT).show();
     						  }
     						  else if (furl.equals("-")){
     							  Toast.makeText(MainActivity.this, "Пользователь не найден!", Toast.LENGTH_SHORT).show();
     						  }
     						  else{
     							  startActivity((new Intent(MainActivity.this, ProfileActivity.class)).putExtra("aurl", "https://mobile.ficbook.net"+furl));
     						  }
     						  break;
     					   case 1:
     						   // Replying needs a real sender. The reply target is the item's
     						   // ficurl field and the recipient is its sender name.
     						   furl=com1.senderurl;
      						  if (furl.equals("")){
      							  Toast.makeText(MainActivity.this, "Вы не можете ответить на это сообщение!", Toast.LENGTH_SHORT).show();
      						  }
      						  else if (furl.equals("-")){
      							  Toast.makeText(MainActivity.this, "Пользователь не найден!", Toast.LENGTH_SHORT).show();
      						  }
      						  else{
      							  tmp=new Intent(MainActivity.this, SendmsgActivity.class);
      							  tmp.putExtra("data-reply-to", com1.ficurl);
      							  try{
      								  furl=com1.sender;
      							  }catch (Exception e){furl="";}
      							tmp.putExtra("dest",furl);
      							startActivity(tmp);
      						  }
     						  break;
     					   case 2:
     						  // furl is still "" on this path, so the confirmation has an empty
     						  // title. Confirming shows the refresh indicator and sends action 4
     						  // with the item's ficurl as the message id.
     						  new AlertDialog.Builder(MainActivity.this).setTitle(furl).setMessage("Вы уверены, что хотите удалить это личное сообщение?")
                              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                               @Override
                                 public void onClick(DialogInterface dialogInterface, final int i){
                            	   listView.setRefreshing();
                                  new CollActTask().execute(new String[]{"4",com1.ficurl});
                              }
                              })
                              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                               @Override
                               public void onClick(DialogInterface dialogInterface, int i){
                                   dialogInterface.dismiss();
                              }
                              })
                              .create()
                              .show();
     						  break;
     					   }
     				   }
     		    });
     			   builder.setCancelable(true);
     		 	   AlertDialog alert = builder.create();
     		 	   alert.show();
					return true;
				}
        		
        	});
        	// A plain tap opens the message screen with the reply target, sender and body, without
        	// touching the server.
        	listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					CommLi tmp=(CommLi)listView.getRefreshableView().getItemAtPosition(position);
					Intent t=new Intent(MainActivity.this, ViewmsgActivity.class);
					t.putExtra("data-reply-to", tmp.ficurl);
					t.putExtra("dest", tmp.sender);
					t.putExtra("body", tmp.body);
					startActivity(t);
				}
			});
        	// Pull-to-refresh starts a new task for the same page. Its onRefreshComplete call ends
        	// the indicator.
        	listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                @Override
    			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        			new MsgUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/inbox"});
    			}          	
        	});
        }
    }
    /**
     * Loads the page of comments on the user's works. Each comment_table becomes an item with
     * author, author code, work title, work link, text and date. A tap opens a menu to read the
     * work, open its comments or open the author.
     */
    class CommUpdTask extends AsyncTask<String, Void, String>{
        String readStatus;
        ArrayList<CommLi> items;
        int statusCode;
    	String name;
        String senderUrl;
        String dateText;
        String bodyText;
        String ficTitle;
        String ficUrl;
        private Element userInfoElement;
        int errorFlag=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] urls) {
        	items=new ArrayList<CommLi>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(urls[0]);
				Element mainCell=doc.select("td.main_cell").first();
				try{
                	userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                	userInfoElement=null;
                }
				name="";
				Iterator<Element> commentIt=mainCell.select("table.comment_table").iterator();
				while (commentIt.hasNext()){
					Element commentTable=commentIt.next();
					senderUrl="";
        			// The author code here is the author's name when a linked author exists, ""
        			// for an unlinked author span, and "-" when only struck-through text remains.
        			name = commentTable.select("a.comment_author").text();
        			if (name.equals("")){
						name=commentTable.select("span.comment_author").text();
					}
					else{
						senderUrl=name;
					}
					// Neither author form found: the struck-through name is used and the code "-"
					// later gives the deleted-user toast.
					if (name.equals("")){
						name=commentTable.select("s").text();
						senderUrl="-";
					}
        			dateText=commentTable.select("TD.comment_head_date").text().trim();
                	bodyText=commentTable.select("div.comment_body").text();
                	// A comment without a link containing /readfic makes e null. The next line
                	// throws, which ends the whole loop; the items read so far are still shown.
                	Element e = commentTable.getElementsByAttributeValueContaining("href", "/readfic").first();
                	ficTitle=e.text();
                	ficUrl=e.attr("href");
                	items.add(new CommLi(name, senderUrl, ficTitle, ficUrl, bodyText,dateText,1));
				}
            } catch (IOException e){
                e.printStackTrace();
                errorFlag=1;
            } catch (NullPointerException e){
            	e.printStackTrace();
            }
            return name;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                // Position 7 in the drawer or tag 5 means comments. If reading either throws, the
                // exception is printed and the result is applied anyway.
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=7):(!findViewById(R.id.listView_m).getTag().equals(5))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (errorFlag==1){
                Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
            }
            updateNotify(userInfoElement);
            hideLoader();
            listView.onRefreshComplete();
        	CommListAdapter adapter=new CommListAdapter(MainActivity.this, items,true);
        	listView.setAdapter(adapter);
        	listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, View view, final int position,final long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            		CommLi com=(CommLi) listView.getRefreshableView().getItemAtPosition(position);
            		final CommLi com1=com;
        		    builder.setItems(getResources().getStringArray(R.array.commm), new DialogInterface.OnClickListener() {
    				   public void onClick(DialogInterface dialog, int item) {
    					   String furl;
    					   Intent tmp = null;
    					   switch (item){
    					   case 0:
    						  tmp=new Intent(MainActivity.this, FicViewer.class);
    						  tmp.putExtra("furl", com1.ficurl);
    						  break;
    					   case 1:
    						  tmp = new Intent(MainActivity.this, CommentsActivity.class);
    						  // The work link from the page is relative, so the mobile host is
    						  // prefixed for the comments screen. The reader above receives it
    						  // unchanged.
    						  tmp.putExtra("furl", "https://mobile.ficbook.net"+com1.ficurl);
    						  break;
    					   case 2:
    						  // The author code decides the case: "" gives the no-user toast, "-"
    						  // the deleted-user toast, and anything else is passed to
    						  // ProfileActivity as aurl.
    						  furl=com1.senderurl;
    						  if (furl.equals("")){
    							  Toast.makeText(MainActivity.this, getString(R.string.e_nouser), Toast.LENGTH_SHORT).show();
    						  }
    						  else if (furl.equals("-")){
    							  Toast.makeText(MainActivity.this, getString(R.string.e_userdel), Toast.LENGTH_SHORT).show();
    						  }
    						  else{
    							  tmp=new Intent(MainActivity.this, ProfileActivity.class);
    							  tmp.putExtra("aurl", furl);
    						  }
    						  break;
    					   }
    					   if (tmp!=null){
    						   startActivity(tmp);
    					   }
    				   }
    		    });
            		builder.setCancelable(true);
     		 	    AlertDialog alert = builder.create();
     		 	    alert.show();
				}
			});
        	
        	listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                @Override
    			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        			new CommUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/comments"});
    			}          	
        	});
        }
    }
    /**
     * Loads the page of parts the user follows for comment notifications. Each row becomes an item
     * with the work name, info, part id, row text and work link. A tap opens a menu to read, open
     * comments, or unfollow through CollActTask action 3.
     */
    class FallowsTask extends AsyncTask<String, Void, String>{
        String readStatus;
        ArrayList<CommLi> items;
        int statusCode;
    	String name;
    	String partId;
        String info;
        String text;
        String ficUrl;
        private Element userInfoElement;
        int errorFlag=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] urls) {
        	items=new ArrayList<CommLi>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(urls[0]);
				Element mainCell=doc.select("td.main_cell").first();
				try{
                	userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                	userInfoElement=null;
                }
				name="";
				// Only the first fic_links table is read. A page without it throws here, which
				// leaves an empty list.
				Elements trs = mainCell.select("table.fic_links").first().select("tr");
				Element row = null;
				Iterator<Element> commentIt=trs.iterator();
				// the first row is the table header
				if (commentIt.hasNext()){
					commentIt.next();
				}
				while (commentIt.hasNext()){
					row=commentIt.next();
        			name=row.select("a").first().text();
        			info=row.select("span").first().text();
        			// The part id is what unfollowing needs, and it is passed into the item's
        			// second slot. Elements.attr gives "" when no row element carries the
        			// attribute.
        			partId=row.getElementsByAttribute("data-part-id").attr("data-part-id");
        			Element e = row.getElementsByAttributeValueContaining("href", "/readfic").first();
        			text=row.select("td").first().text().trim();
                	ficUrl=e.attr("href");
                	// The fifth slot, body, is left empty; the row's info text goes where the date
                	// sits in other sections.
                	items.add(new CommLi(name, partId, text, ficUrl,"",info,0));
				}
            } catch (IOException e){
            	e.printStackTrace();
                errorFlag=1;
            } catch (NullPointerException e){
            	e.printStackTrace();
            }
            return name;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                // Position 8 in the drawer or tag 6 means follows.
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=8):(!findViewById(R.id.listView_m).getTag().equals(6))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (errorFlag==1){
                Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
            }
            updateNotify(userInfoElement);
            hideLoader();
            listView.onRefreshComplete();
        	CommListAdapter adapter=new CommListAdapter(MainActivity.this, items);
        	listView.setAdapter(adapter);
        	listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(final AdapterView<?> parent, View view, final int position,final long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            		CommLi com=(CommLi) listView.getRefreshableView().getItemAtPosition(position);
            		final CommLi com1=com;
        		    builder.setItems(getResources().getStringArray(R.array.fallow), new DialogInterface.OnClickListener() {
    				   public void onClick(DialogInterface dialog, int item) {
    					   Intent tmp = null;
    					   switch (item){
    					   case 0:
    						  tmp=new Intent(MainActivity.this, FicViewer.class);
    						  tmp.putExtra("furl", com1.ficurl);
    						  break;
    					   case 1:
    						  tmp = new Intent(MainActivity.this, CommentsActivity.class);
    						  // The comments URL is the work link with its last # and everything
    						  // after it removed, prefixed with the mobile host. For example,
    						  // /readfic/12/34#a1 becomes /readfic/12/34.
    						  tmp.putExtra("furl", "https://mobile.ficbook.net"+com1.ficurl.substring(0, com1.ficurl.lastIndexOf("#")));
    						  break;
    					   case 2:
    						  String furl="";
    						  try{
    							  furl=com1.sender;
    						  }catch (Exception e){
    							  e.printStackTrace();
    							  furl="Отписаться";
    						  }
    						  new AlertDialog.Builder(MainActivity.this).setTitle(furl).setMessage("Отписаться от уведомлений на отзывы к этой части?")
                              .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener(){
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i){
                                  listView.setRefreshing();
                                  // The unfollow posts the item's senderurl as part_id. On success
                                  // CollActTask reloads this section.
                                  new CollActTask().execute(new String[]{"3",com1.senderurl});
                              }
                              })
                              .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener(){
                              @Override
                              public void onClick(DialogInterface dialogInterface, int i){
                                  dialogInterface.dismiss();
                              }
                              })
                              .create()
                              .show();
    						  break;
    					   }
    					   if (tmp!=null){
    						   startActivity(tmp);
    					   }
    				   }
    		    });
            		try{
            			builder.setTitle(com1.sender);
                	}catch (Exception e){}
            		builder.setCancelable(true);
     		 	    AlertDialog alert = builder.create();
     		 	    alert.show();
				}
			});
        	
        	listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                @Override
    			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        			new FallowsTask().execute(new String[]{"https://mobile.ficbook.net/home/fallows"});
    			}          	
        	});
        }
    }
    /**
     * Loads the updated-favourites page as works. The list is built in onProgressUpdate, and
     * onPostExecute only refreshes it, updates counts and installs pull-to-refresh.
     */
    class FavUpdTask extends AsyncTask<String, Void, String>{
        private ArrayList<FicLi> fics;
        private String title;
        private String ratingText;
        private String thumbHat;
        private String ficUrl;
        private FicListAdapter adapter;
        private int ratingValue;
        private Element userInfoElement;
        boolean busy=false;
        int errorFlag=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] urls) {
        	if (busy){
            	return "";
            }
            fics = new ArrayList<FicLi>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(urls[0]);
                Element mainCell=doc.select("td.main_cell").first();
                try{
                    userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                    userInfoElement=null;
                }
                title="";
                for (Element e : mainCell.select("div.mobile_fanfic_thumb")){
                    title=e.select("a.title").text();
                    // A rating that is not a number, including an empty one, counts as 0.
                    ratingText=e.select("span.mark_positive").text().trim();
                    try{
                        ratingValue = Integer.parseInt(ratingText);
                    }catch (NumberFormatException nfe){
                        ratingValue=0;
                    }
                    thumbHat=e.select("div.mobile_thumb_hat").html();
                    ficUrl=e.select("a.title").attr("href");
                    // Three flags are read by searching the thumbnail's raw HTML: any image, the
                    // premium class marker, and the new-parts marker. The last one highlights the
                    // work.
                    boolean d=e.html().contains("<img");
                    boolean p=e.html().contains("class=\"premium_f");
                    boolean h=e.html().contains("s=\"new_parts_");
                    fics.add(new FicLi(title, ficUrl, ratingValue,new FicHeader(thumbHat).parse(),d,p,false).setHighlight(h));
                }
                // onProgressUpdate builds the list here, or after a failed fetch shows the error
                // toast and an empty list; a page it can't read shows what was read of it.
                publishProgress();
            } catch (IOException e){
            	e.printStackTrace();
                errorFlag=1;
                publishProgress();
            } catch (NullPointerException e){
            	e.printStackTrace();
                publishProgress();
            }
            return title;
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            try{
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=3):(!findViewById(R.id.listView_m).getTag().equals(1))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            // The adapter comes from onProgressUpdate. If that returned early for another section,
            // adapter is null, and the NullPointerException skips counts and refresh setup.
            try{
            	adapter.notifyDataSetChanged();
                updateNotify(userInfoElement);
                listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        new FavUpdTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites"});
                    }
                });
            }catch (NullPointerException e){}
        }
        /**
         * Builds the list on the main thread, as publishProgress was called on every path of
         * doInBackground. It uses the same stale check as the other tasks: drawer position 3 or
         * tag 1.
         */
        @Override
        protected void onProgressUpdate(Void... values){
            super.onProgressUpdate(values);
            try{
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=3):(!findViewById(R.id.listView_m).getTag().equals(1))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                if (errorFlag==1){
                    Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
                }
                hideLoader();
                listView.onRefreshComplete();
                // The footer is removed first so that reloads never stack two copies. It is
                // re-added only when works were found, so an empty or failed load shows no "show
                // more" row.
                if (listView.getRefreshableView().getFooterViewsCount()!=0){
                    listView.getRefreshableView().removeFooterView(mLoadingFooter);
                }
                if (fics.size()>0){
                    listView.getRefreshableView().addFooterView(mLoadingFooter);
                }
                // A new adapter on every load. The click handler captures this task's adapter, so
                // clearing a highlight refreshes the list it came from.
                adapter=new FicListAdapter(MainActivity.this, fics);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        FicLi fic=(FicLi) listView.getRefreshableView().getItemAtPosition(position);
                        // The "show all" footer row holds no work.
                        if (fic==null) return;
                        Intent goToFic=new Intent(MainActivity.this,FicViewer.class);
                        goToFic.putExtra("furl", fic.url);
                        startActivity(goToFic);
                        // The highlight is cleared locally right after opening the work; the
                        // server is not contacted.
                        fic.setHighlight(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }catch (NullPointerException e){}
        }
    }
    /**
     * Loads the favourite authors page into two parallel lists, display names and profile hrefs,
     * one pair per div.letter2 entry. The hrefs are parked in the list view's tag for the click
     * handler.
     */
    class FavsTask extends AsyncTask<String, Void, String>{
        private ArrayList<String> names;
        private ArrayList<String> urls;
        int statusCode;
        String result;
        private Element userInfoElement;
        int errorFlag=0;
        @Override
        protected void onPreExecute() {}

        @Override
        protected String doInBackground(String[] params) {
            names = new ArrayList<String>();
            urls= new ArrayList<String>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(params[0]);
                final Element mainCell = doc.select("td.main_cell").first();
                try{
                    userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                    userInfoElement=null;
                }
                result="";
                // If no author_list div exists, the chained select yields nothing and both lists
                // stay empty.
                final Elements k=mainCell.select("DIV.author_list").select("div.letter2");
                for (Element l : k){
                	result=l.select("a").text();
                	names.add(result);
                	result=l.select("a").attr("href");
                	urls.add(result);
                }
            } catch (IOException e){
            	e.printStackTrace();
                errorFlag=1;
            } catch (NullPointerException e){
            	e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result){
        	super.onPostExecute(result);
            try{
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=4):(!findViewById(R.id.listView_m).getTag().equals(2))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                if (errorFlag==1){
                    Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
                }
                listView.onRefreshComplete();
                updateNotify(userInfoElement);
                hideLoader();
                AuthorslistAdapter adapter=new AuthorslistAdapter(MainActivity.this,names);
                listView.setAdapter(adapter);
                // The tag holds this load's hrefs, so a tap always reads the list that matches the
                // shown rows.
                listView.setTag(urls);
                listView.setOnItemClickListener(new OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                        // position minus 1 skips the pull-to-refresh header row. The first nine
                        // characters of the stored href are dropped before it is passed to
                        // ProfileActivity as aurl.
                        String furl=((ArrayList<String>)listView.getTag()).get(position-1).toString().substring(9);
                        Intent goToA=new Intent(MainActivity.this, ProfileActivity.class);
                        goToA.putExtra("aurl", furl);
                        startActivity(goToA);
                    }
                });
                listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                    @Override
                    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                        new FavsTask().execute(new String[]{"https://mobile.ficbook.net/home/favourites/authors"});
                    }
                });
            }catch (Exception e){}
        }
    }
    /**
     * Loads the user's collections. Each title is prefixed with one marker character, a control
     * character for public collections and a space otherwise, and each link is stored in a
     * parallel list. A tap opens the collection; a long press offers edit or delete through
     * CollActTask.
     */
    class CollsTask extends AsyncTask<String, Void, String>{
        int statusCode;
        ArrayList<String> titles;
        ArrayList<String> collectionUrls;
        String result;
        private Element userInfoElement;
        int errorFlag=0;
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String[] params) {
            titles = new ArrayList<String>();
            collectionUrls = new ArrayList<String>();
            try {
                FbSession fbsession = new FbSession(getApplicationContext());
                Document doc = fbsession.getPage(params[0]);
                Element mainCell=doc.select("td.main_cell").first();
                try{
                    userInfoElement=doc.select("DIV.user_new_info").first();
                }catch (Exception e){
                   	userInfoElement=null;
                }
                result="";
                Elements k=mainCell.select("TABLE.collection_thumb");
                Element title;
                for (Element l : k){
                	// A collection_thumb without a title cell or a title link throws here. The
                	// loop stops, and the collections read so far are kept.
                	title=l.select("td.title").first();
                	result=title.text();
                	// a leading \05 marks a public collection
                	if (l.html().contains("s/unlock.png\"")){
	                	result="\05" + result;
	                }
	                else{
	                	result=" "+result;
	                }
                	titles.add(result);
                	result=title.select("a").first().attr("href");
                	collectionUrls.add(result);
                }
            } catch (IOException e){
            	e.printStackTrace();
                errorFlag=1;
            } catch (NullPointerException e){
            	e.printStackTrace();
            }
            return result;
        }
        @Override
        protected void onPostExecute(String result){
        	super.onPostExecute(result);
            try{
                if ((navmode==NAVMODE_V11)?mNavigationDrawerFragment.mCurrentSelectedPosition!=5:(!findViewById(R.id.listView_m).getTag().equals(3))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
            if (errorFlag==1){
                Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
            }
        	updateNotify(userInfoElement);
        	hideLoader();
            listView.onRefreshComplete();
        	IconedAdapter adapter=new IconedAdapter(MainActivity.this,titles);
        	// Tag and adapter are set together so row positions and stored links stay aligned;
        	// both handlers read the tag with position minus 1.
        	listView.setTag(collectionUrls);
        	listView.setAdapter(adapter);
        	listView.setOnItemClickListener(new OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
					String furl=((ArrayList<String>)listView.getTag()).get(position-1);
					Intent goFic=new Intent(MainActivity.this,CollFicsActivity.class);
					// The sort order comes from the collsort preference, default author. For
					// example, a link ending in /55 with default settings gets ?sort=author
					// appended.
					goFic.putExtra("furl",furl+"?sort="+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("collsort", "author"));
					goFic.putExtra("eFilter", false);
					// The collection id is everything after the last slash of the stored link, for
					// example 55 from a link ending in /55.
					goFic.putExtra("collid", furl.substring(furl.lastIndexOf("/")+1));
					goFic.putExtra("sttl", "Мой сборник");
					// The screen title is the shown row text from index 1 up to the last '('. That
					// drops the marker character and any count, so " Sci-fi (12)" gives "Sci-fi ".
					// The text must contain '(' or substring throws.
					goFic.putExtra("ttl", ((TextView)view.findViewById(android.R.id.text1)).getText().toString().substring(1,((TextView)view.findViewById(android.R.id.text1)).getText().toString().lastIndexOf("(")));
					startActivity(goFic);
				}
			});
        	listView.getRefreshableView().setOnItemLongClickListener(new OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, final View view, int position, long id) {
					AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
					final String t=((ArrayList<String>)listView.getTag()).get(position-1);
					final String cid=t.substring(t.lastIndexOf("/")+1);
					String t2=((TextView)view.findViewById(android.R.id.text1)).getText().toString();
					// The same trimming as the click handler gives the name that pre-fills the
					// edit dialog and names the collection in the delete prompt.
					final String title=t2.substring(1,t2.lastIndexOf("("));
					boolean pbl=false;
					// Only a leading control marker counts as public, matching the prefix
					// CollsTask added, so the edit checkbox starts in the current state.
					if (t2.charAt(0)=='\05'){
						pbl=true;
					}
					final boolean isPublic=pbl;
        		    builder.setItems(getResources().getStringArray(R.array.coll), new DialogInterface.OnClickListener() {
    				   public void onClick(DialogInterface dialog, int item) {
    					   switch (item){
    					   case 0:
    						   AlertDialog.Builder collbuilder = new AlertDialog.Builder(MainActivity.this);
    						   LayoutInflater collinflater = getLayoutInflater();
    						   final View view=collinflater.inflate(R.layout.dialog_newcoll, null);
    						   collbuilder.setTitle("Редактировать сборник");
    						   ((TextView)view.findViewById(R.id.etCname)).setText(title);
    						   ((CheckBox)view.findViewById(R.id.cbCaccess)).setChecked(isPublic);
    						   collbuilder.setView(view);
    						   collbuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog, int id) {
    								dialog.cancel();
    								}
    							});
    						   collbuilder.setPositiveButton("Сохранить", new DialogInterface.OnClickListener() {
    								
    								@Override
    								public void onClick(DialogInterface dialog, int which) {
    									getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
    									String n = ((TextView)view.findViewById(R.id.etCname)).getText().toString();
    									if (n.equals("")){
    										Toast.makeText(getApplicationContext(), "Ничего не изменилось", Toast.LENGTH_SHORT).show();
    									}
    									else {
    										String am="0";
    										if (((CheckBox)view.findViewById(R.id.cbCaccess)).isChecked()) {
    											am="1";
        									}
    										// Action 5 with name, flag and collection id. An empty
    										// name sends nothing and shows a toast.
    										new CollActTask().execute(new String[]{"5",n,am,cid});
    										dialog.cancel();

    									}
    								}
    							});
    						   AlertDialog colldialog = collbuilder.create();
    						   colldialog.show();
    						  break;
    					   case 1:
    						   AlertDialog.Builder deletebuilder = new AlertDialog.Builder(MainActivity.this);
    						   deletebuilder.setTitle("Удалить сборник");
    						   deletebuilder.setMessage("Вы действительно хотите удалить сборник \""+title+"\"?");
    						   deletebuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
									
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
    						   deletebuilder.setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
									
									@Override
									public void onClick(DialogInterface dialog, int which) {
										// Action 2 deletes by collection id only. CollActTask then
										// reloads this section.
										new CollActTask().execute(new String[]{"2",cid});
										dialog.cancel();
										
									}
								});
    						   deletebuilder.create().show();
    						  break;
    					   }
    				   }
    		    });
            		try{
            			builder.setTitle(title);
                	}catch (Exception e){}
            		builder.setCancelable(true);
     		 	    builder.create().show();
					return true;
				}
        		
        	});
        	listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                @Override
    			public void onRefresh(
    					PullToRefreshBase<ListView> refreshView) {
        			new CollsTask().execute(new String[]{"https://mobile.ficbook.net/home/collections"});
    		
    			}          	
        	});
        }
    }
    /**
     * Loads the news page into headed blocks, one per h2.stats_header, whose bodies are styled
     * text built from the list that follows each header. It also detects the site's maintenance
     * page, which offers offline reading or exit, and its server-error page.
     */
    class NewsTask extends AsyncTask<String, Void, Spannable>{
    	ArrayList<HeaderedItem> list=new ArrayList<HeaderedItem>();
        private Element userInfoElement;
        int errorCode=0;
        @Override
        protected void onPreExecute() {
        	super.onPreExecute();
        }

        @Override
        protected Spannable doInBackground(String[] params) {
        	// With the nto preference on, only the first headed block is kept.
        	boolean to = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("nto", false);
        	try {
	        	FbSession fbsession = new FbSession(getApplicationContext());
	            Document doc = fbsession.getPage(params[0]);
				// The page title decides the outcome before parsing: a title containing one fixed
				// phrase sets code 73 (maintenance dialog), and a title equal to another sets 74
				// (centred toast). In both cases no user-info block is read.
				if (doc.title().contains("Работы")){
                    errorCode=73;
                }
                else {
                    if (doc.title().equals("Ошибка на сервере")) {
                        errorCode = 74;
                    } else {
                        Element mainCell = doc.select("td.main_cell").first();
                        try {
                            userInfoElement = doc.select("DIV.user_new_info").first();
                        } catch (Exception e) {
                            userInfoElement = null;
                        }
                        Element k;

                        // Each header's next sibling must exist. A missing one throws a
                        // NullPointerException, which sets code 4 and leaves the blocks already
                        // built.
                        Iterator<Element> iter = mainCell.select("h2.stats_header").iterator();
                        Elements lies;
                        while (iter.hasNext()) {
                            k = iter.next();
                            HeaderedItem it = new HeaderedItem(0);
                            it.header = k.text();
                            k = k.nextElementSibling();
                            lies = k.select("li");
                            Iterator<Element> iterator = lies.iterator();
                            Element ite;
                            int c = 0;
                            SpannableStringBuilder sb = new SpannableStringBuilder();
                            while (iterator.hasNext()) {
                                ite = iterator.next();
                                // An item whose first colon sits past index 2 becomes a bold label
                                // line with the text before the colon; the rest is dropped. For
                                // example, "Updates: 3" has its colon at 7 and becomes a bold
                                // "Updates". An item with the colon at index 2 or earlier, or with
                                // none, is added as indented HTML.
                                int cx = ite.text().indexOf(":");
                                if (cx > 2) {
                                    c = sb.length();
                                    sb.append(ite.text().substring(0, cx)).append("\n").setSpan(new StyleSpan(Typeface.BOLD), c, sb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                } else {
                                    sb.append("       ").append(Html.fromHtml(ite.html())).append("\n");
                                }
                                // c serves as both the bold span's start offset and an item count.
                                // Any item leaves it above 0, so it is 0 only when the block had
                                // no items.
                                c++;
                            }
                            // An empty block shows a placeholder line instead of nothing under its
                            // header.
                            if (c == 0) {
                                sb.append("   ");
                                sb.append("Ничего нет");
                                sb.append("\n");
                            }
                            it.body = sb;
                            list.add(it);
                            if (to) break;
                        }
                    }
                }
			}catch (IOException e){
				e.printStackTrace();
				errorCode=1;
			}
        	catch (NullPointerException e){
        		e.printStackTrace();
        		errorCode=4;
        	}
            // The parsed blocks are kept in list, so the returned value is always null and unused.
            return null;
        }
        @Override
        protected void onPostExecute(Spannable result){
        	super.onPostExecute(result);
            try{
                // Position 2 in the drawer or tag 0 means news.
                if ((navmode==NAVMODE_V11)?(mNavigationDrawerFragment.mCurrentSelectedPosition!=2):(!findViewById(R.id.listView_m).getTag().equals(0))) return;
            }catch (Exception e){
                e.printStackTrace();
            }
        	// The maintenance dialog cannot be dismissed without a choice. Both buttons finish
        	// this activity; the positive one first opens SavedActivity with the ofl extra set.
        	if (errorCode==73){
	    		AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
	            builder.setTitle("Сервер недоступен").setMessage("На сервере проходят технические работы").setIcon(android.R.drawable.ic_dialog_info).setCancelable(false).setPositiveButton("Оффлайн", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        Intent intent = new Intent(MainActivity.this, SavedActivity.class);
                        intent.putExtra("ofl", true);
                        startActivity(intent);
                        finish();
                    }
                }).setNegativeButton("Выход", new DialogInterface.OnClickListener() {
                	public void onClick(DialogInterface dialog, int id) {
                		dialog.cancel();
                		finish();
                	}
                });
                final AlertDialog dlg = builder.create();
                dlg.show();
        	}
            else {
                if (errorCode==74){
                    Toast toast = Toast.makeText(MainActivity.this, "Ошибка на сервере", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                try{
                    hideLoader();
                    listView.onRefreshComplete();
                    listView.setOnRefreshListener(new OnRefreshListener<ListView>() {
                        @Override
                        public void onRefresh(PullToRefreshBase<ListView> refreshView) {
                            new NewsTask().execute(new String[]{"https://mobile.ficbook.net/home/news"});
                        }
                    });
                    // Code 1 (network) and 4 (parse failure) each get their own toast. The list is
                    // still set from any blocks read.
                    if (errorCode==1){
                        Toast.makeText(MainActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
                    }
                    else if (errorCode==5){
                        Toast.makeText(MainActivity.this, getString(R.string.s_e_nossid), Toast.LENGTH_LONG).show();
                    }
                    else if (errorCode==4){
                        Toast.makeText(MainActivity.this, "Что-то не работает, что - не знаю(", Toast.LENGTH_LONG).show();
                    }
                    listView.setAdapter(new HeaderedAdapter(MainActivity.this, list));
                    updateNotify(userInfoElement);
                }
                catch (Exception e){
    			    // Any failure while showing results is reported with the exception's message
    			    // rather than closing the screen.
    			    Toast.makeText(MainActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }
    }
}
