/*
 * Holds the settings for one file transfer, such as request id, server address, user and device
 * ids, file details, connection type, size limit and timeout, as plain getters and setters with no
 * validation.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

public class FileTransferInfo {

	private String requestId;
	private String ipAddress;
	private String portNumber;
	private String userId;
	private String deviceId;
	/**
	 * Set to "0" by the constructor rather than here, so a new instance never starts with null.
	 */
	private String ekeyType;

	// 서비스 type 세팅
	private String sType;
	private String fileName;
	private String fileDescription;
	private String fileId;
	/**
	 * Defaults to "http"; the other string settings stay null until set.
	 */
	private String connectionType = "http";
	private String contextUrl;
	private String contextType;
	/**
	 * True by default; fileTransferMaxSize is kept as a String, so any numeric parsing is left to
	 * whoever reads it.
	 */
	private boolean fileTransferUseLimit = true;
	private String fileTransferMaxSize;
	private String dataType;
	
	/**
	 * Milliseconds, so the default 30000 equals the 30 seconds noted.
	 */
	private int timeoutInterval = 30000; // 30sec.
	
	
	public FileTransferInfo() {

		super();
		this.ekeyType = "0";
	}


	

	public String getConnectionType() {
		return connectionType;
	}

	public String getContextType() {
		return contextType;
	}

	public String getContextUrl() {
		return contextUrl;
	}





	public String getDataType() {
		return dataType;
	}

	public String getDeviceId() {
		return deviceId;
	}

	public String getEkeyType() {
		return ekeyType;
	}

	public String getFileDescription() {
		return fileDescription;
	}

	public String getFileId() {
		return fileId;
	}

	public String getFileName() {
		return fileName;
	}


	public String getFileTransferMaxSize() {
		return fileTransferMaxSize;
	}
	
	public String getIpAddress() {
		return ipAddress;
	}

	public String getPortNumber() {
		return portNumber;
	}

	public String getRequestId() {
		return requestId;
	}
	
	public int getTimeoutInterval() {
		return timeoutInterval;
	}

	public String getUserId() {
		return userId;
	}


	/**
	 * The accessor names getsType and setsType follow the field sType as it stands, not the usual
	 * getSType form.
	 */
	public String getsType() {
		return sType;
	}
	
	public boolean isFileTransferUseLimit() {
		return fileTransferUseLimit;
	}
	public void setConnectionType(String connectionType) {
		this.connectionType = connectionType;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	public void setContextUrl(String contextUrl) {
		this.contextUrl = contextUrl;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public void setDeviceId(String deviceId) {
		this.deviceId = deviceId;
	}

	public void setEkeyType(String ekeyType) {
		this.ekeyType = ekeyType;
	}

	public void setFileDescription(String fileDescription) {
		this.fileDescription = fileDescription;
	}

	public void setFileId(String fileId) {
		this.fileId = fileId;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setFileTransferMaxSize(String fileTransferMaxSize) {
		this.fileTransferMaxSize = fileTransferMaxSize;
	}
	

	public void setFileTransferUseLimit(boolean fileTransferUseLimit) {
		this.fileTransferUseLimit = fileTransferUseLimit;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}


	public void setPortNumber(String portNumber) {
		this.portNumber = portNumber;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public void setTimeoutInterval(int timeoutInterval) {
		this.timeoutInterval = timeoutInterval;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setsType(String sType) {
		this.sType = sType;
	}
}
