package com.nv95.ficbook;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Поиск работ по названию. Сам ничего не загружает: строит адрес
 * https://mobile.ficbook.net/find?title=<название в UTF-8, URL-кодированное> (тот же /find, что и
 * у расширенного поиска, параметры key=value) и открывает его в FanficsActivity (furl, ttl, sttl).
 * FanficsActivity разбирает ответ как обычный список работ и листает его через &p=N.
 */
public class NameSearchActivity extends Activity {

	EditText etQuery;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_namesearch);
		setTitle("Поиск по названию");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) { }
		}
		etQuery = (EditText) findViewById(R.id.ns_query);
		etQuery.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// A hardware Enter comes as a down and an up event; only the first one searches.
				if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) doSearch();
				return true;
			}
		});
		findViewById(R.id.ns_find).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSearch();
			}
		});
	}

	void doSearch() {
		String q = etQuery.getText().toString().trim();
		if (q.length() == 0) {
			Toast.makeText(this, "Введите название", Toast.LENGTH_SHORT).show();
			return;
		}
		String url;
		try {
			url = "https://mobile.ficbook.net/find?title=" + URLEncoder.encode(q, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			url = "https://mobile.ficbook.net/find?title=" + URLEncoder.encode(q);
		}
		Intent intent = new Intent(this, FanficsActivity.class);
		intent.putExtra("furl", url);
		intent.putExtra("ttl", "Результаты поиска");
		intent.putExtra("sttl", q);
		startActivity(intent);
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
