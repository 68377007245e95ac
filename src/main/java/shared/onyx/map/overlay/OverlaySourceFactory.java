/*
 * Builds one overlay source from a list of files: a reader that already is an IOverlaySource is
 * used directly, and all other readers are merged into a single InMemoryOverlaySource with the
 * given parameters. The call returns only when exactly one source results; any other count throws.
 */
package shared.onyx.map.overlay;

import shared.onyx.location.ICoordinateConverter;
import shared.onyx.map.overlay.importexport.IOverlayReader;
import shared.onyx.map.overlay.importexport.OverlayReaderFactory;
import shared.onyx.util.VectorNS;

public class OverlaySourceFactory
{
	public static IOverlaySource createOverlaySource(String [] files,
													 InMemoryOverlaySource.Parameters parameters) throws Exception
	{
		VectorNS<IOverlaySource> overlaySources = new VectorNS<IOverlaySource>();
		VectorNS<IOverlayReader> overlayReaders = new VectorNS<IOverlayReader>();

		for (String file : files)
		{
			IOverlayReader reader = OverlayReaderFactory.createOverlayReader(file,
				ICoordinateConverter.NoCoordinateConversion,false);

			// A file that no reader accepts stops the whole call, and the exception names the
			// file.
			if (reader==null)
				throw new Exception("Creating overlay reader for file \""+file+"\" failed!");

			if (reader instanceof IOverlaySource)
				overlaySources.addElement((IOverlaySource) reader);
			else
				overlayReaders.addElement(reader);
		}

		if (overlayReaders.size()>0)
		{
			overlaySources.addElement(new InMemoryOverlaySource(overlayReaders.toArray(new IOverlayReader[overlayReaders.size()]),
															parameters));
		}

		// For example, one source-type file plus any plain reader gives two sources and throws,
		// and an empty file list gives zero sources and throws too.
		if (overlaySources.size()==1)
			return overlaySources.elementAt(0);

		throw new Exception("Multi overlay sources need to be implemented!");
	}
}
