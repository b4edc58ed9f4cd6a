/*
 * Screen for composing a private message and sending it either as a reply or as a new message.
 * onCreate picks the mode: with "data-reply-to" it replies through SendMsgTask, which posts to the
 * ajax reply endpoint; without it, _post is set and PostMsgTask submits a form to the "send-to"
 * address. Both tasks lock the inputs while the request runs and set status to -1 on failure or 4
 * on success. On success the window closes; on failure the inputs are unlocked so the user can try
 * again.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

public class SendmsgActivity extends Activity {
	/**
	 * Holds the reply id in reply mode, or the base address from "send-to" in new-message mode.
	 */
	String data_pmid;
	boolean _post=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_sendmsg);
		data_pmid = getIntent().getStringExtra("data-reply-to");
		String dest = getIntent().getStringExtra("dest");
		// "dest" only drives the info line; it is not sent.
		if (dest == null) findViewById(R.id.tvInfo).setVisibility(View.GONE);
		else ((TextView)findViewById(R.id.tvInfo)).setText(getString(R.string.str_dest)+dest);
		if (data_pmid==null) {
			_post=true;
			data_pmid = getIntent().getStringExtra("send-to");
		}
		((Button)findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)  {
				finish();
			}
		});
		((Button)findViewById(R.id.btSendMsg)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v)  {
				// An empty body is rejected here, so neither task ever posts empty text.
				if (((EditText)findViewById(R.id.etMsgBody)).getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.s_msg_inputtext), Toast.LENGTH_SHORT).show();
				} else {
					if (_post)
						new PostMsgTask().execute(new String[0]);
					else
						new SendMsgTask().execute(new String[0]);
				}
			}
		});
	}
	class SendMsgTask extends AsyncTask<String, Void, String> {
		/**
		 * Set only in doInBackground, to -1 on failure or 4 on success; onPostExecute branches on
		 * it.
		 */
		int status = 0;
		String result;

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			findViewById(R.id.btSendMsg).setEnabled(true);
			findViewById(R.id.btCancel).setEnabled(true);
			findViewById(R.id.etMsgBody).setEnabled(true);
			findViewById(R.id.cbSaveToSent).setEnabled(true);
			setTitle(getString(R.string.title_sendmsg));
			// Restores close-on-outside-touch, which onPreExecute turned off while sending; the
			// call is skipped at API 11 and below.
			if (android.os.Build.VERSION.SDK_INT > 11)
				setFinishOnTouchOutside(true);

			if (status == -1)
				Toast.makeText(getApplicationContext(), getString(R.string.str_error), Toast.LENGTH_SHORT).show();
			else {
				if (status == 4)
					Toast.makeText(getApplicationContext(), getString(R.string.str_msgsent), Toast.LENGTH_SHORT).show();
				// Hides the keyboard before the window closes.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				finish();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Inputs stay disabled until onPostExecute, which stops a second send or edits while
			// the request runs.
			findViewById(R.id.btSendMsg).setEnabled(false);
			findViewById(R.id.btCancel).setEnabled(false);
			findViewById(R.id.etMsgBody).setEnabled(false);
			findViewById(R.id.cbSaveToSent).setEnabled(false);
			setTitle(getString(R.string.str_sending));
			if (android.os.Build.VERSION.SDK_INT > 11)
				setFinishOnTouchOutside(false);
		}

		protected String doInBackground(String[] params) {
			try {
				String data_save_sent;
				// The ajax endpoint takes "1" or "0" for save_sent, whereas the form path in
				// PostMsgTask sends "on" or "off".
				if (((CheckBox)findViewById(R.id.cbSaveToSent)).isChecked())
					data_save_sent = "1";
				else
					data_save_sent = "0";
				String data_text = ((EditText)findViewById(R.id.etMsgBody)).getText().toString();
				
				// postAjax gives "" when the site refuses or can't be reached.
				status = new FbSession(getApplicationContext()).postAjax("https://mobile.ficbook.net/ajax/pm_reply",
						new String[]{
						"reply_to", data_pmid,
						"pm", data_text,
						"save_sent", data_save_sent}).isEmpty() ? -1 : 4;
			} catch (Exception e) {
				e.printStackTrace();
				status = -1;
			}
			return result;
		}
	}
	class PostMsgTask extends AsyncTask<String, Void, String> {
		int status = 0;
		String result;

		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			findViewById(R.id.btSendMsg).setEnabled(true);
			findViewById(R.id.btCancel).setEnabled(true);
			findViewById(R.id.etMsgBody).setEnabled(true);
			findViewById(R.id.cbSaveToSent).setEnabled(true);
			setTitle(getString(R.string.title_sendmsg));
			if (android.os.Build.VERSION.SDK_INT > 11)
				setFinishOnTouchOutside(true);

			if (status == -1)
				Toast.makeText(getApplicationContext(), getString(R.string.str_error), Toast.LENGTH_SHORT).show();
			else {
				if (status == 4)
					Toast.makeText(getApplicationContext(), getString(R.string.str_msgsent), Toast.LENGTH_SHORT).show();
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				finish();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			findViewById(R.id.btSendMsg).setEnabled(false);
			findViewById(R.id.btCancel).setEnabled(false);
			findViewById(R.id.etMsgBody).setEnabled(false);
			findViewById(R.id.cbSaveToSent).setEnabled(false);
			setTitle(getString(R.string.str_sending));
			if (android.os.Build.VERSION.SDK_INT > 11)
				setFinishOnTouchOutside(false);
		}

		protected String doInBackground(String[] params) {
			try {
				// Form fields in name/value pairs; "do_send" carries the value "submit".
				String[] p=new String[]{
						"text", ((EditText)findViewById(R.id.etMsgBody)).getText().toString(),
						"do_save_sent",((CheckBox)findViewById(R.id.cbSaveToSent)).isChecked()?"on":"off",
						"do_send", "submit"};
				// The address is data_pmid with "/sendpm" appended, so "send-to" must be a base
				// address without a trailing slash.
				// postForm gives null when the site refuses or can't be reached.
				status = new FbSession(getApplicationContext()).postForm(data_pmid + "/sendpm", p) == null ? -1 : 4;
			} catch (Exception e) {
				e.printStackTrace();
				status = -1;
			}
			return result;
		}
	}
}
