/*
 * Configures and starts an OpenMapConcatenator that, per its help text, joins 256px tiles from a
 * source directory into 512px tiles. Options may come in any order; -s, -t and -q take the
 * following argument. If the source holds atlas.mf, its properties feed the ApemapMapImagePatcher,
 * which is attached unless -no_npg is given.
 */
package onyx.cli.actions.legacy.tools;

import java.io.File;

import onyx.cli.actions.map.OpenMapConcatenator;
import onyx.io.pk.ApemapMapImagePatcher;
import onyx.io.pk.MapManifestTemplate;
import onyx.map.CompressionLevels;

import shared.onyx.util.MyHashtable;
import shared.onyx.util.MyHashtableKeepOrder;

public class OSMTileConcat {

	public static void main(String[] args) {
		try {
			if (args != null && args.length > 0) {
				String source = null;
				String target = null;
				String name = null;
				boolean highFormat = false;
				boolean forceJpg = false;
				boolean noNpg = false;
				CompressionLevels compressionLevels = null;
				for (int i = 0; i < args.length; i++) {
					String arg = args[i].trim();
					if (arg.equals("-s")) {
						source = args[i + 1].trim();
						// The source is normalized to forward slashes so the atlas.mf path built
						// from it uses one separator style.
						source = source.replace('\\', '/');
					} else if (arg.equals("-t")) {
						target = args[i + 1].trim();
					} else if (arg.equals("-h")) {
						highFormat = true;
					} else if (arg.equals("-j")) {
						forceJpg = true;
					} else if (arg.equals("-no_npg")) {
						noNpg = true;
					} else if (arg.equals("-q")) {
						// The -q value goes to CompressionLevels as text in the help's form
						// zoom=quality,zoom=quality; without -q the levels stay null.
						compressionLevels = new CompressionLevels(args[i + 1].trim());
					} 
					
				}
				System.out.println(" source " + source);
				// Without -s nothing runs after the source line is printed; help appears only when
				// the given source does not exist.
				if (source != null) {
					File sourceFile = new File(source);
					// Without -t the concatenator receives a null target.
					File targetFile = target != null ? new File(target) : null;
					File atlasFile = new File(source + "/atlas.mf");
					// Starts empty so the patcher still gets a table when atlas.mf is absent.
					MyHashtable propertiesAtlas = new MyHashtableKeepOrder();					
					if (sourceFile.exists()) {
						if (atlasFile.exists()) {
							propertiesAtlas = MapManifestTemplate.loadProps(atlasFile);
						}
						boolean patch = !noNpg;
						OpenMapConcatenator concat = new OpenMapConcatenator(sourceFile, targetFile).setImagePatcher(patch ? new ApemapMapImagePatcher(propertiesAtlas) : null);
						concat.setCompressionLevels(compressionLevels);
						concat.setHighFormat(highFormat);
						concat.setForceJpg(forceJpg);					
						concat.start();

					} else {
						printHelp();
					}
				}
			} else {
				printHelp();
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	public static void printHelp() {
		System.out.println("\n-osm_concat " + "concat 256px tileds to 512px tileds (OSM High Format)"
				+ " \n options: \n -s <source directory> \n -t  <traget directory> \n -h osm input high Format  \n -j force jpg Format \n -no_npg non't convert to npg format \n -q compress quality(%) <zoomlevel1=qualitiy,zoomlevel2=qualitiy,...>");

	}
}
