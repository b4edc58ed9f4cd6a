/*
 * Looks up an author by nickname through the site's user_info request and keeps the returned
 * nickname, avatar path, id and absolute profile link.
 */
package com.nv95.ficbook.other;

import android.content.Context;

import com.nv95.ficbook.FbSession;

import org.json.JSONException;
import org.json.JSONObject;

public class FbAuthor {
    public String nickname;
    public String avatar_path=null;
    public String id=null;
    public String link_to_profile=null;
    /**
     * Throws JSONException when the reply is not a JSON object or lacks any of the four keys. The
     * stored nickname is the server's, not the argument.
     */
    public FbAuthor(Context context, String nickname) throws JSONException
    {
        FbSession sess = new FbSession(context);
        JSONObject a = new JSONObject(sess.postAjax("https://mobile.ficbook.net/ajax/user_info", new String[]{"nickname",nickname}));
        this.nickname = a.getString("nickname");
        this.avatar_path = a.getString("avatar_path");
        this.id = a.getString("id");
        this.link_to_profile ="https://mobile.ficbook.net"+ a.getString("link_to_profile");
    }
}
