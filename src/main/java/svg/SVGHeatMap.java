package svg;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

/**
 * The pattern map: one row a read, one column a site, each cell coloured by its code (1
 * methylated, -1 not methylated, 0 no data), then a row of each column's mean level, coloured from
 * the not-methylated colour at 0 to the methylated colour at 100% or, when relative, at the highest
 * mean. With five svgArgs the cells get borders in the stroke colour. Written to svgArgs[0].
 */
public class SVGHeatMap extends SVGChart {

	private static final int CELL = 20;
	private static final int LEFT = 10;
	private static final int TOP = 50;

	public SVGHeatMap(double[][] matrix, Vector<String> xLabels, SVGColorScheme colors, String identifier,
			String title, boolean relative, String[] svgArgs) throws IOException {
		Color stroke = svgArgs.length == 5 ? colors.getStrokeColor() : null;
		text(LEFT, 20, title, false);
		text(LEFT, 40, identifier, false);

		double[] means = new double[xLabels.size()];
		double top = 0;
		for (int c = 0; c < means.length; c++) {
			double meth = 0;
			double sum = 0;
			for (double[] row : matrix) {
				if (c < row.length && row[c] != 0) {
					sum++;
					if (row[c] == 1)
						meth++;
				}
			}
			means[c] = meth / sum;
			if (means[c] > top)
				top = means[c];
		}
		if (!relative || top == 0)
			top = 1;

		for (int r = 0; r < matrix.length; r++) {
			for (int c = 0; c < matrix[r].length; c++) {
				Color fill = matrix[r][c] == 1 ? colors.getMethylatedColor()
						: matrix[r][c] == -1 ? colors.getNotMethylatedColor() : colors.getNoDataColor();
				rect(LEFT + c * CELL, TOP + r * CELL, CELL, CELL, fill, stroke);
			}
		}
		double meanRow = TOP + (matrix.length + 1) * CELL;
		for (int c = 0; c < means.length; c++) {
			Color fill = Double.isNaN(means[c]) ? colors.getNoDataColor()
					: mix(colors.getNotMethylatedColor(), colors.getMethylatedColor(), means[c] / top);
			rect(LEFT + c * CELL, meanRow, CELL, CELL, fill, stroke);
			text(LEFT + c * CELL + 5, meanRow + CELL + 5, xLabels.get(c), true);
		}
		write(svgArgs[0], 2 * LEFT + means.length * CELL, meanRow + CELL + 60);
	}

	private static Color mix(Color from, Color to, double share) {
		return new Color((int) Math.round(from.getRed() + (to.getRed() - from.getRed()) * share),
				(int) Math.round(from.getGreen() + (to.getGreen() - from.getGreen()) * share),
				(int) Math.round(from.getBlue() + (to.getBlue() - from.getBlue()) * share));
	}
}
