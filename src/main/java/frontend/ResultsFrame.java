/*
 * Builds a two-tab results window from a project, filled once in the constructor: a summary table
 * with one row per read set and one column per summary key seen in any read set, and a profile
 * table with one row per reference and sample pair and one column per site.
 */
package frontend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.table.DefaultTableModel;

/**
 * Shows a project's results in ExportableTables: one row a read set with its summary values, and
 * the mean methylation profiles, one row a reference and sample, one column a site.
 */
public class ResultsFrame extends JFrame {

	ExportableTable summaryTable;
	ExportableTable profileTable;

	public ResultsFrame(BisulfiteAnalysisProject project) {
		super("Results of " + project.getName());
		HashMap<ReadSet, String[][]> summaries = project.getBisulfiteSummaryDataMap();
		// The set keeps insertion order and drops duplicates, so Sample and Reference come first
		// and each summary key follows in first-seen order, once.
		LinkedHashSet<String> keys = new LinkedHashSet<String>(Arrays.asList("Sample", "Reference"));
		for (String[][] summary : summaries.values())
			for (String[] row : summary)
				keys.add(row[0]);
		DefaultTableModel summaryModel = new DefaultTableModel();
		for (String key : keys)
			summaryModel.addColumn(key);
		for (ReadSet rs : project.getAllReadSets()) {
			// Read sets the summary map lacks get no row.
			if (!summaries.containsKey(rs))
				continue;
			HashMap<String, String> values = new HashMap<String, String>();
			values.put("Sample", rs.getBisulfiteSample().getName());
			values.put("Reference", rs.getBisulfiteReference().getName());
			// A row with only a key gives an empty value, and a later row with the same key
			// overwrites the earlier one.
			for (String[] row : summaries.get(rs))
				values.put(row[0], row.length > 1 ? row[1] : "");
			ArrayList<String> line = new ArrayList<String>();
			// A key this read set lacks gives null, which shows as an empty cell.
			for (String key : keys)
				line.add(values.get(key));
			summaryModel.addRow(line.toArray());
		}

		DefaultTableModel profileModel = new DefaultTableModel();
		profileModel.addColumn("Reference");
		profileModel.addColumn("Sample");
		ArrayList<Object[]> profileRows = new ArrayList<Object[]>();
		for (Map.Entry<BisulfiteReference, HashMap<BisulfiteSample, Double[]>> r : project.getMeanMethProfiles().entrySet()) {
			for (Map.Entry<BisulfiteSample, Double[]> s : r.getValue().entrySet()) {
				// Columns grow to the longest profile plus two; with only Reference and Sample
				// present the first added name is Site 1, so a 5-value profile ends at Site 5.
				while (profileModel.getColumnCount() < s.getValue().length + 2)
					profileModel.addColumn("Site " + (profileModel.getColumnCount() - 1));
				Object[] line = new Object[s.getValue().length + 2];
				line[0] = r.getKey().getName();
				line[1] = s.getKey().getName();
				System.arraycopy(s.getValue(), 0, line, 2, s.getValue().length);
				profileRows.add(line);
			}
		}
		// Shorter profiles leave their trailing site cells empty.
		for (Object[] line : profileRows)
			profileModel.addRow(line);

		summaryTable = new ExportableTable(summaryModel, allColumns(summaryModel));
		profileTable = new ExportableTable(profileModel, allColumns(profileModel));
		JTabbedPane tabs = new JTabbedPane();
		tabs.addTab("Summary", new JScrollPane(summaryTable));
		tabs.addTab("Mean methylation profiles", new JScrollPane(profileTable));
		add(tabs);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(900, 500);
	}

	/**
	 * Lists every column index, 0 to count minus 1, for ExportableTable.
	 */
	private static int[] allColumns(DefaultTableModel model) {
		int[] columns = new int[model.getColumnCount()];
		for (int i = 0; i < columns.length; i++)
			columns[i] = i;
		return columns;
	}
}
