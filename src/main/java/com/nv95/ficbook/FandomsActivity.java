/*
 * Loads the fandoms of one group from the server as a JSON array, shows them in a two-line list,
 * lets the user jump to a fandom by typing, and opens a fanfic search for a tapped fandom.
 * onCreate takes the "fid" group id and "ttl" subtitle from the launching intent, wires the search
 * box, then starts FandomListTask2. The task's onPreExecute starts the spinning loader and empties
 * fandomList, doInBackground refills it, and onPostExecute hides the loader, binds fandomList to
 * the list and installs the tap and long-press handlers. A long press offers a home-screen
 * shortcut or adding the fandom to favourites.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FandomsActivity extends Activity {

	//listview source
	ArrayList<HashMap<String, String>> fandomList=new ArrayList<HashMap<String, String>>();
	
	/**
	 * Returns without animating if the fl_U loader container is missing (findViewById gives null,
	 * caught as NullPointerException) or already GONE. Otherwise it spins pull_to_refresh_image
	 * two full turns every 1200 ms, restarting forever, until hideLoader clears it.
	 */
	void animateLoader(){
		try{
			if (findViewById(R.id.fl_U).getVisibility()==View.GONE)return;
		}catch(NullPointerException e){return;}
		Animation mRotateAnimation = new RotateAnimation(0, 720, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
	    mRotateAnimation.setInterpolator(new LinearInterpolator());
	    mRotateAnimation.setDuration(1200);
	    mRotateAnimation.setRepeatCount(Animation.INFINITE);
	    mRotateAnimation.setRepeatMode(Animation.RESTART);
	    View loader=findViewById(R.id.pull_to_refresh_image);
	    if (loader!=null)loader.startAnimation(mRotateAnimation);
	}
	
	/**
	 * Acts only while fl_U is VISIBLE: it stops the spin and plays loader_hide, and the container
	 * is set GONE from onAnimationEnd, so it vanishes only after the hide animation has played.
	 */
	void hideLoader(){
		final View loader=findViewById(R.id.fl_U);
		if (loader!=null && loader.getVisibility()==View.VISIBLE){
			findViewById(R.id.pull_to_refresh_image).clearAnimation();
			Animation animationHide=AnimationUtils.loadAnimation(this, R.anim.loader_hide); 
			if (animationHide!=null){
				animationHide.setAnimationListener(new Animation.AnimationListener() {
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
			loader.startAnimation(animationHide);
		}
	}
    
    @TargetApi(11)
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fandoms);
        // The action bar exists only from API 11, matching @TargetApi(11); the up arrow it enables
        // is handled in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT>=11){
        	getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setSubtitle(getIntent().getStringExtra("ttl"));
        }
        ((EditText)findViewById(R.id.etQs)).addTextChangedListener(new TextWatcher() {
    		@Override
    		public void onTextChanged(CharSequence s, int start, int before, int count) {//поиск фэндома
    			// Scans rows in order and scrolls to the first whose
    			// "main_title\nsecondary_title", lower-cased, contains the lower-cased typed text.
    			// For example, typing "pot" selects a row titled "Harry Potter". Empty text
    			// matches row 0, because contains("") is true.
    			ListView lvMain=(ListView)findViewById(R.id.lvFandoms);
    			int j;
    			for (j=0; j<lvMain.getAdapter().getCount();j++){
    				// getItem returns the row HashMap; only its two titles are matched.
    				@SuppressWarnings("unchecked")
    				HashMap<String,String> row=(HashMap<String,String>)lvMain.getAdapter().getItem(j);
    				if ((row.get("main_title")+"\n"+row.get("secondary_title")).toLowerCase().contains(s.toString().toLowerCase())){
    					lvMain.setSelection(j);
    					((EditText)findViewById(R.id.etQs)).setTextColor(getResources().getColor(android.R.color.black));
    					break;
    				}
    			}
    			// j equals the count only when the loop ran out without a break, so gray text
    			// marks a query that matched no row.
    			if (j==lvMain.getAdapter().getCount()){
    				((EditText)findViewById(R.id.etQs)).setTextColor(getResources().getColor(android.R.color.darker_gray));
    			}
    		}
    		@Override
    		public void beforeTextChanged(CharSequence s, int start, int count,
    				int after) {
    		}
    		@Override
    		public void afterTextChanged(Editable s) {

    		}
    	});
        // The "fid" extra is the group id sent to the server and reused later in every search URL.
        new FandomListTask2().execute(getIntent().getStringExtra("fid"));
    }

    class FandomListTask2 extends AsyncTask<String, Void, Void>{

    	/**
    	 * Set to 4 on success and 2 on a JSON failure, and stays 0 if neither runs. onPostExecute
    	 * shows a toast only for 1 (the e_io string) and 2.
    	 */
    	int resultCode=0;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			animateLoader();
			// Emptying the list before each fetch keeps rows from an earlier run from being added
			// twice.
			fandomList.clear();
		}
		
		@Override
		protected Void doInBackground(String... params) {
			JSONArray jsonData=null;
			JSONObject jObject;
			try {
				String[] data = { "group_id", params[0] };
				// The response must be a JSON array of objects that each have main_title,
				// secondary_title and id. A non-array body or a missing key throws JSONException,
				// which sets resultCode to 2 and keeps any rows already added.
				jsonData=new JSONArray(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/fandom_list", data));
				for (int i = 0; i < jsonData.length(); i++){
					HashMap<String,String> hashm= new HashMap<String,String>();
				    jObject = jsonData.getJSONObject(i);
				    // Values are stored as strings so SimpleAdapter can bind them straight to text
				    // views.
				    hashm.put("main_title",jObject.get("main_title").toString());
				    hashm.put("secondary_title",jObject.get("secondary_title").toString());
				    hashm.put("id",jObject.get("id").toString());
				    fandomList.add(hashm);
				}
				resultCode=4;
			} catch (JSONException e) {
				e.printStackTrace();
				resultCode=2;
			}
			return null;
		}
			
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			// The box and list are shown and bound even after a failure, so an error gives an
			// empty or partial list along with the toast.
			hideLoader();
			findViewById(R.id.etQs).setVisibility(View.VISIBLE);
			final ListView lvMain=(ListView)findViewById(R.id.lvFandoms);
			lvMain.setVisibility(View.VISIBLE);
			switch (resultCode){
			case 1:
				Toast.makeText(FandomsActivity.this,getString(R.string.e_io), Toast.LENGTH_LONG).show();
				break;
			case 2:
				Toast.makeText(FandomsActivity.this,"Что-то пошло не так...", Toast.LENGTH_SHORT).show();
				break;
			}
			// Binds main_title to text1 and secondary_title to text2 of the platform's two-line
			// row layout.
			SimpleAdapter adapter=new SimpleAdapter(FandomsActivity.this, fandomList,
					android.R.layout.simple_list_item_2,new String[] { "main_title", "secondary_title" }, 
					new int[] {  android.R.id.text1, android.R.id.text2 });
			lvMain.setAdapter(adapter);
			lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, String> info = (HashMap<String, String>) ((ListView) 
							findViewById(R.id.lvFandoms)).getItemAtPosition(position);
					// Builds the search URL from the group id ("fid" extra) and the row's fandom
					// id, with every size and rating selected. The sort comes from the "fsort"
					// preference, which defaults to last_update.
					String furl=info.get("id");
					// %5B%5D is the encoded "[]"; the group id is the "fid" extra the list was loaded
					// with. The same query is built for shortcuts below, so change both together.
					furl="https://mobile.ficbook.net/find?fandom_group_id%5B%5D="+getIntent().
							getStringExtra("fid")+"&fandom_id%5B%5D="+furl+
							"&chars=&chars_ignore=&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini"+
							"&size_crazy%5B%5D=midi&size_crazy%5B%5D=maxi&rating_crazy%5B%5D=g"+
							"&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17"+
							"&rating_crazy%5B%5D=nc21&transl=&status=&sort="
							+PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
							.getString("fsort", "last_update")+"&find=submit";
					// FanficsActivity receives the fandom title, a fixed subtitle and the search
					// URL.
					Intent intent=new Intent(FandomsActivity.this,FanficsActivity.class);
					intent.putExtra("ttl", info.get("main_title"));
					intent.putExtra("sttl", "Фанфики по фэндому");
					intent.putExtra("furl", furl);
					startActivity(intent);
				}
			});
			//Добавить к быстрому выбору
			lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			    @Override
			    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			        @SuppressWarnings("unchecked")
					final HashMap<String, String> info = (HashMap<String, String>) 
			        		((ListView) findViewById(R.id.lvFandoms)).getItemAtPosition(position);
			        // Option 0 creates a shortcut and option 1 adds a favourite; these indexes are
			        // the cases in onClick below.
			        String[] optionsList={"Создать ярлык","Добавить в избранное"};
			        new AlertDialog.Builder(FandomsActivity.this).setItems(optionsList, 
			        		new DialogInterface.OnClickListener() {
			        	@Override
			        	public void onClick(DialogInterface dialog, int which) {
			                switch (which){
			                case 0:
			                	// The shortcut launches InitActivity with the custom FANDOM action
			                	// and the same extras a tap sends, so it reopens the same search.
			                	// The URL is fixed when the shortcut is made, so a later change to
			                	// fsort does not reach it.
			                	Intent shortcutIntent = new Intent(getApplicationContext(),InitActivity.class);  
								shortcutIntent.setAction("com.nv95.ficreader.action.FANDOM");
								shortcutIntent.putExtra("ttl", info.get("main_title"));
								shortcutIntent.putExtra("sttl", "Фанфики по фэндому");
								String furl=info.get("id");
								furl="https://mobile.ficbook.net/find?fandom_group_id%5B%5D="+getIntent().
										getStringExtra("fid")+"&fandom_id%5B%5D="+furl+
										"&chars=&chars_ignore=&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini"+
										"&size_crazy%5B%5D=midi&size_crazy%5B%5D=maxi&rating_crazy%5B%5D=g"+
										"&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17"+
										"&rating_crazy%5B%5D=nc21&transl=&status=&sort="
										+PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
										.getString("fsort", "last_update")+"&find=submit";
								shortcutIntent.putExtra("furl", furl);
								Intent addIntent = new Intent();  
								addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
								addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, info.get("main_title"));  
								addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,  
								 Intent.ShortcutIconResource.fromContext(getApplicationContext(), 
										 R.drawable.ic_launcher));  
								// This broadcast asks the launcher to add an icon named after the
								// fandom, using the app's launcher drawable.
								addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");  
								getApplicationContext().sendBroadcast(addIntent);
			                	break;
			                case 1:
			                	// The whole row map, holding both titles and the id, is handed to
			                	// addToFav.
			                	FavFandomsActivity.addToFav(info,FandomsActivity.this);
			                	break;
			                }
			        }
			        }).setNegativeButton(android.R.string.cancel,  new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
			        }).setTitle(info.get("main_title")).create().show();
			       // Returning true consumes the long press, so the item's normal click does not
			       // also fire.
			       return true;
			    }
			}); 
		}
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        // The action bar's up arrow enabled in onCreate just finishes this activity.
        case android.R.id.home:
            finish();
            return true;
		default:
			break;
		}
        return super.onOptionsItemSelected(item);
    }
}
