/*
 * Reads the locally stored moderation history into a list once, in onCreate, and shows it newest
 * first with a coloured label for each decision. Each row opens the reviewed work in FicViewer,
 * with the address built from the entry's id. The list is filled before the adapter is set and
 * does not change afterwards.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.ficbook.other.FbModerItem;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * История решений модератора. Читает внутренний файл moder.history, который пишет
 * ModerActivity.addToHistory: строка "title~id~decision~day", decision -1 = нарушение правил,
 * 1 = одобрено, 0 = пропущено, day = число месяца. Новые записи показываются первыми. Нажатие
 * открывает работу в FicViewer. Запросов к сайту нет.
 */
public class ModerHistoryActivity extends Activity {

	/**
	 * Newest first: loadHistory inserts each parsed line at index 0, so the file's last line ends
	 * up at position 0.
	 */
	ArrayList<FbModerItem> list = new ArrayList<FbModerItem>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_moderhistory);
		setTitle("История модерации");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) { }
		}
		loadHistory();
		ListView lv = (ListView) findViewById(R.id.mh_list);
		lv.setAdapter(new HistoryAdapter(this));
		if (list.size() == 0) findViewById(R.id.mh_empty).setVisibility(View.VISIBLE);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(ModerHistoryActivity.this, FicViewer.class)
						.putExtra("furl", "https://mobile.ficbook.net/readfic/" + list.get(position).fic_id));
			}
		});
	}

	/**
	 * The title may itself contain '~', so the last three fields are cut from the right. Broken
	 * lines are skipped.
	 */
	private void loadHistory() {
		try {
			BufferedReader br = new BufferedReader(new InputStreamReader(openFileInput("moder.history"), "UTF-8"));
			String line;
			while ((line = br.readLine()) != null) {
				// Each line is parsed in its own try, so a line with a non-numeric decision or day
				// is dropped and reading goes on.
				try {
					// Example: "A~B~42~1~15" gives title "A~B", id "42", decision 1 and day 15,
					// because the three cuts are taken from the right.
					int p3 = line.lastIndexOf('~');
					int p2 = line.lastIndexOf('~', p3 - 1);
					int p1 = line.lastIndexOf('~', p2 - 1);
					// With fewer than three '~', the search runs out and p1 is -1, since
					// lastIndexOf with a negative start returns -1; the line is then skipped.
					if (p1 < 0) continue;
					FbModerItem it = new FbModerItem(line.substring(0, p1), line.substring(p1 + 1, p2),
							Integer.parseInt(line.substring(p2 + 1, p3)), Integer.parseInt(line.substring(p3 + 1).trim()));
					list.add(0, it);
				} catch (Exception e) { }
			}
			br.close();
		} catch (FileNotFoundException e) {
			// Nothing decided yet.
		} catch (IOException e) {
			// On other read errors the entries read so far are still shown.
			e.printStackTrace();
		}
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

	private class HistoryAdapter extends BaseAdapter {
		LayoutInflater lInflater;

		HistoryAdapter(Context context) {
			lInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			// A recycled row view is reused as it is, and every field is set again below.
			if (view == null) view = lInflater.inflate(R.layout.item_moderhistory, parent, false);
			FbModerItem it = list.get(position);
			((TextView) view.findViewById(R.id.mh_title)).setText(it.title);
			TextView dec = (TextView) view.findViewById(R.id.mh_decision);
			switch (it.decision) {
			case -1:
				dec.setText("Нарушение правил");
				dec.setBackgroundColor(getResources().getColor(R.color.red_dark));
				break;
			case 1:
				dec.setText("Одобрено");
				dec.setBackgroundColor(getResources().getColor(R.color.green_dark));
				break;
			// Any decision other than -1 and 1, including 0, is shown as skipped.
			default:
				dec.setText("Пропущено");
				dec.setBackgroundColor(getResources().getColor(R.color.blue_dark));
			}
			((TextView) view.findViewById(R.id.mh_day)).setText("Число: " + it.day);
			return view;
		}
	}
}
