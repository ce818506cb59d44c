package testdata;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A reference with CG sites at columns 6, 12 and 21 (and CHG sites at 9 and 26), and bisulfite reads
 * of it.
 */
public class Bisulfite {

	public static final String REFERENCE = "GATTACGTCAGCGATCCATGCGTTACAGGTCA";
	private static final int[] CG = {5, 11, 20};

	/**
	 * The reference after bisulfite conversion: each CG's C stays where the pattern holds '1', every
	 * other C turns into T.
	 */
	public static String read(String pattern) {
		char[] read = REFERENCE.toCharArray();
		for (int i = 0; i < read.length; i++)
			if (read[i] == 'C')
				read[i] = 'T';
		for (int k = 0; k < CG.length; k++)
			if (pattern.charAt(k) == '1')
				read[CG[k]] = 'C';
		return new String(read);
	}

	public static File write(File file, String text) throws IOException {
		Files.write(file.toPath(), text.getBytes());
		return file;
	}
}
