package bisAligner;

/**
 * Costs of aligning a reference base (row) with a read base (column), read from a matrix file by
 * raldaVel.AlignmentJob. Bases are single characters; case is ignored.
 */
public class CostMatrix {

	private String readBases;
	private String referenceBases;
	private int[][] costs;

	/**
	 * AlignmentJob passes three further chars; the lookup does not need them.
	 */
	public CostMatrix(String horzBases, String vertBases, int[][] costs, char c1, char c2, char c3) {
		this.readBases = horzBases.toLowerCase();
		this.referenceBases = vertBases.toLowerCase();
		this.costs = costs;
	}

	/**
	 * The cost of a reference base against a read base; 0 for a base the matrix does not list.
	 */
	public int getCost(char referenceBase, char readBase) {
		int row = referenceBases.indexOf(Character.toLowerCase(referenceBase));
		int col = readBases.indexOf(Character.toLowerCase(readBase));
		if (row < 0 || col < 0)
			return 0;
		return costs[row][col];
	}
}
