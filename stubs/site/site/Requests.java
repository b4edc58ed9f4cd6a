/*
 * Each route reads and changes the shared in-memory maps of Site directly, so a like, a bookmark
 * or a new request lasts only until Site.reset() seeds the state again.
 */
package site;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: requests ("заявки"). The
 * lists by status (all, the author's own, liked, bookmarked, a search), one request with its
 * works, like and bookmark, a new request, the works written for liked requests, and the
 * comments on a request. Group 7 is the originals, which have no fandom.
 */
class Requests {
	static final String[] RATINGS={"G", "PG-13", "R", "NC-17", "NC-21"};
	static final String[] CRAZY={"g", "pg13", "r", "nc17", "nc21"};

	static void register(Site s) {
		// Status 0 open, 1 fulfilled, -1 closed; an empty status with find= is any status.
		s.get("/requests", r -> list(s, r, "Заявки", x -> matches(s, r, x)));
		s.get("/home/my_requests", r -> r.user==null?guest(s, r)
			:list(s, r, "Мои заявки", x -> x.author==r.user.id&&x.status==r.i("status", 0)));
		s.get("/home/liked_requests/list", r -> r.user==null?guest(s, r)
			:list(s, r, "Интересные мне заявки", x -> x.likes.contains(r.user.id)));
		s.get("/home/bookmarked_requests", r -> r.user==null?guest(s, r)
			:list(s, r, "Заявки в закладках", x -> x.bookmarks.contains(r.user.id)));
		// The works written for the requests the author liked: a header row, then one row per
		// work with the request, the work and its date; rows not seen before are highlighted.
		s.get("/home/liked_requests", r -> {
			if (r.user==null) return guest(s, r);
			List<String[]> rows=new ArrayList<>();
			for (Site.Request x : newestFirst(s, x -> x.likes.contains(r.user.id))) for (int w : x.works) {
				Site.Work wk=s.works.get(w);
				if (wk!=null) rows.add(new String[]{String.valueOf(x.id), Site.esc(x.title), String.valueOf(w), Site.esc(wk.title), Site.esc(wk.date)});
			}
			@SuppressWarnings("unchecked")
			Set<String> seen=(Set<String>)s.extra.computeIfAbsent("reqficsSeen:"+r.user.id, k -> new LinkedHashSet<String>());
			int p=r.i("p", 1);
			StringBuilder sb=new StringBuilder("<h1>Фанфики по интересным мне заявкам</h1><table class=\"requests_fics\"><tr><th>Заявка</th><th>Фанфик</th><th>Дата</th></tr>");
			for (String[] x : Site.pageOf(rows, p, 20)) {
				sb.append("<tr").append(seen.add(x[0]+":"+x[2])?" style=\"background:#ffff99\"":"").append("><td><a href=\"/requests/").append(x[0]).append("\">").append(x[1])
					.append("</a></td><td><a href=\"/readfic/").append(x[2]).append("\">").append(x[3]).append("</a></td><td><span>").append(x[4]).append("</span></td></tr>");
			}
			sb.append("</table>").append(Site.paging(p, rows.size()>p*20));
			return s.page(r, "Фанфики по интересным мне заявкам", sb.toString());
		});
		s.get("/requests/(\\d+)", r -> {
			Site.Request x=s.requests.get(r.gi(1));
			return x==null?Resp.status(404, s.page(r, "Не найдено", "<h1>Заявка не найдена</h1>")):s.page(r, x.title, view(s, r, x));
		});
		s.post("/ajax/requests/like", r -> toggle(s, r, "like", x -> x.likes));
		s.post("/ajax/requests/bookmark", r -> toggle(s, r, "bookmark", x -> x.bookmarks));
		// A new request; the form's checks are repeated here, and the answer leads to its page.
		s.post("/requests/add", r -> {
			if (r.user==null) return Resp.status(403, guest(s, r));
			int group=r.i("fandom_group_id", 0);
			Site.Request x=new Site.Request();
			x.group=group;
			for (String f : r.all("fandom_id[]")) {
				Site.Fandom fd=s.fandoms.get(Integer.parseInt(f));
				if (fd!=null&&fd.group==group) x.fandoms.add(fd.id);
			}
			for (String g : r.all("genres[]")) if (genreId(s, g)>0) x.genres.add(genreId(s, g));
			for (String w : r.all("warnings[]")) if (s.warnings.containsKey(Integer.valueOf(w))) x.warnings.add(Integer.valueOf(w));
			for (String g : r.all("ratings[]")) {
				int k=Integer.parseInt(g)-5;
				if (k>=0&&k<RATINGS.length) x.ratings.add(RATINGS[k]);
			}
			x.title=r.p("title").trim();
			x.description=r.p("description").trim();
			x.wishes=r.p("paring").trim();
			if (x.title.isEmpty()||x.description.isEmpty()||x.genres.isEmpty()||(group!=7&&x.fandoms.isEmpty()))
				return Resp.status(400, s.page(r, "Ошибка", "<h1>Заполните все поля</h1>"));
			x.id=s.id();
			x.author=r.user.id;
			x.date=new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date());
			s.requests.put(x.id, x);
			return Resp.redirect("/requests/"+x.id);
		});
		// The comments on a request: up to count of them after the id last, oldest first.
		s.post("/ajax/get_comments", r -> {
			if (!r.p("type").equals("request")) return null;
			JSONArray a=new JSONArray();
			for (Site.Comment c : s.comments.values()) {
				if (c.request!=r.i("request_id", -1)||c.id<=r.i("last", 0)||a.length()>=r.i("count", 20)) continue;
				Site.Author au=s.authors.get(c.author);
				a.put(new JSONObject().put("user_nickname", au==null?"":au.nick).put("user_id", c.author).put("comment", c.text)
					.put("add_date", "<span title=\""+Site.esc(c.date)+"\">"+Site.esc(c.date)+"</span>"));
			}
			return Resp.json(new JSONObject().put("comments", a).toString());
		});
	}

	static String guest(Site s, Req r) {
		return s.page(r, "Требуется авторизация", "<h1>Требуется авторизация</h1>");
	}

	static int genreId(Site s, String slug) {
		for (Site.Genre g : s.genres.values()) if (g.slug.equals(slug)) return g.id;
		return -1;
	}

	/** The status filter, and with find= the search form's fields. */
	static boolean matches(Site s, Req r, Site.Request x) {
		if (!r.p("status").isEmpty()&&x.status!=r.i("status", 0)) return false;
		if (!r.has("find")) return true;
		if (!r.p("fandom_group").isEmpty()&&x.group!=r.i("fandom_group", 0)) return false;
		for (String f : r.all("fandom_id[]")) if (!f.isEmpty()&&!x.fandoms.contains(Integer.valueOf(f))) return false;
		for (String g : r.all("genres[]")) if (!x.genres.contains(genreId(s, g))) return false;
		for (String g : r.all("genres_ignore[]")) if (x.genres.contains(genreId(s, g))) return false;
		for (String w : r.all("warnings[]")) if (!x.warnings.contains(Integer.valueOf(w))) return false;
		for (String w : r.all("warnings_ignore[]")) if (x.warnings.contains(Integer.valueOf(w))) return false;
		if (x.ratings.isEmpty()) return true;
		for (String c : r.all("rating_crazy[]")) for (int k=0; k<CRAZY.length; k++) if (CRAZY[k].equals(c)&&x.ratings.contains(RATINGS[k])) return true;
		return false;
	}

	/** Newest first; a search sorts by sort=0 most liked, 1 newest, 2 most works. */
	static List<Site.Request> newestFirst(Site s, Predicate<Site.Request> f) {
		List<Site.Request> l=new ArrayList<>();
		for (Site.Request x : s.requests.values()) if (f.test(x)) l.add(x);
		l.sort((a, b) -> b.id-a.id);
		return l;
	}

	static String list(Site s, Req r, String title, Predicate<Site.Request> f) {
		List<Site.Request> l=newestFirst(s, f);
		int sort=r.i("sort", 1);
		if (sort==0) l.sort((a, b) -> b.likes.size()-a.likes.size());
		if (sort==2) l.sort((a, b) -> b.works.size()-a.works.size());
		int p=r.i("p", 1);
		StringBuilder sb=new StringBuilder("<h1>").append(title).append("</h1>");
		for (Site.Request x : Site.pageOf(l, p, 20)) {
			sb.append("<div class=\"request_thumb\"><a class=\"title\" href=\"/requests/").append(x.id).append("\">").append(Site.esc(x.title)).append("</a>")
				.append("<div class=\"request_like_cnt_number\">").append(x.likes.size()).append("</div>")
				.append("<div class=\"request_parameters\">").append(params(s, x, " ")).append("</div>")
				.append("<div class=\"request_description\"><span>").append(Site.esc(x.description)).append("</span></div></div>");
		}
		sb.append(Site.paging(p, l.size()>p*20));
		return s.page(r, title, sb.toString());
	}

	/** Fandom, rating, genres and warnings, each part ending in a tag. */
	static String params(Site s, Site.Request x, String sep) {
		StringBuilder sb=new StringBuilder("Фандом: ");
		if (x.group==7) sb.append("<i>Ориджинал</i>");
		for (int f : x.fandoms) {
			Site.Fandom fd=s.fandoms.get(f);
			Site.Group g=fd==null?null:s.groups.get(fd.group);
			if (g!=null) sb.append("<a href=\"/fanfiction/").append(g.slug).append("/").append(fd.slug).append("\">").append(Site.esc(fd.name)).append("</a>");
		}
		sb.append(sep).append("Рейтинг: <b>").append(x.ratings.isEmpty()?"любой":String.join(", ", x.ratings)).append("</b>");
		sb.append(sep).append("Жанры:");
		for (int g : x.genres) {
			Site.Genre gn=s.genres.get(g);
			if (gn!=null) sb.append(" <a class=\"genre\" href=\"/genres/").append(gn.slug).append("\">").append(Site.esc(gn.name)).append("</a>");
		}
		if (!x.warnings.isEmpty()) {
			sb.append(sep).append("Предупреждения: <i>");
			List<String> w=new ArrayList<>();
			for (int k : x.warnings) w.add(Site.esc(s.warnings.get(k)));
			sb.append(String.join(", ", w)).append("</i>");
		}
		return sb.toString();
	}

	/** One request: the buttons with its id and the viewer's state, then the three sections. */
	static String view(Site s, Req r, Site.Request x) {
		boolean liked=r.user!=null&&x.likes.contains(r.user.id), marked=r.user!=null&&x.bookmarks.contains(r.user.id);
		StringBuilder sb=new StringBuilder("<h1>").append(Site.esc(x.title)).append("</h1>");
		sb.append("<div class=\"request_info\">").append(s.authorLink(x.author)).append(", ").append(Site.esc(x.date)).append("</div>");
		sb.append("<a href=\"#\" class=\"request_like_button").append(liked?" request_liked":"").append("\" data-request-id=\"").append(x.id)
			.append("\">Это интересно (").append(x.likes.size()).append(")</a> ");
		sb.append("<a href=\"#\" class=\"bookmark_request\"").append(marked?" style=\"display:none\"":"").append(">В закладки</a>");
		sb.append("<a href=\"#\" class=\"unbookmark_request\"").append(marked?"":" style=\"display:none\"").append(">Из закладок</a>");
		sb.append("<table class=\"request_table\"><tr><td><b>Желаемые параметры:</b><br>").append(params(s, x, "<br>")).append("<br>");
		if (!x.wishes.isEmpty()) sb.append("Пожелания: ").append(Site.esc(x.wishes)).append("<br>");
		sb.append("<b>Описание:</b><br>").append(Site.text(x.description)).append("<br>");
		sb.append("<b>Фанфики по заявке:</b><br>");
		for (int w : x.works) {
			Site.Work wk=s.works.get(w);
			if (wk!=null) sb.append("<a href=\"/readfic/").append(wk.id).append("\">").append(Site.esc(wk.title)).append("</a> — ")
				.append(s.authorLink(wk.author).replace("<a ", "<a class=\"author\" ")).append("<br>");
		}
		return sb.append("<div class=\"request_comments\"></div></td></tr></table>").toString();
	}

	/** like/unlike or bookmark/unbookmark for the logged-in author. */
	static Object toggle(Site s, Req r, String action, java.util.function.Function<Site.Request, Set<Integer>> set) {
		Site.Request x=s.requests.get(r.i("request_id", -1));
		if (r.user==null||x==null) return Resp.status(403, "{\"result\":false}");
		if (r.p("action").equals(action)) set.apply(x).add(r.user.id);
		else if (r.p("action").equals("un"+action)) set.apply(x).remove(r.user.id);
		else return Resp.status(400, "{\"result\":false}");
		return Resp.json("{\"result\":true}");
	}
}
