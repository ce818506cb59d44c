/*
 * Builds an SVG document as text. Subclasses append rect and text elements to body, then call
 * write once with the page size, which wraps body in the XML header and the svg root element.
 */
package svg;

import java.awt.Color;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;

/**
 * The SVG text of a chart and how it is written to its file.
 */
abstract class SVGChart {

	protected StringBuilder body = new StringBuilder();

	protected void rect(double x, double y, double width, double height, Color fill, Color stroke) {
		// Locale.US keeps a decimal point in the coordinates under any default locale, and the
		// stroke attribute is left out when stroke is null.
		body.append(String.format(Locale.US, "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\" fill=\"%s\"%s/>\n",
				x, y, width, height, toSVG(fill), stroke == null ? "" : " stroke=\"" + toSVG(stroke) + "\""));
	}

	/**
	 * @return the colour as an SVG colour value, e.g. "#ff0000"
	 */
	private static String toSVG(Color c) {
		// Alpha is dropped: Color(0, 128, 255) gives "#0080ff".
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	protected void text(double x, double y, String text, boolean vertical) {
		// & is escaped before < so that the & of &lt; is not escaped a second time.
		body.append(String.format(Locale.US, "<text x=\"%.1f\" y=\"%.1f\" font-family=\"sans-serif\" font-size=\"10\"%s>%s</text>\n",
				x, y, vertical ? String.format(Locale.US, " transform=\"rotate(90 %.1f %.1f)\"", x, y) : "",
				text.trim().replace("&", "&amp;").replace("<", "&lt;")));
	}

	protected void write(String file, double width, double height) throws IOException {
		PrintWriter out = new PrintWriter(file, "UTF-8");
		out.printf(Locale.US, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"%.0f\" height=\"%.0f\">\n", width, height);
		out.print(body);
		out.print("</svg>\n");
		out.close();
		// PrintWriter swallows write errors, so checking for an error after close is what turns a
		// failed write into an IOException.
		if (out.checkError())
			throw new IOException("Could not write " + file);
	}
}
