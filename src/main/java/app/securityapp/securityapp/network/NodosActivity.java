/*
 * Hosts a map fragment and a downtime fragment for one subscription, both given the subscription
 * id from the launching intent, and serves a menu for adding or editing nodes. Editing runs in
 * three steps. First the menu starts ListNodosTask, which posts the stored session id and token
 * with the subscription id to the service and parses the reply into Nodo objects. Then
 * onPostExecute shows them in a picker dialog, and the chosen node is put in csednet.currentNodo
 * before the edit screen opens. The listNodosTask field is null while no fetch runs and keeps a
 * second tap from starting another.
 */
package app.securityapp.securityapp.network;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.GeoFragment;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.reporte.NodosFragment;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.MaterialDialog;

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
 * Nodes (sites) of a network subscription: the map of the nodes above and their downtime chart
 * below. The menu adds a node, or picks one from the list to edit it.
 */
public class NodosActivity extends AppCompatActivity {

    /**
     * This is the application object; its currentNodo field is how the picked node reaches the
     * edit screen.
     */
    private CSEDnet csednet;
    private String host;
    private String suscription_id;
    SessionManager session;
    private User usuario = new User();
    private ProgressDialog progressDialog;
    /**
     * This is non-null only from the start of a fetch until onPostExecute or onCancelled clears
     * it.
     */
    private ListNodosTask listNodosTask = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nodos);

        csednet = (CSEDnet) getApplication();
        suscription_id = getIntent().getStringExtra("suscription_id");

        setTitle("Nodos");

        session = new SessionManager(getApplicationContext());
        // The stored id and token are copied into usuario here, and ListNodosTask reads them later
        // on its background thread.
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        // The list path is appended with no separator, so this base address has to end with a
        // slash to form host + "nodos/list".
        host = getString(R.string.service_url);

        // Only on a fresh start: after a recreation the fragment manager restores both fragments
        // itself, and replacing them here would throw the restored instances away for new ones.
        if (savedInstanceState == null) {
            GeoFragment geoFragment = new GeoFragment();
            Bundle geoArgs = new Bundle();
            geoArgs.putString("suscription_id", suscription_id);
            geoFragment.setArguments(geoArgs);

            NodosFragment nodosFragment = new NodosFragment();
            Bundle nodosArgs = new Bundle();
            nodosArgs.putString("suscription_id", suscription_id);
            nodosFragment.setArguments(nodosArgs);

            // Both replacements go in one transaction, so the two containers are filled together.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.geo_container, geoFragment)
                    .replace(R.id.nodos_container, nodosFragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_nodos, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // Adding needs only the subscription id as an extra; editing also needs a chosen node,
        // hence the fetch in the next branch.
        if (id == R.id.action_add_nodo) {
            Intent i = new Intent(getApplicationContext(), AddNodoActivity.class);
            i.putExtra("suscription_id", suscription_id);
            startActivity(i);
            return true;
        } else if (id == R.id.action_edit_nodo) {
            // The node to edit is picked from the current list of the subscription.
            if (listNodosTask == null) {
                // The dialog cannot be cancelled, so the user waits until onPostExecute or
                // onCancelled dismisses it.
                showProgress(getResources().getString(R.string.loading));
                listNodosTask = new ListNodosTask();
                // doInBackground runs off the main thread; its result comes back in onPostExecute
                // on the main thread, where the dialog and picker can be shown.
                listNodosTask.execute((Void) null);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The map asks for the location through this activity, so the answer is passed on to it.
        getSupportFragmentManager().findFragmentById(R.id.geo_container)
                .onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Each call builds a fresh indeterminate dialog with a transparent window background and keeps
     * it in progressDialog, where the task's end callbacks dismiss it.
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
     * Lists the node names; the chosen one becomes csednet.currentNodo and is opened for editing.
     */
    private void showNodosBox(final ArrayList<Nodo> nodos) {
        // An empty list ends with a toast instead of opening a dialog with no items.
        if (nodos.isEmpty()) {
            Toast.makeText(getApplicationContext(), "No hay nodos registrados", Toast.LENGTH_SHORT).show();
            return;
        }
        ArrayList<String> items = new ArrayList<>();
        // The names keep the list order, so the which index in the callback points at the same
        // Nodo in nodos.
        for (Nodo nodo : nodos) {
            items.add(nodo.getName());
        }
        new MaterialDialog.Builder(NodosActivity.this)
                .title(getResources().getString(R.string.nodos_edit_title))
                .items(items)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // The node travels through the application object, not the intent;
                        // EditNodoActivity gets only the subscription id as an extra.
                        csednet.currentNodo = nodos.get(which);
                        Intent i = new Intent(getApplicationContext(), EditNodoActivity.class);
                        i.putExtra("suscription_id", suscription_id);
                        startActivity(i);
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Posts user id, token and subscription id as JSON to host + "nodos/list".
     */
    private class ListNodosTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * This stays empty until a failure sets it; onPostExecute shows it as the toast text.
         */
        private String error;
        /**
         * This is filled in doInBackground and read in onPostExecute, which runs after it.
         */
        private ArrayList<Nodo> lista = new ArrayList<>();

        ListNodosTask() {
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // It is declared outside the try so the finally block can close it on every path.
            CloseableHttpClient httpClient = null;
            try {
                JSONObject json = new JSONObject();
                httpClient = HttpClientBuilder.create().build();
                String url = host + "nodos/list";
                HttpPost post = new HttpPost(url);
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                // The body is the JSON object as text, with the three keys user_id, token and
                // suscription_id.
                post.setEntity(new StringEntity(json.toString()));
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);

                // Any status other than 200, other 2xx codes included, counts as a connection
                // error and the body is not read; the finally block still closes the client.
                if (response.getStatusLine().getStatusCode() != 200) {
                    error = getResources().getString(R.string.error_conexion);
                    return false;
                }

                // Every top-level value is read as a string into result, and nested arrays or
                // objects turn into their JSON text, which is why nodos is parsed a second time
                // below.
                JSONObject jsonResponse = new JSONObject(EntityUtils.toString(response.getEntity()));
                Iterator<String> iter = jsonResponse.keys();
                Map<String, String> result = new HashMap<>();
                while (iter.hasNext()) {
                    String key = iter.next();
                    result.put(key, jsonResponse.getString(key));
                }

                // Only a status of exactly "OK" is a success; any other value, or no status key at
                // all, goes to the else branch and takes the server's error text.
                if ("OK".equals(result.get("status"))) {
                    JSONArray array = new JSONArray(result.get("nodos"));
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        Iterator<String> iter2 = o.keys();
                        Map<String, String> map = new HashMap<>();
                        // Each node is flattened the same way: every field becomes a string, so
                        // location arrives as JSON text.
                        while (iter2.hasNext()) {
                            String key = iter2.next();
                            map.put(key, o.getString(key));
                        }

                        Nodo nodo = new Nodo();
                        // Keys the node lacks come back null from the map and are passed on as
                        // null.
                        nodo.setId(map.get("_id"));
                        nodo.setName(map.get("name"));
                        nodo.setContact(map.get("contact"));
                        nodo.setPhone(map.get("phone"));
                        nodo.setMobile(map.get("mobile"));
                        nodo.setAddress(map.get("address"));

                        // "location" is an object holding "lat" and "lng".
                        if (map.get("location") != null) {
                            JSONObject location = new JSONObject(map.get("location"));
                            nodo.setLat(location.getDouble("lat"));
                            nodo.setLng(location.getDouble("lng"));
                        }

                        lista.add(nodo);
                    }
                    // An empty array still counts as success; showNodosBox then shows the no-nodes
                    // toast instead of a dialog.
                    return true;
                } else {
                    error = result.get("error");
                }
            } catch (UnsupportedEncodingException e) {
                // Every caught failure, malformed JSON included, ends with the same connection
                // message and a false result.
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
                // Closing here covers the early return on a bad status, the success return and
                // every caught exception.
                if (httpClient != null) {
                    try {
                        httpClient.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // This is reached after the non-OK branch or after any caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // The field is cleared first so the edit item can start a new fetch.
            listNodosTask = null;
            progressDialog.dismiss();

            if (success) {
                showNodosBox(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancellation no result is shown; only the field and the dialog are reset, as in
            // onPostExecute.
            listNodosTask = null;
            progressDialog.dismiss();
        }
    }
}
