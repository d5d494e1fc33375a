/*
 * Shows, in a dialog, a list of summary entries fetched from the server for the subscription and
 * type passed in the fragment's arguments. onCreateView reads those arguments and the session's
 * user id and token, shows the progress spinner and starts ResumenListaTask. The task posts a JSON
 * request on a worker thread and turns the reply's "lista" array into ResumenLista objects. Back
 * on the main thread it either hands them to fillList, which binds them through CustomListAdapter,
 * or shows the server or connection error as a toast.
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

import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.ResumenLista;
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

public class ResumenListaFragment extends DialogFragment {
    /**
     * Set when onCreateView starts the request and reset to null by onPostExecute or onCancelled.
     */
    private ResumenListaTask resumenListaTask = null;

    // UI references.
    private View mProgressView;
    private ListView list_resumen_lista;

    private CustomListAdapter adapterNormal;

    SessionManager session;
    private User usuario = new User();
    /**
     * Base URL from the service_url resource; the request path is appended to it directly, so it
     * must end with a slash.
     */
    private String host;
    /**
     * From the "type" argument; shown in the header TextView and sent as "tipo" in the request.
     */
    private String type;

    /**
     * From the "suscription_id" argument; sent unchanged in the request body.
     */
    private String suscription_id;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setStyle has to run before the dialog is created, which is why it is called here rather
        // than in onCreateView.
        setStyle(DialogFragment.STYLE_NORMAL,  R.style.Theme_AppCompat_Dialog_Alert);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View vista = inflater.inflate(R.layout.fragment_resumen_lista, container, false);

        // The fragment must be created with an arguments Bundle, or getArguments() returns null
        // and this line throws; a missing key just yields null.
        suscription_id = getArguments().getString("suscription_id");
        type = getArguments().getString("type");

        TextView tipo = (TextView) vista.findViewById(R.id.tipo);
        tipo.setText(type);

        // Session Manager
        session = new SessionManager(getActivity().getApplicationContext());

        // Get user data from session
        HashMap<String, String> usuario_cifrado = session.getUserDetails();

        // Usuario final
        usuario.setId(usuario_cifrado.get("id"));
        // Id and token from the session are sent with the request to identify the user.
        usuario.setToken(usuario_cifrado.get("token"));

        // Host de consultas
        host = getString(R.string.service_url);

        // Both views must be looked up before showProgress, which uses them a few lines below.
        mProgressView = vista.findViewById(R.id.loading_progress);
        list_resumen_lista = (ListView) vista.findViewById(R.id.list_resumen_lista);

        showProgress(true);
        resumenListaTask = new ResumenListaTask();
        // The view is returned at once; the list is filled later, when onPostExecute runs on the
        // main thread.
        resumenListaTask.execute((Void) null);

        return vista;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The title is set here, once the dialog exists; getDialog() returns null if the fragment
        // is not shown as a dialog.
        getDialog().setTitle("Lista");
    }

    /**
     * Shows the progress UI and hides the list.
     */
    public void showProgress(final boolean show) {
        // On API 13 and up the swap is animated: visibility is set at once and again in each
        // animation's end listener, so the final state holds even if an alpha animation is
        // cancelled or replaced.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_resumen_lista.setVisibility(show ? View.GONE : View.VISIBLE);
            list_resumen_lista.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_resumen_lista.setVisibility(show ? View.GONE : View.VISIBLE);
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
            // Older releases just toggle visibility without a fade.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            list_resumen_lista.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    public void fillList(ArrayList<ResumenLista> lista){
        // A new adapter is made on each call, and it keeps the given list by reference rather than
        // copying it.
        adapterNormal = new CustomListAdapter(getActivity().getApplicationContext(), lista);
        list_resumen_lista.setAdapter(adapterNormal);
    }

    /**
     * Binds each ResumenLista to one row, showing its nodo, name and desc values.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<ResumenLista> listData;
        private LayoutInflater layoutInflater;

        private CustomListAdapter(Context aContext, ArrayList<ResumenLista> listData) {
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
            // Row ids are simply positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A recycled row already carries its ViewHolder in its tag, so findViewById runs only
            // once per inflated row.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_resumen_lista, null);
                holder = new ViewHolder();

                holder.nodo = (TextView) convertView.findViewById(R.id.nodo);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.desc = (TextView) convertView.findViewById(R.id.desc);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            holder.resumen_lista = listData.get(position);
            holder.nodo.setText(listData.get(position).getNodo());
            holder.name.setText(listData.get(position).getName());
            holder.desc.setText(listData.get(position).getDesc());

            return convertView;
        }

        /**
         * Caches a row's three TextViews and the entry last bound to it.
         */
        class ViewHolder {
            TextView nodo;
            TextView name;
            TextView desc;
            ResumenLista resumen_lista;
        }
    }

    /**
     * doInBackground fills lista or error on a worker thread; onPostExecute applies the result on
     * the main thread.
     */
    private class ResumenListaTask extends AsyncTask<Void, Void, Boolean> {

        private ArrayList<ResumenLista> lista = new ArrayList<>();

        /**
         * Message for the toast on failure; stays empty on success.
         */
        private String error = "";
        // Read while the fragment is attached: the request may fail after it has gone.
        private final String errorConexion = getResources().getString(R.string.error_conexion);

        ResumenListaTask() { }

        @Override
        protected Boolean doInBackground(Void... params) {
            CloseableHttpClient httpClient = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();

                String cadena = host+"network/resumen/lista";
                HttpPost post = new HttpPost(cadena);

                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("tipo", type);

                // The body is the JSON text with user_id, token, suscription_id and tipo; the
                // headers mark both the request and the expected reply as JSON.
                StringEntity postingString = new StringEntity(json.toString());
                post.setEntity(postingString);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                HttpResponse response = httpClient.execute(post);

                // Any status other than 200 counts as a connection error, and the body is not
                // read.
                if(response.getStatusLine().getStatusCode() == 200){
                    String respStr = EntityUtils.toString(response.getEntity());

                    JSONObject respJSON = new JSONObject(respStr);

                    // Each top-level value is flattened to a string with getString, so the "lista"
                    // array arrives as JSON text and is parsed again below.
                    Iterator<String> numeros = respJSON.keys();
                    Map<String, String> data = new HashMap<String, String>();
                    while (numeros.hasNext()){
                        String key = numeros.next();
                        String value = respJSON.getString(key);
                        data.put(key, value);
                    }
                    // Only a status of exactly "OK" counts as success; otherwise the reply's
                    // "error" text becomes the toast message.
                    if (data.get("status").equals("OK")){
                        JSONArray jsonArray = new JSONArray(data.get("lista"));
                        for(int i=0; i<jsonArray.length(); i++) {
                            JSONObject json_data = jsonArray.getJSONObject(i);

                            // Each entry's values are flattened the same way; a missing nodo, name
                            // or desc key leaves that field null.
                            Iterator<String> prop = json_data.keys();
                            Map<String, String> data_prop = new HashMap<String, String>();
                            while (prop.hasNext()){
                                String key = prop.next();
                                String value = json_data.getString(key);
                                data_prop.put(key, value);
                            }
                            ResumenLista resumen = new ResumenLista();
                            resumen.setNodo(data_prop.get("nodo"));
                            resumen.setName(data_prop.get("name"));
                            resumen.setDesc(data_prop.get("desc"));
                            lista.add(resumen);
                        }
                        // The finally block below still closes the client before this return
                        // completes.
                        return true;
                    }else{
                        error = data.get("error");
                    }
                }else{
                    error = errorConexion;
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
                try {
                    // Runs on every path, success or failure, so the client is closed once per
                    // request.
                    httpClient.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Reached for a non-200 status, a status other than "OK" or a caught exception.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            resumenListaTask = null;
            // getActivity() is null once the fragment is detached; the result is then dropped
            // without touching the views.
            if (getActivity() == null) {
                return;
            }
            showProgress(false);

            if (success) {
                fillList(lista);
            } else {
                Toast.makeText(getActivity(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Cancellation only resets the reference and hides the spinner; no list or toast is
            // shown.
            resumenListaTask = null;
            showProgress(false);
        }
    }
}
