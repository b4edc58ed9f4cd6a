/*
 * Home-screen widget that shows a banner image built from the account id stored under "aid" in the
 * default preferences. Every refresh goes through updateWidget, whether the system requests it or
 * the user taps the image or the placeholder; each tap sends an update broadcast for that widget
 * id alone. Without an id the widget shows placeholder text. With an id it first shows the image
 * area with a progress bar. UpdTask then downloads the PNG off the main thread, puts the bitmap
 * into the same RemoteViews and pushes them when it finishes, or shows a no-connection message on
 * an IOException.
 */
package com.nv95.ficbook;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class StatsWidget extends AppWidgetProvider {

    /**
     * Static and shared by all widgets; every updateWidget call overwrites it with the value read
     * from the preferences.
     */
    static String aid="";

    @Override
    public void onEnabled(Context ctx){
        super.onEnabled(ctx);
    }

    @Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
        for (int widgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, widgetID);
        }
	}
	static void updateWidget(Context context, AppWidgetManager appWidgetManager,
                             int widgetID) {
		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(),
				R.layout.widget_stats);
		
		Intent updIntent = new Intent(context, StatsWidget.class);
		
		updIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		updIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS,new int[] { widgetID });
		
		// The widget id is used as the request code so each widget keeps its own PendingIntent.
		// Extras do not make intents distinct, so with a shared code and flags 0 the widgets would
		// get one PendingIntent carrying the first widget's id.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID,
				updIntent, 0);
		widgetView.setOnClickPendingIntent(R.id.sw_img, pIntent);
		widgetView.setOnClickPendingIntent(R.id.sw_tvpl, pIntent);
		aid=PreferenceManager.getDefaultSharedPreferences(context).getString("aid","");
		// No stored id: show the placeholder string and hide both the image and the progress bar.
		if (aid.equals("")){
			widgetView.setViewVisibility(R.id.sw_tvpl, View.VISIBLE);
			widgetView.setViewVisibility(R.id.sw_img, View.GONE);
			widgetView.setViewVisibility(R.id.psw_bp, View.GONE);
            widgetView.setTextViewText(R.id.sw_tvpl, context.getResources().getString(R.string.widget_placeholder));
            appWidgetManager.updateAppWidget(widgetID, widgetView);
		}
		else{

			widgetView.setViewVisibility(R.id.sw_tvpl, View.GONE);
			widgetView.setViewVisibility(R.id.sw_img, View.VISIBLE);
			widgetView.setViewVisibility(R.id.psw_bp, View.VISIBLE);
			// Pushes the loading state right away. The next line then hides the progress bar only
			// in the local RemoteViews, so the later push from UpdTask removes it.
			appWidgetManager.updateAppWidget(widgetID, widgetView);
			widgetView.setViewVisibility(R.id.psw_bp, View.GONE);
			// The task gets its widget id, manager and views through fields, which must be set
			// before execute.
			UpdTask upd = new UpdTask(context);
			upd._widgetID=widgetID;
			upd._appWidgetManager=appWidgetManager;
			upd._widgetView=widgetView;
			// The banner address is the fixed path plus the stored id plus ".png".
			upd.execute("https://mobile.ficbook.net/personal_banners/"+aid+".png");
			}
			
			}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}
	/**
	 * Static, so it holds no reference to a provider instance. Its String result is ignored, and
	 * all state travels in the fields.
	 */
	static class UpdTask extends AsyncTask<String,Void,String>{

		int _widgetID;		
		AppWidgetManager _appWidgetManager;
		RemoteViews _widgetView;
		Context _context;
		
		UpdTask(Context context){
			_context=context;
		}
		
		@Override
		protected void onPreExecute(){
			super.onPreExecute();
		}
		@Override
		protected String doInBackground(String[] urls) {

            try {
                URL url = new URL(urls[0]);
                InputStream content = (InputStream) url.getContent();
                Bitmap bt = BitmapFactory.decodeStream(content);
                content.close();
                _widgetView.setImageViewBitmap(R.id.sw_img, bt);
            } catch (IOException e) {
                _widgetView.setTextViewText(R.id.sw_tvpl, _context.getString(R.string.no_connection));
                _widgetView.setViewVisibility(R.id.sw_tvpl, View.VISIBLE);
                _widgetView.setViewVisibility(R.id.sw_img, View.GONE);
                _widgetView.setViewVisibility(R.id.psw_bp, View.GONE);
                _appWidgetManager.updateAppWidget(_widgetID, _widgetView);
            }
                return "";

		}
		  @Override
          protected void onPostExecute(String result) {
          	super.onPostExecute(result);
            // Final push on the UI thread. The views carry either the new bitmap or the error
            // state set in doInBackground.
            _appWidgetManager.updateAppWidget(_widgetID, _widgetView);
          }
	}
}
