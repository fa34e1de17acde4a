/*
 * onCreate wires a MediaController both ways to the VideoView, as its player and as its
 * controller, and anchors it there. MyTouchListenr receives the controller. The intent's "url"
 * extra is parsed into the video URI, and playback is started.
 */
package com.fenvotro;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import zalbefen.MyTouchListenr;

/**
 * Plays the media url handed in the extra "url"; a touch on the video shows its controller.
 */
public class VideoPlayActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoplay);
		VideoView videoView = (VideoView) findViewById(R.id.videoPlayer);
		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(videoView);
		mediaController.setAnchorView(videoView);
		videoView.setMediaController(mediaController);
		videoView.setOnTouchListener(new MyTouchListenr(mediaController));
		// Uri.parse throws NullPointerException when the "url" extra is missing, so onCreate
		// fails.
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("url")));
		// start can be called before the stream is prepared, and VideoView begins playback once it
		// is.
		videoView.start();
	}
}
