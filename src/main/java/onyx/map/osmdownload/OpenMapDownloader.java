/*
 * startDownload reads the project, builds one DownloadTask per kept tile for each zoom level, and
 * runs them on a fixed pool. Tiles already on disk are counted on the calling thread, while
 * finished downloads are counted on pool threads, all through the synchronized taskDone. After the
 * pool drains, the atlas may be written, and only then is an error thrown if any tile failed. The
 * counters are never reset, so each instance serves one download.
 */
package onyx.map.osmdownload;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import onyx.io.pk.MapManifestTemplate;
import onyx.location.BoundingBoxWorld;
import onyx.map.DownloadTask;
import onyx.map.IUrlProvider;
import onyx.util.StdoutProgressDisplay;

import shared.onyx.util.MyHashtable;

/**
 * Downloads the OSM tiles described by a project file (.mf, key=value): urlTpl and dstTpl with
 * {zoom} (or {z}), {x} and {y}; boundingBox0..n naming .trk files; zoomStart and zoomEnd
 * (inclusive); writeAtlas, EncryptionMode and mapName. Relative paths are taken relative to the
 * project file's folder. A tile is fetched when it touches one of the tracks and is not yet on
 * disk. With writeAtlas=true, atlas.mf and each level's map.mf are written for osm_concat.
 */
public class OpenMapDownloader
{
	/**
	 * Size of the fixed pool that runs the downloads in parallel.
	 */
	private static final int THREADS = 4;

	private String mMfPath;
	private StdoutProgressDisplay mProgressDisplay = new StdoutProgressDisplay();

	private int mTotal;
	private int mHandled;
	private int mOkCount;
	private int mErrCount;
	private long mBytes;
	private long mStartTime;
	/**
	 * Starts at -1 so that the first taskDone call always reports, even at 0 percent.
	 */
	private int mLastPercent = -1;
	private Exception mFirstError;

	public OpenMapDownloader(String mfPath)
	{
		mMfPath = mfPath;
	}

	/**
	 * Called whenever the percentage of handled tiles changes.
	 */
	protected void onProgress(int percentDone, int errCount, int okCount, String dataRateFormated)
	{
		// Called inside the synchronized taskDone, so calls from different threads never overlap;
		// subclasses can override this to use the counts and the rate.
		mProgressDisplay.showProgress(percentDone);
	}

	public void startDownload() throws Exception
	{
		File mfFile = new File(mMfPath).getAbsoluteFile();
		File baseDir = mfFile.getParentFile();
		MyHashtable props = MapManifestTemplate.loadProps(mfFile);

		String urlTpl = props.getThrow("urlTpl");
		String dstTpl = props.getThrow("dstTpl");
		int zoomStart = props.getIntThrow("zoomStart");
		int zoomEnd = props.getIntThrow("zoomEnd");

		List<BoundingBoxWorld> boxes = new ArrayList<BoundingBoxWorld>();
		// boundingBox0, boundingBox1 and so on are read in order up to the first missing number,
		// so a gap hides any later boxes.
		for (int i = 0; props.contains("boundingBox" + i); i++)
		{
			boxes.add(BoundingBoxWorld.fromTrack(resolve(baseDir, props.getString("boundingBox" + i)).getPath()));
		}
		if (boxes.isEmpty()) throw new Exception("No boundingBox0 in '" + mfFile + "'!");
		// The span of all the boxes only limits the tile ranges; each tile is then checked against
		// the single boxes, so tiles lying between separate tracks are skipped.
		BoundingBoxWorld span = BoundingBoxWorld.span(boxes.toArray(new BoundingBoxWorld[0]));

		List<DownloadTask> tasks = new ArrayList<DownloadTask>();
		BoundingBoxWorld tileSpan = new BoundingBoxWorld();
		for (int z = zoomStart; z <= zoomEnd; z++)
		{
			// Tile indexes run from 0 to 2^z-1, and clamping keeps edge values inside that range;
			// for example, at z=2 max is 3, and lon 180 gives lon2tile 4, which is clamped to 3.
			int max = (1 << z) - 1;
			int xStart = Math.max(0, lon2tile(span.mTopLeft_lon, z));
			int xEnd = Math.min(max, lon2tile(span.mBottomRight_lon, z));
			// Tile y grows southward, so the top-left (northern) latitude gives the smaller
			// yStart.
			int yStart = Math.max(0, lat2tile(span.mTopLeft_lat, z));
			int yEnd = Math.min(max, lat2tile(span.mBottomRight_lat, z));
			for (int x = xStart; x <= xEnd; x++)
			{
				for (int y = yStart; y <= yEnd; y++)
				{
					String tile = z + "/" + x + "/" + y;
					boolean inside = false;
					for (BoundingBoxWorld box : boxes)
					{
						inside = inside || box.contains(tile);
					}
					if (!inside) continue;

					// tileSpan collects only the kept tiles and is used only for atlas.mf.
					tileSpan.addSpan(tile);
					final String url = fromTpl(urlTpl, z, x, y);
					tasks.add(new DownloadTask(new IUrlProvider()
					{
						@Override
						public URL getUrl()
						{
							try
							{
								// A malformed URL yields null, which DownloadTask records as that
								// tile's failure instead of stopping the loop.
								return new URL(url);
							}
							catch (Exception e)
							{
								return null;
							}
						}
					}, resolve(baseDir, fromTpl(dstTpl, z, x, y))));
				}
			}
		}

		mTotal = tasks.size();
		mStartTime = System.currentTimeMillis();
		ExecutorService executor = Executors.newFixedThreadPool(THREADS);
		for (final DownloadTask task : tasks)
		{
			// Tiles already on disk count as handled but neither as ok nor as error.
			if (task.doesDestinationExist())
			{
				taskDone(null);
				continue;
			}
			executor.execute(new Runnable()
			{
				public void run()
				{
					task.run();
					taskDone(task);
				}
			});
		}
		executor.shutdown();
		// Waits for every queued download; the result of awaitTermination is not checked.
		executor.awaitTermination(10, TimeUnit.DAYS);

		// The atlas is written even when some tiles failed, because the failure exception only
		// follows afterwards.
		if (props.getBool("writeAtlas"))
		{
			writeAtlas(props, baseDir, dstTpl, zoomStart, zoomEnd, tileSpan);
		}

		if (mErrCount > 0)
		{
			throw new Exception(mErrCount + " of " + mTotal + " tiles failed, first error: " + mFirstError);
		}
	}

	/**
	 * The atlas goes into the dstTpl folder above the first segment naming {zoom}; that segment is
	 * the level folder, which gets its map.mf.
	 */
	private static void writeAtlas(MyHashtable props, File baseDir, String dstTpl, int zoomStart, int zoomEnd, BoundingBoxWorld tileSpan) throws Exception
	{
		// Requires {zoom} or {z} followed later by '/'. For example, "tiles/{z}/{x}/{y}.png"
		// becomes "tiles/{zoom}/{x}/{y}.png", with zoomPos 6, segStart 6 and segEnd 12, giving
		// root "tiles/" and levelSegment "{zoom}".
		String tpl = dstTpl.replace('\\', '/').replace("{z}", "{zoom}");
		int zoomPos = tpl.indexOf("{zoom}");
		int segStart = tpl.lastIndexOf('/', zoomPos) + 1;
		int segEnd = tpl.indexOf('/', zoomPos);
		File root = resolve(baseDir, tpl.substring(0, segStart));
		String levelSegment = tpl.substring(segStart, segEnd);

		String mapName = props.getString("mapName");
		// An empty mapName falls back to the name of the atlas folder, such as "tiles" in the
		// example above.
		if (mapName.length() == 0) mapName = root.getName();

		List<MapManifestTemplate.NameAndZoom> levels = new ArrayList<MapManifestTemplate.NameAndZoom>();
		for (int z = zoomStart; z <= zoomEnd; z++)
		{
			File levelDir = new File(root, levelSegment.replace("{zoom}", "" + z));
			levelDir.mkdirs();
			levels.add(MapManifestTemplate.writeOsmMf(new File(levelDir, "map.mf"), levelSegment.replace("{zoom}", ""), z, false, false));
		}
		// These keys go into the project props themselves, so writeOsmAtlas receives them together
		// with every project key.
		props.put("MapName", mapName);
		props.put("MapNickName", mapName);
		MapManifestTemplate.writeOsmAtlas(new File(root, "atlas.mf"), levels, tileSpan, props);
	}

	private synchronized void taskDone(DownloadTask task)
	{
		mHandled++;
		if (task != null)
		{
			if (task.isSuccessful())
			{
				mOkCount++;
				mBytes += task.getBytes();
			}
			else
			{
				mErrCount++;
				if (mFirstError == null) mFirstError = task.getException();
			}
		}
		// Integer percent, so 7 of 300 handled gives 700/300 = 2; mTotal is at least 1 here
		// because taskDone only runs for an existing task.
		int percent = mHandled * 100 / mTotal;
		if (percent != mLastPercent)
		{
			mLastPercent = percent;
			// At least 1 ms so the division cannot be by zero; for example, 2048000 bytes after 10
			// s gives "200.0 kB/s", with Locale.ROOT keeping the '.' decimal point.
			double seconds = Math.max(1, System.currentTimeMillis() - mStartTime) / 1000.0;
			onProgress(percent, mErrCount, mOkCount, String.format(Locale.ROOT, "%.1f kB/s", mBytes / 1024.0 / seconds));
		}
	}

	private static File resolve(File baseDir, String path)
	{
		File f = new File(path);
		// Relative paths are taken from the project file's folder, not from the working directory.
		return f.isAbsolute() ? f : new File(baseDir, path);
	}

	private static String fromTpl(String tpl, int z, int x, int y)
	{
		// For example, "tiles/{z}/{x}/{y}.png" with z=12, x=2200 and y=1435 gives
		// "tiles/12/2200/1435.png".
		return tpl.replace("{zoom}", "" + z).replace("{z}", "" + z).replace("{x}", "" + x).replace("{y}", "" + y);
	}

	private static int lon2tile(double lon, int z)
	{
		// Web Mercator tile x; for example, lon 0 at z=1 gives (180/360)*2 = 1.
		return (int) Math.floor((lon + 180.0) / 360.0 * (1 << z));
	}

	private static int lat2tile(double lat, int z)
	{
		double latRad = Math.toRadians(lat);
		// Latitude 0 gives tan 0 + 1/cos 0 = 1 and log 1 = 0, so y = 2^z/2, which is 1 at z=1;
		// northern latitudes give smaller y.
		return (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * (1 << z));
	}
}
