/*
 * Builds the player from its layout, adds a MediaController for pause and seek, and starts the
 * address from the "urldelavideo" extra at once; VideoView holds playback until the source is
 * prepared.
 */
package com.quatatec;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Lecture plein ecran de la video dont l'adresse est dans l'extra "urldelavideo"
 */
public class VideoActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoactivity);
		VideoView videoView = (VideoView) findViewById(R.id.videoView);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("urldelavideo")));
		videoView.start();
	}
}
