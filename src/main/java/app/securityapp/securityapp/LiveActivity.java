/*
 * Runs a security-camera viewer. It loads a subscription's cameras from a web service and shows
 * them one, four, nine or sixteen at a time through fragments. In single view it adds recorded
 * playback, push-to-talk audio, IoT actions and alert sending for the selected camera. The camera
 * list, the selected index, the split size and the single-view fragment are held on the
 * application object cast to CSEDnet, and the handlers read the selected camera as
 * csednet.videoCameras.get(csednet.cameraIndex). Control runs from onCreate to loadVideos, and its
 * response passes through fillList to setCurrentCamera, listIotDevices and setOneSplitFragment.
 * Each server call is a Volley form POST carrying user_id and token, and the status field of its
 * JSON reply chooses between a success path and an error toast.
 */
package app.securityapp.securityapp;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Vibrator;
import android.text.InputType;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.chat.ChatActivity;
import app.securityapp.securityapp.iot.AddIotActivity;
import app.securityapp.securityapp.iot.EditIotActivity;
import app.securityapp.securityapp.model.IotDevice;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.model.VideoCamera;
import app.securityapp.securityapp.model.VideoDevice;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.video.CameraLocationActivity;
import app.securityapp.securityapp.video.EditVideoCameraActivity;
import app.securityapp.securityapp.video.Features;
import app.securityapp.securityapp.video.FourSplitFragment;
import app.securityapp.securityapp.video.ListVideoDevicesActivity;
import app.securityapp.securityapp.video.NineSplitFragment;
import app.securityapp.securityapp.video.OneSplitFragment;
import app.securityapp.securityapp.video.SixteenSplitFragment;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.scottyab.aescrypt.AESCrypt;

import java.io.File;
import java.io.IOException;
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

public class LiveActivity extends AppCompatActivity {
    private ListView list_iots;
    private TextView camera_title;
    private LinearLayout split_wrapper, ctrls_layout, features_wrapper, controls;
    /**
     * Application object cast to CSEDnet. Its videoCameras, cameraIndex, split and
     * oneSplitFragment fields carry the viewer state that the handlers below read and change.
     */
    private CSEDnet csednet;
    private RelativeLayout playerContainer = null;
    private ImageView fullscreen, one_split, four_split, nine_split, sixteen_split;
    private ImageView snapshot, record, speak, playback, add_iot, list_cameras, edit_title, current, time, play, replay_30, calendar, next_btn, prev_btn;
    private CustomListAdapter adapterNormal;
    /**
     * Both dialogs are kept in fields so a later callback can close them. sendIotActionDialog is
     * closed when a door action succeeds, and listCamerasDialog is closed when a camera row is
     * tapped.
     */
    private MaterialDialog sendIotActionDialog, listCamerasDialog;
    /**
     * Base URL read from the service_url resource; each request appends an endpoint path to it, as
     * in host + "iot/list".
     */
    private String host;
    private FragmentManager fm;
    /**
     * Path of the most recent voice clip. recordAudio writes it, and sendRecordedSound reads it
     * when its request body is built.
     */
    private static String mFileName = null;
    /**
     * Non-null from the moment a recording is created until it is stopped and released, or until
     * it fails.
     */
    private MediaRecorder mRecorder = null;
    /**
     * Created on first use by getRequestQueue and stopped in onDestroy. All requests in this
     * activity share it.
     */
    private RequestQueue requestQueue = null;
    /**
     * Intent extras. A null suscription_id switches the screen to single-stream mode.
     * device_camera_id and description choose and rename the camera shown first.
     */
    private String suscription_id, device_camera_id, description;
    private String rtsp;
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int REQUEST_RECORD_AUDIO_PERMISSION = 200;
    private Features features;
    /**
     * Empty by default, so the equals checks below work when no rol extra is sent. "superadmin"
     * and "admin" enable camera editing. "superadmin" alone enables adding and editing IoT
     * devices, registering sound ids and the options menu.
     */
    private String rol = "";
    /**
     * Start moment for recorded playback. Null means live view or "from now". The date-time picker
     * sets it, replay_30 moves it back and the current button clears it.
     */
    private Calendar date = null;
    /**
     * Stays empty until a door action succeeds. After that, showAccionesBox reuses the accepted
     * password and skips the prompt.
     */
    private String _password = "";
    private User usuario = new User();
    /**
     * True only while mRecorder is capturing. The ACTION_UP branch checks it before calling stop.
     */
    private Boolean isRecording = false;
    private FloatingActionMenu boton_alerta;
    private FloatingActionButton floatingActionButton0, floatingActionButton1, floatingActionButton2, floatingActionButton3, floatingActionButton4;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live);

        // The cast depends on the application class being CSEDnet. Every piece of shared viewer
        // state is reached through this reference.
        csednet = (CSEDnet) getApplication();

        suscription_id = getIntent().getStringExtra("suscription_id");
        rtsp = getIntent().getStringExtra("rtsp");
        if(getIntent().hasExtra("rol")) rol = getIntent().getStringExtra("rol");
        suscription_id = getIntent().getStringExtra("suscription_id");
        device_camera_id = getIntent().getStringExtra("device_camera_id");
        description = getIntent().getStringExtra("description");

        // Session Manager
        session = new SessionManager(getApplicationContext());
        // The stored session supplies the id, token and username that go into every request body
        // built below.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        usuario.setUsername(user.get("username"));

        fm = getSupportFragmentManager();
        host = getString(R.string.service_url);
        // Starts each visit with an empty camera list at index 0. Either loadVideos or the
        // single-stream branch at the end of onCreate fills it.
        csednet.videoCameras = new ArrayList<>();
        csednet.cameraIndex = 0;

        ctrls_layout = (LinearLayout) findViewById(R.id.ctrls_layout);
        playerContainer = (RelativeLayout) findViewById(R.id.playerContainer);
        features = new Features(this);
        split_wrapper = (LinearLayout) findViewById(R.id.split_wrapper);
        // The split buttons stay hidden until fillList receives at least one camera.
        split_wrapper.setVisibility(View.GONE);

        list_iots = (ListView) findViewById(R.id.list_iots);

        next_btn = (ImageView) findViewById(R.id.next_btn);
        next_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Advances one page and wraps to the first page past the end. The page count is
                // ceil(cameras / split). With 5 cameras and split 4 that is ceil(1.25) = 2 pages,
                // so pressing next on page 1 gives index 2, which is >= 2, and the index returns
                // to 0.
                csednet.cameraIndex++;
                // Both operands are converted to double so the quotient keeps its fraction for
                // Math.ceil. Integer division would give 5 / 4 = 1 and the last partial page would
                // be lost.
                double pages = Double.valueOf(csednet.videoCameras.size()) / Double.valueOf(csednet.split);
                if(csednet.cameraIndex >= Math.ceil(pages)) {
                    csednet.cameraIndex = 0;
                }

                // With a single camera per page the index is also the camera index. The speak icon
                // is refreshed because the new camera may or may not have a sound id.
                if(csednet.split == 1) {
                    replaceOne();
                    changeSpeakIcon();
                } else if(csednet.split == 4) {
                    replaceFour();
                } else if(csednet.split == 9) {
                    replaceNine();
                } else {
                    replaceSixteen();
                }
            }
        });
        // Hidden until fillList shows it, so paging cannot run before the camera list exists.
        next_btn.setVisibility(View.GONE);

        prev_btn = (ImageView) findViewById(R.id.prev_btn);
        prev_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Steps back one page and wraps to the last page. With 5 cameras and split 4,
                // pressing prev at index 0 gives -1, which becomes ceil(1.25) - 1 = 1, the second
                // page.
                csednet.cameraIndex--;
                double pages = Double.valueOf(csednet.videoCameras.size()) / Double.valueOf(csednet.split);
                if(csednet.cameraIndex < 0) {
                    csednet.cameraIndex = (int) (Math.ceil(pages) - 1);
                }

                if(csednet.split == 1) {
                    replaceOne();
                    changeSpeakIcon();
                } else if(csednet.split == 4) {
                    replaceFour();
                } else if(csednet.split == 9) {
                    replaceNine();
                } else {
                    replaceSixteen();
                }
            }
        });
        prev_btn.setVisibility(View.GONE);

        list_cameras = (ImageView) findViewById(R.id.list_cameras);
        list_cameras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showListCamerasBox();
            }
        });

        camera_title = (TextView) findViewById(R.id.camera_title);
        edit_title = (ImageView) findViewById(R.id.edit_title);
        // Only superadmin and admin get the edit action. Other roles never see the pencil icon,
        // and replaceOne and fillList apply the same rule when they show it again.
        if(rol.equals("superadmin") || rol.equals("admin")) {
            edit_title.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), EditVideoCameraActivity.class);
                    // The extras are read when the icon is clicked, so they describe whichever
                    // camera cameraIndex points to at that moment.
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
                }
            });
        } else {
            edit_title.setVisibility(View.GONE);
        }

        fullscreen = (ImageView) findViewById(R.id.fullscreen);
        fullscreen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Goes through the single-view fragment held on the application object. The button
                // is visible only in single view, where that fragment is the one on screen.
                csednet.oneSplitFragment.fullscreen();
            }
        });
        fullscreen.setVisibility(View.GONE);

        one_split = (ImageView) findViewById(R.id.one_split);
        one_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setOneSplitFragment();
            }
        });

        four_split = (ImageView) findViewById(R.id.four_split);
        four_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setFourSplitFragment();
            }
        });

        nine_split = (ImageView) findViewById(R.id.nine_split);
        nine_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setNineSplitFragment();
            }
        });

        sixteen_split = (ImageView) findViewById(R.id.sixteen_split);
        sixteen_split.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSixteenSplitFragment();
            }
        });

        features_wrapper = (LinearLayout) findViewById(R.id.features);
        features_wrapper.setVisibility(View.GONE);

        controls = (LinearLayout) findViewById(R.id.controls);
        controls.setVisibility(View.GONE);


        snapshot = (ImageView) findViewById(R.id.snapshot);
        snapshot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Snapshot and record do nothing but show the license_required message.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.license_required), Toast.LENGTH_SHORT).show();
            }
        });

        record = (ImageView) findViewById(R.id.record);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.license_required), Toast.LENGTH_SHORT).show();
            }
        });

        speak = (ImageView) findViewById(R.id.speak);
        // The listener returns true for every event, so ACTION_UP is delivered to it even when
        // ACTION_DOWN returns early.
        speak.setOnTouchListener(new View.OnTouchListener(){
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // A camera without a sound id cannot receive audio. A superadmin is asked to
                    // register one, and any other role gets no response from the press.
                    if(csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()) {
                        if(rol.equals("superadmin")) {
                            // Si no hay ID_SOUND, agregarlo
                            showRegSoundIdBox();
                        }
                        return true;
                    }
                    // Recording runs only while the button is held down. Releasing it stops the
                    // capture and sends the clip.
                    recordAudio(); // Presionado: hablar
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // Checked again on release, because a press on a camera without a sound id
                    // never started a recording.
                    if(!csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()) {
                        speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
                        // mRecorder stays null when permission was missing or setup failed, so
                        // this guard skips the stop-and-send path in those cases.
                        if (mRecorder != null && isRecording == true) {
                            // Soltado: detiene y envia
                            try {
                                // MediaRecorder.stop throws a RuntimeException if no valid audio
                                // was captured, for example after a very short tap. The catch
                                // below handles that case.
                                mRecorder.stop();
                                mRecorder.release();
                                mRecorder = null;
                                isRecording = false;
                                // Runs only after the recorder has been released, so the clip at
                                // mFileName is complete when its bytes are read.
                                sendRecordedSound();
                            } catch (Exception e) {
                                // Releases the recorder and resets the flags even when stop
                                // failed, so the next press starts from a clean state.
                                if (mRecorder != null) mRecorder.release();
                                mRecorder = null;
                                isRecording = false;
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
                return true;
            }
        });

        playback = (ImageView) findViewById(R.id.playback);
        playback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the playback control row and switches the playback icon between its _n
                // and _h forms to match.
                if(controls.getVisibility() == View.VISIBLE) {
                    controls.setVisibility(View.GONE);
                    playback.setImageResource(R.drawable.livepreview_softkey_realtime_n);
                } else {
                    controls.setVisibility(View.VISIBLE);
                    playback.setImageResource(R.drawable.livepreview_softkey_realtime_h);
                }
            }
        });

        add_iot = (ImageView) findViewById(R.id.add_iot);
        // Only superadmin can open the add-IoT screen. Other roles have the icon hidden.
        if(rol.equals("superadmin")) {
            add_iot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getApplicationContext(), AddIotActivity.class);
                    intent.putExtra("suscription_id", suscription_id);
                    startActivity(intent);
                }
            });
        }else {
            add_iot.setVisibility(View.GONE);
        }

        calendar = (ImageView) findViewById(R.id.calendar);
        calendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateTimePickerDialog();
            }
        });

        replay_30 = (ImageView) findViewById(R.id.replay_30);
        replay_30.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click moves the start 30 seconds earlier, so the steps add up. Three clicks
                // from live view start playback 90 seconds before the first click.
                if(date != null) {
                    date.add(Calendar.SECOND, -30);
                } else {
                    date = Calendar.getInstance();
                    date.add(Calendar.SECOND, -30);
                }

                // Playback is built from the selected camera's port and channel plus its parent
                // device's credentials, IP and brand.
                VideoCamera cam = csednet.videoCameras.get(csednet.cameraIndex);
                VideoDevice device = csednet.videoCameras.get(csednet.cameraIndex).getDevice();

                String starttime, endtime, rtsp;
                // The brand decides the URL layout. "DAHUA" uses /cam/playback with
                // underscore-separated times, and every other brand uses /streaming/tracks with
                // compact times.
                if(device.getBrand().equals("DAHUA")){
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy_MM_dd");
                    String date_search = sdf1.format(date.getTime());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HH_mm_ss");
                    String time = sdf2.format(date.getTime());
                    // The start and end strings both follow yyyy_MM_dd_HH_mm_ss. The end is always
                    // the present moment, so the clip runs from the chosen start up to now.
                    starttime = date_search + "_" + time;

                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy_MM_dd");
                    String date_now = sdf3.format(now.getTime());
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HH_mm_ss");
                    String time_now = sdf4.format(now.getTime());
                    endtime = date_now + "_" + time_now;

                    // Username and password are placed in the RTSP authority, and channel,
                    // starttime and endtime go in the query string.
                    rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/cam/playback?channel="+cam.getChannel()+"&starttime="+starttime+"&endtime="+endtime;
                } else {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                    String date_search = sdf1.format(date.getTime());
                    SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
                    String time = sdf2.format(date.getTime());
                    // Compact form yyyyMMdd + "t" + HHmmss + "z". A start at 14:05:30 produces a
                    // time part of t140530z.
                    starttime = date_search + "t" + time + "z";

                    Calendar now = Calendar.getInstance();
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
                    String date_now = sdf3.format(now.getTime());
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HHmmss");
                    String time_now = sdf4.format(now.getTime());
                    endtime = date_now + "t" + time_now + "z";

                    // The track id is the channel with "01" appended, so channel "2" becomes track
                    // 201.
                    rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/streaming/tracks/"+cam.getChannel()+"01" + "?starttime="+starttime+"&endtime="+endtime;
                }
                // Sends the single-view player to the playback stream. The button lives in the
                // playback controls, which are reachable only from single view.
                csednet.oneSplitFragment.playerConnect(rtsp);
            }
        });

        play = (ImageView) findViewById(R.id.play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // One button switches between pause and resume, depending on the fragment's
                // current paused state.
                if(csednet.oneSplitFragment.isPaused()) {
                    csednet.oneSplitFragment.resumePlayer();
                } else {
                    csednet.oneSplitFragment.pausePlayer();
                }
            }
        });

        time = (ImageView) findViewById(R.id.time);
        time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showTimePicker();
            }
        });

        current = (ImageView) findViewById(R.id.current);
        current.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing date makes later replay and time-picker actions start counting from the
                // present instead of a previously picked moment.
                date = null;
                csednet.oneSplitFragment.playerConnect(csednet.videoCameras.get(csednet.cameraIndex).getRtsp());
            }
        });

        // Botones de alerta
        boton_alerta = (FloatingActionMenu) findViewById(R.id.material_design_android_floating_action_menu);
        floatingActionButton0 = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item0);
        floatingActionButton1 = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item1);
        floatingActionButton2 = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item2);
        floatingActionButton3 = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item3);
        floatingActionButton4 = (FloatingActionButton) findViewById(R.id.material_design_floating_action_menu_item4);
        // The five alert buttons differ only in the type code they pass. showAlertaDialog maps
        // that code to a title, and alertar sends it to the server.
        floatingActionButton0.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertaDialog("sospechozo");
            }
        });

        floatingActionButton1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertaDialog("medica");
            }
        });

        floatingActionButton2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertaDialog("vehiculo");
            }
        });

        floatingActionButton3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertaDialog("incendio");
            }
        });

        floatingActionButton4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAlertaDialog("robo");
            }
        });

        // Split 0 means no layout has been chosen yet. That lets setOneSplitFragment's split != 1
        // check pass on the first load.
        csednet.split = 0;
        csednet.cameraIndex = 0;

        // Without a subscription there is nothing to list. The screen plays the one rtsp extra in
        // single view, with no controls and no alert menu.
        if(suscription_id == null) {
            // Opened with a stream alone (community cameras): it plays full screen
            VideoCamera cam = new VideoCamera();
            // The placeholder camera carries only the stream address, so handlers that read its
            // id, device or sound id have nothing to use.
            cam.setRtsp(rtsp);
            csednet.videoCameras.add(cam);
            ctrls_layout.setVisibility(View.GONE);
            boton_alerta.setVisibility(View.GONE);
            // Adds the single-view fragment directly and leaves split at 0.
            fm.beginTransaction().replace(R.id.video_wrapper, new OneSplitFragment()).commit();
        } else {
            // The split layout and IoT list are built only after the camera list comes back.
            loadVideos();
        }
    }

    private RequestQueue getRequestQueue() {
        // Creates the queue on first use, so screens that never call the server never create one.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    @Override
    protected void onDestroy() {
        // Stopping the queue halts its dispatchers, so requests still waiting in it are not sent
        // after the screen closes.
        if (requestQueue != null) requestQueue.stop();
        super.onDestroy();
    }

    private void setCurrentCamera() {
        // Selects the camera whose id equals the device_camera_id extra and renames it with the
        // description extra. If no id matches, the index stays where fillList left it, at 0.
        for(int i=0; i<csednet.videoCameras.size(); i++) {
            if(csednet.videoCameras.get(i).getId().equals(device_camera_id)) {
                csednet.cameraIndex = i;
                csednet.videoCameras.get(i).setName(description); // Cambia el nombre del mensaje
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig){
        // Landscape gives the player the whole window. Portrait restores a screen-wide box 300 dp
        // tall.
        super.onConfigurationChanged(newConfig);
        // Checks the orientation of the screen
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            // MATCH_PARENT in both directions makes the player container fill the full-screen
            // window.
            playerContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            if(csednet.oneSplitFragment != null)
                csednet.oneSplitFragment.updateView();
            ctrls_layout.setVisibility(View.GONE);
            boton_alerta.setVisibility(View.GONE);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = getWindowManager();
            wm.getDefaultDisplay().getMetrics(dm);
            RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) playerContainer.getLayoutParams();
            float density = getResources().getDisplayMetrics().density;
            lp.width  = dm.widthPixels;
            // The height is given in dp and converted to pixels. At a density of 2.0 it becomes
            // 600 px, at 3.0 it becomes 900 px.
            lp.height = (int)(300*density);
            playerContainer.setLayoutParams(lp);
            if(csednet.oneSplitFragment != null)
                csednet.oneSplitFragment.updateView();
            // The controls and the alert menu come back only in subscription mode, because
            // single-stream mode hid them in onCreate.
            if(suscription_id != null) {
                ctrls_layout.setVisibility(View.VISIBLE);
                boton_alerta.setVisibility(View.VISIBLE);
            }
        }
    }

    private void showListCamerasBox() {
        listCamerasDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.select_camera))
                .customView(R.layout.content_camera_devices, true)
                .negativeText(R.string.close)
                .build();

        // The list view sits inside the dialog's custom view, so it is looked up after build().
        ListView listCamerasView = (ListView) listCamerasDialog.findViewById(R.id.list_cameras);
        // The adapter gets its own copy of the list. A row tap finds the camera in the live
        // csednet list by id rather than by position.
        ArrayList<VideoCamera> cams = new ArrayList<>(csednet.videoCameras);
        listCamerasView.setAdapter(new CustomListCamerasAdapter(this, cams));
        listCamerasDialog.show();
    }

    private void setOneSplitFragment() {
        // Does nothing when single view is already active. As a result, onVideoClick in single
        // view only changes the index and does not reload the fragment.
        if(csednet.split != 1) {
            csednet.split = 1;
            // Highlights the one-split icon (_h) and resets the others (_n). The four-way,
            // nine-way and sixteen-way setters repeat this pattern for their own icon.
            one_split.setImageResource(R.drawable.livepreview_softkey_closeall_h);
            four_split.setImageResource(R.drawable.livepreview_softkey_foursplit_n);
            nine_split.setImageResource(R.drawable.livepreview_softkey_ninesplit_n);
            sixteen_split.setImageResource(R.drawable.livepreview_softkey_sixteensplit_n);
            replaceOne();
            // Features and fullscreen apply to one camera at a time, so they are shown only in
            // single view.
            features_wrapper.setVisibility(View.VISIBLE);
            fullscreen.setVisibility(View.VISIBLE);
            changeSpeakIcon(); // Icono SPEAK o REG_SOUND
        }
    }

    private void changeSpeakIcon() {
        // An empty sound id shows the audio-off icon, where a press registers an id. A set id
        // shows the talk icon, where a press records.
        if(csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()) {
            speak.setImageResource(R.drawable.livepreview_softkey_audiooff_n);
        } else {
            speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
        }
    }

    /**
     * Builds single view for the camera at cameraIndex. It shows that camera's title and
     * per-camera buttons, swaps in a new fragment and reloads the IoT list for the camera.
     */
    private void replaceOne() {
        camera_title.setText(csednet.videoCameras.get(csednet.cameraIndex).getName());
        camera_title.setVisibility(View.VISIBLE);
        if(rol.equals("superadmin") || rol.equals("admin")) edit_title.setVisibility(View.VISIBLE);
        list_cameras.setVisibility(View.VISIBLE);
        boton_alerta.setVisibility(View.VISIBLE);

        OneSplitFragment fragment = new OneSplitFragment();
        // replace removes whichever split fragment was showing before.
        fm.beginTransaction().replace(R.id.video_wrapper, fragment).commit();

        // The IoT list depends on the selected camera: it sends that camera's id and adds entries
        // for its sound id. It is therefore rebuilt on every single-view change.
        listIotDevices();
    }

    private void setFourSplitFragment() {
        if(csednet.split != 4) {
            csednet.split = 4;
            // A new grid starts on its first page. In grid modes cameraIndex counts pages, not
            // cameras.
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

    private void replaceFour() {
        // The title, edit icon, camera picker and alert menu belong to one camera, so every grid
        // layout hides them.
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        FourSplitFragment fragment = new FourSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, fragment).commit();
    }

    private void setNineSplitFragment() {
        if(csednet.split != 9) {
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

    private void replaceNine() {
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        NineSplitFragment fragment = new NineSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, fragment).commit();
    }

    private void setSixteenSplitFragment() {
        if(csednet.split != 16) {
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

    private void replaceSixteen() {
        camera_title.setVisibility(View.GONE);
        edit_title.setVisibility(View.GONE);
        list_cameras.setVisibility(View.GONE);
        boton_alerta.setVisibility(View.GONE);

        SixteenSplitFragment fragment = new SixteenSplitFragment();
        fm.beginTransaction().replace(R.id.video_wrapper, fragment).commit();
    }

    /**
     * Shows camera i full size. Nothing happens while the list is empty, so an empty list is never
     * indexed.
     */
    public void onVideoClick(int i) {
        if(csednet.videoCameras.size() > 0) {
            csednet.cameraIndex = i;
            setOneSplitFragment();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Only superadmin gets the device-list menu. Returning true still shows an empty menu bar
        // for other roles.
        if(rol.equals("superadmin")) {
            getMenuInflater().inflate(R.menu.menu_video_devices, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow closes the activity. Only the device-list item opens another screen, and
        // it then falls through to the default handling.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        else if (id == R.id.action_list) {
            Intent intent = new Intent(getApplicationContext(), ListVideoDevicesActivity.class);
            intent.putExtra("suscription_id", suscription_id);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    public void showTimePicker() {
        // The picker opens at the current hour and minute, in 24-hour mode.
        Calendar mcurrentTime = Calendar.getInstance();
        int hour = mcurrentTime.get(Calendar.HOUR_OF_DAY);
        int minute = mcurrentTime.get(Calendar.MINUTE);
        TimePickerDialog mTimePicker = new TimePickerDialog(LiveActivity.this, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker timePicker, int selectedHour, int selectedMinute) {
                String hour="", min="";
                // Pads single digits to two places, so 9:05 becomes "09" and "05".
                if(selectedHour < 10) {
                    hour = "0" + selectedHour;
                } else {
                    hour = selectedHour + "";
                }

                if(selectedMinute < 10) {
                    min = "0" + selectedMinute;
                } else {
                    min = selectedMinute + "";
                }

                Calendar now;
                // The day comes from date when one was picked earlier and from today otherwise.
                // The field itself is not changed here.
                if(date != null) {
                    now = date;
                } else {
                    now = Calendar.getInstance();
                }
                VideoCamera cam = csednet.videoCameras.get(csednet.cameraIndex);
                VideoDevice device = csednet.videoCameras.get(csednet.cameraIndex).getDevice();
                String starttime, endtime, rtsp;
                if(device.getBrand().equals("DAHUA")){
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy_MM_dd");
                    String date = sdf1.format(now.getTime());
                    // Seconds are fixed at zero. A pick of 09:05 gives the time part 09_05_00.
                    String time = hour + "_" + min + "_00";
                    starttime = date + "_" + time;

                    Calendar now2 = Calendar.getInstance();
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy_MM_dd");
                    String date_now = sdf3.format(now2.getTime());
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HH_mm_ss");
                    String time_now = sdf4.format(now2.getTime());
                    endtime = date_now + "_" + time_now;

                    rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/cam/playback?channel="+cam.getChannel()+"&starttime="+starttime+"&endtime="+endtime;
                } else {
                    SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                    String date = sdf1.format(now.getTime());
                    // The compact form joins the parts with no separators, so 09:05 gives 090500
                    // and the start becomes yyyyMMdd + "t090500z".
                    String time = hour + min + "00";
                    starttime = date + "t" + time + "z";

                    Calendar now2 = Calendar.getInstance();
                    SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
                    String date_now = sdf3.format(now2.getTime());
                    SimpleDateFormat sdf4 = new SimpleDateFormat("HHmmss");
                    String time_now = sdf4.format(now2.getTime());
                    endtime = date_now + "t" + time_now + "z";

                    rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/streaming/tracks/"+cam.getChannel()+"01" + "?starttime="+starttime+"&endtime="+endtime;
                }
                // Playback runs from the picked time up to now, on the single-view player.
                csednet.oneSplitFragment.playerConnect(rtsp);
            }
        }, hour, minute, true);//Yes 24 hour time
        mTimePicker.show();
    }

    public void loadVideos(){
        // Requests the subscription's cameras. Success hands the parsed list to fillList, and any
        // other status shows the server's error text.
        String url = host + "video/cameras/list";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            // Each top-level value is turned into a string. Nested arrays and
                            // objects such as cameras arrive as JSON text and are parsed again
                            // below.
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            // When the status is anything other than "OK", the error field is
                            // shown. A missing error key shows an empty toast.
                            if(status.equals("OK")){
                                List<VideoCamera> cams = new ArrayList<>();
                                JSONArray camsObj = new JSONArray(jsonMap.get("cameras"));
                                for (int i = 0; i < camsObj.length(); i++) {
                                    JSONObject jObjCam = camsObj.getJSONObject(i);
                                    Iterator<String> keysCam = jObjCam.keys();
                                    Map<String, String> jsonMapCam = new HashMap<>();
                                    while (keysCam.hasNext()) {
                                        String key = keysCam.next();
                                        jsonMapCam.put(key, jObjCam.getString(key));
                                    }
                                    VideoCamera cam = new VideoCamera();
                                    cam.setId(jsonMapCam.get("_id"));
                                    cam.setSuscription_id(jsonMapCam.get("suscription_id"));
                                    cam.setUser_id(jsonMapCam.get("user_id"));
                                    cam.setName(jsonMapCam.get("name"));
                                    cam.setChannel(jsonMapCam.get("channel"));
                                    cam.setPort(jsonMapCam.get("port"));
                                    cam.setRtsp(jsonMapCam.get("rtsp"));
                                    cam.setZonas(jsonMapCam.get("zonas"));
                                    cam.setSerie(jsonMapCam.get("serie"));
                                    cam.setSound_id(jsonMapCam.get("sound_id"));
                                    cam.setCreated_at(jsonMapCam.get("created_at"));

                                    // video_device is flattened the same way as the camera. Its
                                    // brand, IP, port and credentials are what the playback URLs
                                    // are built from.
                                    JSONObject jObjDevice = new JSONObject(jsonMapCam.get("video_device"));
                                    Iterator<String> keysDevice = jObjDevice.keys();
                                    Map<String, String> jsonMapDevice = new HashMap<>();
                                    while (keysDevice.hasNext()) {
                                        String key2 = keysDevice.next();
                                        jsonMapDevice.put(key2, jObjDevice.getString(key2));
                                    }
                                    VideoDevice device = new VideoDevice();
                                    device.setId(jsonMapDevice.get("_id"));
                                    device.setUser_id(jsonMapDevice.get("user_id"));
                                    device.setSuscription_id(jsonMapDevice.get("suscription_id"));
                                    device.setType(jsonMapDevice.get("type"));
                                    device.setBrand(jsonMapDevice.get("brand"));
                                    device.setName(jsonMapDevice.get("name"));
                                    device.setIp(jsonMapDevice.get("ip"));
                                    device.setPort(jsonMapDevice.get("port"));
                                    device.setUsername(jsonMapDevice.get("username"));
                                    device.setPassword(jsonMapDevice.get("password"));
                                    cam.setDevice(device);

                                    // Location is optional. The array stores longitude first, so
                                    // [-70.6, -33.4] gives lng -70.6 and lat -33.4.
                                    if(jsonMapCam.get("location") != null) {
                                        JSONArray locObj = new JSONArray(jsonMapCam.get("location"));
                                        cam.setLat(Double.parseDouble(locObj.get(1).toString()));
                                        cam.setLng(Double.parseDouble(locObj.get(0).toString()));
                                    }

                                    cams.add(cam);
                                }
                                // The list is handed over only after every camera has parsed. One
                                // malformed entry sends the whole response to the JSONException
                                // toast.
                                fillList(cams);
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                return params;
            }
        };
        // Zero retries: a single failed attempt goes straight to the error listener.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    private void fillList(List<VideoCamera> cams) {
        // With at least one camera, the paging, split and per-camera controls are shown. With
        // none, the per-camera controls are hidden and a toast explains that no devices were
        // found.
        if(cams.size() > 0) {
            split_wrapper.setVisibility(View.VISIBLE);
            next_btn.setVisibility(View.VISIBLE);
            prev_btn.setVisibility(View.VISIBLE);
            fullscreen.setVisibility(View.VISIBLE);
            if(rol.equals("superadmin") || rol.equals("admin")) edit_title.setVisibility(View.VISIBLE);
            list_cameras.setVisibility(View.VISIBLE);
            boton_alerta.setVisibility(View.VISIBLE);

            // Stores the list on the shared object before setCurrentCamera searches it and the
            // single-view code indexes it.
            csednet.videoCameras = cams; // Deja guardada la lista
            setCurrentCamera();
            listIotDevices();
            // The split is still 0 at this point, so this switches to single view on the camera
            // that setCurrentCamera picked.
            setOneSplitFragment();
        } else {
            edit_title.setVisibility(View.GONE);
            list_cameras.setVisibility(View.GONE);
            boton_alerta.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.no_devices_found), Toast.LENGTH_SHORT).show();
        }
    }

    public void listIotDevices(){
        // Builds the IoT list for the selected camera. The server's devices come first and are
        // followed by the local alarm, GPS and chat entries.
        String url = host + "iot/list";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            if(status.equals("OK")){
                                ArrayList<IotDevice> iot_devices = new ArrayList<>();
                                JSONArray iotsObj = new JSONArray(jsonMap.get("iot_devices"));
                                // Only superadmin, admin and tecnico see the server's devices.
                                // Other roles get the local entries alone.
                                if(rol.equals("superadmin") || rol.equals("admin") || rol.equals("tecnico") ) {
                                    for (int i = 0; i < iotsObj.length(); i++) {
                                        JSONObject jObjIot = iotsObj.getJSONObject(i);
                                        Iterator<String> keysIot = jObjIot.keys();
                                        Map<String, String> jsonMapIot = new HashMap<>();
                                        while (keysIot.hasNext()) {
                                            String key = keysIot.next();
                                            jsonMapIot.put(key, jObjIot.getString(key));
                                        }
                                        IotDevice iot = new IotDevice();
                                        iot.setId(jsonMapIot.get("_id"));
                                        iot.setSuscription_id(jsonMapIot.get("suscription_id"));
                                        iot.setVideo_camera_id(jsonMapIot.get("video_camera_id"));
                                        iot.setType(jsonMapIot.get("type"));
                                        iot.setCode(jsonMapIot.get("iot_id"));
                                        iot.setName(jsonMapIot.get("name"));
                                        iot.setAccion(jsonMapIot.get("accion"));
                                        iot.setParam(jsonMapIot.get("param"));
                                        iot.setCreated_at(jsonMapIot.get("created_at"));

                                        iot_devices.add(iot);
                                    }
                                }
                                // The alarm entry exists only when the camera has a sound id. Its
                                // code is that id and its action is EMITIR, which emitAlarmSound
                                // posts.
                                if(!csednet.videoCameras.get(csednet.cameraIndex).getSound_id().isEmpty()) {
                                    IotDevice cam_sound = new IotDevice();
                                    cam_sound.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                    cam_sound.setSuscription_id(suscription_id);
                                    cam_sound.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                                    cam_sound.setType("ALARMA");
                                    cam_sound.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                    cam_sound.setName("Emitir sonido de alarma");
                                    cam_sound.setAccion("EMITIR");
                                    cam_sound.setParam("");
                                    cam_sound.setCreated_at("");

                                    iot_devices.add(cam_sound);
                                }
                                // The GPS and chat entries are added whenever the status is OK, so
                                // a successful reply lists at least two rows.
                                IotDevice cam_loc = new IotDevice();
                                cam_loc.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                cam_loc.setSuscription_id(suscription_id);
                                cam_loc.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                                cam_loc.setType("GPS");
                                cam_loc.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                cam_loc.setName("Ubicaci\u00f3n GPS de la c\u00e1mara");
                                cam_loc.setAccion("GPS");
                                cam_loc.setParam("");
                                cam_loc.setCreated_at("");

                                iot_devices.add(cam_loc);

                                IotDevice cam_chat = new IotDevice();
                                cam_chat.setId(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                cam_chat.setSuscription_id(suscription_id);
                                cam_chat.setVideo_camera_id(csednet.videoCameras.get(csednet.cameraIndex).getId());
                                cam_chat.setType("CHAT");
                                cam_chat.setCode(csednet.videoCameras.get(csednet.cameraIndex).getSound_id());
                                cam_chat.setName("Chat Comunal");
                                cam_chat.setAccion("CHAT");
                                cam_chat.setParam("");
                                cam_chat.setCreated_at("");

                                iot_devices.add(cam_chat);

                                // A new adapter replaces the old one on each response, so the rows
                                // always come from the last reply received.
                                fillIotDevices(iot_devices);
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                // The camera id is sent only in single view, where cameraIndex is a camera index.
                // Volley reads these params when it sends the request, not when it is queued.
                if(csednet.split == 1) {
                    params.put("device_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                }

                return params;
            }
        };
        // No retries, matching the other requests.
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    private void fillIotDevices(ArrayList<IotDevice> iot_devices) {
        adapterNormal = new CustomListAdapter(getApplicationContext(), iot_devices);
        list_iots.setAdapter(adapterNormal);
    }

    private void showAccionesBox(final IotDevice device) {
        // The first door action prompts for a password. After a success, _password holds it and
        // later taps send at once.
        if (_password.equals("")) {
            sendIotActionDialog = new MaterialDialog.Builder(this)
                    .title(getResources().getString(R.string.send_action))
                    .content(R.string.input_password)
                    .autoDismiss(false)
                    .positiveText(R.string.send)
                    .inputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                    .input(R.string.prompt_password, R.string.empty, new MaterialDialog.InputCallback() {
                        @Override
                        public void onInput(MaterialDialog dialog, CharSequence input) {
                            String password = input.toString();
                            if(!password.isEmpty()) {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
                                // The password is trimmed before sending. A blank entry shows a
                                // reminder and sends nothing.
                                sendIotAction(device, "OPEN", password.trim()); // Envia la accion
                            } else {
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_password), Toast.LENGTH_SHORT).show();
                            }
                        }
                    })
                    .show();
        } else {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.sending), Toast.LENGTH_SHORT).show();
            sendIotAction(device, "OPEN", _password); // Envia la accion
        }
    }

    private void showSendAlarmBox(final IotDevice device) {
        // Asks for confirmation before an alarm is triggered. Only the positive button calls
        // emitAlarmSound.
        new MaterialDialog.Builder(this)
            .title(getResources().getString(R.string.emit_alarm))
            .content(R.string.confirm_emit_alarm)
            .positiveText(R.string.send)
            .onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    emitAlarmSound(device);
                }
            })
            .show();
    }

    public void sendIotAction(final IotDevice device, final String action, final String password) {
        // Posts a door action to iot/action and caches the password on success.
        String url = host + "iot/action";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            if(status.equals("OK")){
                                // The password is cached only after the server accepts it, so a
                                // rejected password is asked for again next time.
                                _password = password;
                                // Closes the prompt that showAccionesBox opened. On the
                                // cached-password path this targets the prompt from the earlier
                                // action.
                                sendIotActionDialog.dismiss();
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.action_sent), Toast.LENGTH_SHORT).show();
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("username", usuario.getUsername());
                params.put("iot_device_id", device.getId());
                params.put("action", action);
                try {
                    // The password is encrypted with AESCrypt, using the salt resource as key
                    // material. If encryption throws, the request goes out without a password
                    // field.
                    params.put("password", AESCrypt.encrypt(getString(R.string.salt), password.trim())); // Codifica la password
                } catch (GeneralSecurityException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    private void emitAlarmSound(final IotDevice device) {
        // Same endpoint as sendIotAction, but with no password. The action comes from the device
        // itself, so the alarm entry sends EMITIR.
        String url = host + "iot/action";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            if(status.equals("OK")){
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.action_sent), Toast.LENGTH_SHORT).show();
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("username", usuario.getUsername());
                params.put("iot_device_id", device.getId());
                // The alarm entry's id is the camera's sound id, so that id is posted as
                // iot_device_id.
                params.put("action", device.getAccion());

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    private void showDateTimePickerDialog() {
        final Calendar currentDate = Calendar.getInstance();
        // date is set to now as soon as the dialog opens. The pickers then overwrite its day, hour
        // and minute, and the seconds stay those of the moment it opened.
        date = Calendar.getInstance();
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // Month is zero-based, as Calendar expects: January is 0.
                date.set(year, monthOfYear, dayOfMonth);
                // The time picker opens only after a date is chosen. The false argument shows it
                // in 12-hour mode, while the result still arrives as a 24-hour hourOfDay.
                new TimePickerDialog(LiveActivity.this, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        date.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        date.set(Calendar.MINUTE, minute);

                        VideoCamera cam = csednet.videoCameras.get(csednet.cameraIndex);
                        VideoDevice device = csednet.videoCameras.get(csednet.cameraIndex).getDevice();
                        String starttime, endtime, rtsp;
                        // Uses the same brand split and URL layouts as the replay and time-picker
                        // handlers. The start here is the fully picked date and time.
                        if(device.getBrand().equals("DAHUA")){
                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy_MM_dd");
                            String date_search = sdf1.format(date.getTime());
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HH_mm_ss");
                            String time = sdf2.format(date.getTime());
                            starttime = date_search + "_" + time;

                            Calendar now = Calendar.getInstance();
                            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy_MM_dd");
                            String date_now = sdf3.format(now.getTime());
                            SimpleDateFormat sdf4 = new SimpleDateFormat("HH_mm_ss");
                            String time_now = sdf4.format(now.getTime());
                            endtime = date_now + "_" + time_now;

                            rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/cam/playback?channel="+cam.getChannel()+"&starttime="+starttime+"&endtime="+endtime;
                        } else {
                            SimpleDateFormat sdf1 = new SimpleDateFormat("yyyyMMdd");
                            String date_search = sdf1.format(date.getTime());
                            SimpleDateFormat sdf2 = new SimpleDateFormat("HHmmss");
                            String time = sdf2.format(date.getTime());
                            starttime = date_search + "t" + time + "z";

                            Calendar now = Calendar.getInstance();
                            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyyMMdd");
                            String date_now = sdf3.format(now.getTime());
                            SimpleDateFormat sdf4 = new SimpleDateFormat("HHmmss");
                            String time_now = sdf4.format(now.getTime());
                            endtime = date_now + "t" + time_now + "z";

                            rtsp = "rtsp://"+device.getUsername()+":"+device.getPassword()+"@"+device.getIp()+":"+cam.getPort()+"/streaming/tracks/"+cam.getChannel()+"01" + "?starttime="+starttime+"&endtime="+endtime;
                        }
                        // Playback starts from the picked moment and ends at the moment the time
                        // is confirmed.
                        csednet.oneSplitFragment.playerConnect(rtsp);
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), false).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void showRegSoundIdBox() {
        // Lets a superadmin attach a sound id to the camera that has none. An empty entry shows a
        // hint and saves nothing.
        new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.sound_code))
                .content(R.string.input_sound_code)
                .positiveText(R.string.save)
                .inputType(InputType.TYPE_CLASS_TEXT)
                .input(R.string.empty, R.string.empty, new MaterialDialog.InputCallback() {
                    @Override
                    public void onInput(MaterialDialog dialog, CharSequence input) {
                        String code = input.toString();
                        if(!code.isEmpty()) {
                            saveSoundId(input.toString());
                        } else {
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.input_sound_code), Toast.LENGTH_SHORT).show();
                        }
                    }
                }).show();
    }

    private void saveSoundId(final String code) {
        // Saves the sound id on the server and then in memory. The speak button becomes a talk
        // button without reloading the list.
        String url = host + "video/cameras/sound";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            if(status.equals("OK")){
                                // Updates the camera that is selected when the reply arrives. The
                                // request body used the index that was selected when it was sent.
                                csednet.videoCameras.get(csednet.cameraIndex).setSound_id(code);
                                speak.setImageResource(R.drawable.livepreview_softkey_talkoff_n);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.saved), Toast.LENGTH_SHORT).show();
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                // Volley reads cameraIndex when the body is built, which is when the request is
                // sent.
                params.put("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                params.put("sound_id", code);

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    public void recordAudio()
    {
        // Recording starts only with RECORD_AUDIO granted. Otherwise permission is requested and
        // this press records nothing.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            Long tsLong = new Date().getTime();
            String ts = tsLong.toString();

            mFileName = getExternalCacheDir().getAbsolutePath();
            // The clip goes in the app's external cache, named with the user id and the current
            // time in milliseconds, as <id>_<millis>.3gp.
            mFileName += "/" + usuario.getId() + "_" + ts + ".3gp";
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // Vibrate for 50 milliseconds
            if (v.hasVibrator()) {
                // A 50 ms buzz signals that recording has started.
                v.vibrate(50);
            }
            try {
                // MediaRecorder requires this order of calls: source before output format, output
                // file and encoder after the format, then prepare before start. Any failure lands
                // in the catch.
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
                // A recorder that failed during setup is released and cleared, so the release path
                // never sees a half-initialised recorder.
                if (mRecorder != null) {
                    mRecorder.release();
                    mRecorder = null;
                }
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            }
        } else {
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.RECORD_AUDIO}, REQUEST_RECORD_AUDIO_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Check Permissions Now
        if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.try_again), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.cant_record_audio), Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void sendRecordedSound() {
        // Uploads the finished clip to the selected camera. A success shows nothing, and only
        // errors show a toast.
        String url = host + "iot/send/sound";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            // Envio sin mensaje si todo salio bien
                            if(!status.equals("OK")){
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                try {
                    File sound = new File(mFileName);
                    // Reads the whole clip and encodes it with Base64.DEFAULT, which wraps the
                    // output with line breaks. The result goes in a form field.
                    byte[] audioBytes = Base64.encode(FileUtils.readFileToByteArray(sound), Base64.DEFAULT); // Archivo en Base64
                    params.put("audio", new String(audioBytes));
                    params.put("filename", sound.getName());
                    // The cached file is deleted once its bytes are encoded. If reading fails,
                    // audio and filename are left out and the file stays.
                    sound.delete();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    private void showAlertaDialog(final String type) {
        // Maps the type code to a Spanish title. An unknown code leaves the title empty, and
        // alertar still posts the raw code.
        String kind = "";
        if(type.equals("sospechozo")) {
            kind = "Persona Sospechosa";
        } else if(type.equals("medica")) {
            kind = "Emergencia m\u00e9dica";
        }  else if(type.equals("vehiculo")) {
            kind = "Veh\u00edculo sospechoso";
        } else if(type.equals("incendio")) {
            kind = "Incendio";
        } else if(type.equals("robo")) {
            kind = "Robo";
        }
        new MaterialDialog.Builder(this)
                .title(kind)
                .content(R.string.confirm_send_alert)
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        // The raw code, for example "robo", is what the server receives.
                        alertar(type);
                    }
                })
                .negativeText(R.string.cancel)
                .show();
    }

    private ProgressDialog progressDialog;

    /**
     * Each call replaces the field with a new dialog. It cannot be cancelled, so the user waits
     * until the request listener dismisses it.
     */
    public void showProgress(String message){
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        // The transparent background leaves only the spinner and the message visible over the
        // screen.
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void alertar(final String type) {
        // The progress dialog is shown before the request is queued. Both listeners close it, so
        // it never outlives the reply.
        showProgress(getResources().getString(R.string.sending));
        String url = host + "video/alertar";
        Log.e("URL", url);
        final RequestQueue queue = getRequestQueue();
        final StringRequest request = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    public void onResponse(String response) {
                        progressDialog.dismiss();
                        try {
                            JSONObject jObj = new JSONObject(response);
                            Iterator<String> keys = jObj.keys();
                            Map<String, String> jsonMap = new HashMap<>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                jsonMap.put(key, jObj.getString(key));
                            }
                            String status = jsonMap.get("status");
                            if(status.equals("OK")){
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                            } else {
                                // Error received
                                Toast.makeText(getApplicationContext(), jsonMap.get("error"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // JSON error
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                try{
                    // Dismiss is wrapped in try so a failure to close the dialog cannot stop the
                    // error toast from showing.
                    progressDialog.dismiss();
                } catch(Exception e){}
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Post params to be sent to the server
                HashMap<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("suscription_id", suscription_id);
                // The alert carries the subscription, the device and camera ids of the selected
                // camera, and the type code.
                params.put("device_id", csednet.videoCameras.get(csednet.cameraIndex).getDevice().getId());
                params.put("camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                params.put("type", type);
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0));
        queue.add(request); // request will be fired.
    }

    /**
     * Rows of the IoT list. A tap dispatches on the device type, and a long press by a superadmin
     * opens the editor.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are inflated once and then recycled. The ViewHolder in the tag keeps the
            // looked-up views so findViewById is not repeated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_iot_devices, null);
                holder = new ViewHolder();
                holder.item = (RelativeLayout) convertView.findViewById(R.id.item);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.accion = (ImageView) convertView.findViewById(R.id.accion);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder is rebound to the current position on every call, so a recycled row acts
            // on its new device.
            holder.device = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // The click listener gets its device back through the item view's tag.
            holder.item.setTag(holder);
            holder.item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    // DOOR asks for a password, and ALARMA asks for confirmation. GPS and CHAT
                    // open screens for the selected camera rather than for the row. Any other type
                    // does nothing on a tap.
                    if(vh.device.getType().equals("DOOR")) {
                        showAccionesBox(vh.device); // Envia mensaje
                    } else if(vh.device.getType().equals("ALARMA")) {
                        showSendAlarmBox(vh.device); // Envia mensaje
                    } else if(vh.device.getType().equals("GPS")) {
                        Intent intent = new Intent(getApplicationContext(), CameraLocationActivity.class);
                        intent.putExtra("video_camera_id", csednet.videoCameras.get(csednet.cameraIndex).getId());
                        intent.putExtra("name", csednet.videoCameras.get(csednet.cameraIndex).getName());
                        // Coordinates come from the camera's location array that loadVideos
                        // parsed. Cameras sent without a location pass whatever default lat and
                        // lng VideoCamera holds.
                        intent.putExtra("lat", csednet.videoCameras.get(csednet.cameraIndex).getLat());
                        intent.putExtra("lng", csednet.videoCameras.get(csednet.cameraIndex).getLng());
                        intent.putExtra("rol", rol);
                        startActivity(intent);
                    } else if(vh.device.getType().equals("CHAT")) {
                        Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                        intent.putExtra("suscription_id", csednet.videoCameras.get(csednet.cameraIndex).getSuscription_id());
                        startActivity(intent);
                    }
                }
            });
            // Only superadmin gets the long-press editor. convertView's tag is the same holder, so
            // v.getTag() yields the row's device.
            if(rol.equals("superadmin")) {
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        ViewHolder vh = (ViewHolder) v.getTag();
                        Intent intent = new Intent(getApplicationContext(), EditIotActivity.class);
                        intent.putExtra("id", vh.device.getId());
                        intent.putExtra("type", vh.device.getType());
                        intent.putExtra("code", vh.device.getCode());
                        intent.putExtra("name", vh.device.getName());
                        intent.putExtra("param", vh.device.getParam());
                        startActivity(intent);
                        return true;
                    }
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
     * Rows of the camera picker dialog, built over the copy made in showListCamerasBox.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_camera_devices, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Binds the camera to the recycled holder, so the click below reads the row's current
            // camera.
            holder.videoCamera = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();
                    // Looks the camera up by id in the live list, so the chosen index stays valid
                    // even though the dialog holds a copy.
                    for(int i=0; i<csednet.videoCameras.size(); i++) {
                        if(csednet.videoCameras.get(i).getId().equals(vh.videoCamera.getId())) {
                            csednet.cameraIndex = i;
                            // Closes the picker and then shows the chosen camera in single view
                            // with a matching speak icon.
                            listCamerasDialog.dismiss(); // Cierra la lista
                            replaceOne();
                            changeSpeakIcon();
                        }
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
