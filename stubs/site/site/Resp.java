/*
 * Defaults are status 200, UTF-8 HTML and an empty body; redirect adds a lowercase location
 * header.
 */
package site;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Part of the stand-in for the fiction site, which can't be had here: one answer. */
public class Resp {
	int code=200;
	String type="text/html; charset=UTF-8";
	byte[] body=new byte[0];
	final List<String[]> headers=new ArrayList<>();

	public static Resp html(String html) {
		Resp r=new Resp();
		r.body=html.getBytes(StandardCharsets.UTF_8);
		return r;
	}

	public static Resp json(String json) {
		Resp r=html(json);
		r.type="application/json; charset=UTF-8";
		return r;
	}

	public static Resp bytes(byte[] data, String type) {
		Resp r=new Resp();
		r.body=data;
		r.type=type;
		return r;
	}

	public static Resp redirect(String location) {
		Resp r=new Resp();
		r.code=302;
		r.headers.add(new String[]{"location", location});
		return r;
	}

	public static Resp status(int code, String text) {
		Resp r=html(text);
		r.code=code;
		return r;
	}

	public Resp header(String name, String value) {
		headers.add(new String[]{name, value});
		return this;
	}
}
