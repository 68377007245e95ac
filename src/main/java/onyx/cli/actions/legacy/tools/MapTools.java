/*
 * Dispatches to a legacy tool: backslashes in every argument are first rewritten to forward
 * slashes in place, then the first argument matching an action flag passes the whole array to that
 * tool's main. With no arguments or no match it prints usage, assembled by calling the listed
 * tools' main with null so each prints its own help.
 */
package onyx.cli.actions.legacy.tools;

public class MapTools {

	public static void main(String[] args) {
		if (args.length > 0) {			
			if (args.length > 0)
				normArgs(args);

			for (int i = 0; i < args.length; i++) {
				String arg = args[i].trim();
				if (arg.equals("-osm_load")) {
					OSMMapDownloader.main(args);
					return;
				} else if (arg.equals("-osm_concat")) {
					OSMTileConcat.main(args);
					return;
				} else if (arg.equals("-osm_pk")) {
					OSMTileToPk.main(args);
					return;
				} 
				 else if (arg.equals("-osm_franz")) {
					KompassToOSM.main(args);
					return;
				} else if (arg.equals("-pk_html")) {
					PkToHTML.main(args);
					return;
				}
			}
		}
		printHelp();
	}

	private static void normArgs(String[] args) {
		for (int i = 0; i < args.length; i++) {
			args[i] = args[i].replace('\\', '/'); 
		}
	}

	private static void printHelp() {
		
		System.out.println("\nUsage: java -jar onyxtool.jar [Action] \n\n Actions:");
		
		OSMMapDownloader.main(null);
		OSMTileConcat.main(null);
		OSMTileToPk.main(null);
		PkToHTML.main(null);
	}

}
