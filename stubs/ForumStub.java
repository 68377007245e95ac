/*
 * Stand-in for the forum's registration page (phpBB profile.php, mode=register with createdirect) that
 * onyx.db.ForumUser posts to when `legacy createuser` creates a user. A run reaches it through
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>; the forum host name in the code stays.
 * Used by the licence/user tests in src/test/java/onyx/db/ and by hand (see README).
 *
 * Start:  java stubs/ForumStub.java [port]      (port 0 or none: a free port)
 * It listens on 127.0.0.1, prints "port <n>" once ready and then one line per registration.
 * A POST with mode=register and a new username answers "{begin}error=no;userid=<n>;user_downloadid=<hex>{end}"
 * with a new user id and download id per call; a username already registered, or any other request,
 * answers "{begin}error=yes;error_info=...{end}".
 */
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpServer;

public class ForumStub
{
	private static int sNextUserId = 1;
	private static final Set<String> sNames = new HashSet<String>();
	private static final SecureRandom sRandom = new SecureRandom();

	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for(String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&"))
			{
				String[] kv = pair.split("=", 2);
				if(kv.length == 2)
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
			}
			String answer;
			synchronized(ForumStub.class)
			{
				String name = form.get("username");
				if(!"POST".equals(exchange.getRequestMethod()) || !"register".equals(form.get("mode")) || name == null || name.isEmpty())
					answer = "error=yes;error_info=no registration request";
				else if(!sNames.add(name))
					answer = "error=yes;error_info=username " + name + " already taken";
				else
					answer = "error=no;userid=" + (sNextUserId++) + ";user_downloadid=" + String.format("%016x", sRandom.nextLong());
			}
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + form.get("username") + " -> " + answer);
			byte[] data = ("<html><body>{begin}" + answer + "{end}</body></html>\n").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(data);
			}
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}
}
