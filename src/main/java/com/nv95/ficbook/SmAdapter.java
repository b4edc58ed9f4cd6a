/*
 * Shows a list of SmItem rows and picks a layout per item: type 1 gets the header layout with text
 * only, any other type gets the item layout with text, an icon and a count badge. The adapter
 * keeps the caller's list reference rather than a copy, so changes to that list show up in
 * getCount and getView.
 */
package com.nv95.ficbook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SmAdapter extends BaseAdapter
{
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<SmItem> objects;

    SmAdapter(Context context, ArrayList<SmItem> products) {
        ctx = context;
        objects = products;
        // The inflater is fetched once here and reused for every row getView builds.
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return objects.size();
    }

    @Override
    public Object getItem(int position) {
        return objects.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id only matches the same item while the list order
        // stays unchanged.
        return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Header and item rows have different layouts, so a recycled row is not reused.
        View view = null;
        SmItem p = getSmItem(position);
        if (view == null) {
            // type 1 is a section header
            if (p.type==1) {
                view = lInflater.inflate(R.layout.sm_header, parent, false);
                ((TextView) view.findViewById(R.id.text1)).setText(p.title);
                view.setFocusable(false);
                view.setClickable(false);
            } else {
                view = lInflater.inflate(R.layout.sm_item, parent, false);
                ((TextView) view.findViewById(android.R.id.text1)).setText(p.title);
                // A zero count hides the badge. Any other value, negatives included, is shown as
                // decimal text; for example 5 shows "5".
                if (p.counter == 0)
                    view.findViewById(R.id.counter).setVisibility(View.GONE);
                else {
                    ((TextView) view.findViewById(R.id.counter)).setText(p.counter + "");
                    // The badge is made visible explicitly rather than relying on the layout
                    // default.
                    view.findViewById(R.id.counter).setVisibility(View.VISIBLE);
                }
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(p.icon);
            }
        }

        return view;
    }
    SmItem getSmItem(int position) {
        return ((SmItem) getItem(position));
    }
}
