/*
 * Closes the reply dialog it was built with; nothing is sent and the list is not reloaded.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.view.View;

class ReplyCancelListener implements View.OnClickListener {
    final CommentActionListener actionListener;
    final AlertDialog sendDialog;

    ReplyCancelListener(CommentActionListener actionListener, AlertDialog alertDialog) {
        this.actionListener = actionListener;
        this.sendDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        this.sendDialog.dismiss();
    }
}
