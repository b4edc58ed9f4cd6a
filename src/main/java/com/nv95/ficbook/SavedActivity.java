/*
 * Lists the fanfics saved for offline reading and lets the user open or delete them. onCreate
 * reads the "ofl" and "sc" extras, then starts SvdEnumTask, which reads SyncService's cursor off
 * the UI thread and binds the rows in onPostExecute. Binding also wires up the handlers: a tap
 * opens FicViewer, and deletion goes through a multi-choice action mode on API 11+ or a long-press
 * dialog on older systems. Every deletion path removes the entries through SyncService and then
 * starts a new SvdEnumTask, so the list is reloaded from the store rather than edited in place.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannedString;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class SavedActivity extends Activity {
	ListView lvMain;
	/**
	 * Set from the "ofl" extra; when true the screen has no up arrow, shows the app name with a
	 * "saved" subtitle, and adds a settings item to the menu.
	 */
	public boolean _offline=false;
	/**
	 * Adapter positions currently checked in action mode; null until initActionMode runs and
	 * cleared each time a new action mode starts.
	 */
	ArrayList<Integer> sel=null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_saved);
		_offline=getIntent().getBooleanExtra("ofl", false);
		if (!_offline) {
			// The up arrow arrives as android.R.id.home, which onOptionsItemSelected handles by
			// finishing.
			if(Build.VERSION.SDK_INT>=11) getActionBar().setDisplayHomeAsUpEnabled(true);
		} else  if(Build.VERSION.SDK_INT>=11) {
			setTitle(getString(R.string.app_name)); 
			getActionBar().setSubtitle(R.string.title_saved);
			if (Build.VERSION.SDK_INT>=16) getActionBar().setIcon(R.drawable.ic_launcher);
		} else setTitle(getString(R.string.app_name)+" - сохранённые");
		if (getIntent().getBooleanExtra("sc", false)) new FbHelper(this).showChangelog();
		lvMain=(ListView)findViewById(R.id.lwSvd);
		new SvdEnumTask().execute(new String[0]);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0,R.id.action_edit,0, "Редактировать").setIcon(android.R.drawable.ic_menu_edit);
		if (_offline) {
			MenuItem mi=menu.add(0,R.id.action_settings,0, R.string.action_settings).setIcon(android.os.Build.VERSION.SDK_INT < 16? android.R.drawable.ic_menu_preferences : R.drawable.ic_action_action_settings);
			// Keeps settings on the bar rather than in overflow.
			if (Build.VERSION.SDK_INT>=11) mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	void initActionMode() {
		// Runs after every reload on API 11+, so each call starts a fresh list together with a
		// fresh listener.
		this.sel=new ArrayList<Integer>();
        lvMain.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        lvMain.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
			@Override
			public void onItemCheckedStateChanged(ActionMode mode, int position,
					long id, boolean checked) {
				if(checked) sel.add(position);
				else sel.remove(sel.indexOf(position));
				mode.setTitle(""+sel.size());
			}
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public boolean onCreateActionMode(ActionMode mode,
					Menu menu) {
				mode.getMenuInflater().inflate(R.menu.msgcontext_multi, menu);
				// Only delete is handled in onActionItemClicked, so move and save are taken off
				// the shared menu.
				menu.removeItem(R.id.action_move);
				menu.removeItem(R.id.action_save);
				sel.clear();
				return true;
			}
			
			@Override
			public boolean onPrepareActionMode(ActionMode mode,
					Menu menu) {
				return true;
			}
			
			@Override
			public boolean onActionItemClicked(ActionMode mode,
					MenuItem item) {
				switch (item.getItemId()) {
				case R.id.action_delete:
					try {
						FicListAdapter ad=(FicListAdapter) lvMain.getAdapter();
						String[] ids=new String[sel.size()];
						for (int i=0; i<sel.size(); i++) {
							// Urls carry the ".htm" that SvdEnumTask appended; cutting at the last
							// dot gives back the stored id, e.g. "123.htm" becomes "123".
							ids[i]=ad.getFicLi(sel.get(i).intValue()).url;
							ids[i]=ids[i].substring(0, ids[i].lastIndexOf("."));
						}
						SyncService.remove(SavedActivity.this, ids);
						Toast.makeText(getApplicationContext(), "Фанфики удалёны", Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						Toast.makeText(getApplicationContext(), "Ошибка =(", Toast.LENGTH_SHORT).show();
					} new SvdEnumTask().execute(new String[0]);
					break;
					
				default:
					break;
				}
				return true;
			}
			
			@Override
			public void onDestroyActionMode(ActionMode mode) {}
		});
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.action_edit:
			startActivity(new Intent(this, OfflineEditActivity.class));
			break;
		case R.id.action_settings:
			this.startActivity(new Intent(this, SettingsActivity.class));
			break;
		default:
			return super.onOptionsItemSelected(item);
		} return true;
	}
	
	/**
	 * Each run builds a new fics list in the background and a new adapter on the UI thread,
	 * replacing whatever the list showed before.
	 */
	class SvdEnumTask extends AsyncTask<String, Void, String> {
		ArrayList<FicLi> fics;
		@Override
		protected String doInBackground(String[] params) {
			// A null cursor is treated like an empty store, giving an empty list and the
			// empty-text view.
			Cursor n=SyncService.getCursor(SavedActivity.this);
			fics=new ArrayList<FicLi>();
			if (n!=null) {
				if (n.moveToFirst()) {
					do {
						// Column 0 gets ".htm" appended to form the url that both delete paths
						// later strip back off; column 2 is wrapped in a SpannedString.
						fics.add(new FicLi(n.getString(1), n.getString(0) + ".htm", 0,  new SpannedString(n.getString(2)),false,false,true));
					} while(n.moveToNext());
				}
				n.close();
			}
			return "";
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any exception while binding is swallowed, leaving the list unchanged with no
			// message.
			try {
			findViewById(R.id.progressBar).setVisibility(View.GONE);
			if (lvMain!=null) {

				FicListAdapter ad= new FicListAdapter(SavedActivity.this, fics);
				if (fics.size()==0) 
					findViewById(R.id.tvEmpt).setVisibility(View.VISIBLE);
				else
					findViewById(R.id.tvEmpt).setVisibility(View.GONE);
				lvMain.setAdapter(ad);
				lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						// The path comes from the tag on the row's title view, not from fics, and
						// is passed to FicViewer as "fpath".
						String furl = view.findViewById(R.id.f_i_title).getTag().toString();
						Intent ni = new Intent(SavedActivity.this, FicViewer.class);
						ni.putExtra("fpath",furl);
						startActivity(ni);
					}

				});
				// On API 11+ deletion uses the multi-select action mode; older systems get a
				// long-press dialog instead.
				if (Build.VERSION.SDK_INT>=11) initActionMode();
				else {
					lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?>  adapterView, View view, int position,
								long id) {

							AlertDialog.Builder builder = new AlertDialog.Builder(SavedActivity.this);
							final View vi = view;

							builder.setItems(getResources().getStringArray(R.array.svm), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int item) {
									final String furl = vi.findViewById(R.id.f_i_title).getTag().toString();
									switch (item) {
									// Entry 0 of R.array.svm deletes the one fanfic, stripping the
									// extension the same way the multi-delete path does.
									case 0:
										try {
											SyncService.remove(SavedActivity.this, furl.substring(0, furl.lastIndexOf(".")));
											Toast.makeText(getApplicationContext(), "Фанфик удалён", Toast.LENGTH_SHORT).show();
										} catch (Exception e) {
											Toast.makeText(getApplicationContext(), "Ошибка =(", Toast.LENGTH_SHORT).show();
										} new SvdEnumTask().execute(new String[0]);
										break;
									}
								} });
							String tt = ((TextView)view.findViewById(R.id.f_i_title)).getText().toString();
							builder.setTitle(tt);
							builder.setCancelable(true);
							builder.create().show();
							return true;
						}
					});
				}
			}
			} catch (Exception e) {
			}
		}

		@Override
		protected void onPreExecute() {
		}
	}
}
