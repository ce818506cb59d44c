package pipeline;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import normetra.BisulfiteAlignment;

import org.biojava.bio.seq.DNATools;
import org.biojava.bio.symbol.SymbolList;

import raldaVel.AlignmentJob;

/**
 * Aligns each read of an AlignmentJob to its reference by Needleman-Wunsch. Pairs score by the
 * job's cost matrix where its matrix file was read, else bonus for a match (and, with CtoT, for a
 * C in the reference against a T in the read) and nothing for a mismatch; a gap costs gpen. Gaps
 * before and after the read are free, as a read may cover part of the reference.
 */
public class NWAligner extends Synchronizable implements Runnable {

	/** The gap penalty and match bonus of the program's alignments. */
	public static final int GAP_PENALTY = 2;
	public static final int BONUS = 1;

	private AlignmentJob job;
	private List<BisulfiteAlignment> alignments = new ArrayList<BisulfiteAlignment>();
	private boolean success;

	public NWAligner(AlignmentJob job, Synchronizable caller) {
		this.job = job;
		this.caller = caller;
	}

	@Override
	public void run() {
		try {
			for (int k = 0; k < job.rseqs.length; k++)
				alignments.add(align(job.mseq.toLowerCase(), job.rseqs[k].toLowerCase(), job.rseqs_names[k]));
			success = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (caller != null)
			caller.release();
	}

	private int score(char refBase, char readBase) {
		if (job.costMatrix != null)
			return job.costMatrix.getCost(refBase, readBase);
		if (refBase == readBase || (job.CtoT && refBase == 'c' && readBase == 't'))
			return job.bonus;
		return 0;
	}

	private BisulfiteAlignment align(String ref, String read, String label) throws Exception {
		int n = ref.length();
		int m = read.length();
		// d[i][j]: best score of ref[0..i) against read[0..j); ref bases before the read are free
		int[][] d = new int[n + 1][m + 1];
		for (int j = 1; j <= m; j++)
			d[0][j] = -job.gpen * j;
		for (int i = 1; i <= n; i++)
			for (int j = 1; j <= m; j++)
				d[i][j] = Math.max(d[i - 1][j - 1] + score(ref.charAt(i - 1), read.charAt(j - 1)),
						Math.max(d[i - 1][j], d[i][j - 1]) - job.gpen);
		// ref bases after the read are free too: the read ends where it scores best
		int end = 0;
		for (int i = 1; i <= n; i++)
			if (d[i][m] > d[end][m])
				end = i;

		StringBuilder refRow = new StringBuilder();
		StringBuilder readRow = new StringBuilder();
		for (int i = n; i > end; i--) {
			refRow.append(ref.charAt(i - 1));
			readRow.append('-');
		}
		int i = end;
		int j = m;
		while (i > 0 || j > 0) {
			if (i > 0 && j > 0 && d[i][j] == d[i - 1][j - 1] + score(ref.charAt(i - 1), read.charAt(j - 1))) {
				refRow.append(ref.charAt(--i));
				readRow.append(read.charAt(--j));
			} else if (i > 0 && (j == 0 || d[i][j] == d[i - 1][j] - job.gpen)) {
				refRow.append(ref.charAt(--i));
				readRow.append('-');
			} else {
				refRow.append('-');
				readRow.append(read.charAt(--j));
			}
		}
		HashMap<String, SymbolList> rows = new HashMap<String, SymbolList>();
		rows.put("reference", DNATools.createDNA(refRow.reverse().toString()));
		rows.put(label, DNATools.createDNA(readRow.reverse().toString()));
		BisulfiteAlignment a = new BisulfiteAlignment(rows, label);
		a.setScore(d[end][m]);
		return a;
	}

	public boolean isSuccessful() {
		return success;
	}

	/**
	 * @return the alignments, one a read, in the job's order
	 */
	public List<BisulfiteAlignment> getAlignments() {
		return alignments;
	}
}
