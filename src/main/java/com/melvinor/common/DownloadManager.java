/*
 * Contract for downloading by link, checking or cancelling a download, and being told the
 * resulting filename when it finishes.
 */
package com.melvinor.common;

public interface DownloadManager {

	public String download(String link);
	
	public String download(String link, OnDownloadFinishedListener onDownloadFinishedListener);
	
	public boolean isDownloaded(String link);
	
	public void cancel(String link);
	
	public interface OnDownloadFinishedListener {
		
		public void onDownloadFinished(String filename);
	
	}
}
