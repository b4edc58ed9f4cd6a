package site;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Part of the stand-in for the fiction site, which can't be had here: private messages. The
 * outbox, deleting a sent message, replying to one in the inbox, and writing to an author (the
 * inbox itself is the home area's).
 */
class Messages {
	static void register(Site s) {
		// The messages the author sent and kept, newest first. Each head is "Личное сообщение
		// автору " (24 characters, which the app drops) and the recipient's nick, then the date.
		s.get("/home/outbox", r -> {
			if (r.user==null) return s.page(r, "Требуется авторизация", "<h1>Требуется авторизация</h1>");
			StringBuilder sb=new StringBuilder("<h1>Отправленные сообщения</h1>");
			for (Site.Message m : newestFirst(s)) {
				if (m.from!=r.user.id||!m.inOutbox) continue;
				Site.Author to=s.authors.get(m.to);
				sb.append("<table class=\"comment_table\" data-pmid=\"").append(m.id).append("\"><tr>")
					.append("<td class=\"comment_head\">Личное сообщение автору ").append(to==null?"":Site.esc(to.nick)).append("</td>")
					.append("<td class=\"comment_head\">").append(Site.esc(m.date)).append("</td></tr>")
					.append("<tr><td colspan=\"2\">").append(Site.text(m.text)).append("</td></tr></table>");
			}
			return s.page(r, "Отправленные сообщения", sb.toString());
		});
		// Takes a sent message out of the sender's outbox; the recipient keeps it.
		s.post("/ajax/delete_sent_pm", r -> {
			Site.Message m=s.messages.get(r.i("pm_id", -1));
			if (r.user==null||m==null||m.from!=r.user.id||!m.inOutbox) return Resp.status(403, "{\"result\":false}");
			m.inOutbox=false;
			if (!m.inInbox) s.messages.remove(m.id);
			return Resp.json("{\"result\":true}");
		});
		// A reply to a message in the author's inbox goes to its sender; save_sent=1 keeps it in
		// the outbox.
		s.post("/ajax/pm_reply", r -> {
			Site.Message m=s.messages.get(r.i("reply_to", -1));
			if (r.user==null||m==null||m.to!=r.user.id) return Resp.status(403, "{\"result\":false}");
			if (r.p("pm").trim().isEmpty()) return Resp.status(400, "{\"result\":false}");
			send(s, r.user.id, m.from, r.p("pm"), r.p("save_sent").equals("1"));
			m.replied=true;
			m.read=true;
			return Resp.json("{\"result\":true}");
		});
		// A new message from the author's page; do_save_sent=on keeps it in the outbox.
		s.post("/authors/(\\d+)/sendpm", r -> {
			Site.Author to=s.authors.get(r.gi(1));
			if (to==null) return Resp.status(404, "");
			if (r.user==null) return Resp.status(403, s.page(r, "Требуется авторизация", "<h1>Требуется авторизация</h1>"));
			if (r.p("text").trim().isEmpty()) return Resp.status(400, s.page(r, "Ошибка", "<h1>Введите текст сообщения</h1>"));
			send(s, r.user.id, to.id, r.p("text"), r.p("do_save_sent").equals("on"));
			return Resp.redirect("/authors/"+to.id);
		});
	}

	static void send(Site s, int from, int to, String text, boolean keep) {
		Site.Message n=new Site.Message();
		n.id=s.id();
		n.from=from;
		n.to=to;
		n.text=text;
		n.date=new SimpleDateFormat("d MMMM yyyy, HH:mm", new Locale("ru")).format(new Date());
		n.inOutbox=keep;
		s.messages.put(n.id, n);
	}

	static List<Site.Message> newestFirst(Site s) {
		List<Site.Message> l=new ArrayList<>(s.messages.values());
		l.sort((a, b) -> b.id-a.id);
		return l;
	}
}
