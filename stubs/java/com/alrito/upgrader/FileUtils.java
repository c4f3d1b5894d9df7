/*
 * Stand-in for the maker's FileUtils (a module no registry serves): unzipping through
 * java.util.zip, failures thrown unchecked as its callers run it inside lambdas.
 */
package com.alrito.upgrader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

	public static void unZipIt(File zip, File destination) {
		unZipIt(zip, destination.getAbsolutePath(), "");
	}

	/**
	 * Extracts the entries under rootFolder, which land directly in destination; entries outside
	 * it are skipped. An empty rootFolder extracts everything.
	 */
	public static void unZipIt(File zip, String destination, String rootFolder) {
		String prefix = rootFolder.isEmpty() ? "" : rootFolder + "/";
		try (ZipFile zipFile = new ZipFile(zip)) {
			for (ZipEntry entry : Collections.list(zipFile.entries())) {
				if (!entry.getName().startsWith(prefix)) {
					continue;
				}
				File target = new File(destination, entry.getName().substring(prefix.length()));
				if (entry.isDirectory()) {
					target.mkdirs();
					continue;
				}
				target.getParentFile().mkdirs();
				try (InputStream in = zipFile.getInputStream(entry)) {
					Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
