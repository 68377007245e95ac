/*
 * Stand-in for a web tile server (OSM-style z/x/y tiles). Used by the map tile jobs: the urlTpl
 * server of osmdownload / legacy download_osm / MapTools -osm_load, and KompassToOSM's tile
 * server, which a run reaches through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>.
 * Used by the tests in src/test/java/onyx/map/ and by hand (see README).
 *
 * Start:  java stubs/TileServerStub.java [port]      (port 0 or none: a free port)
 * It listens on 127.0.0.1, prints "port <n>" once ready and then one line per request. Every
 * GET, whatever its path or query (also a proxy request with a full URL), gets a 256x256 tile
 * image: JPEG when the path ends in ".jpg", PNG otherwise, its colour taken from the numbers
 * in the URL.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

public class TileServerStub
{
	public static void main(String[] args) throws Exception
	{
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String uri = exchange.getRequestURI().toString();
			System.out.println(exchange.getRequestMethod() + " " + uri);
			boolean jpg = exchange.getRequestURI().getPath().endsWith(".jpg");
			byte[] data = tile(uri.replaceAll("[^0-9]+", " ").trim().hashCode(), jpg);
			exchange.getResponseHeaders().set("Content-Type", jpg ? "image/jpeg" : "image/png");
			exchange.sendResponseHeaders(200, data.length);
			try (OutputStream out = exchange.getResponseBody())
			{
				out.write(data);
			}
		});
		server.start();
		System.out.println("port " + server.getAddress().getPort());
	}

	private static byte[] tile(int seed, boolean jpg) throws java.io.IOException
	{
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(seed & 0xffffff));
		g.fillRect(0, 0, 256, 256);
		g.setColor(Color.BLACK);
		g.drawRect(0, 0, 255, 255);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpg ? "jpg" : "png", out);
		return out.toByteArray();
	}
}
