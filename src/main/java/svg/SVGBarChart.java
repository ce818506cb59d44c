package svg;

import java.awt.Color;
import java.io.IOException;
import java.util.Locale;
import java.util.Vector;

/**
 * A bar chart of the mean levels (percent) a site: the bars are spaced along the axis by the
 * distances between the sites (at least 20 units), a NaN level has no bar, and negative levels
 * reach below the axis. Written to svgArgs[0].
 */
public class SVGBarChart extends SVGChart {

	private static final int LEFT = 40;
	private static final int TOP = 50;
	private static final int MIN_DISTANCE = 20;
	private static final int BAR = 8;

	/**
	 * One bar a site, in the methylated colour.
	 */
	public SVGBarChart(double[] levels, int[] distances, Vector<String> xLabels, SVGColorScheme colors,
			String identifier, String[] svgArgs) throws IOException {
		this(new double[][] {levels}, new Color[] {colors.getMethylatedColor()}, new String[] {identifier},
				distances, xLabels, svgArgs);
	}

	/**
	 * Two bars a site, levels1 in the methylated and levels2 in the not-methylated colour.
	 */
	public SVGBarChart(double[] levels1, double[] levels2, int[] distances, Vector<String> xLabels,
			SVGColorScheme colors, String identifier1, String identifier2, String[] svgArgs) throws IOException {
		this(new double[][] {levels1, levels2},
				new Color[] {colors.getMethylatedColor(), colors.getNotMethylatedColor()},
				new String[] {identifier1, identifier2}, distances, xLabels, svgArgs);
	}

	private SVGBarChart(double[][] levels, Color[] fills, String[] identifiers, int[] distances,
			Vector<String> xLabels, String[] svgArgs) throws IOException {
		double below = 0;
		for (double[] set : levels)
			for (double level : set)
				if (level < 0)
					below = 100;
		double axis = TOP + 100;

		// legend
		for (int s = 0; s < identifiers.length; s++) {
			rect(LEFT, 5 + s * 15, 10, 10, fills[s], null);
			text(LEFT + 15, 15 + s * 15, identifiers[s], false);
		}
		text(5, TOP + 5, "100%", false);

		double x = LEFT;
		for (int k = 0; k < levels[0].length; k++) {
			x += Math.max(distances[k], MIN_DISTANCE);
			for (int s = 0; s < levels.length; s++) {
				double level = levels[s][k];
				if (Double.isNaN(level))
					continue;
				rect(x + s * BAR, level >= 0 ? axis - level : axis, BAR, Math.abs(level),
						fills[s], null);
			}
			text(x + 3, axis + below + 10, xLabels.get(k), true);
		}
		x += Math.max(distances[distances.length - 1], MIN_DISTANCE);
		body.append(String.format(Locale.US,
				"<line x1=\"%d\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"black\"/>\n", LEFT, axis, x, axis));
		write(svgArgs[0], x + LEFT, axis + below + 80);
	}
}
