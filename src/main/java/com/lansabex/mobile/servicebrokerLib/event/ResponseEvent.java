/*
 * Carries the outcome of one request to a ResponseListener. The code and text are fixed at
 * construction, and the raw bytes can be set later.
 */
package com.lansabex.mobile.servicebrokerLib.event;

/**
 * Result of one service broker request: 0 or an error code, the reply text and its raw bytes.
 * Callers encode the data without a null check, so a missing text is kept as "".
 */
public class ResponseEvent {

	private final int resultCode;
	private final String resultData;
	/**
	 * Null until setResultBytes is called, and the only mutable field.
	 */
	private byte[] resultBytes;

	public ResponseEvent(int resultCode, String resultData) {
		this.resultCode = resultCode;
		this.resultData = resultData == null ? "" : resultData;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultData() {
		return resultData;
	}

	public byte[] getResultBytes() {
		return resultBytes;
	}

	public void setResultBytes(byte[] resultBytes) {
		this.resultBytes = resultBytes;
	}
}
