package logmanager;

import java.sql.Timestamp;

/**
 * An event shown to the user by the log manager: a status message, and the base of BiQError.
 */
public class BiQEvent {

	protected String message;
	protected String source;
	protected Timestamp timestamp;

	/**
	 * Sets the message and source, stamped now.
	 */
	public void collect(String message, String source) {
		this.message = message;
		this.source = source;
		this.timestamp = new Timestamp(System.currentTimeMillis());
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public Timestamp getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(Timestamp timestamp) {
		this.timestamp = timestamp;
	}
}
