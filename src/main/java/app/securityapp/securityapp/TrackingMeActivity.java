/*
 * Lists the users who track the signed-in user and lets that user turn their own location sharing
 * on or off. onCreate sets the switch from the stored session flag and calls loadTrackingMe. Its
 * Volley response fills the list, keeps the tracking_id the server returned and enables the switch
 * once that id is non-empty. onTrackingSwitch then saves the id and the flag in SessionManager and
 * starts or stops SyncService. The stored flag, not the switch's visual state, decides whether a
 * change is real.
 */
package app.securityapp.securityapp;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.mapbox.android.core.permissions.PermissionsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The people who track me, from "tracking/me", and my own tracking state: the switch turns the
 * background location sync (SyncService) on or off under the tracking id the server gives.
 */
public class TrackingMeActivity extends AppCompatActivity {
    private String host;
    SessionManager session;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    private ListView list_tracking_me;
    private TextView empty_txt;
    private SwitchCompat tracking_switch;
    /**
     * Empty until the server answers; the switch can be turned on only while it holds a non-empty
     * value.
     */
    private String tracking_id = "";
    /**
     * Static so one queue is shared by every instance. It is built from the application context,
     * so it holds no activity.
     */
    private static RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_me);

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        host = getString(R.string.service_url);

        list_tracking_me = (ListView) findViewById(R.id.list_tracking_me);
        empty_txt = (TextView) findViewById(R.id.empty_txt);
        tracking_switch = (SwitchCompat) findViewById(R.id.tracking_switch);
        // Set before the listener is attached, so restoring the stored state does not run
        // onTrackingSwitch.
        tracking_switch.setChecked(session.isTrackingEnabled());
        // Usable once the tracking id has arrived, or at once to turn tracking off.
        tracking_switch.setEnabled(session.isTrackingEnabled());
        tracking_switch.setOnCheckedChangeListener(this::onTrackingSwitch);

        loadTrackingMe();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    private void onTrackingSwitch(CompoundButton button, boolean checked) {
        // The programmatic setChecked(false) calls below re-enter this listener. Because the
        // stored flag is still false at that point, they return here without doing anything.
        if (checked == session.isTrackingEnabled()) {
            return;
        }
        Intent intent = new Intent(getApplicationContext(), SyncService.class);
        if (checked) {
            // No tracking id yet, so the switch flips back off.
            if (tracking_id == null || tracking_id.isEmpty()) {
                button.setChecked(false);
                return;
            }
            if (!PermissionsManager.areLocationPermissionsGranted(this)) {
                // Request code 1. The switch is turned back off, so after granting the permission
                // the user must flip it again to start tracking.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.tracking_me_location_required), Toast.LENGTH_SHORT).show();
                button.setChecked(false);
                return;
            }
            // The id and the enabled flag are saved before the service starts.
            session.setTrackingId(tracking_id);
            session.setTrackingEnabled(true);
            // From Android O on, a service started this way must be a foreground service, so
            // startForegroundService is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            // Turning off needs neither the tracking id nor the location permission.
            session.setTrackingEnabled(false);
            stopService(intent);
        }
    }

    /**
     * Posts user_id and token to "tracking/me": the users who track me and my tracking id.
     */
    public void loadTrackingMe() {
        // Each path of both callbacks dismisses this dialog.
        showProgress(getResources().getString(R.string.loading));
        // Created lazily on first use and then reused by later loads.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        RequestQueue queue = requestQueue;
        StringRequest postRequest = new StringRequest(Request.Method.POST, host + "tracking/me",
                response -> {
                    try {
                        // Top-level values are flattened to strings, so "trackers" arrives as JSON
                        // text and is parsed again below.
                        JSONObject json = new JSONObject(response);
                        Map<String, String> datos = new HashMap<String, String>();
                        for (Iterator<String> iter = json.keys(); iter.hasNext(); ) {
                            String key = iter.next();
                            datos.put(key, json.getString(key));
                        }
                        if (datos.get("status").equals("OK")) {
                            ArrayList<User> lista = new ArrayList<>();
                            JSONArray trackers = new JSONArray(datos.get("trackers"));
                            for (int i = 0; i < trackers.length(); i++) {
                                JSONObject row = trackers.getJSONObject(i);
                                Map<String, String> item = new HashMap<String, String>();
                                for (Iterator<String> iter = row.keys(); iter.hasNext(); ) {
                                    String key = iter.next();
                                    item.put(key, row.getString(key));
                                }
                                User tracker = new User();
                                tracker.setId(item.get("user_id"));
                                tracker.setFirstName(item.get("nombres"));
                                tracker.setLastName(item.get("apellidos"));
                                lista.add(tracker);
                            }
                            // A missing "tracking_id" leaves null here, which disables the switch.
                            tracking_id = datos.get("tracking_id");
                            tracking_switch.setEnabled(tracking_id != null && !tracking_id.isEmpty());
                            fillList(lista);
                        } else {
                            Toast.makeText(getApplicationContext(), datos.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                    // Reached after the OK branch, the error branch and a JSON failure alike.
                    progressDialog.dismiss();
                },
                error -> {
                    progressDialog.dismiss();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                return params;
            }
        };
        // No retries and zero backoff, so the request is sent once.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));
        queue.add(postRequest);
    }

    public void fillList(ArrayList<User> lista) {
        // The empty-state text shows only when no tracker came back.
        empty_txt.setVisibility(lista.size() > 0 ? View.GONE : View.VISIBLE);
        // A new adapter is set on each load, replacing the previous list.
        list_tracking_me.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    private class CustomListAdapter extends BaseAdapter {
        private LayoutInflater layoutInflater;
        private ArrayList<User> listData;

        private CustomListAdapter(Context aContext, ArrayList<User> listData) {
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Inflated only when there is no recycled row; recycled rows reuse the ViewHolder
                // stored in their tag.
                convertView = layoutInflater.inflate(R.layout.list_tracking_me, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Shows first and last name joined by a single space.
            holder.name.setText(listData.get(position).getFirstName() + " " + listData.get(position).getLastName());
            return convertView;
        }

        class ViewHolder {
            TextView name;
        }
    }
}
