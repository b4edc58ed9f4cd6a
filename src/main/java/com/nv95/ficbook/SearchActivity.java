/*
 * Builds an extended search form for works filtered by category, fandom, characters, genres,
 * warnings, size, rating, status, translation and sort order, and turns that state into one query
 * URL for FanficsActivity. Picking a category starts FandomListTask, whose result feeds the fandom
 * autocomplete, and picking a fandom starts PersListTask, which fills the character lists. Several
 * structures share indexes: Fandoms with Ids, Chars with CharIds, Pers and NoPers, GenreList with
 * Genres, NoGenres and genres_u shifted by one, and WarnList with Warns and NoWarns. Multi-choice
 * dialogs edit the flag arrays in place, and the find button reads them all when it builds the
 * URL.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchActivity extends Activity {
	
	/**
	 * Fandoms and Ids are matched by index, so the id of Fandoms.get(i) is Ids.get(i);
	 * FandomListTask replaces both together.
	 */
	ArrayList<String> Fandoms=new ArrayList<>();
	ArrayList<String> Ids=new ArrayList<>();
	/**
	 * CharIds and Chars are matched by index and are filled only by PersListTask.
	 */
	ArrayList<String> CharIds=new ArrayList<>();
	ArrayList<String> Chars=new ArrayList<>();
	ArrayList<String> GenreList=new ArrayList<>();
	ArrayList<String> WarnList=new ArrayList<>();
	/**
	 * Fixed-size flags indexed like GenreList; the dialogs and the URL builder only walk the first
	 * GenreList.size() entries.
	 */
	boolean[] Genres=new boolean[35];
	boolean[] NoGenres=new boolean[35];
	/**
	 * Fixed-size flags indexed like WarnList; only the first WarnList.size() entries are read or
	 * written.
	 */
	boolean[] Warns=new boolean[20];
	boolean[] NoWarns=new boolean[20];
	/**
	 * Stay null until PersListTask.onPostExecute sizes them to Chars, and are rebuilt with all
	 * entries false each time a character list arrives.
	 */
	boolean[] Pers;
	boolean[] NoPers;
	/**
	 * Maps category spinner position p (p > 0) to the group id cat[p-1]; for example, position 7
	 * gives cat[6] = 9 and position 8 gives cat[7] = 7.
	 */
	int[] cat={1,2,3,4,5,6,9,7,10,11};
	/**
	 * Turns a warning index into the id sent in the query: index 0 gives 10, index 9 gives 19, and
	 * index 20 gives 60 rather than 30.
	 */
	int WarnId(int x){
		return x==20?60:x+10;
	}
	/**
	 * Index into Fandoms and Ids of the chosen fandom, or -1 when none; reset on a category
	 * change, when a new fandom list arrives, and when the find button sees an empty fandom field.
	 */
	int SelFandom=-1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_esearch);
		// getActionBar exists only from API 11, so older devices get no up arrow;
		// onOptionsItemSelected treats home as finish.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB){
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
		//adapters
		Spinner Status=(Spinner) findViewById(R.id.spinner_status);
		// The find handler reads these spinners back by position, so the order of each string
		// array decides which query value a position sends.
		String[] cs=getResources().getStringArray(R.array.status_e);
		Status.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cs));
		Spinner Transl=(Spinner) findViewById(R.id.spinner_transl);
		String[] ct=getResources().getStringArray(R.array.transl_e);
		Transl.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, ct));
		Spinner Sort=(Spinner) findViewById(R.id.spinner_sort);
		String[] cst=getResources().getStringArray(R.array.sort);
		Sort.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cst));
		Spinner Category=(Spinner) findViewById(R.id.spinner_category);
		String[] cats=getResources().getStringArray(R.array.cats_e);
		Category.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, cats));
		Category.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// A new category invalidates the loaded fandoms and characters, so both blocks are
				// hidden until the new list arrives, and the picked fandom and characters are
				// dropped. Position 0 loads nothing.
				findViewById(R.id.block_pers).setVisibility(View.GONE);
				findViewById(R.id.block_fandom).setVisibility(View.GONE);
				SelFandom=-1;
				Chars.clear();
				CharIds.clear();
				if (position>0){
					// Position 0 is the empty choice, hence the shift by one into cat; the id goes
					// to the task as a string form value.
					new FandomListTask().execute(cat[position-1]+"");
				}
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		//fandom
		AutoCompleteTextView AutoComplete_fandom=(AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
		AutoComplete_fandom.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				AutoCompleteTextView 
				AutoComplete_fandom=(AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
				// The fandom is found by the exact text now in the field, and its position in
				// Fandoms gives the matching id in Ids, which PersListTask sends to the server.
				SelFandom=Fandoms.indexOf(AutoComplete_fandom.getText().toString());
				// Hides the soft keyboard once a suggestion is picked.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				new PersListTask().execute(Ids.get(SelFandom));
			}
		});
		findViewById(R.id.button_pers).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog is built on each click from the current Chars and is given Pers
				// itself, so it opens with the earlier checks shown; OK rewrites the button label
				// and the neutral button clears every flag.
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(Chars.toArray(new String[Chars.size()]), Pers, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						// Flags change as soon as a box is ticked, so a dialog closed without OK
						// still keeps the changes; only the label waits for OK.
						Pers[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The label joins the checked names with ", " and then trims the last two
						// characters; for example, checking A and B gives "A, B, ", which becomes
						// "A, B", while nothing checked restores the default label.
						String lst="";
						for (int i=0;i<Chars.size();i++){
							if (Pers[i]){
								lst+=Chars.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_pers)).setText(R.string.str_select);
						}else{
							((Button) findViewById(R.id.button_pers)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Clears only the first Chars.size() flags, which covers all of Pers
						// because it was sized to Chars.
						for (int i=0;i<Chars.size();i++){
							Pers[i] = false;
						}
						((Button) findViewById(R.id.button_pers)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_pers).
				create().show();
			}
		});
		findViewById(R.id.button_nopers).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same dialog over the same Chars, but backed by NoPers, whose checked ids go to
				// the chars_ignore parameter.
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(Chars.toArray(new String[Chars.size()]), NoPers, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						NoPers[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String lst="";
						for (int i=0;i<Chars.size();i++){
							if (NoPers[i]){
								lst+=Chars.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_nopers)).setText(R.string.str_select);
						}else{
							((Button) findViewById(R.id.button_nopers)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<Chars.size();i++){
							NoPers[i] = false;
						}
						((Button) findViewById(R.id.button_nopers)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_nopers).
				create().show();
			}
		});
		//genres
		Collections.addAll(GenreList, getResources().getStringArray(R.array.genres));
		// Drops the first genre entry, so GenreList index i lines up with genres_u[i+1] when the
		// URL is built.
		GenreList.remove(0);
		findViewById(R.id.button_genres).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), Genres, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Genres[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String lst="";
						for (int i=0;i<GenreList.size();i++){
							if (Genres[i]){
								lst+=GenreList.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_genres)).setText(R.string.str_select);
						}else{
							((Button) findViewById(R.id.button_genres)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<GenreList.size();i++){
							Genres[i] = false;
						}
						((Button) findViewById(R.id.button_genres)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_genres).
				create().show();
			}
		});
		findViewById(R.id.button_nogenres).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), NoGenres, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						NoGenres[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String lst="";
						for (int i=0;i<GenreList.size();i++){
							if (NoGenres[i]){
								lst+=GenreList.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_nogenres)).setText(R.string.str_select);
						}else{
							((Button) findViewById(R.id.button_nogenres)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<GenreList.size();i++){
							NoGenres[i] = false;
						}
						((Button) findViewById(R.id.button_nogenres)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_nogenres).
				create().show();
			}
		});
		//warns
		Collections.addAll(WarnList, getResources().getStringArray(R.array.warns));
		// Warns backs the warnings[] parameters, sent through WarnId; the next dialog's NoWarns
		// backs warnings_ignore[].
		findViewById(R.id.button_warns).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), Warns, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Warns[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String lst="";
						for (int i=0;i<WarnList.size();i++){
							if (Warns[i]){
								lst+=WarnList.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_warns)).setText(R.string.str_select);
						}else{
							((Button) findViewById(R.id.button_warns)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<WarnList.size();i++){
							Warns[i] = false;
						}
						((Button) findViewById(R.id.button_warns)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_warns).
				create().show();
			}
		});
		findViewById(R.id.button_nowarns).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(SearchActivity.this)
				.setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), NoWarns, new OnMultiChoiceClickListener() {
					@Override public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						NoWarns[which] = isChecked;
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String lst="";
						for (int i=0;i<WarnList.size();i++){
							if (NoWarns[i]){
								lst+=WarnList.get(i)+", ";
							}
						}
						if (lst.length()==0){
							((Button) findViewById(R.id.button_nowarns)).setText("Выбрать");
						}else{
							((Button) findViewById(R.id.button_nowarns)).setText(lst.substring(0, lst.length()-2));
						}
					}
				}).
				setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<WarnList.size();i++){
							NoWarns[i] = false;
						}
						((Button) findViewById(R.id.button_nowarns)).setText(R.string.str_select);
					}
				}).
				setTitle(R.string.es_nowarns).
				create().show();
			}
		});

		findViewById(R.id.button_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AutoCompleteTextView AutoComplete_fandom=(AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
				// An empty fandom field drops any earlier pick and its characters, so the query is
				// sent without a fandom id or characters.
				if (AutoComplete_fandom.getText().length()==0){
					// Clearing Chars also makes both character loops below add nothing.
					SelFandom=-1;
					findViewById(R.id.block_pers).setVisibility(View.GONE);
					Chars.clear();
					CharIds.clear();
				}
				// "%5B%5D" is the percent-encoded "[]", which marks parameters that may repeat.
				String URL="https://mobile.ficbook.net/find?fandom_group_id%5B%5D=";
				int category=((Spinner) findViewById(R.id.spinner_category)).getSelectedItemPosition();
				// Category 0 sends both the group id and the fandom id empty; any other position
				// sends cat[position-1] as the group.
				if (category==0){
					URL+="&fandom_id%5B%5D=";
				}else{
					URL+=cat[category-1];
					URL+="&fandom_id%5B%5D=";
					// The fandom id is added only when a suggestion was picked; otherwise the
					// fandom parameter stays empty.
					if (SelFandom!=-1){
						URL+=Ids.get(SelFandom);
					}
				}
				if (((CheckBox) findViewById(R.id.checkBox_denyother)).isChecked()) {
					URL += "&deny_other=1";
				}
				URL+="&chars=";
				// The added flag puts "%2C", an encoded comma, only between ids; for example,
				// checked characters with ids 12 and 40 give "&chars=12%2C40".
				boolean added=false;
				// Pers must be at least Chars.size() long here, which holds because both are set
				// together when the character list arrives.
				for (int i=0;i<Chars.size();i++){
					if (Pers[i]){
						if (added){ URL+="%2C"; }
						URL+=CharIds.get(i);
						added=true;
					}
				}
				URL+="&chars_ignore=";
				added=false;
				for (int i=0;i<Chars.size();i++){
					if (NoPers[i]){
						if (added){ URL+="%2C"; }
						URL+=CharIds.get(i);
						added=true;
					}
				}
				// Uses i+1 because GenreList lost the first entry of its array; for example,
				// GenreList index 0 sends genres_u[1].
				String[] lst=getResources().getStringArray(R.array.genres_u);
				for (int i=0;i<GenreList.size();i++){
					if (Genres[i]){
						URL+="&genres%5B%5D="+lst[i+1];
					}
					if (NoGenres[i]){
						URL+="&genres_ignore%5B%5D="+lst[i+1];
					}
				}
				// A warning checked in both lists is sent both as wanted and as ignored; the same
				// holds for genres above.
				for (int i=0;i<WarnList.size();i++){
					if (Warns[i]){
						URL+="&warnings%5B%5D="+WarnId(i);
					}
					if (NoWarns[i]){
						URL+="&warnings_ignore%5B%5D="+WarnId(i);
					}
				}
				// Each checked size box adds one more size_crazy[] value, and unchecked boxes add
				// nothing.
				if (((CheckBox) findViewById(R.id.checkBox_size_drabble)).isChecked()) {
					URL += "&size_crazy%5B%5D=drabble";
				}
				if (((CheckBox) findViewById(R.id.checkBox_size_mini)).isChecked()) {
					URL += "&size_crazy%5B%5D=mini";
				}
				if (((CheckBox) findViewById(R.id.checkBox_size_midi)).isChecked()) {
					URL += "&size_crazy%5B%5D=midi";
				}
				if (((CheckBox) findViewById(R.id.checkBox_size_maxi)).isChecked()) {
					URL += "&size_crazy%5B%5D=maxi";
				}

				// Ratings follow the same pattern, one rating_crazy[] value per checked box.
				if (((CheckBox) findViewById(R.id.checkBox_rating_g)).isChecked()) {
					URL += "&rating_crazy%5B%5D=g";
				}
				if (((CheckBox) findViewById(R.id.checkBox_rating_pg13)).isChecked()) {
					URL += "&rating_crazy%5B%5D=pg13";
				}
				if (((CheckBox) findViewById(R.id.checkBox_rating_r)).isChecked()) {
					URL += "&rating_crazy%5B%5D=r";
				}
				if (((CheckBox) findViewById(R.id.checkBox_rating_nc17)).isChecked()) {
					URL += "&rating_crazy%5B%5D=nc17";
				}
				if (((CheckBox) findViewById(R.id.checkBox_rating_nc21)).isChecked()) {
					URL += "&rating_crazy%5B%5D=nc21";
				}

				int pos=((Spinner) findViewById(R.id.spinner_status)).getSelectedItemPosition();
				// Position 0, or any position past 3, sends an empty status.
				switch (pos) {
					case 1:
						URL += "&status=in_progress";
						break;
					case 2:
						URL += "&status=finished";
						break;
					case 3:
						URL += "&status=frozen";
						break;
					default:
						URL += "&status=";
				}
				int transl=((Spinner) findViewById(R.id.spinner_transl)).getSelectedItemPosition();
				// Position 0, or any position past 2, sends an empty transl value.
				switch (transl){
					case 1:
						URL+="&transl=translate";
						break;
					case 2:
						URL+="&transl=original";
						break;
					default:
						URL+="&transl=";
				}
				URL+="&sort=";
				// sort_u is indexed by the sort spinner position, so it needs an entry for each
				// item of R.array.sort in the same order.
				String[] list=getResources().getStringArray(R.array.sort_u);
				int t=((Spinner) findViewById(R.id.spinner_sort)).getSelectedItemPosition();
				URL+=list[t];
				// "%21" is the percent-encoded "!".
				URL+="&find=Найти%21";
				// The finished URL and display flags travel as extras, and FanficsActivity is
				// started on top of this form, which keeps its state for another search.
				Intent intent=new Intent(SearchActivity.this, FanficsActivity.class);
				intent.putExtra("furl", URL);
				intent.putExtra("eFilter", false);
				intent.putExtra("full_q", true);
				intent.putExtra("ttl", "Результаты поиска");
				startActivity(intent);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds the esearch menu, which holds the reset action.
		getMenuInflater().inflate(R.menu.esearch, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()){
			// The up arrow closes the form and returns to the previous screen.
			case android.R.id.home: finish();
				return true;
			// Resetting the category spinner to 0 leads to the category listener, which hides the
			// fandom and character blocks and clears the character lists when the selection
			// actually changes.
			case R.id.action_reset:
				((Spinner) findViewById(R.id.spinner_category)).setSelection(0);
				((Spinner) findViewById(R.id.spinner_sort)).setSelection(0);
				((Spinner) findViewById(R.id.spinner_status)).setSelection(0);
				((Spinner) findViewById(R.id.spinner_transl)).setSelection(0);
				// Chars only becomes non-empty in PersListTask.onPostExecute, which sizes Pers and
				// NoPers at the same time, so these loops stay in range.
				for (int i=0;i<Chars.size();i++){
					Pers[i] = false;
				}
				((Button) findViewById(R.id.button_pers)).setText(R.string.str_select);
				for (int i=0;i<Chars.size();i++){
					NoPers[i] = false;
				}
				((Button) findViewById(R.id.button_nopers)).setText(R.string.str_select);
				for (int i=0;i<GenreList.size();i++){
					Genres[i] = false;
				}
				((Button) findViewById(R.id.button_genres)).setText(R.string.str_select);
				for (int i=0;i<GenreList.size();i++){
					NoGenres[i] = false;
				}
				((Button) findViewById(R.id.button_nogenres)).setText(R.string.str_select);
				for (int i=0;i<WarnList.size();i++){
					Warns[i] = false;
				}
				((Button) findViewById(R.id.button_warns)).setText(R.string.str_select);
				for (int i=0;i<WarnList.size();i++){
					NoWarns[i] = false;
				}
				((Button) findViewById(R.id.button_nowarns)).setText(R.string.str_select);
				((CheckBox) findViewById(R.id.checkBox_size_drabble)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_size_mini)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_size_midi)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_size_maxi)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_rating_r)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_rating_g)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_rating_nc21)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_rating_nc17)).setChecked(true);
				((CheckBox) findViewById(R.id.checkBox_rating_pg13)).setChecked(true);
				// By this point the four size boxes and five rating boxes are all checked again,
				// while the deny-other box and the fandom text are left as they were.
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Loads the characters of one fandom, given its id as the only argument, and fills Chars and
	 * CharIds on the UI thread.
	 */
	class PersListTask extends AsyncTask<String, Void, String> {
		/**
		 * Set to 4 only when the reply was parsed without a JSONException.
		 */
		int r=0;
		/**
		 * The names and ids read in the background. onPostExecute adds them to Chars and CharIds
		 * together with sizing Pers and NoPers, so Chars never outgrows them.
		 */
		ArrayList<String> lst, ids;
		@Override
		protected String doInBackground(String... args) {
			try{
				// Form fields go as name and value pairs: the field name, then the fandom id.
				String[] arg={"fandom_list",args[0]};
				FbSession S=new FbSession(getApplicationContext());
				String s=S.postAjax("https://mobile.ficbook.net/ajax/fandoms/characters", arg);
				JSONObject json=new JSONObject(s);
				// The reply's "chars" is an array whose first element holds the names under
				// "children"; only that first element is read.
				JSONArray arr=(new JSONArray(json.get("chars").toString()));
				arr=new JSONArray(new JSONObject(arr.get(0).toString()).get("children").toString());
				lst=new ArrayList<String>();
				ids=new ArrayList<String>();
				for (int i=0;i<arr.length();i++){
					JSONObject fnd=arr.getJSONObject(i);
					lst.add(fnd.get("text").toString());
					ids.add(fnd.get("id").toString());
				}
				r=4;
			}catch(JSONException e){
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Hides the loading block whether or not anything was read.
			findViewById(R.id.block_load).setVisibility(View.GONE);
			if (lst!=null){
				Chars.addAll(lst);
				CharIds.addAll(ids);
			}
			// The character block shows only when at least one name arrived.
			if (Chars.size()!=0) findViewById(R.id.block_pers).setVisibility(View.VISIBLE);
			Pers=new boolean[Chars.size()];
			NoPers=new boolean[Chars.size()];
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before the request, so the old characters are gone before the
			// background work starts.
			findViewById(R.id.block_pers).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			Chars.clear();
			CharIds.clear();
		}
	}
	/**
	 * Loads the fandoms of one category, given its group id as the only argument, and swaps them
	 * into Fandoms and Ids on the UI thread.
	 */
	class FandomListTask extends AsyncTask<String, Void, String> {
		int r=0;
		/**
		 * Both lists start empty, so onPostExecute still gets lists when the reply cannot be
		 * parsed.
		 */
		ArrayList<String> lst=new ArrayList<String>(), ids=new ArrayList<String>();
		@Override
		protected String doInBackground(String... args) {
			try{
				String[] arg={"group_id",args[0]};
				FbSession S=new FbSession(getApplicationContext());
				String s=S.postAjax("https://mobile.ficbook.net/ajax/fandom_list", arg);
				JSONArray arr=(new JSONArray(s));
				// Only lst is replaced here; ids keeps the empty list made with the task.
				lst=new ArrayList<String>();
				for (int i=0;i<arr.length();i++){
					JSONObject fnd=arr.getJSONObject(i);
					// The task's own lists, shown in onPostExecute on the UI thread.
					lst.add(fnd.get("main_title").toString());
					ids.add(fnd.get("id").toString());
				}
				r=4;
			}catch(JSONException e){
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// The task's lists become the activity's lists by reference; onPreExecute had already
			// cleared the previous ones.
			Fandoms=lst;
			Ids=ids;
			findViewById(R.id.block_load).setVisibility(View.GONE);
			// The fandom block stays hidden when the category returned no fandoms.
			if (Fandoms.size()!=0) findViewById(R.id.block_fandom).setVisibility(View.VISIBLE);
			((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom))
					.setAdapter(new ArrayAdapter<>(SearchActivity.this, android.R.layout.simple_list_item_1, Fandoms));
			// A fandom picked from the previous list no longer matches these indexes, so the
			// choice is dropped.
			SelFandom=-1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the fandom block and shows loading until onPostExecute runs.
			findViewById(R.id.block_fandom).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			Fandoms.clear();
			Ids.clear();
		}
	}
}
