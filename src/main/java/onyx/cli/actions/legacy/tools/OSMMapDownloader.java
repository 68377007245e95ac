/*
 * Starts an OpenMapDownloader for a map description file and prints its progress through an
 * overridden onProgress. Two entry points behave the same way: executeTyped, which receives the
 * file as the annotated parameter of the "osmdownload" action, and main, which reads the path that
 * follows -d. A missing file is reported instead of downloaded, and exceptions are printed.
 */
package onyx.cli.actions.legacy.tools;

import java.io.File;

import onyx.cli.core.Action;
import onyx.cli.core.Parameter;
import onyx.cli.core.ToolActionBase;
import onyx.map.osmdownload.OpenMapDownloader;

@Action(name = "osmdownload", description="Downloads a map from an open MapServer")

public class OSMMapDownloader extends ToolActionBase {

	public void executeTyped(
			@Parameter(name="inputFile", description = "File containing all infos about the map") File inputFile) {
		try {
			// Throwing here routes the missing-file case into the same catch that prints download
			// errors.
			if(!inputFile.exists()){
				throw new Exception("Input file does not exist '"+inputFile+"'!");
			}
					
			OpenMapDownloader openMapDownloader = new OpenMapDownloader(inputFile.getAbsolutePath()) {
				@Override
				protected void onProgress(int percentDone, int errCount, int okCount, String dataRateFormated) {
					System.out.println("progress: " + percentDone + "% err: " + errCount + "ok: " + okCount + " Rate: " + dataRateFormated);
				}
			};
			openMapDownloader.startDownload();

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	/**
	 * Sample key=value description content shown after the usage line; the static help prints it
	 * by creating a throwaway instance.
	 */
	@Override
	public String getAdditonalHelpInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append("\nSample input file content:\n");
		sb.append("  urlTpl=http://yourserver.com/{z}/{y}/{x}.png\n");
		sb.append("  dstTpl=kompass_map2/kompass{zoom}/{zoom}/{x}/{y}.png\n");
		sb.append("  boundingBox0=atbox.trk\n");
		sb.append("  zoomStart=8\n");
		sb.append("  zoomEnd=10\n");
		sb.append("  writeAtlas=false\n");
		sb.append("  EncryptionMode=4\n");
		sb.append("  mapName=Kompass.V2");
		return sb.toString();
	}

	public static void main(String[] args) {
		try {
			if (args != null && args.length > 0) {
				String source = "";
				String path = null;
				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					// Only -d is read; other arguments, including the -osm_load flag that MapTools
					// passes through, are ignored.
					if (arg.equals("-d"))
						source = args[i + 1].trim();

				}
				File mfFile = new File(source);
				if (mfFile.exists()) {

					OpenMapDownloader openMapDownloader = new OpenMapDownloader(mfFile.getAbsolutePath()) {
						@Override
						protected void onProgress(int percentDone, int errCount, int okCount, String dataRateFormated) {
							System.out.println("progress: " + percentDone + "% err: " + errCount + "ok: " + okCount + " Rate: " + dataRateFormated);
						}
					};
					openMapDownloader.startDownload();

				} else {
					System.out.println("MF-File=" + source + " not found.");
				}
			} else {
				printHelp();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	

	
	public static void printHelp() {
		System.out.println("\n-osm_load " + "load the osm tiled from web" + " \n options: \n -d download description file <file.mf>");
		System.out.println(new OSMMapDownloader().getAdditonalHelpInfo());
	}
}
