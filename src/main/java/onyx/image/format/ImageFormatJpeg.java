/*
 * JPEG writer with a quality setting. withQuality makes linked copies whose origin chain leads
 * back to the shared instance. write strips alpha and encodes through the first registered ImageIO
 * JPEG writer.
 */
package onyx.image.format;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.imageio.stream.FileImageOutputStream;

import onyx.image.ImageHelper;

public class ImageFormatJpeg extends ImageFormat {

	private int quality = 70;
	private ImageFormat origin;

	@Override
	public ImageFormatJpeg withQuality(int q) {
		// Returns a new object rather than changing this one, so the shared JPEG constant keeps
		// quality 70.
		ImageFormatJpeg ret = new ImageFormatJpeg();
		ret.origin = this;
		ret.quality = q;
		return ret;
	}
	
	public int getQuality() {
		return quality;
	}
	
	@Override
	public ImageFormat getOrigin() {
		// Walks the chain, so JPEG.withQuality(80).withQuality(90).getOrigin() returns JPEG.
		if(origin!=null) {
			return origin.getOrigin();
		}
		return super.getOrigin();
	}
	
	@Override
	public void write(BufferedImage source, File destFile) throws IOException {
		// FileImageOutputStream does not truncate an existing file, so stale bytes would remain
		// after a shorter image.
		if(destFile.exists()) {
			destFile.delete();
		}
		
		BufferedImage image = ImageHelper.removeAlphaChannel(source);

		FileImageOutputStream out = new FileImageOutputStream(destFile);
		ImageWriter writer = ImageIO.getImageWritersByFormatName("jpg").next();
		try {
			writer.setOutput(out);

			writer.write(null, new IIOImage(image, null, null), getJpegParams(quality));
		} finally {
			writer.dispose();
			out.close();
		}
	}

	private JPEGImageWriteParam getJpegParams(int quality) {
		// Outside 25..99 the writer's default quality is used; inside it, 70 gives an explicit
		// 0.7.
		if (quality < 25 || quality >= 100) {
			return new JPEGImageWriteParam(null);
		}
		JPEGImageWriteParam params = new JPEGImageWriteParam(null);
		params.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);

		params.setCompressionQuality(this.quality / 100.0f);
		return params;
	}

}
