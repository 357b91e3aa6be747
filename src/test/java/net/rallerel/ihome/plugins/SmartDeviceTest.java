/*
 * Starts the gateway script once for the whole class as a separate JVM on a free port, then sends
 * every job through a fresh plugin per test. The gateway's device table lives as long as that
 * process, so it carries over between tests. Each test therefore joins its own dsa, such as 0A01
 * or 0B01, so that tests don't see each other's devices.
 */
package net.rallerel.ihome.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.telderen.home.RTSPActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each job through SmartDevice.execute, against the gateway stand-in stubs/ShangjiGateway.java.
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDeviceTest {
	static int port;
	static Process gateway;
	Activity activity;
	SmartDevice plugin;

	@BeforeClass
	public static void startGateway() throws Exception {
		port = freePort();
		gateway = gateway(port);
	}

	@AfterClass
	public static void stopGateway() {
		gateway.destroy();
	}

	static int freePort() throws Exception {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	static Process gateway(int port) throws Exception {
		// Runs the script as a single source file, on the test JVM's own java, with the multicast
		// group from the system property shangji.group.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShangjiGateway.java",
				Integer.toString(port), System.getProperty("shangji.group")).redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// The script prints its first line only after its ServerSocket is bound, so waiting for
		// that line keeps tests from connecting too early.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		return process;
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		plugin = new SmartDevice();
		// No web view and no preferences are needed for these jobs.
		plugin.privateInitialize("SmartDevice", new CordovaInterfaceImpl(activity), null, null);
	}

	/** the result's message, after "error " when it failed and "invalid " when execute returned false */
	String exec(String action, Object... args) throws Exception {
		// new JSONArray(args) turns the varargs array into the JSON arguments. A missing result
		// after 15 seconds leaves result null, and the next line throws.
		BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
		boolean valid = plugin.execute(action, new JSONArray(args), new CallbackContext("SmartDevice", null) {
			@Override
			public void sendPluginResult(PluginResult result) {
				results.offer(result);
			}
		});
		PluginResult result = results.poll(15, TimeUnit.SECONDS);
		// getStatus returns an int, hence the comparison with OK's ordinal.
		return (valid ? "" : "invalid ") + (result.getStatus() == PluginResult.Status.OK.ordinal() ? "" : "error ")
				+ result.getStrMessage();
	}

	/**
	 * Every device job needs a connection and a joined device first.
	 */
	void join(String dsa) throws Exception {
		assertEquals("connected", exec("connect", "127.0.0.1", port));
		assertEquals("success", exec("directjoin", dsa));
	}

	/**
	 * The text DeviceResponse.toString gives for a state reply. A null power or temperature prints
	 * as "null", which the gateway's reply leaves unset until setd gives values.
	 */
	String state(String dsa, String response, String power, String temperature) {
		return "{type:68, dsa:\"" + dsa + "\", response:\"" + response + "\", power:\"" + power + "\", temperature:\""
				+ temperature + "\"}";
	}

	@Test
	public void detectFindsGatewayOnThisMachine() throws Exception {
		// The gateway runs on this machine, so the detected address must belong to one of its own
		// interfaces.
		String address = exec("detect");
		assertNotNull(NetworkInterface.getByInetAddress(InetAddress.getByName(address)));
	}

	@Test
	public void directjoinAddsDeviceThatMsearchLists() throws Exception {
		join("0A01");
		// contains rather than equals, since other tests add devices to the shared table. Short
		// addresses begin at 0x8001 plus the table size, so they start with "80".
		assertTrue(exec("msearch").contains("{type:1, dsa:\"0A01\", shorAddress:\"80"));
	}

	@Test
	public void deviceReportsState() throws Exception {
		join("0B01");
		assertEquals(state("0B01", "off", null, null), exec("device", "0B01"));
	}

	@Test
	public void actionSetsState() throws Exception {
		join("0C01");
		assertEquals(state("0C01", "on", null, null), exec("action", "0C01", "on"));
		assertEquals(state("0C01", "on", null, null), exec("device", "0C01"));
	}

	@Test
	public void sendCmdSetsState() throws Exception {
		join("0D01");
		// The gateway stores the command text as the device's state.
		assertEquals(state("0D01", "dim", null, null), exec("sendCmd", "0D01", "dim"));
	}

	@Test
	public void setdSetsStatePowerAndTemperature() throws Exception {
		join("0E01");
		assertEquals(state("0E01", "on", "0120", "25"), exec("setd", "0E01", "on", "0120", "25"));
		// The gateway answers any other request on a known device with its state, so invokeCast
		// shows the values setd stored.
		assertEquals(state("0E01", "on", "0120", "25"), exec("invokeCast", "0E01", 1, "a"));
	}

	@Test
	public void ledAndCastSucceed() throws Exception {
		join("0F01");
		assertEquals("success", exec("led", "0F01", 255, 0, 0));
		assertEquals("success", exec("cast", "0F01", 1, "tv on"));
	}

	@Test
	public void rtspPlaysStream() throws Exception {
		// rtsp needs no callback context here; its effect is the activity it starts.
		assertTrue(plugin.execute("rtsp", new JSONArray("[\"rtsp://127.0.0.1:8554/live\"]"), null));
		Intent intent = shadowOf(activity).getNextStartedActivity();
		RTSPActivity player = Robolectric.buildActivity(RTSPActivity.class, intent).setup().get();
		VideoView video = (VideoView) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals("rtsp://127.0.0.1:8554/live", shadowOf(video).getVideoURIString());
		assertTrue(video.isPlaying());
	}

	@Test
	public void errors() throws Exception {
		// Nothing listens on a fresh free port, so the connect gets no reply.
		assertEquals("error no response", exec("connect", "127.0.0.1", freePort()));
		join("1001");
		// FFFE was never joined, so the gateway answers noack.
		assertEquals("error noack", exec("device", "FFFE"));
		// Without a dsa, execute returns false yet still sends an error result.
		assertTrue(exec("device").startsWith("invalid error "));
	}

	@Test
	public void commandAfterGatewayRestarted() throws Exception {
		join("1101");
		gateway.destroy();
		// waitFor lets the old process release the port before a new one binds it.
		gateway.waitFor();
		gateway = gateway(port);
		// The restarted gateway starts with an empty table, so the device has to join again.
		assertEquals("success", exec("directjoin", "1101"));
		assertEquals(state("1101", "on", null, null), exec("action", "1101", "on"));
	}
}
