package me.gall.verdandi;

import com.engine.core.ui.GameConfig;
import com.engine.core.ui.GfxCanvas;
import com.engine.core.ui.ImageLoader;

import java.io.InputStream;

/**
 * Image creation and drawing helpers built on the engine's ImageLoader and GfxCanvas, loaded by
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
	ImageLoader createMutableAlphaImage(int width, int height, int alpha);

	ImageLoader createMutableTransparentImage(int w, int h);

	/**
	 * sampleSize is passed in together with the stream; whether it scales the decoded image down
	 * is up to the implementation.
	 */
	public ImageLoader createSampleImage(final InputStream is,
			final int sampleSize);

	public void drawFilterImage(GfxCanvas canvas, ImageLoader img, int x, int y,
			int width, int height);

	public void drawGrayscaleImage(GfxCanvas canvas, ImageLoader img, int x,
			int y);

	public void drawMirrorImage(GfxCanvas canvas, ImageLoader img, int x, int y,
			int orientation);

	public void drawTransparentImage(GfxCanvas canvas, ImageLoader img, int x,
			int y, int level);

	public void drawZoomImage(GfxCanvas canvas, ImageLoader img, int x, int y,
			int toWidth, int toHeight, boolean keepSize);

	GameConfig getCustomSizeFont(int size, int type, int style);

	ImageLoader getImageFromUrl(String url);

	/**
	 * Takes the loader that holds the image resources to free; after this call the loader should
	 * not be drawn again.
	 */
	public void recycle(ImageLoader loader);
}
