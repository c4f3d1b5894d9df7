/*
 * Shows a non-modal progress dialog while a SwingWorker downloads a URL through FileDownloader on
 * a background thread. Progress calls arrive on that thread and are passed to the event thread
 * with invokeLater. When the work ends the dialog is hidden and disposed, and the callback
 * receives the file or an error box is shown.
 */
package com.alrito.installer;

import com.alrito.common.utilities.StringUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

public class SwingDialogFileDownloader implements ProgressHandler {

	private final Consumer<File> callback;
	private JProgressBar progressBar;
	private JDialog dialog;
	private final File file;
	private final String url;
	private final JFrame owner;
	/**
	 * Set before the first onReadProgress call, and used as the base for the percentage.
	 */
	private long contentLength;

	/**
	 * Returns at once; the callback runs later on the event thread.
	 */
	public static void download(JFrame owner, File fileDestination, String url, Consumer<File> callback) {
		new SwingDialogFileDownloader(owner, fileDestination, url, callback).download();
	}

	private SwingDialogFileDownloader(JFrame owner, File fileDestination, String url, Consumer<File> callback) {
		this.file = fileDestination;
		this.url = url;
		this.callback = callback;
		this.owner = owner;
	}

	private void initDialog() {
		dialog = new JDialog(owner);
		dialog.setTitle("Downloading " + StringUtils.substringAfterLast(url, "/"));
		Container dialogContainer = dialog.getContentPane();
		dialogContainer.setLayout(new BorderLayout());
		dialog.setSize(450, 100);
		progressBar = new JProgressBar(0, 100);
		dialogContainer.add(progressBar, BorderLayout.CENTER);
		progressBar.setBounds(12, 12, 400, 15);
		// A null argument centres the dialog on the screen.
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	/**
	 * The bar counts in percent, so lengths above 2 GB fit; an unknown length of -1 makes it
	 * indeterminate. The bar is changed on the event thread.
	 */
	@Override
	public void onContentLengthAvailable(long contentLength) {
		this.contentLength = contentLength;
		SwingUtilities.invokeLater(() -> progressBar.setIndeterminate(contentLength < 0));
	}

	@Override
	public void onReadProgress(long read) throws InterruptedException {
		// Example: 512 of 2048 bytes gives 25.00, and intValue drops the decimals to give 25.
		SwingUtilities.invokeLater(() -> progressBar.setValue(FileDownloader.percent(read, contentLength).intValue()));
	}

	private void download() {
		// The dialog is built here, on the event thread that starts the download.
		if (dialog == null)
			initDialog();
		// The worker's result value is not used; get only rethrows a failure from doInBackground.
		SwingWorker<Boolean, Boolean> swingWorker = new SwingWorker<Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				FileDownloader.download(url, new ProgressHandler() {

					@Override
					public void onContentLengthAvailable(long contentLength) {
						SwingDialogFileDownloader.this.onContentLengthAvailable(contentLength);
						// The bar is shown once the length is known.
						SwingUtilities.invokeLater(() -> progressBar.setVisible(true));
					}

					@Override
					public void onReadProgress(long read) throws InterruptedException {
						// isCancelled turns true once the worker's cancel has been called; the
						// exception makes FileDownloader stop and return null.
						if (isCancelled())
							throw new InterruptedException("Cancelled");
						SwingDialogFileDownloader.this.onReadProgress(read);
					}

				}, file);
				return true;
			}

			@Override
			protected void done() {
				// Runs on the event thread once the work ends. The callback receives the file only
				// when the download finished; a failure is shown instead.
				dialog.setVisible(false);
				try {
					get();
					callback.accept(file);
				} catch (InterruptedException | ExecutionException e) {
					JOptionPane.showMessageDialog(owner, "Could not download " + url + ": " + e.getCause(),
							"Download Failed", JOptionPane.ERROR_MESSAGE);
				}
				// dispose runs in both outcomes and releases the dialog's window resources.
				dialog.dispose();
			}
		};
		swingWorker.execute();

	}
}
