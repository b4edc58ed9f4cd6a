/*
 * Downloads fanfics from the mobile ficbook site in a background task, started once per start
 * command, and keeps them for offline reading. Each fic's main page is saved as "<id>.htm", and
 * its part pages go into a subfolder named after the id. The folder is app-specific external
 * storage from API 8, otherwise internal files. After a fic's pages are written, a summary row is
 * upserted into the SQLite table saved1. Notification id 1 shows progress and is then replaced by
 * a done message. The static remove deletes those files and rows again, and getCursor lists the
 * rows.
 */
package com.nv95.ficbook;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SyncService extends Service {

	private SaveTask saveTask;
	public static final int ACTION_SAVE = 0;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		int action = intent.getIntExtra("action", ACTION_SAVE);
		// Every start command gets its own task, and the "content" extra supplies the array of fic
		// ids the task saves.
		saveTask = new SaveTask();
		saveTask.startId = startId;
		saveTask.execute(intent.getStringArrayExtra("content"));
		// Not sticky: if the process is killed, the service is not restarted, so an interrupted
		// batch is not resumed.
		return Service.START_NOT_STICKY;
	}

	/**
	 * Uses the same folder choice as doInBackground so it finds the saved files; the subfolder can
	 * be deleted only after its part files are removed.
	 */
	public static void remove(Context ctx, String... fics) throws Exception {
		FicDbHelper dbhelper = new FicDbHelper(ctx);
		SQLiteDatabase db = dbhelper.getWritableDatabase();
		File dir;
		if (Build.VERSION.SDK_INT >= 8) {
			dir = ctx.getExternalFilesDir("fanfics");
		} else {
			dir = ctx.getFilesDir();
		}
		for (String fic : fics) {
			File subdir = new File(dir, fic);
			if (subdir.exists()) {
				for (File t : subdir.listFiles()) {
					t.delete();
				}
				subdir.delete();
			}
			File f = new File(dir, fic + ".htm");
			f.delete();
			// The row is deleted whether or not any files existed.
			db.delete("saved1", "id = ?", new String[] { fic });
		}
		db.close();
		dbhelper.close();
	}

	/**
	 * The database is left open because the returned cursor reads from it; the caller owns the
	 * cursor.
	 */
	public static Cursor getCursor(Context ctx) {
		FicDbHelper dbhelper = new FicDbHelper(ctx);
		SQLiteDatabase db = dbhelper.getReadableDatabase();
		return db.query("saved1", null, null, null, null, null, null);
	}

	private static class FicDbHelper extends SQLiteOpenHelper {

		public FicDbHelper(Context ctx) {
			super(ctx, "fanfics", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// id is the primary key, so there is one row per fic.
			db.execSQL("create table saved1 (id text primary key,name text,description text,parts integer);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}

		public void writeFic(FicSumm fic) {
			SQLiteDatabase db = this.getWritableDatabase();
			ContentValues cv = new ContentValues();
			cv.put("id", fic.id);
			cv.put("name", fic.name);
			cv.put("description", fic.description);
			cv.put("parts", fic.parts);
			// Update first and insert only when no row matched, so saving a fic again replaces its
			// summary instead of failing on the key.
			if (db.update("saved1", cv, "id = ?", new String[] { fic.id }) == 0)
				db.insert("saved1", null, cv);
			db.close();
			// Closes after each write; the next getWritableDatabase call reopens the database.
			this.close();
		}
	}

	/**
	 * parts counts the part pages saved and stays 0 for a fic without a part list.
	 */
	class FicSumm {
		public String id;
		public String name;
		public String description;
		public int parts;

		public FicSumm(String ID) {
			this.id = ID;
			parts = 0;
		}
	}

	/**
	 * Params are fic ids, progress values are (saved so far, total), and the result is the number
	 * of fics fully saved.
	 */
	private class SaveTask extends AsyncTask<String, Integer, Integer> {

		private Notification notification;
		private int startId;
		private NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		public SaveTask() {
			notification = makeNotification();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Going foreground before any download starts shows notification 1; progress and
			// completion later reuse id 1 and replace it.
			SyncService.this.startForeground(1, notification);
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			// false keeps the notification shown so the done message can replace it. The service
			// stops only when no later batch was started meanwhile.
			SyncService.this.stopForeground(false);
			SyncService.this.stopSelf(startId);

			notification.icon = android.R.drawable.stat_sys_download_done;
			notification.tickerText = getString(R.string.saving_done);
			// Example: if 3 of 4 ids succeed, the text ends in 3.
			notification.setLatestEventInfo(SyncService.this, notification.tickerText,
					"Сохранено фанфиков: " + result,
					PendingIntent.getActivity(SyncService.this, 0, new Intent(SyncService.this, SavedActivity.class), 0));
			this.nm.notify(1, notification);
		}

		@Override
		protected Integer doInBackground(String... params) {
			FicDbHelper dbhelper = new FicDbHelper(SyncService.this);
			String s;
			int saved = 0;
			File dir;
			if (Build.VERSION.SDK_INT >= 8) {
				dir = getExternalFilesDir("fanfics");
			} else {
				dir = getFilesDir();
			}
			for (String fic : params) {
				try {
					// Published before each fic, so with 3 ids that all succeed it shows 0, 1 and
					// 2 of 3; the final count appears only in the done message.
					publishProgress(saved, params.length);
					FicSumm ficSumm = new FicSumm(fic);
					Document doc = new FbSession(SyncService.this)
							.getPage("http://mobile.ficbook.net/readfic/" + fic);
					ficSumm.id = fic;
					// If any step for this fic throws (for example, no h1), the catch skips it. It
					// is not counted and gets no row, but pages already written stay on disk.
					ficSumm.name = doc.select("h1").first().text();
					Element emDescription = doc.getElementsContainingOwnText("Описание:").first();
					// The description is the text two siblings after the element whose own text
					// holds the label, or empty when the label is absent.
					ficSumm.description = (emDescription == null ? "" : emDescription.nextElementSibling()
							.nextElementSibling().text());
					writeDoc(doc, new File(dir, fic + ".htm"));
					// Only pages containing "part_list" have parts; each linked part is fetched
					// and written into the subfolder.
					if (doc.html().contains("part_list")) {
						Elements emAs = doc.select("DIV.part_list").select("a");
						File subdir = new File(dir, fic);
						subdir.mkdir();
						for (Element part : emAs) {
							s = part.attr("href");
							// The anchor is cut before naming the file. For example,
							// "/readfic/1/2#x" becomes "/readfic/1/2" and is stored as "2.htm".
							if (s.contains("#"))
								s = s.substring(0, s.lastIndexOf("#"));
							writeDoc(
									new FbSession(SyncService.this).getPage("http://mobile.ficbook.net" + s),
									new File(subdir, s.substring(s.lastIndexOf("/") + 1) + ".htm"));
							ficSumm.parts++;
						}
					}

					// The row is written only after every page of the fic has been saved.
					dbhelper.writeFic(ficSumm);
					saved++;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return saved;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);

			// From API 14 no content intent is set on progress updates; older versions open
			// SavedActivity.
			notification.setLatestEventInfo(SyncService.this,
					getString(R.string.str_saving),
					values[0] + " из " + values[1],
					(Build.VERSION.SDK_INT >= 14 ? null : PendingIntent.getActivity(SyncService.this, 0,
							new Intent(SyncService.this, SavedActivity.class), 0)));
			this.nm.notify(1, notification);
		}

		/**
		 * Overwrites the file with the page HTML using FileWriter's default charset; the writer is
		 * closed even if writing fails.
		 */
		void writeDoc(Document doc, File f) throws IOException {
			BufferedWriter bw = new BufferedWriter(new FileWriter(f));
			try {
				bw.write(doc.html());
			} finally {
				bw.close();
			}
		}

		Notification makeNotification() {
			Notification notif = null;
			// Both branches mark the notification auto-cancel, so tapping the done message
			// dismisses it.
			if (Build.VERSION.SDK_INT >= 11) {
				Notification.Builder b = new Notification.Builder(SyncService.this);
				b.setContentIntent(null).setSmallIcon(android.R.drawable.stat_sys_download)
						.setLargeIcon(
								BitmapFactory.decodeResource(getResources(),
										android.R.drawable.stat_sys_download))
						.setTicker("Сохранение фанфиков...").setWhen(System.currentTimeMillis())
						.setAutoCancel(true).setContentTitle("Сохранение фанфиков...");
				notif = b.getNotification();
			} else {
				notif = new Notification(android.R.drawable.stat_sys_download, "Сохранение фанфиков...",
						System.currentTimeMillis());
				notif.setLatestEventInfo(SyncService.this, "Сохранение фанфиков...", "..",
						PendingIntent.getActivity(SyncService.this, 0,
								new Intent(SyncService.this, SavedActivity.class), 0));
				notif.flags |= Notification.FLAG_AUTO_CANCEL;
			}
			return notif;
		}
	}
}
