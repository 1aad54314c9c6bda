// Stands in for the native JPEG decoder (JNI.pack.JpegDecoder), handing on to javax.imageio.
package JNI.pack;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

@Implements(value = JpegDecoder.class, isInAndroidSdk = false)
public class ShadowJpegDecoder {
	private static int width, height;

	@Implementation
	protected static int[] decodeJpeg(byte[] data, int length) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data, 0, length));
			if (img == null) return null;
			width = img.getWidth();
			height = img.getHeight();
			return img.getRGB(0, 0, width, height, null, 0, width);
		} catch (IOException e) {
			return null;
		}
	}

	@Implementation protected static int getWidth() { return width; }
	@Implementation protected static int getHeight() { return height; }
}
