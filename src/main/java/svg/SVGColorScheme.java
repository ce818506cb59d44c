package svg;

import java.awt.Color;

/**
 * The colours of the charts. A scheme's name lists, joined by '-', the colours (names of
 * java.awt.Color's constants) for methylated, not methylated, no data and the stroke, e.g.
 * "red-blue-white-gray".
 */
public class SVGColorScheme {

	private Color methylatedColor;
	private Color notMethylatedColor;
	private Color noDataColor;
	private Color strokeColor;

	public SVGColorScheme(String name) {
		String[] names = name.split("-");
		try {
			methylatedColor = (Color) Color.class.getField(names[0]).get(null);
			notMethylatedColor = (Color) Color.class.getField(names[1]).get(null);
			noDataColor = (Color) Color.class.getField(names[2]).get(null);
			strokeColor = (Color) Color.class.getField(names[3]).get(null);
		} catch (Exception e) {
			throw new IllegalArgumentException("Unknown color scheme " + name, e);
		}
	}

	public Color getMethylatedColor() {
		return methylatedColor;
	}

	public void setMethylatedColor(Color c) {
		this.methylatedColor = c;
	}

	public Color getNotMethylatedColor() {
		return notMethylatedColor;
	}

	public void setNotMethylatedColor(Color c) {
		this.notMethylatedColor = c;
	}

	public Color getNoDataColor() {
		return noDataColor;
	}

	public void setNoDataColor(Color c) {
		this.noDataColor = c;
	}

	public Color getStrokeColor() {
		return strokeColor;
	}

	public void setStrokeColor(Color c) {
		this.strokeColor = c;
	}
}
