/*
 * Image writers: the base class saves through ImageIO, taking the format name from the file
 * extension, and the static PNG and JPEG instances are the starting points for callers.
 */
package onyx.image.format;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import shared.onyx.io.FileIo;

public class ImageFormat {

	public static final ImageFormat PNG = new ImageFormat();
	public static final ImageFormatJpeg JPEG = new ImageFormatJpeg();

	protected ImageFormat() {

	}

	/**
	 * The base format has no quality setting and returns itself.
	 */
	public ImageFormat withQuality(int quality) {
		return this;
	}
	
	public void write(BufferedImage image, File destFile) throws Exception {
		String ext = FileIo.getExt(destFile.getName()).substring(1);
		
		// ImageIO returns false when no writer matches the format name, and that is turned into an
		// exception.
		if(!ImageIO.write(image, ext, destFile)) {
			throw new Exception("Save failed '"+destFile+"'!");
		}
	}

	public ImageFormat getOrigin() {
		return this;
	}
}
