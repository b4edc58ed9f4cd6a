/*
 * Binds a list of CommLi comment entries to list rows. The constructors read the "cards" and
 * "avashow" preferences once, and getView applies them to every row. For each position getView
 * reuses or inflates a row, optionally adds card padding and starts an avatar load, then fills the
 * fic title, body, date and sender, hiding the fields that are empty. A body whose flag is
 * non-zero is rebuilt line by line, with quoted lines shaded.
 */
package com.nv95.ficbook;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.BackgroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nv95.ficbook.other.LoadAvatarTask;

import java.util.ArrayList;

public class CommListAdapter extends BaseAdapter {
	Context ctx;
	LayoutInflater lInflater;
	/**
	 * Holds the caller's list reference itself, so count and rows follow its current contents.
	 */
	ArrayList<CommLi> objects;
	boolean avs;
  /**
   * Zero means card styling is off, and getView then leaves the row background and padding alone.
   */
  int card_padding;
	
	CommListAdapter(Context context,ArrayList<CommLi> products) {
		ctx = context;
		objects = products;
		lInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        avs=false;
        // Cards are used only from Jelly Bean on, and only while the "cards" preference is on (it
        // defaults to on).
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cards", true)){
          card_padding=0;
        }else {
          card_padding=context.getResources().getDimensionPixelSize(R.dimen.card_padding);
        }
	}

    CommListAdapter(Context context,ArrayList<CommLi> products,boolean avs) {
        ctx = context;
        objects = products;
        lInflater = (LayoutInflater) ctx
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Avatars show only when the caller asks for them and the "avashow" preference, which
        // defaults to true, is not turned off.
        this.avs=avs && PreferenceManager.getDefaultSharedPreferences(ctx).getBoolean("avashow", true);
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN || !PreferenceManager.getDefaultSharedPreferences(context).getBoolean("cards", true)){
        card_padding=0;
      }else {
        card_padding=context.getResources().getDimensionPixelSize(R.dimen.card_padding);
      }
    }

	// кол-во элементов
	@Override
	public int getCount() {
		return objects.size();
	}

	// элемент по позиции
	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	// id по позиции
	@Override
	public long getItemId(int position) {
		return position;
	}

	// пункт списка
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;

		CommLi p = getCommLi(position);
		if (view == null) {
		// The layout is chosen only when a new row is inflated. A sender URL of "^a" gets the
		// multi layout on Honeycomb and later.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB && p.senderurl.equals("^a"))	view = lInflater.inflate(R.layout.c_item_multi, parent, false);
		else	view = lInflater.inflate(R.layout.c_item, parent, false);
		}
    View base=view.findViewById(R.id.block_base);
    if(card_padding!=0){
      base.setBackgroundResource(R.drawable.card_selectable);
      base.setPadding(card_padding,card_padding,card_padding,card_padding);
    }
    if(avs){
      ((ImageView)view.findViewById(R.id.imageView)).setImageResource(R.drawable.ic_social_person);
      view.findViewById(R.id.imageView).setVisibility(View.VISIBLE);
      view.findViewById(R.id.imageView).setTag(p.sender);
      // Each bind of a row starts a new LoadAvatarTask for the sender. The placeholder icon is set
      // first, so the row shows it until the task runs.
      new LoadAvatarTask(p.sender,ctx,(ImageView)view.findViewById(R.id.imageView)).execute();
    }else{
      view.findViewById(R.id.imageView).setVisibility(View.GONE);
    }
		((TextView) view.findViewById(R.id.tv_c_tofic))
				.setText(p.ficname);
		// A null ficname is caught here, and the tag below is still set.
		try{if(!p.ficname.equals("")) view.findViewById(R.id.tv_c_tofic).setVisibility(View.VISIBLE);
		else view.findViewById(R.id.tv_c_tofic).setVisibility(View.GONE);
		}catch(NullPointerException e){}
		view.findViewById(R.id.tv_c_tofic).setTag(p.ficurl);
		// Flag 0 shows the body as plain text, with no quote formatting.
		if(p.flag==0) ((TextView) view.findViewById(R.id.tv_c_body))
				.setText(p.body);
		else {
			SpannableStringBuilder sp=new SpannableStringBuilder();
			// t is the offset in sp where the current line starts, so each span covers just that
			// line.
			int t=0;
			// строки, начинающиеся с ">", выделяются фоном как цитаты
			for(String u:p.body.split("\n")){
				if(u.startsWith(">")){
					String d=u.substring(1);
					if(d.startsWith("**")&&d.length()>=5){
						// Strips the leading "**" and the last three characters, so "**abc**:" (8
						// chars) gives "abc". A shorter line after ">" is shown as it is.
						d=d.substring(2,d.length()-3);
						sp.append(d);
						sp.setSpan(new StyleSpan(Typeface.BOLD),t,sp.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
					}else {
						sp.append(d);
					}
					// The shaded span ends before the newline. For example, for "hi\n>quote",
					// "hi\n" fills 0–3 and "quote" is shaded over 3–8.
					sp.setSpan(new BackgroundColorSpan(0xffbfbfbf),t,sp.length(),Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
				}else sp.append(u);
				sp.append("\n");
				// Each line, the last one included, gets a trailing newline, so the built text
				// always ends with "\n".
				t=sp.length();
			}
			((TextView) view.findViewById(R.id.tv_c_body))
					.setText(sp);
		}
		((TextView) view.findViewById(R.id.tv_c_date))
				.setText(p.date);

      // An empty sender URL shows the name in grey, and any other URL shows it in black.
      if(p.senderurl.equals(""))  ((TextView) view.findViewById(R.id.tv_c_src)).setTextColor(Color.rgb(170, 170, 170));
      else  ((TextView) view.findViewById(R.id.tv_c_src)).setTextColor(Color.rgb(0, 0, 0));
		TextView senderView=((TextView) view.findViewById(R.id.tv_c_src));
		// A sender URL of "-" draws the name struck through. Both branches set the whole flag set,
		// so a reused row loses a strike it had before.
		if(p.senderurl.equals("-")) senderView.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG | Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		else senderView.setPaintFlags(Paint.DEV_KERN_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		try{if(!p.sender.equals("")) view.findViewById(R.id.tv_c_src).setVisibility(View.VISIBLE);
		else view.findViewById(R.id.tv_c_src).setVisibility(View.GONE);
		}catch(NullPointerException e){}
		senderView.setText(p.sender);
		senderView.setTag(p.senderurl);
		// An empty body hides its view, so the row shows only its header fields.
		if(p.body.equals("")) view.findViewById(R.id.tv_c_body).setVisibility(View.GONE);
		else view.findViewById(R.id.tv_c_body).setVisibility(View.VISIBLE);
		return view;
	}

	// комментарий по позиции
	CommLi getCommLi(int position) {
		return ((CommLi) getItem(position));
	}


}
