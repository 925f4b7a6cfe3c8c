/*
 * Holds one progress value, fixed when constructed, for IProgressListener.setUpdate.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

/**
 * The percent of a file transfer that publishProgress reported.
 */
public class ProgressEvent {

	private final int progress;

	public ProgressEvent(int progress) {
		this.progress = progress;
	}

	public int getProgress() {
		return progress;
	}
}
