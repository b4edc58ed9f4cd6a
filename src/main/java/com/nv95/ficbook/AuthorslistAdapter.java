/*
 * Shows a list of author name strings as item_author rows, with an optional avatar image. The
 * "avashow" preference is read once in the constructor, so a changed setting takes effect only in
 * a newly built adapter. With avatars on, each bind puts a placeholder icon in the row, tags the
 * image view with the name and starts a LoadAvatarTask for that name and view.
 */
package com.nv95.ficbook;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nv95.ficbook.other.LoadAvatarTask;

import java.util.ArrayList;

public class AuthorslistAdapter extends BaseAdapter {
	boolean avashow;
	Context ctx;
	LayoutInflater lInflater;
	ArrayList<String> list;

	public AuthorslistAdapter(Context context, ArrayList<String> dbdata) {
		ctx = context;
		list = dbdata;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		avashow=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("avashow", true);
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
		// Row ids are just positions; the list has no stable ids.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = lInflater.inflate(R.layout.item_author, parent, false);
		}

		String name = getString(position);

		if (avashow){
			((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_social_person);
			// A recycled row is retagged with the name it now shows on each bind.
			view.findViewById(R.id.imageView).setTag(name);
			new LoadAvatarTask(name,ctx, ((ImageView)view.findViewById(R.id.imageView))).execute();
		}else{
			// With avatars off the image view is hidden. Since avashow is fixed for the adapter's
			// lifetime, no row ever needs it shown again.
			view.findViewById(R.id.imageView).setVisibility(View.GONE);
		}

		((TextView)view.findViewById(R.id.textView)).setText(name);


		return view;
	}

	String getString(int position) {
		return ((String) getItem(position));
	}
}
