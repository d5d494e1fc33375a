/*
 * Checks how the emergency broadcast screen renders the extras it is started with: the title, the
 * message with its markup rendered, the role line, and which of the image, audio and video views
 * show. A backend is started before each test and stopped after it, so the image and sound have a
 * server to come from. The first test also drives the player through its seek bar. The other two
 * tests start the screen with only some of the keys.
 */
package app.securityapp.securityapp.massive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;



import app.securityapp.securityapp.R;
import app.securityapp.securityapp.Host;
import app.securityapp.securityapp.Waits;
import backend.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmergenciaActivityTest {
    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Builds the launch intent with the three text extras. Callers add the media keys, so a test
     * models a push that lacks one by not adding it.
     */
    private static Intent broadcast(String title, String message, String cargo) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmergenciaActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        intent.putExtra("cargo", cargo);
        return intent;
    }

    @Test
    public void broadcastWithMediaShowsTextImageAndAudio() {
        // The URL is the audio base from the string resources with the file name appended. It must
        // match the data source the player is given, or the registered info (a 3000 ms track, 0 ms
        // preparation delay) does not apply.
        String audio = RuntimeEnvironment.getApplication().getString(R.string.audio_url) + "alerta.wav";
        // the device would read the sound from the backend; the host's player is told its length
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audio), new ShadowMediaPlayer.MediaInfo(3000, 0));
        Intent intent = broadcast("Alerta de sismo", "<b>Evacúe</b> el edificio", "Jefe de Bomberos");
        intent.putExtra("image_filename", "emergencia.png");
        intent.putExtra("sound_filename", "alerta.wav");
        // An empty video name counts as no video, which the GONE check on myVideo relies on.
        intent.putExtra("video_filename", "");

        EmergenciaActivity activity = Robolectric.buildActivity(EmergenciaActivity.class, intent).setup().get();

        assertEquals("Alerta de sismo", activity.getTitle().toString());
        // The bold tags are rendered rather than shown, so the text compares without them.
        assertEquals("Evacúe el edificio", ((TextView) activity.findViewById(R.id.mensaje)).getText().toString());
        // The role is shown after a dash and a space.
        assertEquals("- Jefe de Bomberos", ((TextView) activity.findViewById(R.id.cargo)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.myVideo).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.audio_layout).getVisibility());
        ImageView image = activity.findViewById(R.id.imageView);
        assertEquals(View.VISIBLE, image.getVisibility());
        // Picasso fetches the seeded image from images_url
        Waits.until("the image from the backend", () -> image.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 64);

        // the sound plays; dragging the bar to its middle moves the sound there
        MediaPlayer player = ReflectionHelpers.getField(activity, "mPlayer");
        // The player is read from the private mPlayer field and is already playing once setup
        // returns.
        assertTrue(player.isPlaying());
        SeekBar bar = activity.findViewById(R.id.audio_seekbar1);
        float start = bar.getPaddingLeft();
        // Halfway along the track between the paddings. For example, width 200 with 10 px padding
        // on each side gives start 10 and middle 10 + (200 - 10 - 10) / 2 = 100, which maps to
        // 1500 ms of a 3000 ms sound.
        float middle = start + (bar.getWidth() - start - bar.getPaddingRight()) / 2f;
        // Down at the track start, a move to the middle, then up, the way a finger drags the
        // thumb.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, start, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, middle, 0, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, middle, 0, 0));
        // Runs what the touch handling posted to the main looper before the position is read.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        // The 50 ms margin either side of 1500 absorbs rounding from pixels to progress.
        assertEquals(1500, player.getCurrentPosition(), 50);
        assertTrue(player.isPlaying());
    }

    @Test
    public void aPushWithoutAMessageOpensWithAnEmptyText() {
        // a push forwards only the keys it holds: this one has a title and no message
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EmergenciaActivity.class).putExtra("title", "Aviso");

        EmergenciaActivity activity = Robolectric.buildActivity(EmergenciaActivity.class, intent).setup().get();

        assertEquals("Aviso", activity.getTitle().toString());
        // A missing message extra shows as empty text.
        assertEquals("", ((TextView) activity.findViewById(R.id.mensaje)).getText().toString());
        // With no sound_filename the audio controls stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.audio_layout).getVisibility());
    }

    @Test
    public void broadcastFromTheSocketWithoutMediaHidesEveryMediaView() {
        // NotificationService's "masivo" puts title, message, cargo and emergency_id only
        Intent intent = broadcast("Simulacro", "Simulacro general", "Comité barrial");
        intent.putExtra("emergency_id", "e1");

        EmergenciaActivity activity = Robolectric.buildActivity(EmergenciaActivity.class, intent).setup().get();

        assertEquals("Simulacro general", ((TextView) activity.findViewById(R.id.mensaje)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.myVideo).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.audio_layout).getVisibility());
        // The hidden audio layout keeps its parent, so it is hidden by visibility and not removed
        // from the tree.
        assertTrue(activity.findViewById(R.id.audio_layout).getParent() != null);
    }
}
