package com.nv95.ficbook.other;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.nv95.ficbook.R;

import java.util.ArrayList;

public class IconedAdapter extends ArrayAdapter<String> {

	private final LayoutInflater lInflater;
	
	public IconedAdapter(Context context, ArrayList<String> item) {
		super(context, android.R.layout.simple_list_item_1, item);
		lInflater = (LayoutInflater) context
		                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
	    if (view == null) {
	        view = lInflater.inflate(android.R.layout.simple_list_item_1, parent, false);
	    }
	    SpannableString spanned = new SpannableString(getItem(position)); 
	    // A leading \u0005 marks an unlocked item; its first character is replaced by the lock icon
	    if (getItem(position).charAt(0) == '\05') {
	    	spanned.setSpan(new ImageSpan(getContext(), R.drawable.ic_lock_unlocked), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    }
	    else {
	    	spanned.setSpan(new ImageSpan(getContext(), R.drawable.ic_lock_locked), 0, 1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
	    }
	    ((TextView)view.findViewById(android.R.id.text1)).setText(spanned);
	    return view;
    }
	
}
