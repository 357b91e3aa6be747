/*
 * Cordova plugin entry point that routes each JavaScript action name to a method of one Client,
 * passing the JSON arguments by position along with the CallbackContext so the Client can answer
 * later. "detect" answers at once with the address returned by the Wi-Fi broadcast. "rtsp" opens a
 * video activity instead of calling the Client. Any exception during dispatch is logged and
 * reported to JavaScript as an error.
 */
package net.rallerel.ihome.plugins;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.util.Log;

import com.telderen.home.RTSPActivity;

import net.rallerel.ihome.plugins.shangji.Client;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

public class SmartDevice
	extends CordovaPlugin 
{
	/**
	 * Milliseconds a Responder waits on each poll of a Handle's reply queue.
	 */
	public static final int NETWORK_TIMEOUT = 3000;
	/**
	 * Milliseconds the deprecated Handle.pending waits to be notified.
	 */
	public static final int PENDING_TIMEOUT = 8000;
	/**
	 * One Client per plugin instance, created in the constructor and used for every action.
	 */
	Client client;
	
	public SmartDevice() {
		client = new Client();
	}

	@Override
	public boolean execute(String action, JSONArray args,
			CallbackContext callbackContext) throws JSONException {
		boolean result = false;
		Log.d("iHomeClient", action);
		// Returns true for each recognized action and false for unknown names, which leave the
		// callback untouched. Argument errors, such as a missing index or an empty third argument
		// for invokeCast, land in the catch below.
		try {
			if(action.equals("detect")) {
				WifiManager wifi = (WifiManager) cordova.getActivity().getSystemService(Context.WIFI_SERVICE);
				String addr = client.broadcast(wifi);
				callbackContext.success(addr);
				result = true;
			}else if (action.equals("connect")) {
				client.connect(args.getString(0), args.getInt(1), callbackContext);
				result = true;
			}else if(action.equals("msearch")) {
				client.msearch(callbackContext);
				result = true;
			}else if(action.equals("device")) {
				client.device(args.getString(0), callbackContext);
				result = true;
			}else if(action.equals("directjoin")) {
				client.directjoin(args.getString(0), callbackContext);
				result = true;
			}else if(action.equals("action")) {
				client.action(args.getString(0), args.getString(1), callbackContext);
				result = true;
			}else if(action.equals("led")) {
				client.led(args.getString(0), args.getInt(1), args.getInt(2), args.getInt(3), callbackContext);
				result = true;
			}else if(action.equals("cast")) {
				client.cast(args.getString(0), args.getInt(1), args.getString(2), callbackContext);
				result = true;
			}else if(action.equals("invokeCast")) {
				client.invokeCast(args.getString(0), args.getInt(1), args.getString(2).charAt(0), callbackContext);
				result = true;
			}else if(action.equals("rtsp")) {
				// The stream URI goes in the "rtspUri" extra, and request code 1 routes the
				// activity result back to this plugin. Nothing is sent through callbackContext
				// here.
				Intent intent = new Intent().setClass(cordova.getActivity(), RTSPActivity.class);
				intent.putExtra("rtspUri", args.getString(0));
				cordova.startActivityForResult(this, intent, 1);
				result = true;
			}else if(action.equals("sendCmd")) {
				client.sendCmd(args.getString(0), args.getString(1), callbackContext);
				result = true;
			}else if(action.equals("setd")) {
				client.setd(args.getString(0), args.getString(1), args.getString(2), args.getString(3), callbackContext);
				result = true;
			}
		} catch (Exception e) {
			Log.e("iHomeClient", Log.getStackTraceString(e), e);
			result = false;
			callbackContext.error(e.getMessage());
		}
		return result;
	}
	
}
