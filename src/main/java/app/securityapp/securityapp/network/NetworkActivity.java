/*
 * Shows the networks of one subscription as a searchable list, and lets users open a network's
 * logs, rename it, archive it or move to related screens. onCreate reads the subscription id from
 * the intent, the user id and token from the session, and the network role from the application's
 * current subscription. It then calls loadNetworks, which shows a spinner and runs
 * ListNetworksTask to post to the service off the main thread. On success, fillList copies the
 * result into two lists: a full copy, and the list the adapter displays, which filter rewrites on
 * each keystroke. Archiving and renaming send their own requests and call loadNetworks again when
 * the server answers with status OK.
 */
package app.securityapp.securityapp.network;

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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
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
import app.securityapp.securityapp.dialogs.AddNetworkFragment;
import app.securityapp.securityapp.dialogs.NetworkLogsFragment;
import app.securityapp.securityapp.model.Network;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import cz.msebera.android.httpclient.HttpEntity;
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

public class NetworkActivity extends AppCompatActivity {
    private View mProgressView;
    private ListView list_network;
    /**
     * List the adapter actually displays; filter clears and refills it in place, so the adapter,
     * which holds this same reference, sees the change after notifyDataSetChanged.
     */
    private ArrayList<Network> lstCp;
    /**
     * Full result of the last successful load; filter only reads it, so clearing the search
     * restores every network. loadNetworks replaces both lists with new empty ones and fillList
     * fills them.
     */
    private ArrayList<Network> lstBkp;
    private CustomListAdapter adapterNormal;
    private EditText search;
    /**
     * Main-thread handler used by filter to post the adapter refresh 100 ms after each change of
     * the search text.
     */
    private Handler handler = new Handler();
    private String host;
    /**
     * Holds the running list task; it is set back to null in onPostExecute and onCancelled.
     */
    private ListNetworksTask listNetworksTask = null;
    private String suscription_id;
    private DeleteNetworkTask deleteNetworkTask = null;
    private User usuario = new User();
    /**
     * Role from the "network" permission of the current subscription, set once in onCreate. The
     * adapter enables long-press archiving only when it is "superadmin" or "admin", and it stays
     * empty if no such permission exists.
     */
    private String rol = "";
    SessionManager session;
    private CSEDnet csednet;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_network);

        // Guarda la instancia de Network Activity en la instancia de la aplicacion
        csednet =  ((CSEDnet) this.getApplication());
        // csednet.currentSuscription is read below without a null check, so it must be set before
        // this activity is created.
        csednet.networkActivity = this;

        // Forwarded to every screen opened from the menu and to the add dialog, and sent in the
        // list and archive requests.
        suscription_id = getIntent().getStringExtra("suscription_id");

        // SESSION MANAGER
        session = new SessionManager(getApplicationContext());

        // Obtenemos los datos del usuario
        HashMap<String, String> user = session.getUserDetails();
        // These two values identify the caller in each of the three server calls in this class.
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        setTitle("Redes");

        //FILTRO DE BUSQUEDA
        search = (EditText)findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Runs on every change, so the visible list is rebuilt per keystroke.
                filter(String.valueOf(s));
            }
        });

        //donde espera obtener los datos
        mProgressView = findViewById(R.id.loading_progress);

        //donde se pondra las redes
        list_network = (ListView) findViewById(R.id.list_network);

        //Permisos del usuario actual
        for(Permission perm : csednet.currentSuscription.getPermissions()) {
            // If several permissions have module "network", the last one wins, because the loop
            // keeps overwriting rol.
            if(perm.getModule().equals("network")) {
                rol = perm.getRol();
            }
        }

        // Request paths such as "network/list" are appended to this base with no separator, so any
        // slash between them has to be part of this string.
        host = getString(R.string.service_url);

        // Loading starts right away; the spinner stays up until the task finishes or is cancelled.
        loadNetworks();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.network_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The Up button closes this screen; returning true here skips the superclass call at the
        // end.
        if(id == android.R.id.home){
            finish();
            return true;
        }

        if (id == R.id.action_notifications) {
            Intent i = new Intent(getApplicationContext(),NetworkNotificationsActivity.class);
            i.putExtra("suscription_id",suscription_id);
            startActivity(i);
        } else if(id == R.id.action_add_network) {

            // The role is read again at click time rather than taken from the field, with the same
            // last-match rule; only admins get the add dialog, and others see an access-denied
            // toast.
            String rol = "";

            for(Permission perm : csednet.currentSuscription.getPermissions()) {
                if(perm.getModule().equals("network")) {
                    rol = perm.getRol();
                }
            }

            if(rol.equals("superadmin") || rol.equals("admin")) {
                FragmentManager fm = getSupportFragmentManager();
                AddNetworkFragment addNodoFragment = new AddNetworkFragment();

                Bundle args = new Bundle();
                args.putString("suscription_id",suscription_id);
                addNodoFragment.setArguments(args);

                addNodoFragment.show(fm, "add_network");
            } else {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.access_denied), Toast.LENGTH_SHORT).show();
            }
        } else if (id == R.id.action_nodos) {
            Intent i = new Intent(getApplicationContext(),NodosActivity.class);
            i.putExtra("suscription_id",suscription_id);
            startActivity(i);
        } else if(id == R.id.action_archives) {
            Intent i = new Intent(getApplicationContext(),ArchiveNetworksActivity.class);
            i.putExtra("suscription_id",suscription_id);
            startActivity(i);
        } else if(id == R.id.action_report) {
            Intent i = new Intent(getApplicationContext(),NetworkReportActivity.class);
            i.putExtra("suscription_id",suscription_id);
            startActivity(i);
        } else if (id == R.id.action_intermitencias){
            Intent i = new Intent(getApplicationContext(),NetworkIntermitenciasActivity.class);
            i.putExtra("suscription_id",suscription_id);
            startActivity(i);
        } else if(id == R.id.action_refresh_network) {
            // Manual refresh runs the same path as onCreate, spinner included.
            loadNetworks();
        }

        // Every item other than Home reaches the superclass after its action.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fresh lists are allocated here, but the current adapter keeps pointing at the old lstCp
     * until fillList builds a new adapter, so the old rows stay bound while loading.
     */
    public void loadNetworks() {
        // Setea los valores necesarios
        showProgress(true);
        lstCp = new ArrayList<Network>();
        lstBkp = new ArrayList<Network>();

        // Lista las redes
        listNetworksTask = new ListNetworksTask();
        listNetworksTask.execute((Void) null);
    }

    /**
     * Swaps the list and the spinner: true hides the list and shows the progress view, false does
     * the reverse. On API 13 and later it also fades their alpha over the system short animation
     * time; older versions only switch visibility.
     */
    public void showProgress(final boolean show) {
        try{
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
                int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

                // Visibility is set before the fade starts so the view takes its final state at
                // once; the end listener sets it again after the fade.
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
        }catch (Exception e) {

        }
    }

    /**
     * Binds each Network to a row of R.layout.list_network and wires the row's tap, long-press and
     * name long-press actions. It reads listData by reference, so the list passed in must be the
     * same one filter changes.
     */
    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Network> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Network> listData) {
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
            // The row position doubles as its id, so an id changes when filtering moves a row.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled rows are reused: a new row is inflated and its child views are looked up
            // once, then the holder is stored as the row's tag for later binds.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_network, null);
                holder = new ViewHolder();
                holder.circle = (ImageView) convertView.findViewById(R.id.circle);
                holder.nodo = (TextView) convertView.findViewById(R.id.nodo);
                holder.type = (TextView) convertView.findViewById(R.id.type);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.ip = (TextView) convertView.findViewById(R.id.ip);
                holder.updated = (TextView) convertView.findViewById(R.id.last_update);
                holder.time = (TextView) convertView.findViewById(R.id.time);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A holder lives as long as its recycled row, so the network is updated on every bind;
            // the listeners below read it from the tag at click time and so act on the row's
            // current network.
            holder.network = listData.get(position);

            holder.circle.setImageDrawable(getResources().getDrawable(R.drawable.ic_fiber_manual_record_black_36dp));
            // The dot color depends only on is_active: one color for active networks, another for
            // inactive ones.
            if(listData.get(position).is_active()) {
                holder.circle.setColorFilter(Color.parseColor("#33DD33"));
            } else {
                holder.circle.setColorFilter(Color.parseColor("#FF3300"));
            }

            holder.nodo.setText(listData.get(position).getNodo());
            holder.type.setText(listData.get(position).getType() + ": ");
            holder.name.setText(listData.get(position).getName());

            // The name view carries the same holder so its own long-press listener can reach the
            // network.
            holder.name.setTag(holder);
            // A long press on the name opens the rename dialog for any role; returning true marks
            // the press as handled.
            holder.name.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    showChangeNameDialog(holder.network);
                    return true;
                }
            });
            holder.ip.setText(listData.get(position).getIp());
            holder.updated.setText(listData.get(position).getUpdated());

            //tiempo transcurrido desde la ultima actualizacion
            if(listData.get(position).getMinutes() < 60) {
                // Under an hour the raw minutes are shown, e.g. 45 becomes "45min".
                holder.time.setText(listData.get(position).getMinutes() + "min");
            } else if(listData.get(position).getMinutes() < 1440) {
                // Horas
                int horas = Math.abs(listData.get(position).getMinutes() / 60);

                // Minutos
                int minutos = listData.get(position).getMinutes() - horas*60;

                // Between one hour and one day, 135 minutes gives horas 2 and minutos 135 - 120 =
                // 15, shown as "2h 15min".
                holder.time.setText(String.valueOf(horas) + "h " + String.valueOf(minutos) + "min");
            } else {
                //Dias
                int dias = Math.abs(listData.get(position).getMinutes() / 1440);

                // Horas
                int horas = Math.abs((listData.get(position).getMinutes() - (1440*dias))/ 60);

                // Minutos
                int minutos = listData.get(position).getMinutes() - (1440*dias) - (horas * 60);

                // From one day on, 1530 minutes gives dias 1, then (1530 - 1440) / 60 = 1 hour and
                // 1530 - 1440 - 60 = 30 minutes, shown as "1d 1h 30min".
                holder.time.setText(String.valueOf(dias) + "d " + String.valueOf(horas) + "h " + String.valueOf(minutos) + "min");
            }

            // Tapping a row opens the logs dialog and passes it the network's id, node, name and
            // type as arguments.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    FragmentManager fm = getSupportFragmentManager();
                    NetworkLogsFragment logsFragment = new NetworkLogsFragment();

                    Bundle args = new Bundle();
                    args.putString("network_id",holder.network.getId());
                    args.putString("nodo",holder.network.getNodo());
                    args.putString("equipo",holder.network.getName());
                    args.putString("tipo",holder.network.getType());
                    logsFragment.setArguments(args);
                    logsFragment.show(fm, "NETWORK LOGS");
                }
            });

            // rol is fixed after onCreate, so every row gets the same long-press behaviour; for
            // other roles no row long-press listener is set.
            if(rol.equals("superadmin") || rol.equals("admin")) {
                //Creo el evento para archivar la red
                convertView.setLongClickable(true);
                convertView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        final ViewHolder hold = (ViewHolder) v.getTag();
                        AlertDialog.Builder builder = new AlertDialog.Builder(NetworkActivity.this);
                        builder.setMessage("¿Confirma que desea archivar esta red?")
                                .setCancelable(false)
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        //LLamado a DeleteNetworkTask
                                        deleteNetworkTask = new DeleteNetworkTask(hold.network);
                                        deleteNetworkTask.execute((Void) null);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();

                        return true;
                    }
                });
            }

            return convertView;
        }

        /**
         * Caches the row's child views and the network currently bound to it.
         */
        class ViewHolder {
            ImageView circle;
            TextView nodo;
            TextView type;
            TextView name;
            TextView ip;
            TextView updated;
            TextView time;
            Network network;
        }
    }

    /**
     * Copies the loaded networks into both lists and binds a new adapter to lstCp. The search text
     * is not reapplied here, so the full list shows until the next change to it.
     */
    public void fillList(ArrayList<Network> lista) {
        lstCp.clear();
        lstBkp.clear();
        // Completo la lista
        for (Network nodo: lista) {
            lstCp.add(nodo);
            lstBkp.add(nodo);
        }

        adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        list_network.setAdapter(adapterNormal);
    }

    /**
     * Rebuilds lstCp from lstBkp. An empty query restores everything; otherwise a network stays if
     * its name, node or IP contains the lowercased query, e.g. "core" keeps a network named
     * "Core-SW". Name, node and IP must be non-null, since each is lowercased.
     */
    public void filter(String charText) {
        charText = charText.toLowerCase();
        lstCp.clear();
        if(charText.length() == 0){
            lstCp.addAll(lstBkp);
            // The refresh is posted rather than run inline; the Runnable checks for a missing
            // adapter because a search can happen before the first load ends.
            handler.postDelayed(runnable, 100);
        } else {
            for(int i = 0; i < lstBkp.size(); i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(charText) || lstBkp.get(i).getNodo().toLowerCase().contains(charText) || lstBkp.get(i).getIp().toLowerCase().contains(charText)){
                    lstCp.add(lstBkp.get(i));
                }
            }
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Shared by both branches of filter; quick keystrokes post several runs, and each one just
     * redraws the current lstCp.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            // El adaptador no existe hasta que la lista se carga
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    /*
        * Tarea asincrona que obtiene las redes de la suscripcion.
        */
    public class ListNetworksTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Networks parsed in the background; they reach fillList only on success.
         */
        private ArrayList<Network> lista;
        /**
         * Text shown in a toast on failure: the server's error field, a fixed connection message,
         * or an exception message.
         */
        private String error;

        ListNetworksTask() {
            lista = new ArrayList<Network>();
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is built for each run and closed in the finally block.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                //Objeto al que le paso los valores
                JSONObject object = new JSONObject();

                //Enviamos POST
                String post_url = host + "network/list";
                HttpPost request = new HttpPost(post_url);

                //Creo el JSON
                object.put("user_id", usuario.getId());
                object.put("token", usuario.getToken());
                object.put("suscription_id",suscription_id);

                // The body is the JSON text with user_id, token and suscription_id, sent with JSON
                // Accept and Content-type headers.
                StringEntity se = new StringEntity(object.toString());
                request.setEntity(se);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                // LLAMADO
                HttpResponse httpresponse = httpClient.execute(request);

                //Leo conexion
                int status_code = httpresponse.getStatusLine().getStatusCode();

                // Only HTTP 200 is parsed; any other status sets a connection error and falls
                // through to return false.
                if (status_code == 200) {
                    //Leo conexion
                    HttpEntity entity = httpresponse.getEntity();
                    String res_string = EntityUtils.toString(entity);

                    //Leo el JSON
                    JSONObject jsonResObj = null;
                    jsonResObj = new JSONObject(res_string);

                    // Flattens the top-level object into a string map. getString turns nested
                    // values into their JSON text, which is why "networks" is parsed again below
                    // as a JSONArray.
                    @SuppressWarnings("rawtypes")
                    Iterator iterator = jsonResObj.keys();
                    Map<String, String> YourHashMap = new HashMap<String, String>();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = jsonResObj.getString(key);
                        YourHashMap.put(key, value);
                    }

                    // "status" must be present. "OK" means success; anything else takes the
                    // server's "error" text.
                    if (YourHashMap.get("status").equals("OK")) {
                        final JSONArray jArrayFiles = new JSONArray(YourHashMap.get("networks"));

                        for (int i = 0; i < jArrayFiles.length(); i++) {
                            JSONObject object_file = jArrayFiles.getJSONObject(i);

                            @SuppressWarnings("rawtypes")
                            Iterator iterator_tasks = object_file.keys();
                            Map<String, String> MapFile = new HashMap<String, String>();

                            while (iterator_tasks.hasNext()) {
                                String key = (String) iterator_tasks.next();
                                String value = object_file.getString(key);
                                MapFile.put(key, value);
                            }

                            Network network = new Network();

                            // A key missing from the object leaves that field null, because the
                            // map lookup returns null.
                            network.setId(MapFile.get("_id"));
                            network.setNodo_id(MapFile.get("nodo_id"));
                            network.setName(MapFile.get("name"));
                            network.setType(MapFile.get("type"));
                            network.setNodo(MapFile.get("nodo"));
                            network.setIp(MapFile.get("ip"));
                            network.setUpdated(MapFile.get("updated"));
                            // minutes and is_active arrive as text; parseBoolean gives true only
                            // for "true" in any letter case.
                            network.setMinutes(Integer.parseInt(MapFile.get("minutes")));
                            network.setIs_active(Boolean.parseBoolean(MapFile.get("is_active")));
                            network.setCreated(MapFile.get("created"));

                            lista.add(network);
                        }

                        return true;
                    } else {
                        error = YourHashMap.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                try {
                    // Closing runs on every path, including the returns inside the try.
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached after a non-200 status or a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread after doInBackground. It clears the task reference and hides
            // the spinner before showing the list or the error.
            listNetworksTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task also hides the spinner.
            listNetworksTask = null;
            showProgress(false);
        }
    }

    /**
     * Archives one network with the same request and parsing steps as ListNetworksTask, posted to
     * "network/archive" with the network's id added and no list to return.
     */
    public class DeleteNetworkTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private Network network;

        DeleteNetworkTask(Network network) {
            this.network = network;
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                //Objeto al que le paso los valores
                JSONObject object = new JSONObject();

                //Enviamos POST
                String post_url = host + "network/archive";
                HttpPost request = new HttpPost(post_url);

                //Creo el JSON
                object.put("user_id", usuario.getId());
                object.put("token", usuario.getToken());
                object.put("suscription_id",suscription_id);
                // The id comes from the network bound to the row that was long-pressed.
                object.put("network_id",network.getId());

                StringEntity se = new StringEntity(object.toString());
                request.setEntity(se);
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                // LLAMADO
                HttpResponse httpresponse = httpClient.execute(request);

                //Leo conexion
                int status_code = httpresponse.getStatusLine().getStatusCode();

                if (status_code == 200) {
                    //Leo conexion
                    HttpEntity entity = httpresponse.getEntity();
                    String res_string = EntityUtils.toString(entity);

                    //Leo el JSON
                    JSONObject jsonResObj = null;
                    jsonResObj = new JSONObject(res_string);

                    @SuppressWarnings("rawtypes")
                    Iterator iterator = jsonResObj.keys();
                    Map<String, String> YourHashMap = new HashMap<String, String>();

                    while (iterator.hasNext()) {
                        String key = (String) iterator.next();
                        String value = jsonResObj.getString(key);
                        YourHashMap.put(key, value);
                    }

                    // Only status "OK" counts as archived; otherwise the server's error text is
                    // kept for the toast.
                    if (YourHashMap.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = YourHashMap.get("error");
                        return false;
                    }
                } else {
                    error = "Error de conexión";
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (IOException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                try {
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            deleteNetworkTask = null;
            showProgress(false);

            if (success) {
                Toast.makeText(getApplicationContext(), "Red archivada!", Toast.LENGTH_SHORT).show();
                // A successful archive reloads the whole list from the server.
                loadNetworks();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            deleteNetworkTask = null;
            showProgress(false);
        }
    }

    /**
     * Opens a dialog with a text field prefilled with the current name; Save sends the edited text
     * through saveNetworkName.
     */
    private void showChangeNameDialog(final Network network) {
        MaterialDialog dialog_add = new MaterialDialog.Builder(NetworkActivity.this)
                                                      .title(getResources().getString(R.string.edit_name))
                                                      .customView(R.layout.dialog_edit_name, false)
                                                      .positiveText(getResources().getString(R.string.save))
                                                      .negativeText(getResources().getString(R.string.cancel))
                                                      .build();

        // The field lives in the custom view R.layout.dialog_edit_name, so it is looked up on the
        // built dialog.
        final TextView name = dialog_add.findViewById(R.id.name);
        name.setText(network.getName());
        dialog_add.getBuilder().onPositive(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(MaterialDialog dialog, DialogAction which) {
                // The text is read when Save is pressed, so it holds the user's edits.
                saveNetworkName(name.getText().toString(), network.getId());
            }
        });
        dialog_add.show();
    }

    /**
     * Posts the new name with Volley instead of the HTTP client used by the tasks. A new queue is
     * created per call and stopped in both listeners, so each queue serves a single request.
     */
    private void saveNetworkName(final String name, final String network_id) {

        String save_url = host + "network/name/update";
        final RequestQueue saveRequestQueue = Volley.newRequestQueue(getApplicationContext());

        //LLAMADA PARA ACTUALIZAR EL NOMBRE
        StringRequest postSaveRequest = new StringRequest(Request.Method.POST, save_url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The queue is stopped before parsing, since no further request uses it.
                        saveRequestQueue.stop();
                        // Obtenemos los datos en json
                        try {
                            // Mapeo el JSON
                            JSONObject jsonResObj = new JSONObject(response);

                            @SuppressWarnings("rawtypes")
                            Iterator iterator = jsonResObj.keys();
                            Map<String, String> YourHashMap = new HashMap<String, String>();

                            while (iterator.hasNext()) {
                                String key = (String) iterator.next();
                                String value = jsonResObj.getString(key);
                                YourHashMap.put(key, value);
                            }

                            // Status "OK" means the name was saved and triggers a reload;
                            // otherwise the server's error text is shown, and an unparsable body
                            // gives the connection error toast.
                            if(YourHashMap.get("status").equals("OK")) {
                                Toast.makeText(getApplicationContext(),"Nombre actualizado!",Toast.LENGTH_SHORT).show();
                                loadNetworks();
                            } else {
                                Toast.makeText(getApplicationContext(),YourHashMap.get("error"),Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                saveRequestQueue.stop();
                // Volley reports network failures, timeouts and answers outside 200–299 here, all
                // with the same message.
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.error_conexion), Toast.LENGTH_SHORT).show();
            }
        }) {
            // Volley sends these as a form-encoded body; unlike the tasks, this request sends no
            // suscription_id.
            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();

                // Añado los parametros para actualizar el nombre de la red.
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("network_id", network_id);
                params.put("name", name);

                return params;
            }
        };

        // The retry count is zero, so a failed request is not sent again.
        postSaveRequest.setRetryPolicy(new DefaultRetryPolicy(0,
                0,
                0.0f));

        // Adding the request starts it; both listeners run on the main thread.
        saveRequestQueue.add(postSaveRequest);
    }
}
