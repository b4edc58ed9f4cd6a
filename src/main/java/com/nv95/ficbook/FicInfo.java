/*
 * Holds one fic's page data. Load cuts a description fragment out of the fetched page HTML, and
 * getInfoString turns that fragment into styled text. The other fields travel through a Parcel,
 * but htmlBody is not written to it, so an instance rebuilt from a Parcel needs Load again before
 * getInfoString is called.
 */
package com.nv95.ficbook;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import java.util.ArrayList;

/**
 * Класс с информацией об открытом фике
 *
 */
public class FicInfo implements Parcelable {
	
	String htmlBody; //HTML-фрагмент с описанием фика
	
	public boolean isParted=false;
	public boolean mIsParted=false;
	public boolean isOffline=false;
	public String aUrl;
	public String mUrl;
	public String mTitle; //заголовок фика
	public String baseUrl;
	public ArrayList<String> mParts; //список частей фика
	public boolean canComment;
	public int mLiked;
	
	
	/**
	 * Takes the text from just after the first "</h1>" up to the first "rewards", then cuts it
	 * back to the last '<' so that the tag holding "rewards" is dropped. It then appends the part
	 * starting six characters past the next "/form" and ending at "collections_numb", or at
	 * class="update" when that marker is absent and indexOf gives -1.
	 */
	public void Load(String _html) {
		int t = _html.indexOf("rewards"), t2;
		htmlBody=_html.substring(_html.indexOf("</h1>")+5, t);
		htmlBody=htmlBody.substring(0, htmlBody.lastIndexOf("<"));
		t=_html.indexOf("/form",t)+6;
		t2=_html.indexOf("collections_numb",t);
		if (t2<1) t2=_html.indexOf("class=\"update\"",t);
		htmlBody+=_html.substring(t, t2);
	}
	
	
	/**
	 * Text between tags gathers in t and is flushed at each '<', styled by the previous tag's code
	 * in j: 1 for <b>, 2 for a tag ending in mark_positive", -1 after a break and 0 otherwise. p
	 * marks where the flushed run starts. For "<b>Name</b>", the tag "b" sets j=1 and "Name" is
	 * made bold at the '<' of "</b>".
	 */
	public Spanned getInfoString() {
		SpannableStringBuilder res=new SpannableStringBuilder();
		char c;
		String t="", ti="";
		int i, p=0, j=0, l=htmlBody.length();
		
		for (i=0; i<l; i++) {
			c=htmlBody.charAt(i);
			if (c=='<') {
				
				try {
					if (t.endsWith("\n")) t=t.substring(0, t.length()-2)+" ";
				} catch(Exception e) {
					t="";
				}

				t=t.trim();
				if (t.length()!=0) {
					res.append(t);
					// Text after a line break lets the next break add its newline again.
					if (j==-1) j=0;
					switch (j) {
					case 1:
						res.setSpan(new StyleSpan(Typeface.BOLD), p, res.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						break;
					case 2:
						res.setSpan(new BackgroundColorSpan(Color.rgb(60, 170, 60)), p, res.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						res.setSpan(new RelativeSizeSpan(1.3f), p, res.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
						break;
					}
				}
				p=res.length();
				t="";
				continue;
			}
			if (c=='>') {
				if (t.equals("b")) {
					j=1;
				} else if (t.startsWith("br")) {
					// j is -1 only right after a break, so <br> tags with no text between them
					// give a single newline.
					if (j!=-1) res.append("\n");
					j=-1;
				} else {
					if (t.endsWith("mark_positive\"")) {
						j=2;
					}else j=0;
				}
				t="";
				continue;
			}
			// Reads an entity up to its ';' and replaces it with one character; unknown entities
			// become a space.
			if (c=='&') {
				while (c!=';') {
					ti+=c;
					i++;
					c=htmlBody.charAt(i);
				}
				if (ti.equals("&laquo")) c='«';
				else if (ti.equals("&raquo")) c='»';
				else if (ti.equals("&amp")) c='&';
				else if (ti.equals("&ndash")) c='–';
				else if (ti.equals("&copy")) c='©';
				else c=' ';
				ti="";
			}
			t+=c;
		}
		return res;
	}
	
	public FicInfo() {
		 super();
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
 
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		// The flags go as one array in this order, and the Parcel constructor reads them back by
		// the same indices. The fields after the array must also keep the same order on both
		// sides.
		parcel.writeBooleanArray(new boolean[]{isParted, mIsParted, isOffline, canComment});
		parcel.writeString(aUrl);
		parcel.writeString(mUrl);
		parcel.writeString(mTitle);
		parcel.writeString(baseUrl);
		parcel.writeStringList(mParts);
		parcel.writeInt(mLiked);
	}
 
	public static final Parcelable.Creator<FicInfo> CREATOR = new Parcelable.Creator<FicInfo>() {
		@Override
		public FicInfo createFromParcel(Parcel in) {
			return new FicInfo(in);
		}
		@Override
		public FicInfo[] newArray(int size) {
			return new FicInfo[size];
		}
	};
	 
	private FicInfo(Parcel parcel) {
		boolean[] flags = new boolean[4];
		parcel.readBooleanArray(flags);
		isParted=flags[0];
		mIsParted=flags[1];
		isOffline=flags[2];
		canComment=flags[3];
		aUrl=parcel.readString();
		mUrl=parcel.readString();
		mTitle=parcel.readString();
		baseUrl=parcel.readString();
		mParts=parcel.createStringArrayList();
		mLiked=parcel.readInt();
	}
	
}
