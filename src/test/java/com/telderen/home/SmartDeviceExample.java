/*
 * Drives the plugin from a file of calls. The plugin is found and initialised once, and each line
 * gets its own result queue.
 */
package com.telderen.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.VideoView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Does the Cordova host's part, under Robolectric: creates the plugin of feature "SmartDevice" in res/xml/config.xml
 * as PluginManager does, runs each line of the file -Dcalls=FILE (an action, a space, its arguments as a JSON array)
 * through execute and prints its result; an activity the plugin starts is started and shown.
 *
 *     mvn -q test -Dtest=SmartDeviceExample -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class SmartDeviceExample {

	@Test
	public void run() throws Exception {
		// setup() takes the activity through its lifecycle, and the parser reads config.xml from
		// its resources.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		ConfigXmlParser parser = new ConfigXmlParser();
		parser.parse(activity);
		CordovaPlugin plugin = null;
		// The last entry named SmartDevice wins; with none, plugin stays null and
		// privateInitialize throws.
		for (PluginEntry entry : parser.getPluginEntries()) {
			if (entry.service.equals("SmartDevice")) {
				plugin = (CordovaPlugin) Class.forName(entry.pluginClass).getDeclaredConstructor().newInstance();
			}
		}
		plugin.privateInitialize("SmartDevice", new CordovaInterfaceImpl(activity), null, parser.getPreferences());
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			if (line.isBlank()) {
				continue;
			}
			// Appending " []" gives a bare action an empty argument array: "detect" splits into
			// "detect" and "[]". A line that has arguments keeps its own array first in call[1].
			String[] call = (line.trim() + " []").split(" ", 2);
			// A fresh queue per line, so a late result from an earlier call is never printed for
			// this one.
			BlockingQueue<PluginResult> results = new LinkedBlockingQueue<PluginResult>();
			boolean valid = plugin.execute(call[0], call[1], new CallbackContext(call[0], null) {
				@Override
				public void sendPluginResult(PluginResult result) {
					results.offer(result);
				}
			});
			// When execute returns false, no callback may arrive, so INVALID_ACTION is queued to
			// have something to print.
			if (!valid) {
				results.offer(new PluginResult(PluginResult.Status.INVALID_ACTION));
			}
			// Robolectric records startActivity calls. A launched player is built from that intent
			// and reported instead of a plugin result.
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				Activity shown = Robolectric.buildActivity(RTSPActivity.class, started).setup().get();
				// setContentView put the VideoView as the first child of the content frame.
				VideoView video = (VideoView) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
				System.out.println("=> " + line + " -> " + shown.getLocalClassName() + " shows "
						+ shadowOf(video).getVideoURIString() + (video.isPlaying() ? ", playing" : ", not playing"));
				continue;
			}
			// Gives up after 15 seconds. getStatus is an int, so the Status name comes from
			// indexing values() with it.
			PluginResult result = results.poll(15, TimeUnit.SECONDS);
			System.out.println("=> " + line + " -> " + (result == null ? "no result"
					: PluginResult.Status.values()[result.getStatus()] + " " + result.getStrMessage()));
		}
	}
}
