/*
 * Checks the site's home page for the logged-in user's new-activity block and shows it as a
 * status-bar notification. Creating the service runs doTask once; it reads the saved login and
 * md5_pass, stops at once when no password is saved, and otherwise starts one of two tasks chosen
 * by API level. Each task fetches the page with the credentials as cookies, turns the block into
 * text without the lines containing "монет", and posts it as notification 1. Every path through
 * doTask and both tasks ends in stopSelf.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.Html;

import java.net.HttpURLConnection;
import java.net.URL;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class NotifyService extends Service {
	
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        doTask();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Adds nothing to the default start handling; the check runs only from onCreate, so starting
     * an already running service does not trigger another check.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return super.onStartCommand(intent, flags, startId);
    }
    
    protected void doTask() {
    	SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        String mLogin = sPref.getString("login", "");
        String md5_pass = sPref.getString("md5_pass","");
        // Without a saved password there is nothing to check, so the service stops itself.
        if (md5_pass.equals("")) {
        	stopSelf();
        } else 
	        if (Build.VERSION.SDK_INT < 11) {
	        	new CheckTask().execute("https://mobile.ficbook.net/home", mLogin, md5_pass);
	        } else {
	        	new CheckTask_v11().execute("https://mobile.ficbook.net/home", mLogin, md5_pass);
	        }
    }
    
    /**
     * Fetches the page on a worker thread and returns the block's text, or null on any failure.
     */
    class CheckTask extends AsyncTask<String, Void, String> {
    	int er=0;
    	
	    @Override
	    protected String doInBackground(String[] params) {
	    	String res=null;
	    	try {
	    		String url=params[0];
	    		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    		boolean use_anon = sPref.getBoolean("use_anon", false);
	            // With the use_anon preference on, the site's host is swapped for another host,
	            // and scheme and path are kept.
	            if (use_anon) {
	            	url=url.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
	            }
	    		HttpURLConnection con=(HttpURLConnection) (new URL(url)).openConnection();
	    		con.setConnectTimeout(15000);
	    		// Sends the saved login and password hash as cookies in one header.
	    		con.setRequestProperty("Cookie", "login="+params[1]+"; md5_pass="+params[2]);
	    		Document doc=Jsoup.parse(con.getInputStream(),"UTF-8",url);
	    		// If the block is absent, e is null and the next line throws; the catch below
	    		// turns that into a null result.
	    		Element e=doc.select("DIV.user_new_info").first();
	    		String txt=Html.fromHtml(e.html()).toString();
	    		StringBuilder builder=new StringBuilder();
	    		// Drops every line containing "монет" and joins the rest with spaces, e.g. lines
	    		// "A", "X монет", "B" give "A B ".
	    		for(String s : txt.split("\n")){
	    			if(!s.contains("монет")) builder.append(s).append(" ");
	    		}
	    		res=builder.toString();
	    	} catch (Exception e) {
	    	}
	    	return res;
	    }
	
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPostExecute(String info) {
	        super.onPostExecute(info);
			
	        try {
	        // Null means the fetch failed, and an empty string means there is nothing to report;
	        // both cases just stop the service.
	        if (info != null && !info.equals("")) {			
		        Context context=getApplicationContext();
		        Intent notificationIntent = new Intent(context, InitActivity.class);
		    	// Tapping the notification opens InitActivity; FLAG_CANCEL_CURRENT cancels any
		    	// earlier pending intent for the same request before making this one.
		    	PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);			
	            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	            int ico=R.drawable.ic_launcher;
	            // The coloricon preference defaults to true, which keeps the launcher icon;
	            // turning it off switches to the status-bar favicon.
	            boolean black=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("coloricon", true);
	            if (!black) ico=R.drawable.ic_stat_favicon;
                Notification notification = new Notification(ico,info,System.currentTimeMillis());
                notification.setLatestEventInfo(context, context.getString(R.string.app_name), info, contentIntent);
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                String rt=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notifysnd", "");
                // An empty notifysnd preference means no sound; otherwise it is parsed as a sound
                // URI.
                if (rt.length() != 0) { notification.sound = Uri.parse(rt); }
                boolean useled=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifyled", true);
                if (useled) {
                	notification.ledARGB=getResources().getColor(R.color.color_fb_dark);
                	// The LED blinks one second on and one second off in the color_fb_dark color.
                	notification.ledOnMS=1000; notification.ledOffMS=1000;
                	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                boolean usevrb=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifyvbr", false);
                if (usevrb) {
                	// Android reads this pattern as wait 500 ms, vibrate 600 ms, pause 500 ms.
                	notification.vibrate=new long[]{500,600,500};
                }
                // The fixed id 1 makes each check replace the previous notification instead of
                // adding another.
                nm.notify(1,notification);
                stopSelf();
            } else {
            	stopSelf();
            }
	        } catch (Exception e) {
	        	stopSelf();
	        }
	        
    	}
	
	    @Override
	    protected void onPreExecute() {
	    			
	    }
    }
    
    /**
     * Same check for API 11 and later, but kept lines are joined with line breaks so the expanded
     * notification can show them one per line.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    class CheckTask_v11 extends AsyncTask<String, Void, String> { // for API 11 and later
    	int er=0;
    	
	    @Override
	    protected String doInBackground(String[] params) {
	    	String res=null;
	    	try {
	    		String url=params[0];
	    		SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    		boolean use_anon = sPref.getBoolean("use_anon", false);
	            if (use_anon) {
	            	url=url.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
	            }
	            Document doc = Jsoup.connect(url).timeout(15000).cookie("login", params[1]).cookie("md5_pass", params[2]).get();
	    		Element e=doc.select("DIV.user_new_info").first();
	    		String txt=Html.fromHtml(e.html()).toString();
	    		StringBuilder builder=new StringBuilder();
	    		for(String s : txt.split("\n")){
	    			// Every kept line, the last one included, ends with a line break.
	    			if(!s.contains("монет")) builder.append(s).append('\n');
	    		}
	    		res=builder.toString();
	    	} catch (Exception e) {
	    	}
	    	return res;
	    }
	
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	    @SuppressWarnings("deprecation")
	    @Override
	    protected void onPostExecute(String info) {
	        super.onPostExecute(info);
	        
	        try {
	        if (info != null && !info.equals("")) {			
		        Context context=getApplicationContext();
		        Intent notificationIntent = new Intent(context, InitActivity.class);
		    	PendingIntent contentIntent = PendingIntent.getActivity(context,0, notificationIntent,PendingIntent.FLAG_CANCEL_CURRENT);			
	            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
	                    // Unlike CheckTask, the small icon is always the favicon, and the launcher
	                    // image is shown as the large icon.
	                    int ico=R.drawable.ic_stat_favicon;
	                    Resources res=context.getResources();
	                    Notification.Builder builder=new Notification.Builder(context);
	                    builder.setContentIntent(contentIntent).
	                    setSmallIcon(ico).
	                    setLargeIcon(BitmapFactory.decodeResource(res, R.drawable.ic_launcher)).
	                    setTicker(info).
	                    setWhen(System.currentTimeMillis()).
	                    setAutoCancel(true).
	                    setContentTitle("FicReader").
	                    setContentText(info);
	                String rt=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notifysnd", "");
	                if (rt.length() != 0) { builder.setSound(Uri.parse(rt)); }
	                // BigTextStyle exists from API 16. The substring drops the trailing line break
	                // added in doInBackground, so lines A and B show as just those two lines.
	                if (Build.VERSION.SDK_INT>= 16)
	                	builder.setStyle(new Notification.BigTextStyle().bigText(info.substring(0, info.length()-1)));
	                // Builds the Notification object; LED and vibration are then set on its
	                // fields, as in CheckTask.
	                Notification notification = builder.getNotification();
                boolean useled=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifyled", true);
                if (useled) {
                	notification.ledARGB=getResources().getColor(R.color.color_fb_dark);
                	notification.ledOnMS=1000; notification.ledOffMS=1000;
                	notification.flags |= Notification.FLAG_SHOW_LIGHTS;
                }
                boolean usevrb=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("notifyvbr", false);
                if (usevrb) {
                	notification.vibrate=new long[]{500,600,500};
                }
                // Uses the same id 1 as CheckTask, so either path replaces the other's
                // notification.
                nm.notify(1,notification);
                stopSelf();
            } else {
            	stopSelf();
            }
	        } catch (Exception e) {
	        	stopSelf();
	        }
	        
    	}
	
	    @Override
	    protected void onPreExecute() {
	    			
	    }
    }
}
