/*
 * Carries the result of a file transfer operation back to a FileUploadResponseListener: a numeric
 * code, a message or data string, the request id and optional raw bytes.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

public class FileUploadResponseEvent {

	private int resultCode;

	/**
	 * Not set by the constructor, so it stays null until setResultBytes is called; the other
	 * fields cannot change after construction.
	 */
	private byte[] resultBytes;
	private String resultData;
	private String requestId;
	
	// RESULT CODE
	public static final int _success = 0;
	/**
	 * Every failure code is negative, and _success is the only zero value; the managers also
	 * return -1, which none of these names.
	 */
	public static final int _notConnected = -100;
	public static final int _ipNull = -104;
	public static final int _requestIdnotUnique = -105;
	public static final int _requestIdNull = -106;
	public static final int _connectionTimeout = -107;
	public static final int _serverNotFound = -108;
	public static final int _unknownError = -109;
	public static final int _userIdNull = -102;
	public static final int _fileNull = -120;
	public static final int _exceedFileSize = -121;
	public static final int _fileIdNull = -122;
	public static final int _cancel = -130;
	
	
	public FileUploadResponseEvent(int resultCode, String resultData, String requestId){
		this.resultCode = resultCode;
		this.resultData = resultData;
		this.requestId = requestId;
	}
	
	public String getRequestId() {
		return requestId;
	}

	public byte[] getResultBytes() {
		return resultBytes;
	}

	public int getResultCode() {
		return resultCode;
	}

	public String getResultData(){
		return resultData;
	}
	
	public void setResultBytes(byte[] resultBytes) {
		this.resultBytes = resultBytes;
	}

}
