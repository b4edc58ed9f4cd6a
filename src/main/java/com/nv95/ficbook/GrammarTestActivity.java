/*
 * Runs the site's grammar test in three stages. LoadTask reads the questions from the page,
 * buildQuestions turns each into a bold caption and a RadioGroup, and the send button collects one
 * choice per group. SendTask gets the answers as alternating name and value strings, posts them,
 * follows the returned address and shows the result HTML in place of the questions. The questions
 * and groups lists share indexes, so group i belongs to question i. A test already taken skips the
 * questions and shows its result straight away.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Тест на грамотность.
 * GET https://mobile.ficbook.net/grammar_test; первый td.main_cell ->
 *   каждый div.question: текст вопроса = p.question_text, варианты = каждый label с одним
 *   input[type=radio] внутри (name = имя вопроса, value = значение ответа, текст label = вариант).
 *   Если вопросов нет, но есть div.test_result, сразу показывается он (тест уже пройден).
 * Ответы: FbSession.postForm("https://mobile.ficbook.net/grammar_test", name=value по каждому
 *   вопросу). Возвращённый адрес (Location или конечный URL после перенаправления; относительный
 *   дополняется хостом) загружается GET, результат = HTML первого div.test_result в td.main_cell.
 * Пример: <table><tr><td class="main_cell"><div class="question"><p class="question_text">...</p>
 *   <label><input type="radio" name="q1" value="1">вариант</label>...</div>...</td></tr></table>;
 *   результат: <table><tr><td class="main_cell"><div class="test_result">Верно 4 из 5</div></td></tr></table>
 */
public class GrammarTestActivity extends Activity {

	static final String TEST_URL = "https://mobile.ficbook.net/grammar_test";

	/**
	 * One question: the radio name and, per choice, its label and value.
	 */
	static class Question {
		String text = "";
		String name = "";
		/**
		 * labels and values are parallel, one entry per radio input; name is the radio name the
		 * choices share.
		 */
		ArrayList<String> labels = new ArrayList<String>();
		ArrayList<String> values = new ArrayList<String>();
	}

	ArrayList<Question> questions = new ArrayList<Question>();
	ArrayList<RadioGroup> groups = new ArrayList<RadioGroup>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grammartest);
		setTitle("Тест на грамотность");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			try {
				getActionBar().setDisplayHomeAsUpEnabled(true);
			} catch (NullPointerException e) { }
		}
		findViewById(R.id.gt_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// data alternates name and value: two questions answered with their first and
				// third choices give {q1, v1, q2, v3}.
				ArrayList<String> data = new ArrayList<String>();
				for (int i = 0; i < questions.size(); i++) {
					RadioGroup rg = groups.get(i);
					int sel = -1;
					for (int j = 0; j < rg.getChildCount(); j++) {
						// The checked button's index is also the index into the question's values,
						// because buildQuestions adds one button per label in the same order.
						if (((RadioButton) rg.getChildAt(j)).isChecked()) sel = j;
					}
					// One unanswered question stops the whole submission with a toast, and nothing
					// is sent.
					if (sel == -1) {
						Toast.makeText(GrammarTestActivity.this, "Ответьте на все вопросы", Toast.LENGTH_SHORT).show();
						return;
					}
					data.add(questions.get(i).name);
					data.add(questions.get(i).values.get(sel));
				}
				new SendTask().execute(data.toArray(new String[data.size()]));
			}
		});
		new LoadTask().execute();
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

	/**
	 * Hides the questions and the send button so the result replaces the test; used for a test
	 * already taken and after sending.
	 */
	void showResult(String html) {
		findViewById(R.id.gt_questions).setVisibility(View.GONE);
		findViewById(R.id.gt_send).setVisibility(View.GONE);
		TextView tv = (TextView) findViewById(R.id.gt_result);
		tv.setText(Html.fromHtml(html));
		tv.setVisibility(View.VISIBLE);
	}

	/**
	 * Unlike showResult, this leaves any questions on screen and sets plain text, not HTML.
	 */
	void showMessage(String text) {
		TextView tv = (TextView) findViewById(R.id.gt_result);
		tv.setText(text);
		tv.setVisibility(View.VISIBLE);
	}

	void buildQuestions() {
		LinearLayout box = (LinearLayout) findViewById(R.id.gt_questions);
		// Clearing the views and groups first keeps groups aligned with questions when the list is
		// built again.
		box.removeAllViews();
		groups.clear();
		for (int i = 0; i < questions.size(); i++) {
			Question q = questions.get(i);
			TextView tv = new TextView(this);
			tv.setText((i + 1) + ". " + q.text);
			tv.setTypeface(null, Typeface.BOLD);
			// Every question but the first gets 16 px of space above it.
			tv.setPadding(0, i == 0 ? 0 : 16, 0, 4);
			box.addView(tv);
			RadioGroup rg = new RadioGroup(this);
			for (int j = 0; j < q.labels.size(); j++) {
				RadioButton rb = new RadioButton(this);
				rb.setText(q.labels.get(j));
				rg.addView(rb);
			}
			box.addView(rg);
			groups.add(rg);
		}
	}

	/**
	 * Loads the questions. Result: null on success, otherwise a message to show.
	 */
	class LoadTask extends AsyncTask<Void, Void, String> {
		ArrayList<Question> list = new ArrayList<Question>();
		/**
		 * Set only when the page has no questions but does have a result block; onPostExecute then
		 * shows that result instead of the test.
		 */
		String done = null;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.gt_progress).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(Void... params) {
			try {
				Document doc = new FbSession(getApplicationContext()).getPage(TEST_URL);
				Element cell = doc.select("td.main_cell").first();
				if (cell == null) return "Что-то пошло не так...";
				for (Element div : cell.select("div.question")) {
					Question q = new Question();
					Element t = div.select("p.question_text").first();
					if (t != null) q.text = t.text();
					for (Element label : div.select("label")) {
						Element in = label.select("input[type=radio]").first();
						if (in == null) continue;
						// Each radio overwrites name, so the question keeps the name of its last
						// radio.
						q.name = in.attr("name");
						q.values.add(in.attr("value"));
						q.labels.add(label.text());
					}
					// A div.question without radio choices is dropped and gets no number.
					if (q.values.size() > 0) list.add(q);
				}
				// An empty question list is not an error if the result block is present, because
				// that means the test was already taken.
				if (list.size() == 0) {
					Element r = cell.select("div.test_result").first();
					if (r != null) done = r.html();
					else return "Вопросы теста не найдены";
				}
			} catch (IOException e) {
				return getString(R.string.e_io);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String error) {
			super.onPostExecute(error);
			findViewById(R.id.gt_progress).setVisibility(View.GONE);
			if (error != null) {
				showMessage(error);
				return;
			}
			if (done != null) {
				showResult(done);
				return;
			}
			// questions is replaced here, on the UI thread, right before buildQuestions creates
			// the matching groups.
			questions = list;
			buildQuestions();
			findViewById(R.id.gt_send).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Posts the answers and reads the result page. Result: the result HTML, or null on failure.
	 */
	class SendTask extends AsyncTask<String, Void, String> {
		/**
		 * Separates a network failure from a page that came back without a result, so
		 * onPostExecute can pick the right message.
		 */
		boolean ioError = false;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling send blocks a second submission while one is running; onPostExecute
			// enables it again.
			findViewById(R.id.gt_send).setEnabled(false);
			findViewById(R.id.gt_progress).setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... data) {
			try {
				FbSession sess = new FbSession(getApplicationContext());
				String u = sess.postForm(TEST_URL, data);
				// A null address from postForm is handled like a network failure.
				if (u == null) {
					ioError = true;
					return null;
				}
				if (!u.startsWith("http")) u = "https://mobile.ficbook.net" + (u.startsWith("/") ? "" : "/") + u;
				Element cell = sess.getPage(u).select("td.main_cell").first();
				// A result page without td.main_cell or div.test_result returns null with ioError
				// false, which leads to the "could not get the result" toast.
				if (cell == null) return null;
				Element r = cell.select("div.test_result").first();
				return r == null ? null : r.html();
			} catch (IOException e) {
				ioError = true;
				return null;
			}
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			findViewById(R.id.gt_progress).setVisibility(View.GONE);
			findViewById(R.id.gt_send).setEnabled(true);
			if (result != null) {
				showResult(result);
			} else if (ioError) {
				Toast.makeText(GrammarTestActivity.this, getString(R.string.e_io), Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(GrammarTestActivity.this, "Не удалось получить результат", Toast.LENGTH_LONG).show();
			}
		}
	}
}
