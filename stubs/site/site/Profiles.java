/*
 * Serves an author's profile pages and home-area forms as HTML, plus JSON for the favourite toggle
 * and the location search, and PNG images for the personal banner. Each handler is registered on
 * the Site at startup and reads the shared Site maps (authors, works, comments, collections) or
 * the "profiles" JSON object in Site.extra. Most per-author options live in the author's settings
 * map, where get reads the first value of a list and put with an empty value removes the key.
 * Saving preferences stores the checked boxes and also converts the genre slugs to id lists, which
 * thumb then uses to mark liked and disliked genres. Saving settings looks up the chosen city
 * first, and its region and country come from that city's entry in the location list. The banner
 * draws the author's counts as seven-segment digits, so no font is needed.
 */
package site;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: authors' profiles (header,
 * works tabs, collections, followers), the comments an author posted, gifts, the favourite-author
 * call, personal info and avatar upload, account settings with the location look-up, genre and
 * warning preferences, a work's statistics, the personal banner and the blacklist. Its own seed
 * is under "profiles" in site-data.json: gifts, beta info, statistics figures, the location
 * directory and the preference form's genre and warning lists.
 */
class Profiles {
	static final int WORKS=20, ROWS=10;

	static void register(Site s) {
		// The profile and its tabs: ?show=author (the default), coauthor, beta, collections.
		s.get("/authors/(\\d+)", r -> {
			Site.Author a=s.authors.get(r.gi(1));
			if (a==null) return Resp.status(404, "");
			String show=r.p("show");
			if (show.equals("collections")) {
				StringBuilder sb=new StringBuilder("<h1>Сборники автора "+Site.esc(a.nick)+"</h1>");
				for (Site.Collection c : collections(s, a, r.user))
					sb.append("<table class=\"collection_thumb\"><tr><td class=\"title\"><a href=\"/collections/").append(c.id).append("\">")
						.append(Site.esc(c.title)).append("</a> (").append(c.works.size()).append(")</td></tr></table>");
				return s.page(r, a.nick, sb.toString());
			}
			List<Site.Work> list=new ArrayList<>();
			for (Site.Work w : s.works.values())
				if (show.equals("coauthor")?w.coauthors.contains(a.id):show.equals("beta")?w.betas.contains(a.id):w.author==a.id) list.add(w);
			int p=r.i("p", 1);
			StringBuilder sb=new StringBuilder();
			if (show.isEmpty()) sb.append(header(s, a, r.user));
			for (Site.Work w : Site.pageOf(list, p, WORKS)) sb.append(thumb(s, w, r.user));
			sb.append(Site.paging(p, list.size()>p*WORKS));
			return s.page(r, a.nick, sb.toString());
		});
		// The comments the author left on works, newest first.
		s.get("/authors/(\\d+)/comments", r -> {
			Site.Author a=s.authors.get(r.gi(1));
			if (a==null) return Resp.status(404, "");
			List<Site.Comment> list=new ArrayList<>();
			for (Site.Comment c : s.comments.values()) if (c.author==a.id&&s.works.containsKey(c.work)) list.add(0, c);
			int p=r.i("p", 1);
			StringBuilder sb=new StringBuilder("<h1>Отзывы автора "+Site.esc(a.nick)+"</h1>");
			for (Site.Comment c : Site.pageOf(list, p, ROWS)) {
				String href="/readfic/"+c.work+(c.part>0?"/"+c.part:"")+"#com"+c.id;
				sb.append("<table class=\"comment_table\"><tr><td class=\"comment_head\">к работе <a href=\"").append(href).append("\">")
					.append(Site.esc(s.works.get(c.work).title)).append("</a></td><td class=\"comment_head_date\">").append(Site.esc(c.date))
					.append("</td></tr><tr><td colspan=\"2\"><div class=\"comment_body\">").append(Site.text(c.text)).append("</div></td></tr></table>");
			}
			sb.append(Site.paging(p, list.size()>p*ROWS));
			return s.page(r, a.nick, sb.toString());
		});
		s.get("/authors/(\\d+)/presents", r -> {
			Site.Author a=s.authors.get(r.gi(1));
			if (a==null) return Resp.status(404, "");
			List<JSONObject> list=new ArrayList<>();
			JSONArray all=own(s).getJSONArray("presents");
			for (int i=0; i<all.length(); i++) if (all.getJSONObject(i).getInt("to")==a.id) list.add(all.getJSONObject(i));
			int p=r.i("p", 1);
			StringBuilder sb=new StringBuilder("<h1>Подарки автора "+Site.esc(a.nick)+"</h1>");
			for (JSONObject g : Site.pageOf(list, p, ROWS))
				sb.append("<div class=\"present_thumb\"><div class=\"present_thumb_title\"><span class=\"present_thumb_title_text\">")
					.append(Site.esc(g.getString("title"))).append("</span> от ").append(s.authorLink(g.getInt("from")))
					.append("</div><div class=\"present_thumb_description\">").append(Site.esc(g.optString("text"))).append("</div></div>");
			sb.append(Site.paging(p, list.size()>p*ROWS));
			return s.page(r, a.nick, sb.toString());
		});
		s.post("/ajax/favourite", r -> {
			Site.Author a=s.authors.get(r.i("author_id", 0));
			if (r.user==null||a==null||a.id==r.user.id) return Resp.status(403, "{\"result\":false}");
			if (r.p("action").equals("add")) r.user.favAuthors.add(a.id);
			else r.user.favAuthors.remove(a.id);
			return Resp.json("{\"result\":true}");
		});
		s.get("/home/personal_info", r -> {
			if (r.user==null) return Site.loginNeeded();
			Site.Author a=r.user;
			return s.page(r, "Личные данные", "<h1>Личные данные</h1>"+(r.has("saved")?"<p>Изменения сохранены</p>":"")
				+"<form method=\"post\"><table class=\"form\">"
				+"<tr><td>О себе</td><td><textarea name=\"about_myself\">"+Site.esc(a.about)+"</textarea></td></tr>"
				+"<tr><td>Сайт</td><td>"+input("www", get(a, "www"))+"</td></tr>"
				+"<tr><td>E-mail</td><td>"+input("email", a.email)+" <input type=\"checkbox\" name=\"show_email\""+(get(a, "show_email").isEmpty()?"":" checked")+"> показывать</td></tr>"
				+"<tr><td>ICQ</td><td>"+input("icq", get(a, "icq"))+"</td></tr>"
				+"<tr><td>Skype</td><td>"+input("skype", get(a, "skype"))+"</td></tr>"
				+"</table><input type=\"submit\" name=\"do_save\" value=\"submit\"></form>");
		});
		s.post("/home/personal_info", r -> {
			if (r.user==null) return Resp.status(403, "");
			if (!r.has("do_save")) return null;
			r.user.about=r.p("about_myself");
			r.user.email=r.p("email");
			for (String k : new String[]{"www", "show_email", "icq", "skype"}) put(r.user, k, r.p(k));
			return Resp.redirect("/home/personal_info?saved=1");
		});
		// The upload form's file part "avatar"; the avatar is then served at /avatars/<id>.png.
		s.post("/home/avatar", r -> {
			byte[] img=r.files.get("avatar");
			if (r.user==null||img==null||img.length==0) return Resp.status(403, "");
			r.user.avatarData=img;
			r.user.avatar="";
			return Resp.redirect("/home/personal_info");
		});
		s.get("/home/settings", r -> {
			if (r.user==null) return Site.loginNeeded();
			Site.Author a=r.user;
			StringBuilder sb=new StringBuilder("<h1>Настройки</h1><form method=\"post\" enctype=\"multipart/form-data\"><table class=\"form\">");
			String[][] boxes={{"pm2email", "Присылать личные сообщения на e-mail"}, {"comm2email", "Присылать отзывы на e-mail"},
				{"allowanoncomm", "Разрешить анонимные отзывы"}, {"participate_in_ratings", "Участвовать в рейтингах"}};
			for (String[] b : boxes) sb.append("<tr><td><input type=\"checkbox\" name=\"").append(b[0]).append("\"")
				.append(get(a, b[0]).isEmpty()?"":" checked").append("> ").append(b[1]).append("</td></tr>");
			String pm=get(a, "allowpm").isEmpty()?"enabled":get(a, "allowpm");
			sb.append("<tr><td>Личные сообщения:");
			for (String v : new String[]{"enabled", "regonly", "disabled"})
				sb.append(" <input type=\"radio\" name=\"allowpm\" value=\"").append(v).append("\"").append(v.equals(pm)?" checked":"").append(">");
			String crit=get(a, "criticism").isEmpty()?"1":get(a, "criticism");
			sb.append("</td></tr><tr><td>Критика: <select name=\"criticism\">");
			for (int i=0; i<4; i++) sb.append("<option value=\"").append(i).append("\"").append(crit.equals(""+i)?" selected":"").append(">").append(i).append("</option>");
			JSONObject city=place(s, "city", a.city, null);
			sb.append("</select></td></tr><tr><td>Город: <span id=\"city_view\">").append(city==null?"":"<b>"+Site.esc(a.city)+"</b>, "+Site.esc(a.region)+", "+Site.esc(a.country))
				.append("</span><input type=\"hidden\" id=\"city_select\" name=\"city\" value=\"").append(city==null?"":city.getInt("id")).append("\"></td></tr>");
			return s.page(r, "Настройки", sb.append("</table><input type=\"submit\" name=\"do_save\" value=\"submit\"></form>").toString());
		});
		s.post("/home/settings", r -> {
			if (r.user==null) return Resp.status(403, "");
			if (!r.has("do_save")) return null;
			Site.Author a=r.user;
			for (String k : new String[]{"pm2email", "comm2email", "allowanoncomm", "participate_in_ratings"}) put(a, k, r.p(k));
			if (Arrays.asList("enabled", "regonly", "disabled").contains(r.p("allowpm"))) put(a, "allowpm", r.p("allowpm"));
			if (r.p("criticism").matches("[0-3]")) put(a, "criticism", r.p("criticism"));
			// A city brings its region and country; without one, what was picked of those is kept.
			JSONObject city=place(s, "city", null, r.p("city")), region=place(s, "region", null, city!=null?""+city.getInt("region"):r.p("region"));
			JSONObject country=place(s, "country", null, region!=null?""+region.getInt("country"):r.p("country"));
			a.city=city==null?"":city.getString("name");
			if (region!=null) a.region=region.getString("name");
			if (country!=null) a.country=country.getString("name");
			return Resp.redirect("/home/settings");
		});
		// Places whose name holds the typed text, narrowed by the country and region picked.
		s.post("/ajax/get_location", r -> {
			JSONArray out=new JSONArray(), all=own(s).getJSONArray("locations");
			String q=r.p("q").toLowerCase();
			for (int i=0; i<all.length(); i++) {
				JSONObject o=all.getJSONObject(i);
				if (!o.getString("type").equals(r.p("type"))||!o.getString("name").toLowerCase().contains(q)) continue;
				JSONObject region=o.has("region")?place(s, "region", null, ""+o.getInt("region")):o;
				if (!r.p("region_id").isEmpty()&&o.has("region")&&!r.p("region_id").equals(""+o.getInt("region"))) continue;
				if (!r.p("country_id").isEmpty()&&region.has("country")&&!r.p("country_id").equals(""+region.getInt("country"))) continue;
				out.put(new JSONObject().put("id", o.getInt("id")).put("name", o.getString("name")));
			}
			return Resp.json(out.toString());
		});
		// Four blocks in the order the form has them: liked genres, liked warnings, disliked
		// genres, disliked warnings.
		s.get("/home/preferences", r -> {
			if (r.user==null) return Site.loginNeeded();
			JSONArray genres=own(s).getJSONArray("genres"), warns=own(s).getJSONArray("warnings");
			StringBuilder sb=new StringBuilder("<h1>Предпочтения</h1><form method=\"post\">");
			String[][] blocks={{"genres_like[]", "Любимые жанры"}, {"warnings_like[]", "Любимые предупреждения"},
				{"genres_dislike[]", "Нелюбимые жанры"}, {"warnings_dislike[]", "Нежелательные предупреждения"}};
			for (String[] b : blocks) {
				JSONArray items=b[0].startsWith("genres")?genres:warns;
				List<String> on=r.user.settings.getOrDefault(b[0], new ArrayList<>());
				sb.append("<div class=\"form_element\"><b>").append(b[1]).append("</b>");
				for (int i=0; i<items.length(); i++) {
					String v=items.getJSONArray(i).get(0).toString();
					sb.append(" <label><input type=\"checkbox\" name=\"").append(b[0]).append("\" value=\"").append(v).append("\"")
						.append(on.contains(v)?" checked":"").append(">").append(Site.esc(items.getJSONArray(i).getString(1))).append("</label>");
				}
				sb.append("</div>");
			}
			return s.page(r, "Предпочтения", sb.append("<input type=\"submit\" name=\"save_changes\" value=\"submit\"></form>").toString());
		});
		s.post("/home/preferences", r -> {
			if (r.user==null) return Resp.status(403, "");
			if (!r.has("save_changes")) return null;
			for (String k : new String[]{"genres_like[]", "warnings_like[]", "genres_dislike[]", "warnings_dislike[]"})
				r.user.settings.put(k, new ArrayList<>(r.all(k)));
			// The work lists mark genres by id (see Site.ficThumb).
			r.user.settings.put("liked_genres", genreIds(s, r.all("genres_like[]")));
			r.user.settings.put("disliked_genres", genreIds(s, r.all("genres_dislike[]")));
			return Resp.redirect("/home/preferences?saved=1");
		});
		// A work's visits, for its author only: inside the site, from other sites, from searches.
		s.get("/home/myfics/(\\d+)/stats", r -> {
			Site.Work w=s.works.get(r.gi(1));
			if (r.user==null||w==null||w.author!=r.user.id&&!w.coauthors.contains(r.user.id)) return Resp.status(404, "");
			JSONObject st=own(s).getJSONObject("stats").optJSONObject(""+w.id);
			StringBuilder sb=new StringBuilder("<div class=\"stats\"><h1>").append(Site.esc(w.title)).append("</h1>");
			String[][] parts={{"inside", "Переходы внутри сайта"}, {"other", "Переходы по ссылкам на других сайтах"}, {"search", "Переходы по запросам на поисковых сайтах"}};
			for (String[] part : parts) {
				JSONArray rows=st==null?null:st.optJSONArray(part[0]);
				sb.append("<h3>").append(part[1]).append("</h3>");
				if (rows==null||rows.length()==0) {
					sb.append("<p>Нет данных</p>");
					continue;
				}
				sb.append("<table><tr><th>Откуда</th><th>Переходов</th></tr>");
				for (int i=0; i<rows.length(); i++)
					sb.append("<tr><td>").append(Site.esc(rows.getJSONArray(i).getString(0))).append("</td><td>").append(rows.getJSONArray(i).getInt(1)).append("</td></tr>");
				sb.append("</table>");
			}
			return s.page(r, w.title, sb.append("</div>").toString());
		});
		s.get("/personal_banners/(\\d+)\\.png", r -> {
			Site.Author a=s.authors.get(r.gi(1));
			return a==null?Resp.status(404, ""):Resp.bytes(banner(s, a), "image/png");
		});
		s.get("/home/blacklist", r -> {
			if (r.user==null) return Site.loginNeeded();
			StringBuilder sb=new StringBuilder("<h1>Чёрный список</h1>");
			for (int id : r.user.blacklist) sb.append("<div class=\"blacklist_item\">").append(s.authorLink(id)).append("</div>");
			return s.page(r, "Чёрный список", sb.toString());
		});
	}

	/** The profile header: the avatar first, about, contacts, beta info, followers, then the counts. */
	static String header(Site s, Site.Author a, Site.Author viewer) throws Exception {
		StringBuilder sb=new StringBuilder("<h1>").append(Site.esc(a.nick)).append("</h1><img src=\"").append(Login.avatarUrl(a)).append("\">");
		sb.append("<div class=\"mobile_content\">");
		if (viewer==null||viewer.id!=a.id) sb.append("<div class=\"favourited\" style=\"display:").append(viewer!=null&&viewer.favAuthors.contains(a.id)?"block":"none")
			.append("\">Автор у вас в избранном</div>");
		sb.append("<a class=\"favourite_author\" href=\"#\" data-author-id=\"").append(a.id).append("\">Избранное</a>");
		if (!a.about.isEmpty()) sb.append("<b>О себе:</b><br><div>").append(Site.text(a.about)).append("</div>");
		List<String> contacts=new ArrayList<>(a.contacts);
		if (!get(a, "www").isEmpty()) contacts.add(get(a, "www"));
		if (!contacts.isEmpty()) sb.append("<p>Контакты: <span class=\"urlize\">").append(Site.esc(String.join(" ", contacts))).append("</span></p>");
		String beta=own(s).getJSONObject("betaInfo").optString(""+a.id);
		if (!beta.isEmpty()) sb.append("<div id=\"beta_info\">").append(beta).append("</div>");
		List<Site.Author> fans=new ArrayList<>();
		for (Site.Author x : s.authors.values()) if (x.favAuthors.contains(a.id)) fans.add(x);
		sb.append("<b>В избранном:</b><br><div>у <b>").append(fans.size()).append("</b> авторов");
		for (Site.Author x : fans) sb.append(" ").append(s.authorLink(x.id));
		sb.append("</div><p><span>Зарегистрирован:</span> <span>").append(Site.esc(a.registered)).append("</span></p></div>");
		int works=0;
		for (Site.Work w : s.works.values()) if (w.author==a.id) works++;
		return sb.append("<div class=\"center_switcher\"><a href=\"/authors/").append(a.id).append("\">Работы (").append(works).append(")</a> <a href=\"/authors/")
			.append(a.id).append("?show=collections\">Сборники (").append(collections(s, a, viewer).size()).append(")</a></div>").toString();
	}

	/**
	 * A work in a profile list: the header has the author and fandoms, then after a line break
	 * the genres in a span, then "|", the rating and the status coloured as the site colours it.
	 */
	static String thumb(Site s, Site.Work w, Site.Author viewer) {
		StringBuilder sb=new StringBuilder("<div class=\"mobile_fanfic_thumb\"><a class=\"title\" href=\"/readfic/").append(w.id).append("\">")
			.append(Site.esc(w.title)).append("</a> <span class=\"mark_positive\">").append(w.likes.size()).append("</span>");
		if (w.premium) sb.append("<span class=\"premium_fanfic\">★</span>");
		sb.append("<div class=\"mobile_thumb_hat\">").append(s.authorLink(w.author));
		for (int f : w.fandoms) if (s.fandoms.containsKey(f)) sb.append(" ").append(Site.esc(s.fandoms.get(f).name));
		List<String> liked=viewer==null?new ArrayList<>():viewer.settings.getOrDefault("liked_genres", new ArrayList<>());
		List<String> disliked=viewer==null?new ArrayList<>():viewer.settings.getOrDefault("disliked_genres", new ArrayList<>());
		List<String> gs=new ArrayList<>();
		for (int g : w.genres) {
			Site.Genre gn=s.genres.get(g);
			if (gn!=null) gs.add("<a class=\""+(liked.contains(""+g)?"liked_genre":disliked.contains(""+g)?"disliked_genre":"genre")+"\" href=\"/genres/"+gn.slug+"\">"+Site.esc(gn.name)+"</a>");
		}
		String color=w.status.equals("в процессе")?"red":w.status.equals("заморожен")?"blue":"green";
		return sb.append("<br><span class=\"genres\">").append(String.join(", ", gs)).append("</span> | <b>").append(Site.esc(w.rating)).append("</b> <span class=\"")
			.append(color).append("\">").append(Site.esc(w.status)).append("</span> <i>").append(Site.esc(w.description)).append("</i></div></div>").toString();
	}

	static List<Site.Collection> collections(Site s, Site.Author a, Site.Author viewer) {
		List<Site.Collection> l=new ArrayList<>();
		for (Site.Collection c : s.collections.values()) if (c.owner==a.id&&(c.isPublic||viewer!=null&&viewer.id==a.id)) l.add(c);
		return l;
	}

	/**
	 * The banner: the author's figures (works, likes on them, followers) as seven-segment numbers,
	 * each after a coloured mark, drawn without fonts.
	 */
	static byte[] banner(Site s, Site.Author a) throws Exception {
		int works=0, likes=0, fans=0;
		for (Site.Work w : s.works.values()) if (w.author==a.id) {
			works++;
			likes+=w.likes.size();
		}
		for (Site.Author x : s.authors.values()) if (x.favAuthors.contains(a.id)) fans++;
		BufferedImage img=new BufferedImage(300, 40, BufferedImage.TYPE_INT_RGB);
		Graphics2D g=img.createGraphics();
		g.setColor(new Color(0x3B2A1E));
		g.fillRect(0, 0, 300, 40);
		int[] figures={works, likes, fans};
		Color[] marks={new Color(0x6FA8DC), new Color(0x93C47D), new Color(0xF6B26B)};
		for (int i=0; i<3; i++) {
			int x=10+i*98;
			g.setColor(marks[i]);
			g.fillOval(x, 12, 16, 16);
			g.setColor(Color.WHITE);
			String n=String.valueOf(figures[i]);
			for (int k=0; k<n.length(); k++) digit(g, n.charAt(k)-'0', x+24+k*16, 8);
		}
		g.dispose();
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void digit(Graphics2D g, int d, int x, int y) {
		int[] segs={0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
		int[][] r={{0, 0, 12, 3}, {9, 0, 3, 12}, {9, 12, 3, 12}, {0, 21, 12, 3}, {0, 12, 3, 12}, {0, 0, 3, 12}, {0, 11, 12, 3}};
		for (int i=0; i<7; i++) if ((segs[d]>>i&1)==1) g.fillRect(x+r[i][0], y+r[i][1], r[i][2], r[i][3]);
	}

	static JSONObject own(Site s) {
		return (JSONObject)s.extra.get("profiles");
	}

	/** A place of the directory by name or by id (a string, "" for none), or null. */
	static JSONObject place(Site s, String type, String name, String id) throws Exception {
		JSONArray all=own(s).getJSONArray("locations");
		for (int i=0; i<all.length(); i++) {
			JSONObject o=all.getJSONObject(i);
			if (o.getString("type").equals(type)&&(name!=null?o.getString("name").equals(name):(""+o.getInt("id")).equals(id))) return o;
		}
		return null;
	}

	static List<String> genreIds(Site s, List<String> slugs) {
		List<String> l=new ArrayList<>();
		for (Site.Genre g : s.genres.values()) if (slugs.contains(g.slug)) l.add(""+g.id);
		return l;
	}

	static String get(Site.Author a, String k) {
		List<String> v=a.settings.get(k);
		return v==null||v.isEmpty()?"":v.get(0);
	}

	static void put(Site.Author a, String k, String v) {
		if (v.isEmpty()) a.settings.remove(k);
		else a.settings.put(k, new ArrayList<>(List.of(v)));
	}

	static String input(String name, String value) {
		return "<input type=\"text\" name=\""+name+"\" value=\""+Site.esc(value)+"\">";
	}
}
