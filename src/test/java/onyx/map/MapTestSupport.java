package onyx.map;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

import onyx.cli.CliRunner;

/**
 * Test helper for the map tile jobs: writes small tiles and starts the tile server stand-in
 * stubs/TileServerStub.java on 127.0.0.1.
 */
final class MapTestSupport
{
	private MapTestSupport()
	{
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
		Process p = CliRunner.startStub(log, "TileServerStub.java", "0");
		sPort = CliRunner.mLastStubPort;
		return p;
	}

	static int sPort;
}
