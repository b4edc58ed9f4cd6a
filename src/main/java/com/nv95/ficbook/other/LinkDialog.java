/*
 * Opens a site link inside the app by matching its path prefix, and does nothing when no network
 * is connected. The constructor stores the context, link and title. show() checks connectivity,
 * then tests the prefixes in order, so the first match wins. Profile, list, request and reader
 * screens start directly, ratings links go through GenreDialog and personal work links through
 * FicDialog, both inner classes reading the outer context and title. Links matching no prefix go
 * to the system chooser.
 */
package com.nv95.ficbook.other;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.text.Html;
import android.view.Gravity;
import android.widget.Toast;

import com.nv95.ficbook.CommentsActivity;
import com.nv95.ficbook.FanficsActivity;
import com.nv95.ficbook.FbHelper;
import com.nv95.ficbook.FicViewer;
import com.nv95.ficbook.ProfileActivity;
import com.nv95.ficbook.R;
import com.nv95.ficbook.RequestViewer;
import com.nv95.ficbook.StatsActivity;

public class LinkDialog {
    String url;
    Context context;
    String title;

    public LinkDialog(Context context, String url, String title) {
        this.url = url;
        this.context = context;
        this.title = title;
    }

    /**
     * Needs an active network that reports both available and connected. With no active network
     * the null check stops before the other two calls, and show() then returns without any
     * message.
     */
    private boolean checkInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        return cm.getActiveNetworkInfo()!=null
                &&  cm.getActiveNetworkInfo().isAvailable()
                && cm.getActiveNetworkInfo().isConnected();
    }

    public void show() {
        if (checkInternetConnection()) {
            if (this.url.startsWith("/authors/")) {
                Intent intent = new Intent(context, ProfileActivity.class);
                // The extra is the id alone: "/authors/12345" gives "12345".
                intent.putExtra("aurl", this.url.substring(this.url.lastIndexOf("/")+1));
                context.startActivity(intent);
            }
            else if (this.url.startsWith("/ratings/")) {
                // The slug is the text after the last slash, so "/ratings/abc" gives "abc" and a
                // trailing slash gives an empty slug.
                GenreDialog dialog = new GenreDialog(this.url.substring(this.url.lastIndexOf("/")+1));
                dialog.show();
            }
            else if (this.url.startsWith("/sizes/")) {
                // size links are ignored
            }
            else if (this.url.startsWith("/fanfiction/")) {
                Intent intent = new Intent(context, FanficsActivity.class);
                // Fanfiction links get the mobile site's base address prefixed, while request and
                // reader links below are passed on unchanged as relative paths.
                intent.putExtra("furl", "https://mobile.ficbook.net" + this.url);
                intent.putExtra("ttl", this.title);
                context.startActivity(intent);
            }

            else if (this.url.startsWith("/requests/")) {
                Intent intent = new Intent(context, RequestViewer.class);
                intent.putExtra("furl", this.url);
                context.startActivity(intent);
            }

            else if (this.url.startsWith("/readfic/")) {
                context.startActivity(new Intent(context, FicViewer.class)
                        .putExtra("furl", this.url));
            }

            else if (this.url.startsWith("/home/myfics/")) {
                // Dropping the 13 characters of "/home/myfics/" leaves the id and any tail, which
                // is cut at the first "/" or, failing that, the first "?". Both
                // "/home/myfics/123/comments" and "/home/myfics/123?x=1" give "123". A separator
                // at index 0 or 1 is not cut.
                String s = this.url.substring(13);
                int t = s.indexOf("/");
                if (t > 1)
                    s = s.substring(0, t);
                else {
                    t = s.indexOf("?");
                    if (t > 1)
                        s = s.substring(0, t);
                }
                FicDialog dialog = new FicDialog(s);
                dialog.show();
            }
            else if (this.url.startsWith("/collections/")) {
                // Same trim and id extraction as above, since "/collections/" is also 13
                // characters long; "/collections/77/" gives "77".
                String s = this.url.substring(13);
                int t = s.indexOf("/");
                if (t > 1)
                    s = s.substring(0, t);
                else {
                    t = s.indexOf("?");
                    if (t > 1)
                        s = s.substring(0, t);
                }
                Intent intent = new Intent(context, FanficsActivity.class);
                intent.putExtra("furl", "https://mobile.ficbook.net/collections/"+s);
                intent.putExtra("ttl", this.title);
                intent.putExtra("ic", true);
                intent.putExtra("sttl", "Сборник");
                context.startActivity(intent);
            }
            else {
                // Any other link, absolute addresses included, is offered to the system app
                // chooser. If starting it throws, the link itself is shown in a short centered
                // toast instead.
                try {
                    context.startActivity(Intent.createChooser(
                            new Intent(Intent.ACTION_VIEW, Uri.parse(this.url)),
                            "Открыть с помощью..."));
                } catch (Exception e) {
                    Toast toast = Toast.makeText(context, this.url, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            }
        }
    }

    /**
     * Describes one rating slug and offers to open its list. The description is fetched through
     * FbHelper when the object is built, on the calling thread, and the outer context must be an
     * Activity for the cast to succeed.
     */
    class GenreDialog {
        private String genreSlug;
        private String genreDescription;

        GenreDialog(String slug) {
            this.genreSlug = slug;
            FbHelper helper = new FbHelper((Activity) LinkDialog.this.context);
            this.genreDescription = helper.getGenreDescription(slug);
        }

        public void show () {
            // With an empty description no dialog appears, so the link has no visible effect.
            if (this.genreDescription.length() != 0) {
                new AlertDialog.Builder(LinkDialog.this.context)
                        .setTitle(LinkDialog.this.title)
                        .setMessage(Html.fromHtml(genreDescription))
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setPositiveButton("Открыть", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Intent intent = new Intent(LinkDialog.this.context, FanficsActivity.class);
                                // The list screen gets a relative genre path with eFilter off, and
                                // reuses the outer title with a fixed subtitle.
                                intent.putExtra("furl", "/genres/" + GenreDialog.this.genreSlug);
                                intent.putExtra("eFilter", false);
                                intent.putExtra("ttl", LinkDialog.this.title);
                                intent.putExtra("sttl", "Фанфики по жанру");
                                context.startActivity(intent);
                            }
                        })
                        .setCancelable(true)
                        .create().show();
            }
        }
    }

    /**
     * Offers actions for one of the user's own works, identified by the id extracted in show().
     */
    class FicDialog {
        private String fid;
        FicDialog(String fid) {
            this.fid = fid;
        }

        public void show () {
            new AlertDialog.Builder(LinkDialog.this.context )
                    .setTitle(LinkDialog.this.title)
                    .setItems(R.array.linkdialog_fic, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Positions follow the order of the linkdialog_fic array: 0 reads the
                            // work, 1 opens its comments, 2 its stats; any other position only
                            // dismisses.
                            switch (which) {
                                case 0:
                                    Intent intent = new Intent(context, FicViewer.class);
                                    intent.putExtra("furl", "https://mobile.ficbook.net/readfic/"+fid);
                                    context.startActivity(intent);
                                    break;
                                case 1:
                                    intent = new Intent(context, CommentsActivity.class);
                                    intent.putExtra("furl", "https://mobile.ficbook.net/home/myfics/"+fid+"/comments");
                                    context.startActivity(intent);
                                    break;
                                case 2:
                                    context.startActivity(new Intent(context, StatsActivity.class)
                                            .putExtra("furl","https://mobile.ficbook.net/home/myfics/"+fid+"/stats"));
                                    break;
                                default:
                                    break;
                            }

                            // Runs after every choice, so the menu closes whether or not an
                            // activity was started.
                            dialog.dismiss();

                        }
                    })
                    .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        }
    }
}
