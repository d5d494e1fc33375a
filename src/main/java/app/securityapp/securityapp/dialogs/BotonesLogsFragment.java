/*
 * Shows the event log of one panic button inside a dialog, fetched from the server. onCreateView
 * reads the arguments and the stored session's id and token, fills the header, shows the spinner
 * and starts BotonesLogsTask. The task posts the request on a background thread, and then
 * onPostExecute hides the spinner and either fills the list through CustomListAdapter or toasts
 * the error. The fragment and the task share botonesLogsTask: the task clears it when it ends or
 * is cancelled, and onDestroyView cancels it if it is still set.
 */
package app.securityapp.securityapp.dialogs;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.R;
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
 * Dialog with the event log of one panic button. Arguments "boton_id", "name", "phone" and
 * "imei"; each log row has its time, its type and a description.
 */
public class BotonesLogsFragment extends DialogFragment {

    /**
     * Read from the arguments in onCreateView, before the task starts, because the request body
     * needs it.
     */
    private String boton_id;
    private String host;
    SessionManager session;
    /**
     * Only the id and token are copied in, once, from the session; the request sends nothing else
     * about the user.
     */
    private User usuario = new User();
    private View mProgressView;
    private ListView list_logs;
    private TextView empty;
    /**
     * Non-null only while a request is in flight, so onDestroyView knows whether there is anything
     * to cancel.
     */
    private BotonesLogsTask botonesLogsTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NORMAL keeps the dialog's title bar, which onViewCreated fills in.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_botones_logs, container, false);
        Bundle args = getArguments();
        // The fragment must be created with an arguments Bundle; without one this line throws.
        boton_id = args.getString("boton_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // service_url is joined directly to paths such as "botones/logs", so the resource must end
        // with the separator.
        host = getString(R.string.service_url);

        ((TextView) rootView.findViewById(R.id.name)).setText(args.getString("name"));
        ((TextView) rootView.findViewById(R.id.phone)).setText(args.getString("phone"));
        ((TextView) rootView.findViewById(R.id.imei)).setText(args.getString("imei"));

        // These views must be found before the task starts, because showProgress and fillList use
        // them from onPostExecute.
        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_logs = (ListView) rootView.findViewById(R.id.list_logs);
        empty = (TextView) rootView.findViewById(R.id.empty);

        Button close = (Button) rootView.findViewById(R.id.modal_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling closes the dialog; onDestroyView then stops any request that is still
                // running.
                getDialog().cancel();
            }
        });

        // The spinner goes up and the list is hidden before the request starts; onPostExecute
        // reverses this whether the request succeeds or fails.
        showProgress(true);
        botonesLogsTask = new BotonesLogsTask();
        botonesLogsTask.execute((Void) null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, so no callback
        // touches views that are being destroyed.
        if (botonesLogsTask != null) {
            botonesLogsTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The title is set here because the dialog object exists by the time onViewCreated runs.
        getDialog().setTitle("Historial del botón");
    }

    /**
     * The spinner and the list are always opposite; the empty label is left alone here and only
     * fillList decides it.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        list_logs.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void fillList(ArrayList<BotonLog> lista) {
        // An empty result shows the empty label, and the list still gets an adapter with zero
        // rows.
        empty.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
        list_logs.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(), lista));
    }

    /** One row of the button's log. */
    private static class BotonLog {
        String tipo;
        String descripcion;
        String created;
    }

    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<BotonLog> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<BotonLog> listData) {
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
            // The row position doubles as its id, because log rows carry no stable id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row view is inflated only when no recycled one is passed in. The holder caches the
            // three TextViews in the view's tag, so a reused row skips findViewById.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_botones_logs, null);
                holder = new ViewHolder();
                holder.tipo = (TextView) convertView.findViewById(R.id.tipo);
                holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
                holder.created = (TextView) convertView.findViewById(R.id.created);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            BotonLog log = listData.get(position);
            holder.tipo.setText(log.tipo);
            holder.descripcion.setText(log.descripcion);
            // Visibility is set on every bind, not only on inflate, because a recycled row may
            // have had its description hidden by an earlier entry.
            holder.descripcion.setVisibility(log.descripcion == null || log.descripcion.isEmpty() ? View.GONE : View.VISIBLE);
            holder.created.setText(log.created);
            return convertView;
        }

        class ViewHolder {
            TextView tipo;
            TextView descripcion;
            TextView created;
        }
    }

    /**
     * Posts user id, token and button id as JSON to host + "botones/logs".
     */
    private class BotonesLogsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the worker thread and handed to fillList only when doInBackground returns
         * true.
         */
        private ArrayList<BotonLog> lista = new ArrayList<>();
        private String error = "";
        /**
         * Resolved when the task is built on the UI thread, while the fragment is attached;
         * doInBackground only reads this field.
         */
        private final String errorConexion = getString(R.string.error_conexion);

        @Override
        protected Boolean doInBackground(Void... params) {
            // A new client is made for each request and closed in the finally block, whatever the
            // outcome.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                HttpPost postRequest = new HttpPost(host + "botones/logs");
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("boton_id", boton_id);
                postRequest.setEntity(new StringEntity(jsonParams.toString()));
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(postRequest);

                // Any status other than 200 gives the generic connection message, and the body is
                // not read.
                if (response.getStatusLine().getStatusCode() != 200) {
                    error = errorConexion;
                } else {
                    // Every top-level value is read as a string, so "logs" comes back as the
                    // array's JSON text and has to be parsed again below.
                    JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Iterator<String> keys = object.keys();
                    Map<String, String> resultJSON = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        resultJSON.put(key, object.getString(key));
                    }

                    // Only a status of exactly "OK" counts as success; for any other status the
                    // server's "error" text becomes the toast message.
                    if (resultJSON.get("status").equals("OK")) {
                        JSONArray jsonArray = new JSONArray(resultJSON.get("logs"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object2 = jsonArray.getJSONObject(i);
                            Iterator<String> keys2 = object2.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (keys2.hasNext()) {
                                String key = keys2.next();
                                // Each entry is flattened the same way. A key missing from an
                                // entry leaves the matching BotonLog field null, because map.get
                                // returns null for it.
                                map.put(key, object2.getString(key));
                            }

                            BotonLog log = new BotonLog();
                            log.tipo = map.get("tipo");
                            log.descripcion = map.get("descripcion");
                            log.created = map.get("created");
                            lista.add(log);
                        }
                        // Success holds even for an empty array; fillList then shows the empty
                        // label.
                        return true;
                    } else {
                        error = resultJSON.get("error");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Encoding, protocol, I/O and JSON failures all end with the same connection
                // message, and the stack trace goes to the log.
                error = errorConexion;
            } catch (ClientProtocolException e) {
                e.printStackTrace();
                error = errorConexion;
            } catch (IOException e) {
                e.printStackTrace();
                error = errorConexion;
            } catch (JSONException e) {
                e.printStackTrace();
                error = errorConexion;
            } finally {
                try {
                    // close() can throw too; it is caught here so that it cannot replace the
                    // result or the error already set.
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached after a non-200 reply, a status other than "OK", or any caught exception; in
            // each case error holds the message.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first, so that onDestroyView does not try to cancel a task that has already
            // finished.
            botonesLogsTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Only the reference is reset, because the views may already be gone when a cancel
            // arrives.
            botonesLogsTask = null;
        }
    }
}
