package site;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The stand-in for the fiction site, which can't be had here. It answers the URLs the app calls,
 * on the hosts stubs/hosts points at 127.0.0.1, with pages in the shapes the app's selectors read,
 * and does the real work on its state in memory: a login checks the password, a post adds what it
 * posts, a delete removes, a search filters, paging pages. The state is seeded from
 * stubs/site-data.json; reset() seeds it again. The pages of each area are in the classes that
 * register() names.
 */
public class Site {
	public interface Page {
		Object serve(Req r) throws Exception;
	}

	private static Site running;
	private AutoCloseable ports;

	/**
	 * Starts the stand-in (https on 443, http on 80) and returns it. Each Robolectric sandbox
	 * (one per graphics mode) loads its own Site: the one that starts takes the ports over from
	 * the one that holds them, kept in the system properties, which all sandboxes share.
	 */
	public static synchronized Site start() throws Exception {
		if (running==null) {
			running=new Site();
			running.reset();
		}
		Object holder=System.getProperties().get("site.ports");
		if (running.ports==null||holder!=running.ports) {
			if (holder!=null) ((AutoCloseable)holder).close();
			running.ports=new Server().listen(running, Integer.getInteger("site.https", 443), Integer.getInteger("site.http", 80));
			System.getProperties().put("site.ports", running.ports);
		}
		return running;
	}

	private final List<Object[]> routes=new ArrayList<>();

	private Site() {
		Login.register(this);
		Home.register(this);
		Reader.register(this);
		Catalogue.register(this);
		CollectionPages.register(this);
		Profiles.register(this);
		Messages.register(this);
		Authoring.register(this);
		Requests.register(this);
		Moderation.register(this);
	}

	public void get(String path, Page p) {
		routes.add(new Object[]{"GET", Pattern.compile(path), p});
	}

	public void post(String path, Page p) {
		routes.add(new Object[]{"POST", Pattern.compile(path), p});
	}

	/** "host METHOD path" of every request since the last reset, e.g. to see which host was called. */
	public final List<String> log=new ArrayList<>();

	Resp handle(Req r) {
		synchronized (this) {
			log.add(r.host+" "+r.method+" "+r.path);
			for (Object[] route : routes) {
				if (!route[0].equals(r.method)&&!(r.method.equals("HEAD")&&route[0].equals("GET"))) continue;
				Matcher m=((Pattern)route[1]).matcher(r.path);
				if (!m.matches()) continue;
				r.match=m;
				try {
					Object o=((Page)route[2]).serve(r);
					if (o==null) continue;
					return o instanceof Resp?(Resp)o:Resp.html(o.toString());
				} catch (Exception e) {
					e.printStackTrace();
					return Resp.status(500, "<html><head><title>Ошибка на сервере</title></head><body>"+esc(String.valueOf(e))+"</body></html>");
				}
			}
		}
		return Resp.status(404, "<html><head><title>Не найдено</title></head><body>404</body></html>");
	}

	// ---- state ----

	public static class Author {
		public int id;
		public String nick, password, email="", about="", city="", region="", country="", registered="", avatar="";
		public int money;
		public boolean moderator;
		public List<String> contacts=new ArrayList<>();
		public Set<Integer> favAuthors=new LinkedHashSet<>(), blacklist=new LinkedHashSet<>();
		/** Form fields the author saved: personal info, account settings, genre preferences. */
		public Map<String, List<String>> settings=new LinkedHashMap<>();
		/** Part ids whose comments the author follows. */
		public Set<Integer> follows=new LinkedHashSet<>();
		/** Works with new parts since the author last looked at them. */
		public Set<Integer> updated=new LinkedHashSet<>();
		public byte[] avatarData;
	}

	public static class Group {
		public int id;
		public String slug, name;
	}

	public static class Fandom {
		public int id, group;
		public String slug, name;
		public List<String> characters=new ArrayList<>();
	}

	public static class Genre {
		public int id;
		public String slug, name, description;
	}

	public static class Part {
		public int id, work;
		public String title, text, comment="", date="";
	}

	public static class Work {
		public int id, author;
		public String title, rating="G", status="в процессе", size="Мини", description="", notes="", date="", type="gen";
		public boolean translation, premium;
		public List<Integer> coauthors=new ArrayList<>(), betas=new ArrayList<>(), fandoms=new ArrayList<>(), genres=new ArrayList<>(), warnings=new ArrayList<>();
		public List<String> characters=new ArrayList<>();
		public Set<Integer> likes=new LinkedHashSet<>();
		public List<Part> parts=new ArrayList<>();
		/** Set when the work is original (no fandom). */
		public boolean original;
	}

	public static class Comment {
		public int id, work, part, author, request;
		public String text, date="";
	}

	public static class Message {
		public int id, from, to;
		public String text, date="";
		public boolean replied, inInbox=true, inOutbox=true, read;
	}

	public static class Collection {
		public int id, owner;
		public String title;
		public boolean isPublic=true;
		public List<Integer> works=new ArrayList<>();
		public Set<Integer> followers=new LinkedHashSet<>();
	}

	public static class Request {
		public int id, author, status, group;
		public String title, description="", wishes="", date="";
		public List<Integer> fandoms=new ArrayList<>(), genres=new ArrayList<>(), warnings=new ArrayList<>(), works=new ArrayList<>();
		public List<String> ratings=new ArrayList<>();
		public Set<Integer> likes=new LinkedHashSet<>(), bookmarks=new LinkedHashSet<>();
	}

	public final Map<Integer, Author> authors=new LinkedHashMap<>();
	public final Map<Integer, Group> groups=new LinkedHashMap<>();
	public final Map<Integer, Fandom> fandoms=new LinkedHashMap<>();
	public final Map<Integer, Genre> genres=new LinkedHashMap<>();
	public final Map<Integer, String> warnings=new LinkedHashMap<>();
	public final Map<Integer, Work> works=new LinkedHashMap<>();
	public final Map<Integer, Comment> comments=new LinkedHashMap<>();
	public final Map<Integer, Message> messages=new LinkedHashMap<>();
	public final Map<Integer, Collection> collections=new LinkedHashMap<>();
	public final Map<Integer, Request> requests=new LinkedHashMap<>();
	/** Everything else an area keeps, by the area's own key. */
	public final Map<String, Object> extra=new LinkedHashMap<>();
	private final Map<String, Integer> tokens=new LinkedHashMap<>();
	private int nextId;

	/** A new id, above every seeded one. */
	public synchronized int id() {
		return ++nextId;
	}

	/** Drops all changes and seeds the state again from stubs/site-data.json. */
	public synchronized void reset() throws Exception {
		for (Map<?, ?> m : new Map<?, ?>[]{authors, groups, fandoms, genres, warnings, works, comments, messages, collections, requests, extra, tokens}) m.clear();
		log.clear();
		nextId=1000000;
		JSONObject d=new JSONObject(new String(Files.readAllBytes(Paths.get(System.getProperty("site.data", "stubs/site-data.json"))), StandardCharsets.UTF_8));
		JSONArray a;
		a=d.getJSONArray("authors");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Author x=new Author();
			x.id=o.getInt("id");
			x.nick=o.getString("nick");
			x.password=o.getString("password");
			x.money=o.optInt("money");
			x.about=o.optString("about");
			x.city=o.optString("city");
			x.region=o.optString("region");
			x.country=o.optString("country");
			x.email=o.optString("email");
			x.registered=o.optString("registered");
			x.avatar=o.optString("avatar");
			x.moderator=o.optBoolean("moderator");
			x.contacts.addAll(strings(o.optJSONArray("contacts")));
			x.favAuthors.addAll(ints(o.optJSONArray("favAuthors")));
			x.blacklist.addAll(ints(o.optJSONArray("blacklist")));
			x.follows.addAll(ints(o.optJSONArray("follows")));
			x.updated.addAll(ints(o.optJSONArray("updated")));
			authors.put(x.id, x);
		}
		a=d.getJSONArray("groups");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Group x=new Group();
			x.id=o.getInt("id");
			x.slug=o.getString("slug");
			x.name=o.getString("name");
			groups.put(x.id, x);
		}
		a=d.getJSONArray("fandoms");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Fandom x=new Fandom();
			x.id=o.getInt("id");
			x.group=o.getInt("group");
			x.slug=o.getString("slug");
			x.name=o.getString("name");
			x.characters.addAll(strings(o.optJSONArray("characters")));
			fandoms.put(x.id, x);
		}
		a=d.getJSONArray("genres");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Genre x=new Genre();
			x.id=o.getInt("id");
			x.slug=o.getString("slug");
			x.name=o.getString("name");
			x.description=o.optString("description");
			genres.put(x.id, x);
		}
		a=d.getJSONArray("warnings");
		for (int i=0; i<a.length(); i++) warnings.put(a.getJSONObject(i).getInt("id"), a.getJSONObject(i).getString("name"));
		a=d.getJSONArray("works");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Work x=new Work();
			x.id=o.getInt("id");
			x.author=o.getInt("author");
			x.title=o.getString("title");
			x.rating=o.optString("rating", x.rating);
			x.status=o.optString("status", x.status);
			x.size=o.optString("size", x.size);
			x.type=o.optString("type", x.type);
			x.description=o.optString("description");
			x.notes=o.optString("notes");
			x.date=o.optString("date");
			x.translation=o.optBoolean("translation");
			x.premium=o.optBoolean("premium");
			x.original=o.optBoolean("original");
			x.coauthors.addAll(ints(o.optJSONArray("coauthors")));
			x.betas.addAll(ints(o.optJSONArray("betas")));
			x.fandoms.addAll(ints(o.optJSONArray("fandoms")));
			x.genres.addAll(ints(o.optJSONArray("genres")));
			x.warnings.addAll(ints(o.optJSONArray("warnings")));
			x.characters.addAll(strings(o.optJSONArray("characters")));
			x.likes.addAll(ints(o.optJSONArray("likes")));
			JSONArray ps=o.getJSONArray("parts");
			for (int j=0; j<ps.length(); j++) {
				JSONObject po=ps.getJSONObject(j);
				Part p=new Part();
				p.id=po.getInt("id");
				p.work=x.id;
				p.title=po.getString("title");
				p.text=po.getString("text");
				p.comment=po.optString("comment");
				p.date=po.optString("date", x.date);
				x.parts.add(p);
			}
			works.put(x.id, x);
		}
		a=d.getJSONArray("comments");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Comment x=new Comment();
			x.id=o.getInt("id");
			x.work=o.optInt("work");
			x.part=o.optInt("part");
			x.request=o.optInt("request");
			x.author=o.getInt("author");
			x.text=o.getString("text");
			x.date=o.optString("date");
			comments.put(x.id, x);
		}
		a=d.getJSONArray("messages");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Message x=new Message();
			x.id=o.getInt("id");
			x.from=o.getInt("from");
			x.to=o.getInt("to");
			x.text=o.getString("text");
			x.date=o.optString("date");
			x.replied=o.optBoolean("replied");
			x.read=o.optBoolean("read");
			messages.put(x.id, x);
		}
		a=d.getJSONArray("collections");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Collection x=new Collection();
			x.id=o.getInt("id");
			x.owner=o.getInt("owner");
			x.title=o.getString("title");
			x.isPublic=o.optBoolean("public", true);
			x.works.addAll(ints(o.optJSONArray("works")));
			x.followers.addAll(ints(o.optJSONArray("followers")));
			collections.put(x.id, x);
		}
		a=d.getJSONArray("requests");
		for (int i=0; i<a.length(); i++) {
			JSONObject o=a.getJSONObject(i);
			Request x=new Request();
			x.id=o.getInt("id");
			x.author=o.getInt("author");
			x.status=o.optInt("status");
			x.group=o.optInt("group");
			x.title=o.getString("title");
			x.description=o.optString("description");
			x.wishes=o.optString("wishes");
			x.date=o.optString("date");
			x.fandoms.addAll(ints(o.optJSONArray("fandoms")));
			x.genres.addAll(ints(o.optJSONArray("genres")));
			x.warnings.addAll(ints(o.optJSONArray("warnings")));
			x.works.addAll(ints(o.optJSONArray("works")));
			x.ratings.addAll(strings(o.optJSONArray("ratings")));
			x.likes.addAll(ints(o.optJSONArray("likes")));
			x.bookmarks.addAll(ints(o.optJSONArray("bookmarks")));
			requests.put(x.id, x);
		}
		// the rest of the file belongs to the areas, each under its own key
		for (String k : d.keySet()) if (!k.matches("authors|groups|fandoms|genres|warnings|works|comments|messages|collections|requests")) extra.put(k, d.get(k));
	}

	static List<Integer> ints(JSONArray a) throws Exception {
		List<Integer> l=new ArrayList<>();
		if (a!=null) for (int i=0; i<a.length(); i++) l.add(a.getInt(i));
		return l;
	}

	static List<String> strings(JSONArray a) throws Exception {
		List<String> l=new ArrayList<>();
		if (a!=null) for (int i=0; i<a.length(); i++) l.add(a.getString(i));
		return l;
	}

	// ---- sessions ----

	/** Checks the password and gives a new session token, or null. */
	public synchronized String login(String nick, String password) {
		Author a=byNick(nick);
		if (a==null||!a.password.equals(password)) return null;
		String token=UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, a.id);
		return token;
	}

	synchronized Author byToken(String login, String token) {
		Integer id=tokens.get(token);
		Author a=id==null?null:authors.get(id);
		return a!=null&&a.nick.equals(login)?a:null;
	}

	public Author byNick(String nick) {
		for (Author a : authors.values()) if (a.nick.equalsIgnoreCase(nick)) return a;
		return null;
	}

	// ---- page parts shared by the areas ----

	public static String esc(String s) {
		return s==null?"":s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** Text as the site shows it: escaped, with line breaks as br. */
	public static String text(String s) {
		return esc(s).replace("\r\n", "\n").replace("\n", "<br>");
	}

	/**
	 * A whole page: title, the new-events block for a logged-in author, and the main cell, which
	 * sits in a real table as the app's parser needs. The author's own profile starts with the
	 * personal banner, named by the author's id, before the avatar in the main cell.
	 */
	public String page(Req r, String title, String mainCell) {
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>"+esc(title)+"</title></head><body>"
			+(r.user!=null?newInfo(r.user):"")
			+(r.user!=null&&r.path.equals("/authors/"+r.user.id)?"<img src=\"/personal_banners/"+r.user.id+".png\">":"")
			+"<table><tr><td class=\"main_cell\">"+mainCell+"</td></tr></table></body></html>";
	}

	/** The counters block: each count stands right before the link it counts. */
	public String newInfo(Author a) {
		StringBuilder sb=new StringBuilder("<div class=\"user_new_info\">");
		counter(sb, a.updated.size(), "/home/favourites", "обновлений в избранном");
		counter(sb, newComments(a), "/home/comments", "новых отзывов");
		counter(sb, unread(a), "/home/inbox", "новых сообщений");
		counter(sb, newFollowed(a), "/home/fallows", "новых отзывов к отслеживаемым частям");
		counter(sb, typos(a), "/home/typos", "сообщений об опечатках");
		sb.append("<b>").append(a.money).append("</b> <a href=\"/home/money\">монет</a>");
		return sb.append("</div>").toString();
	}

	/** A line for each kind of news; none when there is nothing new. */
	private static void counter(StringBuilder sb, int n, String href, String label) {
		if (n!=0) sb.append("<b>").append(n).append("</b> <a href=\"").append(href).append("\">").append(label).append("</a><br>");
	}

	public int unread(Author a) {
		int n=0;
		for (Message m : messages.values()) if (m.to==a.id&&m.inInbox&&!m.read) n++;
		return n;
	}

	@SuppressWarnings("unchecked")
	public int newComments(Author a) {
		Object seen=extra.get("commentsSeen:"+a.id);
		int n=0;
		for (Comment c : comments.values()) {
			Work w=works.get(c.work);
			if (w!=null&&w.author==a.id&&c.author!=a.id&&(seen==null||c.id>(Integer)seen)) n++;
		}
		return n;
	}

	/** Others' comments on the parts the author follows, since the author last looked at them. */
	public int newFollowed(Author a) {
		Object seen=extra.get("followsSeen:"+a.id);
		int n=0;
		for (Comment c : comments.values()) if (a.follows.contains(c.part)&&c.author!=a.id&&(seen==null||c.id>(Integer)seen)) n++;
		return n;
	}

	@SuppressWarnings("unchecked")
	public int typos(Author a) {
		Object t=extra.get("typos");
		if (!(t instanceof JSONArray)) return 0;
		JSONArray arr=(JSONArray)t;
		int n=0;
		for (int i=0; i<arr.length(); i++) {
			Work w=works.get(arr.optJSONObject(i).optInt("work"));
			if (w!=null&&w.author==a.id) n++;
		}
		return n;
	}

	/** The page a guest gets where a login is needed; the app knows it by its title. */
	public static Resp loginNeeded() {
		return Resp.html("<html><head><title>Требуется авторизация</title></head><body><p>Войдите на сайт.</p></body></html>");
	}

	/** Paging links: "Следующая" only when there is a next page. */
	public static String paging(int page, boolean hasNext) {
		StringBuilder sb=new StringBuilder("<div class=\"paging_next_prev\">");
		if (page>1) sb.append("<a href=\"?p=").append(page-1).append("\">Предыдущая</a> ");
		if (hasNext) sb.append("<a href=\"?p=").append(page+1).append("\">Следующая</a>");
		return sb.append("</div>").toString();
	}

	/** The items of one page (p counts from 1). */
	public static <T> List<T> pageOf(List<T> all, int p, int size) {
		int from=Math.max(0, (p-1)*size);
		return from>=all.size()?new ArrayList<T>():all.subList(from, Math.min(all.size(), from+size));
	}

	public String authorLink(int id) {
		Author a=authors.get(id);
		return a==null?"<s>удалён</s>":"<a href=\"/authors/"+a.id+"\">"+esc(a.nick)+"</a>";
	}

	/**
	 * One work in a list: the title link, the likes, and the header with author, fandom, rating,
	 * genres (liked_ green and disliked_ red by the viewer's preferences) and description, which
	 * ends in a tag as the app's header parser needs.
	 */
	public String ficThumb(Work w, Author viewer, String extraHtml) {
		StringBuilder sb=new StringBuilder("<div class=\"mobile_fanfic_thumb\">");
		sb.append("<a class=\"title\" href=\"/readfic/").append(w.id).append("\">").append(esc(w.title)).append("</a> ");
		sb.append("<span class=\"mark_positive\">").append(w.likes.size()).append("</span>");
		if (w.premium) sb.append("<span class=\"premium_fanfic\">★</span>");
		if (viewer!=null&&viewer.updated.contains(w.id)) sb.append("<span class=\"new_parts_count\">новое</span>");
		sb.append("<div class=\"mobile_thumb_hat\">").append(authorLink(w.author));
		if (w.original) sb.append(" <i>Ориджинал</i>");
		for (int f : w.fandoms) {
			Fandom fd=fandoms.get(f);
			if (fd!=null) sb.append(" <a href=\"/fanfiction/").append(groups.get(fd.group).slug).append("/").append(fd.slug).append("\">").append(esc(fd.name)).append("</a>");
		}
		sb.append(" <b>").append(esc(w.rating)).append("</b>");
		List<String> liked=viewer==null?new ArrayList<String>():viewer.settings.getOrDefault("liked_genres", new ArrayList<String>());
		List<String> disliked=viewer==null?new ArrayList<String>():viewer.settings.getOrDefault("disliked_genres", new ArrayList<String>());
		for (int g : w.genres) {
			Genre gn=genres.get(g);
			if (gn==null) continue;
			String cls=liked.contains(String.valueOf(g))?"liked_genre":disliked.contains(String.valueOf(g))?"disliked_genre":"genre";
			sb.append(" <a class=\"").append(cls).append("\" href=\"/genres/").append(gn.slug).append("\">").append(esc(gn.name)).append("</a>");
		}
		sb.append(" <i>").append(esc(w.description)).append("</i></div>");
		if (extraHtml!=null) sb.append(extraHtml);
		return sb.append("</div>").toString();
	}

	/** Works that the viewer may see: none from an author on the viewer's blacklist. */
	public List<Work> visible(Author viewer, java.util.function.Predicate<Work> filter) {
		List<Work> l=new ArrayList<>();
		for (Work w : works.values()) {
			if (viewer!=null&&viewer.blacklist.contains(w.author)) continue;
			if (filter.test(w)) l.add(w);
		}
		return l;
	}

	/** A list page of works, twenty a page, with paging. */
	public String ficList(Req r, String title, List<Work> list, String before) {
		int p=r.i("p", 1);
		StringBuilder sb=new StringBuilder("<h1>").append(esc(title)).append("</h1>");
		if (before!=null) sb.append(before);
		for (Work w : pageOf(list, p, 20)) sb.append(ficThumb(w, r.user, null));
		sb.append(paging(p, list.size()>p*20));
		return page(r, title, sb.toString());
	}
}
