package site;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: writing one's own works.
 * The lists of my works (own, coauthored, beta), a new work, parts (add, edit, beta edit,
 * delete), the collections holding a work, the invitations to be a coauthor or beta
 * (requests to share), and the typo reports readers send about one's works.
 *
 * Its own seed key "authoring" holds "views" (work id to views), "drafts" (ids of unpublished
 * parts), "shareRequests" ({id, work, to, role: beta|coauthor}) and "typosOff" (part ids whose
 * reports the author turned off). The core's key "typos" holds the reports, each as
 * {id, work, part, author, context, comment}, as the reader's public beta call sends them: the
 * context is text with the error in span class="selection_1" (the id is given when first shown).
 */
class Authoring {
	static final String[] STATUS={"in_progress", "в процессе", "finished", "закончен", "frozen", "заморожен"};

	static void register(Site s) {
		s.get("/home/myfics", r -> r.user==null?guest(s, r):works(s, r, "Мои работы", w -> w.author==r.user.id, true));
		s.get("/home/roled_fics", r -> {
			if (r.user==null) return guest(s, r);
			boolean beta=r.p("role").equals("beta");
			return works(s, r, beta?"Бета-работы":"Соавторство", w -> (beta?w.betas:w.coauthors).contains(r.user.id), false);
		});
		s.post("/home/myfics/(\\d+)/delete", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (w==null||r.user==null||w.author!=r.user.id) return deny(s, r);
			s.works.remove(w.id);
			for (Site.Collection c : s.collections.values()) c.works.remove((Integer)w.id);
			drop(typos(s), o -> o.optInt("work")==w.id);
			drop(own(s).getJSONArray("shareRequests"), o -> o.optInt("work")==w.id);
			return Resp.redirect("/home/myfics");
		});
		s.post("/home/myfics/(\\d+)/parts/(\\d+)/delete", r -> {
			Site.Work w=s.works.get(r.gi(1));
			Site.Part p=part(w, r.gi(2));
			if (p==null||r.user==null||w.author!=r.user.id) return deny(s, r);
			w.parts.remove(p);
			drop(typos(s), o -> o.optInt("part")==p.id);
			return Resp.redirect("/home/myfics");
		});
		// The collections holding a work: public ones and the viewer's own.
		s.get("/collections/(\\d+)/list", r -> {
			StringBuilder sb=new StringBuilder("<h1>Сборники с работой</h1>");
			for (Site.Collection c : s.collections.values()) {
				if (!c.works.contains(r.gi(1))||!(c.isPublic||r.user!=null&&c.owner==r.user.id)) continue;
				sb.append("<table class=\"collection_thumb\"><tr><td class=\"title\"><a href=\"/collections/").append(c.id).append("\">")
					.append(Site.esc(c.title)).append(" (").append(c.works.size()).append(")</a></td></tr></table>");
			}
			return s.page(r, "Сборники", sb.toString());
		});
		newWork(s);
		parts(s);
		shareRequests(s);
		typoReports(s);
	}

	/**
	 * A guest gets the login prompt (200, as the site answers). The JVM's HttpURLConnection drops
	 * the cookie when it follows the redirect after a post, so the pages that carry the success
	 * marker are fetched as a guest.
	 */
	static Object guest(Site s, Req r) {
		return s.page(r, "Требуется авторизация", "<h1>Требуется авторизация</h1>");
	}

	/** The answer to someone who may not edit the work. */
	static Object deny(Site s, Req r) {
		return r.user==null?guest(s, r):Resp.status(403, "Нет доступа");
	}

	static JSONObject own(Site s) {
		return (JSONObject)s.extra.get("authoring");
	}

	static JSONArray typos(Site s) {
		if (!(s.extra.get("typos") instanceof JSONArray)) s.extra.put("typos", new JSONArray());
		return (JSONArray)s.extra.get("typos");
	}

	interface Test {
		boolean test(JSONObject o) throws Exception;
	}

	static void drop(JSONArray a, Test p) throws Exception {
		for (int i=a.length()-1; i>=0; i--) if (p.test(a.getJSONObject(i))) a.remove(i);
	}

	static boolean has(JSONArray a, int v) throws Exception {
		for (int i=0; i<a.length(); i++) if (a.getInt(i)==v) return true;
		return false;
	}

	static Site.Part part(Site.Work w, int id) {
		if (w!=null) for (Site.Part p : w.parts) if (p.id==id) return p;
		return null;
	}

	static boolean canEdit(Site.Work w, Site.Author a) {
		return w!=null&&a!=null&&(w.author==a.id||w.coauthors.contains(a.id));
	}

	/**
	 * A list of works, one table row each: the title link, the likes in sup, the views,
	 * collections and comments each after its label, and the parts in small, each followed by an
	 * element (the draft mark); own parts link to their edit page with a delete link, those of
	 * others to the beta edit page.
	 */
	static String works(Site s, Req r, String title, Predicate<Site.Work> filter, boolean own) throws Exception {
		StringBuilder sb=new StringBuilder("<h1>").append(title).append("</h1><table>");
		JSONArray drafts=own(s).getJSONArray("drafts");
		for (Site.Work w : s.works.values()) {
			if (!filter.test(w)) continue;
			int colls=0, comms=0;
			for (Site.Collection c : s.collections.values()) if (c.works.contains(w.id)) colls++;
			for (Site.Comment c : s.comments.values()) if (c.work==w.id) comms++;
			sb.append("<tr><td><a href=\"/readfic/").append(w.id).append("\">").append(Site.esc(w.title)).append("</a> <sup>+")
				.append(w.likes.size()).append("</sup> <span>Статистика</span> <span>").append(own(s).getJSONObject("views").optInt(String.valueOf(w.id)))
				.append("</span> <span>Сборники</span> <span>").append(colls).append("</span> <span>Отзывы</span> <span>").append(comms).append("</span><small>");
			for (Site.Part p : w.parts) {
				String href=own?"/home/myfics/"+w.id+"/parts/"+p.id:"/home/myfics/"+p.id+"/beta_edit";
				sb.append("<a href=\"").append(href).append("\">").append(Site.esc(p.title)).append("</a> <span>").append(has(drafts, p.id)?"черновик":"").append("</span> ");
				if (own) sb.append("<a href=\"").append(href).append("/delete\">удалить</a> ");
			}
			sb.append("</small></td></tr>");
		}
		return s.page(r, title, sb.append("</table>").toString());
	}

	static void newWork(Site s) {
		// Creates the work and invites the chosen coauthors and betas (they accept on their
		// requests-to-share page), then sends the author on to its first part.
		s.post("/home/addfic", r -> {
			if (r.user==null) return guest(s, r);
			if (!r.has("do_add_fic")) return null;
			boolean original=r.p("fandom_group_id[]").equals("7");
			Site.Fandom f=s.fandoms.get(r.i("fandom_id[]", 0));
			String error=r.p("title").trim().isEmpty()?"Не указано название":r.p("description").trim().isEmpty()?"Не указано описание"
				:r.all("genres[]").isEmpty()?"Не указан жанр":!original&&f==null?"Не указан фэндом":!r.p("agree").equals("1")?"Нужно согласие с правилами":null;
			if (error!=null) return s.page(r, "Новая работа", "<h1>Новая работа</h1><div class=\"error\">"+error+"</div>");
			Site.Work w=new Site.Work();
			w.id=s.id();
			w.author=r.user.id;
			w.title=r.p("title").trim();
			w.translation=r.p("fic_type").equals("translation");
			w.original=original;
			if (!original) w.fandoms.add(f.id);
			for (String c : r.p("char_ids").split(",")) {
				if (!c.matches("\\d+")||f==null) continue;
				int n=Integer.parseInt(c)-f.id*100;
				if (n>0&&n<=f.characters.size()) w.characters.add(f.characters.get(n-1));
			}
			w.size=pick(r.p("size_crazy"), "drabble", "Драббл", "mini", "Мини", "midi", "Миди", "maxi", "Макси");
			w.rating=pick(r.p("rating_crazy"), "g", "G", "pg13", "PG-13", "r", "R", "nc17", "NC-17", "nc21", "NC-21");
			for (String g : r.all("genres[]")) for (Site.Genre x : s.genres.values()) if (x.slug.equals(g)) w.genres.add(x.id);
			for (String x : r.all("warnings[]")) if (x.matches("\\d+")&&s.warnings.containsKey(Integer.parseInt(x))) w.warnings.add(Integer.parseInt(x));
			w.description=r.p("description");
			w.notes=r.p("author_comment");
			w.date=new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date());
			s.works.put(w.id, w);
			invite(s, w, r.all("coauthor_ids_all[]"), "coauthor");
			invite(s, w, r.all("beta_ids_all[]"), "beta");
			return Resp.redirect("/home/myfics/"+w.id+"/addpart");
		});
		// The work's own page, where saving a part leads.
		s.get("/home/myfics/(\\d+)", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (!canEdit(w, r.user)) return deny(s, r);
			return s.page(r, w.title, "<h1>"+Site.esc(w.title)+"</h1><form method=\"post\"><input name=\"title\" value=\""+Site.esc(w.title)+"\"></form>");
		});
		// The comments on all parts of a work, for its authors.
		s.get("/home/myfics/(\\d+)/comments", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (!canEdit(w, r.user)) return deny(s, r);
			StringBuilder sb=new StringBuilder("<h1>Отзывы к работе «").append(Site.esc(w.title)).append("»</h1>");
			for (Site.Comment c : s.comments.values()) if (c.work==w.id) sb.append(Reader.comment(s, c));
			return s.page(r, w.title, sb.toString());
		});
	}

	static String pick(String v, String... pairs) {
		for (int i=0; i<pairs.length; i+=2) if (pairs[i].equals(v)) return pairs[i+1];
		return "";
	}

	static void invite(Site s, Site.Work w, List<String> ids, String role) throws Exception {
		JSONArray a=own(s).getJSONArray("shareRequests");
		for (String id : ids) {
			if (!id.matches("\\d+")||!s.authors.containsKey(Integer.parseInt(id))||Integer.parseInt(id)==w.author) continue;
			a.put(new JSONObject().put("id", s.id()).put("work", w.id).put("to", Integer.parseInt(id)).put("role", role));
		}
	}

	static void parts(Site s) {
		// Add a part: the work's title, and where to insert it (0 = at the start, k = after part k).
		s.get("/home/myfics/(\\d+)/addpart", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (!canEdit(w, r.user)) return deny(s, r);
			StringBuilder sb=new StringBuilder("<h1>Добавление части</h1><form method=\"post\"><div class=\"form_input\">").append(Site.esc(w.title))
				.append("</div><input name=\"title\"><select name=\"insert_after\"><option value=\"0\">В начало</option>");
			for (Site.Part p : w.parts) sb.append("<option value=\"").append(p.id).append("\">После «").append(Site.esc(p.title)).append("»</option>");
			return s.page(r, "Добавление части", sb.append("</select><textarea name=\"content\"></textarea><button type=\"submit\" name=\"do_add_part\" value=\"submit\">Добавить</button></form>").toString());
		});
		s.post("/home/myfics/(\\d+)/addpart", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (!canEdit(w, r.user)) return deny(s, r);
			if (r.p("title").trim().isEmpty()||r.p("content").trim().isEmpty()) return s.page(r, "Добавление части", "<div class=\"error\">Нужны название и текст части</div>");
			Site.Part p=new Site.Part();
			p.id=s.id();
			p.work=w.id;
			p.title=r.p("title").trim();
			p.text=r.p("content");
			p.comment=r.p("comment");
			p.date=new SimpleDateFormat("d MMMM yyyy", new Locale("ru")).format(new Date());
			w.parts.add(Math.min(r.i("insert_after", w.parts.size()), w.parts.size()), p);
			saveStatus(s, w, p, r);
			return Resp.redirect("/home/myfics/"+w.id+"?saved_part=1");
		});
		s.get("/home/myfics/(\\d+)/parts/(\\d+)", r -> {
			Site.Work w=s.works.get(r.gi(1));
			Site.Part p=part(w, r.gi(2));
			if (p==null||!canEdit(w, r.user)) return deny(s, r);
			StringBuilder sb=new StringBuilder("<h1>Редактирование части</h1><form method=\"post\"><input name=\"title\" value=\"").append(Site.esc(p.title))
				.append("\"><textarea name=\"content\">").append(Site.esc(p.text)).append("</textarea><textarea name=\"comment\">").append(Site.esc(p.comment))
				.append("</textarea><input type=\"checkbox\" name=\"not_published\" value=\"1\"").append(has(own(s).getJSONArray("drafts"), p.id)?" checked":"").append(">");
			for (int i=0; i<STATUS.length; i+=2) sb.append("<input type=\"radio\" name=\"status\" value=\"").append(STATUS[i]).append("\"").append(w.status.equals(STATUS[i+1])?" checked":"").append(">").append(STATUS[i+1]);
			return s.page(r, "Редактирование части", sb.append("<textarea name=\"description\"></textarea><button type=\"submit\" name=\"do_save_part\" value=\"submit\">Сохранить</button></form>").toString());
		});
		s.post("/home/myfics/(\\d+)/parts/(\\d+)", r -> {
			Site.Work w=s.works.get(r.gi(1));
			Site.Part p=part(w, r.gi(2));
			if (p==null||!canEdit(w, r.user)) return deny(s, r);
			if (r.p("title").trim().isEmpty()||r.p("content").trim().isEmpty()) return s.page(r, "Редактирование части", "<div class=\"error\">Нужны название и текст части</div>");
			p.title=r.p("title").trim();
			p.text=r.p("content");
			p.comment=r.p("comment");
			saveStatus(s, w, p, r);
			return Resp.redirect("/home/myfics/"+w.id+"/parts/"+p.id+"?saved=1");
		});
		// A beta or coauthor edits a part's text by its id.
		s.get("/home/myfics/(\\d+)/beta_edit", r -> {
			Site.Part p=betaPart(s, r);
			if (p==null) return deny(s, r);
			return s.page(r, "Бета-редактирование", "<h1>"+Site.esc(s.works.get(p.work).title+" — "+p.title)+"</h1><form method=\"post\"><textarea name=\"content\">"+Site.esc(p.text)
				+"</textarea><textarea name=\"comment\">"+Site.esc(p.comment)+"</textarea><textarea name=\"description\"></textarea><button type=\"submit\" name=\"do_save_part\" value=\"submit\">Сохранить</button></form>");
		});
		s.post("/home/myfics/(\\d+)/beta_edit", r -> {
			Site.Part p=betaPart(s, r);
			if (p==null) return deny(s, r);
			if (r.p("content").trim().isEmpty()) return s.page(r, "Бета-редактирование", "<div class=\"error\">Текст части пуст</div>");
			p.text=r.p("content");
			p.comment=r.p("comment");
			return Resp.redirect("/home/myfics/"+p.id+"/beta_edit?saved=1");
		});
	}

	static void saveStatus(Site s, Site.Work w, Site.Part p, Req r) throws Exception {
		JSONArray drafts=own(s).getJSONArray("drafts");
		for (int i=drafts.length()-1; i>=0; i--) if (drafts.getInt(i)==p.id) drafts.remove(i);
		if (r.p("not_published").equals("1")) drafts.put(p.id);
		String st=pick(r.p("status"), STATUS);
		if (!st.isEmpty()) w.status=st;
	}

	static Site.Part betaPart(Site s, Req r) {
		for (Site.Work w : s.works.values()) {
			Site.Part p=part(w, r.gi(1));
			if (p!=null&&r.user!=null&&(canEdit(w, r.user)||w.betas.contains(r.user.id))) return p;
		}
		return null;
	}

	static void shareRequests(Site s) {
		// Invitations to the logged-in author: the work, its parts, who invites and as what.
		s.get("/home/requests_to_share", r -> {
			if (r.user==null) return guest(s, r);
			StringBuilder sb=new StringBuilder("<h1>Запросы на соавторство и бету</h1>");
			JSONArray a=own(s).getJSONArray("shareRequests");
			for (int i=0; i<a.length(); i++) {
				JSONObject o=a.getJSONObject(i);
				Site.Work w=s.works.get(o.getInt("work"));
				if (o.getInt("to")!=r.user.id||w==null) continue;
				sb.append("<div class=\"request_to_share_fic\"><a class=\"title\" href=\"/readfic/").append(w.id).append("\">").append(Site.esc(w.title))
					.append("</a><div class=\"request_to_share_fic_parts\">Частей: ").append(w.parts.size()).append("</div><div class=\"request_to_share_description\">")
					.append(Site.esc(s.authors.get(w.author).nick)).append(" приглашает вас ").append(o.getString("role").equals("beta")?"бетой":"соавтором")
					.append("</div><span data-fanfic-id=\"").append(w.id).append("\"></span></div>");
			}
			return s.page(r, "Запросы", sb.toString());
		});
		// Accept (confirm=1) records the role on the work; decline (-1) only drops the invitation.
		s.post("/ajax/choose_role", r -> {
			JSONArray a=own(s).getJSONArray("shareRequests");
			for (int i=0; r.user!=null&&i<a.length(); i++) {
				JSONObject o=a.getJSONObject(i);
				Site.Work w=s.works.get(o.getInt("work"));
				if (o.getInt("to")!=r.user.id||w==null||w.id!=r.i("fanfic_id", -1)) continue;
				a.remove(i);
				if (r.p("confirm").equals("1")) (o.getString("role").equals("beta")?w.betas:w.coauthors).add(r.user.id);
				return Resp.json("{\"error\":0}");
			}
			return Resp.json("{\"error\":1}");
		});
	}

	static void typoReports(Site s) {
		// The first report about the author's works: the part, the context with the error marked,
		// the reader's comment and name, the part's text to correct, and the report's ids.
		s.get("/home/typos", r -> {
			if (r.user==null) return guest(s, r);
			StringBuilder sb=new StringBuilder("<h1>Сообщения об ошибках</h1><form method=\"post\">");
			JSONObject o=firstTypo(s, r.user);
			if (o!=null) {
				Site.Work w=s.works.get(o.getInt("work"));
				Site.Part p=part(w, o.getInt("part"));
				String c=o.getString("context"), open="<span class=\"selection_1\">";
				int i=c.indexOf(open), j=c.indexOf("</span>", i+1);
				String marked=i<0||j<0?Site.esc(c):Site.esc(c.substring(0, i))+"<span class=\"grammar_error\">"+Site.esc(c.substring(i+open.length(), j))+"</span>"+Site.esc(c.substring(j+7));
				sb.append("<div class=\"form_input\"><a href=\"/readfic/").append(w.id).append("/").append(p.id).append("\">").append(Site.esc(w.title+" — "+p.title))
					.append("</a></div><div class=\"form_input\">").append(marked).append(" <button type=\"button\" class=\"show_typo\">Показать в тексте</button></div>")
					.append("<div class=\"form_input\">— ").append(Site.esc(o.optString("comment"))).append(" ").append(s.authorLink(o.getInt("author")))
					.append("</div><div class=\"form_input\"><textarea name=\"content\">").append(Site.esc(p.text)).append("</textarea></div>")
					.append("<input type=\"hidden\" name=\"part_id\" value=\"").append(p.id).append("\"><input type=\"hidden\" name=\"typo_id\" value=\"").append(o.getInt("id")).append("\">");
			}
			return s.page(r, "Сообщения об ошибках", sb.append("</form>").toString());
		});
		// Save puts the corrected text in the part; ignore drops the report, ignore all every
		// report on that part; turn_off records the part in "typosOff", for a public beta call to
		// honour. A report that is no longer there (dealt with elsewhere) is not found.
		s.post("/home/typos", r -> {
			if (r.user==null) return guest(s, r);
			JSONArray a=typos(s);
			for (int i=0; i<a.length(); i++) {
				JSONObject o=a.getJSONObject(i);
				Site.Work w=s.works.get(o.getInt("work"));
				if (o.optInt("id", -1)!=r.i("typo_id", -1)||w==null||w.author!=r.user.id) continue;
				Site.Part p=part(w, o.getInt("part"));
				if (r.has("do_save")&&p!=null&&!r.p("content").trim().isEmpty()) p.text=r.p("content");
				if (r.has("do_ignore_all")) drop(a, x -> x.optInt("part")==o.getInt("part"));
				else a.remove(i);
				if (r.p("turn_off").equals("1")) own(s).getJSONArray("typosOff").put(o.getInt("part"));
				return Resp.redirect("/home/typos");
			}
			return Resp.status(404, "");
		});
	}

	static JSONObject firstTypo(Site s, Site.Author a) throws Exception {
		JSONArray t=typos(s);
		for (int i=0; i<t.length(); i++) {
			JSONObject o=t.getJSONObject(i);
			Site.Work w=s.works.get(o.optInt("work"));
			if (w==null||w.author!=a.id||part(w, o.optInt("part"))==null) continue;
			// a report the reader's public beta call just added has no id yet
			if (!o.has("id")) o.put("id", s.id());
			return o;
		}
		return null;
	}
}
