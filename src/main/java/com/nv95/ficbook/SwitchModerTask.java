/*
 * Loads the moderation page through FbSession for a checkbox preference and saves what it finds.
 * onPreExecute disables the preference and shows a spinner that cannot be cancelled.
 * doInBackground counts the page as a success when it contains DIV.center_switcher, and sets
 * qualityCheck when no link ends with "moderation_type=rules_and_quality". onPostExecute reports
 * the outcome in a dialog, stores "moderation" and "qm", ticks the checkbox to match and
 * re-enables the preference. The preference passed in must be a CheckBoxPreference, because it is
 * cast in onPostExecute.
 */
package com.nv95.ficbook;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;

import java.io.IOException;

import org.jsoup.nodes.Document;

public class SwitchModerTask extends AsyncTask<Boolean, Void, Boolean> {

	ProgressDialog pd;
	Preference preference;
	boolean qualityCheck;

	@Override
	protected Boolean doInBackground(Boolean... args) {
		try {
			Document d = new FbSession(preference.getContext()).getPage("https://mobile.ficbook.net/moderation");
			if (d.select("DIV.center_switcher").size() == 0)
				return false;
			// True when no link to the rules-and-quality moderation type exists. It keeps its
			// default of false whenever the task fails before reaching this line.
			qualityCheck = d.getElementsByAttributeValueEnding("href",
					"moderation_type=rules_and_quality").size() == 0;
			return true;

		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * The progress dialog is built from the preference's context, so that context must be able to
	 * show dialogs.
	 */
	public SwitchModerTask(Preference p) {
		preference = p;
		pd = new ProgressDialog(p.getContext());
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		preference.setEnabled(false);
		pd.setIndeterminate(true);
		pd.setMessage(preference.getContext().getString(R.string.str_loading));
		pd.setCancelable(false);
		pd.show();
	}

	@Override
	protected void onPostExecute(final Boolean success) {
		super.onPostExecute(success);
		pd.dismiss();

		AlertDialog.Builder ab = new AlertDialog.Builder(
				preference.getContext());
		ab.setCancelable(true)
				.setTitle(R.string.title_moderation)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						});
		// On success the message adds a line reporting whether the quality check is on ("да" for
		// yes, "нет" for no).
		if (success)
			ab.setMessage(preference.getContext().getString(
					R.string.moderationon_succ)
					+ "\n\nПроверка качества: "
					+ (qualityCheck ? "да" : "нет"));
		else
			ab.setMessage(preference.getContext().getString(
					R.string.moderationon_fail));
		ab.create().show();
		// Both flags are saved after every run, so a failure also stores "moderation" and "qm" as
		// false. "moderation" goes through the preference's own editor, while "qm" goes to the
		// default shared preferences.
		preference.getEditor().putBoolean("moderation", success).commit();
		PreferenceManager.getDefaultSharedPreferences(preference.getContext())
				.edit().putBoolean("qm", qualityCheck).commit();
		((CheckBoxPreference) preference).setChecked(success);
		preference.setEnabled(true);

	}
}
