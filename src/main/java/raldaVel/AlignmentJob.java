/*
 * Holds the inputs of one pairwise alignment job. It reads a tab-separated scoring matrix file
 * into a double table, its row and column base labels, and a CostMatrix built from the same values
 * as integers. The constructor parses the file right away when it exists, so the getters return
 * null until a readable file has been processed. The rows of the file give the reference alphabet
 * and the header row gives the read alphabet.
 */
package raldaVel;

import bisAligner.CostMatrix;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;

public class AlignmentJob {

	public String mseq;
	public String[] rseqs;
	public String[] rseqs_names;
	public int gpen; 
	public int bonus;
	public boolean CtoT;
	public String matrixFile;
	public  double[][] matrix;
	
	private String[] vertBases;
	private String[] horzBases;
	
	public  CostMatrix costMatrix;
	private String message = "";
	
	
	public AlignmentJob(String mseq, String[] rseqs,String[] rseqs_names, int gpen, int bonus, boolean CtoT, String matrixFile) 
	{
		this.mseq=mseq;
		this.rseqs=rseqs;
		this.rseqs_names=rseqs_names;
		this.gpen=gpen;
		this.bonus=bonus;
		this.CtoT=CtoT;
		this.matrixFile=matrixFile;
		
		// If the matrix file is missing, parsing is skipped and matrix and costMatrix stay null.
		// A file that cannot be read or parsed throws IllegalArgumentException.
		if(new File(this.matrixFile).exists())
		{	
			// create the cost matrix
			
			try{
				if(processMatrixFile()!=0)
				{
					System.out.println("Could not process the matrix file ");
				}
			}
			catch(Exception e){throw new IllegalArgumentException("Could not process the matrix file " + this.matrixFile, e);}
		}
		
		
	}
	

	
/**
 * Leaves every field unset, so matrixFile must be assigned before processMatrixFile is called.
 */
public AlignmentJob() 
{
		
}


		
   /**
    * Returns 1 when the file does not exist and 0 after parsing; read errors are raised as an
    * Exception carrying the stack trace text. Example: the text "\tA\tC\nA\t1\t-1\nC\t-1\t1" gives
    * horzBases {A,C}, vertBases {A,C} and matrix {{1,-1},{-1,1}}.
    */
   public int processMatrixFile() throws Exception
    {
    	
    	File matrixFile = new File(this.matrixFile);
	    if (!matrixFile.exists())
	    {
	    	return 1;
	    }
	    else
	    {	
	    	System.out.println(this.matrixFile);
	    	FileReader matrixFileReader = null;   
	    	
	    	char matrixCharBuffer[];
	    	int matrixCharLen = 0;
			try {
				
				matrixFileReader = new FileReader(this.matrixFile);
				
				// The byte length bounds the buffer, and matrixCharLen records how many chars were
				// really read.
				int matrixFileLen = (int) matrixFile.length();
				matrixCharBuffer = new char[matrixFileLen];
				// a read may return fewer chars than asked for, and multi-byte chars make fewer chars than bytes
				int n;
				while (matrixCharLen < matrixFileLen && (n = matrixFileReader.read(matrixCharBuffer, matrixCharLen, matrixFileLen - matrixCharLen)) > 0)
					matrixCharLen += n;
				matrixFileReader.close();
				
			}
			catch (FileNotFoundException e) 
			{
				e.printStackTrace();
				message = "File not found " + convertException(e);
				throwException(message);
				return 1;
			} 
	   		catch (IOException e) 
	   		{
				e.printStackTrace();
				message = "Crash during Alignment " + convertException(e);
				throwException(message);
				return 1;
			}
	        
	        String matrixStr = new String(matrixCharBuffer, 0, matrixCharLen);
	        // Rows end in "\n" or "\r\n".
	        String[] rows = matrixStr.split("\r?\n");
	        // split drops trailing empty strings, so a final newline adds no row; the first header
	        // cell is the corner cell and is skipped.
	        String horzBasesArray[] = rows[0].split("\t");
	        horzBases = new String[horzBasesArray.length-1];
	        for (int i=1; i<horzBasesArray.length; i++)
	        	horzBases[i-1] = horzBasesArray[i];
	       
	        // Each data row may have at most as many value cells as the header has labels, or the
	        // writes below go out of bounds; shorter rows leave zeros.
	        matrix = new double[rows.length-1][horzBases.length];
	         int[][] matrix_int = new int[rows.length-1][horzBases.length];
	        ArrayList<String> vertBasesList = new ArrayList<String>();
	        
	        for (int i=1; i<rows.length; i++)
	        {
	        	String rowArray[] = rows[i].split("\t");
	        	vertBasesList.add(rowArray[0]);
	        	for (int j=1; j<rowArray.length; j++)
	        	{
	        		
	        		matrix[i-1][j-1] = Double.parseDouble(rowArray[j]);
	        		// Every value must be a whole number, since Integer.parseInt rejects text like
	        		// 1.5, and that exception reaches the constructor, which wraps it in
	        		// IllegalArgumentException.
	        		matrix_int[i-1][j-1]=Integer.parseInt(rowArray[j]);
	        	}
	        	
	        }
	        
	        vertBases = vertBasesList.toArray(new String[vertBasesList.size()]);
	        // Labels are joined with no separator, so A and C become "AC".
	        String vertBasesString=new String();
	        for(int i=0;i<vertBases.length;i++)
	        {
	        	vertBasesString=vertBasesString.concat(vertBases[i]);
	        }
	        
	        String horzBasesString=new String();
	        for(int i=0;i<horzBases.length;i++)
	        {
	        	horzBasesString=horzBasesString.concat(horzBases[i]);
	        }
            
        	// generating the new Cost Matrix object
		    costMatrix = new CostMatrix(horzBasesString, vertBasesString, matrix_int, 'Y', 'Z', 'X');
			
	        return 0;
	        
	    }
    }
   
  /*
   * Get a stack trace as a string
   */
  public String convertException(Exception e) {

   	Writer result = new StringWriter();
   	e.printStackTrace(new PrintWriter(result));
   	return result.toString();
  }

  public void throwException(String message) throws Exception {
	  	
	  		// An empty message means nothing to report and any other text is thrown; the catch
	  		// blocks above always pass a message with a prefix, so they leave by exception.
	  		if (!message.equals("")) {
	  			throw new Exception(message);
	  	}
  }
  
	public double[][] getMatrix() 
	{
	   return matrix;
	}
	
	/**
	 * Row labels of the matrix file, in file order.
	 */
	public String[] getReferenceAlphabet() {
		return vertBases;
	}
	
	/**
	 * Column labels from the header row, without the corner cell.
	 */
	public String[] getReadAlphabet() {
		return horzBases;
	}    
	
}
