/*
 * Stand-in: FOP 0.94 has no JPEG renderer. This one draws the first page with FOP's Java2D
 * renderer and writes it with ImageIO.
 */
package org.dorrator.stubs.render;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;

import javax.imageio.ImageIO;

import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererMaker;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.java2d.Java2DRenderer;

public class JPEGRenderer extends Java2DRenderer {

	public static final String MIME_TYPE = "image/jpeg";

	private OutputStream out;

	public String getMimeType() {
		return MIME_TYPE;
	}

	public void startRenderer(OutputStream out) throws IOException {
		super.startRenderer(out);
		this.out = out;
	}

	/** JPEG has no alpha, so the page is drawn on an RGB image. */
	protected BufferedImage getBufferedImage(int width, int height) {
		return new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
	}

	public void stopRenderer() throws IOException {
		super.stopRenderer();
		try {
			if (getNumberOfPages() > 0)
				ImageIO.write(getPageImage(0), "jpeg", out);
		} catch (FOPException e) {
			throw new IOException(e.getMessage());
		}
	}

	public static class Maker extends AbstractRendererMaker {

		public Renderer makeRenderer(FOUserAgent userAgent) {
			return new JPEGRenderer();
		}

		public boolean needsOutputStream() {
			return true;
		}

		public String[] getSupportedMimeTypes() {
			return new String[] { MIME_TYPE };
		}
	}
}
