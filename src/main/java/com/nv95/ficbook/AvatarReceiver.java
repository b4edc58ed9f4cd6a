/*
 * Takes an image shared to this activity, has the system crop activity cut it to a 100x100 square
 * JPEG at avatar.jpg in the app's external "tmp" directory, and on success hands that file to
 * SetAvatarTask. Cancelling the crop shows a toast and finishes. The screen itself shows only a
 * close button. The crop output path is rebuilt in onActivityResult, so both places must name the
 * same file.
 */
package com.nv95.ficbook;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;

@TargetApi(Build.VERSION_CODES.FROYO)
public class AvatarReceiver extends Activity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 2 is the crop started in onCreate. The crop writes to the file given as
		// EXTRA_OUTPUT, so the result intent is not read.
		if (requestCode == 2 && resultCode == RESULT_OK) {
			File path=getExternalFilesDir("tmp");
			File imgFile = new  File(path, "avatar.jpg");
			new SetAvatarTask(AvatarReceiver.this).execute(imgFile);
		} else if (resultCode == RESULT_CANCELED) {
			Toast.makeText(this, "Действие отменено", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = new Intent("com.android.camera.action.CROP");
		File path=getExternalFilesDir("tmp");
		File photo=new File(path, "avatar.jpg");
		Uri tmpuri = Uri.fromFile(photo);
		// The image to crop is the first item of the incoming intent's ClipData.
		intent.setData(getIntent().getClipData().getItemAt(0).getUri());
		intent.putExtra(MediaStore.EXTRA_OUTPUT, tmpuri);
		intent.putExtra("outputFormat",Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("crop", "true");
		intent.putExtra("scale", "true");
		// The output is scaled to 100 by 100 pixels at a 1:1 aspect ratio.
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		// With return-data false the cropped bitmap is not put in the result intent; it is written
		// to tmpuri instead.
		intent.putExtra("return-data", false);


		// The crop starts before the layout exists. The close button is what remains on screen
		// behind or after it, or after the error when the device has no crop app.
		try {
			startActivityForResult(intent, 2);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, getString(R.string.str_errored), Toast.LENGTH_SHORT).show();
		}
		this.setTitle(R.string.app_name);

		// Создаем LinearLayout
		LinearLayout linLayout = new LinearLayout(this);
		// Устанавливаем его в качестве корневого элемента
		linLayout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams linLayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		setContentView(linLayout, linLayoutParam);

		// Создаем 1ую кнопку
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		Button btn1 = new Button(this);
		linLayout.addView(btn1);
		btn1.setLayoutParams(lp);
		btn1.setText(R.string.str_close);

		// обработчики нажатий
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});


	}

}
