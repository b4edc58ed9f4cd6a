/*
 * Runs a moderation screen that shows one work at a time from the site's moderation endpoint, with
 * its metadata and part texts, and posts the moderator's verdict back. Every server call goes
 * through LoadTask. With no arguments it just requests the endpoint; with name/value pairs it
 * posts a rejection, approval, skip or request for more. Each reply is rendered the same way in
 * onPostExecute. The fields fanfic_id, flag and statuses are shared between the click handlers
 * built in onCreate and LoadTask, so fanfic_id only holds a real id after a successful load. Each
 * verdict is appended to a local history file before it is posted, and StatsDialogTask separately
 * scrapes the moderation statistics page into a dialog.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class ModerActivity extends Activity {
	/**
	 * Id of the work on screen. It is set from each parsed reply and read by every decision button
	 * and by the open-work menu item, and it stays null until the first load succeeds.
	 */
	private String fanfic_id;
	/**
	 * Verdict code picked in the open rating dialog, where -1 means nothing is picked yet. It is
	 * reset on every dialog open so that an earlier pick cannot leak into a new decision.
	 */
	int flag = -1;
	/**
	 * Read once from the default preference key "qm" in onCreate. When true, the approve button
	 * asks for a quality mark instead of posting at once.
	 */
	boolean qm;
	/**
	 * Counters taken from the last reply. A missing total falls back to 0, while a missing checked
	 * aborts rendering through the JSONException path.
	 */
	int total;
	int checked;
	/**
	 * Maps the server status keys in_progress, finished and frozen to padded labels with a colored
	 * background; the map is filled in onCreate.
	 */
	Map<String,Spanned> statuses;
	
	/**
	 * Shows the loader overlay and spins its image two full turns every 1.2 s, restarting forever
	 * until hideLoader clears the animation.
	 */
	private void animateLoader()
	{
		findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
		try {
			if (findViewById(R.id.fl_U).getVisibility() == View.GONE)
				return;
		} catch (NullPointerException e) {
			return;
		}
		// The pivot sits at half the image's width and height, so the image spins in place.
		Animation mRotateAnimation = new RotateAnimation(0, 720,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF,	0.5f);
 
        mRotateAnimation.setInterpolator(new LinearInterpolator());
        mRotateAnimation.setDuration(1200);
        mRotateAnimation.setRepeatCount(Animation.INFINITE); 
        mRotateAnimation.setRepeatMode(Animation.RESTART);
 
        	View loader = findViewById(R.id.pull_to_refresh_image);
        if (loader != null)
        	loader.startAnimation(mRotateAnimation);					
	}
	
	/**
	 * Stops the spin and plays the hide animation. It does nothing when the overlay is absent or
	 * not visible.
	 */
	private void hideLoader()
	{
		
		final View loader = findViewById(R.id.fl_U); 
		if (loader == null)
			return;
		if (loader.getVisibility() == View.VISIBLE)
		{
			findViewById(R.id.pull_to_refresh_image).clearAnimation();
			Animation animationHide = AnimationUtils.loadAnimation(this, R.anim.loader_hide);
			if (animationHide != null)
					animationHide.setAnimationListener(new Animation.AnimationListener() {						
						@Override
						public void onAnimationStart(Animation action) {
						}
						@Override
						public void onAnimationRepeat(Animation action) {
						}
						@Override
						public void onAnimationEnd(Animation action) {
								// The overlay is set GONE only when the hide animation ends;
								// otherwise it would vanish before that animation is seen.
								loader.setVisibility(View.GONE);						
						}
					});
			if (animationHide != null)
				loader.startAnimation(animationHide);
		}					
	}
	
	
	
	/**
	 * Appends one line of the form title~id~decision~day to the private file moder.history. The
	 * callers pass -1 for a rejection, 1 for an approval and 0 for a skip.
	 */
	private void addToHistory(String id, String title, int decision)
	{
		try {
		    BufferedWriter bw =new BufferedWriter(
	                new OutputStreamWriter(openFileOutput("moder.history", Context.MODE_APPEND)));
		    Date today = new Date();
		    SimpleDateFormat sdf = new SimpleDateFormat("dd");
		    String formattedDate = sdf.format(today);		     
		    // Only the day of the month is stored: a write on the 5th records 5, with no month or
		    // year.
		    int now = Integer.parseInt(formattedDate); 
	        bw.write(title+"~"+id+"~"+decision+"~"+now+"\n");
	        bw.close();
	      } catch (Exception e) {
	        // Any failure is only shown as a toast, and the caller still goes on to post the
	        // decision.
	        Toast.makeText(ModerActivity.this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
	      }
	}
	
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moder);	
		
		
		// The decision button is treated as optional. When it is missing, this listener, the
		// hiding in LoadTask and the back handling all skip the decision panel.
		Button btnDecis = (Button) findViewById(R.id.btnDecis);
		if (btnDecis != null)
			btnDecis.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					findViewById(R.id.block_decis).setVisibility(View.VISIBLE);
				}
			});
		
		
		statuses = new HashMap<String,Spanned>();
		// The leading and trailing spaces pad the colored background around the label text.
		SpannableStringBuilder ssbInProgress = new SpannableStringBuilder(" в процессе написания ");
		ssbInProgress.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.red_dark)), 0, ssbInProgress.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		statuses.put("in_progress", ssbInProgress);
		SpannableStringBuilder ssbFinished =  new SpannableStringBuilder(" завершён ");
		ssbFinished.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.green_dark)), 0, ssbFinished.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		statuses.put("finished", ssbFinished);
		SpannableStringBuilder ssbFrozen =  new SpannableStringBuilder(" заморожен ");
		ssbFrozen.setSpan(new BackgroundColorSpan(getResources().getColor(R.color.blue_dark)), 0, ssbFrozen.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		statuses.put("frozen", ssbFrozen);
		
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		qm = sPref.getBoolean("qm", false);
		
		
		// The action bar exists from Honeycomb on. A theme without one makes getActionBar return
		// null, so the NullPointerException is swallowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
		    try {
		    	getActionBar().setDisplayHomeAsUpEnabled(true);
		    	
		    } catch (NullPointerException e) { }
		}
		
		findViewById(R.id.button2).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				flag = -1;
				AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
				builder.setTitle(R.string.moder_bad);
				// No item is preselected (-1), so OK does nothing until the user taps a choice.
				builder.setSingleChoiceItems(getResources().getStringArray(R.array.mbad), -1, new DialogInterface.OnClickListener() {	
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// Maps the list position to the server's rule code. For example, tapping
						// position 5 sets flag 1, so OK posts breaks_rule=1 for the current work.
						switch (item)
						{
							case 0: flag = 3; break;
							case 1: flag = 4; break;
							case 2: flag = 5; break;
							case 3: flag = 6; break;
							case 4: flag = 7; break;
							case 5: flag = 1; break;
							case 6: flag = 2; break;
							case 7: flag = 13; break;
							default: flag = -1; 
						}
						
					}
				});
				
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
					            // While flag is -1, OK only closes the dialog and sends nothing.
					            if (flag != -1)
					            {
					            	// Built as name/value pairs: the rule code, then the work id.
					            	String [] s = {"breaks_rule", ""+flag, "fanfic_id", fanfic_id};
					            	// Records -1 with the title currently shown before the request
					            	// starts.
					            	addToHistory(fanfic_id, ((TextView) findViewById(R.id.textView2)).getText().toString(),-1);
					            	new LoadTask().execute(s);
					            	dialogInterface.dismiss();
					            }
					            
					        }
					    });
				
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
				            dialogInterface.dismiss();
				        }
				    });
				builder.create().show();
				
				
			}
		});
		
		if (qm)
		{
			findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					flag = -1;
					AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
					builder.setTitle(R.string.moder_good);
					
					builder.setSingleChoiceItems(getResources().getStringArray(R.array.mgood), -1, new DialogInterface.OnClickListener() {	
						@Override
						public void onClick(DialogInterface dialog, int item) {
							switch (item)
							{
								// Position 0 sends qualitative=1 and position 1 sends
								// qualitative=0; any other position leaves OK inert.
								case 0: flag = 1; break;
								case 1: flag = 0; break;
								default: flag = -1; 
							}
							
						}
					});
					
					builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
						            if (flag != -1)
						            { 
						            	// breaks_rule 0 marks approval, with the chosen quality
						            	// mark added before the work id.
						            	String [] s = {"breaks_rule", "0", "qualitative", ""+flag, "fanfic_id", fanfic_id};
						            	addToHistory(fanfic_id, ((TextView) findViewById(R.id.textView2)).getText().toString(),1);
						            	new LoadTask().execute(s);
						            	dialogInterface.dismiss();
						            }
						            
						        }
					});
					
					builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
					            dialogInterface.dismiss();
					        }
					    });
					builder.create().show();
					
					
				}
			});
		}
		else
		{
			findViewById(R.id.button3).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Without the quality preference, approval is recorded and posted at once,
					// with no dialog.
					String [] s = {"breaks_rule", "0", "fanfic_id", fanfic_id};
				    addToHistory(fanfic_id, ((TextView) findViewById(R.id.textView2)).getText().toString(),1);
					new LoadTask().execute(s);
				}
			});
		}
		

		findViewById(R.id.button4).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
				builder.setTitle(R.string.skip);
				builder.setMessage(getString(R.string.skip_confirm));
				builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
				            {
					            // A skip sends the work id with skip=true and is recorded in
					            // history as decision 0.
					            String [] s = {"fanfic_id", fanfic_id, "skip", "true"};
				            	addToHistory(fanfic_id, ((TextView) findViewById(R.id.textView2)).getText().toString(),0);
					            new LoadTask().execute(s);
					            dialogInterface.dismiss();
					          }
					}
				});
				
				builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int i) {
				            dialogInterface.dismiss();
				        }
				    });
				builder.create().show();
				
			}
		});
			
			// Initial load with no parameters. The reply fills the screen or leads to the error or
			// no-more dialog.
			new LoadTask().execute();

	}
			
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.moder, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_history:
			startActivity(new Intent(ModerActivity.this, ModerHistoryActivity.class));
			return true;
		case R.id.action_openfic:		
			// Builds the reader address from fanfic_id as it stands, so before the first
			// successful load the id part reads null.
			startActivity(new Intent(ModerActivity.this, FicViewer.class).putExtra("furl", "https://mobile.ficbook.net/readfic/"+fanfic_id));
			return true;
		case R.id.action_scrollend:		
			((ScrollView) findViewById(R.id.scrollView)).fullScroll(ScrollView.FOCUS_DOWN);
			return true;	
		case R.id.action_stats:		
			// Stats are fetched by their own task, which shows its own spinner and does not touch
			// the moderation content.
			new StatsDialogTask().execute();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	/**
	 * Posts its string arguments to the moderation endpoint off the UI thread and renders the JSON
	 * reply. Each decision and retry creates a fresh instance, because a task can run only once.
	 */
	private class LoadTask extends AsyncTask<String, Void, JSONObject> {		
		
		@Override
	    protected JSONObject doInBackground(String... data) {
			JSONObject js = null;
			try {
				// Any exception, whether from the network or from JSON parsing, leaves js null,
				// which onPostExecute turns into the retry dialog.
				js = new JSONObject(new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/user_moderation/check_fanfic", data));
			} catch (Exception e) {}
			return js;	   				 
	    }
		
		@Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        animateLoader();
	        // The content and decision panel are hidden while a request runs, so no button can act
	        // on the previous work mid-request.
	        findViewById(R.id.block_main).setVisibility(View.GONE);
	        Button btnDecis = (Button) findViewById(R.id.btnDecis);
			if (btnDecis != null)
			{	
				findViewById(R.id.block_decis).setVisibility(View.GONE);
				btnDecis.setVisibility(View.GONE);
			}
	    }
		
		@Override
		   protected void onPostExecute(final JSONObject js) {
		      super.onPostExecute(js);
		      // A null reply offers Retry or Cancel, and Cancel closes the screen.
		      if (js == null)
		      {
		    	  hideLoader();
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
		    	  builder.setTitle(R.string.title_moderation);
		    	  builder.setMessage(R.string.was_error);
		    	  builder.setPositiveButton("Повторить", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
								// Retry sends no parameters, so a decision whose post failed is
								// not resent.
								new LoadTask().execute();
						        dialogInterface.dismiss();
					    			                    
				        }
				    });
		    	  builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
								ModerActivity.this.finish();
						        dialogInterface.dismiss();
					    			                    
				        }
				    });
		    	  builder.create().show();
		      }
		      else if (js.has("no_more_fics"))
		      {
		    	  AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
		    	  builder.setTitle(R.string.title_moderation);
		    	  builder.setMessage("Загрузить ещё?");
		    	  builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
								String [] s = {"i_want_more", "true"};
								new LoadTask().execute(s);
						        dialogInterface.dismiss();
					    			                    
				        }
				    });
		    	  builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int i) {
								ModerActivity.this.finish();
						        dialogInterface.dismiss();
					    			                    
				        }
				    });
		    	  builder.create().show();
		      }
		      else
		      {
		    	  try {
		    		  // The content block is shown before parsing, so a JSON error leaves it
		    		  // visible with whatever fields were already filled.
		    		  findViewById(R.id.block_main).setVisibility(View.VISIBLE);
					JSONObject fanfic = js.getJSONObject("fanfic");
					try {
						total = js.getInt("total");
					} catch (JSONException e) {
						total = 0;
					}		
					checked = js.getInt("checked");
					// This is set before the text fields, so later decisions target this work even
					// if a later field fails to parse.
					fanfic_id = fanfic.getString("id");
			    	 ((TextView) findViewById(R.id.textView2)).setText(fanfic.getString("title"));
			    	 JSONArray arr = fanfic.getJSONArray("fandoms");
			    	 int i = 0;
			    	 String all = "";
			    	 // Each name is prefixed with ", " and the first two characters are then
			    	 // dropped: ["A","B"] builds ", A, B" and shows "A, B", while an empty array
			    	 // stays empty.
			    	 while(i < arr.length())
			    	 {
		    			all += ", "+arr.getString(i);
		    			i++;
		    		 }
			    	 if (all.length() > 2) all = all.substring(2);
		    		 ((TextView) findViewById(R.id.textView_0)).setText(all);
		    		 all = "";
		    		 
		    		 ((TextView) findViewById(R.id.textView_2)).setText(fanfic.getString("rating"));
		    		 
		    		 ((TextView) findViewById(R.id.textView_1)).setText(fanfic.getString("pairing"));
		    		 
		    		 arr = fanfic.getJSONArray("genres");
			    	 i = 0;
			    	 while(i < arr.length())
			    	 {
		    			all += ", "+arr.getString(i);
		    			i++;
		    		 }
			    	 if (all.length() > 2) all = all.substring(2);
		    		 ((TextView) findViewById(R.id.textView_3)).setText(all);
		    		 all = "";
		    		 
		    		 arr = fanfic.getJSONArray("warnings");
			    	 i = 0;
			    	 while(i < arr.length())
			    	 {
		    			all += ", "+arr.getString(i);
		    			i++;
		    		 }
			    	 if (all.length() > 2) all = all.substring(2);
		    		 ((TextView) findViewById(R.id.textView_4)).setText(all);
		    		 all = "";
		    		 
		    		 ((TextView) findViewById(R.id.textView_5)).setText(fanfic.getString("size"));		    		 
		    		 // Known status keys show the colored label from statuses; the catch falls
		    		 // back to the raw status string.
		    		 try
		    		 {
		    			 ((TextView) findViewById(R.id.textView_6)).setText(statuses.get(fanfic.getString("status")));
		    		 } catch (Exception e)
		    		 {
		    			 ((TextView) findViewById(R.id.textView_6)).setText(fanfic.getString("status"));
		    		 }
		    		 ((TextView) findViewById(R.id.textView_7)).setText(Html.fromHtml(fanfic.getString("description")));
		    		 ((TextView) findViewById(R.id.textView_8)).setText(Html.fromHtml(fanfic.getString("dedication")));
		    		 ((TextView) findViewById(R.id.textView_9)).setText(Html.fromHtml(fanfic.getString("publication")));
		    		 ((TextView) findViewById(R.id.textView_10)).setText(Html.fromHtml(fanfic.getString("author_comment")));
		    		 
		    		 SpannableStringBuilder text = new SpannableStringBuilder();
		    		 arr = fanfic.getJSONArray("parts");
		    		 JSONObject part;
		    		 // Each part gets a bold heading numbered from 1, preceded by two line breaks,
		    		 // followed by its HTML content, all in one spannable shown in a single view.
		    		 for (i = 0; i < arr.length(); i++)
		    		 {
		    			part = arr.getJSONObject(i); 
		    			text.append(Html.fromHtml("<br><br><b>Часть "+(i+1)+"</b><br>"));
		    	    	text.append(Html.fromHtml(part.getString("content"))); 
		    		 }
		    		 ((TextView) findViewById(R.id.textView5)).setText(text);
		    		 // The decision button reappears only after every required field has parsed.
		    		 Button btnDecis = (Button) findViewById(R.id.btnDecis);
		    		 if (btnDecis != null)
		    		 {
		    			 btnDecis.setVisibility(View.VISIBLE);
		    		 }
				} catch (JSONException e) {
					// A missing or mistyped field shows a toast and hides the loader. The early
					// return skips the second hideLoader call below.
					Toast.makeText(ModerActivity.this, getString(R.string.was_error), Toast.LENGTH_SHORT).show();
					hideLoader();
					return;
				}
		         hideLoader();
		      }
		   }
	}
	
	@Override
	public void onBackPressed() {
		 // Back first closes an open decision panel, and only leaves the screen when the panel is
		 // hidden or the button is absent.
		 Button btnDecis = (Button) findViewById(R.id.btnDecis);
		 if (btnDecis != null && findViewById(R.id.block_decis).getVisibility() == View.VISIBLE)
		 {
			 findViewById(R.id.block_decis).setVisibility(View.GONE);
		 }
		 else
			 super.onBackPressed();
	}
	
	/**
	 * Fetches the moderation stats page and shows three HTML blocks from it in a dialog, with a
	 * cancellable spinner shown while it loads.
	 */
	private class StatsDialogTask extends AsyncTask<Void,Void,Spannable> {
		
		/**
		 * Created when the task is constructed, which happens on the UI thread in the menu
		 * handler.
		 */
		ProgressDialog pd = new ProgressDialog(ModerActivity.this);
		
		@Override
	    protected Spannable doInBackground(Void... args) {
			Spannable message;
			try {
				Document doc = new FbSession(getApplicationContext()).getPage("https://mobile.ficbook.net/moderation/stats");
				// Stats are the first paragraph in the first td.main_cell and its next two sibling
				// elements. A page without them (e.g. a login page) throws NullPointerException.
				Element fields = doc.select("td.main_cell").first().select("p").first();
				SpannableStringBuilder stats = new SpannableStringBuilder();
				stats.append(Html.fromHtml(fields.html()));
				stats.append("\n\n");
				// The second and third blocks are the next two sibling elements after that first
				// paragraph.
				fields = fields.nextElementSibling();
				stats.append(Html.fromHtml(fields.html()));
				stats.append("\n\n");
				stats.append(Html.fromHtml(fields.nextElementSibling().html()));
				stats.append("\n\n");
				message = stats;
			} catch (IOException e) {
				message = new SpannableString(getString(R.string.e_io));
			} catch (NullPointerException e) {
				message = new SpannableString(getString(R.string.was_error));
			}
			return message;
		}
		
		@Override
	    protected void onPostExecute(Spannable message) {
			super.onPostExecute(message);
			// The spinner is dismissed before the result dialog is built and shown.
			pd.dismiss();
			AlertDialog.Builder builder = new AlertDialog.Builder(ModerActivity.this);
			builder.setCancelable(true)
		    .setTitle(R.string.title_stats)
		    .setPositiveButton(R.string.str_close, new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int id) {
			        	 dialog.dismiss();
			         }
			     });
			builder.setMessage(message);
			AlertDialog alert = builder.create();
			alert.show();
		}
		
		@Override
	    protected void onPreExecute() {
			super.onPreExecute();
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.str_loading));
			pd.setCancelable(true);
	        pd.setOnCancelListener(new OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the spinner cancels the task. AsyncTask then skips
						// onPostExecute, so no result dialog appears.
						StatsDialogTask.this.cancel(true);
					}
				});
	        pd.show();
		}
		
	}
	
}
