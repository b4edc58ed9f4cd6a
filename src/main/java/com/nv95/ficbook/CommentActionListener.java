/*
 * Handles the choice made in a comment's menu: item 0 opens the sender's profile, item 1 opens a
 * reply dialog prefilled with a quote of the comment, and item 2 opens an edit dialog prefilled
 * with the comment's text. It reaches the activity through the item click listener's task for
 * toasts, dialogs and the profile screen. The dialogs' buttons go to the Reply and Edit listener
 * classes, which start the activity's send or edit task.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

class CommentActionListener implements DialogInterface.OnClickListener {
    final CommentItemClickListener itemListener;
    final CommLi comment;

    CommentActionListener(CommentItemClickListener itemListener, CommLi commLi) {
        this.itemListener = itemListener;
        this.comment = commLi;
    }

    @Override
    public void onClick(DialogInterface dialog, int item) {
        String senderUrl;
        // Indices follow the menu built by CommentItemClickListener: the commmex entries first,
        // then the optional edit entry.
        switch (item) {
            case 0:
                senderUrl = this.comment.senderurl;
                // CommUpdTask writes an empty url for senders without a profile link and "-" for
                // names read from an s element; both get a toast instead of a profile.
                if (senderUrl.equals("")) {
                    Toast.makeText(this.itemListener.task.activity, this.itemListener.task.activity.getString(R.string.e_nouser), Toast.LENGTH_SHORT).show();
                    return;
                } else if (senderUrl.equals("-")) {
                    Toast.makeText(this.itemListener.task.activity, this.itemListener.task.activity.getString(R.string.e_userdel), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Intent intent = new Intent(this.itemListener.task.activity, ProfileActivity.class);
                    // Only the last path segment is passed, e.g. "/authors/123" gives "123".
                    intent.putExtra("aurl", senderUrl.substring(senderUrl.lastIndexOf('/') + 1));
                    this.itemListener.task.activity.startActivity(intent);
                    return;
                }
            case 1:
                AlertDialog.Builder builder = new AlertDialog.Builder(this.itemListener.task.activity);
                View v = this.itemListener.task.activity.getLayoutInflater().inflate(R.layout.dialog_sendcomment, null);
                builder.setTitle("Оставить отзыв");
                builder.setView(v);
                AlertDialog sendDialog = builder.create();
                // Sender "Ann" and body "hi\nbye" give ">**Ann**\n>hi\n>bye\n\n", so every body
                // line is prefixed with '>' and the cursor lands after the blank line.
                String quote = ">**" + this.comment.sender + "**\n>";
                quote += this.comment.body.replaceAll("\n", "\n>");
                quote += "\n\n";
                ((EditText) v.findViewById(R.id.etCommText)).setText(quote);
                ((EditText) v.findViewById(R.id.etCommText)).setSelection(quote.length());
                // Each button listener holds this listener and the dialog; the send listener reads
                // the text and checkbox back from the dialog itself.
                v.findViewById(R.id.btnCancel).setOnClickListener(new ReplyCancelListener(this, sendDialog));
                v.findViewById(R.id.btnSend).setOnClickListener(new ReplySendListener(this, sendDialog));
                sendDialog.show();
                return;
            case 2:
                AlertDialog.Builder editBuilder = new AlertDialog.Builder(this.itemListener.task.activity);
                View editView = this.itemListener.task.activity.getLayoutInflater().inflate(R.layout.dialog_sendcomment, null);
                // Editing sends no checkbox value.
                editView.findViewById(R.id.cbLook).setVisibility(View.GONE);
                editBuilder.setTitle("Редактировать отзыв");
                editBuilder.setView(editView);
                AlertDialog editDialog = editBuilder.create();
                ((EditText) editView.findViewById(R.id.etCommText)).setText(this.comment.body);
                editView.findViewById(R.id.btnCancel).setOnClickListener(new EditCancelListener(this, editDialog));
                editView.findViewById(R.id.btnSend).setOnClickListener(new EditSendListener(this, editDialog));
                editDialog.show();
                return;
            default:
                return;
        }
    }
}
