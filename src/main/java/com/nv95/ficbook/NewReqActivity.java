/*
 * Collects a new request form and posts it to the site's request-add endpoint. The category
 * spinner starts FandomListTask, which loads the fandom names and ids of the chosen group into
 * Fandoms and Ids. Picking a name in the autocomplete field stores its index in SelFandom. The
 * genre and warning dialogs toggle the shared Genres and Warns flag arrays in place. The save
 * button checks the form, turns it into an alternating list of parameter names and values, and
 * hands it to SaveInfoTask, which closes the screen on success.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewReqActivity extends Activity {
	/**
	 * Fandom names and their ids sit at matching indexes. FandomListTask replaces both lists
	 * together, so index i in one belongs to index i in the other.
	 */
	ArrayList<String> Fandoms=new ArrayList<String>();
	ArrayList<String> Ids=new ArrayList<String>();
	ArrayList<String> GenreList = new ArrayList<String>();
	ArrayList<String> WarnList = new ArrayList<String>();
	/**
	 * Checked state for the genre and warning dialogs, indexed like GenreList and WarnList. The
	 * dialogs read and write these arrays directly, so picks survive closing and reopening a
	 * dialog.
	 */
	boolean[] Genres=new boolean[35];
	boolean[] Warns=new boolean[20];
	/**
	 * Maps a spinner position to the fandom_group_id that is sent, e.g. position 6 sends 9 and
	 * position 7 sends 7. Position 7 is also the one category for which no fandom list is loaded.
	 */
	int[] cat=new int[] {1,2,3,4,5,6,9,7,10,11};
	/**
	 * Turns a warning's list index into the value sent as warnings[]: index n gives 10+n, so index
	 * 3 sends 13, and index 20 gives 60.
	 */
	int WarnId(int n){
		if (n==20) return 60;
		return 10+n;
	}
	
	/**
	 * Index into Ids of the picked fandom. FandomListTask sets it to -1, and any value outside Ids
	 * makes save refuse.
	 */
	int SelFandom=7;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_newreq);

		// getActionBar exists only from API 11; the up arrow it enables is handled in
		// onOptionsItemSelected.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				if (getActionBar() != null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			} catch (Exception e) {
			}
		}

		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						finish();
					}
				});

		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					@SuppressWarnings("deprecation")
					public void onClick(View v) {
						// Built as name, value, name, value, so each added name must be followed
						// by exactly one added value. Repeated names such as ratings[] carry
						// multi-valued fields.
						ArrayList<String> params = new ArrayList<String>();
						String text;
						params.add("title");
						text = ((EditText) findViewById(R.id.editText_title))
								.getText().toString();
						if (text.length() == 0) {
							Toast.makeText(
									NewReqActivity.this,
									getString(R.string.str_fieldisempty)
											+ " Название", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						params.add(text);
						// The same spinner position picks both the group id from cat and whether a
						// fandom must be chosen.
						int pos = ((Spinner) findViewById(R.id.spinner_category))
								.getSelectedItemPosition();
						params.add("fandom_group_id");
						params.add("" + cat[pos]);
						params.add("fandom_id[]");
						if (pos != 7) {
							// no fandom picked from the list
							if (SelFandom < 0 || SelFandom >= Ids.size()) {
								Toast.makeText(
										NewReqActivity.this,
										getString(R.string.str_fieldisempty)
												+ " Фандом", Toast.LENGTH_SHORT)
										.show();
								return;
							}
							params.add(Ids.get(SelFandom));
						} else
							params.add("1");
						text = ((EditText) findViewById(R.id.editText_paring))
								.getText().toString();
						params.add("paring");
						params.add(text);
						params.add("description");
						text = ((EditText) findViewById(R.id.editText_description))
								.getText().toString();
						if (text.length() == 0) {
							Toast.makeText(
									NewReqActivity.this,
									getString(R.string.str_fieldisempty)
											+ " Описание", Toast.LENGTH_SHORT)
									.show();
							return;
						}
						params.add(text);

						// Each checked rating box adds its own ratings[] pair, so several ratings
						// can be sent; with none checked, no rating is sent at all.
						if (((CheckBox) findViewById(R.id.checkBox_rating_g))
								.isChecked()) {
							params.add("ratings[]");
							params.add("5");
						}
						if (((CheckBox) findViewById(R.id.checkBox_rating_pg13))
								.isChecked()) {
							params.add("ratings[]");
							params.add("6");
						}
						if (((CheckBox) findViewById(R.id.checkBox_rating_r))
								.isChecked()) {
							params.add("ratings[]");
							params.add("7");
						}
						if (((CheckBox) findViewById(R.id.checkBox_rating_nc17))
								.isChecked()) {
							params.add("ratings[]");
							params.add("8");
						}
						if (((CheckBox) findViewById(R.id.checkBox_rating_nc21))
								.isChecked()) {
							params.add("ratings[]");
							params.add("9");
						}
						
						text = "";
						// GenreList dropped the first entry of the genres array, so dialog index i
						// is read as entry i+1 of this array; e.g. the first dialog item sends
						// genres_u[1].
						String[] genres = getResources().getStringArray(R.array.genres_u);
						for (int i = 0; i < GenreList.size(); i++) {
							if (Genres[i]) {
								text += genres[i+1]+",";
								params.add("genres[]");
								params.add(genres[i+1]);
							}
						}
						// text is built only to test that at least one genre is checked; the
						// request is not sent without one.
						if (text.length() == 0){
							Toast.makeText(NewReqActivity.this,getString(R.string.str_fieldisempty)+" Жанр", Toast.LENGTH_SHORT).show();
							return;
						}
						
						// Warnings are optional; each checked one adds a warnings[] pair through
						// WarnId.
						for (int i = 0; i < WarnList.size(); i++) {
							if (Warns[i]) {
								params.add("warnings[]");
								params.add(""+WarnId(i));
							}
						}
						
						// This pair is added only after every check has passed.
						params.add("do_add");
						params.add("submit");
						
						new SaveInfoTask().execute(params.toArray(new String[params.size()]));
					}
				});

		Spinner sp = (Spinner) findViewById(R.id.spinner_category);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				getResources().getStringArray(R.array.cats));
		sp.setAdapter(adapter);
		// Starts on position 7, the category that needs no fandom, so no list is loaded when the
		// screen opens; a selection event for it only hides the fandom field.
		sp.setSelection(7);
		sp.setOnItemSelectedListener(new OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
					View itemSelected, int selectedItemPosition, long selectedId) {
				findViewById(R.id.autoCompleteTextView_fandom).setVisibility(
						View.GONE);
				// Any other category starts a fresh load for its group, and the field stays hidden
				// until that load finishes.
				if (selectedItemPosition != 7)
					new FandomListTask()
							.execute(cat[selectedItemPosition]);

			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		((AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_fandom)).setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View itemclicked, int pos, long id) {
				// Looks up the chosen text in Fandoms rather than using pos, since pos indexes the
				// autocomplete's filtered list. Text not found gives -1, which save rejects. The
				// soft keyboard is then hidden.
				SelFandom=Fandoms.indexOf(((AutoCompleteTextView) findViewById(R.id.autoCompleteTextView_fandom)).getText().toString());
				(NewReqActivity.this).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
			}});

		// The first entry of the genres array is removed, so each GenreList index is one less than
		// the resource's.
		Collections.addAll(GenreList, getResources().getStringArray(R.array.genres));
		GenreList.remove(0);
		findViewById(R.id.button_genres).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						(new AlertDialog.Builder(NewReqActivity.this))
								.setMultiChoiceItems(
										GenreList
												.toArray(new String[GenreList.size()]),
										Genres,
										new DialogInterface.OnMultiChoiceClickListener() {
											public void onClick(
													DialogInterface d,
													int n, boolean flag) {
												// Writes the flag at once, so a toggle is kept even
												// if the dialog is left without pressing OK.
												Genres[n] = flag;
											}
										})
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface d, int n) {
												d.dismiss();
												// Joins the checked names with ", " and trims the
												// trailing separator, e.g. "A, B, " becomes "A, B".
												// With none checked, the button goes back to the
												// default label.
												String text = "";
												for (int i = 0; i < GenreList
														.size(); i++)
													if (Genres[i])
														text += GenreList
																.get(i)
																+ ", ";
												if (text.length() == 0)
													((Button) findViewById(R.id.button_genres))
															.setText(R.string.str_select);
												else
													((Button) findViewById(R.id.button_genres))
															.setText(text
																	.substring(
																			0,
																			text.length() - 2));
											}
										})
								.setNeutralButton(
										"Сброс",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface d, int n) {
												// Clears every flag and resets the label; the dialog
												// closes after the neutral button.
												for (int i = 0; i < GenreList
														.size(); i++)
													Genres[i] = false;
												((Button) findViewById(R.id.button_genres))
														.setText(R.string.str_select);
											}
										}).setTitle("Жанры:").create().show();
					}
				});
		// Warnings keep every entry of their array, unlike genres.
		Collections.addAll(WarnList, getResources().getStringArray(R.array.warns));
		findViewById(R.id.button_warns).setOnClickListener(
				new View.OnClickListener() {
					public void onClick(View v) {
						(new AlertDialog.Builder(NewReqActivity.this))
								.setMultiChoiceItems(
										WarnList
												.toArray(new String[WarnList.size()]),
										Warns,
										new DialogInterface.OnMultiChoiceClickListener() {
											public void onClick(
													DialogInterface d,
													int n, boolean flag) {
												Warns[n] = flag;
											}
										})
								.setPositiveButton(
										android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface d, int n) {
												d.dismiss();
												String text = "";
												for (int i = 0; i < WarnList
														.size(); i++)
													if (Warns[i])
														text += WarnList
																.get(i)
																+ ", ";
												if (text.length() == 0)
													((Button) findViewById(R.id.button_warns))
															.setText(R.string.str_select);
												else
													((Button) findViewById(R.id.button_warns))
															.setText(text
																	.substring(
																			0,
																			text.length() - 2));
											}
										})
								.setNeutralButton(
										"Сброс",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface d, int n) {
												for (int i = 0; i < WarnList
														.size(); i++)
													Warns[i] = false;
												((Button) findViewById(R.id.button_warns))
														.setText(R.string.str_select);
											}
										}).setTitle("Предупреждения:").create().show();
					}
				});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch(item.getItemId()) {
	        // The action bar's up arrow closes the screen like Cancel does.
	        case android.R.id.home:
	        finish();
	        return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Posts the form parameters on a worker thread while a non-cancelable progress dialog blocks
	 * the screen.
	 */
	class SaveInfoTask extends AsyncTask<String, Void, Boolean> {
		String u;
		ProgressDialog pd;

		@Override
		protected Boolean doInBackground(String[] params) {
			Boolean good = true;
			try {
				Object ans = (new FbSession(getApplicationContext()))
						.postForm(
								"https://mobile.ficbook.net/requests/add",
								params);
				u = ans.toString();
				// Any exception from the post, including a null reply reaching toString, is
				// reported as failure.
				good=u!=null;
			} catch (Exception e) {
				e.printStackTrace();
				good = false;
			}
			return good;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			pd.dismiss();

			// On success the screen closes; on failure it stays open with the entered data, so
			// Save can be pressed again.
			if (result) {
				Toast.makeText(NewReqActivity.this, "Заявка добавлена", Toast.LENGTH_SHORT)
						.show();
				finish();
			} else {
				Toast.makeText(NewReqActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT)
						.show();
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd = new ProgressDialog(NewReqActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Обработка...");
			pd.show();
		}
	}

	/**
	 * Loads the fandom list of one group. onPreExecute hides and empties the current list,
	 * doInBackground fills the task's own lists from a JSON array of objects with main_title and
	 * id, and onPostExecute swaps them in.
	 */
	class FandomListTask extends AsyncTask<Integer, Void, String> {
		ArrayList<String> lst = new ArrayList<String>(), ids = new ArrayList<String>();
		int result = 0;

		@Override
		protected String doInBackground(Integer[] params) {
			try {
				JSONArray q = new JSONArray((new FbSession(
						getApplicationContext()))
						.postAjax(
								"https://mobile.ficbook.net/ajax/fandom_list",
								new String[] { "group_id", params[0].toString() }));
				JSONObject fandom;
				lst = new ArrayList<String>();
				for (int i = 0; i < q.length(); i++) {
					fandom = q.getJSONObject(i);
					// Names and ids are added in the same order, which keeps the two lists
					// index-aligned.
					lst.add(fandom.get("main_title").toString());
					ids.add(fandom.get("id").toString());
				}
				result = 4;
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// the task's own lists, filled on the worker thread, are shown from here on
			Fandoms = lst;
			Ids = ids;
			findViewById(R.id.block_load).setVisibility(View.GONE);
			// The field is shown only when the group has at least one fandom; an empty or failed
			// load leaves it hidden.
			if (Fandoms.size() != 0) {
				findViewById(R.id.autoCompleteTextView_fandom).setVisibility(
						View.VISIBLE);
			}
			((AutoCompleteTextView)findViewById(R.id.autoCompleteTextView_fandom)).setAdapter(new ArrayAdapter<String>(NewReqActivity.this,
                    android.R.layout.simple_list_item_1, Fandoms));
			// Any earlier pick is discarded, because its index referred to the old list.
			SelFandom=-1;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.autoCompleteTextView_fandom).setVisibility(
					View.GONE);
			findViewById(R.id.block_load).setVisibility(View.VISIBLE);
			// With Ids empty during loading, a save finds SelFandom outside Ids and is refused.
			Fandoms.clear();
			Ids.clear();
		}
	}
}
