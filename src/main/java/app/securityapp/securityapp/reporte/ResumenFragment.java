/*
 * Shows a list of summary rows, each with a description and a count, for one subscription.
 * onCreateView reads the session credentials and subscription id, shows the spinner, and starts
 * ResumenTask. The task posts a JSON body to network/resumen on a background thread and parses the
 * "resumen" array into Resumen objects. Back on the main thread it hides the spinner and either
 * fills the list through CustomListAdapter or shows the error. Tapping a row opens
 * ResumenListaFragment as a dialog, passing the subscription id and that row's description as its
 * type.
 */
package app.securityapp.securityapp.reporte;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Resumen;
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

public class ResumenFragment extends Fragment {

    SessionManager session;

    private String host;
    private User usuario = new User();
    private View mProgressView;
    private ListView list_network_logs;
    private CustomListAdapter adapterNormal;
    /**
     * Holds the running task; onPostExecute and onCancelled set it back to null.
     */
    private ResumenTask resumenTask = null;
    private String suscription_id;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_resumen, container, false);

        // The creator must pass suscription_id in the arguments; it goes into the request body.
        suscription_id = getArguments().getString("suscription_id");

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> userDetails = session.getUserDetails();
        usuario.setId(userDetails.get("id"));
        usuario.setToken(userDetails.get("token"));

        host = getString(R.string.service_url);

        mProgressView = view.findViewById(R.id.loading_progress);
        list_network_logs = (ListView) view.findViewById(R.id.list_network_logs);

        // The spinner is shown before the task starts, and onPostExecute hides it again.
        showProgress(true);

        resumenTask = new ResumenTask();
        resumenTask.execute((Void) null);

        return view;

    }

    /**
     * Shows either the spinner or the list, never both. The animated branch sets visibility at
     * once and again when each fade ends, so the final state holds even if the fade is
     * interrupted; older APIs just swap visibility.
     */
    public void showProgress(final boolean show) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_network_logs.setVisibility(show ? View.GONE : View.VISIBLE);
            list_network_logs.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_network_logs.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_network_logs.setVisibility(show ? View.GONE : View.VISIBLE);

        }

    }

    /**
     * Builds a new adapter on every call, replacing whatever the list showed before.
     */
    public void fillList(ArrayList<Resumen> lista){

        adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lista);
        list_network_logs.setAdapter(adapterNormal);

    }

    private class CustomListAdapter extends BaseAdapter {

        private ArrayList<Resumen> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<Resumen> listData) {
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
            // The row position doubles as the item id, since the data carries no numeric key.
            return position;
        }

        /**
         * Caches the row's views and the item bound to it; the click handler reads the item back
         * through the view's tag.
         */
        class ViewHolder {
            TextView descripcion;
            TextView cantidad;
            Resumen resumen;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A fresh row inflates list_resumen and stores its holder as the tag, while a recycled
            // row reuses the holder already stored there.
            if (convertView == null) {

                convertView = layoutInflater.inflate(R.layout.list_resumen, null);
                holder = new ViewHolder();
                holder.descripcion = (TextView) convertView.findViewById(R.id.descripcion);
                holder.cantidad = (TextView) convertView.findViewById(R.id.cantidad);
                convertView.setTag(holder);

            } else {

                holder = (ViewHolder) convertView.getTag();

            }

            // Rebound on every call, so a recycled row's tag always points at the item it now
            // shows, not the one it first displayed.
            holder.resumen = listData.get(position);
            holder.descripcion.setText(listData.get(position).getDescription());
            holder.cantidad.setText(String.valueOf(listData.get(position).getCantidad()));

            // The listener reads the item from the clicked view's tag instead of capturing the
            // position, so it follows the rebinding above.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    ViewHolder tag = (ViewHolder) view.getTag();

                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    ResumenListaFragment fragment = new ResumenListaFragment();
                    Bundle args = new Bundle();
                    args.putString("suscription_id", suscription_id);
                    // The tapped row's description text is passed as the type.
                    args.putString("type", tag.resumen.getDescription());
                    fragment.setArguments(args);
                    fragment.show(fm, "RESUMEN LISTA");

                }
            });

            return convertView;

        }

    }

    private class ResumenTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<Resumen> lista;
        /**
         * Starts empty and is set on every failure path before false is returned.
         */
        private String error = "";
        // Read while the fragment is attached: the request may fail after it has gone.
        private final String errorConexion = getResources().getString(R.string.error_conexion);

        ResumenTask() {

            lista = new ArrayList<Resumen>();
  
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // A new client is built for each run and closed in finally, whether the request
            // succeeded or threw.
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {

                JSONObject paramsObj = new JSONObject();
                
                String url = host + "network/resumen";

                HttpPost httpPost = new HttpPost(url);

                paramsObj.put("user_id", usuario.getId());
                paramsObj.put("token", usuario.getToken());
                paramsObj.put("suscription_id", suscription_id);

                httpPost.setEntity(new StringEntity(paramsObj.toString()));
                httpPost.setHeader("Accept", "application/json");
                httpPost.setHeader("Content-type", "application/json");

                HttpResponse httpResponse = httpClient.execute(httpPost);
                int statusCode = httpResponse.getStatusLine().getStatusCode();

                // Any status other than 200 is reported as a connection error, and the body is not
                // read.
                if (statusCode == 200) {

                    String jsonString = EntityUtils.toString(httpResponse.getEntity());
                    JSONObject jsonObj = new JSONObject(jsonString);

                    // getString turns each value into text, so the "resumen" array arrives as JSON
                    // text and is parsed again below.
                    Iterator<String> keys = jsonObj.keys();
                    Map<String, String> json = new HashMap<String, String>();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        json.put(key, jsonObj.getString(key));
                    }

                    String status = json.get("status");

                    if (status.equals("OK")) {

                        JSONArray arr = new JSONArray(json.get("resumen"));

                        for (int i = 0; i < arr.length(); i++) {

                            JSONObject jsonMoro = arr.getJSONObject(i);

                            Iterator<String> keysOK = jsonMoro.keys();

                            Map<String, String> jsonOK = new HashMap<String, String>();

                            while (keysOK.hasNext()) {
                                String key = keysOK.next();
                                jsonOK.put(key, jsonMoro.getString(key));
                            }

                            Resumen st = new Resumen();
                            st.setDescription(jsonOK.get("descripcion"));
                            // cantidad must be a whole-number string; for example, "7" becomes 7.
                            st.setCantidad(Integer.parseInt(jsonOK.get("cantidad")));

                            lista.add(st);
                        }

                        return true;

                    } else {

                        error = json.get("error");
                        return false;

                    }

                } else {

                    error = errorConexion;
                    return false;

                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // Each catch records the connection message and then falls through to return false
                // after finally has run.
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
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Reached only after one of the catches above has run.
            return false;

        }

        @Override
        protected void onPostExecute(final Boolean success) {

            // Cleared first, so the field is reset even when the fragment has gone.
            resumenTask = null;
            // A null activity means the fragment is detached, so the views and Toast are left
            // alone.
            if (getActivity() == null) {
                return;
            }

            showProgress(false);

            if (success) {

                fillList(lista);

            } else {

                Toast.makeText(getActivity(),error,Toast.LENGTH_SHORT).show();

            }

        }

        @Override
        protected void onCancelled() {

            // A cancelled task also clears its reference and brings the list back in place of the
            // spinner.
            resumenTask = null;
            showProgress(false);

        }
    }

}
