/*
 * Plays the video whose address comes in the launching intent's "Url" extra in a VideoView, with a
 * MediaController for pause and seek.
 */
package at.ralnelio.abfallguide.videos;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import at.ralnelio.abfallguide.R;

/**
 * Plays the video at the "Url" extra, with media controls.
 */
public class VideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);

        VideoView videoView = (VideoView) findViewById(R.id.video);
        MediaController controller = new MediaController(this);
        // Anchoring places the controls over the video view.
        controller.setAnchorView(videoView);
        videoView.setMediaController(controller);
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra("Url")));
        videoView.start();
    }
}
