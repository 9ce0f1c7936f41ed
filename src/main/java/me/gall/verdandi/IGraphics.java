package me.gall.verdandi;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import java.io.InputStream;

/**
 * Image creation and drawing helpers built on MIDP's Image and Graphics, loaded by
 * APIBridge from impl.Graphics.
 */
public abstract interface IGraphics {
	/**
	 * Values for the orientation argument of drawMirrorImage.
	 */
	public static final int HORIZONTAL = 1;
	public static final int VERTICAL = 0;

	/**
	 * The alpha argument sets the opacity of the new image.
	 */
	Image createMutableAlphaImage(int width, int height, int alpha);

	Image createMutableTransparentImage(int w, int h);

	/**
	 * sampleSize is passed in together with the stream; whether it scales the decoded image down
	 * is up to the implementation.
	 */
	public Image createSampleImage(final InputStream is,
			final int sampleSize);

	public void drawFilterImage(Graphics canvas, Image img, int x, int y,
			int width, int height);

	public void drawGrayscaleImage(Graphics canvas, Image img, int x,
			int y);

	public void drawMirrorImage(Graphics canvas, Image img, int x, int y,
			int orientation);

	public void drawTransparentImage(Graphics canvas, Image img, int x,
			int y, int level);

	public void drawZoomImage(Graphics canvas, Image img, int x, int y,
			int toWidth, int toHeight, boolean keepSize);

	Font getCustomSizeFont(int size, int type, int style);

	Image getImageFromUrl(String url);

	/**
	 * Takes the image whose resources are freed; after this call the image should not be drawn
	 * again.
	 */
	public void recycle(Image image);
}
