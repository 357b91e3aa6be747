/*
 * Plays the URI in the intent's "rtspUri" extra in a VideoView made the whole content view,
 * starting at once.
 */
package com.telderen.home;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

public class RTSPActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		VideoView video = new VideoView(this);
		setContentView(video);
		video.setVideoURI(Uri.parse(getIntent().getStringExtra("rtspUri")));
		video.start();
	}
}
