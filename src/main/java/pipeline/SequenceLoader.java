/*
 * Loads a reference sequence and a set of reads from FASTA or FASTQ files into BisulfiteSequence
 * objects, and runs on its own thread through Runnable. The constructor settles each file's
 * format. run then calls loadReference, which is skipped when the reference is the first record of
 * the read file, followed by loadReads, and terminate records the outcome and releases the
 * Synchronizable caller. Results are shared through fields: rseq, the bseq list, map from name to
 * sequence under the key "reference", and loadingOrderMap giving each name its load position.
 * FASTQ reads are also filtered by length and per-base quality, and averages are kept for the
 * getters.
 */
package pipeline;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

import normetra.BisulfiteSequence;

import org.biojava.bio.BioException;
import org.biojava.bio.seq.io.SymbolTokenization;
import org.biojava.bio.symbol.AlphabetManager;
import org.biojava.bio.symbol.FiniteAlphabet;
import org.biojava.bio.symbol.SimpleSymbolList;
import org.biojava.bio.symbol.SymbolList;
import org.biojava.bio.program.fastq.Fastq;
import org.biojava.bio.program.fastq.FastqReader;
import org.biojava.bio.program.fastq.SangerFastqReader;
import org.biojavax.SimpleNamespace;
import org.biojavax.bio.seq.RichSequence;
import org.biojavax.bio.seq.SimpleRichSequence;
import org.biojavax.bio.seq.io.FastaFormat;
import org.biojavax.bio.seq.io.RichStreamReader;
import org.biojavax.bio.seq.io.SimpleRichSequenceBuilderFactory;

public class SequenceLoader implements Runnable
{

	private String rseqFileName;
	private String bseqFileName;
	private String rseqFileType;
	private String bseqFileType;
	private Synchronizable caller;

	/**
	 * Each character's position in this string is its quality score, so '!' scores 0 and '+'
	 * scores 10; the static block below fills qualityIdentifierMap from it.
	 */
	private static final String qualityIdentifier = "!\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ[\\]^_`abcdefghijklmnopqrstuvwxyz{|}~";
	private static final HashMap<String, Integer> qualityIdentifierMap = new HashMap<String, Integer>();
	/**
	 * Per-base score below which a FASTQ base counts as low in isSequenceQuality.
	 */
	private int minQ;
	/**
	 * Reads that passed the length filter, counted whether or not they also passed the quality
	 * check.
	 */
	private int numberOfReadReads;
	private double meanQuality;
	private double meanOverallQuality;
	/**
	 * Divisors for meanQuality and meanOverallQuality: the first counts only accepted FASTQ reads,
	 * the second every read within the length bounds.
	 */
	private int meanQualityMember;
	private int meanOverallQualityMember;
	/**
	 * Inclusive length bounds for FASTA and FASTQ reads. They are set through the setters before
	 * run, and a read passes only if minLength <= length <= maxLength.
	 */
	private int minLength;
	private int maxLength;
	private double meanLength;
	private int noOfReads;

	public BisulfiteSequence rseq;
	public ArrayList<BisulfiteSequence> bseq;
	boolean success;
	public HashMap<String, BisulfiteSequence> map;
	/**
	 * Position in which each name was loaded, with the reference under the key "reference"; a
	 * repeated name replaces the earlier entry here and in map, but both copies stay in bseq.
	 */
	public HashMap<String, Integer> loadingOrderMap;
	/**
	 * When true, the first record of each read file becomes the reference and loadReference is not
	 * used.
	 */
	private boolean firstIsReference;
	/**
	 * Error text carried to throwException; an empty string means no error.
	 */
	private String message = "";
	static
	{
		for (int i = 0; i < qualityIdentifier.length(); i++)
		{
			qualityIdentifierMap.put(qualityIdentifier.charAt(i) + "", i);
		}
	}

	/**
	 * ff is "AUTO", "FASTA" or "FASTQ". AUTO chooses the format of each file separately from its
	 * extension, while the other two apply one format to both files.
	 */
	public SequenceLoader(String rseqFileName, String bseqFileName, Synchronizable caller, String ff, int minQ) throws Exception
	{
		this.rseqFileName = rseqFileName;
		this.bseqFileName = bseqFileName;
		try
		{
			if(ff.equals("AUTO"))
			{
				// The extension runs from the last '.' and is lowercased, so "reads.FASTQ" gives
				// ".fastq", which maps to ".fq".
				String temptype = rseqFileName.substring(rseqFileName.lastIndexOf(".")).toLowerCase();
				if ((temptype.equals(".fasta") || temptype.equals(".fas") || temptype.equals(".fna") || temptype.equals(".frn") || temptype.equals(".ffn") || temptype.equals(".fa")
						|| temptype.equals(".faa") || temptype.equals(".mpfa") || temptype.equals(".fsa")))
				{
					rseqFileType = ".fa";
				} else if (temptype.equals(".fq") || temptype.equals(".fastq"))
				{
					rseqFileType = ".fq";
				}else
				{
					// An unknown extension is caught below and turned into message, so the
					// constructor fails through throwException with the stack trace text attached.
					throw new IllegalArgumentException("Wrong File format");
				}
				temptype = bseqFileName.substring(bseqFileName.lastIndexOf(".")).toLowerCase();
				if ((temptype.equals(".fasta") || temptype.equals(".fas") || temptype.equals(".fna") || temptype.equals(".frn") || temptype.equals(".ffn") || temptype.equals(".fa")
						|| temptype.equals(".faa") || temptype.equals(".mpfa") || temptype.equals(".fsa")))
				{
					bseqFileType = ".fa";
				} else if (temptype.equals(".fq") || temptype.equals(".fastq"))
				{
					bseqFileType = ".fq";
				}else
				{
					throw new IllegalArgumentException("Wrong File format");
				}
			}
			else if(ff.equals("FASTA"))
			{
				rseqFileType = ".fa";
				bseqFileType = ".fa";
			}
			else if(ff.equals("FASTQ"))
			{
				rseqFileType = ".fq";
				bseqFileType = ".fq";
			}
		} catch (IllegalArgumentException e)
		{
			message = "Wrong file name " + convertException(e);

		}
		// Does nothing when message is still empty; otherwise it throws and the fields below are
		// never set.
		throwException(message);
		this.caller = caller;
		loadingOrderMap = new HashMap<String, Integer>();
		map = new HashMap<String, BisulfiteSequence>();
		meanOverallQuality = 0;
		meanQuality = 0;
		meanOverallQualityMember = 0;
		meanQualityMember = 0;
		this.minQ = minQ;
		meanLength = 0;
	}

	/**
	 * Sets only the names, caller and maps; the format fields, minQ and the averages keep their
	 * defaults.
	 */
	public SequenceLoader(String rseqFileName, String bseqFileName, Synchronizable caller)
	{

		this.rseqFileName = rseqFileName;
		this.bseqFileName = bseqFileName;
		this.caller = caller;

		loadingOrderMap = new HashMap<String, Integer>();
		map = new HashMap<String, BisulfiteSequence>();
	}

	@Override
	public void run()
	{

		if (!firstIsReference)
		{
			try
			{
				// A false return means loadReference has already called terminate(false).
				if (!loadReference())
					return;
			} catch (Exception e1)
			{
				// Exceptions are printed, not rethrown, and the load ends as failed.
				e1.printStackTrace();
				terminate(false);
				return;
			}
		}
		try
		{
			if (!loadReads())
				return;
		} catch (Exception e)
		{
			e.printStackTrace();
			terminate(false);
			return;
		}
		// Reached only when loadReads returns true.
		terminate(true);
	}

	/**
	 * Reads every file in bseqFileName, or the single file if it is not a directory, appending
	 * accepted reads to one list that becomes bseq only after all files succeed. Any read error
	 * becomes an Exception thrown through throwException, which run catches and reports as a
	 * failed load.
	 */
	private boolean loadReads() throws Exception
	{
		File bf = new File(bseqFileName);
		File[] SequenceFiles;
		if (bf.isDirectory())
			SequenceFiles = bf.listFiles();
		else
		{
			SequenceFiles = new File[1];
			SequenceFiles[0] = bf;
		}
		ArrayList<BisulfiteSequence> rbsl = new ArrayList<BisulfiteSequence>();
		// k is the load order across all files, shared by the reference and the reads; a separate
		// reference file has taken 0.
		Integer k = firstIsReference ? 0 : 1;
		numberOfReadReads = 0;

		for (File file : SequenceFiles)
		{

			// .mfa files are always read as FASTA, without the length filter
			if (file.getName().endsWith(".mfa")) //$NON-NLS-1$
			{
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
				{
					FastaFormat ff = new FastaFormat();
					RichStreamReader rsr = new RichStreamReader(
							in, ff,
							ff.guessSymbolTokenization(file),
							new SimpleRichSequenceBuilderFactory(),
							new SimpleNamespace("Namespace")); // $NON-NLS-1$

					// The first record of this file is taken as the reference. With a directory
					// this happens once per file, so the last file's first record ends up in rseq
					// and under "reference".
					if (firstIsReference)
					{
						RichSequence rs = rsr.nextRichSequence();
						SimpleRichSequence rsrs = (SimpleRichSequence) rs;
						rseq = new BisulfiteSequence(rsrs);
						loadingOrderMap.put("reference", k); //$NON-NLS-1$
						k++;
						map.put("reference", rseq);
					}

					while (rsr.hasNext())
					{
						RichSequence seq = rsr.nextRichSequence();
						meanLength = meanLength + seq.length();
						noOfReads++;
						SimpleRichSequence srs = (SimpleRichSequence) seq;

						BisulfiteSequence bs = new BisulfiteSequence(srs);

						rbsl.add(bs);
						loadingOrderMap.put(bs.getName(), k);
						k++;
						map.put(bs.getName(), bs);
						numberOfReadReads++;
					}
				} catch (FileNotFoundException e)
				{
					message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (NoSuchElementException e)
				{
					message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (BioException e)
				{
					message = "Syntax error in regular-expression pattern" + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (IOException e)
				{
					message = "Couldn't guess symbol tokenization" + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				}
				continue;
			}
			// Files without the .mfa suffix follow bseqFileType; the suffix check is
			// case-sensitive.
			if (bseqFileType.equals(".fa"))
			{
				try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(file)))
				{
					FastaFormat ff = new FastaFormat();
					RichStreamReader rsr = new RichStreamReader(
							in, ff,
							ff.guessSymbolTokenization(file),
							new SimpleRichSequenceBuilderFactory(),
							new SimpleNamespace("Namespace")); // $NON-NLS-1$

					if (firstIsReference)
					{
						RichSequence rs = rsr.nextRichSequence();
						SimpleRichSequence rsrs = (SimpleRichSequence) rs;
						rseq = new BisulfiteSequence(rsrs);
						loadingOrderMap.put("reference", k); //$NON-NLS-1$
						k++;
						map.put("reference", rseq);
					}

					while (rsr.hasNext())
					{
						RichSequence seq = rsr.nextRichSequence();
						if ((seq.length() >= minLength) && (seq.length() <= maxLength))
						{
							meanLength = meanLength + seq.length();
							noOfReads++;
							SimpleRichSequence srs = (SimpleRichSequence) seq;

							BisulfiteSequence bs = new BisulfiteSequence(srs);

							rbsl.add(bs);
							loadingOrderMap.put(bs.getName(), k);
							k++;
							map.put(bs.getName(), bs);
							numberOfReadReads++;
						}
					}
				} catch (FileNotFoundException e)
				{
					message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (NoSuchElementException e)
				{
					message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (BioException e)
				{
					message = "Syntax error in regular-expression pattern" + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				} catch (IOException e)
				{
					message = "Couldn't guess symbol tokenization" + convertException(e); //$NON-NLS-1$
					throwException(message);
					terminate(false);
					return false;
				}
			} else
			{
				if (bseqFileType.equals(".fq"))
				{
					// firstRun is reset for each file, so the reference comes from the first FASTQ
					// record of every file when firstIsReference is set.
					FastqReader reader = new SangerFastqReader();
					SimpleRichSequence srs = null;
					boolean firstRun = true;
					try
					{
						for (Fastq fastq : reader.read(file))
						{
							String name = fastq.getDescription();
							String seq = fastq.getSequence();
							String quality = fastq.getQuality();

							// The read's bases are parsed with the DNA tokenization; the quality
							// string is not stored in the sequence, only used for the checks
							// below.
							FiniteAlphabet dna = (FiniteAlphabet) AlphabetManager.alphabetForName("DNA"); //$NON-NLS-1$
							SymbolTokenization parser = dna.getTokenization("token"); //$NON-NLS-1$
							SymbolList symbl = new SimpleSymbolList(parser, seq);
							if (firstIsReference && firstRun)
							{
								srs = new SimpleRichSequence(new SimpleNamespace("Namespace"), //$NON-NLS-1$
										name, name, 0, symbl, 0.0);
								rseq = new BisulfiteSequence(srs);
								loadingOrderMap.put("reference", k); //$NON-NLS-1$
								k++;
								map.put("reference", rseq);
								
								
							} else if ((seq.length() >= minLength)
									&& (seq.length() <= maxLength))
							{
								// Length and read counts include reads that later fail the quality
								// check, so meanLength covers all reads within the length bounds.
								meanLength = meanLength + seq.length();
								noOfReads++;
								// Allows fewer than 5 percent low-scoring bases, using the limit
								// worked out in isSequenceQuality.
								boolean q = isSequenceQuality(quality, 5);
								double mq = findMeanSequenceQuality(quality);
								// Only reads that pass are stored and get a load position, so k
								// can skip no numbers but noOfReads may exceed bseq's size.
								if (q)
								{
									srs = new SimpleRichSequence(new SimpleNamespace(
											"Namespace"), name, name, 0, symbl, 0.0); //$NON-NLS-1$

									BisulfiteSequence bs = new BisulfiteSequence(srs);
									rbsl.add(bs);
									loadingOrderMap.put(bs.getName(), k);
									k++;
									map.put(bs.getName(), bs);
									meanQuality = meanQuality + mq;
									meanQualityMember++;
								}
								numberOfReadReads++;
								// The overall mean is taken over every read within the length
								// bounds, accepted or not.
								meanOverallQuality = meanOverallQuality + mq;
								meanOverallQualityMember++;

							}
							firstRun = false;
						}

					} catch (NoSuchElementException e)
					{
						message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
						throwException(message);
						terminate(false);
						return false;
					} catch (BioException e)
					{
						message = "Syntax error in regular-expression pattern" + convertException(e); //$NON-NLS-1$
						throwException(message);
						terminate(false);
						return false;
					} catch (IOException e)
					{
						message = "Couldn't open file" + convertException(e); //$NON-NLS-1$
						throwException(message);
						terminate(false);
						return false;
					}
				} else
				{
					
					// Reached when bseqFileType is neither ".fa" nor ".fq"; the load ends as
					// failed without a message.
					terminate(false);
					return false;
				}

			}
			
		}
		// meanLength holds the sum of the read lengths of all files up to here; with no reads this
		// is 0/0 and gives NaN.
		meanLength = meanLength / noOfReads;
		// bseq is replaced only here, after every file loaded, so a failed load leaves the earlier
		// value.
		bseq = rbsl;
		return true;
		
	}

	/**
	 * Reads only the first record of rseqFileName and stores it as rseq with load position 0,
	 * which matches loadReads starting its count at 1.
	 */
	private boolean loadReference() throws Exception
	{

		File rf = new File(rseqFileName);
		if (rseqFileType.equals(".fa"))
		{
			FastaFormat ff = new FastaFormat();

			RichSequence seq = null;
			try (BufferedInputStream in = new BufferedInputStream(new FileInputStream(rf)))
			{
				RichStreamReader rsr = new RichStreamReader(in, ff, ff.guessSymbolTokenization(rf),
						new SimpleRichSequenceBuilderFactory(), new SimpleNamespace(
								"Namespace")); // $NON-NLS-1$
				// Only the first record is read; any later records in the reference file are
				// ignored.
				seq = rsr.nextRichSequence();

			} catch (FileNotFoundException e)
			{
				message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
				throwException(message);
				terminate(false);
				return false;
			} catch (IOException e)
			{
				message = "Couldn't open file" + convertException(e); //$NON-NLS-1$
				throwException(message);
				terminate(false);
				return false;
			} catch (NoSuchElementException e)
			{
				message = "Couldn't load one or more files." + convertException(e); //$NON-NLS-1$
				throwException(message);
				terminate(false);
				return false;
			} catch (BioException e)
			{
				message = "Syntax error in regular-expression pattern" + convertException(e); //$NON-NLS-1$
				throwException(message);
				terminate(false);
				return false;
			}

			SimpleRichSequence srs = (SimpleRichSequence) seq;

			rseq = new BisulfiteSequence(srs);
			loadingOrderMap.put("reference", 0); //$NON-NLS-1$
			map.put("reference", rseq);

		} else
		{
			if (rseqFileType.equals(".fq"))
			{
				FastqReader reader = new SangerFastqReader();
				SimpleRichSequence srs = null;
				try
				{
					// FASTQ reference: only the first record is taken, as for FASTA.
					for (Fastq fastq : reader.read(new File(rseqFileName)))
					{
						String name = fastq.getDescription();
						String seq = fastq.getSequence();
						FiniteAlphabet dna = (FiniteAlphabet) AlphabetManager.alphabetForName("DNA"); //$NON-NLS-1$
						SymbolTokenization parser = dna.getTokenization("token"); //$NON-NLS-1$
						SymbolList symbl = new SimpleSymbolList(parser, seq);
						srs = new SimpleRichSequence(new SimpleNamespace("Namespace"), name, //$NON-NLS-1$
								name, 0, symbl, 0.0);
						break;
					}
				} catch (BioException e) 
				{
					message = "Syntax error in regular-expression pattern" + convertException(e); 
					throwException(message);
					terminate(false);
					return false;
				} catch (NoSuchElementException e)
				{
					message = "Couldn't load one or more files." + convertException(e); 
					throwException(message);
					terminate(false);
					return false;
				} catch (IOException e)
				{
					message = "Couldn't open file" + convertException(e); 
					throwException(message);
					terminate(false);
					return false;
				}
				// srs stays null if the FASTQ file yields no record.
				rseq = new BisulfiteSequence(srs);
				loadingOrderMap.put("reference", 0); 
				map.put("reference", rseq);
			}
			else
			{
				terminate(false);
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Sets the result read by isSuccessful, then calls caller.release() when a caller was given,
	 * so a waiting thread can go on.
	 */
	private void terminate(boolean success)
	{
		this.success = success;
		if (caller != null)
			caller.release();
	}

	/**
	 * Returns the full stack trace of e as text, used to append details to message.
	 */
	public String convertException(Exception e)
	{
		Writer result = new StringWriter();
		e.printStackTrace(new PrintWriter(result));
		return result.toString();

	}

	/**
	 * Throws a plain Exception with this text unless it is empty.
	 */
	public void throwException(String message) throws Exception
	{
		if (!message.equals(""))
		{
			throw new Exception(message);
		}
	}

	public boolean isSuccessful()
	{
		return success;
	}

	public String getReferenceString()
	{
		return rseq.getSeqString();
	}

	/**
	 * Returns the base strings in bseq order, which is the order reads were loaded; like the
	 * getters below it needs a finished successful run.
	 */
	public String[] getBisSequenceStrings()
	{
		ArrayList<String> a = new ArrayList<String>();
		for (BisulfiteSequence bs : bseq)
		{
			a.add(bs.getSeqString());
		}
		return a.toArray(new String[a.size()]);
	}
	public ArrayList<BisulfiteSequence> getBisSequences()
	{
		return bseq;
	}

	public String[] getBisSequenceNames()
	{
		ArrayList<String> a = new ArrayList<String>();
		for (BisulfiteSequence bs : bseq)
		{
			a.add(bs.getName());
		}
		return a.toArray(new String[a.size()]);
	}

	/**
	 * Builds a new BisulfiteSequence from the stored one, so the caller gets a different object
	 * from the one kept in map; "reference" gives the reference.
	 */
	public BisulfiteSequence getSequence(String label)
	{
		return new BisulfiteSequence(map.get(label));
	}

	public void setFirstIsReference(boolean firstIsReference)
	{
		this.firstIsReference = firstIsReference;
	}

	public boolean isFirstIsReference()
	{
		return firstIsReference;
	}

	public HashMap<String, BisulfiteSequence> getSequenceMap()
	{
		return map;
	}

	/**
	 * Scores each character through qualityIdentifierMap and stops early once the number of bases
	 * below minQ reaches the percentage limit.
	 */
	public boolean isSequenceQuality(String q, int percent)
	{
		int numberOfFails = 0;
		for (int i = 0; i < q.length(); i++)
		{
			int j = qualityIdentifierMap.get(q.charAt(i) + "");
			if (j < minQ)
			{
				numberOfFails++;
			}
			// The limit uses integer division. For 100 characters at 5 percent it is 5, so the
			// fifth low character rejects the read. Below 20 characters the limit is 0, so the
			// first low character rejects it. An empty string is accepted.
			if (numberOfFails > 0 && numberOfFails >= (q.length() * percent / 100))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Averages the character scores: "+5" gives (10 + 20) / 2 = 15.0. An empty string gives 0/0,
	 * which is NaN.
	 */
	public double findMeanSequenceQuality(String q)
	{
		double sum = 0;
		for (int i = 0; i < q.length(); i++)
		{
			int j = qualityIdentifierMap.get(q.charAt(i) + "");
			sum += j;
		}
		return sum / q.length();
	}

	/**
	 * Mean of the per-read means of accepted FASTQ reads; with no such reads this is 0/0, which is
	 * NaN.
	 */
	public double getMeanSequenceQuality()
	{
		return meanQuality / meanQualityMember;
	}

	public double getMeanReadLength()
	{
		return meanLength;
	}

	/**
	 * Mean over every FASTQ read within the length bounds, including those rejected for quality.
	 */
	public double getOverallMeanSequenceQuality()
	{
		return meanOverallQuality / meanOverallQualityMember;
	}

	public String getReadFileType()
	{
		return bseqFileType;
	}

	public int getNumberOfReadReads()
	{
		return numberOfReadReads;
	}

	/**
	 * Must be called before run for the length filter to use this bound.
	 */
	public void setMinLength(int ml)
	{
		this.minLength = ml;
	}

	public int getMinLength()
	{
		return minLength;
	}

	public void setMaxLength(int ml)
	{
		this.maxLength = ml;
	}

	public int getMaxLength()
	{
		return maxLength;
	}
}
