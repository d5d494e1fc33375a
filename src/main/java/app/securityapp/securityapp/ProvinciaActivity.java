/*
 * Fetches one country's provinces in the background and keeps them in two lists. lstBkp holds
 * every fetched province. lstCp holds the subset currently shown, and the adapter reads it
 * directly. Each keystroke in the search box rebuilds lstCp from lstBkp and notifies the adapter.
 * fillList seeds both lists and reapplies any text typed while loading. The progress indicator
 * hides the list until the task ends, whether or not it succeeded. Tapping a row reads the id and
 * name kept in that row's tag holder and hands them to sendProvincia.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.model.Provincia;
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
 * Lists the provinces of the country in the "country_id" extra and filters them by the search
 * text. A tapped province is passed to the screen named in the "activity" extra, and then this
 * screen closes.
 */
public class ProvinciaActivity extends AppCompatActivity {

    /**
     * Shown in place of the list while the task runs; showProgress always sets the two views to
     * opposite states.
     */
    private View mProgressView;
    /**
     * Non-null only while the request runs; onPostExecute and onCancelled set it back to null.
     */
    private ProvinciaTask provinciaTask = null;
    private String host;
    private EditText search;
    /**
     * The adapter is given this same list instance. filter therefore changes it in place with
     * clear and add; a new list assigned here would leave the adapter showing the old one.
     */
    private ArrayList<Provincia> lstCp;
    /**
     * Full unfiltered result, only appended to in fillList; filter reads it and never changes it.
     */
    private ArrayList<Provincia> lstBkp;
    private ListView list_provincias;
    /**
     * Stays null until the response arrives. filter checks for it because the user can type before
     * then.
     */
    private CustomListAdapter adapterNormal;
    /**
     * Defaults to empty so the equals checks in sendProvincia cannot hit null. An empty or unknown
     * value only closes the screen.
     */
    private String activity = "";
    /**
     * Null when the intent has no extras. org.json drops a key put with a null value, so the
     * request body then has no country_id.
     */
    private String country_id;
    private User usuario = new User();
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_provincia);

        // The stored id and token are sent with the request to prove the session.
        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            activity = extras.getString("activity", "");
            country_id = extras.getString("country_id");
        }

        mProgressView = findViewById(R.id.loading_progress);
        list_provincias = (ListView) findViewById(R.id.list_provincias);
        search = (EditText) findViewById(R.id.search);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        this.lstCp = new ArrayList<Provincia>();
        this.lstBkp = new ArrayList<Provincia>();
        // Endpoint paths are appended by plain concatenation, so this value needs its trailing
        // separator.
        this.host = getString(R.string.service_url);
        // The list is hidden before the task starts, so an empty list never flashes while loading.
        showProgress(true);
        provinciaTask = new ProvinciaTask();
        // The request runs off the UI thread, and onPostExecute hands the result back on the UI
        // thread.
        provinciaTask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen the same way Back does.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void showProgress(final boolean show) {
        // From API 13 the swap fades. Older versions only toggle visibility.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade and again in onAnimationEnd, so the view ends in
            // the requested state once the alpha change completes.
            list_provincias.setVisibility(show ? View.GONE : View.VISIBLE);
            list_provincias.animate().setDuration(shortAnimTime).alpha(
                    show ? 0f : 1f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_provincias.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1f : 0f).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_provincias.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring match on the province name; empty text restores the full list.
     */
    public void filter(String charText) {
        // Both the query and each name are lowercased, so "san" matches "San José".
        charText = charText.toLowerCase();
        // Clearing in place keeps the adapter's reference valid; see lstCp.
        lstCp.clear();
        // Empty text restores every province, including after the user deletes the whole query.
        if (charText.length() == 0) {
            lstCp.addAll(lstBkp);
        } else {
            // Linear scan that keeps the server's order among the matches.
            for (int x = 0; x < lstBkp.size(); x++) {
                if (lstBkp.get(x).getName().toLowerCase().contains(charText)) {
                    lstCp.add(lstBkp.get(x));
                }
            }
        }
        // Before the first load the lists are still rebuilt, but there is no adapter to notify
        // yet.
        if (adapterNormal != null) {
            adapterNormal.notifyDataSetChanged();
        }
    }

    /**
     * Runs once per successful load. The direct add to lstCp is replaced straight away by the
     * filter call at the end.
     */
    public void fillList(ArrayList<Provincia> lista) {
        for (Provincia provincia : lista) {
            this.lstCp.add(provincia);
            this.lstBkp.add(provincia);
        }
        // The adapter wraps lstCp itself rather than a copy, which is what lets filter update the
        // rows.
        this.adapterNormal = new CustomListAdapter(getApplicationContext(), lstCp);
        this.list_provincias.setAdapter(adapterNormal);
        // Reapplies text typed during loading. For example, if "bu" was entered before the
        // response arrived, only matching provinces appear.
        filter(search.getText().toString());
    }

    /**
     * Hands the pick to the screen named in the "activity" extra, like CountryActivity does.
     */
    private void sendProvincia(String id, String name) {
        // The application object holds references to the screens that can receive a pick, so the
        // cast needs the app's own Application class.
        CSEDnet csednet = (CSEDnet) getApplication();
        // The extra must equal one of these names exactly. Any other value skips every branch.
        if (activity.equals("SingupActivity")) {
            csednet.singupActivity.setProvincia(id, name);
        } else if (activity.equals("AddPersonaActivity")) {
            csednet.addPersonaActivity.setProvincia(id, name);
        } else if (activity.equals("ProfileActivity")) {
            csednet.profileActivity.setProvincia(id, name);
        } else if (activity.equals("AddDesaparecidoActivity")) {
            csednet.addDesaparecidoActivity.setProvincia(id, name);
        } else if (activity.equals("DesaparecidosActivity")) {
            csednet.desaparecidosActivity.setProvincia(id, name);
        } else if (activity.equals("HistorialDesaparecidosActivity")) {
            csednet.historialDesaparecidosActivity.setProvincia(id, name);
        }
        // Runs on every branch, so a tap always closes the screen, even when nothing was
        // delivered.
        finish();
    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Provincia> listData;
        private LayoutInflater layoutInflater;

        /**
         * listData is lstCp by reference, so filter results appear after notifyDataSetChanged with
         * no new adapter.
         */
        public CustomListAdapter(Context aContext, ArrayList<Provincia> listData) {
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
            // The position doubles as the id, so ids shift whenever the filter changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A row is inflated only when no recycled view is offered; a recycled view brings its
            // holder back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_provincias, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.provincia_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            // The id and name are stored in the holder on every bind. A recycled row therefore
            // reports the item it shows now, not the one it first showed.
            holder.id = listData.get(position).getId();
            holder.provinciaSelected = listData.get(position).getName();

            // The listener reads the holder through the tag rather than capturing position, so it
            // follows the rebinding.
            convertView.setOnClickListener(v -> {
                ViewHolder holderC = (ViewHolder) v.getTag();
                sendProvincia(holderC.id, holderC.provinciaSelected);
            });
            return convertView;
        }

        class ViewHolder {
            TextView name;
            String id;
            String provinciaSelected;
        }
    }

    /**
     * Posts user_id, token and country_id as JSON to "provincias".
     */
    public class ProvinciaTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Becomes the toast text on failure: the server's error, the fixed connection message, or
         * an exception message.
         */
        private String error = "";
        /**
         * Filled on the background thread and passed to fillList only when the task succeeds.
         */
        private ArrayList<Provincia> lista = new ArrayList<Provincia>();

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is built for each request and closed in the finally block.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonObject = new JSONObject();
                HttpPost httpPost = new HttpPost(host + "provincias");

                jsonObject.put("user_id", usuario.getId());
                jsonObject.put("token", usuario.getToken());
                jsonObject.put("country_id", country_id);

                httpPost.setEntity(new StringEntity(jsonObject.toString()));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");
                HttpResponse httpResponse = httpClient.execute(httpPost);

                // Only a 200 body is parsed. Other codes fall through to the final return false
                // with the fixed connection message.
                if (httpResponse.getStatusLine().getStatusCode() == 200) {
                    // Each top-level value is flattened to a string with getString. The
                    // "provincias" array therefore arrives as JSON text and is parsed again below.
                    JSONObject respObj = new JSONObject(EntityUtils.toString(httpResponse.getEntity()));
                    Map<String, String> resp = new HashMap<String, String>();
                    for (Iterator<String> iter = respObj.keys(); iter.hasNext(); ) {
                        String key = iter.next();
                        resp.put(key, respObj.getString(key));
                    }

                    // Status "OK" means success. Any other status returns the server's "error"
                    // field.
                    if (resp.get("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(resp.get("provincias"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObj = jsonArray.getJSONObject(i);
                            Map<String, String> params2 = new HashMap<String, String>();
                            for (Iterator<String> iter = jsonObj.keys(); iter.hasNext(); ) {
                                String key2 = iter.next();
                                params2.put(key2, jsonObj.getString(key2));
                            }
                            Provincia provincia = new Provincia();
                            // Only "_id" and "name" are kept; other keys are ignored.
                            provincia.setId(params2.get("_id"));
                            provincia.setName(params2.get("name"));
                            lista.add(provincia);
                        }
                        return true;
                    } else {
                        error = resp.get("error");
                        return false;
                    }
                } else {
                    // Releases the unread body before the client is closed.
                    EntityUtils.consume(httpResponse.getEntity());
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
            // Reached after a non-200 status or a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the field never points at a finished task.
            provinciaTask = null;
            showProgress(false);
            // On failure the list stays empty and only the toast appears.
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancellation the spinner goes away but nothing is shown or filled.
            provinciaTask = null;
            showProgress(false);
        }
    }
}
