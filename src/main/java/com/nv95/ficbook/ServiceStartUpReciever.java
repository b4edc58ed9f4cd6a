/*
 * Broadcast receiver that starts NotifyService and schedules itself again through AlarmManager. It
 * acts only when the "notifyon" preference is set and a network is connected, and that network
 * must be Wi-Fi if "wifionly" is set. The receiver is its own alarm target, so each alarm repeats
 * these checks before starting the service.
 */
package com.nv95.ficbook;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class ServiceStartUpReciever extends BroadcastReceiver {
	/**
	 * Milliseconds per minute.
	 */
	static final int minute=60000;
	// In minutes, as n_interval is; onReceive turns it into milliseconds.
	long time=1 * 60;

	boolean internetConnectionIsValid(Context ctx, boolean wifi_only) {
		boolean res=false;
		//check if there is Internet connection avaliable
		ConnectivityManager cm = (ConnectivityManager) ctx.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// False when there is no active network, when it is not connected, or when wifi_only
			// is set and the network is not Wi-Fi.
			res=(ni == null || !ni.isConnected() || (ni.getType() != cm.TYPE_WIFI && wifi_only)) ? false : true;
		}
		return res;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences p=PreferenceManager.getDefaultSharedPreferences(context);
		if (p.getBoolean("notifyon", false) && internetConnectionIsValid(context, p.getBoolean("wifionly", false))) {
            try {
                // On a number that will not parse, the message is toasted and time keeps its
                // current value, 60 by default.
                time = Long.parseLong(p.getString("n_interval", "60"));
            } catch (NumberFormatException ex) {
                Toast.makeText(context,ex.getMessage(),Toast.LENGTH_LONG).show();
            }
			//Вызываем наш сервис
			Intent iStartService = new Intent(context, NotifyService.class);
			context.startService(iStartService);

			//Перезапускаем Receiver
            time*=minute;

			// time is now in milliseconds, e.g. "30" becomes 1 800 000.
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			Intent i = new Intent(context, ServiceStartUpReciever.class);

			// FLAG_CANCEL_CURRENT and the same request code make each receipt replace the earlier
			// alarm, so only one stays set, at the latest interval.
			PendingIntent sender = PendingIntent.getBroadcast(context,0, i, PendingIntent.FLAG_CANCEL_CURRENT);

			long firstTime = System.currentTimeMillis();
			firstTime += time;

			// RTC does not wake a sleeping device; the first firing is one interval from now.
			alarmManager.setInexactRepeating(AlarmManager.RTC, firstTime, time, sender);
		}
	}



}
