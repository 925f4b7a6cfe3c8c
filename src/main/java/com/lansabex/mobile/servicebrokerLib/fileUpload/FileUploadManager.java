/*
 * Keeps a registry of upload requests keyed by a caller-supplied request id and turns lifecycle
 * events into FileUploadResponseEvent results. The order of calls is getInstance, then
 * getFileUploadLib to register the id and get a FileUploadLib, then notifyEvent with that id once
 * the transfer completes, is cancelled or fails. One shared instance owns the map. A flag exposed
 * by isCompareRequestId tells whether the latest registration went through.
 */
package com.lansabex.mobile.servicebrokerLib.fileUpload;

import android.util.Log;

import com.lansabex.mobile.servicebrokerLib.ServiceBrokerMobileInfo;

import java.util.HashMap;

public class FileUploadManager {
	
	/**
	 * Static and reread from ServiceBrokerMobileInfo on every getInstance call, so the latest call
	 * decides whether debug logs are written.
	 */
	private static boolean debugMode;
	
	private static FileUploadManager instance = new FileUploadManager();
	
	/**
	 * Reflects only the last getFileUploadLib call: true when it registered the id, false when the
	 * id was null or already present.
	 */
	private boolean compareRequestId = true;
	
	public static final int EVENT_CANCEL = 0, EVENT_COMPLETE = 1, EVENT_ERROR = 2;
	
	private final String tag = this.getClass().getSimpleName();
	
	/**
	 * getFileUploadLib is the only place that adds an entry and notifyEvent the only place that
	 * removes one; values are never null.
	 */
	private HashMap<String, FileUploadLib> requests = new HashMap<String, FileUploadLib>();
	
	private FileUploadManager(){}
	
	public static FileUploadManager getInstance(){
		
		if(instance == null){
			
			instance = new FileUploadManager();
		}
		
		debugMode = new ServiceBrokerMobileInfo().isDebugMode();
		
		if(debugMode) Log.i("FileUploadManager", "isDebugMode : " + debugMode);
		
		return instance;
	}
	
	
	/**
	 * A new FileUploadLib is returned on every path, but it is stored only when the id is non-null
	 * and unused. A duplicate keeps the first entry and sends _requestIdnotUnique to the callback,
	 * and a null id sends _requestIdNull. An empty id is registered here although notifyEvent
	 * refuses it.
	 */
	public FileUploadLib getFileUploadLib(String requestId, FileUploadResponseListener callback){

		if(debugMode)Log.i(tag, "CREATE : " + requestId);
		
		FileUploadLib item = new FileUploadLib(callback);
		
		FileUploadResponseEvent event;
		
		if(requestId != null)
		{
			if(!requests.containsKey(requestId)){
				
				requests.put(requestId, item);
				
				compareRequestId = true;
			}
			else
			{
	            event = new FileUploadResponseEvent(FileUploadResponseEvent._requestIdnotUnique, "Request ID must be unique to upload File", requestId);
	            
	            if(callback != null){
	            	
	            	callback.receive(event);
	            }
	            
	            compareRequestId = false;
			}
		}
		else
		{
            event = new FileUploadResponseEvent(FileUploadResponseEvent._requestIdNull, "Request ID is mandatory to upload File", requestId);
            
            if(callback != null){
            	
            	callback.receive(event);
            }
            compareRequestId = false;
		}
		
		return item;
	}
	
	public boolean isCompareRequestId() {
		
		return compareRequestId;
	}

	/**
	 * For a registered id, complete, cancel and error each remove the entry. An unregistered id
	 * leaves resultCode at -1 with the containsKey message.
	 */
	public FileUploadResponseEvent notifyEvent(String requestId, int event){
		
		if(debugMode) Log.i(tag, "notifyEvent : " + requestId);
		
		FileUploadResponseEvent item;

		int resultCode = -1;
		String resultMessage = "";
		
		if(requestId == null){
			
			resultCode = FileUploadResponseEvent._requestIdNull;
			resultMessage = "Request ID is mandatory to upload File";
		}else if("".equals(requestId)){
			
			resultCode = FileUploadResponseEvent._requestIdNull;
			resultMessage = "Request ID is mandatory to upload File";
		}else{
		
			try{
				
				if(requests.containsKey(requestId)){
					
					if(event == EVENT_COMPLETE){
						
						if(requests.get(requestId) != null){
							
							requests.remove(requestId);
							
							if(debugMode)Log.i(tag, "EVENT_COMPLETE : " + requestId);
							
							resultMessage = "EVENT SUCCESS";
						}
						
						resultCode = FileUploadResponseEvent._success;
					}else if(event == EVENT_CANCEL && requests.get(requestId) != null){
						
						// The lib is cancelled before its entry is removed, so an exception from
						// cancelRequest keeps the entry and leaves the code at -1.
						requests.get(requestId).cancelRequest();
						requests.remove(requestId);
						
						if(debugMode)Log.i(tag, "EVENT_CANCEL : " + requestId);
						
						resultMessage = "The transfer has been canceled";
						resultCode = FileUploadResponseEvent._cancel;
					}else if(event == EVENT_ERROR){
						
						requests.remove(requestId);
						resultMessage = "The transfer has failed";
						resultCode = FileUploadResponseEvent._unknownError;
					}else{
						
						resultCode = FileUploadResponseEvent._success;
					}
				}else{
					resultMessage = "EVENT FAIL(containsKey error)";
				}
				
			}catch(Exception e){
				
				// Each stack frame is logged separately, and resultCode keeps whatever value it
				// held when the exception was thrown.
				for(StackTraceElement stack : e.getStackTrace()){
					
					Log.e(tag, stack.toString());
				}
				
				resultMessage = "Event fail(exception error)";
			}
		}
		
		item = new FileUploadResponseEvent(resultCode, resultMessage, requestId);

		return item;
	}
}
