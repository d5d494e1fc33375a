/*
 * Shows the signed-in user's subscriptions for one service and fetches them from the server in the
 * background. onCreate reads the service id, code and name from the launching intent and the
 * user's id and token from the session, then calls loadSuscriptions, which shows the loader and
 * starts SuscriptionListTask. The task posts a JSON request, turns each returned subscription into
 * a Suscription with its service, permissions, reminder and optional location, and then, on the UI
 * thread, either fills the RecyclerView or shows a banner chosen by service code when nothing came
 * back. Tapping a row opens ModulesActivity for usable subscriptions, and a long press opens an
 * edit dialog.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.securityapp.securityapp.dialogs.EditSuscriptionFragment;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.Reminder;
import app.securityapp.securityapp.model.Service;
import app.securityapp.securityapp.model.Suscription;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuscriptionsActivity extends AppCompatActivity {
    SessionManager session;
    /**
     * Filled from the session in onCreate; its id and token go into every list request.
     */
    private User usuario = new User();
    private String host;
    private ProgressDialog progressDialog;
    /**
     * Set by loadSuscriptions and set back to null in onPostExecute and onCancelled.
     */
    private SuscriptionListTask suscriptionListTask = null;
    private RecyclerView.LayoutManager linearLayoutManager;
    private RecyclerView recycler;
    private RecyclerView.Adapter adapter;
    private View mProgressView;
    /**
     * Sent to the server as service_id; _service_code on the next line only chooses the empty-list
     * banner in fillList.
     */
    private String _service_id;
    private String _service_code;
    private CSEDnet csednet;

    private ImageView banner;
    /**
     * Subset of the parsed subscriptions with service code CS or LS and lat different from lng. It
     * is rebuilt on the background thread on each successful response, and each entry's index is
     * its position in this list.
     */
    private List<Suscription> casas;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_suscriptions);
        csednet = (CSEDnet) getApplication();
        // Puts this activity on the application object so other code can reach it while it is
        // alive; onDestroy takes it off again.
        csednet.suscriptionsActivity = this;

        setTitle(getIntent().getStringExtra("service_name"));
        _service_id = getIntent().getStringExtra("service_id");
        _service_code = getIntent().getStringExtra("service_code");

        session = new SessionManager(getApplicationContext());
        // Runs before the user details are read, so a logged-out session is handled before any id
        // or token is used.
        session.checkLogin();
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // is_gob is stored as text; parseBoolean yields true only for "true" in any letter case,
        // and false for null or anything else.
        usuario.setIsGob(Boolean.parseBoolean(user.get("is_gob")));
        usuario.setDeviceId(user.get("device_id"));

        banner = findViewById(R.id.banner);
        banner.setVisibility(View.GONE);

        mProgressView = findViewById(R.id.loader);
        recycler = findViewById(R.id.reciclador);
        recycler.setHasFixedSize(true);
        linearLayoutManager = new LinearLayoutManager(getParent());
        recycler.setLayoutManager(linearLayoutManager);
        host = getString(R.string.service_url);
        // First load happens on creation; the refresh menu item calls the same method again later.
        loadSuscriptions();
        // Sets the launcher badge count to 0 each time this screen is created.
        ShortcutBadger.applyCount(getApplicationContext(), 0);
    }

    @Override
    protected void onDestroy() {
        // Clears the field only if it still points at this instance, so a newer instance that
        // registered itself after this one stays registered.
        if (csednet.suscriptionsActivity == this) {
            csednet.suscriptionsActivity = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Home is consumed here; refresh reloads and then still falls through to the superclass
        // call.
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        if (id == R.id.action_refresh) {
            loadSuscriptions();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the loader and starts a fresh task; the result reaches the screen in onPostExecute, on
     * the UI thread.
     */
    public void loadSuscriptions() {
        showProgress(true);
        suscriptionListTask = new SuscriptionListTask();
        suscriptionListTask.execute((Void) null);
    }

    /**
     * Swaps the list and the loader. On API 13 and later both views are set to their final
     * visibility at once, faded to alpha 0 or 1 over the platform's short animation time, and set
     * again when the fade ends, so the end state holds after the animation.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            recycler.setVisibility(show ? View.GONE : View.VISIBLE);
            recycler.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    recycler.setVisibility(show ? View.GONE : View.VISIBLE);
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
            recycler.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The dialog cannot be closed by back or by touching outside it, so it stays up until code
     * dismisses it through progressDialog.
     */
    public void showProgress(String message) {
        progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        progressDialog.setIndeterminate(true);
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }


    /**
     * A non-empty list gets a new adapter and hides the banner; an empty list hides the list and
     * shows a banner for the service.
     */
    public void fillList(ArrayList<Suscription> lista) {
        if (lista.size() > 0) {
            adapter = new SuscriptionListAdapter(lista);
            recycler.setAdapter(adapter);
            banner.setVisibility(View.GONE);
        } else {
            int banner_id;
            // The chained ternaries start from banner_casa and each later line overrides it only
            // on a match. For example "NET" ends on banner_network, while "CS" and an unknown code
            // such as "ZZ" both keep banner_casa.
            banner_id = (_service_code.equals("CS")) ? R.mipmap.banner_casa : R.mipmap.banner_casa;
            banner_id = (_service_code.equals("VS")) ? R.mipmap.banner_vehiculo : banner_id;
            banner_id = (_service_code.equals("SS")) ? R.mipmap.banner_personas : banner_id;
            banner_id = (_service_code.equals("NET")) ? R.mipmap.banner_network : banner_id;
            banner_id = (_service_code.equals("XS")) ? R.mipmap.banner_comunidad : banner_id;

            Picasso.get().load(banner_id).into(banner);
            // onPostExecute calls showProgress(false) just before this, which leaves a listener
            // that sets the list VISIBLE when its fade ends; removing the listener keeps that late
            // callback from showing the list over the banner.
            recycler.animate().setListener(null);
            recycler.setVisibility(View.GONE);
            banner.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Binds the given list to card_suscriptions rows; the row count is the list size.
     */
    public class SuscriptionListAdapter extends RecyclerView.Adapter {

        private ArrayList<Suscription> listData;


        public SuscriptionListAdapter(ArrayList<Suscription> listData) {
            this.listData = listData;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.card_suscriptions, parent, false);
            return new SuscriptionViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only SuscriptionViewHolder rows are bound; any other holder type is left as it is.
            if (holder instanceof SuscriptionViewHolder) {
                SuscriptionViewHolder suscriptionHolder = (SuscriptionViewHolder) holder;
                // Keeps the bound subscription on the holder so its click and long-click handlers
                // act on the row currently shown.
                suscriptionHolder.suscription = listData.get(position);

                suscriptionHolder.name.setText(listData.get(position).getServicio().getName());
                suscriptionHolder.codigo.setText(listData.get(position).getCode());
                suscriptionHolder.descripcion.setText(listData.get(position).getDescription());
                suscriptionHolder.direccion.setText(String.valueOf(listData.get(position).getAddress()));
                suscriptionHolder.estado.setText(listData.get(position).getStatus());


                // Any status other than SOLICITADO, SUSPENDIDO or DESACTIVADO is shown in green
                // rgb(19, 144, 0). Those three get back the colors saved when the holder was
                // built, which is needed because holders are reused and a row could otherwise keep
                // green from an earlier item.
                if (!(listData.get(position).getStatus().equals("SOLICITADO") ||
                        listData.get(position).getStatus().equals("SUSPENDIDO") ||
                        listData.get(position).getStatus().equals("DESACTIVADO"))) {
                    suscriptionHolder.estado.setTextColor(Color.rgb(19, 144, 0));
                } else {
                    suscriptionHolder.estado.setTextColor(suscriptionHolder.estadoColors);
                }
            }
        }

        @Override
        public int getItemCount() {
            return listData.size();
        }
    }

    public class SuscriptionViewHolder extends RecyclerView.ViewHolder {

        public TextView name;
        public TextView descripcion;
        public TextView codigo;
        public TextView estado;
        public TextView direccion;
        public Suscription suscription;
        /**
         * Captured once from the layout's default status colors, before any binding changes them.
         */
        private final ColorStateList estadoColors;

        public SuscriptionViewHolder(View view) {
            super(view);
            name = view.findViewById(R.id.suscription_name);
            codigo = view.findViewById(R.id.codigo);
            descripcion = view.findViewById(R.id.descripcion);
            direccion = view.findViewById(R.id.direccion);
            estado = view.findViewById(R.id.estado);
            estadoColors = estado.getTextColors();

            // The checks run in order: SOLICITADO and SUSPENDIDO each show their own message, then
            // a locked subscription is refused. Any other status, DESACTIVADO included, reaches
            // the lock check and opens the modules screen if not locked.
            view.setOnClickListener(v -> {
                if (suscription.getStatus().equals("SOLICITADO")) {
                    Toast.makeText(getApplicationContext(), "Su solicitud aún no ha sido procesada", Toast.LENGTH_SHORT).show();
                } else if (suscription.getStatus().equals("SUSPENDIDO")) {
                    Toast.makeText(getApplicationContext(), "Su suscripción se encuentra suspendida", Toast.LENGTH_SHORT).show();
                } else if (suscription.isLock()) {
                    Toast.makeText(getApplicationContext(), "ACCESO DENEGADO", Toast.LENGTH_SHORT).show();
                } else {
                    ((CSEDnet) getApplication()).currentSuscription = suscription;
                    Intent intent = new Intent(getApplicationContext(), ModulesActivity.class);
                    intent.putExtra("suscription_id", suscription.getId());
                    startActivity(intent);
                }
            });
            // Passes the id, the description as "place" and the address to the edit dialog.
            // Returning true consumes the long press, so the click handler does not also run.
            view.setOnLongClickListener(v -> {
                FragmentManager fm = getSupportFragmentManager();
                EditSuscriptionFragment editNameDialog = new EditSuscriptionFragment();
                Bundle params = new Bundle();
                params.putString("suscription_id", suscription.getId());
                params.putString("place", suscription.getDescription());
                params.putString("address", suscription.getAddress());
                editNameDialog.setArguments(params);
                editNameDialog.show(fm, "edit_suscription");
                return true;
            });
        }
    }

    /**
     * Downloads and parses the list off the main thread; onPostExecute or onCancelled then
     * restores the screen on the UI thread.
     */
    public class SuscriptionListTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled in doInBackground and read in onPostExecute; each task has its own list.
         */
        private ArrayList<Suscription> lista = new ArrayList<>();
        /**
         * Text of the failure toast, set on every path that returns false.
         */
        private String error = "";

        SuscriptionListTask() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                JSONObject data_json = new JSONObject();
                HttpClient client = HttpClientBuilder.create().build();
                // The endpoint is the service_url string resource with suscriptions/list appended.
                String url = host + "suscriptions/list";
                Log.e("URL", url);
                HttpPost post = new HttpPost(url);

                data_json.put("user_id", usuario.getId());
                data_json.put("token", usuario.getToken());
                data_json.put("service_id", _service_id);

                // The session token is left out of the log
                Log.e("PARAMS", "user_id=" + usuario.getId() + ", service_id=" + _service_id);
                // The request body is the JSON object as text, with both Accept and Content-type
                // headers set to JSON.
                StringEntity entity = new StringEntity(data_json.toString());
                post.setEntity(entity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");

                HttpResponse response;
                response = client.execute(post);

                // Only status 200 is parsed; any other code returns false with a fixed
                // connection-error message.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String responseBody = EntityUtils.toString(response.getEntity());
                    Log.e("RESPONSE", responseBody);
                    JSONObject jsonRequest = new JSONObject(responseBody);
                    // Flattens the top-level object into strings with getString, so nested arrays
                    // and objects become JSON text and are parsed again below from those strings.
                    Iterator<String> iter = jsonRequest.keys();
                    Map<String, String> jsonResponse = new HashMap<String, String>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        String value = jsonRequest.getString(key);
                        jsonResponse.put(key, value);
                    }

                    if (jsonResponse.get("status").equals("OK")) {
                        // casas is replaced here, so a successful reload never keeps entries from
                        // an earlier response.
                        casas = new ArrayList<>();
                        // The suscriptions value is JSON text after flattening and is parsed again
                        // as an array, one Suscription per element.
                        JSONArray jsonArray = new JSONArray(jsonResponse.get("suscriptions"));

                        for (int i = 0; i < jsonArray.length(); ++i) {
                            JSONObject resp = jsonArray.getJSONObject(i);
                            iter = resp.keys();
                            Map<String, String> json = new HashMap<String, String>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = resp.getString(key);
                                json.put(key, value);
                            }

                            Suscription suscription = new Suscription();
                            suscription.setId(json.get("_id"));
                            suscription.setClientId(json.get("client_id"));
                            suscription.setCode(json.get("code"));

                            Service servicio = new Service();
                            // The nested servicio object is flattened the same way; its value
                            // field must be numeric text for parseDouble.
                            JSONObject json_service = new JSONObject(json.get("servicio"));
                            Iterator<String> mi_iter = json_service.keys();
                            Map<String, String> json_serv = new HashMap<String, String>();
                            while (mi_iter.hasNext()) {
                                String key = mi_iter.next();
                                String value = json_service.getString(key);
                                json_serv.put(key, value);
                            }
                            servicio.setId(json_serv.get("_id"));
                            servicio.setCode(json_serv.get("code"));
                            servicio.setName(json_serv.get("name"));
                            servicio.setValue(Double.parseDouble(json_serv.get("value")));
                            suscription.setServicio(servicio);

                            suscription.setIs_pub(Boolean.parseBoolean(json.get("is_pub")));
                            suscription.setCountry(json.get("country"));
                            suscription.setCity(json.get("city"));
                            suscription.setEmpresa(json.get("empresa"));
                            suscription.setAddress(json.get("address"));
                            suscription.setPlan(json.get("plan"));
                            suscription.setDateCreation(json.get("date_creation"));
                            suscription.setDateActivation(json.get("date_activation"));
                            suscription.setDateExpiration(json.get("date_expiration"));
                            suscription.setDescription(json.get("description"));
                            suscription.setEmail(json.get("email"));
                            suscription.setStatus(json.get("status"));
                            // count must be integer text, because parseInt turns it into an int.
                            suscription.setCount(Integer.parseInt(json.get("count")));

                            // Each permission keeps its module and allow flag; its rol is set only
                            // when the server sends one.
                            JSONArray permissionsArray = new JSONArray(json.get("permissions"));
                            ArrayList<Permission> lista_permisos = new ArrayList<>();

                            for (int j = 0; j < permissionsArray.length(); ++j) {
                                JSONObject permiso = permissionsArray.getJSONObject(j);
                                mi_iter = permiso.keys();
                                Map<String, String> permissions = new HashMap<String, String>();
                                while (mi_iter.hasNext()) {
                                    String key = mi_iter.next();
                                    String value = permiso.getString(key);
                                    permissions.put(key, value);
                                }

                                Permission nuevoPermiso = new Permission();
                                nuevoPermiso.setModule(permissions.get("module"));
                                nuevoPermiso.setAllow(Boolean.parseBoolean(permissions.get("allow")));
                                if (permissions.get("rol") != null)
                                    nuevoPermiso.setRol(permissions.get("rol"));
                                lista_permisos.add(nuevoPermiso);
                            }
                            suscription.setPermissions(lista_permisos);
                            suscription.setIsLock(Boolean.parseBoolean(json.get("is_lock")));

                            // The reminder object must carry integer text for hour, minute and
                            // repeat; active is read with parseBoolean.
                            JSONObject json_reminder = new JSONObject(json.get("reminder"));
                            mi_iter = json_reminder.keys();
                            Map<String, String> reminder_data = new HashMap<String, String>();
                            while (mi_iter.hasNext()) {
                                String key = mi_iter.next();
                                String value = json_reminder.getString(key);
                                reminder_data.put(key, value);
                            }

                            Reminder reminder = new Reminder();
                            reminder.setActive(Boolean.parseBoolean(reminder_data.get("active")));
                            reminder.setHour(Integer.parseInt(reminder_data.get("hour")));
                            reminder.setMinute(Integer.parseInt(reminder_data.get("minute")));
                            reminder.setRepeat(Integer.parseInt(reminder_data.get("repeat")));
                            suscription.setReminder(reminder);

                            // location is optional and, when present, is read as [lng, lat]. For
                            // example [-78.5, -0.2] gives lat -0.2 and lng -78.5.
                            if(json.get("location") != null) {
                                JSONArray coord = new JSONArray(json.get("location"));
                                suscription.setLat(Double.parseDouble(coord.get(1).toString()));
                                suscription.setLng(Double.parseDouble(coord.get(0).toString()));
                            }

                            // Every parsed subscription is shown in the list, whether or not it
                            // also goes into casas.
                            lista.add(suscription);

                            // Only CS or LS subscriptions whose lat differs from lng are added to
                            // casas. Each one's index is its position there: the first match gets
                            // 0 and the second gets 1.
                            if((suscription.getServicio().getCode().equals("CS") || suscription.getServicio().getCode().equals("LS")) && suscription.getLat() != suscription.getLng()) {
                                suscription.setIndex(casas.size());
                                casas.add(suscription);
                            }
                        }
                        return true;
                    } else {
                        // A reply whose status is not OK returns false, and the server's error
                        // text becomes the toast.
                        error = jsonResponse.get("error");
                        return false;
                    }
                } else {
                    error = "Suscriptions: Error de conexión";
                    return false;
                }

            } catch (UnsupportedEncodingException e2) {
                // Each handler prints the stack trace, keeps the exception message as the toast
                // text and returns false.
                e2.printStackTrace();
                error = e2.getMessage();
                return false;
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
                return false;
            } catch (IOException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
                return false;
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clears the task reference and hides the loader before fillList runs, which is why
            // fillList removes the listener on the list.
            suscriptionListTask = null;
            showProgress(false);

            // Success fills the list or shows the banner; failure leaves the current list as it is
            // and shows the error.
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancellation only the loader is hidden; the list and banner are left as they
            // were.
            suscriptionListTask = null;
            showProgress(false);
        }
    }
}
