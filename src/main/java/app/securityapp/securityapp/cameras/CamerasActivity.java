/*
 * Shows the cameras of one subscription in a list and plays the selected camera's RTSP stream in
 * an embedded player. loadCameras posts the user id, token and suscription_id to the service and
 * parses the reply into Camera objects. fillList then picks the first camera, and tapping a row
 * changes the selection and reconnects the player. currentCamera is the shared state read by the
 * player, the sos_btn dialog, the edit/delete menu and the full-screen view. The three POST calls
 * share one Volley queue owned by the activity, and the two that show a modal dialog keep it in
 * progressDialog so their listeners can dismiss it.
 */
package app.securityapp.securityapp.cameras;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.LiveActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Camera;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.SharedSettings;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import veg.mediaplayer.sdk.MediaPlayer;

/**
 * Registers itself on the application object and keeps the selected camera in currentCamera, which
 * the player, the menus and the dialogs read.
 */
public class CamerasActivity extends AppCompatActivity {

    public int mOldMsg = 0;
    /**
     * Modal dialog made by showProgress(String); each call replaces it, and the notify and delete
     * listeners dismiss whichever one is stored last.
     */
    private ProgressDialog progressDialog;
    private ListView list_cameras;
    private CustomListAdapter adapterNormal;
    private View mProgressView;
    private String host;
    private String suscription_id;
    private MediaPlayer playerView;
    private TextView title;
    private ImageView more;
    /**
     * Handler created on the main thread, used to post the delayed list refresh after a row tap.
     */
    private Handler handler = new Handler();
    private User usuario = new User();
    /**
     * Cameras from the last successful load; the adapter holds this same list object, so
     * setCurrent changes made in the click handler show after a refresh.
     */
    private ArrayList<Camera> listaCameras;
    private CSEDnet csednet;
    private PlayerCallBacks currentPlayerCallBacks;
    /**
     * Camera that the player streams and that the menu, sos_btn and full-screen view act on; null
     * until the first load that returns at least one camera.
     */
    private Camera currentCamera;
    /**
     * Created on first use by getVolleyQueue and stopped in onDestroy.
     */
    private RequestQueue volleyQueue;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras);
        csednet = (CSEDnet) getApplication();
        // Back-reference on the application object; onDestroy clears it only while it still points
        // to this instance, so a newer instance's reference is left alone.
        csednet.camerasActivity = this;

        session = new SessionManager(getApplicationContext());
        // The user id and token read below are sent as form fields with every request this
        // activity makes.
        session.checkLogin();
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));
        // Sent with cameras/list and help/cam and passed on to AddCameraActivity.
        suscription_id = getIntent().getStringExtra("suscription_id");


        mProgressView = findViewById(R.id.loading_progress);
        list_cameras = (ListView) findViewById(R.id.list_cameras);
        title = (TextView) findViewById(R.id.title);
        playerView = (MediaPlayer) findViewById(R.id.playerView);
        more = (ImageView) findViewById(R.id.more);
        ImageView sos_btn = (ImageView) findViewById(R.id.sos_btn);

        // Loads the stored player settings that playerConnect reads later, then writes them back.
        SharedSettings.getInstance(this).loadPrefSettings();
        SharedSettings.getInstance().savePrefSettings();
        currentPlayerCallBacks = new PlayerCallBacks(this, playerView);

        sos_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignored until a camera has been selected.
                if (currentCamera != null) showSosDialog(currentCamera);
            }
        });

        playerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentCamera == null) return;
                // Opens the full-screen view for the same stream by passing only its rtsp URL.
                Intent intent1 = new Intent(getApplicationContext(), LiveActivity.class);
                intent1.putExtra("rtsp", currentCamera.getRtsp());
                startActivity(intent1);
            }
        });
        more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> items = new ArrayList();
                items.add(getResources().getString(R.string.edit));
                items.add(getResources().getString(R.string.delete));
                new MaterialDialog.Builder(CamerasActivity.this)
                        .title(getResources().getString(R.string.menu))
                        .items(items)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                                // The choice is matched by its visible text, not its index, so
                                // reordering the items doesn't change which action runs.
                                if (text.equals(getResources().getString(R.string.edit))) {
                                    Intent intent2 = new Intent(getApplicationContext(), EditCameraActivity.class);
                                    // Passes the camera's fields so the edit screen can show the
                                    // current values.
                                    intent2.putExtra("id", currentCamera.getId());
                                    intent2.putExtra("name", currentCamera.getName());
                                    intent2.putExtra("rtsp", currentCamera.getRtsp());
                                    intent2.putExtra("lat", currentCamera.getLat());
                                    intent2.putExtra("lng", currentCamera.getLng());
                                    startActivity(intent2);
                                } else if (text.equals(getResources().getString(R.string.delete))) {
                                    // On success deleteCamera reloads the whole list.
                                    deleteCamera(currentCamera);
                                }
                            }
                        })
                        .negativeText(R.string.action_close)
                        .show();
            }
        });
        // Base service URL; each endpoint path is appended straight to it, so the resource must
        // end with a slash.
        host = getString(R.string.service_url);

        // Runs only after host is set, because the request URL is built from it.
        loadCameras();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reconnects the stream that onStop closed; on the first start no camera is selected yet,
        // and fillList connects once the list arrives.
        if (currentCamera != null) playerConnect();
    }

    @Override
    protected void onStop() {
        // Closes the stream whenever the activity leaves the screen, so nothing plays in the
        // background.
        if (playerView != null) playerView.Close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (csednet.camerasActivity == this) csednet.camerasActivity = null;
        // Stops the queue's dispatchers before the activity goes away.
        if (volleyQueue != null) volleyQueue.stop();
        super.onDestroy();
    }

    /**
     * Builds the queue lazily on first use and returns the same instance to all three request
     * methods.
     */
    private RequestQueue getVolleyQueue() {
        if (volleyQueue == null) {
            volleyQueue = Volley.newRequestQueue(this);
        }
        return volleyQueue;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        // Opens the add screen for the same subscription, then falls through to the default
        // handling.
        if (item.getItemId() == R.id.action_add) {
            Intent intent2 = new Intent(getApplicationContext(), AddCameraActivity.class);
            intent2.putExtra("suscription_id", suscription_id);
            startActivity(intent2);
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Swaps the camera list and the loading spinner: true hides the list and shows the spinner,
     * false does the reverse.
     */
    public void showProgress(final boolean show) {
        // On API 13 and later the two views fade; older versions only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again when it ends, so the final state always
            // matches show.
            list_cameras.setVisibility(show ? View.GONE : View.VISIBLE);
            list_cameras.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_cameras.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_cameras.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Requests the subscription's cameras and rebuilds the list. All calls share one request
     * queue.
     */
    public void loadCameras() {
        // Shows the spinner in place of the list until a response or error arrives.
        showProgress(true);
        String url = host + "cameras/list";
        System.out.println(url);
        RequestQueue requestQueue = getVolleyQueue();
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                try {
                                    // The spinner is hidden before parsing starts, so it goes away
                                    // whether parsing succeeds or fails.
                                    showProgress(false);

                                    // Every top-level value is copied out as a string, so the
                                    // cameras array arrives as JSON text and is parsed a second
                                    // time below.
                                    JSONObject json = new JSONObject(response);
                                    Iterator<String> iter = json.keys();
                                    Map responseMap = new HashMap();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        responseMap.put(key, json.getString(key));
                                    }
                                    // Only status OK rebuilds the list; any other status keeps the
                                    // old list and has only hidden the spinner.
                                    if (responseMap.get("status").equals("OK")) {
                                        ArrayList<Camera> resultado = new ArrayList<Camera>();
                                        JSONArray aJSON = new JSONArray((String) responseMap.get("cameras"));
                                        for (int j = 0; j < aJSON.length(); j++) {
                                            JSONObject jObjs = aJSON.getJSONObject(j);
                                            Iterator<String> iterObjs = jObjs.keys();
                                            Map aux = new HashMap();
                                            while (iterObjs.hasNext()) {
                                                String key = iterObjs.next();
                                                // Each camera's fields are likewise read as strings
                                                // and copied into a new Camera.
                                                aux.put(key, jObjs.getString(key));
                                            }
                                            Camera cam = new Camera();
                                            cam.setId((String) aux.get("_id"));
                                            cam.setUserId((String) aux.get("user_id"));
                                            cam.setName((String) aux.get("name"));
                                            cam.setOwner((String) aux.get("owner"));
                                            cam.setRtsp((String) aux.get("rtsp"));
                                            cam.setCreatedAt((String) aux.get("created_at"));

                                            // location is optional; when present it is a
                                            // two-element array in [lng, lat] order, so [-78.5,
                                            // -0.2] gives lat -0.2 and lng -78.5.
                                            if (aux.get("location") != null) {
                                                JSONArray aux2 = new JSONArray((String) aux.get("location"));
                                                cam.setLat(Double.parseDouble(aux2.get(1).toString()));
                                                cam.setLng(Double.parseDouble(aux2.get(0).toString()));
                                            }
                                            // The first camera starts as current, which matches
                                            // fillList selecting lista.get(0).
                                            if (j == 0) {
                                                cam.setCurrent(true);
                                            } else {
                                                cam.setCurrent(false);
                                            }
                                            resultado.add(cam);
                                        }
                                        // An empty cameras array still reaches fillList, which
                                        // then shows the no-camera title.
                                        fillList(resultado);
                                    }

                                } catch (JSONException e) {
                                    // A malformed reply hides the spinner and shows the same
                                    // connection error as a network failure.
                                    showProgress(false);
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // A network or HTTP failure hides the spinner and shows the
                                // connection error toast.
                                showProgress(false);
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        params.put("suscription_id", suscription_id);
                        Log.e("PARAMS", params.keySet().toString());
                        return params;
                    }
                };

        // No retries: the request is made once and any failure goes straight to the error
        // listener.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));


        requestQueue.add(stringRequest);
    }

    /**
     * Installs a freshly loaded list and selects its first camera, or shows the no-camera title
     * when the list is empty.
     */
    public void fillList(ArrayList<Camera> lista) {
        this.listaCameras = lista;
        // A new adapter on every load, wrapping the same list object stored in listaCameras.
        adapterNormal = new CustomListAdapter(this, listaCameras);
        list_cameras.setAdapter(adapterNormal);
        if (lista.size() > 0) {
            // The edit/delete button is shown only when the camera's user_id equals the logged-in
            // user's id; it stays in the layout either way.
            if (lista.get(0).getUserId().equals(usuario.getId())) {
                more.setVisibility(View.VISIBLE);
            } else {
                more.setVisibility(View.INVISIBLE);
            }
            title.setText(lista.get(0).getName());
            currentCamera = lista.get(0);
            // Starts streaming the newly selected first camera at once.
            playerConnect();
        } else {
            title.setText(getResources().getString(R.string.no_camera_selected));
        }
    }

    public Context getAppContext() {
        return getApplicationContext();
    }

    public void showProgressView() {

        invalidateOptionsMenu();
    }

    public void hideProgressView() {

    }

    /**
     * True while the player is opening or closing a stream.
     */
    public boolean isPlayerBusy() {

        return playerView != null &&
                (playerView.getState() == MediaPlayer.PlayerState.Closing ||
                        playerView.getState() == MediaPlayer.PlayerState.Opening);
    }

    /**
     * Closes any open stream, then opens currentCamera's rtsp URL with the stored settings; its
     * callers (onStart, fillList, the row click) only call it once currentCamera is set.
     */
    public void playerConnect() {
        if (playerView == null)
            return;

        playerView.Close();

        SharedSettings Settings = SharedSettings.getInstance();
        int connectionProtocol = Settings.connectionProtocol;
        int connectionDetectionTime = Settings.connectionDetectionTime;
        int connectionBufferingTime = Settings.connectionBufferingTime;
        int decoderType = Settings.decoderType;
        int rendererType = Settings.rendererType;
        int rendererColorMode = Settings.rendererEnableColorVideo;
        int rendererAspectRatio = Settings.rendererAspectRatioMode;
        int synchroEnable = Settings.synchroEnable;
        int synchroDrop = Settings.synchroNeedDropVideoFrames;

        // Opaque black, alpha FF, behind the video.
        playerView.backgroundColor(0xFF000000);

        // The player's own data-receive timeout and the core count are passed with the settings
        // values, and every connection reuses the one callbacks object created in onCreate.
        playerView.Open(currentCamera.getRtsp(), connectionProtocol, connectionDetectionTime, connectionBufferingTime,
                decoderType, rendererType, synchroEnable, synchroDrop, rendererColorMode, rendererAspectRatio,
                playerView.getConfig().getDataReceiveTimeout(), Settings.decoderNumberOfCpuCores, currentPlayerCallBacks);
    }

    /**
     * Builds a dialog that lists ecu911servs as radio buttons next to the informar_medios
     * checkbox; Send calls notifyEcu911 for camera c.
     */
    public void showSosDialog(final Camera c) {
        // autoDismiss(false) keeps the dialog open when Send is pressed with no service chosen, so
        // each button dismisses it itself.
        MaterialDialog dialog = new MaterialDialog.Builder(this).title(getResources().getString(R.string.notify_ecu911))
                .customView(R.layout.ecu911_servs, true)
                .autoDismiss(false)
                .cancelable(false)
                .positiveText(R.string.send)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                        CheckBox medios = (CheckBox) dialog.findViewById(R.id.informar_medios);

                        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.ecu911servsGroup);
                        // With nothing checked the id is -1, and every button id is 1 or more, so
                        // this catches a missing choice and keeps the dialog open.
                        if (radioGroup.getCheckedRadioButtonId() < 1) {
                            Toast.makeText(getApplicationContext(), "Seleccione un servicio", Toast.LENGTH_SHORT).show();
                        } else {
                            notifyEcu911(c, radioGroup.getCheckedRadioButtonId(), medios.isChecked());
                            dialog.dismiss();
                        }
                    }
                })
                .negativeText(R.string.action_close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Display names for the services; their order must match ecu911servs_keys, because
        // notifyEcu911 looks up the key by the same index.
        String[] serviciosEcu911 = getResources().getStringArray(R.array.ecu911servs);
        RadioGroup radioGroup = (RadioGroup) dialog.findViewById(R.id.ecu911servsGroup);
        radioGroup.setOrientation(LinearLayout.VERTICAL);

        // Button ids start at 1: the checked id minus one indexes ecu911servs_keys
        for (int i = 0; i < serviciosEcu911.length; i++) {
            RadioButton rb = new RadioButton(this);
            rb.setId(i + 1);
            rb.setText(String.valueOf(serviciosEcu911[i]));
            radioGroup.addView(rb);
        }

        dialog.show();
    }

    /**
     * Posts a help request for camera c; serv is the 1-based id of the chosen radio button, and
     * medios is the checkbox state.
     */
    public void notifyEcu911(final Camera c, final int serv, final boolean medios) {
        // Shows the modal dialog that both response listeners dismiss.
        showProgress(getResources().getString(R.string.sending));
        String url = host + "help/cam";
        Log.e("URL", url);
        RequestQueue requestQueue = getVolleyQueue();
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // The dialog is dismissed before parsing, so it closes even when
                                // the reply can't be parsed.
                                progressDialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response);
                                    Iterator<String> iter = json.keys();
                                    Map responseMap = new HashMap();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        responseMap.put(key, json.getString(key));
                                    }
                                    // A non-OK status shows the server's error text as the toast.
                                    if (responseMap.get("status").equals("OK")) {
                                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.sended), Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                try {
                                    progressDialog.dismiss();
                                } catch (Exception err) {
                                }
                                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        params.put("suscription_id", suscription_id);
                        // Sent as the text "true" or "false".
                        params.put("informar_medios", String.valueOf(medios));
                        // Location and stream come from the camera object that cameras/list filled
                        // in.
                        params.put("lat", String.valueOf(c.getLat()));
                        params.put("lng", String.valueOf(c.getLng()));
                        params.put("camera", c.getName());
                        params.put("rtsp", c.getRtsp());
                        // serv is 1-based, so one is subtracted: serv 2 sends element 1 of
                        // ecu911servs_keys.
                        params.put("type", getResources().getStringArray(R.array.ecu911servs_keys)[serv - 1]);
                        return params;
                    }
                };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        requestQueue.add(stringRequest);
    }

    /**
     * Opens a blocking, indeterminate dialog with message Msg and stores it in progressDialog for
     * the request listeners to dismiss.
     */
    public void showProgress(String Msg) {

        // Overwrites any earlier dialog reference.
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(Msg);
        // Neither Back nor a touch outside closes it, so it stays until a listener dismisses it.
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * Binds each camera to a row with name, owner and an icon tinted by its current flag; a row
     * tap selects that camera.
     */
    private class CustomListAdapter extends BaseAdapter {
        private List<Camera> listData;

        private LayoutInflater layoutInflater;


        private CustomListAdapter(Context aContext, List<Camera> listData) {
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
            // The position doubles as the id; rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when no recycled view is available; recycled rows reuse the
            // holder kept in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_cameras, null);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.titleView = (TextView) convertView.findViewById(R.id.name);
                holder.descriptionView = (TextView) convertView.findViewById(R.id.description_txt);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Current camera gets the success colour and all others black; the runnable refresh
            // reapplies this after a selection changes.
            if (listData.get(position).getCurrent()) {
                holder.icon.setColorFilter(getResources().getColor(R.color.success));
            } else {
                holder.icon.setColorFilter(getResources().getColor(R.color.black));
            }
            // The holder remembers its camera so the click handler, which reads the tag from the
            // clicked view, still finds the right camera after the row is recycled.
            holder.camera = listData.get(position);
            holder.titleView.setText(listData.get(position).getName());
            holder.descriptionView.setText(listData.get(position).getOwner());

            // A new listener is set on every bind, replacing the one for the row's previous
            // camera.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder vh = (ViewHolder) v.getTag();
                    // Matches by id, so every entry with the tapped id becomes current and all
                    // others are cleared.
                    for (int i = 0; i < listaCameras.size(); i++) {
                        if (listaCameras.get(i).getId().equals(vh.camera.getId())) {
                            listaCameras.get(i).setCurrent(true);
                        } else {
                            listaCameras.get(i).setCurrent(false);
                        }
                    }
                    // Same ownership rule as in fillList: edit/delete only for the logged-in
                    // user's own cameras.
                    if (vh.camera.getUserId().equals(usuario.getId())) {
                        more.setVisibility(View.VISIBLE);
                    } else {
                        more.setVisibility(View.INVISIBLE);
                    }
                    // After 100 ms, the adapter is refreshed so the icons are recoloured from the
                    // new current flags.
                    handler.postDelayed(runnable, 100);
                    currentCamera = vh.camera;
                    title.setText(vh.camera.getName());
                    // Switches the stream to the tapped camera.
                    playerConnect();
                }
            });


            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView titleView;
            TextView descriptionView;
            Camera camera;
        }

    }

    /**
     * Refreshes the list so getView reapplies icon colours; posted from row clicks after
     * adapterNormal exists.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            adapterNormal.notifyDataSetChanged();
        }
    };

    /**
     * Posts the camera's id for deletion behind a modal dialog and reloads the list when the
     * server answers OK.
     */
    public void deleteCamera(final Camera c) {
        showProgress(getResources().getString(R.string.deleting));
        String url = host + "cameras/delete";
        RequestQueue requestQueue = getVolleyQueue();
        StringRequest stringRequest =
                new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                progressDialog.dismiss();
                                try {
                                    JSONObject json = new JSONObject(response);

                                    Iterator<String> iter = json.keys();
                                    Map responseMap = new HashMap();
                                    while (iter.hasNext()) {
                                        String key = iter.next();
                                        responseMap.put(key, json.getString(key));
                                    }
                                    // Success reloads the list from the server rather than
                                    // removing the item locally, so the first camera is selected
                                    // again.
                                    if (responseMap.get("status").equals("OK")) {
                                        Toast.makeText(CamerasActivity.this, getResources().getString(R.string.deleted), Toast.LENGTH_SHORT).show();
                                        loadCameras();
                                    } else {
                                        // A non-OK status shows the server's error text and leaves
                                        // the list unchanged.
                                        Toast.makeText(CamerasActivity.this, (String) responseMap.get("error"), Toast.LENGTH_SHORT).show();
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Toast.makeText(CamerasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                progressDialog.dismiss();
                                Toast.makeText(CamerasActivity.this, getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                            }
                        }
                ) {
                    @Override
                    protected Map<String, String> getParams() {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("user_id", usuario.getId());
                        params.put("token", usuario.getToken());
                        // The server identifies the camera only by the id from cameras/list.
                        params.put("id", c.getId());
                        return params;
                    }
                };

        // Same single-attempt policy as the other two requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        requestQueue.add(stringRequest);

    }

}
