/*
 * Runnable that delivers the outcome of one request to JavaScript. It polls the Handle up to three
 * times, NETWORK_TIMEOUT ms each, and passes every result to Callback; the first one Callback
 * accepts ends the wait. If none is accepted it reports "no response". On both paths it marks the
 * Handle finished and removes the command from the TcpServer.
 */
package net.rallerel.ihome.plugins.shangji;

import android.util.Log;

import net.rallerel.ihome.plugins.SmartDevice;

public class Responder implements Runnable {

	Handle handle;
	Callback callback;
	Command command;
	TcpServer tcp;

	public Responder(Handle handle, Callback callback, Command command, TcpServer tcp) {
		this.handle = handle;
		this.callback = callback;
		this.command = command;
		this.tcp = tcp;
	}

	@Override
	public void run() {
		int retryCount = 0;
		// retryCount++ < 3 allows three polls, about 9 s in all. An interrupt leaves response null
		// and uses up one of them.
		while (!handle.isFinished() && retryCount++ < 3) {
			Log.d("iHomeClient", String.format("retry %d", retryCount));
			Response response = null;
			try {
				response = handle.getResponse(SmartDevice.NETWORK_TIMEOUT);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (callback.call(handle.getRequest(), response)) {
				Log.d("iHomeClient", "finished");
				handle.setFinished(true);
				tcp.removeCommand(command);
				break;
			}
		}
		if(!handle.isFinished()) {
			callback.callbackContext.error("no response");
			handle.setFinished(true);
			tcp.removeCommand(command);
		}
	
	}
}
