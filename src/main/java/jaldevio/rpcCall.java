/*
 * Sends a sequence input and the client version to a remote XML-RPC method, splits the reply into
 * output text and alignment, and signals the sync object. The server address comes from the
 * alignment.server.url system property, with a built-in default. On failure the sync object is not
 * signalled, both results stay null, and the user gets an error dialog suggesting a local
 * alignment instead.
 */
package jaldevio;

import java.util.Vector;

import javax.swing.JOptionPane;

import org.apache.xmlrpc.XmlRpcClient;

class rpcCall implements Runnable {
	protected String output;
	public String getOutput() {
		return this.output;
	}
	
	protected String alignment;
	public String getAlignment() {
		return this.alignment;
	}
	
	protected sync syncObject;
	protected Frontend_Frame caller;
	protected String seqInput;
	protected String calledMethod;
	
	public rpcCall(String method, String input, sync syncobj, Frontend_Frame cl) {
		this.seqInput = input;
		this.syncObject = syncobj;
		this.caller = cl;
		this.calledMethod=method;
	}
	
	public void run() {
		try
	    {
	      Vector params = new Vector();
	      // XmlRpcClientLite of xmlrpc 2.0.1 retries a refused connection forever; XmlRpcClient fails.
	      XmlRpcClient xmlrpc = new XmlRpcClient(
	    	System.getProperty("alignment.server.url", "http://alignment-server.example/biq-analyzer/biq-analyzer_server.php"));
	      params.add(this.seqInput);
	      params.add(this.caller.JaldeVioVersion);
	    
	      String unparsed = (String)xmlrpc.execute(this.calledMethod, params);
	      System.err.println(unparsed);
	      
	      // The reply holds the output and the alignment separated by a three-character marker,
	      // hence position+3; for example "abc§§§xyz" gives output "abc" and alignment "xyz".
	      int position = unparsed.indexOf("§§§");
	      if (position < 0)
	          throw new RuntimeException("Unexpected output from server");
	      this.output = unparsed.substring(0, position);
	      this.alignment = unparsed.substring(position+3);
	      
	      Thread.sleep(200);
	      
	      // Signalled only after both fields are set, so a waiting thread can read them through
	      // the getters.
	      this.syncObject.doneSuccess();
	       
	    }
	    catch(Exception err)
	    {
	    	 err.printStackTrace();
	    System.out.println(
	            "Could not connect to remote ClustalW server. Most likely there is no internet" +
	            " connection available or the traffic is blocked by a firewall. Please press" +
	            " the 'Restart' button, set 'Run Alignment' to 'local-NW', and try again." +
	            " This will calculate a Needleman-Wunsch alignment locally.");
	    
	        // The dialog's answer is ignored; either button just closes it.
	        JOptionPane.showConfirmDialog(caller,
	          "Could not connect to remote ClustalW server. Most likely there is no internet connection available or the traffic\n" +
	          "is blocked by a firewall. Please press the 'Restart' button, set 'Run Alignment' to 'local-NW', and try again.\n" +
	          "This will calculate a Needleman-Wunsch alignment locally.",
	          "ClustalW Server Connection Error",
	          JOptionPane.OK_CANCEL_OPTION,
	          JOptionPane.ERROR_MESSAGE);
	    }
	}
	
}
