/*
 * Holds one comment row: sender name and link, fic name and link, body, date and an int flag; the
 * one-argument constructor sets only the flag and leaves the strings null.
 */
package com.nv95.ficbook;

public class CommLi{
	    int flag;
	    String sender;
	    String ficname;
        String ficurl;
        String body;
        String date;
        String senderurl;
        CommLi(String _sender,String _senderurl,String _ficname,String _ficurl, String _body,String _date, int _flag)
        {
                sender=_sender;
                ficname=_ficname;
                ficurl=_ficurl;
                body=_body;
                date = _date;
                senderurl = _senderurl;
                flag = _flag;
        }
        public CommLi(int _flag)
        {
        	flag = _flag;
        }
 }
