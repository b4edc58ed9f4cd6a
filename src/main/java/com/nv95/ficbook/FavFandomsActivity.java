package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class FavFandomsActivity extends Activity {
	
	
	
	private ArrayList<HashMap<String,String>> fandoms=new ArrayList<HashMap<String,String>>();
	void animateLoader(){
		
		try{
			if(findViewById(R.id.fl_U).getVisibility()==View.GONE){
				return;
			}
		}catch(NullPointerException np){
			return;
		}
		Animation mRotateAnimation = new RotateAnimation(0, 720,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f,
				RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		mRotateAnimation.setInterpolator(new LinearInterpolator());
		mRotateAnimation.setDuration(1200);
		mRotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
		mRotateAnimation.setRepeatMode(RotateAnimation.RESTART);
		View loader=findViewById(R.id.pull_to_refresh_image);
		if(loader!=null)loader.startAnimation(mRotateAnimation);
	
	}
		void hideLoader(){
		final View loader=findViewById(R.id.fl_U);
		if(loader!=null&&loader.getVisibility()==View.VISIBLE){
			findViewById(R.id.pull_to_refresh_image).clearAnimation();
			Animation animationHide=AnimationUtils.loadAnimation(this, R.anim.loader_hide);
			if(animationHide!=null)animationHide.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					loader.setVisibility(View.GONE);
				}
			});
			
			loader.startAnimation(animationHide);
		}
		
	}
		
		
		class FandomListTask2 extends AsyncTask<String, Void, Void>{
			int loadStatus=0;
			
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				FavFandomsActivity.this.animateLoader();
				fandoms.clear();
			}
			
			@Override
			protected Void doInBackground(String... args) {
				try {
					loadFromFile();
					loadStatus=4;
				} catch (Exception e) {
				e.printStackTrace();
					loadStatus=2;
				}
			return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				FavFandomsActivity.this.hideLoader();
				findViewById(R.id.etQs).setVisibility(View.VISIBLE);
				final ListView lvMain = (ListView) FavFandomsActivity.this.findViewById(R.id.lvFandoms);
				lvMain.setVisibility(View.VISIBLE);
				if(loadStatus==1)Toast.makeText(FavFandomsActivity.this, getString(R.string.e_io), Toast.LENGTH_SHORT).show();
				if(loadStatus==2)Toast.makeText(FavFandomsActivity.this, R.string.no_fav_fand, Toast.LENGTH_LONG).show();
				final SimpleAdapter adapter=new SimpleAdapter(
						FavFandomsActivity.this,
						fandoms,
						android.R.layout.simple_list_item_2,
						new String[]{
							"main_title",
							"secondary_title"
						},
						new int[]{
								android.R.id.text1,
								android.R.id.text2
						}
				 );
				    lvMain.setAdapter(adapter);
				    lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {					
						@SuppressWarnings("unchecked")
						@Override
						public void onItemClick(AdapterView<?> parent, View view,int position, long id) {		
							HashMap<String,String> s=(HashMap<String, String>)((ListView)findViewById(R.id.lvFandoms)).getItemAtPosition(position);
						  String furl=s.get("id");
						  furl="https://mobile.ficbook.net/find?fandom_group_id%5B%5D="
								  +getIntent().getStringExtra("id")+"&fandom_id%5B%5D="+furl
								  +"&chars=&chars_ignore=&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini&size_crazy%5B%5D=midi&size_crazy%5B%5D=maxi&rating_crazy%5B%5D=g&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17&rating_crazy%5B%5D=nc21&transl=&status=&sort="
								  +PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fsort", "last_update")
								  +"&find=submit";
						  Intent intent=new Intent(FavFandomsActivity.this, FanficsActivity.class);
						  intent.putExtra("ttl", s.get("main_title"));
						  intent.putExtra("sttl", "Фанфики по фэндому");
						  intent.putExtra("furl", furl);
						  startActivity(intent);
						}
					});
					lvMain.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> adapterView, View view,int i, long l) {
							@SuppressWarnings("unchecked")
							final HashMap<String,String> map=(HashMap<String, String>) ((ListView)findViewById(R.id.lvFandoms)).getItemAtPosition(i);
							new AlertDialog.Builder(FavFandomsActivity.this)
							.setItems(new CharSequence[]{"Создать ярлык","Удалить из избранного"}, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) {
									switch (i) {
									case 0:
									        Intent shortcutIntent = new Intent(getApplicationContext(),InitActivity.class);
									        shortcutIntent.setAction("com.nv95.ficreader.action.FANDOM");
									        shortcutIntent.putExtra("ttl", map.get("main_title"));
									        shortcutIntent.putExtra("sttl", "Фанфики по фэндому");
									        String furl=map.get("id");
									        furl="https://mobile.ficbook.net/find?fandom_group_id%5B%5D="
									        		+getIntent().getStringExtra("id")+"&fandom_id%5B%5D="+furl
									        		+"&chars=&chars_ignore=&size_crazy%5B%5D=drabble&size_crazy%5B%5D=mini&size_crazy%5B%5D=midi&size_crazy%5B%5D=maxi&rating_crazy%5B%5D=g&rating_crazy%5B%5D=pg13&rating_crazy%5B%5D=r&rating_crazy%5B%5D=nc17&rating_crazy%5B%5D=nc21&transl=&status=&sort="
									        		+PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fsort", "last_update")
									        		+"&find=submit";
									        shortcutIntent.putExtra("furl", furl);
									        Intent addIntent = new Intent();
									        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
									        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, map.get("main_title"));
									        addIntent.putExtra(
									                Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
									                Intent.ShortcutIconResource.fromContext(getApplicationContext(),R.drawable.ic_launcher));
									        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
									        getApplicationContext().sendBroadcast(addIntent);		
									       break;
									case 1:
										FavFandomsActivity.this.fandoms.remove(map);
										Collections.reverse(fandoms); // the file keeps the oldest first
										saveToFile();										
										try {
											loadFromFile();
										} catch (Exception e) {
										}
										adapter.notifyDataSetChanged();
										break;
									}									
								}
							}).setNegativeButton(android.R.string.cancel,
							           new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											dialog.dismiss();
										}  })
									.setTitle(map.get("main_title")).create().show();
							return true;
						}						
					});
			}			
		}
				
		public static void addToFav(HashMap<String,String> fandom,Context context){	
			try {
				File f=new File((Build.VERSION.SDK_INT<8)?context.getCacheDir():context.getExternalCacheDir(),"fandoms.fav");
				
				BufferedWriter bw=new BufferedWriter(new  OutputStreamWriter(new FileOutputStream(f,true)));					
				bw.write(fandom.get("main_title")+"\u0005"+fandom.get("secondary_title")+"\u0005"+fandom.get("id")+"\n");					
				bw.close();
				Toast.makeText(context, "Фэндом добавлен в избранное", Toast.LENGTH_SHORT).show();
			} catch (Exception e) {
				Toast.makeText(context, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();	
			}			
			}
		
		
		private void saveToFile(){
			try {
				File f=new File((Build.VERSION.SDK_INT<8)?getCacheDir():getExternalCacheDir(),"fandoms.fav");	
				BufferedWriter bw=new BufferedWriter(new  OutputStreamWriter(new FileOutputStream(f)));
				for(HashMap<String,String>fandom:fandoms){
					bw.write(fandom.get("main_title")+"\u0005"+fandom.get("secondary_title")+"\u0005"+fandom.get("id")+"\n");	
				}
				bw.close();
			} catch (Exception e) {
				Toast.makeText(this, e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();	
			}
		}
		
		
		
				
				@Override
				protected void onCreate(Bundle savedInstanceState) {
					super.onCreate(savedInstanceState);
					setContentView(R.layout.activity_fandoms);
					if(android.os.Build.VERSION.SDK_INT >=11){getActionBar().setDisplayHomeAsUpEnabled(true);}
					((EditText) findViewById(R.id.etQs)).addTextChangedListener(new TextWatcher() {
						@Override
						public void beforeTextChanged(CharSequence s, int start,int count, int after) {}	
						@Override
						public void onTextChanged(CharSequence s, int start, int before,int count) {
							ListView lvMain = (ListView) findViewById(R.id.lvFandoms);
							for(int i=0;i<lvMain.getAdapter().getCount();i++){
								@SuppressWarnings("unchecked")
								HashMap<String,String> row=(HashMap<String,String>)lvMain.getAdapter().getItem(i);
								if((row.get("main_title")+"\n"+row.get("secondary_title")).toLowerCase().contains(s.toString().toLowerCase())){
									lvMain.setSelection(i);		
									((EditText) findViewById(R.id.etQs)).setTextColor(getResources().getColor(android.R.color.black));
									return;
								}
							}
							((EditText) findViewById(R.id.etQs)).setTextColor(getResources().getColor(android.R.color.darker_gray));
						}

						@Override
						public void afterTextChanged(Editable s) {}	
					});
					new FandomListTask2().execute(getIntent().getStringExtra("fid"));
				}
				
			
				
				public void loadFromFile() throws IOException{	
					File f=new File((Build.VERSION.SDK_INT<8)?getCacheDir():getExternalCacheDir(),"fandoms.fav");	
					BufferedReader br=new BufferedReader(new InputStreamReader(new FileInputStream(f)));
					fandoms.clear();
					String line;
					while((line=br.readLine())!=null){
						String[] pr=line.split("\u0005");
						HashMap<String,String> fandom=new HashMap<String,String>();
						fandom.put("main_title", pr[0]);
						fandom.put("secondary_title", pr[1]);
						fandom.put("id", pr[2]);
						fandoms.add(fandom);
					}
					br.close();
					Collections.reverse(fandoms);	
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

}
