/*
 * Shows the video-recording screen by putting a Camera2VideoFragment into the container. Before
 * that it replaces the title with a black custom action bar and darkens the status bar. It keeps
 * the "origen" value from the launching intent. The screen is held awake only between onResume and
 * onPause.
 */
package app.securityapp.securityapp.record;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.util.Utils;

public class CameraActivity extends AppCompatActivity {

    /**
     * Holds the launching intent's "origen" extra, or null when the intent has none.
     */
    public String origen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_camera);

        setToolbar(getResources().getString(R.string.record_video));
        Utils.darkenStatusBar(this, R.color.black);

        origen = getIntent().getStringExtra("origen");

        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores it on its own; replacing it again would throw that restored fragment
        // away.
        if (null == savedInstanceState) {
            getFragmentManager().beginTransaction()
                    .replace(R.id.container, Camera2VideoFragment.newInstance())
                    .commit();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The Up arrow just closes this screen.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void setToolbar(String t){
        LayoutInflater inflater = getLayoutInflater();
        // The view is inflated without a parent because setCustomView below attaches it to the
        // action bar.
        View v = inflater.inflate(R.layout.custom_action_bar_layout_black, null);
        TextView titulo = (TextView) v.findViewById(R.id.toolbar_title);
        titulo.setText(t);
        TextView subtitulo = (TextView) v.findViewById(R.id.toolbar_subtitle);
        subtitulo.setVisibility(View.GONE);

        ActionBar actionBar = getSupportActionBar();
        // The default title is turned off so that only the custom view's title shows.
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        ColorDrawable layerDrawableColor = new ColorDrawable (Color.parseColor("#000000"));
        actionBar.setBackgroundDrawable(layerDrawableColor);
        actionBar.setCustomView(v);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The screen is kept on only while this activity is in the foreground, and onPause clears
        // the flag.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onPause() {
        super.onPause();
        getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
