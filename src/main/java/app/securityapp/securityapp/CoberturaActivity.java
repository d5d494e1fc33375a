/*
 * Shows the coverage list for the subscription held in CSEDnet.currentSuscription. onCreate reads
 * the session id and token, takes that subscription and starts LoadCoberturaTask behind a progress
 * view. The task posts to cobertura/list and turns each element of the returned array into a
 * string map. Back on the main thread, fillList shows the empty text when no rows came back and
 * binds the maps to an adapter that reads their name and description keys.
 */
package app.securityapp.securityapp;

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

import app.securityapp.securityapp.model.Suscription;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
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
 * The coverage of the current subscription's security company (its "empresa"): the places it
 * serves, each with a name and a description.
 */
public class CoberturaActivity extends AppCompatActivity {
    /**
     * Non-null only while a request is running; both task callbacks reset it.
     */
    private LoadCoberturaTask loadCoberturaTask = null;
    private User usuario = new User();
    private View mProgressView;
    private ListView list_cobertura;
    private TextView empty_txt;
    private String host;
    /**
     * The reference is copied once in onCreate, so reassigning the shared field later does not
     * change what this screen requests.
     */
    private Suscription suscription;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cobertura);
        setTitle(getString(R.string.cobertura_title));

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        // ModulesActivity opens this screen for the current subscription, with no extras.
        suscription = ((CSEDnet) getApplication()).currentSuscription;

        mProgressView = findViewById(R.id.loading_progress);
        list_cobertura = (ListView) findViewById(R.id.list_cobertura);
        empty_txt = (TextView) findViewById(R.id.empty_txt);
        // Base URL of the service; endpoint paths are appended with no separator, as in host +
        // "cobertura/list".
        host = getString(R.string.service_url);

        // The list is hidden until one of the task callbacks calls showProgress(false).
        showProgress(true);
        loadCoberturaTask = new LoadCoberturaTask();
        loadCoberturaTask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(final boolean show) {
        // On API 13 and later it crossfades the list and the spinner, setting visibility again in
        // onAnimationEnd so the end state holds even if a fade is cancelled. Older APIs only swap
        // visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_cobertura.setVisibility(show ? View.GONE : View.VISIBLE);
            list_cobertura.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_cobertura.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_cobertura.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void fillList(ArrayList<Map<String, String>> lista) {
        // With zero rows the empty text is shown; for example, a response with "cobertura": []
        // gives size 0, so the text becomes VISIBLE.
        empty_txt.setVisibility(lista.size() > 0 ? View.GONE : View.VISIBLE);
        // The adapter wraps the task's list directly and is rebuilt on each call rather than
        // notified.
        list_cobertura.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Map<String, String>> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Map<String, String>> listData) {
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
            // A new row inflates the layout and caches its two text views in a holder; a recycled
            // row reuses them.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_cobertura, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.cobertura_name);
                holder.description = (TextView) convertView.findViewById(R.id.cobertura_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A map without name or description yields null, and setText(null) leaves that line
            // empty.
            holder.name.setText(listData.get(position).get("name"));
            holder.description.setText(listData.get(position).get("description"));
            return convertView;
        }

        class ViewHolder {
            TextView name;
            TextView description;
        }
    }

    /**
     * Posts user_id, token, suscription_id and empresa as JSON to "cobertura/list".
     */
    public class LoadCoberturaTask extends AsyncTask<Void, Void, Boolean> {
        private ArrayList<Map<String, String>> lista = new ArrayList<>();
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // One client per request, closed in the finally block on every path.
            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject resObj = new JSONObject();
                HttpPost request = new HttpPost(host + "cobertura/list");
                resObj.put("user_id", usuario.getId());
                resObj.put("token", usuario.getToken());
                resObj.put("suscription_id", suscription.getId());
                // empresa is sent exactly as the subscription object stores it, alongside the
                // subscription id.
                resObj.put("empresa", suscription.getEmpresa());
                // The body is encoded as UTF-8 so non-ASCII text in the ids or the company value
                // is sent intact.
                request.setEntity(new StringEntity(resObj.toString(), "UTF-8"));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Every top-level value is read as a string, so "cobertura" arrives as array
                    // text and is parsed a second time below.
                    JSONObject resultado = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> mapa = new HashMap<>();
                    for (Iterator<String> x = resultado.keys(); x.hasNext(); ) {
                        String key = x.next();
                        mapa.put(key, resultado.getString(key));
                    }
                    if (mapa.get("status").equals("OK")) {
                        JSONArray cobertura = new JSONArray(mapa.get("cobertura"));
                        for (int i = 0; i < cobertura.length(); i++) {
                            JSONObject row = cobertura.getJSONObject(i);
                            Map<String, String> zona = new HashMap<>();
                            // Every key of each element is kept as a string; the adapter uses only
                            // name and description.
                            for (Iterator<String> y = row.keys(); y.hasNext(); ) {
                                String key = y.next();
                                zona.put(key, row.getString(key));
                            }
                            lista.add(zona);
                        }
                        return true;
                    } else {
                        error = mapa.get("error");
                        return false;
                    }
                } else {
                    // Consuming the body releases the connection before the finally block closes
                    // the client.
                    EntityUtils.consume(response.getEntity());
                    error = "Error de conexión";
                    return false;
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
                    httpclient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached only from a catch block, since every path inside the try returns.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared so the reference does not keep the finished task alive.
            loadCoberturaTask = null;
            showProgress(false);
            if (success) {
                fillList(lista);
            } else {
                // Shows the server's error text, the fixed connection message, or the exception's
                // message.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Runs instead of onPostExecute; it brings the list back without a message.
            loadCoberturaTask = null;
            showProgress(false);
        }
    }
}
