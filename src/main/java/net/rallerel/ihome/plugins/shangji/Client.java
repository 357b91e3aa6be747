/*
 * Turns each plugin job into a gateway request: a Packet type plus its arguments, sent through one
 * shared TcpServer along with a fresh Callback that wraps the caller's CallbackContext. connect
 * passes such a Callback to the same TcpServer. broadcast instead blocks on the detect handle and
 * returns a plain value.
 */
package net.rallerel.ihome.plugins.shangji;

import android.net.wifi.WifiManager;

import org.apache.cordova.CallbackContext;

public class Client {
	TcpServer tcp = new TcpServer();

	/**
	 * Waits on the detect handle, then returns the reply's source address, or null when no reply
	 * came.
	 */
	public String broadcast(WifiManager wifi) {
		Handle handle = tcp.detect(wifi);
		handle.pending();
		Response response = handle.getResponse();
		return response == null ? null : response.src.getHostAddress();
	}

	public void connect(String ip, int port, CallbackContext callbackContext) {
		tcp.startup(ip, port, callback(callbackContext));
	}

	public void msearch(CallbackContext callbackContext) {
		request(callbackContext, Packet.MSEARCH);
	}

	public void device(String dsa, CallbackContext callbackContext) {
		request(callbackContext, Packet.DEVICE, dsa);
	}

	public void directjoin(String dsa, CallbackContext callbackContext) {
		request(callbackContext, Packet.DIRECT_JOIN, dsa);
	}

	public void action(String dsa, String action, CallbackContext callbackContext) {
		request(callbackContext, Packet.ACTION, dsa, action);
	}

	public void led(String dsa, int red, int green, int blue, CallbackContext callbackContext) {
		request(callbackContext, Packet.LED, dsa, red, green, blue);
	}

	public void cast(String dsa, int index, String cast, CallbackContext callbackContext) {
		request(callbackContext, Packet.CAST, dsa, index, cast);
	}

	public void invokeCast(String dsa, int index, char key, CallbackContext callbackContext) {
		request(callbackContext, Packet.INVOKE_CAST, dsa, index, key);
	}

	public void sendCmd(String dsa, String cmd, CallbackContext callbackContext) {
		request(callbackContext, Packet.COMMAND, dsa, cmd);
	}

	/**
	 * sets a device's state, power and temperature; the gateway answers with the device
	 */
	public void setd(String dsa, String state, String power, String temperature, CallbackContext callbackContext) {
		// Uses the same request type as device, with state, power and temperature after dsa; those
		// extra fields make the gateway store the values rather than only report them.
		request(callbackContext, Packet.DEVICE, dsa, state, power, temperature);
	}

	void request(CallbackContext callbackContext, int type, Object... args) {
		tcp.asyncRequest(Packet.request(type, args), callback(callbackContext));
	}

	/**
	 * A new Callback per call, so each reply reaches the CallbackContext of the job that asked for
	 * it.
	 */
	Callback callback(CallbackContext callbackContext) {
		Callback callback = new Callback();
		callback.setCallbackContext(callbackContext);
		return callback;
	}
}
