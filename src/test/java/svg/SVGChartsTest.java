/*
 * Checks the SVG heat map and bar charts by reading the rect elements back out of the written
 * files and comparing their positions, heights and fills under the red-blue-white-gray scheme.
 * heatMap draws a two-row matrix with three site labels, checks the label, row and value titles,
 * and returns the map's rects. The bar chart test reads the same rects from three chart variants.
 */
package svg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SVGChartsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static final String RED = "#ff0000";
	private static final String BLUE = "#0000ff";
	private static final String WHITE = "#ffffff";
	private static final String PURPLE = "#800080";

	private final SVGColorScheme colors = new SVGColorScheme("red-blue-white-gray");
	private final Vector<String> labels = new Vector<String>(Arrays.asList("CG1   ", "CG2   ", "CG3   "));

	/** The rects of an SVG file: x, y, width, height, fill and stroke. */
	private List<String[]> rects(File svg) throws Exception {
		// Matches attributes only in this order, and since stroke is optional, index 5 of an entry
		// is null when a rect has no stroke.
		Matcher m = Pattern.compile("<rect x=\"([^\"]*)\" y=\"([^\"]*)\" width=\"([^\"]*)\" height=\"([^\"]*)\" fill=\"([^\"]*)\"(?: stroke=\"([^\"]*)\")?/>")
				.matcher(new String(Files.readAllBytes(svg.toPath())));
		List<String[]> rects = new ArrayList<String[]>();
		while (m.find())
			rects.add(new String[] {m.group(1), m.group(2), m.group(3), m.group(4), m.group(5), m.group(6)});
		return rects;
	}

	private List<String[]> heatMap(double[][] matrix, boolean relative, int args) throws Exception {
		// The file name carries both options, so two maps drawn in one test do not overwrite each
		// other.
		File file = new File(tmp.getRoot(), "map" + relative + args + ".svg");
		// Only the path is set, but an array of 5 instead of 4 makes every rect carry the #808080
		// stroke, as the first test checks.
		String[] svgArgs = new String[args];
		svgArgs[0] = file.getPath();
		new SVGHeatMap(matrix, labels, colors, "5mC + 5hmC", "Pattern", relative, svgArgs);
		String text = new String(Files.readAllBytes(file.toPath()));
		assertTrue(text.contains(">CG2</text>") && text.contains(">Pattern</text>") && text.contains(">5mC + 5hmC</text>"));
		return rects(file);
	}

	/** x, y, height and fill of a bar */
	private static List<String> bar(String[] r) {
		return Arrays.asList(r[0], r[1], r[3], r[4]);
	}

	private static String fills(List<String[]> rects) {
		StringBuilder sb = new StringBuilder();
		for (String[] r : rects)
			sb.append(r[4]).append(' ');
		return sb.toString().trim();
	}

	@Test
	public void patternMapCellsMeanRowAndBorders() throws Exception {
		// Cell fills show 1 as red, -1 as blue and 0 as white. A column of zeros gives the no-data
		// white in the mean row, and 1 with -1 averages to purple.
		double[][] matrix = {{1, -1, 0}, {1, 1, 0}};
		List<String[]> plain = heatMap(matrix, false, 4);
		// two rows of cells, then the mean row: 100%, 50%, no data
		assertEquals(String.join(" ", RED, BLUE, WHITE, RED, RED, WHITE, RED, PURPLE, WHITE), fills(plain));
		assertEquals(null, plain.get(0)[5]);
		assertEquals("one row below the cells", "110.0", plain.get(6)[1]);

		for (String[] r : heatMap(matrix, false, 5))
			assertEquals("#808080", r[5]);
	}

	@Test
	public void relativeColorsTopTheMeanRowAtTheHighestMean() throws Exception {
		double[][] matrix = {{1, -1, -1}, {-1, -1, 0}};
		List<String[]> absolute = heatMap(matrix, false, 4);
		// In absolute colors the means 50%, 0% and 0% give purple, blue and blue; in relative
		// colors the 50% is the highest mean and gets the full red.
		List<String[]> relative = heatMap(matrix, true, 4);
		assertEquals(PURPLE + " " + BLUE + " " + BLUE, fills(absolute.subList(6, 9)));
		assertEquals(RED + " " + BLUE + " " + BLUE, fills(relative.subList(6, 9)));
	}

	@Test
	public void barChartsSpaceTheirBarsByDistances() throws Exception {
		File single = tmp.newFile("single.svg");
		new SVGBarChart(new double[] {50, Double.NaN, 100}, new int[] {5, 30, 10, 4}, labels, colors, "5mC", new String[] {single.getPath()});
		// The NaN value gets no rect, so only the legend and two bars remain. Heights run one unit
		// per percent up from the axis at y 150, so the 50% bar starts at 100.
		List<String[]> bars = rects(single);
		// after the legend: x at 40 + 20, no bar at 40 + 20 + 30, then 40 + 20 + 30 + 20
		assertEquals(3, bars.size());
		assertEquals(Arrays.asList("60.0", "100.0", "50.0", RED), bar(bars.get(1)));
		assertEquals(Arrays.asList("110.0", "50.0", "100.0", RED), bar(bars.get(2)));

		File difference = tmp.newFile("difference.svg");
		new SVGBarChart(new double[] {-25, 10, 0}, new int[] {5, 30, 10, 4}, labels, colors, "5hmC", new String[] {difference.getPath()});
		assertEquals("below the axis at 150", Arrays.asList("60.0", "150.0", "25.0", RED), bar(rects(difference).get(1)));

		File dual = tmp.newFile("dual.svg");
		new SVGBarChart(new double[] {50, 20, 0}, new double[] {30, 10, 0}, new int[] {5, 30, 10, 4}, labels, colors, "5mC + 5hmC", "5mC",
				new String[] {dual.getPath()});
		List<String[]> pairs = rects(dual);
		// The zero-valued sites still get bars, so two legend rects and six bars remain.
		assertEquals("legend, then two bars a site", String.join(" ", RED, BLUE, RED, BLUE, RED, BLUE, RED, BLUE), fills(pairs));
		// The first site's second bar sits 8 to the right of its first bar, and its 30% spans from
		// y 120 to the axis at 150.
		assertEquals(Arrays.asList("68.0", "120.0", "30.0", BLUE), bar(pairs.get(3)));
		assertTrue(new String(Files.readAllBytes(dual.toPath())).contains(">5mC</text>"));
	}
}
