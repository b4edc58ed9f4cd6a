/*
 * Sends the edited text through a new EditCommTask of the activity, with the tapped comment's
 * ficurl as the comment id, then closes the dialog.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

class EditSendListener implements View.OnClickListener {
    final CommentActionListener actionListener;
    final AlertDialog editDialog;

    EditSendListener(CommentActionListener actionListener, AlertDialog alertDialog) {
        this.actionListener = actionListener;
        this.editDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        String text = ((EditText) this.editDialog.findViewById(R.id.etCommText)).getText().toString();
        // EditCommTask is an inner class, so it is created on the activity reached through the
        // listener chain.
        this.actionListener.itemListener.task.activity.new EditCommTask().execute(new String[]{this.actionListener.comment.ficurl, text});
        this.editDialog.dismiss();
    }
}
