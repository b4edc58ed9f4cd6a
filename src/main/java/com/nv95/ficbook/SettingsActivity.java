/*
 * Builds the settings screen from three preference XML resources and wires each known key to a
 * handler that keeps its summary in step with the stored value, opens a dialog or another
 * activity, or starts background work. Summaries are filled once from the default
 * SharedPreferences in onCreate, and change listeners then rewrite them from the new value before
 * it is stored. A shared-preference listener registered in onCreate and removed in onDestroy sends
 * a broadcast whenever the notification switch changes. The custom header runs through
 * onActivityResult: an image pick (request 7) leads to a crop (request 2) that writes header.jpg,
 * and a cancel unchecks the switch. CacheWiper empties the cache directory off the UI thread
 * behind a modal progress dialog.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.Gravity;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.nv95.ficbook.fragments.SmallProfileFragment;
import com.nv95.ficbook.other.FbLinkMovementMethod;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class SettingsActivity extends PreferenceActivity {
    // SharedPreferences keeps its listeners only weakly, so the activity holds this one.
    SharedPreferences.OnSharedPreferenceChangeListener notifyListener;

    /**
     * Проверка интернета
     * @return есть соединение
     */
    public boolean checkInternetConnection() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // True only when an active network exists and reports itself both available and connected;
        // a null active network short-circuits the chain to false before the other two calls are
        // made.
        return cm.getActiveNetworkInfo() != null
                && cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
    }

    /**
     * Получить содержимое текстового файла
     * @return Строка
     */
    String getStringFromRawFile(int file_id) {
        // On an IOException the exception message is returned in place of the file text, so the
        // about and FAQ dialogs show that message instead of failing.
        String result;
        try {
            Resources r = getResources();
            InputStream raw = r.openRawResource(file_id);
            result = convertStreamToString(raw);
            raw.close();
        } catch (IOException e) {
            result = e.getMessage();
        }
        return result;
    }

    /**
     * Конвертировать InputStream в строку
     */
    String convertStreamToString(java.io.InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // Bytes are copied one at a time until read returns -1 and are decoded together only at
        // the end with the platform default charset, so a multibyte character is never split
        // between reads.
        int i = is.read();
        while(i != -1) {
            baos.write(i);
            i = is.read();
        }
        return baos.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow simply closes this screen; every other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The three XML files are appended in this order into one list, so every findPreference
        // below searches all of them.
        addPreferencesFromResource(R.xml.pref_1);
        addPreferencesFromResource(R.xml.pref_2);
        addPreferencesFromResource(R.xml.pref_3);
        // The action bar exists only from API 11; a null action bar, as under a theme without one,
        // is ignored and the screen works without the up arrow.
        if(Build.VERSION.SDK_INT>=11) {
            try {
                getActionBar().setDisplayHomeAsUpEnabled(true);
            }
            catch(NullPointerException ignored) {
            }
        }
        final Preference pref=findPreference("about");
        if (pref != null) {
            pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    builder.setTitle(R.string.app_name)
                            .setMessage(Html.fromHtml(getStringFromRawFile(R.raw.about)))
                            .setCancelable(true)
                            .setIcon(R.drawable.ic_launcher)
                            .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    Dialog d=builder.create();
                    d.show();
                    ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(FbLinkMovementMethod.getInstance());
                    return true;
                }
            });
            try {
                // The summary shows the installed version name read from the package manager; if
                // the lookup fails the summary stays as declared in XML.
                pref.setSummary("Версия "+getPackageManager().getPackageInfo(getPackageName(),0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        Context context = getApplicationContext();
        SharedPreferences pS = PreferenceManager.getDefaultSharedPreferences(context);
        // Called for every stored key, but only a change of notifyon sends the broadcast,
        // whichever value it now holds. The listener is assigned to the field inside the same
        // expression so onDestroy can unregister this exact object.
        pS.registerOnSharedPreferenceChangeListener(notifyListener=new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                if(key.equals("notifyon")) {
                    Intent intent = new Intent();
                    intent.setAction("com.nv95.ficreader.MY_STARTUP_SERVICE");
                    sendBroadcast(intent);
                }
            }
        });
        Preference listpref;
        listpref=findPreference("rfont");

        try {
            // The stored rfont string is parsed as an index into the rfonts array, so a stored "2"
            // shows rfonts[2]. An empty string (the default when unset), a non-numeric value or an
            // index out of range throws, and the summary keeps its XML text.
            listpref.setSummary(getResources().getStringArray(R.array.rfonts)[
                    Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("rfont",""))
                    ]);
        }
        catch (Exception ignored) {
        }
        if (listpref != null) {
            listpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the raw entry value of the chosen item, so the same
                    // number-to-index parsing applies here.
                    preference.setSummary(getResources().getStringArray(R.array.rfonts)[
                            Integer.parseInt(newValue.toString())]);
                    return true;
                }
            });
        }
        listpref=findPreference("fsort");
        try {
            // Unlike rfont, fsort goes through findIndexOfValue, so entry values need not be
            // numbers, but the fsort array must list its texts in the same order as the list's
            // entry values. An unknown or empty value gives -1, the array access throws and the
            // summary is left alone.
            listpref.setSummary(getResources().getStringArray(R.array.fsort)[
                            ((ListPreference)listpref).findIndexOfValue(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("fsort",""))
                    ]);
        }
        catch (Exception ignored) {}
        if (listpref != null) {
            listpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Same position lookup for the value about to be stored, so the summary
                    // already shows the new choice when the list closes.
                    preference.setSummary(getResources().getStringArray(R.array.fsort)[
                            ((ListPreference)preference).findIndexOfValue(String.valueOf(newValue))]);
                    return true;
                }
            });
        }
        listpref=findPreference("collsort");
        try {
            // Same lookup as for fsort, against the fcsort array for the collsort key.
            listpref.setSummary(getResources().getStringArray(R.array.fcsort)[
                            ((ListPreference)listpref).findIndexOfValue(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("collsort",""))
                    ]);
        }
        catch (Exception ex) {
        }
        if (listpref != null) {
            listpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(getResources().getStringArray(R.array.fcsort)[
                            ((ListPreference)preference).findIndexOfValue(String.valueOf(newValue))]);
                    return true;
                }
            });
        }
        Preference etpref;
        etpref=findPreference("tnpsize");
        if(etpref!=null) {
            try {
                // Shows the stored percentage with a percent sign, falling back to 20 when unset;
                // a stored 35 shows as 35%.
                etpref.setSummary(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("tnpsize","20")+"%");
            }
            catch (Exception ignored) {}
            etpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString()+"%");
                    // A new size takes effect only after a restart, so the tip is shown on every
                    // change.
                    Toast.makeText(getApplicationContext(),getString(R.string.tip_needrestart),Toast.LENGTH_LONG).show();
                    return true;
                }
            });
        }
        etpref=findPreference("textsize");
        if(etpref!=null) {
            try {
                // Shows the stored size unchanged, 15 when nothing is stored; unlike tnpsize, a
                // change brings no restart tip.
                etpref.setSummary(PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("textsize","15"));
            }
            catch (Exception ignored) {}
            etpref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    preference.setSummary(newValue.toString());
                    return true;
                }
            });
        }

        //КОНТАКТ С РАЗРАБОТЧИКОМ
        Preference button1 = findPreference("writedev");
        if(button1!=null) {
            button1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Opens the message composer with a fixed recipient page and name passed in
                    // the send-to and dest extras; returning false leaves the click unconsumed for
                    // default handling.
                    Intent smIntent=new Intent(SettingsActivity.this,SendmsgActivity.class);
                    smIntent.putExtra("send-to","https://mobile.ficbook.net/authors/100000");
                    smIntent.putExtra("dest","exampledev");
                    SettingsActivity.this.startActivity(smIntent);
                    return false;
                }
            });
            // Writing to the developer needs both a connection and a session in NORMAL mode.
            // Otherwise the item is disabled with the reason as its summary. This is checked once
            // at creation and does not follow later connectivity changes.
            if(!checkInternetConnection()) {
                button1.setEnabled(false);
                button1.setSummary("Подключение отсутствует");
            }
            else if(new FbSession(getApplicationContext()).mode!=FbSession.FBSES_MODE_NORMAL){
                button1.setEnabled(false);
                button1.setSummary("Необходима авторизация");
            }
            else {
                button1.setEnabled(true);
            }
        }
        final Preference button2 = findPreference("aclearc");
        if(button2!=null) {
            button2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // A new CacheWiper is created on each click because an AsyncTask instance can
                    // be executed only once.
                    new CacheWiper().execute();
                    return false;
                }
            });
        }
        //ПРОФИЛЬ
        final Preference button3 = findPreference("accpref");
        if(button3!=null) {
            button3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    startActivity(new Intent(SettingsActivity.this,PrConfigActivity.class));
                    return false;
                }
            });
            // Same checks as for writing to the developer, except that without a NORMAL session
            // the item is only disabled and keeps its summary.
            if(!checkInternetConnection()) {
                button3.setEnabled(false);
                button3.setSummary("Подключение отсутствует");
            }
            else
                if(new FbSession(getApplicationContext()).mode!=FbSession.FBSES_MODE_NORMAL){
                button3.setEnabled(false);
            }
            else {
                button3.setEnabled(true);
            }
        }
        Preference button5 = findPreference("faq");
        if(button5!=null) {
            button5.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // Built like the about dialog but without a title, icon or link movement
                    // method on the message view.
                    builder.setMessage(Html.fromHtml(getStringFromRawFile(R.raw.faq)))
                            .setCancelable(true)
                            .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                    return true;
                }
            });
        }
        Preference button6 = findPreference("license");
        if(button6!=null) {
            button6.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    new FbHelper(SettingsActivity.this).showLicense();
                    return true;
                }
            });
        }
        Preference buttonVk=findPreference("vkgroup");
        if(buttonVk!=null) {
            buttonVk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    try {
                        // The chooser lets the user pick which app opens the group page; any
                        // failure to start it shows a centered error toast and the screen stays
                        // open.
                        startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/examplegroup")),"Открыть с помощью..."));
                    }
                    catch (Exception ignored) {
                        Toast toast = Toast.makeText(SettingsActivity.this, R.string.str_errored, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                    return true;
                }
            });
        }
        Preference ring = findPreference("notifysnd");
        if(ring!=null) {
            try {
                // An empty stored value means no sound was chosen and shows a "none" text;
                // otherwise the URI is resolved to the ringtone's title. Any failure, such as a
                // URI that no longer resolves, leaves the summary unchanged.
                String rt=PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getString("notifysnd","");
                if(rt.length()==0) {
                    ring.setSummary("Нет");
                }
                else {
                    ring.setSummary(RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(rt)).getTitle(getApplicationContext()));
                }
            }
            catch (Exception ignored) {}
            ring.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    try {
                        // Same mapping for the new value; the change is accepted and stored even
                        // when no title can be found.
                        String rt=newValue.toString();
                        if(rt.length()==0) {
                            preference.setSummary("Нет");
                        }
                        else {
                            preference.setSummary(RingtoneManager.getRingtone(getApplicationContext(), Uri.parse(rt)).getTitle(getApplicationContext()));
                        }
                    }
                    catch (Exception ignored) {}

                    return true;
                }
            });
        }
        Preference exitacc = findPreference("exitacc");
        if(exitacc!=null) {
            exitacc.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(final Preference preference) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                    // Logging out only happens after this confirmation; the negative button and a
                    // back press just cancel the dialog.
                    builder.setMessage("Вы действительно хотите выйти из аккаунта?")
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    // Logging out clears the login flags and id in the default
                                    // preferences, empties SmallProfileFragment's own preferences
                                    // file and deletes the cached avatar. commit() writes
                                    // synchronously, so the values are stored before the restart
                                    // tip appears.
                                    // FbSession.Logout drops the stored session (md5_pass) too.
                                    new FbSession(getApplicationContext()).Logout();
                                    SharedPreferences cSP=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                                    SharedPreferences.Editor editor=cSP.edit();
                                    editor.putBoolean("LoggedIn",false);
                                    editor.putBoolean("moderation",false);
                                    // The account id is reset to the string "0" rather than
                                    // removed from the preferences.
                                    editor.putString("aid","0");
                                    editor.commit();
                                    getSharedPreferences(SmallProfileFragment.class.getName(),MODE_PRIVATE).edit().clear().commit();
                                    File imgFile;
                                    // The avatar path depends on the API level: the internal files
                                    // directory before API 8, where getExternalFilesDir does not
                                    // exist, and the external cache files directory from API 8 on.
                                    // delete simply returns false when no avatar file is there.
                                    if(Build.VERSION.SDK_INT<8)
                                        imgFile=new File(getFilesDir(),"myavatar");
                                    else
                                        imgFile=new File(getExternalFilesDir("cache"),"myavatar");
                                    imgFile.delete();
                                    Toast.makeText(getApplicationContext(),getString(R.string.tip_needrestart),Toast.LENGTH_LONG).show();
                                    dialog.dismiss();
                                }
                            })
                            .setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    builder.create().show();
                    return true;
                }
            });
        }
        // When online, the account summary shows the session nickname URL-decoded, so a stored
        // "A%20B" reads "A B". An empty nick, or a NullPointerException while reading it, shows
        // the guest label instead.
        if(checkInternetConnection()) {
            try {
                if(!new FbSession(getApplicationContext()).getUserNick().equals(""))
                    exitacc.setSummary(URLDecoder.decode(
                            new FbSession(getApplicationContext()).getUserNick(),
                            "UTF-8"
                    ));
                else
                    exitacc.setSummary("Гость");
            }
            catch (NullPointerException ex) {
                exitacc.setSummary("Гость");
            }
            catch (UnsupportedEncodingException e) {
                exitacc.setSummary(e.getLocalizedMessage());
            }
        }
        Preference chkpref1=findPreference("moderation");
        if(chkpref1!=null) {
            // The moderation switch can be changed only in NORMAL mode.
            chkpref1.setEnabled(new FbSession(getApplicationContext()).mode == FbSession.FBSES_MODE_NORMAL);
            chkpref1.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning moderation off is accepted at once with a restart tip. Turning it on
                    // requires a connection and is handed to SwitchModerTask with the preference
                    // and the new value, while returning true stores the checked state right away.
                    if (newValue.equals(false)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.tip_needrestart), Toast.LENGTH_LONG).show();
                        return true;
                    }
                    if (!checkInternetConnection()) {
                        Toast.makeText(SettingsActivity.this, R.string.no_connection, Toast.LENGTH_SHORT).show();
                        // Returning false rejects the change, so the checkbox stays unchecked and
                        // nothing is stored.
                        return false;
                    }
                    new SwitchModerTask(preference).execute((Boolean) newValue);
                    return true;
                }
            });
        }
        Preference chkpref2=findPreference("customhbg");
        if(chkpref2!=null) {
            chkpref2.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Turning the custom header off only shows the restart tip. Turning it on is
                    // accepted immediately and starts the image pick, whose result comes back in
                    // onActivityResult under request code 7.
                    if (newValue.equals(false)) {
                        Toast.makeText(getApplicationContext(), getString(R.string.tip_needrestart), Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
                        photoPickerIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                        startActivityForResult(photoPickerIntent, 7);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        // Removes the listener registered in onCreate so the default preferences no longer call
        // into this finished activity.
        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).unregisterOnSharedPreferenceChangeListener(notifyListener);
        super.onDestroy();
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After an image is picked (request 7), the standard crop action is asked to write a
        // 600x100 JPEG with a 5:1 aspect into header.jpg in the app's external tmp directory and
        // return no bitmap data; its result comes back under request 2.
        if ((requestCode == 7)&&(resultCode != RESULT_CANCELED)) {
            Intent cropper = new Intent("com.android.camera.action.CROP");
            File d = new File(getExternalFilesDir("tmp"),"header.jpg");
            Uri f=Uri.fromFile(d);
            cropper.setData(data.getData());
            cropper.putExtra(MediaStore.EXTRA_OUTPUT, f);
            cropper.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
            cropper.putExtra("crop", "true");
            cropper.putExtra("scale", "true");
            cropper.putExtra("outputX", 600);
            cropper.putExtra("outputY", 100);
            cropper.putExtra("aspectX", 5);
            cropper.putExtra("aspectY", 1);
            cropper.putExtra("return-data", false);
            try {
                startActivityForResult(cropper, 2);
            } catch (ActivityNotFoundException e) {
                // No crop app on the device.
                Toast.makeText(this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
            }
        }
        else if((requestCode == 2)&&(resultCode != RESULT_CANCELED)) {
            // The crop has already written its output to header.jpg, so nothing is read here; the
            // restart tip appears only when the customhbg preference exists.
            File d = new File(getExternalFilesDir("tmp"),"header.jpg");
            CheckBoxPreference chkpref2=(CheckBoxPreference)findPreference("customhbg");
            if(chkpref2!=null){
                Toast.makeText(getApplicationContext(), getString(R.string.tip_needrestart), Toast.LENGTH_LONG).show();
            }
        }
        else if(resultCode == RESULT_CANCELED) {
            Toast.makeText(this,"Действие отменено",Toast.LENGTH_SHORT).show();
            CheckBoxPreference chkpref3=(CheckBoxPreference)findPreference("customhbg");
            if(chkpref3!=null)
                chkpref3.setChecked(false);

        }
    }

    /**
     * Deletes the entries directly inside the cache directory on a background thread. File.delete
     * removes only files and empty directories, so a subdirectory that still holds files stays.
     */
    class CacheWiper extends AsyncTask<Void,Integer,Void> {
        /**
         * The dialog is created when the task is constructed, on each click in the UI thread, and
         * onPreExecute shows it before the background work starts.
         */
        ProgressDialog pd = new ProgressDialog(SettingsActivity.this);
        @Override
        protected Void doInBackground(Void... params) {
            File f;
            // Internal cache before API 8, external cache from API 8 on; a null directory, as when
            // external storage is unavailable, skips the deletion.
            if(Build.VERSION.SDK_INT<8) {
                f=getCacheDir();
            }
            else {
                f=getExternalCacheDir();
            }
            if(f!=null) {
                for(File o:f.listFiles()) {
                    o.delete();
                }
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.str_wiping));
            pd.setCancelable(false);
            pd.show();

        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Dismissed on the UI thread once every entry has been tried, then a "done" toast
            // follows.
            pd.dismiss();
            Toast.makeText(SettingsActivity.this,"Выполнено",Toast.LENGTH_SHORT).show();
        }
    }
}
