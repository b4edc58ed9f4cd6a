/*
 * Shows statistics for the signed-in author. onCreate sets the title and avatar from the session
 * nick and starts StatsProTask with the session's home URL. The task shows a progress frame, then
 * works in the background through the author's work list page by page. It counts works, likes,
 * recommended, in-progress and frozen works, sums likes per genre into genreMarks, and fetches the
 * registration date. onPostExecute shows the resulting HTML summary and adds one labelled bar per
 * genre, each sized against markTotal, which doInBackground sets just before it returns.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nv95.ficbook.other.LoadAvatarTask;

import java.io.IOException;
import java.net.URLDecoder;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class WorksStatsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workstats);
        // The action bar's up arrow exists only from API 11. getActionBar() can return null when
        // the theme has no action bar, and the catch keeps that from crashing onCreate.
        if(Build.VERSION.SDK_INT >= 11)
        {
            try
            {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            catch (NullPointerException e)
            {

            }
        }
        //отобразить прогресс выполнения
        new StatsProTask(new FbSession(getApplicationContext()).getHomeUrl()).execute();
        ((TextView)findViewById(R.id.textView3)).setText("Статистика автора " + URLDecoder.decode(new FbSession(getApplicationContext()).getUserNick()));
        // The tag and LoadAvatarTask both get the URL-decoded nick.
        findViewById(R.id.imageView0).setTag(URLDecoder.decode(new FbSession(getApplicationContext()).getUserNick()));
        new LoadAvatarTask(URLDecoder.decode(new FbSession(getApplicationContext()).getUserNick()),WorksStatsActivity.this, (ImageView)findViewById(R.id.imageView0))
                .execute();

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId())
        {
            // The action bar's up arrow closes this screen.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //задача сбора статистики автора
    class StatsProTask extends AsyncTask<Void, Integer, Spanned> {

        /**
         * Holds the session home URL passed from onCreate, inserted into each works-list URL as
         * the author path segment.
         */
        String author;
        /**
         * Maps a genre name to the summed likes of the works carrying that genre. It is filled in
         * doInBackground and read in onPostExecute, which AsyncTask runs only after the background
         * work has finished.
         */
        HashMap<String, Integer> genreMarks;
        /**
         * Total likes over all works, used as the maximum of every genre bar; it stays 0 until
         * doInBackground reaches its end.
         */
        int markTotal = 0;

        StatsProTask(String author) {
            this.author = author;
            genreMarks = new HashMap<>();
        }

        /**
         * Runs on the UI thread: shows the HTML summary, swaps the progress frame for the scroll
         * view, then appends a caption and a bar for each genre under block_main.
         */
        @Override
        protected void onPostExecute(Spanned result) {
            super.onPostExecute(result);
            TextView tw = (TextView) findViewById(R.id.textView);
            tw.setText(result);
            findViewById(R.id.frame_progress).setVisibility(View.INVISIBLE);
            findViewById(R.id.scrollView).setVisibility(View.VISIBLE);
            LinearLayout block_main = (LinearLayout)findViewById(R.id.block_main);
            List<Map.Entry<String,Integer>> entries = new ArrayList<>(genreMarks.entrySet());
            //сортируем по убыванию
            Collections.sort(entries, new Comparator<Object>() {
                // The reversed comparison (b against a) orders entries by likes from largest to
                // smallest, so values 12, 30, 5 become 30, 12, 5.
                public int compare(Object a, Object b) {
                    return ( (Map.Entry<String,Integer>)b ).getValue().compareTo(  ((Map.Entry<String,Integer>)a).getValue() );
                }
            });
            for (Map.Entry<String,Integer> entrie : entries) {
                TextView tv = new TextView(WorksStatsActivity.this);
                tv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                tv.setText(entrie.getKey());
                ProgressBar pb = new ProgressBar(WorksStatsActivity.this ,null,android.R.attr.progressBarStyleHorizontal);
                pb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // A work's likes are added to each of its genres, so the bars together can exceed
                // markTotal; with no likes at all the maximum is 0.
                pb.setMax(markTotal);
                pb.setProgress(entrie.getValue());
                block_main.addView(tv);
                block_main.addView(pb);
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Hides the results area while pages load; onPostExecute reverses both visibilities.
            findViewById(R.id.frame_progress).setVisibility(View.VISIBLE);
            findViewById(R.id.scrollView).setVisibility(View.INVISIBLE);
        }

        /**
         * Receives the next page number from publishProgress in doInBackground and shows it in
         * textView4.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            ((TextView) findViewById(R.id.textView4)).setText(values[0].toString());
        }

        public Date stringToDate(String aDate) throws java.text.ParseException {
            // Конвертировать строку в дату
            String[] russianMonat = new String[]{"января", "февраля", "марта", "апреля", "мая",
                    "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря"};
            // Replacing the month names with these genitive forms lets the MMMM field match text
            // such as "5 марта 2014, 10:30". Text of another shape throws ParseException, which
            // the caller catches.
            DateFormatSymbols dfs = new DateFormatSymbols (new Locale("ru", "RU"));
            dfs.setMonths(russianMonat);
            SimpleDateFormat simpledateformat = new SimpleDateFormat("d MMMM yyyy, hh:mm",dfs);
            return simpledateformat.parse(aDate);
        }

        /**
         * Computes elapsed time from year and month fields only; days and time of day are ignored.
         * For example, November 2012 to February 2014 gives years 2 and months -8. The borrow
         * turns that into 1 year and 4 months, so the method returns "1 год и 4 месяца ".
         */
        public String dateDiff(Date date1, Date date2) throws Exception {
            // Расчитать сколько времени прошло от date1 до date2
            int years = date2.getYear() - date1.getYear();
            int months = date2.getMonth() - date1.getMonth();
            if (months < 0)
            {
                years--;
                months = 12 + months;
            }
            String ret = years + " ";
            // The word form depends on the count: exactly 1 takes the first form, 0 and 2 to 4 the
            // second, and 5 and above the third. The months below follow the same rule.
            if (years == 1)
                ret += "год и ";
            else if (years < 5)
                ret += "года и ";
            else
                ret += "лет и ";
            ret += months;
            if (months == 1)
                ret += " месяц ";
            else if (months < 5)
                ret += " месяца ";
            else
                ret += " месяцев ";
            return ret;
        }

        /**
         * Runs off the UI thread. An IOException on any works page ends the task with a null
         * result.
         */
        @Override
        protected Spanned doInBackground(Void... params) {
            int workcount = 0;
            int markcount = 0;
            int diamcount = 0;
            int processed = 0;
            int freezed = 0;
            StringBuilder ssb = new StringBuilder();
            Document doc;
            // Page numbers start at 1. The loop ends through break when a page has no work
            // thumbnails, or through return on a network error.
            for (int i = 1; i > 0; i++)
            {
                try
                {
                   doc = new FbSession(WorksStatsActivity.this.getApplicationContext()).getPage("https://mobile.ficbook.net/authors/" + author + "?show=author&p=" + i);
                }
                catch (IOException e)
                {
                    return null;
                }
                //получаем фф
                Elements fics = doc.select("td.main_cell").first().select("div.mobile_fanfic_thumb");
                // An empty page marks the end of the author's list.
                if (fics.size() == 0)
                {
                    break;
                }
                for (Element e : fics) {
                    workcount++;
                    int mark = 0;
                    try
                    {
                        // Likes default to 0 when the span is missing or its text is not an
                        // integer.
                        mark = Integer.parseInt(e.select("span.mark_positive").text().trim());
                    }
                    catch (Exception ex)
                    {
                    }
                    markcount += mark;
                    boolean diam = false;
                    try
                    {
                        // Any img tag in the thumbnail counts the work as recommended.
                        diam = e.html().contains("<img");
                    }
                    catch (Exception ex)
                    {
                        diam = false;
                    }
                    if (diam)
                    {
                        diamcount++;
                    }
                    try
                    {
                        // Status is read from the raw HTML: a red "в процессе" label counts as in
                        // progress and a blue "заморожен" label as frozen. The diam flag is reused
                        // for each check.
                        diam = e.html().contains("red\">в процессе");
                    }
                    catch (Exception ex)
                    {
                        diam = false;
                    }
                    if (diam)
                    {
                        processed++;
                    }
                    try
                    {
                        diam = e.html().contains("blue\">заморожен");
                    }
                    catch (Exception ex)
                    {
                        diam = false;
                    }
                    if (diam)
                    {
                        freezed++;
                    }
                    // Genres are cut from the thumbnail header. The cut starts at the first <br,
                    // then moves to the next <sp, and ends at the first | if one follows the
                    // start, otherwise at the first <div. Html.fromHtml then strips the tags.
                    String ts = e.select("div.mobile_thumb_hat").first().html();
                    ts = ts.substring(ts.indexOf("<br"));
                    ts = ts.substring(ts.indexOf("<sp"));
                    int t0 = ts.indexOf("|");
                    if (t0 > 0)
                        ts = ts.substring(0, t0);
                    else
                        ts = ts.substring(0, ts.indexOf("<div"));
                    ts = Html.fromHtml(ts).toString();
                    // For a comma-separated list, each trimmed name gets this work's likes added:
                    // "A, B" with 7 likes adds 7 to both A and B.
                    String[] gnrs = ts.split(",");
                    for (String s : gnrs) {
                        ts = s.trim();
                        if (!genreMarks.containsKey(ts)) {
                            genreMarks.put(ts, mark);
                        }
                        else {
                            int old = genreMarks.get(ts);
                            genreMarks.put(ts, old + mark);
                        }
                    }
                }
                // номер следующей страницы
                publishProgress(i + 1);
            }
            // Shown when the profile page cannot be fetched. This text does not parse as a date,
            // so no elapsed time is appended.
            String regdate = "Неизвестно";
            try
            {
                // The registration date text is the last span inside the first div.mobile_content
                // of the profile page.
                regdate = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/link_to_profile").select("div.mobile_content").first().select("span").last().text();
            }
            catch (IOException ex)
            {

            }
            ssb.append("<b>Дата регистрации:</b><br>&nbsp;&nbsp;&nbsp;");
            ssb.append(regdate);
            // если дата корректно обнаружена, тянуть времечко с нее
            try {
                // If stringToDate or dateDiff throws, only the elapsed-time line is dropped; the
                // rest of the summary is still built.
                Date regd = stringToDate(regdate);
                Date now = new Date();
                ssb.append("<br>&nbsp;&nbsp;&nbsp;(" + dateDiff(regd, now) + "назад )");
            }
            catch (Exception ex)
            {
                //блокируем вывод времени регистрации если дата не корректна
            }
            // без работ делим на 1, чтобы не было деления на ноль
            int divisor = Math.max(workcount, 1);
            ssb.append("<br><b>Всего работ:</b> " + workcount);
            ssb.append("<br><b>&nbsp;&nbsp;&nbsp;В процессе:</b> " + processed);
            // Integer division truncates before rounding: 3 of 7 works gives 300 / 7 = 42, shown
            // as 42%.
            ssb.append(" (" + Math.round(processed * 100 / divisor) + "%)");
            ssb.append("<br><b>&nbsp;&nbsp;&nbsp;Заморожено:</b> " + freezed);
            ssb.append(" (" + Math.round(freezed * 100 / divisor) + "%)");
            ssb.append("<br><b>&nbsp;&nbsp;&nbsp;Рекомендовано:</b> " + diamcount);
            ssb.append(" (" + Math.round(diamcount * 100 / divisor) + "%)");
            ssb.append("<br>");
            ssb.append("<b>Оценок \"нравится\":</b><br>");
            ssb.append("<b>&nbsp;&nbsp;&nbsp;Всего:</b> " + markcount);
            // Keeps one decimal place by scaling: 45 likes over 7 works gives 450 / 7 = 64, shown
            // as 6.4.
            ssb.append("<br><b>&nbsp;&nbsp;&nbsp;Средняя:</b> " + (double)Math.round(markcount*10/divisor)/10.0);
            // Published for onPostExecute to use as the bar maximum.
            markTotal = markcount;
            return Html.fromHtml(ssb.toString());
        }

    }
}
