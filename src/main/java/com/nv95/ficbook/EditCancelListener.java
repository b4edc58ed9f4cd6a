/*
 * Closes the edit dialog it was built with, discarding the typed text; nothing is sent and no
 * reload starts.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.view.View;

class EditCancelListener implements View.OnClickListener {
    final CommentActionListener actionListener;
    final AlertDialog editDialog;

    EditCancelListener(CommentActionListener actionListener, AlertDialog alertDialog) {
        this.actionListener = actionListener;
        this.editDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        this.editDialog.dismiss();
    }
}
