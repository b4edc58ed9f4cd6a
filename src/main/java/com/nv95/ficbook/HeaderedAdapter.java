package com.nv95.ficbook;

import android.content.Context;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nv95.ficbook.other.FbLinkMovementMethod;

import java.util.ArrayList;

/**
 * Shows HeaderedItems: the header in bold, the body with its spans and clickable links. The list
 * is shared with the caller, so items it adds appear after notifyDataSetChanged.
 */
public class HeaderedAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<HeaderedItem> list;
	MovementMethod linkMethod;

	public HeaderedAdapter(Context context, ArrayList<HeaderedItem> items) {
		ctx = context;
		list = items;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One movement method for all rows; a tapped link opens the app's link dialog.
		linkMethod = new FbLinkMovementMethod(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.headered_item, parent, false);
			((TextView) view.findViewById(android.R.id.text2)).setMovementMethod(linkMethod);
		}
		HeaderedItem item = (HeaderedItem) getItem(position);
		TextView header = (TextView) view.findViewById(android.R.id.text1);
		// An item without a header (possible for site news) shows only its body.
		if (item.header == null || item.header.length() == 0) {
			header.setVisibility(View.GONE);
		} else {
			header.setVisibility(View.VISIBLE);
			header.setText(item.header);
		}
		// Spannable keeps the body's bold lines and URLSpans, which the movement method needs.
		((TextView) view.findViewById(android.R.id.text2)).setText(item.body == null ? "" : item.body, TextView.BufferType.SPANNABLE);
		return view;
	}
}
