package com.nv95.ficbook.other;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Link movement that hands a tapped link to LinkDialog instead of ACTION_VIEW: the site's links
 * are relative and only the app knows where they lead.
 */
public class FbLinkMovementMethod extends LinkMovementMethod {

	private static FbLinkMovementMethod sInstance;

	// null for the shared instance: the tapped widget's context is used then.
	private Context context;

	public FbLinkMovementMethod(Context context) {
		this.context = context;
	}

	public static MovementMethod getInstance() {
		if (sInstance == null)
			sInstance = new FbLinkMovementMethod(null);
		return sInstance;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (event.getAction() != MotionEvent.ACTION_UP)
			return super.onTouchEvent(widget, buffer, event);
		int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
		int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
		Layout layout = widget.getLayout();
		if (layout == null)
			return super.onTouchEvent(widget, buffer, event);
		int line = layout.getLineForVertical(y);
		int off = layout.getOffsetForHorizontal(line, x);
		URLSpan[] links = buffer.getSpans(off, off, URLSpan.class);
		if (links.length == 0)
			return super.onTouchEvent(widget, buffer, event);
		URLSpan link = links[0];
		String text = buffer.subSequence(buffer.getSpanStart(link), buffer.getSpanEnd(link)).toString();
		Selection.removeSelection(buffer);
		new LinkDialog(findContext(widget), link.getURL(), text).show();
		return true;
	}

	// LinkDialog wants an Activity (genre dialog), so dialog wrappers are unwrapped when possible.
	private Context findContext(TextView widget) {
		Context c = context != null ? context : widget.getContext();
		Context a = c;
		while (a instanceof ContextWrapper && !(a instanceof Activity))
			a = ((ContextWrapper) a).getBaseContext();
		return a instanceof Activity ? a : c;
	}
}
