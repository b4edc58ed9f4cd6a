package site;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: collections. The list of
 * collections the author follows, one collection's page (its works, five a page, sorted as asked;
 * the owner sees a delete link per work), and the ajax calls that follow, unfollow, delete a work
 * from a collection and move a work to another one.
 */
class CollectionPages {
	static final int PAGE=5;

	static void register(Site s) {
		// The collections of others that the author follows.
		s.get("/home/collections", r -> {
			if (!r.p("type").equals("other")) return null;
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Сборники, на которые я подписан</h1>");
			for (Site.Collection c : followed(s, r.user)) sb.append(thumb(s, c));
			return s.page(r, "Сборники", sb.toString());
		});
		// The works in the collections the author follows, those with new parts first.
		s.get("/home/collections", r -> {
			if (!r.p("type").equals("update")) return null;
			if (r.user==null) return Site.loginNeeded();
			List<Site.Work> list=new ArrayList<>();
			for (Site.Collection c : followed(s, r.user)) {
				for (int id : c.works) if (s.works.containsKey(id)&&!list.contains(s.works.get(id))) list.add(s.works.get(id));
			}
			list.sort(Comparator.comparing((Site.Work w) -> !r.user.updated.contains(w.id)));
			return s.ficList(r, "Обновления в сборниках", list, null);
		});
		s.get("/collections/(\\d+)", r -> {
			Site.Collection c=s.collections.get(r.gi(1));
			if (c==null) return Resp.status(404, "<html><head><title>Не найдено</title></head><body>Сборник не найден</body></html>");
			boolean own=r.user!=null&&r.user.id==c.owner;
			if (!c.isPublic&&!own) return Resp.status(403, "<html><head><title>Доступ запрещён</title></head><body>Это закрытый сборник</body></html>");
			List<Site.Work> list=new ArrayList<>();
			for (int id : c.works) {
				Site.Work w=s.works.get(id);
				if (w!=null&&(r.user==null||!r.user.blacklist.contains(w.author))) list.add(w);
			}
			String sort=r.p("sort");
			if (sort.equals("title")) list.sort(Comparator.comparing((Site.Work w) -> w.title, String.CASE_INSENSITIVE_ORDER));
			else if (sort.equals("author")) list.sort(Comparator.comparing((Site.Work w) -> s.authors.containsKey(w.author)?s.authors.get(w.author).nick:"", String.CASE_INSENSITIVE_ORDER));
			else java.util.Collections.reverse(list); // by date added, the newest first
			boolean follows=r.user!=null&&c.followers.contains(r.user.id);
			int p=r.i("p", 1);
			StringBuilder sb=new StringBuilder("<h1>").append(Site.esc(c.title)).append("</h1>");
			sb.append("<div class=\"collection_info\" collection-id=\"").append(c.id).append("\">Автор: ").append(s.authorLink(c.owner))
				.append(", работ: ").append(list.size()).append(c.isPublic?"":", закрытый").append("</div>");
			sb.append("<div class=\"follow_collection\"").append(follows||own||r.user==null?" style=\"display:none\"":"").append("><a href=\"#\">Подписаться</a></div>");
			sb.append("<div class=\"unfollow_collection\"").append(follows?"":" style=\"display:none\"").append("><a href=\"#\">Отписаться</a></div>");
			for (Site.Work w : Site.pageOf(list, p, PAGE)) {
				sb.append(s.ficThumb(w, r.user, own?"<a class=\"delete\" href=\"#\" data-fic-id=\""+w.id+"\">Убрать из сборника</a>":null));
			}
			sb.append(Site.paging(p, list.size()>p*PAGE));
			return s.page(r, c.title, sb.toString());
		});
		s.post("/ajax/collection", r -> {
			String action=r.p("action");
			if (!action.matches("follow|unfollow|delete|move")) return null;
			if (r.user==null) return fail("Требуется авторизация");
			if (action.equals("move")) {
				Site.Collection from=s.collections.get(r.i("old_collection_id", 0)), to=s.collections.get(r.i("new_collection_id", 0));
				if (from==null||to==null||from.owner!=r.user.id||to.owner!=r.user.id) return fail("Нет такого сборника");
				Integer fic=r.i("fic_id", 0);
				if (!from.works.remove(fic)) return fail("В сборнике нет этой работы");
				if (!to.works.contains(fic)) to.works.add(fic);
				return ok();
			}
			Site.Collection c=s.collections.get(r.i("collection_id", 0));
			if (c==null) return fail("Нет такого сборника");
			if (action.equals("delete")) {
				if (c.owner!=r.user.id) return fail("Это не ваш сборник");
				return c.works.remove((Integer)r.i("fanfic_id", 0))?ok():fail("В сборнике нет этой работы");
			}
			if (!c.isPublic&&c.owner!=r.user.id) return fail("Это закрытый сборник");
			if (action.equals("follow")) c.followers.add(r.user.id);
			else c.followers.remove(r.user.id);
			return ok();
		});
	}

	/** The collections the author follows and may see. */
	static List<Site.Collection> followed(Site s, Site.Author a) {
		List<Site.Collection> l=new ArrayList<>();
		for (Site.Collection c : s.collections.values()) if (c.followers.contains(a.id)&&(c.isPublic||c.owner==a.id)) l.add(c);
		return l;
	}

	/** One collection in a list: its title and count, a lock icon, and its owner. */
	static String thumb(Site s, Site.Collection c) {
		return "<table class=\"collection_thumb\"><tr><td class=\"title\"><a href=\"/collections/"+c.id+"\">"+Site.esc(c.title)+"</a> ("+c.works.size()+")"
			+" <img src=\"/images/s/"+(c.isPublic?"unlock":"lock")+".png\"></td></tr>"
			+"<tr><td class=\"descr\">Автор: "+s.authorLink(c.owner)+"</td></tr></table>";
	}

	static Resp ok() {
		return Resp.json("{\"result\":true}");
	}

	static Resp fail(String why) throws Exception {
		return Resp.json(new JSONObject().put("result", false).put("error", why).toString());
	}
}
