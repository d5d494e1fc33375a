/*
 * Shows one device's log entries fetched from the server. onCreate reads the session's user id and
 * token and the device id from the launching intent, hides the list behind the progress view and
 * starts LoadLogsTask. Off the main thread, the task posts these values and flattens each returned
 * log object into a string map. Its onPostExecute then either passes the maps to fillList, which
 * binds them through CustomListAdapter, or shows the error text in a toast. The host, user and
 * device id fields are set in onCreate before the task runs, and the task only reads them.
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
 * The log of the GPS device in the "device_id" extra (its _id), newest first as the server sends
 * it: each entry's date and description.
 */
public class LogsActivity extends AppCompatActivity {
    /**
     * Holds the running load task; both task callbacks set it back to null once the task ends or
     * is cancelled.
     */
    private LoadLogsTask loadLogsTask = null;
    /**
     * Only id and token are filled, from the stored session, and both go into the request body.
     */
    private User usuario = new User();
    private View mProgressView;
    private ListView list_logs;
    private TextView empty_txt;
    private String host;
    /**
     * Null when the intent has no "device_id" extra; it is then put into the request as is.
     */
    private String device_id;
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logs);
        setTitle(getString(R.string.logs_title));

        session = new SessionManager(getApplicationContext());
        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        device_id = getIntent().getStringExtra("device_id");

        mProgressView = findViewById(R.id.loading_progress);
        list_logs = (ListView) findViewById(R.id.list_logs);
        empty_txt = (TextView) findViewById(R.id.empty_txt);
        // Endpoint paths such as "devices/logs" are appended to this base with no separator, so
        // any slash between them must come from this string.
        host = getString(R.string.service_url);

        // The spinner replaces the list before the task starts, so the list stays hidden until a
        // result arrives.
        showProgress(true);
        loadLogsTask = new LoadLogsTask();
        loadLogsTask.execute((Void) null);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * With show true the spinner is visible and the list gone; with false it is the reverse. On
     * API 13 and later both views also fade over the platform's short animation time, and each end
     * listener sets the final visibility again once its fade finishes. Older versions only toggle
     * visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_logs.setVisibility(show ? View.GONE : View.VISIBLE);
            list_logs.animate().setDuration(shortAnimTime).alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_logs.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_logs.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * The empty-state text is visible only when the list has no entries; a new adapter replaces
     * the old one on every call.
     */
    public void fillList(ArrayList<Map<String, String>> lista) {
        empty_txt.setVisibility(lista.size() > 0 ? View.GONE : View.VISIBLE);
        list_logs.setAdapter(new CustomListAdapter(getApplicationContext(), lista));
    }

    /**
     * Binds each log map to a list_logs row, reading only its "created" and "description" keys;
     * any other keys from the server are ignored.
     */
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
            // Row ids are just positions, since the maps carry no id used here.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Rows are recycled: only when no view is passed in is a row inflated and its two text
            // views cached in a ViewHolder stored as the tag; otherwise the cached holder is
            // reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_logs, null);
                holder = new ViewHolder();
                holder.created = (TextView) convertView.findViewById(R.id.log_created);
                holder.description = (TextView) convertView.findViewById(R.id.log_description);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // A missing key yields null, which leaves that text view empty.
            holder.created.setText(listData.get(position).get("created"));
            holder.description.setText(listData.get(position).get("description"));
            return convertView;
        }

        class ViewHolder {
            TextView created;
            TextView description;
        }
    }

    /**
     * Posts user_id, token and device_id as JSON to "devices/logs".
     */
    public class LoadLogsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread and passed to fillList only when the task reports
         * success.
         */
        private ArrayList<Map<String, String>> lista = new ArrayList<>();
        /**
         * Shown in the toast on failure: the server's "error" field, a fixed connection message,
         * or an exception message.
         */
        private String error = "";

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is built for each request; the finally block closes it on every path,
            // including the early returns.
            CloseableHttpClient httpclient = HttpClientBuilder.create().build();
            try {
                JSONObject resObj = new JSONObject();
                HttpPost request = new HttpPost(host + "devices/logs");
                resObj.put("user_id", usuario.getId());
                resObj.put("token", usuario.getToken());
                resObj.put("device_id", device_id);
                // The body is the JSON text, for example
                // {"user_id":"u1","token":"t","device_id":"d9"}, sent with the JSON headers set
                // below.
                request.setEntity(new StringEntity(resObj.toString()));
                request.setHeader("Accept", "application/json");
                request.setHeader("Content-type", "application/json");

                HttpResponse response = httpclient.execute(request);
                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    // Each top-level value is copied into a string map with getString, so the
                    // "logs" array arrives as its JSON text and is parsed again below.
                    JSONObject resultado = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Map<String, String> mapa = new HashMap<>();
                    for (Iterator<String> x = resultado.keys(); x.hasNext(); ) {
                        String key = x.next();
                        mapa.put(key, resultado.getString(key));
                    }
                    // Success needs both HTTP 200 and a "status" of "OK"; any other status takes
                    // the server's "error" text instead.
                    if (mapa.get("status").equals("OK")) {
                        JSONArray logs = new JSONArray(mapa.get("logs"));
                        // Entries keep the server's order, and each row's fields are flattened to
                        // strings the same way as the top level.
                        for (int i = 0; i < logs.length(); i++) {
                            JSONObject row = logs.getJSONObject(i);
                            Map<String, String> log = new HashMap<>();
                            for (Iterator<String> y = row.keys(); y.hasNext(); ) {
                                String key = y.next();
                                log.put(key, row.getString(key));
                            }
                            lista.add(log);
                        }
                        return true;
                    } else {
                        error = mapa.get("error");
                        return false;
                    }
                } else {
                    // Any reply other than 200 gets this fixed message, and its body is not read.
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
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Runs on the main thread, so it can update the views directly.
            loadLogsTask = null;
            showProgress(false);
            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // On cancel the spinner is hidden, but no list is filled and no error is shown.
            loadLogsTask = null;
            showProgress(false);
        }
    }
}
