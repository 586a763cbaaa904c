/*
 * Turns an SWT Image into file bytes in the given SWT format constant by saving its pixel data
 * through an ImageLoader into memory.
 */
package app.core.util;

import java.io.ByteArrayOutputStream;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;

/**
 * Encodes SWT images into the bytes of an image file format.
 */
public class ImageCodec {
	private ImageCodec() {}

	public static byte[] encode(Image image, int format) {
		ImageLoader loader = new ImageLoader();
		// getImageData returns the pixel data separately from the image, which stays with the
		// caller to dispose.
		loader.data = new ImageData[] { image.getImageData() };
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		loader.save(out, format);
		return out.toByteArray();
	}
}
