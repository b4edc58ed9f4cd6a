/*
 * Shows the comments of the page named by the "furl" extra and lets the user open a sender's
 * profile, reply, edit their own comment or post a new one. CommUpdTask downloads and parses the
 * page off the UI thread and refills the list the adapter displays. It also records whether
 * posting is allowed and the part and work ids that SendCommTask posts back. A load runs on
 * create, on a pull from the list's end, after each successful send and after each edit attempt.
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
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.jsoup.nodes.Element;

public class CommentsActivity extends Activity implements PullToRefreshBase.OnRefreshListener, AdapterView.OnItemClickListener {

	CommListAdapter adapter;
	PullToRefreshListView listView;
	/**
	 * Shared with the adapter made in onCreate; CommUpdTask refills it in place and calls
	 * notifyDataSetChanged, so it must not be replaced with a new list.
	 */
	ArrayList<CommLi> list;
	/**
	 * Page address used for loading, as the post target and as the url form field.
	 */
	String furl;
	/**
	 * Set by CommUpdTask from the page's hidden fields and sent by SendCommTask; null until a load
	 * has read them.
	 */
	String PartId, FicId;
	/**
	 * True when the loaded page has a field named commentfrom; written on the background thread
	 * and read in onPostExecute.
	 */
	boolean ccom=false;
	
	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		new CommUpdTask().execute(furl);
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		final AlertDialog.Builder builder=new AlertDialog.Builder(this);
		// Row positions run one ahead of list indices here, so position 1 gives the comment at
		// index 0.
		final CommLi comment=list.get(position-1);
		ArrayList<String>its=new ArrayList<String>();
		Collections.addAll(its, getResources().getStringArray(R.array.commmex));
		// The edit entry needs the sender url to end with the logged-in user's home url and a
		// ficurl, which EditCommTask sends as the comment id.
		if (comment.senderurl.endsWith(new FbSession(getApplicationContext()).getHomeUrl())&&comment.ficurl!=null) {
			its.add("Редактировать");
		}
		builder.setItems(its.toArray(new String[its.size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// An empty url and "-" are the markers CommUpdTask writes for unlinked
						// senders and for names read from an s element.
						String senderUrl=comment.senderurl;
						if (senderUrl.equals("")){
							Toast.makeText(CommentsActivity.this,getString(R.string.e_nouser),Toast.LENGTH_SHORT).show();
						}
						else if (senderUrl.equals("-")){
							Toast.makeText(CommentsActivity.this,getString(R.string.e_userdel),Toast.LENGTH_SHORT).show();
						}
						else {
							Intent intent = new Intent(CommentsActivity.this, ProfileActivity.class);
							intent.putExtra("aurl", senderUrl.substring(senderUrl.lastIndexOf('/') + 1));
							startActivity(intent);
						}
						break;
					case 1:
						final AlertDialog.Builder builder=new AlertDialog.Builder(CommentsActivity.this);
						final View v= getLayoutInflater().inflate(R.layout.dialog_sendcomment, null);
						builder.setTitle("Оставить отзыв");
						builder.setView(v);
						final AlertDialog sendDialog = builder.create();
						String quote=">**"+comment.sender+"**\n>";
						quote+=comment.body.replaceAll("\n","\n>");
						quote+="\n\n";
						((EditText)v.findViewById(R.id.etCommText)).setText(quote);
						((EditText)v.findViewById(R.id.etCommText)).setSelection(quote.length());
						v.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								sendDialog.dismiss();
							}
						});
						v.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String text = ((EditText)sendDialog.findViewById(R.id.etCommText)).getText().toString();
								// Sent as the fallow field: "1" when the checkbox is ticked, else
								// "0".
								String look="0";
								if (((CheckBox)sendDialog.findViewById(R.id.cbLook)).isChecked()){
									look="1";
								}
								new SendCommTask().execute(text,look);
								sendDialog.dismiss();
							}
						});
						sendDialog.show();
						break;
					case 2:
						final AlertDialog.Builder editBuilder=new AlertDialog.Builder(CommentsActivity.this);
						final View editView= getLayoutInflater().inflate(R.layout.dialog_sendcomment, null);
						editView.findViewById(R.id.cbLook).setVisibility(View.GONE);
						editBuilder.setTitle("Редактировать отзыв");
						editBuilder.setView(editView);
						final AlertDialog editDialog = editBuilder.create();
						((EditText)editView.findViewById(R.id.etCommText)).setText(comment.body);
						editView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								editDialog.dismiss();
							}
						});
						editView.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								String text = ((EditText)editDialog.findViewById(R.id.etCommText)).getText().toString();
								// The comment's ficurl goes out as the comment_id field.
								new EditCommTask().execute(comment.ficurl,text);
								editDialog.dismiss();
							}
						});
						editDialog.show();
						break;
				}
			}
		});
		builder.setCancelable(true);
		AlertDialog dialog=builder.create();
		dialog.show();
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comments);
        
        listView=(PullToRefreshListView)findViewById(R.id.lvFicComm);
        // A pull past the list's end calls onRefresh, which reloads the whole page, not just the
        // newer comments.
        listView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
        listView.setAdapter(adapter=new CommListAdapter(this,list=new ArrayList<CommLi>(),true));
        listView.setOnRefreshListener(this);
        listView.setOnItemClickListener(this);
        
        furl=getIntent().getStringExtra("furl");
        
        // getActionBar exists only from Honeycomb on; any failure while turning on the up arrow is
        // ignored.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
        	try {
        		if (getActionBar()!=null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
        	}
        	catch (Exception e) {}
        }

		findViewById(R.id.btnSendComm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder=new AlertDialog.Builder(CommentsActivity.this);
				final View view=getLayoutInflater().inflate(R.layout.dialog_sendcomment, null);
				builder.setTitle("Оставить отзыв");
				builder.setView(view);
				final AlertDialog dialog = builder.create();
				view.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						dialog.dismiss();
					}
				});
				view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						String text = ((EditText)dialog.findViewById(R.id.etCommText)).getText().toString();
						String look="0";
						if (((CheckBox)dialog.findViewById(R.id.cbLook)).isChecked()){
							look="1";
						}
						new SendCommTask().execute(text,look);
						dialog.dismiss();
					}
				});
				dialog.show();
			}
		});
        // Initial load; refreshes, sends and edits each start a new CommUpdTask the same way.
        new CommUpdTask().execute(furl);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
    	}
        return super.onOptionsItemSelected(item);
    }
    
    /**
     * Downloads furl, turns each comment_table inside the first td.main_cell into a CommLi, and
     * swaps the result into the shared list on the UI thread.
     */
    class CommUpdTask extends AsyncTask<String, Void, String>{
    	// the enclosing activity, as reached by the item click listeners of this task
    	final CommentsActivity activity=CommentsActivity.this;
    	ArrayList<CommLi> comments;
		String author, authorUrl, date, body;
		/**
		 * errorState becomes 1 only on an IOException; onPostExecute then leaves the list
		 * untouched.
		 */
		int pageStatus, errorState=0;

		@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    	}
		
		@Override
		protected String doInBackground(String... urls) {
			Element tmp;
			comments=new ArrayList<CommLi>();
			try {
				tmp=new FbSession(getApplicationContext()).getPage(urls[0]).select("td.main_cell").first();
				author="";
				try {
					// With no td.main_cell, tmp is null and this lookup throws, so ccom becomes
					// false; the loop then throws too, and the NullPointerException path returns
					// an empty list.
					ccom=(tmp.getElementsByAttributeValue("name", "commentfrom").first()!=null);
				}
				catch (Exception e) {
					ccom=false;
				}
				for (Element x :tmp.select("table.comment_table")) {
					// A linked name keeps its href, an unlinked span name gets an empty url, and
					// with neither the name comes from an s element with url "-".
					authorUrl="";
					author=x.select("a.comment_author").text();
					if (author.equals("")) {
						author=x.select("span.comment_author").text();
					}
					else {
						authorUrl=x.select("a.comment_author").attr("href");
					}
					if (author.equals("")) {
						author=x.select("s").text();
						authorUrl="-";
					}
					date=x.select("TD.comment_head_date").text().trim();
					// first() gives null for a table without div.comment_body, and the
					// NullPointerException path then stops parsing, keeping the comments read so
					// far.
					body=x.select("div.comment_body").first().html();
					// The id is the preceding element's name minus its first three characters,
					// e.g. "abc42" gives "42"; three characters or fewer give null.
					String commentId=x.previousElementSibling().attr("name");
					if (commentId.length()>3) {
						commentId=commentId.substring(3);
					}
					else {
						commentId=null;
					}
					// Html.fromHtml turns the markup into plain text, so tags and entities become
					// characters.
					body=Html.fromHtml(body).toString();
					comments.add(new CommLi(author, authorUrl, "", commentId, body, date, 1));
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Flags the I/O error for a toast. The list keeps the comments it showed.
				errorState=1;
				return author;
			} catch (NullPointerException e) {
				e.printStackTrace();
				return author;
			}
			try {
				// Read only after a full parse; both go into SendCommTask's form.
				FicId=tmp.getElementsByAttributeValue("name", "fanfic_id").attr("value");
			} catch (NullPointerException e) {
			}
			try {
				PartId=tmp.getElementsByAttributeValue("name", "part_id").attr("value");
			} catch (NullPointerException e) {
				
			}
			return author;
    	}
    	
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
			// Hidden after every load, failed or not.
			findViewById(R.id.llCommU).setVisibility(View.GONE);
    		if (errorState==1) {
    			Toast.makeText(CommentsActivity.this,getString(R.string.e_io),Toast.LENGTH_LONG).show();
    			listView.onRefreshComplete();
    			return;
    		}
    		// The toast compares against the previous size, e.g. 10 before and 12 after shows 2
    		// new; fewer than before (deleted ones) shows none new. An empty previous list shows no
    		// toast.
    		int count=list.size();
    		list.clear();
			list.addAll(comments);
			if (count!=0) {
				count=comments.size()-count;
				Toast toast=Toast.makeText(CommentsActivity.this, count<=0?"Нет новых отзывов":"Новых отзывов: "+count,Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER,0,0);
				toast.show();
			}
			// tvNoComm is visible only for an empty list, so the disabled-comments text set below
			// is seen only when there are no comments.
			if (comments.size()==0) {
    			findViewById(R.id.tvNoComm).setVisibility(View.VISIBLE);
    		}
    		else {
    			findViewById(R.id.tvNoComm).setVisibility(View.GONE);
    		}
			if (!ccom){
				((TextView)findViewById(R.id.tvNoComm)).setText("Возможность оставлять отзывы отключена автором");
			}
			else {
				// The only place in this code that shows btnSendComm.
				findViewById(R.id.btnSendComm).setVisibility(View.VISIBLE);
			}
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
    	}
    }
    
	/**
	 * Posts values[0] as the comment text and values[1] as the fallow flag, then reloads on
	 * success.
	 */
	class SendCommTask extends AsyncTask<String, Void, String>{
		int resultCode=0;
		String response;

		@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    	}
		
		@Override
		protected String doInBackground(String... values) {
			// Alternating form field names and values; PartId, FicId and furl come from the last
			// load.
			String[] getParams={"login",new FbSession(getApplicationContext()).getUserNick(),
									  "comment",values[0],
									  "fallow",values[1],
									  "part_id",PartId,
									  "fanfic_id",FicId,
									  "url",furl,
									  "do_post_comment","submit"};

			// postForm gives null when the site refuses or can't be reached.
			resultCode=new FbSession(getApplicationContext()).postForm(furl,getParams)==null?-1:4;
			return response;
    	}
		
    	@Override
    	protected void onPostExecute(String result) {
    		super.onPostExecute(result);
    		// -1 shows an error and skips the reload; 4 is the only other value set.
    		if (resultCode==-1) {
    			Toast.makeText(getApplicationContext(), "Произошла ошибка",Toast.LENGTH_SHORT).show();
    		}
    		else {
    			if (resultCode==4){
    				Toast.makeText(getApplicationContext(), "Отзыв отправлен!",Toast.LENGTH_SHORT).show();
    			}
    			new CommUpdTask().execute(furl);
    		}
    	}
    }
	
	/**
	 * values[0] is the comment id and values[1] the new text.
	 */
	class EditCommTask extends AsyncTask<String, Void, String>{

		@Override
		protected void onPreExecute() {
    		super.onPreExecute();
    	}

		@Override
		protected String doInBackground(String... values) {
			String response;
			try {
				String[] getParams={"comment_id",values[0],"comment_text",values[1]};
				response=new FbSession(getApplicationContext()).postAjax("https://ficbook.net/ajax/update_comment",getParams);
				// A reply of "1" becomes a success message; any other reply is shown as is, and
				// any exception, including one from a null reply, shows "Unknown error".
				if (response.equals("1")) {
					response="Отзыв изменён";
				}
				return response;
			} catch (Exception e) {
				return "Unknown error";
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Toast.makeText(getApplicationContext(),result,Toast.LENGTH_SHORT).show();
			// Reloads after every edit attempt, failed ones included.
			new CommUpdTask().execute(furl);
		}
    }
}
