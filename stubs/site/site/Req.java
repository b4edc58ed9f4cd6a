package site;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

/**
 * Part of the stand-in for the fiction site, which can't be had here: one request, with its query
 * and form fields (urlencoded or multipart) in one map, the author its cookie names (null for a
 * guest), and the groups of the route pattern that matched.
 */
public class Req {
	public final String method, scheme, host, path, query;
	public final Map<String, String> headers;
	public final Map<String, List<String>> params=new LinkedHashMap<>();
	public final Map<String, byte[]> files=new LinkedHashMap<>();
	public final byte[] body;
	public Site.Author user;
	Matcher match;

	Req(Site site, String method, String scheme, String host, String target, Map<String, String> headers, byte[] body) {
		this.method=method;
		this.scheme=scheme;
		this.host=host.replaceAll(":\\d+$", "");
		int q=target.indexOf('?');
		this.path=q<0?target:target.substring(0, q);
		this.query=q<0?"":target.substring(q+1);
		this.headers=headers;
		this.body=body;
		parse(query);
		String type=headers.getOrDefault("content-type", "");
		if (type.startsWith("multipart/")) multipart(type.substring(type.indexOf("boundary=")+9).replace("\"", ""));
		else if (body.length>0) parse(new String(body, StandardCharsets.UTF_8));
		String cookie=headers.get("cookie");
		if (cookie!=null) {
			String login=null, token=null;
			for (String c : cookie.split(";")) {
				String[] kv=c.trim().split("=", 2);
				if (kv.length<2) continue;
				if (kv[0].equals("login")) login=dec(kv[1]);
				if (kv[0].equals("md5_pass")) token=kv[1];
			}
			user=site.byToken(login, token);
		}
	}

	private void parse(String s) {
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			String[] kv=pair.split("=", 2);
			add(dec(kv[0]), kv.length>1?dec(kv[1]):"");
		}
	}

	private void multipart(String boundary) {
		String all=new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split("--"+boundary)) {
			int h=part.indexOf("\r\n\r\n");
			if (h<0) continue;
			String head=part.substring(0, h), content=part.substring(h+4);
			if (content.endsWith("\r\n")) content=content.substring(0, content.length()-2);
			String name=attr(head, "name"), file=attr(head, "filename");
			if (name==null) continue;
			byte[] bytes=content.getBytes(StandardCharsets.ISO_8859_1);
			if (file!=null) files.put(name, bytes);
			else add(name, new String(bytes, StandardCharsets.UTF_8));
		}
	}

	private static String attr(String head, String key) {
		Matcher m=java.util.regex.Pattern.compile("[; ]"+key+"=\"([^\"]*)\"").matcher(head);
		return m.find()?m.group(1):null;
	}

	private void add(String k, String v) {
		params.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
	}

	static String dec(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** The field's first value, or "" when it was not sent. */
	public String p(String name) {
		List<String> v=params.get(name);
		return v==null||v.isEmpty()?"":v.get(0);
	}

	/** Every value sent under the name, e.g. all "genres[]". */
	public List<String> all(String name) {
		List<String> v=params.get(name);
		return v==null?new ArrayList<>():v;
	}

	public boolean has(String name) {
		return params.containsKey(name);
	}

	/** An int field, or def when absent or not a number. */
	public int i(String name, int def) {
		try {
			return Integer.parseInt(p(name).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	/** Group n of the route pattern. */
	public String g(int n) {
		return match.group(n);
	}

	public int gi(int n) {
		return Integer.parseInt(match.group(n));
	}

	/** The main host (no "mobile."), where some ajax calls go. */
	public boolean mainHost() {
		return host.equals("ficbook.net");
	}
}
