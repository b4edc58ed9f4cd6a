/*
 * Shows and edits the user's profile fields, loaded from and saved back to the site's
 * personal-info page through FbSession. onCreate wires the buttons and starts LoadInfoTask, which
 * fetches the page and fills each field from the first TABLE.form element. The save button packs
 * the fields into a flat name/value array, and SaveInfoTask posts it and checks the reply for
 * "saved=1". Changing the avatar takes two activity results: a gallery pick (code 7) goes to a
 * crop screen that writes tmp/avatar.jpg, and the crop result (code 2) hands that file to
 * SetAvatarTask.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PrEditActivity extends Activity {

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 7 is the gallery pick started by the avatar button, and code 2 is the crop
        // started below; both branches need a result that is not RESULT_CANCELED.
        if (requestCode == 7 && resultCode != RESULT_CANCELED) {//pick img
            // Crop the picked image into a square avatar.
            Intent i;
            i = new Intent("com.android.camera.action.CROP");
            // The crop output is written to avatar.jpg in the app's external "tmp" directory, and
            // the code-2 branch rebuilds the same path to read it, so the two must stay in step.
            File path = this.getExternalFilesDir("tmp");
            File file = new File(path, "avatar.jpg");
            Uri tmpUri = Uri.fromFile(file);
            // The URI of the picked image becomes the crop input.
            i.setData(data.getData());
            i.putExtra(MediaStore.EXTRA_OUTPUT, tmpUri);
            i.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
            i.putExtra("crop", "true");
            i.putExtra("scale", "true");
            // A 100x100 output with a 1:1 aspect gives a square avatar; return-data false asks for
            // the result in the output file rather than in the returned intent.
            i.putExtra("outputX", 100);
            i.putExtra("outputY", 100);
            i.putExtra("aspectX", 1);
            i.putExtra("aspectY", 1);
            i.putExtra("return-data", false);
            // Start the Intent
            try {
                // Code 2 sends the crop result to the second branch of this method.
                startActivityForResult(i, 2);
            } catch (ActivityNotFoundException e) {
                // No crop app on the device.
                Toast.makeText(this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
            }
        }
        else if(requestCode==2&& resultCode != RESULT_CANCELED){//ok
            // No state is kept between the two results, so the file path is rebuilt here exactly
            // as in the crop branch.
            File path = this.getExternalFilesDir("tmp");
            File file = new File(path, "avatar.jpg");
            new SetAvatarTask(this).execute(file);
        }
        else if(resultCode == RESULT_CANCELED){//cansel
            // A cancelled result for any request code, pick or crop, ends up here.
            Toast.makeText(this, "Действие отменено", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // On Jelly Bean and later with an action bar, the bottom button block is hidden and an
        // always-shown OK item with id ibOk takes over the save action.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN
                && getActionBar()!=null) {
            this.findViewById(R.id.block_bottom).setVisibility(View.GONE);
            MenuItem miok = menu.add(Menu.NONE, R.id.ibOk, Menu.NONE, "OK");
            miok.setIcon(R.drawable.ic_action_navigation_check);
            miok.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_predit);

        // Enables the up arrow where an action bar exists; android.R.id.home then finishes the
        // activity, and any exception here is ignored.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            try {
                if (getActionBar() != null)
                    getActionBar().setDisplayHomeAsUpEnabled(true);
            } catch (Exception ex) {
            }
        }

        this.findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrEditActivity.this.finish();
            }
        });
        this.findViewById(R.id.button_avachange).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Create the Intent for Image Gallery.
                Intent i = new Intent(Intent.ACTION_PICK);
                i.setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "vnd.android.cursor.dir/image");
                // The picked image comes back with request code 7.
                startActivityForResult(i, 7);
            }
        });
        this.findViewById(R.id.button_save).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Names and values alternate in one flat list, so each pair must stay adjacent.
                // show_email is added only when checked, so an unchecked box leaves the field out:
                // 12 entries unchecked, 14 checked.
                ArrayList<String> params = new ArrayList<String>();
                params.add("about_myself");
                params.add(((EditText) PrEditActivity.this.findViewById(R.id.editText_about_myself)).getText().toString());
                params.add("www");
                params.add(((EditText) PrEditActivity.this.findViewById(R.id.editText_www)).getText().toString());
                params.add("email");
                params.add(((EditText) PrEditActivity.this.findViewById(R.id.editText_email)).getText().toString());
                if (((CheckBox) PrEditActivity.this.findViewById(R.id.checkBox_show_email)).isChecked()){
                    params.add("show_email");
                    params.add("checked");
                }
                params.add("icq");
                params.add(((EditText) PrEditActivity.this.findViewById(R.id.editText_icq)).getText().toString());
                params.add("skype");
                params.add(((EditText) PrEditActivity.this.findViewById(R.id.editText_skype)).getText().toString());
                params.add("do_save");
                params.add("submit");
                new SaveInfoTask().execute(params.toArray(new String[params.size()]));
            }
        });
        // Loading starts as soon as the listeners are set, behind a non-cancelable progress
        // dialog.
        new LoadInfoTask().execute();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.ibOk:
                // Runs the hidden save button's listener, so the OK item and the button submit the
                // same data.
                findViewById(R.id.button_save).callOnClick();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }
    /**
     * Posts the form on a worker thread behind a non-cancelable dialog; success means the reply's
     * string form contains "saved=1", and success closes the activity.
     */
    class SaveInfoTask extends AsyncTask<String, Void, Boolean>{
        ProgressDialog pd;
        @Override
        protected Boolean doInBackground(String... params) {
            Boolean res = false;
            try {
                // Any exception from the session or the post is printed and leaves res false,
                // which shows the error toast.
                res = (new FbSession(PrEditActivity.this.getApplicationContext()))
                        .postForm("https://mobile.ficbook.net/home/personal_info", params)
                        .toString().contains("saved=1");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return res;
        }
        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            // pd is always set because onPreExecute runs before this on the UI thread.
            pd.dismiss();
            if(res){
                Toast.makeText(PrEditActivity.this, "Профиль успешно сохранён", Toast.LENGTH_SHORT).show();
                PrEditActivity.this.finish();
            }
            else Toast.makeText(PrEditActivity.this, "Произошла ошибка!", Toast.LENGTH_SHORT).show();
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(PrEditActivity.this);
            pd.setCancelable(false);
            pd.setMessage("Сохранение...");
            pd.show();
        }
    }
    /**
     * Fetches the personal-info page and fills the form; a null document shows an error dialog
     * whose Close button also finishes the activity.
     */
    class LoadInfoTask extends AsyncTask<Void, Void, Document>{
        ProgressDialog pd;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = new ProgressDialog(PrEditActivity.this);
            pd.setCancelable(false);
            pd.setMessage(getString(R.string.str_loading));
            pd.show();
        }
        @Override
        protected Document doInBackground(Void... params) {
            Document d = null;
            try {
                d = (new FbSession(PrEditActivity.this.getApplicationContext()))
                        .getPage("https://mobile.ficbook.net/home/personal_info");
            } catch (IOException e) {}
            return d;
        }
        @Override
        protected void onPostExecute(Document doc) {
            super.onPostExecute(doc);
            pd.dismiss();
            if(doc==null){
                new AlertDialog.Builder(PrEditActivity.this)
                        .setTitle(R.string.title_predit)
                        .setMessage("Произошла ошибка!").setNegativeButton(
                        R.string.str_close, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                                PrEditActivity.this.finish();
                            }
                        }).create().show();
            }else {
                // first() gives null when there is no TABLE.form, so every el call below throws
                // and each field is disabled. Each field has its own try, so a failure disables
                // only that field.
                Element el = doc.select("TABLE.form").first();
                try{
                    ((EditText) PrEditActivity.this.findViewById(R.id.editText_about_myself)).setText(
                            el.getElementsByAttributeValue("name", "about_myself").text());
                }catch (Exception ex){
                    // A field that could not be filled is disabled. It is still read and sent when
                    // saving, with its empty or default text.
                    PrEditActivity.this.findViewById(R.id.editText_about_myself).setEnabled(false);
                }
                try{
                    ((EditText) PrEditActivity.this.findViewById(R.id.editText_www)).setText(
                            el.getElementsByAttributeValue("name", "www").attr("value"));
                }catch (Exception ex){
                    PrEditActivity.this.findViewById(R.id.editText_www).setEnabled(false);
                }
                try{
                    ((EditText) PrEditActivity.this.findViewById(R.id.editText_email)).setText(
                            el.getElementsByAttributeValue("name", "email").attr("value"));
                }catch (Exception ex){
                    PrEditActivity.this.findViewById(R.id.editText_email).setEnabled(false);
                }
                try{
                    ((CheckBox) PrEditActivity.this.findViewById(R.id.checkBox_show_email)).setChecked(
                            el.getElementsByAttributeValue("name", "show_email").hasAttr("checked"));
                }catch (Exception ex){
                    PrEditActivity.this.findViewById(R.id.checkBox_show_email).setEnabled(false);
                }
                try{
                    ((EditText) PrEditActivity.this.findViewById(R.id.editText_icq)).setText(
                            el.getElementsByAttributeValue("name", "icq").attr("value"));
                }catch (Exception ex){
                    PrEditActivity.this.findViewById(R.id.editText_icq).setEnabled(false);
                }
                try{
                    ((EditText) PrEditActivity.this.findViewById(R.id.editText_skype)).setText(
                            el.getElementsByAttributeValue("name", "skype").attr("value"));
                }catch (Exception ex){
                    PrEditActivity.this.findViewById(R.id.editText_skype).setEnabled(false);
                }
            }
        }

    }
}
