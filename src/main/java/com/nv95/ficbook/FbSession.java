/*
 * Keeps the user's login state for the site and performs its HTTP requests. The constructor reads
 * saved preferences to pick a mode. Login, loginGuest and Logout change the mode and rewrite those
 * same preference keys, so a FbSession created later starts in the matching mode. getPage,
 * postAjax and postForm add a login/md5_pass cookie only in NORMAL mode. Every request method
 * switches to the alternate host when use_anon was set at construction.
 */
package com.nv95.ficbook;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class FbSession {
	private Context context;
	
	public static final int FBSES_MODE_UNSET=0;
	public static final int FBSES_MODE_NORMAL=1;
	public static final int FBSES_MODE_GUEST=2;
	public static final int FBSES_MODE_OFFLINE=3;
	
	/**
	 * Starts at -1, which matches none of the four constants, but the constructor always replaces
	 * it with one of them.
	 */
	public int mode=-1;
	private String mLogin;
	/**
	 * Session token from the login response, saved under md5_pass; an empty saved value is what
	 * makes the constructor choose guest mode.
	 */
	private String md5_pass;
	/**
	 * Read only in the constructor, so changing the preference affects only sessions created
	 * afterwards.
	 */
	private boolean use_anon=false;
	
	public FbSession(Context AppContext){
		// A JVM-wide system property, so on these old releases keep-alive is off for every
		// HttpURLConnection in the process, not just this session's.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
		    System.setProperty("http.keepAlive", "false");
		}
		context=AppContext;
		SharedPreferences sPref=PreferenceManager.getDefaultSharedPreferences(context);
		use_anon=sPref.getBoolean("use_anon", false);
		boolean loggedIn=sPref.getBoolean("LoggedIn", false);
		if (!loggedIn) {
			mode=FBSES_MODE_UNSET;
		} else if(!checkInternetConnection()){
			mode=FBSES_MODE_OFFLINE;
		} else {
			mLogin=sPref.getString("login", "");
			md5_pass=sPref.getString("md5_pass", "");
			if (md5_pass.length()!=0){
				mode=FBSES_MODE_NORMAL;
			} else {
				mode=FBSES_MODE_GUEST;
			}
		}
	}
	
	public boolean checkInternetConnection() {
	    ConnectivityManager cm =
	        (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return (cm.getActiveNetworkInfo() != null &&
	            cm.getActiveNetworkInfo().isAvailable() &&
	            cm.getActiveNetworkInfo().isConnected());
	}
	
	public boolean Login(String login, String password) throws IOException {
		boolean ret=false;
		try{
			String u="https://mobile.ficbook.net/";
			if (use_anon) u=u.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
			URL url = new URL(u);
			HttpURLConnection con=(HttpURLConnection)url.openConnection();
			con.setConnectTimeout(15000);
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
			// Redirects are not followed, so the headers read below belong to the login response
			// itself.
			con.setInstanceFollowRedirects(false);
	        DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
	        String query="";
	        query+="login="+URLEncoder.encode(login,"UTF-8");
	        query+="&password="+URLEncoder.encode(password,"UTF-8");
	        query+="&remember=on&do_login=submit";
	        outputStream.writeBytes(query);
	        outputStream.flush();
	        outputStream.close();
	        // the session token is taken from the "ss=" cookie value
	        String cookies=con.getHeaderFields().get("set-cookie").toString();
	        // The header list is read as text such as "[ss=abc; path=/]": "ss=" sits at 1, so
	        // start is 4 and the token runs up to the ';' at 7, giving "abc". When "ss=" is
	        // absent, indexOf gives -1 and start becomes 2.
	        int start=cookies.indexOf("ss=")+3;
	        // Cookies without the token (a rejected password) are a failed login.
	        if (start<3) return false;
	        md5_pass=cookies.substring(start,cookies.indexOf(";",start));
	        // The login is kept URL-encoded; getUserNick returns it in that form and it goes into
	        // the Cookie header as is.
	        mLogin=URLEncoder.encode(login,"UTF-8");
			mode=FBSES_MODE_NORMAL;
			PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putBoolean("LoggedIn", true).putString("login", mLogin)
				.putString("md5_pass", md5_pass).commit();
			ret=true;
		} catch (NullPointerException e){
			ret=false;
		} catch (MalformedURLException e) {
			ret=false;
		} catch (ProtocolException e) {
			ret=false;
		} catch (UnsupportedEncodingException e) {
			ret=false;
		}
		return ret;
	}
	
	public void loginGuest(){
		mode=FBSES_MODE_GUEST;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.putString("login", "").putString("md5_pass", "")
			.putBoolean("LoggedIn", true).commit();
	}
	
	public void Logout(){
		// Removing LoggedIn makes later sessions start UNSET. mLogin and md5_pass stay in memory,
		// but they are sent only in NORMAL mode.
		mode=FBSES_MODE_UNSET;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
			.remove("login").remove("md5_pass").remove("LoggedIn").remove("login").commit();
	}
	
	public String getUserNick(){
		return mLogin;
	}
	
	public String getHomeUrl(){
		return PreferenceManager.getDefaultSharedPreferences(context).getString("aid", "");
	}
	
	public Document getPage(String url) throws IOException {
		Document doc=null;
		String u=url;
		if (use_anon) u=u.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
		HttpURLConnection con=(HttpURLConnection)new URL(u).openConnection();
		con.setConnectTimeout(15000);
		if (mode==FBSES_MODE_NORMAL){
			String cookie="login="+mLogin+"; md5_pass="+md5_pass;
			con.setRequestProperty("Cookie", cookie);
		}
		// The original url is the base URI, so relative links resolve against the main host even
		// when the page came from the alternate one.
		doc=Jsoup.parse(con.getInputStream(), "UTF-8", url);
		return doc;
	}
	
	/**
	 * data holds names and values in turn, e.g. {"a","1","b","x y"} posts "a=1&b=x+y". An odd
	 * length throws ArrayIndexOutOfBoundsException out of the method, since only IOException is
	 * caught. It returns the body with line breaks removed, or "" on a non-200 status or an
	 * IOException.
	 */
	public String postAjax(String url, String data[]){
		String buff, result="";
		try {
			HttpURLConnection con=null;
			if (use_anon) url=url.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
			con=(HttpURLConnection)new URL(url).openConnection();
			con.setConnectTimeout(15000);
			if (mode==FBSES_MODE_NORMAL) con.setRequestProperty("Cookie", "login="+mLogin+"; md5_pass="+md5_pass);
			con.setRequestProperty("Accept", "application/json");
			con.setRequestMethod("POST");
			con.setDoInput(true);
			if (data!=null) {
				con.setDoOutput(true);
				DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
				String query="";
				for (int s=0;s<data.length;s=s+2){
					query+=URLEncoder.encode(data[s],"UTF-8")+"="+URLEncoder.encode(data[s+1],"UTF-8");
					query+="&";
				}
				// Drops the trailing '&'; an empty array sends an empty body.
				if (query.length()>1) query=query.substring(0, query.length()-1);
				outputStream.writeBytes(query);
				outputStream.flush();
				outputStream.close();
			}
			int code = con.getResponseCode();
			if (code==200){
				BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream()));
				while ((buff = in.readLine())!=null){
					result+=buff;
				}
				in.close();
			}
		} catch (IOException e) {
			result="";
		}
		return result;
	}
	
	/**
	 * Pairs data the same way as postAjax, but data must not be null. It returns where the post
	 * ended up, or null on an IOException or a status other than 200 and 302.
	 */
	public String postForm(String url, String data[]){
		String ret=null;
		try {
			if (use_anon) url=url.replace("mobile.ficbook.net", "nvxwe2lmmu.mzuwgytpn5vs43tfoq.cmle.ru");
			URL u = new URL(url);
			HttpURLConnection con=(HttpURLConnection)u.openConnection();
			con.setConnectTimeout(15000);
			con.setInstanceFollowRedirects(true);
			if (mode==FBSES_MODE_NORMAL) con.setRequestProperty("Cookie", "login="+mLogin+"; md5_pass="+md5_pass);
			con.setRequestMethod("POST");
			con.setDoInput(true);
			con.setDoOutput(true);
	        DataOutputStream outputStream = new DataOutputStream(con.getOutputStream());
	        String query="";
	        for (int s=0;s<data.length;s=s+2){
				query+=URLEncoder.encode(data[s],"UTF-8")+"="+URLEncoder.encode(data[s+1],"UTF-8");
				query+="&";
			}
	        if (query.length()>1) query=query.substring(0, query.length()-1);
	        outputStream.writeBytes(query);
	        outputStream.flush();
	        outputStream.close();
	        int code = con.getResponseCode();
	        if (code==200||code==302){
	        	// The Location header comes first; when it is absent, the connection's URL is
	        	// returned instead.
	        	ret=con.getHeaderField("location");
	        	if (ret==null) ret=con.getURL().toString();
	        }
		} catch (IOException e) {
			ret=null;
		}
		return ret;
	}

}
