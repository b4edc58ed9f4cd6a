/*
 * Lets the user write a new part for one of their works on mobile.ficbook.net and post it.
 * onCreate starts LoadInfoTask with the "fid" intent extra. That task fetches the add-part page,
 * fills the insert-position spinner from the page's form and sets the action bar subtitle; if the
 * page cannot be fetched, a dialog closes the screen. The save button collects the form into
 * alternating name/value strings for SaveInfoTask, which posts them to the same URL and finishes
 * the activity only when the reply contains "saved_part=1". The body text can also be replaced
 * from a file chosen through a chooser launched with request code 1.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class AddPartActivity extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 1, the file chooser started by the from-file button, is handled; other
		// codes fall through.
		switch (requestCode){
			case 1:
				if (resultCode==RESULT_OK){
					// The file is read only while external storage is mounted; otherwise the
					// chosen file is silently ignored.
					if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
						StringBuilder text = new StringBuilder();
						int lineamount=0;
						try {
							// Opens the returned URI through the content resolver, which reads file
							// and content URIs alike. A null result intent raises
							// NullPointerException, which is caught, so no dialog appears.
							// The file is decoded as windows-1251. Every line, including the last,
							// gets a trailing '\n'. An empty file still shows the dialog,
							// reporting 0 lines.
							BufferedReader br = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data.getData()), "windows-1251"));
							String line;
							while ((line = br.readLine()) != null) {
								text.append(line);
								text.append('\n');
								lineamount++;
							}
							br.close();
							// The loaded text replaces the editor only after the user confirms;
							// cancelling discards it and keeps the current text.
							new AlertDialog.Builder(this)
									.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
											EditText et=(EditText)findViewById(R.id.editText_content);
											et.setText(text.toString());
										}
									})
									.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}
									}).setTitle("Текст из файла")
									.setMessage("Загружено " + lineamount + " строк текста. Использовать? \n\n Текущий текст будет утерян!")
									.setIcon(android.R.drawable.ic_dialog_alert).create().show();
						} catch (NullPointerException e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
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

		findViewById(R.id.block_add).setVisibility(View.VISIBLE);

		// The action bar exists only from API 11 on. getActionBar can return null, so it is
		// checked, and any exception is swallowed.
		if (Build.VERSION.SDK_INT>10){
			try{
				if (getActionBar()!=null){
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}catch(Exception e){

			}
		}


		// The status spinner's positions 0, 1 and 2 are mapped to status values by the save
		// handler.
		ArrayAdapter<String> adp=new ArrayAdapter<>(this, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.status_n));
		((Spinner)findViewById(R.id.spinner_status)).setAdapter(adp);

		((CheckBox)findViewById(R.id.checkBox_not_published)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// While "not published" is checked, the status spinner and its label are hidden,
				// because saving then sends not_published=1 instead of a status.
				if (((CheckBox)findViewById(R.id.checkBox_not_published)).isChecked()){
					findViewById(R.id.spinner_status).setVisibility(View.GONE);
					findViewById(R.id.textView_status).setVisibility(View.GONE);
				}else{
					findViewById(R.id.spinner_status).setVisibility(View.VISIBLE);
					findViewById(R.id.textView_status).setVisibility(View.VISIBLE);
				}
			}
		});

		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// An empty body closes the screen at once; otherwise the user must confirm losing
				// the text.
				if (((EditText)findViewById(R.id.editText_content)).getText().length()==0){
					finish();
				}else{
					new AlertDialog.Builder(AddPartActivity.this).setPositiveButton("Закрыть", new DialogInterface.OnClickListener() {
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
					}).setMessage("Текст будет утерян").setIcon(android.R.drawable.ic_dialog_alert).create().show();
				}
			}
		});

		findViewById(R.id.button_from_file).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent chooseFile;
				Intent intent;
				chooseFile = new Intent(Intent.ACTION_GET_CONTENT);
				// The chooser's result comes back to onActivityResult with request code 1. If no
				// app can handle the intent, the exception is swallowed and nothing happens.
				chooseFile.setType("file/*");
				intent = Intent.createChooser(chooseFile, "Что использовать?");
				try{
					startActivityForResult(intent, 1);
				}catch(ActivityNotFoundException ex)
				{
				}
			}
		});

		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// form fields as alternating name/value pairs
				ArrayList<String> params = new ArrayList<>();
				params.add("title");
				params.add(((EditText)findViewById(R.id.editText_title)).getText().toString());
				params.add("content");
				params.add(((EditText)findViewById(R.id.editText_content)).getText().toString());
				params.add("comment");
				params.add(((EditText)findViewById(R.id.editText_comment)).getText().toString());
				params.add("insert_after");
				// insert_after is the selected position as a string, for example "2" when the
				// third of three options is chosen. It is sent empty when LoadInfoTask hid the
				// spinner because the page had no such field.
				if (findViewById(R.id.spinner_insert_after).getVisibility()==View.VISIBLE)
					params.add(""+((Spinner)findViewById(R.id.spinner_insert_after)).getSelectedItemPosition());
				else
					params.add("");
				if (((CheckBox)findViewById(R.id.checkBox_not_published)).isChecked()){
					params.add("not_published");
					params.add("1");
				}else {
					params.add("status");
					// Position 0 sends in_progress, 1 sends finished and 2 sends frozen.
					switch (((Spinner) findViewById(R.id.spinner_status)).getSelectedItemPosition()) {
						case 0:
							params.add("in_progress");
							break;
						case 1:
							params.add("finished");
							break;
						case 2:
							params.add("frozen");
							break;
					}
				}
				// The do_add_part/submit pair is always the last pair sent.
				params.add("do_add_part");
				params.add("submit");
				new SaveInfoTask().execute(params.toArray(new String[params.size()]));
			}
		});

		// The same fid extra is read again by SaveInfoTask to build the post URL.
		new LoadInfoTask().execute(getIntent().getStringExtra("fid"));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Posts the form pairs and reports success only when the reply contains "saved_part=1". Any
	 * exception, including a null reply, yields false.
	 */
	class SaveInfoTask extends AsyncTask<String, Void, Boolean>{
		/**
		 * The dialog is created and shown in onPreExecute and dismissed in onPostExecute. It
		 * cannot be cancelled, which blocks input while the post runs.
		 */
		ProgressDialog pd;

		@Override
		protected Boolean doInBackground(String[] args) {
			FbSession fbsession=null;
			boolean success=false;
			try {
				fbsession=new FbSession(getApplicationContext());
				// args reach postForm unchanged, as the alternating name/value pairs built by the
				// save button.
				String response=fbsession.postForm("https://mobile.ficbook.net/home/myfics/"+getIntent().getStringExtra("fid")+"/addpart",args);
				success=response.contains("saved_part=1");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return success;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			pd.dismiss();
			if (res){
				// The screen closes only on success, so the text survives a failed save.
				Toast.makeText(AddPartActivity.this, "Часть успешно добавлена!", Toast.LENGTH_SHORT).show();
				finish();
			}else{
				Toast.makeText(AddPartActivity.this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(AddPartActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Обработка...");
			pd.show();
		}

	}

	/**
	 * Fetches the add-part page for the given fid. On IOException the result is null, and
	 * onPostExecute then shows an error dialog whose only button closes the activity.
	 */
	class LoadInfoTask extends AsyncTask<String, Void, Document>{
		ProgressDialog pd;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(AddPartActivity.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_loading));
			pd.show();
		}

		@Override
		protected Document doInBackground(String... args) {
			Document doc=null;
			try {
				doc=new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/myfics/"+args[0]+"/addpart");
			} catch (IOException e) {
			}
			return doc;
		}

		@Override
		protected void onPostExecute(final Document doc) {
			super.onPostExecute(doc);
			pd.dismiss();
			if (doc==null){
				new AlertDialog.Builder(AddPartActivity.this).setTitle(R.string.title_predit).setMessage(R.string.str_errored).setNegativeButton(R.string.str_close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).create().show();
			}else{

				// If the page has no form, el is null. The exceptions that follow are caught: the
				// subtitle is skipped and the insert-position spinner is hidden.
				Element el = doc.select("form").first();
				if (Build.VERSION.SDK_INT>10){
					try{
						if (getActionBar()!=null){
							// The subtitle quotes the text of the form's first DIV.form_input
							// element.
							getActionBar().setSubtitle("К фанфику «"+el.select("DIV.form_input").first().text()+"»");
						}
					} catch(Exception e) {
					}
				}

				try{
					ArrayList<String> ita = new ArrayList<>();
					// Each option of the element named insert_after becomes one spinner entry, in
					// page order.
					for (Element option : el.getElementsByAttributeValue("name","insert_after").first().select("option")){
						ita.add(option.text());
					}

					ArrayAdapter<String> adp=new ArrayAdapter<>(AddPartActivity.this, android.R.layout.simple_spinner_item,ita);
					((Spinner)findViewById(R.id.spinner_insert_after)).setAdapter(adp);
					((Spinner)findViewById(R.id.spinner_insert_after)).setSelection(ita.size()-1);
				}catch(Exception e){
					// Any failure here hides the spinner and its label, so saving sends an empty
					// insert_after.
					findViewById(R.id.spinner_insert_after).setVisibility(View.GONE);
					findViewById(R.id.textView_insert_after).setVisibility(View.GONE);
				}



			}
		}

	}

}
