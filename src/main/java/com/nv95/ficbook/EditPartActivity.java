/*
 * Loads an existing part from the mobile ficbook site, fills the edit fields from the page's first
 * form, and posts the edited fields back. onCreate reads the intent extras "b", "fid" and "pid",
 * wires the buttons and starts LoadInfoTask. The save button builds a list of field names and
 * values and hands it to SaveInfoTask, which counts the save as successful when the response
 * contains "saved=1". The shared betaMode flag chooses between the beta_edit URL and the parts URL
 * in both tasks, and it also hides the title and publishing controls. Text from a picked file can
 * be appended to the content through onActivityResult with request code 1.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class EditPartActivity extends Activity{
	
	/**
	 * Set from the "b" extra in onCreate. Both tasks and the save handler read it to choose the
	 * URL and which fields are shown and sent.
	 */
	boolean betaMode;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the one the from-file button uses. Any other code is ignored.
		switch(requestCode){
		case 1:
			if(resultCode == RESULT_OK){
				// If external storage is not mounted, the picked file is silently ignored.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
					StringBuilder text = new StringBuilder();
					int linesc = 0;
					 try {
						    // The file is decoded as windows-1251. readLine drops line terminators
						    // and each line is re-added with '\n', so a 3-line file gives linesc 3
						    // and text ending in '\n'. The content resolver reads file and content
						    // URIs alike.
						    BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data.getData()), "windows-1251"));
						    String line;

						    while ((line = br.readLine()) != null) {
						       text.append(line);
						       text.append('\n');
						       linesc ++;
						    }
						    br.close();
						    // The anonymous listener below can only capture a final local, so the
						    // builder is copied into one.
						    final StringBuilder txt = text;
						    new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									((EditText) findViewById(R.id.editText_content)).setText(
											((EditText) findViewById(R.id.editText_content)).getText().toString()+"\n\n"+txt.toString()
											);
								}
							}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).setTitle("Текст из файла")
							.setMessage("Загружено "+linesc+" строк текста. Использовать? \n\n Новый текст будет добавлен в конец")
							.setIcon(android.R.drawable.ic_dialog_alert).create().show();
						} catch (Exception e) {
							// Any read or decoding failure is only logged, and no dialog appears.
							e.printStackTrace();
						}
					
				}
			}
			break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_addpart);
			
		findViewById(R.id.block_edit).setVisibility(View.VISIBLE);
		// getActionBar exists only from Honeycomb on. The try also swallows any failure while
		// enabling the up arrow.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try{
				if(getActionBar()!=null) getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch(Exception ex){}
		}
		
		((Spinner)findViewById(R.id.spinner_status)).setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.status_n)));
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the content field is checked. With empty content the screen closes at once,
				// even if the title or comment changed.
				if(((EditText) findViewById(R.id.editText_content)).getText().length() == 0 ){
					finish();
				}else{
					new AlertDialog.Builder(EditPartActivity.this).setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							finish();
						}
					}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).setMessage("Изменения не будут сохранены!").setIcon(android.R.drawable.ic_dialog_alert).create().show();
				}
			}
		});
				((CheckBox) findViewById(R.id.checkBox_not_published)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// This matches the save handler, which sends an empty status when "not published"
				// is checked.
				findViewById(R.id.textView_status).setVisibility(isChecked?View.GONE:View.VISIBLE);
				findViewById(R.id.spinner_status).setVisibility(isChecked?View.GONE:View.VISIBLE);
				
			}
		});
		findViewById(R.id.button_from_file).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("file/*");
				try {
					// If no app can handle the chooser, the ActivityNotFoundException is swallowed
					// and nothing happens.
					startActivityForResult(Intent.createChooser(intent,"Что использовать?"),1);
				}
				catch (ActivityNotFoundException ex) {
				}
			}
		});
		((Button) findViewById(R.id.button_save)).setText(R.string.str_save);
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A flat list of alternating names and values, such as "content", text, "comment",
				// text. Pairs must stay adjacent because the array is posted in this order.
				ArrayList<String> params = new ArrayList<String>();
				if(!betaMode){
					params.add("title");params.add(((EditText)findViewById(R.id.editText_title)).getText().toString());
				}
				params.add("content");params.add(((EditText)findViewById(R.id.editText_content)).getText().toString());
				params.add("comment");params.add(((EditText)findViewById(R.id.editText_comment)).getText().toString());
				if(!betaMode){
					params.add("comment_direction");params.add("0");
				}
				params.add("description");params.add(((EditText)findViewById(R.id.editText_description)).getText().toString());
				if(!betaMode){
				if(((CheckBox)findViewById(R.id.checkBox_not_published)).isChecked()){
					params.add("not_published");params.add("1");
					params.add("status");params.add("");
				}else{
					params.add("status");
					// Spinner position 0 sends in_progress, 1 sends finished, 2 sends frozen, and
					// anything else sends an empty status.
					switch (((Spinner)findViewById(R.id.spinner_status)).getSelectedItemPosition()) {
					case 0:params.add("in_progress");break;
					case 1:params.add("finished");break;
					case 2:params.add("frozen");break;
					default:params.add("");break;
					}
				}
				}
				// This pair is always sent, in both modes.
				params.add("do_save_part");params.add("submit");
				new SaveInfoTask().execute(params.toArray(new String[params.size()]));
				
			}
		});
		// Must be set before LoadInfoTask runs, because doInBackground reads it. The click
		// handlers above read it only when clicked, so setting it after them is fine.
		betaMode = getIntent().getBooleanExtra("b", false);
		if(betaMode){
			findViewById(R.id.checkBox_not_published).setVisibility(View.GONE);
			findViewById(R.id.editText_title).setVisibility(View.GONE);
		}
		// These become params[0] and params[1] in doInBackground.
		new LoadInfoTask().execute(getIntent().getStringExtra("fid"),getIntent().getStringExtra("pid"));
	}

	
	/**
	 * The up button closes the screen without the discard confirmation used by the cancel button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}



	/**
	 * Fetches the edit page in the background and copies its form values into the fields. A failed
	 * fetch closes the screen after an error dialog.
	 */
	class LoadInfoTask extends AsyncTask<String, Void, Document>{
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(EditPartActivity.this);
			// The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_loading));
			pd.show();
		}

		@Override
		protected Document doInBackground(String... params) {
    		Document doc = null;
    		try{
    			// The beta URL uses only params[1] ("pid"), while the parts URL uses both. An
    			// IOException leaves doc null.
    			doc =new FbSession(getApplicationContext()).getPage(betaMode?"https://mobile.ficbook.net/home/myfics/"+params[1]+"/beta_edit":"https://mobile.ficbook.net/home/myfics/"+params[0]+"/parts/"+params[1]);
    		}catch(IOException ex){}
			return doc;
		}

		@Override
		protected void onPostExecute(Document result) {
			super.onPostExecute(result);
			pd.dismiss();
			// A null page shows an error dialog whose close button finishes the activity.
			if(result == null){
				new AlertDialog.Builder(EditPartActivity.this).setTitle(R.string.title_activity_editpart).setMessage(R.string.str_errored).setNegativeButton(R.string.str_close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
			}else{
				if(betaMode){
					try{
						((TextView)findViewById(R.id.textView)).setText(result.select("h1").first().text());
					}catch(Exception ex){
						((TextView)findViewById(R.id.textView)).setText(ex.getLocalizedMessage());
					}
				}
				// If the page has no form, el is null. Each try below then catches the failure and
				// clears its field.
				Element el= result.select("form").first();
				if(!betaMode){
					try{
					((EditText)findViewById(R.id.editText_title)).setText(el.getElementsByAttributeValue("name", "title").attr("value"));
					}catch(Exception ex){((EditText)findViewById(R.id.editText_title)).setText("");}
				}
				
				try{
				((EditText)findViewById(R.id.editText_content)).setText(el.getElementsByAttributeValue("name", "content").text());
				}catch(Exception ex){((EditText)findViewById(R.id.editText_content)).setText("");}
				
				try{
				((EditText)findViewById(R.id.editText_comment)).setText(el.getElementsByAttributeValue("name", "comment").text());
				}catch(Exception ex){((EditText)findViewById(R.id.editText_comment)).setText("");}
				
				if(!betaMode){
				try{
				((CheckBox)findViewById(R.id.checkBox_not_published)).setChecked(el.getElementsByAttributeValue("name", "not_published").hasAttr("checked"));
				}catch(Exception ex){}
				}
				
			}
		}
		
	}
	/**
	 * Posts the collected name and value array to the same URL shape LoadInfoTask used, rebuilt
	 * from the intent extras.
	 */
	class SaveInfoTask extends AsyncTask<String, Void, Boolean>{
		ProgressDialog pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(EditPartActivity.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_saving));
			pd.show();
		}

		@Override
		protected Boolean doInBackground(String... params) {
    		boolean ok = false;
    		try{
    			String s = new FbSession(getApplicationContext()).postForm(betaMode?"https://mobile.ficbook.net/home/myfics/"+getIntent().getStringExtra("pid")+"/beta_edit":"https://mobile.ficbook.net/home/myfics/"+getIntent().getStringExtra("fid")+"/parts/"+getIntent().getStringExtra("pid"), params);
    			// Success depends only on "saved=1" appearing in the response. Any exception,
    			// including a null response, leaves ok false.
    			ok = s.contains("saved=1");
    		}catch(Exception ex){
    			ex.printStackTrace();
    		}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();
			// On failure the screen stays open with the edits intact, so the user can retry.
			if(result){
				Toast.makeText(EditPartActivity.this, "Часть успешно сохранена!", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(EditPartActivity.this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
			}
			
		}
		
	}
}
