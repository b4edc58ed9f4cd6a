package site;

import java.awt.Color;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: the pages of one area.
 * Moderation (the mode switch, the queue of works to check, the moderator's statistics), the
 * site's news and the grammar test. The area keeps its state in site.extra under "moderation",
 * "sitenews" and "grammar_test", seeded from stubs/site-data.json. The works waiting for a check
 * are the area's own (moderation.works), kept apart from the site's published works.
 */
class Moderation {
	static void register(Site s) {
		// The moderator's page: the two modes, the active one in bold and the other a link that
		// switches to it. Authors who are not moderators get no switcher.
		s.get("/moderation", r -> {
			if (r.user==null||!r.user.moderator) return s.page(r, "Модерация", "<h1>Модерация</h1><p>Проверять работы могут только модераторы.</p>");
			JSONArray quality=state(s).getJSONArray("quality");
			String type=r.p("moderation_type");
			if (type.equals("rules")) remove(quality, r.user.id);
			if (type.equals("rules_and_quality")&&!contains(quality, r.user.id)) quality.put(r.user.id);
			boolean q=contains(quality, r.user.id);
			return s.page(r, "Модерация", "<h1>Модерация</h1><div class=\"center_switcher\">Режим: "
				+mode(q, "rules_and_quality", "правила и качество")+" | "+mode(!q, "rules", "только правила")+"</div>"
				+"<p><a href=\"/moderation/stats\">Статистика</a></p>");
		});
		// One call both takes the decision on the work named and gives the next work to check:
		// breaks_rule=0 approves (qualitative marks quality), another code is a rule break, and
		// either takes the work off the queue; skip sets it aside for this moderator until he asks
		// for more (i_want_more), and when nothing is left the answer is no_more_fics.
		s.post("/ajax/user_moderation/check_fanfic", r -> {
			if (r.user==null||!r.user.moderator) return Resp.status(403, "{\"error\":\"forbidden\"}");
			JSONObject m=state(s);
			JSONArray queue=m.getJSONArray("queue");
			String me=String.valueOf(r.user.id);
			if (!m.getJSONObject("skipped").has(me)||r.p("i_want_more").equals("true")) m.getJSONObject("skipped").put(me, new JSONArray());
			JSONArray skipped=m.getJSONObject("skipped").getJSONArray(me);
			int id=r.i("fanfic_id", 0);
			if (contains(queue, id)) {
				if (r.p("skip").equals("true")) {
					if (!contains(skipped, id)) skipped.put(id);
				} else if (r.has("breaks_rule")) {
					JSONObject d=new JSONObject().put("moderator", r.user.id).put("work", id).put("breaks_rule", r.i("breaks_rule", 0));
					if (r.has("qualitative")) d.put("qualitative", r.i("qualitative", 0));
					m.getJSONArray("decisions").put(d);
					remove(queue, id);
				}
			}
			JSONObject next=null;
			for (int i=0; i<queue.length()&&next==null; i++) {
				JSONObject w=work(m, queue.getInt(i));
				if (w!=null&&w.getInt("author")!=r.user.id&&!contains(skipped, w.getInt("id"))) next=w;
			}
			if (next==null) return json(new JSONObject().put("no_more_fics", true));
			return json(new JSONObject().put("checked", mine(m, r.user.id).size()).put("total", queue.length()).put("fanfic", fanfic(s, next, m)));
		});
		// Three paragraphs: works checked, how they were decided, what is set aside and left.
		s.get("/moderation/stats", r -> {
			if (r.user==null) return Site.loginNeeded();
			if (!r.user.moderator) return Resp.status(403, "");
			JSONObject m=state(s);
			int good=0, quality=0, bad=0;
			java.util.List<JSONObject> mine=mine(m, r.user.id);
			for (JSONObject d : mine) {
				if (d.getInt("breaks_rule")==0) good++;
				else bad++;
				if (d.optInt("qualitative")==1) quality++;
			}
			JSONArray skipped=m.getJSONObject("skipped").optJSONArray(String.valueOf(r.user.id));
			return s.page(r, "Статистика модерации", "<h1>Статистика модерации</h1><p>Проверено работ: <b>"+mine.size()+"</b></p>"
				+"<p>Одобрено: "+good+" (качественных: "+quality+"), нарушений: "+bad+"</p>"
				+"<p>Пропущено: "+(skipped==null?0:skipped.length())+", в очереди: "+m.getJSONArray("queue").length()+"</p>");
		});

		// The news, newest first, each with its title and its text (HTML with links and images).
		s.get("/sitenews", r -> {
			JSONArray a=(JSONArray)s.extra.get("sitenews");
			StringBuilder sb=new StringBuilder("<h1>Новости сайта</h1>");
			for (int i=0; i<a.length(); i++) {
				JSONObject n=a.getJSONObject(i);
				sb.append("<div class=\"news_view\"><div class=\"news_title\">").append(Site.esc(n.getString("title")))
					.append("</div><div class=\"news_text\">").append(n.getString("text")).append("</div></div>");
			}
			return s.page(r, "Новости сайта", sb.toString());
		});
		s.get("/sitenews/(\\d+)\\.png", r -> Resp.bytes(Login.square(new Color(0x2E7D32+r.gi(1)*0x203040)), "image/png"));

		// The test: its questions as a form for an author who has not taken it, the result once
		// he has. The answers are graded against the seed's and the result is kept.
		s.get("/grammar_test", r -> {
			JSONObject t=(JSONObject)s.extra.get("grammar_test");
			String h="<h1>Тест на грамотность</h1>";
			if (r.user==null) return s.page(r, "Тест на грамотность", h+"<p>Тест доступен после входа на сайт.</p>");
			JSONObject res=t.getJSONObject("results").optJSONObject(String.valueOf(r.user.id));
			if (res!=null) return s.page(r, "Тест на грамотность", h+"<div class=\"test_result\">Верно <b>"+res.getInt("right")+"</b> из "
				+res.getInt("total")+". "+(res.getInt("right")>=t.getInt("pass")?"Тест пройден.":"Тест не пройден.")+"</div>");
			StringBuilder sb=new StringBuilder(h).append("<form method=\"post\" action=\"/grammar_test\">");
			JSONArray qs=t.getJSONArray("questions");
			for (int i=0; i<qs.length(); i++) {
				JSONObject q=qs.getJSONObject(i);
				sb.append("<div class=\"question\"><p class=\"question_text\">").append(Site.esc(q.getString("text"))).append("</p>");
				JSONArray o=q.getJSONArray("options");
				for (int j=0; j<o.length(); j++) {
					sb.append("<label><input type=\"radio\" name=\"q").append(i+1).append("\" value=\"").append(j+1).append("\">")
						.append(Site.esc(o.getString(j))).append("</label><br>");
				}
				sb.append("</div>");
			}
			return s.page(r, "Тест на грамотность", sb.append("<input type=\"submit\" value=\"Проверить\"></form>").toString());
		});
		s.post("/grammar_test", r -> {
			if (r.user==null) return Resp.status(403, "");
			JSONObject t=(JSONObject)s.extra.get("grammar_test");
			JSONArray qs=t.getJSONArray("questions");
			int right=0;
			for (int i=0; i<qs.length(); i++) if (r.p("q"+(i+1)).equals(String.valueOf(qs.getJSONObject(i).getInt("answer")))) right++;
			t.getJSONObject("results").put(String.valueOf(r.user.id), new JSONObject().put("right", right).put("total", qs.length()));
			return Resp.redirect("/grammar_test");
		});
	}

	static JSONObject state(Site s) throws Exception {
		return (JSONObject)s.extra.get("moderation");
	}

	static String mode(boolean active, String type, String label) {
		return active?"<b>"+label+"</b>":"<a href=\"/moderation?moderation_type="+type+"\">"+label+"</a>";
	}

	/** The decisions this moderator took. */
	static java.util.List<JSONObject> mine(JSONObject m, int moderator) throws Exception {
		java.util.List<JSONObject> l=new java.util.ArrayList<>();
		JSONArray a=m.getJSONArray("decisions");
		for (int i=0; i<a.length(); i++) if (a.getJSONObject(i).getInt("moderator")==moderator) l.add(a.getJSONObject(i));
		return l;
	}

	static JSONObject work(JSONObject m, int id) throws Exception {
		JSONArray a=m.getJSONArray("works");
		for (int i=0; i<a.length(); i++) if (a.getJSONObject(i).getInt("id")==id) return a.getJSONObject(i);
		return null;
	}

	/** The work as the queue gives it: names, not ids, and texts as HTML. */
	static JSONObject fanfic(Site s, JSONObject w, JSONObject m) throws Exception {
		JSONArray fandoms=new JSONArray(), genres=new JSONArray(), warnings=new JSONArray(), parts=new JSONArray();
		if (w.optBoolean("original")) fandoms.put("Ориджиналы");
		for (int f : Site.ints(w.optJSONArray("fandoms"))) fandoms.put(s.fandoms.get(f).name);
		for (int g : Site.ints(w.optJSONArray("genres"))) genres.put(s.genres.get(g).name);
		for (int x : Site.ints(w.optJSONArray("warnings"))) warnings.put(s.warnings.get(x));
		JSONArray ps=w.getJSONArray("parts");
		for (int i=0; i<ps.length(); i++) parts.put(new JSONObject().put("content", Site.text(ps.getJSONObject(i).getString("text"))));
		String status=w.getString("status");
		status=status.equals("в процессе")?"in_progress":status.equals("закончен")?"finished":status.equals("заморожен")?"frozen":status;
		return new JSONObject().put("id", w.getInt("id")).put("title", w.getString("title")).put("fandoms", fandoms)
			.put("pairing", String.join(", ", Site.strings(w.optJSONArray("characters")))).put("rating", w.getString("rating"))
			.put("genres", genres).put("warnings", warnings).put("size", w.getString("size")).put("status", status)
			.put("description", Site.text(w.optString("description"))).put("dedication", Site.text(w.optString("dedication")))
			.put("publication", Site.text(w.optString("publication"))).put("author_comment", Site.text(w.optString("notes"))).put("parts", parts);
	}

	/** JSON with every non-ASCII character escaped, so the app's reader needs no charset. */
	static Resp json(JSONObject o) throws Exception {
		StringBuilder sb=new StringBuilder();
		for (char c : o.toString().toCharArray()) sb.append(c<128?String.valueOf(c):String.format("\\u%04x", (int)c));
		return Resp.json(sb.toString());
	}

	static boolean contains(JSONArray a, int v) {
		for (int i=0; i<a.length(); i++) if (a.optInt(i)==v) return true;
		return false;
	}

	static void remove(JSONArray a, int v) {
		for (int i=a.length()-1; i>=0; i--) if (a.optInt(i)==v) a.remove(i);
	}
}
