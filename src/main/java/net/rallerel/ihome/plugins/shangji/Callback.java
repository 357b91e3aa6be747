/*
 * Bridges decoded Responses to a Cordova CallbackContext, which must be set before call is used.
 */
package net.rallerel.ihome.plugins.shangji;

import org.apache.cordova.CallbackContext;

public class Callback {
	CallbackContext callbackContext;

	public CallbackContext getCallbackContext() {
		return callbackContext;
	}

	public void setCallbackContext(CallbackContext callbackContext) {
		this.callbackContext = callbackContext;
	}
	
	/**
	 * Returns false on a null response so Responder keeps waiting. Text starting with "noack" goes
	 * to error; other text and non-text responses go to success.
	 */
	public boolean call(Packet request, Response response) {
		if(response == null) {
			return false;
		}
		if(response instanceof StringResponse) {
			String message = ((StringResponse) response).getMessage();
			if(message != null && message.startsWith("noack")) {
				callbackContext.error(message);
			} else {
				callbackContext.success(message);
			}
		} else {
			callbackContext.success(response.toString());
		}
		return true;
	}
}
