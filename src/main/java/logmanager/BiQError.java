package logmanager;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * An error event: a status event that also keeps the stack trace text of its exception.
 */
public class BiQError extends BiQEvent {

	protected String stackTrace = "";

	/**
	 * Keeps the stack trace of e as text.
	 */
	public void convertException(Exception e) {
		StringWriter result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		stackTrace = result.toString();
	}

	public String getStackTrace() {
		return stackTrace;
	}
}
