/*
 * Boots the app from its launch intent, builds whichever activity InitActivity starts, and lets
 * background work settle. It then renders that activity's window into a bitmap and walks its view
 * tree; SiteTestCase supplies the running site, the context and waitFor.
 */
package com.nv95.ficbook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (not a test; `mvn test` skips it): launches InitActivity as the launcher would, with
 * the site's stand-in running, follows the screen it opens, saves a picture of that screen to
 * target/start.png and prints the screen's texts.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends SiteTestCase {
	@Test
	public void start() throws Exception {
		Activity init=Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Intent next=shadowOf(init).getNextStartedActivity();
		// If InitActivity started nothing, it is itself the screen; otherwise the started class is
		// loaded by name and built with that intent, so its extras reach it.
		Activity screen=next==null?init:Robolectric.buildActivity(
			Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// An always-true waitFor idles the main looper once; the pause gives AsyncTasks time to
		// finish, and the second idle delivers what they posted.
		waitFor(() -> true);
		Thread.sleep(1500);
		waitFor(() -> true);
		View root=screen.getWindow().getDecorView();
		// Measuring and laying out at exactly 480 by 800 matches the bitmap, so the tree has a
		// size to draw at.
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		Bitmap bmp=Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bmp));
		try (FileOutputStream out=new FileOutputStream("target/start.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen: "+screen.getClass().getSimpleName()+" — "+screen.getTitle());
		print(root);
		System.out.println("Picture: target/start.png");
	}

	private static void print(View v) {
		// A hidden view is skipped together with all its children.
		if (v.getVisibility()!=View.VISIBLE) return;
		// An empty TextView prints its hint in brackets instead, if it has one.
		if (v instanceof TextView&&((TextView)v).getText().length()>0) System.out.println("  "+((TextView)v).getText());
		else if (v instanceof TextView&&((TextView)v).getHint()!=null) System.out.println("  ["+((TextView)v).getHint()+"]");
		if (v instanceof ViewGroup) for (int i=0; i<((ViewGroup)v).getChildCount(); i++) print(((ViewGroup)v).getChildAt(i));
	}
}
