/*
 * Shows a list of network intermittency records for one subscription, fetched from the remote
 * service. onCreate reads the subscription id from the launching intent and the user id and token
 * from SessionManager, then shows the progress view and starts NetworkIntermitenciasTask. The task
 * posts those three values as JSON on a background thread and turns the "intermitencias" array of
 * the reply into NetworkIntermitencias objects. Back on the UI thread it either passes the list to
 * fillList, which binds it through CustomListAdapter, or shows the error text in a toast.
 * showProgress switches between the spinner and the list before and after the request.
 */
package app.securityapp.securityapp.network;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.NetworkIntermitencias;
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

public class NetworkIntermitenciasActivity extends AppCompatActivity {

    /**
     * Holds the running fetch: onCreate sets it when the task starts, and onPostExecute or
     * onCancelled clears it.
     */
    private NetworkIntermitenciasTask networkIntermitenciasTask = null;
    SessionManager session;

    private String host;

    /**
     * Only the id and token from the stored session are set here, and they are the credentials
     * sent with the request.
     */
    private User usuario = new User();
    /**
     * Taken from the launching intent and sent unchanged in the request body.
     */
    private String suscription_id;

    private CustomListAdapter adapterNormal;

    private ListView list_network_notifications;

    private View mProgressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_network_intermitencias);

        // getExtras() is dereferenced directly, so the starting intent must carry extras that
        // include "suscription_id".
        Bundle parametros = getIntent().getExtras();
        suscription_id = parametros.getString("suscription_id");

        setTitle("Intermitencias");

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // Base URL of the service. doInBackground appends "network/intermitencias" with no
        // separator, so this resource value must end with one.
        host = getString(R.string.service_url);

        mProgressView = findViewById(R.id.loading_progress);
        list_network_notifications = findViewById(R.id.list_network_intermitencias);

        // The list is hidden and the spinner shown before the task starts, so the
        // showProgress(false) call in onPostExecute or onCancelled is what ends this state.
        showProgress(true);
        networkIntermitenciasTask = new NetworkIntermitenciasTask();
        networkIntermitenciasTask.execute((Void) null);
    }

    /**
     * true hides the list and shows mProgressView; false does the reverse.
     */
    public void showProgress(final boolean show) {
        // On API 13 and newer both views fade over the system short animation time. Visibility is
        // set at once and again when each fade ends, so the final state holds after the animation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_network_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
            list_network_notifications.animate().setDuration(shortAnimTime).alpha(
                show ? 0 : 1).setListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationEnd(Animator animation) {
                    list_network_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // Older platforms swap visibility at once, without animation.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_network_notifications.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button closes this screen; other items go to the default handling.
        if (item.getItemId() == android.R.id.home) {
            finish();

            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onPostExecute after a successful fetch. Each call builds a new adapter that
     * keeps the given list by reference.
     */
    public void fillList(ArrayList<NetworkIntermitencias> lista){
        adapterNormal = new CustomListAdapter(getApplicationContext(), lista);
        list_network_notifications.setAdapter(adapterNormal);
    }

    /**
     * Binds each NetworkIntermitencias to a row of R.layout.list_network_intermitencias showing
     * its nodo, equipo and veces values.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<NetworkIntermitencias> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext,  ArrayList<NetworkIntermitencias> listData) {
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
            // Row ids are the positions, because the records carry no id of their own here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_network_intermitencias, null);
                holder = new ViewHolder();
                holder.nodo = convertView.findViewById(R.id.nodo);
                holder.equipo = convertView.findViewById(R.id.equipo);
                holder.veces = convertView.findViewById(R.id.veces);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.networkIntermitencias = listData.get(position);

            // nodo and equipo are upper-cased with the default locale, and veces is shown as
            // decimal text. For example, nodo "n1", equipo "sw2" and veces 3 show as "N1", "SW2"
            // and "3".
            holder.nodo.setText(listData.get(position).getNodo().toUpperCase());
            holder.equipo.setText(listData.get(position).getEquipo().toUpperCase());
            holder.veces.setText(String.valueOf(listData.get(position).getVeces()));

            return convertView;

        }

        class ViewHolder {
            NetworkIntermitencias networkIntermitencias;
            TextView nodo;
            TextView equipo;
            TextView veces;
        }
    }

    /**
     * Runs the request on a background thread and reports on the UI thread. lista and error are
     * written in doInBackground and read in onPostExecute.
     */
    private class NetworkIntermitenciasTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<NetworkIntermitencias> lista = new ArrayList<>();

        /**
         * Text for the failure toast; each path that ends in false assigns it first.
         */
        private String error = "";

        NetworkIntermitenciasTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {
                // One client per run. The finally block closes it on every exit, including the
                // early return true.
                CloseableHttpClient httpClient = HttpClientBuilder.create().build();
                try {
                    // The body is a JSON object with user_id, token and suscription_id, sent as a
                    // POST with JSON Accept and Content-type headers.
                    JSONObject jsonParams = new JSONObject();
                    String url = host + "network/intermitencias";
                    HttpPost postRequest = new HttpPost(url);
                    jsonParams.put("user_id", usuario.getId());
                    jsonParams.put("token", usuario.getToken());
                    jsonParams.put("suscription_id", suscription_id);
                    postRequest.setEntity(new StringEntity(jsonParams.toString()));
                    postRequest.setHeader("Accept", "application/json");
                    postRequest.setHeader("Content-type", "application/json");
                    HttpResponse response = httpClient.execute(postRequest);
                    // Any status other than 200 gives the generic connection message, and the body
                    // is not read.
                    if (response.getStatusLine().getStatusCode() != 200) {
                        error = getResources().getString(R.string.error_conexion);
                    }else{
                        String jsonResponse = EntityUtils.toString(response.getEntity());
                        JSONObject object = new JSONObject(jsonResponse);
                        // Every top-level value is copied into a string map via getString, so the
                        // "intermitencias" array arrives as its JSON text and is parsed again
                        // below.
                        Iterator<String> keys = object.keys();

                        Map<String, String> resultJSON = new HashMap<String, String>();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            resultJSON.put(key, object.getString(key));
                        }
                        // Only the exact status "OK" counts as success; any other status shows the
                        // server's "error" value.
                        if (resultJSON.get("status").equals("OK")) {
                            // Example:
                            // {"status":"OK","intermitencias":[{"nodo":"n1","equipo":"sw2","veces":"3"}]}
                            // yields one item with veces 3. An empty array yields an empty list
                            // and still returns true.
                            JSONArray jsonArray = new JSONArray(resultJSON.get("intermitencias"));
                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject object2 = jsonArray.getJSONObject(i);

                                Iterator<String> keys2 = object2.keys();

                                Map<String, String> resultJSON2 = new HashMap<String, String>();
                                while (keys2.hasNext()) {
                                    String key = keys2.next();
                                    resultJSON2.put(key, object2.getString(key));
                                }

                                NetworkIntermitencias networkIntermitencias = new NetworkIntermitencias();
                                networkIntermitencias.setNodo(resultJSON2.get("nodo"));
                                networkIntermitencias.setEquipo(resultJSON2.get("equipo"));
                                // getString turns a JSON number 3 into "3", so veces parses
                                // whether it is sent as a number or as integer text.
                                networkIntermitencias.setVeces(Integer.parseInt(resultJSON2.get("veces")));
                                lista.add(networkIntermitencias);
                            }
                            return true;
                        } else {
                            error = resultJSON.get("error");
                        }
                    }
                } catch (UnsupportedEncodingException e) {
                    // All four caught exception kinds end with the same connection message; the
                    // stack trace is only printed.
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                }
                catch (ClientProtocolException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                    error = getResources().getString(R.string.error_conexion);
                }
                finally {
                    try {
                        // A failure while closing is only printed and does not change the returned
                        // result.
                        httpClient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            // Reached after every failure branch, so onPostExecute shows error.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the UI thread. Clearing the field marks that no fetch is running.
            networkIntermitenciasTask = null;
            showProgress(false);

            // success is never null, because doInBackground returns only literal true or false.
            if (success) {
                fillList(lista);
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task skips onPostExecute, so the spinner is hidden here and no list is
            // bound.
            networkIntermitenciasTask = null;
            showProgress(false);
        }
    }
}
