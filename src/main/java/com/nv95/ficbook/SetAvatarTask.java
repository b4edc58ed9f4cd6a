/*
 * Uploads an image file as the user's avatar. The file passed as the first argument to execute is
 * decoded, re-encoded as JPEG at quality 100, and posted as a multipart form to the avatar page,
 * using login cookies from shared preferences. A non-cancelable progress dialog is shown for the
 * duration of the upload. Afterwards the user sees a toast on success, or an error dialog carrying
 * emsg on failure.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class SetAvatarTask extends AsyncTask<File, Void, Boolean> {
	Context context;
	ProgressDialog pd;
	/**
	 * Either "HTTP " plus the status code or the exception's message; only shown when the upload
	 * fails.
	 */
	String emsg;
	/**
	 * ctx is used for the progress dialog, the error dialog, the toast and the preferences.
	 */
	public SetAvatarTask(Context ctx) {
		context = ctx;
		pd = new ProgressDialog(context);
		pd.setMessage("Загрузка файла на сервер...");
		pd.setCancelable(false);
		pd.setIndeterminate(true);
	}
	@Override
	protected Boolean doInBackground(File... params) {
		Boolean result;
		try {
			HttpParams httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			DefaultHttpClient mHttpClient = new DefaultHttpClient(httpParams);
			HttpPost request = new HttpPost("https://mobile.ficbook.net/home/avatar");

			MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
			// Only params[0] is used; decodeFile returns null for an unreadable image, so compress
			// then throws and the task reports failure.
			Bitmap bm = BitmapFactory.decodeFile(params[0].getAbsolutePath());

			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Whatever the source format, the upload is JPEG, matching the "avatar.jpg" part name.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			byte[] data = bos.toByteArray();

			ByteArrayBody bab = new ByteArrayBody(data, "avatar.jpg");
			reqEntity.addPart("avatar", bab);
			SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
			String mLogin = sPref.getString("login", "");
			String md5_pass = sPref.getString("md5_pass", "");
			// The session is carried only by these cookies; when nothing is stored both values are
			// empty.
			request.addHeader("Cookie", "login=" + mLogin + "; md5_pass=" + md5_pass);
			reqEntity.addPart("do_upload_avatar", new StringBody("Загрузить"));

			request.setEntity(reqEntity);
			// Only the status is checked: as in FbSession.postForm, 200 or 302 means saved.
			int code=mHttpClient.execute(request).getStatusLine().getStatusCode();
			result=code==200||code==302;
			// Set on success too, but onPostExecute shows it only on failure.
			emsg="HTTP "+code;
		} catch (Exception e) {
			// May be null, in which case the dialog shows "null" after the error text.
			emsg=e.getLocalizedMessage();
			result=false;
		}
		return result;
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		pd.show();
	}
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		pd.dismiss();
		// result is never null, since both paths in doInBackground assign it.
		if (!result) {
			new AlertDialog.Builder(context)
			.setMessage(context.getString(R.string.str_errored)+"\n\n"+emsg)
			.setPositiveButton(R.string.str_close, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogInterface, int i) {
					dialogInterface.dismiss();
				}
			}).create().show();
		}
		else {
			Toast.makeText(context, context.getString(R.string.avatar_changed), Toast.LENGTH_SHORT).show();
		}
	}
}
