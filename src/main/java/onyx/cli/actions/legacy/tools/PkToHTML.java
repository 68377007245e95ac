/*
 * Generates an HTML download page listing the .pk2 packages of a source directory. main parses
 * options, opens the shared static print stream and writes the header, then for each first-part
 * package reads its header through Pk2FileRead, writes its icon and emits a table entry via
 * printInfo, and finally closes the table; the stream is closed in finally. The -pc flag switches
 * the file name, header text and link style between a page linking every part over http and a
 * mobile page with one custom-scheme link.
 */
package onyx.cli.actions.legacy.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import shared.onyx.io.FileInputStream;
import shared.onyx.io.pk.Pk2FileRead;

public class PkToHTML {

	/**
	 * Opened only by main and used by every print helper, so those helpers must run after it is
	 * opened.
	 */
	private static PrintStream print;

	private static final String EXT = ".pk2";
	/**
	 * Marker in the canonical source path; the part after it becomes the web path of the listed
	 * files.
	 */
	private static String WEB_ROOT = "www";
	private static boolean outModePC = false;
	/**
	 * False until the first entry is written, so only later entries open with <tr>.
	 */
	private static boolean SEP = false;

	private static final String DEFAULT_HEADER = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2 Final//EN\"><head>"
			+ "<style>table { border-collapse: collapse; }td, th { padding: 8px; text-align: left; border-bottom: 1px solid #ddd; }</style>"
			+ "<title>Apemap Package</title></head>"
			+ "<body style=\"font-family:Arial;\" bgcolor=\"#FFFFFF\" lang=EN-CA>"
			+ "<h1 itemprop=\"name\">Ape@map-Kartenpaket-Download</h1>"
			+ "<img alt=\"Maps\" src=\"mapicon1.png\" /><img alt=\"Maps\" src=\"mapicon2.png\" /></p>"
			+ " <p><font size=2>Infos zum Download: <br> Je nach Größe der Karte und Größe der Netzverbindung kann ein Download mehrere Stunden daueren.";

	private static final String DEFAULT_HEADER_MOBILE = "<br>Der Mobile Download (geöffnet am Handy) ladet alle nötigen Pakete zu einer Karte automatisch.</p>"
			+ "<table><tbody>";

	private static final String DEFAULT_HEADER_PC = "<br>Der PC Download kann mehrere Dateien beinhalten, die einzeln gewählt werden müssen.<br>Achtung die Karte ist unvollständig wenn nicht alle Pakete zu eine Karten vorhanden sind.</p>"
			+ "<table><tbody>";

	public static void main(String[] args) {
		try {
			if (args != null && args.length > 0) {
				String source = "";
				String target = "";
				String header = "";
				String url = "";
				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					if (arg.equals("-s"))
						source = args[i + 1].trim();
					else if (arg.equals("-t"))
						target = args[i + 1].trim();
					else if (arg.equals("-h"))
						header = args[i + 1].trim();
					else if (arg.equals("-u"))
						url = args[i + 1].trim();
					else if (arg.equals("-pc"))
						outModePC = true;
				}

				if (source.isEmpty())
					return;

				if (target.isEmpty())
					target = source;

				File file = new File(source);
				if (file.exists() && file.isDirectory()) {
					File[] files = file.listFiles();

					File htmlFile = new File(target + (outModePC ? "/pkmaps_pc.html" : "/pkmaps.html"));
					// Autoflush is on and the page is encoded as ISO-8859-1, which covers the
					// umlauts in the default texts.
					print = new PrintStream(new FileOutputStream(htmlFile), true, "ISO-8859-1");
					printHeader(header);

					String spath = file.getCanonicalPath();
					// E.g. /srv/www/maps becomes /maps/; a path without the marker is kept whole,
					// /data/maps becoming /data/maps/.
					int i = spath.indexOf(WEB_ROOT);
					if (i != -1) {
						spath = spath.substring(i + WEB_ROOT.length());
					}

					if (!spath.endsWith("/")) {
						spath += "/";
					}

					if (!spath.startsWith("/")) {
						spath = "/" + spath;
					}

					for (File f : files) {
						if (!f.isDirectory()) {
							String n = f.getName();
							// The name pattern skips parts two and up: alps_2.pk2 and alps_10.pk2
							// are skipped, while alps.pk2, alps_1.pk2 and alps_01.pk2 are listed.
							if (n.endsWith(EXT)) {
								// skip the follow-up parts of a package (name_2.pk2, name_3.pk2, ...)
								if (n.matches(".*_([2-9]|[1-9][0-9]+)\\.pk2"))
									continue;

								String path = f.getPath();
								String name = n;
								path = path.replace("\\", "/");
								path = "file://" + new File(path).getCanonicalPath() + "/atlas.mf";
								System.out.println(path);
								FileInputStream istr = Pk2FileRead.getFile(path, false, null);
								// A package whose stream or header cannot be read is skipped
								// without output.
								if (istr != null && istr.mHeader != null) {
									byte[] icon = istr.mHeader.getIconData();
									String iconUrl = null;
									if (icon != null) {
										iconUrl = toIconUrl(n, icon);
										FileOutputStream fio = new FileOutputStream(target + "/" + iconUrl);
										try {
											fio.write(icon);
										} finally {
											fio.close();
										}
									} else
									{
										// Without an embedded icon the entry refers to logo.png,
										// which this code does not write.
										iconUrl = "logo.png";
									}
									// The link base is the -u value plus the web path, e.g. myhost
									// with /maps/ gives myhost/maps/.
									printInfo(url + spath, name, istr.mHeader.getInfo(), iconUrl, istr.mHeader.getInfoUrl(), istr.mHeader.getSize(), istr.mHeader.getBlockCount());
								}
							}
						}
					}
					printHeaderEnd();
				} else {
					System.out.println("Source Dir" + source + " not found.");
				}
			} else {
				printHelp();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			if (print != null)
				print.close();
		}

	}

	/**
	 * Picks .png if the text png or PNG starts at any of the first ten bytes, as in the PNG
	 * signature, else .jpg; alps.pk2 with a PNG icon becomes alps.png.
	 */
	private static String toIconUrl(String name, byte[] icon) {
		String ext = ".jpg";
		for (int i = 0; i < 10; i++) {
			if (icon[i] == 'p' && icon[i + 1] == 'n' && icon[i + 2] == 'g' || icon[i] == 'P' && icon[i + 1] == 'N'
					&& icon[i + 2] == 'G') {
				ext = ".png";
				break;
			}
		}
		return name.replace(".pk2", ext);

	}

	private static void printInfo(String url, String filename, String info, String iconUrl, String infoUrl,
			long pksize, long bkcount) {
		// Part names match the pattern main skips: bkcount 3 for alps.pk2 gives alps.pk2,
		// alps_2.pk2, alps_3.pk2.
		String[] filenames = new String[(int) bkcount];
		String fileNameNoEx = filename.replace(".pk2", "");
		filenames[0] = filename;
		for (int i = 1; i < filenames.length; i++) {
			filenames[i] = fileNameNoEx + "_" + (i + 1) + ".pk2";
		}
		if(!url.endsWith("/"))
		{
			url+="/";
		}
		// Size uses decimal units and integer division: 2,500,000,000 bytes prints 2GB,
		// 750,000,000 prints 750MB.
		print.println(((SEP) ? "<tr>" : "") + "<td width=\"30%\">" + "<font size=4><p><strong>" + info + "</p>"
				+ ((SEP) ? "" : "") + "<img src=\"" + iconUrl + "\"/>" + "</td>" + "\n" +
				"<td>" + "<p><strong> Größe: "
				+ (pksize > 1000000000 ? (pksize / 1000000000) + "GB" : (pksize / 1000000) + "MB") + "</p>");
		if (outModePC) {
			print.println("<p><br><font size=4>PC:");
			/* Anker Beginn */
			for (int i = 0; i < filenames.length; i++) {
				if (i != 0) {
					/* Anker */
					print.println(", ");
					// Commas go between links, and a new paragraph starts before the third, fifth
					// and later odd-numbered links.
					if (i % 2 == 0)
						print.println("<p>");
				}
				print.println("<a href=\"http://" + url
						+ filenames[i] + "\">" + filenames[i] + " </a>");
			}
			/* Anker Ende */
		} else
		{
			print.println("<font size=4><p>Mobile: <a href=\"apemap://" + url 
					+ filename + "\">" + filename + "</a></p>");
		}
		print.println("</strong>" + "<font size=4><p> Mehr Info: <a href=\"http://" + infoUrl + "\">Karteninfo</a></p>"
				+ "</td>" + "<br>");
		SEP = true;
	}

	/**
	 * A non-empty -h value replaces both default header parts; outModePC must already be set,
	 * since it picks the default variant.
	 */
	private static void printHeader(String header) {
		if (header.isEmpty()) {
			header = DEFAULT_HEADER + (outModePC ? DEFAULT_HEADER_PC : DEFAULT_HEADER_MOBILE);
		}
		print.println(header);
	}

	private static void printHeaderEnd() {
		print.println("<br></tbody></table></body></html>");
	}

	public static void printHelp() {
		System.out.println("\n-pk_html " + "create a html pk2 download site source directory" + " \n options: \n -u <web address> \n -s <source directory>  \n -t <target directory \n -h \n -h header template> \n -pc pc download side");

	}
}
