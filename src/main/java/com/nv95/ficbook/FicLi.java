/*
 * Holds one entry of a fic list: title, link, rating, a styled header and display flags. An entry
 * is built either from given values or from a jsoup element of the list page.
 */
package com.nv95.ficbook;

import android.text.Spanned;

import org.jsoup.nodes.Element;

public class FicLi {

	String title, url;
	Spanned  header;
	int rating;
	boolean isPremium, highlighted, hasImage, multiLayout;

	FicLi(String _title, String _url, int _rating, Spanned _header, boolean _hasImage, boolean _isPremium, boolean _multiLayout) {
		title=_title;
		url=_url;
		rating=_rating;
		hasImage=_hasImage;
		multiLayout=_multiLayout;
		header=_header;
		isPremium=_isPremium;
		highlighted=false;
	}
	FicLi(Element _e, boolean _multiLayout) {
		title=_e.select("a.title").text();
		try {
			// A missing or non-numeric rating becomes 0, which the list adapter shows as empty
			// text.
			rating=Integer.parseInt(_e.select("span.mark_positive").text().trim());
		} catch (NumberFormatException e) {
			rating=0;
		}
		header=new FicHeader(_e.select("div.mobile_thumb_hat").html()).parse();
		url=_e.select("a.title").attr("href");
		hasImage=_e.html().contains("<img");
		isPremium=_e.html().contains("class=\"premium_f");
		highlighted=false;
		multiLayout=_multiLayout;
	}
	
	/**
	 * Returns this so the call can be chained after a constructor.
	 */
	public FicLi setHighlight(boolean _highlighted) {
		highlighted=_highlighted;
		return this;
	}
}
