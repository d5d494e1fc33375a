/*
 * Shows a dialog listing the connect/disconnect history of one network equipment, fetched from the
 * service in the background. onCreateView reads the arguments and the stored session, fills the
 * header, shows the spinner and starts NetworkLogsTask. The task posts the request off the main
 * thread and turns the reply into NetworkLog objects. Back on the main thread it hides the spinner
 * and either hands the list to fillList, which wraps it in CustomListAdapter, or toasts the error.
 * The task field is shared, so onDestroyView can cancel a running request; the task clears the
 * field when it finishes or is cancelled.
 */
package app.securityapp.securityapp.dialogs;

import android.content.Context;
import android.graphics.Color;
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
import app.securityapp.securityapp.model.NetworkLog;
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
 * Dialog with the connect/disconnect log of one network equipment. Arguments "network_id", "nodo",
 * "equipo" (its name) and "tipo" (its type).
 */
public class NetworkLogsFragment extends DialogFragment {

    /**
     * Taken from the "network_id" argument and sent unchanged in the request body.
     */
    private String network_id;
    private String host;
    SessionManager session;
    /**
     * Only the id and token from the stored session are kept; NetworkLogsTask sends both with the
     * request.
     */
    private User usuario = new User();
    private View mProgressView;
    private ListView list_logs;
    private TextView empty;
    /**
     * Non-null only while a request is running; onDestroyView cancels it, and onPostExecute and
     * onCancelled set it back to null.
     */
    private NetworkLogsTask networkLogsTask = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set here, before DialogFragment builds its dialog, or it has no
        // effect.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_network_logs, container, false);
        // The fragment needs its arguments bundle; every header line and the network id are read
        // from it.
        Bundle args = getArguments();
        network_id = args.getString("network_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // Base URL of the service; the task appends "network/logs" to it directly, with no
        // separator added.
        host = getString(R.string.service_url);

        ((TextView) rootView.findViewById(R.id.title)).setText(args.getString("tipo") + ": " + args.getString("equipo"));
        ((TextView) rootView.findViewById(R.id.description)).setText("NODO " + args.getString("nodo"));

        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_logs = (ListView) rootView.findViewById(R.id.list_logs);
        empty = (TextView) rootView.findViewById(R.id.empty);

        Button close = (Button) rootView.findViewById(R.id.modal_close);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancelling dismisses the dialog, which removes this view, so onDestroyView then
                // stops a request that is still running.
                getDialog().cancel();
            }
        });

        // The spinner shows and the list stays hidden until the task reports back.
        showProgress(true);
        networkLogsTask = new NetworkLogsTask();
        // One request per created view; if the view is created again, a new request starts.
        networkLogsTask.execute((Void) null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling with interrupt lets a blocking HTTP call end early, and AsyncTask then calls
        // onCancelled instead of onPostExecute, so no result is applied to views that are gone.
        if (networkLogsTask != null) {
            networkLogsTask.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle("Historial de conexión");
    }

    /**
     * Switches between spinner and list without animation; the empty message is handled by
     * fillList, not here.
     */
    public void showProgress(final boolean show) {
        mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
        list_logs.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    public void fillList(ArrayList<NetworkLog> lista) {
        // With zero logs the empty message appears; the list itself stays visible with no rows.
        empty.setVisibility(lista.isEmpty() ? View.VISIBLE : View.GONE);
        // A new adapter is built on each call, and it keeps a reference to the list it is given.
        list_logs.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(), lista));
    }

    /**
     * Rows show each log's status and time in the order the server returned them; the item id is
     * just the position.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<NetworkLog> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<NetworkLog> listData) {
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
            // A recycled row keeps its ViewHolder in its tag, so findViewById runs only when a row
            // is first inflated.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_network_logs, null);
                holder = new ViewHolder();
                holder.status = (TextView) convertView.findViewById(R.id.status);
                holder.created = (TextView) convertView.findViewById(R.id.created);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            NetworkLog log = listData.get(position);
            holder.status.setText(log.getStatus());
            // Same colours as the network notifications: only "CONECTADO" is green.
            if ("CONECTADO".equals(log.getStatus())) {
                holder.status.setTextColor(Color.parseColor("#33DD33"));
            } else {
                // Any other value falls to red, including a null status or a different case such
                // as "conectado", because equals is exact.
                holder.status.setTextColor(Color.parseColor("#FF3300"));
            }
            holder.created.setText(log.getCreated());
            return convertView;
        }

        class ViewHolder {
            TextView status;
            TextView created;
        }
    }

    /**
     * Posts user id, token and network id as JSON to host + "network/logs".
     */
    private class NetworkLogsTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled only in doInBackground and read in onPostExecute after that has returned.
         */
        private ArrayList<NetworkLog> lista = new ArrayList<>();
        /**
         * Stays empty on success; on failure it holds either the server's "error" value or the
         * connection message.
         */
        private String error = "";
        /**
         * Resolved when the task is constructed on the main thread, while the fragment is
         * attached; every local failure reuses it.
         */
        private final String errorConexion = getString(R.string.error_conexion);

        @Override
        protected Boolean doInBackground(Void... params) {
            // A fresh client per request; the finally block closes it on every path.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject jsonParams = new JSONObject();
                HttpPost postRequest = new HttpPost(host + "network/logs");
                jsonParams.put("user_id", usuario.getId());
                jsonParams.put("token", usuario.getToken());
                jsonParams.put("network_id", network_id);
                postRequest.setEntity(new StringEntity(jsonParams.toString()));
                postRequest.setHeader("Accept", "application/json");
                postRequest.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(postRequest);

                // Any status other than 200, such as 404 or 500, gives the generic connection
                // message, and the body is not parsed.
                if (response.getStatusLine().getStatusCode() != 200) {
                    error = errorConexion;
                } else {
                    // Each top-level value is flattened to a string by getString, so "logs"
                    // arrives as the array's JSON text; for example {"status":"OK","logs":[...]}
                    // becomes status "OK" and logs "[...]".
                    JSONObject object = new JSONObject(EntityUtils.toString(response.getEntity()));
                    Iterator<String> keys = object.keys();
                    Map<String, String> resultJSON = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        resultJSON.put(key, object.getString(key));
                    }

                    if (resultJSON.get("status").equals("OK")) {
                        // The flattened "logs" text is parsed a second time to get the array back.
                        JSONArray jsonArray = new JSONArray(resultJSON.get("logs"));
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object2 = jsonArray.getJSONObject(i);
                            Iterator<String> keys2 = object2.keys();
                            Map<String, String> map = new HashMap<String, String>();
                            while (keys2.hasNext()) {
                                String key = keys2.next();
                                // Each entry is flattened the same way; only "status" and
                                // "created" are used, and a missing key leaves that field null.
                                map.put(key, object2.getString(key));
                            }

                            NetworkLog networkLog = new NetworkLog();
                            networkLog.setStatus(map.get("status"));
                            networkLog.setCreated(map.get("created"));
                            lista.add(networkLog);
                        }
                        // Returning from inside try still runs the finally block, so the client is
                        // closed on success too.
                        return true;
                    } else {
                        // A reply that is not OK keeps the server's message for the toast and
                        // falls through to return false.
                        error = resultJSON.get("error");
                    }
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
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
                // A failure to close is only logged and does not change the result.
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
            // Cleared first, so onDestroyView no longer tries to cancel a finished task.
            networkLogsTask = null;
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                // The toast shows either the server's error text or the connection message.
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Only the field is cleared; the views are left alone, because the only cancel comes
            // from onDestroyView while they are being removed.
            networkLogsTask = null;
        }
    }
}
