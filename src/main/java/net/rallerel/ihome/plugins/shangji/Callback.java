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
	
	public boolean call(Packet request, Response response) {
		return true;
	}
}
