package site;

/** Part of the stand-in for the fiction site, which can't be had here: authors' profiles. */
class Profiles {
	static void register(Site s) {
		// The profile: the name, the avatar as the page's first image, and the count of works.
		s.get("/authors/(\\d+)", r -> {
			Site.Author a=s.authors.get(r.gi(1));
			if (a==null) return Resp.status(404, "");
			int n=0;
			for (Site.Work w : s.works.values()) if (w.author==a.id) n++;
			return s.page(r, a.nick, "<h1 data-author-id=\""+a.id+"\">"+Site.esc(a.nick)+"</h1><img src=\""+Login.avatarUrl(a)+"\">"
				+"<div class=\"center_switcher\"><a href=\"/authors/"+a.id+"\">Работы ("+n+")</a></div>");
		});
	}
}
