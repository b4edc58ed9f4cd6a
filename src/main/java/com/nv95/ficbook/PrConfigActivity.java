/*
 * Edits the signed-in user's profile settings on the ficbook mobile site. On creation, a
 * background task fetches the settings page through FbSession and copies checkbox, spinner and
 * city state from the page's form table into the widgets. Three autocomplete adapters query the
 * site's location endpoint as the user types. A picked country narrows region queries and a picked
 * region narrows city queries, through the shared country, regio and city fields. Saving flattens
 * the widgets into alternating name/value strings, which SavePrefTask posts as a multipart form
 * with the stored login cookie; the screen closes on a 200 or 302 reply.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PrConfigActivity extends Activity {
	
	/**
	 * The adapters are kept as fields so the item-click listeners can map a clicked dropdown
	 * position back to its FbPlace through getPlace.
	 */
	private RegiosAutoCompleteAdapter regiosAdapter;
	private CitiesAutoCompleteAdapter cityesAdapter;
	private CountriesAutoCompleteAdapter countriesAdapter;
	
	/**
	 * Null means nothing is picked, and the save then sends an empty id. The region and city
	 * adapters read country and regio from their filter worker threads to narrow their queries.
	 * Only city is restored from the loaded page.
	 */
	private FbPlace country=null;
	private FbPlace regio=null;
	private FbPlace city=null;
	
	
	/**
	 * Pairs the id sent to the server with the name shown in the dropdown. The no-argument
	 * constructor is used by LoadPrefTask, which fills both fields afterwards.
	 */
	private class FbPlace {
		private FbPlace(String id, String name) {
			this.id = id;
			this.name = name;
		}
		private FbPlace() {
		}
		public String id;
		public String name;
	}
	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_prconfig);
			
		
		// getActionBar only exists from API 11. The catch keeps devices or themes without an
		// action bar running, and they just lack the Up arrow.
		if (Build.VERSION.SDK_INT >= 11) {
			try {
				if (getActionBar()!=null) {
					getActionBar().setDisplayHomeAsUpEnabled(true);
				}
			}
			catch (Exception ex) {}
		}
				
		// Item order matters: on save and on load, positions 0, 1 and 2 map to enabled, regonly
		// and disabled.
		Spinner spinnerAllowPm=(Spinner) findViewById(R.id.spinner_allowpm);
		spinnerAllowPm.setAdapter(
				new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
						getResources().getStringArray(R.array.allowpm)));
		
		// The selected position itself is sent as the criticism value, and on load it is matched
		// to option values 0 to 3.
		Spinner spinnerCriticism=(Spinner) findViewById(R.id.spinner_criticism);
		spinnerCriticism.setAdapter(
				new ArrayAdapter<String>(this,android.R.layout.simple_spinner_item,
						getResources().getStringArray(R.array.criticism)));
		
		AutoCompleteTextView actvCountry=(AutoCompleteTextView) findViewById(R.id.actv_contry);
		// The dropdown row layout depends on the API level: simple_dropdown_item_1line on 11 and
		// above, simple_list_item_1 below.
		actvCountry.setAdapter(countriesAdapter=new CountriesAutoCompleteAdapter(this,
				Build.VERSION.SDK_INT>=11 ? android.R.layout.simple_dropdown_item_1line : android.R.layout.simple_list_item_1));
		actvCountry.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes the adapter's resultList as last published, which is the
				// list the dropdown row came from. Focus then moves on to the region field.
				country=countriesAdapter.getPlace(position);
				findViewById(R.id.actv_regio).requestFocus();
			}
		});
		
		
		AutoCompleteTextView actvRegio=(AutoCompleteTextView) findViewById(R.id.actv_regio);
		actvRegio.setAdapter(regiosAdapter=new RegiosAutoCompleteAdapter(this,
				Build.VERSION.SDK_INT>=11 ? android.R.layout.simple_dropdown_item_1line : android.R.layout.simple_list_item_1));
		actvRegio.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The picked region is also sent as region_id in later city queries.
				regio=regiosAdapter.getPlace(position);
				findViewById(R.id.actv_city).requestFocus();
			}
		});
		
		AutoCompleteTextView actvCity=(AutoCompleteTextView) findViewById(R.id.actv_city);
		// Same layout choice as for country and region, with the condition written the other way
		// round.
		actvCity.setAdapter(cityesAdapter=new CitiesAutoCompleteAdapter(this,
				Build.VERSION.SDK_INT<11 ? android.R.layout.simple_list_item_1 : android.R.layout.simple_dropdown_item_1line));
		actvCity.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// If the user later empties this field, the save still sends an empty city id,
				// because the text length is checked there.
				city=cityesAdapter.getPlace(position);
			}
		});
		
		//find buttons
		findViewById(R.id.button_cancel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		findViewById(R.id.button_pref).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						startActivity(new Intent(PrConfigActivity.this,PreferencesActivity.class));
					}
				});
		// Builds a flat list in which each even index holds a form field name and the following
		// odd index its value. SavePrefTask reads it two at a time.
		findViewById(R.id.button_save).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						ArrayList<String> postParams=new ArrayList<>();
						// An unchecked box adds nothing at all, the way a browser omits unchecked
						// checkboxes from a form.
						if (((CheckBox)findViewById(R.id.checkBox_pm2email)).isChecked()) {
							postParams.add("pm2email");
							postParams.add("on");
						}
						if (((CheckBox)findViewById(R.id.checkBox_comm2email)).isChecked()) {
							postParams.add("comm2email");
							postParams.add("on");
						}
						if (((CheckBox)findViewById(R.id.checkBox_allowanoncomm)).isChecked()) {
							postParams.add("allowanoncomm");
							postParams.add("on");
						}
						Spinner spinnerCriticism=(Spinner) findViewById(R.id.spinner_criticism);
						postParams.add("criticism");
						// For example, the third entry selected gives "2".
						postParams.add(""+spinnerCriticism.getSelectedItemPosition());
						Spinner spinnerAllowPm=(Spinner) findViewById(R.id.spinner_allowpm);
						postParams.add("allowpm");
						// Position 1 sends "regonly" and position 2 sends "disabled". Position 0,
						// or any other value such as -1 for no selection, sends "enabled".
						switch (spinnerAllowPm.getSelectedItemPosition()) {
							case 1: postParams.add("regonly"); break;
							case 2: postParams.add("disabled"); break;
							default: postParams.add("enabled"); break;
						}
						if (((CheckBox)findViewById(R.id.checkBox_participate_in_ratings)).isChecked()) {
							postParams.add("participate_in_ratings");
							postParams.add("on");
						}
						postParams.add("country");
						// Only ids from a dropdown pick are sent. Text typed without picking
						// leaves the earlier FbPlace, or an empty id if there was none.
						postParams.add(country==null ? "" : country.id);
						postParams.add("region");
						postParams.add(regio==null ? "" : regio.id);
						postParams.add("city");
						AutoCompleteTextView actvCity=(AutoCompleteTextView) findViewById(R.id.actv_city);
						// An empty text field sends an empty city, even if city was set by the
						// load or by an earlier pick.
						postParams.add(actvCity.getText().length()==0 || city==null ? "" : city.id);
						postParams.add("do_save");
						postParams.add("submit");
						
						// The array is sized exactly to the list, so its length is even, as
						// SavePrefTask's pairwise loop needs.
						new SavePrefTask().execute(postParams.toArray(new String[postParams.size()]));
					}
				});
		//download prefs
		new LoadPrefTask().execute();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// From API 16, when an action bar exists, the bottom button row is hidden and replaced by
		// an OK action.
		if (Build.VERSION.SDK_INT>=16 && getActionBar()!=null) {
			findViewById(R.id.block_bottom).setVisibility(View.GONE);
			// The ibOk id is handled in onOptionsItemSelected by clicking the Save button, so the
			// menu and the button share one save path.
			MenuItem miok=menu.add(0, R.id.ibOk, 0, "OK");
			miok.setIcon(R.drawable.ic_action_navigation_check);
			miok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks items handled here; any other item falls through to the superclass result.
		boolean res=true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		case R.id.ibOk:
			// callOnClick runs the listener set in onCreate. It needs API 15, and this item is
			// only added from API 16.
			findViewById(R.id.button_save).callOnClick();
			break;
		default:
			res=super.onOptionsItemSelected(item);
		}
		return res;
	}

	/**
	 * Maps places to their names in list order; an empty list gives a zero-length array.
	 */
	static String[] PLacesToStrings(ArrayList<FbPlace> countries) {
		String[] res=new String[countries.size()];
		for (int i=0;i<countries.size();i++) {
			res[i]=countries.get(i).name;
		}
		return res;
	}
		
	
	/**
	 * onPreExecute shows a progress dialog that cannot be cancelled. doInBackground posts the form
	 * off the UI thread. onPostExecute either closes the screen or shows an error toast and stays,
	 * so the user can retry.
	 */
	class SavePrefTask extends AsyncTask<String, Void, Boolean> {
				
		ProgressDialog pd;

		@Override
		protected Boolean doInBackground(String[] values) {
			try {
				
				// Builds a new HTTP/1.1 client for each save.
				HttpParams params = new BasicHttpParams();
				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				DefaultHttpClient mHttpClient=new DefaultHttpClient(params);
				
				HttpPost request=new HttpPost("https://mobile.ficbook.net/home/settings");
		        MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
		        // Missing login or md5_pass preferences become empty values in the Cookie header.
		        SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				String mLogin=sPref.getString("login", "");
				String md5_pass=sPref.getString("md5_pass", "");
				request.addHeader("Cookie", "login=" + mLogin + "; md5_pass=" + md5_pass);
				// values holds name/value pairs in sequence
				for (int i=0;i<values.length;i+=2) {
			        // Reads values[i+1] for each name. An odd-length array would throw here and,
			        // through the catch below, report false.
			        reqEntity.addPart(values[i], new StringBody(values[i+1]));
				}
		        request.setEntity(reqEntity);
		        // Only the status is read: as in FbSession.postForm, 200 or 302 means saved; any
		        // other, e.g. a rejected login, means not.
		        int code=mHttpClient.execute(request).getStatusLine().getStatusCode();
				return code==200||code==302;
			} catch (Exception e) {
				// Any failure, whether network, encoding or HTTP, is logged and reported as not
				// saved.
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean res) {
			super.onPostExecute(res);
			// pd is always set, because onPreExecute runs on the UI thread before the task starts
			// and before this callback.
			pd.dismiss();
			if (res) {
				Toast.makeText(PrConfigActivity.this, "Настройки успешно сохранены", Toast.LENGTH_SHORT).show();
				// The activity finishes only after a successful save.
				finish();
			}
			else {
				Toast.makeText(PrConfigActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(PrConfigActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Сохранение настроек...");
			pd.show();
		}
		
	}	
	
	/**
	 * Mirrors SavePrefTask with a progress dialog. A null document, produced by an IOException,
	 * shows a dialog whose Close button finishes the activity, since there is nothing to edit.
	 */
	class LoadPrefTask extends AsyncTask<Void, Void, Document> {
		
		ProgressDialog pd;

		@Override
		protected Document doInBackground(Void[] nothink) {
			Document res=null;
			try {
				FbSession session=new FbSession(getApplicationContext());
				// getPage returns the parsed page. An IOException is swallowed and leaves res
				// null.
				res=session.getPage("https://mobile.ficbook.net/home/settings");
			} catch (IOException e) {
			}
			return res;
		}
		
		@Override
		protected void onPostExecute(Document doc) {
			super.onPostExecute(doc);
			pd.dismiss();
			if (doc==null) {
				new AlertDialog.Builder(PrConfigActivity.this)
					.setTitle(R.string.title_prconfig)
					.setMessage("Произошла ошибка!")
					.setNegativeButton(R.string.str_close, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									finish();
								}
							})
					.create()
						.show();
			}
			else {
				// If the page has no form table, el is null. Each try block below then throws, and
				// its widget is disabled instead of the screen crashing.
				Element el=doc.select("TABLE.form").first();
				
				// Each field has its own try block, so a missing field disables only that control.
				try {
					((CheckBox)findViewById(R.id.checkBox_pm2email)).setChecked(
							el.getElementsByAttributeValue("name", "pm2email").hasAttr("checked"));					
				}
				catch (Exception e) {
					findViewById(R.id.checkBox_pm2email).setEnabled(false);
				}
				try {
					((CheckBox)findViewById(R.id.checkBox_comm2email)).setChecked(
							el.getElementsByAttributeValue("name", "comm2email").hasAttr("checked"));					
				}
				catch (Exception e) {
					findViewById(R.id.checkBox_comm2email).setEnabled(false);
				}
				try {
					((CheckBox)findViewById(R.id.checkBox_allowanoncomm)).setChecked(
							el.getElementsByAttributeValue("name", "allowanoncomm").hasAttr("checked"));					
				}
				catch (Exception e) {
					findViewById(R.id.checkBox_allowanoncomm).setEnabled(false);
				}
				try {
					((CheckBox)findViewById(R.id.checkBox_participate_in_ratings)).setChecked(
							el.getElementsByAttributeValue("name", "participate_in_ratings").hasAttr("checked"));					
				}
				catch (Exception e) {
					findViewById(R.id.checkBox_participate_in_ratings).setEnabled(false);
				}
				Spinner spinner;
				spinner=(Spinner) findViewById(R.id.spinner_allowpm);
				try {
					// The radio buttons are matched by value in order, and the first checked one
					// wins. With none checked the spinner is disabled, but its position is still
					// read on save.
					if (el.getElementsByAttributeValue("value", "enabled").hasAttr("checked"))
						spinner.setSelection(0);
					else if (el.getElementsByAttributeValue("value", "regonly").hasAttr("checked"))
						spinner.setSelection(1);
					else if (el.getElementsByAttributeValue("value", "disabled").hasAttr("checked"))
						spinner.setSelection(2);
					else spinner.setEnabled(false);
				}
				catch (Exception e) {
					spinner.setEnabled(false);
				}
				spinner=(Spinner) findViewById(R.id.spinner_criticism);
				try {
					el.getElementsByAttributeValue("name", "criticism").first();
					// The option values 0 to 3 map directly to spinner positions. The match covers
					// any element in the table with that value and a selected attribute.
					if (el.getElementsByAttributeValue("value", "0").hasAttr("selected")) spinner.setSelection(0);
					else if (el.getElementsByAttributeValue("value", "1").hasAttr("selected")) spinner.setSelection(1);
					else if (el.getElementsByAttributeValue("value", "2").hasAttr("selected")) spinner.setSelection(2);
					else if (el.getElementsByAttributeValue("value", "3").hasAttr("selected")) spinner.setSelection(3);
					else spinner.setEnabled(false);
				} catch (Exception e) {
					spinner.setEnabled(false);
				}
	
				
				// The id comes from the city_select element's value and the name from the first
				// bold text inside city_view. Any missing element throws and leaves city null.
				// Country and region are not read from the page, so they stay null until picked.
				try {
					city=new FbPlace();
					city.id = el.getElementById("city_select").attr("value");
					if (city.id==null) city=null;
					else {
						city.name = el.getElementById("city_view").select("b").first().text();
						AutoCompleteTextView actvCity=(AutoCompleteTextView) findViewById(R.id.actv_city);
						actvCity.setText(city.name);
					}
				} catch (Exception e) {
					city=null;
				}
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd=new ProgressDialog(PrConfigActivity.this);
			pd.setCancelable(false);
			pd.setMessage("Чтение настроек...");
			pd.show();
		}
		
	}
	
    /**
     * The adapter is built with no items of its own. getCount and getItem read resultList instead,
     * which is null until the first publish, so the count starts at 0.
     */
    private class CountriesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        private ArrayList<FbPlace> resultList;

        public CountriesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList!=null ? resultList.size() : 0;
        }

        @Override
        public String getItem(int index) {
            // The index must be below getCount. Before any results arrive, resultList is null and
            // this would throw.
            return resultList.get(index).name;
        }
        
        public FbPlace getPlace(int index) {
        	return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            // A new Filter is built on each call. Android runs performFiltering on a worker
            // thread, so the network call in autocomplete stays off the UI thread.
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    // A null constraint returns empty results with count 0 and null values.
                    // publishResults then keeps the old list but invalidates the view.
                    if (constraint != null) {
                        ArrayList<FbPlace> places = autocomplete(constraint.toString());
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // The list is swapped here, on the UI thread, right before the notification.
                    if (results != null && results.values != null) resultList = (ArrayList<FbPlace>) results.values;
                    // Zero results, including a failed query, invalidate the dropdown instead of
                    // refreshing it.
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
        
		/**
		 * Posts type=country and q=input to the location endpoint and expects a JSON array of
		 * objects with id and name. A JSONException stops parsing: a bad reply gives an empty
		 * list, and a missing key partway gives the places read up to that point.
		 */
		private ArrayList<FbPlace> autocomplete(String input) {
			ArrayList<FbPlace> res=new ArrayList<>();
			try {
				JSONArray locs=new JSONArray(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/get_location",
						new String[] {"type","country","q",input}));
				int count=locs.length();
				// The count is only cut when it exceeds 20. With 25 results, 10 are kept; with 20
				// or 15, all are kept.
				if (count>20) count=10;
				for (int i=0;i<count;i++) {
					JSONObject objLoc=locs.getJSONObject(i);
					FbPlace place=new FbPlace(objLoc.getString("id"),objLoc.getString("name"));
					res.add(place);
				}
			} catch (JSONException e) {
			}
			return res;
		}
    }
    
    /**
     * Has the same structure as the country adapter, but its query also carries the picked
     * country's id, or an empty one.
     */
    private class RegiosAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        private ArrayList<FbPlace> resultList;

        public RegiosAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList!=null ? resultList.size() : 0;
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index).name;
        }
        
        public FbPlace getPlace(int index) {
        	return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<FbPlace> places = autocomplete(constraint.toString());
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null) resultList = (ArrayList<FbPlace>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
        
		private ArrayList<FbPlace> autocomplete(String input) {
			ArrayList<FbPlace> res=new ArrayList<>();
			try {
				JSONArray locs=new JSONArray(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/get_location",
						new String[] {"country_id",country==null?"":country.id,"type","region","q",input}));
				int count=locs.length();
				// The same cap applies: above 20 results only the first 10 are kept.
				if (count>20) count=10;
				for (int i=0;i<count;i++) {
					JSONObject objLoc=locs.getJSONObject(i);
					FbPlace place=new FbPlace(objLoc.getString("id"),objLoc.getString("name"));
					res.add(place);
				}
			} catch (JSONException e) {
			}
			return res;
		}
    }
    
    /**
     * Has the same structure again, but its query is narrowed by both the picked country and the
     * picked region.
     */
    private class CitiesAutoCompleteAdapter extends ArrayAdapter<String> implements Filterable {

        private ArrayList<FbPlace> resultList;

        public CitiesAutoCompleteAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        @Override
        public int getCount() {
            return resultList!=null ? resultList.size() : 0;
        }

        @Override
        public String getItem(int index) {
            return resultList.get(index).name;
        }
        
        public FbPlace getPlace(int index) {
        	return resultList.get(index);
        }

        @Override
        public Filter getFilter() {
            Filter filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults filterResults = new FilterResults();
                    if (constraint != null) {
                        ArrayList<FbPlace> places = autocomplete(constraint.toString());
                        filterResults.values = places;
                        filterResults.count = places.size();
                    }
                    return filterResults;
                }
                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (results != null && results.values != null) resultList = (ArrayList<FbPlace>) results.values;
                    if (results != null && results.count > 0) {
                        notifyDataSetChanged();
                    } else {
                        notifyDataSetInvalidated();
                    }
                }
            };
            return filter;
        }
        
		private ArrayList<FbPlace> autocomplete(String input) {
			ArrayList<FbPlace> res=new ArrayList<>();
			try {
				JSONArray locs=new JSONArray(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/get_location",
						new String[] {"country_id",country==null?"":country.id,"region_id",regio==null?"":regio.id,"type","city","q",input}));
				int count=locs.length();
				// The same cap applies: 21 results become 10, and 20 stay 20.
				if (count>20) count=10;
				for (int i=0;i<count;i++) {
					JSONObject objLoc=locs.getJSONObject(i);
					FbPlace place=new FbPlace(objLoc.getString("id"),objLoc.getString("name"));
					res.add(place);
				}
			} catch (JSONException e) {
			}
			return res;
		}
    }
}
