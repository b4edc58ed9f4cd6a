/*
 * Search screen that shows all results in one list, driven by the shared arrayList that ESAdapter
 * draws and that click positions index into. Typing filters the genre rows, which loadAll builds
 * once from resources into fullList, by title prefix, while an empty field restores two
 * placeholder rows through initLast. The editor action starts a QTask that rebuilds the list from
 * matching genres plus author nicknames fetched from an ajax endpoint. Tapping an author row runs
 * openProfTask, which turns the nickname into a profile link and opens ProfileActivity.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.other.FbAuthor;
import com.nv95.ficbook.other.LoadAvatarTask;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class FindActivity2 extends Activity {

    EditText editText;
    ListView listView;
    ProgressBar progressBar;
    /**
     * Holds only the latest search, so the editor action can cancel the previous one before
     * starting another.
     */
    QTask currentTask;
    ESAdapter adapter;
    ArrayList<ESInfo> arrayList = new ArrayList<>();
    /**
     * Filled once in onCreate and never cleared, so a second loadAll call would list every genre
     * twice.
     */
    ArrayList<ESInfo> fullList = new ArrayList<>();

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        editText = (EditText) findViewById(R.id.editText);
        listView = (ListView) findViewById(R.id.listView);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        adapter = new ESAdapter();
        listView.setAdapter(adapter);
        // Must run before the watcher is attached, because filtering reads fullList.
        loadAll();
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The filter uses case-sensitive String.startsWith over genres only, so typing 'д'
                // does not match a title starting with 'Д', and author rows from an earlier search
                // disappear on the next keystroke.
                if (editText.getText().length() == 0) {
                    initLast();
                } else {
                    arrayList.clear();
                    String a = editText.getText().toString();
                    for (ESInfo u:fullList) {
                        if(u.title.startsWith(a)) {
                            arrayList.add(u);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (currentTask != null)
                    currentTask.cancel(true);
                currentTask = new QTask();
                currentTask.execute(editText.getText().toString());
                // Returning true consumes the action, so the keyboard's default handling for that
                // key does not also run.
                return true;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list has no header views, so position maps straight onto arrayList;
                // separator, genre and placeholder rows fall outside the switch and a tap on them
                // does nothing.
                ESInfo info = arrayList.get(position);
                switch (info.type) {
                    case ESInfo.TYPE_AUTHOR:
                        // For author rows action holds the nickname, which QTask sets equal to the
                        // title.
                        new openProfTask().execute(info.action);
                        break;
                }
            }
        });
        initLast();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.guest, menu);
        // The guest menu is shared with other screens; only the random-fic item is hidden here.
        menu.findItem(R.id.action_randf).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            }
            break;
            case R.id.action_settings: {
                startActivity(new Intent(FindActivity2.this,SettingsActivity.class));
            }
            break;
            case R.id.action_saved: {
                Intent intent = new Intent(this, SavedActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.action_esearch: {
                Intent intent = new Intent(FindActivity2.this, SearchActivity.class);
                startActivity(intent);
            }
            break;
            case R.id.action_namesearch: {
                startActivity(new Intent(this, NameSearchActivity.class));
            } break;
            case R.id.action_findreq: {
                startActivity(new Intent(this, ReqSearchActivity.class));
            } break;
            case R.id.action_likedfics: {
                startActivity(new Intent(this, FanficsActivity.class)
                        .putExtra("furl", "https://mobile.ficbook.net/home/liked_fanfics")
                        .putExtra("ttl", "Понравившиеся работы")
                        .putExtra("eFilter", false));
            } break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Placeholders use type 0, which matches no ESInfo constant, so getView hides their icon
     * through the default branch.
     */
    private void initLast() {
        arrayList.clear();
        arrayList.add(new ESInfo("Фанфик по жанру", "", 0, ""));
        arrayList.add(new ESInfo("Фанфик по фэндому", "", 0, ""));
        adapter.notifyDataSetChanged();
    }

    /**
     * genres and genres_url are parallel arrays: index i pairs a display name with its action
     * value, so genres_url must be at least as long as genres or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    private void loadAll() {
        String[] genres = getResources().getStringArray(R.array.genres);
        String[] genres_url = getResources().getStringArray(R.array.genres_url);
        for(int i = 0; i <genres.length; i++) {
            fullList.add(new ESInfo(genres[i], "Жанр", ESInfo.TYPE_GENRE, genres_url[i]));
        }
    }

    private class QTask extends AsyncTask<String,Void,Void> {

        /**
         * This search's rows, built in the background and added to arrayList on the UI thread in
         * onPostExecute, so a cancelled search never reaches the list.
         */
        ArrayList<ESInfo> items = new ArrayList<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing here, on the UI thread, empties the list while the spinner shows instead of
            // leaving stale rows under it.
            arrayList.clear();
            adapter.notifyDataSetChanged();
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(String... params) {
            for (ESInfo u:fullList) {
                if(u.title.startsWith(params[0])) {
                    items.add(u);
                }
            }
            // The Genres header is added only when a genre matched. A query matching no genre and
            // three authors yields four rows: the Authors header and three names.
            if(items.size() != 0) {
                items.add(0, new ESInfo("Жанры", "", ESInfo.TYPE_SEPARATOR, ""));
            }

            try {
                FbSession sess = new FbSession(FindActivity2.this);
                // The term is URL-encoded with the platform default charset and the reply is
                // parsed as a JSON array of objects with a nickname field; a JSONException keeps
                // the genre rows and any authors added before it.
                JSONArray j = new JSONArray(sess.postAjax("https://mobile.ficbook.net/ajax/author_ac?term=" + URLEncoder.encode(params[0]), new String[]{"",""}));
                int count = j.length();
                if(count != 0) {
                    items.add(new ESInfo("Авторы", "", ESInfo.TYPE_SEPARATOR, ""));
                }
                for(int i = 0; i < count; i++) {
                    String name = j.getJSONObject(i).getString("nickname");
                    items.add(new ESInfo(name, "Автор", ESInfo.TYPE_AUTHOR, name));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.INVISIBLE);
            // Scrolls back to the top so the new results are shown from their first row.
            listView.setSelection(0);
            arrayList.addAll(items);
            adapter.notifyDataSetChanged();
        }
    }

    private class ESAdapter extends BaseAdapter {

        LayoutInflater lInflater;
        boolean avashow;

        public ESAdapter() {
            lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once when the adapter is built, so changing the avatar setting affects this
            // screen only after it is recreated.
            avashow = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("avashow", true);
        }

        @Override
        public int getCount() {
            return arrayList.size();
        }

        @Override
        public ESInfo getItem(int i) {
            return arrayList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            ESInfo info = getItem(position);
            // Separator rows always get a freshly inflated header tagged with TYPE_SEPARATOR; the
            // item branch below checks that tag so a recycled header is never reused as an item
            // row.
            if (info.type == ESInfo.TYPE_SEPARATOR) {
                view = lInflater.inflate(R.layout.item_header, parent, false);
                ((TextView) view.findViewById(R.id.textView)).setText(info.title);
                // A view with a click listener consumes its taps, so headers never reach the
                // ListView's item click listener.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                view.setTag(ESInfo.TYPE_SEPARATOR);
            } else {
                // Only untagged recycled views are item_es rows; a tagged one came from a header
                // and needs a new inflate.
                if (view == null || view.getTag() != null) {
                view = lInflater.inflate(R.layout.item_es, parent, false);}
                ((TextView) view.findViewById(R.id.textView)).setText(info.title);
                ((TextView) view.findViewById(R.id.textView2)).setText(info.summary);
                // Rows with an empty summary, such as the placeholders, collapse the subtitle
                // line.
                view.findViewById(R.id.textView2).setVisibility(info.summary.length() == 0 ? View.GONE : View.VISIBLE);
                ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
                switch (info.type) {
                    case ESInfo.TYPE_AUTHOR:
                        if (avashow) {
                            imageView.setVisibility(View.VISIBLE);
                            // The default icon is set first, so a recycled row does not show the
                            // previous author's avatar while the new one loads.
                            imageView.setImageResource(R.drawable.ic_social_person);
                            imageView.setTag(info.title);
                            (new LoadAvatarTask(info.title, FindActivity2.this, imageView)).execute();
                            break;
                        }
                        // without avatars the icon is hidden like for other types
                    case ESInfo.TYPE_FANDOM:
                        imageView.setVisibility(View.GONE);
                        break;
                    case ESInfo.TYPE_GENRE:
                        imageView.setVisibility(View.GONE);
                        break;
                    default:
                        imageView.setVisibility(View.GONE);
                        break;
                }
            }
            return view;
        }
    }

    /**
     * Row model: title is the main text, summary the subtitle, action the value a tap uses, and
     * type picks both the icon handling and the tap behaviour.
     */
    private class ESInfo {

        public String title, summary, action;
        public int type;

        private ESInfo(String title, String summary, int type, String action) {
            this.title = title;
            this.summary = summary;
            this.type = type;
            this.action = action;
        }

        /**
         * No constant is 0 or 2, so the placeholders' type 0 lands in getView's default branch.
         */
        public final static int
                TYPE_SEPARATOR = -1,
                TYPE_FANDOM = 1,
                TYPE_GENRE = 3,
                TYPE_AUTHOR = 4;
    }

    private class openProfTask extends AsyncTask<String,Void,String> {

        /**
         * Each task owns its dialog; cancelling the dialog cancels the task, so onPostExecute is
         * skipped and no profile opens.
         */
        ProgressDialog pd = new ProgressDialog(FindActivity2.this);

        {
            pd.setMessage(getString(R.string.str_loading));
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    cancel(true);
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            String a = null;
            try {
                // FbAuthor built from the nickname supplies link_to_profile; a JSONException
                // leaves a null result, which onPostExecute reports with an error toast.
                FbAuthor author = new FbAuthor(FindActivity2.this, params[0]);
                a = author.link_to_profile;
            } catch (JSONException e) {

            }
            return a;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.show();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            pd.dismiss();
            if(s != null) {
                startActivity(new Intent(FindActivity2.this, ProfileActivity.class).putExtra("aurl", s));
            } else {
                Toast.makeText(FindActivity2.this, R.string.str_errored, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
