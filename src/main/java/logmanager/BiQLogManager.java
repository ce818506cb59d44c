package logmanager;

/**
 * Shows events to the user: errors on standard error, status messages on standard output.
 */
public class BiQLogManager {

	public void handleEvent(BiQEvent event) {
		if (event instanceof BiQError) {
			System.err.println(event.getTimestamp() + "\t" + event.getSource() + "\t" + event.getMessage());
			System.err.print(((BiQError) event).getStackTrace());
		} else {
			System.out.println(event.getTimestamp() + "\t" + event.getSource() + "\t" + event.getMessage());
		}
	}
}
