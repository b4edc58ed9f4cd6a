package site;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: the catalogue. Fandom lists
 * and characters of a group, the search (/find, by form fields or by title), the lists of a genre,
 * a fandom, the originals, the popular and liked works, the authors whose nick begins with given
 * letters, and the authors from the viewer's city. Group 7 holds the originals (works with no
 * fandom). A work counts as recommended when at least two readers liked it.
 */
class Catalogue {
	static final int PAGE=20;
	static final List<String> MONTHS=Arrays.asList("января", "февраля", "марта", "апреля", "мая", "июня", "июля", "августа", "сентября", "октября", "ноября", "декабря");
	static final String[][] SIZES={{"drabble", "Драббл"}, {"mini", "Мини"}, {"midi", "Миди"}, {"maxi", "Макси"}};
	static final String[][] RATINGS={{"g", "G"}, {"pg13", "PG-13"}, {"r", "R"}, {"nc17", "NC-17"}, {"nc21", "NC-21"}};
	static final String[][] STATUSES={{"in_progress", "в процессе"}, {"finished", "закончен"}, {"frozen", "заморожен"}};

	static void register(Site s) {
		// The fandoms of a group: id, title, and the count of works as the second line.
		s.post("/ajax/fandom_list", r -> {
			JSONArray a=new JSONArray();
			for (Site.Fandom f : s.fandoms.values()) {
				if (String.valueOf(f.group).equals(r.p("group_id").trim())) {
					a.put(new JSONObject().put("id", f.id).put("main_title", f.name).put("secondary_title", "работ: "+s.visible(null, w -> w.fandoms.contains(f.id)).size()));
				}
			}
			return Resp.json(a.toString());
		});
		// The characters of a fandom, each with an id made of the fandom id and its place (1101 is
		// the first of fandom 11).
		s.post("/ajax/fandoms/characters", r -> {
			Site.Fandom f=s.fandoms.get(r.i("fandom_list", 0));
			JSONArray ch=new JSONArray();
			if (f!=null) for (int i=0; i<f.characters.size(); i++) ch.put(new JSONObject().put("id", f.id*100+i+1).put("text", f.characters.get(i)));
			return Resp.json(new JSONObject().put("chars", new JSONArray().put(new JSONObject().put("text", "Персонажи").put("children", ch))).toString());
		});
		s.get("/find", r -> list(s, r, "Результаты поиска", s.visible(r.user, find(s, r)), r.p("sort")));
		s.get("/genres/([a-z_]+)", r -> {
			Site.Genre g=null;
			for (Site.Genre x : s.genres.values()) if (x.slug.equals(r.g(1))) g=x;
			if (g==null&&!r.g(1).equals("all")) return Resp.status(404, "<html><head><title>Не найдено</title></head><body>Нет такого жанра</body></html>");
			Integer id=g==null?null:g.id;
			return list(s, r, g==null?"Все жанры":g.name, s.visible(r.user, w -> (id==null||w.genres.contains(id))&&recommended(r, w)), "");
		});
		s.get("/fanfiction/no_fandom/originals", r -> list(s, r, "Ориджиналы", s.visible(r.user, w -> w.original&&recommended(r, w)), ""));
		s.get("/fanfiction/([a-z_]+)/([a-z_]+)", r -> {
			for (Site.Fandom f : s.fandoms.values()) {
				if (f.slug.equals(r.g(2))&&s.groups.get(f.group).slug.equals(r.g(1))) {
					return list(s, r, f.name, s.visible(r.user, w -> w.fandoms.contains(f.id)&&recommended(r, w)), "");
				}
			}
			return Resp.status(404, "<html><head><title>Не найдено</title></head><body>Нет такого фэндома</body></html>");
		});
		s.get("/popular", r -> list(s, r, "Популярные работы", s.visible(r.user, w -> !w.likes.isEmpty()), "likes"));
		s.get("/home/liked_fanfics", r -> r.user==null?Site.loginNeeded()
			:list(s, r, "Понравившиеся работы", s.visible(r.user, w -> w.likes.contains(r.user.id)), ""));
		s.get("/authors", r -> {
			List<Site.Author> l=new ArrayList<>();
			for (Site.Author a : s.authors.values()) if (a.nick.toLowerCase().startsWith(r.p("beginning").toLowerCase())) l.add(a);
			return s.page(r, "Авторы", "<h1>Авторы на «"+Site.esc(r.p("beginning"))+"»</h1>"+authorList(s, l));
		});
		s.get("/home/mycity", r -> {
			if (r.user==null) return Site.loginNeeded();
			List<Site.Author> l=new ArrayList<>();
			for (Site.Author a : s.authors.values()) if (a.id!=r.user.id&&!r.user.city.isEmpty()&&a.city.equals(r.user.city)) l.add(a);
			return s.page(r, "Мой город", "<h1>"+Site.esc(r.user.city)+"</h1>"+authorList(s, l));
		});
	}

	/** With recommended=1, only works that at least two readers liked. */
	static boolean recommended(Req r, Site.Work w) {
		return !r.p("recommended").equals("1")||w.likes.size()>=2;
	}

	/** The search form's fields as one filter; an empty or missing field filters nothing. */
	static Predicate<Site.Work> find(Site s, Req r) {
		String group=r.p("fandom_group_id[]").trim(), fandom=r.p("fandom_id[]").trim(), title=r.p("title").toLowerCase();
		List<String> chars=names(s, r.p("chars")), ignore=names(s, r.p("chars_ignore"));
		List<String> sizes=r.all("size_crazy[]"), ratings=r.all("rating_crazy[]");
		return w -> {
			if (group.equals("7")) {
				if (!w.original) return false;
			} else if (group.matches("\\d+")||fandom.matches("\\d+")) {
				// a group id that is not a number is dropped, as the site drops any malformed field
				if (w.original) return false;
				boolean in=false;
				for (int f : w.fandoms) {
					Site.Fandom fd=s.fandoms.get(f);
					if (fd!=null&&(!group.matches("\\d+")||String.valueOf(fd.group).equals(group))&&(!fandom.matches("\\d+")||String.valueOf(f).equals(fandom))) in=true;
				}
				if (!in||r.p("deny_other").equals("1")&&w.fandoms.size()>1) return false;
			}
			if (!w.title.toLowerCase().contains(title)) return false;
			if (!w.characters.containsAll(chars)) return false;
			for (String c : ignore) if (w.characters.contains(c)) return false;
			for (String g : r.all("genres[]")) if (!hasGenre(s, w, g)) return false;
			for (String g : r.all("genres_ignore[]")) if (hasGenre(s, w, g)) return false;
			for (String x : r.all("warnings[]")) if (!w.warnings.contains(Integer.valueOf(x))) return false;
			for (String x : r.all("warnings_ignore[]")) if (w.warnings.contains(Integer.valueOf(x))) return false;
			if (!sizes.isEmpty()&&!sizes.contains(code(SIZES, w.size))) return false;
			if (!ratings.isEmpty()&&!ratings.contains(code(RATINGS, w.rating))) return false;
			if (!r.p("status").isEmpty()&&!r.p("status").equals(code(STATUSES, w.status))) return false;
			return r.p("transl").isEmpty()||r.p("transl").equals(w.translation?"translate":"original");
		};
	}

	/** Character names from ids such as "1101,1203". */
	static List<String> names(Site s, String ids) {
		List<String> l=new ArrayList<>();
		for (String id : ids.split(",")) {
			if (!id.trim().matches("\\d+")) continue;
			int n=Integer.parseInt(id.trim());
			Site.Fandom f=s.fandoms.get(n/100);
			l.add(f!=null&&n%100>0&&n%100<=f.characters.size()?f.characters.get(n%100-1):"?");
		}
		return l;
	}

	static boolean hasGenre(Site s, Site.Work w, String slug) {
		for (int g : w.genres) if (s.genres.containsKey(g)&&s.genres.get(g).slug.equals(slug)) return true;
		return false;
	}

	static String code(String[][] codes, String label) {
		for (String[] c : codes) if (c[1].equalsIgnoreCase(label)) return c[0];
		return "";
	}

	/** A Russian date such as "3 января 2014" as a number that sorts: 20140103. */
	static int day(String date) {
		String[] d=date.trim().split("[ ,]+");
		if (d.length<3||!d[0].matches("\\d+")||!d[2].matches("\\d+")) return 0;
		return Integer.parseInt(d[2])*10000+(MONTHS.indexOf(d[1])+1)*100+Integer.parseInt(d[0]);
	}

	static int lastUpdate(Site.Work w) {
		int d=day(w.date);
		for (Site.Part p : w.parts) d=Math.max(d, day(p.date));
		return d;
	}

	static String list(Site s, Req r, String title, List<Site.Work> l, String sort) {
		return list(s, r, title, l, sort, "");
	}

	/**
	 * A list page of works, newest update first unless sort says otherwise ("-" keeps the order
	 * given). A page number past either end shows the nearest page, as the random work's pages
	 * (0..99) need. A work in a genre the viewer set as unwanted carries the marker the random work
	 * skips.
	 */
	static String list(Site s, Req r, String title, List<Site.Work> l, String sort, String before) {
		Comparator<Site.Work> by;
		if (sort.equals("likes")) by=Comparator.comparing((Site.Work w) -> -w.likes.size());
		else if (sort.equals("comments")) by=Comparator.comparing((Site.Work w) -> -s.comments.values().stream().filter(c -> c.work==w.id).count());
		else if (sort.equals("date_added")) by=Comparator.comparing((Site.Work w) -> -day(w.date));
		else by=Comparator.comparing((Site.Work w) -> -lastUpdate(w));
		if (!sort.equals("-")) l.sort(by.thenComparing(w -> w.id));
		int last=Math.max(1, (l.size()+PAGE-1)/PAGE), p=Math.min(last, Math.max(1, r.i("p", 1)));
		List<String> unwanted=r.user==null?new ArrayList<String>():r.user.settings.getOrDefault("disliked_genres", new ArrayList<String>());
		StringBuilder sb=new StringBuilder("<h1>").append(Site.esc(title)).append("</h1>").append(before);
		for (Site.Work w : Site.pageOf(l, p, PAGE)) {
			boolean bad=false;
			for (int g : w.genres) bad|=unwanted.contains(String.valueOf(g));
			sb.append(s.ficThumb(w, r.user, bad?"<span class=\"disliked_parameter_link\">нежелательное</span>":null));
		}
		if (l.isEmpty()) sb.append("<p>Работ не найдено</p>");
		sb.append(Site.paging(p, p<last));
		return s.page(r, title, sb.toString());
	}

	static String authorList(Site s, List<Site.Author> l) {
		StringBuilder sb=new StringBuilder("<div class=\"author_list\">");
		for (Site.Author a : l) sb.append("<div class=\"letter2\">").append(s.authorLink(a.id)).append("</div>");
		return sb.append("</div>").toString();
	}
}
