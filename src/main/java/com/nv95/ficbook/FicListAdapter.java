/*
 * Binds a list of FicLi items to rows, choosing the plain or multi layout for each new row. It
 * applies card styling and unread highlighting according to two shared preferences read once in
 * the constructor. Each row shows a title, header, image and premium markers and a rating, and
 * carries the item's url and its position as view tags.
 */
package com.nv95.ficbook;

import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Адаптер списка фиков
 *
 */
public class FicListAdapter extends BaseAdapter {
    Context ctx;
    LayoutInflater lInflater;
    ArrayList<FicLi> objects;
    int card_padding;
    boolean highlightUnread;
		
    public FicListAdapter(Context context, ArrayList<FicLi> products) {
    	ctx = context;
    	objects = products;
    	lInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	highlightUnread=PreferenceManager.getDefaultSharedPreferences(context).getBoolean("hlu", true);
    	// Cards are used only on API 16 and up with the "cards" preference on (default true); a
    	// card_padding of 0 means no card styling.
    	card_padding = Build.VERSION.SDK_INT>=16 && PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cards", true)?ctx.getResources().getDimensionPixelSize(R.dimen.card_padding):0;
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
      return position;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      FicLi p = getFicLi(position);
      // The layout is picked only when inflating, so a reused convertView keeps the layout it was
      // first made with.
      if (view == null) {
        view = (Build.VERSION.SDK_INT>=11 && p.multiLayout)?lInflater.inflate(R.layout.f_item_multi, parent, false):lInflater.inflate(R.layout.f_item, parent, false);
      }
      View base = view.findViewById(R.id.block_base);
      if (card_padding!=0) {
    	  base.setBackgroundResource(R.drawable.card_selectable);
    	  base.setPadding(card_padding, card_padding, card_padding, card_padding);
      }
      // Both the item's flag and the "hlu" preference are needed. The else branch clears the
      // background so that a reused row does not keep an earlier item's highlight.
      if (p.highlighted && highlightUnread) {
    	  view.findViewById(R.id.block_main).setBackgroundColor(ctx.getResources().getColor(R.color.highlight_unread));
      } else {   	  
    	  view.findViewById(R.id.block_main).setBackgroundDrawable(null);
      }      
      ((TextView)view.findViewById(R.id.f_i_title)).setText(p.title);
      view.findViewById(R.id.f_i_title).setTag(p.url);
      if (p.header!=null) {
    	  ((TextView)view.findViewById(R.id.f_i_descrypt)).setText(p.header); 
      } else {
    	  ((TextView)view.findViewById(R.id.f_i_descrypt)).setText("");
      }
      
      view.findViewById(R.id.f_i_descrypt).setTag(position);
      if (p.hasImage) {
    	  view.findViewById(R.id.imgD).setVisibility(View.VISIBLE);
      } else {
    	  view.findViewById(R.id.imgD).setVisibility(View.GONE);
      }
      if (p.isPremium) {
    	  view.findViewById(R.id.imgP).setVisibility(View.VISIBLE);
      } else {
    	  view.findViewById(R.id.imgP).setVisibility(View.GONE);
      }
      // A rating of 0 shows nothing; 12 shows " +12".
      if (p.rating!=0) {
    	  ((TextView)view.findViewById(R.id.f_i_rating)).setText(" +"+p.rating);
      } else {
    	  ((TextView)view.findViewById(R.id.f_i_rating)).setText("");
      }
      // An item whose url is ">" hides the rating and description views; any other shows them.
      view.findViewById(R.id.f_i_rating).setVisibility(p.url.equals(">") ? View.GONE : View.VISIBLE);
      view.findViewById(R.id.f_i_descrypt).setVisibility(p.url.equals(">") ? View.GONE : View.VISIBLE);
      return view;
    }

    /**
     * Casts the result of getItem, which throws for a position outside the list, as ArrayList.get
     * does.
     */
    FicLi getFicLi(int position) {
      return ((FicLi)getItem(position));
    }
}
