/*
 * Lists incoming requests to share a work, taken from the requests_to_share page, and lets the
 * user open, accept or decline each one. BetaReqTask scrapes the page into CommLi items inside a
 * CommListAdapter while a spinning loader is shown, then attaches a click handler. Each click
 * offers the betareq actions: open the work in FicViewer, or run ActTask to post confirm 1 or -1
 * with the fanfic id. After every ActTask a fresh BetaReqTask reloads the list.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class BetaReqActivity extends Activity {

	/**
	 * Shows the loader overlay and spins its image. A missing overlay view throws
	 * NullPointerException, which is caught and returned from.
	 */
	void animateLoader(){
		findViewById(R.id.fl_U).setVisibility(View.VISIBLE);
		try{
			if (findViewById(R.id.fl_U).getVisibility()==View.GONE)
				return;
		}catch (NullPointerException e){
			return;
		}

		// Two full turns about the image centre every 1200 ms, at constant speed, repeating until
		// hideLoader clears it.
		RotateAnimation mRotateAnimation = new RotateAnimation(0, 720,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(1200);
		mRotateAnimation.setRepeatCount(Animation.INFINITE);
		mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		View loader=findViewById(R.id.pull_to_refresh_image);
		if (loader!=null) loader.startAnimation(mRotateAnimation);
	}

	/**
	 * Runs only while the overlay is visible. It stops the spin and plays loader_hide, setting the
	 * overlay to GONE only when that animation ends. If the animation cannot be loaded, the
	 * overlay stays visible.
	 */
	void hideLoader(){
		final View loader=findViewById(R.id.fl_U);
		if (loader!=null && loader.getVisibility()==View.VISIBLE){
			findViewById(R.id.pull_to_refresh_image).clearAnimation();
			Animation animationHide= AnimationUtils.loadAnimation(this, R.anim.loader_hide);
			if (animationHide!=null){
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
			}
			if (animationHide!=null) loader.startAnimation(animationHide);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The list view lwComm and the loader views come from the activity_messages layout.
		setContentView(R.layout.activity_messages);

		if (Build.VERSION.SDK_INT>10){
			try{
				getActionBar().setDisplayHomeAsUpEnabled(true);
			}catch (NullPointerException e){

			}
		}

		new BetaReqTask().execute();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Scrapes the share requests off the UI thread; the fields hold values for the current loop
	 * entry. error becomes 1 only on IOException and then triggers a toast.
	 */
	class BetaReqTask extends AsyncTask<Void, Void, CommListAdapter>{
		String url;
		String ficurl;
		String title;
		String description;
		String partsText;
		int r;
		int error=0;
		@Override
		protected CommListAdapter doInBackground(Void... args) {
			ArrayList<CommLi> cl = new ArrayList<>();
			try {
				Document doc=null;
				FbSession fbsession = new FbSession(getApplicationContext());
				doc = fbsession.getPage("https://mobile.ficbook.net/home/requests_to_share");
				// Each DIV.request_to_share_fic in the first td.main_cell becomes one entry. A
				// missing cell or link throws NullPointerException, which is caught; the entries
				// gathered so far are kept, and no toast is shown.
				for (Element o : doc.select("td.main_cell").first().select("DIV.request_to_share_fic ")) {
					title=o.select("a").first().text();
					url=o.select("A.title").first().attr("href");
					description=o.select("DIV.request_to_share_description").first().text();
					// Entries without a parts block are skipped.
					try {
						partsText=o.select("DIV.request_to_share_fic_parts").first().text();
					} catch (Exception e) {
						continue;
					}
					try {
						// The fanfic id comes from the first data-fanfic-id attribute; an empty
						// string is used when none exists.
						ficurl=o.getElementsByAttribute("data-fanfic-id").first().attr("data-fanfic-id");
					} catch (Exception e) {
						ficurl="";
					}
					cl.add(new CommLi(partsText, url, title,
							ficurl,
							description,
							"", 0));
				}
			} catch (IOException e) {
				e.printStackTrace();
				error=1;
			}
			catch(NullPointerException e)
			{
				e.printStackTrace();
			}
			// An adapter is returned even after an error, so the list is replaced, possibly with
			// an empty one.
			return new CommListAdapter(BetaReqActivity.this, cl);
		}

		@Override
		protected void onPreExecute() {
			animateLoader();
		}

		@Override
		protected void onPostExecute(final CommListAdapter result) {
			super.onPostExecute(result);
			if (error==1){
				Toast.makeText(BetaReqActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			}
			final ListView lvMain = (ListView)findViewById(R.id.lwComm);
			// Without the list view the loader is left running and no click handler is set.
			if (lvMain!=null) {
				hideLoader();
				lvMain.setAdapter(result);
			}else{return;}

			lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position,
										final long id) {
					final CommLi it = (CommLi) ((ListView)findViewById(R.id.lwComm)).getItemAtPosition(position);

					new AlertDialog.Builder(BetaReqActivity.this).setItems(getResources().getStringArray(R.array.betareq), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Item 0 opens the entry's link under the site host in FicViewer. Item
							// 1 posts confirm=1 and item 2 posts confirm=-1, both with the entry's
							// fanfic id.
							switch(which){
								case 0:
									Intent intent = new Intent(BetaReqActivity.this,FicViewer.class);
									intent.putExtra("furl", "https://mobile.ficbook.net"+it.senderurl);
									startActivity(intent);
									break;
								case 1:
									new ActTask().execute("fanfic_id",it.ficurl,"confirm","1");
									break;
								case 2:
									new ActTask().execute("fanfic_id",it.ficurl,"confirm","-1");
									break;
							}
							dialog.dismiss();
						}
					}).setTitle(it.sender).create().show();

				}
			});
		}
	}

	/**
	 * Posts one choose_role action as name/value pairs behind a non-cancellable progress dialog.
	 * It then reloads the list whatever the outcome, since the reply is not read.
	 */
	class ActTask extends AsyncTask<String, Void, Boolean>{
		/**
		 * The dialog is built with the task, so the task must be created on the UI thread, as the
		 * click handler does.
		 */
		ProgressDialog pd = new ProgressDialog(BetaReqActivity.this);

		public ActTask() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pd.setCancelable(false);
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.wait_msg));
			pd.show();


		}

		@Override
		protected Boolean doInBackground(String... pms) {
			new FbSession(getApplicationContext()).postForm("https://mobile.ficbook.net/ajax/choose_role", pms);
			return null;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			pd.dismiss();
			new BetaReqTask().execute();
			super.onPostExecute(aBoolean);
		}
	}
}
