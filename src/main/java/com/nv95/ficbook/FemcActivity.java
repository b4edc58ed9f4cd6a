/*
 * Shows one pending typo report from the user's typo page and lets the user ignore it, ignore all
 * such reports, or save an edited text. LoadInfoTask fetches the page, fills the buttons and the
 * editor from it, and records the hidden part_id and typo_id values. The three action buttons
 * share one listener, which packs the editor text and those ids into name/value pairs for
 * SaveInfoTask. After a successful save, LoadInfoTask runs again so the page's current state
 * replaces the form. A failed load shows a dialog that closes the activity.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FemcActivity extends Activity {
	
	/**
	 * Hidden form values from the last load, sent back with every action; they are null until a
	 * load gets that far.
	 */
	private String part_id;
	private String typo_id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_femc);
		// getActionBar exists from API 11 on; a null action bar is caught and ignored.
		if (Build.VERSION.SDK_INT>=11){
			try{
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e){
			}
		}
		OnClickListener ocl=new OnClickListener(){
			@Override
			public void onClick(View view){
				// Entries alternate between name and value for postForm. The pressed button's name
				// is paired with "submit", giving e.g. content=<text>, do_save=submit, part_id=…,
				// typo_id=…, and turn_off=1 when the toggle is on.
				ArrayList<String> params=new ArrayList<String>();
				params.add("content");
				params.add(((EditText)findViewById(R.id.editText_typo_edit)).getText().toString());
				switch (view.getId()){
					case R.id.button_do_ignore:
						params.add("do_ignore");
						break;
					case R.id.button_do_ignore_all:
						params.add("do_ignore_all");
						break;
					case R.id.button_do_save:
						params.add("do_save");
						break;				
				}
				params.add("submit");
				params.add("part_id");
				params.add(part_id);
				params.add("typo_id");
				params.add(typo_id);
				if (((ToggleButton)findViewById(R.id.toggleButton_turn_off)).isChecked()){
					params.add("turn_off");
					params.add("1");
				}
				// With any of the three buttons the list has 8 or 10 entries, the even count that
				// postForm's pairing needs.
				new SaveInfoTask().execute(params.toArray(new String[params.size()]));
			}
		};
		findViewById(R.id.button_do_ignore).setOnClickListener(ocl);
		findViewById(R.id.button_do_ignore_all).setOnClickListener(ocl);
		findViewById(R.id.button_do_save).setOnClickListener(ocl);
		new LoadInfoTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            break;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	class LoadInfoTask extends AsyncTask<String, Void, Document>{
		ProgressDialog pd;
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			// Scrolls back to the top before each load; a failure only skips the scroll.
			try{
				((ScrollView)findViewById(R.id.scrollView)).requestChildFocus(null, findViewById(R.id.textView0));
			} catch (Exception e){
			}
			pd=new ProgressDialog(FemcActivity.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_loading));
			pd.show();
		}
		@Override
		protected Document doInBackground(String... params) {
			Document doc=null;
			try {
				// A new FbSession reads the saved login, so the cookie is sent only for a normal
				// login. An IOException leaves doc null, which onPostExecute turns into the error
				// dialog.
				doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/typos");
			} catch (IOException e) {
			}
			return doc;
		}
		@Override
		protected void onPostExecute(Document doc){
			super.onPostExecute(doc);
			pd.dismiss();
			if (doc==null){
				new AlertDialog.Builder(FemcActivity.this)
				.setMessage(R.string.str_errored)
				.setNegativeButton(R.string.str_close, new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialogInterface, int i){
						dialogInterface.dismiss();
						FemcActivity.this.finish();
					}})
				.create().show();
			} else {
				Element el=doc.select("form").first();
				// The form_input divs are read in this order: work link, typo text, description
				// with author link, and textarea. The three later next() calls need all four, or
				// they throw NoSuchElementException.
				Elements divs=el.select("DIV.form_input");
				Iterator<Element> iter=divs.iterator();
				// With no divs there is no report left, so the activity closes and shows a toast.
				if (iter.hasNext()){
					Element tmp=iter.next();
					((Button)findViewById(R.id.button_fic)).setText(tmp.text());
					findViewById(R.id.button_fic).setTag("https://mobile.ficbook.net"+tmp.select("a").first().attr("href"));
					findViewById(R.id.button_fic).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view){
							Intent intent=new Intent(FemcActivity.this, FicViewer.class);
							intent.putExtra("furl", view.getTag().toString());
							startActivity(intent);
						}
					});
					tmp=iter.next();
					// turn the typo block into styled text, highlighting the span marked as a grammar error
					String s=tmp.html();
					String sel="";
					SpannableStringBuilder res=new SpannableStringBuilder();
					int flag=0;
					int p=0;
					String t="";
					String ti="";
					char c;
					int l=s.length();
					// Walks the raw HTML one character at a time. Text gathers in t, and each '<'
					// flushes it into res. The tag text read up to '>' sets the style of the next
					// run. A span containing grammar_error sets flag 2, a span without it keeps
					// the current flag, and any other tag resets the flag to 0. Only text followed
					// by a tag is appended.
					for (int i=0;i<l;i++){
						c=s.charAt(i);
						if (c=='<'){
							try{
								if (t.endsWith("\n")){
									t=t.substring(0, t.length()-2)+" ";
								}
							} catch (Exception e){
								t="";
							}
							if (t.length()!=0){
								res.append(t);
								switch(flag){
									case 2:
										res.setSpan(new BackgroundColorSpan(Color.rgb(255, 0, 51)), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
										res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
										// sel holds the last highlighted run; the error button's
										// handler looks for it in the editor.
										sel=res.subSequence(p, res.length()).toString();
									break;
								}
							}
							// p marks where the next run begins, so each span covers only the text
							// just appended.
							p=res.length();
							t="";
						} else if (c=='>'){
							if (t.startsWith("span ")){
								if (t.contains("grammar_error")){
									flag=2;
								}
							} else if (t.startsWith("button ")){
								// A button tag stops the scan, so nothing after it reaches the
								// shown text.
								break;
							} else {
								flag=0;
							}
							t="";
						} else if (c=='&'){
							// The entity name is gathered up to ';'. Only five names are mapped,
							// and any other entity, e.g. "&nbsp;", becomes a space.
							while (c!=';'){
								ti+=c;
								i++;
								c=s.charAt(i);
							}
							if (ti.equals("&laquo"))c='\u00AB';
							else if (ti.equals("&raquo"))c='\u00BB';
							else if (ti.equals("&amp"))c='&';
							else if (ti.equals("&ndash"))c='\u2013';
							else if (ti.equals("&copy"))c='\u00A9';
							else c=' ';
							ti="";
							t+=c;
						} else {
							t+=c;
						}
					}
					((Button)findViewById(R.id.button_error)).setText(res);
					findViewById(R.id.button_error).setTag(sel);
					findViewById(R.id.button_error).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view){
							try{
								EditText et=(EditText)findViewById(R.id.editText_typo_edit);
								String st=view.getTag().toString();
								// The shown text, minus three characters at each end, is looked up
								// in the editor, and sel is then searched from that point on. This
								// selects the right occurrence when the same word also appears
								// earlier. If sel is missing, setSelection fails and the empty
								// catch swallows it.
								String t=((Button)view).getText().toString().substring(3,((Button)view).getText().toString().length()-3);
								int tp=et.getText().toString().indexOf(t);
								// If the text is not found, the search for sel starts at the
								// beginning.
								if (tp<0) tp=0;
								int ss=et.getText().toString().indexOf(st,tp);
								et.setSelection(ss, st.length()+ss);
								et.requestFocus();
							} catch (Exception e){
							}
						}
					});
					tmp=iter.next();
					// ownText leaves out the text of child elements and its first character is
					// dropped. An empty ownText throws, which hides the description.
					try{
						((TextView)findViewById(R.id.textView_descr)).setText(tmp.ownText().substring(1));
						findViewById(R.id.textView_descr).setVisibility(View.VISIBLE);
					} catch(Exception e){
						findViewById(R.id.textView_descr).setVisibility(View.INVISIBLE);
					}
					// The author link sits inside the description div; its relative href is passed
					// to ProfileActivity as aurl.
					tmp=tmp.select("a").first();
					((Button)findViewById(R.id.button_who)).setText(tmp.text());
					findViewById(R.id.button_who).setTag("https://mobile.ficbook.net"+tmp.attr("href"));
					findViewById(R.id.button_who).setOnClickListener(new OnClickListener(){
						@Override
						public void onClick(View view){
							Intent intent=new Intent(FemcActivity.this, ProfileActivity.class);
							intent.putExtra("aurl", view.getTag().toString());
							startActivity(intent);
						}
					});
					tmp=iter.next();
					tmp=tmp.select("TEXTAREA").first();
					((EditText)findViewById(R.id.editText_typo_edit)).setText(tmp.text());
					// The hidden inputs are found by name anywhere in the form, not only in the
					// divs walked above.
					tmp=el.getElementsByAttributeValue("name", "part_id").first();
					part_id=tmp.attr("value");
					tmp=el.getElementsByAttributeValue("name", "typo_id").first();
					typo_id=tmp.attr("value");
					findViewById(R.id.block_main).setVisibility(View.VISIBLE);
				} else {
					FemcActivity.this.finish();
					Toast.makeText(FemcActivity.this, getString(R.string.str_nofemc), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	class SaveInfoTask extends AsyncTask<String, Void, Boolean>{
		ProgressDialog pd;
		@Override
		protected Boolean doInBackground(String[] params) {
			// Any exception from creating the session or posting counts as a failure.
			Boolean res=true;
			FbSession fbs;
			try {
				fbs = new FbSession(getApplicationContext());
				// postForm answers null when the post fails or the site answers an error status.
				if (fbs.postForm("https://mobile.ficbook.net/home/typos",params)==null) res=false;
			} catch (Exception e){
				e.printStackTrace();
				res=false;
			}
			return res;
		}
		@Override
		protected void onPostExecute(Boolean res){
			super.onPostExecute(res);
			pd.dismiss();
			if (res){
				// Reloading replaces the form with what the page now holds, and closes the
				// activity once no report is left.
				new LoadInfoTask().execute();
			} else {
				Toast.makeText(FemcActivity.this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
			}
		}
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
			pd=new ProgressDialog(FemcActivity.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_saving));
			pd.show();
		}
		
	}

}
