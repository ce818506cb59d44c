package pipeline;

import java.util.Date;

import logmanager.BiQEvent;
import logmanager.BiQLogManager;

/**
 * Base of the pipeline steps and of their caller. A step runs on its own thread and calls
 * caller.release() when it is done; the caller waits for that in runStep.
 */
public abstract class Synchronizable {

	/** The caller that waits for this step. */
	protected Synchronizable caller;
	/** Start of the run. */
	protected Date startPoint;
	protected BiQLogManager manager = new BiQLogManager();
	/** The last status event collected. */
	protected BiQEvent info = new BiQEvent();

	private boolean released;

	public void collectStatusInfo(String message, String source) {
		info.collect(message, source);
	}

	/**
	 * Wakes this caller, which waits for its step in runStep.
	 */
	public synchronized void release() {
		released = true;
		notifyAll();
	}

	/**
	 * Runs a step on its own thread and waits until it releases this caller or ends without doing
	 * so. Returns true if it released.
	 */
	protected synchronized boolean runStep(Runnable step) throws InterruptedException {
		released = false;
		Thread t = new Thread(step);
		t.start();
		while (!released && t.isAlive())
			wait(100);
		t.join();
		return released;
	}
}
