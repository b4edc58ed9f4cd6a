/*
 * Builds the menu shown when a comment row is tapped from the commmex string array, adds an edit
 * entry for the user's own comments, and passes the choice with the tapped comment to
 * CommentActionListener.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;

class CommentItemClickListener implements AdapterView.OnItemClickListener {
    final CommentsActivity.CommUpdTask task;

    CommentItemClickListener(CommentsActivity.CommUpdTask commUpdTask) {
        this.task = commUpdTask;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.task.activity);
        CommLi comment = (CommLi) ((ListView)this.task.activity.findViewById(R.id.lvFicComm)).getItemAtPosition(position);
        ArrayList<String> its = new ArrayList<String>();
        Collections.addAll(its, this.task.activity.getResources().getStringArray(R.array.commmex));
        // The edit entry is added only when the sender url ends with the logged-in user's home url
        // and the comment has a ficurl.
        if (comment.senderurl.endsWith(new FbSession(this.task.activity.getApplicationContext()).getHomeUrl()) && comment.ficurl != null) {
            its.add("Редактировать");
        }
        builder.setItems(its.toArray(new String[its.size()]), new CommentActionListener(this, comment));
        builder.setCancelable(true);
        builder.create().show();
    }
}
