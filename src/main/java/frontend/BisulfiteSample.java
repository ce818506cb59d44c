package frontend;

/**
 * A sample of the project and its read sets.
 */
public class BisulfiteSample extends ReadSetGroup {

	public BisulfiteSample(String name) {
		this.name = name;
	}
}
