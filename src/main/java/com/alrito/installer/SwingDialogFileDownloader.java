package com.alrito.installer;

import com.alrito.common.utilities.StringUtils;

import java.awt.BorderLayout;
import java.awt.Container;
import java.io.File;
import java.util.function.Consumer;

import javax.swing.DefaultBoundedRangeModel;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JProgressBar;
import javax.swing.SwingWorker;

public class SwingDialogFileDownloader implements ProgressHandler {

	private final Consumer<File> callback;
	private JProgressBar progressBar;
	private JDialog dialog;
	private final File file;
	private final String url;
	private final JFrame owner;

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
		dialog.setLocationRelativeTo(null);
		dialog.setVisible(true);
	}

	@Override
	public void onContentLengthAvailaible(long contentLength) {
		// Casting to int truncates lengths above 2 GB; an unknown length of -1 gives an invalid
		// range.
		progressBar.setModel(new DefaultBoundedRangeModel(0, 0, 0, (int) contentLength));
	}

	@Override
	public void onReadProgress(long read) throws InterruptedException {
		progressBar.getModel().setValue((int) read);
	}

	private void download() {
		SwingWorker<Boolean, Boolean> swingWorker = new SwingWorker<Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground() throws Exception {
				// The dialog is built on the worker thread, not the Swing event thread.
				if (dialog == null)
					initDialog();
				// The inline handler is used instead of this object so that it can check
				// isCancelled.
				FileDownloader.download(url, new ProgressHandler() {

					@Override
					public void onContentLengthAvailaible(long contentLength) {
						progressBar.setModel(new DefaultBoundedRangeModel(0, 0, 0, (int) contentLength));
						progressBar.setVisible(true);
					}

					@Override
					public void onReadProgress(long read) throws InterruptedException {
						if (isCancelled())
							throw new InterruptedException("Cancelled");
						progressBar.getModel().setValue((int) read);
					}

				}, file);
				return true;
			}

			@Override
			protected void done() {
				// Runs on the event thread once the work ends, even if it failed, so the callback
				// receives the file whether or not the download finished.
				dialog.setVisible(false);
				callback.accept(file);
				dialog.dispose();
			}
		};
		swingWorker.execute();

	}
}
