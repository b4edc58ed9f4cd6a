/*
 * Loads an existing fic's settings page for the id passed in the "fid" extra, shows the settings
 * in an editable form, and posts the edited form back to the site. onCreate wires every widget and
 * then starts LoadInfoTask, which fetches the page, builds the coauthor and beta lists, and fills
 * status, title and type. Choosing a category starts FandomListTask, and picking a fandom starts
 * PersListTask. Each task replaces the shared lists (Fandoms/Ids, Chars/CharIds) that the save
 * handler reads later. The save button checks the fields, flattens them into name and value
 * strings, and SaveInfoTask posts them and offers to add a part on success.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.nv95.ficbook.other.BetaSelectDialog;
import com.nv95.ficbook.other.FbAuthor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FicEditActivity extends Activity {

	ArrayList<String> Fandoms = new ArrayList<String>();
	ArrayList<String> Ids = new ArrayList<String>();
	/**
	 * Character ids and names for the picked fandom, aligned by index. Pers holds the checked
	 * state for each one and is reallocated to their size when PersListTask finishes.
	 */
	ArrayList<String> CharIds = new ArrayList<String>();
	ArrayList<String> Chars = new ArrayList<String>();
	/**
	 * Selected coauthors and betas. BetaSelectDialog is handed these lists to edit, and the save
	 * handler sends each entry's id.
	 */
	ArrayList<FbAuthor> coauthors , betas;
	boolean[] Pers , NoPers;
	private String ficid;
	ArrayList<String> GenreList = new ArrayList<String>();
	ArrayList<String> WarnList = new ArrayList<String>();
	/**
	 * Checked state per genre and per warning, indexed like GenreList and WarnList. Those lists
	 * must stay within 35 and 20 entries, or the save loops index past these arrays.
	 */
	boolean[] Genres = new boolean[35];
	boolean[] Warns = new boolean[20];
	/**
	 * Site group id for each category spinner position, e.g. position 6 sends 9 and position 7
	 * sends 7. Position 7 is the default, and it is the one choice that loads no fandom list.
	 */
	int[] cat = new int[]{1, 2, 3, 4, 5, 6, 9, 7, 10, 11};
	/**
	 * Index into Ids of the chosen fandom. It is reset to -1 whenever a new fandom list arrives,
	 * so saving is refused until a fandom is picked again.
	 */
	int SelFandom = 7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Up navigation on the action bar exists from Honeycomb on. A missing action bar is
		// ignored, and the home item is handled in onOptionsItemSelected.
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			try{
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch (NullPointerException e){
			}
		}
		ficid = getIntent().getStringExtra("fid");
		// Without a fic id there is nothing to load, so the activity closes.
		if (ficid == null) finish();
		setContentView(R.layout.activity_newfic);
		coauthors = new ArrayList<FbAuthor>();
		betas = new ArrayList<FbAuthor>();
		// Makes the status block visible; the save handler reads its radio group.
		findViewById(R.id.block_status).setVisibility(View.VISIBLE);
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// Shared by both type radio buttons, so toggling either one shows the translation fields
		// only while translation is checked.
		CompoundButton.OnCheckedChangeListener ccl = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.block_transl).setVisibility(((RadioButton)findViewById(R.id.radioButton_translation)).isChecked()?View.VISIBLE:View.GONE);
			}
		};
		((RadioButton)findViewById(R.id.radioButton_translation)).setOnCheckedChangeListener(ccl);
		((RadioButton) findViewById(R.id.radioButton_author_fic)).setOnCheckedChangeListener(ccl);
		findViewById(R.id.button_coauthors).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog is handed the coauthors list. The callback then writes the chosen
				// nicknames onto the button, e.g. "a, b, " trimmed to "a, b", or the select label
				// when the list is empty.
				new BetaSelectDialog(coauthors, FicEditActivity.this, new View.OnClickListener() {					
					public void onClick(View v) {
						Button btn = (Button) findViewById(R.id.button_coauthors);
						if (coauthors.size() == 0) {
							btn.setText(R.string.str_select);
							return;
						}
						String names = "";
						for (FbAuthor author : coauthors) {
							names += author.nickname + ", ";
						}
						btn.setText(names.substring(0, names.length()-2));	
					}
				}, "Соавторы").show();
			}
		});
		// Same flow as the coauthor button, working on the betas list.
		findViewById(R.id.button_betas).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new BetaSelectDialog(betas, FicEditActivity.this, new View.OnClickListener() {					
					public void onClick(View v) {
						Button btn = (Button) findViewById(R.id.button_betas);
						if (betas.size() == 0) {
							btn.setText(R.string.str_select);
							return;
						}
						String names = "";
						for (FbAuthor author : betas) {
							names += author.nickname + ", ";
						}
						btn.setText(names.substring(0, names.length()-2));	
					}
				}, "Беты (редакторы)").show();
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Form fields are collected as name and value strings in posting order, e.g.
				// "title", "My fic". Any failed check shows a toast naming the field and returns
				// without saving.
				ArrayList<String> list = new ArrayList<String>();
				
				RadioGroup rg = (RadioGroup) findViewById(R.id.radioGroup_status);
				list.add("status");
				switch (rg.getCheckedRadioButtonId()) {
					case R.id.radioButton_empty: {list.add("empty");break;}
					case R.id.radioButton_in_progress: {list.add("in_progress");break;}
					case R.id.radioButton_finished: {list.add("finished");break;}
					case R.id.radioButton_frozen: {list.add("frozen");break;}
				}
				
				String x;
				
				list.add("title");
				x = ((EditText)findViewById(R.id.editText_title)).getText().toString();
				if (x.length() == 0){ 
					Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Название", Toast.LENGTH_SHORT).show();
					return;
				}else{
					list.add(x);
				}
				
				// A translation needs the original author and a link. An own work still sends both
				// names, with empty values.
				list.add("fic_type");
				if (((RadioButton) findViewById(R.id.radioButton_translation)).isChecked()){
					list.add("translation");
					list.add("real_author");
					x = ((EditText)findViewById(R.id.editText_real_author)).getText().toString();
					if (x.length() == 0){ 
						Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Автор", Toast.LENGTH_SHORT).show();
						return;
					}else{
						list.add(x);
					}
					list.add("original_link");
					x = ((EditText)findViewById(R.id.editText_original_link)).getText().toString();
					if (x.length() == 0){ 
						Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Ссылка на оригинальный текст", Toast.LENGTH_SHORT).show();
						return;
					}else{
						list.add(x);
					}
				}else{
					list.add("author_fic");
					list.add("real_author");
					list.add("");
					list.add("original_link");
					list.add("");
				}
				
				// An empty value is added first for each array field, so the name is posted even
				// when no coauthors are chosen. Each coauthor then adds its id to both the edit
				// list and the all list.
				list.add("coauthor_ids_can_edit[]");
				list.add("");
				list.add("coauthor_ids_all[]");
				list.add("");
				for (FbAuthor author : coauthors) {
					list.add("coauthor_ids_can_edit[]");
					list.add(author.id);
					list.add("coauthor_ids_all[]");
					list.add(author.id);
				}
				list.add("beta_ids_can_edit[]");
				list.add("");
				list.add("beta_ids_all[]");
				list.add("");
				for (FbAuthor author : betas) {
					list.add("beta_ids_can_edit[]");
					list.add(author.id);
					list.add("beta_ids_all[]");
					list.add(author.id);
				}
				
				// Position 7 needs no fandom and sends fandom id 1. Every other position needs a
				// fandom picked from the loaded list.
				int selectcat = ((Spinner)findViewById(R.id.spinner_category)).getSelectedItemPosition();
				list.add("fandom_group_id[]");
				list.add(""+cat[selectcat]);
				list.add("fandom_id[]");
				if (selectcat!=7){
					// no fandom picked from the loaded list yet
					if (SelFandom<0 || SelFandom>=Ids.size()){
						Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Фандом", Toast.LENGTH_SHORT).show();
						return;
					}
					list.add(Ids.get(SelFandom));
				}else{
					list.add("1");
				}
				
				// Checked characters are joined by commas and the last comma is cut. For example,
				// ids 3, 4 and 5 with the first and third checked give "3,5". With no characters
				// loaded the loop does not run.
				x = "";
				for (int i = 0;i < Chars.size();i++){
					if (Pers[i]==true) x += CharIds.get(i)+",";
				}
				list.add("char_ids");
				if (x.length()!=0){
					list.add(x.substring(0, x.length()-1));
				}else{
					list.add("");
				}
				
				x = ((EditText)findViewById(R.id.editText_paring)).getText().toString();
				list.add("paring");
				list.add(x);
				
				// The first checked size in this order is sent. If none is checked, the save
				// stops.
				list.add("size_crazy");
				if (((RadioButton)findViewById(R.id.checkBox_size_drabble)).isChecked()){
					list.add("drabble");
				}else if (((RadioButton)findViewById(R.id.checkBox_size_mini)).isChecked()){
					list.add("mini");
				}else if (((RadioButton)findViewById(R.id.checkBox_size_midi)).isChecked()){
					list.add("midi");
				}else if (((RadioButton)findViewById(R.id.checkBox_size_maxi)).isChecked()){
					list.add("maxi");
				}else{
					Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Размер", Toast.LENGTH_SHORT).show();
					return;
				}

				list.add("rating_crazy");
				if (((RadioButton)findViewById(R.id.checkBox_rating_g)).isChecked()){
					list.add("g");
				}else if (((RadioButton)findViewById(R.id.checkBox_rating_pg13)).isChecked()){
					list.add("pg13");
				}else if (((RadioButton)findViewById(R.id.checkBox_rating_r)).isChecked()){
					list.add("r");
				}else if (((RadioButton)findViewById(R.id.checkBox_rating_nc17)).isChecked()){
					list.add("nc17");
				}else if (((RadioButton)findViewById(R.id.checkBox_rating_nc21)).isChecked()){
					list.add("nc21");
				}else{
					Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Рейтинг", Toast.LENGTH_SHORT).show();
					return;
				}

				// Genre i of GenreList maps to entry i+1 of genres_u, matching the first entry
				// removed from GenreList at setup. Each checked genre is posted as its own
				// genres[] pair; x only records whether any genre was checked.
				x = "";
				String Genres_en[] = getResources().getStringArray(R.array.genres_u);
				for (int i = 0;i < GenreList.size();i++){
					if (Genres[i]==true){
						x += Genres_en[i+1]+",";
						list.add("genres[]");
						list.add(Genres_en[i+1]);
					}
				}
				if (x.length()==0){
					Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Жанр", Toast.LENGTH_SHORT).show();
					return;
				}
				
				// Each checked warning is sent as the site id that WarnId gives for its index.
				for (int i = 0;i < WarnList.size();i++){
					if (Warns[i]==true){
						list.add("warnings[]");
						list.add(""+WarnId(i));
					}
				}
				
				list.add("description");
				x = ((EditText)findViewById(R.id.editText_description)).getText().toString();
				if (x.length() == 0){ 
					Toast.makeText(FicEditActivity.this, getString(R.string.str_fieldisempty)+"Описание", Toast.LENGTH_SHORT).show();
					return;
				}else{
					list.add(x);
				}
				
				x = ((EditText)findViewById(R.id.editText_author_comment)).getText().toString();
				list.add("author_comment");
				list.add(x);
				
				x = ((EditText)findViewById(R.id.editText_dedication)).getText().toString();
				list.add("dedication");
				list.add(x);
				
				x = ((EditText)findViewById(R.id.editText_publication)).getText().toString();
				list.add("publication");
				list.add(x);
				
				// The three check boxes post 1 when checked and 0 otherwise.
				list.add("public_beta");
				if (((CheckBox)findViewById(R.id.checkBox_public_beta)).isChecked()){
					list.add("1");
				}else{
					list.add("0");
				}

				list.add("enable_marks");
				if (((CheckBox)findViewById(R.id.checkBox_enable_marks)).isChecked()){
					list.add("1");
				}else{
					list.add("0");
				}
				
				list.add("enable_comments");
				if (((CheckBox)findViewById(R.id.checkBox_enable_comments)).isChecked()){
					list.add("1");
				}else{
					list.add("0");
				}
				
				// Added as the last pair, naming the form's submit action.
				list.add("do_save_fic");
				list.add("submit");

				// The list becomes the varargs array that SaveInfoTask posts.
				new SaveInfoTask().execute(list.toArray(new String[list.size()]));
			}
		});
		Spinner sp = (Spinner) findViewById(R.id.spinner_category);
		sp.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.cats)));
		// Starts on position 7, which loads no fandom list.
		sp.setSelection(7);
		sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Changing the category hides the fandom field and the character block. They
				// reappear once FandomListTask and PersListTask deliver data.
				findViewById(R.id.block_pers).setVisibility(View.GONE);
				findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.GONE);
				if (pos!=7) new FandomListTask().execute(cat[pos]);
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_fandom)).setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position refers to the filtered dropdown, so the chosen text is looked
				// up in the full Fandoms list to find its index into Ids.
				SelFandom = Fandoms.indexOf(((AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_fandom)).getText().toString());
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				new PersListTask().execute(Ids.get(SelFandom));
			}
		});
		findViewById(R.id.button_pers).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The dialog reads and writes Pers directly, so reopening it shows the current
				// choice. OK lists the names on the button, and the neutral button clears every
				// entry.
				AlertDialog dialog = new AlertDialog.Builder(FicEditActivity.this).setMultiChoiceItems(Chars.toArray(new String[Chars.size()]), Pers, new DialogInterface.OnMultiChoiceClickListener(){
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Pers[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String names = "";
						for (int i = 0;i < Chars.size();i++){
							if (Pers[i]) names += Chars.get(i)+", ";
						}
						if (names.length() == 0) {
							((Button)findViewById(R.id.button_pers)).setText(R.string.str_select);
							return;
						}
						((Button)findViewById(R.id.button_pers)).setText(names.substring(0, names.length()-2));						
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0;i < Chars.size();i++) Pers[i] = false;
						((Button)findViewById(R.id.button_pers)).setText(R.string.str_select);
					}
				}).setTitle("Основные персонажи:").create();
				dialog.show();
			}
		});
		// The first entry of the genres array is dropped, so each GenreList index is one less than
		// its index in the array.
		Collections.addAll(GenreList , getResources().getStringArray(R.array.genres));
		GenreList.remove(0);
		findViewById(R.id.button_genres).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(FicEditActivity.this).setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), Genres, new DialogInterface.OnMultiChoiceClickListener(){
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Genres[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String names = "";
						for (int i = 0;i < GenreList.size();i++){
							if (Genres[i]) names += GenreList.get(i)+", ";
						}
						if (names.length() == 0) {
							((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
							return;
						}
						((Button)findViewById(R.id.button_genres)).setText(names.substring(0, names.length()-2));						
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0;i < GenreList.size();i++) Genres[i] = false;
						((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
					}
				}).setTitle("Жанры:").create();
				dialog.show();
			}
		});
		// Warnings are used as is, so WarnList index i is what WarnId converts.
		Collections.addAll(WarnList , getResources().getStringArray(R.array.warns));
		findViewById(R.id.button_warns).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog dialog = new AlertDialog.Builder(FicEditActivity.this).setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), Warns, new DialogInterface.OnMultiChoiceClickListener(){
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Warns[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String names = "";
						for (int i = 0;i < WarnList.size();i++){
							if (Warns[i]) names += WarnList.get(i)+", ";
						}
						if (names.length() == 0) {
							((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
							return;
						}
						((Button)findViewById(R.id.button_warns)).setText(names.substring(0, names.length()-2));						
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						for (int i = 0;i < WarnList.size();i++) Warns[i] = false;
						((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
					}
				}).setTitle("Предупреждения:").create();
				dialog.show();
			}
		});
		// Started last, after every listener is in place.
		new LoadInfoTask().execute();
	}
	
	/**
	 * Fetches the fandoms for one category group id. doInBackground fills the task's own lists,
	 * and onPostExecute installs them along with the autocomplete adapter.
	 */
	class FandomListTask extends AsyncTask<Integer, Void, String> {
		
		int state = 0;
		ArrayList<String> list = new ArrayList<String>(), ids = new ArrayList<String>();

		@Override
		protected String doInBackground(Integer... params) {
			try {
				String input = null;
				// Parameters for postAjax, given as a name followed by its value.
				String[] nameValuePair = new String[2];
                nameValuePair[0] = "group_id";
                nameValuePair[1] = params[0].toString();
                input = new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/fandom_list", nameValuePair);
                JSONArray jsonArray = new JSONArray(input);
                list = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                	JSONObject jObj = jsonArray.getJSONObject(i);
                	// Title and id are added together, keeping both lists the same length. The task's
                	// own lists are filled here and shown in onPostExecute, on the UI thread.
                	list.add(jObj.get("main_title").toString());
                	ids.add(jObj.get("id").toString());
    			}
                state = 4;
			} catch (JSONException e) {
			    e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			Fandoms = list;
			Ids = ids;
			findViewById(R.id.block_load).setVisibility(View.GONE);
			// The field is shown only when at least one fandom arrived.
			if (Fandoms.size()!=0){
				findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.VISIBLE);
			}
			((AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_fandom)).setAdapter(new ArrayAdapter<String>(FicEditActivity.this, android.R.layout.simple_list_item_1, Fandoms));
			SelFandom = -1;
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			// The lists are cleared here, on the UI thread, and replaced together in onPostExecute, so
			// Fandoms and Ids stay index-aligned. Entry i of one is the title of entry i of the other.
			Fandoms.clear();
			Ids.clear();
		}
	}

	/**
	 * Fetches the characters for one fandom id. The reply's chars array holds an object whose
	 * children are the characters, each with a text and an id.
	 */
	class PersListTask extends AsyncTask<String, Void, String> {
		
		int state = 0;
		ArrayList<String> list = new ArrayList<String>(), ids = new ArrayList<String>();
		
		@Override
		protected String doInBackground(String... params) {
			try {
				String input = null;
				String[] nameValuePair = new String[2];
                nameValuePair[0] = "fandom_list";
                nameValuePair[1] = params[0];
				input = new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/fandoms/characters",nameValuePair);
                JSONObject jObj = new JSONObject(input);
                JSONArray jsonArray = new JSONArray(jObj.get("chars").toString());
                // Only the first entry of chars is read.
                jObj = new JSONObject(jsonArray.get(0).toString());
                jsonArray = new JSONArray(jObj.get("children").toString());
                list = new ArrayList<String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                	jObj = jsonArray.getJSONObject(i);
                	list.add(jObj.get("text").toString());
                	ids.add(jObj.get("id").toString());
    			}
                state = 4;
			} catch (JSONException e) {
			    e.printStackTrace();
			}
			return "";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The characters loaded on the worker thread take the place of the old ones here, on
			// the UI thread, together with the selection arrays below.
			Chars = list;
			CharIds = ids;
			findViewById(R.id.block_load).setVisibility(View.GONE);
			if (Chars.size()!=0){
				findViewById(R.id.block_pers).setVisibility(View.VISIBLE);
			}
			// Fresh arrays sized to the new list, so no character starts checked and earlier
			// choices are dropped.
			Pers = new boolean[Chars.size()];
			NoPers = new boolean[Chars.size()];
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.block_pers).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			Chars.clear();
			CharIds.clear();
		}
	}

	/**
	 * Posts the flattened form and treats a reply containing "addpart" as success. From that reply
	 * it takes the fic id that AddPartActivity receives.
	 */
	class SaveInfoTask extends AsyncTask<String, Void, Boolean> {

		ProgressDialog pd;
		String fid;
		public  SaveInfoTask() {
			pd = new ProgressDialog(FicEditActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Обработка...");
		}

		@Override
		protected Boolean doInBackground(String... fic) {
			Boolean ok = false;
			try {
				fid = new FbSession(getApplicationContext()).postForm("https://mobile.ficbook.net/home/addfic", fic).toString();
				if (fid.contains("addpart")){
					ok = true;
					// The id is the path segment before the last slash. For example, "a/b/123/"
					// becomes "a/b/123" and then "123".
					fid = fid.substring(0, fid.lastIndexOf("/"));
					fid = fid.substring(fid.lastIndexOf("/")+1);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
			return ok;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			pd.dismiss();
			// On success the user can go on to add a part for fid or close the dialog. Both
			// choices finish this screen.
			if (res) {
				new AlertDialog.Builder(FicEditActivity.this)
					.setPositiveButton("Добавить часть", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(FicEditActivity.this, AddPartActivity.class).putExtra("fid", fid));
						dialog.dismiss();
						finish();
					}
				}).setNegativeButton("Не сейчас", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				}).setTitle(((EditText)findViewById(R.id.editText_title)).getText().toString())
				.setMessage("Фанфик успешно создан!")
				.setIcon(android.R.drawable.ic_dialog_info).create().show();
			}else{
				Toast.makeText(FicEditActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

	}
	
	/**
	 * Downloads the fic's settings page. Coauthor and beta entries are built in the background,
	 * and the form fields are filled on the UI thread afterwards.
	 */
	class LoadInfoTask extends AsyncTask<Void, Void, Document> {

		ProgressDialog pd;
		public  LoadInfoTask() {
			pd = new ProgressDialog(FicEditActivity.this);
			pd.setCancelable(false);
			pd.setMessage(getString(R.string.str_loading));
		}

		@Override
		protected Document doInBackground(Void... nothing) {
			Document doc;
			try {
				doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/myfics/"+ficid);
				Elements els = doc.getElementsByAttributeValue("id", "coauthor_list");
				// Each matching element's first span.beta_nickname text becomes an FbAuthor. An
				// element without one throws, and the catch turns that into a null document.
				for (Element el : els) {
					coauthors.add(new FbAuthor(getApplicationContext(), el.select("span.beta_nickname").first().text()));
				}
				els = doc.getElementsByAttributeValue("id", "beta_list");
				for (Element el : els) {
					betas.add(new FbAuthor(getApplicationContext(), el.select("span.beta_nickname").first().text()));
				}
			}catch(Exception e){
				doc = null;
			}
			return doc;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.show();
		}

		@Override
		protected void onPostExecute(Document doc) {
			super.onPostExecute(doc);
			// A null document means loading failed, and with nothing to edit the screen closes.
			if (doc==null) {
				pd.dismiss();
				Toast.makeText(FicEditActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			try {
				Elements els;
				Iterator<Element> it;
				els = doc.getElementsByAttributeValue("name", "status");
				it = els.iterator();
				while (it.hasNext()) {
					Element el = it.next();
					// Only the checked status input counts, and the loop stops at the first one
					// found.
					if (!el.hasAttr("checked")) continue;
					String st = el.attr("value");
					if (st.equals("empty")) ((RadioButton)findViewById(R.id.radioButton_empty)).setChecked(true);
					else if (st.equals("in_progress")) ((RadioButton)findViewById(R.id.radioButton_in_progress)).setChecked(true);
					else if (st.equals("finished")) ((RadioButton)findViewById(R.id.radioButton_finished)).setChecked(true);
					else if (st.equals("frozen")) ((RadioButton)findViewById(R.id.radioButton_frozen)).setChecked(true);
					break;
				}
				
				Element el;
				// A page without a title input makes first() return null, which lands in the catch
				// below and closes the screen.
				el = doc.getElementsByAttributeValue("name", "title").first();
				((EditText)findViewById(R.id.editText_title)).setText(el.attr("value"));
				it = doc.getElementsByAttributeValue("name", "fic_type").iterator();
				while (it.hasNext()) {
					el = it.next();
					if (!el.hasAttr("checked")) continue;
					// Any checked value other than author_fic is taken as a translation. Its
					// author and link are filled in and the translation block is shown.
					if (el.attr("value").equals("author_fic")) {
						((RadioButton)findViewById(R.id.radioButton_author_fic)).setChecked(true);
					}else {
						((RadioButton)findViewById(R.id.radioButton_translation)).setChecked(true);
						el = doc.getElementsByAttributeValue("name", "real_author").first();
						((EditText)findViewById(R.id.editText_real_author)).setText(el.attr("value"));
						el = doc.getElementsByAttributeValue("name", "original_link").first();
						((EditText)findViewById(R.id.editText_original_link)).setText(el.attr("value"));
						findViewById(R.id.block_transl).setVisibility(View.VISIBLE);
					}
					break;
				}
			}catch(Exception e){
				// Parse errors close the screen, the same as a failed load.
				pd.dismiss();
				Toast.makeText(FicEditActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
				finish();
				return;
			}
			pd.dismiss();
		}
	}
	
	// Maps a warning's list index to the id the site expects.
	static int WarnId(int id) {
		// For example, index 0 gives 10, index 5 gives 15, and index 20 gives 60.
		return id==20?60:id+10;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		// The Up button closes the activity; other items go to the default handling.
		switch (item.getItemId() ) {
			case android.R.id.home: {
				finish();
				result = true;
				break;
			}
			default: result = super.onOptionsItemSelected(item);
		}
		return result;
	}

}
