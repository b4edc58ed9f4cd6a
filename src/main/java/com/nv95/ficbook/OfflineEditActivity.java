/*
 * Lists saved fics from the local SQLite database and lets the user rename one. onCreate makes a
 * row tap open a dialog with a single entry, which leads to showRenameDialog, and then starts
 * LoadTask. LoadTask reads the rows off the main thread and binds them to the list through a
 * SimpleAdapter. A confirmed, non-blank name goes to RenameTask, which updates the row by id.
 * RenameTask then shows a toast and starts a fresh LoadTask whether or not the update worked, so
 * the list always matches the database.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Edits the list of saved (offline) fics: a tap on a fic offers renaming its title.
 * Reads the same table as SavedActivity (SyncService's "fanfics" database, table saved1); nothing
 * goes to the network.
 */
public class OfflineEditActivity extends Activity {
	ListView lvMain;
	/**
	 * Each LoadTask result replaces this list as a whole, and the adapter is built over that same
	 * list object.
	 */
	ArrayList<HashMap<String, String>> fics = new ArrayList<HashMap<String, String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offline_edit);
		// getActionBar exists only from API level 11, so older devices skip the up button and the
		// subtitle.
		if (Build.VERSION.SDK_INT >= 11) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setSubtitle(R.string.title_saved);
		}
		setTitle("Редактирование");
		lvMain = (ListView) findViewById(R.id.lvOffEdit);
		lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				@SuppressWarnings("unchecked")
				final HashMap<String, String> fic = (HashMap<String, String>) lvMain.getItemAtPosition(position);
				AlertDialog.Builder builder = new AlertDialog.Builder(OfflineEditActivity.this);
				builder.setTitle(fic.get("name"));
				builder.setItems(new String[] { "Переименовать" }, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// which is the index into the items array, and index 0 is its only entry.
						switch (which) {
						case 0:
							showRenameDialog(fic);
							break;
						}
					}
				});
				builder.setCancelable(true);
				builder.create().show();
			}
		});
		// Loading starts only after the listener is set, and the list has no adapter until
		// onPostExecute runs.
		new LoadTask().execute();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void showRenameDialog(final HashMap<String, String> fic) {
		final EditText et = new EditText(this);
		et.setSingleLine(true);
		et.setText(fic.get("name"));
		// Puts the cursor after the old title, so typing adds to it instead of replacing it.
		et.setSelection(et.getText().length());
		new AlertDialog.Builder(this)
				.setTitle("Новое название")
				.setView(et)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Because of the trim, a title made only of spaces counts as empty.
						String name = et.getText().toString().trim();
						// An empty title would leave a blank row in the saved list.
						if (name.equals("")) {
							Toast.makeText(OfflineEditActivity.this, "Название не может быть пустым", Toast.LENGTH_SHORT).show();
							// AlertDialog closes itself after this handler, so an empty name ends
							// the rename with only the toast.
							return;
						}
						new RenameTask().execute(fic.get("id"), name);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create().show();
	}

	/**
	 * Reads id, name and description (columns 0..2) of every saved fic.
	 */
	class LoadTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
		@Override
		protected ArrayList<HashMap<String, String>> doInBackground(Void... params) {
			ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
			// getCursor also creates the table when nothing was saved yet.
			Cursor n = SyncService.getCursor(OfflineEditActivity.this);
			// A null cursor leaves the list empty, which later shows the empty-state view.
			if (n != null) {
				if (n.moveToFirst()) {
					do {
						HashMap<String, String> fic = new HashMap<String, String>();
						// Fields are read by position, not by column name, so any change to the
						// column order behind getCursor would mix them up.
						fic.put("id", n.getString(0));
						fic.put("name", n.getString(1));
						fic.put("description", n.getString(2));
						list.add(fic);
					} while (n.moveToNext());
				}
				// The cursor is closed on the background thread once every row has been copied
				// into a map.
				n.close();
			}
			return list;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, String>> list) {
			super.onPostExecute(list);
			// This runs on the main thread, so swapping fics and the adapter cannot clash with the
			// ListView drawing.
			fics = list;
			lvMain.setAdapter(new SimpleAdapter(OfflineEditActivity.this, fics,
					android.R.layout.simple_list_item_2, new String[] { "name", "description" },
					new int[] { android.R.id.text1, android.R.id.text2 }));
			// Zero rows shows the empty text and any row hides it.
			findViewById(R.id.tvOffEmpty).setVisibility(fics.size() == 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * params: fic id, new name. Changes only the title stored in saved1; the saved pages stay as
	 * they are.
	 */
	class RenameTask extends AsyncTask<String, Void, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			try {
				// The database is opened by name for each rename. Any exception, such as a missing
				// table, is caught and turned into false.
				SQLiteDatabase db = openOrCreateDatabase("fanfics", MODE_PRIVATE, null);
				ContentValues cv = new ContentValues();
				cv.put("name", params[1]);
				int rows = db.update("saved1", cv, "id = ?", new String[] { params[0] });
				db.close();
				// update returns the count of changed rows, so an id that no longer exists gives 0
				// and a false result without any exception.
				return rows > 0;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean ok) {
			super.onPostExecute(ok);
			Toast.makeText(OfflineEditActivity.this, ok ? "Название изменено" : "Ошибка =(", Toast.LENGTH_SHORT).show();
			// The new title reaches the screen only through this reload, because the map in fics
			// is never changed in place.
			new LoadTask().execute();
		}
	}
}
