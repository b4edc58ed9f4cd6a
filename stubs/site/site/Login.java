package site;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the stand-in for the fiction site, which can't be had here: login, the link to the
 * logged-in author's profile, author look-ups, and avatars.
 */
class Login {
	static final String M="https://mobile.ficbook.net";

	static void register(Site s) {
		// The login form posts to the root. A right password gets the session cookie, named so
		// that the app finds "ss=" in it; a wrong one gets the form again with only a plain cookie.
		s.post("/", r -> {
			if (!r.has("do_login")) return null;
			String token=s.login(r.p("login"), r.p("password"));
			if (token==null) return Resp.html(s.page(r, "Вход", "<h1>Вход</h1><p>Неверный логин или пароль</p>")).header("set-cookie", "lang=ru; path=/");
			return Resp.redirect("/home").header("set-cookie", "md5_pass="+token+"; path=/");
		});
		s.get("/home/link_to_profile", r -> r.user==null
			?Site.loginNeeded()
			:Resp.redirect("/authors/"+r.user.id));
		// Nicks that begin with the term, for the autocomplete fields.
		s.post("/ajax/author_ac", r -> {
			JSONArray a=new JSONArray();
			String term=r.p("term").toLowerCase();
			for (Site.Author x : s.authors.values()) {
				if (!term.isEmpty()&&x.nick.toLowerCase().startsWith(term)) a.put(new JSONObject().put("nickname", x.nick).put("id", x.id));
			}
			return Resp.json(a.toString());
		});
		s.post("/ajax/user_info", r -> {
			Site.Author x=s.byNick(r.p("nickname"));
			if (x==null) return Resp.json("{\"error\":\"not found\"}");
			return Resp.json(new JSONObject().put("nickname", x.nick).put("id", x.id).put("avatar_path", avatarUrl(x))
				.put("link_to_profile", "/authors/"+x.id).toString());
		});
		s.get("/avatars/(\\d+)\\.png", r -> {
			Site.Author x=s.authors.get(r.gi(1));
			if (x==null) return Resp.status(404, "");
			return Resp.bytes(x.avatarData!=null?x.avatarData:square(new Color(0x3F51B5+x.id*0x1F3D%0xC0C0C0)), x.avatarData!=null?"image/jpeg":"image/png");
		});
		s.get("/images/no_avatar.gif", r -> Resp.bytes(square(Color.GRAY), "image/png"));
	}

	/**
	 * The avatar's absolute address, named by the author's id as the app reads it; one ending in
	 * /no_avatar.gif means the author has none (seeded as avatar "none"); avatar "empty" gives an
	 * empty address.
	 */
	static String avatarUrl(Site.Author a) {
		if (a.avatar.equals("empty")) return "";
		return M+(a.avatar.equals("none")?"/images/no_avatar.gif":"/avatars/"+a.id+".png");
	}

	/** A plain square placeholder in one colour. */
	static byte[] square(Color c) throws Exception {
		BufferedImage img=new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
		for (int x=0; x<48; x++) for (int y=0; y<48; y++) img.setRGB(x, y, c.getRGB());
		ByteArrayOutputStream out=new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}
}
