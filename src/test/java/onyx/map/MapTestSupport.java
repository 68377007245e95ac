package onyx.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

import onyx.cli.CliRunner;

/**
 * Test helper for the map tile jobs: runs a tool's own main method in a child JVM (as
 * CliRunner does for onyx.cli.Main), writes small files and tiles, and starts the tile server
 * stand-in stubs/TileServerStub.java on 127.0.0.1.
 */
final class MapTestSupport
{
	private MapTestSupport()
	{
	}

	static String runMain(Class<?> mainClass, List<String> jvmProps, File dir, String... args) throws Exception
	{
		return CliRunner.runMain(mainClass, jvmProps, dir, args);
	}

	static File write(File f, String text) throws Exception
	{
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
		return f;
	}

	/**
	 * A 256x256 tile of noise (large enough that the JPEG quality shows in the size).
	 */
	static File tile(File f, long seed) throws Exception
	{
		BufferedImage img = new BufferedImage(256, 256, BufferedImage.TYPE_INT_ARGB);
		Random rnd = new Random(seed);
		for(int x = 0; x < 256; x++)
			for(int y = 0; y < 256; y++)
				img.setRGB(x, y, 0xff000000 | rnd.nextInt(0x1000000));
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
		return f;
	}

	/**
	 * Starts the tile server stand-in as its README command does; returns the process, whose
	 * port is in sPort.
	 */
	static Process startTileServer(File log) throws Exception
	{
		File stub = new File("stubs/TileServerStub.java");
		sPort = 0;
		Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-Djava.awt.headless=true", stub.getAbsolutePath(), "0").redirectErrorStream(true).redirectOutput(log).start();
		for(int i = 0; i < 300 && sPort == 0; i++)
		{
			Thread.sleep(100);
			for(String line : Files.readAllLines(log.toPath()))
				if(line.startsWith("port "))
					sPort = Integer.parseInt(line.substring(5).trim());
		}
		if(sPort == 0)
			throw new Exception("Tile server stand-in did not start: " + new String(Files.readAllBytes(log.toPath())));
		return p;
	}

	static int sPort;
}
