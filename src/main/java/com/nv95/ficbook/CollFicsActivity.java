/*
 * Shows a paged list of works parsed from a ficbook page and, when opened for a collection, lets
 * the user delete works from it or move them to another collection. onCreate reads the intent
 * extras and starts FanficsListTask, which parses one page in the background, appends its rows to
 * ficList and, on its first run, installs the adapter and the click, long-click or multi-choice
 * handlers. Scrolling to the last row loads the next page while busy is false and NextPage is
 * above 1. CollEnumTask fetches the user's collections and passes the chosen one, with the ids in
 * selected, to FicActTask, which posts one request per id and then reloads the list from the first
 * page. ids, selected, NextPage and busy are shared by all three tasks and the list handlers.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class CollFicsActivity extends Activity {

    /**
     * furl is the address from the intent, made absolute in onCreate; aurl is the base that every
     * page request is built from.
     */
    String
            furl, aurl;
    boolean full_q;
    ListView mList;
    LinearLayout mLoadingFooter;

    /**
     * Ids of the works picked for a bulk action. It stays null until action mode is set up or a
     * long-click menu item fills it, and onDestroyActionMode does not clear it, so CollEnumTask
     * can still read it after the mode has closed.
     */
    ArrayList<String> selected = null;
    /**
     * True only for a collection on Honeycomb or later; then rows get multi-choice selection
     * instead of the long-click dialog, and the flag is also handed to each FicLi.
     */
    boolean actionModeEnabled = false;

    ArrayList<FicLi> ficList;
    FicListAdapter adapter;
    /**
     * Set for the whole life of a FanficsListTask, so repeated scroll events cannot start
     * overlapping page loads.
     */
    boolean busy = false;
    /**
     * Number of the next page to fetch; the value 1 means no further page is known, which turns
     * off scroll loading and the loading footer.
     */
    int NextPage = 1;
    boolean eFilter = true;
    /**
     * Work ids of the rows in list order, created only when collection_id is non-empty; the
     * handlers turn a list position into an id by indexing into it.
     */
    ArrayList<String> ids;
    /**
     * Empty when the screen is not a collection; the empty value turns off id collection and the
     * delete and move actions.
     */
    String collection_id="";

    /**
     * Spins the pull-to-refresh image only while the fl_U container is shown; a missing container
     * makes getVisibility throw NullPointerException, which is treated the same as a hidden one.
     */
    void animateLoader() {
        try {
            if (findViewById(R.id.fl_U).getVisibility() == View.GONE) return;
        } catch (NullPointerException ignored) {return;}
        // Two full turns around the view centre per 1200 ms cycle, restarted without end and at a
        // linear rate, so the spin speed stays even.
        Animation mRotateAnimation = new RotateAnimation(0, 720,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE);
        mRotateAnimation.setRepeatMode(Animation.RESTART);
        View loader = findViewById(R.id.pull_to_refresh_image);
        if (loader != null)
            loader.startAnimation(mRotateAnimation);
    }

    /**
     * Puts the list into modal multi-choice mode: a long press starts an action mode whose title
     * shows how many rows are checked and whose menu acts on selected.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    void InitActionMode(){
        selected=new ArrayList<>();
        mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
        mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                // The loading footer is no work of ids, so it is left out.
                if (position >= ids.size()) return;
                if (checked) {
                    selected.add(ids.get(position));
                } else {
                    // Removal is by value, because the order in which rows were checked differs
                    // from list order.
                    selected.remove(selected.indexOf(ids.get(position)));
                }
                mode.setTitle(""+selected.size());
            }

            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                mode.getMenuInflater().inflate(R.menu.msgcontext_multi,menu);
                selected.clear();
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                switch (item.getItemId()) {
                    // Save hands all selected ids to SyncService in one intent extra; the mode
                    // then closes after the switch.
                    case R.id.action_save:
                        startService(new Intent(CollFicsActivity.this,SyncService.class)
                                .putExtra("content",
                                        selected.toArray(new String[selected.size()])));
                        break;
                    case R.id.action_delete:
                        // Delete runs FicActTask action 0, whose completion reloads the whole
                        // list.
                        new FicActTask(0).execute(selected.toArray(new String[selected.size()]));
                        mode.finish();
                        break;
                    case R.id.action_move:
                        // Move first fetches the collection list; closing the mode does not clear
                        // selected, so the chosen ids are still there when the pick dialog from
                        // CollEnumTask is used.
                        new CollEnumTask().execute();
                        mode.finish();
                        break;
                    case R.id.menu_delete:
                        // Returning false reports the item as unhandled and leaves the mode open.
                        return false;
                }
                mode.finish();
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

            }
        });
    }

    /**
     * Fades the loader out with loader_hide only if it is visible; the container becomes GONE when
     * the animation ends, which makes later animateLoader calls return early until something shows
     * it again.
     */
    void hideLoader(){
        final View loader = findViewById(R.id.fl_U);
        if (loader != null) {
            if (loader.getVisibility() == View.VISIBLE) {
                findViewById(R.id.pull_to_refresh_image).clearAnimation();
                Animation animationHide = AnimationUtils.loadAnimation(CollFicsActivity.this, R.anim.loader_hide);
                animationHide.setAnimationListener(new Animation.AnimationListener() {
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
                loader.startAnimation(animationHide);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fanfics);
        // The footer is inflated once, with no parent, and is added or removed after each page
        // load depending on NextPage.
        mLoadingFooter = (LinearLayout) ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.loading, null);
        mList = (ListView) findViewById(R.id.lvFanfics);
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A new page is requested only when the last row is on screen and a next page exists: first 10,
                // visible 8, total 18 gives 10+8 == 18. The busy flag keeps repeated scroll events
                // from starting a second load.
                if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount == totalItemCount && (NextPage > 1)) {
                    if (!busy)
                        new FanficsListTask().execute(aurl + "&p=" + NextPage);
                }
            }
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        eFilter = getIntent().getBooleanExtra("eFilter", true);
        furl = getIntent().getStringExtra("furl");
        if (furl != null) {
            if (!furl.startsWith("https://")) furl = "https://mobile.ficbook.net" + furl;
        } else {
            finish();
        }
        ficList=new ArrayList<>();

        full_q=getIntent().getBooleanExtra("full_q",false);
        aurl=furl;
        collection_id=getIntent().getStringExtra("collid");
        // A missing collection extra is treated like an empty one, so the non-collection path is
        // taken.
        if(collection_id==null)collection_id="";
        if(!collection_id.equals("")){
            ids= new ArrayList<>();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                actionModeEnabled=true;
            }
        }
        String ttl;
        ttl=getIntent().getStringExtra("ttl");
        if(ttl!=null){
            if(!ttl.equals("")){
                setTitle(ttl);
            }
        }
        ttl=getIntent().getStringExtra("sttl");
        if(ttl!=null){
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                if(!ttl.equals("")){
                    getActionBar().setSubtitle(ttl);
                }
            }
        }

        // The first load requests the bare address, without a page parameter.
        new FanficsListTask().execute(aurl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.ficlist,menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            // The action bar's up button simply closes this screen.
            case android.R.id.home:
                finish();
                ok = true;
                break;
            default:
                ok = super.onOptionsItemSelected(item);
        }
        return ok;
    }

    /**
     * Loads one list page: doInBackground parses it into items and, for a collection, into ids,
     * and onPostExecute merges the items into ficList on the UI thread and wires up the list on
     * its first run.
     */
    class FanficsListTask extends AsyncTask<String, Void, String> {

        String result;
        int total = 0;
        /**
         * 0 means success, 1 a network failure, 2 a parse failure raised as NullPointerException
         * by a missing element.
         */
        int error = 0;
        ArrayList<FicLi> items;
        String note,label;
        int status;

        @Override
        protected String doInBackground(String... strings) {
            try {
                FbSession fbSession = new FbSession(getApplicationContext());
                // If the page has no main_cell, coll is null, the next select throws
                // NullPointerException and error becomes 2.
                Element coll = fbSession.getPage(strings[0]).select("td.main_cell").first();
                result = "";
                try {
                    // When the paging block holds the marker text the page number advances, so
                    // after page 1 NextPage is 2 and the next scroll request asks for p=2;
                    // otherwise it resets to 1, which ends scroll loading.
                    if (coll.select("DIV.paging_next_prev").html().contains("дующая</a>"))
                        NextPage++;
                    else
                        NextPage = 1;
                } catch (NullPointerException e) {
                    NextPage = 1;
                }

                Elements fics = coll.select("div.mobile_fanfic_thumb");
                // Rows go into items, not ficList, because this runs off the UI thread; the
                // adapter's list changes only in onPostExecute.
                for (Element a : fics) items.add(new FicLi(a,actionModeEnabled));

                if(!collection_id.equals("")){
                    // Work ids come from the delete links in document order and go straight into
                    // ids; the handlers assume the i-th link belongs to the i-th thumbnail.
                    fics=coll.select("A.delete");
                    for (Element a:fics){
                        try {
                            ids.add(a.attr("data-fic-id"));
                        }catch (Exception ignored){}
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
                error = 1;
            } catch (NullPointerException e) {
                e.printStackTrace();
                error = 2;
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step; items is replaced so each run
            // starts from an empty page.
            busy = true;
            items = new ArrayList<>();
            animateLoader();
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            hideLoader();
            // Shown only when neither the list nor the page just fetched has a row.
            if (ficList.size() + items.size() == 0) {
                findViewById(R.id.tvNothing).setVisibility(View.VISIBLE);
            } else
                findViewById(R.id.tvNothing).setVisibility(View.GONE);
            if (error == 1)
                Toast.makeText(CollFicsActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
            if (error == 2)
                Toast.makeText(CollFicsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
            if (mList != null) {
                // The footer is removed first and put back only when another page exists, so it
                // appears at most once and only while scrolling can load more.
                if(mList.getFooterViewsCount()!=0) mList.removeFooterView(mLoadingFooter);
                if (NextPage > 1)
                    mList.addFooterView(mLoadingFooter);
                ficList.addAll(items);
                // The adapter and all item listeners are created on the first page only; later
                // pages just notify the adapter about the appended rows.
                if (adapter == null) {
                    adapter = new FicListAdapter(CollFicsActivity.this, ficList);
                    mList.setAdapter(adapter);
                    if(!collection_id.equals("")){
                        if(!actionModeEnabled){
                            mList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                                @Override
                                public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                                    // the loading footer is no work of ids
                                    if (i >= ids.size()) return false;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(CollFicsActivity.this);
                                    // The dialog's own onClick parameter is also named i and hides
                                    // this one, so the pressed position is copied into index for
                                    // the inner class.
                                    int index=i;
                                    builder.setItems(new String[]{"Переместить фанфик","Удалить из сборника"},
                                            new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            switch (i){
                                                case 0:
                                                    // the move dialog works on the selection, so select the pressed item
                                                    selected = new ArrayList<>();
                                                    selected.add(ids.get(index));
                                                    new CollEnumTask().execute();
                                                    break;
                                                case 1:
                                                    // Removes only the pressed work; the reload after
                                                    // the task refreshes the list.
                                                    new FicActTask(0).execute(ids.get(index));
                                            }
                                        }
                                    });
                                    builder.create().show();
                                    return true;
                                }
                            });
                        }else{
                            // On Honeycomb or later the multi-choice action mode replaces the
                            // long-click dialog.
                            InitActionMode();
                        }
                    }

                    mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            String url;
                            try {
                                // The work address is the tag on the row's title view; a row
                                // without that view or tag throws NullPointerException and the
                                // click is ignored.
                                url = view.findViewById(R.id.f_i_title).getTag().toString();
                            } catch (NullPointerException e) {
                                return;
                            }
                            Intent intent = new Intent(CollFicsActivity.this, FicViewer.class);
                            intent.putExtra("furl", url);
                            startActivity(intent);
                        }
                    });
                } else adapter.notifyDataSetChanged();
            } else Toast.makeText(CollFicsActivity.this, "Что-то пошло не так...", Toast.LENGTH_SHORT).show();
            // Cleared last, so a scroll event can start the next page load only after this one is
            // merged.
            busy = false;
        }
    }

    /**
     * Fetches the user's collections and, if at least one is found, shows a pick list; picking an
     * entry moves every id in selected there through FicActTask action 1.
     */
    class CollEnumTask extends AsyncTask<String,Void,String>{
        ArrayList<String> titles;
        ArrayList<String > collectionIds;
        int done=0;
        int error=0;
        ProgressDialog dialog;

        @Override
        protected String doInBackground(String... strings) {
            titles=new ArrayList<>();
            collectionIds=new ArrayList<>();
            String result=null;
            try {
                Element top= new FbSession(getApplicationContext())
                        .getPage("https://mobile.ficbook.net/home/collections").select("td.main_cell").first();
                result="";
                // Each collection_thumb table gives a title from its link text and an id from the
                // link's href with the first 13 characters dropped, keeping titles and
                // collectionIds index-aligned for the dialog.
                for(Element line:top.select("TABLE.collection_thumb")){
                    Element link =line.select("td.title").select("a").first();
                    result=link.text();
                    titles.add(result);
                    result=link.attr("href");
                    result=result.substring(13);
                    collectionIds.add(result);
                }
                // done is set only after the whole page parsed; an IOException or
                // NullPointerException leaves it at 0, so onPostExecute only closes the progress
                // dialog.
                done=1;
            } catch (IOException ex) {
                ex.printStackTrace();
                error=1;
            } catch (NullPointerException ex){
                ex.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPreExecute() {
            dialog=new ProgressDialog(CollFicsActivity.this);
            dialog.setMessage(getString(R.string.str_loading_list));
            dialog.show();
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            dialog.dismiss();
            switch (done){
                case 1:
                    if(titles.size()==0){
                        Toast.makeText(CollFicsActivity.this,
                                "Не найдено ни одного сборника",Toast.LENGTH_SHORT).show();
                        break;
                    }
                    AlertDialog.Builder builder=new AlertDialog.Builder(CollFicsActivity.this);
                    builder.setItems(titles.toArray(new String[titles.size()]), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // The picked position indexes collectionIds, which lines up with the
                            // titles shown in the dialog.
                            new FicActTask(1,collectionIds.get(i)).execute(
                                    selected.toArray(new String[selected.size()]));
                        }
                    });
                    builder.setCancelable(true);
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            dialogInterface.dismiss();
                        }
                    });
                    builder.setTitle("Переместить в сборник");
                    builder.create().show();

                    break;
            }
        }
    }

    /**
     * Posts one collection request per id given to execute: action 0 removes the work from this
     * collection and action 1 moves it to newCollectionId; any other action id posts nothing and
     * returns false.
     */
    class FicActTask extends AsyncTask<String, String, Boolean> {
        int actionId;
        String newCollectionId;

        FicActTask(int actId) {
            actionId = actId;
        }

        FicActTask(int actId, String collId) {
            actionId = actId;
            newCollectionId = collId;
        }

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(String... args) {
            boolean ok;
            FbSession fbSession;
            String[] form;
            switch (actionId) {
                case 0://Удаление
                    // The form is a flat name/value array; slot 3 holds the fanfic_id value and is
                    // overwritten for each id, so one array serves the whole loop.
                    form = new String[]{
                            "collection_id",collection_id,
                            "fanfic_id","",
                            "action","delete"};
                    for (String id : args) {
                        form[3] = id;
                        // A new session is made per request, and the result of postAjax is not
                        // checked, so ok is true once the loop ends.
                        fbSession = new FbSession(getApplicationContext());
                        fbSession.postAjax("https://ficbook.net/ajax/collection", form);
                        // Each id is reported after its request so that its row can slide out at
                        // once.
                        publishProgress(id);
                    }
                    ok = true;
                    break;
                case 1:
                    form = new String[]{
                            "fic_id","",
                            "old_collection_id",collection_id,
                            "new_collection_id",newCollectionId,
                            "action", "move"};
                    for(String id:args){
                        // Here slot 1 holds the fic_id value, overwritten for each id.
                        form[1]=id;
                        fbSession=new FbSession(getApplicationContext());
                        fbSession.postAjax("https://ficbook.net/ajax/collection",form);
                        publishProgress(id);
                    }
                    ok=true;
                    break;
                default:
                    ok = false;
            }
            return ok;
        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            // pos is the row's index among the visible children, and getChildAt returns null for
            // an index with no child view (a row scrolled away). The catch then skips the animation.
            final int pos=ids.indexOf(values[0])-mList.getFirstVisiblePosition();
            Animation anim= AnimationUtils.loadAnimation(getApplicationContext(),R.anim.slide_exit);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    try {
                        // Clears the finished slide from the child at the same index; any failure
                        // here is ignored like the start below.
                        mList.getChildAt(pos).clearAnimation();
                    } catch (Exception ignored) {
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            try {
                mList.getChildAt(pos).startAnimation(anim);
            } catch (Exception ignored) {
            }
        }

        @Override
        protected void onPostExecute(Boolean ok) {
            super.onPostExecute(ok);
            // The list is rebuilt whatever ok is; clearing and notifying first empties the screen
            // before the reload.
            ficList.clear();
            adapter.notifyDataSetChanged();
            // the list is reloaded from the first page, so ids and paging start over too
            if (ids != null) ids.clear();
            NextPage = 1;
            if(mList.getFooterViewsCount()!=0) mList.removeFooterView(mLoadingFooter);
            // fl_U is shown again because animateLoader returns early while it is GONE and
            // hideLoader only acts while it is VISIBLE.
            findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
            new FanficsListTask().execute(aurl);
        }
    }
}
