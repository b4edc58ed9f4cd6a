/*
 * Shows the user's sent private messages from the ficbook outbox page and lets them be deleted in
 * bulk. MsgUpdTask fetches and parses the outbox in the background into CommLi rows. It then binds
 * them to the list and, from API 11, enables a multi-select action mode. Checked rows add their
 * ficurl to the shared sel list, and the delete action passes sel to MultiDeleteTask. That task
 * posts one delete request per entry and then starts a fresh MsgUpdTask. animateLoader runs as
 * each task starts, and hideLoader runs when the list is rebound.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class MessagesActivity extends Activity {
	/**
	 * Selection shared by the action mode callbacks and the delete action; it is cleared when the
	 * action mode ends.
	 */
	ArrayList<String> sel=new ArrayList<String>();
	
	void animateLoader(){
        findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
        try{
            if (findViewById(R.id.fl_U).getVisibility()==View.GONE) return;
        }catch (NullPointerException exx){
            return;
        }
            // Create and start the rotation animation of the loader image.
            final Animation mRotateAnimation = new RotateAnimation(0, 720,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // Spins the loader image two full turns every 1.2 s, repeating until hideLoader clears
            // the animation.
            mRotateAnimation.setInterpolator(new LinearInterpolator());
            mRotateAnimation.setDuration(1200);
            mRotateAnimation.setRepeatCount(Animation.INFINITE);
            mRotateAnimation.setRepeatMode(Animation.RESTART);
            View loading = findViewById(R.id.pull_to_refresh_image);
            if (loading!=null) loading.startAnimation(mRotateAnimation);
	}
	
    void hideLoader(){
    	View loading = findViewById(R.id.fl_U);
    	// Acts only while the loader is visible: it stops the spin, plays the hide animation and
    	// sets the container to GONE when that ends; if the animation cannot be loaded, the
    	// container stays visible.
    	if (loading!=null && loading.getVisibility()==View.VISIBLE){
    		findViewById(R.id.pull_to_refresh_image).clearAnimation();
    		Animation animationHide=AnimationUtils.loadAnimation(this, R.anim.loader_hide);
            if (animationHide!=null) animationHide.setAnimationListener(new Animation.AnimationListener(){
                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                        @Override
                        public void onAnimationEnd(Animation animation) {
                                loading.setVisibility(View.GONE);
                        }
                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }
             });
             if (animationHide!=null) loading.startAnimation(animationHide);
    	}          
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.msgopt, menu);
        return super.onCreateOptionsMenu(menu);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_messages);
		//---actionbar sty----------------
		 if (Build.VERSION.SDK_INT>=11){
         	try{
         		getActionBar().setDisplayHomeAsUpEnabled(true);
         	}catch(NullPointerException exx){}
         }
		 // The outbox is loaded once on creation, and again from the update menu item or after a
		 // delete.
		 new MsgUpdTask().execute("https://mobile.ficbook.net/home/outbox");
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_update:
			//обновляем список сообщений
			new MsgUpdTask().execute("https://mobile.ficbook.net/home/outbox");
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}
	
	
	class MsgUpdTask extends AsyncTask<String , Void, String>{
		 
		 /**
		  * The row list is created anew on each run; the per-row strings are overwritten on every
		  * iteration before being passed to CommLi.
		  */
		 ArrayList<CommLi> items;
	     int rowCount;
	     int er=0;
	     String head,date,pmId,body;
	     Element userInfo;
	 
		@Override
	    protected String doInBackground(String... url) { 
	    	items=new ArrayList<CommLi>();
			try{
        		Document doc=new FbSession(getApplicationContext()).getPage(url[0]);
        		// A page without td.main_cell makes the select below throw NullPointerException.
        		// It is caught, so the list is bound with the rows added so far, possibly none,
        		// and no toast is shown.
        		Element mainTable = doc.select("td.main_cell").first();
        		try{
        			userInfo=doc.select("DIV.user_new_info").first();
        		}catch(Exception exx){
        			userInfo=null;
            	}
        		head="";
        		Iterator<Element> tables=mainTable.select("TABLE.comment_table").iterator();
                while(tables.hasNext()){
                	Element table=tables.next();
                	head=table.select("TD.comment_head").first().text();
                	// Drops the first 24 characters of the header text, e.g. a 30-character header
                	// keeps its last 6; headers of 24 characters or fewer stay whole.
                	if (head.length()>24) head=head.substring(24);
                	date=table.select("TD.comment_head").last().text().trim();	//дата
                	try{
            			// The body is the last cell of the row after the first one; a table
            			// without such a row is skipped entirely.
            			body=table.select("tr").first().nextElementSibling().select("td").last().text();
            		}catch(Exception exx){
            			continue;
            		}
                	try{
                		// Without a data-pmid attribute the row is still added, with an empty
                		// pmId.
                		pmId=table.getElementsByAttribute("data-pmid").first().attr("data-pmid");
                	}catch(Exception exx){
                		pmId="";
                	}
                	items.add(new CommLi(head, "^a", "", pmId, body, date, 0));
                }
        	}catch(IOException ex){
        		ex.printStackTrace();
        		er=1;
        	}catch(NullPointerException exx){
        		exx.printStackTrace();
        	}
		// Returns the header of the last parsed row, or an empty string if there was none;
		// onPostExecute does not use it.
		return head;
	    }
	     @Override
	    protected void onPostExecute(String result) {
	    	super.onPostExecute(result);
	    	// er is 1 only after an IOException; the list is still rebound, with no rows in that
	    	// case.
	    	if (er==1) Toast.makeText(MessagesActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
	    	ListView lvMain = (ListView) findViewById(R.id.lwComm);
	        if (lvMain!=null){
				 hideLoader();
				 CommListAdapter adapter = new CommListAdapter(MessagesActivity.this, items, true);
				 lvMain.setAdapter(adapter);
				 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) lvMain.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				 if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) lvMain.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

	 					@Override
	 					public void onItemCheckedStateChanged(ActionMode mode,
	 							int position, long id, boolean checked) {
	 						// Unchecking removes the first matching ficurl by index, so duplicate
	 						// entries are removed one at a time.
	 						if (checked)
	 						sel.add(((CommLi)((ListView)findViewById(R.id.lwComm)).getItemAtPosition(position)).ficurl);
	 						                                   else sel.remove(sel.indexOf(((CommLi)((ListView)findViewById(R.id.lwComm)).getItemAtPosition(position)).ficurl));	
	 					}

	 					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 					@Override
	 					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
	 					     MenuInflater inflater = mode.getMenuInflater();
	 					     inflater.inflate(R.menu.msgcontext_multi, menu);
	 					     // Move and save are removed from the inflated menu, so delete-style
	 					     // actions remain.
	 					     menu.removeItem(R.id.action_move);
	 					     menu.removeItem(R.id.action_save);
	 					     return true;
	 					}

	 					@Override
	 					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
	 					     return true;
	 					}

	 					@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	 					@Override
	 					public boolean onActionItemClicked(ActionMode mode,
	 					                    MenuItem item) {
	 					     // Delete passes a copy of sel as the ids. The mode then finishes,
	 					     // which clears sel, for every item except menu_delete.
	 					     if (item.getItemId()==R.id.action_delete)
	 					    	 new MultiDeleteTask().execute(sel.toArray(new String[sel.size()]));
	 					     
	 					     if (item.getItemId()!=R.id.menu_delete) mode.finish();
	 					     return true;
	 					}

	 					@Override
	 					public void onDestroyActionMode(ActionMode mode) {
	 						// the selection ends with the action mode
	 						sel.clear();
	 					}
	 			});
	        }
	     }
		protected void onPreExecute(){
			animateLoader();
		}
	}

		class MultiDeleteTask extends AsyncTask<String , Void, Boolean>{
				 
		     ProgressDialog pd;
		     String u;
		     
				@Override
		        protected Boolean doInBackground(String... ids) { 
					try{
						String[] nvp=new String[2];
						nvp[0]="pm_id";
						// The same two-element array is reused and only its value changes per id;
						// an exception on any id stops the loop and returns false, so later ids
						// are not sent.
						for (int i=0;i<ids.length;i++){
							nvp[1]=ids[i];	//Контейнер для параметров POST (тайтл-значение)
							new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/delete_sent_pm", nvp);
						}
			    		}catch(Exception ex){
							ex.printStackTrace();
							return false;
						}	
					return true;
			    }
			     @Override
			    protected void onPostExecute(Boolean result) {
			    	super.onPostExecute(result);
			    	// Reloads the outbox whatever the result, so the list reflects which messages
			    	// were removed.
			    	new MsgUpdTask().execute("https://mobile.ficbook.net/home/outbox");
			     }
				protected void onPreExecute(){
					super.onPreExecute();
					// The loader spins while deleting; the follow-up MsgUpdTask starts it again,
					// and that task hides it when done.
					animateLoader();
				}
		 }
}
