/*
 * Lists the gifts an author received, paging through the site's presents page for the author id
 * passed in the "aid" extra. LoadTask fetches page n with FbSession, parses one CommLi per gift
 * thumbnail with jsoup, and records in nextPage whether another page exists. Its results are
 * appended to the list that CommListAdapter draws. Scrolling to the bottom starts the next
 * LoadTask only while busy is false and nextPage is above 1, and tapping a row opens the sender's
 * profile.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class GiftsActivity extends Activity {

    private CommListAdapter adapter;
    private ArrayList<CommLi> list;
    private ListView listView;
    private TextView textView;
    private ProgressBar progressBar;
    /**
     * A value of 1 means no further page. Loading page 1 with a next link sets it to 2, and that
     * page is requested next.
     */
    private int nextPage = 1;
    /**
     * Starts true so scroll events during the first load cannot start a second request.
     */
    private boolean busy = true;
    private String aid = "";
    private View mLoadingFooter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_saved);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
                // The catch covers a missing action bar, leaving the screen without Up navigation
                // or a subtitle.
                getActionBar().setSubtitle("Автора " + getIntent().getStringExtra("ttl"));
            } catch(NullPointerException e) {
            }
        }
        aid = getIntent().getStringExtra("aid");
        listView = (ListView) findViewById(R.id.lwSvd);
        textView = (TextView) findViewById(R.id.tvEmpt);
        textView.setText(R.string.no_gifts);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        list = new ArrayList<>();
        adapter = new CommListAdapter(this,list,false);
        listView.setAdapter(adapter);
        // Inflated once and reused, so it can be removed and added again after each page.
        mLoadingFooter = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading,null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The loading footer sits past the list's last row.
                if (position >= list.size()) return;
                startActivity(new Intent(GiftsActivity.this,ProfileActivity.class).putExtra("aurl", list.get(position).senderurl));
            }
        });
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                //not needed
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last row, the footer included, is on screen.
                if(visibleItemCount > 0  && firstVisibleItem + visibleItemCount == totalItemCount) {
                    if(nextPage > 1 && !busy)
                        new LoadTask().execute(nextPage);
                }
            }
        });
        new LoadTask().execute(1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:{
                finish();
            }
            break;
            default:return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Загрузка подарков автора
     */
    private class LoadTask extends AsyncTask<Integer,Void,ArrayList<CommLi>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            busy = true;
        }

        @Override
        protected void onPostExecute(ArrayList<CommLi> gifts) {
            super.onPostExecute(gifts);
            progressBar.setVisibility(View.INVISIBLE);
            // A failed load, or nothing ever found, leaves busy true, so no further pages are
            // requested.
            if(gifts == null) Toast.makeText(GiftsActivity.this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
            else if(list.size() == 0 && gifts.size() == 0) textView.setVisibility(View.VISIBLE);
            else {
                list.addAll(gifts);
                // The footer is removed and added back only when another page exists, so it stays
                // below the newest rows and is gone after the last page.
                if (listView.getFooterViewsCount() != 0) {
                    listView.removeFooterView(mLoadingFooter);}
                if(nextPage > 1)
                    listView.addFooterView(mLoadingFooter);
                adapter.notifyDataSetChanged();
                busy=false;
            }
        }

        /**
         * Загружаем страницу подарков
         */
        @Override
        protected ArrayList<CommLi> doInBackground(Integer... params) {
            ArrayList<CommLi> gifts = new ArrayList<>();
            try {
                FbSession session = new FbSession(getApplicationContext());
                // A page without td.main_cell leaves c null. The outer catch then returns null, as
                // for a network failure.
                Element c = session.getPage("https://mobile.ficbook.net/authors/" + aid + "/presents?p=" + params[0]).select("td.main_cell").first();
                Elements clist = c.select("div.present_thumb");
                for(Element elem: clist) {
                    CommLi m = new CommLi(0);
                    Element elem2 = elem.select("div.present_thumb_title").first(); //m.sender, m.ficname
                    m.sender = elem2.select("span.present_thumb_title_text").first().text();
                    elem2 = elem2.select("a").first();
                    m.ficname = elem2.text();
                    m.body = elem.select("div.present_thumb_description").first().text(); //m.body
                    m.senderurl = elem2.attr("href"); //m.senderurl
                    // Keeps the text after the last slash of the link, so "a/b/123" becomes "123",
                    // which ProfileActivity receives as aurl.
                    m.senderurl = m.senderurl.substring(m.senderurl.lastIndexOf('/')+1);
                    m.ficurl = ""; //m.ficurl
                    m.date = ""; //m.date
                    gifts.add(m);
                }
                try {
                    String s = c.select("DIV.paging_next_prev").html();
                    // Another page is assumed when the paging block contains this fragment
                    // followed by a closing anchor tag; otherwise nextPage drops to 1 and
                    // scrolling stops loading.
                    if(s.contains("дующая</a>")) {
                        nextPage++;
                    } else nextPage = 1;
                } catch(NullPointerException e) {
                    nextPage = 1;
                }
            } catch (Exception e) {
                return null;
            }
            return gifts;
        }
    }


}
