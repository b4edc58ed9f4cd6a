/*
 * Shows a numeric keypad screen that builds a code one digit at a time in a text view and checks
 * it against the code saved in the default shared preferences. One shared click listener handles
 * the backspace, OK and digit buttons, choosing the action by view id. When OK finds a match, the
 * screen returns RESULT_OK to its caller and closes. Otherwise it shows a toast and clears the
 * entry. A separate listener on the help button opens a cancelable alert with the help text.
 */
package com.nv95.ficbook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class PinDialog extends Activity {
	/**
	 * The expected code, read once in onCreate, so a changed preference is only seen when the
	 * activity is created again.
	 */
	String _pin;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_pin);
        if(Build.VERSION.SDK_INT >= 16) getActionBar().setIcon(R.drawable.ic_launcher);
        // Falls back to a built-in default when no "pin" preference has been saved.
        _pin=PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("pin", "1234");
        View.OnClickListener oclBtn = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any id not matched below is treated as a digit button, so the default branch
                // casts v to Button; another kind of view wired to this listener needs its own
                // case.
                switch (v.getId()) {
                	case R.id.ibBackspace:
                		// Drops the last character; an empty entry is left as it is, which keeps
                		// substring from getting an end index of -1.
                		if (((TextView) findViewById(R.id.textView_pin)).getText().length()>0) {
                			((TextView) findViewById(R.id.textView_pin)).setText(
                					((TextView) findViewById(R.id.textView_pin)).getText().toString().substring(0, 
                							((TextView) findViewById(R.id.textView_pin)).getText().toString().length()-1 ));
                		}
                		break;
                    case R.id.ibOk:
                    	if (((TextView) findViewById(R.id.textView_pin)).getText().equals(_pin)) {
                    		// The result is set before finish so the caller receives RESULT_OK;
                    		// leaving with back gives the platform's default cancelled result.
                    		setResult(Activity.RESULT_OK, new Intent());
                    		finish();
                    	} else {
                    		Toast.makeText(getApplicationContext(), "Неверный код!", Toast.LENGTH_SHORT).show();
                    		((TextView) findViewById(R.id.textView_pin)).setText("");
                    	}
                    	break; 
                    default:
                    	// digit buttons append their label to the entered code
                    	((TextView) findViewById(R.id.textView_pin)).setText(
                    			((TextView) findViewById(R.id.textView_pin)).getText().toString()
                    			+((Button) v).getText().toString() );
                    	break;
                }
            }
        };
        // ibOk and ibBackspace have their own cases, while ib0 to ib9 fall to the default branch
        // and append their button label.
        findViewById(R.id.ibOk).setOnClickListener(oclBtn);
        findViewById(R.id.ibBackspace).setOnClickListener(oclBtn);
        findViewById(R.id.ib0).setOnClickListener(oclBtn);
        findViewById(R.id.ib1).setOnClickListener(oclBtn);
        findViewById(R.id.ib2).setOnClickListener(oclBtn);
        findViewById(R.id.ib3).setOnClickListener(oclBtn);
        findViewById(R.id.ib4).setOnClickListener(oclBtn);
        findViewById(R.id.ib5).setOnClickListener(oclBtn);
        findViewById(R.id.ib6).setOnClickListener(oclBtn);
        findViewById(R.id.ib7).setOnClickListener(oclBtn);
        findViewById(R.id.ib8).setOnClickListener(oclBtn);
        findViewById(R.id.ib9).setOnClickListener(oclBtn);
        findViewById(R.id.ibHelp).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				new AlertDialog.Builder(PinDialog.this)
						.setMessage(getString(R.string.str_pin_help))
						.setCancelable(true)
						.create().show();
			}
		});
    }
}
