/*
 * Accept threads hand each socket to a daemon pool; unlike a full HTTP/1.1 server, it answers one
 * request and then closes the connection, and it sends the reason phrase "Error" for every status
 * except 200 and 302.
 */
package site;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Part of the stand-in for the fiction site, which can't be had here: a minimal HTTP/1.1 server on
 * 127.0.0.1, https on 443 and http on 80, one request per connection. It is written by hand rather
 * than on the JDK's server because that one rewrites header names ("set-cookie" must go out in
 * lower case, as the app looks it up so). Every request goes to Site.handle.
 */
class Server {
	private final ExecutorService pool=Executors.newCachedThreadPool(r -> {
		Thread t=new Thread(r, "site");
		t.setDaemon(true);
		return t;
	});

	/** Returns what closes both ports. */
	AutoCloseable listen(Site site, int httpsPort, int httpPort) throws Exception {
		InetAddress local=InetAddress.getByName("127.0.0.1");
		char[] pass="changeit".toCharArray();
		KeyStore ks=KeyStore.getInstance("JKS");
		try (InputStream in=new FileInputStream(System.getProperty("site.keystore", "target/site.jks"))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf=KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl=SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		ServerSocket https=ssl.getServerSocketFactory().createServerSocket(httpsPort, 50, local), http=new ServerSocket(httpPort, 50, local);
		accept(site, https, "https");
		accept(site, http, "http");
		return () -> {
			https.close();
			http.close();
		};
	}

	private void accept(Site site, ServerSocket ss, String scheme) {
		Thread t=new Thread(() -> {
			while (true) {
				try {
					Socket s=ss.accept();
					pool.execute(() -> serve(site, s, scheme));
				} catch (IOException e) {
					return;
				}
			}
		}, "site-accept-"+scheme);
		t.setDaemon(true);
		t.start();
	}

	private void serve(Site site, Socket s, String scheme) {
		try (Socket sock=s) {
			sock.setSoTimeout(30000);
			InputStream in=sock.getInputStream();
			String line=readLine(in);
			if (line==null||line.isEmpty()) return;
			String[] rl=line.split(" ");
			Map<String, String> headers=new LinkedHashMap<>();
			while (!(line=readLine(in)).isEmpty()) {
				int c=line.indexOf(':');
				if (c>0) headers.put(line.substring(0, c).trim().toLowerCase(), line.substring(c+1).trim());
			}
			byte[] body=new byte[0];
			if (headers.containsKey("content-length")) {
				body=in.readNBytes(Integer.parseInt(headers.get("content-length")));
			} else if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
				ByteArrayOutputStream bo=new ByteArrayOutputStream();
				int n;
				while ((n=Integer.parseInt(readLine(in).split(";")[0].trim(), 16))>0) {
					bo.write(in.readNBytes(n));
					readLine(in);
				}
				readLine(in);
				body=bo.toByteArray();
			}
			Req req=new Req(site, rl[0], scheme, headers.getOrDefault("host", ""), rl[1], headers, body);
			Resp resp=site.handle(req);
			StringBuilder sb=new StringBuilder("HTTP/1.1 ").append(resp.code).append(resp.code==200?" OK":resp.code==302?" Found":" Error").append("\r\n");
			sb.append("content-type: ").append(resp.type).append("\r\n");
			sb.append("content-length: ").append(resp.body.length).append("\r\n");
			sb.append("connection: close\r\n");
			for (String[] h : resp.headers) sb.append(h[0]).append(": ").append(h[1]).append("\r\n");
			sb.append("\r\n");
			OutputStream out=sock.getOutputStream();
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
			if (!"HEAD".equals(rl[0])) out.write(resp.body);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b=new ByteArrayOutputStream();
		int c;
		while ((c=in.read())!=-1&&c!='\n') if (c!='\r') b.write(c);
		if (c==-1&&b.size()==0) return "";
		return b.toString(StandardCharsets.UTF_8);
	}
}
