/*
 * Receives a download's total length once, then its cumulative byte counts.
 */
package com.alrito.installer;

public interface ProgressHandler {
	void onContentLengthAvailable(long contentLength);

	void onReadProgress(long read) throws InterruptedException;
}
