package frontend;

import java.util.ArrayList;

/**
 * A named group of read sets: the base of BisulfiteSample and BisulfiteReference.
 */
public abstract class ReadSetGroup {

	protected String name;
	protected ArrayList<ReadSet> readSets = new ArrayList<ReadSet>();

	public String getName() {
		return name;
	}

	public void addReadSet(ReadSet rs) {
		readSets.add(rs);
	}

	public void removeReadSet(ReadSet rs) {
		readSets.remove(rs);
	}

	public ArrayList<ReadSet> getAllReadSets() {
		return readSets;
	}

	@Override
	public String toString() {
		return name;
	}
}
