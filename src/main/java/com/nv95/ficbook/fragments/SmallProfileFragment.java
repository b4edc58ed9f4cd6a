/*
 * Builds the signed-in user's profile header at the top of a list, showing a name, a money and
 * works line, and an avatar. Cached values from shared preferences and a cached avatar file fill
 * the header at once. A background task then fetches the author page, parses it with jsoup,
 * rewrites the caches and cross-fades the new avatar in. A missing avatar file, or a long press on
 * the header, starts that refresh. A static helper shows the profile menu dialog, or opens the
 * profile directly once the user has ticked the checkbox in that dialog.
 */
package com.nv95.ficbook.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nv95.ficbook.BlacklistActivity;
import com.nv95.ficbook.FbSession;
import com.nv95.ficbook.FicManager;
import com.nv95.ficbook.PrConfigActivity;
import com.nv95.ficbook.PrEditActivity;
import com.nv95.ficbook.ProfileActivity;
import com.nv95.ficbook.R;
import com.nv95.ficbook.WorksStatsActivity;
import com.nv95.ficbook.other.LoadAvatarTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Not a platform Fragment: a plain object that holds the inflated header view and the context its
 * refresh task uses.
 */
public class SmallProfileFragment {
    Context context;
    View view;
    /**
     * Author page address built in the constructor from the session's home path, and read by every
     * refresh.
     */
    String url;

    /**
     * These preferences are named by the simple class name, so the skip flag is stored apart from
     * the counts kept under the full class name.
     */
    public static void profileMenu(final Context context) {
        final SharedPreferences sp=context.getSharedPreferences(SmallProfileFragment.class.getSimpleName(), Context.MODE_PRIVATE);
        // When skip_pd is set, the profile opens directly and neither the dialog nor its checkbox
        // is built.
        if (sp.getBoolean("skip_pd", false)) {
            context.startActivity(new Intent(context, ProfileActivity.class)
            .putExtra("aurl",new FbSession(context).getHomeUrl()));
            return;
        }
        final AlertDialog dialog=new AlertDialog.Builder(context)
                .setItems(R.array.profile_menu, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cases follow the order of entries in the profile_menu array, and an
                        // index above 5 does nothing.
                        switch (which) {
                            case 0: {
                                context.startActivity(new Intent(context, ProfileActivity.class)
                                        .putExtra("aurl", new FbSession(context).getHomeUrl()));
                                break;
                            }
                            case 1: {
                                context.startActivity(new Intent(context, PrEditActivity.class));
                                break;
                            }
                            case 2: {
                                context.startActivity(new Intent(context, PrConfigActivity.class));
                                break;
                            }
                            case 3: {
                                context.startActivity(new Intent(context, FicManager.class));
                                break;
                            }
                            case 4: {
                                context.startActivity(new Intent(context, BlacklistActivity.class));
                                break;
                            }
                            case 5: {
                                context.startActivity(new Intent(context, WorksStatsActivity.class));
                                break;
                            }
                        }
                    }
                })
                .setCancelable(true)
                .create();
        // Added below the menu items as a footer of the dialog's list.
        final CheckBox checkBox=new CheckBox(context);
        checkBox.setText("Открывать профиль сразу");
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes the flag synchronously on the UI thread.
                context.getSharedPreferences(SmallProfileFragment.class.getSimpleName(),
                        Context.MODE_PRIVATE).edit()
                        .putBoolean("skip_pd", checkBox.isChecked())
                        .commit();
            }
        });
        dialog.getListView().addFooterView(checkBox);
        dialog.show();
    }

    /**
     * Replaces every occurrence of aFind, resuming the scan just after each inserted replacement
     * so that text inside it is not matched again. For example, replacing "+" with "%20" in
     * "a+b+c" gives "a%20b%20c". Null or empty input is returned unchanged.
     */
    String replaceString(String aSearch, String aFind, String aReplace) {
        if (aSearch != null && aSearch.length() > 0) {
            int a;
            int b = 0;
            while ((a = aSearch.indexOf(aFind, b)) != -1) {
                aSearch = aSearch.substring(0, a) + aReplace + aSearch.substring(a
                        + aFind.length());
                b = a + aReplace.length();
            }
        }
        return aSearch;
    }

    /**
     * Percent-encodes only the last path segment and keeps the rest as it is. URLEncoder turns
     * spaces into "+", which is then rewritten to %20, so ".../my pic.jpg" becomes
     * ".../my%20pic.jpg". A URL without "/" is encoded whole, because lastIndexOf gives -1 and _p
     * becomes 0.
     */
    String FixUrl(String _url) {
        int _p = _url.lastIndexOf("/") + 1;
        String _s = _url.substring(_p);
        _s = URLEncoder.encode(_s);
        _s = replaceString(_s, "+", "%20");
        return _url.substring(0, _p) + _s;
    }

    /**
     * Inflates the header and adds it to the parent list, then fills it from session data and
     * cached preferences. A network refresh starts here only when the avatar cache file is absent.
     */
    public SmallProfileFragment(Context context, ListView parent) {
        this.context = context;
        view = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_smallprof, null, false);
        // The custom background is applied only on API 16 and later, from tmp/header.jpg in
        // external app storage, and only when the customhbg preference is on.
        if (Build.VERSION.SDK_INT >= 16) {
            SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            if (p.getBoolean("customhbg",false)) {
                File path = context.getExternalFilesDir("tmp");
                File file = new File(path, "header.jpg");
                Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());
                view.setBackgroundDrawable(new BitmapDrawable(b));
            }
        }
        parent.addHeaderView(view);
        url = "https://mobile.ficbook.net/authors/" + new FbSession(context).getHomeUrl();
        ((TextView) view.findViewById(R.id.textView)).setText(URLDecoder.decode(new FbSession(context).getUserNick()));
        // The money prefix appears only for a positive amount, so with nothing cached the line
        // reads "Работ: ?".
        int money = context.getSharedPreferences(SmallProfileFragment.class.getName(), Context.MODE_PRIVATE).getInt("money", 0);
        ((TextView) view.findViewById(R.id.textView2)).setText((money > 0 ? String.valueOf(money) + "$, " : "")
                +"Работ: "+context.getSharedPreferences(SmallProfileFragment.class.getName(), Context.MODE_PRIVATE).getString("wcount", "?"));
        // Uses the same location rule as the task and CacheBitmap: internal files before Froyo and
        // the external cache directory otherwise. All three must match for the cache to be found.
        File imgFile = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? context.getFilesDir() : context.getExternalFilesDir("cache"), "myavatar");
        if (imgFile.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            Drawable d=new BitmapDrawable(context.getResources(), myBitmap);
            // Squared only on Jelly Bean and later, matching what the task does with a downloaded
            // avatar.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) d= LoadAvatarTask.createSquaredBitmap((BitmapDrawable) d);
            ((ImageView) view.findViewById(R.id.imageView2)).setImageDrawable(d);
        } else UpdateData();
        // Replaces any long-click listener already on the list. A long press at position 0, which
        // is this header when it is the first header, reloads the data. Other positions return
        // false, so those presses are not consumed.
        parent.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                if (position == 0) {
                    UpdateData();
                    return true;
                }
                return false;
            }
        });
    }


    /**
     * Each call starts a fresh task, which reads this object's view and url fields.
     */
    public void UpdateData() {
        new SmallProfileTask().execute();
    }

    /**
     * Fields are filled in doInBackground and read in onPostExecute on the UI thread.
     */
    private class SmallProfileTask extends AsyncTask<Void, Void, Void> {
        Drawable avatar;
        String aname;
        String wcount;
        int money;

        /**
         * Shows the loading string on the second line until onPostExecute replaces it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            ((TextView) view.findViewById(R.id.textView2)).setText(R.string.str_loading);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Only the first td.main_cell is used. A missing cell, heading or image makes
                // first() return null, and the outer catch then shows Error.
                Document doc = new FbSession(context).getPage(url);
                Element e = doc.select("td.main_cell").first();
                aname = e.select("h1").first().text();
                String au = e.select("img").first().attr("src");
                // An empty src means the default person icon is used.
                if (!au.equals("")) {
                    try {
                        // This is the site's placeholder image, so the local icon is used and the
                        // cached file is deleted, which makes the next construction refresh again.
                        if (au.endsWith("/no_avatar.gif")) {
                            avatar = context.getResources().getDrawable(R.drawable.ic_social_person);
                            File imgFile = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ? context.getFilesDir() : context.getExternalFilesDir("cache"), "myavatar");
                            imgFile.delete();
                        } else {
                            // The src goes through FixUrl before opening. The full, unsquared
                            // bitmap is cached so that the constructor squares it again on load.
                            InputStream in = (InputStream) new URL(FixUrl(au)).getContent();
                            avatar = new BitmapDrawable(BitmapFactory.decodeStream(in));
                            in.close();
                            CacheBitmap((BitmapDrawable) avatar);
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
                                avatar=LoadAvatarTask.createSquaredBitmap((BitmapDrawable)avatar);
                            }
                        }
                    } catch (IOException ex) {
                        // A failed download or read falls back to the default icon while the rest
                        // of the page is still parsed.
                        avatar = context.getResources().getDrawable(R.drawable.ic_social_person);
                    }
                } else avatar = context.getResources().getDrawable(R.drawable.ic_social_person);
                e = doc.select("DIV.center_switcher").first();
                String m = e.text();
                int b = m.indexOf("Работы");
                if (b > -1) {
                    // skip the label and the two characters before the count
                    b += 8;
                    // For example, with switcher text containing "Работы (12)", b points at the
                    // label, +8 lands on "1", c finds ")" and wcount is "12". With no ")" after
                    // it, substring throws and the outer catch applies. No label at all gives "0".
                    int c = m.indexOf(")", b);
                    wcount = m.substring(b, c);
                } else wcount = "0";
                // Count and money are saved with commit() so the constructor can show them next
                // time before any network call.
                context.getSharedPreferences(SmallProfileFragment.class.getName(), Context.MODE_PRIVATE).edit()
                        .putString("wcount", wcount).commit();
                e = doc.select("DIV.user_new_info").first();
                if (e != null) {

                    try {
                        // The amount is the text of the element just before the link whose href
                        // ends in "money". Any failure here, such as no link or non-numeric text,
                        // gives 0.
                        Element moneyLink=e.getElementsByAttributeValueEnding("href","money").first();
                        String s=moneyLink.previousElementSibling().text();
                        money = Integer.parseInt(s);
                    } catch (Exception ex) {
                        money=0;
                    }
                } else money = 0;
                context.getSharedPreferences(SmallProfileFragment.class.getName(), Context.MODE_PRIVATE).edit()
                        .putInt("money", money).commit();
            } catch (Exception e) {
                // Any network or parse failure shows Error with the default icon. Preferences
                // committed before the failure stay as written.
                aname = "Error";
                avatar = context.getResources().getDrawable(R.drawable.ic_social_person);
                wcount = "?";
                money = 0;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {


            ((TextView) view.findViewById(R.id.textView)).setText(aname);
            ((TextView) view.findViewById(R.id.textView2)).setText((money > 0 ? String.valueOf(money) + "$, " : "")
                +"Работ: "+ wcount);
            // Cross-fades over 500 ms from whatever the image view shows now to the new avatar.
            Drawable temp = ((ImageView) view.findViewById(R.id.imageView2)).getDrawable();
            TransitionDrawable td = new TransitionDrawable(new Drawable[]{
                    temp, avatar
            });
            td.setCrossFadeEnabled(true);
            td.startTransition(500);
            ((ImageView) view.findViewById(R.id.imageView2)).setImageDrawable(td);
            super.onPostExecute(result);
        }

    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to the myavatar file, replacing the previous one.
     * Any exception is caught and ignored, so the caller carries on with the in-memory avatar.
     */
    private void CacheBitmap(BitmapDrawable b) {

        try {
            File file = new File(Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO ?
                    context.getFilesDir()
                    : context.getExternalFilesDir("cache"), "myavatar");
            OutputStream fOut = new FileOutputStream(file);
            b.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        } catch (Exception e) {
        }
    }
}
