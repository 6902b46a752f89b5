/*
 * Stand-in: FOP 0.94 has no SVG renderer. This one draws the pages, one below the other, through
 * FOP's Java2D renderer into Batik's SVGGraphics2D.
 */
package org.dorrator.stubs.render;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGeneratorContext;
import org.apache.batik.svggen.SVGGraphics2D;
import org.apache.fop.apps.FOPException;
import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.render.AbstractRendererMaker;
import org.apache.fop.render.Renderer;
import org.apache.fop.render.java2d.Java2DRenderer;
import org.w3c.dom.Document;

public class SVGRenderer extends Java2DRenderer {

	public static final String MIME_TYPE = "image/svg+xml";

	private OutputStream out;

	public String getMimeType() {
		return MIME_TYPE;
	}

	public void startRenderer(OutputStream out) throws IOException {
		super.startRenderer(out);
		this.out = out;
	}

	public void stopRenderer() throws IOException {
		super.stopRenderer();
		Document document = GenericDOMImplementation.getDOMImplementation()
				.createDocument("http://www.w3.org/2000/svg", "svg", null);
		SVGGraphics2D graphics = new SVGGraphics2D(SVGGeneratorContext.createDefault(document), false);
		double width = 0;
		double top = 0;
		try {
			for (int i = 0; i < getNumberOfPages(); i++) {
				// The view area is in millipoints; the renderer draws in points.
				Rectangle2D area = getPageViewport(i).getViewArea();
				SVGGraphics2D page = (SVGGraphics2D) graphics.create();
				page.translate(0, top);
				print(page, new PageFormat(), i);
				page.dispose();
				width = Math.max(width, area.getWidth() / 1000);
				top += area.getHeight() / 1000;
			}
		} catch (FOPException e) {
			throw new IOException(e.getMessage());
		} catch (PrinterException e) {
			throw new IOException(e.getMessage());
		}
		graphics.setSVGCanvasSize(new Dimension((int) Math.ceil(width), (int) Math.ceil(top)));
		OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");
		graphics.stream(writer, true);
		writer.flush();
	}

	public static class Maker extends AbstractRendererMaker {

		public Renderer makeRenderer(FOUserAgent userAgent) {
			return new SVGRenderer();
		}

		public boolean needsOutputStream() {
			return true;
		}

		public String[] getSupportedMimeTypes() {
			return new String[] { MIME_TYPE };
		}
	}
}
