/*
 * Collects overlays in memory as they are written and saves them all at once on close.
 * writeOverlay only appends to a list, and close opens the destination file and passes the whole
 * list to the subclass's storeOverlays.
 */
package shared.onyx.map.overlay.importexport;

import java.io.FileOutputStream;
import java.io.OutputStream;

import shared.onyx.map.overlay.AOverlay;
import shared.onyx.util.VectorNS;

/**
 * Saves a set of overlays to a file. Overlays are cached in memory.
 */
public abstract class BufferedOverlayWriter implements IOverlayWriter {

	private VectorNS<AOverlay>	mOverlays	= new VectorNS<AOverlay>();
	private String				mFilename;

	protected BufferedOverlayWriter(String destFilename) {
		mFilename = destFilename;
	}

	@Override
	public void writeOverlay(AOverlay ovl) throws Exception {
		mOverlays.addElement(ovl);
	}

	@Override
	public void close() throws Exception {
		// The stream is closed in finally even when storeOverlays throws. If the file cannot be
		// opened, ostream stays null and nothing is closed.
		FileOutputStream ostream = null;
		try {
			ostream = new FileOutputStream(mFilename);
			storeOverlays(ostream, mOverlays);
		} finally {
			if (ostream != null) {
				ostream.close();
			}
		}
	}

	protected abstract void storeOverlays(OutputStream ostream, VectorNS<AOverlay> mOverlays);

	@Override
	public abstract void setDefaultColor(int color);

}
