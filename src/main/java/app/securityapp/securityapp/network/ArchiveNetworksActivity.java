/*
 * Lists the archived network equipment of the subscription passed in the suscription_id extra and
 * lets a superadmin or admin restore one. onCreate copies the session's id and token into usuario,
 * reads the network role from the current subscription's permissions, and starts ListArchivedTask.
 * That task posts off the main thread and, back on it, hands its list to fillList, which builds
 * the adapter. Tapping a row, which is wired only for those roles, asks for confirmation and runs
 * RestoreNetworkTask. On success that task reloads this list and, if the application holds a
 * network list screen, that one too. showProgress swaps the list and spinner around each load.
 */
package app.securityapp.securityapp.network;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Network;
import app.securityapp.securityapp.model.Permission;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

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

/**
 * Network equipment archived from the network list of one subscription. An admin can tap a row
 * to restore the equipment to the monitored list.
 */
public class ArchiveNetworksActivity extends AppCompatActivity {

    /**
     * Application object cast in onCreate; it supplies the current subscription and, when present,
     * the network list screen to refresh after a restore.
     */
    private CSEDnet csednet;
    private View mProgressView;
    private ListView list_archive_networks;
    private String host;
    /**
     * Read from the launching Intent's suscription_id extra; null if the extra is missing.
     */
    private String suscription_id;
    /**
     * Starts empty so the equals checks in getView have a value to compare. It stays empty when no
     * permission has module network, which leaves rows without the restore action.
     */
    private String rol = "";
    SessionManager session;
    private User usuario = new User();
    /**
     * Reference to the running list task; reset to null when it finishes or is cancelled.
     */
    private ListArchivedTask listArchivedTask = null;
    private RestoreNetworkTask restoreNetworkTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_archive_networks);

        // Throws ClassCastException if the application object is not a CSEDnet.
        csednet = (CSEDnet) getApplication();
        suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle("Redes archivadas");

        session = new SessionManager(getApplicationContext());
        // The session map supplies id and token, the two values every request body carries as
        // user_id and token.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // Same rule as the archive action of the network list: only superadmin or admin.
        for (Permission perm : csednet.currentSuscription.getPermissions()) {
            // If several permissions have module network, the last one wins. equals is called on
            // getModule's result, so that result must not be null.
            if (perm.getModule().equals("network")) {
                rol = perm.getRol();
            }
        }

        mProgressView = findViewById(R.id.loading_progress);
        list_archive_networks = (ListView) findViewById(R.id.list_archive_networks);

        // Base URL; the tasks append paths such as network/archived/list with no separator in
        // between.
        host = getString(R.string.service_url);

        // Loading starts only after host, usuario and rol are set, because the task and the
        // adapter read them.
        loadArchived();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar Up arrow closes this screen instead of navigating to a parent.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadArchived() {
        // The spinner shows before the task starts; onPostExecute or onCancelled hides it again.
        showProgress(true);
        listArchivedTask = new ListArchivedTask();
        // doInBackground runs on a background thread, which keeps the blocking HTTP call off the
        // main thread.
        listArchivedTask.execute((Void) null);
    }

    public void showProgress(final boolean show) {
        // The platform's short animation duration in milliseconds, used for both fades.
        int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

        // Visibility is set at once and again in onAnimationEnd, so each view ends in the intended
        // state whichever way its fade ends.
        list_archive_networks.setVisibility(show ? View.GONE : View.VISIBLE);
        list_archive_networks.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                list_archive_networks.setVisibility(show ? View.GONE : View.VISIBLE);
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
    }

    public void fillList(ArrayList<Network> lista) {
        // A new adapter replaces the old one on each load, so a reload after a restore redraws
        // from the fresh list.
        list_archive_networks.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    /**
     * Adapter over one fixed list. Rows are built in getView and reuse convertView through
     * ViewHolder.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<Network> listData;
        private LayoutInflater layoutInflater;

        /**
         * Keeps the caller's list by reference; the activity does not change it after passing it
         * in.
         */
        private CustomListAdapter(Context aContext, ArrayList<Network> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);
        }

        @Override
        public int getCount() {
            // fillList is only called with the task's list, which is created empty, so this is
            // never null.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row position doubles as the id, since rows have no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row and looks up its views only for a new row; recycled rows reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_archive_networks, null);
                holder = new ViewHolder();
                holder.nodo = (TextView) convertView.findViewById(R.id.nodo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.ip = (TextView) convertView.findViewById(R.id.ip);
                holder.updated = (TextView) convertView.findViewById(R.id.last_update);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The holder now points at this position's Network, so a click on a recycled row acts
            // on the equipment it shows now, not on the one it first held.
            holder.network = listData.get(position);

            holder.nodo.setText(holder.network.getNodo());
            // Example: type router and name R1 show as "router: R1".
            holder.name.setText(holder.network.getType() + ": " + holder.network.getName());
            holder.ip.setText(holder.network.getIp());
            holder.updated.setText(holder.network.getUpdated());

            // Rows under other roles get no click listener. A recycled row could keep an old
            // listener, but rol is fixed for the whole screen, so every row is treated alike.
            if (rol.equals("superadmin") || rol.equals("admin")) {
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the holder from the tapped view rather than from a captured
                        // variable, so it gets the Network the row shows at tap time.
                        final ViewHolder hold = (ViewHolder) v.getTag();
                        AlertDialog.Builder builder = new AlertDialog.Builder(ArchiveNetworksActivity.this);
                        // setCancelable(false) stops back or an outside tap from dismissing the
                        // dialog, so only Si or No closes it.
                        builder.setMessage("¿Confirma que desea restaurar esta red?")
                                .setCancelable(false)
                                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Starts the restore for the confirmed row; the list is
                                        // not marked busy while it runs.
                                        restoreNetworkTask = new RestoreNetworkTask(hold.network);
                                        restoreNetworkTask.execute((Void) null);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                        builder.create().show();
                    }
                });
            }

            return convertView;
        }

        /**
         * Views of one row plus the Network it currently shows. It is stored as the row's tag so
         * both getView and the click listener can reach it.
         */
        class ViewHolder {
            TextView nodo;
            TextView name;
            TextView ip;
            TextView updated;
            Network network;
        }
    }

    /**
     * Posts user id, token and subscription id as JSON to host + "network/archived/list"; the
     * reply has the shape of "network/list".
     */
    private class ListArchivedTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread and read only in onPostExecute, after doInBackground has
         * returned.
         */
        private ArrayList<Network> lista = new ArrayList<>();
        /**
         * Toast text on failure: either the reply's error field or the error_conexion string.
         */
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client for each call, closed in finally whether the request succeeds or
            // throws.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject object = new JSONObject();
                HttpPost request = new HttpPost(host + "network/archived/list");
                object.put("user_id", usuario.getId());
                object.put("token", usuario.getToken());
                object.put("suscription_id", suscription_id);
                // StringEntity's constructor declares UnsupportedEncodingException, which the
                // first catch handles.
                request.setEntity(new StringEntity(object.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse httpresponse = httpClient.execute(request);

                // Any status other than 200 counts as a connection error, and the body is not
                // read.
                if (httpresponse.getStatusLine().getStatusCode() == 200) {
                    JSONObject jsonResObj = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
                    Iterator<String> iterator = jsonResObj.keys();
                    // Every top-level value is turned into a string with getString, so the
                    // networks array arrives as its JSON text and is parsed again below.
                    Map<String, String> result = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        result.put(key, jsonResObj.getString(key));
                    }

                    // Only the exact text OK counts as success; any other status copies the
                    // reply's error field into error.
                    if (result.get("status").equals("OK")) {
                        // Rebuilt from the string stored above. An empty array gives an empty list
                        // and still returns true, so the screen shows no rows and no toast.
                        JSONArray networks = new JSONArray(result.get("networks"));
                        for (int i = 0; i < networks.length(); i++) {
                            JSONObject object_file = networks.getJSONObject(i);
                            Iterator<String> keys = object_file.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                map.put(key, object_file.getString(key));
                            }

                            Network network = new Network();
                            // The server's _id becomes the id that RestoreNetworkTask later sends
                            // as network_id.
                            network.setId(map.get("_id"));
                            network.setNodo_id(map.get("nodo_id"));
                            network.setName(map.get("name"));
                            network.setType(map.get("type"));
                            network.setNodo(map.get("nodo"));
                            network.setIp(map.get("ip"));
                            network.setUpdated(map.get("updated"));
                            network.setCreated(map.get("created"));
                            // is_active and minutes are not in this mapping, so they stay false
                            // and 0 on these rows.
                            lista.add(network);
                        }
                        return true;
                    } else {
                        error = result.get("error");
                        return false;
                    }
                } else {
                    // A non-200 reply falls through to the final return false with the connection
                    // message.
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                // Every failure kind, whether encoding, protocol, I/O or JSON, ends with the same
                // error_conexion message and a false result.
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } finally {
                try {
                    // Closing can itself fail; that failure is only logged and does not change the
                    // result.
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached after a non-200 reply or any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so touching views here is allowed.
            listArchivedTask = null;
            showProgress(false);

            // Unboxing is safe because doInBackground returns only true or false.
            if (success) {
                fillList(lista);
            } else {
                // Shows the reply's error text or the connection message set in doInBackground.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Hides the spinner without filling the list or showing a toast.
            listArchivedTask = null;
            showProgress(false);
        }
    }

    /**
     * Posts the network id to host + "network/restore". On success both lists are reloaded.
     */
    private class RestoreNetworkTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The equipment chosen in the dialog; only its id is sent.
         */
        private Network network;
        private String error = "";

        RestoreNetworkTask(Network network) {
            this.network = network;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                // Uses the same request shape and error handling as ListArchivedTask, with
                // network_id added to the body.
                JSONObject object = new JSONObject();
                HttpPost request = new HttpPost(host + "network/restore");
                object.put("user_id", usuario.getId());
                object.put("token", usuario.getToken());
                object.put("suscription_id", suscription_id);
                // The id the list task took from _id identifies which equipment to restore.
                object.put("network_id", network.getId());
                request.setEntity(new StringEntity(object.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse httpresponse = httpClient.execute(request);

                if (httpresponse.getStatusLine().getStatusCode() == 200) {
                    JSONObject jsonResObj = new JSONObject(EntityUtils.toString(httpresponse.getEntity()));
                    Iterator<String> iterator = jsonResObj.keys();
                    Map<String, String> result = new HashMap<String, String>();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        result.put(key, jsonResObj.getString(key));
                    }

                    // Success means status OK; nothing else in the reply is used here.
                    if (result.get("status").equals("OK")) {
                        return true;
                    } else {
                        error = result.get("error");
                        return false;
                    }
                } else {
                    error = getResources().getString(R.string.error_conexion);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (IOException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
            } catch (JSONException e) {
                e.printStackTrace();
                error = getResources().getString(R.string.error_conexion);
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
            restoreNetworkTask = null;

            if (success) {
                Toast.makeText(getApplicationContext(), "Red restaurada!", Toast.LENGTH_SHORT).show();
                // Reloading makes the restored row drop out of this list.
                loadArchived();
                // The monitored list shows the equipment again.
                if (csednet.networkActivity != null) {
                    csednet.networkActivity.loadNetworks();
                }
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the reference only, with no toast and no reload.
            restoreNetworkTask = null;
        }
    }
}
