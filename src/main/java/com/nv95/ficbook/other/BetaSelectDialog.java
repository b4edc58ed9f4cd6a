/*
 * A dialog for building a list of authors. Typing fetches nickname suggestions, and choosing one
 * or pressing Done on the keyboard looks the author up and appends them. Tapping an entry offers
 * to open that author's profile or remove them. The list passed in is the one the adapter shows
 * and the one the tasks and menu change in place, so the caller reads the result from its own
 * list. The dialog cannot be cancelled by back or outside taps, and show() must be called after
 * construction to display it.
 */
package com.nv95.ficbook.other;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.FbSession;
import com.nv95.ficbook.ProfileActivity;
import com.nv95.ficbook.R;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class BetaSelectDialog {
    Context context;
    /**
     * Shared with the caller and the adapter, so additions and removals here are visible to both.
     */
    ArrayList<FbAuthor> betaList;
    /**
     * May be null. On Done it receives the dialog's content view, not the button.
     */
    View.OnClickListener onClickListener;
    private BetalistAdapter adapter;
    private ListView listView;
    private AutoCompleteTextView editText;

    AlertDialog alertDialog;

    public BetaSelectDialog(final ArrayList<FbAuthor> betaList, final Context context, final View.OnClickListener onClickListener, String title) {
        this.betaList = betaList;
        this.context = context;
        this.onClickListener = onClickListener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final View view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.dialog_betasel, null);
        builder.setView(view);
        listView = (ListView) view.findViewById(R.id.listView);
        adapter = new BetalistAdapter(context, betaList);
        listView.setAdapter(adapter);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (onClickListener != null)
                    onClickListener.onClick(view);
            }
        });
        builder.setTitle(title);
        editText = (AutoCompleteTextView) view.findViewById(R.id.editText);
        editText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only text longer than 3 characters queries suggestions. The pending request is
                // cancelled first, and a cancelled task never reaches onPostExecute, so it cannot
                // set the adapter.
                if (s.length() > 3) {
                    if (task != null) task.cancel(true);
                    task = new AutoCompleteTask();
                    task.execute(s.toString());
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });
        editText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The typed text is read when execute is called, before onPreExecute clears the
                // field, so the lookup still gets it.
                new AddBetaTask().execute(editText.getText().toString());
            }
        });
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    new AddBetaTask().execute(editText.getText().toString());
                }
                // Returning false leaves the default handling of the action in place.
                return false;
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                // The position is captured when the menu opens. Item 0 opens the profile with the
                // nickname as "aurl", and item 1 removes that entry and refreshes the list.
                final FbAuthor b = betaList.get(position);
                builder.setItems(context.getResources().getStringArray(R.array.betamenu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        switch (item) {
                            case 0: {
                                context.startActivity(new Intent(context, ProfileActivity.class)
                                        .putExtra("aurl", b.nickname));
                                break;
                            }

                            case 1: {
                                betaList.remove(position);
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        });
        alertDialog = builder.create();
    }

    public void show() {
        alertDialog.show();
    }

    /**
     * The latest suggestion request, kept so the next keystroke can cancel it.
     */
    AutoCompleteTask task = null;

    private class AutoCompleteTask extends AsyncTask<String, Void, ArrayAdapter<String>> {

        @Override
        protected ArrayAdapter<String> doInBackground(String... params) {
            ArrayList<String> alist = new ArrayList<>();
            ArrayAdapter<String> adapt = null;
            try {
                // The search term is URL-encoded into the query string.
                JSONArray a = new JSONArray(new FbSession(context).postAjax("https://mobile.ficbook.net/ajax/author_ac?term=" + URLEncoder.encode(params[0]), new String[]{"", ""}));
                int n = a.length();
                // More than 20 results are cut to the first 10, while 20 or fewer are all kept;
                // for example, 15 stays 15 and 25 becomes 10.
                if (n > 20) n = 10;
                for (int i = 0; i < n; i++) alist.add(a.getJSONObject(i).getString("nickname"));
                adapt = new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, alist);
            } catch (JSONException e) {
            }
            // On a JSON error the result is null, and onPostExecute then passes null to
            // setAdapter, removing the suggestion adapter.
            return adapt;
        }

        @Override
        protected void onPostExecute(ArrayAdapter<String> result) {
            super.onPostExecute(result);
            editText.setAdapter(result);
        }

    }

    private class AddBetaTask extends AsyncTask<String, Void, FbAuthor> {

        @Override
        protected FbAuthor doInBackground(String... params) {
            FbAuthor a = null;
            try {
                // Empty text skips the lookup and yields null, which is reported as author not
                // found; a JSON error has the same result.
                if (params[0].length() != 0)
                    a = new FbAuthor(context, params[0]);
            } catch (JSONException e) {
            }
            return a;
        }


        @Override
        protected void onPostExecute(FbAuthor result) {
            super.onPostExecute(result);
            if (result == null) {
                Toast.makeText(context, "Автор не найден!", Toast.LENGTH_SHORT).show();
            } else {
                // Duplicates are not checked, so adding the same author twice lists them twice.
                betaList.add(result);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Clearing the field also fires onTextChanged with empty text, which is below the
            // suggestion threshold.
            editText.setText("");
        }
    }

    private class BetalistAdapter extends BaseAdapter {
        ArrayList<FbAuthor> list;
        Context ctx;
        LayoutInflater lInflater;
        boolean avashow;

        public BetalistAdapter(Context context, ArrayList<FbAuthor> betas) {
            this.ctx = context;
            this.list = betas;
            this.lInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Read once here, so a change to avashow applies only to a new dialog.
            avashow = PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("avashow", true);

        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as the id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled row is reused as is; a new one is inflated only when none is given.
            if (view == null) {
                view = lInflater.inflate(R.layout.item_author, parent, false);
            }
            FbAuthor p = getFbAuthor(position);
            // A recycled row is reset to the placeholder before the avatar load starts, and its
            // image view is tagged with the current author.
            if (avashow) {
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_social_person);
                view.findViewById(R.id.imageView).setTag(p);
                new LoadAvatarTask(p.nickname, ctx, (ImageView) view.findViewById(R.id.imageView)).execute();
            } else view.findViewById(R.id.imageView).setVisibility(View.GONE);
            ((TextView) view.findViewById(R.id.textView)).setText(p.nickname);
            return view;
        }

        FbAuthor getFbAuthor(int position) {
            return ((FbAuthor) getItem(position));
        }
    }
}
