package frontend;

import java.io.File;

/**
 * A reference sequence file of the project and its read sets; its name is the file's name without
 * its extension.
 */
public class BisulfiteReference extends ReadSetGroup {

	private String filePath;

	public BisulfiteReference(String filePath) {
		this.filePath = filePath;
		String fileName = new File(filePath).getName();
		this.name = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
	}

	public String getFilePath() {
		return filePath;
	}
}
