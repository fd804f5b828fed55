/*
 * Plays the video at the "videopath" url in a VideoView with standard media controls, under a
 * custom action bar titled with "videoTitle". Its close button ends the screen.
 */
package quarerio.ui.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import com.pritero.quarerio.R;

/**
 * Plays a video. Extras: "videopath" (its url) and "videoTitle" (shown as the title).
 */
public class PlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        // Both extras are read without checks, so callers are expected to pass them.
        Bundle bundle = getIntent().getExtras();
        initActionBar(bundle.getString("videoTitle"));
        VideoView videoView = (VideoView) findViewById(R.id.video_view);
        // The MediaController adds pause, seek and progress controls attached to the view.
        videoView.setMediaController(new MediaController(this));
        videoView.setVideoURI(Uri.parse(bundle.getString("videopath")));
        // start only requests playback; playback begins once the VideoView has prepared the
        // stream.
        videoView.start();
    }

    private void initActionBar(String title) {
        ActionBar actionbar = getActionBar();
        actionbar.setDisplayShowTitleEnabled(false);
        actionbar.setDisplayShowHomeEnabled(false);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setCustomView(R.layout.actionbar_chat);
        TextView texttitle = (TextView) actionbar.getCustomView().findViewById(R.id.text_title);
        texttitle.setText(title);
        ImageButton imageButtonclose = (ImageButton) actionbar.getCustomView().findViewById(R.id.left_close);
        imageButtonclose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
