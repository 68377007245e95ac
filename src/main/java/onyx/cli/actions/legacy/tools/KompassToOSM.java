/*
 * Command-line tool with two modes over the directory given by -d. Without -c it moves flat tiles
 * named like zoom_x_y.jpg into an osm/zoom/x/y.jpg tree under the working directory. With -c it
 * walks an existing zoom/x/y tile tree, finds gaps in each column's sorted y numbers and queues
 * downloads of the missing tiles on a ten-thread pool, filling the URL and destination templates
 * through fromTpl. Any exception, including -d given with no following value, is caught and
 * printed.
 */
package onyx.cli.actions.legacy.tools;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import onyx.map.DownloadTask;
import onyx.map.IUrlProvider;

public class KompassToOSM {

	public static void main(String[] args) {
		try {

			boolean check = false;
			if (args != null && args.length > 0) {
				String source = "";
				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					if (arg.equals("-d"))
						source = args[i + 1].trim();
					else if (arg.equals("-c"))
						check = true;

				}

				File file = new File(source);
				if (file.exists() && file.isDirectory()) {
					String urlTpl;
					String dstTpl;
					//use the template to your needs
					urlTpl = "http://ec1.cdn.ecmaps.de/WmsGateway.ashx.jpg?Experience=kompass&MapStyle=KOMPASS%20Touristik&TileX={x}&TileY={y}&ZoomLevel={zoom}";					
					// Downloads are written back into the scanned tree, so each fetched tile
					// becomes the file the check found missing.
					dstTpl = source + "/{zoom}/{x}/{y}.jpg";
					ExecutorService executor = Executors.newFixedThreadPool(10);
					File files[] = file.listFiles();
					int count = 0;
					for (File f : files) {

						if (check) {
							if (f.isDirectory()) {
								// Zoom and x directory names must be integers; any other name
								// throws NumberFormatException and ends the whole run through the
								// outer catch.
								int z = Integer.parseInt(f.getName());
								System.out.println("check zoomdir = " + z);
								File[] mapDirs = f.listFiles();
								for (File md : mapDirs) {
									if (md.isDirectory()) {
										int x = Integer.parseInt(md.getName());
										Vector<Integer> list = new Vector<Integer>();
										File[] mapFiles = md.listFiles();
										for (File mf : mapFiles) {
											String ys = mf.getName();
											int i = ys.indexOf(".");
											if (i != -1) {
												ys = ys.substring(0, i);
												list.add(Integer.parseInt(ys));
											}
											list.sort(new Comparator<Integer>() {
												@Override
												public int compare(Integer i1, Integer i2) {
													return i1 > i2 ? 1 : i1 < i2 ? -1 : 0;
												}
											});
										}
										if (!list.isEmpty()) {
											// y is the expected next value while the ascending
											// list is walked; e.g. files 3, 4, 7 give y=3, 4, 5,
											// then at 7 tiles 5 and 6 are queued and y continues
											// from 8.
											int y = list.firstElement();
											for (Integer it : list) {

												if (y != it) {
													// download the tiles missing between the existing ones
													for (; y < it; y++) {
														
														String tileUrl = fromTpl(urlTpl, x, y, z);
														String dstFile = fromTpl(dstTpl, x, y, z);														
														
														IUrlProvider url = new IUrlProvider() {
															@Override
															public URL getUrl() {
																try {
																	return new URL(tileUrl);
																} catch (Exception e) {
																}
																return null;
															}
														};
														DownloadTask curTask = new DownloadTask(url, new File(dstFile));
														// Tiles already on disk are not queued, but count
														// still includes them, so the per-zoom count is the
														// number of gap positions.
														if (!curTask.doesDestinationExist())
															executor.execute(curTask);
														count++;
													}
												}
												y++;
											}
										}

									}
								}
								System.out.println("check zoomdir count = " + count);
								count = 0;
							}
						} else {
							if (!f.isDirectory()) {
								String n = f.getName();
								if (n.endsWith("jpg")) {
									// Exactly three underscore-separated parts are required; the
									// third keeps its .jpg extension and becomes the file name.
									String[] parts = n.split("_");
									if (parts != null && parts.length == 3) {
										String root = f.getParentFile().getPath();
										String path = "osm/" + parts[0] + "/" + parts[1] + "/";
										File d = new File(path);
										if (!d.exists())
											d.mkdirs();
										Path target = Paths.get(path + "/" + parts[2]);
										if (!Files.exists(target)) {
											Files.move(f.toPath(), target);
											count++;
										}
									}
								}
							}
						}
					}

					// shutdown accepts no new tasks but lets the queued downloads run; main does
					// not wait for them.
					executor.shutdown();
					System.out.println("Convert Count = " + count);
				} else {
					System.out.println("Komapss Dir" + source + " not found.");
				}
			} else {
				printHelp();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Every occurrence of each placeholder is replaced; e.g. "{zoom}/{x}/{y}.jpg" with x=12, y=5,
	 * zoom=7 gives "7/12/5.jpg".
	 */
	private static String fromTpl(String tplStr, int x, int y, int zoom)
	{
		return tplStr.replace("{x}",String.valueOf(x)).replace("{y}",String.valueOf(y)).replace("{zoom}", String.valueOf(zoom));
	}
	
	public static void printHelp() {
		System.out.println("\n-osm_franz " + " \n options: \n -d input directory ");

	}
}
