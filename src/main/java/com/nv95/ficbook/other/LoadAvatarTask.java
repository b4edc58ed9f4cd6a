/*
 * Shows an author's avatar in an ImageView, taken from a file cache when possible and downloaded
 * otherwise. onPreExecute runs first on the UI thread. An empty nickname gets the built-in avatar
 * and a cached file gets decoded, and either case cancels the task so onPostExecute does not run.
 * Otherwise doInBackground reads the avatar path from an FbAuthor, downloads and caches the image,
 * and on Jelly Bean and later crops it round. onPostExecute cross-fades it in only if the view's
 * tag still equals the nickname.
 */
package com.nv95.ficbook.other;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.os.Build;
import android.widget.ImageView;

import com.nv95.ficbook.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;

public class LoadAvatarTask extends AsyncTask<Void, Void, Drawable> {

	String nickname;
	Context context;
	FbAuthor author;
	ImageView imageView;

    /**
     * Center-crops to 100x100, draws a filled circle of radius 45 at (50,50), and paints the image
     * with SRC_IN so only pixels inside the circle survive. It then strokes a 2 px white ring on
     * the same circle. The mask colour never shows, since SRC_IN uses only its alpha. Source and
     * destination rects are both (5,5,95,95), so the image is not scaled.
     */
    @TargetApi(8)
    static public BitmapDrawable createSquaredBitmap(BitmapDrawable scaleBitmapImage) {
        Bitmap bitmap = ThumbnailUtils.extractThumbnail(scaleBitmapImage.getBitmap(), 100, 100);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
                bitmap
                        .getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(5, 5, bitmap.getWidth()-5, bitmap.getHeight()-5);

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);

        Paint bg = new Paint();
        bg.setAntiAlias(true);
        bg.setColor(Color.WHITE);
        bg.setStyle(Paint.Style.STROKE);
        bg.setStrokeWidth(2.0f);

        // Circle mask, then the image clipped to it, then a white outline
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,
                bitmap.getWidth()/2-5, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        canvas.drawCircle(bitmap.getWidth()/2, bitmap.getHeight()/2,
                bitmap.getWidth()/2-5, bg);
        return new BitmapDrawable(output);
    }

	/**
	 * Replaces every occurrence. begin moves past the inserted text, so a replacement containing
	 * the search text is not rescanned. Null or empty input comes back unchanged.
	 */
	String replaceString(String aSearch, String aFind, String aReplace) {
	    if (aSearch != null && aSearch.length() > 0) {
	        int begin = 0;
	        while (true) {
	            int idx = aSearch.indexOf(aFind, begin);
	            if (idx == -1)
	                break;
	            aSearch = aSearch.substring(0, idx) + aReplace
	                    + aSearch.substring(idx + aFind.length());
	            begin = idx + aReplace.length();
	        }
	    }
	    return aSearch;
	}
	
	/**
	 * Percent-encodes only the last path segment. URLEncoder writes spaces as "+", which become
	 * "%20" for use in a path; a literal "+" was already encoded as "%2B" and stays. For example,
	 * "a/my pic.jpg" gives "a/my%20pic.jpg".
	 */
	String FixUrl(String _url) {
		int _p = _url.lastIndexOf("/") + 1;
		String _s = _url.substring(_p);
		_s = URLEncoder.encode(_s);
		_s = replaceString(_s, "+", "%20");
		return _url.substring(0, _p) + _s;
	}
	@SuppressWarnings("deprecation")
	private void CacheBitmap(BitmapDrawable bitmap) {
        try {
        	// Uses the same directory and name as the lookup in onPreExecute, which relies on them
        	// matching. The image is stored uncropped and cropped again on load, and write
        	// failures are ignored.
        	File _file = new File((android.os.Build.VERSION.SDK_INT < 8) ? context.getCacheDir() : context.getExternalCacheDir(), nickname);
			OutputStream fOut = new FileOutputStream(_file);
            bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            fOut.flush();
            fOut.close();
        }
        catch (Exception e) {}
	}
	
	public LoadAvatarTask(String nickname, Context context, ImageView imageView) {
		this.nickname = nickname;
		this.context = context;
		this.imageView = imageView;
	}

	@SuppressWarnings("deprecation")
	@Override
	protected Drawable doInBackground(Void... voids) {
		BitmapDrawable _bmp;
		try {
			author = new FbAuthor(context, nickname);
			// The site's placeholder avatar is replaced by the local person icon and is neither
			// downloaded nor cached.
			if (author.avatar_path.endsWith("/no_avatar.gif"))
				return context.getResources().getDrawable(R.drawable.ic_social_person);
			InputStream content = (InputStream) new URL(FixUrl(author.avatar_path)).getContent();
			_bmp = new BitmapDrawable(BitmapFactory.decodeStream(content));
			content.close();
			CacheBitmap(_bmp);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				_bmp = createSquaredBitmap(_bmp);
		}
		catch (Exception e) {
			// Any failure in the author lookup, download or decoding falls back to the person
			// icon.
			_bmp = (BitmapDrawable)context.getResources().getDrawable(R.drawable.ic_social_person);
		}
		return _bmp;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		if (nickname.length() == 0) {
			Bitmap myBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_ficbook_avatar);
			BitmapDrawable _bmp = new BitmapDrawable(context.getResources(), myBitmap);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				_bmp = createSquaredBitmap(_bmp);
			imageView.setImageDrawable(_bmp);
			cancel(true);
		}
		// Use the cached avatar when there is one
		File imgFile = new 	File((android.os.Build.VERSION.SDK_INT < 8) ? context.getCacheDir() : context.getExternalCacheDir(), nickname);
		if (imgFile.exists()) {
			Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
			if (myBitmap != null) {
				BitmapDrawable _bmp = new BitmapDrawable(context.getResources(), myBitmap);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
					_bmp = createSquaredBitmap(_bmp);
				imageView.setImageDrawable(_bmp);
				cancel(true);
			}
		}
	}
	
	@Override
	protected void onPostExecute(Drawable drawable) {
		super.onPostExecute(drawable);
		try {
			// The ImageView may have been rebound to another nickname meanwhile, and then the
			// result is dropped. A null tag or any other failure is swallowed by the catch.
			if (imageView.getTag().equals(nickname))
			{
				Drawable[] layers = new Drawable[2];
				layers[0] = imageView.getDrawable();
				layers[1] = drawable;
				drawable = new TransitionDrawable(layers);
				((TransitionDrawable) drawable).setCrossFadeEnabled(true);
				((TransitionDrawable) drawable).startTransition(500);
				imageView.setImageDrawable(drawable);
			}
		}
		catch (Exception e) {}
	}

}
