/*
 * Shows the site's news as a list of headed items. onCreate binds an empty list to a
 * HeaderedAdapter and starts loadTask, which fetches the news page through FbSession, turns each
 * news block into a HeaderedItem with a title and an HTML body, and passes the items one at a time
 * to the UI thread. Images inside the bodies are downloaded by imageGetter while each body is
 * parsed, so they load on the background thread.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SiteNewsActivity extends Activity {

    private ListView listView;
    private ProgressBar progressBar;
    private HeaderedAdapter adapter;
    /**
     * Backing list shared with the adapter; only onProgressUpdate adds to it, always on the UI
     * thread.
     */
    private ArrayList<HeaderedItem> list;
    private Html.ImageGetter imageGetter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sitenews);
        if(Build.VERSION.SDK_INT>=11) {
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            catch(NullPointerException ignored) {
            }
        }
        listView = (ListView)findViewById(R.id.listView);
        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        list = new ArrayList<>();
        adapter = new HeaderedAdapter(this, list);
        listView.setAdapter(adapter);
        imageGetter = new Html.ImageGetter() {
            @Override
            public Drawable getDrawable(String url) {
                BitmapDrawable drawable = null;
                try {
                    if (!url.startsWith("https:")) {
                        url = "https:" + url;
                    }
                    URL imgUrl = new URL(url);
                    drawable = new BitmapDrawable(BitmapFactory.decodeStream((InputStream)imgUrl.getContent()));
                    // Bounds are set to the bitmap's intrinsic size, since a drawable without
                    // bounds draws at zero size; any download or decode failure returns null for
                    // that image instead.
                    drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
                }
                catch (Exception ignored) {
                    drawable = null;
                }
                return drawable;
            }
        };
        // Loading starts right away; the list stays empty and the progress bar visible until the
        // first item or the end of the task.
        new loadTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class loadTask extends AsyncTask<Void,HeaderedItem,Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only news blocks inside the first td.main_cell are read. An IOException, or a page
                // without that cell or an item's title or text, stops the list there, and the
                // progress bar is still hidden.
                Elements elements = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/sitenews")
                        .select("td.main_cell").first()
                        .select("div.news_view");
                for(Element o:elements) {
                    // The progress bar stays visible until the first item is shown.
                    HeaderedItem it = new HeaderedItem(1);
                    it.header = o.select("div.news_title").first().text();
                    it.body = Html.fromHtml(o.select("div.news_text").first().html(),imageGetter,null);
                   // One progress update per item, so the list refreshes as items arrive instead
                   // of only at the end. The item is added to the list on the UI thread.
                   publishProgress(it);
                }
            } catch (IOException | NullPointerException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(HeaderedItem... values) {
            super.onProgressUpdate(values);
            list.add(values[0]);
            // Hiding the bar on each item shows the list as soon as one entry exists;
            // onPostExecute hides it again for the case where no item arrived.
            progressBar.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    }

}
