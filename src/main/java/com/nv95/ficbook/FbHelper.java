/*
 * Shows help and info UI for the Activity passed to the constructor: a changelog dialog and an
 * HTML license dialog, both read from raw resources, a context-help screen chosen by the
 * activity's class, and genre descriptions looked up from string arrays.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FbHelper {
	Activity parent_activity;
	public FbHelper(Activity activity){
		this.parent_activity=activity;
	}
	
	
	/**
	 * Reads only R.raw.changelog. On an IOException it returns the exception message, so the
	 * dialog shows that text instead of failing.
	 */
	private String getStringFromRawFile(Activity activity)
	{
	    String returnString = "";
	    InputStream is = null;
	    try
	    {
	        is = activity.getResources().openRawResource(R.raw.changelog);
	        returnString = convertStreamToString(is);
	        is.close();        
	    }
	    catch (IOException e)
	    {
	        returnString = e.getMessage();
	    }
	    return returnString;
	}
	/**
	 * Same read as the changelog overload, but for any raw resource id, using the activity stored
	 * at construction.
	 */
	String getStringFromRawFile(int res)
	{
	    String returnString = "";
	    InputStream is = null;
	    try
	    {
	        Resources resources = parent_activity.getResources(); 
	        is = resources.openRawResource(res);
	        returnString = convertStreamToString(is);
	        is.close();        
	    }
	    catch (IOException e)
	    {
	        returnString = e.getMessage();
	    }
	    return returnString;
	}
	
	/**
	 * Reads one byte per call until read() returns -1, then decodes with the platform default
	 * charset. It does not close the stream; both callers close it themselves.
	 */
	private String convertStreamToString(InputStream is) throws IOException
	{
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    int i = is.read();
	    while (i != -1)
	    {
	        baos.write(i);
	        i = is.read();
	    }
	    return baos.toString();
	}
	
	
	public void showChangelog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity);
        builder.setTitle(R.string.changelog)
               .setMessage(getStringFromRawFile(parent_activity))
               .setCancelable(true)
               .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                   }
               });
        AlertDialog alert = builder.create();
        alert.show();
	}
	
	public void showContextHelp(int flag){
		Intent intent=new Intent(parent_activity, HelpActivity.class);
		// Exact class match, so a subclass of these activities gets no "key" extra, and any other
		// activity gets only "flag".
		if(parent_activity.getClass().equals(MainActivity.class)){
			intent.putExtra("key", 1);
		}else if(parent_activity.getClass().equals(FindActivity.class)){
			intent.putExtra("key", 2);
		}else if(parent_activity.getClass().equals(FicManager.class)){
			intent.putExtra("key", 3);
		}
		intent.putExtra("flag", flag);
		parent_activity.startActivity(intent);
		parent_activity.overridePendingTransition(R.anim.helper_enter, R.anim.helper_exit);
		 // Stores false under the calling activity's class name in the "helper" preferences each
		 // time help is opened.
		 parent_activity.getSharedPreferences("helper",Context.MODE_PRIVATE).edit().putBoolean(parent_activity.getClass().getName(), false).commit();
	}
	
	@SuppressWarnings("deprecation")
	public void showGenreDescription(int key){
		try {
			// An index outside R.array.genred throws, and the empty catch means no toast appears.
			Toast toast = Toast.makeText(parent_activity, Html.fromHtml(parent_activity.getResources().getStringArray(R.array.genred)[key]),Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
		} catch (Exception e) {}	
			
			}
	
	public String getGenreDescription(String key){
		String dec="";

			String[] urls=parent_activity.getResources().getStringArray(R.array.genres_url);
			// Index 0 of genres_url is skipped and descriptions are offset by one: a key matching
			// the last path segment of urls[3] returns genred[2]. With no match the result stays
			// "".
			for(int i=1;i<urls.length;i++){
			  String formatted=urls[i].substring(urls[i].lastIndexOf("/")+1);
			if(key.equalsIgnoreCase(formatted)){
				dec=parent_activity.getResources().getStringArray(R.array.genred)[i-1];
				break;
			    }
			}

		return dec;
	}
	
	/**
	 * The license dialog has no buttons, so it closes only by cancelling, such as with the back
	 * key.
	 */
	public void showLicense(){
		AlertDialog.Builder builder = new AlertDialog.Builder(parent_activity);
	    	    		builder.setMessage(Html.fromHtml(getStringFromRawFile(R.raw.license)))
	               .setCancelable(true);
	
		AlertDialog alert = builder.create();
		alert.show();
	}

	
	


}
