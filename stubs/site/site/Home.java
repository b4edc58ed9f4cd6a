package site;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: the logged-in author's home
 * pages (news, favourites with their updates, favourite authors, own collections, inbox, comments
 * on own works, followed parts) and the calls that change them. A guest gets the sign-in page.
 * Favourite works are kept in site.extra "favourites": author id -> work ids.
 */
class Home {
	static void register(Site s) {
		s.get("/home", r -> r.user==null?Site.loginNeeded():s.page(r, "Главная", "<h1>Главная</h1><a href=\"/home/news\">Новости</a>"));

		// News: one block per kind of event, each a header followed by its list.
		s.get("/home/news", r -> {
			if (r.user==null) return Site.loginNeeded();
			StringBuilder upd=new StringBuilder(), fav=new StringBuilder(), com=new StringBuilder();
			for (int id : r.user.updated) {
				Site.Work w=s.works.get(id);
				if (w!=null) upd.append("<li>").append(ficLink(w)).append(" — новые части</li>");
			}
			for (Site.Work w : s.visible(r.user, w -> r.user.favAuthors.contains(w.author))) {
				fav.append("<li>").append(s.authorLink(w.author)).append(" — ").append(ficLink(w)).append("</li>");
			}
			for (Site.Comment c : comments(s, r.user)) {
				com.append("<li>").append(s.authorLink(c.author)).append(" — ").append(ficLink(s.works.get(c.work))).append("</li>");
			}
			return s.page(r, "Новости", block("Обновления в избранном", upd)+block("Новые работы избранных авторов", fav)
				+block("Новые отзывы к моим работам", com));
		});

		// Favourite works, those with new parts first and marked, twenty a page.
		s.get("/home/favourites", r -> {
			if (r.user==null) return Site.loginNeeded();
			List<Site.Work> l=new ArrayList<>();
			for (int id : favourites(s, r.user)) if (s.works.containsKey(id)&&r.user.updated.contains(id)) l.add(s.works.get(id));
			for (int id : favourites(s, r.user)) if (s.works.containsKey(id)&&!r.user.updated.contains(id)) l.add(s.works.get(id));
			return s.ficList(r, "Избранное", l, null);
		});

		s.get("/home/favourites/authors", r -> {
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Избранные авторы</h1><div class=\"author_list\">");
			for (int id : r.user.favAuthors) if (s.authors.containsKey(id)) sb.append("<div class=\"letter2\">").append(s.authorLink(id)).append("</div>");
			return s.page(r, "Избранные авторы", sb.append("</div>").toString());
		});

		// The author's own collections; other kinds of list belong to the collection pages.
		s.get("/home/collections", r -> {
			if (r.has("type")) return null;
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Мои сборники</h1>");
			for (Site.Collection c : s.collections.values()) {
				if (c.owner!=r.user.id) continue;
				sb.append("<table class=\"collection_thumb\"><tr><td class=\"title\"><a href=\"/collections/").append(c.id).append("\">")
					.append(Site.esc(c.title)).append("</a> (").append(c.works.size()).append(")</td><td><img src=\"/images/")
					.append(c.isPublic?"unlock":"lock").append(".png\"></td></tr></table>");
			}
			return s.page(r, "Мои сборники", sb.toString());
		});

		// Create, rename or remove one's own collection.
		s.post("/ajax/collection", r -> {
			String action=r.p("action");
			if (!action.matches("new|remove|update")) return null;
			if (r.user==null) return result(false, "Требуется авторизация");
			if (action.equals("new")) {
				if (r.p("title").trim().isEmpty()) return result(false, "Пустое название");
				Site.Collection c=new Site.Collection();
				c.id=s.id();
				c.owner=r.user.id;
				c.title=r.p("title").trim();
				c.isPublic=r.p("is_public").equals("1");
				s.collections.put(c.id, c);
				return result(true, null);
			}
			Site.Collection c=s.collections.get(r.i(action.equals("remove")?"id":"collection_id", -1));
			if (c==null||c.owner!=r.user.id) return result(false, "Сборник не найден");
			if (action.equals("remove")) {
				s.collections.remove(c.id);
			} else {
				if (r.p("title").trim().isEmpty()) return result(false, "Пустое название");
				c.title=r.p("title").trim();
				c.isPublic=r.p("is_public").equals("1");
			}
			return result(true, null);
		});

		// Incoming messages, newest first; looking at them marks them read. A message from the
		// site itself (sender 0) has no head row.
		s.get("/home/inbox", r -> {
			if (r.user==null) return Site.loginNeeded();
			List<Site.Message> l=new ArrayList<>();
			for (Site.Message m : s.messages.values()) if (m.to==r.user.id&&m.inInbox) l.add(m);
			l.sort((a, b) -> b.id-a.id);
			StringBuilder sb=new StringBuilder("<h1>Личные сообщения</h1>");
			for (Site.Message m : l) {
				m.read=true;
				sb.append("<table class=\"comment_table\">");
				if (m.from!=0) sb.append("<tr><td class=\"comment_head\">").append(s.authors.containsKey(m.from)?s.authorLink(m.from):"удалён")
					.append("</td><td class=\"comment_head\">").append(Site.esc(m.date)).append("</td></tr>");
				sb.append("<tr><td class=\"urlize\">").append(Site.text(m.text)).append("</td><td><span class=\"pm_replied_indication\" style=\"")
					.append(m.replied?"":"display:none").append("\">Отвечено</span> <a href=\"#\" data-pmid=\"").append(m.id).append("\">Ответить</a></td></tr></table>");
			}
			return s.page(r, "Личные сообщения", sb.toString());
		});

		s.post("/ajax/delete_pm2", r -> {
			Site.Message m=s.messages.get(r.i("pm_id", -1));
			if (r.user==null||m==null||m.to!=r.user.id||!m.inInbox) return result(false, "Сообщение не найдено");
			m.inInbox=false;
			if (!m.inOutbox) s.messages.remove(m.id);
			return result(true, null);
		});

		// Comments others left on the author's works, newest first; looking at them clears the
		// counter.
		s.get("/home/comments", r -> {
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Отзывы к моим работам</h1>");
			for (Site.Comment c : comments(s, r.user)) {
				Site.Work w=s.works.get(c.work);
				Site.Author a=s.authors.get(c.author);
				sb.append("<table class=\"comment_table\"><tr><td class=\"comment_head\">")
					.append(a==null?"<s>удалён</s>":"<a class=\"comment_author\" href=\"/authors/"+a.id+"\">"+Site.esc(a.nick)+"</a>")
					.append(" к <a href=\"/readfic/").append(w.id).append(c.part!=0?"/"+c.part:"").append("\">").append(Site.esc(w.title))
					.append("</a></td><td class=\"comment_head_date\">").append(Site.esc(c.date)).append("</td></tr><tr><td colspan=\"2\"><div class=\"comment_body\">")
					.append(Site.text(c.text)).append("</div></td></tr></table>");
				s.extra.merge("commentsSeen:"+r.user.id, c.id, (x, y) -> Math.max((Integer)x, (Integer)y));
			}
			return s.page(r, "Отзывы к моим работам", sb.toString());
		});

		// Parts whose comments the author follows.
		s.get("/home/fallows", r -> {
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Подписки</h1><table class=\"fic_links\"><tr><th>Часть</th><th></th></tr>");
			for (int pid : r.user.follows) {
				Site.Part p=part(s, pid);
				if (p==null) continue;
				sb.append("<tr><td><a href=\"/readfic/").append(p.work).append("/").append(p.id).append("#part_content\">")
					.append(Site.esc(s.works.get(p.work).title)).append(" — ").append(Site.esc(p.title)).append("</a> <span>")
					.append(Site.esc(p.date)).append("</span></td><td><a href=\"#\" data-part-id=\"").append(p.id).append("\">Отписаться</a></td></tr>");
			}
			for (Site.Comment c : s.comments.values()) {
				if (r.user.follows.contains(c.part)) s.extra.merge("followsSeen:"+r.user.id, c.id, (x, y) -> Math.max((Integer)x, (Integer)y));
			}
			return s.page(r, "Подписки", sb.append("</table>").toString());
		});

		s.post("/ajax/unfallow", r -> {
			if (r.user==null||!r.user.follows.remove(r.i("part_id", -1))) return result(false, "Подписка не найдена");
			return result(true, null);
		});
	}

	static String block(String header, StringBuilder items) {
		return "<h2 class=\"stats_header\">"+header+"</h2><ul>"+items+"</ul>";
	}

	static String ficLink(Site.Work w) {
		return "<a href=\"/readfic/"+w.id+"\">"+Site.esc(w.title)+"</a>";
	}

	static Resp result(boolean ok, String error) throws Exception {
		JSONObject o=new JSONObject().put("result", ok);
		if (error!=null) o.put("error", error);
		Resp x=Resp.json(o.toString());
		// a refused change is answered with an error status
		x.code=ok?200:400;
		return x;
	}

	static List<Integer> favourites(Site s, Site.Author a) throws Exception {
		Object all=s.extra.get("favourites");
		JSONArray l=all instanceof JSONObject?((JSONObject)all).optJSONArray(String.valueOf(a.id)):null;
		return Site.ints(l);
	}

	/** Comments by others on the author's works, newest first. */
	static List<Site.Comment> comments(Site s, Site.Author a) {
		List<Site.Comment> l=new ArrayList<>();
		for (Site.Comment c : s.comments.values()) {
			Site.Work w=s.works.get(c.work);
			if (w!=null&&w.author==a.id&&c.author!=a.id) l.add(c);
		}
		l.sort((x, y) -> y.id-x.id);
		return l;
	}

	static Site.Part part(Site s, int id) {
		for (Site.Work w : s.works.values()) for (Site.Part p : w.parts) if (p.id==id) return p;
		return null;
	}
}
