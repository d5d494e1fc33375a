/*
 * Shows the video cameras of the current subscription in a one, four, nine or sixteen tile layout.
 * For the single-camera view it also handles paging, snapshots, stream recording, push-to-talk
 * audio, playback from a past time, IoT actions and emergency alerts. onCreate reads the session
 * user and the user's role from the subscription permissions, wires every control and calls
 * loadVideos. Its reply fills the shared camera list and switches to the one-tile layout, which
 * then loads the IoT entries for the current camera. The layout size and the selected position are
 * kept on the application object as split and cameraIndex, which the click handlers here read and
 * change. Every server call is a form POST through one lazily built Volley queue, and every reply
 * is a JSON object whose status field decides success.
 */
package app.securityapp.securityapp.video;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.iot.AddIotActivity;
import app.securityapp.securityapp.iot.EditIotActivity;
import app.securityapp.securityapp.model.IotDevice;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoCamera;
import app.securityapp.securityapp.model.VideoDevice;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;

public class VideoDevicesActivity extends AppCompatActivity {

    private LinearLayout ctrls_layout, features_wrapper, controls, split_wrapper;
    private TextView camera_title;
    private ListView list_iots;
    /**
     * Buttons of the control bar. next_btn, prev_btn and fullscreen start hidden in onCreate and
     * become visible only when fillList receives at least one camera.
     */
    private ImageView next_btn, prev_btn, four_split, sixteen_split, nine_split, one_split, snapshot, record, fullscreen, speak, playback, add_iot, list_cameras, calendar, replay_30, play, time, current, edit_title;

    private FloatingActionMenu boton_alerta;
    private FloatingActionButton floatingActionButton0, floatingActionButton1, floatingActionButton2, floatingActionButton3, floatingActionButton4, floatingActionButton5, floatingActionButton6;

    private CSEDnet csednet;
    private FragmentManager fm;

    private RelativeLayout playerContainer = null;
    private Features features;

    /**
     * Flipped on every press of the record button. Its new value decides whether recording starts
     * or stops and which LED icon the single-camera fragment shows.
     */
    private boolean is_record = false;
    /**
     * Start point for playback of past footage; null means the live stream. replay_30 and the
     * date/time dialog set or change it, and the current button resets it to null.
     */
    private Calendar date = null;

    /**
     * Push-to-talk state: isRecording is true only between a successful MediaRecorder.start() and
     * the release on finger lift.
     */
    private Boolean isRecording = false;
    private MediaRecorder mRecorder = null;
    /**
     * Static, so it holds the path of the last voice clip until it is overwritten.
     * sendRecordedSound reads the file from this path when Volley builds the request body.
     */
    private static String mFileName;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;

    /**
     * Last snapshot toast, kept so that a new shot cancels it instead of queueing behind it.
     */
    private Toast toastShot = null;

    private String host;

    SessionManager session;

    /**
     * Stays empty when no permission matches, so every role comparison fails and all admin-only
     * controls stay hidden.
     */
    private String rol = "";
    private String suscription_id;

    /**
     * Door password remembered after the first accepted action. While it is empty, showAccionesBox
     * asks for it.
     */
    private String _password = "";

    private User usuario = new User();

    private ProgressDialog progressDialog;

    private CustomListAdapter adapterNormal;

    /**
     * Kept in fields so that callbacks can dismiss them later: a camera-list row click dismisses
     * the first, a successful sendIotAction dismisses the second.
     */
    private MaterialDialog listCamerasDialog, sendIotActionDialog;

    /**
     * Static and created once with the application context, so it is shared by every instance of
     * this activity and is not tied to one of them.
     */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_devices);

        session = new SessionManager(getApplicationContext());
        // Runs the session login check before the stored id, token and username are copied into
        // usuario, which every request below sends.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        usuario.setUsername(user.get("username"));

        fm = getSupportFragmentManager();

        // The application object carries state that is shared with the tile fragments: the camera
        // list, cameraIndex, split and the single-camera fragment.
        csednet = (CSEDnet)getApplication();
        // Stores this activity on the application object, where other code can call back into it,
        // for example onVideoClick.
        csednet.videoDevicesActivity = VideoDevicesActivity.this;
        suscription_id = csednet.currentSuscription.getId();
        host = getString(R.string.service_url);

        // Clears any camera list from an earlier screen so that nothing is indexed before
        // loadVideos answers.
        csednet.videoCameras = new ArrayList<>();
        csednet.cameraIndex = 0;

        ctrls_layout = findViewById(R.id.ctrls_layout);

        playerContainer = findViewById(R.id.playerContainer);

        features = new Features(this);

        split_wrapper = findViewById(R.id.split_wrapper);
        split_wrapper.setVisibility(View.GONE);

        // When several permissions match "video" or "cameras", the last one in list order sets
        // rol.
        for(Permission permission : csednet.currentSuscription.getPermissions()){
            if(permission.getModule().equals("video") || permission.getModule().equals("cameras")){
                rol = permission.getRol();
            }
        }

        list_iots = findViewById(R.id.list_iots);

        next_btn = findViewById(R.id.next_btn);
        // cameraIndex counts pages of split cameras and wraps after the last page. For example,
        // with 10 cameras and split 4 the page count is ceil(2.5) = 3, so index 3 wraps back to 0.
        // With split 1 every camera is its own page.
        next_btn.setOnClickListener(v -> {
            csednet.cameraIndex++;
            // split is non-zero here, because this button only becomes visible in fillList, which
            // goes straight on to setOneSplitFragment.
            double cant = ((double)csednet.videoCameras.size() / (double)csednet.split);
            if(csednet.cameraIndex >= Math.ceil(cant)){
                csednet.cameraIndex = 0;
            }
            // Only the one-tile layout has a speak button tied to one camera, so only that layout
            // refreshes its icon.
            if(csednet.split == 1){
                replaceOne();
                changeSpeakIcon();
            } else if(csednet.split == 4){
                replaceFour();
            } else if(csednet.split == 9){
                replaceNine();
            } else {
                replaceSixteen();
            }
        });
        next_btn.setVisibility(View.GONE);

        prev_btn = findViewById(R.id.prev_btn);
        // Wraps below zero to the last page. For example, 10 cameras with split 9 give ceil(1.11)
        // - 1 = 1, so stepping back from page 0 lands on page 1.
        prev_btn.setOnClickListener(v -> {
            csednet.cameraIndex--;
            double cant = ((double)csednet.videoCameras.size() / (double)csednet.split);
            if(csednet.cameraIndex < 0){
                csednet.cameraIndex = (int)Math.ceil(cant) - 1;
            }
            if(csednet.split == 1){
                replaceOne();
                changeSpeakIcon();
            } else if(csednet.split == 4){
                replaceFour();
            } else if(csednet.split == 9){
                replaceNine();
            } else {
                replaceSixteen();
            }
        });
        prev_btn.setVisibility(View.GONE);

        list_cameras = findViewById(R.id.list_cameras);
        // Opens the camera chooser, which lists every loaded camera and jumps straight to one in
        // the one-tile layout.
        list_cameras.setOnClickListener(v -> {
            showListCamerasBox();

        });
        camera_title = findViewById(R.id.camera_title);

        edit_title = findViewById(R.id.edit_title);
        // Only superadmin and admin get a working edit button. It passes every field of the
        // current camera to the edit screen, and other roles never see the button.
        if(rol.equals("superadmin") || rol.equals("admin")){
            edit_title.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), EditVideoCameraActivity.class);
                intent.putExtra("id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                intent.putExtra("suscription_id", csednet.videoCameras.get(csednet.cameraIndex).getSuscription_id());
                intent.putExtra("video_device_id", csednet.videoCameras.get(csednet.cameraIndex).getVideoDeviceId());
                intent.putExtra("name", csednet.videoCameras.get(csednet.cameraIndex).getName());
                intent.putExtra("channel", csednet.videoCameras.get(csednet.cameraIndex).getChannel());
                intent.putExtra("port", csednet.videoCameras.get(csednet.cameraIndex).getPort());
                intent.putExtra("rtsp", csednet.videoCameras.get(csednet.cameraIndex).getRtsp());
                intent.putExtra("zonas", csednet.videoCameras.get(csednet.cameraIndex).getZonas());
                intent.putExtra("serie", csednet.videoCameras.get(csednet.cameraIndex).getSerie());
                intent.putExtra("sound_id", csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                startActivity(intent);
            });
        } else {
            edit_title.setVisibility(View.GONE);
        }

        fullscreen = findViewById(R.id.fullscreen);
        // Delegates to the single-camera fragment, which is why this button is shown only in the
        // one-tile layout.
        fullscreen.setOnClickListener(v -> {
            csednet.oneSplitFragment.fullscreen();
        });
        fullscreen.setVisibility(View.GONE);

        one_split = findViewById(R.id.one_split);
        one_split.setOnClickListener(v -> {
            setOneSplitFragment();
        });

        four_split = findViewById(R.id.four_split);
        four_split.setOnClickListener(v -> {
            setFourSplitFragment();
        });

        nine_split = findViewById(R.id.nine_split);
        nine_split.setOnClickListener(v -> {
            setNineSplitFragment();
        });

        sixteen_split = findViewById(R.id.sixteen_split);
        sixteen_split.setOnClickListener(v -> {
            setSixteenSplitFragment();
        });

        features_wrapper = findViewById(R.id.features);
        features_wrapper.setVisibility(View.GONE);

        controls = findViewById(R.id.controls);
        controls.setVisibility(View.GONE);

        snapshot = findViewById(R.id.snapshot);
        // Takes a frame from the single-camera player. It vibrates for 50 ms, plays the shutter
        // sound, writes a JPEG and shows the frame in a custom toast, and does nothing when the
        // player returns no frame.
        snapshot.setOnClickListener(v -> {
            if (csednet.oneSplitFragment != null) {
                MediaPlayer.VideoShot vs = csednet.oneSplitFragment.playerView.getVideoShot(-1, -1);
                if (vs == null) {
                    return;
                }

                Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(v2.hasVibrator()) { // Vibrator availability checking
                    v2.vibrate(50); // 50 is time in ms
                }
                android.media.MediaPlayer mp = android.media.MediaPlayer.create(this, R.raw.shot);
                // Releases each short-lived MediaPlayer when its sound ends, so repeated shots do
                // not keep players alive.
                mp.setOnCompletionListener(android.media.MediaPlayer::release);
                mp.start();

                LayoutInflater inflater = getLayoutInflater();
                View layout = inflater.inflate(R.layout.videoshot_view, (ViewGroup) findViewById(R.id.videoshot_toast_layout_id));

                ImageView image = layout.findViewById(R.id.videoshot_image);

                // The frame is turned into a Bitmap first because the same Bitmap is used for the
                // toast preview and for the JPEG.
                Bitmap bitmap = getFrameAsBitmap(vs.getData(), vs.getWidth(), vs.getHeight());
                image.setImageBitmap(bitmap);

                try {
                    String root = Environment.getExternalStorageDirectory().toString();
                    // The file name uses whole seconds, so two shots taken in the same second get
                    // the same name.
                    Long tsLong = System.currentTimeMillis()/1000;
                    String ts = tsLong.toString();
                    File file = new File (root, "securityApp_" + ts + ".jpg");
                    OutputStream fOutputStream = (OutputStream)new FileOutputStream(file);

                    // Quality 85 on the JPEG 0 to 100 scale.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOutputStream);

                    fOutputStream.flush();
                    fOutputStream.close();

                    // Copies the saved file into the system image gallery so it shows up there as
                    // well as at the storage root.
                    MediaStore.Images.Media.insertImage(getContentResolver(),file.getAbsolutePath(),file.getName(),file.getName());
                    // The toast appears only after the file was written. An IOException skips it
                    // and only prints the stack trace.
                    if (toastShot != null) {
                        toastShot.cancel();
                    }
                    toastShot = new Toast(getApplicationContext());
                    toastShot.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                    toastShot.setDuration(Toast.LENGTH_SHORT);
                    toastShot.setView(layout);
                    toastShot.show();
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

        });

        record = findViewById(R.id.record);
        // Toggles recording of the single-camera stream into DCIM/SecurityApp. is_record is
        // flipped before the player check, so the LED always follows the toggled value.
        record.setOnClickListener(v -> {
            if (csednet.oneSplitFragment != null) {
                Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                if(v2.hasVibrator()) { // Vibrator availability checking
                    v2.vibrate(50); // 50 is time in ms
                }

                is_record = !is_record;
                if (is_record) {
                    if (csednet.oneSplitFragment.playerView != null) {
                        int flags = get_record_flags();
                        int duration = 0;
                        // get_record_flags always includes the split-by-time flag, so with the
                        // current flags this branch is always taken and 15 is passed as the
                        // duration.
                        if ((flags & MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)) != 0) {
                            duration = 15;
                        }
                        csednet.oneSplitFragment.playerView.RecordSetup(getRecordPath(), flags, duration, 0, "");
                        csednet.oneSplitFragment.playerView.RecordStart();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.record_started), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    if (csednet.oneSplitFragment.playerView != null) {
                        csednet.oneSplitFragment.playerView.RecordStop();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.record_stoped), Toast.LENGTH_SHORT).show();
                    }
                }
                if (csednet.oneSplitFragment.ivLed != null) {
                    if (is_record) {
                        csednet.oneSplitFragment.ivLed.setImageResource(R.drawable.led_red);
                    } else {
                        csednet.oneSplitFragment.ivLed.setImageResource(R.drawable.led_green);
                    }
                }
            }

        });

        speak = findViewById(R.id.speak);
        // Push-to-talk. Pressing starts a microphone recording and lifting stops it and uploads
        // it. If the camera has no sound id yet, a press opens the sound-code dialog for
        // superadmin and does nothing for other roles.
        speak.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                // sound_id comes from the server list. isEmpty() here assumes loadVideos stored a
                // non-null string for it.
                if(csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()){
                    if(rol.equals("superadmin")){
                        showRegSoundIdBox();
                    }
                } else {
                    recordAudio();
                }
            } else if(event.getAction() == MotionEvent.ACTION_UP) {
                if(!csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()) {
                    speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
                    // Guards against a lift without a running recording, for example when
                    // recordAudio failed or only asked for permission.
                    if (mRecorder != null && isRecording) {
                        try {
                            // MediaRecorder.stop() throws a RuntimeException when nothing was
                            // captured, for example after a very short press. The catch then frees
                            // the recorder and asks the user to try again instead of uploading.
                            mRecorder.stop();
                            mRecorder.release();
                            mRecorder = null;
                            isRecording = false;
                            sendRecordedSound();
                        } catch (Exception ex) {
                            if (mRecorder != null) mRecorder.release();
                            mRecorder = null;
                            isRecording = false;
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
            // Returning true consumes ACTION_DOWN, which keeps the ACTION_UP of the same touch
            // coming to this listener.
            return true;
        });

        playback = findViewById(R.id.playback);
        // Shows or hides the playback controls and switches the icon between its normal and
        // highlighted state.
        playback.setOnClickListener(v -> {
            if(controls.getVisibility() == View.VISIBLE){
                controls.setVisibility(View.GONE);
                playback.setImageResource(R.drawable.livepreview_softkey_realtime_n);
            } else {
                controls.setVisibility(View.VISIBLE);
                playback.setImageResource(R.drawable.livepreview_softkey_realtime_h);
            }
        });

        add_iot = findViewById(R.id.add_iot);
        // Only superadmin can add IoT devices. For every other role the button is removed from the
        // layout.
        if(rol.equals("superadmin")) {
            add_iot.setOnClickListener(v -> {
                Intent intent = new Intent(getApplicationContext(), AddIotActivity.class);
                intent.putExtra("suscription_id", suscription_id);
                startActivity(intent);
            });
        } else {
            add_iot.setVisibility(View.GONE);
        }

        calendar = findViewById(R.id.calendar);
        calendar.setOnClickListener(v -> {
            showDateTimePickerDialog();
        });

        replay_30 = findViewById(R.id.replay_30);
        replay_30.setOnClickListener(v -> {
            // When date is set, c is the same Calendar object, so each tap moves the stored start
            // back another 30 s. For example, 10:00:00 becomes 09:59:30 and then 09:59:00. With no
            // start yet it counts back from now, and the end of the range is always now.
            Calendar c = date != null ? date : Calendar.getInstance();
            c.add(Calendar.SECOND, -30);
            date = c;
            VideoCamera vc = csednet.videoCameras.get(csednet.cameraIndex);
            VideoDevice vd = csednet.videoCameras.get(csednet.cameraIndex).getDevice();
            String rtsp_url = "";
            // The one brand named here gets a /cam/playback URL whose times use underscores, such
            // as 09_59_30. Every other brand gets a /streaming/tracks URL with a compact
            // yyyyMMdd't'HHmmss'z' form.
            if (vd.getBrand().equals("DAHUA")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                String date_from = sdf.format(c.getTime());
                sdf = new SimpleDateFormat("HH_mm_ss");
                String time_from = sdf.format(c.getTime());
                // c is rebound to a new Calendar for the end time, so the stored date is not moved
                // to now.
                c = Calendar.getInstance();
                sdf = new SimpleDateFormat("yyyy_MM_dd");
                String date_to = sdf.format(c.getTime());
                sdf = new SimpleDateFormat("HH_mm_ss");
                String time_to = sdf.format(c.getTime());
                // The device username and password go into the user-info part of the RTSP URL, and
                // the port and channel come from the camera record.
                rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/cam/playback?channel=" + vc.getChannel() + "&starttime=" + date_from + "_" + time_from + "&endtime=" + date_to + "_" + time_to;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String date_from = sdf.format(c.getTime());
                sdf = new SimpleDateFormat("HHmmss");
                String time_from = sdf.format(c.getTime());
                c = Calendar.getInstance();
                sdf = new SimpleDateFormat("yyyyMMdd");
                String date_to = sdf.format(c.getTime());
                sdf = new SimpleDateFormat("HHmmss");
                String time_to = sdf.format(c.getTime());
                // The channel is followed by the literal "01" in the track path, so channel 2
                // becomes /streaming/tracks/201.
                rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/streaming/tracks/" + vc.getChannel() + "01?starttime=" + date_from + "t" + time_from + "z&endtime=" + date_to + "t" + time_to + "z";
            }
            // Reconnects the single-camera player to the built playback URL. This assumes the
            // one-tile fragment exists, as it does whenever these controls are visible.
            csednet.oneSplitFragment.playerConnect(rtsp_url);
        });

        play = findViewById(R.id.play);
        play.setOnClickListener(v -> {
            // One button toggles between pause and resume, based on the player's current paused
            // state.
            if (csednet.oneSplitFragment.isPaused()) {
                csednet.oneSplitFragment.resumePlayer();
            } else {
                csednet.oneSplitFragment.pausePlayer();
            }
        });

        time = findViewById(R.id.time);
        time.setOnClickListener(v -> {
            showTimePicker();
        });

        current = findViewById(R.id.current);
        current.setOnClickListener(v -> {
            // Clearing date makes the next replay_30 tap count back from the current time again.
            date = null;
            csednet.oneSplitFragment.playerConnect(csednet.videoCameras.get(csednet.cameraIndex).getRtsp());
        });

        boton_alerta = findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionButton0 = findViewById(R.id.material_design_floating_action_menu_item0);
        floatingActionButton1 = findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionButton2 = findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionButton3 = findViewById(R.id.material_design_floating_action_menu_item3);
        floatingActionButton4 = findViewById(R.id.material_design_floating_action_menu_item4);
        // Each floating button passes its own type key. showAlertaDialog maps the key to a title,
        // and alertar sends it unchanged as the type parameter.
        floatingActionButton0.setOnClickListener(v -> showAlertaDialog("sospechozo"));
        floatingActionButton1.setOnClickListener(v -> showAlertaDialog("medica"));
        floatingActionButton2.setOnClickListener(v -> showAlertaDialog("vehiculo"));
        floatingActionButton3.setOnClickListener(v -> showAlertaDialog("incendio"));
        floatingActionButton4.setOnClickListener(v -> showAlertaDialog("alarma_comunitaria"));

        // split is reset to 0 so that setOneSplitFragment's "split != 1" guard passes when the
        // first camera list arrives.
        csednet.split = 0;
        csednet.cameraIndex = 0;

        // Everything camera-dependent waits for this reply. Until then the split bar, paging and
        // fullscreen buttons stay hidden.
        loadVideos();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // In landscape the window goes fullscreen and the player fills the parent. The control bar
        // and alert menu are hidden so that only video shows.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            playerContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if(csednet.oneSplitFragment != null){
                csednet.oneSplitFragment.updateView();
            }
            ctrls_layout.setVisibility(View.GONE);
            boton_alerta.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            float density_dpi =  getResources().getDisplayMetrics().density;
            // 300 dp turned into pixels. For example, a density of 2.0 gives a 600 px high player,
            // while the width is the full screen width in pixels.
            float dp_player_height = 300 * density_dpi;

            params.width = metrics.widthPixels;
            params.height = (int)dp_player_height;
            playerContainer.setLayoutParams(params);
            if(csednet.oneSplitFragment != null){
                csednet.oneSplitFragment.updateView();
            }
            ctrls_layout.setVisibility(View.VISIBLE);
            boton_alerta.setVisibility(View.VISIBLE);
        }
    }

    /**
     * ARGB_8888 uses 4 bytes per pixel, so the buffer must hold at least width × height × 4 bytes.
     * For example, 640 × 480 needs 1,228,800 bytes, and copyPixelsFromBuffer throws when fewer
     * remain.
     */
    public Bitmap getFrameAsBitmap(ByteBuffer byteBuffer, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(byteBuffer);
        return bitmap;
    }

    /**
     * Returns DCIM/SecurityApp, creating it if needed, or an empty string when it cannot be
     * created. The isDirectory() test covers the case where mkdirs fails because the folder
     * appeared between the two checks.
     */
    public String getRecordPath() {
        File root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        File path = new File(root, "SecurityApp");
        if (!path.exists() && !path.mkdirs() && !path.isDirectory()) {
            Log.e("RECORD PATH", "<=getRecordPath() failed to create directory path=" + path.getPath());
            return  "";
        }
        return path.getPath();
    }

    /**
     * Combines auto-start, split-by-time and timestamp-correction into one bit mask for
     * RecordSetup. Its caller tests the split bit to choose a duration.
     */
    int get_record_flags() {
        int flags = MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_AUTO_START)
                | MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_SPLIT_BY_TIME)
                | MediaPlayer.PlayerRecordFlags.forType(MediaPlayer.PlayerRecordFlags.PP_RECORD_PTS_CORRECTION);
        return flags;
    }

    /**
     * Builds a new dialog on every call and fills its ListView from a snapshot copy of the camera
     * list. A row click looks the camera up again by id in the live list.
     */
    private void showListCamerasBox(){
        listCamerasDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_camera))
                .customView(R.layout.content_camera_devices, true)
                .negativeText(R.string.close)
                .build();

        View view = listCamerasDialog.findViewById(R.id.list_cameras);

        ArrayList<VideoCamera> videoCameras = new ArrayList<>(csednet.videoCameras);

        ((ListView)view).setAdapter(new CustomListCamerasAdapter(this, videoCameras));

        listCamerasDialog.show();
    }

    /**
     * Does nothing when already in the one-tile layout. Otherwise it sets split to 1, highlights
     * the one-tile icon, swaps the fragment and shows the single-camera features. cameraIndex is
     * kept and now counts single cameras.
     */
    private void setOneSplitFragment(){
        if(csednet.split != 1){
            csednet.split = 1;
            one_split.setImageResource(R.drawable.livepreview_softkey_closeall_h);
            four_split.setImageResource(R.drawable.livepreview_softkey_foursplit_n);
            nine_split.setImageResource(R.drawable.livepreview_softkey_ninesplit_n);
            sixteen_split.setImageResource(R.drawable.livepreview_softkey_sixteensplit_n);
            replaceOne();
            features_wrapper.setVisibility(View.VISIBLE);
            fullscreen.setVisibility(View.VISIBLE);

            changeSpeakIcon();
        }
    }

    /**
     * A camera with no sound id shows the audio-off icon, which tells the user that push-to-talk
     * needs a code first.
     */
    private void changeSpeakIcon(){
        if(csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()){
            speak.setImageResource(R.drawable.livepreview_softkey_audiooff_n);
        } else {
            speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
        }
    }

    /**
     * Shows the title, edit and chooser controls and the alert menu, then replaces the video area
     * with a new single-camera fragment. It then reloads the IoT list for the camera at
     * cameraIndex.
     */
    private void replaceOne(){
        try {
            camera_title.setText(csednet.videoCameras.get(csednet.cameraIndex).getName());
            camera_title.setVisibility(View.VISIBLE);
            if(rol.equals("superadmin") ||  rol.equals("admin")){
                edit_title.setVisibility(View.VISIBLE);
            }
            list_cameras.setVisibility(View.VISIBLE);
            boton_alerta.setVisibility(View.VISIBLE);
            OneSplitFragment oneSplitFragment = new OneSplitFragment();
            fm.beginTransaction().replace(R.id.video_wrapper, oneSplitFragment).commit();
            listIotDevices();
        } catch(Exception ignored){

        }
    }

    /**
     * In grid layouts cameraIndex counts pages, so it starts again at page 0. The single-camera
     * features and fullscreen are hidden because they act on one player only.
     */
    private void setFourSplitFragment(){
        if(csednet.split != 4){
            csednet.split = 4;
            csednet.cameraIndex = 0;
            one_split.setImageResource(R.drawable.livepreview_softkey_closeall_n);
            four_split.setImageResource(R.drawable.livepreview_softkey_foursplit_h);
            nine_split.setImageResource(R.drawable.livepreview_softkey_ninesplit_n);
            sixteen_split.setImageResource(R.drawable.livepreview_softkey_sixteensplit_n);
            replaceFour();
            features_wrapper.setVisibility(View.GONE);
            fullscreen.setVisibility(View.GONE);
        }
    }

    /**
     * Hides every control that refers to a single camera before it replaces the video area with
     * the four-tile fragment.
     */
    private void replaceFour(){
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        FourSplitFragment oneSplitFragment = new FourSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, oneSplitFragment).commit();
    }

    private void setNineSplitFragment(){
        if(csednet.split != 9){
            csednet.split = 9;
            csednet.cameraIndex = 0;
            one_split.setImageResource(R.drawable.livepreview_softkey_closeall_n);
            four_split.setImageResource(R.drawable.livepreview_softkey_foursplit_n);
            nine_split.setImageResource(R.drawable.livepreview_softkey_ninesplit_h);
            sixteen_split.setImageResource(R.drawable.livepreview_softkey_sixteensplit_n);
            replaceNine();
            features_wrapper.setVisibility(View.GONE);
            fullscreen.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as replaceFour, with the nine-tile fragment.
     */
    private void replaceNine(){
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        NineSplitFragment oneSplitFragment = new NineSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, oneSplitFragment).commit();
    }

    private void setSixteenSplitFragment(){
        if(csednet.split != 16){
            csednet.split = 16;
            csednet.cameraIndex = 0;
            one_split.setImageResource(R.drawable.livepreview_softkey_closeall_n);
            four_split.setImageResource(R.drawable.livepreview_softkey_foursplit_n);
            nine_split.setImageResource(R.drawable.livepreview_softkey_ninesplit_n);
            sixteen_split.setImageResource(R.drawable.livepreview_softkey_sixteensplit_h);
            replaceSixteen();
            features_wrapper.setVisibility(View.GONE);
            fullscreen.setVisibility(View.GONE);
        }
    }

    /**
     * Same pattern as replaceFour, with the sixteen-tile fragment.
     */
    private void replaceSixteen(){
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        SixteenSplitFragment oneSplitFragment = new SixteenSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, oneSplitFragment).commit();
    }

    /**
     * Turns a tile tap into an absolute camera position: page × split + tile. For example, page 1
     * in the four-tile layout with tile 3 gives 1 × 4 + 3 = 7, then the view switches to the
     * one-tile layout.
     */
    public void onVideoClick(int index){
        if(csednet.videoCameras.size() > 0) {
            csednet.cameraIndex = csednet.cameraIndex * csednet.split + index;
            setOneSplitFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only superadmin gets the menu with the device list entry. Returning true still shows an
        // empty menu for other roles.
        if(rol.equals("superadmin")) {
            getMenuInflater().inflate(R.menu.menu_video_devices, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home closes the screen. The list action starts ListVideoDevicesActivity with the
        // subscription id and then falls through to the superclass.
        if (id == android.R.id.home) {
            finish();
            return true;
        } else if (id == R.id.action_list) {
            Intent intent = new Intent(getApplicationContext(), ListVideoDevicesActivity.class);
            intent.putExtra("suscription_id", suscription_id);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Plays back from a chosen time on the date already in date, or on today when date is null, up
     * to now. Hour and minute are zero-padded and seconds are fixed at 00, so 7:05 becomes
     * 07_05_00 or 070500. Unlike replay_30, it does not store the choice in date.
     */
    public void showTimePicker(){
        Calendar c = Calendar.getInstance();
        TimePickerDialog mTimePicker = new TimePickerDialog(this, (timePicker, selectedHour, selectedMinute) -> {
            String hour = (selectedHour < 10 ? "0" : "") + selectedHour;
            String minute = (selectedMinute < 10 ? "0" : "") + selectedMinute;
            Calendar c1 = date != null ? date : Calendar.getInstance();
            VideoCamera vc = csednet.videoCameras.get(csednet.cameraIndex);
            VideoDevice vd = csednet.videoCameras.get(csednet.cameraIndex).getDevice();
            String rtsp_url = "";
            if (vd.getBrand().equals("DAHUA")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                String date_from = sdf.format(c1.getTime());
                String time_from = hour + "_" + minute + "_" + "00";
                c1 = Calendar.getInstance();
                sdf = new SimpleDateFormat("yyyy_MM_dd");
                String date_to = sdf.format(c1.getTime());
                sdf = new SimpleDateFormat("HH_mm_ss");
                String time_to = sdf.format(c1.getTime());
                rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/cam/playback?channel=" + vc.getChannel() + "&starttime=" + date_from + "_" + time_from + "&endtime=" + date_to + "_" + time_to;
            } else {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                String date_from = sdf.format(c1.getTime());
                String time_from = hour + minute + "00";
                c1 = Calendar.getInstance();
                sdf = new SimpleDateFormat("yyyyMMdd");
                String date_to = sdf.format(c1.getTime());
                sdf = new SimpleDateFormat("HHmmss");
                String time_to = sdf.format(c1.getTime());
                rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/streaming/tracks/" + vc.getChannel() + "01?starttime=" + date_from + "t" + time_from + "z&endtime=" + date_to + "t" + time_to + "z";
            }
            csednet.oneSplitFragment.playerConnect(rtsp_url);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
        mTimePicker.show();
    }

    /**
     * Builds the shared queue on first use with the application context and returns the same queue
     * on every later call.
     */
    private RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Posts the user id, token and subscription id, then parses the "cameras" array into
     * VideoCamera objects with nested VideoDevice data. The result goes to fillList. A non-OK
     * status shows the server's error text, and a parse or network failure shows a connection
     * error.
     */
    public void loadVideos(){
        String url = host + "video/cameras/list";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                // Every top-level value is read with getString, so nested arrays and objects
                // arrive as JSON text and are parsed again below.
                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    List<VideoCamera> videoCameras = new ArrayList<>();
                    JSONArray iot_devices = new JSONArray(hws.get("cameras"));
                    for(int i = 0; i < iot_devices.length(); i++) {
                        JSONObject jObject = iot_devices.getJSONObject(i);
                        Iterator<String> iter2 = jObject.keys();
                        Map<String, String> values = new HashMap<>();

                        while(iter2.hasNext()){
                            String key = iter2.next();
                            values.put(key, jObject.getString(key));
                        }
                        VideoCamera videoCamera = new VideoCamera();
                        videoCamera.setId(values.get("_id"));
                        videoCamera.setSuscription_id(values.get("suscription_id"));
                        videoCamera.setUser_id(values.get("user_id"));
                        videoCamera.setName(values.get("name"));
                        videoCamera.setChannel(values.get("channel"));
                        videoCamera.setPort(values.get("port"));
                        videoCamera.setRtsp(values.get("rtsp"));
                        videoCamera.setZonas(values.get("zonas"));
                        videoCamera.setSerie(values.get("serie"));
                        videoCamera.setSound_id(values.get("sound_id"));
                        videoCamera.setCreated_at(values.get("created_at"));

                        // Each camera must carry a video_device object. If it is missing,
                        // getString or this constructor throws, and the whole list is dropped
                        // through the JSONException branch.
                        JSONObject deviceO = new JSONObject(values.get("video_device"));
                        Iterator<String> iter3 = deviceO.keys();
                        Map<String, String> valuesD = new HashMap<>();

                        while(iter3.hasNext()){
                            String key = iter3.next();
                            valuesD.put(key, deviceO.getString(key));
                        }
                        VideoDevice device = new VideoDevice();
                        device.setId(valuesD.get("_id"));
                        device.setUser_id(valuesD.get("user_id"));
                        device.setSuscription_id(valuesD.get("suscription_id"));
                        device.setType(valuesD.get("type"));
                        device.setBrand(valuesD.get("brand"));
                        device.setName(valuesD.get("name"));
                        device.setIp(valuesD.get("ip"));
                        device.setPort(valuesD.get("port"));
                        device.setUsername(valuesD.get("username"));
                        device.setPassword(valuesD.get("password"));
                        videoCamera.setDevice(device);

                        // location is optional. When present it is an array with longitude at
                        // index 0 and latitude at index 1, so [-70.6, -33.4] gives lat -33.4 and
                        // lng -70.6.
                        if(values.get("location") != null) {
                            JSONArray location = new JSONArray(values.get("location"));
                            videoCamera.setLat(Double.parseDouble(location.get(1).toString()));
                            videoCamera.setLng(Double.parseDouble(location.get(0).toString()));
                        }

                        videoCameras.add(videoCamera);
                    }
                    fillList(videoCameras);
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        // The retry policy allows no retries, so a failed request goes straight to the error
        // listener. The same policy is used for every request in this class.
        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * An empty list hides the per-camera controls and shows a "no devices" toast. Otherwise it
     * publishes the list on the application object and switches to the one-tile layout, which
     * loads the IoT entries.
     */
    private void fillList(List<VideoCamera> list){
        if(list.size() > 0) {
            split_wrapper.setVisibility(View.VISIBLE);
            next_btn.setVisibility(View.VISIBLE);
            prev_btn.setVisibility(View.VISIBLE);
            fullscreen.setVisibility(View.VISIBLE);

            if(rol.equals("superadmin") ||  rol.equals("admin")){
                edit_title.setVisibility(View.VISIBLE);
            }
            list_cameras.setVisibility(View.VISIBLE);
            boton_alerta.setVisibility(View.VISIBLE);
            csednet.videoCameras = list;
            setOneSplitFragment();
        } else {
            edit_title.setVisibility(View.GONE);
            list_cameras.setVisibility(View.GONE);
            boton_alerta.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_devices_found), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Loads the IoT devices for the subscription and appends entries built from the current
     * camera. The order is server devices first, then an alarm entry when the camera has a sound
     * id, then the GPS and chat entries. The result replaces the IoT list adapter.
     */
    public void listIotDevices() {
        String url = host + "iot/list";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    ArrayList<IotDevice> iot_devicesList = new ArrayList<>();
                    JSONArray iot_devices = new JSONArray(hws.get("iot_devices"));
                    // Only superadmin, admin and tecnico see the devices returned by the server.
                    // Other roles still get the built entries added below.
                    if(rol.equals("superadmin") || rol.equals("admin") || rol.equals("tecnico")) {
                        for (int i = 0; i < iot_devices.length(); i++) {
                            JSONObject jObject = iot_devices.getJSONObject(i);
                            Iterator<String> iter2 = jObject.keys();
                            Map<String, String> values = new HashMap<>();

                            while (iter2.hasNext()) {
                                String key = iter2.next();
                                values.put(key, jObject.getString(key));
                            }
                            IotDevice iotDevice = new IotDevice();
                            iotDevice.setId(values.get("_id"));
                            iotDevice.setSuscription_id(values.get("suscription_id"));
                            iotDevice.setVideo_camera_id(values.get("video_camera_id"));
                            iotDevice.setType(values.get("type"));
                            iotDevice.setCode(values.get("iot_id"));
                            iotDevice.setName(values.get("name"));
                            iotDevice.setAccion(values.get("accion"));
                            iotDevice.setParam(values.get("param"));
                            iotDevice.setCreated_at(values.get("created_at"));

                            // Devices whose name is exactly "Citofono" are left out of the list.
                            if(!iotDevice.getName().equals("Citofono")){
                                iot_devicesList.add(iotDevice);
                            }
                        }
                    }
                    // The alarm entry is added only when the camera has a sound id, which it uses
                    // as both id and code. The action "EMITIR" is what emitAlarmSound later sends.
                    if(!csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()){
                        IotDevice iotDevice = new IotDevice();
                        iotDevice.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                        iotDevice.setSuscription_id(suscription_id);
                        iotDevice.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                        iotDevice.setType("ALARMA");
                        iotDevice.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                        iotDevice.setName("Emitir sonido de alarma");
                        iotDevice.setAccion("EMITIR");
                        iotDevice.setParam("");
                        iotDevice.setCreated_at("");

                        iot_devicesList.add(iotDevice);
                    }
                    // The GPS and chat entries are added for every role and camera. Their click
                    // handlers use only the type and the current camera, not the id or code copied
                    // here.
                    IotDevice iotDevice = new IotDevice();
                    iotDevice.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                    iotDevice.setSuscription_id(suscription_id);
                    iotDevice.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                    iotDevice.setType("GPS");
                    iotDevice.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                    iotDevice.setName("Ubicación GPS de la cámara");
                    iotDevice.setAccion("GPS");
                    iotDevice.setParam("");
                    iotDevice.setCreated_at("");

                    iot_devicesList.add(iotDevice);

                    IotDevice chatDevice = new IotDevice();
                    chatDevice.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                    chatDevice.setSuscription_id(suscription_id);
                    chatDevice.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                    chatDevice.setType("CHAT");
                    chatDevice.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                    chatDevice.setName("Chat Comunal");
                    chatDevice.setAccion("CHAT");
                    chatDevice.setParam("");
                    chatDevice.setCreated_at("");

                    iot_devicesList.add(chatDevice);
                    fillIotDevices(iot_devicesList);
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                // The camera filter is sent only in the one-tile layout. In the other layouts the
                // server gets only the subscription and user.
                if(csednet.split == 1){
                    params.put("device_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                }
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Replaces the adapter on every reload, so the list always shows the latest reply.
     */
    private void fillIotDevices(ArrayList<IotDevice> iot_devices){
        adapterNormal = new CustomListAdapter(getApplicationContext(), iot_devices);
        list_iots.setAdapter(adapterNormal);
    }

    /**
     * Door actions need the user's password. The first time, a dialog asks for it and stays open
     * (autoDismiss false) until sendIotAction gets OK and dismisses it. After that the remembered
     * _password is sent without asking.
     */
    private void showAccionesBox(final IotDevice iotDevice){
        if(_password.equals("")){
            sendIotActionDialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.send_action))
                    .content(R.string.input_password)
                    .autoDismiss(false)
                    .positiveText(R.string.send)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .input(R.string.prompt_password, R.string.empty, (dialog, input) -> {
                        if (!input.toString().isEmpty()) {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
                            sendIotAction(iotDevice, "OPEN", input.toString().trim());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                        }
                    }).show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
            sendIotAction(iotDevice, "OPEN", _password);
        }
    }

    /**
     * Asks for confirmation before the alarm entry sends its action. Cancelling the dialog sends
     * nothing.
     */
    private void showSendAlarmBox(final IotDevice iotDevice){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.emit_alarm))
                .content(R.string.confirm_emit_alarm)
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> emitAlarmSound(iotDevice)).show();
    }

    /**
     * Posts an action for one IoT device with the user's credentials and the encrypted password.
     * On OK it remembers the password and dismisses the password dialog. A non-OK status shows the
     * server's error and keeps the dialog open for another try.
     */
    public void sendIotAction(final IotDevice iotDevice, final String action, final String password) {
        String url = host + "iot/action";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    // The password is stored only after the server accepts it, so a wrong entry is
                    // asked for again next time.
                    _password = password;
                    sendIotActionDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.action_sent), Toast.LENGTH_SHORT).show();
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("username", usuario.getUsername());
                params.put("iot_device_id", iotDevice.getId());
                params.put("action", action);
                try {
                    // The trimmed password is encrypted with AESCrypt, keyed by the string
                    // resource named salt. If encryption throws, the password field is left out of
                    // the request.
                    params.put("password", AESCrypt.encrypt(getString(R.string.salt), password.trim()));
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Same endpoint as sendIotAction, but with no password. The action comes from the entry
     * itself, which is "EMITIR" for the alarm entry, and only a toast reports the result.
     */
    private void emitAlarmSound(final IotDevice iotDevice){
        String url = host + "iot/action";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.action_sent), Toast.LENGTH_SHORT).show();
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("username", usuario.getUsername());
                params.put("iot_device_id", iotDevice.getId());
                params.put("action", iotDevice.getAccion());
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Picks a date and then a time, stores both in date, and reconnects the player from that
     * moment up to now. The end time is taken from a separate Calendar so that date keeps the
     * chosen start.
     */
    private void showDateTimePickerDialog(){
        Calendar calendar = Calendar.getInstance();
        // date is reset to now as soon as the dialog opens, even if the user then cancels, so the
        // live start point is lost at this step.
        date = Calendar.getInstance();
        DatePickerDialog datePicker = new DatePickerDialog(this, (datePicker1, year, month, dayOfMonth) -> {
            // The picker's month is zero-based like Calendar's, so it is passed through unchanged.
            // Seconds are not set and keep the value from when the dialog opened.
            date.set(year, month, dayOfMonth);
            TimePickerDialog mTimePicker = new TimePickerDialog(VideoDevicesActivity.this, (timePicker, selectedHour, selectedMinute) -> {
                date.set(Calendar.HOUR_OF_DAY, selectedHour);
                date.set(Calendar.MINUTE, selectedMinute);
                VideoCamera vc = csednet.videoCameras.get(csednet.cameraIndex);
                VideoDevice vd = csednet.videoCameras.get(csednet.cameraIndex).getDevice();
                String rtsp_url = "";
                if (vd.getBrand().equals("DAHUA")) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd");
                    String date_from = sdf.format(date.getTime());
                    sdf = new SimpleDateFormat("HH_mm_ss");
                    String time_from = sdf.format(date.getTime());
                    Calendar now = Calendar.getInstance();
                    sdf = new SimpleDateFormat("yyyy_MM_dd");
                    String date_to = sdf.format(now.getTime());
                    sdf = new SimpleDateFormat("HH_mm_ss");
                    String time_to = sdf.format(now.getTime());
                    rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/cam/playback?channel=" + vc.getChannel() + "&starttime=" + date_from + "_" + time_from + "&endtime=" + date_to + "_" + time_to;
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                    String date_from = sdf.format(date.getTime());
                    sdf = new SimpleDateFormat("HHmmss");
                    String time_from = sdf.format(date.getTime());
                    Calendar now = Calendar.getInstance();
                    sdf = new SimpleDateFormat("yyyyMMdd");
                    String date_to = sdf.format(now.getTime());
                    sdf = new SimpleDateFormat("HHmmss");
                    String time_to = sdf.format(now.getTime());
                    rtsp_url = "rtsp://" + vd.getUsername() + ":" + vd.getPassword() + "@" + vd.getIp() + ":" + vc.getPort() + "/streaming/tracks/" + vc.getChannel() + "01?starttime=" + date_from + "t" + time_from + "z&endtime=" + date_to + "t" + time_to + "z";
                }
                csednet.oneSplitFragment.playerConnect(rtsp_url);
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
            mTimePicker.show();
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        datePicker.show();
    }

    /**
     * Lets superadmin enter a camera's sound code. An empty entry only shows a hint, and anything
     * else is sent to saveSoundId.
     */
    private void showRegSoundIdBox(){
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.sound_code))
                .content(R.string.input_sound_code)
                .positiveText(R.string.save)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.empty, R.string.empty, (dialog, input) -> {
                    if (!input.toString().isEmpty()) {

                        saveSoundId(input.toString());

                    } else {
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_sound_code), Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    /**
     * Saves the sound id of the current camera on the server. Only on OK does it update the
     * in-memory camera and switch the speak icon to push-to-talk, so a failed save keeps the
     * audio-off state.
     */
    private void saveSoundId(final String code) {
        String url = host + "video/cameras/sound";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    csednet.videoCameras.get(csednet.cameraIndex).setSound_id(code);
                    speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                params.put("sound_id", code);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Starts a microphone recording to externalCacheDir/<userId>_<millis>.3gp as AMR narrow-band
     * in a 3GPP container. Without the RECORD_AUDIO permission it only asks for it, and the user
     * must press again after granting.
     */
    public void recordAudio(){
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Long tsLong = new Date().getTime();
            mFileName = getExternalCacheDir().getAbsolutePath();
            mFileName = mFileName + "/" + usuario.getId() + "_" + tsLong.toString() + ".3gp";
            Vibrator v2 = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if(v2.hasVibrator()) { // Vibrator availability checking
                v2.vibrate(50); // 50 is time in ms
            }
            // A failure in prepare or start releases the recorder and leaves isRecording false.
            // The finger-lift handler then skips stop and upload.
            try {
                mRecorder = new MediaRecorder();
                mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mRecorder.setOutputFile(mFileName);
                mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

                mRecorder.prepare();
                mRecorder.start();

                speak.setImageResource(R.drawable.livepreview_softkey_talkoff_h);
                isRecording = true;
            } catch (Exception e) {
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    /**
     * Granting the permission does not start a recording. The user is told to try again, and a
     * refusal shows that audio cannot be recorded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Uploads the last voice clip for the current camera. Only a non-OK status or a failure is
     * reported, so a successful send is silent.
     */
    private void sendRecordedSound(){
        String url = host + "iot/send/sound";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(!status.equals("OK")){
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                try {
                    // getParams runs when Volley builds the body, so the file at mFileName is read
                    // then. It is sent as Base64 text with its name, and if it cannot be read both
                    // fields are left out.
                    File file = new File(mFileName);
                    byte[] bytes = FileUtils.readFileToByteArray(file);
                    byte[] file64 = Base64.encode(bytes, Base64.DEFAULT);
                    params.put("audio", new String(file64));
                    params.put("filename", file.getName());
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Maps each alert key to its dialog title and sends the key unchanged once confirmed. A key
     * not listed here gets an empty title.
     */
    private void showAlertaDialog(final String type){
        String t = "";
        if(type.equals("sospechozo")){
            t = "Persona Sospechosa";
        } else if(type.equals("medica")){
            t = "Emergencia médica";
        } else if(type.equals("vehiculo")){
            t = "Vehículo sospechoso";
        } else if(type.equals("incendio")){
            t = "Incendio";
        } else if(type.equals("alarma_comunitaria")){
            t = "Alertar a las autoridades";
        }
        new MaterialDialog.Builder(this)
                .title(t)
                .content(R.string.confirm_send_alert)
                .positiveText(R.string.send)
                .onPositive((dialog, which) -> alertar(type))
                .negativeText(R.string.cancel)
                .show();
    }

    /**
     * Builds a new modal, non-cancelable spinner on every call and keeps it in progressDialog so
     * that alertar's listeners can dismiss it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this,
                R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    /**
     * Sends an alert of the given type for the current camera and its device. The spinner blocks
     * the screen until either listener dismisses it.
     */
    private void alertar(final String type) {
        showProgress(getResources().getString(R.string.sending));
        String url = host + "video/alertar";
        Log.e("URL", url);

        RequestQueue queue = getRequestQueue();
        StringRequest strReq = new StringRequest(Request.Method.POST, url, response -> {
            // Dismissed before parsing, so a bad reply cannot leave the spinner up.
            progressDialog.dismiss();
            try {
                JSONObject jObj = new JSONObject(response);
                Iterator<String> iter = jObj.keys();
                Map<String, String> hws = new HashMap<>();

                while(iter.hasNext()){
                    String key = iter.next();
                    hws.put(key, jObj.getString(key));
                }

                String status = hws.get("status");

                if(status.equals("OK")){
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                } else {
                    String error = hws.get("error");
                    Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }, error -> {
            // Any exception from dismissing the spinner is ignored, so the connection-error toast
            // is still shown.
            try{
                progressDialog.dismiss();
            } catch(Exception ignored){

            }
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                // Sends both the device id and the camera id taken from cameraIndex when Volley
                // builds the request, not when the alert was confirmed.
                params.put("device_id", csednet.videoCameras.get(csednet.cameraIndex).getDevice().getId());
                params.put("camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                params.put("type", type);
                Log.e("PARAMS", params.keySet().toString());
                return params;
            }

        };

        strReq.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0f));
        queue.add(strReq);
    }

    /**
     * Adapter for the IoT list. A row tap acts by entry type: DOOR asks for the password, ALARMA
     * confirms the alarm, GPS opens the map screen and CHAT opens the chat. Any other type does
     * nothing.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<IotDevice> listData;

        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<IotDevice> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses recycled rows through a ViewHolder and rebinds holder.device on every call. The
         * click handlers read the holder from the view tag, so they always act on the row's
         * current entry.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_iot_devices, null);
                holder = new ViewHolder();

                holder.item = convertView.findViewById(R.id.item);
                holder.name = convertView.findViewById(R.id.name);

                holder.accion = convertView.findViewById(R.id.accion);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.device = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            // The holder is also set as the tag of the inner item view, because the tap listener
            // sits on that view and reads its own tag.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(v -> {
                VideoDevicesActivity.CustomListAdapter.ViewHolder holdert = (VideoDevicesActivity.CustomListAdapter.ViewHolder) v.getTag();
                if (holdert.device.getType().equals("DOOR")) {
                    showAccionesBox(holdert.device);
                } else if (holdert.device.getType().equals("ALARMA")) {
                    showSendAlarmBox(holdert.device);
                } else if (holdert.device.getType().equals("GPS")) {
                    // The map screen gets the current camera's stored coordinates, which stay at
                    // their defaults when the server sent no location, and the role.
                    Intent intent = new Intent(getApplicationContext(), CameraLocationActivity.class);
                    intent.putExtra("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                    intent.putExtra("name", csednet.videoCameras.get(csednet.cameraIndex).getName());
                    intent.putExtra("lat", csednet.videoCameras.get(csednet.cameraIndex).getLat());
                    intent.putExtra("lng", csednet.videoCameras.get(csednet.cameraIndex).getLng());
                    intent.putExtra("rol", rol);
                    startActivity(intent);
                } else if (holdert.device.getType().equals("CHAT")){
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra("suscription_id", csednet.videoCameras.get(csednet.cameraIndex).getSuscription_id());
                    startActivity(intent);
                }
            });

            // Long-press editing is wired only for superadmin. The listener reads the holder from
            // the row's own tag.
            if(rol.equals("superadmin")) {

                convertView.setOnLongClickListener(v -> {
                    VideoDevicesActivity.CustomListAdapter.ViewHolder holdert = (VideoDevicesActivity.CustomListAdapter.ViewHolder) v.getTag();
                    Intent intent = new Intent(getApplicationContext(), EditIotActivity.class);
                    intent.putExtra("id", holdert.device.getId());
                    intent.putExtra("type", holdert.device.getType());
                    intent.putExtra("code", holdert.device.getCode());
                    intent.putExtra("name", holdert.device.getName());
                    intent.putExtra("param", holdert.device.getParam());
                    startActivity(intent);
                    return true;
                });
            }
            return convertView;
        }

        class ViewHolder {
            RelativeLayout item;
            TextView name;
            ImageView accion;
            IotDevice device;
        }
    }

    /**
     * Adapter for the camera chooser. It lists the snapshot copy by name, and a tap selects that
     * camera in the live list.
     */
    private class CustomListCamerasAdapter extends BaseAdapter {
        private ArrayList<VideoCamera> listData;

        private LayoutInflater layoutInflater;

        private CustomListCamerasAdapter(Context aContext, ArrayList<VideoCamera> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycles rows through a ViewHolder and rebinds the camera on every call. The tap handler
         * reads the camera back from the row's tag.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            VideoDevicesActivity.CustomListCamerasAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_camera_devices, null);
                holder = new VideoDevicesActivity.CustomListCamerasAdapter.ViewHolder();

                holder.name = convertView.findViewById(R.id.name);

                convertView.setTag(holder);
            } else {
                holder = (VideoDevicesActivity.CustomListCamerasAdapter.ViewHolder) convertView.getTag();
            }

            holder.videoCamera = listData.get(position);
            holder.name.setText(listData.get(position).getName());

            convertView.setOnClickListener(v -> {
                VideoDevicesActivity.CustomListCamerasAdapter.ViewHolder holdert = (VideoDevicesActivity.CustomListCamerasAdapter.ViewHolder) v.getTag();
                // Finds the tapped camera in the live list by id. Each match sets cameraIndex,
                // closes the dialog and reloads the single-camera view and speak icon, so with
                // unique ids this runs once.
                for(int i = 0; i < csednet.videoCameras.size(); i++){
                    if(csednet.videoCameras.get(i).getId().equals(holdert.videoCamera.getId())){
                        csednet.cameraIndex = i;
                        listCamerasDialog.dismiss();
                        replaceOne();
                        changeSpeakIcon();
                    }
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView name;
            VideoCamera videoCamera;
        }
    }

}
