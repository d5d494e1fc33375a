/*
 * Shows one notification passed in through Intent extras: a title, an HTML message, a "cargo"
 * line, and optional video, image and audio whose filenames are appended to base URLs from string
 * resources, with an empty filename hiding its view. Audio streams through a MediaPlayer prepared
 * asynchronously. The `play` runnable pauses, resumes, or rebuilds the player when it is null, and
 * `playing` reschedules itself every 50 ms to redraw the elapsed time and seek bar. Elapsed time
 * comes from SystemClock offsets (startHTime, updatedTime) rather than the player, so every start,
 * seek and resume must reset these fields together, and onDestroy removes both runnables before
 * releasing the player.
 */
package app.securityapp.securityapp.massive;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Html;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.Locale;

public class EmergenciaActivity extends AppCompatActivity {
    /**
     * Null when the notification has no audio, after a failed rebuild, and after onDestroy; `play`
     * treats null as "build a new player".
     */
    private MediaPlayer mPlayer;
    /**
     * True while playback should continue; `playing` reposts itself only while this is set, and a
     * seek-bar release resumes only if it is set.
     */
    private boolean _playing = false;
    /**
     * Track length in milliseconds from getDuration, 0 until the player is prepared.
     */
    private int _duration;
    /**
     * Percentage of _duration; when above 0 at prepare time the player seeks there instead of
     * starting.
     */
    private int _progress;
    private ImageView _audio_play1;
    private ImageView _audio_wave1;
    private TextView _audio_time1;
    private SeekBar _audio_seekbar1;
    private TextView _audio_until1;
    /**
     * Uptime at which position 0 would have played, so elapsed time is now minus this value.
     */
    private long startHTime = 0L;
    /**
     * Last computed elapsed milliseconds, used to backdate startHTime when playback resumes after
     * a pause.
     */
    private long updatedTime = 0L;
    private Handler handler;
    /**
     * Full audio URL, kept so `play` can rebuild the player with the same source.
     */
    private String audio_url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_emergencia);

        Bundle extras = getIntent().getExtras();

        final TextView mensaje = (TextView) findViewById(R.id.mensaje);
        final TextView cargo_ = (TextView) findViewById(R.id.cargo);
        final VideoView video = (VideoView) findViewById(R.id.myVideo);
        ImageView imagen = (ImageView) findViewById(R.id.imageView);
        RelativeLayout audio_layout = (RelativeLayout) findViewById(R.id.audio_layout);
        String images_url = getString(R.string.images_url);
        String audio_url = getString(R.string.audio_url);
        String videos_url = getString(R.string.videos_url);


        _audio_play1 = (ImageView) findViewById(R.id.audio_play1);
        _audio_wave1 = (ImageView) findViewById(R.id.audio_wave1);
        _audio_time1 = (TextView) findViewById(R.id.audio_time1);
        _audio_seekbar1 = (SeekBar) findViewById(R.id.audio_seekbar1);
        _audio_until1 = (TextView) findViewById(R.id.audio_until1);

        handler = new Handler();

        _progress = 0;
        _duration = 0;
        String vdFile = "";
        String imFile = "";
        String audFile = "";

        // If the Intent has no extras, getExtras returns null and the first read throws; the catch
        // reads each value again through the Intent, and extraOrEmpty turns missing filenames into
        // "" so the isEmpty checks below never see null.
        try {
            setTitle(extras.getString("title"));
            mensaje.setText(Html.fromHtml(extras.getString("message")));
            cargo_.setText("- " + extras.getString("cargo"));
            vdFile = extras.getString("video_filename", "");
            imFile = extras.getString("image_filename", "");
            audFile = extras.getString("sound_filename", "");
        } catch (Exception ex) {
            setTitle(getIntent().getStringExtra("title"));
            mensaje.setText(Html.fromHtml(extraOrEmpty("message")));
            cargo_.setText("- " + getIntent().getStringExtra("cargo"));
            vdFile = extraOrEmpty("video_filename");
            imFile = extraOrEmpty("image_filename");
            audFile = extraOrEmpty("sound_filename");
        }

        if(vdFile.isEmpty()) {
            video.setVisibility(View.GONE);
        } else {
            // Video path is the videos_url resource plus the filename; show(0) keeps the
            // controller visible once the video is prepared instead of letting it time out.
            video.setVideoPath(videos_url+vdFile);
            MediaController mediaController = new MediaController(this);
            mediaController.requestFocus();
            mediaController.setAnchorView(video);
            video.setMediaController(mediaController);
            video.setOnPreparedListener(mp -> mediaController.show(0));
            video.start();
        }

        //imagen cargada
        if(imFile.isEmpty()) {
            imagen.setVisibility(View.GONE);
        } else{
            // Picasso shows the placeholder while loading and again if the download fails.
            Picasso.get()
                    .load(images_url+imFile)
                    .placeholder(R.drawable.placeholder)
                    .error(R.drawable.placeholder)
                    .into(imagen);
        }


        if(audFile.isEmpty()) {
            audio_layout.setVisibility(View.GONE);
        } else {
            // Stored in the field so `play` can rebuild the player from the same URL.
            this.audio_url = audio_url+audFile;
            mPlayer = new MediaPlayer();
            try {
                mPlayer.setDataSource(this.audio_url);
                mPlayer.prepareAsync();
                // When prepared, record the duration and either seek to _progress percent or start
                // at 0. Example: 200000 ms and _progress 25 gives 2000*25 = 50000 ms, and
                // startHTime is backdated by that so the clock shows 00:50. Then swap in the pause
                // icon, start the wave animation and post `playing` at once; any exception in the
                // icon swap is swallowed so playback still proceeds.
                mPlayer.setOnPreparedListener(mediaPlayer -> {
                    _duration = mPlayer.getDuration();
                    if (_progress > 0) {
                        int _seekto = _duration / 100 * _progress;
                        mPlayer.seekTo(_seekto);
                        startHTime = SystemClock.uptimeMillis() - _seekto;
                    } else {
                        mPlayer.start();
                        _playing = true;
                        startHTime = SystemClock.uptimeMillis();
                        _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);
                    }
                    try {
                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                        AnimationDrawable playing_audio1 = (AnimationDrawable) _audio_wave1.getBackground();
                        playing_audio1.start();
                        handler.postDelayed(playing, 0);
                    } catch (Exception e) {
                    }
                });


                // Buffered percentage goes to the bar's secondary progress, on the same 0..100
                // scale that `playing` uses for the primary progress.
                mPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> _audio_seekbar1.setSecondaryProgress(percent));

                // At the end, fill the bar and show the total length, e.g. 125000 ms becomes 125
                // s, shown as 02:05. Then zero _progress and updatedTime and stop the ticker, so
                // the next press starts again from 0.
                mPlayer.setOnCompletionListener(mediaPlayer -> {
                    _audio_seekbar1.setProgress(100);
                    int minutes = ((_duration / 1000) / 60);
                    int seconds = ((_duration / 1000) % 60);
                    _audio_time1.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", seconds));
                    _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                    _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                    _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
                    _progress = 0;
                    _playing = false;
                    updatedTime = 0;
                    handler.removeCallbacks(playing);
                });

                // With no player, the button only shows a loading animation; otherwise the toggle
                // runs through `play` on the handler.
                _audio_play1.setOnClickListener(view -> {
                    if (mPlayer == null) {
                        _audio_play1.setBackgroundResource(R.drawable.icon36_loading);
                        AnimationDrawable animation = (AnimationDrawable) _audio_play1.getBackground();
                        animation.start();
                    } else
                        handler.post(play);
                });
                installSeekListener();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId()==android.R.id.home)
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Both runnables are removed first so a pending tick or toggle cannot touch the player
        // after it is released and nulled.
        handler.removeCallbacks(playing);
        handler.removeCallbacks(play);
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        super.onDestroy();
    }

    /**
     * Missing or null extras become "", matching the Bundle defaults used in the normal path.
     */
    private String extraOrEmpty(String key) {
        String value = getIntent().getStringExtra(key);
        return value != null ? value : "";
    }

    /**
     * Toggles playback. The resume branch backdates startHTime by updatedTime so the counter
     * continues: paused at 30000 ms and resumed at uptime 100000 gives startHTime 70000.
     */
    final Runnable play = () -> {
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                handler.removeCallbacks(this.playing);
                mPlayer.pause();
                _playing = false;
                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
            } else {
                mPlayer.start();
                _playing = true;
                startHTime = SystemClock.uptimeMillis() - updatedTime;
                handler.postDelayed(this.playing, 0);
                _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                AnimationDrawable playing_audio1 = (AnimationDrawable) _audio_wave1.getBackground();
                playing_audio1.start();
            }
        } else {
            // Rebuild path with the same prepare, buffering and completion handling as onCreate,
            // using the stored audio_url; if setup throws, the ticker is stopped and the player is
            // set back to null.
            try {
                mPlayer = new MediaPlayer();
                mPlayer.setDataSource(this.audio_url);
                mPlayer.prepareAsync();
                mPlayer.setOnPreparedListener(mediaPlayer -> {
                    _duration = mPlayer.getDuration();
                    if (_progress > 0) {
                        int _seekto = _duration / 100 * _progress;
                        mPlayer.seekTo(_seekto);
                        startHTime = SystemClock.uptimeMillis() - _seekto;
                    } else {
                        mPlayer.start();
                        _playing = true;
                        startHTime = SystemClock.uptimeMillis();
                        _audio_play1.setBackgroundResource(R.drawable.ic_loading0_36dp);
                    }
                    try {
                        _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_black_36dp));
                        _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_empty_24dp));
                        _audio_wave1.setBackgroundResource(R.drawable.sound_wave);
                        AnimationDrawable playing_audio1 = (AnimationDrawable) _audio_wave1.getBackground();
                        playing_audio1.start();
                        handler.postDelayed(this.playing, 0);
                    } catch (Exception e) {
                    }
                });

                mPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> _audio_seekbar1.setSecondaryProgress(percent));

                mPlayer.setOnCompletionListener(mediaPlayer -> {
                    _audio_seekbar1.setProgress(100);
                    int minutes = ((_duration / 1000) / 60);
                    int seconds = ((_duration / 1000) % 60);
                    _audio_time1.setText(String.format(Locale.getDefault(), "%02d", minutes) + ":" + String.format(Locale.getDefault(), "%02d", seconds));
                    _audio_play1.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_arrow_black_36dp));
                    _audio_wave1.setImageDrawable(getResources().getDrawable(R.drawable.ic_headset_white_24dp));
                    _audio_wave1.setBackgroundResource(R.drawable.ic_empty_24dp);
                    _progress = 0;
                    _playing = false;
                    updatedTime = 0;
                    handler.removeCallbacks(this.playing);
                });
            } catch (Exception e) {
                e.printStackTrace();
                handler.removeCallbacks(this.playing);
                mPlayer = null;
            }
            // The seek listener is installed here when the player is rebuilt, as in onCreate.
            installSeekListener();
        }
    };

    /**
     * Installed when the player is created in onCreate and when it is rebuilt in `play`. A drag
     * pauses and previews the target time. Release seeks there, and resumes only if playback was
     * on before the drag. Returning false lets the SeekBar still handle the touch and move its
     * thumb.
     */
    private void installSeekListener() {
        _audio_seekbar1.setOnTouchListener((view, motionEvent) -> {
            // Target time comes from the bar percentage, dividing by 100 first: 180000 ms at 40
            // gives 1800*40 = 72000 ms, shown as 01:12.
            int _seekto = _duration / 100 * ((SeekBar) view).getProgress();
            // Dragging pauses without clearing _playing, so the release below knows whether to
            // resume.
            if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                    handler.removeCallbacks(this.playing);
                }
                int minutes = ((_seekto / 1000) / 60);
                int seconds = ((_seekto / 1000) % 60);
                _audio_time1.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
            } else {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    // On release, seek and reset both clock fields to the target so the ticker and
                    // any later resume count on from there.
                    mPlayer.seekTo(_seekto);
                    startHTime = SystemClock.uptimeMillis() - _seekto;
                    updatedTime = _seekto;
                    if (_playing) {
                        mPlayer.start();
                        handler.postDelayed(this.playing, 0);
                    }
                }
            }
            return false;
        });
    }

    /**
     * Ticker that recomputes elapsed time from the clock, writes it as mm:ss, sets the bar
     * percentage and reposts itself every 50 ms while _playing is set; with no player it only
     * resets the bar to 0.
     */
    final Runnable playing = new Runnable() {
        public void run() {
            if (mPlayer != null) {
                updatedTime = SystemClock.uptimeMillis() - startHTime;
                int seconds = (int) (updatedTime / 1000);
                int minutes = seconds / 60;
                seconds %= 60;
                _audio_time1.setText(String.format("%02d", minutes) + ":" + String.format("%02d", seconds));
                // The percentage uses whole seconds: updatedTime 45300 and _duration 180000 give
                // 45*100/180 = 25. The check skips tracks under one second, which would divide by
                // zero.
                int _seekto = 0;
                // progress as a percentage of the total duration
                if (_duration/1000 > 0)
                    _seekto = (int) ((updatedTime / 1000) * 100 / (_duration/1000));
                _audio_seekbar1.setProgress(_seekto);
                if(_playing) handler.postDelayed(this, 50);
            } else
                _audio_seekbar1.setProgress(0);
        }
    };
}
