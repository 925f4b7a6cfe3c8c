/*
 * Callback handed a FileUploadResponseEvent through its receive method.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

public interface FileUploadResponseListener {
	void receive(FileUploadResponseEvent event);
}
