/*
 * Builds and submits the form for creating a new fic. onCreate wires the widgets, the picker
 * dialogs and a category spinner, and the save button checks the fields and turns them into a flat
 * list of alternating form names and values. Picking any category except position 7 runs
 * FandomListTask, which fills the fandom autocomplete; picking a fandom there runs PersListTask,
 * which fills the character list and sizes the Pers flags. The tasks replace the shared lists
 * Fandoms/Ids and Chars/CharIds on the UI thread, and the save handler reads them and the Genres,
 * Warns and Pers arrays by index. SaveInfoTask posts the list, takes the new fic id from the
 * returned address and offers to open AddPartActivity for it.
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
import android.widget.Spinner;
import android.widget.Toast;

import com.nv95.ficbook.other.BetaSelectDialog;
import com.nv95.ficbook.other.FbAuthor;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the form state shared by the listeners set up in onCreate and by the three AsyncTask inner
 * classes. Those tasks change these fields only in onPreExecute and onPostExecute, which run on
 * the UI thread, so the listeners never see a change in the middle of their work.
 */
public class NewFicActivity extends Activity {
	/**
	 * Fandoms and Ids run in parallel by index, as do Chars and CharIds; each async task clears
	 * both lists of a pair and then replaces them together.
	 */
	ArrayList<String> Fandoms=new ArrayList<String>(), Ids=new ArrayList<String>(), CharIds= new ArrayList<String>(), Chars=new ArrayList<String>();
    /**
     * GenreList and WarnList hold the labels shown in the genre and warning dialogs, and index i
     * in each matches Genres[i] or Warns[i].
     */
    ArrayList<String> GenreList=new ArrayList<String>(), WarnList=new ArrayList<String>();
    /**
     * Genres, Warns and Pers are passed straight to setMultiChoiceItems as its checked state and
     * updated from its callback, so reopening a dialog shows the earlier choices. PersListTask
     * recreates Pers with one flag per entry of Chars.
     */
    boolean[] Pers, NoPers, Genres=new boolean[35], Warns=new boolean[20];
    
    /**
     * Maps the category spinner position to the fandom_group_id value sent and loaded. For
     * example, position 6 gives 9 and position 7 gives 7, and position 7 skips the fandom lookup.
     */
    int[] cat={1,2,3,4,5,6,9,7,10,11};
    /**
     * Index into Fandoms and Ids of the chosen fandom. It is set by text lookup in the
     * autocomplete and reset to -1 whenever a new fandom list arrives.
     */
    int SelFandom=7;
    
    /**
     * Converts a warning dialog index to the value sent as warnings[]. Index i becomes i+10, so 0
     * gives 10 and 19 gives 29; an index of 20 gives 60.
     */
    int WarnId(int x){
    	return x==20 ? 60 : x+10;
    }
    
    /**
     * Authors chosen through BetaSelectDialog. The save handler sends each one's id under both the
     * can_edit and the all field.
     */
    ArrayList<FbAuthor> betas, coauthors;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		betas=new ArrayList<FbAuthor>();
		coauthors=new ArrayList<FbAuthor>();
		setContentView(R.layout.activity_newfic);
		// getActionBar exists only from API 11, and any exception from it is swallowed so that
		// onCreate carries on without the up arrow.
		if (Build.VERSION.SDK_INT >= 11) {
            try{
                if(getActionBar()!=null){
                    getActionBar().setDisplayHomeAsUpEnabled(true);
                }}catch(Exception e){}}
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			NewFicActivity.this.finish();		
			}
		});
        // Both radio buttons share this listener. It reads the translation button's state rather
        // than isChecked, so whichever button fires, the translation block shows exactly when
        // translation is selected.
        RadioButton.OnCheckedChangeListener cl=new android.widget.CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				findViewById(R.id.block_transl).setVisibility(((RadioButton)findViewById(R.id.radioButton_translation)).isChecked() ? View.VISIBLE: View.GONE);
				
			}
		};
		((RadioButton)findViewById(R.id.radioButton_translation)).setOnCheckedChangeListener(cl);
		((RadioButton)findViewById(R.id.radioButton_author_fic)).setOnCheckedChangeListener(cl);
		findViewById(R.id.button_coauthors).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// After the dialog, the callback relabels the button from the current coauthors.
				// Nicknames are joined with ", " and the trailing separator is cut, so "a, b, "
				// becomes "a, b"; an empty list restores the str_select label.
				new BetaSelectDialog(coauthors,NewFicActivity.this,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button b=(Button)findViewById(R.id.button_coauthors);
						if (coauthors.size()==0) b.setText(R.string.str_select);
						else{
							String s="";
							for (FbAuthor ba: coauthors){
								s+=ba.nickname+", ";
							}
							b.setText(s.substring(0,s.length()-2));
						}
						
					}
				},"Соавторы").show();
				
			}
		});
		findViewById(R.id.button_betas).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Works like the coauthor button, but uses the betas list and relabels
				// button_betas.
				new BetaSelectDialog(betas,NewFicActivity.this,new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Button b=(Button)findViewById(R.id.button_betas);
						if (betas.size()==0) b.setText(R.string.str_select);
						else{
							String s="";
							for (FbAuthor ba: betas){
								s+=ba.nickname+", ";
							}
							b.setText(s.substring(0,s.length()-2));
						}
						
					}
				},"Беты (редакторы)").show();
				
			}
		});
		findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Entries alternate name, value, name, value. Each early return aborts the save
				// before any request, showing a toast with the name of the empty field.
				ArrayList<String> lst=new ArrayList<String>();
				lst.add("title");
				String s=((EditText)findViewById(R.id.editText_title)).getText().toString();
				if (s.length()==0){
					Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Название",Toast.LENGTH_SHORT).show();
					return;
				}
				lst.add(s);
				lst.add("fic_type");
				// A translation needs both the real author and the original link. An author fic
				// sends both fields as empty strings.
				if (((RadioButton)findViewById(R.id.radioButton_translation)).isChecked()){
					lst.add("translation");
					lst.add("real_author");
					s=((EditText)findViewById(R.id.editText_real_author)).getText().toString();
					if (s.length()==0){
						Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Автор",Toast.LENGTH_SHORT).show();
						return;
					}
					lst.add(s);
					lst.add("original_link");
					s=((EditText)findViewById(R.id.editText_original_link)).getText().toString();
					if (s.length()==0){
						Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Ссылка на оригинальный текст",Toast.LENGTH_SHORT).show();
						return;
					}
					lst.add(s);
				}
				else{
					lst.add("author_fic");
					lst.add("real_author");
					lst.add("");
					lst.add("original_link");
					lst.add("");
				}
				// An empty value is sent under each array field before the ids, so the field is
				// present even with no coauthors.
				lst.add("coauthor_ids_can_edit[]");
				lst.add("");
				lst.add("coauthor_ids_all[]");
				lst.add("");
				for (FbAuthor a: coauthors){
					lst.add("coauthor_ids_can_edit[]");
					lst.add(a.id);
					lst.add("coauthor_ids_all[]");
					lst.add(a.id);
				}
				lst.add("beta_ids_can_edit[]");
				lst.add("");
				lst.add("beta_ids_all[]");
				lst.add("");
				for (FbAuthor a: betas){
					lst.add("beta_ids_can_edit[]");
					lst.add(a.id);
					lst.add("beta_ids_all[]");
					lst.add(a.id);
				}
				int n=((Spinner)findViewById(R.id.spinner_category)).getSelectedItemPosition();
				lst.add("fandom_group_id[]");
				lst.add(""+cat[n]);
				lst.add("fandom_id[]");
				// At position 7 no fandom list is loaded and fandom_id[] is sent as "1". Other
				// positions need SelFandom to be a valid index into Ids, which holds only after a
				// fandom has been picked from the dropdown since the last list load.
				if (n!=7){
					// no fandom picked from the loaded list yet
					if (SelFandom<0 || SelFandom>=Ids.size()){
						Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Фандом",Toast.LENGTH_SHORT).show();
						return;
					}
					lst.add(Ids.get(SelFandom));
				}
				else lst.add("1");
				// Builds a comma-separated list of the checked character ids. For example, flags
				// {true,false,true} over ids {5,8,9} give "5,9" after the trailing comma is cut,
				// and no checks give an empty value.
				s="";
				for (int i=0;i<Chars.size();i++){
					if (Pers[i]) s+=CharIds.get(i)+",";
				}
				lst.add("char_ids");
				if (s.length()!=0) lst.add(s.substring(0, s.length()-1));
				else lst.add("");
				s=((EditText)findViewById(R.id.editText_paring)).getText().toString();
				lst.add("paring");
				lst.add(s);
				// Sends the first checked size button in the order shown; if none is checked, the
				// save stops. The rating below follows the same rule.
				lst.add("size_crazy");
				if (((RadioButton)findViewById(R.id.checkBox_size_drabble)).isChecked()) lst.add("drabble");
				else if (((RadioButton)findViewById(R.id.checkBox_size_mini)).isChecked()) lst.add("mini");
				else if (((RadioButton)findViewById(R.id.checkBox_size_midi)).isChecked()) lst.add("midi");
				else if (((RadioButton)findViewById(R.id.checkBox_size_maxi)).isChecked()) lst.add("maxi");
				else {
					Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Размер",Toast.LENGTH_SHORT).show();
					return;
				}
				lst.add("rating_crazy");
				if (((RadioButton)findViewById(R.id.checkBox_rating_g)).isChecked()) lst.add("g");
				else if (((RadioButton)findViewById(R.id.checkBox_rating_pg13)).isChecked()) lst.add("pg13");
				else if (((RadioButton)findViewById(R.id.checkBox_rating_r)).isChecked()) lst.add("r");
				else if (((RadioButton)findViewById(R.id.checkBox_rating_nc17)).isChecked()) lst.add("nc17");
				else if (((RadioButton)findViewById(R.id.checkBox_rating_nc21)).isChecked()) lst.add("nc21");
				else {
					Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Рейтинг",Toast.LENGTH_SHORT).show();
					return;
				}
				s="";
				// GenreList dropped the first entry of genres in onCreate, so dialog index i is
				// read from entry i+1 of genres_u. For example, index 0 sends gnr[1].
				String[] gnr=getResources().getStringArray(R.array.genres_u);
				for(int i=0;i<GenreList.size();i++){
					if (Genres[i]){
						s+=gnr[i+1]+",";
						lst.add("genres[]");
						lst.add(gnr[i+1]);
					}
				}
				// s is built only to test that at least one genre is checked; the values
				// themselves went into lst one by one above.
				if (s.length()==0){
					Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Жанр",Toast.LENGTH_SHORT).show();
					return;
				}
				// Warnings are optional. Each checked index is sent through WarnId.
				for(int i=0;i<WarnList.size();i++){				
					if (Warns[i]){
						lst.add("warnings[]");
						lst.add(""+WarnId(i));
					}
				}
				lst.add("description");
				s=((EditText)findViewById(R.id.editText_description)).getText().toString();
				if (s.length()==0){
					Toast.makeText(NewFicActivity.this, getString(R.string.str_fieldisempty)+"Описание",Toast.LENGTH_SHORT).show();
					return;
				}
				lst.add(s);
				lst.add("author_comment");
				s=((EditText)findViewById(R.id.editText_author_comment)).getText().toString();
				lst.add(s);
				lst.add("dedication");
				s=((EditText)findViewById(R.id.editText_dedication)).getText().toString();
				lst.add(s);
				lst.add("publication");
				s=((EditText)findViewById(R.id.editText_publication)).getText().toString();
				lst.add(s);
				lst.add("public_beta");
				if (((CheckBox)findViewById(R.id.checkBox_public_beta)).isChecked()) lst.add("1");
				else lst.add("0");
				lst.add("enable_marks");
				if (((CheckBox)findViewById(R.id.checkBox_enable_marks)).isChecked()) lst.add("1");
				else lst.add("0");
				lst.add("enable_comments");
				if (((CheckBox)findViewById(R.id.checkBox_enable_comments)).isChecked()) lst.add("1");
				else lst.add("0");
				// The agree flag and the do_add_fic submit pair are always sent with fixed values.
				lst.add("agree");
				lst.add("1");
				lst.add("do_add_fic");
				lst.add("submit");
				// The list becomes the fields varargs of SaveInfoTask.doInBackground, which posts
				// them in this order.
				new SaveInfoTask().execute(lst.toArray(new String[lst.size()]));
			}
		});
        Spinner sp=(Spinner)findViewById(R.id.spinner_category);
        ArrayAdapter<String> a=new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item,getResources().getStringArray(R.array.cats));
        sp.setAdapter(a);
        // Starts at position 7, the category that needs no fandom list.
        sp.setSelection(7);
        sp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Every selection hides the character block and the fandom box. For any position
				// except 7 they stay hidden until FandomListTask shows them, and that task is
				// started with the group id from cat.
				findViewById(R.id.block_pers).setVisibility(View.GONE);
				findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.GONE);
				if (position!=7){
					new FandomListTask().execute(cat[position]);
				}
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
        AutoCompleteTextView tv=(AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
        tv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String f=((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom)).getText().toString();
				// position counts rows of the filtered dropdown, not of Fandoms, so the fandom is
				// looked up by its text instead.
				SelFandom=Fandoms.indexOf(f);
				// Hides the soft keyboard, then loads the characters for the chosen fandom's id.
				NewFicActivity.this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				new PersListTask().execute(Ids.get(SelFandom));
			}
		});
		findViewById(R.id.button_pers).setOnClickListener(new View.OnClickListener() {
							
			@Override
			public void onClick(View v) {
				// The OK button relabels button_pers with the checked names, trimmed the same way
				// as the author buttons. The neutral button clears every flag in Pers and restores
				// the label.
				new AlertDialog.Builder(NewFicActivity.this).setMultiChoiceItems(Chars.toArray(new String[Chars.size()]), Pers, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Pers[which]=isChecked;					
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String s="";
						for (int i=0;i<Chars.size();i++){
							if (Pers[i]) s+=Chars.get(i)+", ";
						}
						if (s.length()==0) ((Button)findViewById(R.id.button_pers)).setText(R.string.str_select);
						else ((Button)findViewById(R.id.button_pers)).setText(s.substring(0, s.length()-2));
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<Chars.size();i++) Pers[i]=false;
						((Button)findViewById(R.id.button_pers)).setText(R.string.str_select);
					}
				}).setTitle("Основные персонажи:").create().show();
			}
		});
		// The first entry of genres is removed so that GenreList matches the Genres indexes, with
		// the i+1 offset used when saving.
		Collections.addAll(GenreList, getResources().getStringArray(R.array.genres));
		GenreList.remove(0);
        findViewById(R.id.button_genres).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(NewFicActivity.this).setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), Genres, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Genres[which]=isChecked;					
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String s="";
						for (int i=0;i<GenreList.size();i++){
							if (Genres[i]) s+=GenreList.get(i)+", ";
						}
						if (s.length()==0) ((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
						else ((Button)findViewById(R.id.button_genres)).setText(s.substring(0, s.length()-2));
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<GenreList.size();i++) Genres[i]=false;
						((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
					}
				}).setTitle("Жанры:").create().show();
			}
		});
        // WarnList takes every entry of warns, so dialog index i lines up with Warns[i] and
        // WarnId(i).
        Collections.addAll(WarnList, getResources().getStringArray(R.array.warns));        
        findViewById(R.id.button_warns).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new AlertDialog.Builder(NewFicActivity.this).setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), Warns, new DialogInterface.OnMultiChoiceClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						Warns[which]=isChecked;					
					}
				}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						String s="";
						for (int i=0;i<WarnList.size();i++){
							if (Warns[i]) s+=WarnList.get(i)+", ";
						}
						if (s.length()==0) ((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
						else ((Button)findViewById(R.id.button_warns)).setText(s.substring(0, s.length()-2));
					}
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						for (int i=0;i<WarnList.size();i++) Warns[i]=false;
						((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
					}
				}).setTitle("Предупреждения:").create().show();
			}
		});
	}

	/**
	 * Posts the fandom id as fandom_list. It then reads the response object's chars array, takes
	 * the children array of its first element and collects the text and id of each child into
	 * parallel lists.
	 */
	class PersListTask  extends AsyncTask<String, Void, String>{
		ArrayList<String> lst=new ArrayList<String>(), ids=new ArrayList<String>(); int status=0;
		@Override
		protected String doInBackground(String... fandomIds) {
			try {
				FbSession s=new FbSession(getApplicationContext());
				JSONArray js;
				String[] p={"fandom_list", fandomIds[0]};
				JSONObject j=new JSONObject(s.postAjax("https://mobile.ficbook.net/ajax/fandoms/characters",p));
				js=new JSONArray(j.get("chars").toString());
						JSONArray js2;
								js2=new JSONArray(new JSONObject(js.get(0).toString()).get("children").toString());
										lst=new ArrayList<String>();
										JSONObject jo;
						 				for (int i=0;i<js2.length();i++){
						 					jo=js2.getJSONObject(i);
						 					lst.add(jo.get("text").toString());
						 					ids.add(jo.get("id").toString());
						 				}
						 				status=4;
											
		 } catch (JSONException e) {
			e.printStackTrace();
		
						}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			// The task's own lists, filled on the worker thread, are shown from here on, with Pers
			// sized to them below.
			Chars=lst; CharIds=ids;
			// The loading block is hidden in every case. The character block appears only when at
			// least one character arrived.
			findViewById(R.id.block_load).setVisibility(View.GONE);
			if (Chars.size()!=0) findViewById(R.id.block_pers).setVisibility(View.VISIBLE);
			Pers=new boolean[Chars.size()];
			NoPers=new boolean[Chars.size()];
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Hides the character block and clears the shared lists, so while the load runs the
			// dialog and the save handler see no characters.
			findViewById(R.id.block_pers).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			Chars.clear(); CharIds.clear(); 
		}
	
		
	}
	/**
	 * Posts the group id and reads a JSON array of objects, each giving a main_title for the
	 * dropdown and an id at the same index.
	 */
	class FandomListTask  extends AsyncTask<Integer, Void, String>{
		ArrayList<String> lst=new ArrayList<String>(), ids=new ArrayList<String>(); int status=0;
		@Override
		protected String doInBackground(Integer... groupIds) {
			try {
				FbSession s=new FbSession(getApplicationContext());
				JSONArray js;
				String[] p={"group_id", groupIds[0].toString()};
				js=new JSONArray(s.postAjax("https://mobile.ficbook.net/ajax/fandom_list",p));
						lst=new ArrayList<String>();
						JSONObject jo;
		 				for (int i=0;i<js.length();i++){
		 					jo=js.getJSONObject(i);
		 					lst.add(jo.get("main_title").toString());
		 					ids.add(jo.get("id").toString());
		 				}
		 				status=4;
											
		 } catch (JSONException e) {
			e.printStackTrace();
		
						}
			return "";
		}
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);	
			// The task's own lists, filled on the worker thread, are shown from here on.
			Fandoms=lst; Ids=ids;
			findViewById(R.id.block_load).setVisibility(View.GONE);
			// The box is shown only when at least one fandom arrived. Setting SelFandom to -1
			// below makes the save handler refuse until a fandom is picked from this new list.
			if (Fandoms.size()!=0) findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.VISIBLE);
			((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom)).setAdapter(new ArrayAdapter<String>(NewFicActivity.this,android.R.layout.simple_list_item_1,Fandoms));
			SelFandom=-1;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.autoCompleteTextView_fandom).setVisibility(View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			// Clears the shared lists before the load, so the fandom state never mixes entries
			// from two category groups.
			Fandoms.clear(); Ids.clear();
		}
	
		
	}
	/**
	 * The progress dialog cannot be cancelled, so the form stays blocked until the post finishes.
	 * ficId carries the extracted id from doInBackground to the success dialog.
	 */
	class SaveInfoTask  extends AsyncTask<String, Void, Boolean>{
		ProgressDialog pd; String ficId;
		@Override
		protected Boolean doInBackground(String... fields) {
			Boolean f = false;
			try {
				FbSession s=new FbSession(getApplicationContext());
				// The post counts as a success only when the returned address contains "addpart".
				// The id is then the second-to-last path segment: "x/123/addpart" becomes "x/123"
				// and then "123".
				ficId=s.postForm("https://mobile.ficbook.net/home/addfic",fields).toString();
				if (!ficId.contains("addpart")) f=false;
				else{
					// the redirect URL holds the new fic id as the second-to-last path segment
					ficId=ficId.substring(0,ficId.lastIndexOf("/"));
					ficId=ficId.substring(ficId.lastIndexOf("/")+1);
					f=true;
				}
		 } catch (Exception e) {
			e.printStackTrace();
			f=false;
		
						}
			return f;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);	
			pd.dismiss(); 
			// On success the dialog is titled with the fic's title and both buttons finish this
			// activity. The positive button first opens AddPartActivity with the new id under the
			// "fid" extra.
			if (result) new AlertDialog.Builder(NewFicActivity.this)
			.setPositiveButton("Добавить часть", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					startActivity(new Intent(NewFicActivity.this,AddPartActivity.class).putExtra("fid", ficId));
					dialog.dismiss();
					NewFicActivity.this.finish();
				}
			}).setNegativeButton("Не сейчас", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					NewFicActivity.this.finish();
				}
			}).setTitle(((EditText)findViewById(R.id.editText_title)).getText().toString()).setMessage("Фанфик успешно создан!").setIcon(android.R.drawable.ic_dialog_info).create().show();
			else Toast.makeText(NewFicActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			pd = new ProgressDialog(NewFicActivity.this);
			pd.setCancelable(false); 
			pd.setMessage("Обработка...");
			pd.show();			

		}
	
		
	}   
	/**
	 * The up arrow closes the activity the same way as the cancel button.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	finish();
	            return true;

	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
