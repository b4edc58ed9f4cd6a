/*
 * Reads the reply text and the cbLook checkbox from the reply dialog, starts the activity's
 * SendCommTask with them, and closes the dialog.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

class ReplySendListener implements View.OnClickListener {
    final CommentActionListener actionListener;
    final AlertDialog sendDialog;

    ReplySendListener(CommentActionListener actionListener, AlertDialog alertDialog) {
        this.actionListener = actionListener;
        this.sendDialog = alertDialog;
    }

    @Override
    public void onClick(View view) {
        String text = ((EditText) this.sendDialog.findViewById(R.id.etCommText)).getText().toString();
        // "1" when the box is ticked and "0" otherwise; SendCommTask posts it as the fallow field.
        String look = "0";
        if (((CheckBox) this.sendDialog.findViewById(R.id.cbLook)).isChecked()) {
            look = "1";
        }
        this.actionListener.itemListener.task.activity.new SendCommTask().execute(new String[]{text, look});
        this.sendDialog.dismiss();
    }
}
