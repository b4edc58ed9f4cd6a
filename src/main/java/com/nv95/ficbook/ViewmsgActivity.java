/*
 * Shows one received private message and lets the user reply to it. The sender nickname, body and
 * reply id come from the intent extras, and the sender's avatar loads in the background. Send
 * posts the reply text, the reply id and the save-to-sent choice through FbSession in SendMsgTask.
 * While sending, the controls are locked. Success closes the dialog, while an error unlocks it so
 * the user can retry with the text kept.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.other.FbLinkMovementMethod;
import com.nv95.ficbook.other.LoadAvatarTask;

public class ViewmsgActivity extends Activity {

	/**
	 * Sent back to the server as reply_to so the reply is linked to this message.
	 */
	String data_reply_to;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_viewmsg);
		String sender = getIntent().getStringExtra("dest");
		data_reply_to = getIntent().getStringExtra("data-reply-to");
		((TextView) findViewById(R.id.tvSender)).setText(sender);
		((TextView) findViewById(R.id.tvInfo)).setText(getIntent().getStringExtra("body"));
		((TextView) findViewById(R.id.tvInfo)).setMovementMethod(new FbLinkMovementMethod(this));
		ImageView ivAvatar = (ImageView) findViewById(R.id.ivAvatar);
		// LoadAvatarTask sets the image only on a view tagged with the nickname.
		ivAvatar.setTag(sender);
		new LoadAvatarTask(sender, ViewmsgActivity.this, ivAvatar).execute();
		findViewById(R.id.btCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btSendMsg).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty body only shows a hint toast and starts no request.
				if (((EditText) findViewById(R.id.etMsgBody)).getText().length() == 0) {
					Toast.makeText(getApplicationContext(), getString(R.string.s_msg_inputtext), Toast.LENGTH_SHORT)
							.show();
				} else {
					new SendMsgTask().execute();
				}

			}
		});
		// The first tap on the input reveals the save-to-sent checkbox and grows the field to at
		// least avatar height.
		findViewById(R.id.etMsgBody).setOnClickListener(new View.OnClickListener() {// развертываем
																				// поле
																				// ввода
					@Override
					public void onClick(View v) {
						findViewById(R.id.cbSaveToSent).setVisibility(View.VISIBLE);
						findViewById(R.id.etMsgBody).setMinimumHeight(getResources().getDimensionPixelSize(R.dimen.size_avatar));
					}
				});
	}

	class SendMsgTask extends AsyncTask<String, Void, String> {
		String response;

		// -1 on error, 4 when the message was sent
		int resultCode;

		/**
		 * Success means postAjax returned without throwing; the server's reply content is not
		 * checked.
		 */
		protected String doInBackground(String... params) {
			try {
				FbSession session = new FbSession(getApplicationContext());
				session.postAjax("https://mobile.ficbook.net/ajax/pm_reply", new String[] {
						"reply_to",
						data_reply_to,
						"pm",
						((EditText) findViewById(R.id.etMsgBody)).getText().toString(),
						"save_sent",
						(((CheckBox) findViewById(R.id.cbSaveToSent)).isChecked() ? "1" : "0") });
				resultCode = 4;
			} catch (Exception e) {
				e.printStackTrace();
				resultCode = -1;
			}
			return response;
		}

		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// Controls are unlocked in both outcomes, so after an error the typed text can be sent
			// again.
			findViewById(R.id.btSendMsg).setEnabled(true);
			findViewById(R.id.btCancel).setEnabled(true);
			findViewById(R.id.etMsgBody).setEnabled(true);
			findViewById(R.id.cbSaveToSent).setEnabled(true);
			setTitle(getString(R.string.title_sendmsg));
			// Restores outside-touch closing on API 12 and up, undoing onPreExecute.
			if (Build.VERSION.SDK_INT > 11) {
				ViewmsgActivity.this.setFinishOnTouchOutside(true);
			}
			if (resultCode == -1) {
				Toast.makeText(getApplicationContext(), getString(R.string.str_error), Toast.LENGTH_SHORT).show();
			} else {
				if (resultCode == 4) {
					Toast.makeText(getApplicationContext(), getString(R.string.str_msgsent), Toast.LENGTH_SHORT)
							.show();
				}
				// Hides the keyboard before the activity closes.
				getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
				ViewmsgActivity.this.finish();
			}
		}

		protected void onPreExecute() {
			super.onPreExecute();
			// Locking every control prevents a second send or cancel while the request runs.
			findViewById(R.id.btSendMsg).setEnabled(false);
			findViewById(R.id.btCancel).setEnabled(false);
			findViewById(R.id.etMsgBody).setEnabled(false);
			findViewById(R.id.cbSaveToSent).setEnabled(false);
			setTitle(getString(R.string.str_sending));
			if (Build.VERSION.SDK_INT > 11) {
				ViewmsgActivity.this.setFinishOnTouchOutside(false);
			}
		}
	}
}
