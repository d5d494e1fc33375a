/*
 * Plays a single video from the URL passed as the intent extra "url" in a VideoView with standard
 * media controls. The black custom action bar shows the intent's "title" and "subtitle", and the
 * home button closes the screen.
 */
package app.securityapp.securityapp.video;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.util.Utils;

public class VideoActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_video);

        // Requires the intent to carry extras with "title", "subtitle" and "url".
        setToolbar(getIntent().getExtras().getString("title"), getIntent().getExtras().getString("subtitle"));

        Utils.darkenStatusBar(this, R.color.black);

        VideoView videoview = (VideoView) findViewById(R.id.myVideo);
        progressBar = (ProgressBar) findViewById(R.id.loading_progress);

        videoview.setVideoPath(getIntent().getExtras().getString("url"));

        final MediaController mediaController = new MediaController(this);
        mediaController.requestFocus();
        mediaController.setAnchorView(videoview);
        videoview.setMediaController(mediaController);
        // The spinner stays visible until the source is prepared. show(0) keeps the controls on
        // screen with no timeout.
        videoview.setOnPreparedListener(mp -> {
            // Video is ready to play
            progressBar.setVisibility(View.GONE); // Hide the progress bar
            mediaController.show(0); // Show media controls
        });

        // start is requested before preparation finishes; VideoView begins playback once the
        // source is ready.
        videoview.start();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The home (up) button finishes the activity instead of navigating to a parent.
            case android.R.id.home:
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the action bar title with an inflated layout holding title and subtitle on a black
     * background.
     */
    public void setToolbar(String title, String subtitle) {

        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.custom_action_bar_layout_black, null);

        ((TextView) view.findViewById(R.id.toolbar_title)).setText(title);
        ((TextView) view.findViewById(R.id.toolbar_subtitle)).setText(subtitle);

        ActionBar actionBar = getSupportActionBar();
        // The built-in title is turned off so that only the custom view's text shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#000000")));
        actionBar.setCustomView(view);
    }

}
