/*
 * Fills a FrameLayout with a list of works. The constructor replaces the target's children with
 * the inflated layout, binds a FicListAdapter to the list field and starts LoadTask. LoadTask
 * fetches the page at url in the background. Its onPostExecute appends the result to that same
 * list object and notifies the adapter so the ListView redraws.
 */
package com.nv95.ficbook.fragments;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import com.nv95.ficbook.FbSession;
import com.nv95.ficbook.FicLi;
import com.nv95.ficbook.FicListAdapter;
import com.nv95.ficbook.R;

import java.util.ArrayList;

public class FiclistFragment  {

    Context context;
    String url;
    ArrayList<FicLi> list;
    FicListAdapter adapter;

    public FiclistFragment(Context context, FrameLayout target, String url)
    {
        this.context = context;
        this.url = url;
        list = new ArrayList<>();
        adapter = new FicListAdapter(context, list);
        // Clearing the target first lets a new instance replace whatever an earlier one showed.
        target.removeAllViews();
        View fragmentView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_favupdates, null, false);
        target.addView(fragmentView);
        ((ListView) fragmentView.findViewById(android.R.id.list)).setAdapter(adapter);
        (new LoadTask()).execute();
    }

    private class LoadTask extends AsyncTask<Void, Integer, ArrayList<FicLi>>{

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onPostExecute(ArrayList<FicLi> list) {
            super.onPostExecute(list);
            FiclistFragment.this.list.addAll(list);
            FiclistFragment.this.adapter.notifyDataSetChanged();
        }

        @Override
        protected ArrayList<FicLi> doInBackground(Void... params) {
            ArrayList<FicLi> tmp = new ArrayList<>();
            try {
                // Any failure while fetching or selecting is caught, so the task still returns its
                // list to onPostExecute.
                new FbSession(context).getPage(url).select("td.main_cell").first();//ищем главный фрейм
            } catch (Exception e) {
//не удалось загрузить страницу
            }
            return tmp;
        }
    };
}
