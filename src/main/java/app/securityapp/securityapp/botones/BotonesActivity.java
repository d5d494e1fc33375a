/*
 * Shows a searchable list of help buttons ("botones") for one subscription, fetched from a JSON
 * web service, and lets the user rename, inspect, locate or archive each one. onCreate reads the
 * stored session credentials and the subscription id from the launching intent, takes the user's
 * role for the "botones" module, then starts ListBotonesTask. Its results are copied into a full
 * backup list and a display list that CustomListAdapter shows and filter narrows as the search
 * text changes. Renaming uses a Volley POST and archiving uses DeleteBotonTask; on success both
 * reload everything through loadBotones. The application object points at this instance until
 * onDestroy clears it.
 */
package app.securityapp.securityapp.botones;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.dialogs.BotonesLogsFragment;
import app.securityapp.securityapp.model.Boton;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BotonesActivity extends AppCompatActivity {
    /**
     * Read only in onCreate, to load the stored user id and token that every request sends.
     */
    SessionManager session;
    /**
     * Taken from the launching intent and sent with both the list and the archive requests; it is
     * not sent when renaming.
     */
    private String suscription_id;
    private ListView list_network;
    private EditText search;
    private View mProgressView;
    private Handler handler = new Handler();
    /**
     * Stays null until the first successful load, so the refresh runnable has to check it before
     * notifying.
     */
    private CustomListAdapter adapterNormal;
    //control de listas
    private ListBotonesTask listBotonesTask = null;
    private DeleteBotonTask deleteBotonTask = null;
    /**
     * lstCp is the list the adapter displays and is edited in place by filter; lstBkp holds every
     * item from the last load so that filtering can always start again from the full set.
     */
    private ArrayList<Boton> lstCp;
    private ArrayList<Boton> lstBkp;
    /**
     * The Application instance, cast to CSEDnet; it supplies the current subscription's
     * permissions and keeps a reference to this activity.
     */
    private CSEDnet csednet;
    //variables del usuario
    private User usuario = new User();
    private String host;
    /**
     * Stays empty unless a "botones" permission is found, and in that case rows get no archive
     * long-press.
     */
    private String rol = "";

    @Override
    protected void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_botones);
        csednet = (CSEDnet) getApplication();
        // Registers this instance on the application object so other code can reach it; onDestroy
        // removes it.
        csednet.botonesActivity = this;
        suscription_id = getIntent().getStringExtra("suscription_id");
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        setTitle("Botones de Ayuda");
        //init objects
        search = (EditText) findViewById(R.id.search);
        // filter runs on every text change, so each keystroke rebuilds the displayed list from the
        // backup.
        search.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1,int i2) {
                BotonesActivity.this.filter(String.valueOf(charSequence));
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        mProgressView = findViewById(R.id.loading_progress);
        list_network = (ListView) findViewById(R.id.list_network);
        // If several permissions belong to the "botones" module, the last one in the list sets the
        // role.
        for(Permission permission : csednet.currentSuscription.getPermissions()) {
            if(permission.getModule().equals("botones")) {
                rol = permission.getRol();
            }
        }

        //fetch data from api
        host = getString(R.string.service_url);
        // host is assigned just above and before this call, because both background tasks and
        // saveNetworkName build their URLs by appending a path to it.
        loadBotones();
    }

    @Override
    protected void onDestroy() {
        // Clears the reference only while it still points here, so destroying an older instance
        // cannot unregister a newer one that has already taken its place.
        if (csednet.botonesActivity == this) {
            csednet.botonesActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's home/up arrow closes this screen instead of navigating up a stack.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Each reload creates fresh list objects, so the current adapter keeps the previous list until
     * fillList builds a new adapter around the new lstCp.
     */
    public void loadBotones() {
        showProgress(true);
        lstCp = new ArrayList<>();
        lstBkp = new ArrayList<>();
        listBotonesTask = new ListBotonesTask();
        listBotonesTask.execute((Void) null);
    }

    /**
     * Swaps the list and the loading spinner: with show true the list is hidden and the spinner is
     * shown. On API 13 and above each view is faded by alpha, and the end listeners apply the
     * final visibility again once the fade finishes. Any exception is swallowed, so a call made
     * while the views are unusable does nothing.
     */
    public void showProgress(final boolean show) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
                list_network.setVisibility(show ? View.GONE : View.VISIBLE);
                list_network.animate().setDuration(shortAnimTime).alpha(
                        show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        list_network.setVisibility(show ? View.GONE : View.VISIBLE);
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
                list_network.setVisibility(show ? View.GONE : View.VISIBLE);
            }
        } catch(Exception ex) {
        }
    }
    /**
     * Opens a dialog whose text field starts with the button's current name; the positive action
     * sends the edited text and the button's id to saveNetworkName.
     */
    private void showChangeNameDialog(final Boton boton) {
        MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.edit_name))
                .customView(R.layout.dialog_edit_name, false)
                .positiveText(getResources().getString(R.string.save))
                .negativeText(getResources().getString(R.string.cancel))
                .build();
        final TextView text = (TextView)dialog.findViewById(R.id.name);
        text.setText(boton.getName());
        dialog.getBuilder().onPositive((materialDialog, dialogAction) -> saveNetworkName(text.getText().toString(), boton.getId()));
        dialog.show();
    }

    /**
     * Posts the new name with a one-off Volley queue that is stopped in both the success and the
     * error callback. Each top-level value of the JSON reply is read as a string. When status is
     * "OK" a toast is shown and the whole list is reloaded; otherwise the server's "error" text is
     * shown. A reply that is not JSON shows the generic connection-error message.
     */
    private void saveNetworkName(final String name, final String boton_id) {
        String url = host + "botones/name/update";
        RequestQueue rq = Volley.newRequestQueue(getApplicationContext());
        StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                response -> {
                    rq.stop();
                    try {
                        JSONObject json = new JSONObject(response);
                        Iterator x = json.keys();
                        final Map<String, String> key_value = new HashMap<>();
                        while (x.hasNext()){
                            String key = (String) x.next();
                            key_value.put(key, json.getString(key));
                        }
                        if(key_value.get("status").equals("OK")) {
                            Toast.makeText(getApplicationContext(), "Nombre actualizado!", Toast.LENGTH_SHORT).show();
                            loadBotones();
                        } else {
                            Toast.makeText(getApplicationContext(), key_value.get("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                    catch (JSONException ex) {
                        ex.printStackTrace();
                        Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    rq.stop();
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("boton_id", boton_id);
                params.put("name", name);
                return params;
            }
        };
        // Timeout 0, no retries and backoff multiplier 0, so the request is tried once only.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                0, 0, 0.0f));
        rq.add(stringRequest);
    }

    /**
     * Fetches the subscription's buttons off the UI thread into its own list and hands that list
     * to fillList on the UI thread. Failures leave an error message in error for onPostExecute to
     * show.
     */
    public class ListBotonesTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private ArrayList<Boton> lista;
        ListBotonesTask() {
            lista = new ArrayList<>();
            error = "";
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is built for each run and closed in the finally block, whatever the
            // outcome.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host + "botones/list";
                HttpPost post = new HttpPost(url);
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                // The credentials and subscription id go as a JSON body, with matching Accept and
                // Content-type headers.
                StringEntity se = new StringEntity(json.toString());
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // Only HTTP 200 is parsed. Any other status sets a generic message and falls
                // through to the final return false.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String server_response = EntityUtils.toString(response.getEntity());
                    JSONObject jsonobj1;
                    // Every top-level value is stored as a string, so the "botones" array is kept
                    // as JSON text and parsed again into a JSONArray below.
                    jsonobj1 = new JSONObject(server_response);
                    Iterator x = jsonobj1.keys();
                    final Map<String, String> key_value = new HashMap<>();
                    while (x.hasNext()){
                        String key = (String) x.next();
                        key_value.put(key, jsonobj1.getString(key));
                    }
                    if(key_value.get("status").equals("OK")){
                        JSONArray jsonobj2 = new JSONArray(key_value.get("botones"));
                        for(int i = 0; i < jsonobj2.length(); i++) {
                            JSONObject jsonobj3 = jsonobj2.getJSONObject(i);
                            Iterator y = jsonobj3.keys();
                            // Each button object is flattened the same way into string values
                            // before its fields are converted.
                            final Map<String, String> value_ = new HashMap<>();
                            while (y.hasNext()){
                                String key = (String) y.next();
                                value_.put(key, jsonobj3.getString(key));
                            }
                            Boton boton = new Boton();
                            boton.setId(value_.get("_id"));
                            boton.setName(value_.get("name"));
                            boton.setPhone(value_.get("phone"));
                            boton.setImei(value_.get("imei"));
                            boton.setUpdated(value_.get("updated"));
                            // "location" is read as [lng, lat]: index 1 becomes lat and index 0
                            // becomes lng. If the two values are equal, both coordinates stay 0.
                            // For example [-58.4, -34.6] gives lat -34.6 and lng -58.4, while [5,
                            // 5] gives 0, 0.
                            JSONArray jsonlocation = new JSONArray(value_.get("location"));
                            double lat = 0;
                            double lng = 0;
                            if(jsonlocation.getDouble(1) != jsonlocation.getDouble(0)) {
                                lat = jsonlocation.getDouble(1);
                                lng = jsonlocation.getDouble(0);
                            }
                            boton.setLat(lat);
                            boton.setLng(lng);
                            // minutes and battery must be integer strings. Integer.parseInt throws
                            // NumberFormatException otherwise, and that type is not one of the
                            // exceptions caught below. is_active is true only for the text "true"
                            // in any letter case.
                            boton.setMinutes(Integer.parseInt(value_.get("minutes")));
                            boton.setActive(Boolean.parseBoolean(value_.get("is_active")));
                            boton.setBattery(Integer.parseInt(value_.get("battery")));
                            boton.setCreated(value_.get("created"));
                            lista.add(boton);
                        }
                        // Returns true only after every element of the array has been converted
                        // and added.
                        return true;
                    } else {
                        error = key_value.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch(ClientProtocolException cpe) {
                cpe.printStackTrace();
                error = cpe.getMessage();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = ioe.getMessage();
            } catch (JSONException je) {
                je.printStackTrace();
                error = je.getMessage();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException ignored) {
                }
            }
            // Reached after a non-200 status or after any caught exception; error then holds the
            // generic message or the exception's message.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the task reference and hides the spinner. On success the items are handed to
            // fillList; otherwise error is shown as a toast.
            listBotonesTask = null;
            showProgress(false);
            if (success) {
                BotonesActivity.this.fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            listBotonesTask = null;
            showProgress(false);
        }
    }
    /**
     * Adds each item to both lists. loadBotones has just replaced them with empty ones, so both
     * end up holding exactly this load and share the same Boton objects. The new adapter wraps
     * lstCp itself, which is why filter's in-place edits appear on screen.
     */
    public void fillList(ArrayList<Boton> lista) {
        for(Boton e : lista) {
            this.lstCp.add(e);
            this.lstBkp.add(e);
        }
        adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        list_network.setAdapter(adapterNormal);
    }
    /**
     * Rebuilds lstCp from lstBkp. The query is lowercased and matched against the lowercased name,
     * but phone and imei are matched as they are. For example, typing "AB" searches for "ab": the
     * name "Abc" matches, but an imei "AB12" does not match through its imei.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        this.lstCp.clear();
        if(charText.length() == 0) {
            this.lstCp.addAll(lstBkp);
            // The adapter is refreshed inline, right after the list changes.
            runnable.run();
        } else {
            for(int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(charText)
                        || lstBkp.get(i).getPhone().contains(charText)
                        || lstBkp.get(i).getImei().contains(charText)) {
                    lstCp.add(lstBkp.get(i));
                }
            }
            runnable.run();
        }
    }
    /**
     * Tells the adapter that lstCp changed. The null check covers typing before the first load has
     * built an adapter.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    /**
     * Archives one button using the same JSON POST pattern as the list task, adding that button's
     * id. On success it shows a toast and reloads the whole list; otherwise the server or
     * exception message is shown.
     */
    public class DeleteBotonTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private Boton boton;
        DeleteBotonTask(Boton e) {
            this.boton = e;
            this.error = "";
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();
                String url = host + "botones/archive";
                HttpPost post = new HttpPost(url);
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("boton_id", this.boton.getId());
                StringEntity se = new StringEntity(json.toString());
                post.setEntity(se);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);
                // As in the list task, only HTTP 200 is parsed, and success requires status "OK"
                // in the reply.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String server_response = EntityUtils.toString(response.getEntity());
                    JSONObject jsonobj1;
                    jsonobj1 = new JSONObject(server_response);
                    Iterator x = jsonobj1.keys();
                    final Map<String, String> key_value = new HashMap<>();
                    while (x.hasNext()){
                        String key = (String) x.next();
                        key_value.put(key, jsonobj1.getString(key));
                    }
                    if(key_value.get("status").equals("OK")){
                        return true;
                    } else {
                        error = key_value.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch(ClientProtocolException cpe) {
                cpe.printStackTrace();
                error = cpe.getMessage();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                error = ioe.getMessage();
            } catch (JSONException je) {
                je.printStackTrace();
                error = je.getMessage();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }
        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the task reference and hides the spinner before reporting the result.
            deleteBotonTask = null;
            showProgress(false);
            if (success) {
                Toast.makeText(getApplicationContext(), "Botón archivado!", Toast.LENGTH_SHORT).show();
                loadBotones();
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }
        @Override
        protected void onCancelled() {
            deleteBotonTask = null;
            showProgress(false);
        }
    }

    /**
     * Binds each Boton of the given list to a row. The list is the same object as lstCp, so
     * notifyDataSetChanged reflects filtering without building a new adapter.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Boton> listData;
        private LayoutInflater layoutInflater;
        public CustomListAdapter(Context context, ArrayList<Boton> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(context);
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
            // The row position is used as the id, so ids change whenever filtering changes the
            // order.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A new row is inflated only when there is no view to recycle. Its child views are
            // cached in a ViewHolder stored as the row's tag, and recycled rows reuse that holder.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_botones, null);
                holder = new ViewHolder();
                holder.circle = (ImageView) convertView.findViewById(R.id.circle);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.phone = (TextView) convertView.findViewById(R.id.phone);
                holder.imei = (TextView) convertView.findViewById(R.id.imei);
                holder.updated = (TextView) convertView.findViewById(R.id.last_update);
                holder.battery = (TextView) convertView.findViewById(R.id.battery);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The bound item is stored on the holder on every bind, so listeners that read the
            // holder from a view tag always act on the row's current item, including after
            // recycling.
            holder.boton = listData.get(position);
            holder.circle.setImageDrawable(getResources().getDrawable(R.drawable.ic_fiber_manual_record_black_36dp));
            // Status colour: green when active with battery above 10, orange when active with
            // battery at or below 10 (a battery of exactly 10 is orange), and red when inactive.
            if(listData.get(position).is_active()) {
                if(listData.get(position).getBattery() > 10) {
                    holder.circle.setColorFilter(Color.parseColor("#33DD33"));
                } else {
                    holder.circle.setColorFilter(Color.parseColor("#ff6600"));
                }
            } else {
                holder.circle.setColorFilter(Color.parseColor("#FF3300"));
            }
            holder.name.setText(listData.get(position).getName());
            holder.phone.setText(listData.get(position).getPhone());
            // The holder is stored on the name view so that its long-press can open the rename
            // dialog for this row's item.
            holder.name.setTag(holder);
            holder.name.setOnLongClickListener((new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    showChangeNameDialog(holder.boton);
                    return true;
                }
            }));
            holder.imei.setText(listData.get(position).getImei());
            holder.updated.setText(listData.get(position).getUpdated());
            holder.battery.setText(listData.get(position).getBattery() + "%");
            holder.circle.setTag(holder);
            // Tapping the status circle opens the logs dialog for this button, passing its id,
            // name, phone and imei as fragment arguments.
            holder.circle.setOnClickListener((new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    FragmentManager fm = getSupportFragmentManager();
                    BotonesLogsFragment botonesLogsFragment = new BotonesLogsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("boton_id", holder.boton.getId());
                    bundle.putString("name", holder.boton.getName());
                    bundle.putString("phone", holder.boton.getPhone());
                    bundle.putString("imei", holder.boton.getImei());
                    botonesLogsFragment.setArguments(bundle);
                    botonesLogsFragment.show(fm, "BOTONES LOGS");
                }
            }));
            // Tapping elsewhere on the row opens BotonLocationActivity with the button's identity,
            // its parsed coordinates and its minutes value. The holder comes from the row's own
            // tag.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    Intent i = new Intent(getApplicationContext(), BotonLocationActivity.class);
                    i.putExtra("boton_id", holder.boton.getId());
                    i.putExtra("name", holder.boton.getName());
                    i.putExtra("phone", holder.boton.getPhone());
                    i.putExtra("imei", holder.boton.getImei());
                    i.putExtra("lat", holder.boton.getLat());
                    i.putExtra("lng", holder.boton.getLng());
                    i.putExtra("minutes", holder.boton.getMinutes());
                    startActivity(i);
                }
            });
            // Only the "superadmin" and "admin" roles get the archive long-press. rol does not
            // change after onCreate, so every row, recycled or new, is treated the same way.
            if (rol.equals("superadmin") || rol.equals("admin")) {
                convertView.setLongClickable(true);
                convertView.setOnLongClickListener((new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final ViewHolder holder = (ViewHolder) v.getTag();
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(BotonesActivity.this);
                        // Archiving needs confirmation, and setCancelable(false) means back or an
                        // outside tap cannot dismiss the dialog; only "Si" or "No" closes it.
                        alertDialogBuilder.setMessage("¿Confirma que desea archivar este botón?")
                                .setCancelable(false)
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Starts the archive request for the item bound when the
                                        // row was long-pressed, and stores the task in the
                                        // activity field.
                                        deleteBotonTask = new DeleteBotonTask(holder.boton);
                                        deleteBotonTask.execute((Void) null);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = alertDialogBuilder.create();
                        alert.show();
                        return true;
                    }
                }));
            }
            return convertView;
        }
        /**
         * Caches a row's child views and the Boton currently shown in that row.
         */
        class ViewHolder {
            ImageView circle;
            TextView name;
            TextView phone;
            TextView imei;
            TextView updated;
            TextView battery;
            Boton boton;
        }
    }
}
