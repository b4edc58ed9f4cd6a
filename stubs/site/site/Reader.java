package site;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: the reader's pages (a work's
 * table of contents, its parts with their comments, the owner's variant; served over http too),
 * likes, complaints, public-beta notes, adding a work to a collection, and posting and editing
 * comments. Its own seed data is under "reader" in site-data.json: the works whose text takes
 * public-beta notes.
 */
class Reader {
	static void register(Site s) {
		// A work: its table of contents when it has several parts, else its only part.
		s.get("/readfic/(\\d+)", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (w==null) return Resp.status(404, "");
			return w.parts.size()==1?part(s, r, w, w.parts.get(0)):toc(s, r, w);
		});
		s.get("/readfic/(\\d+)/(\\d+)", r -> {
			Site.Work w=s.works.get(r.gi(1));
			Site.Part p=w==null?null:part(w, r.gi(2));
			return p==null?Resp.status(404, ""):part(s, r, w, p);
		});
		// A new comment, posted to the page it is shown on; an empty text or a guest gets the page
		// back with the reason and nothing is added.
		s.post("/readfic/(\\d+)(?:/(\\d+))?", r -> {
			if (!r.has("do_post_comment")) return null;
			Site.Work w=s.works.get(r.gi(1));
			Site.Part p=w==null?null:r.g(2)!=null?part(w, r.gi(2)):w.parts.size()==1?w.parts.get(0):null;
			if (p==null) return Resp.status(404, "");
			String error=r.user==null?"Войдите, чтобы оставить отзыв":r.p("comment").trim().isEmpty()?"Текст отзыва не может быть пустым":null;
			if (error!=null) return s.page(r, "Ошибка", "<h1>Ошибка</h1><p>"+error+"</p>");
			Site.Comment c=new Site.Comment();
			c.id=s.id();
			c.work=w.id;
			c.part=p.id;
			c.author=r.user.id;
			c.text=r.p("comment");
			c.date=new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale("ru")).format(new Date());
			s.comments.put(c.id, c);
			if (r.p("fallow").equals("1")) r.user.follows.add(p.id);
			return Resp.redirect(r.path);
		});
		// The author edits the text of an own comment; "1" means done, anything else is shown.
		s.post("/ajax/update_comment", r -> {
			Site.Comment c=s.comments.get(r.i("comment_id", 0));
			if (c==null) return "Отзыв не найден";
			if (r.user==null||c.author!=r.user.id) return "Можно редактировать только свои отзывы";
			if (r.p("comment_text").trim().isEmpty()) return "Текст отзыва не может быть пустым";
			c.text=r.p("comment_text");
			return "1";
		});
		s.post("/ajax/mark", r -> {
			Site.Work w=s.works.get(r.i("fanfic_id", 0));
			if (w==null||r.user==null) return Resp.json("{\"error\":1}");
			boolean done=r.p("action").equals("add")?w.likes.add(r.user.id):w.likes.remove(r.user.id);
			return Resp.json("{\"error\":"+(done?0:1)+"}");
		});
		// A complaint is taken once per work and reason: "1" when taken.
		s.post("/ajax/complain_fanfic", r -> {
			int work=r.i("fanfic_id", 0), reason=r.i("reason", 0);
			if (r.user==null||!s.works.containsKey(work)||reason<=0) return "0";
			JSONArray all=list(s, "complaints");
			for (int i=0; i<all.length(); i++) {
				JSONObject o=all.getJSONObject(i);
				if (o.getInt("work")==work&&o.getInt("reason")==reason) return "0";
			}
			all.put(new JSONObject().put("work", work).put("reason", reason).put("author", r.user.id).put("proof", r.p("proof")));
			return "1";
		});
		// A public-beta note is a typo report to the work's author (the core counts them under "typos").
		s.post("/ajax/public_beta", r -> {
			Site.Part p=null;
			for (Site.Work w : s.works.values()) if (p==null) p=part(w, r.i("part_id", 0));
			if (r.user==null||p==null||r.p("selected_text").isEmpty()) return "error";
			Object t=s.extra.get("typos");
			if (!(t instanceof JSONArray)) s.extra.put("typos", t=new JSONArray());
			((JSONArray)t).put(new JSONObject().put("work", p.work).put("part", p.id).put("author", r.user.id)
				.put("selected_text", r.p("selected_text")).put("context", r.p("context")).put("comment", r.p("comment")));
			return "ok";
		});
		// The reader adds a work to one of the viewer's collections; other actions belong elsewhere.
		s.post("/ajax/collection", r -> {
			if (!r.p("action").equals("add")) return null;
			Site.Collection c=s.collections.get(r.i("collection_id", 0));
			int work=r.i("fanfic_id", 0);
			if (c==null||r.user==null||c.owner!=r.user.id||!s.works.containsKey(work)) return Resp.json("{\"error\":1}");
			if (!c.works.contains(work)) c.works.add(work);
			return Resp.json("{\"error\":0}");
		});
	}

	static Site.Part part(Site.Work w, int id) {
		for (Site.Part p : w.parts) if (p.id==id) return p;
		return null;
	}

	/** The area's own list under "reader" in the seed, made on first use. */
	static JSONArray list(Site s, String key) throws Exception {
		Object o=s.extra.get("reader");
		if (!(o instanceof JSONObject)) s.extra.put("reader", o=new JSONObject());
		JSONObject reader=(JSONObject)o;
		if (!reader.has(key)) reader.put(key, new JSONArray());
		return reader.getJSONArray(key);
	}

	static String toc(Site s, Req r, Site.Work w) {
		StringBuilder sb=new StringBuilder(head(s, r, w, 0)).append("<div class=\"part_list\">");
		for (Site.Part p : w.parts) {
			sb.append("<a href=\"/readfic/").append(w.id).append("/").append(p.id).append("#part_content\">")
				.append(Site.esc(p.title)).append("</a> <span>").append(Site.esc(p.date)).append("</span><br>");
		}
		return s.page(r, w.title, sb.append("</div>").toString());
	}

	/** A part with its text (wrapped for public-beta notes when the work takes them) and its comments. */
	static String part(Site s, Req r, Site.Work w, Site.Part p) throws Exception {
		boolean beta=false;
		JSONArray pb=list(s, "publicBeta");
		for (int i=0; i<pb.length(); i++) beta|=pb.getInt(i)==w.id;
		StringBuilder sb=new StringBuilder(head(s, r, w, p.id));
		if (w.parts.size()>1) sb.append("<h2>").append(Site.esc(p.title)).append("</h2>");
		sb.append("<div class=\"part_text\">").append(beta?"<div class=\"public_beta\">":"").append(Site.text(p.text))
			.append(beta?"</div>":"").append("</div>");
		if (!p.comment.isEmpty()) sb.append("<div class=\"part_comment\"><b>Примечания к части:</b> ").append(Site.text(p.comment)).append("</div>");
		sb.append("<h3>Отзывы</h3>");
		for (Site.Comment c : s.comments.values()) if (c.part==p.id) sb.append(comment(s, c));
		if (r.user!=null) {
			sb.append("<form method=\"post\" action=\"").append(r.path).append("\"><input type=\"hidden\" name=\"commentfrom\" value=\"1\">")
				.append("<textarea name=\"comment\"></textarea><input type=\"checkbox\" name=\"fallow\" value=\"1\"> Следить")
				.append("<input type=\"submit\" name=\"do_post_comment\" value=\"Отправить\"></form>");
		}
		return s.page(r, w.title, sb.toString());
	}

	/** A comment, after the anchor that names its id. */
	static String comment(Site s, Site.Comment c) {
		Site.Author a=s.authors.get(c.author);
		return "<a name=\"com"+c.id+"\"></a><table class=\"comment_table\"><tr><td class=\"comment_head\">"
			+(a==null?"<s>удалён</s>":"<a class=\"comment_author\" href=\"/authors/"+a.id+"\">"+Site.esc(a.nick)+"</a>")
			+"</td><td class=\"comment_head_date\">"+Site.esc(c.date)+"</td></tr><tr><td colspan=\"2\"><div class=\"comment_body\">"
			+Site.text(c.text)+"</div></td></tr></table>";
	}

	/**
	 * The title and the header: authors, fandoms, rating, genres, size and status (it ends in a b
	 * tag, as the reader cuts it after the last one), the owner's edit link, the form with the ids,
	 * the description and notes, the readers' mark and, for a logged-in reader, the like block.
	 */
	static String head(Site s, Req r, Site.Work w, int part) {
		StringBuilder sb=new StringBuilder("<h1>").append(Site.esc(w.title)).append("</h1>");
		sb.append("<b>Автор:</b> ").append(s.authorLink(w.author)).append("<br>");
		if (!w.coauthors.isEmpty()) sb.append("<b>Соавторы:</b> ").append(links(s, w.coauthors)).append("<br>");
		if (!w.betas.isEmpty()) sb.append("<b>Бета:</b> ").append(links(s, w.betas)).append("<br>");
		sb.append("<b>Фэндом:</b> ");
		if (w.original) sb.append("<i>Ориджинал</i>");
		for (int f : w.fandoms) {
			Site.Fandom fd=s.fandoms.get(f);
			if (fd!=null) sb.append("<a href=\"/fanfiction/").append(s.groups.get(fd.group).slug).append("/").append(fd.slug).append("\">").append(Site.esc(fd.name)).append("</a> ");
		}
		sb.append("<br>");
		if (!w.characters.isEmpty()) sb.append("<b>Персонажи:</b> ").append(Site.esc(String.join(", ", w.characters))).append("<br>");
		sb.append("<b>Рейтинг:</b> ").append(Site.esc(w.rating)).append("<br><b>Жанры:</b> ");
		for (int g : w.genres) {
			Site.Genre gn=s.genres.get(g);
			if (gn!=null) sb.append("<a href=\"/ratings/").append(gn.slug).append("\">").append(Site.esc(gn.name)).append("</a> ");
		}
		sb.append("<br>");
		if (!w.warnings.isEmpty()) {
			List<String> names=new ArrayList<>();
			for (int x : w.warnings) names.add(s.warnings.getOrDefault(x, ""));
			sb.append("<b>Предупреждения:</b> ").append(Site.esc(String.join(", ", names))).append("<br>");
		}
		sb.append("<b>Размер:</b> ").append(Site.esc(w.size)).append(", <b>Статус:</b> <b>").append(Site.esc(w.status)).append("</b>");
		sb.append("<div class=\"hat_end\"></div>");
		if (r.user!=null&&r.user.id==w.author) sb.append("<a href=\"/home/myfics/").append(w.id).append(part>0?"/parts/"+part:"").append("\">Редактировать</a>");
		sb.append("<form name=\"rewards\" method=\"post\" action=\"/rewards\"><b>Награды:</b> <input type=\"hidden\" name=\"fanfic_id\" value=\"").append(w.id).append("\">");
		if (part>0) sb.append("<input type=\"hidden\" name=\"part_id\" value=\"").append(part).append("\">");
		sb.append("</form><b>Описание:</b><br><span>").append(Site.esc(w.description)).append("</span><br>");
		if (!w.notes.isEmpty()) sb.append("<b>Примечания автора:</b> ").append(Site.text(w.notes)).append("<br>");
		sb.append("<div class=\"readers_mark_rating\">+").append(w.likes.size()).append("</div>");
		if (r.user!=null) sb.append("<div class=\"mark_block\"><a class=\"like").append(w.likes.contains(r.user.id)?" liked":"").append("\">Нравится</a></div>");
		return sb.toString();
	}

	static String links(Site s, List<Integer> ids) {
		StringBuilder sb=new StringBuilder();
		for (int id : ids) sb.append(sb.length()>0?", ":"").append(s.authorLink(id));
		return sb.toString();
	}
}
