package net.norvatec.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class FileUtils {

	/**
	 * Writes the text as UTF-8, replacing the file if it exists.
	 */
	public static void saveTextToFile(String text, String path) throws IOException {
		org.apache.commons.io.FileUtils.writeStringToFile(new File(path), text, StandardCharsets.UTF_8);
	}

}
