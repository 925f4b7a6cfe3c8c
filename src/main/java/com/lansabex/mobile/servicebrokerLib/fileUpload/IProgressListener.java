/*
 * Callback that receives each ProgressEvent through its setUpdate method.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

public interface IProgressListener {
	void setUpdate(ProgressEvent event);
}
