/*
 * Stand-in: FOP 0.94 has no MIF renderer. This one writes the pages' text as MIF paragraphs, one
 * for each block, one ParaLine for each of its lines.
 */
package org.dorrator.stubs.render;

import java.awt.geom.Rectangle2D;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.fop.apps.FOUserAgent;
import org.apache.fop.area.Block;
import org.apache.fop.area.CTM;
import org.apache.fop.area.LineArea;
import org.apache.fop.area.inline.InlineArea;
import org.apache.fop.area.inline.SpaceArea;
import org.apache.fop.area.inline.WordArea;
import org.apache.fop.render.AbstractRendererMaker;
import org.apache.fop.render.PrintRenderer;
import org.apache.fop.render.Renderer;

public class MIFRenderer extends PrintRenderer {

	public static final String MIME_TYPE = "application/mif";

	private Writer writer;
	private StringBuffer line = new StringBuffer();
	private List<String> lines = new ArrayList<String>();

	public String getMimeType() {
		return MIME_TYPE;
	}

	public void startRenderer(OutputStream out) throws IOException {
		super.startRenderer(out);
		writer = new OutputStreamWriter(out, "ISO-8859-1");
		writer.write("<MIFFile 5.00>\n<TextFlow\n");
	}

	public void stopRenderer() throws IOException {
		writer.write(">\n");
		writer.flush();
		super.stopRenderer();
	}

	protected void renderBlock(Block block) {
		endPara();
		super.renderBlock(block);
		endPara();
	}

	protected void renderLineArea(LineArea area) {
		line.setLength(0);
		super.renderLineArea(area);
		if (line.length() > 0)
			lines.add(line.toString());
	}

	protected void renderWord(WordArea word) {
		line.append(word.getWord());
		super.renderWord(word);
	}

	protected void renderSpace(SpaceArea space) {
		line.append(space.getSpace());
		super.renderSpace(space);
	}

	private void endPara() {
		if (lines.isEmpty())
			return;
		try {
			writer.write(" <Para\n");
			for (String text : lines)
				writer.write("  <ParaLine <String `" + escape(text) + "'>>\n");
			writer.write(" >\n");
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		lines.clear();
	}

	private static String escape(String text) {
		return text.replace("\\", "\\\\").replace(">", "\\>").replace("'", "\\q").replace("`", "\\Q")
				.replace("\t", "\\t");
	}

	protected void startVParea(CTM ctm, Rectangle2D clippingRect) {
	}

	protected void endVParea() {
	}

	protected void renderInlineAreaBackAndBorders(InlineArea area) {
	}

	public static class Maker extends AbstractRendererMaker {

		public Renderer makeRenderer(FOUserAgent userAgent) {
			return new MIFRenderer();
		}

		public boolean needsOutputStream() {
			return true;
		}

		public String[] getSupportedMimeTypes() {
			return new String[] { MIME_TYPE };
		}
	}
}
