// A stand-in for the web servers the tour jobs read (tour feeds and pages of the GC, AT and GT
// sources, Wikipedia article and file pages, their images), used by `legacy importtours` and
// `legacy wiki` in runs and in the tests under src/test/java/onyx/tour.
// It is a plain static file server that also answers as an HTTP proxy: a request for
// http://<host>/<path> (direct, or through -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>)
// is answered with the file <root>/<host>/<path>, or 404. The query string is ignored.
// Start: java stubs/TourWebStub.java [root=stubs/tourweb] [port=0]; it prints "port <n>" once ready.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class TourWebStub
{
	public static void main(String[] args) throws Exception
	{
		final Path root = Paths.get(args.length > 0 ? args[0] : "stubs/tourweb").toAbsolutePath().normalize();
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 0;
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", ex -> answer(root, ex));
		server.start();
		System.out.println("port " + server.getAddress().getPort());
		System.out.flush();
	}

	private static void answer(Path root, HttpExchange ex)
	{
		try
		{
			URI uri = ex.getRequestURI();
			String host = uri.getHost() != null ? uri.getHost() : ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			Path file = root.resolve(host + "/" + uri.getPath()).normalize();
			boolean found = file.startsWith(root) && Files.isRegularFile(file);
			byte[] body = found ? Files.readAllBytes(file) : "not found".getBytes();
			System.out.println(ex.getRequestMethod() + " http://" + host + uri.getPath() + " -> " + (found ? 200 : 404));
			ex.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = ex.getResponseBody())
			{
				out.write(body);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			ex.close();
		}
	}
}
