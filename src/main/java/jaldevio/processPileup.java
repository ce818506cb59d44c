/*
 * Extracts an alignment from the alignment output and, if that works, checks it for poor fits
 * while the frame shows a highlight state. The sync object is told the job is done whether or not
 * extraction succeeded.
 */
package jaldevio;

class processPileup implements Runnable {
	protected String CW_output;
	protected String pairwise_alignment;
	protected int run;
	protected sync syncObject;
	protected Frontend_Frame caller;

	public processPileup(String CW_output, String pairwise_alignment, int run, sync syncobj, Frontend_Frame cl) {
		this.CW_output = CW_output;
		this.pairwise_alignment = pairwise_alignment;
		this.run = run;
		this.syncObject = syncobj;
		this.caller = cl;
	}

	public void run() {
		boolean success = true;
		success = caller.extractAlignment(CW_output);
		if (success) {
			caller.highlight2(true);
			caller.findBadFits(pairwise_alignment, run);
			caller.highlight2(false);
		}
		syncObject.doneSuccess();
	}
}
