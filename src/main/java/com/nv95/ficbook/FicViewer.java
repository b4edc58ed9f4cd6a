package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.other.BookmarkManager;
import com.nv95.ficbook.other.FbLinkMovementMethod;
import com.nv95.ficbook.other.IconedAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class FicViewer extends Activity {

	private TextView textView_header1, textView_header2, textView_content, textView_mark;
	private ProgressBar progressBar;
	private ScrollView scrollView;
	private Button button_nextpart;
	private String burl, ftitle = null, FicId, PartId;
	private boolean epadding = false;
	private int liked = 3;
	private PartNavigation partNavigation;
	private FbSelectionListener selectionListener;
	private boolean offline = false, can_edit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.activity_ficread2);
        if(android.os.Build.VERSION.SDK_INT>=11){
            try{
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }catch (Exception e) {}
        }
		textView_header1 = (TextView) findViewById(R.id.textView_header1);
		textView_header2 = (TextView) findViewById(R.id.textView_header2);
		textView_mark = (TextView) findViewById(R.id.textView_mark);
		textView_content = (TextView) findViewById(R.id.textView_content);
		button_nextpart = (Button) findViewById(R.id.button_nextpart);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		scrollView = (ScrollView) findViewById(R.id.scrollView);
		FbLinkMovementMethod m = new FbLinkMovementMethod(FicViewer.this);
		textView_header1.setMovementMethod(m);
		textView_header2.setMovementMethod(m);
		View.OnLongClickListener l = new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				new AlertDialog.Builder(FicViewer.this)
                .setItems(new String[]{"Копировать шапку"}, new DialogInterface.OnClickListener()
                {

                   @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch(which){
                            case 0:
                                StringBuilder sb = new StringBuilder(ftitle).append('\n');
                                sb.append(textView_header1.getText()).append('\n').append(textView_mark.getText()).append('\n').append('\n').append(burl);
                                ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setText(sb);
                                Toast.makeText(FicViewer.this, R.string.header_copyed, Toast.LENGTH_SHORT).show();
                                break;
                        }
                    }
                })
                .create().show();
				return true;
			}
		};
		textView_header1.setOnLongClickListener(l);
		textView_header2.setOnLongClickListener(l);
		textView_mark.setOnLongClickListener(l);
		scrollView.setVisibility(View.INVISIBLE);
		button_nextpart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (partNavigation != null) {
					partNavigation.setSelectedIndex(partNavigation.getSelectedIndex() + 1);
				}
			}
		});
		Intent in;
		if (savedInstanceState == null) {
			in = getIntent();
			burl = in.getStringExtra("furl");
			if (burl == null) {
                burl = in.getStringExtra("fpath");
                if (burl != null) {
                    offline  = true;
                    new FicLoadTask().execute(burl);
                    return;
                }
                Uri data = in.getData();
				burl = data.getPath();
			}
            if(!burl.startsWith("https://")){
                burl = "https://mobile.ficbook.net" + burl;
            }
            int f = burl.lastIndexOf('#');
            if (f > 0) {
                burl = burl.substring(0, f);
            }
            new FicLoadTask().execute(burl);
		} else {
			textView_content.setText(savedInstanceState.getCharSequence("textView_content"));
			textView_header1.setText(savedInstanceState.getCharSequence("textView_header1"));
			textView_header2.setText(savedInstanceState.getCharSequence("textView_header2"));
			textView_mark.setText(savedInstanceState.getCharSequence("textView_mark"));
			offline = savedInstanceState.getBoolean("offline");
			burl = savedInstanceState.getString("burl");
			ftitle = savedInstanceState.getString("ftitle");
			if (ftitle != null) {
				setTitle(ftitle);
			}
			FicId = savedInstanceState.getString("FicId");
			PartId = savedInstanceState.getString("PartId");
			liked = savedInstanceState.getInt("like");
			can_edit = savedInstanceState.getBoolean("can_edit");
			progressBar.setVisibility(View.INVISIBLE);
			setProgressBarIndeterminateVisibility(true);
			scrollView.setVisibility(View.VISIBLE);
			if (savedInstanceState.getBoolean("selectionListener")) {
				selectionListener = new FbSelectionListener(textView_content);
			}
			if (savedInstanceState.getBoolean("parted")) {
				partNavigation = new PartNavigation(savedInstanceState);
			}
            if(android.os.Build.VERSION.SDK_INT>=11){
            	invalidateOptionsMenu();
            }
			setProgressBarIndeterminateVisibility(false);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putCharSequence("textView_content", textView_content.getText());
		outState.putCharSequence("textView_header1", textView_header1.getText());
		outState.putCharSequence("textView_header2", textView_header2.getText());
		outState.putCharSequence("textView_mark", textView_mark.getText());
		outState.putString("burl", burl);
		outState.putString("ftitle", ftitle);
		outState.putString("FicId", FicId);
		outState.putString("PartId", PartId);
		outState.putInt("like", liked);
		outState.putBoolean("offline", offline);
		outState.putBoolean("can_edit", can_edit);
		outState.putBoolean("selectionListener", selectionListener != null);
		if (partNavigation != null) {
			outState.putBoolean("parted", true);
			partNavigation.saveToBundle(outState);
		} else {
			outState.putBoolean("parted", false);
		}
	}

	@Override
	protected void onStart() {
		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		if (sPref.getBoolean("fullscreenmode", false)) {
			try {
				textView_content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
			} catch (Exception e) {
			}
		}
		epadding = sPref.getBoolean("supperpadding", true);
		try {
			int sz = Integer.parseInt(sPref.getString("textsize", "15"));
			textView_content.setTextSize(sz);
			textView_header1.setTextSize(sz);
			textView_header2.setTextSize(sz);
		} catch (Exception e) {
		}
		int rfint = 0;
		try {
			rfint = Integer.parseInt(sPref.getString("rfont", "0"));
		} catch (Exception e) {
		}
		switch (rfint) {
		case 0:
			break;
		case 1:
			try {
				textView_content.setTypeface(Typeface.createFromAsset(getAssets(), "bookos.ttf"));
				textView_header1.setTypeface(textView_content.getTypeface());
				textView_header2.setTypeface(textView_content.getTypeface());
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Не удалось загрузить шрифт!", Toast.LENGTH_LONG).show();
			}
			break;
		}
		super.onStart();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.ficv, menu);
        if (android.os.Build.VERSION.SDK_INT < 11) {
            menu.findItem(R.id.action_showcomm).setIcon(R.drawable.ic_menu_comment);
        }else{
            if (android.os.Build.VERSION.SDK_INT < 16) {
                menu.findItem(R.id.action_likefic).setIcon(R.drawable.ic_action_rating_good11);
            }
            menu.findItem(R.id.action_selecton).setVisible(true);
        }
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem mli = menu.findItem(R.id.action_likefic);
		switch (liked) {
		case 2:
			mli.setVisible(true);
			mli.setEnabled(false);
			break;
		case 0:
			mli.setVisible(true);
			mli.setEnabled(true);
			mli.setChecked(false);
			if (android.os.Build.VERSION.SDK_INT < 11) {
				mli.setIcon(R.drawable.ic_menu_like);
				mli.setTitle("Нравится");
			}else{
				if (android.os.Build.VERSION.SDK_INT < 16) mli.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			break;
		case 1:
			mli.setVisible(true);
			mli.setEnabled(true);
			mli.setChecked(true);
			if (android.os.Build.VERSION.SDK_INT < 11) {
				mli.setIcon(R.drawable.ic_menu_unlike);
				mli.setTitle("Не нравится");
			}else{
				if (android.os.Build.VERSION.SDK_INT < 16) mli.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
			}
			break;
		case 3:
			mli.setVisible(false);
			break;
		}
		if (offline) {
			menu.setGroupVisible(R.id.group_1, false);
		}
        if (new FbSession(getApplicationContext()).mode == FbSession.FBSES_MODE_GUEST) {
        	menu.findItem(R.id.action_likefic).setVisible(false);
        	menu.findItem(R.id.action_addtocol).setVisible(false);
        	return super.onPrepareOptionsMenu(menu);
        }
        try {
			menu.findItem(R.id.action_edit).setVisible(can_edit);
		} catch (Exception e) {}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
		case R.id.action_submenu:
			onPrepareOptionsMenu(item.getSubMenu());
			return true;
        case R.id.action_selecton:
            item.setChecked(!item.isChecked());
            textView_content.setTextIsSelectable(item.isChecked());
            break;
		case R.id.action_addtocol:
			new CollEnumTask().execute();
			break;
		case R.id.action_savefic:
			startService(new Intent(this, SyncService.class).putExtra("content", new String[]{FicId}));
			break;
		case R.id.action_showcomm:
			Intent i = new Intent(FicViewer.this, CommentsActivity.class);
			i.putExtra("furl", partNavigation == null ? burl : partNavigation.getCurrentPartUrl());
			startActivity(i);
			break;
		case R.id.action_complain:
			new ComplainDialog();
			break;
		case R.id.action_edit:
			startActivity(new Intent(FicViewer.this, EditPartActivity.class)
				.putExtra("fid", FicId).putExtra("pid", PartId).putExtra("b", false));
			break;
		case R.id.action_openexternal:
            startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse(burl)), "Открыть с помощью..."));
			break;
		case R.id.action_sharefic:
				if (progressBar.getVisibility() == View.VISIBLE) break;
				Intent send = new Intent(Intent.ACTION_SEND);
				if (offline) {
					File sfn = new File(getExternalFilesDir("fanfics"), burl);
					send.setType("application/html");
					send.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + sfn.getAbsolutePath()));
					startActivity(Intent.createChooser(send, "Поделиться файлом"));
					break;
				}
				send.setType("text/plain");
				send.putExtra(Intent.EXTRA_TEXT, (partNavigation == null ? burl : partNavigation.getCurrentPartUrl()).replaceFirst("mobile.", ""));
				startActivity(Intent.createChooser(send,
						"Поделиться ссылкой"));
			break;
		case R.id.action_likefic:
			new FicLikeTask().execute();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	class FicLoadTask extends AsyncTask<String, Spanned, Integer> {
		Element part_list;
		boolean publicBeta = false;
		@Override
		protected Integer doInBackground(String... params) {
			Document doc = null;
			try {
				if (!offline) {
					FbSession s = new FbSession(getApplicationContext());
					doc = s.getPage(params[0]);
				} else {
					File sdPath = getExternalFilesDir("fanfics");
				    File sdFile = new File(sdPath, params[0]);
					try {
						doc = Jsoup.parse(sdFile, "UTF-8", "");
					} catch (Exception e) {
						return 2;
					}
				}
				if (doc == null) {
					return 2;
				}
				if (ftitle == null) {
					ftitle = doc.select("h1").first().text();
				}
				Element body = doc.select("div.part_text").first();
				if (body == null) {
					try {
                        FicId = doc.getElementsByAttributeValue("name", "fanfic_id").attr("value");
					} catch (NullPointerException e) {
					}
					part_list = doc.select("div.part_list").first();
					if (part_list != null) {
						return 3;
					}
					return 2;
				}
				String page = doc.select("td.main_cell").html();
	    		String prt = "";
				String rt = "?";
				int f1, f2;
				try {
					rt = doc.select("div.readers_mark_rating ").first().text();
				} catch (Exception e) {}
                f1 = page.indexOf("/h1>") + 4;
	    		f2 = page.indexOf("<div ", f1);
	    		prt = page.substring(f1, f2);
                prt = prt.substring(0, prt.lastIndexOf("</b>") + 4);
	    		if (page.contains("\"/home/myfics/")) {
	    			f1 = page.indexOf("name=\"rewards\"");
	        		f1 = page.indexOf("<b>", f1) + 5;
	    			f1 = page.indexOf("<b>", f1);
					f2 = page.indexOf("<div ", f1);
                    can_edit = true;
				} else {
					f1 = page.indexOf("</form>", f1);
					f1 = page.indexOf("<b>", f1);
					f2 = page.indexOf("<div ", f1);
				}
				String info = page.substring(f1, f2);
				String html = body.html();
				if (html.charAt(24) == '>') {
					html = html.substring(25);
					publicBeta = true;
				}
				if (epadding) html = getString(R.string.str_tab) + html.replaceAll("<br( /)?>", "<br />"+getString(R.string.str_tab));
				prt = "<h1>" + ftitle + "</h1>" + prt;
                publishProgress(Html.fromHtml(prt), Html.fromHtml(info), Html.fromHtml(html), new SpannedString(rt));
				try {
                    FicId = doc.getElementsByAttributeValue("name", "fanfic_id").attr("value");
				} catch (NullPointerException e) {
				}
				try {
                    PartId = doc.getElementsByAttributeValue("name", "part_id").attr("value");
				} catch (NullPointerException e) {
				}
				body = doc.select("div.mark_block").first();
				liked = 0;
				if (body == null) {
					liked = 3;
				}else{
					if (body.html().contains("like liked")){
							liked = 1;
					}
				}
			} catch (IOException e) {
				return 1;
			}
			return 0;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			if (android.os.Build.VERSION.SDK_INT >= 11 && publicBeta && !offline && selectionListener == null) {
					selectionListener = new FbSelectionListener(textView_content);
			}
			switch (result) {
			case 3:
				if (part_list != null) {
					partNavigation = new PartNavigation(part_list.select("a"));
					if (partNavigation.getPartsCount() == 0) {
                        new AlertDialog.Builder(FicViewer.this).setMessage("Фанфик не содержит частей").setNegativeButton(R.string.str_close, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        }).create().show();
                        break;
					}
                    if(FicId!=null) partNavigation.setSelectedIndex(new BookmarkManager(FicViewer.this, Integer.parseInt(FicId)).getBookmark().part);
				}
				break;
			default:
				progressBar.setVisibility(View.INVISIBLE);
				if (result != 0) Toast.makeText(FicViewer.this, result == 1 ? R.string.e_io : R.string.str_errored, Toast.LENGTH_LONG).show();
	            if (android.os.Build.VERSION.SDK_INT >= 11) {
	            	invalidateOptionsMenu();
	            }
				break;
			}
			setProgressBarIndeterminateVisibility(false);
		}

		@Override
		protected void onProgressUpdate(Spanned... values) {
			super.onProgressUpdate(values);
			if (ftitle != null) {
				setTitle(ftitle);
			}
			textView_header1.setText(values[0]);
			textView_header2.setText(values[1]);
			textView_mark.setText(values[3]);
			textView_content.setText(values[2]);
			progressBar.setVisibility(View.INVISIBLE);
			setProgressBarIndeterminateVisibility(true);
			scrollView.setVisibility(View.VISIBLE);
		}
	}

	class PartNavigation {

		String[] titles, urls;
		Spinner spinner;
		boolean ignoreSelection = false;

		PartNavigation(Elements elements) {
			int s = elements.size();
			titles = new String[s];
			urls = new String[s];
			Element e;
			for (int i = 0; i < s; i++) {
				e = elements.get(i);
				titles[i] = e.text();
				String url = e.attr("href");
				if (!offline) {
					url = "https://mobile.ficbook.net" + url.substring(0, url.lastIndexOf("#"));
				}else{
					url = url.substring(9, url.lastIndexOf("#"))+".htm";
				}
				urls[i] = url;
			}
			button_nextpart.setVisibility(View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT < 11) {
				spinner = (Spinner) findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(FicViewer.this, android.R.layout.simple_spinner_item, titles);
				adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
				spinner.setAdapter(adapter);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						scrollView.requestChildFocus(null, findViewById(R.id.imageView));
						if (progressBar.getVisibility() != View.VISIBLE)
							setProgressBarIndeterminateVisibility(true);
						findViewById(R.id.frameLayout).setVisibility(getSelectedIndex() + 1 < urls.length ? View.VISIBLE : View.GONE);
						new FicLoadTask().execute(urls[position]);
						new BookmarkManager(FicViewer.this, Integer.parseInt(FicId)).setBookmark(position, 0);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			} else {
				ActionBar bar = getActionBar();
				if (bar != null) {
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(FicViewer.this, R.layout.spinner_item_holo, titles);
					adapter.setDropDownViewResource(R.layout.spinner_item_holo);
					bar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							scrollView.requestChildFocus(null, findViewById(R.id.imageView));
							if (progressBar.getVisibility() != View.VISIBLE)
								setProgressBarIndeterminateVisibility(true);
							findViewById(R.id.frameLayout).setVisibility(getSelectedIndex() + 1 < urls.length ? View.VISIBLE : View.GONE);
							new FicLoadTask().execute(urls[itemPosition]);
							new BookmarkManager(FicViewer.this, Integer.parseInt(FicId)).setBookmark(itemPosition, 0);
							return true;
						}
					});
				}
			}
		}

		PartNavigation(Bundle b) {
			ignoreSelection = true;
			urls = b.getStringArray("pnurls");
			titles = b.getStringArray("pnttls");
			int sli = b.getInt("pnseli");
			findViewById(R.id.frameLayout).setVisibility(b.getBoolean("pnflvs") ? View.VISIBLE : View.GONE);
			button_nextpart.setVisibility(View.VISIBLE);
			if (android.os.Build.VERSION.SDK_INT < 11) {
				spinner = (Spinner) findViewById(R.id.spinner);
				spinner.setVisibility(View.VISIBLE);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(FicViewer.this, android.R.layout.simple_spinner_item, titles);
				adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
				spinner.setAdapter(adapter);
				spinner.setSelection(sli);
				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						if (ignoreSelection) {
							ignoreSelection = false;
							return;
						}
						scrollView.requestChildFocus(null, findViewById(R.id.imageView));
						if (progressBar.getVisibility() != View.VISIBLE)
							setProgressBarIndeterminateVisibility(true);
						findViewById(R.id.frameLayout).setVisibility(getSelectedIndex() + 1 < urls.length ? View.VISIBLE : View.GONE);
						new FicLoadTask().execute(urls[position]);
						new BookmarkManager(FicViewer.this, Integer.parseInt(FicId)).setBookmark(position, 0);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			} else {
				ActionBar bar = getActionBar();
				if (bar != null) {
					bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
					ArrayAdapter<String> adapter = new ArrayAdapter<String>(FicViewer.this, R.layout.spinner_item_holo, titles);
					adapter.setDropDownViewResource(R.layout.spinner_item_holo);
					bar.setListNavigationCallbacks(adapter, new ActionBar.OnNavigationListener() {
						@Override
						public boolean onNavigationItemSelected(int itemPosition, long itemId) {
							if (ignoreSelection) {
								ignoreSelection = false;
								return true;
							}
							scrollView.requestChildFocus(null, findViewById(R.id.imageView));
							if (progressBar.getVisibility() != View.VISIBLE)
								setProgressBarIndeterminateVisibility(true);
							findViewById(R.id.frameLayout).setVisibility(getSelectedIndex() + 1 < urls.length ? View.VISIBLE : View.GONE);
							new FicLoadTask().execute(urls[itemPosition]);
							new BookmarkManager(FicViewer.this, Integer.parseInt(FicId)).setBookmark(itemPosition, 0);
							return true;
						}
					});
					bar.setSelectedNavigationItem(sli);
				}
			}
		}

		int getSelectedIndex() {
			if (android.os.Build.VERSION.SDK_INT < 11) {
				return spinner.getSelectedItemPosition();
			}

			return getActionBar().getSelectedNavigationIndex();
		}

		int getPartsCount() {
			return urls.length;
		}

		void setSelectedIndex(int i) {
			try {
				if (android.os.Build.VERSION.SDK_INT < 11) {
					spinner.setSelection(i);
				} else {
					getActionBar().setSelectedNavigationItem(i);
				}
			} catch (Exception e) {
			}
		}

		public String getCurrentPartUrl() {
			return urls[getSelectedIndex()];
		}

		public void saveToBundle(Bundle b) {
			b.putStringArray("pnurls", urls);
			b.putStringArray("pnttls", titles);
			b.putInt("pnseli", getSelectedIndex());
			b.putBoolean("pnflvs", findViewById(R.id.frameLayout).getVisibility()==View.VISIBLE);
		}
	}

	private class ComplainDialog {
		private int flag = 0;

		private ComplainDialog() {
			AlertDialog.Builder b = new AlertDialog.Builder(FicViewer.this);
			b.setTitle(R.string.complain);
			b.setSingleChoiceItems(getResources().getStringArray(R.array.mbad), -1,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case 0:
								flag = 3;
								break;
							case 1:
								flag = 4;
								break;
							case 2:
								flag = 5;
								break;
							case 3:
								flag = 6;
								break;
							case 4:
								flag = 7;
								break;
							case 5:
								flag = 1;
								break;
							case 6:
								flag = 2;
								break;
							case 7:
								flag = 13;
								break;
							default:
								flag = -1;
								break;
							}
						}
					});
			b.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (flag != -1) {
								new ComplainTask().execute();
								dialog.dismiss();
							}
						}
					});
			b.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			b.create().show();
		}

		private class ComplainTask extends
				AsyncTask<Void, Void, Boolean> {

			@Override
			protected Boolean doInBackground(Void... params) {
				FbSession s = new FbSession(getApplicationContext());
				String r = s.postAjax("https://ficbook.net/ajax/complain_fanfic", new String[] { "fanfic_id", FicId,
						"reason", String.valueOf(flag), "proof", "" });
				return r.equals("1");
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(
						FicViewer.this,
						result ? "Жалоба отправлена" : "Такая жалоба уже была отправлена другим пользователем и находится в рассмотрении.",
						Toast.LENGTH_SHORT).show();
			}

		}
	}

	class FicLikeTask extends AsyncTask<Void, Void, Boolean> {
		int lastlike;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
			lastlike = liked;
			liked = 2;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			if (result && lastlike == 0) {
				liked = 1;
				Toast.makeText(getApplicationContext(), R.string.tip_liked, Toast.LENGTH_SHORT).show();
			} else {
				if (result && lastlike == 1) {
					liked = 0;
					Toast.makeText(getApplicationContext(), "Оценка отменена", Toast.LENGTH_SHORT).show();
				}else {
					if (!result && lastlike == 1) {
						liked = lastlike;
						Toast.makeText(getApplicationContext(), "Невозможно удалить оценку", Toast.LENGTH_SHORT).show();
					}else {
						liked = lastlike;
						Toast.makeText(getApplicationContext(), "Произошла ошибка", Toast.LENGTH_SHORT).show();
					}
				}
			}
			setProgressBarIndeterminateVisibility(false);
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				invalidateOptionsMenu();
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			FbSession s = new FbSession(getApplicationContext());
			String r = s.postAjax("https://ficbook.net/ajax/mark", new String[] { "fanfic_id", FicId,
					"mark", "1", "action", lastlike == 1 ? "remove" : "add"});
			return r.length() == 0 ? false : !r.contains("error\":1");
		}
	}

	class FicToCollTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			FbSession s = new FbSession(getApplicationContext());
			s.postAjax("https://ficbook.net/ajax/collection", new String[] { "collection_id", params[0],
					"fanfic_id", params[1],
					"action", "add"});
			return true;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			setProgressBarIndeterminateVisibility(true);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			setProgressBarIndeterminateVisibility(false);
			Toast.makeText(getApplicationContext(), getString(R.string.tip_added), Toast.LENGTH_SHORT).show();
		}

	}

	class CollEnumTask extends AsyncTask<String, Void, String> {
		ProgressDialog dialog;
		ArrayList<String> strs;
		String[] urls;

		@Override
		protected String doInBackground(String[] params) {
			String ret = null;
			try {
				FbSession s = new FbSession(getApplicationContext());
				Document doc = s.getPage("https://mobile.ficbook.net/home/collections");
				Elements items = doc.select("table.collection_thumb");
				int count = items.size();
				strs = new ArrayList<String>();
				urls = new String[count];
				String item;
				for (int i = 0; i < count; i++) {
					Element table = items.get(i);
					Element e = table.select("td.title").first().select("a").first();
					String name = e.text();
					// the leading character marks unlocked collections for IconedAdapter
					if (table.html().contains("s/unlock.png\"")) {
						item = "\u0005" + name;
					} else {
						item = " " + name;
					}
					strs.add(item);
					urls[i] = e.attr("href").substring(13);
				}
				ret = "";
			} catch (Exception e) {}
			return ret;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			dialog.dismiss();
			if (result == null) {
				Toast.makeText(FicViewer.this, R.string.str_errored, Toast.LENGTH_SHORT).show();
				return;
			}
			if (urls.length == 0){
				Toast.makeText(FicViewer.this, "Не найдено ни одного сборника", Toast.LENGTH_SHORT).show();
				return;
			}
			AlertDialog.Builder b = new AlertDialog.Builder(FicViewer.this);
			b.setAdapter(new IconedAdapter(FicViewer.this, strs), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					new FicToCollTask().execute(urls[which], FicId);
				}
			});
			b.setCancelable(true);
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			});
			b.setTitle("Добавить в сборник");
			b.create().show();
		}

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(FicViewer.this);
			dialog.setMessage(getString(R.string.str_loading_list));
			dialog.show();
		}

	}

    @TargetApi(11)
	class FbSelectionListener {

		TextView textView;

		FbSelectionListener(TextView tv) {
			textView = tv;
			textView.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
				
				@Override
				public void onDestroyActionMode(ActionMode mode) {
				}
				
				@Override
				public boolean onCreateActionMode(ActionMode mode, Menu menu) {
					menu.clear();
					getMenuInflater().inflate(R.menu.textsel, menu);
					return true;
				}
				
				@Override
				public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
					return false;
				}
				
				@Override
				public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
					boolean ac = false;
					String subtext;
					switch (item.getItemId()) {
					case R.id.action_public_beta:
						try {
							subtext = textView.getText().toString();
							int st = textView.getSelectionStart();
							int ed = textView.getSelectionEnd();
							int v = st - 20;
							if (v >= 0) {
								st = v;
							}else {
								st = 0;
							}
							v = ed + 20;
							if (v <= subtext.length()) {
								ed = v;
							}else {
								ed = subtext.length();
							}
							showPublicBetaDialog(subtext.substring(st, ed), textView.getSelectionStart() - st, textView.getSelectionEnd() - st);
						} catch (Exception e) {
							Toast.makeText(FicViewer.this.getApplicationContext(), "Произошла ошибка!", Toast.LENGTH_SHORT).show();
						}
						ac = true;
						mode.finish();
						break;
					case android.R.id.copy:
						try {
							subtext = textView.getText().subSequence(textView.getSelectionStart(), textView.getSelectionEnd()).toString();
							ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
							cm.setText(subtext);
							Toast.makeText(FicViewer.this.getApplicationContext(), "Текст скопирован в буфер обмена", Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							Toast.makeText(FicViewer.this.getApplicationContext(), "Произошла ошибка!", Toast.LENGTH_SHORT).show();
						}
						ac = true;
						mode.finish();
						break;
					default:
						break;
					}
					return ac;
				}
			});
			textView.setVisibility(View.VISIBLE);
		}

		void showPublicBetaDialog(String c, final int selst, final int seled) {
			AlertDialog.Builder b = new AlertDialog.Builder(FicViewer.this);
			final View v = getLayoutInflater().inflate(R.layout.dialog_pb, null);
			final String ctx = c;
			SpannableStringBuilder f = new SpannableStringBuilder();
			f.append("...").append(c).append("...");
			f.setSpan(new BackgroundColorSpan(Color.rgb(255, 0, 51)), 3+selst, 3+seled, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			f.setSpan(new ForegroundColorSpan(Color.WHITE), 3+selst, 3+seled, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
			((TextView)v.findViewById(R.id.textView)).setText(f);
			b.setTitle(R.string.label_pb);
			b.setView(v);
			b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			});
			b.setPositiveButton("Отправить", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
					String comment = ((TextView)v.findViewById(R.id.editText)).getText().toString();
					String context = "..." + ctx.substring(0, selst) + "<span class=\"selection_1\">"
							+ ctx.substring(selst, seled) + "</span>" + ctx.substring(seled) + "...";
					new PBTask().execute(ctx.substring(selst, seled), context, comment);
					dialog.cancel();
				}
			});
			b.create().show();
		}

		class PBTask extends AsyncTask<String, Void, Boolean> {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				setProgressBarIndeterminateVisibility(true);
			}

			@Override
			protected Boolean doInBackground(String... params) {
				FbSession s = new FbSession(getApplicationContext());
				String r = s.postAjax("https://ficbook.net/ajax/public_beta", new String[] { "selected_text", params[0],
						"context", params[1], "comment", params[2], "part_id", PartId });
				return r.equalsIgnoreCase("ok");
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				setProgressBarIndeterminateVisibility(false);
				Toast.makeText(FicViewer.this,
						result ? R.string.pb_succes : R.string.str_errored,
						Toast.LENGTH_SHORT).show();
			}

		}
	}

}
