/*
 * Shows and edits the account's filter preferences on mobile.ficbook.net: liked and disliked
 * genres, and liked and disliked warnings. onCreate fills GenreList and WarnList from resources
 * and wires four multi-choice dialogs that edit four parallel boolean arrays. It then starts
 * LoadPrefTask, which parses the site's preferences page and sets those arrays and the button
 * labels from the checked inputs. The save button, or the OK action bar item, turns the arrays
 * into a flat name/value array and hands it to SavePrefTask, which posts it and closes the screen
 * on success.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class PreferencesActivity extends Activity {

    /**
     * GenreList holds the genre captions minus the first resource entry, and WarnList holds every
     * warning caption. Both are filled in onCreate before LoadPrefTask starts, and their sizes
     * bound every loop over the flag arrays below.
     */
    ArrayList<String> GenreList=new ArrayList<String>(),
            WarnList=new ArrayList<String>();
    /**
     * Checked state by list position, shared by the dialogs (which read and write it),
     * LoadPrefTask (which sets it from the page) and the save button (which reads it). The genre
     * arrays have 35 slots and the warning arrays 20, so the lists loaded from resources must not
     * be longer than that.
     */
    boolean[] Genres=new boolean[35],
            NoGenres=new boolean[35],
            Warns=new boolean[20],
            NoWarns=new boolean[20];
    /**
     * Maps a warning's position in WarnList to the number the site expects. Position i becomes
     * i+10, except 20, which becomes 60; for example, position 3 is sent as 13.
     */
    int WarnId(int x){return x==20?60:x+10;}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preferences);
        // The action bar exists only from API 11; any exception here is swallowed, so the only
        // effect of a failure is that up navigation stays off.
        if (Build.VERSION.SDK_INT >= 11){
            try{if(getActionBar()!=null)
            getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            catch (Exception e){}}
        findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Built as alternating name and value entries, one pair per checked box, with
                // repeated names such as genres_like[] carrying several values.
                ArrayList<String> params=new ArrayList<String>();
                String[ ] genreNames=getResources().getStringArray(R.array.genres_u);
                int i;
                // The value comes from genres_u at i+1 because GenreList dropped the first entry
                // of genres, so GenreList position 0 lines up with resource index 1.
                for(i=0;i<GenreList.size();i++)
                    if(Genres[i]){
                        params.add("genres_like[]");
                        params.add(genreNames[i+1]);
                    }
                // Warnings are sent by number rather than name; with Warns[0] and Warns[4] checked
                // this adds warnings_like[]=10 and warnings_like[]=14.
                for(i=0;i<WarnList.size();i++)
                    if(Warns[i]){
                        params.add("warnings_like[]");
                        params.add(""+WarnId(i));
                    }
                for(i=0;i<GenreList.size();i++)
                    if(NoGenres[i]){
                        params.add("genres_dislike[]");
                        params.add(genreNames[i+1]);
                    }
                for(i=0;i<WarnList.size();i++)
                    if(NoWarns[i]){
                        params.add("warnings_dislike[]");
                        params.add(""+ WarnId(i));
                    }
                // A fixed save_changes=submit pair always ends the list, even when nothing is
                // checked.
                params.add("save_changes");
                params.add("submit");
                new SavePrefTask().execute(params.toArray(new String[params.size()]));
            }
        });
        // Must run before LoadPrefTask is started and before any genre dialog opens, since both
        // index into this list.
        Collections.addAll(GenreList,getResources().getStringArray(R.array.genres));
        // Removing entry 0 shifts every genre down by one, which is why the save loops read
        // genres_u at i+1.
        GenreList.remove(0);
        findViewById(R.id.button_genres).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder=new AlertDialog.Builder(PreferencesActivity.this);
                // The dialog opens with Genres as its checked state and writes each toggle
                // straight back. Leaving without OK therefore keeps the changes but leaves the
                // button label stale until the next OK or reload.
                builder.setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), Genres, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        Genres[i]=b;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // The label joins the checked captions with ", " and cuts the last two
                        // characters. For captions A and B checked, "A, B, " becomes "A, B"; with
                        // nothing checked the default caption is shown.
                        String selected = "";
                        for (int j = 0; j < GenreList.size(); j++) {
                            if(Genres[j])
                            selected += GenreList.get(j) + ", ";
                        }
                        if(selected.length()==0){
                            ((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
                        }
                        else{
                            ((Button)findViewById(R.id.button_genres)).setText(selected.substring(0,selected.length()-2));
                        }

                    }
                })
                        .setTitle(R.string.s_genres_like)
                        .create().show();

            }
        });
        findViewById(R.id.button_nogenres).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder=new AlertDialog.Builder(PreferencesActivity.this);
                // Same pattern as the liked-genres dialog, but backed by NoGenres and the
                // disliked-genres button.
                builder.setMultiChoiceItems(GenreList.toArray(new String[GenreList.size()]), NoGenres, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        NoGenres[i]=b;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String selected = "";
                        for (int j = 0; j < GenreList.size(); j++) {
                            if(NoGenres[j])
                                selected += GenreList.get(j) + ", ";
                        }
                        if(selected.length()==0){
                            ((Button)findViewById(R.id.button_nogenres)).setText(R.string.str_select);
                        }
                        else{
                           ((Button)findViewById(R.id.button_nogenres)).setText(selected.substring(0,selected.length()-2));

                        }

                    }
                })
                        .setTitle(R.string.s_genres_dislike)
                        .create().show();

            }
        });
        // Nothing is removed from WarnList, so list position i is the same index that WarnId turns
        // into the submitted number.
        Collections.addAll(WarnList,getResources().getStringArray(R.array.warns));
        findViewById(R.id.button_warns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder=new AlertDialog.Builder(PreferencesActivity.this);
                // Same pattern as the genre dialogs, backed by Warns; the dismissed-without-OK
                // case likewise keeps the toggles.
                builder.setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), Warns, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        Warns[i]=b;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String selected = "";
                        for (int j = 0; j < WarnList.size(); j++) {
                            if(Warns[j])
                                selected += WarnList.get(j) + ", ";
                        }
                        if(selected.length()==0){
                            ((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
                        }
                        else{
                            ((Button)findViewById(R.id.button_warns)).setText(selected.substring(0,selected.length()-2));

                        }
                    }
                })
                        .setTitle(R.string.s_warnings_like)
                        .create().show();
            }
        });
        findViewById(R.id.button_nowarns).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder=new AlertDialog.Builder(PreferencesActivity.this);
                builder.setMultiChoiceItems(WarnList.toArray(new String[WarnList.size()]), NoWarns, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        NoWarns[i]=b;
                    }
                }).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        String selected = "";
                        for (int j = 0; j < WarnList.size(); j++) {
                            if(NoWarns[j])
                                selected += WarnList.get(j) + ", ";
                        }
                        if(selected.length()==0){
                            ((Button)findViewById(R.id.button_nowarns)).setText("Выбрать");
                        }
                        else{
                            ((Button)findViewById(R.id.button_nowarns)).setText(selected.substring(0,selected.length()-2));
                        }
                    }
                })
                        .setTitle(R.string.s_warnings_dislike)
                        .create().show();

            }
        });
        // Started last, after both lists are filled, because onPostExecute indexes GenreList and
        // WarnList while rebuilding the labels.
        new LoadPrefTask().execute();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case R.id.ibOk:
                // Reuses the save button's listener, so the action bar OK item and the bottom
                // button post exactly the same parameters.
                findViewById(R.id.button_save).callOnClick();
                break;
            case android.R.id.home:
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);

        }
        // Returning true marks the OK and home items as handled; other items fall through to the
        // default handling.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // From API 16, when an action bar exists, the bottom button block is hidden and replaced
        // by an always-visible OK item handled in onOptionsItemSelected.
        if(Build.VERSION.SDK_INT>=16)
            if(getActionBar()!=null) {
                findViewById(R.id.block_bottom).setVisibility(View.GONE);
                MenuItem miok = menu.add(Menu.NONE, R.id.ibOk, Menu.NONE, "OK");
                miok.setIcon(R.drawable.ic_action_navigation_check);
                miok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            }

        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Fetches the preferences page off the UI thread and fills the four flag arrays and button
     * labels from its checkboxes. A non-cancelable progress dialog blocks the screen until the
     * page has been handled.
     */
    class LoadPrefTask extends AsyncTask<Void,Void,Document> {
        ProgressDialog pd;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(PreferencesActivity.this);
            pd.setCancelable(false);
            pd.setMessage("Чтение настроек...");
            pd.show();
        }

        @Override
        protected Document doInBackground(Void... voids) {
            Document doc = null;
            try {
                // An IOException leaves doc null, which onPostExecute turns into the closing error
                // dialog.
                doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/preferences");
            } catch (IOException e) {
            }
            return doc;
        }

        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            pd.dismiss();
            // The screen cannot be used without the current settings, so closing the error closes
            // the activity. A page without the form (e.g. a login page) is such an error too.
            if (doc == null || doc.select("DIV.form_element").first() == null) {
                new AlertDialog.Builder(PreferencesActivity.this).setTitle(R.string.title_prconfig).setMessage("Произошла ошибка!").setNegativeButton(R.string.str_close,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        }).create().show();
            }
            else{
                // The form is read positionally: this first form_element holds the liked-genre
                // inputs, and its next three siblings hold liked warnings, disliked genres and
                // disliked warnings, in that order.
                Element el=doc.select("DIV.form_element").first();
                Elements inputs=el.select("input");
                Iterator<Element>it=inputs.iterator();
                String selected="";
                int i;
                // The n-th input's checked attribute sets flag n. The loop stops at whichever runs
                // out first, the list or the inputs, so surplus inputs are ignored and missing
                // ones leave their flags unchanged.
                for(i=0;i<GenreList.size()&&it.hasNext();i++){
                    Element subel=it.next();
                    Genres[i]=subel.hasAttr("checked");
                    if (Genres[i]) {
                        selected += GenreList.get(i) + ", ";
                    }
                }
                if(selected.length()==0){
                    ((Button)findViewById(R.id.button_genres)).setText(R.string.str_select);
                }
                else{
                    ((Button)findViewById(R.id.button_genres)).setText(selected.substring(0,selected.length()-2));
                }
                selected="";
                // Each following block is reached by nextElementSibling, so the order of the four
                // blocks on the page must match the order of the four loops.
                el=el.nextElementSibling();
                inputs=el.select("input");
                it=inputs.iterator();
                for(i=0;i<WarnList.size()&&it.hasNext();i++){
                    Element subel=it.next();
                    Warns[i]=subel.hasAttr("checked");
                    if (Warns[i]) {
                        selected += WarnList.get(i) + ", ";
                    }
                }
                if(selected.length()==0){
                    ((Button)findViewById(R.id.button_warns)).setText(R.string.str_select);
                }
                else{
                    ((Button)findViewById(R.id.button_warns)).setText(selected.substring(0,selected.length()-2));
                }
                selected="";
                el=el.nextElementSibling();
                inputs=el.select("input");
                it=inputs.iterator();
                for(i=0;i<GenreList.size()&&it.hasNext();i++){
                    Element subel=it.next();
                    NoGenres[i]=subel.hasAttr("checked");
                    if (NoGenres[i]) {
                        selected += GenreList.get(i) + ", ";
                    }
                }
                if(selected.length()==0){
                    ((Button)findViewById(R.id.button_nogenres)).setText(R.string.str_select);
                }
                else{
                    ((Button)findViewById(R.id.button_nogenres)).setText(selected.substring(0,selected.length()-2));
                }
                selected="";
                el=el.nextElementSibling();
                inputs=el.select("input");
                it=inputs.iterator();
                for(i=0;i<WarnList.size()&&it.hasNext();i++){
                    Element subel=it.next();
                    NoWarns[i]=subel.hasAttr("checked");
                    if (NoWarns[i]) {
                        selected += WarnList.get(i) + ", ";
                    }
                }
                if(selected.length()==0){
                    ((Button)findViewById(R.id.button_nowarns)).setText(R.string.str_select);
                }
                else{
                    ((Button)findViewById(R.id.button_nowarns)).setText(selected.substring(0,selected.length()-2));
                }
            }
        }
    }

    /**
     * Posts the flat key/value array built by the save button. A post the site rejects (postForm
     * gives null) or any exception is reported as failure.
     */
    class SavePrefTask extends AsyncTask<String, Void, Boolean> {
        ProgressDialog pd;
        @Override
        protected Boolean doInBackground(String[] params) {
            try {
                return new FbSession(getApplicationContext()).postForm("https://mobile.ficbook.net/home/preferences", params) != null;
            }
            catch(Exception e){
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            // On success the toast is shown and the screen closes. On failure only a toast appears
            // and the screen stays open with the selections intact, so the user can save again.
            pd.dismiss();
            if (res) {
                Toast.makeText(PreferencesActivity.this,"Настройки успешно сохранены",Toast.LENGTH_SHORT).show();
              finish();
            }
            else {
                Toast.makeText(PreferencesActivity.this,"Произошла ошибка!",Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Created on the UI thread before doInBackground starts, so onPostExecute always has a
            // dialog to dismiss.
            pd=new ProgressDialog(PreferencesActivity.this);
            pd.setCancelable(false);
            pd.setMessage("Сохранение настроек...");
            pd.show();
        }
    }
}
