package jaldevio;

/**
 * Marks a part of a wizard step as done; the frame reads it once the part's thread has ended.
 */
class sync {
	private boolean done = false;

	public synchronized void doneSuccess() {
		done = true;
	}

	public synchronized boolean isDone() {
		return done;
	}
}
