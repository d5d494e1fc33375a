/*
 * Loads the nodes of one subscription from the web service, shows them in a searchable list, and
 * passes the tapped node to one of two fragments held on the application object, chosen by the
 * "source" argument. onCreateView reads the arguments and session credentials, shows the spinner
 * and starts NodosTask, which posts JSON to "nodos/list" off the main thread. On success fillList
 * puts the nodes into both lstBkp, the full list, and lstCp, the list the adapter displays. Each
 * keystroke in the search box rebuilds lstCp from lstBkp and schedules a delayed adapter refresh
 * through the shared handler and runnable.
 */
package app.securityapp.securityapp.dialogs;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Nodo;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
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

public class NodosDialogFragment extends DialogFragment {

    private String suscription_id;
    private ListView list_nodos;
    private Handler handler = new Handler();
    private String host;
    private NodosTask nodosTask = null;
    private View mProgressView;
    private CSEDnet csednet;
    private String source;
    SessionManager session;
    /**
     * Displayed list: the adapter holds this same instance, so filter clears and refills it in
     * place rather than replacing it.
     */
    private ArrayList<app.securityapp.securityapp.model.Nodo> lstCp;
    /**
     * Full unfiltered result, filled only by fillList; filter reads it and never changes it.
     */
    private ArrayList<app.securityapp.securityapp.model.Nodo> lstBkp;
    private CustomListAdapter adapterNormal;
    private EditText search;
    private User usuario = new User();
    /**
     * Posted 100 ms after each filter call to redraw the list from the current contents of lstCp.
     */
    private Runnable runnable = new Runnable() {
        public void run() {
            // Typing before the list has loaded filters an empty list, with no adapter yet.
            if (adapterNormal != null) {
                adapterNormal.notifyDataSetChanged();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Theme_AppCompat_Dialog_Alert);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_nodos_dialog, container, false);
        // The caller must supply both "suscription_id" and "source"; source is later compared with
        // equals, so it cannot be null.
        suscription_id = getArguments().getString("suscription_id");
        source = getArguments().getString("source");
        // The cast requires the application class to be CSEDnet, whose fragment fields receive the
        // chosen node.
        csednet = (app.securityapp.securityapp.CSEDnet) getActivity().getApplication();
        session = new app.securityapp.securityapp.util.SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // Request paths such as "nodos/list" are appended to this value directly, with no
        // separator added.
        host = getString(R.string.service_url);
        mProgressView = rootView.findViewById(R.id.loading_progress);
        list_nodos = (ListView) rootView.findViewById(R.id.list_nodos);
        search = (EditText) rootView.findViewById(R.id.search);
        // Each change passes the whole current text of the box, not just the typed character, to
        // filter.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                filter(String.valueOf(s));
            }
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void afterTextChanged(Editable s) {}
        });
        // Both lists exist before the task starts, so filter and fillList never see null.
        lstCp   = new ArrayList<>();
        lstBkp  = new ArrayList<>();
        host = getString(R.string.service_url);
        // The spinner stays up until onPostExecute or onCancelled hides it.
        showProgress(true);
        // The constructor reads source, and the task later reads host, usuario and suscription_id,
        // so all of them must already be set.
        nodosTask = new NodosDialogFragment.NodosTask();
        nodosTask.execute((Void) null);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getDialog().setTitle(getString(R.string.select_nodo));
    }

    /**
     * Switches between the list and the spinner: true hides the list and shows the spinner, false
     * does the reverse. On API 13 and later, visibility is set at once, alpha is animated, and
     * visibility is set again when the fade ends; older versions only toggle visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            list_nodos.setVisibility(show ? View.GONE : View.VISIBLE);
            list_nodos.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    list_nodos.setVisibility(show ? View.GONE : View.VISIBLE);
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
            list_nodos.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Case-insensitive substring match on node names, rebuilt from lstBkp. For example, "Nor"
     * becomes "nor", which keeps "Nodo Norte" and drops "Sur"; empty text restores every node.
     * Each call posts another delayed refresh without removing earlier ones.
     */
    public void filter(String ch) {
        ch = ch.toLowerCase();
        lstCp.clear();
        if (ch.length() == 0) {
            lstCp.addAll(lstBkp);
            handler.postDelayed(runnable, 100);
        } else {
            for (int i = 0; i < lstBkp.size();i++) {
                if (lstBkp.get(i).getName().toLowerCase().contains(ch)){
                    lstCp.add(lstBkp.get(i));
                }
            }
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Adds each node to both lists, so the two share the same Nodo objects. The adapter wraps
     * lstCp itself, which lets filter work in place.
     */
    public void fillList(ArrayList<app.securityapp.securityapp.model.Nodo> lista) {
        for (app.securityapp.securityapp.model.Nodo nodo : lista) {
            lstCp.add(nodo);
            lstBkp.add(nodo);
        }
        CustomListAdapter adapter = new CustomListAdapter(getActivity().getApplicationContext(), lstCp);
        adapterNormal = adapter;
        list_nodos.setAdapter(adapter);
    }

    /**
     * Holds the result in lista and, when it returns false, a message for the user in error.
     */
    private class NodosTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private ArrayList<app.securityapp.securityapp.model.Nodo> lista = new ArrayList<>();;
        // Read while the dialog is attached: the request may fail after it has been closed.
        private final String errorConexion = getResources().getString(R.string.error_conexion);

        /**
         * For "equipos_reporte" a synthetic entry with id "0" is added first, so it is listed
         * before the server's nodes.
         */
        NodosTask() {
            if (source.equals("equipos_reporte")) {
                Nodo nodo = new Nodo();
                nodo.setId("0");
                nodo.setName("TODOS LOS NODOS");
                lista.add(nodo);
            }
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject json_response = new JSONObject();
            JSONArray array;
            JSONObject obj_aux;
            Iterator<String> iter;
            Map<String,String> result = null;
            Map<String,String> aux = null;
            String url;
            HttpClient httpClient;
            HttpPost post;
            HttpResponse response;
            String json_string;
            try {
                JSONObject json = new JSONObject();
                httpClient = HttpClientBuilder.create().build();
                url = host + "nodos/list";
                post = new HttpPost(url);
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id",suscription_id);
                StringEntity stringEntity = new StringEntity(json.toString());
                post.setEntity(stringEntity);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                response = httpClient.execute(post);
                // Only exactly 200 is accepted; any other status, including other 2xx codes, uses
                // the connection message.
                if(response.getStatusLine().getStatusCode() != 200) {
                    error = errorConexion;
                    return false;
                } else {
                    json_string = EntityUtils.toString(response.getEntity());
                    json_response = new JSONObject(json_string);
                    iter = json_response.keys();
                    result = new HashMap<>();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // getString turns non-string values into their text, which is how the
                        // nested "nodos" array survives this loop.
                        String value = json_response.getString(key);
                        result.put(key, value);
                    }
                    // A response without "status" counts as not OK. Any status other than "OK"
                    // shows the server's "error" field.
                    if ("OK".equals(result.get("status"))) {
                        array = new JSONArray(result.get("nodos") );
                        for(int i = 0 ; i < array.length(); i++) {
                            // An element that is not an object throws JSONException, which is
                            // caught below and reported as a connection error.
                            obj_aux = array.getJSONObject(i);
                            iter = obj_aux.keys();
                            aux = new HashMap<>();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                String value = obj_aux.getString(key);
                                aux.put(key, value);
                            }
                            app.securityapp.securityapp.model.Nodo nodo = new app.securityapp.securityapp.model.Nodo();
                            // Only "_id" and "name" are kept; a missing key leaves that field
                            // null.
                            nodo.setId(aux.get("_id"));
                            nodo.setName(aux.get("name"));
                            lista.add(nodo);
                        }
                        return true;
                    } else {
                        // The server's own message is shown to the user instead of the generic
                        // connection error.
                        error = result.get("error");
                        return false;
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
            }
            // Reached only after one of the caught exceptions.
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared before the attachment check so the field is reset even when the dialog has
            // already gone.
            nodosTask = null;
            // When the fragment is detached, it returns before any view or toast is touched.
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
            // On cancellation the spinner is hidden and the list stays empty.
            nodosTask = null;
            showProgress(false);
        }
    }

    /**
     * Displays the same list instance as lstCp, so getCount follows filter changes once
     * notifyDataSetChanged runs; item ids are just positions.
     */
    private class CustomListAdapter extends BaseAdapter {
        private ArrayList<app.securityapp.securityapp.model.Nodo> listData;
        private LayoutInflater layoutInflater;
        private CustomListAdapter(Context aContext, ArrayList<app.securityapp.securityapp.model.Nodo> listData) {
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
            NodosDialogFragment.CustomListAdapter.ViewHolder holder;
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_nodos_item, null);
                holder = new NodosDialogFragment.CustomListAdapter.ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.name);
                convertView.setTag(holder);
            } else {
                holder = (NodosDialogFragment.CustomListAdapter.ViewHolder) convertView.getTag();
            }
            // Recycled rows still carry their previous node, so the holder is rebound on every
            // call.
            holder.nodo = listData.get(position);
            holder.name.setText(listData.get(position).getName());
            // The node is read from the row's tag when the row is clicked, so a recycled row
            // reports the node it shows now. The listener is replaced on every bind.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    NodosDialogFragment.CustomListAdapter.ViewHolder holder = (NodosDialogFragment.CustomListAdapter.ViewHolder) view.getTag();
                    // Any source other than these two closes the dialog without handing over a
                    // node.
                    if (source.equals("add_network")) {
                        csednet.addNetworkFragment.setNodo(holder.nodo);
                    } else if (source.equals("equipos_reporte")) {
                        csednet.equiposFragment.setNodo(holder.nodo);
                    }
                    dismiss();
                }
            });

            return convertView;
        }
        class ViewHolder
        {
            app.securityapp.securityapp.model.Nodo nodo;
            TextView name;
        }
    }
}
