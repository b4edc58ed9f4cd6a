package com.nv95.ficbook;

/**
 * One block of a HeaderedAdapter list: a header line over a text body. type 0 is a home news
 * block (MainActivity), 1 a site news entry (SiteNewsActivity).
 */
public class HeaderedItem {
	public int type;
	public String header;
	public CharSequence body;

	public HeaderedItem(int type) {
		this.type = type;
	}
}
