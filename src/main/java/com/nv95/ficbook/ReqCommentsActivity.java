/*
 * Lists the comments attached to one request, whose id arrives as the intent extra "id", with
 * "sttl" used as the action bar subtitle. onCreate hides the send button and starts LoadCommTask.
 * That task posts an AJAX query in the background, turns the returned JSON "comments" array into
 * CommLi items, and on the UI thread shows them in the pull-to-refresh list. Tapping an entry
 * offers a menu leading to the sender's profile.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReqCommentsActivity extends Activity {
	
	/**
	 * Request id from the launching intent; it is sent as request_id in the comments query.
	 */
	private String rid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_comments);
		rid=getIntent().getStringExtra("id");
		if(Build.VERSION.SDK_INT>=11)
			if(getActionBar()!=null){
				try{
			    getActionBar().setDisplayHomeAsUpEnabled(true);  
			    getActionBar().setSubtitle(getIntent().getStringExtra("sttl"));    
				}
				catch(Exception e){}
			}
		// The screen only reads comments, so the send button from the shared layout is hidden.
		findViewById(R.id.btnSendComm).setVisibility(View.GONE);
		
		new LoadCommTask().execute();
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            break;
        }
        // Home finishes the activity and the item is still passed on to the default handling.
        return super.onOptionsItemSelected(item);
    }
	
	//LOAD COMMENTS TASK
	private class LoadCommTask extends AsyncTask<Integer,Void,ArrayList<CommLi>>{

		@Override
		protected ArrayList<CommLi> doInBackground(Integer... params) {
			ArrayList<CommLi>coms=new ArrayList<CommLi>();
			try {
				// Asks for up to 500 comments starting from offset 0, so one request loads
				// everything that fits in that count.
				JSONObject jo=new JSONObject(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/get_comments",new String[]{
		        		"type","request",
		        		"count","500",
		        		"last","0",
						"request_id",
		        		rid}));
				JSONArray comments=jo.getJSONArray("comments");
				for(int i=0;i<comments.length();i++){
					jo=comments.getJSONObject(i);
						coms.add(new CommLi(jo.getString("user_nickname"),jo.getString("user_id"),"","",
							jo.getString("comment"),Html.fromHtml(jo.getString("add_date")).toString(),1));
				}
			}
			catch(JSONException e){
				// On a malformed reply the items parsed so far are still returned; an empty result
				// then shows the no-comments text.
				e.printStackTrace();
			}
			return coms;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The llCommU view is visible only while the request runs and is hidden again in
			// onPostExecute.
			findViewById(R.id.llCommU).setVisibility(View.VISIBLE);
		}
		@Override
		protected void onPostExecute(ArrayList<CommLi> commLis) {
			super.onPostExecute(commLis);
			findViewById(R.id.llCommU).setVisibility(View.GONE);
			ListView lvMain=((PullToRefreshListView)findViewById(R.id.lvFicComm)).getRefreshableView();
            if(lvMain!=null){
                CommListAdapter adapter=new CommListAdapter(ReqCommentsActivity.this, commLis,true);
				lvMain.setAdapter(adapter);
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						AlertDialog.Builder builder=new AlertDialog.Builder(ReqCommentsActivity.this);
						// The tapped comment is fetched by position from the list's own adapter,
						// and the menu's single entry opens ProfileActivity with its senderurl.
						final CommLi comm=(CommLi)((PullToRefreshListView)findViewById(R.id.lvFicComm)).getRefreshableView().getItemAtPosition(position);
				    	builder.setItems(new String[]{"Профиль автора"},new DialogInterface.OnClickListener() {
				    	    public void onClick(DialogInterface dialog, int item) {
				    	        switch(item){
				    	        case 0:
				    	        	Intent intent= new Intent(ReqCommentsActivity.this,ProfileActivity.class);
					    			intent.putExtra("aurl", comm.senderurl);
					    			startActivity(intent);
				    	        	break;
				    	        }
				    	    }
				    	});
				    	builder.setCancelable(true);
				    	AlertDialog alert=builder.create();
				    	alert.show();
						
					}
				});
                // Toggles the no-comments message after every load, so it matches the size of the
                // newly set list.
                if(commLis.size()==0)
                	findViewById(R.id.tvNoComm).setVisibility(View.VISIBLE);
                else
                	findViewById(R.id.tvNoComm).setVisibility(View.GONE);
            }
		}
	}
}
