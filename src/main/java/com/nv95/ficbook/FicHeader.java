/*
 * Turns a small HTML fragment into styled Android text without using an HTML parser. parse and
 * parseEx walk the stored string one character at a time and map each tag to a style flag. That
 * style is applied as a span to the text between the tag and the next tag. parseEx also handles
 * bold and line-break tags. replaceString is a separate literal substring replacer.
 */
package com.nv95.ficbook;

import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;

public class FicHeader {
	
	/**
	 * Raw HTML given to the constructor; both parse methods read it without changing it.
	 */
	String s;
	
	public FicHeader(String _html) {
		s=_html;
	}
	
	/**
	 * Replaces every occurrence and continues after the inserted text, so a replacement that
	 * contains aFind is not scanned again: ("aXbX","X","YY") gives "aYYbYY". Null or empty input
	 * comes back unchanged.
	 */
	protected String replaceString(String aSearch, String aFind, String aReplace){
		String ret=aSearch;
	    if (ret != null && ret.length() > 0) {
	        int pos = 0;
	        while ((pos = ret.indexOf(aFind, pos)) != -1) {
	            String leftPart = ret.substring(0, pos);
	            String rightPart = ret.substring(pos + aFind.length());
	            ret = leftPart + aReplace + rightPart;
	            pos = pos + aReplace.length();
	        }
	    }
	    return ret;
	}
	
	/**
	 * An a tag makes the text blue, or red for disliked_ and green for liked_. A span only
	 * switches to red or green and otherwise keeps the current style. "i" makes italic, and any
	 * other tag, closing tags included, clears the style. E.g. <a href="/u">Bob</a> said gives
	 * "Bob said" with Bob in blue.
	 */
	public Spanned parse(){
		SpannableStringBuilder res=new SpannableStringBuilder();
		int flag=0;
		int p=0;
		String t="";
		String ti="";
		char c;
		int l=s.length();
		// One extra step with a '<' sentinel flushes the text after the last tag.
		for (int i=0;i<=l;i++){
			c=i<l?s.charAt(i):'<';
			if (c=='<'){
				try{
					if (t.endsWith("\n")){
						t=t.substring(0, t.length()-1)+" ";
					}
				} catch (Exception e){
					t="";
				}
				if (t.length()!=0){
					res.append(t);
					switch(flag){
						case 1:
							res.setSpan(new ForegroundColorSpan(Color.BLUE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 2:
							res.setSpan(new BackgroundColorSpan(Color.rgb(255, 0, 51)), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 3:
							res.setSpan(new BackgroundColorSpan(Color.rgb(60, 170, 60)), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 5:
							res.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
					}
				}
				p=res.length();
				t="";
			} else if (c=='>'){
				if (t.startsWith("a ")){
					// disliked_ is checked first because it contains liked_.
					if (t.contains("disliked_")){
						flag=2;
					} else if (t.contains("liked_")){
						flag=3;
					} else {
						flag=1;
					}
				} else if (t.startsWith("span ")){
					if (t.contains("disliked_")){
						flag=2;
					} else if (t.contains("liked_")){
						flag=3;
					}
				} else if (t.equals("i")){
					flag=5;
				} else {
					flag=0;
				}
				t="";
			} else if (c=='&'){
				// Unknown entity names become a space.
				while (c!=';'){
					ti+=c;
					i++;
					c=s.charAt(i);
				}
				if (ti.equals("&laquo"))c='\u00AB';
				else if (ti.equals("&raquo"))c='\u00BB';
				else if (ti.equals("&amp"))c='&';
				else if (ti.equals("&ndash"))c='\u2013';
				else if (ti.equals("&copy"))c='\u00A9';
				else c=' ';
				ti="";
				t+=c;
			} else {
				t+=c;
			}
		}
		return res;
	}
	
	/**
	 * Works like parse but adds bold for "b" and a newline for any tag starting with br. A newline
	 * at the end of a text run still becomes a space.
	 */
	public Spanned parseEx(){
		SpannableStringBuilder res=new SpannableStringBuilder();
		int flag=0;
		int p=0;
		String t="";
		String ti="";
		char c;
		int l=s.length();
		for (int i=0;i<=l;i++){
			c=i<l?s.charAt(i):'<';
			if (c=='<'){
				try{
					if (t.endsWith("\n")){
						t=t.substring(0, t.length()-1)+" ";
					}
				} catch (Exception e){
					t="";
				}
				if (t.length()!=0){
					res.append(t);
					switch(flag){
						case 1:
							res.setSpan(new ForegroundColorSpan(Color.BLUE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 2:
							res.setSpan(new BackgroundColorSpan(Color.rgb(255, 0, 51)), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 3:
							res.setSpan(new BackgroundColorSpan(Color.rgb(60, 170, 60)), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							res.setSpan(new ForegroundColorSpan(Color.WHITE), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 5:
							res.setSpan(new StyleSpan(android.graphics.Typeface.ITALIC), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
						case 6:
							res.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), p, res.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
							break;
					}
				}
				p=res.length();
				t="";
			} else if (c=='>'){
				if (t.startsWith("a ")){
					if (t.contains("disliked_")){
						flag=2;
					} else if (t.contains("liked_")){
						flag=3;
					} else {
						flag=1;
					}
				} else if (t.startsWith("span ")){
					if (t.contains("disliked_")){
						flag=2;
					} else if (t.contains("liked_")){
						flag=3;
					}
				} else if (t.equals("i")){
					flag=5;
				} else if (t.equals("b")){
					flag=6;
				} else if (t.startsWith("br")){
					// The newline goes into res as soon as the tag ends. The flag reset leaves the
					// text after it unstyled until another tag appears.
					res.append("\n");
					flag=0;
				} else {
					flag=0;
				}
				t="";
			} else if (c=='&'){
				while (c!=';'){
					ti+=c;
					i++;
					c=s.charAt(i);
				}
				if (ti.equals("&laquo"))c='\u00AB';
				else if (ti.equals("&raquo"))c='\u00BB';
				else if (ti.equals("&amp"))c='&';
				else if (ti.equals("&ndash"))c='\u2013';
				else if (ti.equals("&copy"))c='\u00A9';
				else c=' ';
				ti="";
				t+=c;
			} else {
				t+=c;
			}
		}
		return res;
	}

}
