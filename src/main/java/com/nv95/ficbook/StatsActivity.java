/*
 * Shows the statistics of a page whose URL arrives in the "furl" intent extra; without that extra
 * the activity finishes at once. onCreate starts StatsTask. Its onPreExecute shows and spins the
 * loader, and doInBackground fetches the page through FbSession and keeps the last child of the
 * first TD.main_cell. onPostExecute sets the title from that element's first H1 and fills tables
 * tl1, tl2 and tl3 from the sections headed by "Внутри", "других сайтах" and "поисковых сайтах". A
 * null result shows an error toast and closes the activity; otherwise hideLoader fades the loader
 * out once the tables are filled.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class StatsActivity extends Activity {
    /**
     * Makes the loader frame visible, then starts an endless spin on the image inside it;
     * hideLoader is the counterpart that stops it.
     */
    void animateLoader(){
        findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
        try {
            if (findViewById(R.id.fl_U).getVisibility()==View.GONE) return;
        }catch(NullPointerException e){
            return;
        }
        // The image spins about its centre (0.5, 0.5), two full turns (720 degrees) per 1200 ms.
        RotateAnimation mRotateAnimation = new RotateAnimation(0.0f, 720.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200L);
        // The spin runs until hideLoader clears it.
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        // The spinning image is looked up separately, and the animation is skipped if the layout
        // has no such view.
        View loader=findViewById(R.id.pull_to_refresh_image);
        if (loader!=null)
            loader.startAnimation(mRotateAnimation);
    }
    /**
     * Stops the spin, then plays the loader_hide animation on the frame, which is set GONE only
     * when that animation ends so it stays laid out while the animation plays. Nothing happens
     * unless the frame is currently visible.
     */
    void hideLoader(){
        final View loader=findViewById(R.id.fl_U);
        if (loader!=null&&loader.getVisibility()==View.VISIBLE){
            findViewById(R.id.pull_to_refresh_image).clearAnimation();
            Animation a=AnimationUtils.loadAnimation(this,R.anim.loader_hide);
            if (a!=null) {
                a.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        loader.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
            if (a!=null)
                loader.startAnimation(a);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stats);
        // getActionBar exists from API level 11. The up arrow it enables is handled by the home
        // case in onOptionsItemSelected.
        if (Build.VERSION.SDK_INT>=11){
            try {
                // getActionBar returns null when the theme has no action bar; the catch lets the
                // activity continue without the up arrow.
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }catch (NullPointerException e){}
        }
        String url=getIntent().getStringExtra("furl");
        // The URL reaches doInBackground as strings[0].
        if (url==null) finish(); else new StatsTask().execute(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes this activity instead of navigating to a parent activity.
        switch(item.getItemId()){
            case android.R.id.home:
                finish(); return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Inner class so its UI-thread callbacks can reach the activity's views. Its result is the
     * element holding the statistics, or null on any failure.
     */
    class StatsTask extends AsyncTask<String,Void,Element>{


        @Override
        protected Element doInBackground(String... strings) {
            Element res=null;
            try {
                Document doc=new FbSession(getApplicationContext()).getPage(strings[0]);
                // If there is no TD.main_cell, first() gives null and the call throws; if that
                // cell has no children, last() gives null. The broad catch therefore folds network
                // errors and an unexpected page shape into the same null result.
                res=doc.select("TD.main_cell").first().children().last();
            }catch (Exception e){
                res=null;
            }
            return res;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            // Runs on the UI thread before the fetch starts, so the spinner is visible for the
            // whole download.
            animateLoader();
        }
        @Override
        protected void onPostExecute(Element doc){
            super.onPostExecute(doc);
            // Null means the fetch or the lookup failed: the toast reads "An error occurred!" and
            // the screen closes.
            if (doc==null){
            Toast.makeText(StatsActivity.this,"Произошла ошибка!" ,Toast.LENGTH_SHORT).show();
            finish();}
            else {
                // The first H1 inside the kept element supplies the activity title, and the tables
                // are filled only when it exists.
                Element el=doc.select("H1").first();
                if (el!=null) {
                    setTitle(el.text());
                    // tl1 takes the section whose heading contains "Внутри".
                    TableLayout all = (TableLayout) findViewById(R.id.tl1);

                    // Each section is found by its heading text and the element right after it is
                    // used. A table gives rows; anything else, or no heading or nothing after it,
                    // gives the "no statistics" placeholder.
                    el = doc.getElementsContainingOwnText("Внутри").first();
                    if (el != null) el = el.nextElementSibling();
                    // jsoup's HTML parser lowercases tag names, so comparing against lowercase
                    // "table" matches a TABLE tag too.
                    if (el != null && el.tagName().equals("table")) {
                        for (Element x : el.select("TR")) {
                            // A row whose first cell is a th is a header and is skipped. Data rows
                            // are read as label in child(0) and value in child(1), so each needs
                            // at least two child elements.
                            if (!x.child(0).tagName().equals("th")) {
                                TableRow tr = new TableRow(StatsActivity.this);
                                // With a weight sum of 10, the label weight 2 and value weight 8
                                // split the row width between label and value in a 1:4 ratio.
                                tr.setWeightSum(10.0f);
                                TextView name = new TextView(StatsActivity.this);
                                name.setText(x.child(0).text());
                                name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2.0f));
                                tr.addView(name);
                                TextView val = new TextView(StatsActivity.this);
                                val.setText(x.child(1).text());
                                val.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 8.0f));
                                tr.addView(val);
                                all.addView(tr);
                            }
                        }
                    } else {
                        // Placeholder row shown when no matching table follows the heading: italic
                        // text saying there are no statistics for this period.
                        TableRow tr = new TableRow(StatsActivity.this);
                        TextView tv = new TextView(StatsActivity.this);
                        tv.setText("Нет статистики за этот период ");
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                        tr.addView(tv);
                        all.addView(tr);
                    }
                    // tl2 takes the section whose heading contains "других сайтах", with the same
                    // row and placeholder rules as tl1.
                    all = (TableLayout) findViewById(R.id.tl2);

                    // getElementsContainingOwnText matches text case-insensitively and only in an
                    // element's own text; the first match in document order is taken as the
                    // heading.
                    el = doc.getElementsContainingOwnText("других сайтах").first();
                    if (el != null) el = el.nextElementSibling();
                    if (el != null && el.tagName().equals("table")) {
                        for (Element x : el.select("TR")) {
                            if (!x.child(0).tagName().equals("th")) {
                                TableRow tr = new TableRow(StatsActivity.this);
                                tr.setWeightSum(10.0f);
                                TextView name = new TextView(StatsActivity.this);
                                name.setText(x.child(0).text());
                                name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2.0f));
                                tr.addView(name);
                                TextView val = new TextView(StatsActivity.this);
                                val.setText(x.child(1).text());
                                val.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 8.0f));
                                tr.addView(val);
                                all.addView(tr);
                            }
                        }
                    } else {
                        TableRow tr = new TableRow(StatsActivity.this);
                        TextView tv = new TextView(StatsActivity.this);
                        tv.setText("Нет статистики за этот период ");
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                        tr.addView(tv);
                        all.addView(tr);
                    }
                    // tl3 takes the section whose heading contains "поисковых сайтах", again with
                    // the same rules.
                    all = (TableLayout) findViewById(R.id.tl3);
                    el = doc.getElementsContainingOwnText("поисковых сайтах").first();
                    if (el != null) el = el.nextElementSibling();
                    if (el != null && el.tagName().equals("table")) {
                        for (Element x : el.select("TR")) {
                            if (!x.child(0).tagName().equals("th")) {
                                TableRow tr = new TableRow(StatsActivity.this);
                                tr.setWeightSum(10.0f);
                                TextView name = new TextView(StatsActivity.this);
                                name.setText(x.child(0).text());
                                name.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 2.0f));
                                tr.addView(name);
                                TextView val = new TextView(StatsActivity.this);
                                val.setText(x.child(1).text());
                                val.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 8.0f));
                                tr.addView(val);
                                all.addView(tr);
                            }
                        }
                    } else {
                        TableRow tr = new TableRow(StatsActivity.this);
                        TextView tv = new TextView(StatsActivity.this);
                        tv.setText("Нет статистики за этот период ");
                        tv.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC));
                        tr.addView(tv);
                        all.addView(tr);
                    }
                    // Runs only after all three tables are filled, so the fade-out marks the end
                    // of loading.
                    hideLoader();
                }
            }
        }
    }
}
