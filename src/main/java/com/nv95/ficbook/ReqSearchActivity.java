/*
 * Builds a search form for requests and turns it into a query URL, which is passed to
 * ReqListActivity as the "furl" extra. Choosing an entry on the category spinner starts
 * FandomListTask, which fetches that category's fandoms and swaps them into the parallel
 * Fandoms/Ids lists behind the fandom autocomplete; picking a suggestion stores its index in
 * SelFandom. Genre and warning choices live in boolean arrays edited through multi-choice dialogs,
 * and each array index matches a position in GenreList or WarnList. The find button reads all of
 * these at click time, and the reset menu item puts them back to their defaults.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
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

public class ReqSearchActivity extends Activity {

    /**
     * Titles and ids of the loaded fandoms, kept as parallel lists, so position k in both
     * describes the same fandom. FandomListTask replaces both references when it finishes.
     */
    ArrayList<String> Fandoms = new ArrayList<String>();
    ArrayList<String> Ids = new ArrayList<String>();
    ArrayList<String> GenreList = new ArrayList<String>();
    ArrayList<String> WarnList = new ArrayList<String>();
    /**
     * Include and exclude flags, indexed by position in GenreList; the warning pairs below use
     * WarnList positions. Those lists must therefore hold no more than 35 and 20 entries.
     */
    boolean Genres[] = new boolean[35];
    boolean NoGenres[] = new boolean[35];
    boolean Warns[] = new boolean[20];
    boolean NoWarns[] = new boolean[20];
    /**
     * Maps category spinner position p (p >= 1) to the group id cat[p-1]; position 0 is the
     * no-category choice. For example, position 7 gives cat[6] = 9 and position 8 gives cat[7] =
     * 7.
     */
    final int cat[] = new int[]{1,2,3,4,5,6,9,7,10,11};
    /**
     * Index into both Fandoms and Ids of the chosen fandom, or -1 when none is chosen.
     */
    int SelFandom = -1;
    
    /**
     * Converts a WarnList position to the warning id sent in the query: position 3 gives 13, and
     * only 20 maps to 60 instead of 30.
     */
    int WarnId(int id) {
        return (id == 20) ? 60 : (id + 10);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reqsearch);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Spinner status = (Spinner)findViewById(R.id.spinner_status);
        status.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.status_req)));
        Spinner sort = (Spinner)findViewById(R.id.spinner_sort);
        sort.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.sort_req)));
        Spinner cats = (Spinner)findViewById(R.id.spinner_category);
        cats.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.cats_e)));
        cats.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // The fandom block is hidden on every selection. For a real category,
                    // FandomListTask shows it again once a non-empty list arrives, while position
                    // 0 leaves it hidden and starts no load.
                    findViewById(R.id.block_fandom).setVisibility(View.GONE);
                    if (position > 0) new FandomListTask().execute(""+cat[position-1]);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {}
        });
        AutoCompleteTextView fandom = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
        fandom.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> av, View v, int pos, long id) {
                    // The index is found from the field's text rather than from pos, because pos
                    // counts rows of the filtered suggestion list, not of Fandoms. With duplicate
                    // titles indexOf gives the first one, and text not in the list gives -1.
                    SelFandom = Fandoms.indexOf(((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom)).getText().toString());
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }        
        });
        Collections.addAll(GenreList, getResources().getStringArray(R.array.genres));
        // The first entry of the genres array is dropped, so GenreList position i matches entry
        // i+1 of genres_u when the URL is built.
        GenreList.remove(0);
        findViewById(R.id.button_genres).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View p1) {
                (new AlertDialog.Builder(ReqSearchActivity.this)).setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), Genres, new DialogInterface.OnMultiChoiceClickListener(){
                        @Override
                        public void onClick(DialogInterface d, int which, boolean isChecked) {
                            // Each tick is written to Genres at once, so closing the dialog
                            // without OK still keeps the changes, though the button label is only
                            // refreshed by OK or a reset.
                            Genres[which] = isChecked;
                        }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        // Joins the checked names with ", " and cuts the trailing separator: with
                        // A and B checked, c is "A, B, " and the label becomes "A, B". With
                        // nothing checked the label goes back to the default text.
                        String c = "";
						for (int j = 0; j < GenreList.size(); j++) {
							if (Genres[j]) c += GenreList.get(j) + ", ";
						}
						if (c.length()==0) ((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
							else ((Button)findViewById(R.id.button_genres)).setText(c.substring(0,c.length()-2));
                    }
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int w) {
						// Clears only the first GenreList.size() flags, which are the only ones
						// the dialog and the query read.
						for (int j = 0; j < GenreList.size(); j++) Genres[j] = false;
						((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);

					}
				}).setTitle(R.string.es_genres).create().show();
            }
        });
        findViewById(R.id.button_nogenres).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View p1) {
                (new AlertDialog.Builder(ReqSearchActivity.this)).setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), NoGenres, new DialogInterface.OnMultiChoiceClickListener(){
                        @Override
                        public void onClick(DialogInterface d, int which, boolean isChecked) {
                            // Same scheme as the genre dialog, but these flags mark genres to
                            // exclude.
                            NoGenres[which] = isChecked;
                        }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        String c = "";
						for (int j = 0; j < GenreList.size(); j++) {
							if (NoGenres[j]) c += GenreList.get(j) + ", ";
						}
						if (c.length()==0) ((Button)findViewById(R.id.button_nogenres)).setText(R.string.str_select);
							else ((Button)findViewById(R.id.button_nogenres)).setText(c.substring(0,c.length()-2));
                    }
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int w) {
						for (int j = 0; j < GenreList.size(); j++) NoGenres[j] = false;
						((Button)findViewById(R.id.button_nogenres)).setText(R.string.str_select);

					}
				}).setTitle(R.string.es_nogenres).create().show();
            }
        });
        // Unlike the genres, WarnList keeps every entry of its array, so its positions go through
        // WarnId instead of an offset.
        Collections.addAll(WarnList, getResources().getStringArray(R.array.warns));
        findViewById(R.id.button_warns).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View p1) {
                (new AlertDialog.Builder(ReqSearchActivity.this)).setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), Warns, new DialogInterface.OnMultiChoiceClickListener(){
                        @Override
                        public void onClick(DialogInterface d, int which, boolean isChecked) {
                            Warns[which] = isChecked;
                        }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        String c = "";
						for (int j = 0; j < WarnList.size(); j++) {
							if (Warns[j]) c += WarnList.get(j) + ", ";
						}
						if (c.length()==0) ((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
							else ((Button)findViewById(R.id.button_warns)).setText(c.substring(0,c.length()-2));
                    }
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int w) {
						for (int j = 0; j < WarnList.size(); j++) Warns[j] = false;
						((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);

					}
				}).setTitle(R.string.es_warns).create().show();
            }
        });
        findViewById(R.id.button_nowarns).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View p1) {
                (new AlertDialog.Builder(ReqSearchActivity.this)).setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), NoWarns, new DialogInterface.OnMultiChoiceClickListener(){
                        @Override
                        public void onClick(DialogInterface d, int which, boolean isChecked) {
                            NoWarns[which] = isChecked;
                        }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        d.dismiss();
                        String c = "";
						for (int j = 0; j < WarnList.size(); j++) {
							if (NoWarns[j]) c += WarnList.get(j) + ", ";
						}
						if (c.length()==0) ((Button)findViewById(R.id.button_nowarns)).setText("Выбрать");
							else ((Button)findViewById(R.id.button_nowarns)).setText(c.substring(0,c.length()-2));
                    }
				}).setNeutralButton("Сброс", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface d, int w) {
						for (int j = 0; j < WarnList.size(); j++) NoWarns[j] = false;
						((Button)findViewById(R.id.button_nowarns)).setText(R.string.str_select);
					}
				}).setTitle(R.string.es_nowarns).create().show();
            }
        });
        findViewById(R.id.button_find).setOnClickListener(new Button.OnClickListener(){
            @Override
            public void onClick(View p1) {
                AutoCompleteTextView fandom = (AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom);
                // An emptied fandom field drops any earlier pick, so the query then covers the
                // whole category.
                if (fandom.getText().length() == 0) SelFandom = -1;
                String q = "https://mobile.ficbook.net/requests?status=";
                int sel = ((Spinner) findViewById(R.id.spinner_status)).getSelectedItemPosition();
                // Status positions 0, 1 and 2 become 0, 1 and -1; any other position appends
                // nothing after status=.
                switch(sel) {
                    case 0:
                        q+="0";
                        break;
                    case 1:
                        q+="1";
                        break;
                    case 2:
                        q+="-1";
                        break;
                }
                q+="&fandom_group=";
                sel = ((Spinner)findViewById(R.id.spinner_category)).getSelectedItemPosition(); 
                // With no category, both fandom_group and fandom_id are left empty. Otherwise the
                // group id comes from cat, and the fandom id is added only when a suggestion was
                // picked; position 1 with no pick yields fandom_group=1&fandom_id%5B%5D= where
                // %5B%5D is the URL-encoded [].
                if (sel == 0) q+="&fandom_id%5B%5D=";
                    else {
                        q+=""+cat[sel-1];
                        q+="&fandom_id%5B%5D=";    
                        if (SelFandom != -1) q+=Ids.get(SelFandom);
                    }
                // urid[i+1] undoes the offset created by removing the first genre, so GenreList
                // position 0 sends genres_u entry 1.
                String[] urid = getResources().getStringArray(R.array.genres_u);
                for (int i=0;i < GenreList.size(); i++) {
                    if (Genres[i]) q+="&genres%5B%5D="+urid[i+1];
                    if (NoGenres[i]) q+="&genres_ignore%5B%5D="+urid[i+1];
                }
                for (int i = 0; i < WarnList.size(); i++) {
                    // For example, a checked WarnList position 2 adds warnings%5B%5D=12, and the
                    // same position in NoWarns adds warnings_ignore%5B%5D=12.
                    if (Warns[i]) q+="&warnings%5B%5D="+WarnId(i);
                    if (NoWarns[i]) q+="&warnings_ignore%5B%5D="+WarnId(i);
                }
                if (((CheckBox)findViewById(R.id.checkBox_rating_g)).isChecked()) q+="&rating_crazy%5B%5D=g";
                if (((CheckBox)findViewById(R.id.checkBox_rating_pg13)).isChecked()) q+="&rating_crazy%5B%5D=pg13";
                if (((CheckBox)findViewById(R.id.checkBox_rating_r)).isChecked()) q+="&rating_crazy%5B%5D=r";
                if (((CheckBox)findViewById(R.id.checkBox_rating_nc17)).isChecked()) q+="&rating_crazy%5B%5D=nc17";
                if (((CheckBox)findViewById(R.id.checkBox_rating_nc21)).isChecked()) q+="&rating_crazy%5B%5D=nc21";
                // Sort is sent as the raw spinner position, so reordering sort_req changes the
                // value sent.
                q+="&sort="+((Spinner)findViewById(R.id.spinner_sort)).getSelectedItemPosition();
                q+="&find=Найти%21";
                // The finished URL travels as the "furl" extra, with a fixed title in "ttl".
                Intent i = new Intent(ReqSearchActivity.this, ReqListActivity.class);
                i.putExtra("furl", q);
                i.putExtra("ttl", "Результаты поиска");
                startActivity(i);
               }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.esearch, menu);
        return super.onCreateOptionsMenu(menu);    
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true, and any other item falls through to the superclass.
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            // Resets the form to its defaults: the first position in every spinner, no genres or
            // warnings, and every rating checked. Setting the category spinner to 0 also hides the
            // fandom block through its listener when the selection changes. The fandom text and
            // SelFandom are left as they are, but the find button ignores SelFandom while category
            // 0 is chosen.
            case R.id.action_reset:
                ((Spinner)findViewById(R.id.spinner_category)).setSelection(0);
                ((Spinner)findViewById(R.id.spinner_sort)).setSelection(0);
                ((Spinner)findViewById(R.id.spinner_status)).setSelection(0);
                int j;
                for (j = 0; j < GenreList.size(); j++) Genres[j] = false;
                ((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
                for (j = 0; j < GenreList.size(); j++) NoGenres[j] = false;
                ((Button)findViewById(R.id.button_nogenres)).setText(R.string.str_select);
                for (j = 0; j < WarnList.size(); j++) Warns[j] = false;
                ((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
                for (j = 0; j < WarnList.size(); j++) NoWarns[j] = false;
                ((Button)findViewById(R.id.button_nowarns)).setText(R.string.str_select);
                ((CheckBox)findViewById(R.id.checkBox_rating_r)).setChecked(true);
                ((CheckBox)findViewById(R.id.checkBox_rating_g)).setChecked(true);
                ((CheckBox)findViewById(R.id.checkBox_rating_nc21)).setChecked(true);
                ((CheckBox)findViewById(R.id.checkBox_rating_nc17)).setChecked(true);
                ((CheckBox)findViewById(R.id.checkBox_rating_pg13)).setChecked(true);
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }
    
    /**
     * Loads the fandom list of one category group, given the group id from cat as its single
     * parameter. Results are gathered in the task's own lists and handed to the activity on the UI
     * thread.
     */
    class FandomListTask extends AsyncTask<String,Void,String> {

        ArrayList<String> fandomList = new ArrayList<String>(), idList = new ArrayList<String>();
        int loadState = 0;

        @Override
        protected String doInBackground(String[] p1) {
            try {
                 String[] data = new String[] {"group_id",p1[0]};
                 // The group id is sent as the group_id field, and the reply is parsed as a JSON
                 // array of objects that each carry main_title and id.
                 JSONArray jsonArray = new JSONArray((new FbSession(getApplicationContext())).postAjax("https://mobile.ficbook.net/ajax/fandom_list",data));
                 fandomList = new ArrayList<String>();
                 for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject fandom = jsonArray.getJSONObject(i);
                    // Titles and ids are added in pairs, so the same index refers to the same
                    // fandom in both lists. They go to the task's own lists, shown in onPostExecute.
                    fandomList.add(fandom.get("main_title").toString());
                    idList.add(fandom.get("id").toString());     
                 }
                loadState = 4;
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The activity lists are replaced by the task's lists rather than copied into them.
            Fandoms = fandomList;
            Ids = idList;
            findViewById(R.id.block_load).setVisibility(View.GONE);
            // An empty result keeps the fandom block hidden, so a category with no fandoms shows
            // no fandom field.
            if (Fandoms.size() != 0) findViewById(R.id.block_fandom).setVisibility(View.VISIBLE);
            ((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom)).setAdapter(new ArrayAdapter<String>(ReqSearchActivity.this,android.R.layout.simple_list_item_1,Fandoms));
            // SelFandom is reset because any earlier index pointed into the lists that were just
            // replaced.
            SelFandom = -1;
        }  
 
        /**
         * Runs on the UI thread before the background fetch: it hides the fandom block and shows
         * the loading block until onPostExecute swaps them back.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute(); 
            findViewById(R.id.block_fandom).setVisibility(View.GONE);
            findViewById(R.id.block_load).setVisibility(View.VISIBLE);
            // Both lists are cleared together before loading so that their indexes stay aligned, and
            // so is the pick that pointed into them.
            Fandoms.clear();
            Ids.clear();
            SelFandom = -1;
        }
    }
}
