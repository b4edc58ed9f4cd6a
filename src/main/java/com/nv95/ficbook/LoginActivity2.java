/*
 * Signs a user in to the ficbook mobile site from a login form, with nickname suggestions, a
 * show-password toggle, an anonymous-mode preference and a guest entry. Typing in the login field
 * drives PlacesAutoCompleteAdapter's filter, which calls autocomplete on a worker thread to fetch
 * matching author nicknames. Submitting from the password field or the sign-in button starts a
 * LoginTask. It logs in through FbSession, then loads the profile link page to confirm the session
 * and pull out an author id. On success it stores that id under "aid" and opens MainActivity;
 * otherwise it shows an error dialog. The guest button instead logs in as guest and opens
 * FindActivity with the "guem" extra.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.nodes.Document;

public class LoginActivity2 extends Activity {
	/**
	 * Author id set by LoginTask on its worker thread and read in onPostExecute; it is saved to
	 * preferences only when the result is 0, and reset to empty when extraction throws.
	 */
	String aid="";
	
	/**
	 * Suggests author nicknames while the login is typed. resultList is replaced on the UI thread
	 * when a filter pass publishes, and getCount reports 0 until the first pass finishes.
	 */
	private class PlacesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {
	    private ArrayList<String> resultList;

	    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	    }

	    @Override
	    public int getCount() {
	        return resultList!=null?resultList.size():0;
	    }

	    @Override
	    public String getItem(int index) {
	        return resultList.get(index);
	    }

	    @Override
	    public Filter getFilter() {
	        Filter filter = new Filter() {
	            @Override
	            protected FilterResults performFiltering(CharSequence constraint) {
	                FilterResults filterResults = new FilterResults();
	                // performFiltering runs off the UI thread, so the network call inside
	                // autocomplete happens there; with a null constraint the results stay empty
	                // with count 0.
	                if (constraint != null) {
	                    // Retrieve the autocomplete results.
	                    ArrayList<String> list = autocomplete(constraint.toString());
	                    
	                    // Assign the data to the FilterResults
	                    filterResults.values = list;
	                    filterResults.count = list.size();
	                }
	                return filterResults;
	            }

	            @Override
	            protected void publishResults(CharSequence constraint, FilterResults results) {
	                // resultList is replaced only when a constraint was given, so a null
	                // constraint keeps the old list; an empty result invalidates the dropdown
	                // instead of notifying a change.
	                if (constraint != null) resultList = (ArrayList<String>) results.values;
	                if (results != null && results.count > 0) {
	                    notifyDataSetChanged();
	                }
	                else {
	                    notifyDataSetInvalidated();
	                }
	            }
	        };
	        return filter;
	    }
	}
	
	/**
	 * Posts the typed text, URL-encoded, to the author autocomplete endpoint and collects the
	 * nickname field of each returned object. A JSON parse error returns the list built so far,
	 * possibly empty.
	 */
	private ArrayList<String> autocomplete(String input) {
		ArrayList<String> resultList = new ArrayList<String>();
		try {
			FbSession fbook=new FbSession(this.getApplicationContext());
            JSONArray response=new JSONArray(fbook.postAjax("https://mobile.ficbook.net/ajax/author_ac?term="+URLEncoder.encode(input), new String[]{"",""}));
            int l=response.length();
            // Up to 20 results are all kept, e.g. 15 gives 15, while more than 20, e.g. 25, keeps
            // only the first 10.
            if (l>20) l=10;
			for (int i=0;i<l;i++) resultList.add(response.getJSONObject(i).getString("nickname"));
		} catch (JSONException e) {
		}
        return resultList;
    }
	
	private boolean eflag=false;
	private AutoCompleteTextView mEmailView;
	private EditText mPasswordView;
    boolean checkInternetConnection() {
        // checks if there is internet connectivity
        ConnectivityManager conMgr = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when there is an active network that reports both available and connected; no
        // active network gives false.
        return conMgr.getActiveNetworkInfo() != null && conMgr.getActiveNetworkInfo().isAvailable()
                && conMgr.getActiveNetworkInfo().isConnected();
    } 
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.login, menu);
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
		// Below API 11 the checked state of the show-password item is shown in its title,
		// switching between the hide and show strings each time the menu is prepared.
		if (Build.VERSION.SDK_INT<11){	//pre-honeyComb auto change menu
			if (menu.findItem(R.id.action_showpass).isChecked()){
				menu.findItem(R.id.action_showpass).setTitle(R.string.action_hide_pass);
			}else{
				menu.findItem(R.id.action_showpass).setTitle(R.string.action_show_pass);
			}	
		}
        return super.onPrepareOptionsMenu(menu);
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_showpass: // Show password 
					// Toggles the checked state first, then picks the visible or masked password
					// input type from the new state; both keep TYPE_CLASS_TEXT.
					item.setChecked(!item.isChecked());
					if (item.isChecked()) {
						   mPasswordView.setInputType(  InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT); 
					 } else {
						   mPasswordView.setInputType(  InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
					}
				break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login2);
		
		//----------------Checking connection (basic)----------------------
        if (!checkInternetConnection()) {
        	// Without connectivity a dialog is shown whose cancel closes the activity; the rest of
        	// setup still runs beneath it.
        	AlertDialog errex=new AlertDialog.Builder(this).setTitle(R.string.no_connection)
			.setIcon(android.R.drawable.ic_dialog_alert).setOnCancelListener(new OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					finish();		
				}})
        	.create();
			errex.show();
        }
        
        //--------------style cfg-----------------------
        if (Build.VERSION.SDK_INT>=16 && getActionBar()!=null){
        	getActionBar().setIcon(R.drawable.ic_launcher);
        }

        //----------------login form-------------------------
        mEmailView = (AutoCompleteTextView) findViewById(R.id.email);
        // Uses the dropdown row layout from API 11 on and a plain list row below it.
        mEmailView.setAdapter(new PlacesAutoCompleteAdapter(this, (Build.VERSION.SDK_INT>=11 ? android.R.layout.simple_dropdown_item_1line : android.R.layout.simple_list_item_1)));

        mPasswordView = (EditText) findViewById(R.id.password);
        mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // Both the custom login IME action and IME_NULL, e.g. a hardware Enter, submit the
                // form with the same arguments as the sign-in button: login text, then password.
                if (id == R.id.login || id == EditorInfo.IME_NULL) {
                    new LoginTask().execute(mEmailView.getText().toString(),mPasswordView.getText().toString());
                    return true;
                }
                return false;
            }
        });
        mEmailView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Picking a suggested nickname moves focus straight to the password field.
				mPasswordView.requestFocus();
			}
		});

        findViewById(R.id.sign_in_button).setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //attempt-----------------
                        new LoginTask().execute(mEmailView.getText().toString(),mPasswordView.getText().toString());
                    }
                });
        //----------------buttons(cancel)-----------------------
        findViewById(R.id.button_exit).setOnClickListener( new OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        
        //----------------Anonymous checkbox-----------------------------
        ((CheckBox)findViewById(R.id.checkBox_anon)).setChecked(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("use_anon", false));
        findViewById(R.id.checkBox_anon).setOnClickListener(new OnClickListener(){
		public void onClick(View view) {
			// Saves the box state to use_anon on every click; the box was seeded from the same key
			// just above, defaulting to false.
			PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putBoolean("use_anon", ((CheckBox)findViewById(R.id.checkBox_anon)).isChecked()).commit();
		}});
        
        //---------------Guest mode---------------------------------
        findViewById(R.id.g_mode).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity2.this);
				builder.setTitle("Гостевой режим")
			       .setMessage(R.string.str_guestinfo)
			       .setIcon(android.R.drawable.ic_dialog_info)
			       .setCancelable(false)
			       .setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			               dialog.cancel();
			               // The guest login happens after the dialog is cancelled; FindActivity
			               // gets guem=true and this activity finishes, so Back does not return to
			               // the form.
			               new FbSession(getApplicationContext()).loginGuest();
			               Intent intent=new Intent(LoginActivity2.this, FindActivity.class);
			                intent.putExtra("guem", true);
			                startActivity(intent);
			                finish();
			           }
			       });
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}		
		
	/**
	 * Runs the sign-in off the UI thread behind a non-cancelable progress dialog. doInBackground
	 * returns 0 for success with aid set, 1 for rejected credentials or an unconfirmed session, 2
	 * for an IOException and -1 for any other exception. onPostExecute maps these codes to
	 * navigation or an error dialog.
	 */
	class LoginTask extends AsyncTask<String, Integer, Integer>{
		ProgressDialog pd = new ProgressDialog(LoginActivity2.this);
		int er=0;
		@Override
		protected void onPreExecute() {
			pd.setMessage(getString(R.string.wait_msg));
			pd.setTitle(R.string.title_activity_login);
			pd.setCancelable(false);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setIndeterminate(true);
			// A max of 2 matches the two publishProgress steps: 1 after login and 2 after the
			// profile page loads; the bar stays indeterminate until the first update.
			pd.setMax(2);
			pd.show();
		}
		
		@Override
		protected Integer doInBackground(String... params) {
			Document response;
			try {
				// A false Login result returns 1 before any progress is published.
				if (!new FbSession(getApplicationContext()).Login(params[0], params[1])){
					return 1;
				}
				publishProgress(1);
				response=new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/home/link_to_profile");
				publishProgress(2);
				// matches compares the whole title with the authorization-required text; when they
				// are equal the login did not hold, so the session is logged out and 1 is
				// returned.
				if (!response.title().matches("Требуется авторизация")){//проверка авторизации
					try{
						aid=response.select("img").first().attr("src");
						// The id is the file name of the first image's src with its last four
						// characters removed, e.g. a src ending in /12345.jpg gives 12345. A
						// missing image or a too-short name throws, which clears aid and falls
						// through to return 1.
						aid=aid.substring(aid.lastIndexOf("/")+1,aid.length()-4);
						return 0;
					}catch(Exception e){
						aid="";
					}
				}else{
					new FbSession(getApplicationContext()).Logout();
				}
				return 1;
			} catch (IOException e) {	//ошибка загрузки из сети (исключение)
				return 2;
			}catch(Exception ex){ //неизвестные ошибки
				return -1;
			}
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			try{
				// Leaves indeterminate mode on the first update so the bar shows 1 of 2, then 2 of
				// 2.
				pd.setIndeterminate(false);
				pd.setProgress(values[0]);
			}catch (Exception e){
				e.printStackTrace();
			}
		}
		
		@Override
		protected void onPostExecute(Integer res) {
			super.onPostExecute(res);
			pd.dismiss();
			String message="";
			switch(res){
			case 0:																									//успешный вход, переход к нужной деятельности
				Toast.makeText(LoginActivity2.this, getString(R.string.legsuc_msg), Toast.LENGTH_SHORT).show();
				// aid is written before MainActivity is opened.
				PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit().putString("aid", aid).commit();
				Intent intent=new Intent(LoginActivity2.this, MainActivity.class);
	            startActivity(intent);
	            finish();
				return;
			case 1:																									//неудачный вход
				message=getString(R.string.logfail_msg);
				break;
			case 2:																									//ошибка сети
				message=getString(R.string.e_io);
				// The first network error only sets eflag; from the second one onward in this
				// activity, the message also carries the try-anonymous hint.
				if (eflag) message+=getString(R.string.try_on_anon);
				else eflag=true;
				break;
			default:
				// Reached for -1, i.e. any exception other than IOException.
				message="Неизвестная ошибка!";
			}
			AlertDialog errex=new AlertDialog.Builder(LoginActivity2.this).setTitle(R.string.title_activity_login)
					.setMessage(message).setIcon(android.R.drawable.ic_dialog_alert).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();		
						}})
											.create();
			errex.show();
		}
	}
}
