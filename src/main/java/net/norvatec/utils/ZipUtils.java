package net.norvatec.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

	/**
	 * Writes one entry a file, named by its file name without the folders.
	 */
	public static void zipFiles(List<String> paths, String zipPath) throws IOException {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
			for (String path : paths) {
				File file = new File(path);
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file.toPath(), zip);
				zip.closeEntry();
			}
		}
	}

}
