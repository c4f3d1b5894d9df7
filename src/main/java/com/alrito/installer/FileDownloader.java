/*
 * Downloads a URL into a file in 512-byte steps, reporting the content length once and the running
 * byte total after each step to a ProgressHandler, which can stop the transfer by throwing
 * InterruptedException. percent and timeStampedFile are helpers for showing progress and naming
 * files.
 */
package com.alrito.installer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.net.URLConnection;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;

public class FileDownloader {

	public static File download(String url, ProgressHandler progressHandler, File fileDestination) throws IOException {
		URL website = new URL(url);
		URLConnection connection = website.openConnection();
		// Both streams are closed however the transfer ends.
		try (ReadableByteChannel rbc = Channels.newChannel(connection.getInputStream());
				FileOutputStream fos = new FileOutputStream(fileDestination)) {
			progressHandler.onContentLengthAvailable(connection.getContentLengthLong());
			long read = 0;
			long currentRead;
			// Each call writes at the file position already reached, so the chunks land one after
			// another; the loop ends when a call moves no bytes.
			while ((currentRead = fos.getChannel().transferFrom(rbc, read, 512)) > 0) {
				read += currentRead;
				try {
					progressHandler.onReadProgress(read);
				} catch (InterruptedException e) {
					// On cancellation the partly written file is left in place.
					return null;
				}
			}
		}
		return fileDestination;

	}

	public static BigDecimal percent(long read, long maximum) {
		// Example: 1 of 3 bytes gives 3333.33, rounded up to 3334, then 33.34. A maximum of 0
		// makes the double infinite or NaN, which BigDecimal rejects with NumberFormatException.
		double percent = (toDouble(read) * toDouble(10000)) / toDouble(maximum);
		return new BigDecimal(Math.ceil(percent)).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
	}

	private static double toDouble(long read) {
		return read;
	}

	public static File timeStampedFile(String prefix, String destination, String url) {
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd.hh.mm.ss");
		return new File(new File(destination).getAbsolutePath() + "/" + prefix + format.format(date) + "."
				+ FilenameUtils.getExtension(url));
	}

}
